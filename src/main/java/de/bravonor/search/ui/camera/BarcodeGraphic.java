/*
 * Keeps the latest Barcode of one tracked code and paints it in overlay coordinates. updateItem
 * stores the barcode and asks the overlay to redraw, and draw maps the stored box through
 * translateX and translateY before painting it.
 */
package de.bravonor.search.ui.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws a detected barcode on the overlay: a frame around it and its value below.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private final Paint rectPaint;
    private final Paint textPaint;
    /**
     * volatile so that a barcode stored by updateItem from another thread is seen by draw.
     */
    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay<?> overlay) {
        super(overlay);

        rectPaint = new Paint();
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(36.0f);
    }

    /** The barcode shown last, or null. */
    public Barcode getBarcode() {
        return barcode;
    }

    /** Shows the barcode (its latest position) and redraws. */
    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local so that a concurrent updateItem cannot swap the barcode between
        // the null check and the drawing.
        Barcode current = barcode;
        if (current == null) {
            return;
        }
        RectF rect = new RectF(current.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        // Reorders the edges so that left ≤ right and top ≤ bottom in case the translation flipped
        // an axis. The text below relies on rect.left and rect.bottom being the true edges.
        rect.sort();
        canvas.drawRect(rect, rectPaint);

        if (current.displayValue != null) {
            canvas.drawText(current.displayValue, rect.left, rect.bottom + textPaint.getTextSize(), textPaint);
        }
    }
}
