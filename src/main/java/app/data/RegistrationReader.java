/*
 * Loads one registration and its employee assignments from the local SQLite tables into a
 * caller-supplied Registration. load opens a readable database and fills the main fields through
 * readRegistration. It then rebuilds the employee list through readEmployees, which filters by the
 * id read in the first step, and closes the database afterwards. Failures propagate as
 * SQLioException instead of a false result.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import app.model.ValueList;
import app.model2.AnmeldungMitarbeiter;
import app.model2.Registration;
import state.AppState;

public class RegistrationReader {
    protected static String TAG = RegistrationReader.class.getSimpleName() + ",";
    protected String registrationTable = "Anmeldung";
    protected String employeeTable = "AnmeldungMitarbeiter";
/**
 * Primary key to read; 0 or below makes readRegistration skip the query.
 */
protected int registrationId =0;
    SQLiteDatabase database = null;
    int counter = 0;

    protected Registration registration;

    public RegistrationReader(Registration anmeldung, int regId) {
        registration = anmeldung;
        registrationId = regId;
    }


    /**
     * Replaces the employee list with one AnmeldungMitarbeiter per row whose ID_Anmeldung equals
     * the registration's id, passing row ID, registration ID and employee ID in that order. It
     * needs the database opened by load, and errors are logged and rethrown as SQLioException.
     */
    private void readEmployees(Registration anmeldung) {
        String query = "SELECT ID , ID_Anmeldung,  ID_Mitarbeiter  FROM " + employeeTable + " WHERE ID_Anmeldung=?";

        try {
            anmeldung.employees = new ValueList<>(anmeldung);

            anmeldung.employees.addListener(anmeldung);

            Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(anmeldung.id)});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AnmeldungMitarbeiter anmeldungMitarbeiter = new AnmeldungMitarbeiter(anmeldung, cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));

                    anmeldung.employees.add(anmeldungMitarbeiter);
                }
                cursor.close();
            }


        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "ReadMitarbeiterErfassung:" + employeeTable + " " + e.getLocalizedMessage());
            throw new SQLioException("ReadMitarbeiterErfassung:" + employeeTable + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns true on success; any exception is logged and rethrown as SQLioException carrying
     * only its message. The finally block closes the database after either outcome.
     */
    public boolean load() {
        try {
            this.database = AppState.getDatabase().getDatabase().getReadableDatabase();

            readRegistration(this.registration, registrationId);
            // Must follow readRegistration, because the employee query binds the id set there.
            readEmployees(this.registration);

            return true;


        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "ReadErfassung:" + e.getLocalizedMessage());
            throw new SQLioException(e.getLocalizedMessage());
        } finally {

            this.database.close();
        }
    }

    /**
     * Copies the row with the given ID into the registration; a non-positive ID or a missing row
     * leaves it unchanged.
     */
    protected void readRegistration(Registration anmeldung, int Id) {

        if (Id > 0) {

            try {
                String query = "SELECT ID, Datum, ID_Kostenstelle_Bauvorhaben, ErfasserId , Latitude, Longitude, ID_StundenArt, Status , RecordDate, MeldungInfo, ID_Server FROM " + registrationTable + " WHERE ID=? ";

                Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(Id)});

                if (cursor != null && cursor.moveToNext()) {


                    anmeldung.date = AppUtils.parseDate(cursor.getString(1));
                    anmeldung.id = cursor.getInt(0);
                    anmeldung.costCenterId = cursor.getInt(2);
                    anmeldung.employeeId = cursor.getInt(3);
                    anmeldung.latitude = cursor.getDouble(4);
                    anmeldung.longitude = cursor.getDouble(5);
                    // ID_StundenArt is read as a string, not an integer.
                    anmeldung.hoursType = cursor.getString(6);
                    anmeldung.status = cursor.getInt(7);
                    anmeldung.recordDate = AppUtils.parseDate(cursor.getString(8));
                    anmeldung.info = cursor.getString(9);
                    anmeldung.serverId = cursor.getInt(10);

                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("bau-mobil", TAG + "Fehler ReadMainErfassung:" + e.getLocalizedMessage());
                throw new SQLioException("Fehler ReadMainErfassung:" + e.getLocalizedMessage());
            }
        }
    }
}
