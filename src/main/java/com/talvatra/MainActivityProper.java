/*
 * Hosts the app's main screen. A navigation drawer either swaps fragments in the content frame
 * (map, profile, about, own objects) or starts other activities, and the action bar offers search,
 * a map/list switch and a filter screen. Node lists are fetched by GetNodesAsync from a URL chosen
 * by the user's role and the saved filters. They arrive in onLoadFinished, which keeps the latest
 * list in the static nodeList and passes it to whichever of MapFragment or ObjectsListFragment is
 * showing. Search filters that stored list locally instead of fetching again, and leaving by Back
 * or the exit entry starts a background logout request.
 */
package com.talvatra;

import adapters.NavDrawerListAdapter;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import background.tasks.GetCategoriesAsync;
import background.tasks.GetDamageLevelsAsync;
import background.tasks.GetNodesAsync;

import com.dorvano.ITaskLoaderListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import customviews.CustomSearchView;

import fragments.AboutProjectFragment;
import fragments.MapFragment;
import fragments.ObjectsListFragment;
import fragments.ProfileFragment;

import interfaces.IClickListener;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

import library.ApplicationMemory;
import library.CommonUtils;
import library.Constants;
import library.DatabaseHelper;
import library.ServerUtils;

import model.NavDrawerItem;
import model.NodeItem;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import singletons.SharedPrefsSingleton;

