/*
 * Holds one booked activity: work type key, cost center id, order index, time span, date and
 * level. Observers are notified when the activity is selected. It is built either from an hour
 * recording plus an ActivityHelper, or field by field from stored values. Only the key and the
 * cost center id are kept, so the work type, cost center and text form are looked up in AppState's
 * database on each call. createRequest and createRequestFor turn the activity back into an
 * ActivityHelper for the configured employee.
 */
package app.model2;

import android.util.Log;

import app.model.ActivityHelper;
import app.model.ObservableValue;
import app.model.ResultCallback;
import app.model.TimeOfDay;
import state.AppState;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Activity2 extends ObservableValue implements ResultCallback {
	private static final String logTag = Activity2.class.getSimpleName() + ",";

	public int id = -1;
	public int previousId = -1; // row ID of the order this one was copied from (set when a recording is copied)
	public int recordId = -1; // Aufzeichnungsindex
	public String workTypeKey;
	public TimeOfDay start;
	public TimeOfDay end;

	public double factor = 0;
	public int workTypeId = 0;
	
	public int orderIndex = -1;
	
	private boolean selected = false;
	public int costCenterId  = 0;

	private String subtitle = "Bs";
	
	public Date date = new Date(); 
	public int minutes = -999; 
	public int level = 0;

	public UUID uuid = null;

	public String label = null; 
	
	
	public ArrayList<Integer> ids = new ArrayList<>();

	@Override
	public void onResult(Object params) {
		setSelected(true);
		
	}	

	public String getSubtitle() {
		return subtitle;
	}
	
	
	public WorkType getWorkType() {
		  return AppState.getDatabase().getWorkType(workTypeKey) ;
	}

	

	/**
	 * Passes the cost center resolved from costCenterId, so a failed lookup hands null to the
	 * helper.
	 */
	public ActivityHelper createRequest () {
		
		ActivityHelper ar = new ActivityHelper(AppState.getSettings().getEmployeeId(), this.getCostCenter(), this.workTypeKey, this.orderIndex);
		
		return ar;
	}
	public ActivityHelper createRequestFor (int orderPosition) {
		// The start date of the timesheet record found for this position becomes the request date;
		// the other values match createRequest.
		TimesheetRecord si = AppState.getDatabase().findTimesheetRecord(orderPosition);
		ActivityHelper ar = new ActivityHelper(AppState.getSettings().getEmployeeId(), this.getCostCenter(), this.workTypeKey, this.orderIndex);
		ar.setDate(si.getStartDate());
		
		
		return ar;
		
		}
    
	

	public Activity2 (HourRecording record, ActivityHelper ar) {
		
		// Only a valid helper supplies work type, order index and cost center; otherwise they keep
		// null, -1 and 0, while recordId and a fresh uuid are set in both cases.
		if (ar.isValid()) {

			this.workTypeKey = ar.getWorkTypeCode(); 
			this.orderIndex = ar.getSw(); 
			this.costCenterId = ar.getCostCenter().getId() ; 

		} 
		
		this.recordId = record.getPlanningId();
	
		this.uuid = UUID.randomUUID();
		
	}
	public Activity2(int rid, int recordId, int workTypeId, int costCenterId, int orderId, 
			  String timeType, TimeOfDay start, TimeOfDay end, Date date, int level, UUID externalId) {
		this.id = rid;

		// Example: rid 5 with workTypeId -3 becomes 0, but rid 0 with -3 stays -3, since the later
		// check only maps -1 to 0.
		if (rid > 0 && workTypeId < 0) {
			workTypeId = 0;
		} 
		this.recordId = recordId;
		this.workTypeKey = timeType; 
		this.orderIndex = orderId;

		this.costCenterId = costCenterId ;

		this.start = start;
		this.end = end;

		this.date = date;

		this.workTypeId = workTypeId == -1 ? 0 : workTypeId;
		this.uuid = externalId;
		this.level  = level;

	}

	public CostCenter getCostCenter() {

		CostCenter costCenter = null;
		try {	
			// Any exception from the lookup is logged and the method returns null.
			costCenter = AppState.getDatabase().getCostCenter(costCenterId, "???");
		} catch (Exception e) {
			Log.e("bau-mobil",    logTag  + "getkostenstelle:" + e.getMessage());
		}
		return costCenter;
	}


	public   void  setSelected(boolean sel) {
		selected = sel;

		// Only selecting notifies observers; deselecting just clears the flag.
		if (sel) {
			notifyObservers(this);
		} 
		
	}
	
	@Override
	public String toString() {
		// Relies on getCostCenter, so the text comes from a fresh database lookup.
		return getCostCenter().toString();
	}

}
