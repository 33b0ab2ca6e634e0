/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification part into an in-app
 * broadcast, a system notification, or both. onMessageReceived reads the body, the title and a
 * non-empty click action. While AppState.appActive is set, "Reset" and "Bestellung" messages are
 * rebroadcast under the action "c2m_notification" with a UUID from the data payload, and every
 * type except "Bestellung" is also passed to showNotification. When the app is not active, every
 * such message goes to showNotification. Exceptions during handling are logged and not rethrown.
 */
package de.bravonor.baumobil;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import state.AppState;

public class BaumobilFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void showNotification(String body,String action, String title,Map<String,String> payload) {
        Intent intent = null;

        intent = new Intent(this, Startactivity.class);
        // With a click action, only a "Bestellung" payload keeps the intent, carrying its
        // BESTELLUUID; any other type drops it so no PendingIntent is built.
        if (action != null) {
            if (payload.get("type").equalsIgnoreCase("Bestellung")) {
                intent.putExtra("BESTELLUUID", payload.get("BESTELLUUID"));
            } else {
                intent = null;
            }
        }
        // Request code 0 gives every notification the same PendingIntent identity, so
        // FLAG_UPDATE_CURRENT replaces the extras with the newest BESTELLUUID. FLAG_ONE_SHOT lets
        // it fire once, and FLAG_IMMUTABLE satisfies the mutability flag newer Android versions
        // demand.
        PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon;
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_roadblock_white);

        RemoteViews contentViewSmall = new RemoteViews(getPackageName(), R.layout.notification_small);
        RemoteViews contentViewBig = new RemoteViews(getPackageName(), R.layout.notification_large);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setPriority(0) is NotificationCompat.PRIORITY_DEFAULT.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_roadblock)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(0);

        // A tap target is set only with a click action; pendingIntent is null there when the type
        // was not "Bestellung", so the notification then opens nothing.
        if (action != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one shown before.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
                // Data-only messages have no notification part and are ignored here.
                if (remoteMessage.getNotification() != null) {
                String action = null;
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                // A blank click action is treated the same as none.
                if (notification.getClickAction() != null) {
                    if (!notification.getClickAction().isEmpty()) {
                        action = notification.getClickAction();
                    }
                }
                String body = notification.getBody();
                String title = notification.getTitle();

                Log.d("bau-mobil", "Message Notification Body: " + body);
               if (AppState.appActive) {
                   Intent messageIntent = new Intent("c2m_notification");
                   messageIntent.putExtra("TYPE", remoteMessage.getData().get("type"));
                   messageIntent.putExtra("BODYMESSAGE",body);
                   messageIntent.putExtra("ACTION", action);
                   // The comparison ignores case, so "reset" also matches.
                   if (remoteMessage.getData().get("type").equalsIgnoreCase("Reset")) {
                       messageIntent.putExtra("UUID", remoteMessage.getData().get("RESETUUID"));
                       sendBroadcast(messageIntent);
                   }
                   // This if/else stands apart from the Reset check: "Bestellung" is only
                   // broadcast, while all other types, Reset included, also reach
                   // showNotification.
                   if (remoteMessage.getData().get("type").equalsIgnoreCase("Bestellung")) {
                       messageIntent.putExtra("UUID", remoteMessage.getData().get("BESTELLUUID"));
                       sendBroadcast(messageIntent);
                   } else
                    showNotification(body,action,title,remoteMessage.getData());

               } else {
                    showNotification(body,action,title,remoteMessage.getData());
                }
               }
        } catch (Exception ex) {
            Log.e("bau-mobil", "BaumobilFirebaseMessagingService Onrecieved:"+ex.getMessage());
        }
    }
}
