/*
 * Binds cursor rows of a day's workshop orders to list rows. Each row shows a cost-center name
 * fetched from the database by the row's ID_Kostenstelle, the row's WerkstattAuftragsnummer and
 * its ErfassteStunden with two decimals. Each row's clickable area is tagged with the group index,
 * the row's _id and the cost-center id, so the shared click listener can tell which order was
 * tapped.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.model2.CostCenter;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.DecimalFormat;

public class CostCenterCursorAdapter extends SimpleCursorAdapter {
	int groupIndex = 0;
	private android.view.View.OnClickListener clickListener = null;
	private Context context = null;
	/**
	 * Always prints two fraction digits with digit grouping, so 7.5 recorded hours shows as 7.50
	 * in a locale that uses a dot.
	 */
	private DecimalFormat amountFormat = new DecimalFormat("#,##,###,##0.00");
	private int layoutResId = R.layout.stundeninfo_kostenstelle_item;
	
	public CostCenterCursorAdapter(Context context,Cursor costCenterCursor,int groupPosition,android.view.View.OnClickListener clickListener,int groupType) {
		  // The column mapping given to the base class does not build these rows, because getView
		  // is overridden and inflates layoutResId and fills every view itself.
		  super(context,0,costCenterCursor,new String[] {"_id"},new int[] {0});
		  this.context = context;
		  this.groupIndex = groupPosition;
		  this.clickListener = clickListener;
		
	}
	
	 
	@Override
      public int getCount() {
		  return super.getCount();
	  }
      
	  @Override
	  public boolean hasStableIds() {
		  return true;
	  }
	  @Override
	  public int getItemViewType(int i) {
		return 99;
	  }
	  
	
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
		  View v = convertView;
		  if (v == null) {
			  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  v = vi.inflate(layoutResId, null);
			 
		  }
		  
		  // getItem returns the adapter's cursor already moved to this position, so the column
		  // reads below come from this row.
		  Cursor cost = (Cursor) getItem(position);
		  
		  int costCenterId = cost.getInt(cost.getColumnIndex("ID_Kostenstelle"));
		  CostCenter costCenter = AppState.getDatabase().getCostCenter(costCenterId);
		  
		  if(costCenter==null || !costCenter.complete) costCenter = AppState.getDatabase().getCostCenter(costCenterId);
		
		 
		  		  
		  TextView bezeichnung = (TextView) v.findViewById(R.id.kostenstelle_list_Name);
		  // A missing cost center leaves the name blank instead of failing.
		  bezeichnung.setText(costCenter != null ? costCenter.name : "");
	      TextView nummer = (TextView) v.findViewById(R.id.kostenstelle_list_Nummer);
	      nummer.setText(String.valueOf(cost.getString(cost.getColumnIndex("WerkstattAuftragsnummer"))));
		   
	      
	      View clickable = (View) v.findViewById(R.id.LayoutItem);
		  if(clickable != null) { 
			  // The array order is group index, order row _id, cost-center id, and a receiving
			  // listener reads the values by this position; WorkDayExpandableAdapter replaces this
			  // tag on selectable children.
			  clickable.setTag(new int[] {groupIndex,cost.getInt(cost.getColumnIndex("_id")),costCenterId});
			  // Listener for Click
			
			  if(clickListener != null)  
			  	clickable.setOnClickListener(clickListener);
		  }
		  
	      TextView anzahl = (TextView) v.findViewById(R.id.kostenstelle_list_Anzahl);
	      if(anzahl != null) {
	    	  
	    	  double stunden = cost.getDouble(cost.getColumnIndex("ErfassteStunden"));
	    	  
	    	  anzahl.setText(amountFormat.format(stunden));
	      
	      }
	      
		  return v;
	  }
	
	
}
