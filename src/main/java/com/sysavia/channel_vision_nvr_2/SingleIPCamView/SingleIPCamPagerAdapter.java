/*
 * A pager adapter that serves single-camera page fragments from a map keyed by position. The
 * caller must register each position with setItem before the pager asks for it. Page titles are
 * camera names in IP camera mode and "# n" numbering otherwise.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashMap;

public class SingleIPCamPagerAdapter extends FragmentStatePagerAdapter{
	private int NUM_ITEMS; 
	private boolean inIPCamMode;
	/**
	 * Holds the fragments created by setItem. A repeated position replaces the earlier fragment.
	 */
	private HashMap<Integer, SingleIPCamPageFragment> mDatabase = new HashMap<Integer, SingleIPCamPageFragment>();
	private String[] NAME;
	public  SingleIPCamPagerAdapter(FragmentManager fm, int page, String[] name, boolean inipcam) {
		super(fm);		
		inIPCamMode = inipcam;	
		NUM_ITEMS = page;
		NAME = name;
	}
	
	/**
	 * An unregistered position is logged and returns null instead of a new fragment.
	 */
	public Fragment getItem(int position){
		SingleIPCamPageFragment fragment = mDatabase.get(position);
		if (fragment == null){
			String error = "fragment [" + position + "] is null";
			Log.e("SingleIPCamPagerAdapter", error);
		}
		return fragment;
	}
	
	public void setItem(int position){
		SingleIPCamPageFragment fragment = SingleIPCamPageFragment.create(position);
		mDatabase.put(position, fragment);
	}
	
	@Override
	public int getCount(){
		return NUM_ITEMS;
	}
	
	
	
	@Override
	public int getItemPosition(Object object){
		// Reporting every page as changed makes the pager destroy and rebuild all pages on
		// notifyDataSetChanged.
		return POSITION_NONE;
	}
	
	@Override
    public CharSequence getPageTitle(int position) {
		// In IP camera mode name must hold at least getCount() entries. Otherwise position 2 gives
		// "# 3".
		return inIPCamMode ? NAME[position] : "# " + (position + 1);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}
}
