/*
 * Hosts the settings screens as tabs and runs the editing session over the shared app settings.
 * onCreate begins editing before adding the tab activities. The tabs then call saveChanges,
 * exitActivity and returnToMain to end it. When settings are locked, saveChanges stores them only
 * if a valid server is set; otherwise dialog 0 asks whether to save anyway or drop the changes,
 * and either answer closes the screen. returnToMain saves without that check and jumps to the main
 * screen.
 */
package de.bravonor.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import app.model.BaseActivity4;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import state.AppState;

public class SettingsMain extends BaseActivity4
{
    private static final String logTag = SettingsMain.class.getSimpleName() + ",";

    /**
     * Set from getTabHost in onCreate; addTab depends on it.
     */
    TabHost tabHost;

    /**
     * Used only by the No button of dialog 0.
     */
    private void discardChanges()
    {
        // discard all changes
        AppState.getSettings().cancelSettings();
    }

    /**
     * Inflates settings_tabs_background and fills it with the label and icon to serve as a tab
     * indicator.
     */
    private static View createTabView( final Context context, final String text, final Drawable img ) {
        View view = LayoutInflater.from(context).inflate(R.layout.settings_tabs_background, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        ImageView tvImg = (ImageView)view.findViewById(R.id.tabsImage);
        tvImg.setImageDrawable(img);
        tv.setText(text);
        return view;
    }

    /**
     * The tag, custom indicator and intent content form one tab. Errors are logged per tab, so one
     * failing tab does not stop onCreate from adding the rest.
     */
    private void addTab(
            final String labelId, final Intent intent, final String text, final Drawable img) {
        try {
            final View tabView = createTabView(tabHost.getContext(),text, img);
            final TabHost.TabSpec tabSpec = tabHost.newTabSpec(labelId).setIndicator(tabView).setContent(intent);
            tabHost.addTab(tabSpec);
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logTag+e.getMessage());
        }
    }

    /**
     * Returns false only when settings are locked and no valid server is set; dialog 0 is then
     * shown, and callers must not close yet. An exception is logged and still returns true, so
     * callers close.
     */
    public boolean saveChanges()
    {
        try
        {
            // Locked settings count as pending changes, as the else branch shows.
            if(AppState.getSettings().isLocked())
            {
                if(!AppState.getSettings().hasValidServer())
                {
                    showDialog(0);
                    return false;
                }else{
                    AppState.getSettings().saveSettings();
                }
            }
            else  // No changes made
            {
                // Nothing to save, so the lock is just released.
                AppState.getSettings().unlockSettings();
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logTag+e.getMessage());
        }
        return true;
    }

    /**
     * Finishes with a fade only after saveChanges returns true; when it returns false, dialog 0
     * takes over.
     */
    public void exitActivity()
    {
        try
        {
            if (saveChanges())
            {
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logTag+e.getMessage());
        }
    }

    /**
     * Saves or unlocks like saveChanges, but without the server check or a dialog, then opens the
     * main screen.
     */
    public void returnToMain()
    {
        if(AppState.getSettings().isLocked())
        {
            AppState.getSettings().saveSettings();
        }
        else  // No changes made
        {
            AppState.getSettings().unlockSettings();
        }
        Intent intent = AppUtils.buildScreenIntent(getApplicationContext(), 1,0);
        // CLEAR_TOP removes the activities above an existing instance of the target from the back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    @Override
    public void onBackPressed()
    {
        exitActivity();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);
        try
        {
            this.tabHost = getTabHost();

            Resources res = getResources(); // Resource object to get Drawables
            String kolonne = res.getString(R.string.tab_Kolonne);
            String geraete = res.getString(R.string.tab_Geraete);
            String fahrzeuge = res.getString(R.string.tab_Fahrzeuge);
            String diverse = res.getString(R.string.tab_Diverse);
            String arbeitszeit = res.getString(R.string.tab_Arbeitszeiten);


            Drawable iconGroup = res.getDrawable(R.drawable.kolonne);
            Drawable iconD = res.getDrawable(R.drawable.ic_bulldozer);
            Drawable iconTrain = res.getDrawable(R.drawable.ic_vehicle_van_small);
            Drawable iconDiverse= res.getDrawable(R.drawable.ic_tool_hammer_gears);
            Drawable iconArbeitszeit= res.getDrawable(R.drawable.ic_clock_gear);

            // The editing session starts before any tab activity is added; saveChanges,
            // returnToMain and discardChanges end it.
            AppState.getSettings().beginEditing();

            addTab("tab_kolonne", new Intent().setClass(this, SettingsKolonne.class), kolonne , iconGroup);

            // The device tab is left out when getRecordType() is 9 or isGeraeteErfassung() is
            // true, so the indexes of the later tabs shift down by one.
            if((AppState.getSettings().getRecordType() != 9) && (!AppState.getSettings().isGeraeteErfassung()))
                addTab("tab_geraete", new Intent().setClass(this, SettingsGeraete.class), geraete, iconD);

            addTab("tab_fahrzeuge", new Intent().setClass(this, SettingsFahrzeuge.class), fahrzeuge , iconTrain);
            addTab("tab_diverse", new Intent().setClass(this, SettingsDiversen.class), diverse, iconDiverse);

            addTab("tab_connection", new Intent().setClass(this, SettingsArbeitszeiten.class), arbeitszeit, iconArbeitszeit);

            // Index 0 is always the SettingsKolonne tab.
            tabHost.setCurrentTab(0);
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logTag+" "+e.getMessage());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 appears when saveChanges finds locked settings without a valid server.
        switch(id) {
            case 0:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.save_changedData_txt)
                        .setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Yes saves anyway and reopens the main screen with NEW_TASK and
                                // NO_HISTORY added to CLEAR_TOP.
                                AppState.getSettings().saveSettings();
                                Intent intent = AppUtils.buildScreenIntent(getApplicationContext(), 1,0);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.fade_in,  R.anim.shrink_fade_out_center);
                            }
                        })
                        .setNegativeButton(R.string.DialogNo, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User declined saving: drop the changes
                                discardChanges();
                                finish();
                                overridePendingTransition(R.anim.fade_in,  R.anim.shrink_fade_out_center);
                            }
                        })
                        .create();
        }

        // Ids other than 0 get no dialog.
        return null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop() {
        try
        {
            // Exceptions from the base onStop are swallowed.
            super.onStop();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Saves on the first back key event. The result is ignored, and the key still reaches the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // User is leaving the SettingsMain view
            saveChanges();
        }
        return super.onKeyDown(keyCode, event);
    }

}
