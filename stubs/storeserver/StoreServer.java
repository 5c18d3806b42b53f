package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the store's web API, which can't be had: a plain HTTP server on this machine
 * (127.0.0.1) that answers the requests of app/sync and app/download from the files of a data
 * folder that the run gives it, and remembers what the app posts.
 * <ul>
 * <li>GET path: the file data/path, data/path.json or data/path.xml (the query is not looked at);
 * 404 when there is none.</li>
 * <li>POST or PUT path, with a form or JSON body ("_method" in a form names the real method):
 * the fields are merged into data/path.json and the merged document is answered. A field whose
 * value is a JSON object has its members merged at the top (the app sends its bookmark and
 * marking lists that way), a key sent several times is kept as an array, and the books' reading
 * progress (bookProgressJson) is kept by uuid in the list readProgresses that the app reads back;
 * a reading state sent with a registDate is read back with it as its changeDate.
 * DELETE removes data/path.json.</li>
 * <li>POST /oauth/access_token or /oauth/token: grants a new access and refresh token for an authorization
 * code, or for a refresh token it granted before.</li>
 * <li>Requests with "Authorization: OAuth token" get 401 unless this server granted the token.</li>
 * <li>/sysdate/: the server's clock (systemDate, RFC 3339, UTC).</li>
 * <li>/license/...: the licence server's replacement, which always refuses (403).</li>
 * </ul>
 * The app reaches it through the base URL setting (AppStrings.baseUrl) set to {@link #url()}.
 * Run: java -cp gson.jar stubs/storeserver/StoreServer.java DATA_FOLDER [PORT]
 */
public class StoreServer {

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, String> accessTokens = new LinkedHashMap<>();
    private final Map<String, String> refreshTokens = new LinkedHashMap<>();

    public StoreServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/license/", exchange -> answer(exchange, 403, "{\"code\":\"E09002\"}"));
        this.server.createContext("/oauth/", this::grantToken);
        this.server.createContext("/sysdate/", exchange -> answer(exchange, 200, "{\"systemDate\":\""
                + java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").format(
                        java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)) + "\"}"));
        this.server.createContext("/", this::serve);
    }

    public static StoreServer start(File dataDir, int port) throws IOException {
        StoreServer store = new StoreServer(dataDir, port);
        store.server.start();
        return store;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void grantToken(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = parseForm(readBody(exchange));
        String grant = first(form, "grant_type");
        String user;
        if ("refresh_token".equals(grant)) {
            user = refreshTokens.remove(first(form, "refresh_token"));
        } else {
            user = first(form, "code");
        }
        if (user == null || user.isEmpty()) {
            answer(exchange, 400, "{\"code\":\"W00001\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("expires_in", 3600L);
        token.addProperty("refresh_token", refresh);
        answer(exchange, 200, token.toString());
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ") && !accessTokens.containsKey(auth.substring(6))) {
            answer(exchange, 401, "{}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.contains("..")) {
            answer(exchange, 400, "{}");
            return;
        }
        String method = exchange.getRequestMethod();
        Map<String, List<String>> form = new LinkedHashMap<>();
        JsonObject posted = new JsonObject();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            String body = readBody(exchange);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json")) {
                posted = asObject(body);
                if (posted == null) {
                    answer(exchange, 400, "{}");
                    return;
                }
            } else {
                form = parseForm(body);
            }
            if (form.containsKey("_method")) {
                method = form.remove("_method").get(0).toUpperCase();
            }
        }
        File json = new File(dataDir, path + ".json");
        if ("GET".equals(method) || "HEAD".equals(method)) {
            for (File file : new File[] {new File(dataDir, path), json, new File(dataDir, path + ".xml")}) {
                if (file.isFile()) {
                    sendFile(exchange, file);
                    return;
                }
            }
            answer(exchange, 404, "{}");
        } else if ("DELETE".equals(method)) {
            answer(exchange, json.delete() ? 200 : 404, "{}");
        } else {
            JsonObject stored = json.isFile()
                    ? JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            for (Map.Entry<String, JsonElement> field : posted.entrySet()) {
                stored.add(field.getKey(), field.getValue());
            }
            for (Map.Entry<String, List<String>> field : form.entrySet()) {
                List<String> values = field.getValue();
                if (field.getKey().equals("bookProgressJson")) {
                    mergeProgresses(stored, values.get(0));
                } else if (values.size() > 1) {
                    JsonArray array = new JsonArray();
                    values.forEach(array::add);
                    stored.add(field.getKey(), array);
                } else if (asObject(values.get(0)) != null) {
                    for (Map.Entry<String, JsonElement> member : asObject(values.get(0)).entrySet()) {
                        stored.add(member.getKey(), member.getValue());
                    }
                } else {
                    stored.add(field.getKey(), new JsonPrimitive(values.get(0)));
                }
            }
            if (!stored.has("changeDate") && stored.has("registDate")) {
                stored.add("changeDate", stored.get("registDate"));
            }
            json.getParentFile().mkdirs();
            Files.write(json.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
            answer(exchange, 200, stored.toString());
        }
    }

    /**
     * The reading progress of several books (a JSON array under bookProgressJson) goes into the
     * document's readProgresses list, replacing the entry of the same uuid; an entry without a
     * changeDate gets its registDate as one.
     */
    private static void mergeProgresses(JsonObject stored, String json) {
        JsonArray list = stored.has("readProgresses") ? stored.getAsJsonArray("readProgresses") : new JsonArray();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            if (!entry.has("changeDate") && entry.has("registDate")) {
                entry.add("changeDate", entry.get("registDate"));
            }
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getAsJsonObject().get("uuid").equals(entry.get("uuid"))) {
                    list.remove(i);
                }
            }
            list.add(entry);
        }
        stored.add("readProgresses", list);
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".xml") ? "application/xml; charset=utf-8" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buffer);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(value);
        }
        return form;
    }

    /** The text as a JSON object, or null when it is none. */
    private static JsonObject asObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null ? null : values.get(0);
    }

    public static void main(String[] args) throws IOException {
        StoreServer store = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("store server at " + store.url() + " serving " + new File(args[0]).getAbsolutePath());
    }
}
