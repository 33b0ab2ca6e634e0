/*
 * Keeps the app's SQLite database at schema version 64 by running SQL script assets, and copies
 * the database file to and from a zip archive in the external cache directory. The helper's
 * onCreate and onUpgrade both hand off to executeScripts inside one transaction, which applies
 * only the scripts newer than the stored version. createBackup and restoreBackup find the database
 * file the same way: through AppUtils for the default name, or by using the stored name as a path.
 * Both close the cached handle before copying. The static name is overwritten by each constructor
 * call, so all instances share the name set last.
 */
package app.data;

import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;

import io.sentry.Sentry;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Serves both as the database open helper and as a dialog click listener, whose click method does
 * nothing.
 */
public class SqliteBackupHelper extends SQLiteOpenHelper implements DialogInterface.OnClickListener {
    /**
     * Cached writable handle, set by openDatabase and cleared by closeDatabase; null means no
     * handle is held.
     */
    private SQLiteDatabase database = null;
    private Context context = null;
    /**
     * Static, so backup and restore in every instance look up the database file by the name from
     * the most recent constructor call.
     */
    private static String dbName = "bau-mobil.db";


    @Override
    public void onClick(DialogInterface dialog, int id) {

    }

    public SqliteBackupHelper(Context context, String databaseName) {
        // The version 64 passed here matches the upper bound in executeScripts; raising one
        // without the other would stop new scripts from running.
        super(context, databaseName, null, 64);
        dbName = databaseName;
        this.context = context;
    }

    /**
     * Runs each asset script under sqlscripts whose version lies in the range above fromVersion
     * and up to 64. For example, fromVersion 60 runs scripts 61 through 64. Order follows the
     * string sort of whole file names, so it matches numeric order only when names share a prefix
     * and use zero-padded versions.
     */
    private void executeScripts(SQLiteDatabase db, int fromVersion)
    {
        String filename = "";
        try  {
            Log.i("bau-mobil", "Update from :" + String.valueOf(fromVersion));
            String[] files = context.getAssets().list("sqlscripts");
            if(files != null) {

                // Arrays.asList wraps the array, so sorting the list also reorders files.
                List<String> list = Arrays.asList(files);
                Collections.sort(list);

                for (String file : list)
                {
                    // the script version is taken from characters 4 to 8 of the file name
                    int version = Integer.parseInt(file.substring(4, 8));
                    if (version <= 64 && version > fromVersion) {
                        StringBuilder buf = new StringBuilder();
                        filename = "sqlscripts/" + file;
                        InputStream json = context.getAssets().open(filename);
                        ByteArrayOutputStream Output = new ByteArrayOutputStream();
                        int j;
                        // read the bytes of the script from the assets
                        try {
                            j = json.read();
                            while (j != -1) {
                                Output.write(j);
                                j = json.read();
                            }
                            json.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // ByteArrayOutputStream.toString decodes the bytes with the platform
                        // default charset.
                        buf.append(Output.toString());
                        Log.i("bau-mobil", "execute scriptfile:" + filename);
                        // Statements in a script are separated by '#' characters, not semicolons.
                        String[] s = buf.toString().split("#");
                        Integer cnt = 0;
                        for (int i = 0; i < s.length; i++) {
                            String stmt = s[i];
                            // Chunks of 15 characters or fewer, such as whitespace between
                            // separators, are skipped. Any chunk containing "//" is also dropped
                            // whole, even if it holds a statement.
                            if (stmt.length() > 15 && !stmt.contains("//")) {
                                cnt++;
                                // In script 9, every statement runs with errors logged and
                                // ignored; in script 7, only ALTER TABLE statements do. A failure
                                // in those cases does not abort the upgrade.
                                if ((stmt.contains("ALTER TABLE") && version == 7) || version == 9) {
                                    try {
                                        db.execSQL(stmt);
                                    } catch (Exception ex) {
                                        Log.d("bau-mobil", "ALTER TABLE:" + stmt);
                                        Log.d("bau-mobil", "ALTER TABLE Ex:" + ex.getLocalizedMessage());
                                    }
                                } else {
                                    // Any other failing statement throws SQLException, which is
                                    // reported and rethrown below, so the caller's transaction
                                    // rolls back.
                                    db.execSQL(stmt);
                                }
                            }
                        }
                        Log.i("bau-mobil", "All Scriptsexecutet:" + cnt.toString());
                    }
                }
            }
        } catch (final SQLException ex) {
            ex.printStackTrace();
            Log.e("bau-mobil","onCreate SQL File:" + filename + " ex:" + ex.toString());
            Sentry.captureException(ex);
            // Rethrowing makes the helper fail the open instead of recording the new version.
            throw ex;
        }
        catch (IOException ex)
        {
            Log.e("bau-mobil","onCreate IO File:" + filename + " ex" + ex.toString());
            Sentry.captureException(ex);
            ex.printStackTrace();
            // IO errors are wrapped in SQLException so callers see one exception type.
            throw new SQLException(ex.toString());
        }
    }

    /**
     * Zips the database file as a single entry and returns the cache directory path, or an empty
     * string when no database file exists. With isOpen false, the cached handle is closed before
     * the copy and reopened afterwards.
     */
    public String createBackup(boolean isOpen, Context context1) throws IOException {
        File dbFile = null;

        if (!isOpen) {
            closeDatabase();
        }

        // getExternalCacheDir returns null when external storage is unavailable, which makes this
        // line throw NullPointerException.
        File externalCacheDir = new File(context1.getExternalCacheDir().getAbsolutePath());

        // The archive always has the same name, so each backup replaces the previous one.
        File backupDB = new File(externalCacheDir.getCanonicalPath() + "/bau-mobil.bak");



        // Only the default name is resolved through AppUtils; any other name is used as a file
        // path as given.
        if(dbName.equals("bau-mobil.db")) {
            String path = AppUtils.getDatabasePath(context1);
            dbFile = new File(path);
        }
        else
            dbFile = new File(dbName);

        if (dbFile.exists()) {
            FileOutputStream fDbo = SentryFileOutputStream.Factory.create(new FileOutputStream(backupDB), backupDB);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fDbo));
            byte data[] = new byte[2048];
            int count;

            Log.v("Compress", "Adding DB");
            FileInputStream fiDbi = SentryFileInputStream.Factory.create(new FileInputStream(dbFile), dbFile);
            BufferedInputStream origin = new BufferedInputStream(fiDbi, 2048);
            ZipEntry entry = new ZipEntry("bau-mobil.db");
            zipOutputStream.putNextEntry(entry);

            while ((count = origin.read(data, 0, 2048)) != -1) {
                zipOutputStream.write(data, 0, count);
            }
            origin.close();
            // Closing the zip stream finishes the entry, writes the zip directory and closes the
            // underlying file stream.
            zipOutputStream.close();

            if (!isOpen) {
                // Closes the helper's own connection; openDatabase then opens a fresh one, because
                // closeDatabase left the cached handle null.
                getWritableDatabase().close();
                openDatabase();
            }

            Log.d("bau-mobil", "Database BackupPath:" + externalCacheDir.getAbsolutePath());

            // Returns the directory, not the archive file, so the caller must append the fixed
            // file name.
            return externalCacheDir.getAbsolutePath();
        }
        else
        {
            Log.e("bau-mobil", "no Database found!");
            Sentry.captureMessage("no Database found!");
        }

