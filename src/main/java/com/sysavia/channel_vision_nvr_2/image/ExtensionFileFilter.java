/*
 * Filters a directory listing by file name suffix.
 */
package com.sysavia.channel_vision_nvr_2.image;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end in "." plus the given extension, e.g. "jpg" accepts "a.jpg".
 */
public class ExtensionFileFilter implements FilenameFilter {
	private String mExtension;

	public ExtensionFileFilter(String ext) {
		mExtension = "." + ext;
	}

	@Override
	public boolean accept(File dir, String name) {
		// The match is case-sensitive, so "jpg" rejects "a.JPG".
		return name.endsWith(mExtension);
	}
}
