package app.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A calendar week (Monday to Sunday) of a week choice; two items are equal when they are the same week.
 */
public class DateItem2 {

    private final Date fromDate;
    private final Date toDate;
    private final int week;

    /**
     * @param date any day of the week
     */
    public DateItem2(Date date) {
        // German locale: weeks start on Monday, and week 1 is the first with at least four days,
        // so WEEK_OF_YEAR is the German KW.
        Calendar cal = Calendar.getInstance(Locale.GERMANY);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Guards that the week start is never after the given day.
        if (cal.getTime().after(date)) {
            cal.add(Calendar.DAY_OF_YEAR, -7);
        }
        this.week = cal.get(Calendar.WEEK_OF_YEAR);
        this.fromDate = cal.getTime();
        // Sunday is Monday plus six days; adding days keeps the wall-clock time across a
        // daylight-saving change.
        cal.add(Calendar.DAY_OF_YEAR, 6);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // Milliseconds stay 0, so the end is 23:59:59.000.
        this.toDate = cal.getTime();
    }

    /**
     * @return Monday 0:00 of the week
     */
    public Date getFromDate() {
        return fromDate;
    }

    /**
     * @return Sunday 23:59:59 of the week
     */
    public Date getToDate() {
        return toDate;
    }

    /**
     * @return e.g. "KW 12: 18.03. - 24.03.2024"
     */
    public String getLabel() {
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
        SimpleDateFormat full = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        // e.g. a Monday 18.03.2024 gives "KW 12: 18.03. - 24.03.2024".
        return "KW " + week + ": " + day.format(fromDate) + " - " + full.format(toDate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DateItem2)) {
            return false;
        }
        // Equality and hash use only the Monday at midnight, which is the same for every day of
        // one week.
        return fromDate.equals(((DateItem2) o).fromDate);
    }

    @Override
    public int hashCode() {
        return fromDate.hashCode();
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
