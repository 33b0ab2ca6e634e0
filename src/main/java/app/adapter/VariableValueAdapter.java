/*
 * Edits a list of ScoredLabel values with one numeric EditText per row, writing parsed input back
 * into the item's score and reporting changed items through valueChangedListener. Each EditText's
 * id is set to its row position. Both the editor action listener and the focus listener use that
 * id as the index into values, so the list passed in and the adapter's items must stay in the same
 * order. Input is parsed with the default locale's number format, shown with a two-decimal format,
 * and limited by a key listener to digits and the locale's decimal separator.
 */
package app.adapter;

import android.content.Context;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.model.ResultCallback;
import app.model.ScoredLabel;
import state.AppState;

import de.bravonor.baumobil.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

public class VariableValueAdapter extends ArrayAdapter<ScoredLabel> implements OnClickListener {

	private Context context = null;
	private int layoutRes = 0;
	private ListView listView = null;
	private ResultCallback valueChangedListener = null;
	private List<ScoredLabel> values = null;
	/**
	 * Two decimals with grouping, e.g. 1234.5 becomes 1,234.50 in an English locale.
	 */
	private DecimalFormat amountFormat = new DecimalFormat("#,##,###,##0.00");


	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// The last row's action hides the soft keyboard, since no next field follows.
			if (v.getId() + 1 == values.size())
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			if (listView.getLastVisiblePosition() < listView.getCount())
				listView.scrollBy(0, 3);

			// The typed text is committed on the editor action too, and the listener is always
			// told, unlike the focus path, which reports only real changes; text that does not
			// parse leaves the score unchanged.
			try {
				NumberFormat numberFormat = NumberFormat.getNumberInstance();
				Double newValue = numberFormat.parse(
						v.getText().toString()).doubleValue();
				ScoredLabel scoredLabel = values.get(v.getId());
				scoredLabel.score = newValue;
				if (valueChangedListener != null)
					valueChangedListener.onResult(scoredLabel);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returning false lets the default next or done action still run.
			return false;
		}

	};

	final NumberKeyListener keyListener = new NumberKeyListener() {
		@Override
		protected char[] getAcceptedChars() {
			// Allowed keys are the ten digits plus the default locale's decimal separator, e.g. a
			// comma in a German locale; no grouping separator or sign is in the list.
			char[] numberChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
			char decimalChar = new DecimalFormatSymbols().getDecimalSeparator();
			char[] acceptedChars = Arrays.copyOf(numberChars, numberChars.length + 1);
			acceptedChars[acceptedChars.length - 1] = decimalChar;
			return acceptedChars;
		}

		@Override
		public int getInputType() {
			int mode;
			// The reported input type depends on whether the settings allow negative values.
			if (AppState.getSettings().allowsNegative())
				mode = 532626;
			else
				mode = 532625;

			return mode;
		}
	};

	public VariableValueAdapter(Context context, int layoutRes,
								List<ScoredLabel> values, ResultCallback valueChangedListener, ListView listView) {
		super(context, layoutRes, values);
		this.context = context;
		this.valueChangedListener = valueChangedListener;
		this.layoutRes = layoutRes;
		this.listView = listView;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		ViewHolder holder;
		if (convertView == null) {

			// A new holder is made only with a new view; recycled views bring theirs from the tag
			// set at the end of this method.
			holder = new ViewHolder(position);
			LayoutInflater vi;
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(layoutRes, null);
			holder.editText = (EditText) view.findViewById(R.id.VariableValueEdit);
			holder.label = (TextView) view.findViewById(R.id.VariableValueTxt);

			view.setOnClickListener(this);

		}else{
			holder = (ViewHolder)convertView.getTag();
			view = convertView;
		}

		final ScoredLabel item = getItem(position);
		holder.value = item;
		final DecimalFormat format = new DecimalFormat();

		// If the layout lacks either field, only the row's id, tag and click listener are set.
		if (holder.editText != null && holder.label != null) {

			holder.editText.setSelectAllOnFocus(true);
			// Rows before the last offer a next action, the last row offers done.
			if (position + 1 < this.values.size()) {
				holder.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else {
				holder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
			holder.editText.setKeyListener(keyListener);
			holder.editText.setKeepScreenOn(true);
			holder.editText.setOnEditorActionListener(editorActionListener);
			// A new focus listener is set on every bind so its captured item matches the row now
			// shown.
			holder.editText.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					NumberFormat numberFormat = NumberFormat
							.getNumberInstance();

					int id = v.getId();
					EditText text = (EditText) v;
					if (!hasFocus) {
						try {
							Number n = numberFormat.parse(text.getText()
									.toString());
							// On focus loss, the parsed text becomes the score of the item at the
							// field's id.
							ScoredLabel scoredLabel = values.get(v.getId());
							Double oldValue = scoredLabel.score;
							Double newValue = n.doubleValue();
							scoredLabel.score = newValue;
							// The text is reformatted to two decimals only when the cursor sits at
							// the start.
							if(text.getSelectionStart() == 0)
								text.setText(amountFormat.format(item.score));

							if (valueChangedListener != null) {
								// The listener is told only when the number actually changed, e.g.
								// 2 edited to 2.00 is no change.
								if (oldValue.compareTo(newValue) != 0)
									valueChangedListener.onResult(scoredLabel);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {

						try {

							Number n = null;
							int pos = 0;
							try {
								n = numberFormat.parse(text.getText().toString());
								DecimalFormatSymbols symbols = new DecimalFormatSymbols();

								String temp = text.getText().toString();
								pos = temp.indexOf(symbols.getDecimalSeparator());
							} catch (ParseException pex) {}

							if (n != null && n.doubleValue() == 0.0) {
								// On focus gain, a zero shown exactly as 0,00 is cleared so typing
								// starts from an empty field.
								if (text.getText().toString().equals("0,00"))
									text.setText("");
							}

							// place the cursor behind the decimal places
							if(pos > 1 && text.getSelectionStart() == 0) {
								// With the separator at index pos, pos + 3 is the end of a
								// two-decimal value, e.g. for 12,50 the separator is at 2 and the
								// cursor moves to 5; values with one integer digit have pos 1 and
								// are left alone, and any exception here is ignored.
								pos += 3;
								text.setSelection(pos);
							}
						} catch (Exception e) {

						}
					}
				}
			});

			holder.editText.setFocusable(true);
			holder.label.setText(item.label);
			holder.editText.setText(amountFormat.format(item.score));
			// The id doubles as the index into values for both listeners.
			holder.editText.setId(position);

		}
		view.setId(position);
		view.setTag(holder);
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Holds a row's views and its bound item; position keeps the row the holder was created for,
	 * while value is updated on every bind.
	 */
	public class ViewHolder{
		public EditText editText = null;
		public TextView label = null;
		public int position = 0;
		public ScoredLabel value = null;

		public ViewHolder(int position){
			this.position = position;

		}
	}
}
