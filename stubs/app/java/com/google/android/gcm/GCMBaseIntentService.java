/*
 * Stand-in for Google Cloud Messaging's GCMBaseIntentService (gcm.jar, not served): a plain
 * stand-in for the push sign-in service. It hands a RECEIVE intent (message data in its extras,
 * e.g. "payload") to onMessage, and a REGISTRATION intent to onRegistered, onUnregistered or
 * onError by its extra "registration_id", "unregistered" or "error".
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	/**
	 * The sender ids only matter to the real service; the stand-in takes every message.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (INTENT_RECEIVE.equals(action)) {
			onMessage(this, intent);
		} else if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			// A REGISTRATION intent with neither "registration_id" nor "unregistered" goes to
			// onError at once, even with a null error; the GCM library first retries a
			// SERVICE_NOT_AVAILABLE error with backoff.
			if (regId != null)
				onRegistered(this, regId);
			else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null)
				onUnregistered(this, intent.getStringExtra(EXTRA_UNREGISTERED));
			else
				onError(this, intent.getStringExtra(EXTRA_ERROR));
		}
	}
}
