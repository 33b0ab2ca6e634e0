package app.data;

import android.content.Context;

import de.bravonor.baumobil.AppUtils;

/**
 * Access to the local SQLite database (bau-mobil.db): the queries and writes the screens, adapters,
 * sync and upload tasks need. The schema comes from assets/sqlscripts (see {@link SqliteBackupHelper}).
 */
public class BaumobilDao {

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

    // ---- more members above this line ----
}
