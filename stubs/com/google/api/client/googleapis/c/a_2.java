// Stand-in for the Google API client's MediaHttpDownloader: copies a Drive file's content in chunks
// of the set size, telling the listener the state and progress after each chunk.
package com.google.api.client.googleapis.c;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class a_2 {

	public enum DownloadState {
		NOT_STARTED, MEDIA_IN_PROGRESS, MEDIA_COMPLETE
	}

	private b listener;
	private int chunkSize = 33554432;
	private DownloadState state = DownloadState.NOT_STARTED;
	private long length;
	private long done;

	// setProgressListener
	public a_2 a(b listener) {
		this.listener = listener;
		return this;
	}

	// setChunkSize
	public a_2 a(int chunkSize) {
		this.chunkSize = chunkSize;
		return this;
	}

	// getDownloadState
	public DownloadState a() {
		return state;
	}

	// getProgress: the share of the content written, 0 to 1
	public double b() {
		return length > 0 ? (double) done / length : (state == DownloadState.MEDIA_COMPLETE ? 1 : 0);
	}

	// download: used by Drive.Files.Get.executeMediaAndDownloadTo
	public void a(InputStream content, long length, OutputStream out) throws IOException {
		this.length = length;
		done = 0;
		byte[] buffer = new byte[(int) (length >= 0 ? Math.max(1, Math.min(chunkSize, length)) : chunkSize)];
		int read;
		while ((read = content.readNBytes(buffer, 0, buffer.length)) > 0) {
			out.write(buffer, 0, read);
			done += read;
			set(done < length ? DownloadState.MEDIA_IN_PROGRESS : DownloadState.MEDIA_COMPLETE);
		}
		if (state != DownloadState.MEDIA_COMPLETE)
			set(DownloadState.MEDIA_COMPLETE);
	}

	private void set(DownloadState state) {
		this.state = state;
		if (listener != null)
			listener.a(this);
	}
}
