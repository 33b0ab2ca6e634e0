/*
 * Keeps one employee's list of PlanningEntry work items, totals their hours and passes change
 * notifications on. The constructor reads the employee name from the database, registers this
 * object as listener of workItems, and subscribes the given HourRecording as observer.
 * applyTimeRecord and applyActivity add or reshape items depending on the isAuftragbezogen
 * setting. Items they create while that setting is on are observed by this object, so a change in
 * one of them reaches onResult, which recomputes totalHours and forwards the event. computeHours
 * walks the items against the configured daily limits and returns a pair of summed and extra
 * hours.
 */
package app.model2;

import android.util.Log;

import app.model.ActivityHelper;
import app.model.ObservableValue;
import app.model.ResultCallback;
import app.model.TimeOfDay;
import app.model.ValueList;
import app.model.WeightValue;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import state.AppState;

public class EmployeeEntry extends ObservableValue implements ResultCallback {

    /**
     * Prefix for every log message of this class: the simple class name followed by a comma.
     */
    private static final String logTag = EmployeeEntry.class.getSimpleName() + ",";

    /**
     * Both start at -1 and take part in equals and hashCode together with the other scalar fields.
     */
    public int rowId = -1;
    public int sequence = -1;
    public int employeeId = 0;
    /**
     * Set to the construction time. Because equals compares it, two entries built from the same
     * data at different moments are unequal unless this field is overwritten.
     */
    public Date lastChange = new Date();
    public int mode = -1;
    /**
     * Recomputed in onResult as the sum of computeWorkHours over workItems whenever a
     * PlanningEntry reports. It stays 0 until then, and applyTimeRecord and applyActivity do not
     * update it themselves.
     */
    public double totalHours = 0;
    public double overtimeHours = 0;
    public String employeeName = "";
    /**
     * Ordered list of this employee's work items, created with this entry passed in; the
     * constructor also adds this object as its listener.
     */
    public ValueList<PlanningEntry> workItems = new ValueList<PlanningEntry>(this);
    public ValueList<Zulagenerfassung> absences = new ValueList<Zulagenerfassung>(this);
    public ValueList<ShiftSegment> observers2 = new ValueList<ShiftSegment>(this);

    public EmployeeEntry(int employeeId, HourRecording listener) {

        this.employeeId = employeeId;
        try {
            // Any failure here is caught and logged, and employeeName keeps its initial value.
            // This covers an exception from the database and also a null result from getEmployee,
            // which makes getName throw.
            employeeName = AppState.getDatabase().getEmployee(this.employeeId).getName();
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + "New Mitarbeiter:" + e.getLocalizedMessage());
        }

        workItems.addListener(this);

