/*
 * Declares only enum types and holds no state or code.
 */
package com.sysavia.channel_vision_nvr_2;

/**
 * Enums shared by the screens, the push code and the stream manager. They travel as intent
 * extras (enums are Serializable), and NodeSite.getPushState() returns a PushState name().
 */
public class Parameters {

	public enum DeviceType { IPCam, NVR, VideoServer }

	public enum PushModeType { LiveView, Playback, Unknow }

	public enum PushEventType { Unknow, Motion }

	/**
	 * Renaming a constant changes its name(), which getPushState hands out as a string.
	 */
	public enum PushState { NOT_SET, PUSH, NO_PUSH }

	public enum PlaybackStatus { Config, Play, Pause, Stop, Forward, Reverse }

	public enum StreamStatus { Live, Playback }
}
