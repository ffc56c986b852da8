/*
 * Runs restores end to end under Robolectric against FakeProvider tables registered for five
 * authorities in setUp. Each test fills tables or folders and makes a zip with the app's
 * BackupService through backup(). It then walks the screens: openSdCardList, tapZip, the type
 * dialog, RestoreActivity, and runService. runService starts RestoreService by hand and polls
 * until the restore has ended. restore() stores the RestoreActivity it built in the screen field,
 * which a test reads afterwards for intents that screen started. The last test checks the manifest
 * for the SMS components.
 */
package com.valvorio.easybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.provider.UserDictionary;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.easybackup.backuprestore.BackupService;
import com.valvorio.easybackup.backuprestore.RestoreActivity;
import com.valvorio.easybackup.backuprestore.RestoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The restore job from the main screen's Restore button: SD card, tap the zip, the default-SMS
 * request, the type checklist, RestoreActivity and RestoreService, and the summary. The zips are
 * made by the app's own BackupService over FakeProvider rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreFlowTest {
	/**
	 * The app's package name. It is compared with the extra in each change-default intent to tell
	 * a request for the SMS role from one that gives the role back.
	 */
	private static final String OWN = "com.valvorio.easybackup";
	private static final Uri CALENDARS = CalendarContract.Calendars.CONTENT_URI, EVENTS = CalendarContract.Events.CONTENT_URI;
	/**
	 * The tables the data test empties after the backup and counts after the second restore;
	 * contacts are not among them.
	 */
	private static final Uri[] DATA = { Telephony.Sms.CONTENT_URI, CallLog.Calls.CONTENT_URI, CALENDARS, EVENTS, UserDictionary.Words.CONTENT_URI };
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppUtils.putDefaultPrefBoolean(app, "ads", false);
		// Each authority gets its own FakeProvider; the contacts one is fetched back by URI in the
		// vCard test.
		for (String authority : new String[] { "sms", "call_log", "com.android.calendar", "user_dictionary", "com.android.contacts" })
			Robolectric.setupContentProvider(FakeProvider.class, authority);
	}

	@Test
	public void restoresSmsCallLogCalendarAndWordsThenSkipsThemTheSecondTime() throws Exception {
		// The body holds a comma and double quotes, so the assert on the restored body checks they
		// survive the round trip through the backup.
		insert(Telephony.Sms.CONTENT_URI, "address", "+4912345", "body", "Hi, \"you\"", "date", 1600000000000L, "type", 1L, "read", 1L, "thread_id", 3L);
		insert(CallLog.Calls.CONTENT_URI, "number", "+4955555", "date", 1600000100000L, "duration", 65L, "type", 2L, "name", "Bob", "new", 0L);
		insert(CALENDARS, "account_name", "me@example.com", "account_type", "com.google", "calendar_displayName", "Work", "visible", 1L);
		insert(EVENTS, "calendar_id", 1L, "title", "Dentist", "dtstart", 1600000200000L, "dtend", 1600003800000L, "eventTimezone", "UTC");
		insert(UserDictionary.Words.CONTENT_URI, "word", "Valvorio", "frequency", 200L, "locale", "de_DE", "shortcut", "vv");
		// Choice keys as BackupService reads them from the saved "backup_choices" list.
		backup("Data.zip", "sms", "callog", "calendar", "dictionary");
		// The rows are deleted so that each value asserted later can only have come from the
		// restore.
		for (Uri uri : DATA)
			app.getContentResolver().delete(uri, null, null);
		// Another app holds the SMS role: the SD card list asks for it, and so does the tap on the
		// zip while the person has not granted it; leaving the list hands it back.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.sms");
		FolderFileList list = openSdCardList();
		// The first dialog comes up when the list opens, and its positive button must start the
		// change-default screen naming this app.
		assertRoleRequest(list, ShadowAlertDialog.getLatestAlertDialog(), OWN);
		assertRoleRequest(list, tapZip(list, "Data.zip"), OWN);
		// The positive button only opens the system screen, so the grant is set here directly
		// before the restore goes on.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(OWN);

		String summary = restore(list, "Data.zip");
		assertEquals("+4912345", value(Telephony.Sms.CONTENT_URI, "address"));
		assertEquals("Hi, \"you\"", value(Telephony.Sms.CONTENT_URI, "body"));
		assertEquals("1600000000000", value(Telephony.Sms.CONTENT_URI, "date"));
		assertEquals("65", value(CallLog.Calls.CONTENT_URI, "duration"));
		assertEquals("Dentist", value(EVENTS, "title"));
		// Both reads take the first row: the restored event must point at the restored calendar's
		// _id, whatever number that is.
		assertEquals(value(CALENDARS, "_id"), value(EVENTS, "calendar_id"));
		assertEquals("vv", value(UserDictionary.Words.CONTENT_URI, "shortcut"));
		// The success line carries the count, "1" here because each table held one row.
		String once = app.getString(R.string.successfull, "1");
		for (int title : new int[] { R.string.sms, R.string.callog, R.string.calendar_events, R.string.dictionary })
			assertTrue(summary, summary.contains(app.getString(title) + "\n" + once));

		// Restoring the same zip again must find every row already present.
		summary = restore(list, "Data.zip");
		for (Uri uri : DATA)
			assertEquals(uri.toString(), 1, ((FakeProvider) ShadowContentResolver.getProvider(uri)).count(uri));
		String skipped = app.getString(R.string.skipped_duplicates, "1");
		// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
		// the number of occurrences. For example, "aXbX" split on X gives "a", "b", "" and 3 - 1 =
		// 2. Pattern.quote treats the text literally. A count of four means all four types were
		// skipped.
		assertEquals(summary, 4, summary.split(java.util.regex.Pattern.quote(skipped), -1).length - 1);
		// Leaving the list while this app holds the role asks to hand the role back to the package
		// set earlier.
		list.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertRoleRequest(list, ShadowAlertDialog.getLatestAlertDialog(), "org.example.sms");
	}

	@Test
	public void foldersBackupLandsInTheChosenFolder() throws Exception {
		// Source and restore target both sit under the app's external files dir.
		File source = new File(app.getExternalFilesDir(null), "Pictures");
		new File(source, "trip").mkdirs();
		Files.write(new File(source, "trip/a.jpg").toPath(), new byte[] { 1, 2, 3 });
		// The folder list that BackupService reads for the "folders" choice holds this one path.
		AppUtils.saveStringList(new ArrayList<>(Arrays.asList(source.getPath())), app, "folders_to_backup");
		backup("Folders.zip", "folders");

		// The restore finds no target yet and asks for one; the person types a folder and presses OK.
		assertEquals("", restore(openSdCardList(), "Folders.zip"));
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.restore_to_directory), shadowOf(pick).getTitle().toString());
		File target = new File(app.getExternalFilesDir(null), "Restored");
		((EditText) ((LinearLayout) shadowOf(pick).getView()).getChildAt(1)).setText(target.getPath());
		// The path field is the second child of the dialog's LinearLayout. Pressing OK starts a
		// new RestoreService run, which runService below picks up.
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String summary = runService();
		// "1/1" means one file of one was restored.
		assertTrue(summary, summary.contains(app.getString(R.string.restore_completed) + " 1/1"));
		// The source folder's own name, Pictures, is kept under the chosen target, with its
		// subfolder below it.
		assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(target, "Pictures/trip/a.jpg").toPath())));
	}

	@Test
	public void contactsBackupEndsWithTheVcardImport() throws Exception {
		// The provider registered for com.android.contacts in setUp, fetched so that its assets
		// map can be filled.
		FakeProvider contacts = (FakeProvider) ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI);
		insert(ContactsContract.Contacts.CONTENT_URI, "lookup", "ann", "display_name", "Ann");
		// The vCard is filed under the same lookup key, "ann", that the contacts row carries.
		contacts.assets.put("ann", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nTEL;TYPE=CELL:123\r\nEND:VCARD\r\n");
		backup("Contacts.zip", "contact");

		restore(openSdCardList(), "Contacts.zip");
		// screen is the RestoreActivity that restore() built, and the vCard import is the next
		// activity it started.
		Intent vcard = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, vcard.getAction());
		assertEquals("text/x-vcard", vcard.getType());
		// The intent's data is a file path; reading it back shows that the backed-up card reached
		// the file handed to the viewer.
		assertTrue(new String(Files.readAllBytes(new File(vcard.getData().getPath()).toPath()), "UTF-8").contains("FN:Ann"));
	}

	/** The components a phone needs before it offers this app the default-SMS role. */
	@Test
	public void manifestDeclaresWhatTheDefaultSmsRoleNeeds() {
		// The receiver queries are limited to this package and take the first match. Each assert
		// joins the class name and the required permission into one string, so a mismatch shows
		// both.
		PackageManager pm = app.getPackageManager();
		ActivityInfo sms = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(OWN), 0).get(0).activityInfo;
		assertEquals(DummyReceiver1.class.getName() + " " + Manifest.permission.BROADCAST_SMS, sms.name + " " + sms.permission);
		ActivityInfo mms = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
				.setType("application/vnd.wap.mms-message").setPackage(OWN), 0).get(0).activityInfo;
		assertEquals(DummyReceiver2.class.getName() + " " + Manifest.permission.BROADCAST_WAP_PUSH, mms.name + " " + mms.permission);
		// The SENDTO lookup uses an smsto: Uri, the form that composing a message resolves
		// through.
		assertEquals(DummyActivity.class.getName(), pm.resolveActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550100")), 0).activityInfo.name);
		ServiceInfo respond = pm.resolveService(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5550100")), 0).serviceInfo;
		assertEquals(DummyService.class.getName() + " " + Manifest.permission.SEND_RESPOND_VIA_MESSAGE, respond.name + " " + respond.permission);
	}

	// ---- the steps a person takes ----

	private RestoreActivity screen;

	/**
	 * Builds the main screen, presses Restore, checks that the source dialog lists the SD card
	 * first, and picks it. The list screen is then built from the intent that choice started,
	 * after its "choice" extra is checked.
	 */
	private FolderFileList openSdCardList() throws Exception {
		EasyBackupActivity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		findButton(main.getWindow().getDecorView(), app.getString(R.string.restore)).performClick();
		AlertDialog from = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sd_card), from.getListView().getAdapter().getItem(0));
		shadowOf(from).clickOnItem(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("import_from_sdcard", intent.getStringExtra("choice"));
		return Robolectric.buildActivity(FolderFileList.class, intent).setup().get();
	}

	// A dialog asking for the SMS role: OK / Yes opens the system's change-default screen for pkg.
	private static void assertRoleRequest(FolderFileList list, AlertDialog ask, String pkg) {
		// The message text tells the two requests apart: asking for the role for this app, or
		// asking to set the usual app back.
		assertTrue(shadowOf(ask).getMessage().toString().contains(OWN.equals(pkg) ? "To restore or delete messages" : "set your usual messaging app back"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent change = shadowOf(list).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
		assertEquals(pkg, change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}

	// Taps the zip in the list and returns the dialog that the analysis ends with.
	private static AlertDialog tapZip(FolderFileList list, final String zip) throws Exception {
		final ListView rows = (ListView) list.findViewById(R.id.folder_file_lock_list);
		// A one-element array, because the anonymous Callable can only change a final local. -1
		// means not found yet, and the last row with the name wins.
		final int[] position = { -1 };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter can still be null while the list loads, and row views are made fresh
				// from the adapter on each poll.
				for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
					if (zip.contentEquals(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.file_folder_name)).getText())) position[0] = i;
				return position[0] >= 0;
			}
		});
		// The dialog from before the tap is remembered so that an old dialog is not taken for the
		// result.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		rows.performItemClick(rows.getAdapter().getView(position[0], null, rows), position[0], position[0]);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is an AlertDialog, so it is skipped in order to wait past the
				// analysis's progress to the dialog the analysis ends with.
				return d != before && !(d instanceof ProgressDialog);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// Taps the zip, keeps every type found checked, presses OK, and runs the restore that
	// RestoreActivity starts; returns the summary.
	private String restore(FolderFileList list, String zip) throws Exception {
		AlertDialog choose = tapZip(list, zip);
		// The dialog listing the types found is titled Restore, and its OK starts RestoreActivity.
		assertEquals(app.getString(R.string.restore), shadowOf(choose).getTitle().toString());
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(RestoreActivity.class.getName(), intent.getComponent().getClassName());
		// Kept in the field for tests that check intents this screen started later.
		screen = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
		return runService();
	}

	// Runs the RestoreService that was started until the screen has taken its outcome (the
	// summary list, or the pending folder question); returns the summary dialog's text ("" when none).
	private String runService() throws Exception {
		// Must be called after a RestoreService start was queued. The shadow only records that
		// start, so the service is built and started by hand below.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(RestoreService.class.getName(), start.getComponent().getClassName());
		// Broadcasts are counted before the start, so only a finished broadcast from this run ends
		// the wait.
		final int finished = finishedBroadcasts();
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// startCommand with flags 0 and start id 1.
		Robolectric.buildService(RestoreService.class, start).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// All three must hold: a new finished broadcast, no folder question pending, and
				// the summary marker file gone from the store dir.
				return finishedBroadcasts() > finished && !AppState.folderPickerPending
						&& !new File(app.getDir("store", 0), "show_restore_sumary").exists();
			}
		});
		// The summary starts a cache clean-up thread; it ends before the next step.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("clearCache")) t.join(10000);
		// If no new dialog appeared, or the newest is not titled restore completed, there is no
		// summary and "" is returned.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == before || !app.getString(R.string.restore_completed).contentEquals(shadowOf(d).getTitle()) ? "" : shadowOf(d).getMessage().toString();
	}

	private int finishedBroadcasts() {
		int n = 0;
		// A copy of the recorded broadcasts is walked, so intents sent meanwhile do not disturb
		// the loop. Only valvorio.RESTORE intents with finished set are counted.
		for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
			if ("valvorio.RESTORE".equals(i.getAction()) && i.getBooleanExtra("finished", false)) n++;
		return n;
	}

	// ---- the backup zips, made by the app's BackupService into the SD backup folder ----

	private void backup(String name, String... choices) throws Exception {
		// The service reads the types from "backup_choices" and the target from
		// "backup_location_and_name", which holds the zip name and "0".
		AppUtils.saveStringList(new ArrayList<>(Arrays.asList(choices)), app, "backup_choices");
		AppUtils.saveStringList(new ArrayList<>(Arrays.asList(name, "0")), app, "backup_location_and_name");
		Robolectric.buildService(BackupService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The default is true, so a flag not yet written keeps the wait going until the
				// service writes false.
				return !AppUtils.getDefaultPrefBoolean(app, "backup_service_running", true);
			}
		});
		// The service must have left a backup summary; its file in the store dir is then deleted.
		assertNotNull(AppUtils.loadStringList(app, "show_backup_sumary"));
		new File(app.getDir("store", 0), "show_backup_sumary").delete();
	}

	// ---- helpers ----

	// A column the phone's provider declares INTEGER, so that a number and its text compare alike.
	// Numbers go in as numbers.
	private void insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		// putObject keeps each value's own type, so a Long goes in as a number, not as text.
		for (int i = 0; i < pairs.length; i += 2)
			values.putObject((String) pairs[i], pairs[i + 1]);
		app.getContentResolver().insert(uri, values);
	}

	private String value(Uri uri, String column) {
		// Reads only the first row of the one column; an empty table fails with the URI in the
		// message.
		try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
			assertTrue(uri + " is empty", c.moveToFirst());
			return c.getString(0);
		}
	}

	private static View findButton(View v, String text) {
		// Only Buttons match. The first in depth-first order wins, and null is returned when none
		// does.
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findButton(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 1000 rounds of 10 ms, about 10 seconds. The main looper is idled before each check
		// so posted work has run, and a timeout fails the test.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
