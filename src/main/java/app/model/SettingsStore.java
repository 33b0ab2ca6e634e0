/*
 * Holds the device settings in memory, loads them from row ID 1 of the SQLite Settings table and
 * its child tables (SettingsKolonne, SettingsGeraete, SettingsFahrzeuge, SettingsPausen,
 * SettingsMenu), and writes them back. Setters report real changes through markChanged into one
 * sticky flag that isLocked exposes; readSettings and a successful saveSettings clear it. An
 * editing session runs inside a database transaction: beginEditing or saveSettings opens it,
 * saveSettings commits it, and cancelSettings or unlockSettings end it without commit and reload
 * if edits were pending. The UI handlers onCheckChanged, onWheelChanged and onEditTextChanged
 * route widget ids to the setters. Sync counters and versions live in a separate SharedPreferences
 * file rather than in the Settings table.
 */
package app.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.Editable;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import app.data.SqliteBackupHelper;
import app.model2.BreakPeriod;
import app.model2.Employee;
import app.model2.WorkType;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

/**
 * Implements ResultCallback so that the ValueList fields, which the constructor registers with
 * this store as listener, can report back through onResult; any non-null result there counts as an
 * unsaved change.
 */
public class SettingsStore implements ResultCallback {
    /**
     * Replaced with the database's loaded values at the end of every successful readSettings.
     */
    private ArrayList<String> loadedValues;
    /**
     * Simple class name plus a comma, put in front of every log message of this class.
     */
    private static final String TAG = SettingsStore.class.getSimpleName() + ",";
    private String company;
    private boolean serverSupportContainerKst;
    private boolean canWriteQualification;
    private boolean canWriteContainer;
    private boolean canWriteGeraeteStamm;
    private boolean canWriteMerkmal;
    private boolean signBautagebuch;
    /**
     * Loaded from and saved to the column ZusaetzlicheInfosAusblenden, toggled by the
     * chk_GeraeteErfassung check box, and on its own makes isGeraeteErfassung return true.
     */
    private boolean signBautagebuchPending;
    private boolean sortGeraetByNumber = false;
    private boolean sortMitarbeiterByNumber = false;

    /**
     * Turns true only when readSettings gets past its last query block; it is never set back to
     * false here.
     */
    private boolean ready = false;
    /**
     * Derived from the integer column SortBaustelleByNumber on load (0 gives Bezeichnung, anything
     * else Nummer) and written back as the boolean isSortByNumber.
     */
    private SortMode sortMode = SortMode.Bezeichnung;
    private String server = "";
    private String port = "";

    /**
     * Empty until a load fills it; getServerVersion triggers readSettings lazily while it is still
     * empty and nothing is pending.
     */
    private String serverVersion = "";

    public boolean isVibrating() {
        return vibrating;
    }

    public ValueList<BreakPeriod> getBreakPeriods() {
        return breakPeriods;
    }

    public void setFotoPickerPath(String fotoPickerPath) {
        this.fotoPickerPath = fotoPickerPath;
    }

    public void setTrackingProvider(int trackingProvider) {
        // Every setter of this shape compares the old field value with the new one before
        // assigning it, so markChanged sees whether the call really changes something; swapping
        // the two lines would compare the new value with itself.
        markChanged(this.trackingProvider != trackingProvider);
        this.trackingProvider = trackingProvider;
    }

    public enum SortMode {Nummer, Bezeichnung}

    /**
     * Sticky dirty flag for the whole store: true from the first real change until readSettings or
     * a successful saveSettings clears it, or setChanged overrides it.
     */
    private boolean changed = false;
    /**
     * Default recording window of 08:00 to 17:00, kept only until readSettings loads the stored
     * hours and minutes.
     */
    private TimeOfDay startTime = new TimeOfDay(8, 0);
    private TimeOfDay endTime = new TimeOfDay(17, 0);
    /**
     * Written by the pause wheel in onWheelChanged and stored as ErfassungMinStep.
     */
    private int minStep = 5;
    private int employeeId = 0;
    /**
     * -1 stands for no vehicle when setVehicleId receives null; stored as FahrzeugID.
     */
    private int vehicleId = 0;
    private boolean vibrating = true;
    private boolean addGeraeteTransfer = true;
    private boolean showContainerKst = true;
    private boolean qualificationChangeNeeded = false;
    private boolean qualificationPending = false;

    public TimeOfDay getStartTime() {
        return startTime;
    }

    public boolean isZulagenOhneStunden() {
        return zulagenOhneStunden;
    }

    public void setEndgeraetGruppeId(int endgeraetGruppeId) {
        markChanged(this.endgeraetGruppeId != endgeraetGruppeId);
        this.endgeraetGruppeId = endgeraetGruppeId;
    }

    public void setUseDecimalKeyBoard(boolean useDecimalKeyBoard) {
        markChanged(this.useDecimalKeyBoard != useDecimalKeyBoard);
        this.useDecimalKeyBoard = useDecimalKeyBoard;
    }

    public TimeOfDay getEndTime() {
        return endTime;
    }

    public boolean isAddGeraeteTransfer() {
        return addGeraeteTransfer;
    }

    public void setDeviceBlocked(boolean deviceBlocked) {
        markChanged(this.deviceBlocked != deviceBlocked);
        this.deviceBlocked = deviceBlocked;
    }

    public void setUseWebServer(boolean useWebServer) {
        markChanged(this.useWebServer != useWebServer);
        this.useWebServer = useWebServer;
    }

    /**
     * Both flags must be on. setAutoPausenBooking already forces false while pausenzeitenErfassung
     * is off, but readSettings loads the two columns independently, so the getter repeats the
     * check.
     */
    public boolean isAutoPausenBookingActive() {
        return autoPausenBooking && pausenzeitenErfassung;
    }

    public void setEmployeeId(int employeeId) {
        markChanged(this.employeeId != employeeId);
        this.employeeId = employeeId;
    }

    public void setUserInfo1(String userInfo1) {
        markChanged(userInfo1 != this.userInfo1);
        this.userInfo1 = userInfo1;
    }

    public Date getLockDate() {
        return lockDate;
    }

    public boolean isFahrerZeitenerfassen() {
        return fahrerZeitenerfassen;
    }

    public void setFahrerZeitenerfassen(boolean fahrerZeitenerfassen) {
        markChanged(this.fahrerZeitenerfassen != fahrerZeitenerfassen);
        this.fahrerZeitenerfassen = fahrerZeitenerfassen;
    }

    public void setUserInfo2(String userInfo2) {
        markChanged(userInfo2 != this.userInfo2);
        this.userInfo2 = userInfo2;
    }

    private String userInfo1;
    private String userInfo2;

    /**
     * employeeIds, employeeIdsChecked, breakPeriods, vehicleIds and menuButtonIds are created with
     * this store as owner and registered with it as listener; groupIds gets no listener here and
     * is replaced whenever setAusnahmeStundenarten runs.
     */
    public SettingsStore() {
        employeeIds = new ValueList<>(this);
        employeeIds.addListener(this);
        breakPeriods = new ValueList<>(this);
        this.employeeIdsChecked = new ValueList<>(this);
        this.employeeIdsChecked.addListener(this);
        breakPeriods.addListener(this);
        vehicleIds = new ValueList<>(this);
        vehicleIds.addListener(this);
        menuButtonIds = new ValueList<>(this);
        menuButtonIds.addListener(this);
        groupIds = new ValueList<>(this);
        loadedValues = new ArrayList<>();
    }


    public SortMode getSortMode() {
        return sortMode;
    }


    /**
     * Used only during a load, so it sets the mode without touching the changed flag; for example
     * a stored 0 gives Bezeichnung and a stored 1 gives Nummer.
     */
    private void applySortBaustelle(Integer newValue) {
        if (newValue == 0) {
            sortMode = SortMode.Bezeichnung;
        } else {
            sortMode = SortMode.Nummer;
        }
    }

    // only ever switches the flag on; resetting goes through setChanged
    private void markChanged(boolean value) {
        // Once changed is true a later false argument cannot clear it: setMinStep(10) followed by
        // setMinStep(5) from a start of 5 leaves the store locked although the value is back where
        // it was.
        if (!changed) {
            changed = value;
        }
    }

    /**
     * The only public way to clear the flag without a save or reload; onWheelChanged uses it the
     * other way round to force true.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setVehicleId(Integer vehicleId) {

        // The comparison below unboxes vehicleId, so null is mapped to -1 first; without that a
        // null argument would throw a NullPointerException.
        if (vehicleId == null) vehicleId = -1;
        markChanged(this.vehicleId != vehicleId);
        this.vehicleId = vehicleId;
    }


    /**
     * Input is trimmed before it is stored, so "  8080 " becomes "8080"; ids other than the server
     * address and port fields are ignored.
     */
    public void onEditTextChanged(int id, Editable s) {
        switch (id) {
            case R.id.edit_ServerAdress: {
                setServer(s.toString().trim());
                break;
            }
            case R.id.edit_Port: {
                setPort(s.toString().trim());
                break;
            }
        }
    }

    public boolean isStandorteForAllBauvorhaben() {
        return standorteForAllBauvorhaben;
    }

    public boolean isTermineForAllBauvorhaben() {
        return termineForAllBauvorhaben;
    }

    /**
     * maxCount and maxEntries have getters but no setters and are neither loaded nor saved, so
     * they keep 5 and 500.
     */
    private int maxCount = 5;
    private int maxEntries = 500;
    /**
     * Starts true, which makes getButtonIdsWithoutPermission return an empty list until a load or
     * setDeviceBlocked(false) clears it.
     */
    private boolean deviceBlocked = true;
    private boolean useWebServer = true;

    public void setFirebaseId(String firebaseId) {
        // Compares by content with equals; the current firebaseId must not be null here, as equals
        // is called on it.
        markChanged(!this.firebaseId.equals(firebaseId));
        this.firebaseId = firebaseId;
    }

    private String firebaseId = "";
    /**
     * Set without markChanged and not written by saveSettings, so it lasts only as long as this
     * object.
     */
    private int photoSize = -1;
    private String submitSetting = null;
    private String fotoPicker = null;
    public boolean pendingUpdate = false;
    private boolean hasLvPreise = false;
    private boolean plichterfassungBas = false;
    private boolean useDecimalKeyBoard = false;
    private int endgeraetGruppeId = 0;
    private int maxFotoUploadMonth = 500;
    private int maxPhotoSize = 2048;
    private int compression = 80;
    private String more10Less12 = "";
    private String rest11Hours = "";
    private String more12Hours = "";
    private boolean baskolonnenerfassung = false;
    private boolean plichterfassungBasActive = false;
    private boolean kennzeichenArbeitsZeit = false;
    private boolean pausenzeitenErfassung = false;
    private boolean autoPausenBooking = false;
    private boolean kepErfassung = false;
    private boolean fahrerZeitenerfassen = false;
    private boolean multiLv = false;
    private boolean useGeofence = false;
    /**
     * Stored as BASPflichtAb through AppUtils.formatDate, or as SQL NULL when no date is set.
     */
    private Date lockDate = null;
    /**
     * Recomputed on every load as the smallest gap between consecutive PausenZeiten entries; stays
     * 5 when fewer than two entries exist.
     */
    private int minPauseMinutes = 5;
    private int trackingProvider = 0;
    /**
     * 5 * 60 * 1000 = 300000. saveSettings writes it as Trackingtime, and readSettings does not
     * read that column, so after a load it keeps 300000 unless code elsewhere sets it.
     */
    private int trackingInterval = 5 * 60 * 1000;
    private int minTrackingtime = 5 * 60 * 1000;
    private int minDistance = 0;
    private int accuracy = 0;
    private boolean lvShowSum = false;
    private int resendDataForDays = 0;
    private boolean auftragbezogen = false;
    private boolean moreAs24Hour = false;
    /**
     * The four extended-id flags are loaded from and saved to their own columns; the table counts
     * in readSettings only feed markChanged and leave these fields as loaded.
     */
    private boolean extendedMitarbeiterId = false;
    private boolean extendedGeraeteId = false;
    private boolean extendedBauvorhabenId = false;
    private boolean extendedFahrzeugId = false;

