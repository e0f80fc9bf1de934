/*
 * Base controller for a networked node. connect() fills the shared NodeState from the node-info,
 * multimedia and push APIs of the NodeSite through one NodeConnection, and turns exception
 * messages into offline or bad-account states. ErrorFromCameraType shows whether the latest
 * failing step was the node-info request. Subclasses reuse the state and site and override
 * getMjSize; renewConnection swaps in a fresh connection.
 */
package com.sysavia.channel_vision_nvr_2.NodeManager;

import android.util.Log;

import com.sysavia.channel_vision_nvr_2.ConnectionManager.NodeConnection;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NodeController use device API to interact with device.
 * similar to Model 
 *
 */
public class NodeController{
	private static final String TAG = "NodeController";

	/**
	 * Boundary prefix handed to stream decoders to split motion-JPEG parts.
	 */
	protected String MJ_BOUNDARY_PREFIX = "--";

	protected NodeState mState = new NodeState();
	/**
	 * Set true when the node-info request fails and false on the later failure paths in the MAC,
	 * multimedia, push and DVR checks.
	 */
	public boolean ErrorFromCameraType = false;

	// Connection
	protected NodeConnection mConnection = new NodeConnection();
	protected NodeSite mSite;
	
	public NodeController(NodeSite site) {		
		mSite = site;
	}

	public NodeSite getSite() {
		return mSite;
	}

	public void setSite(NodeSite site) {
		this.mSite = site;
	}
	
	public NodeState getState() {
		return mState;
	}
	
	/**
	 * Order matters: node info sets the online state. Multimedia runs only when online and node
	 * info returned no error, and push only if multimedia returned no error. Returns the first
	 * error met, or null.
	 */
	public String connect() {
		String errorMsg;

		mState.setLoading();

		errorMsg = connectCameraType();

		if (mState.isOnline() && errorMsg == null) {
			errorMsg = connectMultimedia();
			
			Log.d(TAG, "errorMsg Multimedia = " + errorMsg);
			if(errorMsg == null){
				errorMsg = connectPushVideo();
				Log.d(TAG, "errorMsg PushVideo = " + errorMsg);
			}
			
		}
		return errorMsg;
	}

	/**
	 * The node counts as online as soon as node info is fetched, before the parsers run. A parser
	 * exception is reported like a failed request, and the state stays online unless its message
	 * maps to another state.
	 */
	public String connectCameraType() {
		String errorMsg = null;
		try {
			Hashtable<String, String> setting = mConnection
					.openXmlUrl(mSite.getNodeInfoApi());
			mState.setOnline();
			mState.setIPCamOrDvr(setting);
			mState.setVideoNum(setting);
			mState.setAudio(setting);
			mState.setAlarm(setting);
			mState.setSDCard(setting);
			
			
		} catch (Exception e) {
			Log.d(TAG, "errorMsg CameraType = " + e);
			setNodeModeByErrorMessage(mState, e.getMessage());
			ErrorFromCameraType = true;
			errorMsg = e.getMessage();
		}
		return errorMsg;
	}

	/**
	 * Parses the MAC the same way as IPCamController.connect(); returns null on success and on
	 * failures other than bad auth.
	 */
	public String connectMac() {
		String errorMsg = null;
		String getMacApi = mSite.getMacApi();
		String macString = null;
		try {

			macString = mConnection.getTextFromURL(getMacApi);
			Log.d(TAG, "macString = " + macString);
		} catch (Exception e1) {
			if (e1.getMessage() == "ExceptionConnectionBadAuth") {
				// isUserPasswordError
				Log.d(TAG, "ConnectStatus = " + e1);
				ErrorFromCameraType = false;
				return "MacAuthBad";
			}
		}
		if (macString != null) {
			String mac = "";
			String[] macSubString = macString.split("<br>");
			for (int i = 0; i < macSubString.length; i++) {
				String macEqualString = macSubString[i];
				String[] macEqualSubString = macEqualString.split("=");
				if (macEqualSubString.length >= 2) {
					String parameter = macEqualSubString[0];
					String value = macEqualSubString[1];
					if (parameter.equalsIgnoreCase("LMAC_address")) {
						mac = value;
						break;
					}
				}
			}
			mSite.setMac(mac);
		}
		return errorMsg;
	}
	
