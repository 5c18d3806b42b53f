/*
 * Rebuilds an IntegerListParcel from a Parcel. It reads fields until the parcel position reaches
 * the end value w, keeps field 1 and skips all others.
 */
package app.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class IntegerListParcelCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new IntegerListParcel[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int w = u2.b_2.w(parcel);
        ArrayList arrayList = null;
        // Each pass reads one field header p, and k(p) gives its field id. If the parcel has no
        // field 1, arrayList stays null and the result holds a null list.
        while (parcel.dataPosition() < w) {
            int p = u2.b_2.p(parcel);
            if (u2.b_2.k(p) == 1) {
                arrayList = u2.b_2.d(parcel, p);
            } else {
                u2.b_2.v(parcel, p);
            }
        }
        u2.b_2.j(parcel, w);
        return new IntegerListParcel(arrayList);
    }
}
