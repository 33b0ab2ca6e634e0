/*
 * Records the working times of one device within the hour recording held in AppState.recording.
 * loadInitData picks the device's DeviceTimesheet from the "ID" intent extra. showBlock then
 * displays one TimeEntry at a time on six wheels (start, end and standstill, each as hours and
 * minutes), and applyWheelValue writes wheel changes back into that entry through setTimes. In
 * auto-validate mode the screen works only on the entry of the current order and hides block
 * navigation; otherwise savedConfiguration.currentBlock pages through device.entries. goNext and
 * goPrevious leave for another device screen only after validateBlock and validateTotals have
 * checked overlaps, gaps, shift conflicts and the 24-hour limit. Dialogs let the user choose a
 * cost center, copy an employee's planned times into blocks, distribute blocks to other devices
 * and book a Freimeldung.
 */
package de.bravonor.stundenerfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.BauvorhabenSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelScrollListener;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import app.adapter.BaseCursorAdapter;
import app.adapter.CostCenterAdapter;
import app.adapter.EmployeeHoursAdapter;
import app.adapter.GeraetChoiceAdapter;
import app.adapter.TimeWheelAdapter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import state.AppState;

import kankan.wheel.widget.WheelView;

import app.model.ActivityHelper;
import app.model.LayoutHelper;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.SwipeActivity;
import app.model.TimeOfDay;

import app.model2.Activity2;
import app.model2.CostCenter;
import app.model2.DeviceTimesheet;
import app.model2.EmployeeEntry;
import app.model2.GeContent;
import app.model2.GeraeteMeldung;
import app.model2.HourRecording;
import app.model2.TimeEntry;
import app.model2.PlanningEntry;

import dialog.FreimeldungDialog;

/**
 * Implements ResultCallback so the Freimeldung dialog can report back through onResult and swipe
 * events can reach onSelect.
 */
public class ErfassungLeistungsGeraet extends SwipeActivity implements ResultCallback{
	/**
	 * Prefix for every log message in this class: the simple class name followed by a comma.
	 */
	private final static String logPrefix = ErfassungLeistungsGeraet.class.getSimpleName() + ",";
	/**
	 * Timesheet of the device being edited, set in loadInitData; nearly every method dereferences
	 * it, so it stays null only when loading fails.
	 */
	private DeviceTimesheet device = null;
	private Button bauvorhabenButton, mitarbeiterStundenButton;
	private TimeWheelAdapter minutesAdapter;
	/**
	 * Holds currentIdPos, the index into deviceIds, and currentBlock, the index into
	 * device.entries. It is parcelled in onSaveInstanceState and restored in onCreate, so both
	 * positions survive recreation.
	 */
	private ActivitySavedConfiguration savedConfiguration;
	/**
	 * Formats hours with at least one integer digit and exactly two decimals, e.g. 7.5 becomes
	 * "7.50" and 0.25 becomes "0.25".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#0.00");
	/**
	 * True between onScrollingStarted and onScrollingFinished. Change events fired while a wheel
	 * is still flinging are then ignored, and only the final position is applied.
	 */
	protected boolean wheelScrolling;
	/**
	 * Raised by showBlock while it positions the wheels from a block, so the change events those
	 * calls fire do not flow back through applyWheelValue into setTimes.
	 */
	private boolean suppressWheelUpdate = false;
	private AlertDialog bauvorhabenDialog = null;
	private AlertDialog zeitenDialog = null;
	private Context context = null;
	private BaseCursorAdapter bauvorhabenAdapter = null;
	private EmployeeHoursAdapter mitarbeiterAdapter = null;
	private CheckBox usePausenCheckBox = null;
	private CostCenterAdapter zeitenAdapter = null;
	/**
	 * Device ids the user pages through; currentIdPos indexes this list. In auto-validate mode it
	 * comes from getEmployeeIdsForOrder for the current order, otherwise from collectIds over all
	 * devices of the recording.
	 */
	private ArrayList<Integer> deviceIds = null;
	/**
	 * Filled by the OK button of dialog 8 from the checked rows and handed to
	 * distributeDeviceBlocks.
	 */
	private ArrayList<Integer> selectedDeviceIds = null;
	private TextView distributeView = null;
	private TextView containerView = null;
	private TextView freimeldungView = null;

