/*
 * A week-based adapter whose main data is the days with device changes between two dates. A
 * position counts as having data when its week item's duration is positive. Deleting a record
 * refreshes the list only when the database reports the delete succeeded.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;

import app.model.ResultCallback;
import state.AppState;

import java.util.Date;

public class DateRangeCursorAdapter extends WeekBaseAdapter {

	public DateRangeCursorAdapter(Context ctx, ResultCallback callback) {
		super(ctx, callback);
	}

	@Override
	public boolean hasData(int position) {
		return (weekItems.get(position).getDuration() > 0);
	}

	@Override
	public void removeItem(int id) {
		boolean deleted = AppState.getDatabase().deleteRecord(id);

		if (deleted) {
			notifyDataSetChanged();
		}
	}

	@Override
	protected Cursor queryMainData(Date startDate, Date endDate) {
		return AppState.getDatabase().queryDeviceChangeDays(startDate, endDate);
	}
}
