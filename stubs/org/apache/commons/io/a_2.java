// Stand-in for commons-io's FileUtils (org.apache.commons.io.FileUtils) under its obfuscated name
// org.apache.commons.io.a_2; hands on to the served commons-io FileUtils.
package org.apache.commons.io;

import java.io.File;
import java.io.IOException;

public class a_2 {
	public static byte[] b(File file) throws IOException {
		return FileUtils.readFileToByteArray(file);
	}
}
