/*
 * Hosts the detail tabs of AppState.currentDevice in a ViewPager2 backed by DetailsPagerAdapter,
 * with tab captions set by configureTab. It also acts as a broadcast hub: callers register
 * ResultCallbacks, and notifyListeners passes save-related events to all of them in order. On
 * save, a pending new name in currentDevice.signature is checked by EndDeviceCheckTask. When that
 * check returns true, the name is written to the database, moved into name and the title is
 * updated. Without a pending name, the clicked view itself is broadcast. onCreate keeps the launch
 * "ID" in configBundle, which is written to the instance state and restored from it.
 */
package de.bravonor.geraetemenue.geraetedetails;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.task.EndDeviceCheckTask;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.AppUtils.DialogButtons;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.Editselected_Fahrzeuge;
import de.bravonor.search.Editselected_Geraete;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import app.model.ResultCallback;

import app.model2.CostCenter;

import state.AppState;

import app.devicedetails.DetailsPagerAdapter;

/**
 * Used to host the different tabs in the details view
 */
public class GeraeteDetailsHost extends AppCompatActivity {
  /**
   * Log tag prefix, e.g. "GeraeteDetailsHost,".
   */
  private final static String                 logPrefix       = GeraeteDetailsHost.class.getSimpleName() + ",";

  private static File                         configFile      = null;


  
  /**
   * Registered callbacks in registration order, without duplicates; each one receives every
   * notifyListeners result.
   */
  protected List<ResultCallback>              listeners       = new LinkedList<ResultCallback>();
  private TabLayout            tabLayout;
  /**
   * Holds the launch "ID" and is stored in and restored from the instance state under
   * "CurrentConfig".
   */
  private Bundle                              configBundle;
  /**
   * Restored from "currentActivityData" when present; otherwise created in onCreate with currentId
   * taken from the intent.
   */
  private ActivitySavedConfiguration          savedConfiguration      = null;
  /**
   * VISIBLE means unsaved changes; exitScreen and the save handler read and reset it.
   */
  private TextView                    saveButton              = null;
  private ViewPager2                          pager;

  private TextView                    titleView;

