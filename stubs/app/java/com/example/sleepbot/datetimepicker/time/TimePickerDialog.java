/*
 * Stand-in for the time picker dialog of the open-source DateTimePicker library (its served
 * packages have other names): only the members the app calls, showing the platform's own
 * TimePicker (as RadialPickerLayout) in a dialog.
 */
package com.example.sleepbot.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TimePickerDialog extends DialogFragment {

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	private OnTimeSetListener mListener;
	private int mHourOfDay, mMinute;
	private boolean mIs24HourMode;

	public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
		TimePickerDialog dialog = new TimePickerDialog();
		dialog.mListener = listener;
		dialog.mHourOfDay = hourOfDay;
		dialog.mMinute = minute;
		dialog.mIs24HourMode = is24HourMode;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final RadialPickerLayout picker = new RadialPickerLayout(getActivity());
		picker.setIs24HourView(mIs24HourMode);
		picker.setCurrentHour(mHourOfDay);
		picker.setCurrentMinute(mMinute);
		return new AlertDialog.Builder(getActivity())
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute());
					}
				})
				.create();
	}
}
