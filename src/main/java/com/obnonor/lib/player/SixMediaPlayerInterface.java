package com.obnonor.lib.player;

import java.util.Queue;

import org.json.JSONObject;

public interface SixMediaPlayerInterface {
	public void release();
	public void setItem(JSONObject item, boolean play);
	public void setUri(String uri);
	public void restart();
	public void resume();
	public void pause();
	public void stop();
	public void seekTo(int position);
	public JSONObject getItem();
	public boolean isPlaying();
	public boolean isPaused();
	public boolean isPreparing();
	public boolean isCompleted();
	public void getProgress();
	public int getVolume();
	public void setVolume(int volume);
	public boolean isLooping();
	public void setLooping(boolean flag);
	public Queue<SixMediaPlayerListener> getListener();
	public void addListener(SixMediaPlayerListener listener);
	public void removeListener(SixMediaPlayerListener listener);
	public SixMediaPlayerStatus getStatus();
}
