/*
 * Fetches nodes from the given url on a background loader and returns them as a List of NodeItem
 * parsed by Gson. It returns null when the request or the parsing fails. execute wraps the loader
 * in a non-cancelable loading dialog that is given the listener.
 */
package background.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dorvano.AbstractTaskLoader;
import com.dorvano.ITaskLoaderListener;
import com.dorvano.TaskProgressDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvatra.R;

import java.lang.reflect.Type;
import java.util.List;

import library.HttpsURLConnectionRest;
import library.RequestMethod;

import model.NodeItem;

import org.apache.http.NameValuePair;

public class GetNodesAsync extends AbstractTaskLoader {


    private List<NameValuePair> params;
    private RequestMethod method;
    private String url;
    private static final String TAG = "GetNodesAsync";



    public static void execute(FragmentActivity fa,
                               ITaskLoaderListener taskLoaderListener, String url) {

        GetNodesAsync loader = new GetNodesAsync(fa, url);
        new TaskProgressDialogFragment.Builder(
                fa, loader, fa.getResources().getString(R.string.dialog_loading))
                .setCancelable(false).setTaskLoaderListener(taskLoaderListener)
                .show();
    }

    public GetNodesAsync(Context context, String url
    ) {
        super(context);
        this.url =url;


    }

    @Override
    public Object loadInBackground(){
        String response = null;


        //send a request
        HttpsURLConnectionRest client = new HttpsURLConnectionRest();

        try {
            // With the extra true argument the result is cast to String, the raw body for Gson;
            // any failure leaves response null.
            response = (String) client.sendRequest(url, RequestMethod.GET, null,true);
        } catch (Exception e) {
            e.printStackTrace();

        }



        if (response != null) {
            try {
                Gson gson = new Gson();


                // The anonymous subclass keeps the generic List<NodeItem> type, which erasure
                // would otherwise drop, so Gson builds NodeItem elements.
                Type listType = new TypeToken<List<NodeItem>>(){}.getType();



               return  gson.fromJson(response, listType);


            } catch (Exception e) {
                // Malformed JSON is caught here and also gives null.
                e.printStackTrace();
            }

        }
         return null;


    }

    @Override
    public Bundle getArguments() {
        return null;
    }

    @Override
    public void setArguments(Bundle data) {
    }

}
