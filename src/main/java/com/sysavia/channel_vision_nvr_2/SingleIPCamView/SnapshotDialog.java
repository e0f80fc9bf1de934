/*
 * Shows one still picture from a camera in a dialog and saves it as a JPEG under an editable
 * directory and file name. onCreate binds the views, fills in a default directory and a
 * timestamped name, and connects a media scanner. The first time the window gains focus,
 * LoadSnapshotAsync fetches the picture while the buttons are disabled. In live mode the picture
 * is the live view's last frame. In playback mode it is the constructor's bitmap, and refresh asks
 * the shared static player for a new one, which arrives through ImageCallback. mSnapshot is the
 * state all these paths share: the load task, the playback callback and save each read or replace
 * it.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.ffmpeg.PlaybackImageCallback;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryCallback;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryDialog;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.LiveView.NodeLiveView;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class SnapshotDialog extends Dialog implements PlaybackImageCallback {

	/**
	 * Static, so every dialog instance shares one player. It must be set through
	 * setPlaybackImageRefresh before refresh is pressed in playback mode; otherwise refresh only
	 * logs.
	 */
	private static FfmpegImageViewPlayer mPlayer;

	/**
	 * The picture that is shown and saved. The bitmap constructor sets it, and each load task and
	 * playback callback replaces it.
	 */
	private Bitmap mSnapshot;
	private Context mContext;
	private IPCamController mIPCam;
	private ImageView mSnapshotImage;
	private TextView mSnapshotPath;
	private EditText mSnapshotFilename;
	private ImageButton mSnapshotPathSelect;
	private ImageButton mSnapshotSave;
	private ImageButton mSnapshotRefresh;
	private ImageButton mSnapshotDiscard;

	/**
	 * This is null when the dialog is built from a bitmap. Only loadSnapshot reads it, and only
	 * outside playback mode.
	 */
	private NodeLiveView mIPCamImage;
	private MediaScannerConnection mMSC;
	private Handler mHandler = new Handler();
	/**
	 * Makes sure the picture is loaded on the first focus gain only, not every time focus returns.
	 */
	private boolean firstTime = true;
	private boolean isPlayback = false;

	/**
	 * Starts with a ready bitmap and no live view.
	 */
	public SnapshotDialog(Context context, IPCamController ipcam, Bitmap bitmap,
			boolean fromplayback) {
		super(context);
		mContext = context;
		mIPCam = ipcam;
		mSnapshot = bitmap;
		isPlayback = fromplayback;
	}

	/**
	 * Starts with no bitmap; the live view supplies the picture once the window gains focus.
	 */
	public SnapshotDialog(Context context, IPCamController ipcam,
			NodeLiveView ipcamview, boolean fromplayback) {
		super(context);
		mContext = context;
		mIPCam = ipcam;
		mIPCamImage = ipcamview;
		isPlayback = fromplayback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.snapshot_dialog);

		mSnapshotImage = (ImageView) findViewById(R.id.snapshot_dialog_snapshot);
		mSnapshotFilename = (EditText) findViewById(R.id.snapshot_dialog_filename);
		mSnapshotPath = (TextView) findViewById(R.id.snapshot_dialog_path);
		mSnapshotPathSelect = (ImageButton) findViewById(R.id.snapshot_dialog_path_select);
		mSnapshotSave = (ImageButton) findViewById(R.id.snapshot_dialog_save);
		mSnapshotRefresh = (ImageButton) findViewById(R.id.snapshot_dialog_refresh);
		mSnapshotDiscard = (ImageButton) findViewById(R.id.snapshot_dialog_discard);

		mSnapshotPathSelect.setOnClickListener(LookUpPath);

		String snapshotPath = IPCamApplication.SNAPSHOT_PATH_DEFAULT;
		String outputFilename;
		Date dt = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// The name is the site name or "PlayBackSnapshot", then an underscore, the time formatted
		// as yyyyMMdd_HHmmss, and ".jpg".
		if (mIPCam != null) {
			outputFilename = mIPCam.getSite().getName() + "_" + sdf.format(dt)
					+ ".jpg";
		} else {
			outputFilename = "PlayBackSnapshot_" + sdf.format(dt) + ".jpg";
		}

		// Connect to media scanner so that the snapshot can be immediately
		// visible after saving
		mMSC = new MediaScannerConnection(mContext, null);
		mMSC.connect();

		mSnapshotPath.setText(snapshotPath);
		mSnapshotFilename.setText(outputFilename);

		mSnapshotSave.setOnClickListener(saveSnapshot);
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotDiscard.setOnClickListener(leaveDialog);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Later focus changes leave the current picture as is; only refresh reloads it.
		if (hasFocus && firstTime) {
			firstTime = false;
			(new LoadSnapshotAsync(mSnapshot)).execute();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public static void setPlaybackImageRefresh(FfmpegImageViewPlayer player) {
		mPlayer = player;
	}

	public void getPlaybackImage() {

		// Each call starts a new thread so the player's work stays off the UI thread; the result
		// comes back through ImageCallback.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mPlayer.GetPlaybackImage(SnapshotDialog.this);
			}

		}).start();
	}

	private View.OnClickListener saveSnapshot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String path = mSnapshotPath.getText().toString();
			String filename = mSnapshotFilename.getText().toString();
			// The directory and name are joined with one slash, so "dir" and "a.jpg" give
			// "dir/a.jpg".
			String fullPath = path + "/" + filename;
			String message;
			try {
				// No live frame has arrived yet: nothing to write.
				if (mSnapshot == null)
					throw new IOException("no snapshot");
				FileOutputStream fos = new FileOutputStream(fullPath);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				try {
					// Writes a JPEG at quality 80. The finally block closes the buffered stream,
					// and with it the file stream, even if compress throws.
					mSnapshot.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
				} finally {
					bos.close();
				}
				message = mContext.getString(R.string.snapshot_saved_in) + " "
						+ fullPath;
				// Only on success is the file scanned and the dialog dismissed. On failure the
				// dialog stays open so the path can be changed, and a toast is shown either way.
				mMSC.scanFile(fullPath, null);
				SnapshotDialog.this.dismiss();
			} catch (FileNotFoundException e) {
				message = mContext.getString(R.string.snapshot_save_error)
						+ ", " + mContext.getString(R.string.please_check_path);
				e.printStackTrace();
			} catch (IOException e) {
				message = mContext.getString(R.string.snapshot_save_error)
						+ ", " + mContext.getString(R.string.io_error);
				e.printStackTrace();
			}
			Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
			toast.show();
		}
	};

	private View.OnClickListener refreshSnapshot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// In playback the new picture comes from the static player; in live mode the load task
			// pulls a fresh frame.
			if (isPlayback) {
				if (mPlayer != null)
					getPlaybackImage();
				else
					Log.d("Test-PlaybackView", "mPlayer = null !!!");
			} else
				(new LoadSnapshotAsync(mSnapshot)).execute();
		}
	};

	private View.OnClickListener leaveDialog = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SnapshotDialog.this.dismiss();
		}

	};

	private View.OnClickListener LookUpPath = new View.OnClickListener() {
		public void onClick(View v) {
			// The picker opens at the path currently shown, and ModifyCurrentPath writes the
			// chosen directory back into that text.
			new PickDirectoryDialog(mContext, mSnapshotPath.getText()
					.toString(), ModifyCurrentPath).show();
		}
	};

	private PickDirectoryCallback ModifyCurrentPath = new PickDirectoryCallback() {
		@Override
		public void onSelected(File pathSelected) {
			mSnapshotPath.setText(pathSelected.getAbsolutePath());
		}
	};

	private class LoadSnapshotAsync extends AsyncTask<Void, Void, Bitmap> {
		Bitmap snapshot;

		public LoadSnapshotAsync(Bitmap mSnapshot) {
			// doInBackground overwrites this value, so the bitmap passed here is never shown.
			snapshot = mSnapshot;
		}

		@Override
		protected void onPreExecute() {
			mSnapshotImage.setImageResource(R.drawable.loading);
			deactivateButtons();
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Playback mode keeps the current bitmap, while live mode reads the latest frame.
			if (isPlayback)
				snapshot = mSnapshot;
			else
				snapshot = loadSnapshot();
			return snapshot;
		}

		@Override
		protected void onPostExecute(Bitmap snapshot) {
			mSnapshotImage.setImageBitmap(snapshot);
			// Saves the result back so that save writes exactly what is shown. The result may be
			// null if no frame exists yet.
			mSnapshot = snapshot;
			activateButtons();
			super.onPostExecute(snapshot);
		}
	}

	/**
	 * The picture shown outside playback mode, read off the UI thread: the live view's last frame.
	 */
	protected Bitmap loadSnapshot() {
		return mIPCamImage.getImage();
	}

	private void activateButtons() {
		mSnapshotSave.setOnClickListener(saveSnapshot);
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotPathSelect.setOnClickListener(LookUpPath);
	}

	private void deactivateButtons() {
		// Discard is left active, so the dialog can still be closed while loading.
		mSnapshotSave.setOnClickListener(null);
		mSnapshotRefresh.setOnClickListener(null);
		mSnapshotPathSelect.setOnClickListener(null);
	}

	/**
	 * This may run on the worker thread started by getPlaybackImage. The view update is posted to
	 * mHandler, which belongs to the thread that built the dialog.
	 */
	@Override
	public void ImageCallback(Bitmap image) {
		mSnapshot = image;
		mHandler.post(setPlaybackImage);
	}

	private Runnable setPlaybackImage = new Runnable() {
		@Override
		public void run() {
			// Reads mSnapshot when it runs, so after quick repeated callbacks the newest image is
			// shown.
			mSnapshotImage.setImageBitmap(mSnapshot);
		}
	};
}
