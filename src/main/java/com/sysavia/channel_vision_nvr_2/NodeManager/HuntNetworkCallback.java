/*
 * Lets DvrController's worker threads report an outcome as a string resource id, so
 * implementations are called off the thread that made the request.
 */
package com.sysavia.channel_vision_nvr_2.NodeManager;

/**
 * Result of a device request made on a worker thread (alarm out, live record): the id of the
 * string resource to show.
 */
public interface HuntNetworkCallback {
	public abstract void onGetResponse(int stringResId);
}
