/*
 * Plain mutable record of a trip: id, version, several dates, label, reference, approval, archive
 * and lock flags, hours and minutes fields, and a note.
 */
package app.model2;

import java.util.Date;

public class TripRecord {
    public int id;
    public int version;
    public Date closedDate;
    public Date reviewDate;
    public String label;
    public String reference;
    public boolean approved;
    public boolean archived;
    public boolean locked;
    public Date startDate;
    public Date endDate;
    public int hours;
    public int minutes;
    public String note;
}
