package paint;

/**
 * The pen used to draw on a photo (ShowFoto, ColorPickerDialog): color and stroke width, and the
 * drawing surface's zoom limits and canvas size.
 */
public class PaintSettings {

    /**
     * Defaults to 0, which as an ARGB color is fully transparent.
     */
    private int color;
    private float strokeWidth = 10f;
    private boolean antiAlias = true;
    /**
     * Zoom ranges from 1 to 3 times unless set otherwise.
     */
    private float minZoom = 1f;
    private float maxZoom = 3f;
    /**
     * The canvas size is 0 until it is set.
     */
    private int canvasWidth;
    private int canvasHeight;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setAntiAlias(boolean antiAlias) {
        this.antiAlias = antiAlias;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }
}
