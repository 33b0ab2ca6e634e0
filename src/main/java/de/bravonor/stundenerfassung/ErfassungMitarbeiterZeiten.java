/*
 * Lets the user edit the time blocks of one EmployeeEntry of AppState.recording at a time, moving
 * through an ordered list of employee ids by position. Wheel scrolls go through applyWheelValue
 * into updateBlockValues, which changes the current PlanningEntry and rechecks totals with
 * checkTotalHours. Picker screens opened with startActivityForResult return a work type, building,
 * device or vehicle, and onActivityResult applies it to the current block. State shared by all
 * methods: configuration (currentIdPos, currentBlock, ids), currentMitarbeiter, and the updating
 * flag, which makes applyWheelValue ignore wheel results while wheels are set from code or a pause
 * dialog is open. In auto-validate mode the edited block is the one found by the current order id
 * rather than by index, and block navigation is hidden.
 */
package de.bravonor.stundenerfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import de.bravonor.search.FahrzeugeSearch;
import de.bravonor.search.StundenartenSearch;

import kankan.wheel.widget.adapters.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.CostCenterAdapter;
import app.adapter.TimeCursorAdapter;
import app.adapter.TimeSlotAdapter;
import app.adapter.TimeWheelAdapter;

import app.barcode.ReasonDialog;

import timetracking.dialogs.DeviceChoiceDialog;
import timetracking.dialogs.PauseDialog;

import state.AppState;

import java.text.MessageFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.WheelView;

import app.model.ActivityHelper;
import app.model.ResultCallback;
import app.model.SwipeActivity;
import app.model.TimeOfDay;
import app.model.ValueList;

import app.model2.Activity2;
import app.model2.Assignment;
import app.model2.Building;
import app.model2.CodeEntry;
import app.model2.CostCenter;
import app.model2.DeviceTimesheet;
import app.model2.Employee;
import app.model2.EmployeeEntry;
import app.model2.BreakPeriod;
import app.model2.LocationEntry;
import app.model2.TimeEntry;
import app.model2.PlanningEntry;
import app.model2.WorkType;

public class ErfassungMitarbeiterZeiten extends SwipeActivity implements ResultCallback { 

	/**
	 * Ends in a comma because every log line appends its own text straight after it, always under
	 * the fixed "bau-mobil" tag.
	 */
	private final static String logTag = ErfassungMitarbeiterZeiten.class.getSimpleName()+",";
	/**
	 * Holds currentIdPos (index into mitarbeiterIds), currentBlock (index into
	 * currentMitarbeiter.workItems) and the ids passed in. onCreate builds or restores it and
	 * onSaveInstanceState writes it back, so the position survives recreation of the activity.
	 */
	private ActivitySavedConfiguration configuration;
	/**
	 * Rebuilt on each click of the distribute dialog's button from the checked list rows; it is
	 * read only inside that click handler.
	 */
	private ArrayList<Integer> selectedMitarbeiterIds=null;
	/**
	 * The entry being edited, taken from AppState.recording by loadData. Most methods use it
	 * without a null check, so they depend on loadData having found an entry.
	 */
	private EmployeeEntry currentMitarbeiter=null;
	/**
	 * Two decimals with at least one integer digit: 7.5 hours shows as "7.50" and 0.25 as "0.25".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    /**
     * Database cursor that backs pauseAdapter; it stays open while the adapter is in use and
     * releaseResources closes it.
     */
    private Cursor cursor=null;
	/**
	 * Set to this activity in onCreate; used for toasts, dialogs and the pause list adapter.
	 */
	private Context context=null;
	private boolean[] checkedFlags=null;
	private Button stundenartButton, bauvorhabenButton, geraetButton, fahrzeugButton;
	/**
	 * While true, applyWheelValue drops wheel results. showBlock sets it around moving the wheels,
	 * the pause paths set it before opening the dialog, and onActivityResult and the end of
	 * showBlock clear it.
	 */
	private boolean updating = false;
	/**
	 * Assigned in setupWheels from the inflated wheel layout; bindWheelListeners needs them
	 * non-null, so setupWheels must run first.
	 */
	private WheelView fromHourWheel=null,fromMinutesWheel=null, toHourWheel=null,toMinutesWheel=null;
	private TextView nextBlockView, prevBlockView, deleteBlockView, distributeBlockView;
    private TimeCursorAdapter pauseAdapter;
    /**
     * Recreated by updatePausenList for each shown block from that block's breaks list.
     */
    private TimeSlotAdapter pausenAdapter;
    /**
     * Converts between a minute wheel index and a minute value, in the step size from settings;
     * both minute wheels share this one instance.
     */
    private TimeWheelAdapter minutesAdapter;
	/**
	 * True only between the start and end of a wheel scroll, as set by wheelScrollListener.
	 */
	protected boolean scrolling;
	/**
	 * Ordered employee ids this screen steps through; configuration.currentIdPos indexes it, and
	 * it is passed on as the "IDs" extra on navigation.
	 */
	private ArrayList<Integer>mitarbeiterIds=null;
	/**
	 * Built on the worker thread of LoadMitarbeiterTask and attached to the list view in its
	 * onPostExecute.
	 */
	private CostCenterAdapter auftraegeAdapter=null;
	private WheelView pauseWheel=null;

    /**
     * A wheel value is applied only when scrolling finishes, so positions passed while scrolling
     * do not change the block.
     */
    WheelScrollListener wheelScrollListener = new WheelScrollListener() {
        @Override
        public void onScrollingStarted (final WheelView wheel){
            ErfassungMitarbeiterZeiten.this.scrolling = true;
        }

        @Override
        public void onScrollingFinished (final WheelView wheel){
            ErfassungMitarbeiterZeiten.this.scrolling = false;
            ErfassungMitarbeiterZeiten.this.applyWheelValue(wheel);
        }
    };


    OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (!ErfassungMitarbeiterZeiten.this.scrolling) {

            }
        }
    };

	/**
	 * Routes a finished wheel to updateBlockValues by wheel id, passing only the changed field and
	 * null for all others so those stay as they are. Hour wheels pass the item index directly,
	 * since their adapter runs from 0 to 23 and index equals hour; minute wheels convert the index
	 * with minutesAdapter. Nothing happens while updating is true.
	 */
	private void applyWheelValue(WheelView wheel) {
		try {
			int id = wheel.getId();
			if(!updating) {
                switch (id) {
                    case R.id.wheel_from_hour:
                        updateBlockValues(wheel.getCurrentItem(), null, null, null, null);
                        break;
                    case R.id.wheel_to_hour:
                        updateBlockValues(null, null, wheel.getCurrentItem(), null, null);
                        break;
                    case R.id.wheel_from_minutes:
                        updateBlockValues(null, minutesAdapter.indexToValue(wheel.getCurrentItem()), null, null, null);
                        break;
                    case R.id.wheel_to_minutes:
                        updateBlockValues(null, null, null, minutesAdapter.indexToValue(wheel.getCurrentItem()), null);
                        break;
                    // The pause wheel has two modes: with isPausenzeitenErfassung() set it opens
                    // the pause dialog, otherwise the hours of the picked pause row are written to
                    // the block.
                    case R.id.wheel_pause: {
                        if (AppState.getSettings().isPausenzeitenErfassung()) {
                            // Setting updating first keeps further wheel results from changing the
                            // block until the dialog reports back through onResult, whose
                            // showBlock clears the flag.
                            updating = true;
                            showPauseDialog();
                        } else {
                            updateBlockValues(null, null, null, null, pauseAdapter.getHours(wheel.getCurrentItem()));
                        }
                    }
                }
            }
		}catch (Exception e) {
			Log.e("bau-mobil" , ErfassungMitarbeiterZeiten.logTag + " getWheelValues:"+e.getMessage());
			Log.d("bau-mobil" , ErfassungMitarbeiterZeiten.logTag + " getWheelValues:"+e.getStackTrace());
		}
	}

	/**
	 * Null arguments mean leave that field unchanged; a field is only written when it differs. The
	 * block is the current-order block in auto-validate mode, else the block at
	 * configuration.currentBlock. Returns checkTotalHours(5) when the computed work hours changed,
	 * and true when they did not, so a scroll ending on the same value costs no checks or
	 * messages.
	 */
	private boolean updateBlockValues(Integer fromHour, Integer fromMinute, Integer toHour, Integer toMinute, Double pause) {
		PlanningEntry block;
		if (AppState.recording.isAutoValidate())
			block = currentMitarbeiter.findItemById(AppState.recording.getCurrentOrderId());
		else
			block = currentMitarbeiter.workItems.get(configuration.currentBlock);
		double hoursBefore = block.computeWorkHours();
		// Any wheel edit sets mode to 0; distributeToMitarbeiter sets 1 on entries it fills, and
		// getMitarbeiterChoices enables entries only while mode is below 0 outside auto-validate
		// mode.
		currentMitarbeiter.mode = 0;
		if (fromHour != null && block.startFrame.getHour() != fromHour.intValue())
			block.startFrame.setHour(fromHour);
		if (fromMinute != null && block.startFrame.getMinute() != fromMinute.intValue())
			block.startFrame.setMinute(fromMinute);
		if (toHour != null && block.endFrame.getHour() != toHour.intValue())
			block.endFrame.setHour(toHour);
		if (toMinute != null && block.endFrame.getMinute() != toMinute.intValue())
			block.endFrame.setMinute(toMinute);
		if (pause != null && block.totalPause != pause.doubleValue())
			block.totalPause = pause;
		// Comparing hours before and after means a change that leaves the total equal, such as
		// moving start and end by the same amount, skips the label update and the conflict check.
		if (block.computeWorkHours() != hoursBefore) {
			((TextView) findViewById(R.id.Block_GesamtSumme)).setText(decimalFormat.format(block.computeWorkHours()) + " " + getResources().getString(R.string.label_Std));
			// Five allowed conflicts of each kind keep small overlaps between blocks from raising
			// a message on every wheel scroll; the strict check with 0 happens at navigation.
			return checkTotalHours(5);
		}
		return true;
	}
	
	/**
	 * Inflates the wheel layout into WheelContainerLayout and gives each wheel its adapter. Must
	 * run before initViews, because bindWheelListeners and showBlock use the wheel fields and
	 * minutesAdapter set here.
	 */
	private void setupWheels(int layoutId) {
	
        try {
			final ViewGroup frame = (ViewGroup) findViewById(R.id.WheelContainerLayout);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			final View wheels = inflater.inflate(layoutId, null);
			// From and to hour wheels share this 0 to 23 adapter; with cyclic wheels scrolling
			// past 23 wraps to 0.
			NumericWheelAdapter fromhourAdapter = new NumericWheelAdapter(getAppContext(),0, 23);
			minutesAdapter = new TimeWheelAdapter(getAppContext(), AppState.getSettings().getMinStep());

			fromHourWheel = (WheelView) wheels.findViewById(R.id.wheel_from_hour);
			fromHourWheel.setCyclic(true);
			
			fromMinutesWheel = (WheelView) wheels.findViewById(R.id.wheel_from_minutes);
			fromMinutesWheel.setCyclic(true);

			toHourWheel = (WheelView) wheels.findViewById(R.id.wheel_to_hour);
			toHourWheel.setCyclic(true);
			
			toMinutesWheel = (WheelView) wheels.findViewById(R.id.wheel_to_minutes);
			toMinutesWheel.setCyclic(true);
			
			pauseWheel = (WheelView) wheels.findViewById(R.id.wheel_pause);
			pauseWheel.setCyclic(true);
            TextView pause = (TextView) wheels.findViewById(R.id.textViewPause);
            if (pause != null) pause.setText(R.string.label_Pause);

            // With isPausenzeitenErfassung() set, the pause wheel cannot be scrolled; a tap on an
            // item opens the pause dialog instead, with updating set for the same reason as in
            // applyWheelValue.
            if(AppState.getSettings().isPausenzeitenErfassung()) {
                pauseWheel.setScrollingEnabled(false);
                pauseWheel.addClickingListener(new WheelClickListener() {
                    @Override
                    public void onItemClicked(WheelView wheelView, int index) {
                        updating = true;
                        showPauseDialog();
                    }
                });
            }
            fromHourWheel.setViewAdapter(fromhourAdapter);
            toHourWheel.setViewAdapter(fromhourAdapter);
			fromMinutesWheel.setViewAdapter(minutesAdapter);
			toMinutesWheel.setViewAdapter(minutesAdapter);
			
			// The pause adapter has its own try so a failing cursor query is logged and the wheels
			// are still added to the screen below.
			if (pauseWheel!=null) {
                try{
                    cursor = AppState.getDatabase().getPauseCursor();
                    pauseAdapter = new TimeCursorAdapter(this.getAppContext(), cursor);
                    pauseWheel.setViewAdapter(pauseAdapter);
                }catch (Exception e){
                    Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag + "Set Pausenadapter:" + e.getLocalizedMessage());
                }
			}		
			// Added last: if any earlier step throws, no wheels appear, and the wheel lookups in
			// showBlock then fail inside its own catch.
			frame.addView(wheels);

		}catch(Exception e) {
			Log.e("bau-mobil" ,  ErfassungMitarbeiterZeiten.logTag + "setWheel:"+e.toString());
		}
		
	}
	
	/**
	 * Registers the same scroll and change listener objects on every wheel. Only the scroll
	 * listener's finish event applies values.
	 */
	private void bindWheelListeners() {
        fromHourWheel.addScrollingListener(wheelScrollListener);
        fromHourWheel.addChangingListener(wheelChangedListener);
        toHourWheel.addScrollingListener(wheelScrollListener);
        toHourWheel.addChangingListener(wheelChangedListener);
        toMinutesWheel.addScrollingListener(wheelScrollListener);
        toMinutesWheel.addChangingListener(wheelChangedListener);
        fromMinutesWheel.addScrollingListener(wheelScrollListener);
        fromMinutesWheel.addChangingListener(wheelChangedListener);
		if(pauseWheel!=null) {
            pauseWheel.addScrollingListener(wheelScrollListener);
            pauseWheel.addChangingListener(wheelChangedListener);
		}
	}

	/**
	 * Returns true and shows a six-second toast when erfasst lies strictly inside the other shift
	 * from startzeit to endzeit; either bound null gives false. Example: other shift 6.0 to 14.0
	 * with erfasst 10.0 gives 10 > 6 and 10 < 14, so true; erfasst 14.0 is not below 14, so false.
	 */
	private boolean overlapsOtherShift(TimeOfDay startzeit, TimeOfDay endzeit, TimeOfDay erfasst) {
		String errormessage="";
		if((startzeit!=null) && (endzeit!=null)) {
			// The message is built before the range test, with both times joined by a dash, as in
			// "06:00-14:00".
			errormessage = MessageFormat.format(getString(R.string.validating_Timeblock_otherShift1), startzeit.toString()+"-"+endzeit.toString());
			if(endzeit.getDecimalHours()>startzeit.getDecimalHours()){
				if ((erfasst.getDecimalHours()>startzeit.getDecimalHours())&&
					(erfasst.getDecimalHours()<endzeit.getDecimalHours())) {
					AppUtils.showToastText(this,errormessage, R.drawable.toastbackground, 6000);	
					return true;
				}
			}else {
				if ((erfasst.getDecimalHours()<24) && 
					(erfasst.getDecimalHours()>startzeit.getDecimalHours())&&
					(erfasst.getDecimalHours()<endzeit.getDecimalHours())) {
					AppUtils.showToastText(this,errormessage, R.drawable.toastbackground, 6000);	
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reached only from dialog 7, which blockButtonListener opens only when currentBlock is above
	 * 0, so the decremented index points at an existing earlier block, which is then shown.
	 */
	private void deleteCurrentBlock() {
		try {
			PlanningEntry deleted = currentMitarbeiter.workItems.get(configuration.currentBlock);
			currentMitarbeiter.workItems.remove(deleted);
			configuration.currentBlock--;
			showBlock(currentMitarbeiter.workItems.get(configuration.currentBlock), true);
		}catch (Exception e) {
			Log.e("bau-mobil" ,  ErfassungMitarbeiterZeiten.logTag + e.getMessage());
		}
	}

    /**
     * Builds mitarbeiterIds from configuration.ids, or when none were passed, from the employees
     * of the current order in auto-validate mode, else from the ids of entries filtered by
     * CostCenter(Integer.MIN_VALUE). Then clamps the position and loads the entry at it. With an
     * empty list the get throws, the catch logs it and currentMitarbeiter stays as it was.
     */
    private void loadData() {
        try {
            mitarbeiterIds = new ArrayList<Integer>();
            if (configuration.ids != null && configuration.ids.size()>0) mitarbeiterIds.addAll(configuration.ids);
            if (mitarbeiterIds.size() == 0)
                if(AppState.recording.isAutoValidate())
                mitarbeiterIds = AppState.recording.getEmployeesUsedInOrder(AppState.recording.getCurrentOrder(), false);
                else
                mitarbeiterIds = AppState.recording.getEntries().filterBy(new CostCenter(Integer.MIN_VALUE)).collectIds();

            // Clamps an out of range position to the first employee: with 3 ids a saved position
            // of 5 or -1 becomes 0.
            if (mitarbeiterIds.size() >0 )
                if ((configuration.currentIdPos < 0) || (configuration.currentIdPos > (mitarbeiterIds.size() -1))) {
                    configuration.currentIdPos = 0;
                }
            // Looked up in the live recording entries, so all later edits go straight into
            // AppState.recording.
            currentMitarbeiter = (EmployeeEntry) AppState.recording.getEntries().findById(mitarbeiterIds.get(configuration.currentIdPos));
            if(currentMitarbeiter !=null) {
                showMitarbeiter(currentMitarbeiter);
                updatePausenList();
                // Clamps the block index the same way; with 2 blocks an index of 4 becomes 0.
                if (currentMitarbeiter.workItems.size() > 0)
                    if ((configuration.currentBlock < 0) || (configuration.currentBlock > (currentMitarbeiter.workItems.size() - 1))) {
                        configuration.currentBlock = 0;
                    }
            }else
                Log.i("bau-mobil", ErfassungMitarbeiterZeiten.logTag + " Mitarbeiterzeiten Object Null");
        }catch(Exception e) {
            Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+"Erfassung Mitarbeiter InitData:"+e.getLocalizedMessage());
        }
    }

    /**
     * Wires the screen in two guarded steps: step one finds the buttons and views and binds wheel
     * listeners, step two sets the click handlers by mode, loads the employee and, in
     * auto-validate mode, starts the order list task.
     */
    private void initViews() {
		try
		{
			stundenartButton = (Button) findViewById(R.id.btn_Stundenart);
			bauvorhabenButton= (Button) findViewById(R.id.btn_Bauvorhaben);
			geraetButton=(Button) findViewById(R.id.btn_Geraet);
			fahrzeugButton=(Button) findViewById(R.id.btn_Fahrzeug);
			nextBlockView = (TextView) findViewById(R.id.nextBlock);
			prevBlockView = (TextView) findViewById(R.id.prevBlock);
			deleteBlockView = (TextView) findViewById(R.id.deleteBlock);
			distributeBlockView = (TextView) findViewById(R.id.distributeBlock);
            bindWheelListeners();
        }catch(Exception e) {
			Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+"initActivity step 1:"+e.getMessage());
		}
		try
		{
            // && binds tighter than ||, so this reads (recording set and auto-validate) or
            // isKepErfassung(). In that case the building button is disabled and block next,
            // previous and delete are hidden, leaving only the work type button active here.
            if(AppState.recording!=null && AppState.recording.isAutoValidate() || AppState.getSettings().isKepErfassung()) {
                bauvorhabenButton.setEnabled(false);
				stundenartButton.setOnClickListener(stundenartClickListener);
                nextBlockView.setVisibility(View.GONE);
                prevBlockView.setVisibility(View.GONE);
                deleteBlockView.setVisibility(View.GONE);
            }else{
                bauvorhabenButton.setOnClickListener(bauvorhabenClickListener);
                stundenartButton.setOnClickListener(stundenartClickListener);
                prevBlockView.setOnClickListener(blockButtonListener);
                deleteBlockView.setOnClickListener(blockButtonListener);
                nextBlockView.setOnClickListener(blockButtonListener);
            }
			geraetButton.setOnClickListener(geraetClickListener);
			fahrzeugButton =(Button) findViewById(R.id.btn_Fahrzeug);
			fahrzeugButton.setOnClickListener(this.fahrzeugClickListener);

			// Distribute is wired in both modes, after the mode-specific listeners.
			distributeBlockView.setOnClickListener(blockButtonListener);

            // Back and forward also take long clicks, which jump instead of stepping; cancel has a
            // plain click only.
            TextView back=(TextView)findViewById(R.id.MENU_BACK_BUTTON);
			back.setOnClickListener(menuClickListener);
			back.setOnLongClickListener(menuLongClickListener);

            TextView cancel=(TextView)findViewById(R.id.MENU_CANCEL_BUTTON);
			cancel.setOnClickListener(menuClickListener);

            TextView forward=(TextView)findViewById(R.id.MENU_NEXT_BUTTON);
			forward.setOnClickListener(menuClickListener);
			forward.setOnLongClickListener(menuLongClickListener);

			// Loads and shows the employee only after all listeners exist, so the first showBlock
			// acts on fully wired views.
			loadData();
            bindWheelListeners();

            // In auto-validate mode a background task fills the order list for this employee; its
            // view becomes visible only when it finishes.
            if(AppState.recording.isAutoValidate()){
                new LoadMitarbeiterTask(getAppContext()).execute();
            }
            System.gc();
		}catch(Exception e) {
            Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag + "initActivity step2:" + e.getMessage(), e);
		}
	}

    /**
     * In auto-validate mode checks every other listed employee with more than one block: the block
     * of the current order must have non-zero hours and must fit between its neighbours. Without
     * isLuekenlosErfassen() its start may not be before the previous end nor its end after the
     * next start; with it, both must match exactly. Any exception yields false; outside
     * auto-validate mode the result is true.
     */
    private boolean allOtherMitarbeiterValid() {
        try{
            if(AppState.recording.isAutoValidate()) {
                boolean result=true;
                for (int id : mitarbeiterIds) {
                    EmployeeEntry m = (EmployeeEntry) AppState.recording.getEntries().findById(id);
                    if (m.employeeId != this.currentMitarbeiter.employeeId && m.workItems.size()>1) {
                        int changedPosition=m.workItems.indexOf(m.findItemById(AppState.recording.getCurrentOrderId()));
                        if(m.findItemById(AppState.recording.getCurrentOrderId()).computeWorkHours()==0){
                            result=false;
                        }
                        // Example without isLuekenlosErfassen(): previous block ends at 12.0 and
                        // the order block starts at 11.5, so 11.5 < 12.0 marks the employee
                        // invalid.
                        if(changedPosition>0 && !AppState.getSettings().isLuekenlosErfassen() && m.workItems.get(changedPosition).startFrame.getDecimalHours()<m.workItems.get(changedPosition-1).endFrame.getDecimalHours()||
                           changedPosition>0 && AppState.getSettings().isLuekenlosErfassen() && !m.workItems.get(changedPosition).startFrame.getDecimalHours().equals(m.workItems.get(changedPosition-1).endFrame.getDecimalHours()))
                            result=false;
                        if(changedPosition<m.workItems.size()-1 && !AppState.getSettings().isLuekenlosErfassen() && m.workItems.get(changedPosition).endFrame.getDecimalHours()>m.workItems.get(changedPosition+1).startFrame.getDecimalHours() ||
                           AppState.getSettings().isLuekenlosErfassen() && !m.workItems.get(changedPosition).endFrame.getDecimalHours().equals(m.workItems.get(changedPosition+1).startFrame.getDecimalHours()))
                            result=false;
                    }
                }
                return result;
            }
        }catch(Exception e) {
            return false;
        }
        return true;
    }

	/**
	 * Request code 3; onActivityResult case 3 reads the chosen device id and applies it like a
	 * building.
	 */
	final View.OnClickListener geraetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		Intent startGeraeteSearch = new Intent(v.getContext(), Editselected_Geraete.class);
    		startGeraeteSearch.putIntegerArrayListExtra("SELECTEDGERAET", null);
    		startActivityForResult(startGeraeteSearch, 3);
		}
	};

	DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener()
	{
	        @Override
	        public void onClick(DialogInterface dialog,
	                        int which, boolean isChecked) 
	        {
	        }
	};
	
	final DialogInterface.OnClickListener noOpClickListener= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Every press vibrates first. Back and next move without force, cancel goes through
	 * confirmExit, and either pause control opens the pause dialog with updating set.
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				int id = v.getId();
	            AppUtils.vibrate2(v.getContext());
	            switch (id) {
	                case R.id.MENU_BACK_BUTTON: {
                        goToPreviousScreen(false);
	                    break;
	                }
	                case R.id.MENU_CANCEL_BUTTON: {
	                    confirmExit();
	                    break;
	                }
					case R.id.MENU_NEXT_BUTTON: {
		                    goToNextScreen(false);
	                	break;
	                }
	                case R.id.textViewPause:
					case R.id.MENU_PAUSE_BUTTON: {
							updating = true;
							showPauseDialog();
	                	break;
	                }
	            }
			}catch(Exception e) {
                Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag + e.getMessage());
			}
		}
	};

	/**
	 * A long press shows the jump toast and moves with force: back goes to the first position,
	 * forward skips the remaining employees. Forward forces only if allOtherMitarbeiterValid
	 * agrees, else it steps normally. Returning true consumes the press so the plain click handler
	 * does not also run.
	 */
	final View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			AppUtils.vibrate2(v.getContext());
			try{
				Toast.makeText(context, R.string.Dialog_Jump, Toast.LENGTH_SHORT).show();
				int id = v.getId();
				switch (id) {
				case R.id.MENU_BACK_BUTTON:{
					goToPreviousScreen(true);
					break;
				}
				case R.id.MENU_NEXT_BUTTON: {
					if(allOtherMitarbeiterValid())
						goToNextScreen(true);
					else
						goToNextScreen(false);
					break;
				}
				}
			} catch (Exception ex) {
			}
			return true;
		}
	};

	
	/**
	 * Handles the distribute dialog's confirm. The checked list is read from the clicked view's
	 * tag, and its checked item ids are taken as employee ids. If findOverlimitMitarbeiter names
	 * anyone, a dialog lists their names separated by commas and nothing is copied; otherwise the
	 * blocks are distributed. The dialog is closed in finally whatever the outcome.
	 */
	final View.OnClickListener distributeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View distrib) {
			selectedMitarbeiterIds = new ArrayList<Integer>();
			try {

				ListView mitarbeiterList = (ListView) distrib.getTag();
				mitarbeiterList.getCheckedItemPositions();
				long[] ids = mitarbeiterList.getCheckedItemIds();
				for (long id : ids) {
                    selectedMitarbeiterIds.add((int)id);
                }
                // A null result, meaning no daily limit is set or the check failed, is treated the
                // same as an empty list and lets the copy go ahead.
                final ArrayList<Integer> overLimitIds = findOverlimitMitarbeiter(selectedMitarbeiterIds);
                if ((overLimitIds != null) && !overLimitIds.isEmpty()) {
                    String namen="";
                    for (Integer id : overLimitIds) {
                        if(!namen.isEmpty()) namen+=",";
                        namen+=AppState.getDatabase().getEmployee(id).getName();
                    }
                    String msg= MessageFormat.format(context.getResources().getString(R.string.distribute_to_Mitarbeiter_Fail),namen);
                    AppUtils.showStyledDialog(getAppContext(),msg,AppUtils.DialogButtons.OK,null);
                }else{
                    if(distributeToMitarbeiter(selectedMitarbeiterIds))
                        AppUtils.showToastWithBackground(getAppContext(), R.string.distribute_to_Mitarbeiter_Ok, R.drawable.toastbackground_positivemessage);
                    else
                        AppUtils.showResourceDialog(getAppContext(), R.string.distribute_to_Mitarbeiter_Error, AppUtils.DialogButtons.OK, null);
                }
			} catch (Exception ex) {
                Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag + " DistributeClick "+ex.getLocalizedMessage());
			} finally {
				hideDistributeDialog();
			} 
		}
	};

	/**
	 * Looks up the dialog by the "distributedialog" tag that blockButtonListener uses when showing
	 * it and dismisses it if it is still there.
	 */
	private void hideDistributeDialog() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		DeviceChoiceDialog editNameDialog = (DeviceChoiceDialog)
				getSupportFragmentManager().findFragmentByTag("distributedialog");
		
		if (editNameDialog != null) {
			editNameDialog.dismiss();
			ft.remove(editNameDialog);
		}
	}

	/**
	 * Copies the current employee's times onto each recording entry whose id is listed. In
	 * auto-validate mode only the current order block is copied (start, end, pause, flags, code,
	 * type), and targets without that block are skipped. Otherwise each target's blocks are
	 * replaced by copies from copyWithIndex for the target id. Each target also goes through
	 * removeUsedForZulagen, and if any call returns true one toast reports it. Exceptions are
	 * logged and rethrown to the caller.
	 */
	protected boolean distributeToMitarbeiter(ArrayList<Integer> mitarbeiterIds) throws CloneNotSupportedException {
		try{
			boolean updatedvehicle=false;
			for (EmployeeEntry e : AppState.recording.getEntries()) {
		        if ((mitarbeiterIds.contains(e.employeeId))) {
					if(AppState.recording.isAutoValidate()) {
                        PlanningEntry Source = currentMitarbeiter.findItemById(AppState.recording.getCurrentOrderId());
                        PlanningEntry Target = e.findItemById(AppState.recording.getCurrentOrderId());
                        if(Target!=null){
                            // Targets get cloned start and end frames instead of the source's own
                            // TimeOfDay objects.
                            Target.startFrame=Source.startFrame.clone();
                            Target.endFrame=Source.endFrame.clone();
                            Target.totalPause=Source.totalPause;
                            Target.flags=Source.flags;
                            Target.code=Source.code;
                            Target.type=Source.type;
                        }
                    }else{
                        e.workItems.clear();
                        // mode 1 marks a distributed entry; outside auto-validate mode
                        // getMitarbeiterChoices then offers it as disabled, since only mode below
                        // 0 enables a choice.
                        e.mode=1;
                        for (PlanningEntry z : currentMitarbeiter.workItems)
                            e.workItems.add(z.copyWithIndex(e.employeeId));
                    }
			if(AppState.recording.removeUsedForZulagen(e.employeeId)) updatedvehicle=true;
			}

            }
			if(updatedvehicle)AppUtils.showToastWithBackground(context, R.string.Dialog_Bauvorhaben_changed_in_Zulagen, R.drawable.toastbackground_positivemessage);
			return true;
		}catch(Exception e) {
			Log.e("bau-mobil" , ErfassungMitarbeiterZeiten.logTag+e.getLocalizedMessage());
			throw e;
		}
	}
	
    /**
     * Runs the same copy as distributeToMitarbeiter on a clone of each listed entry and collects
     * the ids whose net hours for the record date would exceed getMaxStundenProTag(). A limit of
     * 0.0 means no limit and returns null, as does any exception. Example: limit 10.0, a clone
     * totalling 10.5 net is listed, one totalling exactly 10.0 is not, because the test is
     * strictly greater.
     */
    protected ArrayList<Integer> findOverlimitMitarbeiter(ArrayList<Integer> mitarbeiterIds){
        ArrayList<Integer> noChange=new ArrayList<Integer>();
        if(AppState.getSettings().getMaxStundenProTag()==0.0) return null;
        try {
            for (EmployeeEntry e : AppState.recording.getEntries()) {
                if ((mitarbeiterIds.contains(e.employeeId))) {
                    // The copy below is written into m, the clone, rather than into e.
                    EmployeeEntry m=e.clone();
                    if (AppState.recording.isAutoValidate()) {
                        PlanningEntry Source = currentMitarbeiter.findItemById(AppState.recording.getCurrentOrderId());
                        PlanningEntry Target = m.findItemById(AppState.recording.getCurrentOrderId());
                        if (Target != null) {
                            Target.startFrame = Source.startFrame.clone();
                            Target.endFrame = Source.endFrame.clone();
                            Target.totalPause = Source.totalPause;
                            Target.flags = Source.flags;
                            Target.code = Source.code;
                            Target.type = Source.type;
                        }
                    } else {
                        m.workItems.clear();
                        m.mode=1;
                        for (PlanningEntry z : currentMitarbeiter.workItems)
                            m.workItems.add(z.copyWithIndex(e.employeeId));
                    }
                    if(m.computeHours(AppState.recording.getRecordDateMidnight(),0,0).getNetWeight()>AppState.getSettings().getMaxStundenProTag()) noChange.add(m.employeeId);
                }
            }
        }catch(Exception e) {
            Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+e.getLocalizedMessage());
            return null;
        }
	return noChange;
    }
	
	/**
	 * Request code 4; onActivityResult case 4 loads the vehicle and applies it as the block's cost
	 * centre.
	 */
	final View.OnClickListener fahrzeugClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
	    		Intent startFahrzeugeSearch = new Intent(v.getContext(), FahrzeugeSearch.class);
	    		startFahrzeugeSearch.putIntegerArrayListExtra("SELECTEDFAHRZEUG", null);
	    		startActivityForResult(startFahrzeugeSearch, 4);
			}catch(Exception err) {
				Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+err.getMessage());
			}
		}
	};

	

	/**
	 * Request code 1; the result may open a ReasonDialog before the work type is applied.
	 */
	final View.OnClickListener stundenartClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
	    		Intent startStundenartenSearch = new Intent(v.getContext(), StundenartenSearch.class);
	    		startActivityForResult(startStundenartenSearch, 1);
			}catch(Exception err) {
				Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+err.getMessage());
			}
		}
	};
	
	/**
	 * Request code 2; the returned int id is resolved to a Building in onActivityResult.
	 */
	final View.OnClickListener bauvorhabenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
	    		Intent startBauvorhabenSearch = new Intent(v.getContext(), BauvorhabenSearch.class);
	    		startActivityForResult(startBauvorhabenSearch, 2);
			}catch(Exception err) {
				Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+err.getMessage());
			}
		}
	};

	/**
	 * Handles the block controls under the wheels. Every press vibrates, and all failures are only
	 * logged.
	 */
	final View.OnClickListener blockButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
                int id = v.getId();
                AppUtils.vibrate2(v.getContext());
                switch (id) {
                    // Validates the current block with firempty 2, which skips the missing work
                    // type and empty time checks, then advances. Past the last block a new one is
                    // added that starts and ends at the previous block's end. Example: 2 blocks
                    // and currentBlock 1 becomes 2, size 2 is not above 2, so block index 2 is
                    // created.
                    case R.id.nextBlock: {
                        if (validateBlock(configuration.currentBlock, 2)) {
                            ActivityHelper now=AppState.recording.buildEntryContext();
                            PlanningEntry lastBlock = currentMitarbeiter.workItems.get(configuration.currentBlock);
                            configuration.currentBlock++;
                            if (currentMitarbeiter.workItems.size() <= configuration.currentBlock) {
                            	PlanningEntry newBlock = new PlanningEntry(configuration.currentBlock, lastBlock.endFrame,lastBlock.endFrame, now, currentMitarbeiter.employeeId, AppState.getSettings().isAutoPausenBookingActive());
                                currentMitarbeiter.workItems.add(newBlock);
                                AppUtils.showToastWithGravity(context, R.string.Dialog_New_Block, R.drawable.toastbackground_warning, 1);
                            }
                            PlanningEntry nextBlock = currentMitarbeiter.workItems.get(configuration.currentBlock);
                            showBlock(nextBlock, true);
                        }
                        break;
                    }
                    // At the first block nothing moves and a toast says so.
                    case R.id.prevBlock: {
                        if (configuration.currentBlock > 0) {
                            configuration.currentBlock--;
                            PlanningEntry prevBlock = currentMitarbeiter.workItems.get(configuration.currentBlock);
                            showBlock(prevBlock, true);
                        } else {
                            AppUtils.showToast(getAppContext(), R.string.first_Timeblock);
                        }
                        break;
                    }
                    // The first block is kept: deletion is offered only for index 1 and up, and
                    // goes through the confirmation dialog 7 built in onCreateDialog.
                    case R.id.deleteBlock: {
                        if (configuration.currentBlock > 0) {
                            ErfassungMitarbeiterZeiten.this.showDialog(7);
                        } else {
                            AppUtils.showToast(getAppContext(), R.string.dont_delete_Timeblock);
                        }
                        break;
                    }
                    // The dialog opens only after the full checks pass, so only validated times
                    // can be copied to other employees.
                    case R.id.distributeBlock: {
                        if (validateAllBlocks() && checkTotalHours(0)) {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            DialogFragment distributeDialog = DeviceChoiceDialog.newInstance(getMitarbeiterChoices(), context, distributeClickListener);
                            distributeDialog.show(ft, "distributedialog");
                        }
                        break;
                    }
                }
			} catch(Exception e) {
                Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+e.getMessage());
			}
		}
	};

    /**
     * Shows name, number and the "position of count" label for the entry, resets currentBlock to 0
     * and shows the first block, or the current order block in auto-validate mode. Nothing is
     * shown when the database has no employee for the id.
     */
    private void showMitarbeiter(EmployeeEntry dto) {
		Employee data=AppState.getDatabase().getEmployee(dto.employeeId);
        if(data!=null) {
            TextView txt_mitarbeiter_name = (TextView) findViewById(R.id.label_MitarbeiterName);
            TextView txt_mitarbeiter_no = (TextView) findViewById(R.id.label_MitarbeiterNr);
            TextView txt_mitarbeiter_count = (TextView) findViewById(R.id.label_MitarbeiterCount);
            txt_mitarbeiter_name.setText(data.getName());
            txt_mitarbeiter_no.setText(String.valueOf(dto.employeeId));
            // Position is zero-based, so position 0 of 4 ids is shown with the values 1 and 4.
            txt_mitarbeiter_count.setText(MessageFormat.format(getResources().getString(R.string.format_MitarbeiterCount), configuration.currentIdPos+1, mitarbeiterIds.size()));
            configuration.currentBlock = 0;
            if(AppState.recording.isAutoValidate())
                showBlock(dto.findItemById(AppState.recording.getCurrentOrderId()),true);
            else
                showBlock(dto.workItems.get(configuration.currentBlock), true);
        }
	}

	/**
	 * Redraws everything for one block: header, date, work type with optional reason text,
	 * building or device row, block sum, employee total via checkTotalHours(3), the break list
	 * and, when showwheels is true, the wheel positions. A null block leaves the screen untouched.
	 */
	private void showBlock(PlanningEntry block, boolean showwheels) {
		if ( block != null) {
			try {
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                // Auto-validate mode edits a single block, so the "block n of m" header is set
                // only outside it; block 1 of 3 shows as values 1 and 3.
                if (!AppState.recording.isAutoValidate())
                    ((TextView) findViewById(R.id.MitarbeiteBlockHeader)).setText(MessageFormat.format(getResources().getString(R.string.format_MitarbeiterBlock), configuration.currentBlock + 1, currentMitarbeiter.workItems.size()));
                ((TextView) findViewById(R.id.label_ErfassungsDatum)).setText(dateFormat.format(getErfassungsDatum()));
                WorkType stundenart = AppState.getDatabase().getWorkType(block.type);
                TableRow BauvorhabenRow = (TableRow) findViewById(R.id.BauvorhabenRow);
                TableRow GeraeteRow = (TableRow) findViewById(R.id.GeraeteRow);
                TableRow BauvorhabenMessageRow = (TableRow) findViewById(R.id.BauvorhabenMessageRow);

                // All optional rows are hidden first and then only the one that fits the work type
                // label is shown again.
                BauvorhabenRow.setVisibility(View.GONE);
                GeraeteRow.setVisibility(View.GONE);
                BauvorhabenMessageRow.setVisibility(View.GONE);
                TextView label_BauvorhabenMessage = (TextView) findViewById(R.id.label_BauvorhabenMessage);
                TextView stundenart_label = (TextView) findViewById(R.id.label_StundenArt);
                if (stundenart != null) {
                    stundenart_label.setText(stundenart.name);
                    // A code of -1 means no reason; applyStundenart passes -1 unless a
                    // ReasonDialog returned one, and the reason text is then appended in brackets.
                    if (block.code > -1) {
                        CodeEntry codeEntry = AppState.getDatabase().getCodeEntry(block.code);
                        if (codeEntry != null)
                            stundenart_label.setText(stundenart.name + " (" + codeEntry.text + ")");
                    }
                    // Label "B" shows the building row. A category id above 0 means one is chosen,
                    // and a locked building with a note shows that note; otherwise a prompt
                    // appears and the building button is enabled and wired again, even when
                    // initViews disabled it.
                    if (stundenart.label.equals("B")) {
                        BauvorhabenRow.setVisibility(View.VISIBLE);
                        TextView bauvorhaben = (TextView) findViewById(R.id.label_Bauvorhaben);
                        if (block.category.getId() > 0) {
                            bauvorhaben.setText(block.category.toString());
                            Building building = AppState.getDatabase().getBuilding(block.category.getId());
                            if (building.locked && building.note != null) {
                                BauvorhabenMessageRow.setVisibility(View.VISIBLE);
                                label_BauvorhabenMessage.setText(building.note);
                            }
                        } else {
                            bauvorhaben.setText(getResources().getString(R.string.label_Baustelle_waehlen));
                            bauvorhabenButton.setEnabled(true);
                            bauvorhabenButton.setOnClickListener(bauvorhabenClickListener);
                        }
                    } else if (stundenart.label.equals("G")) {
                        GeraeteRow.setVisibility(View.VISIBLE);
                        TextView geraet = (TextView) findViewById(R.id.label_Geraet_Fahrzeug);
                        if (block.category.getId() > 0) {
                            geraet.setText(block.category.toString());
                        } else
                            geraet.setText(getResources().getString(R.string.label_GeraetoderFahrzeug_waehlen));
                    }
                } else stundenart_label.setText("");
                ((TextView) findViewById(R.id.Block_GesamtSumme)).setText(":" + decimalFormat.format(block.computeWorkHours()) + " " + getResources().getString(R.string.label_Std));
                // Three allowed conflicts keep merely showing a block from raising the conflict
                // message for small overlaps; it also refreshes the employee total label.
                checkTotalHours(3);
                updatePausenList();
                // updating stays true while the wheels move, so the listeners cannot write these
                // values back as edits. Minutes go through minutesAdapter.valueToIndex and the
                // pause through the adapter's position lookup, since wheel positions are indexes,
                // not values.
                if (showwheels) {
                    updating = true;
                    WheelView fromHour = (WheelView) findViewById(R.id.wheel_from_hour);
                    WheelView fromMinutes = (WheelView) findViewById(R.id.wheel_from_minutes);
                    WheelView toHour = (WheelView) findViewById(R.id.wheel_to_hour);
                    WheelView toMinutes = (WheelView) findViewById(R.id.wheel_to_minutes);
                    WheelView pause = (WheelView) findViewById(R.id.wheel_pause);

                    fromHour.setCurrentItem(block.startFrame.getHour());
                    fromMinutes.setCurrentItem(minutesAdapter.valueToIndex(block.startFrame.getMinute()));
                    toHour.setCurrentItem(block.endFrame.getHour());
                    toMinutes.setCurrentItem(minutesAdapter.valueToIndex(block.endFrame.getMinute()));
                    if (pause != null) pause.setCurrentItem(pauseAdapter.findPosition(block.totalPause));
                    updating = false;
                }
            }catch(Exception e) {
				Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+"ShowMitarbeiterData :"+e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Proceeds only after validateAllBlocks and checkTotalHours(0) pass, then marks the current
	 * order validated and picks the next screen. Unforced and not at the last position, it opens
	 * screen 102 with the next position; otherwise screen 104 when hasBauProject() and not
	 * isNoDriverRecording(), screen 105 when getRecordType() is below 9 and hasBauProject(), else
	 * screen 120. Example: 3 ids at position 1 opens 102 with position 2; at position 2 it falls
	 * through to the later checks.
	 */
	private void goToNextScreen(boolean force) {
		if(validateAllBlocks() && checkTotalHours(0))
		{
            AppState.recording.validateCurrentOrder();
			Intent intent=null;
			if ((configuration.currentIdPos +1 != this.mitarbeiterIds.size()) && !force )
				intent = AppUtils.buildScreenIntent(getAppContext(), 102,configuration.currentIdPos +1);
			else{
				if( AppState.recording.hasBauProject() && !AppState.getSettings().isNoDriverRecording())
					intent = AppUtils.buildScreenIntent(getAppContext(), 104,0);
				else
				if(AppState.getSettings().getRecordType()<9 && AppState.recording.hasBauProject())
					intent = AppUtils.buildScreenIntent(getAppContext(), 105,0);
				else
					intent = AppUtils.buildScreenIntent(getAppContext(), 120,0);
			}
			if(intent != null) {
	            // The id list goes along so the next screen keeps the same order of employees;
	            // CLEAR_TOP keeps these screens from piling up on the back stack.
	            if(this.mitarbeiterIds!=null) intent.putExtra("IDs", this.mitarbeiterIds);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		}
	}


    /**
     * Lists the breaks of the shown block, taken by current order id in auto-validate mode, else
     * by index. The header is set INVISIBLE rather than GONE when the list is empty, so the layout
     * keeps its space.
     */
    private void updatePausenList() {
    	PlanningEntry currentBlock = null;
    	if(AppState.recording.isAutoValidate())
            currentBlock = currentMitarbeiter.findItemById(AppState.recording.getCurrentOrderId());
    	else
    	    currentBlock=currentMitarbeiter.workItems.get(configuration.currentBlock);
		pausenAdapter = new TimeSlotAdapter(context, currentBlock.breaks);
		ListView  pausenListView=(ListView) findViewById(R.id.PausenListView);
		pausenListView.setAdapter(pausenAdapter);
		TextView txt_pause=(TextView) findViewById(R.id.MitarbeiterPausenZeiten);
		if(pausenAdapter.getCount()==0)
			txt_pause.setVisibility(View.INVISIBLE);
		else
			txt_pause.setVisibility(View.VISIBLE);
    }

	/**
	 * Clears updating first so wheels respond again after any picker screen. For RESULT_OK, the
	 * request code picks the field to change; any exception is logged with the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		updating = false;
		if (Activity.RESULT_OK == resultCode) {
			try
			{
				String id="";
				switch (requestCode) {
					// Work type result. A key equal to "sw" in any case opens a ReasonDialog, and
					// StundenartChoiceCallback later applies the type with the chosen reason; any
					// other key is applied at once with code -1. An unknown id changes nothing.
					case 1:
					{
						{
							id = data.getExtras().getString("ID");
							Log.d("bau-mobil",ErfassungMitarbeiterZeiten.logTag+" getExtras:"+ id);
							WorkType arbeitsart = (WorkType) AppState.getDatabase().getWorkType(id);
							if(arbeitsart!=null)
							{
								Log.d("bau-mobil", ErfassungMitarbeiterZeiten.logTag+" getStundenart:"+ arbeitsart.toString());
								if (arbeitsart.key.toLowerCase().matches("sw")) {
									ReasonDialog swartdialog = new ReasonDialog(ErfassungMitarbeiterZeiten.this, 
			                                getResources().getString(R.string.choice_swGrund_txt), 
			                                new StundenartChoiceCallback(),
			                                arbeitsart );
			                      swartdialog.show();
								}else
									applyStundenart(arbeitsart.key, -1);
							}
						}
						Log.d("bau-mobil",ErfassungMitarbeiterZeiten.logTag+" check Mitarbeiterzeiten:"+ String.valueOf(currentMitarbeiter==null));
						// Outside auto-validate mode, when blocks follow the current one, a yes/no
						// dialog asks whether to drop them; this is asked even when the
						// ReasonDialog is still open.
						if(!AppState.recording.isAutoValidate() && ( this.configuration.currentBlock +1 < currentMitarbeiter.workItems.size()))
						AppUtils.showResourceDialog(this, R.string.Dialog_Stundenart_changed, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which==DialogInterface.BUTTON_POSITIVE) {
									try {
										// Removes from the end until only the blocks up to the
										// current one are left: with 4 blocks and currentBlock 1,
										// indexes 3 and 2 are removed.
										while ((currentMitarbeiter.workItems.size() > configuration.currentBlock+1)) {
										currentMitarbeiter.workItems.remove(currentMitarbeiter.workItems.size() - 1);
										}
									showBlock(currentMitarbeiter.workItems.get(configuration.currentBlock), false);	
									}catch(Exception e) {
										Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+e.getMessage());
									}
								}
							}
						});
						break;
					}
					// The int id is turned into a string and parsed back to an int before the
					// building lookup.
					case 2:
					{
        				id=data.getExtras().getInt("ID")+"";
        				Building building=AppState.getDatabase().getBuilding(Integer.parseInt(id));
        				applyBauvorhaben(building);
						break;
					}
					case 4:
					{	
						Integer fahrzeugid = data.getExtras().getInt("ID");
						CostCenter fahrzeug = AppState.getDatabase().getVehicle(fahrzeugid);
                        applyBauvorhaben(fahrzeug);
						break;
					}
					case 3:
					{	
						Integer geraetid = data.getExtras().getInt("ID");
						CostCenter geraet=AppState.getDatabase().getDevice(geraetid);
                        applyBauvorhaben(geraet);
						break;
					}
					// Request 500 only redraws the current block with its wheels.
					case 500:
					{	
						updating = false;
						showBlock(currentMitarbeiter.workItems.get(configuration.currentBlock), true);
                        break;
					}
				}
                // After any accepted result a negative mode is raised to 0.
                if((currentMitarbeiter != null) && (currentMitarbeiter.mode< 0))currentMitarbeiter.mode=0;
			}catch (Exception ex) { 
				Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+ " onActivityResult requestcode:" + String.valueOf(requestCode) +  " /" +ex.getMessage());
			}
		}else{
			try {
				int resultmapping =resultCode;
				if (resultmapping == 1) {
					goToNextScreen(false);
				}else {
					Log.d("bau-mobil",ErfassungMitarbeiterZeiten.logTag+" onActivityResul Abruch durch Anwendert:");
				}
			}catch (Exception e1) {
				Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+" onActivityResult:"+ e1.getMessage());
				Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+" onActivityResult:"+ e1.toString());
			}
		}
	}

	@Override
	public void onBackPressed() {
		this.goToPreviousScreen(false);
	}

    /**
     * A fresh start reads the position from the "ID" extra (0 if absent) and the id list from
     * "IDs"; a restart restores the saved configuration. The wheels are set up before initViews
     * because its listeners and the first showBlock need them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.stundenerfassung_mitarbeiterzeiten);
		context=this;
	    if (savedInstanceState == null) {
		    configuration=new ActivitySavedConfiguration();
            // getExtras() is dereferenced directly, so this activity expects an intent that
            // carries extras.
            this.configuration.currentIdPos = getIntent().getExtras().getInt("ID", 0);
            this.configuration.ids= new ArrayList<>();
            if (getIntent().getExtras().containsKey("IDs")) this.configuration.ids.addAll(getIntent().getExtras().getIntegerArrayList("IDs"));
	    }else if (savedInstanceState.containsKey("currentActivityData")) 
	    	configuration= (ActivitySavedConfiguration)savedInstanceState.getParcelable("currentActivityData");
	    else
	    	configuration=new ActivitySavedConfiguration();
		setupWheels(R.layout.erfassung_wheels_pause_item);
		initViews();
		
        // Without isPausenzeitenErfassung() the child at index 4 of the block menu row and the
        // break list are removed from view; with it, the pause button opens the pause dialog
        // through menuClickListener.
        if(!AppState.getSettings().isPausenzeitenErfassung()) {
            ((TableRow) findViewById(R.id.BlockMenuRow)).removeViewAt(4);
            ListView pausenListView = (ListView) findViewById(R.id.PausenListView);
            TextView txt_pause = (TextView) findViewById(R.id.MitarbeiterPausenZeiten);
            txt_pause.setVisibility(View.GONE);
            pausenListView.setVisibility(View.GONE);
        }else
            ((TextView)findViewById(R.id.MENU_PAUSE_BUTTON)).setOnClickListener(menuClickListener);
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key onCreate restores from.
		outState.putParcelable("currentActivityData", configuration);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Redraws the block when the activity comes back to the front, resetting an index past the end
	 * to 0: 2 blocks with currentBlock 2 give 3 > 2, so block 0 is shown. Failures are logged
	 * before super.onRestart runs.
	 */
	@Override
	protected void onRestart() {
		if(configuration!=null) {
			try{
				if(configuration.currentBlock+1 > currentMitarbeiter.workItems.size())
					configuration.currentBlock = 0;
				if(AppState.recording.isAutoValidate())
                    showBlock(currentMitarbeiter.findItemById(AppState.recording.getCurrentOrderId()), true);
				else 
					showBlock(currentMitarbeiter.workItems.get(configuration.currentBlock), true);
			}catch(Exception e) {
				Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+"onRestart :"+e.getLocalizedMessage());
			}
		}
		super.onRestart();
	}
	
	/**
	 * Checks one block and shows a toast for the first problem. firempty below 2 adds the missing
	 * work type and the zero or negative duration checks. The block needs a category that is
	 * either chosen (id above 0) or belongs to a work type labelled "N". With
	 * isLuekenlosErfassen() and a block after the first, it is rejected when category, type
	 * (ignoring case) and code all match the previous block. Otherwise the rest time and break
	 * placement are checked. Any exception gives false.
	 */
	private boolean validateBlock(int blocknumber,int firempty) {
		try
		{
			PlanningEntry block=currentMitarbeiter.workItems.get(blocknumber);
	        if (block != null)
	        {
	        	WorkType wt = AppState.getDatabase().getWorkType(block.type);
                if ((firempty < 2) && (wt == null)) {
                    AppUtils.showToast(this, R.string.validating_Stundenart);
                    return false;
                }
	        		if ((block.category != null) && ((wt.label.equals("N") || (block.category.getId() > 0))))
	        		{
                            // Equal start and end count as empty, as does a negative computed
                            // duration.
                            if ((firempty < 2) && (block.startFrame.getDecimalHours().equals(block.endFrame.getDecimalHours()) || block.computeWorkHours() < 0)) {
                                AppUtils.showToast(this, R.string.validating_Timeblock);
                                return false;
                            }
		        			if((blocknumber>0) && (AppState.getSettings().isLuekenlosErfassen())) {
                                if ((currentMitarbeiter.workItems.get(blocknumber - 1).category.getId() == block.category.getId()) &&
		        					(currentMitarbeiter.workItems.get(blocknumber - 1).type.equalsIgnoreCase(block.type)) &&
		        					(currentMitarbeiter.workItems.get(blocknumber - 1).code == block.code)){
		        					AppUtils.showToast(this, R.string.validating_Kostenstellen_block);
		        					return false;
		        				}
				        	}else {
				        		// The rest check runs only when isSomeFlag() is false,
				        		// isKennzeichenArbeitsZeit() is set and the shown block is the
				        		// first; it tests the configured current block, not blocknumber.
				        		if ((!AppState.recording.isSomeFlag()) && (AppState.getSettings().isKennzeichenArbeitsZeit()) && (configuration.currentBlock == 0))
                                {
                                    Calendar day = Calendar.getInstance();
                                    day.setTime(AppState.recording.getRecordDateMidnight());
                                    day.add(Calendar.DAY_OF_YEAR, -1);
                                    // Looks up the employee's last end time starting from the day
                                    // before the record date; without a result no rest check is
                                    // done.
                                    Date lastNightStart = AppState.getDatabase().findPreviousEnd(day.getTime(), currentMitarbeiter.employeeId);
                                    if (lastNightStart != null) {
                                        Calendar refdate = Calendar.getInstance();
                                        refdate.setTime(lastNightStart);
                                        Calendar nightEnd = Calendar.getInstance();
                                        nightEnd.setTime(AppState.recording.getRecordDateMidnight());
                                        Date dnow = nightEnd.getTime();
                                        nightEnd.set(Calendar.HOUR_OF_DAY, block.startFrame.getHour());
                                        nightEnd.set(Calendar.MINUTE, block.startFrame.getMinute());
                                        dnow = nightEnd.getTime();
                                        long r = refdate.getTimeInMillis();
                                        // Minutes from that previous end to today's start.
                                        // Example: previous end 22:00 yesterday and start 07:00
                                        // today give 540 minutes, below 660, so the dialog shows;
                                        // a start of 09:00 gives exactly 660 and passes.
                                        long e = ((nightEnd.getTimeInMillis()) - r) / 60000;

                                        // warn if less than 11 hours lie between the previous end and this start
                                        if (!AppState.recording.isSomeFlag() && e < 660) {
                                            AppUtils.showStyledDialog(this,AppState.getSettings().getRest11Hours(),AppUtils.DialogButtons.OK, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Confirming the rest message sets planning active
                                                    // on the recording; the block still counts as
                                                    // invalid.
                                                    AppState.recording.setPlanningActive(true);
                                                }
                                            });
                                            return false;
                                        }
                                    }
                                }

				        		// Each break that does not fit in the block shows a toast, but the
				        		// block only fails when its own position equals blocknumber.
				        		if(AppState.getSettings().isPausenzeitenErfassung())
				        		for (BreakPeriod pause : block.breaks) {
				        			if(!block.overlapsBreak(pause)) {
					        			AppUtils.showToast(this, R.string.validating_Pausen_block);
					        			if(block.position==blocknumber) return false;
				        			}
								}
				        	}	        				        	
	        		}else {
	        			AppUtils.showToast(this, R.string.validating_Kostenstelle);
	        			return false;
	        		}
	        }else return false;
		} catch(Exception e) {
			Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+"Mitarbeiter ValidateBlock:"+e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Receives the ReasonDialog choice and applies the work type with the reason's code; if either
	 * is null nothing is applied.
	 */
	private class StundenartChoiceCallback implements ReasonDialog.ReasonSelectedListener {

		@Override
		public void onReasonSelected(WorkType arbeitsart, CodeEntry grund) {
			if (arbeitsart != null && grund != null ) {
				applyStundenart(arbeitsart.key,grund.code);
	        }
		}
	}

	/**
	 * Puts a new work type and reason code on the current block, acting only when type or code
	 * really differ. n is a clone taken before any change, used to restore the block. When the
	 * type's label changes, the category moves to the recording's selection if the new label
	 * matches the project header label, or is reset to empty otherwise. A label "n" type takes its
	 * building from now.level and, in auto-validate mode, updates the current order too. The block
	 * is redrawn in either case.
	 */
	private void applyStundenart(String arbeitArt, int code) {
		try
		{
            PlanningEntry block = null;
            if (AppState.recording.isAutoValidate())
                block = currentMitarbeiter.findItemById(AppState.recording.getCurrentOrderId());
            else
                block = currentMitarbeiter.workItems.get(configuration.currentBlock);

            final PlanningEntry n = block.clone();
            if ((block.type==null) || !block.type.equals(arbeitArt) || block.code!= code) {

	            WorkType before=(block.type!=null) ? (WorkType) AppState.getDatabase().getWorkType(block.type):null;
            	WorkType now=AppState.getDatabase().getWorkType(arbeitArt);
            	block.code=code;
                // shiftIndex -1 marks a work type change; applyBauvorhaben uses -2.
                block.shiftIndex = -1;

	            if( (before!=null) && (now!=null) && !before.label.equals(now.label)) {
	            	if(AppState.recording.getProjectHeader().label.equals(now.label))
                            block.category=AppState.recording.getSelectionX();
	            	else {
                            block.category = new CostCenter(-1, "");
                            // The dialog runs after this method has returned, so its "No" handler
                            // restores type, code and category from n after the new type has been
                            // written below, undoing the change; "Yes" keeps it and calls
                            // removeUsedForZulagen.
                            if (AppState.recording.hasUnusedAbsences(currentMitarbeiter.employeeId)) {
                                final PlanningEntry blockRef = block;
                                new AlertDialog.Builder(this)
                                        .setMessage(R.string.Dialog_ZulageChange)
                                        .setTitle("bau-mobil")
                                        .setIcon(2131230822)
                                        .setPositiveButton(R.string.DialogNo, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                try {
                                                	blockRef.type=n.type;
                                                	blockRef.code=n.code;
                                                	blockRef.category=n.category;
                                                    showBlock(blockRef, false);
                                                }catch (Exception e1) {
                                                    Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag + e1.getMessage());
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                try {
                                                    AppState.recording.removeUsedForZulagen(currentMitarbeiter.employeeId);
                                                } catch (Exception e) {
                                                    Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag + e.getMessage());
                                                }
                                            }
                                        })
                                        .create().show();
                            }
                        }
                }

                block.type=arbeitArt;
                
                if (now.label.equalsIgnoreCase("n")) {
                    	block.category=AppState.getDatabase().getBuilding(now.level);
				        if(AppState.recording.isAutoValidate()) {
				            // In auto-validate mode, vehicle assignments of the current order that
				            // hold this employee's id are set to -1 before the order takes the new
				            // work type and building.
				            for(Assignment edit : AppState.recording.getVehiclesForOrder(AppState.recording.getCurrentOrder()))
				        if(edit.costCenterId==currentMitarbeiter.employeeId)
				            edit.costCenterId=-1;
                            AppState.recording.getCurrentOrder().workTypeKey =now.key;
                            AppState.recording.getCurrentOrder().costCenterId =block.category.getId();
                        }
	            }
	        }
	    	showBlock(block, false);
		}catch(Exception e) {
			Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+" ,SetStundenArt_CurrentBloc:"+e.getMessage());
			Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+configuration.toString());
		}
	}

    /**
     * Sets a building, device or vehicle as the current block's cost centre and carries the change
     * into data that used the old id. With an old category, absences for it move to the new id and
     * location entries with the old id as code get the new id as kind, each with a toast. In
     * auto-validate mode vehicle assignments and device time entries of the current order are
     * pointed at the new one, as is the order itself. There is no catch here; errors reach the
     * catch in onActivityResult.
     */
    private void applyBauvorhaben (CostCenter newcc){
            PlanningEntry block = AppState.recording.isAutoValidate() ? currentMitarbeiter.findItemById(AppState.recording.getCurrentOrderId()) : currentMitarbeiter.workItems.get(configuration.currentBlock);
            // shiftIndex -2 marks a cost centre change; applyStundenart uses -1.
            block.shiftIndex = -2;
			CostCenter cc=block.category;
			if(cc!=null){
                if ((AppState.recording.hasAbsenceForProject(currentMitarbeiter.employeeId, cc.getId()))){
                    AppState.recording.updateContainerIds(currentMitarbeiter.employeeId, block.category.getId(), newcc.getId());
                    AppUtils.showToast(context, R.string.Dialog_Bauvorhaben_changed_in_Zulagen);
                }
                ArrayList<LocationEntry> leis= AppState.recording.getAssignmentsByCode(block.category.getId());
                if(leis.size()>0){
                    for(LocationEntry lei:leis)
                        lei.kind =newcc.getId();
                    AppUtils.showToast(context, R.string.Dialog_Bauvorhaben_changed_in_LeistungenBAS);
                }
            }
            if(AppState.recording.isAutoValidate()){
                ValueList<Activity2> orderlist=new ValueList<Activity2>(this);
                orderlist.add(AppState.recording.getCurrentOrder());
                for(Assignment edit : AppState.recording.getVehicleListForOrders(orderlist)){
                    if(orderlist.collectIds().contains(edit.costCenterId))
                        edit.costCenter =newcc;
                }
                for(DeviceTimesheet edit : AppState.recording.getDevicesForOrders(orderlist))
                for(TimeEntry entry : edit.entries)
                    if(orderlist.collectIds().contains(entry.sourceId)) {
                        entry.worker = newcc;
                    }
                block.category =newcc;
                AppState.recording.getCurrentOrder().costCenterId =newcc.getId();
            } else
                block.category = newcc;
            showBlock(block, false);
    }


    /**
     * Full check before leaving the screen. Blocks are sorted by time so the loop counter matches
     * list positions, and each is checked with validateBlock in full mode; the first bad block
     * becomes current and is shown. When another shift exists that day, blocks must stay outside
     * its earliest to latest time. Then the 24-hour total, the daily net limit and, with
     * isPausenzeitenErfassung(), breaks for a pause on the current block are checked.
     */
    private boolean validateAllBlocks() {
        try {
            // The other shift's bounds are loaded only when hasOtherShift reports one for the
            // record date and planning id.
            boolean checkOtherShift = AppState.getDatabase().hasOtherShift(AppState.recording.getRecordDateMidnight(),AppState.recording.getPlanningId());
            TimeOfDay maxrefTime = null, minrefTime = null;
            if (checkOtherShift) {
                maxrefTime = AppState.getDatabase().findMaxTime(AppState.recording.getRecordDateMidnight(), AppState.recording.getPlanningId(),currentMitarbeiter.employeeId);
                minrefTime = AppState.getDatabase().findMinTime(AppState.recording.getRecordDateMidnight(), AppState.recording.getPlanningId(), currentMitarbeiter.employeeId);
                if(minrefTime != null && maxrefTime != null)
                    Log.d("bau-mobil",ErfassungMitarbeiterZeiten.logTag+" MitarbeiterID:"+String.valueOf(currentMitarbeiter.employeeId)+" Max:"+maxrefTime.toString()+" min:"+minrefTime.toString());
            }
            currentMitarbeiter.sortByTime();
            int counter=0;
            for(PlanningEntry block:currentMitarbeiter.workItems)
            {
            	if ( counter == 0)
                {
                    Calendar day = Calendar.getInstance();
                    day.setTime(AppState.recording.getRecordDateMidnight());
                    day.set(Calendar.HOUR_OF_DAY, currentMitarbeiter.workItems.get(counter).startFrame.getHour());
                    day.set(Calendar.MINUTE, currentMitarbeiter.workItems.get(counter).startFrame.getMinute());
                }

                // Full mode (firempty 0) also rejects blocks with no work type or with empty
                // times.
                if (!validateBlock(counter, 0)){
                	configuration.currentBlock = counter;
                	showBlock(currentMitarbeiter.workItems.get(counter), true);
                	return false;
                }
                
                if (checkOtherShift) {
                	// A block whose start is later than its end runs past midnight. It is rejected
                	// if it starts before the other shift's latest time: block 22:00 to 06:00 with
                	// a latest time of 23:00 gives 22 < 23, so rejected. Other blocks have start
                	// and end checked against the other shift's range.
                	if ((block.startFrame.getDecimalHours() > block.endFrame.getDecimalHours())) {
						if (minrefTime!=null && maxrefTime!=null && (block.startFrame.getDecimalHours() < maxrefTime.getDecimalHours())){
                    		AppUtils.showToast(this, R.string.validating_Timeblock_otherShift);
                    		return false;
                    	}
                    } else {
                    	if(overlapsOtherShift(minrefTime,maxrefTime,block.startFrame) || overlapsOtherShift(minrefTime,maxrefTime,block.endFrame)) return false;
                    }
                }
                counter++;
            }
            // totalHours is written by checkTotalHours, so this uses the sum from the last call of
            // that method.
            if ((!AppState.getSettings().isMoreAs24Hour()) && (currentMitarbeiter.totalHours > 24)) {
	        	AppUtils.showToast(this, R.string.validating_Stunden_tomuch);
            	return false; 
            }
                // A limit of 0 turns this check off; the net hours must be strictly above the
                // limit to fail.
                if ((AppState.getSettings().getMaxStundenProTag()>0) && currentMitarbeiter.computeHours(AppState.recording.getRecordDateMidnight(),0,0).getNetWeight()>(AppState.getSettings().getMaxStundenProTag())) {
                    String warning=getString(R.string.DialogMaxStunden);
                    AppUtils.showToastText(context, MessageFormat.format(warning, AppState.getSettings().getMaxStundenProTag()), R.drawable.toastbackground, 6000);
                    return false;
                }
                // With isPausenzeitenErfassung() set, a pause amount on the current block needs at
                // least one recorded break behind it.
                if (AppState.getSettings().isPausenzeitenErfassung() && (currentMitarbeiter.workItems.get(configuration.currentBlock).totalPause>0) && (currentMitarbeiter.workItems.get(configuration.currentBlock).breaks.size() ==0 )) {
                    AppUtils.showToast(this, R.string.validating_PauseZeiten);
                    return false;
                }
        }catch(Exception e) {
            Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+e.getMessage());
        }
		return true;
	}
	
	/**
	 * Counts two kinds of conflicts. The first pass, in time order, counts a block starting before
	 * the previous end, or with isLuekenlosErfassen() any start not equal to the previous end. The
	 * second pass, in rank order, sums hours and counts each start that differs from the previous
	 * end. Only when both counts exceed allowedConflicts is it a failure. Example: blocks 7 to 12
	 * and 12.5 to 16 without isLuekenlosErfassen() give 0 and 1; with 0 allowed only the second
	 * count is over, so no failure. The list is left sorted by rank.
	 */
	private boolean checkTotalHours(int allowedConflicts) {
		try
		{
            int pauseconflict = 0;
            int zeitkonflikt = 0;
            currentMitarbeiter.sortByTime();
            double currentHours=0.0d;
            TimeOfDay lastcheck=null;
			for (PlanningEntry arb : currentMitarbeiter.workItems)
			{
				 if ((lastcheck!=null && AppState.getSettings().isLuekenlosErfassen() && !(lastcheck.getDecimalHours().equals(arb.startFrame.getDecimalHours()))) || 
				    (lastcheck!=null && (lastcheck.getDecimalHours().compareTo(arb.startFrame.getDecimalHours()))>0)) {
				     pauseconflict++;
				 }
				 lastcheck=arb.endFrame.clone();
			}
            currentMitarbeiter.sortByRank();
            lastcheck=null;
            for (PlanningEntry arb : currentMitarbeiter.workItems)
            {
                currentHours += arb.computeWorkHours();
                if (lastcheck != null) {
                    if (!lastcheck.getDecimalHours().equals(arb.startFrame.getDecimalHours())) {
                        zeitkonflikt++;
                    }
                }
                lastcheck = arb.endFrame.clone();
            }
            if(pauseconflict>allowedConflicts) { 
            	if (zeitkonflikt>allowedConflicts) {
                	AppUtils.showToast(getAppContext(), R.string.validating_Timeblocks);   
                	return false;
			    }
            }
		    // The sum is stored even when the hour warnings below return false, so
		    // validateAllBlocks sees it.
		    currentMitarbeiter.totalHours=currentHours;
            TextView tgesamt= (TextView) findViewById(R.id.Mitarbeiter_GesamtSumme);
            // Only the strict call (0 allowed) with isKennzeichenArbeitsZeit() set checks the 10
            // and 12 hour limits. Example: 11.0 hours shows the 10 to 12 message unless planning
            // only, 12.5 hours shows the over 12 message unless planning only value; both return
            // false and skip updating the total label.
            if((allowedConflicts==0) && AppState.getSettings().isKennzeichenArbeitsZeit()) {
				if(currentHours>12.0 && !AppState.recording.isPlanningOnlyValue()) {
					AppUtils.showStyledDialog(this, AppState.getSettings().getMore12Hours(),AppUtils.DialogButtons.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppState.recording.setIncludeOthers(true);
						}
					});
					return false;
				}
				if(currentHours>10.0 && currentHours<=12.0 && !AppState.recording.isPlanningOnly()) {
					AppUtils.showStyledDialog(this, AppState.getSettings().getMore10Less12(),AppUtils.DialogButtons.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppState.recording.setValidateOnly(true);
						}
					});
					return false;
				}
			}
			tgesamt.setText(decimalFormat.format(currentHours));
            if (pauseconflict > allowedConflicts && zeitkonflikt > allowedConflicts) {
            	return false;
            }else return true;
		}catch(Exception e) {
			Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Returns the record date's midnight plus the worked minutes of blocks 0 through currentBlock,
	 * truncated per block. Example: 2.5 and 3.0 hours with currentBlock 1 give 150 + 180 = 330
	 * minutes, 05:30 on the same day. Only the date part is displayed, so the day changes only
	 * when these hours pass 24.
	 */
	private Date getErfassungsDatum()
	{
        Date result = AppState.recording.getRecordDateMidnight();
		Calendar c = null;
        for (int cBlock = 0; cBlock <=configuration.currentBlock; cBlock++) {
            PlanningEntry day=currentMitarbeiter.workItems.get(cBlock);
            if (c == null) {
                c = Calendar.getInstance();
                c.setTime(result);
            }
            int mins = (int) (day.computeWorkHours() * 60);
            c.add(Calendar.MINUTE, mins);
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy hh:mm aaa");
            String blockTime = formatter.format(c.getTime());
        }
        return c.getTime();
	}
	
    /**
     * Dialog 7 confirms deleting the current block; only the positive button deletes, the negative
     * one just closes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
		case 7: {
			return new AlertDialog.Builder(this)
            .setMessage(R.string.delete_Timeblock)
            .setTitle("bau-mobil")
            .setIcon(2131230822)
            .setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
							deleteCurrentBlock();
					}
			}).setNegativeButton(R.string.DialogNo, null).create();
		}	
		default: {
				return super.onCreateDialog(id);
			}
		}
    }

    @Override
	public void releaseResources() {
        // Closes the pause cursor only if it was opened and is not closed already.
        if(cursor!=null && !cursor.isClosed()) cursor.close();
	}

    
	/**
	 * Builds the employees offered by the distribute dialog, leaving out the current one. In
	 * auto-validate mode an employee with more than one block is enabled only if the current order
	 * block would fit between their neighbouring blocks, by the same rules as
	 * allOtherMitarbeiterValid; single-block employees are added as loaded. Otherwise an employee
	 * is enabled only while its mode is below 0. On an exception the list built so far is
	 * returned.
	 */
	private ArrayList<Employee> getMitarbeiterChoices() {
		ArrayList<Employee>choices = new ArrayList<Employee>();
        try {
            if(AppState.recording.isAutoValidate()) {
                PlanningEntry old=currentMitarbeiter.findItemById(AppState.recording.getCurrentOrderId());
                for (int id : mitarbeiterIds) {
                	EmployeeEntry m = (EmployeeEntry) AppState.recording.getEntries().findById(id);
                    if (m.employeeId != this.currentMitarbeiter.employeeId) {
                        Employee toChoice = AppState.getDatabase().getEmployee(m.employeeId);
                        if (m.workItems.size() > 1) {
						    int changedPosition=m.workItems.indexOf(m.findItemById(AppState.recording.getCurrentOrderId()));
						    boolean valid = true;
                            if((changedPosition>0 && !AppState.getSettings().isLuekenlosErfassen() && old.startFrame.getDecimalHours()<m.workItems.get(changedPosition-1).endFrame.getDecimalHours()) ||
							   (changedPosition>0 && AppState.getSettings().isLuekenlosErfassen() && !old.startFrame.getDecimalHours().equals(m.workItems.get(changedPosition-1).endFrame.getDecimalHours())))
                                valid=false;
							// The next-block check is skipped when the order block is the
							// employee's last.
							if(changedPosition<m.workItems.size()-1)
							{
                                if((!AppState.getSettings().isLuekenlosErfassen() && old.endFrame.getDecimalHours()>m.workItems.get(changedPosition+1).startFrame.getDecimalHours()) ||
								   (AppState.getSettings().isLuekenlosErfassen() && !old.endFrame.getDecimalHours().equals(m.workItems.get(changedPosition+1).startFrame.getDecimalHours())))
                                    valid=false;
                            }
							toChoice.enabled=valid;
						    choices.add(toChoice);
                        }else
                            choices.add(toChoice);
                    }
                }
            }else {
            for (int id : mitarbeiterIds) {
                EmployeeEntry m = (EmployeeEntry) AppState.recording.getEntries().findById(id);
                if (m.employeeId != this.currentMitarbeiter.employeeId) {
                    final Employee choice = AppState.getDatabase().getEmployee(m.employeeId);
                    choice.enabled =(m.mode<0);
                    choices.add(choice);
                }
            }
        }
        }catch(Exception e){
            Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag + " getMitarbeiterToChoice:"+e.getMessage());
        }
		return choices;
	}

    /**
     * Replaces any dialog already under the "dialog" tag and shows a PauseDialog for the current
     * position and block. This activity is passed as the callback, and its onResult redraws the
     * block, which clears updating again.
     */
    private void showPauseDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment editNameDialog = getSupportFragmentManager().findFragmentByTag("dialog");
        if (editNameDialog != null) {
            Log.d("bau-mobil",ErfassungMitarbeiterZeiten.logTag+" Remove Pausendialog");
            ft.remove(editNameDialog);
        }
        // Added to the back stack so back closes the dialog first.
        ft.addToBackStack(null);
        DialogFragment dialog = PauseDialog.newInstance(this.configuration.currentIdPos,this.configuration.currentBlock, context,this);
        dialog.show(ft, "dialog");
    }

    /**
     * Proceeds only after the same checks as goToNextScreen. Above position 0 it opens screen 102
     * with the previous position, or position 0 when forced; at position 0 the activity finishes.
     * Example: position 3 goes to 2 unforced and to 0 forced.
     */
    private void goToPreviousScreen(boolean force) {
    	Intent intent=null;
        try {
			if(validateAllBlocks() && checkTotalHours(0)) {
				int prevcount=  (!force && this.configuration.currentIdPos >0) ? this.configuration.currentIdPos -1 : 0;
				if (this.configuration.currentIdPos >0) {
					intent = AppUtils.buildScreenIntent(getAppContext(), 102, prevcount);
					intent.putExtra("IDs", this.mitarbeiterIds);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else finish();
                overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			}
		} 
        catch (Exception e) {
			Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+" howPrevErfassungScreen"+e.getMessage());
		}
		
    }

	/**
	 * Called back by the pause dialog; redraws the current block with its wheels, which also
	 * resets updating.
	 */
	@Override
	public void onResult(Object selected) {
        if((AppState.recording.isAutoValidate()))
        showBlock(currentMitarbeiter.findItemById(AppState.recording.getCurrentOrderId()), true);
        else
		    showBlock(currentMitarbeiter.workItems.get(configuration.currentBlock), true);
	}
	
	/**
	 * 1 moves back and 2 moves forward, both unforced; other values are ignored.
	 */
	@Override
	public void onSelect(int which) {
		switch (which) {
		case 1:
			goToPreviousScreen(false);
			break;
		case 2:
			goToNextScreen(false);
			break;
		}
	}

    /**
     * Loads the current employee's orders off the main thread and shows them in
     * MitarbeiterZeitenView. On an error the count is 0 and the adapter field keeps its earlier
     * value.
     */
    class LoadMitarbeiterTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Shadows the activity's own context field inside this task.
         */
        private Context context = null;
        private ListView listView = null;

        public LoadMitarbeiterTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
			Log.i("bau-mobil", " Mitarbeiterzeiten");
			int count=0;
			try
			{
                // Runs on the worker thread and reads AppState.recording and currentMitarbeiter
                // there.
                ArrayList<Activity2> auftrage = AppState.recording.getOrdersForEmployee(currentMitarbeiter.employeeId, false);
                auftraegeAdapter=new CostCenterAdapter(context.getApplicationContext(),R.layout.erfasste_auftragzeiten, 0,auftrage,currentMitarbeiter);
                count=auftrage.size();
			}catch (Exception ex) {
                Log.e("bau-mobil",ErfassungMitarbeiterZeiten.logTag+","+ ex.getMessage());
		   		count=0;
		    }
            return count;
        }

        @Override
        protected void onPostExecute(Integer result) {
			try {
                // Runs on the main thread; the block is made visible before the list gets its
                // adapter, and failures are only logged.
                LinearLayout block= (LinearLayout) findViewById(R.id.AuftraegeBlock);
                block.setVisibility(View.VISIBLE);
                listView=(ListView) findViewById(R.id.MitarbeiterZeitenView);
                listView.setAdapter(auftraegeAdapter);

            } catch(Exception e) {
                Log.e("bau-mobil", ErfassungMitarbeiterZeiten.logTag+e.getMessage());
            }
            super.onPostExecute(result);
        }
    }

}
