/*
 * Shows and edits the break periods of one planning entry, one pager page per block, and checks
 * them before the activity closes. Navigation buttons move the block index kept in
 * savedConfiguration. Moving forward from the last block adds a new block that starts at the
 * previous block's end, up to three blocks. Delete asks for confirmation through dialog 7. Every
 * way out except cancel runs validateAllBlocks, which checks the total against maxPause, then each
 * block's frame and allowed duration, then the total against the work hours. Cancel restores the
 * breaks from originalBlocks and returns RESULT_CANCELED; back returns RESULT_OK and next returns
 * 1.
 */
package de.bravonor.stundenerfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;

import app.adapter.TimeWheelsPagerAdapter;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.model.ResultCallback;
import app.model.TimeOfDay;
import app.model.ValueList;
import app.model.SwipeActivity;

import app.model2.BreakPeriod;
import app.model2.PlanningEntry;

import state.AppState;

public class ErfassungMitarbeiterPausenZeiten extends SwipeActivity implements ResultCallback {

    /**
     * Prepended to the error log messages so they name this class, e.g.
     * "ErfassungMitarbeiterPausenZeiten,".
     */
    private static final String logPrefix = ErfassungMitarbeiterPausenZeiten.class.getSimpleName() + ",";
    /**
     * Holds currentBlockPos, the index of the block on screen; it is parcelled in
     * onSaveInstanceState and restored in onCreate.
     */
    private ActivitySavedConfiguration savedConfiguration;
    private ArrayList<Integer> pageIndexes = null;
    /**
     * Entry whose breaks list, totalPause and startFrame/endFrame are read and edited by every
     * handler here.
     */
    private PlanningEntry pauseModel = null;
    /**
     * Hour values with two decimals, e.g. 0.5 becomes "0.50", with the default locale's decimal
     * separator.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    private Cursor cursor = null;
    private Context context = null;
    private ViewPager viewPager;
    private TimeWheelsPagerAdapter adapter;
    /**
     * True only while showBlockData turns the pager itself.
     */
    private boolean pageSwitching = false;
    /**
     * Durations a block's rounded duration must match exactly; values of 0 or less are left out of
     * the hint text.
     */
    private ArrayList<Double> allowedPauses = null;
    /**
     * Limit in hours for the total pause, and the threshold for the red total in showBlockData.
     */
    private double maxPause = 1;
    /**
     * Snapshot copied back into pauseModel.breaks when cancelling is confirmed.
     */
    private ValueList<BreakPeriod> originalBlocks = new ValueList<BreakPeriod>(this);

