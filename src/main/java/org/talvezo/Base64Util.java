/*
 * Decodes a Base64 string into bytes through a shared stream decoder.
 */
package org.talvezo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Util {

	private final static StreamDecoder decoder = new Base64StreamDecoder();

	public static byte[] decode(String encodedString) {
		// This is only a starting capacity; for example, 8 characters gives 6 bytes, and the
		// buffer grows if needed.
		int estimatedLen = ( encodedString.length() / 4 ) * 3;
		ByteArrayOutputStream bos = new ByteArrayOutputStream( estimatedLen );
		try {
			decoder.decodeTo( encodedString, bos );
		} catch ( IOException e ) {
			// The IOException is wrapped, so callers don't have to handle a checked exception.
			throw new RuntimeException( "exception decoding base64 string: " + e );
		}
		return bos.toByteArray();
	}

}
