/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package kankan.wheel.widget;

/**
 * Told whenever the current item of a {@link WheelView} changes.
 */
public interface OnWheelChangedListener {

    /**
     * @param wheel    the wheel whose item changed
     * @param oldValue the index of the item before
     * @param newValue the index of the item now
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
