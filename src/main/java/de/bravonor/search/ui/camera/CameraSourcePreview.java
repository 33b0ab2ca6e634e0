package de.bravonor.search.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the preview of a {@link CameraSource}: starts the camera as soon as its surface is ready and tells the
 * overlay the preview size, so that the graphics line up with the image.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = CameraSourcePreview.class.getSimpleName() + ",";

    private final SurfaceView surfaceView;
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the camera source on this preview (now, or when the surface becomes ready).
     *
     * @param overlay gets the preview size and camera facing; may be null
     * @throws IOException if the camera cannot be started
     */
    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        this.overlay = overlay;
        // A null source stops the old one before it is dropped.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            // Remembered until the surface exists; startIfReady also runs from surfaceCreated and
            // onLayout.
            startRequested = true;
            startIfReady();
        }
    }

    /** Stops the camera source (it can be started again). */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // If this throws, startRequested stays true, so the next surfaceCreated or layout
            // tries again.
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                // min and max do not depend on how the camera reports the size. With 960x720, the
                // overlay gets 720x960 in portrait and 960x720 in landscape.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (isPortraitMode()) {
                    // the preview is turned by 90 degrees: width and height swap
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                // Removes graphics left from an earlier run.
                overlay.clear();
            }
            startRequested = false;
        }
    }

    private boolean isPortraitMode() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e("bau-mobil", TAG + "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int childWidth = width;
        int childHeight = height;

        // Without a started camera, the size is null and the child fills the view.
        Size size = cameraSource != null ? cameraSource.getPreviewSize() : null;
        if (size != null) {
            int previewWidth = size.getWidth();
            int previewHeight = size.getHeight();
            if (isPortraitMode()) {
                int tmp = previewWidth;
                previewWidth = previewHeight;
                previewHeight = tmp;
            }
            // fill the view and keep the image's aspect ratio (the part outside the view is cut off)
            float widthRatio = (float) width / (float) previewWidth;
            float heightRatio = (float) height / (float) previewHeight;
            if (widthRatio > heightRatio) {
                childWidth = width;
                childHeight = (int) ((float) previewHeight * widthRatio);
            } else {
                childWidth = (int) ((float) previewWidth * heightRatio);
                childHeight = height;
            }
        }

        int offsetX = (width - childWidth) / 2;
        int offsetY = (height - childHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(offsetX, offsetY, offsetX + childWidth, offsetY + childHeight);
        }

        try {
            // Layout is another chance to start, for example after an earlier attempt failed.
            startIfReady();
        } catch (IOException e) {
            Log.e("bau-mobil", TAG + "Could not start camera source.", e);
        }
    }
}
