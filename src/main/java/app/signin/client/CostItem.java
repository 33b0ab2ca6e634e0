/*
 * Pairs an ApiKey with a Boolean TaskCompletionSource; the class exposes only getters for both
 * fields.
 */
package app.signin.client;

import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.TaskCompletionSource;

final class CostItem {
    private ApiKey<?> apiKey;

    private TaskCompletionSource<Boolean> taskSource;

    public final ApiKey<?> getApiKey() {
        return this.apiKey;
    }

    public final TaskCompletionSource<Boolean> getTaskSource() {
        return this.taskSource;
    }
}
