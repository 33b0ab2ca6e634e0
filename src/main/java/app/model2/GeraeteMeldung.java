package app.model2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import state.AppState;

/**
 * A device report (GeraeteMeldung): a device booked onto or off a construction site, a release (Freimeldung),
 * or the counter values of a device.
 */
public class GeraeteMeldung {

    public int id = -1;                      // ID
    public Date recordDate = new Date();     // RecordDate
    public Date startDate;                   // StartDatum
    public Date endDate;                     // EndDatum
    public boolean staysOnSite = false;      // BleibtaufBaustelle
    public double beginValue = 0.0;          // ZaehlerStart
    public double endValue = 0.0;            // ZaehlerEnd
    public int type = 0;                     // BuchungsArt (1..9)
    public boolean abgang = false;           // EinAusBuchen: booked off the site
    public String information;               // Information
    public int status = 0;
    public boolean isMeldung = false;        // a counter report (a follow-up entry is made for the next day)

    private int geraetId = -1;               // ID_Kostenstelle_Geraet
    private int bauvorhabenId = -1;          // ID_Kostenstelle_Bauvorhaben
    private Date freimeldungsDatum;          // Freimeldung

    public GeraeteMeldung() {
    }

    public GeraeteMeldung(Date startDate) {
        this.startDate = startDate;
    }

    /** The server's ID_GeraeteMeldung once the report is uploaded (not stored locally); 0 before. */
    private int serverId = 0;

    /**
     * getId and setId read and write serverId. The public field id (the local row) is separate and
     * left untouched.
     */
    public int getId() {
        return serverId;
    }

    public void setId(int id) {
        this.serverId = id;
    }

    public int getGeraetId() {
        return geraetId;
    }

    /**
     * Takes an Integer and unboxes it, so a null argument throws NullPointerException. The same
     * holds for setBauvorhabenId.
     */
    public void setGeraetId(Integer geraetId) {
        this.geraetId = geraetId;
    }

    public int getBauvorhabenId() {
        return bauvorhabenId;
    }

    public void setBauvorhabenId(Integer bauvorhabenId) {
        this.bauvorhabenId = bauvorhabenId;
    }

    public Date getFreimeldungsDatum() {
        return freimeldungsDatum;
    }

    public void setFreimeldungsDatum(Date freimeldungsDatum) {
        this.freimeldungsDatum = freimeldungsDatum;
    }

    public boolean isAbgangMeldung() {
        return abgang;
    }

    public void setAbgang(boolean abgang) {
        this.abgang = abgang;
    }

    /** The time of the last change. */
    public Date getTimestamp() {
        // The same object as recordDate, which is set to the creation time unless replaced.
        return recordDate;
    }

    /** The device's counter kind (Geraete.ZusatzErfassung: 1 = hours, 2 = km); null without a device. */
    public Integer getModus() {
        GeContent device = getDevice();
        if (device == null) {
            return null;
        }
        // category carries the counter kind, for example 1 for hours or 2 for km.
        return device.category;
    }

    /**
     * A counter reading of 1200.5 to 1208.0 gives 7.5. The result is negative if the end value is
     * below the start value.
     */
    public double getDifferenceValue() {
        return endValue - beginValue;
    }

    public String getDatumText() {
        return formatDate(startDate);
    }

    public String getEndDateText() {
        return formatDate(endDate);
    }

    public String getFreimeldungsDatumText() {
        return formatDate(freimeldungsDatum);
    }

    public String getGeraetText() {
        GeContent device = getDevice();
        // Never null: no device, or a device without a name, gives "".
        return device != null && device.name != null ? device.name : "";
    }

    public String getGeraeteNummer() {
        GeContent device = getDevice();
        return device != null ? device.getDisplayName() : "";
    }

    public String getBauvorhabenText() {
        Building building = getBuilding();
        return building != null && building.name != null ? building.name : "";
    }

    public String getOrt() {
        Building building = getBuilding();
        return building != null && building.city != null ? building.city : "";
    }

    public String getKostenstelle() {
        Building building = getBuilding();
        return building != null ? building.getDisplayName() : "";
    }

    private GeContent getDevice() {
        // An id of 0 or below, including the -1 default, means no device, and no database lookup
        // is made.
        if (geraetId <= 0) {
            return null;
        }
        return AppState.getDatabase().getDevice(geraetId);
    }

    private Building getBuilding() {
        if (bauvorhabenId <= 0) {
            return null;
        }
        return AppState.getDatabase().getBuilding(bauvorhabenId);
    }

    private static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        // A new formatter is created for each call, because SimpleDateFormat is not thread-safe.
        // The weekday abbreviation follows the device locale. A null date gives "".
        return new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault()).format(date);
    }
}
