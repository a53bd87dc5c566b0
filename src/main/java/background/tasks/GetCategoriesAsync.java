/*
 * Fetches the category list from the backend and stores it in the local database while a progress
 * dialog is shown. execute keeps the application context in a static field and hands a new loader
 * to TaskProgressDialogFragment, which starts it and reports to the listener when it ends.
 * loadInBackground does the work off the main thread: it GETs the categories, maps them onto
 * CategoryItem with Gson, and saves them through DatabaseHelper only when the category table holds
 * no rows yet.
 */
package background.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dorvano.AbstractTaskLoader;
import com.dorvano.ITaskLoaderListener;
import com.dorvano.TaskProgressDialogFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.talvatra.R;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.List;

import library.DatabaseHelper;
import library.HttpsURLConnectionRest;
import library.RequestMethod;

import model.CategoryItem;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

/**
 * Loads categories from the server into the local database. The loader result is always null.
 */
public class GetCategoriesAsync extends AbstractTaskLoader {


    private List<NameValuePair> params;
    static Context context;
    private RequestMethod method;
    static String url;
    private static final String TAG = "GetNodesAsync";
    private static final String DAMAGELEVEL_NAME = "title";
    private static final String DAMAGELEVEL_SUMMARY = "subtitle";



    /**
     * The dialog is not cancelable, so the load always runs to its end and the listener's
     * onCancelLoad is never reached from here.
     */
    public static void execute(FragmentActivity fa,
                               ITaskLoaderListener taskLoaderListener) {

        GetCategoriesAsync loader = new GetCategoriesAsync(fa);
        context = fa.getApplicationContext();
        new TaskProgressDialogFragment.Builder(
                fa, loader, fa.getResources().getString(R.string.dialog_loading))
                .setCancelable(false).setTaskLoaderListener(taskLoaderListener)
                .show();
    }

    public GetCategoriesAsync(Context context
    ) {
        super(context);


    }

    /**
     * Runs on the loader's background thread. Every network, parsing or database failure here is
     * only printed, so the listener cannot tell a stored list from a failed one.
     */
    @Override
    public Object loadInBackground(){
        JSONArray response = null;

        //send a request
        HttpsURLConnectionRest client = new HttpsURLConnectionRest();

        try {
            // A network failure leaves response null, and nothing is stored.
            response = (JSONArray) client.sendRequest("https://backend.example/backend/noauth/categories.json", RequestMethod.GET, null);
        } catch (Exception e) {
            e.printStackTrace();

        }



        if (response != null) {
            try {



                Gson gson = new Gson();
                JsonParser jsonParser=new JsonParser();
                // The org.json array is turned into text and reparsed by Gson so it can be mapped
                // onto CategoryItem fields.
                JsonArray array = jsonParser.parse(response.toString()).getAsJsonArray();



                // An anonymous TypeToken subclass keeps the List<CategoryItem> element type at run
                // time, which Gson needs to build CategoryItem objects instead of plain maps.
                Type listType = new TypeToken<List<CategoryItem>>(){}.getType();


               List<CategoryItem> categoriesArrayList = gson.fromJson(array.toString(), listType);



               //populate categories by Ormlite if the table is empty
                DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();

                // getDao and query throw SQLException, which is caught below and leaves the table
                // unchanged.
                Dao<CategoryItem, Integer> categoryDao = dbHelper.getDao(CategoryItem.class);
                QueryBuilder<CategoryItem, Integer> categoryQuery = categoryDao.queryBuilder();

                try {
                    // Saves only into an empty table, so categories already stored are never
                    // refreshed by this task.
                    if ( categoryQuery.query().isEmpty()){
                        // Each item goes through createOrUpdate, one statement per row, so a
                        // failure partway leaves the rows saved before it.
                        dbHelper.saveCategories(categoriesArrayList);

                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }  catch (SQLException e) {
                e.printStackTrace();
            }

        }


            return null;

        }


    /**
     * Null arguments are passed to initLoader, and setArguments below ignores whatever it is
     * given.
     */
    @Override
    public Bundle getArguments() {
        return null;
    }

    @Override
    public void setArguments(Bundle data) {
    }

}
