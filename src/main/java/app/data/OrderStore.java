/*
 * Persists one order and its item rows into the local SQLite database inside a single transaction.
 * saveAll first removes stored item rows of an existing order that are no longer among its
 * positions. It then inserts or updates the order row, and then inserts or updates each item row,
 * copying the order's row ID and GUID into it. New row IDs are read back from sqlite_sequence into
 * the model objects, where later saves use them to choose update over insert.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.model2.OrderRecord;
import app.model2.ItemDetail;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import state.AppState;

public class OrderStore {

    protected static String tag = OrderStore.class.getSimpleName() + ",";

    protected String orderTable = "Bestellung";
    protected String orderItemTable = "BestellungPositionen";

    /**
     * Writable connection opened by the constructor; saveAll closes it and sets it to null.
     */
    protected SQLiteDatabase database = null;

    /**
     * order.orderState holds the order row's ID: above 0 means the row exists, and saveOrder
     * writes the new ID back here after an insert.
     */
    protected OrderRecord order = null;

    public OrderStore(OrderRecord o) {
        order = o;
        database = AppState.getDatabase().getDatabase().getWritableDatabase();
    }

    /**
     * Builds the comma-separated list for the NOT IN clause, e.g. [3, 5] gives "3,5"; an empty
     * list gives an empty string.
     */
    private String joinIds(ArrayList<Integer> ids) {
        StringBuilder s = new StringBuilder();
        for (Integer id : ids) {
            if (s.length() > 0)
                s.append(",");
            s.append(id.toString());
        }
        return s.toString();
    }

    /**
     * Deletes rows of table whose masterField equals masterId, except those whose idField is in
     * localIds; with localIds null or empty, every row of that master goes. For order 7 with ids
     * [3, 5] the condition is "ID_Bestellung=7 AND NOT ID in (3,5)". The count only decides
     * whether the DELETE runs and what gets logged.
     */
    protected void deleteRecords(String table, ArrayList<Integer> localIds, String masterField, int masterId, String idField) {
        StringBuilder query = new StringBuilder();
        query.append(table).append(" WHERE ").append(masterField).append("=").append(masterId);
        if (localIds != null && !localIds.isEmpty()) {
            query.append(" AND NOT " + idField + " in (");
            query.append(joinIds(localIds));
            query.append(")");
        }
        Cursor cursor = database.rawQuery("SELECT count(*) as anzahl FROM " + query.toString(), null);
        cursor.moveToFirst();
        int anzahl = cursor.getInt(cursor.getColumnIndex("anzahl"));
        if (anzahl > 0) {
            database.execSQL("DELETE FROM " + query.toString());
            Log.i("bau-mobil", " Delete " + table + ", " + masterField + " :" + String.valueOf(masterId) + " count:" + String.valueOf(anzahl));
        }

    }

    /**
     * Runs only for an order already stored (orderState > 0), since a new order has no item rows
     * yet; positions still in the order keep their rows so saveOrderItems can update them.
     */
    protected void deleteOldOrder() {
        try {
            if (order.orderState > 0) {
                deleteRecords(orderItemTable, order.positions.collectIds(), "ID_Bestellung", order.orderState, "ID");
            }
        } catch (Exception e) {
            Log.e("bau-mobil", OrderStore.tag + ": DeleteOldRecord Bestellung" + e.getLocalizedMessage());
            // Rethrown so that saveAll's catch returns false and the transaction is rolled back.
            throw e;
        }
    }

    /**
     * item.kind holds the item row's ID, above 0 meaning update by that ID and otherwise insert.
     * This must run after saveOrder, because each row takes order.orderState as ID_Bestellung and
     * order.orderId as ID_BestellungGuid, both possibly set by that insert.
     */
    protected void saveOrderItems() {
        String table = orderItemTable;
        try {
            for (ItemDetail item : order.positions) {
                Boolean isUpdate = (item.kind > 0);
                ContentValues values = new ContentValues();
                item.remoteId = order.orderId;

                values.put("Preis", item.value);
                values.put("ID_Bestellung", order.orderState);
                values.put("Bemerkung", item.title);
                values.put("ID_Artikel", item.typeId);
                values.put("Menge", item.startValue);
                values.put("MengeGeliefert", item.endValue);
                values.put("Datum_Aenderung", AppUtils.formatTimestampWithZone(new Date()));
                values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));

                // Updates leave the stored ID_Guid and ID_BestellungGuid untouched; only inserts
                // write them.
                if (isUpdate) {
                    String recordID = String.valueOf(item.kind);
                    database.update(table, values, "ID=?", new String[]{recordID});
                } else {
                    // A new item gets a random GUID unless it already carries one.
                    if (item.localId == null) item.localId = UUID.randomUUID();
                    item.remoteId = order.orderId;
                    values.put("ID_Bestellung", order.orderState);
                    values.put("ID_Guid", GuidConverter.toBytes(item.localId));
                    values.put("ID_BestellungGuid", GuidConverter.toBytes(item.remoteId));

                    database.insertOrThrow(table, null, values);

                    // The table's AUTOINCREMENT counter, read right after the insert in this
                    // transaction, is the new row's ID; storing it in item.kind makes the next
                    // save update this row instead of inserting it again.
                    SQLiteStatement retrieveIdStatement = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    retrieveIdStatement.bindString(1, table);
                    item.kind = (int) retrieveIdStatement.simpleQueryForLong();
                    retrieveIdStatement.close();
                }
            }
        } catch (Exception e) {
            Log.e("bau-mobil", OrderStore.tag + "," + orderItemTable + ":" + e.getLocalizedMessage());
            // Any failure is wrapped in SQLioException, which reaches saveAll and rolls back the
            // whole save.
            throw new SQLioException(e.getLocalizedMessage());
        }
    }

    /**
     * Chooses insert or update by orderState > 0, the same test deleteOldOrder uses. On insert, a
     * missing orderId gets a new random UUID with Status 0, while an existing orderId keeps
     * order.version as Status; RecordDate is written only on insert.
     */
    protected void saveOrder() {
        String orderId = Long.toString(order.orderState);
        String table = orderTable;
        try {
            Boolean isUpdate = (order.orderState > 0);

            ContentValues values = new ContentValues();
            values.put("ID_Kostenstelle", order.priority);
            values.put("BestellStatus", order.count);
            values.put("LieferscheinNr", order.reference);
            values.put("StatusInfo", order.name);
            values.put("BestellInfo", order.note);
            values.put("Datum", AppUtils.formatIsoDateMillis(order.createdDate));
            values.put("DatumLieferung", AppUtils.formatIsoDateMillis(order.dueDate));
            values.put("Datum_Aenderung", AppUtils.formatIsoDateMillis(order.orderDate));
            if (isUpdate) {
                values.put("Status", order.version);
                values.put("ID_Guid", GuidConverter.toBytes(order.orderId));
                database.update(table, values, "ID=?", new String[]{orderId});
            } else {
                values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
                if (order.orderId == null) {
                    values.put("Status", 0);
                    order.orderId = UUID.randomUUID();
                } else {
                    values.put("Status", order.version);
                }
                values.put("ID_Guid", GuidConverter.toBytes(order.orderId));
                database.insertOrThrow(table, null, values);

                SQLiteStatement retrieveIdStatement = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                retrieveIdStatement.bindString(1, table);
                // From here on orderState is above 0, so saving the same order again takes the
                // update path.
                order.orderState = (int) retrieveIdStatement.simpleQueryForLong();
                retrieveIdStatement.close();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", OrderStore.tag + "Update Bestellung Main " + table + ":" + e.getLocalizedMessage());
            throw new SQLioException(e.getLocalizedMessage());

        }
    }

    /**
     * Returns true only when the delete, the order and all items succeeded and the transaction was
     * committed. On any exception it logs and returns false, and since setTransactionSuccessful
     * was not reached, endTransaction rolls everything back. IDs and GUIDs already written into
     * order and its items stay set after such a rollback.
     */
    public boolean saveAll() {
        try {
            try {
                database.beginTransaction();
                //  jeder eintrag eine transaction : erst alles löschen - dann neu eintragen
                deleteOldOrder();

                saveOrder();
                saveOrderItems();
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("bau-mobil", OrderStore.tag + ":save Bestellung Data:" + e.getLocalizedMessage());
                return false;
            } finally {
                // Runs on both outcomes: it ends the transaction, then closes the connection and
                // clears the field. A second saveAll on the same instance therefore fails on the
                // null field and returns false.
                database.endTransaction();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("bau-mobil", OrderStore.tag + " Save Bestellung Data Endtransaction:" + e.getLocalizedMessage());
                }
                try {
                    AppState.getDatabase().getDatabase().finalize();
                    Thread.sleep(10);
                } catch (Exception e) {
                    Log.e("bau-mobil", OrderStore.tag + " Save Bestellung finalize:" + e.getLocalizedMessage());
                }
                if (database != null && database.isOpen()) {
                    database.close();
                }
                database = null;
            }
            return true;
        } catch (Exception e) {
            Log.e("bau-mobil", OrderStore.tag + " Save Bestellung :" + e.getLocalizedMessage());
            return false;
        }
    }
}
