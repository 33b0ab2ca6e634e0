/*
 * Binds cursor rows with Bezeichnung and LeistungsArtNr columns to list rows and works in one of
 * two modes, chosen by whether a selectedIds list is passed. With a list, each row's check box
 * shows whether its _id is in the list, clicks add or remove that id, and the whole list goes to
 * every ResultCallback. Without one, clicks and long clicks dispatch the row position and _id to
 * every SelectionListener, and touches go to a gesture detector. An optional filter text is
 * highlighted in red bold inside each Bezeichnung.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.model.OnSelectListener;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.TouchGestureListener;
import state.AppState;
import de.bravonor.baumobil.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SelectableCursorAdapter extends SimpleCursorAdapter implements View.OnLongClickListener,View.OnClickListener,View.OnTouchListener,OnSelectListener {

    private Context context = null;
    private int layoutResId = 0;
    private OnSelectListener listener = null;
    /**
     * Shared with the caller and changed in place by onClick; null switches the adapter to
     * click-dispatch mode.
     */
    private ArrayList<Integer> selectedIds = null;
    private String filterText = null;
    private List<SelectionListener> clickListeners = new LinkedList<>();
    private List<ResultCallback> selectionListeners = new LinkedList<>();
    /**
     * Same cursor the base class holds; getView moves it directly and finalize closes it.
     */
    private Cursor cursor = null;
    private GestureDetector gestureDetector = null;

    public SelectableCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,ArrayList<Integer> selectedIds) {
        super(context, layout, c, from, to);
        this.context = context;
        layoutResId = layout;
        this.cursor = c;
        this.selectedIds = selectedIds;
        // The gesture detector reports through this adapter's onSelect.
        gestureDetector = new GestureDetector(new TouchGestureListener(this));
    }

    public void addSelectionListener(ResultCallback listener)
    {
        // Duplicates are skipped here but not in addItemListener, where a listener added twice is
        // notified twice.
        if(!selectionListeners.contains(listener))
            selectionListeners.add(listener);
    }

    public void addItemListener(SelectionListener listener)
    {
        clickListeners.add(listener);
    }

    protected void notifySelectionChanged(Object selection)
    {
        for(ResultCallback listener: selectionListeners)
        {
            listener.onResult(selection);

        }

    }

    /**
     * Reads the _id at the given position and hands the position, the long-click flag and that id
     * to each item listener in registration order.
     */
    protected void dispatchItemAction(Integer position,boolean longklick){

        SQLiteCursor cursor = (SQLiteCursor)getItem(position);
        int entryId = cursor.getInt(cursor.getColumnIndex("_id"));
        for(SelectionListener listener: clickListeners)
        {
            listener.onItemSelected(position, longklick, entryId);
        }
    }

    /**
     * Closes the cursor when the adapter is collected, if it is still open.
     */
    @Override
    protected void finalize() throws Throwable {
        if(!cursor.isClosed())
            cursor.close();
        super.finalize();
    }

    /**
     * Constructor with filter highlighting. It creates no gesture detector, so onTouch then
     * returns false and touches pass through.
     */
    public SelectableCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,ArrayList<Integer> selectedIds, String filterText) {
        super(context, layout, c, from, to);
        this.context = context;
        this.cursor = c;
        this.layoutResId = layout;
        this.selectedIds = selectedIds;
        this.filterText = filterText;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if(view==null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, null);
            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
            view.setPadding(3,view.getPaddingRight(),view.getPaddingTop(),view.getPaddingBottom());

        }

        // This position tag is what onClick and onLongClick pass to dispatchItemAction.
        view.setTag(position);
        cursor.moveToPosition(position);

        if(selectedIds!=null) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_checkbox);
            if(checkBox!=null) {
                // Each bind retags and rechecks the box, so a recycled row shows the state of its
                // new _id.
                checkBox.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
                checkBox.setOnClickListener(this);
                checkBox.setChecked(selectedIds.contains(cursor.getInt(cursor.getColumnIndex("_id"))));
            }

        }else
            view.setOnTouchListener(this);

        TextView bTextView = (TextView)view.findViewById(R.id.list_Bezeichnung);
        // BufferType.SPANNABLE lets the text be cast to Spannable for the highlighting below.
        bTextView.setText(cursor.getString(cursor.getColumnIndex("Bezeichnung")),TextView.BufferType.SPANNABLE );
        if(filterText!=null && filterText.length()>0) {
            // The match is case-insensitive and only the first occurrence is marked; filter 'rohr'
            // in 'Rohr und Rohrbogen' colours characters 0 to 3.
            int filterPos = bTextView.getText().toString().toLowerCase().indexOf(filterText.toLowerCase());
            if(filterPos>=0) {
                Spannable spannableText = (Spannable)bTextView.getText();
                spannableText.setSpan(new ForegroundColorSpan(Color.RED), filterPos, filterPos + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), filterPos, filterPos + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        TextView bNumberView = (TextView)view.findViewById(R.id.list_Nummer);
        bNumberView.setText(cursor.getString(cursor.getColumnIndex("LeistungsArtNr")));
        return view;
    }

    @Override
    public void onSelect(int index) {
            if(listener!=null)
                listener.onSelect(index);
    }

    @Override
    public void onClick(View v) {
        if(selectedIds!=null) {
            CheckBox checkBox = null;
            if (v instanceof CheckBox) {
                checkBox = (CheckBox) v;
            } else {
                // With toggle-on-row-click enabled, a row click flips the first CheckBox among the
                // row layout's direct children, which requires the row to be a LinearLayout.
                if(AppState.getSettings().isToggleOnRowClick()) {
                    LinearLayout container = (LinearLayout) v;
                    for (int i = 0; i < container.getChildCount(); i++) {
                        if (container.getChildAt(i) instanceof CheckBox) {
                            checkBox = (CheckBox) container.getChildAt(i);
                            break;
                        }
                    }
                    checkBox.toggle();
                }
            }

            // A click on the box itself has already changed its state, so isChecked gives the new
            // state. The Integer tag makes remove drop the id by value, not by list index.
            if (checkBox != null) {
                if (checkBox.isChecked())
                    selectedIds.add((Integer) checkBox.getTag());
                else
                    selectedIds.remove((Integer) checkBox.getTag());
            }
            // Listeners receive the whole list on every click, even when no box changed.
            notifySelectionChanged(selectedIds);
        }else
        {
            if (v.getTag() != null) {
                dispatchItemAction((Integer)v.getTag(),false);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() != null) {
            dispatchItemAction((Integer)v.getTag(),true);
        }
        // Returning false leaves the long press unconsumed, so releasing the finger can also
        // trigger onClick.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true only when a detector exists and consumes the event.
        return gestureDetector!=null && gestureDetector.onTouchEvent(event);
    }
}
