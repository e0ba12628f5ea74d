// WebApiStub: a stand-in for the music streaming service's Web API (api.spotify.com), used by the
// app's tests and its start command. It serves a small catalogue of its own (stubs/webapi/catalogue.txt,
// or the file named by -Dwebapi.catalogue) over HTTPS, keeps a simple player state, and serves the
// cover images (i.scdn.co/image/<id>) as solid-colour PNGs.
// Run alone: java stubs/webapi/WebApiStub.java [port] [keystore.p12] [password]
package webapi;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class WebApiStub {
    /** The kept player state; plays counts successful play calls. */
    public static class Player {
        public volatile String deviceId;
        public volatile boolean playing;
        public volatile String contextUri;
        public volatile List<String> uris;
        public volatile boolean shuffle;
        public volatile int volumePercent;
        public volatile int plays;
    }

    static class ApiError extends Exception {
        final int status; final String reason;
        ApiError(int status, String message, String reason) { super(message); this.status = status; this.reason = reason; }
    }

    static final List<String> KINDS = Arrays.asList("user:3", "image:3", "album:6", "track:6", "playlist:6", "played:3", "device:6");
    static final Pattern PLAYLISTS = Pattern.compile("/v1/(users|browse/categories)/([^/]+)/playlists");
    static final Pattern CONTEXT_URI = Pattern.compile("\"context_uri\"\\s*:\\s*\"([^\"]*)\"");
    static final Pattern URIS = Pattern.compile("\"uris\"\\s*:\\s*\\[([^\\]]*)\\]");
    static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");

    /** The catalogue's records: fields as documented in catalogue.txt, [0] is the kind. */
    final List<String[]> rows = new ArrayList<>();
    final Map<String, Integer> volumes = new HashMap<>();
    private final Player player = new Player();
    private HttpsServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port, args.length > 1 ? args[1] : "target/test-tls/server.p12", args.length > 2 ? args[2] : "changeit");
        System.out.println("WebApiStub listening on https://127.0.0.1:" + port);
    }

    /** Starts the stub on 127.0.0.1:port; returns when it is listening. */
    public static WebApiStub start(int port, String keystorePath, String password) throws Exception {
        WebApiStub stub = new WebApiStub();
        stub.load(Paths.get(System.getProperty("webapi.catalogue", "stubs/webapi/catalogue.txt")));
        stub.reset();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        stub.executor = Executors.newFixedThreadPool(4);
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public Player player() { return player; }

    /** Restores the catalogue's initial devices and clears playback. */
    public synchronized void reset() {
        player.deviceId = null;
        for (String[] d : all("device")) {
            volumes.put(d[1], Integer.valueOf(d[4]));
            if (d[5].equals("yes")) player.deviceId = d[1];
        }
        player.volumePercent = player.deviceId == null ? 0 : volumes.get(player.deviceId);
        player.playing = false;
        player.contextUri = null;
        player.uris = null;
        player.shuffle = false;
        player.plays = 0;
    }

    void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s*\\|\\s*");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            if (!KINDS.contains(f[0] + ":" + f.length)) throw new IOException(file + ": bad line: " + line);
            rows.add(f);
        }
    }

    List<String[]> all(String kind) {
        List<String[]> found = new ArrayList<>();
        for (String[] f : rows) if (f[0].equals(kind)) found.add(f);
        return found;
    }

    String[] get(String kind, String id) {
        for (String[] f : all(kind)) if (f[1].equals(id)) return f;
        return null;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), json;
        int status = 200;
        try {
            if (path.startsWith("/image/")) { // the covers, on any host and without a token
                send(ex, 200, "image/png", png(path.substring(7)));
                return;
            }
            // Any non-empty Bearer token passes in this stub, while the real Web API answers 401
            // for a token it did not issue or one that has expired.
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty())
                throw new ApiError(401, "No token provided", null);
            json = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), readBody(ex));
        } catch (ApiError e) {
            status = e.status;
            json = error(e.status, e.getMessage(), e.reason);
        } catch (IllegalArgumentException e) { // unreadable numbers or query
            status = 400;
            json = error(400, "Bad request", null);
        } catch (RuntimeException e) {
            status = 500;
            json = error(500, "Server error", null);
        }
        if (json != null) send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        else {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        }
    }

    /** Returns the JSON answer, or null for 204 No Content. */
    synchronized String route(String method, String path, Map<String, String> q, String body) throws ApiError {
        Matcher m = PLAYLISTS.matcher(path);
        List<String> items = new ArrayList<>();
        if (method.equals("GET")) {
            String[] user = all("user").get(0);
            if (path.equals("/v1/me")) return obj("id", s(user[1]), "display_name", s(user[2]));
            if (m.matches() && m.group(1).equals("users")) return page(playlists(m.group(2).equals(user[1]) ? "me" : ""), q);
            if (path.equals("/v1/me/albums")) {
                for (String[] a : all("album"))
                    if (!a[5].equals("-")) items.add(obj("added_at", s(a[5]), "album", album(a)));
                return page(items, q);
            }
            if (path.equals("/v1/me/tracks")) {
                for (String[] t : all("track")) if (!t[5].equals("-")) items.add(obj("added_at", s(t[5]), "track", track(t)));
                return page(items, q);
            }
            if (path.equals("/v1/me/player/recently-played")) {
                for (String[] f : all("played")) items.add(obj("track", track(get("track", f[1])), "played_at", s(f[2])));
                return page(items, q);
            }
            if (path.equals("/v1/search")) return search(q);
            if (path.equals("/v1/me/player/devices")) {
                for (String[] d : all("device")) {
                    boolean active = d[1].equals(player.deviceId);
                    items.add(obj("id", s(d[1]), "is_active", "" + active, "is_restricted", "false", "name", s(d[2]),
                            "type", s(d[3]), "volume_percent", "" + (active ? player.volumePercent : volumes.get(d[1]))));
                }
                return obj("devices", "[" + String.join(",", items) + "]");
            }
            if (m.matches() && !m.group(2).equals("me") && !(items = playlists(m.group(2))).isEmpty())
                return obj("playlists", page(items, q));
        } else if (method.equals("PUT")) {
            switch (path) {
                case "/v1/me/player/play": return play(q.get("device_id"), body);
                // Pause, shuffle and volume here act on the active device and ignore a device_id
                // query parameter, which the real Web API accepts to target another device.
                case "/v1/me/player/pause":
                    activeDevice();
                    player.playing = false;
                    return null;
                case "/v1/me/player/shuffle":
                    activeDevice();
                    player.shuffle = "true".equals(q.get("state"));
                    return null;
                case "/v1/me/player/volume":
                    int volume = Integer.parseInt(q.get("volume_percent"));
                    if (volume < 0 || volume > 100) throw new ApiError(400, "Invalid volume_percent", null);
                    volumes.put(activeDevice(), volume);
                    player.volumePercent = volume;
                    return null;
            }
        }
        throw new ApiError(404, "Service not found", null);
    }

    String activeDevice() throws ApiError {
        String id = player.deviceId;
        if (id == null) throw new ApiError(404, "Player command failed: No active device found", "NO_ACTIVE_DEVICE");
        return id;
    }

    String play(String deviceId, String body) throws ApiError {
        if (deviceId == null) deviceId = activeDevice();
        else if (!volumes.containsKey(deviceId)) throw new ApiError(404, "Device not found", null);
        // Only context_uri and uris are read from the play body; offset and position_ms, which the
        // real Web API honours, are ignored.
        Matcher c = CONTEXT_URI.matcher(body), u = URIS.matcher(body);
        if (c.find()) {
            player.contextUri = c.group(1);
            player.uris = null;
        } else if (u.find()) {
            List<String> uris = new ArrayList<>();
            for (Matcher e = STRING.matcher(u.group(1)); e.find(); ) uris.add(e.group(1));
            player.uris = Collections.unmodifiableList(uris);
            player.contextUri = null;
        }
        if (!deviceId.equals(player.deviceId)) {
            player.deviceId = deviceId;
            player.volumePercent = volumes.get(deviceId);
        }
        player.playing = true;
        player.plays++;
        return null;
    }

    /** Tracks only: every term must equal a word of the name or artists ("term*": a word starting with it). */
    String search(Map<String, String> q) throws ApiError {
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) throw new ApiError(400, "No search query", null);
        if (!Arrays.asList(q.getOrDefault("type", "").split(",")).contains("track")) return "{}";
        List<String> items = new ArrayList<>();
        for (String[] t : all("track")) {
            List<String> words = Arrays.asList((t[2] + " " + t[3]).toLowerCase(Locale.ROOT).split("[\\s;]+"));
            boolean all = true;
            for (String term : text.split("\\s+")) {
                boolean prefix = term.endsWith("*"), found = false;
                String stem = prefix ? term.substring(0, term.length() - 1) : term;
                for (String w : words) found |= prefix ? w.startsWith(stem) : w.equals(stem);
                all &= found;
            }
            if (all) items.add(track(t));
        }
        return obj("tracks", page(items, q));
    }

    List<String> playlists(String list) {
        List<String> items = new ArrayList<>();
        for (String[] p : all("playlist"))
            if (p[3].equals(list))
                items.add(obj("id", s(p[1]), "name", s(p[2]), "uri", s("spotify:playlist:" + p[1]),
                        "images", images(p[4]), "tracks", obj("total", p[5])));
        return items;
    }

    String track(String[] t) {
        return obj("id", s(t[1]), "name", s(t[2]), "uri", s("spotify:track:" + t[1]),
                "album", album(get("album", t[4])), "artists", artists(t[3]));
    }

    static String album(String[] a) {
        return obj("id", s(a[1]), "name", s(a[2]), "uri", s("spotify:album:" + a[1]), "images", images(a[4]), "artists", artists(a[3]));
    }

    static String images(String id) {
        return id.equals("-") ? "[]" : "[" + obj("url", s("https://i.scdn.co/image/" + id), "height", "300", "width", "300") + "]";
    }

    static String artists(String names) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (String n : names.split("\\s*;\\s*")) j.add(obj("name", s(n)));
        return j.toString();
    }

    /**
     * Paging always starts at the first item because the offset parameter is ignored, and the
     * result lacks the href, next, offset and previous fields of the real paging object.
     */
    static String page(List<String> items, Map<String, String> q) throws ApiError {
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        if (limit < 1 || limit > 50) throw new ApiError(400, "Invalid limit", null);
        return obj("items", "[" + String.join(",", items.subList(0, Math.min(limit, items.size()))) + "]",
                "limit", "" + limit, "total", "" + items.size());
    }

    static String error(int status, String message, String reason) {
        return obj("error", reason == null ? obj("status", "" + status, "message", s(message))
                : obj("status", "" + status, "message", s(message), "reason", s(reason)));
    }

    /** A JSON object from key, value pairs; values are JSON already. */
    static String obj(String... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) j.add(s(kv[i]) + ":" + kv[i + 1]);
        return j.toString();
    }

    /** A JSON string literal; non-ASCII is written as \\u escapes. */
    static String s(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int i = part.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    byte[] png(String id) throws ApiError, IOException {
        String[] f = get("image", id);
        if (f == null) throw new ApiError(404, "Not found", null);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[300 * 300];
        Arrays.fill(pixels, Integer.parseInt(f[2], 16));
        img.setRGB(0, 0, 300, 300, pixels, 0, 300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
