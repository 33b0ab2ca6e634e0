/*
 * Rebuilds a zag from a parcel in safe-parcel format. It reads field headers until the object's
 * end offset, taking field 1 as a string list and field 2 as a string. Any other field id is
 * skipped.
 */
package app.signin.callback;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class AuthParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the offset where this object's data ends, which bounds the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field missing from the parcel stays null in the result.
        ArrayList<String> arrayList = null;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int v = SafeParcelReader.getFieldId(header);
            if (v == 1) {
                arrayList = SafeParcelReader.createStringList(parcel, header);
            } else if (v != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                str = SafeParcelReader.createString(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zag(arrayList, str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zag[size];
    }
}
