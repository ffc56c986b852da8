/*
 * Runs as a short activity with no layout of its own. onCreate settles on one account, either at
 * once or through the chooser whose answer arrives in onActivityResult. Both paths meet in
 * requestToken, whose callback stores what it got and closes the screen. Every branch, errors
 * included, ends in finish(), so the activity never stays open waiting. The stored prefs and the
 * static PrefsImapActivity flag are the only state it leaves behind.
 */
package com.valvorio.easybackup.mail.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvorio.easybackup.prefs.PrefsImapActivity;

/**
 * Gets a Google OAuth2 token for IMAP (XOAUTH2) from AccountManager: for the only Google account, or for the one
 * picked in the account chooser when there are several. The token and account name go to the default prefs as
 * oauth2_token and oauth2_user, PrefsImapActivity.oauthReturnPending is set so that PrefsImapActivity completes the
 * login in onResume, and the activity finishes. With no account, no choice or no token it finishes leaving no token.
 */
public class AccountManagerAuthActivity extends Activity {

	private static final String ACCOUNT_TYPE = "com.google";
	private static final String MAIL_SCOPE = "oauth2:https://mail.google.com/";
	/**
	 * Only results carrying this code are handled in onActivityResult.
	 */
	private static final int REQUEST_CHOOSE_ACCOUNT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Any exception from AccountManager here falls to the catch below and ends the
			// activity without a token.
			final Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
			if (accounts.length == 1) {
				requestToken(accounts[0]);
			} else if (accounts.length > 1) {
				// Recreated after a configuration change, the chooser already open answers in onActivityResult.
				if (savedInstanceState == null) {
					// Only Google accounts are offered, so the name that comes back can be paired
					// with ACCOUNT_TYPE without a further check.
					startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { ACCOUNT_TYPE }, false, null, null, null, null), REQUEST_CHOOSE_ACCOUNT);
				}
			} else {
				finish();
			}
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHOOSE_ACCOUNT) {
			// A cancelled chooser gives a result other than RESULT_OK or no data; both make name
			// null and end in finish().
			final String name = resultCode == RESULT_OK && data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
			if (name != null) {
				requestToken(new Account(name, ACCOUNT_TYPE));
			} else {
				finish();
			}
		}
	}

	/**
	 * AccountManager shows its consent screen itself when the account has not yet allowed the scope; the callback
	 * runs on the main thread.
	 */
	private void requestToken(final Account account) {
		AccountManager.get(this).getAuthToken(account, MAIL_SCOPE, null, this, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					// getResult throws when the request fails or consent is refused, and the catch
					// then stores nothing.
					final String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					if (token != null) {
						AccountTokenStore.storeToken(AccountManagerAuthActivity.this, account.name, token, null);
						// Set only after both prefs are written, so PrefsImapActivity finds the
						// user and the token when it acts on the flag.
						PrefsImapActivity.oauthReturnPending = true;
					}
				} catch (Exception e) {
					// no token
				}
				// Reached on success and failure alike.
				finish();
			}
		}, null);
	}
}
