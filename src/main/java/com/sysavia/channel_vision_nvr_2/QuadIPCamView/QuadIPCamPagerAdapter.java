/*
 * Pages the quad view through a FragmentStatePagerAdapter and keeps one fragment per position in a
 * map, so the fragment the pager shows can be reached from outside. refreshFragment sets a new
 * count and drops the map, and POSITION_NONE makes the pager rebuild every page from getItem.
 */
package com.sysavia.channel_vision_nvr_2.QuadIPCamView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.HashMap;

/**
 * Keeps one QuadIPCamPageFragment per page, so getItem returns the instance the pager shows, as
 * SingleIPCamPagerAdapter does for the single view.
 */
public class QuadIPCamPagerAdapter extends FragmentStatePagerAdapter {
	private int NUM_ITEMS;
	/**
	 * Position to fragment; emptied only by refreshFragment.
	 */
	private HashMap<Integer, QuadIPCamPageFragment> mDatabase = new HashMap<Integer, QuadIPCamPageFragment>();

	public QuadIPCamPagerAdapter(FragmentManager fm, int page) {
		super(fm);
		NUM_ITEMS = page;
	}

	/**
	 * The fragment of a page is made on first use and kept until refreshFragment.
	 */
	@Override
	public Fragment getItem(int position) {
		QuadIPCamPageFragment fragment = mDatabase.get(position);
		if (fragment == null) {
			fragment = QuadIPCamPageFragment.create(position);
			mDatabase.put(position, fragment);
		}
		return fragment;
	}

	/**
	 * New page count, for example after a split mode change: every page is made again.
	 */
	public void refreshFragment(int page) {
		NUM_ITEMS = page;
		// Cleared so that getItem makes new fragments with the new split mode instead of returning
		// old ones.
		mDatabase.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the ViewPager recreate every page on notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Position 0 of 3 pages gives "1/3".
		return (position + 1) + "/" + NUM_ITEMS;
	}
}
