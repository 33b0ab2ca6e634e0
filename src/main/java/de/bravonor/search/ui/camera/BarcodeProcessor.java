package de.bravonor.search.ui.camera;

import app.model.ResultCallback;

/**
 * The barcode tracking of the device and vehicle pickers: each newly seen barcode goes to the picker's callback,
 * which looks up the cost centre of the scanned kind ("GE" device, "FA" vehicle).
 */
public class BarcodeProcessor extends BarcodeTrackerFactory {

    /**
     * Behaves exactly like BarcodeTrackerFactory; overlay, callback and kind may be null there as
     * well.
     */
    public BarcodeProcessor(GraphicOverlay<BarcodeGraphic> overlay, ResultCallback callback, String kind) {
        super(overlay, callback, kind);
    }
}
