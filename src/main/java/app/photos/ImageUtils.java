/*
 * Static photo helpers that copy an image file into the app's photo directory under a random name,
 * pick a BitmapFactory sample size, copy a fixed list of EXIF tags from one image to another with
 * optional overrides, and turn EXIF orientation codes into rotation degrees. File streams go
 * through Sentry's instrumented stream factories. Both EXIF methods catch every exception and only
 * log it, so a caller cannot tell whether the tags were written.
 */
package app.photos;

import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import de.bravonor.baumobil.AppUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName() + ",";
    /**
     * Copies the file byte for byte to "f" plus a random UUID plus ".jpg" and returns that path.
     * The name ends in .jpg whatever the source holds, and I/O errors propagate to the caller.
     */
    public static String copyFile(String sourcePath) throws IOException {
        UUID uuid = UUID.randomUUID();
        File sourceFile = new File(sourcePath);
        String destinationPath = AppUtils.getPhotoStorageDir() + "/" + "f" + uuid.toString() + ".jpg";
        File destinationFile = new File(destinationPath);
        // The input is opened first and closed in the outer finally, so it is closed even when
        // opening the output fails.
        InputStream inputStream = SentryFileInputStream.Factory.create(new FileInputStream(sourceFile), sourceFile);
        try {
            OutputStream outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(destinationFile), destinationFile);
            try {
                byte[] bArr = new byte[1024];
                while (true) {
                    int read = inputStream.read(bArr);
                    // read returns -1 at end of file, which ends the loop.
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(bArr, 0, read);
                }
                // The path is returned only after both finally blocks have closed the streams.
                return destinationPath;
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    // Largest power of two that still keeps both halved dimensions at or above the requested size
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Example: a 4000x3000 image with a request of 1000x750 gives halves of 2000x1500. The
        // loop doubles 1 to 2 (2000>=1000, 1500>=750) and then to 4 (1000>=1000, 750>=750), and
        // stops at 500<1000. It returns 4, which decodes to 1000x750.
        int srcHeight = options.outHeight;
        int srcWidth = options.outWidth;
        int inSampleSize = 1;
        // An image no larger than the request in either dimension keeps 1, meaning no
        // downsampling.
        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            int halfHeight = srcHeight / 2;
            int halfWidth = srcWidth / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Copies every listed tag that the source has into destinationPath, replacing Orientation,
     * ImageWidth and ImageLength with the given numbers when each is above zero. An override
     * applies only to a tag the source has: if the source lacks ImageWidth, none is written even
     * for a positive width.
     */
    public static void copyExifWithOrientation(ExifInterface sourceExif, String destinationPath,
                                               int orientation, int width, int height) {
        try {
            String[] attributesList = new String[]{"ApertureValue", "DateTime", "DateTimeDigitized", "ExposureTime", "Flash", "FocalLength", "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp", "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp", "ImageLength", "ImageWidth", "Make", "Model", "Orientation", "SubSecTime", "SubSecTimeDigitized", "SubSecTimeOriginal", "WhiteBalance"};
            ExifInterface newExif = new ExifInterface(destinationPath);
            // flipHorizontally changes the in-memory source tags, Orientation included, before
            // copying, so a flipped source's orientation reaches the copy altered unless
            // orientation overrides it. Nothing is saved back to the source file.
            if (sourceExif.isFlipped()) {
                sourceExif.flipHorizontally();
            }
            for (String attribute : attributesList) {
                String value = sourceExif.getAttribute(attribute);
                if (value != null) {
                    // != compares references. It matches here because attribute comes from the
                    // array's string literals, and equal literals in Java are the same interned
                    // object.
                    if (("Orientation" != attribute) || (orientation <= 0)) {
                        if ("ImageWidth" != attribute || width <= 0) {
                            if ("ImageLength" != attribute || height <= 0) {
                                newExif.setAttribute(attribute, value);
                            } else {
                                newExif.setAttribute(attribute, String.valueOf(height));
                            }
                        } else {
                            newExif.setAttribute(attribute, String.valueOf(width));
                        }
                    } else {
                        newExif.setAttribute(attribute, String.valueOf(orientation));
                    }
                }
            }
            newExif.saveAttributes();
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + e.getMessage());
        }
    }

    /**
     * Same copy as above, without the flip or the size overrides; only Orientation can be
     * replaced.
     */
    public static void copyExif(File sourceFile, String destinationPath, int orientation) {
        try {
            ExifInterface sourceExif = new ExifInterface(sourceFile);
            String[] attributesList = new String[]{"ApertureValue", "DateTime", "DateTimeDigitized", "ExposureTime", "Flash", "FocalLength", "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp", "GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp", "ImageLength", "ImageWidth", "Make", "Model", "Orientation", "SubSecTime", "SubSecTimeDigitized", "SubSecTimeOriginal", "WhiteBalance"};
            ExifInterface newExif = new ExifInterface(destinationPath);
            for (String attribute : attributesList) {
                String value = sourceExif.getAttribute(attribute);
                if (value != null) {
                    if (attribute == "Orientation"
                            && orientation > 0) {
                        newExif.setAttribute(attribute, String.valueOf(orientation));
                    } else {
                        newExif.setAttribute(attribute, value);
                    }
                }
            }
            newExif.saveAttributes();
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + e.getMessage());
        }
    }

    // Maps an EXIF orientation value to a rotation in degrees
    public static int getRotationDegrees(int exifOrientation) {
        // Codes 2, 4, 5 and 7 also mirror the image, and only their rotation is returned. So 4
        // gives 180, while 2 falls to 0 along with every unknown code.
        switch (exifOrientation) {
            case 6:
            case 5:
                return 90;
            case 3:
            case 4:
                return 180;
            case 8:
            case 7:
                return 270;
            default:
                return 0;
        }
    }
}
