/*
 * Client side of a Binder interface: subclasses get a request parcel that is already stamped with
 * the interface descriptor, write their arguments, and send it with a checked or a one-way call.
 * Both send methods recycle the request parcel, so the caller must not touch it after the call.
 */
package app.parcel;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The receiving BinderStub checks this token with enforceInterface, so it must be written
        // before any arguments.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected final void transactChecked(int transactionCode, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(transactionCode, parcel, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, so a failure on the
            // remote side surfaces here as an exception.
            reply.readException();
        } finally {
            // Recycled in finally so both pooled parcels go back even when transact or
            // readException throws.
            parcel.recycle();
            reply.recycle();
        }
    }

    // A RemoteException is rethrown unchanged without being declared.
    protected final void transactOneway(int transactionCode, Parcel parcel) {
        try {
            try {
                // FLAG_ONEWAY returns without waiting for the remote side, so no reply parcel is
                // needed and null is passed.
                binder.transact(transactionCode, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
