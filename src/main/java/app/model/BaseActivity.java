package app.model;

import android.app.Activity;

/**
 * Base class of the plain (non-fragment) screens.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Builds the screen's menu buttons again (badges, enabled state). Screens with a menu override it.
     */
    public void refreshMenu() {
    }

    /**
     * Called by a menu item when its badge count was loaded in the background: shows the new count.
     */
    public void onBadgeLoaded() {
        // Screens that do not override refreshMenu ignore badge loads.
        refreshMenu();
    }

    /**
     * Shows the data again after the host screen changed it. Tabs override it.
     * @param value the changed object, or null
     */
    public void refresh(Object value) {
    }

    /**
     * Handles the hardware back key like the back button of the screen.
     */
    public void handleBackKey() {
        // Screens that override onBackPressed get the same handling for the key; otherwise the
        // screen finishes.
        onBackPressed();
    }
}
