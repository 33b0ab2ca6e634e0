/*
 * Keeps the app's local SQLite store in step with a remote data service, reached through
 * BauApiClient, in both directions. StammdatenSyncTask, started by startSync, can first upload
 * pending recorded data through uploadRecordedData. It then asks the server which tables changed
 * since each stored sync date and runs the matching sync* methods. Each of those pulls a list from
 * the client and writes every entry through a save* helper that deletes, updates or inserts one
 * row. Two smaller AsyncTasks refresh a site's LV list or its service catalog on demand. All three
 * tasks share the manager's progress dialog, the progressValue/progressMax counters and the
 * cancelled flag, and they call checkCancelled or showStep between steps, so cancelling the dialog
 * turns into an exception inside the running work.
 */
package app.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.baumobil.Startactivity;
import de.bravonor.leistungserfassung.LeistungsVerzeichnis;
import de.bravonor.leistungserfassung.LeistungsVerzeichnisInfo;
import de.bravonor.wcfclient.WCFioException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.data.GuidConverter;
import app.data.SqliteBackupHelper;
import app.data.TimesheetSaver;

import mail.MailSender;

import app.model.DataItem;
import app.model.ResultCallback;
import app.model.ResultHolder;
import app.model.TimeOfDay;
import app.model.ValueList;

import app.model2.Activity2;
import app.model2.Badge;
import app.model2.AllowanceSubgroup;
import app.model2.AuftraggeberEntry;
import app.model2.Article;
import app.model2.ArtikelDokument;
import app.model2.Building;
import app.model2.CatalogEntry;
import app.model2.CharacteristicGroup;
import app.model2.CodeEntry;
import app.model2.ContainerSummary;
import app.model2.Formula;
import app.model2.Counter;
import app.model2.Employee;
import app.model2.GeContent;
import app.model2.GeraeteMeldung;
import app.model2.Header;
import app.model2.HourRecording;
import app.model2.HourType;
import app.model2.Info;
import app.model2.IntPair;
import app.model2.ItemInfo;
import app.model2.AuftraggeberEntry;
import app.model2.LocationEntry;
import app.model2.Marker;
import app.model2.MaterialRecord;
import app.model2.BadgeInfo;
import app.model2.NachunternehmerErfassung;
import app.model2.Option;
import app.model2.OrderRecord;
import app.model2.PhotoDocumentation;
import app.model2.Picture;
import app.model2.Progress;
import app.model2.Project;
import app.model2.ProjectRef;
import app.model2.Record;
import app.model2.RecordDetails;
import app.model2.Segment;
import app.model2.Selection;
import app.model2.ServiceItem;
import app.model2.ServiceType;
import app.model2.ShiftSegment;
import app.model2.Tally;
import app.model2.TimesheetRecord;
import app.model2.TimeRange;
import app.model2.ToggleInfo;
import app.model2.Voucher;
import app.model2.Werkstattauftrag;
import app.model2.WorkSession;
import app.model2.StationInfo;
import app.model2.Zulagenerfassung;

import org.json.JSONException;

import state.AppState;

/**
 * Holds one BauApiClient and one SqliteBackupHelper for the calling activity. The sync* methods
 * are called from the tasks' doInBackground methods and report progress only by calling back into
 * the task passed to them, so they never touch the dialog directly.
 */
public class DataSyncManager {

    /**
     * Prefix put in front of log messages; each nested task declares its own logTag, which hides
     * this one inside that task.
     */
    private static final String logTag = DataSyncManager.class.getSimpleName() + ",";

    /**
     * Single dialog reused by all tasks. showProgress creates it on first use and afterwards only
     * changes its message; the post-execute and cancel handlers dismiss it, but the field stays
     * non-null, so the next showProgress call shows the same instance again.
     */
    ProgressDialog progressDialog;
    /**
     * Opened once in the constructor. The save* methods write through getWritableDatabase, and
     * most sync* methods call close on the helper after their batch.
     */
    private SqliteBackupHelper database = null;
    private Activity activity = null;
    /**
     * Most recent catalog task; startLeistungsverzeichnisSync replaces it with a fresh task on
     * every call.
     */
    private LeistungsverzeichnisSyncTask leistungsTask = null;
    private BauApiClient client = null;
    /**
     * Progress state shared by the tasks. Each publishProgress call raises progressValue by one in
     * onProgressUpdate, and the percentage shown is progressValue * 100 / progressMax. Example:
     * with progressMax 50, 25 published steps show 50%. Each task resets progressValue in
     * onPreExecute and sets progressMax in doInBackground.
     */
    protected int progressValue = 0, progressMax = 65;
    /**
     * Set by the dialog's cancel listener and by each task's onCancelled. Every checkCancelled and
     * showStep method throws a user-break exception as soon as it reads true here, which ends the
     * running sync step.
     */
    protected boolean cancelled = false;

    /**
     * Sites fetched by the latest syncBauvorhaben call; the list stays on the manager after the
     * call.
     */
    private ArrayList<Building> bauvorhaben = null;
    /**
     * Full list of container links, filled in doInBackground when the general tables or the
     * devices are synced for the first time. While it is non-null, syncFahrzeuge and syncGeraete
     * take each item's links with filterBy instead of one request per item. After a delta fetch
     * those methods store the links and set this back to null, which sends the following loop down
     * the per-item request path.
     */
    private ValueList<ProjectRef> containerCache = null;

    /**
     * clientNr goes through Integer.parseInt, so a non-numeric value raises NumberFormatException
     * before the database is opened. The database path is taken from the application context, and
     * the helper is opened right away so the save* methods can write at once.
     */
    public DataSyncManager(Activity caller, String serviceUrl, String clientNr, String testSiteKey, boolean compress) {
        client = new BauApiClient(serviceUrl, Integer.parseInt(clientNr), testSiteKey, caller.getApplicationContext(), compress);
        activity = caller;
        database = new SqliteBackupHelper(activity, AppUtils.getDatabasePath(caller.getApplicationContext()));
        database.openDatabase();
    }

    /**
     * Pulls the characteristic groups for syncDate and passes each one to saveMerkmalGruppe. The
     * returned count is the list size, or 0 when the client returns null.
     */
    private Integer syncMerkmalGruppen(Date syncDate) throws IOException, JSONException {
        ArrayList<CharacteristicGroup> characteristicGroups = client.getCharacteristicGroups(syncDate);
        Integer count = 0;
        if (characteristicGroups != null)
            count = characteristicGroups.size();

        for (CharacteristicGroup grp : characteristicGroups)
            saveMerkmalGruppe(grp);

        database.close();
        return count;
    }

    /**
     * Saves every employee for syncDate with the mobile-recording flag set, spreading roughly
     * startProgress progress ticks over the list. Example: 99 employees and 10 steps give
     * incrementProgress (99 + 1) / 10 = 10, so the task ticks after records 10, 20 … 90 (x reaches
     * 9). The padding loop below then adds calls for x = 9 and x = 10.
     */
    private Integer syncMitarbeiter(Date syncDate, StammdatenSyncTask syncTask, Integer startProgress) throws Exception {
        Integer subcount = 0, x = 0;

        ArrayList<Employee> employees = client.getEmployees(syncDate);

        if (employees != null) {
            Integer recordsToSync = employees.size();
            syncTask.checkCancelled();
            // When there are fewer records than steps, this is 0, the tick guard below never
            // fires, and all ticks come from the padding loop.
            Integer incrementProgress = (recordsToSync + 1) / startProgress;
            for (Employee mitarbeiter : employees) {
                saveMitarbeiter(mitarbeiter, true);
                subcount++;
                if (incrementProgress > 0 && subcount % incrementProgress == 0) {
                    syncTask.checkCancelled();
                    x++;
                }
            }
        }
        // Pads the progress so this step always publishes at least startProgress + 1 ticks in
        // total, whatever the list size; x ends at startProgress + 1.
        for (; x <= startProgress; x++)
            syncTask.checkCancelled();

        database.close();
        return subcount;
    }

    /**
     * Break times are not synced as a delta: the whole table is replaced with the server list each
     * time. The count is the list size, or 0 when the client returns null.
     */
    private Integer syncPausenZeiten() throws IOException, JSONException {
        Integer count = 0;
        ArrayList<TimeOfDay> zeiten = client.getBreaks();
        if (zeiten != null)
            count = zeiten.size();
        replacePausenZeiten(zeiten);
        database.close();
        return count;
    }

    /**
     * Same tick scheme as syncMitarbeiter for qualifications, requested with the extra argument 1.
     * saveQualifikation logs its own errors, so a bad entry does not stop the loop.
     */
    private Integer syncQualifikationen(Date syncDate, StammdatenSyncTask syncTask, Integer increment) throws Exception {
        Integer subcount = 0;
        int x = 0;

        ArrayList<RecordDetails> quals = client.getQualifikationen(syncDate, 1);
        syncTask.checkCancelled();
        if (quals != null) {
            Integer recordsToSync = quals.size();
            int incrementProgress = (recordsToSync + 1) / increment;
            for (RecordDetails qualification : quals) {
                saveQualifikation(qualification);
                subcount++;
                if (incrementProgress > 0 && subcount % incrementProgress == 0) {
                    syncTask.checkCancelled();
                    x++;
                }
            }
            // Once a list has arrived, increment becomes minus its size. The padding loop then
            // runs only for an empty list (bound 0, one call) and is skipped otherwise, so for a
            // non-empty list the ticks inside the loop are the only progress. Example: 5 records
            // with increment 1 give incrementProgress 6, so there are no ticks at all. A null list
            // keeps the original bound and pads normally.
            increment = -recordsToSync;
        }
        for (; x <= increment; x++)
            syncTask.checkCancelled();

        // Before closing, every stored site is checked for a site leader missing from the local
        // employee table (see validateBauvorhaben).
        validateBauvorhaben();
        database.close();
        return subcount;
    }

