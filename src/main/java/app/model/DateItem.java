package app.model;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * A month of a month choice (report of a month): key "yyyy-MM", month name and year.
 */
public class DateItem {

    private final int year;
    private final int month;

    /**
     * @param year  the year, e.g. 2024
     * @param month the month, 1 = January
     */
    public DateItem(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    /**
     * @return the month, 1 = January
     */
    public int getMonth() {
        return month;
    }

    /**
     * @return the month as "yyyy-MM", the form the report server takes
     */
    public String getKey() {
        // Locale.ROOT keeps the digits ASCII whatever the device language, e.g. 2024 and 3 give
        // "2024-03".
        return String.format(Locale.ROOT, "%04d-%02d", year, month);
    }

    /**
     * @return the month's name in the device language
     */
    public String getName() {
        // getMonths is zero-based, hence month - 1; a month below 1 throws.
        return new DateFormatSymbols(Locale.getDefault()).getMonths()[month - 1];
    }

    /**
     * @return the year shown under the month's name
     */
    public int getValue() {
        return year;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
