/*
 * Service side of a Binder interface. The stub registers itself under the descriptor and routes
 * incoming calls to dispatchTransact. Subclasses override dispatchTransact; the default handles
 * nothing.
 */
package common.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // User call codes must carry the matching interface token, or enforceInterface throws.
        // Higher system codes go to Binder first.
        if (code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(getInterfaceDescriptor());
            return dispatchTransact(code, data, reply, flags);
        }
        boolean onTransact = super.onTransact(code, data, reply, flags);
        if (onTransact) {
            return true;
        }
        // System codes that Binder does not handle get a second chance in dispatchTransact.
        return dispatchTransact(code, data, reply, flags);
    }
}
