/*
 * Shows one week of timesheet records as an expandable list under a seven-cell day header, and
 * lets the user page through weeks and act on a record or on one of its child activities.
 * weekModel holds the current week; refreshList builds the header and a fresh DayExpandableAdapter
 * from it, and onResult, the ResultCallback handed to both adapters, calls refreshList again. Taps
 * and long presses set selectedEntry and selectedItem, which buildDialog(99) reads to pick menu
 * entries, and menuItemClickListener dispatches on each entry's action code. Copy and move open a
 * date-wheel dialog whose OK button passes the wheel to copyEntryToDate or moveEntryToDate.
 */
package de.bravonor.stundenInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.DayExpandableAdapter;
import app.adapter.MenuItemAdapter;
import app.adapter.WeekBaseAdapter;
import app.adapter.WheelDateAdapter2;

import app.model.LayoutHelper;
import app.model.MenuItem2;
import app.model.ResultCallback;

import app.model2.Activity2;
import app.model2.CostCenter;
import app.model2.HourRecording;
import app.model2.TimesheetRecord;

import state.AppState;

import dialogs.CopySettingsDialog;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.WheelView;

/**
 * Also serves as the click listener passed to DayExpandableAdapter, so taps on row images arrive
 * in onClick below.
 */
public class StundenInfo extends FragmentActivity implements ResultCallback,View.OnClickListener {
    /**
     * Prefix for every log line of this class; the trailing comma separates it from the message.
     */
    private final static String logTag=StundenInfo.class.getSimpleName()+",";
    private Context appContext=null;
    /**
     * Set and cleared by wheelScrollListener while the date wheel is being dragged.
     */
    private boolean wheelScrolling=false;
    /**
     * Rebuilt with every action menu; menuItemClickListener resolves the tapped position through
     * it, so it must match the list the shown menu was built from.
     */
    private MenuItemAdapter menuAdapter=null;
    /**
     * Record the current menu acts on, taken from a row image tag in onClick or from the pressed
     * group in onCreateContextMenu.
     */
    private TimesheetRecord selectedEntry =null;
    /**
     * Child activity the action targets, or null when the whole record is meant; each new
     * selection resets it to null before deciding.
     */
    private Activity2 selectedItem=null;
    /**
     * Holds only the action menu built by buildDialog(99); the date-wheel dialogs are never stored
     * here.
     */
    private AlertDialog currentDialog=null;
    private TextView monthLabel=null;
   private ExpandableListView listView=null;
    private DayExpandableAdapter entryAdapter=null;
    /**
     * Current week; its calendar time is what gets saved and restored across recreation.
     */
    public WeekBaseAdapter weekModel =null;
    private WheelView dateWheel=null;
    /**
     * Replaced each time a date dialog is built; copy and move read the chosen day from whichever
     * adapter was built last.
     */
    private WheelDateAdapter2 dateWheelAdapter=null;
    /**
     * Lets the copy-options listener reach the fragment manager that showed the dialog.
     */
    private FragmentActivity host;
    /**
     * Result of the most recent copyToDate call.
     */
    private boolean copySucceeded=false;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        appContext=getApplicationContext();
        // Defaults to today; after recreation the week start saved under CURRENTDATE in
        // onSaveInstanceState is used instead.
        Date startday= new Date();
        if(savedInstanceState!=null)
              startday=new Date(savedInstanceState.getLong("CURRENTDATE"));
        AppUtils.cancelFotoUpload();
        setContentView(R.layout.stunden_info);
        ((TextView)findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(navigationClickListener);
        ((TextView)findViewById(R.id.MENU_KW_PLUS_BUTTON)).setOnClickListener(navigationClickListener);
        ((TextView)findViewById(R.id.MENU_KW_MINUS_BUTTON)).setOnClickListener(navigationClickListener);

        listView=(ExpandableListView)findViewById(R.id.InfoExpandableListView);
        monthLabel=(TextView)findViewById(R.id.label_CalenderMonth);
        // Must exist before refreshList, which reads the week label, start date and day cells from
        // it.
        weekModel =new WeekBaseAdapter(appContext,this, startday,true);
        ((ImageView)findViewById(R.id.ArrowLeft)).setOnClickListener(navigationClickListener);
        ((ImageView)findViewById(R.id.ArrowRight)).setOnClickListener(navigationClickListener);

        // Makes long presses on list rows reach onCreateContextMenu.
        registerForContextMenu(listView);
        // Runs after listView and monthLabel are looked up, since it writes into both.
        refreshList();
    }
    /**
     * Shared by the back button, the week buttons and the two arrows; every press vibrates before
     * acting.
     */
    final View.OnClickListener navigationClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id=view.getId();

