package app.signin.client;

import app.tasks.TaskCompletionSource;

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