    /**
     * Defaults to true and is overwritten on load only when the LuekenlosErfassen column holds a
     * non-null value.
     */
    private boolean luekenlosErfassen = true;
    private String shopUrl = null;
    /** Address of the maker's update service (error logs, update check). */
    private String updateServiceUrl = "https://updates.example/Releases/UpdateService.svc";
    private String fotoPickerPath = null;
    private double dailyHours = 12.0;
    /**
     * Kept as "de" when the stored Locale column is NULL.
     */
    private String locale = "de";
    /**
     * A value of 9 or more makes isGeraeteErfassung true and switches off
     * isServerSupportContainerKst and isShowContainerKst.
     */
    private int recordType = 0;
    /**
     * Null means no device recording is stored; getLastDeviceRecording then falls back to the
     * start of today.
     */
    private Date lastDeviceRecording = null;


    /**
     * Despite its name this list is loaded from SettingsGeraete.GeraeteID and saved back there;
     * addGroupId and removeGroupId edit it as well.
     */
    private ValueList<Integer> employeeIds;
    /**
     * Loaded from SettingsKolonne.MittarbeiterID and filtered on load and in setEmployeeIdsChecked
     * to employees that exist and are both active and enabled.
     */
    private ValueList<Integer> employeeIdsChecked;
    /**
     * Mirrors SettingsFahrzeuge.FahrzeugID for settings row 1.
     */
    private ValueList<Integer> vehicleIds;

    /**
     * Loaded from SettingsPausen sorted by begin hour and minute, so index 0 is the earliest
     * break.
     */
    private ValueList<BreakPeriod> breakPeriods;

    /**
     * Work type keys taken from the '#'-separated ausnahmeStundenarten string; replaced by a new
     * list on each setAusnahmeStundenarten call.
     */
    private ValueList<String> groupIds;

    /**
     * Button ids of the main menu from SettingsMenu; a load that finds fewer than three replaces
     * them with eight defaults.
     */
    private ValueList<Integer> menuButtonIds;

    private String extraText = null;
    private boolean anmeldungNutzen = false;
    /**
     * Both day windows default to 14 and are overwritten on load only when their columns are
     * non-null.
     */
    private int showDaysPast = 14;
    private int showDaysFuture = 14;
    private boolean allowSendFutureData = true;
    private boolean zulagenOhneStunden = false;
    public boolean isQualificationPending() {
        return qualificationPending;
    }

    public boolean isLuekenlosErfassen() {
        return luekenlosErfassen;
    }

    public void setLuekenlosErfassen(boolean luekenlosErfassen) {
        markChanged(this.luekenlosErfassen != luekenlosErfassen);
        this.luekenlosErfassen = luekenlosErfassen;
    }

    public void setUseGeofence(boolean useGeofence) {
        markChanged(this.useGeofence != useGeofence);
        this.useGeofence = useGeofence;
    }

    public String getFotoPickerPath() {
        return fotoPickerPath;
    }

    /**
     * The recording button is refreshed whenever true is passed, even if the flag was already
     * true, while passing false does not refresh it. The flag is assigned before the refresh, so
     * an exception thrown by the refresh is swallowed with the new value already in place.
     */
    public void setSignBautagebuchPending(boolean value) {
        try {
            markChanged(value != signBautagebuchPending);
            signBautagebuchPending = value;
            if (signBautagebuchPending) {
                AppState.updateRecordingButton();
            }
        } catch (Exception e) {
        }
    }

    public boolean isMultiLv() {
        return multiLv;
    }

    public void setMultiLv(boolean multiLv) {
        markChanged(this.multiLv != multiLv);
        this.multiLv = multiLv;
    }

    /**
     * Each wheel replaces only its own part of the time and keeps the other: with start 08:30,
     * wheel_from_hour at 9 gives 09:30. The start and end times are not checked against each other
     * here.
     */
    public void onWheelChanged(int id, int value) {
        switch (id) {
            case R.id.wheel_from_hour:
                setStartTime(new TimeOfDay(value, startTime.getMinute()));
                break;
            case R.id.wheel_from_minutes:
                setStartTime(new TimeOfDay(startTime.getHour(), value));
                break;
            case R.id.wheel_pause:
                setMinStep(value);
                break;
            case R.id.wheel_to_hour:
                setEndTime(new TimeOfDay(value, endTime.getMinute()));
                break;
            case R.id.wheel_to_minutes:
                setEndTime(new TimeOfDay(endTime.getHour(), value));
                break;
        }
        // Runs for every call, including unknown wheel ids and unchanged values, so any wheel
        // event locks the settings.
        setChanged(true);
    }

    public boolean isPausenzeitenErfassung() {
        return pausenzeitenErfassung;
    }

    /**
     * Does not call markChanged, so changing the record type alone does not lock the settings;
     * only the value 9 triggers the recording button refresh.
     */
    public void setRecordType(int recordType) {
        this.recordType = recordType;
        if (this.recordType == 9) {
            AppState.updateRecordingButton();
        }
    }

    public int getRecordType() {
        return recordType;
    }

    public void setZulagenOhneStunden(boolean zulagenOhneStunden) {
        markChanged(this.zulagenOhneStunden != zulagenOhneStunden);
        this.zulagenOhneStunden = zulagenOhneStunden;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public void setStandorteForAllBauvorhaben(boolean value) {
        markChanged(value != standorteForAllBauvorhaben);
        this.standorteForAllBauvorhaben = value;
    }

    /**
     * Boxed Boolean: the comparison in its setter unboxes it, and saveSettings passes it to
     * ContentValues as a Boolean.
     */
    private Boolean standorteForAllBauvorhaben = false;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        markChanged(this.company != company);
        this.company = company;
    }

    public boolean isLvShowSum() {
        return lvShowSum;
    }

    public void setLvShowSum(boolean lvShowSum) {
        markChanged(lvShowSum != this.lvShowSum);
        this.lvShowSum = lvShowSum;
    }

    public void setTermineForAllBauvorhaben(boolean value) {
        markChanged(value != termineForAllBauvorhaben);
        this.termineForAllBauvorhaben = value;
    }

    private Boolean termineForAllBauvorhaben = false;

    public void setCompression(int compression) {
        markChanged(this.compression != compression);
        this.compression = compression;
    }

    public int getCompression() {
        return compression;
    }

    /**
     * Parses the stored port string, so the empty default or any non-numeric text throws
     * NumberFormatException to the caller.
     */
    public int getPortNumber() {
        return Integer.parseInt(port);
    }

    public void setKennzeichenArbeitsZeit(boolean kennzeichenArbeitsZeit) {
        markChanged(this.kennzeichenArbeitsZeit != kennzeichenArbeitsZeit);
        this.kennzeichenArbeitsZeit = kennzeichenArbeitsZeit;
    }


    public void setKepErfassung(boolean kepErfassung) {
        markChanged(this.kepErfassung != kepErfassung);
        this.kepErfassung = kepErfassung;
    }

    public boolean isDeviceBlocked() {
        return deviceBlocked;
    }

    public void setHasLvPreise(boolean hasLvPreise) {
        markChanged(this.hasLvPreise != hasLvPreise);
        this.hasLvPreise = hasLvPreise;
    }

    public boolean hasLvPreise() {
        return hasLvPreise;
    }

    /**
     * A present id is written back at its own index, which keeps the list free of duplicates and
     * its order unchanged; a new id is appended. The store is marked changed in both cases, and
     * the list edited is employeeIds.
     */
    public void addGroupId(Integer groupId) {
        this.markChanged(true);

        if (employeeIds.contains(groupId)) {
            employeeIds.set(employeeIds.indexOf(groupId), groupId);
        } else {
            employeeIds.add(groupId);
        }
    }

    public int getPhotoSize() {
        return photoSize;
    }

    /**
     * Like setPhotoSize's field, this value is not marked as a change and is not saved.
     */
    public void setPhotoSize(int photoSize) {
        this.photoSize = photoSize;
    }

    public boolean isKennzeichenArbeitsZeit() {
        return kennzeichenArbeitsZeit;
    }

    public boolean isKepErfassung() {
        return kepErfassung;
    }

    /**
     * Compares by content with equals on the current locale; the exception handler swallows
     * anything the compare throws, and in that case the new locale is not assigned.
     */
    public void setLocale(String locale) {
        try {
            this.markChanged(!this.locale.equals(locale));

            this.locale = locale;
        } catch (Exception e) {
        }
    }

    public String getLocale() {
        return locale;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isSortMitarbeiterByNumber() {
        return sortMitarbeiterByNumber;
    }

    public void setSortMitarbeiterByNumber(boolean sortMitarbeiterByNumber) {
        markChanged(sortMitarbeiterByNumber != this.sortMitarbeiterByNumber);
        this.sortMitarbeiterByNumber = sortMitarbeiterByNumber;
    }

    public boolean isSortGeraetByNumber() {
        return sortGeraetByNumber;
    }

    public void setSortGeraetByNumber(boolean sortGeraetByNumber) {
        markChanged(sortGeraetByNumber != this.sortGeraetByNumber);
        this.sortGeraetByNumber = sortGeraetByNumber;
    }

    public boolean isQualificationChangeNeeded() {
        return qualificationChangeNeeded;
    }

    public boolean isShopAllowed() {
        return allowShopPreise;
    }

    /**
     * Nummer is the only mode that counts as sort by number; saveSettings stores this boolean as
     * SortBaustelleByNumber.
     */
    public boolean isSortByNumber() {
        return sortMode == SortMode.Nummer;
    }

    public void setMaxStundenProTag(double maxStundenProTag) {
        markChanged(maxStundenProTag != this.maxStundenProTag);
        this.maxStundenProTag = maxStundenProTag;
    }

    public double getMaxStundenProTag() {
        return maxStundenProTag;
    }

    /**
     * With unsaved changes the stored values are reloaded first, then any open write transaction
     * is ended without being marked successful, which rolls back the writes of the editing
     * session. Returns true if the reload succeeded or a transaction was ended; an exception is
     * logged and the result reached so far is returned.
     */
    public boolean cancelSettings() {
        boolean result = false;
        try {
            if (isLocked()) {
                result = readSettings();
            }
            SqliteBackupHelper helper = AppState.getDatabase().getDatabase();
            if (helper != null) {
                // endTransaction without setTransactionSuccessful discards everything written
                // since beginTransaction.
                if (helper.getWritableDatabase() != null && helper.getWritableDatabase().inTransaction()) {
                    helper.getWritableDatabase().endTransaction();
                    result = true;
                }
            }

        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "CancelSettings:" + e.toString());
        }
        return result;
    }

