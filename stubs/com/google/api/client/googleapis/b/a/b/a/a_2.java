// Stand-in for the Google API client's GoogleAccountCredential (OAuth 2 for an Android account). No server
// can be reached, so the token is made locally: b() gives a token tied to the selected account name and
// fails while no account is selected. The Drive stand-in asks it for a token before every request.
package com.google.api.client.googleapis.b.a.b.a;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

public class a_2 {

	private static final String ACCOUNT_TYPE = "com.google";

	private String accountName;

	private a_2() {
	}

	// usingOAuth2
	public static a_2 a(Context context, Collection<String> scopes) {
		return new a_2();
	}

	// setSelectedAccountName
	public a_2 a(String accountName) {
		this.accountName = accountName;
		return this;
	}

	// newChooseAccountIntent: the system account chooser for Google accounts
	public Intent a() {
		Account selected = accountName == null || accountName.length() == 0 ? null : new Account(accountName, ACCOUNT_TYPE);
		return AccountManager.newChooseAccountIntent(selected, null, new String[] { ACCOUNT_TYPE }, null, null, null, null);
	}

	// getToken
	public String b() throws IOException {
		if (accountName == null || accountName.length() == 0)
			throw new IOException("No Google account is selected.");
		return "local-" + UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8));
	}
}
