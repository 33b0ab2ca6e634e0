/*
 * Stand-in for Play Services Vision (com.google.android.gms:play-services-vision), which is not served.
 * Own minimal implementation, written from the app's calls.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A detected barcode: its value as encoded, its value for display, and its corners in the camera image.
 */
public class Barcode implements Parcelable {

    /** The value as encoded in the code. */
    public String rawValue;

    /** The value in a form for display (for the app's own labels the same as {@link #rawValue}). */
    public String displayValue;

    /** The corners of the code in the image, clockwise from the top left; empty if not known. */
    public Point[] cornerPoints = new Point[0];

    public Barcode() {
    }

    /** The smallest rectangle that holds all corners; an empty rectangle if the corners are not known. */
    public Rect getBoundingBox() {
        Rect box = new Rect();
        for (int i = 0; i < cornerPoints.length; i++) {
            Point p = cornerPoints[i];
            if (i == 0) {
                box.set(p.x, p.y, p.x, p.y);
            } else {
                box.union(p.x, p.y);
            }
        }
        return box;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these three fields are written, as the stub has no others; the Vision Barcode also
        // holds the format and value type.
        dest.writeString(rawValue);
        dest.writeString(displayValue);
        dest.writeTypedArray(cornerPoints, flags);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel source) {
            Barcode barcode = new Barcode();
            barcode.rawValue = source.readString();
            barcode.displayValue = source.readString();
            barcode.cornerPoints = source.createTypedArray(Point.CREATOR);
            return barcode;
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
