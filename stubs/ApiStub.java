/*
 * Stand-in for the microblogging service's retired XML API, for running and testing the MIDlet
 * here. It serves, from the users, follows, statuses and favourites in data.txt beside it, the
 * requests the MIDlet makes: the timelines, friends, followers, favourites and status updates,
 * each behind HTTP Basic credentials, and a drawn 48x48 PNG avatar for every user.
 * Run: java stubs/ApiStub.java [port] [data file]   (port 8580 and stubs/data.txt by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ApiStub {
    static class User {
        int id;
        String screenName, password, name;
        List<String> follows = new ArrayList<>();
        List<Integer> favorites = new ArrayList<>();
    }

    static class Status {
        int id;
        User author;
        Date time;
        String text;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Status> statuses = new ArrayList<>();
    private final SimpleDateFormat dataTime = utc("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat createdAt = utc("EEE MMM dd HH:mm:ss Z yyyy");

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    ApiStub(String dataFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
            case "user":
                User u = new User();
                u.id = Integer.parseInt(f[1]);
                u.screenName = f[2];
                u.password = f[3];
                u.name = f[4];
                users.put(u.screenName, u);
                break;
            case "follow":
                users.get(f[1]).follows.add(f[2]);
                break;
            case "status":
                Status s = new Status();
                s.id = Integer.parseInt(f[1]);
                s.author = users.get(f[2]);
                s.time = dataTime.parse(f[3]);
                s.text = f[4];
                statuses.add(s);
                break;
            case "favorite":
                users.get(f[1]).favorites.add(Integer.parseInt(f[2]));
                break;
            default:
                throw new IllegalArgumentException("unknown record: " + line);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8580;
        ApiStub stub = new ApiStub(args.length > 1 ? args[1] : "stubs/data.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                stub.send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("ApiStub listening on http://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Matcher avatar = Pattern.compile("/avatar/(\\w+)\\.png").matcher(path);
        // The avatars stand for the service's image host, which asked for no credentials.
        if (avatar.matches() && users.containsKey(avatar.group(1))) {
            send(exchange, 200, "image/png", drawAvatar(users.get(avatar.group(1))));
            return;
        }
        User user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"API\"");
            send(exchange, 401, "text/plain", "Could not authenticate you.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        // Only count is read from the query, with 20 when it is absent. Paging parameters such as
        // page or since_id, which the service's timelines accepted, are ignored here, so every
        // list starts from the newest statuses.
        int count = count(exchange.getRequestURI().getRawQuery());
        List<Status> found = new ArrayList<>();
        synchronized (statuses) {
            Matcher named = Pattern.compile("/statuses/user_timeline/(\\w+)\\.xml").matcher(path);
            if (path.equals("/statuses/update.xml") && exchange.getRequestMethod().equals("POST")) {
                found.add(post(user, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(exchange, 200, "text/xml", xml(null, statusXml(found.get(0), base, true)));
                return;
            } else if (path.equals("/statuses/friends_timeline.xml")) {
                for (Status s : statuses) {
                    if (s.author == user || user.follows.contains(s.author.screenName)) {
                        found.add(s);
                    }
                }
            } else if (path.equals("/statuses/user_timeline.xml") || named.matches()) {
                User author = named.matches() ? users.get(named.group(1)) : user;
                if (author == null) {
                    send(exchange, 404, "text/plain", "No such user.".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                for (Status s : statuses) {
                    if (s.author == author) {
                        found.add(s);
                    }
                }
            } else if (path.equals("/favorites.xml")) {
                for (Status s : statuses) {
                    if (user.favorites.contains(s.id)) {
                        found.add(s);
                    }
                }
            } else if (path.equals("/statuses/friends.xml") || path.equals("/statuses/followers.xml")) {
                StringBuilder out = new StringBuilder();
                for (User other : users.values()) {
                    boolean listed = path.endsWith("friends.xml") ? user.follows.contains(other.screenName)
                            : other.follows.contains(user.screenName);
                    if (listed) {
                        out.append(userXml(other, base, latest(other)));
                    }
                }
                send(exchange, 200, "text/xml", xml("users", out.toString()));
                return;
            } else {
                send(exchange, 404, "text/plain", "Not found.".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        found.sort((a, b) -> b.time.compareTo(a.time));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < found.size() && i < count; i++) {
            out.append(statusXml(found.get(i), base, true));
        }
        send(exchange, 200, "text/xml", xml("statuses", out.toString()));
    }

    private User authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        User user = colon < 0 ? null : users.get(pair.substring(0, colon));
        return user != null && user.password.equals(pair.substring(colon + 1)) ? user : null;
    }

    private static int count(String query) {
        Matcher m = Pattern.compile("(?:^|&)count=(\\d+)").matcher(query == null ? "" : query);
        return m.find() ? Integer.parseInt(m.group(1)) : 20;
    }

    private Status post(User user, String form) throws Exception {
        String text = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("status=")) {
                text = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        Status s = new Status();
        s.author = user;
        s.time = new Date();
        s.text = text.length() > 140 ? text.substring(0, 140) : text;
        for (Status other : statuses) {
            s.id = Math.max(s.id, other.id);
        }
        s.id++;
        statuses.add(s);
        return s;
    }

    private Status latest(User user) {
        Status newest = null;
        for (Status s : statuses) {
            if (s.author == user && (newest == null || s.time.after(newest.time))) {
                newest = s;
            }
        }
        return newest;
    }

    private String statusXml(Status s, String base, boolean withUser) {
        String created;
        synchronized (createdAt) {
            created = createdAt.format(s.time);
        }
        return "<status>\n<created_at>" + created + "</created_at>\n<id>" + s.id + "</id>\n<text>"
                + escape(s.text) + "</text>\n" + (withUser ? userXml(s.author, base, null) : "") + "</status>\n";
    }

    private String userXml(User u, String base, Status latest) {
        return "<user>\n<id>" + u.id + "</id>\n<name>" + escape(u.name) + "</name>\n<screen_name>" + u.screenName
                + "</screen_name>\n<profile_image_url>" + base + "/avatar/" + u.screenName + ".png</profile_image_url>\n"
                + (latest != null ? statusXml(latest, base, false) : "") + "</user>\n";
    }

    private static byte[] xml(String array, String body) {
        String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + (array == null ? body : "<" + array + " type=\"array\">\n" + body + "</" + array + ">\n");
        return doc.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A face on a background whose colour follows from the user's id. */
    private static byte[] drawAvatar(User u) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((u.id * 0.29f) % 1f, 0.5f, 0.9f));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.getHSBColor((u.id * 0.29f + 0.5f) % 1f, 0.6f, 0.5f));
        g.fillOval(14, 6, 20, 20);
        g.fillOval(6, 28, 36, 36);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
