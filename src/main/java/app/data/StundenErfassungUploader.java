/*
 * Writes one timesheet (the shared `entry`) into the local SQLite tables through the inherited
 * `database`, filling the save hooks of TimesheetSaver. Each writer follows the same pattern: a
 * model object whose id field is greater than zero updates the row with that ID. Otherwise it is
 * inserted and the new id is read back from sqlite_sequence into the object, so the next save
 * updates that row instead of inserting it again. Ids flow downward: saveAuxiliaryInfo stores a
 * main row before its service items, and saveLeistungLV stores an item before its quantity
 * formulas, so each child carries its parent's id. Most failures are logged and rethrown as
 * SQLioException.
 */
package app.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import app.model.ScoredLabel;

import app.model2.Activity2;
import app.model2.BreakPeriod;
import app.model2.EmployeeEntry;
import app.model2.Formula;
import app.model2.HourRecording;
import app.model2.LocationEntry;
import app.model2.PlanningRemark;
import app.model2.ServiceItem;
import app.model2.ShiftSegment;
import app.model2.PlanningEntry;
import app.model2.WorkSession;
import app.model2.Werkstattauftrag;
import app.model2.Zulagenerfassung;

public class StundenErfassungUploader extends TimesheetSaver {
    /**
     * Prefix for every log message from this class; it already ends in a comma, so messages that
     * add another comma show two.
     */
    private final static String logPrefix = StundenErfassungUploader.class.getSimpleName() + ",";

    /**
     * The recording is handed to the base class; this class only reads it back through `entry`.
     */
    public StundenErfassungUploader(HourRecording inputFile) {
        super(inputFile);
    }

