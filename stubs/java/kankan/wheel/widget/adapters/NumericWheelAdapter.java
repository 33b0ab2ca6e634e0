/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel items for the whole numbers from minValue to maxValue (both included).
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getCount() {
        return maxValue - minValue + 1;
    }

    /** @return the number at index as a String, or null outside the items */
    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getCount()) {
            return null;
        }
        // Plain digits; android-wheel also offers a format-string constructor.
        return Integer.toString(minValue + index);
    }
}
