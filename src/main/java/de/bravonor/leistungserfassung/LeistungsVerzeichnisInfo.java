/*
 * Shows a list of buildings and their service catalog entries from the app database. From it the
 * user can open one entry in screen 566, delete it, or search for a building. The chosen row is
 * kept in selectedItem, which the selection listener and onResult set and the menu handlers read.
 * loadData rebuilds the adapter from the current settings. In multi-LV mode it first syncs the
 * catalog of every building when none is loaded yet. A search result either starts a single sync
 * or opens the building directly, and returning from that screen reloads the list.
 */
package de.bravonor.leistungserfassung;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.BaseCursorAdapter;
import app.adapter.ProjectListAdapter;
import app.model2.Building;
import app.model2.CatalogEntry;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;
import app.model.BaseActivity;
import app.model.ResultCallback;
import app.model.ResultHolder;
import app.model.SelectionListener;
import state.AppState;
import app.sync.DataSyncManager;

public class LeistungsVerzeichnisInfo extends BaseActivity implements
        ResultCallback {

    /**
     * Ends in a comma because it is used as a prefix in every log message of this class.
     */
    private static final String TAG = LeistungsVerzeichnisInfo.class
            .getSimpleName() + ",";
    private Context context = null;
    private ListView listView = null;
    /**
     * Holds a CatalogEntry, a Building or null; anything else handed in by a callback leaves it
     * null.
     */
    private Object selectedItem = null;
    private BaseCursorAdapter adapter = null;

    final DialogInterface.OnClickListener noOpDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // no op
        }
    };

    /**
     * Dispatches on the id of the pressed menu view, and every press vibrates first, including
     * presses on unknown ids.
     */
    final View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());

            switch (id) {
                case R.id.MENU_SEARCH_BUTTON:
                    startSearch(v.getContext());
                    break;

                // Without a selection the View and Delete buttons do nothing at all.
                case R.id.MENU_VIEW_BUTTON:
                    if (selectedItem != null) {
                        openLeistungView();
                    }
                    break;

                case R.id.MENU_BACK_BUTTON:
                    finish();
                    // The back animation is overridden right after finish so that the screen
                    // closes with a fade instead of the default transition.
                    overridePendingTransition(R.anim.fade_in,
                            R.anim.shrink_fade_out_center);
                    break;

                case R.id.MENU_DELETE_BUTTON:
                    if (selectedItem != null) {
                        AppUtils.showResourceDialog(
                                LeistungsVerzeichnisInfo.this,
                                R.string.Dialog_deleteLeistungVerzeichnis,
                                AppUtils.DialogButtons.YESNO,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Only the confirming button deletes, and the field is
                                        // read again when that button is pressed rather than when
                                        // the dialog was shown.
                                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                            if (selectedItem != null) {
                                                // A CatalogEntry is deleted as a whole object, while
                                                // a Building is deleted through its id; the list is
                                                // reloaded only when the database reports success.
                                                if (selectedItem instanceof CatalogEntry) {
                                                    if (AppState
                                                            .getDatabase()
                                                            .deleteCatalogEntry(
                                                                    (CatalogEntry) selectedItem)) {
                                                        loadData();
                                                        updateEmptyView();
                                                    }
                                                } else if (selectedItem instanceof Building) {
                                                    if (AppState
                                                            .getDatabase()
                                                            .deleteBauvorhabenLv(
                                                                    ((Building) selectedItem)
                                                                            .getId())) {
                                                        loadData();
                                                        updateEmptyView();
                                                    }
                                                }

                                            }
                                        }
                                    }
                                });
                    }
                    break;
            }
        }
    };

    /**
     * Resolves a row's unique id into selectedItem; an Integer is treated as a building id and
     * looked up in the database, so an id with no match leaves the selection null.
     */
    final SelectionListener itemCheckListener = new SelectionListener() {

        @Override
        public void onItemSelected(Integer position, boolean sticky,
                             Object uniqueId) {
            selectedItem = null;

            if (uniqueId instanceof CatalogEntry) {
                selectedItem = (CatalogEntry) uniqueId;
            } else if (uniqueId instanceof Building) {
                selectedItem = (Building) uniqueId;
            } else if (uniqueId instanceof Integer) {
                selectedItem = AppState.getDatabase().getBuilding((Integer) uniqueId);
            }
            // A plain selection only marks the row as checked, while a sticky one opens the entry
            // at once if it resolved to an item.
            if (!sticky) {
                listView.setItemChecked(position, true);
            } else {
                if (selectedItem != null) {
                    openLeistungView();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept for building the adapters and the screen intents.
        context = getApplicationContext();
        setContentView(R.layout.leistungverzeichnis_info);

        // Menu
        ((TextView) findViewById(R.id.MENU_BACK_BUTTON))
                .setOnClickListener(menuClickListener);
        ((TextView) findViewById(R.id.MENU_SEARCH_BUTTON))
                .setOnClickListener(menuClickListener);
        ((TextView) findViewById(R.id.MENU_DELETE_BUTTON))
                .setOnClickListener(menuClickListener);
        ((TextView) findViewById(R.id.MENU_VIEW_BUTTON))
                .setOnClickListener(menuClickListener);

        // Must be assigned before loadData, which sets the adapter on this list and reads it.
        listView = (ListView) findViewById(R.id.LeistungverzeichnisListView);
        loadData();
    }

    private void loadData() {
        try {
            final int[] to = new int[]{R.id.geraet_list_Bezeichnung,
                    R.id.geraet_list_Nummer};
            // Maps column to view by index: "Bezeichnung" fills geraet_list_Bezeichnung and "_id"
            // fills geraet_list_Nummer.
            final String[] from = new String[]{"Bezeichnung", "_id"};
            // In multi-LV mode, when no catalog is loaded yet, every building from the cursor is
            // synced in turn before the list is built.
            if (AppState.getSettings().isMultiLv()) {
                // Preload all
                AppState.getSettings().setSendEnabled(false);
                try {
                    if (AppState.getDatabase().getLoadedLvCount() == 0) {
                        Cursor c2 = AppState.getDatabase().getBauvorhabenCursor(null);
                        if (c2.moveToFirst()) {
                            // Loop through all Results
                            do {
                                // The first cursor column is taken as the building id passed to
                                // loadItemDetails.
                                int leistungsVerzeichnisId = c2.getInt(0);
                                Log.d("bau-mobil",
                                        TAG + ":"
                                                + String.valueOf(leistungsVerzeichnisId));
                                // forAllDownloads is true here, so the per-sync callbacks skip
                                // updateEmptyView, and the call at the end of loadData runs
                                // instead.
                                loadItemDetails(leistungsVerzeichnisId, 0, true);
                            } while (c2.moveToNext());
                        }
                        c2.close();
                    }
                } catch (Exception ex) {
                }
                AppState.getSettings().setSendEnabled(true);
                // The sort setting only chooses which row layout is used, number first or
                // description first.
                int layoutID = AppState.getSettings().isSortByNumber() ? R.layout.bauvorhaben_lv_item
                        : R.layout.bauvorhaben_lv_bezeichnungfirst_item;
                adapter = new ProjectListAdapter(context, layoutID,
                        AppState.getDatabase().queryBauvorhabenCursor(0), from, to);
            } else {
                int layoutID = AppState.getSettings().isSortByNumber() ? R.layout.bauvorhaben_item
                        : R.layout.bauvorhaben_bezeichnungfirst_item;
                adapter = new BaseCursorAdapter(context, layoutID, AppState.getDatabase()
                        .getLvBauvorhabenCursor(), from, to);
            }
            // Row clicks reach onResult and row selections reach itemCheckListener, and both write
            // selectedItem.
            adapter.setResultCallback(this);
            adapter.setSelectionListener(itemCheckListener);

            listView.setFocusable(true);
            // Single choice mode makes setItemChecked in the listener keep at most one row marked.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(adapter);
            updateEmptyView();
        } catch (Exception error) {
            // Any failure while building the list is only logged, so the previous adapter, if any,
            // stays in place.
            Log.e("bau-mobil", TAG + " InitData:" + error.toString());
        }
    }

    /**
     * Starts the LV sync for the given Bauvorhaben.
     *
     * @param leistuingsVerzeichnisId
     * @param reserved
     * @param forAllDownloads
     */
    private void loadItemDetails(int leistuingsVerzeichnisId, int reserved,
                                 boolean forAllDownloads) {
        // Looks up the building by id and clears its lastModified before handing it to the sync.
        Building item = AppState.getDatabase().getBuilding(leistuingsVerzeichnisId);
        DataSyncManager dsM = null;
        item.lastModified = null;
        try {
            // The sync manager is configured from the server, port and web-server settings plus
            // this device's id.
            dsM = new DataSyncManager(this,
                    AppState.getSettings().getServer(),
                    AppState.getSettings().getPort(),
                    AppUtils.getDeviceId(this),
                    AppState.getSettings().isUseWebServer());

            // Initialize with Baudata
            dsM.startBauvorhabenLvSync(item,
                    new ResultCallback() {

                        @Override
                        public void onResult(Object resultData) {
                            ResultHolder resultHolder = (ResultHolder) resultData;
                            if (resultHolder != null) {
                                // Result codes below 100 count as success, and only a single
                                // download (forAllDownloads false) refreshes the empty view from
                                // here.
                                if (resultHolder.code < 100) {
                                    if (!forAllDownloads) {
                                        updateEmptyView();
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // onSyncStep runs whenever the manager was constructed, even if starting the sync
            // threw.
            if (dsM != null) {
                dsM.onSyncStep();
            }
        }
    }

    private void startSearch(Context ctx) {
        Intent intent = new Intent(ctx, BauvorhabenSearch.class);
        // The "LV" extra is set to true, and request code 101 routes the answer to the search
        // branch of onActivityResult.
        intent.putExtra("LV", true);
        startActivityForResult(intent, 101);
    }

    private void updateEmptyView() {
        // Use an empty view
        TextView emptyGeraete = (TextView) findViewById(R.id.keineLeistungverzeichnisegeladen);
        // Needs adapter to be set, so it is only valid after loadData has built one; with zero
        // rows the "none loaded" text is shown.
        if (adapter.getCount() > 0) {
            emptyGeraete.setVisibility(View.GONE);
        } else {
            emptyGeraete.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = super.onCreateDialog(id);

        return dialog;
    }

    /**
     * Public entry point that rebuilds the list from the database.
     */
    public void refresh() {
        loadData();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void openLeistungView() {
        // Both ids default to 0, so a null selection or one of another type still opens screen 566
        // with BAUID 0 and ID_LV 0.
        int bauid = 0;
        int lvid = 0;
        if (selectedItem instanceof CatalogEntry) {
            // For a catalog entry its catalogId is sent as BAUID and its level as ID_LV; a
            // Building with id 12, for example, gives BAUID 12 and ID_LV 0.
            bauid = ((CatalogEntry) selectedItem).catalogId;
            lvid = ((CatalogEntry) selectedItem).level;
        } else if (selectedItem instanceof Building) {
            bauid = ((Building) selectedItem).getId();
        }

        Intent myIntent = AppUtils.buildScreenIntent(context,
                566, 0);
        myIntent.putExtra("BAUID", bauid);
        myIntent.putExtra("ID_LV", lvid);
        startActivity(myIntent);
    }

    /**
     * Implement Interface ResultCallback
     */

    // Defines callback for clicking an item.
    @Override
    public void onResult(Object resultData) {
        // Resolves the clicked item the same way as the selection listener, but it never checks a
        // row or opens a screen.
        selectedItem = null;
        if (resultData instanceof CatalogEntry) {
            selectedItem = (CatalogEntry) resultData;
        } else if (resultData instanceof Building) {
            selectedItem = (Building) resultData;
        } else if (resultData instanceof Integer) {
            selectedItem = AppState.getDatabase().getBuilding((Integer) resultData);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK, such as a cancelled search, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                Bundle extras = data.getExtras();
                // The search returns the building as "ID", and only positive ids are acted on.
                int bauId = extras.getInt("ID");
                if (bauId > 0) {
                    if (AppState.getSettings().isMultiLv()) {
                        // In multi-LV mode the building's catalog is synced in place instead of a
                        // screen being opened.
                        loadItemDetails(bauId, 0, false);
                    } else {
                        Intent intent3 = AppUtils.buildScreenIntent(context, 566, 0);
                        intent3.putExtra("BAUID", bauId);
                        // Request code 102 makes the return from this screen reload the list
                        // below.
                        startActivityForResult(intent3, 102);
                    }
                }
            } else if (requestCode == 102) {
                loadData();
                updateEmptyView();
            }
        }
    }
}
