package app.signin.callback;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zai;

import java.util.ArrayList;

public final class AuthParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.J(parcel);
        ArrayList<String> arrayList = null;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.C(parcel);
            int v = SafeParcelReader.v(header);
            if (v == 1) {
                arrayList = SafeParcelReader.r(parcel, header);
            } else if (v != 2) {
                SafeParcelReader.I(parcel, header);
            } else {
                str = SafeParcelReader.p(parcel, header);
            }
        }
        SafeParcelReader.u(parcel, end);
        return new zai(arrayList, str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zai[size];
    }
}
