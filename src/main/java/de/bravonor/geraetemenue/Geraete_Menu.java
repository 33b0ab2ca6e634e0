/*
 * Device menu screen. On each resume it rebuilds a grid of buttons from the device menu items in
 * settings, then calls AppUtils.sendTransferDevices. Clicking a button opens the screen for that
 * item's id when the item is enabled, and the back button opens the main menu and finishes this
 * activity. onCreate stores the application context in the static appContext, which the click
 * listener uses.
 */
package de.bravonor.geraetemenue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.adapter.MenuButtonAdapter;

import app.model.BaseActivity;
import app.model.MenuItemList;
import app.model.MenuItem3;

import state.AppState;

public class Geraete_Menu extends BaseActivity {

    private static final String logPrefix = Geraete_Menu.class.getSimpleName() + ",";
    MenuButtonAdapter menuAdapter = null;
    private boolean isLandscape;
    GridView gridView;

    final View.OnClickListener itemClickListener = new View.OnClickListener() {

        public void onClick(final View view) {

            try {
                AppUtils.vibrate2(appContext);
                final int id = view.getId();
                // Ignores the counter button. Every other button must carry a MenuItem3 tag, and
                // any exception, such as a tag of another type, is only logged.
                if (id != R.id.btn_counter) {
                    final MenuItem3 item = (MenuItem3) view.getTag();
                    if (item.getEnabled()) {
                        final Intent intent = AppUtils
                                .buildScreenIntent(view.getContext(), item.getItemId(),
                                        0);
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else {
                        item.getItemId();
                    }
                }
            } catch (Exception e) {
                Log.e("bau-mobil", logPrefix + "Geraete Menu Click:" + e.getLocalizedMessage());
            }
        }
    };

    @Override
    public void refreshMenu() {
        try {
            // The adapter is null until the first onResume builds it, so a refresh before then
            // does nothing.
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("baumobil", "RefreshMenu: " + e.getMessage());
        }
    }

    private void setupAdapter() {

        // Builds a new list on each call, so settings changed since the last resume are shown.
        MenuItemList geraeteMenuList = new MenuItemList(AppState.getSettings().getGeraeteMenuItems(), this);
        menuAdapter = new MenuButtonAdapter(this.getBaseContext(), R.layout.main_button_layout, geraeteMenuList,
                itemClickListener);
        gridView.setAdapter(menuAdapter);

    }


    public void openMainMenu() {

        final Intent intent = AppUtils.buildScreenIntent(Geraete_Menu.this, 1, 0);
        // setFlags replaces all earlier flags with CLEAR_TOP alone. This menu then finishes, so it
        // is removed from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);

    }

    final View.OnClickListener backClickListener = new View.OnClickListener() {

        public void onClick(final View view) {
            final int id = view.getId();
            AppUtils.vibrate2(view.getContext());
            if (id == R.id.MENU_BACK_BUTTON) {
                openMainMenu();
            }
        }

    };

    /**
     * Static and set in onCreate. itemClickListener uses it for vibration, so it must be set
     * before any click arrives.
     */
    public static Context appContext;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geraeteerfassung_menu);
        appContext = getApplicationContext();
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // Detects landscape by comparing display width with height; equal sides count as portrait.
        if (display.getWidth() > display.getHeight()) {
            isLandscape = true;
        }
        gridView = (GridView) findViewById(R.id.geraetebuttons_grid_view);
        // back button
        ((TextView) findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(backClickListener);

    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {

        // Rebuilds the grid and sends the device transfer before super.onResume runs.
        setupAdapter();

        AppUtils.sendTransferDevices(this);
        super.onResume();
    }


}
