// Stand-in for the Box Java SDK BoxAPIConnection (com.box.sdk.BoxAPIConnection) under its obfuscated name com.b.a.b.
// No Box server can be reached, so the account is a local folder: system property "easybackup.box.dir", default
// <java.io.tmpdir>/easybackup-box, on which BoxFolder (i), BoxFile (h) and BoxUser (s) act. Item ids are the
// URL-encoded path of the item relative to that folder (no "/" in them); "0" is the folder itself.
// Sign-in is a plain stand-in of this file's own (signIn, no member of the SDK): it makes the folder when missing
// and, once it is there, hands out a connection with a new random access and refresh token (null when the
// folder cannot be had). Refresh (j()) keeps the tokens and fails when either is missing; requests fail with
// no access token.
package com.b.a;

import java.io.File;
import java.util.UUID;

public class b {

	private final String accessToken;
	private final String refreshToken;

	public b(String clientId, String clientSecret, String accessToken, String refreshToken) {
		// clientId and clientSecret are dropped; the SDK keeps them for refreshing.
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	// The stand-in sign-in: a new connection while the account folder is there.
	public static b signIn(String clientId, String clientSecret) {
		File folder = folder();
		folder.mkdirs();
		if (!folder.isDirectory())
			return null;
		return new b(clientId, clientSecret, UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	// refresh
	public void j() {
		// Only checks that both tokens exist and keeps them; the SDK's refresh fetches new tokens
		// from Box.
		if (empty(accessToken) || empty(refreshToken))
			throw new IllegalStateException("No tokens to refresh");
	}

	// access token
	public String c() {
		return accessToken;
	}

	// refresh token
	public String d() {
		return refreshToken;
	}

	File root() {
		if (empty(accessToken))
			throw new IllegalStateException("No access token");
		return folder();
	}

	private static File folder() {
		return new File(System.getProperty("easybackup.box.dir",
				new File(System.getProperty("java.io.tmpdir"), "easybackup-box").getPath())).getAbsoluteFile();
	}

	private static boolean empty(String token) {
		return token == null || token.length() == 0;
	}
}
