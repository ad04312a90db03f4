/*
 * StandInServer: a stand-in for the service's API server, push server, key-session/relay server and
 * link-sharing server, and for a sending peer and a Wi-Fi peer, for runs and tests on this machine
 * (127.0.0.1 only). It is NOT the service: it keeps its state in memory, serves files of this machine
 * and speaks the contract that the client classes use. It runs on the plain JVM (JDK HTTP server and
 * org.json only).
 *
 * URL layout (base = http://127.0.0.1:<port>):
 *   /api/<call>                API server (Api-Key header; Bearer token after device/create, auth/device)
 *   /api/                      (exactly; only after serveWifi) the Wi-Fi peer's key session, no Api-Key, no auth
 *   /session/                  key session (the `server` that key/search answers)
 *   /relay/<key>/<i>           relay file i of a key (role server); /peer/<key>/<i> the sending peer (role active)
 *   http://127.0.0.1:<listen_port>/recv/<key>/<i>   passive role: this server PUTs file i there
 *   /push/get, /push/sub       push server (Bearer token); sub answers 504 after subHoldMillis
 *   /authorization             link sharing: Authorization=authz key, Uid, Refresh-Token -> {access_token}
 *   /share/download/<KEY>      link sharing (share_server = base + "/share"): Authorization, Uid, Access-Token
 *   /web/<path>, /redirect/<path>  web files (registerWebFile or under webRoot); redirect answers 302 to /web/<path>
 *   /thumb/<key>[/<i>]         a key's file bytes as thumbnail; /profile/<device_id> a device's profile image
 *   /terms                     link-sharing terms page
 *   /admin/key|push|device|linkshare|web   this stand-in's own set-up calls (POST JSON), same as the Java API
 *
 * Java API:
 *   new StandInServer(int port, String apiKey)   port 0 = a free port; apiKey null = no Api-Key check
 *   start() (returns this), stop(), getPort(), baseUrl(), apiUrl(), pushUrl(), sessionUrl(), shareUrl()
 *   JSONObject makeKey(JSONObject spec)  spec {files:[path | {path,name}], dir?, key?, owner_device_id?,
 *       mode? direct|upload|hybrid, passive?, password?, link_sharing?, dest_dir?, recv_method?, seed_info?,
 *       expires_in? (s), max_downloads?, quota? (bytes)} -> {key, authz_key?, expires_time}
 *   String serveWifi(File dir)           the Wi-Fi peer's shared folder (start on port 4174)
 *   void queuePush(String deviceId, JSONObject message)
 *   JSONObject setDevice(JSONObject spec) {device_id?, phone?, profile_name?, device_name?, os_type?,
 *       push_id?, user_id?, profile_image? (base64)} -> {device_id, password}; setPhone(deviceId, phone)
 *   User addUser(String id, String password)
 *   JSONObject newLinkShareRegistration() -> {uid, refresh_token, share_server}
 *   String registerWebFile(String path, File file) -> URL of /web/<path>
 *   static String md5Hex(String)          as the client hashes phone numbers
 *   Settings (public): requiredVersion, recommendedVersion, updateMessage, needUpdate (Boolean, null = not
 *       sent), subHoldMillis, nearbyTimeout, storageLimit, maxExpTime, defaultExpiresIn, segmentCount,
 *       putRetryMillis, webRoot
 *   State (public, read by tests): devices, users, tokens, keys (by upper-cased key), feedPosts, pushLog,
 *       pushGetQueues, pushSubQueues, nearby, linkShareRefreshTokens, webFiles, peerDeviceId (built-in
 *       sending device), wifiKey
 */
