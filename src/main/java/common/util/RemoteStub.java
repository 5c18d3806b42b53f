package common.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of a Binder interface, registered under the descriptor given to the constructor.
 */
public abstract class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String str) {
        attachInterface(this, str);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * The default handles nothing; returning false reports the code as unknown.
     */
    protected boolean dispatchTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        return false;
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes up to 16777215 (0xFFFFFF) must carry the interface token. Higher codes go to
        // Binder's own handling first.
        if (i <= 16777215) {
            parcel.enforceInterface(getInterfaceDescriptor());
            return dispatchTransact(i, parcel, parcel2, i2);
        }
        boolean onTransact = super.onTransact(i, parcel, parcel2, i2);
        if (onTransact) {
            return true;
        }
        return dispatchTransact(i, parcel, parcel2, i2);
    }
}
