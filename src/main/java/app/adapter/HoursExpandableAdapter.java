/*
 * Supplies the day groups of an expandable timesheet list. loadDays reads the days in a date range
 * and builds one TimesheetRecord for each day that has child entries. getGroupView renders each
 * record as a header with its date, a send marker and its totals. Clicks go to the base adapter
 * first and then to an optional listener passed in by the caller.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import state.AppState;

import app.model2.TimesheetRecord;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HoursExpandableAdapter extends BaseExpandableAdapter
{
  private static final String TAG = HoursExpandableAdapter.class.getSimpleName() + ",";
  private View.OnClickListener clickListener=null;
  
  public HoursExpandableAdapter(Context context, Date startDate, int personId, ExpandableListView lv, View.OnClickListener clickListener)
  {
	super(context, startDate, personId, lv, 3, true);
	this.clickListener=clickListener;
  }
  
  @Override
  public ArrayList<TimesheetRecord> loadDays(Date startDate, int maxDays)
  {
    ArrayList<TimesheetRecord> timeList = new ArrayList<TimesheetRecord>();
    Calendar startCal = Calendar.getInstance();
    startCal.setTime(startDate);
    
    // The range ends maxDays days after startDate, so 7 gives the same weekday one week later;
    // dayCount keeps that value.
    this.dayCount = maxDays;
    startCal.add(Calendar.DATE, this.dayCount);
    
    Cursor c = this.queryDays(startDate, startCal.getTime());
    
    if (c != null)
    {
      while (c.moveToNext() && c.getPosition() < c.getCount())
      {
        try
        {
          // Column 0 is the day id, and only days with at least one child id become records. A
          // failure on one row is logged and skips only that row.
          ArrayList<Integer> ids = AppState.getDatabase().getChildIds(c.getInt(0), true);
          
          if (ids.size() > 0)
            timeList.add(new TimesheetRecord(c.getInt(0), AppUtils.parseDate(c.getString(1)), AppState.getDatabase().getChildTotal(c.getInt(0), ids), 
             c.getInt(3), ids.size(), AppState.getDatabase().getSendState(c.getInt(0))));
        }
        catch (Exception ex)
        {
          Log.e("bau-mobil", TAG + " getMainStunden:" + ex.getLocalizedMessage());
        }
      }
      // A null cursor gives an empty list.
      c.close();
    }
    return timeList;
  }
  
  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
  {
    View groupView = convertView;
    
    if (groupView == null)
    {
      LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      groupView = vi.inflate(this.layoutRes, null);
    }
    
    TimesheetRecord gi = (TimesheetRecord) this.getGroup(groupPosition); 
    TextView groupTextView = ((TextView) groupView.findViewById(R.id.Text1Header));
    
    groupTextView.setText(new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault()).format(gi.getStartDate()));
    // Both branches set the drawables, because a recycled header may still carry the send icon
    // from another group.
    if (gi.getLevel() > 0)
      groupTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mini_send, 0);
    else
      groupTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
    
    ((TextView) groupView.findViewById(R.id.Text2Header)).setText(MessageFormat.format(context.getResources().getString(R.string.format_LVCountErfassung), 
      gi.getDuration(), gi.getExtraMinutes()));
    // The record id is stored as the tag, so click handlers can identify the group.
    groupView.setTag(gi.getId());
    
    return groupView;
  }
  
  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition)
  {
    return super.isChildSelectable(groupPosition, childPosition);
  }
  
  @Override
  public void onClick(View v)
  {
	// Base handling runs first; the external listener may be null.
	super.onClick(v);
	if (this.clickListener!=null)
		clickListener.onClick(v);
  }

}
