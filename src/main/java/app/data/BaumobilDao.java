package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.model.TimeOfDay;
import app.model.ValueList;
import app.model2.Article;
import app.model2.AuftraggeberEntry;
import app.model2.Building;
import app.model2.CodeEntry;
import app.model2.CostCenter;
import app.model2.Employee;
import app.model2.GeContent;
import app.model2.GeraeteMeldung;
import app.model2.Picture;
import app.model2.ProjectRef;
import app.model2.ServiceType;
import app.model2.StationInfo;
import app.model2.TimesheetRecord;
import app.model2.Voucher;
import app.model2.Werkstattauftrag;
import app.model2.WorkType;

import de.bravonor.baumobil.AppUtils;

/**
 * Access to the local SQLite database (bau-mobil.db): the queries and writes the screens, adapters,
 * sync and upload tasks need. The schema comes from assets/sqlscripts (see {@link SqliteBackupHelper}).
 */
public class BaumobilDao {

    private static final String TAG = BaumobilDao.class.getSimpleName() + ",";

    private final Context context;
    private final SqliteBackupHelper database;

    public BaumobilDao(Context context) {
        this.context = context;
        this.database = new SqliteBackupHelper(context, AppUtils.getDatabasePath(context));
    }

    /** The database helper (open/close, backup and restore). */
    public SqliteBackupHelper getDatabase() {
        return database;
    }

    /** The application context the DAO was opened with (for resources, e.g. error texts of the server client). */
    public Context getContext() {
        return context;
    }

    // ---------------------------------------------------------------------------------------------
    // Sync dates and maintenance

    private static final String SYNC_TABLE = "SyncDatum";
    private static final String LOG_TABLE = "SyncLog";

