package app.model2;

import java.util.Date;

/**
 * A planning query for one device or vehicle (resourceId, from/to date) and, as a result, one planned
 * date range of that resource on a construction site (Planung_Geraet / Planung_Fahrer).
 */
public class FeatureQuery {
    public Date fromDate;
    public Date toDate;
    public int recorderId;
    public int siteCostCenterId;
    public int resourceId;
    public boolean vehicle;

    public FeatureQuery() {
    }

    /** A copy; a range copied from a single planned day ends on that day. */
    public FeatureQuery(FeatureQuery other) {
        this.fromDate = other.fromDate;
        // A missing end date makes the copy a one-day range, so toDate is set whenever the source
        // has a fromDate. The Date objects are shared with the source, not cloned.
        this.toDate = other.toDate != null ? other.toDate : other.fromDate;
        this.recorderId = other.recorderId;
        this.siteCostCenterId = other.siteCostCenterId;
        this.resourceId = other.resourceId;
        this.vehicle = other.vehicle;
    }
}
