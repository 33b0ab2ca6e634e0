package app.model2;

import java.util.Date;

import app.data.RegistrationStore;
import app.model.ResultCallback;
import app.model.ValueList;

/**
 * A registration (Anmeldung) of employees at a construction site, with its employees.
 */
public class Registration implements ResultCallback {

    public int id = -1;                   // ID
    public Date date = new Date();        // Datum
    public int costCenterId = -1;         // ID_Kostenstelle_Bauvorhaben
    public int employeeId = -1;           // ErfasserId
    public double latitude = 0.0;
    public double longitude = 0.0;
    public String hoursType;              // ID_StundenArt
    public int status = 0;
    public Date recordDate = new Date();
    public String info;                   // MeldungInfo
    public int serverId = 0;              // ID_Server
    public int idStundenErfassung = -1;   // ID_StundenErfassung
    public boolean signOff = false;       // Abmeldung
    public ValueList<AnmeldungMitarbeiter> employees = new ValueList<>(this);

    // selection shown by the registration screen
    public String selectionKey;
    public int selectionMode = 0;

    public Registration() {
        // The employee list reports to onResult, which sets recordDate to the current time.
        employees.addListener(this);
    }

    public boolean save() {
        return new RegistrationStore(this).saveData();
    }

    @Override
    public void onResult(Object result) {
        // The result itself is ignored; only the time of the change is kept.
        recordDate = new Date();
    }
}
