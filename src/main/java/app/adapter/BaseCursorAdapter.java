package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.model.ResultCallback;
import app.model.SelectionListener;

import java.util.LinkedList;
import java.util.List;

/**
 * A selectable list of cursor rows (construction sites and the like): the columns are mapped to
 * the row's views as in a SimpleCursorAdapter; a tap or long press on a row reports the row's
 * position, the kind of press and its _id to the selection listeners, a tap also reports the _id
 * to the result callbacks. Text matching the search text is highlighted.
 */
public class BaseCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener, View.OnLongClickListener {

	protected List<SelectionListener> listeners = new LinkedList<SelectionListener>();
	private List<ResultCallback> resultCallbacks = new LinkedList<ResultCallback>();
	protected ColorStateList textColor = null;

	private int[] viewIds;
	private String searchText = null;

	public BaseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		this(context, layout, c, from, to, null, 0);
	}

	/**
	 * @param search   text to highlight in the rows, or null
	 * @param searchBy the kind of search the rows were found by (not needed to show them)
	 */
	public BaseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String search, int searchBy) {
		super(context, layout, c, from, to, 0);
		this.viewIds = to;
		this.searchText = search;
	}

	public void setSelectionListener(SelectionListener listener) {
		// Listeners are added, not replaced; adding the same one twice has no effect.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void setResultCallback(ResultCallback callback) {
		if (!resultCallbacks.contains(callback))
			resultCallbacks.add(callback);
	}

	public void setTextColors(ColorStateList textColors) {
		this.textColor = textColors;
	}

	/** @return the position of the row with the given _id, or -1 */
	public int findPositionById(int id) {
		Cursor cursor = getCursor();
		// Ids of 0 or less never match and give -1 straight away. The scan is linear and leaves
		// the cursor on the matching row, or past the last one.
		if (id > 0 && cursor != null && cursor.moveToFirst()) {
			int idColumn = cursor.getColumnIndex("_id");
			do {
				if (cursor.getInt(idColumn) == id)
					return cursor.getPosition();
			} while (cursor.moveToNext());
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// The tag is reset on every bind because recycled rows come back for other positions;
		// onClick and onLongClick read the row's position from it.
		row.setTag(position);
		row.setOnClickListener(this);
		row.setOnLongClickListener(this);
		if (viewIds != null) {
			for (int viewId : viewIds) {
				View v = row.findViewById(viewId);
				if (v instanceof TextView) {
					TextView text = (TextView) v;
					if (textColor != null)
						text.setTextColor(textColor);
					// Runs after super.getView has bound the column text, so the highlight spans
					// replace the plain bound text.
					highlight(text);
				}
			}
		}
		return row;
	}

	/** Marks the search text in the view's text. */
	private void highlight(TextView view) {
		if (searchText == null || searchText.length() == 0)
			return;
		String text = view.getText().toString();
		// Case-insensitive; only the first match in each view is marked.
		int offset = text.toLowerCase().indexOf(searchText.toLowerCase());
		if (offset < 0)
			return;
		Spannable span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(Color.RED), offset, offset + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), offset, offset + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(span);
	}

	/**
	 * Reports the row at position: its _id to the selection listeners, and on a tap also to the
	 * result callbacks.
	 */
	protected void onItemAction(Integer position, boolean isLongAction) {
		// getItem moves the adapter's cursor to position and returns that cursor, so the _id is
		// read from the pressed row.
		Cursor cursor = (Cursor) getItem(position);
		Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
		for (SelectionListener listener : listeners)
			listener.onItemSelected(position, isLongAction, id);
		if (!isLongAction) {
			for (ResultCallback callback : resultCallbacks)
				callback.onResult(id);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() != null)
			onItemAction((Integer) v.getTag(), false);
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getTag() != null)
			onItemAction((Integer) v.getTag(), true);
		// Always consumes the long press, so no tap is reported after it.
		return true;
	}
}
