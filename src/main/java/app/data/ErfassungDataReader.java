/*
 * Loads the child rows of one time recording from the local SQLite database and attaches them to
 * an HourRecording as model objects, filling in the per-record hooks of TimeRecordReader. Most
 * readers run one query with the record's planning id as the only bound parameter and append one
 * object per row to a list on the record. readAdditionalInfo groups service items under work
 * sessions, reading a session through readLeistungLvMain the first time its catalogId appears, and
 * then loads each item's quantity rows through readMengenErmittlung. Device slots, shift segments
 * and allowances are linked to objects that must already be on the record (assignments, devices,
 * employee entries), and rows without a match are dropped. Apart from readPhotos, which only logs,
 * every failure is logged under "bau-mobil" and rethrown as SQLioException.
 */
package app.data;

import android.database.Cursor;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import app.model.ObservableValue;
import app.model.TimeOfDay;
import app.model.ValueList;

import app.model2.Activity2;
import app.model2.Zulagenerfassung;
import app.model2.BreakPeriod;
import app.model2.Formula;
import app.model2.DeviceTimesheet;
import app.model2.EmployeeEntry;
import app.model2.HourRecording;
import app.model2.LocationEntry;
import app.model2.PlanningEntry;
import app.model2.ScheduleSlot;
import app.model2.PlanningRemark;
import app.model2.ServiceItem;
import app.model2.ShiftSegment;
import app.model2.WorkSession;
import app.model2.Werkstattauftrag;

/**
 * Reads from the inherited table-name fields as the base class leaves them, plus the fixed tables
 * Mengenermittlung, Werkstattauftrag, Zulagenerfassung and Stundenerfassung_ZusatzInfo.
 */
public class ErfassungDataReader extends TimeRecordReader {

    /**
     * Prepended to each log message of this class, after the shared "bau-mobil" tag.
     */
    private static final String logPrefix = ErfassungDataReader.class.getSimpleName() + ",";

    /**
     * Both arguments go straight to TimeRecordReader; unlike PlanungDataReader, this reader keeps
     * the inherited table names.
     */
    public ErfassungDataReader(HourRecording recordId, int recordId2) {
        super(recordId, recordId2);
    }

    /**
     * Reads the quantity rows of one service item from Mengenermittlung, matched on the item's
     * groupId, and adds one Formula per row to the item's listeners in PosNr order. The Formula
     * gets the row ID, ID_LV_Erfassung, ID_Formel, Wert1 to Wert6, the parsed RecordDate,
     * berechnungformel and Erlaeuterung. readAdditionalInfo calls it once per item, so an item
     * without rows simply gets no Formula added.
     */
    private void readMengenErmittlung(ServiceItem theLvLeistung)
    {
        try
        {
            String query = "SELECT ID, ID_LV_Erfassung, PosNr , Kennzeichen , Erlaeuterung , Faktor, ID_Formel, FN_REB , Berechnung ,  ErgebnisFormel ,  ErgebnisFaktor ,  Wert1 ,  Wert2,  Wert3 ,   Wert4 ,  Wert5 ,   Wert6 ,   RecordDate, berechnungformel FROM Mengenermittlung WHERE ID_LV_Erfassung=? ORDER BY PosNr ";

            String[] values = {String.valueOf(theLvLeistung.groupId)};
            Cursor cursor = database.rawQuery(query, values);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    Formula leistung = new Formula(cursor.getInt(0), cursor.getInt(1),
                            cursor.getInt(6), cursor.getDouble(11),
                            cursor.getDouble(12), cursor.getDouble(13), cursor.getDouble(14),
                            cursor.getDouble(15), cursor.getDouble(16), AppUtils.parseDate(cursor.getString(17)),cursor.getString(18),cursor.getString(4));
                   // Faktor is not a constructor argument, so it is copied onto the field after
                   // construction.
                   leistung.factor = cursor.getDouble(5);
                    theLvLeistung.listeners.add(leistung);

                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // The SQLioException thrown here propagates into readAdditionalInfo's catch, which
            // stops its loop and rethrows under its own label.
            Log.e("bau-mobil", logPrefix + "ReadMengenErmittlung:" + e.getLocalizedMessage());
            throw new SQLioException("ReadMengenErmittlung:"+ e.getLocalizedMessage());
        }
    }

