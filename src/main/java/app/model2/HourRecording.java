/*
 * Keeps one day's time recording or planning in memory: the record date, the chosen work type, a
 * cost-center selection, a sub-code, and eight observable lists (employee rows, device timesheets,
 * vehicle assignments, remarks, location entries, work sessions, extras and orders). Constructors
 * start an empty record, apply a preset, or fill the lists through a data reader keyed by a stored
 * id. Most methods match planning entries, time entries and assignments to orders by order id and
 * cost-center id, derive order time spans, and prune rows whose cost center no longer occurs.
 * Saving runs through an uploader behind a reentrancy flag.
 */
package app.model2;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import de.bravonor.baumobil.R;
import de.bravonor.customclass.SelectedLVPosition;

import app.data.ErfassungDataReader;
import app.data.PlanungDataReader;
import app.data.PlanningEntrySaver;
import app.data.StundenErfassungUploader;
import app.data.TimeRecordReader;
import app.model.ActivityHelper;
import app.model.EntryComparator;
import app.model.ListTask;
import app.model.MenuItem2;
import app.model.ResultCallback;
import app.model.SettingsStore;
import app.model.TimeOfDay;
import app.model.ValueList;
import state.AppState;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * The instance registers itself as listener on each of its lists and as observer of each order it
 * creates, so those callbacks arrive in onResult below.
 */
public class HourRecording implements ResultCallback{
	private static final String logPrefix=HourRecording.class.getSimpleName()+",";
	/**
	 * Work type of the record; buildEntryContext reads its key, so it must be non-null whenever an
	 * entry context is built.
	 */
	private WorkType project =null;
	private CostCenter selection =null;
	
	/**
	 * Public and assigned directly by some constructors and by copyToDate, so unlike values passed
	 * through setRecordDate it is not guaranteed to sit at midnight.
	 */
	public Date recordDate =null;

	/**
	 * Sub-code of the work type; setProject nulls it for any work type whose key is not "sw", and
	 * buildEntryContext then passes -1 as the code.
	 */
	private CodeEntry workArea =new CodeEntry();

	private String description;


	private boolean planningMode =false;

	/**
	 * Set by the copy constructor before the reader loads, so it already holds its final value
	 * while the data is read.
	 */
	public boolean recordCopy=false;

	/**
	 * Filled from the settings' employee id in the constructors and passed as the first argument
	 * of every ActivityHelper built by buildEntryContext.
	 */
	private int employeeCount =0;
	
	/**
	 * Reset to -1 by copyToDate and planningToRecording; also stamped onto each new ServiceItem in
	 * updateServiceItems.
	 */
	private int planningId=-1;

	private int workerId =0;

	/**
	 * Reentrancy guard for saveWithLock: a save started while this is true is refused and reported
	 * as failed.
	 */
	private boolean saving = false;
	private boolean planningActive = false;
	private Date plannedDate= new Date();

	/**
	 * The eight lists below are created by every constructor; whether this object is registered as
	 * their listener depends on the constructor (initLists, addListeners, or none).
	 */
	private ValueList<EmployeeEntry> entries = null;

	private ValueList<DeviceTimesheet> devices = null;

	private ValueList<Assignment> containers = null;

	private ValueList<PlanningRemark> vehicles = null;

	private ValueList<LocationEntry> assignments = null;
	private ValueList<WorkSession> costCenters = null;

	private ValueList<Werkstattauftrag> extras = null;

	private ValueList<Activity2> orders = null;

	/**
	 * True for planning records; it makes getOrders build a fresh order list from hours instead of
	 * returning the stored orders, and makes getTargetsByFilter show a remark's text instead of
	 * its note.
	 */
	private boolean planningOnly = false;
	/**
	 * Id of the selected order, -1 when none; getCurrentOrderId replaces it when the order has
	 * gone.
	 */
	private int currentOrderId = -1;

	/**
	 * Returned by isPlanningOnly, while includeOthers is returned by isPlanningOnlyValue.
	 */
	private boolean validateOnly = false;
	private boolean includeOthers = false;

	/**
	 * Turned on by addOrder; it switches validateCurrentOrder, distributeDeviceBlocks and
	 * getDeviceIds to work per order.
	 */
	private boolean autoValidate =false;

	/**
	 * Cleared by planningToRecording and replaced by a random UUID in copyToDate, so a copied
	 * record gets its own identity.
	 */
	private UUID recordUuid= null;

private MenuItem2 vorlage = null;

	/**
	 * Starts an empty record for today: a blank work type, a placeholder selection with id -1 and
	 * empty name, the date truncated to midnight, and the employee id from settings, then the
	 * lists with listeners attached.
	 */
	public HourRecording() {
		super();

		project =new WorkType();
		selection=new CostCenter(-1,"");
		setRecordDate(new Date());
		employeeCount= AppState.getSettings().getEmployeeId();
		Log.d("bau-mobil", logPrefix + " " + "StundenErfassung Constructor 3 set Date:" + formatRecordDate());
		initLists();
	}

	public CodeEntry getWorkArea() {
		return workArea;
	}

	public int getEmployeeCountValue() {

		return employeeCount;
	}

	public int getPlanningId() {
		return planningId;
	}

	public int getWorkerId() {
		return workerId;
	}

	public void setPlanningId(int projectNumber) {
		this.planningId = projectNumber;
	}

	public void setWorkerId(int projectDescription) {
		this.workerId = projectDescription;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Longer descriptions are cut to their first 49 characters; a 60-character text yields 49, a
	 * 50-character text is returned unchanged, and null stays null.
	 */
	public String getShortDescription() {
		if (description != null && description.length() > 50) {
			return description.substring(0, 49);
		} else {
			return description;
		}
	}

	public void setPlanningActive(boolean projectNumber1) {
		this.planningActive = projectNumber1;
	}

	public boolean isSomeFlag() {
		return planningActive;
	}

	public void setRecordDateRef(Date projectDescription1) {
		this.plannedDate = projectDescription1;
	}

	/**
	 * With no date it falls back to a localized label fetched through the database's Android
	 * context, so the database must be open even for this display text.
	 */
	public String formatRecordDate() {
		if (recordDate != null) {
			return new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault()).format(recordDate);
		} else {
			return AppState.getDatabase().getContext().getString(R.string.btn_Datum);
		}
	}

	public void setSelectionRef(StationInfo note1) {
		this.selection = note1;
	}

	public CostCenter getSelectionX() {
		return selection;
	}

	/**
	 * String.matches needs the whole key to be "sw" apart from case, so "SW" keeps the sub-code
	 * while "sw1" clears it; a null work type also clears it.
	 */
	public void setProject(WorkType workType) {
		this.project = workType;
		if (project==null||(!project.key.toLowerCase().matches("sw"))) {
			workArea=null;
		}
		
		// A work type labelled "N" (any case) replaces the selection by the database cost center
		// found for the work type's level.
		if (project!=null&&project.label.equalsIgnoreCase("N")) {
			selection = AppState.getDatabase().getCostCenter(project.level, "???");
		}
		
	}
	
	public WorkType getProjectHeader() {
		return project;
	}

	public void setEmployeeCount(int orderHoursLndFiltered) {
		this.employeeCount = orderHoursLndFiltered;
	}



	/**
	 * Only an order with a positive id acts; the other branches are empty. Every row tied to the
	 * order's cost center that is still unassigned, or already carries this id, is stamped with
	 * the order id: remarks with flags below zero, assignments with orderId below zero, time
	 * entries with sourceId of zero or less, and planning entries with flags of zero or less and
	 * the same work type.
	 */
	@Override
	public void onResult(Object object) {
		if (object instanceof PlanningEntry) {



		}

		if (object instanceof ArrayList<?>) {

		}
		
		if (object instanceof Activity2) {
			// Example: order 12 on cost center 5; a remark with flags -1 and activityId 5 becomes
			// 12, one with activityId 6 or flags 7 is left alone.
			Activity2 order = ((Activity2) object);
			if (order.id >0) {
				
			 for (PlanningRemark da : getVehicleAssignments()) {
			
				 if ((da.flags<0 || da.flags == order.id) && da.activityId==order.costCenterId) {
					da.flags = order.id;
				}
			}
				 
			 for (Assignment da : getVehicles()) {
					
				 if ((da.orderId<0 || da.orderId == order.id) && da.costCenter.getId()==order.costCenterId) {
					da.orderId = order.id;
				}
			}
			 
			 for (DeviceTimesheet header : getDevices()) {
					
				 for (TimeEntry e : header.entries) {
					
				 

				 if ((e.sourceId<=0 || e.sourceId == order.id) && e.worker.getId()==order.costCenterId) {
					e.sourceId = order.id;
				}}
			}
			
			 for (EmployeeEntry h : getEntries()) {
			
				for (PlanningEntry day : h.workItems) {
					if ((day.flags<=0 || day.flags== order.id) && day.type.equalsIgnoreCase(order.workTypeKey) && day.category.getId()== order.costCenterId) {
						day.flags= order.id;
					}	
				}
			 }
			
			}
		
		}

	}

	/**
	 * Finds an order whose work type, cost center and code equal the entry's and whose span covers
	 * it, stamping the entry with its id; otherwise creates and registers a new order. An order
	 * 07:00–16:00 takes an entry 08:00–12:00 but not one 15:00–17:00.
	 */
	private Activity2 findOrCreateOrder(PlanningEntry day) {
		Activity2[] current = new Activity2[orders.size()];
		// Iterates a copied array because updateOrderData goes through getOrders, which re-sorts
		// the stored orders, while this loop runs.
		for (Activity2 order : orders.toArray(current)) {
			// Each candidate's span is recomputed first so the coverage test uses current times.
			updateOrderData(order.id);
			if (day.type.equalsIgnoreCase(order.workTypeKey) && day.category.getId() == order.costCenterId
					&& day.code == order.orderIndex && order.start.getDecimalHours() <= day.startFrame.getDecimalHours()
					&& order.end.getDecimalHours() >= day.endFrame.getDecimalHours()) {
				day.flags = order.id;
				return order;
			}
		}
		ActivityHelper request = new ActivityHelper(AppState.getSettings().getEmployeeId(), day.category, day.type, day.code);
		Activity2 order = new Activity2(this, request);
		Log.d("bau-mobil", logPrefix + " create new Auftrag");
		orders.add(order);
		// The new order reports back to onResult, which stamps its id onto matching rows once it
		// has one.
		order.addObserver(this);
		return order;
	}

	/**
	 * Every list gets this object as owner and as listener; the loading constructors skip this and
	 * attach listeners after reading.
	 */
	private void initLists() {
		entries = new ValueList<EmployeeEntry>(this);
		entries.addListener(this);

		devices = new ValueList<DeviceTimesheet>(this);
		devices.addListener(this);

		containers = new ValueList<Assignment>(this);
		containers.addListener(this);

		vehicles = new ValueList<PlanningRemark>(this);
		vehicles.addListener(this);

		assignments = new ValueList<LocationEntry>(this);
		assignments.addListener(this);

		costCenters = new ValueList<WorkSession>(this);
		costCenters.addListener(this);

		extras = new ValueList<Werkstattauftrag>(this);
		extras.addListener(this);
		
		orders = new ValueList<Activity2>(this);
		orders.addListener(this);
		
	}

	/**
	 * Sorts the employee rows in place, by employee number or by name as the settings choose; the
	 * name comparison is case-sensitive.
	 */
	public void sortEntries() {
		
			final boolean sortByNumber = AppState.getSettings().isSortMitarbeiterByNumber();
			
			Comparator<EmployeeEntry> comparator = new Comparator<EmployeeEntry>() {
				
				@Override
				public int compare(EmployeeEntry arg0, EmployeeEntry arg1) {
					if (sortByNumber) {
						return Integer.valueOf(arg0.employeeId).compareTo(Integer.valueOf(arg1.employeeId));
					}
					else {
						return arg0.employeeName.compareTo(arg1.employeeName);
					}
					
					
				}
			};
			Collections.sort(entries, comparator);
			
		
	}

	/**
	 * Collects, employee by employee, the shift segments of the given kind into a new list; the
	 * rows themselves are untouched.
	 */
	public ValueList<ShiftSegment> getShiftSegments(int kind) {
		ValueList<ShiftSegment> segments = new ValueList<ShiftSegment>(this);
		for (EmployeeEntry h : entries) {
			for (ShiftSegment segment : h.observers2) {
				if (segment.kind == kind) {
					segments.add(segment);
				}
			}
		}
		return segments;
	}

