/*
 * Keeps the time bookings for one device on a timesheet. The constructor loads the device and sets
 * its mode, hour limit, hourly flag and editability. The add, copy, assign and remove methods
 * build or change the entry list. Entry changes reach onResult, which recomputes the total and the
 * limit before notifying observers. The hourly flag and the mode decide the default times of new
 * entries and which sort runs after additions.
 */
package app.model2;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import state.AppState;
import app.model.ActivityHelper;
import app.model.ObservableValue;
import app.model.ResultCallback;
import app.model.ValueList;

/**
 * TimeEntry methods cast their owner to DeviceTimesheet, and assignWorker casts this sheet's own
 * owner to HourRecording, so both ownership links are expected to hold.
 */
@SuppressWarnings("unchecked")
public class DeviceTimesheet extends ObservableValue implements ResultCallback {
    //region Constructor
    public DeviceTimesheet(int deviceId, int slot){
        // The lists are created before the lookup, so the sheet stays usable with empty lists when
        // the device is missing or inactive. In that case label, mode, slot and schedule keep
        // their defaults.
        initLists();
        this.deviceId=deviceId;
        GeContent g=null;
        try {
            g = AppState.getDatabase().getDevice(deviceId);
            if(g!=null && g.active){
                label=g.description;
                mode=g.category;
                // A checked device moves its category up by seven, so category 1 or 2 becomes mode
                // 8 or 9, which TimeEntry.getWorkedHours counts as zero hours.
                if(g.checked) mode+=7;
                hourly=g.locked;
                maxHours = g.amount;

                // For a non-hourly device the limit is the larger of the device amount and the
                // stored device maximum; for example, amount 120 and stored 135 give 135.
                if (!hourly) {
                    double slotMax = AppState.getDatabase().getMaxDeviceHours(deviceId);
                    if (slotMax > maxHours) {
                        maxHours = slotMax;
                    }
                }
                locked=g.readOnly;
                schedule=AppState.getDatabase().getContainers(g,0);
                this.slot=slot;
            }
        }catch (Exception ex){
            // Any failure while loading is only logged, and the fields already set stay as they
            // are.
            Log.e("bau-mobil",TAG+"New Gerät:"+ex.getLocalizedMessage());
        }
    }
    //endregion

    //region Members
    private static final String TAG=DeviceTimesheet.class.getSimpleName()+",";
    //Zugehörige Erfassung
    public int pendingRecordId=-1;
    //Bestellerfassungs Identifizierung
    public int recordId=-1;
    //Geräteidentifizierung (Geräte oder Maschinenauftrag)
    public int deviceId=0;
    //Summe der gewählten Geräte
    public  double totalHours=0;
    //Für SaveCheck
    public Date lastChanged=new Date();
    //Bezug zu einem Sammelobjekt
    public int rowId=-1;
    //Abrechnungsmodus für Zeit
    public int mode=-1;
    //Maximal wählbare Stunde(n) für Zeiteingabe
    public double maxHours=0;
    //Beschreibung für Geräteerfassung
    private String label=null;
    //Kennzeichen für uneditierbar
    public boolean locked=false;
    //Zeitbuchungen
    public ValueList<TimeEntry> entries=null;
    //Anderes Buchungen
    public ValueList<ScheduleSlot> otherEntries=null;
    //Zeitliche Buchungen für die aktuelle Sitzung
    public ValueList<ProjectRef> schedule=null;
    //Slot im dem Preisunterbereich
    public int slot=0;
    //Kennzeichen für Anzeige in Stunden- oder Minuten
    public boolean hourly=false;
    public boolean hasContainers=false;
    //endregion

