/*
 * Lets the user pick vehicles from the local Fahrzeuge table, either one vehicle or a list of
 * them. Without a "SELECTEDFAHRZEUG" id list in the launching intent it runs in single-pick mode:
 * tapping a row or scanning a matching code stores the id as "ID" on the intent and finishes with
 * RESULT_OK. With the list it runs in multi-select mode: the shared selectedIds list is edited by
 * the adapters and the barcode listener, and the OK button writes it back to the intent. The user
 * can switch between a flat list, a tree grouped by vehicle kind, a text search panel and a camera
 * scanner. Each view change closes the previous cursor before it builds a new adapter.
 */
package de.bravonor.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.Barcode;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.ui.camera.BarcodeGraphic;
import de.bravonor.search.ui.camera.BarcodeProcessor;
import de.bravonor.search.ui.camera.CameraSourcePreview;
import de.bravonor.search.ui.camera.GraphicOverlay;

import app.adapter.VehicleCursorAdapter;
import app.adapter.VehicleTreeAdapter;

import java.io.IOException;
import java.util.ArrayList;

import app.model.BaseActivity2;
import app.model.NcfCode;
import app.model.ResultCallback;
import app.model.SelectionListener;

import app.model2.CostCenter;

import com.google.android.gms.vision.MultiProcessor;

import state.AppState;

import app.data.SqliteBackupHelper;

import de.bravonor.search.ui.camera.CameraSource;
import de.bravonor.search.ui.camera.ScaleListener;

