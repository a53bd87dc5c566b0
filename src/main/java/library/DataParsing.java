/*
 * Turns backend JSON into model objects: users through Gson plus a pass over their roles, and file
 * records field by field.
 */
package library;

import com.google.gson.Gson;

import java.util.Iterator;

import model.FileObject;
import model.User;

import org.json.JSONObject;

public class DataParsing {

    private static final String ADMIN_ROLE = "administrator";

    /** Maps a backend user; its roles decide the role id (the highest) and whether it is an administrator. */
    public static User wrapUser(JSONObject json) {
        User user = new Gson().fromJson(json.toString(), User.class);
        JSONObject roles = json.optJSONObject("roles");
        user.setRoles(roles);
        if (roles != null) {
            Iterator<String> keys = roles.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Role keys must be numeric, or parseInt throws NumberFormatException. With roles
                // {"2": "editor", "3": "administrator"}, the role id becomes 3 unless Gson already
                // set a higher one, and the user is marked admin.
                user.setRoleId(Math.max(user.getRoleId(), Integer.parseInt(key)));
                if (ADMIN_ROLE.equals(roles.optString(key))) {
                    user.setAdmin(true);
                }
            }
        }
        return user;
    }

    public static FileObject wrapFileObject(JSONObject json) {
        return new FileObject(json.optString("fid", null), json.optString("uri", null));
    }
}
