/*
 * Represents one break with a begin and an end time of day. It reports its length in minutes,
 * wrapping past midnight, and tells its owner when its rounded length changes. The constructors
 * store clones of the passed times. getRoundedDuration keeps its last result, and from the second
 * call on a changed value triggers setActive(true), which hands the break to the owner's onResult;
 * a PlanningEntry owner then rebuilds its total pause from its breaks.
 */
package app.model2;

import android.util.Log;

import app.model.ResultCallback;

import app.model.ObservableValue;
import app.model.PhotoDocumentation;
import app.model.SettingsStore;
import app.model.TimeOfDay;

import java.util.Calendar;
import java.util.Date;

public class BreakPeriod extends ObservableValue {
    /**
     * Position of this break among its siblings. Together with groupId and recordId it decides
     * equality, and PlanningEntry.sortBreaks rewrites it.
     */
    public int sequence = 0;
    public int recordId = -1;
    public int groupId = -1;
    public TimeOfDay begin;
    public TimeOfDay end;
    public int kind = 0;
    /**
     * Last value computed by getRoundedDuration before its final two-decimal rounding; the next
     * call compares against it to detect a change.
     */
    private double cachedDuration = 0.0;

    public int slot = -1;
    private boolean active = false;
    /**
     * False until the first getRoundedDuration call, so that first computation never counts as a
     * change.
     */
    private boolean durationComputed = false;
    public Date createdAt = new Date();
    private final static String TAG = BreakPeriod.class.getSimpleName() + ",";

    public BreakPeriod(int sequence, TimeOfDay begin, TimeOfDay end, int kind) {
        this.sequence = sequence;
        this.begin = begin.clone();
        this.end = end.clone();
        this.kind = kind;
    }

    /**
     * Creates a zero-length break of kind 0, with begin and end both cloned from the same time.
     */
    public BreakPeriod(int sequence, TimeOfDay time) {
        this.sequence = sequence;
        this.begin = time.clone();
        this.end = time.clone();
        this.kind = 0;
    }

    /**
     * Equality uses only sequence, groupId and recordId, so two breaks with different times but
     * the same identifiers are equal; hashCode mixes the same three fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        BreakPeriod other = (BreakPeriod) obj;
        if (sequence != other.sequence) return false;
        if (groupId != other.groupId) return false;
        return recordId == other.recordId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + sequence;
        result = prime * result + groupId;
        result = prime * result + recordId;
        return result;
    }

    /**
     * True only when end is earlier than begin and end is not exactly 0.00, that is, a break
     * running past midnight. For 23:00 to 01:00, 1 minus 23 is negative and the end is not zero,
     * so the result is true; 23:00 to 00:00 gives false.
     */
    public boolean isValidBreak() {
        if (end.getDecimalHours() - begin.getDecimalHours() < 0 && end.getDecimalHours() != 0.00) {
            return true;
        }
        return false;
    }

    /**
     * Builds a date on the day of aRecordDate with the hour and minute of begin; seconds and
     * milliseconds stay as in aRecordDate. If anything throws, the error is logged and the
     * calendar is returned as far as it was set, which starts at the current time.
     */
    public Date getBeginTime(Date aRecordDate) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(aRecordDate);
            cal.set(Calendar.HOUR_OF_DAY, begin.getHour());
            cal.set(Calendar.MINUTE, begin.getMinute());
        } catch (Exception e) {
            Log.e("bau-mobil", "getBeginn:" + e.getMessage());
        }
        return cal.getTime();
    }

    /**
     * Same as getBeginTime but with the end hour and minute, so for a break past midnight the end
     * lands earlier on the same day.
     */
    public Date getEndTime(Date aRecordDate) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(aRecordDate);
            cal.set(Calendar.HOUR_OF_DAY, end.getHour());
            cal.set(Calendar.MINUTE, end.getMinute());
        } catch (Exception e) {
            Log.e("bau-mobil", "getBeginn:" + e.getMessage());
        }
        return cal.getTime();
    }

    /**
     * Length in minutes, wrapping once past midnight: begin 22:30 (1350) and end 00:15 (15) give
     * (1440 - 1350) + 15 = 105. Equal times give 0.
     */
    public double getDurationMinutes() {
        if (end.getTotalMinutes() - begin.getTotalMinutes() < 0) {
            return ((24 * 60 - begin.getTotalMinutes()) + end.getTotalMinutes());
        } else {
            return (end.getTotalMinutes() - begin.getTotalMinutes());
        }
    }

    /**
     * Recomputes the length through PhotoDocumentation.roundValue, using the same midnight wrap as
     * getDurationMinutes. It caches that value and returns it rounded to two decimals.
     */
    public double getRoundedDuration() {
        double last = cachedDuration;
        if (end.getTotalMinutes() - begin.getTotalMinutes() < 0) {
            cachedDuration = PhotoDocumentation.roundValue((24 * 60 - begin.getTotalMinutes()) + end.getTotalMinutes());
        } else {
            cachedDuration = PhotoDocumentation.roundValue(end.getTotalMinutes() - begin.getTotalMinutes());
        }
        // Only after the first call does a differing result mark the break active, which pushes it
        // to the owner.
        if (durationComputed) {
            if (last != cachedDuration) {
                setActive(true);
            }
        }
        durationComputed = true;
        // Multiplying by 100, rounding and dividing keeps two decimals, e.g. 2.3333 becomes
        // 233.33, then 233, then 2.33.
        return Math.round(cachedDuration * 100.0) / 100.0;
    }

    /**
     * Stores the flag and, only when it is set to true, calls onResult(this) on the owner. A
     * SettingsStore or PlanningEntry owner is called through its own type, and any other
     * ResultCallback owner through that interface; an owner of none of these types is not told.
     */
    public void setActive(boolean value) {
        active = value;
        if (active) {
            if (getOwner() instanceof SettingsStore) {
                ((SettingsStore) getOwner()).onResult(this);
            }
            // The two exclusions keep a SettingsStore or PlanningEntry owner from being called a
            // second time here.
            if (getOwner() instanceof ResultCallback && !(getOwner() instanceof SettingsStore) && !(getOwner() instanceof PlanningEntry)) {
                ((ResultCallback) getOwner()).onResult(this);
            }
            if (getOwner() instanceof PlanningEntry) {
                ((PlanningEntry) getOwner()).onResult(this);
            }
        }
    }
}
