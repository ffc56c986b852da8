/*
 * Two rows drive the screen. The connect row reads dropbox_connected to choose between startLogin
 * and the disconnect dialog, and the folder row edits dropboxdir. The folder dialog and the row
 * display both pass paths through folderName, so any stored or typed path is reduced to a bare
 * name. Sign-in writes only credentials; the folder needs no server call, so a rename is just a
 * pref write. Credentials sit in the separate dropboxcred file while the flag and folder sit in
 * the default prefs, so disconnect must clear both.
 */
package com.valvorio.easybackup.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;

// Dropbox settings: connect or disconnect, and the backup folder. Connecting stores the token in the pref file
// "dropboxcred" and sets dropbox_connected. The folder is kept in dropboxdir as "" (the root of the app's
// Dropbox folder) or "/name", the form CloudAppBackup.getDropboxAppsPath, the listings and the scheduled upload
// all take.
@SuppressLint({"NewApi", "InflateParams"})
public class PrefsDropboxActivity extends Activity {

	private TextView connectView;
	private TextView folderView;

	// Set in startLogin and dismissed by the task's onPostExecute.
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_cloud_activity);

		try {
			AppEasyBackup application = (AppEasyBackup) getApplication();
			application.getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		} catch (Exception e) {
		}

		TextView titleText = (TextView) findViewById(R.id.titletext);
		titleText.setText(R.string.dropbox_settings);
		AppUtils.applyBoldFontToTextView(titleText, PrefsDropboxActivity.this);

		connectView = (TextView) findViewById(R.id.textView_1);
		AppUtils.applyFontToTextView(connectView, PrefsDropboxActivity.this);
		showConnectRow();

		connectView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read per click, so the action follows the latest connect or disconnect.
				if (AppUtils.getDefaultPrefBoolean(PrefsDropboxActivity.this, "dropbox_connected", false)) {
					showDisconnectDialog();
				} else {
					startLogin();
				}
			}

		});

		folderView = (TextView) findViewById(R.id.textView_2);
		AppUtils.applyFontToTextView(folderView, PrefsDropboxActivity.this);
		showFolderRow();

		folderView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFolderNameDialog();
			}

		});

		// The extra firstrun="true" starts the login at once.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null && "true".equals(extras.getString("firstrun"))) {
				startLogin();
			}
		} catch (Exception e) {
		}

	}

	// The Connect row: its status line and the checkbox of dropbox_connected.
	private void showConnectRow() {
		boolean connected = AppUtils.getDefaultPrefBoolean(PrefsDropboxActivity.this, "dropbox_connected", false);
		connectView.setText(Html.fromHtml("<b>" + getString(R.string.connect) + "</b><br><small>"
				+ (connected ? getString(R.string.connected) : getString(R.string.not_connected, getString(R.string.dropbox)))
				+ "</small>"));
		connectView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				connected ? R.drawable.checkbox_2 : R.drawable.checkbox_1, 0);
	}

	private void showFolderRow() {
		// The leading slash is fixed text, so a stored "" shows as "/" and "/Photos" shows as
		// "/Photos". htmlEncode keeps typed characters such as & or < from being read as markup.
		folderView.setText(Html.fromHtml("<b>/"
				+ TextUtils.htmlEncode(folderName(AppUtils.getDefaultPrefString(PrefsDropboxActivity.this, "dropboxdir", "")))
				+ "</b><br><small>" + getString(R.string.dropbox_backups_mess) + "</small>"));
	}

	// The folder's name under the app's Dropbox folder, "" for its root: without the app-folder prefix and
	// without leading or trailing slashes.
	private static String folderName(String dir) {
		// For example, " /Photos/ " trims to "/Photos/" and loses both outer slashes to give
		// "Photos". A path that starts with the app-folder prefix, with or without its leading
		// slash, gives the same name once the prefix goes. Only a prefix at the very start is
		// removed, and inner slashes, as in "a/b", stay.
		return dir.trim().replaceFirst("^/?Apps/Easy Android Backup", "").replaceAll("^/+|/+$", "");
	}

	// Lets the user name the backup folder; an empty name is the root of the app's Dropbox folder.
	private void showFolderNameDialog() {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(PrefsDropboxActivity.this);
			builder.setTitle(R.string.dropbox_backups_mess);
			final EditText folderInput = new EditText(PrefsDropboxActivity.this);
			// Shows the bare name, so the prefix and slashes never reach the user and a stored ""
			// opens as an empty field.
			folderInput.setText(folderName(AppUtils.getDefaultPrefString(PrefsDropboxActivity.this, "dropboxdir", "")));
			folderInput.setPadding(20, 20, 20, 10);
			builder.setView(folderInput);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// Typed input such as "/Photos/" or a full app-folder path is reduced to
						// "Photos". Only spaces or only slashes give "", which selects the root
						// rather than being ignored.
						String folderName = folderName(folderInput.getText().toString());
						AppUtils.putDefaultPrefString(PrefsDropboxActivity.this, "dropboxdir",
								folderName.length() == 0 ? "" : "/" + folderName);
						showFolderRow();
					} catch (Exception e) {
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			AlertDialog dlg = builder.create();
			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg.show();

		} catch (Exception e) {
		}

	}

	// Asks before disconnecting. On yes, drops the token and every Dropbox preference.
	private void showDisconnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PrefsDropboxActivity.this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.disconnect_msg, getString(R.string.dropbox)))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The token lives in dropboxcred, apart from the default prefs, so it is
						// cleared there on its own. Removing dropboxdir returns the folder to the
						// root.
						AppUtils.removePrefs(PrefsDropboxActivity.this, "dropboxcred",
								new String[] { "dropbox_token", "dropbox_key", "dropbox_secret" });
						AppUtils.removeDefaultPrefs(PrefsDropboxActivity.this,
								new String[] { "dropbox_connected", "dropboxdir" });
						showConnectRow();
						showFolderRow();
						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	// Signs in through the Dropbox stand-in (com.dropbox.core.e.a_2.signIn) and keeps its token. Without a
	// network, only a toast is shown.
	private void startLogin() {

		// Checked before the progress dialog, so an offline tap never shows it.
		if (!AppUtils.isNetworkAvailable(PrefsDropboxActivity.this)) {
			AppUtils.showToast(PrefsDropboxActivity.this, getString(R.string.no_connection),
					Gravity.CENTER, 20, Toast.LENGTH_SHORT);
			return;
		}

		progressDialog = new ProgressDialog(PrefsDropboxActivity.this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.show();

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Any exception becomes null, which onPostExecute treats like an empty token.
					return com.dropbox.core.e.a_2.signIn(new com.dropbox.core.j("Easy-Backup"));
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String token) {
				try {
					// dismiss can throw once the window is gone; the catch keeps the result
					// handling going.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}

				// Both null and "" count as failure, so no credentials are written and
				// dropbox_connected stays as it was.
				if (token == null || token.length() == 0) {
					Toast.makeText(PrefsDropboxActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
					return;
				}

				// An OAuth2 token has no key and secret: with an empty key the scheduled backup takes the token.
				AppUtils.putPrefString(PrefsDropboxActivity.this, "dropboxcred", "dropbox_token", token);
				AppUtils.putPrefString(PrefsDropboxActivity.this, "dropboxcred", "dropbox_key", "");
				AppUtils.putPrefString(PrefsDropboxActivity.this, "dropboxcred", "dropbox_secret", "");
				// Written after the credentials, so by the time the flag is true the token is
				// already stored.
				AppUtils.putDefaultPrefBoolean(PrefsDropboxActivity.this, "dropbox_connected", true);
				showConnectRow();

				// Opened from a menu to connect the account: go back to it.
				if (AppState.configuringAccount) {
					AppState.cloudConnected = true;
					finish();
				}
			}

		}.execute();

	}

	// Same exit as onBackPressed. The transition is set after finish so it applies to this close.
	public void goBack(View v) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reporting stays on unless the analytics pref is false; the same pref gates onStop, so
		// start and stop are reported in pairs.
		if (AppUtils.getDefaultPrefBoolean(PrefsDropboxActivity.this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppUtils.getDefaultPrefBoolean(PrefsDropboxActivity.this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

}
