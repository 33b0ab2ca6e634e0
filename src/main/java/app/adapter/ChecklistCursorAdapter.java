/*
 * Shows cursor rows as list items with a title from the Bezeichnung column and a number from
 * PosNr_Gesamt. It reports taps in one of two modes, chosen by whether selectedIds is set. With
 * selectedIds set, each row's checkbox shows whether its PosNr_Gesamt string is in that list. A
 * click adds or removes that string and passes the whole list to the data listeners. With
 * selectedIds null, clicks and long clicks send the row position and row data to the click
 * listeners. Touches go through a GestureDetector that is built around this adapter as its
 * OnSelectListener.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.customclass.SelectedLVPosition;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.model.OnSelectListener;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.TouchGestureListener;
import state.AppState;

public class ChecklistCursorAdapter extends SimpleCursorAdapter implements View.OnLongClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener, OnSelectListener
{
    private Context context = null;
    private Cursor cursor = null;
    private OnSelectListener listener = null;
    /**
     * This is the caller's own list of selected PosNr_Gesamt values as strings. onClick edits it
     * in place, so whoever passed it in sees every change. Null switches the adapter to plain
     * click mode.
     */
    private ArrayList<String> selectedIds = null;
    private String filterText = null;
    private ColorStateList textColor = null;
    private List<SelectionListener> clickListeners = new LinkedList<>();
    private List<ResultCallback> dataListeners = new LinkedList<>();
    private int layoutRes = 0;
    /**
     * Receives raw touch events from onTouch. The listener it was built with is given this
     * adapter.
     */
    private GestureDetector gestureDetector;

    public ChecklistCursorAdapter(Context context, int listViewResourceId, Cursor c, String[] from, int[] to, ArrayList<String> selectedIds)
    {
        super(context, listViewResourceId, c, from, to);
        this.context = context;
        this.cursor = c;
        this.layoutRes = listViewResourceId;
        this.selectedIds = selectedIds;

        gestureDetector = new GestureDetector(new TouchGestureListener(this));
    }

    public void addClickListener(SelectionListener listener)
    {
        this.clickListeners.add(listener);
    }

    protected void notifyDataListeners(Object data)
    {
        for (ResultCallback listener : dataListeners)
            listener.onResult(data);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        super.bindView(view, context, cursor);

        // Rows bound through the cursor-adapter path also forward their touches to the gesture
        // detector.
        view.setOnTouchListener(this);
    }

    protected void notifyItemClicked(Integer position, boolean longClick)
    {
        // getItem returns the adapter's cursor moved to position, so the column reads below come
        // from that row.
        SQLiteCursor cursor = (SQLiteCursor) getItem(position);

        int nrIndex = cursor.getColumnIndex("ID_LV");

        Object attachedData;

        // When the row has an ID_LV column at an index above 0, listeners get a SelectedLVPosition
        // built from that id and the PosNr_Gesamt text. Otherwise they get the integer _id; for
        // example, a row with _id 7 and no ID_LV sends 7.
        if (nrIndex > 0)
        {
            int attachedValue = cursor.getInt(nrIndex);
            String attachedText = cursor.getString(cursor.getColumnIndex("PosNr_Gesamt"));
            attachedData = new SelectedLVPosition(attachedValue, attachedText);
        }
        else
        {
            attachedData = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        // Every registered listener gets the same position, click kind and data object.
        for (SelectionListener listener : clickListeners)
        {
            listener.onItemSelected(position, longClick, attachedData);
        }
    }

    public void setSelectedIds(ArrayList<String> selectedIds)
    {
        // The new list is checked and edited only by getView and onClick calls made after this
        // one.
        this.selectedIds = selectedIds;
    }

    public void setListener(OnSelectListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return super.getCount();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Click handlers are attached only when a view is first inflated, so recycled views keep
        // the handlers they already have. Rows inside a Spinner get none.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutRes, null);

            if (!(parent instanceof Spinner))
            {
                convertView.setOnLongClickListener(this);
                convertView.setOnClickListener(this);
            }
        }

        convertView.setTag(position); // put the position in convert view's tag so it can be referenced.

        // getView reads from the cursor field set in the constructor, not from getCursor(), so
        // that cursor must be moved to this row before any column is read.
        cursor.moveToPosition(position);

        int titleIndex = cursor.getColumnIndex("Bezeichnung");
        TextView bTxt = (TextView)convertView.findViewById(R.id.LV_posText);

        if (this.textColor != null)
            bTxt.setTextColor(this.textColor);

        // SPANNABLE makes getText() return a Spannable, which the filter highlight below casts to
        // and marks up.
        bTxt.setText(cursor.getString(titleIndex), TextView.BufferType.SPANNABLE);

        // Without a selection list, the row view itself passes its touches to the gesture
        // detector.
        if (this.selectedIds == null)
        {
            convertView.setOnTouchListener(this);
        }
        else
        {
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.mitarbeiter_list_checkbox);

            if (cb != null)
            {
                if (this.textColor != null)
                    cb.setTextColor(this.textColor);

                // the tag is read back as a String in onClick
                cb.setTag(String.valueOf(cursor.getInt(cursor.getColumnIndex("PosNr_Gesamt"))));
                cb.setOnClickListener(this);

                // The box is checked when the string form of the row's PosNr_Gesamt integer is in
                // selectedIds. A row with 12 is checked if "12" is listed, which is the same
                // string that onClick adds or removes via the tag.
                cb.setChecked(selectedIds.contains(String.valueOf(cursor.getInt(cursor.getColumnIndex("PosNr_Gesamt")))));
            }
        }

        // Only the first case-insensitive match is highlighted. With title "Wall Plaster" and
        // filter "plas", pos is 5, and characters 5 up to 9 turn red and bold.
        if (filterText != null && filterText.length() > 0)
        {
            int pos = bTxt.getText().toString().toLowerCase().indexOf(filterText.toLowerCase());

            if (pos >= 0)
            {
                Spannable str = (Spannable) bTxt.getText();
                str.setSpan(new ForegroundColorSpan(Color.RED), pos, pos + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        TextView tv = (TextView) convertView.findViewById(R.id.LV_posNummer);
        tv.setText(cursor.getString(cursor.getColumnIndex("PosNr_Gesamt")));

        if (this.textColor != null)
            tv.setTextColor(this.textColor);

        return convertView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onSelect(int position)
    {
        // Forwards a selection reported through OnSelectListener to the listener set with
        // setListener, if there is one.
        if (listener != null)
            listener.onSelect(position);
    }

    @Override
    public void onClick(View view)
    {
        // In selection mode, this works out which checkbox the click refers to, updates the shared
        // list, then notifies the data listeners.
        if (this.selectedIds != null)
        {
            CheckBox cb = null;

            // A click on the checkbox itself has already changed its state. A row click with
            // toggle-on-row-click enabled finds the row's first CheckBox child and toggles it
            // here. Either way, cb ends up in its new state.
            if (view instanceof CheckBox)
            {
                cb = (CheckBox) view;
            }
            else if (AppState.getSettings().isToggleOnRowClick())
            {
                LinearLayout container = (LinearLayout) view;
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0; i < container.getChildCount(); i++)
                {
                    if (container.getChildAt(i) instanceof CheckBox)
                    {
                        cb = (CheckBox) container.getChildAt(i);
                        break;
                    }
                }

                cb.toggle();
            }

            // The checked state after the click decides whether the box's tag string is added to
            // or removed from the list.
            if (cb != null)
            {
                if (cb.isChecked())
                    this.selectedIds.add((String)cb.getTag());
                else
                    this.selectedIds.remove((String)cb.getTag());
            }

            // Data listeners get the list after every click in selection mode, even when no
            // checkbox was found.
            notifyDataListeners(this.selectedIds);
        }
        else
        {
            // In plain mode, the tag set in getView holds the row position.
            if (view.getTag() != null)
            {
                notifyItemClicked((Integer)view.getTag(), false);
            }
        }

    }

    @Override
    public boolean onLongClick(View view)
    {
        if (view.getTag() != null)
        {
            notifyItemClicked((Integer)view.getTag(), true);
        }

        // Returning false tells the view the long click was not consumed, so its default
        // long-press handling still runs.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // When the detector reports a gesture, the event is consumed, and the view's own touch
        // handling, including its click listener, never sees it.
        if (this.gestureDetector.onTouchEvent(event))
        {
            return true;
        }

        return false;
    }
}
