/*
 * Supplies wheel-picker labels for minutes in fixed steps, where index i shows i times the step as
 * two digits.
 */
package app.adapter;

import android.content.Context;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class TimeWheelAdapter  extends AbstractWheelTextAdapter {

    private int firstIndex = 0;    // first index of time values
    private int maxValue = 60;    // max value of time values
    private String format = "%02d";
    private int step = 5;

    public TimeWheelAdapter(Context context, int _step) {
        super(context);
        this.setStep(_step);
    }

    @Override
    public int getCount() {
        // With step 5, maxValue is 55 and the count is 55/5 + 1 = 12, giving values 0 to 55.
        return maxValue/step + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= firstIndex && index < getCount())
        {
            int value = index*step;
            return (format != null ? String.format(format, value) : Integer.toString(value) );
        }
        return null;
    }

    public int valueToIndex(int value) {
        // Rounds down to the step, e.g. 37 with step 5 gives index 7, which shows 35.
        return value / step;
    }

    public Integer indexToValue(int index) {
        if (index >= firstIndex && index < getCount()) {
            return index*step;
        }
        return -1;
    }

    public void setStep(int step) {
        this.step = step;
        // The last value stays below 60, so a full hour never appears.
        this.maxValue = 60 - (step);
    }
}
