/*
 * Stateless helpers shared by the screens, most of them thin layers over Android or Play Services
 * calls. Two turn backend text into client values: file URIs into download URLs and point strings
 * into LatLng. getFilterString reads the filters remembered in ApplicationMemory and turns them
 * into query parameters for the list URL.
 */
package library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Patterns;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.talvatra.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    private static final String PUBLIC_SCHEME = "public://";
    private static final String PUBLIC_FILES_URL = "https://backend.example/sites/default/files/";
    private static final String LIST_URL = "http://app-backend.example/backend/noauth/places_general_list";
    /**
     * Matches an optionally negative integer or decimal number, such as -12 or 48.25.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final int PLAY_SERVICES_REQUEST = 9000;

    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Tells, with a toast, when the text is not an e-mail address. */
    public static boolean isValidEmail(Context context, String email) {
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!valid) {
            Toast.makeText(context, context.getString(R.string.toast_invalid_email), Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /** Turns a backend file URI such as public://photo.png into the URL it is served at. */
    public static String parsePublicUri(String uri) {
        if (uri != null && uri.startsWith(PUBLIC_SCHEME)) {
            return PUBLIC_FILES_URL + uri.substring(PUBLIC_SCHEME.length());
        }
        return uri;
    }

    /** Reads a location such as "POINT (38.2 48.2)", longitude first. */
    public static LatLng getLatLngFromString(String point) {
        Matcher m = NUMBER.matcher(point);
        // Trace for "POINT (38.2 48.2)": the first find gives 38.2 as longitude, the second gives
        // 48.2 as latitude, so the result is LatLng(48.2, 38.2). With fewer than two numbers,
        // group() throws IllegalStateException.
        m.find();
        double lon = Double.parseDouble(m.group());
        m.find();
        return new LatLng(Double.parseDouble(m.group()), lon);
    }

    public static void checkGoogleServices(Activity activity, int status) {
        if (status != ConnectionResult.SUCCESS) {
            // The request code comes back to the activity's onActivityResult; a null dialog means
            // the status has no user fix, and then nothing is shown.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, PLAY_SERVICES_REQUEST);
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    public static void buildAlertMessageNoGps(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.dialog_gps_disabled))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(activity.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /** Today in the date picker's format, e.g. "5.3.2015". */
    public static String getCurrentDateString() {
        // A new formatter each call, since SimpleDateFormat instances are not thread-safe; the
        // pattern has no leading zeros and uses the default locale.
        return new SimpleDateFormat("d.M.yyyy").format(new Date());
    }

    /** The list URL with the remembered filters. */
    public static String getFilterString(Context context) {
        ApplicationMemory app = (ApplicationMemory) context.getApplicationContext();
        StringBuilder sb = new StringBuilder(LIST_URL).append('?');
        // Status 0 adds no status parameter, and null lists add none either.
        if (app.getFilterStatus() != 0) {
            sb.append("&field_multistage_field_multistage_recoverystatus_value=").append(app.getFilterStatus());
        }
        appendAll(sb, "field_damagelevel_value[]", app.getFilterDamageLevels());
        appendAll(sb, "tid[]", app.getFilterCategories());
        // Every parameter starts with '&', so the first leaves "?&", which is cut to "?". Status 2
        // with damage levels [1, 3] gives
        // ...?field_multistage_field_multistage_recoverystatus_value=2&field_damagelevel_value[]=1&field_damagelevel_value[]=3;
        // with no filters the URL ends in a bare '?'.
        return sb.toString().replace("?&", "?");
    }

    private static void appendAll(StringBuilder sb, String name, ArrayList<Integer> values) {
        if (values != null) {
            for (Integer value : values) {
                sb.append('&').append(name).append('=').append(value);
            }
        }
    }
}