	/**
	 * Wheelview Listener
	 */
	WheelScrollListener wheelScrollListener = new WheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolling = true;
		}
		@Override
		public void onScrollingFinished(WheelView wheel) {
			applyWheelValue(wheel);
			wheelScrolling = false;
		}
	};

	/**
	 * Covers changes that happen without scrolling, such as taps. During a scroll
	 * wheelScrollListener applies the value instead.
	 */
	OnWheelChangedListener wheelChangeListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolling) {
				applyWheelValue(wheel);
			}
		}
	};

	/*
	 * Event Listenen
	 */
	final View.OnClickListener openZeitenListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(4);
		}
	};

	/**
	 * Handles a tap on an employee in dialog 4. The view's tag carries the EmployeeEntry, and its
	 * planned workItems are turned into device blocks: outside auto-validate they replace all
	 * blocks, in auto-validate mode only the block of the current order.
	 */
	final View.OnClickListener zeitenChoiceListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				final EmployeeEntry zeitEntry = (EmployeeEntry)v.getTag();
				// prepare the blocks
				TimeEntry entry = null;
				// find the row in the leistungsgeraete, currentBlock is the row in the device view
				if ( AppState.recording.isAutoValidate()) {
					// Removes the first entry whose sourceId equals the current order id. The
					// break ends the for-each right after the removal, so the iterator is not
					// advanced over the modified list.
					for ( TimeEntry device_block : device.entries) {
						if (AppState.recording.getCurrentOrderId()==device_block.sourceId) {
							device.entries.remove(device_block);
							break;
						}
					}
				} else {
					// Outside auto-validate mode every block is dropped and rebuilt from the
					// employee's items.
					device.entries.clear();
				}

				// Category id of the previous work item, starting at 0. When gap-free recording is
				// on, consecutive items with the same category are merged into one entry instead
				// of creating a new one.
				int categorieStart = 0;
				// pre-pare the workdays for the block entries
				for ( final PlanningEntry day : zeitEntry.workItems ) {
					// In auto-validate mode only items whose flags equal the current order id are
					// taken over.
					if (AppState.recording.isAutoValidate() && AppState.recording.getCurrentOrderId() != day.flags) continue;

					// get the workities for the single blocks
					// add block
					TimeOfDay resting = new TimeOfDay(0,0);
					// With the pause checkbox ticked, totalPause becomes hours and minutes. If
					// totalPause holds 1.5, hours is 1.5 truncated to 1 and minutes is 90 % 60 =
					// 30, giving 1:30. Unticked, the pause stays 0:00.
					if ( usePausenCheckBox.isChecked()) {
						double hours = (day.totalPause*60/60); // build hours and minutes
						double minutes = ((day.totalPause*60) % 60);
						resting = new TimeOfDay((int) hours, (int) minutes);
					}

					// Merge case: the item continues the previous entry. Both its break and its
					// end are shifted by the item's span (2.0 for 10:00 to 12:00), or for "LE"
					// items the break is shifted by the pause instead.
					if ((categorieStart == day.category.getId())&& AppState.getSettings().isLuekenlosErfassen()) {
						if (!day.type.equalsIgnoreCase("LE"))
						entry.shiftBreak(day.endFrame.getDecimalHours() - day.startFrame.getDecimalHours());
						else
							entry.shiftBreak(resting.getDecimalHours());

						entry.shiftEnd(day.endFrame.getDecimalHours() - day.startFrame.getDecimalHours());
					} else {
						// For items other than "LE", the break comes from computeWorkHours and
						// replaces the pause computed above.
						if (!day.type.equalsIgnoreCase("LE"))
							resting = new TimeOfDay(day.computeWorkHours());

						// A new entry gets the item's position, start and end frames, the break,
						// the category as activity, this device's id, the employee id and the
						// item's flags.
						entry = new TimeEntry(day.position, day.startFrame, day.endFrame, resting,
								new ActivityHelper(day.category), device.deviceId, zeitEntry.employeeId, day.flags);
						device.entries.add(entry);
					}

					// Remembered so the next item can be compared for merging.
					categorieStart = day.category.getId();

				}
		  	} catch (Exception e) {
		  		// A failure is logged and shown as a toast; the code below still closes the dialog
		  		// and refreshes the view.
		  		Log.e("bau-mobil", logPrefix + "ZeitenChoice:" + e.getMessage());
		  		AppUtils.showToastWithBackground(getAppContext(), R.string.error_MitarbeiterZeitenChoice, R.drawable.toastbackground);
		  	}

	   		zeitenDialog.dismiss();

	   		// After rebuilding, the view returns to the first block.
	   		savedConfiguration.currentBlock = 0;
	   		// With devices present it shows the current order's entry (auto-validate) or block 0;
	   		// with none it reloads through loadInitData.
	   		if (deviceIds.size() >0)
	   		{
	   			if (AppState.recording.isAutoValidate())
	   				showBlock(device.findEntry(AppState.recording.getCurrentOrderId()), true);
	   			else
	   				showBlock(device.entries.get(savedConfiguration.currentBlock), true);
	   		}
	   		else loadInitData();
	   }
	};

	final DialogInterface.OnClickListener emptyDialogListener=new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) { }
    };
	final AdapterView.OnItemClickListener emptyItemClickListener = new  AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, final View view,
	            int position, long id) { }
	};
	final DialogInterface.OnClickListener cancelDialogListener=new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) { }
    };

    /*
     * Event Listener
     */
	final View.OnClickListener blockNavListener = new View.OnClickListener() {
         public void onClick(View v) {
        	int id = v.getId();
      		AppUtils.vibrate2(v.getContext());

           	switch (id) {
           		case R.id.nextBlock: // Next Block
           			// Next: the block must validate, tolerating up to 2 overlaps. Moving past the
           			// last block appends a new empty block that starts and ends at the previous
           			// block's end, with a 0:00 break, the logged-in employee's activity, and -1
           			// for employee and flags; a toast announces it.
           			if (validateBlock(2))
           			{
					    ActivityHelper activity = new ActivityHelper(AppState.getSettings().getEmployeeId());
					    TimeEntry copy = device.entries.get(savedConfiguration.currentBlock);
           				savedConfiguration.currentBlock++;
           				if (device.entries.size() <= savedConfiguration.currentBlock)
           				{
           					device.entries.add(new TimeEntry(savedConfiguration.currentBlock, copy.endTime, copy.endTime, new TimeOfDay(0,0), activity, device.deviceId, -1, -1));
           					AppUtils.showToastWithGravity(context, R.string.Dialog_New_Block, R.drawable.toastbackground_warning, 1);
           	   			}
           				showBlock(device.entries.get(savedConfiguration.currentBlock), true);
           			}
        			break;
           		case R.id.prevBlock: // Previous Block
           			// Previous only steps back while not on the first block; otherwise a hint is
           			// shown.
           			if (savedConfiguration.currentBlock > 0)
           			{
           				savedConfiguration.currentBlock--;
           				showBlock(device.entries.get(savedConfiguration.currentBlock), true);
           			}
           			else
           				AppUtils.showToast(getAppContext(), R.string.first_Timeblock);
        			break;
           		case R.id.deleteBlock: // Delete Block
           			// Block 0 can never be deleted, so at least one entry remains. Other blocks
           			// are deleted only after confirmation in dialog 7.
           			if (savedConfiguration.currentBlock > 0) showDialog(7); else
           				AppUtils.showToast(getAppContext(), R.string.dont_delete_Timeblock);
        			break;
           		case R.id.distributeBlock: // Distribute Block
           			// Distribution to other devices (dialog 8) is offered only when both the block
           			// and the totals validate.
           			if (validateBlock(2))
           				if (validateTotals()) showDialog(8);

        			break;
	     	}
	    }
	};

	/*
	 * Listener: Event OnTouch Drawable Listener
	 */
	protected View.OnTouchListener drawableTouchListener=new View.OnTouchListener()
       {
     	  @Override
     	  public boolean onTouch(View v, MotionEvent event)
           {
     		boolean result=false;
     		try {
	      		if (v!=null)
	              {
	                if (v instanceof TextView)
	                {
	              	  TextView tv=(TextView)v;
	                   if (event.getAction()==MotionEvent.ACTION_DOWN)
	                   {
	                	   // Index 2 of getCompoundDrawables is the right drawable; its width sets
	                	   // the touch zone measured back from the view's right edge.
	                	   int pos = tv.getCompoundDrawables()[2].getBounds().width();
	                 	  if (event.getRawX()>=(tv.getRight()-pos))
	                 	  {
	                 		 if (v.getTag()!=null)
	                   		  if (v.getTag() instanceof Integer)
	                   		  {
		                   		CostCenter cc = AppState.getDatabase().getCostCenter((Integer)v.getTag(), "GE");
		               			if  (cc.container) AppUtils.showContainerDialog(cc, ErfassungLeistungsGeraet.this);
		               			
	                   		  }
	                 		 result=true;
	    					}
	                   }
	                }
	    		 }

     		} catch (Exception ex)
     		  {
     			Log.e("bau-mobil", logPrefix + "Drawabletouchlistner ex:" + ex.getMessage());
     		  }

                return result;
            }
       };
       
   /*
    * BauvorhabenSelect Dialog Listener
    */
	SelectionListener bauvorhabenSelectListener = new SelectionListener()
    {
		@Override
		public void onItemSelected(Integer position, boolean doubleClick, Object id) {
			if (bauvorhabenDialog!=null) bauvorhabenDialog.dismiss();
			setBauvorhaben(AppState.getDatabase().getCostCenter((Integer) id));
		}
    };

    /**
     * If the recording has projects, the short list in dialog 2 opens; otherwise the full
     * BauvorhabenSearch opens with request code 2, and its result arrives in onActivityResult.
     */
    final View.OnClickListener bauvorhabenSearchListener= new View.OnClickListener() {
    	@Override
	    public void onClick(View v) {
    		if (AppState.recording.hasBauProject())
    	  		showDialog(2); // choose dialog
            else
            {
            	Intent bauvorhabensearch = new Intent(v.getContext(), BauvorhabenSearch.class);
	    	    startActivityForResult(bauvorhabensearch, 2);	
            }		    	
        }
     };
    
     /**
      * Shared handler for the bottom menu, the container button, the "more" button in the dialog 2
      * header and the standstill button; each tap vibrates first.
      */
     final View.OnClickListener menuClickListener = new View.OnClickListener() {
         public void onClick(View v) {
        	int id = v.getId();
      		AppUtils.vibrate2(v.getContext());

           	switch (id) {
              	case R.id.MENU_NEXT_BUTTON: // Next
                  goNext(false);
                  break;
               	case R.id.MENU_BACK_BUTTON: // Previous
               	  goPrevious(false);
                  break;
            	case R.id.MENU_CANCEL_BUTTON: // Cancel
            	  confirmExit();
                  break;
               	case R.id.MENU_FREIMELDUNG_BUTTON: // Freimeldung
               		bookFreimeldung();
               		break;
               	// The tag was set to the device id in showGeraet, so this shows the container
               	// dialog for the device's own "GE" cost center.
               	case R.id.RightFillerBlock:
        	   		CostCenter cc = AppState.getDatabase().getCostCenter((Integer)v.getTag() , "GE" );
        	   		if  (cc.container) AppUtils.showContainerDialog(cc, ErfassungLeistungsGeraet.this);
        	   	break;
               	// Leaves the short list for the full search; its result also uses request code 2.
               	case R.id.moreBauvorhabenbtn:
               	   	bauvorhabenDialog.dismiss();
                	Intent bauvorhabensearch = new Intent(v.getContext(), BauvorhabenSearch.class);
    	    		startActivityForResult(bauvorhabensearch, 2);
                	break;
               	// After a YES confirmation, the standstill is set to the whole span of the current
               	// block, so its worked hours become zero.
               	case R.id.StillstandButton:
       			     // Stillstand_konfirmieren

  	            	AppUtils.showResourceDialog(
  	            	ErfassungLeistungsGeraet.this, 
  	            	      R.string.Dialog_StundenAS, 
  	            	      AppUtils.DialogButtons.YESNO, 
  	            	      new DialogInterface.OnClickListener() { 
  	            	    	    public void onClick(DialogInterface dialog, int whichButton){
  	            	    		 dialog.dismiss();
  	            	    		 if (whichButton == DialogInterface.BUTTON_POSITIVE) {

                   							TimeEntry zeit = null;  
                   							if (AppState.recording.isAutoValidate())
                   								zeit=device.findEntry(AppState.recording.getCurrentOrderId());
                   							else                   							
                   								zeit= device.entries.get(savedConfiguration.currentBlock);
                   							    							
               	            	    		 // Example: 7:00 to 15:30 gives diff 8.5, so the break
               	            	    		 // becomes 8:30; showBlock then moves the wheels to
               	            	    		 // match.
               	            	    		 double diff = zeit.endTime.getDecimalHours() - zeit.startTime.getDecimalHours();
               	            	    		 zeit.breakTime = new TimeOfDay(diff);
               	            	    		 showBlock(zeit, true);
  	            	    		 }
  	            	    	}
     	            	   });     			     		
                    break;
          	}
        }
     };
     
	/**
	 * On Long Click Listener
	 */
	final View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener() {
		// A long press on previous or next jumps via goPrevious(true) or goNext(true) and returns
		// true. Any other view returns false, though the vibration and the jump toast have already
		// happened.
		public boolean onLongClick(View v) {
			boolean b = false;
			AppUtils.vibrate2(v.getContext());
			AppUtils.vibrate2(v.getContext());
			Toast.makeText(context, R.string.Dialog_Jump, Toast.LENGTH_SHORT).show();
			switch (v.getId()) {
				case R.id.MENU_BACK_BUTTON: // Previous
					goPrevious(true);
					b = true;
					break;
				case R.id.MENU_NEXT_BUTTON: // Next
					goNext(true);
					b = true;
					break;
			}
			return b;
		}
	};
	
	/**
	 * Wheelview util
	 * @param v
	 */
	private void applyWheelValue(WheelView v) {
		// Maps the wheel's id to exactly one non-null setTimes argument. Hour wheels pass the
		// index directly because their adapter covers 0 to 23; minute wheels translate the index
		// through minutesAdapter, since they step by the configured minute step.
		int id = v.getId();
		// Ignores values while showBlock is positioning the wheels programmatically.
		if (suppressWheelUpdate) return;
		try {
			switch (id) {
	    		case R.id.wheel_to_hour:
	    			setTimes(null, null, v.getCurrentItem(), null, null, null);
	    			
	    			break;
	    		case R.id.wheel_from_hour:
	    			setTimes(v.getCurrentItem(), null, null, null, null, null);
	    			break;
	    		case R.id.wheel_from_minutes:
	        		setTimes(null, minutesAdapter.indexToValue(v.getCurrentItem()),
	        				null, null, null, null);
	    			break;
	    		case R.id.wheel_to_minutes:
	        		setTimes(null, null, null,
	        				minutesAdapter.indexToValue(v.getCurrentItem()), null, null);
	    			break;
	    		case R.id.wheel_stillstand_hour:
	    			setTimes(null, null, null, null, v.getCurrentItem(), null);
	    			break;
	    		case R.id.wheel_stillstand_minutes:
	      		    setTimes(null, null, null,
	    				null, null, minutesAdapter.indexToValue(v.getCurrentItem()));
	    			break;
	    	}
		} catch (Exception se) {
		  Log.e("bau-mobil", logPrefix + se.getMessage());	
		}
	}
	  
	/*
	 * Buttons und Listener binden
	 */
	private void bindMenuListeners()
	{
		// Progress marker (0 to 4) that the catch writes into the log, telling how far binding got
		// before a failure.
		int id=0;
		try {
				TextView tb_navigate_next=(TextView)findViewById(R.id.nextBlock);
				TextView tb_navigate_prev=(TextView)findViewById(R.id.prevBlock);
	        	TextView tb_delete=(TextView)findViewById(R.id.deleteBlock); 
	        	TextView tv_prev=(TextView)findViewById(R.id.MENU_BACK_BUTTON);
	        	TextView tv_cancel=(TextView)findViewById(R.id.MENU_CANCEL_BUTTON);
	        	TextView tv_next=(TextView)findViewById(R.id.MENU_NEXT_BUTTON);
	        	id=1;
	        	TextView tv_Stundenas=(TextView)findViewById(R.id.StillstandButton);
	        	mitarbeiterStundenButton.setOnClickListener(openZeitenListener);				// Mitarbeiter Stunden	        	
	        	distributeView.setOnClickListener(blockNavListener);							// Block verteilen
	        	id=2;
	        	
	        	// Auto-validate mode has one entry per order, so block navigation is hidden. The
	        	// cost center button stays usable only when the recording has more than one order.
	        	if (AppState.recording.isAutoValidate())
	        	{
		        	// Navigation nicht erforderlich
		 			bauvorhabenButton.setEnabled(false);
		 			tb_navigate_next.setVisibility(View.GONE);
		 			tb_navigate_prev.setVisibility(View.GONE);
		  			tb_delete.setVisibility(View.GONE);

		  			if (AppState.recording.getOrders().size() >1)
		  			{
		  				bauvorhabenButton.setEnabled(true);
		  				bauvorhabenButton.setOnClickListener(bauvorhabenSearchListener);
		  			} else
		  			bauvorhabenButton.setEnabled(false);
	        	}
	 			else
	 			{
		 			// Normal mode wires block navigation and the cost center chooser.
		 			tb_navigate_next.setOnClickListener(blockNavListener);
		 			tb_navigate_prev.setOnClickListener(blockNavListener);
		 			tb_delete.setOnClickListener(blockNavListener);
		 			bauvorhabenButton.setOnClickListener(bauvorhabenSearchListener);
	 			}
	        	
	        	id=3;
	        	tv_prev.setOnClickListener(menuClickListener);
	        	tv_prev.setOnLongClickListener(menuLongClickListener);		
                tv_cancel.setOnClickListener(menuClickListener);
                tv_next.setOnClickListener(menuClickListener);
                tv_next.setOnLongClickListener(menuLongClickListener);
        	    id=4;
                tv_Stundenas.setOnClickListener(menuClickListener);                
                // Freimeldung Button ?
	        	if ((freimeldungView = (TextView)findViewById(R.id.MENU_FREIMELDUNG_BUTTON))!=null)
				 {
  				 if (AppState.getSettings().isFreimeldungInErfassungActive())
  				 {
  					 freimeldungView.setOnClickListener(menuClickListener);
  					 freimeldungView.setVisibility(View.VISIBLE);
  					 if (isFreimeldungPossible())
  						freimeldungView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bulldozer_flag_color_icon, 0, 0);
  	                  }
  	                  else {
  	                	TableRow tr = (TableRow)findViewById(R.id.MenuRow);
  	                	tr.removeView(freimeldungView);
  	               }
				}
	    }
		catch (Exception ex) {
			Log.e("bau-mobil", logPrefix + String.valueOf(id) + ":" + ex.getLocalizedMessage());	
		}
	}
	
	/*
	 * Bind Wheels
	 */
	private void bindWheels()
	{
		// Attaches both listeners to all six wheels. onCreate calls this after loadInitData, so
		// the wheel positions set during that first showBlock fired no listeners.
		WheelView wheel_from_hour = (WheelView) findViewById(R.id.wheel_from_hour);
		WheelView wheel_from_minutes = (WheelView) findViewById(R.id.wheel_from_minutes);
		WheelView wheel_to_hour = (WheelView) findViewById(R.id.wheel_to_hour);
		WheelView wheel_to_minutes = (WheelView) findViewById(R.id.wheel_to_minutes);
		WheelView wheel_stillstand_hour = (WheelView) findViewById(R.id.wheel_stillstand_hour);
		WheelView wheel_stillstand_minutes = (WheelView) findViewById(R.id.wheel_stillstand_minutes);
		wheel_from_hour.addScrollingListener(wheelScrollListener);
	    wheel_from_hour.addChangingListener(wheelChangeListener);
	    
	    wheel_to_hour.addScrollingListener(wheelScrollListener);
	    wheel_to_hour.addChangingListener(wheelChangeListener);
	    
	    wheel_to_minutes.addScrollingListener(wheelScrollListener);
	    wheel_to_minutes.addChangingListener(wheelChangeListener);

	    wheel_from_minutes.addScrollingListener(wheelScrollListener);
	    wheel_from_minutes.addChangingListener(wheelChangeListener);
	    
	    wheel_stillstand_hour.addScrollingListener(wheelScrollListener);
	    wheel_stillstand_hour.addChangingListener(wheelChangeListener);
	    
	    wheel_stillstand_minutes.addScrollingListener(wheelScrollListener);
	    wheel_stillstand_minutes.addChangingListener(wheelChangeListener);

	}
   
	/*
	 * Freimeldung 
	 */
	private void bookFreimeldung()
	{
		// Works on the current order's entry in auto-validate mode, otherwise on the current
		// block.
		TimeEntry entry = null;
		if (AppState.recording.isAutoValidate())
			entry = device.findEntry(AppState.recording.getCurrentOrderId());
		else
			entry = device.entries.get(savedConfiguration.currentBlock);

		// Returns without feedback when there is no entry, no cost center, a cost center id ≤ 0 or
		// a device id ≤ 0; isFreimeldungPossible uses the same guards.
		if (entry == null) return;
		if (entry.worker == null) return;

		if (entry.worker.getId() <= 0) return;
		if (entry.deviceId <=0) return;

		// An open Meldung is looked up by device id, logged-in employee id and cost center id. A
		// positive id triggers a confirm dialog: YES deletes it and opens the dialog with -1,
		// which creates a new Meldung.
		int id = AppState.getDatabase().findOpenGeraeteMeldung(entry.deviceId, AppState.getSettings().getEmployeeId(), entry.worker.getId());

		 if (id >0) // ovelap , ask for overide
		 {
			    final int openMeldungId = id;
			    AppState.getDatabase().getGeraeteMeldung(id);
		     	// Überschreibe vorhandene Meldung
				AppUtils.showResourceDialog(ErfassungLeistungsGeraet.this, R.string.validating_GeraeteMeldungeinbuchen_overide , AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() 
								{ public void onClick(DialogInterface dialog, int whichButton){
											try {
												dialog.dismiss();
												if (whichButton == DialogInterface.BUTTON_POSITIVE) {

												   AppState.getDatabase().deleteGeraeteMeldung(openMeldungId);
												   showFreimeldungDialog(-1);
											    }
	                								  } catch (Exception ex)  {                									 }
                										}										   
						});
		 } else
		 {
	    		// Without an open one, any existing Meldung id is passed on; showFreimeldungDialog
	    		// creates a new one if the lookup yields nothing.
	    		int meldungId = AppState.getDatabase().findGeraeteMeldung(entry.deviceId, AppState.getSettings().getEmployeeId(), entry.worker.getId());
	    		showFreimeldungDialog(meldungId);
		 }
	}

	/*
	 * report the previous activity
	 */	
	@Override
	public void onBackPressed() {
		// The back key behaves like the previous button, so validation runs first, and the
		// activity finishes only from the first device.
		goPrevious(false);
	}
	
