// Stands in for the remote services the app calls: the SAPO news/highlights/newspapers/multimedia
// services, the thumbs (image resize) service and the PunyURL shortener. A small HTTP server on this
// machine; every answer is computed from the JSON files and images of the data folder it is given
// and from the request parameters (format: stubs/data/README.md).
package newsserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.*;
import javax.imageio.stream.ImageOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NewsServer {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter RSS = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter RSS_ZONE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss xx", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final Pattern START_DATE = Pattern.compile("History\\.ActivePeriod\\.StartDate(>=|<)\"([^\"]*)\"");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final File dir;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, String> shortToLong = new HashMap<>();
    private final Map<String, String> longToShort = new HashMap<>();

    private NewsServer(File dataDir, int port) throws IOException {
        dir = dataDir.getCanonicalFile();
        // The server listens only on the loopback address, so unlike the public services it
        // replaces, only programs on this machine can reach it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "NewsServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static NewsServer start(File dataDir, int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        NewsServer s = new NewsServer(dataDir, port);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        NewsServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18089);
        System.out.println("Serving " + s.dir + " at " + s.base() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private String base() {
        return "http://localhost:" + port();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if ("CONNECT".equals(ex.getRequestMethod())) {
                send(ex, 502, "text/plain", new byte[0]);
            } else if (host != null && !((host.equals("localhost") || host.equals("127.0.0.1")) && uri.getPort() == port())) {
                if (host.equals("services.sapo.pt") && uri.getPath().startsWith("/PunyURL/")) {
                    puny(ex, uri.getRawQuery());
                } else {
                    send(ex, 502, "text/plain", ("No route to " + host).getBytes(UTF_8));
                }
            } else {
                route(ex, uri.getPath(), query(uri.getRawQuery()));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String[] p = path.split("/");
        String id = p.length > 2 ? p[2] : "";
        switch (p.length > 1 ? p[1] : "") {
            case "news": json(ex, news(q)); return;
            case "highlights": json(ex, highlights(q)); return;
            case "newspapers": json(ex, newspapers(q)); return;
            case "videos":
                if (p.length == 2) json(ex, rss(videos(q)));
                else if (p.length == 5 && p[3].equals("mov")) file(ex, s(find("videos.json", id), "file"));
                else if (p.length == 3) videoPage(ex, find("videos.json", id));
                else send(ex, 404, "text/plain", new byte[0]);
                return;
            case "photogalleries":
                if (p.length == 2) json(ex, rss(galleries(q)));
                else json(ex, rss(photos(id, p.length > 3 ? p[3] : "")));
                return;
            case "thumbs": thumb(ex, q); return;
            case "p":
                String target;
                synchronized (this) { target = shortToLong.get(id); }
                if (target == null) { send(ex, 404, "text/plain", new byte[0]); return; }
                ex.getResponseHeaders().set("Location", target);
                send(ex, 302, "text/plain", new byte[0]);
                return;
            case "noticia": newsPage(ex, find("news.json", id)); return;
            case "jornal": paperPage(ex, find("newspapers.json", id)); return;
            case "galeria": galleryPage(ex, find("galleries.json", id)); return;
            // The ads path always answers 204 with no body, so no ad content is ever served.
            case "ads": send(ex, 204, "text/plain", new byte[0]); return;
            default: file(ex, path);
        }
    }

    // E1: {"items":[...]}, newest first; q searches title/lead/body, filter=_id in ["a" "b"] picks ids.
    // Each item has its categories (an array), and its related ids and photo where the data has them.
    private JsonObject news(Map<String, String> q) throws IOException {
        Set<String> ids = ids(q.get("filter"));
        String text = q.get("q");
        JsonArray items = new JsonArray();
        for (JsonObject n : sorted("news.json")) {
            if (ids != null && !ids.contains(s(n, "id"))) continue;
            if (text != null && !matches(s(n, "title") + " " + s(n, "lead") + " " + s(n, "body"), text)) continue;
            JsonObject paper = find("newspapers.json", s(n, "source"));
            JsonObject o = new JsonObject();
            o.addProperty("guid", s(n, "id"));
            o.addProperty("title", s(n, "title"));
            o.addProperty("teaser", s(n, "lead"));
            o.addProperty("description", s(n, "body"));
            o.addProperty("link", base() + "/noticia/" + s(n, "id"));
            o.addProperty("hostname", s(paper, "name"));
            o.addProperty("host", base() + "/jornal/" + s(n, "source"));
            o.add("categories", GSON.toJsonTree(s(n, "categories").split(" ")));
            if (n.has("related")) o.add("related", n.get("related"));
            if (n.has("photo")) o.addProperty("photo", abs(s(n, "photo")));
            // Each pubDate is recomputed from hoursAgo against the clock at every request, so the
            // same item carries a later time on each call rather than a fixed publication date.
            o.addProperty("pubDate", ISO.format(time(n)));
            items.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("items", items);
        return r;
    }

    // E2: highlights in file order, those of the set a namedrequest names (news_named_requests), the StartDate
    // filter (day = today - daysAgo; none without daysAgo), then skip/limit.
    private JsonArray highlights(Map<String, String> q) throws IOException {
        List<String[]> conds = new ArrayList<>();
        for (String c : q.getOrDefault("filter", "").split(";")) {
            Matcher m = START_DATE.matcher(c.trim());
            if (m.matches()) conds.add(new String[] {m.group(1), m.group(2)});
        }
        Map<String, Integer> positions = new HashMap<>();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject h : list("highlights.json")) {
            int pos = positions.merge(s(h, "set"), 1, Integer::sum) - 1;
            if (q.containsKey("namedrequest") && !q.get("namedrequest").equals(s(h, "set"))) continue;
            String start = h.has("daysAgo") ? day(h) + "T00:00:00.000Z" : null;
            boolean ok = true;
            for (String[] c : conds) ok &= start != null && (c[0].equals(">=") ? start.compareTo(c[1]) >= 0 : start.compareTo(c[1]) < 0);
            if (!ok) continue;
            JsonObject n = find("news.json", s(h, "news"));
            JsonObject paper = find("newspapers.json", s(n, "source"));
            JsonObject o = new JsonObject();
            o.addProperty("_id", s(h, "id"));
            o.addProperty("Pretitle", s(n, "categories"));
            o.addProperty("Title", s(n, "title"));
            o.addProperty("Description", s(n, "lead"));
            o.add("Photos", arr(obj("URL", abs(s(h, "photo")), "ContentType", type(s(h, "photo")))));
            o.add("Producer", obj("Name", s(paper, "name"), "URL", base() + "/jornal/" + s(n, "source")));
            JsonObject set = obj("Name", s(h, "set"));
            set.addProperty("ItemPosition", pos);
            o.add("Set", set);
            o.add("LinkedContent", obj("Entity", "news", "ID", s(h, "news"), "DateTime", ISO_MS.format(time(n))));
            if (start != null) {
                JsonObject history = new JsonObject();
                history.add("ActivePeriod", obj("StartDate", start));
                o.add("History", history);
            }
            out.add(o);
        }
        int skip = num(q.get("skip"), 0);
        int limit = num(q.get("limit"), Integer.MAX_VALUE);
        JsonArray r = new JsonArray();
        for (int i = skip; i < out.size() && i - skip < limit; i++) r.add(out.get(i));
        return r;
    }

    // E3: one answer for listonstand/list/search: namedrequest (category), filter ids and q, in file order, cut at limit.
    private JsonArray newspapers(Map<String, String> q) throws IOException {
        String cat = q.get("namedrequest");
        Set<String> ids = ids(q.get("filter"));
        String text = q.get("q");
        int limit = num(q.get("limit"), Integer.MAX_VALUE);
        JsonArray r = new JsonArray();
        for (JsonObject p : list("newspapers.json")) {
            if (r.size() >= limit) break;
            JsonArray cats = p.getAsJsonArray("categories");
            boolean inCat = false;
            JsonArray stand = new JsonArray();
            for (JsonElement c : cats) {
                inCat |= c.getAsString().equalsIgnoreCase(cat);
                stand.add(obj("Name", c.getAsString()));
            }
            if (cat != null && !inCat) continue;
            if (ids != null && !ids.contains(s(p, "id"))) continue;
            if (text != null && !matches(s(p, "name"), text)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("_id", s(p, "id"));
            o.addProperty("DateTime", day(p) + "T00:00:00.000Z");
            o.addProperty("Title", s(p, "name"));
            JsonObject period = new JsonObject();
            period.addProperty("Days", num(s(p, "days"), 1));
            o.add("Periodicity", period);
            o.add("Producer", obj("Name", s(p, "name"), "URL", base() + "/jornal/" + s(p, "id")));
            o.add("Stand", stand);
            if (!s(p, "image").isEmpty()) o.add("RawImage", obj("URL", abs(s(p, "image"))));
            o.add("Source", obj("ItemID", s(p, "id")));
            r.add(o);
        }
        return r;
    }

    // E4: newest first from skip on, those of filter=_id in ["a" "b"] where ids are given.
    private JsonArray videos(Map<String, String> q) throws IOException {
        JsonArray r = new JsonArray();
        Set<String> ids = ids(q.get("filter"));
        List<JsonObject> all = sorted("videos.json");
        for (JsonObject v : all.subList(Math.min(num(q.get("skip"), 0), all.size()), all.size())) {
            if (ids != null && !ids.contains(s(v, "id"))) continue;
            JsonObject o = obj("title", s(v, "title"), "category", s(v, "category"), "synopse", s(v, "synopse"));
            o.add("guid", obj("value", s(v, "id")));
            o.addProperty("link", base() + "/videos/" + s(v, "id"));
            o.addProperty("pubDate", v.has("pubDate") ? s(v, "pubDate") : RSS.format(time(v)));
            o.add("content", obj("url", abs(s(v, "thumb"))));
            r.add(o);
        }
        return r;
    }

    // E5: newest first from skip on.
    private JsonArray galleries(Map<String, String> q) throws IOException {
        JsonArray r = new JsonArray();
        List<JsonObject> all = sorted("galleries.json");
        for (JsonObject g : all.subList(Math.min(num(q.get("skip"), 0), all.size()), all.size())) {
            JsonArray photos = g.getAsJsonArray("photos");
            String cover = photos.isEmpty() ? "" : abs(s(photos.get(0).getAsJsonObject(), "image"));
            JsonObject o = obj("id", s(g, "id"), "title", s(g, "title"), "category", s(g, "category"));
            o.add("guid", obj("value", "gal-" + s(g, "id")));
            o.add("content", obj("url", cover.isEmpty() ? base() + "/galeria/" + s(g, "id") : cover));
            o.add("thumbnail", obj("url", cover));
            o.addProperty("pubDate", g.has("pubDate") ? s(g, "pubDate") : RSS.format(time(g)));
            o.add("credit", obj("value", s(g, "credit")));
            r.add(o);
        }
        return r;
    }

    // E6: the photos of the gallery with this credit and id (none if no such gallery).
    private JsonArray photos(String credit, String id) throws IOException {
        JsonArray r = new JsonArray();
        JsonObject g = find("galleries.json", id);
        if (g == null || !s(g, "credit").equals(credit)) return r;
        JsonArray photos = g.getAsJsonArray("photos");
        for (int i = 0; i < photos.size(); i++) {
            JsonObject ph = photos.get(i).getAsJsonObject();
            JsonObject o = obj("title", s(ph, "title"), "link", base() + "/galeria/" + id, "pubDate", RSS_ZONE.format(time(g)));
            o.add("guid", obj("value", id + "-" + (i + 1)));
            o.add("description", obj("cdata", s(ph, "caption")));
            o.add("media:content", obj("url", abs(s(ph, "image"))));
            o.add("media:thumbnail", arr(obj("url", abs(s(ph, "image")))));
            r.add(o);
        }
        return r;
    }

    // Thumbs: the image at url (one of this server's) scaled to W x H, as JPEG of quality Q.
    private void thumb(HttpExchange ex, Map<String, String> q) throws IOException {
        String url = q.getOrDefault("url", "");
        File f = url.startsWith(base() + "/") ? local(URI.create(url).getPath()) : null;
        BufferedImage src = f == null ? null : ImageIO.read(f);
        if (src == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        BufferedImage img = new BufferedImage(num(q.get("W"), src.getWidth()), num(q.get("H"), src.getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, img.getWidth(), img.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = w.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.min(100, num(q.get("Q"), 80)) / 100f);
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            w.setOutput(ios);
            w.write(null, new IIOImage(img, null, null), param);
        }
        w.dispose();
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    // PunyURL: the long url (the query's url parameter, percent-decoded) gets a short code on this server.
    private void puny(HttpExchange ex, String rawQuery) throws IOException {
        String url = query(rawQuery).getOrDefault("url", "");
        if (url.isEmpty()) { json(ex, obj("fault", "missing url")); return; }
        String code;
        synchronized (this) {
            // Codes are counted up in base 36 from 1 and kept only in memory, so they are lost
            // when the server stops. The /p/ links resolve only on this server, not on the public
            // shortener.
            code = longToShort.computeIfAbsent(url, k -> Integer.toString(longToShort.size() + 1, 36));
            shortToLong.put(code, url);
        }
        JsonObject r = new JsonObject();
        r.add("punyURL", obj("ascii", base() + "/p/" + code, "url", url));
        json(ex, r);
    }

    private void newsPage(HttpExchange ex, JsonObject n) throws IOException {
        if (n == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        page(ex, s(n, "title"), "<p><b>" + esc(s(n, "lead")) + "</b></p>" + s(n, "body")
                + "<p>" + esc(s(find("newspapers.json", s(n, "source")), "name")) + ", " + ISO.format(time(n)) + "</p>");
    }

    private void paperPage(HttpExchange ex, JsonObject p) throws IOException {
        if (p == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        page(ex, s(p, "name"), "<p>" + day(p) + "</p><img src=\"" + abs(s(p, "image")) + "\">");
    }

    private void galleryPage(HttpExchange ex, JsonObject g) throws IOException {
        if (g == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        StringBuilder b = new StringBuilder();
        for (JsonElement e : g.getAsJsonArray("photos")) {
            JsonObject ph = e.getAsJsonObject();
            b.append("<p><img src=\"").append(abs(s(ph, "image"))).append("\"><br>").append(esc(s(ph, "title"))).append("</p>");
        }
        page(ex, s(g, "title"), b.toString());
    }

    private void videoPage(HttpExchange ex, JsonObject v) throws IOException {
        if (v == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        page(ex, s(v, "title"), "<video controls src=\"" + base() + "/videos/" + s(v, "id") + "/mov/1\" poster=\""
                + abs(s(v, "thumb")) + "\"></video><p>" + esc(s(v, "synopse")) + "</p>");
    }

    private void page(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8));
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File f = local(path);
        if (f == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        String n = f.getName();
        String type = n.endsWith(".html") ? "text/html; charset=utf-8" : n.endsWith(".json") ? "application/json; charset=utf-8"
                : n.endsWith(".mp4") ? "video/mp4" : type(n);
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    /** A regular file of the data folder named by a path such as /images/x.png, else null. */
    private File local(String path) throws IOException {
        if (path.isEmpty()) return null;
        File f = new File(dir, path).getCanonicalFile();
        return f.isFile() && f.getPath().startsWith(dir.getPath() + File.separator) ? f : null;
    }

    private static String type(String name) {
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    private void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static JsonObject rss(JsonArray items) {
        JsonObject channel = new JsonObject();
        channel.add("item", items);
        JsonObject rss = new JsonObject();
        rss.add("channel", channel);
        JsonObject r = new JsonObject();
        r.add("rss", rss);
        return r;
    }

    private List<JsonObject> list(String name) throws IOException {
        List<JsonObject> r = new ArrayList<>();
        File f = new File(dir, name);
        if (!f.isFile()) return r;
        try (Reader in = new InputStreamReader(new FileInputStream(f), UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) r.add(e.getAsJsonObject());
        }
        return r;
    }

    /** The file's entries, newest (smallest hoursAgo) first. */
    private List<JsonObject> sorted(String name) throws IOException {
        List<JsonObject> r = list(name);
        r.sort(Comparator.comparingDouble(o -> o.has("hoursAgo") ? o.get("hoursAgo").getAsDouble() : 0));
        return r;
    }

    private JsonObject find(String name, String id) throws IOException {
        for (JsonObject o : list(name)) if (s(o, "id").equals(id)) return o;
        return null;
    }

    private static Instant time(JsonObject o) {
        double hours = o == null || !o.has("hoursAgo") ? 0 : o.get("hoursAgo").getAsDouble();
        return Instant.now().minusSeconds((long) (hours * 3600)).truncatedTo(ChronoUnit.SECONDS);
    }

    /** The device-local date daysAgo days before today, as yyyy-MM-dd. */
    private static String day(JsonObject o) {
        return LocalDate.now().minusDays(o.has("daysAgo") ? o.get("daysAgo").getAsInt() : 0).toString();
    }

    private String abs(String url) {
        return url != null && url.startsWith("/") ? base() + url : url;
    }

    private static Set<String> ids(String filter) {
        if (filter == null || !filter.contains("_id in")) return null;
        Set<String> r = new LinkedHashSet<>();
        Matcher m = QUOTED.matcher(filter);
        while (m.find()) r.add(m.group(1));
        return r;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> r = new HashMap<>();
        if (raw == null) return r;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) r.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return r;
    }

    /** Whether every word of the query is in the text, ignoring case and accents. */
    private static boolean matches(String text, String query) {
        String t = fold(text);
        for (String w : fold(query).trim().split("\\s+")) if (!t.contains(w)) return false;
        return true;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String s(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static JsonArray arr(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }
}
