/*
 * Binds vehicle rows from a database cursor into a list in one of two modes. With a list of
 * checked ids, each row has a checkbox, and every toggle updates that shared list and passes it to
 * the selection listeners. Without it, clicks and long clicks report the row's position and id to
 * the item click listeners. Names that match the search text are highlighted. Container vehicles
 * get an icon whose touch opens their contents; the settings for showing containers, sorting by
 * number and toggling on row click shape both display and clicks.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model2.CostCenter;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VehicleCursorAdapter extends SimpleCursorAdapter implements View.OnLongClickListener, View.OnClickListener {

    private static final String TAG = VehicleCursorAdapter.class.getSimpleName();

    private Cursor cursor = null;
    private int layoutId;

    /**
     * Shared with the caller and changed in place; null selects click mode instead of checkbox
     * mode.
     */
    private ArrayList<Integer> checkedIds = null;
    private String searchText = null;   //null: no highlighting
    private ColorStateList textColor = null;

    /**
     * Item click listeners may be added more than once, while selection listeners are added only
     * if not already present.
     */
    private List<SelectionListener> itemClickListeners = new LinkedList<SelectionListener>();
    private List<ResultCallback> selectionListeners = new LinkedList<ResultCallback>();

    private FragmentActivity activity = null;

    public VehicleCursorAdapter(FragmentActivity _activity, int layoutId, Cursor c, String[] from, int[] to, ArrayList<Integer> _checkedIds, String _searchText) {
        super(_activity, layoutId, c, from, to);
        this.activity = _activity;
        this.cursor = c;
        this.layoutId = layoutId;
        this.checkedIds = _checkedIds;
        this.searchText = _searchText;
    }


    public VehicleCursorAdapter(FragmentActivity _activity, int layoutId, Cursor c, String[] from, int[] to, ArrayList<Integer> _checkedIds) {
        super(_activity, layoutId, c, from, to);
        this.activity = _activity;
        this.layoutId = layoutId;
        this.cursor = c;
        this.checkedIds = _checkedIds;
    }

    public void addSelectionListener(ResultCallback callback) {
        if (!selectionListeners.contains(callback)) {
            selectionListeners.add(callback);
        }
    }

    public void addItemClickListener(SelectionListener callback) {
        itemClickListeners.add(callback);
    }

    protected void notifySelectionChanged(Object data) {
        for (ResultCallback selectionListener : selectionListeners) {
            selectionListener.onResult(data);
        }
    }

    protected void notifyItemClick(Integer position, boolean isLongClick) {
        SQLiteCursor sc = (SQLiteCursor) this.getItem(position);
        int rowId = sc.getInt(sc.getColumnIndex("_id"));
        for (SelectionListener selectionListener : itemClickListeners) {
            selectionListener.onItemSelected(position, isLongClick, rowId);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(android.app.Activity.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(layoutId, null);
            // Listeners are attached only when a view is first inflated; recycled views keep them.
            v.setOnLongClickListener(this);
            v.setOnClickListener(this);
        }

        // onClick and onLongClick pass this position tag on, so it must be updated on every bind.
        v.setTag(position);
        cursor.moveToPosition(position);
        int rowId = cursor.getInt(cursor.getColumnIndex("_id"));

        if (this.checkedIds != null) {
            CheckBox cb =  ((CheckBox) v.findViewById(R.id.fahrzeug_list_checkbox));
            if(cb != null) {
                // The checkbox carries the row id, which onClick adds to or removes from
                // checkedIds.
                cb.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
                cb.setOnClickListener(this);
                if(checkedIds.contains(cursor.getInt(cursor.getColumnIndex("_id")))) {
                    cb.setChecked(true);
                }
                else {
                    cb.setChecked(false);
                }
            }
        }

        TextView bezeichnungTextView = null;
        TextView nummerTextView = null;

        bezeichnungTextView = (TextView) v.findViewById(R.id.fahrzeug_list_Bezeichnung);
        // SPANNABLE makes getText return a Spannable, which the highlight below casts to and marks
        // in place.
        bezeichnungTextView.setText(cursor.getString(cursor.getColumnIndex("FahrzeugBezeichnung")), TextView.BufferType.SPANNABLE);
        //highlight the search match in red bold text
        if (searchText != null && searchText.length() > 0) {
            // Matches case-insensitively and marks only the first hit, e.g. searching lkw in
            // Kipper LKW starts at 7 and spans 7 to 10.
            int startPos = bezeichnungTextView.getText().toString().toLowerCase().indexOf(searchText.toLowerCase());
            if (startPos >= 0) {
                Spannable WordtoSpan = (Spannable) bezeichnungTextView.getText();
                WordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), startPos , startPos + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), startPos , startPos + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        nummerTextView = (TextView) v.findViewById(R.id.fahrzeug_list_Nummer);
        nummerTextView.setText(cursor.getString(cursor.getColumnIndex("_id")));

        // Clears icon, tag and touch listener from both views, because a recycled row may have
        // shown a container before.
        nummerTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        nummerTextView.setTag(null);
        nummerTextView.setOnTouchListener(null);
        bezeichnungTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        bezeichnungTextView.setTag(null);
        bezeichnungTextView.setOnTouchListener(null);

        //container vehicles get an icon that opens their content
        if(AppState.getSettings().isShowContainerKst() && cursor.getColumnIndex("IsContainer")>0 && (cursor.getInt(cursor.getColumnIndex("IsContainer")) != 0) ) {
            if (AppState.getSettings().isSortByNumber()) {
                nummerTextView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_container2, 0);
                nummerTextView.setCompoundDrawablePadding(10);
                nummerTextView.setTag(rowId);
                nummerTextView.setOnTouchListener(drawableTouchListener);
            } else {
                bezeichnungTextView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_container2, 0);
                bezeichnungTextView.setCompoundDrawablePadding(10);
                bezeichnungTextView.setTag(rowId);
                bezeichnungTextView.setOnTouchListener(drawableTouchListener);
            }

        }

        return v;
    }

    public void onClick(View vcb) {
        if(checkedIds != null) {
            CheckBox cb = null;
            if (vcb instanceof CheckBox) {
                cb = (CheckBox) vcb;
            } else {
                // When the setting allows it, a row click toggles the row's first checkbox before
                // the shared update below; otherwise only direct checkbox clicks change the
                // selection.
                if(AppState.getSettings().isToggleOnRowClick()) {
                    LinearLayout ll = (LinearLayout) vcb;
                    for (int i = 0; i < ll.getChildCount(); i++) {
                        if (ll.getChildAt(i) instanceof CheckBox) {
                            cb = (CheckBox) ll.getChildAt(i);
                            break;
                        }
                    }
                    cb.toggle(); //toggle the checkbox when the row itself is clicked
                }
            }

            if(cb != null ) {
                if (cb.isChecked()) {
                    checkedIds.add((Integer) cb.getTag());
                } else {
                    // The Integer cast selects remove(Object), so the id is removed by value and
                    // not treated as an index.
                    checkedIds.remove((Integer) cb.getTag());
                }
            }
            // Listeners get the same list object, and are called even when no checkbox was found.
            notifySelectionChanged(checkedIds);
        } else {
            if(vcb.getTag() != null) {
                // In click mode the tag is the row position set in getView.
                notifyItemClick((Integer) vcb.getTag(), false);
            }
        }
    }

    public boolean onLongClick(View view) {
        if(view.getTag() != null) {
            notifyItemClick((Integer) view.getTag(), true);
        }
        // Returns false, so the long press is not reported as consumed.
        return false;
    }

    private View.OnTouchListener drawableTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Index 2 of getCompoundDrawables is the right drawable, in left, top, right,
                // bottom order.
                final int DRAWABLE_RIGHT = 2;
                if (v != null && v instanceof TextView) {
                    final TextView tv = (TextView) v;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Only a press within the icon's width from the view's right edge counts.
                        // It loads the vehicle cost center by the tagged id and opens its children
                        // only if it is a container.
                        if (event.getRawX() >= (tv.getRight() - tv.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            if(v.getTag() != null && v.getTag() instanceof Integer) {
                                CostCenter cc = AppState.getDatabase().getCostCenter((int) v.getTag(), "FA");
                                if(cc != null && cc.container) {
                                    AppUtils.showChildren(cc, activity);
                                }
                            }
                            // Consumes the touch whenever it falls on the icon area, even when
                            // nothing opens.
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, such as a view without a right drawable, is logged and the touch is
                // left to other handlers.
                Log.e("bau-mobil", TAG + "Drawabletouchlistner ex:" + ex.getMessage());
            }

            return false;
        }
    };
}
