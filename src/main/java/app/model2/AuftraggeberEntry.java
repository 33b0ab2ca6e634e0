package app.model2;

/**
 * A contact (Kontakte): a client, a supplier or a subcontractor.
 */
public class AuftraggeberEntry {

    public int id;                // ID_Kontakt
    public String name;           // Firma
    public String supplement;     // Zusatz
    public String street;         // Strasse
    public String postalCode;     // PostLeitzahl
    public String district;       // Ortsteil
    public String city;           // Ort
    public String phone;          // Telefon
    public String description;    // Beschreibung
    public String email;          // Email
    public int contactType;       // KontaktArt
    public boolean supplier;      // Lieferant
    public boolean active = true;

    public AuftraggeberEntry() {
    }

    @Override
    public String toString() {
        // The city is appended only when it is non-empty. For example, "North" and "Ulm" give
        // "North, Ulm". Otherwise the name alone is returned, which may be null.
        if (city != null && !city.isEmpty()) {
            return name + ", " + city;
        }
        return name;
    }
}
