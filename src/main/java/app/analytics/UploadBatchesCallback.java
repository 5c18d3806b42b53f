/*
 * Binder callback that receives one M5_2 result from a batch upload; the call may throw
 * RemoteException.
 */
package app.analytics;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.M5_2;

public interface UploadBatchesCallback extends IInterface {
    void onUploadBatches(M5_2 result) throws RemoteException;
}
