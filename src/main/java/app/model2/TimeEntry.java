/*
 * Models one time booking of a worker on a device sheet. It holds start, end and break times, an
 * hour range used by the non-hourly modes, and keys that link it to its device and source
 * activity. Constructors seed the times from settings or fixed one-hour slots, based on the
 * owner's hourly flag and mode, and getWorkedHours applies the same rules. Further helpers handle
 * spans past midnight and moving the break or end.
 */
package app.model2;

import android.util.Log;

import state.AppState;
import app.model.ActivityHelper;
import app.model.ObservableValue;

public class TimeEntry extends ObservableValue {
    private static final String TAG = "l1";
    /**
     * Takes part in equals and hashCode together with entryId and deviceId.
     */
    public int extraKey = -1;
    public boolean manual = false, flagged = false;
    public int entryId=0, orderIndex=-1;
    /**
     * In modes 1 and 2 the worked amount is endHour minus minHours, while on hourly sheets
     * getWorkedHours overwrites hours with the clock span.
     */
    public double hours = 0.0,minHours,endHour;
    public CostCenter worker;
    public String tradeName;
    public app.model.TimeOfDay  breakTime =new app.model.TimeOfDay(0,0);
    public app.model.TimeOfDay startTime;
    public app.model.TimeOfDay endTime;
    public int shiftCount =0;
    public int deviceId=-1,sourceId=-1;
    public int deviceRecordId = -1;  // ID_Erfassung_Geraet: the device row of the timesheet
    /**
     * Cached by computeBreak and read by getRemaining.
     */
    private double breakHours = 0.0;
    private boolean calculated = false;

    //region Constructor
    public TimeEntry(int entryId, CostCenter worker, String tradeName, DeviceTimesheet owner, int sourceId) {
        this.entryId = entryId;
        this.tradeName = tradeName;
        if (worker != null) this.worker=worker;
        else this.worker=new CostCenter(-1,"");
        if(owner!=null){
            if(owner.hourly){
                app.model.TimeOfDay presetTime = AppState.getSettings().getStartTime();
                startTime = new app.model.TimeOfDay(presetTime.getHour(), presetTime.getMinute());
                presetTime = AppState.getSettings().getEndTime();
                this.endTime = new app.model.TimeOfDay(presetTime.getHour(), presetTime.getMinute());
            }
            else{
                if(owner.mode==1 || owner.mode==2){
                    minHours=owner.maxHours;
                    endHour=minHours;
                }
                this.startTime =new app.model.TimeOfDay(8,0);
                this.endTime =new app.model.TimeOfDay(9,0);
            }
        }
        this.sourceId=sourceId;
        deviceId=owner.deviceId;
    };

    /**
     * Looks the owner up through getOwner instead of taking it as a parameter. For a non-hourly
     * owner the end becomes the full hour after the start hour; for example, start 7:30 gives end
     * 8:00.
     */
    public TimeEntry(int entryId, app.model.TimeOfDay start, app.model.TimeOfDay end, app.model.TimeOfDay shift, ActivityHelper helper, int device, int rest, int sourceId) {
        this.entryId = entryId;
        this.tradeName = helper.getWorkTypeCode();
        this.worker = helper.getCostCenter();
        this.startTime = start.clone();
        this.endTime = end.clone();
        this.breakTime = shift.clone();
        deviceId = device;
        notifyObservers(this);
        shiftCount = rest;
        this.sourceId = sourceId;
        DeviceTimesheet owner = null;
        if(getOwner()!=null)
            owner = (DeviceTimesheet) getOwner();
        if(owner!=null){
            if(!owner.hourly){
                if(owner.mode==1 || owner.mode==2){
                    minHours=owner.maxHours;
                    endHour=minHours;
                }
                this.endTime =new app.model.TimeOfDay(startTime.getHour() +1,0);
            }
        }
    };

