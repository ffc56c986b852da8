/*
 * Builds the backup-location picker, a five-item list of SD card, Dropbox, Google Drive, OneDrive
 * and Box with an icon drawn on each row. Choosing a usable location, meaning mounted storage or a
 * true "..._connected" preference, stores a fixed string in the "backuplocation" preference and
 * relaunches the app's launch activity so screens read the new value. A cloud service that is not
 * connected instead opens a dialog that offers the settings screen.
 */
package com.valvorio.easybackup.appbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.prefs.PrefsActivity;

public class BackupLocationDialog {

	/**
	 * Host screen used for strings, resources, preferences, view lookup and starting activities.
	 */
	private Activity activity;


	BackupLocationDialog(Activity activity) {
		this.activity = activity;
	}


	protected void showLocationDialog() {
		// Positions 0 to 4 in this array must match the icon switch in getView, the case numbers
		// in onClick and the service numbers passed to showNotConnectedDialog.
		final String[] items = new String[] { activity.getString(R.string.sd_card), activity.getString(R.string.dropbox), 
				activity.getString(R.string.google_drive), activity.getString(R.string.onedrive), activity.getString(R.string.box) };

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.backup_store));
		builder.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item,
				android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				if (textView != null) {
					//Add margin between image and text (support various screen densities)
					int dp = (int) (6 * activity.getResources().getDisplayMetrics().density + 0.6f);

					int resId = 0;
					switch (position) {
					case 0:
						resId = R.drawable.sdcard;
						break;

					case 1:
						resId = R.drawable.dropbox;
						break;

					case 2:
						resId = R.drawable.googledrive;
						break;

					case 3:
						resId = R.drawable.onedrive;
						break;

					case 4:
						resId = R.drawable.box;
						break;
					}
					// The icon goes left of the text, separated by the padding computed above; for
					// example, density 2.0 gives 6 * 2.0 + 0.6 = 12.6, which the cast turns into
					// 12 pixels.
					textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
					textView.setCompoundDrawablePadding(dp);
				}
				return view;
			}
		}, new DialogInterface.OnClickListener() {
			// appBackupRequested is set before any check, so it stays true even when the choice is
			// refused. Cases 0, 2 and 3 act only when the host layout has the backup_locations
			// button, while the Dropbox and Box cases skip that check. The stored values "sdcard",
			// "dropbox", "drive", "onedrive" and "boxbackup" are the strings AppBackupActivity
			// compares against; exceptions are swallowed.
			public void onClick(DialogInterface dialog, int item) {
				try {
					AppState.appBackupRequested = true;
					ImageButton locationGet = (ImageButton) activity.findViewById(R.id.backup_locations);

					switch (item) {
					case 0:
						if (locationGet != null) {
							if (AppUtils.isExternalStorageMounted()) {
								AppUtils.putDefaultPrefString(activity, "backuplocation", "sdcard");
								// Only the SD card choice sets refreshRequired before the
								// relaunch.
								AppState.refreshRequired = true;
								// NEW_TASK with CLEAR_TOP restarts the app at its launch activity,
								// so its screens are rebuilt with the new location.
								Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
								mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(mStartActivity);
							}
							else {
								AppUtils.showAlertDialog(activity, activity.getString(R.string.no_external_storage), 
										null, 0, R.string.ok, 0, false, false);
							}
						}
						break;

					case 1:
						if (AppUtils.getDefaultPrefBoolean(activity, "dropbox_connected", false)) {
							AppUtils.putDefaultPrefString(activity, "backuplocation", "dropbox");
							Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
							mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivity(mStartActivity);
						}
						else {
							showNotConnectedDialog(1);
						}
						break;

					case 2:
						if (locationGet != null) {
							if (AppUtils.getDefaultPrefBoolean(activity, "drive_connected", false)) {
								AppUtils.putDefaultPrefString(activity, "backuplocation", "drive");
								Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
								mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(mStartActivity);								
							}	
							else {
								showNotConnectedDialog(2);
							}
						}
						break;

					case 3:
						if (locationGet != null) {
							if (AppUtils.getDefaultPrefBoolean(activity, "onedrive_connected", false)) {
								AppUtils.putDefaultPrefString(activity, "backuplocation", "onedrive");
								Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
								mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(mStartActivity);								
							}
							else {
								showNotConnectedDialog(3);
							}
						}
						break;

					case 4:
						if (AppUtils.getDefaultPrefBoolean(activity, "box_connected", false)) {
							AppUtils.putDefaultPrefString(activity, "backuplocation", "boxbackup");
							Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
							mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivity(mStartActivity);								
						}
						else {
							showNotConnectedDialog(4);
						}
						break;	
					}
				}
				catch (Exception e) {}
			}
		});
		AlertDialog locationDialog = builder.create();
		locationDialog.show();
	}


	/**
	 * service uses the list positions 1 to 4, and any other value leaves the title and message
	 * unset. The not_connected string is formatted with the service name; Yes opens the settings
	 * screen and Cancel only dismisses.
	 */
	private void showNotConnectedDialog(int service) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher);
		if (service == 1) {
			builder.setTitle(activity.getString(R.string.dropbox_settings));
			builder.setMessage(activity.getString(R.string.not_connected, activity.getString(R.string.dropbox)));			
		}
		if (service == 2) {
			builder.setTitle(activity.getString(R.string.drive_settings));
			builder.setMessage(activity.getString(R.string.not_connected, activity.getString(R.string.google_drive)));
		}
		if (service == 3) {
			builder.setTitle(activity.getString(R.string.onedrive_settings));
			builder.setMessage(activity.getString(R.string.not_connected, activity.getString(R.string.onedrive)));
		}
		if (service == 4) {
			builder.setTitle(activity.getString(R.string.box_settings));
			builder.setMessage(activity.getString(R.string.not_connected, activity.getString(R.string.box)));
		}
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(activity, PrefsActivity.class));
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog connect = builder.create();
		connect.show();
	}
}
