package state;

import app.data.BaumobilDao;
import app.model.SettingsStore;
import app.model2.HourRecording;

/**
 * The app's global state: the DAO, the settings, and the record each job is working on.
 *
 * One name per thing; callers that used another name were pointed at these:
 * - the DAO: field {@link #database}, accessor {@link #getDatabase()} (was also getDao/getDb/getData/getRepository/dao/…)
 * - the settings: field {@link #settings}, accessor {@link #getSettings()} (was also settings()/config()/getConfig()/getWorkTime()/app()/getApp())
 * - {@code getInstance()} was the settings in some files and the DAO in others: each caller now names the one it means.
 * - the time recording being entered: {@link #recording} (was also currentRecording/erfassung/hourRecording/planningRecord/currentRecord)
 */
public class AppState {

    /** The local database access object; created by Startactivity. */
    public static BaumobilDao database;

    /** The app settings; read again from the database when set to null (before a sync). */
    public static SettingsStore settings;

    /** The time recording (Stundenerfassung) currently being entered. */
    public static HourRecording recording;

    /** Display size in pixels, set by Startactivity. */
    public static int screenWidth;
    public static int screenHeight;

    /** The app is in the foreground (set in Startactivity's onResume/onPause). */
    public static boolean appActive;

    public static BaumobilDao getDatabase() {
        return database;
    }

    public static SettingsStore getSettings() {
        if (settings == null) {
            settings = new SettingsStore();
        }
        return settings;
    }

    // ---- more members above this line ----
}
