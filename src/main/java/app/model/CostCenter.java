package app.model;

import app.model2.WorkType;

/**
 * A cost centre of a recording as a group of its lists (summary tabs, day report): the cost centre, optionally one
 * work type of it, the earliest start and latest end booked to it, and the remark of the day.
 * Two groups are equal when cost centre and work type are equal. Groups sort by the time of day they start
 * (the order of the day), groups without a start time (vehicles, devices booked by the day, allowances) last.
 */
public class CostCenter extends app.model2.CostCenter implements Comparable<CostCenter> {

    private WorkType workType;
    private TimeOfDay start = null;
    private TimeOfDay end = null;
    private String remark = null;

    /**
     * @param costCenter the cost centre (null for an unknown one)
     * @param workType   the work type of the group, or null for all work types
     */
    public CostCenter(app.model2.CostCenter costCenter, WorkType workType) {
        // An unknown cost centre becomes id -1 with empty names, so the super constructor always
        // gets an object and getNumber gives "-1".
        super(costCenter != null ? costCenter : new app.model2.CostCenter(-1, "", ""));
        if (costCenter != null) {
            this.displayName = costCenter.displayName;
            this.shortName = costCenter.shortName;
        }
        this.workType = workType;
    }

    public WorkType getWorkType() {
        return workType;
    }

    public void setWorkType(WorkType workType) {
        this.workType = workType;
    }

    /**
     * @return the key of the group's work type (e.g. "Le"), or null for a group of all work types
     */
    public String getCode() {
        return workType != null ? workType.key : null;
    }

    public TimeOfDay getStart() {
        return start;
    }

    public void setStart(TimeOfDay start) {
        this.start = start;
    }

    public TimeOfDay getEnd() {
        return end;
    }

    public void setEnd(TimeOfDay end) {
        this.end = end;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * @return the cost centre's number as shown in the lists
     */
    public String getNumber() {
        return String.valueOf(getId());
    }

    /**
     * Ordering looks only at the start, so it is not consistent with equals: two different groups
     * with the same start compare as 0.
     */
    @Override
    public int compareTo(CostCenter other) {
        if (start == null || other.start == null) {
            // A missing start sorts after any set start; two missing starts compare as equal and
            // keep their order in a stable sort.
            return start != null ? -1 : (other.start != null ? 1 : 0);
        }
        // Compares minutes since midnight, e.g. 7:30 (450) before 8:00 (480).
        return Integer.compare(start.getTotalMinutes(), other.start.getTotalMinutes());
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        WorkType other = ((CostCenter) obj).workType;
        // A null work type equals only another null one, so a group of all work types differs from
        // every single-type group.
        return workType == null ? other == null : workType.equals(other);
    }

    @Override
    public int hashCode() {
        // Equal groups give equal hashes; a null work type counts as 0.
        return super.hashCode() * 31 + (workType == null ? 0 : workType.hashCode());
    }
}