	public String connectMultimedia() {
		String errorMsg = null;
	
		try 
		{
			

			Hashtable<String, String> setting = mConnection.openXmlUrl(mSite.getMultimediaApi());
			
			
			
			// A reply with a "not Support" key whose value is empty counts as success but leaves
			// the state and the video size unchanged.
			String notSupport = setting.get("not Support");
			
			
			
			if(notSupport!= null && notSupport.equals("")){
			    errorMsg = null;
			}
			else
			{
				mState.setMultimedia(setting);
				mSite.setVideoSize(setting);
			}
				
		
		} 
		catch (Exception e) 
		{

			ErrorFromCameraType = false;
			errorMsg = e.getMessage();
			setNodeModeByErrorMessage(mState, errorMsg);
			e.printStackTrace();
		}
		return errorMsg;
	
		
	}
	public String connectPushVideo() {
		String errorMsg = null;
		try 
		{
			// Runs only for sites that allow push; the request asks for push on or off according
			// to isPushOn.
			if (mSite.canPush()){
				String pushSetApi = mSite.getPushSetApi(mSite.isPushOn());
				String result = mConnection.getTextFromURL(pushSetApi);
				if(result != null){
					
					try {
						if(!result.equalsIgnoreCase("404")) // a JSON reply; it may refuse push (device full)
						{
							// JSON
							JSONObject resultInJson = new JSONObject(result);
							
							// getBoolean and getString throw JSONException when a key is missing,
							// and that message becomes the returned error. A refusal with message
							// device full sets push to 0 and is returned; other refusals return
							// null.
							boolean successRegister = resultInJson.getBoolean("registered");
							
							if(!successRegister)
							{
								String message = resultInJson.getString("message");
								if(message.equals("device full"))
								{
									mSite.setPush(0);
									errorMsg = message;
								}
							}
								
							
							
						}
						
					} catch (JSONException e) {
					e.printStackTrace();
						errorMsg = e.getMessage();
					}
					
					
				}
			}
			
		} 
		catch (Exception e) 
		{

			// Every failure that reaches here sets push to -1; the result is either the fixed
			// PushNull code or the exception message.
			mSite.setPush(-1);
			if(e.getMessage() == "ExceptionConnectionNotFound"){
				Log.d(TAG, "ConnectStatus = " + e);
				ErrorFromCameraType = false;
				return "PushNull";
			}
			else
				errorMsg = e.getMessage();
		}
		return errorMsg;
	
		
	}
	
	
	/**
	 * Returns null after a successful support request; a failure returns null or the isDVRdevice
	 * code, depending on the exception message.
	 */
	public String isDVRdevice() 
	{
		String getSupportApi = mSite.getNVRfunctionSupportApi();
		String supportString = null;
			try {
				supportString = mConnection.getTextFromURL(getSupportApi);
				Log.d(TAG, "supportString = " + supportString);
			} catch (Exception e1) {
				e1.printStackTrace();
				if(e1.getMessage() == "ExceptionConnectionNotFound"){
					ErrorFromCameraType = false;
					
					return "isDVRdevice";
				}
			}

		return null;
	}
	
	/**
	 * Sends the request without using any reply; failures are only logged.
	 */
	public void setNVRaudioFirst() {
		
		try {
			mConnection.openUrl(mSite.setNVRaudioFirstAPI());

			} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e(TAG,
					"NVRaudioFirst Exception e : "+ e.getMessage());

			
		} 
	}
	
	
	/**
	 * A null message changes nothing. Connection failure and timeout both mark the node offline,
	 * bad auth marks a bad account, and any other message is only logged.
	 */
	protected void setNodeModeByErrorMessage(NodeState state, String message) {
		if (message != null) {
			if (message.equals("ExceptionConnectionFail")) {
				state.setOffline();
			} 
			else if (message.equals("ExceptionConnectionBadAuth")) {
				state.setBadAccount();

			} 
			else if (message.equals("ExceptionConnectionTimeOut")) {
				state.setOffline();
			} 
			else 
			{
				Log.e(TAG,"Unknown Exception: " + message);
			}
		}
	}
	
	
	
	// Connection
	public void renewConnection() {
		// Replaces only this class's field; a subclass field with the same name, such as
		// IPCamController's, keeps its old connection.
		mConnection = new NodeConnection();
	}
	

	/**
	 * Default motion-JPEG size, overridden by subclasses.
	 */
	public String getMjSize() {
		return "qcif";
	}

}
