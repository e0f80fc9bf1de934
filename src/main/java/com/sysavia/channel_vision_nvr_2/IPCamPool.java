/*
 * Keeps the in-memory lists of IPCam and DVR controllers in step with the site database. The
 * database object is given the two list instances and fills them when the pool is built. After
 * that, every add, update and remove writes the database first and changes the list only when that
 * write succeeds. Screens address entries by list index, which sorting and removal change; the
 * service goes by database id and looks the index up each time.
 */
package com.sysavia.channel_vision_nvr_2;

import android.content.Context;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.DatabaseManager.IPCamDatabase;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Owns the IPCam and DVR controller lists, filled from camera.db when the pool is built. An
 * index ("sn") is a position in one of the lists; an id is the database id of the site.
 */
public class IPCamPool {

	/**
	 * Values for the sort state; any other value sorts by node state.
	 */
	private static final int SORT_BY_IP = 0;
	private static final int SORT_BY_TITLE = 1;

	private ArrayList<IPCamController> mIPCamList = new ArrayList<IPCamController>();
	private ArrayList<DvrController> mDvrList = new ArrayList<DvrController>();
	private IPCamDatabase mDatabase;

	public IPCamPool(Context context) {
		// The database keeps these same list instances, which is how initiateIPCamPool fills them.
		mDatabase = new IPCamDatabase(context, mIPCamList, mDvrList);
		mDatabase.initiateIPCamPool();
	}

	public Integer getIpcamSize() {
		return mIPCamList.size();
	}

	public Integer getDvrSize() {
		return mDvrList.size();
	}

	/**
	 * Returns null for an index outside the list (callers may pass -1 for "none selected").
	 */
	public IPCamController getIPCam(int sn) {
		return (sn >= 0 && sn < mIPCamList.size()) ? mIPCamList.get(sn) : null;
	}

	public DvrController getDvr(int sn) {
		return (sn >= 0 && sn < mDvrList.size()) ? mDvrList.get(sn) : null;
	}

	/**
	 * The live lists: adapters keep them and see later changes.
	 */
	public ArrayList<IPCamController> getIPCamList() {
		return mIPCamList;
	}

	public ArrayList<DvrController> getDvrList() {
		return mDvrList;
	}

	/**
	 * The new controller goes to the end of the list, so the old size is its index.
	 */
	public Boolean addIPCam(NodeSite site) {
		// The database returns the new row id, or -1 when the insert fails and nothing is added.
		Integer id = mDatabase.addIPCam(site);
		if (id == -1)
			return false;
		// Set before the controller is built, so later lookups by id find this entry.
		site.setId(id);
		mIPCamList.add(new IPCamController(site));
		return true;
	}

	public Boolean addDvr(NodeSite site) {
		Integer id = mDatabase.addIPCam(site);
		if (id == -1)
			return false;
		site.setId(id);
		mDvrList.add(new DvrController(site));
		return true;
	}

	/**
	 * The site keeps the database id of the entry it replaces and becomes the controller's site.
	 */
	public Boolean updateIPCam(int sn, NodeSite site) {
		// The editor's site does not carry the video server channel or the MAC: the entry keeps
		// its own.
		site.setVideoServerCH(mIPCamList.get(sn).getSite().getVideoServerCH());
		site.setMac(mIPCamList.get(sn).getSite().getMac());
		// Unlike getIPCam, these index lookups throw IndexOutOfBoundsException for an index
		// outside the list.
		return updateNode(mIPCamList.get(sn), site);
	}

	public Boolean updateDvr(int sn, NodeSite site) {
		return updateNode(mDvrList.get(sn), site);
	}

	private Boolean updateNode(NodeController node, NodeSite site) {
		// Copying the old id makes the update hit the existing row, whatever id the editor's site
		// carried.
		site.setId(node.getSite().getId());
		// The controller's site is replaced only after the row is written, so memory never shows
		// an edit the database refused.
		Boolean result = mDatabase.updateIPCam(site.getId(), site);
		if (result)
			node.setSite(site);
		return result;
	}

	public Boolean removeIPCam(int sn) {
		// Removing shifts every later entry down one index, so indices held from before the call
		// can point at a different node; ids stay valid.
		Boolean result = mDatabase.removeIPCam(mIPCamList.get(sn).getSite().getId());
		if (result)
			mIPCamList.remove(sn);
		return result;
	}

	public Boolean removeDvr(int sn) {
		Boolean result = mDatabase.removeDvr(mDvrList.get(sn).getSite().getId());
		if (result)
			mDvrList.remove(sn);
		return result;
	}

	/**
	 * Empties the lists in memory only; the database rows stay.
	 */
	public void removeAll() {
		mIPCamList.clear();
		mDvrList.clear();
	}

	/**
	 * state: 0 by IP, 1 by title, 2 by status (online first).
	 */
	public void sortIPCam(Integer state) {
		sortNodes(mIPCamList, state);
	}

	public void sortDvr(Integer state) {
		sortNodes(mDvrList, state);
	}

	private <T extends NodeController> void sortNodes(ArrayList<T> list, final int state) {
		LogUtil.d("Sort nodes by " + state);
		// Sorting reorders the shared lists in place, so adapters holding them show the new order
		// and any stored index may now refer to another node.
		Collections.sort(list, new Comparator<NodeController>() {
			public int compare(NodeController a, NodeController b) {
				// Names compare ignoring case; any state other than SORT_BY_IP or SORT_BY_TITLE
				// orders by the numeric state code, smaller first.
				if (state == SORT_BY_IP)
					return a.getSite().getIp().compareTo(b.getSite().getIp());
				else if (state == SORT_BY_TITLE)
					return a.getSite().getName().compareToIgnoreCase(b.getSite().getName());
				else
					return a.getState().getState() - b.getState().getState();
			}
		});
	}

	/**
	 * Looks in the IPCams, then in the DVRs; null when no node has this MAC.
	 */
	public NodeController getNodeByMac(String mac) {
		// mac must not be null. Entries whose own MAC is null just fail to match, and the first
		// match in list order wins.
		int sn = getIndexIPCamByMac(mac);
		if (sn != -1)
			return mIPCamList.get(sn);
		for (DvrController dvr : mDvrList) {
			if (mac.equalsIgnoreCase(dvr.getSite().getMac()))
				return dvr;
		}
		return null;
	}

	public int getIndexIPCamByMac(String mac) {
		for (int i = 0; i < mIPCamList.size(); i++) {
			if (mac.equalsIgnoreCase(mIPCamList.get(i).getSite().getMac()))
				return i;
		}
		return -1;
	}

	/**
	 * Index of the IPCam with this database id, or -1.
	 */
	public Integer getIPCamSnById(int id) {
		// An id that no entry has gives -1, which getIPCam and getDvr turn into null.
		return indexById(mIPCamList, id);
	}

	public int getDvrSnById(int id) {
		return indexById(mDvrList, id);
	}

	private int indexById(ArrayList<? extends NodeController> list, int id) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSite().getId() == id)
				return i;
		}
		return -1;
	}

	public String[] getAllIpcamName() {
		// Names come in current list order, so position i belongs to getIPCam(i).
		String[] names = new String[mIPCamList.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = mIPCamList.get(i).getSite().getName();
		return names;
	}
}