    /**
     * Reads the basTable rows whose ID_StundenErfassung equals the planning id and appends one
     * LocationEntry per row to the assignments list, keeping the row ID as the entry id.
     * RecordDate becomes lastUsed and Status becomes priority. readDeviceInfo looks these entries
     * up by id and skips rows without a match, so this list has to be filled before device slots
     * can be attached.
     */
    @Override
    protected  void readOrders(HourRecording theRecord)
    {
        String selectQuery = "SELECT ID, ID_StundenErfassung, ID_Leistungsart, ID_Kostenstelle_Bauvorhaben " +
                ", Stunden, RecordDate, Status  FROM " + basTable + " WHERE ID_StundenErfassung=?";

        try
        {
            String[] values = {String.valueOf(theRecord.getPlanningId())};
            Cursor cursor = database.rawQuery(selectQuery, values);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    LocationEntry service = new LocationEntry(cursor.getInt(0), cursor.getInt(1),
                            cursor.getInt(2), cursor.getInt(3), cursor.getDouble(4));
                    service.lastUsed = AppUtils.parseDate(cursor.getString(5));
                    service.priority = cursor.getInt(6);
                    theRecord.getAssignmentsList().add(service);
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logPrefix + "ReadLeistungBAS:" + e.getLocalizedMessage());
            throw new SQLioException("ReadLeistungBAS:"  + e.getLocalizedMessage());
        }
    }

    /**
     * For each device on the record, reads the basDeviceTable rows whose ID_LeistungErfassung
     * equals the device's pendingRecordId and adds one ScheduleSlot per row to the device's
     * otherEntries. A slot takes its id and hours from the row and the entry id and kind from the
     * matching LocationEntry. An exception for one device ends the loop, so the remaining devices
     * get no slots.
     */
    @Override
    protected  void readDeviceInfo(HourRecording theRecord)
    {
        String selectQuery;

        for(DeviceTimesheet device : theRecord.getDevices())
        {
            selectQuery = "SELECT ID, ID_LeistungErfassung,  Stunden, RecordDate " +
                    " FROM " + basDeviceTable + " WHERE ID_LeistungErfassung=?";

            try
            {
                String[] values = {String.valueOf(device.pendingRecordId)};
                Cursor cursor = database.rawQuery(selectQuery, values);
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        // The lookup key is the device's pendingRecordId, not a column of the row,
                        // so all rows of one device resolve to the same entry; if none exists,
                        // every row of that device is skipped.
                        LocationEntry entry =(LocationEntry)theRecord.getAssignmentsList().findById(device.pendingRecordId);
                        if (entry != null)
                        {
                            ScheduleSlot schedule = new ScheduleSlot(cursor.getInt(0), entry.id, cursor.getInt(1), device.deviceId, cursor.getDouble(2), entry.kind);
                            schedule.stamp = AppUtils.parseDate(cursor.getString(3));
                            device.otherEntries.add(schedule);
                        }
                    }
                    cursor.close();
                }
            }
            catch (Exception e)
            {
                Log.e("bau-mobil", logPrefix + "ReadLeistungBAS:" + e.getLocalizedMessage());
                throw new SQLioException("ReadLeistungBAS:"  + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Reads the rows of basWorkerTable whose ID_Erfassung equals the planning id and attaches each
     * as a ShiftSegment to the employee entry found by the segment's code. RecordDate becomes
     * stamp and Status becomes pending. Segments whose code matches no entry are dropped, so the
     * employee entries must already be on the record.
     */
    @Override
    protected  void readDeviceTypes(HourRecording theRecord)
    {
        String selectQuery = "SELECT ID, ID_LeistungBAS ,ID_Stundenerfassung_Mitarbeiter,  Stunden" +
                ",ID_Kostenstelle_Bauvorhaben , ID_Erfassung, RecordDate, Status  " +
                "FROM " + basWorkerTable + " WHERE ID_Erfassung=?";
        try
        {
            String[] values = {String.valueOf(theRecord.getPlanningId())};
            Cursor cursor = database.rawQuery(selectQuery, values);
            if (cursor != null)
            {
                while (cursor.moveToNext() && cursor.getPosition()<cursor.getCount())
                {
                    ShiftSegment shifts = new ShiftSegment(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getDouble(3),  cursor.getInt(4),cursor.getInt(5));
                    shifts.stamp = AppUtils.parseDate(cursor.getString(6));
                    shifts.pending = cursor.getInt(7);
                    // The cast expects the entries list to hold EmployeeEntry objects; anything
                    // else throws ClassCastException, which the catch below turns into
                    // SQLioException.
                    EmployeeEntry employee = (EmployeeEntry) theRecord.getEntries().findById(shifts.code);
                    if (employee != null)
                    {
                        employee.observers2.add(shifts);
                    }
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logPrefix + "ReadLeistungBAS_MITARBEITER:" + e.getLocalizedMessage());
            throw new SQLioException("ReadLeistungBAS_MITARBEITER:"  + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the service positions of lvTable for the record, ordered by
     * ID_Kostenstelle_Bauvorhaben and then PosNr_Gesamt, and files each ServiceItem under the
     * WorkSession for its catalogId, so within a session items keep the query order. After each
     * item is added, its quantity rows are read through readMengenErmittlung, which means one
     * extra query per item.
     */
    @Override
    protected void readAdditionalInfo(HourRecording theRecord)
    {
       String selectQuery = "SELECT ID, ID_StundenErfassung, PosNr_Gesamt " +
                ", ID_Kostenstelle_Bauvorhaben , MA_Stunden, Menge,IstTeilleistung, TeilleistungText,LeistungsOrt" +
                ", RecordDate, Status,ID_Nachtrag,MainID " +
                " FROM " + lvTable + " WHERE ID_StundenErfassung=? ORDER BY ID_Kostenstelle_Bauvorhaben,PosNr_Gesamt ";
       try
       {
           String[] values = {String.valueOf(theRecord.getPlanningId())};
           Cursor cursor = database.rawQuery(selectQuery, values);
           if (cursor != null)
           {
               while (cursor.moveToNext())
               {
                    // IstTeilleistung becomes a boolean by testing for a value above zero, so 0
                    // and negative values both give false.
                    ServiceItem lvEntry = new ServiceItem(cursor.getInt(0), cursor.getInt(1),
                            cursor.getString(2), cursor.getInt(3), cursor.getDouble(4),
                            cursor.getDouble(5),cursor.getInt(6)>0,cursor.getString(7),cursor.getString(8));

                    lvEntry.createdDate = AppUtils.parseDate(cursor.getString(9));
                    // Status is stored as sortIndex and ID_Nachtrag as articleId.
                    lvEntry.sortIndex =  cursor.getInt(10);
                    lvEntry.articleId =  cursor.getInt(11);
                   // the group for this catalog is read and added on first use
                   WorkSession workSession = theRecord.findOrder(lvEntry.catalogId);
                   if (workSession == null)
                   {
                       workSession = readLeistungLvMain(lvEntry.catalogId);
                       theRecord.getCostCenters().add(workSession);
                   }
                   // The session is fetched from the record again after a possible add, and the
                   // item is attached to whatever findOrder returns there.
                   workSession = theRecord.findOrder(lvEntry.catalogId);
                   workSession.items.add(lvEntry);
                   readMengenErmittlung(lvEntry);
               }
               cursor.close();
           }
       }
       catch (Exception e)
       {
           Log.e("bau-mobil", logPrefix + "ReadLeistungLV:" + e.getLocalizedMessage());
           throw new SQLioException("ReadLeistungLV:"  + e.getLocalizedMessage());
       }

    }

    /**
     * Reads the break rows of workerBreakTable for one worker data block, matched on its groupId,
     * and appends one BreakPeriod per row to workerData.breaks. A break is built from BlockNummer,
     * begin and end times and Status; for example BeginnStd 12, BeginnMin 30, EndeStd 13 and
     * EndeMin 0 give TimeOfDay(12, 30) to TimeOfDay(13, 0).
     */
    @Override
    protected void onWorkerDataRead(PlanningEntry workerData)
    {
        //Buildup SQL String
        String sqlBreaksQueryString = "SELECT ID , BlockNummer,  BeginnStd, BeginnMin, EndeStd, EndeMin ," +
                "Pause,Status  " +
                "FROM " + workerBreakTable + " WHERE ID_Stundenerfassung_MitarbeiterData=?";
        Cursor cursor = null;
        try
        {
            String[] values = {String.valueOf(workerData.groupId)};
            cursor = database.rawQuery(sqlBreaksQueryString, values);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    BreakPeriod pause = new BreakPeriod(cursor.getInt(1),
                            new TimeOfDay(cursor.getInt(2), cursor.getInt(3)),
                            new TimeOfDay(cursor.getInt(4), cursor.getInt(5)),cursor.getInt(7));
                    pause.groupId = cursor.getInt(0);
                    // recordId takes the owning block's groupId, and setOwner links the break back
                    // to that block.
                    pause.recordId = workerData.groupId;
                    workerData.breaks.add(pause);
                    pause.setOwner(workerData);
                }
                cursor.close();
                cursor = null;
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logPrefix + "ReadMitarbeiter Pausendata:" + workerBreakTable + " " + e.getLocalizedMessage());
            throw new SQLioException("ReadMitarbeiterPausendata:"+ workerBreakTable + " "   + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the orderTable rows for the record and appends one Activity2 per row to the orders
     * list. The GuidID blob is converted with GuidConverter.fromBytes and RecordDate is parsed
     * into a date; ID_StundenArt is passed as a string while the other ids are ints.
     */
    @Override
    protected  void readSummary(HourRecording theRecord)
    {
        String query = "SELECT ID,  ID_Stundenerfassung, Status ,ID_Kostenstelle ,ID_SWGrund,  ID_StundenArt , BeginnStd,  BeginnMin,  EndeStd ,  EndeMin ,  RecordDate, ServerID, GuidID FROM " + orderTable + " WHERE ID_Stundenerfassung=?";
        try
        {
            String[] values = {String.valueOf(theRecord.getPlanningId())};
            Cursor cursor = database.rawQuery(query, values);
            if ((cursor != null))
            {
                cursor.getCount();
                while (cursor.moveToNext())
                {
                    ObservableValue activity = new Activity2(cursor.getInt(0),cursor.getInt(1),cursor.getInt(2),cursor.getInt(3),
                                       cursor.getInt(4),cursor.getString(5),new TimeOfDay(cursor.getInt(6), cursor.getInt(7)),
                                new TimeOfDay(cursor.getInt(8), cursor.getInt(9)),AppUtils.parseDate(cursor.getString(10)),
                                cursor.getInt(11),GuidConverter.fromBytes(cursor.getBlob(12)));
                    ((ValueList)theRecord.getOrders()).add(activity);
                    // The record is registered as an observer before dispatch is called, so that
                    // the dispatch that follows can reach the record.
                    activity.addObserver(theRecord);
                    activity.dispatch(activity);
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logPrefix + "ReadStundenErfassungAuftraege:" + orderTable + " " + e.getLocalizedMessage());
            throw new SQLioException("ReadStundenErfassungAuftraege:" + orderTable + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the Werkstattauftrag rows for the record and appends one Werkstattauftrag per row to
     * the extras list; IstGarantiefall and IstSchadensfall become booleans by testing for values
     * above zero. Because nothing is rethrown, rows added before a failure stay in the list and
     * the caller carries on.
     */
    @Override
    protected void   readPhotos(HourRecording theRecord)
    {
        String theQuery = "SELECT ID, ID_StundenErfassung, ID_Kostenstelle, Zaehlerstand ,EinheitID, Kosten, WerkstattAuftragsnummer,IstGarantiefall, IstSchadensfall, ErfassteStunden, Status, RecordDate, Information FROM Werkstattauftrag WHERE ID_StundenErfassung=?";

        Cursor cursor = null;
        try
        {
            cursor = database.rawQuery(theQuery, new String[]{String.valueOf(theRecord.getPlanningId())});
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    Werkstattauftrag werkstattauftrag = new Werkstattauftrag(cursor.getInt(0),cursor.getInt(1),cursor.getInt(2),
                            cursor.getDouble(3),cursor.getInt(4),cursor.getDouble(5),cursor.getString(6),cursor.getInt(7)>0,
                            cursor.getInt(8)>0,cursor.getDouble(9),cursor.getInt(10),AppUtils.parseDate(cursor.getString(11)),cursor.getString(12));
                    theRecord.getExtras().add(werkstattauftrag);
                }
                cursor.close();
            }

        }
        catch(Exception e)
        {
            // read errors are only logged here
            Log.e("bau-mobil", logPrefix + ", ReadWerkstattAuftraege:" + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the Zulagenerfassung rows for the record and adds each one to the absences list of an
     * employee entry. Unlike readDeviceTypes, which uses findById, the employee is looked up with
     * findByNumber on ID_MitarbeiterErfassung; rows without a matching employee are dropped.
     */
    @Override
    protected void readExtras(HourRecording theRecord)
    {
        //Buildup SQL String
        String sqlBreaksQueryString =
                "SELECT ID, ID_Erfassung ,ID_PersonalNr_Mitarbeiter, ID_Zulagen" +
                        ", ID_Kostenstelle_Bauvorhaben , Menge, RecordDate, Status ," +
                        "ID_MitarbeiterErfassung,Kommentar  " +
                        "FROM Zulagenerfassung WHERE ID_Erfassung=?";

        Cursor cursor = null;
        try
        {
            String[] values = {String.valueOf(theRecord.getPlanningId())};
            cursor = database.rawQuery(sqlBreaksQueryString, values);
            if (cursor != null)
            {
                while (cursor.moveToNext() && cursor.getPosition()<cursor.getCount())
                {
                    // Constructor order differs from column order: RecordDate (column 6) comes
                    // before ID_Kostenstelle_Bauvorhaben (4), Status (7), Menge (5) and Kommentar
                    // (9).
                    Zulagenerfassung zulage = new Zulagenerfassung(cursor.getInt(0),
                            cursor.getInt(1), cursor.getInt(2),cursor.getInt(3),
                            AppUtils.parseDate(cursor.getString(6)),
                            cursor.getInt(4),cursor.getInt(7),cursor.getDouble(5),cursor.getString(9));
                    zulage.employeeRecordId = cursor.getInt(8);
                    EmployeeEntry employee = (EmployeeEntry)theRecord.getEntries().findByNumber(zulage.employeeRecordId);
                    if (employee != null)
                        employee.absences.add(zulage);
                }
                cursor.close();
                cursor = null;
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logPrefix + "ReadLeistungBAS:" + e.getLocalizedMessage());
            throw new SQLioException("ReadLeistungBAS:"  + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the Stundenerfassung_ZusatzInfo rows for the record into PlanningRemark objects on the
     * vehicle assignments list. The constructor gets ID_Baustelle, ID_schluessel_wetterinfo,
     * maxTemp and minTemp as ints, ZusatzInfo, Aufbereitungensmenge as a double, and ID_Auftrag;
     * ID, ID_Erfassung and RecordDate are assigned to fields afterwards.
     */
    @Override
    protected  void readBreaks(HourRecording theRecord)
    {
        //Buildup SQL String
        String sqlBreaksQueryString = "SELECT ID, ID_Erfassung, RecordDate ," +
                "ID_Baustelle, ID_schluessel_wetterinfo , maxTemp, minTemp , ZusatzInfo,Aufbereitungensmenge,ID_Auftrag" +
                " FROM Stundenerfassung_ZusatzInfo  WHERE ID_Erfassung=?";

        Cursor cursor = null;
        try
        {
            String[] values = {String.valueOf(theRecord.getPlanningId())};
            cursor = database.rawQuery(sqlBreaksQueryString, values);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    PlanningRemark info = new PlanningRemark(cursor.getInt(3),cursor.getInt(4),cursor.getInt(5),cursor.getInt(6),cursor.getString(7),
                                                            cursor.getDouble(8),cursor.getInt(9));
                    info.groupId = cursor.getInt(0);
                    info.recordId = cursor.getInt(1);
                    info.date = AppUtils.parseDate(cursor.getString(2));
                    theRecord.getVehicleAssignments().add(info);
                }
                cursor.close();
                cursor = null;
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logPrefix + "ReadZusatzInfos:" + e.getLocalizedMessage());
            throw new SQLioException("ReadZusatzInfos:"  + e.getLocalizedMessage());
        }
    }

    /**
     * Builds the WorkSession for one ID_Bauvorhaben value from mainRecordTable, also matching the
     * planning id of the inherited record field rather than a parameter. Only the first matching
     * row is read; with no row, the session is returned exactly as the constructor built it from
     * number.
     */
    protected WorkSession readLeistungLvMain(int number)
    {
        String selectQuery =   "SELECT ID, ID_StundenErfassung, ID_Bauvorhaben ,GuidID, RecordDate, Status, Baufortschritt_Info " +
                " FROM " + mainRecordTable + " WHERE ID_StundenErfassung=? AND ID_Bauvorhaben=?";
        WorkSession order = new WorkSession(number);
        try
        {
            String[] values = {String.valueOf(record.getPlanningId()), String.valueOf(number)};
            Cursor cursor = database.rawQuery(selectQuery, values);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Fields come from fixed column positions: ID into number, ID_StundenErfassung
                    // into status, GuidID through GuidConverter into uuid, Status into revision,
                    // Baufortschritt_Info into label and RecordDate into timestamp.
                    order.number =  cursor.getInt(0);
                    order.status = cursor.getInt(1);
                    order.uuid =GuidConverter.fromBytes(cursor.getBlob(3));
                    order.revision = cursor.getInt(5);
                    order.label = cursor.getString(6);
                    order.timestamp = AppUtils.parseDate(cursor.getString(4));
                }
                cursor.close();
            }
            return order;
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logPrefix + "ReadLeistungLVMain:" + e.getLocalizedMessage());
            throw new SQLioException("ReadLeistungLVMain:"  + e.getLocalizedMessage());
        }
    }

}
