package org.talvezo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes text into bytes written directly to a caller's stream.
 */
public interface StreamDecoder {

	/**
	 * Decode the source string and write the result to the specified
	 * <code>java.io.OutputStream</code>.
	 *
	 * @param source source string to decode
	 * @param out the output stream to decode the source to
	 */
	int decodeTo( String source, OutputStream out) throws IOException;
	
}