        // Reached only when no database file exists; the handle is reopened so the caller is left
        // as before.
        if (!isOpen) {
            openDatabase();
        }

        return "";
    }

    /**
     * On API 26 and above, the answer comes from Files.isReadable. Below that, or after an
     * exception, it comes from whether the file exists.
     */
    public boolean isBackupReadable(Context context)
    {

        File path = new File(context.getExternalCacheDir().getPath());
        File file = null;

        try {
            file = new File(context.getExternalCacheDir().getPath(), "bau-mobil.bak");
            file.setReadable(true);
            if (android.os.Build.VERSION.SDK_INT  >= 26)
                return Files.isReadable(file.toPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(file == null || !file.exists())
            return false;
        return true;

    }

    /**
     * Overwrites the database file with the first archive entry, deletes the archive and returns
     * true. It returns false when the archive is missing or empty, or when any step throws. The
     * cached handle stays null until openDatabase is called.
     */
    public boolean restoreBackup()
    {

        closeDatabase();

        File externalCacheDir = new File(context.getExternalCacheDir().getAbsolutePath());

        File backupDb = null;

        try {
            backupDb = new File(externalCacheDir.getCanonicalPath() + "/bau-mobil.bak");
        } catch (IOException ex){
            ex.printStackTrace();
        }

        File dbFile = null;

        try {
            if(dbName.equals("bau-mobil.db")) {
                String path = AppUtils.getDatabasePath(context);
                dbFile = new File(path);
            }
            else
                dbFile = new File(dbName);
            if (backupDb == null || !backupDb.exists())
                return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy()) {
                if (Environment.isExternalStorageLegacy(dbFile)) {
                   try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(Uri.fromFile(backupDb), "r");) {
                        FileDescriptor fd = (file != null) ? file.getFileDescriptor() : null;
                    } catch (Exception ex) {
                       ex.printStackTrace();
                    }
                }
            }
            FileInputStream fis;

            fis = SentryFileInputStream.Factory.create(new FileInputStream(backupDb), backupDb);
            ZipInputStream zipInputStream = new ZipInputStream(fis);

            // Only the first entry is read; any further entries are ignored.
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            byte buffer[] = new byte[2048];

            if (zipEntry != null) {
                FileOutputStream fDb = SentryFileOutputStream.Factory.create(new FileOutputStream(dbFile), dbFile);
                FileOutputStream output = SentryFileOutputStream.Factory.create(new FileOutputStream(dbFile), dbFile);
                int count;
                // ZipInputStream.read returns -1 at the end of the current entry, which ends the
                // copy.
                while ((count = zipInputStream.read(buffer, 0, 2048)) > -1) {
                    fDb.write(buffer, 0, count);
                }

                // Each close is wrapped on its own, so one failing close does not skip the rest or
                // the delete.
                try {
                    fis.close();
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                    Log.e("bau-mobil", " Restore Database 1 " + ex.getMessage());
                }
                try {
                    zipInputStream.closeEntry();
                } catch (Exception ex) {
                    Sentry.captureException(ex);
                    Log.e("bau-mobil", " Restore Database 2 " + ex.getMessage());
                }
                try {
                    zipInputStream.close();
                } catch (Exception ex) {
                    Log.e("bau-mobil", " Restore Database 3 " + ex.getMessage());
                    Sentry.captureException(ex);
                }
                try {
                    fDb.close();
                } catch (Exception ex) {
                    Log.e("bau-mobil", " Restore Database 4 " + ex.getMessage());
                }
                try {
                    output.close();
                } catch (Exception ex) {
                    Log.e("bau-mobil", " Restore Database 5 " + ex.getMessage());
                    Sentry.captureException(ex);
                }

                try {
                    // Because the archive is removed, a second restore returns false until a new
                    // backup is made.
                    backupDb.delete();
                } catch (Exception ex) {
                    Log.e("bau-mobil", "could not delete Backup File after restore:" + ex.getMessage());
                }

                return true;
            }
        } catch (Exception ex) {
            Sentry.captureException(ex);
        }

        return false;
    }

    @Override
    public synchronized void close() {
        try {
            super.close();
        } catch (Exception e) {
            Log.e("bau-mobil", " close :" + e.getLocalizedMessage());
            Sentry.captureException(e);
        }
    }


