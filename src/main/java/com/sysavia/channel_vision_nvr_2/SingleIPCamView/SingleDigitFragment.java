/*
 * Inflates a fixed layout and holds no state or behaviour of its own.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysavia.channel_vision_nvr_2.R;

/**
 * The bar SingleIPCamView shows in PTZ mode instead of the PTZ buttons when the camera has no PTZ.
 */
public class SingleDigitFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here, because the fragment manager adds the view to the container itself.
		return inflater.inflate(R.layout.single_digit_fragment, container, false);
	}
}
