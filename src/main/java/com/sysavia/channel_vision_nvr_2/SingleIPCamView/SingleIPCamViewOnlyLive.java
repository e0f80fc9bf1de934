/*
 * An activity that adds nothing to SherlockActivity.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import com.actionbarsherlock.app.SherlockActivity;

public class SingleIPCamViewOnlyLive extends SherlockActivity {
	
}
