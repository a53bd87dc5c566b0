/*
 * Shows a filter screen whose single list adapter has three groups: categories and damage levels
 * read from the database, and three fixed statuses with ids 1 to 3. On open it ticks the items
 * that match the filters held on the application object. Button 33 unticks everything. Button 34,
 * when a connection is available, collects the ticked ids into a result Bundle and finishes with
 * RESULT_OK. The click handlers change the same item objects the adapter shows, then refresh it.
 */
package com.talvatra;

import adapters.SettingsCustomAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;

import library.ApplicationMemory;
import library.CommonUtils;
import library.DatabaseHelper;

import model.CategoryItem;
import model.DamageLevelItem;
import model.StatusItem;

public class SettingsActivity extends ActionBarActivity implements
		SettingsCustomAdapter.ISettingsClickListener {

	/** The log tag. */
	private static final String TAG = "SettingsActivity";

	/** The actionbar. */
	private ActionBar actionBar;

	/** The btn_settings_filter. */
	private Button btn_settings_filter;

	/** The btn_settings_cancel. */
	private Button btn_settings_cancel;

	/** The listview_packages. */
	private ListView listview_packages;

	/** The listview_packages2. */
	private ListView listview_packages2;

	/** The listview_packages3. */
	private ListView listview_packages3;

	/**
	 * Kept as a field so the click handler can refresh the list after changing item flags.
	 */
	SettingsCustomAdapter adapter;

	ArrayList<StatusItem> statusArrayList;
	/**
	 * These two lists are the same objects handed to the adapter, so changing an item's flag here
	 * changes what the list shows.
	 */
	ArrayList<CategoryItem> finalCategoryItemArrayList;
	ArrayList<DamageLevelItem> finalDamageLevelItemArrayList;

	private ListView settings_listview;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		TextView myTitleTextView = (TextView) LayoutInflater.from(this)
				.inflate(R.layout.actionbar_custom_title_view_centered, null);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL
						| Gravity.CENTER_HORIZONTAL);
		getSupportActionBar().setCustomView(myTitleTextView, params);

		actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);

		// settings_listview and listview_packages are found from the same id; the adapter is set
		// through listview_packages.
		settings_listview = (ListView) findViewById(R.id.settings_listview);

		ArrayList<DamageLevelItem> damageLevelItemArrayList = new ArrayList<DamageLevelItem>();
		DatabaseHelper dbhelper = DatabaseHelper.getDatabaseHelper();
		// If a query throws SQLException, the group keeps the empty list created above and shows
		// no rows.
		try {
			damageLevelItemArrayList = (ArrayList<DamageLevelItem>) dbhelper
					.getDamageLevelDAO().getAllDamageLevels();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		ArrayList<CategoryItem> categoryItemArrayList = new ArrayList<CategoryItem>();

		try {
			categoryItemArrayList = (ArrayList<CategoryItem>) dbhelper
					.getCategoryItemDAO().getAllCategories();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		listview_packages = (ListView) findViewById(R.id.settings_listview);

		statusArrayList = new ArrayList<StatusItem>();
		// Statuses are not read from the database; their ids 1, 2 and 3 are what the status filter
		// carries.
		StatusItem demolished = new StatusItem(1, "Разрушен", "");
		StatusItem inRepair = new StatusItem(2, "Идет ремонт", "");
		StatusItem reconstructed = new StatusItem(3, "Восстановлен", "");
		statusArrayList.add(demolished);
		statusArrayList.add(inRepair);
		statusArrayList.add(reconstructed);

		// One title per group, passed to the adapter with the three lists.
		String group_list[] = { "Категории", "Степень повреждения", "Статус" };

		adapter = new SettingsCustomAdapter(SettingsActivity.this,
				categoryItemArrayList, damageLevelItemArrayList,
				statusArrayList, group_list);
		adapter.setSettingsClickListener(SettingsActivity.this);
		listview_packages.setAdapter(adapter);

		finalDamageLevelItemArrayList = damageLevelItemArrayList;
		finalCategoryItemArrayList = categoryItemArrayList;

		// Must run after the adapter and the final lists are set, since it marks items in those
		// lists and refreshes the adapter.
		checkEnabledFilters();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onButtonClicked(int id) {
		// 33: clear all filters
		if (id == 33) {

			// Clearing only changes the flags on the items; the filters held on the application
			// object are not touched here.
			for (StatusItem statusItem : statusArrayList) {
				statusItem.setStatusItemStatus(false);
			}
			for (CategoryItem categoryItem : finalCategoryItemArrayList) {
				categoryItem.setCategoryStatus(false);
			}
			for (DamageLevelItem damageLevelItem : finalDamageLevelItemArrayList) {
				damageLevelItem.setDamagelevelStatus(false);
			}
			adapter.notifyDataSetChanged();
		}

		// 34: apply the selected filters
		if (id == 34) {

			// Without a connection, pressing apply does nothing and the screen stays open.
			if (CommonUtils.isConnectionAvailable(this)) {

				int statuses_filter_list = 0;
				ArrayList<Integer> categories_filter_list = new ArrayList<Integer>();
				ArrayList<Integer> damagelevels_filter_list = new ArrayList<Integer>();
				Bundle bundle;
				// Only one status is sent: if several are ticked, the last in list order wins,
				// e.g. ticks on ids 1 and 3 send 3.
				for (StatusItem statusItem : statusArrayList) {
					if (statusItem.getStatusItemStatus() == true) {
						statuses_filter_list = statusItem.getId();
					}
				}
				for (CategoryItem categoryItem : finalCategoryItemArrayList) {
					if (categoryItem.getCategoryStatus() == true) {
						// Category tids are held as strings and must parse as integers here.
						categories_filter_list
								.add(Integer.parseInt(categoryItem.getTid()));
					}
				}

				for (DamageLevelItem damageLevelItem : finalDamageLevelItemArrayList) {
					if (damageLevelItem.getDamagelevelStatus() == true) {
						damagelevels_filter_list.add(damageLevelItem.getId());
					}
				}

				Intent resultIntent = new Intent();
				bundle = new Bundle();
				// 0 means no status, so the key is left out; empty id lists are omitted likewise,
				// so an empty bundle means no filters.
				if (statuses_filter_list != 0) {

					bundle.putInt("statuses_filter_list",
							statuses_filter_list);
				}

				if (!damagelevels_filter_list.isEmpty()) {
					bundle.putIntegerArrayList("damagelevels_filter_list",
							damagelevels_filter_list);
				}
				if (!categories_filter_list.isEmpty()) {
					bundle.putIntegerArrayList("categories_filter_list",
							categories_filter_list);
				}

				resultIntent.putExtras(bundle);
				setResult(RESULT_OK, resultIntent);
				finish();
			}

		}
	}

	/**
	 * Restores the ticks from the application's current filters; a null list or a status of 0
	 * means that filter is unset.
	 */
	private void checkEnabledFilters() {
		ArrayList<Integer> categoriesList = ((ApplicationMemory) getApplication())
				.getFilterCategories();
		ArrayList<Integer> damageLevelsList = ((ApplicationMemory) getApplication())
				.getFilterDamageLevels();
		int currentStatus = ((ApplicationMemory) getApplication())
				.getFilterStatus();
		if (categoriesList != null) {
			for (CategoryItem item : finalCategoryItemArrayList) {
				for (Integer j : categoriesList) {
					// Each item is checked against every filter id, so the cost grows with items
					// times ids; a filter id with no matching item is ignored.
					if (Integer.parseInt(item.getTid()) == j) {
						item.setCategoryStatus(true);
					}
				}
			}
		}
		if (damageLevelsList != null) {
			for (DamageLevelItem item : finalDamageLevelItemArrayList) {
				for (Integer j : damageLevelsList) {
					if (item.getId() == j) {
						item.setDamagelevelStatus(true);
					}
				}
			}
		}
		if (currentStatus != 0) {
			for (StatusItem statusItem : statusArrayList) {
				if (statusItem.getId() == currentStatus) {
					statusItem.setStatusItemStatus(true);
				}
			}
		}

		// Refreshes the list so the restored ticks show.
		adapter.notifyDataSetChanged();
	}

}
