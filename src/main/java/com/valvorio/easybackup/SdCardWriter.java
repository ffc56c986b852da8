/*
 * Ensures a folder exists by writing a placeholder inside it through MediaStoreFiles and removing
 * it again, then reports from the file system whether the folder is now there.
 */
package com.valvorio.easybackup;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;

/**
 * Creates a folder on the removable card on Android 4.4, where File.mkdirs() is refused. A
 * placeholder file is created inside the folder through the media store, which makes the
 * folders on its path, and is then removed again.
 */
public class SdCardWriter {
	private Context context;
	private File dir;

	public SdCardWriter(Context context, File dir) {
		this.context = context;
		this.dir = dir;
	}

	/**
	 * Returns true when the folder exists afterwards.
	 */
	public boolean createFolder() {
		if (dir.isDirectory()) {
			return true;
		}
		MediaStoreFiles files = new MediaStoreFiles(context.getContentResolver());
		File placeholder = new File(dir, ".easybackup_tmp");
		OutputStream out = files.createOutputStream(placeholder);
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		// The delete is tried even when no stream was made, and the result is read from disk
		// rather than taken from either call.
		files.deleteFile(placeholder);
		return dir.isDirectory();
	}
}
