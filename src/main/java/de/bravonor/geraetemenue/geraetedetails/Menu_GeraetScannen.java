/*
 * Shows a grid menu of actions for one selected device or vehicle, whose id comes from the "ID"
 * intent extra or from saved state. When no id above zero is known, onCreate at once opens the
 * device search with request code 7. Its result comes back through onActivityResult, which can
 * switch between device search (7) and vehicle search (8), writes the chosen cost center into the
 * action-bar header and loads the device details into AppState. onResume rebuilds the grid
 * adapter, and grid clicks use selectedId to build the intent for the target screen.
 */
package de.bravonor.geraetemenue.geraetedetails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.MenuButtonAdapter;
import app.devicedetails.OperatingHoursDialog;
import app.model.MenuItem3;
import app.model.MenuItemList;
import app.model.ResultCallback;
import app.model2.CostCenter;
import app.model2.DetailedContent;
import app.task.GetDeviceTermsTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.Editselected_Fahrzeuge;
import de.bravonor.search.Editselected_Geraete;

import state.AppState;

public class Menu_GeraetScannen extends AppCompatActivity implements ResultCallback {

    /**
     * Prefix for every log message from this class, ending in a comma so the message text follows
     * directly.
     */
    private static final String logTag = Menu_GeraetScannen.class.getSimpleName() + ",";

    /**
     * Carries the selected id under key "ID" so that onSaveInstanceState can hand it back to
     * onCreate when the activity is recreated.
     */
    private Bundle currentConfig;
    /**
     * Set in onCreate only when the default display is wider than tall, so it stays false for
     * portrait and square displays.
     */
    private boolean landscape;

    MenuButtonAdapter adapter = null;
    GridView gridView;
    /**
     * Id of the chosen device or vehicle: 0 before onCreate, and -1 when the intent has no "ID".
     * Any value of 0 or less means nothing is selected yet.
     */
    private int selectedId = 0;

    private TextView headerTitle = null;
    private TextView headerGeraet = null;

    /**
     * Static application context assigned in onCreate. The click listener and
     * showOperatingHoursDialog read it, so both depend on onCreate having run first.
     */
    public static Context appContext;


    /**
     * Handles taps on grid buttons, each of which carries its MenuItem3 as the view tag. An
     * enabled item opens the screen built from its item id and selectedId, and nothing opens if
     * that intent is null. A disabled item acts only when its id is 467, which shows the
     * operating-hours dialog. Exceptions are logged and not rethrown.
     */
    final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                AppUtils.vibrate2(appContext);