    /**
     * Uploads every local record that is still pending (status 0, plus status 3 time records on a
     * retry) and marks each one sent with status 1. Time records go first because their outcome
     * holds back later categories: records not yet due put their planning id into noTransfer, and
     * days whose BAS hours don't balance go into faultyBASDates. Send failures raise errorCount
     * and exceptions are logged per item, so the remaining records are still tried. At the end the
     * method throws WCFioException for send errors first, then for unbalanced BAS days, then for
     * held-back future data. Otherwise it pads progress to progressSteps and returns count.
     */
    private int uploadRecordedData(StammdatenSyncTask syncTask, Integer progressSteps, boolean isRetry) throws Exception {
        Integer errorCount = 0;
        ArrayList<Date> faultyBASDates = new ArrayList<>();
        ArrayList<Integer> noTransfer = new ArrayList<>();
        ArrayList<Integer> unAvailable = new ArrayList<>();
        ArrayList<TimesheetRecord> summaries = new ArrayList<>();
        ArrayList<Integer> stundenIDs = new ArrayList<>();
        ArrayList<Integer> erfassungs;

        // In plain time-recording mode, the pending day records (status 0) are the starting set;
        // in order-based mode the list starts empty here.
        if (!AppState.getSettings().isAuftragbezogen())
            stundenIDs = AppState.getDatabase().getRecordIdsWithStatus(0, "Stundenerfassung");
        // A retry also sends again the time records left in status 3.
        if (isRetry)
            stundenIDs.addAll(AppState.getDatabase().getRecordIdsWithStatus(3, "Stundenerfassung"));
        // With no day records, the pending order-based record ids become the set. In order-based
        // mode they are added after any retry records.
        if (stundenIDs.size() == 0) {
            stundenIDs = AppState.getDatabase().getAuftragErfassungIds(0);
        } else if (AppState.getSettings().isAuftragbezogen())
            stundenIDs.addAll(AppState.getDatabase().getAuftragErfassungIds(0));

        // Tick interval for the manual-record branch. Example: 43 ids and 11 steps give 44 / 11 -
        // 3 = 1, a tick after every counted record. With 20 ids the result is 21 / 11 - 3 = -2,
        // and the stepSize > 0 guard below turns those ticks off.
        int stepSize = (stundenIDs.size() + 1) / progressSteps - 3;
        Integer count = 0;
        int progressCount = 0;

        for (int x = 0; x < stundenIDs.size(); x++) {
            HourRecording tmpErfassung = new HourRecording(stundenIDs.get(x));

            Log.i("bau-mobil", logTag + " Transmit ID:" + stundenIDs.get(x) + " time:" + new Date().toString());
            syncTask.checkCancelled();
            // Auto-validated records are sent order by order: each Activity2 is sent on its own
            // once isTransmitAllowed agrees, and its status is set in Stundenerfassung_Auftraege.
            if (tmpErfassung.isAutoValidate()) {
                for (Activity2 auftrag : tmpErfassung.getOrders()) {
                    progressCount++;
                    // An order that may not be sent yet and whose level is 0 or below goes into
                    // unAvailable, which raises the future-data exception at the end. Orders with
                    // a positive level are skipped without a note.
                    if (isTransmitAllowed(auftrag)) {
                        int oldStatus = auftrag.level;
                        boolean erfolg;
                        // The server version picks the call: compareServerVersion returning 0 or
                        // more selects sendTimeRecord, otherwise sendEmployeeHours is used. The
                        // same switch appears for the manual branch, subcontractors and delivery
                        // notes.
                        if (AppState.getSettings().compareServerVersion("1.7.405") >= 0)
                            erfolg = client.sendTimeRecord(tmpErfassung, auftrag, syncTask);
                        else
                            erfolg = client.sendEmployeeHours(tmpErfassung, auftrag, syncTask);

                        if (erfolg) {
                            if (oldStatus > 0) {
                                tmpErfassung.setWorkerId(1);
                                TimesheetSaver timesheetSaver = new TimesheetSaver(tmpErfassung);
                                timesheetSaver.saveAll();
                            }
                            AppState.getDatabase().updateErfassungStatus(auftrag.id, 1, "Stundenerfassung_Auftraege");

                            // Each sent order adds a flagged TimesheetRecord summary; the
                            // summaries are printed as daily reports near the end of this method.
                            TimesheetRecord summary = new TimesheetRecord(auftrag.id, tmpErfassung.getRecordDateMidnight(), 1, tmpErfassung.getEmployeeCountValue(), 0, null);
                            summary.setFlagged(true);

                            summaries.add(summary);
                            count++;
                        } else {
                            Log.e("bau-mobil", logTag + " Transmit Error On Auftrag ID:" + String.valueOf(auftrag.id) + " " + tmpErfassung.formatRecordDate());
                            errorCount++;
                        }
                    } else if (auftrag.level <= 0)
                        unAvailable.add(auftrag.id);
                }
                // The day record itself is marked sent once its orders have been processed,
                // whatever each order's outcome was.
                AppState.getDatabase().updateStundenErfassungStatus(tmpErfassung.getPlanningId(), 1, tmpErfassung.recordDate, "Stundenerfassung");
            } else if (!tmpErfassung.isAutoValidate()) {
                // A manual record is sent only when it is due (see isStundenRecordingDue).
                // Otherwise its planning id goes into noTransfer, and allowances, BAS entries,
                // addenda, catalog records and workshop orders whose link field matches it stay
                // pending.
                if (isStundenRecordingDue(tmpErfassung)) {
                    try {
                        double hours;
                        double auftragHours;
                        // With mandatory BAS recording, the hours booked for the planning id
                        // (getTotalHours) are compared with the record's performance hours.
                        // Otherwise both values are 0 and the check below passes.
                        if (AppState.getSettings().isPlichterfassungBasActive()) {
                            AppState.getSettings().getMinStep();
                            hours = AppState.getDatabase().getTotalHours(tmpErfassung.getPlanningId());
                            auftragHours = tmpErfassung.getPerformanceHours();
                        } else {
                            hours = 0.0;
                            auftragHours = 0.0;
                        }
                        // Days before the lock date are not checked: both sums are set to zero, so
                        // delta is 0 and the record is sent.
                        if (AppState.getSettings().getLockDate() != null && AppState.getSettings().getLockDate().compareTo(tmpErfassung.getRecordDateMidnight()) > 0) {
                            hours = 0.0;
                            auftragHours = 0.0;
                        }
                        // diff is one booking step in hours; for example, a minimum step of 15
                        // minutes gives 0.25. With 8.0 performance hours and 7.5 booked hours,
                        // delta is 0.5, which lies outside (-0.25, 0.25), so the day is blocked. A
                        // delta of 0.1 or -0.2 passes, and exactly -0.25 is blocked.
                        double diff = AppState.getSettings().getMinStep() / 60.0;
                        double delta = auftragHours - hours;
                        // a difference of at least one booking interval blocks the transfer of this day
                        if (AppState.getSettings().isPlichterfassungBasActive() && delta != 0.0
                                && !(Math.min(delta, 0.0) > -1.0 * diff && delta < 0.0)
                                && !(Math.max(delta, 0.0) < diff && delta > 0.0)) {
                            // A blocked day is not sent. Its date is kept so that BAS records on
                            // that date are held back below and listed in the final exception.
                            faultyBASDates.add(tmpErfassung.getRecordDateMidnight());
                            tmpErfassung.getRecordDateMidnight();
                        } else {
                            progressCount++;
                            int oldStatus = tmpErfassung.getWorkerId();
                            boolean erfolg;
                            if (AppState.getSettings().compareServerVersion("1.7.405") >= 0)
                                erfolg = client.sendTimeRecord(tmpErfassung, null, syncTask);
                            else
                                erfolg = client.sendEmployeeHours(tmpErfassung, null, syncTask);
                            if (erfolg) {
                                if (oldStatus > 0) {
                                    tmpErfassung.setWorkerId(1);
                                    TimesheetSaver timesheetSaver = new TimesheetSaver(tmpErfassung);
                                    timesheetSaver.saveAll();
                                }
                                // A manual record is marked sent in Stundenerfassung by planning
                                // id, and an unflagged summary is kept for the daily report.
                                AppState.getDatabase().updateErfassungStatus(tmpErfassung.getPlanningId(), 1, "Stundenerfassung");
                                summaries.add(new TimesheetRecord(tmpErfassung.getPlanningId(), tmpErfassung.getRecordDateMidnight(), 1, tmpErfassung.getEmployeeCountValue(), 0, null));
                                count++;
                            } else {
                                Log.e("bau-mobil", logTag + " Transmit Error On ID:" + String.valueOf(stundenIDs.get(x)) + " " + tmpErfassung.formatRecordDate());
                                errorCount++;
                            }
                        }
                        progressCount++;
                    } catch (Exception e1) {
                        // Any failure while checking or sending one record is logged, and the loop
                        // moves on to the next id; errorCount is not raised for it.
                        Log.e("bau-mobil", logTag + "SyncRecordData " + e1.getMessage());
                        Log.d("bau-mobil", logTag + "SyncRecordData " + e1.getStackTrace().toString());
                    }
                    // Cancellation is checked with a progress tick every stepSize counted records.
                    if (stepSize > 0 && count % stepSize == 0) {
                        syncTask.checkCancelled();
                        progressCount++;
                    }
                    count++;
                } else {
                    noTransfer.add(tmpErfassung.getPlanningId());
                }
            }
        }

        // Pending allowances are sent unless their time record is held in noTransfer; an allowance
        // with a positive status is skipped. A failed send raises errorCount, while an exception
        // is only logged.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "Zulagenerfassung");
        for (int x = 0; x < erfassungs.size(); x++) {
            Zulagenerfassung tmpZulage = AppState.getDatabase().readZulagenData(erfassungs.get(x));

            if (tmpZulage != null && tmpZulage.status <= 0 && !noTransfer.contains(tmpZulage.stundenErfassungId)) {
                try {
                    if (client.sendAllowanceRecord(tmpZulage)) {
                        AppState.getDatabase().updateErfassungStatus(tmpZulage.rowId, 1, "Zulagenerfassung");
                        count++;
                    } else
                        errorCount++;
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData ZulagenErfassung" + e1.getMessage());
                }
            }
        }

        // A BAS service entry needs its time record, found through rank, to exist locally. It is
        // held back when that record's start date is a blocked BAS day or its rank is in
        // noTransfer.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "Leistungserfassung_BAS");
        progressCount++;

        syncTask.checkCancelled();
        for (int x = 0; x < erfassungs.size(); x++) {
            LocationEntry tmpLeistung = AppState.getDatabase().getLeistungErfassungBAS(erfassungs.get(x));
            TimesheetRecord stunden = null;
            if (tmpLeistung != null)
                stunden = AppState.getDatabase().findTimesheetRecord(tmpLeistung.rank);
            if (tmpLeistung != null && tmpLeistung.priority <= 0 && stunden != null
                    && !faultyBASDates.contains(stunden.getStartDate()) && !noTransfer.contains(tmpLeistung.rank)) {
                try {
                    if (client.sendLeistungserfassung(tmpLeistung)) {
                        AppState.getDatabase().updateErfassungStatus(tmpLeistung.id, 1, "Leistungserfassung_BAS");
                        count++;
                    } else {
                        errorCount++;
                    }
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData LeistungErfassung:" + e1.getMessage());
                }
            }
        }

        // Per-employee BAS entries follow the same rules, linked to their time record through
        // count and sent together with their code.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "Leistungserfassung_BAS_MITARBEITER");
        for (int x = 0; x < erfassungs.size(); x++) {
            ShiftSegment tmpLeistung = AppState.getDatabase().getLeistungErfassungMitarbeiter(erfassungs.get(x));
            TimesheetRecord stunden = AppState.getDatabase().findTimesheetRecord(tmpLeistung.count);
            if (tmpLeistung.pending <= 0 && stunden != null && !faultyBASDates.contains(stunden.getStartDate())
                    && !noTransfer.contains(tmpLeistung.count)) {
                try {
                    if (client.sendEmployeeServiceRecord(tmpLeistung, tmpLeistung.code)) {
                        AppState.getDatabase().updateErfassungStatus(tmpLeistung.id, 1, "Leistungserfassung_BAS_MITARBEITER");
                        count++;
                    } else {
                        errorCount++;
                    }
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData LeistungErfassung BAS Mitarbeiter:" + e1.getMessage());
                }
            }
        }

        // Catalog addenda (vouchers) are linked to their time record through periodId and are held
        // back when that id is in noTransfer.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "LeistungLV_Nachtraege");
        progressCount++;

        syncTask.checkCancelled();
        for (int x = 0; x < erfassungs.size(); x++) {
            Voucher nachtrag = AppState.getDatabase().findVoucher(erfassungs.get(x));
            if (nachtrag != null && nachtrag.priority <= 0 && !noTransfer.contains(nachtrag.periodId)) {
                try {
                    if (client.sendLvRecord(nachtrag)) {
                        AppState.getDatabase().updateErfassungStatus(nachtrag.id, 1, "LeistungLV_Nachtraege");
                        count++;
                    } else {
                        errorCount++;
                    }
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData LeistungErfassung Nachtraege:" + e1.getMessage());
                }
            }
        }

        // Main performance entries are skipped when their status value is in noTransfer. Against
        // servers at or above the second version threshold, an entry is sent and, on success, it
        // and each of its items are marked sent. Against older servers it is marked sent without
        // any request.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "LeistungsErfassungMain");
        progressCount++;
        syncTask.checkCancelled();
        for (int x = 0; x < erfassungs.size(); x++) {
            WorkSession leistungslvMain = AppState.getDatabase().readLeistungLvMain(erfassungs.get(x));
            if (!noTransfer.contains(leistungslvMain.status)) {
                if (AppState.getSettings().compareServerVersion("1.7.411") >= 0) {
                    if (client.sendPerformanceEntry(leistungslvMain)) {
                        AppState.getDatabase().updateErfassungStatus(leistungslvMain.number, 1, "LeistungsErfassungMain");
                        for (ServiceItem leistungslv : leistungslvMain.items) {
                            AppState.getDatabase().updateErfassungStatus(leistungslv.groupId, 1, "Leistungserfassung_LV");
                        }
                    }
                } else
                    AppState.getDatabase().updateErfassungStatus(leistungslvMain.number, 1, "LeistungsErfassungMain");
            }
        }

        // The catalog positions still in status 0 are sent one by one; positions already marked
        // through a main entry above are no longer read here. After a successful send, the
        // position's quantity lines (getCostItems by groupId) go out in one sendQuantities call
        // before the position is marked sent.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "Leistungserfassung_LV");
        for (int x = 0; x < erfassungs.size(); x++) {
            ServiceItem tmpLeistung = AppState.getDatabase().getLeistungLVPos(erfassungs.get(x));
            if (tmpLeistung != null && tmpLeistung.sortIndex <= 0 && !noTransfer.contains(tmpLeistung.subId)) {
                try {
                    if (client.sendPerformanceRecord(tmpLeistung)) {
                        ArrayList<Formula> mengenList = AppState.getDatabase().getCostItems(tmpLeistung.groupId);
                        if (mengenList.size() > 0)
                            client.sendQuantities(mengenList, tmpLeistung);
                        AppState.getDatabase().updateErfassungStatus(tmpLeistung.groupId, 1, "Leistungserfassung_LV");
                        count++;
                    } else {
                        errorCount++;
                    }
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData LeistungErfassung LV:" + e1.getMessage());
                }
            }
        }

        // Device reports are sent one by one. After a successful send, type 7 is stored as 1 and
        // type 8 as 9, together with the report's timestamp. The tick interval is half the list
        // rounded up, for example (5 + 1) / 2 = 3 for five reports.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "GeraeteMeldungen");
        int increment = (erfassungs.size() + 1) / 2;
        int sentReports = 0;

        for (int x = 0; x < erfassungs.size(); x++) {
            GeraeteMeldung geraeteMeldung = AppState.getDatabase().getGeraeteMeldung(erfassungs.get(x));
            if (geraeteMeldung != null && geraeteMeldung.status <= 0) {
                try {
                    if (client.sendGeraeteMeldung(geraeteMeldung)) {
                        if (geraeteMeldung.type == 7)
                            geraeteMeldung.type = 1;
                        if (geraeteMeldung.type == 8)
                            geraeteMeldung.type = 9;

                        AppState.getDatabase().updateGeraeteMeldungStatus(geraeteMeldung.id, 1, geraeteMeldung.getTimestamp(), geraeteMeldung.type);
                        count++;
                        sentReports++;
                    } else {
                        errorCount++;
                    }
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData " + e1.getMessage());
                }

                if (increment > 0 && count % increment == 0) {
                    syncTask.checkCancelled();
                    progressCount++;
                }
            }
        }

        // If at least one report went out, the reports are booked with one extra call; an
        // IOException there is only logged.
        if (sentReports > 0)
            try {
                client.bookDeviceReport();
            } catch (IOException e) {
                Log.e("bau-mobil", "BookGeraeteMeldung:" + e.getMessage());
            }

        // Device changes are loaded from their row id through the Project constructor and marked
        // sent together with their time value.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "GeraeteVeraenderung");
        increment = (erfassungs.size() + 1) / 2;

        for (int x = 0; x < erfassungs.size(); x++) {
            Project veraenderung = new Project(erfassungs.get(x));
            if (veraenderung.getStatus() <= 0) {
                try {
                    if (client.sendGeraeteVeraenderung(veraenderung)) {
                        AppState.getDatabase().updateGeraeteVeraenderung(veraenderung.getId(), 1, veraenderung.time);
                        count++;
                    } else
                        errorCount++;
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData " + e1.getMessage());
                }

                if (increment > 0 && count % increment == 0) {
                    syncTask.checkCancelled();
                    progressCount++;
                }
            }
        }

        // A subcontractor record is sent only with status 0 or below, a positive id and a reached
        // date. Every record that fails these checks adds -1 to noTransfer; that makes the list
        // non-empty and so raises the future-data exception at the end.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "NachunternehmerErfassung");
        increment = (erfassungs.size() + 1) / 2;
        for (int x = 0; x < erfassungs.size(); x++) {
            NachunternehmerErfassung tmpNachunternehmerErfassung = new NachunternehmerErfassung(erfassungs.get(x).intValue());
            if (tmpNachunternehmerErfassung.status <= 0 && tmpNachunternehmerErfassung.id > 0
                    && isDateReached(tmpNachunternehmerErfassung.date)) {
                try {
                    boolean erfolg;
                    if (AppState.getSettings().compareServerVersion("1.7.405") >= 0)
                        erfolg = client.createSubcontractorRecord(tmpNachunternehmerErfassung);
                    else
                        erfolg = client.sendSubcontractorRecord(tmpNachunternehmerErfassung);
                    if (erfolg) {
                        AppState.getDatabase().updateErfassungStatus(tmpNachunternehmerErfassung.id, 1, "NachunternehmerErfassung");
                        count++;
                    } else
                        errorCount++;
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData (Nachunternehmer)" + e1.getMessage());
                }

                if (increment > 0 && count % increment == 0) {
                    syncTask.checkCancelled();
                    progressCount++;
                }
            } else
                noTransfer.add(-1);
        }

        // Workshop orders are held back when their entryId is in noTransfer.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "Werkstattauftrag");
        increment = (erfassungs.size() + 1) / 2;
        for (int x = 0; x < erfassungs.size(); x++) {
            Werkstattauftrag tmpWerkstatt = AppState.getDatabase().getWerkstattAuftrag(erfassungs.get(x).intValue());
            if (tmpWerkstatt != null && tmpWerkstatt.status <= 0 && tmpWerkstatt.id > 0
                    && !noTransfer.contains(tmpWerkstatt.entryId)) {
                try {
                    if (client.sendWorkOrder(tmpWerkstatt)) {
                        AppState.getDatabase().updateErfassungStatus(tmpWerkstatt.id, 1, "Werkstattauftrag");
                        count++;
                    } else
                        errorCount++;
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData (Werkstattauftrag)" + e1.getMessage());
                }
                if (increment > 0 && count % increment == 0) {
                    syncTask.checkCancelled();
                    progressCount++;
                }
            }
        }

        // Delivery notes are sent only when getQuantity() is 0 or less, getStatus() is positive
        // and the date has been reached. The getStatus() value is also the key passed when the
        // note is marked sent.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "MaterialerfassungLieferschein");
        increment = (erfassungs.size() + 1) / 2;
        for (int x = 0; x < erfassungs.size(); x++) {
            MaterialRecord materialRecord = new MaterialRecord(erfassungs.get(x));
            if (materialRecord.getQuantity() <= 0 && materialRecord.getStatus() > 0 && isDateReached(materialRecord.getDate())) {
                try {
                    boolean erfolg;
                    if (AppState.getSettings().compareServerVersion("1.7.405") >= 0)
                        erfolg = client.sendDeliveryNote(materialRecord);
                    else
                        erfolg = client.sendDeliveryNoteBatch(materialRecord);

                    if (erfolg) {
                        AppState.getDatabase().updateErfassungStatus(materialRecord.getStatus(), 1, "MaterialerfassungLieferschein");
                        count++;
                    } else
                        errorCount++;
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData (MaterialErfassung)" + e1.getMessage());
                }

                if (increment > 0 && count % increment == 0) {
                    syncTask.checkCancelled();
                    progressCount++;
                }
            }
        }

        // Pending orders arrive as a plain id array. Each OrderRecord is sent and then marked by
        // its orderState value in the Bestellung table.
        Integer[] ausstehendeBestellungen = AppState.getDatabase().getPendingOrderIds();
        if (ausstehendeBestellungen.length > 0) {
            for (int bestellID : ausstehendeBestellungen) {
                OrderRecord order = new OrderRecord(bestellID);
                try {
                    if (client.sendOrder(order)) {
                        count++;
                        AppState.getDatabase().updateErfassungStatus(order.orderState, 1, "Bestellung");
                    } else
                        errorCount++;
                } catch (Exception e1) {
                    Log.e("bau-mobil", "Upload Bestellung " + e1.getMessage());
                }
            }
        }

        // Photo documentation is read in both status 0 and status 2. An item is sent when revision
        // is not 1, pageIndex is positive and the date has been reached; this loop changes no
        // status itself.
        erfassungs = AppState.getDatabase().getRecordIdsWithStatus(0, "Fotodokumentation");
        erfassungs.addAll(AppState.getDatabase().getRecordIdsWithStatus(2, "Fotodokumentation"));
        increment = (erfassungs.size() + 1) / 2;
        for (int x = 0; x < erfassungs.size(); x++) {
            PhotoDocumentation tmpDoc = new PhotoDocumentation(erfassungs.get(x).intValue());
            if (tmpDoc.revision != 1 && tmpDoc.pageIndex > 0 && isDateReached(tmpDoc.date)) {
                try {
                    if (client.sendFotodokumentation(tmpDoc))
                        count++;
                    else
                        errorCount++;
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + "SyncRecordData (Fotodokumentation)" + e1.getMessage());
                }

                if (increment > 0 && count % increment == 0) {
                    syncTask.checkCancelled();
                    progressCount++;
                }
            }
        }

        // Finds the earliest and latest day among the sent time records and prints a report for
        // each summary. A failure stops the printing and is only logged.
        Date firstDate = null;
        Date lastDate = null;

        try {
            for (int i = 0; i < summaries.size(); i++) {
                TimesheetRecord entry = summaries.get(i);
                if (firstDate == null)
                    firstDate = entry.getStartDate();
                else if (firstDate.compareTo(entry.getStartDate()) > 0)
                    firstDate = entry.getStartDate();
                if (lastDate == null)
                    lastDate = entry.getStartDate();
                else if (lastDate.compareTo(entry.getStartDate()) < 0)
                    lastDate = entry.getStartDate();
                entry.printReport();
            }
        } catch (Exception e1) {
            Log.e("bau-mobil", "Print Tagesreport:" + e1.getMessage());
        }

        // Only one exception is thrown, in a fixed order: send errors come before unbalanced BAS
        // days, and those come before held-back future data. Example: two failed sends plus one
        // blocked day give the error_Dataserver text followed by 2.
        if (errorCount > 0)
            throw new WCFioException(activity.getString(R.string.error_Dataserver) + errorCount);

        // The blocked days are joined with single spaces, each formatted with its weekday.
        if (faultyBASDates.size() > 0) {
            String dateList = null;
            for (Date date : faultyBASDates)
                if (dateList == null)
                    dateList = AppUtils.formatDateWithWeekday(date);
                else
                    dateList += " " + AppUtils.formatDateWithWeekday(date);
            throw new WCFioException(activity.getString(R.string.error_BASData) + dateList);
        }

        if ((noTransfer.size() > 0) || (unAvailable.size() > 0))
            throw new WCFioException(activity.getString(R.string.error_FutureData));

        // If nothing was thrown, ticks are padded until progressCount passes progressSteps.
        for (; progressCount <= progressSteps; progressCount++)
            syncTask.checkCancelled();

