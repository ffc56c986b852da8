// Stand-in for the Google API client's MediaHttpUploader: reads the upload's content in chunks of the
// set size, telling the listener the state and progress after each chunk.
package com.google.api.client.googleapis.c;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class c {

	/**
	 * Lacks the library's INITIATION_STARTED and INITIATION_COMPLETE states.
	 */
	public enum UploadState {
		NOT_STARTED, MEDIA_IN_PROGRESS, MEDIA_COMPLETE
	}

	private d listener;
	private int chunkSize = 10485760;
	private UploadState state = UploadState.NOT_STARTED;
	private long length;
	private long done;

	// setProgressListener
	public c a(d listener) {
		this.listener = listener;
		return this;
	}

	// setChunkSize
	public c a(int chunkSize) {
		this.chunkSize = chunkSize;
		return this;
	}

	// getUploadState
	public UploadState b() {
		return state;
	}

	// getProgress: the share of the content sent, 0 to 1; as in the library, it needs a known length
	public double c() throws IOException {
		if (length < 0)
			throw new IOException("The content length is not known.");
		return length > 0 ? (double) done / length : (state == UploadState.MEDIA_COMPLETE ? 1 : 0);
	}

	// upload: used by Drive.Files.Create.execute; length is -1 when not known
	public void a(InputStream content, long length, OutputStream out) throws IOException {
		this.length = length;
		done = 0;
		byte[] buffer = new byte[(int) (length >= 0 ? Math.max(1, Math.min(chunkSize, length)) : chunkSize)];
		int read;
		while ((read = content.readNBytes(buffer, 0, buffer.length)) > 0) {
			out.write(buffer, 0, read);
			done += read;
			set(length < 0 || done < length ? UploadState.MEDIA_IN_PROGRESS : UploadState.MEDIA_COMPLETE);
		}
		if (length < 0)
			this.length = done;
		if (state != UploadState.MEDIA_COMPLETE)
			set(UploadState.MEDIA_COMPLETE);
	}

	private void set(UploadState state) throws IOException {
		this.state = state;
		if (listener != null)
			listener.a(this);
	}
}
