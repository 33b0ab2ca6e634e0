/*
 * Writes a Project and its ProjectPosition rows into the GeraeteVeraenderung and
 * GeraeteVeraenderungPosition tables inside one SQLite transaction. The constructor opens a
 * writable handle from AppState. saveData then runs three steps in a fixed order: deleteOldRecords
 * drops position rows no longer listed, saveMain updates or inserts the header row, and
 * savePositions updates or inserts each position under the header id. A newly assigned header id
 * is written back with setId, so a later save of the same Project takes the update path. saveData
 * closes the handle, so each instance serves a single save.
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

import app.model2.Project;
import app.model2.ProjectPosition;
import state.AppState;

public class DeviceChangeSaver {

    protected static String logTag = DeviceChangeSaver.class.getSimpleName() + ",";
    protected String transferTable = "GeraeteVeraenderung";
    protected String positionTable = "GeraeteVeraenderungPosition";
    /**
     * Opened in the constructor; saveData closes it and sets it to null, so a second saveData call
     * on the same instance has no handle to work with.
     */
    protected SQLiteDatabase _mdb = null;
    protected Project change = null;

    public DeviceChangeSaver(Project change) {
        this.change = change;
        _mdb = AppState.getDatabase().getDatabase().getWritableDatabase();
    }

    /**
     * Builds the list for an SQL IN clause, e.g. [3, 7] gives "3,7" and an empty list gives an
     * empty string.
     */
    private String joinIds(ArrayList<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer item : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(item.toString());
        }
        return sb.toString();
    }

    // Deletes the rows linked to the given id whose ids are not in the given list.
    protected void deleteStaleRows(String fullTableName, ArrayList<Integer> ids, String idLink, int id, String nIdColumn) {
        StringBuilder builder = new StringBuilder();
        builder.append(fullTableName);
        builder.append(" WHERE ");
        builder.append(idLink);
        builder.append("=");
        builder.append(id);
        // Without ids the filter covers every row of the parent: table X, link L, id 12, column C
        // and ids [3, 7] give "X WHERE L=12 AND NOT C in (3,7)", while null or empty ids give "X
        // WHERE L=12" and so delete all of its rows.
        if (ids != null && !ids.isEmpty()) {
            builder.append(" AND NOT " + nIdColumn + " in (");
            builder.append(joinIds(ids));
            builder.append(")");
        }

        // Counts first so the delete and its log line only happen when matching rows exist.
        String stmt = "SELECT count(*) as anzahl FROM " + builder.toString();
        Cursor cursor = _mdb.rawQuery(stmt, null);
        cursor.moveToFirst();
        int anzahl = cursor.getInt(cursor.getColumnIndex("anzahl"));
        if (anzahl > 0) {
            _mdb.execSQL("DELETE FROM " + builder.toString());
            Log.i("bau-mobil", " Delete " + fullTableName + ", " + idLink + " :" + String.valueOf(id)
                    + " count:" + String.valueOf(anzahl));
        }
    }

    protected void deleteOldRecords() {
        try {
            // A header without a positive id has no stored rows yet, so there is nothing to
            // delete; this runs before saveMain, which may assign the id.
            if (change.getId() > 0) {
                deleteStaleRows(positionTable, change.getPositions().collectIds(), "ID_GeraeteVeraenderung", change.getId(), "ID_Kostenstelle_Geraet");
            }
        } catch (Exception sio) {
            Log.e("bau-mobil", logTag + ": DeleteOldRecord" + sio.getLocalizedMessage());
            // Rethrown so saveData skips the commit and the transaction rolls back.
            throw (sio);
        }
    }

    protected void saveMain() {
        String id = Long.toString(change.getId());
        String tableIntern = this.transferTable;
        try {
            // true when the record already exists in the database
            Boolean newRecord = change.getId() > 0;

            ContentValues v = new ContentValues();
            v.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
            if (change.getCostCenter() != null) {
                v.put("ID_Kostenstelle_Zugang", change.getCostCenter().getId());
            } else {
                // -1 is written when no cost center is set, so the column is always filled.
                v.put("ID_Kostenstelle_Zugang", -1);
            }

            // When the unit is null the column is left out: an update keeps the stored value and
            // an insert gets the table default.
            if (change.getUnit() != null) {
                v.put("ID_Kostenstelle_Abgang", change.getUnit().getId());
            }
            v.put("BelegNummer", change.getCode());
            v.put("Infotext", change.getName());
            v.put("VeraenderungDatum", AppUtils.formatIsoDateMillis(change.getDate()));

            if (newRecord) {
                // Existing rows keep the status from the Project; new rows start at 0.
                v.put("Status", change.getStatus());
                _mdb.update(tableIntern, v, "ID=?", new String[]{id});
            } else {
                v.put("Status", 0);
                _mdb.insertOrThrow(tableIntern, null, v);

                // read the id assigned by AUTOINCREMENT
                SQLiteStatement sqLiteStatement =
                        _mdb.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                sqLiteStatement.bindString(1, tableIntern);
                // In an AUTOINCREMENT table sqlite_sequence holds the largest id issued, which
                // inside this transaction is the row just inserted; the cast to int keeps only its
                // low 32 bits.
                long lastId = sqLiteStatement.simpleQueryForLong();
                change.setId((int) lastId);
                sqLiteStatement.close();
            }
        } catch (Exception sio) {
            Log.e("bau-mobil", logTag + "UpdateErfassungMain " + tableIntern + ":" + sio.getLocalizedMessage());
            // Wrapped in SQLioException so saveData's catch ends the save without marking the
            // transaction successful.
            throw (new SQLioException(sio.getLocalizedMessage()));
        }
    }

    protected void savePositions() {
        String tableIntern = this.positionTable;
        try {
            for (ProjectPosition pos : change.getPositions()) {
                // A positive getQuantity is taken as the id of an existing position row and used
                // as the update filter below.
                Boolean newRecord = pos.getQuantity() > 0;
                ContentValues v = new ContentValues();
                // Read after saveMain has run, so a new header already carries its assigned id
                // here.
                v.put("ID_GeraeteVeraenderung", change.getId());
                v.put("ID_Kostenstelle_Geraet", pos.getDetail().getId());
                v.put("Menge", pos.getPriority());

                if (newRecord) {
                    String id = String.valueOf(pos.getQuantity());
                    _mdb.update(tableIntern, v, "ID=?", new String[]{id});
                } else {
                    // RecordDate is set only on inserted rows; updates leave the stored value.
                    v.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
                    _mdb.insertOrThrow(tableIntern, null, v);
                    SQLiteStatement sqLiteStatement =
                            _mdb.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    sqLiteStatement.bindString(1, tableIntern);
                    long lastId = sqLiteStatement.simpleQueryForLong();
                    // Hands the id read from sqlite_sequence, as for the header, to reloadDetail.
                    pos.reloadDetail((int) lastId);
                    sqLiteStatement.close();
                }
            }

        } catch (Exception sio) {
            Log.e("bau-mobil", logTag + "," + this.positionTable + ":" + sio.getLocalizedMessage());
            throw (new SQLioException(sio.getLocalizedMessage()));
        }
    }

    public boolean saveData() {
        boolean result = false;
        try {
            // The order matters because savePositions needs the id saveMain sets; any exception
            // skips setTransactionSuccessful, so endTransaction rolls everything back and result
            // stays false.
            _mdb.beginTransaction();
            deleteOldRecords();
            saveMain();
            savePositions();
            _mdb.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + ":saveData:" + e.getLocalizedMessage());
        } finally {
            try {
                // Commits when marked successful, otherwise rolls back.
                _mdb.endTransaction();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ei) {
                    Log.e("bau-mobil", logTag + " SaveData Endtransaction:" + ei.getLocalizedMessage());
                }
                try {
                    // Failures in finalize or the sleeps are only logged, and the handle is still
                    // closed below.
                    AppState.getDatabase().getDatabase().finalize();
                    Thread.sleep(10);
                } catch (Exception ef) {
                    Log.e("bau-mobil", logTag + " Save Erfassung finalize:" + ef.getLocalizedMessage());
                }
                if ((_mdb != null) && (_mdb.isOpen())) {
                    _mdb.close();
                }
                _mdb = null;
            } catch (Exception ef) {
                Log.e("bau-mobil", logTag + " Save Erfassung:" + ef.getLocalizedMessage());
                // A return inside finally overrides result, so a cleanup failure reports false
                // even when the data was committed.
                return false;
            }
        }
        return result;
    }

}
