/*
 * Answers the HandlerWithLoading callbacks by posting dialog work to this handler's thread, so
 * callers on other threads can start them. A single progress dialog is kept in a field between the
 * start and completion calls.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sysavia.channel_vision_nvr_2.R;

public class HuntHandler extends HandlerWithLoading {
	private Context mContext;
	private ProgressDialog mProgressDialog;

	public HuntHandler(Context ctx) {
		mContext = ctx;
		mProgressDialog = null;

	}

	public void onLoadStart() {
		post(new Runnable() {

			@Override
			public void run() {
				String title = "", message = mContext
						.getString(R.string.loading);

				// The dialog is indeterminate and not cancelable, with an empty title and the
				// loading string as its message.
				mProgressDialog = ProgressDialog.show(mContext, title, message,
						true, false);

			}
		});

	}

	/**
	 * This must follow onLoadStart, because the posted task dismisses the dialog saved there, and
	 * the field is null before any start.
	 */
	public void onLoadComplete() {
		post(new Runnable() {

			@Override
			public void run() {
				mProgressDialog.dismiss();

			}
		});

	}

	public void onAlert(final String title, final String message) {
		post(new Runnable() {

			@Override
			public void run() {
				generateAlertDialog(title, message).show();

			}
		});

	}

	/**
	 * The dialog's only button, OK, just closes it.
	 */
	private AlertDialog generateAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String positiveButtonText = mContext.getString(R.string.dialog_ok);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveButtonText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		return builder.create();

	}
}
