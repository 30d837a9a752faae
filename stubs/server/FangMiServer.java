// Stands in for the FangMi app's server: a small HTTP server on 127.0.0.1 answering the app's
// JSON endpoints, its HTML pages and file downloads, with state in memory seeded from
// fangmi-data.tsv.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The app's server. Requests carry form-urlencoded or multipart parameters; the user is the one
 * whose {@code bduss} the request carries (a new bduss makes a new user). Answers are
 * {"request_id": ..., "result": ...}; a request lacking what it needs gets 400 {"error": ...}.
 */
public class FangMiServer {
    static final String MAGIC = "FangMi#KDIONAD834JLGNA9U034HN:";
    static final String JSON = "application/json; charset=utf-8";
    static final String[] ROLE_NAMES = {"", "业内专家", "热心业主"};
    static final String[] STATUS_NAMES = {"未认证", "认证中", "已认证"};
    /** The portrait the chat links hand over for a user who has uploaded none (the app's chat needs one). */
    static final String DEFAULT_PORTRAIT = "default_portrait.png";
    /** The verification keys stored per role (index 1 expert, 2 owner); [1] is the one required. */
    static final String[][] VERIFY_KEYS = {{},
            {"city_id", "district", "career_starttime", "seniority", "description", "field"},
            {"city_id", "estate", "estate_intime", "field"}};

    record District(int id, String city, String name) {
    }

    record Area(int id, int district, String name, double lat, double lng) {
    }

    record Estate(int id, int area, String name, double lat, double lng, String price, String year) {
    }

    record Part(String filename, byte[] data) {
    }

    /** A request that cannot be answered: its status code and message. */
    static class Bad extends RuntimeException {
        final int code;

        Bad(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A user; role 0 none, 1 expert, 2 owner; status 0 none, 1 in review, 2 verified. */
    static class User {
        String bduss, name, rcUid, family = "", traffic = "", portrait = "", channelId;
        String start = "9:00", end = "21:00";
        int sms = 1, role, status;
        /** Verification record per role ("1"/"2"); cert_pic holds a file name. */
        final Map<String, Map<String, String>> verify = new HashMap<>();
    }

    /** A question and, per addressed user, the chat status: 1 waiting, 2 chatting, 4/5 ended by asker/answerer. */
    static class Consult {
        String cid, type, question, longitude, latitude, ids;
        int role;
        User asker;
        long time;
        final Map<User, String> targets = new LinkedHashMap<>();
    }

    final Map<Integer, District> districts = new LinkedHashMap<>();
    final Map<Integer, Area> areas = new LinkedHashMap<>();
    final Map<Integer, Estate> estates = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Consult> consults = new ArrayList<>();
    final List<String[]> updates = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    int nextId = 1;
    long requests;

    private final HttpServer mHttp;
    private final ExecutorService mPool;

    private FangMiServer(int port) throws IOException {
        load();
        files.put(DEFAULT_PORTRAIT, thumbnail("portrait"));
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fangmi-server");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mPool);
        mHttp.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at this port (0 = a free one). */
    public static FangMiServer start(int port) throws IOException {
        FangMiServer server = new FangMiServer(port);
        server.mHttp.start();
        return server;
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        mHttp.stop(0);
        mPool.shutdownNow();
    }

    /** The push channel id posted by the user with this bduss, or null. */
    public synchronized String getChannelId(String bduss) {
        User u = users.get(bduss);
        return u == null ? null : u.channelId;
    }

    /**
     * The consultations asked so far, oldest first, each with cid, asker (bduss), target_role,
     * type, question, longitude, latitude, ids and targets ("rc_uid:status", comma-joined).
     */
    public synchronized List<Map<String, String>> getConsultations() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Consult c : consults) {
            List<String> targets = new ArrayList<>();
            c.targets.forEach((u, s) -> targets.add(u.rcUid + ":" + s));
            Map<String, String> m = new LinkedHashMap<>();
            m.put("cid", c.cid);
            m.put("asker", c.asker.bduss);
            m.put("target_role", String.valueOf(c.role));
            m.put("type", c.type);
            m.put("question", c.question);
            m.put("longitude", c.longitude);
            m.put("latitude", c.latitude);
            m.put("ids", c.ids);
            m.put("targets", String.join(",", targets));
            list.add(m);
        }
        return list;
    }

