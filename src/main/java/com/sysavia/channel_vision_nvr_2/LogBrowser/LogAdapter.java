/*
 * Supplies a list view with rows parsed from a string list, as either date rows or log-file rows,
 * and shows one loading row while no list is set. Callers pick a mode with setDateMode or
 * setListMode, which clears the list, then pass data to setList. Rows appear in reverse list
 * order.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.R;

import java.util.ArrayList;

public class LogAdapter extends BaseAdapter {
	private enum LogMode {
		Date, List,
	};

	private ArrayList<String> mLogList;
	private LogMode mMode;

	/**
	 * Switching mode drops the current list, so setList must follow the mode change or the adapter
	 * keeps showing the loading row.
	 */
	public void setDateMode() {
		mLogList = null;
		mMode = LogMode.Date;

	}

	public void setListMode() {
		mLogList = null;
		mMode = LogMode.List;

	}

	public void setList(ArrayList<String> data) {
		mLogList = data;

	}

	@Override
	public int getCount() {
		// While the list is null, one row is reported so the loading item fills the view. An empty
		// list gives no rows.
		return (mLogList == null ? 1 : mLogList.size());
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is inflated on every call, and convertView is not reused.
		View logItem = null;

		if (mLogList == null) {
			// Log list is not ready. Display loading item.
			logItem = generateLoadingItem();

		} else {

			// Log list is ready.
			position = mLogList.size() - 1 - position;

			// The position was reversed above, so with five entries row 0 reads index 4 and row 4
			// reads index 0.
			if (mMode == LogMode.Date) {
				logItem = generateDateItem(position);

			} else if (mMode == LogMode.List) {
				logItem = generateLogItem(position);

			} else {
				LogUtil.e("Undefined Mode: " + mMode.toString());

			}
		}

		return logItem;

	}

	private View generateLoadingItem() {
		LayoutInflater factory = LayoutInflater.from(IPCamApplication
				.getInstance());
		return factory.inflate(R.layout.list_loading_item, null);

	}

	private View generateDateItem(int position) {
		String item = mLogList.get(position);
		// Entries must begin with eight digits in year, month, day order, and a yyyyMMdd prefix is
		// shown as yyyy-MM-dd.
		String year = item.substring(0, 4), month = item.substring(4, 6), date = item
				.substring(6, 8);

		LayoutInflater factory = LayoutInflater.from(IPCamApplication
				.getInstance());
		final View view = factory.inflate(R.layout.log_browser_date_item, null);

		TextView logContent = (TextView) view.findViewById(R.id.log_content);
		logContent.setText(year + "-" + month + "-" + date);

		return view;

	}

	private View generateLogItem(int position) {
		LayoutInflater factory = LayoutInflater.from(IPCamApplication
				.getInstance());
		final View view = factory.inflate(R.layout.log_browser_log_item, null);

		TextView logTimeText = (TextView) view.findViewById(R.id.log_time), logTypeText = (TextView) view
				.findViewById(R.id.log_type), logExtText = (TextView) view
				.findViewById(R.id.log_ext);

		String item = mLogList.get(position);

		// Only the part after the last slash is parsed. A string with no slash is kept whole,
		// because lastIndexOf returns -1.
		item = item.substring(item.lastIndexOf('/') + 1, item.length());

		String scheduleTag = null;
		// Characters 2 to 7 are checked for the schedule tag. Names shorter than eight characters
		// skip the check.
		if (item.length() >= 8) {
			scheduleTag = item.substring(2, 8);
		}

		String hour, min, sec, logType, ext;
		// A schedule snapshot name is shown unchanged as the time text.
		if (scheduleTag != null && scheduleTag.equals("oclock")) {// Schedule Snapshot
			logType = item.substring(6, 7);
			// ext takes the tag "oclock", which selects the schedule snapshot label further down.
			ext = item.substring(2, 8);
			logTimeText.setText(item);

		} else {
			// Other names start with HHMMSS and then a type letter, so "123045C.jpg" shows
			// 12:30:45, type C and extension jpg.
			hour = item.substring(0, 2);
			min = item.substring(2, 4);
			sec = item.substring(4, 6);
			logType = item.substring(6, 7);
			ext = item.substring(item.lastIndexOf('.') + 1, item.length());
			logTimeText.setText(hour + ":" + min + ":" + sec);

		}

		String logTypeInformation = null;
		// An unlisted letter is only logged, and the type text is then set to null.
		switch (logType) {
		case ("C"):
			logTypeInformation = IPCamApplication.getInstance().getString(R.string.log_type_c);
			break;

		case ("D"):
			logTypeInformation = IPCamApplication.getInstance().getString(R.string.log_type_d);
			break;

		case ("a"):
			logTypeInformation = IPCamApplication.getInstance().getString(R.string.log_type_a);
			break;

		case ("f"):
			logTypeInformation = IPCamApplication.getInstance().getString(R.string.log_type_f);
			break;

		case ("n"):
			logTypeInformation = IPCamApplication.getInstance().getString(R.string.log_type_n);
			break;

		default:
			LogUtil.e("Undefined Log Type: " + logType);

		}

		logTypeText.setText(logTypeInformation);

		String logExtInformation;
		if (ext.equals("jpg")) {
			logExtInformation = IPCamApplication.getInstance().getString(R.string.log_ext_jpg);

		} else if (ext.equals("avi") || ext.equals("mp4")) {
			logExtInformation = IPCamApplication.getInstance().getString(R.string.log_ext_avi);

		} else if (ext.equals("oclock")) {
			logExtInformation = IPCamApplication.getInstance().getString(R.string.log_ext_schedule_snapshot);

		} else {
			logExtInformation = IPCamApplication.getInstance().getString(R.string.log_ext_none);

		}

		logExtText.setText(logExtInformation);

		return view;

	}

}
