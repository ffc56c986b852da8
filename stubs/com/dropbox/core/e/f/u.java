// Stand-in for the Dropbox Core SDK v2 ListFolderResult (com.dropbox.core.v2.files.ListFolderResult) under its
// obfuscated name com.dropbox.core.e.f.u: the whole listing of a local folder (see com.dropbox.core.e.a_2).
package com.dropbox.core.e.f;

import java.util.List;

public class u {

	private final List<y> entries;

	public u(List<y> entries) {
		this.entries = entries;
	}

	// entries
	public List<y> a() {
		return entries;
	}
}
