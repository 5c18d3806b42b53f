/*
 * Caller-side proxy that sends onTriggerUris to a remote object over Binder, using the
 * ITriggerUrisCallback descriptor.
 */
package app.analytics;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.P_2;

import java.util.List;

public final class TriggerUrisCallbackProxy extends P_2 implements TriggerUrisCallback {
    TriggerUrisCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.measurement.internal.ITriggerUrisCallback");
    }

    @Override
    public final void onTriggerUris(List list) throws RemoteException {
        Parcel i = i();
        i.writeTypedList(list);
        // Transaction code 2 must match the code TriggerUrisCallbackStub checks; the stub returns
        // false for any other code and never reaches onTriggerUris.
        V(2, i);
    }
}
