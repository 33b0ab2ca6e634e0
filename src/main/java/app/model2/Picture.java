/*
 * Option picture holding title, code, description, unit, note and raw image bytes, with helpers
 * that decode the bytes into Android Bitmaps. Formula reads code as its formula text.
 */
package app.model2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Picture
{
    public String description;
    public String title;
    public String unit;
    public byte[] data = null;
    public int id;
    public boolean cached;
    public String code;
    public String note;

    public Picture()
    {

    }

    public Picture(int anOptionId, String aName, String aCode, String aFormula, String aUnit, String aRemark, byte[] aData)
    {
        id = anOptionId;
        title = aName;
        code = aCode;
        // The formula argument goes into description and the name into title.
        description = aFormula;
        unit = aUnit;
        note = aRemark;
        data = aData;
    }

    public Bitmap decodeBitmap()
    {
        // data must be non-null; decodeByteArray returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public Bitmap scaledBitmap(int aWidth, int aHeight)
    {
        Bitmap returnMap = null;

        // Any failure, such as a zero target size or undecodable bytes, yields null.
        try {
            Bitmap orgBitmap = decodeBitmap();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            int photoW = orgBitmap.getWidth();
            int photoH = orgBitmap.getHeight();
            // The smaller integer ratio of photo to target size; e.g. 1200x800 into 300x400 gives
            // min(4, 2) = 2, so the result is about 600x400.
            int scaleFactor = Math.min(photoW / aWidth, photoH / aHeight);
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;
            returnMap = BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions);
        }
        catch (Exception err) {

        }
        return returnMap;
    }
}