    /**
     * Ends the transaction before the reload, the opposite order to cancelSettings, so
     * readSettings reads the database without the rolled-back writes. Any exception, for example
     * from the database lookup, is only logged.
     */
    public void unlockSettings() {
        try {
            SqliteBackupHelper helper = AppState.getDatabase().getDatabase();
            if (helper.getWritableDatabase().inTransaction()) {
                helper.getWritableDatabase().endTransaction();
            }
            if (isLocked()) {
                readSettings();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "UnlockSettings:" + e.toString());
        }
    }

    private boolean aufbereitungsMenge = false;

    public boolean isAufbereitungsMenge() {
        return aufbereitungsMenge;
    }

    /**
     * Returns an empty list while the device is blocked. Otherwise menuButtonIds are copied in
     * order and the ids 400, 410, 450, 460, 470 and 480 collapse into one 400 at the place of the
     * first of them: [100, 410, 200, 450] gives [100, 400, 200].
     */
    public ArrayList<Integer> getButtonIdsWithoutPermission() {
        ArrayList<Integer> result = new ArrayList<>();
        if (!this.isDeviceBlocked()) {
            for (int c = 0; c < menuButtonIds.size(); c++) {
                int buttonId = menuButtonIds.get(c);
                // all equipment buttons are shown as the single equipment main button
                if (buttonId != 400 &&
                        buttonId != 410 &&
                        buttonId != 450 &&
                        buttonId != 460 &&
                        buttonId != 470 &&
                        buttonId != 480) {
                    result.add(menuButtonIds.get(c));
                } else if (!result.contains(400)) {
                    result.add(400);
                }
            }
        }
        return result;
    }

    public ArrayList<Integer> getGeraeteMenuItems() {
        ArrayList<Integer> result = new ArrayList<>();
        // getServerVersion may trigger readSettings here if the version is still empty and nothing
        // is pending.
        int compareTo = compareServerVersion("1.8.540.73");
        if (compareTo >= 0 && (menuButtonIds.contains(450) || menuButtonIds.contains(410)
                || menuButtonIds.contains(430) || menuButtonIds.contains(460)
                || menuButtonIds.contains(470) || menuButtonIds.contains(480))) {
            for (int c = 0; c < menuButtonIds.size(); c++) {
                switch (menuButtonIds.get(c)) {
                    case 400:
                        result.add(610);
                        result.add(611);
                        result.add(612);
                        result.add(613);
                        break;
                    case 410:
                        result.add(630);
                        break;
                    case 430:
                        result.add(640);
                        result.add(660);
                        result.add(661);
                        result.add(662);
                        break;
                    case 450:
                        result.add(660);
                        result.add(661);
                        result.add(662);
                        break;
                    case 460:
                        result.add(460);
                        break;
                    case 470:
                        result.add(470);
                        break;
                    case 480:
                        result.add(480);
                        break;
                }
            }
        } else {
            // Default list, which contains 630 and places 613 before it.
            Log.d("bau-mobil", TAG + " use default Ger\u00e4temenu Serverversion:" + getServerVersion());
            result.add(610);
            result.add(611);
            result.add(612);
            result.add(613);
            result.add(630);
            result.add(640);
        }
        try {
            // 613 always follows 630
            if (result.contains(630) && !result.contains(613)) {
                // Example: menu [410] gives [630], and 613 is inserted right after it to give
                // [630, 613]; when 613 is already present, for instance from 400, nothing is
                // inserted.
                result.add(result.indexOf(630) + 1, 613);
            }
        } catch (Exception e) {
            Log.e("bau-mobil", "getGeraeteMenuItems: " + e.getMessage());
        }
        return result;
    }