/**
 * Returns null for null input; otherwise parses the pattern below in the default time zone. A
 * 24-character string keeps its first 19 characters, exactly the pattern's length. A 20-character
 * string is not cut, but DateFormat.parse ignores text after the match anyway.
 */
public Calendar parseDate(String s) throws ParseException {
    Calendar calendar = null;

    if( s != null )
    {
        // Strings longer than 20 characters are cut to the first 19 characters.

        if( s.length() > 20 ) s = s.substring(0, 19);

        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");

        Date date = df.parse(s);

        // Create the calendar and assign it to our return object
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    return calendar;
}
    /**
     * Closes only the cached handle and clears it so openDatabase creates a new one; calling it
     * with no handle does nothing.
     */
    public void closeDatabase()
    {
        if(database != null) {
            if (database.isOpen()) {
                database.close();
                Log.d("bau-mobil", "SQLDatabase close");
            }
            database = null;
        }
    }

    @Override
    public void finalize()  {
        try {
            closeDatabase();
            super.finalize();
        }
        catch (Throwable ex) {
            Sentry.captureException(ex);
            Log.e("bau-mobil"," finalize :" + ex.getLocalizedMessage());
        }
    }
    public Context getContext() {
        return context;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;

        try {
            db = super.getReadableDatabase();
        } catch (Exception e) {
            Log.e("bau-mobil", "SQLLite getReadableDatabase:" + e.getLocalizedMessage());
        }

        return db;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;

        try {
            db = super.getWritableDatabase();
        } catch (Exception e) {
            Log.e("bau-mobil", "SQLLite getWritableDatabase:" + e.getLocalizedMessage());
            Sentry.captureException(e);
        }

        // nach einem Fehler einen Retry durchführen
        if(db == null) {

            try {
                Thread.sleep(1000);
                db = super.getWritableDatabase();
            } catch (Exception e) {
                Log.e("bau-mobil", "SQLLite getWritableDatabase 2.:" + e.getLocalizedMessage());
            }

        }

        return db;
    }


    /**
     * Does nothing while a handle is cached, even one closed elsewhere. The field stays null if
     * getWritableDatabase returns null.
     */
    public void openDatabase()
    {
            Log.i("openDB","Checking sqliteDBInstance...");
            if (this.database == null) {
                Log.i("openDB","Creating sqliteDBInstance...");
                this.database = getWritableDatabase();

        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("bau-mobil", "Creating the database...");
        db.beginTransaction();
        try {
            executeScripts(db, 0);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("bau-mobil", "Update the database from Version:" + String.valueOf(oldVersion) + " to:" + String.valueOf(newVersion));
        db.beginTransaction();
        try {
            executeScripts(db, oldVersion);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }



}
