/*
 * Inflates the DVR tab bar and turns each of its five button clicks into a ButtonListener message
 * code for the host activity. The listener is the activity itself, cast in onAttach, so only an
 * activity that implements ButtonListener can host this fragment. One shared click listener maps
 * view ids to codes. The mapping is fixed by the switch, and an id it does not list sends nothing.
 */
package com.sysavia.channel_vision_nvr_2.SingleDvrView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleTabButtonFragment.ButtonListener;

/**
 * The DVR tab bar of SingleIPCamView, the DVR counterpart of SingleTabButtonFragment: its buttons
 * forward ButtonListener codes to the host activity. The buttons are looked up in this fragment's
 * own view, since the camera tab bar shares the container.
 */
public class SingleDVRButtonFragment extends Fragment {

	private ButtonListener mButtonListener;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the host activity does not implement ButtonListener.
		mButtonListener = (ButtonListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.single_dvr_button_fragment, container, false);
		// A single listener serves all five buttons and tells them apart by view id.
		MyButtonClickListener clickListener = new MyButtonClickListener();
		rootView.findViewById(R.id.dvr_btn_channel).setOnClickListener(clickListener);
		rootView.findViewById(R.id.dvr_btn_ptz).setOnClickListener(clickListener);
		rootView.findViewById(R.id.dvr_btn_event_search).setOnClickListener(clickListener);
		rootView.findViewById(R.id.dvr_btn_time_search).setOnClickListener(clickListener);
		rootView.findViewById(R.id.dvr_btn_stream).setOnClickListener(clickListener);
		return rootView;
	}

	class MyButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The ids are looked up in rootView, so only this fragment's buttons are wired to this
			// listener.
			switch (v.getId()) {
			case R.id.dvr_btn_channel:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_CHANNEL);
				break;
			case R.id.dvr_btn_ptz:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_PTZ);
				break;
			case R.id.dvr_btn_event_search:
				mButtonListener.buttonClickListener(ButtonListener.MSG_EVENT_SEARCH);
				break;
			case R.id.dvr_btn_time_search:
				mButtonListener.buttonClickListener(ButtonListener.MSG_TIME_SEARCH);
				break;
			case R.id.dvr_btn_stream:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_STREAM);
				break;
			}
		}
	}
}
