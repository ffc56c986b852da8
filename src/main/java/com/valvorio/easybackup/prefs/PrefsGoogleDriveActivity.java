/*
 * Settings screen that links the app to a Google Drive account, sets the name of the Drive backup
 * folder and clears stored folder ids. Tapping the connect row runs connect(). With no saved
 * account it starts an activity under request code 2; that result launches ConnectDriveTask, which
 * test-lists Drive and either marks the account connected or starts a returned intent under
 * request code 1. With a saved account, connect() offers a disconnect dialog that runs
 * DisconnectDriveTask. The parts share accountName, credential, default prefs ("drive_connected",
 * "drive_dir", folder ids), the "drivecred" group's "username" and the AppState flags.
 */
package com.valvorio.easybackup.prefs;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.client.googleapis.b.a.b.a.d;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"NewApi", "InflateParams"})
public class PrefsGoogleDriveActivity extends Activity {

	// Three tappable rows. The connect row is redrawn after every outcome with a bold title and a
	// small status line, using checkbox_2 for connected and checkbox_1 for not connected.
	private TextView connectText, backupDirText, clearCacheText;
	// Filled by connect() from the saved "drivecred" username or by the request-code-2 result;
	// ConnectDriveTask and the code-1 branch read it. An empty string means no account is saved.
	private String accountName;
	// Assigned only in connect(). DisconnectDriveTask reads it, which works because the disconnect
	// dialog is opened only from connect() after this assignment.
	private com.google.api.client.googleapis.b.a.b.a.a_2 credential;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_cloud_2_activity);

		// Any exception while fetching the tracker is ignored so the screen still opens.
		try {
			((AppEasyBackup) getApplication())
					.getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		} catch (Exception e) { }
		
		AppUtils.applyBoldFontToTextView(
				(TextView) findViewById(R.id.titletext), this);
		
		connectText = (TextView) findViewById(R.id.textView_1);
		AppUtils.applyFontToTextView(connectText, this);
		connectText.setText(Html.fromHtml("<b>" + getString(R.string.connect)
				+ "</b><br><small>" + buildStatusText() + "</small>"));
		
		// The starting checkbox follows the same stored flag that buildStatusText checks.
		if (AppUtils.getDefaultPrefBoolean(this, "drive_connected", false)) 
			connectText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.checkbox_2, 0);
		else
			connectText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.checkbox_1, 0);

		connectText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				connect();
			}
		});

		backupDirText = (TextView) findViewById(R.id.textView_2);
		AppUtils.applyFontToTextView(backupDirText, this);
		backupDirText.setText(Html.fromHtml("<b>"
				+ AppUtils.getDefaultPrefString(this, "drive_dir", "Backups")
				+ "</b><br><small>" + getString(R.string.drive_backups_mess)
				+ "</small>"));

		backupDirText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showBackupDirDialog();
			}
		});

		clearCacheText = (TextView) findViewById(R.id.textView_3);
		AppUtils.applyFontToTextView(clearCacheText, this);
		clearCacheText.setText(Html.fromHtml("<b>"
				+ getString(R.string.clear_cache) + "</b>"));

		clearCacheText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Drops only the cached folder ids; "drive_connected" and "drive_dir" stay as they
				// are.
				AppUtils.removeDefaultPrefs(PrefsGoogleDriveActivity.this, new String[]
						{ "drive_folder_id", "drive_folder_id_apps" });
			}
		});
		
		// A "firstrun" extra equal to "true" starts the connection at once; any exception in this
		// check is swallowed.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				String v = extras.getString("firstrun");
				if (v.contentEquals("true"))
					connect();
			}
		} catch (Exception e) { }		
	}
	
	// Returns the "connected as" text with the saved "drivecred" username when "drive_connected"
	// is set, otherwise the connect prompt, and an empty string if either lookup throws.
	private String buildStatusText()
	{
		String text = "";
		try {
			if (AppUtils.getDefaultPrefBoolean(this, "drive_connected", false)) {
					String user = AppUtils.getPrefString(this, "drivecred", "username");
					text = getString(R.string.connected_as, user);
			}
			else
				text = getString(R.string.connect_to_drive);
		} catch (Exception e) {
			text = "";
		}
		
		return text;		
	}
	
	private void connect()
	{
		// Without a network only a short toast appears; no state changes.
		boolean net = AppUtils.isNetworkAvailable(PrefsGoogleDriveActivity.this);
		if (net)
		{
			accountName = AppUtils.getPrefString(this, "drivecred", "username");

			try {
				// The scope list holds DriveScopes.DRIVE alone, the same scope ConnectDriveTask
				// builds.
				List<String> scopes = new ArrayList<String>();
				scopes.add(DriveScopes.DRIVE);
				credential = com.google.api.client.googleapis.b.a.b.a.a_2.a(
						this, scopes);
				// A saved name marks the row connected and asks whether to disconnect; an empty
				// saved name launches credential.a() with request code 2, whose result is handled
				// in onActivityResult.
				if (!accountName.contentEquals(""))
				{
					credential.a(accountName);
					
					connectText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.checkbox_2, 0);
					connectText.setText(Html.fromHtml("<b>"
							+ getString(R.string.connect) + "</b><br><small>"
							+ buildStatusText() + "</small>"));
					
					showDisconnectDialog();
				}
				else
					startActivityForResult(credential.a(), 2);
			} catch (Exception e) {}
		}
		else
			AppUtils.showToast(PrefsGoogleDriveActivity.this, getString(R.string.no_connection),
					Gravity.CENTER, 20, Toast.LENGTH_SHORT);
	}

	private void showDisconnectDialog() 
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder
		.setMessage(getString(R.string.disconnect_msg,
				getString(R.string.google_drive)))
		.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The prefs are removed right after the task starts, without waiting for
						// its result, so "drive_connected" is cleared even when the revoke does
						// not succeed, while the "drivecred" username is removed only on success.
						new DisconnectDriveTask().execute();
						AppUtils.removeDefaultPrefs(PrefsGoogleDriveActivity.this, new String[]
								{ "drive_connected", "drive_folder_id", "drive_folder_id_apps" });
						dialog.dismiss();
					}
				})
			.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}
	
	private void showBackupDirDialog() 
	{
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.drive_backups_mess);

			// Prefilled with the current folder name, "Backups" when none is stored.
			final EditText dirInput = new EditText(this);
			dirInput.setText(AppUtils.getDefaultPrefString(this, "drive_dir", "Backups"));
			dirInput.setPadding(20, 20, 20, 10);
			alertDialog.setView(dirInput);

			alertDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								String value = dirInput.getText().toString().trim();
								// Input is trimmed and blank input is ignored: "  Photos " is
								// stored as "Photos", while "   " leaves both the pref and the row
								// unchanged.
								if (!value.contentEquals("")) {
									AppUtils.putDefaultPrefString(PrefsGoogleDriveActivity.this, "drive_dir", value);
									backupDirText.setText(Html.fromHtml("<b>" + value + "</b><br><small>"
									+ getString(R.string.drive_backups_mess) + "</small>"));
								}
							} catch (Exception e) {
							}
						}
					});

			alertDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog ad = alertDialog.create();
			// Keeps the soft keyboard visible as soon as the dialog opens.
			ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			ad.show();
		} catch (Exception e) { }
	}

	// Leaves with the same animation pair as onBackPressed.
	public void goBack(View view)
	{
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 comes back from the intent started by ConnectDriveTask, code 2 from the launch in
		// connect().
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
								
				// The saved name is read back with accountName as fallback for the status line. If
				// AppState.configuringAccount is set, AppState.cloudConnected is raised and the
				// screen closes.
				AppUtils.putPrefString(this, "drivecred", "username", accountName);
				connectText.setText(Html.fromHtml("<b>" + getString(R.string.connect)
						+ "</b><br><small>" + getString(R.string.connected_as,
								AppUtils.getPrefStringOrDefault(this, "drivecred", 
										"username", accountName)) + "</small>"));
				connectText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.checkbox_2, 0);
				AppUtils.putDefaultPrefBoolean(PrefsGoogleDriveActivity.this, "drive_connected", true);
			
				if (AppState.configuringAccount) {
					AppState.cloudConnected = true;
					finish();
				}
			}
			else {
				// Any non-OK result only resets the row's look; stored prefs are left alone.
				connectText.setText(Html.fromHtml("<b>" + getString(R.string.connect)
						+ "</b><br><small>" + getString(R.string.connect_to_drive)
						+ "</small>"));
				connectText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.checkbox_1, 0);
			}
			break;
		case 2:
			// Needs RESULT_OK, data and extras; a null account name after that starts nothing and
			// also leaves the row unchanged.
			if ((resultCode == RESULT_OK) && (data != null) && (data.getExtras() != null))
			{				
				// Result of the account chooser
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

				if (accountName != null) {
					new ConnectDriveTask().execute();				
				}
			}
			else {
				connectText.setText(Html.fromHtml("<b>" + getString(R.string.connect)
						+ "</b><br><small>" + getString(R.string.connect_to_drive)
						+ "</small>"));
				connectText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.checkbox_1, 0);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics reporting is on unless the "analytics" pref is false; onStop uses the same
		// check.
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	// Takes no parameters; doInBackground sets authIntent or failed, and onPostExecute chooses the
	// outcome from them.
	class ConnectDriveTask extends AsyncTask<String, Void, Void> {

		ProgressDialog progressDialog;
		/**
		 * Three outcomes: a non-null authIntent is started under request code 1; failed still
		 * false saves the account and marks it connected; failed with a null intent resets the row
		 * and shows the "cant_access" toast.
		 */
		Intent authIntent = null;
		boolean failed = false;

		
		@Override
		protected Void doInBackground(String... param) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			boolean net = AppUtils.isNetworkAvailable(PrefsGoogleDriveActivity.this);
			if (net)
			{
				try {
					List<String> scopes = new ArrayList<String>();
					scopes.add(DriveScopes.DRIVE);
					// Builds its own credential for accountName rather than reusing the activity's
					// credential field.
					com.google.api.client.googleapis.b.a.b.a.a_2 taskCredential = com.google.api.client.googleapis.b.a.b.a.a_2.a(
							PrefsGoogleDriveActivity.this, scopes);
					taskCredential.a(accountName);
					Drive drive = new Drive.Builder(
							com.google.api.client.a.a.a.a_2.a(), 
							new com.google.api.client.json.a.a_2(),
							taskCredential)
							.setApplicationName("Easy Backup").build();
					// Listing the root folders checks access; a recoverable auth error supplies a consent intent
					List<File> result = new ArrayList<File>();
					Drive.Files.List request = drive.files().list();
					request.setQ("'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
					// Each page's token is set on the same request; the loop ends when the token
					// is null or empty. Only whether execute() throws decides the outcome.
					do {
						FileList files = request.execute();
						result.addAll(files.getFiles());
						request.setPageToken(files.getNextPageToken());
					} while (request.getPageToken() != null && request.getPageToken().length() > 0);
				} catch (d authEx) {
					try {
						// If authEx.d() itself throws, the intent stays null, so onPostExecute
						// takes the failure branch with the toast.
						authIntent = authEx.d();
						failed = true;
					} 
					catch (Exception e) {
						authIntent = null;
						failed = true;
					}
				} catch (IOException e1) {
					// IOException, SecurityException and every other exception just set failed,
					// giving the toast path.
					failed = true;
				} catch (SecurityException e1) {
					failed = true;
				}
				catch (Exception e) {
					failed = true;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			try {
				// Errors while dismissing, such as a dialog already dismissed by its Cancel
				// button, are ignored.
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {		}
			
			if (authIntent != null)
				startActivityForResult(authIntent, 1);
			else if (!failed) {
	      
				AppUtils.putPrefString(PrefsGoogleDriveActivity.this, "drivecred", "username", accountName);
				connectText.setText(Html.fromHtml("<b>" + getString(R.string.connect)
						+ "</b><br><small>" + getString(R.string.connected_as,
								accountName) + "</small>"));
				connectText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.checkbox_2, 0);
				AppUtils.putDefaultPrefBoolean(PrefsGoogleDriveActivity.this, "drive_connected", true);
				
				if (AppState.configuringAccount) {
					AppState.cloudConnected = true;
					finish();
				}
			}
			
			// Checked separately from the branches above; it runs only when failed is set and no
			// intent was returned.
			if (failed && authIntent == null) {
				connectText.setText(Html.fromHtml("<b>" + getString(R.string.connect) +
						"</b><br><small>" + getString(R.string.connect_to_drive) + 
						"</small>"));
				connectText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.checkbox_1, 0);
				
				AppUtils.showToast(PrefsGoogleDriveActivity.this, getString(R.string.cant_access),
						Gravity.CENTER, 20, Toast.LENGTH_LONG);
			}	
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PrefsGoogleDriveActivity.this);
			progressDialog.setMessage(getString(R.string.please_wait));
			// Cancel closes only the dialog; the background work keeps running and onPostExecute
			// still applies its result.
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			progressDialog.show();
		}

	}

	// Revokes the stored credential's token off the UI thread and, on success, forgets the saved
	// username and resets the connect row.
	class DisconnectDriveTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progressDialog;
		String token = null;
		boolean succeeded = false;

		
		@Override
		protected Void doInBackground(Void... param) {

			try {
				// A null value leaves succeeded false, and onPostExecute then changes nothing
				// beyond closing the dialog.
				token = credential.b();
				if (token != null) 
					succeeded = AppUtils.revokeGoogleToken(PrefsGoogleDriveActivity.this, token);
			} 
			catch (Exception e) {
				succeeded = true;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// Only this branch removes the "drivecred" username, so a failed revoke keeps the
			// account name that connect() reads next time.
			if (succeeded) {
				AppUtils.removePrefs(PrefsGoogleDriveActivity.this, "drivecred", new String[]{ "username" });
				AppUtils.showToast(PrefsGoogleDriveActivity.this, getString(R.string.disconnected) +
						" " + getString(R.string.successfully), Gravity.CENTER, 20, Toast.LENGTH_SHORT);
				connectText.setText(Html.fromHtml("<b>" + getString(R.string.connect) 
						+ "</b><br><small>" + getString(R.string.connect_to_drive) 
						+ "</small>"));
				connectText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.checkbox_1, 0);
			}
		}

		@Override
		protected void onPreExecute() {
			// Same cancelable progress dialog as ConnectDriveTask; cancel does not stop the
			// revoke.
			progressDialog = new ProgressDialog(PrefsGoogleDriveActivity.this);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			progressDialog.show();
		}
	}
}
