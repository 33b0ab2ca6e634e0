/*
 * Loads one device transfer and its positions from the local SQLite database into a
 * caller-supplied Order. It can be created with a local row ID. It can also be created with a
 * UUID, which the second constructor resolves to a local ID by querying the UUID_GeraeteTransfer
 * blob column. load() opens a readable database through AppState, and readMain copies the main
 * row, including the nullable GUIDs and the delivery state. readPositions then rebuilds the item
 * list, keyed on the order ID readMain set. Failures are logged and load() returns false; the
 * database is closed in finally.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import java.util.UUID;

import app.model.ValueList;

import app.model2.Order;
import app.model2.Position;
import state.AppState;

/**
 *
 * Holt Daten für einen Gerätetransfer
 *
 */
public class DeviceTransferReader {

    protected static String logTag = DeviceTransferReader.class.getSimpleName() + ",";
    protected String tableName = "GeraeteTransfer";
    protected String positionTableName = "GeraeteTransferPosition";
    /**
     * Local row ID; it stays 0 when the UUID lookup finds nothing, and readMain then skips.
     */
    protected int transferId = 0;
    protected Order transfer;
    /**
     * Assigned by the UUID constructor for its lookup and assigned again by load(), which closes
     * it.
     */
    SQLiteDatabase database = null;

    public DeviceTransferReader(Order xact, int transferId) {
        this.transfer = xact;
        this.transferId = transferId;
    }

    /**
     * Ermittelt die lokale ID zur übergebenen UUID
     */
    public DeviceTransferReader(Order xact, UUID externalId) {
        this.transfer = xact;

        // The GUID is stored before the lookup, so the Order carries it even when no row matches.
        transfer.guid = externalId;

        database = AppState.getDatabase().getDatabase().getReadableDatabase();


        // Local Id feststellen
        SQLiteStatement selectStatement = database.compileStatement("SELECT ID FROM GeraeteTransfer WHERE UUID_GeraeteTransfer=?");
        // UUIDs are stored as blobs, so the key is converted to bytes with GuidConverter before
        // binding.
        selectStatement.bindBlob(1, GuidConverter.toBytes(externalId));

        try {
            // simpleQueryForLong reads the first column of the first row, and the long is narrowed
            // to int; it throws SQLiteDoneException when no row matches, which leaves transferId
            // at 0.
            this.transferId = (int) selectStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            // nichts gefunden
        } catch (Exception e) {
            // Any other failure from the query is only logged at debug level, so the constructor
            // does not throw from it.
            Log.d("bau-mobil", this.logTag + "Quer for UUID:" + e.getMessage());
        } finally {
            // The statement is closed on every path.
            selectStatement.close();
        }


    }