/*
 * Auswählen
 */
	private void buildBauvorhabenList(ArrayList<Integer> ids)
	{
		// Builds the adapter for dialog 2 from a cursor over the given ids, mapping the
		// "Bezeichnung" and "_id" columns to the name and number views. The item layout depends on
		// the sort-by-number setting, and selections go to bauvorhabenSelectListener.
		Cursor dataCursor = AppState.getDatabase().getCursorForIds(ids);
		int[] to = new int[] { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer, };
		String from[] = new String[] {"Bezeichnung", "_id" };
		
		int layoutId=R.layout.bauvorhaben_item;
		
		if (!AppState.getSettings().isSortByNumber()) 
			{
				layoutId=R.layout.bauvorhaben_bezeichnungfirst_item;
			}
		bauvorhabenAdapter =   new BaseCursorAdapter(getApplicationContext(), layoutId, dataCursor, from, to, null, 0);
		bauvorhabenAdapter.setTextColors(AppUtils.getColorStateList(getAppContext(), R.color.dialog_textcolors));
		bauvorhabenAdapter.setSelectionListener(bauvorhabenSelectListener);
	}

/*
 * Delete current block
 */
	private void deleteBlock() {
		// Removes the current block and shows the preceding one. It is reached only through dialog
		// 7, which is offered only when currentBlock > 0, so the decremented index stays ≥ 0.
		TimeEntry delete = device.entries.get(savedConfiguration.currentBlock);
		device.entries.remove(delete);
	    savedConfiguration.currentBlock--;
	    showBlock(device.entries.get(savedConfiguration.currentBlock), true);
	}

