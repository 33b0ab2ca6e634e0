/*
 * Turns cursor rows of hour (column 0) and minute (column 1) into wheel items shown as decimal
 * hours, and maps between positions and hour values. The adapter owns the cursor and closes it
 * when finalized.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.text.NumberFormat;

public class TimeCursorAdapter extends AbstractWheelTextAdapter {

	private Cursor cursor = null;
	
	public TimeCursorAdapter(Context context, Cursor c) {
		super(context);
		cursor = c;
		setTextSize(22);
	}

	@Override
	public int getCount() {
		return( cursor.getCount());
	}

	@Override
	public CharSequence getItemText(int index) {

		Integer hour = 0, minute = 0;
		
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMinimumIntegerDigits( 1);
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumIntegerDigits(1);
		formatter.setMaximumFractionDigits(2);
        
		// 7 h 30 min gives 7.5, shown as 7.50 with the locale's separator; an invalid index shows
		// 0.00.
		if(cursor.moveToPosition(index)) {
			minute = cursor.getInt(1);
			hour = cursor.getInt(0);
		}
		
		Double result = hour + ( minute /  60.0d);
		
		return formatter.format(result.doubleValue());
	}

	@Override
	protected void finalize() throws Throwable {

		if( cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		super.finalize();
	}

	public Integer findPosition(Double hours) {
		
		// Scans from the first row for the first row whose total minutes reach the target: 7.25 h
		// is 435 minutes and stops at a 7:30 row. If no row reaches it, the returned position
		// equals the count.
		int hoursMinutes = (int) Math.round( hours * 60);
		cursor.moveToFirst();
		
		while( cursor.getPosition() < cursor.getCount()) {
			int rowHours = cursor.getInt(1) + cursor.getInt(0)*60;
			if ( rowHours >= hoursMinutes) {
				break;
			}
			cursor.moveToNext();
		}
		return cursor.getPosition();
	}

	public Double getHours(int currentItem) {

		Double result = 0.0d;
		Integer hour = 0, minute = 0;
		
		boolean moved = cursor.moveToPosition(currentItem);
		if( moved) {
			minute = cursor.getInt(1);
			hour = cursor.getInt(0);
		}
		
		result = hour + ( minute / 60.0d);

		// 7:20 is 7.3333, stored as 7.33; an invalid position gives 0.0.
		result = (Math.round(100.0d * result)) / 100.0d; // round to 2 digits
		return result;
	}
}
