// Stand-in for the game server (REST API, images, web pages) and the push service, for tests and
// local runs on this machine. Test-time code only, never part of the app.
// HTTP on port 8089, push WebSocket on port 8090. Catalogue: standin-catalogue.json on the classpath.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StandInServer {

    public static final int HTTP_PORT = 8089;
    public static final int PUSH_PORT = 8090;
    public static final String BASE_URL = "http://localhost:" + HTTP_PORT;
    public static final String APP_KEY = "standinkey";
    static final String APP_SECRET = "standin-secret";
    /** The app's own VERSION_NAME / VERSION_CODE: offering this version means "no update". */
    static final String APP_VERSION = "1.40";
    static final int APP_BUILD = 10;
    private static final long DAY = 24L * 3600 * 1000;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static StandInServer running;

    private final JsonObject catalogue;
    private final Map<String, Player> players = new LinkedHashMap<>(); // by lower-case username
    private final Map<String, Player> sessions = new HashMap<>();      // by token
    private final AtomicInteger ids = new AtomicInteger(1);
    private volatile String clientVersion = APP_VERSION;
    private volatile boolean promotionAvailable = true;
    private HttpServer http;
    private ExecutorService executor;
    private PushServer push;

    // ---- state, serialized with plain Gson; transient fields are never sent ----

    static class Player {
        int id, pp, xp;
        String username, email, birthday, countryCode, language, avatar, privateChannel, createdAt, updatedAt;
        String betsoftSessionToken, netEntSessionId, playngoSessionToken;
        Account account;
        Map<String, String> address;
        transient String password;
        transient List<Eye> eyetivities = new ArrayList<>();
        transient List<Item> items = new ArrayList<>();
    }

    static class Account { String currency; int balanceCents; }

    static class Eye {
        int id, xp, pp, amountCents;
        String type, createdAt, regionKey, regionName, bossKey, bossName, status, gameKey, gameTitle;
        EyeData data;
    }

    static class EyeData { String regionName, bossKey, bossName, gameKey, gameTitle, gameProvider; int amountCents; }

    static class Item {
        int id, spins;
        String type, reason, value, createdAt, usedAt, activeFrom, gameKey, gameProvider, gameTitle;
        boolean used, active, mobile;
    }

    // ---- lifecycle and test API ----

    private StandInServer() {
        InputStream in = StandInServer.class.getResourceAsStream("/standin-catalogue.json");
        if (in == null) throw new IllegalStateException("standin-catalogue.json is not on the classpath (stubs/server/data)");
        catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Starts both servers, or returns the instance already running in this JVM. */
    public static synchronized StandInServer start() {
        if (running != null) return running;
        System.setProperty("java.awt.headless", "true");
        StandInServer s = new StandInServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
            s.http.createContext("/", s::handle);
            s.executor = Executors.newCachedThreadPool();
            s.http.setExecutor(s.executor);
            s.http.start();
            s.push = new PushServer(PUSH_PORT);
            s.push.start();
            waitForPort(PUSH_PORT);
        } catch (IOException e) {
            if (s.http != null) s.http.stop(0);
            if (s.executor != null) s.executor.shutdownNow();
            throw new IllegalStateException("Could not start the stand-in server", e);
        }
        running = s;
        return s;
    }

    private static void waitForPort(int port) throws IOException {
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("localhost", port).close(); // bound
                return;
            } catch (IOException e) {
                try { Thread.sleep(50); } catch (InterruptedException x) { Thread.currentThread().interrupt(); }
            }
        }
        throw new IOException("Push server did not come up on port " + port);
    }

    public synchronized void stop() {
        synchronized (StandInServer.class) {
            try { push.shutdown(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            http.stop(0);
            executor.shutdownNow();
            if (running == this) running = null;
        }
    }

    /** Pushes an event (json = the event's JSON object) to the subscribers of a channel; answers how many got it. */
    public int push(String channel, String event, String json) {
        return push.send(channel, event, JsonParser.parseString(json).toString());
    }

    public void setClientVersion(String version) { clientVersion = version; }

    public void setPromotionAvailable(boolean available) { promotionAvailable = available; }

    /** Forgets all players and sessions. */
    public synchronized void reset() {
        players.clear();
        sessions.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in game server: " + BASE_URL + " (REST " + BASE_URL + "/api, images " + BASE_URL + "/images)");
        System.out.println("Stand-in push service: ws://localhost:" + PUSH_PORT + "/app/" + APP_KEY + " (auth " + BASE_URL + "/pusher/auth)");
        System.out.println("Control: POST " + BASE_URL + "/control/push?channel=C&event=E, /control/version?version=V, /control/promotion?available=B");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (p.startsWith("/api/")) api(ex, m, p.substring(4), q);
            else if (p.startsWith("/images/")) image(ex, p.substring(7));
            else if (p.equals("/pusher/auth") && m.equals("POST")) pusherAuth(ex, q);
            else if (p.startsWith("/control/") && m.equals("POST")) control(ex, p.substring(8), q);
            else if (p.equals("/client/android.apk")) {
                byte[] apk = ("stand-in android client " + clientVersion + "\n").repeat(64).getBytes(StandardCharsets.UTF_8);
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (p.equals("/wallet")) page(ex, 200, "Wallet", "<h1>Wallet</h1><p>Stand-in wallet page.</p>");
            else if (p.startsWith("/boss/")) boss(ex, p.substring(6).split("/"));
            else if (p.startsWith("/play/")) page(ex, 200, "Game", "<h1>Game " + esc(p.substring(6)) + "</h1><p>"
                    + esc(String.valueOf(ex.getRequestURI().getQuery())) + "</p>");
            else error(ex, 404, "Not found: " + p);
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private synchronized void api(HttpExchange ex, String m, String path, Map<String, String> q) throws IOException {
        JsonObject body = m.equals("POST") || m.equals("PUT") ? bodyJson(ex) : new JsonObject();
        switch (m + " " + path) {
            case "GET /games/mobile": json(ex, 200, catalogue.get("games")); return;
            case "GET /regions": json(ex, 200, catalogue.get("regions")); return;
            case "GET /providers": json(ex, 200, catalogue.get("providers")); return;
            case "GET /countries/enabled": {
                JsonArray out = new JsonArray();
                for (JsonElement c : catalogue.getAsJsonArray("countries"))
                    if (c.getAsJsonObject().get("enabled").getAsBoolean()) out.add(c);
                json(ex, 200, out);
                return;
            }
            case "POST /register": register(ex, body); return;
            case "POST /session": {
                String login = str(body, "login");
                for (Player p : players.values()) {
                    if ((p.username.equalsIgnoreCase(login) || login.equalsIgnoreCase(p.email)) && p.password.equals(str(body, "password"))) {
                        String token = UUID.randomUUID().toString().replace("-", "");
                        sessions.put(token, p);
                        json(ex, 200, Map.of("token", token));
                        return;
                    }
                }
                error(ex, 401, "Wrong login or password");
                return;
            }
            case "POST /validate/player": {
                String attr = q.getOrDefault("attribute", "username"), value = q.getOrDefault("value", "").trim();
                boolean taken = false;
                for (Player p : players.values())
                    taken |= attr.equals("email") ? value.equalsIgnoreCase(p.email) : value.equalsIgnoreCase(p.username);
                int code = value.isEmpty() ? 1 : taken ? 2 : 0;
                json(ex, 200, Map.of("errorCode", code, "message", code == 0 ? "OK" : code == 1 ? "Missing " + attr : attr + " is already taken"));
                return;
            }
            case "POST /password": {
                String handle = str(body, "handle");
                boolean known = false;
                for (Player p : players.values()) known |= p.username.equalsIgnoreCase(handle) || handle.equalsIgnoreCase(p.email);
                json(ex, 200, Map.of("errorCode", known ? 0 : 1,
                        "message", known ? "Password reset instructions have been sent" : "Unknown username or e-mail"));
                return;
            }
            case "GET /updates/android": {
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("version_url", BASE_URL + "/api/updates/android");
                v.put("client_url", BASE_URL + "/client/android.apk");
                v.put("client_version", clientVersion);
                v.put("client_build_number", APP_BUILD + Integer.signum(compareVersions(clientVersion, APP_VERSION)));
                v.put("is_forced", false);
                json(ex, 200, v);
                return;
            }
            default:
        }
        if (m.equals("PUT") && path.matches("/inventory/\\d+")) {
            int id = Integer.parseInt(path.substring(11));
            for (Player p : players.values()) {
                for (Item it : p.items) {
                    if (it.id != id) continue;
                    if (it.used || !it.active) { error(ex, 409, "Item " + id + " cannot be used"); return; }
                    it.used = true;
                    it.usedAt = iso(System.currentTimeMillis());
                    json(ex, 200, it);
                    return;
                }
            }
            error(ex, 404, "No inventory item " + id);
            return;
        }
        Player p = sessions.get(ex.getRequestHeaders().getFirst("Authorization"));
        boolean known = path.matches("/session|/me|/eyetivities|/inventory|/eyetivities/\\d+");
        if (known && p == null) { error(ex, 401, "Not logged in"); return; }
        if (m.equals("GET") && path.equals("/session")) json(ex, 200, Map.of("token", ex.getRequestHeaders().getFirst("Authorization")));
        else if (m.equals("DELETE") && path.equals("/session")) {
            sessions.remove(ex.getRequestHeaders().getFirst("Authorization"));
            json(ex, 200, new JsonObject());
        } else if (m.equals("GET") && path.equals("/me")) json(ex, 200, p);
        else if (m.equals("GET") && path.equals("/eyetivities")) json(ex, 200, p.eyetivities);
        else if (m.equals("GET") && path.equals("/inventory")) json(ex, 200, p.items);
        else if (m.equals("PUT") && path.startsWith("/eyetivities/")) {
            int id = Integer.parseInt(path.substring(13));
            String status = str(body, "status");
            if (!status.equals("read") && !status.equals("unread")) { error(ex, 400, "status must be read or unread"); return; }
            for (Eye e : p.eyetivities) {
                if (e.id == id) { e.status = status; json(ex, 200, e); return; }
            }
            error(ex, 404, "No eyetivity " + id);
        } else error(ex, 404, "Not found: " + m + " /api" + path);
    }

    private void register(HttpExchange ex, JsonObject r) throws IOException {
        String username = str(r, "username").trim(), email = str(r, "email").trim(), password = str(r, "password");
        if (username.isEmpty() || password.isEmpty()) { error(ex, 422, "username and password are required"); return; }
        if (r.has("passwordConfirmation") && !password.equals(str(r, "passwordConfirmation"))) { error(ex, 422, "Passwords do not match"); return; }
        for (Player o : players.values()) {
            if (o.username.equalsIgnoreCase(username) || (!email.isEmpty() && email.equalsIgnoreCase(o.email))) {
                error(ex, 422, "Username or e-mail is already taken");
                return;
            }
        }
        long now = System.currentTimeMillis();
        Player p = new Player();
        p.id = ids.getAndIncrement();
        p.username = username;
        p.email = email;
        p.password = password;
        p.birthday = r.has("birthdate") ? str(r, "birthdate") : null;
        p.countryCode = r.has("countryCode") ? str(r, "countryCode") : null;
        p.avatar = r.has("avatar") ? str(r, "avatar") : null;
        String lang = ex.getRequestHeaders().getFirst("Accept-Language");
        p.language = lang != null && lang.length() >= 2 ? lang.substring(0, 2).toLowerCase(Locale.ROOT) : "en";
        p.privateChannel = "private-player-" + p.id;
        p.createdAt = p.updatedAt = stamp(now);
        p.betsoftSessionToken = UUID.randomUUID().toString();
        p.netEntSessionId = UUID.randomUUID().toString();
        p.playngoSessionToken = UUID.randomUUID().toString();
        p.account = new Account();
        p.account.currency = "EUR";
        for (JsonElement c : catalogue.getAsJsonArray("countries"))
            if (c.getAsJsonObject().get("alpha2").getAsString().equals(p.countryCode))
                p.account.currency = c.getAsJsonObject().get("currency").getAsString();
        p.account.balanceCents = 10000;
        p.address = new LinkedHashMap<>();
        for (String k : new String[]{"street", "zip", "city", "countryCode"}) if (r.has(k)) p.address.put(k, str(r, k));
        // A few eyetivities from the catalogue's first two regions.
        JsonArray regions = catalogue.getAsJsonArray("regions");
        JsonObject r0 = regions.get(0).getAsJsonObject(), r1 = regions.get(1).getAsJsonObject();
        p.eyetivities.add(eye("bossAvailable", r0, "unread", now, null));
        p.eyetivities.add(eye("treasureDelivery", r0, "unread", now - DAY, game(str(r0, "freespinsGameKey"))));
        p.eyetivities.add(eye("bossDefeated", r0, "read", now - 2 * DAY, null));
        p.eyetivities.add(eye("bossNoLongerAvailable", r1, "read", now - 3 * DAY, null));
        // Free-spin items on the catalogue's free-spin games: two usable, one not for mobile, one used.
        int n = 0;
        for (JsonElement g : catalogue.getAsJsonArray("games")) {
            if (!g.getAsJsonObject().get("hasFreespin").getAsBoolean() || n >= 4) continue;
            p.items.add(item(g.getAsJsonObject(), n, now));
            n++;
        }
        players.put(username.toLowerCase(Locale.ROOT), p);
        json(ex, 200, p);
    }

    private Eye eye(String type, JsonObject region, String status, long time, JsonObject game) {
        Eye e = new Eye();
        e.id = ids.getAndIncrement();
        e.type = type;
        e.status = status;
        e.createdAt = iso(time);
        e.regionKey = str(region, "key");
        e.regionName = str(region, "name");
        e.bossKey = str(region, "bossKey");
        e.bossName = str(region, "bossName");
        e.xp = type.equals("bossDefeated") ? region.get("bossXP").getAsInt() : 0;
        e.data = new EyeData();
        e.data.regionName = e.regionName;
        e.data.bossKey = e.bossKey;
        e.data.bossName = e.bossName;
        if (game != null) {
            e.amountCents = e.data.amountCents = 500;
            e.gameKey = e.data.gameKey = str(game, "key");
            e.gameTitle = e.data.gameTitle = str(game, "title");
            e.data.gameProvider = str(game, "provider");
        }
        return e;
    }

    private Item item(JsonObject game, int n, long now) {
        Item it = new Item();
        it.id = ids.getAndIncrement();
        it.type = "freespins";
        it.reason = n == 0 ? "welcome" : "treasureDelivery";
        it.spins = 10 + 5 * n;
        it.value = String.valueOf(game.get("minBetCents").getAsInt());
        it.createdAt = it.activeFrom = iso(now - DAY);
        it.gameKey = str(game, "key");
        it.gameTitle = str(game, "title");
        it.gameProvider = str(game, "provider");
        it.active = true;
        it.mobile = n != 2;
        it.used = n == 3;
        if (it.used) it.usedAt = iso(now - DAY / 2);
        return it;
    }

    private JsonObject game(String key) {
        for (JsonElement g : catalogue.getAsJsonArray("games"))
            if (str(g.getAsJsonObject(), "key").equals(key)) return g.getAsJsonObject();
        return null;
    }

    private JsonObject regionByBoss(String bossKey) {
        for (JsonElement r : catalogue.getAsJsonArray("regions"))
            if (str(r.getAsJsonObject(), "bossKey").equals(bossKey)) return r.getAsJsonObject();
        return null;
    }

    // ---- images, pages, push auth, control ----

    private void image(HttpExchange ex, String path) throws IOException {
        String[] s = path.substring(1).split("/");
        boolean known = false;
        int w = 128, h = 128;
        if (s.length == 3 && s[0].equals("games") && s[2].endsWith(".png")) {
            JsonObject g = game(s[2].substring(0, s[2].length() - 4));
            known = g != null && str(g, "provider").toLowerCase(Locale.ROOT).equals(s[1]);
        } else if (s.length == 3 && s[0].equals("bosses") && s[2].matches("(closeup|eyetivity|full)\\.png")) {
            known = regionByBoss(s[1]) != null;
            if (s[2].equals("full.png")) h = 192;
        } else if (s.length == 2 && s[0].equals("promotion") && s[1].endsWith(".png")) {
            known = promotionAvailable;
            w = 320;
            h = 480;
        }
        if (!known) { error(ex, 404, "No image " + path); return; }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private void boss(HttpExchange ex, String[] s) throws IOException {
        JsonObject region = regionByBoss(s[0]);
        if (region == null || s.length > 2 || (s.length == 2 && !s[1].equals("end"))) { error(ex, 404, "No boss page"); return; }
        String name = esc(str(region, "bossName"));
        if (s.length == 2) page(ex, 200, "Challenge over", "<h1>Challenge against " + name + " is over</h1>");
        else page(ex, 200, "Boss challenge", "<h1>Challenge " + name + "</h1><p><a id=\"end\" href=\"/boss/"
                + esc(s[0]) + "/end\">End challenge</a></p>");
    }

    private synchronized void pusherAuth(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> f = new HashMap<>(q);
        f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Player p = sessions.get(f.get("sessionToken"));
        String channel = f.get("channel_name"), socketId = f.get("socket_id");
        if (p == null || socketId == null || !p.username.equals(f.get("username")) || !p.privateChannel.equals(channel)) {
            error(ex, 403, "Forbidden");
            return;
        }
        // The signature covers socket_id:channel only, as Pusher specifies for private channels; a
        // presence channel, whose signature Pusher extends with channel_data, never reaches this
        // line, since the check above accepts only the player's own private channel.
        json(ex, 200, Map.of("auth", APP_KEY + ":" + sign(socketId + ":" + channel)));
    }

    private void control(HttpExchange ex, String what, Map<String, String> q) throws IOException {
        switch (what) {
            case "/push": {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (q.get("channel") == null || q.get("event") == null) { error(ex, 400, "channel and event are required"); return; }
                try {
                    json(ex, 200, Map.of("delivered", push(q.get("channel"), q.get("event"), body.isBlank() ? "{}" : body)));
                } catch (JsonParseException e) {
                    error(ex, 400, "Body is not JSON: " + e.getMessage());
                }
                return;
            }
            case "/version":
                if (q.get("version") == null) { error(ex, 400, "version is required"); return; }
                setClientVersion(q.get("version"));
                json(ex, 200, Map.of("version", clientVersion));
                return;
            case "/promotion":
                setPromotionAvailable(!"false".equalsIgnoreCase(q.get("available")));
                json(ex, 200, Map.of("available", promotionAvailable));
                return;
            default:
                error(ex, 404, "Unknown control " + what);
        }
    }

    // ---- helpers ----

    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    private static String iso(long t) { return format("yyyy-MM-dd'T'HH:mm:ss'Z'", t); }

    private static String stamp(long t) { return format("yyyy-MM-dd HH:mm:ss z", t); }

    private static String format(String pattern, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject bodyJson(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement e = s.isBlank() ? null : JsonParser.parseString(s);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void page(HttpExchange ex, int code, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + body + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        json(ex, code, Map.of("message", message, "errorCode", code));
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
