// Stand-in for Commons Compress TarArchiveInputStream (org.apache.commons.compress.archivers.tar.TarArchiveInputStream)
// under its obfuscated name org.apache.a.a.a.a.b; hands on to the served commons-compress.
package org.apache.a.a.a.a;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class b extends TarArchiveInputStream {
	public b(InputStream in) {
		super(in);
	}

	/** getNextTarEntry: null at the end of the archive. */
	public a_2 b() throws IOException {
		TarArchiveEntry entry = getNextEntry();
		return entry == null ? null : new a_2(entry);
	}
}
