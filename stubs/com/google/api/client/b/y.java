// Stand-in for the Google HTTP client's InputStreamContent: the media of a Drive upload.
// As in the library, the stream is closed once the upload has read it.
package com.google.api.client.b;

import java.io.InputStream;

public class y {

	private final String type;
	private final InputStream inputStream;
	private long length = -1;

	public y(String type, InputStream inputStream) {
		this.type = type;
		this.inputStream = inputStream;
	}

	// setLength
	public y a(long length) {
		this.length = length;
		return this;
	}

	public String getType() {
		return type;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	// -1 when not set
	public long getLength() {
		return length;
	}
}
