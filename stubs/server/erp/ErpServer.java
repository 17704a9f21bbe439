/*
 * Stand-in for the company's ERP server (the real server cannot be had here), started in-process
 * by the tests and by the app's start command. It answers the app's JSON POSTs over HTTPS on
 * port 443 of the address the five hosts below resolve to (-Djdk.net.hosts.file), computing every
 * answer from the request and its state; tests seed and read that state through the public
 * (thread-safe) methods. TLS: keytool makes a self-signed certificate with the five hosts in its
 * SAN, and HttpsURLConnection's default socket factory is set to trust exactly that certificate.
 */
package erp;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.*;
import java.io.*;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ErpServer {
    public static final String COMPANY = "erp.company.example", TEAM = "team.company.example",
            EXAMPLE = "erp.example", VENDOR = "erp.vendor.example", TARVENTO = "erp.tarvento.example";
    public static final String COOKIE_NAME = "MINILOMEZH_SESSION";
    public static final String HOME_URL = "https://erp.company.example/minilomezh/solar/dashboard.php";
    private static final String NOTIFY = "notification", BIO = "biometric", ID = "[A-Za-z0-9._-]{1,100}";
    /*
     * Robolectric loads this class once per sandbox class loader, so "once per JVM" goes through
     * system properties shared by all copies: the keystore, and the id of the copy owning port
     * 443. A copy that loses ownership closes its listener (see listen) and the new owner binds.
     */
    private static final String OWNER = "erp.ErpServer.owner", STORE = "erp.ErpServer.keystore", PASS = "erp.ErpServer.storepass";
    private static ErpServer instance;

    /** A signed-in web session: cookie "MINILOMEZH_SESSION=<id>" for CookieManager, csrf the page's data-csrf. */
    public record Session(String account, String cookie, String csrf) {}
    /** An accepted location record; bucket = epoch millis of recordedAt / 600000. */
    public record Location(String account, String deviceId, double latitude, double longitude, double accuracy,
                           Instant recordedAt, long bucket, boolean withinAllowedArea) {}
    /** A binding registered through push.php "register". */
    public record PushBinding(String account, String deviceId, String binding, String pushToken, String packageName) {}
    /** A purchase verified through purchase.php or an organization AI endpoint. */
    public record Purchase(String account, String moduleKey, String productSku, String orderId,
                           String purchaseToken, String developerPayload, boolean consume) {}

    private record Token(String value, String kind, String account, String device) {}
    private record Challenge(String account, String sku, String module) {}
    private record Shift(OffsetDateTime from, OffsetDateTime until, String title, boolean standard, long dayId) {}
    private record Event(long id, String account, String title, String body) {}

    /** Answered as {ok:false, error} with this status. */
    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String error) { super(error, null, false, false); this.status = status; }
    }

    private final SecureRandom random = new SecureRandom();
    private final String appId = hex(12), ownerId = hex(8);
    private SSLContext serverTls;
    private Clock clock = Clock.systemUTC();
    private final Map<String, Session> sessions = new LinkedHashMap<>();   // by cookie
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();     // by developer payload
    private final Set<String> redeemed = new HashSet<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, Shift> shifts = new HashMap<>();
    private final Map<String, double[]> areas = new HashMap<>();
    private final List<Location> locations = new ArrayList<>();
    private final Map<String, PushBinding> bindings = new LinkedHashMap<>();
    private final Map<String, Map<String, Boolean>> fcm = new HashMap<>();
    private final List<Request> log = new ArrayList<>();
    private long lastEventId, lastShiftId;
    private volatile boolean bareErrors;

    // ------------------------------------------------------------------ lifecycle and TLS

    /** Starts the server once and returns it; later calls return the same running instance. */
    public static synchronized ErpServer start() {
        synchronized (System.getProperties()) {
            if (instance != null && instance.ownerId.equals(System.getProperty(OWNER))) return instance;
            try {
                /*
                 * TLS comes from the first provider offering it: the JDK's SunJSSE, or Conscrypt when
                 * Robolectric has put it first. SunJSSE's first handshake with Conscrypt first fails,
                 * so one handshake is made right away, while the provider order is the current one.
                 */
                KeyStore ks = keyStore();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, System.getProperty(PASS).toCharArray());
                SSLContext serverCtx = SSLContext.getInstance("TLS");
                serverCtx.init(kmf.getKeyManagers(), null, null);
                KeyStore trust = KeyStore.getInstance("PKCS12");   // the client side trusts this certificate only
                trust.load(null, null);
                trust.setCertificateEntry("erp", ks.getCertificate("erp"));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
                tmf.init(trust);
                SSLContext clientCtx = SSLContext.getInstance("TLS");
                clientCtx.init(null, tmf.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(clientCtx.getSocketFactory());
                if (instance == null) instance = new ErpServer();
                instance.serverTls = serverCtx;
                System.setProperty(OWNER, instance.ownerId);
                instance.listen();
                try (SSLSocket socket = (SSLSocket) clientCtx.getSocketFactory().createSocket(InetAddress.getByName(COMPANY), 443)) {
                    socket.startHandshake();
                }
                return instance;
            } catch (Exception e) {
                if (instance != null && instance.ownerId.equals(System.getProperty(OWNER))) System.clearProperty(OWNER);
                throw new IllegalStateException("ERP stand-in could not start", e);
            }
        }
    }

    /** The JVM-wide PKCS12 keystore (alias "erp"), made by keytool in a temp dir on first use. */
    private static KeyStore keyStore() throws Exception {
        String path = System.getProperty(STORE);
        if (path == null || !new File(path).isFile()) {
            File dir = Files.createTempDirectory("erp-stand-in").toFile(), file = new File(dir, "erp.p12");
            String pass = UUID.randomUUID().toString().replace("-", "");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "erp", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=" + COMPANY + ", O=ERP stand-in", "-ext",
                    "SAN=dns:" + String.join(",dns:", COMPANY, TEAM, EXAMPLE, VENDOR, TARVENTO),
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", pass, "-keypass", pass, "-noprompt")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            file.deleteOnExit();
            dir.deleteOnExit();
            System.setProperty(STORE, path = file.getPath());
            System.setProperty(PASS, pass);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) { ks.load(in, System.getProperty(PASS).toCharArray()); }
        return ks;
    }

    private void listen() throws IOException {
        HttpsServer server = null;
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(COMPANY), 443), 64);
            } catch (BindException e) {   // a former owner may still be closing its listener
                if (attempt >= 100) throw e;
                pause(50);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "erp-stand-in")));
        server.start();
        HttpsServer mine = server;
        daemon(() -> {   // close this listener once another copy has taken over
            while (ownerId.equals(System.getProperty(OWNER))) pause(50);
            mine.stop(0);
        }, "erp-stand-in-owner").start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Clears all state between tests; certificate, app_id and listener stay. */
    public synchronized void reset() {
        sessions.clear(); tokens.clear(); challenges.clear(); redeemed.clear(); purchases.clear(); events.clear();
        shifts.clear(); areas.clear(); locations.clear(); bindings.clear(); fcm.clear(); log.clear();
        lastEventId = lastShiftId = 0;
        clock = Clock.systemUTC();
        bareErrors = false;
    }

    // ------------------------------------------------------------------ seeding and inspection

    public synchronized Session signIn(String account) {
        Session s = new Session(account, COOKIE_NAME + "=" + hex(24), hex(24));
        sessions.put(s.cookie, s);
        return s;
    }

    /** The account's sessions, oldest first, including those biometric-login.php started. */
    public synchronized List<Session> sessions(String account) { return filter(sessions.values(), s -> s.account.equals(account)); }

    public synchronized String issueNotificationToken(String account, String deviceId) { return issue(NOTIFY, account, deviceId); }

    public synchronized String issueBiometricToken(String account, String deviceId) { return issue(BIO, account, deviceId); }

    /** Valid notification tokens of the account: token to device id, oldest first. */
    public synchronized Map<String, String> notificationTokens(String account) { return tokensOf(NOTIFY, account); }

    /** Valid biometric tokens of the account: token to device id, oldest first. */
    public synchronized Map<String, String> biometricTokens(String account) { return tokensOf(BIO, account); }

    public synchronized int addEvent(String account, String title, String body) {
        events.add(new Event(++lastEventId, account, title, body));
        return (int) lastEventId;
    }

    /** Sets the account's shift window [from, until); returns its shift_day_id. */
    public synchronized long setShift(String account, OffsetDateTime from, OffsetDateTime until, String title, boolean standard) {
        shifts.put(account, new Shift(from, until, title, standard, ++lastShiftId));
        return lastShiftId;
    }

    /** Circle inside which a record gets within_allowed_area 1 (no area set: always 0). */
    public synchronized void setAllowedArea(String account, double latitude, double longitude, double radiusMetres) {
        areas.put(account, new double[]{latitude, longitude, radiusMetres});
    }

    /** Clock for "now" in the location status answer; reset() restores the system clock. */
    public synchronized void setClock(Clock clock) { this.clock = clock; }

    /** Error replies go out with no body, as a gateway in front of the server may send them. */
    public void setBareErrors(boolean bare) { bareErrors = bare; }

    public synchronized List<Location> locations(String account) { return filter(locations, l -> l.account.equals(account)); }

    public synchronized List<PushBinding> pushBindings(String account) { return filter(bindings.values(), b -> b.account.equals(account)); }

    /** fcm_token to active, as posted to fcm-register.php for the account. */
    public synchronized Map<String, Boolean> fcmRegistrations(String account) { return new LinkedHashMap<>(fcm.getOrDefault(account, Map.of())); }

    public synchronized List<Purchase> purchases(String account) { return filter(purchases, p -> p.account.equals(account)); }

    /** The push app_id (24 lowercase hex), fixed for the server's lifetime. */
    public String appId() { return appId; }

    /** Every request received for this URL path (any host), in order, rejected ones included. */
    public synchronized List<Request> requests(String path) { return filter(log, r -> r.path.equals(path)); }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Request r = new Request(ex.getRequestMethod(), host, ex.getRequestURI().getPath(), ex.getRequestHeaders(),
                    new String(ex.getRequestBody().readAllBytes(), UTF_8));
            Map<String, Object> answer;
            int status = 200;
            synchronized (this) {
                log.add(r);
                try {
                    answer = route(r, ex.getResponseHeaders());
                } catch (Fail f) {
                    status = f.status;
                    answer = obj("ok", false, "error", f.getMessage());
                } catch (RuntimeException e) {
                    status = 500;
                    answer = obj("ok", false, "error", "server_error: " + e);
                }
                r.status = status;
            }
            byte[] out = status != 200 && bareErrors ? new byte[0] : Json.write(answer).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> route(Request r, Headers out) {
        Supplier<Map<String, Object>> h;
        switch (r.host + r.path) {
            case COMPANY + "/minilomezh/api/notification-enroll.php": h = () -> enroll(r, NOTIFY); break;
            case COMPANY + "/minilomezh/api/biometric-enroll.php": h = () -> enroll(r, BIO); break;
            case COMPANY + "/minilomezh/api/biometric-login.php": h = () -> biometricLogin(r, out); break;
            case COMPANY + "/minilomezh/api/purchase-challenge.php": h = () -> challenge(r, session(r)); break;
            case COMPANY + "/minilomezh/api/purchase.php": h = () -> purchase(r, session(r), false); break;
            case COMPANY + "/platform/organization-ai-api.php":
            case COMPANY + "/minilomezh/organization-ai-wallet-api.php": h = () -> organizationAi(r); break;
            case COMPANY + "/minilomezh/api/background-location.php": h = () -> backgroundLocation(r); break;
            case VENDOR + "/miniapp/api/event-notifications.php": h = () -> eventNotifications(r); break;
            case EXAMPLE + "/miniexample/solar/push.php": h = () -> push(r); break;
            case TARVENTO + "/tarvento/api/fcm-register.php": h = () -> fcmRegister(r); break;
            default: throw new Fail(404, "not_found");
        }
        if (!"POST".equals(r.method)) throw new Fail(405, "method_not_allowed");
        if (r.json == null) throw new Fail(400, "invalid_json");
        return h.get();
    }

    // ------------------------------------------------------------------ endpoints

    private Map<String, Object> enroll(Request r, String kind) {
        Session s = session(r);
        String device = str(r, "device.id");
        if (device.isEmpty()) throw new Fail(400, "device_required");
        String token = issue(kind, s.account, device);
        return kind.equals(BIO) ? ok("token", token, "user_label", s.account) : ok("token", token);
    }

    private Map<String, Object> biometricLogin(Request r, Headers out) {
        Token t = tokens.get(str(r, "token"));
        if (t == null || !t.kind.equals(BIO)) throw new Fail(401, "invalid_token");
        if (!t.device.equals(str(r, "device.id"))) throw new Fail(403, "device_mismatch");
        String next = issue(BIO, t.account, t.device);   // rotation: replaces (ends) the used token
        out.add("Set-Cookie", signIn(t.account).cookie + "; Path=/; Secure; HttpOnly");
        return ok("token", next, "user_label", t.account, "home_url", HOME_URL);
    }

    private Map<String, Object> challenge(Request r, Session s) {
        String module = str(r, "module_key"), sku = str(r, "product_sku"), payload = hex(32);
        checkProduct(r, module, sku);
        challenges.put(payload, new Challenge(s.account, sku, module));
        return ok("developer_payload", payload);
    }

    private Map<String, Object> purchase(Request r, Session s, boolean consumable) {
        String module = str(r, "module_key"), sku = str(r, "product_sku"), signature = str(r, "signature");
        checkProduct(r, module, sku);
        String data = r.json("purchase_data") instanceof String d ? d : "";
        if (data.isEmpty() || signature.isEmpty()) throw new Fail(400, "purchase_data_required");
        byte[] expected = Base64.getEncoder().encode(sha256(data));
        if (!MessageDigest.isEqual(expected, signature.getBytes(UTF_8))) throw new Fail(400, "invalid_signature");
        Map<?, ?> p;
        try { p = (Map<?, ?>) Json.parse(data); } catch (RuntimeException e) { throw new Fail(400, "invalid_purchase_data"); }
        if (!sku.equals(p.get("productId"))) throw new Fail(400, "product_mismatch");
        if (p.get("purchaseState") instanceof Number n && n.intValue() != 0) throw new Fail(400, "purchase_not_completed");
        String purchaseToken = Objects.toString(p.get("purchaseToken"), ""), payload = Objects.toString(p.get("developerPayload"), "");
        if (purchaseToken.isEmpty()) throw new Fail(400, "purchase_token_required");
        for (Purchase done : purchases) if (done.purchaseToken.equals(purchaseToken)) {
            // verified before: credited once; the same account may ask again to consume it in the store
            if (!done.account.equals(s.account) || !done.productSku.equals(sku)) throw new Fail(409, "purchase_already_verified");
            return verified(done.consume);
        }
        if (!new Challenge(s.account, sku, module).equals(challenges.get(payload))) throw new Fail(400, "unknown_challenge");
        if (!redeemed.add(payload)) throw new Fail(409, "challenge_already_used");
        boolean consume = consumable || module.equals("platform_ai_tokens");
        purchases.add(new Purchase(s.account, module, sku, Objects.toString(p.get("orderId"), ""), purchaseToken, payload, consume));
        return verified(consume);
    }

    private Map<String, Object> verified(boolean consume) {
        return ok("message", consume ? "خرید ثبت شد و اعتبار به کیف پول افزوده شد." : "اشتراک با موفقیت فعال شد.",
                "consume", consume, "redirect_url", consume ? "/platform/index.php" : "/minilomezh/hr/personnel.php");
    }

    private Map<String, Object> organizationAi(Request r) {
        Session s = session(r);
        switch (str(r, "action")) {
            case "market_challenge": return challenge(r, s);
            case "market_purchase": return purchase(r, s, true);
            default: throw new Fail(400, "unknown_action");
        }
    }

    private Map<String, Object> eventNotifications(Request r) {
        Token t = token(r);
        long after = r.json("after_id") instanceof Number n ? n.longValue() : 0, max = 0;
        boolean initialize = Boolean.TRUE.equals(r.json("initialize"));
        List<Object> list = new ArrayList<>();
        for (Event e : events) {
            if (!e.account.equals(t.account)) continue;
            max = Math.max(max, e.id);
            if (!initialize && e.id > after) list.add(obj("id", e.id, "title", e.title, "body", e.body));
        }
        return ok("max_event_id", max, "events", list);
    }

    private Map<String, Object> push(Request r) {
        Token t = token(r);
        String binding = str(r, "binding"), pushToken = str(r, "push_token"), pkg = str(r, "package");
        switch (str(r, "action")) {
            case "config":
                return ok("enabled", true, "app_id", appId);
            case "register":
                if (binding.isEmpty() || pushToken.isEmpty() || pkg.isEmpty()) throw new Fail(400, "binding_push_token_package_required");
                bindings.put(binding, new PushBinding(t.account, str(r, "device.id"), binding, pushToken, pkg));
                return ok();
            case "remove":
                if (binding.isEmpty()) throw new Fail(400, "binding_required");
                PushBinding b = bindings.get(binding);
                return ok("removed", b != null && b.account.equals(t.account) && bindings.remove(binding) != null);
            default:
                throw new Fail(400, "unknown_action");
        }
    }

    private Map<String, Object> fcmRegister(Request r) {
        Token t = token(r);
        String fcmToken = str(r, "fcm_token");
        if (fcmToken.isEmpty()) throw new Fail(400, "fcm_token_required");
        fcm.computeIfAbsent(t.account, k -> new LinkedHashMap<>()).put(fcmToken, !Boolean.FALSE.equals(r.json("active")));
        return ok();
    }

    private Map<String, Object> backgroundLocation(Request r) {
        Token t = token(r);
        Shift shift = shifts.get(t.account);
        switch (str(r, "action")) {
            case "status":
                if (shift == null) return ok("tracking_active", false);
                DateTimeFormatter iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
                return ok("tracking_active", shift.standard && inside(shift, clock.instant()),
                        "tracking_from", iso.format(shift.from), "tracking_until", iso.format(shift.until),
                        "shift_title", shift.title, "shift_day_id", shift.dayId,
                        "skip_reason", shift.standard ? "" : "non_standard_shift");
            case "record":
                double lat = number(r, "latitude", -90, 90), lon = number(r, "longitude", -180, 180);
                double accuracy = number(r, "accuracy", 0, Double.MAX_VALUE);
                Instant at;
                try { at = Instant.parse(str(r, "recorded_at")); } catch (RuntimeException e) { throw new Fail(422, "invalid_recorded_at"); }
                if (shift == null || !inside(shift, at)) return ok("accepted", false, "skip_reason", "outside_assigned_shift");
                if (!shift.standard) return ok("accepted", false, "skip_reason", "non_standard_shift");
                if (accuracy > 100) return ok("accepted", false, "skip_reason", "low_accuracy");
                long bucket = Math.floorDiv(at.toEpochMilli(), 600_000L);
                for (Location seen : locations)
                    if (seen.account.equals(t.account) && seen.bucket == bucket) return ok("accepted", false, "duplicate_bucket", true);
                double[] area = areas.get(t.account);
                boolean within = area != null && metres(lat, lon, area[0], area[1]) <= area[2];
                locations.add(new Location(t.account, str(r, "device.id"), lat, lon, accuracy, at, bucket, within));
                return ok("accepted", true, "within_allowed_area", within ? 1 : 0);
            default:
                throw new Fail(400, "unknown_action");
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The session in the Cookie header, whose CSRF token must come in X-CSRF-Token; else 403. */
    private Session session(Request r) {
        Session s = null;
        for (String header : r.headers.getOrDefault("Cookie", List.of()))
            for (String part : header.split(";"))
                if (s == null) s = sessions.get(part.trim());
        if (s == null) throw new Fail(403, "session_required");
        if (!MessageDigest.isEqual(Objects.toString(r.header("X-CSRF-Token"), "").getBytes(UTF_8), s.csrf.getBytes(UTF_8)))
            throw new Fail(403, "csrf_mismatch");
        return s;
    }

    /** The valid notification token named by the body's "token"; else 401. */
    private Token token(Request r) {
        Token t = tokens.get(str(r, "token"));
        if (t == null || !t.kind.equals(NOTIFY)) throw new Fail(401, "invalid_token");
        return t;
    }

    /** One valid token per kind, account and device: a new one replaces the previous one. */
    private String issue(String kind, String account, String device) {
        tokens.values().removeIf(t -> t.kind.equals(kind) && t.account.equals(account) && t.device.equals(device));
        Token t = new Token(hex(24), kind, account, device);
        tokens.put(t.value, t);
        return t.value;
    }

    private Map<String, String> tokensOf(String kind, String account) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Token t : tokens.values()) if (t.kind.equals(kind) && t.account.equals(account)) m.put(t.value, t.device);
        return m;
    }

    private static void checkProduct(Request r, String module, String sku) {
        if (!"CAFE_BAZAAR".equals(str(r, "provider"))) throw new Fail(400, "unsupported_provider");
        if (!module.matches(ID) || !sku.matches(ID)) throw new Fail(400, "invalid_product");
    }

    private static boolean inside(Shift s, Instant at) {
        return !at.isBefore(s.from.toInstant()) && at.isBefore(s.until.toInstant());
    }

    /** A numeric body field within [min, max]; else 422. */
    private static double number(Request r, String key, double min, double max) {
        double d = r.json(key) instanceof Number n ? n.doubleValue() : Double.NaN;
        if (!(d >= min && d <= max)) throw new Fail(422, "invalid_" + key);
        return d;
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String str(Request r, String key) { return r.json(key) instanceof String s ? s.trim() : ""; }

    private static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static <T> List<T> filter(Collection<T> items, Predicate<T> keep) {
        List<T> l = new ArrayList<>();
        for (T t : items) if (keep.test(t)) l.add(t);
        return l;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("ok", true);
        m.putAll(obj(kv));
        return m;
    }
}
