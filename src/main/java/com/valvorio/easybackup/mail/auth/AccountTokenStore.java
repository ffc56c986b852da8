/*
 * Stores the token pair from the login flows and can drop AccountManager's cached copy of a token.
 * storeToken is static so AccountManagerAuthActivity can call it without an instance, while
 * invalidateToken needs the context an instance holds.
 */
package com.valvorio.easybackup.mail.auth;

import android.accounts.AccountManager;
import android.content.Context;

import com.valvorio.easybackup.AppUtils;

/**
 * The Google OAuth2 token for IMAP: kept in the default prefs (oauth2_user, oauth2_token, oauth2_refresh_token),
 * where PrefsImapActivity and GmailBackup read it, and held by the device's AccountManager.
 */
public class AccountTokenStore {
	private final Context context;

	public AccountTokenStore(Context context, OAuthClientConfig clientConfig) {
		this.context = context;
	}

	/**
	 * Drops the token from AccountManager's cache, so the next request gets a new one. A device that refuses
	 * leaves it.
	 */
	public void invalidateToken(String token) {
		try {
			// The account type must be the one the token was requested under.
			AccountManager.get(context).invalidateAuthToken("com.google", token);
		} catch (Exception e) {
			// token stays cached
		}
	}

	public static void storeToken(Context context, String user, String token, String refreshToken) {
		AppUtils.putDefaultPrefString(context, "oauth2_user", user);
		AppUtils.putDefaultPrefString(context, "oauth2_token", token);
		// A null refresh token leaves any earlier one in place. AccountManagerAuthActivity always
		// passes null, so its logins keep whatever refresh token was stored before.
		if (refreshToken != null) {
			AppUtils.putDefaultPrefString(context, "oauth2_refresh_token", refreshToken);
		}
	}
}
