/*
 * Observable photo-documentation record with a date, counters, a note and a list of PhotoRecord
 * items that reports to this object. With a positive id it loads through PhotoRecordReader;
 * otherwise resultCode takes the current employee id from settings. submit normalises a result
 * code and saves through PhotoDocStore, logging and reporting any exception to Sentry. Equality
 * compares documentId only.
 */
package app.model2;

import android.util.Log;

import app.data.PhotoDocStore;
import app.data.PhotoRecordReader;
import app.model.ObservableValue;
import app.model.ResultCallback;
import app.model.ValueList;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import state.AppState;

public class PhotoDocumentation extends ObservableValue implements ResultCallback
{
    private static final String logTag = PhotoDocumentation.class.getSimpleName() + ",";
    public Integer documentId;
    public int pageIndex = -1;
    public Date date;
    public int checkedCount = 0;
    public int errorCount = 0;
    public int resultCode = 0;
    public Date updated = new Date();
    public int revision = -1;
    public ValueList<PhotoRecord> items = null;
    public String note = null;

    public PhotoDocumentation(int id)
    {
        date = new Date();
        // The item list is created before loading, so it is non-null whichever branch runs.
        initItems();
        try {
            if (id > 0) {
                new PhotoRecordReader(this, id).load();
            } else {
                resultCode = AppState.getSettings().getEmployeeId();
            }
        }
        catch (Exception err) {
            // Load failures are logged and swallowed; fields keep their defaults.
            Log.e("bau-mobil", logTag + " Constructor ReadFotoDokumentation ID:" + String.valueOf(id) + " " + err.getMessage());
        }
    }

    private void initItems()
    {
        items = new ValueList<>(this);
        // Registers this record as a listener on its own item list.
        items.addListener(this);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        // documentId is an Integer, so a record whose id is still null throws a
        // NullPointerException here.
        return documentId.equals(((PhotoDocumentation)obj).documentId);
    }

    public boolean submit(int resultCode)
    {
        // Codes 2 to 399 except 10 become 1; e.g. 5 gives 1, while 0, 1, 10, 400 and negatives
        // pass unchanged. The parameter shadows the field, which stays as it is.
        if (resultCode > 1 && resultCode < 400 && resultCode != 10) resultCode = 1;
        try {
            return new PhotoDocStore(this).saveAll(resultCode);
        }
        catch (Exception err) {
            Log.e("bau-mobil", logTag + err.getMessage());
            Sentry.captureException(err);
            return false;
        }
    }

    @Override
    public void onResult(Object object)
    {

    }

    public String formatDate()
    {
        // Null when there is no date.
        String stRet = null;
        if (date != null) {
            SimpleDateFormat dpFormat = new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault());
            stRet = dpFormat.format(date);
        }
        return stRet;
    }

    @Override
    public String toString()
    {
        // A missing date or note appears as the word null.
        return formatDate() + " " + note;
    }
}
