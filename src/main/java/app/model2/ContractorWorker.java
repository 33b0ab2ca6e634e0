package app.model2;

/**
 * A row of a subcontractor record: a number of workers with their hours each (NachunternehmerErfassungMitarbeiter).
 */
public class ContractorWorker {

    public int id = -1;             // ID
    public int contractorId = -1;   // ID_NachunternehmerErfassung
    private int count = 0;          // AnzahlMitarbeiter
    private double hours = 0.0;     // AnzahlStunden

    /**
     * owner and totalHours are not stored. The total is always computed from count and hours.
     */
    public ContractorWorker(NachunternehmerErfassung owner, int id, int contractorId, int count, double hours, double totalHours) {
        this.id = id;
        this.contractorId = contractorId;
        this.count = count;
        this.hours = hours;
    }

    public int getWorkerCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getHours() {
        return hours;
    }

    public void setHours(double hours) {
        this.hours = hours;
    }

    /** GesamtStunden: workers times hours. */
    public double getTotalHours() {
        // For example, 3 workers of 8.5 hours each give 25.5. int times double, so nothing is
        // rounded.
        return count * hours;
    }
}
