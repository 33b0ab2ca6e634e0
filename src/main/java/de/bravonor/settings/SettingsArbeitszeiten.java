/*
 * Lets the user edit working hours through hour and minute wheels, the minute step of the minute
 * wheels, and a list of break blocks shown one per page in a ViewPager. Edits go straight into the
 * shared settings from AppState. The activity itself keeps only a running total of rounded break
 * durations, the index of the shown block in a parcelable configuration object, and limits loaded
 * from the database in onCreate. Wheel changes reach the settings through applyWheelValue,
 * deferred until a drag ends, and block edits come back through onResult, which recomputes the
 * total. The OK button runs validatePauses before handing control back to the parent SettingsMain,
 * which must host this activity.
 */
package de.bravonor.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

import app.adapter.TimeWheelAdapter;
import app.adapter.TimeWheelsPagerAdapter;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import kankan.wheel.widget.WheelView;

import app.model.SlowScroller;
import app.model.TimeOfDay;
import app.model.BaseActivity2;
import app.model.ResultCallback;

import app.model2.BreakPeriod;

import state.AppState;

/**
 * Aktivity zum Einstellen der Arbeitszeiten. Dabei ruft sie direkt die initialen Werte aus {@link state.AppState} ab und verändert diese direkt.
 * Aus {@link app.model.ResultCallback} wird die Methode <code>onResult()</code> ausgewertet.
 */
public class SettingsArbeitszeiten extends BaseActivity2 implements ResultCallback {

    /**
     * Class name plus a comma, put in front of messages logged under the "bau-mobil" tag.
     */
    private static final String LOG_PREFIX = SettingsArbeitszeiten.class.getSimpleName() +",";
    /**
     * Set to this activity in onCreate; toasts and string lookups in the validators and the header
     * display go through it, so those need onCreate to have run first.
     */
    private static Context appContext = null;

    /**
     * Upper limit for the summed break time, read from the database in onCreate; a total above it
     * turns the header red and makes validatePauses fail.
     */
    private static double maxPause = 0.0d;
    /**
     * Lower limit for the rounded duration of a single block, checked in validateBlock.
     */
    private static double minPause = 0.0d;
    /**
     * Pager adapter over the settings' break period list; it is notified after blocks are added or
     * removed so the pages match the list.
     */
    private TimeWheelsPagerAdapter blockAdapter = null;
    private Button pauseButton = null;
    private LinearLayout pauseBlockLayout = null;
    /**
     * Sum of getRoundedDuration over all break periods; recomputed from scratch in onCreate,
     * onResult and after a delete instead of being adjusted step by step.
     */
    private double totalPause = 0.0d;
    /**
     * Formats hour values with two decimals, e.g. 0.5 as 0.50, for the header and for the list of
     * allowed durations in toasts.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    /**
     * Break durations allowed by the database; both a single block and the total are compared
     * against this list.
     */
    private ArrayList<Double> allowedPauses = null;

    /**
     * True while a wheel is being dragged; the change listener then skips applying values, so the
     * settings are updated once at the end of the drag instead of on every tick.
     */
    private boolean wheelScrolling = false;

    SettingsMain settingsMain;

    /**
     * Holds currentBlockPos, the index of the shown block or -1 when there is none, and survives
     * recreation through onSaveInstanceState.
     */
    private ActivitySavedConfiguration savedConfiguration;

    /**
     * Kept as fields so refreshWheels can give both minute wheels a new adapter when the minute
     * step changes.
     */
    WheelView fromMinutesWheel;
    WheelView toMinutesWheel;

    /**
     * One adapter instance is shared by the start and end minute wheels.
     */
    private TimeWheelAdapter minuteAdapter;
    private ViewPager pager;

