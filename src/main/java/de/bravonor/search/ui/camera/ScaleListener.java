package de.bravonor.search.ui.camera;

import android.view.ScaleGestureDetector;

/**
 * Pinch-to-zoom for the scanner: the pinch scales the camera's magnification (between 1x and 5x), applied when
 * the pinch ends.
 */
public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    private final CameraSource cameraSource;
    private double scaleFactor = 1.0;

    public ScaleListener(CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scaleFactor *= detector.getScaleFactor();
        // The factor accumulates across pinches, so a new pinch continues from the last zoom. It
        // is kept within 1 to 5.
        scaleFactor = Math.max(1.0, Math.min(scaleFactor, 5.0));
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // True so the detector keeps sending onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (cameraSource != null) {
            // The zoom is applied once per pinch, at its end, not on every scale event.
            cameraSource.doZoom(scaleFactor);
        }
    }
}
