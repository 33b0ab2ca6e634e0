/*
 * Binds subcontractor rows of a database cursor to list items that show a name, total hours and a
 * lock icon. The name comes from the contact record looked up through AppState when the row has a
 * contact id, and otherwise from the row's own name column. The row's container view gets a
 * string-array tag and the caller's click listener, so the listener can tell which subcontractor
 * was clicked.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.model2.AuftraggeberEntry;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.DecimalFormat;

/**
 * This adapter is used for the list, displaying subcontractor.
 */
public class SubcontractorCursorAdapter extends SimpleCursorAdapter {	
	
	/**
	 * Two fixed decimals: 7.5 hours shows as "7.50" and 12 as "12.00".
	 */
	private DecimalFormat amountFormat = new DecimalFormat("#0.00");
	private Context context = null;
    private int layoutRes = R.layout.nachunternehmerinfo_item;
	private OnClickListener clickListener = null;

	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getItemViewType(int pos) {
		return 99;
	}

	/**
	 * Simple constructor to build the adapter.
	 * 
	 * @param context Caller's activities context.
	 * @param cur Cursor to use for data binding.
	 * @param listener OnClickListener to perform on click.
	 */
	public SubcontractorCursorAdapter(Context context, Cursor cur, OnClickListener listener) {
		super(context, R.layout.nachunternehmerinfo_item, cur, new String[] {"Nachunternehmer"}, new int[] {R.id.nachunternehmer_list_Name});
		this.context = context;
		this.clickListener = listener;
	}

	/**
	 * Provides a view of an Subcontractor.
	 * 
	 * @param position Position in the List.
	 * @param convertView View to use for caching.
	 * @param parent View
	 * @return Replacement of the cached view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		
		// A recycled row is reused as it is, because every field is overwritten below.
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = inflater.inflate(this.layoutRes, null);
		}

        // CursorAdapter.getItem moves the shared cursor to this position and returns it, so every
        // read below refers to this row.
        Cursor listCursor = (Cursor)getItem(position);
        // The row's tag is the int in cursor column 0, while the name view is tagged separately
        // with the _id column.
        item.setTag(listCursor.getInt(0));
        
  		TextView subUnternehmerName = (TextView)item.findViewById(R.id.nachunternehmer_list_Name);
  		int iId = listCursor.getInt(listCursor.getColumnIndex("ID_Kontakt"));
  		AuftraggeberEntry entry = null;
  		// Only positive contact ids are looked up; 0 or a negative id falls through to the
  		// Nachunternehmer column.
  		if (iId > 0) {
  			entry = AppState.getDatabase().getAuftraggeber(iId);
  		}
  		if (entry != null)
  			subUnternehmerName.setText(entry.toString());
  		else	
  			subUnternehmerName.setText(listCursor.getString(listCursor.getColumnIndex("Nachunternehmer")));
  			
  		TextView subUnternehmerStunden = (TextView)item.findViewById(R.id.nachunternehmer_list_Stunden);
  		subUnternehmerName.setTag(listCursor.getInt(listCursor.getColumnIndex("_id")));
		
		double gesamtStunden = listCursor.getDouble(listCursor.getColumnIndex("Gesamtstunden"));
		
		subUnternehmerStunden.setText(amountFormat.format(gesamtStunden));
		
		View list = (View)item.findViewById(R.id.LayoutItem);
		if (list != null) {
			// Tag layout, all as strings: "-1", the row's _id, the name shown above, and the
			// contact id as read.
			list.setTag(new String[] {
					"-1", 
					String.valueOf(listCursor.getInt(listCursor.getColumnIndex("_id"))),
					subUnternehmerName.getText().toString(),
					String.valueOf(iId)
					});
			if (clickListener != null)
				list.setOnClickListener(clickListener); 
		} 

		// Any positive Status shows the lock icon. Otherwise the drawable is cleared, which
		// matters when a recycled row last showed a locked entry.
		if (listCursor.getInt(listCursor.getColumnIndex("Status")) > 0)
			subUnternehmerName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_small_icon,0 ,0 ,0);
		else
			subUnternehmerName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		return item;
	}

}
