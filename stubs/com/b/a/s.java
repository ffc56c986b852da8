// Stand-in for the Box Java SDK BoxUser (com.box.sdk.BoxUser) under its obfuscated name com.b.a.s, and its Info
// (s.a_2): the space used is the bytes under the local Box folder (see b), the space amount the total of the
// disk that holds it.
package com.b.a;

import java.io.File;

public class s {

	private final b api;

	private s(b api) {
		this.api = api;
	}

	// getCurrentUser
	public static s a(b api) {
		return new s(api);
	}

	// getInfo
	public a_2 a() {
		File root = api.root();
		File disk = root;
		while (disk != null && !disk.exists())
			disk = disk.getParentFile();
		// Gives the disk's total size, where Box reports the account's quota.
		return new a_2(disk != null ? disk.getTotalSpace() : 0, used(root));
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

	public static class a_2 {

		private final long spaceAmount;
		private final long spaceUsed;

		a_2(long spaceAmount, long spaceUsed) {
			this.spaceAmount = spaceAmount;
			this.spaceUsed = spaceUsed;
		}

		// space amount
		public long d() {
			return spaceAmount;
		}

		// space used
		public long e() {
			return spaceUsed;
		}
	}
}
