/*
 * Writes one device report to the GeraeteMeldungen table, updating the row whose ID equals the
 * report's id when that id is positive and inserting a new row otherwise. The constructor takes a
 * writable database from the app state, and saveDeviceReport builds the column set from the
 * report, the status argument and the employee id in the settings. After an insert, the generated
 * id is read back and written into the report. Any failure is logged and rethrown as
 * SQLioException.
 */
package app.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import app.model2.GeraeteMeldung;
import state.AppState;

/**
 * SQL Handling for GeraeteMeldungen
 */
public class DeviceReportSaver {
	private static final String logTag = DeviceReportSaver.class.getSimpleName() + ",";
	/**
	 * Opened once in the constructor and used by every save made through this instance.
	 */
	SQLiteDatabase database = null;

	public DeviceReportSaver() {
		super();

		database = AppState.getDatabase().getDatabase().getWritableDatabase();
	}

	public void saveDeviceReport(GeraeteMeldung rep, int status) {

		ContentValues values;
		values = new ContentValues();

		try {
			// A positive id marks a report already stored; zero or a negative id takes the insert
			// path.
			Boolean isUpdate = rep.id > 0;

			values.put("RecordDate", AppUtils.formatTimestampWithZone(rep.recordDate));
			values.put("ErfasserId", AppState.getSettings().getEmployeeId());
			values.put("ID_Kostenstelle_Geraet", rep.getGeraetId());
			values.put("ID_Kostenstelle_Bauvorhaben", rep.getBauvorhabenId());
			values.put("BleibtaufBaustelle", rep.staysOnSite);
			// A missing date is written as SQL NULL rather than left out, so an update also clears
			// a date that was set before.
			if (rep.startDate != null)
				values.put("StartDatum", AppUtils.formatIsoDateMillis(rep.startDate));
			else
				values.putNull("StartDatum");
			if (rep.endDate != null)
				values.put("EndDatum", AppUtils.formatIsoDateMillis(rep.endDate));
			else
				values.putNull("EndDatum");
			values.put("Status", status);
			values.put("ZaehlerStart", rep.beginValue);
			values.put("ZaehlerEnd", rep.endValue);
			values.put("BuchungsArt", rep.type);
			values.put("EinAusBuchen", rep.isAbgangMeldung());
			values.put("Freimeldung", AppUtils.formatIsoDateMillis(rep.getFreimeldungsDatum()));
			// Information is only added when present, so on update a null leaves the stored text
			// unchanged.
			if (rep.information != null)
				values.put("Information", rep.information);

			if (isUpdate) {
				String where = String.valueOf(rep.id);

				// If no row has this id, the update changes nothing and no row is inserted in its
				// place.
				database.update("GeraeteMeldungen", values, "ID=?", new String[] { where });
			} else {
				database.insertOrThrow("GeraeteMeldungen", null, values);
				// read back the id generated for the new row
				SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
				st.bindString(1, "GeraeteMeldungen");
				rep.id = (int) st.simpleQueryForLong();

			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "SaveGeraeteMeldung:" + ex.getLocalizedMessage());
			// The caller sees only the message text of the original exception.
			throw new SQLioException(ex.getLocalizedMessage());
		}

	}

}
