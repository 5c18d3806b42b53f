/*
 * Runs UrlHttpClient against a local HTTP server that echoes each request as method, raw query,
 * body and X-Token header, and against a socket that never answers. A fresh server on a free port
 * starts before each test and stops after it, and base holds its address.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlHttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes what it was sent; any path but /echo is missing.
        server.createContext("/", exchange -> {
            String seen = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
                    + exchange.getRequestHeaders().getFirst("X-Token");
            byte[] reply = seen.getBytes(StandardCharsets.UTF_8);
            // The length is the reply's byte count, so the client reads exactly the echoed text.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/echo") ? 200 : 404, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void postsTheBodyFormEncodedWithTheHeaders() throws Exception {
        // A LinkedHashMap keeps q before n, so the encoded body has a fixed order.
        Map body = new LinkedHashMap();
        body.put("q", "a b");
        body.put("n", "1");
        HttpClient.HttpResponse response = new UrlHttpClient().execute(new HttpClient.HttpRequest(
                base + "/echo", "POST", Collections.singletonMap("X-Token", "t1"), body, 5000));
        assertEquals(200, response.getResponseCode());
        // The query is null because a POST sends the fields in the body, form-encoded with the
        // space as '+'.
        assertEquals("POST null q=a+b&n=1 t1", read(response.getStream()));
    }

    @Test
    public void getSendsTheBodyAsTheQueryAndAnErrorGivesTheErrorStream() throws Exception {
        HttpClient.HttpResponse response = new UrlHttpClient().execute(new HttpClient.HttpRequest(
                base + "/missing", "GET", Collections.emptyMap(), Collections.singletonMap("id", "7"), 5000));
        assertEquals(404, response.getResponseCode());
        // For GET the fields become the query, the body is empty (hence two spaces) and no token
        // was sent, so the last field reads null; the 404 body still comes from getStream.
        assertEquals("GET id=7  null", read(response.getStream()));
    }

    /** A host that takes the connection but never answers: the POST gives up after the request's timeout. */
    @Test
    public void postToAHostThatAnswersLateTimesOut() throws Exception {
        // The socket is bound but never accepts, so the connection can complete in the backlog
        // while no answer comes, and only the 500 ms timeout ends the wait.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Daemon threads keep a stuck request from holding the JVM open.
            Future<?> post = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }).submit(() -> new UrlHttpClient().execute(new HttpClient.HttpRequest(
                    "http://127.0.0.1:" + silent.getLocalPort() + "/echo", "POST", Collections.emptyMap(),
                    Collections.singletonMap("q", "1"), 500)));
            try {
                // Ten seconds bounds the test; an exception from execute arrives wrapped in
                // ExecutionException.
                post.get(10, TimeUnit.SECONDS);
                fail("the post got an answer");
            } catch (ExecutionException expected) {
                assertTrue(expected.getCause() instanceof SocketTimeoutException);
            }
        }
    }
}
