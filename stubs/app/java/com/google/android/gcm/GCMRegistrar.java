/*
 * Stand-in for Google Cloud Messaging's GCMRegistrar (gcm.jar, not served): a plain stand-in for
 * the push sign-in service. Registration makes a random id, keeps it in preferences and hands it
 * to the app's <package>.GCMIntentService in a REGISTRATION intent, as GCM does.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * The stand-in needs no Google services, so every device can take its pushes.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Nothing to check: the stand-in needs no permissions or receivers beyond the service.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * The stored registration id, or "" when the app has none.
	 */
	public static String getRegistrationId(Context context) {
		// The stored id is returned whatever app version saved it; the GCM library instead clears
		// the id and returns "" once the app's version code has changed.
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString().replace("-", "");
		getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();

		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
