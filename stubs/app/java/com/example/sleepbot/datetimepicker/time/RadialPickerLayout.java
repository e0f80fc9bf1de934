/*
 * Stand-in for the time picker view of the open-source DateTimePicker library (its served
 * packages have other names): the platform's own TimePicker, shown by TimePickerDialog and handed
 * to OnTimeSetListener.onTimeSet.
 */
package com.example.sleepbot.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {

	public RadialPickerLayout(Context context) {
		super(context);
	}
}
