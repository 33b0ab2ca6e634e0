/*
 * Holds one employee row of a registration: its row id, the registration id and the employee id,
 * each -1 until set.
 */
package app.model2;

/**
 * An employee of a registration (AnmeldungMitarbeiter).
 */
public class AnmeldungMitarbeiter {

    public int id = -1;             // ID
    public int idAnmeldung = -1;    // ID_Anmeldung
    public int mitarbeiterId = -1;  // ID_Mitarbeiter

    public AnmeldungMitarbeiter(Registration registration, int id, int idAnmeldung, int mitarbeiterId) {
        this.id = id;
        this.idAnmeldung = idAnmeldung;
        this.mitarbeiterId = mitarbeiterId;
    }

    /**
     * Sets only the employee; both other ids stay -1.
     */
    public AnmeldungMitarbeiter(int mitarbeiterId) {
        this.mitarbeiterId = mitarbeiterId;
    }
}