            AppUtils.vibrate2(view.getContext());
            switch(id){
            case R.id.MENU_BACK_BUTTON:
                finish();
                // Called right after finish so the closing uses these animations instead of the
                // default.
                overridePendingTransition(R.anim.fade_in,R.anim.shrink_fade_out_center);
                break;
            // The week-minus button and the left arrow fall through to the same step back.
            case R.id.MENU_KW_MINUS_BUTTON:
            case R.id.ArrowLeft:
                showPreviousWeek();
                break;
            case R.id.MENU_KW_PLUS_BUTTON:
            case R.id.ArrowRight:
                showNextWeek();
                break;
            default:
                break;
            }
        }
    };


    /**
     * Only moves weekModel; the shown header and list are rebuilt solely by refreshList, which
     * runs from onCreate and onResult.
     */
    private void showNextWeek(){
        weekModel.nextWeek();
    }

    private void showPreviousWeek(){
        weekModel.prevWeek();
    }

    /**
     * Reused by every menu build and cleared at its start, so entries never pile up between menus.
     */
    ArrayList<MenuItem2> menuItems=new ArrayList<MenuItem2>();
    /**
     * Handles the delete confirmation; only the positive button leads to a change, as the negative
     * button has no listener.
     */
    final DialogInterface.OnClickListener deleteConfirmListener=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which==DialogInterface.BUTTON_POSITIVE){
                if(selectedItem!=null){
                   // With a child selected the activity is toggled only for countable records;
                   // otherwise nothing changes.
                   if(selectedEntry.isCountable())
                    weekModel.toggleItem(selectedItem.id);
                }
                else if(selectedEntry!=null){
                    // The group is removed from both the model and the list adapter, so the list
                    // updates without rebuilding.
                    weekModel.removeItem(selectedEntry.getId());
                    entryAdapter.removeGroup(selectedEntry.getId());
                }
            }
        }
    };

    /**
     * Shows the copy-options fragment under the tag copysettingsdialog, with its choices enabled
     * according to the record's absences and vehicle list.
     */
    private void showCopySettingsDialog(final Date date,final HourRecording recording) {
        try {
            host=this;
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            DialogFragment newFragment = CopySettingsDialog.newInstance(host,date,recording.hasAbsences(),
                    recording.hasVehicleList(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean copyZulagen, copyInfo, copyWeather;
                            try {
                                // The clicked view carries the user's choices as a Bundle tag;
                                // each flag defaults to false, and a view without a Bundle copies
                                // nothing.
                                if (v.getTag() instanceof Bundle) {
                                    Bundle b = (Bundle) v.getTag();
                                    copyZulagen = b.getBoolean("COPYZULAGEN", false);
                                    copyWeather = b.getBoolean("COPYWEATHER", false);
                                    copyInfo = b.getBoolean("COPYINFO", false);
                                    copyEntryWithOptions(date, recording, copyZulagen, copyInfo, copyWeather);
                                }
                            } catch (Exception ee) {
                                Log.e("bau-mobil",logTag+" copysettingsdialog: "+ee.getLocalizedMessage());
                            } finally {
                                try {
                                    FragmentTransaction ft = host.getSupportFragmentManager().beginTransaction();
                                    // Looked up by the same tag used when showing it.
                                    DialogFragment df = (CopySettingsDialog) host.getSupportFragmentManager().findFragmentByTag("copysettingsdialog");
                                    if (df != null) {
                                        df.dismiss();
                                        ft.remove(df);
                                    }
                                } catch (Exception ee2) {
                                    Log.e("bau-mobil", logTag + "remove Dialog copysettingsdialog " + ee2.getLocalizedMessage());
                                }
                            }
                        }
                    });
            // This tag must match the lookup in the click listener above, or the dialog cannot be
            // dismissed there.
            newFragment.show(ft, "copysettingsdialog");
        }catch (Exception e){
            Log.e("bau-mobil",logTag+" Create copysettingsdialogFragment: "+e.getLocalizedMessage());
        }

    }
    /**
     * Plain copy with all three options off, used for records that have no absences and no vehicle
     * list.
     */
    private void copyEntry(Date date,HourRecording recording){
        copySucceeded=recording.copyToDate(date,false,false,false);
        // The toast text and background both follow the copyToDate result.
        if(copySucceeded) {
            AppUtils.showToastWithBackground(appContext,R.string.Dialog_Copy_Success, R.drawable.toastbackground_positivemessage);
        }
        else{
            AppUtils.showToastWithBackground(appContext,R.string.Dialog_Copy_Error, R.drawable.toastbackground);
        }
        // Both adapters are notified so the day cells and the list rows reflect the new copy.
        weekModel.notifyDataSetChanged();
        entryAdapter.notifyDataSetChanged();
    }
    /**
     *
     * @param date the day to copy the entry to
     * @param copyZulagen copy allowances ?
     * @param copyInfo copy work description ?
     * @param copyWeather include weather conditions ?
     */
    private void copyEntryWithOptions(Date date,HourRecording recording,boolean copyZulagen,boolean copyInfo,boolean copyWeather){

        // Same flow as copyEntry, but the three user choices from the options dialog are passed
        // through.
        copySucceeded=recording.copyToDate(date,copyZulagen,copyInfo,copyWeather);
        if(copySucceeded) {
            AppUtils.showToastWithBackground(appContext,R.string.Dialog_Copy_Success, R.drawable.toastbackground_positivemessage);
        }
        else{
            AppUtils.showToastWithBackground(appContext,R.string.Dialog_Copy_Error, R.drawable.toastbackground);
        }
        weekModel.notifyDataSetChanged();
        entryAdapter.notifyDataSetChanged();
    }
    /**
     * move the existing entry
     * @param wheelDate wheel holding the target date
     */
    private void moveEntryToDate(WheelView wheelDate){
        try {
            // Day chosen on the wheel; an id of 0 is treated as a free day, and any other id leads
            // to the Dialog_Overexisting message instead.
            TimesheetRecord selected = dateWheelAdapter.getEntry(wheelDate.getCurrentItem());
            // closeDialog ignores its argument and dismisses the action menu stored in
            // currentDialog.
            closeDialog(7);
            if(selected.getId()==0)
            {
                HourRecording thisRecord=new HourRecording(selectedEntry.getId());
                // A target outside the record's date limit shows a message naming that date and
                // returns before any save or redraw.
                if(!thisRecord.isWithinDateLimit(selected.getStartDate())) {
                   AppUtils.showStyledDialog(this, MessageFormat.format(appContext.getResources().getString(R.string.changeDate_Erfassung_Fail),AppUtils.formatMediumDate(selected.getStartDate())),AppUtils.DialogButtons.OK,null);
                   return;
                }
                else{
                    // Prepends the old date and the new date to the description; this must run
                    // before setRecordDate so formatRecordDate still yields the old date.
                    thisRecord.prependDescription("c"+thisRecord.formatRecordDate()+">"+selected.getStartDate().toLocaleString());
                    thisRecord.setRecordDate(selected.getStartDate());
                    // Persists the changed date and description in one locked save.
                    thisRecord.saveWithLock();
                }
            }
            else
                AppUtils.showResourceDialog(this,R.string.Dialog_Overexisting,AppUtils.DialogButtons.OK,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            // Reached after a move or after the overlap message, but not after the date-limit
            // return.
            entryAdapter.notifyDataSetChanged();
            weekModel.notifyDataSetChanged();
        }catch (Exception e){
            // Any failure, such as a missing selection, is only logged.
            Log.e("bau-mobil",logTag+e.getLocalizedMessage());
        }
    }
    /**
     * Same free-day and date-limit checks as moveEntryToDate, but the record is copied and its
     * original stays in place.
     */
    private void copyEntryToDate(WheelView wheelDate){
        try {
            TimesheetRecord selected = dateWheelAdapter.getEntry(wheelDate.getCurrentItem());
            closeDialog(7);
            if(selected.getId()==0)
            {
                HourRecording thisRecord=new HourRecording(selectedEntry.getId());
                if(!thisRecord.isWithinDateLimit(selected.getStartDate()))
                    AppUtils.showResourceDialog(this, R.string.Dialog_Copy_imposible, AppUtils.DialogButtons.OK, null);
                else{
                    // Records with absences or vehicles go through the options dialog; others are
                    // copied at once with all options off.
                    if(thisRecord.hasAbsences()||thisRecord.hasVehicleList()) {
                        showCopySettingsDialog(selected.getStartDate(), thisRecord);
                    }
                    else {
                        copyEntry(selected.getStartDate(), thisRecord);
                    }
                }
            }
            else {
                AppUtils.showResourceDialog(this, R.string.Dialog_Copy_imposible, AppUtils.DialogButtons.OK, null);
            }
        }catch (Exception e){
            Log.e("bau-mobil",logTag+e.getLocalizedMessage());
        }
    }
    /**
     * Maps the tapped position to a MenuItem2 and switches on its action code: 3 view, 2 edit, 5
     * delete, 9 move, 7 copy, 90 reset status, 92 change cost center; 1 (back) falls to the
     * default.
     */
    DialogInterface.OnClickListener menuItemClickListener=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try
            {
                MenuItem2 item=(MenuItem2)menuAdapter.getItem(which);
                dialog.dismiss();
                switch(item.action){
                // Offered only for records at level 1; sets the status to 0 and redraws the list.
                case 90:
                    if(selectedEntry!=null && selectedEntry.getLevel()==1){
                        AppState.getDatabase().updateErfassungStatus(selectedEntry.getId(), 0, "Stundenerfassung");
                        entryAdapter.notifyDataSetChanged();
                    }
                    break;
                case 7: // copy recording to other date
                    // The menu is dismissed before the date wheel opens, so only one dialog is
                    // visible.
                    closeDialog(99);
                    buildDialog(7).show();
                    break;
                case 9:
                    closeDialog(99);
                    buildDialog(9).show();
                    break;
                case 5: // delete recording or activity
                    closeDialog(99);
                    // The prompt names the whole record unless a child of a countable record is
                    // selected, in which case it names that child.
                    String msg=MessageFormat.format(appContext.getResources().getString(R.string.Dialog_deleteErfassung), selectedEntry.toString());
                    if(selectedEntry.isCountable() && selectedItem!=null)
                        msg=MessageFormat.format(appContext.getResources().getString(R.string.Dialog_deleteAuftragErfassung), selectedItem.toString());

                    AlertDialog.Builder alertBox = new AlertDialog.Builder(StundenInfo.this);
                    alertBox.setMessage(msg);
                    alertBox.setIcon(2131230822);
                    alertBox.setPositiveButton(R.string.btn_YES, deleteConfirmListener);
                    alertBox.setNegativeButton(R.string.btn_NO, null);
                    alertBox.create();
                    alertBox.show();
                    break;
                case 3: // view order recordings
                    closeDialog(99);
                    // Opens screen 121 for the record id; the child id is added as AUFTRAGID only
                    // when a child is selected.
                    int recId=selectedEntry.getId();
                    Intent view=AppUtils.buildScreenIntent(appContext, 121,recId);
                    view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if(selectedItem!=null)
                        view.putExtra("AUFTRAGID",selectedItem.id);
                    startActivity(view);
                    overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
                    break;
                case 2: // edit record or activity
                    // The record to edit travels through AppState.recording rather than the
                    // intent, so it is set before startActivity.
                    Intent intent=AppUtils.buildScreenIntent(appContext, 101,0);
                    AppState.recording=new HourRecording(selectedEntry.getId());
                    if(selectedItem!=null)
                    {
                        // For auto-validating records the selected child becomes the recording's
                        // order before editing starts.
                        if(AppState.recording.isAutoValidate())
                            AppState.recording.setOrder(selectedItem.id);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
                    break;
                // Only offered when a child is selected; the result comes back as request 98,
                // handled in onActivityResult.
                case 92:
                    closeDialog(99);
                     Intent editInt=new Intent(appContext,Change_Bauvorhaben.class);
                     editInt = editInt.putExtra("ID", selectedEntry.getId());
                     editInt.putExtra("ID_BAU",selectedItem.costCenterId);
                     startActivityForResult(editInt, 98);
                     overridePendingTransition(R.anim.grow_fade_in_from_bottom ,R.anim.shrink_fade_out_center);
                     break;
                // Also covers action 1, which only closes the menu.
                default:
                    closeDialog(99);
                    break;
                }
            }catch (Exception e){
                // Errors in any action are logged and the tap is otherwise ignored.
                Log.e("bau-mobil",logTag+"ContextMenuOnclickListner :"+e.getMessage());
                Log.e("bau-mobil",logTag+"ContextMenuOnclickListner Stacktrace:"+e.getStackTrace());
            }
        }
    };

    /**
     * The id is ignored; whatever menu currentDialog holds is dismissed, if any.
     */
    protected void closeDialog(int id){
        try{

          if(currentDialog!=null)
              currentDialog.dismiss();
        }catch (Exception e){
            Log.e("bau-mobil", this.getClass()+e.getMessage());
        }
    }
    /**
     * Returns null when nothing is selected, for ids other than 7, 9 and 99, or when building
     * fails.
     */
    protected Dialog buildDialog(final int id) {
        if(selectedEntry==null)
            return null;

        switch (id){
        // Ids 9 and 7 share one date-wheel dialog; the id only decides which action the OK button
        // runs.
        case 9:
        case 7:
         try {
             final Dialog dialog = new Dialog(this,R.style.BaumobilTranslucent);
             final LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(LAYOUT_INFLATER_SERVICE);

             LinearLayout baseLayout=new LinearLayout(this);
             baseLayout.setOrientation(LinearLayout.VERTICAL);
             baseLayout.setGravity(Gravity.CENTER);
             // A full-size translucent wrapper centres the inflated date chooser inside the
             // dialog.
             LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(baseLayout);
             baseLayout.setBackgroundResource(R.drawable.transparent40);
             View datechoiceView = inflater.inflate(R.layout.datechoice_dialog, null);
             baseLayout.addView(datechoiceView);

             dialog.setContentView(baseLayout);


             dateWheel = (WheelView) datechoiceView.findViewById(R.id.wheel_Datum);
             dateWheel.setLongClickable(true);

             dateWheelAdapter = new WheelDateAdapter2(7, appContext);
             Date now = new Date();
             // The wheel opens positioned on today.
             int currentElement = dateWheelAdapter.findPosition(now);
             dialog.setContentView(baseLayout);
             dateWheel.setViewAdapter(dateWheelAdapter);
             dateWheel.setCurrentItem(currentElement);
             // The scroll listener keeps wheelScrolling current while the wheel moves.
             dateWheel.addScrollingListener(wheelScrollListener);
             dateWheel.addChangingListener(wheelChangeListener);

             Button okButton = (Button) datechoiceView.findViewById(R.id.Button_OK);

             // OK dismisses the dialog and clears its own listener before acting, so one tap
             // triggers one action; id 9 moves, any other id copies.
             okButton.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View arg0) {
                     dialog.dismiss();
                     removeDialog(id);
                     okButton.setOnClickListener(null);
                     if (id == 9){
                         removeDialog(9);
                         moveEntryToDate(dateWheel);
                     }
                     else {
                         removeDialog(7);
                         copyEntryToDate(dateWheel);
                     }
                 }
             });

             Button closeButton = (Button) datechoiceView.findViewById(R.id.Button_Abbruch);
             // Cancel dismisses this dialog and calls closeDialog, which also dismisses the stored
             // action menu.
             closeButton.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View arg0) {
                     dialog.dismiss();
                     if (id == 9)
                         closeDialog(9);
                     else
                         closeDialog(7);
                 }
             });
             return dialog;
         }
         catch (Exception e){
             Log.e("bau-mobil",logTag+"onCreateDialog:"+e.getMessage());
            return null;
         }

        case 99:
            try{
        // Emptied first so each menu is built fresh from the current selection.
        menuItems.clear();
        if (id == 99) {
            // View is always the first entry.
            menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_view_erfassung, R.drawable.menu_green_view, 3));
            // Record-level actions appear only below level 1: non-countable records get edit,
            // delete and move; countable ones get delete only when no child is selected and
            // noOrderHasStatus holds.
            if(selectedEntry!=null && selectedEntry.getLevel()<1){

                if(!selectedEntry.isCountable()){
                    menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_edit_erfassung, R.drawable.menu_green_edit, 2));
                    menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_delete_erfassung, R.drawable.menu_green_delete, 5));
                    menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_change_erfassungdate, R.drawable.menu_green_month, 9));
                }
                else{
                    HourRecording recording=new HourRecording(selectedEntry.getId());
                    if(selectedItem==null && recording.noOrderHasStatus()){
                        menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_delete_erfassung, R.drawable.menu_green_delete, 5));
                    }
                }
            }
            // Child entries apply only when the child's workTypeId is 0.
            if(selectedItem!=null){
                if(selectedItem.workTypeId==0){
                    menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_edit_erfassung, R.drawable.menu_green_edit, 2));
                    try{

                        HourRecording recording=new HourRecording(selectedEntry.getId());
                        // With a single order the selection falls back to the whole record, so no
                        // delete is offered and the title drops the child; otherwise delete needs
                        // the setting off or this to be the last order, e.g. three orders with the
                        // setting on and a middle one chosen give no delete.
                        if(recording.getOrders().size()==1) {
                            selectedItem=null;
                            selectedEntry.setFlagged(false);
                        }
                        else if((!AppState.getSettings().isLuekenlosErfassen() || recording.isLastOrder(selectedItem.id)) )
                            menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_delete_erfassung, R.drawable.menu_green_delete, 5));
                    }catch (Exception e){
                        Log.e("bau-mobil",logTag+" Exception:"+e.getMessage());
                    }
                    // Checked again because the single-order case above may have cleared
                    // selectedItem; change cost center needs a flagged cost center.
                    if(selectedItem!=null) {

                        CostCenter cs=AppState.getDatabase().getBuilding(selectedItem.costCenterId);
                        if(cs!=null) {
                            if (cs.flagged)
                                menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_change_bauvorhaben, R.drawable.menu_green_edit, 92));
                        }
                    }
                }


            }
            else {
                // Without a child, copy is always offered; reset status appears only for level-1
                // records dated after today minus getResendDataForDays days, e.g. with 3 an entry
                // from two days ago qualifies and one from five days ago does not, while 0 never
                // offers it.
                menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_copy_erfassung, R.drawable.menu_green_copy, 7));
                if (selectedEntry != null) {
                    if (selectedEntry.getLevel() == 1) {
                        Calendar now = Calendar.getInstance();
                        now.setTime(new Date());
                        if (AppState.getSettings().getResendDataForDays() > 0) {
                            now.add(Calendar.DAY_OF_YEAR, AppState.getSettings().getResendDataForDays() * -1);
                            Calendar entryDate = Calendar.getInstance();
                            entryDate.setTime(selectedEntry.getStartDate());
                            if (now.compareTo(entryDate) < 0) {
                                menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_reset_status, R.drawable.menu_green_month, 90));
                            }
                        }
                    }
                }
            }

        }
        // Back is always the last entry.
        menuItems.add(new MenuItem2(appContext.getResources(), R.string.item_back_erfassung, R.drawable.menu_green_back, 1));
        menuAdapter = new MenuItemAdapter(appContext, menuItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Baumobil_CustomDlg));
        // The title names the child too when one with a positive id is selected.
        if(selectedItem!=null && selectedItem.id>0){
            builder.setTitle(selectedEntry.toString() + " (" + selectedItem.toString()+ ")");

        }
        else
            builder.setTitle(selectedEntry.toString());
        builder.setAdapter(menuAdapter, menuItemClickListener);
        builder.setInverseBackgroundForced(true);
        // Stored so closeDialog and onConfigurationChanged can dismiss it later.
        currentDialog=builder.create();
        return currentDialog;
      } catch (Exception e) {
        Log.e("bau-mobil", logTag + "onCreateDialog:" + e.getMessage());

              return null;
          }
       default:
         return null;
        }
    }


    @Override
    public void onResult(Object result) {
        refreshList();
    }

    private void refreshList() {
        try {
            // Header label first, then a new adapter for the week's start date, so a changed week
            // gets its own data rather than a redraw of the old one.
            monthLabel.setText(weekModel.getWeekLabel());

            entryAdapter=new DayExpandableAdapter(appContext,weekModel.getWeekCalendar().getTime(),7,listView,this);
            entryAdapter.setLongClickListener(this.entryLongClickListener);
            TextView keinEintrag=(TextView)findViewById(R.id.keineStundenerfasst);
            // The no-entries text is shown only when the new adapter has no groups.
            int myItemCount=entryAdapter.getGroupCount();
            if(myItemCount==0)
                keinEintrag.setVisibility(View.VISIBLE);
            else
                keinEintrag.setVisibility(View.GONE);
            listView.setAdapter(entryAdapter);

            // Each index 0 to 6 maps to its own day text and frame view, both filled from
            // weekModel for that day.
            for(int i = 0;i<7;i++){
                switch(i) {
                case 0:
                    TextView day0 = (TextView) findViewById(R.id.day0);
                    LinearLayout dayframe = (LinearLayout) findViewById(R.id.LayoutDay0);
                    dayframe.setBackgroundResource(weekModel.getCellBackground(i));
                    day0.setText(weekModel.getDateText(i));
                    break;
                case 1:
                    ((TextView) findViewById(R.id.day1)).setText(weekModel.getDateText(i));
                    ((LinearLayout) findViewById(R.id.LayoutDay1)).setBackgroundResource(weekModel.getCellBackground(i));
                    break;
                case 2:
                    TextView day2=((TextView) findViewById(R.id.day2));
                    day2.setText(weekModel.getDateText(i));
                    ((LinearLayout) findViewById(R.id.LayoutDay2)).setBackgroundResource(weekModel.getCellBackground(i));
                    break;
                case 3:

                    TextView day3=((TextView) findViewById(R.id.day3));
                    day3.setText(weekModel.getDateText(3));
                    ((LinearLayout) findViewById(R.id.LayoutDay3)).setBackgroundResource(weekModel.getCellBackground(i));
                    break;
                case 4:
                    TextView day4=((TextView) findViewById(R.id.day4));
                    day4.setText(weekModel.getDateText(i));
                    ((LinearLayout) findViewById(R.id.LayoutDay4)).setBackgroundResource(weekModel.getCellBackground(i));
                    break;
                case 5:

                    TextView day5=((TextView) findViewById(R.id.day5));
                      day5.setText(weekModel.getDateText(i));
                    ((LinearLayout) findViewById(R.id.LayoutDay5)).setBackgroundResource(weekModel.getCellBackground(i));
                    break;
                case 6:
                      TextView day6=((TextView) findViewById(R.id.day6));
                    day6.setText(weekModel.getDateText(i));
                    ((LinearLayout) findViewById(R.id.LayoutDay6)).setBackgroundResource(weekModel.getCellBackground(i));
                    break;

                default:
                    break;
                }

            }
        }catch (Exception e){
            // Any failure while rebuilding is logged and leaves the previous screen content in
            // place.
            Log.e("bau-mobil",logTag+"onCreate:"+e.getMessage());
            Log.d("bau-mobil",logTag+"onCreate:"+e.getStackTrace().toString());
        }
    }
    /**
     * Request 98 comes from Change_Bauvorhaben, opened by menu action 92 or a child long click;
     * only RESULT_OK redraws the list.
     */
    protected void onActivityResult(int requestCode,int resultCode,Intent i){
        if(requestCode==98&&resultCode==RESULT_OK){
            entryAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, i);
    }
    @Override
    public void onSaveInstanceState(Bundle stateBundle) {
        if(weekModel !=null)
            stateBundle.putLong("CURRENTDATE",weekModel.getWeekCalendar().getTime().getTime());
        super.onSaveInstanceState(stateBundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // long-click listener for the child items in the list view
    final View.OnLongClickListener entryLongClickListener=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Acts only after a selection exists and only for non-countable records; the tag holds
            // the record id first and the cost center id second.
            if(selectedEntry!=null){
                AppUtils.vibrate2(appContext);
                if(!selectedEntry.isCountable()) {
                    int item[] = (int[]) v.getTag();
                    if(item!=null){
                        TimesheetRecord m=AppState.getDatabase().findTimesheetRecord(item[0]);
                        // Records below level 1 open for editing; others only show a toast.
                        if(m.getLevel()<1){
                            Intent editInt=new Intent(appContext,Change_Bauvorhaben.class);
                            editInt = editInt.putExtra("ID", item[0]);
                            editInt.putExtra("ID_BAU", item[1]);
                            startActivityForResult(editInt, 98);
                            overridePendingTransition(R.anim.grow_fade_in_from_bottom , R.anim.shrink_fade_out_center);
                        }
                        else
                            AppUtils.showToast(appContext,R.string.Dialog_NoUpdateOnRecordedData);

                    }
                }
            }
            // Returning false leaves the long click unconsumed.
            return false;
        }
    };
    @Override
    public void onClick(View v) {
        selectedItem=null;
        if (v instanceof ImageView) {
            selectedEntry = (TimesheetRecord) v.getTag();
            if(selectedEntry!=null){
                AppUtils.vibrate2(v.getContext());
                closeDialog(99);
                buildDialog(99).show();
            }
         }
     }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        closeDialog(7);
        closeDialog(9);
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Tracks whether the date wheel is being dragged.
     */
    WheelScrollListener wheelScrollListener=new WheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            wheelScrolling = true;
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            wheelScrolling = false;
        }
    };

    OnWheelChangedListener wheelChangeListener=new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (!wheelScrolling) {

            }
        }
    };
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
          try {
            super.onCreateContextMenu(menu, v, menuInfo);
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            // The group record is always selected, even when a child was pressed.
            selectedEntry = (TimesheetRecord) entryAdapter.getGroup(groupPos);
            AppUtils.vibrate2(v.getContext());
            selectedItem=null;
            closeDialog(99);
            // A group press opens the record menu; a child press opens a menu only for countable
            // records whose child is an Activity2.
            if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                buildDialog(99).show();
            } else
            {
                if(selectedEntry.isCountable()){
                    Cursor cur=null;
                    Object dbobj=entryAdapter.getChild(groupPos, childPos);
                    if(dbobj instanceof Cursor){
                        cur=(Cursor)entryAdapter.getChild(groupPos, childPos);
                    } else if(dbobj instanceof Activity2){
                        selectedItem=(Activity2)dbobj;
                        buildDialog(99).show();
                     }
                  }
                }
            super.onCreateOptionsMenu(menu);
        }catch (Exception e){
        }
    }
}
