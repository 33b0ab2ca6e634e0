/*
 * Shows one week of timesheet records as an expandable list, with a seven-day header, week
 * navigation and a per-record action dialog. onCreate takes the start date from saved state or the
 * "STARTDATUM" intent extra and builds the DayAdapter, then refreshWeekView builds the list
 * adapter. The list adapter is given this activity as its click and result callback, so cell taps
 * reach onClick and results reach onResult. A tap or long press goes through onCreateContextMenu,
 * which sets the static selectedGroup and bauId and may show dialog 99. Dialog 99's menu is built
 * from that selection, and contextMenuListener runs the chosen action.
 */
package de.bravonor.leistungserfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.adapter.DayAdapter;
import app.adapter.HoursExpandableAdapter;
import app.adapter.MenuItemAdapter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import app.model.MenuItem2;
import app.model.ResultCallback;

import app.model2.Building;
import app.model2.HourRecording;
import app.model2.ServiceItem;
import app.model2.TimesheetRecord;

import state.AppState;

public class LeistungsErfassungLVInfo extends ExpandableListActivity implements ResultCallback, View.OnClickListener
{
	/**
	 * The trailing comma makes log lines read "ClassName,section:message".
	 */
	private static final String TAG = LeistungsErfassungLVInfo.class.getSimpleName() + ",";
	
	/**
	 * Static, so the selection outlives the instance; onCreateContextMenu sets it, and dialog 99
	 * and its listeners read it, so it must be non-null before dialog 99 is shown.
	 */
	private static TimesheetRecord selectedGroup = null;
	/**
	 * Keeps the previous selection's value when a new selection supplies none; zero blocks dialog
	 * 99 in onCreateContextMenu.
	 */
	private static int bauId = 0;
	private Context context = null;
	private ExpandableListView expandableListView = null;
	private HoursExpandableAdapter adapter = null;
	private MenuItemAdapter menuItemAdapter = null;
	private AlertDialog contextDialog = null;
	private TextView monthLabel = null;
	private Bundle savedState = null;
    /**
     * Created in onCreate; supplies the week label, day texts, cell backgrounds and week start,
     * and does the week navigation and record removal.
     */
    public DayAdapter weekCalendar = null;
    /**
     * Reused and cleared each time dialog 99 is built; item order equals the positions
     * contextMenuListener receives.
     */
    ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();

