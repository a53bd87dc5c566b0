/*
 * Creates users and objects on the backend over plain HTTP, outside the app, so tests can set data
 * up before the app logs in. register posts a new user without a session. session logs in with a
 * form body, then fetches a CSRF token using the returned cookie. create and user use that pair
 * for authenticated calls. Every field uses the und-wrapped shape, where a field holds an und
 * array of values. Each call opens its own connections and logs in again.
 */
package com.talvatra;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Makes users and objects on the backend stand-in through its HTTP API, as the app's requests do. */
final class Objects {

    /** Registers a user with a full profile; answers the uid. */
    static int register(String mail, String pass) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("name", "Олена");
        body.addProperty("pass", pass);
        body.addProperty("mail", mail);
        body.add("field_name", und(value("Олена")));
        body.add("field_surname", und(value("Коваль")));
        body.add("field_org", und(value("Громада")));
        body.add("field_phone", und(value("+380671234567")));
        // The answer must carry a uid; if the key is missing, get returns null and getAsInt throws
        // instead of giving a default.
        return JsonParser.parseString(send("POST", "https://portal.example/backend/noauth/user.json", null, body)).getAsJsonObject().get("uid").getAsInt();
    }

    /** The user as the backend holds it, read with the user's own session. */
    static JsonObject user(String mail, String pass, int uid) throws Exception {
        String[] session = session(mail, pass);
        // Only the cookie, session[0], is sent; the token is not used for this read.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example/backend/manage/user/" + uid + ".json").openConnection();
        connection.setRequestProperty("Cookie", session[0]);
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), "UTF-8")).getAsJsonObject();
    }

    /**
     * Returns {cookie, token}, the order send relies on. The cookie is session_name=sessid from
     * the login answer, and the token is the raw body of the token endpoint, fetched with that
     * cookie. A 4xx login makes getInputStream throw, so wrong credentials end in an exception
     * rather than an empty session.
     */
    static String[] session(String mail, String pass) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL("https://backend.example/backend/manage/user/login.json").openConnection();
        login.setDoOutput(true);
        // Enabling output makes this a POST; mail and pass go into the form body as given, with no
        // escaping.
        login.getOutputStream().write(("username=" + mail + "&password=" + pass).getBytes("UTF-8"));
        JsonObject answer = JsonParser.parseString(new String(login.getInputStream().readAllBytes(), "UTF-8")).getAsJsonObject();
        String cookie = answer.get("session_name").getAsString() + "=" + answer.get("sessid").getAsString();
        HttpURLConnection token = (HttpURLConnection) new URL("https://backend.example/services/session/token").openConnection();
        token.setRequestProperty("Cookie", cookie);
        return new String[] {cookie, new String(token.getInputStream().readAllBytes(), "UTF-8")};
    }

    /** Creates an object of the user's with a stage of each status, all on one date; answers its nid. */
    static int create(String mail, String pass, String title, String address, int tid, int damageLevel,
                      boolean strategic, String date, int... statuses) throws Exception {
        String[] session = session(mail, pass);

        // An 8x8 all-black PNG is uploaded once per call, and its fid is reused for every stage's
        // photo.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        JsonObject file = new JsonObject();
        file.addProperty("filename", "photo.png");
        file.addProperty("file", Base64.getEncoder().encodeToString(png.toByteArray()));
        String fid = JsonParser.parseString(send("POST", "https://server.example/backend/manage/file.json", session, file)).getAsJsonObject().get("fid").getAsString();

        JsonObject node = new JsonObject();
        node.addProperty("title", title);
        node.addProperty("type", "place");
        node.add("field_type", und(tid));
        node.add("field_damagelevel", und(damageLevel));
        node.add("field_privacy", und(strategic ? 1 : 0));
        node.add("field_addressstring", und(value(address)));
        // Titles starting with Школа get a fixed description and all others an empty one, which
        // lets tests cover both cases.
        node.add("field_description", und(value(title.startsWith("Школа") ? "Крыша и окна повреждены" : "")));
        JsonObject geom = new JsonObject();
        // Latitude comes from tid so objects of different categories sit apart: tid 4 gives 48.4
        // and tid 6 gives 48.6. Objects with the same tid share a point.
        geom.addProperty("lat", 48.0 + tid / 10.0);
        geom.addProperty("lon", 37.5);
        JsonObject location = new JsonObject();
        location.add("geom", geom);
        node.add("field_location", und(location));
        JsonArray stages = new JsonArray();
        // One stage per status, each with the same photo, file name and date. With no statuses the
        // und array is empty, but field_multistage is still sent.
        for (int status : statuses) {
            JsonObject photo = new JsonObject();
            photo.addProperty("fid", fid);
            JsonObject dateValue = new JsonObject();
            dateValue.add("value", dateObject(date));
            JsonObject stage = new JsonObject();
            stage.add("field_multistage_photo", und(photo));
            stage.add("field_multistage_name", und(value("photo.png")));
            stage.add("field_multistage_recoverystatus", und(status));
            stage.add("field_multistage_date", und(dateValue));
            stages.add(stage);
        }
        JsonObject multistage = new JsonObject();
        multistage.add("und", stages);
        node.add("field_multistage", multistage);
        return JsonParser.parseString(send("POST", "https://site.example/backend/manage/node.json", session, node)).getAsJsonObject().get("nid").getAsInt();
    }

    private static JsonObject dateObject(String date) {
        JsonObject o = new JsonObject();
        o.addProperty("date", date);
        return o;
    }

    private static JsonObject value(String v) {
        JsonObject o = new JsonObject();
        o.addProperty("value", v);
        return o;
    }

    /**
     * Wraps one item as {"und": [item]}. An int argument arrives boxed as Integer and is added as
     * a number; anything else must be a JsonObject or the cast throws ClassCastException.
     */
    private static JsonObject und(Object item) {
        JsonArray array = new JsonArray();
        if (item instanceof Integer) {
            array.add((Integer) item);
        } else {
            array.add((JsonObject) item);
        }
        JsonObject o = new JsonObject();
        o.add("und", array);
        return o;
    }

    /**
     * Sends the body as UTF-8 JSON. With a session, it adds the cookie and the CSRF token from
     * session[1]. It reads the whole answer as UTF-8, and a 4xx or 5xx status makes getInputStream
     * throw.
     */
    private static String send(String method, String url, String[] session, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (session != null) {
            connection.setRequestProperty("Cookie", session[0]);
            connection.setRequestProperty("X-CSRF-Token", session[1]);
        }
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }
}
