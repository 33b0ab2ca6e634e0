package app.model;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Downloads a report (PDF) with the system's DownloadManager and shows it when the download is complete.
 * The owner registers it for {@link DownloadManager#ACTION_DOWNLOAD_COMPLETE}; it is told through
 * {@link ResultCallback#onResult(Object)} with the report's Uri, or null when the download failed.
 */
public class ReportDownloadReceiver extends BroadcastReceiver {

    private final Context context;
    private final ResultCallback callback;
    private long downloadId = -1;

    /**
     * The owner must be both a Context and a ResultCallback; the receiver keeps a reference to it.
     */
    public <T extends Context & ResultCallback> ReportDownloadReceiver(T owner) {
        this.context = owner;
        this.callback = owner;
    }

    /**
     * Starts the download.
     * @param request the download request (URL and destination)
     */
    public void enqueue(DownloadManager.Request request) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = dm.enqueue(request);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // The broadcast reaches every registered receiver for every download; ids other than the
        // one enqueued here are ignored.
        if (id < 0 || id != downloadId) {
            return;
        }
        // Reset first, so a repeated broadcast for the same id is ignored.
        downloadId = -1;
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri report = null;
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
        try {
            // Only a successful download yields a Uri; a failed or missing row leaves report null.
            if (c != null && c.moveToFirst()
                    && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                report = dm.getUriForDownloadedFile(id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (report != null) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(report, "application/pdf");
            // The viewer needs the read grant for the content Uri, and NEW_TASK because ctx need
            // not be an activity.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(view);
            } catch (ActivityNotFoundException e) {
                Log.e("bau-mobil", "ReportDownloadReceiver: no PDF viewer");
            }
        }
        // Called for every matched download, with null on failure.
        callback.onResult(report);
    }
}
