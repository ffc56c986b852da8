/*
 * Robolectric tests run a GreenMail IMAP server on a free loopback port for each test. They drive
 * the app's IMAP settings screen, the main screen, the backup service, the folder list and the
 * delete screen against it. connectPlain fills the settings dialogs in a fixed order:
 * authentication, then server and protocol, then login and password. appendBackupMail and
 * backupZip put backup mails straight into the "Backups" mailbox, while attachment and zipEntry
 * read back what the app stored. waitFor polls the main looper, because connecting, listing and
 * mail transfer finish asynchronously.
 */
package com.valvorio.easybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.UserDictionary;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valvorio.easybackup.backuprestore.BackupActivity;
import com.valvorio.easybackup.backuprestore.BackupService;
import com.valvorio.easybackup.mail.auth.AccountManagerAuthActivity;
import com.valvorio.easybackup.prefs.PrefsImapActivity;

import jakarta.mail.Flags;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The IMAP (Gmail) account against a GreenMail server on 127.0.0.1: connecting in PrefsImapActivity, the backup to
 * the folder, viewing a backup from it and deleting backups from it.
 */
@RunWith(RobolectricTestRunner.class)
public class GmailImapTest {
	/**
	 * setUp gives this value to GreenMail as both the user's address and the login.
	 */
	private static final String USER = "me@test.local";
	private static final String PASSWORD = "secret";

	private GreenMail greenMail;
	private GreenMailUser user;
	private Application app;

	@Before
	public void setUp() {
		// Port 0 lets the server choose a free port, which setServer reads back through
		// getImap().getPort().
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		greenMail.start();
		user = greenMail.setUser(USER, USER, PASSWORD);
		app = RuntimeEnvironment.getApplication();
		// This flag is static, so it is reset here so that no earlier test's value is left behind.
		AppState.configuringAccount = false;
	}

	@After
	public void tearDown() {
		// Stopping the server frees its port and drops its mailboxes before the next test.
		greenMail.stop();
	}

	/** A plain login connects and creates the folder; a wrong password gives the connect error; disconnect clears the login. */
	@Test
	public void plainLoginConnectsAndWrongPasswordFails() throws Exception {
		// The wrong password is tried first, and the same screen is then reused with the right
		// one.
		PrefsImapActivity prefs = connectPlain("wrong");
		waitFor(() -> isAlert(app.getString(R.string.imap_connect_error)));
		assertFalse(AppUtils.getDefaultPrefBoolean(app, "gmail_connected", false));

		// Only the login and password dialogs are filled again; the server and protocol set by
		// connectPlain stay in place.
		enterLoginAndPassword(prefs, PASSWORD);
		waitFor(() -> AppUtils.getDefaultPrefBoolean(app, "gmail_connected", false));
		assertTrue(AppUtils.getDefaultPrefBoolean(app, "connected_plain", false));
		assertTrue(((TextView) prefs.findViewById(R.id.textView_101)).getText().toString()
				.contains(app.getString(R.string.connected_as, USER)));
		// A successful connect must create the "Backups" mailbox on the server.
		assertNotNull(greenMail.getManagers().getImapHostManager().getFolder(user, "Backups"));

		// Tapping the status line while connected asks for confirmation; accepting it disconnects
		// and clears the stored password.
		prefs.findViewById(R.id.textView_101).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(AppUtils.getDefaultPrefBoolean(app, "gmail_connected", false));
		assertEquals("", AppUtils.getCredential(app, "login_password", ""));
	}

