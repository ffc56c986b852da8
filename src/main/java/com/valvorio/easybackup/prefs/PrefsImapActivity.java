/*
 * Runs the settings screen for the mail account that backups use. Most rows open a dialog that
 * edits one stored preference, and the mark-as-read row toggles a boolean in place. The
 * "server_authentication" preference picks how connecting works. For "plain", a chain of server
 * address, protocol, login and password dialogs ends in a background test that opens the backup
 * folder. For "xoauth", a separate auth activity is launched, and the login is completed in
 * onResume once the static oauthReturnPending flag is set. Disconnecting clears credentials and
 * connection flags, and for OAuth also invalidates and revokes the saved token in the background.
 */
package com.valvorio.easybackup.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.GmailBackup;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.mail.auth.AccountManagerAuthActivity;
import com.valvorio.easybackup.mail.auth.AccountTokenStore;
import com.valvorio.easybackup.mail.auth.OAuthClientConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog callbacks and the two AsyncTask inner classes share the views and flags held in this
 * activity's fields, so the status row can be redrawn from any of those paths.
 */
@SuppressLint("NewApi")
public class PrefsImapActivity extends Activity {

	// Set when the OAuth flow has finished; the login is completed in onResume.
	public static boolean oauthReturnPending = false;

	private AppUtils prefStore;
	/**
	 * Connection status row, rewritten after every connect, disconnect, connection test or
	 * authentication change, always from preferences rather than from local state.
	 */
	private TextView gmailStatusView;
	/**
	 * Shows the current backup folder name and is rewritten when the folder dialog saves a
	 * non-empty value.
	 */
	private TextView backupFolderView;
	/**
	 * Set to true only by connectAccount and not reset in this class. Once set, the address dialog
	 * goes on to the protocol dialog, and the protocol dialog goes on to the login dialog, even
	 * when they are later opened from their own rows.
	 */
	private boolean chainNextDialog;
	/**
	 * Copied from preferences before disconnectAccount wipes them, so that RevokeTokenTask can
	 * still read the token afterwards.
	 */
	private String oauthToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_imap_activity);

		// A failure to get the analytics tracker is ignored so that the screen still builds.
		try {
			((AppEasyBackup) getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		} catch (Exception e) {
			// Do none
		}
		AppUtils.applyBoldFontToTextView((TextView) findViewById(R.id.titletext), this);
		this.prefStore = new AppUtils(this);
		final TextView imapAuthenticationView = (TextView) findViewById(R.id.textView_1);
		AppUtils.applyFontToTextView(imapAuthenticationView, this);
		String imapAuthenticationName = "";
		// Maps the stored authentication value to its display label by position, because the
		// values and entries arrays run in parallel. If the stored value is absent, indexOf
		// returns -1, the array access throws, and the label stays empty.
		try {
			List<String> s_server_authentication_values = Arrays.asList(getResources().getStringArray(R.array.server_authentication_values));
			int i_auth = s_server_authentication_values.indexOf(AppUtils.getDefaultPrefString(this, "server_authentication", "xoauth"));
			imapAuthenticationName = getResources().getStringArray(R.array.server_authentication_entries)[i_auth];
		} catch (Exception e) {
			// Do nothing
		}
		imapAuthenticationView.setText(Html.fromHtml("<b>" + getString(R.string.authentication) + "</b><br>" + "<small>" + imapAuthenticationName + "</small>"));
		imapAuthenticationView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAuthenticationDialog();
			}
		});

		gmailStatusView = (TextView) findViewById(R.id.textView_101);
		// The trailing checkbox_2 icon marks a connected account and checkbox_1 a disconnected
		// one. The same pair of icons is used for the mark-as-read toggle.
		gmailStatusView.setText(Html.fromHtml("<b>" + getString(R.string.connect) + "</b><br>" + "<small>" + connectionStatusText() + "</small>"));
		AppUtils.applyFontToTextView(gmailStatusView, this);
		if (AppUtils.getDefaultPrefBoolean(this, "gmail_connected", false)) {
			//connected
			gmailStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
		} else {
			//disconnected
			gmailStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
		}
		gmailStatusView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				connectAccount();
			}
		});
		backupFolderView = (TextView) findViewById(R.id.textView_11);
		AppUtils.applyFontToTextView(backupFolderView, this);
		// "Backups" is the default folder name. The same default is repeated in the folder dialog
		// and in the connection test, so all three must agree.
		final String s_folder = AppUtils.getDefaultPrefString(this, "gmail_backups_folder", "Backups");
		backupFolderView.setText(Html.fromHtml("<b>" + s_folder + "</b><br>" + "<small>" + getString(R.string.gmail_backups_mess) + "</small>"));
		backupFolderView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showBackupFolderDialog();
			}
		});
		TextView serverAddressView = (TextView) findViewById(R.id.textView_21);
		AppUtils.applyFontToTextView(serverAddressView, this);
		serverAddressView.setText(Html.fromHtml("<b>" + getString(R.string.server_label) + "</b><br>" + "<small>" + getString(R.string.server_desc) + "</small>"));
		serverAddressView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showServerAddressDialog();
			}
		});
		TextView serverProtocolView = (TextView) findViewById(R.id.textView_22);
		AppUtils.applyFontToTextView(serverProtocolView, this);
		serverProtocolView.setText(Html.fromHtml("<b>" + getString(R.string.protocol_label) + "</b><br>" + "<small>" + getString(R.string.protocol_desc) + "</small>"));
		serverProtocolView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showProtocolDialog();
			}
		});
		TextView loginEmailView = (TextView) findViewById(R.id.textView_23);
		AppUtils.applyFontToTextView(loginEmailView, this);
		loginEmailView.setText(Html.fromHtml("<b>" + getString(R.string.login_label) + "</b><br>" + "<small>" + getString(R.string.login_desc) + "</small>"));
		loginEmailView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showLoginDialog();
			}
		});
		TextView loginPasswordView = (TextView) findViewById(R.id.textView_24);
		AppUtils.applyFontToTextView(loginPasswordView, this);
		loginPasswordView.setText(Html.fromHtml("<b>" + getString(R.string.password_label) + "</b><br>" + "<small>" + getString(R.string.password_desc) + "</small>"));
		loginPasswordView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showPasswordDialog();
			}
		});
		final TextView gmailMarkReadView = (TextView) findViewById(R.id.textView_3);
		gmailMarkReadView.setText(Html.fromHtml("<b>" + getString(R.string.mark_as_read) + "</b><br><small>" + getString(R.string.mark_as_read_desc) + "</small>"));
		AppUtils.applyFontToTextView(gmailMarkReadView, this);
		if (AppUtils.getDefaultPrefBoolean(this, "gmail_mark_as_read", false)) {
			gmailMarkReadView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
		} else {
			gmailMarkReadView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
		}
		// Reads the current preference on each click and flips both the icon and the stored value,
		// so the icon always follows the stored state.
		gmailMarkReadView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					if (AppUtils.getDefaultPrefBoolean(PrefsImapActivity.this, "gmail_mark_as_read", false)) {
						gmailMarkReadView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(PrefsImapActivity.this, "gmail_mark_as_read", false);
					} else {
						gmailMarkReadView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(PrefsImapActivity.this, "gmail_mark_as_read", true);
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		});
		// When the app is in account-setup mode, the connect flow starts at once. Both success
		// paths then finish this activity.
		if (AppState.configuringAccount) {
			connectAccount();
		}
	}

	/**
	 * Input is trimmed, and blank input is ignored, so the stored folder name is never empty once
	 * it has been set here.
	 */
	private void showBackupFolderDialog() {
		try {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.gmail_backups_mess);
			final EditText input = new EditText(this);
			input.setText(AppUtils.getDefaultPrefString(this, "gmail_backups_folder", "Backups"));
			input.setPadding(20, 20, 20, 10);
			alert.setView(input);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						final String value = input.getText().toString().trim();
						if (!value.contentEquals("")) {
							AppUtils.putDefaultPrefString(PrefsImapActivity.this, "gmail_backups_folder", value);
							backupFolderView.setText(Html.fromHtml("<b>" + value + "</b><br>" + "<small>" + getString(R.string.gmail_backups_mess) + "</small>"));
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			});
			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * The address is kept as one "host:port" string, and "imap.gmail.com:993" is its default.
	 * connectAccount compares against that same literal.
	 */
	private void showServerAddressDialog() {
		try {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.server_label);
			final EditText input = new EditText(this);
			input.setText(AppUtils.getDefaultPrefString(this, "server_address", "imap.gmail.com:993"));
			input.setPadding(20, 20, 20, 10);
			alert.setView(input);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						final String value = input.getText().toString().trim();
						if (!value.contentEquals("")) {
							AppUtils.putDefaultPrefString(PrefsImapActivity.this, "server_address", value);
							// Only continues the setup chain when chaining was switched on by
							// connectAccount.
							if (chainNextDialog) {
								showProtocolDialog();
							}
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			});
			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Selecting an item saves it immediately, with no OK step. If the stored protocol matches no
	 * value, indexOf yields -1 and no item is preselected.
	 */
	private void showProtocolDialog() {
		try {
			final String[] s_server_protocol_entries = getResources().getStringArray(R.array.server_protocol_entries);
			final String[] s_server_protocol_values = getResources().getStringArray(R.array.server_protocol_entryValues);
			final String savedProtocolValue = AppUtils.getDefaultPrefString(this, "server_protocol", "+ssl+");
			final int savedCheckedItem = Arrays.asList(s_server_protocol_values).indexOf(savedProtocolValue);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.protocol_label);
			builder.setSingleChoiceItems(s_server_protocol_entries, savedCheckedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Stores the value at the same index as the tapped entry, which relies on the
					// two arrays being in parallel order.
					AppUtils.putDefaultPrefString(PrefsImapActivity.this, "server_protocol", s_server_protocol_values[which]);
					dialog.dismiss();
					if (chainNextDialog) {
						showLoginDialog();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			alert.show();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * The login is read with getCredential but written straight into the "credentials" preference
	 * file under the same key.
	 */
	private void showLoginDialog() {
		try {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.login_desc);
			final EditText input = new EditText(this);
			final String savedLogin = AppUtils.getCredential(this, "login_email", "");
			// The hint is only set when no login is stored yet.
			if (savedLogin.contentEquals("")) {
				input.setHint("Your email ...");
			}
			input.setText(savedLogin);
			input.setPadding(20, 20, 20, 10);
			alert.setView(input);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						final String value = input.getText().toString().trim();
						if (!value.contentEquals("")) {
							AppUtils.putPrefString(PrefsImapActivity.this, "credentials", "login_email", value);
							// The password dialog always follows a non-empty login, whether or not
							// chaining is on, so saving a login always leads towards a connection
							// test.
							showPasswordDialog();
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			});
			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alert.create();
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			alertDialog.show();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Builds a custom dialog from the password_dialog layout. Its OK button stores the trimmed
	 * password and starts the connection test.
	 */
	private void showPasswordDialog() {
		try {
			final Dialog dialog = new Dialog(this);
			try {
				// requestWindowFeature has to come before setContentView, so it sits first. If it
				// fails, the dialog simply keeps its title.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
				// do nothing
			}
			dialog.setContentView(R.layout.password_dialog);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
			final TextView imapPasswordLabel = (TextView) dialog.findViewById(R.id.title_text);
			imapPasswordLabel.setText(R.string.password_label);
			final EditText imapPasswordEditText = (EditText) dialog.findViewById(R.id.editText1);
			imapPasswordEditText.setHint(R.string.password_desc);
			final CheckBox imapPasswordCheckBox = (CheckBox) dialog.findViewById(R.id.checkBox1);
			imapPasswordCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unchecked restores the password variation, which masks the text. Checked
					// drops to plain text, which shows it.
					if (isChecked) {
						//show password
						imapPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
					} else {
						imapPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			});
			final Button buttonOK = (Button) dialog.findViewById(R.id.button1);
			buttonOK.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						final String value = imapPasswordEditText.getText().toString().trim();
						// An empty password stores nothing and skips the test, but the dialog
						// still closes below.
						if (!value.contentEquals("")) {
							AppUtils.putPrefString(PrefsImapActivity.this, "credentials", "login_password", value);
							startConnectTest();
						}
					} catch (Exception e) {
						// do nothing
					}
					dialog.dismiss();
				}
			});
			final Button buttonCancel = (Button) dialog.findViewById(R.id.button2);
			buttonCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			AppUtils.applyFontToButton((Button) dialog.findViewById(R.id.button1), this);
			AppUtils.applyFontToButton((Button) dialog.findViewById(R.id.button2), this);
			AppUtils.applyFontToTextView((TextView) dialog.findViewById(R.id.title_text), this);
			AppUtils.applyFontToEditText((EditText) dialog.findViewById(R.id.editText1), this);
			AppUtils.applyFontToCheckBox(imapPasswordCheckBox, this);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Switching the authentication method saves the choice, relabels the row, and then discards
	 * the logins and connection flags of both methods, so no connection state from the previous
	 * method carries over.
	 */
	private void showAuthenticationDialog() {
		try {
			final String[] s_server_authentication_entries = getResources().getStringArray(R.array.server_authentication_entries);
			final String[] s_server_authentication_values = getResources().getStringArray(R.array.server_authentication_values);
			final String savedAuthenticationValue = AppUtils.getDefaultPrefString(this, "server_authentication", "xoauth");
			final int savedCheckedItem = Arrays.asList(s_server_authentication_values).indexOf(savedAuthenticationValue);
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.authentication);
			adb.setSingleChoiceItems(s_server_authentication_entries, savedCheckedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.putDefaultPrefString(PrefsImapActivity.this, "server_authentication", s_server_authentication_values[which]);
					try {
						// Looks up the first value equal to the chosen one, which is the tapped
						// index itself unless the values array repeats an entry.
						int i_auth = Arrays.asList(s_server_authentication_values).indexOf(s_server_authentication_values[which]);
						String imapAuthenticationName = s_server_authentication_entries[i_auth];
						((TextView) findViewById(R.id.textView_1)).setText(Html.fromHtml("<b>" + getString(R.string.authentication) + "</b><br>" + "<small>" + imapAuthenticationName + "</small>"));
					} catch (Exception e) {
						// do nothing
					}
					dialog.dismiss();

					//remove old data
					AppUtils.removePrefs(PrefsImapActivity.this, "credentials",
							new String[] { "login_email", "login_password", "username" });
					// Unlike disconnectAccount, this keeps "server_authentication", because that
					// key was just written with the new choice.
					AppUtils.removeDefaultPrefs(PrefsImapActivity.this, new String[] {
							"login_email",
							"login_password",
							"connected_plain",
							"gmail_connected",

							"connected_xoauth2",
							"oauth2_user",
							"oauth2_token",
							"oauth2_refresh_token" });

					// With every connection flag removed, connectionStatusText yields the
					// disconnected text here.
					gmailStatusView.setText(Html.fromHtml("<b>" + getString(R.string.connect) + "</b><br>" + "<small>" + connectionStatusText() + "</small>"));
					gmailStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
				}
			});
			adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			adb.create().show();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Checks in priority order. A plain connection wins and shows the stored login. Otherwise,
	 * with "xoauth" selected and flagged connected, it shows the OAuth user, falling back to
	 * "user". Every other case shows the disconnected text, and an exception leaves an empty
	 * string.
	 */
	private String connectionStatusText() {
		String s_connect = "";
		try {
			if (AppUtils.getDefaultPrefBoolean(this, "connected_plain", false)) {
				s_connect = getString(R.string.connected_as, AppUtils.getCredential(this, "login_email", ""));
			} else if (AppUtils.getDefaultPrefString(this, "server_authentication", "xoauth")
					.contentEquals("xoauth")) {
				if (AppUtils.getDefaultPrefBoolean(this, "connected_xoauth2", false)) {
					s_connect = getString(R.string.connected_as, AppUtils.getDefaultPrefString(this, "oauth2_user", "user"));
				} else {
					s_connect = getString(R.string.disconnected);
				}
			} else {
				s_connect = getString(R.string.disconnected);
			}
		} catch (Exception e) {
			// do nothing
		}
		return s_connect;
	}

	/**
	 * An existing plain connection only offers to disconnect. For plain authentication, the dialog
	 * chain starts at the first setting that differs from its default. For example, with the
	 * default address but a protocol other than "+ssl+", it starts at the protocol dialog. With
	 * both defaults, it goes straight to the login dialog. Authentication values other than
	 * "plain" and "xoauth" do nothing.
	 */
	private void connectAccount() {
		if (AppUtils.getDefaultPrefBoolean(this, "connected_plain", false)) {
			showDisconnectDialog();
		} else {
			if (AppUtils.getDefaultPrefString(this, "server_authentication", "xoauth").contentEquals("plain")) {
				if (!AppUtils.getDefaultPrefString(this, "server_address", "imap.gmail.com:993").contentEquals("imap.gmail.com:993")) {
					chainNextDialog = true;
					showServerAddressDialog();
				} else if (!AppUtils.getDefaultPrefString(this, "server_protocol", "+ssl+").contentEquals("+ssl+")) {
					chainNextDialog = true;
					showProtocolDialog();
				} else {
					showLoginDialog();
				}
			} else if (AppUtils.getDefaultPrefString(this, "server_authentication", "xoauth").contentEquals("xoauth")) {
				// OAuth sign-in is only started when there is neither a stored token nor a
				// connected flag. Either one alone routes to the disconnect prompt instead.
				if (AppUtils.getDefaultPrefString(this, "oauth2_token", null) == null
						&& !AppUtils.getDefaultPrefBoolean(this, "connected_xoauth2", false)) {

					final Intent intent = new Intent(this, AccountManagerAuthActivity.class);
					// The login is finished in onResume, keyed on the static oauthReturnPending
					// flag rather than on this request code.
					startActivityForResult(intent, 2);
				} else {
					showDisconnectDialog();
				}
			}
		}
	}

	/**
	 * Asks for confirmation, and only the Yes button calls disconnectAccount.
	 */
	private void showDisconnectDialog() {
		AlertDialog.Builder simpleAlert = new AlertDialog.Builder(this);
		simpleAlert.setIcon(R.drawable.ic_launcher);
		simpleAlert.setTitle(R.string.app_name);
		simpleAlert.setMessage(getString(R.string.disconnect_msg, getString(R.string.gmail)))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						disconnectAccount();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				});
		simpleAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acting only on a key-up that was not cancelled makes one back press cancel the
				// dialog once. Returning true consumes the event.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
					dialog.cancel();
					return true;
				}
				return false;
			}
		});
		simpleAlert.create().show();
	}

	private void disconnectAccount() {
		// The token must be read before the removals below, because it is one of the keys they
		// delete.
		oauthToken = AppUtils.getDefaultPrefString(this, "oauth2_token", null);

		//remove old data
		AppUtils.removePrefs(this, "credentials",
				new String[] { "login_email", "login_password", "username" });
		// Also removes "server_authentication", so afterwards the method falls back to its
		// "xoauth" default.
		AppUtils.removeDefaultPrefs(this, new String[] {
				"login_email",
				"login_password",
				"connected_plain",
				"gmail_connected",
				"server_authentication",

				"connected_xoauth2",
				"oauth2_user",
				"oauth2_token",
				"oauth2_refresh_token" });

		gmailStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
		gmailStatusView.setText(Html.fromHtml("<b>" + getString(R.string.connect) + "</b><br>" + "<small>" + connectionStatusText() + "</small>"));

		// Only an OAuth connection leaves a token. The token is invalidated in the local store
		// first, and then revoked over the network on a background thread.
		if (oauthToken != null) {
			final AccountTokenStore accountStore = new AccountTokenStore(this, new OAuthClientConfig("YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com"));
			accountStore.invalidateToken(oauthToken);
			new RevokeTokenTask().execute();
		}
	}

	/**
	 * Sends the revoke request when a network is available. Any failure is ignored, so
	 * disconnecting never depends on the request succeeding.
	 */
	class RevokeTokenTask extends AsyncTask<Void, Void, Void> {
		boolean wasConnected;

		protected Void doInBackground(Void... unused) {
			try {
				wasConnected = AppUtils.isNetworkAvailable(PrefsImapActivity.this);
				if (wasConnected) {
					// The token travels as a query parameter of a GET request. Reading the input
					// stream makes the request complete.
					HttpURLConnection connection = (HttpURLConnection) new URL("https://accounts.google.com/o/oauth2/revoke?token=" + oauthToken).openConnection();
					// 5000 ms bounds only the connect phase. The read phase has no timeout set
					// here.
					connection.setConnectTimeout(5000);
					connection.setRequestMethod("GET");
					connection.connect();
					connection.getInputStream();
				}
			} catch (Exception e) {
				// Do none
			}
			return null;
		}
	}

	/**
	 * Leaves the screen with the same exit animation as onBackPressed.
	 */
	public void goBack(View v) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	/**
	 * Proves the plain credentials work by opening the configured backup folder. The outcome is
	 * recorded in connectSucceeded and applied on the UI thread.
	 */
	class ConnectTestTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		boolean connectSucceeded;

		@Override
		protected void onPreExecute() {
			// onPreExecute already runs on the UI thread, so runOnUiThread executes this block
			// straight away.
			PrefsImapActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						progressDialog = new ProgressDialog(PrefsImapActivity.this);
						progressDialog.setMessage(getString(R.string.please_wait));
						// Cancel only dismisses the progress dialog. The background attempt keeps
						// running, and its result is still applied.
						progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						progressDialog.show();
					} catch (Exception e) {
						// do nothing
					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				final GmailBackup gBackup = new GmailBackup(PrefsImapActivity.this);
				// Success means openFolder returned a non-null folder for the configured name. A
				// null result or any exception counts as failure.
				if (gBackup.openFolder(AppUtils.getDefaultPrefString(PrefsImapActivity.this, "gmail_backups_folder", "Backups")) != null) {
					connectSucceeded = true;
				} else {
					connectSucceeded = false;
				}
			} catch (Exception e) {
				connectSucceeded = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			showResult(unused);
		}

		protected void showResult(Void unused) {
			PrefsImapActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// On success, both connection flags are stored before the status row is
						// redrawn, because connectionStatusText reads them back.
						if (connectSucceeded) {
							//gmail connected
							AppUtils.putDefaultPrefBoolean(PrefsImapActivity.this, "connected_plain", true);
							AppUtils.putDefaultPrefBoolean(PrefsImapActivity.this, "gmail_connected", true);
							gmailStatusView.setText(Html.fromHtml("<b>" + getString(R.string.connect) + "</b><br>" + "<small>" + connectionStatusText() + "</small>"));
							gmailStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
							if (AppState.configuringAccount) {
								finish();
							}
						} else {
							AppUtils.showAlertDialog(PrefsImapActivity.this, PrefsImapActivity.this.getString(R.string.imap_connect_error), null, 0, R.string.ok, 0, false, false);
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			});
		}
	}

	/**
	 * Refuses to start the test unless both the login and the password are non-empty, and shows
	 * the same error alert a failed test would.
	 */
	private void startConnectTest() {
		final String username = AppUtils.getCredential(this, "login_email", "");
		final String password = AppUtils.getCredential(this, "login_password", "");
		if (username.contentEquals("") || password.contentEquals("")) {
			AppUtils.showAlertDialog(this, getString(R.string.imap_connect_error), null, 0, R.string.ok, 0, false, false);
			return;
		}
		new ConnectTestTask().execute();
	}

	private void completeOAuthLogin() {
		String token = AppUtils.getDefaultPrefString(this, "oauth2_token", null);
		String user = AppUtils.getDefaultPrefString(this, "oauth2_user", null);
		// Both a token and a user are required. When either is missing, the error alert is shown
		// and no connection flags are written.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(user)) {
			AccountTokenStore.storeToken(this, user, token, null);

			gmailStatusView.setText(Html.fromHtml("<b>" + getString(R.string.connect) + "</b><br>" + "<small>" + getString(R.string.connected_as, user) + "</small>"));
			gmailStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
			AppUtils.putDefaultPrefBoolean(this, "connected_xoauth2", true);
			AppUtils.putDefaultPrefBoolean(this, "gmail_connected", true);
		} else {
			AppUtils.showAlertDialog(this, getString(R.string.imap_connect_error), null, 0, R.string.ok, 0, false, false);
		}
		// In setup mode, the activity finishes whether or not the OAuth login succeeded.
		if (AppState.configuringAccount) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (oauthReturnPending) {
			// The flag is cleared before completing, so a later resume does not repeat the login.
			oauthReturnPending = false;
			completeOAuthLogin();
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics reporting is on unless the "analytics" preference is false. Start and stop are
		// checked against the same preference so that they stay paired.
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
