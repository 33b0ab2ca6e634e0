/*
 * An ArrayList of mixed model objects with lookup, id-collection, reset and filter helpers, plus
 * change notification. Each helper walks the list and branches with instanceof on the entry type,
 * comparing whichever field serves as that type's id, name or number; entries of unlisted types
 * are skipped. add, remove and clear go through onChanged, which calls every registered
 * ResultCallback with the changed object, or with null after clear. The owner is stamped onto each
 * ObservableValue that is added and is carried into the lists built by filterOut and filterBy.
 */
package app.model;

import android.util.Log;

import app.model2.Zulagenerfassung;
import app.model2.Activity2;
import app.model2.AnmeldungMitarbeiter;
import app.model2.Assignment;
import app.model2.Building;
import app.model2.BreakPeriod;
import app.model2.CatalogEntry;
import app.model2.ContractorWorker;
import app.model2.DeviceTimesheet;
import app.model2.EmployeeEntry;
import app.model2.EntryItem;
import app.model2.Entity;
import app.model2.Formula;
import app.model2.IntPair;
import app.model2.LocationEntry;
import app.model2.ItemDetail;
import app.model2.PhotoRecord;
import app.model2.Position;
import app.model2.ProjectPosition;
import app.model2.ProjectRef;
import app.model2.RecordDetails;
import app.model2.ScheduleSlot;
import app.model2.PlanningRemark;
import app.model2.ServiceItem;
import app.model2.ShiftSegment;
import app.model2.TimeEntry;
import app.model2.WeightedItem;
import app.model2.Werkstattauftrag;
import app.model2.PlanningEntry;
import app.model2.WorkSession;
import de.bravonor.customclass.SelectedLVPosition;
import state.AppState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ValueList<E> extends ArrayList<E> {

    /**
     * Callbacks run by notifyListeners; addListener keeps equal callbacks from being registered
     * twice.
     */
    private List<ResultCallback> listeners = new LinkedList<>();

    /**
     * May be null; it is handed to ObservableValue entries in add and to the lists built by
     * filterOut and filterBy.
     */
    private Object owner = null;

    public ValueList(Object owner){
       super();
       this.owner = owner;
    }

    /**
     * @param owner the object the list belongs to (a reader sets it once the owner is built)
     */
    public void setOwner(Object owner){
       // Only affects later adds; entries that are already stored keep the owner they were given.
       this.owner = owner;
    }

    /**
     * Returns the first ServiceItem whose item count equals the selected position and whose name
     * equals the label, ignoring case. Other entry types never match, and null is returned when
     * nothing does.
     */
    public Object findByPosition(SelectedLVPosition label){
        for (E entry : this){
            if (entry instanceof ServiceItem){
                ServiceItem item1 = (ServiceItem)entry;
                if (item1.getItemCount() == label.position && item1.name.equalsIgnoreCase(label.label)){
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry for which any branch holds: the type test passes and that type's id
     * field equals id. Each type uses its own field, for example employeeId for EmployeeEntry,
     * orderId for Assignment, activityId for PlanningRemark, rank for ShiftSegment and groupId for
     * WorkSession. For example, findById(5) on a list holding an Assignment with orderId 5 returns
     * that Assignment. Returns null when nothing matches.
     */
    public E findById(Integer id) {
        for (E entry : this){
            if (entry instanceof Integer && entry.equals(id)){
                return entry;
            }else if (entry instanceof EmployeeEntry && id.equals(((EmployeeEntry) entry).employeeId)){
                    return entry;
            }else if (entry instanceof DeviceTimesheet && ((DeviceTimesheet) entry).deviceId == id){
                return entry;
            }else if (entry instanceof Assignment && ((Assignment) entry).orderId == id){
                return entry;
            }else if (entry instanceof PlanningRemark && ((PlanningRemark) entry).activityId == id){
                return entry;
            }else if (entry instanceof LocationEntry && ((LocationEntry) entry).code.equals(id)){
                return entry;
            }else if (entry instanceof ScheduleSlot && ((ScheduleSlot) entry).id == id){
                return entry;
            } else if (entry instanceof Zulagenerfassung && ((Zulagenerfassung) entry).id == id){
                return entry;
            } else if (entry instanceof Werkstattauftrag && ((Werkstattauftrag) entry).id == id){
                return entry;
            }else if (entry instanceof WeightedItem && ((WeightedItem) entry).getId() == id){
                return entry;
            }else if (entry instanceof app.model2.CostCenter && ((app.model2.CostCenter) entry).getId() == id){
                return entry;
            }else if (entry instanceof ShiftSegment && ((ShiftSegment) entry).rank == id){
                return entry;
            }else if (entry instanceof Activity2 && ((Activity2) entry).id == id){
                return entry;
            }else if (entry instanceof WorkSession && ((WorkSession) entry).groupId == id){
                return entry;
            }else if (entry instanceof Entity && ((Entity) entry).id == id){
                return entry;
            }else if (entry instanceof ItemDetail && ((ItemDetail) entry).typeId == id){
                return entry;
            }
        }
        return null;
    }

    /**
     * Strings match with equals, ServiceItem names match ignoring case, and ScoredLabel labels
     * match exactly. The first hit is returned, or null when there is none.
     */
    public Object findByName(String name){
        for (E entry : this){
            if (entry instanceof String && entry.equals(name)){
                return entry;
            }else if (entry instanceof ServiceItem && ((ServiceItem) entry).name.equalsIgnoreCase(name)){
                return entry;
            }else if (entry instanceof ScoredLabel && ((ScoredLabel) entry).label.equals(name)){
                return entry;
            }
        }
        return null;
    }

    /**
     * Matches on two keys for each type: LocationEntry code and kind, ShiftSegment rank and kind,
     * Zulagenerfassung id and projectId, and Assignment orderId and its cost center's id. An
     * EmployeeEntry matches on rowId alone, so id2 plays no part for it.
     */
    public Object findByIdPair(Integer id, Integer id2){
        for (E entry : this){
            if (entry instanceof LocationEntry && ((LocationEntry) entry).code.equals(id)
                                               && id2.equals(((LocationEntry) entry).kind)){
                return entry;
            }else if (entry instanceof ShiftSegment && id.equals(((ShiftSegment) entry).rank)
                                                    && id2.equals(((ShiftSegment) entry).kind)){
                return entry;
            }else if (entry instanceof Zulagenerfassung && ((Zulagenerfassung) entry).id == id
                                               && id2.equals(((Zulagenerfassung) entry).projectId)){
                return entry;
            }else if (entry instanceof EmployeeEntry && id.equals(((EmployeeEntry) entry).rowId)){
                return entry;
            }else if (entry instanceof Assignment && id.equals(((Assignment) entry).orderId)
                                                  && id2.equals(((Assignment) entry).costCenter.getId())){
                return entry;
            }
        }
        return null;
    }

    /**
     * Picks the matching rule by the argument's type. An ActivityHelper matches an Activity2 with
     * the same cost center id and the same work type key, ignoring case. An Assignment matches an
     * Assignment with equal kind, orderId and cost center id. An Activity2 matches a
     * PlanningRemark whose flags equal its id and whose activityId equals its costCenterId. A
     * ProjectRef matches a DeviceTimesheet (number to deviceId, projectId to slot) or an
     * Assignment (number to orderId, projectId to sortIndex). Any other argument, or no hit, gives
     * null.
     */
    public Object findMatch(Object object) {

        if (object instanceof ActivityHelper){
            ActivityHelper helper = (ActivityHelper)object;
            for (E entry : this){
                if (entry instanceof Activity2){
                    Activity2 activity = (Activity2)entry;
                    if (helper.getCostCenter().getId() == activity.costCenterId && helper.getWorkTypeCode().equalsIgnoreCase(activity.workTypeKey)){
                        return entry;
                    }
                }
            }
        }else if (object instanceof Assignment){
            Assignment assignment = (Assignment)object;
            for (E entry : this){
                if (entry instanceof Assignment){
                    Assignment assignment1 = (Assignment)entry;

                    if (assignment1.kind == assignment.kind
                           && assignment1.orderId == assignment.orderId
                           && assignment1.costCenter.getId() == assignment.costCenter.getId()){
                        return entry;
                    }
                }
            }
        }else if (object instanceof Activity2){
            Activity2 activity2 = (Activity2)object;
            for (E entry : this){
                if (entry instanceof PlanningRemark){
                    PlanningRemark remark = (PlanningRemark)entry;
                    if (activity2.id == remark.flags && remark.activityId == activity2.costCenterId){
                        return entry;
                    }
                }
            }
        }else if (object instanceof ProjectRef){
            ProjectRef ref = (ProjectRef)object;
            for (E entry : this){
                // contains uses this same ProjectRef rule, so addAll treats such an entry as
                // already present.
                if (entry instanceof DeviceTimesheet){
                    if (ref.number == ((DeviceTimesheet) entry).deviceId && ref.projectId.intValue() == ((DeviceTimesheet) entry).slot){
                        return entry;
                    }
                }
                if (entry instanceof Assignment){
                    if (ref.number == ((Assignment) entry).orderId && ref.projectId.intValue() == ((Assignment) entry).sortIndex){
                        return entry;
                    }
                }

            }

        }

        return null;
    }

    /**
     * Looks at secondary number fields rather than the findById ids: rowId for EmployeeEntry,
     * pendingRecordId for DeviceTimesheet, groupId for PlanningRemark, id for LocationEntry, kind
     * for ItemDetail and costCenterId for Activity2. ScheduleSlot and Werkstattauftrag are
     * compared on id.
     */
    public Object findByNumber(Integer number){
        for (E entry : this){
            if (entry instanceof EmployeeEntry && number.equals(((EmployeeEntry) entry).rowId)){
                return entry;
            }else if (entry instanceof DeviceTimesheet && ((DeviceTimesheet) entry).pendingRecordId == number.intValue()){
                return entry;
            }
            else if (entry instanceof PlanningRemark && number.equals(((PlanningRemark) entry).groupId)){
                return entry;
            }
            else if (entry instanceof LocationEntry && number.equals(((LocationEntry) entry).id)){
                return entry;
            }
            else if (entry instanceof ScheduleSlot && number.equals(((ScheduleSlot) entry).id)){
                return entry;
            }
            else if (entry instanceof Werkstattauftrag && number.equals(((Werkstattauftrag) entry).id)){
                return entry;
            }
            else if (entry instanceof ItemDetail && number.equals(((ItemDetail) entry).kind)){
                return entry;
            }
            else if (entry instanceof Activity2 && number.equals(((Activity2) entry).costCenterId)){
                return entry;
            }
        }
        return null;
    }

    /**
     * ItemDetail matches on localId and Position on guid. equals is called on the argument, so an
     * entry with a null field simply does not match, while a null uuid throws as soon as such an
     * entry is reached.
     */
    public Object findByUuid(UUID uuid){
        for (E entry : this){
            if (entry instanceof ItemDetail && uuid.equals(((ItemDetail) entry).localId)){
                return entry;
            }else if (entry instanceof Position && uuid.equals(((Position) entry).guid)){
                return entry;
            }
        }
        return null;
    }

    /**
     * Registers the listener unless it is already registered.
     */
    public void addListener(ResultCallback listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Resets each entry in place: stored ids become -1, timestamps are set to now, and status,
     * kind or priority fields go back to 0. The checks are separate ifs, not else-if, so an entry
     * that passes several type tests gets every matching reset.
     */
    public void resetAll(){

        for (E entry : this){
            if (entry instanceof EmployeeEntry){
                ((EmployeeEntry)entry).rowId = -1;
                ((EmployeeEntry)entry).lastChange = new Date();
            }
            // loadBreaks runs only after groupId and flags have already been set to -1.
            if (entry instanceof PlanningEntry){
                ((PlanningEntry)entry).groupId = -1;
                ((PlanningEntry)entry).flags = -1;
                ((PlanningEntry)entry).loadBreaks();
            }
            if (entry instanceof TimeEntry){
                ((TimeEntry)entry).extraKey = -1;
            }
            if (entry instanceof DeviceTimesheet){
                ((DeviceTimesheet)entry).pendingRecordId = -1;
                ((DeviceTimesheet)entry).lastChanged = new Date();
            }
            if (entry instanceof PlanningRemark){
                ((PlanningRemark)entry).groupId = -1;
                ((PlanningRemark)entry).date = new Date();
            }
            if (entry instanceof LocationEntry){
                ((LocationEntry)entry).id = -1;
                ((LocationEntry)entry).priority = 0;
                ((LocationEntry)entry).lastUsed = new Date();
            }
            if (entry instanceof Assignment){
                ((Assignment)entry).id = -1;
                ((Assignment)entry).date = new Date();
            }
            if (entry instanceof ScheduleSlot){
                ((ScheduleSlot)entry).id = -1;
                ((ScheduleSlot)entry).stamp = new Date();
            }
            if (entry instanceof Zulagenerfassung){
                ((Zulagenerfassung)entry).rowId = -1;
                ((Zulagenerfassung)entry).recordDate = new Date();
                ((Zulagenerfassung)entry).status = 0;
                ((Zulagenerfassung)entry).status = 0;
            }
            if (entry instanceof Werkstattauftrag){
                ((Werkstattauftrag)entry).id = -1;
                ((Werkstattauftrag)entry).recordDate = new Date();
                ((Werkstattauftrag)entry).status = 0;
            }
            if (entry instanceof BreakPeriod) {
                ((BreakPeriod)entry).groupId = -1;
                ((BreakPeriod)entry).createdAt = new Date();
                ((BreakPeriod)entry).kind = 0;
            }
            // previousId is copied before id is overwritten, otherwise the old id would be lost;
            // each Activity2 also gets a fresh random UUID.
            if (entry instanceof Activity2) {
                ((Activity2)entry).previousId = ((Activity2)entry).id;
                ((Activity2)entry).id = -1;
                ((Activity2)entry).date = new Date();
                ((Activity2)entry).uuid = UUID.randomUUID();
                ((Activity2)entry).workTypeId = 0;
            }
            if (entry instanceof ContractorWorker) {
                ((ContractorWorker)entry).id = -1;
            }
        }
    }

    /**
     * Calls the listeners synchronously in registration order. An exception from a listener ends
     * the loop and reaches the caller; add catches it, but remove and clear do not.
     */
    public void notifyListeners(Object object){
        for (ResultCallback listener : this.listeners){
            listener.onResult(object);
        }
    }

    /**
     * ServiceItem is tested on sortIndex and contributes its groupId; Zulagenerfassung is tested
     * on status and contributes its rowId. List order and duplicates are kept. For example, status
     * 2 with a ServiceItem (sortIndex 2, groupId 10) followed by a Zulagenerfassung (status 2,
     * rowId 4) gives [10, 4].
     */
    public ArrayList<Integer> collectIdsByStatus(int status){
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (E entry : this){
            if (entry instanceof ServiceItem){
                ServiceItem serviceItem = (ServiceItem)entry;
                if (serviceItem.sortIndex == status) ids.add(serviceItem.groupId);
            }
            if (entry instanceof Zulagenerfassung){
                Zulagenerfassung absence = (Zulagenerfassung)entry;
                if (absence.status == status) ids.add(absence.rowId);
            }
        }
        return ids;
    }

    /**
     * Adds one number for each type test an entry passes, in list order and keeping duplicates;
     * the field differs by type, for example vehicleId for PhotoRecord, quantity for EntryItem and
     * kind for ItemDetail. Position and ProjectPosition read their number through a nested object,
     * which must not be null. Because the tests are independent ifs, an entry passing two of them
     * adds two numbers.
     */
    public ArrayList<Integer> collectIds(){
        ArrayList<Integer> numbers = new ArrayList<>();
        for (E value : this){
            if (value instanceof Integer){
                numbers.add((Integer)value);
            }
            if (value instanceof  EmployeeEntry){
                numbers.add(((EmployeeEntry) value).employeeId);
            }
            if (value instanceof DeviceTimesheet){
                    numbers.add(((DeviceTimesheet)value).deviceId);
            }
            if (value instanceof Assignment){
                    numbers.add(((Assignment) value).orderId);
            }
            if (value instanceof LocationEntry){
                numbers.add(((LocationEntry) value).id);
            }
            if (value instanceof ScheduleSlot){
                numbers.add((((ScheduleSlot) value).id));
            }
            if (value instanceof Zulagenerfassung){
                numbers.add(((Zulagenerfassung) value).id);
            }
            if (value instanceof PlanningEntry){
                numbers.add(((PlanningEntry) value).groupId);
            }
            if (value instanceof TimeEntry){
                numbers.add(((TimeEntry) value).extraKey);
            }
            if (value instanceof ContractorWorker){
                numbers.add(((ContractorWorker) value).id);
            }
            if (value instanceof WeightedItem){
                numbers.add(((WeightedItem) value).getId());
            }
            if (value instanceof Werkstattauftrag){
                numbers.add(((Werkstattauftrag) value).id);
            }
            if (value instanceof PhotoRecord){
                numbers.add(((PhotoRecord) value).vehicleId);
            }
            if (value instanceof EntryItem){
                numbers.add((((EntryItem) value).quantity));
            }
            if (value instanceof app.model2.CostCenter){
                numbers.add((((app.model2.CostCenter) value).getId()));
            }
            if (value instanceof ShiftSegment){
                numbers.add((((ShiftSegment) value).id));
            }
            if (value instanceof BreakPeriod){
                numbers.add((((BreakPeriod) value).groupId));
            }
            if (value instanceof Formula) {
                numbers.add((((Formula) value).position));
            }
            if (value instanceof Position){
                numbers.add(((Position) value).getCostCenter().getId());
            }
            if (value instanceof ProjectPosition){
                numbers.add(((ProjectPosition) value).getDetail().getId());
            }
            if (value instanceof Activity2){
                numbers.add(((Activity2) value).id);
            }
            if (value instanceof ServiceItem){
                numbers.add(((ServiceItem) value).groupId);
            }
            if (value instanceof WorkSession){
                numbers.add(((WorkSession) value).number);
            }
            if (value instanceof AnmeldungMitarbeiter) {
                numbers.add(((AnmeldungMitarbeiter)value).id);
            }
            if (value instanceof ItemDetail) {
                numbers.add(((ItemDetail)value).kind);
            }
        }
        return numbers;
    }

    /**
     * Strings are taken as they are and a ServiceItem contributes its name; any other entry is
     * skipped.
     */
    public ArrayList<String> collectNames(){
        ArrayList<String> labels = new ArrayList<>();
        for (E value : this){
            if (value instanceof String){
                labels.add((String)value);
            }else if (value instanceof  ServiceItem){
                labels.add(((ServiceItem) value).name);
            }
        }
        return labels;
    }

    /**
     * Stamps the list's owner onto an ObservableValue before storing it, then notifies listeners
     * with the added object. The try also covers the notification, so if a listener throws, add
     * logs it and returns false even though the element is already stored.
     */
    @Override
    public boolean add(E object) {
        boolean flag = false;
        try{
            if (object instanceof ObservableValue){
                ((ObservableValue) object).setOwner(this.owner);
            }
            flag = super.add(object);
            onChanged(object);
        }catch (Exception e){
            Log.e("bau-mobil", "Add Value:" + e.getMessage());
            flag = false;
        }
        return flag;
    }

    /**
     * Makes this list match the collection rather than appending to it. Missing values are added
     * through add, so they get the owner and trigger notifications, in the collection's order.
     * Values the collection lacks are removed through remove, except ProjectRef entries, which
     * stay. Presence in this list is judged by the overridden contains. For example, [1,2,3] with
     * [2,4] becomes [2,4]. Returns true unless an exception is caught; in that case it is logged,
     * false is returned, and changes already made remain.
     */
    @Override
    public boolean addAll(Collection<? extends E> collection) {
        // Removals are collected first because removing while iterating this list would throw
        // ConcurrentModificationException.
        ArrayList<E> _delete = new ArrayList<>();

        try{
            if (!this.containsAll(collection)){
                for (E value : collection){
                    if (!this.contains(value)) add(value);
                }
            }
            if (!collection.containsAll(this)){
                for (E value : this){
                    if (!collection.contains(value)){
                        if (!(value instanceof ProjectRef)) _delete.add(value);
                    }
                }
            }
            for (Object object : _delete){
                remove(object);
            }
            return true;
        }catch (Exception e){
            Log.e("baumobil ValueList", e.getMessage());
            return false;
        }
    }

    /**
     * Listeners receive null once every entry is gone.
     */
    @Override
    public void clear() {
        super.clear();
        onChanged(null);
    }

    /**
     * Returns a plain ArrayList rather than a ValueList, so the copy has no owner and no
     * listeners. EmployeeEntry and PlanningEntry entries are replaced by their own clone(); every
     * other entry is shared with this list.
     */
    @Override
    public Object clone() {
        super.clone();
        ArrayList<Object> value = new ArrayList<>();
        for (E object : this){
            if (object instanceof EmployeeEntry) value.add(((EmployeeEntry) object).clone());
            else if (object instanceof PlanningEntry) value.add(((PlanningEntry) object).clone());
            else value.add(object);
        }
        return value;
    }

    /**
     * Adds field-based matches for three argument types. An ActivityHelper is contained when a
     * CostCenter of this package (not app.model2.CostCenter) has its cost center id and,
     * case-sensitively, its work type code. A RangeEntry is contained when another RangeEntry has
     * the same start and end. A ProjectRef uses the findMatch rule. A RangeEntry or ProjectRef
     * miss falls through to ArrayList's equals check, but an ActivityHelper miss returns false
     * without that check.
     */
    @Override
    public boolean contains(Object object) {
        if (object instanceof ActivityHelper){
            ActivityHelper helper = (ActivityHelper)object;
            for (E entry : this){
                if (entry instanceof CostCenter){
                    if (helper.getCostCenter().getId() == ((CostCenter) entry).getId() && helper.getWorkTypeCode().equals(((CostCenter) entry).getCode())) return true;
                }
            }
            return  false;
        }else if (object instanceof RangeEntry){
            RangeEntry range = (RangeEntry)object;
            for (E entry : this){
                if (entry instanceof RangeEntry){
                    if (range.end == ((RangeEntry) entry).end && range.start == ((RangeEntry) entry).start) return true;
                }
            }
        }else if (object instanceof ProjectRef){
            ProjectRef ref = (ProjectRef)object;
            for (E entry : this){
                if (entry instanceof DeviceTimesheet){
                    if (ref.number == ((DeviceTimesheet) entry).deviceId && ref.projectId.intValue() == ((DeviceTimesheet) entry).slot){
                        return true;
                    }
                }
                if (entry instanceof Assignment){
                    if (ref.number == ((Assignment) entry).orderId && ref.projectId.intValue() == ((Assignment) entry).sortIndex){
                        return true;
                    }
                }

            }

        }
        return super.contains(object);
    }

    /**
     * The one hook through which add, remove and clear notify; it is public, so callers can fire a
     * notification themselves.
     */
    public void onChanged(Object object){
        notifyListeners(object);
    }

    /**
     * Boolean lookup over a set of types that only partly overlaps findById. It adds EntryItem
     * (getItemId), Position and ProjectPosition (nested ids), CatalogEntry (level), this package's
     * CostCenter, Building and ProjectRef (number). It leaves out Assignment, Zulagenerfassung,
     * ShiftSegment, WorkSession, Entity and ItemDetail, so the two methods can disagree on the
     * same number. A null number throws once a branch unboxes it.
     */
    public boolean containsId(Integer number) {
        for (E entry : this){


            if (entry instanceof Integer && entry.equals(number)){
                return true;
            }else if (entry instanceof EmployeeEntry && ((EmployeeEntry) entry).employeeId == number.intValue()){
                return true;
            }else if (entry instanceof DeviceTimesheet && ((DeviceTimesheet) entry).deviceId == number.intValue()){
                return true;
            }
            else if (entry instanceof PlanningRemark && ((PlanningRemark) entry).activityId == number.intValue()){
                return true;
            }
            else if (entry instanceof LocationEntry && ((LocationEntry) entry).code.equals(number)){
                return true;
            }
            else if (entry instanceof ScheduleSlot && ((ScheduleSlot) entry).id == number.intValue()){
                return true;
            }
            else if (entry instanceof WeightedItem && ((WeightedItem) entry).getId() == number.intValue()){
                return true;
            }
            else if (entry instanceof Werkstattauftrag && ((Werkstattauftrag) entry).id == number.intValue()){
                return true;
            }
            else if (entry instanceof EntryItem && ((EntryItem) entry).getItemId() == number.intValue()){
                return true;
            }
            else if (entry instanceof app.model2.CostCenter && ((app.model2.CostCenter) entry).getId() == number.intValue()){
                return true;
            }
            else if (entry instanceof Position && ((Position) entry).getCostCenter().getId() == number.intValue()){
                return true;
            }
            else if (entry instanceof ProjectPosition && (((ProjectPosition) entry).getDetail().getId() == number.intValue())){
                return true;
            }
            else if (entry instanceof CatalogEntry && ((CatalogEntry) entry).level == number.intValue()){
                return true;
            }
            else if (entry instanceof Activity2 && ((Activity2) entry).id == number.intValue()){
                return true;
            }
            else if (entry instanceof CostCenter && ((CostCenter) entry).getId() == number.intValue()){
                return true;
            } else if (entry instanceof app.model2.CostCenter && ((app.model2.CostCenter) entry).getId() == number.intValue()){
                return true;
            } else if (entry instanceof Building && ((Building) entry).getId() == number.intValue()){
                return true;
            } else if (entry instanceof ProjectRef && (((ProjectRef) entry).number.equals(number))){
                return true;
            }
        }
        return false;
    }

    /**
     * Uses keys that differ from findByIdPair for some types: ScheduleSlot matches on startHour
     * and kind, and ServiceItem on itemNo and sortIndex. ShiftSegment, EmployeeEntry and
     * Assignment are not checked here.
     */
    public boolean containsIdPair(Integer id, Integer id2){

        for (E entry : this){
            if (entry instanceof LocationEntry && ((LocationEntry) entry).code.equals(id)
                    && id2.equals(((LocationEntry) entry).kind)){
                return true;
            }else if (entry instanceof ScheduleSlot && id.equals(((ScheduleSlot) entry).startHour)
                    && id2.equals(((ScheduleSlot) entry).kind)){
                return true;
            }else if (entry instanceof Zulagenerfassung && ((Zulagenerfassung) entry).id == id
                    && id2.equals(((Zulagenerfassung) entry).projectId)){
                return true;
            }else if (entry instanceof ServiceItem && id.equals(((ServiceItem) entry).itemNo)
                    && id2.equals(((ServiceItem) entry).sortIndex)){
                return true;
            }
        }

        return false;
    }

    /**
     * Listeners are notified with the argument whether or not anything was removed; only the
     * return value tells which. Removal by index goes to ArrayList.remove(int) and notifies no
     * one.
     */
    @Override
    public boolean remove(Object object){
        boolean flag = super.remove(object);
        onChanged(object);
        return flag;
    }

    /**
     * Boolean form of findByPosition with the same rule on ServiceItem count and name.
     */
    public boolean containsPosition(SelectedLVPosition label){

        for (E entry : this){
            if (entry instanceof ServiceItem){
                ServiceItem item1 = (ServiceItem)entry;
                if (item1.getItemCount() == label.position && item1.name.equalsIgnoreCase(label.label)) return true;
            }
        }
        return false;
    }

    /**
     * With an ArrayList argument, keeps RecordDetails entries whose kind is not in it. With an
     * Integer, keeps Integer entries unequal to it; for example, [3,5,3] with 3 gives [5]. In both
     * cases entries of other types are dropped. Any other argument, null included, returns this
     * same list, not a copy.
     */
    public ValueList<E> filterOut(Object object){

        ValueList<E> result = new ValueList<>(this.owner);
        if(object != null && (object instanceof ArrayList)){
            for (E value : this){
                if (value instanceof RecordDetails) {
                    RecordDetails details = (RecordDetails)value;
                    if(!((ArrayList) object).contains(details.kind)) {
                        result.add(value);
                    }
                }
            }
        } else if (object != null && (object instanceof Integer)){
            for (E value : this){
                if (value instanceof Integer){
                    if(!value.equals((Integer)object)){
                        result.add(value);
                    }
                }
            }
        }else{
            result.addAll(this);
            return this;
        }
        return result;
    }

    /**
     * Keeps entries related to the argument, chosen by its type. An Integer keeps IntPair entries
     * whose first equals it and ProjectRef entries with that projectId. An Activity2 keeps each
     * EmployeeEntry with a work item whose flags equal its id. An Assignment keeps each
     * EmployeeEntry with a work item in the same cost center. An app.model2.CostCenter keeps each
     * EmployeeEntry with an absence for that project id. Any other argument, null included,
     * returns this same list.
     */
    public ValueList<E> filterBy(Object object){

        ValueList<E> result = new ValueList<>(this.owner);

        if (object != null && (object instanceof Integer)){
            if (((Integer) object).intValue() == 7546){
                Log.d("bau-mobil", "found");
            }
            for (E value : this){
                if (value instanceof IntPair){
                    if(((IntPair)value).first.equals((Integer)object)){
                        result.add(value);
                    }
                }else if (value instanceof ProjectRef){
                    if(((ProjectRef)value).projectId.equals((Integer)object)){
                        result.add(value);
                    }
                }
            }
        } else if (object != null && (object instanceof Activity2)){
            for (E value : this){
                if (value instanceof EmployeeEntry){
                    EmployeeEntry entry = (EmployeeEntry)value;
                    for (PlanningEntry day : entry.workItems){
                        if (day.flags == ((Activity2)object).id) {
                            result.add(value);
                            // The break stops at the first matching work item, so an employee is
                            // added only once.
                            break;
                        }
                    }
                }
            }
        } else if (object != null && (object instanceof Assignment)){
            for (E value : this){
                if (value instanceof EmployeeEntry){
                    EmployeeEntry entry = (EmployeeEntry)value;
                    for (PlanningEntry day : entry.workItems){
                        if (day.category.getId() == ((Assignment)object).costCenter.getId()) {
                            result.add(value);
                            break;
                        }
                    }
                }
            }
        } else if (object != null && (object instanceof app.model2.CostCenter)){
            for (E value : this){
                if (value instanceof EmployeeEntry){
                    EmployeeEntry entry = (EmployeeEntry)value;

                    // Integer.MIN_VALUE selects every entry instead of a single cost center
                    if(((app.model2.CostCenter) object).getId() == Integer.MIN_VALUE) {
                        // Employees with work items are kept, and so are employees with neither
                        // work items nor absences; an employee with only absences is kept only
                        // when the Zulagen-ohne-Stunden setting is on.
                        if(entry.workItems.size() >= 0) {
                            if((entry.workItems.size() == 0) 
                                    && (entry.absences.size() > 0)) {
                                if (AppState.getSettings().isZulagenOhneStunden()) {
                                    result.add(value);
                                }
                            } else {
                                result.add(value);
                            }
                        }

                    } else {

                        // One absence with a matching projectId is enough; the break keeps the
                        // employee from being added twice.
                        for (Zulagenerfassung absence : entry.absences) {
                            if (absence.projectId == ((app.model2.CostCenter) object).getId()) {
                                result.add(value);
                                break;
                            }
                        }
                    }
                }
            }
        }else{
            return this;
        }
        return result;
    }

    /** Numbers the break blocks of the list one after another, starting with the given number (after a block was removed). */
    public void renumberFrom(int start){
        for (E entry : this){
            // Other entry types keep their place but take no number; for example, start 3 over
            // [BreakPeriod, other, BreakPeriod] gives the two breaks 3 and 4.
            if (entry instanceof BreakPeriod){
                ((BreakPeriod)entry).sequence = start++;
            }
        }
    }

}
