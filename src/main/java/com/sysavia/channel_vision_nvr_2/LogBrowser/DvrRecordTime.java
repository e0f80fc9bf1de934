/*
 * Turns a map of recording settings into a start time, a stop time and a hard disk count. Absent
 * keys keep their zero defaults, and present values are parsed as ints.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import java.util.Hashtable;

public class DvrRecordTime {
	private static final String RECORD_START_TIME = "record_start";
	private static final String RECORD_STOP_TIME = "record_end";
	private static final String RECORD_HARD_DISK = "record_hdd";

	long startTime = 0, stopTime = 0;
	int numberOfHardDisk = 0;

	public DvrRecordTime(Hashtable<String, String> data) {
		if (data.get(RECORD_START_TIME) != null)
			startTime = Integer.parseInt(data.get(RECORD_START_TIME));

		if (data.get(RECORD_STOP_TIME) != null) {
			stopTime = Integer.parseInt(data.get(RECORD_STOP_TIME));
		}

		if (data.get(RECORD_HARD_DISK) != null) {
			// Each set bit of the code counts as one disk, so "5", binary 101, gives a count of 2.
			int i = Integer.parseInt(data.get(RECORD_HARD_DISK));
			numberOfHardDisk = 0;
			// Count the set bits of the hard disk code.
			while (i != 0) {
				if ((i & 1) != 0)
					numberOfHardDisk++;
				i >>= 1;
			}

		}

	}

	public Integer getHardDiskCount() {
		return numberOfHardDisk;
	}

}
