package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import app.model2.CodeEntry;
import app.model2.CostCenter;
import app.model2.WorkType;
import state.AppState;

/**
 * The preset ("Voreinstellung") of an entry: who records, for which cost centre, with which work type (Stundenart)
 * and bad-weather reason (SW-Grund), on which day, and for photo documentations the area.
 *
 * Each employee keeps one preset per kind of entry ({@link #setType(int)}: 1 = hours, 3 = device change,
 * 4 = photo documentation, 5 = order-based hours, 7 = allowances, 8 = device transfer). The constructors that take
 * only the employee (and the kind) read the saved preset; {@link #save()} keeps the current values for the next time.
 */
public class ActivityHelper {

    private static final String TAG = ActivityHelper.class.getSimpleName() + ",";
    private static final String PREFERENCES = "presets";

    /** Kind of the time recording preset. */
    public static final int TYPE_HOURS = 1;

    private int employeeId;
    private int type = TYPE_HOURS;
    private Date date;
    /**
     * Its id of -1 fails isValid and makes getLocation return null.
     */
    private CostCenter costCenter = new CostCenter(-1, "BA");   // none chosen yet: not present
    private String workTypeCode = null;
    private int sw = -1;
    private int areaId = -1;

    /**
     * The saved time recording preset of an employee.
     */
    public ActivityHelper(int employeeId) {
        this(employeeId, TYPE_HOURS);
    }

    /**
     * The saved preset of an employee for one kind of entry, for today.
     */
    public ActivityHelper(int employeeId, int type) {
        this(employeeId, type, today());
    }

    /**
     * The saved preset of an employee for one kind of entry, for a day.
     */
    public ActivityHelper(int employeeId, int type, Date date) {
        this.employeeId = employeeId;
        this.type = type;
        this.date = date;
        // Loaded last because the preference keys are built from employeeId and type.
        load();
    }

    /**
     * A preset that only names a cost centre (an entry booked to it).
     */
    public ActivityHelper(CostCenter costCenter) {
        // Nothing is loaded here; employee 0 with TYPE_HOURS would save under keys like "0_1_sw".
        this.employeeId = 0;
        this.date = today();
        this.costCenter = costCenter;
    }

    /**
     * A time recording preset with the given values, for today.
     */
    public ActivityHelper(int employeeId, CostCenter costCenter, String workTypeCode, int sw) {
        this(employeeId, costCenter, workTypeCode, sw, today(), TYPE_HOURS);
    }

    /**
     * A time recording preset with the given values.
     */
    public ActivityHelper(int employeeId, CostCenter costCenter, String workTypeCode, int sw, Date date) {
        this(employeeId, costCenter, workTypeCode, sw, date, TYPE_HOURS);
    }

    /**
     * A preset with the given values.
     */
    public ActivityHelper(int employeeId, CostCenter costCenter, String workTypeCode, int sw, Date date, int type) {
        this.employeeId = employeeId;
        this.costCenter = costCenter;
        this.workTypeCode = workTypeCode;
        this.sw = sw;
        this.date = date;
        this.type = type;
    }

    /**
     * Midnight of the current day in the default time zone, e.g. 14:35:10 becomes 00:00:00.000 the
     * same day.
     */
    private static Date today() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public int getEmployeeId() {
        return employeeId;
    }

    /**
     * @param type the kind of entry the preset is kept for (see the class comment)
     */
    public void setType(int type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the day as a medium date, e.g. "12.03.2024"
     */
    public String getDateText() {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * @return the cost centre (construction project, device or vehicle); not present when none is chosen
     */
    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    /**
     * @return the construction site of the preset's cost centre (its address), or null when the cost centre is
     * not a construction project
     */
    public app.model2.Building getLocation() {
        // Ids of 0 or below mean no cost centre and are not looked up.
        if (costCenter == null || costCenter.getId() <= 0) {
            return null;
        }
        return AppState.getDatabase().getBuilding(costCenter.getId());
    }

    /**
     * @return the key of the work type (Stundenart), e.g. "Le"
     */
    public String getWorkTypeCode() {
        return workTypeCode;
    }

    public void setWorkTypeCode(String workTypeCode) {
        this.workTypeCode = workTypeCode;
    }

    /**
     * @return the work type read from the master data, or null
     */
    public WorkType getWorkType() {
        if (workTypeCode == null) {
            return null;
        }
        return AppState.getDatabase().getWorkType(workTypeCode);
    }

    /**
     * @return the bad-weather reason (SW-Grund) code, -1 for none
     */
    public int getSw() {
        return sw;
    }

    public void setSw(int sw) {
        this.sw = sw;
    }

    /**
     * @return the bad-weather reason read from the master data, or null
     */
    public CodeEntry getCodeEntry() {
        // Only negative codes mean none; 0 is looked up.
        if (sw < 0) {
            return null;
        }
        return AppState.getDatabase().getCodeEntry(sw);
    }

    /**
     * @return the area (Bereich) of a photo documentation, -1 for none
     */
    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    /**
     * @return true when a day, a cost centre and a work type are chosen
     */
    public boolean isValid() {
        return date != null && costCenter != null && costCenter.getId() > 0 && workTypeCode != null
                && !workTypeCode.isEmpty();
    }

    private String key(String name) {
        // One key set per employee and kind: employee 17, kind 3 and "sw" give "17_3_sw".
        return employeeId + "_" + type + "_" + name;
    }

    private static SharedPreferences preferences() {
        // Needs the database to be set up; a failure here is caught and logged by load and save.
        Context context = AppState.getDatabase().getContext();
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads the preset saved for this employee and kind of entry; keeps the current values if none is saved.
     */
    public void load() {
        // The day is never saved, so the constructor's date stays. An exception part way through
        // keeps the values read before it, e.g. a loaded cost centre with the old work type.
        try {
            SharedPreferences prefs = preferences();
            int costCenterId = prefs.getInt(key("costCenter"), -1);
            // Ids of 0 or below, as saved for the -1 default, are skipped. A missing kind is
            // looked up as "???", and a cost centre that is not found keeps the current one.
            if (costCenterId > 0) {
                CostCenter saved = AppState.getDatabase().getCostCenter(costCenterId,
                        prefs.getString(key("kind"), "???"));
                if (saved != null) {
                    costCenter = saved;
                }
            }
            // Missing keys keep the current values as defaults.
            workTypeCode = prefs.getString(key("workType"), workTypeCode);
            sw = prefs.getInt(key("sw"), sw);
            areaId = prefs.getInt(key("area"), areaId);
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "load:" + e.getMessage());
        }
    }

    /**
     * Keeps the preset for the next entry of this employee and kind.
     */
    public void save() {
        try {
            SharedPreferences.Editor editor = preferences().edit();
            // A null cost centre removes both keys, so the next load keeps the default.
            if (costCenter != null) {
                editor.putInt(key("costCenter"), costCenter.getId());
                editor.putString(key("kind"), costCenter.kind);
            } else {
                editor.remove(key("costCenter"));
                editor.remove(key("kind"));
            }
            if (workTypeCode != null) {
                editor.putString(key("workType"), workTypeCode);
            } else {
                editor.remove(key("workType"));
            }
            // Always written, -1 included, so a cleared reason or area is restored as cleared.
            editor.putInt(key("sw"), sw);
            editor.putInt(key("area"), areaId);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "save:" + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "Employee:" + employeeId + " Type:" + type + " CostCenter:"
                + (costCenter != null ? costCenter.getId() : -1) + " WorkType:" + workTypeCode + " SW:" + sw;
    }
}
