// Stand-in for commons-codec's Base64 (org.apache.commons.codec.binary.Base64) under its obfuscated name org.a.b.a.a_2;
// hands on to the served commons-codec Base64.
package org.a.b.a;

import org.apache.commons.codec.binary.Base64;

public class a_2 {
	public static byte[] a(byte[] data) {
		return Base64.decodeBase64(data);
	}
}
