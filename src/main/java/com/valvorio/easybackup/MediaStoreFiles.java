/*
 * Deletes and creates files through the media content provider rather than with plain file calls.
 * It acts on the provider row whose data column holds the file's absolute path in the external
 * files table. Both methods report the outcome through their return value rather than by throwing:
 * deleteFile returns whether the file is gone, and createOutputStream returns null when no stream
 * could be opened.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

@SuppressLint("NewApi")
public class MediaStoreFiles {
	private ContentResolver resolver;
	private Uri filesUri;
	private Uri imagesUri;

	public MediaStoreFiles(ContentResolver resolver) {
		this.resolver = resolver;
		filesUri = MediaStore.Files.getContentUri("external");
		imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	public boolean deleteFile(File file) {
		boolean result = false;
		try {
			boolean exist = file.exists();
			if (!exist)
				result = true;
			else if (exist) {
				if (file.isDirectory()) {
					String[] children = file.list();
					// A directory that still has entries is refused at once, while an empty one
					// goes on to deletion like a file.
					if (children != null && children.length > 0) {
						return false;
					}
				}
				String path = file.getAbsolutePath();
				String where = MediaStore.MediaColumns.DATA + "=?";
				String[] selectionArgs = new String[] { path };
				resolver.delete(filesUri, where, selectionArgs);
				if (file.exists()) {
					// Registering the path as an image lets the media store remove it
					final ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, path);
					resolver.insert(imagesUri, values);
					resolver.delete(filesUri, where, selectionArgs);
				}
				// Success is judged by whether the file is still on disk, not by how many rows the
				// delete calls removed.
				if (!file.exists())
					result = true;
			}
		} catch (Exception e) {
			try {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				// The printed trace begins with the exception's class name, so only a
				// SecurityException yields false, and any other exception yields true.
				if (sw.toString().startsWith("java.lang.SecurityException")) {
					result = false;
				} else {
					result = true;
				}
			} catch (Exception e1) {
			}
		}

		return result;
	}

	public OutputStream createOutputStream(File file) {
		OutputStream out = null;
		try {
			// True unless the path exists as a directory, so a missing path counts as a file and
			// gets a new entry.
			boolean isFile = file.exists() && file.isDirectory() ? false : true;
			if (isFile) {
				String path = file.getAbsolutePath();
				String where = MediaStore.MediaColumns.DATA + "=?";
				String[] selectionArgs = new String[] { path };
				// Any row already registered for the path is removed first, so the insert below
				// creates a fresh one.
				resolver.delete(filesUri, where, selectionArgs);
				final ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, path);
				Uri u = resolver.insert(filesUri, values);
				if (u != null) {
					out = resolver.openOutputStream(u);
				}
			}
		} catch (Exception e) {
			try {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				if (sw.toString().startsWith("java.lang.SecurityException")) {
				} else {
				}
			} catch (Exception e1) {
			}
		}

		return out;
	}
}
