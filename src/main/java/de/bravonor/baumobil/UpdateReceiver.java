/*
 * Receives a broadcast, logs an app upgrade locally, reports it to Sentry at INFO level, and
 * writes a database log entry with code 995. Any exception is swallowed.
 */
package de.bravonor.baumobil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.util.Date;

import state.AppState;

public class UpdateReceiver extends BroadcastReceiver {

/* reports an upgrade of this app to Sentry and the local log */
@Override public void onReceive(Context context,Intent intent) {
    final String action = intent.getAction();
    try {
        // The package check runs only on API level 11 or lower, comparing this package with the
        // scheme-specific part of the intent data; on newer levels every received broadcast is
        // reported.
        if(Build.VERSION.SDK_INT <= 11)
        {
            if (!context.getPackageName().equals(intent.getData().getSchemeSpecificPart()))
            {
                // only react to *this* package being replaced
                Log.d("bau-mobil","other apps were upgraded");
                return;
            }
        }

        Log.d("LogTag","current app was upgraded");
            Log.i("bau-mobil"," UpdateReceiver "+action.toString());
            String text = "current app was upgraded: "+AppUtils.getAppVersionName(context)+" "+action;
            Sentry.captureMessage(text, SentryLevel.INFO);
            AppState.getDatabase().writeLog(new Date()," UpdateReceiver :"+AppUtils.getAppVersionName(context)+action,995);

    } catch (Exception ex) {
            // ignore
    }
}
}
