/*
 * Shows and saves a snapshot of one DVR channel through SnapshotDialog's loading path. The base
 * dialog is built in its live mode, so every load and refresh comes to loadSnapshot. In playback
 * mode the first load returns the frame handed in, and each later load takes the player's current
 * frame. In live mode the filename field is filled with the site name, the 1-based channel and the
 * time.
 */
package com.sysavia.channel_vision_nvr_2.SingleDvrView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;

import com.obnonor.lib.utils.ImageUtil;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrPlaybackView;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SnapshotDialog;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * SnapshotDialog for one DVR channel. Live, the picture is the DVR's own snapshot of the channel;
 * from playback it is the frame handed in, and refresh takes the player's latest frame.
 */
public class DvrSnapshotDialog extends SnapshotDialog {

	private DvrController mDvr;
	private int mChannel;
	private Bitmap mPlaybackImage;
	private boolean isPlayback;

	/**
	 * The base dialog runs in its live mode, so every load and refresh comes to loadSnapshot.
	 */
	public DvrSnapshotDialog(Context context, DvrController dvr, int channel, Bitmap bitmap,
			boolean fromplayback) {
		// No camera is passed to the base dialog; loading goes through loadSnapshot.
		super(context, null, bitmap, false);
		mDvr = dvr;
		mChannel = channel;
		mPlaybackImage = bitmap;
		isPlayback = fromplayback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isPlayback) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			((EditText) findViewById(R.id.snapshot_dialog_filename)).setText(mDvr.getSite().getName()
					+ "_CH" + (mChannel + 1) + "_" + sdf.format(new Date(System.currentTimeMillis())) + ".jpg");
		}
	}

	/**
	 * Live: GET /GetJPG.cgi?CH=<channel+1>. Playback: the frame handed in the first time, then
	 * DvrPlaybackView's last frame.
	 */
	@Override
	protected Bitmap loadSnapshot() {
		if (isPlayback) {
			Bitmap snapshot = (mPlaybackImage != null) ? mPlaybackImage : DvrPlaybackView.getPlaybackSnapshot();
			// Cleared after the first use, so a refresh takes DvrPlaybackView's latest frame
			// instead.
			mPlaybackImage = null;
			return snapshot;
		}
		// A size of 0 keeps the picture's own size.
		return ImageUtil.ResizeBitmap(mDvr.getSite().getDvrSnapshotApi(mChannel), 0, 0, true);
	}
}
