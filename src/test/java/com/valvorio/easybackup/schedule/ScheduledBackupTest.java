/*
 * Tests scheduled backups. openSchedule reaches PrefsScheduleActivity from the settings screen,
 * tap answers its checklist dialogs by checkbox tag, and fireAlarm plays the host's part by firing
 * the scheduled alarm and running the ScheduleBackupService it started. AsyncTasks run inline, so
 * after fireAlarm the backup has finished and only the "clearCache" thread needs joining. The
 * Dropbox and OneDrive targets are local folders named through system properties, which tearDown
 * clears. Results are read from the export folder, zip contents, shadow notifications and alarms,
 * toasts and preferences.
 */
package com.valvorio.easybackup.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.EasyBackupActivity;
import com.valvorio.easybackup.FakeProvider;
import com.valvorio.easybackup.NotificationHelper;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.prefs.PrefsActivity;
import com.valvorio.easybackup.prefs.PrefsScheduleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Scheduled backups from the schedule screen, the alarm the host fires, and the boot and network receivers. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledBackupTest {
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * A fresh folder per test for the Dropbox and OneDrive targets, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notices;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The service's backup task runs inline, so a fired alarm has finished when fireAlarm returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Clearing both properties keeps one test's folder from reaching the next test.
		System.clearProperty("easybackup.dropbox.dir");
		System.clearProperty("easybackup.onedrive.dir");
	}

	@Test
	public void scheduledRunBacksUpChosenTypesToSdCardPrunesAndRearms() throws Exception {
		// Each type gets one row; only SMS and call log are chosen later, so the dictionary word
		// must stay out of the zip.
		rows("sms", "content://sms", "address", "5551234", "body", "Hello from the test", "date", "1700000000000", "type", "1", "thread_id", "1");
		rows("call_log", "content://call_log/calls", "number", "5559876", "date", "1700000000000", "duration", "42", "type", "2", "name", "Bob");
		rows("user_dictionary", "content://user_dictionary/words", "word", "Zanzibar", "frequency", "250", "locale", "en", "shortcut", "zz");
		PrefsScheduleActivity screen = openSchedule();
		// Schedule on, keep old backups 1 day, the SD card only, then SMS and call log only.
		screen.findViewById(R.id.textView_1).performClick();
		// textView_56 opens the retention choice, and item 1 is picked from it.
		screen.findViewById(R.id.textView_56).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// tap toggles exactly the rows named, and rows left out keep their state.
		tap(screen, R.id.textView_12, "gmail", "dropbox", "drive", "onedrive", "boxbackup");
		tap(screen, R.id.textView_11, "mms", "calendar", "dictionary", "contact");
		File exportDir = new File(AppUtils.getBackupDirectory(app));
		File old = new File(exportDir, "Backup_old.zip");
		// The old zip is two days old, past the one-day limit, so the run must delete it. mkdirs
		// returns true only if the folder did not exist yet.
		assertTrue(exportDir.mkdirs() && old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 2 * DAY));

		fireAlarm();

		assertFalse(old.exists());
		File[] zips = exportDir.listFiles((dir, name) -> name.endsWith(".zip"));
		assertEquals(1, zips.length);
		String text = zipText(zips[0]);
		// zipText joins all entries, so one check covers every file in the zip.
		assertTrue(text, text.contains("Hello from the test") && text.contains("5559876") && !text.contains("Zanzibar"));
		assertEquals(1, notices.getAllNotifications().size());
		// The completed notice is posted under id 100.
		assertEquals(app.getString(R.string.sheduled_backup_completed), text(notices.getNotification(100)));
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		assertEquals(ScheduleBackupService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		// The run arms the next alarm for ScheduleBackupService more than a day ahead.
		assertTrue(next.triggerAtTime > System.currentTimeMillis() + DAY);
	}

	@Test
	public void turningScheduleOffCancelsTheAlarmAndShowsItOff() {
		PrefsScheduleActivity screen = openSchedule();
		TextView row = screen.findViewById(R.id.textView_1);
		row.performClick();
		// Turning the schedule on sets exactly one alarm and a toast naming its time in kk:mm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		String next = android.text.format.DateFormat.format("kk:mm", alarms.peekNextScheduledAlarm().triggerAtTime).toString();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(next));
		row.performClick();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(app.getString(R.string.scheduled_disabled), ShadowToast.getTextOfLatestToast());
		// Index 2 of the compound drawables is the right-hand one, which must come from
		// checkbox_1.
		assertEquals(R.drawable.checkbox_1, shadowOf(row.getCompoundDrawables()[2]).getCreatedFromResId());
	}

	@Test
	public void scheduledRunToDropboxWaitsForWifiThenLeavesTheZipInDropbox() throws Exception {
		File dropbox = tmp.newFolder("dropbox");
		// The property points the Dropbox upload at this folder.
		System.setProperty("easybackup.dropbox.dir", dropbox.getPath());
		rows("sms", "content://sms", "address", "5551234", "body", "Hello", "date", "1700000000000", "type", "1", "thread_id", "1");
		// The preferences are written directly: schedule_choices and schedule_location as
		// bracketed lists, and a token saved in the "dropboxcred" preferences.
		AppUtils.putDefaultPrefString(app, "schedule_choices", "[sms]");
		AppUtils.putDefaultPrefString(app, "schedule_location", "[sdcard]");
		AppUtils.putDefaultPrefBoolean(app, "dropbox_connected", true);
		AppUtils.putPrefString(app, "dropboxcred", "dropbox_token", "token");
		PrefsScheduleActivity screen = openSchedule();
		// Schedule on, Wi-Fi only, Dropbox instead of the SD card; on mobile data nothing runs.
		screen.findViewById(R.id.textView_1).performClick();
		screen.findViewById(R.id.textView_551).performClick();
		tap(screen, R.id.textView_12, "sdcard", "dropbox");
		fireAlarm();
		// Without Wi-Fi, the Dropbox-only run leaves the folder empty and posts no notice.
		assertEquals(0, dropbox.list().length);
		assertTrue(notices.getAllNotifications().isEmpty());
		// With the SD card too, only the SD card copy goes out on mobile data.
		tap(screen, R.id.textView_12, "sdcard");
		fireAlarm();
		// With the SD card added, the run on mobile data still leaves the Dropbox folder empty.
		assertEquals(0, dropbox.list().length);

		// Dropbox alone again (a finished run empties the app's data folder, schedule_file with it, through
		// AppUtils.clearAppCache's blank literal; this change saves a new one), now on Wi-Fi.
		tap(screen, R.id.textView_12, "sdcard");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is connected and active and mobile data is disconnected.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		shadowOf(cm).setActiveNetworkInfo(wifi);
		fireAlarm();
		String[] uploaded = dropbox.list();
		assertEquals(1, uploaded.length);
		// The uploaded file is a zip that holds the SMS body.
		assertTrue(zipText(new File(dropbox, uploaded[0])).contains("Hello"));
	}

	@Test
	public void scheduledRunToOneDriveStopsOnlyWhenTheUploadHasEnded() throws Exception {
		File onedrive = tmp.newFolder("onedrive");
		System.setProperty("easybackup.onedrive.dir", onedrive.getPath());
		// The OneDrive side is the "Backups" folder plus a .live_session file holding a token, and
		// onedrive_folder_id names that folder.
		File folder = new File(onedrive, "Backups");
		assertTrue(folder.mkdir());
		Files.write(new File(onedrive, ".live_session").toPath(), "token".getBytes("UTF-8"));
		AppUtils.putDefaultPrefString(app, "onedrive_folder_id", "Backups");
		rows("sms", "content://sms", "address", "5551234", "body", "Hello", "date", "1700000000000", "type", "1", "thread_id", "1");
		AppUtils.putDefaultPrefString(app, "schedule_choices", "[sms]");
		AppUtils.putDefaultPrefString(app, "schedule_location", "[onedrive]");
		openSchedule().findViewById(R.id.textView_1).performClick();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent start = shadowOf(app).getNextStartedService();
		// The service is only created here, not started through the controller.
		ScheduleBackupService service = Robolectric.buildService(ScheduleBackupService.class, start).create().get();
		// Started without the controller's idling, so the main thread's callbacks run one at a time.
		service.onStartCommand(start, 0, 1);
		// Runs at most 100 main-looper callbacks one at a time and stops as soon as the service
		// has stopped itself. The checks below therefore see the state at that moment, with the
		// upload already in the folder.
		for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// A finished run must have written "backup_infos".
		assertTrue(AppUtils.getDefaultPrefString(app, "backup_infos", null) != null);
		assertEquals(1, folder.list().length);
	}

	@Test
	public void bootSetsTheAlarmAgainOnlyWhenScheduleIsOn() {
		// With the schedule off by default, a boot broadcast sets no alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Once "enable_schedule" is true, boot arms the next alarm more than a day ahead.
		AppUtils.putDefaultPrefBoolean(app, "enable_schedule", true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		assertEquals(ScheduleBackupService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(next.triggerAtTime > System.currentTimeMillis() + DAY);
	}

	@Test
	public void connectivityChangeRemindsOnlyWhenTheLastBackupIsOld() throws Exception {
		// A last backup two days old brings no reminder; 11 days old brings one under id 507.
		AppUtils.putDefaultPrefString(app, "backup_infos", String.valueOf(System.currentTimeMillis() - 2 * DAY));
		connectivityChange();
		assertTrue(notices.getAllNotifications().isEmpty());
		AppUtils.putDefaultPrefString(app, "backup_infos", String.valueOf(System.currentTimeMillis() - 11 * DAY));
		connectivityChange();
		Notification reminder = notices.getNotification(507);
		assertEquals(app.getString(R.string.notify_to_backup), text(reminder));
		// A later notice under another id leaves the reminder's tap working.
		new NotificationHelper(app).showNotification("", "", app.getString(R.string.backup_completed), 1);
		// Sending the reminder's intent opens the main screen with "notifyToBAckup" set to
		// "Notif".
		reminder.contentIntent.send();
		Intent opens = shadowOf(app).getNextStartedActivity();
		assertEquals(EasyBackupActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("Notif", opens.getStringExtra("notifyToBAckup"));
		Robolectric.buildActivity(EasyBackupActivity.class, opens).setup();
		// The main screen then asks whether to back up, and OK opens the dialog titled with the
		// backup string.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ask_to_create_backup), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.backup), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	// The settings screen's schedule row opens the schedule screen.
	private static PrefsScheduleActivity openSchedule() {
		Activity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		prefs.findViewById(R.id.textView_1).performClick();
		return Robolectric.buildActivity(PrefsScheduleActivity.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
	}

	// Opens a checklist row's dialog, taps the rows of these keys and presses OK.
	private static void tap(Activity screen, int row, String... keys) {
		screen.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the ListView of checklist rows.
		ListView list = (ListView) shadowOf(dialog).getView();
		// An exact 480×2000 layout attaches the rows, so their checkbox tags can be read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		// Each row's checkbox tag is the key that the row stands for.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Arrays.asList(keys).contains(list.getChildAt(i).findViewById(R.id.checkboxdialog).getTag()))
				list.performItemClick(list.getChildAt(i), i, i);
		// OK saves the choices, and idling runs what the click posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The host's part: the next alarm goes off and the service it names runs, up to the end of its cache clearing.
	private void fireAlarm() throws InterruptedException {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// getNextStartedService returns the intent that the alarm's PendingIntent started.
		Robolectric.buildService(ScheduleBackupService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Cache clearing runs on a thread named "clearCache". Joining it for up to 10 s lets its
		// file deletions finish before the assertions run.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("clearCache"))
				thread.join(10000);
	}

	private void connectivityChange() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// idleFor runs the receiver's delayed main-looper work within 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private void rows(String authority, String uri, String... columnsAndValues) {
		// A FakeProvider is registered under the authority, and the row is inserted through the
		// content resolver so the URI reaches it.
		Robolectric.setupContentProvider(FakeProvider.class, authority);
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			values.put(columnsAndValues[i], columnsAndValues[i + 1]);
		app.getContentResolver().insert(Uri.parse(uri), values);
	}

	private static String text(Notification notification) {
		// String.valueOf turns a missing text into "null" instead of throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String zipText(File zip) throws Exception {
		StringBuilder text = new StringBuilder();
		try (ZipFile file = new ZipFile(zip)) {
			// Each entry is read fully as UTF-8 and appended in entry order.
			for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); )
				text.append(new String(file.getInputStream(e.nextElement()).readAllBytes(), "UTF-8"));
		}
		return text.toString();
	}
}
