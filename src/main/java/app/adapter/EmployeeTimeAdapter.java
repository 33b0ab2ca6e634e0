/*
 * Lists planning entries as time rows. Each row shows the display name of the employee whose id
 * equals the entry's shiftIndex, the worked hours from computeWorkHours, start and end, and the
 * pause. The employee is looked up in the database only when the id differs from the one kept in
 * selectedEmployee from the previous row. A call button appears when that employee's phone number
 * is longer than six characters, and it opens the dialer with the number. Row clicks go through
 * onClick to clickListener when one is set.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.model2.Employee;
import app.model2.PlanningEntry;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.NumberFormat;
import java.util.List;

public class EmployeeTimeAdapter extends ArrayAdapter<PlanningEntry> implements View.OnClickListener {
	private static final String TAG = EmployeeTimeAdapter.class.getSimpleName();
	private Context context = null;
	private Employee selectedEmployee = null;
	private ColorStateList textColor = null;
	private android.view.View.OnClickListener clickListener = null;
	private int layoutResId = R.layout.erfassungzeiten_mitarbeiter_item;
   	public EmployeeTimeAdapter(Context context,List<PlanningEntry> objects) {
		  super(context, 0, objects);
		  this.context = context;			
	  }
	  
	  public int getCount() {
		  return super.getCount();
	  }
	 
	  /**
	   * Every click vibrates first; only the call button then goes on to dial, using the Employee
	   * stored in its tag.
	   */
	  final android.view.View.OnClickListener callClickListener = new View.OnClickListener() {
	      

		 @Override
	     public void onClick(View v) {
	    	
	      int n=v.getId();
					AppUtils.vibrate2(v.getContext());
					if(n == R.id.callMitarbeiterButton) {
			        	try {
			        		 if ( v.getTag() != null && v.getTag() instanceof Employee ) {
				      		       String phone = ((Employee)v.getTag()).phone;
				      	
				                   // Keeps digits, plus signs and the pipe character, which a
				                   // character class takes literally, so "0 12 / 34-56" becomes
				                   // "0123456".
				                   phone = phone.replaceAll("[^0-9|\\+]", "");
				                   if (phone.length() > 0) {
					
				                    // ACTION_DIAL opens the dialer with the number filled in and
				                    // leaves placing the call to the user.
				                    Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone));
				                    // NEW_TASK lets the dialer start from a context that need not
				                    // be an Activity.
				                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                    context.startActivity(callIntent);  
				                   }  
				      	     }
			      } catch (Exception e) {
			    	 // Any failure, such as no app handling the intent, is logged and the click
			    	 // ends quietly.
			    	 Log.e("bau-mobil",TAG+" Call Mitarbeiter :"+e.getMessage());
			      }
			}
	     }
		 
	  };


	  public View getView(int position, View convertView, ViewGroup parent)
	  {
		  View v = convertView;
		  if (v == null) {
			  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  v = vi.inflate(layoutResId, null);
			  // Only newly inflated rows get the listener; recycled rows already have it, and the
			  // tag below is refreshed on every bind.
			  v.setClickable(true);
			  v.setOnClickListener(this);
		  }
		  PlanningEntry cat = (PlanningEntry) getItem(position);
		  v.setTag(cat);
		  
		  // The cache spans rows, so several consecutive entries for one employee cost a single
		  // lookup, and a different id replaces the cached employee.
		  if(selectedEmployee == null || selectedEmployee.id != cat.shiftIndex)
			  selectedEmployee = AppState.getDatabase().getEmployee(cat.shiftIndex);
		  
		  NumberFormat format = NumberFormat.getInstance();
		  format.setMinimumFractionDigits(2);
		  
		  TextView bezeichnung = (TextView) v.findViewById(R.id.mitarbeiter_list_Name);
		  bezeichnung.setText(selectedEmployee.getDisplayName());
        
		  TextView html = (TextView) v.findViewById(R.id.mitarbeiter_list_Stunden);
		  html.setText(format.format(cat.computeWorkHours()));
		  
		  bezeichnung = (TextView) v.findViewById(R.id.mitarbeiter_list_Zeiten);
		  bezeichnung.setText(cat.startFrame.toString()+"-"+cat.endFrame.toString());

		  
		  
		  html = (TextView) v.findViewById(R.id.mitarbeiter_list_Pausen);
		  html.setText(format.format(cat.totalPause));
		  
		  ImageButton button = (ImageButton)v.findViewById(R.id.callMitarbeiterButton);
		  // A number of seven or more characters shows the button; a shorter or missing number
		  // hides it with GONE, so it takes up no space.
		  if(button != null && selectedEmployee.phone != null && selectedEmployee.phone.length() > 6) {
			  button.setVisibility(View.VISIBLE);
			  button.setOnClickListener(callClickListener);
			  button.setTag(selectedEmployee);
		  } else if(button != null) button.setVisibility(View.GONE);
		 
		  if(textColor != null)
		  {
			  bezeichnung = (TextView) v.findViewById(R.id.mitarbeiter_list_Name);
			  bezeichnung.setTextColor(textColor);
			  bezeichnung = (TextView) v.findViewById(R.id.mitarbeiter_list_Stunden);
			  bezeichnung.setTextColor(textColor);
				  bezeichnung = (TextView) v.findViewById(R.id.mitarbeiter_list_Zeiten);
				  bezeichnung.setTextColor(textColor);
			      bezeichnung = (TextView) v.findViewById(R.id.mitarbeiter_list_Pausen);
				  bezeichnung.setTextColor(textColor);
			  
		  }
		  return v;
	  }
	  
	  @Override
	  public void onClick(View v) {
		  if(clickListener != null)clickListener.onClick(v);
	  }
	
}
