/*
 * Reads a planning record by subclassing TimeRecordReader and changing where and how some parts
 * are loaded. The constructor points the inherited table-name fields at the Planung tables, and
 * the overrides read device time slices, service assignments, the main planning row and extra info
 * rows, each with one parameterised query whose results are appended to the record or device. Cost
 * centers, devices, buildings, work types and code entries are resolved through
 * AppState.getDatabase(). Failures are logged under "bau-mobil" with logTag and rethrown as
 * SQLioException.
 */
package app.data;

import android.database.Cursor;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import app.model.ActivityHelper;
import app.model.TimeOfDay;

import app.model2.Building;
import app.model2.CostCenter;
import app.model2.DeviceTimesheet;
import app.model2.GeContent;
import app.model2.HourRecording;
import app.model2.LocationEntry;
import app.model2.PlanningRemark;
import app.model2.TimeEntry;

import state.AppState;

public class PlanungDataReader extends TimeRecordReader {

    public PlanungDataReader(HourRecording recordId, int recordId2) {
        super(recordId, recordId2);
        // Assigned after super returns, so these names take effect only for calls made after the
        // constructor.
        logTag = PlanungDataReader.class.getSimpleName();

        // planning records are read from the "Planung" tables
        mainTable = "Planung";
        workerTable = "Planung_Mitarbeiter";
        workerDataTable = "Planung_MitarbeiterData";
        driverTable = "Planung_Fahrer";
        deviceTable = "Planung_Geraet";
        deviceDataTable = "Planung_GeraeteData";

        additionalInfoTable = "Planung_ZusatzInfo";
        basTable = "Planung_Leistungserfassung_BAS";
        basDeviceTable = "Planung_Leistungserfassung_BAS_GERAET";

    }

