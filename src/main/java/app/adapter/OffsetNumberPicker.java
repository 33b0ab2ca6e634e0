/*
 * Wraps a numeric wheel adapter over a min–max range and maps a value to its distance from the
 * minimum.
 */
package app.adapter;

import android.content.Context;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class OffsetNumberPicker extends NumericWheelAdapter
{
    private int offset = -50;

    public OffsetNumberPicker(Context context, int minValue, int maxValue)
    {
        super(context, minValue, maxValue);

        offset = minValue;
    }

    /**
     * Subtracts the minimum, so with a minValue of -5 a value of 3 gives 8, and minValue itself
     * gives 0.
     */
    public int applyOffset(int hour)
    {
        return hour + (offset * -1);
    }
}
