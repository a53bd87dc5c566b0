// Stand-in for Google Analytics (a tracking service): a tracker that sends nothing.
package com.google.android.gms.analytics;

public final class Tracker {
}
