/*
 * Writes raw byte chunks to one fixed file on external storage through a single shared instance.
 * create_file opens the stream, write_data appends through a buffer, and close_file flushes and
 * closes both streams.
 */
package com.sysavia.channel_vision_nvr_2;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DebugToLocalFile {

	FileOutputStream file_out;
	BufferedOutputStream buffer_write;

	private static DebugToLocalFile sInstance = null;

	public static DebugToLocalFile getInstance() {
		if (sInstance == null) {
			sInstance = new DebugToLocalFile();
		}
		return sInstance;
	}

	public boolean create_file() {
		boolean b_ret = false;
		try {
			file_out = new FileOutputStream("/sdcard/test.aac");
			buffer_write = new BufferedOutputStream(file_out);
			b_ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			b_ret = false;
		}

		return b_ret;
	}

	public void write_data(byte[] data) {
		try {
			buffer_write.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the flush and both closes finish without an exception; any failure is
	 * printed and yields false.
	 */
	public boolean close_file() {
		boolean b_ret = false;
		try {
			buffer_write.flush();
			buffer_write.close();
            file_out.close();
			b_ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			b_ret = false;
		}
		return b_ret;
	}
}
