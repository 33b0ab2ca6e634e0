/*
 * Holds one workshop order row tied to a timesheet entry, either filled from stored values by the
 * long constructor or started empty for an entry by the one-argument constructor.
 */
package app.model2;

import java.util.Date;

/**
 * A workshop order (Werkstattauftrag) recorded with a timesheet: hours spent on a device or vehicle in the workshop.
 */
public class Werkstattauftrag {

    public int id = -1;                  // ID
    public int entryId = -1;             // ID_StundenErfassung
    public int costCenterId = -1;        // ID_Kostenstelle
    public double meterValue = 0.0;      // Zaehlerstand
    public int unitType = 0;             // EinheitID
    public double amount = 0.0;          // Kosten
    public String orderNumber;           // WerkstattAuftragsnummer
    public boolean warranty = false;     // IstGarantiefall
    public boolean damage = false;       // IstSchadensfall
    public double hours = 0.0;           // ErfassteStunden
    public int status = 0;
    public Date recordDate = new Date(); // RecordDate
    public String info;                  // Information

    /**
     * Copies every column as given, recordDate included, so a null passed here replaces the
     * default of the current time.
     */
    public Werkstattauftrag(int id, int entryId, int costCenterId, double meterValue, int unitType, double amount,
                            String orderNumber, boolean warranty, boolean damage, double hours, int status,
                            Date recordDate, String info) {
        this.id = id;
        this.entryId = entryId;
        this.costCenterId = costCenterId;
        this.meterValue = meterValue;
        this.unitType = unitType;
        this.amount = amount;
        this.orderNumber = orderNumber;
        this.warranty = warranty;
        this.damage = damage;
        this.hours = hours;
        this.status = status;
        this.recordDate = recordDate;
        this.info = info;
    }

    /**
     * Starts a new order for the timesheet entry; id and cost centre stay -1, numbers 0, flags
     * false, and recordDate is the moment of creation.
     */
    public Werkstattauftrag(int entryId) {
        this.entryId = entryId;
    }
}
