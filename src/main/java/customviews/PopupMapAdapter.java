/*
 * Builds the map's custom info window for a marker from JSON packed into its snippet: title,
 * category, damage text, a photo, a category icon and a damage-level background. getInfoWindow
 * inflates a fresh layout on each call and fills it only on platform versions above Froyo. Images
 * arrive asynchronously and trigger a re-show so the map redraws the window. The view fields are
 * shared across calls and reassigned each time a window is built.
 */
package customviews;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.talvatra.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupMapAdapter implements GoogleMap.InfoWindowAdapter {
	/**
	 * Supplies the layout and, through its context, the resources for icons and backgrounds.
	 */
	LayoutInflater inflater=null;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Both image loads use these options, so a re-shown window finds its images already in memory.
	 */
	private static final DisplayImageOptions CACHED = new DisplayImageOptions.Builder().cacheInMemory(true).build();

	private static final String TAG = "PopupMapAdapter";

	private TextView tooltip_object_name;
	private TextView tooltip_textview_status;
	private ImageView tooltip_image;
	private TextView tooltip_textview_damagelevel;

    public PopupMapAdapter(LayoutInflater inflater) {
        this.inflater=inflater;
    }

    @SuppressWarnings("deprecation")
	@Override
    public View getInfoWindow(final Marker marker) {
        View popup=inflater.inflate(R.layout.custom_overlay, null);
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO){
            // Photo and icon load off the UI thread into the memory cache. A window that is shown
            // is drawn again when one arrives, and then takes it from the cache at once.
            final boolean[] building = {true};

            tooltip_object_name = (TextView)popup.findViewById(R.id.tooltip_object_name);

            tooltip_textview_status = (TextView) popup.findViewById(R.id.tooltip_textview_status);

            tooltip_image = (ImageView) popup.findViewById(R.id.tooltip_image);

            tooltip_textview_damagelevel = (TextView) popup.findViewById(R.id.tooltip_textview_damagelevel);
            JSONObject data = null;
    		try {
    			// A snippet that is not valid JSON leaves data null, and the window keeps the
    			// layout's own defaults.
    			data = new JSONObject(marker.getSnippet());
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}

            if(data != null){
            	try {
            		final SimpleImageLoadingListener redraw = new SimpleImageLoadingListener() {
            			@Override
            			public void onLoadingComplete(String uri, View view, Bitmap image) {
            				// The one-element array lets this listener read a flag the method
            				// changes. While it is true, the load completed synchronously inside
            				// this same build, and re-showing would only start another build.
            				if (!building[0] && marker.isInfoWindowShown()) marker.showInfoWindow();
            			}
            		};
            		// A node without stages has no photo.
            		imageLoader.displayImage(data.optString("key_node_info_photo", null), tooltip_image, CACHED, redraw);

            		// Each get throws JSONException on a missing key, which skips every later
            		// step. For example, without key_category_icon the texts are set but no icon
            		// or damage background follows.
            		tooltip_object_name.setText(data.get("key_node_info_title").toString());
            		tooltip_textview_status.setText(data.get("key_node_info_cat").toString());
            		tooltip_textview_damagelevel.setText(data.get("key_node_info_damage").toString());

            		// A local copy, because the field may be reassigned by a later getInfoWindow
            		// call before this icon arrives.
            		final TextView status = tooltip_textview_status;
            		imageLoader.loadImage(data.get("key_category_icon").toString(), CACHED, new SimpleImageLoadingListener() {
            			@Override
            			public void onLoadingComplete(String uri, View view, Bitmap image) {
            				// Puts the icon left of the status text, then lets the shared redraw
            				// logic decide whether to re-show.
            				status.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(inflater.getContext().getResources(), image), null, null, null);
            				redraw.onLoadingComplete(uri, view, image);
            			}
            		});

            		int damagelevel_id = Integer.parseInt(data.get("key_damagelevel_id").toString());
            		int sdk = Build.VERSION.SDK_INT;
            		// Levels 1 to 3 pick a matching background and any other value keeps the
            		// layout's. Before Jelly Bean only setBackgroundDrawable exists.
            		switch (damagelevel_id) {
	            		case 1:
	            			if (sdk < Build.VERSION_CODES.JELLY_BEAN)
	            				tooltip_textview_damagelevel.setBackgroundDrawable(inflater.getContext().getResources().getDrawable(R.drawable.damagelevel_label_layout_1));
	            			else
	            				tooltip_textview_damagelevel.setBackground(inflater.getContext().getResources().getDrawable(R.drawable.damagelevel_label_layout_1));
	            			break;
	            		case 2:
	            			if (sdk < Build.VERSION_CODES.JELLY_BEAN)
	            				tooltip_textview_damagelevel.setBackgroundDrawable(inflater.getContext().getResources().getDrawable(R.drawable.damagelevel_label_layout_2));
	            			else
	            				tooltip_textview_damagelevel.setBackground(inflater.getContext().getResources().getDrawable(R.drawable.damagelevel_label_layout_2));
	            			break;
	            		case 3:
	            			if (sdk < Build.VERSION_CODES.JELLY_BEAN)
	            				tooltip_textview_damagelevel.setBackgroundDrawable(inflater.getContext().getResources().getDrawable(R.drawable.damagelevel_label_layout_3));
	            			else
	            				tooltip_textview_damagelevel.setBackground(inflater.getContext().getResources().getDrawable(R.drawable.damagelevel_label_layout_3));
	            			break;
	            		default:
	            			break;
	            	}
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}

            }
            // Cleared once building ends, so only loads that complete later re-show the window.
            building[0] = false;
        }

        return(popup);
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Not reached while getInfoWindow returns a view, since the map asks for contents only
        // when that returns null.
        return(null);
    }
}
