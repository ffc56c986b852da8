/*
 * Named zip entry type; ZipReader returns it from getNextEntry.
 */
package com.valvorio.zip;

/**
 * One entry of a zip archive, named by its path inside the archive.
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(String name) {
		super(name);
	}
}
