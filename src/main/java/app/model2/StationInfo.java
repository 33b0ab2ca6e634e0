/*
 * Cost center subtype with date, city, zone and label; every constructor passes "FA" as the second
 * CostCenter argument. Its text form orders number and name according to a settings switch.
 */
package app.model2;

import state.AppState;

import java.util.Date;

public class StationInfo extends CostCenter {

    public Date date;
    public String city;
    public String zone;
    public String label;

    public StationInfo() {
        super(-1, "FA");
    }

    /**
     * Builds a new StationInfo from the current fields; label is not carried over.
     */
    @Override
    public CostCenter clone() {
        return new StationInfo(getId(), name, date, zone, city, code, enabled);
    }

    /**
     * getDisplayName comes first when sorting by number is on; otherwise the name comes first.
     */
    @Override
    public String toString() {
        if (AppState.getSettings().isSortGeraetByNumber()) {
            return getDisplayName() + ", " + name;
        } else {
            return name + ", " + getDisplayName();
        }
    }

    public StationInfo(Integer anId, String aName, Date aDateFrom, String aZone, String aCity, String code, boolean enabled) {
        super(anId, "FA");
        name = aName;
        date = aDateFrom;
        city = aCity;
        zone = aZone;
        this.code = code;
        this.enabled = enabled;
    }

    public StationInfo(Integer anId, String aName) {
        super(anId, "FA");
        this.name = aName;
    }
}
