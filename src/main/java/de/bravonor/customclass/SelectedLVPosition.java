/*
 * Holds a chosen position as an int plus its label text and carries it between Android components
 * as a Parcelable, writing and reading both fields in the same order.
 */
package de.bravonor.customclass;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position of a bill of quantities (Leistungsverzeichnis) chosen for a performance entry: the LV (or position
 * number) and the position's full number text. Two are equal when both parts are equal.
 */
public class SelectedLVPosition implements Parcelable {

    public int position;
    public String label;

    public SelectedLVPosition(int position, String label) {
        this.position = position;
        this.label = label;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, int first, then string. Changing
     * one order without the other would mix the values up.
     */
    protected SelectedLVPosition(Parcel in) {
        position = in.readInt();
        label = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SelectedLVPosition)) {
            return false;
        }
        SelectedLVPosition other = (SelectedLVPosition) o;
        // A null label is equal only to another null label. The position must match as well.
        return position == other.position && (label == null ? other.label == null : label.equals(other.label));
    }

    @Override
    public int hashCode() {
        // Consistent with equals, so equal objects give equal hashes. Example: position 2 with a
        // null label gives 2 * 31 + 0 = 62.
        return position * 31 + (label == null ? 0 : label.hashCode());
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeString(label);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SelectedLVPosition> CREATOR = new Creator<SelectedLVPosition>() {
        @Override
        public SelectedLVPosition createFromParcel(Parcel in) {
            return new SelectedLVPosition(in);
        }

        @Override
        public SelectedLVPosition[] newArray(int size) {
            return new SelectedLVPosition[size];
        }
    };
}
