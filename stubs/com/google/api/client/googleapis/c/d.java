// Stand-in for the Google API client's MediaHttpUploaderProgressListener.
package com.google.api.client.googleapis.c;

import java.io.IOException;

public interface d {

	// progressChanged
	void a(c uploader) throws IOException;
}