	/**
	 * Saves through the planning saver without the lock used by saveWithLock; any exception is
	 * logged and turns into false.
	 */
	public boolean savePlanning() {
		try {
			new PlanningEntrySaver(this).saveAll();
			return true;
		} catch (SQLException sqle) {
			Log.e("bau-mobil", logPrefix + " SQLException on save :" + sqle.getLocalizedMessage());
			return false;
		} catch (Exception e2) {
			Log.e("bau-mobil", logPrefix + " Exception on save:" + e2.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Orders without a start come first, then ascending by start hour, e.g. null, 07:00, 13:30.
	 */
	public void sortOrders() {
		
	Comparator<Activity2> comparator = new Comparator<Activity2>() {
			
			@Override
			public int compare(Activity2 arg0, Activity2 arg1) {
				if (arg0.start==null && arg1.start==null) {
					return 0;
				}
				if (arg0.start==null) {
					return -1;
				}
				if (arg1.start==null) {
					return 1;
				}
				else {
					return arg0.start.getDecimalHours().compareTo(arg1.start.getDecimalHours());
				}
				
			}
		};
		Collections.sort(orders, comparator);
		
	}
	/**
	 * Exceptions from the lookup are logged and give null, so callers must handle a missing
	 * current order.
	 */
	public Activity2 getCurrentOrder() {
		Activity2 order = null;
		try {
			order = orders.findById(getCurrentOrderId());
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + ", getCurrentAuftrag:" + e.getMessage());
		}
		return order;
		
	}
	
	public boolean isOrderFlag() {
		return planningOnly;
	}
public boolean isDeviceFlag() {
	return planningMode;
	}

	public void setPlanningMode(boolean value) {
		this.planningMode = value;
	}

	public MenuItem2 getVorlage() {
		return vorlage;
	}

	public void setVorlage(MenuItem2 value) {
		vorlage = value;
	}

public boolean isAutoValidate() {
	return autoValidate;
}

public void setAutoValidate(boolean value) {
	autoValidate = value;
}


public void setRecordUuid(UUID value) {
	recordUuid = value;
}

public UUID getRecordUuid() {
	return recordUuid;
}
	
	public ValueList<EmployeeEntry> getEntries() {
		return entries;
	}

	/**
	 * Returns a new Date at midnight of the record date in the default time zone, or today's
	 * midnight when no date is set; the field is not changed.
	 */
	public Date getRecordDateMidnight() {
		Calendar c = Calendar.getInstance();
		if (recordDate != null) {
			c.setTime(recordDate);
		}
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		return c.getTime();
	}

	/**
	 * A null date becomes today; the time of day is always dropped, so 14:35 on some day becomes
	 * 00:00 of that day.
	 */
	public void setRecordDate(Date recordDate) {
		Calendar c = Calendar.getInstance();
		if (recordDate != null) {
			c.setTime(recordDate);
		}
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		this.recordDate = c.getTime();
Log.d("bau-mobil", logPrefix + " " + "setErfassungsdatum"+formatRecordDate());
	}


	/**
	 * Looks the id up among the work sessions, not among the orders; null when none matches.
	 */
	public WorkSession findOrder(int orderNo) {
		Object item = costCenters.findById(orderNo);
		return (item != null) ? ((WorkSession) item) : null;
	}

	
	/**
	 * Keeps the stored id while that order still exists; otherwise adopts the last order's id and
	 * stores it. With the current order 4 gone and orders [2, 9], it returns and keeps 9; with no
	 * orders it returns -1 and leaves the field as it was.
	 */
	public int getCurrentOrderId() {
		try {
			if (isOrderPresent(currentOrderId)) {
				return currentOrderId;
			}
			if (orders.size()>0) {
				return currentOrderId=orders.get(orders.size()-1).id;
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + ", getCurrenAuftragID:" + String.valueOf(currentOrderId)+","
					+ e.getMessage());
		}
		return -1;
	}
public boolean isPlanningOnly() {
	return validateOnly;
	}

public void setValidateOnly(boolean value) {
	validateOnly = value;
}

public boolean isPlanningOnlyValue() {
return includeOthers;
}

public void setIncludeOthers(boolean value) {
	includeOthers = value;
}
	

	/**
	 * Despite the name it returns a clone of the latest end time among "le" entries of the cost
	 * center, or null when there are none; ends 12:00 and 16:30 give 16:30.
	 */
	public TimeOfDay getLatestStart(int orderId) {

		TimeOfDay start = null;
		for (EmployeeEntry h : getEntries()) {
			for (PlanningEntry day : h.workItems) {
				if (day.category.getId() == orderId && day.type.equalsIgnoreCase("le")) {
					
					if (start == null) {
						start = day.endFrame.clone();
					}
					
					
					if (day.endFrame.getDecimalHours() > start.getDecimalHours()) {
						start = day.endFrame.clone();
					}
				}
			}

		}

		return start;
	}
	
	/**
	 * Returns a clone of the earliest start of the cost center's "le" entries, but an overnight
	 * entry starting later than the current minimum replaces it. Order matters: after a day entry
	 * at 07:00, an overnight one at 22:00 gives 22:00, while a later day entry at 07:00 pulls it
	 * back.
	 */
	public TimeOfDay getEarliestEnd(int orderId) {

		TimeOfDay end = null;
		for (EmployeeEntry h : getEntries()) {
			for (PlanningEntry day : h.workItems) {
				if (day.category.getId() == orderId && day.type.equalsIgnoreCase("le")) {
					
					if (end == null) {
						end = day.startFrame.clone();
					}
					
					
					if (day.startFrame.getDecimalHours() < end.getDecimalHours()) {
						end = day.startFrame.clone();
					}
					
					if (day.isOvernight()&&!(end.getDecimalHours() >= day.startFrame.getDecimalHours())) {
						end = day.startFrame.clone();
					}
				}
			}

		}

		return end;
	}

	/**
	 * Starts from the entry context's date; the first overnight entry moves it to the next day
	 * plus its end hour in minutes, and any other entry pushes the time of day up to its end if
	 * later. Ends of 15:30 and 17:00 on a plain day give 17:00.
	 */
	public Date getEndTime() {
		buildEntryContext().getDate();
		Calendar c = Calendar.getInstance();
		c.setTime(buildEntryContext().getDate());
		boolean haveNight = false;

		for (EmployeeEntry h : getEntries()) {
			for (PlanningEntry day : h.workItems) {
				if (day.isOvernight()&&!haveNight) {

					c.add(Calendar.DAY_OF_YEAR, 1);
					c.add(Calendar.MINUTE, (int) (day.computeEndHour() * 60));
					haveNight = true;
				} else {
					if (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) < day.endFrame.getTotalMinutes()) {
						c.set(Calendar.HOUR_OF_DAY, day.endFrame.getHour());
						c.set(Calendar.MINUTE, day.endFrame.getMinute());
					}
				}
			}

		}

		return c.getTime();
	}

	/**
	 * Does nothing when either part is null; "A" onto "B" gives "A;B".
	 */
	public void	prependDescription(String value) {
		
		if (value!=null && description!=null) {
			description = value+";"+ description;
		}
	}

/**
 * The preset is applied before the order is built, so the new order sees the preset's work type,
 * sub-code and selection; the order then becomes current and per-order validation is switched on.
 */
public void	addOrder(ActivityHelper stundenErfassungDaten) {
try {
	applyPreset(stundenErfassungDaten);
	Activity2 existing = new Activity2(this, stundenErfassungDaten);
	orders.add(existing);
	autoValidate = true;
	existing.addObserver(this);
	currentOrderId= existing.id;
		
} catch (Exception e) {
	// A failure is logged only; an order added before the failure stays in the list.
	Log.e("bau-mobil", logPrefix + ", AddAuftrag:" + stundenErfassungDaten.toString()+","+e.getMessage());
}
	
}
	
	/**
	 * In planning mode this returns a new list each call, not the stored orders: one order per
	 * cost center found in employee and device hours, with its span and remark. Changing it
	 * changes nothing here. Otherwise the stored list is sorted in place and returned.
	 */
	public ValueList<Activity2> getOrders() {
		if (isOrderFlag()) {
			HourRecording detected = null;
			// Loads the stored recording for the same date and employee from the database, if one
			// exists, to borrow work type ids from it.
			int werkID = AppState.getDatabase().findPlanningId(recordDate, AppState.getSettings().getEmployeeId());
			if (werkID>0) {
				detected= new HourRecording(Integer.valueOf(werkID));
			}
			
	ValueList<Activity2> tmp = new ValueList<Activity2>(null);
		ArrayList<app.model.CostCenter> targetMap = getTargetsByFilter(ResourceFilter.MitarbeiterAndGeraete, null);
		for (app.model.CostCenter key : targetMap) {
			Activity2 a = new Activity2(this, buildEntryContext());
			
			a.start = key.getStart();
			a.end = key.getEnd();
			a.costCenterId = key.getId();
			a.label = key.getRemark();
		
			// A synthetic order takes the work type id of an unassigned stored order with the same
			// number, but only when that recording runs per-order validation.
			if (detected!=null&&detected.isAutoValidate()&&detected.getUnassignedOrders().size()>0) {
				Object foundOrder = detected.getUnassignedOrders().findByNumber(key.getId());
				if (foundOrder!=null) {
					a.workTypeId = ((Activity2) foundOrder).workTypeId;
				}
				
			}
		
			tmp.add(a);
			}
			
			Collections.sort(tmp, new Comparator<Activity2>() {

				@Override
				public int compare(Activity2 arg0, Activity2 arg1) {
					if (arg0.start==null && arg1.start==null) {
						return 0;
					}
					if (arg0.start==null) {
						return -1;
					}
					if (arg1.start==null) {
						return 1;
					}
					else {
						return arg0.start.getDecimalHours().compareTo(arg1.start.getDecimalHours());
					}
					
				}
			});
			return tmp;
		}
		else {
			sortOrders();
			return orders;
		}
		
		
	}

	/**
	 * An unknown id ends in the catch, and since currentOrderId is assigned last the current order
	 * stays unchanged.
	 */
	public void setOrder(int orderID) {
try {
	Activity2 fromDb = orders.findById(orderID);
	applyPreset(fromDb.createRequest());
	
		currentOrderId = fromDb.id;
}
catch (Exception e) {
	Log.e("bau-mobil", logPrefix + ", setAuftrag:" + String.valueOf(orderID)+","+e.getMessage());

}
	}

	/**
	 * Orders with an id of zero or less, which still wait for an id from onResult.
	 */
	public ValueList<Activity2> getUnassignedOrders() {
		ValueList<Activity2> tmp= new ValueList<Activity2>(this);
		for (Activity2 au : orders) {
			if (au.id<=0) {
				tmp.add(au);
			}
		}
		return tmp;
	}
	
	/**
	 * An order with a positive id takes entries stamped with its id; any other entry is also taken
	 * when its work type (any case), cost center and code equal the order's. The result is sorted
	 * by employee name ignoring case, then by start time.
	 */
	public ArrayList<PlanningEntry> getPositionsForOrder(final Activity2 order) { 
		ArrayList<PlanningEntry> tmp = new ArrayList<PlanningEntry>();
		for (EmployeeEntry h: entries) {
				
				
				for (PlanningEntry day : h.workItems) {
					if (order.id>0 && day.flags==order.id) {
						tmp.add(day);
					}
					
					else if (order.workTypeKey.equalsIgnoreCase(day.type)
							&& order.costCenterId==day.category.getId()  
									&& order.orderIndex==day.code	
							) {
						tmp.add(day);
					}
					
				}
				
		}
		
		Collections.sort(tmp, new Comparator<PlanningEntry>() {
			@Override
			public int  compare(PlanningEntry arg0, PlanningEntry arg1) {
				int i=0;
				try {
					// If a row cannot be found the exception is logged and the comparator returns
					// 0, leaving those two entries in any order.
					i=((EmployeeEntry)entries.findById(arg0.shiftIndex)).employeeName.compareToIgnoreCase(((EmployeeEntry)entries.findById(arg1.shiftIndex)).employeeName);
					if (i==0) {
						return arg0.startFrame.getDecimalHours().compareTo(arg1.startFrame.getDecimalHours());
					}
				} catch (Exception e) {
					Log.e("bau-mobil", logPrefix + ", Comparator<Stundenerfassung_MitarbeiterData" +e.getMessage());
				}
				 
			
				return i;
				
			}
		});
		return tmp;
	}

	/**
	 * The single & evaluates all three tests; the work type match is case-sensitive here, unlike
	 * getPositionsForOrder, and entries without a category are skipped.
	 */
	public ArrayList<PlanningEntry> getPositionsForCostCenter(final app.model.CostCenter cost) { 
		ArrayList<PlanningEntry> tmp = new ArrayList<PlanningEntry>();
		for (EmployeeEntry h: entries) {
				
				
				for (PlanningEntry day : h.workItems) {
					if (day.category!=null) {
							if  (day.category.getId()==cost.getId() & day.code==cost.getWorkType().code.code
								& day.type.equals(cost.getWorkType().key)) {
							tmp.add(day);
						}				
					}
					}
					
				}
				
		
		Collections.sort(tmp, new Comparator<PlanningEntry>() {
			@Override
			public int  compare(PlanningEntry arg0, PlanningEntry arg1) {
				// Here no exception is caught, so an entry whose shiftIndex has no employee row
				// makes the whole sort throw.
				int i = ((EmployeeEntry)entries.findById(arg0.shiftIndex)).employeeName.compareToIgnoreCase(((EmployeeEntry)entries.findById(arg1.shiftIndex)).employeeName);
				if (i==0) {
					return arg0.startFrame.getDecimalHours().compareTo(arg1.startFrame.getDecimalHours());
				}
				return i;
				
			}
		});
		return tmp;
	}
	
	/**
	 * Returns the first matching work type whose key is "le", with its code loaded from the entry;
	 * otherwise the one for the last matching entry, or null when none matches.
	 */
	public WorkType findHeaderForProject(int orderId, boolean  returnLe) {
		WorkType found = null;
		for (EmployeeEntry h: entries) {
				
				
				for (int i=0; i<h.workItems.size(); i++) {
					PlanningEntry day = h.workItems.get(i);
					if (day!=null && day.category!=null) {
						
					
						if (orderId==day.category.getId()) {
							found =  AppState.getDatabase().getWorkType(day.type);
							if (found!=null) {
								if (day.code>=0) {
									found.code= AppState.getDatabase().getCodeEntry(day.code);
								}
								
								if (found.key.equalsIgnoreCase("le")) {
									return found;
								}
								
							}
							
							 
						}
					}
				}
				
			
		}
		return found;
	}
	
	/**
	 * Each employee row appears once even when several of its entries use the cost center, checked
	 * through containsId.
	 */
	public ArrayList<EmployeeEntry> getOrdersForProject(int orderno) {
		
		ValueList<EmployeeEntry> values= new ValueList<EmployeeEntry>(null);
		for (EmployeeEntry h: entries) {
			for (PlanningEntry day : h.workItems) {
				if (day.category!=null &&day.category.getId()==orderno && !values.containsId(h.employeeId)) {
				values.add(h);	
				
				}
			}
			
			
		}
		
		return values;
	}
	
	/**
	 * Employee ids in order of first appearance; with tagAndArt, allowances booked on the project
	 * also count, so an employee with only an allowance there is included.
	 */
	public ArrayList<Integer> getEmployeeIdsForProject(int orderno,boolean tagAndArt) {
		
		
		ArrayList<Integer> values= new ArrayList<Integer>();
		for (EmployeeEntry h: entries) {
			for (PlanningEntry day : h.workItems) {
				if (day.category!=null && day.category.getId()==orderno && !values.contains(h.employeeId)) {
				values.add(h.employeeId);	
				
				}
			}
			
			if (tagAndArt) {
				
				for (Zulagenerfassung z : h.absences) {
					if (z.projectId ==orderno && !values.contains(h.employeeId)) {
						values.add(h.employeeId);	
						
						}
				}
				
			}
			
		}
		
		
		
		return values;
	}
	
	/**
	 * Distinct by work type and code: a header without a code covers every code of its type, and a
	 * missing pair is looked up in the database and added.
	 */
	public ArrayList<WorkType> getHeadersForProject(int orderno) {
		ArrayList<WorkType> items =new ArrayList<WorkType>();
		for (EmployeeEntry h: entries) {
				
				
				for (PlanningEntry day : h.workItems) {
					
					if (day.category!=null && day.category.getId()==orderno) {
						boolean have = false;
						for (WorkType header : items) {
							
							
								
								if (header.key.equalsIgnoreCase(day.type)
										&& (header.code==null || header.code.code==day.code) ) {
									have=true;
								}
							
							else if (header.key.equalsIgnoreCase(day.type)
									&&(header.code!=null &&  header.code.code==day.code) ) {
								have=true;
							}
								
						}
						
						
						if (!have) {
							WorkType wa = AppState.getDatabase().getWorkType(day.type);
							wa.code= AppState.getDatabase().getCodeEntry(day.code);
							items.add(wa);
							
							
						
						}
						
					}
				}
				
		}
		
		
		return items;
	}

	
	public ValueList<DeviceTimesheet> getDeviceEntries() {
		return devices;
	}

	/**
	 * Returns the same list as getDeviceEntries.
	 */
	public ValueList<DeviceTimesheet> getDevices() {
		return devices;
	}


	/**
	 * Devices whose master record is missing or marked inactive, collected in a new list.
	 */
	public ValueList<DeviceTimesheet> getDevicesNotInStock() {
		ValueList<DeviceTimesheet> ret= new ValueList<DeviceTimesheet>(this);
		for (DeviceTimesheet dv : devices) {
				CostCenter k = AppState.getDatabase().getDevice(dv.deviceId);
				if (k == null || !k.active) {
					ret.add(dv);
				}
				
				
			
		}
		return ret;
	}

	
	/**
	 * Note the crossed names: this returns the Assignment list held in containers, while
	 * getVehicleAssignments returns the remark list held in vehicles.
	 */
	public ValueList<Assignment> getVehicles() {
		return containers;
	}

	public ValueList<PlanningRemark> getVehicleAssignments() {
		return vehicles;
	}

	/**
	 * An assignment is added once per order it matches, so it can appear twice if two orders share
	 * its cost center and id.
	 */
	public ValueList<Assignment> getVehicleListForOrders(ValueList<Activity2> auftragListe) {
		ValueList<Assignment> result = new ValueList<Assignment>(null);
		for (Assignment f : containers) {
			for (Activity2 a : auftragListe) {
				if (a.costCenterId == f.costCenter.getId() && a.id == f.orderId) {
					result.add(f);
				}
			}

		}
		return result;
	}
	
	
	public ValueList<Assignment> getVehiclesForOrder(final Activity2 o) {
		
		
		 ValueList<Assignment> result = new ValueList<Assignment>(null);
		for (Assignment f :containers) {
			Activity2 a=  o;
			if (a.id == f.orderId && a.costCenterId == f.costCenter.getId()) {
				result.add(f);
			}
			
		}
		return result;
	}
	
	
	
	/**
	 * Only references whose archived flag is set are handled. "GE" references find or create a
	 * device timesheet by number and add an entry when its slot equals the reference's project id;
	 * "FA" references add a vehicle assignment unless one already exists. The return value counts
	 * entries and assignments added; devices are re-sorted at the end.
	 */
	public int addVehicleContainers(ArrayList<ProjectRef> _containers,Assignment e, Activity2 order) {
		int c=0;
		for (ProjectRef header : _containers) {
			if (!header.archived) {
				continue;
			}
			if (header.code.equals("GE")) {
				try {
					DeviceTimesheet device = findDevice(header.number);
					if (device==null) {
						device = new DeviceTimesheet(header.number, header.projectId);
						devices.add(device);
					}
					
					if (device.slot==header.projectId.intValue()) {
						c++;
						device.addEntry(order,header,e, buildEntryContext());
					}
				} catch (Exception e2) {
					Log.e("bau-mobil", logPrefix +  "AddContainerList Ger\u00e4t:" + e2.getMessage());
				}
			}
			else if (header.code.equals("FA")) {
					try {
						// Without an order the assignment goes to the passed assignment's cost
						// center; with one it goes to the entry context's cost center and is
						// stamped with the order id.
						if (order==null) {
							if (hasVehicleAssigned(header.number, e.costCenter.getId())){
								continue;
							}
							Assignment cont = new Assignment(header.number.intValue(),header.projectId.intValue(), e.costCenter);
							containers.add(cont);
						}
						else {
							Assignment exFa = findVehicleEntry(header.number, order);
							if (exFa!=null) {
								continue;
							}
							Assignment cont = new Assignment(header.number.intValue(),header.projectId.intValue(), buildEntryContext().getCostCenter());
							cont.orderId = order.id;
							containers.add(cont);
						}
						
						
						c++;
					} catch (Exception e2) {
						Log.e("bau-mobil", logPrefix + "AddContainerList Fahrzeug:" + e2.getMessage());
					}
			
			}
		
		}
		try {
			sortDevices();
		} catch (Exception e2) {
			Log.e("bau-mobil", logPrefix +  " SortGeraete:" + e2.getMessage());
		}
		
		
		return c;
	}

	/**
	 * Same scheme as addVehicleContainers, but "GE" references copy the entries of the given
	 * timesheet, and "FA" references without an order add one assignment per time entry's cost
	 * center, each counted.
	 */
	public int addDeviceContainers(ArrayList<ProjectRef> _containers,DeviceTimesheet dts, Activity2 order) {
		int c=0;
		for (ProjectRef header : _containers) {
			if (!header.archived) {
				continue;
			}
			if (header.code.equals("GE")) { 
				try {
				DeviceTimesheet device = findDevice(header.number);
				if (device==null) {
					device= new DeviceTimesheet(header.number, header.projectId);
					devices.add(device);
				}
				
				if (device.slot==header.projectId.intValue()) {
					c++;
					device.copyEntries(order,header,dts, buildEntryContext());
				}
				} catch (Exception e2) {
					Log.e("bau-mobil", logPrefix +  "AddContainerList Gerät:" + e2.getMessage());
				}
			}
			
			else if (header.code.equals("FA")) {
				try {
					
					if (order==null) {
						for (TimeEntry e:dts.entries) {
							if (hasVehicleAssigned(header.number, e.worker.getId())){
								continue;
							}
							Assignment cont = new Assignment(header.number.intValue(),header.projectId.intValue(), e.worker);
							containers.add(cont);
							c++;
						}
						
						
					}
					else {
						Assignment exFa = findVehicleEntry(header.number, order);
						if (exFa==null) {
							Assignment cont = new Assignment(header.number.intValue(),header.projectId.intValue(), buildEntryContext().getCostCenter());
							cont.orderId = order.id;
							containers.add(cont);
							c++;
						}
						
					}
					
				} catch (Exception e2) {
					Log.e("bau-mobil", logPrefix +  "AddContainerList Fahrzeug:" + e2.getMessage());
				}
				}
		
		}
		try {
			sortDevices();
		} catch (Exception e2) {
			Log.e("bau-mobil", logPrefix +  " SortGeraete:" + e2.getMessage());
		}
		
		return c;
	}

	/**
	 * Does nothing unless the server supports container cost centers: both id lists stay empty and
	 * 0 is returned. With an order only its devices and vehicles are booked, without one all of
	 * them; the count sums what the add methods report.
	 */
	public int bookContainers(Activity2 order) {
		int count = 0;
		try {
			ArrayList<Integer> deviceIds = new ArrayList<Integer>();
			ArrayList<Integer> vehicleIds = new ArrayList<Integer>();
			if (AppState.getSettings().isServerSupportContainerKst()) {
				if (order != null) {
					deviceIds = getEmployeeIdsForOrder(order);
					vehicleIds = getContainerIdsForOrder(order);
				} else {
					deviceIds = getDeviceEntries().collectIds();
					vehicleIds = getContainerIds();
				}
			}
			count = 0;
			for (Integer deviceId : deviceIds) {
				int id = deviceId.intValue();
				CostCenter device = AppState.getDatabase().getCostCenter(id, "GE");
				ValueList<ProjectRef> refs = AppState.getDatabase().getContainers(device, 0);
				// A device with no timesheet here is skipped even if the database returned
				// container references for it.
				DeviceTimesheet dts = findDevice(id);
				if (dts != null) {
					count += addDeviceContainers(refs, dts, order);
				}
			}
			for (Integer vehicleId : vehicleIds) {
				int id = vehicleId;
				CostCenter vehicle = AppState.getDatabase().getCostCenter(id, "FA");
				ValueList<ProjectRef> refs = AppState.getDatabase().getContainers(vehicle, 0);
				for (Assignment a : order == null ? getVehicleEntriesList(id) : getVehicleEntriesForOrder(id, order)) {
					count += addVehicleContainers(refs, a, order);
				}
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + "BookContainer:" + e.getMessage());
		}
		return count;
	}

/**
 * Reads the shared AppState.recording, not this instance: with per-order validation the current
 * order's ids, otherwise the ids of rows passing a filter whose id is Integer.MIN_VALUE, the value
 * updateEntries also treats specially.
 */
public ArrayList<Integer> getDeviceIds() {
	ArrayList<Integer> devices=new ArrayList<Integer>();
	if (AppState.recording.isAutoValidate()) {
		devices = AppState.recording.getCurrentOrder().ids;
	}else {
		devices = AppState.recording.getEntries().filterBy(new CostCenter(Integer.valueOf(Integer.MIN_VALUE))).collectIds();
	}
	return devices;
}

	/**
	 * Timesheets holding an entry for any given order and its cost center, each added once.
	 */
	public ValueList<DeviceTimesheet> getDevicesForOrders(ValueList<Activity2> auftraege) {
		ValueList<DeviceTimesheet> devs = new ValueList<DeviceTimesheet>(null);
		for (Activity2 key : auftraege) {

				for (DeviceTimesheet e : devices) {
					for (TimeEntry m : e.entries) {

						if ((m.sourceId == key.id && m.worker.getId() == key.costCenterId)) {

							if (!devs.contains(e)) {
								devs.add(e);
							}
						}
					}
				}
		}
		return devs;
	}

	
	/**
	 * Sorting first means any call reorders the devices list, so positions taken before the call,
	 * as used by nextDeviceIndex, may no longer match.
	 */
	public DeviceTimesheet findDevice(int deviceNo) {
		sortDevices();
		for (DeviceTimesheet g: devices) {
			if (g.deviceId==deviceNo) {
				return g;
			}
		}
		return null;
	}
	
	public Assignment findVehicleEntry(int vehicleId,Activity2 order) {
		
		for (Assignment e: containers) {
			if ( e.orderId==vehicleId &&order.id == e.orderId &&  order.costCenterId ==  e.costCenter.getId()) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Despite the name it returns device ids: those of timesheets with a time entry for the order
	 * and its cost center.
	 */
	public ArrayList<Integer> getEmployeeIdsForOrder(Activity2 o1) {
		sortDevices();
		ArrayList<Integer> g = new ArrayList<Integer>();
		for (DeviceTimesheet h :getDevices()) {
			for (TimeEntry m : h.entries) {

				if ((m.sourceId == o1.id && m.worker.getId() == o1.costCenterId)) {
					if (!g.contains(h.deviceId)) {
						g.add(h.deviceId);
					}
				}
			}
		}

		return g;
	}
	
public boolean isOrderPresent(int key) {
	return orders.containsId(key);
}


	public boolean hasVehicleList() {
		return vehicles != null && vehicles.size() > 0;
	}

	/**
	 * The vehicle master record is looked up by the assignment's orderId field; missing or
	 * inactive ones are returned.
	 */
	public ValueList<Assignment> getContainersNotInStock() {
		ValueList<Assignment> ret= new ValueList<Assignment>(this);
		for (Assignment dv : containers) {
				CostCenter k = AppState.getDatabase().getVehicle(dv.orderId);
				if (k == null || !k.active) {
					ret.add(dv);
				}
				
				
			
		}
		return ret;
	}

	/**
	 * True when an assignment carries the vehicle id in orderId and belongs to the cost center;
	 * assignments without a cost center never match.
	 */
	public boolean hasVehicleAssigned(int vehicleId, int costCenterId) {
		ArrayList<Assignment> allAssignements = getVehicles();
		Iterator<Assignment> fIter = allAssignements.iterator();
	

		while (fIter.hasNext()) {

			Assignment f = (Assignment) fIter.next();

			if ((f.orderId == vehicleId && f.costCenter!=null &&  f.costCenter.getId() == costCenterId)) {

				return true;
			}

		}

		return false;
	}
	/**
	 * Ids of employees with at least one planning entry; rows without entries are left out.
	 */
	public ArrayList<Integer> getEmployeeIds() {

		ArrayList<Integer> workers = new ArrayList<Integer>();
		Iterator<EmployeeEntry> pIter = entries.iterator();

		while (pIter.hasNext()) {

			EmployeeEntry entry = pIter.next();

			if (entry.workItems.size() > 0) {
				workers.add(entry.employeeId);
			}

		}

		return workers;
	}
	/**
	 * Despite the name it returns cost-center ids taken from employee and device hours.
	 */
	public ArrayList<Integer> getEmployeeIdsInUse() {
		
	
		ArrayList<Integer> cl = getTargetsByFilter(ResourceFilter.MitarbeiterAndGeraete, null).collectIds();
		
		
		return cl;
	}

	public ArrayList<Integer> getAllIds() {
		
		return  collectIds(0, getEntries().collectIds(),false);
	}
	public ArrayList<Integer> getTimesForEmployees() {
		return  collectIds(0, getEntries().collectIds(),true);
	}
	/**
	 * Collects distinct cost-center ids from the work items of the listed employees, starting at
	 * startIndex. With hourly set, ids of zero or less and work types labelled "n" are skipped.
	 * Allowance projects are added when the settings allow allowances without hours, whatever
	 * hourly says.
	 */
	public ArrayList<Integer> collectIds(int startIndex, ArrayList<Integer> employeeIds, boolean hourly) {

		ArrayList<Integer> workers = new ArrayList<Integer>();
		Iterator<EmployeeEntry> pIter = entries.iterator();
		WorkType wrd_BauVorhaben = null;
		while (pIter.hasNext()) {

			EmployeeEntry entry = pIter.next();
			if (employeeIds.contains(entry.employeeId)) {
				for (int z = startIndex; z < entry.workItems.size(); z++) {
					PlanningEntry sse = (PlanningEntry) entry.workItems.get(z);
					if (sse != null && !workers.contains(sse.category.getId())) {
						
						if (hourly) {
							// The last work type lookup is reused while consecutive entries share
							// the same type, saving a database query per entry.
							if (wrd_BauVorhaben == null || !wrd_BauVorhaben.key.equalsIgnoreCase(sse.type)) {
								wrd_BauVorhaben = AppState.getDatabase().getWorkType(sse.type);
							}
							
							
							if (!wrd_BauVorhaben.label.equalsIgnoreCase("n") && sse.category.getId()>0) {
								workers.add(sse.category.getId());
							}
							
						}else {
							workers.add(sse.category.getId());
						}
						
					}
				}
				if (AppState.getSettings().isZulagenOhneStunden()) {
					for (Zulagenerfassung zz : entry.absences) {
						if (!workers.contains(zz.projectId)) {
							workers.add(zz.projectId);
						}
					}
				}
			}

		}

		return workers;
	}

	/**
	 * Like collectIds with hourly set, but keeps only work types labelled "B"; the work type
	 * lookup happens before the null check on the entry.
	 */
	public ArrayList<Integer> getBauProjectIds(int startIndex, ArrayList<Integer> employeeIds) {
		ArrayList<Integer> projects = new ArrayList<Integer>();
		WorkType workType = null;
		for (EmployeeEntry h : entries) {
			if (employeeIds.contains(h.employeeId)) {
				for (int z = startIndex; z < h.workItems.size(); z++) {
					PlanningEntry day = h.workItems.get(z);
					if (workType == null || !workType.key.equalsIgnoreCase(day.type)) {
						workType = AppState.getDatabase().getWorkType(day.type);
					}
					if (day != null && !projects.contains(day.category.getId()) && workType.label.equalsIgnoreCase("B")
							&& day.category.getId() > 0) {
						projects.add(day.category.getId());
					}
				}
			}
		}
		return projects;
	}

	
	/**
	 * Prunes, in this order, allowances on projects an employee has no hours on, device entries,
	 * work sessions, vehicle assignments and location entries whose cost center is not among those
	 * in use. The count includes emptied timesheets but not removed vehicle assignments; any
	 * exception is logged and the partial count returned.
	 */
	public int removeUnusedProjects() {
		int removed = 0;
		try {
			// The set in use is taken once, before pruning, so removals in this run do not change
			// what counts as used.
			ArrayList<Integer> idsInUse = getEmployeeIdsInUse();
			for (Integer i : entries.collectIds()) {
				if (removeUsedForZulagen(i)) {
					removed++;
				}
			}
			
			ArrayList<DeviceTimesheet> removeTimes = new ArrayList<DeviceTimesheet>();
			for (DeviceTimesheet sv :getDevices()) {
				ArrayList<TimeEntry> remove2 = new ArrayList<TimeEntry>();
				for (TimeEntry e2 : sv.entries) {
					if (!idsInUse.contains(e2.worker.getId())) {
						remove2.add(e2);
					}
				}
				// A timesheet left empty is dropped too: two unused entries in one timesheet add 2
				// plus 1 for the timesheet.
				if (remove2.size() > 0) {
					sv.entries.removeAll(remove2);
					if (sv.entries.size() == 0) {
						removeTimes.add(sv);
					}

				}
				removed += remove2.size();

			}
			removed += removeTimes.size();
			getDevices().removeAll(removeTimes);

			ArrayList<WorkSession> it2 = new ArrayList<WorkSession>();
			for (WorkSession wse : costCenters) {

				if (!idsInUse.contains(wse.groupId)) {
					it2.add(wse);
				}
			}

			if (it2.size() > 0) {
				removed += it2.size();
				costCenters.removeAll(it2);
			}
			ArrayList<Assignment> removeFa = new ArrayList<Assignment>();

			for (Assignment p1 : containers) {

				if (p1.costCenter != null && !idsInUse.contains(p1.costCenter.getId())) {
					
					removeFa.add(p1);
					
				}

			}

			if (removeFa.size() > 0) {
				containers.removeAll(removeFa);
			}
			ArrayList<LocationEntry> removeSchotterung = new ArrayList<LocationEntry>();

			for (LocationEntry p3 : assignments) {

				if (!idsInUse.contains(p3.kind)) {

					removeSchotterung.add(p3);
				}

			}

			if (removeSchotterung.size() > 0) {
				removed += removeSchotterung.size();
				assignments.removeAll(removeSchotterung);
			}
			
		}
		catch (Exception ez) {
			Log.e("bau-mobil", logPrefix + "RemoveBauvorhabenNotUsed:" + ez.getMessage());
		}

		return removed;
	}
	
	
	/**
	 * Takes the hourly flag of the device at position elementNo and scans deviceIds forward for
	 * the first device whose flag differs. Flags [T, T, F] from 0 give 2; with no change,
	 * deviceIds.size() is returned.
	 */
	public int nextDeviceIndex(int elementNo,ArrayList<Integer> deviceIds) {
	boolean time = devices.get(elementNo).hourly;
	int mindex = elementNo;
	do {
		mindex++;
		if (mindex >= deviceIds.size()) {
			return deviceIds.size();
		}
	} while (devices.findById(deviceIds.get(mindex)).hourly == time);
		return mindex;
	
	}
	/**
	 * Scans backward only down to index 1, so index 0 is never tested and 0 is also what a missing
	 * change returns; flags [F, T, T] from 2 give 0.
	 */
	public int previousDeviceIndex(int elementNo,ArrayList<Integer> deviceIds) {
		boolean time = devices.get(elementNo).hourly;
		int mindex =0;
		for (int i=elementNo-1; i>0;i--) {
			DeviceTimesheet md = devices.findById(deviceIds.get(i));
			if (md.hourly!=time) {
				mindex=i; 
				break;
			}
		}
	
			return mindex; 
		
		}
	

	/**
	 * Removes an employee's allowances on projects missing from that employee's hourly cost
	 * centers; true if anything was removed, and errors are logged and give false.
	 */
	public boolean removeUsedForZulagen(int employeeId) {
      boolean ret = false;
	try {
		ArrayList<Integer> h= new ArrayList<Integer>();
	h.add(employeeId);
ArrayList<Integer> cl=	collectIds(0,h,true);

		

		Iterator<EmployeeEntry> pIter = entries.iterator();

		while (pIter.hasNext()) {

			EmployeeEntry entry = pIter.next();

			if (entry.employeeId==employeeId) {
				ArrayList<Zulagenerfassung> removeZulagen = new ArrayList<Zulagenerfassung>();
				for (Zulagenerfassung zg : entry.absences) {
					if (!cl.contains(zg.projectId)) {
						removeZulagen.add(zg);
						
					}
				}
				
				if (removeZulagen.size() > 0) {
					entry.absences.removeAll(removeZulagen);
					ret = true;
				}
			}

		}
	} catch (Exception e) {
		Log.e("bau-mobil", logPrefix + "removeBauvorhabenUsedForZulagen:"+e.getMessage());
	}
	return ret;
	}
	/**
	 * Removes, from every employee, the shift segments whose rank is not among the given ids.
	 */
	public void removeUnlisted(ArrayList<Integer> serviceTypeIds) {
		
	
		Iterator<EmployeeEntry> pIter = entries.iterator();

		while (pIter.hasNext()) {

			EmployeeEntry entry = pIter.next();
			ValueList<ShiftSegment> removeBvList = new ValueList<ShiftSegment>(this);
			
				for (ShiftSegment sbIter : entry.observers2) {

					if (!serviceTypeIds.contains(sbIter.rank)) {
						removeBvList.add(sbIter);
					}
				}
			

			if (removeBvList.size() > 0) {
				
				entry.observers2.removeAll(removeBvList);
			}

		}

	
	}

	public boolean hasBauProject() {

		// Record type 2 in the settings answers true without looking at any entry.
		if (AppState.getSettings().getRecordType() == 2) {
			return true;
		}
		
		Iterator<EmployeeEntry> pIter = entries.iterator();

		while (pIter.hasNext()) {
			EmployeeEntry entry = pIter.next();
			Iterator<PlanningEntry> pIter1 = entry.workItems.iterator();
			while (pIter1.hasNext()) {

				PlanningEntry sse = (PlanningEntry) pIter1.next();
				WorkType wt = AppState.getDatabase().getWorkType(sse.type);

				if (wt != null && wt.label.equals("B")) {
					return true;

				}

			}

		}
		return false;
	}

	
	/**
	 * Replaces the entries of each selected device with copies of the template timesheet's
	 * entries. Hourly devices get plain copies; the others get default start and end times from
	 * settings, or those of the planning entry the template entry points at. Exceptions are logged
	 * and rethrown.
	 */
	public boolean distributeDeviceBlocks(ArrayList<Integer> selectedDevices, DeviceTimesheet sr) throws CloneNotSupportedException {

		try {
			ArrayList<DeviceTimesheet> devices =getDevices();

			Iterator<DeviceTimesheet> cIter =  devices.iterator();

			while (cIter.hasNext()) {
				DeviceTimesheet d =  cIter.next();

				if (selectedDevices.contains(d.deviceId)) {
					// With per-order validation, entries of other orders survive and only template
					// entries of the current order are copied; otherwise the device is cleared
					// first and all entries are copied.
					if (AppState.recording.isAutoValidate()) {
						
						ArrayList<TimeEntry> ves= new ArrayList<TimeEntry>();
						for (TimeEntry e2 : d.entries) {
							if (e2.sourceId!= AppState.recording.getCurrentOrderId()) {
								ves.add(e2);
							}
						}
						
d.entries.clear();
d.entries.addAll(ves);

					}
					else {
						d.entries.clear();
					}

					d.rowId = 1;

					Iterator<TimeEntry> srIter = sr.entries.iterator();

					while (srIter.hasNext()) {
						TimeEntry ero = (TimeEntry) srIter.next();
						if (AppState.recording.isAutoValidate()&&ero.sourceId!= AppState.recording.getCurrentOrderId()) {
							continue;
						}
						if (d.hourly) {
							TimeEntry v = ero.copyWithRank(d.deviceId);
							d.entries.add(v);
						} else {
							TimeEntry v = ero.copyWithRank(d.deviceId);
							if (d.mode>=8) {
								v.manual=false;
							}
							v.startTime=AppState.getSettings().getStartTime().clone();
							v.endTime= AppState.getSettings().getEndTime().clone();
							if (ero.shiftCount>0) {
								
								// The template entry's shiftCount names the employee row and its
								// entryId the position whose times are used; if several entries
								// share that position, the last one wins.
								EmployeeEntry m  =(EmployeeEntry)getEntries().findById(ero.shiftCount);
								Iterator<PlanningEntry> mIter = m.workItems.iterator();

								while (mIter.hasNext()) {
									PlanningEntry sbd = mIter.next();

									if (sbd.position ==ero.entryId) {
										v.startTime=sbd.startFrame.clone();
										v.endTime=sbd.endFrame.clone();
									}
								}
							}
							

							d.entries.add(v);
						}
					}
				}
			}
			return true;

		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + ", DistributeGeraeteBloecke:" + e.getLocalizedMessage());
			throw e;
		}

	}


	/**
	 * Time entries of all devices that belong to the order and its cost center, sorted by
	 * EntryComparator over the device list.
	 */
	public ArrayList<TimeEntry> getEmployeeAssignments(final Activity2 order) {
		AppState.getSettings().isSortGeraetByNumber();
		ArrayList<TimeEntry> result = new ArrayList<TimeEntry>();
			for (DeviceTimesheet a : devices) {
				for (TimeEntry m : a.entries) {
					if (m.sourceId == order.id && m.worker.getId()==order.costCenterId) {
						result.add(m);
					}
				}

			}

			Collections.sort(result, new EntryComparator(devices));
			
		return result;
	}

	/**
	 * Every device time entry booked on the cost center, whatever its order; entries without a
	 * cost center are skipped.
	 */
	public ArrayList<TimeEntry> getDeviceAssignments(final app.model.CostCenter  d) {
		AppState.getSettings().isSortGeraetByNumber();
		
				ArrayList<TimeEntry> result = new ArrayList<TimeEntry>();
				for (DeviceTimesheet a : getDevices()) {
					for (TimeEntry m : a.entries) {
						if (m.worker!=null && m.worker.getId() == d.getId()) {
							result.add(m);
						}
					}

				}

				Collections.sort(result, new EntryComparator(devices));
				
			return result;
		}
	
	
	/**
	 * Validation and the span update run before the upload so the stored orders carry current
	 * employees and times. A second call while a save runs returns false without saving, and the
	 * finally block clears the flag after every call.
	 */
	public boolean  saveWithLock() {
		boolean success = true;
		try {
			if (!saving) {
				saving=true;
			validateCurrentOrder();
			updateOrderData(currentOrderId);
				success = new StundenErfassungUploader(this).saveAll();
			}
			else {
				Log.e("bau-mobil", logPrefix + " Save Lock detected!");
				success=false;	
			}
			
		} catch (SQLException sqle) {
			Log.e("bau-mobil", logPrefix + " SQLException on save :" + sqle.getLocalizedMessage());
			return false;
		} catch (Exception e2) {
			Log.e("bau-mobil", logPrefix + " Exception on save:" + e2.getLocalizedMessage());
			return false;
		}
		finally {
			saving=false;
		
		}
		return success;
	}


	
	/**
	 * Takes the preset's date as given, without truncating it, and attaches listeners to fresh
	 * lists.
	 */
	public HourRecording(ActivityHelper sourceEntry) {
		super();
		applyPreset(sourceEntry);
		this.recordDate = sourceEntry.getDate();
		employeeCount = AppState.getSettings().getEmployeeId();
		Log.d("bau-mobil", logPrefix + " " + "StundenErfassung Constructor 4 set Date:" + formatRecordDate());

		initLists();
	}

	/**
	 * Uses -1 as the code when no sub-code is set; the record date and the selection are passed as
	 * they stand.
	 */
	public ActivityHelper buildEntryContext() {
		
		
		if (workArea!=null) {
			return new ActivityHelper(employeeCount, getSelectionX(), getProjectHeader().key, workArea.code, recordDate,1);	
		}
				return new ActivityHelper(employeeCount, getSelectionX(), getProjectHeader().key, -1, recordDate,1);
	}

	
	/**
	 * If the work type lookup fails, project stays null, nothing else is chosen and selection
	 * stays null. Otherwise labels choose the selection: "B" a building by the preset's cost
	 * center, "N" a building by the work type's level, labels other than "G" and "K" a
	 * placeholder, and "G" or "K" a device or vehicle by kind "GE" or "FA".
	 */
	public HourRecording(Date date,SettingsStore s, ActivityHelper stundenErfassungDaten) {
		super();
		try {
			this.project = AppState.getDatabase().getWorkType(stundenErfassungDaten.getWorkTypeCode());
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
		}
		setRecordDate(date);

		setEmployeeCount(AppState.getSettings().getEmployeeId());
		if (project!=null&&project.label != null) {
			
			// matches needs the whole string, so only the key "sw" in any case loads the preset's
			// sub-code; any other key gets an empty sub-code.
			if (project.key.toLowerCase().matches("sw")) {
				workArea = AppState.getDatabase().getCodeEntry(stundenErfassungDaten.getSw());

			} else {
				workArea = new CodeEntry();

			}

			
			if (project.label.matches("B")) {
				this.setSelection(AppState.getDatabase().getBuilding(stundenErfassungDaten.getCostCenter().getId()));

			} else if (project.label.matches("N")) {
				setSelection(AppState.getDatabase().getBuilding(project.level));

			} else if (!project.label.matches("G") && !project.label.matches("K")) {
				setSelectionJ(new CostCenter(-1,""));

			} else {
				
			if (stundenErfassungDaten.getCostCenter()!=null &&	stundenErfassungDaten.getCostCenter().kind.matches("GE")) {
				setSelectionVorl(AppState.getDatabase().getDevice(stundenErfassungDaten.getCostCenter().getId()));
				
				}
			if (stundenErfassungDaten.getCostCenter()!=null &&	stundenErfassungDaten.getCostCenter().kind.matches("FA")) {
				setSelectionRef(AppState.getDatabase().getVehicle(stundenErfassungDaten.getCostCenter().getId()));
				
				}

			}

		}

		initLists();
	}
	
	/**
	 * Planning record for a date and employee: the lists get no listeners, the date is kept as
	 * given, and the stored planning is loaded only when the database finds one for that date.
	 */
	public HourRecording(Date date,int le) {
		super();
		planningOnly=true;
		this.project =new WorkType();
selection=new CostCenter(-1,"");
		recordDate=date;
		Log.d("bau-mobil", logPrefix + " " + "StundenErfassung Constructor 5 (planung) set Date:" + formatRecordDate());
		employeeCount =le;
		entries = new ValueList<EmployeeEntry>(this);
		devices = new ValueList<DeviceTimesheet>(this);
		containers = new ValueList<Assignment>(this);
		vehicles= new ValueList<PlanningRemark>(this);
		assignments = new ValueList<LocationEntry>(this);
		costCenters = new ValueList<WorkSession>(this);
		extras = new ValueList<Werkstattauftrag>(this);
		orders = new ValueList<Activity2>(this);
		// read the planning of this day
		int key = AppState.getDatabase().findPlanningId(date, le);
		if (key>0) {
			new PlanungDataReader(this, key).load();
		}
		
	}

	/**
	 * Loads a stored recording by id; listeners are attached after the reader has filled the
	 * lists, so rows added while loading do not reach onResult. A failure is logged and leaves the
	 * record partly filled and without listeners.
	 */
	public HourRecording(Integer recordingId) {
		try {
			entries = new ValueList<EmployeeEntry>(this);
			devices = new ValueList<DeviceTimesheet>(this);
			containers = new ValueList<Assignment>(this);
			vehicles = new ValueList<PlanningRemark>(this);
			assignments = new ValueList<LocationEntry>(this);
			costCenters = new ValueList<WorkSession>(this);
			extras = new ValueList<Werkstattauftrag>(this);
			orders = new ValueList<Activity2>(this);
			TimeRecordReader reader = new ErfassungDataReader(this, recordingId);
			Log.d("bau-mobil", logPrefix + " StundenErfassung Constructor 6 (before ReadAll) set Date:" + formatRecordDate());
			reader.load();
			Log.d("bau-mobil", logPrefix + " StundenErfassung Constructor 6 (after ReadAll) set Date:" + formatRecordDate());
			addListeners();
		} catch (SQLException e) {
			Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
		}
	}

	public HourRecording(Integer recordingId, Boolean copy) {
		try {
			entries = new ValueList<EmployeeEntry>(this);
			devices = new ValueList<DeviceTimesheet>(this);
			containers = new ValueList<Assignment>(this);
			vehicles = new ValueList<PlanningRemark>(this);
			assignments = new ValueList<LocationEntry>(this);
			costCenters = new ValueList<WorkSession>(this);
			extras = new ValueList<Werkstattauftrag>(this);
			orders = new ValueList<Activity2>(this);
			recordCopy = copy;
			TimeRecordReader reader = new ErfassungDataReader(this, recordingId);
			Log.d("bau-mobil", logPrefix + " StundenErfassung Constructor 6 (before ReadAll) set Date:" + formatRecordDate());
			reader.load();
			Log.d("bau-mobil", logPrefix + " StundenErfassung Constructor 6 (after ReadAll) set Date:" + formatRecordDate());
			addListeners();
		} catch (SQLException e) {
			Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
		}
	}

	/**
	 * Chooses between the planning and the recording reader, and attaches listeners only on
	 * request.
	 */
	public HourRecording(Integer recordingId, boolean withListeners, boolean planning) {
		try {
			planningOnly = planning;
			entries = new ValueList<EmployeeEntry>(this);
			devices = new ValueList<DeviceTimesheet>(this);
			containers = new ValueList<Assignment>(this);
			vehicles = new ValueList<PlanningRemark>(this);
			assignments = new ValueList<LocationEntry>(this);
			costCenters = new ValueList<WorkSession>(this);
			extras = new ValueList<Werkstattauftrag>(this);
			orders = new ValueList<Activity2>(this);
			if (planningOnly) {
				new PlanungDataReader(this, recordingId).load();
			} else {
				TimeRecordReader reader = new ErfassungDataReader(this, recordingId);
				Log.d("bau-mobil", logPrefix + " StundenErfassung Constructor 7 (before ReadAll) set Date:" + formatRecordDate());
				reader.load();
				Log.d("bau-mobil", logPrefix + " StundenErfassung Constructor 7 (after ReadAll) set Date:" + formatRecordDate());
			}
			if (withListeners) {
				addListeners();
			}
		} catch (SQLException e) {
			Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + e.getLocalizedMessage());
		}
	}

	private void addListeners() {
		entries.addListener(this);
		devices.addListener(this);
		containers.addListener(this);
		vehicles.addListener(this);
		assignments.addListener(this);
		costCenters.addListener(this);
		extras.addListener(this);
		orders.addListener(this);
	}
	

	/**
	 * Replaces work type, sub-code and selection from the preset without checking them; the type
	 * tests that follow have empty branches.
	 */
	public void applyPreset(ActivityHelper stundenErfassungDaten) {
		this.project = AppState.getDatabase().getWorkType(stundenErfassungDaten.getWorkTypeCode());
		this.workArea = AppState.getDatabase().getCodeEntry(stundenErfassungDaten.getSw());
		this.selection = stundenErfassungDaten.getCostCenter();
		Log.d("bau-mobil", logPrefix + "" + "setVoreinstellungen");
		if (selection instanceof Building || selection instanceof GeContent) {
		} else if (selection instanceof StationInfo) {
		} else {

		}


	}

	
	/**
	 * Works only with per-order validation. First, each entry not matching the current order is
	 * attached to a covering order or a new one, and its employee recorded. Then each order's
	 * employee list is rebuilt from entries stamped with its id and matching type, cost center and
	 * code, and an order left without employees gets workTypeId -99.
	 */
	public void validateCurrentOrder() {
		try {
			if (autoValidate) {
				
				// Without a current order the first comparison throws, and the catch ends the
				// whole validation with nothing rebuilt.
				Activity2 current = getCurrentOrder();
			
				for (EmployeeEntry h : getEntries()) {
						for (PlanningEntry day: h.workItems) {
							if (current.costCenterId == day.category.getId() && current.workTypeKey.equalsIgnoreCase(day.type)&&
									current.orderIndex==day.code
									) {
								
							}
							else {
							Activity2 existing = findOrCreateOrder(day);
							
							if (!existing.ids.contains(h.employeeId)) {
								existing.ids.add(h.employeeId);
							}
							updateOrderData(existing.id);
							}
						}
				
				}
				for (Activity2 order : getOrders()) {
				
					order.ids = new ArrayList<Integer>();
					for (EmployeeEntry h : getEntries()) {
						
						for (PlanningEntry day: h.workItems) {
							
							if (day.flags ==order.id
									&& day.type.equalsIgnoreCase(order.workTypeKey) &&
									day.category.getId() == order.costCenterId && day.code ==order.orderIndex
									){
								
								if (!order.ids.contains(h.employeeId)) {
									
									order.ids.add(h.employeeId);
								}
								
							}
						}
					
					}
					
					if (order.ids.size() ==0) {
						order.workTypeId =-99;
						
					}
				}
				
			}
		}
		catch (Exception ze) {
			Log.e("bau-mobil", logPrefix + " ValidateCurrentAuftraeg :" + ze.getMessage());
		}
		
	}
	
	/**
	 * Rebuilds an order's span from its entries. Entries stamped orderNo or the order's id with
	 * the same type and cost center are restamped to the id; start and end then widen to cover
	 * them, and factor keeps the largest pause. 07:00–12:00 plus 13:00–16:00 give 07:00–16:00.
	 */
	public void updateOrderData(int orderNo) {
		
		try {
			
    		Activity2 order = (Activity2) getOrders().findById(orderNo);
			if (order!=null) {
				order.start=null;
				order.end=null;
				
     		   for (EmployeeEntry h : getEntries()) {
				
				    		for (PlanningEntry day: h.workItems) {
				    			
				    			int sourceId = day.flags;
				    			if (sourceId == orderNo || sourceId == order.id) {
     					
     					if (day.type.equalsIgnoreCase(order.workTypeKey) &&
     							day.category.getId() == order.costCenterId){
     						day.flags=order.id;
     					}
     				}
     				
				    			if (day.flags ==order.id) {
					    			
				    		if (order.start== null) {
	    						order.start=day.startFrame.clone();	
	    					}
				    		if (order.end==null) {
				    						order.end=day.endFrame.clone();	
				    					}
				    		
				    		if (order.factor<day.totalPause) {
				    			order.factor = day.totalPause;
				    		}
				    		
				    		
				    		if (order.start.getDecimalHours().equals( order.end.getDecimalHours())){
				    			order.start = day.startFrame.clone();
			    				order.end=day.endFrame.clone();
			    			}
				    				
	    					if (day.startFrame.getDecimalHours()<order.start.getDecimalHours()) {
	    						order.start=day.startFrame.clone();	
	    					}
	    					
	    					if (day.endFrame.getDecimalHours()>order.end.getDecimalHours()	) {
	    						order.end=day.endFrame.clone();
	    					}
	    					
	    					// An overnight entry moves the start up to its own later start:
	    					// 07:00–16:00 plus 22:00–06:00 give 22:00–16:00, while the end keeps
	    					// the daytime maximum.
	    					if (day.isOvernight()) {
	    						if (order.start.getDecimalHours()<day.startFrame.getDecimalHours()) {
	    							order.start = day.startFrame.clone();	
		    					}
	    					}
			    		
			    	}
				    			
 				}
     		   }
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + " UpdateAuftragData :" + e.getMessage());
		}
	
		
	}

	/**
	 * True when every entry of the order is its employee's last item, or when the order is not
	 * found. As a side effect it clears the order's start and end.
	 */
	public boolean isLastOrder(int orderNo) {
		try {
			Activity2 order = (Activity2) getOrders().findById(orderNo);
			if (order != null) {
				order.start = null;
				order.end = null;
				for (EmployeeEntry h : getEntries()) {
					for (PlanningEntry day : h.workItems) {
						if (day.flags == order.id && day.position + 1 != h.workItems.size()) {
							return false;
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + " IsLastAuftrag :" + e.getMessage());
			return false;
		}
	}

	public void setWorkArea(CodeEntry hinvw2) {
		this.workArea = hinvw2;
	}

	public void setSelection(Building building) {
		this.selection = building;
		if (selection instanceof Building || selection instanceof GeContent) {
		} else if (selection instanceof StationInfo) {
		}
	}

	public void setSelectionJ(CostCenter hoursLocation1) {
		this.selection = hoursLocation1;
	}

	/**
	 * Returns the selection only when it is a Building, otherwise null.
	 */
	public Building getSelection5() {
		
		if (selection instanceof Building) {
			return (Building) selection;
		}
		
		return null;
	}


	public void setSelectionVorl(GeContent hoursLocation3) {
		this.selection = hoursLocation3;


	}


	public ValueList<LocationEntry> getAssignmentsList() {
		return assignments;
	}

	public ValueList<WorkSession> getWorkSessions() {
		return costCenters;
	}

	public ValueList<WorkSession> getCostCenters() {
		return costCenters;
	}

	public void clearWorkSessions() {
		costCenters.clear();
	}

	public ValueList<ServiceItem> getServiceItems(int kind) {
		ValueList<ServiceItem> items = new ValueList<ServiceItem>(this);
		try {
			Object session = costCenters.findById(kind);
			if (session != null) {
				items.addAll(((WorkSession) session).items);
			}
			Collections.sort(items);
		} catch (Exception e) {
			// an incomplete list is returned as it is
		}
		return items;
	}

	/**
	 * Returns null when no session exists, unlike getServiceItems, which gives an empty list.
	 */
	public ArrayList<String> getServiceItemKeys(int kind) {
		Object session = costCenters.findById(kind);
		if (session != null) {
			return ((WorkSession) session).items.collectNames();
		}
		return null;
	}

	/**
	 * Adds up the quantity of every item of the session; 0.0 when there is none.
	 */
	public double getServiceItemTotal(int kind) {
		double total = 0.0;
		for (ServiceItem item : getServiceItems(kind)) {
			total += item.quantity;
		}
		return total;
	}

	/**
	 * Makes the session's items mirror the given positions: a session is created if missing,
	 * absent positions are added with planningId, and items whose position is no longer listed are
	 * removed. Listing [A, C] against items A and B adds C and drops B.
	 */
	public void updateServiceItems(ArrayList<SelectedLVPosition> positions, int kind) {
		try {
			Object found = costCenters.findById(kind);
			WorkSession session;
			if (found == null) {
				session = new WorkSession(kind);
				costCenters.add(session);
			} else {
				session = (WorkSession) found;
			}
			for (SelectedLVPosition position : positions) {
				if (!session.items.containsPosition(position)) {
					session.items.add(new ServiceItem(kind, position, planningId));
				}
			}
			ArrayList<ServiceItem> removeList = new ArrayList<ServiceItem>();
			for (ServiceItem item : session.items) {
				if (!positions.contains(item.toSelectedPosition())) {
					removeList.add(item);
				}
			}
			for (ServiceItem item : removeList) {
				session.items.remove(item);
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + "UpdateLeistungLV:" + e.getMessage());
		}
	}

	/**
	 * Uses the position's own position field as the session id, then searches that session's
	 * sorted items.
	 */
	public ServiceItem findServiceItem(SelectedLVPosition position) {
		return (ServiceItem) getServiceItems(position.position).findByPosition(position);
	}

	public ArrayList<SelectedLVPosition> getSelectedPositions(int kind) {
		ArrayList<SelectedLVPosition> positions = new ArrayList<SelectedLVPosition>();
		Object session = costCenters.findById(kind);
		if (session != null) {
			for (ServiceItem item : ((WorkSession) session).items) {
				positions.add(new SelectedLVPosition(item.getItemCount(), item.name));
			}
		}
		return positions;
	}

	/**
	 * Syncs device timesheets with the ids: unknown ids are added only when their device exists
	 * and is active, and timesheets not listed are removed. An inactive device that is listed and
	 * already present stays. addDefault assigns the entry context to every remaining device before
	 * the re-sort.
	 */
	public void updateDevices(ArrayList<Integer> deviceIds, boolean addDefault) {
		for (Integer id : deviceIds) {
			if (!devices.containsId(id)) {
				CostCenter device = AppState.getDatabase().getDevice(id);
				if (device != null && device.active) {
					devices.add(new DeviceTimesheet(id.intValue(), 0));
				}
			}
		}
		ArrayList<DeviceTimesheet> removeList = new ArrayList<DeviceTimesheet>();
		for (DeviceTimesheet dev : devices) {
			if (!deviceIds.contains(dev.deviceId)) {
				removeList.add(dev);
			}
		}
		for (DeviceTimesheet dev : removeList) {
			devices.remove(dev);
		}
		if (addDefault) {
			for (DeviceTimesheet dev : devices) {
				dev.assignWorker(buildEntryContext());
			}
		}
		try {
			sortDevices();
		} catch (Exception e2) {
			Log.e("bau-mobil", logPrefix + " SortGeraete:" + e2.getMessage());
		}
	}

	/**
	 * Unlike updateDevices, an unlisted timesheet is removed only if it holds an entry of this
	 * order. Entries are added after validating the current order, so the order's employees are
	 * current first.
	 */
	public void updateDevicesForOrder(ArrayList<Integer> deviceIds, boolean addEntries, Activity2 order) {
		for (Integer id : deviceIds) {
			if (!devices.containsId(id)) {
				CostCenter device = AppState.getDatabase().getDevice(id);
				if (device != null && device.active) {
					devices.add(new DeviceTimesheet(id.intValue(), 0));
				}
			}
		}
		ArrayList<DeviceTimesheet> removeList = new ArrayList<DeviceTimesheet>();
		for (DeviceTimesheet dev : devices) {
			if (!deviceIds.contains(dev.deviceId) && dev.findEntry(order.id) != null) {
				removeList.add(dev);
			}
		}
		for (DeviceTimesheet dev : removeList) {
			devices.remove(dev);
		}
		if (addEntries) {
			validateCurrentOrder();
			for (DeviceTimesheet dev : devices) {
				if (deviceIds.contains(dev.deviceId)) {
					dev.addIfAbsent(order);
				}
			}
		}
		try {
			sortDevices();
		} catch (Exception e2) {
			Log.e("bau-mobil", logPrefix + " SortGeraete:" + e2.getMessage());
		}
	}

	/**
	 * Additions cover all ids, but removals only rows passing the filter, so rows outside it
	 * survive even if unlisted. The time record is applied only when the filter's id is
	 * Integer.MIN_VALUE.
	 */
	public void updateEntries(ArrayList<Integer> employeeIds, CostCenter filter) {
		for (Integer id : employeeIds) {
			if (!entries.containsId(id)) {
				Employee employee = AppState.getDatabase().getEmployee(id);
				if (employee != null && employee.active) {
					entries.add(new EmployeeEntry(id.intValue(), this));
				}
			}
		}
		ArrayList<EmployeeEntry> removeList = new ArrayList<EmployeeEntry>();
		for (EmployeeEntry h : entries.filterBy(filter)) {
			if (!employeeIds.contains(h.employeeId)) {
				removeList.add(h);
			}
		}
		for (EmployeeEntry h : removeList) {
			entries.remove(h);
		}
		for (EmployeeEntry h : entries) {
			if (employeeIds.contains(h.employeeId) && filter.getId() == Integer.MIN_VALUE) {
				h.applyTimeRecord(buildEntryContext());
			}
		}
		sortEntries();
	}

	/**
	 * A null order changes nothing. The first call rebuilds the order's employee list, and its
	 * return value is not used; rows are removed only if unlisted, passing the filter and holding
	 * an item of this order.
	 */
	public void updateEntriesForOrder(ArrayList<Integer> employeeIds, Activity2 order, CostCenter filter) {
		if (order == null) {
			return;
		}
		getEmployeesUsedInOrder(order, false);
		for (Integer id : employeeIds) {
			if (!entries.containsId(id)) {
				Employee employee = AppState.getDatabase().getEmployee(id);
				if (employee != null && employee.active) {
					entries.add(new EmployeeEntry(id.intValue(), this));
				}
			}
		}
		ArrayList<EmployeeEntry> removeList = new ArrayList<EmployeeEntry>();
		for (EmployeeEntry h : entries.filterBy(filter)) {
			if (!employeeIds.contains(h.employeeId) && h.findItemById(order.id) != null) {
				removeList.add(h);
			}
		}
		for (EmployeeEntry h : removeList) {
			entries.remove(h);
		}
		for (EmployeeEntry h : entries.filterBy(filter)) {
			if (employeeIds.contains(h.employeeId) && filter.getId() == Integer.MIN_VALUE) {
				updateOrderData(order.id);
				h.applyActivity(order);
			}
		}
		sortEntries();
	}

	/**
	 * With no daily maximum set (0 or less) this returns true; otherwise the first employee whose
	 * net hours exceed it is logged and false returned.
	 */
	public boolean isWithinProjectLimit(int from, int projectId) {
		for (EmployeeEntry h : entries) {
			if (AppState.getSettings().getMaxStundenProTag() > 0.0
					&& h.computeHours(getRecordDateMidnight(), from, projectId).getNetWeight() > AppState.getSettings().getMaxStundenProTag()) {
				Log.w("bau-mobil", logPrefix + "Validate Erfassung for:"
						+ AppState.getDatabase().getEmployee(Integer.valueOf(h.employeeId)).toString()
						+ " on Bauvorhaben:" + AppState.getDatabase().getBuilding(Integer.valueOf(projectId)).toString());
				return false;
			}
		}
		return true;
	}

	public boolean isWithinDateLimit(Date date) {
		for (EmployeeEntry h : entries) {
			if (AppState.getSettings().getMaxStundenProTag() > 0.0
					&& h.computeHours(date, 0, 0).getNetWeight() > AppState.getSettings().getMaxStundenProTag()) {
				Log.w("bau-mobil", logPrefix + "Validate Erfassung for:"
						+ AppState.getDatabase().getEmployee(Integer.valueOf(h.employeeId)).toString()
						+ " on NewDate:" + date);
				return false;
			}
		}
		return true;
	}

	/**
	 * Sums computeWorkHours of all "le" entries in BigDecimal, starting at scale 2; an exception
	 * is logged and gives 0.0.
	 */
	public double getPerformanceHours() {
		BigDecimal total = BigDecimal.valueOf(0L, 2);
		try {
			for (EmployeeEntry h : entries) {
				for (PlanningEntry day : h.workItems) {
					if (day.type.equalsIgnoreCase("le")) {
						total = total.add(BigDecimal.valueOf(day.computeWorkHours()));
					}
				}
			}
			return total.doubleValue();
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + " getMitarbeiterLeistungsStunden:" + e.getMessage());
			return 0.0;
		}
	}

	/**
	 * Sums the amount of shift segments with the given kind and rank, not of planning entries.
	 */
	public double getPerformanceHoursInProject(int kind, int projectId) {
		BigDecimal total = BigDecimal.valueOf(0L, 2);
		try {
			for (EmployeeEntry h : entries) {
				for (ShiftSegment segment : h.observers2) {
					if (segment.kind == kind && segment.rank == projectId) {
						total = total.add(BigDecimal.valueOf(segment.amount));
					}
				}
			}
			return total.doubleValue();
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + " getMitarbeiterLeistungsStundenInBauvorhaben:" + e.getMessage());
			return 0.0;
		}
	}

	/**
	 * Moves one allowance, found by allowance id and old project, in every employee row.
	 */
	public void updateAbsenceProject(int allowanceId, int oldProjectId, int newProjectId) {
		for (EmployeeEntry h : getEntries()) {
			for (Zulagenerfassung absence : h.absences) {
				if (absence.id == allowanceId && absence.projectId == oldProjectId) {
					absence.projectId = newProjectId;
				}
			}
		}
	}

	/**
	 * Reports true at the first device entry, vehicle assignment, work session or location entry
	 * whose cost center is not in use; the same sets removeUnusedProjects would prune, apart from
	 * allowances.
	 */
	public boolean hasUnusedProjects() {
		ArrayList<Integer> used = getEmployeeIdsInUse();
		for (DeviceTimesheet dev : getDevices()) {
			for (TimeEntry entry : dev.entries) {
				if (!used.contains(entry.worker.getId())) {
					return true;
				}
			}
		}
		for (Assignment vehicle : containers) {
			CostCenter costCenter = vehicle.costCenter;
			if (costCenter != null && !used.contains(costCenter.getId())) {
				return true;
			}
		}
		for (WorkSession session : costCenters) {
			if (!used.contains(session.groupId)) {
				return true;
			}
		}
		for (LocationEntry assignment : assignments) {
			if (!used.contains(assignment.kind)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums work hours of all entry types for the cost center and returns them at scale 2.
	 */
	public double getProjectHours(int projectId) {
		BigDecimal total = BigDecimal.valueOf(0L);
		for (EmployeeEntry h : entries) {
			for (PlanningEntry day : h.workItems) {
				CostCenter category = day.category;
				if (category != null && category.getId() == projectId) {
					total = total.add(BigDecimal.valueOf(day.computeWorkHours()));
				}
			}
		}
		return total.setScale(2).doubleValue();
	}

	/**
	 * Same sum as getProjectHours in plain double arithmetic and without scaling.
	 */
	public double getHoursForProject(int projectId) {
		double total = 0.0;
		for (EmployeeEntry h : entries) {
			for (PlanningEntry day : h.workItems) {
				CostCenter category = day.category;
				if (category != null && category.getId() == projectId) {
					total += day.computeWorkHours();
				}
			}
		}
		return total;
	}

	/**
	 * True when the employee holds an allowance on a project missing from that employee's hourly
	 * cost centers, the condition removeUsedForZulagen acts on.
	 */
	public boolean hasUnusedAbsences(int employeeId) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(Integer.valueOf(employeeId));
		ArrayList<Integer> projects = collectIds(0, ids, true);
		for (EmployeeEntry h : entries) {
			if (h.employeeId == employeeId) {
				for (Zulagenerfassung absence : h.absences) {
					if (!projects.contains(absence.projectId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Replaces the order's employee list and returns that same list, so changes made by the caller
	 * reach the order. With onlyBooked, work types labelled "n" are skipped; a null order or an
	 * error gives a new empty list.
	 */
	public ArrayList<Integer> getEmployeesUsedInOrder(Activity2 order, boolean onlyBooked) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (order != null) {
			try {
				order.ids = new ArrayList<Integer>();
				for (EmployeeEntry h : entries) {
					for (PlanningEntry day : h.workItems) {
						if (day.flags == order.id && day.type.equalsIgnoreCase(order.workTypeKey)) {
							WorkType workType = AppState.getDatabase().getWorkType(day.type);
							if (!order.ids.contains(h.employeeId)
									&& (!onlyBooked || !workType.label.equalsIgnoreCase("n"))) {
								order.ids.add(Integer.valueOf(h.employeeId));
							}
						}
					}
				}
				return order.ids;
			} catch (Exception e) {
				Log.e("bau-mobil", logPrefix + " getMitarbeiterUsedInAuftrag:" + e.getMessage());
				return list;
			}
		}
		return list;
	}

	/**
	 * Rows whose employee master record is missing or inactive.
	 */
	public ValueList<EmployeeEntry> getInactiveEntries() {
		ValueList<EmployeeEntry> result = new ValueList<EmployeeEntry>(this);
		for (EmployeeEntry h : entries) {
			Employee employee = AppState.getDatabase().getEmployee(h.employeeId);
			if (employee != null && employee.active) {
				continue;
			}
			result.add(h);
		}
		return result;
	}

	/**
	 * Distinct cost centers of the vehicle assignments; duplicates are decided by the wrapper's
	 * contains test.
	 */
	public ArrayList<app.model.CostCenter> getVehicleCostCenters() {
		ArrayList<app.model.CostCenter> list = new ArrayList<app.model.CostCenter>();
		for (Assignment vehicle : containers) {
			app.model.CostCenter target = new app.model.CostCenter(vehicle.costCenter, null);
			if (!list.contains(target)) {
				list.add(target);
			}
		}
		return list;
	}

	/**
	 * Builds the sorted targets for a filter from employee hours, device hours and vehicle
	 * assignments. The first entry seen sets a target's span; later ones can only move its start
	 * earlier. With an order filter, only targets whose number it finds are kept.
	 */
	public ValueList<app.model.CostCenter> getTargetsByFilter(ResourceFilter filter, ValueList<Activity2> orderFilter) {
		ValueList<app.model.CostCenter> targets = new ValueList<app.model.CostCenter>(null);
		if (filter == ResourceFilter.ALL || filter == ResourceFilter.ALL_withstundenArt || filter == ResourceFilter.Mitarbeiter
				|| filter == ResourceFilter.MitarbeiterAndGeraete) {
			for (EmployeeEntry h : entries) {
				for (PlanningEntry day : h.workItems) {
					app.model.CostCenter target;
					// This variant wraps the work type as well, so one cost center can yield one
					// target per work type, and starts are not lowered afterwards.
					if (filter == ResourceFilter.ALL_withstundenArt) {
						target = new app.model.CostCenter(day.category, AppState.getDatabase().getWorkType(day.type));
					} else {
						target = new app.model.CostCenter(day.category, null);
					}
					if (!targets.contains(target)) {
						target.setStart(day.startFrame);
						target.setEnd(day.endFrame);
						if (orderFilter != null && orderFilter.findByNumber(target.getId()) != null) {
							targets.add(target);
							continue;
						}
						if (orderFilter == null) {
							targets.add(target);
						}
						continue;
					}
					if (filter != ResourceFilter.ALL_withstundenArt
							&& targets.get(targets.indexOf(target)).getStart().getDecimalHours() > day.startFrame.getDecimalHours()) {
						targets.get(targets.indexOf(target)).setStart(day.startFrame);
					}
				}
				// Allowance projects count only for ALL and when the settings allow allowances
				// without hours.
				if (filter == ResourceFilter.ALL && AppState.getSettings().isZulagenOhneStunden()) {
					for (Zulagenerfassung absence : h.absences) {
						app.model.CostCenter target = new app.model.CostCenter(
								AppState.getDatabase().getCostCenter(absence.projectId, "???"), null);
						if (!targets.contains(target)) {
							if (orderFilter != null && orderFilter.findByNumber(target.getId()) != null) {
								targets.add(target);
								continue;
							}
							if (orderFilter == null) {
								targets.add(target);
							}
						}
					}
				}
			}
		}
		if (filter == ResourceFilter.ALL || filter == ResourceFilter.ALL_withstundenArt || filter == ResourceFilter.Geraete
				|| filter == ResourceFilter.MitarbeiterAndGeraete) {
			for (DeviceTimesheet dev : devices) {
				for (TimeEntry entry : dev.entries) {
					app.model.CostCenter target;
					if (filter == ResourceFilter.ALL_withstundenArt) {
						target = new app.model.CostCenter(entry.worker, AppState.getDatabase().getWorkType(entry.tradeName));
					} else {
						target = new app.model.CostCenter(entry.worker, null);
					}
					if (filter != ResourceFilter.ALL_withstundenArt) {
						if (!targets.contains(target)) {
							// Only hourly devices give their target a span; other device targets
							// keep none.
							if (dev.hourly) {
								target.setStart(entry.startTime);
								target.setEnd(entry.endTime);
							}
							if (orderFilter != null && orderFilter.findByNumber(target.getId()) != null) {
								targets.add(target);
								continue;
							}
							if (orderFilter == null) {
								targets.add(target);
							}
							continue;
						}
						if (dev.hourly && targets.get(targets.indexOf(target)) != null
								&& targets.get(targets.indexOf(target)).getStart() != null
								&& targets.get(targets.indexOf(target)).getStart().getDecimalHours() > entry.startTime.getDecimalHours()) {
							targets.get(targets.indexOf(target)).setStart(entry.startTime);
						}
					}
				}
			}
		}
		if (filter == ResourceFilter.ALL || filter == ResourceFilter.Fahrzeuge) {
			for (Assignment vehicle : containers) {
				app.model.CostCenter target = new app.model.CostCenter(vehicle.costCenter, null);
				if (!targets.contains(target)) {
					if (orderFilter != null && orderFilter.findByNumber(target.getId()) != null) {
						targets.add(target);
						continue;
					}
					if (orderFilter == null) {
						targets.add(target);
					}
				}
			}
		}
		// Each target takes the remark whose activityId matches its id; planning records show the
		// text, others the note.
		for (app.model.CostCenter target : targets) {
			for (PlanningRemark settingsEntry : vehicles) {
				if (target.getId() == settingsEntry.activityId) {
					if (isOrderFlag()) {
						target.setRemark(settingsEntry.text);
						continue;
					}
					target.setRemark(settingsEntry.note);
				}
			}
		}
		Collections.sort(targets);
		return targets;
	}

	/**
	 * The employee row must exist; a missing one makes the lookup result null and the loop throw.
	 */
	public boolean hasAbsenceForProject(int employeeId, int projectId) {
		for (Zulagenerfassung absence : ((EmployeeEntry) getEntries().findById(employeeId)).absences) {
			if (absence.projectId == projectId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when no order has a positive work type id, also when there are no orders.
	 */
	public boolean noOrderHasStatus() {
		for (Activity2 order : orders) {
			if (order.workTypeId > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the shared AppState.recording: its current order first, if it has employees, then
	 * every unassigned order with employees.
	 */
	public ValueList<Activity2> getOrdersWithEmployees(boolean onlyBooked) {
		ValueList<Activity2> result = new ValueList<Activity2>(this);
		HourRecording current = AppState.recording;
		if (current.getEmployeesUsedInOrder(current.getCurrentOrder(), onlyBooked).size() > 0) {
			result.add(AppState.recording.getCurrentOrder());
		}
		for (Activity2 order : AppState.recording.getOrders()) {
			if (order.id <= 0 && !result.contains(order) && AppState.recording.getEmployeesUsedInOrder(order, onlyBooked).size() > 0) {
				result.add(order);
			}
		}
		return result;
	}

	/**
	 * Distinct orderId values of the vehicle assignments.
	 */
	public ArrayList<Integer> getContainerIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Assignment a : containers) {
			if (!ids.contains(a.orderId)) {
				ids.add(Integer.valueOf(a.orderId));
			}
		}
		return ids;
	}

	public ArrayList<Integer> getContainerIdsForOrder(Activity2 order) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Assignment a : containers) {
			if (a.orderId == order.id && !ids.contains(a.orderId)) {
				ids.add(Integer.valueOf(a.orderId));
			}
		}
		return ids;
	}

	/**
	 * Totals work hours per cost center over entries whose work type is in the workshop list; the
	 * first hit stores a clone of the cost center with its hours, later ones add weight.
	 */
	public ValueList<WeightedItem> getWorkshopCostCenters() {
		ValueList<WeightedItem> result = new ValueList<WeightedItem>(this);
		ArrayList<String> workTypes = AppState.getDatabase().getWorkshopWorkTypes();
		for (EmployeeEntry h : entries) {
			for (PlanningEntry day : h.workItems) {
				// A failing clone is logged and that entry's hours are lost.
				if (workTypes.contains(day.type)) {
					if (result.containsId(day.category.getId())) {
						result.findById(day.category.getId()).addWeight(day.computeWorkHours());
						continue;
					}
					try {
						result.add(new WeightedItem(day.category.clone(), day.computeWorkHours()));
					} catch (Exception e) {
						Log.e("bau-mobil", logPrefix + " GetKostenstellenForWerkstattAuftrag Clone Kostenstelle");
					}
				}
			}
		}
		return result;
	}

	/**
	 * For each entry of the device, a copy of its order carrying the entry's own start and end;
	 * entries of the current order are dropped unless includeCurrent is set.
	 */
	public ArrayList<Activity2> getOrdersForDevice(int deviceId, boolean includeCurrent) {
		ArrayList<Activity2> list = new ArrayList<Activity2>();
		for (TimeEntry entry : devices.findById(deviceId).entries) {
			Activity2 order = (Activity2) getOrders().findById(entry.sourceId);
			Activity2 copy = new Activity2(order.id, order.recordId, order.workTypeId, order.costCenterId, order.orderIndex,
					order.workTypeKey, entry.startTime, entry.endTime, order.date, order.level, order.uuid);
			if (includeCurrent) {
				list.add(copy);
				continue;
			}
			if (entry.sourceId != getCurrentOrderId()) {
				list.add(copy);
			}
		}
		return list;
	}

	/**
	 * Same as getOrdersForDevice, but for the employee's planning entries, whose flags name the
	 * order.
	 */
	public ArrayList<Activity2> getOrdersForEmployee(int employeeId, boolean includeCurrent) {
		ArrayList<Activity2> list = new ArrayList<Activity2>();
		for (PlanningEntry day : entries.findById(employeeId).workItems) {
			Activity2 order = (Activity2) getOrders().findById(day.flags);
			Activity2 copy = new Activity2(order.id, order.recordId, order.workTypeId, order.costCenterId, order.orderIndex,
					order.workTypeKey, day.startFrame, day.endFrame, order.date, order.level, order.uuid);
			if (includeCurrent) {
				list.add(copy);
				continue;
			}
			if (day.flags != getCurrentOrderId()) {
				list.add(copy);
			}
		}
		return list;
	}

	public boolean hasAbsences() {
		for (EmployeeEntry h : entries) {
			if (h.absences.size() > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean hasWorkDays() {
		for (EmployeeEntry h : getEntries()) {
			if (h.workItems.size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Project ids of zero or less never count as used.
	 */
	public boolean isProjectUsedForAbsences(int projectId) {
		for (EmployeeEntry h : entries) {
			if (h.absences.size() > 0) {
				for (Zulagenerfassung absence : h.absences) {
					if (absence.projectId == projectId && projectId > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Turns the loaded planning into a new recording: ids, date reference and uuid are cleared and
	 * all employee items reset, while allowances are dropped.
	 */
	public void planningToRecording(Context context) {
		planningId = -1;
		workerId = 0;
		plannedDate = new Date();
		planningOnly = false;
		recordUuid = null;
		entries.resetAll();
		for (EmployeeEntry h : entries) {
			h.workItems.resetAll();
			h.absences.clear();
		}
		ArrayList<TimeEntry> planned = new ArrayList<TimeEntry>();
		// Devices survive only without device recording and for record types below 9; entries of
		// mode 1 and 2 devices are collected with their device id for the background task below.
		if (!AppState.getSettings().isGeraeteErfassung() && AppState.getSettings().getRecordType() < 9) {
			devices.resetAll();
			for (DeviceTimesheet dev : devices) {
				int mode = dev.mode;
				if (mode == 1 || mode == 2) {
					for (TimeEntry entry : dev.entries) {
						entry.deviceId = dev.deviceId;
						planned.add(entry);
					}
				}
				dev.entries.resetAll();
				dev.otherEntries.resetAll();
			}
		} else {
			devices.clear();
		}
		if (!AppState.getSettings().isNoDriverRecording()) {
			containers.resetAll();
		} else {
			containers.clear();
		}
		vehicles.resetAll();
		for (PlanningRemark settingsEntry : vehicles) {
			settingsEntry.note = "";
		}
		assignments.resetAll();
		try {
			ActivityHelper request = new ActivityHelper(AppState.getSettings().getEmployeeId());
			// Every target overwrites the cost center of the same request, so the last target in
			// sort order is the one saved.
			for (app.model.CostCenter target : getTargetsByFilter(ResourceFilter.MitarbeiterAndGeraete, null)) {
				request.setCostCenter(target);
			}
			request.save();
		} catch (Exception e) {
			Log.e("bau-mobil", logPrefix + " PlanungToErfassung:" + e.getMessage());
		}
		if (planned.size() > 0) {
			new ListTask(context, planned, this).execute(new Integer[0]);
		}
	}

	/**
	 * Turns this record into a new one on another date. The description is prefixed with the old
	 * id and date, a fresh uuid is set, inactive employees and missing or inactive devices and
	 * vehicles are dropped, and sessions, location entries and extras cleared. Allowances are kept
	 * only with copyAbsences, and the result of saveWithLock is returned.
	 */
	public boolean copyToDate(Date date, boolean copyAbsences, boolean keepTexts, boolean keepValues) {
		this.recordDate = date;
		prependDescription("kopie:" + String.valueOf(planningId) + " " + date.toLocaleString());
		planningId = -1;
		workerId = 0;
		recordUuid = UUID.randomUUID();
		plannedDate = new Date();
		assignments.clear();
		costCenters.clear();
		extras.clear();
		orders.resetAll();
		for (EmployeeEntry h : getInactiveEntries()) {
			entries.remove(h);
		}
		entries.resetAll();
		for (EmployeeEntry h : entries) {
			h.workItems.resetAll();
			for (PlanningEntry day : h.workItems) {
				day.breaks.resetAll();
			}
			if (copyAbsences) {
				h.absences.resetAll();
				continue;
			}
			h.absences.clear();
		}
		if (!AppState.getSettings().isGeraeteErfassung() && AppState.getSettings().getRecordType() != 9) {
			for (DeviceTimesheet dev : getDevicesNotInStock()) {
				devices.remove(dev);
			}
			devices.resetAll();
			for (DeviceTimesheet dev : devices) {
				dev.entries.resetAll();
				dev.otherEntries.resetAll();
			}
		} else {
			devices.clear();
		}
		for (Assignment a : getContainersNotInStock()) {
			containers.remove(a);
		}
		containers.resetAll();
		// Without keepTexts and keepValues the remarks are dropped. Otherwise they stay: without
		// keepValues their record id returns to -1 and their lengths to 15 and 20, and without
		// keepTexts their note and text are emptied.
		if (!keepTexts && !keepValues) {
			vehicles.clear();
		} else {
			getVehicleAssignments().resetAll();
			for (PlanningRemark settingsEntry : getVehicleAssignments()) {
				if (!keepValues) {
					settingsEntry.recordId = -1;
					settingsEntry.defaultLength = 15;
					settingsEntry.maxLength = 20;
				}
				if (!keepTexts) {
					settingsEntry.note = "";
					settingsEntry.text = "";
				}
			}
		}
		return saveWithLock();
	}

	/**
	 * With equal hourly flags, the higher mode comes first and equal modes go by number or label
	 * as the settings say. If only the left device is hourly it goes first; if only the right one
	 * is, the modes decide. An exception in a comparison is logged and counts as greater.
	 */
	public void sortDevices() {
		final boolean sortByNumber = AppState.getSettings().isSortGeraetByNumber();
		Comparator<DeviceTimesheet> comparator = new Comparator<DeviceTimesheet>() {
			@Override
			public int compare(DeviceTimesheet lhs, DeviceTimesheet rhs) {
				try {
					boolean sameMode = Integer.valueOf(lhs.mode).compareTo(Integer.valueOf(rhs.mode)) == 0;
					boolean hourly = lhs.hourly;
					boolean otherHourly = rhs.hourly;
					if (sameMode && hourly == otherHourly) {
						if (sortByNumber) {
							return Integer.valueOf(lhs.deviceId).compareTo(Integer.valueOf(rhs.deviceId));
						}
						return lhs.getLabel().compareTo(rhs.getLabel());
					}
					if (hourly == otherHourly) {
						if (Integer.valueOf(lhs.mode).compareTo(Integer.valueOf(rhs.mode)) == 0) {
							if (sortByNumber) {
								return Integer.valueOf(lhs.deviceId).compareTo(Integer.valueOf(rhs.deviceId));
							}
							return lhs.getLabel().compareTo(rhs.getLabel());
						}
						return Integer.valueOf(rhs.mode).compareTo(Integer.valueOf(lhs.mode));
					}
					if (hourly) {
						return -1;
					}
					return Integer.valueOf(lhs.mode).compareTo(Integer.valueOf(rhs.mode));
				} catch (Exception e2) {
					Log.e("bau-mobil", logPrefix + " Sort Error :" + e2.getMessage());
					return 1;
				}
			}
		};
		// Lists with fewer than two devices are left as they are.
		if (devices.size() > 1) {
			Collections.sort(devices, comparator);
		}
	}


	/**
	 * Adds an entry for each missing id and kind pair, removes entries of that kind whose code is
	 * not listed, and then removes shift segments ranked outside the list from every employee.
	 */
	public void updateAssignments(ArrayList<Integer> arrayList, int kind) {

		for (Integer id : arrayList) {

			if (!assignments.containsIdPair(id, kind)) {
				LocationEntry locationAssignment = new LocationEntry(id, kind);
				assignments.add(locationAssignment);
			}
		}
		ArrayList<LocationEntry> removeList = new ArrayList<LocationEntry>();

		ValueList<LocationEntry> assList = getAssignmentsByCode(kind);

		for (LocationEntry l : assList) {
			if (!arrayList.contains(l.code)) {
				removeList.add(l);
			}
		}
		for (LocationEntry l1 : removeList) {
			assignments.remove(l1);
		}

		removeUnlisted(arrayList);
	}
	/**
	 * Removes every location entry of the kind, whatever its code.
	 */
	public void removeAssignments(int kind) {

		
		ArrayList<LocationEntry> removeList = new ArrayList<LocationEntry>();


		for (LocationEntry l : assignments) {
			if (l.kind==kind) {
				removeList.add(l);
			}
		}
		assignments.removeAll(removeList);
	}
	/**
	 * Despite the parameter name it filters on kind; the result is a new list sorted by the
	 * entries' natural order.
	 */
	public ValueList<LocationEntry> getAssignmentsByCode(int code) {
		ValueList<LocationEntry> tmp = new ValueList<LocationEntry>(this);

		Iterator<LocationEntry> pIter = assignments.iterator();
		while (pIter.hasNext()) {

			LocationEntry l = pIter.next();
			if (l.kind == code) {
				tmp.add(l);
			}
		}

		Collections.sort(tmp);
		return tmp;
	}
    
	
/**
 * Assignments of the cost center; those without a cost center are skipped.
 */
public ArrayList<Assignment> getVehicleEntries(app.model.CostCenter o1) {

	
		ArrayList<Assignment> result = new ArrayList<Assignment>();
		for (Assignment h : containers) {
			if (h.costCenter!=null && h.costCenter.getId() == o1.getId()) {
				result.add(h);
			}
		}

		return result;
	}

/**
 * Also re-sorts the devices list as a side effect; matches assignments by their orderId field.
 */
public ArrayList<Assignment> getVehicleEntriesList(int fzgNo) {

	sortDevices();
	ArrayList<Assignment> result = new ArrayList<Assignment>();
	for (Assignment h : containers) {

		if (h.orderId == fzgNo) {
			result.add(h);
		}
	}

	return result;
}

	/**
	 * Takes only assignments whose orderId equals both f and the order's id and whose cost center
	 * is the order's.
	 */
	public ArrayList<Assignment> getVehicleEntriesForOrder(int f, Activity2 o1) {
		ArrayList<Assignment> es = new ArrayList<Assignment>();

		for (Assignment h : containers) {
			
				if (h.orderId == f &&  o1.id==h.orderId && o1.costCenterId == h.costCenter.getId() ) {
					es.add(h);
				}
			}

		
		return es;
	}


public ValueList<Werkstattauftrag> getExtras() {
return extras;
}

	/** Read also the rows of the containers (ContainerID &lt;&gt; 0); normally only the devices' and vehicles' own rows are read. */
	public boolean allContainers = false;

	/**
	 * Only written through its setter; nothing shown reads it.
	 */
	private boolean driverListEmpty = true;

	public void setDriverListEmpty(boolean value) {
		driverListEmpty = value;
	}

	/**
	 * Chooses which sources getTargetsByFilter reads: employees, devices, vehicles or
	 * combinations, and ALL_withstundenArt also splits employee and device targets by work type.
	 */
	public enum ResourceFilter {
		ALL,
		Mitarbeiter,
		Geraete,
		Fahrzeuge,
		MitarbeiterAndGeraete,
		ALL_withstundenArt
	}

    /** @return true: the day's temperatures (weather info, min/max) are entered in degrees Celsius */
    public boolean isCelsius() {
        return true;
    }

	/** The kinds of service (Leistungsart ids) recorded for a construction site (BAS). */
	public ArrayList<Integer> getServiceTypeIds(int siteId) {
		// Taken from getAssignmentsByCode, so the ids come in that method's sorted order.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (LocationEntry entry : getAssignmentsByCode(siteId)) {
			ids.add(entry.code);
		}
		return ids;
	}

	/** The performance hours (hour type "Le") of all employees on a construction site: the hours to split over the kinds of service. */
	public double getTotalHours(int siteId) {
		// Unlike getPerformanceHours, entries without a category or type are skipped instead of
		// failing.
		double total = 0.0;
		for (EmployeeEntry h : entries) {
			for (PlanningEntry day : h.workItems) {
				if (day.category != null && day.category.getId() == siteId && day.type != null && day.type.equalsIgnoreCase("le")) {
					total += day.computeWorkHours();
				}
			}
		}
		return total;
	}

	/** Moves an employee's allowances (Zulagen) from one construction site to another, when a block changes its site. */
	public void updateContainerIds(int employeeId, int oldProjectId, int newProjectId) {
		// Like updateAbsenceProject, but limited to one employee and moving every allowance on the
		// old project, not a single allowance id.
		for (EmployeeEntry h : entries) {
			if (h.employeeId == employeeId) {
				for (Zulagenerfassung absence : h.absences) {
					if (absence.projectId == oldProjectId) {
						absence.projectId = newProjectId;
					}
				}
			}
		}
	}

    // ---- more members above this line ----
}
