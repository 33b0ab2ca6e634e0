/*
 * Edits the break periods of one work entry held in the shared AppState.recording, inside a dialog
 * fragment. A ViewPager of time wheels shows one BreakPeriod per page, text views show the header,
 * record date and total pause, and buttons move between breaks, add them or delete them.
 * newInstance stores the record and block indices, onCreateView finds and wires the views, and
 * onStart calls initData. initData picks the PlanningEntry (workDay), builds the pager adapter
 * over workDay.breaks and moves to the current page. Page changes and onResult callbacks from the
 * wheels call showPauseData, with pauseIndex tracking the current break. Confirming runs
 * validateAllBlocks against the database's maximum and allowed pause values, and only on success
 * does it dismiss the dialog and report true to the result listener.
 */
package timetracking.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.adapter.TimeWheelsPagerAdapter;

import app.model.ResultCallback;

import app.model.SlowScroller;

import app.model.TimeOfDay;

import app.model.ValueList;

import app.model2.BreakPeriod;

import app.model2.EmployeeEntry;

import app.model2.PlanningEntry;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import state.AppState;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PauseDialog extends DialogFragment implements ResultCallback {
    private static final String TAG = PauseDialog.class.getSimpleName()+",";

    int num;
    private PlanningEntry workDay = null;
    /**
     * Hours are shown with two decimals, e.g. 0.5 becomes 0.50 (with the default locale's
     * separator); this is used for the sum, the block duration and the toast texts.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    // globaler Context
    private Context context = null;

    // Pager fuer Timewheel
    private ViewPager wheelPager = null;
    private TimeWheelsPagerAdapter wheelAdapter;
    /**
     * Permitted pause durations read from the database; each single break and the total pause must
     * equal one of them exactly.
     */
    private ArrayList<Double> allowedPauses = null;
    /**
     * Default limit in hours until initData reads the database value.
     */
    private double maxPause = 1.0;

    private ValueList<BreakPeriod> blockList = new ValueList<BreakPeriod>(this);

    private TextView headerView = null;
    private TextView dateView = null;
    private TextView sumView = null;
    private ResultCallback resultListener = null;
    /**
     * Index into workDay.breaks of the break on screen; -1 once every break has been deleted. It
     * is saved in onSaveInstanceState and restored in onCreate.
     */
    private int pauseIndex = 0;
    /**
     * Index into AppState.recording's entries; out-of-range values are reset to 0 in initData.
     */
    private int recordId = 0;
    /**
     * Index into the selected entry's workItems; used only when the recording does not
     * auto-validate.
     */
    int blockId = 0;

    //factory method
    public static PauseDialog newInstance(int recordId, int blockId, Context context, ResultCallback resultListener) {
        PauseDialog frag = new PauseDialog();
        Bundle args = new Bundle();
        args.putInt("num", 1);
        args.putInt("ID", recordId);
        args.putInt("BLOCKID", blockId);
        args.putInt("PAUSEID", 0);
        frag.blockId = blockId;
        frag.recordId = recordId;
        frag.setArguments(args);
        frag.context = context;
        frag.resultListener = resultListener;
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attached context replaces the one passed to newInstance and is used for strings,
        // toasts and date formatting.
        this.context = context;
    }

    @Override
    public void onDestroyView() {

        // With a retained instance, the dismiss listener is detached so that tearing down the view
        // on a configuration change does not dismiss the fragment.
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setOnDismissListener(null);
        super.onDestroyView();
    }

    /**
     * Removes the break at pauseIndex and steps back to the previous one. For breaks [A,B,C] with
     * pauseIndex 1, B is removed, the index becomes 0, the list is re-sorted and A is shown.
     * Removing index 0 gives -1, which is reset to 0 if breaks remain or stays -1 if none are
     * left. Any exception is only logged.
     */
    private void deleteCurrentBlock() {

        try {
            BreakPeriod curBlock = workDay.breaks.get(pauseIndex);
            workDay.breaks.remove(curBlock);
            pauseIndex--;
            if (pauseIndex < 0) {
                if (workDay.breaks.size() == 0) {
                    pauseIndex = -1;
                } else {
                    pauseIndex = 0;
                }
            } else
                workDay.sortBreaks();

            // The pager must learn the list changed before showPauseData moves it to the new
            // index.
            wheelAdapter.notifyDataSetChanged();
            showPauseData(pauseIndex, true);
        } catch (Exception ex) {
            Log.e("bau-mobil", TAG + " "+ex.getMessage());
        }
    }

    // Initdata fuer Mitarbeitererfassung
    private void initData() {

        try {
            if (AppState.recording.getEntries().size() > 0) {
                // A stale or restored recordId outside 0..size-1 falls back to the first entry.
                if (recordId < 0 || recordId > AppState.recording.getEntries().size() - 1) {
                    recordId = 0;
                }

                // In auto-validate mode the entry's item for the current order is edited;
                // otherwise the item is picked by position blockId.
                if (AppState.recording.isAutoValidate()) {
                    workDay = (((EmployeeEntry) AppState.recording.getEntries().get(recordId))
                            .findItemById(AppState.recording.getCurrentOrderId()));
                } else { // aktuelle Ausbeerfassung
                    workDay = ((EmployeeEntry) AppState.recording.getEntries().get(recordId)).workItems
                            .get(blockId);
                }
                blockList.addAll(workDay.breaks);
            }

            // These limits are re-read on every initData call, so database changes show up the
            // next time the dialog starts.
            maxPause = AppState.getDatabase().getMaxPause();
            allowedPauses = AppState.getDatabase().getPauseValues();

            if (workDay != null) {
                headerView.setText(context.getString(R.string.title_Arbeitszeiten)+" "+workDay.startFrame.toString()+" - "+workDay.endFrame.toString());
                // Wheelactions
                if (workDay.isOvernight())
                    wheelAdapter = new TimeWheelsPagerAdapter(getChildFragmentManager(), context, workDay.breaks, this, new TimeOfDay(0.0), new TimeOfDay(24.0));
                else {
                    wheelAdapter = new TimeWheelsPagerAdapter(getChildFragmentManager(), context, workDay.breaks, this, workDay.startFrame, workDay.endFrame);
                }

                // swap in a slower scroller for the pager
                try {
                    // Reflection replaces the ViewPager's private mScroller with a SlowScroller so
                    // page changes animate more slowly. If the field is missing or inaccessible,
                    // the exceptions are swallowed and the default scroller stays.
                    Field field = ViewPager.class.getDeclaredField("mScroller");

                    field.setAccessible(true);
                    SlowScroller scroller = new SlowScroller(wheelPager.getContext());
                    field.set(wheelPager, scroller);

                } catch (NoSuchFieldException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
                wheelPager.setAdapter(wheelAdapter);
                // Clamps a pauseIndex restored from saved state to the current break list.
                if (workDay.breaks.size() > 0) {
                    if (pauseIndex < 0 || pauseIndex > workDay.breaks.size() - 1)
                        pauseIndex = 0;
                } else { //create an initial break 0 if there there are no breaks
                    // When the entry has no breaks, loadBreaks is tried first. Only if that still
                    // yields none is a single break numbered 0 added at the work start, so the
                    // pager always has a page.
                    workDay.loadBreaks();
                    if (workDay.breaks.size() == 0) {
                        workDay.breaks.add(new BreakPeriod(0, workDay.startFrame));
                    }
                    pauseIndex = 0;

                    wheelAdapter.notifyDataSetChanged();
                    showPauseData(pauseIndex, true);
                }
                wheelPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // An offset of 0 means the page has settled. The display is refreshed with
                        // setWheel false so the pager is not moved again from inside its own
                        // callback.
                        if (positionOffset == 0) {
                            showPauseData(position, false);
                        }
                    }

                    @Override
                    public void onPageSelected(int pos) {
                        Log.d("bau-mobil", TAG + " onPageSelected:" + String.valueOf(pos));
                        // Selecting a page makes it the current break for the Next, Previous and
                        // Delete buttons.
                        pauseIndex = pos;

                        showPauseData(pos, false);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
            // Shows the current break and moves the pager to it; skipped when pauseIndex is -1.
            if (pauseIndex >= 0)
                showPauseData(pauseIndex, true);
        } catch (Exception ex) {
            Log.e("bau-mobil", TAG + "Erfassung Mitarbeiter InitData:" + ex.getLocalizedMessage());
        }
    }

    /**
     * Record date at midnight plus the work hours, truncated to whole minutes; e.g. 7.75 h gives
     * 465 minutes, i.e. 07:45 that day. showPauseData displays only its date part.
     */
    private Date computeEndTime()
    {
        Date recordDate=AppState.recording.getRecordDateMidnight();
        Calendar cal = Calendar.getInstance();
        cal.setTime(recordDate);
        cal.add(Calendar.MINUTE, (int) (workDay.computeWorkHours() * 60.0));
        SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy hh:mm aaa");
        String dateString = formatter.format( cal.getTime() );

        return cal.getTime();
    }

    /**
     * An id outside the break list leaves curBlock null, so only the date and total are refreshed.
     */
    private void showPauseData(int id, boolean setWheel) {
        try {
            // Anzeigezeilen auffuellen
            Log.d("bau-mobil", TAG + " ShowPausenData:" + String.valueOf(id) + " have to set Wheel:" + String.valueOf(setWheel));
            BreakPeriod curBlock = null;
            java.text.DateFormat dateFormat;

            if (id >= 0 && id < workDay.breaks.size()) {
                curBlock = workDay.breaks.get(id);
            }
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
            dateView.setText(dateFormat.format(computeEndTime()));
            String value=decimalFormat.format(workDay.totalPause);
            // The sum is set as SPANNABLE so its text can be cast to Spannable below to colour it.
            sumView.setText(value,TextView.BufferType.SPANNABLE);

            if (curBlock != null) {
                value=decimalFormat.format(curBlock.getRoundedDuration());
                // When the current break's rounded duration exceeds maxPause, the start of the sum
                // text is coloured red, over as many characters as the formatted break duration
                // has (e.g. 4 for 1.50).
                if (curBlock.getRoundedDuration()> maxPause) {
                    Spannable span=(Spannable)sumView.getText();
                    span.setSpan(new ForegroundColorSpan(Color.RED), 0, value.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Only the toast matters here: it warns once the breaks have more than three gaps
                // between them; the boolean result is not used.
                checkBlockCount(3);
                // Auf Position setzen
                if (setWheel)
                    wheelPager.setCurrentItem(id, true);
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", TAG + "ShowMitarbeiterData :" + ex.getLocalizedMessage());
        }
    }

    /* call the listener to execute the confirm-Action */
    private void confirm(boolean doSave) {

        // Nothing is written back or reported unless every check passes. The dialog is dismissed
        // first, then the break list is notified and the listener receives true.
        if (validateAllBlocks()) {
            dismiss();
            if (resultListener != null) {
                workDay.breaks.onChanged(null);
                resultListener.onResult(true);
            }
        }
    }

    /**
     * Checks one break. With hint 0 each failing check shows its toast and returns false at once.
     * With any other hint, e.g. 2 from the Next button, the toasts still appear but only the
     * allowed-duration check decides the result. The bounds check compares whole hours only and is
     * skipped for overnight entries. A null break counts as valid, and any exception counts as
     * invalid.
     */
    private boolean validateBlock(int id, int hint) {
        try {
            BreakPeriod breakPeriod = workDay.breaks.get(id);
            if (breakPeriod != null) {
                // Check Start Stop bounds
                if ((breakPeriod.begin.getHour() < workDay.startFrame.getHour() || breakPeriod.end.getHour() > workDay.endFrame.getHour()) && ! workDay.isOvernight() ) {
                    String messgage = MessageFormat.format(context.getResources().getString(R.string.validating_PausenBlock), workDay.startFrame.toString() + "-" + workDay.endFrame.toString());
                    AppUtils.showToastText(context, messgage, R.drawable.toastbackground, 6);
                    if (hint == 0) return false;
                }
                if (workDay.totalPause > maxPause) {
                    String message = MessageFormat.format(context.getResources().getString(R.string.validating_Pausenblock_Maxvalues), decimalFormat.format(maxPause));
                    AppUtils.showToastText(context, message, R.drawable.toastbackground, 6);
                    if (hint == 0) return false;
                }
                if (breakPeriod.getDurationMinutes() == 0) {
                    String message = context.getResources().getString(R.string.validating_Timeblock);
                    AppUtils.showToastText(context, message, R.drawable.toastbackground, 6);
                    if (hint == 0) return false;
                }
                boolean result = false;
                // The comparison is exact: with allowed values 0.25, 0.5 and 0.75, a rounded
                // duration of 0.5 passes and 0.4 fails.
                for (Double duration : allowedPauses) {
                    if (duration.equals(breakPeriod.getRoundedDuration())) {
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    String valString = "";
                    for (Double d : allowedPauses) {
                        // The toast lists only positive allowed values, so a 0 entry stays
                        // acceptable but is not offered.
                        if (d > 0) {
                            if (valString.length() > 0)
                                valString += ",";
                            valString += decimalFormat.format(d);
                        }
                    }
                    AppUtils.showToastText(context, MessageFormat.format(context.getResources().getString(R.string.validating_Pause_NotinList), valString), R.drawable.toastbackground, 6);
                }
                return result;

            }
        } catch (Exception ex) {
            Log.e("bau-mobil", TAG + "Mitarbeiter ValidatePausenBlock:" + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Checks run in this order: total against maxPause, each break strictly (hint 0), total
     * against work hours, then total against the allowed list. The first failing break becomes
     * current and the pager scrolls to it.
     */
    private boolean validateAllBlocks() {

        if (workDay.totalPause > maxPause) {
            String message = MessageFormat.format(context.getResources().getString(R.string.validating_Pausenblock_Maxvalues), decimalFormat.format(maxPause));
            AppUtils.showToastText(context, message, R.drawable.toastbackground, 6);
            return false;
        }

        for (int i = 0; i < workDay.breaks.size(); i++) {
            Log.i("bau-mobil", " ValidateBlocks:" + String.valueOf(workDay.breaks.get(i).sequence) + " " + workDay.breaks.get(i).begin.toString() + "-" + workDay.breaks.get(i).end.toString());
            //check for overnightbreaks
            if (i > 0 && ( workDay.breaks.get(i-1).end.getHour() > workDay.breaks.get(i).begin.getHour()) ) {
                workDay.isOvernight();
            }
            if (!validateBlock(i, 0)) {
                pauseIndex = i;
                wheelPager.setCurrentItem(i, true);
                return false;
            }
        }
        // The breaks may not add up to more than the hours worked on this entry.
        if (workDay.totalPause > workDay.computeWorkHours()) {
            AppUtils.showToast(context, R.string.validating_Pause_tomuch);
            return false;
        }
        // Check total pause value
        for (Double duration : allowedPauses) {
            // The sum itself must be an allowed value; e.g. breaks of 0.25 and 0.5 total 0.75,
            // which passes only if 0.75 is in the list.
            if (duration.doubleValue() == workDay.totalPause) {
                return true;
            }
        }
        String valString = "";
        for (Double d : allowedPauses) {
            if (d > 0) {
                if (valString.length() > 0)
                    valString += ",";
                valString += decimalFormat.format(d);
            }
        }
        AppUtils.showToastText(context, MessageFormat.format(context.getResources().getString(R.string.validating_TotalPause_NotinList), valString), R.drawable.toastbackground, 6);
        return false;
    }

    /**
     * Counts gaps between consecutive breaks, where a gap is a previous end that differs from the
     * next begin in decimal hours; touching breaks count as none. For breaks 9:00–9:15, 9:15–9:30
     * and 12:00–12:30 there is one gap, so max 3 passes. More than max gaps shows a toast and
     * returns false, and an exception also returns false.
     */
    private boolean checkBlockCount(int max) {
        boolean result = false;
        int count = 0;
        try {
            TimeOfDay lastEnd=null;
            for (BreakPeriod block : workDay.breaks) {
                double duration = block.getRoundedDuration();
                if (lastEnd!=null) // ignore the first block
                    if (!lastEnd.getDecimalHours().equals(block.begin.getDecimalHours())) {
                        count++;

                        if (count > max) {
                            AppUtils.showToast(context, R.string.validating_Timeblocks);
                            return false;
                        }
                    }
                // The end is cloned so that later edits to the block cannot change the value
                // compared against the next break.
                lastEnd=block.end.clone();
            }

            if (count <= max)
                result = true;

        } catch (Exception ex) {
            Log.e("bau-mobil", TAG + ex.getLocalizedMessage());
        }
        return result;

    }

    //Click-listener fuer die Pausenzeiten-Aktionstasten
    // **************************************************
    final View.OnClickListener blockActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int id = v.getId();
                AppUtils.vibrate2(v.getContext());
                switch (id) {
                    case R.id.deleteBlock:
                        if (pauseIndex >= 0) {
                            AppUtils.showResourceDialog(context, R.string.delete_Pausenblock, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            deleteCurrentBlock();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // rien ne vas plus
                                            break;
                                    }
                                }
                            });
                        }
                        break;
                    case R.id.nextBlock:
                        // The current break is read before pauseIndex advances, so a newly
                        // appended break can begin at its end.
                        BreakPeriod curBlock = workDay.breaks.get(pauseIndex);
                        if (validateBlock(pauseIndex, 2)) {
                            pauseIndex++;  //go to the next
                            Log.d("bau-mobil", TAG+"increase CurrentPauseID Next ID:" + String.valueOf(pauseIndex));

                            if (workDay.breaks.size() <= pauseIndex)
                            {  //block is at the end - existing blocks are ignored
                                if (workDay.breaks.size() < 10) {
                                    workDay.breaks.add(new BreakPeriod(pauseIndex, curBlock.end));
                                    // Show toastmessage
                                    AppUtils.showToastWithGravity(context, R.string.Dialog_New_Block, R.drawable.toastbackground_warning, Toast.LENGTH_LONG);
                                    wheelAdapter.notifyDataSetChanged();
                                }
                            }
                            Log.d("bau-mobil", TAG+ " Next ID:"+String.valueOf(pauseIndex));

                            // Show Page
                            showPauseData(pauseIndex, true);

                        } else {
                            Log.d("bau-mobil", TAG+ " Next Failed ID:"+String.valueOf(pauseIndex));
                            validateBlock(pauseIndex, 2);
                        }
                        break;
                    case R.id.prevBlock:
                        if (pauseIndex > 0) {
                            pauseIndex--;
                            // Only the pager is moved here; its onPageSelected callback then
                            // refreshes the display and pauseIndex.
                            wheelPager.setCurrentItem(pauseIndex, true);

                        } else {
                            // diesen Block gibts daher nicht mehr
                            AppUtils.showToast(context, R.string.first_Timeblock);
                        }
                        break;
                }
            } catch (Exception ex) {
                Log.e("bau-mobil", TAG+ex.getMessage());
            }
        }
    };

    /* Eventhandler für die Pausenzeiten-Detail Ansicht */
    /*
    Übernehmen
    Abbrechen
    */
    final View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());
            switch (id) {
                case R.id.MENU_NEXT_BUTTON://uebernehmen
                    confirm(true);
                    break;

                case R.id.MENU_CANCEL_BUTTON:
                    dismiss();
                    break;

                case R.id.MENU_BACK_BUTTON:
                    confirm(false);
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pauseIndex and the two ids are stored under the keys onCreate reads back.
        outState.putInt("mNum", num);
        outState.putInt("PAUSEID", pauseIndex);
        outState.putInt("ID", recordId);
        outState.putInt("BLOCKID", blockId);
    }

    @Override
    public void onStart() {
        // initData runs before the superclass call on every start, so the entry and pager adapter
        // are rebuilt each time the dialog becomes visible. The views from onCreateView must
        // already exist by then.
        initData();
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.Baumobil_DialogAnimation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Saved indices win over the values from newInstance; without saved state the fields keep
        // what the factory set.
        if (savedInstanceState != null) {
            pauseIndex = savedInstanceState.getInt("PAUSEID");
            recordId = savedInstanceState.getInt("ID");
            blockId = savedInstanceState.getInt("BLOCKID");

        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Cancel gets its own dismiss listener, while next, previous and delete share
        // blockActionListener. A lookup failure inside the try is logged, and the partly wired
        // view is still returned.
        View v = inflater.inflate(R.layout.stundenerfassung_mitarbeiterpausenzeiten,
                container, false);

        TextView tv = (TextView) v.findViewById(R.id.MENU_CANCEL_BUTTON);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        try {
            sumView = (TextView) v.findViewById(R.id.Block_GesamtSumme);
            wheelPager = (ViewPager) v.findViewById(R.id.WheelContainerPager);


            // Button fuer Blockaktionen
            tv = (TextView) v.findViewById(R.id.nextBlock);
            tv.setOnClickListener(blockActionListener);
            tv = (TextView) v.findViewById(R.id.prevBlock);
            tv.setOnClickListener(blockActionListener);
            tv = (TextView) v.findViewById(R.id.deleteBlock);
            tv.setOnClickListener(blockActionListener);

            headerView = (TextView) v.findViewById(R.id.MitarbeiteBlockHeader);
            dateView = (TextView) v.findViewById(R.id.label_ErfassungsDatum);
            tv = (TextView) v.findViewById(R.id.MENU_NEXT_BUTTON);
            tv.setOnClickListener(menuListener);

        } catch (Exception ex) {
            Log.e("bau-mobil", TAG+":"+ ex.getMessage());
        }
        return v;
    }

    @Override
    public void onResult(Object result) {
        // The wheels report a changed BreakPeriod. Its sequence is used as the index into
        // workDay.breaks to refresh the display without moving the pager, and other result types
        // are ignored.
        if (result instanceof BreakPeriod) {
            workDay.breaks.onChanged(result);//RefreshView
            //update
            showPauseData(((BreakPeriod) result).sequence, false);
        }
    }
}
