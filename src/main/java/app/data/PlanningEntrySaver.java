/*
 * Saves a planning entry by reusing the timesheet saving of TimesheetSaver with all table names
 * pointed at the Planung tables. saveMain writes the main Planung row. It refuses to insert a
 * second row when findExistingId reports an existing one for the same day and employee count, and
 * it only updates rows whose status is zero. saveDriverExtras writes the vehicle assignment
 * remarks into Planung_ZusatzInfo under the planning id. Rows of remarks that have no content are
 * deleted, and new remarks without content are not stored at all.
 */
package app.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import java.util.Date;

import app.model2.HourRecording;
import app.model2.PlanningRemark;
import state.AppState;

public class PlanningEntrySaver extends TimesheetSaver {

	/**
	 * The table fields are set after super(entry), so anything the parent constructor does with
	 * them still sees its own names.
	 */
	public PlanningEntrySaver(HourRecording entry) {
		super(entry);
		logTag = PlanningEntrySaver.class.getSimpleName();
		tableTimesheet = "Planung";
		tableEmployeeTimes = "Planung_Mitarbeiter";
		tableEmployeeData = "Planung_MitarbeiterData";
		tableDriver = "Planung_Fahrer";
		tableDevice = "Planung_Geraet";
		tableDeviceData = "Planung_GeraeteData";
		tableAdditionalInfo = "Planung_ZusatzInfo";
		tableServiceRecords = "Planung_Leistungserfassung_BAS";
		tableServiceDevice = "Planung_Leistungserfassung_BAS_GERAET";
	}

	@Override
	protected void saveMain() {
		String where = Long.toString(entry.getPlanningId());
		String table = tableTimesheet;

		try {
			// A zero employee count is replaced by the current employee id from the settings
			// before the duplicate check and ErfasserId use it.
			if (entry.getEmployeeCountValue() == 0)
				entry.setEmployeeCount(AppState.getSettings().getEmployeeId());

			// Looked up before insert or update; only the insert path acts on it.
			int duplicateId = findExistingId(entry.getRecordDateMidnight(), entry.getEmployeeCountValue());

			Boolean isUpdate = entry.getPlanningId() > 0;
			ContentValues values = new ContentValues();
			Date recordDate = new Date();
			values.put("RecordDate", AppUtils.formatTimestampWithZone(recordDate));
			values.put("ErfasserId", entry.getEmployeeCountValue());
			// Falls back to the hour type "Le" when the project header or its key is missing.
			if (entry.getProjectHeader() != null && entry.getProjectHeader().key != null)
				values.put("VoreinstellungStundenArt", entry.getProjectHeader().key);
			else
				values.put("VoreinstellungStundenArt", "Le");
			if (entry.getSelectionX() != null)
				values.put("VoreinstellungKostenstelle",
						entry.getSelectionX().getId());
			if (entry.getWorkArea() != null)
				values.put("Voreinstellung_ID_SW_Grund",
						entry.getWorkArea().code);
			if (entry.getShortDescription() != null)
				values.put("Bemerkung",
						entry.getShortDescription());
			// The date is stored at midnight, the same value used for the duplicate lookup.
			values.put("VoreinstellungDatum", AppUtils.formatIsoDateMillis(entry.getRecordDateMidnight()));
			if (isUpdate) {
				// A negative worker id is reset to 0 and logged, which makes the row updatable
				// below.
				if (entry.getWorkerId() < 0) {
					entry.setWorkerId(0);
					Log.i("bau-mobil", logTag + "UpdateErfassungMain force Status ID:"
							+ String.valueOf(entry.getPlanningId()));
				}
				values.put("Status", entry.getWorkerId());
				// Only a row with status 0 is updated; any other status leaves the stored row
				// untouched and just logs it.
				if (entry.getWorkerId() == 0)
					database.update(table, values, "ID=?", new String[] { where });
				else
					Log.i("bau-mobil", logTag + " allready saved ID:" + where.toString() + " ,"
							+ entry.formatRecordDate());
			} else {
				values.put("Status", 0);
				// Inserting is aborted with SQLioException when a row for the same date already
				// exists, e.g. duplicateId 42 gives "Duplicated Date detected ID:42".
				if (duplicateId > 0)
					throw new SQLioException("Duplicated Date detected ID:" + String.valueOf(duplicateId));
				database.insertOrThrow(table, null, values);
				// read back the id generated for the new row
				SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
				st.bindString(1, table);
				// The new id is written back so later steps can link child rows to it.
				entry.setPlanningId((int) st.simpleQueryForLong());
				st.close();
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "UpdateErfassungMain " + table + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}

	}

	@Override
	protected void saveDriverExtras() {
		String table = tableAdditionalInfo;
		try {
			for (PlanningRemark item : entry.getVehicleAssignments()) {
				ContentValues values = new ContentValues();
				// groupId holds the remark's row id; above zero means the row already exists.
				Boolean isUpdate = item.groupId > 0;
				// True when the remark has text, a position above zero or a note; text and note
				// must not be null here.
				Boolean insertEmpty = item.text.length() > 0
						|| item.position > 0
						|| item.note.length() > 0;
				// Every remark is bound to the current planning id, so saveMain must run first.
				item.recordId = entry.getPlanningId();
				values.put("RecordDate", AppUtils.formatTimestampWithZone(item.date));
				values.put("ID_Erfassung", item.recordId);
				values.put("ID_Baustelle", item.activityId);
				values.put("Bemerkung", item.note);
				values.put("ZusatzInfo", item.text);
				values.put("ID_Erfassung", item.recordId);
				if (isUpdate) {
					String where = String.valueOf(item.groupId);
					// rows without any content are removed
					if (insertEmpty)
						database.update(table, values, "ID=?", new String[] { where });
					else
						database.delete(table, "ID=?", new String[] { where });
				} else if (insertEmpty) {
					// A new remark without content is skipped, and its groupId stays unset.
					database.insertOrThrow(table, null, values);
					SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
					st.bindString(1, table);
					item.groupId = (int) st.simpleQueryForLong();
					st.close();
				}
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "UpdateZusatzInfo:" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}
	}

}
