/*
 * Callback receiving a camera-setting outcome as a boolean flag and as a response string.
 */
package com.sysavia.channel_vision_nvr_2.NodeManager;

public interface NVR_CameraSettingCallback
{
	public abstract void CameraSettingResult(boolean result);
	
	
	public abstract void CameraSettingState(String cameraResponse);

}
