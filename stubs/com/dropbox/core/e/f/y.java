// Stand-in for the Dropbox Core SDK v2 Metadata (com.dropbox.core.v2.files.Metadata) under its obfuscated
// name com.dropbox.core.e.f.y: an entry of the local Dropbox folder (see com.dropbox.core.e.a_2).
// Folders are plain y, files the subclass l.
package com.dropbox.core.e.f;

public class y {

	private final String name;
	private final String path;

	public y(String name, String path) {
		this.name = name;
		this.path = path;
	}

	// name
	public String a() {
		return name;
	}

	// path, as "/a/b.zip"
	public String b() {
		return path;
	}
}
