package com.obnonor.lib.player;

public enum SixMediaPlayerError {
	ERROR_MEDIA_PLAYER, ERROR_UNSUPPORT_OPERATION
}
