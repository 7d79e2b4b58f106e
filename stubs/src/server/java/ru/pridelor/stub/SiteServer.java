// Stand-in for the portal's site: a small HTTPS server that answers the app's requests (notes/api.md) from its own
// state, seeded from site-data.txt. Host names reach it through -Djdk.net.hosts.file=stubs/hosts.
package ru.pridelor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs an HTTPS server on port 443 and an HTTP server on port 80 at the address the hosts file
 * gives. Both answer from in-memory tables of Rows, seeded from site-data.txt and reloaded by
 * reset. Each request is routed by host plus path to a handler that runs while the server's lock
 * is held. A Map result is sent as JSON with null entries left out, a String as HTML and a byte[]
 * as is. An Err becomes {"success":0,"message":...}, any other exception a 500 reply, and an
 * unknown route a 404. A login is passed from host to host by 302 redirects that carry the session
 * id, so each host sets its own sid cookie. An image that was never uploaded is drawn as a
 * placeholder PNG. start keeps a single server per JVM in the system properties.
 */
public class SiteServer implements AutoCloseable {
    static final String MF = "www.motorforum.example", AF = "www.autoforum.example", AP = "www.autoportal.example",
            AS = "www.autosite.example", PO = "www.portal.example", PR = "www.pridelor.ru";
    /** The site's login session covers all its hosts: a login walks them in turn, each setting its cookie. */
    private static final String[] HOPS = {AS, MF, AF, AP, PO, PR};
    private static final String LOGIN = "Введите логин и пароль", KEY = SiteServer.class.getName();

    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private Map<String, List<Row>> db;

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final class Err extends Exception {
        Err(String message) {
            super(message);
        }
    }

    /** Starts the stand-in once per JVM (a server left by another class loader is replaced). */
    public static synchronized SiteServer start() throws Exception {
        Object running = System.getProperties().get(KEY);
        if (running instanceof SiteServer) return (SiteServer) running;
        if (running instanceof AutoCloseable) ((AutoCloseable) running).close();
        SiteServer server = new SiteServer();
        server.reset();
        server.listen();
        System.getProperties().put(KEY, server);
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Site stand-in listening on " + address() + ":443 and :80");
        Thread.currentThread().join();
    }