package com.lanlazo.paprika.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    // ---------------------------------------------------------------- settings
    public volatile String requiredVersion, recommendedVersion, updateMessage;
    public volatile Boolean needUpdate;
    public volatile long subHoldMillis = 20000;
    public volatile int nearbyTimeout = 600;               // seconds
    public volatile long storageLimit = 10L << 30;          // bytes
    public volatile long maxExpTime = 7 * 24 * 3600;        // seconds, for key/renew
    public volatile long defaultExpiresIn = 24 * 3600;      // seconds
    public volatile int segmentCount = 2;
    public volatile long putRetryMillis = 30000;            // passive role: how long a PUT is retried
    public volatile File webRoot;                           // /web/<path> also serves files under it
    public final String apiKey;

    // ---------------------------------------------------------------- state
    public static class Device {
        public String id, password, uid, profileName, deviceName, osType, pushId, oneSignalId, phoneMd5, userId;
        public byte[] profileImage;
        public JSONObject info = new JSONObject();        // the last device info body it sent

        public boolean hasPushId() { return notEmpty(pushId) || notEmpty(oneSignalId); }
    }

    public static class User {
        public String id, password, name;
        public final Map<String, String> socialTokens = new ConcurrentHashMap<>(); // google|facebook -> token
        public volatile boolean verified, subscribed;
        public final long createdTime = now();
    }

    public static class Token {
        public final String token, deviceId, userId;       // userId null for a device token

        Token(String token, String deviceId, String userId) {
            this.token = token;
            this.deviceId = deviceId;
            this.userId = userId;
        }
    }

    public static class KeyFile {
        public final String name;
        public final File file;

        KeyFile(String name, File file) {
            this.name = name;
            this.file = file;
        }
    }

    public static class Key {
        public String key, ownerDeviceId, mode = "direct", password, authzKey, destDir, recvMethod = "link", seedInfo;
        public boolean passive, linkSharing;
        public long createdTime, expiresTime;               // epoch seconds
        public int downloads;
        public Integer maxDownloads;                         // null = no limit
        public Long quota;                                   // bytes that may be downloaded; null = no limit
        public long downloadedBytes;
        public final List<KeyFile> files = new ArrayList<>();
        public JSONObject push;                              // {from, to, comment, thumbnail?, sent_time}
        public String pushReply;                             // accept | ignore
        public String sessionState, sessionRole, receiverDeviceId; // the last key session
        public long[] sessionOffsets;
        volatile int putGeneration;

        public long totalSize() {
            long s = 0;
            for (KeyFile f : files) s += f.file.length();
            return s;
        }
    }

    public static class Nearby {
        public String deviceId, networkType, bssid;
        public JSONArray deviceIps;
        public long publishedAt;                             // ms
        public int timeout;                                  // s
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Token> tokens = new ConcurrentHashMap<>();
    public final Map<String, Key> keys = new ConcurrentHashMap<>();
    public final List<JSONObject> feedPosts = new CopyOnWriteArrayList<>();
    public final List<JSONObject> pushLog = new CopyOnWriteArrayList<>();  // every queued push, with "to"
    public final Map<String, List<JSONObject>> pushGetQueues = new ConcurrentHashMap<>();
    public final Map<String, List<JSONObject>> pushSubQueues = new ConcurrentHashMap<>();
    public final Map<String, Nearby> nearby = new ConcurrentHashMap<>();
    public final Map<String, String> linkShareRefreshTokens = new ConcurrentHashMap<>(); // uid -> refresh token
    public final Map<String, String> linkShareAccessTokens = new ConcurrentHashMap<>();  // access token -> uid
    public final Map<String, File> webFiles = new ConcurrentHashMap<>();
    public final String peerDeviceId;
    public volatile String wifiKey;

    private static final List<String> GET_ACTIONS = Arrays.asList("upload", "download", "peer_recv_completed", "recv_key");
    private static final List<String> USER_CALLS = Arrays.asList("user/update", "user/usage/query", "user/upload/list", "mydevice/");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Integer> subGeneration = new ConcurrentHashMap<>();
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean stopped;

    public StandInServer(int port, String apiKey) {
        this.requestedPort = port;
        this.apiKey = apiKey;
        Device peer = newDevice(null);
        peer.profileName = "Stand-in peer";
        peer.deviceName = "stand-in";
        peer.osType = "android";
        peerDeviceId = peer.id;
    }

    // ---------------------------------------------------------------- life cycle and URLs
    public synchronized StandInServer start() throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        stopped = false;
        return this;
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }
    public String apiUrl() { return baseUrl() + "/api/"; }
    public String pushUrl() { return baseUrl() + "/push/"; }
    public String sessionUrl() { return baseUrl() + "/session/"; }
    public String shareUrl() { return baseUrl() + "/share"; }

    // ---------------------------------------------------------------- Java set-up API (also /admin/...)
    public synchronized JSONObject makeKey(JSONObject spec) {
        try {
            Key k = new Key();
            JSONArray files = spec.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                Object o = files.get(i);
                String path = o instanceof JSONObject ? ((JSONObject) o).getString("path") : String.valueOf(o);
                File f = new File(path);
                String name = o instanceof JSONObject ? ((JSONObject) o).optString("name", f.getName()) : f.getName();
                if (!f.isFile()) throw fail(400, "no_such_file: " + path);
                k.files.add(new KeyFile(name, f));
            }
            if (spec.has("dir")) k.files.addAll(listDir(new File(spec.getString("dir"))));
            if (k.files.isEmpty()) throw fail(400, "no_files");
            k.mode = spec.optString("mode", "direct");
            if (!Arrays.asList("direct", "upload", "hybrid").contains(k.mode)) throw fail(400, "invalid_key_mode");
            k.passive = spec.optBoolean("passive", false);
            k.password = spec.optString("password", null);
            k.linkSharing = spec.optBoolean("link_sharing", false);
            k.destDir = spec.optString("dest_dir", null);
            k.recvMethod = spec.optString("recv_method", "link");
            k.seedInfo = spec.optString("seed_info", null);
            k.ownerDeviceId = deviceOrNew(spec.optString("owner_device_id", peerDeviceId)).id;
            k.createdTime = now();
            k.expiresTime = k.createdTime + spec.optLong("expires_in", defaultExpiresIn);
            if (spec.has("max_downloads")) k.maxDownloads = spec.getInt("max_downloads");
            if (spec.has("quota")) k.quota = spec.getLong("quota");
            k.key = spec.has("key") ? spec.getString("key") : newKeyName(k.linkSharing);
            if (k.linkSharing) k.authzKey = randomHex(16);
            keys.put(k.key.toUpperCase(Locale.ROOT), k);
            return obj("key", k.key, "authz_key", k.authzKey, "expires_time", k.expiresTime);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized String serveWifi(File dir) {
        wifiKey = makeKey(obj("dir", dir.getPath(), "mode", "direct", "expires_in", 10L * 365 * 24 * 3600)).optString("key");
        return wifiKey;
    }

    public synchronized void queuePush(String deviceId, JSONObject message) {
        try {
            JSONObject m = new JSONObject(message.toString());
            if (GET_ACTIONS.contains(m.optString("action"))) pushGetQueues.computeIfAbsent(deviceId, d -> new ArrayList<>()).add(m);
            pushSubQueues.computeIfAbsent(deviceId, d -> new ArrayList<>()).add(m);
            JSONObject logged = new JSONObject(m.toString());
            logged.put("to", deviceId);
            pushLog.add(logged);
            notifyAll();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized JSONObject setDevice(JSONObject spec) {
        Device d = deviceOrNew(spec.optString("device_id", null));
        if (spec.has("phone")) d.phoneMd5 = md5Hex(spec.optString("phone"));
        d.profileName = spec.optString("profile_name", d.profileName);
        d.deviceName = spec.optString("device_name", d.deviceName);
        d.osType = spec.optString("os_type", d.osType);
        d.pushId = spec.optString("push_id", d.pushId);
        d.userId = spec.optString("user_id", d.userId);
        if (spec.has("profile_image")) d.profileImage = Base64.getDecoder().decode(spec.optString("profile_image"));
        return obj("device_id", d.id, "password", d.password);
    }

    public void setPhone(String deviceId, String phone) {
        setDevice(obj("device_id", deviceId, "phone", phone));
    }

    public synchronized User addUser(String id, String password) {
        User u = new User();
        u.id = id;
        u.password = password;
        users.put(id, u);
        return u;
    }

    public synchronized JSONObject newLinkShareRegistration() {
        String uid = "uid-" + randomHex(8), refresh = randomHex(24);
        linkShareRefreshTokens.put(uid, refresh);
        return obj("uid", uid, "refresh_token", refresh, "share_server", shareUrl());
    }

    public String registerWebFile(String path, File file) {
        if (path == null) path = file.getName();
        webFiles.put(path, file);
        return baseUrl() + "/web/" + path;
    }

    // ---------------------------------------------------------------- HTTP dispatch
    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Headers h = ex.getRequestHeaders();
            String auth = h.getFirst("Authorization");
            if (path.startsWith("/api/")) {
                JSONObject b = body(ex);
                if (wifiKey != null && path.equals("/api/")) {
                    send(ex, 200, session(b, null, true));
                } else {
                    if (apiKey != null && !apiKey.equals(h.getFirst("Api-Key"))) throw fail(403, "invalid_api_key");
                    send(ex, 200, api(path.substring(5), b, auth));
                }
            } else if (path.startsWith("/session")) {
                send(ex, 200, session(body(ex), auth, false));
            } else if (path.equals("/push/get")) {
                body(ex);
                send(ex, 200, pushGet(auth));
            } else if (path.equals("/push/sub")) {
                body(ex);
                JSONObject m = pushSub(auth);
                if (m == null) send(ex, 504, obj("error", "timeout"));
                else send(ex, 200, m);
            } else if (path.startsWith("/relay/") || path.startsWith("/peer/") || path.startsWith("/thumb/")) {
                String[] s = path.split("/");
                serveFile(ex, keyFile(s[2], s.length > 3 ? Integer.parseInt(s[3]) : 0, !path.startsWith("/thumb/")));
            } else if (path.startsWith("/profile/")) {
                Device d = devices.get(path.substring(9));
                if (d == null || d.profileImage == null) throw fail(404, "not_found");
                byte[] img = d.profileImage;
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, img.length > 0 ? img.length : -1);
                ex.getResponseBody().write(img);
            } else if (path.startsWith("/web/")) {
                serveFile(ex, webFile(path.substring(5)));
            } else if (path.startsWith("/redirect/")) {
                ex.getResponseHeaders().set("Location", baseUrl() + "/web/" + ex.getRequestURI().getRawPath().substring(10));
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/authorization")) {
                body(ex);
                send(ex, 200, authorization(auth, h.getFirst("Uid"), h.getFirst("Refresh-Token")));
            } else if (path.startsWith("/share/download/")) {
                send(ex, 200, shareDownload(path.substring(16), auth, h.getFirst("Uid"), h.getFirst("Access-Token")));
            } else if (path.startsWith("/admin/")) {
                send(ex, 200, admin(path.substring(7), body(ex)));
            } else if (path.equals("/terms")) {
                byte[] t = "Link-sharing terms of the stand-in server (not the service).\n".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(200, t.length);
                ex.getResponseBody().write(t);
            } else {
                throw fail(404, "not_found");
            }
        } catch (Reply r) {
            trySend(ex, r.code, r.body);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            trySend(ex, 404, obj("error", "not_found"));
        } catch (Throwable t) {
            trySend(ex, 500, obj("error", String.valueOf(t)));
        } finally {
            ex.close();
        }
    }

    private Object admin(String call, JSONObject b) throws JSONException {
        switch (call) {
            case "key":
                return makeKey(b);
            case "push":
                queuePush(b.getString("device_id"), b.getJSONObject("message"));
                return new JSONObject();
            case "device":
                return setDevice(b);
            case "linkshare":
                return newLinkShareRegistration();
            case "web":
                String url = registerWebFile(b.optString("path", null), new File(b.getString("file")));
                return obj("url", url, "redirect_url", url.replace("/web/", "/redirect/"));
            default:
                throw fail(404, "unknown_admin_call");
        }
    }

    // ---------------------------------------------------------------- API server
    private synchronized Object api(String p, JSONObject b, String auth) throws Exception {
        if (p.equals("device/create")) {
            Device d = newDevice(null);
            updateDevice(d, b);
            return obj("device_id", d.id, "password", d.password);
        }
        if (p.equals("auth/device")) {
            Device d = basicDevice(auth);
            if (d == null) throw fail(401, "invalid_device");
            d.uid = b.optString("device_uid", d.uid);
            return obj("access_token", newToken(d.id, null).token);
        }
        Token t = bearer(auth);
        Device me = devices.get(t.deviceId);
        User u = t.userId != null ? users.get(t.userId) : null;
        for (String c : USER_CALLS) if (p.startsWith(c) && u == null) throw fail(403, "invalid_auth_type");

        switch (p) {
            case "auth/user/login": return login(me, b, null);
            case "auth/user/google": return login(me, b, "google");
            case "auth/user/facebook": return login(me, b, "facebook");
            case "auth/logout":
                tokens.remove(t.token);
                if (t.userId != null && t.userId.equals(me.userId)) me.userId = null;
                return new JSONObject();
            case "device/update":
                updateDevice(me, b);
                JSONObject r = obj("required_version", requiredVersion, "recommended_version", recommendedVersion,
                        "update_message", updateMessage);
                if (needUpdate != null) r.put("need_update", needUpdate.booleanValue());
                return r;
            case "user/register": return register(b, null);
            case "user/register/google": return register(b, "google");
            case "user/register/facebook": return register(b, "facebook");
            case "user/update": {
                String pw = b.optString("password", null);
                if (pw != null && pw.length() < 6) return obj("error", "invalid_password");
                if (pw != null) u.password = pw;
                u.name = b.optString("user_name", u.name);
                return new JSONObject();
            }
            case "user/usage/query": {
                long usage = 0;
                for (Key k : keysOfUser(u.id)) if (!"direct".equals(k.mode)) usage += k.totalSize();
                return obj("storage_usage", usage, "storage_limit", storageLimit);
            }
            case "user/upload/list": {
                JSONArray list = new JSONArray();
                for (Key k : keysOfUser(u.id)) {
                    JSONArray files = new JSONArray();
                    for (int i = 0; i < k.files.size(); i++) {
                        File f = k.files.get(i).file;
                        files.put(obj("name", k.files.get(i).name, "size", f.length(), "time", f.lastModified() / 1000,
                                "thumbnail_url", baseUrl() + "/thumb/" + enc(k.key) + "/" + i));
                    }
                    list.put(obj("key", k.key, "device_id", k.ownerDeviceId, "created_time", k.createdTime,
                            "expires_time", k.expiresTime, "mode", k.mode, "file", files));
                }
                return obj("key", list);
            }
            case "key/delete": {
                JSONArray out = new JSONArray(), in = b.optJSONArray("keys");
                for (int i = 0; in != null && i < in.length(); i++) {
                    String name = in.optString(i);
                    Key k = keys.get(name.toUpperCase(Locale.ROOT));
                    int code = k == null ? 404 : !owns(t, k) ? 403 : 200;
                    if (code == 200) keys.remove(name.toUpperCase(Locale.ROOT));
                    out.put(obj("key", k != null ? k.key : name, "code", code));
                }
                return out;
            }
            case "device/nearby/publish": {
                Nearby n = new Nearby();
                n.deviceId = me.id;
                n.networkType = b.optString("network_type", null);
                n.bssid = b.optString("bssid", null);
                n.deviceIps = b.optJSONArray("device_ip");
                n.publishedAt = System.currentTimeMillis();
                n.timeout = nearbyTimeout;
                nearby.put(me.id, n);
                return obj("timeout", nearbyTimeout);
            }
            case "device/nearby/search": {
                List<String> prefer = strings(b.optJSONArray("prefer_ids"));
                List<Device> found = new ArrayList<>();
                String type = b.optString("network_type", null), bssid = b.optString("bssid", null);
                for (Nearby n : nearby.values()) {
                    Device d = devices.get(n.deviceId);
                    if (d == null || d == me || n.publishedAt + n.timeout * 1000L < System.currentTimeMillis()) continue;
                    if (Objects.equals(type, n.networkType) && Objects.equals(bssid, n.bssid)) found.add(d);
                }
                found.sort(Comparator.comparingInt(d -> prefer.contains(d.id) ? prefer.indexOf(d.id) : Integer.MAX_VALUE));
                return obj("device", devicesJson(found));
            }
            case "device/nearby/close":
                nearby.remove(me.id);
                return new JSONObject();
            case "device/upload/profile/delete":
                me.profileImage = null;
                return obj("ok", true);
            case "friend/search": {
                List<String> ids = strings(b.optJSONArray("device")), phones = strings(b.optJSONArray("phone"));
                List<Device> found = new ArrayList<>();
                for (String id : ids) if (devices.containsKey(id)) found.add(devices.get(id));
                for (Device d : devices.values())
                    if (d.phoneMd5 != null && phones.contains(d.phoneMd5) && !found.contains(d)) found.add(d);
                return obj("device", devicesJson(found));
            }
            case "feed/post/create": {
                JSONObject post = new JSONObject(b.toString());
                post.put("device_id", me.id);
                if (u != null) post.put("user_id", u.id);
                post.put("created_time", now());
                feedPosts.add(post);
                return new JSONObject();
            }
            case "mydevice/download": {
                Device peer = devices.get(b.optString("peer_device_id"));
                if (peer == null) throw fail(404, "no_exist_device");
                JSONArray files = new JSONArray(), in = b.optJSONArray("file");
                for (int i = 0; in != null && i < in.length(); i++) {
                    String path = in.getJSONObject(i).optString("path");
                    if (!new File(path).isFile()) throw fail(404, "no_exist_file");
                    files.put(path);
                }
                String key = makeKey(obj("files", files, "owner_device_id", peer.id, "mode", "direct")).getString("key");
                queuePush(peer.id, obj("action", "upload", "key", key, "peer_device_id", me.id));
                return obj("key", key);
            }
        }

        String[] s = p.split("/");
        String arg = s[s.length - 1];
        if (p.startsWith("key/search/")) return searchKey(arg, b);
        if (p.startsWith("key/delete/")) {
            Key k = keys.get(arg.toUpperCase(Locale.ROOT));
            if (k == null) throw fail(404, "no_exist_key");
            if (!owns(t, k)) throw fail(403, "invalid_permission");
            keys.remove(arg.toUpperCase(Locale.ROOT));
            return obj("key", k.key);
        }
        if (p.startsWith("key/renew/")) {
            Key k = keys.get(arg.toUpperCase(Locale.ROOT));
            if (k == null) throw fail(404, "no_exist_key");
            if (!owns(t, k)) throw fail(403, "invalid_permission");
            if ("direct".equals(k.mode)) throw fail(400, "invalid_key_mode");
            long exp = b.optLong("exp_time", defaultExpiresIn);
            if (exp > maxExpTime) throw fail(400, "excessive_exp_time");
            if (exp <= 0) throw fail(400, "invalid_exp_time");
            long now = now();
            k.expiresTime = now + exp;
            return obj("key", k.key, "updated_time", now, "expires_time", k.expiresTime, "use_storage", 1);
        }
        if (p.startsWith("key/push/query/")) {
            Key k = liveKey(arg);
            if (k == null) throw fail(404, "no_exist_key");
            JSONObject push = k.push != null ? k.push : new JSONObject();
            Device from = devices.get(push.optString("from", k.ownerDeviceId));
            JSONObject r = obj("key", k.key, "expires_time", k.expiresTime, "file_number", k.files.size(),
                    "file_size", k.totalSize(), "comment", push.optString("comment", null),
                    "sent_time", push.optLong("sent_time", k.createdTime), "device_id", from.id,
                    "device_name", from.deviceName, "profile_name", from.profileName, "os_type", from.osType);
            if (push.has("thumbnail")) r.put("thumbnail", push.getString("thumbnail"));
            else r.put("thumbnail_url", baseUrl() + "/thumb/" + enc(k.key));
            return r;
        }
        if (p.startsWith("key/push/reply/")) {
            Key k = liveKey(arg);
            if (k == null) throw fail(404, "no_exist_key");
            k.pushReply = b.optString("status", null);
            return new JSONObject();
        }
        if (p.startsWith("key/push/") && s.length == 4) {
            Key k = liveKey(s[2]);
            if (k == null) throw fail(404, "no_exist_key");
            if (!devices.containsKey(s[3])) throw fail(404, "no_exist_device");
            k.push = obj("from", me.id, "to", s[3], "comment", b.optString("comment", null),
                    "thumbnail", b.optString("thumbnail", null), "sent_time", now());
            queuePush(s[3], obj("action", "recv_key", "key", k.key, "device_id", me.id));
            return obj("received_device_id", s[3]);
        }
        if (p.startsWith("key/relay/query/")) {
            Key k = liveKey(arg);
            if (k == null) throw fail(404, "no_exist_key");
            return obj("key", k.key, "server", sessionUrl(), "device_id", k.ownerDeviceId, "mode", k.mode,
                    "created_time", k.createdTime, "expires_time", k.expiresTime, "file_number", k.files.size(),
                    "file_size", k.totalSize());
        }
        if (p.startsWith("mydevice/upload/info/")) {
            Key k = liveKey(arg);
            if (k == null) throw fail(404, "no_exist_key");
            return obj("dest_dir", k.destDir, "req_device", deviceJson(devices.get(k.ownerDeviceId)));
        }
        throw fail(404, "unknown_api");
    }

    private JSONObject searchKey(String name, JSONObject b) {
        Key k = liveKey(name);
        if (k == null) throw fail(404, "no_exist_key");
        if (k.linkSharing) {
            return obj("is_link_sharing", true, "terms_url", baseUrl() + "/terms", "authz_key", k.authzKey,
                    "device_id", k.ownerDeviceId);
        }
        if (k.password != null && !k.password.equals(b.optString("password", null))) throw fail(400, "wrong_password");
        if (k.maxDownloads != null && k.downloads >= k.maxDownloads) throw fail(403, "excessive_download");
        if (k.quota != null && k.downloadedBytes + k.totalSize() > k.quota) throw fail(429, "excessive_download_quota");
        return obj("key", k.key, "device_id", k.ownerDeviceId, "server", sessionUrl(), "mode", k.mode,
                "created_time", k.createdTime, "expires_time", k.expiresTime, "recv_method", k.recvMethod,
                "seed_info", k.seedInfo, "file_number", k.files.size(), "file_size", k.totalSize());
    }

    private JSONObject login(Device me, JSONObject b, String provider) {
        User u = users.get(b.optString("user_id", ""));
        if (u == null) return obj("error", "invalid_user");
        if (provider == null) {
            if (u.password == null || !u.password.equals(b.optString("password", null))) return obj("error", "invalid_password");
        } else {
            String token = b.optString("user_token", null);
            if (token == null || !token.equals(u.socialTokens.get(provider))) return obj("error", "invalid_user_token");
        }
        me.userId = u.id;
        JSONObject r = obj("access_token", newToken(me.id, u.id).token, "verified", u.verified ? 1 : 0);
        if (u.subscribed) {
            put(r, "subscription_start", u.createdTime);
            put(r, "subscription_end", now() + 30 * 24 * 3600);
        }
        return r;
    }

    private JSONObject register(JSONObject b, String provider) {
        String id = b.optString("user_id", "");
        if (users.containsKey(id)) return obj("error", "exist_user_id");
        if (!id.contains("@")) return obj("error", "invalid_user_id");
        User u = new User();
        u.id = id;
        if (provider == null) {
            String pw = b.optString("password", "");
            if (pw.length() < 6) return obj("error", "invalid_password");
            u.password = pw;
        } else {
            String token = b.optString("user_token", null);
            if (token == null || token.isEmpty()) return obj("error", "invalid_user_token");
            u.socialTokens.put(provider, token);
        }
        users.put(id, u);
        return new JSONObject();
    }

    // ---------------------------------------------------------------- key session, relay and peers
    private synchronized JSONObject session(JSONObject b, String auth, boolean wifi) throws JSONException {
        Key k = wifi ? keys.get(wifiKey.toUpperCase(Locale.ROOT)) : liveKey(b.optString("key", ""));
        String action = b.optString("action", "query");
        JSONObject r = obj("segment_count", segmentCount);
        if (k == null) {
            r.put("state", "wrong_key");
            r.put("file", new JSONArray());
            return r;
        }
        Device receiver = wifi ? null : basicDevice(auth);
        JSONArray hosts = b.optJSONArray("peer_hosts");
        boolean relay = !wifi && (!"direct".equals(k.mode) || b.optBoolean("relay") || (hosts != null && hosts.length() > 0));
        String role = relay ? "server" : k.passive && !wifi ? "passive" : "active";
        JSONArray reported = b.optJSONArray("file"), files = new JSONArray();
        long[] starts = new long[k.files.size()];
        String[] urls = new String[k.files.size()];
        for (int i = 0; i < k.files.size(); i++) {
            KeyFile f = k.files.get(i);
            long size = f.file.length(), time = f.file.lastModified() / 1000;
            starts[i] = Math.min(size, Math.max(0, reportedSize(reported, f.name, i)));
            String seg = "/" + enc(k.key) + "/" + i;
            urls[i] = role.equals("passive") ? "http://127.0.0.1:" + b.optInt("listen_port", 8080) + "/recv" + seg
                    : baseUrl() + (relay ? "/relay" : "/peer") + seg;
            boolean query = action.equals("query");
            files.put(obj("name", f.name, "url", urls[i], "size", size, "time", time,
                    "offset", query ? time : starts[i], "transferred", query ? 0 : starts[i]));
        }
        r.put("state", action);
        r.put("role", role);
        r.put("peer_device_id", k.ownerDeviceId);
        r.put("file", files);
        k.sessionState = action;
        k.sessionRole = role;
        k.sessionOffsets = starts;
        if (receiver != null) k.receiverDeviceId = receiver.id;
        if (action.equals("complete") && !b.optBoolean("relay")) {
            k.downloads++;
            k.downloadedBytes += k.totalSize();
            if (!wifi) queuePush(k.ownerDeviceId, obj("action", "peer_recv_completed", "key", k.key,
                    "peer_device_id", receiver != null ? receiver.id : null));
        }
        if (action.equals("transfer") && role.equals("passive")) {
            int generation = ++k.putGeneration;
            executor.execute(() -> putFiles(k, generation, urls, starts));
        }
        return r;
    }

    private static long reportedSize(JSONArray reported, String name, int i) {
        if (reported == null) return -1;
        JSONObject at = reported.optJSONObject(i);
        if (at != null && name.equals(at.optString("name", null))) return at.optLong("size", -1);
        for (int j = 0; j < reported.length(); j++) {
            JSONObject o = reported.optJSONObject(j);
            if (o != null && name.equals(o.optString("name", null))) return o.optLong("size", -1);
        }
        return at != null ? at.optLong("size", -1) : -1;
    }

    /** The sending peer of a passive session: PUTs each file into the client's HttpFileServer. */
    private void putFiles(Key k, int generation, String[] urls, long[] starts) {
        for (int i = 0; i < urls.length; i++) {
            long deadline = System.currentTimeMillis() + putRetryMillis;
            while (!stopped && k.putGeneration == generation && System.currentTimeMillis() < deadline) {
                try {
                    if (putFile(urls[i], k.files.get(i).file, starts[i]) != 404) break;
                } catch (IOException e) {
                    // not listening yet, or the connection was dropped: try again
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static int putFile(String url, File f, long start) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            long size = f.length();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("Last-Modified", httpDate(f.lastModified()));
            if (start > 0) c.setRequestProperty("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
            c.setFixedLengthStreamingMode(size - start);
            try (OutputStream out = c.getOutputStream()) {
                copy(f, start, size - start, out);
            }
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private synchronized File keyFile(String name, int index, boolean live) {
        Key k = live ? liveKey(name) : keys.get(name.toUpperCase(Locale.ROOT));
        if (k == null || index < 0 || index >= k.files.size()) throw fail(404, "not_found");
        return k.files.get(index).file;
    }

    private File webFile(String path) throws IOException {
        File f = webFiles.get(path);
        File root = webRoot;
        if (f == null && root != null) {
            File c = new File(root, path).getCanonicalFile();
            if (c.getPath().startsWith(root.getCanonicalPath() + File.separator)) f = c;
        }
        if (f == null) throw fail(404, "not_found");
        return f;
    }

    /** GET with Range "bytes=N-" (206 + Content-Range) or without (200); a start at or past the end gets an empty 206. */
    private static void serveFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) throw fail(404, "not_found");
        long size = f.length(), start = 0, end = size - 1;
        boolean partial = false;
        Headers h = ex.getResponseHeaders();
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range);
            if (m.find()) {
                partial = true;
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        h.set("Content-Type", type != null ? type : "application/octet-stream");
        h.set("Last-Modified", httpDate(f.lastModified()));
        h.set("Accept-Ranges", "bytes");
        if (partial && (start >= size || end < start)) {
            h.set("Content-Range", "bytes " + size + "-" + (size - 1) + "/" + size);
            ex.sendResponseHeaders(206, -1);  // -1: no body, the JDK server then sends Content-Length: 0
            return;
        }
        if (partial) h.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        long length = end - start + 1;
        ex.sendResponseHeaders(partial ? 206 : 200, length > 0 ? length : -1);
        if (length > 0 && !"HEAD".equals(ex.getRequestMethod())) copy(f, start, length, ex.getResponseBody());
    }

    private static void copy(File f, long start, long length, OutputStream out) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) throw new IOException("file shrank: " + f);
                out.write(buf, 0, n);
                length -= n;
            }
        }
    }

    // ---------------------------------------------------------------- push server
    private synchronized JSONArray pushGet(String auth) {
        Token t = bearer(auth);
        List<JSONObject> drained = pushGetQueues.remove(t.deviceId);
        JSONArray out = new JSONArray();
        if (drained == null) return out;
        List<JSONObject> sub = pushSubQueues.get(t.deviceId);
        for (JSONObject m : drained) {
            out.put(m);
            if (sub != null) sub.removeIf(x -> x == m);
        }
        return out;
    }

    /** Waits for a message for the device; null after subHoldMillis, or when a newer sub of the same device comes. */
    private synchronized JSONObject pushSub(String auth) throws InterruptedException {
        Token t = bearer(auth);
        int generation = subGeneration.merge(t.deviceId, 1, Integer::sum);
        notifyAll();
        long deadline = System.currentTimeMillis() + subHoldMillis;
        while (!stopped && subGeneration.get(t.deviceId) == generation) {
            List<JSONObject> q = pushSubQueues.get(t.deviceId);
            if (q != null && !q.isEmpty()) return q.remove(0);
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) break;
            wait(left);
        }
        return null;
    }

    // ---------------------------------------------------------------- link-sharing server
    private synchronized JSONObject authorization(String authz, String uid, String refresh) {
        boolean known = false;
        for (Key k : keys.values()) known |= k.authzKey != null && k.authzKey.equals(authz);
        if (!known) throw fail(401, "invalid_authz_key");
        if (uid == null || refresh == null || !refresh.equals(linkShareRefreshTokens.get(uid))) throw fail(400, "invalid_refresh_token");
        String access = randomHex(24);
        linkShareAccessTokens.put(access, uid);
        return obj("access_token", access);
    }

    private synchronized JSONObject shareDownload(String name, String authz, String uid, String access) {
        if (access == null || uid == null || !uid.equals(linkShareAccessTokens.get(access))) throw fail(400, "invalid_access_token");
        Key k = liveKey(name);
        if (k == null || !k.linkSharing) return obj("rcode", "4000201016", "contents", JSONObject.NULL);
        if (!k.authzKey.equals(authz)) throw fail(403, "invalid_authz_key");
        JSONArray contents = new JSONArray();
        for (int i = 0; i < k.files.size(); i++) {
            contents.put(obj("name", k.files.get(i).name, "original", baseUrl() + "/relay/" + enc(k.key) + "/" + i,
                    "size", k.files.get(i).file.length()));
        }
        return obj("contents", contents);
    }

    // ---------------------------------------------------------------- helpers
    private Device newDevice(String id) {
        Device d = new Device();
        d.id = id != null ? id : randomHex(8);
        d.password = randomHex(8);
        devices.put(d.id, d);
        return d;
    }

    private Device deviceOrNew(String id) {
        Device d = id != null ? devices.get(id) : null;
        return d != null ? d : newDevice(id);
    }

    private static void updateDevice(Device d, JSONObject b) {
        d.info = b;
        d.profileName = b.optString("profile_name", d.profileName);
        d.pushId = b.optString("push_id", d.pushId);
        d.oneSignalId = b.optString("onesignal_id", d.oneSignalId);
        d.osType = b.optString("os_type", d.osType);
        d.deviceName = b.optString("device_name", b.optString("model", d.deviceName));
        d.uid = b.optString("device_uid", d.uid);
    }

    private Token newToken(String deviceId, String userId) {
        Token t = new Token(randomHex(16), deviceId, userId);
        tokens.put(t.token, t);
        return t;
    }

    private Token bearer(String auth) {
        Token t = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (t == null || !devices.containsKey(t.deviceId)) throw fail(401, "invalid_token");
        return t;
    }

    private Device basicDevice(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return null;
        try {
            String[] idPw = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            Device d = devices.get(idPw[0]);
            return d != null && idPw.length == 2 && d.password.equals(idPw[1]) ? d : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private boolean owns(Token t, Key k) {
        Device owner = devices.get(k.ownerDeviceId);
        return t.deviceId.equals(k.ownerDeviceId) || (t.userId != null && owner != null && t.userId.equals(owner.userId));
    }

    private List<Key> keysOfUser(String userId) {
        List<Key> out = new ArrayList<>();
        for (Key k : keys.values()) {
            Device d = devices.get(k.ownerDeviceId);
            if (d != null && userId.equals(d.userId)) out.add(k);
        }
        out.sort(Comparator.comparingLong(k -> k.createdTime));
        return out;
    }

    private Key liveKey(String name) {
        Key k = name != null ? keys.get(name.toUpperCase(Locale.ROOT)) : null;
        return k != null && k.expiresTime > now() ? k : null;
    }

    private String newKeyName(boolean linkSharing) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder s = new StringBuilder();
            if (linkSharing) for (int i = 0; i < 8; i++) s.append(abc.charAt(RANDOM.nextInt(abc.length())));
            else s.append(String.format("%06d", RANDOM.nextInt(1000000)));
            if (!keys.containsKey(s.toString())) return s.toString();
        }
    }

    private static List<KeyFile> listDir(File dir) {
        if (!dir.isDirectory()) throw fail(400, "no_such_dir: " + dir);
        List<KeyFile> out = new ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
            walk.filter(Files::isRegularFile).sorted().forEach(p ->
                    out.add(new KeyFile(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/'), p.toFile())));
        } catch (IOException e) {
            throw fail(400, "unreadable_dir: " + dir);
        }
        return out;
    }

    private JSONObject deviceJson(Device d) {
        if (d == null) return new JSONObject();
        return obj("profile_name", d.profileName, "profile_url", d.profileImage != null ? baseUrl() + "/profile/" + d.id : null,
                "device_name", d.deviceName, "device_id", d.id, "os_type", d.osType, "has_pushid", d.hasPushId());
    }

    private JSONArray devicesJson(List<Device> list) {
        JSONArray a = new JSONArray();
        for (Device d : list) a.put(deviceJson(d));
        return a;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (JSONException e) {
            throw fail(400, "invalid_json");
        }
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] data = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length > 0 ? data.length : -1);
        ex.getResponseBody().write(data);
    }

    private static void trySend(HttpExchange ex, int code, Object body) {
        try {
            send(ex, code, body);
        } catch (IOException | RuntimeException ignored) {
            // headers already sent, or the client went away
        }
    }

    /** An error reply: thrown anywhere under a handler, sent as {code, body}. */
    static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JSONObject body;

        Reply(int code, JSONObject body) {
            super(body.toString(), null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    static Reply fail(int code, String error) {
        return new Reply(code, obj("error", error));
    }

    /** A JSON object from name/value pairs; null values are left out. */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String name, Object value) {
        try {
            if (value != null) o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /** Lowercase hex MD5 without zero padding, as the client's Md5DeviceInfo.md5. */
    public static String md5Hex(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }

    static long now() { return System.currentTimeMillis() / 1000; }

    // ---------------------------------------------------------------- command line
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--wifi")) o.put(a, "true");
            else if (a.startsWith("--") && i + 1 < args.length) o.put(a, args[++i]);
            else {
                System.err.println("usage: StandInServer [--port N] [--api-key K] [--required-version V] [--recommended-version V]"
                        + " [--update-message M] [--need-update true|false] [--hold MS] [--share DIR] [--wifi]");
                System.exit(2);
            }
        }
        boolean wifi = o.containsKey("--wifi");
        int port = Integer.parseInt(o.getOrDefault("--port", wifi ? "4174" : "8765"));
        StandInServer s = new StandInServer(port, o.get("--api-key"));
        s.requiredVersion = o.get("--required-version");
        s.recommendedVersion = o.get("--recommended-version");
        s.updateMessage = o.get("--update-message");
        if (o.containsKey("--need-update")) s.needUpdate = Boolean.valueOf(o.get("--need-update"));
        if (o.containsKey("--hold")) s.subHoldMillis = Long.parseLong(o.get("--hold"));
        s.start();
        System.out.println("Stand-in server (not the service) on " + s.baseUrl());
        System.out.println("  API server:     " + s.apiUrl() + (s.apiKey != null ? "  (Api-Key: " + s.apiKey + ")" : "  (no Api-Key check)"));
        System.out.println("  push server:    " + s.pushUrl());
        System.out.println("  key session:    " + s.sessionUrl());
        System.out.println("  link sharing:   " + s.shareUrl() + "  (authorization: " + s.baseUrl() + "/authorization)");
        System.out.println("  admin:          " + s.baseUrl() + "/admin/{key,push,device,linkshare,web}");
        System.out.println("  sending device: " + s.peerDeviceId);
        if (o.containsKey("--share")) {
            File dir = new File(o.get("--share"));
            s.webRoot = dir;
            if (wifi) {
                s.serveWifi(dir);
                System.out.println("  Wi-Fi peer:     POST " + s.apiUrl() + " serves " + dir);
            } else {
                System.out.println("  key (upload):   " + s.makeKey(obj("dir", dir.getPath(), "mode", "upload")).getString("key")
                        + "  files of " + dir);
            }
            System.out.println("  web files:      " + s.baseUrl() + "/web/<path under " + dir + ">");
        } else if (wifi) {
            System.err.println("--wifi needs --share DIR");
        }
        System.out.flush();
        Thread.currentThread().join();
    }
}
