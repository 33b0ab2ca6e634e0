/*
 * Activity that lets the user pick one row of the Fahrzeuge table from a flat list, a tree grouped
 * by Fahrzeug_Art, a text search or a camera barcode scan, and returns its ID_Kostenstelle as the
 * extra "ID" on its own launch intent. onCreate reads the optional "SELECTEDFAHRZEUG" id list.
 * With that list it shows the tree, and the adapters report picks through onResult. Without it,
 * selectionMode is set and item clicks finish through selectionListener. loadList and showTreeView
 * swap ListViewLayout and TreeViewLayout over cursors from the query methods. Scanning runs
 * CameraSource into BarcodeDetector, then BarcodeProcessor, then barcodeListener, and stopScanning
 * must run before the activity finishes or stops.
 */
package de.bravonor.search;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.barcode.Barcode;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.ui.camera.BarcodeGraphic;
import de.bravonor.search.ui.camera.BarcodeProcessor;
import de.bravonor.search.ui.camera.CameraSourcePreview;
import de.bravonor.search.ui.camera.GraphicOverlay;

import app.adapter.VehicleCursorAdapter;
import app.adapter.VehicleTreeAdapter;

import de.bravonor.search.ui.camera.CameraSource;
import de.bravonor.search.ui.camera.ScaleListener;

import app.data.SqliteBackupHelper;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.model2.CostCenter;

import app.model.NcfCode;
import app.model.ResultCallback;
import app.model.SelectionListener;

import com.google.android.gms.vision.MultiProcessor;

import state.AppState;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the ResultCallback handed to both adapters through addSelectionListener, so selections
 * made inside a list or tree arrive in onResult.
 */
public class FahrzeugeSearch extends FragmentActivity implements ResultCallback
{

    private static final String TAG = FahrzeugeSearch.class.getSimpleName() + ",";
    /**
     * Assigned in onCreate from AppState's database; every query method calls getReadableDatabase
     * on it, so no query can run before onCreate has set it.
     */
    private SqliteBackupHelper dbHelper = null;
    /**
     * Set to this in onCreate and used as the Context for adapters, toasts, the camera builder and
     * the scale detector.
     */
    private FragmentActivity host;
    /**
     * onCreate replaces this initial empty list with the "SELECTEDFAHRZEUG" extra, which may be
     * null; a null list is what makes the activity enter selectionMode, and the scan button
     * recreates an empty list when it finds null.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    private EditText searchField = null;
    private TextView filterCountView = null;
    private LinearLayout qrLayout = null;
    private TextView titleView;

    /**
     * True only when launched without an id list; then list item clicks return immediately through
     * selectionListener and the plain item layouts are used instead of the edit_ ones.
     */
    private boolean selectionMode = false;

