// Stands in for the app's backend (service.example/api/0.1/): a small in-memory HTTP server on 127.0.0.1.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Answers every path the app posts to, from data kept in memory. The fixed lists are read at start
 * from the JSON files next to this one (directory set by -Devnera.server.data, default
 * stubs/server). The user of a request is the one whose key is in the X-StarBeeToken header.
 */
public class ApiServer implements HttpHandler {

    private static final String PREFIX = "/api/0.1/";
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().create();
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final String PROFILE_BONUS_GIVEN = "既にプロフィール完成ボーナスが発行されています";

    /** What server/informations_android reports: 1 normal, 1000 maintenance, 2000 outdated client. */
    public volatile int status;
    /** Requests that are only kept: "report", "call_report", "push", "payment". */
    public final Map<String, List<Map<String, Object>>> records = new HashMap<>();

    private final HttpServer http;
    private final Map<String, Object> settings;
    private final Map<String, Object> content;
    private final List<Object> prefectures;
    private final List<Object> products;
    private final Map<String, Object> templates;
    private final String dataTime = now();
    private final Random random = new Random();
    private long lastId;

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, byte[]> images = new HashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Visit> footprints = new ArrayList<>();
    private final Map<Long, Call> calls = new LinkedHashMap<>();
    private final Set<String> bannedIdfas = new HashSet<>();
    private final Set<String> purchaseTokens = new HashSet<>();

    private static class User {
        long id, createdMs, footprintsSeen;
        String token, idfa, name, birthday, pr, bonusDate, inviteCode, pushId;
        int gender, stars, status = 1, bonusCount, bonusAdded;
        Long prefecture, area, imageId;
        Integer style, blood, smoking, drinking;
        boolean callEnable, callPermit, videoEnable, videoPermit, standby;
        boolean profileBonus, purchased, beginnerBought, invited;
        Set<Long> blocked = new HashSet<>();
    }

    private static class Msg {
        long id, from, to;
        int type;
        String text, created;
    }

    private static class Post {
        long id, user, area, prefecture;
        String text, created;
    }

    private static class Visit {
        long id, from, to;
        String created;
    }

