/*
 * StandInServer: a stand-in for the app's API servers (api.feedhub.example,
 * api.media.example, api.contest-service.example), used by the tests and by the
 * README start command. The app talks to it instead of the real servers when the
 * Java system property "api.server" is set to its base URL (see url()).
 *
 * Everything it serves comes from server-data.json beside this class; string values
 * there that start with "/" are server paths and are answered as absolute URLs.
 * State (issued tokens, sweepstakes entries, advertising ids) is per instance, in memory.
 */
package com.example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StandInServer {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String JSON = "application/json; charset=utf-8";
    private static final int PAGE_SIZE = 20;

    /** A post of a category: publish time in epoch seconds and its JSON (with server paths). */
    private record Post(int category, long date, JSONObject json) {
        String field(String name) { return json.optString(name); }
    }

    /** An answer: status, content type and body. */
    private record Reply(int code, String type, byte[] body) {}

    private interface Action { Reply run() throws Exception; }

    private final JSONObject data;
    private final List<Post> posts = new ArrayList<>();   // newest first; guarded by itself
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> entries = new ConcurrentHashMap<>();  // by lower-case email
    private final List<String> adIds = new ArrayList<>();  // guarded by itself
    private final ExecutorService executor;
    private final HttpServer server;
    private volatile long contestEnd;
    private volatile boolean failing;

    public static StandInServer start() throws IOException {
        return start(0);
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("server-data.json")) {
            if (in == null) throw new IOException("server-data.json not found");
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            contestEnd = epochSeconds(data.getString("contestEnd")) * 1000;
            loadPosts();
        } catch (JSONException e) {
            throw new IOException("bad server-data.json", e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + port(); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setContestEnd(long epochMillis) { contestEnd = epochMillis; }

    /** While failing, every request is answered with 500, as a server in trouble does. */
    public void setFailing(boolean failing) { this.failing = failing; }

    /** Adds a post dated now to the category's posts; its content repeats the title. */
    public void addPost(int category, String type, String title) throws JSONException {
        synchronized (posts) {
            posts.add(0, makePost("c" + category + "-new" + posts.size(), category, "rss", type, title,
                    "<p>" + escape(title) + "</p>", System.currentTimeMillis() / 1000));
        }
    }

    public List<String> advertisingIds() {
        synchronized (adIds) { return new ArrayList<>(adIds); }
    }

    // ---- data ----

    /** Builds the posts: numbered per category ("c1-01"), one hour apart going back from firstPostDate. */
    private void loadPosts() throws JSONException {
        JSONArray list = data.getJSONArray("posts");
        long first = epochSeconds(data.getString("firstPostDate"));
        Map<Integer, Integer> counts = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            int cat = p.getInt("cat");
            String id = String.format(Locale.ROOT, "c%d-%02d", cat, counts.merge(cat, 1, Integer::sum));
            Post post = makePost(id, cat, p.getString("src"), p.getString("type"),
                    p.getString("title"), p.getString("content"), first - i * 3600L);
            // A post may name its own image or video path instead of the generated one.
            for (String key : new String[]{"imgUrl", "videoUrl"}) {
                if (p.has(key)) post.json().put(key, p.getString(key));
            }
            posts.add(post);
        }
        posts.sort(Comparator.comparingLong(Post::date).reversed());
    }

    private Post makePost(String id, int cat, String src, String type, String title, String content, long date)
            throws JSONException {
        String img = switch (type) {
            case "image", "video" -> "/images/" + id + ".jpg";
            case "gif" -> "/images/" + id + ".gif";
            default -> "";
        };
        JSONObject json = new JSONObject()
                .put("entryId", id)
                .put("id", src + "_" + id)
                .put("sourceType", src)
                .put("type", type)
                .put("title", title)
                .put("content", content)
                .put("url", src.equals("rss") ? "/pages/" + id + ".html" : "https://example.org/" + src + "/" + id)
                .put("publishedDate", DATE_FORMAT.format(LocalDateTime.ofEpochSecond(date, 0, ZoneOffset.UTC)))
                .put("author", data.getJSONObject("authors").optString(src, "FeedHub"))
                .put("imgUrl", img)
                .put("videoUrl", type.equals("video") ? "/videos/" + id + ".mp4" : "");
        return new Post(cat, date, json);
    }

    /** Posts matching the test, newest first. */
    private List<Post> select(Predicate<Post> test) {
        synchronized (posts) { return posts.stream().filter(test).toList(); }
    }

    private JSONObject category(int id) throws JSONException {
        JSONArray cats = data.getJSONObject("app").getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            if (cats.getJSONObject(i).getInt("id") == id) return cats.getJSONObject(i);
        }
        return null;
    }

    /** Copies a JSON value, turning server paths ("/...") into absolute URLs. */
    private Object absolute(Object value) throws JSONException {
        if (value instanceof String s && s.startsWith("/")) return url() + s;
        if (value instanceof JSONObject o) {
            JSONObject copy = new JSONObject();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                copy.put(key, absolute(o.get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray a) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < a.length(); i++) copy.put(absolute(a.get(i)));
            return copy;
        }
        return value;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            Reply reply;
            try {
                reply = failing ? error(500, "server_error") : route(ex);
            } catch (NumberFormatException | JSONException e) {
                reply = error(400, "bad_request");
            } catch (Exception e) {
                reply = error(500, "server_error");
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.code(), reply.body().length);
            ex.getResponseBody().write(reply.body());
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());

        // Media and pages need no token.
        if (path.matches("/images/[\\w.-]+\\.(png|jpg|gif)")) return only("GET", method, () -> image(path.substring(8)));
        if (path.matches("/videos/[\\w.-]+\\.mp4")) return only("GET", method, StandInServer::videoFile);
        if (path.matches("/pages/[\\w-]+\\.html")) {
            return only("GET", method, () -> htmlPage(path.substring(7, path.length() - 5)));
        }
        if (path.equals("/v2.1/appAuthenticate")) return only("POST", method, () -> authenticate(body(ex)));
        if (!path.startsWith("/v2.1/") && !path.startsWith("/v3/")) return error(404, "not_found");

        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            return error(401, "token_expired");
        }
        if (path.equals("/v2.1/advertising/add")) return only("POST", method, () -> advertising(parse(body(ex))));
        if (path.equals("/v2.1/faq")) return only("GET", method, () -> entries("faq"));
        if (path.equals("/v2.1/about")) return only("GET", method, () -> entries("about"));
        if (path.equals("/v2.1/updateFBVideos")) return only("GET", method, () -> fbVideo(query.get("id")));
        if (path.startsWith("/v3/appDetails/")) {
            return only("GET", method, () -> json(200, (JSONObject) absolute(data.getJSONObject("app"))));
        }
        if (path.startsWith("/v3/feeds/search/")) return only("GET", method, () -> search(query));
        if (path.matches("/v3/feeds/\\d+")) {
            return only("GET", method, () -> feed(Integer.parseInt(path.substring(10)), query));
        }
        if (path.equals("/v3/sweepstakesUser")) return only("POST", method, () -> sweepstakes(body(ex)));
        return error(404, "not_found");
    }

    private static Reply only(String wanted, String method, Action action) throws Exception {
        return wanted.equals(method) ? action.run() : error(405, "method_not_allowed");
    }

    // ---- routes ----

    private Reply authenticate(String body) throws JSONException {
        Map<String, String> form = parse(body, "password");
        String password = form.get("password");  // still URL-encoded: only checked for presence
        if (isBlank(form.get("appId")) || password == null || password.replace("+", "").replace("%20", "").isEmpty()) {
            return error(401, "invalid_credentials");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return json(200, new JSONObject().put("token", token));
    }

    private Reply advertising(Map<String, String> form) throws JSONException {
        String id = form.get("advertisingId");
        if (isBlank(id)) return error(400, "invalid_entry");
        synchronized (adIds) { adIds.add(id); }
        return json(200, new JSONObject().put("status", "ok"));
    }

    private Reply entries(String key) throws JSONException {
        JSONObject response = new JSONObject().put("entries", absolute(data.getJSONArray(key)));
        return json(200, new JSONObject().put("responseStatus", "200").put("responseData", response));
    }

    private Reply feed(int categoryId, Map<String, String> query) throws JSONException {
        if (category(categoryId) == null) return error(404, "not_found");
        String filter = query.getOrDefault("filter", "");
        boolean newer = "1".equals(query.get("newer"));
        List<Post> list = select(p -> p.category() == categoryId && switch (filter) {
            case "image" -> p.field("type").equals("image") || p.field("type").equals("gif");
            case "video" -> p.field("type").equals("video");
            default -> true;
        });
        int num = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("num", "" + PAGE_SIZE))));
        return page(list, num, query.get("lastDate"), newer);
    }

    private Reply search(Map<String, String> query) throws JSONException {
        String q = query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<Post> list = select(p -> !q.isEmpty()
                && (p.field("title") + "\n" + p.field("content")).toLowerCase(Locale.ROOT).contains(q));
        return page(list, PAGE_SIZE, query.get("lastDate"), false);
    }

    /**
     * One page of a newest-first list: the newest num, or those strictly older than lastDate,
     * or (newer) those strictly newer than it. moreAvailable: older posts remain after the page.
     */
    private Reply page(List<Post> list, int num, String lastDate, boolean newer) throws JSONException {
        int from = 0, to;
        if (isBlank(lastDate)) {
            to = Math.min(num, list.size());
        } else {
            long last = Long.parseLong(lastDate.trim());
            int i = 0;  // first post not newer than lastDate (the list is newest first)
            while (i < list.size() && list.get(i).date() > last) i++;
            if (newer) {
                to = Math.min(num, i);
            } else {
                while (i < list.size() && list.get(i).date() == last) i++;
                from = i;
                to = Math.min(from + num, list.size());
            }
        }
        JSONArray out = new JSONArray();
        for (Post p : list.subList(from, to)) out.put(absolute(p.json()));
        return json(200, new JSONObject().put("moreAvailable", to < list.size()).put("posts", out));
    }

    /** The video of a post, for /v2.1/updateFBVideos. */
    private Reply fbVideo(String entryId) throws JSONException {
        List<Post> found = select(p -> p.field("entryId").equals(entryId) && !p.field("videoUrl").isEmpty());
        if (found.isEmpty()) return error(404, "not_found");
        return json(200, new JSONObject().put("source", absolute(found.get(0).field("videoUrl"))));
    }

    private Reply sweepstakes(String body) throws JSONException {
        if (System.currentTimeMillis() >= contestEnd) return error(404, "contest_ended");
        JSONObject entry = new JSONObject(body);
        String email = entry.optString("email").trim().toLowerCase(Locale.ROOT);
        if (entries.containsKey(email)) return error(401, "already_registered");
        if (isBlank(entry.optString("name")) || isBlank(entry.optString("lastName")) || email.isEmpty()) {
            return error(400, "invalid_entry");
        }
        if (entries.putIfAbsent(email, entry) != null) return error(401, "already_registered");
        return json(201, new JSONObject().put("message", "created"));
    }

    /** A page from the data file, a page for an rss post, or a plain page for anything else. */
    private Reply htmlPage(String name) throws JSONException {
        JSONObject pages = data.getJSONObject("pages");
        String html = pages.optString(name, null);
        if (html == null) {
            List<Post> found = select(p -> p.field("entryId").equals(name));
            String title = found.isEmpty() ? name : found.get(0).field("title");
            String content = found.isEmpty() ? "<p>Nothing more here yet.</p>" : found.get(0).field("content");
            html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>"
                    + "<body><h1>" + escape(title) + "</h1>" + content
                    + "<p><a href=\"/pages/home.html\">Back to the website</a></p></body></html>";
        }
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A 320x200 image in a colour taken from the name, with a contrasting rectangle. */
    private static Reply image(String file) throws IOException {
        int dot = file.lastIndexOf('.');
        String name = file.substring(0, dot), format = file.substring(dot + 1);
        int colour = name.hashCode() & 0xFFFFFF, contrast = ~colour & 0xFFFFFF;
        int w = 320, h = 200;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = x >= w / 4 && x < w * 3 / 4 && y >= h / 4 && y < h * 3 / 4;
                pixels[y * w + x] = inside ? contrast : colour;
            }
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out)) throw new IOException("no writer for " + format);
        return new Reply(200, format.equals("jpg") ? "image/jpeg" : "image/" + format, out.toByteArray());
    }

    /** 1 KB that starts like an MP4 file; it is never decoded. */
    private static Reply videoFile() {
        byte[] bytes = new byte[1024];
        byte[] header = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(header, 0, bytes, 0, header.length);
        return new Reply(200, "video/mp4", bytes);
    }

    // ---- helpers ----

    private static Reply json(int code, JSONObject body) {
        return new Reply(code, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        return new Reply(code, JSON, ("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Parses a query string or form body; the values of the keys in keepEncoded are left as sent. */
    private static Map<String, String> parse(String raw, String... keepEncoded) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq)), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(key, Arrays.asList(keepEncoded).contains(key) ? value : decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static long epochSeconds(String date) {
        return LocalDateTime.parse(date, DATE_FORMAT).toEpochSecond(ZoneOffset.UTC);
    }
}
