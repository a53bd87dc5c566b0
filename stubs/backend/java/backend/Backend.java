// Stand-in for the app's web backend, which cannot be had here: a small working replacement
// written from the app's own calls (URLs, methods, headers, bodies) and from the JSON shapes its
// models and parsers read. It keeps users, sessions with their CSRF tokens, objects (nodes),
// uploaded files, categories and damage levels, and computes every answer. Seed data lies in
// seed.json beside this folder. It serves http on port 80 and https on port 443, on 127.0.0.1.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request, on either server, goes through handle, which notes the paths that sent a cookie
 * without TLS and then runs route under the class lock, so one request at a time reads and changes
 * the shared State. route picks a handler first by the exact method and path, then by the user,
 * node and file path patterns, and answers 404 otherwise. A Request finds its Session by the
 * cookie whose name equals the seeded session name, and writer also requires the X-CSRF-Token
 * header to equal that session's token before creates, user updates or logout run. State turns the
 * seed into users, categories with generated PNG icons and an about node, hands out increasing
 * ids, and renders fields in the nested und/value form that first and firstValue read back.
 */
public final class Backend {

    static final String FILES_PATH = "/sites/default/files/";
    private static final DateTimeFormatter STAGE_DATE = DateTimeFormatter.ofPattern("d.M.yyyy");
    private static final Pattern USER_PATH = Pattern.compile("/backend/manage/user/(\\d+)(\\.json)?");
    private static final Pattern NODE_PATH = Pattern.compile("/backend/manage/node/(\\d+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer http;
    private static HttpsServer https;
    private static State state;
    /** The paths of the requests that carried a cookie over plain http. */
    public static final Set<String> COOKIE_IN_CLEAR = ConcurrentHashMap.newKeySet();

    /** Starts the servers once per JVM and (re)loads the seed data, dropping all that was stored. */
    public static synchronized void start() throws Exception {
        state = new State(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                System.getProperty("backend.seed", "stubs/backend/seed.json"))), StandardCharsets.UTF_8)).getAsJsonObject());
        COOKIE_IN_CLEAR.clear();
        if (http != null) {
            return;
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
    }

    /** Stops both servers, as when the backend cannot be reached; start() brings them back. */
    public static synchronized void stop() {
        http.stop(0);
        https.stop(0);
        http = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:80 and https://127.0.0.1:443");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange ex) {
        try {
            if (!(ex instanceof HttpsExchange) && ex.getRequestHeaders().containsKey("Cookie")) {
                COOKIE_IN_CLEAR.add(ex.getRequestURI().getRawPath());
            }
            Reply reply;
            synchronized (Backend.class) {
                reply = route(new Request(ex), state);
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            if (reply.body == null) {
                ex.sendResponseHeaders(reply.code, -1);
            } else {
                ex.sendResponseHeaders(reply.code, reply.body.length);
                OutputStream out = ex.getResponseBody();
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static Reply route(Request r, State s) {
        String p = r.path;
        Matcher user = USER_PATH.matcher(p);
        Matcher node = NODE_PATH.matcher(p);
        switch (r.method + " " + p) {
            case "POST /backend/manage/user/login.json":
                return s.login(r.form());
            case "GET /services/session/token":
                return r.session(s) == null ? Reply.status(401) : Reply.text(r.session(s).token);
            case "POST /backend/manage/user/logout.json":
                return s.logout(r);
            case "POST /backend/noauth/user.json":
                return s.register(r.json());
            case "GET /backend/fields/damagelevel":
                return Reply.json(s.damageLevels);
            case "GET /backend/noauth/categories.json":
                return Reply.json(s.categories);
            case "GET /backend/noauth/places_general_list":
                return Reply.json(s.list(r.query(), false));
            case "GET /backend/manage/places_general_and_strategic_list":
                return s.isAdmin(r.session(s)) ? Reply.json(s.list(r.query(), true)) : Reply.status(403);
            case "POST /backend/manage/node.json":
                return r.writer(s) == null ? Reply.status(401) : s.createNode(r.writer(s), r.json());
            case "POST /backend/manage/file.json":
                return r.writer(s) == null ? Reply.status(401) : s.createFile(r.writer(s), r.json());
            default:
        }
        if (r.method.equals("GET") && user.matches()) {
            return s.readUser(r.session(s), Integer.parseInt(user.group(1)));
        }
        if (r.method.equals("PUT") && user.matches() && user.group(2) == null) {
            return r.writer(s) == null ? Reply.status(401) : s.updateUser(r.writer(s), Integer.parseInt(user.group(1)), r.json());
        }
        if (r.method.equals("GET") && node.matches()) {
            return s.readNode(r.session(s), Integer.parseInt(node.group(1)));
        }
        if (r.method.equals("GET") && p.startsWith(FILES_PATH)) {
            StoredFile file = s.filesByName.get(p.substring(FILES_PATH.length()));
            return file == null ? Reply.status(404) : new Reply(200, "image/png", file.bytes);
        }
        return Reply.status(404);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** {"und":[{"value": value}]}, the wrapping of every field value. */
    static JsonObject und(JsonElement item) {
        JsonArray array = new JsonArray();
        array.add(item);
        JsonObject field = new JsonObject();
        field.add("und", array);
        return field;
    }

    static JsonObject value(Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof Number) {
            o.addProperty("value", (Number) v);
        } else {
            o.addProperty("value", (String) v);
        }
        return o;
    }

    /** The first item of a field's "und" list, or null. */
    static JsonElement first(JsonObject body, String field) {
        if (body == null || !body.has(field) || !body.get(field).isJsonObject()) {
            return null;
        }
        JsonElement und = body.getAsJsonObject(field).get("und");
        return und != null && und.isJsonArray() && und.getAsJsonArray().size() > 0 ? und.getAsJsonArray().get(0) : null;
    }

    /** The "value" of a field's first item, or null. */
    static String firstValue(JsonObject body, String field) {
        JsonElement item = first(body, field);
        if (item == null || item.isJsonNull()) {
            return null;
        }
        JsonElement v = item.isJsonObject() ? item.getAsJsonObject().get("value") : item;
        return v == null || v.isJsonNull() || !v.isJsonPrimitive() ? null : v.getAsString();
    }

    static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return json(200, json);
        }

        static Reply json(int code, JsonElement json) {
            return new Reply(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int code) {
            return new Reply(code, "text/plain", null);
        }

        static Reply error(int code, String field, String message) {
            JsonObject errors = new JsonObject();
            errors.addProperty(field, message);
            JsonObject body = new JsonObject();
            body.add("form_errors", errors);
            return json(code, body);
        }
    }

    static final class Request {
        final String method;
        final String path;
        final String rawQuery;
        final String cookie;
        final String csrfToken;
        final String body;

        Request(HttpExchange ex) throws java.io.IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            csrfToken = ex.getRequestHeaders().getFirst("X-CSRF-Token");
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** Each name with all its values, from a query string or a form body. */
        static Map<String, List<String>> decode(String encoded) {
            Map<String, List<String>> params = new HashMap<String, List<String>>();
            if (encoded != null) {
                for (String pair : encoded.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
                }
            }
            return params;
        }

        Map<String, List<String>> query() {
            return decode(rawQuery);
        }

        Map<String, List<String>> form() {
            return decode(body);
        }

        JsonObject json() {
            try {
                JsonElement json = JsonParser.parseString(body);
                return json.isJsonObject() ? json.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** The session named by the request's cookie, if it is still open. */
        Session session(State s) {
            if (cookie == null) {
                return null;
            }
            for (String part : cookie.split(";")) {
                String[] nv = part.trim().split("=", 2);
                if (nv.length == 2 && nv[0].equals(s.sessionName) && s.sessions.containsKey(nv[1])) {
                    return s.sessions.get(nv[1]);
                }
            }
            return null;
        }

        /** The session, when the request also carries that session's CSRF token. */
        Session writer(State s) {
            Session session = session(s);
            return session != null && session.token.equals(csrfToken) ? session : null;
        }
    }

    static final class Session {
        final int uid;
        final String token = randomHex(16);

        Session(int uid) {
            this.uid = uid;
        }
    }

    static final class User {
        int uid;
        String name;
        String mail;
        String pass;
        JsonObject roles;
        final Map<String, String> fields = new HashMap<String, String>();
        long created = now();
        long access;
    }

    static final class StoredFile {
        int fid;
        int uid;
        String filename;
        String uri;
        byte[] bytes;
    }

    static final class Stage {
        String name;
        int fid;
        int status;
        long date;
    }

    static final class Node {
        int nid;
        int uid;
        String title;
        int tid;
        int damageLevel;
        boolean strategic;
        String description;
        String address;
        double lat;
        double lon;
        long created;
        final List<Stage> stages = new ArrayList<Stage>();
    }

    static final class State {
        static final String[] USER_FIELDS = {"field_name", "field_surname", "field_org", "field_phone"};

        final String sessionName;
        final Map<Integer, User> users = new TreeMap<Integer, User>();
        final Map<String, Session> sessions = new HashMap<String, Session>();
        final Map<Integer, Node> nodes = new TreeMap<Integer, Node>();
        final Map<Integer, StoredFile> files = new HashMap<Integer, StoredFile>();
        final Map<String, StoredFile> filesByName = new HashMap<String, StoredFile>();
        final JsonObject damageLevels;
        final JsonArray categories = new JsonArray();
        final JsonObject about;
        int nextUid = 1;
        int nextNid = 1;
        int nextFid = 1;

        State(JsonObject seed) throws java.io.IOException {
            sessionName = seed.get("session_name").getAsString();
            for (JsonElement e : seed.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                User user = new User();
                user.uid = u.get("uid").getAsInt();
                user.name = u.get("name").getAsString();
                user.mail = u.get("mail").getAsString();
                user.pass = u.get("pass").getAsString();
                user.roles = u.getAsJsonObject("roles");
                for (String f : USER_FIELDS) {
                    user.fields.put(f, u.get(f).getAsString());
                }
                users.put(user.uid, user);
                nextUid = Math.max(nextUid, user.uid + 1);
            }
            damageLevels = seed.getAsJsonObject("damage_levels");
            for (JsonElement e : seed.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                StoredFile icon = store(0, "category_" + c.get("tid").getAsString() + ".png",
                        iconPng(Color.decode(c.get("icon_color").getAsString())));
                JsonObject category = new JsonObject();
                category.add("tid", c.get("tid"));
                category.add("name", c.get("name"));
                category.add("description", c.get("description"));
                category.add("icon", fileJson(icon));
                categories.add(category);
            }
            JsonObject a = seed.getAsJsonObject("about");
            about = new JsonObject();
            about.add("nid", a.get("nid"));
            about.add("title", a.get("title"));
            about.add("field_body", und(value(a.get("body").getAsString())));
            nextNid = a.get("nid").getAsInt() + 1;
        }

        static byte[] iconPng(Color color) throws java.io.IOException {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 32; y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        StoredFile store(int uid, String filename, byte[] bytes) {
            StoredFile file = new StoredFile();
            file.fid = nextFid++;
            file.uid = uid;
            file.filename = filename;
            file.uri = "public://" + file.fid + "_" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
            file.bytes = bytes;
            files.put(file.fid, file);
            filesByName.put(file.uri.substring("public://".length()), file);
            return file;
        }

        boolean isAdmin(Session session) {
            return session != null && users.get(session.uid).roles.toString().contains("\"administrator\"");
        }

        User userByMail(String mail) {
            for (User u : users.values()) {
                if (u.mail.equalsIgnoreCase(mail)) {
                    return u;
                }
            }
            return null;
        }

        JsonObject userJson(User u) {
            JsonObject o = new JsonObject();
            o.addProperty("uid", u.uid);
            o.addProperty("name", u.name);
            o.addProperty("mail", u.mail);
            o.addProperty("created", u.created);
            o.addProperty("access", u.access);
            o.addProperty("status", true);
            o.add("roles", u.roles);
            for (String f : USER_FIELDS) {
                JsonObject item = value(u.fields.getOrDefault(f, ""));
                item.addProperty("safe_value", u.fields.getOrDefault(f, ""));
                o.add(f, und(item));
            }
            return o;
        }

        Reply login(Map<String, List<String>> form) {
            String username = form.containsKey("username") ? form.get("username").get(0) : "";
            String password = form.containsKey("password") ? form.get("password").get(0) : "";
            User user = userByMail(username);
            if (user == null || !user.pass.equals(password)) {
                return Reply.status(401);
            }
            user.access = now();
            String sessid = randomHex(16);
            sessions.put(sessid, new Session(user.uid));
            JsonObject o = new JsonObject();
            o.addProperty("sessid", sessid);
            o.addProperty("session_name", sessionName);
            o.add("user", userJson(user));
            return Reply.json(o);
        }

        Reply logout(Request r) {
            Session session = r.writer(this);
            if (session == null) {
                return Reply.status(401);
            }
            sessions.values().remove(session);
            JsonObject o = new JsonObject();
            o.addProperty("result", true);
            return Reply.json(o);
        }

        /** Copies the name, mail and profile fields that the body holds onto the user. */
        void applyUserFields(User user, JsonObject body) {
            if (body.has("name")) {
                user.name = body.get("name").getAsString();
            }
            if (body.has("mail")) {
                user.mail = body.get("mail").getAsString();
            }
            for (String f : USER_FIELDS) {
                if (firstValue(body, f) != null) {
                    user.fields.put(f, firstValue(body, f));
                }
            }
        }

        Reply register(JsonObject body) {
            if (body == null) {
                return Reply.status(400);
            }
            String mail = body.has("mail") ? body.get("mail").getAsString() : "";
            if (mail.isEmpty() || userByMail(mail) != null) {
                return Reply.error(406, "mail", "The e-mail address " + mail + " is already taken or empty.");
            }
            if (!body.has("pass") || body.get("pass").getAsString().isEmpty()) {
                return Reply.error(406, "pass", "Password field is required.");
            }
            User user = new User();
            user.uid = nextUid++;
            user.pass = body.get("pass").getAsString();
            user.roles = new JsonObject();
            user.roles.addProperty("2", "authenticated user");
            applyUserFields(user, body);
            users.put(user.uid, user);
            JsonObject o = new JsonObject();
            o.addProperty("uid", String.valueOf(user.uid));
            o.addProperty("uri", "https://portal.example/backend/noauth/user/" + user.uid);
            return Reply.json(o);
        }

        Reply readUser(Session session, int uid) {
            if (session == null || !users.containsKey(uid)) {
                return Reply.status(session == null ? 401 : 404);
            }
            return session.uid == uid || isAdmin(session) ? Reply.json(userJson(users.get(uid))) : Reply.status(403);
        }

        Reply updateUser(Session session, int uid, JsonObject body) {
            User user = users.get(uid);
            if (user == null || body == null) {
                return Reply.status(user == null ? 404 : 400);
            }
            if (session.uid != uid && !isAdmin(session)) {
                return Reply.status(403);
            }
            if (body.has("pass")) {
                String current = body.has("current_pass") ? body.get("current_pass").getAsString() : "";
                if (!user.pass.equals(current)) {
                    return Reply.error(406, "current_pass", "Your current password is missing or incorrect.");
                }
                user.pass = body.get("pass").getAsString();
            }
            if (body.has("mail") && userByMail(body.get("mail").getAsString()) != null
                    && userByMail(body.get("mail").getAsString()) != user) {
                return Reply.error(406, "mail", "The e-mail address is already taken.");
            }
            applyUserFields(user, body);
            return Reply.json(userJson(user));
        }

        JsonObject fileJson(StoredFile f) {
            JsonObject o = new JsonObject();
            o.addProperty("fid", f.fid);
            o.addProperty("uid", f.uid);
            o.addProperty("filename", f.filename);
            o.addProperty("uri", f.uri);
            o.addProperty("filesize", f.bytes.length);
            o.addProperty("status", 1);
            return o;
        }

        Reply createFile(Session session, JsonObject body) {
            if (body == null || !body.has("file") || !body.has("filename")) {
                return Reply.error(406, "file", "The file is missing.");
            }
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(body.get("file").getAsString());
            } catch (IllegalArgumentException e) {
                return Reply.error(406, "file", "The file is not base64.");
            }
            StoredFile file = store(session.uid, body.get("filename").getAsString(), bytes);
            JsonObject o = new JsonObject();
            o.addProperty("fid", String.valueOf(file.fid));
            o.addProperty("uri", file.uri);
            return Reply.json(o);
        }

        static int intOf(String s) {
            return s == null ? 0 : (int) Double.parseDouble(s);
        }

        Reply createNode(Session session, JsonObject body) {
            if (body == null || !body.has("title") || body.get("title").getAsString().trim().isEmpty()) {
                return Reply.error(406, "title", "Title field is required.");
            }
            Node node = new Node();
            node.uid = session.uid;
            node.title = body.get("title").getAsString();
            node.tid = intOf(firstValue(body, "field_type"));
            node.damageLevel = intOf(firstValue(body, "field_damagelevel"));
            node.strategic = intOf(firstValue(body, "field_privacy")) == 1;
            node.description = firstValue(body, "field_description");
            node.address = firstValue(body, "field_addressstring");
            JsonElement location = first(body, "field_location");
            if (location != null && location.getAsJsonObject().has("geom")) {
                JsonObject geom = location.getAsJsonObject().getAsJsonObject("geom");
                node.lat = geom.get("lat").getAsDouble();
                node.lon = geom.get("lon").getAsDouble();
            }
            if (body.has("field_multistage") && body.get("field_multistage").isJsonObject()) {
                for (JsonElement e : body.getAsJsonObject("field_multistage").getAsJsonArray("und")) {
                    JsonObject s = e.getAsJsonObject();
                    JsonElement photo = first(s, "field_multistage_photo");
                    Stage stage = new Stage();
                    stage.fid = photo == null || !photo.getAsJsonObject().has("fid") ? 0 : photo.getAsJsonObject().get("fid").getAsInt();
                    if (!files.containsKey(stage.fid)) {
                        return Reply.error(406, "field_multistage", "A stage has no uploaded photo.");
                    }
                    stage.name = firstValue(s, "field_multistage_name");
                    stage.status = intOf(firstValue(s, "field_multistage_recoverystatus"));
                    JsonElement date = first(s, "field_multistage_date");
                    try {
                        String text = date.getAsJsonObject().getAsJsonObject("value").get("date").getAsString();
                        stage.date = LocalDate.parse(text, STAGE_DATE).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
                    } catch (RuntimeException ex) {
                        return Reply.error(406, "field_multistage_date", "A stage's date is not a date.");
                    }
                    node.stages.add(stage);
                }
            }
            node.nid = nextNid++;
            node.created = now();
            nodes.put(node.nid, node);
            JsonObject o = new JsonObject();
            o.addProperty("nid", String.valueOf(node.nid));
            o.addProperty("uri", "https://site.example/backend/manage/node/" + node.nid);
            return Reply.json(o);
        }

        JsonArray stagesJson(Node node) {
            JsonArray stages = new JsonArray();
            for (int i = 0; i < node.stages.size(); i++) {
                Stage s = node.stages.get(i);
                JsonObject o = new JsonObject();
                o.addProperty("id", i + 1);
                JsonObject name = value(s.name);
                name.addProperty("safe_value", s.name);
                o.add("field_multistage_name", und(name));
                o.add("field_multistage_photo", und(fileJson(files.get(s.fid))));
                JsonObject date = value(s.date);
                date.addProperty("timezone", ZoneId.systemDefault().getId());
                date.addProperty("timezone_db", ZoneId.systemDefault().getId());
                date.addProperty("date_type", "datestamp");
                o.add("field_multistage_date", und(date));
                o.add("field_multistage_recoverystatus", und(value(s.status)));
                stages.add(o);
            }
            return stages;
        }

        String point(Node n) {
            return "POINT (" + n.lon + " " + n.lat + ")";
        }

        /** The list, filtered by the query; strategic objects only when asked for. */
        JsonArray list(Map<String, List<String>> q, boolean withStrategic) {
            JsonArray list = new JsonArray();
            for (Node n : nodes.values()) {
                if ((n.strategic && !withStrategic)
                        || (q.containsKey("uid") && !q.get("uid").contains(String.valueOf(n.uid)))
                        || (q.containsKey("tid[]") && !q.get("tid[]").contains(String.valueOf(n.tid)))
                        || (q.containsKey("field_damagelevel_value[]") && !q.get("field_damagelevel_value[]").contains(String.valueOf(n.damageLevel)))
                        || (q.containsKey("field_multistage_field_multistage_recoverystatus_value")
                        && n.stages.stream().noneMatch(s -> q.get("field_multistage_field_multistage_recoverystatus_value").contains(String.valueOf(s.status))))) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("nid", n.nid);
                o.addProperty("uid", n.uid);
                o.addProperty("node_title", n.title);
                o.addProperty("node_status", 1);
                o.addProperty("created", n.created);
                o.addProperty("changed", n.created);
                JsonObject type = new JsonObject();
                type.addProperty("tid", n.tid);
                o.add("field_type", type);
                o.add("field_damagelevel", value(String.valueOf(n.damageLevel)));
                o.addProperty("field_location", point(n));
                o.addProperty("fieldAddressString", n.address);
                o.add("field_multistage", stagesJson(n));
                list.add(o);
            }
            return list;
        }

        Reply readNode(Session session, int nid) {
            if (nid == about.get("nid").getAsInt()) {
                return Reply.json(about);
            }
            Node n = nodes.get(nid);
            if (n == null) {
                return Reply.status(404);
            }
            if (n.strategic && !isAdmin(session) && (session == null || session.uid != n.uid)) {
                return Reply.status(403);
            }
            JsonObject o = new JsonObject();
            o.addProperty("nid", n.nid);
            o.addProperty("uid", n.uid);
            o.addProperty("type", "place");
            o.addProperty("title", n.title);
            o.addProperty("status", 1);
            o.addProperty("created", n.created);
            o.addProperty("changed", n.created);
            JsonObject tid = new JsonObject();
            tid.addProperty("tid", n.tid);
            o.add("field_type", und(tid));
            o.add("field_damagelevel", und(value(n.damageLevel)));
            o.add("field_privacy", und(value(n.strategic ? 1 : 0)));
            JsonObject location = new JsonObject();
            location.addProperty("geom", point(n));
            location.addProperty("geo_type", "point");
            location.addProperty("lat", n.lat);
            location.addProperty("lon", n.lon);
            o.add("field_location", und(location));
            o.add("field_addressstring", und(value(n.address)));
            if (n.description == null || n.description.isEmpty()) {
                o.add("field_description", new JsonArray());
            } else {
                JsonObject description = value(n.description);
                description.addProperty("safe_value", n.description);
                o.add("field_description", und(description));
            }
            if (n.stages.isEmpty()) {
                o.add("field_multistage", new JsonArray());
            } else {
                JsonObject stages = new JsonObject();
                stages.add("und", stagesJson(n));
                o.add("field_multistage", stages);
            }
            return Reply.json(o);
        }
    }
}
