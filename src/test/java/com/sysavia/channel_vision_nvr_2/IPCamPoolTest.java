/*
 * Checks that IPCamPool writes each added camera or recorder to camera.db, and that a fresh pool
 * built from the same context reads every field back. It then drives the shared pool's sort, MAC
 * lookup and removal. A second test writes camera.db tables in older schema versions by hand and
 * checks that a new pool still loads their row. Both tests use the one database file the
 * application opens, so the second test deletes that file before each version it writes.
 */
package com.sysavia.channel_vision_nvr_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The pool keeps the device lists and camera.db in step: add, read back, sort, remove. */
@RunWith(RobolectricTestRunner.class)
public class IPCamPoolTest {

	/**
	 * Joins the camera names in list order, so one string compare checks both what the pool holds
	 * and the order it holds it in.
	 */
	private static String names(IPCamPool pool) {
		return Arrays.toString(pool.getAllIpcamName());
	}

	@Test
	public void addReadBackSortAndRemove() {
		IPCamPool pool = Phone.app().getIPCamPool();
		NodeSite beta = new NodeSite("Beta", "10.0.0.2", "81", "admin", "pw", true, false);
		beta.setIpcam(1);
		beta.setVideoServer(1);
		beta.setVideoServerCH(2);
		beta.setMac("00:0E:53:00:00:02");
		NodeSite alpha = new NodeSite("alpha", "10.0.0.9", "80", "root", "x", false, true);
		alpha.setIpcam(1);
		NodeSite nvr = new NodeSite("NVR", "10.0.0.5", "82", "admin", "1234", true, true);
		nvr.setSplitMode(9);
		nvr.setNVRchResolution("1010");
		// All three adds must succeed. Beta goes in first, so it is camera 0 when the pool is read
		// back, and the NVR is recorder 0.
		assertTrue(pool.addIPCam(beta) && pool.addIPCam(alpha) && pool.addDvr(nvr));

		// camera.db gives every field back to a new pool
		IPCamPool read = new IPCamPool(Phone.app());
		// A second pool has only camera.db to read from, so every field compared below has made a
		// round trip through the database.
		NodeSite b = read.getIPCam(0).getSite();
		// The fields are compared as one list, so a failure shows them all at once. isVideoServer
		// is true because of setVideoServer(1), and channel 2 and the MAC must survive unchanged.
		assertEquals(Arrays.asList(beta.getId(), "Beta", "10.0.0.2", "81", "admin", "pw", "PUSH", false, true, 2, "00:0E:53:00:00:02"),
				Arrays.asList(b.getId(), b.getName(), b.getIp(), b.getPort(), b.getAccount(), b.getPassword(), b.getPushState(),
						b.getHighQuality(), b.isVideoServer(), b.getVideoServerCH(), b.getMac()));
		NodeSite n = read.getDvr(0).getSite();
		// The recorder comes back with isIpcam false and with the split mode and channel
		// resolution string set before it was added.
		assertFalse(n.isIpcam());
		assertEquals(9, (int) n.getSplitMode());
		assertEquals("1010", n.getNVRchResolution());

		// sort 0 by IP, 1 by title (case ignored), 2 by status (online first)
		pool.getIPCam(0).getState().setOffline();
		pool.getIPCam(1).getState().setOnline();
		// The title sort ignores case: "alpha" comes before "Beta", although 'B' precedes 'a' by
		// character code.
		pool.sortIPCam(1);
		assertEquals("[alpha, Beta]", names(pool));
		pool.sortIPCam(0);
		assertEquals("[Beta, alpha]", names(pool));
		pool.sortIPCam(2);
		assertEquals("[alpha, Beta]", names(pool));
		// After the status sort Beta is index 1. Asking with the MAC in lower case still returns
		// it, so the MAC match ignores case.
		assertSame(pool.getIPCam(1), pool.getNodeByMac("00:0e:53:00:00:02"));

		// remove takes the row out of camera.db; removeAll only empties the lists in memory
		assertTrue(pool.removeIPCam(0));
		assertEquals("[Beta]", names(pool));
		pool.removeAll();
		assertEquals(0, pool.getIpcamSize() + pool.getDvrSize());
		// The reload still finds Beta and the NVR, so removeAll left camera.db untouched while
		// removeIPCam took alpha's row out.
		read = new IPCamPool(Phone.app());
		assertEquals("[Beta]", names(read));
		assertEquals(1, (int) read.getDvrSize());
	}

	@Test
	public void cameraDbOfAnOlderVersionIsUpgradedAndRead() {
		// version 2 lacks push, MAC and stream; version 3 has some of them, named in upper case as the
		// upgrade's own ALTER statements add them; version 4 has all three
		String[] columns = { "", ",PUSH INTEGER,MAC TEXT", ",push INTEGER,mac TEXT,stream INTEGER" };
		for (int version = 2; version <= 4; version++) {
			Phone.app().deleteDatabase("camera.db");
			SQLiteDatabase db = Phone.app().openOrCreateDatabase("camera.db", 0, null);
			db.execSQL("CREATE TABLE camera (_id INTEGER PRIMARY KEY,name TEXT,ip TEXT,port TEXT,account TEXT,password TEXT,"
					+ "ipcam BOOLEAN" + columns[version - 2] + ")");
			db.execSQL("INSERT INTO camera (name,ip,port,account,password,ipcam) VALUES (?,?,?,?,?,1)",
					new Object[] { "Old", "10.0.0.7", "80", "admin", "pw" });
			// The stored version is what the pool sees when it opens the file, so each pass starts
			// loading from a different schema step.
			db.setVersion(version);
			// Closed so the pool opens the file on its own connection.
			db.close();
			IPCamPool read = new IPCamPool(Phone.app());
			assertEquals("[Old]", names(read));
			// The inserted row sets no split mode, so the loaded camera must carry the value 4
			// whichever version it started from.
			assertEquals(4, (int) read.getIPCam(0).getSite().getSplitMode());
		}
	}
}