        // A null listener is allowed; clone relies on this to build a copy without an observer.
        if (listener != null)
            addObserver(listener);
    }

    /**
     * Returns true only when three things hold: the owner is an HourRecording, the site has both
     * from and until set, and doc lies in that range with both ends included. A doc equal to from
     * or to until counts as active. Any exception, such as one from a null site, is logged and
     * yields false.
     */
    private boolean isSiteActive(PlanningEntry workDay, Building site, Date doc) {
        try {

            if (this.getOwner()!= null && this.getOwner() instanceof HourRecording) {

                HourRecording recording = ((HourRecording)this.getOwner());

                if (site.until != null && site.from != null) {
                    if (site.from.compareTo(doc) <= 0) {
                        if(site.until.compareTo(doc) >= 0) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + "BlockMaxArbeitszeitUeberschreitung:" + e.getMessage());
        }
        return false;
    }

    /**
     * Decides whether sortByTime may reorder the items. With the isMoreAs24Hour setting on, it
     * answers false. Otherwise it answers true unless an overnight item has a position above 0.
     * For example, an overnight item at position 0 still allows sorting, while one at position 2
     * blocks it.
     */
    private Boolean allDone() {

        Boolean result = Boolean.FALSE;

        if (AppState.getSettings().isMoreAs24Hour()) return result;

        result = Boolean.TRUE;

        for (PlanningEntry item : this.workItems) {

            if ((item.isOvernight()) && (item.position > 0)) {
                result = Boolean.FALSE;
                break;
            }
        }

        return result;
    }

    /**
     * Compares rowId, sequence, name, totalHours, employeeId, lastChange and mode, but not the
     * work item lists. totalHours is compared by its bit pattern, so NaN equals NaN while 0.0 and
     * -0.0 differ. Since onResult rewrites totalHours, the result can change after items report.
     */
    @Override
    public boolean equals(final Object self) {
        if (this == self) {
            return true;
        }
        if ((self == null)) {
            return false;
        }
        if (getClass() != self.getClass()) {
            return false;
        }
        EmployeeEntry other = (EmployeeEntry) self;
        if (rowId != other.rowId) {
            return false;
        }
        if (sequence != other.sequence) {
            return false;
        }
        if (employeeName == null) {
            if (other.employeeName != null) {
                return false;
            }
        } else if (!employeeName.equals(other.employeeName)) {
            return false;
        }
        if (Double.doubleToLongBits(totalHours) != Double.doubleToLongBits(other.totalHours)) {
            return false;
        }
        if (employeeId != other.employeeId) {
            return false;
        }
        if (lastChange == null) {
            if (other.lastChange != null) {
                return false;
            }
        } else if (!lastChange.equals(other.lastChange)) {
            return false;
        }
        if (mode != other.mode) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, in the same order, with the multiplier 31, starting
        // from 31 + rowId. The double is folded by XOR of its upper and lower 32 bits, as
        // Double.hashCode does.
        int j = 31 + rowId;
        j = 31 * j + sequence;
        j = 31 * j + (employeeName == null ? 0 : employeeName.hashCode());
        long k = Double.doubleToLongBits(totalHours);
        j = j * 31 + (int) (k ^ (k >>> 32));
        j = 31 * j + employeeId;
        j = 31 * j + (lastChange == null ? 0 : lastChange.hashCode());
        j = 31 * j + mode;
        return j;
    }

    /**
     * Every sender is forwarded to this entry's observers, but only a PlanningEntry sender
     * triggers a recount. totalHours is then reset and rebuilt from every item; for example, items
     * of 4.0 and 3.5 hours give 7.5.
     */
    @Override
    public void onResult(Object sender) {

        if (sender instanceof PlanningEntry) {

            totalHours = 0;
            for (PlanningEntry item : this.workItems) {
                totalHours = totalHours + item.computeWorkHours();
            }

        }

        this.notifyObservers(sender);

    }

    /**
     * Merges a time record into the items in one of two ways, chosen by the isAuftragbezogen
     * setting. When it is on, the last item is reused if its cost center and work type match the
     * record, and then nothing changes; otherwise a new item is appended. When it is off, existing
     * items are adjusted in place, or a first item is created for an empty list.
     */
    public void applyTimeRecord(ActivityHelper entry) {

        PlanningEntry curTask;
        TimeOfDay lastFrameEnd;

        boolean auto = AppState.getSettings().isAuftragbezogen();

        if (auto) {

            PlanningEntry taskWorkItem = null;
            // Default start for a new item. It is replaced by the last item's end and then, if one
            // is found, by the database's last end time.
            lastFrameEnd = AppState.getSettings().getStartTime();

            if (this.workItems.size() > 0) {
                curTask = this.workItems.get(this.workItems.size() - 1);
                lastFrameEnd = curTask.endFrame;
                // Only the last item is checked, so a matching item earlier in the list does not
                // prevent a new one.
                if (curTask.category.equals(entry.getCostCenter())) {
                    if (curTask.type.equals(entry.getWorkTypeCode())) {
                        taskWorkItem = curTask;
                    }
                }
            }


            if (taskWorkItem == null) {
                TimeOfDay siteEnd = null;
                // With isLuekenlosErfassen on, the last end time stored for this date, cost center
                // and employee takes precedence over the last item's end. A null result keeps the
                // earlier value.
                if (AppState.getSettings().isLuekenlosErfassen()) {
                    siteEnd = AppState.getDatabase().getLastEndTime(entry.getDate(), entry.getCostCenter().getId(), this.employeeId);
                }
                if (siteEnd != null)
                    lastFrameEnd = siteEnd;
                // The new item takes the current list size as its index and runs from lastFrameEnd
                // to the configured end time. It is observed so its changes reach onResult, and it
                // is marked dirty.
                taskWorkItem = new PlanningEntry(
                        this.workItems.size(),
                        lastFrameEnd,
                        AppState.getSettings().getEndTime(),
                        entry,
                        this.employeeId,
                        AppState.getSettings().isPausenzeitenErfassung());
                this.workItems.add(taskWorkItem);
                taskWorkItem.addObserver(this);
                taskWorkItem.setDirty(true);
            }

        } else {

            if (this.workItems.size() > 0) {
                // Without isLuekenlosErfassen this stays null, and only the reassignment of empty
                // items below applies.
                lastFrameEnd = null;
                if (AppState.getSettings().isLuekenlosErfassen()) {
                    lastFrameEnd = AppState.getDatabase().getLastEndTime(entry.getDate(), entry.getCostCenter().getId(), this.employeeId);
                }
                for (PlanningEntry workDay : this.workItems) {
                    // Items with zero hours take over the record's cost center, work type and sw
                    // value; items that already hold hours keep theirs.
                    if (workDay.computeWorkHours() == 0) {
                        workDay.category = entry.getCostCenter();
                        workDay.type = entry.getWorkTypeCode();
                        workDay.code = entry.getSw();
                    }
                    if (lastFrameEnd != null) {
                        // Items starting before lastFrameEnd are moved to begin there, and their
                        // end is raised too if it lies earlier. With lastFrameEnd 10.0, an item
                        // from 8.0 to 12.0 becomes 10.0 to 12.0, and one from 8.0 to 9.5 becomes
                        // 10.0 to 10.0.
                        if (lastFrameEnd.getDecimalHours() > workDay.startFrame.getDecimalHours()) {
                            workDay.startFrame = lastFrameEnd;
                            if (lastFrameEnd.getDecimalHours() > workDay.endFrame.getDecimalHours())
                                workDay.endFrame= lastFrameEnd;
                        }
                    }
                }
            } else {
                // Sole item for an empty list, with index 0, built directly from the record.
                this.workItems.add(new PlanningEntry(0, entry, employeeId, AppState.getSettings().isPausenzeitenErfassung()));
            }
        }
    }

    /**
     * Appends a work item for an activity, and does nothing when isAuftragbezogen is off. Times
     * start from the configured defaults. An activity carrying both start and end supplies clones
     * of them plus its factor as worked hours; otherwise worked is 0. Once items exist, the new
     * start moves to the last item's end. An activity whose id already appears as some item's
     * flags is skipped, so applying the same activity twice adds it only once.
     */
    public void applyActivity(Activity2 entry) {

        boolean auto = AppState.getSettings().isAuftragbezogen();
        if (auto) {

            TimeOfDay start = AppState.getSettings().getStartTime();
            TimeOfDay end = AppState.getSettings().getEndTime();

            double worked;
            if ((entry.start != null)&&(entry.end != null)){
                start = entry.start.clone();
                end = entry.end.clone();
                worked = entry.factor;
            } else {
                worked = 0;
            }

            // When allDone allows it, sorting first makes the last item the one with the latest
            // start, and the new item follows that item's end.
            sortByTime();

            if (this.workItems.size() > 0) {
                PlanningEntry taskWorkItem = this.workItems.get(this.workItems.size() - 1);
                start.getDecimalHours();
                // a new entry starts where the last one ends
                start = taskWorkItem.endFrame;
                if (taskWorkItem.startFrame.getDecimalHours() > start.getDecimalHours())
                    start = taskWorkItem.endFrame;
                for (PlanningEntry workDay : this.workItems) {
                    if (workDay.flags == entry.id) {
                        return;
                    }
                }
            }

            // Keeps the new item from ending before it starts. If the last item ends at 12.0 and
            // the activity runs from 8.0 to 11.0, start becomes 12.0 and end becomes a copy of
            // 12.0, giving a zero-length item.
            if (end.getDecimalHours() < start.getDecimalHours())
                end = start.clone();

            // Without explicit times, the item is built from the activity object. With times, it
            // is built from the activity's work type key, order index, cost center, the worked
            // factor and the activity id.
            if (worked == 0) {
                PlanningEntry taskWorkItem = new PlanningEntry(
                        this.workItems.size(),
                        start,
                        end,
                        entry,
                        this.employeeId,
                        AppState.getSettings().isPausenzeitenErfassung());
                this.workItems.add(taskWorkItem);
                taskWorkItem.addObserver(this);
                taskWorkItem.setDirty(true);
            } else {
                PlanningEntry taskWorkItem = new PlanningEntry(
                        this.workItems.size(),
                        start,
                        end,
                        entry.workTypeKey,
                        entry.orderIndex,
                        entry.getCostCenter(),
                        worked,
                        this.employeeId,
                        entry.id);
                this.workItems.add(taskWorkItem);
                taskWorkItem.addObserver(this);
                taskWorkItem.setDirty(true);
            }

        }

    }


    /**
     * Removes the first item whose flags equal the activity id. It returns true only when that
     * removal left the list empty. It returns false when nothing matched or items remain; for
     * example, two items with one match give false.
     */
    public boolean removeActivity(Activity2 entry) {
        boolean result = false;
        int counter = -1;
        if ( this.workItems.size() > 0) {
            for (int i = 0 ; i<this.workItems.size(); i++) {
                if (workItems.get(i).flags == entry.id) {
                    counter = i;
                    break;
                }
            }
        }
        if (counter >= 0 ) {
            this.workItems.remove(counter);
            if (this.workItems.size() == 0)
                result = true;
        }

        return result;
    }

    /**
     * Orders items by ascending position. Collections.sort is stable, so items with equal
     * positions keep their relative order.
     */
    public void sortByRank() {

        Comparator<PlanningEntry> comparator = new Comparator<PlanningEntry>() {
            @Override
            public int compare(PlanningEntry workDay, PlanningEntry workDay2) {
                return Integer.valueOf(workDay.position).compareTo(workDay2.position);
            }
        };
        Collections.sort(workItems, comparator);
    }

    /**
     * Runs only when allDone permits. Overnight items compare as earlier than any other item, and
     * the rest follow by ascending decimal start hour. Any exception while sorting is logged and
     * not rethrown.
     */
    public void sortByTime() {
        try {
            if (this.allDone()) {
                Comparator<PlanningEntry> comparator = new Comparator<PlanningEntry>() {
                    @Override
                    public int compare(PlanningEntry p1, PlanningEntry p2) {
                        if (p1.isOvernight()) return -1;
                        if (p2.isOvernight()) return 1;
                        return p1.startFrame.getDecimalHours().compareTo(p2.startFrame.getDecimalHours());
                    }
                };
                Collections.sort(workItems, comparator);
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + " SorteMitarbeiterDataByTime" + e.toString());
        }
    }
    /**
     * Builds a new entry for the same employee, without an observer, and fills it with a clone of
     * each work item, added without addObserver. The constructor looks up the name again, while
     * rowId, sequence, mode, hours and lastChange start from their defaults. Returns null if
     * anything throws.
     */
    @Override
    public EmployeeEntry clone(){

        try {
            EmployeeEntry psClone = new EmployeeEntry(this.employeeId, null);

            for(PlanningEntry item : workItems)
                psClone.workItems.add(item.clone());

            return psClone;

        } catch (Exception e) {
            Log.e("bau-mobil", logTag + "clone :" + e.getMessage());
        }
        return null;

    }


    /**
     * Linear search that returns the first item whose flags equal the argument, or null when none
     * does.
     */
    public PlanningEntry findItemById(int flags) {
        PlanningEntry result = null;

        for (PlanningEntry workDay : workItems) {
            if (workDay.flags == flags) {
                result = workDay;
                break;
            }
        }
        return  result;
    }


    /**
     * Walks the items to build two figures: sum, the hours counted against the daily limit, and
     * extra. Items whose type is in the settings' group ids add their full hours to extra and are
     * left out of sum. For employees with overtimeAllowed, items on a special site are skipped and
     * add to neither figure. Every other item adds its hours to sum after any extra computed for
     * it.
     */
    public WeightValue computeHours(Date docDate, Integer capId, Integer jobId)
    {
        double sum = 0;
        double extra = 0;
        double maxAlarm = AppState.getSettings().getMaxStundenProTag();
        double maxHours = AppState.getSettings().getDailyHours();
        Building site = null;

        for (PlanningEntry item : this.workItems) {

            Employee mitarbeiter = AppState.getDatabase().getEmployee(this.employeeId);
            if (AppState.getSettings().getGroupIds().contains(item.type)) {

                Log.d("bau-mobil", logTag + "Stundenart in List:" + item.type + " no validation:"+ mitarbeiter.toString());

                extra = extra + item.computeWorkHours();

                continue;
            }


            if (mitarbeiter.overtimeAllowed) {

                // The site is looked up by jobId when the item's cost center id equals capId;
                // otherwise it is looked up by that cost center id.
                if (item.category.getId() == capId) {
                    site = AppState.getDatabase().getBuilding(jobId);
                } else {
                    site = AppState.getDatabase().getBuilding(item.category.getId());
                }

                if (site.special) {

                    Log.d("bau-mobil", logTag + "Bauvorhaben MaxArbeitszeitUeberschreitung:" + site.toString());

                    continue;
                }

                // Only items whose site is active on docDate add to extra. Let h be the item's
                // hours and sum the hours before it. If neither h nor h + sum exceeds maxAlarm,
                // extra grows by maxHours - h + sum; with maxAlarm 8, maxHours 10 and a first item
                // of 6 hours, that adds 4. Otherwise extra grows only when h + sum exceeds
                // maxAlarm but stays within maxHours.
                if (isSiteActive(item, site, docDate)) {

                    Log.d("bau-mobil", logTag + "Bauvorhaben MaxArbeitszeitUeberschreitung Zeit:" + site.describeExceptions());

                    if ((item.computeWorkHours() > maxAlarm)||((item.computeWorkHours() + sum) > maxAlarm)) {
                        if (((item.computeWorkHours() + sum) > maxAlarm) && (item.computeWorkHours()+ sum) <= maxHours) {
                            // Adds maxHours - h + sum when that exceeds maxAlarm, otherwise
                            // maxHours - maxAlarm + sum. With maxAlarm 8, maxHours 10, sum 6 and h
                            // 3, the first value, 13, is added.
                            if (((maxHours - item.computeWorkHours()) + sum) > maxAlarm) {
                                extra = extra + (maxHours - item.computeWorkHours() + sum);
                            } else {
                                extra = extra + (maxHours - maxAlarm + sum);
                            }
                            Log.d("bau-mobil", logTag + "Bauvorhaben ExtraZeit:" + String.valueOf(extra));
                        }
                    } else {
                        extra = extra + (maxHours - item.computeWorkHours()) + sum;
                    }
                }

            } else {
               Log.d("bau-mobil" , logTag + " MehrArbeitErlaubt No:" + mitarbeiter.toString());
            }
            sum = sum + item.computeWorkHours();

        }

        // Passes sum first and extra second.
        return new WeightValue(sum , extra);
    }

}
