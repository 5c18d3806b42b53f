/*
 * Rebuilds a BundleParcelable from a parcel. It reads the object header to learn where the object
 * ends, then walks field headers up to that position. It keeps the bundle from field 1, skips
 * every other field, and finally checks that reading stopped exactly at the end.
 */
package app.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class BundleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int parcelableSize = ParcelReader.readObjectHeader(parcel);
        Bundle bundle = null;

        while (parcel.dataPosition() < parcelableSize) {
            int readHeader = ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(readHeader) == 1) {
                // If field 1 appears twice, the later one wins; if it never appears, the wrapper
                // is built around a null bundle.
                bundle = ParcelReader.readBundle(parcel, readHeader);
            } else {
                ParcelReader.skipField(parcel, readHeader);
            }
        }

        ParcelReader.checkAtEnd(parcel, parcelableSize);
        return new BundleParcelable(bundle);
    }

    @Override
    public final Object[] newArray(int i) {
        return new BundleParcelable[i];
    }
}
