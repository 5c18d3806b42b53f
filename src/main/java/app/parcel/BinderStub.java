/*
 * Service side of a Binder interface: attaching the descriptor lets same-process callers get this
 * object directly, and onTransact checks the interface token before passing each user-range call
 * to the subclass's dispatchTransaction.
 */
package app.parcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above the user range go to the system handler first
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            boolean handled = super.onTransact(code, data, reply, flags);
            if (handled) {
                return true;
            }
            return dispatchTransaction(code, data, reply, flags);
        }
        // Throws SecurityException unless the caller wrote the same descriptor, which
        // BinderProxy.obtainRequestParcel does.
        data.enforceInterface(getInterfaceDescriptor());
        return dispatchTransaction(code, data, reply, flags);
    }

    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);
}
