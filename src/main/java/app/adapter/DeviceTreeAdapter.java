/*
 * Drives a two-level cursor tree in which each group row queries its children from the database
 * using the group's first column, a filter, the selected ids and the includeAll flag. It works in
 * one of two modes, chosen by whether a selectedIds list was passed. With a list, checkbox clicks
 * add or remove the row's id and the whole list goes to the selection listeners; without one, a
 * click reports the row's id to the item listeners. Child rows for containers can show an icon,
 * and a touch on that icon opens the container dialog for the matching cost center. Each child row
 * and its controls carry the row id in their tag, which the click and touch handlers read back.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model2.CostCenter;
import state.AppState;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeviceTreeAdapter extends SimpleCursorTreeAdapter implements OnLongClickListener, OnClickListener {

    private static final String TAG = DeviceTreeAdapter.class.getSimpleName();
    /**
     * Shared with the caller and changed in place on each checkbox click; it is also passed to the
     * child query.
     */
    private ArrayList<Integer> selectedIds = null;
    private String filter = null;
    private boolean includeAll = false;
    private List<SelectionListener> itemListeners = new LinkedList<>();
    private List<ResultCallback> selectionListeners = new LinkedList<>();
    private FragmentActivity activity = null;

    /**
     * Treats a press as a tap on the right-hand drawable when its x lies within that drawable's
     * width of the view's right edge; index 2 of getCompoundDrawables is the right drawable.
     */
    private OnTouchListener drawableTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (v != null && v instanceof TextView) {
                    final int DRAWABLE_RIGHT = 2;
                    TextView label = (TextView) v;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (event.getRawX() >= (label.getRight() - label.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            if (v.getTag() != null && v.getTag() instanceof Integer) {
                                // The tag holds the row id set in bindChildView; the cost center
                                // is looked up with the type code "GE", and the dialog opens only
                                // for containers.
                                CostCenter center = AppState.getDatabase().getCostCenter(((Integer) v.getTag()).intValue(), "GE");
                                if (center.container)
                                    AppUtils.showContainerDialog(center, activity);
                            }
                            // The touch is consumed once it hits the drawable, even when no dialog
                            // opens; presses elsewhere return false so ordinary clicks still work.
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, such as a view without a right drawable, is logged and the touch is
                // passed on.
                Log.e("bau-mobil", TAG + "Drawabletouchlistner ex:" + ex.getMessage());
            }
            return false;
        }
    };

    public DeviceTreeAdapter(FragmentActivity activity, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo, ArrayList<Integer> selectedIds) {
        super(activity, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        this.activity = activity;
        this.selectedIds = selectedIds;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        super.bindChildView(view, context, cursor, isLastChild);
        // Column 0 of the child cursor is the row id.
        int geraeteid = cursor.getInt(0);
        view.setTag(Integer.valueOf(geraeteid));
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.geraet_list_checkbox);
        if (checkbox != null) {
            checkbox.setTag(Integer.valueOf(geraeteid));
            // The check state is recomputed on each bind from selectedIds, since a recycled row
            // keeps the state of its previous item.
            checkbox.setChecked(selectedIds.contains(geraeteid));
        }
        TextView plainLabel = (TextView) view.findViewById(R.id.geraet_list_Bezeichnung);
        if (plainLabel != null) {
            // Icon and touch listener are cleared on both fields first, so a recycled row that
            // showed a container icon loses it.
            plainLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            plainLabel.setOnTouchListener(null);
        }
        TextView plainNumber = (TextView) view.findViewById(R.id.geraet_list_Nummer);
        if (plainNumber != null) {
            plainNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            plainNumber.setOnTouchListener(null);
        }
        // The icon needs the setting, an IsContainer column and a non-zero value there; it goes on
        // the number field when sorting by number, else on the label.
        if (AppState.getSettings().isShowContainerKst() && cursor.getColumnIndex("IsContainer") > 0
                && (cursor.getInt(cursor.getColumnIndex("IsContainer")) != 0)) {
            if (!AppState.getSettings().isSortGeraetByNumber()) {
                TextView labelView = (TextView) view.findViewById(R.id.geraet_list_Bezeichnung);
                labelView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_container2, 0);
                labelView.setCompoundDrawablePadding(3);
                labelView.setTag(Integer.valueOf(geraeteid));
                labelView.setOnTouchListener(this.drawableTouchListener);
            } else {
                TextView numberView = (TextView) view.findViewById(R.id.geraet_list_Nummer);
                numberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_container2, 0);
                numberView.setCompoundDrawablePadding(3);
                numberView.setTag(Integer.valueOf(geraeteid));
                numberView.setOnTouchListener(this.drawableTouchListener);
            }
        }
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        super.bindGroupView(view, context, cursor, isExpanded);
    }

    public void addSelectionListener(ResultCallback listener) {
        // Selection listeners are added once each; item listeners below can be added more than
        // once and are then called once per registration.
        if (!selectionListeners.contains(listener))
            selectionListeners.add(listener);
    }

    public void addItemListener(SelectionListener listener) {
        itemListeners.add(listener);
    }

    protected void notifySelectionChanged(Object selection) {
        // Listeners receive the live selectedIds list, not a copy.
        for (ResultCallback selectionListener : selectionListeners) {
            selectionListener.onResult(selection);
        }
    }

    protected void notifyItemClicked(Integer itemId, boolean isLongClick) {
        for (SelectionListener itemListener : itemListeners) {
            itemListener.onItemSelected(null, isLongClick, itemId);
        }
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        try {
            String parentId = groupCursor.getString(0);
            // Any failure yields null, so the group shows no children.
            return AppState.getDatabase().getChildCursor(filter, parentId, selectedIds, includeAll);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view = super.newChildView(context, cursor, isLastChild, parent);
        // Row and checkbox both report to this adapter; listeners are set only when a view is
        // created, since binding reuses them.
        view.setOnClickListener(this);

        CheckBox cbox = (CheckBox) view.findViewById(R.id.geraet_list_checkbox);
        if (cbox != null) {
            cbox.setPadding(20, 0, 0, 0);
            cbox.setOnClickListener(this);
        }

        return view;
    }

    public void onClick(View v) {
        if (selectedIds != null) {
            CheckBox cbSelected = null;
            // A tapped checkbox has already changed its state when onClick runs, so only a row tap
            // needs the explicit toggle, and only when the row-toggle setting is on.
            if (v instanceof CheckBox)
                cbSelected = (CheckBox) v;
            else if (AppState.getSettings().isToggleOnRowClick()) {
                LinearLayout layout = (LinearLayout) v;
                for (int i = 0; i < layout.getChildCount(); i++) {
                    if (layout.getChildAt(i) instanceof CheckBox) {
                        cbSelected = (CheckBox) layout.getChildAt(i);
                        break;
                    }
                }

                cbSelected.toggle();
            }

            if (cbSelected != null) {
                // The cast to Integer makes remove drop the id value rather than the element at
                // that index.
                if (cbSelected.isChecked())
                    selectedIds.add((Integer) cbSelected.getTag());
                else
                    selectedIds.remove((Integer) cbSelected.getTag());
            }

            // Listeners are told after every click in this mode, even when no checkbox changed.
            notifySelectionChanged(selectedIds);
        } else {
            if (v.getTag() != null) {
                // Without a selection list, the row's tag id is reported as an ordinary click.
                int geraeteid = ((Integer) v.getTag()).intValue();
                notifyItemClicked(Integer.valueOf(geraeteid), false);
            }
        }
    }

    public boolean onLongClick(View v) {
        if (v.getTag() != null) {
            int geraeteid = ((Integer) v.getTag()).intValue();
            notifyItemClicked(Integer.valueOf(geraeteid), true);
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }
}
