/*
 * Lets the user pick devices from the Geraete table, either one device returned at once in the
 * "ID" extra or a set of devices returned in the "SELECTEDGERAET" extra when the caller passes
 * such a list. SQLite cursors feed either a flat list adapter or a grouped tree adapter, and both
 * adapters report selection changes back through onResult. Camera barcodes and NFC tags go through
 * barcodeListener, which looks up the cost center and either finishes or adds it to the selection
 * and redraws the list. Whether selectedDevices is null or not decides single-pick or multi-select
 * mode throughout. In transfer mode a background task delivers its device list to the same
 * listener on each resume.
 */
package de.bravonor.search;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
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

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.Barcode;

import app.task.DeviceInTransferTask;

import app.adapter.DeviceCursorAdapter2;
import app.adapter.DeviceTreeAdapter;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.ui.camera.BarcodeGraphic;
import de.bravonor.search.ui.camera.BarcodeProcessor;
import de.bravonor.search.ui.camera.CameraSourcePreview;
import de.bravonor.search.ui.camera.GraphicOverlay;

import app.model.BaseActivity2;
import app.model.LabelEntry;
import app.model.NcfCode;
import app.model.ResultCallback;
import app.model.SelectionListener;

import app.model2.CostCenter;
import app.model2.GeContent;

import app.data.SqliteBackupHelper;

import state.AppState;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import de.bravonor.search.ui.camera.CameraSource;
import de.bravonor.search.ui.camera.ScaleListener;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

public class Editselected_Geraete extends BaseActivity2 implements ResultCallback {
    /**
     * The trailing comma separates the class name from the message in every log line built with
     * this prefix.
     */
    private static final String TAG = Editselected_Geraete.class.getSimpleName() + ",";
    private TextView titleView;
    private SqliteBackupHelper dbHelper = null;
    private ListView deviceListView = null;// geraet Liste
    private ExpandableListView groupListView = null;
    private DeviceCursorAdapter2 deviceAdapter = null; // geraet adapter
    private DeviceTreeAdapter groupAdapter = null;
    private Cursor deviceCursor = null;
    private Cursor groupCursor = null;
    /**
     * Null means single-pick mode, where a row tap or scan finishes the activity. A non-null list
     * means multi-select mode, with OK button, edit_ row layouts and the filter count label.
     */
    private ArrayList<Integer> selectedDevices = null;// ausgewählte Geräte
    private LinearLayout listLayout = null;
    private LinearLayout treeLayout = null;
    private LinearLayout searchLayout = null;
    private EditText searchText = null;
    private TextView filterCountView = null;
    /**
     * When true, OK may return an empty selection. Otherwise an empty list only shows a toast.
     */
    private boolean showSettings = false;
    private boolean showContainer = false;
    /**
     * When true, the list queries keep only rows with Leistungsgeraet = 0. The tree adapter gets
     * the flag through setIncludeAll.
     */
    private boolean dayDevicesOnly = false;
    /**
     * Shows the vehicle switch button and makes finishWithTransition play the slide animation.
     */
    private boolean showDeviceMenu = false;

    // QR scanner
    private LinearLayout scanLayout = null;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    /**
     * True from startBarcodeScanner until closeBarcodeScanner. The scan button uses it to toggle
     * between the two.
     */
    private boolean scanning = false;
    private Context appContext = null;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Set only while scanning, so onTouchEvent forwards pinch gestures to the camera zoom only
     * then.
     */
    private ScaleGestureDetector scaleDetector;
    private CameraSourcePreview cameraPreview;
    /**
     * Set from the "TRANSFER" extra. onResume starts a DeviceInTransferTask only when it is true.
     */
    private boolean transferMode = false;
    /**
     * Filled from the ArrayList result that the transfer task hands to barcodeListener. onResult
     * reads it to warn about selected devices that are in transfer.
     */
    public ArrayList<LabelEntry> transferDevices = null;


