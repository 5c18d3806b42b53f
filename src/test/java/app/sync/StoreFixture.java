package app.sync;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import storeserver.StoreServer;
import util001.framework.init.AppStrings;

/**
 * The store server's replacement on a free port of 127.0.0.1, one a test run (the app's classes keep
 * the base URL in statics), with a data folder that the tests write; the app's setting points at it.
 */
public final class StoreFixture {

    private static File data;
    private static StoreServer server;

    private StoreFixture() {
    }

    /** Starts the server once, points AppStrings.baseUrl at it and signs the app in with a code. */
    public static void start(Context context) throws Exception {
        if (server == null) {
            data = Files.createTempDirectory("store").toFile();
            server = StoreServer.start(data, 0);
        }
        AppStrings.baseUrl = server.url();
        // A device that registered before: the device's uuid file stands for its key pair.
        Files.write(new File(context.getFilesDir(), "device.uuid").toPath(), "device-1".getBytes(StandardCharsets.UTF_8));
        Map<String, String> code = new HashMap<>();
        code.put("grant_type", "authorization_code");
        code.put("code", "reader1");
        if (OAuthLoginTask.login(context, code) != ApiResultCode.SUCCESS) {
            throw new IllegalStateException("login failed");
        }
    }

    /** Writes a file of the store's data under its request path. */
    public static void put(String path, String text) throws Exception {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