    /**
     * Reads the time slices of one device from deviceDataTable, matched on its pendingRecordId,
     * and appends one TimeEntry per row to device.entries. A slice gets BlockNummer, begin, end
     * and stillstand as TimeOfDay hour and minute pairs, the cost center, the device id,
     * MaStundenMitarbeiterID and ID_Auftrag.
     */
    @Override
    protected  void readDeviceData(DeviceTimesheet device)
    {
        //Buildup SQL String
        String sqlBreaksQueryString = "SELECT ID , BlockNummer, ID_Kostenstelle , Stunden, BeginnStd, BeginnMin, EndeStd, EndeMin " +
                ",stillstandStd ,stillstandMin,MaStundenMitarbeiterID " +
                ",zusatzerfassung_anfangsstand,zusatzerfassung_endStand,TagesgeraetStillstand,ID_Auftrag  FROM " + deviceDataTable + " WHERE ID_Erfassung_Geraet=?";

        Cursor cursor = null;
        try
        {
            String[] values = {String.valueOf(device.pendingRecordId)};
            cursor = database.rawQuery(sqlBreaksQueryString, values);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    // An id the database cannot resolve is replaced by new CostCenter(-1, ""), so
                    // ActivityHelper never receives null.
                    CostCenter costCenter = AppState.getDatabase().getCostCenter( cursor.getInt(2));
                    if (costCenter == null)
                        costCenter = new CostCenter(-1, "");

                    TimeEntry slice = new TimeEntry(cursor.getInt(1),
                            new TimeOfDay(cursor.getInt(4), cursor.getInt(5)),
                            new TimeOfDay(cursor.getInt(6), cursor.getInt(7)),
                            new TimeOfDay(cursor.getInt(8), cursor.getInt(9)),new ActivityHelper(costCenter),device.deviceId,cursor.getInt(10),cursor.getInt(14));
                    slice.extraKey = cursor.getInt(0);
                    slice.deviceRecordId = device.pendingRecordId;
                    // endHour and minHours both come from the device's maxHours, not from the row,
                    // while hours takes Stunden.
                    slice.endHour = device.maxHours;
                    slice.minHours = device.maxHours;
                    slice.hours = cursor.getDouble(3);
                    // A TagesgeraetStillstand value above zero marks the slice as manual; 0 or a
                    // negative value leaves it false.
                    slice.manual = (cursor.getInt(13) > 0);
                    device.entries.add(slice);
                }
                cursor.close();
                cursor = null;
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logTag + "ReadGeraeteData:" + e.getLocalizedMessage());
            throw new SQLioException("ReadMitarbeiterData:"  + e.getLocalizedMessage());
        }
    }

    /**
     * Same query as ErfassungDataReader, but every LocationEntry is created with id 0 instead of
     * the row ID.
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
                    LocationEntry service = new LocationEntry(0, cursor.getInt(1),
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
            Log.e("bau-mobil", logTag + "ReadLeistungBAS:" + e.getLocalizedMessage());
            throw new SQLioException("ReadLeistungBAS:" + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the planning row whose ID equals employeeCode and copies its presets onto the record.
     * With employeeCode 0 or below nothing is queried, and if no row matches, the record is left
     * unchanged.
     */
    @Override
    protected void readMainRecord(HourRecording theRecord,int employeeCode)
    {
        if (employeeCode > 0) {
            String selectQuery = "SELECT ID, ErfasserId,\tVoreinstellungStundenArt, VoreinstellungKostenstelle, " +
                    "VoreinstellungDatum, Status, Voreinstellung_ID_SW_Grund, Bemerkung, Auftragbezogen " +
                    " FROM " + mainTable + " WHERE ID=? ";
            Cursor cursor = null;
            try {
                String[] values = {String.valueOf(employeeCode)};
                cursor = database.rawQuery(selectQuery, values);
                if ((cursor != null) && cursor.moveToNext()) {
                    theRecord.setRecordDate(AppUtils.parseDate(cursor.getString(4)));
                    // the preset id may refer to a cost center, a GeContent entry or a building
                    CostCenter costCenter = AppState.getDatabase().getCostCenter( cursor.getInt(3));
                    // Checked in order: a present cost center wins, then a present device, and
                    // only then the building, which is set to whatever getBuilding returns. For
                    // example, a cost center whose present flag is false falls through to the
                    // device lookup.
                    if (costCenter != null && costCenter.present)
                        theRecord.setSelectionJ(costCenter);
                    else
                    {
                        GeContent device = AppState.getDatabase().getDevice( cursor.getInt(3));
                        if (device != null && device.present)
                            theRecord.setSelectionVorl(device);
                        else
                        {
                            Building building = AppState.getDatabase().getBuilding(cursor.getInt(3));
                            theRecord.setSelection(building);
                        }

                    }
                    // VoreinstellungStundenArt resolves the project through getWorkType, and
                    // Voreinstellung_ID_SW_Grund resolves the work area through getCodeEntry.
                    theRecord.setProject(AppState.getDatabase().getWorkType(cursor.getString(2)));
                    theRecord.setWorkArea(AppState.getDatabase().getCodeEntry(cursor.getInt(6)));
                    theRecord.setPlanningId(cursor.getInt(0));
                    // ErfasserId goes to setEmployeeCount and Status to setWorkerId; setPlanningId
                    // takes this row's ID, which is the value the readers that bind getPlanningId
                    // then use.
                    theRecord.setEmployeeCount(cursor.getInt(1));
                    theRecord.setWorkerId(cursor.getInt(5));
                    theRecord.setDescription(cursor.getString(7));
                    theRecord.setAutoValidate((cursor.getInt(8) > 0));
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {
                Log.e("bau-mobil", logTag + "Fehler ReadMainErfassung:" + e.getLocalizedMessage());
                throw new SQLioException("Fehler ReadMainErfassung:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Planning variant of the extra info reader: additionalInfoTable is queried without the
     * ID_schluessel_wetterinfo, maxTemp, minTemp, Aufbereitungensmenge and ID_Auftrag columns read
     * by ErfassungDataReader, and it adds Bemerkung.
     */
    @Override
    protected  void readBreaks(HourRecording theRecord)
    {
        //Buildup SQL String
        String sqlBreaksQueryString = "SELECT ID, ID_Erfassung, RecordDate ," +
                "ID_Baustelle, ZusatzInfo ,Bemerkung FROM " + additionalInfoTable + " WHERE ID_Erfassung=?";
        Cursor cursor = null;
        try
        {
            String[] values = {String.valueOf(theRecord.getPlanningId())};
            cursor = database.rawQuery(sqlBreaksQueryString, values);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    // Only ID_Baustelle and ZusatzInfo come from the row; the other constructor
                    // arguments are fixed at -1, 0, 0, 0 and -1.
                    PlanningRemark info = new PlanningRemark(cursor.getInt(3),-1,0,0,cursor.getString(4),0,-1);
                    info.groupId = cursor.getInt(0);
                    info.recordId = cursor.getInt(1);
                    info.date = AppUtils.parseDate(cursor.getString(2));
                    // Bemerkung is assigned to note after construction because the constructor
                    // takes no such argument.
                    info.note = cursor.getString(5);
                    theRecord.getVehicleAssignments().add(info);
                }
                cursor.close();
                cursor = null;
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logTag + " ReadZusatzInfos:" + e.getLocalizedMessage());
            throw new SQLioException("ReadZusatzInfos:"  + e.getLocalizedMessage());
        }
    }



}
