/*
 * Adapts Employee objects for a spinner. getView fills the closed spinner row from the resource
 * passed to the constructor, and getDropDownView fills each drop-down entry from the resource
 * recorded by setDropDownViewResource. Both show the employee name, plus the number when the id is
 * above zero; entries with an id of zero or below show only the name. Each view is tagged with its
 * position, and text colors are applied only on devices below Lollipop.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.model2.Employee;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.util.ArrayList;
import java.util.List;

public class EmployeeSpinnerAdapter extends ArrayAdapter<Employee> {
	private Context context = null;
	private ArrayList<Integer> selectedIds = null;
	private String filterText = null;
	/**
	 * This is set only through setDropDownViewResource, which has to run before the drop-down
	 * opens because getDropDownView inflates this resource.
	 */
	private int dropDownResId;
	private int layoutResId;
	private ColorStateList textColor = null;
	
	
	public EmployeeSpinnerAdapter(Context context,int resource,List<Employee> objects) {
		super(context, resource,objects);
		this.context = context;
		this.layoutResId = resource;
	}
	
	  
	  public void setTextColor(ColorStateList textColor) {
		  // The color is stored only below Lollipop; on newer devices textColor stays null and
		  // getView leaves the layout's colors.
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			  this.textColor = textColor;
		  
	  }
	
	  public int getCount() {
		  return super.getCount();
	  }
	  public View getDropDownView(int position, View convertView, ViewGroup parent)
	  {
		  View v = convertView;
		  if (v == null) {
			  LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  v = vi.inflate(dropDownResId, null);
		  }
		
		  v.setTag(position);
		  
		  v.setClickable(false);
		  
		  TextView bezeichnung = (TextView) v.findViewById(R.id.mitarbeiter_list_Name);
		  bezeichnung.setText(((Employee)getItem(position)).name);

		  TextView nummer = (TextView) v.findViewById(R.id.mitarbeiter_list_Nummer);
		  if (((Employee)getItem(position)).id > 0)
			  nummer.setText(String.valueOf(((Employee)getItem(position)).id));
		  else nummer.setText("");
		  
		  
		  // Below Lollipop both fields take the dialog_textcolors color list; newer devices keep
		  // the layout's colors.
		  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			  ColorStateList dialogColours = AppUtils.getColorStateList(context,R.color.dialog_textcolors);
			  nummer.setTextColor(dialogColours);
			  bezeichnung.setTextColor(dialogColours);
		  }
		  
		 return v;
	  }
	
	  
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
		  View v = convertView;
		  try {
		  if (v == null) {
			  LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  v = vi.inflate(layoutResId, null);
			
			  boolean isSpinner = parent instanceof Spinner;
		  } else v.setTag(position);
		  
		  // The position tag is set on every call, so new and recycled views both carry their
		  // current position.
		  v.setTag(position);
		  
		  TextView bezeichnung = (TextView) v.findViewById(R.id.mitarbeiter_list_Name);
		  if (textColor != null) 
				bezeichnung.setTextColor(textColor);

		  bezeichnung.setText(((Employee)getItem(position)).name,TextView.BufferType.SPANNABLE);
		  	
		 
		  if (filterText != null && filterText.length() > 0) {
			  String string = bezeichnung.getText().toString().toLowerCase();
			  int ind = string.indexOf(filterText.toLowerCase());
			  if ( ind >= 0) { 
		        Spannable spannable =  (Spannable) bezeichnung.getText();
		        spannable.setSpan(new ForegroundColorSpan(Color.RED), ind,ind+filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        spannable.setSpan( new StyleSpan(Typeface.BOLD), ind,ind+filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		  		
			  
		  }
		 }
		  
		  TextView nummer = (TextView) v.findViewById(R.id.mitarbeiter_list_Nummer);
		  // A layout without a number field is tolerated here; when the field is missing, the
		  // number and its color are simply skipped.
		  if(nummer != null) {
			 if (((Employee)getItem(position)).id > 0)
				  nummer.setText(String.valueOf(((Employee)getItem(position)).id));
			  else nummer.setText("");
		      if (textColor != null) 
					nummer.setTextColor(textColor);
		  }
		  
		  
		  } catch(Exception ex) {}
		      // Any exception during binding is swallowed, and the view is returned as far as it
		      // had been filled.
		      return v;
	  }

	
	@Override
	public void setDropDownViewResource(int resource) {
		// The id is stored here as well as in the base class, because getDropDownView is
		// overridden and inflates dropDownResId itself.
		this.dropDownResId = resource;
		super.setDropDownViewResource(resource);
	}

	
	


}
