/*
 * One service stub is reached through asInterface twice: first on the stub itself, then on a plain
 * Binder that stands for another process and passes every transaction on to the stub. Each call
 * must land in enqueueNotification, which records the package, id, tag and title in call order.
 */
package notification.sidechannel;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSideChannelTest {

    /** A side-channel service gets the notifications that clients enqueue, in its own process and from another. */
    @Test
    public void aServiceGetsTheNotificationsThatClientsEnqueue() throws Exception {
        List<String> got = new ArrayList<>();
        NotificationSideChannel.NotificationSideChannelStub service = new NotificationSideChannel.NotificationSideChannelStub() {
            @Override
            public void enqueueNotification(String packageName, int id, String tag, Notification notification) {
                got.add(packageName + " " + id + " " + tag + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        // Another process holds only a binder that hands its transactions on to the service.
        IBinder fromAnotherProcess = new Binder() {
            // A plain Binder has no interface attached, so queryLocalInterface on it gives null
            // and a call on it comes in here as a parcel.
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Binder.transact hands the unchanged code, data, reply and flags to the stub's
                // own onTransact, which turns the parcel back into an enqueueNotification call.
                return service.transact(code, data, reply, flags);
            }
        };
        Notification sale = new Notification.Builder(RuntimeEnvironment.getApplication(), "news").setContentTitle("Summer sale").build();

        NotificationSideChannel.NotificationSideChannelStub.asInterface(service).enqueueNotification("jp.example.reader", 7, "sale", sale);
        NotificationSideChannel.NotificationSideChannelStub.asInterface(fromAnotherProcess).enqueueNotification("jp.example.reader", 8, "sale", sale);
        // The list is checked at once with no looper idling, so both calls, the forwarded one
        // included, must have completed before they returned.
        assertEquals(List.of("jp.example.reader 7 sale Summer sale", "jp.example.reader 8 sale Summer sale"), got);
    }
}
