/*
 * Builds the list of days shown in a date wheel as TimesheetRecord objects, choosing the loading
 * strategy from the mode given to the constructor. Each loader replaces the dates list and steps
 * one day at a time. Most loaders start from today, offset by the past-days setting, and add
 * either a record stored in the AppState database or a placeholder record with id 0 for that day.
 * getView renders the weekday, the date and a status icon for each record, and tags the row with
 * its position. Click and long click read that tag and pass the position and record to each
 * registered SelectionListener.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.SelectionListener;
import app.model2.TimesheetRecord;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;
import kankan.wheel.widget.adapters.WheelBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class WheelDateAdapter2 extends WheelBaseAdapter implements OnClickListener, OnLongClickListener {

    private static final String LOG_TAG = "bau-mobil";
    private static final int LOAD_MODE_PAST = 2;
    private static final int LOAD_MODE_FIRST_ENTRY = 9;

    private ArrayList<TimesheetRecord> dates = null;
    private List<SelectionListener> listeners = new LinkedList<SelectionListener>();
    private boolean pastOnly = false;
	private int mode = 0;
	private Context context = null;

    public WheelDateAdapter2(int mode, Context context) {
    	this.mode = mode;
	 	// Modes 3 and 6 share one loader, and so do mode 7 and any unlisted mode. Only mode 4 sets
	 	// pastOnly, which loadDateRange uses to drop days that already have a stored entry.
	 	switch (this.mode) {
		case 1:
			loadBookedDates();
			break;
		case LOAD_MODE_PAST: 
	    	 loadRecordDates(0);
	  		 break;
		case 3:
		case 6:
			loadPlainDates(AppState.getSettings().getShowDaysPast());
			break;
		case 4:
			pastOnly = true;
			loadDateRange(AppState.getSettings().getShowDaysPast());
			break;
		case 5:
			loadDatesWithEntries();
			break;
		case 7:
			loadDateRange(AppState.getSettings().getShowDaysPast());
			break;
		case 8:
			loadBestellDates();
			break;
		case LOAD_MODE_FIRST_ENTRY: 
    		loadFilledDates();
    		break;
		case 10:
			loadPlainDates(0);
			break;
		case 12:
			loadDatesWithOffset(AppState.getSettings().getShowDaysPast(), 0);
			break;
		default:
			loadDateRange(AppState.getSettings().getShowDaysPast());
			break;
	 	}
	    // The context is stored only after loading, because the loaders never use it; getView
	    // needs it to inflate rows.
	    DateFormat.getDateFormat(context);
	    this.context = context;
    }

    /**
     * Only LOAD_MODE_PAST loads anything here, filtering days by the given id. The mode field is
     * not assigned and stays 0, and that is the value getView and findPosition see.
     */
    public WheelDateAdapter2(int mode, Context context, int workTypeId) {
		if (mode == LOAD_MODE_PAST) 
			loadRecordDates(workTypeId);
		
		DateFormat.getDateFormat(context);
		this.context = context;
	}
	
	/**
	 * dayRange is the number of days added on top of the whole days elapsed since startDate;
	 * loadDatesFrom does the computation.
	 */
	public WheelDateAdapter2(Context context, Date startDate, int dayRange) {
		loadDatesFrom(startDate, dayRange);
		DateFormat.getDateFormat(context);
		this.context = context;
	}

	/**
	 * Same loading as the default mode: the configured past-and-future window, with stored entries
	 * where they exist.
	 */
	public WheelDateAdapter2(Context context) {
		loadDateRange(AppState.getSettings().getShowDaysPast());
			
		DateFormat.getDateFormat(context);
		this.context = context;
	}

	/**
	 * Getting the range of days.
	 * @return Number of days (past and future) 
	 */
	private int getDayRange() {
		// Window length in days. The loaders loop from 0 through this value inclusive, so they
		// produce one day more than the sum: 7 past and 3 future days give 11 days.
		return AppState.getSettings().getShowDaysFuture() + AppState.getSettings().getShowDaysPast();
	}

    private void loadDateRange(int iDaysBack) {
		 dates = new ArrayList<TimesheetRecord>();
   	 	 Calendar currentDate = Calendar.getInstance();
	     // Zeroes hour, minute and second, so every generated day keeps the same clock time as it
	     // is stepped forward.
	     currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
	     currentDate.add(Calendar.DAY_OF_YEAR, iDaysBack * -1);
  		 try {
	    	 // Every shown call passes the past setting as iDaysBack, so the list runs from today
	    	 // minus the past days to today plus the future days.
	    	 for (int i = 0; i <= getDayRange(); i++) {
	    		 TimesheetRecord item = AppState.getDatabase().getEntryByDate(currentDate.getTime());
	    		 // Days without a stored record get a placeholder with id 0, so item is never null
	    		 // past this point.
	    		 if (item == null) 
	    			item = new TimesheetRecord(0, currentDate.getTime(),0,0,0, null);
	    		 // With pastOnly set, only placeholder days (id 0) are kept, so days that already
	    		 // have a stored entry are left out of the wheel.
	    		 if (!pastOnly || (item != null && item.getId() == 0))
	    			dates.add(item);
	    		 
	    		 currentDate.add(Calendar.DAY_OF_YEAR, 1);
	    	 }
    	 }
	     catch (Exception e) {
	    	 // An exception ends the loop, and the days added so far stay in the list.
	    	 Log.e(LOG_TAG,"WheelDateAdpter init_DateList():" + e.getLocalizedMessage()); 
	     }		
    }

    
    private void loadDatesFrom(Date startDate, int iDaysBack) {
		 dates = new ArrayList<TimesheetRecord>();
   	 	 
		 TimesheetRecord item;
    	 int days; 
    	 Calendar currentDate = Calendar.getInstance(); 
    	 currentDate.setTime(startDate);
	     // Adds the whole days elapsed from startDate until now, truncated by integer division, to
	     // the requested count. A start 3.5 days ago with 2 gives 5 days, beginning on the start
	     // day. A start date in the future lowers the count and can leave the list empty.
	     days = iDaysBack + (int) (((Calendar.getInstance().getTime()).getTime() - currentDate.getTime().getTime()) / (24 * 60 * 60 * 1000));
	     // The elapsed days are measured from the original time of startDate. Only after that is
	     // the time of day zeroed for the generated days.
	     currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
  		 try {
	    	 for (int i = 0; i < days; i++) {
	    		 item = new TimesheetRecord(0, currentDate.getTime(),0,0,0, null);		    		 
	    		 dates.add(item);
	    		 currentDate.add(Calendar.DAY_OF_YEAR, 1);
	    	 }
    	 }
	     catch (Exception e) {
	    	 Log.e(LOG_TAG," init_DateList " + e.getLocalizedMessage()); 
	     }		
    }
	
	private void loadBestellDates() {
    	 dates = new ArrayList<TimesheetRecord>();
    	 Calendar currentDate = Calendar.getInstance();
	     currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
    	 try {
	    	 // A fixed 22 placeholder days, today through 21 days ahead, independent of the
	    	 // settings.
	    	 for (int i = 0; i <= 21; i++) {
	    		 TimesheetRecord item = new TimesheetRecord(0, currentDate.getTime(),0,0,0, null);
	    		 dates.add(item);
	    		 currentDate.add(Calendar.DAY_OF_YEAR, 1);
	    	 }
    	 }
	     catch (Exception e) {
	    	 Log.e(LOG_TAG,"WheelDateAdpter init_DateOnlyBestellList():" + e.getLocalizedMessage()); 
	     }		
	}

    private void loadPlainDates(int iDaysBack) {
		 dates = new ArrayList<TimesheetRecord>();
   	 	 Calendar currentDate = Calendar.getInstance();
	     currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
	     currentDate.add(Calendar.DAY_OF_YEAR, iDaysBack * -1);
  		 try {
	    	 // Only placeholders are added. The start moves back by iDaysBack, but the length is
	    	 // still the full window, so mode 10 (iDaysBack 0) runs from today to past-plus-future
	    	 // days ahead.
	    	 for (int i = 0; i <= getDayRange(); i++) {
	    		 TimesheetRecord item = new TimesheetRecord(0, currentDate.getTime(),0,0,0, null);		    		 
	    		 dates.add(item);
	  	    	 currentDate.add(Calendar.DAY_OF_YEAR, 1);
	    	 }
	     }
	     catch (Exception e) {
	     	 Log.e(LOG_TAG,"WheelDateAdpter init_DateList():" + e.getLocalizedMessage()); 
	     }		 
    }
    
    private void loadDatesWithOffset(int iDaysBack, int iOffset) {
		 dates = new ArrayList<TimesheetRecord>();
   	 	 Calendar currentDate = Calendar.getInstance();
	     currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
	     currentDate.add(Calendar.DAY_OF_YEAR, iDaysBack * -1);
	     // The count uses the past setting, not iDaysBack. Mode 12 passes the past setting with
	     // offset 0, which gives today minus the past days through today.
	     int maxDays = AppState.getSettings().getShowDaysPast() + iOffset;
	     
  		 try {
	    	 for (int i = 0; i <= maxDays; i++) {
	    		 TimesheetRecord item = new TimesheetRecord(0, currentDate.getTime(),0,0,0, null);		    		 
	    		 dates.add(item);
	    		 currentDate.add(Calendar.DAY_OF_YEAR, 1);
	    	 }
	     }
	     catch (Exception e) {
	     	 Log.e(LOG_TAG,"WheelDateAdpter init_DateList():" + e.getLocalizedMessage()); 
	     }		 
    }
    
    private void loadBookedDates() {
    	 dates = new ArrayList<TimesheetRecord>();
    	 Cursor values = null;
    	   
   	 	 Calendar currentDate = Calendar.getInstance();
	     currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
	     currentDate.add(Calendar.DAY_OF_YEAR, AppState.getSettings().getShowDaysPast() * -1);
   	     Date fromDate = currentDate.getTime();
    	 // toDate is fromDate plus the window, which is today plus the future days.
    	 currentDate.add(Calendar.DAY_OF_YEAR, getDayRange());
  	     Date toDate = currentDate.getTime();
	     
    	 values = AppState.getDatabase().queryDays(fromDate, toDate, false);
   		 try {
   			while (values.moveToNext()) {
   				// This temporary record only parses the row's date from column 1. Column 0 is the
   				// value that an existing stored record receives through setDuration below.
   				TimesheetRecord item = new TimesheetRecord(0, AppUtils.parseDate(values.getString(1)),
   												 0,
   												 0,
   												 values.getInt(0), null);
   				
   				// Reuses the stored record for that date when there is one and overwrites its
   				// duration with the queried value. Otherwise a placeholder with id 0 carries the
   				// value.
   				TimesheetRecord dbItem = AppState.getDatabase().getEntryByDate(item.getStartDate());
   				if (dbItem == null) {
   					dbItem = new TimesheetRecord(0, item.getStartDate(), 
   											0,0,
   										 	values.getInt(0),
   										 	null); 
   				} else {
   					dbItem.setDuration(values.getInt(0));
   				}
	    		// pastOnly is set only in mode 4, which uses a different loader, so the shown
	    		// constructors add every row here.
	    		if (!this.pastOnly || dbItem.getLevel() < 1)
   					dates.add(dbItem); 
   			}
    	 }
	     catch (Exception e) {
	    	 Log.e(LOG_TAG,"WheelDateAdpter init_DateList():" + e.getLocalizedMessage()); 
	     }
	     finally {
	    	 // The cursor is closed even when parsing or a lookup throws.
	    	 if (values != null)
	    		 values.close();
	     }
   	}
   
    
    /**
     * Receives the id passed to the three-argument constructor and loads one record per day of the
     * window.
     */
    private void loadRecordDates(int nCostenterId) {
		 dates = new ArrayList<TimesheetRecord>();
		 TimesheetRecord item = null;
		 
		 // Calendar setzen auf aktuelles datum
   	 	 Calendar currentDate = Calendar.getInstance();
	     currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
	     // n Tage zurück verschieben
	     currentDate.add(Calendar.DAY_OF_YEAR, AppState.getSettings().getShowDaysPast() * -1);
  		 try {
  			 // Alle Einträge reinladen
	    	 for (int i = 0; i <= getDayRange(); i++) {
	    		// Reads the subcontractor rows for this one day; the record found for the day is
	    		// built from the chosen row.
	    		Cursor values = AppState.getDatabase().getNachunternehmerCursor(currentDate.getTime());
	    		if (values != null && values.getCount() > 0) {
	    			
	    			// Enthält dieser eintrag einen record zu einer bekannten Kostenstelle 
	    	    	for (int j = 0; j < values.getCount(); j++) {
	    	    		values.moveToPosition(j);
	    	    		// With a positive id, the first row whose column 1 equals it wins; with 0,
	    	    		// the first row wins. A negative id never matches, so every day becomes a
	    	    		// placeholder. The record takes its id from column 0.
	    	    		if (nCostenterId > 0 && values.getInt(1) == nCostenterId) {
	    	    			item = new TimesheetRecord(values.getInt(0), currentDate.getTime(),
	    	    												values.getInt(5),0,0, null);
	    	    			break;
	    	    		} else if (nCostenterId == 0) {
	    	    			item = new TimesheetRecord(values.getInt(0), currentDate.getTime(),
	    	    												values.getInt(5),0,0, null);
	    	    			break;
	    	    		}
	    	    	}
	    			
	    		}
	    		values.close();
    			if (item == null)
    	    		item = new TimesheetRecord(0, currentDate.getTime(),0,0,0, null);		    		 
	    		dates.add(item);
	    		// Reset so that a match on one day is not carried over into the next day's list
	    		// entry.
	    		item = null;
	    		
	    		currentDate.add(Calendar.DAY_OF_YEAR, 1);
	    	 }
	     }
	     catch (Exception e) {
	    	 Log.e(LOG_TAG,"init_NacherfassungList:" + e.getLocalizedMessage());  
	     }
    }

    private void loadDatesWithEntries() {
	   	 dates = new ArrayList<TimesheetRecord>();
		 Calendar currentDate = Calendar.getInstance();
	     currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
	     currentDate.add(Calendar.DAY_OF_YEAR, AppState.getSettings().getShowDaysPast() * -1);
  		 try {
	    	 for (int i = 0; i <= getDayRange(); i++) {
	    		 // A stored record with a positive id wins. Otherwise the first result of
	    		 // findEntries is used, and failing that the first result of findFallbackEntries.
	    		 TimesheetRecord item = AppState.getDatabase().getEntryByDate(currentDate.getTime());
	    		 // Eintrag für das aktuelle Datum vorhanden wird genutzt
	    		 if (item != null && item.getId() > 0) {
	     			 dates.add(item);
	    		 } else {
		    		 // Ansonsten wird jeweils der erste gefundene Eintrag eingetragen
		    		 ArrayList<TimesheetRecord> outerItems = AppState.getDatabase().findEntries(currentDate.getTime(), 0);
		    		 if (outerItems.size() > 0) {
		    			 dates.add(outerItems.get(0)); 
		    			 
		    		 } else {
		    			 // Sonst der erste Eintrag der Ausweichabfrage
		    			 outerItems = AppState.getDatabase().findFallbackEntries(currentDate.getTime(), 0);
		    			 // When neither lookup finds anything, the day is left out. Positions then
		    			 // stop mapping to fixed day offsets, and the list can be shorter than the
		    			 // window.
		    			 if (outerItems.size() > 0)
		    				 dates.add(outerItems.get(0));
		    		 }
	    		 }
	    		 currentDate.add(Calendar.DAY_OF_YEAR, 1);
	    	 }
	     }
	     catch (Exception e) {
	    	 Log.e(LOG_TAG,"WheelDateAdpter init_DateList():" + e.getLocalizedMessage()); 
	     }		 
	}
    
    
    /**
     * Loads all dates of the range, using the stored entry of a day where one exists.
     */
    private void loadFilledDates() {
	   	 dates = new ArrayList<TimesheetRecord>();
	   	 	 Calendar currentDate = Calendar.getInstance();
	   	     currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
	   	     currentDate.add(Calendar.DAY_OF_YEAR, AppState.getSettings().getShowDaysPast() * -1);
	  		 try {
		    	 for (int i = 0; i <= getDayRange(); i++) {
		    		 // Unlike loadDatesWithEntries, any non-null stored record is used, even one
		    		 // with id 0, and every day of the window appears.
		    		 TimesheetRecord item = AppState.getDatabase().getEntryByDate(currentDate.getTime());
		    		 // Eintrag für das aktuelle Datum vorhanden wird genutzt
		    		 if (item != null) {
		     			 dates.add(item);
		    		 } else {
			    		 // Ansonsten wird der tag leer eingetragen
			    		 dates.add(new TimesheetRecord(0, currentDate.getTime(),0,0,0, null));
		    		 }
		    		 currentDate.add(Calendar.DAY_OF_YEAR, 1);
		    	 }
		     }
		     catch (Exception e) {
		    	 Log.e(LOG_TAG,"WheelDateAdpter init_DateList():" + e.getLocalizedMessage()); 
		     }		 
	}

    @Override
    public int getCount() {
        return dates.size();
    }
    
    @Override
    public View getView(int position, View textView, ViewGroup parent) {
	   	 
    	 // A new row is inflated on every call; the recycled view is ignored.
    	 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	 View view = inflater.inflate(R.layout.wheeldate_item, parent, false);
		 view.setLongClickable(true);
		 
    	 TimesheetRecord item = dates.get(position);
    	 
  
    	 // "E" gives the abbreviated weekday name in the default locale. The date line shows day,
    	 // month and four-digit year separated by dots.
    	 SimpleDateFormat formatterDay = new SimpleDateFormat("E");
		 TextView TextDatumName = (TextView) view.findViewById(R.id.DateValueName);
		 TextDatumName.setText(formatterDay.format((item.getStartDate())));
    	 
		 SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		 TextView TextDatumValue = (TextView) view.findViewById(R.id.DateValue);
		 TextDatumValue.setText(formatter.format(item.getStartDate()));
		 
		 ImageView DateIcon = (ImageView) view.findViewById(R.id.DateIcon);
		 // A stored record (id > 0) with level above 0 shows the lock icon, or the send icon in
		 // LOAD_MODE_FIRST_ENTRY. A level of 0 or below shows the history icon. Placeholders get
		 // the transparent icon, so every row sets its icon slot explicitly.
		 if (item.getId() > 0) {
			 if (item.getLevel() > 0) {
				 if (this.mode != LOAD_MODE_FIRST_ENTRY)
					 TextDatumValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lock_b_icon, 0);
				 else
					 TextDatumValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_send, 0);
			 } else {
				 TextDatumValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.history_b_icon, 0);
			 }
			 
		 } else {
			 TextDatumValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.transparent32_icon, 0);
		 }
		 	
		 // onClick and onLongClick read this position tag back.
		 view.setTag(position);
		 view.setLongClickable(true);
		 view.setOnLongClickListener(this);
		 view.setOnClickListener(this);
    	 
    	 return view;
    }
    
    public TimesheetRecord getEntry(int index) {
    	// An index outside the list is caught and logged, and null is returned instead of an
    	// exception.
    	try {
			return dates.get(index);
		} catch (Exception e) {
			Log.e(LOG_TAG, " " + e.getMessage());
			return null;
		}
    }
    
    public int findPosition(Date dateOf) {
    	// Compares year, month and day only, through the Date getters in local time, so the time
    	// of day in dateOf is ignored. The first match wins.
    	if (dateOf != null) 
	    	for (int index = 0; index < dates.size(); index++)
	    		if (dates.get(index).getStartDate().getYear() == dateOf.getYear() && 
	    			dates.get(index).getStartDate().getMonth() == dateOf.getMonth() &&
	    			dates.get(index).getStartDate().getDate() == dateOf.getDate())	    				 
	    			return index;
    	
    	// With no match or a null date, this returns the middle index, for example 5 for 11 days.
    	// The exception is mode 1 without pastOnly, where dates.size() itself is returned, for
    	// example 11.
    	return (this.pastOnly) ? dates.size() / 2 : (this.mode == 1)? dates.size() : dates.size() / 2;
    }

	@Override
	public void onClick(View view) {
		notifyListeners((Integer)view.getTag(), true);
	
	}

	@Override
	public boolean onLongClick(View view) {
		// A long click notifies like a click; returning false reports the long click as not
		// consumed.
		notifyListeners((Integer)view.getTag(), true);
		
		return false;
	}

	/**
	 * Notify the listener which is bound to this adapter.
	 * 
	 * @param pos Position in the underlying Adapter
	 */
	protected void notifyListeners(Integer pos, boolean overfly) {
		// Both click paths pass overfly as true.
		TimesheetRecord item = dates.get(pos);
		for (SelectionListener sl: listeners)
			sl.onItemSelected(pos, overfly, item);
	}

}
