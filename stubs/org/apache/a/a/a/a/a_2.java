// Stand-in for Commons Compress TarArchiveEntry (org.apache.commons.compress.archivers.tar.TarArchiveEntry) under its
// obfuscated name org.apache.a.a.a.a.a_2; hands on to the served commons-compress.
package org.apache.a.a.a.a;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class a_2 {
	private final TarArchiveEntry entry;

	a_2(TarArchiveEntry entry) {
		this.entry = entry;
	}

	/** getName */
	public String a() {
		return entry.getName();
	}

	/** isDirectory */
	public boolean h() {
		return entry.isDirectory();
	}
}
