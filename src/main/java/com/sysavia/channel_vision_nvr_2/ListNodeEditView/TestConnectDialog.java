/*
 * Shows a snapshot from one IPCamController in a title-less dialog. The first load starts when the
 * window first gains focus, and the refresh button starts another load through the same AsyncTask.
 * Discard dismisses the dialog.
 */
package com.sysavia.channel_vision_nvr_2.ListNodeEditView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.R;

public class TestConnectDialog extends Dialog {
	
	private Context mContext;
	private IPCamController mIPCam;
	
	private Bitmap mSnapshot;
	private ImageButton mSnapshotRefresh, mSnapshotDiscard;
	private ImageView mSnapshotImage;
	
	/**
	 * Ensures the automatic load happens once; later focus gains, such as returning from another
	 * window, do not reload.
	 */
	private boolean firstTime = true;

	public TestConnectDialog(Context context, IPCamController ipcam) {
		super(context);
		mContext = context;
		mIPCam = ipcam;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.site_test_dialog);
		mSnapshotImage = (ImageView) findViewById(R.id.snapshot_dialog_snapshot);
		mSnapshotRefresh = (ImageButton) findViewById(R.id.snapshot_dialog_refresh);
		mSnapshotDiscard = (ImageButton) findViewById(R.id.snapshot_dialog_discard);
		
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotDiscard.setOnClickListener(leaveDialog);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus && firstTime) {
			firstTime = false;
			new LoadSnapshotAsync().execute();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	// Loads the snapshot off the main thread
	private class LoadSnapshotAsync extends AsyncTask<Void,Void,Bitmap> {
		
		@Override
		protected void onPreExecute() {
			mSnapshotImage.setImageResource(R.drawable.loading);
			// Detaching the refresh listener while a load runs stops a second task from starting;
			// onPostExecute attaches it again.
			mSnapshotRefresh.setOnClickListener(null);
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runs on a background thread because the camera call fetches a fresh image.
			return mIPCam.updateAndGetSnapShot();
		}
		
		@Override
		protected void onPostExecute(Bitmap snapshot) {
			mSnapshotImage.setImageBitmap(snapshot);
			// Keeps the most recent snapshot; the image view already shows it.
			mSnapshot = snapshot;

			mSnapshotRefresh.setOnClickListener(refreshSnapshot);
			super.onPostExecute(snapshot);
		}
	} 
	
	private View.OnClickListener refreshSnapshot = new View.OnClickListener() {
		public void onClick(View view) {
			new LoadSnapshotAsync().execute();
		}
	};
	
	private View.OnClickListener leaveDialog = new View.OnClickListener() {
		public void onClick(View view) {
			dismiss();
		}
	};
}
