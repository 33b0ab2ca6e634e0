/*
 * Holds one photo with its metadata (vehicle, session, plate, user, dates, status and position)
 * and the image as compressed bytes. setBitmap encodes a Bitmap to JPEG bytes and records its
 * size. toBitmap decodes the bytes back, and toScaledBitmap decodes them at a reduced sample size
 * based on that recorded size. Decode failures are logged and yield null instead of throwing.
 * equals and hashCode cover the metadata, the image bytes and the size, but not sortIndex, caption
 * or rotation.
 */
package app.model2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

public class PhotoRecord {

    public int vehicleId;
    public int orderIndex;
    public int quality;
    public int sessionId;
    public String plate;
    public int rows;
    public Date startDate;
    /**
     * Defaults to the construction time, which is what remains if the constructor cannot parse the
     * end string.
     */
    public Date endDate = new Date();
    public int userId;

    public int pageNumber;

    public String description;

    public int level;

    public int status;

    /**
     * JPEG bytes written by setBitmap; null until an image is set.
     */
    public byte[] imageData = null;
    public int sortIndex;
    /**
     * Width and height of the bitmap last passed to setBitmap; toScaledBitmap uses them to pick
     * the sample size.
     */
    public int width;
    public int height;
    public String caption;
    public int rotation;
    public double latitude;
    public double longitude;
    private final static String TAG = "t";

    /**
     * Latitude and longitude arrive as float and are widened to double. Each date string is parsed
     * on its own. A parse failure prints the stack trace and leaves startDate null, or endDate at
     * the construction time.
     */
    public PhotoRecord(int aVehicleId, int aSessionId, String aPlate, int aRows, int aUserId, int aLevel, int aStatus, float aLatitude, float aLongitude, String aBeginn, String aEnd) {
        super();
        vehicleId = aVehicleId;
        sessionId = aSessionId;
        plate = aPlate;
        rows = aRows;
        level = aLevel;
        status = aStatus;
        latitude = aLatitude;
        longitude = aLongitude;
        userId = aUserId;
        try {
            startDate = AppUtils.parseDate(aBeginn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            endDate = AppUtils.parseDate(aEnd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public PhotoRecord() {
        super();
    }

    /**
     * Decodes the full byte array. Any exception, including one from a null imageData, is logged
     * and null is returned.
     */
    public Bitmap toBitmap() {
        Bitmap rv = null;
        try {
            rv = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " " + e.getMessage());
            Log.e("bau-mobil", TAG + " " + e.getStackTrace());
        }
        return rv;
    }

    /**
     * Uses the smaller of the integer width and height ratios as the sample size: 4000 x 3000 into
     * 1000 x 1000 gives ratios 4 and 3, so 3. A maximum larger than the recorded size gives a
     * ratio of 0. A maximum of 0 throws ArithmeticException, which is caught, so null is returned.
     */
    public Bitmap toScaledBitmap(int maxWidth, int maxHeight) {
        Bitmap rv = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int scaleW = width / maxWidth;
            int scaleH = height / maxHeight;
            int scale = Math.min(scaleW, scaleH);
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            options.inPurgeable = true;
            rv = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " " + e.getMessage());
            Log.e("bau-mobil", TAG + " " + e.getStackTrace());
        }
        return rv;
    }

    /**
     * Records the size before encoding, then replaces imageData with a JPEG at quality 70, so the
     * stored bytes are a re-encoding of the bitmap.
     */
    public void setBitmap(Bitmap aBitmap) {
        height = aBitmap.getHeight();
        width = aBitmap.getWidth();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        aBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        imageData = bos.toByteArray();
    }

    /**
     * Dates and strings compare null-safely, image bytes by content, and coordinates by their bit
     * patterns, so NaN equals NaN while 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PhotoRecord other = (PhotoRecord) obj;
        if (startDate == null) {
            if (other.startDate != null) return false;
        } else if (!startDate.equals(other.startDate)) {
            return false;
        }
        if (description == null) {
            if (other.description != null) return false;
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (plate == null) {
            if (other.plate != null) return false;
        } else if (!plate.equals(other.plate)) {
            return false;
        }
        if (rows != other.rows) return false;
        if (level != other.level) return false;
        if (orderIndex != other.orderIndex) return false;
        if (pageNumber != other.pageNumber) return false;
        if (vehicleId != other.vehicleId) return false;
        if (quality != other.quality) return false;
        if (sessionId != other.sessionId) return false;
        if (endDate == null) {
            if (other.endDate != null) return false;
        } else if (!endDate.equals(other.endDate)) {
            return false;
        }
        if (userId != other.userId) return false;
        if (!Arrays.equals(imageData, other.imageData)) return false;
        if (width != other.width) return false;
        if (height != other.height) return false;
        if (Double.doubleToLongBits(latitude) != Double
                .doubleToLongBits(other.latitude)) {
            return false;
        }
        if (Double.doubleToLongBits(longitude) != Double
                .doubleToLongBits(other.longitude)) {
            return false;
        }
        return status == other.status;
    }

    /**
     * Mixes the same fields as equals; the int cast keeps only the low 32 bits of each
     * coordinate's bit pattern.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((plate == null) ? 0 : plate.hashCode());
        result = prime * result + rows;
        result = prime * result + level;
        result = prime * result + orderIndex;
        result = prime * result + pageNumber;
        result = prime * result + vehicleId;
        result = prime * result + sessionId;
        result = prime * result + quality;
        result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
        result = prime * result + userId;
        result = prime * result + Arrays.hashCode(imageData);
        result = prime * result + width;
        result = prime * result + height;
        result = prime * result + (int) Double.doubleToLongBits(latitude);
        result = prime * result + (int) Double.doubleToLongBits(longitude);
        result = prime * result + status;
        return result;
    }
}
