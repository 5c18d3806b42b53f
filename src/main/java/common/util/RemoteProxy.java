/*
 * Client side of a Binder interface. newWriteParcel starts a request that carries the interface
 * token. transactAndRead sends the request and returns the reply after rethrowing any exception
 * the remote side recorded.
 */
package common.util;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            // readException rethrows an exception the remote side wrote into the reply.
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            // On a runtime failure the reply is recycled here, because the caller never receives
            // it.
            reply.recycle();
            throw e;
        } finally {
            // The request parcel is recycled in every case, so callers must not reuse it. The
            // caller owns the returned reply and must recycle it.
            data.recycle();
        }
    }

    protected final Parcel newWriteParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }
}
