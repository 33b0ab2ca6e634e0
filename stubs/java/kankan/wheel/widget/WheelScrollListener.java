/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package kankan.wheel.widget;

/**
 * Told when a {@link WheelView} starts and stops scrolling (by touch, fling or animation).
 */
public interface WheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