    /** Tables whose records are uploaded; a row with Status 0 is still to be sent. */
    private static final String[] UPLOAD_TABLES = {"Stundenerfassung", "Zulagenerfassung", "Leistungserfassung_BAS",
            "Leistungserfassung_BAS_MITARBEITER", "LeistungsErfassungMain", "Leistungserfassung_LV", "LeistungLV_Nachtraege",
            "Werkstattauftrag", "Anmeldung", "NachunternehmerErfassung", "MaterialerfassungLieferschein", "GeraeteVeraenderung",
            "GeraeteTransfer", "GeraeteMeldungen", "Bestellung", "Fotodokumentation"};

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
     * fixed-width pattern makes text order equal time order, and MAX(Datum) in getSyncDate relies
     * on that.
     */
    private static String formatSyncDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * Null or unparsable text gives null, the same as never synced.
     */
    private static Date parseSyncDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date of the last sync of a kind of data (1 basic data, 2 employees, 3 devices, 4 sites, 5 planning …); null if never. */
    public Date getSyncDate(int type) {
        Cursor cursor = null;
        try {
            // The table keeps one row per sync, and the latest one counts. MAX over no rows still
            // returns one row holding NULL, hence the isNull check.
            cursor = database.getReadableDatabase().rawQuery("SELECT MAX(Datum) FROM " + SYNC_TABLE + " WHERE Typ=?",
                    new String[]{String.valueOf(type)});
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return parseSyncDate(cursor.getString(0));
            }
        } catch (Exception e) {
            // A failing query is logged and read as never synced.
            Log.e("bau-mobil", TAG + "getSyncDate:" + e.getLocalizedMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** Records a sync of a kind of data with its log text. */
    public void updateSyncDate(Date date, String log, int type) {
        ContentValues values = new ContentValues();
        // Each sync adds a row instead of updating one, so deleteLastSyncDate can fall back to the
        // sync before it.
        values.put("Typ", type);
        values.put("Datum", formatSyncDate(date));
        values.put("Log", log);
        database.getWritableDatabase().insert(SYNC_TABLE, null, values);
    }

    /** Forgets the sync dates of a kind of data, so that the next sync loads it completely. */
    public void resetData(int type) {
        // All sync dates of the type go, not only the latest one (see deleteLastSyncDate).
        database.getWritableDatabase().delete(SYNC_TABLE, "Typ=?", new String[]{String.valueOf(type)});
    }

    /** {@link #resetData(int)} for each type of a comma separated list ("3,4"). */
    public void resetData(String types) {
        if (types == null) {
            return;
        }
        // Blank parts are skipped, so "3,,4" resets 3 and 4. A part that is not a number throws
        // NumberFormatException, and the types after it stay as they were.
        for (String type : types.split(",")) {
            if (!type.trim().isEmpty()) {
                resetData(Integer.parseInt(type.trim()));
            }
        }
    }

    /** Deletes the master data of a kind (2 employees, 3 devices, 4 sites, 5 planning, 8 qualifications) and its sync dates. */
    public void clearData(int type) {
        String[] tables;
        // Types without tables (other than 2, 3, 4, 5 and 8) only lose their sync dates.
        switch (type) {
            case 2:
                tables = new String[]{"Mitarbeiter"};
                break;
            case 3:
                tables = new String[]{"Geraete", "Kostenstelle_Container"};
                break;
            case 4:
                tables = new String[]{"Bauvorhaben", "Bauvorhaben_Auftraggeber", "Bauvorhaben_BAS_Vorgaben", "Bauvorhaben_LV"};
                break;
            case 5:
                tables = new String[]{"Planung", "Planung_Mitarbeiter", "Planung_MitarbeiterData", "Planung_Fahrer", "Planung_Geraet",
                        "Planung_GeraeteData", "Planung_ZusatzInfo", "Planung_Leistungserfassung_BAS"};
                break;
            case 8:
                tables = new String[]{"Qualifikation"};
                break;
            default:
                tables = new String[0];
        }
        SQLiteDatabase db = database.getWritableDatabase();
        // Tables and sync dates go together or not at all. Data is therefore never gone while its
        // sync date still says it was loaded.
        db.beginTransaction();
        try {
            for (String table : tables) {
                db.delete(table, null, null);
            }
            // The sync dates are deleted for every type, whether or not it lists tables.
            db.delete(SYNC_TABLE, "Typ=?", new String[]{String.valueOf(type)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes a line to the local log. */
    public void writeLog(Date date, String text, int type) {
        ContentValues values = new ContentValues();
        values.put("Typ", type);
        values.put("Datum", formatSyncDate(date));
        values.put("Log", text);
        database.getWritableDatabase().insert(LOG_TABLE, null, values);
    }

    /** Closes the database. */
    public void closeDb() {
        database.closeDatabase();
        database.close();
    }

    /** Whether any device has a scan code. */
    public boolean hasGeraeteScanCodes() {
        // An empty scan code counts as none.
        return count("SELECT COUNT(*) FROM Geraete WHERE Scancode IS NOT NULL AND Scancode<>''") > 0;
    }

    /** Whether any recorded data is not sent yet. */
    public boolean hasPendingUploadData() {
        // The loop stops at the first table with an unsent row (Status 0). Rows with any other
        // status are not pending.
        for (String table : UPLOAD_TABLES) {
            // Each table is counted with its own query, and the table names come from the constant
            // list.
            if (count("SELECT COUNT(*) FROM " + table + " WHERE Status=0") > 0) {
                return true;
            }
        }
        return false;
    }

    /** Deletes the timesheets (with all their rows) with the given status that are older than a date. */
    public void cleanErfassung(Date before, int status) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Each subquery below contains the two placeholders of ids exactly once. The same {day,
        // status} pair therefore serves every statement.
        String day = AppUtils.formatIsoDateMillis(before);
        String[] args = {day, String.valueOf(status)};
        String ids = "SELECT ID FROM Stundenerfassung WHERE VoreinstellungDatum<? AND Status=?";
        String employeeIds = "SELECT ID FROM Stundenerfassung_Mitarbeiter WHERE ID_Erfassung IN (" + ids + ")";
        String employeeDataIds = "SELECT ID FROM Stundenerfassung_MitarbeiterData WHERE ID_Stundenerfassung_Mitarbeiter IN (" + employeeIds + ")";
        String deviceIds = "SELECT ID FROM Stundenerfassung_Geraet WHERE ID_Erfassung IN (" + ids + ")";
        String driverIds = "SELECT ID FROM Stundenerfassung_Fahrer WHERE ID_Erfassung IN (" + ids + ")";
        String mainIds = "SELECT ID FROM Leistungserfassung_LV WHERE ID_StundenErfassung IN (" + ids + ")";
        // One transaction: either the whole tree of the matching timesheets goes, or nothing does.
        db.beginTransaction();
        try {
            // Children are deleted before the rows their subqueries select from. Deleting
            // Stundenerfassung first would empty every IN (...) and leave the child rows behind.
            // The timesheets themselves go last, under the same condition.
            db.delete("Stundenerfassung_Mitarbeiter_Pausen", "ID_Stundenerfassung_MitarbeiterData IN (" + employeeDataIds + ")", args);
            db.delete("Stundenerfassung_MitarbeiterData", "ID_Stundenerfassung_Mitarbeiter IN (" + employeeIds + ")", args);
            db.delete("Leistungserfassung_BAS_MITARBEITER", "ID_Erfassung IN (" + ids + ")", args);
            db.delete("Stundenerfassung_Mitarbeiter", "ID_Erfassung IN (" + ids + ")", args);
            db.delete("Stundenerfassung_GeraeteData", "ID_Erfassung_Geraet IN (" + deviceIds + ")", args);
            db.delete("GeraeteStunden_Container", "ID_Erfassung_Geraet IN (" + deviceIds + ")", args);
            db.delete("Stundenerfassung_Geraet", "ID_Erfassung IN (" + ids + ")", args);
            db.delete("FahrzeugStunden_Container", "ID_Erfassung_Fahrzeug IN (" + driverIds + ")", args);
            db.delete("Stundenerfassung_Fahrer", "ID_Erfassung IN (" + ids + ")", args);
            db.delete("Stundenerfassung_ZusatzInfo", "ID_Erfassung IN (" + ids + ")", args);
            db.delete("Zulagenerfassung", "ID_Erfassung IN (" + ids + ")", args);
            // Quantity calculations go before the LV rows that mainIds reads.
            db.delete("Mengenermittlung", "ID_LV_Erfassung IN (" + mainIds + ")", args);
            db.delete("Leistungserfassung_LV", "ID_StundenErfassung IN (" + ids + ")", args);
            db.delete("LeistungsErfassungMain", "ID_StundenErfassung IN (" + ids + ")", args);
            db.delete("Leistungserfassung_BAS", "ID_StundenErfassung IN (" + ids + ")", args);
            db.delete("Stundenerfassung_Auftraege", "ID_Stundenerfassung IN (" + ids + ")", args);
            db.delete("Werkstattauftrag", "ID_StundenErfassung IN (" + ids + ")", args);
            db.delete("Stundenerfassung", "VoreinstellungDatum<? AND Status=?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Upload status of recorded data

    /** The IDs of a table's records with a status (0 = not sent, 1 = sent, 3 = error). */
    public ArrayList<Integer> getRecordIdsWithStatus(int status, String table) {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID FROM " + table + " WHERE Status=? ORDER BY ID",
                    new String[]{String.valueOf(status)});
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    /** Sets the status of a record. */
    public void updateErfassungStatus(int id, int status, String table) {
        ContentValues values = new ContentValues();
        values.put("Status", status);
        // The update is by ID only. An unknown ID changes nothing and reports nothing.
        database.getWritableDatabase().update(table, values, "ID=?", new String[]{String.valueOf(id)});
    }

    /** Sets the status of a timesheet (Stundenerfassung or Planung) after its transfer. */
    public void updateStundenErfassungStatus(int id, int status, Date date, String table) {
        updateErfassungStatus(id, status, table);
    }

    /** Sets the status of a device report; the booking type may have changed with the transfer (7 to 1, 8 to 9). */
    public void updateGeraeteMeldungStatus(int id, int status, Date date, int type) {
        ContentValues values = new ContentValues();
        values.put("Status", status);
        // The booking type is written together with the status, so the caller passes the type
        // after the transfer.
        values.put("BuchungsArt", type);
        database.getWritableDatabase().update("GeraeteMeldungen", values, "ID=?", new String[]{String.valueOf(id)});
    }

    /** Sets the status of a device change. */
    public void updateGeraeteVeraenderung(int id, int status, Date date) {
        updateErfassungStatus(id, status, "GeraeteVeraenderung");
    }

    // ---------------------------------------------------------------------------------------------
    // Master data look-ups

    private int count(String sql, String... args) {
        // No row gives 0.
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery(sql, args);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * A cost center by its number and kind: "BA" site, "GE" device, "FA" vehicle, "LIE" contact; any other kind
     * ("???") looks in sites, devices and vehicles. Null if there is none.
     */
    public CostCenter getCostCenter(int id, String kind) {
        // The kind picks the table. Only the other kinds fall through to the search below.
        if ("BA".equals(kind)) {
            return getBuilding(id);
        }
        if ("GE".equals(kind)) {
            return getDevice(id);
        }
        if ("FA".equals(kind)) {
            return getVehicle(id);
        }
        if ("LIE".equals(kind)) {
            AuftraggeberEntry contact = getAuftraggeber(id);
            return contact != null ? new CostCenter(contact) : null;
        }
        // Sites are tried before devices and vehicles, so a number used in more than one table
        // resolves to the site.
        CostCenter result = getBuilding(id);
        if (result == null) {
            result = getDevice(id);
        }
        if (result == null) {
            result = getVehicle(id);
        }
        // Any kind other than "???" that matches nothing gets the placeholder instead of null, and
        // that includes a null kind.
        if (result == null && !"???".equals(kind)) {
            result = new CostCenter(-1, "");   // a work type's cost centre (kind = its Auswahl) not chosen yet
        }
        return result;
    }

    /** A cost center of any kind by its number; null if there is none. */
    public CostCenter getCostCenter(int id) {
        return getCostCenter(id, "???");
    }

    /** A construction site (Bauvorhaben); null if there is none. */
    public Building getBuilding(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID_Kostenstelle, Bezeichnung, Strasse, Ort, Ortsteil, Postleitzahl,"
                    + " Breitengrad, Laengengrad, ID_Kostenstelle_ext, Info, ID_Auftraggeber, ID_Bauleiter FROM Bauvorhaben WHERE ID_Kostenstelle=?",
                    new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                Building building = new Building(cursor.getInt(0), cursor.getString(1), 0, 0, 0, cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(9), cursor.getString(5),
                        cursor.getDouble(6), cursor.getDouble(7), 0.0, false);
                building.displayName = cursor.getString(8);
                building.auftraggeberId = cursor.getInt(10);
                building.bauleiterId = cursor.getInt(11);
                building.present = true;
                // LV and Arge are read with two further queries. A missing row or a NULL counts as
                // 0, i.e. false.
                building.special = queryInt("SELECT LV FROM Bauvorhaben WHERE ID_Kostenstelle=?", String.valueOf(id)) > 0;
                building.archived = queryInt("SELECT Arge FROM Bauvorhaben WHERE ID_Kostenstelle=?", String.valueOf(id)) > 0; // Arge
                return building;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** A device (Geraet); null if there is none. */
    public GeContent getDevice(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID_Kostenstelle, Bezeichnung, Anschaffungsdatum, Seriennummer,"
                    + " Geraete_Art, Leistungsgeraet, ZusatzErfassung, ZaehlerStand, LastUpdate, UseTelematik, ID_Kostenstelle_ext, IsContainer"
                    + " FROM Geraete WHERE ID_Kostenstelle=?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                // Dates are parsed from their stored text. The integer flags are true when they
                // are not 0.
                GeContent device = new GeContent(cursor.getInt(0), cursor.getString(1), AppUtils.parseDate(cursor.getString(2)),
                        cursor.getString(3), cursor.getString(4), cursor.getInt(5) != 0, cursor.getInt(6), cursor.getDouble(7),
                        AppUtils.parseDate(cursor.getString(8)), cursor.getInt(9) != 0, null, true);
                device.displayName = cursor.getString(10);
                // IsContainer above 0 marks a container.
                device.container = cursor.getInt(11) > 0;
                device.present = true;
                return device;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** A vehicle (Fahrzeug); null if there is none. */
    public StationInfo getVehicle(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID_Kostenstelle, Bezeichnung, Erstzulassung, Fahrzeug_Art,"
                    + " ID_Kostenstelle_ext, IsContainer FROM Fahrzeuge WHERE ID_Kostenstelle=?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                StationInfo vehicle = new StationInfo(cursor.getInt(0), cursor.getString(1), AppUtils.parseDate(cursor.getString(2)),
                        cursor.getString(3), null, cursor.getString(4), true);
                vehicle.displayName = cursor.getString(4);
                vehicle.container = cursor.getInt(5) > 0;
                vehicle.present = true;
                return vehicle;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** A contact (client, supplier, subcontractor); null if there is none. */
    public AuftraggeberEntry getAuftraggeber(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID_Kontakt, Firma, Zusatz, Strasse, PostLeitzahl, Ortsteil, Ort,"
                    + " Telefon, Beschreibung, Email, KontaktArt, Lieferant FROM Kontakte WHERE ID_Kontakt=?",
                    new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                AuftraggeberEntry contact = new AuftraggeberEntry();
                contact.id = cursor.getInt(0);
                contact.name = cursor.getString(1);
                contact.supplement = cursor.getString(2);
                contact.street = cursor.getString(3);
                contact.postalCode = cursor.getString(4);
                contact.district = cursor.getString(5);
                contact.city = cursor.getString(6);
                contact.phone = cursor.getString(7);
                contact.description = cursor.getString(8);
                contact.email = cursor.getString(9);
                contact.contactType = cursor.getInt(10);
                contact.supplier = cursor.getInt(11) != 0;
                return contact;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** An employee (Mitarbeiter); null if there is none. */
    public Employee getEmployee(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID_PersonalNr, Name, Vorname, Bauleiter, GruppenLeiter, TelefonMobil,"
                    + " TelefonPrivat, Gewerblich, ALT_IDErfasser, GruppeID, Scancode, MehrArbeitErlaubt, ID_PersonalNr_ext"
                    + " FROM Mitarbeiter WHERE ID_PersonalNr=?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                Employee employee = new Employee();
                employee.id = cursor.getInt(0);
                employee.name = cursor.getString(1);
                employee.firstName = cursor.getString(2);
                employee.bauleiter = cursor.getInt(3) != 0;
                employee.groupLeader = cursor.getInt(4) != 0;
                employee.phone = cursor.getString(5);
                employee.privatePhone = cursor.getString(6);
                employee.commercial = cursor.getInt(7) != 0;
                employee.altRecorderId = cursor.getInt(8);
                employee.groupId = cursor.getInt(9);
                employee.scanCode = cursor.getString(10);
                employee.overtimeAllowed = cursor.getInt(11) != 0;
                employee.externalId = cursor.getString(12);
                employee.loaded = true;
                return employee;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // not in the table: callers read loaded/active/id of the result (DriverPhotoFragment, DataSyncManager)
        Employee missing = new Employee();
        missing.active = false;
        return missing;
    }

    /** An hour type (Stundenart) by its code ("Le", "Ur" …); null if there is none. */
    public WorkType getWorkType(String code) {
        Cursor cursor = null;
        try {
            // COLLATE NOCASE finds the type whatever the case of the code, so "le" finds "Le".
            cursor = database.getReadableDatabase().rawQuery("SELECT ID_Stundenart, Bezeichnung, Beschreibung, Auswahl, Kostenstelle"
                    + " FROM Stundenarten WHERE ID_Stundenart=? COLLATE NOCASE", new String[]{String.valueOf(code)});
            if (cursor.moveToFirst()) {
                WorkType workType = new WorkType();
                workType.key = cursor.getString(0);
                workType.name = cursor.getString(1);
                workType.description = cursor.getString(2);
                workType.label = cursor.getString(3);
                workType.level = cursor.getInt(4);
                return workType;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * A bad-weather reason (SWGruende); for an id the table doesn't have (-1 = none) an entry with that id and no text
     * (the day overview compares the blocks' reason with it; callers check text != null before showing it).
     */
    public CodeEntry getCodeEntry(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT Id, SWText FROM SWGruende WHERE Id=?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                return new CodeEntry(cursor.getInt(0), cursor.getString(1));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return new CodeEntry(id, null);
    }

    /** An article; null if there is none. */
    public Article getArticle(int id) {
        Cursor cursor = null;
        try {
            // The LEFT JOIN keeps an article with no matching unit; its unit is then null. The
            // subquery counts the article's documents.
            cursor = database.getReadableDatabase().rawQuery("SELECT Artikel.ID_Artikel, Artikel.Bezeichnung, Artikelnr, ID_ArtikelGruppe,"
                    + " ID_ArtikelUnterGruppe, Listenpreis, Einheit, VerfuegbarFuer, Status, Verfuegbar_Ab, Beschreibung,"
                    + " extendedArtikelNummer, Scancode, Mengeneinheiten.Mengeneinheit,"
                    + " (SELECT COUNT(*) FROM ArtikelDokuments WHERE ArtikelDokuments.ID_Artikel=Artikel.ID_Artikel)"
                    + " FROM Artikel LEFT JOIN Mengeneinheiten ON Mengeneinheiten.ID=Artikel.Einheit WHERE Artikel.ID_Artikel=?",
                    new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                Article article = new Article();
                article.id = cursor.getInt(0);
                article.name = cursor.getString(1);
                article.articleNumber = cursor.getInt(2);
                article.groupId = cursor.getInt(3);
                article.subgroupId = cursor.getInt(4);
                article.price = cursor.getDouble(5);
                article.unitId = cursor.getInt(6);
                article.verfuegbarFuer = cursor.getInt(7);
                article.status = cursor.getString(8);
                article.availableFrom = AppUtils.parseDate(cursor.getString(9));
                article.description = cursor.getString(10);
                article.extendedNumber = cursor.getString(11);
                article.scanCode = cursor.getString(12);
                article.unit = cursor.getString(13);
                article.hasDocument = cursor.getInt(14) > 0;
                return article;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** A formula (Formeln) of the quantity calculation, with its picture; null if there is none. */
    public Picture getPicture(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, Bezeichnung, FN_REB, Formel, Kennzeichen, Hinweiss, Bild"
                    + " FROM Formeln WHERE ID=?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                return new Picture(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getBlob(6));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** A service type (Leistungsart); null if there is none. */
    public ServiceType findServiceType(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID_Leistungsart, ID_Leistungsartgruppe, Bezeichnung, Beschreibung,"
                    + " LeistungsArtNr FROM Leistungsarten WHERE ID_Leistungsart=?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                ServiceType type = new ServiceType();
                type.id = cursor.getInt(0);
                type.groupId = cursor.getInt(1);
                type.name = cursor.getString(2);
                type.description = cursor.getString(3);
                type.serviceKind = cursor.getInt(4);
                return type;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** The containers of a device or vehicle (Kostenstelle_Container). */
    public ValueList<ProjectRef> getContainers(CostCenter owner, int mode) {
        // A list is returned even for a null owner, so callers always get one.
        ValueList<ProjectRef> refs = new ValueList<ProjectRef>(owner);
        if (owner == null) {
            return refs;
        }
        Cursor cursor = null;
        try {
            // A mode of 0 or less lists all modes. The mode is an int put straight into the SQL.
            cursor = database.getReadableDatabase().rawQuery("SELECT ID_Kostenstelle_Container, ID_Kostenstelle_Ref, Bezeichnung,"
                    + " Kostenstellen_Art, Mode, Mobilerfassbar FROM Kostenstelle_Container WHERE ID_Kostenstelle_Container=?"
                    + (mode > 0 ? " AND Mode=" + mode : "") + " ORDER BY Bezeichnung", new String[]{String.valueOf(owner.getId())});
            while (cursor.moveToNext()) {
                refs.add(new ProjectRef(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getInt(5) != 0, true));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return refs;
    }

    /** The hour types of workshop work (Stundenarten with Auswahl "G"). */
    public ArrayList<String> getWorkshopWorkTypes() {
        ArrayList<String> codes = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID_Stundenart FROM Stundenarten WHERE Auswahl='G'", null);
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return codes;
    }

    /** A device report (GeraeteMeldungen); null if there is none. */
    public GeraeteMeldung getGeraeteMeldung(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, RecordDate, ID_Kostenstelle_Geraet, ID_Kostenstelle_Bauvorhaben,"
                    + " BleibtaufBaustelle, StartDatum, EndDatum, Status, ZaehlerStart, ZaehlerEnd, BuchungsArt, EinAusBuchen,"
                    + " Freimeldung, Information FROM GeraeteMeldungen WHERE ID=?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                GeraeteMeldung report = new GeraeteMeldung();
                report.id = cursor.getInt(0);
                report.recordDate = AppUtils.parseDate(cursor.getString(1));
                report.setGeraetId(cursor.getInt(2));
                report.setBauvorhabenId(cursor.getInt(3));
                report.staysOnSite = cursor.getInt(4) != 0;
                // A missing date stays null instead of being parsed.
                report.startDate = cursor.isNull(5) ? null : AppUtils.parseDate(cursor.getString(5));
                report.endDate = cursor.isNull(6) ? null : AppUtils.parseDate(cursor.getString(6));
                report.status = cursor.getInt(7);
                report.beginValue = cursor.getDouble(8);
                report.endValue = cursor.getDouble(9);
                report.type = cursor.getInt(10);
                report.abgang = cursor.getInt(11) != 0;
                report.setFreimeldungsDatum(cursor.isNull(12) ? null : AppUtils.parseDate(cursor.getString(12)));
                report.information = cursor.getString(13);
                return report;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** A workshop order (Werkstattauftrag); null if there is none. */
    public Werkstattauftrag getWerkstattAuftrag(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, ID_StundenErfassung, ID_Kostenstelle, Zaehlerstand, EinheitID,"
                    + " Kosten, WerkstattAuftragsnummer, IstGarantiefall, IstSchadensfall, ErfassteStunden, Status, RecordDate,"
                    + " Information FROM Werkstattauftrag WHERE ID=?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                return new Werkstattauftrag(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getDouble(3),
                        cursor.getInt(4), cursor.getDouble(5), cursor.getString(6), cursor.getInt(7) > 0, cursor.getInt(8) > 0,
                        cursor.getDouble(9), cursor.getInt(10), AppUtils.parseDate(cursor.getString(11)), cursor.getString(12));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Cursors of the list adapters (app.adapter); every CursorAdapter cursor has an _id column.
    // Business dates are stored as "yyyy-MM-ddTHH:mm:ss.SSS" (registrations with a zone), so a day
    // is compared by its first 10 characters.

    private static String day(Date date) {
        // This is the day key for the substr(...,1,10) comparisons in the queries below.
        return AppUtils.formatIsoDate(date);
    }

    /**
     * Null entries are skipped, so [3, null, 5] gives "3,5". An empty or null list gives "-1",
     * which keeps IN (...) valid SQL.
     */
    private static String idList(ArrayList<Integer> ids) {
        StringBuilder list = new StringBuilder();
        if (ids != null) {
            for (Integer id : ids) {
                if (id == null) continue;
                if (list.length() > 0) list.append(',');
                list.append(id.intValue());
            }
        }
        return list.length() > 0 ? list.toString() : "-1";
    }

    /** SQL condition: the column starts with one of the letters of a name group ("ABC"). */
    private static String startsWithAny(String column, String letters) {
        // Example: "AB" on Name gives (Name LIKE 'A%' OR Name LIKE 'B%'). No letters give 1=1,
        // which matches every row.
        StringBuilder clause = new StringBuilder("(");
        for (char c : letters.toCharArray()) {
            if (clause.length() > 1) clause.append(" OR ");
            // A quote is doubled so it stays inside the literal. SQLite's LIKE ignores case for
            // ASCII letters.
            clause.append(column).append(" LIKE '").append(c == '\'' ? "''" : String.valueOf(c)).append("%'");
        }
        return clause.length() > 1 ? clause.append(')').toString() : "1=1";
    }

    /**
     * An empty argument list is passed as null, which means no bound parameters.
     */
    private Cursor query(String sql, String... args) {
        return database.getReadableDatabase().rawQuery(sql, args.length > 0 ? args : null);
    }

    /**
     * The time recordings (Stundenerfassung) of the days from start (included) to end (excluded):
     * 0 _id, 1 Datum, 2 Status, 3 Auftragbezogen, 4 Anzahl (employees), 5 Bemerkung, 6 ErfasserId,
     * 7 AnzahlMitarbeiter (= Anzahl), then BeginnStd, BeginnMin, EndeStd, EndeMin of the day's first and last block (null without blocks).
     *
     * @param includeAll also the recordings of other recorders than the device's user
     * @param activeOnly without recordings marked as removed (negative Status)
     */
    public Cursor queryTimeEntries(Date start, Date end, boolean includeAll, boolean activeOnly) {
        // Block times are turned into minutes of the day so MIN and MAX compare whole times. The
        // outer query splits them back: 7:30 is 450, then 450/60 = 7 and 450%60 = 30 (integer
        // division). A recording without blocks gets NULL in all four columns.
        StringBuilder sql = new StringBuilder("SELECT _id, Datum, Status, Auftragbezogen, Anzahl, Bemerkung, ErfasserId, Anzahl AS AnzahlMitarbeiter,"
                + " Beginn/60 AS BeginnStd, Beginn%60 AS BeginnMin, Ende/60 AS EndeStd, Ende%60 AS EndeMin FROM ("
                + "SELECT s.ID AS _id, s.VoreinstellungDatum AS Datum, s.Status, s.Auftragbezogen, s.Bemerkung, s.ErfasserId,"
                + " (SELECT COUNT(*) FROM Stundenerfassung_Mitarbeiter m WHERE m.ID_Erfassung=s.ID) AS Anzahl,"
                + " (SELECT MIN(d.BeginnStd*60+d.BeginnMin) FROM Stundenerfassung_MitarbeiterData d INNER JOIN Stundenerfassung_Mitarbeiter m"
                + " ON d.ID_Stundenerfassung_Mitarbeiter=m.ID WHERE m.ID_Erfassung=s.ID) AS Beginn,"
                + " (SELECT MAX(d.EndeStd*60+d.EndeMin) FROM Stundenerfassung_MitarbeiterData d INNER JOIN Stundenerfassung_Mitarbeiter m"
                + " ON d.ID_Stundenerfassung_Mitarbeiter=m.ID WHERE m.ID_Erfassung=s.ID) AS Ende"
                + " FROM Stundenerfassung s WHERE substr(s.VoreinstellungDatum,1,10)>=? AND substr(s.VoreinstellungDatum,1,10)<?");
        ArrayList<String> args = new ArrayList<>();
        // Start and end become day texts. The range includes start and excludes end.
        args.add(day(start));
        args.add(day(end));
        // With no user set (employee id 0 or less), every recorder's recordings are listed, even
        // when includeAll is false.
        if (!includeAll && state.AppState.getSettings().getEmployeeId() > 0) {
            sql.append(" AND s.ErfasserId=?");
            args.add(String.valueOf(state.AppState.getSettings().getEmployeeId()));
        }
        if (activeOnly) {
            // A negative Status marks a removed recording.
            sql.append(" AND s.Status>=0");
        }
        // The closing parenthesis ends the subquery, so the optional conditions above must be
        // appended before it.
        sql.append(") ORDER BY Datum, _id");
        return query(sql.toString(), args.toArray(new String[0]));
    }

    /** The construction sites (Bauvorhaben) with hours or allowances (allowances without hours) in a time recording: _id, Bezeichnung, LV. */
    public Cursor querySitesOfDay(int recordId) {
        // UNION removes duplicates, so a site with both hours and allowances appears once. The
        // record id is bound twice, once for each branch. The order follows the sort setting: by
        // number or by name.
        return query("SELECT b.ID_Kostenstelle AS _id, b.Bezeichnung, b.LV FROM Bauvorhaben b WHERE b.ID_Kostenstelle IN"
                + " (SELECT d.ID_Kostenstelle FROM Stundenerfassung_MitarbeiterData d"
                + " INNER JOIN Stundenerfassung_Mitarbeiter m ON d.ID_Stundenerfassung_Mitarbeiter=m.ID WHERE m.ID_Erfassung=?"
                + " UNION SELECT z.ID_Kostenstelle_Bauvorhaben FROM Zulagenerfassung z WHERE z.ID_Erfassung=?)"
                + (state.AppState.getSettings().isSortByNumber() ? " ORDER BY b.ID_Kostenstelle" : " ORDER BY b.Bezeichnung COLLATE NOCASE"),
                String.valueOf(recordId), String.valueOf(recordId));
    }

    /** The construction sites (Bauvorhaben) with the given ids: _id, Bezeichnung, LV. */
    public Cursor getCursorForIds(ArrayList<Integer> ids) {
        // An empty or null id list gives IN (-1) (see idList).
        return query("SELECT ID_Kostenstelle AS _id, Bezeichnung, LV FROM Bauvorhaben WHERE ID_Kostenstelle IN (" + idList(ids) + ")"
                + (state.AppState.getSettings().isSortByNumber() ? " ORDER BY ID_Kostenstelle" : " ORDER BY Bezeichnung COLLATE NOCASE"));
    }

    /**
     * The days with device changes (Geraeteveraenderung) from start (included) to end (excluded), one row a day:
     * 0 _id (first change), 1 Datum, 2 Status (highest), 3 (always 0), 4 Anzahl.
     */
    public Cursor queryDeviceChangeDays(Date start, Date end) {
        // One row per day. MIN(ID) gives the CursorAdapter a unique _id per day, and MAX(Status)
        // gives the day's highest status. The constant Typ column keeps the layout of
        // queryDeliveryNoteDays.
        return query("SELECT MIN(ID) AS _id, substr(VeraenderungDatum,1,10) AS Datum, MAX(Status) AS Status, 0 AS Typ, COUNT(*) AS Anzahl"
                + " FROM GeraeteVeraenderung WHERE substr(VeraenderungDatum,1,10)>=? AND substr(VeraenderungDatum,1,10)<?"
                + " GROUP BY substr(VeraenderungDatum,1,10) ORDER BY Datum", day(start), day(end));
    }

    /** The device changes of a day: _id, ID_Kostenstelle_Zugang, ID_Kostenstelle_Abgang, BelegNummer, Status. */
    public Cursor queryDeviceChanges(Date date) {
        return query("SELECT ID AS _id, ID_Kostenstelle_Zugang, ID_Kostenstelle_Abgang, BelegNummer, Status FROM GeraeteVeraenderung"
                + " WHERE substr(VeraenderungDatum,1,10)=? ORDER BY ID", day(date));
    }

    /** The registrations (Anmeldung) of a day, one row a site: _id (site), anzahlMitarbeiter. */
    public Cursor queryRegistrations(Date date) {
        // The LEFT JOIN keeps a registration without employees, which then counts 0. DISTINCT
        // counts an employee on two registrations of the same site once.
        return query("SELECT a.ID_Kostenstelle_Bauvorhaben AS _id, COUNT(DISTINCT am.ID_Mitarbeiter) AS anzahlMitarbeiter FROM Anmeldung a"
                + " LEFT JOIN AnmeldungMitarbeiter am ON am.ID_Anmeldung=a.ID WHERE substr(a.Datum,1,10)=?"
                + " GROUP BY a.ID_Kostenstelle_Bauvorhaben ORDER BY a.ID_Kostenstelle_Bauvorhaben", day(date));
    }

    /** The days with registrations from start (included) to end (excluded): 0 Datum, 1 Anzahl (registered employees). */
    public Cursor queryDaySummaries(Date start, Date end) {
        // ORDER BY 1 sorts by the first column, the day.
        return query("SELECT substr(a.Datum,1,10) AS Datum, COUNT(DISTINCT am.ID_Mitarbeiter) AS Anzahl, MIN(a.ID) AS _id FROM Anmeldung a"
                + " LEFT JOIN AnmeldungMitarbeiter am ON am.ID_Anmeldung=a.ID"
                + " WHERE substr(a.Datum,1,10)>=? AND substr(a.Datum,1,10)<? GROUP BY substr(a.Datum,1,10) ORDER BY 1", day(start), day(end));
    }

    /** The registrations of a day (one row each, for the week strip): _id, ID_Kostenstelle_Bauvorhaben, Status. */
    public Cursor queryCalendar(Date date) {
        return query("SELECT ID AS _id, ID_Kostenstelle_Bauvorhaben, Status FROM Anmeldung WHERE substr(Datum,1,10)=? ORDER BY ID", day(date));
    }

    /**
     * The subcontractor entries (NachunternehmerErfassung) of a day:
     * 0 _id, 1 ID_Kostenstelle, 2 ID_Kontakt, 3 Nachunternehmer, 4 Gesamtstunden, 5 Status.
     */
    public Cursor getNachunternehmerCursor(Date date) {
        return query("SELECT ID AS _id, ID_Kostenstelle, ID_Kontakt, Nachunternehmer, Gesamtstunden, Status FROM NachunternehmerErfassung"
                + " WHERE substr(ErfassungDate,1,10)=? ORDER BY ID", day(date));
    }

    /**
     * The days with subcontractor entries from start (included) to end (excluded): 0 Anzahl, 1 Datum.
     *
     * @param minStatus only entries with at least this Status
     */
    public Cursor getDaysCursor(Date start, Date end, int minStatus) {
        // ORDER BY 2 sorts by the day. Entries with a Status below minStatus are left out.
        return query("SELECT COUNT(*) AS Anzahl, substr(ErfassungDate,1,10) AS Datum, MIN(ID) AS _id FROM NachunternehmerErfassung"
                + " WHERE substr(ErfassungDate,1,10)>=? AND substr(ErfassungDate,1,10)<? AND Status>=?"
                + " GROUP BY substr(ErfassungDate,1,10) ORDER BY 2", day(start), day(end), String.valueOf(minStatus));
    }

    /**
     * The time recordings from start (included) to end (excluded) with their workshop orders:
     * 0 _id, 1 Datum, 2 Status, 3 Status, anzahlKostenstellen (number of workshop orders).
     */
    public Cursor queryOrderCursor(Date start, Date end) {
        return query("SELECT s.ID AS _id, s.VoreinstellungDatum AS Datum, s.Status, s.Status AS Level,"
                + " (SELECT COUNT(*) FROM Werkstattauftrag w WHERE w.ID_StundenErfassung=s.ID) AS anzahlKostenstellen"
                + " FROM Stundenerfassung s WHERE substr(s.VoreinstellungDatum,1,10)>=? AND substr(s.VoreinstellungDatum,1,10)<?"
                + " ORDER BY s.VoreinstellungDatum", day(start), day(end));
    }

    /** The workshop orders (Werkstattauftrag) of a time recording: _id, ID_Kostenstelle, WerkstattAuftragsnummer, ErfassteStunden, Status. */
    public Cursor queryOrdersForDay(int recordId) {
        return query("SELECT ID AS _id, ID_Kostenstelle, WerkstattAuftragsnummer, ErfassteStunden, Status FROM Werkstattauftrag"
                + " WHERE ID_StundenErfassung=? ORDER BY ID", String.valueOf(recordId));
    }

    /**
     * The planned days (Planung) from start (included) to end (excluded): 0 _id, 1 Datum, 2 Status.
     *
     * @param includeSent also days whose planning was sent already
     */
    public Cursor queryDays(Date start, Date end, boolean includeSent) {
        // Without includeSent, only unsent plannings (Status 0) are listed.
        return query("SELECT ID AS _id, VoreinstellungDatum AS Datum, Status FROM Planung"
                + " WHERE substr(VoreinstellungDatum,1,10)>=? AND substr(VoreinstellungDatum,1,10)<?"
                + (includeSent ? "" : " AND Status=0") + " ORDER BY VoreinstellungDatum", day(start), day(end));
    }

    /** Employees with the given ids: _id, MitarbeiterName. */
    public Cursor getEmployeesByIds(ArrayList<Integer> ids) {
        // ifnull keeps the name when Vorname is NULL; otherwise the whole concatenation would be
        // NULL.
        return query("SELECT ID_PersonalNr AS _id, Name || ', ' || ifnull(Vorname,'') AS MitarbeiterName FROM Mitarbeiter"
                + " WHERE ID_PersonalNr IN (" + idList(ids) + ")"
                + (state.AppState.getSettings().isSortMitarbeiterByNumber() ? " ORDER BY ID_PersonalNr" : " ORDER BY MitarbeiterName COLLATE NOCASE"));
    }

    /**
     * Employees of a name group (names starting with one of the group's letters), optionally filtered: _id, MitarbeiterName.
     */
    public Cursor getEmployeesByGroup(String letters, String filter) {
        // Only commercial employees enabled for mobile recording, in group -1 or above, are
        // offered.
        String sql = "SELECT ID_PersonalNr AS _id, Name || ', ' || ifnull(Vorname,'') AS MitarbeiterName FROM Mitarbeiter"
                + " WHERE Gewerblich=1 AND MobileErfassung=1 AND GruppeID>=-1 AND " + startsWithAny("Name", letters);
        // The order is by personnel number or by the combined name, as set.
        String order = state.AppState.getSettings().isSortMitarbeiterByNumber() ? " ORDER BY ID_PersonalNr" : " ORDER BY MitarbeiterName COLLATE NOCASE";
        if (filter != null && filter.length() > 0) {
            // The filter matches the name or the personnel number anywhere ("%text%"). The number
            // is cast to text for LIKE.
            return query(sql + " AND (MitarbeiterName LIKE ? OR CAST(ID_PersonalNr AS TEXT) LIKE ?)" + order, "%" + filter + "%", "%" + filter + "%");
        }
        return query(sql + order);
    }

    /**
     * Contacts (Kontakte) of a name group (company starting with one of the group's letters) and kind, optionally filtered:
     * _id, MitarbeiterName (company and town).
     *
     * @param kind the contact kind (KontaktArt); kind 1 (suppliers) also takes the contacts marked as supplier
     */
    public Cursor queryChildren(String letters, String filter, int kind) {
        // ID_Kontakt > 0 leaves out contact 0 and negative ids. The kind is an int put straight
        // into the SQL, and kind 1 also takes the contacts flagged as supplier.
        String sql = "SELECT ID_Kontakt AS _id, Firma || ', ' || ifnull(Ort,'') AS MitarbeiterName FROM Kontakte WHERE ID_Kontakt>0"
                + " AND (KontaktArt=" + kind + (kind == 1 ? " OR Lieferant=1" : "") + ") AND " + startsWithAny("Firma", letters);
        if (filter != null && filter.length() > 0) {
            // SQLite lets WHERE refer to the alias, so the filter covers both company and town.
            return query(sql + " AND MitarbeiterName LIKE ? ORDER BY MitarbeiterName COLLATE NOCASE", "%" + filter + "%");
        }
        return query(sql + " ORDER BY MitarbeiterName COLLATE NOCASE");
    }

    /**
     * The kinds of service (Leistungsarten) of a group, optionally filtered: _id, Bezeichnung, LeistungsArtNr;
     * the selected ones first.
     */
    public Cursor queryChildren(String search, String groupId, ArrayList<Integer> selectedIds) {
        // Selected is 1 for ids in selectedIds and 0 otherwise. ORDER BY Selected DESC puts those
        // ids first.
        String sql = "SELECT ID_Leistungsart AS _id, Bezeichnung, LeistungsArtNr, ID_Leistungsart IN (" + idList(selectedIds) + ") AS Selected"
                + " FROM Leistungsarten WHERE ID_Leistungsartgruppe=?";
        String order = " ORDER BY Selected DESC," + (state.AppState.getSettings().isSortByNumber() ? " LeistungsArtNr" : " Bezeichnung COLLATE NOCASE");
        if (search != null && search.length() > 0) {
            // The arguments follow the placeholders: the group, then the search text twice.
            return query(sql + " AND (Bezeichnung LIKE ? OR LeistungsArtNr LIKE ?)" + order, groupId, "%" + search + "%", "%" + search + "%");
        }
        return query(sql + order, groupId);
    }

    /**
     * The allowances (Zulagen) of an allowance group: _id, Bezeichnung, Einheit.
     *
     * @param ownerId the record the choice is made for; the selection keeps it with each allowance
     */
    public Cursor queryChildren(String groupId, int ownerId) {
        return query("SELECT ID_Zulage AS _id, Bezeichnung, Einheit FROM Zulagen WHERE ID_Gruppennr=? ORDER BY Bezeichnung COLLATE NOCASE", groupId);
    }

    /**
     * The devices (Geraete) of a device kind, optionally filtered: _id, GeraeteBezeichnung, IsContainer.
     *
     * @param selectedIds the devices chosen so far (shown checked by the adapter)
     * @param dayDevicesOnly only the day devices, not the performance devices (Leistungsgeraet)
     */
    public Cursor getChildCursor(String filter, String kind, ArrayList<Integer> selectedIds, boolean dayDevicesOnly) {
        // ifnull on both sides makes a device without Geraete_Art count as having the empty kind.
        // With dayDevicesOnly, a NULL Leistungsgeraet counts as 0.
        String sql = "SELECT ID_Kostenstelle AS _id, Bezeichnung AS GeraeteBezeichnung, IsContainer FROM Geraete WHERE ifnull(Geraete_Art,'')=ifnull(?,'')"
                + (dayDevicesOnly ? " AND ifnull(Leistungsgeraet,0)=0" : "");
        String order = state.AppState.getSettings().isSortGeraetByNumber() ? " ORDER BY ID_Kostenstelle" : " ORDER BY GeraeteBezeichnung COLLATE NOCASE";
        if (filter != null && filter.length() > 0) {
            // The kind comes first, then the filter twice, to match the placeholders.
            return query(sql + " AND (Bezeichnung LIKE ? OR CAST(ID_Kostenstelle AS TEXT) LIKE ?)" + order, kind, "%" + filter + "%", "%" + filter + "%");
        }
        return query(sql + order, kind);
    }

    /**
     * The vehicles (Fahrzeuge) of a vehicle kind, optionally filtered: _id, FahrzeugBezeichnung, IsContainer.
     *
     * @param selectedIds the vehicles chosen so far (shown checked by the adapter)
     */
    public Cursor getChildVehiclesCursor(String search, String kind, ArrayList<Integer> selectedIds) {
        // Vehicles follow the general number setting, while devices follow the device setting.
        String sql = "SELECT ID_Kostenstelle AS _id, Bezeichnung AS FahrzeugBezeichnung, IsContainer FROM Fahrzeuge WHERE ifnull(Fahrzeug_Art,'')=ifnull(?,'')";
        String order = state.AppState.getSettings().isSortByNumber() ? " ORDER BY ID_Kostenstelle" : " ORDER BY FahrzeugBezeichnung COLLATE NOCASE";
        if (search != null && search.length() > 0) {
            return query(sql + " AND (Bezeichnung LIKE ? OR CAST(ID_Kostenstelle AS TEXT) LIKE ?)" + order, kind, "%" + search + "%", "%" + search + "%");
        }
        return query(sql + order, kind);
    }

    /** The devices of a device transfer: _id (device), GeraeteBezeichnung, Geliefert, Menge. */
    public Cursor getTransferDevicesCursor(int transferId) {
        // The LEFT JOIN keeps positions whose device is not in the master data; they get an empty
        // name. An unset geliefert counts as 0.
        return query("SELECT p.ID_Kostenstelle_Geraet AS _id, ifnull(g.Bezeichnung,'') AS GeraeteBezeichnung, ifnull(p.geliefert,0) AS Geliefert, p.Menge"
                + " FROM GeraeteTransferPosition p LEFT JOIN Geraete g ON g.ID_Kostenstelle=p.ID_Kostenstelle_Geraet"
                + " WHERE p.ID_GeraeteTransfer=? ORDER BY GeraeteBezeichnung COLLATE NOCASE", String.valueOf(transferId));
    }

    /**
     * The top-level entries (titles) of the bill of quantities (Leistungverzeichnis) of a site or LV:
     * _id, PosNr_Gesamt, Positionsnummer, Bezeichnung, PosText, ID_LV. openedAt is the node the screen was opened at
     * (LeistungsErfassung_LV passes the time recording the positions are chosen for): the tree always starts at the top.
     */
    public Cursor fetchLvPositions(int projectId, int openedAt) {
        return fetchLvChildren(projectId, 0, null);
    }

    /** {@link #fetchLvPositions} limited to entries whose number, name or text contains the search text. */
    public Cursor searchLvPositions(int projectId, int openedAt, String search) {
        return fetchLvChildren(projectId, 0, search);
    }

    /** The entries of the bill of quantities of a site or LV below a parent entry (0: the top level), with a search
     *  text (or null) only those whose number, name or text contains it; columns as {@link #fetchLvPositions}. */
    public Cursor fetchLvChildren(int projectId, int parentId, String search) {
        // This pattern is used only when a search is given. The search text may match anywhere.
        String like = "%" + (search == null ? "" : search) + "%";
        // The bound parent id is text. ifnull(...) has no type affinity, and in SQLite an integer
        // never equals text, so CAST turns the parent id into an integer. A NULL ID_Parent counts
        // as 0, the top level. projectId may be a site id or an LV id.
        return query("SELECT ID AS _id, PosNr_Gesamt, Positionsnummer, Bezeichnung, PosText, ID_LV FROM Leistungverzeichnis"
                + " WHERE (ID_Kostenstelle=? OR ID_LV=?) AND ifnull(ID_Parent,0)=CAST(? AS INTEGER)"
                + (search == null ? "" : " AND (PosNr_Gesamt LIKE ? OR Bezeichnung LIKE ? OR PosText LIKE ?)") + " ORDER BY PosNr_Gesamt",
                search == null ? new String[]{String.valueOf(projectId), String.valueOf(projectId), String.valueOf(parentId)}
                        : new String[]{String.valueOf(projectId), String.valueOf(projectId), String.valueOf(parentId), like, like, like});
    }

    // ---------------------------------------------------------------------------------------------
    // Times of earlier records

    /** The highest end reading (zusatzerfassung_endStand) recorded for a device; 0 if none. */
    public double getMaxDeviceHours(int deviceId) {
        Cursor cursor = null;
        try {
            // MAX over no rows gives NULL, which is read as 0.
            cursor = database.getReadableDatabase().rawQuery("SELECT MAX(d.zusatzerfassung_endStand) FROM Stundenerfassung_GeraeteData d"
                    + " INNER JOIN Stundenerfassung_Geraet g ON d.ID_Erfassung_Geraet=g.ID WHERE g.ID_Geraet=?",
                    new String[]{String.valueOf(deviceId)});
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getDouble(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0.0;
    }

    /** The start of an employee's planned block at a cost center (Planung), or null if nothing is planned. */
    public TimeOfDay findShiftStart(int employeeId, int costCenterId, int blockNumber) {
        Cursor cursor = null;
        try {
            // When several plannings have that block, the one on the latest day wins.
            cursor = database.getReadableDatabase().rawQuery("SELECT d.BeginnStd, d.BeginnMin FROM Planung_MitarbeiterData d"
                    + " INNER JOIN Planung_Mitarbeiter m ON d.ID_Stundenerfassung_Mitarbeiter=m.ID"
                    + " INNER JOIN Planung p ON m.ID_Erfassung=p.ID"
                    + " WHERE m.ID_Mitarbeiter=? AND d.ID_Kostenstelle=? AND d.BlockNummer=? ORDER BY p.VoreinstellungDatum DESC LIMIT 1",
                    new String[]{String.valueOf(employeeId), String.valueOf(costCenterId), String.valueOf(blockNumber)});
            if (cursor.moveToFirst()) {
                return new TimeOfDay(cursor.getInt(0), cursor.getInt(1));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** The end of an employee's last block at a cost center on a day (another timesheet of that day), or null. */
    public TimeOfDay getLastEndTime(Date day, int costCenterId, int employeeId) {
        Cursor cursor = null;
        try {
            // The day may be stored with milliseconds or in UTC form. An exact match on either
            // string finds it.
            cursor = database.getReadableDatabase().rawQuery("SELECT d.EndeStd, d.EndeMin FROM Stundenerfassung_MitarbeiterData d"
                    + " INNER JOIN Stundenerfassung_Mitarbeiter m ON d.ID_Stundenerfassung_Mitarbeiter=m.ID"
                    + " INNER JOIN Stundenerfassung s ON m.ID_Erfassung=s.ID"
                    + " WHERE (s.VoreinstellungDatum=? OR s.VoreinstellungDatum=?) AND m.ID_Mitarbeiter=? AND d.ID_Kostenstelle=?"
                    + " ORDER BY d.EndeStd DESC, d.EndeMin DESC LIMIT 1",
                    new String[]{AppUtils.formatIsoDateMillis(day), AppUtils.formatIsoDateUtc(day), String.valueOf(employeeId),
                            String.valueOf(costCenterId)});
            if (cursor.moveToFirst()) {
                return new TimeOfDay(cursor.getInt(0), cursor.getInt(1));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** A timesheet (Stundenerfassung) as a day entry: ID, day and status; null if there is none. */
    public TimesheetRecord findTimesheetRecord(int id) {
        Cursor cursor = null;
        try {
            // workedMinutes = ErfasserId and duration = number of employees: the uploads send them as recorder and GUID condition
            cursor = database.getReadableDatabase().rawQuery("SELECT s.ID, s.VoreinstellungDatum, s.Status, s.ErfasserId, s.GuidID,"
                    + " (SELECT COUNT(*) FROM Stundenerfassung_Mitarbeiter m WHERE m.ID_Erfassung=s.ID) FROM Stundenerfassung s WHERE s.ID=?",
                    new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                TimesheetRecord record = new TimesheetRecord(cursor.getInt(0), AppUtils.parseDate(cursor.getString(1)), cursor.getInt(2),
                        cursor.getInt(3), cursor.getInt(5), "");
                // A NULL GuidID leaves the uuid unset.
                if (!cursor.isNull(4)) {
                    record.setUuid(GuidConverter.fromBytes(cursor.getBlob(4)));
                }
                return record;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** The planning (Planung) of an employee for a day; -1 if there is none. */
    public int findPlanningId(Date day, int employeeId) {
        Cursor cursor = null;
        try {
            // Both stored day forms are tried (see getLastEndTime). If there are several
            // plannings, the highest ID wins.
            cursor = database.getReadableDatabase().rawQuery("SELECT ID FROM Planung WHERE (VoreinstellungDatum=? OR VoreinstellungDatum=?)"
                    + " AND ErfasserId=? ORDER BY ID DESC LIMIT 1", new String[]{AppUtils.formatIsoDateMillis(day),
                    AppUtils.formatIsoDateUtc(day), String.valueOf(employeeId)});
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // Bill of quantities (Leistungsverzeichnis) and its additions (Nachtraege)

    private static final String VOUCHER_COLUMNS = "ID, ID_Kostenstelle, ID_Schluessel_Art, ID_StundenErfassung, ID_Parent, Einzelpreis,"
            + " Bezeichnung, PosText, PosNr_Gesamt, Positionsnummer, LV_Einheit, VA_Einheit, LV_Menge, VA_Menge, RecordDate, ID_LV";

    /**
     * Fields are read in VOUCHER_COLUMNS order. saveNachtrag writes the same fields to the same
     * columns, so the two must change together. Only the first row is read.
     */
    private Voucher readVoucher(String sql, String... args) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery(sql, args);
            if (cursor.moveToFirst()) {
                Voucher voucher = new Voucher();
                voucher.id = cursor.getInt(0);
                voucher.projectId = cursor.getInt(1);
                voucher.type = cursor.getString(2);
                voucher.periodId = cursor.getInt(3);
                voucher.groupId = cursor.getInt(4);
                voucher.netAmount = cursor.getDouble(5);
                voucher.title = cursor.getString(6);
                voucher.description = cursor.getString(7);
                voucher.code = cursor.getString(8);
                voucher.number = cursor.getString(9);
                voucher.customerId = cursor.getInt(10);
                voucher.supplierId = cursor.getInt(11);
                voucher.grossAmount = cursor.getDouble(12);
                voucher.taxAmount = cursor.getDouble(13);
                voucher.date = AppUtils.parseDate(cursor.getString(14));
                voucher.itemCount = cursor.getInt(15);
                return voucher;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** A locally recorded addition (LeistungLV_Nachtraege) by its ID; null if there is none. */
    public Voucher findVoucher(int id) {
        return readVoucher("SELECT " + VOUCHER_COLUMNS + " FROM LeistungLV_Nachtraege WHERE ID=?", String.valueOf(id));
    }

    /** A position of a site's bill of quantities by its position number (PosNr_Gesamt); null if there is none. */
    public Voucher findVoucher(int costCenterId, String positionNumber) {
        return readVoucher("SELECT " + VOUCHER_COLUMNS + " FROM Leistungverzeichnis WHERE ID_Kostenstelle=? AND PosNr_Gesamt=?",
                String.valueOf(costCenterId), positionNumber);
    }

    /** The first position of a bill of quantities (ID_LV); null if there is none. */
    public Voucher getVoucherByItemCount(int lvId) {
        // The lowest PosNr_Gesamt, compared as text, counts as the first position.
        return readVoucher("SELECT " + VOUCHER_COLUMNS + " FROM Leistungverzeichnis WHERE ID_LV=? ORDER BY PosNr_Gesamt LIMIT 1",
                String.valueOf(lvId));
    }

    /** A locally recorded addition by its number ("AV.…") within a timesheet; null if there is none. */
    public Voucher getVoucherForPosition(int timesheetId, String positionNumber) {
        // (ID_StundenErfassung=id) is 1 for the given timesheet, so its addition comes first.
        // Without one, any addition with that number is returned.
        return readVoucher("SELECT " + VOUCHER_COLUMNS + " FROM LeistungLV_Nachtraege WHERE PosNr_Gesamt=?"
                + " ORDER BY (ID_StundenErfassung=" + timesheetId + ") DESC LIMIT 1", positionNumber);
    }

    /** The number of additions recorded for a site with a timesheet. */
    public int countVouchers(int costCenterId, int timesheetId) {
        return count("SELECT COUNT(*) FROM LeistungLV_Nachtraege WHERE ID_Kostenstelle=? AND ID_StundenErfassung=?",
                String.valueOf(costCenterId), String.valueOf(timesheetId));
    }

    /** Saves an addition (Nachtrag) recorded on site; a new one gets its ID. */
    public boolean saveNachtrag(Voucher voucher) {
        ContentValues values = new ContentValues();
        values.put("ID_Kostenstelle", voucher.projectId);
        values.put("ID_Schluessel_Art", voucher.type);
        values.put("ID_StundenErfassung", voucher.periodId);
        values.put("ID_Parent", voucher.groupId);
        values.put("Einzelpreis", voucher.netAmount);
        values.put("Bezeichnung", voucher.title);
        values.put("PosText", voucher.description);
        values.put("PosNr_Gesamt", voucher.code);
        values.put("Positionsnummer", voucher.number);
        values.put("LV_Einheit", voucher.customerId);
        values.put("VA_Einheit", voucher.supplierId);
        values.put("LV_Menge", voucher.grossAmount);
        values.put("VA_Menge", voucher.taxAmount);
        // RecordDate is set to now on every save, updates included.
        values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
        values.put("ID_LV", voucher.itemCount);
        SQLiteDatabase db = database.getWritableDatabase();
        // A positive id updates the existing row and leaves its Status alone. The result is false
        // if no row has that id.
        if (voucher.id > 0) {
            return db.update("LeistungLV_Nachtraege", values, "ID=?", new String[]{String.valueOf(voucher.id)}) > 0;
        }
        // A new addition starts as unsent (Status 0).
        values.put("Status", 0);
        long rowId = db.insert("LeistungLV_Nachtraege", null, values);
        // insert returns -1 on failure, and the voucher id then stays as it was.
        if (rowId < 0) {
            return false;
        }
        voucher.id = (int) rowId;
        return true;
    }

    /** The name of a unit (Mengeneinheiten); null if there is none. */
    public String getText(int unitId) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT Mengeneinheit FROM Mengeneinheiten WHERE ID=?",
                    new String[]{String.valueOf(unitId)});
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * The construction sites (Bauvorhaben) the device works on, sent to the server as the "BV" list of the deadline
     * and location functions: all synced sites, or (allSites false) only those used in the local time recordings.
     */
    public ArrayList<Integer> getIdList(boolean allSites) {
        ArrayList<Integer> ids = new ArrayList<>();
        // A site counts when it is used in hours (MitarbeiterData) or in orders. Site ids missing
        // from Bauvorhaben are left out.
        String sql = allSites
                ? "SELECT ID_Kostenstelle FROM Bauvorhaben ORDER BY ID_Kostenstelle"
                : "SELECT DISTINCT b.ID_Kostenstelle FROM Bauvorhaben b WHERE b.ID_Kostenstelle IN"
                + " (SELECT ID_Kostenstelle FROM Stundenerfassung_MitarbeiterData UNION SELECT ID_Kostenstelle FROM Stundenerfassung_Auftraege)"
                + " ORDER BY b.ID_Kostenstelle";
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } catch (Exception ex) {
            // A failing query is logged, and the ids read so far are returned.
            Log.e("bau-mobil", "BaumobilDao getIdList:" + ex.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    /** Ids of the material orders (Bestellung) not yet sent to the server (Status 0). */
    public Integer[] getPendingOrderIds() {
        return getRecordIdsWithStatus(0, "Bestellung").toArray(new Integer[0]);
    }

    /** Ids of the device transfers (GeraeteTransfer) not yet sent to the server (Status 0). */
    public Integer[] getPendingTransferIds() {
        return getRecordIdsWithStatus(0, "GeraeteTransfer").toArray(new Integer[0]);
    }

    /** The planning remark (Planung_ZusatzInfo.Bemerkung) of a site on a planned day; null if there is none. */
    public app.model2.PlanningRemark getPlanningRemark(int planningId, int costCenterId) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT Bemerkung FROM Planung_ZusatzInfo"
                    + " WHERE ID_Erfassung=? AND ID_Baustelle=?",
                    new String[]{String.valueOf(planningId), String.valueOf(costCenterId)});
            // A blank remark counts as none.
            if (cursor.moveToFirst() && !cursor.isNull(0) && cursor.getString(0).trim().length() > 0) {
                app.model2.PlanningRemark remark = new app.model2.PlanningRemark(costCenterId);
                remark.recordId = planningId;
                remark.text = cursor.getString(0);
                return remark;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** The names of the columns of the Settings table, i.e. the settings this database version holds. */
    public ArrayList<String> getLoadedValues() {
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("PRAGMA table_info(Settings)", null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(nameIndex));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return names;
    }

    /**
     * The last counter reading (hours or km) known on the device for a device: the larger of the master data's
     * reading and the end readings of its device reports; 0 if there is none.
     */
    public Double getLastZaehlerstand(int deviceId) {
        Cursor cursor = null;
        try {
            // Two-argument MAX is SQLite's scalar maximum of two values, and each side is 0 when
            // missing. Example: 1200 in the master data and 1350 in the reports give 1350.
            cursor = database.getReadableDatabase().rawQuery("SELECT MAX(IFNULL((SELECT ZaehlerStand FROM Geraete"
                    + " WHERE ID_Kostenstelle=?), 0), IFNULL((SELECT MAX(ZaehlerEnd) FROM GeraeteMeldungen"
                    + " WHERE ID_Kostenstelle_Geraet=?), 0))",
                    new String[]{String.valueOf(deviceId), String.valueOf(deviceId)});
            if (cursor.moveToFirst()) {
                return cursor.getDouble(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0.0;
    }

    /**
     * Marks a device transfer (GeraeteTransfer) as sent and stores the document number (BelegNummer) the server gave it.
     */
    public void updateTransferStatus(int id, int status, int documentNumber) {
        ContentValues values = new ContentValues();
        values.put("Status", status);
        values.put("BelegNummer", documentNumber);
        database.getWritableDatabase().update("GeraeteTransfer", values, "ID=?", new String[]{String.valueOf(id)});
    }

    /** Forgets the most recent sync of a kind of data, so that the sync before it counts again. */
    public void deleteLastSyncDate(int type) {
        // Only the row with the highest ID of that type is deleted; earlier rows stay.
        database.getWritableDatabase().delete(SYNC_TABLE, "ID=(SELECT MAX(ID) FROM " + SYNC_TABLE + " WHERE Typ=?)",
                new String[]{String.valueOf(type)});
    }

    /** The day of the latest planning (Planung) stored; null if there is none. */
    public Date getLastPlanungsDate() {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT MAX(VoreinstellungDatum) FROM Planung", null);
            // An empty table still gives one NULL row, hence the isNull check.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return AppUtils.parseDate(cursor.getString(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * The device or vehicle with a scan code (Scancode or KundenScanCode, case ignored): a {@link GeContent} (kind "GE")
     * or a {@link StationInfo} (kind "FA"); devices are looked up first. Null if no device or vehicle has the code.
     */
    public CostCenter findCostCenter(String code) {
        // Both codes are compared without case, and the same code is bound for each.
        String where = " WHERE Scancode=? COLLATE NOCASE OR KundenScanCode=? COLLATE NOCASE";
        // If several devices share the code, MIN picks the lowest number. ifnull turns no match
        // into 0.
        int id = count("SELECT ifnull(MIN(ID_Kostenstelle),0) FROM Geraete" + where, code, code);
        if (id > 0) {
            return getDevice(id);
        }
        // Vehicles are searched only when no device has the code.
        id = count("SELECT ifnull(MIN(ID_Kostenstelle),0) FROM Fahrzeuge" + where, code, code);
        if (id > 0) {
            return getVehicle(id);
        }
        return null;
    }

    /** The kinds of hours (Stundenarten) to choose from: _id (the text id), Bezeichnung, Beschreibung. */
    public Cursor getStundenarten() {
        return query("SELECT ID_Stundenart AS _id, Bezeichnung, Beschreibung FROM Stundenarten ORDER BY Bezeichnung COLLATE NOCASE");
    }

    /**
     * Every query that uses this order must select a Selected column.
     */
    private static String leistungsartOrder() {
        return " ORDER BY Selected DESC," + (state.AppState.getSettings().isSortByNumber() ? " LeistungsArtNr" : " Bezeichnung COLLATE NOCASE");
    }

    /** All kinds of service (Leistungsarten): _id, Bezeichnung, LeistungsArtNr, Selected (0). */
    public Cursor getAllLeistungsarten() {
        // Nothing is selected here, so Selected is a constant 0 and the order is by number or name
        // alone.
        return query("SELECT ID_Leistungsart AS _id, Bezeichnung, LeistungsArtNr, 0 AS Selected FROM Leistungsarten" + leistungsartOrder());
    }

    /**
     * The kinds of service whose name or number contain a text, and the selected ones: _id, Bezeichnung,
     * LeistungsArtNr, Selected; the selected ones first.
     */
    public Cursor searchLeistungsarten(String search, ArrayList<Integer> selectedIds) {
        // Selected ids are listed even when they don't match the search, and they come first.
        String ids = idList(selectedIds);
        return query("SELECT ID_Leistungsart AS _id, Bezeichnung, LeistungsArtNr, ID_Leistungsart IN (" + ids + ") AS Selected"
                + " FROM Leistungsarten WHERE Bezeichnung LIKE ? OR LeistungsArtNr LIKE ? OR ID_Leistungsart IN (" + ids + ")"
                + leistungsartOrder(), "%" + search + "%", "%" + search + "%");
    }

    /** Whether kinds of service are set for a construction site (Bauvorhaben_BAS_Vorgaben). */
    public boolean hasBauvorhabenLeistungsarten(int bauId) {
        return count("SELECT COUNT(*) FROM Bauvorhaben_BAS_Vorgaben WHERE ID_Kostenstelle_Bauvorhaben=?", String.valueOf(bauId)) > 0;
    }

    /**
     * The kinds of service set for a construction site, and the selected ones: _id, Bezeichnung, LeistungsArtNr,
     * Selected; the selected ones first.
     */
    public Cursor getBauvorhabenLeistungsarten(int bauId, ArrayList<Integer> selectedIds) {
        // A selected kind of service is listed even when it is not set for the site.
        String ids = idList(selectedIds);
        return query("SELECT ID_Leistungsart AS _id, Bezeichnung, LeistungsArtNr, ID_Leistungsart IN (" + ids + ") AS Selected"
                + " FROM Leistungsarten WHERE ID_Leistungsart IN (SELECT ID_Leistungsart FROM Bauvorhaben_BAS_Vorgaben"
                + " WHERE ID_Kostenstelle_Bauvorhaben=?) OR ID_Leistungsart IN (" + ids + ")"
                + leistungsartOrder(), String.valueOf(bauId));
    }

    /**
     * The groups of the kinds of service (Leistungsartengruppen): _id, Bezeichnung.
     *
     * @param withEntriesOnly only groups that hold at least one kind of service
     */
    public Cursor getLeistungsartGroups(boolean withEntriesOnly) {
        return query("SELECT ID_Leistungsartgruppe AS _id, Bezeichnung FROM Leistungsartengruppen"
                + (withEntriesOnly ? " WHERE ID_Leistungsartgruppe IN (SELECT ID_Leistungsartgruppe FROM Leistungsarten)" : "")
                + " ORDER BY Bezeichnung COLLATE NOCASE");
    }

    /**
     * The article groups that hold articles available for a use: ListItem (name), _id.
     *
     * @param availableFor bit of Artikel.VerfuegbarFuer (1 shop, 2 order)
     */
    public Cursor getArtikelGruppenCursor(int availableFor) {
        String bit = String.valueOf(availableFor);
        return query("SELECT Bezeichnung AS ListItem, ID_ArtikelGruppe AS _id FROM Artikelgruppen WHERE ID_ArtikelGruppe IN"
                + " (SELECT ID_ArtikelGruppe FROM Artikel WHERE (VerfuegbarFuer & ?)=?) ORDER BY Bezeichnung COLLATE NOCASE", bit, bit);
    }

    /**
     * The subgroups of an article group that hold articles available for a use: ListItem (name), _id.
     *
     * @param availableFor bit of Artikel.VerfuegbarFuer (1 shop, 2 order)
     */
    public Cursor getArtikelUntergruppenCursor(int groupId, int availableFor) {
        String group = String.valueOf(groupId);
        String bit = String.valueOf(availableFor);
        return query("SELECT Bezeichnung AS ListItem, ID_ArtikelUnterGruppe AS _id FROM ArtikelUntergruppen WHERE ID_ArtikelGruppe=?"
                + " AND ID_ArtikelUnterGruppe IN (SELECT ID_ArtikelUnterGruppe FROM Artikel WHERE ID_ArtikelGruppe=? AND (VerfuegbarFuer & ?)=?)"
                + " ORDER BY Bezeichnung COLLATE NOCASE", group, group, bit, bit);
    }

    /** The bad-weather reasons (SWGruende): Bezeichnung (text), _id. */
    public Cursor getReasonCursor() {
        return query("SELECT SWText AS Bezeichnung, Id AS _id FROM SWGruende ORDER BY Id");
    }

    /** All formulas (Formeln) of the quantity calculation, with their pictures, by name. */
    public ArrayList<Picture> getFormulas() {
        ArrayList<Picture> formulas = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, Bezeichnung, FN_REB, Formel, Kennzeichen, Hinweiss, Bild"
                    + " FROM Formeln ORDER BY Bezeichnung COLLATE NOCASE", null);
            while (cursor.moveToNext()) {
                formulas.add(new Picture(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getBlob(6)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return formulas;
    }

    // ---------------------------------------------------------------------------------------------
    // Server sync (app.sync): reading the recorded data to upload, marking it sent, storing master data

    /** Marks a quantity calculation (Mengenermittlung) as sent and keeps the server's ID_Mengenermittlung. */
    public void updateQuantityStatus(int id, int status, int serverId) {
        ContentValues values = new ContentValues();
        values.put("Status", status);
        values.put("ID_ME_SERVER", serverId);
        database.getWritableDatabase().update("Mengenermittlung", values, "ID=?", new String[]{String.valueOf(id)});
    }

    /** Marks an order of a timesheet (Stundenerfassung_Auftraege) as sent and keeps the server's ID_Auftrag. */
    public void updateActivityStatus(int id, int status, int serverId) {
        ContentValues values = new ContentValues();
        values.put("Status", status);
        values.put("ServerID", serverId);
        database.getWritableDatabase().update("Stundenerfassung_Auftraege", values, "ID=?", new String[]{String.valueOf(id)});
    }

    /** The local copy of a photo documentation of the server: index = local ID (0 if none), timestamp = its RecordDate. */
    public app.model.DateEntry findPhotoDocumentation(int serverId) {
        // If the server's documentation is stored more than once, the newest local copy wins.
        app.model.DateEntry entry = new app.model.DateEntry();
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, RecordDate FROM Fotodokumentation WHERE ID_Server=? ORDER BY ID DESC LIMIT 1",
                    new String[]{String.valueOf(serverId)});
            if (cursor.moveToFirst()) {
                entry.index = cursor.getInt(0);
                entry.timestamp = AppUtils.parseDate(cursor.getString(1));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return entry;
    }

    /** The local record of a photo of the server (Fotos.ID_Server); a new record (quality = the server's FotoId) if there is none. */
    public app.model2.PhotoRecord getPhotoRecord(int serverFotoId) {
        Cursor cursor = null;
        try {
            // If a server photo is stored more than once, the newest row wins.
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, ID_Fotodokumentation, FilePath, FileSize, Status, FilteType, Orientation,"
                    + " Latitude, Longitude, DateTaken, RecordDate, FotoWidth, FotoHight, TumbnailWidth, TumbnalHight, ID_Server, Tumbnail"
                    + " FROM Fotos WHERE ID_Server=? ORDER BY ID DESC LIMIT 1", new String[]{String.valueOf(serverFotoId)});
            if (cursor.moveToFirst()) {
                app.model2.PhotoRecord photo = new app.model2.PhotoRecord(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getFloat(7), cursor.getFloat(8),
                        cursor.getString(9), cursor.getString(10));
                photo.pageNumber = cursor.getInt(11);
                photo.orderIndex = cursor.getInt(12);
                photo.width = cursor.getInt(13);
                photo.height = cursor.getInt(14);
                photo.quality = cursor.getInt(15);
                photo.imageData = cursor.getBlob(16);
                return photo;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        app.model2.PhotoRecord photo = new app.model2.PhotoRecord();
        photo.quality = serverFotoId;
        return photo;
    }

    /** Stores the file of a photo downloaded from the server with its local record (Fotos.FilePath). */
    public void updateFoto(app.model2.PhotoRecord photo) {
        // A record whose vehicleId (its row ID here) is 0 or less is skipped.
        if (photo == null || photo.vehicleId <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("FilePath", photo.plate);
        database.getWritableDatabase().update("Fotos", values, "ID=?", new String[]{String.valueOf(photo.vehicleId)});
    }

    /** The timesheets (Stundenerfassung) that have orders (Stundenerfassung_Auftraege) with the given status. */
    public ArrayList<Integer> getAuftragErfassungIds(int status) {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            // ID_Stundenerfassung 0 or less means no timesheet and is left out. DISTINCT lists
            // each timesheet once.
            cursor = database.getReadableDatabase().rawQuery("SELECT DISTINCT ID_Stundenerfassung FROM Stundenerfassung_Auftraege"
                    + " WHERE Status=? AND ID_Stundenerfassung>0 ORDER BY ID_Stundenerfassung", new String[]{String.valueOf(status)});
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    /** The hours booked on kinds of service (Leistungserfassung_BAS) with a timesheet. */
    public double getTotalHours(int recordId) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT SUM(Stunden) FROM Leistungserfassung_BAS WHERE ID_StundenErfassung=?",
                    new String[]{String.valueOf(recordId)});
            // SUM over no rows is NULL, which is read as 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getDouble(0) : 0.0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** A recorded allowance (Zulagenerfassung) by its ID; null if there is none. */
    public app.model2.Zulagenerfassung readZulagenData(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, ID_Erfassung, ID_PersonalNr_Mitarbeiter, ID_Zulagen, RecordDate,"
                    + " ID_Kostenstelle_Bauvorhaben, Status, Menge, Kommentar, ID_MitarbeiterErfassung FROM Zulagenerfassung WHERE ID=?",
                    new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                app.model2.Zulagenerfassung allowance = new app.model2.Zulagenerfassung(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                        cursor.getInt(3), AppUtils.parseDate(cursor.getString(4)), cursor.getInt(5), cursor.getInt(6), cursor.getDouble(7),
                        cursor.getString(8));
                allowance.employeeRecordId = cursor.getInt(9);
                return allowance;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** Hours on a kind of service (Leistungserfassung_BAS) by its ID; null if there is none. */
    public app.model2.LocationEntry getLeistungErfassungBAS(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, ID_StundenErfassung, ID_Leistungsart, ID_Kostenstelle_Bauvorhaben,"
                    + " Stunden, RecordDate, Status FROM Leistungserfassung_BAS WHERE ID=?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                app.model2.LocationEntry service = new app.model2.LocationEntry(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getDouble(4));
                service.lastUsed = AppUtils.parseDate(cursor.getString(5));
                service.priority = cursor.getInt(6);
                return service;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** An employee's hours on a kind of service (Leistungserfassung_BAS_MITARBEITER) by its ID; null if there is none. */
    public app.model2.ShiftSegment getLeistungErfassungMitarbeiter(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, ID_LeistungBAS, ID_Stundenerfassung_Mitarbeiter, Stunden,"
                    + " ID_Kostenstelle_Bauvorhaben, ID_Erfassung, RecordDate, Status FROM Leistungserfassung_BAS_MITARBEITER WHERE ID=?",
                    new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                app.model2.ShiftSegment segment = new app.model2.ShiftSegment(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                        cursor.getDouble(3), cursor.getInt(4), cursor.getInt(5));
                segment.stamp = AppUtils.parseDate(cursor.getString(6));
                segment.pending = cursor.getInt(7);
                return segment;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Fields are read in SERVICE_ITEM_COLUMNS order, so every query passing a cursor here must
     * select exactly those columns.
     */
    private app.model2.ServiceItem readServiceItem(Cursor cursor) {
        app.model2.ServiceItem item = new app.model2.ServiceItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3),
                cursor.getDouble(4), cursor.getDouble(5), cursor.getInt(6) > 0, cursor.getString(7), cursor.getString(8));
        item.createdDate = AppUtils.parseDate(cursor.getString(9));
        item.sortIndex = cursor.getInt(10);
        item.articleId = cursor.getInt(11);
        item.kind = cursor.getInt(12);
        item.itemNo = cursor.getInt(13);
        return item;
    }

    private static final String SERVICE_ITEM_COLUMNS = "ID, ID_StundenErfassung, PosNr_Gesamt, ID_Kostenstelle_Bauvorhaben, MA_Stunden, Menge,"
            + " IstTeilleistung, TeilleistungText, LeistungsOrt, RecordDate, Status, ID_Nachtrag, MainID, ID_LV";

    /** A recorded bill-of-quantities entry (LeistungsErfassungMain) by its ID, with its positions; null if there is none. */
    public app.model2.WorkSession readLeistungLvMain(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, ID_StundenErfassung, ID_Bauvorhaben, GuidID, RecordDate, Status,"
                    + " Baufortschritt_Info FROM LeistungsErfassungMain WHERE ID=?", new String[]{String.valueOf(id)});
            // Without a main entry the result is null, and no positions are read.
            if (!cursor.moveToFirst()) {
                return null;
            }
            app.model2.WorkSession session = new app.model2.WorkSession(cursor.getInt(2));
            session.number = cursor.getInt(0);
            session.status = cursor.getInt(1);
            if (!cursor.isNull(3)) {
                session.uuid = GuidConverter.fromBytes(cursor.getBlob(3));
            }
            session.timestamp = AppUtils.parseDate(cursor.getString(4));
            session.revision = cursor.getInt(5);
            session.label = cursor.getString(6);
            // The first cursor is closed before the second is opened, and finally closes whichever
            // one is open.
            cursor.close();
            cursor = database.getReadableDatabase().rawQuery("SELECT " + SERVICE_ITEM_COLUMNS + " FROM Leistungserfassung_LV WHERE MainID=?"
                    + " ORDER BY PosNr_Gesamt", new String[]{String.valueOf(id)});
            while (cursor.moveToNext()) {
                session.items.add(readServiceItem(cursor));
            }
            return session;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** A recorded bill-of-quantities position (Leistungserfassung_LV) by its ID; null if there is none. */
    public app.model2.ServiceItem getLeistungLVPos(int id) {
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery("SELECT " + SERVICE_ITEM_COLUMNS + " FROM Leistungserfassung_LV WHERE ID=?",
                    new String[]{String.valueOf(id)});
            return cursor.moveToFirst() ? readServiceItem(cursor) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The quantity calculations (Mengenermittlung) of a recorded bill-of-quantities position. */
    public ArrayList<app.model2.Formula> getCostItems(int lvRecordId) {
        ArrayList<app.model2.Formula> formulas = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ordered by PosNr, then by ID for equal numbers.
            cursor = database.getReadableDatabase().rawQuery("SELECT ID, ID_LV_Erfassung, ID_Formel, Wert1, Wert2, Wert3, Wert4, Wert5, Wert6,"
                    + " RecordDate, BerechnungFormel, Erlaeuterung, Faktor, Status, ID_ME_SERVER FROM Mengenermittlung WHERE ID_LV_Erfassung=?"
                    + " ORDER BY PosNr, ID", new String[]{String.valueOf(lvRecordId)});
            while (cursor.moveToNext()) {
                app.model2.Formula formula = new app.model2.Formula(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getDouble(3),
                        cursor.getDouble(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getDouble(8),
                        AppUtils.parseDate(cursor.getString(9)), cursor.getString(10), cursor.getString(11));
                formula.factor = cursor.getDouble(12);
                formula.mode = cursor.getInt(13);
                formula.scale = cursor.getInt(14);
                formulas.add(formula);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return formulas;
    }

    /** Deletes the documents (ArtikelDokuments) of an article. */
    public void deleteArtikelDokuments(int articleId) {
        database.getWritableDatabase().delete("ArtikelDokuments", "ID_Artikel=?", new String[]{String.valueOf(articleId)});
    }

    /**
     * Stores container contents (Kostenstelle_Container) from the server: the rows of each container in the list are
     * replaced by the list's active ones.
     */
    public void saveKostenstelleContainers(ValueList<ProjectRef> refs) {
        if (refs == null || refs.isEmpty()) {
            return;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            // First pass: each container in the list is emptied once, before any insert. A later
            // ref of the same container therefore cannot remove rows already inserted for it.
            ArrayList<Integer> containers = new ArrayList<>();
            for (ProjectRef ref : refs) {
                if (!containers.contains(ref.projectId)) {
                    containers.add(ref.projectId);
                    db.delete("Kostenstelle_Container", "ID_Kostenstelle_Container=?", new String[]{String.valueOf(ref.projectId)});
                }
            }
            // Second pass: the rows are inserted. The whole replacement is one transaction.
            for (ProjectRef ref : refs) {
                if (!ref.hidden) {
                    continue; // not active (Aktiv = false)
                }
                ContentValues values = new ContentValues();
                values.put("ID_Kostenstelle_Container", ref.projectId);
                values.put("ID_Kostenstelle_Ref", ref.number);
                values.put("Bezeichnung", ref.name);
                values.put("Kostenstellen_Art", ref.code);
                values.put("Mode", ref.parentId);
                values.put("Mobilerfassbar", ref.archived ? 1 : 0);
                db.insert("Kostenstelle_Container", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The construction sites (Bauvorhaben) with the given IDs, all of them if the list is empty: _id and all columns. */
    public Cursor getBauvorhabenCursor(ArrayList<Integer> ids) {
        String order = state.AppState.getSettings().isSortByNumber() ? " ORDER BY ID_Kostenstelle" : " ORDER BY Bezeichnung COLLATE NOCASE";
        // A null or empty list gives all sites.
        if (ids == null || ids.isEmpty()) {
            return query("SELECT ID_Kostenstelle AS _id, * FROM Bauvorhaben" + order);
        }
        return query("SELECT ID_Kostenstelle AS _id, * FROM Bauvorhaben WHERE ID_Kostenstelle IN (" + idList(ids) + ")" + order);
    }

    /** Records when the bills of quantities of a site were loaded (Bauvorhaben.LastUpdate); the positions' date of
     *  each LV (Bauvorhaben_LV.LVDate, see updateLvDate) is left, so that its positions are still loaded. */
    public void updateProjectLvDate(int costCenterId, Date date) {
        ContentValues values = new ContentValues();
        values.put("LastUpdate", AppUtils.formatTimestampWithZone(date));
        database.getWritableDatabase().update("Bauvorhaben", values, "ID_Kostenstelle=?", new String[]{String.valueOf(costCenterId)});
    }

    /** Records when a bill of quantities (Bauvorhaben_LV.ID_LV) was loaded. */
    public void updateLvDate(int lvId, Date date) {
        ContentValues values = new ContentValues();
        values.put("LVDate", AppUtils.formatTimestampWithZone(date));
        database.getWritableDatabase().update("Bauvorhaben_LV", values, "ID_LV=?", new String[]{String.valueOf(lvId)});
    }

    /** Whether the formulas (Formeln) of the quantity calculation are loaded. */
    public boolean hasFormeln() {
        return count("SELECT COUNT(*) FROM Formeln") > 0;
    }

    /**
     * The device has a new user (the server's device info names another employee): the user is taken over and the
     * planning of the previous user is removed, so the next sync loads the new user's planning.
     *
     * @return the text to show (R.string.Dialog_NewUser when the user was changed)
     */
    public int setNewOwner(app.model2.ContainerSummary summary) {
        // Without an employee in the summary nothing changes, and only the no-user text is
        // returned.
        if (summary == null || summary.employeeId <= 0) {
            return de.bravonor.baumobil.R.string.Dialog_NO_User;
        }
        // The new user is saved before the planning is cleared.
        state.AppState.getSettings().setEmployeeId(summary.employeeId);
        state.AppState.getSettings().saveSettings();
        // clearData(5) also drops the planning's sync dates, so the next sync loads the planning
        // completely.
        clearData(5);
        return de.bravonor.baumobil.R.string.Dialog_NewUser;
    }

    /**
     * Before orders (Bestellung) are loaded from the server again: the orders of the last load that are still marked
     * as new (Status 2, shown with a star until seen) count as seen, so that only the orders of this load are marked.
     * The table holds only the device user's orders, so the employee needs no filter.
     */
    public void resetOrders(int employeeId) {
        ContentValues values = new ContentValues();
        values.put("Status", 1);
        database.getWritableDatabase().update("Bestellung", values, "Status=2", null);
    }

    // ---------------------------------------------------------------------------------------------
    // Counts, sums and small lookups of the list adapters (week strips, day lists, rows).

    private int queryInt(String sql, String... args) {
        Cursor cursor = null;
        try {
            cursor = query(sql, args);
            // No row or a NULL gives 0. Callers such as getOpenOrderId (MAX(ID)) and getSendState
            // rely on this.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * No row or a NULL gives 0.0.
     */
    private double queryDouble(String sql, String... args) {
        Cursor cursor = null;
        try {
            cursor = query(sql, args);
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getDouble(0) : 0.0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * No row gives null, and a NULL value is returned as null.
     */
    private String queryString(String sql, String... args) {
        Cursor cursor = null;
        try {
            cursor = query(sql, args);
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The ids come in the query's order; no row gives an empty list.
     */
    private ArrayList<Integer> queryIds(String sql, String... args) {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query(sql, args);
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    /** The number of LV services (Leistungserfassung_LV) of a time recording. */
    public int countServices(int recordId) {
        return queryInt("SELECT COUNT(*) FROM Leistungserfassung_LV WHERE ID_StundenErfassung=?", String.valueOf(recordId));
    }

    /** The number of LV services of a time recording on a construction site. */
    public int countServices(int recordId, int siteId) {
        return queryInt("SELECT COUNT(*) FROM Leistungserfassung_LV WHERE ID_StundenErfassung=? AND ID_Kostenstelle_Bauvorhaben=?",
                String.valueOf(recordId), String.valueOf(siteId));
    }

    /** The number of sent (locked) LV services of a time recording on a construction site. */
    public int countLockedServices(int recordId, int siteId) {
        // A Status above 0 means sent, and such entries are locked.
        return queryInt("SELECT COUNT(*) FROM Leistungserfassung_LV WHERE ID_StundenErfassung=? AND ID_Kostenstelle_Bauvorhaben=? AND Status>0",
                String.valueOf(recordId), String.valueOf(siteId));
    }

    /** The ids of the employee entries (Stundenerfassung_Mitarbeiter) of a time recording, the people an LV performance
     *  can be recorded for; with all false only those with hours. */
    public ArrayList<Integer> getChildIds(int recordId, boolean all) {
        return queryIds("SELECT ID FROM Stundenerfassung_Mitarbeiter WHERE ID_Erfassung=?" + (all ? "" : " AND stunden>0") + " ORDER BY ID",
                String.valueOf(recordId));
    }

    /** The number of sent LV services of a time recording (the day's employee entries, see getChildIds, share them),
     *  the day's level: > 0 shows it as sent. */
    public int getChildTotal(int recordId, ArrayList<Integer> ids) {
        return queryInt("SELECT COUNT(*) FROM Leistungserfassung_LV WHERE ID_StundenErfassung=? AND Status>0", String.valueOf(recordId));
    }

    /** Deletes the unsent LV services (with their quantity determinations) of a time recording; true if any was deleted. */
    public boolean deleteServices(int recordId) {
        // Only unsent rows (Status 0 or below) are deleted; sent ones stay.
        SQLiteDatabase db = database.getWritableDatabase();
        String[] args = {String.valueOf(recordId)};
        db.beginTransaction();
        try {
            // Quantity calculations go first, while the LV rows their subquery reads still exist.
            db.delete("Mengenermittlung", "ID_LV_Erfassung IN (SELECT ID FROM Leistungserfassung_LV WHERE ID_StundenErfassung=? AND Status<=0)", args);
            int deleted = db.delete("Leistungserfassung_LV", "ID_StundenErfassung=? AND Status<=0", args);
            db.delete("LeistungsErfassungMain", "ID_StundenErfassung=? AND Status<=0", args);
            db.setTransactionSuccessful();
            // Only the deleted LV rows decide the result. Deleted main entries alone give false.
            return deleted > 0;
        } finally {
            db.endTransaction();
        }
    }

    /** The number of BAS services (Leistungserfassung_BAS) of a time recording. */
    public int countBas(int recordId) {
        return queryInt("SELECT COUNT(*) FROM Leistungserfassung_BAS WHERE ID_StundenErfassung=?", String.valueOf(recordId));
    }

    /** The number of BAS services of a time recording on a construction site. */
    public int countEntries(int recordId, int siteId) {
        return queryInt("SELECT COUNT(*) FROM Leistungserfassung_BAS WHERE ID_StundenErfassung=? AND ID_Kostenstelle_Bauvorhaben=?",
                String.valueOf(recordId), String.valueOf(siteId));
    }

    /** The number of sent (locked) BAS services of a time recording on a construction site. */
    public int countLockedEntries(int recordId, int siteId) {
        return queryInt("SELECT COUNT(*) FROM Leistungserfassung_BAS WHERE ID_StundenErfassung=? AND ID_Kostenstelle_Bauvorhaben=? AND Status>0",
                String.valueOf(recordId), String.valueOf(siteId));
    }

    /** The ids of the BAS services of a time recording; with all false only the unsent ones. */
    public ArrayList<Integer> getSubHourIds(int recordId, boolean all) {
        return queryIds("SELECT ID FROM Leistungserfassung_BAS WHERE ID_StundenErfassung=?" + (all ? "" : " AND Status<=0") + " ORDER BY ID",
                String.valueOf(recordId));
    }

    /** The hours of the sent ones of the given BAS services, rounded up to whole hours: the day's level, > 0 shows it as sent. */
    public int sumHours(int recordId, ArrayList<Integer> ids) {
        // Hours are rounded up: 7.25 gives 8, 0.1 gives 1, and none gives 0. An empty id list (IN
        // (-1)) sums nothing.
        return (int) Math.ceil(queryDouble("SELECT SUM(Stunden) FROM Leistungserfassung_BAS WHERE ID_StundenErfassung=? AND Status>0 AND ID IN ("
                + idList(ids) + ")", String.valueOf(recordId)));
    }

    /** Adds a BAS service (kind of service basId) to a time recording, still without site and hours. */
    public void saveBas(int recordId, int basId) {
        ContentValues values = new ContentValues();
        // Site and hours stay unset, and Status 0 marks the service as unsent.
        values.put("RecordDate", AppUtils.formatTimestampWithZone(new Date()));
        values.put("ID_StundenErfassung", recordId);
        values.put("ID_Leistungsart", basId);
        values.put("Status", 0);
        database.getWritableDatabase().insert("Leistungserfassung_BAS", null, values);
    }

    /** The number of allowances (Zulagenerfassung) of a time recording. */
    public int countZulagen(int recordId) {
        return queryInt("SELECT COUNT(*) FROM Zulagenerfassung WHERE ID_Erfassung=?", String.valueOf(recordId));
    }

    /** The number of allowances of a time recording on a construction site. */
    public int countRecords(int recordId, int siteId) {
        return queryInt("SELECT COUNT(*) FROM Zulagenerfassung WHERE ID_Erfassung=? AND ID_Kostenstelle_Bauvorhaben=?",
                String.valueOf(recordId), String.valueOf(siteId));
    }

    /** The number of sent (locked) allowances of a time recording on a construction site. */
    public int countLockedRecords(int recordId, int siteId) {
        return queryInt("SELECT COUNT(*) FROM Zulagenerfassung WHERE ID_Erfassung=? AND ID_Kostenstelle_Bauvorhaben=? AND Status>0",
                String.valueOf(recordId), String.valueOf(siteId));
    }

    /** The ids of the employee entries of a time recording, the people allowances can be recorded for (see getChildIds);
     *  with hoursOnly only those with hours. */
    public ArrayList<Integer> getZulagenIds(int recordId, boolean hoursOnly) {
        // The flag is inverted: hoursOnly true means not all.
        return getChildIds(recordId, !hoursOnly);
    }

    /** The number of sent allowances of the given employee entries (see getZulagenIds), the day's level: > 0 shows it as sent. */
    public int sumZulagen(int recordId, ArrayList<Integer> ids) {
        return queryInt("SELECT COUNT(*) FROM Zulagenerfassung WHERE ID_Erfassung=? AND Status>0 AND ID_MitarbeiterErfassung IN (" + idList(ids) + ")",
                String.valueOf(recordId));
    }

    /** Deletes the unsent allowances of a time recording; true if any was deleted. */
    public boolean deleteZulage(int recordId) {
        // Sent allowances (Status above 0) stay.
        return database.getWritableDatabase().delete("Zulagenerfassung", "ID_Erfassung=? AND Status<=0",
                new String[]{String.valueOf(recordId)}) > 0;
    }

    /** The send state (Status) of a time recording; 0 if there is none. */
    public int getSendState(int recordId) {
        // A missing record gives 0, the same as unsent.
        return queryInt("SELECT Status FROM Stundenerfassung WHERE ID=?", String.valueOf(recordId));
    }

    /** The number of workshop orders (Werkstattauftrag) of a time recording. */
    public int loadOrderCount(int recordId) {
        return queryInt("SELECT COUNT(*) FROM Werkstattauftrag WHERE ID_StundenErfassung=?", String.valueOf(recordId));
    }

    /** The level of a day in the workshop-order list: its send state (0: orders can be added, > 0: sent). */
    public int loadWorkedMinutes(int recordId) {
        return getSendState(recordId);
    }

    /** Deletes a workshop order that is not sent yet; true if it was deleted. */
    public boolean removeOrder(int orderId) {
        // A sent order is not deleted and gives false, as an unknown id does.
        return database.getWritableDatabase().delete("Werkstattauftrag", "ID=? AND Status<=0", new String[]{String.valueOf(orderId)}) > 0;
    }

    /**
     * Marks an order of a time recording (Stundenerfassung_Auftraege) as removed (negative Status; the saver deletes it),
     * or takes the mark back; true if the order was changed. A sent order stays as it is.
     */
    public boolean toggleEntry(int orderId) {
        // A missing order reads as Status 0. The update then changes no row and returns false.
        int status = queryInt("SELECT Status FROM Stundenerfassung_Auftraege WHERE ID=?", String.valueOf(orderId));
        if (status > 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        // 0 becomes -1 (removed), and any negative Status goes back to 0.
        values.put("Status", status < 0 ? 0 : -1);
        return database.getWritableDatabase().update("Stundenerfassung_Auftraege", values, "ID=?", new String[]{String.valueOf(orderId)}) > 0;
    }

    /** Deletes a time recording that is not sent yet, with all its rows; true if it was deleted. */
    public boolean deleteEntry(int recordId) {
        // Only an existing, unsent recording is deleted.
        if (queryInt("SELECT COUNT(*) FROM Stundenerfassung WHERE ID=? AND Status<=0", String.valueOf(recordId)) == 0) {
            return false;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        String[] args = {String.valueOf(recordId)};
        String employeeIds = "SELECT ID FROM Stundenerfassung_Mitarbeiter WHERE ID_Erfassung=?";
        String employeeDataIds = "SELECT ID FROM Stundenerfassung_MitarbeiterData WHERE ID_Stundenerfassung_Mitarbeiter IN (" + employeeIds + ")";
        String deviceIds = "SELECT ID FROM Stundenerfassung_Geraet WHERE ID_Erfassung=?";
        String driverIds = "SELECT ID FROM Stundenerfassung_Fahrer WHERE ID_Erfassung=?";
        db.beginTransaction();
        try {
            // Same order as cleanErfassung: rows go before the rows their subqueries depend on,
            // and the recording itself goes at the very end.
            db.delete("Stundenerfassung_Mitarbeiter_Pausen", "ID_Stundenerfassung_MitarbeiterData IN (" + employeeDataIds + ")", args);
            db.delete("Stundenerfassung_MitarbeiterData", "ID_Stundenerfassung_Mitarbeiter IN (" + employeeIds + ")", args);
            db.delete("Leistungserfassung_BAS_MITARBEITER", "ID_Erfassung=?", args);
            db.delete("Stundenerfassung_Mitarbeiter", "ID_Erfassung=?", args);
            db.delete("Stundenerfassung_GeraeteData", "ID_Erfassung_Geraet IN (" + deviceIds + ")", args);
            db.delete("GeraeteStunden_Container", "ID_Erfassung_Geraet IN (" + deviceIds + ")", args);
            db.delete("Stundenerfassung_Geraet", "ID_Erfassung=?", args);
            db.delete("FahrzeugStunden_Container", "ID_Erfassung_Fahrzeug IN (" + driverIds + ")", args);
            db.delete("Stundenerfassung_Fahrer", "ID_Erfassung=?", args);
            db.delete("Stundenerfassung_ZusatzInfo", "ID_Erfassung=?", args);
            db.delete("Zulagenerfassung", "ID_Erfassung=?", args);
            db.delete("Mengenermittlung", "ID_LV_Erfassung IN (SELECT ID FROM Leistungserfassung_LV WHERE ID_StundenErfassung=?)", args);
            db.delete("Leistungserfassung_LV", "ID_StundenErfassung=?", args);
            db.delete("LeistungsErfassungMain", "ID_StundenErfassung=?", args);
            db.delete("Leistungserfassung_BAS", "ID_StundenErfassung=?", args);
            db.delete("Stundenerfassung_Auftraege", "ID_Stundenerfassung=?", args);
            db.delete("Werkstattauftrag", "ID_StundenErfassung=?", args);
            db.delete("Stundenerfassung", "ID=?", args);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** Whether a time recording may leave the lists: it is gone (deleted) or not sent yet. */
    public boolean isRemovable(int recordId) {
        // A recording that no longer exists counts as removable.
        return queryInt("SELECT COUNT(*) FROM Stundenerfassung WHERE ID=? AND Status>0", String.valueOf(recordId)) == 0;
    }

    /** Deletes a device change (Geraeteveraenderung) that is not sent yet, with its positions; true if it was deleted. */
    public boolean deleteRecord(int changeId) {
        SQLiteDatabase db = database.getWritableDatabase();
        String[] args = {String.valueOf(changeId)};
        // The change must exist and be unsent before anything is touched.
        if (queryInt("SELECT COUNT(*) FROM GeraeteVeraenderung WHERE ID=? AND Status<=0", args) == 0) {
            return false;
        }
        db.beginTransaction();
        try {
            db.delete("GeraeteVeraenderungPosition", "ID_GeraeteVeraenderung=?", args);
            db.delete("GeraeteVeraenderung", "ID=?", args);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Expects id, date, status and a count in columns 0 to 3. The count goes to the fifth
     * constructor argument, and the fourth is 0.
     */
    private app.model2.TimesheetRecord readTimesheetDay(Cursor cursor) {
        return new app.model2.TimesheetRecord(cursor.getInt(0), AppUtils.parseDate(cursor.getString(1)), cursor.getInt(2), 0, cursor.getInt(3), null);
    }

    /**
     * Ends with FROM, so callers append the table with the alias s.
     */
    private static final String TIMESHEET_DAY = "SELECT s.ID, s.VoreinstellungDatum, s.Status,"
            + " (SELECT COUNT(*) FROM Stundenerfassung_Mitarbeiter m WHERE m.ID_Erfassung=s.ID) FROM ";

    /** The device user's time recording of a day (id, date, send state, number of employees); null if there is none. */
    public app.model2.TimesheetRecord getEntryByDate(Date date) {
        Cursor cursor = null;
        try {
            // If the user has several recordings that day, the lowest ID wins.
            cursor = query(TIMESHEET_DAY + "Stundenerfassung s WHERE substr(s.VoreinstellungDatum,1,10)=? AND s.ErfasserId=? ORDER BY s.ID LIMIT 1",
                    day(date), String.valueOf(state.AppState.getSettings().getEmployeeId()));
            return cursor.moveToFirst() ? readTimesheetDay(cursor) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The time recordings of a day by any recorder with at least the given send state. */
    public ArrayList<app.model2.TimesheetRecord> findEntries(Date date, int minStatus) {
        return readTimesheetDays(TIMESHEET_DAY + "Stundenerfassung s WHERE substr(s.VoreinstellungDatum,1,10)=? AND s.Status>=? ORDER BY s.ID",
                day(date), String.valueOf(minStatus));
    }

    /** The planned days (Planung) of a day with at least the given send state, when the day has no time recording. */
    public ArrayList<app.model2.TimesheetRecord> findFallbackEntries(Date date, int minStatus) {
        // Same column layout as TIMESHEET_DAY, counting the planning's employees.
        return readTimesheetDays("SELECT s.ID, s.VoreinstellungDatum, s.Status, (SELECT COUNT(*) FROM Planung_Mitarbeiter m WHERE m.ID_Erfassung=s.ID)"
                + " FROM Planung s WHERE substr(s.VoreinstellungDatum,1,10)=? AND s.Status>=? ORDER BY s.ID", day(date), String.valueOf(minStatus));
    }

    /**
     * Every query passed here must select id, date, status and a count, in that order.
     */
    private ArrayList<app.model2.TimesheetRecord> readTimesheetDays(String sql, String... args) {
        ArrayList<app.model2.TimesheetRecord> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query(sql, args);
            while (cursor.moveToNext()) {
                result.add(readTimesheetDay(cursor));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /** The number of employees with hours recorded on a day. */
    public int countEmployees(Date date) {
        // DISTINCT counts an employee with several recordings that day once.
        return queryInt("SELECT COUNT(DISTINCT m.ID_Mitarbeiter) FROM Stundenerfassung_Mitarbeiter m INNER JOIN Stundenerfassung s ON m.ID_Erfassung=s.ID"
                + " WHERE substr(s.VoreinstellungDatum,1,10)=?", day(date));
    }

    /** The break lengths to choose from (PausenZeiten), in hours: 0 _id, Stunden, Minuten. */
    public Cursor getPauseCursor() {
        // Stunden and Minuten are columns 0 and 1, the ones getPauseValues reads.
        return query("SELECT Stunden, Minuten, rowid AS _id FROM PausenZeiten ORDER BY Stunden, Minuten");
    }

    /** The break lengths to choose from, in hours rounded to two digits. */
    public ArrayList<Double> getPauseValues() {
        ArrayList<Double> values = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getPauseCursor();
            while (cursor.moveToNext()) {
                // Hours plus minutes as a fraction, rounded to two digits: 0 h 45 min gives 0.75,
                // and 0 h 20 min gives 0.33.
                values.add(Math.round(100.0 * (cursor.getInt(0) + cursor.getInt(1) / 60.0)) / 100.0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return values;
    }

    /** The longest break to choose from, in hours (1 if none are set). */
    public double getMaxPause() {
        ArrayList<Double> values = getPauseValues();
        // With no break lengths set, 1 hour is returned instead of 0.
        double max = 0;
        for (Double value : values) max = Math.max(max, value);
        return values.isEmpty() ? 1.0 : max;
    }

    /** The shortest break to choose from, in hours (0 if none are set). */
    public double getMinPause() {
        ArrayList<Double> values = getPauseValues();
        // With no break lengths set, 0 is returned instead of Double.MAX_VALUE.
        double min = Double.MAX_VALUE;
        for (Double value : values) min = Math.min(min, value);
        return values.isEmpty() ? 0.0 : min;
    }

    /** A bill of quantities of a site (Bauvorhaben_LV): catalogId the site, level the LV id, title, valid from/date. */
    public app.model2.CatalogEntry getCatalogEntry(int lvId) {
        Cursor cursor = null;
        try {
            cursor = query("SELECT ID_LV, ID_Kostenstelle_Bauvorhaben, Beschreibung, FreigabeAb, LVDate FROM Bauvorhaben_LV WHERE ID_LV=?",
                    String.valueOf(lvId));
            if (!cursor.moveToFirst()) {
                return null;
            }
            app.model2.CatalogEntry entry = new app.model2.CatalogEntry();
            entry.level = cursor.getInt(0);
            entry.catalogId = cursor.getInt(1);
            // A NULL description keeps the entry's default title.
            if (cursor.getString(2) != null) entry.title = cursor.getString(2);
            entry.startDate = AppUtils.parseDate(cursor.getString(3));
            entry.endDate = AppUtils.parseDate(cursor.getString(4));
            return entry;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The selected positions (by PosNr_Gesamt) of a bill of quantities of a site, with its supplements
     * (LeistungLV_Nachtraege, _id negative): _id, ID_LV, PosNr_Gesamt, Bezeichnung.
     */
    public Cursor queryPositions(ArrayList<de.bravonor.customclass.SelectedLVPosition> selected, int siteId, int lvId) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (de.bravonor.customclass.SelectedLVPosition position : selected) {
            // Only positions of this LV take part.
            if (position.position != lvId) continue;
            if (in.length() > 0) in.append(',');
            in.append('?');
            args.add(position.label);
        }
        // With no position, IN (NULL) matches no row but keeps the SQL valid.
        if (in.length() == 0) {
            in.append("NULL");
        }
        // The LV id goes first, then the labels. The list is then doubled for the second half of
        // the UNION ALL. Example: LV 7 with "01.001" and "01.002" gives [7, 01.001, 01.002, 7,
        // 01.001, 01.002].
        args.add(0, String.valueOf(lvId));
        args.addAll(new ArrayList<>(args));
        // Additions get negative ids, which sets them apart from the positive position ids. A
        // siteId of 0 or less drops the site filter.
        return query("SELECT ID AS _id, ID_LV, PosNr_Gesamt, Bezeichnung FROM Leistungverzeichnis WHERE ID_LV=?"
                + (siteId > 0 ? " AND ID_Kostenstelle=" + siteId : "") + " AND PosNr_Gesamt IN (" + in + ") UNION ALL"
                + " SELECT -ID AS _id, ID_LV, PosNr_Gesamt, Bezeichnung FROM LeistungLV_Nachtraege WHERE ID_LV=?"
                + (siteId > 0 ? " AND ID_Kostenstelle=" + siteId : "") + " AND PosNr_Gesamt IN (" + in + ") ORDER BY PosNr_Gesamt",
                args.toArray(new String[0]));
    }

    /** The name of a unit (Mengeneinheiten); "" if there is none. */
    public String getUnitName(int unitId) {
        String name = queryString("SELECT Mengeneinheit FROM Mengeneinheiten WHERE ID=?", String.valueOf(unitId));
        return name != null ? name : "";
    }

    /** The text of a weather condition (WetterBedingungen); "" if there is none. */
    public String getWeatherText(int id) {
        String text = queryString("SELECT BedingungText FROM WetterBedingungen WHERE Id=?", String.valueOf(id));
        return text != null ? text : "";
    }

    /**
     * An allowance (Zulagen) as a segment: startIndex its id, endIndex its group, count its subgroup,
     * title its name, subtitle its hint, footer its unit; null if there is none.
     */
    public app.model2.Segment getSegment(int allowanceId) {
        Cursor cursor = null;
        try {
            cursor = query("SELECT ID_Zulage, ID_Gruppennr, ID_UnterGruppennr, Bezeichnung, Hinweiss, Einheit FROM Zulagen WHERE ID_Zulage=?",
                    String.valueOf(allowanceId));
            return cursor.moveToFirst() ? new app.model2.Segment(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5)) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** A characteristic group (MerkmalGruppe) as details: kind and level as asked, label its name; null if there is none. */
    public app.model2.RecordDetails getRecordDetails(int groupId, int level, int employeeId) {
        String name = queryString("SELECT Bezeichnung FROM MerkmalGruppe WHERE ID=?", String.valueOf(groupId));
        if (name == null) {
            return null;
        }
        app.model2.RecordDetails details = new app.model2.RecordDetails();
        details.kind = groupId;
        details.level = level;
        details.label = name;
        return details;
    }

    private byte[] queryBlob(String sql, String... args) {
        Cursor cursor = null;
        try {
            cursor = query(sql, args);
            // No row gives null.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The picture of an article (its first document's image); null if it has none. */
    public android.graphics.Bitmap getArticleImage(int articleId) {
        // Any document with a thumbnail counts. LIMIT 1 without ORDER BY leaves the choice to
        // SQLite.
        byte[] data = queryBlob("SELECT Thumbnail FROM ArtikelDokuments WHERE ID_Artikel=? AND Thumbnail IS NOT NULL LIMIT 1",
                String.valueOf(articleId));
        return data != null ? AppUtils.decodeBitmap(data) : null;
    }

    /** The thumbnail of an article, at most 64 px high; null if it has none. */
    public android.graphics.Bitmap getArticleThumbnail(int articleId) {
        android.graphics.Bitmap image = getArticleImage(articleId);
        // Images up to 64 px high are returned unchanged.
        if (image == null || image.getHeight() <= 64) {
            return image;
        }
        // The width keeps the aspect ratio in integer pixels: 200 × 100 gives 128 × 64. max(1, …)
        // keeps a very narrow image at least 1 px wide.
        int width = Math.max(1, image.getWidth() * 64 / image.getHeight());
        return android.graphics.Bitmap.createScaledBitmap(image, width, 64, true);
    }

    /** The thumbnail of the first photo of a photo documentation; null if it has none. */
    public byte[] getPhoto(int documentationId) {
        // The lowest photo ID with a thumbnail counts as the first photo.
        return queryBlob("SELECT Tumbnail FROM Fotos WHERE ID_Fotodokumentation=? AND Tumbnail IS NOT NULL ORDER BY ID LIMIT 1",
                String.valueOf(documentationId));
    }

    /** Deletes a photo documentation with its photos (and the photo files taken on the device). */
    public void deletePhotoDocumentation(int documentationId) {
        String[] args = {String.valueOf(documentationId)};
        Cursor cursor = null;
        try {
            // Only files of FilteType 1 are removed from storage. The rows are deleted whether or
            // not a file could be removed.
            cursor = query("SELECT FilePath FROM Fotos WHERE ID_Fotodokumentation=? AND FilteType=1", args);
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    new java.io.File(cursor.getString(0)).delete();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // The rows go in one transaction, photos before their documentation.
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("Fotos", "ID_Fotodokumentation=?", args);
            db.delete("Fotodokumentation", "ID=?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The name of a construction site (Bauvorhaben); defaultText if there is none. */
    public String getProjectName(int siteId, String defaultText) {
        String name = queryString("SELECT Bezeichnung FROM Bauvorhaben WHERE ID_Kostenstelle=?", String.valueOf(siteId));
        return name != null ? name : defaultText;
    }

    /** "Name, Vorname" of an employee; "" if there is none. */
    public String getEmployeeName(int employeeId) {
        String name = queryString("SELECT Name || ', ' || ifnull(Vorname,'') FROM Mitarbeiter WHERE ID_PersonalNr=?", String.valueOf(employeeId));
        return name != null ? name : "";
    }

    /** The name of a documentation area (DokumentationsBereich); "" if there is none. */
    public String getAreaName(int areaId) {
        String name = queryString("SELECT Bereich FROM DokumentationsBereich WHERE ID=?", String.valueOf(areaId));
        return name != null ? name : "";
    }

    /** The allowance groups (Zulagengruppen): _id, Bezeichnung. */
    public Cursor getGruppenCursor() {
        return query("SELECT ID_Gruppennr AS _id, Bezeichnung FROM Zulagengruppen ORDER BY Bezeichnung COLLATE NOCASE");
    }

    /** The allowance subgroups (Zulagenuntergruppen) of an allowance group: _id, Bezeichnung. */
    public Cursor getUntergruppenCursor(int groupId) {
        return query("SELECT ID_UnterGruppennr AS _id, Bezeichnung FROM Zulagenuntergruppen WHERE ID_Gruppennr=? ORDER BY Bezeichnung COLLATE NOCASE",
                String.valueOf(groupId));
    }

    /** The allowances (Zulagen) of an allowance subgroup: _id, Bezeichnung, Hinweiss, Einheit. */
    public Cursor getZulagenCursor(int subgroupId) {
        return query("SELECT ID_Zulage AS _id, Bezeichnung, ifnull(Hinweiss,'') AS Hinweiss, Einheit FROM Zulagen WHERE ID_UnterGruppennr=?"
                + " ORDER BY Bezeichnung COLLATE NOCASE", String.valueOf(subgroupId));
    }

    /** Deletes a subcontractor entry (NachunternehmerErfassung) that is not sent yet, with its worker rows; true if it was deleted. */
    public boolean deleteNachunternehmer(int id) {
        SQLiteDatabase db = database.getWritableDatabase();
        String[] args = {String.valueOf(id)};
        // This is checked first: a sent entry or an unknown id gives false, and nothing is
        // deleted.
        if (queryInt("SELECT COUNT(*) FROM NachunternehmerErfassung WHERE ID=? AND Status<=0", args) == 0) {
            return false;
        }
        db.beginTransaction();
        try {
            // Worker rows go before the entry, in one transaction.
            db.delete("NachunternehmerErfassungMitarbeiter", "ID_NachunternehmerErfassung=?", args);
            db.delete("NachunternehmerErfassung", "ID=?", args);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** 1 if the subcontractor entry was sent already (it may no longer be changed), else 0. */
    public int countSentNachunternehmer(int id) {
        return queryInt("SELECT COUNT(*) FROM NachunternehmerErfassung WHERE ID=? AND Status>0", String.valueOf(id));
    }

    /** Whether the day has a subcontractor entry of the contact (of any contact, with contactId null). */
    public boolean hasNachunternehmerOnDate(Date date, Integer contactId) {
        if (contactId == null) {
            return queryInt("SELECT COUNT(*) FROM NachunternehmerErfassung WHERE substr(ErfassungDate,1,10)=?", day(date)) > 0;
        }
        return queryInt("SELECT COUNT(*) FROM NachunternehmerErfassung WHERE substr(ErfassungDate,1,10)=? AND ID_Kontakt=?",
                day(date), String.valueOf(contactId)) > 0;
    }

    /**
     * A cost center that is not (or no longer active) in the master data: the container entry of that number
     * (Kostenstelle_Container), else a placeholder named by its number, so that a screen can still show the records booked on it.
     */
    public CostCenter findCostCenterOrDefault(int id) {
        Cursor cursor = null;
        try {
            cursor = query("SELECT Bezeichnung, Kostenstellen_Art FROM Kostenstelle_Container WHERE ID_Kostenstelle_Container=? LIMIT 1",
                    String.valueOf(id));
            if (cursor.moveToFirst()) {
                // A container entry is preferred over the master data.
                return new CostCenter(id, cursor.getString(1), cursor.getString(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        CostCenter found = getCostCenter(id);
        // Last resort: kind "???" with the number as its name, so 4711 is named "4711".
        return found != null ? found : new CostCenter(id, "???", String.valueOf(id));
    }

    /** The kinds of service (Leistungsarten) with the given ids: _id, Bezeichnung, LeistungsArtNr. */
    public Cursor getLeistungenCursor(ArrayList<Integer> ids) {
        return query("SELECT ID_Leistungsart AS _id, Bezeichnung, LeistungsArtNr FROM Leistungsarten WHERE ID_Leistungsart IN (" + idList(ids) + ")"
                + (state.AppState.getSettings().isSortByNumber() ? " ORDER BY LeistungsArtNr" : " ORDER BY Bezeichnung COLLATE NOCASE"));
    }

    /** The units (Mengeneinheiten) to choose from: _id, Mengeneinheit. */
    public Cursor getUnitsCursor() {
        return query("SELECT ID AS _id, Mengeneinheit FROM Mengeneinheiten ORDER BY Mengeneinheit COLLATE NOCASE");
    }

    /**
     * The bill of quantities (ID_LV) a site's positions belong to when the site has one LV: the lowest ID_LV of its
     * loaded positions (else of its LVs in Bauvorhaben_LV); 0 if nothing is loaded.
     */
    public int getLvId(int siteId) {
        String site = String.valueOf(siteId);
        // ifnull falls back to Bauvorhaben_LV only when no position of the site is loaded.
        // queryInt turns a missing LV into 0.
        return queryInt("SELECT ifnull((SELECT MIN(ID_LV) FROM Leistungverzeichnis WHERE ID_Kostenstelle=?),"
                + " (SELECT MIN(ID_LV) FROM Bauvorhaben_LV WHERE ID_Kostenstelle_Bauvorhaben=?))", site, site);
    }

    /**
     * The bills of quantities (Bauvorhaben_LV) of a site, of all sites with siteId 0:
     * _id (ID_LV), Bezeichnung (of the site), ID_Kostenstelle_Bauvorhaben, Beschreibung.
     */
    public Cursor queryBauvorhabenCursor(int siteId) {
        // The LEFT JOIN keeps LVs whose site is not synced; they get an empty name. siteId is an
        // int put into the SQL.
        return query("SELECT l.ID_LV AS _id, ifnull(b.Bezeichnung, '') AS Bezeichnung, l.ID_Kostenstelle_Bauvorhaben, l.Beschreibung"
                + " FROM Bauvorhaben_LV l LEFT JOIN Bauvorhaben b ON b.ID_Kostenstelle=l.ID_Kostenstelle_Bauvorhaben"
                + (siteId > 0 ? " WHERE l.ID_Kostenstelle_Bauvorhaben=" + siteId : "")
                + " ORDER BY l.ID_Kostenstelle_Bauvorhaben, l.ID_LV");
    }

    /** The construction sites whose bill of quantities is loaded: _id and all columns of Bauvorhaben. */
    public Cursor getLvBauvorhabenCursor() {
        return query("SELECT ID_Kostenstelle AS _id, * FROM Bauvorhaben WHERE ID_Kostenstelle IN (SELECT ID_Kostenstelle FROM Leistungverzeichnis)"
                + (state.AppState.getSettings().isSortByNumber() ? " ORDER BY ID_Kostenstelle" : " ORDER BY Bezeichnung COLLATE NOCASE"));
    }

    /** The number of construction sites whose bill of quantities is loaded. */
    public int getLoadedLvCount() {
        return queryInt("SELECT COUNT(DISTINCT ID_Kostenstelle) FROM Leistungverzeichnis");
    }

    /**
     * The chosen positions (by PosNr_Gesamt) of a site, from its bill of quantities and its additions recorded on site
     * (LeistungLV_Nachtraege): _id, PosNr_Gesamt, Bezeichnung, ID_LV.
     *
     * @param lvId only the positions of this LV; 0 for the positions of every LV
     */
    public Cursor queryLeistungen(ArrayList<de.bravonor.customclass.SelectedLVPosition> selected, int siteId, int lvId) {
        ArrayList<String> labels = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (de.bravonor.customclass.SelectedLVPosition position : selected) {
            // An lvId of 0 or less takes positions of every LV.
            if (lvId > 0 && position.position != lvId) continue;
            if (in.length() > 0) in.append(',');
            in.append('?');
            labels.add(position.label);
        }
        // With no position, IN (NULL) matches nothing but keeps the SQL valid.
        if (in.length() == 0) {
            in.append("NULL");
        }
        String lvFilter = lvId > 0 ? " AND ID_LV=" + lvId : "";
        // The labels are bound twice, once for each half of the UNION ALL. Site and LV are ints
        // put straight into the SQL.
        ArrayList<String> args = new ArrayList<>(labels);
        args.addAll(labels);
        // Additions get a negative _id to set them apart from positions.
        return query("SELECT ID AS _id, PosNr_Gesamt, Bezeichnung, ID_LV FROM Leistungverzeichnis WHERE ID_Kostenstelle=" + siteId + lvFilter
                + " AND PosNr_Gesamt IN (" + in + ") UNION ALL SELECT -ID AS _id, PosNr_Gesamt, Bezeichnung, ID_LV FROM LeistungLV_Nachtraege"
                + " WHERE ID_Kostenstelle=" + siteId + lvFilter + " AND PosNr_Gesamt IN (" + in + ") ORDER BY PosNr_Gesamt",
                args.toArray(new String[0]));
    }

    /**
     * A position of the bill of quantities by its ID, with its statistics: minValue = Summe_Menge (quantity recorded so far),
     * maxValue = Summe_Stunden (hours recorded so far), totalAmount = Kalk_MA_Stunden (calculated hours); null if there is none.
     */
    public Voucher getLvPosition(int id) {
        Voucher voucher = readVoucher("SELECT " + VOUCHER_COLUMNS + " FROM Leistungverzeichnis WHERE ID=?", String.valueOf(id));
        if (voucher != null) {
            Cursor cursor = null;
            try {
                // The statistics are read with a second query because VOUCHER_COLUMNS does not
                // hold them.
                cursor = query("SELECT Summe_Menge, Summe_Stunden, Kalk_MA_Stunden FROM Leistungverzeichnis WHERE ID=?", String.valueOf(id));
                if (cursor.moveToFirst()) {
                    voucher.minValue = cursor.getDouble(0);
                    voucher.maxValue = cursor.getDouble(1);
                    voucher.totalAmount = cursor.getDouble(2);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return voucher;
    }

    /**
     * The hours (MA_Stunden) and quantities (Menge) recorded on the device for a position that the server's
     * statistics do not hold yet: {hours, quantity} of the entries with Status up to maxStatus (0: not sent).
     */
    public double[] getPendingSums(String positionNumber, int lvId, int maxStatus) {
        Cursor cursor = null;
        try {
            // ifnull turns sums over no rows into 0. An lvId of 0 or less counts every LV.
            cursor = query("SELECT ifnull(SUM(MA_Stunden),0), ifnull(SUM(Menge),0) FROM Leistungserfassung_LV WHERE PosNr_Gesamt=?"
                    + (lvId > 0 ? " AND ID_LV=" + lvId : "") + " AND Status<=?", positionNumber, String.valueOf(maxStatus));
            if (cursor.moveToFirst()) {
                return new double[]{cursor.getDouble(0), cursor.getDouble(1)};
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return new double[]{0.0, 0.0};
    }

    /** A bill of quantities of a site (see {@link #getCatalogEntry}); the standard LV (level lvId) if it is not loaded. */
    public app.model2.CatalogEntry findCatalogEntry(int lvId) {
        app.model2.CatalogEntry entry = getCatalogEntry(lvId);
        // Never null: an LV that is not loaded gives an entry with only its level set.
        if (entry == null) {
            entry = new app.model2.CatalogEntry();
            entry.level = lvId;
        }
        return entry;
    }

    /** Deletes a loaded bill of quantities (Bauvorhaben_LV) with its positions; true if something was deleted. */
    public boolean deleteCatalogEntry(app.model2.CatalogEntry entry) {
        SQLiteDatabase db = database.getWritableDatabase();
        String[] args = {String.valueOf(entry.level)};
        db.beginTransaction();
        try {
            int deleted = db.delete("Leistungverzeichnis", "ID_LV=?", args);
            deleted += db.delete("Bauvorhaben_LV", "ID_LV=?", args);
            db.setTransactionSuccessful();
            // Rows of both tables are counted, so an LV entry without positions also gives true.
            return deleted > 0;
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the loaded bill of quantities of a site (its positions and its Bauvorhaben_LV entries); true if something was deleted. */
    public boolean deleteBauvorhabenLv(int siteId) {
        SQLiteDatabase db = database.getWritableDatabase();
        String[] args = {String.valueOf(siteId)};
        db.beginTransaction();
        try {
            int deleted = db.delete("Leistungverzeichnis", "ID_Kostenstelle=?", args);
            deleted += db.delete("Bauvorhaben_LV", "ID_Kostenstelle_Bauvorhaben=?", args);
            db.setTransactionSuccessful();
            return deleted > 0;
        } finally {
            db.endTransaction();
        }
    }

    /** The hours of the BAS services (Leistungserfassung_BAS) of a time recording. */
    public double sumHoursFor(int recordId) {
        return queryDouble("SELECT SUM(Stunden) FROM Leistungserfassung_BAS WHERE ID_StundenErfassung=?", String.valueOf(recordId));
    }

    /** The device user's time recording of a day; a record with id -1 if there is none. */
    public app.model2.TimesheetRecord getTimeEntryForDate(Date date) {
        app.model2.TimesheetRecord record = getEntryByDate(date);
        // Never null: when there is no recording, one with id -1 and the asked date is returned.
        return record != null ? record : new app.model2.TimesheetRecord(-1, date, 0, 0, 0, (String) null);
    }

    /** The material delivery notes (MaterialerfassungLieferschein) of a day: 0 _id, 1 ID_Kostenstelle (receiving cost center). */
    public Cursor queryDayCostCenters(Date date) {
        return query("SELECT ID AS _id, ID_Kostenstelle FROM MaterialerfassungLieferschein WHERE substr(LieferDate,1,10)=? ORDER BY ID", day(date));
    }

    /** The material delivery notes of a day to a cost center (id, date, send state, number of positions). */
    public ArrayList<app.model2.TimesheetRecord> queryMaterialRecords(Date date, int costCenterId) {
        // The number of positions takes the place of the employee count in the TimesheetRecord
        // layout.
        return readTimesheetDays("SELECT l.ID, l.LieferDate, l.Status, (SELECT COUNT(*) FROM Materialerfassung m WHERE m.ID_Lieferschein=l.ID)"
                + " FROM MaterialerfassungLieferschein l WHERE substr(l.LieferDate,1,10)=? AND l.ID_Kostenstelle=? ORDER BY l.ID",
                day(date), String.valueOf(costCenterId));
    }

    /** The subcontractor entries (NachunternehmerErfassung) of a day on a site (id, date, send state, number of worker rows). */
    public ArrayList<app.model2.TimesheetRecord> queryNachunternehmerRecords(Date date, int costCenterId) {
        return readTimesheetDays("SELECT n.ID, n.ErfassungDate, n.Status, (SELECT COUNT(*) FROM NachunternehmerErfassungMitarbeiter w"
                + " WHERE w.ID_NachunternehmerErfassung=n.ID) FROM NachunternehmerErfassung n WHERE substr(n.ErfassungDate,1,10)=? AND n.ID_Kostenstelle=?"
                + " ORDER BY n.ID", day(date), String.valueOf(costCenterId));
    }

    /** The months with time recordings, oldest first, and always the current month (for a month report). */
    public ArrayList<app.model.DateItem> getMonths() {
        ArrayList<app.model.DateItem> months = new ArrayList<>();
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Calendar months are 0-based, hence + 1. The zero-padded "yyyy-MM" text sorts like the
        // dates, so <= leaves out later months.
        String current = String.format(Locale.ROOT, "%04d-%02d", now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        boolean hasCurrent = false;
        Cursor cursor = null;
        try {
            cursor = query("SELECT DISTINCT substr(VoreinstellungDatum,1,7) AS Monat FROM Stundenerfassung WHERE VoreinstellungDatum IS NOT NULL"
                    + " AND substr(VoreinstellungDatum,1,7)<=? ORDER BY 1", current);
            while (cursor.moveToNext()) {
                String month = cursor.getString(0);
                try {
                    // Year and month are read from characters 0–3 and 5–6 of "yyyy-MM".
                    months.add(new app.model.DateItem(Integer.parseInt(month.substring(0, 4)), Integer.parseInt(month.substring(5, 7))));
                    hasCurrent |= month.equals(current);
                } catch (RuntimeException e) {
                    // a date that is no "yyyy-MM" is left out
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // Every listed month is before the current one, so appending it keeps the order oldest
        // first.
        if (!hasCurrent) {
            months.add(new app.model.DateItem(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1));
        }
        return months;
    }

    /** The employees with hours recorded in a month (month 1 = January). */
    public ArrayList<Employee> getEmployees(int year, int month) {
        ArrayList<Employee> employees = new ArrayList<>();
        // Joining Mitarbeiter leaves out ids no longer in the master data. The month text is
        // zero-padded, so month 3 gives "-03".
        for (Integer id : queryIds("SELECT DISTINCT m.ID_Mitarbeiter FROM Stundenerfassung_Mitarbeiter m INNER JOIN Stundenerfassung s ON m.ID_Erfassung=s.ID"
                + " INNER JOIN Mitarbeiter p ON p.ID_PersonalNr=m.ID_Mitarbeiter WHERE substr(s.VoreinstellungDatum,1,7)=?"
                + (state.AppState.getSettings().isSortMitarbeiterByNumber() ? " ORDER BY p.ID_PersonalNr" : " ORDER BY p.Name COLLATE NOCASE, p.Vorname COLLATE NOCASE"),
                String.format(Locale.ROOT, "%04d-%02d", year, month))) {
            Employee employee = getEmployee(id);
            if (employee != null) {
                employees.add(employee);
            }
        }
        return employees;
    }

    /** The employees planned (Planung) for a site on a day ("yyyy-MM-dd"). */
    public ArrayList<Integer> getPlannedEmployeeIds(String day, int siteId) {
        // The day is compared with the first ten characters of the stored date.
        return queryIds("SELECT DISTINCT m.ID_Mitarbeiter FROM Planung_Mitarbeiter m INNER JOIN Planung p ON m.ID_Erfassung=p.ID"
                + " INNER JOIN Planung_MitarbeiterData d ON d.ID_Stundenerfassung_Mitarbeiter=m.ID"
                + " WHERE substr(p.VoreinstellungDatum,1,10)=? AND d.ID_Kostenstelle=? ORDER BY m.ID_Mitarbeiter", day, String.valueOf(siteId));
    }

    /**
     * The employees of a registration (Anmeldung) at a site: with sameDay those registered on the day ("yyyy-MM-dd"),
     * else those of the site's last registration before the day.
     */
    public ArrayList<Integer> getRegisteredEmployeeIds(int siteId, String day, boolean sameDay) {
        // Both variants bind the site and then the day, so one argument list serves both. The
        // second takes only the latest registration before the day (LIMIT 1 inside IN).
        String registration = sameDay
                ? "SELECT ID FROM Anmeldung WHERE ID_Kostenstelle_Bauvorhaben=? AND substr(Datum,1,10)=?"
                : "SELECT ID FROM Anmeldung WHERE ID_Kostenstelle_Bauvorhaben=? AND substr(Datum,1,10)<? ORDER BY Datum DESC, ID DESC LIMIT 1";
        return queryIds("SELECT DISTINCT ID_Mitarbeiter FROM AnmeldungMitarbeiter WHERE ID_Anmeldung IN (" + registration + ") ORDER BY ID_Mitarbeiter",
                String.valueOf(siteId), day);
    }

    /** The construction sites (Bauvorhaben) as cost centers, sorted by number or name as set (delivery cost center of an order). */
    public ArrayList<CostCenter> getSiteList() {
        ArrayList<CostCenter> sites = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Column 0 is _id, the site number. Each site is then read in full.
            cursor = getBauvorhabenCursor(null);
            while (cursor.moveToNext()) {
                Building site = getBuilding(cursor.getInt(0));
                if (site != null) {
                    sites.add(site);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return sites;
    }

    /** The material order (Bestellung) still being put together (not ordered, not sent): its ID, 0 if there is none. */
    public int getOpenOrderId() {
        // With no open order, MAX gives NULL, which is read as 0.
        return queryInt("SELECT MAX(ID) FROM Bestellung WHERE BestellStatus=0 AND Status=0");
    }

    /** The IDs of the material orders (Bestellung) for the order history, the newest first. */
    public Integer[] getOrderIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Newest date first; on the same date, the higher ID first.
            cursor = query("SELECT ID FROM Bestellung ORDER BY Datum DESC, ID DESC");
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids.toArray(new Integer[0]);
    }

    /**
     * The days with material delivery notes (MaterialerfassungLieferschein) from start (included) to end (excluded):
     * 0 _id (the day's first note), 1 Datum, 2 Status (highest), 3 Typ (0), 4 Anzahl (notes).
     */
    public Cursor queryDeliveryNoteDays(Date start, Date end) {
        // Same layout as queryDeviceChangeDays. MaterialWeekAdapter marks its days from this
        // cursor.
        return query("SELECT MIN(ID) AS _id, substr(LieferDate,1,10) AS Datum, MAX(Status) AS Status, 0 AS Typ, COUNT(*) AS Anzahl"
                + " FROM MaterialerfassungLieferschein WHERE substr(LieferDate,1,10)>=? AND substr(LieferDate,1,10)<?"
                + " GROUP BY substr(LieferDate,1,10) ORDER BY Datum", day(start), day(end));
    }

    /** Deletes a material delivery note that is not sent yet, with its positions; true if it was deleted. */
    public boolean deleteDeliveryNote(int id) {
        SQLiteDatabase db = database.getWritableDatabase();
        String[] args = {String.valueOf(id)};
        // A sent note is not deleted: the result is false, and MaterialWeekAdapter only logs it.
        if (queryInt("SELECT COUNT(*) FROM MaterialerfassungLieferschein WHERE ID=? AND Status<=0", args) == 0) {
            return false;
        }
        db.beginTransaction();
        try {
            // Positions go before the note, in one transaction.
            db.delete("Materialerfassung", "ID_Lieferschein=?", args);
            db.delete("MaterialerfassungLieferschein", "ID=?", args);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** The documentation areas (DokumentationsBereich): _id, Bereich. */
    public Cursor getAreaCursor() {
        return query("SELECT ID AS _id, Bereich FROM DokumentationsBereich ORDER BY Bereich COLLATE NOCASE");
    }

    /** A photo (Fotos) by its local ID; null if there is none. */
    public app.model2.PhotoRecord getPhotoById(int id) {
        Cursor cursor = null;
        try {
            cursor = query("SELECT ID, ID_Fotodokumentation, FilePath, FileSize, Status, FilteType, Orientation,"
                    + " Latitude, Longitude, DateTaken, RecordDate, FotoWidth, FotoHight, TumbnailWidth, TumbnalHight, ID_Server, Tumbnail"
                    + " FROM Fotos WHERE ID=?", String.valueOf(id));
            if (cursor.moveToFirst()) {
                app.model2.PhotoRecord photo = new app.model2.PhotoRecord(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getFloat(7), cursor.getFloat(8),
                        cursor.getString(9), cursor.getString(10));
                photo.pageNumber = cursor.getInt(11);
                photo.orderIndex = cursor.getInt(12);
                photo.width = cursor.getInt(13);
                photo.height = cursor.getInt(14);
                photo.quality = cursor.getInt(15);
                photo.imageData = cursor.getBlob(16);
                return photo;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** Stores an edited photo's file data, orientation and thumbnail with its local record (a photo not saved yet is skipped). */
    public void updatePhoto(app.model2.PhotoRecord photo) {
        // A record whose vehicleId (its row ID here) is 0 or less is not stored yet and is
        // skipped.
        if (photo == null || photo.vehicleId <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("FilePath", photo.plate);
        values.put("FileSize", photo.rows);
        values.put("Orientation", photo.status);
        values.put("FotoWidth", photo.pageNumber);
        values.put("FotoHight", photo.orderIndex);
        values.put("Tumbnail", photo.imageData);
        values.put("TumbnailWidth", photo.width);
        values.put("TumbnalHight", photo.height);
        database.getWritableDatabase().update("Fotos", values, "ID=?", new String[]{String.valueOf(photo.vehicleId)});
    }

    /** The cost centers that have photo documentations (the list filter), by number. */
    public ArrayList<CostCenter> getPhotoCostCenters() {
        ArrayList<CostCenter> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // An id of 0 or less means no cost center and is left out. Numbers for which
            // getCostCenter finds nothing are dropped.
            cursor = query("SELECT DISTINCT ID_Kostenstelle FROM Fotodokumentation WHERE ID_Kostenstelle>0 ORDER BY ID_Kostenstelle");
            while (cursor.moveToNext()) {
                CostCenter costCenter = getCostCenter(cursor.getInt(0));
                if (costCenter != null) {
                    result.add(costCenter);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /** The number of photo documentations recorded on this device (by the device user or without recorder). */
    public int getFotodokumentationCount() {
        return queryInt("SELECT COUNT(*) FROM Fotodokumentation WHERE ID_Erfasser=0 OR ID_Erfasser=?",
                String.valueOf(state.AppState.getSettings().getEmployeeId()));
    }

    /**
     * The photo documentations on the server (ID_Server set) recorded from one day to another (both included), the newest
     * first; only those of a cost center (costCenterId > 0) and of some areas (a non-empty list).
     */
    public ArrayList<Integer> queryPhotoDocumentationIds(int costCenterId, Date from, Date to, ArrayList<Integer> areaIds) {
        // Both bounds are included here, unlike the week queries, which exclude the end. Only
        // documentations known to the server (ID_Server above 0) are listed.
        StringBuilder sql = new StringBuilder("SELECT ID FROM Fotodokumentation WHERE ID_Server>0"
                + " AND substr(ErfassungDate,1,10)>=? AND substr(ErfassungDate,1,10)<=?");
        if (costCenterId > 0) {
            sql.append(" AND ID_Kostenstelle=").append(costCenterId);
        }
        if (areaIds != null && !areaIds.isEmpty()) {
            sql.append(" AND ID_Bereich IN (").append(idList(areaIds)).append(")");
        }
        sql.append(" ORDER BY ErfassungDate DESC, ID DESC");
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query(sql.toString(), day(from), day(to));
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    /** The time recording (Stundenerfassung) of a recorder on a day; -1 if there is none. */
    public int findRecordIdForDay(Date day, int employeeId) {
        Cursor cursor = null;
        try {
            // If the recorder has several recordings that day, the lowest ID wins.
            cursor = query("SELECT ID FROM Stundenerfassung WHERE substr(VoreinstellungDatum,1,10)=? AND ErfasserId=? ORDER BY ID LIMIT 1",
                    day(day), String.valueOf(employeeId));
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The weather conditions (WetterBedingungen) for a spinner: _id, BedingungText. */
    public Cursor getWeatherConditions() {
        return query("SELECT Id AS _id, BedingungText FROM WetterBedingungen ORDER BY Id");
    }

    /** The devices (Geraete) with the given numbers: _id, GeraeteBezeichnung, IsContainer. */
    public Cursor getDevicesCursor(ArrayList<Integer> ids) {
        return query("SELECT ID_Kostenstelle AS _id, Bezeichnung AS GeraeteBezeichnung, IsContainer FROM Geraete WHERE ID_Kostenstelle IN ("
                + idList(ids) + ")" + (state.AppState.getSettings().isSortGeraetByNumber() ? " ORDER BY ID_Kostenstelle"
                : " ORDER BY GeraeteBezeichnung COLLATE NOCASE"));
    }

    /** The orders (Stundenerfassung_Auftraege) of the device user's time recordings of a day, by start time. */
    public ValueList<app.model2.Activity2> findActivities(Date day) {
        ValueList<app.model2.Activity2> orders = new ValueList<app.model2.Activity2>(null);
        Cursor cursor = null;
        try {
            // Only the device user's recordings of the day are used, in start-time order.
            cursor = query("SELECT a.ID, a.ID_Stundenerfassung, a.Status, a.ID_Kostenstelle, a.ID_SWGrund, a.ID_StundenArt, a.BeginnStd, a.BeginnMin,"
                    + " a.EndeStd, a.EndeMin, a.RecordDate, a.ServerID, a.GuidID FROM Stundenerfassung_Auftraege a"
                    + " INNER JOIN Stundenerfassung s ON a.ID_Stundenerfassung=s.ID WHERE substr(s.VoreinstellungDatum,1,10)=? AND s.ErfasserId=?"
                    + " ORDER BY a.BeginnStd, a.BeginnMin", day(day), String.valueOf(state.AppState.getSettings().getEmployeeId()));
            while (cursor.moveToNext()) {
                orders.add(new app.model2.Activity2(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4),
                        cursor.getString(5), new TimeOfDay(cursor.getInt(6), cursor.getInt(7)), new TimeOfDay(cursor.getInt(8), cursor.getInt(9)),
                        AppUtils.parseDate(cursor.getString(10)), cursor.getInt(11), GuidConverter.fromBytes(cursor.getBlob(12))));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return orders;
    }

    /** Whether a day has time recordings (any recorder) other than the given one. */
    public boolean hasOtherShift(Date day, int recordId) {
        // A recording by any recorder counts.
        return count("SELECT COUNT(*) FROM Stundenerfassung WHERE substr(VoreinstellungDatum,1,10)=? AND ID<>?", day(day),
                String.valueOf(recordId)) > 0;
    }

    /**
     * Callers prepend the two time columns and append the order. The placeholders are the day, the
     * recording to leave out, and the employee.
     */
    private static final String OTHER_EMPLOYEE_BLOCKS = " FROM Stundenerfassung_MitarbeiterData d"
            + " INNER JOIN Stundenerfassung_Mitarbeiter m ON d.ID_Stundenerfassung_Mitarbeiter=m.ID INNER JOIN Stundenerfassung s ON m.ID_Erfassung=s.ID"
            + " WHERE substr(s.VoreinstellungDatum,1,10)=? AND s.ID<>? AND m.ID_Mitarbeiter=?";

    /**
     * Same as OTHER_EMPLOYEE_BLOCKS, for a device: the day, the recording to leave out, and the
     * device.
     */
    private static final String OTHER_DEVICE_BLOCKS = " FROM Stundenerfassung_GeraeteData d"
            + " INNER JOIN Stundenerfassung_Geraet g ON d.ID_Erfassung_Geraet=g.ID INNER JOIN Stundenerfassung s ON g.ID_Erfassung=s.ID"
            + " WHERE substr(s.VoreinstellungDatum,1,10)=? AND s.ID<>? AND g.ID_Geraet=?";

    /**
     * Hours are read from column 0 and minutes from column 1. No row gives null.
     */
    private TimeOfDay queryTime(String sql, String... args) {
        Cursor cursor = null;
        try {
            cursor = query(sql, args);
            return cursor.moveToFirst() && !cursor.isNull(0) ? new TimeOfDay(cursor.getInt(0), cursor.getInt(1)) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** The earliest start of an employee's blocks in the other time recordings of a day; null if there are none. */
    public TimeOfDay findMinTime(Date day, int recordId, int employeeId) {
        return queryTime("SELECT d.BeginnStd, d.BeginnMin" + OTHER_EMPLOYEE_BLOCKS + " ORDER BY d.BeginnStd, d.BeginnMin LIMIT 1",
                day(day), String.valueOf(recordId), String.valueOf(employeeId));
    }

    /** The latest end of an employee's blocks in the other time recordings of a day; null if there are none. */
    public TimeOfDay findMaxTime(Date day, int recordId, int employeeId) {
        return queryTime("SELECT d.EndeStd, d.EndeMin" + OTHER_EMPLOYEE_BLOCKS + " ORDER BY d.EndeStd DESC, d.EndeMin DESC LIMIT 1",
                day(day), String.valueOf(recordId), String.valueOf(employeeId));
    }

    /** The earliest start of a device's blocks in the other time recordings of a day; null if there are none. */
    public TimeOfDay getShiftStart(Date day, int recordId, int deviceId) {
        return queryTime("SELECT d.BeginnStd, d.BeginnMin" + OTHER_DEVICE_BLOCKS + " ORDER BY d.BeginnStd, d.BeginnMin LIMIT 1",
                day(day), String.valueOf(recordId), String.valueOf(deviceId));
    }

    /** The latest end of a device's blocks in the other time recordings of a day; null if there are none. */
    public TimeOfDay getShiftEnd(Date day, int recordId, int deviceId) {
        return queryTime("SELECT d.EndeStd, d.EndeMin" + OTHER_DEVICE_BLOCKS + " ORDER BY d.EndeStd DESC, d.EndeMin DESC LIMIT 1",
                day(day), String.valueOf(recordId), String.valueOf(deviceId));
    }

    /**
     * When an employee's work of a day ended: the day and the end of the employee's latest block that day (a block ending
     * before it starts ends on the following day); null if the employee has no block that day.
     */
    public Date findPreviousEnd(Date day, int employeeId) {
        Cursor cursor = null;
        try {
            cursor = query("SELECT d.BeginnStd, d.BeginnMin, d.EndeStd, d.EndeMin FROM Stundenerfassung_MitarbeiterData d"
                    + " INNER JOIN Stundenerfassung_Mitarbeiter m ON d.ID_Stundenerfassung_Mitarbeiter=m.ID INNER JOIN Stundenerfassung s ON m.ID_Erfassung=s.ID"
                    + " WHERE substr(s.VoreinstellungDatum,1,10)=? AND m.ID_Mitarbeiter=?", day(day), String.valueOf(employeeId));
            Date latest = null;
            while (cursor.moveToNext()) {
                java.util.Calendar end = java.util.Calendar.getInstance();
                // The end time is set on the asked day, in the default time zone.
                end.setTime(day);
                end.set(java.util.Calendar.HOUR_OF_DAY, cursor.getInt(2));
                end.set(java.util.Calendar.MINUTE, cursor.getInt(3));
                end.set(java.util.Calendar.SECOND, 0);
                end.set(java.util.Calendar.MILLISECOND, 0);
                // A block whose end is before its start runs past midnight: 22:00–06:00 ends at
                // 06:00 the next day.
                if (cursor.getInt(2) * 60 + cursor.getInt(3) < cursor.getInt(0) * 60 + cursor.getInt(1)) {
                    end.add(java.util.Calendar.DAY_OF_YEAR, 1);
                }
                // The latest end over all blocks is kept, and it may fall on the next day.
                if (latest == null || end.getTime().after(latest)) {
                    latest = end.getTime();
                }
            }
            return latest;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * An open release is unsent (Status 0) with a non-empty Freimeldung. Callers add the site
     * condition, so the bound order is device, recorder, site.
     */
    private static final String OPEN_RELEASE = "SELECT ID FROM GeraeteMeldungen WHERE ID_Kostenstelle_Geraet=? AND ErfasserId=? AND Status=0"
            + " AND Freimeldung IS NOT NULL AND Freimeldung<>''";

    /** A not yet sent release (Freimeldung) of a device by a recorder on another construction site; 0 if there is none. */
    public int findOpenGeraeteMeldung(int deviceId, int employeeId, int siteId) {
        // Only releases on a site other than siteId count, and the newest wins.
        return queryInt(OPEN_RELEASE + " AND ID_Kostenstelle_Bauvorhaben<>? ORDER BY ID DESC LIMIT 1", String.valueOf(deviceId),
                String.valueOf(employeeId), String.valueOf(siteId));
    }

    /** The not yet sent release (Freimeldung) of a device by a recorder on a construction site; 0 if there is none. */
    public int findGeraeteMeldung(int deviceId, int employeeId, int siteId) {
        return queryInt(OPEN_RELEASE + " AND ID_Kostenstelle_Bauvorhaben=? ORDER BY ID DESC LIMIT 1", String.valueOf(deviceId),
                String.valueOf(employeeId), String.valueOf(siteId));
    }

    /** Deletes a device report (GeraeteMeldungen). */
    public boolean deleteGeraeteMeldung(int id) {
        return database.getWritableDatabase().delete("GeraeteMeldungen", "ID=?", new String[]{String.valueOf(id)}) > 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Device menu, device reports, transfers and settings lists (geraetemenue, geraeteerfassung, settings).

    /** The devices (Geraete) with the given ids: _id, GeraeteBezeichnung, IsContainer, ID_Kostenstelle_ext. */
    public Cursor queryDevices(ArrayList<Integer> ids) {
        return query("SELECT ID_Kostenstelle AS _id, Bezeichnung AS GeraeteBezeichnung, IsContainer, ID_Kostenstelle_ext FROM Geraete"
                + " WHERE ID_Kostenstelle IN (" + idList(ids) + ")"
                + (state.AppState.getSettings().isSortGeraetByNumber() ? " ORDER BY ID_Kostenstelle" : " ORDER BY GeraeteBezeichnung COLLATE NOCASE"));
    }

    /** The vehicles (Fahrzeuge) with the given ids: _id, FahrzeugBezeichnung, IsContainer, ID_Kostenstelle_ext. */
    public Cursor getFahrzeugeCursor(ArrayList<Integer> ids) {
        return query("SELECT ID_Kostenstelle AS _id, Bezeichnung AS FahrzeugBezeichnung, IsContainer, ID_Kostenstelle_ext FROM Fahrzeuge"
                + " WHERE ID_Kostenstelle IN (" + idList(ids) + ")"
                + (state.AppState.getSettings().isSortGeraetByNumber() ? " ORDER BY ID_Kostenstelle" : " ORDER BY FahrzeugBezeichnung COLLATE NOCASE"));
    }

    /** The construction sites (Bauvorhaben) with the given ids, all of them for null. */
    public ValueList<Building> getKostenstellen(ArrayList<Integer> ids) {
        ValueList<Building> sites = new ValueList<Building>(this);
        Cursor cursor = null;
        try {
            // Null gives all sites, while an empty list gives IN (-1) and so none.
            cursor = query("SELECT ID_Kostenstelle FROM Bauvorhaben" + (ids == null ? "" : " WHERE ID_Kostenstelle IN (" + idList(ids) + ")")
                    + " ORDER BY ID_Kostenstelle");
            while (cursor.moveToNext()) {
                Building site = getBuilding(cursor.getInt(0));
                if (site != null) {
                    sites.add(site);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return sites;
    }

    /** The container entry (Kostenstelle_Container) that holds a device or vehicle; null if it is in no container. */
    public ProjectRef getKostenstelleContainer(int refId) {
        Cursor cursor = null;
        try {
            // If the ref is listed in several containers, the newest entry wins.
            cursor = query("SELECT ID_Kostenstelle_Container, ID_Kostenstelle_Ref, Bezeichnung, Kostenstellen_Art, Mode, Mobilerfassbar"
                    + " FROM Kostenstelle_Container WHERE ID_Kostenstelle_Ref=? ORDER BY ID DESC", String.valueOf(refId));
            if (cursor.moveToFirst()) {
                return new ProjectRef(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getInt(5) != 0, true);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** Renames a device (Geraete) or vehicle (Fahrzeuge), also in the container lists. */
    public void updateKostenstelleBezeichnung(int id, String name, boolean isDevice) {
        ContentValues values = new ContentValues();
        values.put("Bezeichnung", name);
        String[] args = {String.valueOf(id)};
        database.getWritableDatabase().update(isDevice ? "Geraete" : "Fahrzeuge", values, "ID_Kostenstelle=?", args);
        // Container rows that list this cost center get the same name.
        database.getWritableDatabase().update("Kostenstelle_Container", values, "ID_Kostenstelle_Ref=?", args);
    }

    /** The characteristic groups (MerkmalGruppe): _id (0), Bezeichnung (1). */
    public Cursor getMeasurementCursor() {
        return query("SELECT ID AS _id, Bezeichnung FROM MerkmalGruppe ORDER BY Bezeichnung COLLATE NOCASE");
    }

    /**
     * The qualifications (Qualifikation) of a characteristic group for an area (Bereich, 1 = devices) as the sync
     * stored them. The names are kept in the language of the last sync, so the language needs no filter here.
     */
    public ValueList<app.model2.RecordDetails> loadValueList(int groupId, int area, String language) {
        ValueList<app.model2.RecordDetails> list = new ValueList<app.model2.RecordDetails>(null);
        Cursor cursor = null;
        try {
            // CAST makes Bereich compare as a number, so a "1" stored as text matches area 1.
            cursor = query("SELECT ID_Qualifikation, Nummer, ID_QualifikationGruppe, Bezeichnung, Gueltigkeit_Monate, Zusatzinfo,"
                    + " DokumentErwartet, ErinnerungTageVorAblauf, Erinnerung, SichtbarPolierApp, Q_Typ, Bereich, ContentType FROM Qualifikation"
                    + " WHERE ID_QualifikationGruppe=? AND CAST(Bereich AS INTEGER)=? ORDER BY Bezeichnung COLLATE NOCASE",
                    String.valueOf(groupId), String.valueOf(area));
            while (cursor.moveToNext()) {
                app.model2.RecordDetails q = new app.model2.RecordDetails();
                q.kind = cursor.getInt(0);
                q.sortIndex = cursor.getInt(1);
                q.count = cursor.getInt(2);
                q.label = cursor.getString(3);
                q.positionId = cursor.getInt(4);
                q.text = cursor.getString(5);
                q.flagged = cursor.getInt(6) != 0;
                q.level = cursor.getInt(7);
                q.locked = cursor.getInt(8) != 0;
                q.first = cursor.getInt(9);
                q.orderId = cursor.getInt(10);
                q.last = cursor.getInt(11);
                q.code = cursor.getString(12);
                list.add(q);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /** Device reports with their device and site, the columns of DeviceCursorAdapter. */
    private static final String DEVICE_REPORT_SELECT = "SELECT m.ID AS _id, m.ID_Kostenstelle_Geraet AS GeraeteID,"
            + " ifnull(g.Bezeichnung,'') AS GeraeteBezeichnung, m.BuchungsArt, m.StartDatum, m.EndDatum, m.Freimeldung,"
            + " m.BleibtaufBaustelle, ifnull(g.ZusatzErfassung,0) AS ZusatzErfassung, m.ZaehlerStart, m.ZaehlerEnd,"
            + " ifnull(b.Ort,'') AS Ort, ifnull(b.Strasse,'') AS Strasse, ifnull(b.Bezeichnung,'') AS BauvorhabenBezeichnung"
            + " FROM GeraeteMeldungen m LEFT JOIN Geraete g ON g.ID_Kostenstelle=m.ID_Kostenstelle_Geraet"
            + " LEFT JOIN Bauvorhaben b ON b.ID_Kostenstelle=m.ID_Kostenstelle_Bauvorhaben";

    /** The devices a recorder booked onto a site and not off again (reports without EndDatum), for the departure. */
    public Cursor queryAbgangDevices(int employeeId) {
        // A NULL EndDatum means booked on and not yet off. The order follows the device sort
        // setting.
        return query(DEVICE_REPORT_SELECT + " WHERE m.EndDatum IS NULL AND m.ErfasserId=?"
                + (state.AppState.getSettings().isSortGeraetByNumber() ? " ORDER BY m.ID_Kostenstelle_Geraet" : " ORDER BY GeraeteBezeichnung COLLATE NOCASE"),
                String.valueOf(employeeId));
    }

    /** The construction sites for a search spinner: _id, ListItem and all columns. */
    public Cursor getBauvorhabenCursor() {
        return query("SELECT ID_Kostenstelle AS _id, Bezeichnung AS ListItem, * FROM Bauvorhaben"
                + (state.AppState.getSettings().isSortByNumber() ? " ORDER BY ID_Kostenstelle" : " ORDER BY Bezeichnung COLLATE NOCASE"));
    }

    /** The devices for a search spinner: _id, ListItem. */
    public Cursor getGeraeteCursor() {
        return query("SELECT ID_Kostenstelle AS _id, Bezeichnung AS ListItem FROM Geraete"
                + (state.AppState.getSettings().isSortGeraetByNumber() ? " ORDER BY ID_Kostenstelle" : " ORDER BY Bezeichnung COLLATE NOCASE"));
    }

    /**
     * The device reports with a date (arrival, departure or release) from start (included) to end (excluded),
     * for one site (filter kind "B") or one device ("G") or all (null).
     *
     * @param minStatus only reports with at least this Status
     */
    public Cursor getHistoryCursor(CostCenter filter, Date start, Date end, int minStatus) {
        String from = day(start);
        String to = day(end);
        // A report counts when its start, end or release day falls in the range. The arguments
        // follow the placeholders: minStatus, then from and to three times, then the cost center.
        String where = " WHERE m.Status>=? AND ((substr(m.StartDatum,1,10)>=? AND substr(m.StartDatum,1,10)<?)"
                + " OR (substr(m.EndDatum,1,10)>=? AND substr(m.EndDatum,1,10)<?)"
                + " OR (substr(m.Freimeldung,1,10)>=? AND substr(m.Freimeldung,1,10)<?))";
        String order = " ORDER BY m.StartDatum, GeraeteBezeichnung COLLATE NOCASE";
        // A filter of any kind other than "B" or "G" lists all reports.
        if (filter != null && "B".equals(filter.kind)) {
            return query(DEVICE_REPORT_SELECT + where + " AND m.ID_Kostenstelle_Bauvorhaben=?" + order,
                    String.valueOf(minStatus), from, to, from, to, from, to, String.valueOf(filter.getId()));
        }
        if (filter != null && "G".equals(filter.kind)) {
            return query(DEVICE_REPORT_SELECT + where + " AND m.ID_Kostenstelle_Geraet=?" + order,
                    String.valueOf(minStatus), from, to, from, to, from, to, String.valueOf(filter.getId()));
        }
        return query(DEVICE_REPORT_SELECT + where + order, String.valueOf(minStatus), from, to, from, to, from, to);
    }

    /** Removes the release (Freimeldung) from a device report. */
    public boolean deleteFreiMeldung(int id) {
        ContentValues values = new ContentValues();
        // Once it is NULL, OPEN_RELEASE no longer finds the report.
        values.putNull("Freimeldung");
        return database.getWritableDatabase().update("GeraeteMeldungen", values, "ID=?", new String[]{String.valueOf(id)}) > 0;
    }

    /** Deletes a device report. */
    public boolean deleteMeldung(int id) {
        return database.getWritableDatabase().delete("GeraeteMeldungen", "ID=?", new String[]{String.valueOf(id)}) > 0;
    }

    /** The newest report of a recorder that still has a device on a site (no EndDatum); 0 if there is none. */
    public int findGeraeteMeldungId(int geraetId, int employeeId) {
        // With no such report, MAX gives NULL, which is read as 0.
        return queryInt("SELECT MAX(ID) FROM GeraeteMeldungen WHERE ID_Kostenstelle_Geraet=? AND ErfasserId=? AND EndDatum IS NULL",
                String.valueOf(geraetId), String.valueOf(employeeId));
    }

    /** Deletes a device transfer (GeraeteTransfer) with its positions. */
    public boolean deleteOrder(int transferId) {
        SQLiteDatabase db = database.getWritableDatabase();
        String[] args = {String.valueOf(transferId)};
        db.beginTransaction();
        try {
            // Positions go before the transfer. The result only tells whether the transfer row was
            // deleted.
            db.delete("GeraeteTransferPosition", "ID_GeraeteTransfer=?", args);
            boolean deleted = db.delete("GeraeteTransfer", "ID=?", args) > 0;
            db.setTransactionSuccessful();
            return deleted;
        } finally {
            db.endTransaction();
        }
    }

    /** The time recording (Stundenerfassung) with a GUID; -1 if there is none. */
    public int findRecordIdByUuid(java.util.UUID uuid) {
        // If the uuid gives no bytes, the result is -1 without a query.
        byte[] bytes = GuidConverter.toBytes(uuid);
        if (bytes == null) {
            return -1;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // SQLite's hex() gives upper-case digits, so the bytes are formatted with %02X to
            // match: byte 0x0A becomes "0A".
            hex.append(String.format(Locale.ROOT, "%02X", b));
        }
        Cursor cursor = null;
        try {
            // If a GUID occurs more than once, the newest record wins.
            cursor = query("SELECT ID FROM Stundenerfassung WHERE hex(GuidID)=? ORDER BY ID DESC LIMIT 1", hex.toString());
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // ---- more members above this line ----
}
