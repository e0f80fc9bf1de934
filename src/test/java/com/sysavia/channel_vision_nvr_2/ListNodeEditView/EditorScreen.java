/*
 * Helpers for the device editor tests. started builds ListNodeEditView from the intent the list
 * started, and fill types five entry fields with the address always 127.0.0.1. The dialog helpers
 * rely on Robolectric keeping the latest dialog, so callers pass the dialog they saw last, and the
 * wait skips it.
 */
package com.sysavia.channel_vision_nvr_2.ListNodeEditView;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What a user does in the device editor: opens it from the list, types, presses, reads dialogs. */
public final class EditorScreen {

	private EditorScreen() {
	}

	/** The list's "+" button, or a row's edit button: the editor the list started. */
	public static ListNodeEditView started(ListIPCamView list) {
		return Robolectric.buildActivity(ListNodeEditView.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	public static void fill(ListNodeEditView editor, String name, int port, String account, String password) {
		int[] ids = { R.id.site_setting_name_edit, R.id.site_setting_ip_edit, R.id.site_setting_port_edit,
				R.id.site_setting_account_edit, R.id.site_setting_password_edit };
		// Values line up with ids by index; the port is typed as text.
		String[] values = { name, "127.0.0.1", String.valueOf(port), account, password };
		for (int i = 0; i < ids.length; i++)
			((EditText) editor.findViewById(ids[i])).setText(values[i]);
	}

	/** Waits until a dialog other than the progress dialog is showing and returns it. */
	public static Dialog awaitDialog(final Dialog before) {
		Phone.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Skips the dialog seen before and any progress dialog, so a stale answer or the
			// "Loading" spinner never counts. A null before accepts any first dialog.
			return d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog);
		}, 20000);
		return ShadowDialog.getLatestDialog();
	}

	public static String message(Dialog dialog) {
		// Works only for an AlertDialog; any other dialog fails the cast.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}
}