    /**
     * Reacts only to the keyboard's search action. It hides the keyboard and rebuilds the list
     * filtered by the typed text. It returns true for every action id, so the editor never runs
     * its default handling.
     */
    final TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textv, int actionid, KeyEvent event) {
            if (actionid == EditorInfo.IME_ACTION_SEARCH) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textv.getWindowToken(), 0);
                    setDataAdapter(searchText.getText().toString(), false);
                } catch (Exception e) {
                }
            }
            return true;
        }
    };

    /**
     * Only reports whether the camera permission is already granted. It does not ask for it.
     */
    private Boolean checkCameraPermission() {
        return AppUtils.hasPermissions(this, Manifest.permission.CAMERA);
    }


    /**
     * Attached only in single-pick mode. A row tap stores the row's id as the "ID" extra and
     * closes with RESULT_OK.
     */
    SelectionListener deviceSelectListener = new SelectionListener() {
        //Übergibt die ausgewählte Geräte ID als Ergebnis und beendet die Activity
        @Override
        public void onItemSelected(Integer dlg, boolean isrouter, Object value) {
            putResultId((Integer) value);
            setResult(Activity.RESULT_OK, getIntent());
            finishWithTransition();
        }
    };

    /**
     * Can be called when no scan is running. Then only the flag and title are reset, because the
     * camera part is guarded by the cameraSource check. Clearing cameraSource makes the next
     * startBarcodeScanner build a new source.
     */
    private void closeBarcodeScanner() {
        try {
            scanning = false;
            titleView.setText(R.string.title_geraetesearch);

            if (cameraSource != null) {
                try {
                    cameraPreview.stop();
                    scaleDetector = null;

                    scanLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("bau-mobil", TAG + "Unable to Close camera source.", e);
                }

                cameraSource = null;
            }
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "CloseBarcodeScanner:", e);
        }

    }

    /**
     * Order matters here. The selected-only list and scan area are shown first. The overlay is
     * looked up before createCameraSource, because the barcode processor is built with it. The
     * scale detector is created last, so it wraps whatever cameraSource holds after the start
     * attempt.
     */
    private void startBarcodeScanner() {
        // Read out the list (filtered) data
        setDataAdapter(null, true);

        // A second call while a camera source exists only refreshes the list and leaves the
        // running preview alone.
        if (cameraSource != null)
            return;

        cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);
        titleView.setText(R.string.title_geraetescan);

        createCameraSource(true, false);
        startCameraSource();

        scaleDetector = new ScaleGestureDetector(appContext, new ScaleListener(cameraSource));

        scanning = true;
    }

    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        barcodeDetector = new BarcodeDetector.Builder(appContext).build();

        BarcodeProcessor processor = new BarcodeProcessor(graphicOverlay, barcodeListener, "GE");

        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(processor).build());

        // isOperational is false while the detector's native parts are not yet present on the
        // device. The code only logs this and still builds the camera source.
        if (!barcodeDetector.isOperational()) {
            Log.w("bau-mobil", TAG + "Detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            appContext.registerReceiver(null, lowstorageFilter);
        }

        CameraSource.CameraSourceBuilder builder = new CameraSource.CameraSourceBuilder(appContext, barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        cameraSource = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).build();
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);

        // Runs on every onResume as well. With no scanner open, cameraSource is null and nothing
        // happens. On an IOException the source is released and cleared, so a later scan starts
        // from scratch.
        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("bau-mobil", TAG + "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    // Empfängt gescannte Barcodes, NFC-Codes und die Liste der Geräte im Transfer
    private ResultCallback barcodeListener = new ResultCallback() {
        // Tells its three inputs apart by exact class, so subclasses of these types fall through.
        // A Barcode gives displayValue, with the nine characters of the fixed marker dropped when
        // the value starts with it. An NcfCode gives its code and a toast. An ArrayList replaces
        // transferDevices and leaves code null, so no lookup follows.
        @Override
        public void onResult(Object result) {
            String code = null;
            boolean isQr = true;

            try {
                if (result != null) {
                    if (result.getClass() == Barcode.class) {
                        code = ((Barcode) result).displayValue;
                        Log.d("bau-mobil", TAG + ":" + ((Barcode) result).displayValue);
                        if (code.startsWith("$$$C2M$$$"))
                            code = ((Barcode) result).displayValue.substring(9);
                    } else {
                        if (result.getClass() == NcfCode.class) {
                            code = ((NcfCode) result).getCode();
                            isQr = false;
                            AppUtils.showToast(appContext, R.string.notif_ncf_code_erkannt);
                        } else {
                            if (result.getClass() == ArrayList.class) {
                                transferDevices = (ArrayList<LabelEntry>) result;
                            }
                        }
                    }

                    // Codes of three characters or fewer are ignored, e.g. "ab1" is skipped while
                    // "1234" is looked up.
                    if (code != null && code.length() > 3) {
                        CostCenter device = AppState.getDatabase().findCostCenter(code);

                        // Only cost centers of kind "GE" are accepted. Any other match, or no
                        // match, is dropped without feedback.
                        if (device != null && "GE".equals(device.kind)) {
                            // Single-pick mode ends the activity on the first valid scan, with the
                            // id in the "ID" extra.
                            if (selectedDevices == null) {
                                putResultId(device.getId());
                                setResult(Activity.RESULT_OK, getIntent());
                                finishWithTransition();
                            } else {
                                // A device already in the selection is not added twice. It only
                                // produces the "already scanned" toast.
                                if (selectedDevices.contains(device.getId()) == false) {
                                    selectedDevices.add(device.getId());
                                    // A final copy is needed so the Runnable can read the flag.
                                    // True keeps the scan area and the selected-only list. An NFC
                                    // hit passes false and shows the full list.
                                    final boolean isScanned = isQr;
                                    // The vibration and list rebuild are posted to the UI thread,
                                    // so this callback may be reached from a non-UI thread such as
                                    // the detector's.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtils.vibrate2(appContext);
                                            setDataAdapter(null, isScanned);
                                        }
                                    });
                                } else {
                                    AppUtils.showToast(appContext, R.string.notif_qr_scan_exist);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("bau-mobil", TAG + " Barcode onValueChangedListner:" + e.getMessage());
                Log.d("bau-mobil", TAG + " Barcode onValueChangedListner:" + e.getStackTrace().toString());
            }
        }
    };
    /**
     * Definiert das Klickverhalten der Menü-Buttons.
     */
    final View.OnClickListener menuClickListener = new View.OnClickListener() {
        // Every button vibrates first. All buttons except scan close a running scanner before
        // acting, so the camera is released before finishing or switching views.
        @Override
        public void onClick(View v) {
            int id = v.getId();

            AppUtils.vibrate2(v.getContext());

            switch (id) {
                case R.id.MENU_OK_BUTTON:
                    closeBarcodeScanner();
                    // Rejects a missing list, and an empty list unless showSettings is set. E.g.
                    // with showSettings false and zero devices the toast appears and the activity
                    // stays open.
                    if (getSelectedDevices() == null || ((showSettings == false) && (getSelectedDevices().size() <= 0))) {
                        AppUtils.showToast(Editselected_Geraete.this, R.string.select_NoGeraete);
                    } else {
                        // Writes the list into the launching intent before it is returned with
                        // setResult.
                        setSelectedDevices(getSelectedDevices());
                        setResult(RESULT_OK, getIntent());
                        finishWithTransition();
                    }
                    break;
                case R.id.MENU_BACK_BUTTON:
                    closeBarcodeScanner();
                    setResult(RESULT_CANCELED, getIntent());
                    finishWithTransition();
                    break;
                case R.id.MENU_SEARCH_BUTTON:
                    closeBarcodeScanner();
                    toggleSearchView();
                    break;
                case R.id.MENU_SCAN_BUTTON:
                    // The same button starts or stops scanning, depending on the flag.
                    if (scanning == false) {
                        startBarcodeScanner();
                        checkCameraPermission();
                    } else {
                        closeBarcodeScanner();
                    }
                    break;
                case R.id.MENU_SWITCH_BUTTON:
                    closeBarcodeScanner();
                    // closeBarcodeScanner has just cleared scanning, so false is passed here and
                    // the view toggles between list and tree.
                    switchListView(scanning);
                    break;
                case R.id.MENU_SWITCH_FAHRZEUG:
                    // Result code 1 is Activity.RESULT_FIRST_USER, distinct from RESULT_OK (-1)
                    // and RESULT_CANCELED (0), so the caller can recognise a switch to vehicles.
                    setResult(1, getIntent());
                    finishWithTransition();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Always shows the flat list and hides the tree. The cursor is chosen as follows: non-empty
     * filter text gives matches plus selected rows; no text with isScanned gives only the selected
     * devices; otherwise all devices. A new adapter is built over that cursor each time.
     */
    private void setDataAdapter(String filterstring, boolean isScanned) {
        treeLayout.setVisibility(View.GONE);    // ganze TreeView ListView
        listLayout.setVisibility(View.VISIBLE);// ganze DeviceView
        try {
            if (isScanned == true) {
                scanLayout.setVisibility(View.VISIBLE);
            } else {
                scanLayout.setVisibility(View.GONE);
            }

            // The previous device cursor is closed before the field is overwritten. Without this,
            // each rebuild would leave a cursor open.
            closeListCursors();

            // Filter query der Liste
            if (filterstring != null && filterstring.length() > 0) {
                deviceCursor = queryFilteredCursor(filterstring, getSelectedDevices(), dayDevicesOnly);
            } else {
                if (isScanned == true) {
                    deviceCursor = querySelectedCursor(getSelectedDevices());
                } else {
                    deviceCursor = queryDeviceCursor(dayDevicesOnly);
                }
            }

            // Runs before the adapter is built, so the count label follows selectedDevices even if
            // the adapter setup below fails.
            updateFilterCount();

            int[] itemLayout1 = {R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer};
            String[] from1 = {"GeraeteBezeichnung", "_id"};

            // Multi-select uses the edit_ row layouts, single-pick uses the plain ones. The sort
            // setting picks the number-first or name-first variant of each.
            int deviceItem;
            if (selectedDevices != null)
                if (AppState.getSettings().isSortGeraetByNumber())
                    deviceItem = R.layout.edit_geraete_item;
                else
                    deviceItem = R.layout.edit_geraete_bezeichnungfirst_item;
            else if (AppState.getSettings().isSortGeraetByNumber())
                deviceItem = R.layout.geraete_item;
            else
                deviceItem = R.layout.geraete_bezeichnungfirst_item;
            // list Adapter für Item auflistung
            deviceAdapter = new DeviceCursorAdapter2(this, deviceItem, deviceCursor, from1, itemLayout1, selectedDevices, filterstring);

            // Row taps finish the activity only in single-pick mode. The selection listener is
            // always attached, so selection changes reach onResult.
            if (selectedDevices == null)
                deviceAdapter.addRowListener(deviceSelectListener);

            deviceAdapter.addSelectionListener(this);
            deviceListView.setAdapter(deviceAdapter);
        } catch (Exception e) {
            // Any failure is only logged, and the list view keeps its previous adapter.
            Log.e("bau-mobil", "SetDataAdapter: " + e.getMessage());
        }
    }

    /**
     * Shows the grouped tree instead of the flat list. The group cursor is closed and re-queried
     * on each call. The row layout is chosen by the same mode and sort rules as in setDataAdapter.
     */
    private void setTreeDataAdapter() {
        listLayout.setVisibility(View.GONE);
        treeLayout.setVisibility(View.VISIBLE);
        scanLayout.setVisibility(View.GONE);

        if (groupCursor != null) {
            if (groupCursor.isClosed() == false)
                groupCursor.close();
        }
        groupCursor = queryGroupCursor();

        int[] listGroup = {R.id.grouplisttext};
        String[] filter_listGroup = {"GeraeteGroup"};

        int[] itemLayout1 = {R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer};
        String[] from1 = {"GeraeteBezeichnung", "_id"};

        int deviceItem;

        if (selectedDevices != null)
            if (AppState.getSettings().isSortGeraetByNumber())
                deviceItem = R.layout.edit_geraete_item;
            else
                deviceItem = R.layout.edit_geraete_bezeichnungfirst_item;
        else if (AppState.getSettings().isSortGeraetByNumber())
            deviceItem = R.layout.geraete_item;
        else
            deviceItem = R.layout.geraete_bezeichnungfirst_item;

        groupAdapter = new DeviceTreeAdapter(this, groupCursor, R.layout.baumobil_expandable_list_item_1, filter_listGroup, listGroup, deviceItem, from1, itemLayout1, selectedDevices);
        // The adapter gets the dayDevicesOnly flag through its setIncludeAll setter.
        groupAdapter.setIncludeAll(dayDevicesOnly);

        if (selectedDevices == null)
            groupAdapter.addItemListener(deviceSelectListener);

        groupAdapter.addSelectionListener(this);
        groupListView.setAdapter(groupAdapter);
    }

    /**
     * overridePendingTransition must follow finish() to apply to this exit. The slide runs only
     * when the activity was opened with the device menu flag.
     */
    private void finishWithTransition() {
        this.finish();
        if (showDeviceMenu) {
            // Apply activity transition
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    }

    /**
     * In multi-select the label shows the selection size filled into the FilterCount string. In
     * single-pick it is blank.
     */
    private void updateFilterCount() {
        if (selectedDevices != null) {
            filterCountView.setText(String.format(getResources().getString(R.string.label_FilterCount), String.valueOf(selectedDevices.size())));
        } else
            filterCountView.setText("");
    }

    /**
     * The id goes into the launching intent, which is then passed to setResult. The caller
     * therefore gets back its own extras plus "ID".
     */
    private void putResultId(Integer devicedId) {
        // return device id information
        getIntent().putExtra("ID", devicedId);
    }

    /**
     * Replaces the field and mirrors it into the intent's "SELECTEDGERAET" extra that is returned
     * with RESULT_OK.
     */
    private void setSelectedDevices(ArrayList<Integer> selectedGerateArray) {
        selectedDevices = selectedGerateArray;
        getIntent().putIntegerArrayListExtra("SELECTEDGERAET", selectedDevices);
    }

    // Suche & Anzeigen der Suchleiste
    private void toggleSearchView() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (searchLayout.getVisibility() == View.GONE) {
            listLayout.setVisibility(View.GONE);
            treeLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchText.setText("");
            searchText.setFocusableInTouchMode(true);            //bring in focus
            searchText.requestFocus();
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchLayout.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            setDataAdapter(null, false);
        }
    }

    /**
     * Views are looked up again by id. The local searchLayout refers to the same view as the
     * field.
     */
    private void switchListView(boolean scanMode) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ListViewLayout);
        LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchlayout);
        TextView switchButton = (TextView) findViewById(R.id.MENU_SWITCH_BUTTON);

        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
        }

        // With the list visible and no scan, it switches to the tree. In every other case it shows
        // the list, or starts the scanner in scan mode. The button then shows the label and icon
        // of the view it will switch to next.
        if (linearLayout.getVisibility() == View.VISIBLE && scanMode == false) {
            setTreeDataAdapter();
            switchButton.setText(R.string.btn_list);
            switchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_icon, 0, 0);
        } else {
            switchButton.setText(R.string.btn_gruppe);
            switchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.editbox_icon, 0, 0);
            if (scanMode == true) {
                startBarcodeScanner();
            } else {
                setDataAdapter(null, false);
            }
        }
    }

    /**
     * Closes only the device list cursor. The group cursor is closed in setTreeDataAdapter.
     */
    public void closeListCursors() {
        if (deviceCursor != null)
            if (deviceCursor.isClosed() == false)
                deviceCursor.close();

    }

    /**
     * Returns one row per Geraete_Art. The rowid of one row in that group is aliased to _id,
     * because Android cursor adapters need an _id column.
     */
    public Cursor queryGroupCursor() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String SelectTable = "SELECT Geraete_Art as " + "GeraeteGroup" + " ,rowid  as _id From Geraete group by  Geraete_Art";

        Cursor c = db.rawQuery(SelectTable, null);
        return c;
    }

    /**
     * The cost-center id doubles as _id, so the adapters and selection lists work with device
     * numbers. Rows are sorted by number or by name, depending on the device sort setting.
     */
    public Cursor queryDeviceCursor(boolean dayDevicesOnly) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result;
        String SelectTable;

        SelectTable = "SELECT Geraete.ID_Kostenstelle AS _id ,Geraete.Bezeichnung as " + "GeraeteBezeichnung, IsContainer FROM  Geraete ";
        if (dayDevicesOnly)
            SelectTable += " WHERE Leistungsgeraet= 0 ";
        if (AppState.getSettings().isSortGeraetByNumber()) {
            SelectTable += " ORDER BY Geraete.ID_Kostenstelle";
        } else
            SelectTable += " ORDER BY GeraeteBezeichnung";

        result = db.rawQuery(SelectTable, null);

        return result;
    }

    /**
     * Joins two SELECTs. Devices whose name or id text contains the key get Selected 0, and every
     * selected device gets Selected 1. A selected device that also matches appears in both parts,
     * because UNION only merges identical rows. E.g. key "12" matches ids 120 and 312 and any name
     * containing "12".
     */
    public Cursor queryFilteredCursor(String searchKey, ArrayList<Integer> selectedStuffId, boolean dayDevicesOnly) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query;
        Cursor result;
        String realsearch = "%" + searchKey + "%";
        String realselected = "%" + searchKey + "%";
        StringBuilder nonselectedStr;
        String[] filter_columns = new String[]{realsearch, realselected};

        query = "SELECT Geraete.ID_Kostenstelle AS _id ,Geraete.Bezeichnung as " + "GeraeteBezeichnung,0 as Selected, IsContainer FROM   Geraete WHERE (GeraeteBezeichnung like ? or CAST(_id AS TEXT) like ?)";

        if (dayDevicesOnly) {
            query += " AND Leistungsgeraet= 0 ";
        }

        query += " UNION ";

        // The selected ids are written into the IN list directly, since they are Integers, e.g.
        // [5, 17] becomes "5,17".
        query += "SELECT Geraete.ID_Kostenstelle AS _id ,Geraete.Bezeichnung as " + "GeraeteBezeichnung,1 as Selected, IsContainer FROM  Geraete WHERE  _id in (";
        nonselectedStr = new StringBuilder();
        if (selectedStuffId != null && selectedStuffId.isEmpty() == false) {
            for (Integer stuffId : selectedStuffId) {
                if (nonselectedStr.length() > 0)
                    nonselectedStr.append(",");
                nonselectedStr.append(stuffId.toString());
            }
        } else {
            // With no selection, -1 keeps "IN ()" valid SQL, and this part returns nothing unless
            // a device has id -1.
            nonselectedStr.append("-1");
        }

        query += nonselectedStr;
        query += ")";

        // Sorting by Selected puts matches (0) before the selected block (1). The secondary order
        // follows isSortByNumber, a different setting from the isSortGeraetByNumber used in
        // queryDeviceCursor.
        if (AppState.getSettings().isSortByNumber()) {
            query += " ORDER BY Selected, Geraete.ID_Kostenstelle";
        } else
            query += " ORDER BY Selected, " + "GeraeteBezeichnung";

        // Both ? placeholders get the same %key% pattern, one for the name and one for the id cast
        // to text.
        result = db.rawQuery(query, filter_columns);

        return result;
    }

    public ArrayList<Integer> getSelectedDevices() {
        return selectedDevices;
    }

    /**
     * Same statement as the second half of queryFilteredCursor: only the selected devices, with -1
     * standing in for an empty list, and no bound arguments.
     */
    public Cursor querySelectedCursor(ArrayList<Integer> selectedStuffId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder nonselectedStr;
        Cursor result;
        String query = "";


        query += "SELECT Geraete.ID_Kostenstelle AS _id ,Geraete.Bezeichnung as " + "GeraeteBezeichnung,1 as Selected, IsContainer FROM  Geraete WHERE  _id in (";
        nonselectedStr = new StringBuilder();
        if (selectedStuffId != null && selectedStuffId.isEmpty() == false) {
            for (Integer StuffId : selectedStuffId) {
                if (nonselectedStr.length() > 0)
                    nonselectedStr.append(",");

                nonselectedStr.append(StuffId.toString());
            }
        } else {
            nonselectedStr.append("-1");
        }

        query += nonselectedStr;
        query += ")";

        if (AppState.getSettings().isSortByNumber())
            query += " ORDER BY Selected, Geraete.ID_Kostenstelle";
        else
            query += " ORDER BY Selected, " + "GeraeteBezeichnung";

        result = db.rawQuery(query, null);

        return result;
    }

    /**
     * Closes the device cursor when the object is garbage collected. The JVM gives no fixed time
     * for that.
     */
    @Override
    protected void finalize() throws Throwable {
        // cleanup
        closeListCursors();
        super.finalize();
    }

    @Override
    public void onResult(Object result) {
        // Adapters pass the full current selection list, which replaces the field. For each
        // in-transfer entry whose code is selected, a warning toast naming the device is shown for
        // 6000 ms.
        selectedDevices = (ArrayList<Integer>) result;
        if (transferDevices != null) {
            for (LabelEntry labelEntry : transferDevices) {
                if (selectedDevices.contains(labelEntry.code)) {
                    GeContent device = AppState.getDatabase().getDevice(labelEntry.code);
                    String message = MessageFormat.format(appContext.getResources().getString(R.string.DialogGeraetInTransfer), device.toString());
                    AppUtils.showToastText(appContext, message, R.drawable.toastbackground_warning, 6000);
                }
            }
        }
        // Refreshes the count label after every selection change coming from the adapters.
        updateFilterCount();
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_CANCELED, whatever was selected.
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.edit_selectedgeraete_list);


            // All queries in this class go through this helper's readable database.
            dbHelper = AppState.getDatabase().getDatabase();

            deviceListView = (ListView) findViewById(R.id.SelectedGeraete_GeraetelistView);
            groupListView = (ExpandableListView) findViewById(R.id.SelectedGeraete_GeraeteTreelistView);
            listLayout = (LinearLayout) findViewById(R.id.ListViewLayout);
            treeLayout = (LinearLayout) findViewById(R.id.TreeViewLayout);
            scanLayout = (LinearLayout) findViewById(R.id.QRViewLayout);
            // The scan area and search bar start hidden. Only the chosen list view is shown after
            // setup.
            scanLayout.setVisibility(View.GONE);
            searchLayout = (LinearLayout) findViewById(R.id.searchlayout);
            searchLayout.setVisibility(View.GONE);
            searchText = (EditText) findViewById(R.id.editgeraet_searchtxt);
            searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchText.setHint(R.string.searchlabel_Geraet);
            searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchText.setOnEditorActionListener(searchEditorListener);
            // The application context is used for the camera, detector, toasts and vibration,
            // rather than this activity.
            appContext = this.getApplicationContext();
            filterCountView = (TextView) findViewById(R.id.FilterCount);

            Button filterBtn = (Button) findViewById(R.id.edit_geraete_filter_btn);
            // Applies the typed text as a filter, like the keyboard search action, then hides the
            // keyboard.
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDataAdapter(searchText.getText().toString(), false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                }
            });


            // GET Persitance
            // ===============================
            if (savedInstanceState == null) { // new Start
                Bundle extras = new Bundle();
                Intent intent = getIntent();

                selectedDevices = intent.getIntegerArrayListExtra("SELECTEDGERAET");
                if (intent.hasExtra("SETTINGS"))
                    showSettings = true;
                if (intent.hasExtra("TRANSFER"))
                    transferMode = true;

                if (intent.hasExtra("CONTAINER"))
                    showContainer = true;
                dayDevicesOnly = intent.getExtras().getBoolean("TAGESGERAETEONLY", false);
                showDeviceMenu = intent.getExtras().getBoolean("GERAETEMENU", false);
            } else {
                if (savedInstanceState.containsKey("SelectedGeraete"))
                    selectedDevices = savedInstanceState.getIntegerArrayList("SelectedGeraete");

                dayDevicesOnly = savedInstanceState.getBoolean("TAGESGERAETEONLY", false);
                showSettings = savedInstanceState.getBoolean("SETTINGS", false);
                showContainer = savedInstanceState.getBoolean("CONTAINER", false);
                showDeviceMenu = savedInstanceState.getBoolean("GERAETEMENU", false);
            }

            // Runs before the title and list are set up, so the label shows the count restored or
            // passed in.
            updateFilterCount();

            titleView = (TextView) findViewById(R.id.SelectedGeraete_Title);

            TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
            backButton.setOnClickListener(menuClickListener);

            TextView okButton = (TextView) findViewById(R.id.MENU_OK_BUTTON);
            // The OK button exists only in multi-select mode. In single-pick a tap or scan ends
            // the activity itself.
            if (selectedDevices != null) {
                okButton.setOnClickListener(menuClickListener);
            } else {
                TableRow row = (TableRow) findViewById(R.id.MenuRow);
                row.removeView(okButton);
            }

            TextView searchButton = (TextView) findViewById(R.id.MENU_SEARCH_BUTTON);
            searchButton.setOnClickListener(menuClickListener);

            TextView switchButton = (TextView) findViewById(R.id.MENU_SWITCH_BUTTON);
            switchButton.setOnClickListener(menuClickListener);

            TextView scanButton = (TextView) findViewById(R.id.MENU_SCAN_BUTTON);
            TableRow row = (TableRow) findViewById(R.id.MenuRow);

            // Without camera permission or Play services, the scan button is removed from the menu
            // row.
            if (checkCameraPermission() == false || AppUtils.isPlayServicesAvailable(this) == false) {
                row.removeView(scanButton);
            } else {
                scanButton.setOnClickListener(menuClickListener);
            }

            // Single-pick mode starts on the full flat list. Multi-select calls switchListView
            // with false, so it opens the tree or the list depending on the list layout's current
            // visibility.
            if (selectedDevices == null) {
                titleView.setText(R.string.title_geraetesearch);
                row = (TableRow) findViewById(R.id.MenuRow);
                row.removeView(okButton);
                setDataAdapter(null, false);
            } else {
                switchListView(scanning);
            }

            // The vehicle switch button is shown and wired only when the caller asked for the
            // device menu.
            if (showDeviceMenu) {
                TextView switchVehicleButton = (TextView) findViewById(R.id.MENU_SWITCH_FAHRZEUG);
                switchVehicleButton.setVisibility(View.VISIBLE);
                switchVehicleButton.setOnClickListener(menuClickListener);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false tells the system not to open its own search UI, so only the in-page
        // search bar toggles.
        toggleSearchView();
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Saves the same keys that onCreate reads back on recreation. The selection is written
        // only in multi-select mode, so a restored single-pick screen stays single-pick.
        try {
            super.onSaveInstanceState(outBundle);

            if (selectedDevices != null)
                outBundle.putIntegerArrayList("SelectedGeraete", selectedDevices);

            outBundle.putBoolean("TAGESGERAETEONLY", dayDevicesOnly);
            outBundle.putBoolean("SETTINGS", showSettings);
            outBundle.putBoolean("CONTAINER", showContainer);
            outBundle.putBoolean("GERAETEMENU", showDeviceMenu);
        } catch (Exception e) {
            Log.d("bau-mobil", TAG + "onSaveInstanceStat" + e.getMessage());
            Log.d("bau-mobil", TAG + "onSaveInstanceStat" + e.getStackTrace().toString());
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
    protected void onDestroy() {
        // Releases the camera held by a scanner that is still open when the activity is destroyed.
        if (cameraSource != null)
            cameraSource.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // Stops the preview, turns off NFC foreground dispatch and hides the keyboard while
            // the screen is not in front. Any failure is only logged.
            super.onPause();

            if (cameraPreview != null)
                cameraPreview.stop();

            if (AppUtils.hasNfcFeature(this) && AppUtils.isNfcEnabled(this))
                AppUtils.disableNfcDispatch(this);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        } catch (Exception e) {
            Log.d("bau-mobil", TAG + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // The transfer list is fetched again on every resume. Its result arrives later in
        // barcodeListener as an ArrayList.
        if (transferMode) {
            DeviceInTransferTask task;

            task = new DeviceInTransferTask(appContext, barcodeListener);
            task.execute();
        }

        // Foreground NFC dispatch sends tag intents to this activity, where onNewIntent handles
        // them.
        if (AppUtils.hasNfcFeature(this) && AppUtils.isNfcEnabled(this))
            AppUtils.enableNfcDispatch(this);
        // Restarts the preview stopped in onPause, if a scanner was open.
        startCameraSource();
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A discovered tag is wrapped in an NcfCode and goes through the same lookup as a scanned
        // barcode.
        if (intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            barcodeListener.onResult(new NcfCode(intent));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While scanning, pinch gestures go to the zoom detector. The event counts as handled if
        // the detector or the default handling consumed it.
        ScaleGestureDetector detector = scaleDetector;
        if (detector != null) {
            boolean b = detector.onTouchEvent(event);
            return b || super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

}
