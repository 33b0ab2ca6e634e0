/*
 * Contract for a source giving text, an asynchronous string Task, and listener registration.
 */
package app.source;

import com.google.android.gms.tasks.Task;

public interface TaskSource {
    Task<String> fetchTask();
    String getText();
    void addListener(Listener listener);

    interface Listener {
    }
}
