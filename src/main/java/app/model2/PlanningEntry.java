/*
 * Represents a planned work period with start and end times of day, a work type, a code and cost
 * center, a total pause and a list of breaks. Each constructor registers this entry as a listener
 * on its break list, so break changes reach onResult, which rebuilds totalPause from the breaks
 * and marks the entry dirty; setDirty notifies observers. computeWorkHours derives the worked
 * amount from the frame and totalPause, and several predicates classify frames that run past
 * midnight. loadBreaks seeds breaks or pause from the break periods configured in the settings.
 */
package app.model2;

import android.util.Log;

import app.model.ActivityHelper;
import app.model.ObservableValue;
import app.model.PhotoDocumentation;
import app.model.ResultCallback;
import app.model.TimeOfDay;
import app.model.ValueList;
import state.AppState;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PlanningEntry extends ObservableValue implements ResultCallback{
    public String type;
    public TimeOfDay startFrame;
    public TimeOfDay endFrame;
    public int rowId = -1;
    public int groupId = -1;
    public int position = 0;
    /**
     * Last value computed by computeWorkHours, before the summer-time offset and the final
     * rounding; used to detect changes.
     */
    private double cachedHours = 0.0;
    /**
     * Set by computeBreakOffset and subtracted in getRemainingPause; 0.0 until computeBreakOffset
     * runs.
     */
    private double cachedBreak = 0.0;
    public int code = -1;
    /**
     * Pause total; computeWorkHours multiplies it by 60 before subtracting it from the minute
     * span.
     */
    public double totalPause = 0.0;
    public CostCenter category;
    public int bucket = -1;
    private boolean dirty = false;
    public int shiftIndex = -1;
    public int flags = -1;
    /**
     * False until the first computeWorkHours call, so the first result never marks the entry
     * dirty.
     */
    private boolean computed = false;

    public ValueList<BreakPeriod> breaks = new ValueList<BreakPeriod>(this);
    private final static String TAG = PlanningEntry.class.getSimpleName() + ",";

    /**
     * Builds an entry from the helper's work type, code and cost center. The start comes from the
     * settings, but for position 0 with planning enabled, a shift start found in the database for
     * the employee, cost center and offset replaces it. The end always comes from the settings.
     * Breaks are loaded only when load is true.
     */
    public PlanningEntry(int position, ActivityHelper help, int offset, boolean load) {
        super();
        this.position = position;
        this.type = help.getWorkTypeCode();
        this.code = help.getSw();
        this.category = help.getCostCenter();
        TimeOfDay defStart = AppState.getSettings().getStartTime();
        if (this.position == 0) {
            if (AppState.getSettings().hasPlanung()) {
                TimeOfDay db = AppState.getDatabase().findShiftStart(help.getEmployeeId(), help.getCostCenter().getId(), offset);
                if (db != null) {
                    defStart = db;
                }
            }
        }
        this.startFrame = new TimeOfDay(defStart.getHour(), defStart.getMinute());
        TimeOfDay defEnd = AppState.getSettings().getEndTime();
        this.endFrame = new TimeOfDay(defEnd.getHour(), defEnd.getMinute());
        this.shiftIndex = offset;
        breaks.addListener(this);
        if (load)
            loadBreaks();
    }

    /**
     * Takes start and end as given, cloned, instead of from the settings.
     */
    public PlanningEntry(int position, TimeOfDay start, TimeOfDay end, ActivityHelper help, int offset, boolean load) {
        super();
        this.position = position;
        this.type = help.getWorkTypeCode();
        this.code = help.getSw();
        this.category = help.getCostCenter();
        this.startFrame = start.clone();
        this.endFrame = end.clone();
        this.shiftIndex = offset;
        breaks.addListener(this);
        if (load)
            loadBreaks();
    }

    /**
     * Like the previous constructor but fed from an Activity2: its orderIndex becomes code and its
     * id becomes flags.
     */
    public PlanningEntry(int position, TimeOfDay start, TimeOfDay end, Activity2 act, int offset, boolean load) {
        super();
        this.position = position;
        this.type = act.workTypeKey;
        this.code = act.orderIndex;
        this.category = act.getCostCenter();
        this.startFrame = start.clone();
        this.endFrame = end.clone();
        this.shiftIndex = offset;
        this.flags = act.id;
        breaks.addListener(this);
        if (load)
            loadBreaks();
    }

    /**
     * Used by clone and copyWithIndex. It sets totalPause directly and never loads breaks. A
     * failing category clone is logged and leaves category null.
     */
    public PlanningEntry(int position, TimeOfDay start, TimeOfDay end, String type, int code, CostCenter category, double pause, int offset, int flags) {
        super();
        this.position = position;
        this.type = type;
        this.code = code;
        try {
            this.category = category.clone();
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + e.getLocalizedMessage());
        }
        this.startFrame = start.clone();
        this.endFrame = end.clone();
        this.totalPause = pause;
        this.shiftIndex = offset;
        this.flags = flags;
        breaks.addListener(this);
    }

    /**
     * Span in minutes minus totalPause times 60, wrapping once past midnight. For 08:00 to 16:30
     * with totalPause 0.5, the value passed to roundValue is 990 - 480 - 30 = 480; for 22:00 to
     * 06:00 it is (1440 - 1320) + 360 = 480, minus the pause.
     */
    public double computeWorkHours() {
        double last = cachedHours;
        if (endFrame.getTotalMinutes() - startFrame.getTotalMinutes() < 0) {
            cachedHours = PhotoDocumentation.roundValue((24 * 60 - startFrame.getTotalMinutes()) + endFrame.getTotalMinutes() - (totalPause * 60.0));
        } else {
            cachedHours = PhotoDocumentation.roundValue(endFrame.getTotalMinutes() - startFrame.getTotalMinutes() - (totalPause * 60.0));
        }
        if (computed) {
            if (last != cachedHours) {
                setDirty(true);
            }
        }
        computed = true;
        // The offset is added only when isOvernight is false, and an end of exactly 00:00 still
        // wraps above but counts as not overnight here.
        if (isOvernight()) {
            return PhotoDocumentation.round(cachedHours, 2);
        } else {
            return PhotoDocumentation.round(cachedHours + getSummerTimeOffset(), 2);
        }
    }

    public double computeEndHour() {
        return endFrame.getDecimalHours() + getSummerTimeOffset();
    }

    public double computeRemainingHours() {
        return 24.0 - startFrame.getDecimalHours();
    }

    /**
     * Returns computeWorkHours only for work type "le" in any letter case; otherwise 0.0.
     */
    public double computeVacationHours() {
        if (type.equalsIgnoreCase("le")) {
            return computeWorkHours();
        }
        return 0.0;
    }

    /**
     * Only a true value notifies observers, passing this entry.
     */
    public void setDirty(boolean value) {
        dirty = value;
        if (value)
            notifyObservers(this);
    }

    /**
     * Reacts to a BreakPeriod or a null argument; other objects are ignored. The kept totalPause
     * is roundValue of the raw minute sum over all breaks, replacing the loop's running total of
     * rounded durations, and the entry is always marked dirty. Calling getRoundedDuration on each
     * break also refreshes that break's cache.
     */
    @Override
    public void onResult(Object owner) {
        if (owner instanceof BreakPeriod || owner == null) {
            double sum = 0.0;
            totalPause = 0.0;
            for (final BreakPeriod period : breaks) {
                sum = sum + period.getDurationMinutes();
                totalPause += period.getRoundedDuration();
            }
            totalPause = PhotoDocumentation.roundValue(sum);
            setDirty(true);
        }
    }

    /**
     * The first branch runs only for an empty break list with automatic pause booking and pause
     * recording both on: each configured period lying fully inside the frame is copied in as a
     * break, numbered with the current list size. Otherwise, with pause recording on, the rounded
     * lengths of the fitting periods are added to totalPause. For a frame of 07:00 to 16:00, a
     * configured 12:00 to 12:30 fits because 12 >= 7 and 12.5 <= 16.
     */
    public void loadBreaks() {
        if (breaks.size() == 0 && AppState.getSettings().isAutoPausenBookingActive() && AppState.getSettings().isPausenzeitenErfassung()) {
            for (final BreakPeriod period : AppState.getSettings().getBreakPeriods()) {
                if (period.begin.getDecimalHours() >= startFrame.getDecimalHours() && period.end.getDecimalHours() <= endFrame.getDecimalHours()) {
                    if (AppState.getSettings().isAutoPausenBookingActive()) {
                        breaks.add(new BreakPeriod(breaks.size(), period.begin, period.end, 0));
                    } else if (totalPause == 0.0) {
                        totalPause = period.getRoundedDuration();
                    }
                }
            }
        } else {
            if (AppState.getSettings().isPausenzeitenErfassung()) {
                for (final BreakPeriod period : AppState.getSettings().getBreakPeriods()) {
                    if (period.begin.getDecimalHours() >= startFrame.getDecimalHours() && period.end.getDecimalHours() <= endFrame.getDecimalHours()) {
                        totalPause += period.getRoundedDuration();
                    }
                }
            }
        }
    }

    /**
     * True for a frame past midnight whose pause is below the end hour and whose end hour exceeds
     * the hours left before midnight: 20:00 to 06:00 with pause 0.5 gives 0.5 < 6 and 6 > 4, so
     * true.
     */
    public boolean isSplitShift() {
        if (endFrame.getDecimalHours() - startFrame.getDecimalHours() < 0 && totalPause < endFrame.getDecimalHours() && computeEndHour() > computeRemainingHours()) {
            return true;
        }
        return false;
    }

    /**
     * For an overnight frame only the end must be at least 3.0; otherwise the start must be at
     * least 2.0 and the end at least 3.0, so 01:00 to 09:00 is not a valid day.
     */
    public boolean isValidDay() {
        if (isOvernight()) {
            return endFrame.getDecimalHours() >= 3.0;
        } else {
            return startFrame.getDecimalHours() >= 2.0 && endFrame.getDecimalHours() >= 3.0;
        }
    }

    /**
     * An end of exactly 00:00 is not treated as overnight, even though it lies before the start.
     */
    public boolean isOvernight() {
        return (endFrame.getDecimalHours() - startFrame.getDecimalHours() < 0 && endFrame.getDecimalHours() != 0.00);
    }

    /**
     * True when the frame wraps and the pause exceeds the hours left before midnight: 22:00 to
     * 02:00 with pause 3 gives 3 > 2.
     */
    public boolean isLateEnd() {
        return (endFrame.getDecimalHours() - startFrame.getDecimalHours() < 0 && totalPause > 24.0 - startFrame.getDecimalHours());
    }

    /**
     * Meaningful only after computeBreakOffset; before that, cachedBreak is 0.0 and the whole
     * totalPause is returned.
     */
    public double getRemainingPause() {
        return totalPause - cachedBreak;
    }

    /**
     * Returns 0.0 for a split shift without touching cachedBreak. Otherwise it starts from
     * totalPause. In the late-end case it resets to 0.0, after which only the loop can raise it,
     * in steps of 5.0, while 24 minus the start plus the value stays below -10, stopping at 300.
     */
    public double computeBreakOffset() {
        if (isSplitShift()) {
            return 0.0;
        }
        cachedBreak = totalPause;
        if (isLateEnd()) {
            if (endFrame.getDecimalHours() > totalPause + 10) {
                cachedBreak = 0.0;
            } else {
                cachedBreak = 0.0;
                while (cachedBreak < 300) {
                    if (24 - startFrame.getDecimalHours() + cachedBreak < -10) {
                        cachedBreak = cachedBreak + 5.0d;
                    } else {
                        break;
                    }
                }
            }
        }
        return cachedBreak;
    }

    /**
     * An overnight entry, or a break that runs past midnight, always counts. Any other break must
     * lie within the frame, e.g. 12:00 to 12:30 inside 07:00 to 16:00.
     */
    public boolean overlapsBreak(BreakPeriod breakPeriod) {
        if (isOvernight())
            return true;
        if (!breakPeriod.isValidBreak()) {
            return breakPeriod.begin.getDecimalHours() >= startFrame.getDecimalHours() && breakPeriod.end.getDecimalHours() <= endFrame.getDecimalHours();
        }
        return true;
    }

    /**
     * Sorts breaks by begin hour and renumbers sequence from 0. Since sequence takes part in
     * BreakPeriod equality and hashing, breaks stored in hashed collections before sorting may no
     * longer be found afterwards.
     */
    public void sortBreaks() {
        Comparator<BreakPeriod> c = new Comparator<BreakPeriod>() {
            @Override
            public int compare(final BreakPeriod o1, final BreakPeriod o2) {
                return o1.begin.getDecimalHours().compareTo(o2.begin.getDecimalHours());
            }
        };
        Collections.sort(breaks, c);
        for (int i = 0; i < breaks.size(); i++) {
            BreakPeriod current = breaks.get(i);
            current.sequence = i;
        }
    }

    // The daylight saving checks below do not change the result; the offset is always 0.
    public double getSummerTimeOffset() {
        try {
            if (getOwner() != null) {
                if (getOwner().getClass().isInstance(EmployeeEntry.class)) {
                    EmployeeEntry aOwner = (EmployeeEntry) getOwner();
                    if (aOwner != null) {
                        if (aOwner.getOwner() != null) {
                            if (aOwner.getOwner().getClass().isInstance(HourRecording.class)) {
                                HourRecording aStunde = (HourRecording) aOwner.getOwner();
                                Calendar cal = new GregorianCalendar();
                                if (aStunde != null) {
                                    cal.setTime(aStunde.getRecordDateMidnight());
                                    if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && isValidDay()) {
                                        cal.add(Calendar.DAY_OF_YEAR, 1);
                                        Date next = cal.getTime();
                                        if (TimeZone.getDefault().inDaylightTime(aStunde.getRecordDateMidnight()) && !TimeZone.getDefault().inDaylightTime(next)) {
                                        /* Sommerzeit nach Winterzeit */
                                        } else {
                                            if (TimeZone.getDefault().inDaylightTime(aStunde.getRecordDateMidnight()) && TimeZone.getDefault().inDaylightTime(next)) {
                                            /* Sommerzeit nach Sommerzeit */
                                            }
                                        }
                                    } else {
                                        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && isValidDay()) {
                                            Date next = cal.getTime();
                                            if (TimeZone.getDefault().inDaylightTime(aStunde.getRecordDateMidnight()) && !TimeZone.getDefault().inDaylightTime(next)) {
                                            /* Winterzeit nach Sommerzeit */
                                            } else {
                                                if (!TimeZone.getDefault().inDaylightTime(aStunde.getRecordDateMidnight()) && TimeZone.getDefault().inDaylightTime(next)) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " SommerZeitOffset Calculation:" + e.getMessage());
        }
        return 0.0;
    }

    /**
     * Copies with position 0 and flags -1, copies the breaks with kind 0, and registers this entry
     * as an observer of the copy. Any exception is logged and null is returned.
     */
    @Override
    public PlanningEntry clone() {
        PlanningEntry rv = null;
        try {
            rv = new PlanningEntry(0, startFrame, endFrame, type, code, category, totalPause, shiftIndex, -1);
            for (final BreakPeriod br : breaks) {
                rv.breaks.add(new BreakPeriod(br.sequence, br.begin, br.end, 0));
            }
            rv.addObserver(this);
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " ,clone:" + e.getMessage());
        }
        return rv;
    }

    /**
     * Keeps position and flags and uses anIndex as shiftIndex; breaks are copied with kind -1. Any
     * exception is rethrown as CloneNotSupportedException without its cause.
     */
    public PlanningEntry copyWithIndex(int anIndex) throws CloneNotSupportedException {
        try {
            PlanningEntry rv = new PlanningEntry(position, startFrame, endFrame, type, code, category, totalPause, anIndex, flags);
            for (final BreakPeriod br : breaks) {
                rv.breaks.add(new BreakPeriod(br.sequence, br.begin, br.end, -1));
            }
            rv.addObserver(this);
            return rv;
        } catch (Exception e) {
            throw new CloneNotSupportedException();
        }
    }
}
