/*
 * Stand-in for the forum's server, for runs and tests on this machine; not the real service.
 *
 * Serves HTTPS on 127.0.0.1:443 under the names in stubs/hosts (www.forum.example and the rest),
 * from the data in stubs/forum-data.txt: the address API the app asks at launch, the news API
 * (appNews.php), pictures drawn at the size their URL names, board and thread pages, and the
 * account pages (login, two-step code, user data, logout, the member pages).
 *
 * Start it from the project folder, as root for port 443:  java stubs/ForumServer.java
 * On its first start it makes target/forum-stub/keystore.p12 (password changeit) with keytool;
 * that key store is the trust store of the test JVM (pom.xml), together with stubs/hosts.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ForumServer {

    static final String STORE_PASSWORD = "changeit";
    static final String COOKIE = "227c9_winduser";
    static final int PAGE_SIZE = 10;
    static final int FAILURES_BEFORE_VALIDATION = 3;

    record Board(String fid, String name) {}

    record Topic(String id, String fid, int type, String title, String author, String time, int replies,
                 List<String> pictures) {}

    record User(String name, String password, String group, String ww, String usd, String gx, int messages,
                int likes, String code) {}

    final Map<String, String> settings = new HashMap<>();
    final Map<String, Board> boards = new LinkedHashMap<>();
    final List<Topic> topics = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    /** login token -> user name, as the cookie names the user on later requests */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** users whose password was right and who still owe their two-step code */
    final Map<String, String> pendingCodes = new ConcurrentHashMap<>();
    final Map<String, Integer> failures = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        File base = new File(args.length > 0 ? args[0] : ".");
        ForumServer forum = new ForumServer();
        forum.load(new File(base, "stubs/forum-data.txt").toPath());
        File store = new File(base, "target/forum-stub/keystore.p12");
        makeKeyStore(store, new File(base, "stubs/hosts").toPath());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(store)));
        server.createContext("/", forum::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("forum stand-in listening on https://127.0.0.1:443");
    }

    // ---------------------------------------------------------------- data and TLS

    void load(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "board" -> boards.put(f[1], new Board(f[1], f[2]));
                case "thread" -> topics.add(new Topic(f[1], f[2], Integer.parseInt(f[3]), f[4], f[5], f[6],
                        Integer.parseInt(f[7]), List.of(f[8].split(","))));
                case "user" -> users.put(f[1], new User(f[1], f[2], f[3], f[4], f[5], f[6],
                        Integer.parseInt(f[7]), Integer.parseInt(f[8]), f[9]));
                default -> {
                    int eq = line.indexOf('=');
                    settings.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
    }

    static void makeKeyStore(File store, Path hosts) throws Exception {
        if (store.exists()) {
            return;
        }
        store.getParentFile().mkdirs();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : Files.readAllLines(hosts)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2) {
                san.append(",dns:").append(f[1]);
            }
        }
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.forum.example", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD,
                "-keypass", STORE_PASSWORD).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    static SSLContext sslContext(File store) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- requests

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            Map<String, String> body = "POST".equals(ex.getRequestMethod())
                    ? form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
            Matcher m;
            if (path.equals("/appAddress.php")) {
                addresses(ex, body);
            } else if (path.equals("/appNews.php")) {
                news(ex, body);
            } else if ((m = Pattern.compile("/(pic|icon)/(\\d+)x(\\d+)/([\\w-]+)\\.png").matcher(path)).matches()) {
                picture(ex, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
            } else if (path.equals("/thread0806.php")) {
                board(ex, query.getOrDefault("fid", ""));
            } else if ((m = Pattern.compile("/htm_data/(\\d+)/(\\d+)\\.html").matcher(path)).matches()) {
                thread(ex, m.group(2));
            } else if (path.equals("/view.php")) {
                send(ex, 200, "text/html", page("浏览图片", "<img src=\"" + escape(query.getOrDefault("src", ""))
                        + "\" style=\"max-width:100%\">"));
            } else if (path.equals("/login.php")) {
                login(ex, query, body);
            } else if (path.equals("/userdata.php")) {
                userData(ex);
            } else if (path.equals("/index.php") || path.equals("/")) {
                index(ex);
            } else {
                memberPage(ex, path, query);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error: " + e);
        }
    }

    /** The address API: where the forum can be reached now, and the newest app version. */
    void addresses(HttpExchange ex, Map<String, String> body) throws IOException {
        if (!"address".equals(body.get("action")) || !body.containsKey("appVer")) {
            send(ex, 400, "text/plain", "bad request");
            return;
        }
        String host = settings.get("host");
        String json = "{" + pair("urlfront", "https://") + ","
                + pair("app", Base64.getEncoder().encodeToString(host.getBytes(StandardCharsets.UTF_8))) + ","
                + pair("url1", settings.get("url1")) + "," + pair("url2", settings.get("url2")) + ","
                + pair("url3", settings.get("url3")) + "," + pair("note", settings.get("note")) + ","
                + pair("update", settings.get("update")) + "," + pair("appVer", settings.get("appVer")) + "}";
        send(ex, 200, "application/json", json);
    }

    /** One page of the newest threads from pos on; the next pos, or 1 when there is no more. */
    void news(HttpExchange ex, Map<String, String> body) throws IOException {
        if (!"top".equals(body.get("action"))) {
            send(ex, 400, "text/plain", "bad request");
            return;
        }
        int pos = Integer.parseInt(body.getOrDefault("pos", "0"));
        int end = Math.min(pos + PAGE_SIZE, topics.size());
        String host = host(ex);
        List<String> items = new ArrayList<>();
        for (Topic t : topics.subList(Math.min(pos, end), end)) {
            List<String> pics = new ArrayList<>();
            for (int i = 0; i < t.pictures().size(); i++) {
                pics.add(quote(pictureUrl(t, i)));
            }
            String p = t.type() == 3 ? "[" + String.join(",", pics) + "]" : pics.get(0);
            items.add("{\"type\":" + t.type() + "," + pair("t", t.title()) + "," + pair("author", t.author()) + ","
                    + pair("time", t.time()) + ",\"reply\":" + t.replies() + ",\"p\":" + p + ","
                    + pair("h", "https://" + host + threadPath(t)) + "}");
        }
        int next = end < topics.size() ? end : 1;
        send(ex, 200, "application/json", "{\"list\":[" + String.join(",", items) + "],\"pos\":" + next + "}");
    }

    /** A PNG of the size the URL names, coloured after its name. */
    void picture(HttpExchange ex, int width, int height, String name) throws IOException {
        if (width < 1 || height < 1 || width > 4000 || height > 4000) {
            send(ex, 404, "text/plain", "no such picture");
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(new Random(name.hashCode() * 0x9E3779B97F4A7C15L).nextFloat(), 0.5f, 0.85f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    void board(HttpExchange ex, String fid) throws IOException {
        Board board = boards.get(fid);
        if (board == null) {
            send(ex, 404, "text/html", page("版块不存在", "<p>没有这个版块</p>"));
            return;
        }
        StringBuilder html = new StringBuilder("<p><a href=\"index.php\">首页</a></p><ul>");
        for (Topic t : topics) {
            if (t.fid().equals(fid)) {
                html.append("<li><a href=\"").append(threadPath(t).substring(1)).append("\">").append(escape(t.title()))
                        .append("</a> ").append(escape(t.author())).append(" ").append(t.time()).append(" ")
                        .append(t.replies()).append("回帖</li>");
            }
        }
        send(ex, 200, "text/html", page(board.name(), html + "</ul>"));
    }

    void thread(HttpExchange ex, String id) throws IOException {
        Topic topic = topics.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
        if (topic == null) {
            send(ex, 404, "text/html", page("帖子不存在", "<p>没有这个帖子</p>"));
            return;
        }
        StringBuilder html = new StringBuilder("<p><a href=\"/thread0806.php?fid=" + topic.fid() + "\">"
                + escape(boards.containsKey(topic.fid()) ? boards.get(topic.fid()).name() : "") + "</a></p>"
                + "<h3>" + escape(topic.title()) + "</h3><p>" + escape(topic.author()) + " " + topic.time() + " "
                + topic.replies() + "回帖</p>");
        for (int i = 0; i < topic.pictures().size(); i++) {
            String picture = pictureUrl(topic, i);
            html.append("<p><a href=\"https://").append(settings.get("images")).append("/view.php?action=image&url=")
                    .append(topic.id()).append("&src=").append(URLEncoder.encode(picture, StandardCharsets.UTF_8))
                    .append("\"><img src=\"").append(picture).append("\" width=\"200\"></a></p>");
        }
        send(ex, 200, "text/html", page(topic.title(), html.toString()));
    }

    void index(HttpExchange ex) throws IOException {
        StringBuilder html = new StringBuilder("<ul>");
        for (Board b : boards.values()) {
            html.append("<li><a href=\"thread0806.php?fid=").append(b.fid()).append("\">").append(escape(b.name()))
                    .append("</a></li>");
        }
        send(ex, 200, "text/html", page("首页", html + "</ul>"));
    }

    // ---------------------------------------------------------------- accounts

    /**
     * POST action=login (pwuser, pwpwd), action=code (oneCode) and action=validate answer JSON
     * {"status": ok | error | needCode | validate | needLogin, "message": …}; GET action=quit logs out;
     * a plain GET is the page where a user locked by wrong passwords validates.
     */
    void login(HttpExchange ex, Map<String, String> query, Map<String, String> body) throws IOException {
        String action = body.getOrDefault("action", query.getOrDefault("action", ""));
        switch (action) {
            case "login" -> {
                User user = users.get(body.getOrDefault("pwuser", ""));
                String name = body.getOrDefault("pwuser", "");
                if (failures.getOrDefault(name, 0) >= FAILURES_BEFORE_VALIDATION) {
                    status(ex, "validate", "密码错误次数过多，请先完成验证");
                } else if (user == null || !user.password().equals(body.get("pwpwd"))) {
                    failures.merge(name, 1, Integer::sum);
                    status(ex, "error", "用户名或密码错误");
                } else if (!user.code().isEmpty()) {
                    failures.remove(name);
                    String pending = token();
                    pendingCodes.put(pending, name);
                    ex.getResponseHeaders().add("Set-Cookie", "winduser_pending=" + pending + "; Path=/");
                    status(ex, "needCode", "请输入二次验证码");
                } else {
                    failures.remove(name);
                    logIn(ex, name);
                }
            }
            case "code" -> {
                String name = pendingCodes.get(cookie(ex, "winduser_pending"));
                if (name == null) {
                    status(ex, "error", "请重新登录");
                } else if (!users.get(name).code().equals(body.get("oneCode"))) {
                    status(ex, "error", "验证码错误");
                } else {
                    pendingCodes.remove(cookie(ex, "winduser_pending"));
                    logIn(ex, name);
                }
            }
            case "validate" -> {
                User user = users.get(body.getOrDefault("pwuser", ""));
                if (user != null && user.password().equals(body.get("pwpwd"))) {
                    failures.remove(user.name());
                    send(ex, 200, "text/html", page("验证完成", "<p>验证完成，请返回软件重新登录</p>"));
                } else {
                    send(ex, 200, "text/html", page("验证失败", "<p>用户名或密码错误</p>"));
                }
            }
            case "quit" -> {
                sessions.remove(cookie(ex, COOKIE));
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0" + cookieDomain());
                status(ex, "ok", "已退出");
            }
            default -> send(ex, 200, "text/html", page("登录验证", "<form method=\"post\" action=\"login.php\">"
                    + "<input type=\"hidden\" name=\"action\" value=\"validate\">"
                    + "<input name=\"pwuser\" placeholder=\"用户名\"><input name=\"pwpwd\" type=\"password\">"
                    + "<button type=\"submit\">验证</button></form>"));
        }
    }

    void logIn(HttpExchange ex, String name) throws IOException {
        String token = token();
        sessions.put(token, name);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Max-Age=31536000" + cookieDomain());
        status(ex, "ok", "登录成功");
    }

    /** The login cookie lives on the forum's parent domain (the host's last two labels), as the app sets it. */
    String cookieDomain() {
        return "; Domain=" + settings.get("host").replaceAll(".*?(\\.[^.]+\\.[^.]+)$", "$1");
    }

    /** The logged-in user's data, as the account tab shows it. */
    void userData(HttpExchange ex) throws IOException {
        User user = currentUser(ex);
        if (user == null) {
            status(ex, "needLogin", "请先登录");
            return;
        }
        send(ex, 200, "application/json", "{" + pair("status", "ok") + "," + pair("userName", user.name()) + ","
                + pair("userGroup", user.group()) + "," + pair("userWW", user.ww()) + ","
                + pair("userUSD", user.usd()) + "," + pair("userGX", user.gx()) + ",\"userMsg\":" + user.messages()
                + ",\"userLike\":" + user.likes() + ","
                + pair("userIcon", "https://" + settings.get("images") + "/icon/64x64/" + user.name() + ".png") + "}");
    }

    /** The member pages the account tab opens: plain pages about the logged-in user. */
    void memberPage(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String action = query.getOrDefault("action", query.getOrDefault("H_name", ""));
        String title = switch (path + (action.isEmpty() ? "" : "?" + action)) {
            case "/profile.php" -> "个人资料";
            case "/register.php" -> "注册";
            case "/sendpwd.php" -> "找回密码";
            case "/message.php" -> "短消息";
            case "/message.php?likes" -> "收到的赞";
            case "/search.php" -> "搜索";
            case "/personal.php" -> "我的主题";
            case "/personal.php?post" -> "我的回复";
            case "/personal.php?comment" -> "我的点评";
            case "/hack.php?bank" -> "银行";
            case "/hack.php?invite" -> "邀请";
            default -> null;
        };
        if (title == null) {
            send(ex, 404, "text/html", page("页面不存在", "<p>没有这个页面</p>"));
            return;
        }
        User user = currentUser(ex);
        String who = user == null ? "<p>您还没有登录</p>" : "<p>" + escape(user.name()) + "（" + escape(user.group())
                + "）威望 " + user.ww() + " 点，金钱 " + user.usd() + " USD，贡献 " + user.gx() + " 点，"
                + user.messages() + " 条新消息，" + user.likes() + " 个新赞</p>";
        send(ex, 200, "text/html", page(title, who));
    }

    User currentUser(HttpExchange ex) {
        String name = sessions.get(cookie(ex, COOKIE));
        return name == null ? null : users.get(name);
    }

    void status(HttpExchange ex, String status, String message) throws IOException {
        send(ex, 200, "application/json", "{" + pair("status", status) + "," + pair("message", message) + "}");
    }

    // ---------------------------------------------------------------- helpers

    String pictureUrl(Topic t, int i) {
        return "https://" + settings.get("images") + "/pic/" + t.pictures().get(i) + "/" + t.id() + "-" + i + ".png";
    }

    static String threadPath(Topic t) {
        return "/htm_data/" + t.fid() + "/" + t.id() + ".html";
    }

    /** Every page's title carries the site's name, as the app's web screens expect. */
    String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + " "
                + settings.get("site") + "</title></head><body>" + body + "</body></html>";
    }

    static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? "www.forum.example" : host.replaceFirst(":443$", "");
    }

    String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return "";
    }

    static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static String pair(String key, String value) {
        return quote(key) + ":" + quote(value);
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
