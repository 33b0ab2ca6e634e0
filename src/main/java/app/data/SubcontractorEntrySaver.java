/*
 * Saves a subcontractor entry, a header row plus one row per worker group, within one transaction.
 * The entry's id is the header row id: positive means update, otherwise the header is inserted and
 * the new id is written back to the entry. Before saving, stored member rows of an existing header
 * whose ids are no longer in the worker list are deleted. Workers are then updated or inserted
 * with the header id as their foreign key. deleteOldRecords drives the sequence and closes the
 * database at the end, so an instance can be used for one save only.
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

import app.model2.ContractorWorker;
import app.model2.NachunternehmerErfassung;
import state.AppState;

public class SubcontractorEntrySaver {
	/**
	 * Trailing comma separates the class name from the message in log lines.
	 */
	protected static String logTag3 = SubcontractorEntrySaver.class.getSimpleName() + ",";
	protected String headerTable = "NachunternehmerErfassung";
	protected String memberTable = "NachunternehmerErfassungMitarbeiter";

	protected SQLiteDatabase database3 = null;
	/**
	 * Entry being saved; its id and those of its workers are filled in when rows are inserted.
	 */
	protected NachunternehmerErfassung entry3 = null;

	public SubcontractorEntrySaver(NachunternehmerErfassung entry) {
		super();
		this.entry3 = entry;
		database3 = AppState.getDatabase().getDatabase().getWritableDatabase();
	}

	/**
	 * Joins ids with commas for an SQL IN list, e.g. [4, 9] gives "4,9"; an empty list gives "".
	 */
	private String joinIds (ArrayList<Integer> aliste) {
		StringBuilder b = new StringBuilder(); for (Integer item : aliste) {
			if (b.length() > 0) {
				b.append(",");
			}
			b.append(item.toString());
		}
		return b.toString();
	}

	/**
	 * Builds "table WHERE byField=byValue AND NOT where in (ids)" and deletes the matching rows.
	 * For header 12 and worker ids [4] it removes every member row of header 12 except row 4. A
	 * null or empty list removes all member rows of that header.
	 */
	protected void deleteOldRows(String fromstring, ArrayList<Integer> idlist, String byField,
			int byValue, String where) {
		StringBuilder tname = new StringBuilder();
		tname.append(fromstring);
		tname.append(" WHERE ");
		tname.append(byField);
		tname.append("=");
		tname.append(byValue);
		if (idlist != null
				&& !idlist.isEmpty()) {
			tname.append(" AND NOT " + where + " in (");
			tname.append(joinIds(idlist));
			tname.append(")");
		}
		// Counting first means the DELETE and its log line only happen when rows match.
		String query = "SELECT count(*) as anzahl FROM " + tname.toString();
		Cursor cr = database3.rawQuery(query, null);
		cr.moveToFirst();
		int count = cr.getInt(cr.getColumnIndex("anzahl"));
		if (count > 0) {
			database3.execSQL("DELETE FROM " + tname.toString());

			Log.i("bau-mobil", " Delete " + fromstring + ", " + byField + " :"
					+ String.valueOf(byValue) + " count:" + String.valueOf(count));

		}
	}

	protected void deleteOldRecords3() {
		try {
			// A new entry (id not above zero) has no stored members, so nothing is deleted.
			if (entry3.id > 0) {
				deleteOldRows(memberTable, entry3.workers.collectIds(), "ID_NachunternehmerErfassung",
						entry3.id, "ID");
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag3 + ": DeleteOldRecord" + ex.getLocalizedMessage());
			// Rethrown as it is, not wrapped, so the caller catches the original exception type.
			throw ex;
		}
	}

	protected void saveHeader() {
		// Captured before a possible insert changes the id; only used by the update branch.
		String where = Long.toString(entry3.id);
		String table = this.headerTable;
		try {
			Boolean isUpdate = entry3.id > 0;
			ContentValues values = new ContentValues();
			Date recordDate = new Date();
			values.put("RecordDate", AppUtils.formatTimestampWithZone(recordDate));
			values.put("ID_Kostenstelle", entry3.costCenterId);
			values.put("ID_Kontakt", entry3.contractorId);
			values.put("Nachunternehmer", entry3.contractorName);
			values.put("Taetigkeiten", entry3.activities);
			values.put("BaufortschrittOK", entry3.progressOk);
			values.put("Verstaerkung", entry3.reinforcement);
			values.put("Schlechtwetter", entry3.badWeather);
			values.put("Bauunterbrechung", entry3.interruption);
			values.put("Gesamtstunden", entry3.totalHours);
			values.put("Notizen", entry3.notes);
			values.put("ErfassungDate", AppUtils.formatIsoDateMillis(entry3.date));

			if (isUpdate) {
				// On update the entry's own status is stored; a new header always gets Status 0.
				values.put("Status", entry3.status);
				database3.update(table, values, "ID=?", new String[] { where });
			} else {
				values.put("Status", 0);
				database3.insertOrThrow(table, null, values);
				// read back the id generated for the new row
				SQLiteStatement st = database3.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
				st.bindString(1, table);
				// The new header id is written to the entry so saveMembers can reference it.
				entry3.id = (int) st.simpleQueryForLong();
				st.close();
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag3 + "UpdateErfassungMain " + table + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Each worker row takes the header id as ID_NachunternehmerErfassung, so saveHeader must run
	 * before this method.
	 */
	protected void saveMembers() {
		String table = this.memberTable;
		try {

			ContentValues values;

			for (ContractorWorker entry : entry3.workers) {
				// A positive worker id updates that row; otherwise the row is inserted and the
				// generated id is written back to the worker.
				Boolean isUpdate = entry.id > 0;
				values = new ContentValues();
				// The header id is also kept in the worker's contractorId field.
				entry.contractorId = entry3.id;
				values.put("ID_NachunternehmerErfassung", entry.contractorId);
				values.put("AnzahlMitarbeiter", entry.getWorkerCount());
				values.put("AnzahlStunden", entry.getHours());
				values.put("GesamtStunden", entry.getTotalHours());
				if (isUpdate) {
					String id = String.valueOf(entry.id);
					database3.update(table, values, "ID=?", new String[] { id });
				} else {
					database3.insertOrThrow(table, null, values);
					SQLiteStatement st = database3.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
					st.bindString(1, table);
					entry.id = (int) st.simpleQueryForLong();
					st.close();
				}
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag3 + "," + memberTable + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Runs delete, header and members in that order in one transaction; an exception at any step
	 * skips setTransactionSuccessful, so endTransaction rolls back all changes and false is
	 * returned. The finally block then closes the database and sets the field to null, so this
	 * instance cannot save again.
	 */
	public boolean deleteOldRecords() {

		try {
			database3.beginTransaction();
			deleteOldRecords3();
			saveHeader();
			saveMembers();
			database3.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag3 + ":saveData:" + ex.getLocalizedMessage());
			return false;
		} finally {
			// Errors while ending the transaction or closing the database are logged and make the
			// method return false.
			try {
				database3.endTransaction();
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					Log.e("bau-mobil", logTag3 + " SaveData Endtransaction:" + ie.getLocalizedMessage());
				}
				try {
					AppState.getDatabase().getDatabase().finalize();
					Thread.sleep(10);
				} catch (Exception ft) {
					Log.e("bau-mobil", logTag3 + " Save Erfassung finalize:" + ft.getLocalizedMessage());
				}
				if (database3 != null && database3.isOpen()) {
					database3.close();
				}
				// Clearing the field marks the instance as used up after this save.
				database3 = null;
			} catch (Exception fin) {
				Log.e("bau-mobil", logTag3 + " Save Erfassung:" + fin.getLocalizedMessage());
				return false;
			}
		}
		return true;
	}
}
