package state;

import app.data.BaumobilDao;
import app.model.SettingsStore;
import app.model2.DetailedContent;
import app.model2.GeraeteMeldung;
import app.model2.HourRecording;
import app.model2.MaterialRecord;
import app.model2.NachunternehmerErfassung;
import app.model2.OrderRecord;
import app.model2.PhotoDocumentation;
import app.model2.Project;
import app.model2.Registration;

/**
 * The app's global state: the DAO, the settings, and the record each job is working on.
 *
 * One name per thing; callers that used another name were pointed at these:
 * - the DAO: field {@link #database}, accessor {@link #getDatabase()} (was also getDao/getDb/getData/getRepository/dao/…)
 * - the settings: field {@link #settings}, accessor {@link #getSettings()} (was also settings()/config()/getConfig()/getWorkTime()/app()/getApp())
 * - {@code getInstance()}/{@code instance()} (and {@code getSession()}/{@code session()}/{@code getCurrentSession()}/
 *   {@code getUser()}) were the settings in some files and the DAO in others: each caller now names the one it means.
 * - the time recording being entered: {@link #recording} (was also currentRecording/erfassung/hourRecording/currentRecord (hour
 *   screens)/current (PauseDialog, SectionedAdapter, BauApiClient.4)/data/instance/session/weatherState, and currentErfassung in
 *   ErfassungZulagen, whose model2.Erfassung is this HourRecording)
 * - the planning day being downloaded during a sync: {@link #planningRecord} (was also planning)
 * - the material entry: {@link #currentMaterial} (was also currentRecord in the Material and Bestellung screens)
 * - the material order and its basket: {@link #order} (was also currentOrder; basket.items = order.positions)
 * - the device change (Veraenderung): {@link #currentProject} (was also project, currentErfassung in GeraeteVeraenderungUbersicht)
 * - the device report (Geraetemeldung): {@link #currentMeldung} (was also geraeteMeldung, currentDevice in GeraeteErfassung_Werte)
 * - the scanned device's details: {@link #currentDevice} (was also detailedContent, current in geraetedetails and GeraeteTermine2,
 *   currentRecord in PhotoUploadTask)
 * - the registration (Anmeldung): {@link #currentRegistration}
 * - the subcontractor entry: {@link #currentNachunternehmer} (was also currentErfassung in the Nachunternehmer screens)
 * - the photo documentation: {@link #currentDocumentation} (was also current in FotodokumentationErfassung, currentSession)
 * - display height: {@link #screenHeight} (was also displayHeight/displaySize/screenSize); foreground flag {@link #appActive} (was also isInForeground)
 */
public class AppState {

    /** The local database access object; created by Startactivity. */
    public static BaumobilDao database;

    /** The app settings; read again from the database when set to null (before a sync). */
    public static SettingsStore settings;

    /** The time recording (Stundenerfassung) currently being entered. */
    public static HourRecording recording;

    /** The planning day that the sync downloads and saves (DataSyncManager); null outside a sync. */
    public static HourRecording planningRecord;

    /** The material entry (Materialerfassung) being shown or edited. */
    public static MaterialRecord currentMaterial;

    /** The material order (Bestellung) being put together; its positions are the basket. */
    public static OrderRecord order;

    /** The device change (Geraeteveraenderung) being entered. */
    public static Project currentProject;

    /** The device report (Geraetemeldung: Zugang, Abgang, Freimeldung, counter values) being entered. */
    public static GeraeteMeldung currentMeldung;

    /** Details of the device last scanned in the device menu (shown by GeraeteDetailsHost and its fragments). */
    public static DetailedContent currentDevice;

    /** The registration (Anmeldung) being entered. */
    public static Registration currentRegistration;

    /** The subcontractor entry (Nachunternehmererfassung) being entered or shown. */
    public static NachunternehmerErfassung currentNachunternehmer;

    /** The photo documentation being entered or shown. */
    public static PhotoDocumentation currentDocumentation;

    /** Cached company and weather master data; dropped before a sync so that they are read again. */
    public static Object companyData;
    public static Object weatherData;

    /** Thumbnail edge in px requested from the server for photo lists. */
    public static int thumbnailSize;

    /** Display size in pixels, set by Startactivity. */
    public static int screenWidth;
    /**
     * Display width and height stay 0 until they are set.
     */
    public static int screenHeight;

    /** The app is in the foreground (set in Startactivity's onResume/onPause). */
    public static boolean appActive;

    /**
     * Null until Startactivity sets it. Unlike getSettings, this does not create it.
     */
    public static BaumobilDao getDatabase() {
        return database;
    }

    public static SettingsStore getSettings() {
        // Created and read on first use after being null, so setting it to null makes the next
        // call read the settings again.
        if (settings == null) {
            settings = new SettingsStore();
            settings.readSettings();
        }
        return settings;
    }

    /**
     * State of a device transfer (GeraeteTransfer.BelegStatus). {@link #fromValue(int)} gives NONE for an unknown value,
     * so that a screen's "no transfer result" (0) reads as NONE.
     */
    public enum DeliveryState {
        /**
         * The numbers are the transfer states' values. fromValue matches by number, not by order,
         * so changing a number changes which state a stored value means.
         */
        NONE(0), NEW(1), FREIGABE(2), TRANSPORT(3), TEILLIEFERUNG(4), GELIEFERT(5), STORNIERT(6), VERLOREN(7), GERAETEVERÄNDERUNG(8);

        private final int value;

        DeliveryState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static DeliveryState fromValue(int value) {
            for (DeliveryState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            // For example, fromValue(5) gives GELIEFERT, while fromValue(9) and fromValue(-1) give
            // NONE.
            return NONE;
        }
    }

    /** The group last expanded in a range selection tree (CheckableTreeAdapter2). */
    public static int expandedGroup;

    /** Rebuilds the main menu's buttons; set by the main menu (Startactivity) while it exists. */
    public static Runnable menuRefresh;

    /**
     * Tells the main menu that a setting its buttons show changed (recording type, pending site-diary signature).
     */
    public static void updateRecordingButton() {
        // Does nothing while no main menu has set menuRefresh.
        if (menuRefresh != null) {
            menuRefresh.run();
        }
    }

    // ---- more members above this line ----
}
