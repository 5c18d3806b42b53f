/*
 * Carries a list of integers through a Parcel. writeToParcel stores the list under field id 1, and
 * IntegerListParcelCreator looks for that same id when reading it back.
 */
package app.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class IntegerListParcel extends u2.a_2 {
    public static final Parcelable.Creator<IntegerListParcel> CREATOR = new IntegerListParcelCreator();

    public final List values;

    IntegerListParcel(List list) {
        this.values = list;
    }

    /**
     * Keeps only the first argument's value. For example, two views with values 3 and 7 give the
     * list [3], and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static IntegerListParcel fromDescriptors(BookCoverView... bookCoverViewArr) {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(Integer.valueOf(bookCoverViewArr[0].getValue()));
        return new IntegerListParcel(arrayList);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The int returned by a is later passed to b, so the write of field 1 has to stay between
        // these two calls.
        int a = u2.c_2.a(parcel);
        u2.c_2.l(parcel, 1, this.values, false);
        u2.c_2.b(parcel, a);
    }
}