public class MainActivityProper extends ActionBarActivity implements IClickListener, ITaskLoaderListener, SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    private static final String TAG = "MainActivity";
    /**
     * Last list delivered to onLoadFinished. Search filters this list and falls back to it when
     * the query is empty, so it must be set by a load before search can show anything.
     */
    public static ArrayList<NodeItem> nodeList;
    private LinearLayout drawer_list_layout;
    /**
     * Holds the same view as left_drawer, since both are looked up by R.id.left_drawer. It is the
     * drawer passed to open, close and isDrawerOpen checks.
     */
    private RelativeLayout containerDrawer;
    private FrameLayout content_frame;
    private ImageView imageViewLogo;
    private RelativeLayout left_drawer;
    private DrawerLayout mDrawerLayout;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mScreenTitles;
    private ListView settingListView;
    private ListView drawerList;
    private Animation fadeIn;
    private Animation fadeOut;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private MenuItem mSearchMenuItem;
    private CustomSearchView searchView;
    private SearchView mSearchView;
    /**
     * Set only when the activity was started with Constants.FLAG_ADD_OBJECT and a logged-in user;
     * while true, checkEvent(1) skips loading nodes.
     */
    private boolean newObject;
    /**
     * Ensures the logo fade-out animation starts once per closing slide instead of on every slide
     * callback; reset to true when the drawer reaches fully open.
     */
    boolean needFadeOut = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view lookup below depends on this layout being set first.
        setContentView(R.layout.activity_setting);
        ((ApplicationMemory)getApplication()).getTracker(
                ApplicationMemory.TrackerName.APP_TRACKER);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both titles start as the activity title; mTitle is later replaced by setTitle when a
        // drawer entry shows a fragment.
        mTitle = mDrawerTitle = getTitle();
        mScreenTitles = getResources().getStringArray(R.array.screen_array);
        imageViewLogo = (ImageView) findViewById(R.id.imageViewC);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        content_frame = (FrameLayout) findViewById(R.id.content_frame);
        left_drawer = (RelativeLayout) findViewById(R.id.left_drawer);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        // Order matters: selectItem maps list positions 0 to 5 to these entries (all objects,
        // profile, about, own objects, add new, exit).
        navDrawerItems = new ArrayList<NavDrawerItem>();
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_all_objects), R.drawable.ic_action_all));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_profile), R.drawable.ic_action_profile));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_about), R.drawable.ic_action_about));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_objects), R.drawable.ic_action_objects));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_add_new), R.drawable.ic_content_add_circle_outline));
        navDrawerItems.add(new NavDrawerItem(getResources().getString(R.string.drawer_item_exit), R.drawable.ic_action_exit_to_app));

        // Tapping empty space in the drawer panel or the layout closes any open drawer.
        left_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
            }
        });
        mDrawerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The toggle animates the home icon and drives the logo and title as the drawer moves. Its
        // callbacks run only after the drawer starts moving, by which time containerDrawer has
        // been assigned further down.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_menu, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(R.string.app_name);
                imageViewLogo.setVisibility(View.INVISIBLE);
                // Makes the system call onPrepareOptionsMenu again, so the search item reappears
                // when the drawer closes.
                invalidateOptionsMenu();
            }


            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(R.string.abc_activitychooserview_choose_application);
                imageViewLogo.startAnimation(fadeIn);
                imageViewLogo.setVisibility(View.VISIBLE);
                // As in onDrawerClosed, this rebuilds the menu so search is hidden while the
                // drawer is open.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View v, float slideOffset) {
                super.onDrawerSlide(v, slideOffset);
                // Runs only for a drawer that was fully open, so it reacts to closing. Example: an
                // open drawer dragged to offset 0.8 fades the logo out once and hides it; dragging
                // back to 1.0 fades it in and re-arms needFadeOut.
                if (mDrawerLayout.isDrawerOpen(containerDrawer)) {
                    if (slideOffset < 1) {
                        if (needFadeOut) {
                            imageViewLogo.startAnimation(fadeOut);
                            needFadeOut = false;
                        }
                        imageViewLogo.setVisibility(View.INVISIBLE);


                    } else if (slideOffset == 1) {
                        imageViewLogo.startAnimation(fadeIn);
                        imageViewLogo.setVisibility(View.VISIBLE);
                        needFadeOut = true;
                    }
                }
            }
        };

        // The toggle must be the drawer listener, or none of the slide, open and close callbacks
        // above would fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        containerDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        drawerList = (ListView) findViewById(R.id.left_drawerView);
        drawerList.setAdapter(new NavDrawerListAdapter(this, navDrawerItems));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Shows the map only on a fresh start. After recreation the fragment manager restores the
        // fragment that was showing.
        if (savedInstanceState == null) {
            selectItem(0);
        }

        if (getIntent().getExtras() != null) {
            // When opened with the add-object flag and someone logged in, the add screen opens at
            // once; request code 21 brings its result back to onActivityResult.
            if (getIntent().getExtras().getBoolean(Constants.FLAG_ADD_OBJECT) && ((ApplicationMemory) getApplication()).getGlobalUser() != null) {
                Intent a = new Intent(this, AddNewObjectActivity.class);
                // Marks this launch so checkEvent(1) does not load nodes while the add flow is in
                // progress.
                newObject = true;
                startActivityForResult(a, 21);
            }


        }

    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search item expand and collapse normally; no other work happens
        // here.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen's visible lifetime to Google Analytics; the stop call in onStop
        // closes the interval.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {

        // Filters whatever list was last loaded and pushes the result into the fragment now in the
        // content frame; nothing is fetched from the network.
        Fragment currentFragment = getSupportFragmentManager().
                findFragmentById(R.id.content_frame);
        // A non-empty query over a non-empty list filters; otherwise the full nodeList is
        // restored.
        if(!query.isEmpty()&&nodeList!=null&&!nodeList.isEmpty()){
            Log.i(TAG, " before filtering" + nodeList.toString());
            Collection<NodeItem> filtered = Collections2.filter(nodeList, new Predicate<NodeItem>() {
                @Override
                public boolean apply(NodeItem p) {

                    // Case-insensitive substring match on the title, or on the address when one
                    // exists. Example: query "Park" matches a title "Central park" and also an
                    // address containing "PARK st".
                    boolean b = p.getTitle().toLowerCase().contains(query.toLowerCase());
                    if (p.getFieldAddressString() != null) {
                        b |= p.getFieldAddressString().toLowerCase().contains(query.toLowerCase());
                    }
                    return b;
                }
            });
            // On the map an empty result leaves the current markers as they are, while the list
            // fragment is given the empty list. The filtered collection is copied into an
            // ArrayList because the fragments take that type.
            if (currentFragment instanceof MapFragment&&!filtered.isEmpty()) {

                ((MapFragment) currentFragment).setNodeList(new ArrayList<NodeItem>(filtered));
            } else if (currentFragment instanceof ObjectsListFragment) {

                ((ObjectsListFragment) currentFragment).setNewObjectListAdapter(new ArrayList<NodeItem>(filtered));
            }
        }else{
            // Empty query (or nothing loaded yet) resets the view to the unfiltered list.
            if (currentFragment instanceof MapFragment) {
                ((MapFragment) currentFragment).setNodeList(nodeList);
            } else if (currentFragment instanceof ObjectsListFragment) {

                ((ObjectsListFragment) currentFragment).setNewObjectListAdapter(nodeList);
            }
        }

        // True tells SearchView the submit was handled here.
        return true;
    }


    @Override
    public boolean onQueryTextChange(final String newText) {
        // False leaves typing to SearchView's default handling; filtering happens only on submit.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search is hidden while the left drawer is open; the drawer callbacks call
        // invalidateOptionsMenu so this runs again on each open and close.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(Gravity.LEFT);
        menu.findItem(R.id.action_search).setVisible(!drawerOpen);

        Log.i(TAG, "onPrepareOptionsMenu");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.actions_action_bar, menu);

        // The search item gets a CustomSearchView built in code, which reports submits back to
        // onQueryTextSubmit.
        mSearchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);

        searchView = new CustomSearchView(this);
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(true);
        mSearchMenuItem.setActionView(searchView);

        // From Ice Cream Sandwich on, this anonymous listener takes the place of the activity set
        // as expand listener above, and resyncs the drawer icon when search collapses. Older
        // versions instead get a close listener that only logs and returns false, keeping the
        // default close behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    mDrawerToggle.syncState();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    return true;
                }
            });
        } else {
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {

                    Log.i(TAG, "mSearchView on close ");
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True by default, so the app's own items count as handled; home and unknown items defer
        // to the superclass result.
        boolean b = true;
        // The home button toggles the drawer by hand rather than through
        // mDrawerToggle.onOptionsItemSelected.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(containerDrawer)) {
                mDrawerLayout.closeDrawers();
            } else {
                mDrawerLayout.openDrawer(containerDrawer);
            }

            b = super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_search) {

            // Keeps the drawer icon in step when the search view expands over the action bar.
            mDrawerToggle.syncState();
            searchView.setIconifiedByDefault(true);
        } else if (item.getItemId() == R.id.action_menu) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment frag = fragmentManager.findFragmentById(R.id.content_frame);
            // Switches between map and list. The icon is set to the view the user can switch back
            // to: marker while the list shows, list icon while the map shows. The transaction goes
            // on the back stack, so Back returns to the previous view.
            if (frag instanceof MapFragment) {
                Log.i(TAG, " MapFragment");
                item.setIcon(getResources().getDrawable(R.drawable.ic_marker));
                fragmentManager.beginTransaction().replace(R.id.content_frame, new ObjectsListFragment()).addToBackStack(null).commit();
            } else if (frag instanceof ObjectsListFragment) {
                item.setIcon(getResources().getDrawable(R.drawable.ic_action_list));
                fragmentManager.beginTransaction().replace(R.id.content_frame, new MapFragment()).addToBackStack(null).commit();
            }

        } else if (item.getItemId() == R.id.filter) {
            // Opens the filter screen; request code 14 routes its result to the filter branch of
            // onActivityResult.
            Intent a = new Intent(this, SettingsActivity.class);
            startActivityForResult(a, 14);
        } else {
            b = super.onOptionsItemSelected(item);
        }

        return b;

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the activity finishes and a logout request
        // is started in the background.
        if (mDrawerLayout.isDrawerOpen(containerDrawer)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
            new LogOutAsync().execute();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon after the drawer state has been restored, which is not yet done in
        // onCreate.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must be told of configuration changes so its icon and state match the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the filter screen. The current map or list is cleared, then a query URL is
        // built from the chosen filters, saved and used to fetch nodes again.
        if (requestCode == 14 && resultCode == RESULT_OK && data != null) {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (frag instanceof MapFragment) {
                ((MapFragment) frag).clearMap();
            } else if (frag instanceof ObjectsListFragment) {
                ((ObjectsListFragment) frag).clearAdapter();
            }

            StringBuilder sb = new StringBuilder("http://app-backend.example/backend/noauth/places_general_list");
            // Each parameter checks whether the URL still ends in "?" to decide whether to prefix
            // "&". Example: status 2, damage levels [1, 3] and category [7] give
            // "?field_multistage_field_multistage_recoverystatus_value=2&field_damagelevel_value[]=1&field_damagelevel_value[]=3&tid[]=7".
            // With no filter chosen the URL ends in a bare "?".
            sb.append("?");
            // A status of 0 means no status filter, so it is stored as 0 and left out of the URL.
            if (data.getIntExtra("statuses_filter_list", 0) != 0) {
                int statusId = data.getIntExtra("statuses_filter_list", 0);
                if (sb.substring(sb.length() - 1).equalsIgnoreCase("?")) {
                    sb.append("field_multistage_field_multistage_recoverystatus_value=" + Integer.toString(statusId));

                } else {
                    sb.append("&field_multistage_field_multistage_recoverystatus_value=" + Integer.toString(statusId));

                }
                if (statusId != 0) {
                    ((ApplicationMemory) getApplication()).setFilterStatus(data.getIntExtra("statuses_filter_list", statusId));
                }
            } else {
                ((ApplicationMemory) getApplication()).setFilterStatus(0);
            }
            // Each damage level becomes one repeated array parameter; a missing list clears the
            // stored damage-level filter.
            if (data.getIntegerArrayListExtra("damagelevels_filter_list") != null) {
                for (Integer item : data.getIntegerArrayListExtra("damagelevels_filter_list")) {
                    if (sb.substring(sb.length() - 1).equalsIgnoreCase("?")) {
                        sb.append("field_damagelevel_value[]=" + item.toString());
                    } else {
                        sb.append("&field_damagelevel_value[]=" + item.toString());
                    }
                }
                ((ApplicationMemory) getApplication()).setFilterDamageLevels(data.getIntegerArrayListExtra("damagelevels_filter_list"));


            } else {
                ((ApplicationMemory) getApplication())
                        .setFilterDamageLevels(null);
            }
            // Categories are sent as repeated tid[] parameters, in the same way as damage levels.
            if (data.getIntegerArrayListExtra("categories_filter_list") != null) {
                for (Integer item : data.getIntegerArrayListExtra("categories_filter_list")) {
                    if (sb.substring(sb.length() - 1).equalsIgnoreCase("?")) {
                        sb.append("tid[]=" + item.toString());
                    } else {
                        sb.append("&tid[]=" + item.toString());
                    }
                }
                ((ApplicationMemory) getApplication()).setFilterCategories(data.getIntegerArrayListExtra("categories_filter_list"));
            } else {
                ((ApplicationMemory) getApplication()).setFilterCategories(null);
            }

            // Stored statically so checkEvent(4) can repeat the same filtered query later.
            MapFragment.filterString = sb.toString();
            if (CommonUtils.isConnectionAvailable(this)) {
                // Without a connection the views stay cleared and no request is made, but the
                // filter is still saved and marked enabled.
                GetNodesAsync.execute(this, this, MapFragment.filterString);
            }
            ApplicationMemory.globalVariables.setFilterEnabled(true);

        }
        // Result of the add-object screen: nodes are reloaded when an object was added or the
        // screen was cancelled.
        if (requestCode == 21) {

            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getExtras().getBoolean("object_was_added")) {
                        Log.i(TAG, " onActivityREsult");
                        getNodes();
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                getNodes();
            }
        }
    }
    /** The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Shows the chosen entry, then closes the drawer even if selectItem did not change the
            // fragment.
            selectItem(position);
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Maps a drawer position to a fragment or an action. Entries that need a logged-in user finish
     * this activity when nobody is logged in, returning RESULT_OK with "user_no_auth" naming the
     * wanted destination.
     */
    private void selectItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = new MapFragment();
                break;
            case 1:
                if(((ApplicationMemory) getApplication()).getGlobalUser() != null){
                    fragment = new ProfileFragment();
                } else {
                    Intent a = new Intent();
                    a.putExtra("user_no_auth", "profile");
                    setResult(RESULT_OK, a);
                    finish();
                }

                break;
            case 2:
                fragment = new AboutProjectFragment();
                break;
            case 3:
                // Own objects reuse MapFragment with the "my_objects" argument set.
                if(((ApplicationMemory) getApplication()).getGlobalUser() != null){
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("my_objects", true);
                    fragment = new MapFragment();
                    fragment.setArguments(bundle);
                } else {
                    Intent a = new Intent();
                    a.putExtra("user_no_auth", "my_objects");
                    setResult(RESULT_OK, a);
                    finish();
                }
                break;
            // Adding an object starts an activity and sets no fragment, so the title and checked
            // item stay unchanged.
            case 4:
                if(((ApplicationMemory) getApplication()).getGlobalUser() != null){
                    Intent a = new Intent(this, AddNewObjectActivity.class);
                    startActivityForResult(a, 21);
                } else {
                    Intent a = new Intent();
                    a.putExtra("user_no_auth", "new_object");
                    setResult(RESULT_OK, a);
                    finish();
                }
                break;
            case 5:
                // Exit starts the logout request and finishes without waiting for it.
                new LogOutAsync().execute();
                finish();
                break;
            default:
                break;
        }

        // Only fragment-producing positions (0 to 3) reach here, so mScreenTitles needs at least
        // four entries.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

            // update selected item and title, then close the drawer
            drawerList.setItemChecked(position, true);
            // Uses the overridden setTitle below, which writes straight to the support action bar.
            setTitle(mScreenTitles[position]);
            mDrawerLayout.closeDrawer(containerDrawer);
        }

    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void checkEvent(int flag) {
        // Flag 1 loads the node list unless an add-object launch is in progress. The filtered
        // query is used when any category, damage-level or status filter is stored; otherwise the
        // role-based default list is loaded.
        if (flag == 1) {
            if (!newObject) {
                if (CommonUtils.isConnectionAvailable(this)) {
                    boolean b = false;
                    b |= ((ApplicationMemory) getApplication()).getFilterCategories() != null
                            && !((ApplicationMemory) getApplication()).getFilterCategories().isEmpty();
                    b |= ((ApplicationMemory) getApplication()).getFilterDamageLevels() != null
                            && !((ApplicationMemory) getApplication()).getFilterDamageLevels().isEmpty();
                    b |= ((ApplicationMemory) getApplication()).getFilterStatus() != 0;
                    if (b) {
                        GetNodesAsync.execute(this, this, CommonUtils.getFilterString(this));
                    } else {
                        getNodes();
                    }
                }
            }
        }
        // Flags 2 and 3 fetch damage levels or categories from the server only when the local
        // database table is empty, so they run once per fresh install. A database error is printed
        // and nothing is fetched.
        if (flag == 2) {
            DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
            try {
                if (dbHelper.getDamageLevelDAO().getAllDamageLevels().isEmpty()) {
                    GetDamageLevelsAsync.execute(this, this);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (flag == 3) {
            DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
            try {
                if (dbHelper.getCategoryItemDAO().getAllCategories().isEmpty()) {
                    GetCategoriesAsync.execute(this, this);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Flag 4 repeats the last query saved by the filter screen.
        if (flag == 4) {
            if (CommonUtils.isConnectionAvailable(this)) {
                GetNodesAsync.execute(this, this, MapFragment.filterString);
            }
        }
        // Flag 5 loads the current user's own objects by passing their uid as a query parameter.
        if (flag == 5) {
            if (CommonUtils.isConnectionAvailable(this)) {
                if (((ApplicationMemory) getApplication()).getGlobalUser() != null && ((ApplicationMemory) getApplication()).getGlobalUser().isAdmin()) {
                    GetNodesAsync.execute(this, this, "http://app-backend.example/backend/noauth/places_general_list?uid=" + Integer.toString(((ApplicationMemory) getApplication()).getGlobalUser().getUId()));
                } else {
                    GetNodesAsync.execute(this, this, "http://app-backend.example/backend/noauth/places_general_list?uid=" + Integer.toString(((ApplicationMemory) getApplication()).getGlobalUser().getUId()));
                }
            }
        }
    }

    /**
     * Admins get the combined general and strategic list from the manage endpoint; everyone else,
     * including a logged-out user, gets the public general list. Nothing happens when offline.
     */
    private void getNodes() {

        if (CommonUtils.isConnectionAvailable(this)) {
            if (((ApplicationMemory) getApplication()).getGlobalUser() != null && ((ApplicationMemory) getApplication()).getGlobalUser().isAdmin()) {
                GetNodesAsync.execute(this, this, "http://app-backend.example/backend/manage/places_general_and_strategic_list");
            } else {
                GetNodesAsync.execute(this, this, "http://app-backend.example/backend/noauth/places_general_list");
            }
        }
    }

    @Override
    public void onLoadFinished(Object data) {
        // Any ArrayList result is treated as a node list. It is saved for search and given to
        // whichever map or list fragment is showing; other fragments only update nodeList.
        if (data instanceof ArrayList) {
            ArrayList<NodeItem> list = (ArrayList<NodeItem>) data;
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            nodeList = list;
            if (frag instanceof MapFragment) {
                ((MapFragment) frag).setNodeList(list);
            } else if (frag instanceof ObjectsListFragment) {
                ((ObjectsListFragment) frag).setNewObjectListAdapter(list);
            }
        }
    }

    @Override
    public void onCancelLoad() {

    }

    @Override
    public Bundle getExtraBundle(Bundle bundle) {
        // Always returns null, ignoring the given bundle.
        return null;
    }

    /**
     * Posts a logout request using the session cookie and CSRF token saved in shared preferences.
     */
    class LogOutAsync extends AsyncTask<Void, Void, JSONObject> {
        private JSONObject jsonResponse;

        @Override
        protected JSONObject doInBackground(Void... params) {

            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPostRequest = new HttpPost("https://app-backend.example/backend/manage/user/logout.json");
                httpPostRequest.setHeader("Cookie", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie", null));
                httpPostRequest.setHeader("X-CSRF-Token", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("token", null));
                httpPostRequest.addHeader("Accept", "application/json; charset=utf-8");
                httpPostRequest.addHeader("Content-Type", "application/json; charset=utf-8");
                HttpResponse response = httpclient.execute(httpPostRequest);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    // The body is unzipped only when the server declares gzip encoding, and the
                    // stream is read fully before it is closed.
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        instream = new GZIPInputStream(instream);
                    }
                    String resultString = ServerUtils.getStringFromInputStream(instream);
                    instream.close();
                    jsonResponse = new JSONObject(resultString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
        }
    }


}
