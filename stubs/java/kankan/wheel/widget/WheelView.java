/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), which is not served.
 * Own minimal implementation, written from the app's calls: a vertical picker that shows
 * a few items of an adapter around the current one and is turned by dragging or flinging.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelBaseAdapter;

/**
 * A wheel picker. The item in the middle is the current item; items above and below are shown
 * around it. Dragging turns the wheel item by item, a fling keeps it turning, and on release it
 * settles on the item nearest to the middle.
 */
public class WheelView extends ViewGroup {

    /** Number of items visible at once (the current one in the middle). */
    private static final int VISIBLE_ITEMS = 5;
    /** Item views laid out on each side of the current one (one more than visible, for dragging). */
    private static final int SIDE_ITEMS = VISIBLE_ITEMS / 2 + 1;
    private static final int SETTLE_DURATION = 250;
    private static final int ITEM_STEP_DURATION = 150;

    private WheelBaseAdapter viewAdapter;
    private int currentItem = 0;
    private boolean cyclic = false;
    private boolean scrollingEnabled = true;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<WheelClickListener> clickingListeners = new ArrayList<>();

    /** Height of one item slot, the tallest item view measured. */
    private int itemHeight = 0;
    /** Pixel offset of the items from their resting place; positive moves them down. */
    private int offset = 0;
    /** The item views need to be made again from the adapter. */
    private boolean itemsDirty = true;