                MenuItem3 item = ((MenuItem3) v.getTag());
                if (item.getEnabled()) {
                    Intent intent = AppUtils.buildScreenIntent(v.getContext(), item.getItemId(), selectedId);
                    if (intent != null) {
                        // CLEAR_TOP removes the activities above an existing instance of the
                        // target, so repeated taps do not stack copies of the same screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }
                } else {
                    if(item.getItemId()==467) {
                        showOperatingHoursDialog();
                    }
                }
            } catch (Exception ex) {
                Log.e("bau-mobil", logTag + "Geraete Menu Click:" + ex.getLocalizedMessage());
            }
        }
    };



    /**
     * Handles the fixed toolbar buttons. Back closes the menu. Both search buttons start their
     * search with a null preselection and the GERAETEMENU flag, using request code 8, which
     * onActivityResult treats like code 7 on success.
     */
    final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            AppUtils.vibrate2(v.getContext());
            Intent intent;
            switch (viewId) {
                case R.id.MENU_BACK_BUTTON:
                    finish();
                    break;
                case R.id.SEARCH_GERAET_BUTTON:

                    intent = new Intent(Menu_GeraetScannen.this, Editselected_Geraete.class);
                    intent.putIntegerArrayListExtra("SELECTEDGERAET",null);
                    intent.putExtra("GERAETEMENU",true);
                    startActivityForResult(intent, 8);
                    Menu_GeraetScannen.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    break;
                case R.id.SEARCH_FAHRZEUG_BUTTON:

                    intent = new Intent(Menu_GeraetScannen.this, Editselected_Fahrzeuge.class);
                    intent.putIntegerArrayListExtra("SELECTEDFAHRZEUG",null);
                    intent.putExtra("GERAETEMENU",true);
                    startActivityForResult(intent, 8);
                    Menu_GeraetScannen.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

                    break;
            }
        }
    };


    /**
     * Builds a new item list from the settings' extra menu items on every call. Because onResume
     * calls it, the grid reflects the current settings each time the menu becomes visible.
     */
    private void setupAdapter() {

        MenuItemList items = new MenuItemList(AppState.getSettings().getExtraMenuItems(), this);

        adapter = new MenuButtonAdapter(getBaseContext(), R.layout.main_button_layout, items, itemClickListener);
        gridView.setAdapter(adapter);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.geraeteerfassung_menu_geraet);

            // Stored before any click listener can fire, because both listeners read this static
            // field.
            Menu_GeraetScannen.appContext = getApplicationContext();

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            ActionBar header = getSupportActionBar();
            header.setBackgroundDrawable(getResources().getDrawable(R.drawable.baumobilheader));

            View headerGroup = inflater.inflate(R.layout.geraetescanmenu_header, null);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            header.setCustomView(headerGroup, lp);
            // ORing with the current options keeps the existing flags and adds the custom header
            // view.
            header.setDisplayOptions(header.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

            headerTitle = ((TextView) headerGroup.findViewById(R.id.HeaderTitle));
            headerTitle.setText(R.string.main_GeraeteScannen);
            headerGeraet = ((TextView) headerGroup.findViewById(R.id.HeaderGeraet));
            // Uses -1 as the default, so a missing extra counts as "nothing selected" in the check
            // further down.
            selectedId = getIntent().getIntExtra("ID", -1);


            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display.getWidth() > display.getHeight()) {
                landscape = true;
            }

            gridView = ((GridView) findViewById(R.id.geraetebuttons_grid_view));
            ((TextView) findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(buttonClickListener);
            ((TextView) findViewById(R.id.SEARCH_GERAET_BUTTON)).setOnClickListener(buttonClickListener);
            ((TextView) findViewById(R.id.SEARCH_FAHRZEUG_BUTTON)).setOnClickListener(buttonClickListener);

            // On a fresh start the bundle records the intent's "ID" with default 0. On recreation
            // the saved bundle replaces it and restores selectedId, so a device picked through
            // search survives a rotation.
            currentConfig = new Bundle();
            if (savedInstanceState == null) {
                currentConfig.putInt("ID", getIntent().getExtras().getInt("ID", 0));
            } else {
                if (savedInstanceState.containsKey("CurrentConfig")) {
                    currentConfig = savedInstanceState.getBundle("CurrentConfig");
                    selectedId = currentConfig.getInt("ID", -1);
                }
            }

            // With no valid id (for example a missing extra, which gives -1), the device search
            // opens right away with request code 7. If that search is cancelled, onActivityResult
            // closes this menu.
            if (selectedId <= 0) {
                Intent intent = new Intent(Menu_GeraetScannen.this, Editselected_Geraete.class);
                intent.putIntegerArrayListExtra("SELECTEDGERAET",null);
                intent.putExtra("GERAETEMENU",true);
                startActivityForResult(intent, 7);
                Menu_GeraetScannen.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }


        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + ex.getMessage());
        }
    }



    /**
     * Shows OperatingHoursDialog as a fragment tagged "editbetriebstunden", sized from the
     * DialogMinWidth dimension. This activity is its result callback, and that callback's onResult
     * is empty.
     */
    private void showOperatingHoursDialog() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            appContext.getResources().getDisplayMetrics();

            int width =  appContext.getResources().getDimensionPixelSize(R.dimen.DialogMinWidth);
            // The height uses the same dimension times 1, so the dialog is square. For example,
            // 300 px gives 300 × 300.
            int height =  1*appContext.getResources().getDimensionPixelSize(R.dimen.DialogMinWidth);

            OperatingHoursDialog dialog = OperatingHoursDialog.newInstance(appContext, width, height);
            dialog.setResultCallback(this);
            dialog.show(ft, "editbetriebstunden");
        }catch(Exception ex){
            Log.e("bau-mobil", logTag + "editbetriebstunden:" + ex.getMessage()  );
        }
    }


    /**
     * Fetches the details for selectedId with GetDeviceTermsTask, passing the id both to the
     * constructor and to execute. A non-null result becomes AppState.currentDevice. A null result
     * shows a network-error toast and closes the menu.
     */
    public void loadDeviceDetails() {
        new GetDeviceTermsTask(this, selectedId, new ResultCallback() {

            @Override
            public void onResult(Object result) {
                if (result != null) {
                    AppState.currentDevice = (DetailedContent) result;
                } else {

                    AppUtils.showToastWithGravity(Menu_GeraetScannen.this,R.string.error_Dataserver_network_error, R.drawable.toastbackground_warning, 1);
                    finish();
                }
            }
        }).execute(selectedId);
    }

    /**
     * Result callback for the operating-hours dialog; its results are ignored.
     */
    @Override
    public void onResult(Object result) {

    }

    @Override
    protected void onResume() {
        // Rebuilds the grid adapter before the base resume, on every return to this screen.
        setupAdapter();
        super.onResume();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the current selectedId, not the one from onCreate, so a selection made later
        // through search is kept.
        currentConfig.putInt("ID", selectedId);
        outState.putBundle("CurrentConfig", currentConfig);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Request codes 7 (device search) and 8 (vehicle search) both return the picked id in the
        // "ID" extra.
        if (resultCode == RESULT_OK) {
            if (requestCode == 7 || requestCode == 8) {

                selectedId = data.getExtras().getInt("ID");
                // The cost center is looked up with "???" as the second argument before the id is
                // checked.
                CostCenter geraet = AppState.getDatabase().getCostCenter(selectedId, "???");

                // The header and details update only for a positive id. Kind "FA" shows the
                // vehicle icon, and any other kind shows the excavator icon.
                if (selectedId > 0) {
                    headerGeraet.setText(geraet.toString());
                    if("FA".equals(geraet.kind)) {
                        headerGeraet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fahrzeug, 0, 0, 0);
                    }else{
                        headerGeraet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bagger, 0, 0, 0);
                    }

                    loadDeviceDetails();
                }

            }
        } else if (resultCode == 1) {

            // Result code 1 switches to the other search: a device search (7) leads to the vehicle
            // search (8) and the reverse. Each is started with the request code the other branch
            // expects, so the user can toggle back and forth any number of times.
            if (requestCode == 7) {
                Intent intent = new Intent(Menu_GeraetScannen.this, Editselected_Fahrzeuge.class);
                intent.putIntegerArrayListExtra("SELECTEDFAHRZEUG",null);
                intent.putExtra("GERAETEMENU",true);
                startActivityForResult(intent, 8);
                Menu_GeraetScannen.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }else if (requestCode == 8) {
                Intent intent = new Intent(Menu_GeraetScannen.this, Editselected_Geraete.class);
                intent.putIntegerArrayListExtra("SELECTEDGERAET",null);
                intent.putExtra("GERAETEMENU",true);
                startActivityForResult(intent, 7);
                Menu_GeraetScannen.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }

        } else if (resultCode == RESULT_CANCELED) {

            // A cancelled search closes the menu only when no device has been chosen yet. With an
            // earlier selection, the menu stays on it.
            if(selectedId<=0) {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