    /**
     * Rebuilds the items as a new ValueList owned by xaction, with one Position per row whose
     * ID_GeraeteTransfer equals xaction.getOrderId(). Errors are logged and rethrown as
     * SQLioException.
     */
    private void readPositions(Order xaction) {
        String query = "SELECT ID , ID_GeraeteTransfer, ID_Kostenstelle_Geraet , Menge ,RecordDate,Status,UUID_Pos, geliefert FROM " +
                this.positionTableName +
                " WHERE ID_GeraeteTransfer=?";
        Cursor c;
        Position el;

        try {
            xaction.setItems(new ValueList<Position>(xaction));
            xaction.getItems().setOwner(xaction);
            Object[] queryParam = new Object[1];
            // getOrderId() is set by readMain from column 0, so readMain has to run first.
            queryParam[0] = String.valueOf(xaction.getOrderId());

            // noinspection ConstantConditions
            c = this.database.rawQuery(query, new String[]{String.valueOf(queryParam[0])});
            if (c != null) {
                while (c.moveToNext()) {


                    // Built from the position ID and the device cost-center ID; Menge becomes
                    // priority.
                    el = new Position(c.getInt(0), c.getInt(2));
                    el.setPriority(c.getInt(3));
                    el.setDate(AppUtils.parseDate(c.getString(4)));

                    // Status, UUID_Pos and geliefert may be NULL. Each setter runs only for a
                    // non-NULL column; otherwise the Position keeps whatever its constructor gave
                    // it.
                    if (!c.isNull(5)) {
                        el.setStatus(c.getInt(5));
                    }

                    if (!c.isNull(6)) {
                        el.guid = GuidConverter.fromBytes(c.getBlob(6));
                    }

                    if (!c.isNull(7)) {
                        el.setDelivered(c.getInt(7));
                    }

                    xaction.getItems().add(el);
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", this.logTag + "ReadGeraetePositionen:" + this.positionTableName + " " + e.getLocalizedMessage());
            throw new SQLioException("ReadGeraetePositionen:" + this.positionTableName + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Führt das Lesen aus
     *
     * @return true/false
     */
    public boolean load() {
        // Returns true only when readMain and readPositions both finish; any exception is logged
        // and turned into false.
        boolean result;

        try {
            this.database = AppState.getDatabase().getDatabase().getReadableDatabase();
            readMain(this.transfer, this.transferId);
            result = true;

            this.readPositions(this.transfer);

        } catch (Exception e) {
            Log.e("bau-mobil", this.logTag + "ReadErfassung:" + e.getMessage());
            result = false;
        } finally {
            try {
                // Close errors are logged and do not affect result.
                this.database.close();
            } catch (Exception e) {
                Log.e("bau-mobil", this.logTag + "DB Close:" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Liest einer ID aus der Haupttabelle
     */
    protected void readMain(Order xact, int entryId) {
        Cursor c;

        if (entryId <= 0) {
            return;
        }

        String query = "SELECT ID, TransferDatum ,ID_Kostenstelle_Zugang, ID_Kostenstelle_Abgang,  BelegNummer,   Status , RecordDate,  Infotext,ID_PersonalNr_Erfasser_Annahme,ID_PersonalNr_Erfasser,ID_PersonalNr_Aenderung,UUID_GeraeteTransfer,BelegStatus,UUID_NextTransfer FROM " +
                this.tableName +
                " WHERE ID=? ";

        String[] queryParam = new String[1];
        queryParam[0] = String.valueOf(entryId);

        try {
            c = this.database.rawQuery(query, queryParam);
            if (c != null) {
                while (c.moveToNext()) {

                    xact.setDate(AppUtils.parseDate(c.getString(1)));
                    xact.setOrderId(c.getInt(0));
                    // The receiving cost center (Zugang) goes to block and the outgoing one
                    // (Abgang) to costCenter, both looked up by ID through AppState's database.
                    xact.setBlock(AppState.getDatabase().getCostCenter(c.getInt(2)));
                    xact.setCostCenter(AppState.getDatabase().getCostCenter(c.getInt(3)));
                    // BelegNummer is read as an int into countValue, Status into jobState, and
                    // Infotext into text.
                    xact.setCountValue(c.getInt(4));
                    xact.setJobState(c.getInt(5));
                    xact.time = AppUtils.parseDate(c.getString(6));
                    xact.setText(c.getString(7));
                    // The acceptor's personnel ID goes to deviceOrderId. setCount is then called
                    // with column 9 and then column 10, so count ends up holding
                    // ID_PersonalNr_Aenderung; e.g. 7 then 12 leaves 12.
                    xact.setDeviceOrderId(c.getInt(8));
                    xact.setCount(c.getInt(9));
                    xact.setCount(c.getInt(10));
                    // A NULL UUID column leaves the guid untouched, so a GUID set by the UUID
                    // constructor survives.
                    if (!c.isNull(11))
                        xact.setGuid(GuidConverter.fromBytes(c.getBlob(11)));
                    // BelegStatus is mapped to a delivery state through DeliveryState.fromValue.
                    xact.setState(AppState.DeliveryState.fromValue(c.getInt(12)));

                    // UUID_NextTransfer is optional; only a non-NULL blob sets linkedGuid.
                    if (!c.isNull(13))
                        xact.setLinkedGuid(GuidConverter.fromBytes(c.getBlob(13)));
                    // Only the first matching row is used; with none, the Order keeps its earlier
                    // values and getOrderId() is unchanged.
                    break;

                }
                c.close();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", this.logTag + "Fehler ReadMainErfassung:" + e.getMessage());
            throw new SQLioException("Fehler ReadMainErfassung:" + e.getMessage());
        }
    }
}
