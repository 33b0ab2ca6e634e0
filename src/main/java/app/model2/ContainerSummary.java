package app.model2;

import java.util.Date;

/**
 * The device's registration as the server reports it (end device profile): who records with it, whether it is
 * blocked, its licences and the date of the last data change.
 */
public class ContainerSummary {

    /**
     * The employee who records with this device.
     */
    public int employeeId;            // ID_PersonalNr_Erfasser
    public boolean blocked;           // Gesperrt
    public boolean priceDisplayLv;    // PreisanzeigeLV
    public boolean planning;          // Planung_Lizenz
    public String deviceId;           // Device_ID
    public String deviceKey;          // Device_Key
    /**
     * The date the server last changed data for this device.
     */
    public Date lastUpdate;           // Datum_Uebertragung
    public boolean multiLv;           // MultiLV
    public boolean canSignPdf;        // CanSignPdf
    public boolean bookContainer;     // BookContainer
    public int deviceConfig;          // DeviceGruppenID: the device group whose configuration (Endgeraet_Gruppe) applies
    public int dataVersion;
    public int updateState;

    public ContainerSummary() {
    }
}
