/*
 * Saves a material delivery note, a header row plus its item rows, within one transaction. The
 * status of the MaterialRecord holds the header's row id: positive means the header exists and is
 * updated, otherwise it is inserted and the new id is stored back through setStatus. Before the
 * header is written, stored item rows of that header whose ids are not in the record's item list
 * are deleted. Items are then updated or inserted with the header id as ID_Lieferschein.
 * deleteOldRecords runs all of this and closes the database afterward, so each instance serves a
 * single save.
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

import app.model2.EntryItem;
import app.model2.MaterialRecord;
import state.AppState;

public class MaterialDeliverySaver {
	/**
	 * Trailing comma separates the class name from the message in log lines.
	 */
	protected static String logTag2 = MaterialDeliverySaver.class.getSimpleName() + ",";
	protected String headerTable = "MaterialerfassungLieferschein";
	protected String itemTable = "Materialerfassung";

	protected SQLiteDatabase database2 = null;
	/**
	 * Record being saved; its status doubles as the header row id and is set after a header
	 * insert.
	 */
	protected MaterialRecord entry2 = null;


	public MaterialDeliverySaver(MaterialRecord entry) {
		super();
		this.entry2 = entry;

		database2 = AppState.getDatabase().getDatabase().getWritableDatabase();
	}

	/**
	 * Joins ids with commas and no spaces for an SQL IN list, e.g. [3, 5] gives "3,5"; an empty
	 * list gives "".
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
	 * With table Materialerfassung, field ID_Lieferschein, value 7 and ids [3, 5] it removes rows
	 * of header 7 other than 3 and 5. With a null or empty list, every row of that header is
	 * deleted.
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
		// Rows are counted first so the DELETE runs and is logged only when there is something to
		// remove.
		String query = "SELECT count(*) as anzahl FROM " + tname.toString();
		Cursor cr = database2.rawQuery(query, null);
		cr.moveToFirst();
		int count = cr.getInt(cr.getColumnIndex("anzahl"));
		if (count > 0) {
			 database2.execSQL("DELETE FROM " + tname.toString());
			Log.i("bau-mobil", " Delete " + fromstring + ", " + byField + " :"
					+ String.valueOf(byValue) + " count:" + String.valueOf(count));
		}
	}

	protected void deleteOldRecords2() {
		try {
			// A new header (status not above zero) has no stored items yet, so there is nothing to
			// delete.
			if (entry2.getStatus() > 0) {
				deleteOldRows(itemTable, entry2.getEntries().collectIds(), "ID_Lieferschein",
						entry2.getStatus(), "ID");
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag2 + ": DeleteOldRecord" + ex.getLocalizedMessage());
			// Rethrown unchanged, unlike the other steps, which wrap the error in SQLioException.
			throw ex;
		}
	}

	protected void saveItems() {
		String table = this.itemTable;
		try {

			ContentValues values;
			int pos = 0;
			// PosNr numbers the items from 1 in list order, and is rewritten on every save.
			for (EntryItem entry : entry2.getEntries()) {
				pos++;
				// The item's quantity field serves as its row id here: above zero updates that
				// row, otherwise a new row is inserted and its id is written back into quantity.
				Boolean isUpdate = entry.quantity > 0;
				values = new ContentValues();
				// The header id must already be set, so saveHeader has to run before this method.
				entry.batch = entry2.getStatus();
				values.put("PosNr", pos);
				values.put("ID_Lieferschein", entry2.getStatus());
				values.put("ID_Artikel", entry.getItemId());
				values.put("Menge", entry.getWeight());
				values.put("Barcode", entry.getLabel());
				if (isUpdate) {
					String id = String.valueOf(entry.quantity);
					database2.update(table, values, "ID=?", new String[] { id });
				} else {
					Date recordDate = new Date();
					values.put("RecordDate", AppUtils.formatTimestampWithZone(recordDate));

					database2.insertOrThrow(table, null, values);
					// read back the id generated for the new row
					SQLiteStatement st = database2.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
					st.bindString(1, table);
					entry.quantity = (int) st.simpleQueryForLong();
					st.close();
				}
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag2 + "," + itemTable + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}

	}

	protected void saveHeader() {
		// Captured before the insert branch can change the status; only used when updating.
		String where = Long.toString(entry2.getStatus());
		String table = this.headerTable;
		try {
			Boolean isUpdate = entry2.getStatus() > 0;
			ContentValues values = new ContentValues();
			Date recordDate = new Date();
			values.put("RecordDate", AppUtils.formatTimestampWithZone(recordDate));
			values.put("ID_Kostenstelle", entry2.getContent().getId());
			if (entry2.getPendingContent() != null) {
				values.put("ID_Kostenstelle_Abgang", entry2.getPendingContent().getId());
				values.put("Kostenstellen_Art_Abgang", entry2.getPendingContent().kind);
			}
			values.put("Kostenstellen_Art", entry2.getContent().kind);
			values.put("LieferscheinNr", entry2.getText());
			values.put("Verrechnung", entry2.getLabel());
			values.put("LieferDate", AppUtils.formatIsoDateMillis(entry2.getDate()));
			if (isUpdate) {
				// On update, the Status column is taken from the record's quantity, while its
				// status field stays the row id.
				values.put("Status", entry2.getQuantity());
				database2.update(table, values, "ID=?", new String[] { where });
			} else {
				// A new header always starts with Status 0.
				values.put("Status", 0);
				database2.insertOrThrow(table, null, values);
				SQLiteStatement st = database2.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
				st.bindString(1, table);
				// Stores the new header id on the record so saveItems links the items to it.
				entry2.setStatus((int) st.simpleQueryForLong());
				st.close();
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag2 + "UpdateErfassungMain " + table + ":" + ex.getLocalizedMessage());
			throw new SQLioException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Runs delete, header and items in that order inside one transaction; any exception skips
	 * setTransactionSuccessful, so endTransaction rolls everything back and false is returned. The
	 * finally block then closes the database and clears the field, so calling this a second time
	 * on the same instance fails.
	 */
	public boolean deleteOldRecords() {

		try {
			database2.beginTransaction();
			deleteOldRecords2();
			saveHeader();
			saveItems();
			database2.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag2 + ":saveData:" + ex.getLocalizedMessage());
			return false;
		} finally {
			// Failures while ending the transaction or closing are logged and reported as false.
			try {
				database2.endTransaction();
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					Log.e("bau-mobil", logTag2 + " SaveData Endtransaction:" + ie.getLocalizedMessage());
				}
				try {
					AppState.getDatabase().getDatabase().finalize();
					Thread.sleep(10);
				} catch (Exception ft) {
					Log.e("bau-mobil", logTag2 + " Save Erfassung finalize:" + ft.getLocalizedMessage());
				}
				if (database2 != null && database2.isOpen()) {
					database2.close();
				}
				database2 = null;
			} catch (Exception fin) {
				Log.e("bau-mobil", logTag2 + " Save Erfassung:" + fin.getLocalizedMessage());
				return false;
			}
		}
		return true;
	}

}
