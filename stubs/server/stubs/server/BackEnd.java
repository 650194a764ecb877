package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's back end: the hosts {@code *.vendor.example}, {@code *.example},
 * {@code center.splash-host.example} and WeChat's sign-in server {@code api.weixin.qq.com}, which
 * cannot be had, in one small server run by the tests on 127.0.0.1 and a free port.
 * <p>
 * The app reaches it unchanged: {@link #proxyJvm()} points the JVM's {@code http(s).proxyHost/Port}
 * at it, so OkHttp and {@code HttpURLConnection} send {@code POST http://any.host/path} here
 * (https: {@code CONNECT}, then TLS with the test key {@code stubs/server/test-key.p12}, see
 * {@link Front}; made once with {@code keytool -genkeypair -storetype PKCS12 -storepass test-key},
 * a self-signed certificate for the app's host names and api.weixin.qq.com, valid 2000–2147). A path means the same on every host (the app sends the same call to several
 * hosts, e.g. {@code Config.BASE_HOST}); only the WeChat call is bound to its host. Unknown paths: 404.
 * <p>
 * It does the work: users with passwords, tokens issued on login and revoked on logout, user info
 * by token, uploaded files kept by key and served back, the head image set, sign keys per process
 * id, version info and the APK (with {@code Range}), the preload URL list, festival entries and
 * their images, terminals, trajectory entities, located positions, the page-style map, WeChat
 * code → openid and openid → token, the account balance. Answers are JSON with {@code status} 0 for
 * success, else an {@code errmsg} (status -1: unknown token). Everything sent is logged
 * ({@link #requests()}).
 * <p>
 * Festival image URLs are on the host {@code center.splash-host.example.com}: the old tree cuts the
 * URL at ".com" ({@code split(".com")[1]}) and fetches the rest from its centre host, the new tree
 * fetches the whole URL; both reach the same path here.
 * <p>
 * Trust ({@link #trustTestKey()}), checked under Robolectric: Robolectric puts Conscrypt first among
 * the security providers, so OkHttp 3.14 runs on its Conscrypt platform and takes its trust manager,
 * each time an OkHttpClient is built, from the {@code javax.net.ssl.trustStore*} properties;
 * {@code SSLContext.setDefault} alone is not enough for it (handshake: "Trust anchor ... not found").
 * So the properties must be set before the client that makes the https call is built (a client
 * built earlier keeps its old trust). {@code HttpsURLConnection} uses the default socket factory,
 * which is set too. The server side uses the default "TLS" provider: with Conscrypt first, the
 * JDK's own TLS code fails to start.
 */
public final class BackEnd {
    /** A user account; the fields are the user info the app reads and may be set by a test. */
    public static final class User {
        public final String username;
        public volatile String password, realname = "", userimg = "", upsite = "0", uid, level = "1", balance = "0.00";

        User(String username, String password, String uid) {
            this.username = username;
            this.password = password;
            this.uid = uid;
        }
    }

    /** An uploaded file, kept by {@code key}. */
    public static final class Stored {
        public final String key, name, type, realtype, time;
        public final byte[] bytes;

        Stored(String key, String name, String type, String realtype, String time, byte[] bytes) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.realtype = realtype;
            this.time = time;
            this.bytes = bytes;
        }
    }

    /** One request as received: method, host, path and its query/form/multipart parameters. */
    public static final class Logged {
        public final String method, host, path;
        public final Map<String, String> params;

        Logged(Req r) {
            method = r.method;
            host = r.host;
            path = r.path;
            params = Collections.unmodifiableMap(new LinkedHashMap<>(r.params));
        }
    }

    public static final String DEMO_USER = "13800138000", DEMO_PASSWORD = "123456";
    public static final String APK_URL = "http://app.vendor.example/download/app.apk";
    private static final String KEY_PASSWORD = "test-key";
    private static final String IMAGE_BASE = "http://center.splash-host.example.com/app/core/preset/image/";
    private static final String FILE_URL = "http://service.example/pixiu/filemanager/file/file?key=";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();          // token → username
    private final Map<String, Stored> files = new ConcurrentHashMap<>();
    private final List<Stored> uploads = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> signs = new ConcurrentHashMap<>();           // processid → key
    private final Map<String, Map<String, String>> terminals = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> entities = new ConcurrentHashMap<>();
    private final List<Map<String, String>> locations = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> festivals = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> festivalImages = new ConcurrentHashMap<>();  // "<id>/top" → PNG
    private final Map<String, String> weChatCodes = new ConcurrentHashMap<>();     // code → openid
    private final Map<String, String> openids = new ConcurrentHashMap<>();         // openid → username
    private final List<Logged> log = Collections.synchronizedList(new ArrayList<>());
    private volatile List<String> preloadUrls = new ArrayList<>();
    private volatile Map<String, String> pageStyle = new LinkedHashMap<>();
    private volatile String version = "1.0.0", versiontype = "0", information = "";
    private volatile byte[] apk;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Front front;

    private BackEnd() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        front = new Front(http.getAddress().getPort());
        addUser(DEMO_USER, DEMO_PASSWORD).realname = "演示用户";
    }

    /** Starts a server on 127.0.0.1 and a free port (see {@link #port()}), with the demo user. */
    public static BackEnd start() throws IOException {
        return new BackEnd();
    }

    /** The port the JVM's proxy settings must name. */
    public int port() {
        return front.port();
    }

    /** Call it when done: the JDK HTTP server's dispatcher thread would keep the JVM running. */
    public void stop() throws IOException {
        front.close();
        http.stop(0);
        pool.shutdownNow();
    }

    /** Sends the JVM's http and https traffic here and trusts the test key ({@link #trustTestKey()}). */
    public BackEnd proxyJvm() {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port()));
        }
        trustTestKey();
        return this;
    }

    /**
     * Makes the JVM trust the test key: sets {@code javax.net.ssl.trustStore}, its password and type
     * (read by OkHttp's default trust manager; call before the first OkHttpClient is built), and
     * installs a matching SSLContext as {@code SSLContext.setDefault} and as the default
     * {@code HttpsURLConnection} socket factory.
     */
    public static void trustTestKey() {
        System.setProperty("javax.net.ssl.trustStore", keyFile().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("test key not usable", e);
        }
    }

    private static File keyFile() {
        return new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/server/test-key.p12");
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile())) {
            ks.load(in, KEY_PASSWORD.toCharArray());
        }
        return ks;
    }

    static SSLContext serverTls() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), KEY_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("test key not usable", e);
        }
    }

    // ---- what a test sets -----------------------------------------------------------------

    /** Adds (or replaces) a user; the returned user's fields may be changed. */
    public User addUser(String username, String password) {
        User user = new User(username, password, String.valueOf(1000 + users.size()));
        users.put(username, user);
        return user;
    }

    /** Signs a user in without the login call; the token is valid until logout. */
    public String issueToken(String username) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, username);
        return token;
    }

    public void setVersion(String version, String versiontype, String information) {
        this.version = version;
        this.versiontype = versiontype;
        this.information = information;
    }

    /** The APK served at {@link #APK_URL}; the version info names it only while one is set. */
    public void setApk(byte[] apk) {
        this.apk = apk;
    }

    public void setPreloadUrls(String... urls) {
        preloadUrls = new ArrayList<>(Arrays.asList(urls));
    }

    /** The page-style map answered as {@code {status:0,data:{<key>:<value>...}}}. */
    public void setPageStyle(Map<String, String> style) {
        pageStyle = new LinkedHashMap<>(style);
    }

    /**
     * Adds a festival entry ({@code showtime} "yyyy-MM-dd" or "0" for the everyday set) with its
     * top and bottom PNGs; null makes a small PNG of one colour.
     */
    public void addFestival(String showtime, String key, byte[] top, byte[] bottom) {
        String id = String.valueOf(festivals.size() + 1);
        festivalImages.put(id + "/top", top != null ? top : png(0xE53935));
        festivalImages.put(id + "/bottom", bottom != null ? bottom : png(0x1E88E5));
        Map<String, String> img = new LinkedHashMap<>();
        img.put("top", IMAGE_BASE + id + "/top.png");
        img.put("bottom", IMAGE_BASE + id + "/bottom.png");
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("showtime", showtime);
        entry.put("key", key);
        entry.put("img", img);
        festivals.add(entry);
    }

    /** Drops every festival entry and its images (festivals reach every later app start). */
    public void clearFestivals() {
        festivals.clear();
        festivalImages.clear();
    }

    /** Plays WeChat: a one-time sign-in code for this openid, as the WeChat app hands the app. */
    public String weChatCode(String openid) {
        String code = UUID.randomUUID().toString().replace("-", "");
        weChatCodes.put(code, openid);
        return code;
    }

    /** Binds a WeChat openid to a user, so that the openid gets a token. */
    public void bindOpenid(String openid, String username) {
        openids.put(openid, username);
    }

    // ---- what a test reads back -----------------------------------------------------------

    public User user(String username) {
        return users.get(username);
    }

    /** The user a token belongs to, or null when it is unknown or revoked. */
    public String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public Stored file(String key) {
        return key == null ? null : files.get(key);
    }

    public List<Stored> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The file key last signed for a process id. */
    public String sign(String processid) {
        return signs.get(processid);
    }

    /** Terminals by deviceToken: their fields, with "username" once bound. */
    public Map<String, Map<String, String>> terminals() {
        return new LinkedHashMap<>(terminals);
    }

    /** Trajectory entities by entity_desc (the user name). */
    public Map<String, Map<String, String>> entities() {
        return new LinkedHashMap<>(entities);
    }

    public List<Map<String, String>> locations() {
        return new ArrayList<>(locations);
    }

    public List<Logged> requests() {
        return new ArrayList<>(log);
    }

    // ---- the calls ------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            log.add(new Logged(r));
            route(r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/app/core/preset/image/")) {
            byte[] png = festivalImages.get(p.substring(23).replaceFirst("\\.png$", ""));
            if (png != null) r.send(200, "image/png", png);
            else r.send(404, "text/plain", "Not Found".getBytes());
            return;
        }
        switch (p) {
            case "/pixiu/ucenter/user/doLoginUseTokenAjax": login(r); break;
            case "/pixiu/ucenter/user/getUserInfoByTokenAjax":
            case "/ucenter/User/getUserInfoByTokenAjax": userInfo(r); break;
            case "/pixiu/ucenter/user/logout": logout(r); break;
            case "/pixiu/ucenter/user/updateHeadImgAjax": headImg(r); break;
            case "/pixiu/ucenter/user/getTokenByOpenidAjax": tokenByOpenid(r); break;
            case "/pixiu/filemanager/file/upload":
            case "/filemanager/file/upload": upload(r); break;
            case "/pixiu/filemanager/file/file":
            case "/filemanager/file/file": serveFile(r); break;
            case "/pixiu/core/process/updateSignAjax": updateSign(r); break;
            case "/core/manage/Trajectory/entityAjax":
            case "/pixiu/core/manage/Trajectory/entityAjax": entity(r); break;
            case "/core/manage/Trajectory/uploadLocationAjax": location(r); break;
            case "/app/core/version/getVersionAjax": version(r); break;
            case "/download/app.apk": apk(r); break;
            case "/app/core/mobile/preloading/getUrlListAjax": r.json(ok(preloadUrls)); break;
            case "/app/core/preset/getpresetlistajax": presets(r); break;
            case "/app/core/terminal/addterminalajax":
            case "/mcenter/core/terminal/addterminalajax": terminal(r, false); break;
            case "/app/core/terminal/updateterminalajax":
            case "/mcenter/core/terminal/updateterminalajax": terminal(r, true); break;
            case "/app/core/style/pagestyleAjax": r.json(ok(pageStyle)); break;
            case "/sns/oauth2/access_token": weChatAccessToken(r); break;
            case "/mango/core/account/getAccountBalanceAjax": balance(r); break;
            default: r.send(404, "text/plain", "Not Found".getBytes());
        }
    }

    private String ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 0);
        m.put("errmsg", "");
        if (data != null) m.put("data", data);
        return gson.toJson(m);
    }

    private String fail(int status, String errmsg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("errmsg", errmsg);
        return gson.toJson(m);
    }

    private User userOf(Req r) {
        String name = userOfToken(r.param("token"));
        return name == null ? null : users.get(name);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private void login(Req r) throws IOException {
        User user = users.get(r.param("username"));
        if (r.param("username").isEmpty() || r.param("password").isEmpty()) {
            r.json(fail(1, "用户名或密码不能为空"));
        } else if (user == null || !user.password.equals(r.param("password"))) {
            r.json(fail(1, "用户名或密码错误"));
        } else {
            r.json(ok(map("username", user.username, "token", issueToken(user.username),
                    "uid", user.uid, "realname", user.realname)));
        }
    }

    private void userInfo(Req r) throws IOException {
        User u = userOf(r);
        if (u == null) r.json(fail(-1, "token无效"));
        else r.json(ok(map("username", u.username, "realname", u.realname, "userimg", u.userimg,
                "upsite", u.upsite, "uid", u.uid, "level", u.level)));
    }

    private void logout(Req r) throws IOException {
        if (tokens.remove(r.param("token")) == null) r.json(fail(-1, "token无效"));
        else r.json(ok(null));
    }

    private void headImg(Req r) throws IOException {
        User u = userOf(r);
        if (u == null) r.json(fail(-1, "token无效"));
        else if (file(r.param("key")) == null) r.json(fail(1, "文件不存在"));
        else {
            u.userimg = r.param("key");
            r.json(ok(null));
        }
    }

    private void tokenByOpenid(Req r) throws IOException {
        String username = openids.get(r.param("openid"));
        r.json(ok(map("token", username == null ? "" : issueToken(username))));
    }

    private void upload(Req r) throws IOException {
        Req.Part part = r.files.containsKey("imgFile") ? r.files.get("imgFile") : r.files.get("file");
        if (part == null) {
            r.json(fail(1, "没有上传文件"));
            return;
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        String name = part.fileName;
        String type = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Stored s = new Stored(key, name, type, realType(part), time, part.bytes);
        files.put(key, s);
        uploads.add(s);
        r.json(ok(map("name", s.name, "type", s.type, "realtype", s.realtype, "size", s.bytes.length,
                "key", key, "time", time, "url", FILE_URL + key)));
    }

    /** The content type the bytes show (PNG, JPEG, GIF), else the one the client sent. */
    private static String realType(Req.Part part) {
        byte[] b = part.bytes;
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return part.contentType;
    }

    private void serveFile(Req r) throws IOException {
        Stored s = file(r.param("key"));
        if (s == null) r.send(404, "text/plain", "Not Found".getBytes());
        else r.send(200, s.realtype, s.bytes);
    }

    private void updateSign(Req r) throws IOException {
        if (userOf(r) == null) r.json(fail(-1, "token无效"));
        else if (r.param("processid").isEmpty()) r.json(fail(1, "processid为空"));
        else if (file(r.param("sign")) == null) r.json(fail(1, "签名文件不存在"));
        else {
            signs.put(r.param("processid"), r.param("sign"));
            r.json(ok(null));
        }
    }

    private void entity(Req r) throws IOException {
        if (userOf(r) == null) r.json(fail(-1, "token无效"));
        else if (r.param("entity_desc").isEmpty()) r.json(fail(1, "entity_desc为空"));
        else {
            entities.put(r.param("entity_desc"), new LinkedHashMap<>(r.params));
            r.json(ok(null));
        }
    }

    private void location(Req r) throws IOException {
        locations.add(new LinkedHashMap<>(r.params));
        r.json(ok(null));
    }

    private void version(Req r) throws IOException {
        if (!"PIXIU".equalsIgnoreCase(r.param("app"))) {
            r.json(fail(1, "未知应用"));
            return;
        }
        r.json(ok(map("version", version, "versiontype", versiontype, "information", information,
                "url", apk == null ? "" : APK_URL)));
    }

    /** The APK with {@code Range: bytes=from-to} (206 and Content-Range; a "to" past the end is cut). */
    private void apk(Req r) throws IOException {
        byte[] data = apk;
        if (data == null) {
            r.send(404, "text/plain", "Not Found".getBytes());
            return;
        }
        String type = "application/vnd.android.package-archive";
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = r.ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            r.send(200, type, data);
            return;
        }
        long n = data.length, from, to;
        if (m.group(1).isEmpty()) {
            from = Math.max(0, n - Long.parseLong(m.group(2)));
            to = n - 1;
        } else {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? n - 1 : Math.min(Long.parseLong(m.group(2)), n - 1);
        }
        if (from >= n || from > to) {
            r.ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
            r.send(416, type, new byte[0]);
            return;
        }
        r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
        r.send(206, type, Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    private void presets(Req r) throws IOException {
        if (!"PIXIU".equalsIgnoreCase(r.param("app"))) r.json(fail(1, "未知应用"));
        else r.json(ok(new ArrayList<>(festivals)));
    }

    private void terminal(Req r, boolean bind) throws IOException {
        String device = r.param("deviceToken");
        if (device.isEmpty()) {
            r.json(fail(1, "deviceToken为空"));
        } else if (bind && r.param("username").isEmpty()) {
            r.json(fail(1, "username为空"));
        } else {
            terminals.computeIfAbsent(device, d -> new ConcurrentHashMap<>()).putAll(r.params);
            r.json(ok(null));
        }
    }

    private void weChatAccessToken(Req r) throws IOException {
        String openid = "api.weixin.qq.com".equals(r.host) ? weChatCodes.remove(r.param("code")) : null;
        if (openid == null) {
            r.json(gson.toJson(map("errcode", 40029, "errmsg", "invalid code")));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        r.json(gson.toJson(map("access_token", token, "expires_in", 7200, "refresh_token", token + "r",
                "openid", openid, "scope", "snsapi_userinfo", "unionid", "u" + openid)));
    }

    private void balance(Req r) throws IOException {
        User u = userOf(r);
        if (u == null) r.json(fail(-1, "token无效"));
        else r.json(ok(new ArrayList<>(Collections.singletonList(map("balance", u.balance)))));
    }

    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(72, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
