/*
 * Hosts a three-tab screen for adding an object, with photo, map and category fragments on a
 * FragmentTabHost and a Bundle the fragments share through getBundleCommunicate and
 * getExtraBundle. The success dialog's callback onChoose either finishes with RESULT_OK and an
 * object_was_added extra, or goes back to the photo tab and clears that fragment's list for
 * another entry. The home button finishes with RESULT_CANCELED.
 */
package com.talvatra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import dialogs.SuccessObjectAddFragmentDialog;

import fragments.AddCategoryObjectFragment;
import fragments.AddMapObjectFragment;
import fragments.AddPhotoObjectFragment;

import interfaces.IClickListener;

public class AddNewObjectActivity extends ActionBarActivity implements
		IClickListener, SuccessObjectAddFragmentDialog.SuccessDialogCallback {

	private static final String TAG = "AddNewObjectActivity";
	public FragmentTabHost mTabHost;
	/**
	 * Created lazily by getBundleCommunicate, so that getter never returns null; getExtraBundle
	 * replaces it wholesale.
	 */
	Bundle bundleCommunicate;

	public Bundle getBundleCommunicate() {
		if (bundleCommunicate == null) {
			bundleCommunicate = new Bundle();
			return bundleCommunicate;
		} else {
			return bundleCommunicate;
		}
	}

	public void setBundleCommunicate(Bundle bundleCommunicate) {
		this.bundleCommunicate = bundleCommunicate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_object_tabs);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		actionBar.setDisplayShowTitleEnabled(false);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab; R.id.realtabcontent is the container the tab fragments
		// are placed in.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// Each tab's tag is its localized title, which onChoose later uses to find the photo
		// fragment; this order makes the photo tab index 0.
		setupTab(getResources().getString(R.string.tab_photo),
				R.drawable.ic_action_photo, AddPhotoObjectFragment.class);
		setupTab(getResources().getString(R.string.tab_map),
				R.drawable.ic_action_info, AddMapObjectFragment.class);
		setupTab(getResources().getString(R.string.tab_category),
				R.drawable.ic_action_list, AddCategoryObjectFragment.class);
	}

	/**
	 * Builds the tab indicator from the custom view and registers the fragment class with no
	 * arguments, leaving creation of the fragment to the tab host.
	 */
	private void setupTab(final String tag, int rID,
			final Class<?> fragmentClass) {
		View tabview = createTabView(mTabHost.getContext(), tag, rID);// the
																		// third
																		// parameter
																		// is
																		// image
																		// id
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview);
		mTabHost.addTab(setContent, fragmentClass, null);
	}

	/**
	 * Inflates tab_bg without a parent and fills in its text and icon.
	 */
	private static View createTabView(final Context context, final String text,
			int rId) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		ImageView image = (ImageView) view.findViewById(R.id.tabsImage);
		tv.setText(text);
		image.setImageResource(rId);
		return view;
	}

	/**
	 * Events from the fragments are ignored here.
	 */
	@Override
	public void checkEvent(int done) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * A non-null bundle replaces the shared one, while null leaves it as is; the return value is
	 * always null.
	 */
	@Override
	public Bundle getExtraBundle(Bundle bundle) {
		if (bundle != null) {
			Log.i(TAG, "bundle is not null");
			setBundleCommunicate(bundle);
		}
		return null;
	}

	@Override
	public void onChoose(int index) {
		if (index == 1) {// close the object add activity after press "ok"
			Intent intent = new Intent();
			intent.putExtra("object_was_added", true); 
			setResult(RESULT_OK,intent);
			finish();
		} else if (index == 2) {// press "add new object"
			// The photo tab is shown first, then its fragment is looked up by the same tag
			// setupTab gave it.
			mTabHost.setCurrentTab(0);
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					getResources().getString(R.string.tab_photo));
			Log.i(TAG, fragment.getClass().toString());
			if (fragment instanceof AddPhotoObjectFragment) {
				Log.i(TAG, " current Tab");
				AddPhotoObjectFragment frag = (AddPhotoObjectFragment) getSupportFragmentManager()
						.findFragmentByTag(
								getResources().getString(R.string.tab_photo));
				// Clearing the photo fragment's list lets a new object be started from scratch.
				frag.clearList();
			}
		}
	}
}
