/*
 * Builds an expandable list of work days. loadDays reads the days in a date range through
 * queryOrderCursor and turns each row into a TimesheetRecord, and each day's children come from a
 * CostCenterCursorAdapter over that day's workshop orders. Group rows show the date, an add button
 * that works only at level 0, and a send icon for higher levels. Selectable child rows are tagged
 * with the group id, order id, group position and cost-center id, and they get long-click
 * handling. Clicks run the base class handling first and then the listener given to the
 * constructor.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.TimesheetRecord;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class  WorkDayExpandableAdapter extends BaseExpandableAdapter {
	 private static final String TAG = WorkDayExpandableAdapter.class.getSimpleName()+",";
	private View.OnClickListener clickListener = null;
	  
    public WorkDayExpandableAdapter(final Context context,Date referenceDate,int layoutId,ExpandableListView listView,final View.OnClickListener clickListener)
    {
    	super(context,referenceDate,layoutId,listView,5,true);
         this.clickListener = clickListener;
    }
    
    
    
     
    @Override
    public Adapter createChildAdapter(int position,int level)
    {
    	// A day with no orders, or a query that throws, yields a group with no adapter added.
    	ChildAdapterGroup aGroup = new ChildAdapterGroup(context);
	    
	    	  Cursor costCenterCursor = null;
			try {
				costCenterCursor = AppState.getDatabase().queryOrdersForDay(position);
				
				// Passes this adapter as the row click listener, so order clicks reach onClick
				// below; level is passed as the groupType argument.
				if(costCenterCursor.getCount() > 0)
				       aGroup.addAdapter(ChildAdapterGroup.AdapterType.WERKSTATTAUFTRAEGE, new CostCenterCursorAdapter(context,costCenterCursor,position,this,level));
			} catch (Exception e) {
		
		      }   	
	   
	    return aGroup;
    }
    
    @Override
    public ArrayList<TimesheetRecord> loadDays(Date startDate, int dayCount) {
    	ArrayList<TimesheetRecord> workDays = new ArrayList<TimesheetRecord>();
    	Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
          this.dayCount = dayCount;
        
    	// The end date is startDate plus dayCount days, so a dayCount of 7 gives a range ending
    	// seven days after the start.
    	cal.add(Calendar.DATE, dayCount);
    	Date endDate = cal.getTime();
    	Cursor cursor = queryDays(startDate,endDate);
    	if(cursor != null) {
          while(cursor.moveToNext()) {
    		if (cursor.getPosition() >= cursor.getCount()) break;
    		try {
    		  if(cursor.getPosition() < cursor.getCount()) {
    		     	
    			    // Columns are read by position: column 0 is the id and also the key for
    			    // loadWorkedMinutes, column 1 is the date text, and column 3 is an int passed
    			    // as the fourth constructor argument; the cost-center count is read by name.
    			    workDays.add(new TimesheetRecord(cursor.getInt(0),AppUtils.parseDate(cursor.getString(1)),
    			    		AppState.getDatabase().loadWorkedMinutes(cursor.getInt(0)),cursor.getInt(3),0,cursor.getInt(cursor.getColumnIndex("anzahlKostenstellen"))));
    			   
    		}
    		}catch (Exception e) {
				 // A row that fails to convert is logged and skipped, while the remaining rows are
				 // still loaded.
				 Log.e("bau-mobil",TAG+" getMainStunden:"+e.getLocalizedMessage());
				}
    	  }
    	  // The cursor is closed here; the returned list holds values read from it, not the cursor
    	  // itself.
    	  cursor.close();
    	 }
    	
    
    return workDays;
	
    }
	
	  
	   
	  @Override
	  public int getEmptyMessageResId() {
		  return R.string.Dialog_NoWerkstattAuftraege;
	  }
	  
	  
	
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
        	View v = convertView;
        	Adapter group = groups.get(groupPosition).getAdapter();
        	
            // The group's adapter builds the child view; this method only adds listeners and tags
            // on top of it.
            v = group.getView(childPosition, v, parent);
      		  v.setOnClickListener(this);
      		 
      			  View clickable = (View) v.findViewById(R.id.LayoutItem);
      			  if(clickable != null && isChildSelectable(groupPosition, childPosition)) {
      				  Cursor cost = (Cursor) group.getItem(childPosition);
      				  // Replaces the three-element tag set by CostCenterCursorAdapter with four
      				  // values: group id, column 0 of the order row, group position and
      				  // cost-center id.
      				  clickable.setTag(new int[] {groups.get(groupPosition).getId(),cost.getInt(0),groupPosition,cost.getInt(cost.getColumnIndex("ID_Kostenstelle"))});
      				  clickable.setOnLongClickListener(this);
      			  }
            
            return v;
           }
        

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
        View v = convertView;
  	
        LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
       
          // A new group view is inflated on every call, so convertView is never reused here.
          v = vi.inflate(R.layout.werkstattinfo_expandable_list_item, null);
          ImageView addButton = (ImageView) v.findViewById(R.id.newAuftragImage);
        
          TimesheetRecord timeEntry = (TimesheetRecord) getGroup(groupPosition);
     
          
         
          if(timeEntry.getLevel() == 0) {
        	  addButton.setOnClickListener(this);
          } else addButton.setVisibility(View.INVISIBLE);
          
          addButton.setTag(timeEntry);
          
      
          TextView date = (TextView) v.findViewById(R.id.Text1Header);
          SimpleDateFormat format = new SimpleDateFormat("E, dd.MM.yyyy",Locale.getDefault());
          date.setText(format.format(timeEntry.getStartDate()));
          // Days above level 0 show the send icon to the right of the date.
          if(timeEntry.getLevel() > 0 )date.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mini_send, 0);  
          
            // The tag is the record's id, not the record itself as on the add button.
            v.setTag(timeEntry.getId());
            return v;
   }
	 
    @Override
    public Cursor queryDays(Date startDate, Date endDate) {
    	return AppState.getDatabase().queryOrderCursor(startDate, endDate);
	}
    
    public void deleteOrder(int orderId, int groupPosition) {
    	 try {
          
   	      if(AppState.getDatabase().removeOrder(orderId)){
   	    	// After a successful removal the group's child adapter is cleared before the list
   	    	// refreshes; a failed or throwing removal changes nothing.
   	    	groups.get(groupPosition).setAdapter(null);
   	    	   this.notifyDataSetChanged();
   	      } 
   	   } catch (Exception e) {}
    }
    

        
        @Override
	    public void onClick(View v) {
        	super.onClick(v);
        	if(clickListener != null)clickListener.onClick(v);
           }

}
