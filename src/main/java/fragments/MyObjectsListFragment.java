/*
 * Shows NodeItem objects as a list and opens the detail screen for a tapped row. When the activity
 * is created, the adapter is built over MainActivityProper.nodeList; setNewObjectListAdapter can
 * later swap in another list, and taps resolve against whichever adapter is set. The tapped node
 * goes into the static choosedNode, and its nid is passed to SingleObjectActivity. The menu
 * handlers start the filter settings screen or replace the content frame with a new MapFragment.
 */
package fragments;

import adapters.ObjectListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talvatra.MainActivityProper;
import com.talvatra.R;
import com.talvatra.SettingsActivity;
import com.talvatra.SingleObjectActivity;

import java.util.ArrayList;

import model.NodeItem;

public class MyObjectsListFragment extends ListFragment {
    private static final String TAG = "ObjectsListFragment";
    ObjectListAdapter adapter;
    /**
     * Static, so it holds the last tapped node for every instance and stays set after this
     * fragment is gone.
     */
    public static NodeItem choosedNode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across a configuration change, but
        // onActivityCreated runs again and rebuilds the adapter from MainActivityProper.nodeList.
        setRetainInstance(true);
        // With the options menu off, the framework does not call the two menu callbacks below
        // until setHasOptionsMenu(true) is called.
        setHasOptionsMenu(false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //initialize adapter for List view
        adapter = new ObjectListAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivityProper.nodeList);
        //get listview
        getListView().setDivider(null);
        setListAdapter(adapter);
        // Click positions index the list the adapter shows.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyObjectsListFragment.choosedNode = (NodeItem) getListAdapter().getItem(position);
                Intent intent = new Intent(getActivity(),
                        SingleObjectActivity.class);
                intent.putExtra("node from marker", choosedNode.getNid());
                // activity is started with requested "bundle"
                startActivity(intent);
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.

        menu.clear();
        // Clearing first drops items already in the menu, so only the main_list entries remain
        // after inflation.
        getActivity().invalidateOptionsMenu();
        // Add any items needed on the action bar.
        inflater.inflate(R.menu.main_list, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    //action bar menu item selection listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {

            case R.id.action_search: {
                // run activity for search settings
                Intent intent = new Intent(getActivity(),
                        SettingsActivity.class);
                // Because the fragment starts the activity, the result for request code 14 is
                // delivered to this fragment rather than to the host activity.
                startActivityForResult(intent, 14);
                break;

            }
            case R.id.action_list: {
                Toast.makeText(getActivity(), " list click", Toast.LENGTH_SHORT).show();
                FragmentManager fManager = (getActivity())
                        .getSupportFragmentManager();
                FragmentTransaction ft = fManager.beginTransaction();
                Fragment fragment = new MapFragment();
                ft.replace(R.id.content_frame, fragment);
                // The back stack entry lets Back undo the replace and bring this list back.
                ft.addToBackStack(null);
                ft.commit();
                break;

            }

            default:
                // Items not matched above go to the superclass; the two handled cases return true.
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    public void setNewObjectListAdapter(ArrayList<NodeItem> arr_node) {
        Log.i(TAG, " setNewObjectListAdapter");
        // getActivity() supplies the adapter's context, so call this only while attached; the
        // click listener reads getListAdapter(), so later taps index arr_node.
        adapter = new ObjectListAdapter(getActivity(), android.R.layout.simple_list_item_1, arr_node);
        setListAdapter(adapter);
    }

}