    /**
     * This method saves normal items from the CostCenters
     * @param item item saved to the database.
     * @param mainId foreign key for the item (ServiceItem)
     */
    private void saveLeistungLV(ServiceItem item, int mainId) {
        // ContentValues keeps one value per key, so a later put for a key replaces an earlier one.
        ContentValues cv = new ContentValues();
        Boolean isUpdate;
        try {
            // Only items with sortIndex zero or below are written, and their formulas only then;
            // sortIndex is also stored as Status.
            if (item.sortIndex <= 0) {
                // groupId holds the row ID from an earlier insert, so a positive value means the
                // row already exists.
                isUpdate = item.groupId > 0;
                // subId is rebound to the current planning id, so ID_StundenErfassung always
                // points at this recording.
                item.subId = entry.getPlanningId();
                cv.put("RecordDate", AppUtils.formatTimestampWithZone(item.createdDate));
                cv.put("ID_StundenErfassung", item.subId);
                cv.put("PosNr_Gesamt", item.name);
                cv.put("MainID", mainId);
                cv.put("ID_Kostenstelle_Bauvorhaben", item.catalogId);
                cv.put("MA_Stunden", item.quantity);
                // A partial service stores flag 1 with item.unit as its text; otherwise flag 0 and
                // an empty string, so the text column is never left out.
                if (item.optional) {
                    cv.put("IstTeilleistung", 1);
                    cv.put( "TeilleistungText", item.unit);
                } else {
                    cv.put("IstTeilleistung", 0);
                    // Set a default value for the text Column
                    cv.put("TeilleistungText", "");
                }
                cv.put("LeistungsOrt", item.note);
                cv.put("ID_Nachtrag", item.articleId);
                cv.put("Menge", item.amount);
                cv.put("Status", item.sortIndex);
                // This replaces the mainId put above; saveAuxiliaryInfo sets kind to the same main
                // row number before calling, so both carry the same value there.
                cv.put("MainID", item.kind); // its ok its MainId for this
                cv.put("RecordDate", AppUtils.formatTimestampWithZone(item.createdDate));
                cv.put("ID_LV", item.getItemCount());

                // Existing rows are updated only while extraId is below 1; otherwise they are left
                // as they are and only a log line is written.
                if (isUpdate) {
                    if (item.extraId < 1) {
                        String id = String.valueOf(item.groupId);
                        database.update("Leistungserfassung_LV",cv, "ID=?", new String[] {id});
                    } else {
                        Log.i("bau-mobil", logPrefix + "UpdateLeistungLV: ID:  bereits Übertragen.");
                    }
                } else {
                    // insertOrThrow raises on failure, so the id lookup below runs only after a
                    // stored row. sqlite_sequence holds the highest AUTOINCREMENT id issued for
                    // the table, which here is the row just inserted. The value is narrowed to
                    // int.
                    database.insertOrThrow("Leistungserfassung_LV", null, cv);
                    SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    st.bindString(1, "Leistungserfassung_LV");
                    item.groupId = (int) st.simpleQueryForLong();
                    st.close();
                }
                // Runs for inserts, for updates and for skipped updates alike, after groupId is
                // final, so every formula links to this item's row.
                saveMengenermittlung(item);
            }
        } catch (Exception ex) {
            // Any failure, including from the formulas, is logged and rethrown as SQLioException
            // carrying only the message.
            Log.e("bau-mobil", logPrefix + ",Leistungserfassung_LV:" + ex.getLocalizedMessage());
            // set the exception fur upstream handling
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    /**
     * Writes the quantity formulas of one service item into Mengenermittlung, linked to
     * item.groupId, which must already hold the item's row id.
     */
    protected void saveMengenermittlung(ServiceItem item) {
        String id = "";
        try {
            // Called with the current formula ids, the link column ID_LV_Erfassung, the item's row
            // id and the key column ID before any formula row is written.
            deleteByColumn("Mengenermittlung", item.listeners.collectIds(), "ID_LV_Erfassung", item.groupId, "ID");
            Iterator<Formula> it = item.listeners.iterator();
            while (it.hasNext()) {
                Formula formula = it.next();
                ContentValues values = new ContentValues();
                // Repeats the caller's sortIndex check, so a direct call for an item with positive
                // sortIndex writes nothing.
                if (item.sortIndex <= 0) {
                    // formula.position holds the formula's row ID; zero or below means the formula
                    // is new.
                    Boolean isUpdate = formula.position > 0;
                    formula.groupId = item.groupId;
                    values.put("RecordDate", AppUtils.formatTimestampWithZone(formula.evaluatedAt));
                    // Copies the scores of at most six variables into coefficients. With three
                    // variables, indexes 0 to 2 are set and 3 to 5 keep their earlier values. Any
                    // variable that is not a ScoredLabel throws a ClassCastException, which is
                    // wrapped below.
                    for (int i = 0; i < 6 && i < formula.getVariables().size(); i++) {
                        formula.coefficients[i] = ((ScoredLabel)formula.getVariables().get(i)).score;
                    }
                    // ID_LV_Erfassung and ID_LV both receive the parent item's row id.
                    values.put("ID_LV_Erfassung", formula.groupId);
                    values.put("PosNr", 1);
                    values.put("Kennzeichen", "");
                    values.put("Erlaeuterung", formula.expression);
                    values.put("Faktor", formula.factor);
                    values.put("ErgebnisFaktor", formula.getResult() );
                    values.put("ID_Formel", formula.sourceId);
                    values.put("FN_REB", formula.getSource().code);
                    values.put("BerechnungFormel", formula.resolved);
                    // Reads indexes 0 to 5, so coefficients must have at least six entries.
                    values.put("Wert1", formula.coefficients[0]);
                    values.put("Wert2", formula.coefficients[1]);
                    values.put("Wert3", formula.coefficients[2]);
                    values.put("Wert4", formula.coefficients[3]);
                    values.put("Wert5", formula.coefficients[4]);
                    values.put("Wert6", formula.coefficients[5]);
                    values.put("ID_ME_SERVER", formula.scale);
                    values.put("Status", formula.mode);
                    values.put("RecordDate", AppUtils.formatTimestampWithZone(formula.evaluatedAt));
                    values.put("ID_LV", formula.groupId);

                    if (isUpdate) {
                        // As with items, a formula with mode 1 or above is not updated again.
                        if (formula.mode < 1) {
                            id = String.valueOf(formula.position);
                            database.update("Mengenermittlung", values, "ID=?", new String[]{id});
                        } else {
                            Log.i("bau-mobil", logPrefix + "UpdateMengeErfassung: ID: " + id + " bereits Übertragen.");
                        }
                    } else {
                        // Same insert-then-read-sequence step as for items; the new id is stored
                        // in position.
                        database.insertOrThrow("Mengenermittlung", null, values);
                        SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                        st.bindString(1, "Mengenermittlung");
                        formula.position = (int) st.simpleQueryForLong();
                        st.close();
                    }
                }
            }
        } catch(Exception ex) {
            Log.e("bau-mobil", logPrefix + ",Mengenermittlung:" + ex.getLocalizedMessage());
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void deleteOldRecords() {
        // The list is reused for the three deleteStaleRows calls and cleared between them, so each
        // call sees only its own ids.
        ArrayList<Integer> deviceIds = new ArrayList<Integer>();
        try {
            if (entry.getPlanningId() > 0) {
                this.deleteByColumn(tableDevice, entry.getDevices().collectIds(), "ID_Erfassung", entry.getPlanningId(), "ID_Geraet");
                this.deleteByColumn(tableEmployeeTimes, entry.getEntries().collectIds(), "ID_Erfassung", entry.getPlanningId(), "ID_Mitarbeiter");
                this.deleteByColumn(tableDriver, entry.getVehicles().collectIds(), "ID_Erfassung", entry.getPlanningId(), "ID_Kostenstelle_Fahrzeug");
                this.deleteByColumn(tableOrders, entry.getOrders().collectIds(), "ID_Stundenerfassung", entry.getPlanningId(), "ID");
                this.deleteByColumn(tableServiceMainAlias, entry.getCostCenters().collectIds(), "ID_Stundenerfassung", entry.getPlanningId(), "ID");
                for (EmployeeEntry employee : entry.getEntries()) {
                    // Allowances are checked per employee, filtered by both the recording and the
                    // employee's personnel number.
                    this.deleteByTwoColumns("Zulagenerfassung", employee.absences.collectIds(), "ID_Erfassung", entry.getPlanningId(), "ID_Zulagen", employee.employeeId, "ID_PersonalNr_Mitarbeiter");
                }
                this.deleteByColumn(tableWorkOrder, entry.getExtras().collectIds(), "ID_StundenErfassung", entry.getPlanningId(), "ID");
                // ServiceRecord
                for (LocationEntry i : entry.getAssignmentsList()) deviceIds.add(i.id);
                this.deleteStaleRows(tableServiceRecords, deviceIds, entry.getPlanningId());
                // ServiceMain
                deviceIds.clear();
                for (WorkSession i : entry.getCostCenters()) deviceIds.add(i.number);
                this.deleteStaleRows(tableServiceMain, deviceIds, entry.getPlanningId());
                // ServiceLV
                deviceIds.clear();
                // The ids of the items of all cost centers are gathered into one list for the
                // service LV table.
                for (WorkSession i : entry.getCostCenters()) deviceIds.addAll(i.items.collectIds());
                this.deleteStaleRows(tableServiceLv, deviceIds, entry.getPlanningId());
            }
        } catch(Exception ex) {
            Log.e("bau-mobil", logPrefix + ": DeleteOldRecord" + ex.getLocalizedMessage());
            // Rethrows the original exception unwrapped, unlike the other writers. Java accepts
            // this without a throws clause because the try block can only raise unchecked
            // exceptions.
            throw ex;
        }
    }

    @Override
    protected void finalize () throws Throwable {
        super.finalize();
    }

    /**
     * This Methods saves all normal work items into the database
     */
    @Override
    protected void saveAuxiliaryInfo() {
        // id is set only on the update branch, so the skip log shows the last updated id or an
        // empty string.
        String id = "";
        try {
            for(WorkSession item : entry.getCostCenters()) {
                ContentValues cv = new ContentValues();
                // Cost centers with revision above zero are skipped entirely, including their
                // items.
                if (item.revision <= 0) {
                    // number holds the main row ID; zero or below means a new row.
                    Boolean isUpdate = item.number > 0;
                    item.status = entry.getPlanningId();
                    cv.put("RecordDate", AppUtils.formatTimestampWithZone(item.timestamp));
                    cv.put("ID_StundenErfassung", entry.getPlanningId());
                    // The cost center's UUID is stored as bytes through GuidConverter.
                    cv.put("GuidID", GuidConverter.toBytes(item.uuid));
                    cv.put("ID_Bauvorhaben", item.groupId);
                    cv.put("Baufortschritt_Info", item.label);
                    cv.put("Status", item.revision);

                    // Unlike items, existing main rows are updated without checking whether they
                    // were already transferred.
                    if (isUpdate) {
                        id = String.valueOf(item.number);
                        database.update("LeistungsErfassungMain", cv, "ID=?", new String[]{id});
                    } else {
                        database.insertOrThrow("LeistungsErfassungMain", null, cv);
                        SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                        st.bindString(1, "LeistungsErfassungMain");
                        // number must be set before the item loop, because each item's MainID is
                        // taken from it.
                        item.number = (int) st.simpleQueryForLong();
                        st.close();
                    }
                    // Each item receives the recording id and this main row number, then is saved;
                    // its SQLioException is caught below and wrapped again.
                    for (ServiceItem item1 : item.items) {
                        item1.subId = entry.getPlanningId();
                        item1.kind = item.number; // its MainId for LV
                        saveLeistungLV(item1, item.number);
                    }
                } else {
                    Log.i("bau-mobil", logPrefix + "UpdateLeistungLV: ID: " + id + " bereits Übertragen.");
                }
            }
        } catch(Exception ex) {
            Log.e("bau-mobil", logPrefix + ",LeistungsErfassungMain:" + ex.getLocalizedMessage());
            // set the exception fur upstream handling
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    /**
     * Saves the employee's hour entries; entries without hours are dropped first.
     */
    @Override
    protected void saveEmployeeExtras(EmployeeEntry employee) {
        ArrayList<ShiftSegment> toRemove;
        String tableName = tableServiceEmployee;
        try {
            // first remove all entries with no time reporting
            toRemove = new ArrayList<>();
            for (ShiftSegment employeeServiceItem : employee.observers2) {
                // Only an amount of exactly zero counts as empty; negative amounts are kept.
                if (employeeServiceItem.amount == 0)
                    toRemove.add(employeeServiceItem);
            }
            for (ShiftSegment remove : toRemove)
                employee.observers2.remove(remove);
            // Clear  old entries
            this.deleteByTwoColumns(tableServiceEmployee, employee.observers2.collectIds(), "ID_Stunden" +
                    "erfassung_Mitarbeiter", employee.employeeId, "ID", entry.getPlanningId(), "ID_Erfassung");
            for (ShiftSegment item2 : employee.observers2) {
                ContentValues values;
                Boolean isUpdate = item2.id > 0;
                values = new ContentValues();
                item2.code = employee.rowId;
                // This overrides the rowId assignment just before, so code ends up as
                // employee.sequence.
                item2.code = employee.sequence;
                values.put("ID_Stundenerfassung_Mitarbeiter", employee.employeeId);
                values.put("ID_Kostenstelle_Bauvorhaben", item2.kind);
                values.put("ID_LeistungBAS", item2.rank);
                // ID_Erfassung comes from the segment's count field here, not from the planning
                // id.
                values.put("ID_Erfassung", item2.count);
                values.put("Status", item2.pending);
                values.put("RecordDate", AppUtils.formatTimestampWithZone(item2.stamp));
                values.put("Stunden", item2.amount);
                // Segment updates are not gated by the pending status.
                if (isUpdate) {
                    String id = String.valueOf(item2.id);
                    database.update(tableName, values, "ID=?", new String[]{id});
                } else {
                    database.insertOrThrow(tableName, null, values);
                    SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    st.bindString(1, tableName);
                    item2.id = (int) st.simpleQueryForLong();
                    st.close();
                }
            }
        } catch(Exception ex) {
            Log.e("bau-mobil", logPrefix + "," + tableName + ":" + ex.getLocalizedMessage());
            // set the exception fur upstream handling
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void saveEmployeeBlockExtras(PlanningEntry employee) {
        String tableName = tableEmployeeBreaks;
        try {
            // Works on the rows linked to employee.groupId, which must be the stored employee-data
            // row id.
            this.deleteByColumn(tableName, employee.breaks.collectIds(), "ID_Stunden" +
                    "erfassung_MitarbeiterData", employee.groupId, "ID");
            // Sorting happens before the writes, so new breaks are inserted, and receive ids, in
            // the order sortBreaks leaves them.
            employee.sortBreaks();
            // Normal add and update
            for(BreakPeriod item : employee.breaks) {
                Boolean isUpdate = item.groupId > 0;
                ContentValues cv = new ContentValues();
                item.recordId = employee.groupId;
                cv.put("ID_Stundenerfassung_MitarbeiterData", item.recordId);
                cv.put("BlockNummer ", item.sequence);
                // begin and end are read without a null check; a missing time raises an exception
                // that is wrapped as SQLioException.
                cv.put("BeginnStd",  item.begin.getHour());
                cv.put("BeginnMin",  item.begin.getMinute());
                cv.put("EndeStd", item.end.getHour());
                cv.put("EndeMin", item.end.getMinute());
                // The stored pause is the rounded duration, not end minus begin.
                cv.put("Pause", item.getRoundedDuration());
                cv.put("RecordDate", AppUtils.formatTimestampWithZone(item.createdAt));
                if (isUpdate) {
                    String id = String.valueOf(item.groupId);
                    database.update(tableName, cv, "ID=?", new String[] {id});
                } else {
                    database.insertOrThrow(tableName, null, cv);
                    SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    st.bindString(1, tableName);
                    item.groupId = (int) st.simpleQueryForLong();
                    st.close();
                }
            }
        } catch(Exception ex) {
            Log.e("bau-mobil", logPrefix + "," + tableName + ":" + ex.getLocalizedMessage());
            // set the exception fur upstream handling
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void saveHeaderExtras() {
        String id = "";
        try {
            for (Activity2 order : entry.getOrders()) {
                ContentValues values = new ContentValues();
                Boolean isUpdate = order.id > 0;
                order.recordId = entry.getPlanningId();
                values.put("RecordDate", AppUtils.formatTimestampWithZone(order.date));
                values.put("ID_Stundenerfassung", order.recordId);
                values.put("ID_Kostenstelle", order.costCenterId);
                // A missing start or end leaves its columns out, so an insert gets the column
                // defaults and an update keeps the stored values.
                if (order.start != null) {
                    values.put("BeginnStd", order.start.getHour());
                    values.put("BeginnMin", order.start.getMinute());
                }
                if (order.end != null) {
                    values.put("EndeStd", order.end.getHour());
                    values.put("EndeMin", order.end.getMinute());
                }
                if (order.workTypeId > 0)
                    values.put("Status", order.workTypeId);
                else
                    values.put("Status", 0);
                // This unconditional put replaces the value chosen above, so Status ends up as
                // workTypeId, for example -99 rather than 0.
                values.put("Status", order.workTypeId);
                values.put("ID_StundenArt", order.workTypeKey);
                values.put("ID_SWGrund", order.orderIndex);
                // A missing UUID is created and kept on the order, so later saves of the same
                // order write the same GUID.
                if (order.uuid != null)
                    values.put("GuidID", GuidConverter.toBytes(order.uuid));
                else {
                    order.uuid = UUID.randomUUID(); // this needs to be unique always
                    values.put("GuidID", GuidConverter.toBytes(order.uuid));
                }

                if (isUpdate) {
                    id = String.valueOf(order.id);
                    // An existing order with a negative workTypeId is deleted instead of updated.
                    if (order.workTypeId >= 0) {
                        database.update(tableOrders, values, "ID=?", new String[]{id});
                    } else {
                        database.delete(tableOrders, "ID=?", new String[]{id});
                    }
                } else {
                    // new orders with status -99 are not stored
                    if (order.workTypeId != -99) {
                        database.insertOrThrow(tableOrders, null, values);
                        SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                        st.bindString(1, tableOrders);
                        order.id = (int) st.simpleQueryForLong();
                        st.close();
                        // After the insert, workTypeId is reset to 0 and the order is passed to
                        // its own dispatch method.
                        order.workTypeId = 0;
                        order.dispatch(order);
                    }
                }
            }
        } catch(Exception ex) {
            Log.e("bau-mobil", logPrefix + "UpdateStundenErfassungAuftraege:" + ex.getLocalizedMessage());
            // set the exception fur upstream handling
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void finishSave() {
        String id = "";
        // One ContentValues is shared by all orders; every pass puts the same ten keys, so nothing
        // from a previous order remains.
        ContentValues values = new ContentValues();
        try {
            for (Werkstattauftrag order : entry.getExtras()) {
                Boolean isUpdate = order.id > 0;
                order.entryId = entry.getPlanningId();
                values.put("ID_StundenErfassung", order.entryId);
                values.put("ID_Kostenstelle", order.costCenterId);
                values.put("Zaehlerstand", order.meterValue);
                values.put("EinheitID", order.unitType);
                values.put("ErfassteStunden", order.hours);
                values.put("RecordDate", AppUtils.formatTimestampWithZone(order.recordDate));
                values.put("WerkstattAuftragsnummer", order.orderNumber);
                values.put("IstGarantiefall", order.warranty);
                values.put("IstSchadensfall", order.damage);
                values.put("Information", order.info);

                if (isUpdate) {
                    id = String.valueOf(order.id);
                    // Orders with status 1 or above are not updated again; inserts ignore status.
                    if (order.status < 1) {
                        database.update("Werkstattauftrag", values, "ID=?", new String[]{id});
                    } else {
                        Log.i("bau-mobil", logPrefix + "Update Werkstatt Auftrag: ID: " + id + " bereits Übertragen.");
                    }
                } else {
                    database.insertOrThrow("Werkstattauftrag", null, values);
                    SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    st.bindString(1, "Werkstattauftrag");
                    order.id = (int) st.simpleQueryForLong();
                    st.close();
                }
            }
        } catch(Exception ex) {
            Log.e("bau-mobil", logPrefix + "UpdateWerkstattAuftraege:" + ex.getLocalizedMessage());
            // set the exception fur upstream handling
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    @Override
    protected void saveEmployeeHook (EmployeeEntry employee) {
        String id = "";
        ContentValues values = new ContentValues();
        String tableName = tableAllowance;
        // This delete runs outside the try, so its exceptions propagate without the log line or
        // the SQLioException wrapping.
        this.deleteByTwoColumns(tableName, employee.absences.collectIds(), "ID_MitarbeiterErfassung", employee.rowId, "ID_Zulagen",
                entry.getPlanningId(), "ID_Erfassung");
        try {
            // values is reused across records; each pass sets all keys, so no earlier record's
            // data remains.
            for (Zulagenerfassung rec : employee.absences) {
                Boolean isUpdate = rec.rowId > 0;
                rec.employeeRecordId = employee.rowId;

                values.put("ID_PersonalNr_Mitarbeiter", rec.employeeId);
                values.put("ID_Kostenstelle_Bauvorhaben", rec.projectId);
                // ID_Erfassung takes employee.sequence, while the delete above filtered on the
                // planning id.
                values.put("ID_Erfassung", employee.sequence);
                values.put("ID_MitarbeiterErfassung", employee.rowId);
                values.put("RecordDate", AppUtils.formatTimestampWithZone(rec.recordDate));
                values.put("ID_Zulagen", rec.id);
                values.put("Menge", rec.quantity);
                values.put("Status", rec.status);
                values.put("Kommentar", rec.comment);
                if (isUpdate) {
                    id = String.valueOf(rec.rowId);
                    // Allowances with status 1 or above keep their stored row.
                    if (rec.status < 1) {
                        database.update(tableName, values, "ID=?", new String[]{id});
                    } else {
                        Log.i("bau-mobil", logPrefix + "UpdateZulagenData: ID: " + id + " bereits ubertragen.");
                    }
                } else {
                    database.insertOrThrow(tableName, null, values);
                    SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    st.bindString(1, tableName);
                    rec.rowId = (int) st.simpleQueryForLong();
                    st.close();
                }
            }
        } catch(Exception ex) {
            Log.e("bau-mobil", logPrefix + "UpdateZulagenData:" + ex.getLocalizedMessage());
            // set the exception fur upstream handling
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }

    /**
     * Saves the additional info entries; empty entries or entries of sites
     * not in use are deleted instead.
     */
    @Override
    protected void saveDriverExtras() {
        String tableName = tableAdditionalInfo;
        try {
            // Remarks are kept only for activities whose id appears in this list.
            ArrayList<Integer> activeEmployeeIds = entry.getEmployeeIdsInUse();
            for (PlanningRemark thing : entry.getVehicleAssignments()) {
                ContentValues values = new ContentValues();
                Boolean isUpdate = thing.groupId > 0;
                // A remark is written when it has text or a non-negative weather key, and its
                // activity is in use. Empty text with key -1 gives false, as does key 0 with an
                // inactive activity. text must not be null.
                Boolean writeAllowed = (thing.text.length() > 0) || (thing.position >= 0);
                if (writeAllowed && activeEmployeeIds.contains(thing.activityId))
                    writeAllowed = true; // We can write
                else
                    writeAllowed = false; // Delete
                thing.recordId = entry.getPlanningId();
                values.put("RecordDate", AppUtils.formatTimestampWithZone(thing.date));
                values.put("ID_Erfassung", thing.recordId);
                values.put("ID_Baustelle", thing.activityId);
                values.put("Bemerkung", thing.note);
                values.put("ZusatzInfo", thing.text);
                values.put("ID_schluessel_wetterinfo", thing.position);
                values.put("maxTemp", thing.maxLength);
                values.put("minTemp", thing.defaultLength);
                values.put("Aufbereitungensmenge", thing.rate);
                // ID_Auftrag is stored only for positive flags; otherwise the column is left out.
                if (thing.flags > 0)
                    values.put("ID_Auftrag", thing.flags);
                if (isUpdate) {
                    String id = String.valueOf(thing.groupId);
                    // An existing remark that fails the rule is deleted from the table; a new one
                    // that fails is not stored.
                    if (writeAllowed)
                        database.update(tableName, values, "ID=?", new String[]{id});
                    else
                        database.delete(tableName, "ID=?", new String[]{id});
                } else {
                    if (writeAllowed) {
                        database.insertOrThrow(tableName, null, values);
                        SQLiteStatement st = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                        st.bindString(1, tableName);
                        thing.groupId = (int) st.simpleQueryForLong();
                        st.close();
                    }
                }
            }
        } catch(Exception ex) {
            Log.e("bau-mobil", logPrefix + "UpdateZusatzInfo:" + ex.getLocalizedMessage());
            // set the exception fur upstream handling
            throw new SQLioException(ex.getLocalizedMessage());
        }
    }
}
