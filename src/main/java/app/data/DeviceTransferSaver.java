/*
 * Writes an Order and its Position items into GeraeteTransfer and GeraeteTransferPosition within
 * one SQLite transaction, tagging the header and each position with GUIDs. The constructor opens a
 * writable handle from AppState. saveData runs deleteOldRecords, saveMain and savePositions in
 * that order, then ends the transaction and closes the handle, so each instance saves once.
 * saveMain writes a new header id back with setOrderId, and savePositions reads that id for every
 * row. Each inserted position gets its new id through setQuantity, which is the value the update
 * test reads via getQuantity. GUIDs are created only when missing and are kept on the objects, so
 * repeated saves reuse them.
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

import app.model2.Order;
import app.model2.Position;
import state.AppState;

public class DeviceTransferSaver {
    protected static String logTag = DeviceTransferSaver.class.getSimpleName() + ",";
    protected String transferTable = "GeraeteTransfer";
    protected String positionTable = "GeraeteTransferPosition";
    /**
     * Opened in the constructor; saveData closes it and sets it to null, so the instance cannot
     * save a second time.
     */
    protected SQLiteDatabase _mdb = null;
    protected Order transfer = null;

    public DeviceTransferSaver(Order aTransfer){
        transfer = aTransfer;
        _mdb = AppState.getDatabase().getDatabase().getWritableDatabase();
    }

    /**
     * Builds the IN list, e.g. [3, 7] gives "3,7"; an empty list gives an empty string.
     */
    private String joinIds(ArrayList<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer item : ids) {
            if (sb.length() > 0) {sb.append(",");}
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
        // E.g. order 5 and ids [3, 7] give "GeraeteTransferPosition WHERE ID_GeraeteTransfer=5 AND
        // NOT ID_Kostenstelle_Geraet in (3,7)"; null or empty ids drop the second condition, so
        // every position row of order 5 is deleted.
        if (ids != null && !ids.isEmpty()) {
            builder.append(" AND NOT "+ nIdColumn + " in (");
            builder.append(joinIds(ids));
            builder.append(")");
        }

        // Counts first so the delete and its log line only happen when rows match.
        String stmt = "SELECT count(*) as anzahl FROM " + builder.toString();
        Cursor cursor = _mdb.rawQuery(stmt, null);
        cursor.moveToFirst();
        int anzahl = cursor.getInt(cursor.getColumnIndex("anzahl"));
        if (anzahl > 0) {
            _mdb.execSQL("DELETE FROM " + builder.toString());
            Log.i("bau-mobil"," Delete " + fullTableName + ", " + idLink+ " :" + String.valueOf(id)
                    + " count:" + String.valueOf(anzahl));
        }
    }

    protected void deleteOldRecords(){
        try {
            // New orders have no stored positions; this check runs before saveMain can assign the
            // id.
            if (transfer.getOrderId() > 0) {
                deleteStaleRows(positionTable, transfer.getItems().collectIds(), "ID_GeraeteTransfer", transfer.getOrderId(), "ID_Kostenstelle_Geraet");
            }
        } catch (Exception sio) {
            Log.e("bau-mobil",logTag + ": DeleteOldRecord"+sio.getLocalizedMessage());
            // Rethrown so saveData rolls the transaction back.
            throw(sio);
        }
    }

    protected void saveMain() {
        String id = Long.toString(transfer.getOrderId());
        String tableIntern = this.transferTable;
        try {
            // true when the record already exists in the database
            Boolean newRecord = transfer.getOrderId() > 0;

            ContentValues v = new ContentValues();
            v.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
            if (transfer.getBlock() != null) {
                v.put("ID_Kostenstelle_Zugang", transfer.getBlock().getId());
            } else {
                // -1 stands in the column when no block is set.
                v.put("ID_Kostenstelle_Zugang", -1);
            }

            // When the cost center is null the column is left out: an update keeps the stored
            // value and an insert gets the table default.
            if (transfer.getCostCenter() != null) {
                v.put("ID_Kostenstelle_Abgang", transfer.getCostCenter().getId());
            }
            // The same getCount value decides the insert status below.
            v.put("BelegNummer", transfer.getCount());
            v.put("Infotext", transfer.getText());
            v.put("BelegStatus", transfer.getStateCode());
            v.put("TransferDatum", AppUtils.formatIsoDateMillis(transfer.getDate()));
            v.put("ID_PersonalNr_Erfasser_Annahme", transfer.getDeviceOrderId());
            // Both personnel columns take the employee id from the settings, on update as well as
            // on insert.
            v.put("ID_PersonalNr_Erfasser", AppState.getSettings().getEmployeeId());
            v.put("ID_PersonalNr_Aenderung", AppState.getSettings().getEmployeeId());
            // The link column is written only when a linked GUID exists; otherwise an update keeps
            // whatever is stored.
            if (transfer.getLinkedGuid() != null) {
                v.put("UUID_NextTransfer", GuidConverter.toBytes(transfer.getLinkedGuid()));
            }

            if (newRecord) {
                v.put("Status", transfer.getJobState());
                _mdb.update(tableIntern, v, "ID=?", new String[]{id});
            } else {
                // A GUID is created only for new headers that lack one, and it is stored on the
                // Order so later saves reuse it.
                if (transfer.getGuid() == null) {transfer.setGuid(UUID.randomUUID());};
                v.put("UUID_GeraeteTransfer", GuidConverter.toBytes(transfer.getGuid()));
                // Repeats the RecordDate put above; ContentValues keeps the last value written for
                // a key.
                v.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
                // E.g. getCount 4 gives Status 1, while 0 or a negative count gives Status 0.
                if (transfer.getCount() > 0) {
                    v.put("Status", 1);
                } else {
                    v.put("Status", 0);
                }
                _mdb.insertOrThrow(tableIntern, null, v);

                // read the id assigned by AUTOINCREMENT
                SQLiteStatement sqLiteStatement =
                        _mdb.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                sqLiteStatement.bindString(1, tableIntern);
                // sqlite_sequence holds the largest AUTOINCREMENT id issued, which inside this
                // transaction is the row just inserted; the cast keeps only its low 32 bits.
                long lastId = sqLiteStatement.simpleQueryForLong();
                transfer.setOrderId((int) lastId);
                sqLiteStatement.close();
            }
        } catch (Exception sio) {
            Log.e("bau-mobil", logTag+"UpdateErfassungMain "+tableIntern + ":" + sio.getLocalizedMessage());
            // Wrapped in SQLioException so saveData's catch skips the commit.
            throw (new SQLioException(sio.getLocalizedMessage()));
        }
    }

    protected void savePositions(){
        String tableIntern = this.positionTable;
        try {
            for (Position pos: transfer.getItems()) {
                // A positive getQuantity is taken as the id of a stored position row and used as
                // the update filter.
                Boolean newRecord = pos.getQuantity() > 0;
                ContentValues v = new ContentValues();
                v.put("ID_GeraeteTransfer", transfer.getOrderId());
                // Each position needs a cost center; a null one throws here and the whole save
                // rolls back.
                v.put("ID_Kostenstelle_Geraet", pos.getCostCenter().getId());
                v.put("Menge", pos.getPriority());
                v.put("geliefert", pos.getDelivered());
                // Created once and kept on the Position, so the same GUID is written on every
                // later save.
                if (pos.guid == null) {
                    pos.guid = UUID.randomUUID();
                };
                v.put("UUID_Pos", GuidConverter.toBytes(pos.guid));
                // Reads the guid field of the Order directly, after saveMain has run.
                v.put("UUID_GeraeteTransfer", GuidConverter.toBytes(transfer.guid));
                // Unlike the change saver, positions get a fresh RecordDate on update as well as
                // on insert.
                v.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));

                if (newRecord) {
                    String id = String.valueOf(pos.getQuantity());
                    _mdb.update(tableIntern, v, "ID=?", new String[]{id});
                } else {
                    _mdb.insertOrThrow(tableIntern, null, v);
                    SQLiteStatement sqLiteStatement =
                            _mdb.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    sqLiteStatement.bindString(1, tableIntern);
                    long lastId = sqLiteStatement.simpleQueryForLong();
                    // Stores the new row id where the update test reads it on the next save.
                    pos.setQuantity((int) lastId);
                    sqLiteStatement.close();
                }
            }

        } catch (Exception sio) {
            Log.e("bau-mobil", logTag + "," + this.positionTable + ":"+sio.getLocalizedMessage());
            throw (new SQLioException(sio.getLocalizedMessage()));
        }
    }

    public boolean saveData() {
        boolean result = false;
        try {
            // savePositions depends on the id saveMain sets; any exception skips
            // setTransactionSuccessful, so everything rolls back and result stays false.
            _mdb.beginTransaction();
            deleteOldRecords();
            saveMain();
            savePositions();
            _mdb.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            Log.e("bau-mobil", logTag+":saveData:" + e.getLocalizedMessage());
        } finally {
            try {
                // Commits when marked successful, otherwise rolls back.
                _mdb.endTransaction();
                try {Thread.sleep(10);} catch (InterruptedException ei) {
                    Log.e("bau-mobil", logTag+" SaveData Endtransaction:" +ei.getLocalizedMessage());
                }
                // Failures in finalize or the sleeps are only logged, and the handle is still
                // closed below.
                try {AppState.getDatabase().getDatabase().finalize();
                    Thread.sleep(10);} catch (Exception ef) {
                    Log.e("bau-mobil", logTag+" Save Erfassung finalize:" +ef.getLocalizedMessage());}
                if ((_mdb != null) && (_mdb.isOpen())) {
                    _mdb.close();
                }
                _mdb = null;
            } catch (Exception ef){
                Log.e("bau-mobil",logTag +" Save Erfassung:"+ ef.getLocalizedMessage());
                // A return inside finally overrides result, so a cleanup failure reports false
                // even after a commit.
                return false;
            }
        }
        return result;
    }
}
