// Stand-in for the Dropbox Core SDK v2 client DbxClientV2 (com.dropbox.core.v2.DbxClientV2) under its obfuscated
// name com.dropbox.core.e.a_2, with its files routes (a()) and users routes (b()), whose types the app never names.
// No Dropbox server can be reached, so the account is a local folder: system property "easybackup.dropbox.dir",
// default <java.io.tmpdir>/easybackup-dropbox. Dropbox paths ("/a/b.zip"; "" or "/" is the root) are taken
// relative to it. Uploads replace a file of the same path and make missing parent folders.
// Sign-in is a plain stand-in of this file's own (signIn, no member of the SDK): it makes the folder when
// missing and, once it is there, hands out a new random token (null when the folder cannot be had).
// The client takes any non-empty token; with a null or empty one every request throws an IOException.
package com.dropbox.core.e;

import com.dropbox.core.e.f.l;
import com.dropbox.core.e.f.u;
import com.dropbox.core.e.f.y;
import com.dropbox.core.e.j.h;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class a_2 {

	private final String accessToken;

	public a_2(com.dropbox.core.j config, String accessToken) {
		this.accessToken = accessToken;
	}

	// The stand-in sign-in: a new token while the account folder is there.
	public static String signIn(com.dropbox.core.j config) {
		File folder = folder();
		folder.mkdirs();
		return folder.isDirectory() ? UUID.randomUUID().toString() : null;
	}

	// files routes
	public Files a() {
		return new Files();
	}

	// users routes
	public Users b() {
		return new Users();
	}

	private static File folder() {
		return new File(System.getProperty("easybackup.dropbox.dir",
				new File(System.getProperty("java.io.tmpdir"), "easybackup-dropbox").getPath())).getAbsoluteFile();
	}

	private File root() throws IOException {
		// A missing token fails with a plain IOException at each request; the SDK throws
		// DbxException subclasses such as InvalidAccessTokenException.
		if (accessToken == null || accessToken.length() == 0)
			throw new IOException("No access token");
		return folder();
	}

	// "/a/b" for "a/b", "/a/b/" or "/a//b"; "" for the root
	private static String normalize(String path) throws IOException {
		if (path == null)
			throw new IOException("No path");
		StringBuilder normal = new StringBuilder();
		// Accepts paths without the leading slash, which the Dropbox API rejects.
		for (String part : path.split("/")) {
			if (part.equals(".") || part.equals(".."))
				throw new IOException("Malformed path: " + path);
			if (part.length() > 0)
				normal.append('/').append(part);
		}
		return normal.toString();
	}

	private static y metadata(File file, String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (file.isDirectory())
			return new y(name, path);
		return new l(name, path, new Date(file.lastModified()), file.length());
	}

	private static void list(File folder, String path, boolean recursive, List<y> entries) {
		String[] names = folder.list();
		if (names == null)
			return;
		Arrays.sort(names);
		for (String name : names) {
			File file = new File(folder, name);
			entries.add(metadata(file, path + "/" + name));
			if (recursive && file.isDirectory())
				list(file, path + "/" + name, true, entries);
		}
	}

	private static long used(File file) {
		File[] children = file.listFiles();
		if (children == null)
			return file.isFile() ? file.length() : 0;
		long used = 0;
		for (File child : children)
			used += used(child);
		return used;
	}

	private static void delete(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		if (!file.delete())
			throw new IOException("Cannot delete " + file);
	}

	public class Files {

		// listFolder builder
		public ListFolder d(String path) {
			return new ListFolder(path);
		}

		// getMetadata
		public GetMetadata b(String path) {
			return new GetMetadata(path);
		}

		// download
		public Download c(String path) {
			return new Download(path);
		}

		// upload
		public Upload e(String path) {
			return new Upload(path);
		}

		// delete: a file, or a folder with all it holds
		public void a(String path) throws IOException {
			String normal = normalize(path);
			File file = new File(root(), normal);
			if (normal.length() == 0 || !file.exists())
				throw new FileNotFoundException("Not found: " + path);
			delete(file);
		}
	}

	public class ListFolder {

		private final String path;
		private boolean recursive;

		ListFolder(String path) {
			this.path = path;
		}

		// recursive
		public ListFolder b(Boolean recursive) {
			this.recursive = recursive != null && recursive.booleanValue();
			return this;
		}

		// include media info: the local folder has none
		public ListFolder a(Boolean includeMediaInfo) {
			return this;
		}

		// start
		public u a() throws IOException {
			String normal = normalize(path);
			File folder = new File(root(), normal);
			if (!folder.isDirectory())
				throw new FileNotFoundException("Not a folder: " + path);
			List<y> entries = new ArrayList<y>();
			list(folder, normal, recursive, entries);
			// Returns every entry in one result; the SDK pages results and gives a cursor for
			// more.
			return new u(entries);
		}
	}

	public class GetMetadata {

		private final String path;

		GetMetadata(String path) {
			this.path = path;
		}

		// start
		public y a() throws IOException {
			String normal = normalize(path);
			File file = new File(root(), normal);
			// The root "" gives folder metadata here, while the Dropbox API does not support
			// metadata for the root.
			if (!file.exists())
				throw new FileNotFoundException("Not found: " + path);
			return metadata(file, normal);
		}
	}

	public class Download {

		private final String path;

		Download(String path) {
			this.path = path;
		}

		// download to out
		public l a(OutputStream out) throws IOException {
			String normal = normalize(path);
			File file = new File(root(), normal);
			if (!file.isFile())
				throw new FileNotFoundException("Not a file: " + path);
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			return (l) metadata(file, normal);
		}
	}

	public class Upload {

		private final String path;

		Upload(String path) {
			this.path = path;
		}

		// upload from in
		public l a(InputStream in) throws IOException {
			String normal = normalize(path);
			File file = new File(root(), normal);
			if (normal.length() == 0 || file.isDirectory())
				throw new IOException("Is a folder: " + path);
			File parent = file.getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs())
				throw new IOException("Cannot make folder " + parent);
			boolean done = false;
			// An existing file is replaced as if in overwrite mode; the SDK's default add mode
			// fails with a conflict instead.
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
				done = true;
			} finally {
				out.close();
				if (!done)
					file.delete();
			}
			return (l) metadata(file, normal);
		}
	}

	public class Users {

		// space usage: the bytes under the folder, of the total of the disk that holds it
		public h b() throws IOException {
			File root = root();
			File disk = root;
			while (disk != null && !disk.exists())
				disk = disk.getParentFile();
			// Counts only this folder's bytes and the disk's total, where the SDK reports the
			// account's allocation.
			return new h(used(root), disk != null ? disk.getTotalSpace() : 0);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}
}
