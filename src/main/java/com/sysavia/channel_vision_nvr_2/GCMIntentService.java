/*
 * Receives push messages and registers the device with a push server, then turns each message into
 * a system notification that opens the main menu. When registration succeeds, the registration ID
 * is sent to the push server on a background thread. Each message goes through three steps in
 * order: LoadNotificationIDs reads a rotating list of six IDs into the static savedIdList and
 * pushID, createNotification parses the JSON payload and posts the notification under pushID, and
 * SaveNotificationIDs moves that ID to the back of the list. The builder that makes the Intent
 * depends on which keys the payload carries.
 */
package com.sysavia.channel_vision_nvr_2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super(SENDER_ID);
	}

	public static final String PUSHID = "PUSHID";
	public static final String notifications = "NOTIFICATIONS";
	public static final String pushIDs = "PUSH_IDS";
	/**
	 * Six comma-terminated IDs, one for each of the maxNotificationNum slots, so the first load
	 * can read a token for every slot.
	 */
	public static final String defaultIDs = "0,1,2,3,4,5,";
	public static final int maxNotificationNum = 6;
	/**
	 * Static state shared by Load, create and Save. pushID is the ID for the notification being
	 * built, and savedIdList orders the reusable IDs from least to most recently used.
	 */
	static int pushID = 0;
	static int[] savedIdList = new int[maxNotificationNum];
	private SharedPreferences prefs;

	/**
	 * The response is ignored and failures are only printed. Running the GET on a new thread keeps
	 * network I/O off the caller's thread.
	 */
	static void registerDevice(final Context context) {
		final String registrationId = GCMRegistrar.getRegistrationId(context);
		LogUtil.d("Register Device " + UidUtil.getDeviceUuid() + " as "
				+ registrationId);

		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				String url = PushServer.getRegisterApi(registrationId);
				HttpGet httpget = new HttpGet(url);

				LogUtil.d("Execute " + url);
				try {
					httpclient.execute(httpget);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	@Override
	protected void onError(Context context, String errorId) {
		LogUtil.e("onError " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("payload");
		LogUtil.d("onMessage " + message);

		// This must run before createNotification because it sets pushID. pushID is used as the
		// notification ID, the PendingIntent request code and the PUSHID extra.
		LoadNotificationIDs();
		createNotification(context, message);

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		LogUtil.d("onRegistered " + registrationId);
		LogUtil.d("Device " + UidUtil.getDeviceUuid());

		registerDevice(context);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		LogUtil.d("onUnregistered " + registrationId);

		// This only clears the local registered-on-server flag. No request is sent to the push
		// server.
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private void createNotification(Context ctx, String msg) {

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String time = null;
		String mac = null;
		String channel = null;
		String event_type = null;
		String push_type = null;
		String device_type = null;
		
		try {
			JSONObject push_msg = new JSONObject(msg);
			// The value is discarded, but getString throws on a missing key, so "name", "time" and
			// "mac" are all required. A missing key lands in the catch below and no notification
			// is posted.
			push_msg.getString("name");
			time = push_msg.getString("time");
			mac = push_msg.getString("mac");

			if (push_msg.has("ch")) {
				channel = push_msg.getString("ch");
			}
			if (push_msg.has("EventType")) {
				event_type = push_msg.getString("EventType");
			}
			if (push_msg.has("PushType")) {
				push_type = push_msg.getString("PushType");
			}
			if (push_msg.has("DeviceType")) {
				device_type = push_msg.getString("DeviceType");
			}

			// When the MAC is unknown, the code only logs. No notification is shown and the IDs
			// are not rotated.
			NodeController target_node = IPCamApplication.getInstance().getIPCamPool().getNodeByMac(mac);
			Intent intent = null;

			if (target_node == null)
			{
				Log.e(TAG, "The devices pool don't have this!");
			}
			else {
				// The payload needs all three of EventType, PushType and DeviceType for the
				// new-format intent. If any one is missing, the old format is used.
				if (event_type != null && push_type != null && device_type != null) {
					intent = NewVersionNotification(ctx, push_msg, target_node);

					if (intent != null) {
						Log.d(TAG, "Create new version notification success !");
					} else {
						Log.e(TAG, "Create new version notification fail !");
						return;
					}
				} else {
					intent = OldVersionNotification(ctx, push_msg, target_node);

					if (intent != null) {
						Log.d(TAG, "Create old version notification success !");
					} else {
						Log.e(TAG, "Create old version notification fail !");
						return;
					}
				}
				
				String node_name = target_node.getSite().getName();
				String title;

				// For example, an IPCam site named "Door" with EventType "Motion" gets the title
				// "Motion from Door".
				if (target_node.getSite().isIpcam()) {
					if (event_type != null) {
						title = event_type + " from " + node_name;
					} else {
						title = "Push from IPCam ";
					}
				} else {
					if (event_type != null) {
						// The channel is sent zero-based, so "ch":"0" shows as "CH 1". An event
						// without "ch" (power or storage) names no channel.
						title = event_type + " from " + node_name + (channel == null ? "" : " - CH "
								+ (Integer.parseInt(channel) + 1));
					} else {
						title = "Push from DVR/NVR ";
					}
				}

				// The request code is pushID and FLAG_CANCEL_CURRENT is set. A pending intent left
				// over from an earlier use of the same ID is cancelled, so its stale extras are
				// not reused.
				PendingIntent contentIntent = PendingIntent.getActivity(ctx,
						pushID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						ctx).setAutoCancel(true).setContentTitle(title)
						.setContentText("Trigger Time : " + time)
						.setSmallIcon(R.drawable.program)
						.setContentIntent(contentIntent)
						.setDefaults(Notification.DEFAULT_ALL);

				Notification notification = builder.build();
				// Posting with an ID already in use replaces that notification. Because only six
				// IDs rotate, the seventh push replaces the oldest of the six.
				notificationManager.notify(pushID, notification);
				// IDs rotate only after a successful notify. Any earlier return or exception
				// leaves pushID first in line, so the next push reuses it.
				SaveNotificationIDs();

			}
		} catch (Exception e) {
			Log.e(TAG, "Error creating notification!");
			e.printStackTrace();
		}

	}

	/**
	 * Removes the notification posted under notifyId through the system notification manager.
	 */
	private void CancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(ns);
		mNotificationManager.cancel(notifyId);
	}

	/**
	 * Splits the stored string on commas and parses exactly one token into each of the six slots.
	 * The first slot, the least recently used ID, becomes pushID.
	 */
	private void LoadNotificationIDs() {
		prefs = getSharedPreferences(notifications, Context.MODE_PRIVATE);

		StringTokenizer savedIds;
		String storedIds = prefs.getString(pushIDs, defaultIDs);
		savedIds = new StringTokenizer(storedIds, ",");
		for (int i = 0; i < savedIdList.length; i++)
			savedIdList[i] = Integer.parseInt(savedIds.nextToken());
		pushID = savedIdList[0];
	}

	private void SaveNotificationIDs() {
		// Rotate the IDs so the one just used moves to the end
		for (int i = 0; i < savedIdList.length - 1; i++)
			savedIdList[i] = savedIdList[i + 1];
		savedIdList[savedIdList.length - 1] = pushID;

		// Rebuilds the same comma-terminated format that LoadNotificationIDs parses.
		StringBuilder strIDs = new StringBuilder();
		for (int i = 0; i < savedIdList.length; i++)
			strIDs.append(savedIdList[i]).append(",");

		prefs = getSharedPreferences(notifications, Context.MODE_PRIVATE);
		// commit writes synchronously, so the rotation is stored before the next message loads it.
		prefs.edit().putString(pushIDs, strIDs.toString()).commit();
	}

	private Intent OldVersionNotification(Context context, JSONObject msg,
			NodeController target_node) {
		Intent intent = null;

		try {
			intent = new Intent(context, iProSecuMainMenu.class);

			if (msg.has("ch")) {
				String channel = msg.getString("ch");
				Log.d(TAG, "Push channel = " + channel + ", Push ID = "
						+ pushID);

				// In the old format, only the presence of "ch" decides NVR versus IPCam. The push
				// mode is always Playback.
				intent.putExtra("EXTRA_TARGET_DEVICE",
						Parameters.DeviceType.NVR);
			} else {
				intent.putExtra("EXTRA_TARGET_DEVICE",
						Parameters.DeviceType.IPCam);
			}

			intent.putExtra("PUSH_MODE_TYPE", Parameters.PushModeType.Playback);
			intent.putExtra("FROM_PUSH", true);
			intent.putExtra("message", msg.toString());
			intent.putExtra(PUSHID, pushID);
			// NEW_TASK is set because the intent is launched from a notification, outside any
			// existing activity. CLEAR_TOP drops activities above an existing iProSecuMainMenu
			// instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return intent;
	}

	private Intent NewVersionNotification(Context context, JSONObject msg,
			NodeController target_node) {
		Intent intent = null;

		try {
			intent = new Intent(context, iProSecuMainMenu.class);

			if (msg.has("ch")) {
				String channel = msg.getString("ch");
				Log.d(TAG, "Push channel = " + channel + ", Push ID = "
						+ pushID);

				intent.putExtra("EXTRA_TARGET_DEVICE",
						Parameters.DeviceType.NVR);
			} else {
				intent.putExtra("EXTRA_TARGET_DEVICE",
						Parameters.DeviceType.IPCam);
			}

			String event_type = msg.getString("EventType");
			Parameters.PushEventType event_type_enum;

			// Only "Motion" maps to Motion. Every other listed or unlisted value becomes Unknow.
			switch (event_type) {
			case "Start_On":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "Start_Off":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "Power_On":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "Power_Off":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "DI":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "Motion":
				event_type_enum = Parameters.PushEventType.Motion;
				break;
			case "PIR":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "Ext_Alarm":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "Video_Loss":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "Storage_Error":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "LPR":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			case "Alarm":
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			default:
				event_type_enum = Parameters.PushEventType.Unknow;
				break;
			}

			intent.putExtra("PUSH_EVENT_TYPE", event_type_enum);

			String push_type = msg.getString("PushType");
			Parameters.PushModeType push_type_enum;

			// LiveView is the only mode that also puts the node's MAC into PUSH_NODE_MAC. Values
			// not listed here map to Unknow.
			switch (push_type) {
			case "LiveView":
				push_type_enum = Parameters.PushModeType.LiveView;
				intent.putExtra("PUSH_NODE_MAC", msg.getString("mac"));
				break;
			case "Playback":
				push_type_enum = Parameters.PushModeType.Playback;
				break;
			default:
				push_type_enum = Parameters.PushModeType.Unknow;
				break;
			}

			intent.putExtra("PUSH_MODE_TYPE", push_type_enum);
			intent.putExtra("FROM_PUSH", true);
			intent.putExtra(PUSHID, pushID);
			intent.putExtra("message", msg.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return intent;
	}

}
