/*
 * Holds one timesheet row: a start date, minute counts, a level, optional start and end times, a
 * label and a list of child rows. It formats the date for display and decides through isCountable
 * whether the row counts. The three constructors fill different subsets: the label, the extra
 * minutes, or the times plus a flagged marker derived from OwnCount. Only flagged, uuid,
 * extraMinutes, duration and adapter can be changed after construction.
 */
package app.model2;

import android.widget.Adapter;

import app.model.TimeOfDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class TimesheetRecord {

    /**
     * Defaults to -1; the value 0 gets special handling in isCountable.
     */
    private int id = -1;
    private int duration = 0;
    private int extraMinutes = 0;
    private Date startDate = null;
    private Date endDate = null;
    private int workedMinutes = 0;
    private int level = -1;
    private TimeOfDay startTime = null;
    private TimeOfDay endTime = null;
    private boolean flagged = false;
    private UUID uuid = null;
    private String label = null;
    /**
     * Child rows. isCountable checks whether this list is empty for a record with id 0.
     */
    public ArrayList<TimesheetRecord> children =  new ArrayList<TimesheetRecord>();
    private Adapter adapter = null;


    public Adapter getAdapter() {
        return adapter;
    }

    public int getWorkedMinutes() {
        return workedMinutes;
    }

    public Date getStartDate() {
        return startDate;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getId() {
        return id;
    }

    public int getExtraMinutes() {
        return extraMinutes;
    }

    /**
     * Returns "" rather than null when no time is set, and the same holds for getEndTimeText.
     */
    public String getStartTimeText() {
        if (startTime != null)
            return startTime.toString();
        return "";
    }

    public String getEndTimeText() {
        if (endTime != null)
            return endTime.toString();
        return "";
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Returns the same duration field as getDuration.
     */
    public int getTotalDuration() {
        return duration;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Formats as day.month.year in the default locale, or "" without a start date;
     * getShortDateText drops the year.
     */
    public String getStartDateText() {
        String result = "";
        if (startDate != null)
            result = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(startDate);
        return result;
    }

    public int getLevel() {
        return level;
    }

    public String getLabel() {
        return label;
    }

    public String getShortDateText() {
        String result = "";
        if (startDate != null)
            result = new SimpleDateFormat("dd.MM", Locale.getDefault()).format(startDate);
        return result;
    }

    /**
     * A record with id 0 counts only when it has children; any other record counts when flagged.
     * For example, id 0 with two children counts, and id 5 unflagged does not.
     */
    public boolean isCountable() {
        if ( id == 0 ) {
            return ( children.size() > 0 ? true : false);
        } else {
            return flagged;
        }
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
    public void setExtraMinutes(int extraMinutes) {
        this.extraMinutes = extraMinutes;
    }

    /**
     * Shows the abbreviated weekday and the full date in the default locale, or Object's default
     * text when startDate is null.
     */
    @Override
    public String toString() {
        String result =  super.toString();
        if (startDate != null)
            result = new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault()).format(startDate);
        return result;
    }

    /** Writes the day report line of a transmitted day (date, record, recorder) to the log. */
    public void printReport() {
        android.util.Log.i("bau-mobil", "Tagesreport " + getStartDateText() + " ID:" + id + " Erfasser:" + workedMinutes
                + (flagged ? " (Auftrag)" : ""));
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Sets the label; the times, extra minutes and flagged keep their defaults.
     */
    public TimesheetRecord(int id, Date startDate, int level, int workedMinutes, int duration, String lebel){
        this.id = id;
        this.startDate = startDate;
        this.duration = duration;
        this.workedMinutes = workedMinutes;
        this.level = level;
        this.label = lebel;
    }

    /**
     * Sets extra minutes; the label and times stay null.
     */
    public TimesheetRecord(int id, Date startDate, int level, int worked, int duration,  int extra){
        this.id = id;
        this.startDate = startDate;
        this.duration = duration;
        this.workedMinutes = worked;
        this.level = level;
        this.extraMinutes = extra;
    }
    /**
     * flagged is derived from OwnCount: 0 or less gives false, while 2 gives true.
     */
    public TimesheetRecord(int id, Date startDate, int level, int worked, int duration, TimeOfDay Stime, TimeOfDay Etime, int OwnCount){
        this.id = id;
        this.startDate = startDate;
        this.duration = duration;
        this.workedMinutes = worked;
        this.level = level;
        this.endTime = Stime;
        this.startTime = Etime;
        this.flagged = (OwnCount > 0);
    }
}
