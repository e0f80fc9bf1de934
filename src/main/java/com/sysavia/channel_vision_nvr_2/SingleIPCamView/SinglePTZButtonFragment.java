/*
 * A fragment showing zoom-in, zoom-out and home PTZ buttons. Each click is forwarded as an integer
 * code to the hosting activity. The activity must implement SingleTabButtonFragment.ButtonListener
 * and is captured in onAttach. The buttons are found and wired in onResume, after the layout is in
 * the activity's view tree.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.sysavia.channel_vision_nvr_2.R;

public class SinglePTZButtonFragment extends Fragment {
	
	private ImageButton mButtonPtzZoomIn;
	private ImageButton mButtonPtzZoomOut;
	private ImageButton mButtonPtzHome;
	private SingleTabButtonFragment.ButtonListener mButtonListener;
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement ButtonListener fails here with a ClassCastException.
		mButtonListener = (SingleTabButtonFragment.ButtonListener) activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        return inflater.inflate(R.layout.single_ptz_button_fragment, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The buttons are looked up in the whole activity, so these ids must exist somewhere in
        // its current layout.
        mButtonPtzZoomIn = (ImageButton) getActivity().findViewById(R.id.single_ptz_zoom_in);
        mButtonPtzZoomOut = (ImageButton) getActivity().findViewById(R.id.single_ptz_zoom_out);
        mButtonPtzHome = (ImageButton) getActivity().findViewById(R.id.single_ptz_home);
        
        // Each resume replaces the previous listener with a fresh one.
        MyButtonClickListener clickListener = new MyButtonClickListener();
        mButtonPtzZoomIn.setOnClickListener(clickListener);
        mButtonPtzZoomOut.setOnClickListener(clickListener);
        mButtonPtzHome.setOnClickListener(clickListener);
    }
    
    class MyButtonClickListener implements View.OnClickListener {
    	
  		@Override
  		public void onClick(View v) {
  			// Clicks from any other view id are ignored.
  			switch (v.getId()) {

  			case R.id.single_ptz_zoom_in:
  				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ_ZOOM_IN);
  				break;
  				
  			case R.id.single_ptz_zoom_out:
  				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ_ZOOM_OUT);
  				break;
  			
  			case R.id.single_ptz_home:
  				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ_HOME);
  				break;
  				
  			}
  		}
    }

    
}
