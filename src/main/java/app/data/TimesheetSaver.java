/*
 * Writes one HourRecording and its child lists into a set of SQLite tables inside a single
 * transaction, which saveAll starts. When the recording has no employees, devices or vehicles,
 * saveAll deletes the main row. Otherwise it runs a fixed sequence: prune child rows no longer in
 * the model, write the main row, then employees, drivers, devices and service rows, with empty
 * protected hooks in between. Each write updates a row when the model object already carries a
 * positive id; otherwise it inserts and copies the new id back into that object, so later saves
 * become updates. An exception that reaches saveAll rolls back everything and makes it return
 * false; afterwards the connection is closed and cleared, so one instance serves one save.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import app.model2.HourRecording;
import app.model2.Assignment;
import app.model2.DeviceTimesheet;
import app.model2.TimeEntry;
import app.model2.EmployeeEntry;
import app.model2.ProjectRef;
import app.model2.PlanningEntry;
import app.model2.LocationEntry;

import state.AppState;

public class TimesheetSaver {

	/**
	 * Prefix for every log message; the trailing comma separates it from the text that follows.
	 */
	protected static String				logTag	= TimesheetSaver.class.getSimpleName()
														+ ",";

	/**
	 * Writable handle taken in the constructor, shared by every step of saveAll and set to null
	 * once saveAll ends.
	 */
	protected SQLiteDatabase			database	= null;
	/**
	 * Table names are plain protected fields that are concatenated into SQL or passed to the
	 * delete, insert and update calls, so a subclass can point any step at another table.
	 */
	protected String					tableTimesheet	= "Stundenerfassung";

	protected String					tableEmployeeTimes	= "Stundenerfassung_Mitarbeiter";
	protected String					tableEmployeeData	= "Stundenerfassung_MitarbeiterData";
	protected String					tableEmployeeBreaks	= "Stundenerfassung_Mitarbeiter_Pausen";

	protected String					tableDriver				= "Stundenerfassung_Fahrer";
	protected String					tableVehicleHours		= "FahrzeugStunden_Container";

	protected String					tableDevice				= "Stundenerfassung_Geraet";
	protected String					tableDeviceData			= "Stundenerfassung_GeraeteData";
	protected String					tableDeviceHoursContainer	= "GeraeteStunden_Container";

	protected String					tableAdditionalInfo		= "Stundenerfassung_ZusatzInfo";

	protected String					tableAllowance			= "Zulagenerfassung";


	protected String					tableServiceRecords		= "Leistungserfassung_BAS";
	protected String					tableServiceLv			= "Leistungserfassung_LV";
	protected String					tableServiceMain			= "LeistungsErfassungMain";
	protected String					tableServiceDevice		= "Leistungserfassung_BAS_GERAET";
	protected String					tableServiceEmployee		= "Leistungserfassung_BAS_MITARBEITER";

	protected String					tableWorkOrder	= "Werkstattauftrag";
	protected String					tableOrders		= "Stundenerfassung_Auftraege";

	protected String					tableServiceMainAlias	= "LeistungsErfassungMain";

	/**
	 * The model being saved; its id fields are overwritten during the save with parent ids and
	 * newly generated row ids.
	 */
	protected HourRecording			entry = null;
	

	/**
	 * The database is opened here rather than in saveAll, so the handle exists from construction
	 * until saveAll closes it.
	 */
	public TimesheetSaver(HourRecording entry) {
		this.entry = entry;
		database = AppState.getDatabase().getDatabase()
								.getWritableDatabase();
	}

	// generate String for List<Integer>
	private String getSqlIdsString(ArrayList<Integer> ids) {
		// Joins the ids with commas for an SQL IN list, e.g. [3, 7, 12] gives "3,7,12"; an empty
		// list gives an empty string, which callers avoid by checking isEmpty first.
		StringBuilder tmpStr = new StringBuilder();
		int i = 0;
		for (Integer id : ids) {
			if (i++ > 0) {
				tmpStr.append(",");
			}
			tmpStr.append(id.toString());
		}
		return tmpStr.toString();
	}

	/**
	 * Returns true only if at least one main-table row with this ID was deleted; exceptions are
	 * logged and turn into false instead of propagating.
	 */
	private boolean deleteTimeSheetById(Integer Id) {
		boolean result = false;
		long deletedRows = 0;
		try {
			deletedRows = database.delete(tableTimesheet, "ID=?", new String[] { Id.toString() });

			if (deletedRows > 0) {
				result = true;
			}

		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "Delete " + tableTimesheet + " ;" + Id.toString() + ex.getLocalizedMessage());

		}
		return result;
	}
	
	private boolean hasNoDetails() {
		
		// Only employees, devices and vehicles count here; orders and service rows do not keep a
		// recording from being treated as empty.
		return (entry.getEntries().size() == 0 && entry.getDevices().size() == 0 && entry.getVehicles().size() == 0);

    }
	

	/**
	 * Deletes rows of the given table that belong to containerId but whose ID is not in ids; with
	 * no ids left, every row of that container is deleted.
	 */
	protected void deleteStaleRows(String tableName, ArrayList<Integer>	ids, int containerId) {
		StringBuilder tab = new StringBuilder();
		tab.append("ID_StundenErfassung=" + String.valueOf(containerId));
		// remove -1 from array
		if (ids.contains(-1)) {
			// indexOf returns an int, so this calls remove by position and removes only the first
			// -1; the caller's list is changed in place.
			ids.remove(ids.indexOf(-1));
		}
		if (!ids.isEmpty()) {
			tab.append(" AND NOT ID in (");
			tab.append(getSqlIdsString(ids));
			tab.append(")");
		}
		int rows = database.delete(tableName, tab.toString(), null);
		if (rows > 0) {
			Log.d("bau-mobil", logTag + " Delete on :" + tableName + " :" + String.valueOf(rows));
		}

	}

	/**
	 * Builds "columnName=columnValue AND NOT idColumnName in (ids)", e.g. column ID_Erfassung,
	 * value 12, id column ID_Geraet, ids [5, -1, 9] gives "ID_Erfassung=12 AND NOT ID_Geraet in
	 * (5,9)".
	 */
	protected void deleteByColumn(String tableName, ArrayList<Integer> Ids, String columnName, int columnValue, String idColumnName) {
		StringBuilder tab = new StringBuilder();
		tab.append(columnName);
		tab.append("=");
		tab.append(columnValue);
		// remove -1 from array
		if (Ids.contains(-1)) {
			Ids.remove(Ids.indexOf(-1));
		}
		if (!Ids.isEmpty()) {
			tab.append(" AND NOT " + idColumnName + " in (");
			tab.append(getSqlIdsString(Ids));
			tab.append(")");
		}
		// Values are written into the clause as text rather than bound, which is possible only
		// because every value here is an int.
		int rows = database.delete(tableName, tab.toString(), null);
		if (rows > 0) {
			Log.d("bau-mobil", logTag + " Delete on :" + tableName + " :" + String.valueOf(rows));
		}

	}

	/**
	 * Same pruning as deleteByColumn with a second equality condition; note the argument order,
	 * where the id column name comes before the second value and the second column name is last.
	 */
	protected void deleteByTwoColumns(String tableName, ArrayList<Integer> Ids, String columnName1, int columnValue1, String idColumnName, int columnValue2, String columnName2) {
		StringBuilder tab = new StringBuilder();
		tab.append(columnName1);
		tab.append("=");
		tab.append(String.valueOf(columnValue1));
		tab.append(" AND ");
		tab.append(columnName2);
		tab.append("=");
		tab.append(String.valueOf(columnValue2));
		
		if (Ids.contains(-1)) {
			Ids.remove(Ids.indexOf(-1));
		}
		if (!Ids.isEmpty()) {
			tab.append(" AND NOT " + idColumnName + " in (");
			tab.append(getSqlIdsString(Ids));
			tab.append(")");
		}
		int rows = database.delete(tableName, tab.toString(), null);
		if (rows > 0) {
			Log.d("bau-mobil", logTag + " Delete on :" + tableName + " :" + String.valueOf(rows));
		}

	}

	/**
	 * Removes child rows of an existing main record whose ids are no longer present in the model
	 * lists, so the later saves only update or insert what remains.
	 */
	protected void deleteOldRecords() {

		try {
			// A new recording has no main row yet and therefore no children to prune; errors are
			// logged and rethrown so saveAll rolls back.
			if (entry.getPlanningId() > 0) {
				deleteByColumn(tableDevice, entry.getDevices().collectIds(), "ID_Erfassung", entry.getPlanningId(), "ID_Geraet");
				deleteByColumn(tableEmployeeTimes, entry.getEntries().collectIds(), "ID_Erfassung", entry.getPlanningId(), "ID_Mitarbeiter");
				deleteByColumn(tableDriver, entry.getVehicles().collectIds(), "ID_Erfassung", entry.getPlanningId(), "ID_Kostenstelle_Fahrzeug");
				deleteByColumn(tableOrders, entry.getOrders().collectIds(), "ID_Stundenerfassung", entry.getPlanningId(), "ID");

			}

		} catch (Exception e) {
			Log.e("bau-mobil", logTag + ": DeleteOldRecords:" + e.getLocalizedMessage());
			throw e;
			

		}

	}

	/**
	 * Writes one row per vehicle assignment, linked to the main row through ID_Erfassung, so
	 * saveMain must already have set the planning id.
	 */
	protected void saveDrivers() {
		String tabName = tableDriver;
		try {
			// Fahrer
			for (Assignment assignment : entry.getVehicles()) {
				ContentValues values = new ContentValues();
				// Decided before any field is overwritten: a positive id means the row exists and
				// is updated by that id.
				Boolean isOld = (assignment.id > 0);
				// set id to the wanted id
				assignment.positionId = entry.getPlanningId();

				values.put("RecordDate", AppUtils.formatTimestampWithZone(assignment.date));
				values.put("ID_Erfassung", assignment.positionId);
				values.put("ID_PersonalNr_Fahrer", assignment.costCenterId);

				// Without a cost center the column is left out, so an update keeps the stored
				// value and an insert gets the column default.
				if (assignment.costCenter != null) {
					values.put("ID_Kostenstelle_Bauvorhaben", assignment.costCenter.getId());
				}
				values.put("ID_Kostenstelle_Fahrzeug", assignment.orderId);
				values.put("Fahrtzeit", assignment.ratio);
				values.put("Fahrtkilometer", 0);
				values.put("ContainerID", assignment.sortIndex);
				// A negative kind leaves ID_Auftrag out of the values, with the same
				// keep-or-default effect.
				if (assignment.kind >= 0) {
					values.put("ID_Auftrag", assignment.kind);
				}
				if (isOld) {
					database.update(tabName, values, "ID=?", new String[] { String.valueOf(assignment.id) });
				} else {
					database.insertOrThrow(tabName, null, values);

					// Reads the AUTOINCREMENT counter that SQLite keeps in sqlite_sequence; right
					// after the insert it holds the id just assigned, which becomes the
					// assignment's id.
					SQLiteStatement stmt = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
					stmt.bindString(1, tabName);
					assignment.id = (int) stmt.simpleQueryForLong();
					stmt.close();
				}

				// Container rows need assignment.id, so they are written only after the insert or
				// update above; they are written only when getWorkerId() is 1, or for an
				// auto-validated recording whose current order has workTypeId 1.
				if ((entry.getWorkerId() == 1) || (entry.isAutoValidate() && entry.getCurrentOrder().workTypeId == 1 )) {
					// create a record in vehicleContainer
					saveVehicleContainers(assignment);

				}

			}
		} catch (Exception ex) {
			// Any failure is logged and rethrown as SQLioException, which aborts the whole saveAll
			// transaction.
			Log.e("bau-mobil", logTag + "UpdateErfassungFahrer:" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());

		}
	}

	/**
	 * Writes one row per device; pendingRecordId holds the device row id, and recordId is set to
	 * the main row id.
	 */
	protected void saveDeviceHours() {

		String tabName = tableDevice;

		try {

			for (DeviceTimesheet deviceEntry : entry.getDevices()) {
				ContentValues values = new ContentValues();
				// The device row id decides update versus insert, while recordId only links the
				// row to its main record.
				Boolean isOld = deviceEntry.pendingRecordId > 0;
				// set id to the wanted id
				deviceEntry.recordId = entry.getPlanningId();

				values.put("RecordDate", AppUtils.formatTimestampWithZone(deviceEntry.lastChanged));
				values.put("ID_Erfassung", deviceEntry.recordId);
				values.put("ID_Geraet", deviceEntry.deviceId);
				values.put("stunden", deviceEntry.totalHours);
				values.put("ContainerID", deviceEntry.slot);
				if (isOld) {
					database.update(tabName, values, "ID=?", new String[] { String.valueOf(deviceEntry.pendingRecordId) });
				} else {
					database.insertOrThrow(tabName, null, values);

					SQLiteStatement stmt = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
					stmt.bindString(1, tabName);
					deviceEntry.pendingRecordId = (int) stmt.simpleQueryForLong();
					stmt.close();
				}

				// to next table
				saveDeviceBlocks(deviceEntry);

				if ((entry.getWorkerId() == 1) || (entry.isAutoValidate() && entry.getCurrentOrder().workTypeId == 1 )) {
					// create a record in the device container table
					saveDeviceContainers(deviceEntry);

				}

			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "," + tabName + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());

		}

	}

	/**
	 * Writes the main row and, for a new one, stores its generated id as the planning id that
	 * every later step uses as parent id.
	 */
	protected void saveMain() {

		String firstIdToSave = String.valueOf(entry.getPlanningId());
		String tabName = tableTimesheet;
		try {
			// check for duplicate erfasserID+Date entry
			if (entry.getEmployeeCountValue() == 0) {
				entry.setEmployeeCount(AppState.getSettings().getEmployeeId());
			}

			// Looked up before the insert so a second main row for the same day and employee can
			// be refused.
			int collidingRecordId = findExistingId(entry.getRecordDateMidnight(), entry.getEmployeeCountValue());


			Boolean isOld = entry.getPlanningId() > 0;

			ContentValues values = new ContentValues();

			values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
			if (entry.getEmployeeCountValue() == 0) {
				entry.setEmployeeCount(AppState.getSettings().getEmployeeId());
			}
			values.put("ErfasserId", entry.getEmployeeCountValue());



			// Without a project header key a fixed default key is written instead.
			if (entry.getProjectHeader() != null && entry.getProjectHeader().key != null) {
				values.put("VoreinstellungStundenArt", entry.getProjectHeader().key);
			} else {
				values.put("VoreinstellungStundenArt", "Le");
			}

			// -1 is written when no selection exists, so the column always receives a value.
			if (entry.getSelectionX() != null) {
				values.put("VoreinstellungKostenstelle", entry.getSelectionX().getId());
			} else {
				values.put("VoreinstellungKostenstelle", -1);
			}

			if (entry.getWorkArea() != null) {
				values.put("Voreinstellung_ID_SW_Grund", entry.getWorkArea().code);
			}

			if (entry.getShortDescription() != null) {
				values.put("Bemerkung", entry.getShortDescription());
			}

			values.put("VoreinstellungDatum", AppUtils.formatIsoDateMillis(entry.getRecordDateMidnight()));

			values.put("Auftragbezogen", entry.isAutoValidate());
			// The UUID is created once and kept on the entry, so repeated saves of the same
			// recording write the same GuidID.
			if (entry.getRecordUuid() == null) {
				entry.setRecordUuid(UUID.randomUUID());
			}
			values.put("GuidID", GuidConverter.toBytes(entry.getRecordUuid()));

			if (isOld) {
				// For an existing row, a negative status is reset to 0; only status 0 rows are
				// updated, and any other status leaves the row untouched apart from a log line.
				if (entry.getWorkerId() < 0) {
					// correct broken state
					entry.setWorkerId(0);
					Log.i("bau-mobil", logTag + "UpdateErfassungMain force Status ID:" + String.valueOf(entry.getPlanningId()));
				}
				values.put("Status", entry.getWorkerId());
				if (entry.getWorkerId() == 0) {
					database.update(tabName, values, "ID=?", new String[] { firstIdToSave });
				} else {
					Log.i("bau-mobil", logTag + " allready saved ID:" + firstIdToSave.toString() + " ," + entry.formatRecordDate());
				}
			} else {
				values.put("Status", 0);
				// New rows always start with status 0; a same-day collision throws, which saveAll
				// catches and turns into a rollback and a false result.
				if (collidingRecordId > 0) {
					// record exists for the same day
					throw new SQLioException("Duplicated Date detected ID:" + String.valueOf(collidingRecordId));
				}

				database.insertOrThrow(tabName, null, values);
				SQLiteStatement stmt = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
				stmt.bindString(1, tabName);
				entry.setPlanningId((int) stmt.simpleQueryForLong());
				stmt.close();

			}

		} catch (Exception ex) {

			Log.e("bau-mobil", logTag + "UpdateErfassungMain " + tabName + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}

	}

	/**
	 * Writes each employee row and then its blocks and hook calls, which all need the employee's
	 * row id, so that id is set before they run.
	 */
	protected void saveEmployees() {

		String tabName = tableEmployeeTimes;
		String userId = "";

		try {
			// save all employees and their data
			for (EmployeeEntry employeeEntry : entry.getEntries()) {
				Boolean isOld = (employeeEntry.rowId > 0);
				ContentValues values = new ContentValues();
				employeeEntry.sequence = entry.getPlanningId();

				values.put("RecordDate", AppUtils.formatTimestampWithZone(employeeEntry.lastChange));
				values.put("ID_Erfassung", employeeEntry.sequence);
				values.put("ID_Mitarbeiter", employeeEntry.employeeId);
				values.put("stunden", employeeEntry.totalHours);
				// Kept outside the loop so the error log names the employee that was being
				// processed when the failure happened.
				userId = employeeEntry.employeeName;

				if (isOld) {
					database.update(tabName, values, "ID=?", new String[] { String.valueOf(employeeEntry.rowId) });
				} else {
					database.insertOrThrow(tabName, null, values);
					SQLiteStatement stmt = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
					stmt.bindString(1, tabName);
					employeeEntry.rowId = (int) stmt.simpleQueryForLong();
					stmt.close();

				}

				saveEmployeeBlocks(employeeEntry);
				
				saveEmployeeHook(employeeEntry);
				// add the employee extras
				saveEmployeeExtras(employeeEntry);

			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "," + tableEmployeeTimes + ":" + userId + " " + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}

	}
	
	/**
	 * Empty here; a subclass can override it, and it runs inside the same transaction once each
	 * employee's blocks are written.
	 */
	protected void saveEmployeeExtras(EmployeeEntry employeeEntry ) {

	}
	
	/**
	 * Empty here; an override runs for each employee before saveEmployeeExtras, and an exception
	 * from it rolls back the whole save.
	 */
	protected void saveEmployeeHook(EmployeeEntry employeeEntry ) {

	}

	/**
	 * Writes the container rows of one vehicle assignment, keyed by assignment.id, which
	 * saveDrivers has already set.
	 */
	protected void saveVehicleContainers(Assignment assignment) {

		String tabName = tableVehicleHours;

		try {
			if (assignment.projects != null) {
				// The column name is passed both as the filter and as the id column, so the clause
				// reads "ID_Erfassung_Fahrzeug=X AND NOT ID_Erfassung_Fahrzeug in (ids)".
				deleteByColumn(tabName, assignment.projects.collectIds(), "ID_Erfassung_Fahrzeug", assignment.id, "ID_Erfassung_Fahrzeug");
				for (ProjectRef container : assignment.projects) {
					ContentValues values = new ContentValues();
					// Evaluated before sortIndex is overwritten; for a new container the update is
					// skipped and the row is inserted directly, otherwise an update that matches
					// no row falls through to the insert.
					Boolean isOld = (container.sortIndex > 0);
					// set id to the wanted id
					container.sortIndex = assignment.id;

					values.put("ID_Erfassung_Fahrzeug", container.sortIndex);
					values.put("ID_Kostenstelle_Container", assignment.orderId);

					values.put("ID_Kostenstelle_Ref ", container.number);
					values.put("Bezeichnung", container.name);
					values.put("Kostenstellen_Art", container.code);

					values.put("Mode", container.parentId);
					values.put("Mobilerfassbar", container.hidden);

					// the container rows of this entry were deleted above: an old one that is gone is written again
					if (!isOld || database.update(tabName, values, "ID_Erfassung_Fahrzeug=? AND ID_Kostenstelle_Container=? AND ID_Kostenstelle_Ref=? ",
										new String[] { String.valueOf(container.sortIndex), String.valueOf(assignment.orderId), String.valueOf(container.number) }) == 0) {
						database.insertOrThrow(tabName, null, values);
					}

				}
			}

		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "," + tabName + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}

	}

	/**
	 * Writes the container rows of one device, keyed by the device row id in pendingRecordId.
	 */
	protected void saveDeviceContainers(DeviceTimesheet deviceTimesheet) {
		String tabName = tableDeviceHoursContainer;

		try {
			if (deviceTimesheet.schedule != null) {
				deleteByColumn(tabName, deviceTimesheet.schedule.collectIds(), "ID_Erfassung_Geraet", deviceTimesheet.pendingRecordId, "ID_Erfassung_Geraet");

				for (ProjectRef container : deviceTimesheet.schedule) {
					ContentValues values = new ContentValues();
					// A container counts as existing only when sortIndex, projectId and number are
					// all positive; the update matches on projectId while the written container
					// column gets the device id.
					Boolean isOld = (container.sortIndex > 0) && (container.projectId > 0) && (container.number > 0);
					// set id to the wanted id
					container.sortIndex = deviceTimesheet.pendingRecordId;

					values.put("ID_Erfassung_Geraet", container.sortIndex);
					values.put("ID_Kostenstelle_Container", deviceTimesheet.deviceId);

					values.put("ID_Kostenstelle_Ref ", container.number);
					values.put("Bezeichnung", container.name);
					values.put("Kostenstellen_Art", container.code);
					values.put("Mode", container.parentId);
					values.put("Mobilerfassbar", container.hidden);

					// the container rows of this entry were deleted above: an old one that is gone is written again
					if (!isOld || database.update(tabName, values, "ID_Erfassung_Geraet=? AND ID_Kostenstelle_Container=? AND ID_Kostenstelle_Ref=? ",
										new String[] { String.valueOf(container.sortIndex), String.valueOf(container.projectId), String.valueOf(container.number) }) == 0) {
						database.insertOrThrow(tabName, null, values);
					}

				}
			}

		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "," + tabName + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}

	}

	/**
	 * Writes the time blocks of one device under its row id, after pruning blocks no longer in the
	 * list.
	 */
	protected void saveDeviceBlocks(DeviceTimesheet deviceTimesheet) {
		String tabName = tableDeviceData;
		try {
			deleteByColumn(tabName, deviceTimesheet.entries.collectIds(), "ID_Erfassung_Geraet", deviceTimesheet.pendingRecordId, "ID");
			for (TimeEntry deviceBlock : deviceTimesheet.entries) {
				// extraKey holds the block's own row id; a positive value means update, otherwise
				// insert and store the new id there.
				Boolean isOld = deviceBlock.extraKey > 0;
				ContentValues values = new ContentValues();
				deviceBlock.deviceRecordId = deviceTimesheet.pendingRecordId;
				values.put("ID_Erfassung_Geraet", deviceBlock.deviceRecordId);

				if (deviceBlock.worker != null) {
					values.put("ID_Kostenstelle", deviceBlock.worker.getId());
				}
				values.put("BlockNummer ", deviceBlock.entryId);
				// Start, end and break times are split into hour and minute columns; a null time
				// throws, and the exception rolls back the save.
				values.put("BeginnStd", deviceBlock.startTime.getHour());
				values.put("BeginnMin", deviceBlock.startTime.getMinute());
				values.put("EndeStd", deviceBlock.endTime.getHour());
				values.put("EndeMin", deviceBlock.endTime.getMinute());
				values.put("stillstandStd",  deviceBlock.breakTime.getHour() );
				values.put("stillstandMin",  deviceBlock.breakTime.getMinute());
				values.put("Stunden", deviceBlock.getWorkedHours());
				values.put("zusatzerfassung_anfangsstand" , deviceBlock.minHours); 
				values.put("zusatzerfassung_endStand" , deviceBlock.endHour);

				values.put("MaStundenMitarbeiterID", deviceBlock.shiftCount);

				values.put("TagesgeraetStillstand", deviceBlock.manual);

				// A negative sourceId leaves ID_Auftrag out, so updates keep the stored order and
				// inserts get the column default.
				if (deviceBlock.sourceId >= 0) {
					values.put("ID_Auftrag", deviceBlock.sourceId);
				}

				if (isOld) {
					database.update(tabName, values, "ID=?", new String[] { String.valueOf(deviceBlock.extraKey) });
				} else {
					database.insertOrThrow(tabName, null, values);

					SQLiteStatement stmt = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
					stmt.bindString(1, tabName);
					deviceBlock.extraKey = (int) stmt.simpleQueryForLong();
					stmt.close();
				}

			}
		} catch (Exception ex) {
			Log.e("bau-mobil", TimesheetSaver.logTag + "," + tabName + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());

		}
	}

	/**
	 * Writes service rows for the main record; entries that are skipped are neither updated nor
	 * inserted.
	 */
	protected void saveServiceRows() {
		String tabName = tableServiceRecords;

		try {
			for (LocationEntry service : entry.getAssignmentsList()) {
				ContentValues values = new ContentValues();
				
				// only entries with a status of 0 or less are saved
				if (service.priority <= 0 ) {
					// id decides update versus insert, and rank is set to the planning id so the
					// row links to the main record.
					Boolean isOld = service.id > 0;
					// set id to the wanted id
					service.rank = entry.getPlanningId();

					values.put("RecordDate", AppUtils.formatTimestampWithZone(service.lastUsed));
					values.put("ID_StundenErfassung", service.rank);
					values.put("ID_Leistungsart", service.code);
					values.put("ID_Kostenstelle_Bauvorhaben", service.kind);
					values.put("Stunden", service.weight);
					values.put("Status", service.priority);

					if (isOld) {
						database.update(tabName, values, "ID=?", new String[] { String.valueOf(service.id) });

					} else {
						database.insertOrThrow(tabName, null, values);

						SQLiteStatement stmt = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
						stmt.bindString(1, tabName);
						service.id = (int) stmt.simpleQueryForLong();
						stmt.close();

					}
				}
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "," + tabName + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}

	}

	/**
	 * Writes the work blocks of one employee under that employee's row id, after pruning blocks
	 * whose ids are gone.
	 */
	protected void saveEmployeeBlocks(EmployeeEntry employeeTimesheet) {
		String tabName = tableEmployeeData;

		try {

			// Blocks are filtered by the employee row id, so this relies on saveEmployees having
			// set rowId first.
			deleteByColumn(tabName, employeeTimesheet.workItems.collectIds(), "ID_Stundenerfassung_Mitarbeiter", employeeTimesheet.rowId, "ID");

			for (PlanningEntry workItem : employeeTimesheet.workItems) {
				// groupId holds the block's own row id and is filled from sqlite_sequence after an
				// insert.
				Boolean isOld = workItem.groupId > 0;
				ContentValues values = new ContentValues();
				workItem.rowId = employeeTimesheet.rowId;
				

				values.put("ID_Stundenerfassung_Mitarbeiter", workItem.rowId);
				if (workItem.category != null) {
					values.put("ID_Kostenstelle", workItem.category.getId());
				}
				values.put("BlockNummer ", workItem.position);
				values.put("ID_StundenArt", workItem.type);
				values.put("BeginnStd", workItem.startFrame.getHour());
				values.put("BeginnMin", workItem.startFrame.getMinute());
				values.put("EndeStd", workItem.endFrame.getHour());
				values.put("EndeMin", workItem.endFrame.getMinute());
				values.put("Pause", (double)workItem.totalPause);
				values.put("Stunden", workItem.computeWorkHours());
				values.put("ID_SWGrund", workItem.code);

				// Negative flags leave ID_Auftrag out of the written values.
				if (workItem.flags >= 0) {
					values.put("ID_Auftrag", workItem.flags);
				}

				if (isOld) {
					database.update(tabName, values, "ID=?", new String[] { String.valueOf(workItem.groupId) });
				} else {
					database.insertOrThrow(tabName, null, values);

					SQLiteStatement stmt = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
					stmt.bindString(1, tabName);
					workItem.groupId = (int) stmt.simpleQueryForLong();
					stmt.close();

				}
				saveEmployeeBlockExtras(workItem);

			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "," + tabName + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}

	}
	
	/**
	 * Empty here; an override runs after each work block is written, when its groupId is known.
	 */
	protected void saveEmployeeBlockExtras(PlanningEntry workItem ) {

	}
	
	/**
	 * saveAuxiliary, saveAuxiliaryInfo, saveHeaderExtras, finishSave and saveDriverExtras are
	 * empty here; saveAll calls each at a fixed point inside the transaction, so overrides share
	 * its commit or rollback.
	 */
	protected void saveAuxiliary() {

	}
	
	protected void saveAuxiliaryInfo() {

	}
	
	protected void saveHeaderExtras() {

	}
	
	protected void finishSave() {

	}
	
	protected void saveDriverExtras() {

	}
	

	/**
	 * Returns the ID of a main row for the given day and employee, or -1 if there is none; without
	 * ORDER BY, the row picked from several matches is not defined.
	 */
	protected int findExistingId(Date day, int userId) {

		int resultId = -1;

		String refDateString = AppUtils.formatIsoDateMillis(day);
		// The day is compared in two string formats, so rows stored in either format match; SQLite
		// column names ignore case, so ErfasserID here is the ErfasserId column written by
		// saveMain.
		String refDateString2 = AppUtils.formatIsoDateUtc(day);
		String tabName = tableTimesheet;
		int myUserid = userId;

		String[] sel = { refDateString, refDateString2, String.valueOf(myUserid) };

		Cursor cursor = database.rawQuery("SELECT ID,  VoreinstellungDatum,  Status FROM  " + tabName + " WHERE (VoreinstellungDatum=? OR VoreinstellungDatum=?) and ErfasserID=? ", sel);
		// Only the first row's ID is read; the other selected columns are not used.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			resultId = cursor.getInt(0);

		}
		cursor.close();

		return resultId;
	}

	/**
	 * Runs the whole save in one transaction and returns true only if it committed and the
	 * connection cleanup succeeded.
	 */
	public boolean saveAll() {
		// Start the save command on the sql table
		boolean result = true;
		try {
			database.beginTransaction();
			// For an empty recording, only main-table rows are deleted: the row with the planning
			// id and any other row on the same day for the same employee.
			if (hasNoDetails()) {
				// no details: remove the main record instead of saving it
				int collidingRecordId = findExistingId(entry.getRecordDateMidnight(), entry.getEmployeeCountValue());
				if (entry.getPlanningId() > 0) {
					deleteTimeSheetById(entry.getPlanningId());
				}
				if (collidingRecordId > 0) {
					deleteTimeSheetById(collidingRecordId);
				}
			} else {
				// Pruning runs before saveMain, so it only acts when the recording already has a
				// main row id.
				deleteOldRecords();
				// saveMain must come before the child saves because they copy the planning id it
				// may assign.
				saveMain();
				saveHeaderExtras();
				saveEmployees();
				saveDrivers();
				saveDriverExtras();
				saveDeviceHours();
				saveServiceRows();
				saveAuxiliary();
				saveAuxiliaryInfo();
				finishSave();
			}
			// Reached only if no step threw; otherwise endTransaction below rolls back every write
			// of this save.
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + ":saveData:" + ex.getLocalizedMessage());
			result = false;
		} finally {
			try {
				// Commits or rolls back, depending on whether setTransactionSuccessful was
				// reached.
				database.endTransaction();

				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					Log.e("bau-mobil", logTag + " SaveData Endtransaction:" + ex.getLocalizedMessage());
				}

				try {
					// Errors from this call and the short sleep are logged and do not change the
					// result.
					AppState.getDatabase().getDatabase()
							.finalize();
					Thread.sleep(10);
				} catch (Exception ex) {
					Log.e("bau-mobil", logTag + " Save Erfassung finalize:" + ex.getLocalizedMessage());
				}
				// Clearing the field afterwards means this instance cannot run another save.
				if (database != null && database.isOpen()) {
					database.close();
				}
				database = null;

			} catch (Exception ex) {
				// cleanup failed: report the save as unsuccessful
				Log.e("bau-mobil", logTag + " Save Erfassung:" + ex.getLocalizedMessage());
				return false;
			}

		}

		// False when a save step threw; a cleanup failure already returned false above.
		return result;
	}

}