    /**
     * With a null owner, as in clone, the given times stay as they are. A non-hourly owner moves
     * the end to the full hour after the start hour.
     */
    public TimeEntry(int entryId, app.model.TimeOfDay start, app.model.TimeOfDay end, app.model.TimeOfDay shift, ActivityHelper helper, int device, int rest, DeviceTimesheet owner, int sourceId) {
        this.entryId = entryId;
        this.tradeName = helper.getWorkTypeCode();
        this.worker = helper.getCostCenter();
        this.startTime = start.clone();
        this.endTime = end.clone();
        this.breakTime = shift.clone();
        deviceId = device;
        notifyObservers(this);
        shiftCount = rest;
        this.sourceId = sourceId;
        if(owner!=null){
            if(!owner.hourly){
                if(owner.mode==1 || owner.mode==2){
                    minHours=owner.maxHours;
                    endHour=minHours;
                }
                this.endTime =new app.model.TimeOfDay(startTime.getHour() +1,0);
            }
        }
    };
    /**
     * The given start and end apply only to hourly owners. Non-hourly owners always get 8:00 to
     * 9:00.
     */
    public TimeEntry(int entryId, CostCenter worker, String tradeName, DeviceTimesheet owner, app.model.TimeOfDay start, app.model.TimeOfDay end, int sourceId) {
        this.entryId = entryId;
        this.tradeName = tradeName;
        if (worker != null) this.worker=worker;
        else this.worker=new CostCenter(-1,"");
        if(owner!=null){
            if(owner.hourly){
                this.startTime = start.clone();
                this.endTime = end.clone();
            }
            else{
                if(owner.mode==1 || owner.mode==2){
                    minHours=owner.maxHours;
                    endHour=minHours;
                }
                this.startTime =new app.model.TimeOfDay(8,0);
                this.endTime =new app.model.TimeOfDay(9,0);
            }
        }
        this.sourceId=sourceId;
        deviceId=owner.deviceId;
    };
    //endregion

    //region Methods
    @Override
    public boolean equals(Object obj) {
        // Entries are equal when entryId, deviceId and extraKey match; times, worker and source id
        // are ignored.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeEntry other = (TimeEntry) obj;
        if (entryId != other.entryId)
            return false;
        if(deviceId!=other.deviceId) return false;
        if(extraKey!=other.extraKey) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal entries get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + entryId;
        result = prime * result + deviceId;
        result = prime * result + extraKey;
        return result;
    }

