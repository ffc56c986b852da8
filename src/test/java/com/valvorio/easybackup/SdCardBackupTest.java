/*
 * Makes backups to the SD card through the main screen as a person would. The launcher activity is
 * started, its Backup button opens the type selection, pick() sets the checks, and the source,
 * path and name dialogs follow. runBackup() builds the BackupActivity that the name dialog
 * started, starts the queued BackupService by hand, and polls until a new dialog shows. The zip in
 * the export folder is then opened with unzip() and its entries are checked as text. Rows go into
 * FakeProvider tables through row(), and the mainScreen field keeps the launcher's controller so a
 * test can pause and resume that same screen.
 */
package com.valvorio.easybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.easybackup.backuprestore.BackupActivity;
import com.valvorio.easybackup.backuprestore.BackupService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A backup to the SD card from the main screen's Backup button, as a person makes it. */
@RunWith(RobolectricTestRunner.class)
public class SdCardBackupTest {
	/**
	 * Gives each test fresh folders for the export target and for the folders to back up.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private File exportDir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		exportDir = tmp.newFolder("export");
	}

	/** The manifest's launcher activity is the main screen, and its Backup button opens the selection, all checked. */
	@Test
	public void launcherActivityOpensTheBackupSelectionFromItsBackupButton() throws Exception {
		Activity main = launch();
		assertEquals(EasyBackupActivity.class, main.getClass());
		// launch() has already pressed Backup, so the newest dialog is the selection. rows() lays
		// it out so every row exists as a child view.
		ListView list = rows(ShadowAlertDialog.getLatestAlertDialog());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.dialog_title_name)).getText().toString());
			assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.checkboxdialog)).isChecked());
		}
		// The six rows offered, in this order; bookmarks are not among them.
		assertEquals(Arrays.asList("SMS", "MMS", "Call log", "Calendar", "User dictionary", "Contacts"), titles);
	}

	@Test
	public void smsCallLogContactsAndFoldersReachTheZipAndTheSummary() throws Exception {
		Robolectric.setupContentProvider(FakeProvider.class, "sms");
		Robolectric.setupContentProvider(FakeProvider.class, "call_log");
		FakeProvider contacts = Robolectric.setupContentProvider(FakeProvider.class, "com.android.contacts");
		for (int i = 1; i <= 3; i++)
			row("content://sms", "address", "+1 555 010" + i, "body", "hello, " + i, "date", 1700000000000L + i, "type", i == 1 ? 1 : 2, "thread_id", i);
		for (int i = 1; i <= 2; i++)
			row("content://call_log/calls", "number", "555020" + i, "date", 1700000000000L + i, "duration", 3725, "type", 3, "name", "Bob");
		// This phone row carries the first SMS address, so Ann Lee appears as that message's name
		// in the CSV.
		row("content://com.android.contacts/data/phones", "data1", "+1 555 0101", "display_name", "Ann Lee");
		row("content://com.android.contacts/contacts", "lookup", "k1", "display_name", "Ann Lee");
		// The vCard the fake serves for lookup key k1; the zip's .vcf must equal it exactly.
		contacts.assets.put("k1", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann Lee\r\nTEL;CELL:+15550101\r\nEND:VCARD\r\n");
		File folder = tmp.newFolder("photos");
		try (FileWriter w = new FileWriter(new File(folder, "a.txt"))) {
			w.write("photo");
		}
		AppUtils.saveStringList(new ArrayList<>(Arrays.asList(folder.getPath())), app, "folders_to_backup");
		// With the export folder already set, no path dialog comes between the source dialog and
		// the name dialog.
		AppUtils.putDefaultPrefString(app, "exportdir", exportDir.getPath());

		Activity main = launch();
		// Keys are string resource names, and pick() looks up their titles.
		pick(main, "sms", "callog", "contact", "folders");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // SD card
		nameAndOk("MyBackup");
		AlertDialog summary = runBackup(main);

		Map<String, String> zip = unzip(new File(exportDir, "MyBackup.zip"));
		assertEquals(new java.util.TreeSet<>(Arrays.asList("SmsBackup.csv", "CallLogBackup.csv", "ContactBackup.vcf", "folders_backup.zip")), zip.keySet());
		String sms = zip.get("SmsBackup.csv");
		assertTrue(sms, sms.startsWith("Date/Time,Number,Name,Type,Message,thread_id"));
		// The message is quoted because it holds a comma, and type 1 reads Received.
		assertTrue(sms, sms.contains(",+1 555 0101,Ann Lee,Received,\"hello, 1\",1"));
		// A header plus three messages is four lines; the calls below are a header plus two.
		assertEquals(sms, 4, sms.split("\n").length);
		String calls = zip.get("CallLogBackup.csv");
		assertTrue(calls, calls.startsWith("Date/Time,Duration,Type,Number"));
		assertTrue(calls, calls.contains(",01:02:05,Missed,5550202,Bob"));
		assertEquals(calls, 3, calls.split("\n").length);
		assertEquals(contacts.assets.get("k1"), zip.get("ContactBackup.vcf"));
		String message = shadowOf(summary).getMessage().toString();
		// (?s) lets .* cross lines. \W* allows punctuation between the type title and the total
		// word, and (?!\d) stops 3 from matching 30.
		for (Object[] total : new Object[][] { { R.string.sms, 3 }, { R.string.callog, 2 }, { R.string.contact, 1 }, { R.string.folders, 1 } })
			assertTrue(message, message.matches("(?s).*" + app.getString((Integer) total[0]) + "\\W*" + app.getString(R.string.total) + "\\s+" + total[1] + "(?!\\d).*"));
		// Back on the same main screen, its last-backup line shows this backup's date.
		mainScreen.pause().resume();
		// The expected date comes from AppUtils.getBackupDateText, so the check does not depend on
		// the clock.
		assertEquals(app.getString(R.string.last_backup_on) + " " + AppUtils.getBackupDateText(app), ((TextView) main.findViewById(R.id.backupinfo)).getText().toString());
	}

	@Test
	public void exportPathIsAskedWhenUnsetAndAnEmptyNameBecomesEasyBackupZip() throws Exception {
		Robolectric.setupContentProvider(FakeProvider.class, "sms");
		row("content://sms", "address", "5550101", "body", "hi", "date", 1700000000000L, "type", 2, "thread_id", 1);
		Activity main = launch();
		pick(main, "sms");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // SD card, with no export folder set yet
		AlertDialog pathDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The path field is the last child of the dialog's view.
		ViewGroup fields = (ViewGroup) shadowOf(pathDialog).getView();
		File typed = new File(exportDir, "Backups");
		((EditText) fields.getChildAt(fields.getChildCount() - 1)).setText(typed.getPath());
		pathDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The typed path is saved as the exportdir preference, and the zip lands there below.
		assertEquals(typed.getPath(), AppUtils.getDefaultPrefString(app, "exportdir", null));
		// A name made only of spaces becomes EasyBackup.zip, as the assert below reads.
		nameAndOk("  ");
		runBackup(main);
		// Type 2 reads Sent. The name field is empty because no contacts provider was set up in
		// this test.
		assertTrue(unzip(new File(typed, "EasyBackup.zip")).get("SmsBackup.csv").contains(",5550101,,Sent,hi,1"));
	}

	@Test
	public void mmsCalendarDictionaryAndKeptBookmarksReachTheirFiles() throws Exception {
		Robolectric.setupContentProvider(FakeProvider.class, "mms");
		Robolectric.setupContentProvider(FakeProvider.class, "com.android.calendar");
		Robolectric.setupContentProvider(FakeProvider.class, "user_dictionary");
		Robolectric.setupContentProvider(FakeProvider.class, "browser");
		row("content://mms", "thread_id", 1, "date", 1700000000L, "msg_box", 1, "sub", "Party", "ct_t", "application/vnd.wap.multipart.related");
		row("content://mms/1/addr", "address", "5550101", "type", 137);
		row("content://mms/part", "mid", "1", "ct", "text/plain", "text", "see you at eight", "cl", "text_0.txt", "name", "text_0.txt", "cid", "<t0>");
		row("content://com.android.calendar/calendars", "account_name", "me", "account_type", "LOCAL", "calendar_displayName", "Home");
		row("content://com.android.calendar/events", "calendar_id", 1, "title", "Dentist", "dtstart", 1700000000000L, "eventLocation", "Main St");
		row("content://user_dictionary/words", "word", "easybackup", "frequency", 200, "locale", "en_US", "shortcut", "eb");
		row("content://browser/bookmarks", "bookmark", 1, "created", 1700000000000L, "title", "Example", "url", "http://example.com/");
		// Bookmarks are not offered from API 23 on: a selection kept from before still holds them.
		AppUtils.putDefaultPrefBoolean(app, "keep_selection", true);
		// All four keys are kept as checked. pick() only changes the rows offered, so bookmarks
		// come only from this map.
		HashMap<String, Boolean> kept = new HashMap<>();
		for (String key : new String[] { "mms", "calendar", "dictionary", "bookmarks" })
			kept.put(key, true);
		AppUtils.saveBooleanMap(kept, app, "keep_selection");
		AppUtils.putDefaultPrefString(app, "exportdir", exportDir.getPath());

		Activity main = launch();
		// Bookmarks are not passed here, because pick() fails on a key that has no row.
		pick(main, "mms", "calendar", "dictionary");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		nameAndOk("Other");
		runBackup(main);

		Map<String, String> zip = unzip(new File(exportDir, "Other.zip"));
		assertTrue(zip.keySet().toString(), zip.get("mms/mms1.eml").contains("see you at eight"));
		// The events section starts a line with *Events, followed by the event's title.
		assertTrue(zip.get("Calendar.csv"), zip.get("Calendar.csv").contains("\n*Events,Dentist"));
		// Dictionary rows read word, frequency, locale, shortcut.
		assertTrue(zip.get("Dictionary.csv"), zip.get("Dictionary.csv").contains("\neasybackup,200,en_US,eb"));
		assertTrue(zip.get("Bookmarks.csv"), zip.get("Bookmarks.csv").contains("http://example.com/"));
	}

	/**
	 * Every Number is stored as a long (an int 2 becomes 2L), and anything else is cast to String.
	 */
	private void row(String uri, Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof Number)
				v.put((String) kv[i], ((Number) kv[i + 1]).longValue());
			else
				v.put((String) kv[i], (String) kv[i + 1]);
		app.getContentResolver().insert(Uri.parse(uri), v);
	}

	/**
	 * The launcher's controller, kept so a test can pause and resume the same activity it clicked
	 * on.
	 */
	private org.robolectric.android.controller.ActivityController<? extends Activity> mainScreen;

	/** Starts the manifest's launcher activity and presses its Backup button. */
	private Activity launch() throws Exception {
		// The launcher class is read from the manifest's launch intent and loaded by name, so the
		// test checks which activity the manifest names.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		mainScreen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Activity main = mainScreen.get();
		// Fails unless a Button with this label exists and its click ran a listener.
		assertTrue(click(main.getWindow().getDecorView(), app.getString(R.string.backup)));
		idle();
		return main;
	}

	/**
	 * Depth-first; stops at the first matching Button and returns what performClick reported.
	 */
	private static boolean click(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** In the selection dialog, clicks the rows whose check is not as wanted (only the given keys checked), then OK. */
	private static void pick(Activity main, String... keys) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = rows(d);
		List<String> wanted = new ArrayList<>();
		for (String k : keys)
			wanted.add(main.getString(main.getResources().getIdentifier(k, "string", main.getPackageName())));
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String title = ((TextView) row.findViewById(R.id.dialog_title_name)).getText().toString();
			// remove() both tests and consumes the title, and a row is clicked when its check
			// differs from that result. For example, SMS checked and wanted stays as it is, while
			// MMS checked and not wanted is clicked to clear it.
			if (((CheckBox) row.findViewById(R.id.checkboxdialog)).isChecked() != wanted.remove(title))
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
		}
		// Anything left in wanted named a row that the dialog did not offer.
		assertEquals("rows not offered", new ArrayList<String>(), wanted);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ListView rows(AlertDialog selection) {
		ListView list = (ListView) shadowOf(selection).getView();
		// Without a measure and layout the ListView has no child views; 4000 pixels of height
		// gives room for every row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private void nameAndOk(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		// The name dialog's view is the EditText itself.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The progress screen that the name dialog opened, its service until the screen shows the result dialog. */
	private AlertDialog runBackup(Activity main) throws Exception {
		// The name dialog's OK must have started BackupActivity, and its service intent is then
		// taken from the app's queue.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BackupActivity.class.getName(), next.getComponent().getClassName());
		Activity progress = Robolectric.buildActivity(BackupActivity.class, next).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		// The open dialog is remembered so the loop below can wait for a different one.
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildService(BackupService.class, service).create().startCommand(0, 1);
		// Up to 600 rounds of 50 ms, about 30 seconds. The main looper is idled each round so the
		// service's posts reach the screen.
		for (int i = 0; i < 600 && ShadowAlertDialog.getLatestAlertDialog() == nameDialog; i++) {
			Thread.sleep(50);
			idle();
		}
		// The progress screen must read 100 % by the time the result dialog shows.
		assertEquals("100 %", ((TextView) progress.findViewById(R.id.percent)).getText().toString());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Map<String, String> unzip(File file) throws Exception {
		Map<String, String> entries = new java.util.TreeMap<>();
		try (ZipFile zip = new ZipFile(file)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = zip.getInputStream(entry)) {
					in.transferTo(out);
				}
				// Each entry is read whole as UTF-8 text, and the TreeMap keeps entries sorted by
				// name.
				entries.put(entry.getName(), out.toString("UTF-8"));
			}
		}
		return entries;
	}
}
