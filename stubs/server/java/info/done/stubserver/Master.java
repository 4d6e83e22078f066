// Stand-in for the maker's master server: accounts, the cloud database list, products, geocoding.
package info.done.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static info.done.stubserver.StubServer.error;
import static info.done.stubserver.StubServer.lng;
import static info.done.stubserver.StubServer.ok;
import static info.done.stubserver.StubServer.str;

final class Master {

    private final StubServer s;

    Master(StubServer s) {
        this.s = s;
    }

    /** Query parameters in q (the logged user's token among them), a JSON body in body. */
    JsonObject handle(String action, Map<String, String> q, JsonObject body, String base) throws IOException {
        JsonObject user = s.userByToken(q.get("token"));
        switch (action) {
            case "user_login":
                return login(q, user);
            case "user_signup_precheck": {
                String email = str(body, "email").trim();
                if (!validEmail(email)) return error("validation", "Invalid e-mail");
                JsonObject u = s.userByEmail(email, false);
                return u != null && u.has("hash") ? error("user_duplicate", "E-mail already registered") : ok();
            }
            case "user_signup":
                return signup(body);
            case "pn_token_set":
            case "pn_token_unset": {
                String pn = str(body, "token");
                if (pn.isEmpty()) return error("validation", "Missing token");
                for (Map.Entry<String, JsonElement> e : s.state.getAsJsonObject("users").entrySet()) remove(tokens(e.getValue().getAsJsonObject()), pn);
                if (action.equals("pn_token_set")) {
                    if (user == null) return error("not_logged", "Not logged");
                    tokens(user).add(pn);
                }
                s.saveState();
                return ok();
            }
            case "stat":
                Files.write(new File(s.dataDir, "stat.log").toPath(), (StubServer.GSON.toJson(StubServer.GSON.toJsonTree(q)) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return ok();
            case "system_info": {
                JsonObject r = ok(), sys = new JsonObject();
                JsonObject t = s.templates.defaultTemplate();
                sys.addProperty("seed", t == null ? "" : str(t.getAsJsonObject("data"), "SEED"));
                sys.addProperty("seed_label", t == null ? "" : str(t.getAsJsonObject("data"), "ETI"));
                r.add("system", sys);
                return r;
            }
            case "mynios_package_list": {
                JsonObject r = ok();
                r.add("packages", s.templates.packageList(base));
                return r;
            }
            case "product_template_details":
                if (s.templates.template(q.get("seed")) == null) return error("validation", "Unknown seed");
                return product(q.get("currency"));
            case "geocoding":
                return geocoding(body);
        }
        // Everything below needs a logged user.
        if (user == null) return error("not_logged", "Not logged");
        long uid = user.get("id").getAsLong();
        JsonObject dbs = s.state.getAsJsonObject("dbs");
        switch (action) {
            case "db_check_label":
                for (Map.Entry<String, JsonElement> e : dbs.entrySet()) {
                    JsonObject m = e.getValue().getAsJsonObject();
                    if (!m.get("deleted").getAsBoolean() && s.sync.dbUser(s.db(e.getKey()), uid) != null
                            && str(m, "label").equalsIgnoreCase(q.getOrDefault("label", "").trim()))
                        return error("label_duplicate", "Label already used");
                }
                return ok();
            case "db_rename":
            case "db_delete_flag": {
                String name = q.get("db");
                JsonObject m = name == null ? null : dbs.getAsJsonObject(name);
                if (m == null || !isAdmin(s.db(name), uid)) return error("unauthorized", "Not allowed on this database");
                if (action.equals("db_rename")) {
                    String label = q.getOrDefault("label", "").trim();
                    if (label.isEmpty()) return error("validation", "Missing label");
                    m.addProperty("label", label);
                } else {
                    m.addProperty("deleted", true);
                }
                s.saveState();
                return ok();
            }
            case "db_create_cloud_zero":
                return createZero(user, body);
            case "purchase_inapp_cloud":
                // Store purchases cannot be verified here, so none is accepted.
                return error("unauthorized", "Purchase not verified");
        }
        return error("unknown_error", "Unknown action: " + action);
    }

    private JsonObject login(Map<String, String> q, JsonObject byToken) {
        JsonObject u;
        if (q.containsKey("email") || q.containsKey("password")) {
            String email = q.getOrDefault("email", ""), password = q.getOrDefault("password", "");
            if (email.trim().isEmpty() || password.isEmpty()) return error("validation", "E-mail and password needed");
            u = s.userByEmail(email, false);
            if (u == null || !u.has("hash") || !hash(password, str(u, "salt")).equals(str(u, "hash")))
                return error("not_logged", "Wrong e-mail or password");
        } else {
            u = byToken;
            if (u == null || !u.has("hash")) return error("not_logged", "Not logged");
        }
        if (!u.get("confirmed").getAsBoolean()) return error("not_logged_unconfirmed", "Account not confirmed");
        JsonObject r = ok(), user = new JsonObject();
        user.add("id", u.get("id"));
        user.add("token", u.get("token"));
        user.add("email", u.get("email"));
        r.add("user", user);
        JsonArray list = new JsonArray();
        for (String name : s.state.getAsJsonObject("dbs").keySet()) {
            if (s.sync.dbUser(s.db(name), u.get("id").getAsLong()) != null) list.add(dbInfo(name, u.get("id").getAsLong()));
        }
        r.add("db", list);
        return r;
    }

    private JsonObject signup(JsonObject body) {
        String email = str(body, "email").trim(), password = str(body, "password");
        if (!validEmail(email) || password.isEmpty()) return error("validation", "E-mail and password needed");
        JsonObject u = s.userByEmail(email, false);
        if (u != null && u.has("hash")) return error("user_duplicate", "E-mail already registered");
        // A user invited to a database before signing up keeps the id he was given.
        u = s.userByEmail(email, true);
        String salt = StubServer.randomHex(16);
        u.addProperty("salt", salt);
        u.addProperty("hash", hash(password, salt));
        u.addProperty("confirmed", body.has("no_email_confirmation") && body.get("no_email_confirmation").getAsBoolean());
        if (body.has("privacy_flags")) u.add("privacy_flags", body.get("privacy_flags"));
        s.saveState();
        return ok();
    }

    private JsonObject createZero(JsonObject user, JsonObject body) {
        long uid = user.get("id").getAsLong();
        String seed = str(body, "seed");
        JsonObject options = body.has("options") && body.get("options").isJsonObject() ? body.getAsJsonObject("options") : new JsonObject();
        boolean upgrade = !str(options, "upgrade").isEmpty() && !str(options, "upgrade").equals("false");
        JsonObject tpl = s.templates.template(seed);
        if (seed.isEmpty() || (tpl == null && !upgrade)) return error("validation", "Unknown seed");
        JsonObject dbs = s.state.getAsJsonObject("dbs");
        // One free trial database at a time per user.
        for (Map.Entry<String, JsonElement> e : dbs.entrySet()) {
            JsonObject m = e.getValue().getAsJsonObject();
            if (!m.get("deleted").getAsBoolean() && lng(m, "owner") == uid && str(m, "size").equals("0"))
                return error("limit_demo", "Free trial already used");
        }
        String name = "c" + StubServer.randomHex(6);
        String label = str(options, "dblabel").trim();
        if (label.isEmpty()) label = tpl != null ? str(tpl.getAsJsonObject("data"), "ETI") : seed;
        JsonObject quota = tpl != null && tpl.has("quota") ? tpl.getAsJsonObject("quota") : new JsonObject();
        JsonObject m = new JsonObject();
        m.addProperty("name", name);
        m.addProperty("label", label);
        m.addProperty("seed", seed);
        m.addProperty("owner", uid);
        m.addProperty("size", "0");
        m.addProperty("scadenza_tid", StubServer.tid(new Date(System.currentTimeMillis() + 30L * 86400000L), false));
        m.addProperty("deleted", false);
        m.addProperty("quota_mbytes", quota.has("mbytes") ? quota.get("mbytes").getAsInt() : 20);
        m.addProperty("quota_users", quota.has("users") ? quota.get("users").getAsInt() : 3);
        m.add("quota_tables", quota.has("tables") ? quota.get("tables") : new JsonObject());
        dbs.add(name, m);
        JsonObject d = s.db(name);
        JsonObject owner = new JsonObject();
        owner.addProperty("gguid", UUID.randomUUID().toString());
        owner.addProperty("id", uid);
        owner.addProperty("username", str(user, "email"));
        owner.addProperty("param", "{\"is_user\":1,\"is_admin\":1}");
        owner.addProperty("categories", StubServer.ALL);
        d.getAsJsonArray("users").add(owner);
        // An upgraded local database brings its own content with its first sync.
        if (!upgrade) s.sync.fill(name, d, tpl);
        s.saveDb(name);
        s.saveState();
        JsonObject r = ok();
        r.add("db", dbInfo(name, uid));
        return r;
    }

    JsonObject dbInfo(String name, long uid) {
        JsonObject m = s.state.getAsJsonObject("dbs").getAsJsonObject(name), d = s.db(name);
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.add("label", m.get("label"));
        o.addProperty("admin", isAdmin(d, uid));
        o.add("seed", m.get("seed"));
        o.add("size", m.get("size"));
        o.addProperty("size_custom", false);
        o.addProperty("price_per_user", false);
        o.add("quota_tables", s.sync.quotaTables(name, d, null, null));
        o.add("quota_mbytes", m.get("quota_mbytes"));
        o.add("quota_users", m.get("quota_users"));
        o.add("scadenza_tid", m.get("scadenza_tid"));
        o.add("deleted", m.get("deleted"));
        return o;
    }

    private boolean isAdmin(JsonObject d, long uid) {
        JsonObject u = s.sync.dbUser(d, uid);
        return u != null && str(u, "param").replace(" ", "").contains("\"is_admin\":1");
    }

    private static JsonObject product(String currency) {
        JsonObject r = ok(), p = new JsonObject(), c = new JsonObject(), u = new JsonObject();
        p.addProperty("zero_expire", true);
        p.addProperty("price_currency", currency != null && currency.matches("[A-Z]{3}") ? currency : "EUR");
        p.addProperty("price_currency_default", "EUR");
        String[] sizes = {"s", "m", "l"};
        double[] prices = {9.9, 19.9, 39.9};
        for (int i = 0; i < 3; i++) {
            JsonArray f = new JsonArray();
            f.add((i + 1) * 100 + " MB");
            f.add((i * 2 + 3) + " users");
            c.add("features_cloud_" + sizes[i], f);
            c.addProperty("cloud_" + sizes[i], prices[i]);
            c.addProperty("cloud_" + sizes[i] + "_default", prices[i]);
            for (int j = i + 1; j < 3; j++) {
                double upgrade = Math.round((prices[j] - prices[i]) * 100) / 100.0;
                c.addProperty("upg_cloud_" + sizes[i] + "_cloud_" + sizes[j], upgrade);
                c.addProperty("upg_cloud_" + sizes[i] + "_cloud_" + sizes[j] + "_default", upgrade);
            }
        }
        int[] users = {1, 3, 5};
        for (int i = 0; i < 3; i++) {
            JsonArray f = new JsonArray();
            f.add(users[i] + (users[i] == 1 ? " user" : " users"));
            u.add("features_user_" + users[i], f);
            u.addProperty("user_" + users[i], Math.round(users[i] * 490) / 100.0);
        }
        p.add("prices_cloud", c);
        p.add("prices_users", u);
        r.add("product", p);
        return r;
    }

    /** Places from the server's small list: by words of the address, or the nearest to "lat,lng". */
    private JsonObject geocoding(JsonObject body) {
        List<JsonObject> found = new ArrayList<>();
        String address = str(body, "address").toLowerCase().trim(), latlng = str(body, "latlng");
        if (!address.isEmpty()) {
            for (JsonObject p : s.templates.places()) {
                String f = str(p, "formatted").toLowerCase();
                boolean all = true;
                for (String w : address.split("[\\s,]+")) all &= w.isEmpty() || f.contains(w);
                if (all) found.add(p);
            }
        } else if (latlng.contains(",")) {
            double lat = Double.parseDouble(latlng.split(",")[0]), lon = Double.parseDouble(latlng.split(",")[1]);
            JsonObject best = null;
            double bestD = 0.5; // degrees, about 50 km
            for (JsonObject p : s.templates.places()) {
                double dd = Math.hypot(p.get("lat").getAsDouble() - lat, p.get("lng").getAsDouble() - lon);
                if (dd < bestD) {
                    bestD = dd;
                    best = p;
                }
            }
            if (best != null) found.add(best);
        } else {
            return error("validation", "Missing address or latlng");
        }
        JsonArray list = new JsonArray();
        for (JsonObject p : found) {
            JsonObject o = new JsonObject(), loc = new JsonObject();
            o.add("formatted", p.get("formatted"));
            loc.add("lat", p.get("lat"));
            loc.add("lng", p.get("lng"));
            o.add("location", loc);
            list.add(o);
        }
        JsonObject r = ok();
        r.add("geocoding", list);
        return r;
    }

    private static JsonArray tokens(JsonObject u) {
        if (!u.has("pn_tokens")) u.add("pn_tokens", new JsonArray());
        return u.getAsJsonArray("pn_tokens");
    }

    private static void remove(JsonArray a, String v) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsString().equals(v)) a.remove(i);
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Salted PBKDF2 hash, Base64. */
    static String hash(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 20000, 256);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
