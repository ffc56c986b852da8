/*
 * Five seconds after any broadcast, checks whether to post a reminder notification to back up. The
 * check needs network access and the "backup_notification" preference (default true). It then
 * needs more than three days since the last reminder, taken from the first entry of
 * "daily_asked_to_backup", and more than ten days since the time in "backup_infos". Posting saves
 * the current time as that list, so the next reminder waits three more days. Any exception ends
 * the check silently.
 */
package com.valvorio.easybackup.backupnotif;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.NotificationHelper;
import com.valvorio.easybackup.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class NetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Handler() binds to the looper of the thread calling onReceive, so the delayed check runs
		// on that thread.
		Handler handler1 = new Handler();

		handler1.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {

					if (AppUtils.isNetworkAvailable(context)) {

						if (AppUtils.getDefaultPrefBoolean(context,
								"backup_notification", true)) {

							String askedForBackup = "1";
							if (AppUtils.loadStringList(context,
									"daily_asked_to_backup") != null)
								askedForBackup = AppUtils.loadStringList(
										context, "daily_asked_to_backup").get(0);

							long lastAskedForBackup = AppUtils
									.parseLongOrDefault(askedForBackup, -1);
							long currentTime = System.currentTimeMillis();

							// Three days is 259,200,000 ms and the ten-day limit below is
							// 864,000,000 ms; both fit in an int, so these products do not
							// overflow.
							if (currentTime - lastAskedForBackup > 3 * 24 * 60 * 60 * 1000) {
								long lastBackupTime = -1;
								String backupInfos = AppUtils
										.getDefaultPrefString(context,
												"backup_infos", null);
								if (backupInfos != null) {
									lastBackupTime = AppUtils
											.parseLongOrDefault(backupInfos, -1);
								}

								// With no "backup_infos" value the time stays -1, and no reminder
								// is posted however long ago the last one was.
								if (lastBackupTime != -1) {
									if (System.currentTimeMillis()
											- lastBackupTime > 10 * 24 * 60 * 60 * 1000) {

										NotificationHelper notificationHelper = new NotificationHelper(
												context);
										notificationHelper
												.showNotification(
														context.getString(R.string.notify_to_backup),
														context.getString(R.string.app_name),
														context.getString(R.string.notify_to_backup),
														507, "notifyToBAckup");

										ArrayList<String> savedTime = new ArrayList<String>();
										savedTime.add(String.valueOf(System
												.currentTimeMillis()));
										AppUtils.saveStringList(savedTime,
												context,
												"daily_asked_to_backup");
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}, 5000);

	}
}
