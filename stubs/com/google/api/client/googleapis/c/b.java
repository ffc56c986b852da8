// Stand-in for the Google API client's MediaHttpDownloaderProgressListener.
package com.google.api.client.googleapis.c;

public interface b {

	// progressChanged
	void a(a_2 downloader);
}
