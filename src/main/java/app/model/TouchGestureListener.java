package app.model;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a horizontal swipe into a "back" (1, swipe to the right) or "next" (2, swipe to the left) selection.
 */
public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

    /** Selection for a swipe from left to right: back. */
    public static final int SWIPE_BACK = 1;
    /** Selection for a swipe from right to left: next. */
    public static final int SWIPE_NEXT = 2;

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private final OnSelectListener listener;

    public TouchGestureListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The framework can pass a null first event, and without both points no distance can be
        // measured, so the fling is not consumed.
        if (e1 == null || e2 == null || listener == null) {
            return false;
        }
        // A fling that drifts more than 250 px vertically counts as no horizontal swipe, whatever
        // its speed.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
            return false;
        }
        if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
            return false;
        }
        // A positive dx means the finger moved right. For example, x 100 to 300 gives dx 200,
        // which is over 120, so the selection is back.
        float dx = e2.getX() - e1.getX();
        if (dx > SWIPE_MIN_DISTANCE) {
            listener.onSelect(SWIPE_BACK);
            return true;
        }
        if (-dx > SWIPE_MIN_DISTANCE) {
            listener.onSelect(SWIPE_NEXT);
            return true;
        }
        return false;
    }
}
