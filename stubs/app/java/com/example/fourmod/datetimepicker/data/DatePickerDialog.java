/*
 * Stand-in for the date picker dialog of the open-source DateTimePicker library (its served
 * packages have other names): only the members the app calls, showing the platform's own
 * android.app.DatePickerDialog.
 */
package com.example.fourmod.datetimepicker.data;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

	public interface OnDateSetListener {
		/**
		 * month is zero-based, like Calendar.MONTH.
		 */
		void onDateSet(DatePickerDialog dialog, int year, int month, int day);
	}

	private OnDateSetListener mListener;
	private int mYear, mMonth, mDay;
	private int mMinYear = 1900, mMaxYear = 2100;

	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.mListener = listener;
		dialog.mYear = year;
		dialog.mMonth = month;
		dialog.mDay = day;
		return dialog;
	}

	public void setYearRange(int minYear, int maxYear) {
		mMinYear = minYear;
		mMaxYear = maxYear;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
		Calendar range = Calendar.getInstance();
		range.set(mMinYear, Calendar.JANUARY, 1, 0, 0, 0);
		dialog.getDatePicker().setMinDate(range.getTimeInMillis());
		range.set(mMaxYear, Calendar.DECEMBER, 31, 23, 59, 59);
		dialog.getDatePicker().setMaxDate(range.getTimeInMillis());
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		mListener.onDateSet(this, year, month, day);
	}
}
