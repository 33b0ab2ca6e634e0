/*
 * Brings a LifecycleCallback up to the lifecycle level recorded in a LifecycleState by calling its
 * lifecycle methods in order.
 */
package app.signin.client;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleDispatchTask implements Runnable {

    final LifecycleState state;

    final LifecycleCallback callback;

    /**
     * Selects this callback's bundle inside the state's saved-state bundle.
     */
    final String key;

    // Replays every lifecycle step the state has already reached on the callback.
    @Override
    public final void run() {
        // Any level above 0 means created; onCreate receives the saved bundle under this key, or
        // null when the state has no saved bundle.
        if (LifecycleState.getLevel(this.state) > 0) {
            LifecycleCallback lifecycleCallback = this.callback;
            Bundle bundle = LifecycleState.getSavedState(this.state) != null ? LifecycleState.getSavedState(this.state).getBundle(this.key) : null;
            lifecycleCallback.onCreate(bundle);
        }
        // The checks are cumulative, so level 3 runs onCreate, onStart and onResume in that order,
        // and level 5 runs all five.
        if (LifecycleState.getLevel(this.state) >= 2) {
            this.callback.onStart();
        }
        if (LifecycleState.getLevel(this.state) >= 3) {
            this.callback.onResume();
        }
        if (LifecycleState.getLevel(this.state) >= 4) {
            this.callback.onStop();
        }
        if (LifecycleState.getLevel(this.state) >= 5) {
            this.callback.onDestroy();
        }
    }

    LifecycleDispatchTask(LifecycleState state, LifecycleCallback callback, String key) {
        this.state = state;
        this.callback = callback;
        this.key = key;
    }
}
