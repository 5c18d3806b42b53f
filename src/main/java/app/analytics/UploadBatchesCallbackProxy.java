/*
 * Caller-side proxy for IUploadBatchesCallback: it writes an M5_2 result into a parcel and sends
 * it to the remote object as transaction 2.
 */
package app.analytics;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.P_2;
import com.google.android.gms.internal.measurement.S_2;
import com.google.android.gms.measurement.internal.M5_2;

public final class UploadBatchesCallbackProxy extends P_2 implements UploadBatchesCallback {
    UploadBatchesCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.measurement.internal.IUploadBatchesCallback");
    }

    @Override
    public final void onUploadBatches(M5_2 result) throws RemoteException {
        Parcel i = i();
        S_2.d(i, result);
        // Code 2 pairs with the check in UploadBatchesCallbackStub; changing one without the other
        // means the result never reaches onUploadBatches.
        V(2, i);
    }
}