/**
 * Read the IDs to display from intent
 */
	private void loadInitData()
	{
		try
		{
     	// The "ID" extra is read as a position in deviceIds, not as a device id, and is stored as
     	// currentIdPos.
     	Intent intent=getIntent();		 	
     	Bundle  extras=intent.getExtras();
     	Integer id = extras.getInt("ID");
     	savedConfiguration.currentIdPos=id;

		// Chooses the id list: the order's ids in auto-validate mode, else all device ids.
		if (  AppState.recording.isAutoValidate())
		 {
			HourRecording hour = AppState.recording;			
			deviceIds = hour.getEmployeeIdsForOrder(hour.getCurrentOrder());
		 } else
		 {
			 deviceIds = AppState.recording.getDevices().collectIds();
	     	if (deviceIds.size() > 0)
	     	{
	     		// An out-of-range position falls back to 0; e.g. 5 with three devices becomes 0.
	     		if ((savedConfiguration.currentIdPos <0 ) || (savedConfiguration.currentIdPos > deviceIds.size()-1))  savedConfiguration.currentIdPos = 0;
	        }
		 }

     	if ( AppState.recording.getDevices().size()  > 0)
     	{
     		// Same fallback, checked against the device count of the recording.
     		if ((savedConfiguration.currentIdPos <0 ) || (savedConfiguration.currentIdPos > AppState.recording.getDevices().size()-1)) savedConfiguration.currentIdPos = 0;

      	    // The device at index id of deviceIds becomes the edited device. For devices that are
      	    // not hourly, the distribute button is hidden.
      	    device =(DeviceTimesheet)AppState.recording.getDevices().findById(deviceIds.get(id));
      	    if (!device.hourly) distributeView.setVisibility(View.GONE);
     	 }

     	// showGeraet fills the header and shows the first block. The block index clamp after it
     	// applies to later reads such as onPrepareDialog.
     	if  (device!=null)
     	{
	       	// show block
	     	showGeraet(device);
         	if (device.entries.size() > 0)
         	{
         		if ((savedConfiguration.currentBlock <0) || (savedConfiguration.currentBlock > device.entries.size()-1 )) savedConfiguration.currentBlock=0;
         	}
			}
		}catch(Exception ex){Log.e("bau-mobil", logPrefix + "Erfassung Geraete InitData:" + ex.getLocalizedMessage());	}

	}

/**
 * Prüft, ob für den aktuellen Block eine Freimeldung möglich ist
 */
private boolean isFreimeldungPossible()
{
	// True only when a Meldung already exists for the current entry's device, the logged-in
	// employee and the entry's cost center. The guards match bookFreimeldung, and exceptions yield
	// false.
	boolean result=false;
	try {
		if ( device!=null)
		 {
				
			TimeEntry entry = null;
			if (AppState.recording.isAutoValidate()) {
               entry=device.findEntry(AppState.recording.getCurrentOrderId());
            } else {
            	entry= device.entries.get(savedConfiguration.currentBlock);
            }
	       if (entry==null) return result;
	       if (entry.worker==null) return result;
	       if (entry.worker.getId() <= 0) return result;
	       if (entry.deviceId <=0) return result;
	       
			int meldId = AppState.getDatabase().findGeraeteMeldung(entry.deviceId, AppState.getSettings().getEmployeeId(), entry.worker.getId());
			if (meldId > 0) result=true;
		}
	} catch (Exception ex)
	{
		Log.e("bau-mobil", logPrefix + "PreCheckFreiMeldung:" + ex.getMessage());	
	}
	
	return result;
	
}
	
	/**
	* Konfiguriere das ausgewählte Bauvorhaben / Kostenstelle
 	*/
	private void setBauvorhaben(CostCenter config)
	{
	    // Assigns the chosen cost center to the current entry, picked as in bookFreimeldung.
	    TimeEntry current = null;
	    if (AppState.recording.isAutoValidate())
	    	current = device.findEntry(AppState.recording.getCurrentOrderId());
	    else
	    	current = device.entries.get(savedConfiguration.currentBlock);
	    if (current == null) return;
	    
	    // A null choice becomes CostCenter(-1, ""). The worker is then never null here, and an id
	    // ≤ 0 reads as "not chosen" in showBlock and validateBlock.
	    if ((config!=null))
	    {
	    	current.worker=config;
	    }
	    else
	    	current.worker = new CostCenter(-1, ""); // leeres Bauvorhaben
	    	
	    // Passes false because only labels change; the times on the wheels stay as they are.
	    showBlock(current, false);
	}

