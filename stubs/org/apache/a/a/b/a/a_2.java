// Stand-in for Commons Compress GzipCompressorInputStream
// (org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream) under its obfuscated name
// org.apache.a.a.b.a.a_2; hands on to the served commons-compress.
package org.apache.a.a.b.a;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class a_2 extends GzipCompressorInputStream {
	public a_2(InputStream in) throws IOException {
		super(in);
	}
}
