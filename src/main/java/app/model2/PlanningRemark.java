/*
 * Holds a remark for an activity: text, note and rate, a position, and length limits defaulting to
 * 20 and 15, plus identifiers.
 */
package app.model2;

import app.model.ObservableValue;

import java.util.Date;

public class PlanningRemark extends ObservableValue {

    public int recordId = -1;
    public int groupId = -1;
    public Date date = new Date();
    public int activityId = -1;

    public int position = -1;

    public int maxLength = 20;
    public int defaultLength = 15;

    public String text = "";
    public String note = "";
    public double rate = 0.0;

    public int flags = -1;

    /**
     * Takes activityId from the activity's costCenterId and flags from its id.
     */
    public PlanningRemark(Activity2 act) {
        super();
        activityId = act.costCenterId;
        flags = act.id;
    }

    public PlanningRemark(int anActivityId) {
        super();
        activityId = anActivityId;
    }

    public PlanningRemark(int anActivityId, int aPosition, int aLength, int aDefLength, String aText, double aRate, int aFlags) {
        super();
        activityId = anActivityId;
        position = aPosition;
        maxLength = aLength;
        defaultLength = aDefLength;
        text = aText;
        rate = aRate;
        flags = aFlags;
    }
}
