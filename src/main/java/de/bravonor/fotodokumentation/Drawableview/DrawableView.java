package de.bravonor.fotodokumentation.Drawableview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import app.model.ResultCallback;

/**
 * Shows a photo fitted into the view and, while drawing is enabled, lets the user draw strokes on it with the
 * current color and stroke width (in screen pixels). The strokes are kept in the photo's coordinates, so that
 * {@link #getEditedBitmap()} gives the photo in its own size with the strokes drawn on it.
 * {@link #resultCallback} is told the number of strokes (an Integer) after each stroke and undo.
 */
public class DrawableView extends View {

    /** Told the number of strokes after each change. */
    public ResultCallback resultCallback = null;

    private Bitmap bitmap = null;
    private final Matrix imageMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * paths and paints are parallel lists: paints.get(i) draws paths.get(i). Every add and remove
     * must touch both at the same index.
     */
    private final ArrayList<Path> paths = new ArrayList<>();
    private final ArrayList<Paint> paints = new ArrayList<>();
    private Path currentPath = null;
    /**
     * Reused for every touch event to map one point without allocating.
     */
    private final float[] point = new float[2];

    private int color = Color.RED;
    private float strokeWidth = 10f;
    private boolean drawingEnabled = false;

    public DrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setDrawingEnabled(boolean enabled) {
        this.drawingEnabled = enabled;
    }

    /** Shows a photo; strokes drawn on the previous one are dropped. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        paths.clear();
        paints.clear();
        currentPath = null;
        // Uses the view size. Before the first layout the size is 0, the matrix stays identity,
        // and onSizeChanged fits the photo later.
        updateMatrix();
        invalidate();
        notifyStrokeCount();
    }

    /** Removes the last stroke. */
    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            // The removed stroke may be the one being drawn. Dropping currentPath keeps later move
            // events from extending a path that is no longer shown.
            currentPath = null;
            invalidate();
        }
        // Reports the count even when there was nothing to undo.
        notifyStrokeCount();
    }

    /** The photo in its own size with the strokes drawn on it; null without a photo. */
    public Bitmap getEditedBitmap() {
        if (bitmap == null) {
            return null;
        }
        // Draws on a mutable copy, so the shown photo keeps no strokes. The strokes are already in
        // photo coordinates, so no matrix is needed here.
        Bitmap edited = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(edited);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
        return edited;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.save();
        // Maps photo coordinates to the screen for both the photo and the strokes.
        canvas.concat(imageMatrix);
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With drawing off or no photo, the view's default touch handling applies.
        if (!drawingEnabled || bitmap == null) {
            return super.onTouchEvent(event);
        }
        point[0] = event.getX();
        point[1] = event.getY();
        // Turns the view coordinates of the touch into photo coordinates, the space the paths are
        // stored in.
        inverseMatrix.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(point[0], point[1]);
                // The stroke is added on ACTION_DOWN so it shows while it is drawn. The count is
                // reported only on ACTION_UP.
                paths.add(currentPath);
                paints.add(createPaint());
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    currentPath.lineTo(point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentPath != null) {
                    currentPath.lineTo(point[0], point[1]);
                    currentPath = null;
                    notifyStrokeCount();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) {
                    // A cancelled gesture drops its unfinished stroke, which is always the last
                    // entry. No count is reported.
                    paths.remove(paths.size() - 1);
                    paints.remove(paints.size() - 1);
                    currentPath = null;
                }
                break;
            default:
                // Other actions, such as extra pointers, are consumed without a redraw.
                return true;
        }
        invalidate();
        return true;
    }

    private Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // the stroke is drawn in the photo's coordinates: scale it so that it looks strokeWidth pixels wide on screen
        float scale = inverseMatrix.mapRadius(1f);
        // Example: a photo 4000 px wide in a 1000 px view gives a scale of 4, so a width of 10
        // becomes 40 photo pixels. A scale of 0 falls back to 1.
        paint.setStrokeWidth(strokeWidth * (scale > 0 ? scale : 1f));
        return paint;
    }

    /** Fits the photo into the view, centered. */
    private void updateMatrix() {
        imageMatrix.reset();
        // Without a photo or before layout, the matrix stays identity.
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            imageMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        // Kept in step with imageMatrix. Touch mapping and stroke width both read the inverse.
        imageMatrix.invert(inverseMatrix);
    }

    private void notifyStrokeCount() {
        if (resultCallback != null) {
            resultCallback.onResult(Integer.valueOf(paths.size()));
        }
    }
}
