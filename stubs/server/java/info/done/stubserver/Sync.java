// Stand-in for the maker's sync server: keeps each cloud database's tables, fields, records,
// counters, users and files, and hands every device what the others sent.
package info.done.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static info.done.stubserver.StubServer.error;
import static info.done.stubserver.StubServer.lng;
import static info.done.stubserver.StubServer.ok;
import static info.done.stubserver.StubServer.str;

final class Sync {

    private static final String SETTINGS_GGUID = "10000000-0000-0000-0000-000000000001";
    private final StubServer s;
    /** For a sync split in parts: the sequence of what the device sent, and the last sequence it gets. */
    private final Map<String, long[]> pending = new HashMap<>();

    Sync(StubServer s) {
        this.s = s;
    }

    Object handle(String action, Map<String, String> q, byte[] body) throws IOException {
        JsonObject user = s.userByToken(q.get("token"));
        if (user == null || !user.has("hash")) return error(401, "Not logged");
        String name = q.get("db");
        JsonObject meta = name == null ? null : s.state.getAsJsonObject("dbs").getAsJsonObject(name);
        JsonObject d = s.db(name);
        JsonObject me = d == null ? null : dbUser(d, user.get("id").getAsLong());
        if (meta == null || meta.get("deleted").getAsBoolean() || me == null) return error(401, "No access to this database");
        long expiry = lng(meta, "scadenza_tid");
        // Tests move the server's clock forward by setting stubserver.daysLater.
        Date now = new Date(System.currentTimeMillis() + Long.getLong("stubserver.daysLater", 0) * 86400000L);
        if (expiry != 0 && StubServer.tid(now, false) > expiry && !action.equals("file_download") && !action.equals("quota"))
            return error(420, "Database expired");
        boolean admin = str(me, "param").replace(" ", "").contains("\"is_admin\":1");
        switch (action) {
            case "sync_all":
                return syncAll(name, d, q, StubServer.jsonObject(body));
            case "quota": {
                JsonObject r = ok();
                r.add("quota_mbytes", limitUsage(meta.get("quota_mbytes").getAsInt(), (int) ((filesSize(name) + 1048575) / 1048576)));
                r.add("quota_tables", quotaTables(name, d, null, null));
                r.add("quota_users", limitUsage(meta.get("quota_users").getAsInt(), d.getAsJsonArray("users").size()));
                return r;
            }
            case "file_upload": {
                String g = q.getOrDefault("gguid", "");
                if (!g.matches("[A-Za-z0-9-]+")) return error(400, "Invalid gguid");
                File f = new File(s.filesDir(name), g);
                long limit = meta.get("quota_mbytes").getAsLong() * 1048576;
                if (limit > 0 && filesSize(name) - f.length() + body.length > limit) return error(413, "Storage quota exceeded");
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                return ok();
            }
            case "file_download": {
                String g = q.getOrDefault("gguid", "");
                File f = new File(s.filesDir(name), g);
                return g.matches("[A-Za-z0-9-]+") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            }
            case "counters_get": {
                JsonObject r = ok();
                r.add("counters", counters(d));
                return r;
            }
            case "counters_set":
                return countersSet(name, d, body);
            case "counter_increment_multi": {
                JsonObject in = StubServer.jsonObject(body), out = new JsonObject();
                long seq = nextSeq(d);
                out.addProperty("tid", seq);
                for (String g : in.keySet()) {
                    JsonObject c = d.getAsJsonObject("counters").getAsJsonObject(g);
                    if (c == null) continue;
                    long v = lng(c, "countervalue"), n = Math.max(0, in.get(g).getAsLong());
                    JsonArray values = new JsonArray();
                    for (long i = 1; i <= n; i++) values.add(v + i);
                    c.addProperty("countervalue", v + n);
                    c.addProperty("tid", seq);
                    JsonObject o = new JsonObject();
                    o.add("countervalues", values);
                    o.add("countermask", c.get("countermask"));
                    out.add(g, o);
                }
                s.saveDb(name);
                JsonObject r = ok();
                r.add("counters", out);
                return r;
            }
            case "user_add":
            case "user_remove":
                if (!admin) return error(401, "Only administrators manage users");
                return action.equals("user_add") ? userAdd(name, d, meta, StubServer.jsonObject(body)) : userRemove(name, d, me, StubServer.jsonObject(body));
        }
        return error(400, "Unknown action: " + action);
    }

