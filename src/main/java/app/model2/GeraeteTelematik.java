package app.model2;

import java.util.Date;

/**
 * Telematics values of a device (getGeraeteTelematik): kilometre and operating-hour counters at the
 * first (low) and last (high) reading of the day, fuel level and runtime. A value the server does not send stays null.
 */
public class GeraeteTelematik {
    public Double startKm;
    public Double endKm;
    public Double startHours;
    public Double endHours;
    public Double fullPercent;
    public Double runtimeHours;
    public Date dateTimeLow;
    public Date dateTimeHigh;
}
