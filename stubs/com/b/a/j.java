// Stand-in for the Box Java SDK BoxItem (com.box.sdk.BoxItem) under its obfuscated name com.b.a.j: the base of
// BoxFile (h) and BoxFolder (i) on the local Box folder (see b), and its Info (j.a_2: name and id).
package com.b.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public abstract class j {

	final b api;
	final String id;

	j(b api, String id) {
		this.api = api;
		this.id = id;
	}

	// the item's path relative to the Box folder, "" for the folder itself
	String path() {
		if (id == null)
			throw new IllegalArgumentException("No id");
		if (id.equals("0"))
			return "";
		try {
			String path = URLDecoder.decode(id, "UTF-8");
			for (String part : path.split("/", -1))
				if (part.length() == 0 || part.equals(".") || part.equals(".."))
					throw new IllegalArgumentException("No item " + id);
			return path;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	File file() {
		return new File(api.root(), path());
	}

	static String id(String path) {
		try {
			// Ids are URL-encoded paths, where Box gives numeric ids.
			return path.length() == 0 ? "0" : URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String name(String name) {
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0)
			throw new IllegalArgumentException("Bad name: " + name);
		return name;
	}

	static void copy(InputStream in, OutputStream out, long total, x listener) throws IOException {
		byte[] buffer = new byte[8192];
		long done = 0;
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			done += count;
			if (listener != null)
				listener.a(done, total);
		}
	}

	public static class a_2 {

		private final String name;
		private final String id;

		a_2(String name, String id) {
			this.name = name;
			this.id = id;
		}

		// name
		public String a() {
			return name;
		}

		// id
		public String c() {
			return id;
		}
	}
}
