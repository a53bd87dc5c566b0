/*
 * Helpers for network and file input and output: reading a response stream to text, saving a
 * bitmap as a cache file, and fetching one node as JSON.
 */
package library;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ServerUtils {

    public static String getStringFromInputStream(InputStream is) throws java.io.IOException {
        // Decodes UTF-8 in 4096-char chunks until read returns -1; the stream is left open for the
        // caller to close.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    /** Writes the bitmap as a PNG file in the app's cache folder. */
    public static File getFileFromBitmap(Context context, Bitmap bitmap) throws java.io.IOException {
        // The name carries the current time in milliseconds, so calls in different milliseconds
        // write separate files; PNG is lossless, so the quality value of 100 has no effect.
        File file = new File(context.getCacheDir(), "photo" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Loads one node by id; null when the request fails. */
    public static JSONObject getNodeJson(String nid) {
        try {
            // Any failure, including a body that is not a JSON object, is caught below and yields
            // null.
            return (JSONObject) new HttpsURLConnectionRest().sendRequest("https://backend.example/backend/manage/node/" + nid, RequestMethod.GET, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
