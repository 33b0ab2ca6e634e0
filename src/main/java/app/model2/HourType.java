package app.model2;

/**
 * An hour type (Stundenart) as the server sends it.
 */
public class HourType {

    public String id;             // ID_Stundenart
    public String bezeichnung;
    public String beschreibung;
    public String auswahl;        // "B", "N", "G" …
    public int kostenstelle;
    public boolean active = true;

    public HourType() {
    }
}
