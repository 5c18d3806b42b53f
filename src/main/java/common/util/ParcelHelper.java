/*
 * Android Parcel helpers that mark nullable parcelables with a leading int flag. writeParcelable
 * writes 0 for null, or 1 followed by the object. readParcelable reads that flag before calling
 * the creator, so the reading and writing sides must use this pair together.
 */
package common.util;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelHelper {
    private static final ClassLoader CLASS_LOADER = ParcelHelper.class.getClassLoader();

    public static Parcelable readParcelable(Parcel parcel, Parcelable.Creator creator) {
        // A zero flag means null was written; any other flag value is read as present.
        if (parcel.readInt() == 0) {
            return null;
        }
        return (Parcelable) creator.createFromParcel(parcel);
    }

    public static void enforceFullyConsumed(Parcel parcel) {
        int dataAvail = parcel.dataAvail();
        // Any bytes still unread after parsing make the parcel invalid and throw.
        if (dataAvail > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + dataAvail);
        }
    }

    public static void writeParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, 0);
    }

    public static void writeStrongInterface(Parcel parcel, IInterface iInterface) {
        // A null interface is written as a null binder.
        parcel.writeStrongBinder(iInterface == null ? null : iInterface.asBinder());
    }

    public static boolean readBoolean(Parcel parcel) {
        // Any non-zero int reads as true.
        return parcel.readInt() != 0;
    }
}
