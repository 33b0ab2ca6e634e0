/*
 * Loads one order and its position rows from the local SQLite tables into a caller-supplied
 * OrderRecord. A reader is built either with the numeric row ID or with a GUID, which the
 * constructor resolves to the numeric ID through a lookup on ID_Guid. load opens a readable
 * database, fills the header fields through readOrder, then rebuilds the positions through
 * readOrderPositions and closes the database; both read methods rely on the database field that
 * load sets.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.bravonor.sql.SQLioException;

import java.util.UUID;

import app.model.ValueList;
import app.model2.Article;
import app.model2.OrderRecord;
import app.model2.ItemDetail;
import state.AppState;
import de.bravonor.baumobil.AppUtils;

public class OrderReader {
    protected static String TAG = OrderReader.class.getSimpleName() + ",";
    protected String orderTable = "Bestellung";
    protected String orderPositionTable = "BestellungPositionen";
    /**
     * Numeric primary key of the order row; 0 means unknown, and readOrder then reads nothing.
     */
    protected int orderId = 0;
    SQLiteDatabase database = null;
    int counter = 0;

    protected OrderRecord order;

    public OrderReader(OrderRecord order, int regId) {
        this.order = order;
        orderId = regId;
    }

    public OrderReader(OrderRecord bestellung, UUID guidId) {
        this.order = bestellung;

        this.order.orderId = guidId;

        // Opens a handle only for the GUID lookup; load later replaces it with a fresh one.
        this.database = AppState.getDatabase().getDatabase().getReadableDatabase();

        {
            String query = "SELECT ID FROM Bestellung WHERE ID_Guid=?";


            SQLiteStatement stmt = this.database.compileStatement(query);
            // GUIDs are stored as blobs, so the UUID is converted to bytes before binding.
            stmt.bindBlob(1, GuidConverter.toBytes(guidId));

            try {
                // The numeric ID goes both here and into orderState, which readOrderPositions
                // binds as the foreign key. If no row matches, the exception is only logged and
                // orderId stays 0, so a later load fills no header fields.
                this.orderId = this.order.orderState = (int) stmt.simpleQueryForLong();
            } catch (Exception e) {
                Log.d("bau-mobil", TAG + "Quer for UUID:" + e.getMessage());
            } finally {
                stmt.close();
            }
        }
    }


    /**
     * Replaces the record's positions with a new list holding one ItemDetail per row whose
     * ID_Bestellung equals orderState. The database must already be open, and any failure is
     * logged and rethrown as SQLioException.
     */
    private void readOrderPositions(OrderRecord orderRecord) {
        String query = "SELECT ID , ID_Bestellung ,  ID_Guid , ID_BestellungGuid,ID_Artikel ,Menge,\tMengeGeliefert ,Preis,\tBemerkung ,\tDatum_Aenderung ,RecordDate DATETIME FROM " + orderPositionTable + " WHERE ID_Bestellung=?";

        try {
            orderRecord.positions = new ValueList<>(orderRecord);

            orderRecord.positions.addListener(orderRecord);

            Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(orderRecord.orderState)});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 4 is ID_Artikel; each row costs one article lookup through the app
                    // database.
                    Article article = AppState.getDatabase().getArticle(cursor.getInt(4));

                    ItemDetail position = new ItemDetail(article, orderRecord.orderId);
                    position.kind = cursor.getInt(0);

                    position.localId = GuidConverter.fromBytes(cursor.getBlob(2));
                    position.remoteId = GuidConverter.fromBytes(cursor.getBlob(3));
                    position.startValue = cursor.getDouble(5);
                    position.endValue = cursor.getDouble(6);
                    position.value = cursor.getDouble(7);
                    position.title = cursor.getString(8);

                    // Index 10 is the RecordDate column, aliased DATETIME in the query; columns 1
                    // and 9 are selected but not read.
                    position.createdAt = AppUtils.parseDate(cursor.getString(10));

                    orderRecord.positions.add(position);
                }
                cursor.close();
            }

        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "ReadBestellPositionen:" + orderPositionTable + " " + e.getLocalizedMessage());
            throw new SQLioException("ReadBestellPositionen:" + orderPositionTable + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns true only when header and positions were both read; any exception is logged and
     * yields false. The database is closed in every case, and a failed close is only logged.
     */
    public boolean load() {
        try {
            this.database = AppState.getDatabase().getDatabase().getReadableDatabase();

            // The header goes first because it sets orderState, which the position query binds.
            readOrder(this.order, this.orderId);

            readOrderPositions(this.order);

            return true;


        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "ReadErfassung:" + e.getMessage());

        } finally {
            try {
                this.database.close();
            } catch (Exception e) {
                Log.d("bau-mobil", TAG + "DB Close:" + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Copies the single row with the given ID into the record; an ID of zero or below, or a
     * missing row, leaves the record unchanged. Errors are logged and rethrown as SQLioException.
     */
    protected void readOrder(OrderRecord orderRecord, int Id) {

        if (Id > 0) {

            try {
                String query = "SELECT ID,Datum, DatumLieferung,ID_Kostenstelle, ID_Guid, BestellStatus, LieferscheinNr, Datum_Aenderung ,  Status ,   StatusInfo, BestellInfo FROM " + orderTable + " WHERE ID=? ";

                Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(Id)});

                if (cursor != null && cursor.moveToNext()) {


                    orderRecord.createdDate = AppUtils.parseDate(cursor.getString(1));
                    orderRecord.dueDate = AppUtils.parseDate(cursor.getString(2));
                    orderRecord.orderState = cursor.getInt(0);
                    orderRecord.priority = cursor.getInt(3);
                    orderRecord.orderId = GuidConverter.fromBytes(cursor.getBlob(4));
                    orderRecord.count = cursor.getInt(5);
                    orderRecord.reference = cursor.getString(6);
                    orderRecord.orderDate = AppUtils.parseDate(cursor.getString(7));
                    orderRecord.version = cursor.getInt(8);
                    orderRecord.name = cursor.getString(9);
                    orderRecord.note = cursor.getString(10);

                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("bau-mobil", TAG + "Fehler Read Main Bestellung:" + e.getLocalizedMessage());
                throw new SQLioException("Fehler ReadMainErfassung:" + e.getLocalizedMessage());
            }
        }
    }
}
