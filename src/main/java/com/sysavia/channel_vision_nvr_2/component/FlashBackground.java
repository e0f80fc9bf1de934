/*
 * Touch listener that paints a view blue on press and transparent on release; returning false
 * leaves the touch to the view's own handling, such as clicks.
 */
package com.sysavia.channel_vision_nvr_2.component;

import android.view.MotionEvent;
import android.view.View;

import com.sysavia.channel_vision_nvr_2.R;

public class FlashBackground implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			v.setBackgroundResource(R.color.lyric_blue);
			break;
		}
		case MotionEvent.ACTION_UP: {
			v.setBackgroundResource(R.drawable.transparent);
			break;
		}
		default:
			break;
		}
		return false;
	}
}