    private JsonObject syncAll(String name, JsonObject d, Map<String, String> q, JsonObject in) {
        long tidSync = parse(q.get("tid_sync")), seqNow = d.get("seq").getAsLong();
        int partial = (int) parse(q.get("partial")), from = (int) parse(q.get("partial_from"));
        JsonObject r = ok();
        if (tidSync > seqNow) {
            // The device knows data this server no longer has: it must start again.
            r.addProperty("reset_flag", 1);
            r.addProperty("tid_sync", 0);
            return r;
        }
        String key = name + "|" + q.get("token") + "|" + tidSync;
        long own = -1, snap;
        if (from == 0) {
            JsonArray tables = known(d.getAsJsonObject("tables"), array(in, "tables"), "tablename"), box = array(in, "sync_box"), counters = array(in, "counters");
            JsonArray fields = known(d.getAsJsonObject("fields"), array(in, "fields"), "tablename", "fieldname");
            if (tables.size() + fields.size() + box.size() + counters.size() > 0) {
                Map<String, JsonObject> accepted = new HashMap<>();
                for (JsonElement e : box) {
                    JsonObject row = e.getAsJsonObject(), old = d.getAsJsonObject("records").getAsJsonObject(str(row, "gguid"));
                    if (old == null || lng(row, "tid") >= lng(old, "tid")) accepted.put(str(row, "gguid"), row);
                }
                JsonObject meta = s.state.getAsJsonObject("dbs").getAsJsonObject(name);
                JsonArray before = quotaTables(name, d, null, null), after = quotaTables(name, d, accepted, tables);
                for (int i = 0; i < after.size(); i++) {
                    JsonObject a = after.get(i).getAsJsonObject();
                    int limit = a.get("limit").getAsInt(), usage = a.get("usage").getAsInt();
                    if (limit > 0 && usage > limit && usage > usageOf(before, str(a, "lgroup"))) return error(413, "Records quota exceeded: " + str(a, "lgroup"));
                }
                own = nextSeq(d);
                store(d.getAsJsonObject("tables"), tables, own, false);
                store(d.getAsJsonObject("fields"), fields, own, false);
                for (JsonObject row : accepted.values()) {
                    JsonObject copy = row.deepCopy();
                    copy.addProperty("_stid", own);
                    d.getAsJsonObject("records").add(str(row, "gguid"), copy);
                }
                for (JsonElement e : counters) {
                    JsonObject c = e.getAsJsonObject();
                    d.getAsJsonObject("counters").add(str(c, "gguid"), counter(str(c, "gguid"), own, lng(c, "countervalue"), str(c, "countermask"), str(c, "counterlabel")));
                }
                s.saveDb(name);
            }
            snap = d.get("seq").getAsLong();
            pending.put(key, new long[]{own, snap});
        } else {
            long[] p = pending.getOrDefault(key, new long[]{-1, seqNow});
            own = p[0];
            snap = p[1];
        }
        if ("1".equals(q.get("users"))) {
            JsonArray users = new JsonArray();
            int ind = 0;
            for (JsonElement e : d.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject(), o = new JsonObject();
                o.add("gguid", u.get("gguid"));
                o.addProperty("tid", snap);
                o.addProperty("eli", 0);
                o.addProperty("arc", 0);
                o.addProperty("ut", "");
                o.addProperty("ind", ind++);
                o.add("username", u.get("username"));
                o.addProperty("password", "");
                o.add("param", u.get("param"));
                o.add("categories", u.get("categories"));
                o.add("id", u.get("id"));
                o.addProperty("token", "");
                users.add(o);
            }
            r.add("users", users);
        }
        r.addProperty("reset_flag", 0);
        r.add("clean_tables", new JsonArray());
        r.add("clean_fields", new JsonObject());
        r.add("clean_box", new JsonObject());
        r.add("tables", from == 0 ? since(d.getAsJsonObject("tables"), tidSync, snap, own) : new JsonArray());
        r.add("fields", from == 0 ? since(d.getAsJsonObject("fields"), tidSync, snap, own) : new JsonArray());
        JsonArray all = since(d.getAsJsonObject("records"), tidSync, snap, own), part = new JsonArray();
        int end = partial > 0 ? Math.min(all.size(), from + partial) : all.size();
        for (int i = from; i < end; i++) part.add(all.get(i));
        r.add("sync_box", part);
        r.addProperty("partial", end < all.size());
        r.addProperty("partial_total", all.size());
        r.addProperty("tid_sync", snap);
        if (end >= all.size()) pending.remove(key);
        return r;
    }

