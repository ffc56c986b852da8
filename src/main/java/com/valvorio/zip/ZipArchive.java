/*
 * Subclasses the Commons Compress ZipFile, opening an archive from a File and adding no behaviour
 * of its own.
 */
package com.valvorio.zip;

import java.io.File;
import java.io.IOException;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * A zip archive on disk. Opening fails with an IOException when the file is not a valid zip.
 */
public class ZipArchive extends ZipFile {

	public ZipArchive(File file) throws IOException {
		super(file);
	}
}
