package de.bravonor.customclass;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import app.model.CurrentContext;

/**
 * The state of an entry screen that survives a restart of the screen (rotation, process death): kept in the
 * instance state or passed to the next screen under the key "currentActivityData".
 * The positions and ids are those of {@link CurrentContext}; added here: the position in the block list, chosen ids,
 * a text, a document's UUID and a date.
 */
public class ActivitySavedConfiguration extends CurrentContext implements Parcelable {

    /** Position within the current block (or a result state passed back, e.g. a transfer's delivery state). */
    public int currentBlockPos = 0;
    /** Ids chosen on the screen (employees, devices …); empty at first (Zulagenauswahl adds to it), may be set to null. */
    public ArrayList<Integer> ids = new ArrayList<Integer>();
    /** A text entered on the screen (remark, URL …). */
    public String text = null;
    /** The UUID of the document being entered; may be null. */
    public UUID uuid = null;
    /** A date in milliseconds (see {@link #getDate()}). */
    public long timestamp = 0;

    public ActivitySavedConfiguration() {
        super();
    }

    protected ActivitySavedConfiguration(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; any field added, removed
        // or moved must change both methods the same way.
        currentId = in.readInt();
        currentIdPos = in.readInt();
        currentBlock = in.readInt();
        currentBlockPos = in.readInt();
        currentIndex = in.readInt();
        currentBauvorhaben = in.readInt();
        currentMitarbeiter = in.readInt();
        amount = in.readDouble();
        label = in.readString();
        text = in.readString();
        timestamp = in.readLong();
        // The UUID travels as its string form so that a null UUID can be written and read back as
        // null.
        String uuidText = in.readString();
        uuid = uuidText != null ? UUID.fromString(uuidText) : null;
        // A 1 marks that a list follows. With a 0 the field keeps its initial empty list, so a
        // null list comes back as empty.
        if (in.readInt() == 1) {
            ids = new ArrayList<Integer>();
            in.readList(ids, Integer.class.getClassLoader());
        }
    }

    /**
     * @return the date kept in {@link #timestamp}
     */
    public Date getDate() {
        return new Date(timestamp);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(currentId);
        dest.writeInt(currentIdPos);
        dest.writeInt(currentBlock);
        dest.writeInt(currentBlockPos);
        dest.writeInt(currentIndex);
        dest.writeInt(currentBauvorhaben);
        dest.writeInt(currentMitarbeiter);
        dest.writeDouble(amount);
        dest.writeString(label);
        dest.writeString(text);
        dest.writeLong(timestamp);
        dest.writeString(uuid != null ? uuid.toString() : null);
        // The flag tells the reader whether a list follows, because a null list cannot be written
        // as such.
        if (ids != null) {
            dest.writeInt(1);
            dest.writeList(ids);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static field; the system uses it to rebuild the object from a
     * parcel.
     */
    public static final Creator<ActivitySavedConfiguration> CREATOR = new Creator<ActivitySavedConfiguration>() {
        @Override
        public ActivitySavedConfiguration createFromParcel(Parcel in) {
            return new ActivitySavedConfiguration(in);
        }

        @Override
        public ActivitySavedConfiguration[] newArray(int size) {
            return new ActivitySavedConfiguration[size];
        }
    };
}
