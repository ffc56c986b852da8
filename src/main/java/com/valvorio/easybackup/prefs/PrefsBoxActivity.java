/*
 * Two rows built in onCreate drive the screen. The connect row reads box_connected to choose
 * between startLogin and the disconnect dialog, and the folder row opens the rename dialog. Both
 * sign-in and rename end in connect, which does its network work and pref writes in an AsyncTask;
 * onPostExecute then refreshes the rows. Shared state is the default preference file plus the
 * static AppState flags that tell a calling menu whether the account got connected.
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
import com.valvorio.easybackup.appbackup.CloudAppBackup;

// Box settings: connect or disconnect, and the backup folder. Connecting stores box_access_token and
// box_refresh_token, finds or creates the backup folder (box_folder_name, "Backups" by default) in the Box root,
// keeps its id in box_folder_id and sets box_connected. A new folder name drops box_folder_id_apps, the cached
// "apps" folder of the old one.
@SuppressLint({"NewApi", "InflateParams"})
public class PrefsBoxActivity extends Activity {

	private TextView connectView;
	private TextView folderView;

	// Replaced on each connect call; the running task dismisses whichever dialog is current when
	// it finishes.
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_cloud_activity);

		// A failing tracker lookup is swallowed so the screen still opens.
		try {
			AppEasyBackup application = (AppEasyBackup) getApplication();
			application.getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		} catch (Exception e) {
		}

		TextView titleText = (TextView) findViewById(R.id.titletext);
		titleText.setText(R.string.box_settings);
		AppUtils.applyBoldFontToTextView(titleText, PrefsBoxActivity.this);

		connectView = (TextView) findViewById(R.id.textView_1);
		AppUtils.applyFontToTextView(connectView, PrefsBoxActivity.this);
		showConnectRow();

		connectView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read on every click rather than cached, so the action follows any connect or
				// disconnect since the screen opened.
				if (AppUtils.getDefaultPrefBoolean(PrefsBoxActivity.this, "box_connected", false)) {
					showDisconnectDialog();
				} else {
					startLogin();
				}
			}

		});

		folderView = (TextView) findViewById(R.id.textView_2);
		AppUtils.applyFontToTextView(folderView, PrefsBoxActivity.this);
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

	// The Connect row: its status line and the checkbox of box_connected.
	private void showConnectRow() {
		boolean connected = AppUtils.getDefaultPrefBoolean(PrefsBoxActivity.this, "box_connected", false);
		// Both parts come from string resources, so nothing here is escaped before fromHtml.
		connectView.setText(Html.fromHtml("<b>" + getString(R.string.connect) + "</b><br><small>"
				+ (connected ? getString(R.string.connected) : getString(R.string.not_connected, getString(R.string.box)))
				+ "</small>"));
		connectView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				connected ? R.drawable.checkbox_2 : R.drawable.checkbox_1, 0);
	}

	private void showFolderRow() {
		// The folder name is user input, so htmlEncode keeps characters such as & or < from being
		// read as markup; "A&B" shows as A&B.
		folderView.setText(Html.fromHtml("<b>"
				+ TextUtils.htmlEncode(AppUtils.getDefaultPrefString(PrefsBoxActivity.this, "box_folder_name", "Backups"))
				+ "</b><br><small>" + getString(R.string.box_backups_mess) + "</small>"));
	}

	// Lets the user rename the backup folder. An empty name is ignored. The ids of the old folder are dropped;
	// while connected, the folder of the new name is found or created at once.
	private void showFolderNameDialog() {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(PrefsBoxActivity.this);
			builder.setTitle(R.string.box_backups_mess);
			final EditText folderInput = new EditText(PrefsBoxActivity.this);
			folderInput.setText(AppUtils.getDefaultPrefString(PrefsBoxActivity.this, "box_folder_name", "Backups"));
			folderInput.setPadding(20, 20, 20, 10);
			builder.setView(folderInput);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// Trimmed first, so a name of only spaces counts as empty and keeps the
						// old folder.
						String folderName = folderInput.getText().toString().trim();
						if (!folderName.contentEquals("")) {
							AppUtils.putDefaultPrefString(PrefsBoxActivity.this, "box_folder_name", folderName);
							// Dropped before connect runs, so a failed reconnect leaves no id from
							// the old folder behind.
							AppUtils.removeDefaultPrefs(PrefsBoxActivity.this,
									new String[] { "box_folder_id", "box_folder_id_apps" });
							showFolderRow();
							if (AppUtils.getDefaultPrefBoolean(PrefsBoxActivity.this, "box_connected", false)) {
								// false reuses the stored connection. Unlike startLogin, no
								// network check comes first, and any failure shows
								// connection_error.
								connect(false);
							}
						}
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
			// Opens the keyboard as soon as the dialog shows, so the name can be typed straight
			// away.
			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg.show();

		} catch (Exception e) {
		}

	}

	// Asks before disconnecting. On yes, drops the tokens and every Box preference.
	private void showDisconnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PrefsBoxActivity.this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.disconnect_msg, getString(R.string.box)))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// box_folder_name goes too, so the folder row falls back to Backups.
						AppUtils.removeDefaultPrefs(PrefsBoxActivity.this,
								new String[] { "box_connected", "box_access_token", "box_refresh_token",
										"box_folder_id", "box_folder_id_apps", "box_folder_name" });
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

	// Signs in through the Box stand-in (com.b.a.b.signIn). Without a network, only a toast is shown.
	private void startLogin() {
		if (AppUtils.isNetworkAvailable(PrefsBoxActivity.this)) {
			connect(true);
		} else {
			AppUtils.showToast(PrefsBoxActivity.this, getString(R.string.no_connection),
					Gravity.CENTER, 20, Toast.LENGTH_SHORT);
		}
	}

	// With signIn, a new sign-in whose tokens are kept; otherwise the stored connection. Then finds or creates
	// the backup folder in the Box root and keeps its id.
	private void connect(final boolean signIn) {

		// Shown before the task starts and dismissed in onPostExecute on both outcomes.
		progressDialog = new ProgressDialog(PrefsBoxActivity.this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.show();

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					com.b.a.b api = signIn ? com.b.a.b.signIn("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET")
							: CloudAppBackup.createBoxClient(PrefsBoxActivity.this);
					// Read inside the task, after a rename has written it, so the new name is the
					// one searched for.
					String folderName = AppUtils.getDefaultPrefString(PrefsBoxActivity.this, "box_folder_name", "Backups");
					String folderId = null;
					com.b.a.i root = new com.b.a.i(api, "0");
					// The first entry that passes the instanceof test and equals folderName
					// exactly and case-sensitively wins. Entries failing the test are skipped even
					// when their name matches.
					for (com.b.a.j.a_2 item : root) {
						if (item instanceof com.b.a.i.a_2 && folderName.contentEquals(item.a())) {
							folderId = item.c();
							break;
						}
					}
					// folderId is still null only when nothing matched.
					if (folderId == null) {
						folderId = root.a(folderName).c();
					}
					// Tokens are written only after the folder is settled, so a failed lookup or
					// create saves no tokens and leaves box_connected unchanged.
					if (signIn) {
						AppUtils.putDefaultPrefString(PrefsBoxActivity.this, "box_access_token", api.c());
						AppUtils.putDefaultPrefString(PrefsBoxActivity.this, "box_refresh_token", api.d());
					}
					AppUtils.putDefaultPrefString(PrefsBoxActivity.this, "box_folder_id", folderId);
					// A cached apps-folder id belonged to the earlier folder, so it is cleared
					// even when box_folder_id comes out the same.
					AppUtils.removeDefaultPrefs(PrefsBoxActivity.this, new String[] { "box_folder_id_apps" });
					// Set last, so once it is true box_folder_id, and after a sign-in both tokens,
					// are already stored.
					AppUtils.putDefaultPrefBoolean(PrefsBoxActivity.this, "box_connected", true);
					return true;
				} catch (Exception e) {
					// Every failure collapses to false and its cause is dropped.
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean connected) {
				try {
					// dismiss can throw once the activity's window is gone; the catch keeps
					// onPostExecute going.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}

				if (!connected) {
					Toast.makeText(PrefsBoxActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
					return;
				}
				// The folder row needs no redraw here, since it already shows the name read from
				// prefs.
				showConnectRow();

				// Opened from a menu to connect the account: go back to it.
				if (signIn && AppState.configuringAccount) {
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
		if (AppUtils.getDefaultPrefBoolean(PrefsBoxActivity.this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppUtils.getDefaultPrefBoolean(PrefsBoxActivity.this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

}