/*
 *  Time validation,  if page fields set
 *  format, 00:00
 *  
 */
	private boolean setTimes(Integer from_hour,Integer from_min, Integer to_hour,Integer to_min,    Integer stillstand_hour, Integer stillstand_min)
	{
		// Null arguments leave that part of the time unchanged, and each applyWheelValue call
		// passes exactly one value. Returns true when nothing changed the worked hours, the result
		// of validateTotals when they did, and false on an exception.
		boolean result=false;
		double old = 0;
		TimeOfDay copy=null;
		TimeEntry current = null;
		try {
			if (AppState.recording.isAutoValidate()) {
               current=device.findEntry(AppState.recording.getCurrentOrderId());
            } else {
            	current= device.entries.get(savedConfiguration.currentBlock);
            }
			
			// Worked hours before the change, used below to decide whether totals must be
			// revalidated.
			old = current.getWorkedHours();
			
			result=true;
			
			// from time
			if (from_hour!=null)
				if (current.startTime.getHour()!=from_hour) current.startTime.setHour(from_hour);
	    	
			if (from_min!=null)
				if (current.startTime.getMinute()!=from_min) current.startTime.setMinute(from_min);
			
			if (to_hour!=null)
			if (current.endTime.getHour()!=to_hour) current.endTime.setHour(to_hour);

			if (to_min!=null)
			if (current.endTime.getMinute()!=to_min) current.endTime.setMinute(to_min);
			
			// Snapshot of the standstill before it is edited, so an invalid change can be undone.
			copy = current.breakTime.clone();
			
			if (stillstand_hour!=null)
				if ((current.breakTime.getHour()!=stillstand_hour)) current.breakTime.setHour(stillstand_hour);
    	
			if (stillstand_min!=null)
				if ((current.breakTime.getMinute()!=stillstand_min)) current.breakTime.setMinute(stillstand_min);
		
		
			// A standstill longer than the span is reverted. Example: 8:00 to 10:00 with the
			// standstill wheel moved to 3:00 gives -1 worked hours, so a toast appears, the old
			// break is restored and showBlock resets the wheels.
			if (current.getWorkedHours()<0)
			{
				AppUtils.showToast(this, R.string.validating_Stillstand);
				current.breakTime=copy;
				showBlock(current, true);
				
			}
	   	
			// Only a real change updates the block sum and reruns validateTotals, which also
			// refreshes the device total.
			if (current.getWorkedHours()!=old)
			{
	    	  TextView zeitText=(TextView)findViewById(R.id.Block_GesamtSumme);
	    	  zeitText.setText(decimalFormat.format(current.getWorkedHours()));
    		  result=validateTotals();
	    	}
	      }
	      catch (Exception se)
	      {
	    	   Log.e("bau-mobil", logPrefix + " SetTime:" + se.getMessage());	  
	    	   result=false;
	      }
	      return result;
	}
	
	/*
	 * show freimeldung 
	 */
	private void showFreimeldungDialog(int id)
	{
		// Loads the Meldung into AppState.currentMeldung, the state the FreimeldungDialog works
		// on.
		try {
				AppState.currentMeldung = AppState.getDatabase().getGeraeteMeldung(id);
				
				// Without a stored Meldung (e.g. id -1), a new one is filled with the entry's cost
				// center id, the device id and the recording date.
				if (AppState.currentMeldung==null)
				{
					TimeEntry entry = null;
					if (AppState.recording.isAutoValidate())
						entry = device.findEntry(AppState.recording.getCurrentOrderId());
					else
						entry = device.entries.get(savedConfiguration.currentBlock);
					// Neu
					AppState.currentMeldung = new GeraeteMeldung();
					AppState.currentMeldung.setBauvorhabenId(entry.worker.getId());
					AppState.currentMeldung.setGeraetId(entry.deviceId);
					// automatically add the date
					AppState.currentMeldung.setFreimeldungsDatum(AppState.recording.recordDate);
				}
				
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				context.getResources().getDisplayMetrics();
		        // The dialog is sized from the DialogMinWidth dimension and shown under the tag
		        // "Freimeldung".
		        int width = context.getResources().getDimensionPixelSize(R.dimen.DialogMinWidth);
		        int height = context.getResources().getDimensionPixelSize(R.dimen.DialogMinWidth);
                  
                FreimeldungDialog newFragment = FreimeldungDialog.newInstance(context, width,height);
                newFragment.show(ft, "Freimeldung");
	        }
			catch (Exception ex)
			{
				Log.e("bau-mobil", logPrefix + "ShowFreiMeldung:" + ex.getMessage()); 
			}
				
			
	}
	
	/**
	* Show Geraet
	*/
	private void showGeraet(DeviceTimesheet gera)
	{
		// Without a database record for the device, nothing is shown.
		CostCenter gerDetail = AppState.getDatabase().getDevice(gera.deviceId);
		if (gerDetail==null) return;
		
		 TextView geraetBezeichnung = (TextView)findViewById(R.id.label_GeraetName);
		 TextView geraetNr = (TextView)findViewById(R.id.label_GeraetNr);
		 TextView geraetState = (TextView)findViewById(R.id.label_GeraetCount); 
		 
		 geraetBezeichnung.setText(gerDetail.name);
		 geraetNr.setText(String.valueOf(gera.deviceId));
		 // show container button
         if (AppState.getSettings().isShowContainerKst()&&(gerDetail.container))
         {
           containerView = (TextView)findViewById(R.id.RightFillerBlock);
           containerView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_container3, 0, 0);
 	   	   containerView.setOnClickListener(menuClickListener);
 	   	   containerView.setText(R.string.btn_Container);  
 	   	   containerView.setTag(gerDetail.getId());
 	   	   containerView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
 	   	((LinearLayout.LayoutParams)containerView.getLayoutParams()).weight=0;
 	   	
         }
    
		 // Shows the position as 1-based: currentIdPos 0 of three devices passes 1 and 3 to
		 // format_GeraeteCount.
		 geraetState.setText(MessageFormat.format(getResources().getString(R.string.format_GeraeteCount), (savedConfiguration.currentIdPos+1), deviceIds.size()));		 
	 	 // Each newly shown device starts at its first block, or at the current order's entry in
	 	 // auto-validate mode.
	 	 savedConfiguration.currentBlock=0;

	 	if ( AppState.recording.isAutoValidate())
			 showBlock(gera.findEntry(AppState.recording.getCurrentOrderId()), true);
		 else
	 		showBlock(gera.entries.get(savedConfiguration.currentBlock), true);
 	}

    /**
     * Show block
     */
	private void showBlock(TimeEntry block, boolean refreshWheels)
	{
		  // A null block, e.g. when findEntry has no entry for the order, is ignored.
		  if (block == null) return;
		  try {
			  DateFormat f = android.text.format.DateFormat.getDateFormat(getApplicationContext());
			  
		   	  TextView MitarbeiterPos=(TextView)findViewById(R.id.MitarbeiteBlockHeader);
		   	  
		   	  // The "block n of m" header is empty in auto-validate mode; otherwise it shows
		   	  // currentBlock + 1 and the entry count.
		   	  if ( AppState.recording.isAutoValidate())
		   	  {
		   	     MitarbeiterPos.setText("");
			  } else 			   	 
		   	    MitarbeiterPos.setText(MessageFormat.format(getResources().getString(R.string.format_GeraeteBlock), (savedConfiguration.currentBlock+1), device.entries.size()));
		      TextView datumView = (TextView)findViewById(R.id.label_ErfassungsDatum);
                      // getErfassungDate gives the recording date advanced by the worked time of
                      // blocks up to the current one. The date format shows only the day, which
                      // changes once those hours pass midnight.
                      datumView.setText(f.format(getErfassungDate()));
		   	  TextView bauvorhabenView=(TextView)findViewById(R.id.label_Bauvorhaben);
			// A cost center id ≤ 0 counts as not chosen and shows the selection prompt.
			if (block.worker.getId() > 0)
			{
		      	 //Ausgewähltes Bauvorhaben
			     bauvorhabenView.setText(block.worker.toString());
			}else
		     bauvorhabenView.setText(getResources().getString(R.string.label_Baustelle_waehlen));

		     TextView mitarbeiterStundenTxt = (TextView)findViewById(R.id.label_MitarbeiterStunden);
		     // shiftCount is used as an employee id to show that employee's display name; 0 or
		     // less leaves the label empty.
		     if (block.shiftCount > 0) 
		     {
		    	mitarbeiterStundenTxt.setText(AppState.getDatabase().getEmployee(block.shiftCount).getDisplayName());
		     }else
			     mitarbeiterStundenTxt.setText("");
		     
			  TextView GesamtSumme=(TextView)findViewById(R.id.Block_GesamtSumme);
			  GesamtSumme.setText(decimalFormat.format(block.getWorkedHours()));
			  // Also refreshes the device total; a validation toast may appear while the block is
			  // merely displayed.
			  validateTotals();
			  
		      if (refreshWheels)
		      {
		  		// Wheel updates are suppressed while the six wheels are positioned, then released
		  		// again.
		  		suppressWheelUpdate = true;
		  		WheelView wheel_from_hour = (WheelView) findViewById(R.id.wheel_from_hour);
		  		WheelView wheel_from_minutes = (WheelView) findViewById(R.id.wheel_from_minutes);
		  		
		  		WheelView wheel_to_hour = (WheelView) findViewById(R.id.wheel_to_hour);
		  		WheelView wheel_to_minutes = (WheelView) findViewById(R.id.wheel_to_minutes);			
		  	    
		  		WheelView wheel_stillstand_hour = (WheelView) findViewById(R.id.wheel_stillstand_hour);
		  		WheelView wheel_stillstand_minutes = (WheelView) findViewById(R.id.wheel_stillstand_minutes);

		  	    wheel_from_hour.setCurrentItem(block.startTime.getHour());	    		
		  	    // Minute wheels take an index, so minutes go through valueToIndex of the
		  	    // step-based adapter.
		  	    wheel_from_minutes.setCurrentItem(minutesAdapter.valueToIndex(block.startTime.getMinute()));	    		
		  	    wheel_to_hour.setCurrentItem(block.endTime.getHour()); 
		  	    wheel_to_minutes.setCurrentItem(minutesAdapter.valueToIndex(block.endTime.getMinute()));
		  	    
		  	    wheel_stillstand_hour.setCurrentItem(block.breakTime.getHour()); 
		  	    wheel_stillstand_minutes.setCurrentItem(minutesAdapter.valueToIndex(block.breakTime.getMinute()));
		  	    
		  	    suppressWheelUpdate = false;
		      }
		  }
		  catch (Exception ex)
		  {
			  Log.e("bau-mobil" , logPrefix + "ShowGeraeteData :"  + ex.getLocalizedMessage());
		  }
	}

  
	/**
	 * Goto next activity
	 */
	private void goNext(boolean longTap)
	{
		// Continues only when the block (no overlap tolerance) and the totals validate.
		if (validateBlock(0))
		{
			if (validateTotals()) 
			{
				
				Intent intent=null;
				// On the last device, or on a long tap, the default target is buildScreenIntent
				// with 120 and 0. A long tap before the last device asks nextDeviceIndex for a
				// device to jump to and uses it when the index is in range.
				if ((savedConfiguration.currentIdPos+1)==deviceIds.size() || (longTap) )
			   {
				intent=AppUtils.buildScreenIntent(getAppContext(), 120, 0);
				if ((savedConfiguration.currentIdPos+1) < deviceIds.size())
				{
					int index = AppState.recording.nextDeviceIndex(savedConfiguration.currentIdPos, deviceIds);
					if (index < deviceIds.size()) // found device
					 intent=AppUtils.buildDeviceIntent(getAppContext(), index, deviceIds.get(index));	
				}
			   }else
			   {
				 // Otherwise opens the next position. Example: with three devices and currentIdPos
				 // 0, position 1 and its id are passed.
				 intent=AppUtils.buildDeviceIntent(getAppContext(), savedConfiguration.currentIdPos+1, deviceIds.get((savedConfiguration.currentIdPos+1)));
			   }
				if (intent!=null)
				{
				startActivity(intent);
			    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			}
		}
	}
	/**
	 * Goto previous activity
	 */
	private void goPrevious(boolean longTap) 
	{
		// Same validation as goNext.
		if (validateBlock(0))
		{
			if (validateTotals()) 
			{
				int index = -1;
				// A long tap away from the first device asks previousDeviceIndex for the target;
				// otherwise it takes the previous position.
				if ((savedConfiguration.currentIdPos>0) && (longTap)) index = AppState.recording.previousDeviceIndex(savedConfiguration.currentIdPos, deviceIds);
				else
					index = savedConfiguration.currentIdPos-1;
				
				// A negative index (from the first device) finishes this screen instead of opening
				// another device. The slide animation is applied in both cases.
				if ( index >=0 ) startActivity(AppUtils.buildDeviceIntent(getAppContext(), index, deviceIds.get(index)));
					else
						finish();
	
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        
			}
		}
	}


/**
 * Validate Block data
 */
	private boolean validateBlock(int orderOverlap)
	{
		// orderOverlap is the number of irregular block boundaries tolerated: 0 from goNext and
		// goPrevious, 2 from the block toolbar. The overlap scan runs only when device.mode is 0;
		// the per-block checks below always run.
		boolean result = true;
		
		try
		{
			if ( device.mode == 0) // Block check
			{
				// The entries are sorted first, because both scans compare each block only with
				// its predecessor.
				device.sortEntries();
				TimeOfDay last_to=null;
				int overLaps = 0;
				
			    // check zeiten auf überlappung
				for (TimeEntry zeitBlock : device.entries)
				{
					// Counts a boundary when the previous end lies after this start, or, in
					// gap-free mode, when it differs from this start.
					if (last_to!=null)
						if ((AppState.getSettings().isLuekenlosErfassen() && !last_to.getDecimalHours().equals(zeitBlock.startTime.getDecimalHours()))
								|| last_to.getDecimalHours().compareTo(zeitBlock.startTime.getDecimalHours()) > 0) overLaps++;
					last_to=zeitBlock.endTime.clone();
				}
				
				// Second scan: counts every boundary where the previous end differs from the next
				// start, whether gap or overlap.
				last_to=null;
				int zeiten_delta = 0;
				// check on free times 
			    for (TimeEntry zeitBlock : device.entries)
				{
					zeitBlock.getWorkedHours();
					if (last_to!=null) 
					{	
						if (!last_to.getDecimalHours().equals(zeitBlock.startTime.getDecimalHours()) )
						{	
						zeiten_delta++;
						}
					}	
					last_to=zeitBlock.endTime.clone();
				}
			    
			    // Fails only when both counts exceed the tolerance. Example: blocks 8–10 and 9–12
			    // with tolerance 0 give 1 and 1, so the check fails; with tolerance 2 it passes.
			    if (overLaps > orderOverlap)	    	
					if (zeiten_delta > orderOverlap)
					{
				    // Timeblocks überlappen sich
					  AppUtils.showToast(this, R.string.validating_Timeblocks);
					  result=false;
					  return result;
					}
			}
					// get current Timeblock
					TimeEntry copy = null;
					// The block checked below is the current order's entry in auto-validate mode,
					// otherwise the current block.
					if (AppState.recording.isAutoValidate())
						copy = device.findEntry(AppState.recording.getCurrentOrderId());
					else
						copy = device.entries.get(savedConfiguration.currentBlock);
					if (copy !=null)
					{
					 // A cost center with an id > 0 must be chosen. It is allowed when the search
					 // mode is non-zero or its id is among getEmployeeIdsInUse.
					 if ((copy.worker!=null)&&(copy.worker.getId() > 0))
					 {
						 // if a order with GE is allowed 
				        if  ((AppState.getSettings().getBauvorhabenSearchMode()!=0) || (AppState.recording.getEmployeeIdsInUse().contains(copy.worker.getId())))
				        {
						 // Start equal to end (e.g. 8:00–8:00) is rejected as an empty block.
						 if (copy.startTime.getDecimalHours().equals(copy.endTime.getDecimalHours()))
						 {
							 // Ungültiger Timeblock // from = to
							  AppUtils.showToast(this, R.string.validating_Timeblock);
							  return false;
						  } else
						  if (savedConfiguration.currentBlock > 0)
						  {
							  // In gap-free mode, two adjacent blocks may not share a cost center,
							  // since they would form one block.
							  if (AppState.getSettings().isLuekenlosErfassen())
								  if (device.entries.get(savedConfiguration.currentBlock - 1).worker.getId() == copy.worker.getId())
							      {
								   AppUtils.showToast(this, R.string.validating_Kostenstellen_block);
								   return false;
							      }
						  }
						 
						// Only when another shift exists for the recording day and planning id are
						// the times checked against that shift's bounds for this device.
						if (AppState.getDatabase().hasOtherShift(AppState.recording.getRecordDateMidnight(), AppState.recording.getPlanningId()) )
						{
						// zeiten auf konflikt überschneidungen mit Zeitplanerfassung prüfen
						TimeOfDay morning = AppState.getDatabase().getShiftEnd(AppState.recording.getRecordDateMidnight(), AppState.recording.getPlanningId(), device.deviceId);
						TimeOfDay evening = AppState.getDatabase().getShiftStart(AppState.recording.getRecordDateMidnight(), AppState.recording.getPlanningId(), device.deviceId);
						 
						// A block running past midnight (start after end, e.g. 22:00–06:00) is
						// rejected when both bounds are known and its start lies before morning.
						if (copy.startTime.getDecimalHours() > copy.endTime.getDecimalHours()) // large zeiten von x bis 0
						 {
							if (evening!=null)
						        if ((morning!=null) && (copy.startTime.getDecimalHours() < morning.getDecimalHours()))
							    {
							     AppUtils.showToast(this, R.string.validating_Timeblock_otherShift);
							     return false;
							    }
					    } else
					    {
						 // Otherwise the start and the end are each tested with checkOtherShift.
						 if (checkOtherShift(evening, morning, copy.startTime))
							 return false;
						 if (checkOtherShift(evening, morning, copy.endTime))
							 return false;
					    }
				  
						}
					 }
			         else
			    	 {
			         // Kostenstelle nicht zugelassen
					 AppUtils.showToast(context, R.string.validating_Kostenstelle);
					 // The cost center is chosen but not permitted under the current search mode.
					 result=false;
			    	 }
				  } else
				  {
					  // Kostenstelle nicht ausgewählt
					  AppUtils.showToast(context, R.string.validating_Kostenstelle);
					  // No cost center is chosen yet.
					  result=false;
				  }
					} else result=false;
				
			} catch (Exception ex)
			{
				Log.e("bau-mobil", logPrefix + "Geraet ValidateBlock:" + ex.getMessage());	
				result=false;
			}
		
		return result;
	}
	
    /**
     * Checks whether the given time lies within the other shift and shows a hint if so
     */
	private boolean checkOtherShift(TimeOfDay evening, TimeOfDay morning, TimeOfDay copy)
	{
			// Returns true and shows the range "evening-morning" as a hint when the time falls
			// inside the other shift, passing 6000 as the toast duration. Returns false when
			// either bound is null.
			if ((evening!=null)&&(morning!=null))
			{
				String msg = MessageFormat.format(	getString(R.string.validating_Timeblock_otherShift1),evening.toString()+"-"+morning.toString() );
				
	       		// Window within one day: only times strictly between the bounds conflict. Example:
	       		// evening 6.0 and morning 14.0 flag 10.0 but not 14.0.
	       		if (morning.getDecimalHours() >evening.getDecimalHours())
	        	 {
        		 if (copy.getDecimalHours() >evening.getDecimalHours()) 
			      {
		    		if (copy.getDecimalHours() < morning.getDecimalHours()) 
			    	    {
			    		 AppUtils.showToastText(this, msg, R.drawable.toastbackground, 6000);
			    	     return true;
			    	    }
			      }
	        	 } else
	        	 {
	       		 // Window across midnight: times after evening or before morning conflict.
	       		 // Example: evening 22.0 and morning 6.0 flag 23.0 and 5.0 but not 12.0.
	       		 if (copy.getDecimalHours() < 24)
		    	  if ((copy.getDecimalHours() >evening.getDecimalHours()) || (copy.getDecimalHours() < morning.getDecimalHours()))
				     {
		    			AppUtils.showToastText(this, msg, R.drawable.toastbackground, 6000);
		    		    return true;
				     }
	        	}
			}
		return false;
	}
	
/**
 * Validate the collected workingtimes of Geraet
 */
	private boolean validateTotals() 
	{
		// Sums worked hours in entry order and stops at the first gap (gap-free mode), overlap or
		// running total above 24, returning false after a toast. Only a full pass stores the sum
		// and returns true.
		TimeOfDay last_to = null;
		double zeiten = 0d;
		boolean result=false;
		try {
			// sort entries
			if (device.hourly)device.sortEntries();
			// check zeiten auf überlappung
			for (TimeEntry zeitBlock : device.entries)
			{
				zeiten=zeiten+zeitBlock.getWorkedHours();
				if (AppState.getSettings().isLuekenlosErfassen())
				{
					if (last_to!=null)
						if (AppState.getSettings().isLuekenlosErfassen())
						 if (!last_to.getDecimalHours().equals(zeitBlock.startTime.getDecimalHours()))
						 {
						// Timeblocks überlappen sich
						 AppUtils.showToast(getBaseContext(), R.string.validating_Timeblocks);
						 return result;
					 }
				}
				if (last_to!=null)
				  if ( last_to.getDecimalHours().compareTo(zeitBlock.startTime.getDecimalHours()) > 0)
				  {
				// Timeblocks überlappen sich
				AppUtils.showToast(getBaseContext(), R.string.validating_Timeblocks);
				return result;
				  }
				// Checked inside the loop, so the first block that pushes the sum past 24 stops
				// the scan.
				if (zeiten > 24) // To viele Arbeitsstunden für einen Tag
				{
					AppUtils.showToast(getBaseContext(), R.string.validating_Timeblock_Maxvalues);
					return result;
				}
				
				last_to = zeitBlock.endTime.clone();
			}
			
			// Example: blocks 7:00–12:00 (5.0) and 12:00–16:30 (4.5) store 9.5 and display "9.50".
			device.totalHours=zeiten;
			
			TextView textZeiten = (TextView)findViewById(R.id.Geraet_GesamtSumme);
			textZeiten.setText(decimalFormat.format(zeiten));
			result=true;
		} catch (Exception ex)
		{
			Log.e("bau-mobil", logPrefix + ",ValidateGeraeteStunden:" + ex.getLocalizedMessage());		
		}
		// set change flag
		if (result) 
	      {
		   // A negative rowId is raised to 0 after validation. getGeraeteToChoice preselects only
		   // devices whose rowId is still negative.
		   if (device.rowId < 0) device.rowId=0;
	      }
	
		return result;
	}
	
	/*
	 * Helpermethod to compute erfassungsdatum
	 */

	private java.util.Date getErfassungDate() {
		// Starts at midnight of the recording day and adds the worked minutes of blocks 0 through
		// currentBlock. Example: blocks with 2.5 and 3.0 hours at currentBlock 1 add 150 + 180
		// minutes, giving 05:30. The cast truncates, so 0.999 hours adds 59 minutes.
		java.util.Date erfDate = AppState.recording.getRecordDateMidnight();
		 Calendar calendar = null;	
		  for (int i = 0; i<= savedConfiguration.currentBlock;i++)
		  {
			  TimeEntry entry = device.entries.get(i);
			  if (calendar == null)
			  {
			    calendar = Calendar.getInstance();
		        calendar.setTime(erfDate);
			  }
			  calendar.add(Calendar.MINUTE, (int)(entry.getWorkedHours()*60d));
			  SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy hh:mm aaa");
		      dateFormat.format(calendar.getTime());
		  }
		 
		  return  calendar.getTime();
	}

	/**
	 * Konstruiert alle Geräte, die zur Auswahl stehen
	 */
	private ArrayList<GeContent> getGeraeteToChoice()
	{
		
		// Builds the targets for dialog 8: every other hourly device in deviceIds. Devices whose
		// rowId is still negative are preselected. Errors are logged, and whatever was collected
		// so far is returned.
		ArrayList<GeContent> result = new ArrayList<GeContent>();
		try {
				
			 for (Integer oDeviceId : deviceIds)
			 {
				 int cDeviceId = oDeviceId.intValue();
				 DeviceTimesheet othergerät =(DeviceTimesheet)AppState.recording.getDevices().findById(cDeviceId);
				 boolean show = true;
				 // The edited device is never its own target.
				 if (othergerät.deviceId == device.deviceId) continue; // skip own 
				 TimeOfDay from= null;
				 TimeOfDay to = null;
				 // check
				 if ( AppState.recording.isAutoValidate() )
				 {
					 TimeEntry zeitBlock = null;
					 // In auto-validate mode the other device needs an entry for the current
					 // order, otherwise it is hidden.
					 zeitBlock = othergerät.findEntry(AppState.recording.getCurrentOrderId());
					 if (zeitBlock==null) { show=false;}
					 else
					 {
						 from = zeitBlock.startTime;
						 to = zeitBlock.endTime;
						 show = true;
						 boolean beforeOrEqual = false;
						 boolean afterOrEqual = false;
						 // check other devices
						 for (int i = 0; i<othergerät.entries.size();i++)
						 {
							 TimeEntry otherEntry = othergerät.entries.get(i);
							 if (otherEntry.sourceId == AppState.recording.getCurrentOrderId())
							 {if (othergerät.entries.size() == 1) { afterOrEqual=true; beforeOrEqual=true; }
							 continue; 
							 }
							 // check for conflicts, from or to is between
							 if (otherEntry.endTime.getDecimalHours() >= from.getDecimalHours())
							 {
								 afterOrEqual = true;
								 if(i == (othergerät.entries.size() -1)) { beforeOrEqual = true; break; }
							 }

							 if (otherEntry.startTime.getDecimalHours() <= to.getDecimalHours())
							 {
								 beforeOrEqual = true;
								 if (i == 0 ) { afterOrEqual = true; break; }
							 }
						 }
						 show= false;
						 // The device is offered only when both flags are set.
						 if ( afterOrEqual && beforeOrEqual )  show=true;
					 }
					
				 }
				 	 
				 GeContent content = AppState.getDatabase().getDevice(othergerät.deviceId);
				 content.checked = (othergerät.rowId < 0);

 				 if ( show)
				 {
					 if (othergerät.hourly)
					     result.add(content);
				 }
			 }
					 
		  } catch (Exception ex)
		  {
			  Log.e("bau-mobil", logPrefix + ",getGeraetToChoice:" + ex.getMessage());	  
		  }
		return result;
	}




	/*
	 * On Activity result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 2 is the BauvorhabenSearch result; its "ID" extra is a cost center id,
		// which becomes the current block's cost center. Cancelled results change nothing.
		switch (requestCode)
                {
                  // Bauvorhaben
                  case 2:
                       if (resultCode==RESULT_OK)
                       {
                            int searchId = intent.getExtras().getInt("ID");
                            CostCenter config = AppState.getDatabase().getCostCenter(searchId);
                            setBauvorhaben(config);
                        }
                   break;
               }
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/*
	* Activity create
	*/  	
 	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Builds the screen. Content view, buttons, distributeView and both wheel adapters must
		// exist before loadInitData, because it calls showGeraet and showBlock, which use them.
		try {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.stundenerfassung_leistungsgeraet);
	        //Restore instance
			savedConfiguration = new ActivitySavedConfiguration();
			
			// Restores block and device positions after recreation; otherwise a fresh
			// configuration is used.
			if (savedInstanceState != null) 
			if (savedInstanceState.containsKey("currentActivityData"))	
 			  savedConfiguration = savedInstanceState.getParcelable("currentActivityData");
 			
			context = getAppContext();
	        
	        //Adapter
	        NumericWheelAdapter hour_adapter = new NumericWheelAdapter(getAppContext(), 0, 23);
			// Minute wheels step by the configured minute step. All three minute wheels share this
			// adapter, and all three hour wheels share the 0–23 adapter.
			minutesAdapter =  new TimeWheelAdapter(getAppContext(), AppState.getSettings().getMinStep());
			
			//Buttons
			bauvorhabenButton = (Button)findViewById(R.id.btn_Bauvorhaben);
			mitarbeiterStundenButton = (Button)findViewById(R.id.btn_MitarbeiterStunden);
			// Verteilen an Geräte
			distributeView = (TextView)findViewById(R.id.distributeBlock);
			
			//Wheels
			WheelView wheel_from_hour = (WheelView) findViewById(R.id.wheel_from_hour);
			// Cyclic wheels wrap around, e.g. from 23 back to 0.
			wheel_from_hour.setCyclic(true);
			
    		WheelView wheel_from_minutes = (WheelView) findViewById(R.id.wheel_from_minutes);
            wheel_from_minutes.setCyclic(true);
			
			WheelView wheel_to_hour = (WheelView) findViewById(R.id.wheel_to_hour);
			wheel_to_hour.setCyclic(true);
    		
			WheelView wheel_to_minutes = (WheelView) findViewById(R.id.wheel_to_minutes);
			wheel_to_minutes.setCyclic(true);
			
			WheelView wheel_stillstand_hour = (WheelView) findViewById(R.id.wheel_stillstand_hour);
			wheel_stillstand_hour.setCyclic(true);
    		
			WheelView wheel_stillstand_minutes = (WheelView) findViewById(R.id.wheel_stillstand_minutes);
			wheel_stillstand_minutes.setCyclic(true);

			wheel_from_hour.setViewAdapter(hour_adapter);
			wheel_to_hour.setViewAdapter(hour_adapter);
			wheel_stillstand_hour.setViewAdapter(hour_adapter);
			
			wheel_from_minutes.setViewAdapter(minutesAdapter);
			wheel_to_minutes.setViewAdapter(minutesAdapter);
			wheel_stillstand_minutes.setViewAdapter(minutesAdapter);
			
			// init
			loadInitData();
			// Listeners are bound only after the initial data is shown.
			bindMenuListeners();
			bindWheels();
			
	 		// In auto-validate mode the orders recorded for this device are loaded in the
	 		// background into the AuftraegeBlock list.
	 		if (AppState.recording.isAutoValidate())
			   new LoadZeitenTask(getAppContext()).execute(new Integer[0]);
			 	}
			 catch (Exception ex)
			 {
				 Log.e("bau-mobil", logPrefix + "oncreate:" + ex.toString());
			 }
			
	  
    }

	/**
	 * Create different dialogs
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
           // Managed dialogs by id: 2 chooses a cost center, 4 chooses employee times, 7 confirms
           // a block deletion, 8 distributes to other devices. Each is built once and reused, and
           // onPrepareDialog runs before every display.
           AlertDialog.Builder builder;

           switch(id) {
               case 2:
            	   builder=new AlertDialog.Builder(this);
                   HourRecording recording = AppState.recording;
            	   // Lists the projects the recording collects for its entry ids. Item 1 starts
            	   // checked; onPrepareDialog then checks the current cost center.
            	   ArrayList<Integer> bauIds = recording.getBauProjectIds(0, recording.getEntries().collectIds());
            	   buildBauvorhabenList(bauIds);
                   builder.setSingleChoiceItems(bauvorhabenAdapter, 1, null);
                   builder.setCancelable(true);
                   View header;
                   // A positive search mode gives a header with a "more" button leading to the
                   // full search. Tapping the header itself closes the dialog.
                   if (AppState.getSettings().getBauvorhabenSearchMode()> 0)
                   {
                	 header = getLayoutInflater().inflate(R.layout.extend_bauvorhabensearch_header, null);
                	 final Button btn = (Button)header.findViewById(R.id.moreBauvorhabenbtn);
                	 btn.setOnClickListener(menuClickListener);
                   }else
                	 header = getLayoutInflater().inflate(R.layout.custom_dialog_header, null);   
                   
                   header.setOnClickListener(new View.OnClickListener() {
          	  	      @Override
                  	  public void onClick(View v) {
  	                	  bauvorhabenDialog.dismiss();
          	  	      }
                   });
                   
                   ((TextView)header.findViewById(R.id.custom_menu_item_caption)).setText(R.string.choice_Bauvorhaben_txt);
 		           builder.setCustomTitle(header);
 		           bauvorhabenDialog = builder.create();
		           bauvorhabenDialog.setCanceledOnTouchOutside(true);
       		 return bauvorhabenDialog;
                 
           case 4:
        	   builder = new AlertDialog.Builder(this);
                // Without any suitable employee, a toast is shown and no dialog is returned.
                if (prepareZeitenChoice())
                {
	                builder.setSingleChoiceItems(mitarbeiterAdapter, 0, null);
	     			builder.setCancelable(true);
 	                LayoutInflater inflate = getLayoutInflater();
	     			header = inflate.inflate(R.layout.mitarbeiterzeiten_dialog_header, null);
	     			usePausenCheckBox = (CheckBox)header.findViewById(R.id.UsePausencheckBox);
	     			builder.setCustomTitle(header);
                    // Pauses are taken over by default; zeitenChoiceListener reads this checkbox.
                    usePausenCheckBox.setChecked(true);
                    zeitenDialog = builder.create();
                    zeitenDialog.setCanceledOnTouchOutside(true);
                    
                    // From Lollipop onward, the list gets a drawable divider from context and a
                    // transparent cache color hint; the one-pixel divider height applies to all
                    // versions.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    {
                    zeitenDialog.getListView().setDivider(context.getDrawable(R.drawable.listdivider));
                    zeitenDialog.getListView().setCacheColorHint(0);
                    }
                    zeitenDialog.getListView().setDividerHeight(1);
                    
	     			return zeitenDialog;
		     	} else
		     	{
		     		AppUtils.showToastWithBackground(getAppContext(), R.string.error_MitarbeiterZeitenChoice, R.drawable.toastbackground);
		     		return null;
		     	}
         // Confirmation for deleteBlock; NO just closes the dialog.
         case 7: // confirm delete Block
	         return new AlertDialog.Builder(this)
	         .setMessage(R.string.delete_Timeblock)
	         .setTitle("bau-mobil")
	         .setIcon(R.drawable.ic_alert)
	         .setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) 
	             {
	            	 deleteBlock();
	             }
        	})
         .setNegativeButton(R.string.DialogNo, null)
         .create();
       case 8: // distribute Block
 		   // With no candidate devices the if block is skipped and the switch falls through to
 		   // default, returning the base implementation's result for id 8.
 		   ArrayList<GeContent> otherGeraete = getGeraeteToChoice();

           if (otherGeraete.size() >0)
           {
           // Full-screen translucent dialog whose content is centered on a 40 percent transparent
           // background.
           final Dialog customDialog = new Dialog(ErfassungLeistungsGeraet.this, R.style.BaumobilTranslucent);

           LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           LinearLayout customView = new LinearLayout(ErfassungLeistungsGeraet.this);
           customView.setOrientation(LinearLayout.VERTICAL);
           customView.setGravity(Gravity.CENTER);
           LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(customView);
           customView.setBackgroundResource(R.drawable.transparent40);
           View layout = inflater.inflate(R.layout.uebernahmechoice_dialog, null);
           
           final ListView deviceList=(ListView)layout.findViewById(R.id.choceListView);
           
           CheckBox chbox = (CheckBox)layout.findViewById(R.id.checkAllBox);
           // The "check all" box sets every row of the list to its own checked state.
           chbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
           	{
              	@Override
                public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
              		
              		 for (int i=0;i<deviceList.getCount();i++)
              	     deviceList.setItemChecked(i,isChecked);
                	} 
             	});
           
           customView.addView(layout);
           customDialog.setContentView(customView);

           ((TextView)layout.findViewById(R.id.custom_menu_item_caption)).setText(R.string.distribute_to_Geraete);
           final Button buttonOk = (Button)layout.findViewById(R.id.Button_OK);
           Button buttonCancel = (Button)layout.findViewById(R.id.Button_Abbruch);
           deviceList.setAdapter(createDeviceAdapter(otherGeraete)); 
           deviceList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
           deviceList.setCacheColorHint(0);
           
           
           // Initial checks come from GeContent.checked, i.e. devices whose rowId is still
           // negative.
           for (int i=0;i < otherGeraete.size();i++)
        	 deviceList.setItemChecked(i, otherGeraete.get(i).checked);
           
           buttonOk.setOnClickListener(new View.OnClickListener() {
          	  @Override
          	  public void onClick(View v) {
          	   // selected items 
          	  selectedDeviceIds = new ArrayList<Integer>();
          	  // getCheckedItemIds returns the adapter ids of the checked rows, which are cast to
          	  // int and collected.
          	  long[] selection = deviceList.getCheckedItemIds();
              for (long ss : selection) selectedDeviceIds.add((int)ss); // in devIds speichern

              if (selectedDeviceIds.size()>0) 
              {
              try {
              		// A success toast appears only when distributeDeviceBlocks returns true;
              		// exceptions are just logged.
              		if (AppState.recording.distributeDeviceBlocks(selectedDeviceIds, device))
              		   AppUtils.showToastWithBackground(getAppContext(), R.string.distribute_to_Geraete_Ok, R.drawable.toastbackground_positivemessage);
              	    } 
                    catch (Exception ex){
                        Log.e("bau-mobil", logPrefix + " DistributeClick " + ex.getLocalizedMessage());
          		  }
              } else   
          	  {
          		    AppUtils.showToastWithBackground(getAppContext(), R.string.distribute_to_NoGeraete, R.drawable.toastbackground);
          	  }
              customDialog.dismiss();
              // Removing the managed dialog makes the next showDialog(8) rebuild the list with
              // fresh candidates and preselection.
              removeDialog(8);
              buttonOk.setOnClickListener(null); 
          	  }
          });
          

          buttonCancel.setOnClickListener(new View.OnClickListener() {
         	  @Override
         	  public void onClick(View v) {
         		  customDialog.dismiss();
         	  }
          });

          return customDialog;

       }
           default:
              return super.onCreateDialog(id);
          }
    }

	/**
	 * Dialog Vorbereiten
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        
		// A negative block index falls back to 0 before the current entry is read for
		// preselection.
		if (savedConfiguration.currentBlock < 0) savedConfiguration.currentBlock=0;
		TimeEntry entry = device.entries.get(savedConfiguration.currentBlock);
		switch (id) {
		
			case 2:
			   // Checks the list position of the current block's cost center.
			   int position = bauvorhabenAdapter.findPositionById(entry.worker.getId());
			   bauvorhabenDialog.getListView().setItemsCanFocus(true);
			   bauvorhabenDialog.getListView().setFocusable(true);
			   bauvorhabenDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			   bauvorhabenDialog.getListView().setItemChecked(position, true);
		    break;
			case 4:
			  zeitenDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			  // Selects the employee stored in shiftCount, or clears the choice when there is
			  // none.
			  if (entry.shiftCount > 0)
			  {
				  int pos = mitarbeiterAdapter.getPosition((EmployeeEntry)AppState.recording.getEntries().findById(entry.shiftCount));
				  zeitenDialog.getListView().setSelection(pos);
			  } else zeitenDialog.getListView().clearChoices();
			break;
		  }
		super.onPrepareDialog(id, dialog);
	}

	/*
	 * Reaktivate
	 */
	@Override
	protected void onRestart()
	{	
	  // When the screen is shown again, a block index beyond the entries falls back to 0 and the
	  // block is redrawn. Example: currentBlock 3 with three entries gives 4 > 3, so it resets to
	  // 0.
	  if (savedConfiguration!=null)
	  {
		try
        {
		 if (savedConfiguration.currentBlock+1  > device.entries.size() ) savedConfiguration.currentBlock=0;
		 
		 if (AppState.recording.isAutoValidate())
			showBlock(device.findEntry(AppState.recording.getCurrentOrderId()), true);
		 else 
		    showBlock(device.entries.get(savedConfiguration.currentBlock), true);
         
	 	 }catch (Exception ex)
		 {
		 		Log.e("bau-mobil", logPrefix + "onRestart :" + ex.getLocalizedMessage());
	     }
	   }
	   super.onRestart();
	}
	
	/*
	 * Activity resume
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
	    // Repeats the Freimeldung button setup from bindMenuListeners on every resume, so a
	    // Meldung booked meanwhile shows the colored icon.
	    if ((freimeldungView = (TextView)findViewById(R.id.MENU_FREIMELDUNG_BUTTON))!=null)
				 {
				 if (AppState.getSettings().isFreimeldungInErfassungActive())
				 {
					 freimeldungView.setOnClickListener(menuClickListener);
					 freimeldungView.setVisibility(View.VISIBLE);
					 if (isFreimeldungPossible())
					 	freimeldungView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bulldozer_flag_color_icon, 0, 0);
	                  }
	                  else 
	                  {
	                	TableRow tr = (TableRow)findViewById(R.id.MenuRow);
	                	tr.removeView(freimeldungView);
	                  }
				}
		 } 
		catch (Exception ex)
		{
			Log.e("bau-mobil", logPrefix + "onResume:" + ex.getMessage());
		}
   }
	
	/*
	 * persisit activity context
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the block and device positions under the key that onCreate reads back.
		outState.putParcelable("currentActivityData" ,savedConfiguration);
	}


	/**
	 * Adapter für GeraeteChoice
	 */
	public GeraetChoiceAdapter createDeviceAdapter(ArrayList<GeContent> items)
    {
    	// List adapter for dialog 8, using the same dialog text colors as the cost center list.
    	GeraetChoiceAdapter adapter = new GeraetChoiceAdapter(getAppContext(), items);
    	adapter.setTextColors(AppUtils.getColorStateList(getAppContext(),R.color.dialog_textcolors));
        return adapter;

    }
	
	
	/**-----------------------------------------------------------------------------------------
	 * Build AsyncTask to load Order times
	 */
    class LoadZeitenTask extends AsyncTask <Integer,Integer,Integer> 
    {
    	/**
    	 * Loads the orders recorded for this device off the UI thread. doInBackground builds the
    	 * CostCenterAdapter into the activity's zeitenAdapter field, and onPostExecute attaches it
    	 * on the UI thread.
    	 */
    	private Context context = null;
    	private  ListView lv = null;
    	  	                
        public LoadZeitenTask(Context contextw) {
        	context=contextw;
        }
        
        @Override
	    protected Integer doInBackground(Integer... params ) {
	           int result = 0;
	           Log.i("bau-mobil", " Geraetezeiten"); 
	           try {
	        	   ArrayList<Activity2> entries = AppState.recording.getOrdersForDevice(device.deviceId, false);
	        	   zeitenAdapter = new CostCenterAdapter(context.getApplicationContext(), R.layout.erfasste_auftragzeiten, 0, entries, device);
	        	   // The result is the number of orders, or 0 after an error.
	        	   result=entries.size();
	           } catch (Exception err) {
	        	    Log.e("bau-mobil", logPrefix + ", Anzeige erfasste Aufträge:" + err.getMessage());             	  
	   	        	Log.e("bau-mobil", logPrefix + ", Stacktrace:" + err.getStackTrace());		
	   	        	result=0;
	           }
	           return result;
		 }

	    @Override
	    protected void onPostExecute(Integer result)
	    {
	     // Makes the orders block visible and fills its list.
	     LinearLayout zeitenView = (LinearLayout)findViewById(R.id.AuftraegeBlock);
    	 zeitenView.setVisibility(View.VISIBLE);  
    	 lv = (ListView)findViewById(R.id.MitarbeiterZeitenView);
         lv.setAdapter(zeitenAdapter);
	     super.onPostExecute(result);
		}
	    
		@Override
	    protected void onPreExecute()
	    {
	    super.onPreExecute();
	   }
  }	  
      /**
       * Collects the current order's employees whose work items all have the type "le" or "sw",
       * ignoring case. Example: items LE and SW qualify; LE then XY stops at XY and fails.
       */
      public boolean prepareZeitenChoice()
      {
      	ArrayList<EmployeeEntry> zeitItems = new ArrayList<EmployeeEntry>();

          ArrayList<EmployeeEntry> entries = AppState.recording.getEntries().filterBy(AppState.recording.getCurrentOrder());
          for (EmployeeEntry entry : entries )
  		   {
  		   	boolean hasWorkItems = true;
  		   	for (PlanningEntry day : entry.workItems)
  		   		{
  		   			hasWorkItems = day.type.toLowerCase().equals("le") || day.type.toLowerCase().equals("sw");
  		   			if (!hasWorkItems) break; // skip
  		   		}
  		   	// items, but not Geräte Eintrag
  		   	if ((hasWorkItems)&&(entry.workItems.size() > 0))
  		   	  {
  		   	  zeitItems.add(entry);
  		   	  }
  		   }
          
       	  mitarbeiterAdapter = new EmployeeHoursAdapter(getAppContext(), zeitItems);
      	  // Below Lollipop the list gets explicit header and detail text colors.
      	  if (android.os.Build.VERSION.SDK_INT <android.os.Build.VERSION_CODES.LOLLIPOP)
      	  {
      	   mitarbeiterAdapter.setHeaderTextColor(AppUtils.getColorStateList(getAppContext(), R.color.dialog_textcolors));
       	   mitarbeiterAdapter.setDetailTextColor(AppUtils.getColorStateList(getAppContext(), R.color.dialog_detailtextcolors));
      	  }
       	  // Taps on an employee go to zeitenChoiceListener. The result only tells whether anyone
       	  // qualified; the adapter is built either way.
       	  mitarbeiterAdapter.setItemClickListener(zeitenChoiceListener);
  		  return (zeitItems.size() > 0);
      }

	@Override
	public void onSelect(int event) {
		switch (event)
		{ case 1:
		  goPrevious(false);
		  break;
		  case 2:
		  goNext(false);
		}
	}

	@Override
	public void onResult(Object data) {
		// After the Freimeldung dialog reports a GeraeteMeldung, the button gets the colored icon
		// once a Meldung exists for the current entry.
		if (data instanceof GeraeteMeldung)
		{
			if (isFreimeldungPossible())
			    if (freimeldungView!=null)
			     if (isFreimeldungPossible()) freimeldungView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bulldozer_flag_color_icon, 0, 0);
		}
		
	}

	/**
	 * Returns the recording date, or null if reading it throws.
	 */
	public Date getSavedDate() {
		try {
		return AppState.recording.recordDate;
		} catch (Exception ex)
		{
		 return null;	
		}
	}
	
}
