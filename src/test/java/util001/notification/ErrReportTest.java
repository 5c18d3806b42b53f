/*
 * The tests cover ErrReport's start and its two senders, both fed the same report from report().
 * Mail gives a mailto SENDTO intent with the report as text, and Web gives an intent whose URI
 * carries the report as query parameters. appendLogExtra puts the report as extras on a given
 * Intent.
 */
package util001.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrReportTest {

    /**
     * There are seven details for a count of 7. The mail text expects three "null" lines between
     * "pkg" and "d1", and none of them comes from a field set here.
     */
    private static ErrReport.Data report() {
        ErrReport.Data data = new ErrReport.Data();
        data.errorCode = 11;
        data.time = 0;
        data.count = 7;
        data.details = new String[] {"d1", "d2", "d3", "d4", "d5", "d6", "d7"};
        data.packageName = "pkg";
        return data;
    }

    @Test
    public void startsOnceWithTheApplication() {
        Application app = RuntimeEnvironment.getApplication();
        // The program's application started the reporter; a later start keeps it running as it is.
        assertTrue(ErrReport.getApplicationContext() instanceof ApplicationStatus);
        assertTrue(ErrReport.start(app));
    }

    @Test
    public void mailReportCarriesTheLogText() {
        // With null as the second argument, the subject is still expected to be "ErrorReport".
        Intent intent = new ErrReport.Mail("support@example.com", null).createErrorReportIntent(report());
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(Uri.parse("mailto:"), intent.getData());
        assertArrayEquals(new String[] {"support@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("ErrorReport", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("ErrorCode = 11\n"));
        assertTrue(text, text.endsWith("pkg\nnull\nnull\nnull\nd1\nd2\nd3\nd4\nd5\nd6\nd7\n"));
        assertThrows(IllegalArgumentException.class, () -> new ErrReport.Mail((String) null, "s"));
    }

    @Test
    public void webReportAndIntentExtrasCarryEachDetail() {
        // Details are numbered from 1 in the parameter names, so the seventh is error7 with the
        // value d7.
        Uri uri = new ErrReport.Web("https://localhost/report").createErrorReportIntent(report()).getData();
        assertEquals("11", uri.getQueryParameter("error_code"));
        assertEquals("d7", uri.getQueryParameter("error7"));
        Intent extras = ErrReport.appendLogExtra(report(), new Intent());
        assertEquals("d1", extras.getStringExtra("error1"));
        // getIntExtra falls back to 0 when no int is stored under the key, so getting 11 shows the
        // code is an int extra here, unlike the "11" text in the URI.
        assertEquals(11, extras.getIntExtra("error_code", 0));
    }
}