    //region Methods
    private void initLists(){
        // Both lists receive this sheet, and entries rely on it when they reach the sheet through
        // getOwner.
        entries = new ValueList<>(this);
        otherEntries = new ValueList<>(this);
    }
    /**
     * Only a TimeEntry sender triggers recalculation: the total is rebuilt from every entry's
     * worked hours, and the limit rises to the largest endHour. lastChanged is renewed only when
     * the total really changes, for example 3.0 to 3.5. Observers are notified for any sender,
     * even after a logged failure.
     */
    @Override
    public void onResult(Object sender) {
        try {
            if(sender instanceof TimeEntry) {
                double copy=totalHours;
                totalHours=0;
                for(TimeEntry i:entries) {
                    totalHours += i.getWorkedHours();
                    if(i.endHour>maxHours) maxHours=i.endHour;
                }
                if(copy!=totalHours)lastChanged=new Date();
            }
        }catch (Exception ex){
            Log.e("bau-mobil",TAG+"Stundenerfassung_Geraet:"+ex.getMessage());
        }
        notifyObservers(sender);
    }
    /**
     * Adds one entry. With an activity, this needs an assignment and no existing entry for that
     * activity; without one, it uses the assignment's cost center and the helper's work type.
     * Parent id 0 starts at the configured start time with zero length. Other parents get an hour
     * slot stacked by entry count, so with two entries the new one gets 10:00 to 11:00. Positive
     * parent ids seed both hour values from the stored device maximum, and negative ones set hours
     * to 1.
     */
    public void addEntry(Activity2 activity, ProjectRef projectRef, Assignment assignment, ActivityHelper activityHelper){
        app.model.TimeOfDay starttime =null;
        app.model.TimeOfDay endtime =null;
        app.model.TimeOfDay shiftTime =null;
        double maxEnd=0.0;
        double edgeBegin=0.0;
        // The entry id is the current count, so ids run 0, 1, 2 as long as nothing is removed in
        // between.
        int entryId=entries.size();
        if(activity!=null){
            if(assignment!=null && findEntry(activity.id)==null) {
                if (projectRef.parentId.intValue() == 0) {
                    starttime = AppState.getSettings().getStartTime();
                    endtime = starttime.clone();
                    shiftTime = new app.model.TimeOfDay(0, 0);
                }
                else {
                    starttime=new app.model.TimeOfDay(8+entries.size(),0);
                    endtime=new app.model.TimeOfDay(9+entries.size(),0);
                    shiftTime = new app.model.TimeOfDay(0, 0);
                    if (projectRef.parentId>0) {
                        maxEnd=AppState.getDatabase().getMaxDeviceHours(deviceId);
                    } else {
                        edgeBegin=1;
                    }
                }
                // This constructor keeps the stacked times only on hourly sheets and uses 8:00 to
                // 9:00 otherwise. The branch without an activity instead assigns the times after
                // construction, so they always apply there.
                TimeEntry result = new TimeEntry(entryId, activity.getCostCenter(), activity.workTypeKey, this, starttime, endtime, activity.id);
                result.breakTime=shiftTime;
                result.hours=edgeBegin;
                result.minHours =maxEnd;
                result.endHour=maxEnd;
                entries.add(result);

            }
        }
        else {
            if (projectRef.parentId.intValue() == 0) {
                starttime = AppState.getSettings().getStartTime();
                endtime = starttime.clone();
                shiftTime = new app.model.TimeOfDay(0, 0);
            }
            else {
                starttime=new app.model.TimeOfDay(8+entries.size(),0);
                endtime=new app.model.TimeOfDay(9+entries.size(),0);
                shiftTime = new app.model.TimeOfDay(0, 0);
                if (projectRef.parentId>0) {
                    maxEnd=AppState.getDatabase().getMaxDeviceHours(deviceId);
                } else {
                    edgeBegin=1;
                }
            }
            // Source id -1 marks an entry that is not tied to an activity; findEntry and
            // removeEntry match on this id.
            TimeEntry result1 = new TimeEntry(entryId, assignment.costCenter.clone(), activityHelper.getWorkTypeCode(), this, -1);
            result1.startTime=starttime;
            result1.endTime=endtime;
            result1.breakTime=shiftTime;
            result1.hours=edgeBegin;
            result1.minHours =maxEnd;
            result1.endHour=maxEnd;
            entries.add(result1);

        }
        // Hourly sheets sort with EntryComparator unless an entry runs overnight. Modes 1 and 2
        // sort by endHour, then minHours. All other modes keep insertion order.
        if (hourly) sortEntries();
        else {
            if (mode == 1 || mode == 2) {
                sortByTime();
            }
        }
    }
    /**
     * Copies bookings from another sheet. With an activity, only that activity's entry is copied,
     * and only if the source has it and this sheet lacks it. Without an activity, every source
     * entry is copied for its worker. For parent id 0, times, break and hours are taken over only
     * from an hourly source; otherwise the configured start time with zero length is used. Other
     * parents get stacked hour slots: ids above 10 seed the hour values from the device maximum,
     * and the others copy the manual flag and set hours to 1.
     */
    public void copyEntries(Activity2 activity, ProjectRef projectRef, DeviceTimesheet from, ActivityHelper activityHelper){
        app.model.TimeOfDay starttime =null;
        app.model.TimeOfDay endtime =null;
        app.model.TimeOfDay shiftTime =null;
        double maxEnd=0.0;
        double edgeBegin=0.0;
        boolean flagged=false;
        int entryId=entries.size();
        if(activity!=null){
            TimeEntry entry=from.findEntry(activity.id);
            if(entry!=null) {
                if (findEntry(activity.id) == null) {
                    if (projectRef.parentId.intValue() == 0) {
                        if (from.hourly){
                            starttime = entry.startTime.clone();
                            endtime= entry.endTime.clone();
                            shiftTime = entry.breakTime.clone();
                            edgeBegin=entry.hours;
                            maxEnd=0.0;
                        }
                        else {
                            starttime = AppState.getSettings().getStartTime();
                            endtime = starttime.clone();
                            shiftTime = new app.model.TimeOfDay(0, 0);
                        }
                    }
                    else {
                        starttime=new app.model.TimeOfDay(8+entries.size(),0);
                        endtime=new app.model.TimeOfDay(9+entries.size(),0);
                        shiftTime = new app.model.TimeOfDay(0, 0);
                        if (projectRef.parentId>10) {
                            maxEnd=AppState.getDatabase().getMaxDeviceHours(deviceId);
                        } else {
                            flagged=entry.manual;
                            edgeBegin=1;
                        }
                    }
                    TimeEntry result = new TimeEntry(entryId, activity.getCostCenter(), activity.workTypeKey, this, starttime, endtime, activity.id);
                    result.breakTime=shiftTime;
                    result.hours=edgeBegin;
                    result.manual=flagged;
                    result.minHours =maxEnd;
                    result.endHour=maxEnd;
                    entries.add(result);

                }
            }
        }
        else {
            for(TimeEntry i:from.entries) {
                if (projectRef.parentId.intValue() == 0) {
                    if (from.hourly){
                        starttime = i.startTime.clone();
                        endtime= i.endTime.clone();
                        shiftTime = i.breakTime.clone();
                        edgeBegin=i.hours;
                        maxEnd=0.0;
                    }
                    else {
                        starttime = AppState.getSettings().getStartTime();
                        endtime = starttime.clone();
                        shiftTime = new app.model.TimeOfDay(0, 0);
                    }
                }
                else {
                    starttime=new app.model.TimeOfDay(8+entries.size(),0);
                    endtime=new app.model.TimeOfDay(9+entries.size(),0);
                    shiftTime = new app.model.TimeOfDay(0, 0);
                    if (projectRef.parentId>10) {
                        maxEnd=AppState.getDatabase().getMaxDeviceHours(deviceId);
                    } else {
                        flagged=i.manual;
                        edgeBegin=1;
                    }
                }


                // Ids follow the growing list size, so copied entries continue the numbering after
                // the existing ones.
                TimeEntry result2 = new TimeEntry(entries.size(), i.worker.clone(), activityHelper.getWorkTypeCode(), this, -1);
                result2.startTime=starttime;
                result2.endTime=endtime;
                result2.manual=flagged;
                result2.breakTime=shiftTime;
                result2.hours=edgeBegin;
                result2.minHours =maxEnd;
                result2.endHour=maxEnd;
                entries.add(result2);
            }
        }
        if (hourly) sortEntries();
        else {
            if (mode == 1 || mode == 2) {
                sortByTime();
            }
        }
    }
    /**
     * Chooses a worker cost center and writes it onto entries that have no hours yet. The helper's
     * own cost center is used when its kind is BA and its work type label is not N. Otherwise the
     * owner's employees are scanned, stopping at the first active one that has a header work type
     * and a positive id. An empty sheet gets one new entry instead.
     */
    public void assignWorker(ActivityHelper helper){
        CostCenter cs=null;
        WorkType workType=AppState.getDatabase().getWorkType(helper.getWorkTypeCode());
        if(helper.getCostCenter().kind.equalsIgnoreCase("BA") && workType!=null && !workType.label.equalsIgnoreCase("N"))cs=AppState.getDatabase().getCostCenter(helper.getCostCenter().getId());
        if(cs==null) {
            // Here the owner has to be an HourRecording, because the cast fails for any other
            // owner.
            HourRecording hourRecording=(HourRecording) getOwner();
            for(Integer id:hourRecording.getTimesForEmployees()){
                cs= AppState.getDatabase().getCostCenter(id);
                if(cs.active){
                    workType=hourRecording.findHeaderForProject(id,true);
                    if(workType!=null && cs.getId()>0)break;
                }
            }
        }
        if(entries.size()>0) {
            for (TimeEntry j:entries) {
                if(j.getWorkedHours()==0){
                    // A zero-hour entry keeps an existing valid worker. It gets the chosen one
                    // only under work type label B; otherwise it gets a placeholder with id -1.
                    // Its trade name is replaced in either case.
                    if(cs!=null && workType!=null && workType.label.equals("B")) {
                        if(j.worker==null || j.worker.getId()<0)j.worker = cs;
                    }
                    else{
                        j.worker=new CostCenter(-1,"");
                    }
                    j.tradeName=helper.getWorkTypeCode();
                }
            }
        }else{
            // A null cost center is turned into the id -1 placeholder by the TimeEntry
            // constructor.
            entries.add(new TimeEntry(0,cs,helper.getWorkTypeCode(),this,-1));
        }

    }
    /**
     * Adds an entry for the activity unless one with its source id exists. The activity's start
     * and end replace the configured day times only when both are set. Sorting runs before the
     * check, so the list is reordered even when nothing is added, and a new entry is appended
     * after the sort.
     */
    public void addIfAbsent(Activity2 activity){
        app.model.TimeOfDay starttime = AppState.getSettings().getStartTime();
        app.model.TimeOfDay endtime = AppState.getSettings().getEndTime();
        if(activity.start!=null && activity.end!=null){
            starttime=activity.start;
            endtime=activity.end;
        }
        if (hourly) sortEntries();
        else {
            if (mode == 1 || mode == 2) {
                sortByTime();
            }
        }
        if(entries.size()>0) {
            TimeEntry last = entries.get(entries.size()-1);
            for (TimeEntry i:entries) {
                if(i.sourceId == activity.id) return;
            }
        }
        TimeEntry result = new TimeEntry(entries.size(), activity.getCostCenter(), activity.workTypeKey, this, starttime, endtime,activity.id);
        entries.add(result);
    }
    public double getMaxHours() {
        return maxHours;
    }
    /**
     * Removes only the first entry whose source id matches. It returns true only when that removal
     * leaves the list empty, so false means either not found or entries remain.
     */
    public boolean removeEntry(Activity2 activity){
        int position=-1;
        boolean emptied=false;
        if(entries.size()>0) for(int i=0;i<entries.size();i++) if (entries.get(i).sourceId==activity.id) {
            position=i;
            break;
        }
        if(position>=0) {
            entries.remove(position);
            if(entries.size()==0) emptied=true;
        }
        return emptied;
    }
    /**
     * Sorting is skipped entirely when any entry runs past midnight, leaving the order unchanged.
     */
    public void sortEntries(){
        for(TimeEntry i:entries){
            if(i.isOvernight()) return;
        }
        Collections.sort(entries,new app.model.EntryComparator(null));
    }
    public void sortByTime(){
        // Sorts ascending by endHour, with ties decided by minHours; for example, (endHour 5,
        // minHours 2) comes before (5, 3), which comes before (6, 0).
        Comparator<TimeEntry> c = new Comparator<TimeEntry>(){
            @Override
            public int compare(TimeEntry o1, TimeEntry o2) {
                double a =o1.endHour;
                double b =o2.endHour;
                if(a==b){
                    a=o1.minHours;
                    b=o2.minHours;
                    return Double.valueOf(a).compareTo(b);
                }
                else return Double.valueOf(a).compareTo(b);
            }
        };
        Collections.sort(entries,c);
    }
    /**
     * Linear search that returns the first entry with the given source id, or null. Entries
     * without an activity carry -1, so a search for -1 finds the first of them.
     */
    public TimeEntry findEntry(int sourceId){
        for(TimeEntry i:entries) if(i.sourceId==sourceId) return i;
        return null;
    }
    public String getLabel() {
        return label==null?"":label;
    }
    /**
     * Unlike the constructor, this takes the larger of the device amount and the stored maximum
     * whatever the hourly flag is. It also drops any raise that entries had made to the limit.
     */
    public void refreshMaxHours() {
        maxHours=AppState.getDatabase().getDevice(deviceId).amount;
        double slotMax = AppState.getDatabase().getMaxDeviceHours(deviceId);
        if (slotMax > maxHours) {
            maxHours = slotMax;
        }
    }
    //endregion
}