    public static void main(String[] args) throws IOException {
        FangMiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8360);
        System.out.println("FangMi server at " + server.getUrl());
    }

    // ---- seed data ----

    private void load() throws IOException {
        InputStream in = FangMiServer.class.getResourceAsStream("/server/fangmi-data.tsv");
        if (in == null) {
            in = new FileInputStream("stubs/server/fangmi-data.tsv");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                switch (f[0]) {
                case "district":
                    districts.put(Integer.parseInt(f[1]), new District(Integer.parseInt(f[1]), f[2], f[3]));
                    break;
                case "area":
                    areas.put(Integer.parseInt(f[1]), new Area(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3],
                            Double.parseDouble(f[4]), Double.parseDouble(f[5])));
                    break;
                case "estate":
                    estates.put(Integer.parseInt(f[1]), new Estate(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3],
                            Double.parseDouble(f[4]), Double.parseDouble(f[5]), f[6], f[7]));
                    break;
                case "expert": {
                    int district = Integer.parseInt(f[4].split(",")[0]);
                    String seniority = String.valueOf(Year.now().getValue() - Integer.parseInt(f[5]));
                    seed(f, 1).verify.put("1", record(VERIFY_KEYS[1], districts.get(district).city(), f[4], f[5],
                            seniority, f[7], f[6]));
                    break;
                }
                case "owner": {
                    Estate e = estates.get(Integer.parseInt(f[4]));
                    String city = districts.get(areas.get(e.area()).district()).city();
                    seed(f, 2).verify.put("2", record(VERIFY_KEYS[2], city, f[4], f[5], f[6]));
                    break;
                }
                case "update":
                    updates.add(f);
                    files.put(packageName(f[2]), makePackage(f[2]));
                    break;
                default:
                    break;
                }
            }
        }
    }

    private User seed(String[] f, int role) {
        User u = user("BDUSS-" + f[1]);
        u.name = f[2];
        u.rcUid = f[3];
        u.role = role;
        u.status = 2;
        return u;
    }

    private static Map<String, String> record(String[] keys, String... values) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            r.put(keys[i], values[i]);
        }
        return r;
    }

    private static String packageName(String version) {
        return "fangmi-" + version + ".apk";
    }

    /** A few KB of bytes that stand for the app package of this version. */
    private static byte[] makePackage(String version) {
        byte[] data = new byte[4096];
        byte[] head = ("FangMi " + version + " package\n").getBytes(UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] = i < head.length ? head[i] : (byte) (i * 31);
        }
        return data;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        // A proxied request names an absolute URI; a path starting "//" would parse as an authority.
        // The path is taken as sent: "//list/maplist" is no endpoint.
        URI uri = ex.getRequestURI();
        String path = (uri.getScheme() != null ? uri.getPath() : uri.toString().replaceFirst("[?#].*", ""))
                .replaceFirst("^/", "");
        int code = 200;
        String type = JSON;
        byte[] body;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, Part> parts = new HashMap<>();
            readParams(ex, p, parts);
            synchronized (this) {
                if (path.startsWith("file/")) {
                    body = files.get(path.substring(5));
                    if (body == null) {
                        throw new Bad(404, "no such file: " + path);
                    }
                    type = contentType(path);
                } else if (path.startsWith("scape/")) {
                    body = thumbnail(need(p, "sid"));
                    type = "image/png";
                } else if (path.startsWith("page/")) {
                    body = page(path, p).getBytes(UTF_8);
                    type = "text/html; charset=utf-8";
                } else {
                    Map<String, Object> answer = obj("request_id", "r" + (++requests), "result", api(path, p, parts));
                    body = json(answer).getBytes(UTF_8);
                }
            }
        } catch (Bad e) {
            code = e.code;
            type = JSON;
            body = json(obj("error", e.getMessage())).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, Part> parts) throws IOException {
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!m.find()) {
                throw new Bad(400, "multipart without boundary");
            }
            parseMultipart(body, m.group(1), p, parts);
        } else {
            parseForm(new String(body, UTF_8), p);
        }
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            p.put(URLDecoder.decode(key, UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    /** Splits a multipart/form-data body: plain parts into p, parts with a filename into parts. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, Part> parts) {
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                throw new Bad(400, "malformed multipart body");
            }
            String head = new String(body, start, headEnd - start, UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = headerAttr(head, "name");
            String filename = headerAttr(head, "filename");
            if (name != null && filename == null) {
                p.put(name, new String(data, UTF_8));
            } else if (name != null) {
                parts.put(name, new Part(filename, data));
            }
            pos = next;
        }
    }

    private static String headerAttr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        return Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
                "apk", "application/vnd.android.package-archive").getOrDefault(ext, "application/octet-stream");
    }

    /** The panorama plug-in's thumbnail: a small PNG whose colours come from the scene id. */
    private static byte[] thumbnail(String sid) {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int sky = sid.hashCode() & 0xffffff;
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, y < 20 ? sky : (sky >> 1) & 0x7f7f7f);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- parameters and lookups ----

    private static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null) {
            throw new Bad(400, "missing " + key);
        }
        return value;
    }

    private static double number(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(need(p, key));
        } catch (NumberFormatException e) {
            throw new Bad(400, "not a number: " + key);
        }
    }

    /** A role parameter: 1 expert or 2 owner. */
    private static int role(Map<String, String> p, String key) {
        String role = need(p, key);
        if (!"1".equals(role) && !"2".equals(role)) {
            throw new Bad(400, key + " must be 1 or 2");
        }
        return Integer.parseInt(role);
    }

    /** The user whose bduss the request carries; a new bduss makes a new user. */
    private User me(Map<String, String> p) {
        String bduss = need(p, "bduss");
        if (bduss.isEmpty()) {
            throw new Bad(400, "empty bduss");
        }
        return user(bduss);
    }

    private User user(String bduss) {
        User u = users.get(bduss);
        if (u == null) {
            u = new User();
            u.bduss = bduss;
            u.name = bduss.startsWith("BDUSS-") ? bduss.substring(6) : bduss;
            u.rcUid = "u" + (nextId++);
            users.put(bduss, u);
        }
        return u;
    }

    private User byRcUid(String rcUid) {
        return users.values().stream().filter(u -> u.rcUid.equals(rcUid)).findFirst()
                .orElseThrow(() -> new Bad(404, "no such user: " + rcUid));
    }

    private boolean verified(User u, int role) {
        return u.status == 2 && u.role == role;
    }

    private Set<String> districtsOf(User u) {
        return split(u.verify.getOrDefault("1", Map.of()).get("district"));
    }

    private static Set<String> split(String list) {
        Set<String> set = new HashSet<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty()) {
                    set.add(s.trim());
                }
            }
        }
        return set;
    }

    private String districtNames(String ids) {
        List<String> names = new ArrayList<>();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            District d = districts.get(parseId(id));
            if (d != null) {
                names.add(d.name());
            }
        }
        return String.join(",", names);
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String estateName(String id) {
        Estate e = id == null ? null : estates.get(parseId(id));
        return e == null ? "" : e.name();
    }

    private long estateCount(int area) {
        return estates.values().stream().filter(e -> e.area() == area).count();
    }

    private long verifiedOwners(int estate) {
        return users.values().stream().filter(u -> reaches(u, 2, Set.of(String.valueOf(estate)))).count();
    }

    /**
     * Whether a question to these places reaches u: a verified expert (role 1) with a district among
     * the places' district ids, or a verified owner (role 2) of one of the places' estate ids.
     */
    private boolean reaches(User u, int role, Set<String> places) {
        return role == 1 ? verified(u, 1) && !Collections.disjoint(districtsOf(u), places)
                : verified(u, 2) && places.contains(u.verify.get("2").get("estate"));
    }

    private String store(Part part) {
        String filename = part.filename();
        int dot = filename.lastIndexOf('.');
        String name = (nextId++) + (dot < 0 ? ".jpg" : filename.substring(dot).toLowerCase());
        files.put(name, part.data());
        return name;
    }

    private String fileUrl(String name) {
        return name == null || name.isEmpty() ? "" : getUrl() + "file/" + name;
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---- JSON endpoints ----

    private Object api(String path, Map<String, String> p, Map<String, Part> parts) {
        switch (path) {
        case "user/getprofile":
            return profile(me(p));
        case "user/editprofile":
            return editProfile(me(p), p, parts);
        case "user/getverify":
            return verifyRecord(me(p), role(p, "role"));
        case "user/postverify":
            return postVerify(me(p), p, parts);
        case "user/getoptions": {
            User u = me(p);
            return obj("consult_start_time", u.start, "consult_end_time", u.end, "is_sms", u.sms);
        }
        case "user/postchannelid": {
            User u = me(p);
            u.channelId = need(p, "channel_id");
            return obj("channel_id", u.channelId);
        }
        case "list/district": {
            String city = need(p, "city_id");
            List<Object> list = new ArrayList<>();
            for (District d : districts.values()) {
                if (d.city().equals(city)) {
                    list.add(obj("district_id", d.id(), "district_name", d.name()));
                }
            }
            return list;
        }
        case "list/areasearch": {
            String query = need(p, "query");
            String city = need(p, "city_id");
            List<Object> list = new ArrayList<>();
            for (Area a : areas.values()) {
                if (a.name().contains(query) && districts.get(a.district()).city().equals(city)) {
                    list.add(obj("area_id", a.id(), "area_name", a.name(), "latitude", a.lat(),
                            "longitude", a.lng(), "estate_num", estateCount(a.id())));
                }
            }
            return list;
        }
        case "list/estate": {
            String query = need(p, "query");
            List<Object> list = new ArrayList<>();
            for (Estate e : estates.values()) {
                if (e.name().contains(query)) {
                    Area a = areas.get(e.area());
                    list.add(obj("estate_id", e.id(), "estate_name", e.name(), "longitude", e.lng(),
                            "latitude", e.lat(), "avg_price", e.price(), "district",
                            districts.get(a.district()).name(), "area", a.name(), "verifiedCount", verifiedOwners(e.id())));
                }
            }
            return list;
        }
        case "list/maplist":
            return mapList(p);
        case "common/update": {
            String device = need(p, "device_type");
            List<Object> list = new ArrayList<>();
            for (String[] u : updates) {
                if (u[1].equals(device)) {
                    list.add(obj("device_type", u[1], "version", u[2], "url", fileUrl(packageName(u[2])),
                            "changelog", u[3]));
                }
            }
            return list;
        }
        case "consultation/ask":
            return ask(me(p), p);
        case "consultation/startchat": {
            User u = me(p);
            Consult c = consult(need(p, "cid"));
            if (c.asker != u && !c.targets.containsKey(u)) {
                throw new Bad(400, "not part of consultation " + c.cid);
            }
            if ("1".equals(c.targets.get(u))) {
                c.targets.put(u, "2");
            }
            return obj("cid", c.cid);
        }
        case "consultation/endchat": {
            User u = me(p);
            User other = byRcUid(need(p, "other_rc_uid"));
            int ended = 0;
            for (Consult c : consults) {
                if (c.asker == u && "2".equals(c.targets.get(other))) {
                    c.targets.put(other, "4");
                    ended++;
                } else if (c.asker == other && "2".equals(c.targets.get(u))) {
                    c.targets.put(u, "5");
                    ended++;
                }
            }
            return obj("ended", ended);
        }
        default:
            throw new Bad(404, "no such endpoint: " + path);
        }
    }

    private Map<String, Object> profile(User u) {
        Map<String, String> expert = u.verify.getOrDefault("1", Map.of());
        Map<String, String> owner = u.verify.getOrDefault("2", Map.of());
        // rc_token is made here from rc_uid, not issued through RongCloud's server API as tokens
        // for the real IM service are.
        return obj("name", u.name, "sex", "", "description", expert.getOrDefault("description", ""),
                "estate", owner.getOrDefault("estate", ""), "estate_display", estateName(owner.get("estate")),
                "family_type", u.family, "traffic_mode", u.traffic, "headportrait_url", fileUrl(u.portrait),
                "status", String.valueOf(u.status), "deny_reason", "", "role", String.valueOf(u.role),
                "role_name", ROLE_NAMES[u.role], "status_display", STATUS_NAMES[u.status],
                "rc_uid", u.rcUid, "rc_token", "token-" + u.rcUid);
    }

    private Map<String, Object> editProfile(User u, Map<String, String> p, Map<String, Part> parts) {
        u.name = p.getOrDefault("name", u.name);
        u.family = p.getOrDefault("family_type", u.family);
        u.traffic = p.getOrDefault("traffic_mode", u.traffic);
        u.start = p.getOrDefault("consult_start_time", u.start);
        u.end = p.getOrDefault("consult_end_time", u.end);
        if (p.containsKey("is_sms")) {
            u.sms = (int) number(p, "is_sms");
        }
        if (parts.containsKey("headportrait")) {
            u.portrait = store(parts.get("headportrait"));
        }
        return profile(u);
    }

    private Map<String, Object> verifyRecord(User u, int role) {
        Map<String, String> r = u.verify.get(String.valueOf(role));
        if (r == null) {
            return null;
        }
        Map<String, Object> result = obj("role", String.valueOf(role));
        result.putAll(r);
        if (role == 1) {
            result.put("district_display", districtNames(r.get("district")));
        } else {
            result.put("estate_display", estateName(r.get("estate")));
        }
        result.put("cert_pic", fileUrl(r.get("cert_pic")));
        return result;
    }

    private Map<String, Object> postVerify(User u, Map<String, String> p, Map<String, Part> parts) {
        int role = role(p, "role");
        String[] keys = VERIFY_KEYS[role];
        need(p, keys[1]);
        if (!parts.containsKey("cert_pic")) {
            throw new Bad(400, "missing cert_pic");
        }
        Map<String, String> r = new LinkedHashMap<>();
        for (String key : keys) {
            if (p.containsKey(key)) {
                r.put(key, p.get(key));
            }
        }
        r.put("cert_pic", store(parts.get("cert_pic")));
        u.verify.put(String.valueOf(role), r);
        u.role = role;
        u.status = 1;
        return profile(u);
    }

    /** Areas (role 1) or estates (role 2) inside the screen radius, nearest first, and whom the circle reaches. */
    private Map<String, Object> mapList(Map<String, String> p) {
        int role = role(p, "target_role");
        double lat = number(p, "latitude"), lng = number(p, "longitude");
        double circle = number(p, "circle_radius"), screen = number(p, "screen_radius");
        int ps = (int) number(p, "ps");
        List<Object> list = new ArrayList<>();
        Set<String> inCircle = new HashSet<>();
        String position = areas.values().stream().min(Comparator.comparingDouble(a -> distance(lat, lng, a.lat(), a.lng())))
                .map(Area::name).orElse("");
        int count = 0;
        if (role == 1) {
            List<Area> near = new ArrayList<>(areas.values());
            near.sort(Comparator.comparingDouble(a -> distance(lat, lng, a.lat(), a.lng())));
            for (Area a : near) {
                double d = distance(lat, lng, a.lat(), a.lng());
                if (d <= circle) {
                    inCircle.add(String.valueOf(a.district()));
                }
                if (d <= screen && list.size() < ps) {
                    list.add(obj("id", String.valueOf(a.id()), "name", a.name(), "latitude", a.lat(),
                            "longitude", a.lng(), "estate_num", estateCount(a.id()), "in_circle", String.valueOf(d <= circle)));
                }
            }
        } else {
            List<Estate> near = new ArrayList<>(estates.values());
            near.sort(Comparator.comparingDouble(e -> distance(lat, lng, e.lat(), e.lng())));
            for (Estate e : near) {
                double d = distance(lat, lng, e.lat(), e.lng());
                if (d <= circle) {
                    inCircle.add(String.valueOf(e.id()));
                }
                if (d <= screen && list.size() < ps) {
                    list.add(obj("id", String.valueOf(e.id()), "estate_name", e.name(), "avg_price", e.price(),
                            "build_year", e.year(), "latitude", e.lat(), "longitude", e.lng(),
                            "in_circle", String.valueOf(d <= circle)));
                }
            }
        }
        for (User u : users.values()) {
            if (reaches(u, role, inCircle)) {
                count++;
            }
        }
        return obj("position_name", position, role == 1 ? "area_list" : "estate_list", list,
                "target_num", String.valueOf(count));
    }

    /** A new consultation addressed to the verified experts of the areas' districts, or the verified owners of the estates. */
    private Map<String, Object> ask(User u, Map<String, String> p) {
        Consult c = new Consult();
        c.role = role(p, "target_role");
        c.question = need(p, "question");
        c.ids = need(p, "ids");
        if (c.question.trim().isEmpty() || split(c.ids).isEmpty()) {
            throw new Bad(400, "empty question or ids");
        }
        c.type = p.getOrDefault("type", "");
        c.longitude = p.getOrDefault("longitude", "");
        c.latitude = p.getOrDefault("latitude", "");
        c.cid = "c" + (nextId++);
        c.asker = u;
        c.time = System.currentTimeMillis();
        Set<String> ids = split(c.ids);
        Set<String> places = ids;
        if (c.role == 1) {
            places = new HashSet<>();
            for (String id : ids) {
                Area a = areas.get(parseId(id));
                if (a != null) {
                    places.add(String.valueOf(a.district()));
                }
            }
        }
        for (User t : users.values()) {
            if (t != u && reaches(t, c.role, places)) {
                c.targets.put(t, "1");
            }
        }
        consults.add(c);
        return obj("cid", c.cid);
    }

    private Consult consult(String cid) {
        return consults.stream().filter(c -> c.cid.equals(cid)).findFirst()
                .orElseThrow(() -> new Bad(404, "no such consultation: " + cid));
    }

    // ---- HTML pages ----

    private String page(String path, Map<String, String> p) {
        User u = me(p);
        StringBuilder b = new StringBuilder();
        String title;
        switch (path) {
        case "page/myconsult":
            title = "我的咨询";
            for (int i = consults.size() - 1; i >= 0; i--) {
                Consult c = consults.get(i);
                if (c.asker != u) {
                    continue;
                }
                b.append("<div class=\"consult\">").append(questionLine(c)).append("<p>已发给")
                        .append(c.targets.size()).append("位").append(c.role == 1 ? "专家" : "业主").append("</p><ul>");
                int answers = 0;
                for (Map.Entry<User, String> t : c.targets.entrySet()) {
                    if (!"1".equals(t.getValue())) {
                        b.append("<li>").append(imLink(t.getKey(), c, t.getValue())).append(' ')
                                .append(statusText(t.getValue())).append(' ').append(profileLink(t.getKey())).append("</li>");
                        answers++;
                    }
                }
                b.append(answers == 0 ? "<li>暂无回答</li>" : "").append("</ul></div>");
            }
            if (b.length() == 0) {
                b.append("<p>还没有提问</p>");
            }
            b.append("<p>").append(link("我的回答", obj("method", "change_tab"))).append("</p>");
            break;
        case "page/myanswer":
            title = "我的回答";
            for (int i = consults.size() - 1; i >= 0; i--) {
                Consult c = consults.get(i);
                String status = c.targets.get(u);
                if (status != null) {
                    b.append("<div class=\"consult\">").append(questionLine(c)).append("<p>")
                            .append(imLink(c.asker, c, status)).append(' ').append(statusText(status)).append(' ')
                            .append(profileLink(c.asker)).append("</p></div>");
                }
            }
            if (b.length() == 0) {
                b.append("<p>还没有收到提问</p>");
            }
            break;
        case "page/profile": {
            User o = byRcUid(need(p, "pass_id"));
            title = o.name;
            if (!o.portrait.isEmpty()) {
                b.append("<img src=\"").append(fileUrl(o.portrait)).append("\" width=\"80\">");
            }
            b.append("<p>").append(esc(o.name)).append("</p><p>").append(ROLE_NAMES[o.role]).append(' ')
                    .append(STATUS_NAMES[o.status]).append("</p>");
            if (o.status == 2) {
                Map<String, String> r = o.verify.get(String.valueOf(o.role));
                if (o.role == 1) {
                    b.append("<p>擅长区域：").append(esc(districtNames(r.get("district")))).append("</p><p>从业年限：")
                            .append(esc(r.getOrDefault("seniority", ""))).append("年</p><p>")
                            .append(esc(r.getOrDefault("description", ""))).append("</p>");
                } else {
                    b.append("<p>小区：").append(esc(estateName(r.get("estate")))).append("</p><p>入住：")
                            .append(esc(r.getOrDefault("estate_intime", ""))).append("年</p>");
                }
                b.append("<p>擅长：").append(esc(r.getOrDefault("field", ""))).append("</p>");
            }
            int answered = 0;
            for (Consult c : consults) {
                String s = c.targets.get(o);
                answered += s != null && !"1".equals(s) ? 1 : 0;
            }
            b.append("<p>已回答").append(answered).append("个问题</p>");
            break;
        }
        default:
            throw new Bad(404, "no such page: " + path);
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
                + "</h1>" + b + "</body></html>";
    }

    private String questionLine(Consult c) {
        return "<p class=\"question\">" + esc(c.question) + "</p><p>" + esc(c.type) + " · "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(c.time)) + "</p>";
    }

    private static String statusText(String status) {
        return "1".equals(status) ? "待回答" : "2".equals(status) ? "对话中" : "已结束";
    }

    private String imLink(User other, Consult c, String status) {
        return link(other.name, obj("method", "invoke_im", "rc_uid", other.rcUid, "username", other.name,
                "headportrait", fileUrl(other.portrait.isEmpty() ? DEFAULT_PORTRAIT : other.portrait), "cid", c.cid,
                "status", status, "question", c.question));
    }

    private static String profileLink(User other) {
        return link("主页", obj("method", "open_profile", "pass_id", other.rcUid, "title", other.name));
    }

    /** A link that hands msg to the app's WebChromeClient through console.log. */
    private static String link(String text, Map<String, Object> msg) {
        return "<a href=\"#\" onclick='console.log(\"" + MAGIC + "\" + JSON.stringify(" + json(msg)
                + "));return false;'>" + esc(text) + "</a>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- JSON writing ----

    /** A map of alternating keys and values, in order. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Writes maps, collections, numbers, booleans, strings and null as JSON; strings also stay safe inside HTML. */
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                quote(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            String sep = "";
            for (Object item : c) {
                b.append(sep);
                write(b, item);
                sep = ",";
            }
            b.append(']');
        } else {
            quote(b, o.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20 || "<>&'\u2028\u2029".indexOf(ch) >= 0) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        b.append('"');
    }
}
