/*
 * Renders one row per employee with the employee number in parentheses and the name, followed by a
 * table holding one detail line per planning entry with category, start and end time, and pause.
 * Rows are clickable, and the adapter itself is their listener: it passes each click on to the
 * listener set through setItemClickListener, with the row tagged by its EmployeeEntry. Header and
 * detail colors are applied only once they have been set.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import app.model2.EmployeeEntry;
import app.model2.PlanningEntry;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.NumberFormat;
import java.util.List;

public class EmployeeHoursAdapter extends ArrayAdapter<EmployeeEntry> implements View.OnClickListener {
	private Context context = null;
	private ColorStateList headerTextColor = null;
	private ColorStateList detailTextColor = null;
    private android.view.View.OnClickListener clickListener = null;
	
    public EmployeeHoursAdapter(Context context,List<EmployeeEntry> mEmployees) {
		  super(context, 0, mEmployees);
		  this.context = context;			
	  }
	
	public void setDetailTextColor(ColorStateList color) {
		this.detailTextColor = color;
	}
	 public void setHeaderTextColor(ColorStateList color) {
		 // On Lollipop and newer the color is ignored and stays null, so the headers keep the
		 // layout's own colors.
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			this.headerTextColor = color;
	}
	
	 public void setItemClickListener(android.view.View.OnClickListener clickListener) {
		 this.clickListener = clickListener;
	 }
	
	  public int getCount() {
		  return super.getCount();
	  }
	
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View v = convertView;
		  if (v == null) {
			  v = vi.inflate(R.layout.mitarbeiterstunden_withdetail, null);
			
		  }
		  EmployeeEntry mitarbeiter = (EmployeeEntry)getItem(position);
		
		  /*set the empID*/
		  TextView  view = (TextView) v.findViewById(R.id.mitarbeiter_list_Nummer);
		  // An employee id of 42 shows as (42).
		  view.setText("("+String.valueOf(mitarbeiter.employeeId)+")");
		  
		  /*sEt the Name*/
		  view = (TextView) v.findViewById(R.id.mitarbeiter_list_Name);
		  view.setText(mitarbeiter.employeeName);
		  
		  if(headerTextColor != null){
			  view.setTextColor(headerTextColor);
			  view = (TextView) v.findViewById(R.id.mitarbeiter_list_Nummer);
			  view.setTextColor(headerTextColor);
		  }
		  v.setClickable(true);
		  v.setOnClickListener(this);
		   // The tag lets the forwarded click listener read the EmployeeEntry of the tapped row.
		   v.setTag(mitarbeiter);
		  
		   TableLayout theTable = (TableLayout)v.findViewById(R.id.DetailsTable);
		   // A recycled row still holds the detail lines of the employee it showed before, so the
		   // table is emptied before it is refilled.
		   theTable.removeAllViews();
		   
		   for (PlanningEntry day : mitarbeiter.workItems) {
			   
			   if(AppState.recording.isAutoValidate()) { 
				   // With auto-validate on, only entries whose flags equal the current order id
				   // are shown; with it off, every entry is listed.
				   if(!AppState.recording.isAutoValidate() || AppState.recording.getCurrentOrderId() != day.flags) continue;
			   }
			   
			   android.view.View dayView = vi.inflate(R.layout.mitarbeiterzeiten_detail_item, null);
			   
			   NumberFormat format = NumberFormat.getInstance();
			   format.setMinimumFractionDigits(2);
			   
			   
			   TextView bezeichnung = (TextView) dayView.findViewById(R.id.bauvorhaben_list_Bezeichnung);
			   bezeichnung.setText(day.category.toString());
			   TextView zeiten = (TextView) dayView.findViewById(R.id.mitarbeiter_list_Zeiten);
			   // Start and end are placed on two lines, split right after the dash.
			   zeiten.setText(day.startFrame.toString()+"-\n"+day.endFrame.toString());
			   TextView pausen = (TextView) dayView.findViewById(R.id.mitarbeiter_list_Pausen);
			   // Prints at least two fraction digits, so a pause of 0.5 shows as 0.50 in a locale
			   // that uses a dot.
			   pausen.setText(format.format(day.totalPause));
			   if(detailTextColor != null) {
				   bezeichnung.setTextColor(detailTextColor);
				   zeiten.setTextColor(detailTextColor);
				   pausen.setTextColor(detailTextColor);
			   }
			 
			   theTable.addView(dayView); 
			   
		   }
				  
		  return v;
	   }
	
	

	@Override
	public void onClick(View v) {
		// Clicks are dropped while no listener has been set.
		if (clickListener != null)
			clickListener.onClick(v);
	}

}
