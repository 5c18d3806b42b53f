/*
 * Binder callback that receives a list of trigger URIs; the call may throw RemoteException.
 */
package app.analytics;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface TriggerUrisCallback extends IInterface {
    void onTriggerUris(List list) throws RemoteException;
}
