package com.obnonor.lib.player;

public enum SixMediaPlayerStatus {
	INIT, PREPARING, PREPARED, PLAYING, PAUSED, COMPLETED, LOADED, ERROR
}
