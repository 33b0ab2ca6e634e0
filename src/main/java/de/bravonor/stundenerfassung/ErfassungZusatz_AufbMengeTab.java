/*
 * Edits the processing quantity (rate) of the project selected in the parent ErfassungZusatzInfo,
 * as one tab of that host. onCreate wires up the numeric EditText, registers this tab with the
 * parent and shows the stored rate through decimalFormat. From then on a TextWatcher parses each
 * edit back into rate, while refresh and the clear button format rate into the field again.
 * Formatting and parsing both follow the default locale, and after each programmatic update the
 * cursor sits just before the decimal separator. onSelect maps swipe positions to moving between
 * the parent's screens.
 */
package de.bravonor.stundenerfassung;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import app.model.SwipeListener;
import app.model.SwipeResultActivity;
import app.model2.PlanningRemark;
import state.AppState;

/**
 * Erfassung der Aufbereitungsmenge für einen Tab im TabHost
 */
public class ErfassungZusatz_AufbMengeTab extends SwipeResultActivity implements SwipeListener
{
	final private static String TAG = ErfassungZusatz_AufbMengeTab.class.getSimpleName() + ",";
	private EditText aufbMengeEdit = null;
	private ErfassungZusatzInfo zusatzInfo = null;
	/**
	 * Always renders exactly two fraction digits with grouping, using the default locale's
	 * symbols; for example 1234.5 becomes "1.234,50" under German symbols. Because the watcher
	 * parses the shown text back, a rate of 1.234 is stored as 1.23 after any reformat.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#,##,###,##0.00");

	/**
	 * Limits typing to the digits and the locale's decimal separator, so the grouping separators
	 * that decimalFormat inserts can be deleted but not typed. getInputType returns one of two
	 * fixed input-type codes, chosen by the decimal-keyboard setting.
	 */
	NumberKeyListener numberKeyListener = new NumberKeyListener()
	{
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		private char[] acceptedChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', dfs.getDecimalSeparator() };

		@Override
		protected char[] getAcceptedChars()
		{
			return acceptedChars;
		}

		@Override
		public int getInputType()
		{
			if (AppState.getSettings().isUseDecimalKeyBoard())
			{
				return 8338;
			}
			else
			{
				return 532625;
			}
		}

	};

	private PlanningRemark getInfoData()
	{
		return zusatzInfo.getSelectedProject();
	}

	final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				try
				{
					// Done hides the soft keyboard and drops focus from the field; any failure
					// here is silently ignored.
					InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
				}
				catch (Exception ex)
				{
				}
			}
			// Returning true for every action, not only Done, marks each editor action as handled.
			return true;
		}
	};

	final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus)
		{
			if (hasFocus)
			{

				try
				{
					DecimalFormatSymbols dfs = new DecimalFormatSymbols();
					EditText v = (EditText) view;
					// Places the cursor before the decimal separator, e.g. at index 2 in "12,50".
					// Without a separator indexOf gives -1, setSelection throws, and the catch
					// only logs it.
					v.setSelection(v.getText().toString().indexOf(dfs.getDecimalSeparator()));

				}
				catch (Exception e)
				{
					Log.i("bau-mobil", TAG + "InputValueFocusChangedListener:" + e.getLocalizedMessage());
				}
			}
		}
	};

	@Override
	public void refresh(Object obj)
	{
		// Setting the text fires the TextWatcher, which parses it and writes the rounded value
		// back into rate.
		aufbMengeEdit.setText(decimalFormat.format(getInfoData().rate));
		try
		{
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			// Same cursor placement as on focus; if there is no separator, the exception is
			// ignored.
			aufbMengeEdit.setSelection(aufbMengeEdit.getText().toString().indexOf(dfs.getDecimalSeparator()));
		}
		catch (Exception e)
		{
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stundenerfassung_zusatzinfo_aufbmengen);

		((ImageView) findViewById(R.id.Btn_AufbMengeloeschen)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Resets the model first; the formatted zero shown next also runs through the
				// watcher and parses back to 0.
				getInfoData().rate = 0;
				aufbMengeEdit.setText(decimalFormat.format(getInfoData().rate));
				try
				{
					DecimalFormatSymbols dfs = new DecimalFormatSymbols();
					aufbMengeEdit.setSelection(aufbMengeEdit.getText().toString().indexOf(dfs.getDecimalSeparator()));
				}
				catch (Exception e)
				{
				}
			}
		});

		aufbMengeEdit = (EditText) findViewById(R.id.aufbereitungsMenge);
		// The key listener filters keystrokes and also supplies the field's input type.
		aufbMengeEdit.setKeyListener(numberKeyListener);

		aufbMengeEdit.setOnEditorActionListener(editorActionListener);

		aufbMengeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		aufbMengeEdit.setOnFocusChangeListener(focusChangeListener);

		aufbMengeEdit.addTextChangedListener(new TextWatcher()// set a text
				// change event
				// handler
				{
					@Override
					public void afterTextChanged(Editable s)
					{

						NumberFormat format = NumberFormat.getNumberInstance();

						try
						{
							// Parses with the default locale's number format, which accepts
							// grouping separators and stops at the first character it cannot use.
							// Empty or unparsable text raises ParseException, which is logged
							// while rate keeps its previous value.
							Number number = format.parse(s.toString());

							getInfoData().rate = number.doubleValue();
						}
						catch (ParseException m)
						{
							Log.e("bau-mobil", TAG + "get Aufbereitungsmenge:" + m.getLocalizedMessage());
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}
				});

		// The parent must be assigned before the first setText below, because both getInfoData and
		// the watcher that setText triggers dereference zusatzInfo.
		zusatzInfo = (ErfassungZusatzInfo) getParent();
		zusatzInfo.addListener(this);

		aufbMengeEdit.setText(decimalFormat.format(getInfoData().rate));

	}

	@Override
	protected void onPause()
	{

		try
		{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			// The finally block makes super.onPause run even if hiding the keyboard throws.
			inputManager.hideSoftInputFromWindow(aufbMengeEdit.getWindowToken(), 0);
		}
		finally
		{
			super.onPause();
		}
	}

	@Override
	public void onSelect(int pos)
	{
		// Position 1 goes to the previous screen, passing false, and 2 goes to the next; any other
		// value is ignored.
		switch (pos)
		{
			case 1:
				zusatzInfo.showPreviousScreen(false);
				break;

			case 2:
				zusatzInfo.showNextScreen();
				break;
		}
	}
}
