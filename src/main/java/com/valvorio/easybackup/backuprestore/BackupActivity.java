/*
 * Shows the progress of a backup run by BackupService and the result once it ends. onCreate starts
 * the service only when the "backup_choices" and "backup_location_and_name" lists both exist and
 * the "backup_service_running" preference is false. It closes the screen when there are no choices
 * and no run in progress. While the screen is resumed, a receiver for "valvorio.BACKUP" copies
 * broadcast extras into the progress views, and a "finished" extra triggers showBackupResult,
 * which also runs on every resume.
 */
package com.valvorio.easybackup.backuprestore;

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

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.cl;
import com.amazon.device.ads.e;
import com.amazon.device.ads.m;
import com.amazon.device.ads.p;
import com.amazon.device.ads.w;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows progress from the "valvorio.BACKUP" broadcasts and starts BackupService when a backup is
 * queued.
 */
public class BackupActivity extends Activity {

	/**
	 * Created anew in every onResume and unregistered in onPause, so it only listens while the
	 * screen is in the foreground.
	 */
	private BroadcastReceiver progressReceiver;

	private cl interstitialAd;
	/**
	 * These four views are looked up lazily by the progress receiver on its first broadcast, not
	 * in onCreate.
	 */
	private TextView backupProgressTextView;
	private TextView percentTextView;
	private TextView progressTotalTextView;
	private ProgressBar backupProgressBar;

