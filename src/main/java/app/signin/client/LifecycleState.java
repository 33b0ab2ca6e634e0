package app.signin.client;

import android.os.Bundle;

/**
 * Lifecycle step the host has reached (0 = none, 1 = created, 2 = started, 3 = resumed,
 * 4 = stopped, 5 = destroyed) and the state it saved, for callbacks added late.
 */
final class LifecycleState {
    int level;
    Bundle savedState;

    /**
     * Both accessors read the fields of the given state and throw NullPointerException on a null
     * state.
     */
    static int getLevel(LifecycleState state) {
        return state.level;
    }

    static Bundle getSavedState(LifecycleState state) {
        return state.savedState;
    }
}