    /** Fills a new cloud database with a template's content. */
    void fill(String name, JsonObject d, JsonObject template) {
        JsonObject t = s.templates.expand(template);
        long seq = nextSeq(d);
        store(d.getAsJsonObject("tables"), t.getAsJsonArray("tables"), seq, true);
        store(d.getAsJsonObject("fields"), t.getAsJsonArray("fields"), seq, true);
        JsonArray box = t.getAsJsonArray("sync_box");
        JsonObject settings = new JsonObject(), cv = new JsonObject();
        long tid = Templates.dateTid(t.getAsJsonObject("data"));
        cv.addProperty("gguid", SETTINGS_GGUID);
        cv.addProperty("tid", tid);
        cv.addProperty("param", t.getAsJsonObject("data").toString());
        settings.addProperty("gguid", SETTINGS_GGUID);
        settings.addProperty("tid", tid);
        settings.addProperty("eli", 0);
        settings.addProperty("arc", 0);
        settings.addProperty("ut", "admin");
        settings.addProperty("ind", 0);
        settings.addProperty("tablename", "so_settings");
        settings.addProperty("command", "insert");
        settings.addProperty("cvalues", cv.toString());
        box.add(settings);
        store(d.getAsJsonObject("records"), box, seq, true);
        for (JsonElement e : box) {
            JsonObject row = e.getAsJsonObject();
            if (!str(row, "tablename").equals("so_counters")) continue;
            JsonObject c = JsonParser.parseString(str(row, "cvalues")).getAsJsonObject();
            d.getAsJsonObject("counters").add(str(row, "gguid"), counter(str(row, "gguid"), seq, lng(c, "countervalue"), str(c, "countermask"), str(c, "counterlabel")));
        }
        for (JsonElement e : t.getAsJsonArray("file")) {
            JsonObject f = e.getAsJsonObject();
            byte[] bytes = s.templates.file(template, str(f, "gguidrif"));
            if (bytes == null) continue;
            try {
                File out = new File(s.filesDir(name), str(f, "gguidrif"));
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), bytes);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    JsonObject dbUser(JsonObject d, long id) {
        if (d == null) return null;
        for (JsonElement e : d.getAsJsonArray("users")) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    /**
     * Limit and usage of each table group; usage counts live records of the group's tables, as
     * they would be with the records and tables given (when not null) stored too.
     */
    JsonArray quotaTables(String name, JsonObject d, Map<String, JsonObject> records, JsonArray tables) {
        Map<String, String> groups = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("tables").entrySet())
            groups.put(str(e.getValue().getAsJsonObject(), "tablename"), str(e.getValue().getAsJsonObject(), "lgroup"));
        if (tables != null) for (JsonElement e : tables) groups.put(str(e.getAsJsonObject(), "tablename"), str(e.getAsJsonObject(), "lgroup"));
        Map<String, Integer> usage = new HashMap<>();
        Set<String> seen = new HashSet<>();
        List<JsonObject> rows = new ArrayList<>();
        if (records != null) {
            rows.addAll(records.values());
            seen.addAll(records.keySet());
        }
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("records").entrySet()) if (!seen.contains(e.getKey())) rows.add(e.getValue().getAsJsonObject());
        for (JsonObject row : rows) {
            String g = groups.getOrDefault(str(row, "tablename"), "");
            if (!g.isEmpty() && str(row, "command").equals("insert") && lng(row, "eli") == 0) usage.merge(g, 1, Integer::sum);
        }
        JsonArray out = new JsonArray();
        JsonObject limits = s.state.getAsJsonObject("dbs").getAsJsonObject(name).getAsJsonObject("quota_tables");
        for (String g : limits.keySet()) {
            JsonObject o = limitUsage(limits.get(g).getAsInt(), usage.getOrDefault(g, 0));
            o.addProperty("lgroup", g);
            out.add(o);
        }
        return out;
    }