	private ArrayList<String> backupChoices;
	private ArrayList<String> backupLocationAndName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_backup_activity);

		try {
			AppEasyBackup application = (AppEasyBackup) getApplication();
			application.getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		} catch (Exception e) {
		}

		backupChoices = AppUtils.loadStringList(this, "backup_choices");
		if (backupChoices != null) {
			backupLocationAndName = AppUtils.loadStringList(this,
					"backup_location_and_name");
			if (backupLocationAndName != null) {
				// The preference check skips startService when a run is already flagged as in
				// progress.
				if (!AppUtils.getDefaultPrefBoolean(this,
						"backup_service_running", false)) {
					Intent backupService = new Intent(this,
							BackupService.class);
					startService(backupService);
				}
			}
		} else {
			// With no choices and no run in progress the screen closes; setupAds below still runs,
			// because finish does not end onCreate.
			if (!AppUtils.getDefaultPrefBoolean(this,
					"backup_service_running", false)) {
				finish();
			}
		}

		setupAds();
	}

	/**
	 * Clears the running flag itself, so back navigation and a later onCreate treat the run as
	 * over right away.
	 */
	public void onClickCancel(View v) {
		Intent backupService = new Intent(this, BackupService.class);
		stopService(backupService);
		AppUtils.putDefaultPrefBoolean(this, "backup_service_running", false);
		finish();
	}

	/**
	 * A summary takes priority over a failure, and the first entry of "show_backup_failed" is the
	 * failure message. Nothing happens when neither list exists. Any exception, such as one from
	 * an empty failure list, is swallowed.
	 */
	public static void showBackupResult(Activity act) {
		try {

			ArrayList<String> sumary = AppUtils.loadStringList(act,
					"show_backup_sumary");
			ArrayList<String> failed = AppUtils.loadStringList(act,
					"show_backup_failed");

			if (sumary != null || failed != null) {

				if (sumary != null) {

					AppUtils.showBackupPromptDialog(
							act,
							AppUtils.buildInfoSummary(sumary, act),
							act.getString(R.string.backup_completed),
							0,
							R.string.ok,
							R.string.view,
							true,
							AppUtils.loadStringList(act,
									"backup_location_and_name"));

					// Only the summary branch deletes the summary and choices files from the
					// private "store" directory; both branches then delete the failure and
					// location files.
					new File(act.getDir("store", MODE_PRIVATE),
							"show_backup_sumary").delete();

					new File(act.getDir("store", MODE_PRIVATE),
							"backup_choices").delete();
				} else if (failed != null) {

					AppUtils.showAlertDialogWithRetry(act, failed.get(0),
							act.getString(R.string.app_name), 0, R.string.ok,
							R.string.share_app, false, true);
				}

				new File(act.getDir("store", MODE_PRIVATE), "show_backup_failed")
						.delete();

				new File(act.getDir("store", MODE_PRIVATE),
						"backup_location_and_name").delete();

				// A height of 1 pixel aligned to the parent's top collapses the progress area once
				// a result is shown.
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

				AppUtils.clearCacheAsync(act);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Nothing happens unless the "ads" preference is true (the default). The cl instance is only
	 * built while AppState.adsShown is below 3, the same limit goBack and onBackPressed check
	 * before calling h() on it.
	 */
	private void setupAds() {
		try {

			final AdLayout adView = (AdLayout) findViewById(R.id.adview_banner_1);

			if (AppUtils.getDefaultPrefBoolean(this, "ads", true)) {
				adView.setVisibility(View.VISIBLE);
				adView.setListener(new p() {

					@Override
					public void c(e ad) {

					}

					@Override
					public void b(e ad) {

					}

					@Override
					public void a(e ad, w properties) {

					}

					@Override
					public void a(e ad, m error) {
						// The failing banner is hidden for every error value, not only NO_FILL.
						try {
							adView.setVisibility(View.GONE);

							m.a_2 errorCode = error.a();

							// Nothing to show here: fall back to the bottom banner
							if (errorCode == m.a_2.NO_FILL) {
								AdLayout adView4 = (AdLayout) BackupActivity.this
										.findViewById(R.id.adview_bottom_4);

								adView4.setVisibility(View.VISIBLE);
								adView4.e();
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void a(e ad) {

					}
				});

				// Start loading the banner ad.
				adView.e();

				if (AppState.adsShown < 3) {
					interstitialAd = new cl(this);

					interstitialAd.a(new p() {

						@Override
						public void c(e ad) {

						}

						@Override
						public void b(e ad) {

						}

						@Override
						public void a(e ad, w properties) {

						}

						@Override
						public void a(e ad, m error) {

						}

						@Override
						public void a(e ad) {

						}
					});

					interstitialAd.b();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * While the running flag is set, the task only moves to the background, leaving the service
	 * and this screen alive. Otherwise h() is called and the shared AppState.adsShown count is
	 * raised while it is below 3, and the screen finishes.
	 */
	public void goBack(View v) {
		if (AppUtils.getDefaultPrefBoolean(this, "backup_service_running",
				false)) {
			moveTaskToBack(true);
		} else {

			try {
				if (AppUtils.getDefaultPrefBoolean(this, "ads", true)) {
					if (AppState.adsShown < 3) {
						interstitialAd.h();
						++AppState.adsShown;
					}
				}
			} catch (Exception e) {
			}

			this.finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.fade_out_500);
		}
	}

	@Override
	public void onBackPressed() {
		if (AppUtils.getDefaultPrefBoolean(this, "backup_service_running",
				false)) {
			moveTaskToBack(true);
		} else {

			try {
				if (AppUtils.getDefaultPrefBoolean(this, "ads", true)) {
					if (AppState.adsShown < 3) {
						interstitialAd.h();
						++AppState.adsShown;
					}
				}
			} catch (Exception e) {
			}

			this.finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.fade_out_500);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported to GoogleAnalytics only while the "analytics" preference is
		// true, which is its default.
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
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, for example after onResume failed; that exception is caught here.
		AppUtils.putDefaultPrefBoolean(this, "backup_act_running", false);
		try {
			unregisterReceiver(progressReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.putDefaultPrefBoolean(this, "backup_act_running", true);
		try {
			IntentFilter intentFilter = new IntentFilter("valvorio.BACKUP");

			progressReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						try {

							// On the first broadcast each view is found and filled. If a lookup
							// returns null, the following call throws, the receiver returns, and
							// the next broadcast tries again.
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

						// Each update has its own try, so one failing view does not stop the
						// others; on the first broadcast these repeat the values just set.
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
							// A "finished" extra shows the result at once, because a screen that
							// is already resumed gets no further onResume call.
							if (intent.getBooleanExtra("finished", false)) {
								showBackupResult(BackupActivity.this);
							}
						} catch (Exception e) {
						}
					}
				}
			};

			registerReceiver(progressReceiver, intentFilter);

			// Shows any result stored while the screen was paused, when no receiver was registered
			// to see the "finished" broadcast.
			showBackupResult(BackupActivity.this);
		} catch (Exception e) {

		}
	}
}
