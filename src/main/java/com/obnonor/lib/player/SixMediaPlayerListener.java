package com.obnonor.lib.player;

/**
 * Player events. They may arrive on the player's own threads.
 */
public interface SixMediaPlayerListener {
	public void onPlayerUpdate();
	public void onPlayerComplete();
	public void onProgress(int current, int secondary, int duration);
	public void onVolume(int volume, int maxVolume);
	public void onError(SixMediaPlayerError error, String message);
	public void onPlayerDestroy();
}
