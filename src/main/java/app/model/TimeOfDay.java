package app.model;

import java.util.Locale;

/**
 * A time of day or a duration in hours and minutes (e.g. the working-time start 8:00, a break, a block's end).
 */
public class TimeOfDay implements Cloneable {

    private int hour;
    private int minute;

    public TimeOfDay(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * @param hours decimal hours, e.g. 7.5 for 7:30; minutes are rounded to the nearest minute
     */
    public TimeOfDay(double hours) {
        // Rounded to whole minutes first, so 7.999 hours gives 8:00 and not 7:60.
        int totalMinutes = (int) Math.round(hours * 60.0);
        this.hour = totalMinutes / 60;
        this.minute = totalMinutes % 60;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * @return hours and minutes as minutes since midnight (or as minutes of the duration)
     */
    public int getTotalMinutes() {
        // The fields are not normalised: minute 75 just adds 75.
        return hour * 60 + minute;
    }

    /**
     * @return the time as decimal hours, e.g. 7.5 for 7:30
     */
    public Double getDecimalHours() {
        // e.g. 7:20 gives 7.333…, unrounded.
        return Double.valueOf(hour + minute / 60.0);
    }

    @Override
    public TimeOfDay clone() {
        return new TimeOfDay(hour, minute);
    }

    /**
     * @return the time as "HH:mm"
     */
    @Override
    public String toString() {
        // Hours above 23 print as they are, e.g. 25:05 for a duration.
        return String.format(Locale.GERMANY, "%02d:%02d", hour, minute);
    }
}
