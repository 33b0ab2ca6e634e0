/*
 * Adapts a list of WebReportItem to a spinner, showing each item's name and code in two text
 * views. The closed spinner uses one layout built by fillView, and the open list uses another
 * built by getDropDownView. Both store the item itself as the row tag. Drop-down texts take
 * dropDownTextColors when it is set.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.report.WebReportItem;

import java.util.ArrayList;

public class WebReportSpinnerAdapter extends ArrayAdapter<WebReportItem>
{
	/**
	 * The same list reference handed to the superclass; rows read from it directly by position.
	 */
	private ArrayList<WebReportItem> items;
	private Context context = null;

	/**
	 * Applied to both drop-down texts when it is non-null.
	 */
	private ColorStateList dropDownTextColors = null;

	public WebReportSpinnerAdapter(Context context, int textViewResourceId, ArrayList<WebReportItem> objects) 
	{
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
	}

	public View fillView(int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with the parent but with attachToRoot false gives the view the parent's
			// layout params without adding it.
			convertView = inflater.inflate(R.layout.bau_mobil_spinner_item, parent, false);
		}

		WebReportItem i = items.get(position);
		// A null item leaves the texts as they were, but the tag is still set to null.
		if (i != null) 
		{
			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			TextView text2 = (TextView) convertView.findViewById(R.id.text2);
			if (text1 != null) 
			{
				text1.setText(i.getName());  
			}
			if (text2 != null)
			{
				text2.setText(i.getCode());
			}
		}
		// The item itself is stored as the tag, so click code can take it from the view.
		convertView.setTag(i);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The open list uses its own two-text layout, separate from the closed spinner row.
			convertView = inflater.inflate(R.layout.bau_mobil_spinner_dropdown_2item, parent, false);
		}

		WebReportItem i = items.get(position);
		if (i != null) 
		{
			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			TextView text2 = (TextView) convertView.findViewById(R.id.text2);
			if (text1 != null) 
			{
				text1.setText(i.getName());           
				if (dropDownTextColors != null) text1.setTextColor(dropDownTextColors);
			}
			if (text2 != null)
			{
				text2.setText(i.getCode());
				if (dropDownTextColors != null) text2.setTextColor(dropDownTextColors);
			}
		}
		convertView.setTag(i);
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The closed spinner shows the row that fillView builds.
		return fillView(position, convertView, parent);
	}

	public void setTextColors(ColorStateList cl)
	{
	}
}
