// Stand-in for the Box Java SDK BoxFolder (com.box.sdk.BoxFolder) under its obfuscated name com.b.a.i, on the
// local Box folder (see b): iterating lists the folder's items (folders as i.a_2, files as h.a_2), a(name)
// creates a subfolder, a(in, name[, size, listener]) uploads a file into it, replacing one of the same name.
// Failures throw unchecked exceptions, as the SDK's do.
package com.b.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class i extends j implements Iterable<j.a_2> {

	public i(b api, String folderId) {
		super(api, folderId);
	}

	public Iterator<j.a_2> iterator() {
		File folder = file();
		String[] names = folder.list();
		if (names == null)
			throw new IllegalStateException("No folder " + id);
		Arrays.sort(names);
		List<j.a_2> items = new ArrayList<j.a_2>();
		for (String name : names) {
			String itemId = id(child(name));
			items.add(new File(folder, name).isDirectory() ? new a_2(name, itemId) : new h.a_2(name, itemId));
		}
		return items.iterator();
	}

	// createFolder
	public a_2 a(String name) {
		File folder = folder();
		if (!new File(folder, name(name)).mkdir())
			throw new IllegalStateException("Cannot create folder " + name);
		return new a_2(name, id(child(name)));
	}

	// uploadFile
	public h.a_2 a(InputStream in, String fileName) {
		return a(in, fileName, -1, null);
	}

	// uploadFile with progress
	public h.a_2 a(InputStream in, String fileName, long fileSize, x listener) {
		// An existing file of that name is overwritten; Box itself refuses such an upload with a
		// name conflict.
		File file = new File(folder(), name(fileName));
		if (file.isDirectory())
			throw new IllegalStateException("A folder is named " + fileName);
		boolean done = false;
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out, fileSize, listener);
				done = true;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Upload failed: " + fileName, e);
		} finally {
			if (!done)
				file.delete();
		}
		return new h.a_2(fileName, id(child(fileName)));
	}

	private File folder() {
		File folder = file();
		if (!folder.isDirectory())
			throw new IllegalStateException("No folder " + id);
		return folder;
	}

	private String child(String name) {
		String path = path();
		return path.length() == 0 ? name : path + "/" + name;
	}

	public static class a_2 extends j.a_2 {

		a_2(String name, String id) {
			super(name, id);
		}
	}
}
