// Stand-in for the Box Java SDK ProgressListener (com.box.sdk.ProgressListener) under its obfuscated name com.b.a.x.
package com.b.a;

public interface x {

	// onProgressChanged
	void a(long numBytes, long totalBytes);
}
