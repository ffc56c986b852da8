// Stand-in for the Microsoft Live SDK's LiveDownloadOperationListener (com.microsoft.live).
package com.f.a;

public interface v {

	// onDownloadCompleted
	void a(u operation);

	// onDownloadProgress
	void a(int totalBytes, int bytesRemaining, u operation);

	// onDownloadFailed
	void a(x exception, u operation);
}
