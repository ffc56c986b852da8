// Stand-in for the Microsoft Live SDK's LiveAuthClient (com.microsoft.live), which no registry serves.
// No server can be reached, so sign-in is local: the interactive login always succeeds and remembers
// the sign-in in a marker file (holding the access token) in the OneDrive stand-in folder (see r);
// the silent initialize reports CONNECTED only while that marker exists, NOT_CONNECTED otherwise.
// Listeners are called on the main thread, as the SDK calls them.
package com.f.a;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class o {

	/**
	 * The context and client id are ignored, unlike the SDK, which keeps them for signing in.
	 */
	public o(Context context, String clientId) {
	}

	// login: signs in and keeps the sign-in
	public void a(Activity activity, Iterable<String> scopes, q listener) {
		// The activity and scopes are ignored: no sign-in page is shown, unlike the SDK.
		File marker = new File(r.root(), r.MARKER);
		try {
			if (!marker.exists())
				Files.write(marker.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
			s session = new s(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));
			r.post(() -> listener.a(z.CONNECTED, session, null));
		} catch (IOException e) {
			r.post(() -> listener.a(new p("Sign-in could not be kept: " + e.getMessage()), null));
		}
	}

	// initialize: reports the kept sign-in, if any
	public void a(Iterable<String> scopes, q listener) {
		File marker = new File(r.root(), r.MARKER);
		s session = null;
		try {
			if (marker.isFile())
				session = new s(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
		}
		s kept = session;
		r.post(() -> listener.a(kept != null ? z.CONNECTED : z.NOT_CONNECTED, kept, null));
	}
}
