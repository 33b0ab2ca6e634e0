/*
 * Shows one week of timesheet records for the device's employee in an expandable list, with seven
 * day header cells, week navigation and a button that opens the new-registration screen. onCreate
 * wires the buttons, builds the report server address and a download receiver, then draws the week
 * through showWeek. Tapping an entry's image stores it in selectedEntry and opens action dialog
 * 99; its view item downloads that entry's PDF report through DownloadManager while a progress
 * dialog is shown. This activity is passed to WeekAdapter and ReportDownloadReceiver, and onResult
 * closes the progress dialog and redraws the week. The download receiver is registered only
 * between onResume and onPause.
 */
package de.bravonor.anmeldung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.ExpandableWorkAdapter;
import app.adapter.MenuItemAdapter;
import app.adapter.WeekAdapter;

import app.model.BaseActivity;
import app.model.MenuItem2;
import app.model.ReportDownloadReceiver;
import app.model.ResultCallback;

import app.model2.TimesheetRecord;

import state.AppState;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AnmeldungInfo extends BaseActivity  implements ResultCallback
{	
	private static final String logTag = AnmeldungInfo.class.getSimpleName() + ",";
	private Context context = null;	
	
	private TextView monthLabel = null;
	private ExpandableListView weekListView = null;	
	private ExpandableWorkAdapter weekListAdapter = null;
	/**
	 * Holds the displayed week; showWeek reads its label, calendar, day texts and cell
	 * backgrounds, and the navigation buttons move it.
	 */
	public WeekAdapter weekNavigator = null;
	/**
	 * Entry whose image was last tapped; dialog 99 builds its title and items from it and the
	 * download uses its start date, so it must be set before showDialog(99).
	 */
	private TimesheetRecord selectedEntry = null;
	ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
	private ReportDownloadReceiver reportReceiver = null;
	/**
	 * Device id from AppUtils.getDeviceId, sent as the ID parameter of every report request.
	 */
	private String employeeId = null;
	private String reportServerUrl = null;
	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The application context is kept for adapters and resources, while dialogs are built with
        // the activity itself because they need a window.
        context = this.getApplicationContext();
        this.setContentView(R.layout.anmeldung_erfassung_info);
        
		final TextView closeButton = (TextView)findViewById(R.id.MENU_BACK_BUTTON);
		closeButton.setOnClickListener(onButtonClickListener);

		final TextView nextWeekButton = (TextView)findViewById(R.id.MENU_KW_PLUS_BUTTON);
		nextWeekButton.setOnClickListener(onButtonClickListener);
		
		final TextView prevWeekButton = (TextView)findViewById(R.id.MENU_KW_MINUS_BUTTON);
		prevWeekButton.setOnClickListener(onButtonClickListener);

		final TextView addButton = (TextView)findViewById(R.id.MENU_NEW_BUTTON);
		addButton.setOnClickListener(onButtonClickListener);
		
		weekListView = (ExpandableListView) findViewById(R.id.InfoExpandableListView);
		monthLabel = (TextView)findViewById(R.id.label_CalenderMonth);
		// Created before showWeek runs, since showWeek reads every header value from it.
		weekNavigator = new WeekAdapter(context,this);
		final ImageView leftNavigator = (ImageView) findViewById(R.id.ArrowLeft);
	    leftNavigator.setOnClickListener(onButtonClickListener);
		final ImageView rightNavigator = (ImageView) findViewById(R.id.ArrowRight);
	    rightNavigator.setOnClickListener(onButtonClickListener);
        // Must run before any download, because downloadReport builds its request from employeeId
        // and reportServerUrl.
        loadReportServer();
    
        reportReceiver = new ReportDownloadReceiver(this);
        
        // Long presses on list rows open a context menu handled in onCreateContextMenu.
        this.registerForContextMenu(weekListView);
		this.showWeek();        	
     }

    
    private void openNewRegistration()
    {
        // Screen code 880 with clear-top brings an instance of that screen already in the task to
        // the front instead of stacking a new one.
        final Intent actIntent = AppUtils.buildScreenIntent(context,880, 0);        	                
        actIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(actIntent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);        
        // The existing week adapter is only told to refresh; it is not rebuilt here.
        weekListAdapter.notifyDataSetChanged();    	
    }
    

    private void loadReportServer()
    {
    	try
    	{
    		employeeId = AppUtils.getDeviceId(this); 
    		// HTTPS is the default, and the web-server setting switches the scheme to plain HTTP.
    		String protokoll = "https://";
    		if (AppState.getSettings().isUseWebServer())
    			protokoll = "http://";
    		reportServerUrl = protokoll + AppState.getSettings().getServer() + ":"+ AppState.getSettings().getPort()+ "/ReportServer";
    	}
    	catch (Exception ex)
    	{
    		// Any exception is only logged, and the fields keep whatever was assigned before it.
    		Log.e("bau-mobil", logTag + "SetReportServer:" + ex.getMessage());
    	} 	
    }


    /**
     * Created for each download in downloadReport and dismissed in onResult if it is still
     * showing.
     */
    private ProgressDialog progressDialog;
    private void downloadReport(Date date)
    {
    	try
    	{
    		// The date goes into the DATUM parameter as yyyy-MM-dd, giving a request of the form
    		// reportServerUrl/AnmeldungReport.aspx?ID=deviceId&DATUM=year-month-day.
    		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
    		StringBuilder sb = new StringBuilder();
    		sb.append(reportServerUrl).append("/").append("AnmeldungReport.aspx");
    		sb.append(new StringBuilder().append("?").append("ID=").append(employeeId).append("&DATUM=").append(inputFormat.format(date)));		
    		Log.d("bau-mobil",logTag + "," + sb.toString());
            // The PDF goes into the app's folder under external storage, created together with its
            // parent folders on first use.
            File reportFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/de.bravonor.baumobil/files");
    		if (!reportFolder.exists()) 
    		{   
    			reportFolder.mkdirs();
    		}    		 
    		if (sb.toString().contains("Report.aspx"))
    		{
    			// Checked again because mkdirs can fail; then nothing is downloaded and no
    			// progress dialog appears.
    			if (reportFolder.exists()) 
    			{ 
	    			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sb.toString()));
	    			request.setTitle(getResources().getString(R.string.main_Anmeldung_title));
	
	    			// AppUtils.deleteOldPdfFiles runs before the request is pointed at the fixed
	    			// file name AnmeldungReport.pdf.
	    			AppUtils.deleteOldPdfFiles();
	    			File destFile = new File (reportFolder, "AnmeldungReport.pdf");
	    			request.setDestinationUri(Uri.fromFile(destFile));
	    				
	    			// Keeps the download out of the system Downloads list.
	    			request.setVisibleInDownloadsUi(false);
	    			// download runs without a notification
	    			request.setNotificationVisibility(2);
	    			// The request is handed to the receiver, which was built with this activity,
	    			// rather than enqueued here directly.
	    			reportReceiver.enqueue(request);	    	        
			        progressDialog = new ProgressDialog(this);  		    				    	    
				    progressDialog.setMessage(getString(R.string.Dialog_Reportloading));
				    progressDialog.show();				    
    			}
    		} 
    	} 
    	catch (Exception e)
    	{
    		// Any exception, such as a failed enqueue, is only logged; if it happens before the
    		// progress dialog is created, no dialog is shown.
    		Log.e("bau-mobil", logTag + "ShowReport:" + e.getMessage());
    	}
    }

    
    private void showNextWeek()
    {
    	// Only moves WeekAdapter's week; this class redraws the list and headers in showWeek,
    	// which it calls from onCreate and onResult.
    	weekNavigator.nextWeek();		
    }
        
    
    private void showPreviousWeek()
    {
        // Moves WeekAdapter one week back, with the same redraw rule as showNextWeek.
        weekNavigator.prevWeek();                 
    }

    
    private void showWeek()
    {
        try
        {	
	        monthLabel.setText(weekNavigator.getWeekLabel());
	        // A new adapter is built on every call, covering seven days from the navigator's
	        // current calendar date and using the entry click listener for its rows.
	        weekListAdapter = new ExpandableWorkAdapter(context, weekNavigator.getWeekCalendar().getTime(), 7, weekListView, onEntryClickListener);
	
			weekListAdapter.setLongClickListener(onEntryLongClickListener);
			TextView keineStundenErfasst = (TextView)findViewById(R.id.keineStundenerfasst);
			// The no-hours label is visible only when the new adapter has no day groups.
			if (weekListAdapter.getGroupCount() == 0)
			{
				keineStundenErfasst.setVisibility(View.VISIBLE);				
			}
			else
			{
				keineStundenErfasst.setVisibility(View.GONE);
			}
			
			weekListView.setAdapter(weekListAdapter);

			// Each header cell day0 to day6 and LayoutDay0 to LayoutDay6 gets the date text and
			// background for offset i of the week; cell 3 passes the literal 3, which equals i
			// there.
			for (int i = 0; i < 7; i++) 
			{
				switch (i)
				{
					case 0 :	
						final TextView day0 = (TextView) findViewById(R.id.day0);			
						final LinearLayout switcherDayLayout0 = (LinearLayout)findViewById(R.id.LayoutDay0);
						switcherDayLayout0.setBackgroundResource(weekNavigator.getCellBackground(i));
						day0.setText((weekNavigator.getDateText(i)));
						break;
					case 1 :		
						final TextView day1 = (TextView) findViewById(R.id.day1);
						day1.setText((weekNavigator.getDateText(i)));
						final LinearLayout switcherDayLayout1 = (LinearLayout)findViewById(R.id.LayoutDay1);
						switcherDayLayout1.setBackgroundResource(weekNavigator.getCellBackground(i));						
						break;
					case 2 :		
						final TextView day2 = (TextView) findViewById(R.id.day2);
						day2.setText((weekNavigator.getDateText(i)));
						final LinearLayout switcherDayLayout2 = (LinearLayout)findViewById(R.id.LayoutDay2);
						switcherDayLayout2.setBackgroundResource(weekNavigator.getCellBackground(i));						
						break;
					case 3 :		
						final TextView day3 = (TextView) findViewById(R.id.day3);
						day3.setText((weekNavigator.getDateText(3)));
						final LinearLayout switcherDayLayout3 = (LinearLayout)findViewById(R.id.LayoutDay3);
						switcherDayLayout3.setBackgroundResource(weekNavigator.getCellBackground(i));						
						break;
					case 4 :		
						final TextView day4 = (TextView) findViewById(R.id.day4);
						day4.setText((weekNavigator.getDateText(i)));
						final LinearLayout switcherDayLayout4 = (LinearLayout)findViewById(R.id.LayoutDay4);
						switcherDayLayout4.setBackgroundResource(weekNavigator.getCellBackground(i));						
						break;
					case 5 :		
						final TextView day5 = (TextView) findViewById(R.id.day5);			
						day5.setText((weekNavigator.getDateText(i)));
						final LinearLayout switcherDayLayout5 = (LinearLayout)findViewById(R.id.LayoutDay5);
						switcherDayLayout5.setBackgroundResource(weekNavigator.getCellBackground(i));
						break;
					case 6 :		
						final TextView day6 = (TextView) findViewById(R.id.day6);
						day6.setText((weekNavigator.getDateText(i)));
						final LinearLayout switcherDayLayout6 = (LinearLayout)findViewById(R.id.LayoutDay6);
						switcherDayLayout6.setBackgroundResource(weekNavigator.getCellBackground(i));						
						break;
				};
			};
        }
        catch (Exception ex)
        {
    		// Failures are logged with their stack trace; parts updated before the failure stay
    		// updated.
    		Log.e("bau-mobil", logTag + " showweek" , ex);
        }
    }


    /**
     * Only taps on an ImageView whose tag holds a TimesheetRecord open the action dialog; untagged
     * images and other views are ignored.
     */
    final View.OnClickListener onEntryClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			int viewId = view.getId();
			if (view instanceof ImageView) 
			{
				selectedEntry = (TimesheetRecord)view.getTag();
				if (selectedEntry != null)
				{
				    AppUtils.vibrate2(view.getContext());
				    // removeDialog before showDialog discards the cached managed dialog, so
				    // onCreateDialog rebuilds title and items for the newly tapped entry.
				    removeDialog(99);
				    showDialog(99);
				}
			}
		}
    }; 
    

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
    {
         // Vibrates on every context-menu request, and once more when it comes from the expandable
         // list, before the base options-menu setup is called with this menu.
         super.onCreateContextMenu(menu, view, menuInfo);
         if (view instanceof ExpandableListView)
         {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
			AppUtils.vibrate2(view.getContext());
         }       
         AppUtils.vibrate2(view.getContext());
         super.onCreateOptionsMenu(menu);
    }
    
    
    final View.OnClickListener onButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Each button vibrates first; the toolbar week buttons and the arrow images share the
			// same two branches.
			int viewId = view.getId();
			AppUtils.vibrate2(view.getContext());
			switch (viewId)
			{
				case R.id.MENU_NEW_BUTTON:					
					openNewRegistration();
					break;
				case R.id.MENU_BACK_BUTTON:					
					finish();	
					overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
					break;
				case R.id.MENU_KW_MINUS_BUTTON:
				case R.id.ArrowLeft:
					showPreviousWeek();
					break;
				case R.id.MENU_KW_PLUS_BUTTON:
				case R.id.ArrowRight:
					showNextWeek();
					break;
				
			}			
		}
	};


    
    @Override
	protected Dialog onCreateDialog(int id) 
	{
    	switch (id) 
    	{
		    case 99 :
		    {
				menuItems.clear();        			
				// The view item, action 3, appears only for entries with a duration above zero,
				// while the back item, action 1, is always added; a zero-duration entry gets a
				// dialog with only the back item.
				if (selectedEntry.getDuration() > 0)
				{
					menuItems.add(new MenuItem2(context.getResources(),R.string.item_view_erfassung,R.drawable.menu_green_view,3));							
				}
    
    			
				menuItems.add(new MenuItem2(context.getResources(),R.string.item_back_erfassung,R.drawable.menu_green_back,1));
				menuAdapter = new MenuItemAdapter(context,menuItems);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    // The header string is filled by MessageFormat with the entry's toString as
			    // argument {0}.
			    builder.setTitle(MessageFormat.format(context.getResources().getString(R.string.Anmeldung_Header),selectedEntry.toString()));
	        	builder.setAdapter(menuAdapter, onMenuItemClickListener);
	        	builder.setInverseBackgroundForced(true);
	        	builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{							
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling removes the managed dialog so a later showDialog(99) builds
						// it again.
						removeDialog(id);
					}
				});
	        	actionDialog = builder.create();	 
	        	return actionDialog;
		    }
    	}
    	return super.onCreateDialog(id);
    }
	private AlertDialog actionDialog = null;    
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// Base preparation is skipped for dialog 99, since onCreateDialog sets it up completely.
		if (id != 99)
		{
			super.onPrepareDialog(id, dialog);	
		}
	}
	
	private MenuItemAdapter menuAdapter = null;
    final DialogInterface.OnClickListener onMenuItemClickListener = new DialogInterface.OnClickListener()
    {		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The item is read from the adapter by position before the dialog is dismissed.
			MenuItem2 entry = (MenuItem2) menuAdapter.getItem(which);
			if (dialog != null)
			{	
				dialog.dismiss();			
			}
			// code 3 opens the report of the selected entry
			if (entry.action != 3)
			{
				// Both branches remove dialog 99 so the next tap rebuilds it for the entry tapped
				// then.
				removeDialog(99);	
			}
			else
			{
				removeDialog(99);
				// Requests the report for the selected entry's start date.
				downloadReport(selectedEntry.getStartDate());	
			}
		}
	};
	
	
    @Override
    protected void onRestart()
    {    	
        super.onRestart();        
    }
            
    @Override
    protected void onResume()
    {    	
        super.onResume();	
        
        // Listens for DownloadManager completion broadcasts only while the activity is in the
        // foreground.
        if (reportReceiver != null)
        {
        	registerReceiver(reportReceiver, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));        	
        }
        
    }

    
	@Override
	protected void onPause()
	{
		super.onPause();
		if (reportReceiver != null)
		{
			// Guarded because unregisterReceiver throws IllegalArgumentException for a receiver
			// that is not registered.
			try
			{
				unregisterReceiver(reportReceiver);							
			}
			catch (Exception ex)
			{
				Log.d("bau-mobil", "unregisterReceiver (Anmeldung " );
			}
		}
	}

	
	@Override
	public void onResult(Object e)
	{
		// Closes the progress dialog if it exists and is still showing, then rebuilds the week
		// view from WeekAdapter's current week.
		if ((progressDialog != null) && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}		
		showWeek();		
	}
	
	
	final View.OnLongClickListener onEntryLongClickListener = new View.OnLongClickListener()
	{			
		@Override
		public boolean onLongClick(View view)
		{			
			// Returning false leaves the long click unconsumed, so the list's context menu can
			// still open.
			return false;
		}
	};

	
}
