package com.obnonor.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on the first run and kept in the app's preferences, so it stays the same for
 * this install.
 */
public class UidUtil {

	private static final String PREFS_NAME = "UidUtil";
	private static final String KEY_DEVICE_UUID = "device_uuid";

	private static UUID sDeviceUuid;

	public static synchronized void setup(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_DEVICE_UUID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_UUID, id).commit();
		}
		sDeviceUuid = UUID.fromString(id);
	}

	/**
	 * Null until setup() has run.
	 */
	public static UUID getDeviceUuid() {
		return sDeviceUuid;
	}
}
