/*
 * Checks the viewing of backup zips. makeBackup fills fake SMS, call log and contacts providers
 * and runs BackupService to write a zip into a temp export folder. tapZip then walks from the main
 * screen's View button through the folder list to that zip, and types and open follow each started
 * intent into the next activity. option drives the options popup, while table and texts flatten
 * the shown views into a pipe-separated string compared with expected text. setUp sets UTC as the
 * default time zone and tearDown restores it, and waits idle the main looper between short sleeps.
 */
package com.valvorio.easybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvorio.easybackup.backuprestore.BackupService;
import com.valvorio.easybackup.backuprestore.RestoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** View a backup made by the app from the main screen's View button, sort it and send it by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ViewBackupTest {
	private Application app;
	private File exportDir;
	/**
	 * The default time zone from before setUp, put back in tearDown so other tests keep it.
	 */
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		zone = TimeZone.getDefault();
		// UTC makes millisecond dates render as fixed text, e.g. 1600000000000 shows as 2020-09-13
		// 12:26:40.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// A new temp folder for each test is stored as exportdir and receives the backups and the
		// other zips.
		exportDir = Files.createTempDirectory("export").toFile();
		AppUtils.putDefaultPrefString(app, "exportdir", exportDir.getPath());
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void viewsSortsAndSendsBackupMadeByTheApp() throws Exception {
		makeBackup("Phone.zip", null);
		Activity types = types(tapZip("Phone.zip"));
		// Each type row flattens to just its label once the pipes are removed.
		assertEquals(Arrays.asList("SMS", "Call log", "Contacts"), rowTexts(types.findViewById(R.id.listviewbackup)));

		Activity sms = open(types, R.string.sms);
		// Rows come sorted by date, not in insertion order: the 1500000000000 message, inserted
		// second, is first. Type 2 shows as Sent and type 1 as Received.
		awaitTable(sms, "|Date and time|Number|Name|Type|Message|\n"
				+ "1|2017-07-14 02:40:00|5551002||Sent|See you|\n"
				+ "2|2020-09-13 12:26:40|5551001||Received|Hello, Ann|\n"
				+ "3|2023-11-14 22:13:20|5551001||Received|Bye|\n"
				+ "|Total 3|\n");
		String html = sent(sms);
		assertTrue(html, html.contains("<td>See you</td>") && html.contains("<td>Hello, Ann</td>") && html.contains("<td>Bye</td>"));
		// Restore from the SMS view starts RestoreActivity after saving just sms as the restore
		// choices.
		option(sms, R.string.restore);
		assertEquals(RestoreActivity.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList("sms"), AppUtils.loadStringList(app, "restore_choices"));

		Activity contacts = open(types, R.string.contact);
		// Contacts first appear in provider order, Zoe before Amy; sorting by name puts Amy first.
		awaitTable(contacts, "|Name|Number|Email|\n1|Zoe Zed|5553001|-|\n2|Amy Abel|5553002|-|\nTotal 2|\n");
		option(contacts, R.string.sort_by_name);
		awaitTable(contacts, "|Name|Number|Email|\n1|Amy Abel|5553002|-|\n2|Zoe Zed|5553001|-|\nTotal 2|\n");

		Activity calls = open(types, R.string.callog);
		// Durations are seconds shown as hh:mm:ss, e.g. Bob's 61 gives 00:01:01; call types 1, 2
		// and 3 show as Incoming, Outgoing and Missed.
		String head = "|Date and time|Duration|Type|Number|Name|\n", bob = "2017-07-14 02:40:00|00:01:01|Incoming|5552001|Bob|\n",
				di = "2020-09-13 12:26:40|00:00:00|Missed|5552003|Di|\n", cy = "2023-11-14 22:13:20|00:00:05|Outgoing|5552002|Cy|\n";
		option(calls, R.string.sort_by_date_acs);
		awaitTable(calls, head + "1|" + bob + "2|" + di + "3|" + cy + "|Total 3|\n");
		option(calls, R.string.sort_by_date_desc);
		awaitTable(calls, head + "1|" + cy + "2|" + di + "3|" + bob + "|Total 3|\n");
		// The export sends the table as last sorted.
		html = sent(calls);
		// Cy, Di, then Bob is the descending date order chosen last.
		assertTrue(html, html.indexOf(">Cy<") > 0 && html.indexOf(">Cy<") < html.indexOf(">Di<") && html.indexOf(">Di<") < html.indexOf(">Bob<"));
	}

	@Test
	public void zipThatIsNoBackupGetsTheAlert() throws Exception {
		// A valid zip holding only an unrelated text entry, so nothing in it is backup data.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(exportDir, "Photos.zip")))) {
			zip.putNextEntry(new ZipEntry("notes.txt"));
			zip.write("not a backup".getBytes("UTF-8"));
		}
		Activity list = tapZip("Photos.zip");
		assertTrue(asked() instanceof AlertDialog);
		assertEquals(app.getString(R.string.not_backup_file), shadowOf((AlertDialog) asked()).getMessage().toString());
		// After the alert nothing is opened.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void encryptedBackupAsksForThePasswordUntilItIsRight() throws Exception {
		makeBackup("Locked.zip", "s3cret");
		// The stored password is changed after the backup was made, so the dialog first offers a
		// wrong one.
		AppUtils.putDefaultPrefString(app, "encryption_pass", "changed");
		Activity list = tapZip("Locked.zip");
		Dialog first = asked();
		assertEquals("changed", ((EditText) first.findViewById(R.id.editText1)).getText().toString());
		first.findViewById(R.id.button1).performClick();
		// The wrong password must bring up a new dialog instead of opening the backup.
		waitFor(() -> asked() != null && asked() != first);
		assertNull(shadowOf(list).getNextStartedActivity());
		((EditText) asked().findViewById(R.id.editText1)).setText("s3cret");
		asked().findViewById(R.id.button1).performClick();
		// With the right password the backup opens, and its SMS table must match the one from the
		// unencrypted backup.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		awaitTable(open(types(list), R.string.sms), "|Date and time|Number|Name|Type|Message|\n"
				+ "1|2017-07-14 02:40:00|5551002||Sent|See you|\n"
				+ "2|2020-09-13 12:26:40|5551001||Received|Hello, Ann|\n"
				+ "3|2023-11-14 22:13:20|5551001||Received|Bye|\n"
				+ "|Total 3|\n");
	}

	@Test
	public void encryptedBackupWithADamagedEntryGetsTheAlert() throws Exception {
		makeBackup("Damaged.zip", "s3cret");
		File zip = new File(exportDir, "Damaged.zip");
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// The last entry's data follows its name, extra field, 16-byte salt and 2-byte password check; the
		// entries before it still extract.
		int name = new String(bytes, "ISO-8859-1").indexOf("CallLogBackup.csv");
		// The two bytes before the name are read little-endian as the entry's extra field length,
		// where the zip local header stores it; XOR with 0x55 flips bits in one data byte.
		bytes[name + "CallLogBackup.csv".length() + ((bytes[name - 2] & 0xff) | (bytes[name - 1] & 0xff) << 8) + 18 + 2] ^= 0x55;
		Files.write(zip.toPath(), bytes);
		Activity list = tapZip("Damaged.zip");
		// One damaged entry makes the whole zip rejected with the same alert as a zip that is no
		// backup.
		assertTrue(asked() instanceof AlertDialog);
		assertEquals(app.getString(R.string.not_backup_file), shadowOf((AlertDialog) asked()).getMessage().toString());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	// Fills the phone's providers and runs the app's backup service as StorageBackupMenu saves its choices.
	private void makeBackup(String name, String password) throws Exception {
		// Dates are epoch milliseconds between 2017 and 2023, inserted out of order so the sorted
		// tables show the order really changing.
		FakeProvider sms = Robolectric.setupContentProvider(FakeProvider.class, "sms");
		sms.insert(Uri.parse("content://sms"), row("address", "5551001", "body", "Hello, Ann", "date", "1600000000000", "type", "1", "thread_id", "1"));
		sms.insert(Uri.parse("content://sms"), row("address", "5551002", "body", "See you", "date", "1500000000000", "type", "2", "thread_id", "2"));
		sms.insert(Uri.parse("content://sms"), row("address", "5551001", "body", "Bye", "date", "1700000000000", "type", "1", "thread_id", "1"));
		FakeProvider calls = Robolectric.setupContentProvider(FakeProvider.class, CallLog.AUTHORITY);
		calls.insert(CallLog.Calls.CONTENT_URI, row("number", "5552001", "date", "1500000000000", "duration", "61", "type", "1", "name", "Bob"));
		calls.insert(CallLog.Calls.CONTENT_URI, row("number", "5552002", "date", "1700000000000", "duration", "5", "type", "2", "name", "Cy"));
		calls.insert(CallLog.Calls.CONTENT_URI, row("number", "5552003", "date", "1600000000000", "duration", "0", "type", "3", "name", "Di"));
		// Contacts carry a lookup key, and assets maps each key to the vCard text returned for
		// that contact.
		FakeProvider contacts = Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
		contacts.insert(ContactsContract.Contacts.CONTENT_URI, row("lookup", "k1", "display_name", "Zoe Zed"));
		contacts.insert(ContactsContract.Contacts.CONTENT_URI, row("lookup", "k2", "display_name", "Amy Abel"));
		contacts.assets.put("k1", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Zed;Zoe;;;\r\nFN:Zoe Zed\r\nTEL;CELL:5553001\r\nEND:VCARD\r\n");
		contacts.assets.put("k2", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Abel;Amy;;;\r\nFN:Amy Abel\r\nTEL;CELL:5553002\r\nEND:VCARD\r\n");
		// Encryption is switched on only when a password is given.
		if (password != null) {
			AppUtils.putDefaultPrefBoolean(app, "use_encryption", true);
			AppUtils.putDefaultPrefString(app, "encryption_pass", password);
		}
		AppUtils.saveStringList(new ArrayList<>(Arrays.asList("sms", "callog", "contact")), app, "backup_choices");
		AppUtils.saveStringList(new ArrayList<>(Arrays.asList(name, "0")), app, "backup_location_and_name");
		// The service is created and started by hand, since Robolectric does not run started
		// services itself.
		Robolectric.buildService(BackupService.class, new Intent(app, BackupService.class)).create().startCommand(0, 1);
		File zip = new File(exportDir, name);
		// Done when the zip has content and backup_service_running reads false; its default of
		// true makes an unset flag count as still running.
		waitFor(() -> zip.length() > 0 && !AppUtils.getDefaultPrefBoolean(app, "backup_service_running", true));
	}

	// EasyBackupActivity's View → SD card → the export folder's list → tap the zip; returns FolderFileList once the
	// tap has opened something or asks something.
	private Activity tapZip(String zipName) {
		Activity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		find(main.getWindow().getDecorView(), app.getString(R.string.view)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity list = start(main);
		ListView files = list.findViewById(R.id.folder_file_lock_list);
		// The file list must have an adapter and laid-out rows, because click searches only child
		// views.
		waitFor(() -> files.getAdapter() != null && files.getChildCount() > 0);
		click(files, zipName);
		// Either the zip opened an activity or a dialog asks something, such as a password or the
		// not-backup alert.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null || asked() != null);
		return list;
	}

	// The BackupViewActivity that FolderFileList started, once its rows are listed.
	private Activity types(Activity list) {
		Activity types = start(list);
		ListView rows = types.findViewById(R.id.listviewbackup);
		// Rows must be laid out before click can find them by text.
		waitFor(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
		return types;
	}

	// Taps a row of BackupViewActivity and waits for the table of the ViewActivity it opens.
	private Activity open(Activity types, int label) {
		click(types.findViewById(R.id.listviewbackup), app.getString(label));
		Activity view = start(types);
		// The table is ready once it holds the Total row.
		waitFor(() -> table(view).contains("Total"));
		return view;
	}

	private static void awaitTable(Activity view, String expected) {
		// Polls up to 500 times, about 10 s, then asserts so a mismatch shows both texts.
		for (int i = 0; i < 500 && !table(view).equals(expected); i++) pause();
		assertEquals(expected, table(view));
	}

	// Send by email: returns the export file that the share chooser's ACTION_SEND carries.
	private String sent(Activity view) throws Exception {
		option(view, R.string.send_to_email);
		waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real send intent is wrapped in the chooser's EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is Easy_Backup_Export.html, read straight from its file path.
		assertTrue(stream.getPath().endsWith("/Easy_Backup_Export.html"));
		return new String(Files.readAllBytes(new File(stream.getPath()).toPath()), "UTF-8");
	}

	// The options button (OnClickShowOps) and an item of the QuickAction it shows.
	private void option(Activity view, int item) {
		find(view.getWindow().getDecorView(), app.getString(R.string.options)).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The item's label is a TextView; parents are climbed until a view with a click listener,
		// the item itself, is reached.
		View v = find(popup.getContentView(), app.getString(item));
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	private static String table(Activity view) {
		return texts(view.findViewById(R.id.tablelist));
	}

	private static ArrayList<String> rowTexts(ListView list) {
		ArrayList<String> rows = new ArrayList<>();
		// Pipes are stripped so each row reads as its plain label, e.g. "SMS|" becomes "SMS".
		for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).replace("|", ""));
		return rows;
	}

	// The dialog (not a progress dialog) that the app shows, if any.
	private static Dialog asked() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Progress dialogs are skipped, so waits see only dialogs that ask or alert.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	private Activity start(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		try {
			// Builds whatever activity the intent names, so one helper serves every next screen.
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void click(ListView list, String text) {
		// Matches by contained text, so the first laid-out row whose flattened text includes it
		// wins.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return;
			}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// Each TextView's text is followed by a pipe and each TableRow ends with a newline, giving
		// lines like "1|Amy Abel|5553002|-|".
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		if (v instanceof android.widget.TableRow) sb.append('\n');
		return sb.toString();
	}

	private static ContentValues row(String... kv) {
		ContentValues cv = new ContentValues();
		// Arguments alternate key and value, all stored as strings.
		for (int i = 0; i < kv.length; i += 2) cv.put(kv[i], kv[i + 1]);
		return cv;
	}

	// Background tasks post their results to the main looper: idle it until done, for at most 10 s.
	private static void waitFor(BooleanSupplier done) {
		// Checks once more after the loop so a success at the last moment still passes.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) pause();
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * One wait step: run what is queued on the main looper, then sleep 20 ms.
	 */
	private static void pause() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
