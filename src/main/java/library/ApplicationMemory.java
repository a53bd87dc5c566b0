/*
 * Starts once per process and sets up the shared preferences singleton, the database helper and
 * the image loader before any screen runs. It keeps a static reference to itself and holds the
 * logged-in user and the list filters that CommonUtils.getFilterString turns into query
 * parameters. These values live only in memory and are gone when the process ends.
 */
package library;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

import model.User;

import singletons.SharedPrefsSingleton;

/**
 * The application: holds the logged-in user and the filters chosen last, and starts the shared
 * preferences, the database helper and the image loader.
 */
public class ApplicationMemory extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Set in onCreate; null until the application has been created.
     */
    public static ApplicationMemory globalVariables;

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
    private User globalUser;
    private int filterStatus;
    private ArrayList<Integer> filterCategories;
    private ArrayList<Integer> filterDamageLevels;
    private boolean filterEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        globalVariables = this;
        SharedPrefsSingleton.initInstance(this);
        DatabaseHelper.initDatabaseHelper(this);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The image loader is a process-wide singleton, so it is destroyed first to let the
        // default configuration take effect even if it was already set up.
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Synchronized, so concurrent callers get the same tracker, created on the first request for
     * each name.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(getPackageName()));
        }
        return trackers.get(trackerName);
    }

    public User getGlobalUser() {
        return globalUser;
    }

    public void setGlobalUser(User globalUser) {
        this.globalUser = globalUser;
    }

    public int getFilterStatus() {
        return filterStatus;
    }

    public void setFilterStatus(int filterStatus) {
        this.filterStatus = filterStatus;
    }

    public ArrayList<Integer> getFilterCategories() {
        return filterCategories;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show up in the next
     * filter URL.
     */
    public void setFilterCategories(ArrayList<Integer> filterCategories) {
        this.filterCategories = filterCategories;
    }

    public ArrayList<Integer> getFilterDamageLevels() {
        return filterDamageLevels;
    }

    public void setFilterDamageLevels(ArrayList<Integer> filterDamageLevels) {
        this.filterDamageLevels = filterDamageLevels;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }
}
