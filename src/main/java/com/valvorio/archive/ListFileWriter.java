/*
 * Builds a zip from a list of paths and unpacks such a zip into a folder, both through the
 * com.valvorio.zip streams. write turns each listed path into an entry name relative to a base
 * folder, and addFile recurses through folders with '/' as the separator. extractTo reads the
 * entries one at a time and writes each one under the destination folder. copy moves the bytes for
 * both directions and never closes either stream, so each caller closes what it opened in a
 * finally block.
 */
package com.valvorio.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import com.valvorio.zip.ZipEntry;
import com.valvorio.zip.ZipFileStream;
import com.valvorio.zip.ZipReader;

/**
 * Zips a list of files and folders into one archive, and unpacks such an archive again.
 */
public class ListFileWriter {

	/**
	 * Writes every listed file, and each listed folder with all it contains, into zipPath. Entry
	 * names are relative to parentDir when the path lies under it, otherwise to the listed
	 * item's own parent, so a listed folder keeps its name as the top of its entries.
	 */
	public static void write(ArrayList<String> paths, String zipPath, String parentDir) throws IOException {
		// The trailing separator stops a sibling such as /sd/backup2 from matching a base of
		// /sd/backup. With parentDir /sd/backup, the path /sd/backup/sms/a.xml becomes sms/a.xml,
		// while /tmp/b.xml falls back to b.xml.
		String root = parentDir == null ? null : new File(parentDir).getAbsolutePath() + File.separator;
		ZipFileStream out = new ZipFileStream(new FileOutputStream(zipPath));
		try {
			for (String path : paths) {
				File file = new File(path);
				if (!file.exists()) {
					continue;
				}
				String abs = file.getAbsolutePath();
				String name;
				if (root != null && abs.startsWith(root)) {
					name = abs.substring(root.length());
				} else {
					name = file.getName();
				}
				addFile(out, file, name, new File(zipPath).getAbsoluteFile());
			}
		} finally {
			out.close();
		}
	}

	private static void addFile(ZipFileStream out, File file, String name, File zipFile) throws IOException {
		// Comparing against the archive's own path keeps the zip out of itself when it is being
		// written inside a listed folder.
		if (file.getAbsoluteFile().equals(zipFile)) {
			return;
		}
		name = name.replace(File.separatorChar, '/');
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addFile(out, child, name + "/" + child.getName(), zipFile);
				}
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	/**
	 * Unpacks zipPath into destDir, creating folders as needed. Entries that would land outside
	 * destDir are skipped.
	 */
	public static void extractTo(String zipPath, String destDir) throws IOException {
		File dest = new File(destDir).getCanonicalFile();
		ZipReader in = new ZipReader(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dest, entry.getName()).getCanonicalFile();
				// Canonical paths resolve any .. in an entry name, so an entry like ../x lands
				// outside dest and is skipped. Requiring dest plus a separator also skips an entry
				// that resolves to dest itself.
				if (!target.getPath().startsWith(dest.getPath() + File.separator)) {
					in.closeEntry();
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						copy(in, out);
					} finally {
						out.close();
					}
				}
				in.closeEntry();
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
