package app.model2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.data.ContractorReader;
import app.data.SubcontractorEntrySaver;
import app.model.ValueList;

/**
 * A subcontractor record (Nachunternehmererfassung): which company worked on which site on a day, with how many
 * workers and hours.
 */
public class NachunternehmerErfassung {

    public int id = -1;                 // ID
    public Date date = new Date();      // ErfassungDate
    public int costCenterId = -1;       // ID_Kostenstelle (Bauvorhaben)
    public int contractorId = 0;        // ID_Kontakt (-1: typed in)
    public String contractorName;       // Nachunternehmer
    public String activities;           // Taetigkeiten
    public boolean progressOk;          // BaufortschrittOK
    public boolean reinforcement;       // Verstaerkung
    public boolean badWeather;          // Schlechtwetter
    public boolean interruption;        // Bauunterbrechung
    public double totalHours = 0.0;     // Gesamtstunden
    public int status = 0;
    public Date changedDate = new Date(); // RecordDate
    public String notes;                // Notizen
    public int serverId = 0;            // ID_Server
    /**
     * The list is created with this record as its owner.
     */
    public ValueList<ContractorWorker> workers = new ValueList<ContractorWorker>(this);

    public NachunternehmerErfassung(int id) {
        // Only a positive id is loaded from the database. -1 or 0 gives an empty record holding
        // the defaults above.
        if (id > 0) {
            new ContractorReader(this, id).load();
        }
    }

    public boolean save() {
        return new SubcontractorEntrySaver(this).deleteOldRecords();
    }

    /** Saves a copy of this record (with its workers) for another day. */
    public boolean copyTo(Date day) {
        // -1 skips the load. id stays -1, serverId stays 0, status stays 0 and changedDate is now;
        // only the content fields below are copied.
        NachunternehmerErfassung copy = new NachunternehmerErfassung(-1);
        copy.date = day;
        copy.costCenterId = costCenterId;
        copy.contractorId = contractorId;
        copy.contractorName = contractorName;
        copy.activities = activities;
        copy.progressOk = progressOk;
        copy.reinforcement = reinforcement;
        copy.badWeather = badWeather;
        copy.interruption = interruption;
        copy.totalHours = totalHours;
        copy.notes = notes;
        for (ContractorWorker worker : workers) {
            // Each worker row gets -1 for both its id and contractor id. Count and hours are
            // copied, and the total is recomputed from them.
            copy.workers.add(new ContractorWorker(copy, -1, -1, worker.getWorkerCount(), worker.getHours(), worker.getTotalHours()));
        }
        return copy.save();
    }

    public String getDatumText() {
        // A null date gives "".
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault()).format(date);
    }
}
