/*
 * Implements an Android screen that finds a device transfer, shows where it goes and on which
 * date, and moves on to the booking screen for it. A transfer can be found in three ways: a typed
 * document number, a scanned barcode, or a search over devices in transfer. Each one starts a
 * background task whose result comes back through the single resultCallback, which dispatches on
 * the runtime class of the result. That class can be a Barcode, a UUID, an Order or a list of
 * label entries. A found id loads an Order, applyOrder copies it into savedConfig, and updateView
 * renders from savedConfig. savedConfig is the shared state that survives recreation through the
 * intent extra and the saved instance bundle, both under the key "currentActivityData".
 */
package de.bravonor.geraeteerfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.vision.barcode.Barcode;

import app.task.DeviceInTransferTask;
import app.task.GetTransferIdByNumberTask;
import app.task.GetTransferIdTask;
import app.task.GetTransferItemTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ActivitySavedConfiguration;
import de.bravonor.search.BauvorhabenSearch;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelClickListener;
import kankan.wheel.widget.WheelScrollListener;

import app.adapter.GeraetChoiceAdapter;
import app.adapter.WheelDateAdapter2;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import kankan.wheel.widget.WheelView;

import app.model.ActivityHelper;
import app.model.LabelEntry;
import app.model.LayoutHelper;
import app.model.ProgressDialog2;
import app.model.ResultCallback;
import app.model.SwipeActivity;

import app.model2.Order;
import app.model2.Building;
import app.model2.GeContent;

import state.AppState;
import state.AppState.DeliveryState;

import app.barcode.BarcodeScanDialog;

public class GeraeteTransferZugang extends SwipeActivity   implements DialogInterface.OnClickListener  {


	
	private  static final String TAG = "bau-mobil";
	private  static final String logPrefix = GeraeteTransferZugang.class.getSimpleName()+",";

	
	/**
	 * Replaced by each request that shows progress and dismissed by resultCallback on any result,
	 * null or not.
	 */
	private ProgressDialog2 progressDialog = null;
	private ActivityHelper activityHelper = null;
	private TextView nextButton=null;	
	/**
	 * True while the date wheel is being dragged; set by wheelScrollListener and read by
	 * wheelChangedListener.
	 */
	private boolean scrolling = false;
	private Button dateButton;
	private Button costCenterButton;
	
	private TextView zugangLocation;
	private TextView abgangLocation;
	private TextView labelZugang;
	private TextView labelAbgang;
	private TextView abgangCostCenter;
	
	
	private WheelView dateWheel = null;
    private WheelDateAdapter2 dateAdapter = null;
    private Context context;
    private int pendingIndex = 0;
    private ImageButton searchButton = null;
    private ImageButton barcodeButton = null;
    
    /**
     * Working state of the screen: transfer ids, timestamp, both cost center ids, text, document
     * number and state code; every view update reads from it.
     */
    private ActivitySavedConfiguration savedConfig;
    private TextView infoText = null;
	private EditText belegnummerInput = null;    

