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
     * Built at run time as the dotted interface name, which the receiving side checks against the
     * token.
     */
    static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    void enqueueNotification(String paramString1, int paramInt, String paramString2, Notification paramNotification)
            throws RemoteException;

    static abstract class NotificationSideChannelStub
            extends Binder
            implements NotificationSideChannel {
        /**
         * Returns null for a null binder. In the same process it returns the local object, so no
         * parcel is made.
         */
        public static NotificationSideChannel asInterface(IBinder paramIBinder) {
            if (paramIBinder == null) {
                return null;
            }
            IInterface localIInterface = paramIBinder.queryLocalInterface(DESCRIPTOR);
            if (localIInterface != null && localIInterface instanceof NotificationSideChannel) {
                return (NotificationSideChannel) localIInterface;
            }
            // Other processes get a proxy that marshals each call.
            return new NotificationSideChannelProxy(paramIBinder);
        }

        private static class NotificationSideChannelProxy
                implements NotificationSideChannel {
            private IBinder remote;

            NotificationSideChannelProxy(IBinder paramIBinder) {
                this.remote = paramIBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void enqueueNotification(String paramString1, int paramInt, String paramString2, Notification paramNotification) throws RemoteException {
                Parcel localParcel = Parcel.obtain();
                try {
                    localParcel.writeInterfaceToken(NotificationSideChannel.DESCRIPTOR);
                    localParcel.writeString(paramString1);
                    localParcel.writeInt(paramInt);
                    localParcel.writeString(paramString2);
                    ParcelableWriter.writeParcelable(localParcel, paramNotification, 0);
                    // Code 1 with flag 1, which is FLAG_ONEWAY, so the call returns without
                    // waiting and has no reply parcel.
                    this.remote.transact(1, localParcel, null, 1);
                } finally {
                    // Recycled even if transact throws.
                    localParcel.recycle();
                }
            }
        }
    }

    static abstract class ParcelableWriter {
        /**
         * Writes a 1 marker before the object or a lone 0 for null; the reader must check the
         * marker first.
         */
        private static void writeParcelable(Parcel paramParcel, Parcelable paramParcelable, int paramInt) {
            if (paramParcelable != null) {
                paramParcel.writeInt(1);
                paramParcelable.writeToParcel(paramParcel, paramInt);
                return;
            }
            paramParcel.writeInt(0);
        }
    }
}
