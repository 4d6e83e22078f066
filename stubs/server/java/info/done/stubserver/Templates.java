// Stand-in for the maker's template and package catalogue and web pages: serves the templates and
// packages kept under stubs/server/data as zips (estrazione.txt + files), and tiny pages.
package info.done.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static info.done.stubserver.StubServer.str;

final class Templates {

    /** The key the app's Syncone decrypts script bodies with. */
    private static final String APP_KEY = "REPLACE_WITH_24_CHAR_KEY";
    private final File dir;
    private final Map<String, JsonObject> templates = new TreeMap<>(), packages = new TreeMap<>();
    private final List<JsonObject> places = new ArrayList<>();

    Templates(File dir) throws IOException {
        this.dir = dir;
        for (String kind : new String[]{"templates", "packages"}) {
            File[] files = new File(dir, kind).listFiles((d, n) -> n.endsWith(".json"));
            if (files == null) continue;
            for (File f : files) {
                JsonObject o = StubServer.readJson(f).getAsJsonObject();
                if (kind.equals("templates")) templates.put(str(o.getAsJsonObject("data"), "SEED").toUpperCase(), o);
                else packages.put(f.getName().replace(".json", ""), o);
            }
        }
        File p = new File(dir, "places.json");
        if (p.exists()) for (JsonElement e : StubServer.readJson(p).getAsJsonArray()) places.add(e.getAsJsonObject());
    }

    JsonObject template(String seed) {
        return seed == null ? null : templates.get(seed.toUpperCase());
    }

    JsonObject defaultTemplate() {
        return templates.isEmpty() ? null : templates.values().iterator().next();
    }

    List<JsonObject> places() {
        return places;
    }