    /**
     * IME_NULL is consumed without action, NEXT hides the keyboard and looks up the number, DONE
     * also clears focus first; any other action still returns true, so the editor's default
     * handling never runs.
     */
    final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        switch(actionId){
                        case EditorInfo.IME_NULL:
                        	return true;
                        case EditorInfo.IME_ACTION_NEXT:
                        	try{
                        		// Failures here are swallowed, so a missing input manager only
                        		// skips the lookup silently.
                        		InputMethodManager imm 	= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        		checkBelegnummer(belegnummerInput.getText().toString());
                        	}catch(Exception e) {}
                        	return true;
                        case EditorInfo.IME_ACTION_DONE:
                        	try{
                        		InputMethodManager imm 	= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        		v.clearFocus();
                        		checkBelegnummer(belegnummerInput.getText().toString());
                        	}catch(Exception e) {}
                        }
            return true;
        }
    };

    /**
     * Parses the text as an int and starts the id-by-number lookup, whose result arrives in
     * resultCallback; e.g. "12a" raises NumberFormatException and only shows a format toast, with
     * no progress dialog and no task.
     */
    private void checkBelegnummer(String number) {
    	try{
    	int belegnummer= Integer.parseInt(number);
		progressDialog = new ProgressDialog2(this);
		progressDialog.show();
		// The progress dialog is shown before the task starts so resultCallback can dismiss it
		// when the result arrives.
		new GetTransferIdByNumberTask(context, resultCallback).execute(belegnummer);
		Log.d(TAG,logPrefix +"CheckBelegnummer:"+number);
    	}catch(NumberFormatException e) {

    		AppUtils.showToast(context, R.string.errorInFormel);    		
    	}catch(Exception ex){
    		Log.e(TAG,logPrefix +"CheckBelegnummer:"+ex.getMessage());
    		AppUtils.showToast(context, R.string.error_Dataserver);    		
    	}
		
	}

	/**
	 * Opens the cost center search; request code 3 with TOP and ABGANG for the Abgang button,
	 * request code 2 with ZUGANG for any other view; onActivityResult applies only code 2.
	 */
	final View.OnClickListener kostenstelleClickListener = new View.OnClickListener()
    {
		@Override
        public void onClick(View v)
        {
			final Intent intent = new Intent(v.getContext(), BauvorhabenSearch.class);
			if (v.getId() == R.id.Button_AbgangKostenstelle) {
    			intent.putExtra("TOP", true);
    			intent.putExtra("ABGANG", true);
				startActivityForResult(intent, 3);
    		}
    		else {
    			intent.putExtra("ZUGANG", true);
    			startActivityForResult(intent, 2);
    		}    	     	
        }
    };

    /**
     * Filled by resultCallback from a label entry list just before dialog 5 is shown;
     * onCreateDialog builds the list from it.
     */
    private ArrayList<GeContent> geraeteChoices = new ArrayList<GeContent>();

	/**
	 * Assigned when dialog 5 is built; both the item click and the cancel button dismiss it.
	 */
	private AlertDialog choiceDialog = null;
	/**
	 * The tag's label holds the transfer id text set in toGeraeteChoices; if it does not parse as
	 * a UUID the exception is swallowed and the dialog stays open.
	 */
	AdapterView.OnItemClickListener choiceItemClickListener =  new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> av, View view, int index, long arg) {
        	if (view.getTag().getClass() ==  GeContent.class)
            {
            	try{
            		UUID transferId = UUID.fromString(((GeContent)view.getTag()).label);
	            	if (transferId !=null){
	            		loadTransfer(transferId);
	            		choiceDialog.dismiss();
	            	}
            	}catch(Exception e){}
            }
        }
    };

    /**
     * Results come back as an Order in resultCallback; callers that want a progress dialog show it
     * before calling.
     */
    private void loadTransfer(UUID transferId) {
		
        new GetTransferItemTask(context, resultCallback).execute(transferId);

	}
    
    WheelScrollListener wheelScrollListener =new WheelScrollListener()
	{
		@Override
		public void onScrollingStarted(final WheelView wheel) {
			scrolling= true;		
		}

		@Override
		public void onScrollingFinished(final WheelView wheel) {
			scrolling = false;
		}
    };
	
	 OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener()
	 {
		 @Override
	    public void onChanged(final WheelView wheel, final int oldValue, final int newValue)
	    {
	    	if (!scrolling) {
	    	}
	    }
	 };	    

	 /**
	  * Each tap vibrates first, then dispatches by view id to scan, cancel, next or search.
	  */
	 final View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
		@Override
        public void onClick(View v)
        {
			final int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id){
			case R.id.btn_Barcodescan:
				belegnummerInput.clearFocus();
				showBarcodeScanDialog();
				break;
			case R.id.MENU_CANCEL_BUTTON:
				{
				confirmExit();				
				break;
				}
			case R.id.MENU_NEXT_BUTTON:
				{
					goToErfassung();
					break;
				}
			case R.id.btn_GeraeteSearch:
			{
				searchGeraete();
				break;
			}
			}	
			
        }
    };
		
    
    /**
     * Single sink for every background task and the barcode scanner; the branch is chosen by the
     * exact runtime class, so a subclass of a listed type falls through unhandled.
     */
    private ResultCallback resultCallback = new ResultCallback() {
			
			@Override
			public void onResult(Object received) {
				try {
				// A null result means the task failed; the else branch reports a server error
				// instead.
				if (received != null) {
					if (progressDialog != null){
						progressDialog.dismiss();
					}
					Log.d(TAG,logPrefix+"BarCodeOnValueChanged:"+received.getClass().toString());
					if (received.getClass() == Barcode.class){
						Barcode bc= (Barcode)received;
						Log.d(TAG,logPrefix+":"+bc.rawValue);
						// only barcodes of the app are looked up
						if ((bc.rawValue).startsWith("$$$C2M")) {
							removeBarcodeScanDialog();
							// The callback passes itself, so the resolved id comes back into this
							// same method as a UUID; no progress dialog is shown on this path.
							new GetTransferIdTask(context, bc.rawValue, this).execute(bc.rawValue);
						}else
						{
							Log.d(TAG,logPrefix+" Barcode not found:"+bc.rawValue.substring(9));
						}
						
					}
					else if (received.getClass() ==  UUID.class)
					{
						UUID id = (UUID)received;
						// the all-zero and the ...FF id mark transfers that cannot be loaded
						if (!(id.equals(UUID.fromString("00000000-0000-0000-0000-000000000000"))) && !( UUID.fromString("00000000-0000-0000-0000-0000000000FF")).equals(id))
						{
							progressDialog = new ProgressDialog2(GeraeteTransferZugang.this);
							progressDialog.show();
							loadTransfer(id);
						}
						else
						{
							String t1=GeraeteTransferZugang.this.context.getResources().getString(R.string.DialogTransferEnd);
							String t2=GeraeteTransferZugang.this.context.getResources().getString(R.string.label_KeineDaten); 
							String text = java.text.MessageFormat.format(t1, t2);
							if ((UUID.fromString("00000000-0000-0000-0000-0000000000FF")).equals(id)){
								text = java.text.MessageFormat.format(GeraeteTransferZugang.this.context.getResources().getString(R.string.DialogTransferEnd), DeliveryState.GELIEFERT);
							} 
							
							AppUtils.showStyledDialog(GeraeteTransferZugang.this,text , AppUtils.DialogButtons.OK,null);
							
						}
						
					}
					else if (received.getClass() == Order.class)
					{
						Order order = (Order)received;
						// A fresh configuration replaces the previous one, so fields of an earlier
						// transfer do not leak into this one.
						savedConfig =new ActivitySavedConfiguration();

						applyOrder(order);
						nextButton.setEnabled(true);
						GeraeteTransferZugang.this.updateView();
					}
					else if (received.getClass() == LabelEntry.class)

					{
						// a single label entry is not handled here
					}							
					else if (received.getClass() == ArrayList.class){
						// Unchecked cast; the list is assumed to hold LabelEntry items as produced
						// by the device search task.
						geraeteChoices = toGeraeteChoices((ArrayList<LabelEntry>)received);
						if (geraeteChoices.size() > 0) {
							// showDialog caches dialogs by id, so both are removed so that dialog
							// 5 is rebuilt from the new choices and the date dialog is rebuilt on
							// its next use.
							removeDialog(0);
							removeDialog(5);
							showDialog(5);
						} else
						{
							AppUtils.showToast(context, R.string.dialog_no_transfer_found);
						}
						
					}
				}
				else {
					if (progressDialog != null){
						progressDialog.dismiss();
					}
					AppUtils.showToast(context, R.string.error_Dataserver_Title);
				}
				} catch (Exception e2) {
					Log.e(TAG,logPrefix+" Barcode onValueChangedListner:"+e2.getMessage());
					Log.d(TAG,logPrefix+" Barcode onValueChangedListner:"+e2.getStackTrace().toString());
				}
			}
		};

	

	/**
	 * Looks up the scanner fragment by its tag, waits a bounded number of loop passes while its
	 * dialog still shows, then dismisses it and dismisses any fragment still found under the tag.
	 */
	private void removeBarcodeScanDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("scanbarcodedialog");
        if (prev != null) {
        	  Log.d(TAG,logPrefix+"Barcodescanner active!");
        		BarcodeScanDialog scan = ((BarcodeScanDialog)prev);
        		if (scan .getDialog()!=null){
        			Log.d(TAG,logPrefix+"Barcodescanner DialogShowing:"+scan.dismissed+" showing:"+scan.getDialog().isShowing()
        					+ " removing:"+scan.getDialog() );
        			// wait a bounded time until the scanner dialog is no longer showing
	              int i= 0;
        	        while(scan.getDialog()!= null && scan.getDialog().isShowing() && i < 100000){
        	              i++;
        	          }    			
        		}                     
    			scan.dismiss();  
                    Fragment prev2 = getSupportFragmentManager().findFragmentByTag("scanbarcodedialog");
                    if (prev2 != null) {
                    	BarcodeScanDialog scan2 = ((BarcodeScanDialog)prev2);
                        scan2.dismiss();
                        
                    }       
        	ft.remove(prev2);
        }
        ft.addToBackStack(null);

	}

	/**
	 * Any earlier scanner under the same tag is removed in the same transaction, so at most one is
	 * added; show commits the transaction, and scans arrive as a Barcode in resultCallback.
	 */
	private void showBarcodeScanDialog() {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("scanbarcodedialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    BarcodeScanDialog newFragment = BarcodeScanDialog.newInstance(context, resultCallback);
	    newFragment.show(ft, "scanbarcodedialog");

		
	}
  
    /**
     * Copies the order into savedConfig, which must already be non-null; callers create a fresh
     * configuration first.
     */
    private void applyOrder(Order order) {
    	savedConfig.currentId=order.getOrderId();
    	savedConfig.ids=order.getItems().collectIds();
    	savedConfig.timestamp=order.getDate().getTime();
    	
        // The cost center id becomes currentBauvorhaben (rendered as Abgang) and the block id
        // becomes currentBlock (rendered as Zugang).
        savedConfig.currentBauvorhaben=order.getCostCenter().getId(); 
        savedConfig.currentBlock=order.getBlock().getId(); 
        savedConfig.text=order.getText();
        savedConfig.currentIdPos = order.getCount();
        // The order's state code is kept in currentBlockPos; updateView and isErfassungValid
        // decide by this value.
        savedConfig.currentBlockPos=order.getStateCode();
        savedConfig.uuid=order.getGuid();        
        
	}


	/**
	 * Renders from savedConfig. The form is visible only for the FREIGABE and TRANSPORT states.
	 * Any other state except NONE hides it and shows a dialog that closes the screen, and NONE
	 * just hides it. Any exception, such as a null savedConfig, is only logged.
	 */
	private void updateView() {
    	try {
			LinearLayout layout =(LinearLayout) findViewById(R.id.LinearLayoutMain);
			if (DeliveryState.fromValue(savedConfig.currentBlockPos) == DeliveryState.FREIGABE || DeliveryState.fromValue(savedConfig.currentBlockPos) == DeliveryState.TRANSPORT) {
				layout.setVisibility(View.VISIBLE);
				dateButton.setText(AppUtils.formatMediumDate(new Date(savedConfig.timestamp)));
		    	
		    	// A missing building, or one with id 0 or less, falls back to the plain label, an
		    	// empty city and the default button text.
		    	Building al = AppState.getDatabase().getBuilding(savedConfig.currentBlock);
		        if ( al != null && al.getId() > 0  ) {
		        	labelZugang.setText( getResources().getString(R.string.label_Kostenstellezugang) +": " + al.getDisplayName());
		        	costCenterButton.setText(al.name);
		        	zugangLocation.setText(al.city);
		        } else {
		        	labelZugang.setText(getResources().getString(R.string.label_Kostenstellezugang) );        	
		        	zugangLocation.setText("");
		        	costCenterButton.setText(R.string.btn_Bauvorhaben_txt);
		        	
		        }
		        // Same lookup for the Abgang side; here the fallback text is the
		        // deleted-cost-center string.
		        al = AppState.getDatabase().getBuilding(savedConfig.currentBauvorhaben);
		        if ( al != null && al.getId() > 0  ) {
		        	labelAbgang.setText(getResources().getString(R.string.label_Kostenstelleabgang) +": " + al.getDisplayName());
		        	abgangCostCenter.setText(al.name);
		        	abgangLocation.setText(al.city);
		        } else {
		        	labelAbgang.setText( getResources().getString(R.string.label_Kostenstelleabgang) );
		        	abgangLocation.setText("");
		        	abgangCostCenter.setText(R.string.deleted_bauvorhaben);
		        	
		        }
		        infoText.setText(savedConfig.text);
				// A number of 0 or less leaves whatever the user typed in the field.
				if(savedConfig.currentIdPos > 0) {
					belegnummerInput.setText(String.valueOf(savedConfig.currentIdPos));
				}
			}else
			{
				if (DeliveryState.fromValue(savedConfig.currentBlockPos) != DeliveryState.NONE) {
					layout.setVisibility(View.INVISIBLE);
					String t1=GeraeteTransferZugang.this.context.getResources().getString(R.string.DialogTransferEnd);
					String text = java.text.MessageFormat.format(t1, DeliveryState.fromValue(savedConfig.currentBlockPos));					
					Log.d(TAG,logPrefix+"ShowErfassung End Transfer:"+text);
					   // The dialog's OK button finishes the screen, so a transfer in a closed
					   // state cannot be edited here.
					   AppUtils.showStyledDialog(this,text,  AppUtils.DialogButtons.OK,new DialogInterface.OnClickListener() {
				                   @Override
				                   public void onClick(DialogInterface dialog, int which) {
				                        GeraeteTransferZugang.this.finish();
										overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				                   }
				            });
					
				}else{
					
					layout.setVisibility(View.INVISIBLE);
					
				}
			}

		} catch (Exception e) {
			Log.d(TAG,logPrefix+"ShowErfassung:"+e.toString());
		}

	}
	
	
	/**
	 * Starts the search for devices in transfer; the result comes back as a list of label entries
	 * and opens dialog 5 in resultCallback.
	 */
	private void searchGeraete() {
		progressDialog = new ProgressDialog2(GeraeteTransferZugang.this);
		progressDialog.show();
		new DeviceInTransferTask(context, resultCallback).execute();		
	}

	/**
	 * Does nothing when validation fails; otherwise it saves through activityHelper and opens the
	 * booking screen with savedConfig and ZUGANG set to 1.
	 */
	private void goToErfassung() {
    	if (!isErfassungValid())
    	{
    		return;
    	}
    	activityHelper.save();
		final Intent intent = AppUtils.buildScreenIntent(getAppContext(), 645, savedConfig.currentId);
		// CLEAR_TOP drops any activities above an existing instance of the target, so repeated
		// bookings do not stack screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("currentActivityData", savedConfig);
		intent.putExtra("ZUGANG", 1);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		
	}

	/**
	 * Both checks can warn. A state code other than 2 or 3 shows the state message and marks the
	 * result invalid but goes on; a cost center id of 0 or less returns false at once. For
	 * example, state 4 with both ids 7 gives one toast and false; state 2 with currentBlock 0
	 * gives one toast and false.
	 */
	private boolean isErfassungValid()
    {
        boolean valid = true;
        try {
			// the transfer state must allow booking
			if (savedConfig.currentBlockPos != 2 && savedConfig.currentBlockPos != 3 )
			{
				String t1=GeraeteTransferZugang.this.context.getResources().getString(R.string.DialogTransferEnd);
				String text = java.text.MessageFormat.format(t1, DeliveryState.fromValue(savedConfig.currentBlockPos));					

				AppUtils.showToastText(context, text, R.drawable.toastbackground_warning, 6);
				valid = false;
			}
	        if( savedConfig.currentBauvorhaben <= 0 || savedConfig.currentBlock <= 0) {
	        	AppUtils.showToastWithBackground( context, R.string.Dialog_NoKostenstelle, R.drawable.toastbackground_warning );
	        	return false;
	        }

		} catch (Exception e) {
			Log.d(TAG,logPrefix+"check GeraeteTransfer Erfassung:"+e.toString());
		}
        // An exception in the checks is logged and leaves valid as it was, so the booking can
        // still proceed.
        return valid;
    }


	

	

	/**
	 * Returning false keeps the options menu from ever showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}	
	
	@Override
    public void onClick(final DialogInterface dialog, final int which)
    {
    }	
    
	/**
	 * Takes the start date of the wheel's selected entry. It replaces the timestamp only when
	 * year, month or day differ, so picking the same day keeps the stored time of day. The view is
	 * refreshed even when reading the entry fails.
	 */
	private void onDateChanged(final WheelView wheel)
	{
		try {
			final Date value = dateAdapter.getEntry(wheel.getCurrentItem()).getStartDate();
			final Date oldValue = savedConfig.getDate();
			if (oldValue.getYear() != value.getYear() || oldValue.getMonth() != value.getMonth() || oldValue.getDate() != value.getDate())
			{
				savedConfig.timestamp = value.getTime();
			}
		}catch(Exception e) {
			Log.e(TAG,logPrefix+e.getLocalizedMessage());
		}
		updateView();
	}	
	
	/**
	 * Index 2 of the swipe selection acts like the next button; other indexes are ignored.
	 */
	@Override
	public void onSelect(final int index) {
		if (index == 2) {
			goToErfassung();
		}
	}



	
	/**
	 * Any OK result refreshes the view, but only request code 2 (the Zugang cost center search)
	 * changes state, by storing the returned ID in currentBlock.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
	    switch (requestCode) {
	       
	    case 2:
	        {
	        	final Integer id = data.getExtras().getInt("ID");
	        	savedConfig.currentBlock = id;
	        	break;
	        }
	    } // switch
	    this.updateView();
	 }

    }
	/**
	 * Back press and the back key both lead to confirmExit, so an open order is never dropped
	 * without the question.
	 */
	@Override
  	public void onBackPressed() {
		AppUtils
		.vibrate2(getAppContext());
		 confirmExit();
  	}

	/**
	 * With an order id above 0 the user is asked first, and yes deletes that order from the local
	 * database before finishing; otherwise the screen finishes at once.
	 */
	@Override
	public void confirmExit() {
		if (savedConfig.currentId >  0 ){
			 AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd, AppUtils.DialogButtons.YESNO,
		                new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int which) {
		                            dialog.dismiss();
		                            if (which == DialogInterface.BUTTON_POSITIVE) {
		                            	AppState.getDatabase().deleteOrder(savedConfig.currentId);
		                            	GeraeteTransferZugang.this.finish();
		    							overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		                            }
		                   }
		            });
		} else {
        	GeraeteTransferZugang.this.finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}
	
	
	/**
	 * Stored under the same key as the intent extra, so onCreate restores it the same way after
	 * recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentActivityData", savedConfig);
	}

	/**
	 * Binds the views and restores savedConfig from the saved bundle, an intent extra, or an order
	 * id in the intent. It renders the view and then enables next only when a document number is
	 * set.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geraetetransferzugang);
		dateButton = (Button) findViewById(R.id.Button_Transfer_Datum);
        dateButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                showDialog(0);
            }
        });
        
        costCenterButton=(Button) findViewById(R.id.Button_KostenstelleZugang);
        costCenterButton.setOnClickListener(kostenstelleClickListener);
        
        searchButton =(ImageButton) findViewById(R.id.btn_GeraeteSearch);
        searchButton.setOnClickListener(buttonClickListener);
        barcodeButton =(ImageButton) findViewById(R.id.btn_Barcodescan);
        barcodeButton.setOnClickListener(buttonClickListener);        
        zugangLocation = (TextView) findViewById(R.id.txtZugangOrt);
        abgangCostCenter =(TextView)findViewById(R.id.AbgangKostenstelle);
        labelAbgang =(TextView)findViewById(R.id.LabelAbgangKostenstelle);
        labelZugang =(TextView)findViewById(R.id.LabelZugangKostenstelle);
        
        abgangLocation = (TextView) findViewById(R.id.txtAbgangOrt);
        infoText =(TextView)findViewById(R.id.InfoTxt);
        belegnummerInput =(EditText)findViewById(R.id.Belegnummer);
		// DONE is set so the editor listener's DONE branch clears focus and starts the lookup.
		belegnummerInput.setImeOptions(EditorInfo.IME_ACTION_DONE);      
        belegnummerInput.setOnEditorActionListener(editorActionListener);
        // On gaining focus the cursor moves to the end of the existing number so typing appends to
        // it.
        belegnummerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					try{
						belegnummerInput.setSelection(
								belegnummerInput.getText().length(),belegnummerInput.getText().length());
								}
								catch(Exception e) {}
				}
				
			}
        	
        });

        // Set before the try block because dialogs, toasts and tasks all read it later.
        context = getAppContext();
        try{
        
		activityHelper = new ActivityHelper(AppState.getSettings().getEmployeeId(), 8);        	
        // A fresh start gets an empty configuration unless the intent carries a full configuration
        // or a positive order id.
        if( savedInstanceState == null ) {
        	savedConfig = new ActivitySavedConfiguration();
			if (getIntent().hasExtra("currentActivityData")) {
				savedConfig = (ActivitySavedConfiguration) getIntent().getExtras().getParcelable("currentActivityData");
			} else if (getIntent().hasExtra("ID") && getIntent().getExtras().getInt("ID", 0) > 0) {
				final Order order = new Order(getIntent().getIntExtra("ID", 0));
				
				applyOrder(order);
			}
            
        }
        else {
            if( savedInstanceState.containsKey("currentActivityData")) {
                savedConfig = savedInstanceState.getParcelable("currentActivityData");
            }
        }
        updateView();
          
        }catch(Exception e){
        	Log.e(TAG,logPrefix +" OnCreate:"+e.getMessage());
        }


        TextView cancelButton=(TextView) findViewById(R.id.MENU_CANCEL_BUTTON);
        cancelButton.setOnClickListener(buttonClickListener);
        nextButton=(TextView) findViewById(R.id.MENU_NEXT_BUTTON);
        nextButton.setOnClickListener(buttonClickListener);
        // With no document number, e.g. currentIdPos 0, next stays disabled until an Order arrives
        // in resultCallback.
        nextButton.setEnabled(savedConfig.currentIdPos !=0);
        
	}


	

    /**
     * Dialog 0 is the date wheel; dialog 5 is the transfer choice list, created only when choices
     * exist and null otherwise.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
    	Dialog dialog = null;
    	switch (id){
    	
    	// Translucent full-size dialog that wraps the inflated date layout in a centered vertical
    	// container.
    	case 0:{
    		final Dialog dateDialog = new Dialog(this, R.style.BaumobilTranslucent);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setGravity(Gravity.CENTER);
			LayoutHelper.LayoutSize.WidthFill_HeightFill.apply(mainLayout);
			mainLayout.setBackgroundResource(R.drawable.transparent40);

			View promptsView = li.inflate(R.layout.datechoice_dialog, null);
			mainLayout.addView(promptsView);
			dateDialog.setContentView(mainLayout);
			
	        dateWheel = (WheelView)promptsView.findViewById(R.id.wheel_Datum);
	
	        dateWheel.setLongClickable(true);
	        dateAdapter = new WheelDateAdapter2(12, getAppContext());
	        dateDialog.setContentView(mainLayout);	        	        
	        dateWheel.setViewAdapter(dateAdapter);
	        dateWheel.addScrollingListener(wheelScrollListener);
	        dateWheel.addChangingListener(wheelChangedListener);
            final Button okButton = (Button) promptsView.findViewById(R.id.Button_OK);
            // OK and a click on a wheel item both close the dialog and apply the selected date;
            // the cancel button closes it without changes.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                        dateDialog.dismiss();
                        onDateChanged(dateWheel);
                }
            });
            dateWheel.addClickingListener(new WheelClickListener() {
                @Override
                public void onItemClicked(final WheelView wheel, final int itemIndex) {
                        dateDialog.dismiss();
                        onDateChanged(wheel);
                }
            });
            final Button abbruchButton = (Button) promptsView.findViewById(R.id.Button_Abbruch);
            abbruchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                        dateDialog.dismiss();
                }
            });			
            dialog = dateDialog;
    		break;
    	}

        // Built from the current geraeteChoices; resultCallback removes and shows it again so each
        // new search gets a fresh list.
        case 5: {
            if (geraeteChoices.size() > 0){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		  
    		final LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ); 
            builder.setCancelable(true);
            
            final View choiceView = inflater.inflate(R.layout.selectgeraetintransfer_dialog, null, false);
            builder.setView(choiceView);
                
            final ListView choiceList = (ListView) choiceView.findViewById(R.id.choceListView);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            	choiceList.setDivider(context.getDrawable(R.drawable.listdivider));            	
            }
            choiceList.setAdapter(createChoiceAdapter(geraeteChoices));
            choiceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE); 
            choiceList.setOnItemClickListener(choiceItemClickListener);
            choiceList.setCacheColorHint(0);
            final Button abbruchButton = (Button) choiceView.findViewById( R.id.Button_Abbruch );
               abbruchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                           choiceDialog.dismiss();
                    }
                });    
            choiceDialog = builder.create();
            dialog = choiceDialog;
            } else {
                dialog = null;
            }    		    
    		
    		break;
    	
    	}   		
    	
    	}
    	return dialog;
    }

    /**
     * Runs each time dialog 0 is shown, so the wheel always starts on the date stored in
     * savedConfig.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
    	switch (id) {
    	
    	case 0: {
            dateWheel.setCurrentItem(dateAdapter.findPosition(savedConfig.getDate()));    		
    		break;
    	}
    	}
    }	
	
    /**
     * The menu key is consumed; only the first back event of a press reaches confirmExit, so
     * held-key repeats fall through to the default handling.
     */
    @Override
 	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
 		if (keyCode == KeyEvent.KEYCODE_MENU) {
 			return true;
 		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
 			confirmExit();
 			return true;
 		}
 		return super.onKeyDown(keyCode, event);
 	}	

    /**
     * Wraps the given device list in a choice adapter that uses the dialog text colors.
     */
    public GeraetChoiceAdapter createChoiceAdapter(ArrayList<GeContent> geraete){
    	final GeraetChoiceAdapter adapter = new GeraetChoiceAdapter(getAppContext(),geraete);
      adapter.setTextColors(
              AppUtils.getColorStateList(getAppContext(), R.color.dialog_textcolors)
      );    	
    	return adapter;
    }


    
	@Override
	protected void onStart() {
		super.onStart();

	}





	/**
	 * Looks up each entry's code as a device and keeps only present ones, storing the entry's
	 * label as the transfer id that the item click later parses. An exception, such as a null
	 * device, ends the loop and returns the devices collected so far.
	 */
	private ArrayList<GeContent> toGeraeteChoices(ArrayList<LabelEntry> transfers){
		ArrayList<GeContent> choices = new ArrayList<GeContent>();
		try {
			for (LabelEntry labelEntry : transfers) {
				GeContent g = AppState.getDatabase().getDevice(labelEntry.code);
				if (g.present){
					g.label=labelEntry.label.toString();
					choices.add(g);
				}
				
			}
		} catch (Exception e) {
			Log.e(TAG,logPrefix+",getGeraetToChoice:"+e.getMessage());
			
		}
		return choices;
		}	
	
}