    /** Reloads the seed state from site-data.txt, dropping everything written since. */
    public synchronized void reset() throws IOException {
        db = new LinkedHashMap<>();
        files.clear();
        sessions.clear();
        try (InputStream in = SiteServer.class.getResourceAsStream("/site-data.txt")) {
            String table = null;
            String[] columns = null;
            for (String line : new BufferedReader(new InputStreamReader(in, UTF_8)).lines().collect(Collectors.toList())) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("=")) {
                    table = line.substring(1, line.indexOf(' '));
                    columns = line.substring(line.indexOf(' ') + 1).split("\\|");
                    t(table);
                    continue;
                }
                String[] values = line.split("\\|", -1);
                Row row = new Row();
                for (int i = 0; i < values.length; i++) row.put(columns[i], values[i].replace("\\n", "\n"));
                t(table).add(row);
            }
        }
    }

    /** A copy of one table of the current state, e.g. rows("post"), for tests to see what the site got. */
    public synchronized List<Row> rows(String table) {
        return new ArrayList<>(t(table));
    }

    @Override
    public synchronized void close() {
        for (HttpServer s : servers) s.stop(0);
        System.getProperties().remove(KEY, this);
    }

    /** The address the hosts file (-Djdk.net.hosts.file) gives the site's names: 127.0.0.1 in stubs/hosts. */
    private static String address() throws IOException {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) return "127.0.0.1";
        for (String line : Files.readAllLines(Paths.get(hosts)))
            if (!line.startsWith("#") && !line.trim().isEmpty()) return line.trim().split("\\s+")[0];
        return "127.0.0.1";
    }

    private void listen() throws Exception {
        String store = System.getProperty("stub.site.keystore");
        if (store == null) throw new IllegalStateException("set -Dstub.site.keystore=<stub-site.p12 made by stubs/keystore.sh>");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        String address = address();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servers.add(https);
        servers.add(HttpServer.create(new InetSocketAddress(address, 80), 0));
        routes();
        for (HttpServer s : servers) {
            s.createContext("/", this::exchange);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "site-stand-in");
                t.setDaemon(true);
                return t;
            }));
        }
        // started from a daemon thread, so that the servers' own threads do not keep the JVM alive
        Thread starter = new Thread(() -> servers.forEach(HttpServer::start));
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void exchange(HttpExchange x) throws IOException {
        Object out;
        Req r = new Req(x);
        synchronized (this) {
            try {
                r.me = one("user", "id", sessions.getOrDefault(String.valueOf(r.cookie("sid")), ""));
                Handler h = routes.get(r.host + r.path);
                if (h == null && r.path.startsWith("/img/")) h = this::image;
                if (h == null && r.host.equals(PO)) h = q -> page(q.path.replaceFirst("^/(api/)?content/([^/.]+)(\\.php|/)?$", "$2"));
                out = h == null ? null : h.handle(r);
            } catch (Err e) {
                out = o("success", 0, "message", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                out = "Ошибка сервера: " + e;
                r.code = 500;
            }
        }
        if (out == null) {
            out = "Страница не найдена";
            r.code = 404;
        }
        byte[] body = out instanceof byte[] ? (byte[]) out : (out instanceof String ? (String) out : json(out)).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", r.type != null ? r.type : out instanceof Map ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
        x.sendResponseHeaders(r.code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private void on(String host, String path, Handler h) {
        routes.put(host + path, h);
    }

    private void routes() {
        on(MF, "/api/forum/forum-cat.php", r -> "categories".equals(r.p("get"))
                ? o("categories", map(t("cat"), c -> o("id", c.n("id"), "title", c.g("title"), "sortorder", c.n("sortorder"))))
                : o("forum", map(t("forum"), f -> root(f).g("section").equals(r.p("cat")), f -> o("id", f.n("id"), "cat", f.n("cat"), "title", esc(f.g("title")), "sortorder", f.n("sortorder")))));
        on(MF, "/api/forum/forum-topic.php", r -> paged(byLast(where("topic", "forum", row("forum", r.p("forum_id")).g("id"))), r, 40, "topic", this::topicItem));
        on(MF, "/api/forum/forum-topic-main.php", r -> paged(byLast(map(t("topic"), t -> rzd(one("forum", "id", t.g("forum"))).equals(r.p("rzd")), t -> t)), r, 5, "topic", this::topicItem));
        on(AF, "/api/forum/forum-messages.php", this::messages);
        on(PR, "/modules.php", this::vote);
        on(AF, "/api/forum/forum-photos.php", r -> o("photos", map(where("upload", "user", need(r).g("id"), "kind", "f"), u -> o("little", img(AF, "up" + u.g("id"), true), "big", img(AF, "up" + u.g("id"), false), "bb_code", "[img]" + img(AF, "up" + u.g("id"), false) + "[/img]"))));
        on(AF, "/api/forum-upload-photo.php", r -> o("success", 1, "bb_code", "[img]" + img(AF, "up" + upload(r, "f"), false) + "[/img]"));
        on(AP, "/api/forum/forum-reply.php", r -> o("success", 1, "id", add("post", "topic", row("topic", r.p("topic_id")).g("id"), "user", need(r).g("id"), "date", now(), "text", text(r, "post_text")).g("id")));
        on(AP, "/api/forum/forum-edit-view.php", r -> esc(mine(r).g("text")).replace("\n", "<br>"));
        on(AP, "/api/forum/forum-edit.php", r -> {
            mine(r).put("text", text(r, "post_text"));
            return o("success", 1);
        });
        on(AP, "/api/forum/forum-quote.php", r -> {
            Row p = row("post", r.p("post_id"));
            r.type = "text/plain; charset=utf-8";
            return "[quote=\"" + user(p.g("user")).g("name") + "\"]" + p.g("text") + "[/quote]\n";
        });
        on(AP, "/api/forum/forum-remove.php", r -> {
            Row p = mine(r);
            t("post").remove(p);
            if (posts(p.g("topic")).isEmpty()) t("topic").remove(row("topic", p.g("topic")));
            return o("success", 1);
        });
        on(MF, "/api/pm/folders.php", r -> {
            need(r);
            return o("folder", map(t("folder"), f -> o("id", f.g("id"), "title", esc(f.g("title")))));
        });
        on(MF, "/api/pm/counter.php", r -> o("counter", where("pm", "owner", need(r).g("id"), "folder", "1", "unread", "1").size()));
        on(MF, "/api/pm/pm-folder.php", r -> {
            List<Row> pm = newest(where("pm", "owner", need(r).g("id"), "folder", r.p("folder")));
            return pm.isEmpty() ? "null" : o("pm", map(pm, m -> o("id", m.g("id"), "title", esc(m.g("title")), "date", m.g("date"),
                    "author_id", m.g("from"), "author_name", esc(user(m.g("from")).g("name")), "unread", m.g("unread"))));
        });
        on(MF, "/api/pm/pm-view.php", r -> {
            Row m = pm(r), from = user(m.g("from")), to = user(m.g("to"));
            m.put("unread", "0");
            return o("pm", o("id", m.g("id"), "title", esc(m.g("title")), "date", m.g("date"), "author_id", from.g("id"), "author_name", esc(from.g("name")),
                    "author_avatar", img(AS, from.g("avatar"), false), "to_id", to.g("id"), "to_name", esc(to.g("name")), "text", bb(m.g("text"))));
        });
        on(MF, "/api/pm/pm-add.php", this::pmAdd);
        on(MF, "/api/pm/pm-reply.php", r -> {
            Row m = pm(r), from = user(m.g("from"));
            String title = m.g("title").startsWith("Re: ") ? m.g("title") : "Re: " + m.g("title");
            return o("pm", o("author_id", from.g("id"), "author_username", from.g("name"), "title", esc(title),
                    "text", esc("[quote=\"" + from.g("name") + "\"]" + m.g("text") + "[/quote]\n").replace("\n", "<br>")));
        });
        on(MF, "/api/pm/user-search.php", r -> o("users", map(t("user"), u -> !r.p("username").isEmpty() && u.g("name").toLowerCase().contains(r.p("username").toLowerCase()),
                u -> o("id", u.g("id"), "name", u.g("name")))));
        on(AP, "/api/news.php", this::news);
        on(AP, "/api/photonews-upload-photo.php", r -> o("success", 1, "id", upload(r, "n")));
        on(AP, "/api/photonews.php", this::photoNews);
        on(AP, "/api/videonews.php", this::videoNews);
        on(AP, "/api/videonews-like.php", r -> like(r, "v", "video"));
        on(AP, "/api/videonews-comment-like.php", r -> like(r, "c", "comment"));
        on(AP, "/api/videonews-add.php", r -> {
            Row v = add("video", "user", need(r).g("id"), "date", now(), "title", text(r, "title"), "url", text(r, "url"),
                    "description", r.p("description"), "placement", r.p("placement"), "views", "0");
            v.put("icon", "vid" + v.g("id"));
            return o("success", 1);
        });
        on(AP, "/api/videonews-comment.php", r -> comment(r, "v", row("video", r.p("id"))));
        on(AS, "/api/pozor/list.php", r -> !r.p("number").isEmpty()
                ? paged(newest(map(t("pozor"), z -> z.g("number").equalsIgnoreCase(r.p("number")), z -> z)), r, 5, "pozor", this::pozorItem)
                : paged(newest(map(t("pozor"), z -> r.p("cat").isEmpty() || z.g("cat").equals(r.p("cat")), z -> z)), r, 5, "pozor", this::pozorItem));
        on(AS, "/api/auto-marka.php", r -> o("auto", pairs(t("make"))));
        on(AS, "/api/auto-model.php", r -> o("auto", pairs(where("model", "make", r.p("id")))));
        on(AS, "/api/pozor/region.php", r -> o("region", pairs(t("region"))));
        on(AS, "/api/pozor/cat.php", r -> o("cat", pairs(t("pcat"))));
        on(AS, "/api/pozor/upload-photo.php", r -> o("success", 1, "id", upload(r, "z")));
        on(AS, "/api/pozor/view.php", this::pozorView);
        on(AS, "/api/pozor/comments.php", r -> {
            Row z = row("pozor", r.p("id"));
            if (r.post()) return comment(r, "z", z);
            List<Row> c = where("comment", "kind", "z", "item", z.g("id"));
            return c.isEmpty() ? "null\n" : o("comments", map(c, x -> x.g("parent").isEmpty(), x -> {
                Map<String, Object> m = commentItem(x);
                m.put("replys", map(c, y -> y.g("parent").equals(x.g("id")), this::commentItem));
                return m;
            }));
        });
        on(AS, "/api/pozor/add.php", this::pozorAdd);
        on(AS, "/api/pozor/popular.php", r -> {
            Row z = row("pozor", r.p("id"));
            if (!r.p("type").matches("[12]")) throw new Err("Неизвестный тип голоса");
            t("pvote").removeAll(where("pvote", "item", z.g("id"), "user", need(r).g("id")));
            add("pvote", "item", z.g("id"), "user", r.me.g("id"), "type", r.p("type"));
            return o("success", 1, "justified", votes(z, "2"), "convicted", votes(z, "1"));
        });
        on(AS, "/api/probki.php", r -> {
            int point = Integer.parseInt(conf("traffic_point"));
            return o("icon", point <= 3 ? "green" : point <= 6 ? "yellow" : "red", "point", "" + point);
        });
        on(AS, "/api/weather.php", r -> o("weather", o("icon", img(AS, conf("weather_icon"), false), "temperature", conf("weather_temp"))));
        on(AS, "/api/chat.php", this::chat);
        on(AS, "/api/chat-upload-photo.php", r -> o("success", 1, "id", upload(r, "c")));
        on(AS, "/api/push/put-token.php", r -> {
            t("push").removeAll(where("push", "token", text(r, "put_token")));
            add("push", "token", r.p("put_token"), "user", r.me == null ? "" : r.me.g("id"));
            return o("success", 1);
        });
        on(AS, "/api/push/remove-token.php", r -> {
            t("push").removeAll(where("push", "token", text(r, "put_token")));
            return o("success", 1);
        });
        on(AS, "/api/logout.php", r -> {
            sessions.remove(String.valueOf(r.cookie("sid")));
            r.header("Set-Cookie", "username=; Max-Age=0; Path=/");
            r.header("Set-Cookie", "sid=; Max-Age=0; Path=/");
            return o("success", 1);
        });
        on(AS, "/api/cameras.php", r -> o("cameras", map(t("cam"), c -> o("id", c.g("id"), "title", c.g("title"), "video", c.g("video"),
                "url", img(AS, c.g("name"), false), "small", img(AS, c.g("name"), true)))));
        on(AS, "/api/content/search.php", this::search);
        for (String host : HOPS) on(host, "/api/authorization.php", this::login);
    }

    // ---- login ----

    private Object login(Req r) throws Err {
        String sid = r.p("hop");
        if (sid.isEmpty()) {
            if (r.p("username").isEmpty() || r.p("password").isEmpty()) throw new Err(LOGIN);
            Row u = one("user", "name", r.p("username"));
            if (u == null || !u.g("password").equals(r.p("password"))) throw new Err("Неверный логин или пароль");
            sessions.put(sid = UUID.randomUUID().toString(), u.g("id"));
        }
        Row u = one("user", "id", sessions.getOrDefault(sid, ""));
        if (u == null) throw new Err(LOGIN);
        r.header("Set-Cookie", "username=" + URLEncoder.encode(u.g("name"), UTF_8) + "; Path=/");
        r.header("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        int next = Arrays.asList(HOPS).indexOf(r.host) + 1;
        if (next > 0 && next < HOPS.length) {
            r.code = 302;
            r.header("Location", "https://" + HOPS[next] + "/api/authorization.php?hop=" + sid);
            return "";
        }
        return o("success", 1, "user_id", u.g("id"), "user_avatar", img(AS, u.g("avatar"), false));
    }

    private Row need(Req r) throws Err {
        if (r.me == null) throw new Err(LOGIN);
        return r.me;
    }

    private static String text(Req r, String field) throws Err {
        if (r.p(field).isEmpty()) throw new Err("Заполните поле " + field);
        return r.p(field);
    }

    // ---- forum ----

    private List<Row> posts(String topic) {
        return where("post", "topic", topic);
    }

    private Row last(Row topic) {
        List<Row> p = posts(topic.g("id"));
        return p.isEmpty() ? null : p.get(p.size() - 1);
    }

    private List<Row> byLast(List<Row> topics) {
        topics.sort(Comparator.comparing((Row t) -> {
            String d = (last(t) == null ? t : last(t)).g("date");
            return d.length() < 19 ? d : d.substring(6, 10) + d.substring(3, 5) + d.substring(0, 2) + d.substring(11);
        }).reversed());
        return topics;
    }

    private String rzd(Row forum) {
        return forum == null ? "" : !forum.g("rzd").isEmpty() ? forum.g("rzd") : rzd(one("forum", "id", forum.g("cat")));
    }

    private Row root(Row forum) {
        Row up = one("forum", "id", forum.g("cat")), cat = one("cat", "id", forum.g("cat"));
        return up != null ? root(up) : cat != null ? cat : new Row();
    }

    private Map<String, Object> topicItem(Row t) {
        Row last = last(t), u = user(last == null ? t.g("user") : last.g("user"));
        return o("id", t.g("id"), "title", esc(t.g("title")), "last_post_id", last == null ? "" : last.g("id"), "date_add", t.g("date"),
                "comments", "" + Math.max(0, posts(t.g("id")).size() - 1), "see", t.g("see"), "poster", esc(u.g("name")),
                "last_poster_name", esc(u.g("name")), "text", last == null ? "" : esc(last.g("text").replaceAll("\\[/?\\w+(=[^\\]]*)?]", "")));
    }

    private Object messages(Req r) throws Err {
        Row post = r.p("post_id").isEmpty() ? null : row("post", r.p("post_id")), t = row("topic", post != null ? post.g("topic") : r.p("topic_id"));
        List<Row> posts = posts(t.g("id"));
        int page = post != null ? posts.indexOf(post) / 30 + 1 : clamp(r.i("page", 1), posts.size(), 30);
        t.put("see", "" + (t.n("see") + 1));
        Map<String, Object> topic = o("page", page, "forum_id", t.g("forum"), "id", t.g("id"), "title", t.g("title"));
        Row poll = one("poll", "topic", t.g("id"));
        if (poll != null) {
            List<String> options = Arrays.asList(poll.g("options").split(";"));
            List<Integer> votes = new ArrayList<>();
            for (int i = 1; i <= options.size(); i++) votes.add(where("vote", "topic", t.g("id"), "option", "" + i).size());
            boolean voted = r.me != null && one("vote", "topic", t.g("id"), "user", r.me.g("id")) != null;
            topic.put("poll", o("title", poll.g("title"), "voted", voted ? "1" : "0", "option", options, "votes", votes));
        }
        return o("pages", pages(posts.size(), 30), "topic", topic, "message", map(slice(posts, page, 30), m -> {
            Row u = user(m.g("user"));
            String mine = r.me != null && r.me.g("id").equals(u.g("id")) ? "1" : "0";
            return o("id", m.g("id"), "user_id", u.g("id"), "poster", u.g("name"), "poster_avatar", img(AS, u.g("avatar"), false),
                    "poster_messages", "" + where("post", "user", u.g("id")).size(), "poster_regdate", u.g("regdate"), "date", m.g("date"),
                    "text", bb(m.g("text")), "edit", mine, "remove", mine);
        }));
    }

    private Object vote(Req r) throws Err {
        if (!"vote".equals(r.p("mode"))) return null;
        Row poll = one("poll", "topic", r.p("topic_id").isEmpty() ? r.p("t") : r.p("topic_id"));
        if (poll == null) throw new Err("Опрос не найден");
        int option = r.i("vote_id", 0);
        if (option < 1 || option > poll.g("options").split(";").length) throw new Err("Выберите вариант ответа");
        if (one("vote", "topic", poll.g("topic"), "user", need(r).g("id")) == null)
            add("vote", "topic", poll.g("topic"), "user", r.me.g("id"), "option", "" + option);
        return html("Опрос", "<p>Ваш голос учтён.</p>");
    }

    private Row mine(Req r) throws Err {
        Row p = row("post", r.p("post_id"));
        if (!p.g("user").equals(need(r).g("id"))) throw new Err("Нет прав на это сообщение");
        return p;
    }

    // ---- private messages ----

    private Row pm(Req r) throws Err {
        Row m = row("pm", r.p("id"));
        if (!m.g("owner").equals(need(r).g("id"))) throw new Err("Сообщение не найдено");
        return m;
    }

    private Object pmAdd(Req r) throws Err {
        need(r);
        Row to = one("user", "id", r.p("user_to"));
        if (to == null) to = one("user", "name", r.p("user_to"));
        if (to == null) throw new Err("Пользователь не найден");
        String title = text(r, "post_title"), text = text(r, "post_text"), date = now();
        add("pm", "owner", to.g("id"), "folder", "1", "from", r.me.g("id"), "to", to.g("id"), "date", date, "title", title, "text", text, "unread", "1");
        add("pm", "owner", r.me.g("id"), "folder", "2", "from", r.me.g("id"), "to", to.g("id"), "date", date, "title", title, "text", text, "unread", "0");
        return o("success", 1);
    }

    // ---- news, photo news, video news ----

    private Object news(Req r) throws Err {
        if ("1".equals(r.p("get"))) return o("categories", map(t("ncat"), c -> o("id", c.g("id"), "title", c.g("title"), "sortorder", c.n("sortorder"))));
        if (r.p("id").isEmpty())
            return paged(newest(where("news", "cat", r.p("cat"))), r, 10, "news", n -> o("id", n.g("id"), "title", esc(n.g("title")), "date", n.g("date"),
                    "description", esc(n.g("description")), "icon", n.g("icon").isEmpty() ? null : img(AP, n.g("icon"), true)));
        Row n = row("news", r.p("id"));
        Map<String, Object> news = o("id", n.g("id"), "title", n.g("title"), "browser_url", AP_URL + (n.g("cat").equals("55") ? "catalog/view-" : "news/autonews/view-") + n.g("id"),
                "icon", nz(img(AP, n.g("icon"), true)), "icon_big", nz(img(AP, n.g("icon"), false)), "date", n.g("date"), "text", n.g("text"),
                "photo", map(photos("n", n.g("id")), p -> o("big", img(AP, p.g("name"), false), "preview", img(AP, p.g("name"), true))));
        if (!n.g("topic").isEmpty()) news.put("forum_id", n.g("topic"));
        Map<String, Object> out = o("news", news);
        if ("55".equals(r.p("cat"))) out.put("catalog", o("title", n.g("title"), "address", nz(n.g("address")), "url", nz(n.g("site")), "phone", nz(n.g("phone"))));
        return out;
    }

    /** A field the site leaves out when it has no value. */
    private static String nz(String s) {
        return s.isEmpty() ? null : s;
    }

    private static final String AP_URL = "https://" + AP + "/content/";

    private Object photoNews(Req r) throws Err {
        need(r);
        String title = text(r, "title"), text = text(r, "text"), address = r.p("map_addr");
        List<String> photos = attached(r, "n");
        Row topic = add("topic", "forum", conf("news_forum"), "user", r.me.g("id"), "date", now(), "title", title, "see", "0");
        Row n = add("news", "cat", conf("photonews_cat"), "date", now(), "title", title, "description", text.length() > 150 ? text.substring(0, 150) + "…" : text,
                "icon", photos.isEmpty() ? "" : photos.get(0), "topic", topic.g("id"),
                "text", "<p>" + esc(text).replace("\n", "<br>") + "</p>" + (address.isEmpty() ? "" : "<p>Адрес: " + esc(address) + "</p>"));
        for (String p : photos) add("photo", "kind", "n", "item", n.g("id"), "name", p);
        return o("success", 1);
    }

    private Map<String, Object> videoItem(Row v, Req r) {
        Row u = user(v.g("user")), mine = r.me == null ? null : one("like", "kind", "v", "item", v.g("id"), "user", r.me.g("id"));
        return o("id", v.g("id"), "user_id", u.g("id"), "user_name", u.g("name"), "user_avatar", img(AS, u.g("avatar"), false),
                "icon", img(AP, v.g("icon"), true), "date", v.g("date"), "likes", likes("v", v.g("id")), "likes_rel", mine == null ? "0" : mine.g("value"),
                "title", v.g("title"), "comments", "" + where("comment", "kind", "v", "item", v.g("id")).size(), "video_url", v.g("url"),
                "description", v.g("description"), "views", v.g("views"));
    }

    private Object videoNews(Req r) throws Err {
        if (r.p("id").isEmpty()) return paged(newest(t("video")), r, 5, "videonews", v -> videoItem(v, r));
        Row v = row("video", r.p("id"));
        v.put("views", "" + (v.n("views") + 1));
        Map<String, Object> item = videoItem(v, r);
        item.put("text", "<p>" + esc(v.g("description")).replace("\n", "<br>") + "</p>"
                + (v.g("placement").isEmpty() ? "" : "<p>Место съёмки: " + esc(v.g("placement")) + "</p>")
                + "<p><a href=\"" + esc(v.g("url")) + "\">" + esc(v.g("url")) + "</a></p>");
        return o("videonews", item, "comments", map(where("comment", "kind", "v", "item", v.g("id")), this::commentItem));
    }

    private Object like(Req r, String kind, String table) throws Err {
        Row item = row(table, r.p("id"));
        String value = "plus".equals(r.p("type")) ? "1" : "minus".equals(r.p("type")) ? "-1" : null;
        if (value == null) throw new Err("Неизвестный тип оценки");
        t("like").removeAll(where("like", "kind", kind, "item", item.g("id"), "user", need(r).g("id")));
        add("like", "kind", kind, "item", item.g("id"), "user", r.me.g("id"), "value", value);
        return o("likes", Integer.parseInt(likes(kind, item.g("id"))));
    }

    private String likes(String kind, String id) {
        int sum = 0;
        for (Row l : where("like", "kind", kind, "item", id)) sum += l.n("value");
        return "" + sum;
    }

    private Object comment(Req r, String kind, Row item) throws Err {
        Row c = add("comment", "kind", kind, "item", item.g("id"), "user", need(r).g("id"), "date", now(), "text", text(r, "text"), "parent", r.p("parent"));
        return o("success", 1, "id", c.g("id"));
    }

    private Map<String, Object> commentItem(Row c) {
        Row u = user(c.g("user"));
        return o("id", c.g("id"), "user_id", u.g("id"), "user", u.g("name"), "user_avatar", img(AS, u.g("avatar"), false), "date", c.g("date"),
                "text", bb(c.g("text")), "likes", likes("c", c.g("id")), "popular", likes("c", c.g("id")));
    }

    // ---- pozor ----

    private String votes(Row z, String type) {
        return "" + where("pvote", "item", z.g("id"), "type", type).size();
    }

    private String title(String table, String id) {
        Row r = one(table, "id", id);
        return r == null ? "" : r.g("title");
    }

    private Map<String, Object> pozorItem(Row z) {
        List<Row> photos = photos("z", z.g("id"));
        String car = (title("make", z.g("marka")) + " " + title("model", z.g("model"))).trim();
        return o("id", z.g("id"), "title", car.isEmpty() ? title("pcat", z.g("cat")) : car, "photo", photos.isEmpty() ? "" : img(AS, photos.get(0).g("name"), true),
                "number", z.g("number"), "date", z.g("date"), "convicted", votes(z, "1"), "justified", votes(z, "2"), "see", z.g("see"),
                "comment_count", "" + where("comment", "kind", "z", "item", z.g("id")).size(), "map_xy", z.g("map"), "video", z.g("video"),
                "text", esc(z.g("text")));
    }

    private Object pozorView(Req r) throws Err {
        Row z = row("pozor", r.p("id")), u = user(z.g("user"));
        List<Row> all = t("pozor");
        int at = all.indexOf(z);
        z.put("see", "" + (z.n("see") + 1));
        Map<String, Object> item = pozorItem(z);
        item.putAll(o("prev", at > 0 ? all.get(at - 1).g("id") : "", "next", at < all.size() - 1 ? all.get(at + 1).g("id") : "",
                "text", esc(z.g("text")).replace("\n", "<br>"), "criticise", Integer.parseInt(votes(z, "1")), "acquit", Integer.parseInt(votes(z, "2")),
                "anonym", z.g("anonym"), "photos", map(photos("z", z.g("id")), p -> o("big", img(AS, p.g("name"), false), "small", img(AS, p.g("name"), true)))));
        if (!"1".equals(z.g("anonym"))) item.putAll(o("autor_id", u.g("id"), "autor_name", u.g("name"), "autor_avatar", img(AS, u.g("avatar"), false)));
        return o("pozor", item);
    }

    private Object pozorAdd(Req r) throws Err {
        need(r);
        if (one("pcat", "id", r.p("cat")) == null) throw new Err("Выберите категорию");
        boolean car = !"1".equals(r.p("dontauto")), plate = !"1".equals(r.p("dontnumber"));
        String text = text(r, "text");
        List<String> photos = attached(r, "z");
        Row z = add("pozor", "cat", r.p("cat"), "user", r.me.g("id"), "date", now(), "marka", car ? r.p("marka") : "", "model", car ? r.p("model") : "",
                "number", plate ? r.p("prefix1") + r.p("number") + r.p("prefix2") + r.p("prefix3") + r.p("region") : "", "region", r.p("region"),
                "text", text, "map", r.p("map_xy"), "video", r.p("video"), "anonym", "1".equals(r.p("anonym")) ? "1" : "0", "see", "0");
        for (String p : photos) add("photo", "kind", "z", "item", z.g("id"), "name", p);
        return o("success", 1);
    }

    // ---- traffic chat ----

    private Object chat(Req r) throws Err {
        if (!r.post()) return paged(newest(t("chat")), r, 10, "probki", c -> {
            Row u = user(c.g("user"));
            return o("id", c.g("id"), "user", u.g("name"), "user_avatar", img(AS, u.g("avatar"), false), "text", esc(c.g("text")), "date", c.g("date"),
                    "photos", map(photos("c", c.g("id")), p -> o("big", img(AS, p.g("name"), false), "preview", img(AS, p.g("name"), true))));
        });
        need(r);
        String text = text(r, "text");
        List<String> photos = attached(r, "c");
        Row c = add("chat", "user", r.me.g("id"), "date", now(), "text", text);
        for (String p : photos) add("photo", "kind", "c", "item", c.g("id"), "name", p);
        return o("success", 1);
    }

    // ---- uploads and images ----

    private String upload(Req r, String kind) throws Err {
        need(r);
        if (r.file == null || r.file.length == 0) throw new Err("Файл не получен");
        Row u = add("upload", "user", r.me.g("id"), "kind", kind);
        files.put("up" + u.g("id"), r.file);
        return u.g("id");
    }

    /** The image names of the uploads a form names in files[]; each must be the sender's upload of this kind. */
    private List<String> attached(Req r, String kind) throws Err {
        List<String> names = new ArrayList<>();
        for (String id : r.all("files[]")) {
            if (one("upload", "id", id, "user", r.me.g("id"), "kind", kind) == null) throw new Err("Файл не найден: " + id);
            names.add("up" + id);
        }
        return names;
    }

    private List<Row> photos(String kind, String item) {
        return where("photo", "kind", kind, "item", item);
    }

    static String img(String host, String name, boolean small) {
        return name.isEmpty() ? "" : "https://" + host + "/img/" + name + (small ? "-s" : "") + ".png";
    }

    private Object image(Req r) throws IOException {
        String name = r.path.substring(5).replaceFirst("\\.\\w+$", "");
        boolean small = name.endsWith("-s");
        if (small) name = name.substring(0, name.length() - 2);
        byte[] b = files.get(name);
        if (b == null) {
            int w = name.startsWith("av") || name.equals("blank") ? 64 : small ? 120 : 480, h = w == 64 ? 64 : w * 2 / 3;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.setColor(c.darker());
            g.fillRect(w / 6, h / 6, w * 2 / 3, h * 2 / 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            b = out.toByteArray();
        }
        r.type = b.length > 1 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 ? "image/jpeg" : "image/png";
        return b;
    }

    // ---- web pages ----

    private Object page(String name) {
        Row p = one("page", "name", name);
        if (p == null) return null;
        String weather = "weather".equals(name) ? "<p>Сейчас " + esc(conf("weather_temp")) + " °C</p><img src=\"" + img(AS, conf("weather_icon"), false) + "\">" : "";
        return html(p.g("title"), p.g("html") + weather);
    }

    private Object search(Req r) {
        String q = r.p("q");
        StringBuilder b = new StringBuilder("<form method=\"get\" action=\"https://" + AS + "/api/content/search.php\"><input type=\"hidden\" name=\"token\" value=\"" + esc(r.p("token"))
                + "\"><input name=\"q\" value=\"" + esc(q) + "\"> <input type=\"submit\" value=\"Найти\"></form>");
        if (q.isEmpty()) return html("Поиск", b.toString());
        StringBuilder found = new StringBuilder();
        for (Row t : t("topic")) if (t.g("title").toLowerCase().contains(q.toLowerCase()))
            found.append(link("https://" + AF + "/forum/viewtopic.php?t=" + t.g("id"), t.g("title")));
        for (Row n : t("news")) if (n.g("title").toLowerCase().contains(q.toLowerCase()))
            found.append(link(AP_URL + (n.g("cat").equals("55") ? "catalog/view-" : "news/autonews/view-") + n.g("id"), n.g("title")));
        return html("Поиск", b + (found.length() == 0 ? "<p>Ничего не найдено</p>" : "<ul>" + found + "</ul>"));
    }

    private static String link(String url, String title) {
        return "<li><a href=\"" + url + "\">" + esc(title) + "</a></li>";
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    // ---- state ----

    private List<Row> t(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    private List<Row> where(String table, String... kv) {
        List<Row> out = new ArrayList<>();
        rows:
        for (Row r : t(table)) {
            for (int i = 0; i < kv.length; i += 2) if (!r.g(kv[i]).equals(kv[i + 1])) continue rows;
            out.add(r);
        }
        return out;
    }

    private Row one(String table, String... kv) {
        List<Row> rows = where(table, kv);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Row row(String table, String id) throws Err {
        Row r = one(table, "id", id);
        if (r == null) throw new Err("Не найдено: " + table + " " + id);
        return r;
    }

    private Row user(String id) {
        Row u = one("user", "id", id);
        return u == null ? new Row() : u;
    }

    private String conf(String key) {
        return one("set", "key", key).g("value");
    }

    private Row add(String table, String... kv) {
        Row r = new Row();
        int id = 1;
        for (Row o : t(table)) id = Math.max(id, o.n("id") + 1);
        r.put("id", "" + id);
        for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
        t(table).add(r);
        return r;
    }

    private static List<Map<String, Object>> pairs(List<Row> rows) {
        return map(rows, r -> o("id", r.g("id"), "title", r.g("title")));
    }

    private static List<Row> newest(List<Row> rows) {
        List<Row> copy = new ArrayList<>(rows);
        Collections.reverse(copy);
        return copy;
    }

    private static int pages(int count, int size) {
        return Math.max(1, (count + size - 1) / size);
    }

    private static int clamp(int page, int count, int size) {
        return Math.min(Math.max(page, 1), pages(count, size));
    }

    private static List<Row> slice(List<Row> rows, int page, int size) {
        return rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size));
    }

    /** {"pages":N, key:[items of the requested page]}, the page taken from the request's "page" field; none past the last. */
    private static Map<String, Object> paged(List<Row> rows, Req r, int size, String key, Function<Row, Object> item) {
        return o("pages", pages(rows.size(), size), key, map(slice(rows, Math.max(r.i("page", 1), 1), size), item));
    }

    private static <T> List<T> map(Collection<Row> rows, Function<Row, T> f) {
        return rows.stream().map(f).collect(Collectors.toList());
    }

    private static <T> List<T> map(Collection<Row> rows, java.util.function.Predicate<Row> keep, Function<Row, T> f) {
        return rows.stream().filter(keep).map(f).collect(Collectors.toList());
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
    }

    // ---- text ----

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) v).forEach((k, e) -> {
                if (e != null) j.add(json(k) + ":" + json(e));
            });
            return j.toString();
        }
        if (v instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object e : (Collection<?>) v) j.add(json(e));
            return j.toString();
        }
        if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The forum's BBCode as HTML. */
    static String bb(String s) {
        return esc(s).replaceAll("\\[(/?)([bius])]", "<$1$2>")
                .replaceAll("\\[quote=&quot;(.*?)&quot;]", "<blockquote><b>$1 писал(а):</b><br>")
                .replace("[quote]", "<blockquote>").replace("[/quote]", "</blockquote>")
                .replaceAll("\\[img](.*?)\\[/img]", "<img src=\"$1\">")
                .replaceAll("\\[url=(.*?)](.*?)\\[/url]", "<a href=\"$1\">$2</a>")
                .replaceAll("\\[url](.*?)\\[/url]", "<a href=\"$1\">$1</a>")
                .replace("\n", "<br>");
    }
}