    private static class Call {
        long id, from, to, startMs;
        int type, status;
        String key;
        Map<Long, Integer> charged = new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    private ApiServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        settings = (Map<String, Object>) load("settings.json");
        content = (Map<String, Object>) load("content.json");
        prefectures = (List<Object>) load("prefectures.json");
        products = (List<Object>) load("products.json");
        templates = (Map<String, Object>) load("templates.json");
        status = num(map(settings, "server").get("status"));
        for (Object o : (List<Object>) load("users.json")) {
            seedUser((Map<String, Object>) o);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PREFIX, this);
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }
        }));
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /** The base URL for the app's setting evnera.api.url. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    /** Refuses an advertising id: user/exist_idfa reports it banned and user/create fails. */
    public synchronized void ban(String idfa) {
        bannedIdfas.add(idfa);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }

    // ---- transport ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Object reply;
        int code = 200;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> p = type != null && type.startsWith("multipart/")
                    ? multipart(body, type) : json(body);
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            synchronized (this) {
                reply = route(path, p, userByToken(ex.getRequestHeaders().getFirst("X-StarBeeToken")));
            }
            if (reply == null) {
                code = 404;
                reply = fail(404);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = fail(500);
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] body) {
        Map<String, Object> p = GSON.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
        return p == null ? new HashMap<String, Object>() : p;
    }

    /** Text parts become strings, parts with a filename stay bytes. */
    private static Map<String, Object> multipart(byte[] body, String type) {
        Map<String, Object> p = new HashMap<>();
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (head < 0 || !name.find() || name.start() > head) {
                continue;
            }
            byte[] data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            boolean isFile = part.substring(0, head).contains("filename=");
            p.put(name.group(1), isFile ? data : new String(data, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static Object load(String name) throws IOException {
        String dir = System.getProperty("evnera.server.data", "stubs/server");
        return GSON.fromJson(new String(Files.readAllBytes(Paths.get(dir, name)), StandardCharsets.UTF_8), Object.class);
    }

    // ---- small helpers ----

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) {
            m.put((String) kv[n], kv[n + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", true);
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> fail(int code) {
        return obj("result", false, "result_code", code);
    }

    private static String s(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v == null ? null : v.toString();
    }

    private static Long l(Map<String, Object> p, String key) {
        try {
            return Long.valueOf(s(p, key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int i(Map<String, Object> p, String key, int def) {
        Long v = l(p, key);
        return v == null ? def : v.intValue();
    }

    private static boolean flag(Map<String, Object> p, String key) {
        return "1".equals(s(p, key)) || "true".equals(s(p, key));
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }

    private static Integer opt(Map<String, Object> d, String key) {
        return d.get(key) == null ? null : Integer.valueOf(num(d.get(key)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String key) {
        return (Map<String, Object>) m.get(key);
    }

    private int setting(String group, String key) {
        return num(map(settings, group).get(key));
    }

    private String text(String key, Object... args) {
        return String.format((String) map(settings, "texts").get(key), args);
    }

    private static String format(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.JAPAN).format(new Date(ms));
    }

    private static String now() {
        return format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
    }

    private long newId() {
        return ++lastId;
    }

    private String newToken() {
        while (true) {
            String token = String.valueOf(100000000 + random.nextInt(900000000));
            if (userByToken(token) == null) {
                return token;
            }
        }
    }

    // ---- lookups ----

    private User userByToken(String token) {
        for (User u : users.values()) {
            if (u.status == 1 && u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private User alive(Long id) {
        User u = id == null ? null : users.get(id);
        return u != null && u.status == 1 ? u : null;
    }

    private boolean blockedBetween(User a, User b) {
        return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> prefecture(Long id) {
        for (Object o : prefectures) {
            Map<String, Object> pref = (Map<String, Object>) o;
            if (pref.get("id").equals(id)) {
                return pref;
            }
        }
        return null;
    }

    /** The prefecture holding the area, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> prefectureOfArea(Long areaId) {
        for (Object o : prefectures) {
            for (Object a : (List<Object>) ((Map<String, Object>) o).get("areas")) {
                if (((Map<String, Object>) a).get("id").equals(areaId)) {
                    return (Map<String, Object>) o;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static String areaName(Map<String, Object> pref, Long areaId) {
        for (Object a : (List<Object>) pref.get("areas")) {
            if (((Map<String, Object>) a).get("id").equals(areaId)) {
                return (String) ((Map<String, Object>) a).get("name");
            }
        }
        return null;
    }

    private static Map<String, Object> prefectureJson(Map<String, Object> pref) {
        return obj("id", pref.get("id"), "name", pref.get("name"), "country_id", pref.get("country_id"));
    }

    /** A user as the app's User.fromJson reads it; star_num only for the user himself. */
    private Map<String, Object> userJson(User u, User me, String imageSize) throws IOException {
        int likes = 0;
        for (Msg m : messages) {
            if (m.to == u.id && m.type == 2) {
                likes++;
            }
        }
        Map<String, Object> m = obj("id", u.id, "username", u.name, "birthday", u.birthday,
                "gender_type", u.gender, "star_num", u == me ? u.stars : null, "image_id", u.imageId,
                "country_id", 1, "prefecture_id", u.prefecture, "area_id", u.area,
                "style_type", u.style, "blood_type", u.blood, "smoking_type", u.smoking,
                "drinking_type", u.drinking, "pr", u.pr, "status", u.status,
                "call_phone_enable", u.callEnable, "call_phone_permit", u.callPermit,
                "video_call_enable", u.videoEnable, "video_call_permit", u.videoPermit,
                "standby_call_phone", u.standby, "total_like_count", likes);
        Map<String, Object> pref = prefecture(u.prefecture);
        if (pref != null) {
            m.put("Prefecture", prefectureJson(pref));
            String area = areaName(pref, u.area);
            if (area != null) {
                m.put("Area", obj("id", u.area, "name", area));
            }
        }
        if (imageSize != null && u.imageId != null) {
            m.put("image", image(u.imageId, imageSize));
        }
        return m;
    }

    private static Map<String, Object> messageJson(Msg m) {
        return obj("id", m.id, "to_id", m.to, "from_id", m.from, "type", m.type,
                "message", m.text, "created", m.created);
    }

    // ---- images ----

    /** The stored PNG, scaled so its longer side is the size asked ("original" keeps it), as base64. */
    private String image(long id, String size) throws IOException {
        byte[] png = images.get(id);
        if (png == null) {
            return null;
        }
        if (!"original".equals(size)) {
            int n = Integer.parseInt(size);
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
            int w = src.getWidth() >= src.getHeight() ? n : Math.max(1, n * src.getWidth() / src.getHeight());
            int h = src.getHeight() >= src.getWidth() ? n : Math.max(1, n * src.getHeight() / src.getWidth());
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            png = png(dst);
        }
        return Base64.getEncoder().encodeToString(png);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The peer key as the app's AesCipher decrypts it: AES/ECB/PKCS5Padding, Base64. */
    private static String encryptPeerKey(String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec("evnera-peer-key1".getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- data ----

    private User newUser(String name, String birthday, int gender, Long prefecture, Long area) {
        User u = new User();
        u.id = newId();
        u.token = newToken();
        u.name = name;
        u.birthday = birthday;
        u.gender = gender;
        u.prefecture = prefecture;
        u.area = area;
        u.stars = setting("stars", "initial");
        u.createdMs = System.currentTimeMillis();
        u.inviteCode = Long.toString(2821109907456L + u.id * 7919, 36).toUpperCase(Locale.ROOT);
        users.put(u.id, u);
        return u;
    }

    @SuppressWarnings("unchecked")
    private void seedUser(Map<String, Object> d) throws IOException {
        User u = newUser((String) d.get("username"), (String) d.get("birthday"), num(d.get("gender_type")),
                (Long) d.get("prefecture_id"), (Long) d.get("area_id"));
        u.token = (String) d.get("user_token");
        u.stars = num(d.get("star_num"));
        u.pr = (String) d.get("pr");
        u.style = opt(d, "style_type");
        u.blood = opt(d, "blood_type");
        u.smoking = opt(d, "smoking_type");
        u.drinking = opt(d, "drinking_type");
        u.callEnable = true;
        u.videoEnable = true;
        u.callPermit = Boolean.TRUE.equals(d.get("call_phone_permit"));
        u.videoPermit = Boolean.TRUE.equals(d.get("video_call_permit"));
        u.standby = Boolean.TRUE.equals(d.get("standby_call_phone"));
        if (d.containsKey("image_color")) {
            // A plain placeholder: one solid square in the user's colour.
            BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.decode((String) d.get("image_color")));
            g.fillRect(0, 0, 400, 400);
            g.dispose();
            u.imageId = newId();
            images.put(u.imageId, png(img));
        }
        if (d.containsKey("board")) {
            for (Object text : (List<Object>) d.get("board")) {
                addPost(u, u.area, (String) text);
            }
        }
    }

    private void addPost(User u, Long area, String text) {
        Post post = new Post();
        post.id = newId();
        post.user = u.id;
        post.area = area;
        post.prefecture = (Long) prefectureOfArea(area).get("id");
        post.text = text;
        post.created = now();
        posts.add(post);
    }

    private Msg addMessage(User from, User to, int type, String text) {
        Msg m = new Msg();
        m.id = newId();
        m.from = from.id;
        m.to = to.id;
        m.type = type;
        m.text = text;
        m.created = now();
        messages.add(m);
        return m;
    }

    private void record(String kind, Object... kv) {
        if (!records.containsKey(kind)) {
            records.put(kind, new ArrayList<Map<String, Object>>());
        }
        Map<String, Object> entry = obj(kv);
        entry.put("created", now());
        records.get(kind).add(entry);
    }

    /** The 30-second call blocks begun by a given length: 1 at second 1, 2 at second 30... */
    private static int blocks(int seconds) {
        return seconds <= 0 ? 0 : seconds / 30 + 1;
    }

    /** Status of a call, a ring that outlived the timeout turning into 4 (time-out). */
    private int callStatus(Call c) {
        if (c.status < 2 && System.currentTimeMillis() - c.startMs > setting("call", "timeout_seconds") * 1000L) {
            c.status = 4;
        }
        return c.status;
    }

    // ---- endpoints ----

    @SuppressWarnings("unchecked")
    private Object route(String path, Map<String, Object> p, User me) throws Exception {
        switch (path) {
            case "server/informations_android":
                return serverInfo(me);
            case "data/prefectures":
                return prefectures;
            case "data/template_messages":
                return templates.get("messages");
            case "template_board_message/get_template_board_message": {
                List<Object> list = new ArrayList<>();
                for (Object sentence : (List<Object>) templates.get("board")) {
                    list.add(obj("TemplateBoardMessageSentence", obj("sentence", sentence)));
                }
                return list;
            }
            case "product/android_list": {
                List<Object> list = new ArrayList<>();
                for (Object product : products) {
                    list.add(obj("ProductAndroid", product));
                }
                return list;
            }
            case "product/get_campaign": {
                Map<String, Object> c = map(content, "campaign");
                String now = now();
                if (now.compareTo((String) c.get("start_at")) < 0 || now.compareTo((String) c.get("end_at")) > 0) {
                    return fail(404);
                }
                return ok("description", c.get("description"), "multiple", c.get("multiple"));
            }
            case "news/get": {
                Map<String, Object> latest = null;
                for (Object o : (List<Object>) content.get("news")) {
                    Map<String, Object> n = (Map<String, Object>) o;
                    if (now().compareTo((String) n.get("start_at")) >= 0
                            && (latest == null || ((String) n.get("start_at")).compareTo((String) latest.get("start_at")) > 0)) {
                        latest = n;
                    }
                }
                return latest == null ? fail(404) : ok("title", latest.get("title"), "detail", latest.get("detail"));
            }
            case "banner/get_banner_information": {
                Map<String, Object> b = map(content, "banners");
                if (dataTime.equals(s(p, "last_get_time"))) {
                    return ok("result_code", 2001, "get_time", dataTime);
                }
                return ok("result_code", 200, "get_time", dataTime,
                        "aspect_ratio_vertical", b.get("aspect_ratio_vertical"),
                        "aspect_ratio_horizontal", b.get("aspect_ratio_horizontal"), "banners", b.get("items"));
            }
            case "user/exist_idfa": {
                String idfa = s(p, "idfa");
                return obj("result", idfa != null && userByIdfa(idfa) != null, "banned", bannedIdfas.contains(idfa));
            }
            case "user/create":
                return createUser(p);
            case "user/login_with_idfa": {
                User u = s(p, "idfa") == null ? null : userByIdfa(s(p, "idfa"));
                if (u == null) {
                    return fail(404);
                }
                Map<String, Object> r = login(u);
                r.put("user_token", u.token);
                return r;
            }
            case "user/login_with_token": {
                User u = userByToken(s(p, "user_token"));
                if (u == null || !u.name.equals(s(p, "user_name"))) {
                    return fail(404);
                }
                if (s(p, "idfa") != null) {
                    u.idfa = s(p, "idfa");
                }
                return login(u);
            }
            case "user/search_users":
                return searchUsers(p, me);
            case "board/board_messages":
                return boardMessages(p, me);
            case "images/download": {
                Long id = l(p, "image_id");
                String image = id == null ? null : image(id, s(p, "size") == null ? "original" : s(p, "size"));
                return image == null ? fail(404) : ok("image", image);
            }
            case "user/show": {
                User u = p.containsKey("userid") ? users.get(l(p, "userid")) : me;
                if (u == null) {
                    return fail(404);
                }
                Map<String, Object> r = userJson(u, me, flag(p, "needsImage") ? "120" : null);
                if (u == me) {
                    r.put("can_get_invitee_reward", !me.invited);
                    r.put("remove_ads", me.purchased);
                    r.put("is_purchased", me.purchased);
                }
                return r;
            }
            case "user/show_list": {
                List<Object> list = new ArrayList<>();
                for (Object id : (List<Object>) p.get("userids")) {
                    User u = users.get(((Number) id).longValue());
                    if (u != null) {
                        list.add(userJson(u, me, s(p, "image_size")));
                    }
                }
                return ok("Users", list);
            }
            case "call_phone/get_user_permit": {
                User u = users.get(l(p, "user_id"));
                if (u == null) {
                    return fail(404);
                }
                return ok("call_phone_enable", u.callEnable, "call_phone_permit", u.callPermit,
                        "video_call_enable", u.videoEnable, "video_call_permit", u.videoPermit);
            }
            case "user/search_call_phone_users_id": {
                List<Long> ids = new ArrayList<>();
                for (User u : users.values()) {
                    if (u != me && u.status == 1 && u.standby && (u.callPermit || u.videoPermit)
                            && !blockedBetween(u, me) && matches(u, l(p, "gender_type"), l(p, "prefecture_id"), l(p, "area_id"))) {
                        ids.add(u.id);
                    }
                }
                Collections.reverse(ids);
                return ok("user_ids", ids);
            }
            default:
                break;
        }
        if (me == null) {
            return path.matches("[a-z_]+/[a-z_]+") ? fail(401) : null;
        }
        return routeMine(path, p, me);
    }

    /** Paths that act for the user of the token. */
    @SuppressWarnings("unchecked")
    private Object routeMine(String path, Map<String, Object> p, User me) throws Exception {
        User to = alive(l(p, "to_id"));
        switch (path) {
            case "user/edit":
                return editUser(p, me);
            case "user/leave":
                me.status = 2;
                me.idfa = null;
                me.standby = false;
                return ok();
            case "user/block": {
                User u = users.get(l(p, "blockid"));
                if (u == null) {
                    return fail(404);
                }
                me.blocked.add(u.id);
                return ok();
            }
            case "report/user": {
                if (users.get(l(p, "id")) == null) {
                    return fail(404);
                }
                record("report", "from_id", me.id, "id", l(p, "id"), "message", s(p, "message"));
                return ok();
            }
            case "user/is_purchased":
                return ok("is_purchased", me.purchased);
            case "images/upload": {
                byte[] file = p.get("file") instanceof byte[] ? (byte[]) p.get("file") : null;
                if (file == null || ImageIO.read(new ByteArrayInputStream(file)) == null) {
                    return fail(400);
                }
                long id = newId();
                images.put(id, file);
                if (flag(p, "is_profile")) {
                    me.imageId = id;
                }
                return ok("image_id", id);
            }
            case "foot_print/add_foot_print": {
                if (to == null || to == me) {
                    return obj("result", false, "result_code", 404, "message", "");
                }
                Visit v = new Visit();
                v.id = newId();
                v.from = me.id;
                v.to = to.id;
                v.created = now();
                footprints.add(v);
                return ok("message", text("foot_print"));
            }
            case "foot_print/get_foot_prints": {
                List<Object> list = new ArrayList<>();
                int offset = i(p, "offset", 0);
                for (int n = footprints.size() - 1; n >= 0; n--) {
                    Visit v = footprints.get(n);
                    User from = users.get(v.from);
                    if (v.to == me.id && !blockedBetween(me, from) && offset-- <= 0 && list.size() < 20) {
                        list.add(obj("FootPrint", obj("id", v.id, "created", v.created),
                                "User", userJson(from, me, flag(p, "needs_image") ? s(p, "size") : null)));
                    }
                    if (v.to == me.id) {
                        me.footprintsSeen = Math.max(me.footprintsSeen, v.id);
                    }
                }
                return list;
            }
            case "foot_print/get_unread_foot_print_count": {
                int count = 0;
                for (Visit v : footprints) {
                    if (v.to == me.id && v.id > me.footprintsSeen) {
                        count++;
                    }
                }
                return ok("count", count);
            }
            case "chat/send_message": {
                int cost = setting("stars", "message");
                if (to == null || blockedBetween(me, to) || s(p, "message") == null || me.stars < cost) {
                    return fail(to == null ? 404 : me.stars < cost ? 402 : 403);
                }
                me.stars -= cost;
                return ok("Message", messageJson(addMessage(me, to, 1, s(p, "message"))), "star_num", me.stars);
            }
            case "chat/send_wink":
            case "chat/send_call_phone_request":
            case "chat/send_call_phone_notice": {
                if (to == null || blockedBetween(me, to)) {
                    return fail(to == null ? 404 : 403);
                }
                int type = path.endsWith("wink") ? 2 : path.endsWith("notice") ? 6 : "2".equals(s(p, "type")) ? 9 : 3;
                String key = type == 2 ? "wink" : type == 6 ? "call_notice" : type == 9 ? "video_call_request" : "call_request";
                return ok("Message", messageJson(addMessage(me, to, type, text(key, me.name))));
            }
            case "chat/all_messages": {
                List<Object> list = new ArrayList<>();
                long min = l(p, "minimum_messageid") == null ? 0 : l(p, "minimum_messageid");
                for (Msg m : messages) {
                    if (m.id >= min && (m.to == me.id && !me.blocked.contains(m.from) || m.from == me.id)) {
                        list.add(messageJson(m));
                    }
                }
                return list;
            }
            case "push/update_id_android":
                me.pushId = s(p, "registration_id");
                return obj("result", me.pushId != null);
            case "push/delete_id_android":
                me.pushId = null;
                return ok();
            case "push/send_push":
                if (to == null) {
                    return fail(404);
                }
                record("push", "from_id", me.id, "to_id", to.id, "registration_id", to.pushId, "message", s(p, "message"));
                return ok();
            case "board/send_board_message": {
                Long area = p.containsKey("areaid") ? l(p, "areaid") : me.area;
                if (s(p, "message") == null || s(p, "message").isEmpty() || prefectureOfArea(area) == null) {
                    return fail(400);
                }
                addPost(me, area, s(p, "message"));
                return ok();
            }
            case "board/get_personal_board_message": {
                Long userId = p.containsKey("userId") ? l(p, "userId") : me.id;
                Long lastId = l(p, "lastId");
                List<Object> list = new ArrayList<>();
                Long last = null;
                for (int n = posts.size() - 1; n >= 0 && list.size() < i(p, "limit", 10); n--) {
                    Post post = posts.get(n);
                    if (post.user == userId && (lastId == null || post.id < lastId)) {
                        list.add(obj("BoardMessage", obj("id", post.id, "message", post.text, "created", post.created,
                                "area_id", post.area, "prefecture_id", post.prefecture)));
                        last = post.id;
                    }
                }
                return ok("boardMessageList", list, "lastId", last);
            }
            case "board/delete_personal_board_message":
                for (int n = posts.size() - 1; n >= 0; n--) {
                    if (posts.get(n).user == me.id) {
                        posts.remove(n);
                    }
                }
                return ok();
            case "user/can_call_login_bonus":
            case "user/call_login_bonus":
                return loginBonus(me, path.endsWith("can_call_login_bonus"));
            case "user/call_complete_profile_bonus":
                if (me.profileBonus) {
                    return obj("result", false, "message", PROFILE_BONUS_GIVEN);
                }
                if (me.style == null || me.blood == null || me.smoking == null || me.drinking == null
                        || me.pr == null || me.pr.length() < 30 || me.imageId == null) {
                    return fail(400);
                }
                me.profileBonus = true;
                me.stars += setting("stars", "profile_bonus");
                return ok("updated_star_num", me.stars);
            case "user/get_invitation_code": {
                Map<String, Object> t = map(settings, "invitation");
                return ok("result_code", 200, "invitation_code", me.inviteCode, "messages", obj(
                        "top_message", t.get("top_message"), "introduction_message", t.get("introduction_message"),
                        "mail_message", String.format((String) t.get("mail_message"), me.inviteCode),
                        "notes", t.get("notes")));
            }
            case "user/register_invitation_code":
                return registerInvitation(me, s(p, "invitation_code"));
            case "product/get_beginner_bonus_campaign": {
                Map<String, Object> b = map(content, "beginner_bonus");
                long left = me.createdMs + num(b.get("hours")) * 3600000L - System.currentTimeMillis();
                if (me.beginnerBought || left <= 0) {
                    return fail(404);
                }
                return ok("time_limit_hours", (int) ((left + 3599999) / 3600000), "expiry_seconds", left / 1000,
                        "price", b.get("price"), "star_num", b.get("star_num"),
                        "google_play_product_id", b.get("google_play_product_id"));
            }
            case "product/send_android_payment":
                return payment(me, s(p, "google_play_product_id"), s(p, "purchase_token"));
            default:
                return routeCall(path, p, me, to);
        }
    }

    /** The call paths. */
    private Object routeCall(String path, Map<String, Object> p, User me, User to) throws Exception {
        Call call = calls.get(l(p, "call_phone_id"));
        if (call != null && call.from != me.id && call.to != me.id) {
            call = null;
        }
        switch (path) {
            case "call_phone/update_user_permit":
                if ("2".equals(s(p, "type"))) {
                    me.videoEnable = true;
                    me.videoPermit = flag(p, "permit");
                } else {
                    me.callEnable = true;
                    me.callPermit = flag(p, "permit");
                }
                return ok();
            case "call_phone/standby_call_phone":
                me.standby = !flag(p, "is_end");
                return ok();
            case "call_phone/call_phone": {
                boolean video = "2".equals(s(p, "type"));
                if (to == null || to == me || blockedBetween(me, to) || !(video ? to.videoPermit : to.callPermit)
                        || me.gender == 1 && me.stars < setting("stars", video ? "video_per_30s" : "voice_per_30s")) {
                    return fail(to == null ? 404 : 403);
                }
                Call c = new Call();
                c.id = newId();
                c.from = me.id;
                c.to = to.id;
                c.type = video ? 2 : 1;
                c.startMs = System.currentTimeMillis();
                c.key = UUID.randomUUID().toString().replace("-", "");
                calls.put(c.id, c);
                return ok("id", c.id, "zenlevik_api_key", encryptPeerKey(c.key),
                        "timeout_seconds", setting("call", "timeout_seconds"),
                        "retry_limit_num", setting("call", "retry_limit_num"));
            }
            case "call_phone/get_caller_info":
                for (Call c : calls.values()) {
                    if (c.to == me.id && callStatus(c) == 0) {
                        c.status = 1;
                        User from = users.get(c.from);
                        return ok("id", c.id, "type", c.type, "from_id", from.id, "user_name", from.name,
                                "image", from.imageId == null ? null : image(from.imageId, "120"),
                                "zenlevik_api_key", encryptPeerKey(c.key),
                                "timeout_seconds", setting("call", "timeout_seconds"),
                                "retry_limit_num", setting("call", "retry_limit_num"));
                    }
                }
                return fail(404);
            case "call_phone/get_call_phone_status":
                return call == null ? fail(404) : ok("status", callStatus(call));
            case "call_phone/hang_up":
                if (call == null) {
                    return fail(404);
                }
                if (callStatus(call) < 2) {
                    call.status = 3;
                }
                return ok();
            case "call_phone/send_call_phone_log": {
                if (call == null) {
                    return obj("result", false, "result_code", 404, "star_num", me.stars);
                }
                int seconds = i(p, "seconds", 0);
                if (seconds > 0 && call.status < 2) {
                    call.status = 2;
                }
                int change = 0;
                if (me.gender == 1) {
                    int due = blocks(seconds) * setting("stars", call.type == 2 ? "video_per_30s" : "voice_per_30s");
                    Integer paid = call.charged.get(me.id);
                    change = Math.min(me.stars, Math.max(0, due - (paid == null ? 0 : paid)));
                    call.charged.put(me.id, (paid == null ? 0 : paid) + change);
                    me.stars -= change;
                }
                return ok("change_star_num", change, "star_num", me.stars);
            }
            case "call_phone/send_call_phone_report":
                record("call_report", "user_id", me.id, "call_phone_id", l(p, "call_phone_id"), "report", s(p, "report"),
                        "os_version", s(p, "os_version"), "device", s(p, "device"), "carrier", s(p, "carrier"));
                return ok();
            default:
                return null;
        }
    }

    private Map<String, Object> serverInfo(User me) {
        Map<String, Object> t = map(settings, "server");
        String message = status == 1000 ? (String) t.get("maintenance_message")
                : status == 2000 ? (String) t.get("outdated_message") : "";
        return ok("status", status, "start_at", t.get("start_at"), "end_at", t.get("end_at"),
                "latest_version", t.get("latest_version"), "message", message, "url", t.get("url"),
                "available_video_call", t.get("available_video_call"),
                "invitation_banner_message", t.get("invitation_banner_message"),
                "can_get_invitee_reward_message", t.get("can_get_invitee_reward_message"),
                "star_num", me == null ? null : me.stars, "ad_mediation", t.get("ad_mediation"));
    }

    private User userByIdfa(String idfa) {
        User found = null;
        for (User u : users.values()) {
            if (u.status == 1 && idfa.equals(u.idfa)) {
                found = u;
            }
        }
        return found;
    }

    private Map<String, Object> createUser(Map<String, Object> p) throws IOException {
        String idfa = s(p, "idfa");
        Long pref = l(p, "prefecture_id");
        Long area = l(p, "area_id");
        String birthday = s(p, "birthday");
        int gender = i(p, "gender_type", 0);
        if (idfa != null && bannedIdfas.contains(idfa)) {
            return fail(403);
        }
        if (s(p, "name") == null || s(p, "name").isEmpty() || birthday == null || !birthday.matches("\\d{4}-\\d{2}-\\d{2}")
                || gender < 1 || gender > 2 || prefecture(pref) == null || area != null && areaName(prefecture(pref), area) == null) {
            return fail(400);
        }
        User u = newUser(s(p, "name"), birthday, gender, pref, area);
        u.idfa = idfa;
        return ok("result_code", 200, "user", userJson(u, u, null), "user_token", u.token);
    }

    private Map<String, Object> login(User u) throws IOException {
        return ok("result_code", 200, "user", userJson(u, u, null), "can_call_review_bonus", true,
                "can_complete_profile_bonus", !u.profileBonus, "is_purchased", u.purchased);
    }

    private boolean matches(User u, Long gender, Long pref, Long area) {
        return (gender == null || u.gender == gender) && (pref == null || pref.equals(u.prefecture))
                && (area == null || area.equals(u.area));
    }

    private List<Object> searchUsers(Map<String, Object> p, User me) throws IOException {
        List<Object> list = new ArrayList<>();
        int offset = i(p, "offset", 0);
        List<User> all = new ArrayList<>(users.values());
        Collections.reverse(all);
        for (User u : all) {
            if (u != me && u.status == 1 && !blockedBetween(u, me) && !bannedIdfas.contains(u.idfa)
                    && matches(u, l(p, "gendertype"), l(p, "prefectureid"), l(p, "areaid"))
                    && offset-- <= 0 && list.size() < i(p, "limit", 20)) {
                list.add(userJson(u, me, flag(p, "needs_image") ? "120" : null));
            }
        }
        return list;
    }

    private List<Object> boardMessages(Map<String, Object> p, User me) throws IOException {
        List<Object> list = new ArrayList<>();
        int offset = i(p, "offset", 0);
        Long gender = l(p, "gendertype");
        Long pref = l(p, "prefectureid");
        Long area = l(p, "areaid");
        for (int n = posts.size() - 1; n >= 0 && list.size() < i(p, "limit", 10); n--) {
            Post post = posts.get(n);
            User u = alive(post.user);
            if (u == null || blockedBetween(u, me) || gender != null && u.gender != gender
                    || pref != null && post.prefecture != pref || area != null && post.area != area || offset-- > 0) {
                continue;
            }
            Map<String, Object> prefecture = prefecture(post.prefecture);
            Map<String, Object> areaJson = obj("id", post.area, "name", areaName(prefecture, post.area),
                    "Prefecture", prefectureJson(prefecture));
            list.add(obj("BoardMessage", obj("id", post.id, "message", post.text, "created", post.created),
                    "Area", areaJson, "User", userJson(u, me, flag(p, "needs_image") ? s(p, "size") : null)));
        }
        return list;
    }

    private Map<String, Object> editUser(Map<String, Object> p, User me) {
        if (p.containsKey("area_id")) {
            Long pref = l(p, "prefecture_id");
            if (prefecture(pref) == null || areaName(prefecture(pref), l(p, "area_id")) == null) {
                return fail(400);
            }
            me.prefecture = pref;
            me.area = l(p, "area_id");
        }
        if (p.containsKey("username")) {
            if (s(p, "username").isEmpty()) {
                return fail(400);
            }
            me.name = s(p, "username");
        }
        if (p.containsKey("pr")) {
            me.pr = s(p, "pr");
        }
        me.blood = p.containsKey("blood_type") ? Integer.valueOf(i(p, "blood_type", 0)) : me.blood;
        me.drinking = p.containsKey("drinking_type") ? Integer.valueOf(i(p, "drinking_type", 0)) : me.drinking;
        me.smoking = p.containsKey("smoking_type") ? Integer.valueOf(i(p, "smoking_type", 0)) : me.smoking;
        me.style = p.containsKey("style_type") ? Integer.valueOf(i(p, "style_type", 0)) : me.style;
        return ok();
    }

    /** One claim a day; the day count runs on while no day is missed, and wraps after the table. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> loginBonus(User me, boolean onlyAsk) {
        List<Object> table = (List<Object>) settings.get("login_bonus");
        Map<String, Object> nums = new LinkedHashMap<>();
        for (int n = 0; n < table.size(); n++) {
            nums.put(String.valueOf(n + 1), table.get(n));
        }
        String today = format(System.currentTimeMillis(), "yyyy-MM-dd");
        String yesterday = format(System.currentTimeMillis() - 86400000L, "yyyy-MM-dd");
        boolean claimed = today.equals(me.bonusDate);
        int count = claimed || yesterday.equals(me.bonusDate) ? me.bonusCount : 0;
        // The day today's claim is (or was): the app counts days from 1.
        int day = claimed ? count : count % table.size() + 1;
        if (onlyAsk) {
            return ok("login_bonus_num", nums, "login_bonus_count", day, "is_start_login_bonus", claimed,
                    "can_call_login_bonus", !claimed, "added_star_num", claimed ? me.bonusAdded : 0);
        }
        if (claimed) {
            return obj("result", false, "result_code", 409, "added_star_num", me.bonusAdded);
        }
        me.bonusDate = today;
        me.bonusCount = day;
        me.bonusAdded = num(table.get(day - 1));
        me.stars += me.bonusAdded;
        return ok("updated_star_num", me.stars, "bonus_star_num", me.bonusAdded, "login_bonus_count", day,
                "login_bonus_num", nums, "result_code", 200, "added_star_num", me.bonusAdded);
    }

    private Map<String, Object> registerInvitation(User me, String code) {
        User inviter = null;
        for (User u : users.values()) {
            if (u.status == 1 && u.inviteCode.equalsIgnoreCase(code == null ? "" : code.replaceAll("\\s", ""))) {
                inviter = u;
            }
        }
        int resultCode = inviter == null ? 404 : inviter == me ? 406 : me.invited ? 409 : 200;
        if (resultCode != 200) {
            return obj("result", false, "result_code", resultCode, "dialog_message", "");
        }
        me.invited = true;
        me.stars += setting("stars", "invitee_reward");
        inviter.stars += setting("stars", "inviter_reward");
        return ok("result_code", 200, "dialog_message", text("invitation_success", setting("stars", "invitee_reward")));
    }

    /** Credits the plan's stars once per purchase token. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> payment(User me, String productId, String token) {
        List<Object> all = new ArrayList<>(products);
        all.add(content.get("beginner_bonus"));
        for (Object o : all) {
            Map<String, Object> product = (Map<String, Object>) o;
            if (product.get("google_play_product_id").equals(productId)) {
                if (token == null || token.isEmpty() || !purchaseTokens.add(token)) {
                    return fail(409);
                }
                me.stars += num(product.get("star_num"));
                me.purchased = true;
                me.beginnerBought |= product == content.get("beginner_bonus");
                record("payment", "user_id", me.id, "google_play_product_id", productId, "purchase_token", token);
                return ok("updated_star_num", me.stars);
            }
        }
        return fail(404);
    }
}
