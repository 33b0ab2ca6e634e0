/*
 * Holds a name and a task holder that yields an analytics connector, plus a cached integer id that
 * starts as null.
 */
package app.config;

import android.content.Context;

import app.analytics.AnalyticsConnector;
import app.inject.TaskHolder;

public class ProviderHolder {
    private Integer cachedId;
    private final String name;
    private final TaskHolder<AnalyticsConnector> provider;

    public ProviderHolder(Context context, TaskHolder<AnalyticsConnector> provider, String name) {
        this.provider = provider;
        this.name = name;
        this.cachedId = null;
    }
}
