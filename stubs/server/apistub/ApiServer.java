// Stand-in for the app's API server, used by tests and the start command.
// Serves venue search, app data, lists, flights, search and images over HTTPS
// on localhost, computed from the JSON files in the data folder.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import meridian.util.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    static final String CAPTIVE_PAGE = "<html><head><title>Sign in</title></head><body><form>"
            + "<p>Log in to the network</p><input name=\"user\"><input name=\"pass\" type=\"password\">"
            + "<button>Log in</button></form></body></html>";
    static final double SEARCH_RADIUS_M = 100_000;
    static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_-]+");
    static final Pattern IMAGE = Pattern.compile("([A-Za-z0-9_-]+\\.png)(?:=s(\\d{1,4})(-c)?)?");

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path data;
    private volatile boolean captive;

    private ApiServer(HttpsServer server, ExecutorService executor, Path data) {
        this.server = server;
        this.executor = executor;
        this.data = data;
    }

    public static ApiServer start() throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        char[] pass = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        String ksPath = System.getProperty("stubs.keystore");
        if (ksPath == null) {
            throw new IllegalStateException("System property stubs.keystore is not set");
        }
        KeyStore ks = KeyStore.getInstance(new File(ksPath), pass); // JKS or PKCS12
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer hs = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService ex = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        hs.setExecutor(ex);
        ApiServer api = new ApiServer(hs, ex, Paths.get(System.getProperty("stubs.data", "stubs/server/data")));
        hs.createContext("/", api::handle);
        hs.start();
        System.setProperty("meridian.server", "localhost:" + api.getPort());
        return api;
    }

    public void setCaptive(boolean captive) {
        this.captive = captive;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "https://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // An error answer with a plain text body.
    static class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/api/") && captive) {
                send(x, 200, "text/html", CAPTIVE_PAGE.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                api(x, path.substring(5), query(x.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/images/")) {
                image(x, path.substring(8));
            } else {
                throw new HttpError(404, "Not found");
            }
        } catch (HttpError e) {
            send(x, e.code, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            send(x, 400, "text/plain", ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private void api(HttpExchange x, String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "apps/search": sendJson(x, search(q.get("lll"))); break;
            case "apps/all": sendJson(x, all()); break;
            case "apps/get": appGet(x, q); break;
            case "list": sendJson(x, read(data.resolve("lists").resolve(safe(q.get("id")))
                    .resolve(safe(q.get("page_id")) + ".json"))); break;
            case "list/flights": sendJson(x, flights(q)); break;
            case "search": sendJson(x, textSearch(q.get("id"), q.get("q"))); break;
            default: throw new HttpError(404, "Not found");
        }
    }

    // --- venues ---

    private List<JSONObject> venues() throws Exception {
        return Json.objects(new JSONArray(read(data.resolve("venues.json"))));
    }

    private static JSONObject entry(JSONObject v, double distance, boolean def) throws JSONException {
        JSONObject m = new JSONObject();
        for (String k : new String[] {"id", "name", "domain", "standard_ui"}) {
            m.put(k, v.get(k));
        }
        m.put("distance", distance);
        m.put("default", def);
        return m;
    }

    private String search(String lll) throws Exception {
        if (lll == null) {
            throw new IllegalArgumentException("missing lll");
        }
        String[] p = lll.split(",");
        if (p.length != 2) {
            throw new IllegalArgumentException("lll must be LAT,LNG");
        }
        double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
            throw new IllegalArgumentException("lll out of range");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : venues()) {
            double d = distance(lat, lng, v.getDouble("latitude"), v.getDouble("longitude"));
            if (d <= SEARCH_RADIUS_M) {
                found.add(entry(v, d, d <= v.getDouble("radius")));
            }
        }
        found.sort(Comparator.comparingDouble(m -> m.optDouble("distance")));
        boolean seenDefault = false; // only the nearest containing venue is default
        for (JSONObject m : found) {
            if (m.getBoolean("default")) {
                m.put("default", !seenDefault);
                seenDefault = true;
            }
        }
        return new JSONObject().put("apps", new JSONArray(found)).toString();
    }

    private String all() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject v : venues()) {
            out.put(entry(v, 0.0, false));
        }
        return new JSONObject().put("apps", out).toString();
    }

    private void appGet(HttpExchange x, Map<String, String> q) throws Exception {
        JSONObject venue = null;
        String id = q.get("id"), domain = q.get("domain");
        List<JSONObject> all = venues();
        for (JSONObject v : all) {
            if (id != null && id.equals(v.optString("id"))) {
                venue = v;
            }
        }
        for (JSONObject v : all) {
            if (venue == null && domain != null && domain.equalsIgnoreCase(v.optString("domain"))) {
                venue = v;
            }
        }
        if (venue == null) {
            throw new HttpError(404, "No such app");
        }
        String vid = venue.optString("id");
        x.getResponseHeaders().set("X-App-Id", vid);
        x.getResponseHeaders().set("X-App-Name", venue.optString("name"));
        String since = q.get("since");
        if (since != null && !since.isEmpty() && Long.parseLong(since.trim()) >= venue.getLong("updated")) {
            send(x, 200, null, new byte[0]);
        } else if (venue.getBoolean("standard_ui")) {
            sendJson(x, read(data.resolve("apps").resolve(vid + ".json")));
        } else {
            send(x, 200, "application/zip", zip(data.resolve("apps").resolve(vid)));
        }
    }

    // Zips the legacy app folder's files at the zip root, with {server} filled in JSON files.
    private byte[] zip(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            throw new HttpError(404, "No app data");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                byte[] b = Files.readAllBytes(f);
                if (f.getFileName().toString().endsWith(".json")) {
                    b = fill(new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(f.getFileName().toString()));
                zip.write(b);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // --- lists ---

    private String flights(Map<String, String> q) throws Exception {
        JSONObject f = new JSONObject(read(data.resolve("flights").resolve(safe(q.get("id")) + ".json")));
        JSONArray items = new JSONArray();
        boolean arr = "true".equals(q.get("arrivals_only")), dep = "true".equals(q.get("departures_only"));
        for (String part : new String[] {"arrivals", "departures"}) {
            if (part.equals("arrivals") ? arr || !dep : dep || !arr) {
                for (JSONObject o : Json.objects(f.getJSONArray(part))) {
                    items.put(o);
                }
            }
        }
        return listInfo("flights", items);
    }

    private String textSearch(String id, String text) throws Exception {
        JSONArray hits = new JSONArray();
        if (text == null || text.trim().isEmpty()) {
            return listInfo("default", hits);
        }
        Path dir = data.resolve("lists").resolve(safe(id));
        if (!Files.isDirectory(dir)) {
            throw new HttpError(404, "No such app");
        }
        String needle = text.trim().toLowerCase(Locale.ROOT);
        List<Path> pages;
        try (Stream<Path> s = Files.list(dir)) {
            pages = s.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(ApiServer::pageOrder)).collect(Collectors.toList());
        }
        for (Path p : pages) {
            JSONArray items = new JSONObject(read(p)).optJSONArray("items");
            for (JSONObject item : Json.objects(items == null ? new JSONArray() : items)) {
                String hay = item.optString("name") + "\n" + item.optString("description");
                if (hay.toLowerCase(Locale.ROOT).contains(needle)) {
                    hits.put(item);
                }
            }
        }
        return listInfo("default", hits);
    }

    // Sorts page files by number when the name is numeric.
    private static String pageOrder(Path p) {
        String n = p.getFileName().toString().replace(".json", "");
        return n.matches("\\d+") ? String.format("%010d", Long.parseLong(n)) : n;
    }

    private static String listInfo(String style, JSONArray items) throws JSONException {
        return new JSONObject().put("style", style).put("items", items).toString();
    }

    // --- images ---

    private void image(HttpExchange x, String name) throws Exception {
        Matcher m = IMAGE.matcher(name);
        Path f = m.matches() ? data.resolve("images").resolve(m.group(1)) : null;
        if (f == null || !Files.isRegularFile(f)) {
            throw new HttpError(404, "No such image");
        }
        if (m.group(2) == null) {
            send(x, 200, "image/png", Files.readAllBytes(f));
            return;
        }
        int n = Integer.parseInt(m.group(2));
        if (n < 1 || n > 2048) {
            throw new IllegalArgumentException("bad size");
        }
        BufferedImage src = ImageIO.read(f.toFile());
        boolean crop = m.group(3) != null;
        int w = src.getWidth(), h = src.getHeight();
        double scale = (double) n / (crop ? Math.min(w, h) : Math.max(w, h));
        int sw = Math.max(1, (int) Math.round(w * scale)), sh = Math.max(1, (int) Math.round(h * scale));
        int ow = crop ? n : sw, oh = crop ? n : sh;
        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, (ow - sw) / 2, (oh - sh) / 2, sw, sh, null);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(out, "png", b);
        send(x, 200, "image/png", b.toByteArray());
    }

    // --- helpers ---

    private static String safe(String s) {
        if (s == null || !SAFE.matcher(s).matches()) {
            throw new IllegalArgumentException("bad id");
        }
        return s;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) {
            return m;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int e = part.indexOf('=');
            String k = e < 0 ? part : part.substring(0, e), v = e < 0 ? "" : part.substring(e + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private String read(Path p) throws Exception {
        if (!Files.isRegularFile(p)) {
            throw new HttpError(404, "Not found");
        }
        return Files.readString(p);
    }

    private String fill(String s) {
        return s.replace("{server}", getBaseUrl());
    }

    private void sendJson(HttpExchange x, String json) throws IOException {
        send(x, 200, "application/json", fill(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            x.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            x.getResponseBody().write(body);
        }
        x.close();
    }
}