	/** Backup of the dictionary from the main screen to the IMAP target: a mail in the folder with the zip attached. */
	@Test
	public void backupFromMainScreenAppendsMailWithZip() throws Exception {
		// The provider is registered at the user_dictionary authority, so
		// UserDictionary.Words.CONTENT_URI lands in FakeProvider's "t_words" table.
		Robolectric.setupContentProvider(FakeProvider.class, "user_dictionary");
		ContentValues word = new ContentValues();
		word.put(UserDictionary.Words.WORD, "zebrafish");
		// FREQUENCY is an Integer, so FakeProvider creates the frequency column as INTEGER.
		word.put(UserDictionary.Words.FREQUENCY, 200);
		word.put(UserDictionary.Words.LOCALE, "en");
		word.put(UserDictionary.Words.SHORTCUT, "zf");
		app.getContentResolver().insert(UserDictionary.Words.CONTENT_URI, word);
		connectPlain(PASSWORD);
		waitFor(() -> AppUtils.getDefaultPrefBoolean(app, "gmail_connected", false));

		Activity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		click(main, app.getString(R.string.backup));
		AlertDialog selection = ShadowAlertDialog.getLatestAlertDialog();
		// The selection dialog's view is a ListView of rows, each with a checkbox and a title. The
		// loop toggles only the rows whose state is wrong, so that the dictionary ends up as the
		// only checked row.
		ListView items = (ListView) shadowOf(selection).getView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			View row = items.getAdapter().getView(i, null, items);
			CheckBox box = (CheckBox) row.findViewById(R.id.checkboxdialog);
			boolean dictionary = ((TextView) row.findViewById(R.id.dialog_title_name)).getText().toString().equals(app.getString(R.string.dictionary));
			if (box.isChecked() != dictionary) {
				box.performClick();
			}
		}
		ok(selection);
		// Item 1 of the next list picks the IMAP target, as the mail checked at the end of this
		// test requires.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("MailBackup");
		ok(name);

		// Robolectric starts nothing by itself. The test builds BackupActivity from the recorded
		// intent; its create starts BackupService, which the test then builds and runs through
		// startCommand.
		Intent backup = shadowOf(main).getNextStartedActivity();
		assertEquals(BackupActivity.class.getName(), backup.getComponent().getClassName());
		Robolectric.buildActivity(BackupActivity.class, backup).create();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(BackupService.class, service).create().startCommand(0, 1);
		// The test waits until the app has recorded either a summary or a failure list, then
		// requires that there is no failure.
		waitFor(() -> AppUtils.loadStringList(app, "show_backup_sumary") != null || AppUtils.loadStringList(app, "show_backup_failed") != null);
		assertEquals(null, AppUtils.loadStringList(app, "show_backup_failed"));

