/*
 * Fetches damage levels from a fixed backend endpoint on a background loader and saves them to the
 * local database only when its damage level table is empty. The response is a JSON object keyed by
 * numeric id, and each value holds a title and a subtitle; each valid entry becomes a
 * DamageLevelItem. loadInBackground always returns null, so the listener gets no data and callers
 * must read the levels from the database. execute shows a non-cancelable loading dialog around the
 * loader.
 */
package background.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.dorvano.AbstractTaskLoader;
import com.dorvano.ITaskLoaderListener;
import com.dorvano.TaskProgressDialogFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.talvatra.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import library.DatabaseHelper;
import library.HttpsURLConnectionRest;
import library.RequestMethod;

import model.DamageLevelItem;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDamageLevelsAsync extends AbstractTaskLoader {


    private List<NameValuePair> params;
    /**
     * Static and set by execute, so all instances share it and it holds the application context of
     * the last caller.
     */
    static Context context;
    private RequestMethod method;
    static String url;
    private static final String TAG = "GetNodesAsync";
    private static final String DAMAGELEVEL_NAME = "title";
    private static final String DAMAGELEVEL_SUMMARY = "subtitle";



    /**
     * Creates the loader and hands it, with the listener, to a non-cancelable progress dialog
     * showing the loading text.
     */
    public static void execute(FragmentActivity fa,
                               ITaskLoaderListener taskLoaderListener) {

        GetDamageLevelsAsync loader = new GetDamageLevelsAsync(fa);
        context = fa.getApplicationContext();
        new TaskProgressDialogFragment.Builder(
                fa, loader, fa.getResources().getString(R.string.dialog_loading))
                .setCancelable(false).setTaskLoaderListener(taskLoaderListener)
                .show();
    }

    public GetDamageLevelsAsync(Context context
    ) {
        super(context);


    }

    @Override
    public Object loadInBackground(){
        JSONObject response = null;

        //send a request
        HttpsURLConnectionRest client = new HttpsURLConnectionRest();

        try {
            // Any request failure is printed and leaves response null, which skips both parsing
            // and saving.
            response = (JSONObject) client.sendRequest("https://backend.example/backend/fields/damagelevel", RequestMethod.GET, null);
        } catch (Exception e) {
            e.printStackTrace();

        }



        if (response != null) {
            try {


                Iterator<String> iter = response.keys();
                ArrayList<DamageLevelItem> damageLevelItemArrayList=new ArrayList<DamageLevelItem>();


                while (iter.hasNext()) {
                    String currentDynamicKey = iter.next();
                    // getJSONObject throws JSONException when a value is not an object, which ends
                    // the whole parse before anything is saved.
                    JSONObject currentDynamicValue = response.getJSONObject(currentDynamicKey);

                    Log.i(TAG, currentDynamicKey+" "+currentDynamicValue);




                    // A key such as "7" with a title and subtitle is accepted, and a non-numeric
                    // key fails isInteger. The non-short-circuit & still reads title and subtitle
                    // for every key, and get throws JSONException when either is missing.
                    boolean valid= (isInteger(currentDynamicKey) &
                            (currentDynamicValue.get("title").toString()!=null))
                            & (currentDynamicValue.get("subtitle").toString()!=null) ;


                    if(valid) {
                        Log.i(TAG+" damageLevels id", currentDynamicKey);

                        // The key becomes the item's id: key "7" gives id 7.
                        damageLevelItemArrayList.add(new DamageLevelItem(Integer.parseInt(currentDynamicKey),currentDynamicValue.get("title").toString(),currentDynamicValue.get("subtitle").toString()));


                    }




                }

                Log.i(TAG,damageLevelItemArrayList.toString()) ;


                //populate damage levels by Ormlite if the table is empty
                DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();

                Dao<DamageLevelItem, Integer> damageLevelDao = dbHelper.getDao(DamageLevelItem.class);
                QueryBuilder<DamageLevelItem, Integer> damageLevelQuery = damageLevelDao.queryBuilder();

                try {
                    // Rows already in the table are left as they are, so server changes are not
                    // written once the table holds any level.
                    if ( damageLevelQuery.query().isEmpty()){
                        dbHelper.saveDamageLevels(damageLevelItemArrayList);

                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }





        return null;


    }

    /**
     * boolean isInteger check if argument is integer
     * @param s The string to check
     * @return True if valid int
     */
    public static boolean isInteger(String s) {
        boolean isValidInteger = false;
        try
        {
            // Accepts an optional sign and decimal digits within int range: "12" and "-3" pass,
            // while "1.5", "" and "3000000000" fail.
            Integer.parseInt(s);

            // s is a valid integer

            isValidInteger = true;
        }
        catch (NumberFormatException ex)
        {
            // s is not an integer
        }

        return isValidInteger;
    }


    /**
     * No arguments are used; the loader works from the fixed endpoint.
     */
    @Override
    public Bundle getArguments() {
        return null;
    }

    @Override
    public void setArguments(Bundle data) {
    }

}
