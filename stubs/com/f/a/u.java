// Stand-in for the Microsoft Live SDK's LiveDownloadOperation (com.microsoft.live): the downloaded content.
package com.f.a;

import java.io.InputStream;

public class u {

	private final InputStream stream;

	u(InputStream stream) {
		this.stream = stream;
	}

	// getStream; null after a download to a file
	public InputStream b() {
		return stream;
	}
}