public class Editselected_Fahrzeuge extends BaseActivity2
        implements ResultCallback {

    /**
     * Prefix put in front of every log message of this activity; the trailing comma separates it
     * from the message text.
     */
    private static final String logTag = Editselected_Fahrzeuge.class.getSimpleName() + ",";
    /**
     * Source of the readable database for every query below; it is set in onCreate before any list
     * is loaded.
     */
    private SqliteBackupHelper dbHelper = null;

    private ListView listView = null;
    private ExpandableListView treeView = null;

    private VehicleCursorAdapter listAdapter = null;
    private VehicleTreeAdapter treeAdapter = null;

    /**
     * Each reload closes the current list cursor before a new one is opened; the tree cursor is
     * handled the same way in loadTree.
     */
    private Cursor listCursor = null;
    private Cursor treeCursor = null;

    private LinearLayout listLayout = null;
    private LinearLayout treeLayout = null;
    private LinearLayout qrLayout = null;

    /**
     * Null means single-pick mode, non-null means multi-select mode. The same list object is
     * handed to both adapters, and the barcode listener adds ids to it. Its presence decides the
     * row layouts, whether the OK button stays and whether tap-to-return listeners are attached.
     */
    private ArrayList<Integer> selectedIds = null;

    private LinearLayout searchLayout = null;
    private EditText searchText = null;
    private TextView filterCount = null;

    /**
     * Set true by startBarcodeScanner and false by closeBarcodeScanner. Being static, the value
     * outlives a single instance of the activity, and onCreate passes it to switchView.
     */
    private static boolean scanning;
    /**
     * Read from the "TAGESFahrzeugeONLY" extra and passed to queryAllVehicles and querySearch.
     */
    private boolean dailyOnly = false;
    private Context appContext = null;
    /**
     * In single-pick mode, true makes the device-switch button visible. It is kept across
     * recreation under "GERAETEMENU".
     */
    private Boolean deviceMenu = false;


    /**
     * Only the IME search action hides the keyboard and reloads the list filtered by the current
     * text. It returns true for every action, so no key or action falls through to the default
     * handling.
     */
    final OnEditorActionListener editorActionListener = new OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                    loadList(searchText.getText().toString(),false);
                } catch (Exception e) {

                }
            }
            return true;
        }
    };

    /**
     * Used only in single-pick mode. The Item argument, not id, is stored as the result; the
     * barcode path passes the same value for both. The id goes onto the activity's own intent,
     * which is returned with RESULT_OK before the activity finishes.
     */
    SelectionListener selectionCallback = new SelectionListener() {

        @Override
        public void onItemSelected(Integer id, boolean AddRemove, Object Item) {

            Editselected_Fahrzeuge.this.putResultId((Integer) Item);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    };


    /**
     * All setup runs inside one try block, so any exception is logged and the remaining setup
     * steps are skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.edit_selectedfahrzeuge_list);

            //derDaten öffnen
            dbHelper = AppState.getDatabase().getDatabase();

            listView = (ListView)findViewById(R.id.SelectedFahrzeuge_listView);
            treeView = (ExpandableListView)findViewById(R.id.SelectedFahrzeuge_TreelistView);

            listLayout=(LinearLayout) findViewById(R.id.ListViewLayout);
            treeLayout=(LinearLayout) findViewById(R.id.TreeViewLayout);
            qrLayout=(LinearLayout) findViewById(R.id.QRViewLayout);
            // The camera area stays hidden until loadList is called with selectedOnly set, which
            // is what starting the scanner does.
            qrLayout.setVisibility(View.GONE);

            searchLayout = (LinearLayout) findViewById(R.id.searchlayout);
            searchLayout.setVisibility(View.GONE);

            searchText =(EditText) findViewById(R.id.editfahrzeug_searchtxt);
            searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchText.setHint(R.string.searchlabel_Fahrzeug);
            // Shows a search action on the soft keyboard; pressing it is handled by
            // editorActionListener.
            searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchText.setOnEditorActionListener(editorActionListener);


            //context
            appContext = getApplicationContext();

            //FilterCount
            filterCount = (TextView)findViewById(R.id.FilterCount);

            // Does the same as the keyboard search action, but reloads the list before it hides
            // the keyboard.
            Button filter=(Button) findViewById(R.id.edit_fahrzeug_filter_btn);
            filter.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    loadList(searchText.getText().toString(),false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);
                }
            });


            // On first creation the flag comes from the launching intent's extras, so that intent
            // must carry extras. After recreation the flag comes from the saved state written in
            // onSaveInstanceState.
            Intent in = getIntent();
            if (savedInstanceState == null){
                deviceMenu = new Bundle().getBoolean("GERAETEMENU", false);
                deviceMenu = in.getExtras().getBoolean("GERAETEMENU", false);
            }
            else {
                deviceMenu = savedInstanceState.getBoolean("GERAETEMENU", false);
            }


            // Re-read from the intent on every creation; after recreation onRestoreInstanceState
            // later refills this list from the saved array.
            selectedIds = in.getIntegerArrayListExtra("SELECTEDFAHRZEUG");

            updateFilterCount();

            //Initialize Buttons
            final TextView btn_back = (TextView)findViewById(R.id.MENU_BACK_BUTTON);
            btn_back.setOnClickListener(menuClickListener);

            TextView btn_ok = (TextView)findViewById(R.id.MENU_OK_BUTTON);

            //Initialize Buttons
            final TextView btn_search = (TextView)findViewById(R.id.MENU_SEARCH_BUTTON);
            btn_search.setOnClickListener(menuClickListener);

            TextView btn_switch = (TextView)findViewById(R.id.MENU_SWITCH_BUTTON);
            btn_switch.setOnClickListener(menuClickListener);

            final TextView btn_scan = (TextView)findViewById(R.id.MENU_SCAN_BUTTON);
	        final TableRow menultb = (TableRow) findViewById(R.id.MenuRow);

            // The scan button is wired only if camera permission is already held at creation;
            // otherwise it is removed from the menu row entirely.
            if (hasCameraPermission()){
                btn_scan.setOnClickListener(menuClickListener);
            }else {
                menultb.removeView(btn_scan);
            }

            //Daily-only filter flag
            dailyOnly = getIntent().getExtras().getBoolean("TAGESFahrzeugeONLY", false);

            //Initialize Title
            titleView = (TextView) findViewById(R.id.SelectedFahrzeuge_Title);

            // Multi-select mode keeps the OK button. Single-pick mode removes it, because a tap
            // already returns the result, and shows the device-switch button when deviceMenu is
            // set.
            if (selectedIds != null)
                btn_ok.setOnClickListener(menuClickListener);
            else {
                menultb.removeView(btn_ok);
                if (deviceMenu) {
                    TextView btn_Geraet = (TextView) findViewById(R.id.MENU_SWITCH_GERAET);
                    btn_Geraet.setVisibility(View.VISIBLE);
                    btn_Geraet.setOnClickListener(menuClickListener);
                }
            }

            // Single-pick mode sets its title and loads the full list at once. Multi-select mode
            // starts through switchView, which picks tree, list or scanner from the current layout
            // visibility and the scanning flag.
            if (selectedIds == null) {
                titleView.setText(R.string.title_fahrzeugesearch);

            loadList(null,false);
            }
            else {
                switchView(scanning);
            }

        }
        catch (Exception e)
        {
            Log.e("bau-mobil",logTag + e.getMessage());
        }

    }


     /**
      * Remembers across a pause whether the scanner was running, so onResume can rebuild the
      * camera that onPause released.
      */
     private boolean resumeScanning = false;

     @Override
     protected void onPause()
        {
            // The flag is copied before closeBarcodeScanner runs, because closing clears scanning.
            // The camera is released here so it is not held while the activity is in the
            // background.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);
            resumeScanning = scanning;
            if (scanning)
                closeBarcodeScanner();
            super.onPause();
        }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset before the restart so that a later resume without scanning does not
        // reopen the camera.
        if (resumeScanning) {
            resumeScanning = false;
            startBarcodeScanner();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void finalize() throws Throwable {

        // Closes the list cursor when the object is finalized, if it is still open.
        closeListCursor();
        super.finalize();
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // mScaleDetector is non-null only while the scanner is running, so pinch gestures reach
        // the ScaleListener built around the current camera source only during scanning.
        if (mScaleDetector != null){
	        return mScaleDetector.onTouchEvent(e) || super.onTouchEvent(e);
        }
        else{
            return super.onTouchEvent(e);
        }

    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means the system search UI is not started; the hardware search key only
        // toggles the in-page search panel.
        toggleSearch();
        return  false;
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED on the same intent, so the caller sees no "ID" or list
        // change from this visit.
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    //region Events

    final OnClickListener menuClickListener = new OnClickListener() {
        // One listener serves every menu button. It vibrates, then dispatches on the view id, and
        // most branches stop the camera first so the preview never keeps running behind another
        // view.
        @Override
        public void onClick(View view) {

            try
            {
                int id = view.getId();
                AppUtils.vibrate2(view.getContext());

                switch (id)
                {
                    case R.id.MENU_SEARCH_BUTTON:
                        {
                            closeBarcodeScanner();
                            toggleSearch();
                        }
                        break;

                    case R.id.MENU_SCAN_BUTTON:
                        {
                            // The scan button is a toggle: the first press starts the camera and
                            // the selected-only list, the next press stops it.
                            if (scanning == false)
                            {
                                startBarcodeScanner();
                                hasCameraPermission();
                            }
                            else
                            {
                                closeBarcodeScanner();
                            }
                        }
                        break;

                    case R.id.MENU_OK_BUTTON:
                    {
                        closeBarcodeScanner();
                        // OK does nothing while the list is null or empty, so the activity stays
                        // open until at least one vehicle is selected.
                        if ((getSelectedIds() != null) && (getSelectedIds().size() > 0)) {
                            saveSelectedIds(getSelectedIds());
                            setResult(RESULT_OK, getIntent());
                            finish();
                        }

                    }
                    break;

                    case R.id.MENU_BACK_BUTTON:
                        {
                            closeBarcodeScanner();
                            setResult(RESULT_CANCELED, getIntent());
                            finish();
                        }
                        break;

                    // closeBarcodeScanner has just cleared scanning, so switchView alternates
                    // between the tree and the flat list here and never reopens the camera.
                    case R.id.MENU_SWITCH_BUTTON:
                        {
                            closeBarcodeScanner();
                            switchView(scanning);
                        }
                        break;

                    case R.id.MENU_SWITCH_GERAET:
                    {
                        // Result code 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
                        // the caller can tell a request to switch to the device selection apart
                        // from a pick or a cancel.
                        setResult(1, getIntent());
                        finish();
                        break;
                    }
                }

            }
            catch (Exception e)
            {
	            Log.e("bau-mobil",logTag + "MenuOnclickListner:" + e.toString());
            }

        }
    };

    /**
     * Receives detected codes from the BarcodeProcessor created in initCameraSource. UI work is
     * posted with runOnUiThread, so it runs on the main thread whatever thread delivers the
     * result.
     */
    private ResultCallback barcodeListener = new ResultCallback() {

        @Override
        public void onResult(Object value) {

            if (value == null)
                return;

            try {

                String code = null;
                boolean isBarCode = true;

                // Values are told apart by exact class. A Barcode's display value loses the
                // 9-character "$$$C2M$$$" prefix when present, so "$$$C2M$$$12345" becomes
                // "12345".
                if ((value != null) && (value.getClass() == Barcode.class)) {

                    Barcode barcode = (Barcode)value;

                    Log.d("bau-mobil",logTag + ":" + barcode.displayValue);
                    code = barcode.displayValue;

                   if (code.startsWith("$$$C2M$$$")) {
                        code = barcode.displayValue.substring(9);
                    }


                }
                else if ((value != null) && (value.getClass() == NcfCode.class)){

                    // NCF codes are taken as given and marked as non-barcode, which later decides
                    // whether the list switches to selected-only.
                    NcfCode ncfCode = (NcfCode)value;
                    code = ncfCode.getCode();
                    isBarCode = false;
                    AppUtils.showToast(appContext, R.string.notif_ncf_code_erkannt);
                }

                // Codes of 3 characters or fewer are ignored. For any other value type, code stays
                // null, so this check throws and the catch below logs it.
                if (code.length() > 3) {
                    CostCenter costcenter = AppState.getDatabase().findCostCenter(code);
                    // Only cost centers of kind "FA" are accepted; unknown codes and other kinds
                    // are dropped without feedback.
                    if (costcenter != null && "FA".equals(costcenter.kind) == true) {
                        // Single-pick mode returns the scanned vehicle at once through
                        // selectionCallback, which finishes the activity.
                        if (selectedIds == null) {
                            final Integer foundId = costcenter.getId();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    selectionCallback.onItemSelected(foundId, true, foundId);
                                }
                            });
                        } else if (!selectedIds.contains(costcenter.getId())) {
                            // New ids are appended. A barcode then reloads the selected-only list
                            // with the camera area visible, while an NCF code reloads the full
                            // list. An id that is already in the list only shows a toast.
                            selectedIds.add(costcenter.getId());
                            final boolean barcodeMode = isBarCode;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AppUtils.vibrate2(appContext);
                                    loadList(null, barcodeMode);
                                }
                            });
                        } else {
                            AppUtils.showToast(appContext, R.string.notif_qr_scan_exist);
                        }
                    }
                }

            }
            catch (Exception e)
            {
                Log.e("bau-mobil",logTag + " Barcode onValueChangedListner:" + e.getMessage());
                Log.d("bau-mobil",logTag + " Barcode onValueChangedListner:" +e.getStackTrace().toString() );
            }

        }
    };


    //endregion

    //region methods

    @Override
    public void onResult(Object ob) {
        // Called by both adapters through addSelectionListener; the given value replaces the
        // selectedIds reference and must be an ArrayList of Integer, otherwise the cast fails.
        selectedIds = (ArrayList<Integer>) ob;
        updateFilterCount();

    }


    /**
     * Read by the OK button and by loadList for the search and selected-only queries.
     */
    public ArrayList<Integer> getSelectedIds(){
        return selectedIds;
    }


    /**
     * Assigned in onCreate; closeBarcodeScanner writes to it, so it must be set before the scanner
     * is ever closed.
     */
    private TextView titleView;
    /**
     * May be called when no scanner is running: it clears the flag and the title every time, but
     * only stops the preview when a camera source exists. Setting cameraSource to null lets
     * startBarcodeScanner build a fresh one next time.
     */
    private void closeBarcodeScanner(){
        try{
            scanning = false;
            titleView.setText(R.string.title_geraetesearch);
            if (cameraSource != null) {
                try{
                    cameraPreview.stop();

                    mScaleDetector = null;
                    qrLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("bau-mobil",logTag + "Unable to Close camera source." , e);
                }
                cameraSource = null;
            }

        }
        catch (Exception e){
            Log.e("bau-mobil",logTag + "CloseBarcodeScanner:", e);
        }
    }

    /**
     * A cursor that is already closed, or was never opened, is left untouched.
     */
    private void closeListCursor()
    {
        if ((listCursor != null) &&  (listCursor.isClosed() == false))
            listCursor.close();
    }

    /**
     * A non-empty filter text takes precedence over selectedOnly, so a search always uses
     * querySearch. Without a filter, selectedOnly picks querySelected, and otherwise every vehicle
     * is loaded. selectedOnly also shows or hides the camera area.
     */
    private void loadList(String filterText,boolean selectedOnly){

	    listLayout.setVisibility(View.VISIBLE);
	    treeLayout.setVisibility(View.GONE);
        closeListCursor();

        if (selectedOnly)
            qrLayout.setVisibility(View.VISIBLE);
        else
            qrLayout.setVisibility(View.GONE);

        if ((filterText != null) && (filterText.length() > 0))
            listCursor =  querySearch(filterText,getSelectedIds(),dailyOnly);
        else
        if(selectedOnly)
           listCursor =  querySelected(getSelectedIds());
        else
            listCursor = queryAllVehicles(dailyOnly);

        updateFilterCount();

        // Maps the "FahrzeugBezeichnung" and "_id" cursor columns onto the name and number text
        // views of each row.
        int[] to = new int[] {R.id.fahrzeug_list_Bezeichnung,R.id.fahrzeug_list_Nummer};
        String[] from = new String[] {"FahrzeugBezeichnung","_id"};

        int listitemLayout;

        // Picks one of four row layouts: editable or view-only depending on the mode, with
        // number-first or name-first ordering depending on the sort setting.
        if (selectedIds != null) //editable vehicle items
            if (AppState.getSettings().isSortByNumber())
                listitemLayout = R.layout.edit_fahrzeug_item;
            else
                listitemLayout = R.layout.edit_fahrzeug_bezeichnungfirst_item;
        else
            if (AppState.getSettings().isSortByNumber())
                listitemLayout = R.layout.fahrzeug_item;
            else
                listitemLayout = R.layout.fahrzeug_bezeichnungfirst_item;  //view-only vehicle items


        listAdapter = new VehicleCursorAdapter(this,
                listitemLayout, listCursor ,  from, to,selectedIds,filterText);

        //Auswahl callback
        if (selectedIds == null)
           listAdapter.addItemClickListener(selectionCallback);

        listAdapter.addSelectionListener(this);

        listView.setAdapter(listAdapter);

    }

    private void loadTree(){

	    // The tree replaces the flat list, and the previous group cursor is closed before a new
	    // one is opened.
	    listLayout.setVisibility(View.GONE);
	    treeLayout.setVisibility(View.VISIBLE);
	    if ((treeCursor != null) &&  (treeCursor.isClosed() == false))
            treeCursor.close();

        treeCursor = queryGroups();

        int[] groupTo = new int[] {R.id.grouplisttext};
        String[] from = new String[] {"FahrzeugeGroup"};

        int[] to = new int[] {R.id.fahrzeug_list_Bezeichnung,R.id.fahrzeug_list_Nummer};
        String[] childFrom = new String[] {"FahrzeugBezeichnung","_id"};

        int listitemLayout;

        if (selectedIds != null) //editable vehicle items
            if (AppState.getSettings().isSortByNumber())
                listitemLayout = R.layout.edit_fahrzeug_item;
            else
                listitemLayout = R.layout.edit_fahrzeug_bezeichnungfirst_item;
        else
        if (AppState.getSettings().isSortByNumber())
            listitemLayout = R.layout.fahrzeug_item;
        else
            listitemLayout = R.layout.fahrzeug_bezeichnungfirst_item;  //view-only vehicle items

        // The group cursor supplies one row per vehicle kind in the "FahrzeugeGroup" column; the
        // child rows use the same columns and row layout rules as the flat list.
        treeAdapter = new VehicleTreeAdapter(this,treeCursor,R.layout.expandable_list_item_1,from,groupTo,listitemLayout,
                childFrom, to,selectedIds);


        if (selectedIds == null)
         treeAdapter.addItemClickListener(selectionCallback);

        treeAdapter.addSelectionListener(this);

	    treeView.setAdapter(treeAdapter);


    }

    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;


    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private com.google.android.gms.vision.barcode.BarcodeDetector barcodeDetector;

    @SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
    private void initCameraSource(boolean useAutoFocus,boolean useFlash){

        // The detector's results go through a MultiProcessor to a BarcodeProcessor, which gets the
        // overlay, barcodeListener and the kind "FA".
        barcodeDetector = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(appContext).build();

        BarcodeProcessor processor = new BarcodeProcessor(graphicOverlay, barcodeListener,"FA");

        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(processor).build());

        // If the detector is not yet operational, only a warning is logged and the camera source
        // is still built.
        if (!barcodeDetector.isOperational()) {
            Log.w("bau-mobil", logTag + "Detector dependencies are not yet available.");

            // Low-storage state is queried; the result is not evaluated.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            appContext.registerReceiver(null, lowstorageFilter);
        }


        // Uses the back camera with a requested 1600x1024 preview at 15 frames per second.
        CameraSource.CameraSourceBuilder builder = new CameraSource.CameraSourceBuilder(appContext, barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        String focusMode = null;
        String flashMode = null;

        // Focus mode is set only from API 14 (ICE_CREAM_SANDWICH) on. A false useAutoFocus passes
        // null, just as a false useFlash passes null for the flash mode below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            focusMode = (useAutoFocus)
                    ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    : null;

            builder = builder.setFocusMode(focusMode);
        }

        flashMode = (useFlash)
                ? Camera.Parameters.FLASH_MODE_TORCH
                : null;
        builder = builder.setFlashMode(flashMode);

        cameraSource = builder.build();


    }

    private void updateFilterCount()
    {
        // The size of the list is inserted into the label_FilterCount format string, so three
        // selected vehicles put "3" into it. Single-pick mode shows an empty label.
        if (selectedIds != null)
            filterCount.setText(String.format(getResources().getString(R.string.label_FilterCount),
                    String.valueOf(selectedIds.size())));
        else
            filterCount.setText("");

    }


    private void putResultId(Integer id){

        // Writes to the activity's own intent, which is the one later handed to setResult.
        Intent intent = getIntent();
	    intent.putExtra("ID",id);
    }


    private void saveSelectedIds(ArrayList<Integer> selectedVehicleId){
	    // Stores the list under the same "SELECTEDFAHRZEUG" key it was read from, so the caller
	    // gets the edited list back in place.
	    selectedIds = selectedVehicleId;
        Intent intent = getIntent();
	    intent.putIntegerArrayListExtra("SELECTEDFAHRZEUG",selectedVehicleId);
    }

    private ScaleGestureDetector mScaleDetector;

    private void toggleSearch(){

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Opening hides the list and tree, clears the text and brings up the keyboard. Closing
        // hides the keyboard and reloads the unfiltered list.
        if (searchLayout.getVisibility() == View.GONE)
        {
	        listLayout.setVisibility(View.GONE);
	        treeLayout.setVisibility(View.GONE);
           searchLayout.setVisibility(View.VISIBLE);
           searchText.setText("");
           searchText.setFocusableInTouchMode(true);
           searchText.requestFocus();
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            searchLayout.setVisibility(View.GONE);
           imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);
            loadList(null,false);
        }

    }

    private void startBarcodeScanner(){

        // The selected-only list with the camera area is shown every time. The camera is built
        // only when none exists, so repeated calls never open a second source.
        loadList(null,true);
        if (cameraSource == null)
        {
            cameraPreview = (CameraSourcePreview)findViewById(R.id.preview);
            graphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);

            titleView.setText(R.string.title_fahrzeugescan);

            initCameraSource(true,false);

            startCameraSource();

            // The gesture detector is created after the camera source has been started, and
            // onTouchEvent forwards pinches to it.
            mScaleDetector = new ScaleGestureDetector(appContext, new ScaleListener(cameraSource));

            scanning = true;
        }

    }

    private void startCameraSource() {

        // Play Services availability is queried; the result is not evaluated.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);

        if (cameraSource != null) {
            try {

	            // Zoom is set to 2.0 before the preview starts. On an IOException the source is
	            // released and cleared, so the next start builds a new one.
	            cameraSource.doZoom(2.0);
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("bau-mobil",logTag + "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private Boolean hasCameraPermission(){
       // Checked in onCreate to decide whether the scan button stays in the menu.
       return AppUtils.hasPermissions(this, android.Manifest.permission.CAMERA);
    }

    private void switchView(boolean Scanview)
    {
        LinearLayout ll = (LinearLayout)findViewById(R.id.ListViewLayout);
        LinearLayout searchlayoutview = (LinearLayout)findViewById(R.id.searchlayout);
        TextView btn_switch = (TextView)findViewById(R.id.MENU_SWITCH_BUTTON);


        // Any open search panel is hidden first, whichever view is chosen next.
        if (searchlayoutview.getVisibility() == View.VISIBLE)
            searchlayoutview.setVisibility(View.GONE);

        // From a visible list the view switches to the tree, and the button then offers the list.
        // In every other case the view goes to the scanner or the list, and the button offers the
        // group view.
        if ((ll.getVisibility() == View.VISIBLE) && (Scanview == false))
        {
            loadTree();
            btn_switch.setText(R.string.btn_list);
            btn_switch.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.list_icon,0,0);
        }
        else
        {
            if (Scanview)
                startBarcodeScanner();
            else
                loadList(null,false);

            btn_switch.setText(R.string.btn_gruppe);
            btn_switch.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.editbox_icon,0,0);
        }
    }

    //endregion

    //region db query
    public Cursor queryGroups() {

        // Returns one row per Fahrzeug_Art. The rowid of a row from that group is exposed as _id,
        // because cursor adapters need that column.
        return dbHelper.getReadableDatabase()
                .rawQuery("SELECT " +
                        "Fahrzeug_Art " + "as FahrzeugeGroup " + ","+
                        "rowid " + " as _id " +
                        "From Fahrzeuge group by  Fahrzeug_Art", null);

    }

    public Cursor queryAllVehicles(boolean onlyTagesfahrzeug) {

       String sql;

            // Rows are ordered by cost-center id or by name, depending on the same sort setting
            // that chooses the row layout.
            if (AppState.getSettings().isSortByNumber())
                sql =  "SELECT Fahrzeuge.ID_Kostenstelle AS _id" +
                        " ," + "Fahrzeuge.Bezeichnung as FahrzeugBezeichnung" + " ,IsContainer FROM  Fahrzeuge "+
                        " ORDER BY Fahrzeuge.ID_Kostenstelle";
            else
                sql =  "SELECT Fahrzeuge.ID_Kostenstelle AS _id" +
                        " ," + "Fahrzeuge.Bezeichnung as FahrzeugBezeichnung" + " ,IsContainer FROM  Fahrzeuge "+
                        " ORDER BY FahrzeugBezeichnung";


        return dbHelper.getReadableDatabase().rawQuery( sql, null);

    }


    public Cursor querySearch(String filtertext,ArrayList<java.lang.Integer> selectedFahrzeuge, boolean onlyTagesfahrzeug) {

        String[] args = new String[2];
        // The filter is bound twice as a LIKE pattern with wildcards on both sides: once against
        // the name and once against the id cast to text. For example "12" matches id 4120 and any
        // name that contains "12".
        args[0] = "%" + filtertext + "%";
        args[1] = "%" + filtertext + "%";

        StringBuilder sql = new StringBuilder();

            sql.append( "SELECT Fahrzeuge.ID_Kostenstelle AS _id" + " ," + "Fahrzeuge.Bezeichnung as FahrzeugBezeichnung" + ",0 as Selected," + " IsContainer FROM   Fahrzeuge ");
            sql.append( "WHERE FahrzeugBezeichnung like ? or CAST(_id AS TEXT) like ?");
             // UNION adds the selected vehicles with Selected set to 1. Ordering by Selected puts
             // search hits (0) first, and a vehicle that both matches and is selected appears
             // twice, because its two rows differ in that column.
             sql.append( " UNION ");
            sql.append( "SELECT Fahrzeuge.ID_Kostenstelle AS _id" + " ," +
                    "Fahrzeuge.Bezeichnung as FahrzeugBezeichnung" + ",1 as Selected"+ "," +
                    " IsContainer FROM  Fahrzeuge ");
            sql.append( "WHERE  _id in (");

        StringBuilder ids = new StringBuilder();

        // Ids are joined with commas, so [5, 9] becomes "5,9". A null or empty list uses "-1" so
        // the IN clause stays valid SQL.
        if ((selectedFahrzeuge != null) && (selectedFahrzeuge.isEmpty() == false)) {
            for(Integer s :selectedFahrzeuge)
            {
                if (ids.length() > 0)
                    ids.append(",");
                ids.append(s.toString());
            }
        }
        else
            ids.append("-1");

            sql.append( ids);
            sql.append( ")");

        if (AppState.getSettings().isSortByNumber())
            sql.append( " ORDER BY Selected, Fahrzeuge.ID_Kostenstelle");
        else
            sql.append( " ORDER BY Selected, FahrzeugBezeichnung");

        return dbHelper.getReadableDatabase().rawQuery(sql.toString(), args);

    }

    public Cursor querySelected(ArrayList<java.lang.Integer> selectedFahrzeuge) {

        StringBuilder sql = new StringBuilder();

        sql.append( "SELECT Fahrzeuge.ID_Kostenstelle AS _id" + " ," + "Fahrzeuge.Bezeichnung as FahrzeugBezeichnung" + "," +
                " IsContainer FROM  Fahrzeuge ");
        sql.append( "WHERE  _id in (");

        StringBuilder ids = new StringBuilder();

        // Builds the same comma-separated IN list as querySearch, with "-1" when nothing is
        // selected.
        if ((selectedFahrzeuge != null) && (selectedFahrzeuge.isEmpty() == false)) {
            for(Integer s :selectedFahrzeuge)
            {
                if (ids.length() > 0)
                    ids.append(",");
                ids.append(s.toString());
            }
        }
        else
            ids.append("-1");

        sql.append( ids);
        sql.append( ")");

        if (AppState.getSettings().isSortByNumber())
            sql.append( " ORDER BY Fahrzeuge.ID_Kostenstelle");
        else
            sql.append( " ORDER BY FahrzeugBezeichnung");

        return dbHelper.getReadableDatabase().rawQuery(sql.toString(), null);

    }

    //endregion

    //region save restore

    public void onRestoreInstanceState(Bundle savedInstanceState) {

        // Runs after onCreate, so the saved array replaces the contents of the list read from the
        // intent. The list object is kept, because the adapters hold it, and nothing is restored
        // in single-pick mode.
        super.onRestoreInstanceState(savedInstanceState);
        int[] ids = savedInstanceState.getIntArray("selected");
        if ((selectedIds != null) && (ids != null))
        {
            selectedIds.clear();
            for (int i=0;i<ids.length;i++)
                selectedIds.add(ids[i]);
        }
    }

    /**
     * The selection is stored as an int array under "selected", together with the device-menu
     * flag, and is read back in onRestoreInstanceState and onCreate.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        try
        {

            if (selectedIds != null) {
                int[] ids = new int[selectedIds.size()];

                for (int i = 0; i < selectedIds.size(); i++) {
                    ids[i] = selectedIds.get(i);
                }
                savedInstanceState.putIntArray("selected",ids);
            }

            savedInstanceState.putBoolean("GERAETEMENU",deviceMenu);

    	}
        catch (Exception e)
        {
	        Log.d("bau-mobil",logTag + "onSaveInstanceStat" + e.getMessage());
            Log.d("bau-mobil",logTag + "onSaveInstanceStat" +  e.getStackTrace().toString());
        }


        super.onSaveInstanceState(savedInstanceState);
	};

    //endregion

}
