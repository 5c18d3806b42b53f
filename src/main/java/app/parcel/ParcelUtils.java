/*
 * Helpers that write and read nullable parcelables and interfaces in a matching layout, and check
 * that a parcel was read to the end.
 */
package app.parcel;

import android.os.BadParcelableException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelUtils {
    private static final ClassLoader classLoader = ParcelUtils.class.getClassLoader();

    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // A 0 marker means writeParcelable was given null; any other value means creator reads the
        // payload that follows.
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }

    public static void enforceFullyConsumed(Parcel parcel) {
        // dataAvail counts the bytes between the read position and the end, so 4 unread bytes
        // raise BadParcelableException with size 4.
        int remaining = parcel.dataAvail();
        if (remaining > 0) {
            String message = "Parcel data not fully consumed, unread size: " + remaining;
            throw new BadParcelableException(message);
        }
    }

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
            return;
        }
        // The 1 marker comes before the payload so readParcelable can tell it apart from null,
        // which is written as a single 0.
        parcel.writeInt(1);
        value.writeToParcel(parcel, 0);
    }

    public static void writeInterface(Parcel parcel, IInterface value) {
        // A null interface is written as a null binder, so the reader gets null back.
        IBinder binder = (value == null) ? null : value.asBinder();
        parcel.writeStrongBinder(binder);
    }
}
