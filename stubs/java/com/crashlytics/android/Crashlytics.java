// Stand-in for Crashlytics (a crash-reporting service): reports nothing.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {
    public static void start(Context context) {
    }
}
