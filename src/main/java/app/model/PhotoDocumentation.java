package app.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of hour values (work hours, breaks, performance hours).
 */
public class PhotoDocumentation {

    private PhotoDocumentation() {
    }

    /**
     * Converts minutes to hours, rounded to two decimals (e.g. 450 minutes = 7.5 hours, 20 minutes = 0.33 hours).
     * @param minutes a duration in minutes
     * @return the duration in hours
     */
    public static double roundValue(double minutes) {
        return round(minutes / 60.0, 2);
    }

    /**
     * Rounds half up to a number of decimals.
     * @param value    the value
     * @param decimals number of decimal places
     * @return the rounded value
     */
    public static double round(double value, int decimals) {
        // NaN and infinity are returned as they are; BigDecimal.valueOf would throw
        // NumberFormatException on them.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf uses the double's decimal string, so 2.675 rounds to 2.68 and not to 2.67.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
