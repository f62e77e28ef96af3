// Stand-in for the app's web API (accounts, sessions, bunches, videobooks, threads, content, links and
// uploaded files), serving http on 127.0.0.1:80 and https on 127.0.0.1:443 with the same handlers.
// State lives in memory and is loaded from a seed JSON file at each start.
// Run: java -cp target/stub-classes StubServer <seed.json> <PKCS12 keystore> <storepass>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final String MEDIA = "http://app.videobook.example/";
    static final String CONTENT_EMAIL = "content@studio.example";
    static final List<String> TEMPLATES = List.of("anniversary", "birthday", "green", "orange", "violet", "white");

    record Upload(String filename, byte[] data) {}
    record Reply(int status, String type, byte[] data) {}

    List<Map<String, Object>> users, bunches, books, content, threads;
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Long> lastId = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StubServer stub = new StubServer();
        stub.load(Path.of(args[0]));

        char[] pass = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        var pool = Executors.newFixedThreadPool(16);
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", stub::handle);
            s.setExecutor(pool);
            s.start();
        }
        System.out.println("stub server ready");
        System.out.flush();
    }

    // ---- seed data ----

    @SuppressWarnings("unchecked")
    void load(Path seedFile) throws Exception {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(Files.readString(seedFile));
        users = (List<Map<String, Object>>) seed.get("users");
        bunches = (List<Map<String, Object>>) seed.get("bunches");
        books = (List<Map<String, Object>>) seed.get("videobooks");
        content = (List<Map<String, Object>>) seed.get("content");
        threads = (List<Map<String, Object>>) seed.get("threads");
        seedMax("user", users, "uid");
        seedMax("bunch", bunches, "id");
        seedMax("book", books, "eid");
        seedMax("content", content, "cid");
        seedMax("thread", threads, "tid");
        for (Map<String, Object> t : threads) seedMax("link", links(t), "linkid");

        byte[] video = "stub seed video".getBytes(UTF_8);
        String v = (String) seed.get("video");
        if (v != null) {
            Path root = seedFile.toAbsolutePath().getParent().getParent();
            for (Path p : List.of(Path.of(v), root.resolve(v)))
                if (Files.isRegularFile(p)) { video = Files.readAllBytes(p); break; }
        }
        for (Map<String, Object> c : content) files.put(str(c, "file"), video);
    }

    void seedMax(String kind, List<Map<String, Object>> list, String key) {
        for (Map<String, Object> m : list) lastId.merge(kind, num(m, key), Math::max);
    }

    long next(String kind) { return lastId.merge(kind, 1L, Long::sum); }

    // ---- HTTP plumbing ----

    void handle(HttpExchange x) {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<>();
            Map<String, Upload> up = new HashMap<>();
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) multipart(body, type, p, up);
            else pairs(text(body), p);
            pairs(x.getRequestURI().getRawQuery(), p);
            Object out;
            synchronized (this) { out = route(x, x.getRequestURI().getPath(), p, up); }
            Reply r = out instanceof Reply ? (Reply) out : new Reply(200, "application/json", Json.write(out).getBytes(UTF_8));
            x.getResponseHeaders().set("Content-Type", r.type());
            boolean head = x.getRequestMethod().equals("HEAD");
            x.sendResponseHeaders(r.status(), head || r.data().length == 0 ? -1 : r.data().length);
            if (!head) x.getResponseBody().write(r.data());
        } catch (Exception e) {
            e.printStackTrace();
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    /** "k=v&k2=v2", percent-decoded as a form or query is. First occurrence wins. */
    static void pairs(String s, Map<String, String> p) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            p.putIfAbsent(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
    }

    /** multipart/form-data on bytes; text parts into p, parts with a filename into up. */
    static void multipart(byte[] b, String type, Map<String, String> p, Map<String, Upload> up) {
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1).trim()).getBytes(ISO_8859_1);
        byte[] sep = ("\r\n--" + bm.group(1).trim()).getBytes(ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int hEnd = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (hEnd < 0) break;
            int end = indexOf(b, sep, hEnd + 4);
            if (end < 0) end = b.length;
            String headers = new String(b, start, hEnd - start, ISO_8859_1);
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            byte[] data = Arrays.copyOfRange(b, hEnd + 4, end);
            if (name != null && filename != null) up.putIfAbsent(name, new Upload(filename, data));
            else if (name != null) p.putIfAbsent(name, text(data));
            pos = end < b.length ? end + 2 : -1;
        }
    }

    static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(headers);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** UTF-8 when valid, else ISO-8859-1 (the app's writeBytes sends the low byte of each char). */
    static String text(byte[] b) {
        try {
            return UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, ISO_8859_1);
        }
    }

    // ---- small helpers over the map-based state ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Map<String, Object> m, String k) { return m.get(k) == null ? "" : String.valueOf(m.get(k)); }

    static long num(Map<String, Object> m, String k) { return ((Number) m.get(k)).longValue(); }

    /** A request value as a whole number ("12", " 12 ", "1.0"); -1 when absent or not a number. */
    static long arg(Map<String, String> p, String k) {
        try {
            return (long) Double.parseDouble(p.get(k).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static Map<String, Object> byId(List<Map<String, Object>> list, String key, long id) {
        for (Map<String, Object> m : list) if (num(m, key) == id) return m;
        return null;
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> links(Map<String, Object> thread) { return (List<Map<String, Object>>) thread.get("links"); }

    Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users) if (email != null && str(u, "email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** The session's account: the first PHPSESSID in any Cookie header that names a live session. */
    Map<String, Object> me(HttpExchange x) {
        for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split("[;,]")) {
                int e = c.indexOf('=');
                if (e < 0 || !c.substring(0, e).trim().equalsIgnoreCase("PHPSESSID")) continue;
                Long uid = sessions.get(c.substring(e + 1).trim().replace("\"", ""));
                if (uid != null) return byId(users, "uid", uid);
            }
        return null;
    }

    void startSession(HttpExchange x, Map<String, Object> u) {
        byte[] r = new byte[16];
        random.nextBytes(r);
        StringBuilder sid = new StringBuilder();
        for (byte b : r) sid.append(String.format("%02x", b));
        sessions.put(sid.toString(), num(u, "uid"));
        x.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
    }

    static boolean isContent(Map<String, Object> u) { return str(u, "email").equalsIgnoreCase(CONTENT_EMAIL); }

    long firstBunch(Map<String, Object> u) {
        for (Map<String, Object> b : bunches) if (num(b, "owner") == num(u, "uid")) return num(b, "id");
        return 0;
    }

    Map<String, Object> account(Map<String, Object> u, boolean withBid) {
        Map<String, Object> m = obj("status", 1, "uid", u.get("uid"), "alias", u.get("alias"), "email", u.get("email"),
                "firstname", u.get("firstname"), "lastname", u.get("lastname"), "pic", u.get("pic"));
        if (withBid && firstBunch(u) > 0) m.put("bid", firstBunch(u));
        return m;
    }

    /** The bunch when the account may act on it: its owner, or the content account for every bunch. */
    Map<String, Object> bunch(Map<String, Object> u, long bid) {
        Map<String, Object> b = byId(bunches, "id", bid);
        return b != null && (isContent(u) || num(b, "owner") == num(u, "uid")) ? b : null;
    }

    Map<String, Object> book(Map<String, Object> u, long eid) {
        Map<String, Object> v = byId(books, "eid", eid);
        return v != null && bunch(u, num(v, "bid")) != null ? v : null;
    }

    Map<String, Object> thread(long eid, long tid) {
        Map<String, Object> t = byId(threads, "tid", tid);
        return t != null && num(t, "eid") == eid ? t : null;
    }

    Map<String, Object> item(long eid, long cid) {
        Map<String, Object> c = byId(content, "cid", cid);
        return c != null && num(c, "eid") == eid ? c : null;
    }

    /** Stores an uploaded video as a new approved content item of videobook eid; returns it. */
    Map<String, Object> addVideo(long eid, String title, Upload f) {
        long cid = next("content");
        String ext = f.filename().contains(".") ? f.filename().substring(f.filename().lastIndexOf('.')) : ".mp4";
        String path = "media/" + cid + ext.replaceAll("[^.A-Za-z0-9]", "");
        files.put(path, f.data());
        Map<String, Object> c = obj("cid", cid, "eid", eid, "title", title, "file", path, "approved", true);
        content.add(c);
        return c;
    }

    static String thumbPath(Object cid, String time) {
        return "thumbs/" + cid + "_" + time.trim().replaceAll("[^0-9A-Za-z.]", "") + ".png";
    }

    static final Map<String, Object> FAIL = obj("code", 0), OK = obj("code", 1);

    // ---- the API ----

    Object route(HttpExchange x, String path, Map<String, String> p, Map<String, Upload> up) throws Exception {
        // The API takes sessions and passwords, so it answers over https only; media and images are plain http too.
        if (path.endsWith(".php") && !(x instanceof HttpsExchange)) return new Reply(403, "text/plain", "https only".getBytes(UTF_8));
        switch (path) {
            case "/login.php": {
                Map<String, Object> u = userByEmail(p.get("email"));
                if (u == null || !str(u, "password").equals(p.get("password"))) return obj("status", 0);
                startSession(x, u);
                return account(u, true);
            }
            case "/responsive/reset_pwd.php": {
                Map<String, Object> u = userByEmail(p.get("email"));
                if (u == null || blank(p.get("newpwd"))) return obj("status", 0);
                u.put("password", p.get("newpwd"));
                return obj("status", 1);
            }
            case "/register.php": return register(x, p, up);
            case "/responsive/fb-android.php": {
                for (Map<String, Object> u : users)
                    if (!blank(p.get("token")) && p.get("token").equals(u.get("fbtoken"))) {
                        startSession(x, u);
                        return obj("code", 1, "param", str(u, "uid"));
                    }
                return FAIL;
            }
            case "/responsive/usrinfo.php":
            case "/responsive/chk_user.php":
            case "/manage/api/brands.php":
            case "/manage/api/convos.php":
            case "/manage/api/content.php":
            case "/manage/api/threads.php": {
                Map<String, Object> u = me(x);
                if (u == null) return FAIL;
                boolean post = x.getRequestMethod().equals("POST");
                if (path.endsWith("usrinfo.php")) {
                    Map<String, Object> profile = account(u, false);
                    profile.remove("status");
                    profile.remove("uid");
                    return obj("uid", u.get("uid"), "profile", profile);
                }
                if (path.endsWith("chk_user.php")) return obj("uid", firstBunch(u));
                if (path.endsWith("brands.php")) return post ? newBrand(u, p) : brands(u);
                if (path.endsWith("convos.php")) return post ? convosPost(u, p, up) : convos(u, arg(p, "bid"));
                if (path.endsWith("content.php")) return post ? contentPost(u, p) : contentGet(u, p);
                return threadsPost(u, p);
            }
            default: return file(path);
        }
    }

    Object register(HttpExchange x, Map<String, String> p, Map<String, Upload> up) {
        String alias = p.get("screenname"), email = p.get("email"), pwd = p.get("password1");
        if (blank(alias) || blank(email) || blank(pwd) || userByEmail(email) != null
                || !email.equals(p.get("email2")) || !pwd.equals(p.get("password2"))) return obj("status", 0);
        long uid = next("user");
        String pic = "images/default.png";
        Upload f = up.get("userpic");
        if (f != null && f.data().length > 0) {
            pic = "images/user" + uid + (f.filename().toLowerCase().endsWith(".png") ? ".png" : ".jpg");
            files.put(pic, f.data());
        }
        Map<String, Object> u = obj("uid", uid, "email", email.trim(), "password", pwd, "alias", alias,
                "firstname", "", "lastname", "", "pic", pic);
        users.add(u);
        startSession(x, u);
        return account(u, false);
    }

    List<Object> brands(Map<String, Object> u) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : bunches) {
            if (bunch(u, num(b, "id")) == null) continue;
            int n = 0;
            for (Map<String, Object> v : books) if (num(v, "bid") == num(b, "id")) n++;
            out.add(obj("id", b.get("id"), "name", b.get("name"), "description", b.get("description"), "num_convos", n));
        }
        return out;
    }

    Object newBrand(Map<String, Object> u, Map<String, String> p) {
        if (!"newbrand".equals(p.get("method")) || !TEMPLATES.contains(p.get("template"))) return FAIL;
        long id = next("bunch");
        // A bunch sent without a name or description gets defaults.
        String name = blank(p.get("name")) ? "bunch" + id : p.get("name").trim();
        String description = blank(p.get("description")) ? name : p.get("description");
        bunches.add(obj("id", id, "owner", u.get("uid"), "name", name, "description", description, "template", p.get("template")));
        return obj("code", 1, "bid", id);
    }

    Object convos(Map<String, Object> u, long bid) {
        if (bunch(u, bid) == null) return FAIL;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : books) {
            if (num(v, "bid") != bid) continue;
            Map<String, Object> st = byId(content, "cid", num(v, "starter_cid"));
            out.add(obj("eid", v.get("eid"), "landing_title", v.get("title"), "resp_time", num(v, "resp_time"),
                    "stvid_title", st == null ? "" : st.get("title"), "stvid_media", st == null ? "" : MEDIA + str(st, "file"),
                    "stvid_cid", v.get("starter_cid"), "stvid_thumbnail", v.get("thumbnail"), "url", MEDIA + "v/" + v.get("eid")));
        }
        return out;
    }

    Object convosPost(Map<String, Object> u, Map<String, String> p, Map<String, Upload> up) {
        String method = String.valueOf(p.get("method"));
        Upload f = up.get("cfile");
        if (method.equals("newconvo")) {
            if (bunch(u, arg(p, "bid")) == null || f == null) return FAIL;
            long eid = next("book");
            Map<String, Object> c = addVideo(eid, p.getOrDefault("heading", ""), f);
            books.add(obj("eid", eid, "bid", arg(p, "bid"), "title", p.getOrDefault("ep_landingtitle", ""),
                    "resp_time", Math.max(arg(p, "murt"), 0), "starter_cid", c.get("cid"),
                    "thumbnail", thumbPath(c.get("cid"), p.getOrDefault("tn_time", "1.0"))));
            return obj("code", 1, "eid", eid);
        }
        Map<String, Object> v = book(u, arg(p, "eid"));
        if (v == null) return FAIL;
        long eid = num(v, "eid");
        if (method.equals("delconvo")) {
            books.remove(v);
            for (Map<String, Object> c : content) if (num(c, "eid") == eid) files.remove(str(c, "file"));
            content.removeIf(c -> num(c, "eid") == eid);
            threads.removeIf(t -> num(t, "eid") == eid);
            return OK;
        }
        if (!method.equals("editconvo") || (p.containsKey("bid") && arg(p, "bid") != num(v, "bid"))) return FAIL;
        Map<String, Object> st = byId(content, "cid", num(v, "starter_cid"));
        if (f != null) {
            st = addVideo(eid, p.getOrDefault("heading", st == null ? "" : str(st, "title")), f);
            v.put("starter_cid", st.get("cid"));
            v.put("thumbnail", thumbPath(st.get("cid"), p.getOrDefault("tn_time", "1.0")));
        }
        if (p.containsKey("heading") && st != null) st.put("title", p.get("heading"));
        if (p.containsKey("ep_landingtitle")) v.put("title", p.get("ep_landingtitle"));
        if (arg(p, "murt") >= 0) v.put("resp_time", arg(p, "murt"));
        if (!blank(p.get("newtn"))) v.put("thumbnail", p.get("newtn").trim().replaceFirst("^https?://[^/]*/", "").replaceFirst("^/+", ""));
        else if (f == null && !blank(p.get("tn_time"))) v.put("thumbnail", thumbPath(v.get("starter_cid"), p.get("tn_time")));
        return OK;
    }

    Object contentGet(Map<String, Object> u, Map<String, String> p) {
        Map<String, Object> v = book(u, arg(p, "eid"));
        if (v == null) return FAIL;
        long eid = num(v, "eid");
        if (p.containsKey("tid")) {
            Map<String, Object> t = thread(eid, arg(p, "tid"));
            if (t == null) return FAIL;
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> l : links(t)) {
                Map<String, Object> c = byId(content, "cid", num(l, "cid"));
                if (c != null) list.add(obj("linkid", l.get("linkid"), "cid", c.get("cid"), "title", c.get("title"), "src", MEDIA + str(c, "file")));
            }
            return obj("content_list", list);
        }
        List<Object> ts = new ArrayList<>(), cs = new ArrayList<>();
        for (Map<String, Object> t : threads) if (num(t, "eid") == eid) ts.add(obj("id", t.get("tid"), "name", t.get("name")));
        for (Map<String, Object> c : content)
            if (num(c, "eid") == eid && Boolean.TRUE.equals(c.get("approved")))
                cs.add(obj("cid", c.get("cid"), "title", c.get("title"), "src", MEDIA + str(c, "file")));
        return obj("threads", ts, "approved_content_list", cs);
    }

    Object contentPost(Map<String, Object> u, Map<String, String> p) {
        Map<String, Object> v = book(u, arg(p, "eid"));
        if (v == null) return FAIL;
        long eid = num(v, "eid");
        Map<String, Object> t = thread(eid, arg(p, "tid"));
        switch (String.valueOf(p.get("method"))) {
            case "addlink": {
                Map<String, Object> c = item(eid, arg(p, "cid"));
                if (t == null || c == null || !Boolean.TRUE.equals(c.get("approved"))) return FAIL;
                links(t).add(obj("linkid", next("link"), "cid", c.get("cid")));
                return OK;
            }
            case "removelink":
                return t != null && links(t).removeIf(l -> num(l, "linkid") == arg(p, "lid")) ? OK : FAIL;
            case "neworder": {
                // The app sends no tid here: the thread is the one holding the listed links.
                List<Long> order = new ArrayList<>();
                for (String s : String.valueOf(p.get("order")).split(",")) if (s.trim().matches("\\d+")) order.add(Long.valueOf(s.trim()));
                for (Map<String, Object> th : threads)
                    if (t == null && num(th, "eid") == eid && !order.isEmpty() && byId(links(th), "linkid", order.get(0)) != null) t = th;
                if (t == null) return order.isEmpty() ? OK : FAIL;
                List<Map<String, Object>> old = links(t), sorted = new ArrayList<>();
                for (Long id : order) {
                    Map<String, Object> l = byId(old, "linkid", id);
                    if (l != null && !sorted.contains(l)) sorted.add(l);
                }
                for (Map<String, Object> l : old) if (!sorted.contains(l)) sorted.add(l);
                t.put("links", sorted);
                return OK;
            }
            case "genthumb": {
                Map<String, Object> c = item(eid, arg(p, "cid"));
                if (c == null) return FAIL;
                List<Object> urls = new ArrayList<>();
                for (int s = 1; s <= 4; s++) urls.add(MEDIA + thumbPath(c.get("cid"), s + ".0"));
                return urls;
            }
            default: return FAIL;
        }
    }

    Object threadsPost(Map<String, Object> u, Map<String, String> p) {
        Map<String, Object> v = book(u, arg(p, "eid"));
        if (v == null) return FAIL;
        long eid = num(v, "eid");
        Map<String, Object> t = thread(eid, arg(p, "id"));
        String method = String.valueOf(p.get("method")), name = p.get("name");
        if (method.equals("add") && !blank(name)) threads.add(obj("tid", next("thread"), "eid", eid, "name", name.trim(), "links", new ArrayList<>()));
        else if (method.equals("rename") && t != null && !blank(name)) t.put("name", name.trim());
        else if (method.equals("del") && t != null && links(t).isEmpty()) threads.remove(t);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> th : threads) if (num(th, "eid") == eid) out.add(obj("id", th.get("tid"), "name", th.get("name")));
        return out;
    }

    /** Stored files, a videobook's public page, generated placeholder images; 404 otherwise. */
    Object file(String path) throws Exception {
        String rel = path.replaceFirst("^/+", "");
        String lower = rel.toLowerCase();
        byte[] data = files.get(rel);
        if (data != null) {
            String type = lower.endsWith(".png") ? "image/png" : lower.matches(".*\\.jpe?g") ? "image/jpeg"
                    : lower.endsWith(".mov") ? "video/quicktime" : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            return new Reply(200, type, data);
        }
        if (rel.matches("v/\\d+") && byId(books, "eid", Long.parseLong(rel.substring(2))) != null) {
            Map<String, Object> v = byId(books, "eid", Long.parseLong(rel.substring(2)));
            Map<String, Object> st = byId(content, "cid", num(v, "starter_cid"));
            String html = "<!DOCTYPE html><html><head><title>" + esc(str(v, "title")) + "</title></head><body><h1>"
                    + esc(str(v, "title")) + "</h1>" + (st == null ? "" : "<video controls src=\"/" + esc(str(st, "file")) + "\"></video>")
                    + "</body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
        }
        if (lower.matches(".*\\.(png|jpe?g)")) {
            BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int[] px = new int[64 * 64];
            Arrays.fill(px, (rel.hashCode() * 0x9E3779B1) >>> 8);
            im.setRGB(0, 0, 64, 64, px, 0, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        }
        return new Reply(404, "text/plain", "not found".getBytes(UTF_8));
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
}
