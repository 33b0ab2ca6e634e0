/*
 * Shows a camera preview in a centred dialog and delivers one scanned barcode to a caller. onStart
 * sizes the window and calls initDetectors, which builds a barcode detector and a CameraSource and
 * starts them in the preview. The detector feeds a tracker factory that also receives this dialog
 * as its ResultCallback, so onResult forwards the value to the caller's listener, stops the camera
 * and dismisses. Touches on the preview go to a pinch detector, whose cumulative factor becomes a
 * zoom when the gesture ends, and to a tap detector. Build it through newInstance so context and
 * listener are set.
 */
package app.barcode;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.Barcode;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.ui.camera.BarcodeGraphic;
import de.bravonor.search.ui.camera.BarcodeTrackerFactory;
import de.bravonor.search.ui.camera.CameraSourcePreview;
import de.bravonor.search.ui.camera.GraphicOverlay;

import java.io.IOException;
import java.util.ArrayList;

import app.model.ResultCallback;

import com.google.android.gms.vision.MultiProcessor;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import de.bravonor.search.ui.camera.CameraSource;

/**
 * Implements ResultCallback so the detection pipeline can report back through the same dialog that
 * owns the camera.
 */
public class BarcodeScanDialog extends DialogFragment implements View.OnTouchListener, ResultCallback {
    private static final String TAG = BarcodeScanDialog.class.getSimpleName() + ",";
    private CameraSourcePreview preview;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private ArrayList<Integer> ids = null;
    private ResultCallback listener = null;
    /**
     * Written only by onDismiss in this class; it is public, so callers can read it.
     */
    public boolean dismissed = false;
    /**
     * Running pinch factor shared by every gesture; it is never reset, so each new pinch starts
     * from the last zoom.
     */
    private double scaleFactor = 1.0;
    /**
     * Set by newInstance, or by onCreate from getContext() when the fragment was created another
     * way.
     */
    private Context context = null;
    int num;

