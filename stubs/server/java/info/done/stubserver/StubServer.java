// Stand-in for the maker's master and sync servers (sign-in, account, sync and web pages), which
// cannot be had: one HTTP server on 127.0.0.1 that keeps its data as JSON files in a folder.
package info.done.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final long ALL = 2147483647L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    final File dataDir;
    final Templates templates;
    final Master master;
    final Sync sync;
    /** Users, tokens and the cloud databases' descriptions (master.json). */
    JsonObject state;
    private final Map<String, JsonObject> dbs = new HashMap<>();

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        File f = new File(dataDir, "master.json");
        state = f.exists() ? readJson(f).getAsJsonObject() : new JsonObject();
        for (String k : new String[]{"users", "dbs"}) if (!state.has(k)) state.add(k, new JsonObject());
        if (!state.has("nextUserId")) state.addProperty("nextUserId", 101);
        templates = new Templates(new File(System.getProperty("stubserver.seed", "stubs/server/data")));
        master = new Master(this);
        sync = new Sync(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/master", ex -> handle(ex, 'm'));
        http.createContext("/sync", ex -> handle(ex, 's'));
        http.createContext("/web", ex -> handle(ex, 'w'));
        http.setExecutor(pool);
        http.start();
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        File dir = new File(args.length > 1 ? args[1] : "target/stubserver");
        start(port, dir);
        System.out.println("Stub server on http://127.0.0.1:" + port + " (data in " + dir.getAbsolutePath() + ")");
    }

    private void handle(HttpExchange ex, char kind) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            Object reply;
            synchronized (this) {
                if (kind == 'm') reply = master.handle(q.getOrDefault("action", ""), q, jsonObject(body), base);
                else if (kind == 's') reply = sync.handle(q.getOrDefault("action", ""), q, body);
                else reply = templates.web(this, ex.getRequestURI().getPath().substring("/web".length()), q, body, base);
            }
            if (reply instanceof JsonElement) send(ex, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8));
            else if (reply instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
            else if (reply instanceof byte[]) send(ex, 200, "application/octet-stream", (byte[]) reply);
            else send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static JsonObject jsonObject(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    static JsonElement readJson(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    static void writeJson(File f, JsonElement e) {
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    void saveState() {
        writeJson(new File(dataDir, "master.json"), state);
    }

    /** The stored content of a cloud database, or null when it does not exist. */
    JsonObject db(String name) {
        if (name == null || !state.getAsJsonObject("dbs").has(name)) return null;
        JsonObject d = dbs.get(name);
        if (d == null) {
            try {
                File f = new File(dataDir, "db/" + name + ".json");
                d = f.exists() ? readJson(f).getAsJsonObject() : new JsonObject();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            for (String k : new String[]{"tables", "fields", "records", "counters"}) if (!d.has(k)) d.add(k, new JsonObject());
            if (!d.has("users")) d.add("users", new JsonArray());
            if (!d.has("seq")) d.addProperty("seq", 0L);
            dbs.put(name, d);
        }
        return d;
    }

    void saveDb(String name) {
        writeJson(new File(dataDir, "db/" + name + ".json"), dbs.get(name));
    }

    File filesDir(String db) {
        return new File(dataDir, "files/" + db);
    }

    /** The user with this token, or null. */
    JsonObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("users").entrySet()) {
            if (token.equals(str(e.getValue().getAsJsonObject(), "token"))) return e.getValue().getAsJsonObject();
        }
        return null;
    }

    JsonObject userById(long id) {
        for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("users").entrySet()) {
            if (e.getValue().getAsJsonObject().get("id").getAsLong() == id) return e.getValue().getAsJsonObject();
        }
        return null;
    }

    /** The master user for an e-mail, created without a password (invited) when missing. */
    JsonObject userByEmail(String email, boolean create) {
        String key = email.trim().toLowerCase();
        JsonObject users = state.getAsJsonObject("users");
        if (!users.has(key) && create) {
            JsonObject u = new JsonObject();
            long id = state.get("nextUserId").getAsLong();
            state.addProperty("nextUserId", id + 1);
            u.addProperty("id", id);
            u.addProperty("email", email.trim());
            u.addProperty("token", randomHex(16));
            u.addProperty("confirmed", false);
            users.add(key, u);
        }
        return users.has(key) ? users.getAsJsonObject(key) : null;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Time id as the app writes it: yyyyMMddHHmmss, in UTC when utc is set. */
    static long tid(Date d, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        if (utc) f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Long.parseLong(f.format(d));
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long lng(JsonObject o, String k) {
        try {
            return Long.parseLong(str(o, k).replaceAll("\\..*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "OK");
        return o;
    }

    /** Master error: a text code, which the app's request reads as an error. */
    static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "KO");
        o.addProperty("error", code);
        o.addProperty("message", message);
        return o;
    }

    /** Sync error: an integer code, which the app reads from a reply whose result is not OK. */
    static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "KO");
        o.addProperty("error", code);
        o.addProperty("message", message);
        return o;
    }
}
