// Stand-in for the Dropbox Core SDK v2 FileMetadata (com.dropbox.core.v2.files.FileMetadata) under its
// obfuscated name com.dropbox.core.e.f.l: a file of the local Dropbox folder (see com.dropbox.core.e.a_2).
package com.dropbox.core.e.f;

import java.util.Date;

public class l extends y {

	private final Date modified;
	private final long size;

	public l(String name, String path, Date modified, long size) {
		super(name, path);
		this.modified = modified;
		this.size = size;
	}

	// last modified
	public Date c() {
		return modified;
	}

	// size in bytes
	public long d() {
		return size;
	}
}
