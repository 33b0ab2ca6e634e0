package app.model;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Base activity that passes touch events to a swipe gesture detector.
 */
public abstract class SwipeBaseActivity extends BaseActivity3 implements OnSelectListener {

    /**
     * Gesture detector
     */
    private GestureDetector gestureDetector = new GestureDetector(
        new TouchGestureListener(this));

    /**
     * Gets the app context
     * @return The app context
     */
    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Standard onTouchEvent
     * @see Activity#onTouchEvent(MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true only when the detector consumed the event; otherwise the touch counts as
        // not handled.
        if (gestureDetector.onTouchEvent(event))
            return true;
        else
            return false;
    }

    @Override
    public void onSelect(int selectedItem) {

    }

}
