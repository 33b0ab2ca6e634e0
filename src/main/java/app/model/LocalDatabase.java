package app.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

/**
 * Progress notification of a background upload (photos, support data): shows the percentage, the thumbnail of the
 * photo being sent and a cancel action ({@link ConnectivityReceiver#ACTION_CANCEL_UPLOAD}); messages go to a toast.
 */
public class LocalDatabase {

    private final Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private int totalCount = 0;
    private int currentIndex = 0;
    private Bitmap thumbnail = null;

    public LocalDatabase(Context context) {
        // The application context is kept, so this object does not hold on to the screen that
        // created it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Prepares the notification (channel, icon, cancel action); call before the upload starts.
     */
    public void prepare() {
        AppUtils.createNotificationChannel2(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent cancel = new Intent(ConnectivityReceiver.ACTION_CANCEL_UPLOAD);
        // An explicit package keeps the cancel broadcast inside this app.
        cancel.setPackage(context.getPackageName());
        // FLAG_IMMUTABLE is required for pending intents on newer Android versions; with request
        // code 0 and FLAG_UPDATE_CURRENT, repeated prepare calls reuse one intent.
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0, cancel,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce lets progress updates re-post the notification without alerting again;
        // setOngoing keeps the user from swiping it away, so hideNotification must remove it.
        builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_roadblock)
                .setContentTitle(context.getString(R.string.Dialog_Upload_Daten))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(0, context.getString(android.R.string.cancel), cancelIntent);
        // Resets the counters, so a new upload starts at 0 of 0 without a thumbnail.
        totalCount = 0;
        currentIndex = 0;
        thumbnail = null;
    }

    /**
     * @param totalCount number of items (photos) the upload will send
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Shows the thumbnail of the item being sent.
     * @param index    1-based number of the item
     * @param bitmap   its picture
     */
    public void saveThumbnail(int index, Bitmap bitmap) {
        this.currentIndex = index;
        this.thumbnail = bitmap;
    }

    /**
     * Forgets the items of this upload (the server refused it).
     */
    public void clearUploads() {
        totalCount = 0;
        currentIndex = 0;
        thumbnail = null;
    }

    /**
     * Shows a message to the user; may be called from a background thread.
     */
    public void showMessage(final String message) {
        // Toasts must be shown on the main thread; posting there lets upload threads call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts the progress notification at 0 %.
     * @param notificationId id of the notification
     */
    public void initProgress(int notificationId) {
        updateProgress(0, notificationId);
    }

    /**
     * Shows the progress of the upload.
     * @param percent           0..100
     * @param notificationId    id of the notification
     */
    public void updateProgress(int percent, int notificationId) {
        // Calling this before prepare prepares lazily.
        if (builder == null) {
            prepare();
        }
        // The bar is clamped to 0..100, while the text shows the percent as given.
        builder.setProgress(100, Math.max(0, Math.min(100, percent)), false);
        if (totalCount > 0) {
            // e.g. item 3 of 10 at 30 gives "3 / 10  (30 %)".
            builder.setContentText(currentIndex + " / " + totalCount + "  (" + percent + " %)");
        } else {
            builder.setContentText(percent + " %");
        }
        // A null thumbnail leaves the large icon already set on the builder in place.
        if (thumbnail != null) {
            builder.setLargeIcon(thumbnail);
        }
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Removes the progress notification.
     */
    public void hideNotification(int notificationId) {
        // Works even when prepare was never called.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(notificationId);
    }
}