		List<?> mails = greenMail.getManagers().getImapHostManager().getFolder(user, "Backups").getMessages();
		assertEquals(1, mails.size());
		com.icegreen.greenmail.store.StoredMessage mail = (com.icegreen.greenmail.store.StoredMessage) mails.get(0);
		// The app must append the mail without the SEEN flag.
		assertFalse(mail.isSet(Flags.Flag.SEEN));
		Part zip = attachment(mail.getMimeMessage());
		assertEquals("MailBackup.zip", zip.getFileName());
		assertTrue(zipEntry(zip.getInputStream(), "Dictionary.csv").contains("zebrafish"));
	}

	/**
	 * XOAUTH2: connect goes through AccountManagerAuthActivity with the device's Google account and token; with it,
	 * View from the main screen lists the backup mail in FolderFileList and opens it into BackupViewActivity.
	 */
	@Test
	public void xoauthConnectsThroughAccountManagerAndViewsBackup() throws Exception {
		// The shadow AccountManager holds a Google account whose mail-scope token is set to
		// PASSWORD, the value the GreenMail user was given.
		Account account = new Account(USER, "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		AccountManager.get(app).setAuthToken(account, "oauth2:https://mail.google.com/", PASSWORD);
		// The two mails carry different CSV entries, so the "choices" of each opened backup shows
		// which zip was read.
		appendBackupMail("Phone.zip", backupZip("Dictionary.csv", "okapi,250,en\n"), new Date());
		appendBackupMail("Week2.zip", backupZip("CallLogBackup.csv", "5550100\n"), new Date());

		Activity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		// The controller is kept so that the screen can be paused and resumed after the auth
		// activity finishes.
		ActivityController<PrefsImapActivity> controller = Robolectric.buildActivity(PrefsImapActivity.class).setup();
		PrefsImapActivity prefs = controller.get();
		// textView_1 is left at its default here, so tapping textView_101 starts
		// AccountManagerAuthActivity instead of a plain login.
		setServer(prefs);
		prefs.findViewById(R.id.textView_101).performClick();
		Intent auth = shadowOf(prefs).getNextStartedActivity();
		assertEquals(AccountManagerAuthActivity.class.getName(), auth.getComponent().getClassName());
		Activity authActivity = Robolectric.buildActivity(AccountManagerAuthActivity.class, auth).setup().get();
		// The auth activity finishes itself once it has a token; waiting for isFinishing keeps the
		// next checks from running too soon.
		waitFor(authActivity::isFinishing);
		// Pausing and resuming makes the settings screen run its resume path again after the token
		// was stored.
		controller.pause().resume();
		assertTrue(AppUtils.getDefaultPrefBoolean(app, "connected_xoauth2", false));
		assertTrue(AppUtils.getDefaultPrefBoolean(app, "gmail_connected", false));

		click(main, app.getString(R.string.view));
		// Item 1 is the IMAP source, which the "import_from_gmail" choice below confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals("import_from_gmail", list.getStringExtra("choice"));
		FolderFileList files = Robolectric.buildActivity(FolderFileList.class, list).setup().get();
		ListView rows = (ListView) files.findViewById(R.id.folder_file_lock_list);
		// Two appended mails must give two rows once the asynchronous listing finishes.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		Intent view = open(files, "Phone.zip");
		assertEquals(BackupViewActivity.class.getName(), view.getComponent().getClassName());
		assertTrue(view.getStringExtra("choices").contains("dictionary"));
		// Opening a backup must unpack its zip into the app's "easybackupdirdata" directory, where
		// Dictionary.csv holds the planted "okapi" line.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(app.getDir("easybackupdirdata", 0), "Dictionary.csv").toPath())).contains("okapi"));
		Robolectric.buildActivity(BackupViewActivity.class, view).setup();

		// A second backup opened from the list shows only its own data.
		assertEquals("{callog=true}", open(files, "Week2.zip").getStringExtra("choices"));
	}

	// Taps the list's row of this name and returns the screen that opening it starts.
	private static Intent open(FolderFileList files, String name) throws Exception {
		// Every row whose name matches is clicked. The one-element array carries the started
		// intent out of the lambda. If no row matches, waitFor times out after 20 s.
		ListView rows = (ListView) files.findViewById(R.id.folder_file_lock_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (name.contentEquals(((TextView) row.findViewById(R.id.file_folder_name)).getText()))
				rows.performItemClick(row, i, i);
		}
		Intent[] view = new Intent[1];
		waitFor(() -> (view[0] = shadowOf(files).getNextStartedActivity()) != null);
		return view[0];
	}

	/** Delete from the main screen's delete menu: the checked backup mail goes, the other stays. */
	@Test
	public void deleteRemovesCheckedBackupMail() throws Exception {
		// 86400000 ms is 24 hours, so Old.zip is dated a day before New.zip.
		appendBackupMail("Old.zip", backupZip("Dictionary.csv", "a\n"), new Date(System.currentTimeMillis() - 86400000L));
		appendBackupMail("New.zip", backupZip("Dictionary.csv", "b\n"), new Date());
		connectPlain(PASSWORD);
		waitFor(() -> AppUtils.getDefaultPrefBoolean(app, "gmail_connected", false));

		Activity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		click(main, app.getString(R.string.delete));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The backups entry is taken as the last row, because the number of rows in the delete
		// menu varies with the API level.
		shadowOf(menu).clickOnItem(menu.getListView().getAdapter().getCount() - 1);
		// Item 1 picks the IMAP account instead of the SD card.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent delete = shadowOf(main).getNextStartedActivity();
		DeleteBackupsActivity deleter = Robolectric.buildActivity(DeleteBackupsActivity.class, delete).setup().get();
		ListView rows = (ListView) deleter.findViewById(R.id.delete_file_check_list);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// The rows are built fresh from the adapter, and only Old.zip's box is clicked.
		for (int i = 0; i < 2; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (((TextView) row.findViewById(R.id.file_name)).getText().toString().equals("Old.zip")) {
				((CheckBox) row.findViewById(R.id.checkfile)).performClick();
			}
		}
		deleter.findViewById(R.id.delete_selected).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		MailFolder folder = greenMail.getManagers().getImapHostManager().getFolder(user, "Backups");
		// The deletion happens asynchronously on the server, so the test waits until only one mail
		// is left.
		waitFor(() -> folder.getMessageCount() == 1);
		assertEquals("New.zip", attachment(((com.icegreen.greenmail.store.StoredMessage) folder.getMessages().get(0)).getMimeMessage()).getFileName());
	}

	// Sets server, protocol "None", login and password through PrefsImapActivity's dialogs, plain authentication.
	private PrefsImapActivity connectPlain(String password) {
		PrefsImapActivity prefs = Robolectric.buildActivity(PrefsImapActivity.class).setup().get();
		// The authentication choice is set before the server and the login, the order the later
		// dialogs are filled in.
		prefs.findViewById(R.id.textView_1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		setServer(prefs);
		enterLoginAndPassword(prefs, password);
		return prefs;
	}

	private void setServer(PrefsImapActivity prefs) {
		prefs.findViewById(R.id.textView_21).performClick();
		AlertDialog server = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(server).getView()).setText("127.0.0.1:" + greenMail.getImap().getPort());
		ok(server);
		prefs.findViewById(R.id.textView_22).performClick();
		// Item 2 leaves the connection unencrypted, matching a server started with PROTOCOL_IMAP.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
	}

	private void enterLoginAndPassword(PrefsImapActivity prefs, String password) {
		prefs.findViewById(R.id.textView_23).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(login).getView()).setText(USER);
		ok(login);
		// The password prompt is a custom Dialog, not an AlertDialog, so it is found through
		// ShadowDialog and its own views.
		Dialog passwordDialog = ShadowDialog.getLatestDialog();
		((EditText) passwordDialog.findViewById(R.id.editText1)).setText(password);
		// button1 submits the password; the caller waits for the connection's outcome.
		passwordDialog.findViewById(R.id.button1).performClick();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle() runs whatever the click posted, such as the next dialog.
		idle();
	}

	private static boolean isAlert(String message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null", so a dialog without a message never
		// matches and causes no exception.
		return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
	}

	private void appendBackupMail(String name, byte[] zip, Date date) throws Exception {
		// A null Session is enough for building a message that is stored directly in GreenMail.
		MimeMessage message = new MimeMessage((Session) null);
		message.setSubject(name);
		message.setSentDate(date);
		MimeBodyPart text = new MimeBodyPart();
		text.setText(name);
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setContent(zip, "application/zip");
		attachment.setFileName(name);
		attachment.setHeader("Content-Transfer-Encoding", "base64");
		message.setContent(new MimeMultipart(text, attachment));
		// saveChanges fills in the derived headers before the message is stored.
		message.saveChanges();
		MailFolder folder = greenMail.getManagers().getImapHostManager().getFolder(user, "Backups");
		// The mailbox may not exist yet, because some tests append mails before the app has
		// connected and created it.
		if (folder == null) {
			folder = greenMail.getManagers().getImapHostManager().createMailbox(user, "Backups");
		}
		// The message's internal date is set to `date`, so Old.zip is also older on the server.
		folder.appendMessage(message, new Flags(), date);
	}

	private static byte[] backupZip(String entry, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the zip's central directory before the bytes are
		// taken.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	private static String zipEntry(InputStream in, String name) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			// The loop scans the entries in order and returns the first one with this name; if
			// there is none it returns "", which makes a contains check fail.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().equals(name)) {
					return new String(zip.readAllBytes(), "UTF-8");
				}
			}
		}
		return "";
	}

	private static Part attachment(MimeMessage message) throws Exception {
		Multipart parts = (Multipart) message.getContent();
		for (int i = 0; i < parts.getCount(); i++) {
			// The first part with a file name is taken as the zip, because the plain-text body
			// part has none.
			if (parts.getBodyPart(i).getFileName() != null) {
				return parts.getBodyPart(i);
			}
		}
		throw new AssertionError("no attachment");
	}

	private static void click(Activity activity, String text) {
		// Unlike the other test's helper, find matches only Button instances, and a missing button
		// fails with its text as the message.
		View button = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
		idle();
	}

	private static View find(View v, String text) {
		if (v instanceof android.widget.Button && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until the condition holds; background tasks get up to 20 s.
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20000 ms. The condition is checked at least once after an idle, with a
		// 20 ms sleep between polls.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