    JsonArray packageList(String base) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, JsonObject> e : packages.entrySet()) {
            JsonObject data = e.getValue().getAsJsonObject("data"), o = new JsonObject();
            o.addProperty("released", true);
            o.add("seed", data.get("SEED"));
            o.addProperty("filename", e.getKey() + ".zip");
            o.addProperty("type", 1);
            o.add("name", data.get("ETI"));
            o.addProperty("tid", dateTid(data));
            o.addProperty("url", base + "/web/package/" + e.getKey() + ".zip");
            a.add(o);
        }
        return a;
    }

    /** The DATE of a template's data ("dd/MM/yyyy HH:mm:ss") as a tid. */
    static long dateTid(JsonObject data) {
        try {
            return StubServer.tid(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(str(data, "DATE")), false);
        } catch (Exception e) {
            return 20240101000000L;
        }
    }

    /**
     * The estrazione.txt content of a template or package written in the short form of the data
     * files: table rows with their fields as [name, label, type, {other columns}], records by
     * table. Missing columns get the values the app itself gives new tables, fields and records;
     * objects and arrays in columns become JSON text, and {"$enc": x} the encrypted text of x.
     */
    JsonObject expand(JsonObject src) {
        JsonObject data = src.getAsJsonObject("data"), out = new JsonObject();
        String seed = str(data, "SEED");
        long tid = dateTid(data);
        JsonArray tables = new JsonArray(), fields = new JsonArray(), box = new JsonArray(), files = new JsonArray();
        int ti = 0;
        for (JsonElement e : src.getAsJsonArray("tables")) {
            JsonObject t = e.getAsJsonObject(), row = required(uuid(seed, "t", str(t, "tablename")), tid, ++ti);
            permissions(row);
            row.add("tablename", t.get("tablename"));
            row.addProperty("syncyes", StubServer.ALL);
            row.addProperty("syncsel", 0);
            row.addProperty("syncno", 0);
            row.addProperty("param", "{\"TTYPE\":0}");
            row.add("tablelabel", t.get("tablename"));
            row.add("newlabel", t.get("tablename"));
            row.addProperty("expressions", "[]");
            row.addProperty("lgroup", "");
            for (String k : t.keySet()) if (!k.equals("fields")) row.addProperty(k, text(t.get(k)));
            tables.add(row);
            int fi = 0;
            for (JsonElement fe : t.getAsJsonArray("fields")) {
                JsonArray f = fe.getAsJsonArray();
                String table = str(t, "tablename");
                JsonObject field = required(uuid(seed, "f", table + "." + f.get(0).getAsString()), tid, ++fi);
                permissions(field);
                field.addProperty("tablename", table);
                field.add("fieldname", f.get(0));
                field.add("fieldlabel", f.get(1));
                field.add("fieldtype", f.get(2));
                field.addProperty("viewcolumn", 0);
                field.addProperty("columnwidth", 200);
                field.addProperty("obligatory", 0);
                field.addProperty("param", "{}");
                field.addProperty("ofsystem", table.startsWith("so_") ? 1 : 0);
                field.addProperty("expression", "{}");
                field.addProperty("style", "{}");
                field.addProperty("panel", "");
                field.addProperty("panelindex", 0);
                field.add("fieldlabel2", f.get(1));
                field.addProperty("columnindex", 0);
                if (f.size() > 3) for (Map.Entry<String, JsonElement> x : f.get(3).getAsJsonObject().entrySet()) put(field, x.getKey(), x.getValue());
                fields.add(field);
            }
        }
        if (src.has("records")) {
            for (Map.Entry<String, JsonElement> e : src.getAsJsonObject("records").entrySet()) {
                int ri = 0;
                for (JsonElement re : e.getValue().getAsJsonArray()) {
                    JsonObject r = re.getAsJsonObject();
                    String gguid = r.has("gguid") ? str(r, "gguid") : uuid(seed, "r", e.getKey() + "." + ri);
                    JsonObject values = required(gguid, tid, ++ri);
                    for (Map.Entry<String, JsonElement> x : r.entrySet()) put(values, x.getKey(), x.getValue());
                    JsonObject row = required(gguid, tid, ri);
                    row.addProperty("tablename", e.getKey());
                    row.addProperty("command", "insert");
                    row.addProperty("cvalues", values.toString());
                    box.add(row);
                }
            }
        }
        if (src.has("files")) {
            for (JsonElement e : src.getAsJsonArray("files")) {
                JsonObject f = e.getAsJsonObject().deepCopy();
                f.remove("src");
                files.add(f);
            }
        }
        out.add("data", data);
        for (String k : new String[]{"conditions", "actions"}) if (src.has(k)) out.add(k, src.get(k));
        out.add("tables", tables);
        out.add("fields", fields);
        out.add("sync_box", box);
        out.add("file", files);
        return out;
    }

    /** The zip the app loads: estrazione.txt plus each file named gguidrif.extension. */
    byte[] zip(JsonObject src) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("estrazione.txt"));
            zip.write(StubServer.GSON.toJson(expand(src)).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            if (src.has("files")) {
                for (JsonElement e : src.getAsJsonArray("files")) {
                    JsonObject f = e.getAsJsonObject();
                    String name = str(f, "filename"), ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
                    zip.putNextEntry(new ZipEntry(str(f, "gguidrif") + ext));
                    zip.write(Files.readAllBytes(new File(dir, "files/" + str(f, "src")).toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** The content of a template's file, by its gguidrif. */
    byte[] file(JsonObject src, String gguidrif) {
        if (src.has("files")) for (JsonElement e : src.getAsJsonArray("files")) {
            if (!str(e.getAsJsonObject(), "gguidrif").equals(gguidrif)) continue;
            try {
                return Files.readAllBytes(new File(dir, "files/" + str(e.getAsJsonObject(), "src")).toPath());
            } catch (IOException ex) {
                return null;
            }
        }
        return null;
    }

    /** The web pages and downloads under /web. */
    Object web(StubServer s, String path, Map<String, String> q, byte[] body, String base) throws IOException {
        if (path.equals("/templates.json")) {
            JsonArray a = new JsonArray();
            for (JsonObject t : listed(q)) a.add(entry(t, base));
            return a;
        }
        if (path.equals("/templates")) {
            StringBuilder b = new StringBuilder();
            for (JsonObject t : listed(q)) {
                JsonObject e = entry(t, base);
                b.append("<li><a href=\"template://choose?seed=").append(enc(str(e, "seed"))).append("&amp;label=").append(enc(str(e, "label")))
                        .append("&amp;file=").append(enc(str(e, "url"))).append("\">").append(esc(str(e, "label"))).append("</a><br>")
                        .append(esc(str(e, "description"))).append("</li>");
            }
            return page("Templates", "<ul>" + b + "</ul>");
        }
        if (path.startsWith("/template/") && path.endsWith(".zip")) {
            JsonObject t = template(path.substring(10, path.length() - 4));
            return t == null ? null : zip(t);
        }
        if (path.startsWith("/package/") && path.endsWith(".zip")) {
            JsonObject p = packages.get(path.substring(9, path.length() - 4));
            return p == null ? null : zip(p);
        }
        if (path.equals("/addons_embed")) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, JsonObject> e : packages.entrySet()) {
                if (q.containsKey("seed") && !str(e.getValue().getAsJsonObject("data"), "SEED").equalsIgnoreCase(q.get("seed"))) continue;
                b.append("<li><a href=\"install:").append(base.substring(5)).append("/web/package/").append(e.getKey()).append(".zip\">")
                        .append(esc(str(e.getValue().getAsJsonObject("data"), "ETI"))).append("</a></li>");
            }
            return page("Add-ons", "<ul>" + b + "</ul>");
        }
        if (path.equals("/cloud_info")) return page("Cloud", "<p>Cloud databases sync between devices.</p><p><a href=\"action://upgrade-cloud\">Try the cloud</a></p>");
        if (path.equals("/confirm")) {
            JsonObject u = s.userByEmail(q.getOrDefault("email", ""), false);
            if (u == null) return page("Confirm", "<p>Unknown e-mail.</p>");
            u.addProperty("confirmed", true);
            s.saveState();
            return page("Confirm", "<p>Account confirmed.</p>");
        }
        if (path.equals("/echo")) {
            JsonObject o = new JsonObject();
            o.add("query", StubServer.GSON.toJsonTree(q));
            o.addProperty("body", new String(body, StandardCharsets.UTF_8));
            return o;
        }
        String key = path.replaceAll("^/+", "");
        return key.matches("[a-z_]+") ? page(key.replace('_', ' '), "<p>" + esc(key) + "</p>") : null;
    }

    private List<JsonObject> listed(Map<String, String> q) {
        List<JsonObject> l = new ArrayList<>();
        String seeds = "," + q.getOrDefault("seeds", "").toUpperCase() + ",";
        for (Map.Entry<String, JsonObject> e : templates.entrySet()) if (seeds.equals(",,") || seeds.contains("," + e.getKey() + ",")) l.add(e.getValue());
        return l;
    }

    private static JsonObject entry(JsonObject t, String base) {
        JsonObject data = t.getAsJsonObject("data"), o = new JsonObject();
        o.add("seed", data.get("SEED"));
        o.add("label", data.get("ETI"));
        o.addProperty("description", str(t, "description"));
        o.addProperty("url", base + "/web/template/" + str(data, "SEED") + ".zip");
        return o;
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + content + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String uuid(String seed, String kind, String name) {
        return UUID.nameUUIDFromBytes((seed + ":" + kind + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static JsonObject required(String gguid, long tid, int ind) {
        JsonObject o = new JsonObject();
        o.addProperty("gguid", gguid);
        o.addProperty("tid", tid);
        o.addProperty("eli", 0);
        o.addProperty("arc", 0);
        o.addProperty("ut", "admin");
        o.addProperty("ind", ind);
        return o;
    }

    private static void permissions(JsonObject o) {
        for (String k : new String[]{"displayable", "eliminable", "editable"}) o.addProperty(k, StubServer.ALL);
    }

    private static void put(JsonObject o, String k, JsonElement v) {
        if (v.isJsonPrimitive()) o.add(k, v);
        else o.addProperty(k, text(v));
    }

    private static String text(JsonElement v) {
        if (v.isJsonObject() && v.getAsJsonObject().has("$enc")) return encrypt(v.getAsJsonObject().get("$enc").toString());
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    /** Encrypts a text the way the app's Syncone.decrypt reads it (Triple DES, Base64). */
    static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/ISO10126Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), "DESede"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