        return count;
    }

    /**
     * Passes each SW reason for syncDate to saveSwGrund; a null list gives 0.
     */
    private Integer syncSwGruende(Date syncDate) throws IOException, JSONException {
        ArrayList<CodeEntry> details = null;
        Integer count = 0;

        details = client.getSwGruende(syncDate);
        if (details != null)
            for (CodeEntry codeEntry : details) {
                saveSwGrund(codeEntry);
                count++;
            }

        database.close();
        return count;
    }

    /**
     * Reads the server version and, if the response contains a slash, keeps only the part before
     * the first one: a response "a/b" stores "a". The value goes into settings, where the version
     * switches in this class read it. Any failure is only logged.
     */
    private void syncServerVersion() {
        try {
            String serverResponse = client.getServerVersion(Boolean.FALSE);
            String cleanVersion = serverResponse;
            String versions[] = serverResponse.split("/");
            if (versions != null && versions.length > 1) {
                cleanVersion = versions[0];
            }
            AppState.getSettings().setServerVersion(cleanVersion);
            // Settings are written out here only when isLocked() returns true.
            if (AppState.getSettings().isLocked())
                AppState.getSettings().saveSettings();

        } catch (Exception e) {
            Log.e("bau-mobil", logTag + " SyncServerVersion:" + e.getMessage());
        }
    }

    /**
     * Same pattern as syncSwGruende for hour types; a null list gives 0.
     */
    private Integer syncStundenarten(Date syncDate) throws IOException, JSONException {
        ArrayList<HourType> details = null;
        Integer count = 0;

        details = client.getStundenarten(syncDate);
        if (details != null)
            for (HourType stundenart : details) {
                saveStundenart(stundenart);
                count++;
            }

        database.close();
        return count;
    }

    /**
     * Text block groups are requested with null rather than syncDate.
     */
    private Integer syncTextbausteinGruppen(Date syncDate) throws IOException, JSONException {
        ArrayList<ItemInfo> textbausteinGruppen = client.getTextBausteinGruppen(null);
        Integer count = 0;

        for (ItemInfo gruppe : textbausteinGruppen) {
            count++;
            saveTextbausteinGruppe(gruppe);
        }

        database.close();

        return count;
    }

    /**
     * Unlike groups and text blocks, subgroups are requested with syncDate.
     */
    private Integer syncTextbausteinUntergruppen(Date syncDate) throws IOException, JSONException {
        ArrayList<Tally> textbausteinUntergruppen = client.getTextBausteinUntergruppen(syncDate);
        Integer count = 0;

        for (Tally gruppe : textbausteinUntergruppen) {
            count++;
            saveTextbausteinUntergruppe(gruppe);
        }

        database.close();

        return count;
    }

    /**
     * Text blocks, like their groups, are requested with null.
     */
    private Integer syncTextbausteine(Date syncDate) throws IOException, JSONException {
        ArrayList<TimeRange> textbausteine = client.getTextBausteine(null);
        Integer count = 0;

        for (TimeRange baustein : textbausteine) {
            count++;
            saveTextbaustein(baustein);
        }

        database.close();

        return count;
    }

    /**
     * Weather conditions are replaced as a whole, like break times; the count is the list size, or
     * 0 for null.
     */
    private Integer syncWetterBedingungen() throws IOException, JSONException {
        ArrayList<Option> bedingungen = client.getWetterBedingungen();
        Integer count = 0;
        if (bedingungen != null)
            count = bedingungen.size();
        replaceWetterBedingungen(bedingungen);
        database.close();
        return count;
    }

    /**
     * Saves allowances with progress ticks. Here the tick check runs before count++, so the first
     * record already ticks (0 % n == 0). Example: 29 allowances and 3 steps give incrementProgress
     * 10, with ticks before records 1, 11 and 21 (x = 3); the padding loop then adds one call for
     * x = 3.
     */
    private Integer syncZulagen(Date syncDate, StammdatenSyncTask syncTask, Integer increment) throws Exception {
        Integer count = 0;

        ArrayList<Segment> zulagen = client.getAllowances(syncDate);
        syncTask.checkCancelled();
        int x = 0;
        int incrementProgress = (zulagen.size() + 1) / increment;
        for (Segment zulage : zulagen) {
            if (incrementProgress > 0 && count % incrementProgress == 0) {
                syncTask.checkCancelled();
                x++;
            }
            count++;
            saveZulage(zulage);
        }

        for (; x <= increment; x++)
            syncTask.checkCancelled();

        database.close();

        return count;
    }

    /**
     * Allowance groups are saved without progress ticks; the count is the number handled.
     */
    private Integer syncZulagenGruppen(Date syncDate) throws IOException, JSONException {
        ArrayList<Progress> zulagenGruppen = null;
        Integer count = 0;

        zulagenGruppen = client.getAllowanceGroups(syncDate);

        for (Progress gruppe : zulagenGruppen) {
            count++;
            saveZulagenGruppe(gruppe);
        }

        database.close();
        return count;
    }

    /**
     * Same as syncZulagenGruppen for allowance subgroups.
     */
    private Integer syncZulagenUntergruppen(Date syncDate) throws IOException, JSONException {
        ArrayList<AllowanceSubgroup> zulagenUntergruppen = null;
        Integer count = 0;

        zulagenUntergruppen = client.getAllowanceSubgroups(syncDate);
        for (AllowanceSubgroup untergruppe : zulagenUntergruppen) {
            count++;
            saveZulagenUntergruppe(untergruppe);
        }

        database.close();
        return count;
    }

    /**
     * One article row: an inactive article is deleted by ID_Artikel. Otherwise a COUNT(*) query
     * decides between updating and inserting the same column set, with availableFrom written by
     * formatTimestampWithZone. Errors from the update or insert are logged and not rethrown, while
     * the delete and the count query sit outside the try. The other save* methods follow this
     * delete-or-upsert pattern with their own key.
     */
    private void saveArtikel(Article article) {
        ContentValues values = new ContentValues();
        if (!article.active)
            database.getWritableDatabase().delete("Artikel", "ID_Artikel=?", new String[]{Long.toString(article.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM " + "Artikel" + " WHERE ID_Artikel=?");
            proc.bindLong(1, article.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();

            values.put("ID_Artikel", article.id);
            values.put("ID_ArtikelUnterGruppe", article.subgroupId);
            values.put("ID_ArtikelGruppe", article.groupId);
            values.put("Artikelnr", article.articleNumber);
            values.put("Listenpreis", article.price);
            values.put("Artikelnr", article.articleNumber);
            values.put("Bezeichnung", article.name);
            values.put("VerfuegbarFuer", article.verfuegbarFuer);
            values.put("Verfuegbar_Ab", AppUtils.formatTimestampWithZone(article.availableFrom));
            values.put("Status", article.status);
            values.put("Scancode", article.scanCode);
            values.put("Einheit", article.unitId);
            values.put("Beschreibung", article.description);
            values.put("extendedArtikelNummer", article.extendedNumber);

            try {
                if (hasRecord)
                    database.getWritableDatabase().update("Artikel", values, "ID_Artikel=?", new String[]{Long.toString(article.id)});
                else
                    database.getWritableDatabase().insert("Artikel", null, values);
            } catch (Exception e1) {
                Log.e("bau-mobil", logTag + " Artikel:" + e1.getMessage());
            }
        }
    }

    /**
     * Inserts one article document, with its GUID id stored as bytes through GuidConverter.
     * insertOrThrow raises on any insert error, for example a constraint violation, and such
     * failures are only logged. syncArtikel removes the article's stored documents before it calls
     * this.
     */
    private void saveArtikelDokument(ArtikelDokument artikelDokument) {
        ContentValues values = new ContentValues();
        values.put("ID_Artikel", artikelDokument.articleId);
        values.put("ID_ArtikelDokuments", GuidConverter.toBytes(artikelDokument.id));
        values.put("DokumentType", artikelDokument.documentType);
        values.put("Orientation", artikelDokument.orientation);
        values.put("Thumbnail", artikelDokument.thumbnail);
        try {
            database.getWritableDatabase().insertOrThrow("ArtikelDokuments", null, values);
        } catch (Exception e1) {
            Log.e("bau-mobil", logTag + " ArtikelDokuments:" + e1.getMessage());
        }
    }

    /**
     * Article groups are keyed by ID_ArtikelGruppe, with count written as Gruppennr; inactive
     * groups are deleted.
     */
    private void saveArtikelGruppe(Record gruppe) {
        ContentValues values = new ContentValues();
        if (!gruppe.active)
            database.getWritableDatabase().delete("Artikelgruppen", "ID_ArtikelGruppe=?", new String[]{Long.toString(gruppe.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM " + "Artikelgruppen" + " WHERE ID_ArtikelGruppe=?");
            proc.bindLong(1, gruppe.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();

            values.put("ID_ArtikelGruppe", gruppe.id);
            values.put("Gruppennr", gruppe.count);
            values.put("Bezeichnung", gruppe.name);
            try {
                if (hasRecord)
                    database.getWritableDatabase().update("Artikelgruppen", values, "ID_ArtikelGruppe=?", new String[]{Long.toString(gruppe.id)});
                else
                    database.getWritableDatabase().insert("Artikelgruppen", null, values);
            } catch (Exception e1) {
                Log.e("bau-mobil", logTag + " Artikelgruppen:" + e1.getMessage());
            }
        }
    }

    /**
     * Article subgroups take their parent group id from version and their number from count.
     */
    private void saveArtikelUntergruppe(Header untergruppe) {
        ContentValues values = new ContentValues();
        if (!untergruppe.active)
            database.getWritableDatabase().delete("ArtikelUntergruppen", "ID_ArtikelUnterGruppe=?", new String[]{Long.toString(untergruppe.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM " + "ArtikelUntergruppen" + " WHERE ID_ArtikelUnterGruppe=?");
            proc.bindLong(1, untergruppe.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();

            values.put("ID_ArtikelUnterGruppe", untergruppe.id);
            values.put("ID_ArtikelGruppe", untergruppe.version);
            values.put("UnterGruppennr", untergruppe.count);
            values.put("Bezeichnung", untergruppe.title);
            try {
                if (hasRecord)
                    database.getWritableDatabase().update("ArtikelUntergruppen", values, "ID_ArtikelUnterGruppe=?", new String[]{Long.toString(untergruppe.id)});
                else
                    database.getWritableDatabase().insert("ArtikelUntergruppen", null, values);
            } catch (Exception e1) {
                Log.e("bau-mobil", logTag + " ArtikelUntergruppen:" + e1.getMessage());
            }
        }
    }

    /**
     * Replaces a site's client links. When ID is given, all rows for that cost center are deleted
     * first; then each pair is inserted with first as the site and second as the client. A pair
     * that breaks a constraint (already present) is ignored, and other errors are logged while the
     * loop continues.
     */
    private void saveBauvorhabenAuftraggeber(List<IntPair> beziehungen, Integer ID) {
        if (ID != null)
            try {
                database.getWritableDatabase().delete("Bauvorhaben_Auftraggeber", "ID_Kostenstelle_Bauvorhaben=?", new String[]{String.valueOf(ID)});
            } catch (Exception e) {
                Log.e("bau-mobil", logTag + "delete Bauvorhaben Auftraggeber:" + e.getMessage());
            }

        for (IntPair beziehung : beziehungen) {
            try {
                ContentValues values = new ContentValues();
                values.put("ID_Kostenstelle_Bauvorhaben", beziehung.first);
                values.put("ID_Auftraggeber", beziehung.second);
                database.getWritableDatabase().insertOrThrow("Bauvorhaben_Auftraggeber", null, values);
            } catch (SQLiteConstraintException ignored) {
                // entry already exists
            } catch (Exception e1) {
                Log.e("bau-mobil", logTag + "insert Bauvorhaben Auftraggeber:" + e1.getMessage());
            }
        }
    }

    /**
     * Site types have no try block, so a database error here propagates to syncBaustellenarten and
     * ends that sync step. The check for -1 only writes a log line.
     */
    private void saveBaustellenart(Info baustellenart) {
        ContentValues values = new ContentValues();
        if (!baustellenart.active)
            database.getWritableDatabase().delete("Baustellenarten", "Id=?", new String[]{Long.toString(baustellenart.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Baustellenarten WHERE Id=?");
            proc.bindLong(1, baustellenart.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            if (baustellenart.id == -1)
                Log.i("bau-mobil", logTag + "found");
            values.put("Id", baustellenart.id);
            values.put("Bezeichnung", baustellenart.name);
            if (hasRecord)
                database.getWritableDatabase().update("Baustellenarten", values, "Id=?", new String[]{Long.toString(baustellenart.id)});
            else
                database.getWritableDatabase().insert("Baustellenarten", null, values);
        }
    }

    /**
     * Sites are keyed by the cost center number as a string. Inactive sites are deleted; others
     * are upserted with LastUpdate set to now. The exemption start is formatted with
     * formatIsoDateMillis and the end with formatTimestampWithZone. A missing date is stored as
     * NULL, so an update also clears an old value.
     */
    private void saveBauvorhaben(Building bauvorhaben) {
        ContentValues values = new ContentValues();
        String KStNr = Long.toString(bauvorhaben.getId());
        if (bauvorhaben.inactive) {
            Log.i("bau-mobil", logTag + "l\u00f6sche Bauvorhaben:" + KStNr + "," + bauvorhaben.name);
            database.getWritableDatabase().delete("Bauvorhaben", "ID_Kostenstelle=?", new String[]{KStNr});
        } else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Bauvorhaben WHERE ID_Kostenstelle=?");
            proc.bindString(1, KStNr);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Kostenstelle", bauvorhaben.getId());
            values.put("Bezeichnung", bauvorhaben.name);
            values.put("Info", bauvorhaben.label);
            values.put("Strasse", bauvorhaben.street);
            values.put("Ort", bauvorhaben.city);
            values.put("Ortsteil", bauvorhaben.zone);
            values.put("Postleitzahl", bauvorhaben.code);
            values.put("Breitengrad", bauvorhaben.latitude);
            values.put("Laengengrad", bauvorhaben.longitude);
            values.put("Radius", bauvorhaben.altitude);
            values.put("ID_Auftraggeber", bauvorhaben.floor);
            values.put("ID_Bauleiter", bauvorhaben.wing);
            values.put("BaustellenArt", bauvorhaben.section);
            values.put("Postleitzahl", bauvorhaben.code);
            values.put("LV", bauvorhaben.special);
            values.put("Arge", bauvorhaben.archived);
            values.put("GewerbeAufsicht", bauvorhaben.locked);
            values.put("GewerbeAufsichtText", bauvorhaben.note);
            values.put("ID_Kostenstelle_ext", bauvorhaben.displayName);
            values.put("LastUpdate", AppUtils.formatTimestampWithZone(new Date()));
            values.put("MaxArbeitszeitUeberschreitung", bauvorhaben.maxWorkTimeExceeded);
            if (bauvorhaben.from != null)
                values.put("AusnahmeGenehmigungVon", AppUtils.formatIsoDateMillis(bauvorhaben.from));
            else
                values.putNull("AusnahmeGenehmigungVon");
            if (bauvorhaben.until != null)
                values.put("AusnahmeGenehmigungBis", AppUtils.formatTimestampWithZone(bauvorhaben.until));
            else
                values.putNull("AusnahmeGenehmigungBis");
            if (hasRecord)
                database.getWritableDatabase().update("Bauvorhaben", values, "ID_Kostenstelle=?", new String[]{KStNr});
            else
                database.getWritableDatabase().insert("Bauvorhaben", null, values);
        }
    }

    /**
     * BAS defaults are keyed by the pair of value (cost center) and max (service type). An entry
     * that is not finished deletes that pair; a finished one is upserted with RecordDate set to
     * now. Errors are only logged.
     */
    private void saveBauvorhabenBasVorgabe(Counter baustellenVorgabe) {
        ContentValues values = new ContentValues();
        String KStNr = String.valueOf(baustellenVorgabe.value);
        String IDLeistungsart = String.valueOf(baustellenVorgabe.max);
        String[] filters = new String[]{KStNr, IDLeistungsart};
        SQLiteStatement proc;

        try {
            proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Bauvorhaben_BAS_Vorgaben WHERE ID_Leistungsart=? ");
            proc.bindString(1, IDLeistungsart);
            proc.simpleQueryForLong();
            proc.close();

            if (!baustellenVorgabe.finished) {
                Log.i("bau-mobil", logTag + "l\ufffdsche BauvorhabenBAS Vorgabe:" + KStNr + "," + IDLeistungsart);
                database.getWritableDatabase().delete("Bauvorhaben_BAS_Vorgaben", "ID_Kostenstelle_Bauvorhaben=? and ID_Leistungsart=?", filters);
            } else {
                proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Bauvorhaben_BAS_Vorgaben WHERE ID_Kostenstelle_Bauvorhaben=? and ID_Leistungsart=?");
                proc.bindString(1, KStNr);
                proc.bindString(2, IDLeistungsart);
                Boolean hasRecord = proc.simpleQueryForLong() > 0;
                proc.close();
                values.put("ID_Kostenstelle_Bauvorhaben", baustellenVorgabe.value);
                values.put("ID_Leistungsart", baustellenVorgabe.max);
                values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
                if (hasRecord)
                    database.getWritableDatabase().update("Bauvorhaben_BAS_Vorgaben", values, "ID_Kostenstelle_Bauvorhaben=? AND ID_Leistungsart=?", new String[]{KStNr, IDLeistungsart});
                else
                    database.getWritableDatabase().insert("Bauvorhaben_BAS_Vorgaben", null, values);
            }
        } catch (Exception e1) {
            Log.e("bau-mobil", logTag + "UpdateBauvorhabenBAS_Vorgaben: " + e1.getMessage());
        }
    }

    /**
     * Site catalog header, keyed by level as ID_LV; entries that are not visible are deleted.
     * catalogDate fills LVDate and may be null. The method returns false only when the update or
     * insert throws, so a delete also counts as success in the caller's tally.
     */
    private boolean saveBauvorhabenLv(CatalogEntry lv, Date catalogDate) {
        ContentValues values = new ContentValues();
        if (!lv.visible)
            database.getWritableDatabase().delete("Bauvorhaben_LV", "ID_LV=?", new String[]{Long.toString(lv.level)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Bauvorhaben_LV WHERE ID_LV=?");
            proc.bindLong(1, lv.level);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Kostenstelle_Bauvorhaben", lv.catalogId);
            values.put("ID_LV", lv.level);
            values.put("Beschreibung", lv.title);
            values.put("FreigabeAb", AppUtils.formatTimestampWithZone(lv.startDate));
            if (catalogDate == null)
                values.putNull("LVDate");
            else
                values.put("LVDate", AppUtils.formatTimestampWithZone(catalogDate));
            try {
                if (hasRecord)
                    database.getWritableDatabase().update("Bauvorhaben_LV", values, "ID_LV=?", new String[]{Long.toString(lv.level)});
                else
                    database.getWritableDatabase().insert("Bauvorhaben_LV", null, values);
            } catch (Exception e1) {
                Log.e("bau-mobil", logTag + "UpdateBauvorhaben_LV:" + e1.getMessage());
                return false;
            }

        }
        return true;

    }

    /**
     * Documentation areas are keyed by count; disabled ones are deleted, others get RecordDate
     * now.
     */
    private void saveDokumentationsBereich(ToggleInfo bereich) {
        ContentValues values = new ContentValues();
        if (!bereich.enabled)
            database.getWritableDatabase().delete("DokumentationsBereich", "ID=?", new String[]{Long.toString(bereich.count)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM DokumentationsBereich WHERE ID=?");
            proc.bindLong(1, bereich.count);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID", bereich.count);
            values.put("Bereich", bereich.label);
            values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
            if (hasRecord)
                database.getWritableDatabase().update("DokumentationsBereich", values, "ID=?", new String[]{Long.toString(bereich.count)});
            else
                database.getWritableDatabase().insert("DokumentationsBereich", null, values);
        }
    }

    /**
     * True when settings allow future data; otherwise only when the item's date lies strictly
     * before now. A null date raises NullPointerException in the before call.
     */
    private boolean isDateReached(Date itemDate) {
        if (AppState.getSettings().isAllowSendFutureData())
            return true;
        else {
            Date today = new Date();
            return itemDate.before(today);
        }
    }

    /**
     * Vehicle types are keyed by count; the check for -1 only writes a log line.
     */
    private void saveFahrzeugArt(BadgeInfo fahrzeugArt) {
        ContentValues values = new ContentValues();
        if (!fahrzeugArt.enabled)
            database.getWritableDatabase().delete("FahrzeugArten", "Id=?", new String[]{Long.toString(fahrzeugArt.count)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM FahrzeugArten WHERE Id=?");
            proc.bindLong(1, fahrzeugArt.count);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            if (fahrzeugArt.count == -1)
                Log.i("bau-mobil", logTag + "found");
            values.put("ID", fahrzeugArt.count);
            values.put("Bezeichnung", fahrzeugArt.label);
            if (hasRecord)
                database.getWritableDatabase().update("FahrzeugArten", values, "ID=?", new String[]{Long.toString(fahrzeugArt.count)});
            else
                database.getWritableDatabase().insert("FahrzeugArten", null, values);
        }
    }

    /**
     * A time record is due when it exists and its worker id is not 1, the value set after a
     * successful send. Unless future data is allowed, its end time must also lie before now. A
     * null record is never due.
     */
    private boolean isStundenRecordingDue(HourRecording tmpErfassung) {
        if (AppState.getSettings().isAllowSendFutureData())
            if (tmpErfassung != null) {
                if (tmpErfassung.getWorkerId() != 1)
                    return true;
                else
                    return false;
            } else
                return false;
        else if (tmpErfassung != null) {
            if (tmpErfassung.getWorkerId() != 1)
                if (tmpErfassung.getEndTime().before(new Date()))
                    return true;
                else
                    return false;
            else
                return false;
        } else
            return false;
    }

    /**
     * Deletes all vehicle times, then inserts the given list in order; it expects a non-null list.
     */
    private void replaceFahrzeugZeiten(ArrayList<TimeOfDay> zeiten) {
        database.getWritableDatabase().delete("FahrzeugZeiten", null, null);
        for (TimeOfDay zeit : zeiten) {
            ContentValues values = new ContentValues();
            values.put("Stunden", zeit.getHour());
            values.put("Minuten", zeit.getMinute());
            database.getWritableDatabase().insert("FahrzeugZeiten", null, values);
        }
        database.close();
    }

    /**
     * With future data allowed, an order may be sent whenever its level is 0 or below. Otherwise
     * it also needs the current time to be after its time record's start date plus the order's end
     * time in minutes. Example: a record dated midnight with an end of 16:30 (990 minutes) may be
     * sent from 16:30 that day on.
     */
    private boolean isTransmitAllowed(Activity2 auftrag) {
        if (AppState.getSettings().isAllowSendFutureData())
            return auftrag.level > 0 ? false : true;
        else {
            AppState.getDatabase().findTimesheetRecord(auftrag.recordId);
            Calendar calculated = Calendar.getInstance();

            calculated.setTime(AppState.getDatabase().findTimesheetRecord(auftrag.recordId).getStartDate());
            calculated.add(Calendar.MINUTE, auftrag.end.getTotalMinutes());

            Log.d("bau-mobil", logTag + "CheckTransmittingAllowed:" + String.valueOf(auftrag.id) + " Status:" + String.valueOf(auftrag.level) + " CalcDate:" + AppUtils.formatGermanDate(calculated.getTime()));
            if (auftrag.level > 0)
                return false;
            else
                return new Date().after(calculated.getTime()) ? true : false;
        }
    }

    /**
     * Vehicles are keyed by cost center. IsContainer stores how many container links the vehicle
     * has, so fahrzeug.projects must be set before this call, as syncFahrzeuge does.
     */
    private void saveFahrzeug(StationInfo fahrzeug) {
        String KStNr = Long.toString(fahrzeug.getId());
        if (!fahrzeug.active)
            database.getWritableDatabase().delete("Fahrzeuge", "ID_Kostenstelle=?", new String[]{KStNr});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Fahrzeuge WHERE ID_Kostenstelle=?");
            proc.bindString(1, KStNr);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            ContentValues values = new ContentValues();
            values.put("ID_Kostenstelle", fahrzeug.getId());
            values.put("Bezeichnung", fahrzeug.name);
            values.put("Erstzulassung", AppUtils.formatIsoDateMillis(fahrzeug.date));
            values.put("Seriennummer", fahrzeug.city);
            values.put("Fahrzeug_Art", fahrzeug.zone);
            values.put("ID_Kostenstelle_ext", fahrzeug.displayName);
            values.put("Scancode", fahrzeug.code);
            values.put("KundenScanCode", fahrzeug.unit);
            // Gets the list size, so any vehicle with at least one link stores a positive value.
            values.put("IsContainer", fahrzeug.projects.size());
            if (hasRecord)
                database.getWritableDatabase().update("Fahrzeuge", values, "ID_Kostenstelle=?", new String[]{KStNr});
            else
                database.getWritableDatabase().insert("Fahrzeuge", null, values);
        }
    }

    /**
     * Asks the client whether an update exists for the profile. A positive count fetches it; a
     * count of 0 or less, or any exception, returns null.
     */
    private DataItem loadProfile(ContainerSummary summary) {
        try {
            Integer count = client.checkForUpdate(summary);

            if (count > 0) {
                return client.getUpdate(count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formulas are keyed by ID. The ID column is put only on insert, so an update changes the
     * other columns alone. A formula is deleted when cached is false.
     */
    private void saveFormel(Picture formel) {
        ContentValues values = new ContentValues();
        if (!formel.cached)
            database.getWritableDatabase().delete("Formeln", "ID=?", new String[]{Long.toString(formel.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Formeln WHERE ID=?");
            proc.bindLong(1, formel.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();

            values.put("FN_REB", formel.code);
            values.put("Formel", formel.description);
            values.put("Kennzeichen", formel.unit);
            values.put("Bezeichnung", formel.title);
            values.put("Hinweiss", formel.note);
            values.put("Bild", formel.data);
            try {
                if (hasRecord)
                    database.getWritableDatabase().update("Formeln", values, "ID=?", new String[]{Long.toString(formel.id)});
                else {
                    values.put("ID", formel.id);
                    database.getWritableDatabase().insert("Formeln", null, values);
                }
            } catch (Exception e1) {
                Log.e("bau-mobil", logTag + "UpdateFormeln" + e1.getMessage());

            }
        }
    }

    /**
     * Devices are saved like vehicles. If the existence query throws, the key is logged and the
     * row is treated as new, and insertOrThrow then raises on a conflict; syncGeraete catches that
     * per device.
     */
    private void saveGeraet(GeContent geraet) {
        String KStNr = Long.toString(geraet.getId());
        if (!geraet.active)
            database.getWritableDatabase().delete("Geraete", "ID_Kostenstelle=?", new String[]{KStNr});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Geraete WHERE ID_Kostenstelle=?");
            proc.bindString(1, KStNr);
            Boolean hasRecord = false;
            try {
                hasRecord = proc.simpleQueryForLong() > 0;
            } catch (Exception e) {
                Log.d("bau-mobil", logTag + KStNr);
            } finally {
                proc.close();
            }
            ContentValues values = new ContentValues();
            values.put("ID_Kostenstelle", geraet.getId());
            values.put("Bezeichnung", geraet.name);
            values.put("Anschaffungsdatum", AppUtils.formatIsoDateMillis(geraet.dueDate));
            values.put("Seriennummer", geraet.description);
            values.put("Geraete_Art", geraet.note);
            values.put("Leistungsgeraet", geraet.locked);
            values.put("ZusatzErfassung", geraet.category);
            values.put("ZaehlerStand", geraet.amount);
            values.put("LastUpdate", AppUtils.formatTimestampWithZone(new Date()));
            values.put("UseTelematik", geraet.checked);
            values.put("ID_Kostenstelle_ext", geraet.displayName);
            values.put("Scancode", geraet.code);
            values.put("KundenScanCode", geraet.unit);
            values.put("IsContainer", geraet.projects.size());
            if (hasRecord)
                database.getWritableDatabase().update("Geraete", values, "ID_Kostenstelle=?", new String[]{KStNr});
            else
                database.getWritableDatabase().insertOrThrow("Geraete", null, values);
        }
    }

    /**
     * True when at least one documentation area is stored; doInBackground uses it to enter the
     * documentation block even when no change was reported.
     */
    private boolean hasDokumentationsBereich() {
        String qry = "SELECT COUNT(*) FROM DokumentationsBereich";
        return database.getReadableDatabase().compileStatement(qry).simpleQueryForLong() > 0;
    }

    /**
     * Device types are keyed by rank; the check for -1 only writes a log line.
     */
    private void saveGeraeteArt(Marker geraeteArt) {
        ContentValues values = new ContentValues();
        if (!geraeteArt.active)
            database.getWritableDatabase().delete("geraeteArten", "Id=?", new String[]{Long.toString(geraeteArt.rank)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM geraeteArten WHERE Id=?");
            proc.bindLong(1, geraeteArt.rank);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            if (geraeteArt.rank == -1)
                Log.i("bau-mobil", logTag + "found");
            values.put("ID", geraeteArt.rank);
            values.put("Bezeichnung", geraeteArt.tag);
            if (hasRecord)
                database.getWritableDatabase().update("geraeteArten", values, "ID=?", new String[]{Long.toString(geraeteArt.rank)});
            else
                database.getWritableDatabase().insert("geraeteArten", null, values);
        }
    }

    /**
     * Counts the stored container links. Any error is logged and reported as false, which at the
     * end of doInBackground switches container booking off.
     */
    private boolean hasContainerGeraete() {
        try {
            String qry = "SELECT COUNT(*) FROM Kostenstelle_Container";
            SQLiteStatement proc = database.getReadableDatabase().compileStatement(qry);
            long recordCount = proc.simpleQueryForLong();
            Log.i("bau-mobil", logTag + "ContainerGeraete:" + String.valueOf(recordCount));
            Boolean hasRecord = recordCount > 0;
            proc.close();
            return hasRecord;
        } catch (Exception e1) {
            Log.e("bau-mobil", logTag + "HasContainerGeraete:" + e1.getMessage());
            return false;
        }
    }

    /**
     * Contacts are keyed by ID_Kontakt; inactive ones are deleted.
     */
    private void saveKontakt(AuftraggeberEntry kontakt) {
        ContentValues values = new ContentValues();
        if (!kontakt.active)
            database.getWritableDatabase().delete("Kontakte", "ID_Kontakt=?", new String[]{Long.toString(kontakt.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Kontakte WHERE ID_Kontakt=?");
            proc.bindLong(1, kontakt.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Kontakt", kontakt.id);
            values.put("Firma", kontakt.name);
            values.put("Zusatz", kontakt.supplement);
            values.put("Strasse", kontakt.street);
            values.put("PostLeitzahl", kontakt.postalCode);
            values.put("Ortsteil", kontakt.district);
            values.put("Ort", kontakt.city);
            values.put("Telefon", kontakt.phone);
            values.put("Beschreibung", kontakt.description);
            values.put("Email", kontakt.email);
            values.put("KontaktArt", kontakt.contactType);
            values.put("Lieferant", kontakt.supplier);
            if (hasRecord)
                database.getWritableDatabase().update("Kontakte", values, "ID_Kontakt=?", new String[]{Long.toString(kontakt.id)});
            else
                database.getWritableDatabase().insert("Kontakte", null, values);
        }
    }

    /**
     * Saves articles with the tick check before each record, as in syncZulagen. Each article's
     * stored documents are dropped, and they are fetched and stored again only when bit 2 of
     * verfuegbarFuer is set and the article has a document.
     */
    private Integer syncArtikel(Date syncDate, StammdatenSyncTask syncTask, Integer increment) throws Exception {
        Integer subcount = 0;
        int x = 0;

        ArrayList<Article> artikel = client.getArticles(syncDate);
        syncTask.checkCancelled();
        int incrementProgress = (artikel.size() + 1) / increment;
        for (Article item : artikel) {
            if (incrementProgress > 0 && subcount % incrementProgress == 0) {
                syncTask.checkCancelled();
                x++;
            }
            subcount++;
            saveArtikel(item);
            // Example: verfuegbarFuer 3 gives 3 & 2 = 2, so documents are fetched. A value of 1
            // gives 0, and the article ends up with no documents.
            if (((item.verfuegbarFuer & 2) == 2) && item.hasDocument) {
                ArrayList<ArtikelDokument> documents = client.fetchArticleDocuments(item.id);
                AppState.getDatabase().deleteArtikelDokuments(item.id);
                if (documents != null && documents.size() > 0) {
                    for (ArtikelDokument document : documents) {
                        saveArtikelDokument(document);
                    }
                }
            } else
                AppState.getDatabase().deleteArtikelDokuments(item.id);
        }

        for (; x <= increment; x++)
            syncTask.checkCancelled();

        database.close();
        return subcount;
    }

    /**
     * Service type groups are keyed by selectedIndex; unselected ones are deleted.
     */
    private void saveLeistungsartenGruppe(Selection leistungsartenGruppe) {
        ContentValues values = new ContentValues();
        if (!leistungsartenGruppe.selected)
            database.getWritableDatabase().delete("Leistungsartengruppen", "ID_Leistungsartgruppe=?", new String[]{Long.toString(leistungsartenGruppe.selectedIndex)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Leistungsartengruppen WHERE ID_Leistungsartgruppe=?");
            proc.bindLong(1, leistungsartenGruppe.selectedIndex);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Leistungsartgruppe", leistungsartenGruppe.selectedIndex);
            values.put("Bezeichnung", leistungsartenGruppe.selectedName);
            if (hasRecord)
                database.getWritableDatabase().update("Leistungsartengruppen", values, "ID_Leistungsartgruppe=?", new String[]{Long.toString(leistungsartenGruppe.selectedIndex)});
            else
                database.getWritableDatabase().insert("Leistungsartengruppen", null, values);
        }
    }

    /**
     * Saves every article group for syncDate and returns how many were handled.
     */
    private Integer syncArtikelGruppen(Date syncDate) throws IOException, JSONException {
        ArrayList<Record> details = null;
        Integer count = 0;

        details = client.fetchArticleGroups(syncDate);
        for (Record artikelGruppe : details) {
            count++;
            saveArtikelGruppe(artikelGruppe);
        }

        database.close();
        return count;
    }

    /**
     * Catalog positions are keyed by ID with RecordDate set to now. The method returns false only
     * when the write throws; that keeps the position out of the caller's count and stops the LV
     * date from moving on.
     */
    private boolean saveLeistungverzeichnis(Voucher lv) {
        ContentValues values = new ContentValues();
        if (!lv.active)
            database.getWritableDatabase().delete("Leistungverzeichnis", "ID=?", new String[]{Long.toString(lv.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Leistungverzeichnis WHERE ID=?");
            proc.bindLong(1, lv.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();

            values.put("ID_Kostenstelle", lv.projectId);
            values.put("ID_Schluessel_Art", lv.type);
            values.put("ID_StundenErfassung", lv.periodId);
            values.put("ID_Parent", lv.groupId);
            values.put("ID", lv.id);
            values.put("Einzelpreis", lv.netAmount);
            values.put("Bezeichnung", lv.title);
            values.put("PosText", lv.description);
            values.put("PosNr_Gesamt", lv.code);
            values.put("Positionsnummer", lv.number);
            values.put("LV_Einheit", lv.customerId);
            values.put("VA_Einheit", lv.supplierId);
            values.put("LV_Menge", lv.grossAmount);
            values.put("VA_Menge", lv.taxAmount);
            values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
            values.put("ID_LV", lv.itemCount);
            values.put("Summe_Menge", lv.minValue);
            values.put("Summe_Stunden", lv.maxValue);
            values.put("Kalk_MA_Stunden", lv.totalAmount);
            try {
                if (hasRecord)
                    database.getWritableDatabase().update("Leistungverzeichnis", values, "ID=?", new String[]{Long.toString(lv.id)});
                else
                    database.getWritableDatabase().insert("Leistungverzeichnis", null, values);
            } catch (Exception ex) {
                Log.e("bau-mobil", logTag + "UpdateLeistungverzeichnis:" + ex.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Saves every article subgroup for syncDate and returns how many were handled.
     */
    private Integer syncArtikelUntergruppen(Date syncDate) throws IOException, JSONException {
        ArrayList<Header> details = null;
        Integer count = 0;

        details = client.fetchArticleSubgroups(syncDate);
        for (Header artikelUntergruppe : details) {
            count++;
            saveArtikelUntergruppe(artikelUntergruppe);
        }

        database.close();
        return count;
    }

    /**
     * Service types are keyed by ID_Leistungsart and carry their group id.
     */
    private void saveLeistungsart(ServiceType leistungsArt) {
        ContentValues values = new ContentValues();
        if (!leistungsArt.active)
            database.getWritableDatabase().delete("Leistungsarten", "ID_Leistungsart=?", new String[]{Long.toString(leistungsArt.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Leistungsarten WHERE ID_Leistungsart=?");
            proc.bindLong(1, leistungsArt.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Leistungsart", leistungsArt.id);
            values.put("ID_Leistungsartgruppe", leistungsArt.groupId);
            values.put("Bezeichnung", leistungsArt.name);
            values.put("Beschreibung", leistungsArt.description);
            values.put("LeistungsArtNr", leistungsArt.serviceKind);
            if (hasRecord)
                database.getWritableDatabase().update("Leistungsarten", values, "ID_Leistungsart=?", new String[]{Long.toString(leistungsArt.id)});
            else
                database.getWritableDatabase().insert("Leistungsarten", null, values);
        }
    }

    /**
     * Site types for syncDate; a null list gives 0.
     */
    private Integer syncBaustellenarten(Date syncDate) throws IOException, JSONException {
        ArrayList<Info> details = null;
        Integer count = 0;

        details = client.fetchConstructionSiteTypes(syncDate);
        if (details != null)
            for (Info baustellenart : details) {
                saveBaustellenart(baustellenart);
                count++;
            }

        database.close();
        return count;
    }

    /**
     * Units are keyed by priority; disabled ones are deleted, others get RecordDate now.
     */
    private void saveMengeneinheit(Badge einheit) {
        ContentValues values = new ContentValues();
        if (!einheit.enabled)
            database.getWritableDatabase().delete("Mengeneinheiten", "ID=?", new String[]{Long.toString(einheit.priority)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Mengeneinheiten WHERE ID=?");
            proc.bindLong(1, einheit.priority);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID", einheit.priority);
            values.put("Mengeneinheit", einheit.code);
            values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
            if (hasRecord)
                database.getWritableDatabase().update("Mengeneinheiten", values, "ID=?", new String[]{Long.toString(einheit.priority)});
            else
                database.getWritableDatabase().insert("Mengeneinheiten", null, values);
        }
    }

    /**
     * Syncs sites, their client links, missing site leaders and, on newer servers, BAS defaults,
     * counting sites and defaults together in the result.
     */
    private Integer syncBauvorhaben(Date syncDate, StammdatenSyncTask syncTask, Integer increment) throws Exception {
        bauvorhaben = client.getBauvorhabenList(syncDate);
        int vorgabenIncrement = 0;
        Integer count = 0;
        syncTask.checkCancelled();
        int x;
        if (bauvorhaben != null) {
            Integer recordsToSync = bauvorhaben.size();
            int incrementProgress = (recordsToSync + 1) / increment;
            ValueList<IntPair> auftraggeberCache = null;
            Integer auftraggeberCount = client.getKostenstellenKontaktCount(null);
            // A full sync, or more than 10 changed sites, loads all client links in one list to be
            // filtered per site; otherwise each site fetches its own links.
            if (syncDate == null || bauvorhaben.size() > 10) {
                auftraggeberCache = client.getBauvorhabenAuftraggeber(null);
                auftraggeberCache.size();
            }
            x = 0;
            for (Building bv : bauvorhaben) {
                // Client links are written only when the server reports at least one; otherwise
                // the site alone is saved.
                if (auftraggeberCount > 0) {
                    if (auftraggeberCache != null)
                        bv.exceptions = auftraggeberCache.filterBy(bv.getId());
                    else
                        bv.exceptions = client.getBauvorhabenAuftraggeber(bv.getId());
                    saveBauvorhaben(bv);
                    saveBauvorhabenAuftraggeber(bv.exceptions, bv.getId());
                } else
                    saveBauvorhaben(bv);
                // A site leader who is not active locally is fetched, marked active and as a
                // leader, and saved without the mobile-recording flag.
                if (bv.wing > 0 && !AppState.getDatabase().getEmployee(bv.wing).active) {
                    Employee bauleiter = client.getEmployee(bv.wing);
                    if (bauleiter != null) {
                        bauleiter.active = true;
                        bauleiter.bauleiter = true;
                        saveMitarbeiter(bauleiter, false);
                    }
                }
                count++;
                if (incrementProgress > 0 && count % incrementProgress == 0) {
                    syncTask.checkCancelled();
                    x++;
                }
            }
            // As in syncQualifikationen, a negative increment turns off the padding loop and the
            // BAS-default ticks when sites have arrived.
            increment = -recordsToSync;
        } else
            x = 0;

        // BAS defaults are fetched only from servers newer than this version. With a bound of 0 or
        // less, vorgabenIncrement stays 0 and the defaults add no ticks.
        if (AppState.getSettings().compareServerVersion("1.4.2") > 0) {
            ArrayList<Counter> vorgaben = client.getBauvorhabenBasVorgaben(syncDate);
            if (vorgaben != null) {
                Integer vorgabenCount = vorgaben.size();
                if (increment > 0)
                    vorgabenIncrement = (vorgabenCount + 1) / increment;
                for (Counter vorgabe : vorgaben) {
                    saveBauvorhabenBasVorgabe(vorgabe);
                    count++;
                    if (vorgabenIncrement > 0 && count % vorgabenIncrement == 0) {
                        syncTask.checkCancelled();
                        x++;
                    }
                }
            }
        }
        for (; x <= increment; x++)
            syncTask.checkCancelled();

        // Checks again across all stored sites, including those not in this batch, for site
        // leaders missing locally.
        validateBauvorhaben();
        database.close();
        return count;
    }

    /**
     * Characteristic groups are keyed by ID and get RecordDate set to now.
     */
    private void saveMerkmalGruppe(CharacteristicGroup gruppe) {
        ContentValues values = new ContentValues();
        if (!gruppe.active)
            database.getWritableDatabase().delete("MerkmalGruppe", "ID=?", new String[]{Long.toString(gruppe.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM MerkmalGruppe WHERE ID=?");
            proc.bindLong(1, gruppe.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID", gruppe.id);
            values.put("Bezeichnung", gruppe.name);
            values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
            if (hasRecord)
                database.getWritableDatabase().update("MerkmalGruppe", values, "ID=?", new String[]{Long.toString(gruppe.id)});
            else
                database.getWritableDatabase().insert("MerkmalGruppe", null, values);
        }
    }

    /**
     * Employees are keyed by personnel number. An existing active employee is updated, but a new
     * row is inserted only for commercial staff or site leaders, so other new employees are not
     * stored. mobileErfassung is true from syncMitarbeiter and false for leaders fetched on
     * demand.
     */
    private void saveMitarbeiter(Employee mitarbeiter, boolean mobileErfassung) {
        String personalNr = Long.toString(mitarbeiter.id);
        if (!mitarbeiter.active)
            database.getWritableDatabase().delete("Mitarbeiter", "ID_PersonalNr=?", new String[]{personalNr});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Mitarbeiter WHERE ID_PersonalNr=?");
            proc.bindLong(1, mitarbeiter.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            ContentValues values = new ContentValues();
            values.put("ID_PersonalNr", mitarbeiter.id);
            values.put("Name", mitarbeiter.name);
            values.put("Vorname", mitarbeiter.firstName);
            values.put("Bauleiter", mitarbeiter.bauleiter);
            values.put("GruppenLeiter", mitarbeiter.groupLeader);
            values.put("TelefonMobil", mitarbeiter.phone);
            values.put("TelefonPrivat", mitarbeiter.privatePhone);
            values.put("Gewerblich", mitarbeiter.commercial);
            values.put("ALT_IDErfasser", mitarbeiter.altRecorderId);
            values.put("GruppeID", mitarbeiter.groupId);
            values.put("MobileErfassung", mobileErfassung);
            values.put("Scancode", mitarbeiter.scanCode);
            values.put("MehrArbeitErlaubt", mitarbeiter.overtimeAllowed);
            // The update covers every column, including Bauleiter, so an employee stored as a
            // leader loses that flag if a later record carries false.
            if (hasRecord)
                database.getWritableDatabase().update("Mitarbeiter", values, "ID_PersonalNr=?", new String[]{personalNr});
            else if (mitarbeiter.commercial || mitarbeiter.bauleiter)
                database.getWritableDatabase().insert("Mitarbeiter", null, values);
        }
    }

    /**
     * Replaces break times as a whole, in the same way as replaceFahrzeugZeiten.
     */
    private void replacePausenZeiten(ArrayList<TimeOfDay> zeiten) {
        database.getWritableDatabase().delete("PausenZeiten", null, null);
        for (TimeOfDay zeit : zeiten) {
            ContentValues values = new ContentValues();
            values.put("Stunden", zeit.getHour());
            values.put("Minuten", zeit.getMinute());
            database.getWritableDatabase().insert("PausenZeiten", null, values);
        }
        database.close();
    }

    /**
     * Requests the device profile, naming the user by the stored employee's toString when that
     * employee has a positive id, and by the first stored user info otherwise; the second user
     * info is sent in both cases.
     */
    private ContainerSummary loadCurrentProfile() throws IOException {
        Employee user = AppState.getDatabase().getEmployee(AppState.getSettings().getEmployeeId());
        if (user.id > 0)
            return client.getDeviceInfo(user.toString(), AppState.getSettings().getUserInfo2());
        return client.getDeviceInfo(AppState.getSettings().getUserInfo1(), AppState.getSettings().getUserInfo2());
    }

    /**
     * Qualifications are keyed by kind; hidden ones are deleted. The whole method sits in one try,
     * so any failure, the count query included, is logged and the entry skipped.
     */
    private void saveQualifikation(RecordDetails qualifikation) {
        try {
            ContentValues values = new ContentValues();
            String id = Long.toString(qualifikation.kind);
            if (qualifikation.hidden) {
                Log.i("bau-mobil", logTag + "l\u00f6sche Qualifikation:" + id + "," + qualifikation.label);
                database.getWritableDatabase().delete("Qualifikation", "ID_Qualifikation=?", new String[]{id});
            } else {
                SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Qualifikation WHERE ID_Qualifikation=?");
                proc.bindString(1, id);
                Boolean hasRecord = proc.simpleQueryForLong() > 0;
                proc.close();
                values.put("ID_Qualifikation", qualifikation.kind);
                values.put("Nummer", qualifikation.sortIndex);
                values.put("ID_QualifikationGruppe", qualifikation.count);
                values.put("Bezeichnung", qualifikation.label);
                values.put("Gueltigkeit_Monate", qualifikation.positionId);
                values.put("Zusatzinfo", qualifikation.text);
                values.put("DokumentErwartet", qualifikation.flagged);
                values.put("ErinnerungTageVorAblauf", qualifikation.level);
                values.put("Erinnerung", qualifikation.locked);
                values.put("DokumentErwartet", qualifikation.flagged);
                values.put("SichtbarPolierApp", qualifikation.first);
                values.put("Q_Typ", qualifikation.orderId);
                values.put("Bereich", qualifikation.last);
                values.put("ContentType", qualifikation.code);
                if (hasRecord)
                    database.getWritableDatabase().update("Qualifikation", values, "ID_Qualifikation=?", new String[]{id});
                else
                    database.getWritableDatabase().insert("Qualifikation", null, values);
            }
        } catch (Exception e1) {
            Log.e("bau-mobil", logTag + " UpdateQualifikation ex:" + e1.getMessage());
        }
    }

    /**
     * Vehicle types for syncDate; a null list gives 0.
     */
    private Integer syncFahrzeugArten(Date syncDate) throws IOException, JSONException {
        ArrayList<BadgeInfo> arten = client.getFahrzeugArten(syncDate);
        Integer count = 0;
        if (arten != null)
            for (BadgeInfo art : arten) {
                saveFahrzeugArt(art);
                count++;
            }
        database.close();
        return count;
    }

    /**
     * SW reasons are keyed by code; entries that are not flagged are deleted. The code -1 is
     * written into Id as its string form, all other codes as a number.
     */
    private void saveSwGrund(CodeEntry swGrundSo) {

        if (!swGrundSo.flagged)
            database.getWritableDatabase().delete("SWGruende", "Id=?", new String[]{Long.toString(swGrundSo.code)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM SWGruende WHERE Id=?");
            proc.bindLong(1, swGrundSo.code);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            ContentValues values = new ContentValues();
            if (swGrundSo.code == -1)
                values.put("Id", String.valueOf(swGrundSo.code));
            else
                values.put("Id", swGrundSo.code);
            values.put("SWText", swGrundSo.text);
            if (hasRecord)
                database.getWritableDatabase().update("SWGruende", values, "Id=?", new String[]{Long.toString(swGrundSo.code)});
            else
                database.getWritableDatabase().insert("SWGruende", null, values);
        }
    }

    /**
     * Vehicle times are replaced as a whole, like break times.
     */
    private Integer syncFahrzeugZeiten() throws IOException, JSONException {
        Integer count = 0;
        ArrayList<TimeOfDay> zeiten = client.getVehicleTimes();
        if (zeiten != null)
            count = zeiten.size();
        replaceFahrzeugZeiten(zeiten);
        database.close();
        return count;
    }

    /**
     * Hour types use a string id, so it is bound with bindString and passed directly as the where
     * argument.
     */
    private void saveStundenart(HourType stundenart) {
        ContentValues values = new ContentValues();
        if (!stundenart.active)
            database.getWritableDatabase().delete("Stundenarten", "ID_Stundenart=?", new String[]{stundenart.id});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Stundenarten WHERE ID_Stundenart=?");
            proc.bindString(1, stundenart.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Stundenart", stundenart.id);
            values.put("Bezeichnung", stundenart.bezeichnung);
            values.put("Beschreibung", stundenart.beschreibung);
            values.put("Auswahl", stundenart.auswahl);
            values.put("Kostenstelle", stundenart.kostenstelle);
            if (hasRecord)
                database.getWritableDatabase().update("Stundenarten", values, "ID_Stundenart=?", new String[]{stundenart.id});
            else
                database.getWritableDatabase().insert("Stundenarten", null, values);
        }
    }

    /**
     * Syncs vehicles and their container links. For a delta sync (syncDate set), the changed links
     * are fetched and saved first and the cache is cleared, so each vehicle then requests its own
     * links. On a full sync, a cache filled earlier by doInBackground is filtered per vehicle.
     * Each vehicle's links are saved right after the vehicle.
     */
    private Integer syncFahrzeuge(Date syncDate, StammdatenSyncTask syncTask, Integer increment) throws Exception {
        ArrayList<StationInfo> fahrzeuge = client.getVehicles(syncDate);
        int x = 0;
        Integer count = 0;
        syncTask.checkCancelled();
        if (fahrzeuge != null) {
            // Setting containerCache to null here is what sends the loop below down the
            // per-vehicle request path.
            if (syncDate != null) {
                containerCache = client.getContainerDevices(syncDate);
                AppState.getDatabase().saveKostenstelleContainers(containerCache);
                containerCache = null;
            }
            Integer incrementProgress = (fahrzeuge.size() + 1) / increment;
            for (StationInfo fahrzeug : fahrzeuge) {
                if (containerCache != null)
                    fahrzeug.projects = containerCache.filterBy(fahrzeug.getId());
                else
                    fahrzeug.projects = client.getContainerDevices(fahrzeug.getId());
                saveFahrzeug(fahrzeug);
                AppState.getDatabase().saveKostenstelleContainers(fahrzeug.projects);
                count++;
                if (incrementProgress > 0 && count % incrementProgress == 0) {
                    syncTask.checkCancelled();
                    x++;
                }
            }
        }
        for (; x <= increment; x++)
            syncTask.checkCancelled();

        database.close();
        return count;
    }

    /**
     * Text blocks are keyed by startHour, with endHour, endMinute and startMinute stored as
     * number, subgroup and group; blocks that are not recurring are deleted.
     */
    private void saveTextbaustein(TimeRange baustein) {
        ContentValues values = new ContentValues();
        if (!baustein.recurring)
            database.getWritableDatabase().delete("Textbaustein", "ID_Bausteinnr=?", new String[]{Long.toString(baustein.startHour)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Textbaustein WHERE ID_Bausteinnr=?");
            proc.bindLong(1, baustein.startHour);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Bausteinnr", baustein.startHour);
            values.put("Bausteinnr", baustein.endHour);
            values.put("ID_Textbaustein_Untergruppe", baustein.endMinute);
            values.put("ID_Textbaustein_Gruppe", baustein.startMinute);
            values.put("Bezeichnung", baustein.title);
            // A null note leaves BauSteinText out of the values, so an update keeps the stored
            // text.
            if (baustein.note != null)
                values.put("BauSteinText", baustein.note);
            try {
                if (hasRecord)
                    database.getWritableDatabase().update("Textbaustein", values, "ID_Bausteinnr=?", new String[]{Long.toString(baustein.startHour)});
                else
                    database.getWritableDatabase().insert("Textbaustein", null, values);
            } catch (Exception e1) {
                Log.e("bau-mobil", logTag + "UpdateTextbaustein: " + e1.getMessage());
            }
        }
    }

    /**
     * Creates the spinner dialog once, then afterwards only changes its message and shows it
     * again. The back button cancels, which sets cancelled; the next checkCancelled or showStep
     * turns that into an exception. Touching outside the dialog does not cancel. Any error while
     * showing is swallowed.
     */
    private void showProgress(String text) {
        try {
            ProgressDialog dialog = progressDialog;
            if (dialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(text);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelled = true;
                    }
                });
                progressDialog.show();
            } else {
                dialog.setMessage(text);
                progressDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Formulas for syncDate; the catalog task also calls this with null when no formulas are
     * stored.
     */
    private Integer syncFormeln(Date syncDate) throws IOException, JSONException {
        ArrayList<Picture> formeln = client.getFormulas(syncDate);
        Integer count = 0;
        for (Picture formel : formeln) {
            count++;
            saveFormel(formel);
        }
        database.close();
        return count;
    }

    /**
     * Text block groups are keyed by startId; unselected ones are deleted.
     */
    private void saveTextbausteinGruppe(ItemInfo gruppe) {
        ContentValues values = new ContentValues();
        if (!gruppe.selected)
            database.getWritableDatabase().delete("Textbaustein_Gruppe", "ID_Gruppennr=?", new String[]{Long.toString(gruppe.startId)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Textbaustein_Gruppe WHERE ID_Gruppennr=?");
            proc.bindLong(1, gruppe.startId);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Gruppennr", gruppe.startId);
            values.put("Gruppennr", gruppe.count);
            values.put("Bezeichnung", gruppe.title);
            if (hasRecord)
                database.getWritableDatabase().update("Textbaustein_Gruppe", values, "ID_Gruppennr=?", new String[]{Long.toString(gruppe.startId)});
            else
                database.getWritableDatabase().insert("Textbaustein_Gruppe", null, values);
        }
    }

    /**
     * Loads planning for one date. AppState.planningRecord is set to a new record for the date and
     * employee before the five client loads and cleared after savePlanning, so it exists only
     * during this call. Each step's duration is logged in seconds (nanoseconds / 1E09). Returns 1;
     * errors propagate to the caller.
     */
    private Integer loadPlanning(Date planningDate, int employeeNumber) throws IOException {
        AppState.planningRecord = new HourRecording(planningDate, employeeNumber);
        long startTimeTotal = System.nanoTime();
        client.loadPlanningEmployees();
        Log.i("bau-mobil", logTag + "Read PlanungMitarbeiter in :" + String.valueOf((System.nanoTime() - startTimeTotal) / 1E09));
        long startTime = System.nanoTime();
        client.loadPlanningDevices();
        Log.i("bau-mobil", logTag + "Read PlanungGeraete in :" + String.valueOf((System.nanoTime() - startTime) / 1E09));
        startTime = System.nanoTime();
        client.loadPlanningRemarks();
        Log.i("bau-mobil", logTag + "Read PlanungInfo in :" + String.valueOf((System.nanoTime() - startTime) / 1E09));
        startTime = System.nanoTime();
        client.loadPlanningBasServices();
        Log.i("bau-mobil", logTag + "Read PlanungLeistungBAS in :" + String.valueOf((System.nanoTime() - startTime) / 1E09));
        startTime = System.nanoTime();
        client.loadPlanningDrivers();
        Log.i("bau-mobil", logTag + "Read PlanungFahrer in :" + String.valueOf((System.nanoTime() - startTime) / 1E09));
        startTime = System.nanoTime();
        AppState.planningRecord.savePlanning();
        AppState.planningRecord = null;
        Log.i("bau-mobil", logTag + "saved Planung in :" + String.valueOf((System.nanoTime() - startTime) / 1E09));

        Log.i("bau-mobil", logTag + "total Time get Planung in :" + String.valueOf((System.nanoTime() - startTimeTotal) / 1E09));
        return 1;
    }

    /**
     * Syncs devices like syncFahrzeuge, but a failing container fetch is only logged, and each
     * device sits in its own try, so a bad device is logged and skipped. Ticks also call
     * AppUtils.freeMemory, and the padding loop runs after close.
     */
    private Integer syncGeraete(Date syncDate, StammdatenSyncTask syncTask, Integer startProgress) throws Exception {
        System.gc();
        ArrayList<GeContent> geraete = client.loadDevices(syncDate);
        int x = 0;
        Integer subcount = 0;
        syncTask.checkCancelled();
        if (geraete != null) {
            if (syncDate != null)
                try {
                    containerCache = client.getContainerDevices(syncDate);
                    AppState.getDatabase().saveKostenstelleContainers(containerCache);
                    containerCache = null;
                } catch (Exception ex) {
                    Log.e("bau-mobil", logTag + "SyncGeraete getContainerGeraete:" + ex.getMessage());
                }

            Integer incrementProgress = (geraete.size() + 1) / startProgress;
            for (GeContent geraet : geraete) {
                try {
                    if (containerCache != null)
                        geraet.projects = containerCache.filterBy(geraet.getId());
                    else
                        geraet.projects = client.getContainerDevices(geraet.getId());
                    saveGeraet(geraet);
                    AppState.getDatabase().saveKostenstelleContainers(geraet.projects);
                    subcount++;

                    if (incrementProgress > 0 && subcount % incrementProgress == 0) {
                        syncTask.checkCancelled();
                        AppUtils.freeMemory();
                        x++;
                    }
                } catch (Exception e1) {
                    Log.e("bau-mobil", logTag + e1.getMessage());
                }
            }
        }
        database.close();

        for (; x <= startProgress; x++) {
            syncTask.checkCancelled();
        }

        return subcount;
    }

    /**
     * Text block subgroups are keyed by total, with failed as number, count as group and lastError
     * as name; hasErrors false deletes the row.
     */
    private void saveTextbausteinUntergruppe(Tally untergruppe) {
        ContentValues values = new ContentValues();
        if (!untergruppe.hasErrors)
            database.getWritableDatabase().delete("Textbaustein_Untergruppe", "ID_untergruppennr=?", new String[]{Long.toString(untergruppe.total)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Textbaustein_Untergruppe WHERE ID_untergruppennr=?");
            proc.bindLong(1, untergruppe.total);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_untergruppennr", untergruppe.total);
            values.put("Untergruppennr", untergruppe.failed);
            values.put("ID_Textbaustein_Gruppe", untergruppe.count);
            values.put("Bezeichnung", untergruppe.lastError);
            if (hasRecord)
                database.getWritableDatabase().update("Textbaustein_Untergruppe", values, "ID_untergruppennr=?", new String[]{Long.toString(untergruppe.total)});
            else
                database.getWritableDatabase().insert("Textbaustein_Untergruppe", null, values);
        }
    }

    /**
     * Device types for syncDate; a null list gives 0.
     */
    private Integer syncGeraeteArten(Date syncDate) throws IOException, JSONException {
        ArrayList<Marker> arten = client.fetchGeraeteArten(syncDate);
        Integer count = 0;
        if (arten != null)
            for (Marker art : arten) {
                saveGeraeteArt(art);
                count++;
            }
        database.close();
        return count;
    }

    /**
     * Deletes all weather conditions and inserts the given list with id and label.
     */
    private void replaceWetterBedingungen(ArrayList<Option> bedingungen) {
        database.getWritableDatabase().delete("WetterBedingungen", null, null);
        for (Option bedingung : bedingungen) {
            ContentValues values = new ContentValues();
            values.put("Id", bedingung.id);
            values.put("BedingungText ", bedingung.label);
            database.getWritableDatabase().insert("WetterBedingungen", null, values);
        }
        database.close();
    }

    /**
     * Contacts for syncDate, with System.gc requested before and after the batch; a null list
     * gives 0.
     */
    private Integer syncKontakte(Date syncDate) throws IOException, JSONException {
        ArrayList<AuftraggeberEntry> kontakte = client.getContacts(syncDate);
        Integer count = 0;
        System.gc();
        if (kontakte != null)
            for (AuftraggeberEntry kontakt : kontakte) {
                saveKontakt(kontakt);
                count++;
            }
        database.close();
        System.gc();
        return count;
    }

    /**
     * Allowances are keyed by startIndex, with endIndex as group and count as subgroup.
     */
    private void saveZulage(Segment zulage) {
        ContentValues values = new ContentValues();
        if (!zulage.enabled)
            database.getWritableDatabase().delete("Zulagen", "ID_Zulage=?", new String[]{Long.toString(zulage.startIndex)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Zulagen WHERE ID_Zulage=?");
            proc.bindLong(1, zulage.startIndex);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Gruppennr", zulage.endIndex);
            values.put("ID_UnterGruppennr", zulage.count);
            values.put("ID_Zulage", zulage.startIndex);
            values.put("Bezeichnung", zulage.title);
            values.put("Hinweiss", zulage.subtitle);
            values.put("Einheit", zulage.footer);
            try {
                if (hasRecord)
                    database.getWritableDatabase().update("Zulagen", values, "ID_Zulage=?", new String[]{Long.toString(zulage.startIndex)});
                else
                    database.getWritableDatabase().insert("Zulagen", null, values);
            } catch (Exception e1) {
                Log.e("bau-mobil", logTag + "UpdateZulage:" + e1.getMessage());
            }
        }
    }

    /**
     * Allowance groups are keyed by index; a group that is not done is deleted.
     */
    private void saveZulagenGruppe(Progress gruppe) {
        ContentValues values = new ContentValues();
        if (!gruppe.done)
            database.getWritableDatabase().delete("Zulagengruppen", "ID_Gruppennr=?", new String[]{Long.toString(gruppe.index)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Zulagengruppen WHERE ID_Gruppennr=?");
            proc.bindLong(1, gruppe.index);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_Gruppennr", gruppe.index);
            values.put("Bezeichnung", gruppe.message);
            if (hasRecord)
                database.getWritableDatabase().update("Zulagengruppen", values, "ID_Gruppennr=?", new String[]{Long.toString(gruppe.index)});
            else
                database.getWritableDatabase().insert("Zulagengruppen", null, values);
        }
    }

    /**
     * Service types with a progress tick after each saved record.
     */
    private Integer syncLeistungsarten(Date syncDate, StammdatenSyncTask syncTask, Integer increment) throws Exception {
        ArrayList<ServiceType> leistungsarten = client.getServiceTypes(syncDate);
        int x = 0;
        Integer count = 0;
        syncTask.checkCancelled();
        if (leistungsarten != null) {
            int incrementProgress = (leistungsarten.size() + 1) / increment;
            for (ServiceType leistungsart : leistungsarten) {
                saveLeistungsart(leistungsart);
                count++;
                if (incrementProgress > 0 && count % incrementProgress == 0) {
                    syncTask.checkCancelled();
                    x++;
                }
            }
        }
        for (; x <= increment; x++)
            syncTask.checkCancelled();

        database.close();
        return count;
    }

    /**
     * Allowance subgroups are keyed by id and carry their group id; write errors are only logged.
     */
    private void saveZulagenUntergruppe(AllowanceSubgroup untergruppe) {
        ContentValues values = new ContentValues();
        if (!untergruppe.active)
            database.getWritableDatabase().delete("Zulagenuntergruppen", "ID_UnterGruppennr=?", new String[]{Long.toString(untergruppe.id)});
        else {
            SQLiteStatement proc = database.getWritableDatabase().compileStatement("SELECT COUNT(*) FROM Zulagenuntergruppen WHERE ID_UnterGruppennr=?");
            proc.bindLong(1, untergruppe.id);
            Boolean hasRecord = proc.simpleQueryForLong() > 0;
            proc.close();
            values.put("ID_UnterGruppennr", untergruppe.id);
            values.put("ID_Gruppennr", untergruppe.groupId);
            values.put("Bezeichnung", untergruppe.name);
            try {
                if (hasRecord)
                    database.getWritableDatabase().update("Zulagenuntergruppen", values, "ID_UnterGruppennr=?", new String[]{Long.toString(untergruppe.id)});
                else
                    database.getWritableDatabase().insert("Zulagenuntergruppen", null, values);
            } catch (Exception e1) {
                Log.e("bau-mobil", logTag + " Zulagenuntergruppen:" + e1.getMessage());
            }
        }
    }

    /**
     * Saves every service type group for syncDate and returns how many were handled.
     */
    private Integer syncLeistungsartenGruppen(Date syncDate) throws IOException, JSONException {
        ArrayList<Selection> gruppen = client.getServiceTypeGroups(syncDate);
        Integer count = 0;
        for (Selection gruppe : gruppen) {
            count++;
            saveLeistungsartenGruppe(gruppe);
        }
        database.close();
        return count;
    }

    /**
     * Walks every stored site row. For each positive ID_Bauleiter that is not active locally, it
     * fetches the employee and stores them as an active leader. Any error ends the walk and is
     * logged.
     */
    private void validateBauvorhaben() {
        try {
            Cursor cursor = AppState.getDatabase().getBauvorhabenCursor(new ArrayList<>());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int bauleiterId = cursor.getInt(cursor.getColumnIndex("ID_Bauleiter"));
                if (bauleiterId > 0 && !AppState.getDatabase().getEmployee(bauleiterId).active) {
                    Employee bauleiter = client.getEmployee(bauleiterId);
                    if (bauleiter != null) {
                        bauleiter.active = true;
                        bauleiter.bauleiter = true;
                        saveMitarbeiter(bauleiter, false);
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e1) {
            Log.e("bau-mobil", logTag + " ValidateBauvorhaben :" + e1.getMessage());
        }
    }

    /**
     * Units for syncDate; count is the list size, and each entry goes through saveMengeneinheit.
     */
    private Integer syncMengeneinheiten(Date syncDate, StammdatenSyncTask syncTask) throws Exception {
        ArrayList<Badge> details = client.getMeasurementUnits(syncDate);
        Integer count = 0;
        if (details != null)
            count = details.size();
        syncTask.checkCancelled();

        for (Badge einheit : details) {
            saveMengeneinheit(einheit);
        }

        database.close();
        return count;
    }

    /**
     * Entry point for a full sync. Employee data is sent first; then, unless deleteRequired is set
     * or nothing is pending, the user is asked whether to upload recorded data. In the task's
     * Boolean arguments, a first element of true uploads recorded data, and any second element
     * makes the upload a retry that includes status 3 records.
     */
    public void startSync(final boolean deleteRequired) {
        AppUtils.sendEmployeeData(activity);
        final StammdatenSyncTask syncTask = new StammdatenSyncTask(activity);
        if (!deleteRequired && AppState.getDatabase().hasPendingUploadData()) {
            AppUtils.showResourceDialog(activity, R.string.Dialog_UpdateRecordedData, AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonID) {
                    // Status 3 time records are treated as faulty recordings here.
                    final ArrayList<Integer> recordErrors = AppState.getDatabase().getRecordIdsWithStatus(3, "Stundenerfassung");

                    // The faulty-record dialog appears only when the user chose yes, faulty
                    // records exist and the failed sync count is negative. Otherwise the task
                    // starts with the upload set to the user's yes or no.
                    if (recordErrors.size() > 0 && buttonID == DialogInterface.BUTTON_POSITIVE && AppState.getSettings().getFailedSyncCount() < 0) {

                        Integer x = 0;
                        String hint = "";
                        // Builds a comma-separated list of the faulty days' short dates, for
                        // example "A, B" for two records.
                        while (x < recordErrors.size()) {
                            if (x > 0)
                                hint += ", ";
                            hint += AppState.getDatabase().findTimesheetRecord(recordErrors.get(x)).getShortDateText();
                            x++;
                        }
                        Log.i("bau-mobil", logTag + " Faulty recordings detected Date:" + hint);
                        AppUtils.showStyledDialog(activity, MessageFormat.format(activity.getResources().getString(R.string.Dialog_checkfaultyRecords), hint), AppUtils.DialogButtons.YESNOABORT, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int buttonID) {
                                // Neutral (abort) returns without starting the task.
                                if (buttonID == DialogInterface.BUTTON_NEUTRAL)
                                    return;
                                // No: every faulty record is marked sent (status 1) and a normal
                                // upload starts, so those records are not sent again.
                                if (buttonID == DialogInterface.BUTTON_NEGATIVE) {
                                    Integer x = 0;
                                    while (x < recordErrors.size()) {
                                        TimesheetRecord tmpErfassung = AppState.getDatabase().findTimesheetRecord(recordErrors.get(x));
                                        AppState.getDatabase().updateErfassungStatus(tmpErfassung.getId(), 1, "Stundenerfassung");
                                        x++;
                                    }
                                    syncTask.execute(new Boolean[]{true});

                                } else {
                                    // Yes: the second argument makes the upload a retry that also
                                    // sends the status 3 records.
                                    syncTask.execute(new Boolean[]{true, buttonID == DialogInterface.BUTTON_POSITIVE});
                                }
                            }
                        });
                    } else
                        syncTask.execute(new Boolean[]{buttonID == DialogInterface.BUTTON_POSITIVE ? true : false});
                }
            });
        } else
            syncTask.execute(new Boolean[]{false});
        syncTask.isCancelled();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Starts a task that refreshes one site's LV list and reports to caller.
     */
    public void startBauvorhabenLvSync(Building bauvorhaben, ResultCallback caller) {
        BauvorhabenLvSyncTask bauvorhabenLvTask = new BauvorhabenLvSyncTask();
        bauvorhabenLvTask.setListener(caller);
        bauvorhabenLvTask.execute(bauvorhaben);
    }

    /**
     * Documentation areas: when the server returns any, the whole table is cleared before the
     * entries are saved, so areas missing from the list disappear. An empty result keeps the
     * table.
     */
    public int syncDokumentationsBereiche(Date batchDate, StammdatenSyncTask syncProgress) throws Exception {
        Integer count = 0;
        ArrayList<ToggleInfo> bereiche = client.getDokumentationsBereiche(batchDate);
        if (bereiche != null)
            count = bereiche.size();

        if (count > 0)
            database.getWritableDatabase().delete("DokumentationsBereich", null, null);

        syncProgress.checkCancelled();
        for (ToggleInfo bereich : bereiche) {
            saveDokumentationsBereich(bereich);
        }

        database.close();
        return count;
    }

    /**
     * Starts a catalog refresh for a Building (whole site) or a CatalogEntry (one LV); any other
     * object leaves both ids at 0.
     */
    public void startLeistungsverzeichnisSync(Object Bauvorhaben, ResultCallback caller) {
        if (leistungsTask != null)
            leistungsTask.getStatus();
        leistungsTask = new LeistungsverzeichnisSyncTask();
        leistungsTask.setListener(caller);
        leistungsTask.execute(Bauvorhaben);
    }

    public void onSyncStep() {
    }

    /**
     * Refreshes one site's LV list in the background, holding a dim-screen wake lock from
     * onPreExecute until post-execute or cancel.
     */
    protected class BauvorhabenLvSyncTask extends AsyncTask<Building, Integer, ResultHolder> {
        private ResultCallback listener = null;
        private final String logTag = BauvorhabenLvSyncTask.class.getSimpleName() + ",";
        String message = "Bauvorhaben LV aktualisierung..";
        StringBuilder logBuffer = new StringBuilder();
        PowerManager powerManager = null;
        PowerManager.WakeLock wakeLock = null;

        /**
         * Fetches the site's LV entries since syncDate and saves each one. Only when every entry
         * saved and there was at least one is the site's LV date set to catalogDate. Ticks come
         * every (size + 1) / increment saved entries; for example, 49 entries with increment 10
         * give a tick every 5.
         */
        private int syncBauvorhabenLv(Date syncDate, int bvID, BauvorhabenLvSyncTask syncTask, int increment, Date catalogDate) throws Exception {
            int subcount = 0, x = 0;
            System.gc();
            Log.i("bau-mobil", logTag + " getBauvorhabenLV: " + String.valueOf(bvID));
            final ArrayList<CatalogEntry> lv = client.getBauvorhabenLv(syncDate, bvID);
            System.gc();
            if (lv.size() > 0) {
                int incrementProgress = (lv.size() + 1) / increment;
                System.gc();
                Log.i("bau-mobil", logTag + " work on ListLV");
                for (CatalogEntry lvEntry : lv) {
                    if (saveBauvorhabenLv(lvEntry, null)) {
                        subcount++;
                        if (incrementProgress > 0 && subcount % incrementProgress == 0) {
                            syncTask.checkCancelled();
                            x++;
                            System.gc();
                        }
                    }
                }
            }
            database.close();
            System.gc();
            if (subcount == lv.size() && subcount > 0)
                AppState.getDatabase().updateProjectLvDate(bvID, catalogDate);
            for (; x <= increment; x++)
                syncTask.checkCancelled();
            System.gc();
            return subcount;
        }

        /**
         * Result codes: 1 data changed, 20 already current, 100 general error, 102 network error,
         * 109 service error, 150 blocked device or no valid employee.
         */
        @Override
        protected ResultHolder doInBackground(Building... args) {
            ResultHolder tmp = new ResultHolder();
            try {
                message = "";
                // The step message is shown only for a site never synced before.
                if (args[0].lastModified == null)
                    showStep(R.string.progress_BauvorhabenLV);
                ContainerSummary summary = loadCurrentProfile();

                System.gc();
                if (summary != null && !summary.blocked && summary.employeeId > 0) {
                    tmp.info = summary;
                    // LV progress is measured against 50 ticks.
                    progressMax = 50;

                    Date lastupdate = summary.lastUpdate;
                    Date bvdate = new Date(0);
                    if (args[0].lastModified != null)
                        bvdate = args[0].lastModified;
                    // The site's last sync (epoch when never synced) minus 60 ms is compared with
                    // the server's last update. If the site is still newer, nothing is fetched and
                    // code 20 is returned.
                    long timeDiff = bvdate.getTime() - 60;
                    if (timeDiff > lastupdate.getTime()) {
                        tmp.code = 20;
                        return tmp;
                    }
                    // lastupdate becomes the site's new LV date if all entries saved.
                    int count = syncBauvorhabenLv(bvdate, args[0].getId(), this, 10, lastupdate);
                    if (count > 0)
                        tmp.code = 1;

                    System.gc();
                    tmp.detail = message;
                } else
                    tmp.code = 150; // device blocked or no valid employee
            } catch (WCFioException e1) {
                tmp.message = "Sychronisationsfehler";
                tmp.error = e1;
                tmp.code = 109;
                tmp.detail = message;
            } catch (IOException e1) {
                tmp.message = "Stammdaten kommunikationsfehler";
                tmp.error = e1;
                tmp.code = 102;
                tmp.detail = message;
            } catch (Exception ex) {
                message = "Stammdaten schwerer Fehler:" + ex.toString();
                tmp.message = "Stammdaten schwerer Fehler";
                tmp.error = ex;
                tmp.code = 100;
                Log.e("bau-mobil", logTag + " SyncBauvorhabenLVTask:" + ex.getMessage());
            }
            return tmp;
        }

        /**
         * Releases the wake lock and dismisses the dialog. On code 1 it refreshes a
         * LeistungsVerzeichnisInfo activity, notifies the listener and shows a toast. Codes of 100
         * and above show an error dialog whose text depends on the code, and the listener is
         * notified there too. Code 20 and other values below 100 end without any message.
         */
        @Override
        protected void onPostExecute(ResultHolder result) {
            wakeLock.release();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (result.code < 100) {
                if (result.code == 1) {
                    if (activity instanceof LeistungsVerzeichnisInfo) {
                        try {
                            ((LeistungsVerzeichnisInfo) activity).refresh();
                        } catch (Exception ignored) {
                        }
                    }
                    try {
                        if (listener != null) listener.onResult(result);
                    } catch (Exception ignored) {
                    }
                    Toast.makeText(activity, R.string.DataSyncSucces, Toast.LENGTH_SHORT).show();
                }
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.error_Dataserver_Title);
                String dialogMsg = result.message;
                switch (result.code) {
                    case 100:
                        if (result.error != null)
                            dialogMsg += "\n" + result.error.getMessage();
                        break;
                    case 102:
                        alertDialogBuilder.setTitle(R.string.error_Dataserver_network_error);
                        dialogMsg = activity.getResources().getString(R.string.Dialog_NO_Internet) + "\n(" + result.error.getMessage() + ")";
                        break;
                    case 109:
                        dialogMsg += "\n" + result.detail;
                        break;
                    case 150:
                        dialogMsg = activity.getResources().getString(R.string.Dialog_Blocked_Device);
                        break;
                }
                Log.i("bau-mobil", logTag + "onPostExecute(): " + result);
                try {
                    if (listener != null) listener.onResult(result);
                    alertDialogBuilder.setMessage(dialogMsg);
                    alertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    alertDialogBuilder.create().show();
                } catch (Exception ex) {
                    Log.e("bau-mobil", logTag + "onPostExecute(): ex" + ex.getMessage());
                }
            }
            super.onPostExecute(result);
        }

        /**
         * Creates the dialog on the first update if none exists yet.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progressDialog == null)
                showProgress(message);
            // Example: progressValue 30 with progressMax 50 shows 60%, and values above 100% are
            // capped. The first two updates show the message alone.
            Double percent = progressValue * 100.0 / progressMax;
            if (progressValue > 1) {
                if (percent > 100.0) percent = 100.0;
                progressDialog.setMessage(message + " " + String.valueOf(percent.intValue()) + "%");
            } else
                progressDialog.setMessage(message);
            progressValue++;
        }

        public void setListener(ResultCallback listener) {
            this.listener = listener;
        }

        /**
         * Publishes one progress step, then throws the user-break exception once cancelled is set.
         */
        public void checkCancelled() throws Exception {
            publishProgress(0);
            if (cancelled)
                throw new Exception(activity.getString(R.string.error_UserBreak));
        }

        /**
         * Switches the dialog message to a string resource, logs it, publishes a step and checks
         * cancellation.
         */
        public void showStep(int stringID) throws Exception {
            message = activity.getResources().getString(stringID);
            if (message != null) {
                Log.i("bau-mobil", message);
                publishProgress(0);
            }
            if (cancelled)
                throw new Exception(activity.getString(R.string.error_UserBreak));
        }

        /**
         * Releases the wake lock and sets the manager's cancelled flag, which the other tasks'
         * checks read as well.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            wakeLock.release();
            cancelled = true;
            Log.i("bau-mobil", logTag + "onCancelled()");
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        /**
         * Takes a dim-screen wake lock and resets the shared progress counter; no dialog is
         * created before the first progress update.
         */
        @Override
        protected void onPreExecute() {
            powerManager = (PowerManager) DataSyncManager.this.activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
            wakeLock.acquire();
            progressValue = 0;
            super.onPreExecute();
        }
    }

    /**
     * Refreshes a site's service catalog, or one LV of it, holding a bright-screen wake lock.
     */
    protected class LeistungsverzeichnisSyncTask extends AsyncTask<Object, Integer, ResultHolder> {
        private ResultCallback listener = null;
        private final String logTag = LeistungsverzeichnisSyncTask.class.getSimpleName() + ",";
        String message = "Leistungsverzeichnis aktualisierung..";
        StringBuilder logBuffer = new StringBuilder();
        PowerManager powerManager = null;
        PowerManager.WakeLock wakeLock = null;

        /**
         * Fetches positions for one LV when lvID is positive, otherwise all service items of the
         * site. If no formulas are stored, they are loaded first. After saving, the LV date (or
         * the site's LV date when lvID is 0) is set to catalogDate only if every position saved
         * and there was at least one.
         */
        private int syncLeistungsverzeichnis(Date syncDate, int bauvorhabenID, int lvID, LeistungsverzeichnisSyncTask syncTask, int increment, Date catalogDate) throws Exception {
            System.gc();
            Log.i("bau-mobil", logTag + " getLeistungVerzeichnis");
            // The positions list is dereferenced below without a null check, so the client must
            // return a list.
            ArrayList<Voucher> positionen;
            if (lvID > 0)
                positionen = client.getLeistungsVerzeichnis(syncDate, bauvorhabenID, lvID);
            else
                positionen = client.getServiceItems(syncDate, bauvorhabenID);
            System.gc();
            int recordsToSync = positionen.size();
            int subcount = 0;
            int x = 0;
            if (recordsToSync > 0) {
                showStep(R.string.progress_Leistungsverzeichnis);
                // Positions refer to formulas, which are fetched in full with a null date when the
                // local table is empty.
                if (!AppState.getDatabase().hasFormeln())
                    syncFormeln(null);
                // Counts one extra record before dividing. Example: 499 positions with increment
                // 50 give 500 / 50 = 10, a tick every 10 saved positions.
                recordsToSync++;
                int incrementProgress = recordsToSync / increment;
                System.gc();
                Log.i("bau-mobil", logTag + " work on List");
                for (Voucher position : positionen) {
                    if (saveLeistungverzeichnis(position)) {
                        subcount++;
                        if (incrementProgress > 0 && subcount % incrementProgress == 0) {
                            syncTask.checkCancelled();
                            x++;
                            System.gc();
                        }
                    }
                }
            }
            database.close();
            System.gc();
            // A partial save leaves the old LV date, so the same range is fetched again next time.
            if (subcount == positionen.size() && subcount > 0) {
                if (lvID > 0)
                    AppState.getDatabase().updateLvDate(lvID, catalogDate);
                else
                    AppState.getDatabase().updateProjectLvDate(bauvorhabenID, catalogDate);
            }
            for (; x <= increment; x++)
                syncTask.checkCancelled();
            System.gc();
            return subcount;
        }

        /**
         * Same result codes as the LV task.
         */
        @Override
        protected ResultHolder doInBackground(Object... args) {
            ResultHolder tmp = new ResultHolder();
            try {
                message = "";
                int bauvorhabenID = 0;
                int lvID = 0;
                Date lockDate = null;
                // A Building supplies its id and lastModified; a CatalogEntry supplies catalogId,
                // endDate and level as the LV id.
                if (args[0] instanceof Building) {
                    bauvorhabenID = ((Building) args[0]).getId();
                    lockDate = ((Building) args[0]).lastModified;
                } else if (args[0] instanceof CatalogEntry) {
                    bauvorhabenID = ((CatalogEntry) args[0]).catalogId;
                    lockDate = ((CatalogEntry) args[0]).endDate;
                    lvID = ((CatalogEntry) args[0]).level;
                }

                if (lockDate == null)
                    showStep(R.string.progress_Leistungsverzeichnis);
                ContainerSummary summary = loadCurrentProfile();

                System.gc();
                if (summary != null && !summary.blocked && summary.employeeId > 0) {
                    tmp.info = summary;
                    progressMax = 50;

                    Date lastupdate = summary.lastUpdate;

                    if (lockDate == null)
                        lockDate = new Date(0);

                    // A different data version on the server forces a full reload from epoch and
                    // stores the new version.
                    if (AppState.getSettings().getDataVersion() != summary.dataVersion) {
                        lockDate = new Date(0);
                        AppState.getSettings().setDataVersion(summary.dataVersion);
                        AppState.getSettings().saveSettings();
                    }

                    // Same 60 ms comparison as in the LV task: newer local data returns code 20.
                    long timeDiff = lockDate.getTime() - 60;
                    if (timeDiff > lastupdate.getTime()) {
                        tmp.code = 20;
                        return tmp;
                    }

                    // Uses 50 as the tick divisor, matching progressMax 50.
                    int count = syncLeistungsverzeichnis(lockDate, bauvorhabenID, lvID, this, 50, lastupdate);
                    if (count > 0)
                        tmp.code = 1;

                    logBuffer.append("Baustellen :" + String.valueOf(count) + "\r\n");
                    System.gc();
                    tmp.detail = message;
                } else
                    tmp.code = 150; // device blocked or no valid employee
            } catch (WCFioException e1) {
                tmp.message = "Sychronisationsfehler";
                tmp.error = e1;
                tmp.code = 109;
                tmp.detail = message;
            } catch (IOException e1) {
                Log.e("bau-mobil", logTag + " IOException: " + e1.getMessage());
                tmp.message = "Stammdaten kommunikationsfehler";
                tmp.error = e1;
                tmp.code = 102;
                tmp.detail = message;
            } catch (Exception ex) {
                message = "Stammdaten schwerer Fehler:" + ex.toString();
                tmp.message = "Stammdaten schwerer Fehler";
                tmp.error = ex;
                tmp.code = 100;
                Log.e("bau-mobil", logTag + " SyncLeistungVerzeichnisTask:" + ex.getMessage());
            }
            return tmp;
        }

        /**
         * Same result handling as the LV task, except that a LeistungsVerzeichnis activity
         * refreshes its tree and the listener is notified only on errors. Everything is wrapped,
         * so a UI error is logged instead of thrown.
         */
        @Override
        protected void onPostExecute(ResultHolder result) {
            wakeLock.release();
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (result.code < 100) {
                    if (result.code == 1) {
                        if (activity instanceof LeistungsVerzeichnis)
                            ((LeistungsVerzeichnis) activity).refreshTree();
                        Toast.makeText(activity, R.string.DataSyncSucces, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.error_Dataserver_Title);
                    String dialogMsg = result.message;
                    switch (result.code) {
                        case 100:
                            if (result.error != null)
                                dialogMsg += "\n" + result.error.getMessage();
                            break;
                        case 102:
                            alertDialogBuilder.setTitle(R.string.error_Dataserver_network_error);
                            dialogMsg = activity.getResources().getString(R.string.Dialog_NO_Internet) + "\n(" + result.error.getMessage() + ")";
                            break;
                        case 109:
                            dialogMsg += "\n" + result.detail;
                            break;
                        case 150:
                            dialogMsg = activity.getResources().getString(R.string.Dialog_Blocked_Device);
                            break;
                    }
                    Log.i("bau-mobil", logTag + "onPostExecute(): " + result);
                    try {
                        if (listener != null) listener.onResult(result);
                        alertDialogBuilder.setMessage(dialogMsg);
                        alertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        alertDialogBuilder.create().show();
                    } catch (Exception ex) {
                        Log.e("bau-mobil", logTag + "onPostExecute(): ex" + ex.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.e("bau-mobil", logTag + " onPostExecute" + e.getMessage(), e);
            }
            super.onPostExecute(result);
        }

        /**
         * Creates the dialog lazily, like the LV task.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progressDialog == null)
                showProgress(message);
            // At 100% or more, the message switches to the ready text.
            Double percent = progressValue * 100.0 / progressMax;
            if (progressValue > 1) {
                if (percent >= 100.0) {
                    percent = 100.0;
                    message = activity.getResources().getString(R.string.progress_Ready);
                }
                progressDialog.setMessage(message + " " + String.valueOf(percent.intValue()) + "%");
            } else
                progressDialog.setMessage(message);
            progressValue++;
        }

        public void setListener(ResultCallback listener) {
            this.listener = listener;
        }

        public void checkCancelled() throws Exception {
            publishProgress(0);
            if (cancelled)
                throw new Exception(activity.getString(R.string.error_UserBreak));
        }

        public void showStep(int stringID) throws Exception {
            message = activity.getResources().getString(stringID);
            Log.i("bau-mobil", message);
            publishProgress(0);
            if (cancelled)
                throw new Exception(activity.getString(R.string.error_UserBreak));
        }

        /**
         * Releases the wake lock and sets cancelled; unlike the LV task, it leaves the dialog
         * open.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            wakeLock.release();
            cancelled = true;
            Log.i("bau-mobil", logTag + "onCancelled()");
        }

        /**
         * Takes a bright-screen wake lock; the dialog appears on the first progress update.
         */
        @Override
        protected void onPreExecute() {
            powerManager = (PowerManager) DataSyncManager.this.activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
            wakeLock.acquire();
            progressValue = 0;
            super.onPreExecute();
        }
    }

    /**
     * Runs the full master-data sync started by startSync; the Boolean arguments control the
     * upload of recorded data.
     */
    protected class StammdatenSyncTask extends AsyncTask<Boolean, Integer, ResultHolder> {
        private Context context = null;
        private final String logTag = StammdatenSyncTask.class.getSimpleName() + ",";
        /**
         * Current step text; showStep sets it and onProgressUpdate adds the percentage.
         */
        String message = "Stammdaten aktualisierung..";
        /**
         * Collects per-table counts, which are written into a sync-date slot; it is replaced with
         * a fresh builder after each area.
         */
        StringBuilder logBuffer = new StringBuilder();
        PowerManager powerManager = null;
        PowerManager.WakeLock wakeLock = null;

        public StammdatenSyncTask(Context context) {
            this.context = context;
        }

        /**
         * Result codes beyond those of the LV tasks: 0 and 5 end a completed sync and set the
         * server update flag in onPostExecute, 1 follows an upload, 199 means the device has no
         * user, and 200 means the profile names a different employee than the stored one.
         */
        @Override
        protected ResultHolder doInBackground(Boolean... args) {
            ResultHolder tmp = new ResultHolder();
            try {
                message = "";
                // Any exception up to the final catch blocks decides the result code; the
                // container check after them runs in every case.
                showStep(R.string.progress_Connect);
                ContainerSummary summary = loadCurrentProfile();

                System.gc();
                // When the client uses gzip, the step message is replaced with the compressed
                // variant.
                if (HttpUtils.gzipEncoded) {
                    showStep(R.string.progress_Connect_compressed);
                }

                if (summary != null && !summary.blocked && summary.employeeId > 0) {
                    try {
                        // Sends the stored Firebase id to the server when one is set; failures are
                        // ignored.
                        if (!AppState.getSettings().getFirebaseId().isEmpty())
                            client.setFirebaseId(AppState.getSettings().getFirebaseId());
                    } catch (Exception ignored) {
                    }

                    tmp.info = summary;
                    // progressMax starts at 1, and each planned step below adds its expected tick
                    // count.
                    progressMax = 1;

                    Calendar aktion = GregorianCalendar.getInstance();
                    aktion.roll(Calendar.HOUR, -1);
                    Date lastupdate = null,
                            bvdate = null, mitdate = null, geraeteDate = null, bauDate = null,
                            bestellDate = null, planDate = null, qualDate = null;
                    lastupdate = summary.lastUpdate;

                    // A pending reset stored in settings is applied first: local data is reset,
                    // the marker cleared and the client's device info reset.
                    if (AppState.getSettings().getPendingResetData() != null) {
                        AppState.getDatabase().resetData(AppState.getSettings().getPendingResetData());
                        AppState.getSettings().setPendingResetData(null);
                        client.resetDeviceInfo();
                    }

                    // The device configuration uses sync-date slot deviceConfig + 900 (15 * 60);
                    // for example, configuration 3 uses slot 903. Without a lock date the
                    // configuration is loaded with a null date. On success the group id, the slot
                    // date and the company name are stored.
                    if (summary.deviceConfig > 0) {
                        Date today = AppState.getDatabase().getSyncDate(summary.deviceConfig + 15 * 60);
                        if (AppState.getSettings().getLockDate() == null)
                            today = null;
                        if (client.loadDeviceConfig(today, summary.deviceConfig)) {
                            AppState.getSettings().setEndgeraetGruppeId(summary.deviceConfig);
                            AppState.getDatabase().updateSyncDate(lastupdate, "neue Geraetekonfiguration", summary.deviceConfig + 15 * 60);
                            AppState.getSettings().setCompany(client.getCompanyName());
                            AppState.getSettings().saveSettings();
                        }
                    }

                    // Per-area sync dates: slot 1 for the general master tables, 2 employees, 3
                    // devices, 4 sites, 5 planning, 15 orders and 8 qualifications. A null date
                    // sends that area through its full-sync branch below.
                    bvdate = AppState.getDatabase().getSyncDate(1);
                    mitdate = AppState.getDatabase().getSyncDate(2);
                    geraeteDate = AppState.getDatabase().getSyncDate(3);
                    bauDate = AppState.getDatabase().getSyncDate(4);
                    planDate = AppState.getDatabase().getSyncDate(5);
                    bestellDate = AppState.getDatabase().getSyncDate(15);
                    qualDate = AppState.getDatabase().getSyncDate(8);
                    // Planning older than 5 whole days is reloaded in full. The age is the
                    // millisecond difference divided by 86,400,000, so 6.5 days gives 6 and clears
                    // planDate.
                    if (planDate != null) {
                        long fetchDays = (new Date().getTime() - planDate.getTime()) / (24 * 60 * 60 * 1000);
                        if (fetchDays > 5) {
                            Log.i("bau-mobil", logTag + " Set PlanungsDatum to Null");
                            planDate = null;
                        }
                    }

                    // Table codes the server reports as changed since each known date; an area
                    // with a null date adds no codes.
                    ArrayList<String> updateTableCodes = new ArrayList<>();

                    // A first sync of the general tables adds 36 expected ticks.
                    if (bvdate != null)
                        updateTableCodes = client.getUpdateTables(bvdate, 1, summary.employeeId);
                    else
                        progressMax += 36;

                    if (mitdate != null)
                        updateTableCodes.addAll(client.getUpdateTables(mitdate, 2, summary.employeeId));

                    if (geraeteDate != null)
                        updateTableCodes.addAll(client.getUpdateTables(geraeteDate, 3, summary.employeeId));

                    if (bauDate != null)
                        updateTableCodes.addAll(client.getUpdateTables(bauDate, 4, summary.employeeId));

                    // Planning changes are asked for only when the profile or the settings enable
                    // planning; qualification changes only when menu button 460 is present.
                    if (planDate != null && (summary.planning || AppState.getSettings().hasPlanung()))
                        updateTableCodes.addAll(client.getUpdateTables(planDate, 5, summary.employeeId));

                    if (qualDate != null && AppState.getSettings().getMenuButtonIds().contains(460))
                        updateTableCodes.addAll(client.getUpdateTables(qualDate, 8, summary.employeeId));

                    // Without planning in the profile, slot 5 is stamped with a null date and
                    // planDate is cleared.
                    if (!summary.planning) {
                        AppState.getDatabase().updateSyncDate(null, logBuffer.toString(), 5);
                        planDate = null;
                    }

                    // Each changed table counts one tick. Tables whose sync methods tick more add
                    // extra below: for example, employees, devices, sites and planning add 13, 10,
                    // 13 and 11 when due.
                    progressMax += updateTableCodes.size();

                    if (updateTableCodes.contains("Leistungsarten"))
                        progressMax += 3;
                    if (updateTableCodes.contains("Fahrzeuge"))
                        progressMax += 3;
                    if (updateTableCodes.contains("Zulagen"))
                        progressMax += 3;
                    if (updateTableCodes.contains("ZulagenGruppen"))
                        progressMax += 1;
                    if (updateTableCodes.contains("ZulagenUntergruppen"))
                        progressMax += 1;
                    if (AppState.getSettings().getMenuButtonIds().contains(460))
                        if (qualDate == null || updateTableCodes.contains("Qualifikation"))
                            progressMax += 3;
                    if (updateTableCodes.contains("Artikel"))
                        progressMax += 3;
                    if (updateTableCodes.contains("ArtikelGruppen"))
                        progressMax += 1;
                    if (updateTableCodes.contains("ArtikelUntergruppen"))
                        progressMax += 1;
                    if (updateTableCodes.contains("Mengeneinheiten"))
                        progressMax += 1;
                    if (updateTableCodes.contains("DokumentationsBereich"))
                        progressMax += 1;
                    if (updateTableCodes.contains("Formeln"))
                        progressMax += 1;
                    if (updateTableCodes.contains("DokumentationsBereich"))
                        progressMax += 1;

                    if ((geraeteDate == null) || (updateTableCodes.contains("Geraete")))
                        progressMax += 10;
                    if (mitdate == null || updateTableCodes.contains("Mitarbeiter"))
                        progressMax += 13;
                    if (bauDate == null || updateTableCodes.contains("Bauvorhaben"))
                        progressMax += 13;
                    if (planDate == null || updateTableCodes.contains("Planung"))
                        progressMax += 11;

                    boolean hasNoChanges = false;

                    // When nothing changed and every area has been synced before, the result is
                    // code 20, provided the stored employee matches the profile and the blocked
                    // flag agrees.
                    if (updateTableCodes.size() == 0 && bvdate != null && mitdate != null && geraeteDate != null && bauDate != null && planDate != null) {
                        if (AppState.getSettings().getEmployeeId() > 0 && AppState.getSettings().getEmployeeId() == summary.employeeId)
                            if (AppState.getSettings().isDeviceBlocked() == summary.blocked) {
                                // no new master data
                                tmp.code = 20;
                                hasNoChanges = true;
                            }
                    }

                    int count = 0;
                    // A first argument of true uploads recorded data with 11 progress steps, and a
                    // second argument makes it a retry; a first argument of false sends photo
                    // documentation instead. A WCFioException from the upload becomes code 100,
                    // but the master sync goes on; other exceptions end the whole task.
                    if (args.length > 0) {
                        if (args[0]) {
                            progressMax += 13;
                            showStep(R.string.progress_UpdateRecordData);
                            try {
                                count = uploadRecordedData(this, 11, args.length > 1);
                                tmp.code = 1;
                            } catch (WCFioException ex) {
                                tmp.code = 100;
                                tmp.error = ex;
                                tmp.detail = message;
                            }
                            logBuffer.append("Erfasste Daten :" + String.valueOf(count) + "\n\r");
                            // When the server reported no changes, the task checks the profile for
                            // an update and returns right after the upload.
                            if (hasNoChanges) {
                                loadProfile(summary);
                                return tmp;
                            }
                        } else
                            AppUtils.sendFotoDokumentation(context);
                    }
                    // The server version is refreshed here, before any version switch below reads
                    // it.
                    syncServerVersion();
                    // On a first general or device sync, the full container list is fetched once
                    // and kept in containerCache for the vehicle and device loops.
                    if (bvdate == null || geraeteDate == null) {
                        containerCache = client.getContainerDevices(null);
                        AppState.getDatabase().saveKostenstelleContainers(containerCache);
                    }

                    // Each block from here runs on a first general sync (bvdate null) or when its
                    // table code was reported changed, and adds its count to logBuffer.
                    if ((bvdate == null) || (updateTableCodes.contains("Pausen"))) {
                        count = syncPausenZeiten();
                        logBuffer.append("PauseZeiten :" + String.valueOf(count) + "\n\r");
                        checkCancelled();
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("FahrzeugZeiten"))) {
                        count = syncFahrzeugZeiten();
                        logBuffer.append("FahrzeigZeiten :" + String.valueOf(count) + "\n\r");
                        checkCancelled();
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("WetterAuswahl"))) {
                        count = syncWetterBedingungen();
                        logBuffer.append("WetterDaten :" + String.valueOf(count) + "\n\r");
                        checkCancelled();
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Stundenarten"))) {
                        showStep(R.string.progress_Stundenarten);
                        count = syncStundenarten(bvdate);
                        logBuffer.append("Stundenarten :" + String.valueOf(count) + "\n\r");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Baustellenarten"))) {
                        showStep(R.string.progress_Baustellenarten);
                        count = syncBaustellenarten(bvdate);
                        logBuffer.append("Baustellenarten :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("SWGrunde"))) {
                        showStep(R.string.progress_SW_Gruende);
                        count = syncSwGruende(bvdate);
                        logBuffer.append("SWGr\u00fcnde :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Kontakte"))) {
                        showStep(R.string.progress_Kontakte);
                        count = syncKontakte(bvdate);
                        logBuffer.append("Kontakte :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Kontakte"))) {
                        showStep(R.string.progress_Kontakte);
                        count = syncKontakte(bvdate);
                        logBuffer.append("Kontakte :" + String.valueOf(count) + "\r\n");
                    }

                    // Vehicles are synced again when vehicles or either type table changed;
                    // servers at or above this version also get vehicle and device types.
                    if ((bvdate == null) || (updateTableCodes.contains("Fahrzeuge")) || (updateTableCodes.contains("FahrzeugArten")) || (updateTableCodes.contains("GeraeteArten"))) {
                        showStep(R.string.progress_Fahrzeuge);
                        count = syncFahrzeuge(bvdate, this, 3);
                        logBuffer.append("Fahrzeuge :" + String.valueOf(count) + "\r\n");
                        if (AppState.getSettings().compareServerVersion("1.8.104") >= 0) {
                            syncFahrzeugArten(bvdate).intValue();
                            count = syncGeraeteArten(bvdate);
                        }
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("TextbausteinGruppen"))) {
                        showStep(R.string.progress_TextBausteine);
                        count = syncTextbausteinGruppen(bvdate);
                        logBuffer.append("Textbausteingruppen :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("TextbausteineUntergruppen"))) {
                        showStep(R.string.progress_TextBausteine);
                        count = syncTextbausteinUntergruppen(bvdate);
                        logBuffer.append("Textbausteinuntergruppen :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Textbausteine"))) {
                        showStep(R.string.progress_TextBausteine);
                        count = syncTextbausteine(bvdate);
                        logBuffer.append("Textbausteine :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Leistungsartengruppen"))) {
                        showStep(R.string.progress_Leistungsarten);
                        count = syncLeistungsartenGruppen(bvdate);
                        logBuffer.append("Leistungsarten Gruppen :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Leistungsarten"))) {
                        showStep(R.string.progress_Leistungsarten);
                        count = syncLeistungsarten(bvdate, this, 3);
                        logBuffer.append("Leistungsarten :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null || updateTableCodes.contains("ZulagenGruppen"))) {
                        showStep(R.string.progress_Zulagen);
                        count = syncZulagenGruppen(bvdate);
                        logBuffer.append("ZulagenunterGruppe :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null || updateTableCodes.contains("ZulagenUntergruppen"))) {
                        count = syncZulagenUntergruppen(bvdate);
                        showStep(R.string.progress_Zulagen);
                        logBuffer.append("ZulagenGruppe :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Zulagen"))) {
                        count = syncZulagen(bvdate, this, 3);
                        logBuffer.append("Zulagen :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("ArtikelGruppen"))) {
                        showStep(R.string.progress_Artikel);
                        count = syncArtikelGruppen(bvdate);
                        logBuffer.append("ArtikelGruppen :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("ArtikelUntergruppen"))) {
                        count = syncArtikelUntergruppen(bvdate);
                        showStep(R.string.progress_Artikel);
                        logBuffer.append("ArtikelUnterGruppen :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Artikel"))) {
                        count = syncArtikel(bvdate, this, 3);
                        logBuffer.append("Artikel :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Mengeneinheiten"))) {
                        count = syncMengeneinheiten(bvdate, this);
                        logBuffer.append("Mengeneinheiten :" + String.valueOf(count) + "\r\n");
                    }

                    // Documentation areas are fetched only on a first sync or when changed. The
                    // outer condition also holds when none are stored, and in that case only the
                    // current count is logged.
                    if ((bvdate == null) || (updateTableCodes.contains("DokumentationsBereich")) || !hasDokumentationsBereich()) {
                        if ((bvdate == null) || (updateTableCodes.contains("DokumentationsBereich"))) {
                            count = syncDokumentationsBereiche(null, this);
                        }
                        logBuffer.append("DokumentationsBereich :" + String.valueOf(count) + "\r\n");
                    }

                    if ((bvdate == null) || (updateTableCodes.contains("Formeln"))) {
                        count = syncFormeln(bvdate);
                        logBuffer.append("Infos :" + String.valueOf(count) + "\r\n");
                    }

                    // Slot 1 is stamped with the server's last update and the log whenever the
                    // general tables were synced.
                    if (bvdate == null || updateTableCodes.size() > 0)
                        AppState.getDatabase().updateSyncDate(lastupdate, logBuffer.toString(), 1);

                    logBuffer = new StringBuilder();
                    // Employees, devices and sites each stamp their own slot right after their
                    // sync, so a failure in a later area leaves these areas' dates already
                    // advanced.
                    if (mitdate == null || updateTableCodes.contains("Mitarbeiter")) {
                        showStep(R.string.progress_Mitarbeiter);
                        count = syncMitarbeiter(mitdate, this, 10);
                        System.gc();
                        logBuffer.append("Mitarbeiter :" + String.valueOf(count) + "\n\r");
                        AppState.getDatabase().updateSyncDate(lastupdate, logBuffer.toString(), 2);
                    }
                    logBuffer = new StringBuilder();
                    // Devices are also synced again on changed characteristic groups, and the
                    // groups are saved after the devices.
                    if (geraeteDate == null || updateTableCodes.contains("Geraete") || updateTableCodes.contains("MerkmalGruppen")) {
                        showStep(R.string.progress_Geraete);
                        count = syncGeraete(geraeteDate, this, 10);
                        System.gc();
                        logBuffer.append("Ger\u00e4te :" + String.valueOf(count) + "\r\n");
                        syncMerkmalGruppen(geraeteDate).intValue();
                        AppState.getDatabase().updateSyncDate(lastupdate, logBuffer.toString(), 3);
                    }
                    logBuffer = new StringBuilder();
                    // Sites are synced again when sites or their BAS defaults changed.
                    if (bauDate == null || updateTableCodes.contains("Bauvorhaben") || updateTableCodes.contains("BauvorhabenBASVorgaben")) {
                        showStep(R.string.progress_Bauvorhaben);
                        count = syncBauvorhaben(bauDate, this, 10);
                        logBuffer.append("Baustellen :" + String.valueOf(count) + "\r\n");
                        AppState.getDatabase().updateSyncDate(lastupdate, logBuffer.toString(), 4);
                        System.gc();
                    }
                    logBuffer = new StringBuilder();
                    // With menu button 600, only the number of changed orders is fetched, and slot
                    // 15 is stamped when it is positive.
                    if (AppState.getSettings().getMenuButtonIds().contains(600)) {
                        showStep(R.string.progress_Bestellungen);

                        int bestellungsCount = client.getChangedBestellungCount(bestellDate, summary.employeeId);
                        if (bestellungsCount > 0) {
                            logBuffer.append("Bestellungen :" + String.valueOf(bestellungsCount) + "\r\n");
                            AppState.getDatabase().updateSyncDate(lastupdate, logBuffer.toString(), 15);
                        }
                    }

                    // Qualifications: slot 8 advances only when at least one was saved, and five
                    // extra ticks follow either way.
                    if (AppState.getSettings().getMenuButtonIds().contains(460))
                        if (updateTableCodes.contains("Qualifikation") || qualDate == null) {
                            showStep(R.string.progress_Qualifikationen);
                            if (syncQualifikationen(qualDate, this, 1) > 0)
                                AppState.getDatabase().updateSyncDate(lastupdate, logBuffer.toString(), 8);
                            int xx = 0;
                            while (xx <= 4) {
                                checkCancelled();
                                xx++;
                            }
                        }
                    logBuffer = new StringBuilder();
                    Date lastedPlanningDate = AppState.getDatabase().getLastPlanungsDate();
                    Calendar startCalender = Calendar.getInstance();
                    startCalender.add(Calendar.DAY_OF_YEAR, -3);
                    // Planning is fetched when it is enabled and any of these holds: no planning
                    // date, a changed planning table, no stored planning, or a latest stored
                    // planning day more than three days back.
                    if (summary.planning && (planDate == null || updateTableCodes.contains("Planung") || lastedPlanningDate == null || lastedPlanningDate.compareTo(startCalender.getTime()) < 0)) {
                        showStep(R.string.progress_Planung);

                        // With stored planning, the request starts at the planning sync date;
                        // otherwise both bounds are null.
                        Date datefrom = lastedPlanningDate;
                        if (lastedPlanningDate != null)
                            datefrom = planDate;
                        int x = 0;
                        ArrayList<Date> dates = client.fetchPlanningDates(datefrom, lastedPlanningDate, summary.employeeId);
                        count = 0;
                        checkCancelled();
                        int recordsToSync = dates.size();
                        // Ticks every (n + 1) / 9 dates, or on every date when that gives 0; for
                        // example, 17 dates tick every second date. A failing date is only noted
                        // in logBuffer.
                        int incrementProgress = (recordsToSync + 1) / 9;
                        for (Date tmpDate : dates) {
                            count++;
                            try {
                                loadPlanning(tmpDate, summary.employeeId);
                                if (incrementProgress > 0 && count % incrementProgress == 0 || incrementProgress == 0) {
                                    checkCancelled();
                                    x++;
                                }
                            } catch (Exception e1) {
                                logBuffer.append("Planung :" + count + "\r\n");
                            }
                        }
                        // After the planning loop the profile is checked once for an update, and
                        // ticks are padded until x passes 10.
                        client.checkForUpdate(summary);
                        System.gc();
                        showStep(R.string.progress_Ready);

                        while (x <= 10) {
                            checkCancelled();
                            x++;
                        }
                        logBuffer.append("Planung :" + count + "\r\n");
                        // Slot 5 advances only when at least one planning date was returned.
                        if (recordsToSync > 0)
                            AppState.getDatabase().updateSyncDate(lastupdate, logBuffer.toString(), 5);
                    } else if (!summary.planning) {
                        // Without planning, the planning data (reset code 5) is removed together
                        // with its last sync date.
                        AppState.getDatabase().resetData(String.valueOf(5));
                        AppState.getDatabase().deleteLastSyncDate(5);
                        AppState.getDatabase().deleteLastSyncDate(5);
                        AppState.getDatabase().deleteLastSyncDate(5);
                        AppState.getDatabase().deleteLastSyncDate(5);
                    }

                    message = "";
                    // A code still 0 at this point clears message and detail.
                    if (tmp.code == 0) {
                        tmp.message = "";
                        if (tmp.code == 1) {
                            tmp.code = 5;
                        } else {
                            tmp.code = 0;
                        }
                        tmp.detail = "";
                    }

                    // Profile flags are copied into settings only when they differ from the stored
                    // values.
                    if (AppState.getSettings().isDeviceBlocked() != summary.blocked) {
                        AppState.getSettings().setDeviceBlocked(summary.blocked);
                        AppState.getSettings().saveSettings();
                    }
                    // A different employee replaces the stored one only when none was stored
                    // before; otherwise code 200 makes onPostExecute ask the user.
                    if (AppState.getSettings().getEmployeeId() != summary.employeeId) {
                        if (AppState.getSettings().getEmployeeId() > 0) {
                            tmp.code = 200;
                        } else {
                            AppState.getSettings().setEmployeeId(summary.employeeId);
                            AppState.getSettings().saveSettings();
                        }
                    }
                    // The update state is likewise stored only when it changed.
                    if (AppState.getSettings().getUpdateState() != summary.updateState) {
                        AppState.getSettings().setUpdateState(summary.updateState);
                        AppState.getSettings().saveSettings();
                    }
                } else if (summary == null || summary.blocked)
                    tmp.code = 150; // 150 = device blocked
                else
                    tmp.code = 199; // 199 = no user for this device
            } catch (WCFioException e1) {
                tmp.message = "Stammdaten Sychronisationsfehler";
                tmp.error = e1;
                tmp.code = 109;
                tmp.detail = message;
            } catch (IOException e1) {
                tmp.message = "Stammdaten kommunikationsfehler";
                tmp.error = e1;
                tmp.code = 102;
                tmp.detail = message;
            } catch (ConcurrentModificationException cmEx) {
                Log.e("bau-mobil", logTag + "Stammdatensync:" + cmEx.getMessage());
            } catch (Exception ex) {
                Log.e("bau-mobil", logTag + "Stammdatensync:" + ex.getStackTrace());
                message = "Stammdaten schwerer Fehler:" + ex.toString();
                tmp.message = "Stammdaten schwerer Fehler";
                tmp.error = ex;
                tmp.code = 100;
            }
            // Runs even after an error: if the server is marked as supporting container cost
            // centers but no links are stored locally, container booking is switched off.
            if (!hasContainerGeraete() && AppState.getSettings().isServerSupportContainerKst()) {
                Log.d("bau-mobil", logTag + "HasContainerGeraete turn Containerbooking off");
                AppState.getSettings().setServerSupportContainerKst(false);
                AppState.getSettings().saveSettings();
            }
            return tmp;
        }

        @Override
        protected void onCancelled(ResultHolder result) {
            super.onCancelled(result);
        }

        /**
         * Releases the wake lock, starts a background clean-up, then reports the result and stores
         * any captured log.
         */
        @Override
        protected void onPostExecute(final ResultHolder result) {
            super.onPostExecute(result);
            boolean isLockDevice = false;
            try {
                wakeLock.release();
                // Removes recorded items older than 12 months in a separate task and dismisses the
                // dialog when done, whatever the outcome.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            Calendar cleanDate = Calendar.getInstance();
                            cleanDate.add(Calendar.MONTH, -12);
                            message = activity.getResources().getString(R.string.progress_Cleaning);
                            AppState.getDatabase().cleanErfassung(cleanDate.getTime(), 1);
                        } catch (Exception e) {
                            Log.e("bau-mobil", "SyncTask Cleanerfassung:" + e.getMessage());
                        } finally {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        return null;
                    }
                }.execute();
            } catch (Exception e) {
                Log.e("bau-mobil", "SyncTask onPostExecute:" + e.getMessage());
            }

            try {
                // Codes below 100 show a toast; all others build an error dialog.
                if (result.code < 100) {
                    int messageString = R.string.DataSyncSucces;

                    // Codes 0 and 5 set the server-side update flag; failures there are only
                    // logged.
                    if (result.code == 0) {
                        try {
                            client.setUpdateFlag();
                        } catch (Exception ex) {
                            Log.e("bau-mobil", logTag + "SetUpdateFlag:" + ex.getMessage());
                        }
                    }
                    if (result.code == 1) {
                        messageString = R.string.DataSyncSuccesUpdate;
                    }
                    if (result.code == 5) {
                        try {
                            client.setUpdateFlag();
                        } catch (Exception ex) {
                            Log.e("bau-mobil", logTag + "SetUpdateFlag:" + ex.getMessage());
                        }
                        messageString = R.string.DataSyncSuccesFullUpdate;
                    }
                    // Code 20 shows the all-up-to-date message instead of a success message.
                    if (result.code == 20) {
                        messageString = R.string.progress_AlluptoDate;
                    }
                    Toast.makeText(activity, messageString, Toast.LENGTH_LONG).show();
                    // A success without profile info sends the error log.
                    if (result.info == null)
                        AppUtils.sendErrorLog(context);
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(R.string.error_Dataserver_Title);
                    String dialogMsg = result.message;
                    switch (result.code) {
                        case 100:
                            if (dialogMsg == null)
                                dialogMsg = result.error.getMessage();
                            else
                                dialogMsg += "\n" + result.error.getMessage();
                            break;
                        case 102:
                            alertDialogBuilder.setTitle(R.string.error_Dataserver_network_error);
                            dialogMsg = activity.getResources().getString(R.string.Dialog_NO_Internet) + "\n(" + result.error.getMessage() + ")";
                            break;
                        case 109:
                            dialogMsg += "\n" + result.detail;
                            break;
                        // A blocked device is stored in settings and reported to the start
                        // activity through isLockDevice.
                        case 150:
                            dialogMsg = activity.getResources().getString(R.string.Dialog_Blocked_Device);
                            AppState.getSettings().setDeviceBlocked(true);
                            AppState.getSettings().saveSettings();
                            isLockDevice = true;
                            break;
                        case 199:
                            dialogMsg = activity.getResources().getString(R.string.Dialog_NO_User);
                            break;
                        case 200:
                            alertDialogBuilder.setTitle(R.string.Dialog_NewUser_Title);
                            dialogMsg = activity.getResources().getString(R.string.Dialog_NewUser_Ask);
                            break;
                    }
                    alertDialogBuilder.setMessage(dialogMsg);
                    final AlertDialog.Builder builder = alertDialogBuilder;

                    // HTTP_OK equals 200, the new-employee code, so only that dialog gets yes and
                    // no buttons.
                    if (result.code == HttpURLConnection.HTTP_OK) {
                        alertDialogBuilder.setNegativeButton(R.string.btn_NO, null);
                        alertDialogBuilder.setPositiveButton(R.string.btn_YES, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (dialog != null)
                                    dialog.dismiss();
                                // Yes hands the device over to the employee in result.info; a
                                // returned message other than Dialog_NewUser is shown again with
                                // the same builder. The result code is then changed to 107.
                                int dialogID = AppState.getDatabase().setNewOwner(result.info);
                                if (dialogID != R.string.Dialog_NewUser) {
                                    builder.setMessage(dialogID);
                                    builder.show();
                                }
                                result.code = 107;
                            }
                        });
                    } else
                        alertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                    try {
                        alertDialogBuilder.create().show();
                    } catch (Exception ex) {
                        Log.e("bau-mobil", logTag + "onPostExecute(): " + ex.getMessage(), ex);
                    }
                    Log.i("bau-mobil", logTag + "onPostExecute(): " + result);
                }
                // Log output captured by MailSender is stored under sync slot 999 when it is
                // longer than 5 characters, then cleared.
                try {
                    MailSender errorSender = new MailSender(context);
                    String log = errorSender.getLogCat();
                    if (log.length() > 5) {
                        AppState.getDatabase().updateSyncDate(new Date(), log, 999);
                        errorSender.clear();
                    }
                } catch (Exception ex) {
                    Log.e("bau-mobil", logTag + "onSend ErrorLog Exception:" + ex.getMessage());
                }
                // Tells a Startactivity that the sync is done and whether the device was locked;
                // with any other activity type the failed cast is caught and ignored.
                try {
                    ((Startactivity) activity).onSyncFinished(isLockDevice);
                } catch (Exception ignored) {
                }
            } catch (Exception ex) {
                Log.e("bau-mobil", logTag + "onPostExecute:" + ex.getMessage());
            }
        }

        /**
         * Relies on the dialog opened in onPreExecute; at 100% or more the message switches to the
         * ready text.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Double percent = progressValue * 100.0 / progressMax;

            if (progressValue > 1) {
                if (percent >= 100.0) {
                    message = activity.getResources().getString(R.string.progress_Ready);
                    percent = 100.0;
                }
                progressDialog.setMessage(message + " " + String.valueOf(percent.intValue()) + "%");
            } else
                progressDialog.setMessage(message);
            progressValue++;
        }

        /**
         * Publishes one progress step, then throws the user-break exception once cancelled is set.
         */
        public void checkCancelled() throws Exception {
            publishProgress(0);
            if (cancelled)
                throw new Exception(activity.getString(R.string.error_UserBreak));
        }

        /**
         * Switches the dialog message to a string resource, logs it, publishes a step and checks
         * cancellation.
         */
        public void showStep(int stringID) throws Exception {
            message = activity.getResources().getString(stringID);
            Log.i("bau-mobil", message);
            publishProgress(0);
            if (cancelled)
                throw new Exception(activity.getString(R.string.error_UserBreak));
        }

        /**
         * Takes a full wake lock that keeps the screen on for a short time after release, resets
         * progress and opens the dialog before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            powerManager = (PowerManager) DataSyncManager.this.activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, this.getClass().getName());
            wakeLock.acquire();
            super.onPreExecute();
            progressValue = 0;

            showProgress(message);
        }

        /**
         * Releases the wake lock, sets cancelled, and stores any captured log under slot 999, as
         * onPostExecute does.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            wakeLock.release();
            cancelled = true;
            Log.e("bau-mobil", logTag + "onCancelled()");
            try {
                MailSender errorSender = new MailSender(context);
                String log = errorSender.getLogCat();
                if (log.length() > 5) {
                    AppState.getDatabase().updateSyncDate(new Date(), log, 999);
                    errorSender.clear();
                }
            } catch (Exception ex) {
                Log.e("bau-mobil", logTag + "onCancelled Exception:" + ex.getMessage());
            }
        }
    }
}
