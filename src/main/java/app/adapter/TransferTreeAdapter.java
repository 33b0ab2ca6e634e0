/*
 * Shows transfers as expandable groups: each group header is read from the group cursor and shows
 * source and target cost centres, transfer date, info text and a document status line, while the
 * devices of a transfer are child rows from a per-group database cursor. Child rows mark delivered
 * devices with an icon whose placement depends on the sort setting. A menu image in the header is
 * shown, and wired to the listener set through setItemClickListener, only under status and creator
 * conditions, and it carries the transfer's first column as its tag. Long clicks on views with an
 * Integer tag go to the transfer listeners with a null first argument.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model2.CostCenter;
import state.AppState;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

//Expandable-list-Adapter to show transfers of devices
public class TransferTreeAdapter extends SimpleCursorTreeAdapter implements View.OnLongClickListener {

    private String sortKey = null;
    private ArrayList<Integer> selectedIds = null;

    /**
     * Notified by notifyListeners, which onLongClick calls for tagged views.
     */
    private List<SelectionListener> transferListeners = new LinkedList<SelectionListener>();
    private List<ResultCallback> statusListeners = new LinkedList<ResultCallback>();

    private static final String TAG = TransferTreeAdapter.class.getSimpleName();

    /**
     * Child row layout; group headers always use a fixed layout in getGroupView.
     */
    private int layoutId;
    private Context context;
    private View.OnClickListener itemClickListener;

    public TransferTreeAdapter(Context context, Cursor cursor,
                               int groupLayout, String[] groupFrom, int[] groupTo,
                               int childrenLayout, String[] childFrom, int[] childTo) {

        // super also gets both layouts and column mappings, though rows are built by the overrides
        // below.
        super(context, cursor, groupLayout, groupFrom, groupTo, childrenLayout, childFrom, childTo);

        this.context = context;
        this.layoutId = childrenLayout;
    }

    /**
     * Sets a status icon on the left of v and fills the Transfer_Status pattern with the document
     * number and the status label as its two arguments.
     */
    private void setStatusView(String deliveryNbr, AppState.DeliveryState status, TextView v) {
        String statusStr = "";
        switch (status) {
            case NEW:
                v.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_geraetetransfer_new_small), null, null, null);
                statusStr = context.getResources().getString(R.string.TransferStatus_NEW);
                break;
            case FREIGABE:
                v.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_geraetetransfer_abgang_small), null, null, null);
                statusStr = context.getResources().getString(R.string.TransferStatus_FREIGABE);
                break;
            case TRANSPORT:
                v.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_geraetetransfer_small), null, null, null);
                statusStr = context.getResources().getString(R.string.TransferStatus_TRANSPORT);
                break;
            case TEILLIEFERUNG:
                v.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_geraetetransfer_zugang_small), null, null, null);
                statusStr = context.getResources().getString(R.string.TransferStatus_TEILLIEFERUNG);
                break;
            case GELIEFERT:
                v.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_geraetetransfer_zugang_small), null, null, null);
                statusStr = context.getResources().getString(R.string.TransferStatus_GELIEFERT);
                break;
            case STORNIERT:
                v.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_geraetetransfer_storno_small), null, null, null);
                statusStr = context.getResources().getString(R.string.TransferStatus_STORNIERT);
                break;
            case VERLOREN:
                v.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_geraetetransfer_lost_small), null, null, null);
                statusStr = context.getResources().getString(R.string.TransferStatus_VERLOREN);
                break;
            case GERAETEVERÄNDERUNG:
                v.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_geraetetransfer_historie_small), null, null, null);
                statusStr = context.getResources().getString(R.string.TransferStatus_GELIEFERT);
                break;
            // Any other state gets the history icon and the TransferStatus_NONE label.
            default:
                v.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_geraetetransfer_historie_small), null, null, null);
                statusStr = context.getResources().getString(R.string.TransferStatus_NONE);
                break;
        }

        // Both arguments are strings, so MessageFormat inserts them as they are, without number
        // formatting.
        MessageFormat statusFormat = new MessageFormat(context.getResources().getString(R.string.Transfer_Status));
        Object[] args = { deliveryNbr, statusStr };
        v.setText(statusFormat.format(args));
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Sends null as the first argument and the tag value as the third.
     */
    protected void notifyListeners(Integer position, boolean isLongAction) {
        for (SelectionListener listener : transferListeners) {
            listener.onItemSelected(null, isLongAction, position);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View row = convertView;

        // Child rows are inflated from the child layout without a parent.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(this.layoutId, null);
        }

        try {
            TextView name = (TextView)row.findViewById(R.id.geraet_list_Name);
            // Returned by the tree adapter already positioned on this child's row.
            Cursor ci = getChild(groupPosition, childPosition);
            String geraetebez = ci.getString(ci.getColumnIndex("GeraeteBezeichnung"));
            name.setText(geraetebez);

            TextView number = (TextView)row.findViewById(R.id.geraet_list_Nummer);
            // The child's "_id" column is shown as the device number.
            number.setText(String.valueOf(ci.getInt(ci.getColumnIndex("_id"))));

            // Stays 0 when nothing is delivered, and a 0 resource removes the right-hand icon, so
            // a recycled row does not keep an old one.
            int geliefert = 0;
            int delivered = ci.getInt(ci.getColumnIndex("Geliefert"));
            if (delivered > 0)
                geliefert = R.drawable.ic_geraetetransfer_zugang_small;
            // Icon goes right of the name when not sorting by number, otherwise right of the
            // number.
            if(!AppState.getSettings().isSortGeraetByNumber()) {
                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, geliefert, 0);
            } else {
                number.setCompoundDrawablesWithIntrinsicBounds(0, 0, geliefert, 0);
            }

        } catch (Exception e) {
            Log.e("bau-mobil", TAG + e.getMessage());
        }

        return row;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        try {
            // The group cursor is on the group's row here; its "_id" selects that transfer's
            // devices. On any exception the error is logged and null is returned.
            int transferId = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
            return AppState.getDatabase().getTransferDevicesCursor(transferId);
        } catch (Exception ex) {
            Log.e("getChildrenCursor", ex.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public Cursor getCursor() {
        return super.getCursor();
    }

    @Override
    public View getGroupView(int position, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        int n, k, s;
        long l;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Headers always use geraetetransfer_header, not the group layout given to the
            // constructor.
            row = inflater.inflate(R.layout.geraetetransfer_header, null);
        }

        try {
            Cursor transferCursor = getGroup(position);
            String dateTxt = null, hdrTxt = null;

            n = transferCursor.getColumnIndex("ID_Kostenstelle_Abgang");
            k = transferCursor.getInt(n);
            // Cost centre looked up per bind; null or a non-positive id leaves the field empty.
            CostCenter from = AppState.getDatabase().getCostCenter(k);
            TextView objectFrom = (TextView)row.findViewById(R.id.KostenstelleAbgang);

            if(from != null && from.getId() > 0) {
                objectFrom.setText(from.toString());
            } else {
                objectFrom.setText("");
            }

            TextView objectTo = (TextView)row.findViewById(R.id.KostenstelleZugang);
            n = transferCursor.getColumnIndex("ID_Kostenstelle_Zugang");
            k = transferCursor.getInt(n);
            CostCenter to = AppState.getDatabase().getCostCenter(k);

            if(to != null && to.getId() > 0) {
                objectTo.setText(to.toString());
            } else {
                objectTo.setText("");
            }

            n = transferCursor.getColumnIndex("TransferDatum");
            dateTxt = transferCursor.getString(n);

            // The date view is only set when the text parses into a date.
            Date d = AppUtils.parseDate(dateTxt);
            if(d != null) {
                TextView date = ((TextView)row.findViewById(R.id.VersandDatum));
                date.setText(AppUtils.formatMediumDate(d));
            }

            TextView deliveryInfo = (TextView)row.findViewById(R.id.BemerkungInfotxt);

            n = transferCursor.getColumnIndex("Infotext");
            hdrTxt = transferCursor.getString(n);

            // The info line is hidden entirely when the text is null or empty.
            if(hdrTxt == null || hdrTxt.isEmpty()) {
                deliveryInfo.setVisibility(View.GONE);
            } else {
                deliveryInfo.setText(hdrTxt);
                deliveryInfo.setVisibility(View.VISIBLE);
            }

            AppState.DeliveryState bs;

            TextView statusBeleg = ((TextView)row.findViewById(R.id.TransferStatus));
            n = transferCursor.getColumnIndex("BelegNummer");
            // Document number read as an int; 0 or less passes an empty number, e.g. 1234 is shown
            // as "1234" and 0 as "".
            l = transferCursor.getInt(n);
            n = transferCursor.getColumnIndex("BelegStatus");
            // The stored status integer is turned into a DeliveryState by fromValue.
            bs = AppState.DeliveryState.fromValue(transferCursor.getInt(n));

            if (l > 0)
                setStatusView(String.valueOf(l), bs, statusBeleg);
            else
                setStatusView("", bs, statusBeleg);

            n = transferCursor.getColumnIndex("ID_PersonalNr_Erfasser");
            s = transferCursor.getInt(n);

            ImageView menulistImage = (ImageView)row.findViewById(R.id.menulistImage);
            if (menulistImage != null) {
                // Hidden first on each bind so a recycled header does not keep a visible menu from
                // another transfer.
                menulistImage.setVisibility(View.INVISIBLE);
                // Status values below 2 always show the menu; 2 and 3 show it only when the
                // creator differs from the employee in the settings; 4 and above hide it. E.g.
                // status 3 created by the current employee stays hidden.
                if(bs.getValue() < 4){
                    if(bs.getValue() < 2 || (s != AppState.getSettings().getEmployeeId())){
                        menulistImage.setOnClickListener(itemClickListener);
                        // The tag is the group row's first column, passed to the click listener
                        // through the view.
                        menulistImage.setTag(transferCursor.getInt(0));
                        menulistImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    menulistImage.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Exception e) {
            Log.e("bau-mobil", TAG + e.getMessage());
        }

        return row;
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() != null) {
            notifyListeners((Integer) v.getTag(), true);
        }
        // Returns false, leaving the long press unconsumed.
        return false;
    }

    @Override
    public Cursor getChild(int groupPosition, int childPosition) {
        return super.getChild(groupPosition, childPosition);
    }

}
