package app.model2;

/**
 * A service type (Leistungsart).
 */
public class ServiceType {

    public int id;                // ID_Leistungsart
    public int groupId;           // ID_Leistungsartgruppe
    public String name;           // Bezeichnung
    public String description;    // Beschreibung
    public int serviceKind;       // LeistungsArtNr
    /**
     * New instances start active; the other fields start at their type defaults.
     */
    public boolean active = true;

    public ServiceType() {
    }
}
