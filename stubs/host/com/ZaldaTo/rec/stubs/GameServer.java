// Stand-in for the game's server (user sign-in, video upload, float-toolbar flag), started by the
// tests and the example. A plain JDK HttpServer on the loopback address; everything it holds lives
// in memory or in a temp folder and is lost when it stops.
package com.ZaldaTo.rec.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    /** The user record, with the SDK's User JSON field names. */
    public static class User {
        public long uid;
        public String username, password, nick, avatars, desc, type, openId;
        public Map<String, String> extProp = new LinkedHashMap<String, String>();
    }

    private static final Gson GSON = new Gson();
    private static final List<String> EDIT_KNOWN = Arrays.asList("appid", "appkey", "channel_id", "channel_key",
            "platform", "package_name", "sdk_version", "device_model", "uid", "username", "nick", "desc", "type",
            "old_password", "password");

    /** Text params of the last request, per path (file parts are left out). */
    public final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<String, Map<String, String>>();
    /** Paths of all requests, in order. */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    /** Every chunk stored, as md5key + "/" + chunk, in order. */
    public final List<String> receivedChunks = Collections.synchronizedList(new ArrayList<String>());
    public final Map<Long, User> users = new ConcurrentHashMap<Long, User>();
    /** result_data of /app/float_view_flag (1 = show the toolbar). */
    public volatile int floatFlag = 1;
    /** Wait before answering each chunk post, so a test can stop an upload half way. */
    public volatile long chunkDelayMs = 0;
    /** Chunks are kept in uploadDir/md5key.parts/, whole files in uploadDir/md5key. */
    public final File uploadDir;

    private final HttpServer server;
    private final ExecutorService executor;
    private long nextUid = 10000;

    private GameServer() throws IOException {
        uploadDir = Files.createTempDirectory("gameserver").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static GameServer start() throws IOException {
        GameServer s = new GameServer();
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The whole uploaded file for this md5key, or null until all its chunks have come. */
    public File uploadedFile(String md5key) {
        File f = new File(uploadDir, md5key);
        return f.isFile() ? f : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        Object[] r;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<String, String>();
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, boundary(ct), p, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            paths.add(path);
            lastParams.put(path, p);
            if (isEmpty(p.get("appid")) || isEmpty(p.get("appkey"))) {
                r = r(1001, "appid or appkey missing", null);
            } else if (path.equals("/user/create_user")) {
                r = createUser();
            } else if (path.equals("/user/login")) {
                r = login(p);
            } else if (path.equals("/user/edit_user_info")) {
                r = editUser(p);
            } else if (path.equals("/app/float_view_flag")) {
                r = r(0, "ok", floatFlag);
            } else if (path.equals("/video/upload_to_location")) {
                if (p.containsKey("chunk") && chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
                r = upload(p, files);
            } else {
                r = r(404, "unknown path " + path, null);
            }
        } catch (Exception e) {
            r = r(500, String.valueOf(e), null);
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("result_code", r[0]);
        m.put("result_msg", r[1]);
        m.put("result_data", r[2]);
        byte[] b = GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
        try {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    private static Object[] r(int code, String msg, Object data) {
        return new Object[] {code, msg, data};
    }

    private synchronized Object[] createUser() {
        User u = new User();
        u.uid = nextUid++;
        u.username = "u" + u.uid;
        u.password = UUID.randomUUID().toString().substring(0, 8);
        users.put(u.uid, u);
        return r(0, "ok", u);
    }

    /** Password login by username or mobile; or binds an openid (and profile) to the user uid. */
    private synchronized Object[] login(Map<String, String> p) {
        if (!isEmpty(p.get("openid"))) {
            User u = users.get(parseUid(p.get("uid")));
            if (u == null) return r(2001, "user not found", null);
            u.openId = p.get("openid");
            u.type = p.get("type");
            if (p.containsKey("nickname")) u.nick = p.get("nickname");
            if (p.containsKey("user_avatars")) u.avatars = p.get("user_avatars");
            if (p.containsKey("user_sign")) u.desc = p.get("user_sign");
            return r(0, "ok", withoutPassword(u));
        }
        String name = p.get("username"), mobile = p.get("mobile");
        for (User u : users.values()) {
            if ((name != null && name.equals(u.username)) || (mobile != null && mobile.equals(u.extProp.get("mobile")))) {
                return String.valueOf(u.password).equals(p.get("userpwd")) ? r(0, "ok", withoutPassword(u)) : r(2002, "wrong password", null);
            }
        }
        return r(2001, "user not found", null);
    }

    /** Needs the right old_password; params other than the known ones land in extProp. */
    private synchronized Object[] editUser(Map<String, String> p) {
        User u = users.get(parseUid(p.get("uid")));
        if (u == null) return r(2001, "user not found", null);
        if (!String.valueOf(u.password).equals(p.get("old_password"))) return r(2002, "wrong password", null);
        if (!isEmpty(p.get("username"))) u.username = p.get("username");
        if (p.containsKey("nick")) u.nick = p.get("nick");
        if (p.containsKey("desc")) u.desc = p.get("desc");
        if (p.containsKey("type")) u.type = p.get("type");
        if (!isEmpty(p.get("password"))) u.password = p.get("password");
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!EDIT_KNOWN.contains(e.getKey())) u.extProp.put(e.getKey(), e.getValue());
        }
        return r(0, "ok", withoutPassword(u));
    }

    /** Only a new user's reply holds its password; other replies leave it out. */
    private static User withoutPassword(User u) {
        User copy = GSON.fromJson(GSON.toJson(u), User.class);
        copy.password = null;
        return copy;
    }

    /** Without chunk: the chunks held. With chunk: stores it; the last missing one completes the file. */
    private synchronized Object[] upload(Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String key = p.get("md5key");
        if (key == null || !key.matches("[0-9A-Za-z_-]+")) return r(3001, "bad md5key", null);
        File parts = new File(uploadDir, key + ".parts");
        if (!p.containsKey("chunk")) {
            TreeSet<Integer> held = new TreeSet<Integer>();
            String[] names = parts.list();
            for (String n : names == null ? new String[0] : names) held.add(Integer.valueOf(n));
            List<String> chunks = new ArrayList<String>();
            for (Integer i : held) chunks.add(String.valueOf(i));
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("chunks", chunks);
            info.put("qiniu_switch", "0");
            return r(0, "ok", info);
        }
        String c = p.get("chunk"), cs = p.get("chunks");
        int chunk = c != null && c.matches("\\d{1,9}") ? Integer.parseInt(c) : -1;
        int count = cs != null && cs.matches("\\d{1,9}") ? Integer.parseInt(cs) : -1;
        byte[] data = files.get("file");
        if (data == null || chunk < 0 || chunk >= count) return r(3002, "bad chunk", null);
        parts.mkdirs();
        Files.write(new File(parts, String.valueOf(chunk)).toPath(), data);
        receivedChunks.add(key + "/" + chunk);
        boolean all = true;
        for (int i = 0; i < count && all; i++) all = new File(parts, String.valueOf(i)).isFile();
        if (all) {
            try (OutputStream out = new FileOutputStream(new File(uploadDir, key))) {
                for (int i = 0; i < count; i++) out.write(Files.readAllBytes(new File(parts, String.valueOf(i)).toPath()));
            }
        }
        return r(0, "ok", null);
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (isEmpty(s)) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1) : "";
    }

    /** Splits a multipart body; parts with a filename go to files as raw bytes. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // after the delimiter and its CRLF ("--" ends the body)
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, crlf2, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            Matcher m = namePattern.matcher(headers);
            if (m.find()) {
                if (headers.contains("filename=")) {
                    files.put(m.group(1), data);
                } else {
                    p.put(m.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static long parseUid(String s) {
        return s != null && s.matches("\\d{1,18}") ? Long.parseLong(s) : -1;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
