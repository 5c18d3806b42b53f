/*
 * Defines a one-way Binder call that passes a package name, id, tag and optional Notification to
 * another process. The proxy writes the interface token, the three fields, and a presence flag
 * followed by the notification, and the stub's onTransact reads them back in that order, so both
 * sides must change together. asInterface returns the local object when the binder lives in this
 * process and otherwise wraps it in the proxy.
 */
package notification.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel
        extends IInterface {
    /**
     * Built at class load by replacing '$' with '.'; both sides must use the same token or
     * enforceInterface rejects the call.
     */
    static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    void enqueueNotification(String packageName, int id, String tag, Notification notification)
            throws RemoteException;

    static abstract class NotificationSideChannelStub
            extends Binder
            implements NotificationSideChannel {
        public NotificationSideChannelStub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it, which lets
            // asInterface skip the proxy for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static NotificationSideChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof NotificationSideChannel) {
                return (NotificationSideChannel) localInterface;
            }
            return new NotificationSideChannelProxy(binder);
        }

        /**
         * Reads an enqueue call in the order the proxy writes it, after checking the token.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token written first does not match DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            // Read order is string, int, string, then a flag; 0 means the sender passed null, and
            // any other value is followed by the notification's data.
            enqueueNotification(data.readString(), data.readInt(), data.readString(),
                    data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null);
            return true;
        }

        private static class NotificationSideChannelProxy
                implements NotificationSideChannel {
            private IBinder remote;

            NotificationSideChannelProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void enqueueNotification(String packageName, int id, String tag, Notification notification) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(NotificationSideChannel.DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    ParcelableWriter.writeParcelable(data, notification, 0);
                    // FLAG_ONEWAY returns without waiting for the other side, which is why no
                    // reply parcel is passed.
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }

    static abstract class ParcelableWriter {
        /**
         * Writes 1 followed by the object, or only 0 for null, matching the flag read in
         * onTransact.
         */
        private static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
