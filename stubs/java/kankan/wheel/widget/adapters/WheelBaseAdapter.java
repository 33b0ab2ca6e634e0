/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items a {@link kankan.wheel.widget.WheelView} shows: how many there are and a view for each.
 */
public abstract class WheelBaseAdapter {

    /** @return the number of items */
    public abstract int getCount();

    /**
     * @param index       the item's index, 0 .. getCount() - 1
     * @param convertView an old item view to reuse, or null
     * @param parent      the wheel
     * @return the view showing the item
     */
    public abstract View getView(int index, View convertView, ViewGroup parent);
}