    /**
     * Must run after onCreateView, because createCameraSource and startCameraSource use
     * graphicOverlay and preview from the inflated layout.
     */
    private void initDetectors() {
        gestureDetector = new GestureDetector(context, new TapListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        createCameraSource(true, false);
        startCameraSource();
    }

    /**
     * Each call replaces barcodeDetector and cameraSource with new objects. initDetectors passes
     * autoFocus true and useFlash false, which gives continuous-picture focus and no torch.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this, null);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());
        // On a device without the detector's native parts the builder still runs, so the camera
        // opens but no barcodes are reported yet.
        if (!barcodeDetector.isOperational()) {
            // The detector is not operational until its native dependencies are available.
            Log.w("bau-mobil", TAG + "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

            // With a null receiver, registerReceiver only returns the current sticky intent for
            // the filter and registers nothing.
            context.registerReceiver(null, lowStorageFilter);
        }
        // A null flash mode leaves the camera's flash setting unchanged; only useFlash true asks
        // for the torch.
        String flash = (!useFlash ? null : Camera.Parameters.FLASH_MODE_TORCH);
        // The focus mode is passed only from API 14 upward; older devices build the same source
        // without it.
        if(Build.VERSION.SDK_INT >= 14) {

            String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            if(!autoFocus) {
                focusMode = null;
            }
            cameraSource = new CameraSource.CameraSourceBuilder(context, barcodeDetector)
                    .setFacing(0)
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f)
                    .setFocusMode(focusMode)
                    .setFlashMode(flash)
                    .build();

        } else {
            cameraSource = new CameraSource.CameraSourceBuilder(context, barcodeDetector)
                    .setFacing(0)
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f)
                    .setFlashMode(flash)
                    .build();
        }

    }
    /**
     * Stores context and listener on the instance rather than in the arguments bundle, so a
     * fragment the framework recreates has neither and onCreate must supply the context.
     */
    public static BarcodeScanDialog newInstance(Context context, ResultCallback listener ) {
        BarcodeScanDialog frag = new BarcodeScanDialog();
        Bundle args = new Bundle();
        args.putInt("num", 1);
        frag.setArguments(args);
        frag.context = context;
        frag.listener = listener;
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }
    /**
     * Returns true only when the overlay has a first graphic and that graphic holds a barcode;
     * otherwise it logs which of the two was missing and returns false.
     */
    private boolean handleBarcodeTap(float x, float y){
        boolean retval = false;

        BarcodeGraphic graphic = graphicOverlay.getFirstGraphic();
        Barcode m_barcode = null;
        if(graphic != null) {
            m_barcode = graphic.getBarcode();
            if( m_barcode != null ) {
                Intent data = new Intent();
                data.putExtra("Barcode", m_barcode);
                retval = true;
            }
            else {
                Log.d("bau-mobil", TAG + "barcode data is null");
            }
        }
        else
        {
            Log.d("bau-mobil", TAG + "no barcode detected");
        }
        return retval;
    }
    /**
     * Does nothing when createCameraSource produced no source.
     */
    private void startCameraSource() {

        // Check that the device has play services available.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                context);
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("bau-mobil", TAG + "Unable to start camera source.", e);
                // Releasing and clearing the source after a failed start lets onResume see null
                // and try initDetectors again.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // DialogFragment registers itself as the dialog's dismiss listener; detaching it here
        // keeps a dismiss during view teardown from calling back into this fragment.
        if (getDialog() != null && isAdded()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
        Log.d("bau-mobil", TAG + "OnDestroy BarcodeScanView");
    }
    @Override
    public void onStart() {
        final Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // For a 1080 by 1920 display the window becomes 810 by 1440 (0.75 of each side, truncated
        // to int).
        int width = (int)(size.x * 0.75);
        int height = (int)(size.y * 0.75);
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        // Runs on every start, so coming back from the background builds a fresh detector and
        // camera source.
        initDetectors();
        super.onStart();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("mNum", num);
    }
    @Override
    public void onResume() {
        // Rebuilds only when the source is missing, for example after a failed start or after
        // stopCameraSource.
        if (cameraSource == null) initDetectors();
        super.onResume();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }
    /**
     * cameraSource is cleared even when preview.stop() throws, so a later onResume always
     * rebuilds.
     */
    public void stopCameraSource() {
        if(cameraSource != null) {
            Log.d("bau-mobil", TAG + "Camera source active");
            try {
                preview.stop();
                scaleDetector = null;
            } catch(Exception e) {
                Log.e("bau-mobil", TAG + "Unable to Close camera source.", e);
            }
            cameraSource = null;
        }
    }

    @Override
    public void onResult(Object value) {

        if(listener != null) {
            listener.onResult(value);
        }
        // The camera is stopped before dismiss, so no frames are processed while the dialog
        // closes.
        stopCameraSource();
        this.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations =
                R.style.Baumobil_DialogAnimation;
    }
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        dismissed = false;
        super.onDismiss(dialog);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to both detectors and is always consumed, so the preview gets no other
        // touch handling.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
    /**
     * Both single-tap callbacks route to handleBarcodeTap with raw screen coordinates.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return handleBarcodeTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return handleBarcodeTap(e.getRawX(), e.getRawY()) || super.onDoubleTap(e);
        }

    }

    private class ScaleListener implements
            ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            scaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            Log.d("bau-mobil", TAG + " Scale Factor:" + String.valueOf(scaleFactor));
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The zoom is applied once per gesture, when the pinch ends, with the clamped
            // cumulative factor.
            cameraSource.doZoom(scaleFactor);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) context = getContext();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.barcodeerfassung, container, false);
        try {
            Rect displayRectangle = new Rect();
            Window window = getDialog().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            // The layout gets at least 70 percent of the visible frame; for a 1000 by 1600 frame
            // that is 700 by 1120.
            view.setMinimumWidth((int)(displayRectangle.width() * 0.7f));
            view.setMinimumHeight((int)(displayRectangle.height() * 0.7f));

            Button m_btn_Abbruch = view.findViewById(R.id.Button_Abbruch);
            m_btn_Abbruch.setOnClickListener(clickListener);
            preview = (CameraSourcePreview) view.findViewById(R.id.preview);
            graphicOverlay = (GraphicOverlay<BarcodeGraphic>) view.findViewById(R.id.graphicOverlay);
            preview.setOnTouchListener((View.OnTouchListener)this);

        } catch (Exception ex) {
            Log.e("bau-mobil", TAG + ":" + ex.getMessage());
        }
        return view;
    }
    final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v)
        {
            AppUtils.vibrate2(v.getContext());
            switch(v.getId())
            {

                case R.id.Button_Abbruch:
                    // Cancel stops the camera and dismisses without calling listener, so the
                    // caller gets no result.
                    stopCameraSource();
                    dismiss();
                    break;
            }
        }
    };
}
