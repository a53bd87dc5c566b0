/*
 * Shows the project's "about" text, fetched from the server each time the view is built and a
 * connection is available. onCreateView inflates the layout and starts GetAboutInfo, whose
 * background step sends an authenticated GET, unzips a gzip body and parses it as JSON.
 * onPostExecute maps that JSON onto AboutItem with Gson and writes the nested about text into the
 * text view. onCreate turns on options-menu handling so that onCreateOptionsMenu can hide three
 * toolbar items while this screen is shown.
 */
package fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talvatra.R;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import library.CommonUtils;
import library.ServerUtils;

import model.AboutItem;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import singletons.SharedPrefsSingleton;

public class AboutProjectFragment extends Fragment {

	
	private String TAG = "AboutProjectFragment";
	private TextView about_project_textview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_project_fragment, container, false);
		
		about_project_textview = (TextView) view.findViewById(R.id.about_project_textview);
		
		// With no connection no request is made, and the text view keeps whatever text the layout
		// gives it.
		if(CommonUtils.isConnectionAvailable(getActivity())){
			new GetAboutInfo().execute();
		}
		
		return view;
	}
	
	
	 @Override
	   public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      // Without this, onCreateOptionsMenu is never called for this fragment and the three
	      // items stay visible.
	      setHasOptionsMenu(true);
	   }
	 
	   @Override
	   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	     if (menu != null ) {
	    	menu.findItem(R.id.action_search).setVisible(false);
	    	menu.findItem(R.id.filter).setVisible(false);
	    	menu.findItem(R.id.action_menu).setVisible(false);
	     }
	   }
	
	
	class GetAboutInfo extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject jsonResponse;

		@Override
		protected JSONObject doInBackground(final Void... params) {
			try {
				final DefaultHttpClient httpclient = new DefaultHttpClient();
				final HttpGet httpGetRequest = new HttpGet("https://site.example/backend/manage/node/268");
				
				// The session cookie and CSRF token come from shared preferences; if none were
				// stored, getString returns null for them.
				httpGetRequest.setHeader("Cookie", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie", null));
				httpGetRequest.setHeader("X-CSRF-Token", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("token", null));
				
				httpGetRequest.addHeader("Accept", "application/json; charset=utf-8");
				httpGetRequest.addHeader("Content-Type", "application/json; charset=utf-8");
				final HttpResponse response = httpclient.execute(httpGetRequest);
				Log.i(TAG+  " code", Integer.toString(response.getStatusLine().getStatusCode()));
				final HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();
					final Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// The body is only wrapped in a GZIPInputStream when the server says it is
					// gzip; otherwise the raw stream is read as text.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}
					
					final String resultString = ServerUtils.getStringFromInputStream(instream);
					instream.close();
					jsonResponse = new JSONObject(resultString);
				}
			} catch (final Exception e) {
				// Any failure leaves jsonResponse null, so onPostExecute skips the update and the
				// text view is left unchanged.
				e.printStackTrace();
			}
			if (jsonResponse != null) {
				Log.i(TAG, jsonResponse.toString());
			}
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			if(result != null){
				final Gson gson = new Gson();
				AboutItem item = gson.fromJson(result.toString(), AboutItem.class);
				// The about text sits two levels down in the parsed item: field body, then its
				// field body, then the text.
				about_project_textview.setText(item.getFieldBody().getFieldBody().getAboutText());
			}
			
			
		}
	}
}
