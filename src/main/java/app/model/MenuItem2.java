package app.model;

import android.content.res.Resources;

/**
 * An entry of a pop-up menu or a choice list: caption, icon, the action it stands for and an optional value.
 */
public class MenuItem2 {

    /** The caption, read from the string resource. */
    public String title;
    /** Icon drawable resource, or 0 for none. */
    public int iconRes;
    /** The action (menu command) that the caller switches on. */
    public int action;
    /** A value that goes with the entry (an order, a list of ids, an app's package name …); may be null. */
    public Object data;

    public MenuItem2(Resources resources, int titleRes, int iconRes, int action) {
        this(resources, titleRes, iconRes, action, null);
    }

    public MenuItem2(Resources resources, int titleRes, int iconRes, int action, Object data) {
        // The caption is resolved once here; a later language change does not update it.
        this.title = resources.getString(titleRes);
        this.iconRes = iconRes;
        this.action = action;
        this.data = data;
    }

    /**
     * Returns the caption, so an ArrayAdapter shows it without a custom view.
     */
    @Override
    public String toString() {
        return title;
    }
}
