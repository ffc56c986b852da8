// Stand-in for the Dropbox Core SDK v2 DbxRequestConfig (com.dropbox.core.DbxRequestConfig) under its
// obfuscated name com.dropbox.core.j. The local-folder client stand-in (com.dropbox.core.e.a_2) needs no settings.
package com.dropbox.core;

public class j {

	/**
	 * The client identifier is ignored, unlike the SDK, which keeps it for every request.
	 */
	public j(String clientIdentifier) {
	}
}
