/*
 * Builds one HttpURLConnection per call and adds the Accept header, the saved cookie and, when
 * parameters are given, a UTF-8 form body; it then reads the whole response as text. The JSON
 * variant parses that text with JSONTokener, while the raw variant returns it as it is.
 * responseCode is overwritten by every call on the same instance.
 */
package library;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONTokener;

import singletons.SharedPrefsSingleton;

/**
 * Plain REST calls over HttpURLConnection. The stored session cookie goes with every request; the
 * last response code is kept for the caller. A failed request (no connection, or an error code)
 * throws, so the caller's result stays null.
 */
public class HttpsURLConnectionRest {

    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    /** Sends the request and returns the body parsed as a JSONObject or JSONArray. */
    public Object sendRequest(String url, RequestMethod method, List<NameValuePair> params) throws Exception {
        // nextValue gives a JSONObject or JSONArray for such bodies; callers cast the result, so a
        // body of another shape fails at their cast.
        return new JSONTokener(sendRequest(url, method, params, true).toString()).nextValue();
    }

    /** Sends the request and returns the body as text. */
    public Object sendRequest(String url, RequestMethod method, List<NameValuePair> params, boolean rawBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
        connection.setRequestProperty("Accept", "application/json");
        String cookie = SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie", null);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (params != null) {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Example: name="a b" and x=null encode to "name=a+b&x=", since URLEncoder turns
                // spaces into '+' and a null value is sent empty.
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        try {
            // Read before getInputStream, which throws for error statuses, so the code is kept
            // even when the call then fails.
            responseCode = connection.getResponseCode();
            InputStream in = connection.getInputStream();
            String body = ServerUtils.getStringFromInputStream(in);
            in.close();
            return body;
        } finally {
            // Runs after both success and failure, so the connection is always released.
            connection.disconnect();
        }
    }

    /** Posts the parameters as a form and returns the JSON answer. */
    public Object sendPost(String url, List<NameValuePair> params) throws Exception {
        return sendRequest(url, RequestMethod.POST, params);
    }

    /** Returns the body of a GET as text. */
    public String sendGet(String url) throws Exception {
        return (String) sendRequest(url, RequestMethod.GET, null, true);
    }
}