    /**
     * Handles the keyboard's search action by hiding the keyboard and reloading the list filtered
     * by the field text; it returns true for every action id, so other editor actions are consumed
     * as well.
     */
    final TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                // Hide the keyboard.
                try
                {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    loadList(searchField.getText().toString(), false);
                }
                catch (Exception e)
                {
                }
            }
            return true;
        }
    };
    /**
     * Attached only in selectionMode for the list, or when selectedIds is null for the tree; the
     * item's data object is taken as the chosen id, and result_id and isGroup are not read.
     */
    SelectionListener selectionListener = new SelectionListener()
    {
        @Override
        public void onItemSelected(Integer result_id, boolean isGroup, Object data)
        {
            // The camera is stopped before finish so the preview does not keep running while the
            // activity closes.
            stopScanning();
            // data is cast to Integer with no check, so an adapter passing another type would
            // throw here.
            putResultId((Integer) data);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }

    };
    /**
     * One handler for all four menu buttons, dispatching on the view id; every click vibrates
     * before the action.
     */
    final View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            int menuSelection = v.getId();
            AppUtils.vibrate2(v.getContext());
            switch (menuSelection)
            {
                case R.id.MENU_SCAN_BUTTON:
                    // In selectionMode selectedIds is null, so an empty list is created before
                    // scanning; querySelected then gets a list to work with and the adapters
                    // receive it.
                    if (selectedIds == null)
                    {
                        selectedIds = new ArrayList<Integer>();
                    }
                    // The scan button toggles: a press while idle builds and starts the camera, a
                    // press while scanning stops it.
                    if (!scanning)
                    {
                        startScanning();
                        hasCameraPermission();
                    }
                    else
                    {
                        stopScanning();
                    }
                    break;
                case R.id.MENU_SWITCH_BUTTON:
                    stopScanning();
                    // Passing false means this path never restarts scanning; switchView only
                    // alternates between list and tree.
                    switchView(false);
                    break;
                case R.id.MENU_BACK_BUTTON:
                    stopScanning();
                    // Cancelling hands back the launch intent unchanged, with no "ID" extra added
                    // by this path.
                    setResult(Activity.RESULT_CANCELED, getIntent());
                    finish();
                    break;

                case R.id.MENU_SEARCH_BUTTON:
                    // Any running scan is stopped first; closing the search bar then reloads the
                    // unfiltered list.
                    stopScanning();
                    toggleSearchBar();

                    break;


            }
        }
    };
    /**
     * Created in createCameraSource and fed frames by cameraSource; its results go through the
     * MultiProcessor to barcodeListener.
     */
    private BarcodeDetector barcodeDetector;
    // The graphicOverlay that draws detected barcodes.
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    /**
     * Non-null means a camera session exists: startScanning returns early while it is set and
     * stopScanning clears it.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    // helper object for detecting pinches.
    private ScaleGestureDetector scaleDetector;
    /**
     * Receives results from BarcodeProcessor; a Barcode or an NcfCode yields a code string, and
     * any other object leaves barCode null so nothing happens.
     */
    private ResultCallback barcodeListener = new ResultCallback()
    {
        /**
         * Called when a barcode is detected and the result needs to be delivered back to
         * the tracker.
         */
        @Override
        public void onResult(Object o)
        {
            String barCode = null;
            try
            {
                if (null != o)
                {
                    // Exact class comparison, so only objects whose runtime class is Barcode
                    // itself take this branch.
                    if (o.getClass() == Barcode.class)
                    {
                        Barcode barcode = (Barcode) o;
                        Log.d("bau-mobil", TAG + ":" + barcode.displayValue);
                        barCode = barcode.displayValue;
                        // strip the app's own code prefix
                        final String Prefix = "$$$C2M$$$";
                        // For example "$$$C2M$$$1234" becomes "1234"; a value without the prefix
                        // is used unchanged.
                        if (barCode.startsWith(Prefix))
                        {
                            barCode = barcode.displayValue.substring(Prefix.length());
                        }

                    }
                    else
                    {
                        if (o.getClass() == NcfCode.class)
                        {
                            barCode = ((NcfCode) o).getCode();
                            AppUtils.showToast(host, R.string.notif_ncf_code_erkannt);
                        }
                    }
                    // Codes of three characters or fewer are ignored: "123" is skipped, while
                    // "1234" is looked up as a cost center.
                    if (null != barCode && barCode.length() > 3)
                    {
                        CostCenter kst = AppState.getDatabase().findCostCenter(barCode);
                        // Only a cost center whose kind equals "FA" ends the activity; an unknown
                        // code or another kind is ignored and scanning continues. The same "FA" is
                        // passed to BarcodeProcessor.
                        if (null != kst && "FA".equals(kst.kind))
                        {
                            putResultId(kst.getId());
                            setResult(Activity.RESULT_OK, getIntent());
                            finish();
                        }
                    }

                }
            }
            catch (Exception e)
            {
                // Lookup or parsing errors are logged and swallowed, so an exception does not
                // escape the detection callback.
                Log.e("bau-mobil", TAG + " Barcode onValueChangedListner:" + e.getMessage());
                Log.d("bau-mobil", TAG + " Barcode onValueChangedListner:" + e.getStackTrace().toString());
            }
        }

    };
    /**
     * Static, so the value is shared by every instance of this activity for the life of the
     * process; onCreate passes it to the initial loadList.
     */
    private static boolean scanning;
    /**
     * Only checks the CAMERA permission through AppUtils; nothing here requests it.
     */
    private Boolean hasCameraPermission()
    {
        return AppUtils.hasPermissions(this, Manifest.permission.CAMERA);
    }
    /**
     * The flag and title are reset even when no camera exists; the outer catch also covers
     * titleView being null when onCreate never reached its assignment.
     */
    private void stopScanning()
    {
        try
        {
            scanning = false;
            titleView.setText(R.string.title_fahrzeugesearch);
            if (cameraSource != null)
            {
                try
                {
                    cameraPreview.stop();
                    // The scale detector wraps the camera source being discarded, so it is dropped
                    // with it.
                    scaleDetector = null;
                    qrLayout.setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    Log.e("bau-mobil", TAG + "Unable to Close camera source.", e);
                }
                // Cleared even when stopping the preview threw, so the next startScanning builds a
                // fresh source instead of returning early.
                cameraSource = null;
            }
        }
        catch (Exception e)
        {
            Log.d("bau-mobil", TAG + e.getMessage());
        }

    }
    /**
     * The list is first switched to the scan view showing only the selected ids; the camera is
     * built only when none exists, views are looked up, the source is created and started, and
     * only then is the scale detector attached and scanning set.
     */
    private void startScanning()
    {
        loadList(null, true);
        if (cameraSource != null)
        {
            return;
        }
        cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        titleView.setText(R.string.title_geraetescan);
        // Continuous-picture focus on, torch off.
        boolean autoFocus = true;
        boolean useFlash = false;
        createCameraSource(autoFocus, useFlash);
        startCameraSource();
        scaleDetector = new ScaleGestureDetector(host, new ScaleListener(cameraSource));
        scanning = true;

    }

    /**
     * Always shows the flat list and hides the tree. The cursor is chosen in order: a non-empty
     * searchString uses querySearch; otherwise isScanning uses querySelected; otherwise
     * queryAllVehicles. For example ("", false) loads all rows, and (null, true) loads only the
     * selected ids.
     */
    private void loadList(String searchString, boolean isScanning)
    {
        Cursor cursor;
        LinearLayout qr = (LinearLayout) findViewById(R.id.ListViewLayout);
        LinearLayout tl = (LinearLayout) findViewById(R.id.TreeViewLayout);
        tl.setVisibility(View.GONE);
        qr.setVisibility(View.VISIBLE);
        if (isScanning)
        {
            qrLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            qrLayout.setVisibility(View.GONE);

        }

        if (null != searchString && searchString.length() > 0)
        {
            cursor = querySearch(searchString, this.getSelectedIds());
        }
        else
        {
            if (isScanning)
            {
                cursor = querySelected(this.getSelectedIds());
            }
            else
            {
                cursor = queryAllVehicles();
            }
        }
        // The filter count is refreshed on every reload so it matches the current selectedIds
        // size.
        updateFilterCount();
        // to and from pair by position: FahrzeugBezeichnung fills geraet_list_Bezeichnung and _id
        // fills geraet_list_Nummer; the _id column is also what a CursorAdapter requires.
        final int[] to = new int[]
                {
                        R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer
                };
        String[] from = new String[]
                {
                        "FahrzeugBezeichnung", "_id"
                };
        // Two flags pick one of four layouts: selectionMode chooses plain over edit_, and the sort
        // setting chooses number-first over bezeichnungfirst; for example selectionMode true with
        // sorting by name gives fahrzeug_bezeichnungfirst_item.
        int layout = 0;

        if (selectionMode == false)
        {
            if (AppState.getSettings().isSortGeraetByNumber())
            {
                layout = R.layout.edit_fahrzeug_item;
            }
            else
            {
                layout = R.layout.edit_fahrzeug_bezeichnungfirst_item;
            }
        }
        else
        {
            if (AppState.getSettings().isSortGeraetByNumber())
            {
                layout = R.layout.fahrzeug_item;
            }
            else
            {
                layout = R.layout.fahrzeug_bezeichnungfirst_item;
            }
        }
        VehicleCursorAdapter adapterFahrzeuge = new VehicleCursorAdapter(host, layout, cursor, from, to, selectedIds, searchString);
        // The finishing item click is attached only in selectionMode, while this activity is
        // always added as selection listener, so adapter selections also reach onResult.
        if (selectionMode)
        {
            adapterFahrzeuge.addItemClickListener(selectionListener);
        }
        adapterFahrzeuge.addSelectionListener(this);
        ((ListView) findViewById(R.id.SearchFahrzeuge_FahrzeugelistView)).setAdapter(adapterFahrzeuge);
    }

    /**
     * Shows the tree grouped by Fahrzeug_Art and hides the list. Unlike loadList it decides layout
     * and click handling by whether selectedIds is null rather than by selectionMode, so once the
     * scan button has created an empty list the tree uses the edit_ layouts without the finishing
     * click.
     */
    private void showTreeView()
    {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ListViewLayout);
        ExpandableListView fahrzeugeTreelist = (ExpandableListView) findViewById(R.id.SearchFahrzeuge_FahrzeugeTreelistView);
        LinearLayout tl = (LinearLayout) findViewById(R.id.TreeViewLayout);
        ll.setVisibility(View.GONE);
        tl.setVisibility(View.VISIBLE);

        // One group row per distinct Fahrzeug_Art; the child mapping below mirrors loadList's but
        // targets the fahrzeug_list_ view ids.
        Cursor groupCursor = queryGroups();
        int[] groupTo = new int[]{R.id.grouplisttext};
        String[] groupFrom = new String[]{"FahrzeugeGroup"};

        final int[] childTo = new int[]
                {
                        R.id.fahrzeug_list_Bezeichnung, R.id.fahrzeug_list_Nummer
                };
        String[] childFrom = new String[]
                {
                        "FahrzeugBezeichnung", "_id"
                };

        int layout = 0;
        if (null != this.getSelectedIds())
        {
            if (AppState.getSettings().isSortGeraetByNumber())
            {
                layout = R.layout.edit_fahrzeug_item;
            }
            else
            {
                layout = R.layout.edit_fahrzeug_bezeichnungfirst_item;
            }
        }
        else
        {
            if (AppState.getSettings().isSortGeraetByNumber())
            {
                layout = R.layout.fahrzeug_item;
            }
            else
            {
                layout = R.layout.fahrzeug_bezeichnungfirst_item;
            }

        }
        VehicleTreeAdapter adapterGeraete = new VehicleTreeAdapter(host, groupCursor, R.layout.expandable_list_item_1,
                           groupFrom,
                           groupTo,
                layout, childFrom, childTo, this.getSelectedIds());
        if (null == this.getSelectedIds())
        {
            adapterGeraete.addItemClickListener(selectionListener);
        }
        adapterGeraete.addSelectionListener(this);
        fahrzeugeTreelist.setAdapter(adapterGeraete);
    }

    /**
     * Builds the detector and processor chain and a CameraSource with a requested 1600x1024
     * preview at 15 fps; focus mode is set only on API 14 and above, and null focus or flash
     * values are passed when autoFocus or useFlash is false.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash)
    {
        // host must already be set by onCreate, since the detector, receiver call and builder all
        // use it.
        final Context context = host;
        // A barcode detector is created; its results are passed through the processor
        // to barcodeListener.
        barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeProcessor processor = new BarcodeProcessor(graphicOverlay, barcodeListener, "FA");
        // MultiProcessor uses the BarcodeProcessor as the factory for a tracker per detected
        // barcode.
        MultiProcessor<Barcode> factory = new MultiProcessor.Builder<>(processor).build();
        barcodeDetector.setProcessor(factory);

        // When the detector is not yet operational the camera source is still built; the detector
        // then reports nothing until its dependencies are available.
        if (!barcodeDetector.isOperational())
        {
            Log.w("bau-mobil", TAG + "Detector dependencies are not yet available.");

            // Query the sticky low-storage broadcast; the result is not used.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            context.registerReceiver(null, lowstorageFilter);
        }

        CameraSource.CameraSourceBuilder builder = new CameraSource.CameraSourceBuilder(context, barcodeDetector).
                setFacing(0).
                setRequestedPreviewSize(1600, 1024).
                setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }
        // Only builds the source; startCameraSource starts the preview with it.
        cameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }
    private ArrayList<Integer> getSelectedIds()
    {
        return selectedIds;
    }
    /**
     * Formats label_FilterCount with the list size as a string; for example three ids pass "3". A
     * null list clears the text.
     */
    private void updateFilterCount()
    {
        if (null != selectedIds)
        {
            String msg;
            msg = String.format(getResources().getString(R.string.label_FilterCount), String.valueOf(selectedIds.size()));
            filterCountView.setText(msg);
        }
        else
        {
            filterCountView.setText("");
        }
    }
    /**
     * Writes onto the launch intent itself, which is then passed to setResult, so the caller gets
     * "ID" together with its own original extras such as "SELECTEDFAHRZEUG".
     */
    private void putResultId(Integer resultVal)
    {
        getIntent().putExtra("ID", resultVal);
    }
    /**
     * Opening clears the field, focuses it and shows the keyboard; closing hides the keyboard and
     * reloads the full, non-scanning list.
     */
    private void toggleSearchBar()
    {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchlayout);
        if (View.GONE == searchLayout.getVisibility())
        {
            searchLayout.setVisibility(View.VISIBLE);
            searchField.setText("");
            searchField.setFocusableInTouchMode(true);
            searchField.requestFocus();
            inputManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {

            searchLayout.setVisibility(View.GONE);
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            loadList(null, false);
        }
    }
    private void startCameraSource()
    {
        // check that the device has play services available.
        com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(host);
        // Starts only when a source was built; on IOException the source is released and nulled,
        // so a later startScanning will try to create it again.
        if (cameraSource != null)
        {
            try
            {
                cameraPreview.start(cameraSource, graphicOverlay);
            }
            catch (IOException e)
            {
                Log.e("bau-mobil", TAG + "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }
    /**
     * The search bar is hidden first. If the list is showing and isScanning is false, the tree is
     * shown and the button offers btn_list; otherwise the list is reloaded, or scanning started,
     * and the button offers btn_gruppe. With the only call passing false, list and tree alternate.
     */
    private void switchView(boolean isScanning)
    {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ListViewLayout);
        LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchlayout);
        TextView btn = (TextView) findViewById(R.id.MENU_SWITCH_BUTTON);
        if (View.VISIBLE == searchLayout.getVisibility())
        {
            searchLayout.setVisibility(View.GONE);
        }
        if (View.VISIBLE == ll.getVisibility() && false == isScanning)
        {
            showTreeView();
            btn.setText(R.string.btn_list);
            btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_icon, 0, 0);
        }
        else
        {
            if (isScanning)
            {
                startScanning();
            }
            else
            {
                loadList(null, false);
            }
            btn.setText(R.string.btn_gruppe);
            btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.editbox_icon, 0, 0);


        }
    }

    /**
     * rowid is aliased to _id for the adapter; in this GROUP BY query SQLite takes that rowid from
     * one row of each group.
     */
    public Cursor queryGroups()
    {
        StringBuilder s = new StringBuilder();
        s.append("SELECT Fahrzeug_Art as FahrzeugeGroup  ");
        s.append(",rowid  as _id From Fahrzeuge group by  Fahrzeug_Art");

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return database.rawQuery(s.toString(), null);
    }


    /**
     * ID_Kostenstelle serves as _id; ordering is by that number or by name ignoring case,
     * depending on the setting.
     */
    public Cursor queryAllVehicles()
    {
        StringBuilder sql = new StringBuilder();

        if (AppState.getSettings().isSortGeraetByNumber())
        {
            sql.append("SELECT Fahrzeuge.ID_Kostenstelle AS _id ,Fahrzeuge.Bezeichnung as FahrzeugBezeichnung, IsContainer FROM  Fahrzeuge ");
            sql.append(" ORDER BY Fahrzeuge.ID_Kostenstelle");
        }
        else
        {
            sql.append("SELECT Fahrzeuge.ID_Kostenstelle AS _id ,Fahrzeuge.Bezeichnung as FahrzeugBezeichnung, IsContainer FROM  Fahrzeuge ");
            sql.append(" ORDER BY FahrzeugBezeichnung COLLATE NOCASE");
        }

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return database.rawQuery(sql.toString(), null);
    }


    /**
     * The ids are joined into the IN list, so [5, 7, 9] gives "WHERE _id in (5,7,9)"; a null or
     * empty list gives "(-1)", which matches only a row whose ID_Kostenstelle is -1. The name sort
     * here has no NOCASE collation, so it is case-sensitive.
     */
    public Cursor querySelected(ArrayList<Integer> selectedFahrzeug)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT Fahrzeuge.ID_Kostenstelle AS _id ,Fahrzeuge.Bezeichnung as FahrzeugBezeichnung, IsContainer FROM  Fahrzeuge ");
        sql.append("WHERE  _id in (");
        StringBuilder selectedFahrzeugBuilder = new StringBuilder();
        if (null != selectedFahrzeug && false == selectedFahrzeug.isEmpty())
        {

            for (Integer selectedKst : selectedFahrzeug)
            {
                if (selectedFahrzeugBuilder.length() > 0)
                {
                    selectedFahrzeugBuilder.append(",");
                }
                selectedFahrzeugBuilder.append(selectedKst.toString());
            }
        }
        else
        {
            selectedFahrzeugBuilder.append("-1");
        }
        if (AppState.getSettings().isSortGeraetByNumber())
        {
            sql.append(selectedFahrzeugBuilder);
            sql.append(")");
            sql.append(" ORDER BY Fahrzeuge.ID_Kostenstelle");
        }
        else
        {
            sql.append(selectedFahrzeugBuilder);
            sql.append(")");
            sql.append(" ORDER BY FahrzeugBezeichnung");
        }
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return database.rawQuery(sql.toString(), null);
    }

    /**
     * Unions rows whose name or id contains the text (Selected 0) with the selected ids (Selected
     * 1). The text is bound as "%ab%" for "ab". ORDER BY Selected lists matches before selected
     * rows, and since Selected differs, a row that both matches and is selected appears twice.
     * Ordering reads isSortByNumber.
     */
    public Cursor querySearch(String search, ArrayList<Integer> selectedFahrzeug)
    {
        String[] selectionArgs = new String[]{"%" + search + "%", "%" + search + "%"};
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT Fahrzeuge.ID_Kostenstelle AS _id ,Fahrzeuge.Bezeichnung as FahrzeugBezeichnung,0 as Selected, IsContainer FROM   Fahrzeuge ");
        sql.append("WHERE FahrzeugBezeichnung like ?  OR  Fahrzeuge.ID_Kostenstelle like ?");
        sql.append(" UNION ");

        sql.append("SELECT Fahrzeuge.ID_Kostenstelle AS _id ,Fahrzeuge.Bezeichnung as FahrzeugBezeichnung,1 as Selected, IsContainer FROM  Fahrzeuge ");
        sql.append("WHERE  _id in (");

        StringBuilder selectedFahrzeugBuilder = new StringBuilder();
        if (null != selectedFahrzeug && false == selectedFahrzeug.isEmpty())
        {

            for (Integer selectedKst : selectedFahrzeug)
            {
                if (selectedFahrzeugBuilder.length() > 0)
                {
                    selectedFahrzeugBuilder.append(",");
                }
                selectedFahrzeugBuilder.append(selectedKst.toString());
            }
        }
        else
        {
            selectedFahrzeugBuilder.append("-1");
        }
        sql.append(selectedFahrzeugBuilder);
        sql.append(")");
        if (AppState.getSettings().isSortByNumber())
        {
            sql.append(" ORDER BY Selected, Fahrzeuge.ID_Kostenstelle");
        }
        else
        {
            sql.append(" ORDER BY Selected, FahrzeugBezeichnung COLLATE NOCASE");
        }
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return database.rawQuery(sql.toString(), selectionArgs);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Appends an Integer, or each element of an ArrayList, to selectedIds, then returns the first
     * element and finishes. For example a launch list [12] plus a reported 40 gives [12, 40] and
     * returns 12. If selectedIds is null, the add throws and the catch only logs it.
     */
    @Override
    public void onResult(Object fahrzeug)
    {
        try
        {
            if (fahrzeug instanceof Integer)
            {
                selectedIds.add((Integer) fahrzeug);
            }
            else
            {
                if (fahrzeug instanceof ArrayList)
                {
                    // An unchecked cast; a non-Integer element throws ClassCastException inside
                    // the try and is logged.
                    for (Integer i : (ArrayList<Integer>) fahrzeug)
                    {
                        selectedIds.add(i);
                    }
                }
                else
                {
                    Log.e("bau-mobil", TAG + "  onValueChanged: unkniwn Value");
                }
            }
            if (selectedIds.size() > 0)
            {
                Integer firstItem = selectedIds.get(0);
                putResultId(firstItem);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", TAG + "  onValueChanged :" + e.getMessage());
        }

    }
    /**
     * The camera is stopped and RESULT_CANCELED set before super.onBackPressed finishes the
     * activity.
     */
    @Override
    public void onBackPressed()
    {
        stopScanning();
        setResult(Activity.RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    /**
     * Sets up views and listeners, offers the scan button only with camera permission and Play
     * services, then loads the id list and shows either the tree or the selection list. An
     * exception at any step skips the rest of the setup without logging.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.fahrzeugesearch_list);
            dbHelper = AppState.getDatabase().getDatabase();
            host = this;
            LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchlayout);
            searchLayout.setVisibility(View.GONE);
            searchField = (EditText) findViewById(R.id.searchfahrzeug_searchtxt);
            searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchField.setHint(R.string.searchlabel_Fahrzeug);
            searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Set an OnEditorActionListener on the EditText
            searchField.setOnEditorActionListener(editorListener);
            filterCountView = (TextView) findViewById(R.id.FilterCount);
            // The filter button does what the keyboard search action does: reload by the field
            // text and hide the keyboard.
            Button filterButton = (Button) findViewById(R.id.searchfahrzeug_filter_btn);
            filterButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    loadList(searchField.getText().toString(), false);
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
            });
            Intent searchIntent = getIntent();
            qrLayout = (LinearLayout) findViewById(R.id.QRViewLayout);
            qrLayout.setVisibility(View.GONE);

            TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
            backButton.setOnClickListener(clickListener);
            TextView switchButton = (TextView) findViewById(R.id.MENU_SWITCH_BUTTON);
            switchButton.setOnClickListener(clickListener);
            TextView searchButton = (TextView) findViewById(R.id.MENU_SEARCH_BUTTON);
            searchButton.setOnClickListener(clickListener);
            TableRow mainMenu = (TableRow) findViewById(R.id.MenuRow);
            TextView scanButton = (TextView) findViewById(R.id.MENU_SCAN_BUTTON);
            // Scanning is offered only if the camera permission is already granted and Play
            // services are available; otherwise the scan button is removed from MenuRow when that
            // row exists.
            boolean IsScanningAvailable = false;
            try
            {
                boolean valid = hasCameraPermission();
                if (valid)
                {
                    valid = AppUtils.isPlayServicesAvailable(this);
                    if (valid)
                    {
                        IsScanningAvailable = true;
                    }
                }
                if (IsScanningAvailable)
                {
                    scanButton.setOnClickListener(clickListener);
                }
                else if (null != mainMenu)
                {
                    mainMenu.removeView(scanButton);
                }
            }
            catch (Exception e)
            {
                Log.e("bau-mobil", TAG + e.getMessage());
            }

            // Replaces the initial list and may be null when the extra is absent; that null is
            // what selects selectionMode below.
            selectedIds = searchIntent.getIntegerArrayListExtra("SELECTEDFAHRZEUG");
            updateFilterCount();

            // titleView is assigned only here, so a stopScanning before this point falls into its
            // catch.
            titleView = (TextView) findViewById(R.id.SearchFahrzeuge_Title);
            if (selectedIds != null)
            {
               showTreeView();
            } else {
                selectionMode = true;
                titleView.setText(R.string.title_fahrzeugesearch);
                // Uses the static scanning flag, which a previous instance may have left set.
                loadList(null, scanning);
            }
        }
        catch (Exception e)
        {
           }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    protected void onPause()
    {
        // The keyboard is hidden whenever the activity pauses so it does not stay open over the
        // next screen.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public boolean onSearchRequested()
    {
        // Returning false reports that no system search was launched; the in-activity search bar
        // is toggled instead.
        toggleSearchBar();
        return false;
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // The camera is stopped whenever the activity is no longer visible; scanning must be
        // restarted with the scan button.
        stopScanning();
        super.onStop();
    }

}
