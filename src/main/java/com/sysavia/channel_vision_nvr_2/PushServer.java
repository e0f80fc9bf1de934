/*
 * Builds the push back-end URLs by appending query text to the push_server resource, and fetches
 * JSON arrays from them on the caller's thread. Every request carries this phone's device id,
 * taken from UidUtil's UUID. Each fetch uses a new NodeConnection and turns any failure into a
 * logged null, so callers must check for null.
 */
package com.sysavia.channel_vision_nvr_2;

import android.net.Uri;

import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;
import com.sysavia.channel_vision_nvr_2.ConnectionManager.NodeConnection;

import org.json.JSONArray;

/**
 * Requests to the push back-end, whose base URL is the string resource push_server. The phone is
 * named by the same device id that register_device.cgi gives the cameras.
 */
public class PushServer {

	private static String getServer() {
		// The path is appended directly, so the resource must end where "register" or "getPush"
		// can follow, for example with "/".
		return IPCamApplication.getInstance().getResources().getString(R.string.push_server);
	}

	private static String getDevice() {
		// The UUID without its hyphens: 36 characters become 32.
		return Uri.encode(UidUtil.getDeviceUuid().toString().replace("-", ""));
	}

	/**
	 * URL that registers this phone's push id with the back-end.
	 */
	public static String getRegisterApi(String regId) {
		return getServer() + "register?os=android&regid=" + Uri.encode(regId) + "&device=" + getDevice();
	}

	/**
	 * The dates ("YYYY-MM-DD") that have pushes of this kind (2 IPCam, 3 NVR); null on failure.
	 */
	public static JSONArray getPush(int code) {
		return getJSONArray(getServer() + "getPush?code=" + code + "&device=" + getDevice());
	}

	/**
	 * The pushes (5 IPCam, 6 NVR) of one day ("YYYYMMDD") or the "recent" ones, as objects with
	 * time, mac, ch and push; null on failure.
	 */
	public static JSONArray getPush(int code, String date) {
		return getJSONArray(getServer() + "getPush?code=" + code + "&date=" + Uri.encode(date)
				+ "&device=" + getDevice());
	}

	/**
	 * A failed request, a body that is not a JSON array, or a parse error all return null after a
	 * log line.
	 */
	private static JSONArray getJSONArray(String url) {
		try {
			return new JSONArray(new NodeConnection().getTextFromURL(url));
		} catch (Exception e) {
			LogUtil.e("PushServer " + url + ": " + e.getMessage());
		}
		return null;
	}
}
