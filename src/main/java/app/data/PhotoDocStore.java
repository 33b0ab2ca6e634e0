/*
 * Persists one photo documentation and its photo rows into the local SQLite database inside a
 * single transaction, keeping photo files on disk in step. saveAll deletes stored photo rows of an
 * existing documentation that are no longer among its items, removing their files when their type
 * is 1. It then inserts or updates the documentation row, followed by each photo row. New row IDs
 * are read from sqlite_sequence into doc.pageIndex and item.vehicleId, which decide update over
 * insert on the next save. The connection is closed and cleared at the end of saveAll.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.model2.PhotoDocumentation;
import app.model2.PhotoRecord;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.sql.SQLioException;

import java.io.File;
import java.util.ArrayList;

import state.AppState;

public class PhotoDocStore {

    protected static String tag = PhotoDocStore.class.getSimpleName() + ",";

    protected String photoDocTable = "Fotodokumentation";
    protected String photosTable = "Fotos";

    protected SQLiteDatabase database = null;

    /**
     * doc.pageIndex holds the documentation row's ID; above 0 means the row already exists.
     */
    protected PhotoDocumentation doc = null;

    public PhotoDocStore(PhotoDocumentation d) {
        doc = d;
        database = AppState.getDatabase().getDatabase().getWritableDatabase();
    }

    /**
     * Builds the comma-separated list for the NOT IN clause, e.g. [4, 9] gives "4,9".
     */
    private String joinIds(ArrayList<Integer> ids) {
        StringBuilder s = new StringBuilder();
        for (Integer id : ids) {
            if (s.length() > 0)
                s.append(",");
            s.append(id.toString());
        }
        return s.toString();
    }

    /**
     * Selects rows of table with masterField = masterId, minus those whose idField is in localIds,
     * or all rows of that master when localIds is null or empty. Before the rows are deleted, each
     * one with FilteType 1 has the file named in FilePath removed from disk; savePhotos fills
     * FilteType from item.level.
     */
    protected void deleteRecords(String table, ArrayList<Integer> localIds, String masterField, int masterId, String idField) {
        StringBuilder query = new StringBuilder();
        query.append(table).append(" WHERE ").append(masterField).append("=").append(masterId);
        if (localIds != null && !localIds.isEmpty()) {
            query.append(" AND NOT " + idField + " in (");
            query.append(joinIds(localIds));
            query.append(")");
        }
        Cursor cursor = database.rawQuery("SELECT * FROM " + query.toString(), null);
        int anzahl = cursor.getCount();
        if (anzahl > 0) {
            // The cursor starts before the first row, so moveToNext visits every row, including
            // the first.
            while (cursor.moveToNext()) {
                int filetype = cursor.getInt(cursor.getColumnIndex("FilteType"));
                if (filetype == 1) {
                    File tmpFotoFile = new File(cursor.getString(cursor.getColumnIndex("FilePath")));
                    if (tmpFotoFile.exists())
                        tmpFotoFile.delete();
                }
            }
            // File deletion is not part of the transaction: if the save later rolls back, the rows
            // return but their files stay deleted.
            database.execSQL("DELETE FROM " + query.toString());
            Log.i("bau-mobil", " Delete " + table + ", " + masterField + " :" + String.valueOf(masterId) + " count:" + String.valueOf(anzahl));
        }

    }

    /**
     * Runs only for a stored documentation. For pageIndex 12 and item IDs [4, 9], it removes photo
     * rows of documentation 12 other than 4 and 9.
     */
    protected void deleteOldPhotoDoc() {
        try {
            if (doc.pageIndex > 0) {
                deleteRecords(photosTable, doc.items.collectIds(), "ID_Fotodokumentation", doc.pageIndex, "ID");
            }
        } catch (Exception e) {
            Log.e("bau-mobil", PhotoDocStore.tag + ": DeleteOldRecord" + e.getLocalizedMessage());
            // Rethrown so that saveAll's catch returns false and the transaction is rolled back.
            throw e;
        }
    }

    /**
     * Chooses insert or update by pageIndex > 0. updateStatus is used only on update, where it
     * becomes both the Status column and doc.revision. On insert, Status instead comes from
     * documentId: 0 when it is 0, 10 for any other value, and left out entirely when documentId is
     * null.
     */
    protected void savePhotoDoc(int updateStatus) {
        String m_KontlID = Long.toString(doc.pageIndex);
        String table = photoDocTable;
        try {
            Boolean isUpdate = (doc.pageIndex > 0);

            ContentValues contValues = new ContentValues();
            contValues.put("RecordDate", AppUtils.formatTimestampWithZone(doc.updated));
            contValues.put("ID_Kostenstelle", doc.checkedCount);
            contValues.put("ID_Bereich", doc.errorCount);
            contValues.put("ID_Server", doc.documentId);
            contValues.put("Beschreibung", doc.note);
            contValues.put("ErfassungDate", AppUtils.formatIsoDateMillis(doc.date));
            contValues.put("ID_Erfasser", doc.resultCode);

            if (isUpdate) {
                doc.revision = updateStatus;
                contValues.put("Status", updateStatus);
                database.update(table, contValues, "ID=?", new String[]{m_KontlID});
            } else {
                if (doc.documentId != null) {
                    if (doc.documentId == 0) {
                        contValues.put("Status", 0);
                    } else {
                        contValues.put("Status", 10);
                    }
                }

                database.insertOrThrow(table, null, contValues);

                SQLiteStatement retrieveIdStatement = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                retrieveIdStatement.bindString(1, table);
                // savePhotos relies on this ID as the photos' ID_Fotodokumentation.
                doc.pageIndex = (int) retrieveIdStatement.simpleQueryForLong();
                retrieveIdStatement.close();
            }
        } catch (Exception e) {
            Log.e("bau-mobil", PhotoDocStore.tag + "Update ErfassungMain " + table + ":" + e.getLocalizedMessage());
            throw new SQLioException(e.getLocalizedMessage());
        }
    }

    /**
     * item.vehicleId holds the photo row's ID, above 0 meaning update. Each item's sessionId is
     * set to doc.pageIndex first, so this must run after savePhotoDoc has assigned that ID for a
     * new documentation.
     */
    protected void savePhotos() {
        String table = photosTable;
        try {
            for (PhotoRecord item : doc.items) {
                Boolean isUpdate = (item.vehicleId > 0);
                ContentValues values = new ContentValues();
                item.sessionId = doc.pageIndex;
                values.put("ID_Fotodokumentation", item.sessionId);
                values.put("ID_Server", item.quality);
                values.put("FilePath", item.plate);
                values.put("FileSize", item.rows);
                values.put("Orientation", item.status);
                values.put("Tumbnail", item.imageData);
                values.put("Latitude", item.latitude);
                values.put("Longitude", item.longitude);
                values.put("RecordDate", AppUtils.formatTimestampWithZone(item.endDate));
                values.put("FilteType", item.level);
                values.put("DateTaken", AppUtils.formatTimestampWithZone(item.startDate));
                values.put("FotoWidth", item.pageNumber);
                values.put("FotoHight", item.orderIndex);
                values.put("Status", item.userId);
                values.put("TumbnailWidth", item.width);
                values.put("TumbnalHight", item.height);

                if (isUpdate) {
                    String recordID = String.valueOf(item.vehicleId);
                    database.update(table, values, "ID=?", new String[]{recordID});
                } else {
                    // The new row ID is read from the AUTOINCREMENT counter in sqlite_sequence
                    // into vehicleId, so the next save updates this row.
                    database.insertOrThrow(table, null, values);
                    SQLiteStatement retrieveIdStatement = database.compileStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
                    retrieveIdStatement.bindString(1, table);
                    item.vehicleId = (int) retrieveIdStatement.simpleQueryForLong();
                    retrieveIdStatement.close();

                    // Only newly inserted photos whose FilePath contains ".tmp" have their file
                    // renamed. The target name includes the new row ID, which is why this step
                    // follows the ID lookup.
                    if (item.plate.contains(".tmp")) {
                        File tmpFotoFile = new File(item.plate);
                        String orgFileName = tmpFotoFile.getPath() + "/foto_" + String.valueOf(item.vehicleId) + ".jpg";
                        File catDir = new File(orgFileName);
                        tmpFotoFile.renameTo(catDir);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("bau-mobil", PhotoDocStore.tag + "," + photosTable + ":" + e.getLocalizedMessage());
            // Any failure is wrapped in SQLioException, which reaches saveAll and rolls back the
            // whole save.
            throw new SQLioException(e.getLocalizedMessage());
        }
    }

    /**
     * updateStatus is passed on to savePhotoDoc. Returns true only after the delete, the
     * documentation and the photos all succeed and the transaction is committed. On any exception
     * it logs, returns false, and endTransaction rolls back the rows, though files already deleted
     * or renamed stay changed.
     */
    public boolean saveAll(int updateStatus) {
        try {
            try {
                database.beginTransaction();
                //  jeder eintrag eine transaction : erst alles löschen - dann neu eintragen
                deleteOldPhotoDoc();

                savePhotoDoc(updateStatus);
                savePhotos();
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("bau-mobil", PhotoDocStore.tag + ":saveData:" + e.getLocalizedMessage());
                return false;
            } finally {
                // Runs on both outcomes: it ends the transaction, then closes the connection and
                // clears the field. A second saveAll on the same instance therefore fails on the
                // null field and returns false.
                database.endTransaction();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("bau-mobil", PhotoDocStore.tag + " SaveData Endtransaction:" + e.getLocalizedMessage());
                }
                try {
                    AppState.getDatabase().getDatabase().finalize();
                    Thread.sleep(10);
                } catch (Exception e) {
                    Log.e("bau-mobil", PhotoDocStore.tag + " Save Erfassung finalize:" + e.getLocalizedMessage());
                }
                if (database != null && database.isOpen()) {
                    database.close();
                }
                database = null;
            }
            return true;
        } catch (Exception e) {
            Log.e("bau-mobil", PhotoDocStore.tag + " Save Erfassung:" + e.getLocalizedMessage());
            return false;
        }
    }
}
