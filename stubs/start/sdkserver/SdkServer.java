// Stand-in for the game's SDK server (not rebuilt): answers the SDK's HTTP paths on 127.0.0.1 from what it was sent.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import static sdkserver.Json.obj;

/**
 * One in-memory SDK server. Users are kept by device id and login type, orders by order_sn, scores
 * by user, events in a list; every JSON reply has {ret, content}, ret non-zero on success. Fields
 * the client decrypts natively are made with {@link Cipher}; values it sends encrypted are read
 * back with it.
 */
public final class SdkServer {
    public static final int DEFAULT_PORT = 80;

    /** One answered request, as the launcher prints it ("[server] " + toString()). */
    public static final class Logged {
        public final String method, path, result;
        public final Map<String, String> params;

        Logged(String method, String path, Map<String, String> params, String result) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.result = result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(method).append(' ').append(path);
            params.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
            return sb.append(" -> ").append(result).toString();
        }
    }

    /** One saved flow event (/flowapp/…, /flowsdk/…): the x JSON, parsed. */
    public static final class Event {
        public final String path, name, raw;
        public final Map<String, Object> json;

        Event(String path, String raw) {
            this.path = path;
            this.raw = raw;
            Map<String, Object> j = Json.parseObject(raw);
            this.json = j == null ? Collections.emptyMap() : j;
            Object e = this.json.get("event");
            this.name = e != null ? e.toString() : path.substring(path.lastIndexOf('/') + 1);
        }

        /** A field of the event's "data" object, or null. */
        public Object data(String key) {
            Object d = json.get("data");
            return d instanceof Map ? ((Map<?, ?>) d).get(key) : null;
        }

        @Override
        public String toString() {
            return path + " " + raw;
        }
    }

    static final class User {
        String uid, region, country, name, photo = "", email = "", tk, it, access;
        long regTime, te, ite;
        final Map<String, String> links = new LinkedHashMap<>(); // type -> platform key
        String lbName, lbPhoto, lbCountry;
        long score, scoreAt;
    }

    static final class Order {
        String sn, uid, pid, ext, purchaseToken;
        int type;
        boolean paid, notified, bonus, verified;
    }

    private final int port;
    private HttpServer http;
    private ExecutorService pool;
    private volatile Consumer<Logged> logListener;
    private final List<Logged> requests = new CopyOnWriteArrayList<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();

    // state, guarded by this
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokenToUid = new HashMap<>();
    private final Map<String, String> guestByDevice = new HashMap<>();
    private final Map<String, String> lastByDevice = new HashMap<>();
    private final Map<String, String> platformToUid = new HashMap<>(); // "type:subject" -> uid
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> purchaseToOrder = new HashMap<>();
    private final Map<String, Integer> productTypes = new LinkedHashMap<>();
    private final Map<String, String[]> down = new LinkedHashMap<>(); // event -> {version, data}
    private final Set<String> whiteDevices = new HashSet<>();
    private final Set<String> rejectedPurchases = new HashSet<>();
    private long nextUserId = 100001, nextOrder = 1;
    private long clockOffset;
    private boolean timeGarbled;
    private String appScheme = "stardust", newUserRegion = "us", newUserCountry = "US";
    private String notice;
    private boolean forceNotice;
    private String signKey;

    public SdkServer() {
        this(DEFAULT_PORT);
    }

    public SdkServer(int port) {
        this.port = port;
        // -Dsdkserver.down=event:version:data: down-channel data the server starts with (for the start)
        String[] d = System.getProperty("sdkserver.down", "").split(":", 3);
        if (d.length == 3) setDownData(d[0], d[1], d[2]);
    }

    // ---- life cycle -------------------------------------------------------------------------

    /** Binds 127.0.0.1:port and starts answering. */
    public synchronized SdkServer start() {
        if (pool == null) pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdkserver");
            t.setDaemon(true);
            return t;
        });
        if (http == null) {
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            } catch (IOException e) {
                throw new IllegalStateException("sdkserver: cannot listen on 127.0.0.1:" + port, e);
            }
            http.createContext("/", this::handle);
            http.setExecutor(pool);
            http.start();
        }
        return this;
    }

    /** Closes the port and ends the worker threads; the state stays for a later start(). */
    public synchronized void stop() {
        away();
        if (pool != null) pool.shutdownNow();
        pool = null;
    }

    /** Takes the server away: the port is closed (connections are refused), all state is kept. */
    public synchronized void away() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Brings the server back on the same port after away(). */
    public synchronized void back() {
        start();
    }

    public synchronized boolean isUp() {
        return http != null;
    }

    public int port() {
        return port;
    }

    // ---- what tests read --------------------------------------------------------------------

    /** Each request answered, in order. */
    public List<Logged> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests answered on one path. */
    public List<Logged> requests(String path) {
        List<Logged> l = new ArrayList<>();
        for (Logged r : requests) if (r.path.equals(path)) l.add(r);
        return l;
    }

    /** Called with each request answered (the launcher prints "[server] " + it). */
    public void setLogListener(Consumer<Logged> listener) {
        this.logListener = listener;
    }

    /** Every flow event received, in order. */
    public List<Event> events() {
        return new ArrayList<>(events);
    }

    /** The flow events with this "event" name (or, without one, this last path segment). */
    public List<Event> events(String name) {
        List<Event> l = new ArrayList<>();
        for (Event e : events) if (e.name.equals(name)) l.add(e);
        return l;
    }

    public void clearLogs() {
        requests.clear();
        events.clear();
    }

    /** The uids known, in order of creation (deleted users are gone). */
    public synchronized List<String> uids() {
        return new ArrayList<>(users.keySet());
    }

    /** The platform link types of a user ("fb,gp"), or null when there is no such user. */
    public synchronized String links(String uid) {
        User u = users.get(uid);
        return u == null ? null : String.join(",", u.links.keySet());
    }

    /** A user's best leaderboard score (0 when none). */
    public synchronized long score(String uid) {
        User u = users.get(uid);
        return u == null ? 0 : u.score;
    }

    /** order_sn -> "uid,product,paid,notified" for every order. */
    public synchronized Map<String, String> orders() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Order o : orders.values()) m.put(o.sn, o.uid + "," + o.pid + "," + o.paid + "," + o.notified);
        return m;
    }

    // ---- switches and data a test or the launcher sets ----------------------------------------

    /** The server clock in seconds (its own: the machine clock plus an offset). */
    public synchronized long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public synchronized void setClock(long epochSeconds) {
        clockOffset = epochSeconds - System.currentTimeMillis() / 1000;
    }

    /** getTime1 answers non-numeric text while on. */
    public synchronized void setTimeGarbled(boolean on) {
        timeGarbled = on;
    }

    /** The down-channel data of one event; a /sdk/api1/down request gets it when its version differs. */
    public synchronized void setDownData(String event, String version, String data) {
        down.put(event, new String[]{version, data});
    }

    public synchronized void addWhiteDevice(String did) {
        whiteDevices.add(did);
    }

    /** The catalogue /sdk/api/product answers: type 1/2 in-app, 3 subscription. */
    public synchronized void setProductType(String productId, int type) {
        productTypes.put(productId, type);
    }

    /** A purchase token the store says is not valid: its verification answers status 3. */
    public synchronized void rejectPurchase(String purchaseToken) {
        rejectedPurchases.add(purchaseToken);
    }

    /** An order paid outside the app (listed by /sdk/api/unfinish until modNotify); returns order_sn. */
    public synchronized String payOrder(String uid, String productId) {
        Order o = newOrder(uid, productId);
        o.paid = true;
        return o.sn;
    }

    /** A gift for a user (listed by /sdk/api/bonus until modNotify); returns its order_sn. */
    public synchronized String grantBonus(String uid, String productId) {
        Order o = newOrder(uid, productId);
        o.paid = true;
        o.bonus = true;
        return o.sn;
    }

    /** The URL scheme /sdk/user1/gg_web redirects to (the app's receiver scheme). */
    public synchronized void setAppScheme(String scheme) {
        appScheme = scheme;
    }

    /**
     * Region and country that new users get (uid "u:<region>:<COUNTRY>:<id>"). A user's requests
     * that reach another region's host ("<region>-<domain>") get content.redirect_api_region.
     */
    public synchronized void setNewUserRegion(String region, String country) {
        newUserRegion = region;
        newUserCountry = country.toUpperCase();
    }

    /** The notice /sdk/user/info hands out (null for none). */
    public synchronized void setNotice(String text, boolean force) {
        notice = text;
        forceNotice = force;
    }

    /** When set, every signed POST must carry sign = md5(sorted k=v + key), else ret 0. */
    public synchronized void setSignKey(String key) {
        signKey = key;
    }

    // ---- request handling -------------------------------------------------------------------

    /** A parsed request: query and form fields together. */
    private static final class Req {
        String method, path, hostRegion;
        final Map<String, String> p = new LinkedHashMap<>();
        String summary = "";

        String get(String k) {
            return p.get(k);
        }

        String did() {
            return p.getOrDefault("did", "");
        }
    }

    /** A non-JSON answer. */
    private static final class Raw {
        final int status;
        final String type, body, location;

        Raw(int status, String type, String body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.hostRegion = hostRegion(host);
        byte[] body = ex.getRequestBody().readAllBytes();

        Object answer;
        try {
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            parseForm(new String(body, StandardCharsets.UTF_8), r.p);
            synchronized (this) {
                answer = route(r);
            }
        } catch (RuntimeException e) {
            answer = fail("server error: " + e);
        }

        int status = 200;
        String type = "application/json; charset=utf-8", text;
        if (answer instanceof Raw) {
            Raw raw = (Raw) answer;
            status = raw.status;
            type = raw.type;
            text = raw.body;
            if (raw.location != null) ex.getResponseHeaders().set("Location", raw.location);
            if (r.summary.isEmpty()) r.summary = status + " " + (raw.location != null ? raw.location : raw.body);
            if (r.summary.length() > 100) r.summary = r.summary.substring(0, 97) + "...";
        } else {
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) answer;
            text = Json.write(m);
            if (m.get("msg") != null) r.summary = ("ret=" + m.get("ret") + " " + m.get("msg") + " " + r.summary).trim();
            else r.summary = ("ret=" + m.get("ret") + " " + r.summary).trim();
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();

        Logged l = new Logged(r.method, r.path, mainParams(r), r.summary);
        requests.add(l);
        Consumer<Logged> c = logListener;
        if (c != null) c.accept(l);
    }

    private Object route(Req r) {
        String path = r.path;
        if (r.get("x") != null && (path.startsWith("/flow") || r.method.equals("GET"))) return saveEvent(r);
        switch (path) {
            case "/proxygo/sdk/api/getTime1":
                return new Raw(200, "text/plain; charset=utf-8", timeGarbled ? "not-a-time" : Long.toString(now()), null);
            case "/sdk/user1/gg_web":
                return ggWeb(r);
        }
        if (!r.method.equals("POST")) return new Raw(404, "application/json", Json.write(fail("no such path")), null);
        String bad = checkCommon(r);
        if (bad != null) return fail(bad);
        switch (path) {
            case "/sdk/api/checkWhiteDevice": return checkWhiteDevice(r);
            case "/sdk/user1/token": return guestToken(r);
            case "/sdk/user1/login": return login(r);
            case "/sdk/user1/link": return link(r);
            case "/sdk/user1/unlink": return unlink(r);
            case "/sdk/user1/del": return delete(r);
            case "/sdk/user/info": return userInfo(r);
            case "/sdk/user/token": return userToken(r);
            case "/sdk/user/bind": return bind(r);
            case "/sdk/api/product": return products();
            case "/sdk/api/request": return requestOrder(r);
            case "/sdk/api/response/100": return verifyPurchase(r);
            case "/sdk/api/modNotify": return modNotify(r);
            case "/sdk/api/bonus": return orderList(r, true);
            case "/sdk/api/unfinish": return orderList(r, false);
            case "/proxygo/sdk/leaderboard/user": return lbUser(r);
            case "/proxygo/sdk/leaderboard/query": return lbQuery(r);
            case "/sdk/api1/down": return downData(r);
            default: return new Raw(404, "application/json", Json.write(fail("no such path")), null);
        }
    }

    /** Checks the common fields: the sign (when a key is set) and the encrypted package (",did"). */
    private String checkCommon(Req r) {
        if (signKey != null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : new TreeMap<>(r.p).entrySet())
                if (!e.getKey().equals("sign")) sb.append(e.getKey()).append('=').append(e.getValue());
            if (!md5(sb + signKey).equals(r.get("sign"))) return "sign invalid";
        }
        String pkg = r.get("package");
        if (pkg != null && !pkg.isEmpty() && !("," + r.did()).equals(Cipher.decrypt(pkg))) return "package invalid";
        return null;
    }

    // ---- events, time, white list -----------------------------------------------------------

    private Object saveEvent(Req r) {
        Event e = new Event(r.path, r.get("x"));
        events.add(e);
        r.summary = "event=" + e.name;
        return ok(obj());
    }

    private Object checkWhiteDevice(Req r) {
        // data = enc(",did,initId")
        String plain = Cipher.decrypt(r.get("data"));
        String did = r.did();
        if (plain != null && plain.split(",", -1).length > 1) did = plain.split(",", -1)[1];
        boolean white = whiteDevices.contains(did) && did.equals(r.did());
        r.summary = "white=" + white;
        return ok(obj("result", white ? sealed(r.get("time") + "_^" + did) : ""));
    }

    // ---- users ------------------------------------------------------------------------------

    private User newUser(String name) {
        User u = new User();
        long id = nextUserId++;
        u.region = newUserRegion;
        u.country = newUserCountry;
        u.uid = "u:" + u.region + ":" + u.country + ":" + id;
        u.name = name != null ? name : "Guest" + id;
        u.regTime = now();
        u.tk = "tk" + random();
        u.access = "at" + random();
        tokenToUid.put(u.tk, u.uid);
        tokenToUid.put(u.access, u.uid);
        users.put(u.uid, u);
        return u;
    }

    /** The user a request acts for: its token (ours, or "x:" + enc(uid&appId)), else the device's last user. */
    private User caller(Req r) {
        String t = r.get("token");
        if (t != null && !t.isEmpty()) {
            String uid = tokenToUid.get(t);
            if (uid == null && t.startsWith("x:")) {
                String plain = Cipher.decrypt(t.substring(2));
                if (plain != null && plain.lastIndexOf('&') > 0) uid = plain.substring(0, plain.lastIndexOf('&'));
            }
            if (uid != null) return users.get(uid);
        }
        String uid = lastByDevice.get(r.did());
        return uid == null ? null : users.get(uid);
    }

    /** Fresh session (it/ite) and refresh-token expiry, and the PlatformUserSelfData JSON text. */
    private String customToken(User u, Req r) {
        if (u.it != null) tokenToUid.remove(u.it);
        u.it = "it" + random();
        tokenToUid.put(u.it, u.uid);
        u.ite = now() + 24 * 3600;
        u.te = now() + 30L * 24 * 3600;
        lastByDevice.put(r.did(), u.uid);
        r.summary = "uid=" + u.uid + " links=" + String.join(",", u.links.keySet());
        return Json.write(obj("u", u.uid, "rt", u.regTime, "rn", false, "n", u.name, "p", u.photo,
                "e", u.email, "lk", String.join(",", u.links.keySet()), "tk", u.tk, "te", u.te,
                "it", u.it, "ite", u.ite));
    }

    /** content.redirect_api_region when the request came to another region's host than the user's. */
    private Map<String, Object> redirect(Req r, User u) {
        if (u == null || r.hostRegion == null || r.hostRegion.equals(u.region)) return null;
        r.summary = "redirect to " + u.region;
        return ok(obj("redirect_api_region", u.region));
    }

    private Object guestToken(Req r) {
        String uid = r.get("token") == null ? null : tokenToUid.get(r.get("token"));
        if (uid == null) uid = guestByDevice.get(r.did());
        User u = uid == null ? null : users.get(uid);
        if (u == null) {
            u = newUser(null);
            guestByDevice.put(r.did(), u.uid);
        }
        return ok(obj("custom_token", customToken(u, r)));
    }

    /** The platform identity a login credential stands for: a JWT's "sub", else the credential itself. */
    private static String[] platformIdentity(Req r) {
        String cred = null;
        for (String k : new String[]{"id_token", "access_token", "auth_code"})
            if (r.get(k) != null) cred = r.get(k);
        if (cred == null) return null;
        String subject = cred, name = null, email = null, photo = null;
        String[] parts = cred.split("\\.", -1);
        if (parts.length == 3) {
            try {
                Map<String, Object> claims = Json.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                if (claims != null && claims.get("sub") != null) {
                    subject = claims.get("sub").toString();
                    name = (String) claims.get("name");
                    email = (String) claims.get("email");
                    photo = (String) claims.get("picture");
                }
            } catch (RuntimeException ignored) {
                // not a JWT: the credential is the identity
            }
        }
        // as the platform's token check would: the sign-in stand-ins name their user in the credential
        // (fb "EAA<user>.<permissions>.<n>", gg "gid.<client>.<user>.<n>", gp "4/<client>.<user>.<n>")
        if (subject.equals(cred) && cred.startsWith("EAA")) subject = parts[0].substring(3);
        else if (subject.equals(cred) && (cred.startsWith("gid.") || cred.startsWith("4/")) && parts.length > 2) subject = parts[parts.length - 2];
        return new String[]{r.get("type") + ":" + subject, name, email, photo};
    }

    private Object login(Req r) {
        String type = r.get("type");
        if ("token".equals(type)) {
            String uid = tokenToUid.get(r.get("token"));
            User u = uid == null ? null : users.get(uid);
            if (u == null || !r.get("token").equals(u.tk)) return fail("token invalid");
            return ok(obj("custom_token", customToken(u, r)));
        }
        String[] id = platformIdentity(r);
        if (type == null || id == null) return fail("no credential");
        String uid = platformToUid.get(id[0]);
        User u = uid == null ? null : users.get(uid);
        Map<String, Object> redirect = redirect(r, u);
        if (redirect != null) return redirect;
        if (u == null) {
            u = newUser(id[1] != null ? id[1] : type + " user");
            if (id[2] != null) u.email = id[2];
            if (id[3] != null) u.photo = id[3];
            u.links.put(type, id[0]);
            platformToUid.put(id[0], u.uid);
        }
        return ok(obj("custom_token", customToken(u, r)));
    }

    private Object link(Req r) {
        User u = caller(r);
        if (u == null) return fail("not logged in");
        Map<String, Object> redirect = redirect(r, u);
        if (redirect != null) return redirect;
        String type = r.get("type");
        String[] id = platformIdentity(r);
        if (type == null || id == null) return fail("no credential");
        String owner = platformToUid.get(id[0]);
        if (owner != null && !owner.equals(u.uid)) {
            r.summary = "linked to " + owner;
            return reply(2, obj());
        }
        String old = u.links.put(type, id[0]);
        if (old != null && !old.equals(id[0])) platformToUid.remove(old);
        platformToUid.put(id[0], u.uid);
        if (u.email.isEmpty() && id[2] != null) u.email = id[2];
        return ok(obj("custom_token", customToken(u, r)));
    }

    private Object unlink(Req r) {
        User u = caller(r);
        if (u == null) return fail("not logged in");
        Map<String, Object> redirect = redirect(r, u);
        if (redirect != null) return redirect;
        String key = u.links.remove(r.get("type"));
        if (key == null) return fail("not linked: " + r.get("type"));
        platformToUid.remove(key);
        String links = String.join(",", u.links.keySet());
        r.summary = "uid=" + u.uid + " links=" + links;
        return ok(obj("links", links));
    }

    private Object delete(Req r) {
        User u = caller(r);
        if (u == null) return fail("not logged in");
        Map<String, Object> redirect = redirect(r, u);
        if (redirect != null) return redirect;
        users.remove(u.uid);
        tokenToUid.values().removeIf(u.uid::equals);
        platformToUid.values().removeIf(u.uid::equals);
        guestByDevice.values().removeIf(u.uid::equals);
        lastByDevice.values().removeIf(u.uid::equals);
        r.summary = "deleted " + u.uid;
        return ok(obj());
    }

    private Object userInfo(Req r) {
        User u = caller(r);
        // data = enc({"u","n","p","e","lk"}): the account as the client sees it
        Map<String, Object> acc = Json.parseObject(Cipher.decrypt(r.get("data")));
        if (acc != null && acc.get("u") != null && users.containsKey(acc.get("u").toString()))
            u = users.get(acc.get("u").toString());
        if (u != null && acc != null && acc.get("n") instanceof String && !((String) acc.get("n")).isEmpty())
            u.name = (String) acc.get("n");
        Map<String, Object> c = obj(
                "api_region", u != null ? u.region : newUserRegion,
                "country", u != null ? u.country : newUserCountry,
                "token", u != null ? u.access : "",
                // the check the client makes: code[0] = the request's time, code[1] = "1"
                "data", sealed(r.did() + "_^" + r.get("time") + ",1"));
        if (notice != null) {
            c.put("notice", notice);
            c.put("is_force_notice", forceNotice ? 1 : 0);
        }
        if (u != null) r.summary = "uid=" + u.uid;
        return ok(c);
    }

    private Object userToken(Req r) {
        User u = caller(r);
        if (u == null) u = deviceUser(r);
        return ok(obj("api_region", u != null ? u.region : newUserRegion,
                "country", u != null ? u.country : newUserCountry,
                "firebase_custom_token", u != null ? "fct" + md5(u.uid + u.tk) : "",
                "time", now()));
    }

    /** The device back-end's user, made on its first /sdk/user/token: the uid its token carries ("x:" + enc(uid&appId)). */
    private User deviceUser(Req r) {
        String t = r.get("token");
        String plain = t != null && t.startsWith("x:") ? Cipher.decrypt(t.substring(2)) : null;
        if (plain == null || plain.lastIndexOf('&') <= 0) return null;
        User u = new User();
        u.uid = plain.substring(0, plain.lastIndexOf('&'));
        u.region = newUserRegion;
        u.country = newUserCountry;
        u.name = "";
        u.regTime = now();
        u.tk = "tk" + random();
        u.access = "at" + random();
        tokenToUid.put(u.access, u.uid);
        users.put(u.uid, u);
        lastByDevice.put(r.did(), u.uid);
        return u;
    }

    private Object bind(Req r) {
        User u = caller(r);
        if (u == null) return fail("not logged in");
        String plain = Cipher.decrypt(r.get("data")); // "email,did"
        if (plain == null || plain.lastIndexOf(',') < 1) return fail("data invalid");
        u.email = plain.substring(0, plain.lastIndexOf(','));
        r.summary = "uid=" + u.uid + " email=" + u.email;
        return ok(obj());
    }

    private Object ggWeb(Req r) {
        String state = r.get("state"), code = r.get("code");
        String scheme = r.get("scheme") != null ? r.get("scheme") : appScheme;
        String target;
        if (code == null || code.isEmpty()) {
            target = scheme + "://gg_web?error=" + enc(r.get("error") != null ? r.get("error") : "no_code");
        } else {
            String sub = "gw" + md5(code).substring(0, 16);
            String header = b64url(Json.write(obj("alg", "none", "typ", "JWT")));
            String claims = b64url(Json.write(obj("iss", "sdkserver", "sub", sub, "name", "Google " + sub.substring(2, 8),
                    "email", sub + "@example.com", "state", state, "iat", now(), "exp", now() + 3600)));
            target = scheme + "://gg_web?id_token=" + enc(header + "." + claims + ".");
        }
        return new Raw(302, "text/plain", "", target);
    }

    // ---- charge -----------------------------------------------------------------------------

    private Object products() {
        List<Object> l = new ArrayList<>();
        productTypes.forEach((id, type) -> l.add(obj("id", id, "type", type)));
        return reply(1, l);
    }

    private Order newOrder(String uid, String pid) {
        User u = uid == null ? null : users.get(uid);
        Order o = new Order();
        // order_sn starts with the user's region: the client sends modNotify to "<sn[0..2]>-<domain>"
        String region = (u != null ? u.region : newUserRegion) + "xx";
        o.sn = region.substring(0, 2) + String.format("%d%06d", now(), nextOrder++);
        o.uid = uid;
        o.pid = pid;
        o.type = productTypes.getOrDefault(pid, 1);
        orders.put(o.sn, o);
        return o;
    }

    private Object requestOrder(Req r) {
        User u = caller(r);
        if (u == null) return fail("not logged in");
        if (r.get("product_id") == null) return fail("product_id missing");
        Order o = newOrder(u.uid, r.get("product_id"));
        o.ext = r.get("ext");
        r.summary = "order_sn=" + o.sn;
        return ok(obj("data", sealed(r.did() + "_^" + o.sn + "," + o.type + "," + r.get("time"))));
    }

    private Object verifyPurchase(Req r) {
        User u = caller(r);
        if (u == null) return fail("not logged in");
        Map<String, Object> redirect = redirect(r, u);
        if (redirect != null) return redirect;
        String token = r.get("purchase_token"), pid = r.get("product_id"), sn = r.get("order_sn");
        // data = enc("sessionId,orderId,did")
        String plain = Cipher.decrypt(r.get("data"));
        boolean dataOk = plain != null && plain.endsWith("," + r.did());
        Order o = token == null ? null : orders.get(purchaseToOrder.get(token));
        int status;
        if (token == null || token.isEmpty() || pid == null || !dataOk || rejectedPurchases.contains(token)) {
            status = 3;
        } else if (o != null) {
            status = o.notified ? 1 : 2;
        } else if (sn != null && !sn.isEmpty()) {
            o = orders.get(sn);
            status = o == null || !pid.equals(o.pid) || o.purchaseToken != null ? 3 : 2;
            if (status == 3) o = null;
        } else {
            o = newOrder(u.uid, pid);
            status = 2;
        }
        if (o != null) {
            o.paid = true;
            o.verified = true;
            o.purchaseToken = token;
            purchaseToOrder.put(token, o.sn);
        }
        int type = o != null ? o.type : productTypes.getOrDefault(pid, 1);
        // subscriptions carry an expiry (ms), here 30 days from now
        long expires = type == 3 ? (now() + 30L * 24 * 3600) * 1000 : 0;
        r.summary = "status=" + status + (o != null ? " order_sn=" + o.sn : "");
        Map<String, Object> c = obj("data", sealed(r.did() + "_^" + type + "," + status + "," + r.get("time") + "," + expires + ",1,"),
                "has_notify_url", false);
        if (o != null) c.put("order_sn", o.sn);
        if (o != null && o.ext != null) c.put("ext", o.ext);
        return ok(c);
    }

    private Object modNotify(Req r) {
        Order o = orders.get(r.get("order_sn"));
        if (o == null) return fail("no such order");
        o.notified = true;
        return ok(obj());
    }

    /** bonus: gifts not yet notified; unfinish: orders paid outside the app, not yet notified. */
    private Object orderList(Req r, boolean bonus) {
        User u = caller(r);
        if (u == null) return fail("not logged in");
        Map<String, Object> redirect = redirect(r, u);
        if (redirect != null) return redirect;
        StringBuilder sb = new StringBuilder(r.get("time"));
        int n = 0;
        for (Order o : orders.values()) {
            if (!u.uid.equals(o.uid) || !o.paid || o.notified || o.bonus != bonus || (!bonus && o.verified)) continue;
            sb.append(',').append(o.sn).append(',').append(o.pid);
            n++;
        }
        r.summary = "orders=" + n;
        return ok(obj("data", sealed(r.did() + "_^" + sb)));
    }

    // ---- leaderboard ------------------------------------------------------------------------

    private Object lbUser(Req r) {
        User u = caller(r);
        if (u == null) return fail("not logged in");
        Map<String, Object> redirect = redirect(r, u);
        if (redirect != null) return redirect;
        if (r.get("displayname") != null) u.lbName = r.get("displayname");
        if (r.get("photourl") != null) u.lbPhoto = r.get("photourl");
        if (r.get("country") != null) u.lbCountry = r.get("country");
        if (r.get("score") != null) {
            // score = enc("<score>_^<did>")
            String plain = Cipher.decrypt(r.get("score"));
            String[] parts = plain == null ? new String[0] : plain.split("_\\^", 2);
            long score;
            try {
                score = Long.parseLong(parts[0]);
            } catch (RuntimeException e) {
                return fail("score invalid");
            }
            if (parts.length != 2 || !parts[1].equals(r.did())) return fail("score invalid");
            if (score > u.score) {
                u.score = score;
                u.scoreAt = System.nanoTime();
            }
            r.summary = "uid=" + u.uid + " score=" + score + " best=" + u.score;
        }
        return ok(obj());
    }

    private Object lbQuery(Req r) {
        User me = caller(r);
        if (me == null) return fail("not logged in");
        Map<String, Object> redirect = redirect(r, me);
        if (redirect != null) return redirect;
        List<User> ranked = new ArrayList<>();
        for (User u : users.values()) if (u.score > 0) ranked.add(u);
        ranked.sort((a, b) -> a.score != b.score ? Long.compare(b.score, a.score) : Long.compare(a.scoreAt, b.scoreAt));
        int limit = Math.max(1, parseInt(r.get("limit"), 10));
        int before = parseInt(r.get("user_before"), -1);
        String offset = r.get("offset") == null ? "" : r.get("offset");
        // offsets are rank positions: firstOffset = first row shown, lastOffset = one past the last
        int from;
        if (offset.startsWith("1&")) from = Math.max(0, parseInt(offset.substring(2), 0) - limit);
        else if (offset.startsWith("0&")) from = parseInt(offset.substring(2), 0);
        else {
            int mine = ranked.indexOf(me);
            from = before >= 0 && mine >= 0 ? Math.max(0, mine - before) : 0;
        }
        int to = Math.min(ranked.size(), from + limit);
        from = Math.min(from, to);
        if (offset.startsWith("1&")) to = Math.min(to, Math.max(from, parseInt(offset.substring(2), 0)));
        List<Object> rows = new ArrayList<>();
        for (User u : ranked.subList(from, to))
            rows.add(obj("displayName", u.lbName != null ? u.lbName : u.name,
                    "photoUrl", u.lbPhoto != null ? u.lbPhoto : u.photo,
                    "score", u.score,
                    "country", u.lbCountry != null ? u.lbCountry : u.country,
                    "current", u == me));
        r.summary = "rows=" + from + ".." + to + " of " + ranked.size();
        return ok(obj("firstOffset", Integer.toString(from), "lastOffset", Integer.toString(to), "data", rows));
    }

    // ---- down channel -----------------------------------------------------------------------

    private Object downData(Req r) {
        Map<String, Object> asked = Json.parseObject(r.get("events"));
        if (asked == null) return fail("events invalid");
        Map<String, Object> c = obj();
        for (Map.Entry<String, Object> e : asked.entrySet()) {
            String[] vd = down.get(e.getKey());
            String have = e.getValue() == null ? "" : e.getValue().toString();
            if (vd != null && newer(vd[0], have)) c.put(e.getKey(), obj("v", vd[0], "d", vd[1]));
        }
        r.summary = "sent=" + c.keySet();
        return ok(c);
    }

    private static boolean newer(String v, String have) {
        if (have.isEmpty()) return true;
        try {
            return Long.parseLong(v) > Long.parseLong(have);
        } catch (NumberFormatException e) {
            return v.compareTo(have) > 0;
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static Map<String, Object> reply(int ret, Object content) {
        return obj("ret", ret, "content", content);
    }

    private static Map<String, Object> ok(Map<String, Object> content) {
        return reply(1, content);
    }

    private static Map<String, Object> fail(String msg) {
        return obj("ret", 0, "msg", msg, "content", obj());
    }

    /** An encrypted field the client opens by dropping 2 characters and decrypting natively. */
    private static String sealed(String plain) {
        return "01" + Cipher.encrypt(plain);
    }

    /** The region a host name carries as "<region>-<domain>", or null for the bare domain. */
    private static String hostRegion(String host) {
        if (host == null) return null;
        String label = host.split("[.:]", 2)[0];
        int dash = label.indexOf('-');
        return dash > 0 ? label.substring(0, dash) : null;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Set<String> QUIET = Set.of("sign", "os", "package", "app_id", "appv", "time", "x", "token");

    /** The params worth a log line: the request's own fields, long values cut short. */
    private static Map<String, String> mainParams(Req r) {
        Map<String, String> m = new LinkedHashMap<>();
        r.p.forEach((k, v) -> {
            if (QUIET.contains(k)) return;
            m.put(k.isEmpty() ? "''" : k, v.length() > 40 ? v.substring(0, 37) + "..." : v);
        });
        return m;
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String b64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