    private boolean scrolling = false;
    private boolean dragging = false;
    private float lastTouchY;
    private float downY;
    private final int touchSlop;
    private final Scroller scroller;
    private int lastScrollerY;
    private final GestureDetector flingDetector;
    private final GestureDetector tapDetector;
    private final Paint linePaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startFling((int) velocityY);
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getY());
                return false;
            }
        });
        linePaint.setColor(0x80808080);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
        setWillNotDraw(false);
    }

    // ---- adapter and current item ----

    public void setViewAdapter(WheelBaseAdapter adapter) {
        stopScrolling();
        viewAdapter = adapter;
        int count = getItemsCount();
        if (count > 0 && currentItem >= count) {
            currentItem = count - 1;
        }
        rebuildItems();
    }

    public WheelBaseAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes the item at index the current one; with animated, the wheel turns there visibly.
     * Outside the items the index wraps round on a cyclic wheel and is ignored on other wheels.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        // With no items the index is kept, with a negative index stored as 0, and no listener is
        // told; the android-wheel library's WheelView leaves the current item unchanged when its
        // adapter is missing or empty.
        if (count == 0) {
            currentItem = Math.max(index, 0);
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = wrap(index, count);
        }
        if (index == currentItem) {
            return;
        }
        if (animated && itemHeight > 0 && isShown()) {
            int steps = index - currentItem;
            if (cyclic) {
                // the shorter way round
                if (steps > count / 2) {
                    steps -= count;
                } else if (steps < -count / 2) {
                    steps += count;
                }
            }
            scroller.forceFinished(true);
            lastScrollerY = 0;
            startScrolling();
            scroller.startScroll(0, 0, 0, -steps * itemHeight - offset, ITEM_STEP_DURATION * Math.min(Math.abs(steps), 4) + 50);
            postOnAnimation(animator);
        } else {
            stopScrolling();
            offset = 0;
            changeCurrentItem(index);
        }
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuildItems();
    }

    /** With false, the wheel can't be turned by touch any more (taps are still reported). */
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    // ---- listeners ----

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(WheelClickListener listener) {
        clickingListeners.add(listener);
    }

    private void changeCurrentItem(int index) {
        int old = currentItem;
        currentItem = index;
        rebuildItems();
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (WheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrolling) {
            scrolling = false;
            for (WheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    // ---- item views ----

    private int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getCount() : 0;
    }

    private static int wrap(int index, int count) {
        int result = index % count;
        return result < 0 ? result + count : result;
    }

    /** The adapter index shown k slots from the middle, or -1 where no item is. */
    private int indexAt(int k) {
        int count = getItemsCount();
        if (count == 0) {
            return -1;
        }
        int index = currentItem + k;
        if (cyclic) {
            return wrap(index, count);
        }
        return index >= 0 && index < count ? index : -1;
    }

    private void rebuildItems() {
        itemsDirty = true;
        requestLayout();
        invalidate();
    }

    private void makeItems() {
        if (!itemsDirty) {
            return;
        }
        itemsDirty = false;
        removeAllViewsInLayout();
        for (int k = -SIDE_ITEMS; k <= SIDE_ITEMS; k++) {
            int index = indexAt(k);
            View item = index >= 0 ? viewAdapter.getView(index, null, this) : null;
            if (item == null) {
                item = new View(getContext());
            }
            LayoutParams params = item.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(item, -1, params, true);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        makeItems();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - padH), widthMode);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, unspecified);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        if (maxHeight == 0) {
            maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        }
        itemHeight = maxHeight;
        int width = resolveSize(maxWidth + padH, widthMeasureSpec);
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + padV, heightMeasureSpec);
        int exactWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - padH), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(exactWidth, unspecified);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        makeItems();
        placeItems();
    }

    /** Puts the item views into their slots, shifted by the scroll offset. */
    private void placeItems() {
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int k = i - SIDE_ITEMS;
            int slotTop = centerY - itemHeight / 2 + k * itemHeight + offset;
            int top = slotTop + (itemHeight - child.getMeasuredHeight()) / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Only two grey lines mark the current slot here; the library's WheelView draws a centre
        // drawable and shadow gradients at the top and bottom instead.
        if (itemHeight > 0) {
            // mark the current item's slot
            int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
            float top = centerY - itemHeight / 2f;
            float bottom = top + itemHeight;
            canvas.drawLine(0, top, getWidth(), top, linePaint);
            canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
        }
    }

    // ---- turning ----

    /**
     * Moves the items by dy pixels; whenever the middle passes half an item, the next item
     * becomes the current one. A wheel that is not cyclic stops at its first and last item.
     *
     * @return false when the movement was stopped at an end
     */
    private boolean moveBy(int dy) {
        int count = getItemsCount();
        if (count == 0 || itemHeight == 0) {
            return false;
        }
        boolean free = true;
        offset += dy;
        int half = itemHeight / 2;
        while (offset > half) {
            if (!cyclic && currentItem == 0) {
                offset = 0;
                free = false;
                break;
            }
            offset -= itemHeight;
            changeCurrentItem(cyclic ? wrap(currentItem - 1, count) : currentItem - 1);
        }
        while (offset < -half) {
            if (!cyclic && currentItem == count - 1) {
                offset = 0;
                free = false;
                break;
            }
            offset += itemHeight;
            changeCurrentItem(cyclic ? wrap(currentItem + 1, count) : currentItem + 1);
        }
        if (!cyclic && ((currentItem == 0 && offset > 0) || (currentItem == count - 1 && offset < 0))) {
            offset = 0;
            free = false;
        }
        if (!itemsDirty) {
            placeItems();
        }
        invalidate();
        return free;
    }

    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollerY;
            lastScrollerY = y;
            boolean free = delta == 0 || moveBy(delta);
            if (more && free && !scroller.isFinished()) {
                postOnAnimation(this);
            } else {
                scroller.forceFinished(true);
                settle();
            }
        }
    };

    private void startFling(int velocityY) {
        if (!scrollingEnabled || getItemsCount() == 0) {
            return;
        }
        scroller.forceFinished(true);
        lastScrollerY = 0;
        scroller.fling(0, 0, 0, velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
        removeCallbacks(animator);
        postOnAnimation(animator);
    }

    /** Turns the wheel the rest of the way onto the nearest item, then ends the scrolling. */
    private void settle() {
        if (offset != 0) {
            lastScrollerY = 0;
            scroller.startScroll(0, 0, 0, -offset, SETTLE_DURATION);
            removeCallbacks(animator);
            postOnAnimation(animator);
        } else {
            finishScrolling();
        }
    }

    private void stopScrolling() {
        scroller.forceFinished(true);
        removeCallbacks(animator);
        dragging = false;
        if (offset != 0) {
            offset = 0;
            if (!itemsDirty) {
                placeItems();
            }
        }
        finishScrolling();
    }

    private void onTap(float y) {
        if (itemHeight == 0 || getItemsCount() == 0 || clickingListeners.isEmpty()) {
            return;
        }
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int k = Math.round((y - centerY - offset) / itemHeight);
        int index = indexAt(k);
        if (index < 0) {
            return;
        }
        for (WheelClickListener listener : new ArrayList<>(clickingListeners)) {
            listener.onItemClicked(this, index);
        }
    }

    // ---- touch ----

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            // taps are seen here, also when an item view handles them itself
            tapDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || !scrollingEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastTouchY = downY;
                flingDetector.onTouchEvent(event);
                if (!scroller.isFinished()) {
                    // caught while turning: hold it here
                    scroller.forceFinished(true);
                    removeCallbacks(animator);
                    beginDrag();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > touchSlop) {
                    lastTouchY = event.getY();
                    beginDrag();
                    return true;
                }
                return false;
            default:
                return dragging;
        }
    }

    private void beginDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        startScrolling();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return isEnabled();
        }
        if (!scrollingEnabled) {
            // still take the gesture so that taps reach the clicking listeners
            return true;
        }
        flingDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastTouchY = downY;
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    removeCallbacks(animator);
                    beginDrag();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    lastTouchY = event.getY();
                    beginDrag();
                }
                if (dragging) {
                    float y = event.getY();
                    moveBy((int) (y - lastTouchY));
                    lastTouchY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                if (wasDragging && scroller.isFinished()) {
                    // no fling was started by this release
                    settle();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(animator);
        super.onDetachedFromWindow();
    }
}