    /**
     * True only for an hourly owner when the end lies before the start, as in 22:00 to 06:00. An
     * end of 0:00 counts as end of day, not overnight.
     */
    public boolean isOvernight() {
        return ((DeviceTimesheet) getOwner()).hourly && this.endTime.getDecimalHours() != 0 && (this.endTime.getDecimalHours() - this.startTime.getDecimalHours()) < 0.0;
    }
    /**
     * True when the end is before the start and the break is longer than the hours left to
     * midnight; for example, start 20:00, end 04:00 and break 5:00 exceed the 4 hours left.
     */
    public boolean hasBreak() {
        return (this.endTime.getDecimalHours() - this.startTime.getDecimalHours()) < 0.0 && this.breakTime.getDecimalHours() > 24 - this.startTime.getDecimalHours();
    }
    /**
     * The break hours not counted by the last computeBreak call; before any call this is the full
     * break.
     */
    public double getRemaining() {
        return (this.breakTime.getDecimalHours() - this.breakHours);
    }
    /**
     * Defaults to the full break. For a break that crosses midnight, the counted part is 0 when
     * the end is at or past the break value, otherwise the hours up to midnight. For example,
     * start 20:00, end 04:00 and break 5:00 count 4 hours, leaving 1 for getRemaining.
     */
    public double computeBreak() {
        this.breakHours = this.breakTime.getDecimalHours();
        if (this.hasBreak()) {
            if(this.endTime.getDecimalHours()>=this.breakTime.getDecimalHours())this.breakHours =0.0;
            else this.breakHours=24-this.startTime.getDecimalHours();
        }
        return this.breakHours;
    }
    /**
     * Splits the delta into whole hours and leftover minutes; 1.5 adds 30 minutes and 1 hour.
     * Wrapping past 59 minutes is left to setMinute.
     */
    public void shiftBreak(double deltaHours) {
        breakTime.setMinute(breakTime.getMinute()+(int)((deltaHours*60)%60));
        breakTime.setHour(breakTime.getHour() +(int)deltaHours);
    }
    /**
     * Uses the same split as shiftBreak, applied to the end time.
     */
    public void shiftEnd(double deltaHours) {
        endTime.setMinute(endTime.getMinute()+(int)((deltaHours*60)%60));
        endTime.setHour(endTime.getHour() +(int)deltaHours);
    }
    @Override
    public TimeEntry clone() {
        TimeEntry c = null;
        try {
            // The copy gets entry id 0, source id -1 and no owner, so only the times, worker,
            // device and shift count carry over. A failure is logged and yields null.
            c = new TimeEntry(0, this.startTime, this.endTime, this.breakTime, new ActivityHelper(this.worker),this.deviceId,this.shiftCount,null,-1);
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " ," + e.getMessage());
        }
        return c;
    }
    public TimeEntry copyWithRank(int deviceId) throws CloneNotSupportedException {
        try {
            // Keeps entryId, source id and the manual flag but takes the given device id. Any
            // failure is rethrown as CloneNotSupportedException.
            TimeEntry result = new TimeEntry(this.entryId, this.startTime, this.endTime, this.breakTime, new ActivityHelper(this.worker),deviceId,this.shiftCount,sourceId);
            result.manual = manual;
            return result;
        } catch (Exception e) {
            throw new CloneNotSupportedException();
        }
    }
    /**
     * This entry's equal share of the owner's entries; for example, 4 entries give 0.25. If the
     * owner lookup fails, this is logged and 1.0 is returned.
     */
    public double getShare() {
        double result = 1.0;
        int size;
        DeviceTimesheet owner;
        try {
            owner = (DeviceTimesheet) this.getOwner();
            size = owner.entries.size();
            result = 1.0 / (double) size;
        } catch (Exception e) {
            Log.e("bau-mobil","getAT:"+e.getLocalizedMessage());
        }
        return result;
    }
    public double getEnd(){return this.endTime.getDecimalHours();}
    /**
     * Hours from the start to midnight; for example, start 17:30 gives 6.5.
     */
    public double getHoursLeft(){return 24 - this.startTime.getDecimalHours();}
    /**
     * Modes 1 and 2 count endHour minus minHours and raise the owner's limit as a side effect.
     * Modes 8 and 9 count 0, and other non-hourly modes count 1. Hourly entries store the span
     * minus the break, wrapping past midnight; 22:00 to 06:00 with a 0:30 break gives 2 + 6 - 0.5
     * = 7.5. Without an owner the stored hours value is returned.
     */
    public double getWorkedHours() {
        DeviceTimesheet owner =null;
        if(this.getOwner()!=null)
            owner=(DeviceTimesheet) this.getOwner();
        if (owner!=null) {
            if (!owner.hourly){
                if(owner.mode==1 || owner.mode==2) {
                    if (this.endHour > owner.maxHours) {
                        owner.maxHours = this.endHour;
                    }
                    return this.endHour-minHours;
                }
                else{
                    if (owner.mode == 8 || owner.mode == 9) return 0.0;
                    else return 1.0;
                }
            } else if(this.startTime != null && this.endTime != null) {
                hours = (this.endTime.getDecimalHours() - this.startTime.getDecimalHours()) < 0.0 ? 24 - this.startTime.getDecimalHours() + this.endTime.getDecimalHours() - this.breakTime.getDecimalHours() : this.endTime.getDecimalHours() - this.startTime.getDecimalHours() - this.breakTime.getDecimalHours();
            }
        }
        return hours;
    }
    //endregion

}
