/*
 * Shows and edits the automatic backup schedule, keeping every setting in the default shared
 * preferences through AppUtils and re-arming BackupScheduler after changes. onCreate builds each
 * row from stored values: toggle rows show their state as a right-hand checkbox drawable, and the
 * other rows show an HTML summary and open a single- or multi-choice dialog. Confirming a dialog
 * writes the preference, refreshes its row and then calls updateAlarm, which works out the
 * interval as repeat number times parseDurationMillis(repeat amount). The two multi-choice dialogs
 * share selectedItems, backupItems and adapter: ChoiceAdapter writes checkbox changes into
 * selectedItems, and the save methods read them back. applyScheduleSettings is reached only from
 * the enable toggle; it also cancels the schedule when it is switched off and shows a status
 * toast.
 */
package com.valvorio.easybackup.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.schedule.BackupScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class PrefsScheduleActivity extends Activity {

	/**
	 * Rows kept as fields because dialog and toggle handlers rewrite their text or drawable after
	 * onCreate has returned.
	 */
	private TextView enableScheduleView, taskerCheckbox, backupChoicesView,
			locationView;
	/**
	 * Created in onCreate; updateAlarm, applyScheduleSettings and disableSchedule all depend on it
	 * being set first.
	 */
	private BackupScheduler scheduler;
	/**
	 * In-memory copies of the repeat preferences, null until a repeat dialog sets them or an alarm
	 * method loads them; once set they are not reloaded, so the dialogs update both the preference
	 * and the field.
	 */
	private String repeatNumber, repeatAmount;

	/**
	 * Rebuilt in place by each choice dialog, so only one of the two dialogs' option sets is live
	 * at a time.
	 */
	private ArrayList<BackupOption> backupItems;
	/**
	 * Option key to checked state for the open dialog; seeded by addItem and updated by
	 * ChoiceAdapter.onCheckedChanged.
	 */
	private HashMap<String, Boolean> selectedItems;
	private ChoiceAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_schedule_activity);

		// Any failure while fetching the tracker is swallowed so the screen still opens.
		try {
			((AppEasyBackup) getApplication())
					.getTracker(com.valvorio.easybackup.AppEasyBackup.TrackerType.APP_TRACKER);
		} catch (Exception e1) {

		}
		TextView ttitle = (TextView) findViewById(R.id.titletext);
		AppUtils.applyBoldFontToTextView(ttitle, this);

		scheduler = new BackupScheduler(PrefsScheduleActivity.this);

		enableScheduleView = (TextView) findViewById(R.id.textView_1);
		AppUtils.applyFontToTextView(enableScheduleView, this);
		enableScheduleView.setText(Html.fromHtml("<b>"
				+ getString(R.string.enableschedule) + "</b>"));
		// checkbox_2 marks a setting as on and checkbox_1 as off; the same pairing is used for
		// every toggle row.
		if (AppUtils.getDefaultPrefBoolean(this, "enable_schedule", false)) {
			enableScheduleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.checkbox_2, 0);
		} else {
			enableScheduleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.checkbox_1, 0);
		}
		enableScheduleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Flips enable_schedule and its icon, then applyScheduleSettings schedules or
				// cancels to match the new value.
				try {
					if (AppUtils.getDefaultPrefBoolean(
							PrefsScheduleActivity.this, "enable_schedule",
							false)) {
						enableScheduleView
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(
								PrefsScheduleActivity.this, "enable_schedule",
								false);
					} else {
						enableScheduleView
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(
								PrefsScheduleActivity.this, "enable_schedule",
								true);
					}
					applyScheduleSettings();
				} catch (Exception e) {
				}
			}
		});

		backupChoicesView = (TextView) findViewById(R.id.textView_11);
		AppUtils.applyFontToTextView(backupChoicesView, this);
		String backupChoicesString = AppUtils.getDefaultPrefString(this,
				"schedule_choices", null);
		// First visit only: a plain comma list becomes the default, without bookmarks from API 23
		// on and with folders only when a folder list exists and is non-empty. It is saved so that
		// addItem later starts with these options checked.
		if (backupChoicesString == null) {
			if (Build.VERSION.SDK_INT < 23) {
				backupChoicesString = "sms,mms,callog,calendar,bookmarks,dictionary,contact";
			} else {
				backupChoicesString = "sms,mms,callog,calendar,dictionary,contact";
			}
			try {
				ArrayList<String> foldersToBackup = AppUtils
						.loadStringList(PrefsScheduleActivity.this,
								"folders_to_backup");
				if (foldersToBackup != null) {
					if (foldersToBackup.size() > 0) {
						if (Build.VERSION.SDK_INT < 23) {
							backupChoicesString = "sms,mms,callog,calendar,bookmarks,"
									+ "dictionary,contact,folders";
						} else {
							backupChoicesString = "sms,mms,callog,calendar,"
									+ "dictionary,contact,folders";
						}
					}

				}

			} catch (Exception e) {
			}
			AppUtils.putDefaultPrefString(PrefsScheduleActivity.this,
					"schedule_choices", backupChoicesString);
		}
		// summarizeChoices matches by substring, so it accepts both this comma form and the
		// bracketed form written by saveBackupChoices.
		String summarizedBackupChoices = summarizeChoices(backupChoicesString);
		backupChoicesView.setText(Html.fromHtml("<b>"
				+ getString(R.string.backup) + "</b><br><small>"
				+ summarizedBackupChoices + "</small>"));
		backupChoicesView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showBackupChoicesDialog();
			}
		});

		locationView = (TextView) findViewById(R.id.textView_12);
		AppUtils.applyFontToTextView(locationView, this);
		String backupLocationsString = AppUtils.getDefaultPrefString(this,
				"schedule_location", null);
		String summarizedBackupLocations = "";
		// No stored locations means all locations, which matches the default list addItem uses for
		// schedule_location.
		if (backupLocationsString == null) {
			summarizedBackupLocations = getString(R.string.all_location);
		} else {
			summarizedBackupLocations = summarizeLocations(backupLocationsString);
		}
		locationView.setText(Html.fromHtml("<b>"
				+ getString(R.string.backup_location) + "</b><br><small>"
				+ summarizedBackupLocations + "</small>"));
		locationView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLocationDialog();
			}
		});

		TextView repeatView1 = (TextView) findViewById(R.id.textView_21);
		AppUtils.applyFontToTextView(repeatView1, this);
		// The repeat number is stored as a string, defaulting to "2".
		String number = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this, "repeatnumber",
				"2");
		repeatView1.setText(Html.fromHtml("<b>" + number + "</b>"));
		repeatView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showRepeatNumberDialog();
			}
		});

		TextView repeatView2 = (TextView) findViewById(R.id.textView_22);
		AppUtils.applyFontToTextView(repeatView2, this);
		String translation = "";

		try {
			// minhourdayvalues and minhourday are parallel arrays, stored value to label. An
			// unknown stored value gives indexOf -1, the array lookup throws, and the catch leaves
			// the label empty.
			String[] values = getResources().getStringArray(R.array.minhourday);
			String[] values1 = getResources().getStringArray(
					R.array.minhourdayvalues);
			String amount = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this, "repeatamount",
					"days");
			int index = Arrays.asList(values1).indexOf(amount);
			translation = values[index];
		} catch (Exception e) {
		}
		repeatView2.setText(Html.fromHtml("<b>" + translation + "</b>"));
		repeatView2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showRepeatAmountDialog();
			}
		});

		// Deletes the start_at preference each time this screen is created.
		AppUtils.removeDefaultPrefs(PrefsScheduleActivity.this,
				new String[] { "start_at" });

		TextView notifCheckbox = (TextView) findViewById(R.id.textView_55);
		AppUtils.applyFontToTextView(notifCheckbox, this);
		notifCheckbox.setText(Html.fromHtml("<b>"
				+ getString(R.string.disable_backup_notif) + "</b><br>"
				+ "<small>" + getString(R.string.summary_disable_backup)
				+ "</small>"));
		// backup_notif defaults to off; its handler only writes the preference and does not touch
		// the alarm.
		if (AppUtils.getDefaultPrefBoolean(this, "backup_notif", false)) {
			notifCheckbox.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.checkbox_2, 0);
		} else {
			notifCheckbox.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.checkbox_1, 0);
		}
		notifCheckbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					if (AppUtils.getDefaultPrefBoolean(
							PrefsScheduleActivity.this, "backup_notif", false)) {
						notifCheckbox
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(
								PrefsScheduleActivity.this, "backup_notif",
								false);
					} else {
						notifCheckbox
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(
								PrefsScheduleActivity.this, "backup_notif",
								true);
					}

				} catch (Exception e) {
				}
			}
		});

		// backup over wifi only

		final TextView checkboxWifi = (TextView) findViewById(R.id.textView_551);
		AppUtils.applyFontToTextView(checkboxWifi, this);
		checkboxWifi.setText(Html.fromHtml("<b>"
				+ getString(R.string.backup_over_wifi_only) + "</b>"));
		// The Wi-Fi toggle works like the others, but updateAlarm sits outside the try, so it runs
		// even if the preference write throws.
		if (AppUtils.getDefaultPrefBoolean(this, "backup_over_wifi_only", false)) {
			checkboxWifi.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.checkbox_2, 0);
		} else {
			checkboxWifi.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.checkbox_1, 0);
		}
		checkboxWifi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					if (AppUtils.getDefaultPrefBoolean(
							PrefsScheduleActivity.this,
							"backup_over_wifi_only", false)) {
						checkboxWifi
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(
								PrefsScheduleActivity.this,
								"backup_over_wifi_only", false);
					} else {
						checkboxWifi
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(
								PrefsScheduleActivity.this,
								"backup_over_wifi_only", true);
					}

				} catch (Exception e) {
				}
				updateAlarm();
			}
		});

		// keep number backups

		TextView keepOldBackups = (TextView) findViewById(R.id.textView_56);
		AppUtils.applyFontToTextView(keepOldBackups, this);
		String summarizedOldBackupKeepTime = "";
		try {
			String[] translatedTimes = getResources().getStringArray(
					R.array.keep_backups);
			String[] times = getResources().getStringArray(
					R.array.keep_backups_values);
			// keep_backups_values and keep_backups are parallel arrays. Index 0 shows the keep_all
			// string, index 1 adds the singular day word and higher indexes add the plural. For
			// example, index 2 shows translatedTimes[2] followed by the days string. A stored
			// value not in the array throws at the lookup and leaves the summary empty.
			String oldBackupKeepTime = AppUtils.getDefaultPrefString(
					PrefsScheduleActivity.this, "keepoldbackups", "keepall");
			int index = Arrays.asList(times).indexOf(oldBackupKeepTime);
			summarizedOldBackupKeepTime = translatedTimes[index];
			if (index == 1) {
				summarizedOldBackupKeepTime += " " + getString(R.string.day);
			} else if (index > 1) {
				summarizedOldBackupKeepTime += " " + getString(R.string.days);
			} else {
				summarizedOldBackupKeepTime = getString(R.string.keep_all);
			}

		} catch (Exception e) {
		}
		keepOldBackups
				.setText(Html.fromHtml("<b>"
						+ getString(R.string.keep_old_backups)
						+ "</b><br><small>" + summarizedOldBackupKeepTime
						+ "</small>"));
		keepOldBackups.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showKeepBackupsDialog();
			}
		});

	}

	/**
	 * Appends a label for each known key found anywhere in rawChoices, in a fixed order, each
	 * followed by ", ". Folders is last and has no separator, and it is listed only while the
	 * folder list is non-empty. For example, "sms,contact" becomes "SMS, Contacts, " and then has
	 * its trailing separator cut.
	 */
	private String summarizeChoices(String rawChoices) {
		String summarizedChoices = "";
		if (rawChoices.contains("sms")) {
			summarizedChoices += getString(R.string.sms) + ", ";
		}
		if (rawChoices.contains("mms")) {
			summarizedChoices += getString(R.string.mms) + ", ";
		}
		if (rawChoices.contains("callog")) {
			summarizedChoices += getString(R.string.callog) + ", ";
		}
		if (rawChoices.contains("calendar")) {
			summarizedChoices += getString(R.string.calendar) + ", ";
		}
		if (rawChoices.contains("bookmarks")) {
			summarizedChoices += getString(R.string.bookmarks) + ", ";
		}
		if (rawChoices.contains("dictionary")) {
			summarizedChoices += getString(R.string.dictionary) + ", ";
		}
		if (rawChoices.contains("contact")) {
			summarizedChoices += getString(R.string.contact) + ", ";
		}
		try {
			ArrayList<String> foldersToBackup = AppUtils.loadStringList(
					PrefsScheduleActivity.this, "folders_to_backup");
			if (foldersToBackup != null) {
				if (foldersToBackup.size() > 0) {
					if (rawChoices.contains("folders")) {
						summarizedChoices += getString(R.string.folders);
					}

				}

			}

		} catch (Exception e) {
		}

		// When nothing matched the string is empty, substring(-2) throws, and the catch returns
		// the please_select prompt instead.
		try {
			if (summarizedChoices.substring(summarizedChoices.length() - 2)
					.contentEquals(", ")) {
				summarizedChoices = summarizedChoices.substring(0,
						summarizedChoices.length() - 2);
			}
		} catch (Exception e) {
			summarizedChoices = getString(R.string.please_select);
		}
		return summarizedChoices;
	}

	/**
	 * Expects the bracketed form produced by ArrayList.toString. "[sdcard, drive]" loses its outer
	 * characters, is split on commas and trimmed to sdcard and drive, and each key then needs an
	 * exact match. Input shorter than two characters makes substring throw, so nothing matches and
	 * the method returns please_select.
	 */
	private String summarizeLocations(String rawChoices) {
		String summarizedChoices = "";
		// strip the surrounding brackets of the stored list
		String trimmedChoices = "";
		try {
			trimmedChoices = rawChoices.toString().substring(1,
					rawChoices.toString().length() - 1);
		} catch (Exception e) {
		}

		String[] split = trimmedChoices.split(",");
		ArrayList<String> locations = new ArrayList<String>();
		for (String e : split) {
			locations.add(e.trim());
		}

		if (locations.contains("sdcard")) {
			summarizedChoices += getString(R.string.sd_card) + ", ";
		}
		if (locations.contains("gmail")) {
			summarizedChoices += getString(R.string.gmail) + ", ";
		}
		if (locations.contains("dropbox")) {
			summarizedChoices += getString(R.string.dropbox) + ", ";
		}
		if (locations.contains("drive")) {
			summarizedChoices += getString(R.string.google_drive) + ", ";
		}
		if (locations.contains("onedrive")) {
			summarizedChoices += getString(R.string.onedrive) + ", ";
		}
		if (locations.contains("boxbackup")) {
			// Box is the last label and has no separator, so the trailing cut below only removes
			// one left by an earlier entry.
			summarizedChoices += getString(R.string.box);
		}

		try {
			if (summarizedChoices.substring(summarizedChoices.length() - 2)
					.contentEquals(", ")) {
				summarizedChoices = summarizedChoices.substring(0,
						summarizedChoices.length() - 2);
			}
		} catch (Exception e) {
			summarizedChoices = getString(R.string.please_select);
		}
		return summarizedChoices;
	}

	/**
	 * Preselects the stored value. If it is not in rnumber, idx is -1 and no item starts checked.
	 */
	private void showRepeatNumberDialog() {
		try {

			final String[] values = getResources().getStringArray(
					R.array.rnumber);

			String afterExchange = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this, "repeatnumber",
					"2");

			int idx = Arrays.asList(values).indexOf(afterExchange);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setSingleChoiceItems(values, idx,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							// The preference and the field are both written before updateAlarm, so
							// the new interval uses the chosen number.
							AppUtils.putDefaultPrefString(PrefsScheduleActivity.this,
									"repeatnumber", values[i]);

							repeatNumber = values[i];
							TextView repeatView1 = (TextView) findViewById(R.id.textView_21);
							repeatView1.setText(Html.fromHtml("<b>"
									+ values[i] + "</b>"));

							dialog.dismiss();
							updateAlarm();

						}
					});

			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			alert.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * Same pattern as the repeat number dialog: the list shows the translated labels, but the
	 * internal value at the same index is what gets stored.
	 */
	private void showRepeatAmountDialog() {
		try {

			final String[] translations = getResources().getStringArray(
					R.array.minhourday);
			final String[] values = getResources().getStringArray(
					R.array.minhourdayvalues);
			String afterExchange = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this, "repeatamount",
					"days");

			int idx = Arrays.asList(values).indexOf(afterExchange);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.language);

			alert.setSingleChoiceItems(translations, idx,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							AppUtils.putDefaultPrefString(PrefsScheduleActivity.this,
									"repeatamount", values[i]);
							repeatAmount = values[i];
							// show values inside box
							try {
								// indexOf finds the first matching value, so it equals i as long
								// as minhourdayvalues has no duplicates.
								int index = Arrays.asList(values).indexOf(
										values[i]);
								String translation = translations[index];
								TextView repeatView2 = (TextView) findViewById(R.id.textView_22);
								repeatView2.setText(Html.fromHtml("<b>"
										+ translation + "</b>"));

							} catch (Exception e) {
							}
							dialog.dismiss();
							updateAlarm();
						}
					});

			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			alert.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the same parallel keep_backups arrays and day/days suffix rule as onCreate, so the row
	 * reads the same after a change as after a restart.
	 */
	private void showKeepBackupsDialog() {
		try {

			final String[] translations = getResources().getStringArray(
					R.array.keep_backups);
			final String[] values = getResources().getStringArray(
					R.array.keep_backups_values);
			String afterExchange = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this,
					"keepoldbackups", "keepall");

			int idx = Arrays.asList(values).indexOf(afterExchange);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.keep_number_days);

			alert.setSingleChoiceItems(translations, idx,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							// save value selected
							AppUtils.putDefaultPrefString(PrefsScheduleActivity.this,
									"keepoldbackups", values[i]);

							// show values inside box
							try {
								int index = Arrays.asList(values).indexOf(
										values[i]);
								String translation = translations[index];
								String summarizedOldBackupKeepTime = "";
								summarizedOldBackupKeepTime = translation;
								if (index == 1) {
									summarizedOldBackupKeepTime += " "
											+ getString(R.string.day);
								} else if (index > 1) {
									summarizedOldBackupKeepTime += " "
											+ getString(R.string.days);
								} else {
									summarizedOldBackupKeepTime = getString(R.string.keep_all);
								}
								TextView keepOldBackups = (TextView) findViewById(R.id.textView_56);
								keepOldBackups
										.setText(Html
												.fromHtml("<b>"
														+ getString(R.string.keep_old_backups)
														+ "</b><br><small>"
														+ summarizedOldBackupKeepTime
														+ "</small>"));
							} catch (Exception e) {
							}
							dialog.dismiss();
							// updateAlarm passes the new keepoldbackups value on to the scheduler.
							updateAlarm();
						}
					});

			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			alert.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * Used only by the enable toggle. When enabled, the first run is now plus one interval and the
	 * same interval repeats; for example, an amount worth 3,600,000 ms with repeat "2" gives
	 * 7,200,000. An interval of 100 ms or less is not scheduled, but the status toast still
	 * reports it as enabled. A non-numeric repeat number makes Long.valueOf throw, and the catch
	 * skips both scheduling and the toast.
	 */
	private void applyScheduleSettings() {
		try {
			String oldBackups = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this,
					"keepoldbackups", "keepall");
			if (repeatNumber == null) {
				repeatNumber = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this,
						"repeatnumber", "2");
			}
			if (repeatAmount == null) {
				repeatAmount = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this,
						"repeatamount", "days");
			}

			if (AppUtils.getDefaultPrefBoolean(this, "enable_schedule", false)) {
				Long interval = Long.valueOf(repeatNumber)
						* AppUtils.parseDurationMillis(repeatAmount);
				if (interval > 100) {
					Long triggerTime = System.currentTimeMillis() + interval;
					scheduler.schedule(triggerTime, interval, oldBackups);
				}
				showScheduleStatus(interval, true);
			} else {
				disableSchedule();
				// The millis argument is ignored when enabled is false.
				showScheduleStatus(1l, false);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Called after every setting change. It mirrors applyScheduleSettings, but when the schedule
	 * is off it does nothing, neither cancelling nor showing a toast.
	 */
	private void updateAlarm() {
		try {
			String oldBackups = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this,
					"keepoldbackups", "keepall");
			if (repeatNumber == null) {
				repeatNumber = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this,
						"repeatnumber", "2");
			}
			if (repeatAmount == null) {
				repeatAmount = AppUtils.getDefaultPrefString(PrefsScheduleActivity.this,
						"repeatamount", "days");
			}

			if (AppUtils.getDefaultPrefBoolean(this, "enable_schedule", false)) {
				Long interval = Long.valueOf(repeatNumber)
						* AppUtils.parseDurationMillis(repeatAmount);
				if (interval > 100) {
					Long triggerTime = System.currentTimeMillis() + interval;
					scheduler.schedule(triggerTime, interval, oldBackups);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Splits millis into whole days, hours and minutes and drops the seconds. For example,
	 * 90,000,000 ms is 1500 minutes: 0 leftover minutes, 25 hours, 1 leftover hour and 1 day,
	 * giving "1 day and 1 hour ". The "and" joins days and hours only. The time shown is the first
	 * run, now plus millis, on a 24-hour clock. An interval under one minute leaves timeString
	 * empty.
	 */
	@SuppressLint("StringFormatMatches")
	private void showScheduleStatus(long millis, boolean enabled) {
		String statusText;
		if (enabled) {
			long Seconds = millis / 1000;
			long Minutes = Seconds / 60;
			long minutes = Minutes % 60;
			long Hours = Minutes / 60;
			long hours = Hours % 24;
			long days = Hours / 24;
			String timeString = "";

			if (days != 0) {
				if (hours != 0) {
					if (days == 1) {
						timeString = days + " " + getString(R.string.day) + " "
								+ getString(R.string.and) + " ";
					} else {
						timeString = days + " " + getString(R.string.days)
								+ " " + getString(R.string.and) + " ";
					}
				} else {
					if (days == 1) {
						timeString = days + " " + getString(R.string.day) + " ";
					} else {
						timeString = days + " " + getString(R.string.days)
								+ " ";
					}
				}
			}

			if (hours != 0) {
				if (hours == 1) {
					timeString += hours + " " + getString(R.string.hour) + " ";
				} else {
					timeString += hours + " " + getString(R.string.hours) + " ";
				}
			}

			if (minutes != 0) {
				timeString += minutes + " " + getString(R.string.minutes)
						+ " ";
			}

			long futureVal = System.currentTimeMillis() + millis;
			String scheduledTime = (String) DateFormat.format("kk:mm",
					futureVal);

			statusText = getString(R.string.scheduled_set_to_repeat, timeString,
					scheduledTime );
		} else {
			statusText = getString(R.string.scheduled_disabled);
		}
		AppUtils.showToast(this, statusText, Gravity.BOTTOM, 60, 1);
		return;
	}

	protected void showBackupChoicesDialog() {
		// selectedItems and backupItems are shared by both choice dialogs and rebuilt on each
		// open. addItem checks the options that are stored.
		if (selectedItems == null) {
			selectedItems = new HashMap<String, Boolean>();
		} else {
			selectedItems.clear();
		}
		if (backupItems == null) {
			backupItems = new ArrayList<BackupOption>();
		} else {
			backupItems.clear();
		}
		addItem(getString(R.string.sms), getResources()
				.getDrawable(R.drawable.sms), "sms");
		addItem(getString(R.string.mms),
				getResources().getDrawable(R.drawable.mms), "mms");
		addItem(getString(R.string.callog), getResources().getDrawable(
				R.drawable.callog), "callog");
		addItem(getString(R.string.calendar), getResources().getDrawable(
				R.drawable.calendar), "calendar");

		// Bookmarks is offered only below API 23, matching the defaults built in onCreate.
		if (Build.VERSION.SDK_INT < 23) {
			addItem(getString(R.string.bookmarks), getResources().getDrawable(
					R.drawable.bookmarks), "bookmarks");
		}
		addItem(getString(R.string.dictionary), getResources().getDrawable(
				R.drawable.dictionary), "dictionary");
		addItem(getString(R.string.contact), getResources().getDrawable(
				R.drawable.contact), "contact");
		// The folders option appears only while the stored folder list is non-empty;
		// summarizeChoices applies the same check.
		try {
			ArrayList<String> foldersToBackup = AppUtils.loadStringList(
					PrefsScheduleActivity.this, "folders_to_backup");
			if (foldersToBackup != null) {
				if (foldersToBackup.size() > 0) {
					addItem(getString(R.string.folders), getResources()
							.getDrawable(R.drawable.directory_icon), "folders");
				}

			}

		} catch (Exception e) {
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				PrefsScheduleActivity.this);
		builder.setTitle(R.string.backup);
		ListView modeList = new ListView(PrefsScheduleActivity.this);
		try {
			// Below API 11 the list gets an explicit white background and cache hint; from API 11
			// on only the cache hint is made transparent.
			if (Build.VERSION.SDK_INT < 11) {
				modeList.setCacheColorHint(Color.WHITE);
				modeList.setBackgroundColor(Color.WHITE);
			} else {
				modeList.setCacheColorHint(Color.TRANSPARENT);
			}

		} catch (Exception e) {
		}
		adapter = new ChoiceAdapter(PrefsScheduleActivity.this,
				R.layout.dialog_checkboxes, backupItems);
		modeList.setAdapter(adapter);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The choices are saved before the alarm snapshots them. An empty selection
						// is never stored; the dialog reopens instead.
						saveBackupChoices();
						updateAlarm();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setView(modeList);
		// Tapping anywhere on a row flips its checkbox. The adapter's change listener then records
		// the new state in selectedItems.
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ViewHolder rowHolder = (ViewHolder) view.getTag();
				if (rowHolder != null) {
					CheckBox checkbox = rowHolder.checkBox;
					if (checkbox.isChecked()) {
						checkbox.setChecked(false);
					} else {
						checkbox.setChecked(true);
					}
				}

			}
		});

		builder.show();
		AppUtils.clearCacheAsync(this);
	}

	private void addItem(String itemName, Drawable itemDrawable, String key) {
		BackupOption backupOption = new BackupOption();
		backupOption.setName(itemName);
		backupOption.setIcon(itemDrawable);
		backupOption.setKey(key);
		backupItems.add(backupOption);
		// An option starts out selected when it is stored; locations default to all of them.
		String stored = AppUtils.getDefaultPrefString(this, "schedule_choices", "") + "," + AppUtils.getDefaultPrefString(this, "schedule_location", "[sdcard, drive, onedrive, boxbackup, dropbox, gmail]");
		// Removes brackets and spaces so both the comma form and the "[a, b]" form reduce to bare
		// keys. For example, "[sms, contact],[sdcard, drive]" becomes sms,contact,sdcard,drive.
		// Choices and locations are merged, so each key is checked against both lists; the two
		// dialogs use distinct keys.
		selectedItems.put(key, Arrays.asList(stored.replaceAll("[\\[\\] ]", "").split(",")).contains(key));
	}

	/**
	 * Saves the checked keys in ArrayList.toString form, "[a, b]", in HashMap iteration order; the
	 * summary order comes from summarizeChoices, not from this list.
	 */
	private void saveBackupChoices() {
		boolean isValueTrue = false;
		for (Map.Entry<String, Boolean> shh : selectedItems.entrySet()) {
			Boolean value = shh.getValue();
			if (value == true) {
				isValueTrue = true;
				break;
			}
		}
		// With nothing checked, the dialog is rebuilt from the stored preferences, so unchecked
		// items return to their saved state, and a prompt toast is shown.
		if (isValueTrue) {
			ArrayList<String> tempList = new ArrayList<String>();
			for (Map.Entry<String, Boolean> shh : selectedItems.entrySet()) {
				Boolean value = shh.getValue();
				if (value == true) {
					tempList.add(shh.getKey());
				}
			}
			AppUtils.putDefaultPrefString(PrefsScheduleActivity.this,
					"schedule_choices", tempList.toString());
			String summarizedBackupChoices = summarizeChoices(tempList
					.toString());
			backupChoicesView.setText(Html.fromHtml("<b>"
					+ getString(R.string.backup) + "</b><br><small>"
					+ summarizedBackupChoices + "</small>"));
		} else {
			showBackupChoicesDialog();
			AppUtils.showToast(PrefsScheduleActivity.this,
					getString(R.string.please_select), Gravity.CENTER, 40, 1);
		}
	}

	/**
	 * Same flow as saveBackupChoices, but for schedule_location and the location row. The
	 * bracketed format it writes is what summarizeLocations expects.
	 */
	private void saveBackupLocations() {
		boolean isValueTrue = false;
		for (Map.Entry<String, Boolean> shh : selectedItems.entrySet()) {
			Boolean value = shh.getValue();
			if (value == true) {
				isValueTrue = true;
				break;
			}
		}
		if (isValueTrue) {
			ArrayList<String> tempList = new ArrayList<String>();
			for (Map.Entry<String, Boolean> shh : selectedItems.entrySet()) {
				Boolean value = shh.getValue();
				if (value == true) {
					tempList.add(shh.getKey());
				}
			}
			AppUtils.putDefaultPrefString(PrefsScheduleActivity.this,
					"schedule_location", tempList.toString());
			String summarizedBackupLocations = summarizeLocations(tempList
					.toString());
			locationView.setText(Html.fromHtml("<b>"
					+ getString(R.string.backup_location) + "</b><br><small>"
					+ summarizedBackupLocations + "</small>"));
		} else {
			showLocationDialog();
			AppUtils.showToast(PrefsScheduleActivity.this,
					getString(R.string.please_select), Gravity.CENTER, 40, 1);
		}
	}

	/**
	 * Builds the six location options and otherwise mirrors showBackupChoicesDialog, including the
	 * shared selectedItems, backupItems and adapter fields.
	 */
	protected void showLocationDialog() {
		if (selectedItems == null) {
			selectedItems = new HashMap<String, Boolean>();
		} else {
			selectedItems.clear();
		}
		if (backupItems == null) {
			backupItems = new ArrayList<BackupOption>();
		} else {
			backupItems.clear();
		}
		addItem(getString(R.string.sd_card), getResources().getDrawable(
				R.drawable.sdcard), "sdcard");
		addItem(getString(R.string.gmail), getResources().getDrawable(
				R.drawable.gmail), "gmail");
		addItem(getString(R.string.dropbox), getResources().getDrawable(
				R.drawable.dropbox), "dropbox");
		addItem(getString(R.string.google_drive), getResources().getDrawable(
				R.drawable.googledrive), "drive");
		addItem(getString(R.string.onedrive), getResources().getDrawable(
				R.drawable.onedrive), "onedrive");
		addItem(getString(R.string.box), getResources().getDrawable(
				R.drawable.box), "boxbackup");
		AlertDialog.Builder builder = new AlertDialog.Builder(
				PrefsScheduleActivity.this);
		builder.setTitle(R.string.backup);
		ListView modeList = new ListView(PrefsScheduleActivity.this);
		try {
			if (Build.VERSION.SDK_INT < 11) {
				modeList.setCacheColorHint(Color.WHITE);
				modeList.setBackgroundColor(Color.WHITE);
			} else {
				modeList.setCacheColorHint(Color.TRANSPARENT);
			}

		} catch (Exception e) {
		}
		adapter = new ChoiceAdapter(PrefsScheduleActivity.this,
				R.layout.dialog_checkboxes, backupItems);
		modeList.setAdapter(adapter);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveBackupLocations();
						updateAlarm();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setView(modeList);
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ViewHolder rowHolder = (ViewHolder) view.getTag();
				if (rowHolder != null) {
					CheckBox checkbox = rowHolder.checkBox;
					if (checkbox.isChecked()) {
						checkbox.setChecked(false);
					} else {
						checkbox.setChecked(true);
					}
				}
			}
		});

		builder.show();
		AppUtils.clearCacheAsync(this);
	}

	/**
	 * Cancels through cancel2, writes enable_schedule as false and resets its icon, and turns off
	 * backup_with_tasker as well.
	 */
	private void disableSchedule() {
		scheduler.cancel2();
		AppUtils.putDefaultPrefBoolean(PrefsScheduleActivity.this,
				"enable_schedule", false);
		enableScheduleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.checkbox_1, 0);
		AppUtils.putDefaultPrefBoolean(PrefsScheduleActivity.this,
				"backup_with_tasker", false);
	}

	/**
	 * Views of one dialog row, stored as the row's tag; the dialogs' item click handlers read it
	 * to reach the checkbox.
	 */
	class ViewHolder {
		ImageView icon;
		TextView title;
		CheckBox checkBox;
	}

	/**
	 * One selectable option: a label and icon for display, and the key that is saved and matched
	 * against the preferences.
	 */
	private static class BackupOption {
		protected String name, key;

		protected Drawable icon;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Drawable getIcon() {
			return icon;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}
	}

	/**
	 * Binds each BackupOption to a row and acts as the change listener for every row checkbox.
	 * holder refers to whichever row was bound last.
	 */
	private class ChoiceAdapter extends ArrayAdapter<BackupOption> implements
			CompoundButton.OnCheckedChangeListener {

		private ArrayList<BackupOption> items;
		private ViewHolder holder;

		public ChoiceAdapter(Context context, int textViewResourceId,
				ArrayList<BackupOption> objects) {
			super(context, textViewResourceId, objects);
			items = objects;

		}

		/*
		 * we are overriding the getView method here - this is what defines how
		 * each list item will look.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			/*
			 * first check to see if the view is null. if so, we have to inflate
			 * it. to inflate it basically means to render, or show, the view.
			 */
			if (v == null) {

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater
						.inflate(R.layout.dialog_checkboxes, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.dilaog_icon);
				holder.title = (TextView) v
						.findViewById(R.id.dialog_title_name);
				try {
					if (Build.VERSION.SDK_INT < 11) {
						holder.title.setTextColor(Color.DKGRAY);
					}
				} catch (Exception e) {
				}
				holder.checkBox = (CheckBox) v
						.findViewById(R.id.checkboxdialog);

				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			/*
			 * The variable position refers to the position of the current
			 * object in the list, so i refers to the current BackupOption.
			 */

			BackupOption i = items.get(position);

			if (i != null) {

				// The listener is detached before setChecked, so setting a recycled row's state
				// does not write into selectedItems under the key that row held before.
				holder.checkBox.setOnCheckedChangeListener(null);
				if (selectedItems.get(i.getKey()) != null
						&& selectedItems.get(i.getKey())) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				// The key travels on the checkbox tag so onCheckedChanged knows which option
				// changed.
				holder.checkBox.setTag(i.getKey());

				// setBackground exists only from API 16, so older versions use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT > 15) {
					holder.icon.setBackground(i.getIcon());
				} else {
					holder.icon.setBackgroundDrawable(i.getIcon());
				}

				holder.title.setText(i.getName());
				holder.checkBox.setOnCheckedChangeListener(this);
			}

			return v;

		}

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// Covers both a direct tap on the checkbox and a row tap that toggles it from the item
			// click handler.
			String key = (String) buttonView.getTag();
			if (buttonView.isChecked()) {
				selectedItems.put(key, true);

			} else {
				selectedItems.put(key, false);
			}

		}

	}

	/**
	 * Closes the screen with the same exit animation as the back button.
	 */
	public void goBack(View v) {

		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);

	}

	@Override
	public void onBackPressed() {

		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics reporting defaults to on. onStop checks the same preference, so start and stop
		// reports are sent together.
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