    public int compareServerVersion(String other) {
        String[] left = getServerVersion().split("\\.");
        String[] right = other.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Integer.compare(versionPart(left, i), versionPart(right, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    /**
     * Index past the end or unparsable text gives 0, so "1.8.x" is read as 1.8.0; surrounding
     * spaces are trimmed before parsing.
     */
    private static int versionPart(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns a new list with the same five ids on each call, so callers may change it freely.
     */
    public ArrayList<Integer> getExtraMenuItems() {
        ArrayList<Integer> result = new ArrayList<>();
        result.add(463);
        result.add(464);
        result.add(465);
        result.add(466);
        result.add(467);
        return result;
    }

    /**
     * With the default equipment menu 630 is always present and the stored flag decides; in the
     * version-dependent branch the flag only counts when the menu holds 410.
     */
    public boolean isFreimeldungInErfassungActive() {
        if (getGeraeteMenuItems().contains(630)) {
            return freimeldungInErfassung;
        }
        return false;
    }


    public ValueList<Integer> getMenuButtonIds() {
        return menuButtonIds;
    }

    /**
     * Returns the live list rather than a copy; a later setAusnahmeStundenarten replaces the
     * field, after which a previously returned reference no longer reflects the settings.
     */
    public ArrayList<String> getGroupIds() {
        return groupIds;
    }

    public void setAufbereitungsMengeErfassen(boolean aufbereitungsMenge) {
        markChanged(this.aufbereitungsMenge != aufbereitungsMenge);
        this.aufbereitungsMenge = aufbereitungsMenge;
    }

    public void updateMaxStundenProTag(double maxStundenProTag) {
        markChanged(this.maxStundenProTag != maxStundenProTag);
        this.maxStundenProTag = maxStundenProTag;
    }

    /**
     * indexOf with remove(int) removes only the first occurrence, and an absent id changes nothing
     * except the changed flag, which is set regardless.
     */
    public void removeGroupId(Integer tmpId) {
        this.markChanged(true);

        if (employeeIds.contains(tmpId)) {
            employeeIds.remove(employeeIds.indexOf(tmpId));
        }
    }

    private int qualificationPermissionLevel = 0;

    public void setQualificationPermissionLevel(int qualificationPermissionLevel) {
        try {
            markChanged(qualificationPermissionLevel != this.qualificationPermissionLevel);
            this.qualificationPermissionLevel = qualificationPermissionLevel;
        } catch (Exception e) {
        }
    }

    public int getMerkmalPermissionLevel() {
        return merkmalPermissionLevel;
    }

    public void setMerkmalPermissionLevel(int merkmalPermissionLevel) {
        try {
            markChanged(merkmalPermissionLevel != this.merkmalPermissionLevel);
            this.merkmalPermissionLevel = merkmalPermissionLevel;
        } catch (Exception e) {
        }
    }


    private int merkmalPermissionLevel = 0;

    /**
     * Works on employeeIdsChecked, not on employeeIds, and marks the store changed even when the
     * id was not in the list.
     */
    public void removeEmployeeId(Integer removeId) {
        this.markChanged(true);
        if (employeeIdsChecked.contains(removeId)) {
            employeeIdsChecked.remove(employeeIdsChecked.indexOf(removeId));
        }
    }

    public int getMinStep() {
        return minStep;
    }

    public void removeVehicleId(Integer vehicleId) {
        this.markChanged(true);
        if (vehicleIds.contains(vehicleId)) {
            vehicleIds.remove(vehicleIds.indexOf(vehicleId));
        }
    }

    public String getMore10Less12() {
        return more10Less12;
    }

    public boolean isAllowSendFutureData() {
        return allowSendFutureData;
    }

    public void setAllowSendFutureData(boolean allowSendFutureData) {
        markChanged(allowSendFutureData != this.allowSendFutureData);
        this.allowSendFutureData = allowSendFutureData;
    }

    public void setMinStep(int minStep) {
        markChanged(minStep != this.minStep);
        this.minStep = minStep;
    }

    /**
     * Locked here means unsaved changes exist; cancelSettings, unlockSettings and getServerVersion
     * consult it before reloading.
     */
    public boolean isLocked() {
        return changed;
    }

    public String getMore12Hours() {
        return more12Hours;
    }

    public boolean isMoreAs24Hour() {
        return moreAs24Hour;
    }

    public void setAllowShopPreise(boolean allowShopPreise) {
        markChanged(this.allowShopPreise != allowShopPreise);
        this.allowShopPreise = allowShopPreise;
    }

    public void setAllowShopAllKostenstellen(boolean allowShopAllKostenstellen) {
        markChanged(this.allowShopAllKostenstellen != allowShopAllKostenstellen);
        this.allowShopAllKostenstellen = allowShopAllKostenstellen;
    }

    public void setSendEnabled(boolean value) {
        try {
            markChanged(value != sendEnabled);
            sendEnabled = value;
        } catch (Exception e) {
        }
    }

    public String getFotoPicker() {
        return fotoPicker;
    }

    /**
     * The comparison unboxes the argument, so a null Boolean throws a NullPointerException.
     */
    public void setAnmeldungNutzen(Boolean anmeldungNutzen) {
        markChanged(anmeldungNutzen != this.anmeldungNutzen);
        this.anmeldungNutzen = anmeldungNutzen;
    }

    public boolean isAnmeldungNutzen() {
        return anmeldungNutzen;
    }

    /**
     * Returns the flag loaded from PlichterfassungBAS.
     */
    public boolean isDeviceWritable() {
        return plichterfassungBas;
    }

    public int getResendDataForDays() {
        return resendDataForDays;
    }

    public void setResendDataForDays(int resendDataForDays) {
        markChanged(this.resendDataForDays != resendDataForDays);
        this.resendDataForDays = resendDataForDays;
    }

    /**
     * Compares TimeOfDay references, so passing a new object with the same hour and minute still
     * counts as a change; onWheelChanged always builds new objects.
     */
    public void setStartTime(TimeOfDay startTime) {
        markChanged(startTime != this.startTime);
        this.startTime = startTime;
    }

    public void setMore10Less12(String more10Less12) {
        markChanged(this.more10Less12 != more10Less12);
        this.more10Less12 = more10Less12;
    }

    public String getRest11Hours() {
        return rest11Hours;
    }

    public void setRest11Hours(String rest11Hours) {
        markChanged(this.rest11Hours != rest11Hours);
        this.rest11Hours = rest11Hours;
    }

    public void setEndTime(TimeOfDay endTime) {
        markChanged(endTime != this.endTime);
        this.endTime = endTime;
    }

    public void setMore12Hours(String more12Hours) {
        markChanged(this.more12Hours != more12Hours);
        this.more12Hours = more12Hours;
    }

    /**
     * Loads the whole configuration from the database into this object. It ends any open
     * transaction, reads Settings row 1 column by column, refills the five lists from their child
     * tables, derives minPauseMinutes, checks the external-id coverage of four master tables,
     * fills in default menu buttons, then clears the changed flag. Returns true on success; a
     * failure before the final block is logged and reported to Sentry and returns false, with the
     * fields read so far already overwritten.
     */
    @SuppressLint("Range")
    public boolean readSettings() {
        // Every per-settings query uses the same argument, the string "1", because only settings
        // row ID 1 is used.
        String[] selectionArg = new String[]{Integer.valueOf(1).toString()};
        boolean result = false;
        try {
            Cursor cursor = null;

            SqliteBackupHelper helper = AppState.getDatabase().getDatabase();
            // An edit transaction left open by beginEditing or saveSettings is ended without being
            // marked successful, rolling back its writes, so the load sees only committed data; a
            // failure here is only logged at debug level.
            try {
                if (helper.getReadableDatabase().inTransaction()) {
                    helper.getReadableDatabase().endTransaction();
                }
            } catch (Exception e) {
                Log.d("bau-mobil", TAG + e.getMessage());
            }


            cursor = helper.getReadableDatabase().rawQuery("SELECT * FROM Settings WHERE ID=?", selectionArg);
            // With no Settings row all scalar fields and lists keep their current values and the
            // child-table blocks are skipped, but the external-id checks and the default menu
            // still run and the method returns true.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();

                server = cursor.getString(cursor.getColumnIndex("Server"));
                port = cursor.getString(cursor.getColumnIndex("Port"));
                useWebServer = cursor.getInt(cursor.getColumnIndex("UseWebServer")) != 0;
                sortGeraetByNumber = cursor.getInt(cursor.getColumnIndex("SortGeraetByNumber")) != 0;
                sortMitarbeiterByNumber = cursor.getInt(cursor.getColumnIndex("SortMitarbeiterByNumber")) != 0;
                // Goes through applySortBaustelle instead of setSortBauvorhaben so that loading
                // does not mark the store changed.
                applySortBaustelle(cursor.getInt(cursor.getColumnIndex("SortBaustelleByNumber")));
                startTime = new TimeOfDay(cursor.getInt(cursor.getColumnIndex("ErfassungBeginnStd")),
                        cursor.getInt(cursor.getColumnIndex("ErfassungBeginnMin")));

                endTime = new TimeOfDay(cursor.getInt(cursor.getColumnIndex("ErfassungEndeStd")),
                        cursor.getInt(cursor.getColumnIndex("ErfassungEndeMin")));

                minStep = cursor.getInt(cursor.getColumnIndex("ErfassungMinStep"));
                noDriverRecording = cursor.getInt(cursor.getColumnIndex("KeinFahrerErfassen")) != 0;
                aufbereitungsMenge = cursor.getInt(cursor.getColumnIndex("AufbereitungsMengeErfassen")) != 0;
                vehicleId = cursor.getInt(cursor.getColumnIndex("FahrzeugID"));
                employeeId = cursor.getInt(cursor.getColumnIndex("ErfasserID"));
                deviceBlocked = cursor.getInt(cursor.getColumnIndex("Deviceblocked")) != 0;
                lastDeviceRecording =
                        AppUtils.parseDate(cursor.getString(cursor.getColumnIndex("lastGeraeteErfassung")));
                hasLvPreise = cursor.getInt(cursor.getColumnIndex("HasLVPreise")) != 0;
                plichterfassungBas = cursor.getInt(cursor.getColumnIndex("PlichterfassungBAS")) != 0;

                useDecimalKeyBoard = cursor.getInt(cursor.getColumnIndex("UseDecimalKeyBoard")) != 0;
                maxFotoUploadMonth = cursor.getInt(cursor.getColumnIndex("MaxFotoUploadMonth"));

                compression = cursor.getInt(cursor.getColumnIndex("JPGCompression"));
                maxPhotoSize = cursor.getInt(cursor.getColumnIndex("MaxPhotoSize"));
                endgeraetGruppeId = cursor.getInt(cursor.getColumnIndex("ID_EndgeraetGruppe"));
                recordType = cursor.getInt(cursor.getColumnIndex("GeraeteErfassungsart"));
                // BASKolonnenerfassung and the rest use 0 < value, which treats a negative stored
                // number as false, while the reads above use != 0, which treats it as true.
                baskolonnenerfassung = 0 < cursor.getInt(cursor.getColumnIndex("BASKolonnenerfassung"));
                // The same PlichterfassungBAS column feeds both plichterfassungBas and
                // plichterfassungBasActive. saveSettings puts that key twice, and the later put,
                // from plichterfassungBasActive, is the value stored.
                plichterfassungBasActive = 0 < cursor.getInt(cursor.getColumnIndex("PlichterfassungBAS"));
                kennzeichenArbeitsZeit = 0 < cursor.getInt(cursor.getColumnIndex("KennzeichenArbeitsZeit"));
                more10Less12 = cursor.getString(cursor.getColumnIndex("More10Less12"));
                more12Hours = cursor.getString(cursor.getColumnIndex("More12Hours"));
                rest11Hours = cursor.getString(cursor.getColumnIndex("Rest11Hours"));
                pausenzeitenErfassung = 0 < cursor.getInt(cursor.getColumnIndex("PausenzeitenErfassung"));
                autoPausenBooking = 0 < cursor.getInt(cursor.getColumnIndex("AutoPausenBooking"));
                kepErfassung = 0 < cursor.getInt(cursor.getColumnIndex("KEPErfassung"));
                lockDate = AppUtils.parseDate(cursor.getString(cursor.getColumnIndex("BASPflichtAb")));
                fahrerZeitenerfassen = 0 < cursor.getInt(cursor.getColumnIndex("FahrerZeitenerfassen"));

                trackingProvider = cursor.getInt(cursor.getColumnIndex("TrackingProvider"));

                minTrackingtime = cursor.getInt(cursor.getColumnIndex("MinTrackingtime"));
                minDistance = cursor.getInt(cursor.getColumnIndex("MinDistance"));
                accuracy = cursor.getInt(cursor.getColumnIndex("Accuracy"));
                serverVersion = cursor.getString(cursor.getColumnIndex("ServerVersion"));
                multiLv = 0 < cursor.getInt(cursor.getColumnIndex("MultiLV"));
                useGeofence = 0 < cursor.getInt(cursor.getColumnIndex("UseGeofence"));
                resendDataForDays = cursor.getInt(cursor.getColumnIndex("ResendDataForDays"));
                lvShowSum = 0 < cursor.getInt(cursor.getColumnIndex("LvShowSum"));
                auftragbezogen = 0 < cursor.getInt(cursor.getColumnIndex("Auftragbezogen"));
                // Read into signBautagebuchPending; saveSettings writes the flag back to the same
                // column.
                signBautagebuchPending = 0 != cursor.getInt(cursor.getColumnIndex("ZusaetzlicheInfosAusblenden"));
                moreAs24Hour = 0 < cursor.getInt(cursor.getColumnIndex("MoreAs24Hour"));
                firebaseId = cursor.getString(cursor.getColumnIndex("FirebaseID"));
                extendedMitarbeiterId = 0 < cursor.getInt(cursor.getColumnIndex("ExtendedMitarbeiterID"));
                extendedGeraeteId = 0 < cursor.getInt(cursor.getColumnIndex("ExtendedGeraeteID"));
                extendedFahrzeugId = 0 < cursor.getInt(cursor.getColumnIndex("ExtendedFahrzeugID"));
                extendedBauvorhabenId = 0 < cursor.getInt(cursor.getColumnIndex("ExtendedBauvorhabenID"));

                // For these optional columns getString returns null for SQL NULL, so a field keeps
                // its default, such as locale "de" or showDaysPast 14, instead of being set to
                // null or 0.
                if (cursor.getString(cursor.getColumnIndex("Locale")) != null)
                    locale = cursor.getString(cursor.getColumnIndex("Locale"));
                if (cursor.getString(cursor.getColumnIndex("LuekenlosErfassen")) != null)
                    luekenlosErfassen = cursor.getInt(cursor.getColumnIndex("LuekenlosErfassen")) > 0;
                if (cursor.getString(cursor.getColumnIndex("ShopUrl")) != null) {
                    shopUrl = cursor.getString(cursor.getColumnIndex("ShopUrl"));
                }
                if (cursor.getString(cursor.getColumnIndex("UpdateServiceUrl")) != null) {
                    updateServiceUrl = cursor.getString(cursor.getColumnIndex("UpdateServiceUrl"));
                }
                if (cursor.getString(cursor.getColumnIndex("AnmeldungNutzen")) != null)
                    anmeldungNutzen = cursor.getInt(cursor.getColumnIndex("AnmeldungNutzen")) > 0;
                if (cursor.getString(cursor.getColumnIndex("ShowDaysPast")) != null)
                    showDaysPast = cursor.getInt(cursor.getColumnIndex("ShowDaysPast"));
                if (cursor.getString(cursor.getColumnIndex("ShowDaysFuture")) != null)
                    showDaysFuture = cursor.getInt(cursor.getColumnIndex("ShowDaysFuture"));
                if (cursor.getString(cursor.getColumnIndex("AllowSendFutureData")) != null)
                    allowSendFutureData = cursor.getInt(cursor.getColumnIndex("AllowSendFutureData")) > 0;
                if (cursor.getString(cursor.getColumnIndex("ZulagenErfassungOhneStunden")) != null)
                    zulagenOhneStunden = cursor.getInt(cursor.getColumnIndex("ZulagenErfassungOhneStunden")) > 0;
                if (cursor.getString(cursor.getColumnIndex("UserInfo1")) != null) {
                    userInfo1 = cursor.getString(cursor.getColumnIndex("UserInfo1"));
                }
                if (cursor.getString(cursor.getColumnIndex("UserInfo2")) != null) {
                    userInfo2 = cursor.getString(cursor.getColumnIndex("UserInfo2"));
                }
                // These three go through setters, so they can raise the changed flag during the
                // load; the flag is cleared again at the end of a successful load.
                this.setAllowShopPreise(0 < cursor.getInt(cursor.getColumnIndex("AllowShopPreise")));
                this.setAllowShopAllKostenstellen(0 < cursor.getInt(cursor.getColumnIndex("AllowShopAllKostenstellen")));
                this.setAddGeraeteTransfer(cursor.getInt(cursor.getColumnIndex("AddGeraeteTransferToEinstellung")) > 0);

                // getColumnIndex returns -1 for a column the table does not have, so each guarded
                // block runs only where the Settings table has that column.
                if (cursor.getColumnIndex("MaxStundenProTag") > 0) {
                    setMaxStundenProTag(cursor.getDouble(cursor.getColumnIndex("MaxStundenProTag")));
                }
                if (cursor.getColumnIndex("AusnahmeStundenarten") > 0) {
                    // Also rebuilds groupIds by looking up each '#'-separated work type in the
                    // database.
                    setAusnahmeStundenarten(cursor.getString(cursor.getColumnIndex("AusnahmeStundenarten")));
                }
                if (cursor.getColumnIndex("SignBautagebuch") > 0) {
                    this.setSignBautagebuch(0 < cursor.getInt(cursor.getColumnIndex("SignBautagebuch")));
                }
                if (cursor.getColumnIndex("ServerSupportContainerKst") > 0) {
                    this.serverSupportContainerKst = 0 < cursor.getInt(cursor.getColumnIndex("ServerSupportContainerKst"));
                }
                cursor.getColumnIndex("ShowContainerKst");
                if (cursor.getColumnIndex("AddGeraeteTransferToEinstellung") > 0) {
                    this.setAddGeraeteTransfer(0 < cursor.getInt(cursor.getColumnIndex("AddGeraeteTransferToEinstellung")));
                }

                if (cursor.getColumnIndex("FotoPicker") > 0) {
                    fotoPicker = cursor.getString(cursor.getColumnIndex("FotoPicker"));
                }
                if (cursor.getColumnIndex("VibratingKeys") > 0) {
                    vibrating = 0 < cursor.getInt(cursor.getColumnIndex("VibratingKeys"));
                }
                if (cursor.getColumnIndex("CanWriteContainer") > 0) {
                    canWriteContainer = 0 < cursor.getInt(cursor.getColumnIndex("CanWriteContainer"));
                }
                if (cursor.getColumnIndex("CanWriteGeraeteStamm") > 0) {
                    canWriteGeraeteStamm = 0 < cursor.getInt(cursor.getColumnIndex("CanWriteGeraeteStamm"));
                }
                if (cursor.getColumnIndex("CanWriteQualification") > 0) {
                    canWriteQualification = 0 < cursor.getInt(cursor.getColumnIndex("CanWriteQualification"));
                }
                if (cursor.getColumnIndex("CanWriteMerkmal") > 0) {
                    canWriteMerkmal = 0 < cursor.getInt(cursor.getColumnIndex("CanWriteMerkmal"));
                }
                // Read without the presence check used above, so the Settings table must contain
                // both permission columns for the load to succeed.
                merkmalPermissionLevel = cursor.getInt(cursor.getColumnIndex("MerkmalPermissionLevel"));
                qualificationPermissionLevel = cursor.getInt(cursor.getColumnIndex("QualificationPermissionLevel"));

                if (cursor.getColumnIndex("Firma") > 0) {
                    if (cursor.getString(cursor.getColumnIndex("Firma")) != null)
                        company = cursor.getString(cursor.getColumnIndex("Firma"));
                }
                if (cursor.getColumnIndex("FreimeldungInErfassung") > 0) {
                    freimeldungInErfassung = 0 < cursor.getInt(cursor.getColumnIndex("FreimeldungInErfassung"));
                }
                if (cursor.getColumnIndex("TermineForAllBauvorhaben") > 0) {
                    termineForAllBauvorhaben = 0 < cursor.getInt(cursor.getColumnIndex("TermineForAllBauvorhaben"));
                }
                if (cursor.getColumnIndex("StandorteForAllBauvorhaben") > 0) {
                    standorteForAllBauvorhaben = 0 < cursor.getInt(cursor.getColumnIndex("StandorteForAllBauvorhaben"));
                }
                cursor.close();
                cursor = null;

                {
                    // mitarbeiterids holen
                    cursor = helper.getReadableDatabase().rawQuery("SELECT MittarbeiterID FROM SettingsKolonne WHERE SettingsID=?", selectionArg);
                    // Each stored employee id is looked up again; ids of employees that are
                    // missing, inactive or disabled are dropped here and are then gone from the
                    // table after the next save.
                    employeeIdsChecked.clear();
                    if (cursor != null && cursor.getCount() > 0) {
                        // moveToNext from the initial position before the first row lands on row
                        // 0, and isAfterLast ends the loop after the last row.
                        for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            Employee employee = AppState.getDatabase().getEmployee(cursor.getInt(0));
                            if (employee != null) {
                                if (employee.active && employee.enabled) {
                                    employeeIdsChecked.add(cursor.getInt(0));
                                }
                            }
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                        cursor = null;
                    }
                }
                {
                    cursor = helper.getReadableDatabase().rawQuery("SELECT GeraeteID FROM SettingsGeraete WHERE SettingsID=?", selectionArg);
                    // The GeraeteID values of SettingsGeraete go into employeeIds, the same list
                    // saveSettings writes back to SettingsGeraete.
                    employeeIds.clear();
                    if (cursor != null && cursor.getCount() > 0) {
                        for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            employeeIds.add(cursor.getInt(0));
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                        cursor = null;
                    }
                }
                {
                    vehicleIds.clear();
                    cursor = helper.getReadableDatabase().rawQuery("SELECT FahrzeugID FROM SettingsFahrzeuge WHERE SettingsID=?", selectionArg);
                    if (cursor != null && cursor.getCount() > 0) {
                        for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            vehicleIds.add(cursor.getInt(0));
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                        cursor = null;
                    }
                }
                {
                    cursor = helper.getReadableDatabase().rawQuery("SELECT BeginnStd, BeginnMin, EndeStd, EndeMin FROM SettingsPausen WHERE SettingsID=? Order by BeginnStd,BeginnMin", selectionArg);
                    breakPeriods.clear();
                    if (cursor != null && cursor.getCount() > 0) {
                        int idx = 0;
                        for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            // The index counts from 0 in begin-time order, so the first break
                            // after sorting is index 0; the last argument is always 0 on load.
                            BreakPeriod eintrag = new BreakPeriod(idx++, new TimeOfDay(cursor.getInt(0), cursor.getInt(1)), new TimeOfDay(cursor.getInt(2), cursor.getInt(3)), 0);
                            breakPeriods.add(eintrag);
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                        cursor = null;
                    }
                }
                //mindestpausenzeit
                {
                    cursor = helper.getReadableDatabase().rawQuery("SELECT Stunden,Minuten FROM PausenZeiten ORDER BY Stunden,Minuten", null);
                    // Reset to 5 before each computation, so a table with fewer than two entries
                    // brings back the default.
                    minPauseMinutes = 5;
                    ArrayList<Integer> pauseZeiten = new ArrayList<>();
                    if (cursor != null && cursor.getCount() > 0) {
                        for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            int minuten = cursor.getInt(cursor.getColumnIndex("Stunden")) * 60 + cursor.getInt(cursor.getColumnIndex("Minuten"));
                            pauseZeiten.add(minuten);
                        }
                    }
                    cursor.close();
                    // Entries 0:30, 0:45, 1:00 and 1:30 become 30, 45, 60 and 90 minutes with gaps
                    // 15, 15 and 30, so minPauseMinutes is 15; the ORDER BY keeps every gap
                    // non-negative.
                    if (pauseZeiten.size() > 1) {
                        minPauseMinutes = pauseZeiten.get(1) - pauseZeiten.get(0);
                        for (int c = 2; c < pauseZeiten.size(); c++) {
                            if (pauseZeiten.get(c) - pauseZeiten.get(c - 1) < minPauseMinutes)
                                minPauseMinutes = pauseZeiten.get(c) - pauseZeiten.get(c - 1);
                        }
                    }
                }
                {
                    menuButtonIds.clear();
                    cursor = helper.getReadableDatabase().rawQuery("SELECT ButtonID FROM SettingsMenu WHERE SettingsID=?", selectionArg);
                    menuButtonIds.clear();
                    if (cursor != null && cursor.getCount() > 0) {
                        for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            menuButtonIds.add(cursor.getInt(0));
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
            {

                // Each check counts rows with an external id and all rows; the result is true only
                // for a non-empty table where every row has one. With 10 employees of which 9 have
                // an external id, the result is false.
                SQLiteStatement statement = helper.getReadableDatabase().compileStatement("SELECT count(ID_PersonalNr_ext) FROM Mitarbeiter WHERE ID_PersonalNr_ext is not null");
                SQLiteStatement statementMax = helper.getReadableDatabase().compileStatement("SELECT count(*) FROM Mitarbeiter ");
                long extCount = statement.simpleQueryForLong();
                long totalCount = statementMax.simpleQueryForLong();
                // Only marks the store changed when the result differs from the loaded
                // extendedMitarbeiterId; the field itself is not updated from the count.
                markExtendedMitarbeiterId(totalCount > 0 && extCount == totalCount);
            }
            {

                SQLiteStatement statement = helper.getReadableDatabase().compileStatement("SELECT count(ID_Kostenstelle_ext) FROM Geraete WHERE ID_Kostenstelle_ext is not null");
                SQLiteStatement statementMax = helper.getReadableDatabase().compileStatement("SELECT count(*) FROM Geraete ");
                long extCount = statement.simpleQueryForLong();
                long totalCount = statementMax.simpleQueryForLong();
                markExtendedGeraeteId(totalCount > 0 && extCount == totalCount);
            }
            {
                SQLiteStatement statement = helper.getReadableDatabase().compileStatement("SELECT count(ID_Kostenstelle_ext) FROM Bauvorhaben WHERE ID_Kostenstelle_ext is not null");
                SQLiteStatement statementMax = helper.getReadableDatabase().compileStatement("SELECT count(*) FROM Bauvorhaben ");
                long extCount = statement.simpleQueryForLong();
                long totalCount = statementMax.simpleQueryForLong();
                markExtendedBauvorhabenId(totalCount > 0 && extCount == totalCount);
            }
            {
                SQLiteStatement statement = helper.getReadableDatabase().compileStatement("SELECT count(ID_Kostenstelle_ext) FROM Fahrzeuge WHERE ID_Kostenstelle_ext is not null");
                SQLiteStatement statementMax = helper.getReadableDatabase().compileStatement("SELECT count(*) FROM Fahrzeuge ");
                long extCount = statement.simpleQueryForLong();
                long totalCount = statementMax.simpleQueryForLong();
                markExtendedFahrzeugId(totalCount > 0 && extCount == totalCount);
            }

            // Fewer than three stored buttons count as no menu: two stored ids are discarded and
            // replaced by the eight default ids.
            if (menuButtonIds.size() < 3) {
                menuButtonIds.clear();
                Log.i("bau-mobil", TAG + " Default Buttons loaded!");
                menuButtonIds.add(100);
                menuButtonIds.add(200);
                menuButtonIds.add(300);
                menuButtonIds.add(310);
                menuButtonIds.add(400);
                menuButtonIds.add(500);
                menuButtonIds.add(510);
                menuButtonIds.add(550);
            }

            // from here on a failure still reports the settings as read
            result = true;
            // From here on the load is considered complete, even if a later step throws.
            ready = true;

            // Closes the Settings cursor left open when the row did not exist; on the other paths
            // the cursor is null here.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Loaded values become the baseline, so any change raised by setters or the
            // extended-id checks during the load is cleared.
            changed = false;
            loadedValues = AppState.getDatabase().getLoadedValues();
            return true;
        } catch (Exception e) {

            Log.e("bau-mobil", TAG + "ReadSettings:" + e.toString());
            // Reported to Sentry as well as to the log, with ERROR level.
            Sentry.captureMessage("bau-mobil" + TAG + e.toString(), SentryLevel.ERROR);
        }

        return result;
    }

    /**
     * Writes every in-memory setting to row 1 and replaces the child-table rows, all inside one
     * write transaction that is committed at the end. A transaction already opened by beginEditing
     * is reused, so the edits of the session and this save commit together. Returns true and
     * clears the changed flag on success; on an exception it logs, leaves the transaction open for
     * cancelSettings or unlockSettings to end, and keeps the store locked.
     */
    public boolean saveSettings() {
        boolean result = false;
        try {
            Integer settingsId = 1;
            ContentValues values = new ContentValues();
            SqliteBackupHelper helper = AppState.getDatabase().getDatabase();
            // Begins a transaction only if none is open, so a save during an editing session joins
            // the session's transaction instead of nesting a new one.
            if (!helper.getWritableDatabase().inTransaction()) {
                helper.getWritableDatabase().beginTransaction();
            }
            SQLiteStatement statement = helper.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Settings WHERE ID=?");
            statement.bindLong(1, settingsId.intValue());
            // Decides below between update and insert, so the first save on a fresh database
            // creates row 1.
            Boolean exists = statement.simpleQueryForLong() > 0L;
            statement.close();
            values.put("ID", settingsId);
            values.put("Server", server);
            values.put("Port", port);
            // Android stores a Boolean from ContentValues as the integer 1 or 0, which
            // readSettings turns back into a flag with != 0 or 0 <.
            values.put("SortGeraetByNumber", Boolean.valueOf(sortGeraetByNumber));
            values.put("SortMitarbeiterByNumber", Boolean.valueOf(sortMitarbeiterByNumber));
            values.put("SortBaustelleByNumber", Boolean.valueOf(isSortByNumber()));
            values.put("ZusaetzlicheInfosAusblenden", Boolean.valueOf(signBautagebuchPending));
            values.put("ErfassungBeginnStd", Integer.valueOf(startTime.getHour()));
            values.put("ErfassungBeginnMin", Integer.valueOf(startTime.getMinute()));
            values.put("ErfassungEndeStd", Integer.valueOf(endTime.getHour()));
            values.put("ErfassungEndeMin", Integer.valueOf(endTime.getMinute()));
            values.put("ErfassungMinStep", Integer.valueOf(minStep));
            values.put("KeinFahrerErfassen", Boolean.valueOf(noDriverRecording));
            values.put("AufbereitungsMengeErfassen", Boolean.valueOf(isAufbereitungsMenge()));
            values.put("FahrzeugID", Integer.valueOf(vehicleId));
            values.put("ErfasserID", Integer.valueOf(employeeId));
            values.put("Deviceblocked", Boolean.valueOf(deviceBlocked));
            values.put("UseWebServer", Boolean.valueOf(useWebServer));
            // hasPlanung always returns true, so HasPlanung is stored as true on every save.
            values.put("HasPlanung", Boolean.valueOf(hasPlanung()));
            values.put("HasLVPreise", Boolean.valueOf(hasLvPreise));
            values.put("PlichterfassungBAS", Boolean.valueOf(plichterfassungBas));
            values.put("UseDecimalKeyBoard", Boolean.valueOf(useDecimalKeyBoard));
            values.put("MaxFotoUploadMonth", Integer.valueOf(maxFotoUploadMonth));
            values.put("JPGCompression", Integer.valueOf(compression));
            values.put("MaxPhotoSize", Integer.valueOf(maxPhotoSize));
            values.put("ID_EndgeraetGruppe", Integer.valueOf(endgeraetGruppeId));
            values.put("GeraeteErfassungsart", Integer.valueOf(recordType));
            values.put("KennzeichenArbeitsZeit", Boolean.valueOf(isKennzeichenArbeitsZeit()));
            values.put("BASKolonnenerfassung", Boolean.valueOf(isBaskolonnenerfassung()));
            values.put("More10Less12", getMore10Less12());
            values.put("More12Hours", getMore12Hours());
            values.put("Rest11Hours", getRest11Hours());
            // Replaces the earlier PlichterfassungBAS value in the same ContentValues, so
            // plichterfassungBasActive wins.
            values.put("PlichterfassungBAS", Boolean.valueOf(isPlichterfassungBasActive()));
            values.put("FirebaseID", firebaseId);
            values.put("PausenzeitenErfassung", Boolean.valueOf(pausenzeitenErfassung));
            values.put("AutoPausenBooking", Boolean.valueOf(autoPausenBooking));
            values.put("KEPErfassung", Boolean.valueOf(kepErfassung));
            values.put("ShowDaysPast", Integer.valueOf(showDaysPast));
            values.put("ShowDaysFuture", Integer.valueOf(showDaysFuture));
            values.put("AllowSendFutureData", Boolean.valueOf(allowSendFutureData));
            values.put("ZulagenErfassungOhneStunden", Boolean.valueOf(zulagenOhneStunden));
            // An explicit putNull clears a stored date on update, unlike the optional columns
            // below, which are left out when null.
            if (lockDate != null) {
                values.put("BASPflichtAb", AppUtils.formatDate(lockDate));
            } else {
                values.putNull("BASPflichtAb");
            }
            values.put("FahrerZeitenerfassen", Boolean.valueOf(fahrerZeitenerfassen));
            // trackingInterval is written here to Trackingtime even though readSettings does not
            // read that column.
            values.put("Trackingtime", Integer.valueOf(trackingInterval));
            values.put("MinTrackingtime", Integer.valueOf(minTrackingtime));
            values.put("MinDistance", Integer.valueOf(minDistance));
            values.put("TrackingProvider", Integer.valueOf(trackingProvider));
            values.put("Accuracy", Integer.valueOf(accuracy));
            values.put("ServerVersion", serverVersion);
            values.put("MultiLV", Boolean.valueOf(multiLv));
            values.put("UseGeofence", Boolean.valueOf(useGeofence));
            values.put("LvShowSum", Boolean.valueOf(lvShowSum));
            values.put("ResendDataForDays", Integer.valueOf(resendDataForDays));
            values.put("Auftragbezogen", Boolean.valueOf(auftragbezogen));
            values.put("MoreAs24Hour", Boolean.valueOf(moreAs24Hour));
            values.put("ExtendedMitarbeiterID", Boolean.valueOf(extendedMitarbeiterId));
            values.put("ExtendedGeraeteID", Boolean.valueOf(extendedGeraeteId));
            values.put("ExtendedBauvorhabenID", Boolean.valueOf(extendedBauvorhabenId));
            values.put("ExtendedFahrzeugID", Boolean.valueOf(extendedFahrzeugId));
            values.put("Locale", locale);
            values.put("LuekenlosErfassen", Boolean.valueOf(luekenlosErfassen));
            values.put("AllowShopPreise", Boolean.valueOf(allowShopPreise));
            values.put("AllowShopAllKostenstellen", Boolean.valueOf(allowShopAllKostenstellen));
            values.put("AddGeraeteTransferToEinstellung", Boolean.valueOf(addGeraeteTransfer));
            // Null fields are left out of the ContentValues, so an update keeps the stored value
            // of these columns and an insert leaves them at the column default.
            if (lastDeviceRecording != null) {
                values.put("lastGeraeteErfassung", AppUtils.formatDate(lastDeviceRecording));
            }
            if (userInfo1 != null) {
                values.put("UserInfo1", userInfo1);
            }
            if (userInfo2 != null) {
                values.put("UserInfo2", userInfo2);
            }
            values.put("MaxStundenProTag", Double.valueOf(maxStundenProTag));
            if (ausnahmeStundenarten != null) {
                values.put("AusnahmeStundenarten", ausnahmeStundenarten);
            } else {
                values.putNull("AusnahmeStundenarten");
            }
            values.put("AnmeldungNutzen", Boolean.valueOf(anmeldungNutzen));
            values.put("SignBautagebuch", Boolean.valueOf(signBautagebuch));
            values.put("ServerSupportContainerKst", Boolean.valueOf(serverSupportContainerKst));
            values.put("ShowContainerKst", Boolean.valueOf(showContainerKst));
            values.put("FotoPicker", fotoPicker);
            values.put("VibratingKeys", Boolean.valueOf(vibrating));
            values.put("CanWriteContainer", Boolean.valueOf(canWriteContainer));
            values.put("CanWriteGeraeteStamm", Boolean.valueOf(canWriteGeraeteStamm));
            values.put("CanWriteQualification", Boolean.valueOf(canWriteQualification));
            values.put("CanWriteMerkmal", Boolean.valueOf(canWriteMerkmal));
            values.put("MerkmalPermissionLevel", Integer.valueOf(merkmalPermissionLevel));
            values.put("QualificationPermissionLevel", Integer.valueOf(qualificationPermissionLevel));
            values.put("StandorteForAllBauvorhaben", standorteForAllBauvorhaben);
            values.put("TermineForAllBauvorhaben", termineForAllBauvorhaben);
            if (company != null) {
                values.put("Firma", company);
            }
            values.put("FreimeldungInErfassung", Boolean.valueOf(freimeldungInErfassung));
            values.put("UpdateServiceUrl", updateServiceUrl);
            // Update or insert of the single row, chosen by the existence check made at the start
            // of this save.
            if (exists) {
                helper.getWritableDatabase().update("Settings", values, "ID=?", new String[]{settingsId.toString()});
            } else {
                helper.getWritableDatabase().insert("Settings", null, values);
            }
            // Each child table is cleared for row 1 and refilled from the in-memory list, so
            // removed ids disappear and duplicates in a list become duplicate rows.
            helper.getWritableDatabase().delete("SettingsKolonne", "SettingsID=? ", new String[]{settingsId.toString()});
            for (Integer id : employeeIdsChecked) {
                values.clear();
                values.put("SettingsID", settingsId);
                values.put("MittarbeiterID", id);
                long status = helper.getWritableDatabase().insert("SettingsKolonne", null, values);
                Log.i("bau-mobil", TAG + "SaveSettings Mitarbeiter:" + id + " status:" + String.valueOf(status));
            }
            helper.getWritableDatabase().delete("SettingsGeraete", "SettingsID=? ", new String[]{settingsId.toString()});
            for (Integer id : employeeIds) {
                values.clear();
                values.put("SettingsID", settingsId);
                values.put("GeraeteID", id);
                helper.getWritableDatabase().insert("SettingsGeraete", null, values);
            }
            helper.getWritableDatabase().delete("SettingsFahrzeuge", "SettingsID=? ", new String[]{settingsId.toString()});
            for (Integer id : vehicleIds) {
                values.clear();
                values.put("SettingsID", settingsId);
                values.put("FahrzeugID", id);
                helper.getWritableDatabase().insert("SettingsFahrzeuge", null, values);
            }
            helper.getWritableDatabase().delete("SettingsPausen", "SettingsID=? ", new String[]{settingsId.toString()});
            for (int idx = 0; idx < breakPeriods.size(); idx++) {
                BreakPeriod breakPeriod = breakPeriods.get(idx);
                values.clear();
                values.put("BeginnStd", Integer.valueOf(breakPeriod.begin.getHour()));
                values.put("BeginnMin", Integer.valueOf(breakPeriod.begin.getMinute()));
                values.put("EndeStd", Integer.valueOf(breakPeriod.end.getHour()));
                values.put("EndeMin", Integer.valueOf(breakPeriod.end.getMinute()));
                // Stunden is written from the rounded duration, while readSettings rebuilds breaks
                // from begin and end times only.
                values.put("Stunden", Double.valueOf(breakPeriod.getRoundedDuration()));
                values.put("SettingsID", settingsId);
                long status = helper.getWritableDatabase().insert("SettingsPausen", null, values);
                Log.i("bau-mobil", TAG + "Voreinstellung Pausen:" + idx + " status:" + String.valueOf(status));
            }
            result = true;
            statement.close();
            // Marking the transaction successful and ending it commits every write since
            // beginTransaction, including those of the editing session.
            if (helper.getWritableDatabase().inTransaction()) {
                helper.getWritableDatabase().setTransactionSuccessful();
                helper.getWritableDatabase().endTransaction();
            }
            result = true;
        } catch (Exception e) {
            // Reached before the commit, so the transaction, if opened, stays open until
            // cancelSettings, unlockSettings or another save ends it.
            Log.e("bau-mobil", TAG + "SaveSettings:" + e.toString());
        }
        // A successful save clears the lock; a failed one sets it, so cancelSettings and
        // unlockSettings will reload.
        changed = !result;
        return result;
    }

    public boolean isAuftragbezogen() {
        return auftragbezogen;
    }

    public void setAuftragbezogen(boolean auftragbezogen) {
        if (!this.auftragbezogen && auftragbezogen) {
            ArrayList<Integer> ids = AppState.getDatabase().getRecordIdsWithStatus(0, "Stundenerfassung");
            if (ids != null) {
                ids.size();
            }
        }
        markChanged(this.auftragbezogen != auftragbezogen);
        this.auftragbezogen = auftragbezogen;
    }

    public void setMoreAs24Hour(boolean moreAs24Hour) {
        markChanged(this.moreAs24Hour != moreAs24Hour);
        this.moreAs24Hour = moreAs24Hour;
    }

    /**
     * Marks a change only when the mode actually flips: checking while already on Nummer, or
     * unchecking while on Bezeichnung, leaves the flag as it is.
     */
    private void setSortBauvorhaben(boolean isChecked) {
        if (isChecked) {
            markChanged(sortMode != SortMode.Nummer);
            sortMode = SortMode.Nummer;
        } else {
            markChanged(sortMode == SortMode.Nummer);
            sortMode = SortMode.Bezeichnung;
        }
    }

    /**
     * Unknown ids are ignored, and unlike onWheelChanged only a real change of value marks the
     * store changed. chk_GeraeteErfassung drives signBautagebuchPending and chk_FahrzeugErfassung
     * drives noDriverRecording.
     */
    public void onCheckChanged(int id, boolean isChecked) {
        switch (id) {
            case R.id.chkSortBauvorhaben: {
                setSortBauvorhaben(isChecked);
                break;
            }
            case R.id.chkAufbMengeerfassung: {
                setAufbereitungsMengeErfassen(isChecked);
                break;
            }
            case R.id.chkSortGeraet: {
                setSortGeraetByNumber(isChecked);
                break;
            }
            case R.id.chkSortMittarbeiter: {
                setSortMitarbeiterByNumber(isChecked);
                break;
            }
            case R.id.chkVibrate: {
                setVibrating(isChecked);
                break;
            }
            case R.id.chk_FahrzeugErfassung: {
                this.setNoDriverRecording(isChecked);
                break;
            }
            case R.id.chkuseNumericKeyBoard: {
                this.setUseDecimalKeyBoard(isChecked);
                break;
            }
            case R.id.chk_FreimeldungInErfassung: {
                this.setFreimeldungInErfassung(isChecked);
                break;
            }
            case R.id.chk_AutobookPause: {
                this.setAutoPausenBooking(isChecked);
                break;
            }
            case R.id.chk_GeraeteErfassung: {
                this.setSignBautagebuchPending(isChecked);
                break;
            }
            case R.id.chk_MoreAs24Hour: {
                this.setMoreAs24Hour(isChecked);
                break;
            }
            case R.id.chk_AddGeraeteTransferToEinstellung: {
                this.setAddGeraeteTransfer(isChecked);
                break;
            }
        }
    }

    private boolean noDriverRecording = false;
    private boolean allowShopAllKostenstellen = false;

    public void setServer(String server) {
        markChanged(this.server != server);

        this.server = server;
    }

    public boolean isAllowShopAllKostenstellen() {
        return allowShopAllKostenstellen;
    }

    public void setPort(String port) {
        markChanged(this.port != port);
        this.port = port;
    }


    /**
     * Callback of the ResultCallback interface this store implements; a null result is ignored.
     */
    @Override
    public void onResult(Object o) {
        if (o != null) {
            markChanged(true);
        }
    }

    /**
     * Copies employeeIdsChecked, not employeeIds, by clone; the Integer elements are immutable, so
     * changing the returned list does not affect the store's list.
     */
    public ArrayList<Integer> getEmployeeIdsCopy() {
        return (ArrayList<Integer>) employeeIdsChecked.clone();
    }

    /**
     * Builds a fresh copy of employeeIds, the list stored in SettingsGeraete.
     */
    public ArrayList<Integer> getEmployeeIdList() {
        ArrayList<Integer> result = new ArrayList<>();
        Iterator<Integer> iterator = employeeIds.iterator();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    public ArrayList<Integer> getVehicleIdsCopy() {
        ArrayList<Integer> result = new ArrayList<>();
        Iterator<Integer> iterator = vehicleIds.iterator();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * A change is marked only when ids holds an element not already present: from [1, 2, 3],
     * passing [1, 2] marks nothing although 3 is dropped, while passing [4] marks a change.
     */
    public void setVehicleIds(ArrayList<Integer> ids) {
        markChanged(!vehicleIds.containsAll(ids));
        vehicleIds.clear();
        vehicleIds.addAll(ids);
    }

    public void setEmployeeIds(ArrayList<Integer> ids) {
        markChanged(!employeeIds.containsAll(ids));
        employeeIds.clear();
        employeeIds.addAll(ids);
    }

    /**
     * Same containsAll rule as setVehicleIds, then only ids of employees that exist and are both
     * active and enabled are kept; the loop iterates over a clone of the argument.
     */
    public void setEmployeeIdsChecked(ArrayList<Integer> ids) {
        markChanged(!employeeIdsChecked.containsAll(ids));
        employeeIdsChecked.clear();
        for (Integer id : (ArrayList<Integer>) ids.clone()) {
            int value = id;
            Employee employee = AppState.getDatabase().getEmployee(value);
            if (employee != null && employee.active && employee.enabled) {
                employeeIdsChecked.add(Integer.valueOf(value));
            }
        }
    }

    public String getPort() {
        return port;
    }

    public void setNoDriverRecording(boolean noDriverRecording) {
        markChanged(this.noDriverRecording != noDriverRecording);
        this.noDriverRecording = noDriverRecording;
    }

    public boolean isNoDriverRecording() {
        return noDriverRecording;
    }

    public void setShopUrl(String shopUrl) {
        markChanged(this.shopUrl != shopUrl);
        this.shopUrl = shopUrl;
    }

    public String getServer() {
        return server;
    }


    public String getShopUrl() {
        return shopUrl;
    }

    public String getUpdateServiceUrl() {
        return updateServiceUrl;
    }

    public void setUpdateServiceUrl(String updateServiceUrl) {
        markChanged(!updateServiceUrl.equals(this.updateServiceUrl));
        this.updateServiceUrl = updateServiceUrl;
    }

    /**
     * Needs a server string longer than 6 characters, a port string longer than 2 characters, and
     * a port of at least 100: port "99" fails on length, "080" passes the length check but fails
     * because 80 < 100. A non-numeric port of three or more characters throws
     * NumberFormatException.
     */
    public boolean hasValidServer() {
        if (server.length() > 6 && port.length() > 2) {
            return Integer.parseInt(port) >= 100;
        } else {
            return false;
        }
    }

    private boolean freimeldungInErfassung = false;

    public void setFreimeldungInErfassung(boolean freimeldungInErfassung) {
        markChanged(freimeldungInErfassung != this.freimeldungInErfassung);
        this.freimeldungInErfassung = freimeldungInErfassung;
    }

    /**
     * Splits the '#'-separated string, looks up each part as a work type, and collects the keys
     * into a new groupIds list; null leaves an empty list.
     */
    public void setAusnahmeStundenarten(String stundenarten) {
        this.ausnahmeStundenarten = stundenarten;
        // A fresh list on every call, so earlier keys never accumulate and references handed out
        // earlier are left behind.
        groupIds = new ValueList<>(this);
        if (null != stundenarten) {
            markChanged(this.ausnahmeStundenarten != stundenarten);
            String[] splittStundenarten = stundenarten.split("#");
            for (String string : splittStundenarten) {
                WorkType workType = AppState.getDatabase().getWorkType(string);
                groupIds.add(workType.key);
            }
        }
    }

    protected String ausnahmeStundenarten = null;
    private double maxStundenProTag = 0;

    public void setSignBautagebuch(boolean signBautagebuch) {
        try {
            markChanged(signBautagebuch != this.signBautagebuch);
            this.signBautagebuch = signBautagebuch;
        } catch (Exception e) {

        }
    }

    public boolean isSignBautagebuch() {
        return signBautagebuch;
    }

    public void setPausenzeitenErfassung(boolean pausenzeitenErfassung) {
        markChanged(this.pausenzeitenErfassung != pausenzeitenErfassung);
        this.pausenzeitenErfassung = pausenzeitenErfassung;
    }

    /**
     * The stored value is forced to false while pausenzeitenErfassung is off, so callers must
     * enable pause recording first. The change mark is computed from the requested value, so a
     * refused true still locks the settings.
     */
    public void setAutoPausenBooking(boolean autoPausenBooking) {
        markChanged(autoPausenBooking != this.autoPausenBooking);
        if (pausenzeitenErfassung) {
            this.autoPausenBooking = autoPausenBooking;
        } else {
            this.autoPausenBooking = false;
        }
    }


    /**
     * Only a String is kept; any other object, for example an Integer, or null stores null.
     */
    public void setFotoPicker(Object fotoPicker) {
        markChanged(this.fotoPicker != fotoPicker);
        if (fotoPicker instanceof String) {
            this.fotoPicker = fotoPicker.toString();
        }else this.fotoPicker=null;
    }

    private boolean sendEnabled = true;

    public void setVibrating(boolean vibrating) {
        markChanged(vibrating != this.vibrating);
        this.vibrating = vibrating;
    }

    public void setAddGeraeteTransfer(boolean addGeraeteTransfer) {
        markChanged(addGeraeteTransfer != this.addGeraeteTransfer);
        this.addGeraeteTransfer = addGeraeteTransfer;
    }

    private boolean allowShopPreise = false;


    /**
     * Replaces the menu with the '#'-separated ids, for example "100#200#300" gives three rows,
     * re-reads them into menuButtonIds, and commits only if the count read back equals the number
     * of parts. A non-numeric or empty part, such as "", throws inside the try and is swallowed,
     * so the transaction is ended without commit and the deleted rows come back.
     */
    public void saveMenuButtons(String buttonIds) {
        Integer settingsId = 1;
        String[] selectionArgs = new String[]{settingsId.toString()};

        ContentValues values = new ContentValues();
        SqliteBackupHelper helper = AppState.getDatabase().getDatabase();
        if (helper != null) {
            // Joins a transaction already open from an editing session; the endTransaction below
            // then ends that session's transaction too, committing or discarding its pending
            // writes together with the menu.
            if (!helper.getWritableDatabase().inTransaction()) {
                helper.getWritableDatabase().beginTransaction();
            }
        }

        try {
            // menu Buttons
            helper.getWritableDatabase().delete("SettingsMenu", "SettingsID=?", selectionArgs);

            // The string must not be null; String.split drops trailing empty parts, so "100#200#"
            // yields two ids.
            String[] splitted = buttonIds.split("#");

            if (splitted.length > 0) {
                for (String buttonId : splitted) {
                    values.clear();
                    values.put("SettingsID", settingsId);
                    values.put("ButtonID", Integer.valueOf(buttonId));
                    helper.getWritableDatabase().insert("SettingsMenu", null, values);
                }
            }

            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT ButtonID FROM SettingsMenu WHERE SettingsID=?", selectionArgs);
            menuButtonIds.clear();
            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    menuButtonIds.add(cursor.getInt(0));
                }
            }

            // Compares the rows read back inside the same transaction with the number of parts, so
            // duplicates in the input still match.
            if (helper.getWritableDatabase().inTransaction() && menuButtonIds.size() == splitted.length) {
                helper.getWritableDatabase().setTransactionSuccessful();
            }
        } catch (Exception ex) {
        }
        // Ends the transaction whether or not it was marked successful, committing in the first
        // case and rolling back in the second.
        if (helper.getWritableDatabase().inTransaction()) {
            helper.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Reloads only when nothing is pending, because readSettings overwrites every field and would
     * lose unsaved edits. If the stored version is empty too, each call repeats the reload.
     */
    public String getServerVersion() {
        if (serverVersion.isEmpty() && !isLocked()) {
            Log.d("bau-mobil", TAG + "read Settings because of Empty Serverversion");
            readSettings();
        }
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        markChanged(this.serverVersion != serverVersion);
        this.serverVersion = serverVersion;
    }

    /**
     * Checks the device-recording state through AppState.getSettings() rather than this object;
     * true only with server support, no device recording, and a record type below 9.
     */
    public boolean isServerSupportContainerKst() {
        return serverSupportContainerKst && !AppState.getSettings().isGeraeteErfassung()
                && AppState.getSettings().getRecordType() < 9;
    }

    public boolean isShowContainerKst() {
        return showContainerKst && !AppState.getSettings().isGeraeteErfassung()
                && AppState.getSettings().getRecordType() < 9;
    }

    /**
     * Switching from off to on first resets data set 3 in the database; the new value is stored
     * only after the reset returns, and any exception is swallowed.
     */
    public void setServerSupportContainerKst(boolean value) {
        try {
            markChanged(value != serverSupportContainerKst);
            if (value && !serverSupportContainerKst) {
                AppState.getDatabase().resetData(3);
            }
            serverSupportContainerKst = value;
        } catch (Exception e) {
        }
    }

    /**
     * Either the signBautagebuchPending flag or a record type of 9 or more counts as device
     * recording.
     */
    public boolean isGeraeteErfassung() {
        return signBautagebuchPending || getRecordType() >= 9;
    }

    public boolean isCanWriteMerkmal() {
        return canWriteMerkmal;
    }

    public void setCanWriteMerkmal(boolean value) {
        try {
            markChanged(value != canWriteMerkmal);
            canWriteMerkmal = value;
        } catch (Exception e) {
        }
    }

    public boolean isCanWriteContainer() {
        return canWriteContainer;
    }

    public void setCanWriteContainer(boolean value) {
        try {
            markChanged(value != canWriteContainer);
            canWriteContainer = value;
        } catch (Exception e) {
        }
    }

    public boolean isCanWriteGeraeteStamm() {
        return canWriteGeraeteStamm;
    }

    public void setCanWriteGeraeteStamm(boolean value) {
        try {
            markChanged(value != canWriteGeraeteStamm);
            canWriteGeraeteStamm = value;
        } catch (Exception e) {
        }
    }

    public void setCanWriteQualification(boolean value) {
        try {
            markChanged(value != canWriteQualification);
            canWriteQualification = value;
        } catch (Exception e) {
        }
    }

    public int getEmployeeId() {
        return employeeId;
    }

    /**
     * Returns the stored date, or when none is set a new Date for midnight of today in the
     * device's default time zone.
     */
    public Date getLastDeviceRecording() {
        Date result = lastDeviceRecording;
        if (result == null) {
            // start of today
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            result = calendar.getTime();
        }
        return result;
    }

    public String getSubmitSetting() {
        return submitSetting;
    }

    public void setSubmitSetting(String submitSetting) {
        this.submitSetting = submitSetting;
    }

    public double getDailyHours() {
        return dailyHours;
    }

    public int getMaxPhotoSize() {
        return maxPhotoSize;
    }

    public void setMaxPhotoSize(int maxPhotoSize) {
        markChanged(this.maxPhotoSize != maxPhotoSize);
        this.maxPhotoSize = maxPhotoSize;
    }

    public void setMaxFotoUploadMonth(int maxFotoUploadMonth) {
        markChanged(this.maxFotoUploadMonth != maxFotoUploadMonth);
        this.maxFotoUploadMonth = maxFotoUploadMonth;
    }

    public boolean isUseDecimalKeyBoard() {
        return useDecimalKeyBoard;
    }

    public boolean isBaskolonnenerfassung() {
        return baskolonnenerfassung;
    }

    public void setBaskolonnenerfassung(boolean baskolonnenerfassung) {
        markChanged(this.baskolonnenerfassung != baskolonnenerfassung);
        this.baskolonnenerfassung = baskolonnenerfassung;
    }

    public boolean isPlichterfassungBasActive() {
        return plichterfassungBasActive;
    }

    public void setPlichterfassungBasActive(boolean plichterfassungBasActive) {
        markChanged(this.plichterfassungBasActive != plichterfassungBasActive);
        this.plichterfassungBasActive = plichterfassungBasActive;
    }

    public void setLockDate(Date lockDate) {
        markChanged(this.lockDate != lockDate);
        this.lockDate = lockDate;
    }

    public void setAccuracy(int accuracy) {
        markChanged(this.accuracy != accuracy);
        this.accuracy = accuracy;
    }

    public void setMinDistance(int minDistance) {
        markChanged(this.minDistance != minDistance);
        this.minDistance = minDistance;
    }

    public void setMinTrackingtime(int minTrackingtime) {
        markChanged(this.minTrackingtime != minTrackingtime);
        this.minTrackingtime = minTrackingtime;
    }

    public int getTrackingProvider() {
        return trackingProvider;
    }

    /**
     * Depends only on trackingProvider: any provider above 0 gives 10, provider 0 gives 0; the
     * loaded minDistance field is not consulted.
     */
    public int getMinTrackingDistance() {
        if (trackingProvider > 0) {
            return 10;
        }
        return 0;
    }

    public boolean isUseWebServer() {
        return useWebServer;
    }

    public String getUserInfo1() {
        return userInfo1;
    }

    public String getUserInfo2() {
        return userInfo2;
    }

    public int getShowDaysFuture() {
        return showDaysFuture;
    }

    public void setShowDaysFuture(int showDaysFuture) {
        markChanged(showDaysFuture != this.showDaysFuture);
        this.showDaysFuture = showDaysFuture;
    }

    public int getShowDaysPast() {
        return showDaysPast;
    }

    public void setShowDaysPast(int showDaysPast) {
        markChanged(showDaysPast != this.showDaysPast);
        this.showDaysPast = showDaysPast;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public Boolean isExtendedGeraeteId() {
        return extendedGeraeteId;
    }

    /**
     * The four markExtended methods compare the passed value with the loaded flag and only raise
     * the changed flag; the field keeps its stored value.
     */
    public void markExtendedMitarbeiterId(Boolean value) {
        markChanged(value.booleanValue() != extendedMitarbeiterId);
    }

    public void markExtendedGeraeteId(Boolean value) {
        markChanged(value.booleanValue() != extendedGeraeteId);
    }

    public void markExtendedBauvorhabenId(Boolean value) {
        markChanged(value.booleanValue() != extendedBauvorhabenId);
    }

    public void markExtendedFahrzeugId(Boolean value) {
        markChanged(value.booleanValue() != extendedFahrzeugId);
    }

    /**
     * Constant true, which saveSettings writes as HasPlanung.
     */
    public boolean hasPlanung() {
        return true;
    }

    /** Sync bookkeeping of the start screen, kept apart from the Settings table (preferences "sync"). */
    private static android.content.SharedPreferences syncPreferences() {
        // Looked up through the database's context on every call, in private mode, so all sync
        // methods share one preferences file named "sync".
        return AppState.getDatabase().getContext().getSharedPreferences("sync", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Counts a started sync (or app start with a sync); {@link #resetSyncState()} sets it back when a sync finished.
     * @return the number of syncs started since the last finished one
     */
    public int incrementSyncCounter() {
        // Read and write are separate calls, so two concurrent callers can both read the same
        // count. apply updates the in-memory value at once and writes to disk in the background;
        // from 0 the first call stores and returns 1.
        int count = syncPreferences().getInt("syncCounter", 0) + 1;
        syncPreferences().edit().putInt("syncCounter", count).apply();
        return count;
    }

    /**
     * @return the number of syncs started since the last finished one (0: the last sync finished)
     */
    public int getFailedSyncCount() {
        return syncPreferences().getInt("syncCounter", 0);
    }

    /**
     * @return true once a sync has finished on this device
     */
    public boolean isInitialSyncDone() {
        return syncPreferences().getBoolean("initialSyncDone", false);
    }

    /**
     * Marks the syncs as finished (no failed sync pending).
     */
    public void resetSyncState() {
        syncPreferences().edit().putInt("syncCounter", 0).putBoolean("initialSyncDone", true).apply();
    }

    /**
     * @param pending true while the database is being replaced by its backup
     */
    public void setRestorePending(boolean pending) {
        // Uses commit, which writes synchronously, unlike the other sync setters that use apply,
        // so the flag is on disk before the restore goes ahead.
        syncPreferences().edit().putBoolean("restorePending", pending).commit();
    }

    /** Breaks may span several work blocks (device group configuration "PauseMultiblock"). */
    private boolean pauseMultiblock = false;

    /**
     * Held only in memory: neither readSettings nor saveSettings touches it.
     */
    public void setPauseMultiblock(boolean pauseMultiblock) {
        markChanged(this.pauseMultiblock != pauseMultiblock);
        this.pauseMultiblock = pauseMultiblock;
    }

    /** An employee qualification needs a scan before it can be changed (configuration "MitarbeiterQualificationNeedsScan"). */
    public void setQualificationChangeNeeded(boolean value) {
        markChanged(this.qualificationChangeNeeded != value);
        this.qualificationChangeNeeded = value;
    }

    /** Delete command the server sent with the device info (DeleteCMD): the data to reset on the next sync, or null. */
    private String pendingResetData = null;

    public String getPendingResetData() {
        return pendingResetData;
    }

    public void setPendingResetData(String pendingResetData) {
        this.pendingResetData = pendingResetData;
    }

    /** Data version of the server's device info; a new version forces a full master-data sync (kept in preferences "sync"). */
    public int getDataVersion() {
        // 0 until setDataVersion has stored a value.
        return syncPreferences().getInt("dataVersion", 0);
    }

    public void setDataVersion(int dataVersion) {
        syncPreferences().edit().putInt("dataVersion", dataVersion).apply();
    }

    /** Update state of the server's device info (kept in preferences "sync"). */
    public int getUpdateState() {
        return syncPreferences().getInt("updateState", 0);
    }

    public void setUpdateState(int updateState) {
        syncPreferences().edit().putInt("updateState", updateState).apply();
    }

    /**
     * @return true: in the selection lists a tap on a row (not only on its check box) toggles the row's check box
     */
    public boolean isToggleOnRowClick() {
        return true;
    }

    /**
     * @return true: the values of a quantity formula may be negative (deductions), so their input takes a sign
     */
    public boolean allowsNegative() {
        return true;
    }

    /** The project picker's (BauvorhabenSearch) last "search by" position and value; -1/null until chosen. Not stored. */
    private int searchByPosition = -1;
    private String searchValue = null;

    public int getSearchByPosition() {
        return searchByPosition;
    }

    public void setSearchByPosition(int searchByPosition) {
        this.searchByPosition = searchByPosition;
    }

    public String getSearchValue() {
        return searchValue;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    /**
     * Starts editing the settings (settings screen): the changes are written in one transaction by {@link #saveSettings()},
     * or dropped by {@link #cancelSettings()} / {@link #unlockSettings()}, which end the transaction.
     */
    public void beginEditing() {
        try {
            SqliteBackupHelper helper = AppState.getDatabase().getDatabase();
            // A second call while editing reuses the open transaction instead of beginning another
            // one.
            if (!helper.getWritableDatabase().inTransaction()) {
                helper.getWritableDatabase().beginTransaction();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "BeginEditing:" + e.toString());
        }
    }

    /**
     * Which construction sites a device of the day's recording may be booked on: 0 = only the sites of the recording
     * (the site picker lists them), more than 0 = any site (the picker offers a search over all sites). The server sends
     * no setting for it, so devices stay on the sites of the day.
     */
    public int getBauvorhabenSearchMode() {
        return 0;
    }

    // ---- more members above this line ----
}
