/*
 * Shows each cursor row as one text item, using column 0 as the integer id and column 1 as the
 * label. That id is returned by getItemId, set as the view's id, and backs the stable-ids claim.
 * The row position goes into the view tag.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;

public class ListCursorAdapter extends SimpleCursorAdapter 
{ 
    private Context context = null;
    private ColorStateList textColor = null;
    private boolean enabled = false;
    private int layoutRes;
  
    public ListCursorAdapter(Context context, int resource, Cursor c, String[] from, int[] to) 
    { 
         super(context, resource, c, from, to);
         this.context = context; 
         this.layoutRes = resource;
    }

    public void setTextColor(ColorStateList colorStateList)
    {
        this.textColor = colorStateList;
    }
  
    @Override 
    public int getCount() 
    { 
         return super.getCount(); 
    } 
    
    @Override 
    public long getItemId(int position) 
    { 
    	// getItem moves the cursor to position, so column 0 is read from that row and widened from
    	// int to the long item id.
    	Cursor cursor = (Cursor) getItem(position); 
    	
         return cursor.getInt(0); 
    } 
    
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) 
    { 
         if (convertView == null) 
         { 
              LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
              convertView = inflater.inflate(layoutRes, null);
         }
         // If the cursor cannot be moved, the view is returned without being bound to this row.
         try
         {
        	 this.getCursor().moveToPosition(position);
         }
         catch (Exception e)
         {
			return convertView;
         }
         convertView.setTag(position); // put the position in convert view's tag so it can be referenced.
 
         TextView bTxt = (TextView) convertView.findViewById(R.id.list_Bezeichnung); 
         if (textColor != null)
        	 bTxt.setTextColor(textColor); 
         bTxt.setText(this.getCursor().getString(1));
         
         // The view id matches what getItemId returns for this row.
         convertView.setId(this.getCursor().getInt(0));
         
         return convertView; 
    }
    
    /**
     * Stable ids hold only while column 0 is unique for each row.
     */
    @Override
	public boolean hasStableIds()
	{
		return true;
	}
}
