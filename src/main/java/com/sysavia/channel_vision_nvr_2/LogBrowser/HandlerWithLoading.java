/*
 * Declares the loading and alert callbacks a Handler subclass must supply.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import android.os.Handler;

public abstract class HandlerWithLoading extends Handler {
	public abstract void onLoadStart();

	public abstract void onLoadComplete();

	public abstract void onAlert(String title, String message);

}
