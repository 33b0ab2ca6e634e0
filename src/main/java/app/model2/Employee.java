package app.model2;

/**
 * An employee (Mitarbeiter) of the master data.
 */
public class Employee {

    public int id;                    // ID_PersonalNr
    public String name;               // Name (last name)
    public String firstName;          // Vorname
    public boolean bauleiter;         // Bauleiter (site manager)
    public boolean groupLeader;       // GruppenLeiter
    public String phone;              // TelefonMobil
    public String privatePhone;       // TelefonPrivat
    public boolean commercial;        // Gewerblich
    public int altRecorderId;         // ALT_IDErfasser
    public int groupId;               // GruppeID
    public String scanCode;           // Scancode
    public boolean overtimeAllowed;   // MehrArbeitErlaubt
    public String externalId;         // ID_PersonalNr_ext
    public String userName;           // login name (device registration)

    public boolean active = true;
    public boolean enabled = true;
    public boolean selected = false;
    public boolean valid = true;
    public boolean loaded = false;

    public Employee() {
    }

    /** "Name, Vorname" */
    public String getName() {
        // Without a first name, only the last name is returned and no comma is added. A null last
        // name becomes "".
        if (firstName == null || firstName.isEmpty()) {
            return name != null ? name : "";
        }
        return (name != null ? name : "") + ", " + firstName;
    }

    /** "Vorname Name" */
    public String getFullName() {
        if (firstName == null || firstName.isEmpty()) {
            return name != null ? name : "";
        }
        // Same parts as getName, but in reading order and without the comma.
        return firstName + " " + (name != null ? name : "");
    }

    /** The name with the personnel number, or the external number where there is one. */
    public String getDisplayName() {
        // The external number takes priority. An empty or null one falls back to the id, so id 42
        // gives "Name, Vorname (42)".
        String number = (externalId != null && !externalId.isEmpty()) ? externalId : String.valueOf(id);
        return getName() + " (" + number + ")";
    }

    @Override
    public String toString() {
        return getName();
    }
}
