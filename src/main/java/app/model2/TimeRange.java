/*
 * Plain holder for a titled time range with start and end hour and minute, a note and a recurring
 * flag.
 */
package app.model2;

public class TimeRange {
    public String title = "";
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public String note = "";
    public boolean recurring;
}
