/*
 * Saves one Registration and its employee rows to SQLite inside a single transaction. saveData
 * runs three steps in order. deleteOldRecord drops employee rows of an existing registration that
 * are no longer in the in-memory list. saveMain inserts or updates the registration row and fills
 * in a newly assigned id. saveEmployees then writes each employee row with that id as its parent
 * key. The writable handle taken in the constructor is closed when saveData ends, so an instance
 * serves one save.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.model2.AnmeldungMitarbeiter;
import app.model2.Registration;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;
import state.AppState;

import java.util.ArrayList;
import java.util.Date;

public class RegistrationStore {
    protected static String logTag = RegistrationStore.class.getSimpleName()+",";
    protected String registrationTable = "Anmeldung";
    protected String employeeTable = "AnmeldungMitarbeiter";
    /**
     * Writable handle obtained once in the constructor; saveData closes it and sets it to null at
     * the end.
     */
    protected SQLiteDatabase database = null;
    protected Registration data = null;

    public RegistrationStore(final Registration reg) {
        data = reg;
        database = AppState.getDatabase().getDatabase().getWritableDatabase();
    }

    /**
     * Only a registration with id > 0 can already have employee rows in the table, so a new one
     * deletes nothing. Ids still present in data.employees are excluded, so only rows removed from
     * the list go. The exception is rethrown so saveData rolls back.
     */
    protected void deleteOldRecord() {
        try {
            if (data.id > 0) {
                deleteWhere(employeeTable, data.employees.collectIds(), "ID_Anmeldung", data.id, "ID");
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + ": DeleteOldRecord" + ex.getLocalizedMessage());
            throw ex;
        }
    }

    /**
     * Joins ids with commas, e.g. [3, 7, 12] gives "3,7,12"; an empty list gives "".
     */
    private String joinIds(ArrayList<Integer> values) {
        StringBuilder builder = new StringBuilder();
        for (Integer value : values) {
            if (builder.length() > 0) builder.append(",");
            builder.append(value.toString());
        }
        return builder.toString();
    }

    /**
     * Builds "table WHERE field=value" and, only for a non-empty usedIds, appends an exclusion.
     * For example, "AnmeldungMitarbeiter WHERE ID_Anmeldung=5 AND NOT ID in (3,7)". With null or
     * empty usedIds, every row matching fieldValue is deleted.
     */
    protected void deleteWhere(String tableName, ArrayList<Integer> usedIds,
                               String fieldName, int fieldValue, String usedIdFieldName) {
        StringBuilder builder = new StringBuilder();
        builder.append(tableName);
        builder.append(" WHERE ");
        builder.append(fieldName);
        builder.append("=");
        builder.append(fieldValue );
        if (usedIds != null && !usedIds.isEmpty()) {
            builder.append(" AND NOT " + usedIdFieldName + " in (");
            builder.append(joinIds(usedIds));
            builder.append(")");
        }
        // The same condition text feeds both the count and the DELETE, so they address the same
        // rows; the DELETE and its log line happen only when the count is above zero.
        final Cursor cur = database.rawQuery("SELECT count(*) as anzahl FROM " + builder.toString(), null);
        cur.moveToFirst();
        final int CI_ANZAHL = cur.getColumnIndex("anzahl");
        int anzahl = cur.getInt(CI_ANZAHL);
        cur.close();
        if (anzahl > 0) {
            database.execSQL("DELETE FROM " + builder.toString());
            Log.i("bau-mobil", " Delete " + tableName + ", " + fieldName + " :" + String.valueOf(fieldValue) + " count:" + String.valueOf(anzahl));
        }
    }

    protected void saveMain() {
        final String tableName = registrationTable;
        // Computed before any insert, so it is only used on the update path.
        final String idBedingung = Long.toString(data.id);

        try {
            final Boolean isOld = data.id > 0;
            final ContentValues values = new ContentValues();
            values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
            values.put("ID_Kostenstelle_Bauvorhaben", data.costCenterId);
            values.put("ID_StundenArt", data.hoursType);
            values.put("ErfasserId", data.employeeId);
            values.put("ID_StundenErfassung", data.idStundenErfassung);
            values.put("Abmeldung", data.signOff);
            values.put("Longitude", data.longitude);
            values.put("Latitude", data.latitude);
            values.put("MeldungInfo", data.info);
            values.put("Datum", AppUtils.formatTimestampWithZone(data.date));

            // Both branches write the same columns; Status keeps data.status for an existing row
            // but is forced to 0 for a new one.
            if (isOld) {
                values.put("Status", data.status);
                database.update(tableName, values, "ID=?", new String[]{idBedingung});
            } else {
                values.put("Status", 0);
                database.insertOrThrow(tableName, null, values);
                // Reads the table's last AUTOINCREMENT value from sqlite_sequence into data.id, so
                // saveEmployees gets the parent key and a later save treats the row as existing.
                final SQLiteStatement statement = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                statement.bindString(1, tableName);
                data.id = (int) statement.simpleQueryForLong();
                statement.close();
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "UpdateErfassungMain " + tableName + ":" + ex.getLocalizedMessage());
            // Wrapped as SQLioException so it reaches saveData's catch and the transaction is not
            // marked successful.
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    /**
     * Each child's idAnmeldung is set from data.id, so saveMain must run first for a new
     * registration. Children with id > 0 are updated; others are inserted and get their id from
     * sqlite_sequence as in saveMain.
     */
    protected void saveEmployees() {
        final String tableName = employeeTable;

        try {
            for (AnmeldungMitarbeiter child : data.employees) {
                final Boolean isOld = child.id > 0;
                final ContentValues values = new ContentValues();
                child.idAnmeldung = data.id;
                values.put("ID_Anmeldung", child.idAnmeldung);
                values.put("ID_Mitarbeiter", child.mitarbeiterId);
                if (isOld) {
                    final String idBedingung = String.valueOf(child.id);
                    database.update(tableName, values, "ID=?", new String[]{idBedingung});
                } else {
                    database.insertOrThrow(tableName, null, values);
                    final SQLiteStatement statement = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    statement.bindString(1, tableName);
                    child.id = (int) statement.simpleQueryForLong();
                    statement.close();
                }
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "," + employeeTable + ":" + ex.getLocalizedMessage());
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    /**
     * Returns true only when all three steps finish and the transaction is marked successful. Any
     * exception is logged and endTransaction rolls everything back, giving false. The finally
     * block always ends the transaction, calls finalize on the provider of the handle, and closes
     * this instance's handle. It returns false if that cleanup throws.
     */
    public boolean saveData() {
        boolean ret = false;
        try {
            database.beginTransaction();
            deleteOldRecord();
            saveMain();
            saveEmployees();
            database.setTransactionSuccessful();
            ret = true;
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + ":saveData:" + ex.getLocalizedMessage());
        } finally {
            try {
                database.endTransaction();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Log.e("bau-mobil", logTag + " SaveData Endtransaction:" + ex.getLocalizedMessage());
                }
                try {
                    // Any failure here is only logged, so the local handle is still closed below.
                    AppState.getDatabase().getDatabase().finalize();
                    Thread.sleep(10);
                } catch (Exception ex) {
                    Log.e("bau-mobil", logTag + " Save Erfassung finalize:" + ex.getLocalizedMessage());
                }

                if (database != null) {
                    if (database.isOpen()) {
                        database.close();
                    }
                }

                database = null;
            } catch (Exception ex) {
                Log.e("bau-mobil", logTag + " Save Erfassung:" + ex.getLocalizedMessage());
                return false;
            }
        }
        return ret;
    }
}
