/*
 * Keeps one app-wide handle on the private talvatra_prefs SharedPreferences file. initInstance
 * must run before getInstance, which returns null until then, and a second call to initInstance
 * replaces the handle.
 */
package singletons;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsSingleton {

    private static final String PREFS_NAME = "talvatra_prefs";
    private static SharedPrefsSingleton instance;
    private final SharedPreferences sharedPrefs;

    private SharedPrefsSingleton(Context context) {
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Called by the application when it starts. */
    public static void initInstance(Context context) {
        instance = new SharedPrefsSingleton(context);
    }

    public static SharedPrefsSingleton getInstance() {
        return instance;
    }

    public SharedPreferences getSharedPrefs() {
        return sharedPrefs;
    }
}
