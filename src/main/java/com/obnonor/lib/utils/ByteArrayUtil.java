package com.obnonor.lib.utils;

public class ByteArrayUtil {

	/**
	 * Index of the first complete occurrence of pattern in data, or -1. A match cut off by the end
	 * of data does not count.
	 */
	public static int search(byte[] data, byte[] pattern) {
		for (int i = 0; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
