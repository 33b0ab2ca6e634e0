/*
 * Opens one camera by facing, configures it in createCamera and registers a FrameProcessor as its
 * buffered preview callback. The camera fills BUFFER_COUNT byte arrays in turn, and onPreviewFrame
 * keeps only the newest undelivered one. The processing thread wraps that array in a Frame using
 * previewSize and rotation, passes it to the detector and returns the array to the camera.
 * previewSize and rotation are set before that thread starts. start, stop, release and doZoom all
 * hold cameraLock, and stop joins the thread before it releases the camera.
 */
package de.bravonor.search.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera for barcode scanning: shows its preview on a surface and hands the preview images, one at a
 * time, to a detector (on a thread of its own; images that come while the detector is busy are skipped).
 * Made with {@link CameraSourceBuilder}; started and stopped by {@link CameraSourcePreview}.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = CameraSource.class.getSimpleName() + ",";

    /** Number of preview buffers the camera fills in turn. */
    private static final int BUFFER_COUNT = 4;

    private final Context context;
    private final Detector<?> detector;
    /**
     * Guards camera, frameProcessor and processingThread, so start, stop, release and doZoom do
     * not interleave.
     */
    private final Object cameraLock = new Object();

    private Camera camera;
    /**
     * Requested settings, overridden through the builder. createCamera reads them each time the
     * camera is opened, and doZoom also reads zoom.
     */
    private int facing = CAMERA_FACING_BACK;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode = null;
    private String flashMode = null;
    private double zoom = 1.0;

    /**
     * Set in createCamera and read without a lock by getPreviewSize and by the processing thread.
     * It is null until the first start and keeps its value after stop.
     */
    private Size previewSize;
    /** Rotation of the images in quarter turns (0..3), as the detector needs it. */
    private int rotation;

    /**
     * start creates a new FrameProcessor and thread each time, because a stopped processor's
     * active flag is never set back to true. stop drops both.
     */
    private FrameProcessor frameProcessor;
    private Thread processingThread;

    /**
     * Builds a camera source for a detector.
     */
    public static class CameraSourceBuilder {
        private final CameraSource cameraSource;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            cameraSource = new CameraSource(context, detector);
        }

        /** @param facing {@link #CAMERA_FACING_BACK} or {@link #CAMERA_FACING_FRONT} */
        public CameraSourceBuilder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            cameraSource.facing = facing;
            return this;
        }

        /** The preview size wanted; the camera's supported size closest to it is used. */
        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        /** The frame rate wanted; the camera's supported range closest to it is used. */
        public CameraSourceBuilder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            cameraSource.requestedFps = fps;
            return this;
        }

        /** A {@link Camera.Parameters} focus mode, or null for the camera's default. */
        public CameraSourceBuilder setFocusMode(String mode) {
            // Not checked here: createCamera sets the mode only if the camera lists it as
            // supported, and logs otherwise.
            cameraSource.focusMode = mode;
            return this;
        }

        /** A {@link Camera.Parameters} flash mode, or null for the camera's default. */
        public CameraSourceBuilder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Opens the camera and starts its preview on the surface and the detection.
     *
     * @throws IOException if the camera cannot be opened or the surface cannot be used
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            // A second start while the camera is open returns at once and keeps the earlier
            // surface.
            if (camera != null) {
                return this;
            }
            camera = createCamera();
            frameProcessor = new FrameProcessor(camera);
            // The callback is registered before startPreview so that the first filled buffer
            // already reaches the processor.
            camera.setPreviewCallbackWithBuffer(frameProcessor);
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // Releasing the camera and clearing the fields leaves the source closed, so a
                // later start opens the camera afresh. RuntimeExceptions are wrapped so that
                // callers handle only IOException.
                camera.release();
                camera = null;
                frameProcessor = null;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            processingThread = new Thread(frameProcessor, "CameraSource");
            processingThread.start();
        }
        return this;
    }

    /**
     * Stops the detection and the preview and closes the camera; {@link #start} may be called again.
     */
    public void stop() {
        synchronized (cameraLock) {
            // The processor is stopped and its thread joined before the camera is released. That
            // way the finally block in run, which returns a buffer to the camera, runs while the
            // camera is still open.
            if (frameProcessor != null) {
                frameProcessor.stop();
            }
            if (processingThread != null) {
                try {
                    // onPreviewFrame and run synchronize on the processor's own lock, not on
                    // cameraLock, so joining here while holding cameraLock does not keep the
                    // thread from finishing.
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d("bau-mobil", TAG + "Frame processing thread interrupted on stop.");
                }
                processingThread = null;
            }
            frameProcessor = null;

            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e("bau-mobil", TAG + "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        synchronized (cameraLock) {
            // Stopping first ends the processing thread, so no frame reaches the detector after it
            // is released.
            stop();
            detector.release();
        }
    }

    /**
     * Zooms the camera to a magnification (1.0 = no zoom; the nearest zoom step the camera has at or below it).
     * Before the camera is started the value is kept and applied on start.
     */
    public void doZoom(double scale) {
        synchronized (cameraLock) {
            // The value is stored either way, so createCamera applies it on the next start. With
            // an open camera, the parameters are written back only when applyZoom reports zoom
            // support.
            zoom = scale;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (applyZoom(parameters)) {
                    camera.setParameters(parameters);
                }
            }
        }
    }

    /** The size of the preview images (known once the camera is started), or null. */
    public Size getPreviewSize() {
        return previewSize;
    }

    /** {@link #CAMERA_FACING_BACK} or {@link #CAMERA_FACING_FRONT}. */
    public int getCameraFacing() {
        return facing;
    }

    private Camera createCamera() throws IOException {
        int cameraId = findCameraId(facing);
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera newCamera;
        try {
            // Camera.open throws a RuntimeException when the camera cannot be opened, for example
            // when it is in use. Here it becomes the IOException that start declares.
            newCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }

        try {
            Camera.Parameters parameters = newCamera.getParameters();

            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size == null) {
                throw new IOException("Could not find suitable preview size.");
            }
            previewSize = new Size(size.width, size.height);
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);

            int[] fpsRange = chooseFpsRange(parameters.getSupportedPreviewFpsRange());
            if (fpsRange != null) {
                parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                        fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }

            // Sets the rotation field and the display orientation and puts the picture rotation
            // into parameters, which setParameters below applies.
            setRotation(newCamera, parameters, cameraId);

            if (focusMode != null) {
                List<String> modes = parameters.getSupportedFocusModes();
                if (modes != null && modes.contains(focusMode)) {
                    parameters.setFocusMode(focusMode);
                } else {
                    Log.i("bau-mobil", TAG + "Camera focus mode " + focusMode + " is not supported on this device.");
                }
            }
            if (flashMode != null) {
                List<String> modes = parameters.getSupportedFlashModes();
                if (modes != null && modes.contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                } else {
                    Log.i("bau-mobil", TAG + "Camera flash mode " + flashMode + " is not supported on this device.");
                }
            }
            applyZoom(parameters);

            newCamera.setParameters(parameters);

            // NV21 uses 12 bits per pixel, so for 1024x768 this is ceil(1024*768*12/8.0) + 1 =
            // 1179649 bytes per buffer.
            int bufferSize = (int) Math.ceil(size.width * size.height
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0) + 1;
            // With four buffers, the camera can keep filling one while another waits in
            // pendingData and a third is with the detector.
            for (int i = 0; i < BUFFER_COUNT; i++) {
                newCamera.addCallbackBuffer(new byte[bufferSize]);
            }
            return newCamera;
        } catch (IOException | RuntimeException e) {
            // Any configuration failure releases the opened camera before the error propagates.
            newCamera.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the size with the smallest sum of width and height differences. For 1024x768, 1280x720
     * scores 256+48=304 and 960x720 scores 64+48=112, so 960x720 wins. A tie keeps the earlier
     * size, and a null or empty list gives null.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int minDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
                if (diff < minDiff) {
                    best = size;
                    minDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Frame-rate ranges are in thousandths of a frame per second, so 30 fps becomes 30000. The
     * distance adds up both ends: [15000,30000] scores 15000 and [30000,30000] scores 0, so the
     * latter is chosen. A null or empty list gives null, and the camera's range is then left as it
     * is.
     */
    private int[] chooseFpsRange(List<int[]> ranges) {
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int minDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < minDiff) {
                    best = range;
                    minDiff = diff;
                }
            }
        }
        return best;
    }

    /** Turns the preview to the display's orientation and notes the image rotation for the detector. */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle;
        int displayAngle;
        // A front camera is mirrored, so the display turn is added and the preview orientation
        // reversed; a back camera subtracts the turn. On an unturned display, a back camera with
        // orientation 90 gives angle 90, rotation 1 and preview 90. A front camera with
        // orientation 270 gives angle 270 and preview 90.
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    private boolean applyZoom(Camera.Parameters parameters) {
        if (!parameters.isZoomSupported()) {
            return false;
        }
        // Zoom ratios are in hundredths (100 means 1x) and ascending. The loop keeps the last
        // index whose ratio is at most the wanted value, up to getMaxZoom. With ratios 100, 150,
        // 200 and zoom 1.7, wanted is 170 and level 1 is chosen. Any zoom below the first ratio
        // gives level 0.
        List<Integer> ratios = parameters.getZoomRatios();
        int wanted = (int) Math.round(zoom * 100);
        int level = 0;
        for (int i = 0; ratios != null && i < ratios.size() && i <= parameters.getMaxZoom(); i++) {
            if (ratios.get(i) <= wanted) {
                level = i;
            }
        }
        parameters.setZoom(level);
        return true;
    }

    /**
     * Receives the preview images and hands the newest one to the detector on the processing thread.
     */
    private class FrameProcessor implements Runnable, Camera.PreviewCallback {
        private final Camera frameCamera;
        private final Object lock = new Object();
        private final long startTime = SystemClock.elapsedRealtime();
        private boolean active = true;
        /**
         * At most one undelivered buffer is held here; non-null means a frame is waiting for run.
         * active and the pending fields are touched only under lock.
         */
        private byte[] pendingData;
        private long pendingTimeMillis;
        /**
         * Counts every frame received, skipped ones included, so the ids passed to the detector
         * can jump.
         */
        private int pendingFrameId = 0;

        FrameProcessor(Camera camera) {
            this.frameCamera = camera;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                if (pendingData != null) {
                    // the detector is still busy: skip the older image and give its buffer back
                    frameCamera.addCallbackBuffer(pendingData);
                }
                pendingData = data;
                pendingTimeMillis = SystemClock.elapsedRealtime() - startTime;
                pendingFrameId++;
                lock.notifyAll();
            }
        }

        void stop() {
            synchronized (lock) {
                // notifyAll wakes run out of wait so that it sees active as false and returns.
                active = false;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Frame frame;
                synchronized (lock) {
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Checked after the wait so that a stop ends the loop even when a frame is
                    // pending.
                    if (!active) {
                        return;
                    }
                    // Taking the buffer and clearing pendingData keeps onPreviewFrame from handing
                    // this buffer back to the camera while the detector still reads it.
                    data = pendingData;
                    pendingData = null;
                    // The Frame is built inside the lock because the id and timestamp change with
                    // the next onPreviewFrame. ByteBuffer.wrap shares the array rather than
                    // copying it.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(pendingTimeMillis)
                            .setRotation(rotation)
                            .build();
                }
                try {
                    // Detection runs outside the lock so that onPreviewFrame is not blocked;
                    // meanwhile, newer frames replace one another in pendingData.
                    detector.receiveFrame(frame);
                } catch (Throwable t) {
                    Log.e("bau-mobil", TAG + "Exception thrown from receiver.", t);
                } finally {
                    // The buffer goes back to the camera whether or not detection succeeded, so
                    // the four buffers keep circulating.
                    frameCamera.addCallbackBuffer(data);
                }
            }
        }
    }
}
