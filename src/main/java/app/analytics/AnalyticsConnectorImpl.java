/*
 * Holds one process-wide analytics connector that passes events and user properties on to a
 * measurement proxy once static checks on b_2 accept them. getInstance builds the instance lazily
 * with double-checked locking on the class. When app.r() is true, it first subscribes to a_2
 * events, whose payload flag switches data collection on the proxy, and it puts app.q() into the
 * bundle given to the proxy factory. Both public calls drop their input silently when any check
 * fails.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.r2_2;
import com.google.firebase.c_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.Checks;

import measurement.MeasurementProxy;

import v4.EventSubscriber;

public class AnalyticsConnectorImpl implements AnalyticsConnector
    {
    /**
     * volatile lets the unlocked read in getInstance see a fully built object once another thread
     * has assigned it.
     */
    private static volatile AnalyticsConnector instance;
    final MeasurementProxy appMeasurement;
    final Map listeners;

    AnalyticsConnectorImpl(MeasurementProxy appMeasurement)
        {
        Checks.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        listeners = new ConcurrentHashMap();
        }

    public static AnalyticsConnector getInstance(c_2 app, Context context, EventSubscriber subscriber)
        {
        Checks.checkNotNull(app);
        Checks.checkNotNull(context);
        Checks.checkNotNull(subscriber);
        Checks.checkNotNull(context.getApplicationContext());
        // The second null test inside the lock stops two threads that both passed the first test
        // from building two connectors.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.r()) {
                        // Runnable::run delivers events on the publishing thread. The class lock
                        // inside the handler makes it wait until the constructing block has
                        // assigned instance.
                        subscriber.subscribe(com.google.firebase.a_2.class, Runnable::run, event -> {
                                boolean enabled = ((com.google.firebase.a_2) event.getPayload()).a;
                                synchronized (AnalyticsConnectorImpl.class) {
                                    ((AnalyticsConnectorImpl) Checks.checkNotNull(instance)).appMeasurement.setDataCollectionEnabled(enabled);
                                }
                            });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.q());
                        }
                        instance = new AnalyticsConnectorImpl(r2_2.r(context, null, null, null, bundle).o());
                    }
                }
            }
        return instance;
        }

    @Override
    public void logEvent(String origin, String event, Bundle params)
        {
        // A null bundle becomes an empty one, so the checks and the proxy always receive a bundle.
        if (params == null) {
            params = new Bundle();
        }
        if (!com.google.firebase.analytics.connector.internal.b_2.d(origin) ||
                !com.google.firebase.analytics.connector.internal.b_2.c(event, params) ||
                !com.google.firebase.analytics.connector.internal.b_2.b(origin, event, params)) {
            return;
        }
        com.google.firebase.analytics.connector.internal.b_2.a(origin, event, params);
        appMeasurement.logEvent(origin, event, params);
    }

    @Override
    public void setUserProperty(String origin, String name, Object value)
        {
        if (!com.google.firebase.analytics.connector.internal.b_2.d(origin) ||
                !com.google.firebase.analytics.connector.internal.b_2.e(origin, name)) {
            return;
        }
        appMeasurement.setUserProperty(origin, name, value);
    }
}
