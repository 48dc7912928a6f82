package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the channel's servers, which can't be had here: the channel API (under /api), the ad server
 * (/ads) and the tracking endpoints (/track/..., listed by /hits). It serves the channel of a JSON data file
 * (stubs/standin/channel.json), keeps its state in memory and changes it as the app posts: likes, hates,
 * votes, comments, wall posts, uploads and deletes. "{base}" in the data stands for the server's own address.
 * It serves /media/: a photo or video that the app uploaded under the URL it answered for it, and for any other
 * image path a small plain PNG made here, in one colour picked from the name.
 * The channel settings carry the current poll's id. A posted video is "inprogress" until videoMillis have passed,
 * then "active"; /api/live answers after liveMillis, /ads after adsMillis. POST /admin/live (status, area) changes
 * the live state while it runs.
 */
public class ChannelServer {
    static final int WIDGET_PAGE = 10, PLAYLIST_PAGE = 5, FEED_PAGE = 13, WALL_PAGE = 13;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject data;
    private final String base;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> votes = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private int counter = 100;
    long videoMillis = 2000;
    public volatile long liveMillis, adsMillis;

    public ChannelServer(String dataFile, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8).replace("{base}", base));
        } catch (Exception e) {
            throw new IOException("can't read " + dataFile, e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public ChannelServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getBase() {
        return base;
    }

    /** Every tracking hit received so far, as path and query. */
    public List<String> getHits() {
        return new ArrayList<>(hits);
    }

    public synchronized void setLive(String status, String area) throws Exception {
        JSONObject live = data.optJSONObject("live");
        live.put("status", status);
        live.optJSONObject("banner").put("area", area);
    }

    public synchronized JSONObject getData() {
        return data;
    }

    public static void main(String[] args) throws Exception {
        ChannelServer server = new ChannelServer(args.length > 0 ? args[0] : "stubs/standin/channel.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8089).start();
        System.out.println("Channel stand-in on " + server.getBase());
    }

    private static class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/media/")) {
            media(exchange);
            return;
        }
        int code = 200;
        String answer;
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if ("POST".equals(exchange.getRequestMethod()) && !exchange.getRequestURI().getPath().equals("/api/upload")) {
                query.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            if (exchange.getRequestURI().getPath().equals("/api/live")) Thread.sleep(liveMillis);
            if (exchange.getRequestURI().getPath().equals("/ads")) Thread.sleep(adsMillis);
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), query, body).toString();
            }
        } catch (Status status) {
            code = status.code;
            answer = "{\"error\": " + JSONObject.quote(status.getMessage()) + "}";
        } catch (Exception e) {
            code = 500;
            answer = "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A file that the app uploaded, else for an image path a plain PNG in one colour picked from the name. */
    private void media(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] bytes;
        synchronized (this) {
            bytes = media.get(path);
        }
        if (bytes == null && path.matches(".*\\.(png|jpe?g|gif)")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, path.hashCode() & 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            bytes = png.toByteArray();
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : URLConnection.guessContentTypeFromName(path));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Keeps an uploaded file to serve under path; answers its URL. */
    private String keep(String path, byte[] bytes) {
        media.put(path, bytes);
        return base + path;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private Object route(String path, String rawQuery, Map<String, String> q, byte[] body) throws Exception {
        if (path.contains("/track/")) {
            hits.add(path + (rawQuery == null ? "" : "?" + rawQuery));
            return new JSONObject();
        }
        switch (path) {
            case "/hits": return new JSONObject().put("hits", new JSONArray(getHits()));
            case "/ads": return ads(q);
            case "/admin/live": setLive(q.get("status"), q.get("area")); return data.getJSONObject("live");
            case "/api/channel": return new JSONObject().put("settings", new JSONObject(data.getJSONObject("settings").toString())
                    .put("settings.poll.id", data.getJSONObject("poll").getJSONObject("details").getString("id")))
                    .put("menu", data.getJSONArray("menu")).put("events", data.getJSONObject("events"));
            case "/api/live": return data.getJSONObject("live");
            case "/api/feed": return new JSONObject().put("items", page(feed(q.get("filter")), q.get("page"), FEED_PAGE));
            case "/api/blog": return new JSONObject().put("items", page(feed("blog"), q.get("page"), FEED_PAGE));
            case "/api/like": return react(q, "likes", "like");
            case "/api/hate": return react(q, "hates", "hate");
            case "/api/poll": return poll(q.get("user"));
            case "/api/poll/vote": return vote(q);
            case "/api/wall": return q.containsKey("text") ? wallPost(q) : wall(q.get("ts"));
            case "/api/wall/status": return videoStatus(find(data.getJSONArray("wall"), q.get("id")));
            case "/api/upload": return new JSONObject().put("url", keep("/media/upload" + (++counter) + ".mp4", body)).put("size", body.length);
            case "/api/wall/delete": return deletePost(q);
            case "/api/comments": return q.containsKey("comment") ? comment(q) : comments(q);
            case "/api/login": return login(q);
        }
        if (path.startsWith("/api/widgets/")) {
            JSONArray ids = data.getJSONObject("widgets").optJSONArray(path.substring("/api/widgets/".length()));
            if (ids == null) throw new Status(404, path);
            return new JSONObject().put("videos", page(videos(ids), q.get("page"), WIDGET_PAGE));
        }
        if (path.startsWith("/api/playlists/")) return playlist(find(data.getJSONArray("playlists"), path.substring("/api/playlists/".length())), q.get("page"));
        if (path.startsWith("/api/videos/")) return video(path.substring("/api/videos/".length()));
        throw new Status(404, path);
    }

    private static JSONObject find(JSONArray array, String id) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString("id").equals(id)) return array.getJSONObject(i);
        }
        throw new Status(404, "no " + id);
    }

    private static JSONArray page(JSONArray all, String page, int size) throws Exception {
        int number = page == null || page.isEmpty() ? 1 : Integer.parseInt(page);
        JSONArray part = new JSONArray();
        for (int i = (number - 1) * size; i >= 0 && i < all.length() && i < number * size; i++) part.put(all.get(i));
        return part;
    }

    private JSONArray videos(JSONArray ids) throws Exception {
        JSONArray videos = new JSONArray();
        for (int i = 0; i < ids.length(); i++) videos.put(find(data.getJSONArray("videos"), ids.getString(i)));
        return videos;
    }

    private JSONObject playlist(JSONObject playlist, String page) throws Exception {
        int number = page == null ? 1 : Integer.parseInt(page);
        JSONArray ids = playlist.getJSONArray("videos");
        boolean more = ids.length() > number * PLAYLIST_PAGE;
        return new JSONObject().put("id", playlist.getString("id")).put("title", playlist.getString("title"))
                .put("videos", page(videos(ids), String.valueOf(number), PLAYLIST_PAGE))
                .put("next", more ? base + "/api/playlists/" + playlist.getString("id") + "?page=" + (number + 1) : JSONObject.NULL);
    }

    private JSONObject video(String id) throws Exception {
        JSONObject video = new JSONObject(find(data.getJSONArray("videos"), id).toString());
        JSONArray similar = new JSONArray();
        JSONArray all = data.getJSONArray("videos");
        for (int i = 0; i < all.length() && similar.length() < 5; i++) {
            if (!all.getJSONObject(i).getString("id").equals(id)) similar.put(all.get(i));
        }
        return video.put("similar", similar);
    }

    private JSONArray feed(String filter) throws Exception {
        JSONArray all = data.getJSONArray("feed"), items = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            String platform = all.getJSONObject(i).getString("platform");
            boolean blog = platform.equals("blog");
            if (filter == null || filter.isEmpty() ? !blog : platform.equals(filter)) items.put(all.get(i));
        }
        return items;
    }

    private JSONObject user(Map<String, String> q) throws Exception {
        JSONObject user = users.get(q.get("user"));
        if (user == null || !user.getString("accessToken").equals(q.get("token"))) throw new Status(401, "sign in first");
        return user;
    }

    private JSONObject post(String type, String id) throws Exception {
        return find(data.getJSONArray(type.equals("wall") ? "wall" : "feed"), id);
    }

    /** like / unlike, hate / unhate: one per user and post. */
    private JSONObject react(Map<String, String> q, String counter, String verb) throws Exception {
        JSONObject user = user(q);
        JSONObject post = post(q.get("type"), q.get("id"));
        String key = verb + ":" + post.getString("id");
        boolean had = user.optBoolean(key), wants = q.get("action").equals(verb);
        if (had != wants) {
            post.put(counter, String.valueOf(Integer.parseInt(post.optString(counter, "0")) + (wants ? 1 : -1)));
            user.put(key, wants);
        }
        return new JSONObject().put(counter, post.getString(counter));
    }

    private JSONObject poll(String user) throws Exception {
        JSONObject poll = data.getJSONObject("poll");
        JSONArray options = poll.getJSONArray("options"), answer = new JSONArray();
        int total = 0;
        for (int i = 0; i < options.length(); i++) total += options.getJSONObject(i).getInt("votes");
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            answer.put(new JSONObject().put("id", option.getString("id")).put("label", option.getString("label"))
                    .put("image", option.optString("image", "")).put("status", option.getString("id").equals(votes.get(user)))
                    .put("percentage", total == 0 ? 0 : Math.round(100f * option.getInt("votes") / total)));
        }
        JSONObject details = new JSONObject(poll.getJSONObject("details").toString()).put("votes", String.valueOf(total));
        return new JSONObject().put("poll", details).put("options", answer);
    }

    /** A vote; a signed-in user's new vote replaces the old one. */
    private JSONObject vote(Map<String, String> q) throws Exception {
        JSONObject poll = data.getJSONObject("poll");
        if (!poll.getJSONObject("details").getString("id").equals(q.get("poll"))) throw new Status(404, "no poll " + q.get("poll"));
        JSONObject option = find(poll.getJSONArray("options"), q.get("option"));
        String user = q.get("user");
        if (user != null && !user.isEmpty() && votes.containsKey(user)) {
            JSONObject old = find(poll.getJSONArray("options"), votes.get(user));
            old.put("votes", old.getInt("votes") - 1);
        }
        if (user != null && !user.isEmpty()) votes.put(user, option.getString("id"));
        option.put("votes", option.getInt("votes") + 1);
        return new JSONObject().put("image", option.optString("image", ""));
    }

    private JSONObject videoStatus(JSONObject post) throws Exception {
        String status = post.optString("status", "active");
        if (status.equals("inprogress") && System.currentTimeMillis() - post.getLong("postedAt") >= videoMillis) {
            post.put("status", status = "active");
        }
        return new JSONObject().put("status", status).put("sentAt", post.getString("sentAt"));
    }

    /** Active posts, newest first, older than ts when given. */
    private JSONObject wall(String ts) throws Exception {
        JSONArray all = data.getJSONArray("wall");
        List<JSONObject> posts = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            if (videoStatus(post).getString("status").equals("active") && (ts == null || ts.isEmpty() || post.getString("sentAt").compareTo(ts) < 0)) {
                posts.add(post);
            }
        }
        posts.sort((a, b) -> b.optString("sentAt").compareTo(a.optString("sentAt")));
        JSONArray items = page(new JSONArray(posts), "1", WALL_PAGE);
        String last = items.length() == 0 ? "" : items.getJSONObject(items.length() - 1).getString("sentAt");
        return new JSONObject().put("items", items).put("timestamp", last);
    }

    private JSONObject wallPost(Map<String, String> q) throws Exception {
        JSONObject user = user(q);
        String now = String.format("%013d", System.currentTimeMillis());
        JSONObject post = new JSONObject().put("id", "w" + (++counter)).put("userId", user.getString("id"))
                .put("userName", user.getString("name")).put("avatar", user.optString("avatar")).put("text", q.get("text"))
                .put("photo", q.containsKey("photo") ? keep("/media/photo" + counter + ".jpg", Base64.getDecoder().decode(q.get("photo"))) : "")
                .put("video", q.containsKey("video") ? q.get("video") : "").put("sentAt", now).put("postedAt", System.currentTimeMillis())
                .put("likes", "0").put("hates", "0").put("totalComments", "0")
                .put("status", q.containsKey("video") ? "inprogress" : "active");
        data.getJSONArray("wall").put(post);
        return new JSONObject().put("id", post.getString("id"));
    }

    private JSONObject deletePost(Map<String, String> q) throws Exception {
        JSONObject user = user(q);
        JSONArray wall = data.getJSONArray("wall");
        for (int i = 0; i < wall.length(); i++) {
            if (wall.getJSONObject(i).getString("id").equals(q.get("id"))) {
                if (!wall.getJSONObject(i).getString("userId").equals(user.getString("id"))) throw new Status(403, "not your post");
                wall.remove(i);
                return new JSONObject().put("deleted", q.get("id"));
            }
        }
        throw new Status(404, "no " + q.get("id"));
    }

    private JSONArray commentList(String from, String id) throws Exception {
        JSONObject all = data.getJSONObject("comments");
        if (!all.has(from + ":" + id)) all.put(from + ":" + id, new JSONArray());
        return all.getJSONArray(from + ":" + id);
    }

    private JSONObject comments(Map<String, String> q) throws Exception {
        JSONArray list = commentList(q.get("from"), q.get("id"));
        return new JSONObject().put("comments", list).put("totalComments", String.valueOf(list.length()));
    }

    private JSONObject comment(Map<String, String> q) throws Exception {
        JSONObject user = user(q);
        JSONObject post = post(q.get("from"), q.get("id"));
        JSONObject comment = new JSONObject().put("userName", user.getString("name")).put("userAvatar", user.optString("avatar"))
                .put("comment", q.get("comment"));
        JSONArray list = commentList(q.get("from"), q.get("id")).put(comment);
        post.put("comment", comment).put("totalComments", String.valueOf(list.length()));
        return new JSONObject().put("comment", comment).put("totalComments", String.valueOf(list.length()));
    }

    private JSONObject login(Map<String, String> q) throws Exception {
        String id = q.get("provider") + "-" + q.get("id");
        JSONObject user = users.get(id);
        if (user == null) {
            user = new JSONObject().put("id", id).put("name", q.get("name")).put("avatar", base + "/media/avatar-" + id + ".png");
            users.put(id, user);
        }
        return user.put("accessToken", "token-" + id + "-" + (++counter));
    }

    private JSONObject ads(Map<String, String> q) throws Exception {
        JSONArray page = data.getJSONObject("ads").optJSONArray(q.get("page")), answer = new JSONArray();
        List<String> zones = java.util.Arrays.asList(String.valueOf(q.get("zones")).split(","));
        for (int i = 0; page != null && i < page.length(); i++) {
            if (zones.contains(page.getJSONObject(i).getString("zone"))) answer.put(page.get(i));
        }
        return new JSONObject().put("ads", answer);
    }
}
