/*
 * Receiving side of ITriggerUrisCallback: subclasses implement onTriggerUris, and i passes
 * incoming transactions on to it.
 */
package app.analytics;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.Q_2;
import com.google.android.gms.internal.measurement.S_2;
import com.google.android.gms.measurement.internal.E5_2;

import java.util.ArrayList;

public abstract class TriggerUrisCallbackStub extends Q_2 implements TriggerUrisCallback {
    public TriggerUrisCallbackStub() {
        super("com.google.android.gms.measurement.internal.ITriggerUrisCallback");
    }

    @Override
    protected final boolean i(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Only code 2 is handled. The list is rebuilt with E5_2.CREATOR, so the sender must write
        // elements of that type, and any other code returns false without reading the parcel.
        if (i == 2) {
            ArrayList createTypedArrayList = parcel.createTypedArrayList(E5_2.CREATOR);
            S_2.c(parcel);
            onTriggerUris(createTypedArrayList);
            return true;
        }
        return false;
    }
}
