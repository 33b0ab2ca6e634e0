/*
 * Loads one contractor entry and its worker rows from the local SQLite database into a
 * caller-supplied NachunternehmerErfassung. The constructor only records the target object and the
 * entry ID. load() opens a readable database through AppState, then calls readMain to copy the
 * main row's columns into the object, then calls readWorkers to rebuild its workers list from the
 * worker table. The database is closed in finally. The worker query is keyed on the id that
 * readMain wrote into the object, so readMain must run first. Any failure is logged and rethrown
 * as SQLioException; it is not reported through the return value.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import app.model.ValueList;

import app.model2.ContractorWorker;
import app.model2.NachunternehmerErfassung;
import state.AppState;

/**
 * Reader für die Nachunternehmer-Erfassung und ihre Mitarbeiterzeilen
 */
public class ContractorReader {

    /**
     * Prefix for every log line written here: the simple class name followed by a comma.
     */
    protected static String logTag = ContractorReader.class.getSimpleName() + ",";
    protected String tableName = "NachunternehmerErfassung";
    protected String workerTableName = "NachunternehmerErfassungMitarbeiter";
    /**
     * Main-table row ID to read; zero or below makes readMain skip the read entirely.
     */
    protected int contractorId = 0;
    protected NachunternehmerErfassung contractor;
    /**
     * Set by load() and shared by readMain and readWorkers; it is null until load() runs.
     */
    SQLiteDatabase database = null;
    int unusedCount = 0;

    /**
     * Stores the target and the entry ID only; no database access happens until load().
     */
    public ContractorReader(NachunternehmerErfassung xact, int workerId) {
        this.contractor = xact;
        this.contractorId = workerId;
    }

    /**
     * Replaces the workers list with a new ValueList owned by xaction and adds one
     * ContractorWorker per matching row, in cursor order. No matching rows leave an empty list.
     * Any exception is logged and rethrown as SQLioException.
     */
    private void readWorkers(NachunternehmerErfassung xaction) {
        String query = "SELECT ID , ID_NachunternehmerErfassung, AnzahlMitarbeiter, AnzahlStunden , GesamtStunden FROM " +
                this.workerTableName +
                " WHERE ID_NachunternehmerErfassung=?";
        Cursor c;
        ContractorWorker el;
        Object[] queryParam = new Object[1];

        try {
            xaction.workers = new ValueList<ContractorWorker>(xaction);
            xaction.workers.setOwner(xaction);

            // The key comes from the object, not from contractorId, so it is whatever readMain
            // stored, or the object's earlier id when readMain skipped.
            queryParam[0] = String.valueOf(xaction.id);

            c = this.database.rawQuery(query, new String[]{String.valueOf(queryParam[0])});
            if (c != null) {
                while (c.moveToNext()) {


                    // Constructor arguments follow the SELECT order: ID, parent ID,
                    // AnzahlMitarbeiter, AnzahlStunden, GesamtStunden.
                    el = new ContractorWorker(xaction, c.getInt(0), c.getInt(1), c.getInt(2), c.getDouble(3), c.getDouble(4));

                    xaction.workers.add(el);
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", this.logTag + "ReadMitarbeiterErfassung:" + this.workerTableName + " " + e.getLocalizedMessage());
            throw new SQLioException("ReadMitarbeiterErfassung:" + this.workerTableName + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Führt das Lesen aus
     *
     * @return true/false
     */
    public boolean load() {
        // Returns true whenever it returns at all; failures surface as SQLioException after
        // logging, and the database is closed in finally either way.
        boolean result;

        try {
            this.database = AppState.getDatabase().getDatabase().getReadableDatabase();
            readMain(this.contractor, this.contractorId);
            result = true;

            // Runs after readMain because the worker query uses the id readMain set.
            this.readWorkers(this.contractor);

        } catch (Exception e) {
            Log.e("bau-mobil", this.logTag +"ReadErfassung:" + e.getLocalizedMessage());
            throw new SQLioException(e.getLocalizedMessage());
        } finally {
            this.database.close();
        }

        return result;
    }

    /**
     * Einlesen aus der Haupttabelle
     */
    protected void readMain(NachunternehmerErfassung xact, int entryId) {
        Cursor c;

        // Non-positive IDs leave xact unchanged and issue no query.
        if (entryId <= 0) {
            return;
        }

        String query = "SELECT ID, ErfassungDate, ID_Kostenstelle, ID_Kontakt, Nachunternehmer, Taetigkeiten, BaufortschrittOK, Verstaerkung , Schlechtwetter, Bauunterbrechung,  Gesamtstunden, Status , RecordDate, Notizen, ID_Server FROM " +
                this.tableName +
                " WHERE ID=? ";



        try {
            c = this.database.rawQuery(query, new String[] { String.valueOf(entryId) });
            if (c != null) {
                // Because of the break below, only the first matching row is copied; with no match
                // xact keeps its previous values.
                while (c.moveToNext()) {

                    xact.date = AppUtils.parseDate(c.getString(1));
                    xact.id = c.getInt(0);
                    xact.costCenterId = c.getInt(2);
                    xact.contractorId = c.getInt(3);
                    xact.contractorName = c.getString(4);
                    xact.activities = c.getString(5);
                    // Flag columns are stored as integers; any nonzero value becomes true, e.g. 1
                    // or 2 gives true and 0 gives false.
                    xact.progressOk = c.getInt(6) != 0;
                    xact.reinforcement = c.getInt(7) != 0;
                    xact.badWeather = c.getInt(8) != 0;
                    xact.interruption = c.getInt(9) != 0;
                    xact.totalHours = c.getDouble(10);
                    xact.status = c.getInt(11);
                    xact.changedDate = AppUtils.parseDate(c.getString(12));
                    xact.notes = c.getString(13);
                    xact.serverId = c.getInt(14);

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