  /**
   * Sets up the tab layout and the view pager.
   */
  private void setupPager() {

    Resources resources = getResources();
    pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
    pager.setAdapter(new DetailsPagerAdapter(this));

    // Set the text for each tab
    TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, false, true,
         GeraeteDetailsHost::configureTab);
    // Autorefresh is off and smooth scrolling on; attach links each pager page to a tab and calls
    // configureTab for each position.
    tabLayoutMediator.attach();
 
  }

  /**
   * Tab 0 is captioned as vehicle details when the current device's kind is "FA", and as device
   * details otherwise or when there is no current device. Tab 1 shows the photo/driver caption,
   * and any other position gets no text.
   */
  private static void configureTab(TabLayout.Tab tab, int position) {


    switch (position) {
      
    case 0: {
      CostCenter current = AppState.currentDevice;
      boolean isFahrzeug =  current != null && current.kind.equals("FA");
      int tabCaption = (isFahrzeug? R.string.header_fahrzeug_details : R.string.header_geraete_details);
      tab.setText(tabCaption);

      break;
    }

    case 1: {
      tab.setText(R.string.header_photo_driver);
      break;
    }

    }
  }


  // ----------------------------------------------------------------------------------------------------------------------------------------------------
  // listeners
  // ----------------------------------------------------------------------------------------------------------------------------------------------------

  public void exitScreen() {

    // With pending changes, "yes" finishes with result code 1 and a slide animation, while "no"
    // broadcasts the save button to the listeners. Without pending changes, the activity finishes
    // without setting a result.
    if(this.saveButton.getVisibility() == View.VISIBLE){
      AppUtils.showResourceDialog(this, R.string.exit_changedData_txt, DialogButtons.YESNO, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          if(which == DialogInterface.BUTTON_POSITIVE){
            GeraeteDetailsHost.this.setResult(1, getIntent());
            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
          }else
            notifyListeners(saveButton);
        }
      });
    }else{
      finish();
    }
  }

  /**
   * contains uses equals, so registering the same listener twice has no effect.
   */
  public void registerListener(ResultCallback listener) {
    if(!this.listeners.contains(listener)){
      this.listeners.add(listener);
    }

  }

  /**
   * Calls every listener synchronously on the caller's thread, in registration order.
   */
  protected void notifyListeners(Object result) {
    for (ResultCallback listener : this.listeners) {
      listener.onResult(result);
    }
  }

  // ----------------------------------------------------------------------------------------------------------------------------------------------------
  // UI clickListener
  // ----------------------------------------------------------------------------------------------------------------------------------------------------
  final View.OnClickListener clickListener = new View.OnClickListener() {

    public void onClick(final View v) {
      final int id = v.getId();
      AppUtils.vibrate2(v.getContext());
      switch (id) {
      case R.id.MENU_BACK_BUTTON:
        exitScreen();
        break;
      case R.id.MENU_CANCEL_BUTTON:
        exitScreen();
        break;
      case R.id.SEARCH_FAHRZEUG_BUTTON:
        final Intent intent = new Intent(GeraeteDetailsHost.this, Editselected_Fahrzeuge.class);
        // Request code 8 starts the vehicle picker and 7 the device picker, the same codes
        // GeraeteContainer uses.
        startActivityForResult(intent, 8);
        break;
      case R.id.SEARCH_GERAET_BUTTON:
        final Intent intent2 = new Intent(GeraeteDetailsHost.this, Editselected_Geraete.class);
        startActivityForResult(intent2, 7);
        break;

      case R.id.MENU_SAVE_BUTTON: {
        final String oldBezeichnung = AppState.currentDevice.signature;
        // A pending rename needs a signature of at least two characters; e.g. a single "A" takes
        // the else branch instead.
        if (oldBezeichnung != null && oldBezeichnung.length() > 1) {

          final ResultCallback que = new ResultCallback() {

            public void onResult(Object result) {
              if(result != null && result instanceof Boolean){
                // Only a true Boolean from the check applies the rename; false or other results
                // leave everything unchanged.
                if(saveButton != null && (Boolean)result){
                  saveButton.setVisibility(View.GONE);
                  // The third argument is true only when the device kind is "GE".
                  AppState.getDatabase().updateKostenstelleBezeichnung(AppState.currentDevice.getId(), AppState.currentDevice.signature, "GE".equals(AppState.currentDevice.kind));
                  AppState.currentDevice.name = AppState.currentDevice.signature;
                  // The signature is used up by copying it into name and clearing it, so the same
                  // rename is not sent again.
                  AppState.currentDevice.signature = null;
                  titleView.setText(AppState.currentDevice.toString());
                  // Listeners receive the Boolean true after the rename has been applied.
                  notifyListeners(result);
                }
              }
            }
          };
          // Checks the field "Bezeichnung" with the new name for the current device id and reports
          // to que.
          new EndDeviceCheckTask(GeraeteDetailsHost.this, "Bezeichnung", AppState.currentDevice.signature, que).execute(AppState.currentDevice.getId());

        }
        else {

          // Without a pending rename, listeners receive the clicked save view and handle saving
          // themselves.
          notifyListeners(v);

        }
        break;

      }
      default:
        break;
      }
    }
  };

  @Override
  public void onBackPressed() {
    exitScreen();
  }

  // ----------------------------------------------------------------------------------------------------------------------------------------------------
  // activity life cycle
  // ----------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Any setup failure, e.g. an intent without extras making getExtras() return null, is only
    // logged, and the pager may stay unset.
    try {
      setContentView(R.layout.geraete_detail_host);
      final TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
      backButton.setOnClickListener(clickListener);
      this.saveButton = (TextView) findViewById(R.id.MENU_SAVE_BUTTON);
      this.saveButton.setOnClickListener(clickListener);

      // setup action bar
      final ActionBar actionBar = getSupportActionBar();
      actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.baumobilheader));
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
      this.titleView = new TextView(actionBar.getThemedContext(), null, R.style.Baumobil_TextAppearance_Large);
      // The title comes from the database cost center of the current device, with the generic
      // device-details caption as a fallback.
      if(AppState.currentDevice != null){
        CostCenter container = AppState.getDatabase().getCostCenter(AppState.currentDevice.getId(), "???");
        titleView.setText(container.toString());
      }
      else
        this.titleView.setText(R.string.header_geraete_details);
      this.titleView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, actionBar.getThemedContext().getResources().getDisplayMetrics()));


      ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,  Gravity.CENTER_VERTICAL | Gravity.LEFT);
      actionBar.setCustomView(this.titleView);

      actionBar.setDisplayShowCustomEnabled(true);

      configBundle = new Bundle();
      // On a fresh start the ID comes from the intent extras, defaulting to 0.
      if(savedInstanceState == null){
        configBundle.putInt("ID", getIntent().getExtras().getInt("ID", 0));
      }
      else{

        // After recreation, the bundle saved by onSaveInstanceState replaces the fresh one.
        if(savedInstanceState.containsKey("CurrentConfig")){
          this.configBundle = savedInstanceState.getBundle("CurrentConfig");
        }
        if(savedInstanceState.containsKey("currentActivityData")){
          this.savedConfiguration = (ActivitySavedConfiguration) savedInstanceState.getParcelable("currentActivityData");
        }


      }
      // Falls back to a new configuration when none was restored, taking currentId from the
      // intent.
      if(this.savedConfiguration == null){
        this.savedConfiguration = new ActivitySavedConfiguration();
        this.savedConfiguration.currentId = getIntent().getExtras().getInt("ID", 0);
      }

      this.tabLayout = (TabLayout) findViewById(R.id.TabHostTabLayout);
      this.pager = (ViewPager2) findViewById(R.id.pager);
      this.setupPager();
    }
    catch (final Exception e) {

      Log.e("bau-mobil", logPrefix + e.getMessage());
    }

  }

  protected void onDestroy() {
    super.onDestroy();

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (event.getRepeatCount() == 0) {
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored so that onCreate can restore the bundle after the activity is recreated.
    outState.putBundle("CurrentConfig", this.configBundle);


  }

  @Override
  protected void onStop() {
    super.onStop();
  }


}
