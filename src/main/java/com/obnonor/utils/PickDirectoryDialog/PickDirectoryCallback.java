/*
 * Hands the directory the user picked back to the code that opened the picker.
 */
package com.obnonor.utils.PickDirectoryDialog;

import java.io.File;

public interface PickDirectoryCallback {
	public void onSelected(File path);
}
