package de.bravonor.search.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A view drawn over the camera preview that shows graphics (e.g. a frame around each detected barcode).
 * The graphics work in preview image coordinates; {@link #setCameraInfo} gives the image size so that
 * they are scaled to the view (and mirrored for the front camera).
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Guards the graphics list and the preview size and facing. onDraw holds it while drawing, so
     * add, remove and clear from another thread wait until the frame is drawn.
     */
    private final Object lock = new Object();
    private final ArrayList<T> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    /**
     * Both factors start at 1, so graphics drawn before a frame with a known preview size use
     * image pixels unchanged. Only onDraw updates them.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    private int facing = CameraSource.CAMERA_FACING_BACK;

    /**
     * Something drawn on the overlay. {@link #draw(Canvas)} maps image coordinates with the scale and translate
     * helpers.
     */
    public abstract static class Graphic {
        private final GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A horizontal length in image pixels as view pixels. */
        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScaleFactor;
        }

        /** A vertical length in image pixels as view pixels. */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        /** An image x coordinate as a view x coordinate (mirrored for the front camera). */
        public float translateX(float x) {
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
                // Mirrors around the view's right edge. With a view 1080 wide and a scaled x of
                // 100, the front camera gives 980.
                return overlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        /** An image y coordinate as a view y coordinate. */
        public float translateY(float y) {
            return scaleY(y);
        }

        /** Redraws the overlay. */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Removes all graphics. */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // Called outside the lock; postInvalidate may be called from any thread.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /** The graphic added first, or null if there is none. */
    public T getFirstGraphic() {
        synchronized (lock) {
            return graphics.isEmpty() ? null : graphics.get(0);
        }
    }

    /** Size of the preview images and the camera facing ({@link CameraSource#CAMERA_FACING_BACK} or _FRONT). */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // A zero preview size would divide by zero. The last factors stay in use until
            // setCameraInfo gives a size.
            if (previewWidth != 0 && previewHeight != 0) {
                // Example: a view 1080 wide over a 640 wide preview gives 1.6875.
                widthScaleFactor = (float) getWidth() / (float) previewWidth;
                heightScaleFactor = (float) getHeight() / (float) previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
