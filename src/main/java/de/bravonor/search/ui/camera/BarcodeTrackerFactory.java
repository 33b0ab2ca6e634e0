package de.bravonor.search.ui.camera;

import android.util.Log;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import app.model.ResultCallback;

/**
 * Makes a tracker for each barcode the detector finds: the tracker shows the barcode on the overlay while it is
 * in view and hands it to the callback once, when it is first seen.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private static final String TAG = BarcodeTrackerFactory.class.getSimpleName() + ",";

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final ResultCallback callback;
    private final String kind;

    /**
     * @param overlay  shows the barcodes in view; may be null
     * @param callback receives each newly seen {@link Barcode}
     * @param kind     what is scanned for (e.g. "GE" devices, "FA" vehicles), used in the log; may be null
     */
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, ResultCallback callback, String kind) {
        this.overlay = overlay;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each detected barcode gets its own graphic and tracker, so each has its own frame and
        // its own reported flag.
        return new BarcodeGraphicTracker(new BarcodeGraphic(overlay));
    }

    /**
     * Follows one barcode: adds its graphic to the overlay, updates it and removes it when the barcode is gone.
     */
    private class BarcodeGraphicTracker extends Tracker<Barcode> {
        private final BarcodeGraphic graphic;
        private boolean shown = false;
        /**
         * Never reset: a barcode that goes missing and comes back to the same tracker is shown
         * again but not reported again.
         */
        private boolean reported = false;

        BarcodeGraphicTracker(BarcodeGraphic graphic) {
            this.graphic = graphic;
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
            // shown keeps the graphic from being added twice and lets it be added again after
            // onMissing.
            if (overlay != null && !shown) {
                overlay.add(graphic);
                shown = true;
            }
            graphic.updateItem(item);

            if (!reported) {
                reported = true;
                Log.d("bau-mobil", TAG + "barcode detected" + (kind != null ? " (" + kind + ")" : "") + ": " + item.displayValue);
                if (callback != null) {
                    // Called on the thread that feeds the detector (CameraSource's processing
                    // thread), not the UI thread.
                    callback.onResult(item);
                }
            }
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detections) {
            hide();
        }

        @Override
        public void onDone() {
            hide();
        }

        private void hide() {
            if (overlay != null && shown) {
                overlay.remove(graphic);
                shown = false;
            }
        }
    }
}
