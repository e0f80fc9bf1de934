/*
 * A fragment with the single-camera tab bar: buttons for channel, stream, audio, PTZ and SD card,
 * plus the container that holds them. Every click goes to the host activity through ButtonListener
 * as one of that interface's message codes. onResume finds the buttons in the activity, wires them
 * and sets their visibility. It uses the static SingleIPCamView.isVideoServer flag and the values
 * given earlier through SetDeviceValue. The other setters adjust visibility or background later
 * and rely on onResume having run.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sysavia.channel_vision_nvr_2.R;

public class SingleTabButtonFragment extends Fragment {
	
	private LinearLayout mButtonSwitchChannel, mButtonSwitchAudio, mButtonSwitchPtz, mButtonSwitchStream;
	private LinearLayout mButtonSdCard ,mToolButton;
	private ButtonListener mButtonListener;
	/**
	 * These hold the device capabilities until onResume can apply them to the buttons.
	 */
	private boolean mIsSDCard,mIsAudio;
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ButtonListener, or this cast throws.
		mButtonListener = (ButtonListener) activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.single_tab_button_fragment, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The views are found through the activity, so they resolve only after the fragment's
        // layout is attached.
        mToolButton = (LinearLayout) getActivity().findViewById(R.id.ipcam_tab_button);
        mButtonSwitchChannel = (LinearLayout) getActivity().findViewById(R.id.btn_channel);
        mButtonSwitchStream = (LinearLayout) getActivity().findViewById(R.id.btn_stream);
        mButtonSwitchAudio = (LinearLayout) getActivity().findViewById(R.id.btn_audio);
        mButtonSwitchPtz = (LinearLayout) getActivity().findViewById(R.id.btn_ptz);
        mButtonSdCard = (LinearLayout) getActivity().findViewById(R.id.btn_sdcard);

        MyButtonClickListener clickListener = new MyButtonClickListener();
        mButtonSwitchChannel.setOnClickListener(clickListener);
        mButtonSwitchStream.setOnClickListener(clickListener);
        mButtonSwitchAudio.setOnClickListener(clickListener);
        mButtonSwitchPtz.setOnClickListener(clickListener);
        mButtonSdCard.setOnClickListener(clickListener);
        
        // A video server hides stream and SD card. Otherwise the stored SD card flag decides that
        // button, and the audio flag is only stored.
        if(SingleIPCamView.isVideoServer==1){
        	mButtonSwitchStream.setVisibility(View.GONE);
        	mButtonSdCard.setVisibility(View.GONE);
        }else{
        	SetAudioTabBar(mIsAudio);
        	SetSDCardTabBar(mIsSDCard);
        }
        // The audio button is hidden on every resume, whatever the device reports.
        mButtonSwitchAudio.setVisibility(View.GONE);
    }
    
    /**
     * This takes effect on the buttons only at the next onResume.
     */
    public void SetDeviceValue(boolean isSDCard,boolean isAudio){
    	mIsAudio = isAudio;
    	mIsSDCard = isSDCard;
    }
    
    public void SetAudioLandscapeState(boolean on,boolean isLandscape){
    	// Before the first onResume the button is still null, so the call only has an effect after
    	// it.
    	if(mButtonSwitchAudio != null){
			if(on && isLandscape){
				mButtonSwitchAudio.setBackgroundResource(R.drawable.tab_button_pressed);
			}else{
				mButtonSwitchAudio.setBackgroundResource(R.drawable.tab_button_up);
			}
    	}
    }
    
    /**
     * There is no null check here, so this must only be called after onResume has found the
     * buttons.
     */
    public void SetVideoServerTabBar(boolean isVideoServerDevice){
    	if(isVideoServerDevice){
    		mButtonSwitchStream.setVisibility(View.GONE);
    		mButtonSdCard.setVisibility(View.GONE);
    	}else{
    		mButtonSwitchStream.setVisibility(View.VISIBLE);
    		mButtonSdCard.setVisibility(View.VISIBLE);
    	}	
    }
    
    public void SetSDCardTabBar(boolean isSDCard){
    	mIsSDCard = isSDCard;
    	int isVisible = 0;
    	if(isSDCard)
    		isVisible = 0;
    	else
    		isVisible = 2;
    	// isVisible*4 gives 0, which is View.VISIBLE, or 8, which is View.GONE. The flag is stored
    	// even when the button does not exist yet.
    	if(mButtonSdCard != null)
    		mButtonSdCard.setVisibility(isVisible*4);
    }
    
    public void SetAudioTabBar(boolean isAudio){
    	mIsAudio = isAudio;
    }
    
    public void SetToolBar(boolean isClick){
    	int isVisible = 0;
    	if(isClick)
    		isVisible = 0;
    	else
    		isVisible = 2;
    	// true shows the tool bar and false removes it from the layout, using the same 0 or 8
    	// arithmetic.
    	if(mToolButton != null)
    		mToolButton.setVisibility(isVisible*4);
    }
    
    class MyButtonClickListener implements View.OnClickListener {
    	
  		@Override
  		public void onClick(View v) {
  			// Each button maps to one ButtonListener code. Other ids are ignored.
  			switch (v.getId()) {

  			case R.id.btn_channel:
  				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_CHANNEL);
  				break;
  				
  			case R.id.btn_ptz:
  				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_PTZ);
  				break;
  			
  			case R.id.btn_audio:
  				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_AUDIO);
  				break;
  			case R.id.btn_stream:
  				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_STREAM);
  				break;
  			case R.id.btn_sdcard:
  				mButtonListener.buttonClickListener(ButtonListener.MSG_SDCARD);
  				break;

  			}
  		}
    }
    
    /**
     * A call-back for when the user presses the button
     */
    public interface ButtonListener {
    	int MSG_PTZ = 55;
    	
    	/**
    	 * The codes the host receives through buttonClickListener, whether from this tab bar or
    	 * from the PTZ button fragment.
    	 */
    	int MSG_SNAPSHOT = 0x8031;
    	int MSG_PTZ_ZOOM_IN = 0x8032;
    	int MSG_PTZ_ZOOM_OUT = 0x8033;
    	int MSG_PTZ_HOME = 0x8034;
    	int MSG_PTZ_LIGHT = 0x8035;
    	int MSG_PTZ_ALERT = 0x8036;
    	int MSG_SWITCH_CHANNEL = 0x8041;
    	int MSG_SWITCH_AUDIO = 0x8042;
    	int MSG_SWITCH_PTZ = 0x8043;
    	int MSG_SDCARD = 0x8044;
    	int MSG_EVENT_SEARCH = 0x8045;
    	int MSG_TIME_SEARCH = 0x8046;
    	int MSG_SWITCH_STREAM = 0x8047;
    	
    	
        /**
         * This is called on the UI thread from the click handlers with one of the codes above.
         */
        public void buttonClickListener(int msg);
    }

    
}
