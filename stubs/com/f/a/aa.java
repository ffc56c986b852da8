// Stand-in for the Microsoft Live SDK's LiveUploadOperationListener (com.microsoft.live).
package com.f.a;

public interface aa {

	// onUploadCompleted
	void a(w operation);

	// onUploadFailed
	void a(x exception, w operation);

	// onUploadProgress
	void a(int totalBytes, int bytesRemaining, w operation);
}