    /**
     * Registered on the hour and minute wheels; it brackets a drag so intermediate positions are
     * ignored.
     */
    WheelScrollListener wheelScrollListener = new WheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheelView) {
            wheelScrolling = true;
        }

        @Override
        public void onScrollingFinished(WheelView wheelView) {
            wheelScrolling = false;
            // The final position is applied here, because changes during the drag were suppressed
            // by the flag.
            applyWheelValue(wheelView);
        }
    };

    /**
     * Handles the previous, next and delete buttons of the break block area; any other view id
     * falls through without effect.
     */
    final View.OnClickListener blockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            AppUtils.vibrate2(view.getContext());
            if(id != R.id.deleteBlock) {
                if (id != R.id.nextBlock) {
                    if (id == R.id.prevBlock) {
                        // Moving back stops at index 0; on the first block a toast is shown
                        // instead of moving.
                        if (savedConfiguration.currentBlockPos > 0) {
                            savedConfiguration.currentBlockPos--;
                            pager.setCurrentItem(savedConfiguration.currentBlockPos, true);
                            return;
                        }
                        AppUtils.showToast(SettingsArbeitszeiten.appContext, R.string.first_Timeblock);
                        return;
                    }
                    return;
                }
                // Advancing only happens when the current block passes validateBlock. Past the end
                // of the list a new block starting at the previous block's end is appended while
                // fewer than two exist, otherwise the index is clamped to the last block. Example:
                // one block at pos 0 → pos 1 equals size 1, so a block beginning at block 0's end
                // is added; two blocks at pos 1 → pos 2 is reset to 1.
                if (validateBlock(savedConfiguration.currentBlockPos)) {
                    savedConfiguration.currentBlockPos++;
                    if (savedConfiguration.currentBlockPos < AppState.getSettings().getBreakPeriods().size()) {
                        BreakPeriod pb = (BreakPeriod) AppState.getSettings().getBreakPeriods().get(savedConfiguration.currentBlockPos);
                    } else {
                        if (AppState.getSettings().getBreakPeriods().size() < 2) {
                            AppState.getSettings().getBreakPeriods().add(new BreakPeriod(savedConfiguration.currentBlockPos, ((BreakPeriod) AppState.getSettings().getBreakPeriods().get(savedConfiguration.currentBlockPos - 1)).end));
                            blockAdapter.notifyDataSetChanged();
                        } else {
                            savedConfiguration.currentBlockPos = AppState.getSettings().getBreakPeriods().size() - 1;
                        }
                        blockAdapter.notifyDataSetChanged();
                    }
                }
                // Runs whether or not validation passed, scrolling the pager to the resulting
                // index.
                updatePauseDisplay(savedConfiguration.currentBlockPos, true);
                return;
            }
            // The confirmation dialog with id 7, built in onCreateDialog, is only offered when at
            // least one block exists.
            if (AppState.getSettings().getBreakPeriods().size() > 0) {
                SettingsArbeitszeiten.this.showDialog(7);
            }
        }
    };

    /**
     * Handles back, OK and the button that starts break capture.
     */
    final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            AppUtils.vibrate2(view.getContext());
            if (id != R.id.MENU_BACK_BUTTON) {
                if (id != R.id.MENU_OK_BUTTON) {
                    // Swaps the button for the block area; validateBlock on an empty list inserts
                    // a first block starting at the work start time, which is why the adapter is
                    // notified afterwards.
                    if (id == R.id.btn_pausenerfassung) {
                        pauseButton.setVisibility(View.GONE);
                        pauseBlockLayout.setVisibility(View.VISIBLE);
                        validateBlock(savedConfiguration.currentBlockPos);
                        blockAdapter.notifyDataSetChanged();
                        updatePauseDisplay(savedConfiguration.currentBlockPos, true);
                    }
                } else if (validatePauses()) {
                    settingsMain.returnToMain();
                }
            } else {
                settingsMain.exitActivity();
            }
        }
    };

    /**
     * Removes the block at currentBlockPos, recomputes totalPause from the remaining blocks,
     * renumbers them from 0 and selects the first block. The header is refreshed even when nothing
     * was removed.
     */
    private void deleteCurrentBlock() {
        if(AppState.getSettings().getBreakPeriods().remove((BreakPeriod) AppState.getSettings().getBreakPeriods().get(savedConfiguration.currentBlockPos))){

            blockAdapter.notifyDataSetChanged();
            totalPause = 0.0;
            Iterator it = AppState.getSettings().getBreakPeriods().iterator();
            while(it.hasNext()){
                totalPause += ((BreakPeriod) it.next()).getRoundedDuration();
            }
            AppState.getSettings().getBreakPeriods().renumberFrom(0);
            // Net effect of these steps: index 0 when blocks remain, -1 when the list is empty,
            // e.g. deleting the only block leaves -1 so updatePauseDisplay does not touch the
            // pager.
            savedConfiguration.currentBlockPos = 0;
            savedConfiguration.currentBlockPos--;
            if (savedConfiguration.currentBlockPos < 0) {
                if (AppState.getSettings().getBreakPeriods().size() == 0) {
                    savedConfiguration.currentBlockPos = -1;
                } else {
                    savedConfiguration.currentBlockPos = 0;
                }
            }
        }
        updatePauseDisplay(savedConfiguration.currentBlockPos, true);
    }

    /**
     * Binds the pager to the block adapter and keeps currentBlockPos in step with swipes.
     */
    private void setupPager(){
        pager = (ViewPager) findViewById(R.id.WheelContainerPager);
        try {
            pager.getAdapter();
            // Scroller des ViewPagers per Reflection durch SlowScroller ersetzen
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            SlowScroller scroll;
            scroll = new SlowScroller(pager.getContext());
            scroller.set(pager, scroll);
        }catch(NoSuchFieldException ex){

        }catch(IllegalArgumentException ex){

        } catch(IllegalAccessException ex){

        }

        // Starts on page 0 without animation; onCreate later moves to the restored or initial
        // block.
        pager.setAdapter(blockAdapter);
        pager.setCurrentItem(0,false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // An offset of 0 means a page has come to rest; the header is refreshed without
                // moving the pager again, since it is already there.
                if (arg1 == 0 && savedConfiguration.currentBlockPos != arg0) {
                    savedConfiguration.currentBlockPos = arg0;
                    updatePauseDisplay(savedConfiguration.currentBlockPos, false);
                }

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Only records the index; the header refresh is left to onPageScrolled.
                if (savedConfiguration.currentBlockPos != arg0) {
                    savedConfiguration.currentBlockPos = arg0;
                }

            }
        });
    }
    /**
     * Stores the new minute step, builds a new minute adapter for it and reselects the start and
     * end minutes through the new adapter's valueToIndex, since the old positions belong to the
     * previous adapter.
     */
    private void refreshWheels(int newDuration){
        AppState.getSettings().setMinStep(newDuration);
        minuteAdapter = new TimeWheelAdapter(this, AppState.getSettings().getMinStep());
        fromMinutesWheel.setViewAdapter(minuteAdapter);
        toMinutesWheel.setViewAdapter(minuteAdapter);
        toMinutesWheel.setCurrentItem(minuteAdapter.valueToIndex(AppState.getSettings().getEndTime().getMinute()));
        fromMinutesWheel.setCurrentItem(minuteAdapter.valueToIndex(AppState.getSettings().getStartTime().getMinute()));
    }

    /**
     * Writes the total break time into the header, appending the block count when there is more
     * than one block, colors the whole text red when the total exceeds maxPause, and with moveto
     * set scrolls the pager to block imodel. A negative imodel skips the pager step, and any
     * exception is only logged.
     */
    private void updatePauseDisplay(int imodel,boolean moveto){
        try
        {
            TextView testView = (TextView) findViewById(R.id.PausenZeitenBlockHeader);
            StringBuilder str = new StringBuilder(decimalFormat.format(totalPause));
            StringBuilder info = new StringBuilder(MessageFormat.format(appContext.getString(R.string.format_GesPause), str.toString()));
            if(AppState.getSettings().getBreakPeriods().size() > 1){
                info.append(" (").append(String.valueOf(AppState.getSettings().getBreakPeriods().size())).append(" ").append(appContext.getString(R.string.label_Bloecke)).append(")");
            }
            testView.setText(info.toString(), TextView.BufferType.SPANNABLE);
            if(totalPause > maxPause){
                Log.i("bau-mobil", "Settings Pausenzeiten /Max:" + String.valueOf(totalPause + "/" + String.valueOf(maxPause)));
                ((Spannable)testView.getText()).setSpan(new ForegroundColorSpan(Color.RED), 0, info.length(), 33);
            }
            // The get call guards the index: an index beyond the list throws and ends in the catch
            // block after the header was already updated.
            if(imodel >= 0) {
                BreakPeriod item = (BreakPeriod) AppState.getSettings().getBreakPeriods().get(imodel);
                if(item != null) {
                    if (moveto) {
                        pager.setCurrentItem(imodel, true);
                    }
                }
            }
        }catch(Exception ex){
            Log.e("bau-mobil", String.valueOf(new StringBuilder(String.valueOf(LOG_PREFIX)).append("ShowMitarbeiterData :").append(ex.getLocalizedMessage())));
        }
    }

    /**
     * Checks the block at pos and reports problems by toast. An empty list gets a first block
     * starting at the work start time and returns false so the user edits it first. Otherwise
     * false when the rounded duration is below minPause or the block lies outside the work time; a
     * duration missing from allowedPauses only shows a toast and still returns true. Any exception
     * yields false.
     */
    private boolean validateBlock(int pos){
        try {
            if (AppState.getSettings().getBreakPeriods().size() == 0) {
                AppState.getSettings().getBreakPeriods().add(new BreakPeriod(0, AppState.getSettings().getStartTime()));
                blockAdapter.notifyDataSetChanged();
                pager.setAdapter(blockAdapter);
                savedConfiguration.currentBlockPos = 0;
                return false;
            }
            // Keeps currentBlockPos within 0..1, matching the two-block limit of the next handler.
            if(savedConfiguration.currentBlockPos < 0 || savedConfiguration.currentBlockPos > 1){
                savedConfiguration.currentBlockPos = 0;
            }
            BreakPeriod mab = (BreakPeriod)AppState.getSettings().getBreakPeriods().get(pos);
            if(mab == null){
                return true;
            }else {
                if (mab.getRoundedDuration() < minPause) {
                    AppUtils.showToastText(appContext, MessageFormat.format(appContext.getResources().getString(R.string.validating_Pausenblock_Minvalues), Double.valueOf(minPause)), R.drawable.toastbackground, 6);
                    return false;
                }else if (mab.begin.getDecimalHours() < AppState.getSettings().getStartTime().getDecimalHours() || mab.end.getDecimalHours() > AppState.getSettings().getEndTime().getDecimalHours()) {
                    AppUtils.showToastText(appContext, MessageFormat.format(appContext.getResources().getString(R.string.validating_PausenBlock), new Object[]{AppState.getSettings().getStartTime().toString() + "-" + AppState.getSettings().getEndTime().toString()}), R.drawable.toastbackground, 6);
                    return false;
                } else {
                    boolean found = false;
                    // Looks for the block's rounded duration among the allowed values.
                    for (Double pause : allowedPauses) {
                        if(pause == mab.getRoundedDuration()) {
                            found = true;
                            break;
                        }
                    }
                    if(found == false){
                        // The toast lists only the positive allowed values, comma separated and
                        // formatted with two decimals.
                        StringBuilder pausenlist = new StringBuilder();
                        for (Double pause : allowedPauses) {
                            if(pause > 0) {
                                if (pausenlist.length() > 0) {
                                    pausenlist.append(",");
                                }
                                pausenlist.append(decimalFormat.format(pause));
                            }
                        }
                        AppUtils.showToastText(appContext, MessageFormat.format(appContext.getResources().getString(R.string.validating_Pause_NotinList), pausenlist.toString()), R.drawable.toastbackground, 6);
                    }
                    return true;
                }
            }
        }catch(Exception ex) {
           Log.e("bau-mobil", LOG_PREFIX + "Mitarbeiter ValidatePausenBlock:" + ex.getMessage());
            return false;
        }
    }
    /**
     * Validates each block in order and moves the pager to the first one that fails. Then a total
     * above maxPause is rejected, and finally the summed durations, converted from minutes to
     * hours and rounded to two decimals, must appear in allowedPauses. Exceptions are logged and
     * the method falls through to true.
     */
    private boolean validatePauses(){
        try {
            double pauseMinutes = 0;
            for (int i = 0; i < AppState.getSettings().getBreakPeriods().size(); i++) {
                if (validateBlock(i) == false) {
                    pager.setCurrentItem(i);
                    return false;

                } else {
                    pauseMinutes = pauseMinutes + ((BreakPeriod)AppState.getSettings().getBreakPeriods().get(i)).getDurationMinutes();
                }
            }
            // Uses totalPause, the sum of rounded durations, not the minutes summed in the loop
            // above.
            if (totalPause > maxPause) {
                AppUtils.showToastText(appContext, MessageFormat.format(appContext.getResources().getString(R.string.validating_Pausenblock_Maxvalues), decimalFormat.format(maxPause)), R.drawable.toastbackground, 6);
                return (false);
            }
            // Example: 50 minutes → 50 / 60 * 100 = 83.33, rounded to 83, divided by 100 gives
            // 0.83.
            Double minpause_std = Math.round(pauseMinutes / 60.0d * 100.0d) / 100.0d;
            boolean found = false;
            for (Double pause : allowedPauses) {
                // Double.equals needs an exact match, so the database value must equal the rounded
                // figure, e.g. 0.75 for 45 minutes.
                if(pause.equals(minpause_std)) {
                    found = true;
                    break;
                }
            }
            if(found== false) {
                StringBuilder pausenlist = new StringBuilder();
                for (Double pause : allowedPauses) {
                    if(pause > 0) {
                        if (pausenlist.length() > 0) {
                            pausenlist.append(",");
                        }
                        pausenlist.append(decimalFormat.format(pause));
                    }
                }
                AppUtils.showToastText(appContext, MessageFormat.format(appContext.getResources().getString(R.string.validating_Pause_NotinList),pausenlist.toString()),R.drawable.toastbackground,6);
                return(false);
            }
        }catch(Exception ex){
            Log.e("bau-mobil", LOG_PREFIX + ex.getMessage());
        }
        return true;
    }

    /**
     * Maps a wheel's current item to the value the settings expect and passes it with the wheel id
     * to onWheelChanged. Minute wheels convert the index through their TimeWheelAdapter; the step
     * wheel, whose items start at 1, adds 1, rebuilds the minute wheels and reports the step
     * itself; any other wheel, such as the hour wheels starting at 0, passes its index unchanged.
     */
    private void applyWheelValue(WheelView wheelView) {
        int value = -1;
        int wheelId = wheelView.getId();
        try {
            if (wheelId == R.id.wheel_from_minutes) {
                value = ((TimeWheelAdapter) wheelView.getViewAdapter()).indexToValue(wheelView.getCurrentItem());
            } else if (wheelId == R.id.wheel_pause) {
                refreshWheels(wheelView.getCurrentItem() + 1);
                AppState.getSettings().onWheelChanged(wheelView.getId(), wheelView.getCurrentItem() + 1);
            } else if (wheelId != R.id.wheel_to_minutes) {
                value = wheelView.getCurrentItem();
            } else {
                value = ((TimeWheelAdapter) wheelView.getViewAdapter()).indexToValue(wheelView.getCurrentItem());
            }
            // The step wheel leaves value at -1 because it was already reported above.
            if (value >= 0) {
                AppState.getSettings().onWheelChanged(wheelId, value);
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", LOG_PREFIX + ex.getMessage());
        }
    }

    /**
     * Receives results through the callback handed to the block adapter; only a BreakPeriod result
     * recalculates totalPause and refreshes the header, without moving the pager.
     */
    @Override
    public void onResult(Object obj) {
        try {
            if (obj != null) {
                if (obj instanceof BreakPeriod) {
                    totalPause = 0.0;
                    Iterator it = AppState.getSettings().getBreakPeriods().iterator();
                    while (it.hasNext()) {
                        totalPause += ((BreakPeriod) it.next()).getRoundedDuration();
                    }
                    updatePauseDisplay(savedConfiguration.currentBlockPos, false);
                }
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", LOG_PREFIX + ex.getMessage());
        }
    }

    /**
     * Hands control to the parent's exitActivity; with no parent nothing happens, and exceptions
     * are swallowed.
     */
    @Override
    public void onBackPressed() {
        try{
            if(settingsMain != null){
                settingsMain.exitActivity();
            }
        }catch(Exception ex){
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds the layout, loads limits and allowed durations, computes the initial total, builds the
     * block adapter over the shared list and wires wheels and buttons. blockAdapter must exist
     * before setupPager, and appContext before any header update.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_arbeitszeiten);
        appContext = this;
        // A parent is required, since it is cast to SettingsMain and used by the menu and back
        // handlers; without one finish is requested.
        if (getParent() == null) {
            this.finish();
        }
        settingsMain = (SettingsMain) getParent();
        totalPause = 0.0;
        try {
            maxPause = AppState.getDatabase().getMaxPause();
            minPause = AppState.getDatabase().getMinPause();
            Iterator it = AppState.getSettings().getBreakPeriods().iterator();
            while (it.hasNext()) {
                totalPause += ((BreakPeriod) it.next()).getRoundedDuration();
            }
            allowedPauses = AppState.getDatabase().getPauseValues();
            appContext = this;
            // The adapter gets this activity as its result callback and a full-day range from 0.0
            // to 24.00.
            blockAdapter = new TimeWheelsPagerAdapter(getSupportFragmentManager(), appContext, AppState.getSettings().getBreakPeriods(), this, new TimeOfDay(0.0), new TimeOfDay(24.00));
            pauseButton = (Button) findViewById(R.id.btn_pausenerfassung);
            pauseBlockLayout = (LinearLayout) findViewById(R.id.PausenZeitenBlock);
            // The block area is hidden entirely when break capture is off; otherwise existing
            // blocks are shown directly, or only the button that starts capture when there are
            // none.
            if (AppState.getSettings().isPausenzeitenErfassung() == true) {
                pauseButton.setOnClickListener(this.menuClickListener);
                if(blockAdapter.getCount() > 0) {
                    pauseButton.setVisibility(View.GONE);
                    pauseBlockLayout.setVisibility(View.VISIBLE);
                }else{
                    pauseButton.setVisibility(View.VISIBLE);
                    pauseBlockLayout.setVisibility(View.GONE);
                }
            }else {
                pauseButton.setVisibility(View.GONE);
                pauseBlockLayout.setVisibility(View.GONE);
            }
            setupPager();
            savedConfiguration = new ActivitySavedConfiguration();
            // A fresh start selects block 0 when blocks exist; after recreation the saved position
            // is read from the bundle key also used in onSaveInstanceState.
            if (savedInstanceState == null) {
                if (blockAdapter.getCount() > 0) {
                    this.savedConfiguration.currentBlockPos = 0;
                    updatePauseDisplay(0, false);
                }
            }else{
                if (savedInstanceState.containsKey("currentActivityData")) {
                    savedConfiguration = (ActivitySavedConfiguration)savedInstanceState.getParcelable("currentActivityData");
                }
            }
            View wheelLayout = this.findViewById(R.id.ArbeitszeitenInclude);
            WheelView wheelHoursStart = (WheelView) wheelLayout.findViewById(R.id.wheel_from_hour);
            wheelHoursStart.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
            wheelHoursStart.setCyclic(true);
            wheelHoursStart.setCurrentItem(AppState.getSettings().getStartTime().getHour());
            TextView ctrl_pause = (TextView) wheelLayout.findViewById(R.id.textViewPause);
            // One change listener serves all wheels and is silenced during drags through
            // wheelScrolling.
            OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheelView, int i, int j)
                {
                    if (wheelScrolling == false) {

                        applyWheelValue(wheelView);
                    }
                }
            };
            wheelHoursStart.addChangingListener(wheelListener);
            wheelHoursStart.addScrollingListener(wheelScrollListener);
            fromMinutesWheel = (WheelView) wheelLayout.findViewById(R.id.wheel_from_minutes);
            minuteAdapter = new TimeWheelAdapter(this, AppState.getSettings().getMinStep());
            fromMinutesWheel.setViewAdapter(minuteAdapter);
            fromMinutesWheel.setCurrentItem(minuteAdapter.valueToIndex(AppState.getSettings().getStartTime().getMinute()));
            fromMinutesWheel.setCyclic(true);
            fromMinutesWheel.addScrollingListener(wheelScrollListener);
            fromMinutesWheel.addChangingListener(wheelListener);
            WheelView wheelHoursEnd = (WheelView) wheelLayout.findViewById(R.id.wheel_to_hour);
            wheelHoursEnd.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
            wheelHoursEnd.setCyclic(true);
            wheelHoursEnd.setCurrentItem(AppState.getSettings().getEndTime().getHour());
            wheelHoursEnd.addChangingListener(wheelListener);
            wheelHoursEnd.addScrollingListener(wheelScrollListener);
            toMinutesWheel = (WheelView) wheelLayout.findViewById(R.id.wheel_to_minutes);
            toMinutesWheel.setViewAdapter(minuteAdapter);
            toMinutesWheel.setCurrentItem(minuteAdapter.valueToIndex(AppState.getSettings().getEndTime().getMinute()));
            toMinutesWheel.setCyclic(true);
            toMinutesWheel.addChangingListener(wheelListener);
            toMinutesWheel.addScrollingListener(wheelScrollListener);
            WheelView pauseWheel = (WheelView) this.findViewById(R.id.wheel_pause);
            // The step wheel shows 1 to 15, so its item index is the step minus 1; it has no
            // scrolling listener, so each change is applied immediately.
            pauseWheel.setViewAdapter(new NumericWheelAdapter(this, 1, 15));
            pauseWheel.setCurrentItem(AppState.getSettings().getMinStep() - 1);
            pauseWheel.addChangingListener(wheelListener);
            TextView ctrl_nextBlock = (TextView) findViewById(R.id.nextBlock);
            ctrl_nextBlock.setOnClickListener(this.blockClickListener);
            TextView ctrl_prevBlock = (TextView) findViewById(R.id.prevBlock);
            ctrl_prevBlock.setOnClickListener(this.blockClickListener);
            TextView ctrl_deleteBlock = (TextView) findViewById(R.id.deleteBlock);
            ctrl_deleteBlock.setOnClickListener(this.blockClickListener);
            TextView ctrl_menuBackSavetings = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
            ctrl_menuBackSavetings.setOnClickListener(this.menuClickListener);
            TextView ctrl_menuOkSettings = (TextView) findViewById(R.id.MENU_OK_BUTTON);
            ctrl_menuOkSettings.setOnClickListener(this.menuClickListener);
            if ((savedConfiguration != null) & (AppState.getSettings().getBreakPeriods().size() > 0)) {
                updatePauseDisplay(this.savedConfiguration.currentIdPos, true);
            }
        }catch(Exception ex){
            Log.e("bau-mobil", LOG_PREFIX + ex.getMessage());
        }
    }

    /**
     * Builds the delete confirmation for id 7, requested by the delete button; only the Yes button
     * deletes the current block.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch(id) {
            case 7:
                return (new AlertDialog.Builder(this)).setMessage(R.string.delete_Pausenblock)
                        .setTitle("bau-mobil")
                        .setIcon(R.drawable.sleep_icon)
                        .setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which == DialogInterface.BUTTON_POSITIVE){
                                    deleteCurrentBlock();
                                }
                            }
                        }).setNegativeButton(R.string.DialogNo, null).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * A first back press, not a key repeat, calls the parent's exitActivity and still passes the
     * event on; the menu key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            settingsMain.exitActivity();
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Falls back to block 0 when the saved index no longer exists, e.g. index 1 with one block
     * left (1 + 1 > 1), then scrolls the pager to it.
     */
    @Override
    protected void onRestart() {
        if(savedConfiguration != null) {
            try{
                if(savedConfiguration.currentBlockPos+1 > AppState.getSettings().getBreakPeriods().size()){
                    savedConfiguration.currentBlockPos = 0;
                }
                updatePauseDisplay(savedConfiguration.currentBlockPos, true);
            }
            catch(Exception ex){
                Log.e("bau-mobil", LOG_PREFIX + "onRestart :" + ex.getLocalizedMessage());
            }
        }
        super.onRestart();
    }

    /**
     * Stores the block position under the key that onCreate restores from.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("currentActivityData", savedConfiguration);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

}
