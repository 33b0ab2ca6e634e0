/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package kankan.wheel.widget;

/**
 * Told when an item of a {@link WheelView} is tapped.
 */
public interface WheelClickListener {

    /**
     * @param wheel     the wheel that was tapped
     * @param itemIndex the adapter index of the tapped item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