    final DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    };

    /** block-wechsel handler */
    final View.OnClickListener blockClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());
            // Each button vibrates first, then acts on its view id.
            switch (id) {
                case R.id.deleteBlock:
                    // Only opens the confirmation; deleteCurrentBlock runs from dialog 7's Yes
                    // button.
                    showDialog(7);

                    break;
                case R.id.nextBlock:
                    // Mode 2 fails only when the block's rounded duration is not an allowed value;
                    // frame and max-pause problems just show a toast.
                    if (!validateBlock(savedConfiguration.currentBlockPos, 2))
                        break;

                    BreakPeriod oldBlock = pauseModel.breaks.get(savedConfiguration.currentBlockPos);
                    // es gibt noch PauenBloecke
                    if (savedConfiguration.currentBlockPos < pauseModel.breaks.size() - 1) {
                        savedConfiguration.currentBlockPos++;
                    } else {// neuer PausenBlock erzeugen und auswaehlen
                        // Caps the list at three blocks. Example: one block, index 0, so the index
                        // becomes 1 and a block with sequence 1 starting at block 0's end is
                        // appended. With three blocks on the last one, nothing is added and the
                        // same block is shown again.
                        if (pauseModel.breaks.size() < 3) {
                            savedConfiguration.currentBlockPos++;
                            pauseModel.breaks.add(new BreakPeriod(
                                    savedConfiguration.currentBlockPos,
                                    oldBlock.end));

                            AppUtils.showToastWithGravity(
                                    context,
                                    R.string.Dialog_New_Block,
                                    R.drawable.toastbackground_warning,
                                    1);
                            // The pager must learn of the new page before showBlockData turns to
                            // it.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    showBlockData(savedConfiguration.currentBlockPos, true);
                    break;
                case R.id.prevBlock:
                    // Going back only moves the pager; showBlockData is not called here.
                    if (savedConfiguration.currentBlockPos > 0) {
                        savedConfiguration.currentBlockPos--;
                        viewPager.setCurrentItem(savedConfiguration.currentBlockPos, true);
                    } else {
                        AppUtils.showToast(getAppContext(), R.string.first_Timeblock);
                    }
                    break;
                default:
                    break;
            } // switch
        }
    };

    final View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());
            switch (id) {
                case R.id.MENU_BACK_BUTTON:
                    finishWithResult(false);
                    break;
                case R.id.MENU_NEXT_BUTTON:
                    finishWithResult(true);
                    break;
                case R.id.MENU_CANCEL_BUTTON:
                    confirmExit();
                    break;
            }
        }
    };

    /**
     * Removes the shown block and moves the index back one. From index 0 it becomes 0 if blocks
     * remain, otherwise -1, and the header then shows that no breaks exist. Example: deleting
     * index 0 of two blocks leaves index 0. The breaks are re-sorted only when the index stayed at
     * 0 or above.
     */
    private void deleteCurrentBlock() {
        BreakPeriod target = pauseModel.breaks.get(savedConfiguration.currentBlockPos);
        pauseModel.breaks.remove(target);
        savedConfiguration.currentBlockPos--;
        if (savedConfiguration.currentBlockPos < 0)
            savedConfiguration.currentBlockPos = pauseModel.breaks.isEmpty() ? -1 : 0;
        else {
            pauseModel.sortBreaks();
        }
        adapter.notifyDataSetChanged();
        showBlockData(savedConfiguration.currentBlockPos, true);
    }

    /**
     * A missing view throws, is only logged, and leaves the remaining buttons unbound.
     */
    private void bindClickListeners() {
        try {
            TextView tw_NextBlock = (TextView) findViewById(R.id.nextBlock);
            tw_NextBlock.setOnClickListener(blockClickListener);

            TextView tw_PreviousBlock = (TextView) findViewById(R.id.prevBlock);
            tw_PreviousBlock.setOnClickListener(blockClickListener);

            TextView tw_DeleteBlock = (TextView) findViewById(R.id.deleteBlock);
            tw_DeleteBlock.setOnClickListener(blockClickListener);

            TextView tw_MenuButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
            tw_MenuButton.setOnClickListener(menuClickListener);

            TextView tw_CancelButton = (TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
            tw_CancelButton.setOnClickListener(menuClickListener);

            TextView tw_SaveButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
            tw_SaveButton.setOnClickListener(menuClickListener);

        } catch (Exception e) {

            Log.e("bau-mobil", logPrefix + " InitErfassungsActivity 1:"
                    + e.getLocalizedMessage());
        }
    }

    /** Zeigt den Pausenblock an der Position an, optional mit Seitenwechsel */
    private void showBlockData(int blockIndex, boolean turnPage) {
        BreakPeriod dataModel = null;
        try {
            // An index outside the list leaves dataModel null, so only the default header, the
            // date and the total are shown.
            if (blockIndex >= 0 && blockIndex < pauseModel.breaks.size())
                dataModel = pauseModel.breaks.get(blockIndex);


            TextView label_PausenblockHeader = (TextView) findViewById(R.id.MitarbeiteBlockHeader);
            label_PausenblockHeader.setText(R.string.title_KeinePausenErfasst);

            TextView label_ErfassungsDatum = (TextView) findViewById(R.id.label_ErfassungsDatum);
            // Shows the date part of getEndDate in the device's date format.
            label_ErfassungsDatum.setText(DateFormat.getDateFormat(getApplicationContext()).format(getEndDate()));

            String totalTime = decimalFormat.format(pauseModel.totalPause);
            TextView lbl_totalTime = (TextView) findViewById(R.id.Block_GesamtSumme);
            // SPANNABLE lets the text be cast to Spannable below for colouring.
            lbl_totalTime.setText(totalTime, TextView.BufferType.SPANNABLE);

            if (dataModel != null) {
                String dlgTitle = getResources().getString(R.string.format_PausenBlock);
                // Passes a 1-based position and the count, e.g. index 1 of three blocks gives 2
                // and 3.
                String label = MessageFormat.format(dlgTitle,
                        (savedConfiguration.currentBlockPos + 1),
                        pauseModel.breaks.size());
                label_PausenblockHeader.setText(label);

                totalTime = decimalFormat.format(dataModel.getRoundedDuration());
                double sum = pauseModel.totalPause;
                // Colours the total label red when this block's rounded duration exceeds maxPause.
                // The span ends at the length of the block-duration string.
                if (dataModel.getRoundedDuration() > maxPause) {
                    ((Spannable) lbl_totalTime.getText()).setSpan(new ForegroundColorSpan(Color.RED), 0,
                            totalTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The result is ignored; the call only raises its toast when there are too many
                // separate blocks.
                validateBlockCount(3);

                if (turnPage) {
                    pageSwitching = true;
                    // The flag is true only for the duration of this programmatic page change.
                    viewPager.setCurrentItem(blockIndex, true);
                    pageSwitching = false;
                }
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + "ShowMitarbeiterData :" + e.getLocalizedMessage());
        }

    }

    /**
     * Prüft alle Blöcke und kehrt zum aufrufenden Fenster zurück.
     * Führt warnungen aus wenn notwendig
     *
     * @param writeTime
     *            true: Ergebnis 1, sonst RESULT_OK
     * */
    private void finishWithResult(boolean writeTime) {
        // Any failed check keeps the activity open.
        if (!validateAllBlocks())
            return;


        if (writeTime)
            setResult(1, getIntent());
        else
            setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Nicht jedem Block hat einen Pausenwert passend. Dieser wird zwar
     * angezeigt muß aber geändert werden.
     * 
     * @param Position
     *            Index des Pausenblocks
     * @param showMessage
     *            0: bei der ersten Verletzung abbrechen, sonst nur warnen
     * @return false wenn der Pausenwert nicht in der Liste ist oder bei
     *         showMessage 0 eine Prüfung fehlschlägt
     */
    private boolean validateBlock(int Position, int showMessage) {
        try {
            BreakPeriod dataModel = pauseModel.breaks.get(Position);
            // A null entry counts as valid.
            if (dataModel == null)
                return true;

            // The frame check is skipped for overnight entries. Example: frame 7.0–16.0 and a
            // block 6.5–7.0 gives 6.5 < 7.0, so a toast names the frame.
            if ((dataModel.begin.getDecimalHours() < pauseModel.startFrame.getDecimalHours()
                    || dataModel.end.getDecimalHours() > pauseModel.endFrame.getDecimalHours())
                    && !pauseModel.isOvernight()) {
                AppUtils.showToastText(
                        context,
                        MessageFormat.format(context.getResources().getString(
                                R.string.validating_PausenBlock),
                                pauseModel.startFrame.toString() + "-" + pauseModel.endFrame.toString()),
                        R.drawable.toastbackground, 6);
                // Mode 0 stops at the first failed check; other modes only warn.
                if (showMessage == 0)
                    return false;
            }

            // This checks the entry's total pause, not this block's duration.
            if (pauseModel.totalPause > maxPause) {
                AppUtils.showToastText(context, "", R.drawable.toastbackground,
                        6);
                if (showMessage == 0)
                    return false;
            }

            boolean valueExistInList = false;
            for (double value : allowedPauses) {
                // Exact double comparison, so the rounded duration must equal a list value.
                if (value == dataModel.getRoundedDuration()) {
                    valueExistInList = true;
                    break;
                }
            }

            if (!valueExistInList) {
                String message = "";
                // Builds the hint from positive values only, e.g. [0, 0.25, 0.5] becomes
                // "0.25,0.50".
                for (double value : allowedPauses) {
                    if (value > 0) {
                        if (message.length() > 0)
                            message += ",";
                        message += decimalFormat.format(value);
                    }
                }
                AppUtils.showToastText(
                        context,
                        MessageFormat.format(
                                context.getResources().getString(
                                        R.string.validating_Pause_NotinList),
                                message),
                        R.drawable.toastbackground, 6);
            }

            // In every mode, a duration missing from the list fails the block.
            return valueExistInList;
        } catch (Exception e) {
            // Any exception, e.g. an index past the list end, makes the block invalid.
            Log.e("bau-mobil", logPrefix + "Mitarbeiter ValidatePausenBlock:" + e.getMessage());
            return false;
        }

    }

    /** kontrolle ob alle bloecke ok sind */
    private boolean validateAllBlocks() {
        // An overlong total fails before any single block is checked.
        if (pauseModel.totalPause > maxPause) {
            AppUtils.showToast(this, R.string.validating_Pausenblock_Maxvalues);

            return false;
        }
        for (int i = 0; i < pauseModel.breaks.size(); i++) {
            Log.i("bau-mobil", " ValidateBlocks:" + pauseModel.breaks.get(i).sequence + " "
                    + pauseModel.breaks.get(i).begin.toString()
                    + "-" + pauseModel.breaks.get(i).end.toString());

            if (i > 0
                    && (pauseModel.breaks.get(i - 1).end.getDecimalHours() > pauseModel.breaks.get(i).begin.getDecimalHours())) {
                pauseModel.isOvernight();
            }

            // zur ueberpenseite wenn ein pausenblock fehlerhaft ist.
            if (!validateBlock(i, 0)) {
                savedConfiguration.currentBlockPos = i;
                viewPager.setCurrentItem(i, true);
                return false;
            }
        }

        // The breaks may not add up to more than the entry's computed work hours.
        if (pauseModel.totalPause > pauseModel.computeWorkHours()) {
            AppUtils.showToast(this, R.string.validating_Pause_tomuch);
            return false;
        }
        return true;
    }

    /**
     * Counts the gaps between consecutive blocks: a block whose begin differs from the previous
     * block's end adds one. Example: 9.0–9.5, 9.5–10.0, 12.0–12.5 gives one gap, because touching
     * blocks do not count. More than count gaps shows a toast and returns false.
     */
    private boolean validateBlockCount(int count) {
        int totalBlocks = 0;
        TimeOfDay oldEndTime = null;
        boolean success = false;

        try {
            for (BreakPeriod dataModel : pauseModel.breaks) {
                dataModel.getRoundedDuration();
                if (oldEndTime != null) {
                    if (!oldEndTime.getDecimalHours().equals(dataModel.begin.getDecimalHours()))
                        totalBlocks++;

                    if (totalBlocks > count) {
                        AppUtils.showToast(getAppContext(),
                                R.string.validating_Timeblocks);
                        return false;
                    }
                }
                // A copy of the end is kept as the reference for the next block's begin.
                oldEndTime = dataModel.end.clone();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
            return false;
        }

        success = totalBlocks > count ? false : true;

        return success;
    }

    /**
     * Returns the recording day's midnight plus the work hours in whole minutes; e.g. 8.5 h gives
     * 510 minutes, so 08:30 that day.
     */
    private Date getEndDate() {
        Date srcDate = AppState.recording.getRecordDateMidnight();
        Calendar resultDate = Calendar.getInstance();
        resultDate.setTime(srcDate);
        resultDate
                .add(Calendar.MINUTE,
                        (int) (pauseModel
                                .computeWorkHours() * 60));
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy hh:mm aaa");
        String strDate = sdf.format(resultDate.getTime());
        return resultDate.getTime();
    }

    @Override
    public void confirmExit() {
        // Yes restores the snapshot and closes with RESULT_CANCELED; No only dismisses the dialog.
        AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            pauseModel.breaks.clear();
                            pauseModel.breaks.addAll(originalBlocks);

                            setResult(RESULT_CANCELED, getIntent());

                            finish();
                            break;
                    }
                }
            });
    }

    @Override
    public void releaseResources() {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    /** Callback, Event */
    @Override
    public void onResult(Object item) {
        // The break's sequence is used as its list index when redisplaying; the page is not
        // turned.
        if (item instanceof BreakPeriod) {
            pauseModel.breaks.onChanged(item);
            showBlockData(((BreakPeriod) item).sequence, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same validation as the back menu button.
        finishWithResult(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stundenerfassung_mitarbeiterpausenzeiten);
        context = this;

        savedConfiguration = new ActivitySavedConfiguration();
        if (savedInstanceState != null) {
            // Without a saved bundle, a fresh configuration is kept.
            if (savedInstanceState.containsKey("currentActivityData")) {
                savedConfiguration = savedInstanceState
                        .getParcelable("currentActivityData");
            }
        }

        bindClickListeners();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            // Id 7 is the delete confirmation; No has no listener and only closes the dialog.
            case 7:
                dialog = builder.setMessage(R.string.delete_Pausenblock)
                        .setTitle("bau-mobil")
                        .setIcon(R.drawable.sleep_icon)
                        .setPositiveButton(R.string.DialogYes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                            deleteCurrentBlock();
                                    }
                                })
                        .setNegativeButton(R.string.DialogNo, null)
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onRestart() {
        if (savedConfiguration != null)
            try {

                // Resets the index to 0 when it points past the end of the list.
                if ((savedConfiguration.currentBlockPos + 1) > pauseModel.breaks
                        .size()) {
                    savedConfiguration.currentBlockPos = 0;
                }
                showBlockData(savedConfiguration.currentBlockPos, true);
            } catch (Exception e) {
                Log.e("bau-mobil", logPrefix + "onRestart :" + e.getLocalizedMessage());
            }
        super.onRestart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Must use the same key that onCreate reads.
        outState.putParcelable("currentActivityData", savedConfiguration);
    }
}
