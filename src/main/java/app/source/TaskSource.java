package app.source;

import app.tasks.Task;

public interface TaskSource {
    Task<String> fetchTask();
    String getText();
    void addListener(Listener listener);

    interface Listener {
    }
}
