/*
 * Stand-in for the court platform (the app's server side, which can't be had). A small working
 * server on 127.0.0.1: HTTP (the JDK's HttpServer) for every call the app makes, a socket.io server
 * (CourtSocket) that relays messages and carries the court's control messages, and the speech
 * recognition WebSocket (CourtVoice). Its data starts from stubs/server/data.json.
 *
 * Start it by hand (ports from src/main/assets/zennotec.properties):
 *   mvn -B -q test-compile exec:java -Dexec.mainClass=standin.court.CourtServer -Dexec.classpathScope=test
 * From a test: CourtServer s = CourtServer.startOnFreePorts(); s.applySettings(); ... s.stop();
 */
package standin.court;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zennotec.basic.AESOperator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class CourtServer {

    /** The data file used when none is given (relative to the project root). */
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    /** The app's settings file, whose addresses main() listens on. */
    public static final String SETTINGS = "src/main/assets/zennotec.properties";
    /** The upgrade file /download/... serves: the app's package as the build links it (aapt.sh). */
    public static final String APK = "target/resources.ap_";

    /** One request as received: method, path, raw query, decoded parameters, body as text. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> params;
        public final String body;
        public final Map<String, String> headers;

        Request(String method, String path, String query, Map<String, String> params, String body,
                Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = params;
            this.body = body;
            this.headers = headers;
        }

        /** A parameter from the query string or the form body. */
        public String param(String name) {
            return params.get(name);
        }

        /** The body parsed as JSON, or null. */
        public JSONObject json() {
            try {
                return JSON.parseObject(body);
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** A failure a test asked for: every request whose path starts with prefix gets this answer. */
    private static final class Fault {
        final String prefix;
        final int status;
        final String body;

        Fault(String prefix, int status, String body) {
            this.prefix = prefix;
            this.status = status;
            this.body = body;
        }
    }

    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final JSONObject data;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> hearings = new ArrayList<>();
    private final List<JSONObject> materials = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Issued token to the account it belongs to ("" for a client token). */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> redis = new LinkedHashMap<>();
    private final List<String> loggedOut = new CopyOnWriteArrayList<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Fault> faults = new CopyOnWriteArrayList<>();
    private volatile JSONObject lastRecordData;
    private volatile JSONArray lastHotWords;
    private volatile String version;
    private volatile Long clock;
    private volatile CountDownLatch uploadHold;
    private int fileSeq = 0;

    private HttpServer http;
    private ExecutorService httpThreads;
    private CourtSocket socket;
    private CourtVoice voice;

    /** A server holding the data of the given file (not yet listening). */
    public CourtServer(String dataFile) {
        data = JSON.parseObject(new String(readFile(new File(dataFile)), StandardCharsets.UTF_8));
        for (Object u : data.getJSONArray("users")) {
            users.add((JSONObject) u);
        }
        for (Object h : data.getJSONArray("hearings")) {
            hearings.add((JSONObject) h);
        }
        version = data.getJSONObject("upgrade").getString("version");
    }

    // ---------------------------------------------------------------- start and stop

    /** Starts the three servers on the given ports (HTTP 0 takes a free port). */
    public static CourtServer start(int httpPort, int socketPort, int voicePort) {
        return start(DEFAULT_DATA, httpPort, socketPort, voicePort);
    }

    public static CourtServer start(String dataFile, int httpPort, int socketPort, int voicePort) {
        CourtServer server = new CourtServer(dataFile);
        server.listen(httpPort, socketPort, voicePort);
        return server;
    }

    /** Starts on ports found free now (for tests). */
    public static CourtServer startOnFreePorts() { return start(freePort(), freePort(), freePort()); }

    private void listen(int httpPort, int socketPort, int voicePort) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        } catch (IOException e) {
            throw new IllegalStateException("HTTP port " + httpPort + " is taken", e);
        }
        httpThreads = Executors.newCachedThreadPool();
        http.setExecutor(httpThreads);
        http.createContext("/", this::handle);
        http.start();
        // The data file's materials are stored once the address their download URL names is known.
        JSONArray initial = data.getJSONArray("materials");
        for (int i = 0; initial != null && i < initial.size(); i++) {
            JSONObject m = initial.getJSONObject(i);
            addMaterial(m.getString("reserveId"), m.getString("memberId"), m.getIntValue("ascription"),
                    m.getString("name"), null, m.getString("text").getBytes(StandardCharsets.UTF_8));
        }
        socket = new CourtSocket(socketPort);
        socket.start();
        voice = new CourtVoice(voicePort);
        voice.start();
        say("listening: http " + httpPort() + ", socket.io " + socketPort() + ", voice " + voicePort());
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            httpThreads.shutdownNow();
        }
        if (socket != null) {
            socket.stop();
        }
        if (voice != null) {
            try {
                voice.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int socketPort() { return socket.port(); }
    public int voicePort() { return voice.getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + httpPort(); }

    /** The app's settings, as system properties, pointing at this instance's ports. */
    public Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("app.server", baseUrl());
        s.put("app.android.url", baseUrl());
        s.put("app.android.socket", "http://127.0.0.1:" + socketPort() + "/?user=account");
        s.put("app.voice", "ws://127.0.0.1:" + voicePort() + "/asr");
        s.put("app.voice.check", baseUrl() + "/voice/check");
        s.put("app.voice.active", baseUrl() + "/voice/active");
        s.put("app.voice.hotwords", baseUrl() + "/voice/hotwords");
        s.put("reserveType", "1");
        s.put("app.yysb", "1");
        return s;
    }

    public void applySettings() {
        for (Map.Entry<String, String> e : settings().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    /** Starts on the ports of the app's settings file and runs until killed. args[0]: data file. */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            p.load(in);
        }
        CourtServer server = start(args.length > 0 ? args[0] : DEFAULT_DATA,
                URI.create(p.getProperty("app.server", "http://127.0.0.1:8090")).getPort(),
                URI.create(p.getProperty("app.android.socket", "http://127.0.0.1:8091")).getPort(),
                URI.create(p.getProperty("app.voice", "ws://127.0.0.1:8092")).getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        say("court platform stand-in running; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            s.setReuseAddress(true);
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void say(String line) { System.out.println("[court stand-in] " + line); }

    // ---------------------------------------------------------------- what tests call

    /** The last SMS code generated for this plain phone, or null. */
    public synchronized String lastCode(String phone) { return codes.get(phone); }
    public List<Request> requests() { return new ArrayList<>(requests); }

    /** Requests with this method and path, oldest first. */
    public List<Request> requests(String method, String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.method.equalsIgnoreCase(method) && r.path.equals(path)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The latest request with this method and path, or null. */
    public Request lastRequest(String method, String path) {
        List<Request> list = requests(method, path);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void clearLog() {
        requests.clear();
        socket.clear();
    }

    /** Every request whose path starts with pathPrefix gets this status and body until clearFaults(). */
    public void fail(String pathPrefix, int status, String jsonBody) {
        faults.add(new Fault(pathPrefix, status, jsonBody));
    }

    public void clearFaults() { faults.clear(); }

    /**
     * Until releaseUploads(), the body of an upload (POST /ots/api/v1/files) is not read, as over
     * a slow line: the app shows it in progress, as far as the line buffers (some 4 MB here), and
     * can give it up. An upload larger than that, given up by then, arrives short and is not
     * stored.
     */
    public void holdUploads() { uploadHold = new CountDownLatch(1); }

    public void releaseUploads() {
        CountDownLatch hold = uploadHold;
        uploadHold = null;
        if (hold != null) {
            hold.countDown();
        }
    }
    /** The version the upgrade check answers. */
    public void setVersion(String version) { this.version = version; }
    /** Forgets every issued token: the next call with one is answered with code 401 in the body. */
    public synchronized void revokeTokens() { tokens.clear(); }
    /** Fixes the server's clock at this epoch millisecond (null: the real clock). */
    public void setClock(Long epochMillis) { clock = epochMillis; }
    /** The status the socket.io server acknowledges each message with ("OK"); null sends no acknowledgement. */
    public void setAckStatus(String status) { socket.setAckStatus(status); }
    /** Messages the app emitted through socket.io (JSON strings), oldest first. */
    public List<String> receivedMessages() { return socket.received(); }
    /** Every message the socket.io server pushed (relayed and court messages). */
    public List<String> sentMessages() { return socket.sent(); }
    /** Accounts (the connections' "user" parameter) now connected to socket.io. */
    public List<String> connectedUsers() { return socket.connectedUsers(); }
    /** Text frames the recognition socket received (binary chunks as "<audio N bytes>"). */
    public List<String> voiceFrames() { return voice.frames(); }
    /** Phrases the recognition socket answered, oldest first. */
    public List<String> voicePhrases() { return voice.phrases(); }
    public List<String> loggedOutAccounts() { return new ArrayList<>(loggedOut); }
    public JSONObject lastRecordData() { return lastRecordData; }
    public JSONArray lastHotWords() { return lastHotWords; }

    /** The court side sends a control message to the plain phones of the hearing's participants. */
    public String sendToHearing(String reserveId, String type, Map<String, Object> data) {
        JSONObject hearing;
        List<String> to = new ArrayList<>();
        synchronized (this) {
            hearing = hearing(reserveId);
            if (hearing == null) {
                throw new IllegalArgumentException("no hearing " + reserveId);
            }
            for (Object p : hearing.getJSONArray("participants")) {
                to.add(((JSONObject) p).getString("phone"));
            }
            Integer status = statusAfter(type);
            if (status != null) {
                hearing.put("status", status);
            }
        }
        JSONObject d = data == null ? new JSONObject(true) : new JSONObject(new LinkedHashMap<>(data));
        if (!d.containsKey("reserveId")) {
            d.put("reserveId", reserveId);
        }
        return socket.send(to, type, d);
    }

    /** The court side sends a message to the given plain accounts (e.g. ACCOUNT_REPEATED_LOGIN). */
    public String sendToAccounts(List<String> accounts, String type, Map<String, Object> data) {
        return socket.send(accounts, type, data);
    }

    private static Integer statusAfter(String type) {
        switch (type) {
            case "START":
            case "RESUME":
                return 2;
            case "PAUSE":
                return 5;
            case "END":
                return 3;
            default:
                return null;
        }
    }

    /** The hearing as held (plain values, the data file's form), or null. */
    public synchronized JSONObject hearing(String reserveId) {
        for (JSONObject h : hearings) {
            if (h.getString("reserveId").equals(reserveId)) {
                return h;
            }
        }
        return null;
    }

    public synchronized void setHearingStatus(String reserveId, int status) {
        hearing(reserveId).put("status", status);
    }

    /** The user with this plain phone (phone, password, name, idcard), or null. */
    public synchronized JSONObject user(String phone) {
        for (JSONObject u : users) {
            if (u.getString("phone").equals(phone)) {
                return u;
            }
        }
        return null;
    }

    /** Materials of a hearing and group, in the form the app lists them. */
    public synchronized List<JSONObject> materials(String reserveId, int ascription) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : materials) {
            if (m.getString("groupId").equals(reserveId) && m.getIntValue("ascription") == ascription) {
                out.add(m);
            }
        }
        return out;
    }

    /** The stored bytes of a material, by its wjbs. */
    public synchronized byte[] fileBytes(String wjbs) { return files.get(wjbs); }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = readBody(ex);
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = new LinkedHashMap<>();
            parseQuery(query, params);
            Multipart multipart = Multipart.parse(contentType, raw);
            String bodyText;
            if (multipart != null) {
                StringBuilder b = new StringBuilder("multipart ").append(JSON.toJSONString(multipart.fields));
                for (Multipart.FilePart f : multipart.files.values()) {
                    b.append(" file ").append(f.field).append('=').append(f.fileName).append(" (").append(f.bytes.length).append(" bytes)");
                }
                bodyText = b.toString();
                params.putAll(multipart.fields);
            } else {
                bodyText = new String(raw, StandardCharsets.UTF_8);
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(bodyText, params);
                }
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h : new String[] {"Authorization", "Content-Type", "User-Agent"}) {
                if (ex.getRequestHeaders().getFirst(h) != null) {
                    headers.put(h, ex.getRequestHeaders().getFirst(h));
                }
            }
            Request r = new Request(ex.getRequestMethod(), path, query, params, bodyText, headers);
            requests.add(r);
            say(r.toString().length() > 400 ? r.toString().substring(0, 400) + "..." : r.toString());
            for (Fault f : faults) {
                if (path.startsWith(f.prefix)) {
                    send(ex, f.status, "application/json;charset=UTF-8", f.body.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            route(ex, r, multipart);
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, result(500, "服务器内部错误: " + e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Request r, Multipart multipart) throws IOException {
        String m = r.method;
        String p = r.path;
        // Calls that need no bearer token.
        if (m.equals("POST") && p.equals("/auth/oauth/token")) {
            token(ex, r);
            return;
        } else if (m.equals("GET") && p.startsWith("/files/")) {
            download(ex, p);
            return;
        } else if (m.equals("GET") && p.startsWith("/download/")) {
            apk(ex);
            return;
        } else if (m.equals("GET") && p.equals("/record")) {
            record(ex, r);
            return;
        } else if (p.startsWith("/voice/")) {
            voiceLicence(ex, r);
            return;
        } else if (p.startsWith("/standin/")) {
            standin(ex, r);
            return;
        }
        if (!authorised(ex, r)) {
            // The app reads a refused token from the body's code (FindPwdOne, RegistOne, FindPwdTwo).
            json(ex, 200, result(401, "未授权，请重新获取token"));
            return;
        }
        JSONObject answer;
        if (m.equals("GET") && p.startsWith("/upgrade/api/v1/version/")) {
            answer = version();
        } else if (m.equals("POST") && p.equals("/user/api/v1/users/actions/logout")) {
            answer = logout(r);
        } else if (m.equals("GET") && p.equals("/ots/api/v1/configuration")) {
            answer = configuration();
        } else if (m.equals("GET") && p.equals("/user/api/v1/users")) {
            answer = userByPassword(r);
        } else if (m.equals("GET") && p.startsWith("/ots/api/v1/user/")) {
            answer = userByNumber(decode(p.substring("/ots/api/v1/user/".length())));
        } else if (m.equals("POST") && p.equals("/user/api/v1/redis/userInfo")) {
            answer = redis(r);
        } else if (m.equals("GET") && p.equals("/ots/api/v1/serverZeroTime")) {
            JSONObject d = new JSONObject();
            d.put("serverTime", zeroTime());
            answer = ok(d);
        } else if (m.equals("GET") && p.equals("/ots/api/v2/meetings")) {
            answer = meetings(r);
        } else if (m.equals("GET") && p.equals("/user/api/v1/users/actions/check")) {
            answer = checkAccount(r);
        } else if (m.equals("GET") && p.equals("/verification-code/api/v1/verification-codes")) {
            answer = sendCode(r);
        } else if (m.equals("POST") && p.equals("/verification-code/api/v1/verification-codes/actions/check")) {
            answer = checkCode(r);
        } else if (m.equals("POST") && p.equals("/user/api/v1/users")) {
            answer = register(r);
        } else if (m.equals("PUT") && p.equals("/user/api/v1/users")) {
            answer = changePassword(r);
        } else if (m.equals("GET") && p.equals("/ots/api/v2/meeting/detail/virtualNumber")) {
            answer = detail(r);
        } else if (m.equals("GET") && p.equals("/ots/api/v1/discipline")) {
            JSONArray texts = new JSONArray();
            for (Object t : data.getJSONArray("discipline")) {
                JSONObject o = new JSONObject();
                o.put("text", t);
                texts.add(o);
            }
            answer = ok(texts);
        } else if (m.equals("POST") && p.equals("/ots/api/v1/getFiles")) {
            answer = fileList(r);
        } else if (m.equals("POST") && p.equals("/ots/api/v1/files")) {
            answer = upload(r, multipart);
        } else {
            json(ex, 404, result(404, "没有这个接口: " + m + " " + p));
            return;
        }
        json(ex, 200, answer);
    }

    private synchronized boolean authorised(HttpExchange ex, Request r) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = null;
        if (auth != null && auth.toLowerCase().startsWith("bearer ")) {
            token = auth.substring(7).trim();
        } else if (r.param("access_token") != null) {
            token = r.param("access_token");
        }
        return token != null && tokens.containsKey(token);
    }

    // ---- OAuth

    private void token(HttpExchange ex, Request r) throws IOException {
        JSONObject client = data.getJSONObject("client");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (client.getString("id") + ":" + client.getString("secret")).getBytes(StandardCharsets.UTF_8));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.trim().equals(expected)) {
            json(ex, 401, result(401, "客户端认证失败"));
            return;
        }
        String grant = r.param("grant_type");
        String account;
        if ("client_credentials".equals(grant)) {
            account = "";
        } else if ("password".equals(grant)) {
            String loginType = r.param("loginType");
            String username = decrypt(r.param("username"));
            if ("accountLogin".equals(loginType)) {
                JSONObject u = user(username == null ? "" : username);
                String password = decrypt(r.param("password"));
                if (u == null || !u.getString("password").equals(password)) {
                    json(ex, 400, result(400, "用户名或密码错误"));
                    return;
                }
                account = username;
            } else if ("virtualNumberLogin".equals(loginType)) {
                JSONObject p = participantByNumber(username == null ? "" : username);
                if (p == null) {
                    json(ex, 400, result(400, "虚拟号码不存在"));
                    return;
                }
                account = p.getString("phone");
            } else {
                json(ex, 400, result(400, "不支持的登录方式: " + loginType));
                return;
            }
        } else {
            json(ex, 400, result(400, "不支持的授权类型: " + grant));
            return;
        }
        // An issued token stays valid here until revokeTokens clears the map, whatever the
        // expires_in of 43199 seconds below announces, unlike an OAuth 2.0 server, where an access
        // token lapses once its expires_in has passed.
        String token = randomToken();
        synchronized (this) {
            tokens.put(token, account);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("access_token", token);
        answer.put("token_type", "bearer");
        answer.put("expires_in", 43199);
        answer.put("scope", r.param("scope"));
        json(ex, 200, answer);
    }

    // ---- start-up chain

    private JSONObject version() {
        JSONObject d = new JSONObject(true);
        d.put("latestVersion", version);
        d.put("updateURL", baseUrl() + "/download/yhy-" + version + ".apk");
        d.put("updatePackageURL", baseUrl() + "/download/yhy-" + version + ".apk");
        d.put("updateTime", data.getJSONObject("upgrade").getString("updateTime"));
        d.put("description", data.getJSONObject("upgrade").getString("description"));
        return ok(d);
    }

    private JSONObject logout(Request r) {
        String account = decrypt(r.param("account"));
        if (account == null) {
            return result(400, "账号无效");
        }
        loggedOut.add(account);
        return result(200, "注销成功");
    }

    private JSONObject configuration() {
        JSONObject d = new JSONObject(true);
        d.putAll(data.getJSONObject("configuration"));
        for (String key : new String[] {"AsrAppId", "AsrLicenseId", "AsrPriKey", "AsrPubKey"}) {
            d.put(key, encrypt(d.getString(key)));
        }
        d.put("voiceServerUrl", "127.0.0.1");
        d.put("voiceServerPort", Integer.toString(voicePort()));
        return ok(d);
    }

    // ---- users

    private JSONObject userByPassword(Request r) {
        String phone = decrypt(r.param("phone"));
        String password = decrypt(r.param("password"));
        JSONObject u = phone == null ? null : user(phone);
        if (u == null || !u.getString("password").equals(password)) {
            return result(400, "用户名或密码错误");
        }
        JSONObject d = new JSONObject(true);
        d.put("phone", u.getString("phone"));
        d.put("name", u.getString("name"));
        d.put("idcard", u.getString("idcard"));
        d.put("mark", encrypt(u.getString("phone")));
        return ok(d);
    }

    private JSONObject userByNumber(String number) {
        JSONObject p = participantByNumber(number);
        if (p == null) {
            return result(9, "虚拟号码" + number + "不存在");
        }
        JSONObject d = new JSONObject(true);
        d.put("phone", encrypt(p.getString("phone")));
        d.put("name", encrypt(p.getString("name")));
        d.put("virtualNumber", number);
        return ok(d);
    }

    private JSONObject redis(Request r) {
        JSONObject body = r.json();
        if (body == null || body.getString("account") == null) {
            return result(400, "参数错误");
        }
        synchronized (this) {
            redis.put(body.getString("account"), body.getString("virtualNumber"));
        }
        return result(200, "缓存成功");
    }

    private JSONObject checkAccount(Request r) {
        String phone = decrypt(r.param("account"));
        JSONObject d = new JSONObject(true);
        if (phone == null || !PHONE.matcher(phone).matches()) {
            d.put("status", 3);
            d.put("description", "手机号码格式不正确");
        } else if (user(phone) != null) {
            d.put("status", 2);
            d.put("description", "该手机号已注册");
        } else {
            d.put("status", 1);
            d.put("description", "该手机号未注册");
        }
        return ok(d);
    }

    private JSONObject sendCode(Request r) {
        String phone = decrypt(r.param("phone"));
        if (phone == null || !PHONE.matcher(phone).matches()) {
            return result(400, "手机号码格式不正确");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        synchronized (this) {
            codes.put(phone, code);
        }
        say("SMS to " + phone + ": 验证码 " + code);
        return result(200, "验证码已发送");
    }

    private JSONObject checkCode(Request r) {
        String phone = decrypt(r.param("phone"));
        JSONObject body = r.json();
        if (phone == null && body != null) {
            phone = body.getString("phone");
        }
        String code = body == null ? null : body.getString("verificationCode");
        String expected = phone == null ? null : lastCode(phone);
        JSONObject d = new JSONObject();
        d.put("checkResult", expected != null && expected.equals(code) ? 1 : 2);
        return ok(d);
    }

    private JSONObject register(Request r) {
        JSONObject body = r.json();
        String phone = body == null ? null : decrypt(body.getString("phone"));
        String password = body == null ? null : decrypt(body.getString("password"));
        if (phone == null || !PHONE.matcher(phone).matches() || password == null || password.isEmpty()) {
            return result(400, "参数错误");
        }
        String name = body.getString("name");
        String plainName = decrypt(name);
        synchronized (this) {
            if (user(phone) != null) {
                return result(400, "该手机号已注册");
            }
            JSONObject u = new JSONObject(true);
            u.put("phone", phone);
            u.put("password", password);
            u.put("name", plainName != null ? plainName : name == null ? "" : name);
            u.put("idcard", body.getString("idcard") == null ? "" : body.getString("idcard"));
            users.add(u);
        }
        return result(200, "注册成功");
    }

    private JSONObject changePassword(Request r) {
        JSONObject body = r.json();
        String phone = body == null ? null : decrypt(body.getString("phone"));
        String password = body == null ? null : decrypt(body.getString("password"));
        if (password == null || password.isEmpty()) {
            return result(400, "参数错误");
        }
        synchronized (this) {
            JSONObject u = phone == null ? null : user(phone);
            if (u == null) {
                return result(404, "用户不存在");
            }
            u.put("password", password);
        }
        return result(200, "修改成功");
    }

    // ---- hearings

    private synchronized JSONObject participantByNumber(String number) {
        for (JSONObject h : hearings) {
            for (Object o : h.getJSONArray("participants")) {
                JSONObject p = (JSONObject) o;
                if (p.getString("virtualNumber").equals(number)) {
                    return p;
                }
            }
        }
        return null;
    }

    private synchronized JSONObject meetings(Request r) {
        String phone = decrypt(r.param("mark"));
        if (phone == null) {
            return result(400, "账号无效");
        }
        long from = parseLong(r.param("startTime"), Long.MIN_VALUE);
        long to = parseLong(r.param("endTime"), Long.MAX_VALUE);
        JSONArray list = new JSONArray();
        for (JSONObject h : hearings) {
            long start = startTime(h);
            if (start < from || start > to) {
                continue;
            }
            for (Object o : h.getJSONArray("participants")) {
                if (((JSONObject) o).getString("phone").equals(phone)) {
                    list.add(forApp(h));
                    break;
                }
            }
        }
        JSONObject d = new JSONObject();
        d.put("reserveList", list);
        return ok(d);
    }

    private synchronized JSONObject detail(Request r) {
        String number = r.param("virtualNumber");
        for (JSONObject h : hearings) {
            for (Object o : h.getJSONArray("participants")) {
                if (((JSONObject) o).getString("virtualNumber").equals(number)) {
                    JSONArray list = new JSONArray();
                    list.add(forApp(h));
                    JSONObject d = new JSONObject();
                    d.put("reserveList", list);
                    return ok(d);
                }
            }
        }
        return result(404, "未找到虚拟号码" + number + "对应的庭审");
    }

    /** The hearing as the app reads it: phones and names encrypted, times in epoch ms. */
    private JSONObject forApp(JSONObject h) {
        String reserveId = h.getString("reserveId");
        JSONObject m = new JSONObject(true);
        m.put("reserveId", reserveId);
        m.put("name", h.getString("name"));
        m.put("content", h.getString("content"));
        m.put("status", h.getIntValue("status"));
        m.put("startTime", startTime(h));
        m.put("endTime", startTime(h) + h.getLongValue("minutes") * 60000L);
        m.put("series", 2);
        m.put("reservePattern", 2);
        m.put("source", "");
        m.put("ainemoMeta", h.getJSONObject("ainemoMeta"));
        m.put("devices", h.getJSONArray("devices"));
        JSONArray participants = new JSONArray();
        int order = 1;
        for (Object o : h.getJSONArray("participants")) {
            JSONObject p = (JSONObject) o;
            JSONObject a = new JSONObject(true);
            a.put("id", p.getString("id"));
            a.put("reserveId", reserveId);
            a.put("phone", encrypt(p.getString("phone")));
            a.put("name", encrypt(p.getString("name")));
            a.put("title", p.getString("title"));
            a.put("titleGroup", p.getIntValue("titleGroup"));
            a.put("mark", p.getString("phone"));
            a.put("participantOrder", Integer.toString(order++));
            JSONObject meta = new JSONObject(true);
            meta.put("VirtualNumber", p.getString("virtualNumber"));
            meta.put("displayName", p.getString("title") + " " + p.getString("name"));
            a.put("participantMetaList", meta);
            participants.add(a);
        }
        m.put("participants", participants);
        JSONArray clerks = new JSONArray();
        for (Object o : h.getJSONArray("clerks")) {
            JSONObject c = (JSONObject) o;
            JSONObject a = new JSONObject(true);
            a.put("juryId", c.getString("id"));
            a.put("juryReserveId", reserveId);
            a.put("juryTitle", c.getString("title"));
            a.put("juryMark", encrypt(c.getString("phone")));
            a.put("juryName", c.getString("name"));
            clerks.add(a);
        }
        m.put("clerk", clerks);
        return m;
    }

    /** Today 00:00 by this server's clock. */
    public long zeroTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(clock != null ? clock : System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A hearing's start: "day" days after today plus "time" (HH:mm). */
    private long startTime(JSONObject h) {
        String[] hm = h.getString("time").split(":");
        return zeroTime() + h.getIntValue("day") * DAY
                + (Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1])) * 60000L;
    }

    // ---- materials

    private synchronized JSONObject fileList(Request r) {
        String groupId = r.param("groupId");
        if (groupId == null || hearing(groupId) == null) {
            return result(404, "庭审不存在");
        }
        JSONArray list = new JSONArray();
        list.addAll(materials(groupId, (int) parseLong(r.param("ascription"), 0)));
        return ok(list);
    }

    private JSONObject upload(Request r, Multipart multipart) {
        if (multipart == null || multipart.files.get("fileName") == null) {
            return result(400, "缺少上传文件");
        }
        Multipart.FilePart file = multipart.files.get("fileName");
        String groupId = r.param("groupId");
        String memberId = r.param("memberId");
        String name = r.param("name") != null ? r.param("name") : file.fileName;
        JSONObject material;
        List<String> to = new ArrayList<>();
        synchronized (this) {
            JSONObject hearing = groupId == null ? null : hearing(groupId);
            if (hearing == null) {
                return result(404, "庭审不存在");
            }
            boolean member = false;
            for (Object o : hearing.getJSONArray("participants")) {
                JSONObject p = (JSONObject) o;
                if (p.getString("id").equals(memberId)) {
                    member = true;
                }
                to.add(p.getString("phone"));
            }
            if (!member) {
                return result(403, "不是本庭审的参与人");
            }
            material = addMaterial(groupId, memberId, (int) parseLong(r.param("ascription"), 0), name,
                    r.param("uploadFileId"), file.bytes);
            if (r.param("suffix") != null) {
                material.put("suffix", r.param("suffix"));
            }
        }
        Map<String, Object> push = new LinkedHashMap<>(material);
        push.put("name", urlEncode(name).replace("+", "%20")); // the app URL-decodes it
        socket.send(new ArrayList<>(new LinkedHashSet<>(to)), "NEW_FILE_UPLOAD", push);
        JSONObject answer = result(200, "上传成功");
        answer.put("data", material);
        return answer;
    }

    private synchronized JSONObject addMaterial(String groupId, String memberId, int ascription, String name,
                                                String uploadFileId, byte[] bytes) {
        String wjbs = "W" + String.format("%06d", ++fileSeq);
        JSONObject m = new JSONObject(true);
        m.put("uploadFileId", uploadFileId != null ? uploadFileId : wjbs);
        m.put("wjbs", wjbs);
        m.put("name", name);
        m.put("suffix", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        m.put("size", bytes.length);
        m.put("ascription", ascription);
        m.put("status", "approving");
        m.put("process", "finished");
        m.put("originalFileUrl", baseUrl() + "/files/" + wjbs + "/" + urlEncode(name).replace("+", "%20"));
        m.put("time", clock != null ? clock : System.currentTimeMillis());
        m.put("memberId", memberId);
        m.put("groupId", groupId);
        materials.add(m);
        files.put(wjbs, bytes);
        return m;
    }

    private void download(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        byte[] bytes = parts.length > 2 ? fileBytes(parts[2]) : null;
        if (bytes == null) {
            json(ex, 404, result(404, "文件不存在"));
            return;
        }
        send(ex, 200, "application/octet-stream", bytes);
    }

    private void apk(HttpExchange ex) throws IOException {
        // The package the build links from the app's own files (manifest, resources, assets): an
        // APK-shaped file that Android's parser reads as com.zennotec.yhy.ts. It is not signed.
        File apk = new File(APK);
        if (!apk.isFile()) {
            json(ex, 404, result(404, "安装包不存在，请先构建（" + APK + "）"));
            return;
        }
        send(ex, 200, "application/vnd.android.package-archive", readFile(apk));
    }

    // ---- record page

    private void record(HttpExchange ex, Request r) throws IOException {
        JSONObject recordData = null;
        String raw = r.param("data");
        if (raw != null) {
            try {
                recordData = JSON.parseObject(new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                recordData = null;
            }
        }
        lastRecordData = recordData;
        String token = r.param("access_token");
        boolean known;
        synchronized (this) {
            known = token != null && tokens.containsKey(token);
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>庭审笔录</title></head><body>");
        if (!known) {
            html.append("<h1>未授权</h1></body></html>");
            send(ex, 401, "text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject group = recordData == null ? null : recordData.getJSONObject("group");
        JSONObject hearing = group == null ? null : hearing(group.getString("id"));
        if (hearing == null) {
            html.append("<h1>笔录不存在</h1></body></html>");
            send(ex, 404, "text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        html.append("<h1 id=\"name\">").append(escape(hearing.getString("name"))).append("</h1>");
        html.append("<p id=\"content\">").append(escape(hearing.getString("content"))).append("</p>");
        html.append("<p id=\"member\">当前用户：").append(escape(recordData.getString("currentMemberId"))).append("</p><ul>");
        JSONArray members = recordData.getJSONArray("members");
        for (int i = 0; members != null && i < members.size(); i++) {
            JSONObject mem = members.getJSONObject(i);
            html.append("<li>").append(escape(mem.getString("title"))).append(' ').append(escape(mem.getString("name"))).append("</li>");
        }
        html.append("</ul><p>笔录内容由书记员记录（模拟）。</p></body></html>");
        send(ex, 200, "text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- voice licence

    /** The speech licence server's stand-in: it always refuses, so no check or activation succeeds. */
    private void voiceLicence(HttpExchange ex, Request r) throws IOException {
        JSONObject body = r.json();
        JSONObject answer = new JSONObject(true);
        if (r.path.equals("/voice/check")) {
            answer.put("active", false);
        } else if (r.path.equals("/voice/active")) {
            answer.put("success", false);
            answer.put("msg", "激活失败，授权数量不足");
        } else if (r.path.equals("/voice/hotwords")) {
            lastHotWords = body == null ? null : body.getJSONArray("words");
            answer.put("success", body != null);
        } else {
            json(ex, 404, result(404, "没有这个接口"));
            return;
        }
        json(ex, 200, answer);
    }

    // ---- the court side's own calls

    private void standin(HttpExchange ex, Request r) throws IOException {
        if (r.method.equals("POST") && r.path.equals("/standin/court/send")) {
            JSONObject body = r.json();
            if (body == null || body.getString("type") == null) {
                json(ex, 400, result(400, "需要 {\"reserveId\"|\"toAccounts\", \"type\", \"data\"}"));
                return;
            }
            JSONObject d = body.getJSONObject("data");
            String sent;
            try {
                if (body.getJSONArray("toAccounts") != null) {
                    sent = sendToAccounts(body.getJSONArray("toAccounts").toJavaList(String.class), body.getString("type"), d);
                } else {
                    sent = sendToHearing(body.getString("reserveId"), body.getString("type"), d);
                }
            } catch (IllegalArgumentException e) {
                json(ex, 404, result(404, e.getMessage()));
                return;
            }
            JSONObject answer = result(200, "已发送");
            answer.put("data", JSON.parseObject(sent));
            json(ex, 200, answer);
        } else if (r.method.equals("GET") && r.path.equals("/standin/sms")) {
            JSONObject d = new JSONObject();
            d.put("code", lastCode(r.param("phone") == null ? "" : r.param("phone")));
            json(ex, 200, ok(d));
        } else if (r.method.equals("GET") && r.path.equals("/standin/xylink/roster")) {
            json(ex, 200, roster(r.param("number")));
        } else {
            json(ex, 404, result(404, "没有这个接口"));
        }
    }

    /**
     * Who is in the video conference of a hearing (by its Xylink number), for the video SDK
     * stand-in: the court's terminals (the judges sit at them) and every party, each with the
     * display name the SDK shows ("title name", or the terminal's name).
     */
    private synchronized JSONObject roster(String number) {
        for (JSONObject h : hearings) {
            if (!h.getJSONObject("ainemoMeta").getString("AinemoNumber").equals(number)) {
                continue;
            }
            JSONArray list = new JSONArray();
            for (Object o : h.getJSONArray("devices")) {
                list.add(((JSONObject) o).getString("name"));
            }
            for (Object o : h.getJSONArray("participants")) {
                JSONObject p = (JSONObject) o;
                if (p.getIntValue("titleGroup") != 1 && p.getIntValue("titleGroup") != 5) {
                    list.add(p.getString("title") + " " + p.getString("name"));
                }
            }
            return ok(list);
        }
        return result(404, "没有这个会议号: " + number);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject result(int code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    private static JSONObject ok(Object d) {
        JSONObject o = result(200, "success");
        o.put("data", d);
        return o;
    }

    private void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json;charset=UTF-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static String encrypt(String plain) {
        return plain == null ? null : AESOperator.getInstance().encrypt(plain);
    }

    /** The plain text of an encrypted value, or null if it isn't one. A '+' read as a space is put back. */
    static String decrypt(String cipher) {
        if (cipher == null || cipher.isEmpty()) {
            return null;
        }
        try {
            String plain = AESOperator.getInstance().decrypt(cipher.trim().replace(' ', '+'));
            return plain == null || plain.isEmpty() ? null : plain;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Query values are decoded as a web server reads them: percent escapes, and '+' for a space. */
    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Form bodies (loopj RequestParams) encode '+' as %2B and a space as '+'. */
    private static void parseForm(String body, Map<String, String> into) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                into.put(pair, "");
            }
        }
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static long parseLong(String s, long otherwise) {
        try {
            return s == null || s.isEmpty() ? otherwise : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String randomToken() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The request body; an upload's is not read while uploads are held (holdUploads). */
    private byte[] readBody(HttpExchange ex) throws IOException {
        CountDownLatch hold = uploadHold;
        if (hold != null && ex.getRequestURI().getPath().equals("/ots/api/v1/files")) {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return ex.getRequestBody().readAllBytes();
    }

    private static byte[] readFile(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data file " + f.getAbsolutePath()
                    + " (run from the project root or give its path)", e);
        }
    }
}
