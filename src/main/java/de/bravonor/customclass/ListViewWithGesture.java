package de.bravonor.customclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

import app.model.OnSelectListener;
import app.model.TouchGestureListener;

/**
 * A list view that passes a horizontal swipe over the list to the screen as "back" or "next", like a swipe
 * elsewhere on the screen.
 */
public class ListViewWithGesture extends ListView {

    private GestureDetector gestureDetector = null;

    public ListViewWithGesture(Context context) {
        super(context);
    }

    public ListViewWithGesture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewWithGesture(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param listener told {@link TouchGestureListener#SWIPE_BACK} or {@link TouchGestureListener#SWIPE_NEXT}
     */
    public void setSwipeListner(OnSelectListener listener) {
        // Each call replaces the detector. Until the first call, no swipes are detected and the
        // list handles every touch itself.
        gestureDetector = new GestureDetector(getContext(), new TouchGestureListener(listener));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An event the detector reports as handled never reaches the list. Any other event still
        // scrolls and clicks the list as usual.
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
