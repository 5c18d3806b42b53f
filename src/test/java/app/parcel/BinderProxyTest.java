/*
 * Checks that BinderProxy.transactOneway hands the remote binder the transaction code it is
 * passed.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderProxyTest {

    /** A one-way call reaches the remote side with the transaction code it was given. */
    @Test
    public void aOneWayCallSendsItsOwnCode() throws Exception {
        AtomicInteger received = new AtomicInteger();
        // A local Binder runs onTransact in the calling thread, so the recorded code is already
        // set when the assertion runs.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                received.set(code);
                return true;
            }
        };
        BinderProxy proxy = new BinderProxy(remote, "app.parcel.Remote") {
        };
        proxy.transactOneway(5, proxy.obtainRequestParcel());
        assertEquals(5, received.get());
    }
}
