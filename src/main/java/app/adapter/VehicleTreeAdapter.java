/*
 * Shows vehicles as an expandable tree: each group row from the given cursor expands into child
 * vehicles queried from the database with the group's first column, the search text and the
 * checked ids. Child rows carry their row id as tag. With a checked-id list, checkbox toggles
 * update it in place and notify the selection listeners; otherwise clicks report the row id to the
 * item click listeners. Container vehicles get an icon whose touch opens their contents, placed by
 * the same settings as in the flat list.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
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

public class VehicleTreeAdapter extends  SimpleCursorTreeAdapter implements View.OnLongClickListener, View.OnClickListener {

    private static final String TAG = VehicleTreeAdapter.class.getSimpleName();

    /**
     * Shared with the caller and changed in place; bindChildView reads it on every child bind, and
     * onClick uses click mode when it is null.
     */
    private ArrayList<Integer> checkedIds = null;
    private String searchText = null;

    private List<SelectionListener> itemClickListeners = new LinkedList<SelectionListener>();
    private List<ResultCallback> selectionListeners = new LinkedList<ResultCallback>();

    private FragmentActivity activity = null;


    public VehicleTreeAdapter(FragmentActivity _activity,Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo, ArrayList<Integer> _checkedIds) {
        super(_activity, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        checkedIds = _checkedIds;
        activity = _activity;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,ViewGroup parent) {
        View v;
        v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        return v;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        super.bindChildView(view, context, cursor, isLastChild);

        // Column 0 of the child cursor is taken as the row id and tagged on the row, so clicks
        // report the id rather than a position.
        int rowId = cursor.getInt(0);
        view.setTag(rowId);

        CheckBox cb =  ((CheckBox) view.findViewById(R.id.fahrzeug_list_checkbox));
        if(cb != null) {
            cb.setTag(rowId);

            // The checked state is set from checkedIds on every bind, since child views are reused
            // across rows.
            if(checkedIds.contains(rowId)) {
                cb.setChecked(true);
            }
            else {
                cb.setChecked(false);
            }
        }

        TextView tvNummer = ((TextView) view.findViewById(R.id.fahrzeug_list_Nummer));
        // Both text views lose any container icon and touch listener first, because a reused child
        // view may have shown a container before.
        tvNummer.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
        tvNummer.setOnTouchListener(null);
        TextView tvBezeichnung = ((TextView) view.findViewById(R.id.fahrzeug_list_Bezeichnung));
        tvBezeichnung.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
        tvBezeichnung.setOnTouchListener(null);

        //container vehicles get an icon that opens their content
        if(AppState.getSettings().isShowContainerKst() && cursor.getColumnIndex("IsContainer")>0 && (cursor.getInt(cursor.getColumnIndex("IsContainer")) != 0) ) {
            if (AppState.getSettings().isSortByNumber()) {
                TextView tv = ((TextView) view.findViewById(R.id.fahrzeug_list_Nummer));
                tv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_container2, 0);
                tv.setCompoundDrawablePadding(3);
                tv.setTag(rowId);
                tv.setOnTouchListener(drawableTouchListener);
            } else {
                TextView tv = ((TextView) view.findViewById(R.id.fahrzeug_list_Bezeichnung));
                tv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_container2, 0);
                tv.setCompoundDrawablePadding(3);
                tv.setTag(rowId);
                tv.setOnTouchListener(drawableTouchListener);
            }
        }
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        super.bindGroupView(view, context, cursor, isExpanded);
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
        for (SelectionListener selectionListener : itemClickListeners) {
            // Listeners get null as the position and the tagged row id as the third argument.
            selectionListener.onItemSelected(null, isLongClick, position);
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        try {
            // Given the group, we return a cursor for all the children within that group
            String id = groupCursor.getString(0);
            return AppState.getDatabase().getChildVehiclesCursor(searchText, id, checkedIds);
        }
        catch(Exception e) {
            Log.e("getChildrenCursor", e.getLocalizedMessage());
            // After the error is logged, a null cursor leaves the group without children.
            return null;
        }
    }

    @Override
    public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View v;
        v = super.newChildView(context, cursor, isLastChild, parent);
        // Listeners are set once here, when a child view is created, so reused views keep them;
        // the checkbox is indented 20 pixels.
        v.setOnClickListener(this);

        CheckBox cb =  ((CheckBox) v.findViewById(R.id.fahrzeug_list_checkbox));
        if(cb != null) {
            cb.setPadding(20,0,0,0);
            cb.setOnClickListener(this);
        }
        return v;
    }

    @Override
    public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View v;
        v = super.newGroupView(context, cursor, isExpanded, parent);
        return v;
    }

    public void onClick(View vcb) {

        if(checkedIds != null) {
            CheckBox cb = null;
            if (vcb instanceof CheckBox) {
                cb = (CheckBox) vcb;
            } else {
                // When enabled, a row click toggles the row's first checkbox before the shared
                // update below; otherwise only direct checkbox clicks change the selection.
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
                    // The Integer cast selects remove(Object), removing the id by value and not by
                    // index.
                    checkedIds.remove((Integer) cb.getTag());
                }
            }
            // Listeners receive the shared list itself, even when no checkbox was toggled.
            notifySelectionChanged(checkedIds);
        } else {
            if(vcb.getTag() != null) {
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




    @Override
    public void setViewText(TextView v, String text) {
        super.setViewText(v, text);
    }

    private View.OnTouchListener drawableTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Index 2 is the right drawable in the left, top, right, bottom array.
                final int DRAWABLE_RIGHT = 2;
                if (v != null && v instanceof TextView) {
                    final TextView tv = (TextView) v;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A press within the icon's width from the right edge looks up the tagged
                        // id as a vehicle cost center and opens its children only for a container;
                        // the touch is consumed either way.
                        if (event.getRawX() >= (tv.getRight() - tv.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
                        {
                            if(v.getTag() != null && v.getTag() instanceof Integer) {
                                CostCenter cc = AppState.getDatabase().getCostCenter((int) v.getTag(), "FA");
                                if(cc != null && cc.container) {
                                    AppUtils.showChildren(cc, activity);
                                }
                            }
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure is logged and the touch is left unconsumed.
                Log.e("bau-mobil", TAG + "Drawabletouchlistner ex:" + ex.getMessage());
            }

            return false;
        }
    };
}
