// Stand-in for the Google API client's UserRecoverableAuthIOException: an auth failure the user can mend
// through the intent d() (consent screen). The local Drive stand-in never needs consent, so nothing throws it.
package com.google.api.client.googleapis.b.a.b.a;

import android.content.Intent;

import java.io.IOException;

public class d extends IOException {

	private final Intent intent;

	public d(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	// getIntent
	public Intent d() {
		return new Intent(intent);
	}
}
