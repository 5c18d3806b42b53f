/*
 * Receives IUploadBatchesCallback transactions, decodes the M5_2 result and passes it to the
 * subclass's onUploadBatches.
 */
package app.analytics;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.Q_2;
import com.google.android.gms.internal.measurement.S_2;
import com.google.android.gms.measurement.internal.M5_2;

public abstract class UploadBatchesCallbackStub extends Q_2 implements UploadBatchesCallback {
    public UploadBatchesCallbackStub() {
        super("com.google.android.gms.measurement.internal.IUploadBatchesCallback");
    }

    @Override
    protected final boolean i(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Code 2 is the only transaction handled. The result is read with M5_2.CREATOR, and any
        // other code returns false without reading the parcel.
        if (i == 2) {
            M5_2 result = (M5_2) S_2.a(parcel, M5_2.CREATOR);
            S_2.c(parcel);
            onUploadBatches(result);
            return true;
        }
        return false;
    }
}