    private JsonObject countersSet(String name, JsonObject d, byte[] body) {
        JsonElement in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!in.isJsonArray()) return error(400, "Counters expected");
        Set<String> labels = new HashSet<>();
        JsonObject next = new JsonObject();
        long seq = nextSeq(d);
        for (JsonElement e : in.getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            String label = str(c, "counterlabel").trim().toLowerCase();
            if (!label.isEmpty() && !labels.add(label)) return error(409, "Duplicate counter: " + str(c, "counterlabel"));
            String g = str(c, "gguid").isEmpty() ? UUID.randomUUID().toString() : str(c, "gguid");
            next.add(g, counter(g, seq, lng(c, "countervalue"), str(c, "countermask"), str(c, "counterlabel")));
        }
        d.add("counters", next);
        s.saveDb(name);
        JsonObject r = ok();
        r.add("counters", counters(d));
        return r;
    }

    private JsonObject userAdd(String name, JsonObject d, JsonObject meta, JsonObject in) {
        String email = str(in, "username").trim();
        if (!email.contains("@")) return error(400, "Invalid user");
        String param = in.has("param") ? (in.get("param").isJsonObject() ? in.get("param").toString() : str(in, "param")) : "{\"is_user\":1,\"is_admin\":0}";
        JsonObject u = null;
        for (JsonElement e : d.getAsJsonArray("users")) if (str(e.getAsJsonObject(), "username").equalsIgnoreCase(email)) u = e.getAsJsonObject();
        if (u == null) {
            int quota = meta.get("quota_users").getAsInt();
            if (quota > 0 && d.getAsJsonArray("users").size() >= quota) return error(415, "Users quota exceeded");
            u = new JsonObject();
            u.addProperty("gguid", UUID.randomUUID().toString());
            u.add("id", s.userByEmail(email, true).get("id"));
            u.addProperty("username", email);
            d.getAsJsonArray("users").add(u);
            s.saveState();
        }
        u.addProperty("param", param);
        u.addProperty("categories", lng(in, "categories"));
        s.saveDb(name);
        return ok();
    }

    private JsonObject userRemove(String name, JsonObject d, JsonObject me, JsonObject in) {
        JsonArray users = d.getAsJsonArray("users");
        for (int i = 0; i < users.size(); i++) {
            if (!str(users.get(i).getAsJsonObject(), "gguid").equals(str(in, "gguid"))) continue;
            if (users.get(i).getAsJsonObject() == me) return error(409, "Cannot remove yourself");
            users.remove(i);
            s.saveDb(name);
            return ok();
        }
        return error(404, "Unknown user");
    }

    /** The next sequence number of a database: a UTC tid, always growing. */
    private static long nextSeq(JsonObject d) {
        long seq = Math.max(d.get("seq").getAsLong() + 1, StubServer.tid(new Date(), true));
        d.addProperty("seq", seq);
        return seq;
    }

    /** Keeps each row unless a newer one with the same gguid is there (or always, with force). */
    private static void store(JsonObject into, JsonArray rows, long seq, boolean force) {
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject(), old = into.getAsJsonObject(str(row, "gguid"));
            if (force || old == null || lng(row, "tid") > lng(old, "tid")) {
                JsonObject copy = row.deepCopy();
                copy.addProperty("_stid", seq);
                into.add(str(row, "gguid"), copy);
            }
        }
    }

    /**
     * The rows of a table or field that is not stored yet under another gguid: a device that
     * created the same system table by itself keeps its copy, and the others keep the first one.
     */
    private static JsonArray known(JsonObject stored, JsonArray rows, String... keys) {
        Map<String, String> gguids = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : stored.entrySet()) gguids.put(key(e.getValue().getAsJsonObject(), keys), e.getKey());
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            String g = gguids.get(key(e.getAsJsonObject(), keys));
            if (g == null || g.equals(str(e.getAsJsonObject(), "gguid"))) out.add(e);
        }
        return out;
    }

    private static String key(JsonObject o, String... keys) {
        StringBuilder b = new StringBuilder();
        for (String k : keys) b.append(str(o, k).toLowerCase()).append('/');
        return b.toString();
    }

    /** Rows stored after tidSync and up to snap, except those stored by the request with sequence own. */
    private static JsonArray since(JsonObject from, long tidSync, long snap, long own) {
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            long st = lng(e.getValue().getAsJsonObject(), "_stid");
            if (st > tidSync && st <= snap && st != own) rows.add(e.getValue().getAsJsonObject());
        }
        rows.sort(Comparator.<JsonObject>comparingLong(o -> lng(o, "_stid")).thenComparing(o -> str(o, "gguid")));
        JsonArray out = new JsonArray();
        for (JsonObject o : rows) {
            JsonObject copy = o.deepCopy();
            copy.remove("_stid");
            out.add(copy);
        }
        return out;
    }

    private static JsonArray counters(JsonObject d) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("counters").entrySet()) a.add(e.getValue());
        return a;
    }

    private static JsonObject counter(String gguid, long tid, long value, String mask, String label) {
        JsonObject c = new JsonObject();
        c.addProperty("gguid", gguid);
        c.addProperty("tid", tid);
        c.addProperty("countervalue", value);
        c.addProperty("countermask", mask);
        c.addProperty("counterlabel", label);
        return c;
    }

    private long filesSize(String name) {
        long size = 0;
        File[] files = s.filesDir(name).listFiles();
        if (files != null) for (File f : files) size += f.length();
        return size;
    }

    private static JsonObject limitUsage(int limit, int usage) {
        JsonObject o = new JsonObject();
        o.addProperty("limit", limit);
        o.addProperty("usage", usage);
        return o;
    }

    private static int usageOf(JsonArray quota, String group) {
        for (JsonElement e : quota) if (str(e.getAsJsonObject(), "lgroup").equals(group)) return e.getAsJsonObject().get("usage").getAsInt();
        return 0;
    }

    private static JsonArray array(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static long parse(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
