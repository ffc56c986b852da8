/*
 * Shows the progress of an app backup run by BackupAppService and its summary at the end. onCreate
 * starts the service when an "apps_to_backup" list exists and "backup_app_service_running" is
 * false. It closes the screen when there is no list and no run in progress. While the screen is
 * resumed, a receiver for "valvorio.APPBACKUP" fills the progress views, and a "finished" extra
 * calls showAppBackupResult, which also runs on each resume. Back navigation only moves the task
 * to the background while the service runs.
 */
package com.valvorio.easybackup.backuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Progress screen for app backups. It pairs "apps_to_backup", "valvorio.APPBACKUP" and the
 * "backup_app_service_running" flag with BackupAppService.
 */
@SuppressLint("NewApi")
public class BackupAppActivity extends Activity {

	private BroadcastReceiver progressReceiver;
	/**
	 * These views are found lazily by the progress receiver on its first broadcast.
	 */
	private TextView backupProgressTextView;
	private TextView percentTextView;
	private TextView progressTotalTextView;
	private ProgressBar backupProgressBar;

	private ArrayList<String> appsToBackup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_backup_activity);

		try {
			AppEasyBackup application = (AppEasyBackup) getApplication();
			application.getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		} catch (Exception e) {
		}

		appsToBackup = AppUtils.loadStringList(this, "apps_to_backup");
		if (appsToBackup != null) {
			if (!AppUtils.getDefaultPrefBoolean(this,
					"backup_app_service_running", false)) {
				Intent backupService = new Intent(this,
						BackupAppService.class);
				startService(backupService);
			}
		} else {
			if (!AppUtils.getDefaultPrefBoolean(this,
					"backup_app_service_running", false)) {
				finish();
			}
		}

		setupAds();
	}

	/**
	 * Stops the service and clears its running flag directly, so back navigation then finishes the
	 * screen.
	 */
	public void onClickCancel(View v) {
		Intent backupService = new Intent(this, BackupAppService.class);
		stopService(backupService);
		AppUtils.putDefaultPrefBoolean(this, "backup_app_service_running",
				false);
		finish();
	}

	/**
	 * Public static variant of showAppBackupResult usable with any activity. The only difference
	 * is that it passes 0 instead of 1 as the fourth argument to showAlertDialog.
	 */
	public static void showBackupResult(Activity act) {
		try {

			ArrayList<String> sumary = AppUtils.loadStringList(act,
					"show_appbackup_sumary");
			if (sumary != null) {

				// The message is the summary's second entry, so a list with fewer than two entries
				// throws, and the catch skips the dialog and the file deletions.
				AppUtils.showAlertDialog(act, sumary.get(1),
						act.getString(R.string.backup_completed), 0,
						R.string.ok, 0, false, true);

				new File(act.getDir("store", MODE_PRIVATE),
						"show_appbackup_sumary").delete();

				new File(act.getDir("store", MODE_PRIVATE),
						"apps_to_backup").delete();

				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 1);
				params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				RelativeLayout backupProgressLayout = (RelativeLayout) act
						.findViewById(R.id.backup_progress);
				if (backupProgressLayout != null)
					backupProgressLayout.setLayoutParams(params1);

				if (AppUtils.getDefaultPrefBoolean(act, "vibration_key", true)) {
					AppUtils.vibrate2(100, act);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Called by the receiver and by onResume. Shows the stored summary, then deletes the summary
	 * and "apps_to_backup" files from the private "store" directory. Unlike BackupActivity, there
	 * is no failure list and no cache clear.
	 */
	private void showAppBackupResult() {
		try {

			ArrayList<String> sumary = AppUtils.loadStringList(this,
					"show_appbackup_sumary");
			if (sumary != null) {

				AppUtils.showAlertDialog(this, sumary.get(1),
						getString(R.string.backup_completed), 1, R.string.ok,
						0, false, true);

				new File(this.getDir("store", MODE_PRIVATE),
						"show_appbackup_sumary").delete();

				new File(this.getDir("store", MODE_PRIVATE),
						"apps_to_backup").delete();

				// A height of 1 pixel aligned to the top collapses the progress area after the
				// summary appears.
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 1);
				params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				RelativeLayout backupProgressLayout = (RelativeLayout) findViewById(R.id.backup_progress);
				if (backupProgressLayout != null)
					backupProgressLayout.setLayoutParams(params1);

				if (AppUtils.getDefaultPrefBoolean(this, "vibration_key", true)) {
					AppUtils.vibrate2(100, this);
				}
			}
		} catch (Exception e) {
		}
	}

	private void setupAds() {
		if (AppUtils.getDefaultPrefBoolean(this, "ads", true)) {

		}
	}

	public void goBack(View v) {
		if (AppUtils.getDefaultPrefBoolean(this, "backup_app_service_running",
				false)) {
			moveTaskToBack(true);
		} else {
			// AppState.returnToMain is set only on this finishing path, not when the task just
			// moves to the background.
			AppState.returnToMain = true;
			this.finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.fade_out_500);
		}
	}

	@Override
	public void onBackPressed() {
		// Same behaviour as goBack, applied to the system back key.
		if (AppUtils.getDefaultPrefBoolean(this, "backup_app_service_running",
				false)) {
			moveTaskToBack(true);
		} else {
			AppState.returnToMain = true;
			this.finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.fade_out_500);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported only while the "analytics" preference is true, its default.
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

	@Override
	public void onPause() {
		// The foreground flag is cleared first; the catch covers a receiver that was never
		// registered.
		AppUtils.putDefaultPrefBoolean(this, "backup_app_act_running", false);
		try {
			unregisterReceiver(progressReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the screen as in the foreground, matching the false written in onPause.
		AppUtils.putDefaultPrefBoolean(this, "backup_app_act_running", true);
		try {
			IntentFilter intentFilter = new IntentFilter("valvorio.APPBACKUP");

			progressReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						try {

							// If a lookup returns null, the following call throws and the receiver
							// returns, so the next broadcast retries the lookup.
							if (backupProgressTextView == null) {
								backupProgressTextView = (TextView) findViewById(R.id.backup_text);
								backupProgressTextView.setText(intent
										.getStringExtra("backupText"));
							}
							if (percentTextView == null) {
								percentTextView = (TextView) findViewById(R.id.percent);
								percentTextView.setText(intent
										.getStringExtra("percentText"));
							}
							if (progressTotalTextView == null) {
								progressTotalTextView = (TextView) findViewById(R.id.progress_outoff_total);
								progressTotalTextView.setText(intent
										.getStringExtra("progress_total"));
							}
							if (backupProgressBar == null) {
								backupProgressBar = (ProgressBar) findViewById(R.id.backup_total);
								backupProgressBar.setProgress(intent
										.getIntExtra("progressInt", 0));
							}

						} catch (Exception e) {
							return;
						}

						// Separate tries keep one failing view from blocking the other updates.
						try {
							backupProgressTextView.setText(intent
									.getStringExtra("backupText"));
						} catch (Exception e) {
						}

						try {
							percentTextView.setText(intent
									.getStringExtra("percentText"));
						} catch (Exception e) {
						}

						try {
							progressTotalTextView.setText(intent
									.getStringExtra("progress_total"));
						} catch (Exception e) {
						}

						try {
							backupProgressBar.setProgress(intent.getIntExtra(
									"progressInt", 0));
						} catch (Exception e) {
						}

						try {
							// A "finished" extra shows the summary without waiting for another
							// onResume.
							if (intent.getBooleanExtra("finished", false)) {
								showAppBackupResult();
							}
						} catch (Exception e) {
						}
					}
				}
			};

			registerReceiver(progressReceiver, intentFilter);
			// Shows a summary that was stored while the screen was paused and not listening.
			showAppBackupResult();
		} catch (Exception e) {

		}
	}
}
