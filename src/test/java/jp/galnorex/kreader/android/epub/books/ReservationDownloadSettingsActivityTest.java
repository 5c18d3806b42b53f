package jp.galnorex.kreader.android.epub.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.LoginActivityTest;
import storeserver.StoreServer;

/** The reserved-download settings on the store's answer for this device. */
@RunWith(RobolectricTestRunner.class)
public class ReservationDownloadSettingsActivityTest {

    @Test
    public void showsTheDeviceThatTheStoreReservesDownloadsFor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoreServer server = LoginActivityTest.startStore(8080);
        try {
            // A signed-in reader whose reserved downloads go to this device.
            LoginActivityTest.signIn(context);
            LoginActivityTest.put("check.json", "{\"isReservationTerminal\":\"true\",\"terminalDevice\":\"Pixel 7\"}");

            // The intent that the book data settings' reserved-download row starts it with (that row is hidden in this
            // build: BuildVariant.isFeatureEnabled is off).
            Intent started = new Intent(context, ReservationDownloadSettingsActivity.class);
            ReservationDownloadSettingsActivity screen = Robolectric.buildActivity(ReservationDownloadSettingsActivity.class, started).setup().visible().get();
            TextView message = screen.findViewById(R.id.message);
            for (int i = 0; i < 100 && message.getText().length() == 0; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(screen.getString(R.string.message_09, "Pixel 7"), message.getText().toString());
            assertTrue(((Switch) screen.findViewById(R.id.reservation_download_switch)).isChecked());
        } finally {
            server.stop();
        }
    }
}
