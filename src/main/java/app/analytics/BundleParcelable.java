/*
 * Wraps a single Bundle so it can cross a Parcel boundary. writeToParcel writes it as field 1
 * inside a header, and BundleCreator, exposed as CREATOR, reads it back.
 */
package app.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class BundleParcelable extends ParcelableBase {
    public static final Parcelable.Creator<BundleParcelable> CREATOR = new BundleCreator();
    public final Bundle bundle;

    public BundleParcelable(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = this.bundle;
        int headerStart = ParcelWriter.beginHeader(parcel);
        // Field id 1 must match the id BundleCreator looks for, or the bundle is skipped when read
        // and comes back null.
        ParcelWriter.writeBundle(parcel, 1, bundle, false);
        ParcelWriter.finishHeader(parcel, headerStart);
    }
}
