package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream (a file being uploaded) to an output stream and reports the progress in percent.
 */
public class ProgressStream {

    /**
     * Told the percentage copied so far, each time it grows.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    private static final int BUFFER_SIZE = 8192;

    private final InputStream input;
    private final long total;
    private ProgressListener listener = null;

    /**
     * @param input the data
     * @param total the number of bytes the input holds (for the percentage)
     */
    public ProgressStream(InputStream input, long total) {
        this.input = input;
        this.total = total;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Copies all of the input to the output and closes the input.
     */
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long written = 0;
        int lastPercent = -1;
        try {
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                written += n;
                // Without a positive total no progress is reported, which avoids a division by
                // zero.
                if (listener != null && total > 0) {
                    // Multiplied in long before dividing, so large files do not overflow; capped
                    // at 100 when the input holds more than total. E.g. 4096 of 8192 bytes gives
                    // 50.
                    int percent = (int) Math.min(100, written * 100 / total);
                    // Reports only changes, so there are at most 101 calls however many reads.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent);
                    }
                }
            }
            out.flush();
        } finally {
            input.close();
        }
    }
}
