/*
 * Decodes a whole Base64 string in one pass, writes the bytes to the stream, and returns how many
 * bytes it wrote.
 */
package org.talvezo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Decodes Base64 text (line breaks allowed) and writes the bytes to the given stream.
 */
public class Base64StreamDecoder implements StreamDecoder {

	public int decodeTo(String source, OutputStream out) throws IOException {
		byte[] bytes;
		try {
			// The MIME decoder skips line separators and any other characters outside the Base64
			// alphabet.
			bytes = Base64.getMimeDecoder().decode(source);
		} catch (IllegalArgumentException e) {
			// Malformed input is reported as an IOException, so callers handle one exception type.
			throw new IOException("invalid base64 input: " + e.getMessage());
		}
		out.write(bytes);
		return bytes.length;
	}
}
