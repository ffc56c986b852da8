/*
 * Reads zip entries from a stream; createZipEntry makes every entry a com.valvorio.zip.ZipEntry,
 * so getNextEntry's cast is safe.
 */
package com.valvorio.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip archive from a stream entry by entry; read() returns the current entry's bytes.
 */
public class ZipReader extends ZipInputStream {

	public ZipReader(InputStream in) {
		super(in);
	}

	@Override
	public ZipEntry getNextEntry() throws IOException {
		return (ZipEntry) super.getNextEntry();
	}

	@Override
	protected ZipEntry createZipEntry(String name) {
		return new ZipEntry(name);
	}
}
