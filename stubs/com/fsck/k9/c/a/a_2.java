// Stand-in for K-9 Mail's Base64 filter (com.fsck.k9.mail.filter.Base64) under its obfuscated name com.fsck.k9.c.a.a_2;
// hands on to java.util.Base64. Decoding is the MIME one, which skips line breaks and other characters outside the
// alphabet.
package com.fsck.k9.c.a;

import java.util.Base64;

public class a_2 {
	public static byte[] a(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static byte[] b(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
