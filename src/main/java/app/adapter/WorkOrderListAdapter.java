/*
 * Builds a week list of TimesheetRecord days in which each day's extra-minutes field is filled
 * with its order count from the database. The count is loaded both when hasData is checked and
 * when the row is drawn. Rows show the date and the count placed into the
 * format_WerkstattAuftraegeErfassung string, and each row carries its record as the tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.ResultCallback;
import app.model2.TimesheetRecord;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WorkOrderListAdapter extends WeekBaseAdapter{
	
	 public WorkOrderListAdapter(Context context, ResultCallback cb) {
		      super(context,cb);
		 }
	 
	  @Override
	  public boolean hasData(int position)
	  {
		  // Only records with an id above zero are refreshed; others keep their stored value, and
		  // a day has data only when the count is above zero.
		  if (weekItems.get(position).getId() > 0)
			 weekItems.get(position).setExtraMinutes(AppState.getDatabase().loadOrderCount(weekItems.get(position).getId()));	
		  
		  return weekItems.get(position).getExtraMinutes() > 0;
	  }
	  @Override
	  public boolean isVisible(TimesheetRecord entry)
	  {
		  // Accepting every entry means no day is hidden by this check.
		  return true;
	  }
		   
	  @Override
	  public void removeItem(int id)
	  {
		  for (TimesheetRecord item : visibleItems) {
			  if (item.getId() == id) 
				  break;
		  }
		  this.notifyDataSetChanged();
	  }
	  /**
	   * Return the view for the stunden list item
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
			
				TextView text;
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row is inflated on every call, and the count is reloaded each time the row
				// is drawn.
				View view = layoutInflater.inflate(this.getLayoutId(), null);
				TimesheetRecord day = (TimesheetRecord) getItem(position);
				SimpleDateFormat format = new SimpleDateFormat("E, dd.MM.yyyy",Locale.getDefault());
			    
				text = (TextView) view.findViewById(R.id.Text1Header);
			    text.setText(format.format(day.getStartDate()));
			
			    day.setExtraMinutes( AppState.getDatabase().loadOrderCount(day.getId()));
				text = (TextView) view.findViewById(R.id.Text2Header);
				// The order count is passed as the first argument of the MessageFormat pattern.
				text.setText(MessageFormat.format(this.getContext().getResources().getString(R.string.format_WerkstattAuftraegeErfassung), day.getExtraMinutes()));
			
				view.setTag(day);
							return view;
	  }

}
