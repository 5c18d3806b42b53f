/*
 * Points the token endpoints at a local HTTP server that answers every request with a 500. It then
 * checks that the authenticator returns no token while the stored access and refresh tokens stay
 * as they were.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.token.TokenStore;
import app.endpoints.TokenEndpoints;
import app.galnorex.api.HttpTokenService;
import app.http.UrlHttpClient;
import util001.framework.init.AppStrings;

@RunWith(RobolectricTestRunner.class)
public class ServerAuthenticatorTest {

    /** The token service fails for a while (500): the reader keeps the tokens and the caller gets none to retry with. */
    @Test
    public void aFailedRefreshKeepsTheStoredTokens() throws Exception {
        util001.framework.init.TestTokens.give();
        Context context = RuntimeEnvironment.getApplication();
        TokenStore store = new TokenStore(context);
        store.setAccessToken("access-1");
        store.setRefreshToken("refresh-1");
        // Port 0 lets the system pick a free loopback port, which is read back below for the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The length -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // AppStrings.baseUrl is static, so the old value is saved here and put back in finally,
        // even if authenticate throws.
        String before = AppStrings.baseUrl;
        AppStrings.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertNull(new ServerAuthenticator(new HttpTokenService(new UrlHttpClient(), new TokenEndpoints(context)))
                    .authenticate(context, "access-1"));
        } finally {
            server.stop(0);
            AppStrings.baseUrl = before;
        }
        // A fresh TokenStore reads what was persisted, which shows that the failed refresh
        // overwrote neither token.
        assertEquals("access-1", new TokenStore(context).getToken().getAccessToken());
        assertEquals("refresh-1", new TokenStore(context).getToken().getRefreshToken());
    }
}
