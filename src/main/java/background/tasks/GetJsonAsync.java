/*
 * Sends one request with the given url, method and parameters on a background loader and, on a
 * login-like response, stores the session in shared preferences. It stores only when the response
 * carries sessid and neither token nor sessid is stored yet. In that case it fetches a token from
 * the session token endpoint, saves token, sessid and session_name, and returns
 * "response_success". Every other outcome returns null, including a good response after a session
 * already exists.
 */
package background.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dorvano.AbstractTaskLoader;
import com.dorvano.ITaskLoaderListener;
import com.dorvano.TaskProgressDialogFragment;
import com.talvatra.R;

import java.util.List;

import library.HttpsURLConnectionRest;
import library.RequestMethod;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import singletons.SharedPrefsSingleton;

public class GetJsonAsync extends AbstractTaskLoader {


    private List<NameValuePair> params;
    private String url;
    private RequestMethod method;
    private static final String TAG = "LoginAsync";



    public static void execute(FragmentActivity fa,
                               ITaskLoaderListener taskLoaderListener, String url, RequestMethod method, List<NameValuePair> params) {

        GetJsonAsync loader = new GetJsonAsync(fa, url, method,params);
        new TaskProgressDialogFragment.Builder(
                fa, loader, fa.getResources().getString(R.string.dialog_loading))
                .setCancelable(false).setTaskLoaderListener(taskLoaderListener)
                .show();
    }

    public GetJsonAsync(Context context,String url, RequestMethod method, List<NameValuePair> params
    ) {
        super(context);
        this.url=url;
        this.method=method;
        this.params=params;

    }

    @Override
    public Object loadInBackground(){
        JSONObject response = null;

        //send a request
        HttpsURLConnectionRest client = new HttpsURLConnectionRest();

        try {
            // A failed request is printed and leaves response null, giving a null result.
            response = (JSONObject) client.sendRequest(url, method, params);
        } catch (Exception e) {
            e.printStackTrace();

        }

        if (response != null) {
            try {

                // getString throws JSONException when sessid is missing, which lands in the catch
                // below and yields null. The three checks are joined with &, so both stored values
                // are read every time.
                if ((!(response.getString("sessid")==null)) &
                        ((SharedPrefsSingleton.getInstance().getSharedPrefs().getString("token", null) == null)) &
                      ((SharedPrefsSingleton.getInstance().getSharedPrefs().getString("sessid", null) == null))){

                    String responseToken;
                    try {

                        // The token is fetched before the session is stored. If this fails, nothing
                        // is stored and the result is null.
                        responseToken= client.sendGet("https://backend.example/services/session/token");

                        // Each value is written by its own commit, so a later failure does not
                        // undo earlier writes: a response without session_name still leaves token
                        // and sessid stored.
                        SharedPrefsSingleton.getInstance().getSharedPrefs().edit().putString("token", responseToken).commit();

                    } catch (Exception e) {

                        e.printStackTrace();
                        return null;
                    }

                    SharedPrefsSingleton.getInstance().getSharedPrefs().edit().putString("sessid", response.getString("sessid")).commit();
                    SharedPrefsSingleton.getInstance().getSharedPrefs().edit().putString("session_name", response.getString("session_name")).commit();



                    // The only non-null result this loader returns.
                    return  "response_success";

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }





        return  null;


    }


    /**
     * Arguments come through the constructor instead.
     */
    @Override
    public Bundle getArguments() {
        return null;
    }

    @Override
    public void setArguments(Bundle data) {
    }

}
