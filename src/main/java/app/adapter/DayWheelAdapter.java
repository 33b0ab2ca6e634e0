/*
 * Supplies the rows of a date wheel from a list of DateItem2 entries that the caller passes in.
 * Each row is inflated from the wheeldate_item layout, shows the item's label and carries its
 * position as its tag. A click reads that tag, finds the entry again and passes the position and
 * entry to each registered SelectionListener. indexOfDate and getDate convert between dates and
 * wheel positions.
 */
package app.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.DateItem2;
import app.model.SelectionListener;
import de.bravonor.baumobil.R;
import kankan.wheel.widget.adapters.WheelBaseAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides a day wheel reference.
 */
public class DayWheelAdapter extends WheelBaseAdapter implements OnClickListener {

	private int visibleCount = 60;
    private ArrayList<DateItem2> dates = null;
    private List<SelectionListener> listeners = new LinkedList<SelectionListener>();
	private boolean selected = false;

	private Context context = null;

    public DayWheelAdapter(Context context, ArrayList<DateItem2> arrDates) {
        // The caller's list is kept by reference, so later changes to it show up in getCount and
        // getView.
        dates = arrDates;
	    DateFormat.getDateFormat(context);
	    this.context = context;
    }

    @Override
    public int getCount() {
        return dates.size();
    }
    
    @Override
    public View getView(int position, View textView, ViewGroup parent) {
	   	 
    	 // A new row is inflated on every call; the recycled view passed in is not reused.
    	 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	 View view = inflater.inflate(R.layout.wheeldate_item, parent, false);
    	 
		 view.setLongClickable(true);
		 
    	 DateItem2 item = dates.get(position);
  
		 TextView TextDatumName = (TextView) view.findViewById(R.id.DateValueName);
		 TextDatumName.setText(item.getLabel());
    	 
		 TextView TextDatumValue = (TextView) view.findViewById(R.id.DateValue);
		 
    	 ImageView DateIcon = (ImageView) view.findViewById(R.id.DateIcon);
		 DateIcon.setVisibility(View.GONE);
		 
		 // onClick reads this position tag back to find the entry.
		 view.setTag(position);
		 view.setOnClickListener(this);
    	 
    	 return view;
    }
    
    public int indexOfDate(Date dateFor) {
    	DateItem2 dateItem = new DateItem2(dateFor);
    	// Starts at 0, so a date that is not in the list gives the same result as a match at the
    	// first position. Matching relies on DateItem2.equals against a new item built from the
    	// date.
    	int result = 0;
    	for (int i = 0; i < dates.size(); i++) {
    		if (dates.get(i).equals(dateItem)) {
    			result = i;
    			break;
    		}
    	}
    	return result;
    }
    
    public DateItem2 getDate(int index) {
    	return dates.get(index);
    }
    

	/**
	 * Notify the listener which is bound to this adapter.
	 * 
	 * @param pos Position in the underlying Adapter
	 */
	protected void notifyListeners(Integer pos, boolean overfly) {
		DateItem2 item = dates.get(pos);
		for (SelectionListener sl: listeners)
			sl.onItemSelected(pos, overfly, item);
	}

	@Override
	public void onClick(View view) {
		notifyListeners((Integer)view.getTag(), true);
	}
}
