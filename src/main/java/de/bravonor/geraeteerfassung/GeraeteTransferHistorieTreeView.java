/*
 * Lists device-transfer records from the local GeraeteTransfer table in an expandable tree,
 * grouped by BelegStatus and newest TransferDatum first. onCreate builds a custom action-bar title
 * and binds a TransferTreeAdapter to the cursor from queryTransferCursor. If the intent has no
 * TRANSFER_UUID, it starts a sync through loadHistory, whose TransferLoadCallback may ask the user
 * to refresh changed transfers; otherwise it hands only that UUID to updateTransfers. Tapping an
 * item image stores an Order in selectedTransfer and shows managed dialog 99, whose entries depend
 * on that order's delivery state. selectedTransfer is shared by the click listener, onCreateDialog
 * and actionClickListener, so it must be set before dialog 99 is shown.
 */
package de.bravonor.geraeteerfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.adapter.MenuItemAdapter;
import app.adapter.TransferTreeAdapter;
import app.data.SqliteBackupHelper;
import app.model.MenuItem2;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model2.Order;
import app.task.GetTransferItemsTask;
import app.task.SyncOrderTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import state.AppState;

import java.util.ArrayList;
import java.util.UUID;

public class  GeraeteTransferHistorieTreeView  extends AppCompatActivity implements
        SelectionListener {

    /**
     * Prefix, ending in a comma, that is put in front of every message logged under the
     * "bau-mobil" tag.
     */
    private static final String logTag = GeraeteTransferHistorieTreeView.class.getSimpleName() + ",";

    /**
     * Application context assigned in onCreate and used for the adapters and menu-item resources,
     * so it is null until onCreate has run.
     */
    private Context context;

    /**
     * Assigned from AppState in onCreate; queryTransferCursor reads it, so it must be set before
     * the adapter is built.
     */
    private SqliteBackupHelper database = null;
    private TextView headerView = null;
    private Integer selectedId = 0;

    private AutoCompleteTextView searchField = null;
    private ExpandableListView transferList = null;
    private Order selectedTransfer = null;
    private AlertDialog actionDialog = null;

    /**
     * Wraps actionItems; actionClickListener resolves the clicked position through this adapter,
     * so it must belong to the dialog currently shown.
     */
    private MenuItemAdapter actionAdapter = null;
    /**
     * Reused list that onCreateDialog clears and refills each time dialog 99 is built.
     */
    private ArrayList<MenuItem2> actionItems = new ArrayList<MenuItem2>();


    /**
     * Maps the clicked position back to its MenuItem2; actions 5 and 6 both open the screen for
     * selectedTransfer, and any other action, such as the back entry 1, only closes the menu.
     */
    final DialogInterface.OnClickListener actionClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MenuItem2 item = (MenuItem2) actionAdapter.getItem(which);
            dialog.dismiss();
            switch (item.action) {
                case 5:
                case 6: {
                    // Drops the cached managed dialog so the next showDialog(99) runs
                    // onCreateDialog again and builds entries for the new selection.
                    removeDialog(99);
                    openNextActivity(selectedTransfer.getOrderId(), selectedTransfer.getState());
                    break;
                }
                default : {
                    removeDialog(99);
                }
            }
        }
    };

    /**
     * Reacts only to the search and done IME actions and returns true for every action, so the
     * editor event is always consumed; the keyboard is hidden before the keyword is read.
     */
    final TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView search, int actionNumer,
                                      KeyEvent event) {

            if ((actionNumer == EditorInfo.IME_ACTION_SEARCH)
                    || (actionNumer == EditorInfo.IME_ACTION_DONE)) {

                try {
                    InputMethodManager imm = (InputMethodManager) GeraeteTransferHistorieTreeView.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    search.clearFocus();
                    String keyword = searchField.getText().toString();
                    searchTransfers(keyword);
                } catch (Exception ex) {
                    // Any failure, such as a missing input service, is logged and the search is
                    // skipped.
                    Log.e("bau-mobil", logTag
                            + ex.getLocalizedMessage());

                }

            }
            return true;
        }
    };

    /**
     * Vibrates on any click but leaves the screen only when the clicked view is MENU_BACK_BUTTON.
     */
    final View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectedID = v.getId();
            AppUtils.vibrate2(v.getContext());
            if ((selectedID == R.id.MENU_BACK_BUTTON)) {
                exitScreen();
            }
        }
    };

    /**
     * Handles clicks only on ImageView items; the view's tag is cast to Integer, so a tag of
     * another type throws ClassCastException.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v instanceof ImageView) {
                Integer itemId = (Integer) v.getTag();
                selectedTransfer = new Order(Integer.valueOf(itemId));
                if (selectedTransfer != null) {

                    AppUtils.vibrate2(v.getContext());
                    // onPrepareDialog does nothing for id 99, so the old dialog is removed first
                    // to force a rebuild that matches the transfer just picked.
                    removeDialog(99);
                    showDialog(99);
                }

            }
        }
    };

    private void cleanup() {

    }

    /**
     * NONE and NEW share one target screen, and FREIGABE and TRANSPORT share another; any other
     * state leaves newActivity null, so nothing starts. A null state makes the switch throw, and
     * that exception is caught and logged below.
     */
    private void openNextActivity(int id, AppState.DeliveryState state) {

        try {
            Intent newActivity = null;
            switch (state) {
                case NONE:
                case NEW: {
                    newActivity = AppUtils.buildScreenIntent(this,
                            660,
                            id);
                    break;
                }
                case FREIGABE:
                case TRANSPORT: {
                    newActivity = AppUtils.buildScreenIntent(this,
                            661,
                            id);
                    break;
                }
            }

            if (newActivity != null) {
                // If the target activity is already in the back stack, the activities above it are
                // closed rather than a second instance being stacked.
                newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newActivity);
                overridePendingTransition(R.anim.slide_right_in,
                        R.anim.slide_right_out);

            }

        } catch (Exception ex) {
            Log.e("bau-mobil", logTag
                    + ex.getMessage());
        }
    }

    private void openTransfer(Integer[] valuesToLoad) {
    }

    private void searchTransfers(String keyword) {
    }

    /**
     * Shared by the header back button and onBackPressed so both leave with the same slide
     * animation.
     */
    public void exitScreen() {
        finish();
        overridePendingTransition(R.anim.slide_right_in,
                R.anim.slide_right_out);
    }

    /**
     * The callback becomes the SyncOrderTask listener; in onCreate it is a TransferLoadCallback,
     * which casts the result to UUID[].
     */
    public void loadHistory(ResultCallback callback) {
        // start sync task
        SyncOrderTask syncOrderTask = new SyncOrderTask(this);
        syncOrderTask.setListener(callback);
        syncOrderTask.execute();
    }

    /**
     * The UUIDs are passed as the task's execute arguments, and the callback receives its result:
     * onCreate casts that result to Integer, while TransferRefreshCallback does not read it.
     */
    public void updateTransfers(UUID[] uuids, ResultCallback callback) {

        GetTransferItemsTask getOrderItemsTask = new GetTransferItemsTask(
                this,  callback);
        getOrderItemsTask.execute(uuids);
    }

    /**
     * ID is aliased to _id, the row-id column name Android cursor adapters look up. Rows are
     * sorted by BelegStatus ascending, then by the latest TransferDatum first within each status.
     * If the query fails, the error is logged and null is returned, so the adapter receives no
     * cursor.
     */
    public Cursor queryTransferCursor() {

        try {
            String query =  "SELECT  ID as _id, BelegStatus,TransferDatum,Status ,ID_Kostenstelle_Abgang, ID_Kostenstelle_Zugang, RecordDate ," +
                    "ID_PersonalNr_Erfasser,Infotext , " +
                    "UUID_GeraeteTransfer ,BelegNummer " +
                    "From GeraeteTransfer ";

            query += "ORDER BY GeraeteTransfer.[BelegStatus] ASC,GeraeteTransfer.[TransferDatum] DESC  ";

            return database.getReadableDatabase().rawQuery(query, null);

        } catch (Exception ex) {
            Log.e("bau-mobil", logTag
                    + "getHistorieCursor ex:" + ex.toString());
        }

        return null;
    }

    @Override
    protected void finalize() throws Throwable {

        cleanup();

        super.finalize();
    }

    /**
     * additional is cast to Integer, so a value of any other type throws ClassCastException.
     */
    @Override
    public void onItemSelected(Integer row_id, boolean lastVal,Object additional) {

        int itemId = (Integer) additional;

    }

    @Override
    public void onBackPressed() {

        // Routes the hardware back key through exitScreen for the same finish animation.
        exitScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.geraetetransfer_historie_treelist);

        //ActionBar customView

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.baumobilheader));

        actionBar.setDisplayShowTitleEnabled(false);
        // The custom-view flag is ORed into the current options so the flags already set stay in
        // place.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        TextView titleTextView = new TextView(actionBar.getThemedContext(), null, R.style.Baumobil_TextAppearance_Large);

        // Converts 12dp to pixels for this screen's density; at density 2.0 this gives 24 px. The
        // value is the gap between the icon and the title text.
        int startMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                12, actionBar.getThemedContext().getResources().getDisplayMetrics());
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_geraetetransfer_historie, 0, 0, 0);
        titleTextView.setText(R.string.title_geraetetransfer_history);
        titleTextView.setCompoundDrawablePadding(startMargin);
        titleTextView.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL));
        actionBar.setCustomView(titleTextView);

        actionBar.setDisplayShowCustomEnabled(true);

        // Must run before the adapter is created, because queryTransferCursor reads database.
        database = AppState.getDatabase().getDatabase();

        transferList = (ExpandableListView) findViewById(R.id.GeraetetransferTreelistView);

        context = getApplicationContext();

        // From and to arrays are paired by position, so the first column fills the first view;
        // group rows show ID and TransferDatum, and child rows show ID and ID_Kostenstelle_Geraet.
        String[] groupFrom = new String[]{"ID", "TransferDatum"};
        int[] groupTo = new int[]{R.id.KostenstelleAbgang, R.id.KostenstelleZugang};

        String[] childFrom = new String[]{"ID", "ID_Kostenstelle_Geraet"};
        int[] childTo = new int[]{R.id.geraet_list_Nr, R.id.geraet_list_Name};

        // The number-first row layout is used when the settings sort devices by number; otherwise
        // the description-first layout is used.
        int childLayout = R.layout.geraete_item_row;
        if (!AppState.getSettings().isSortGeraetByNumber()) {
            childLayout = R.layout.geraete_item_bezeichnungfirst_row;
        }

        TransferTreeAdapter treeAdapter = new TransferTreeAdapter(
                context, this.queryTransferCursor(), R.layout.geraetetransfer_expandable_button_list_item,
                groupFrom, groupTo, childLayout, childFrom, childTo);

        treeAdapter.setItemClickListener(itemClickListener);

        transferList.setAdapter(treeAdapter);

        TextView backTextView = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
        backTextView.setOnClickListener(backButtonListener);


        // getExtras() must return non-null, because an intent without extras throws here. When
        // TRANSFER_UUID is present, its value must parse as a UUID or UUID.fromString throws
        // IllegalArgumentException.
        if (!getIntent().getExtras().containsKey("TRANSFER_UUID")) {
            loadHistory(new TransferLoadCallback(this, treeAdapter));

        } else {
            // load and show a specific transfer
            updateTransfers(new UUID[] { UUID.fromString(getIntent().getExtras().getString("TRANSFER_UUID"))}, new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    // The task result must be an Integer; it is wrapped in a one-element array for
                    // openTransfer.
                    Integer[] transferIds = new Integer[] {((Integer) result).intValue()};
                    openTransfer(transferIds);
                }
            });
        }

    }


    /**
     * For id 99, a NEW order gets action 5 and a FREIGABE or TRANSPORT order gets action 6, and
     * the back entry 1 is always added last. For example, a TRANSPORT order yields 6 at position 0
     * and 1 at position 1, so clicking position 0 opens the next screen. Any other id falls back
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 99: {

                actionItems.clear();

                if (selectedTransfer != null) {
                    if (selectedTransfer.getState() == AppState.DeliveryState.NEW) {
                        actionItems.add(new MenuItem2(context.getResources(),
                                R.string.title_geraetetransfer_abgang,
                                R.drawable.menu_green_edit,
                                5));

                    } else if (selectedTransfer.getState() == AppState.DeliveryState.FREIGABE || selectedTransfer.getState() == AppState.DeliveryState.TRANSPORT) {
                        actionItems.add(new MenuItem2(context.getResources(),
                                R.string.title_geraetetransfer_zugang,
                                R.drawable.menu_green_edit,
                                6));

                    };

                }
                actionItems.add(new MenuItem2(context.getResources(),
                        R.string.item_back_erfassung,
                        R.drawable.menu_green_back,
                        1));

                actionAdapter = new MenuItemAdapter(context,
                        actionItems);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_geraetetransfer_header);

                builder.setAdapter(actionAdapter, actionClickListener);
                builder.setInverseBackgroundForced(true);

                // Cancelling through the back key or an outside touch also removes the dialog, so
                // a stale instance is never reused.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(id);
                    }
                });

                actionDialog = builder.create();
                dialog = actionDialog;

                break;
            }

        }

        if (null == dialog) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Dialog 99 gets no preparation step, because its entries are fixed when it is created; that
     * is why callers remove it before showing it again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id)
        {
            case 99: {

                break;
            }

            default:
            {
                super.onPrepareDialog(id, dialog);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