	/**
	 * Only the positive button removes the selected record through weekCalendar; the negative
	 * button has no listener.
	 */
	final DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			if(whichButton == DialogInterface.BUTTON1)
			{
				weekCalendar.removeItem(selectedGroup.getId());
			}
		}
	};

	/**
	 * Header buttons and the arrow images share this handler; every click vibrates before acting.
	 */
	final View.OnClickListener navigationClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch(id)
			{
				case R.id.MENU_KW_MINUS_BUTTON:
				case R.id.ArrowLeft:
					showPreviousWeek();
					break;
				case R.id.MENU_KW_PLUS_BUTTON:
				case R.id.ArrowRight:
					showNextWeek();
					break;
				case R.id.MENU_BACK_BUTTON:
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
					break;
			}
		}
	};

	/**
	 * Returning false reports the child click as not handled.
	 */
	final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
	{
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
		{
			return false;
		}
	};
	
	/**
	 * The clicked position indexes menuItemAdapter, which onCreateDialog built from menuItems, and
	 * the item's action code picks the branch. Each branch calls removeDialog(99) so the next
	 * showDialog(99) rebuilds the menu for the then-current selection instead of reusing a cached
	 * dialog.
	 */
	final DialogInterface.OnClickListener contextMenuListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int position) 
		{
			MenuItem2 item = (MenuItem2)menuItemAdapter.getItem(position);
			
			AppUtils.vibrate2(context);
			try 
			{
				dialog.dismiss();

				// action ids match the menu items built in onCreateDialog
				switch(item.action)
				{
					case 2:
						removeDialog(99);
						// Screen 560 gets the selected record id, and the building id as "BAUID".
						Intent i = AppUtils.buildScreenIntent(context, 560, selectedGroup.getId());
						i.putExtra("BAUID", bauId);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						break;
					case 3:
						removeDialog(99);
						Intent intent = AppUtils.buildScreenIntent(context, 566, 0);

						// In multi-LV mode, "ID_LV" is the getItemCount of the first service item
						// for this record and building; an empty list throws, the catch below logs
						// it, and no screen starts.
						if(AppState.getSettings().isMultiLv())
						{
							HourRecording hr = new HourRecording(Integer.valueOf(selectedGroup.getId()));
							ArrayList<ServiceItem> lstDateEntries = hr.getServiceItems(bauId);
							int nItemId = lstDateEntries.get(0).getItemCount();
							intent.putExtra("ID_LV", nItemId);
						}

						intent.putExtra("BAUID", bauId);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
						break;
					case 4:
						removeDialog(99);
						openLvEditor();
						break;
					case 5:
						removeDialog(99);
						// The record's toString is inserted into the resource message pattern.
						String msg = MessageFormat.format(context.getResources().getString(R.string.delete_Leistungsartblock), selectedGroup.toString());
						AlertDialog.Builder builder = new AlertDialog.Builder(LeistungsErfassungLVInfo.this);
						builder.setMessage(msg);
						builder.setTitle(R.string.item_delete_leistung_bas);
						builder.setIcon(2131230822);
						builder.setPositiveButton(R.string.btn_YES, deleteConfirmListener); 
						builder.setNegativeButton(R.string.btn_NO, null); 
						builder.create();
        				builder.show();
						break;
					case 1:
					default:
						removeDialog(99);
						break;
				}
			} 
			catch(Exception e) 
			{
				// The dialog was already dismissed before the switch, so a failing action leaves
				// only this log line.
				Log.e("bau-mobil", TAG + "ContextMenuOnclickListner:" + e.getMessage());
			}
		}
	};
    
    /**
     * Screen 565 gets only the selected record id, with no building id.
     */
    private void openLvEditor()
	{
		Intent in = AppUtils.buildScreenIntent(context, 565, selectedGroup.getId());
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	private void showNextWeek()
    {
        weekCalendar.nextWeek();
    }

    private void showPreviousWeek()
    {
    	weekCalendar.prevWeek();
    }    

	/**
	 * Replaces the list adapter with a new one for 7 days from the current week start, then writes
	 * each header cell's date text and background for indexes 0 to 6. Any exception is logged and
	 * the rest of the refresh is skipped.
	 */
	private void refreshWeekView() 
	{
		try 
		{
			monthLabel.setText(weekCalendar.getWeekLabel());
			
			// Passing this as callback means adapter results call onResult, which runs this method
			// again.
			adapter = new HoursExpandableAdapter(context, weekCalendar.getWeekCalendar().getTime(), 7, expandableListView, this);
			setListAdapter(adapter);

			for(int i = 0; i < 7; i++)
			{
				switch(i)
				{
					case 0:
					{
						final TextView day = ((TextView)findViewById(R.id.day0));
						final LinearLayout ll = ((LinearLayout)findViewById(R.id.LayoutDay0));
						ll.setBackgroundResource(weekCalendar.getCellBackground(i));
						day.setText(weekCalendar.getDateText(i));
						break;
					}
					case 1:
					{
						((TextView)findViewById(R.id.day1)).setText(weekCalendar.getDateText(i));
						final LinearLayout ll = ((LinearLayout)findViewById(R.id.LayoutDay1));
						ll.setBackgroundResource(weekCalendar.getCellBackground(i));
						break;
					}
					case 2:
					{
						((TextView)findViewById(R.id.day2)).setText(weekCalendar.getDateText(i));
						final LinearLayout ll = ((LinearLayout)findViewById(R.id.LayoutDay2));
						ll.setBackgroundResource(weekCalendar.getCellBackground(i));
						break;	
					}
					case 3:
					{
						((TextView)findViewById(R.id.day3)).setText(weekCalendar.getDateText(3));
						final LinearLayout ll = ((LinearLayout)findViewById(R.id.LayoutDay3));
						ll.setBackgroundResource(weekCalendar.getCellBackground(i));
						break;
					}
					case 4:
					{
						((TextView)findViewById(R.id.day4)).setText(weekCalendar.getDateText(i));
						final LinearLayout ll = ((LinearLayout)findViewById(R.id.LayoutDay4));
						ll.setBackgroundResource(weekCalendar.getCellBackground(i));
						break;
					}
					case 5:
					{
						((TextView)findViewById(R.id.day5)).setText(weekCalendar.getDateText(i));
						final LinearLayout ll = ((LinearLayout)findViewById(R.id.LayoutDay5));
						ll.setBackgroundResource(weekCalendar.getCellBackground(i));
						break;
					}
					case 6:
					{
						((TextView)findViewById(R.id.day6)).setText(weekCalendar.getDateText(i));
						final LinearLayout ll = ((LinearLayout)findViewById(R.id.LayoutDay6));
						ll.setBackgroundResource(weekCalendar.getCellBackground(i));
						break;
					}
				}
			}	
		} 
		catch(Exception e) 
		{
			Log.e("bau-mobil", TAG + "showweek:" + e.getMessage());
		}
	}

	/**
	 * Any result from the adapters redraws the whole week.
	 */
	@Override
	public void onResult(Object data)
	{
		refreshWeekView();
	}

	/**
	 * Registering on each tap and opening the menu at once routes a short tap through
	 * onCreateContextMenu; long click is turned off on the view.
	 */
	@Override
	public void onClick(View v)
	{
		registerForContextMenu(v);
		v.setLongClickable(false);
		openContextMenu(v);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Application context for adapters and resources; the dialogs use the activity itself as
		// their context.
		context = getApplicationContext();

		setContentView(R.layout.leistungserfassung_lv_info);
		
		((TextView)findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(this.navigationClickListener);
		((TextView)findViewById(R.id.MENU_KW_PLUS_BUTTON)).setOnClickListener(this.navigationClickListener);
		((TextView)findViewById(R.id.MENU_KW_MINUS_BUTTON)).setOnClickListener(this.navigationClickListener);

		expandableListView = getExpandableListView();
		expandableListView.setOnChildClickListener(this.childClickListener);

		expandableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				Log.i("bau-mobil", " OnItemClick");
			}
		});
		
		expandableListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				Log.i("bau-mobil", " OnItemSelected");			
			}

			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		monthLabel = ((TextView)findViewById(R.id.label_CalenderMonth));
		// Restored state always yields a value, since getLong returns 0 for a missing key; a fresh
		// start uses the intent extra, or null so DayAdapter picks its own default week.
		Long startDate = null;
		if(savedInstanceState == null)
		{
			savedState = new Bundle();
			getIntent();
			if(getIntent().getExtras() != null)
			{
				if(getIntent().getExtras().containsKey("STARTDATUM"))
				{
					startDate = getIntent().getExtras().getLong("STARTDATUM");
				}
			}
		}
		else
		{
			savedState = savedInstanceState;
			startDate = savedInstanceState.getLong("STARTDATUM");
		}
		if(startDate != null)
		{
			weekCalendar = new DayAdapter(context, this, new Date(startDate.longValue()));
		}
		else
		{
			weekCalendar = new DayAdapter(context, this);
		}

		// Stores the adapter's week start rather than the raw extra.
		savedState.putLong("STARTDATUM", weekCalendar.getWeekStart().getTime());

		((ImageView)findViewById(R.id.ArrowLeft)).setOnClickListener(navigationClickListener);
		((ImageView)findViewById(R.id.ArrowRight)).setOnClickListener(navigationClickListener);

		refreshWeekView();
	}
	
	/**
	 * Two sources set the selection: the list's own context menu, with a packed position, or a
	 * tapped LinearLayout cell, whose int[] tag supplies the ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(v instanceof ExpandableListView)
		{
		    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		    int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

		    selectedGroup = (TimesheetRecord)adapter.getGroup(groupPos);
			
			AppUtils.vibrate2(v.getContext());
			
			// Only child rows update bauId, from column 0 of the child Cursor; a group row keeps
			// the previous bauId.
			if(type != ExpandableListView.PACKED_POSITION_TYPE_GROUP)
			{
				Object child = adapter.getChild(groupPos, childPos);
				
				if(child instanceof Cursor)
				{
					bauId = ((Cursor)child).getInt(0);
				}
			}
		}
		else if(v instanceof LinearLayout)
		{
			if(v.getTag() != null)
			{
				// tag holds the ids of the clicked cell: [1] = bau id, [2] = group position
				int[] idFields = (int[])v.getTag();
				bauId = idFields[1];
				int groupPos = idFields[2];
				selectedGroup = (TimesheetRecord)adapter.getGroup(groupPos);
			}
		}

		Building bb = AppState.getDatabase().getBuilding(bauId);

		// Dialog 99 needs a positive building id, an existing building and a selected record;
		// buildings without the special flag get an OK-only message instead.
		if((bauId > 0) && (bb != null) && (selectedGroup != null))
		{
			if(bb.special)
			{
				{
					showDialog(99);
				}
			}
			else
			{
				AppUtils.showResourceDialog(LeistungsErfassungLVInfo.this, R.string.Dialog_No_LV, AppUtils.DialogButtons.OK, new DialogInterface.OnClickListener()
				{
					
					public void onClick(DialogInterface arg0, int arg1)
					{
						
					}
				});
			}
		}
		super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Edit (action 2) and delete (5) appear only when the record has no locked services for this
	 * building. Delete and view (4) appear only when extra minutes exceed zero, while history (3)
	 * and back (1) always appear. Example: 30 extra minutes and 0 locked services give items 2, 5,
	 * 4, 3, 1.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		if(id == 99)
		{
			menuItems.clear();
			
			if(AppState.getDatabase().countLockedServices(selectedGroup.getId(), bauId) == 0)
				menuItems.add(new MenuItem2(context.getResources(), R.string.item_edit_lv, R.drawable.menu_green_edit, 2));
			if(selectedGroup.getExtraMinutes() > 0)
			{
				if(AppState.getDatabase().countLockedServices(selectedGroup.getId(), bauId) == 0)
					menuItems.add(new MenuItem2(context.getResources(), R.string.item_view_lv_delete, R.drawable.menu_green_delete, 5));
				
				menuItems.add(new MenuItem2(context.getResources(), R.string.item_lv_view, R.drawable.menu_green_view, 4));
			}
			menuItems.add(new MenuItem2(context.getResources(), R.string.item_view_lv, R.drawable.menu_historie_green, 3));
			menuItems.add(new MenuItem2(context.getResources(), R.string.item_back_erfassung, R.drawable.menu_green_back, 1));

			menuItemAdapter = new MenuItemAdapter(context, menuItems);

			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LeistungsErfassungLVInfo.this, R.style.BaumobilTransparent));
			builder.setTitle(selectedGroup.toString());
			builder.setAdapter(menuItemAdapter, contextMenuListener);

			dialog = builder.create();
			// Cancelling also removes the dialog, so the next selection rebuilds its menu.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface d)
				{
					removeDialog(99);
				}
			});
			contextDialog = (AlertDialog)dialog;
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if(id == 99)
		{
			// A cached dialog 99 gets its title updated to the current selection before each
			// showing.
			dialog.setTitle(selectedGroup.toString());
		}
		else
		{
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

        // Redraws on return only while AppState.recording is set.
        if(AppState.recording != null)
        {
        	refreshWeekView();
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    // onCreate reads this value back, so a recreated activity reopens the same week.
	    outState.putLong("STARTDATUM", weekCalendar.getWeekStart().getTime());
	}
}
