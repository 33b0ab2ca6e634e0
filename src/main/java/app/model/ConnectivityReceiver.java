package app.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;

/**
 * Receiver for the photo upload: cancels the upload on "de.bravonor.ActionCancelUpload" (the cancel action of the
 * upload notification), and starts the upload of pending photos again when the device is back on Wi-Fi.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /** Broadcast action that cancels a running photo upload. */
    public static final String ACTION_CANCEL_UPLOAD = "de.bravonor.ActionCancelUpload";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_CANCEL_UPLOAD.equals(action)) {
            AppUtils.cancelFotoUpload();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getSystemService may return null; then there is no network info and nothing is sent.
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            // Only a connected Wi-Fi network restarts the upload; mobile data and a network that
            // is still connecting are ignored.
            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                try {
                    AppUtils.sendFotos(context);
                } catch (Exception e) {
                    Log.e("bau-mobil", "ConnectivityReceiver:" + e.getMessage());
                }
            }
        }
    }
}
