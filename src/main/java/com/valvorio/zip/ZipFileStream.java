/*
 * Thin ZipOutputStream subclass that writes archive entries straight to the wrapped output stream.
 */
package com.valvorio.zip;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive to a stream: putNextEntry, write the entry's bytes, closeEntry.
 */
public class ZipFileStream extends ZipOutputStream {

	public ZipFileStream(OutputStream out) {
		super(out);
	}
}
