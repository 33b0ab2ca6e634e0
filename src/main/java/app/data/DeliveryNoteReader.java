/*
 * Loads one delivery note and its positions from the local SQLite database into a caller-supplied
 * MaterialRecord. load() opens a readable database through AppState, and readMain copies the main
 * row, resolving its two cost-center references through resolveOwner. readPositions then rebuilds
 * the entry list, with each entry built around an Article looked up by ID. The position query is
 * keyed on getStatus(), which readMain fills with the main row's ID column, so readMain must run
 * first. load() catches any failure, logs it and returns false; closing the database is wrapped
 * separately, so a close error is only logged.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import app.model.ValueList;

import app.model2.Article;
import app.model2.AuftraggeberEntry;
import app.model2.CostCenter;
import app.model2.EntryItem;
import app.model2.MaterialRecord;
import state.AppState;

public class DeliveryNoteReader {

    protected static String logTag = DeliveryNoteReader.class.getSimpleName() + ",";
    protected String tableName = "MaterialerfassungLieferschein";
    protected String positionTableName = "Materialerfassung";
    /**
     * Main-table row ID to read; zero or below makes readMain return without reading.
     */
    protected int noteId = 0;
    SQLiteDatabase database = null;
    int unusedCount = 0;
    protected MaterialRecord note;

    public DeliveryNoteReader(MaterialRecord xact, int workerId) {
        this.note = xact;
        this.noteId = workerId;
    }

    /**
     * Replaces the entries with a new ValueList owned by xaction and appends one EntryItem per
     * position row whose ID_Lieferschein equals xaction.getStatus(). No matching rows leave the
     * list empty. Any exception is logged and rethrown as SQLioException, which load() turns into
     * false.
     */
    private void readPositions(MaterialRecord xaction) {
        String query = "SELECT ID , ID_Lieferschein, PosNr, ID_Artikel , Menge ,Status ,Barcode ,RecordDate FROM " +
                this.positionTableName +
                " WHERE ID_Lieferschein=?";
        Cursor c;
        EntryItem el;
        Object[] queryParam = new Object[1];
        Article article;

        try {
            xaction.setEntries(new ValueList<EntryItem>(xaction));
            xaction.getEntries().setOwner(xaction);

            // getStatus() holds the main row's ID because readMain passes column 0 to setStatus;
            // for a note with ID 42 the query binds "42".
            queryParam[0] = String.valueOf(xaction.getStatus());

            c = this.database.rawQuery(query, new String[]{String.valueOf(queryParam[0])});
            if (c != null) {
                while (c.moveToNext()) {

                    // One extra lookup per row through AppState's database, by ID_Artikel; PosNr
                    // (column 2) is selected but not read.
                    article = AppState.getDatabase().getArticle(c.getInt(3));

                    el = new EntryItem(article);
                    // Column mapping as written: quantity gets the row ID, batch the parent ID,
                    // weight Menge, position Status, label Barcode, stamp RecordDate.
                    el.quantity = c.getInt(0);
                    el.batch = c.getInt(1);

                    el.setWeight(c.getDouble(4));
                    el.setPosition(c.getInt(5));

                    el.setLabel(c.getString(6));

                    el.setStamp(AppUtils.parseDate(c.getString(7)));


                    xaction.getEntries().add(el);
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", this.logTag + "ReadMitarbeiterErfassung:" + this.positionTableName + " " + e.getLocalizedMessage());
            throw new SQLioException("ReadMitarbeiterErfassung:" + this.positionTableName + " " + e.getLocalizedMessage());
        }
    }

    // Liefert die Kostenstelle passend zur Kostenstellen-Art
    private CostCenter resolveOwner(int ownerId, String ownerType) {
        // Dispatches on the type code. BA maps to a cost center, GE to a device, FA to a vehicle,
        // and LIE to an Auftraggeber wrapped in a CostCenter. Any other code gives a new
        // CostCenter built from the raw ID and code. ownerType must be non-null because equals is
        // called on it; a NULL type column throws here, and load() then returns false.
        if (ownerType.equals("BA")) {
            return AppState.getDatabase().getCostCenter(ownerId);
        }

        if (ownerType.equals("GE")) {
            return AppState.getDatabase().getDevice(ownerId);
        }

        if (ownerType.equals("FA")) {
            return AppState.getDatabase().getVehicle(ownerId);
        }

        if (ownerType.equals("LIE")) {
            AuftraggeberEntry ae = AppState.getDatabase().getAuftraggeber(ownerId);
            return new CostCenter(ae);
        }

        return new CostCenter(ownerId, ownerType);
    }

    /**
     * Returns true only when readMain and readPositions both finish. result is assigned before
     * readPositions, but an exception there jumps to the catch, which sets false.
     */
    public boolean load() {
        boolean result;

        try {
            this.database = AppState.getDatabase().getDatabase().getReadableDatabase();
            readMain(this.note, this.noteId);
            result = true;

            this.readPositions(this.note);

        } catch (Exception e) {
            Log.e("bau-mobil", this.logTag + "ReadErfassung:" + e.getMessage());
            result = false;
        } finally {
            // A close failure is logged at debug level and does not change the result.
            try {
                this.database.close();
            } catch (Exception e) {
                Log.d("bau-mobil", this.logTag + "DB Close:" + e.getMessage());
            }

        }

        return result;
    }

    /**
     * Liest einer ID aus der Haupttabelle
     */
    protected void readMain(MaterialRecord xact, int entryId) {
        Cursor c;

        if (entryId <= 0) {
            return;
        }

        String query = "SELECT ID, LieferDate,ID_Kostenstelle, Kostenstellen_Art,ID_Kostenstelle_Abgang, Kostenstellen_Art_Abgang, LieferscheinNr, Verrechnung,  Status , RecordDate,  ID_Server FROM " +
                this.tableName +
                " WHERE ID=? ";



        try {
            c = this.database.rawQuery(query, new String[] { String.valueOf(entryId) } );
            if (c != null) {
                // Because of the break, only the first matching row is copied; with no match the
                // record keeps its previous values, including the status readPositions queries
                // with.
                while (c.moveToNext()) {

                    xact.setDate(AppUtils.parseDate(c.getString(1)));
                    // Column 0 is the row ID; storing it through setStatus is what readPositions
                    // later reads back as its key.
                    xact.setStatus(c.getInt(0));
                    // The receiving side (ID_Kostenstelle, Kostenstellen_Art) goes to content, and
                    // the outgoing side (the _Abgang columns) goes to pendingContent.
                    xact.setContent(resolveOwner(c.getInt(2), c.getString(3)));
                    xact.setPendingContent(resolveOwner(c.getInt(4), c.getString(5)));
                    // Remaining mapping: text is LieferscheinNr, label Verrechnung, quantity the
                    // Status column, createdAt RecordDate and count ID_Server.
                    xact.setText(c.getString(6));
                    xact.setLabel(c.getString(7));
                    xact.setQuantity(c.getInt(8));
                    xact.createdAt = AppUtils.parseDate(c.getString(9));
                    xact.setCount(c.getInt(10));
                    break;

                }
                c.close();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", this.logTag + "Fehler ReadMainErfassung:" + e.getLocalizedMessage());
            throw new SQLioException("Fehler ReadMainErfassung:" + e.getLocalizedMessage());
        }
    }
}
