/*
 * Shows break periods as rows with the begin and end times and the rounded duration to at least
 * two decimals. Each row is tagged with its BreakPeriod, and row clicks are passed to
 * clickListener when one is set.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model2.BreakPeriod;
import de.bravonor.baumobil.R;

import java.text.NumberFormat;
import java.util.List;

public class TimeSlotAdapter extends ArrayAdapter<BreakPeriod> implements View.OnClickListener {
	private Context context = null;
	private ColorStateList textColor = null;
	private View.OnClickListener clickListener = null;
	private int layoutResId = R.layout.erfassungpausezeiten_item;
	public TimeSlotAdapter(Context context,List<BreakPeriod> objects) {
		  super(context, 0, objects);
		  this.context = context;			
	  }
	  
	  public int getCount() {
		  return super.getCount();
	  }
	
	
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
		  View v = convertView;
		  if (v == null) {
			  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  v = vi.inflate(layoutResId, null);
			  v.setClickable(true);
			  // Only fresh rows get the listener; recycled rows already have it and receive their
			  // new BreakPeriod through the tag below.
			  v.setOnClickListener(this);
		  }
		  
		  BreakPeriod cat = (BreakPeriod) getItem(position);
		  v.setTag(cat);
		  
		  
		  NumberFormat format = NumberFormat.getInstance();
		  format.setMinimumFractionDigits(2);
		  
		  TextView bezeichnung = (TextView) v.findViewById(R.id.mitarbeiter_list_Zeiten);
		  bezeichnung.setText(cat.begin.toString()+"-"+cat.end.toString());

		  
		  
		  TextView html = (TextView) v.findViewById(R.id.mitarbeiter_list_Pausen);
		  // getRoundedDuration is formatted with two or more fraction digits, so 0.25 stays 0.25
		  // and 1 shows as 1.00 in a locale that uses a dot.
		  html.setText(format.format(cat.getRoundedDuration()));
		  
		  if(textColor != null)
		  {
			  bezeichnung.setTextColor(textColor);
			  html.setTextColor(textColor);
		  }			  	
		
		  return v;
	  }

	@Override
	public void onClick(View v) {
		// Without a listener the click is ignored.
		if (clickListener != null)
			clickListener.onClick(v);
		
	}

	
		
}
