package app.model2;

import java.util.Date;

/**
 * An allowance (Zulage) recorded for an employee on a timesheet (Zulagenerfassung).
 */
public class Zulagenerfassung {

    public int rowId = -1;                // ID
    public int stundenErfassungId = -1;   // ID_Erfassung
    public int employeeId = -1;           // ID_PersonalNr_Mitarbeiter
    public int employeeRecordId = -1;     // ID_MitarbeiterErfassung (the timesheet's employee row)
    public int id = -1;                   // ID_Zulagen: the allowance
    public int projectId = -1;            // ID_Kostenstelle_Bauvorhaben
    public Date recordDate = new Date();  // RecordDate
    public int status = 0;
    public double quantity = 0.0;         // Menge
    public String comment;                // Kommentar

    /**
     * employeeRecordId is not a parameter and stays -1.
     */
    public Zulagenerfassung(int rowId, int stundenErfassungId, int employeeId, int allowanceId, Date recordDate,
                            int projectId, int status, double quantity, String comment) {
        this.rowId = rowId;
        this.stundenErfassungId = stundenErfassungId;
        this.employeeId = employeeId;
        // The allowanceId parameter goes into id. The row's own key is rowId.
        this.id = allowanceId;
        this.recordDate = recordDate;
        this.projectId = projectId;
        this.status = status;
        this.quantity = quantity;
        this.comment = comment;
    }
}
