/*
 * Loads one device change and its positions from the local SQLite database into a caller-supplied
 * Project. load() opens a readable database through AppState, and readMain copies the main row,
 * resolving both cost-center IDs through AppState's database. readPositions then rebuilds the
 * position list, keyed on the id readMain set. The two reads share the database field, which
 * load() closes in finally. Failures are logged, and load() returns false instead of throwing.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import app.model.ValueList;

import app.model2.Project;
import app.model2.ProjectPosition;
import state.AppState;

/**
 *
 * Holt Daten für eine Geräteveränderung
 *
 */
public class DeviceChangeReader {

    protected static String logTag = DeviceChangeReader.class.getSimpleName() + ",";
    protected String tableName = "GeraeteVeraenderung";
    protected String positionTableName = "GeraeteVeraenderungPosition";
    /**
     * Row ID to read; zero or below makes readMain return without touching the Project.
     */
    protected int changeId = 0;
    protected Project change;
    SQLiteDatabase database = null;

    /**
     * transferId is the main-table row ID of the change; nothing is read until load().
     */
    public DeviceChangeReader(Project xact, int transferId) {
        this.change = xact;
        this.changeId = transferId;
    }



    /**
     * Rebuilds the positions as a new ValueList owned by xaction, with one ProjectPosition per row
     * whose ID_GeraeteVeraenderung equals xaction.getId(). No rows give an empty list. Errors are
     * logged and rethrown as SQLioException.
     */
    private void readPositions(Project xaction) {
        String query = "SELECT ID , ID_GeraeteVeraenderung, ID_Kostenstelle_Geraet , Menge ,RecordDate FROM " +
                this.positionTableName +
                " WHERE ID_GeraeteVeraenderung=?";
        Cursor c;
        ProjectPosition el;

        try {
            xaction.setPositions(new ValueList<ProjectPosition>(xaction));
            xaction.getPositions().setOwner(xaction);
            Object[] queryParam = new Object[1];
            // Keyed on getId(), which readMain sets from column 0, so readMain must run first; if
            // it skipped, the Project's prior id is used.
            queryParam[0] = String.valueOf(xaction.getId());

            // noinspection ConstantConditions
            c = this.database.rawQuery(query, new String[]{String.valueOf(queryParam[0])});
            if (c != null) {
                while (c.moveToNext()) {


                    // Built from the position's ID and the device cost-center ID; Menge goes into
                    // priority and RecordDate into date.
                    el = new ProjectPosition(c.getInt(0), c.getInt(2));
                    el.setPriority(c.getInt(3));
                    el.setDate(AppUtils.parseDate(c.getString(4)));

                    xaction.getPositions().add(el);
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
        // Returns true only if both reads complete; an exception from either is logged and yields
        // false.
        boolean result;

        try {
            this.database = AppState.getDatabase().getDatabase().getReadableDatabase();
            readMain(this.change, this.changeId);
            result = true;

            this.readPositions(this.change);

        } catch (Exception e) {
            Log.e("bau-mobil", this.logTag + "ReadErfassung:" + e.getMessage());
            result = false;
        } finally {
            // Close errors are logged separately, so they never replace the result.
            try {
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
    protected void readMain(Project xact, int entryId) {
        Cursor c;

        if (entryId <= 0) {
            return;
        }

        String query = "SELECT ID, VeraenderungDatum ,ID_Kostenstelle_Zugang, ID_Kostenstelle_Abgang,  BelegNummer,   Status , RecordDate,  ID_Server,Infotext FROM " +
                this.tableName +
                " WHERE ID=? ";

        String[] queryParam = new String[1];
        queryParam[0] = String.valueOf(entryId);

        try {
            c = this.database.rawQuery(query, queryParam);
            if (c != null) {
                // The break means only the first row is copied; no matching row leaves xact as it
                // was.
                while (c.moveToNext()) {

                    xact.setDate(AppUtils.parseDate(c.getString(1)));
                    xact.setId(c.getInt(0));
                    // Both cost centers are resolved by ID through AppState's database: the
                    // receiving one (Zugang) into costCenter, the outgoing one (Abgang) into unit.
                    xact.setCostCenter(AppState.getDatabase().getCostCenter(c.getInt(2)));
                    xact.setUnit(AppState.getDatabase().getCostCenter(c.getInt(3)));
                    // Remaining mapping: code is BelegNummer, status Status, time RecordDate,
                    // count ID_Server and name Infotext.
                    xact.setCode(c.getString(4));
                    xact.setStatus(c.getInt(5));
                    xact.time = AppUtils.parseDate(c.getString(6));
                    xact.setCount(c.getInt(7));
                    xact.setName(c.getString(8));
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
