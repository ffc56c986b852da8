/*
 * Tests the four cloud stores through their settings, backup, view, restore and delete screens
 * under Robolectric. setUp points each store at its own temporary folder through an
 * easybackup.<store>.dir system property, which tearDown clears. It also turns analytics off,
 * resets AppState's static account fields so they do not carry over between tests, and adds a
 * Google account so Drive's chooser has one to return. Each test calls connect before it uses a
 * store. await and idle pump the main looper because store work finishes on background threads.
 */
package com.valvorio.easybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.easybackup.backuprestore.BackupActivity;
import com.valvorio.easybackup.backuprestore.BackupService;
import com.valvorio.easybackup.prefs.PrefsBoxActivity;
import com.valvorio.easybackup.prefs.PrefsDropboxActivity;
import com.valvorio.easybackup.prefs.PrefsGoogleDriveActivity;
import com.valvorio.easybackup.prefs.PrefsOneDriveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Cloud accounts: connect, back up, view, restore and delete, each store on a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {

	/**
	 * Each name is used in the dir property, in the <store>_connected preference and in choice
	 * extras such as import_from_<store>.
	 */
	private static final String[] STORES = { "dropbox", "drive", "onedrive", "box" };
	/**
	 * The account name Drive's chooser returns in connect, later expected as the drivecred
	 * username.
	 */
	private static final String ACCOUNT = "tester@gmail.com";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		for (String store : STORES)
			System.setProperty("easybackup." + store + ".dir", tmp.newFolder(store).getPath());
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("analytics", false).commit();
		// AppState is static, so values left by one test would otherwise carry into the next.
		AppState.configuringAccount = false;
		AppState.configureRequest = -1;
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
	}

	@After
	public void tearDown() {
		for (String store : STORES)
			System.clearProperty("easybackup." + store + ".dir");
	}

	@Test
	public void connectEachAccountFromItsScreen() {
		for (String store : STORES)
			connect(store);
		assertFalse(app.getSharedPreferences("dropboxcred", 0).getString("dropbox_token", "").isEmpty());
		assertEquals("/Old", prefs.getString("dropboxdir", null)); // the form the listings and uploads take
		assertEquals(ACCOUNT, app.getSharedPreferences("drivecred", 0).getString("username", ""));
		// OneDrive and Box find or create the backup folder and keep its id.
		assertTrue(new File(dir("onedrive"), prefs.getString("onedrive_folder_id", "?")).isDirectory());
		assertTrue(new File(dir("box"), "Backups").isDirectory());
		assertNotNull(prefs.getString("box_folder_id", null));
		assertNotNull(prefs.getString("box_access_token", null));
	}

	@Test
	public void failedConnectLeavesStoreNotConnected() throws Exception {
		// Drive: the account chooser comes back with no account.
		Activity drive = Robolectric.buildActivity(PrefsGoogleDriveActivity.class).setup().get();
		drive.findViewById(R.id.textView_1).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(drive).getNextStartedActivityForResult();
		// Cancelling the chooser returns no account, so Drive must stay unconnected.
		shadowOf(drive).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		// Dropbox and Box: the store cannot be had (its folder is a plain file), so sign-in gives no token.
		for (String store : new String[] { "dropbox", "box" }) {
			// A plain file stands in for the store folder, so the store cannot be opened.
			File blocked = tmp.newFile(store + ".blocked");
			System.setProperty("easybackup." + store + ".dir", blocked.getPath());
			Robolectric.buildActivity(screen(store)).setup().get().findViewById(R.id.textView_1).performClick();
		}
		// Drive's cancel adds no toast, so the count to wait for is two, one each for Dropbox and
		// Box.
		await(() -> ShadowToast.shownToastCount() == 2, "the two connection errors");
		for (String store : new String[] { "drive", "dropbox", "box" })
			assertFalse(store, prefs.getBoolean(store + "_connected", false));
		assertEquals("", app.getSharedPreferences("drivecred", 0).getString("username", ""));
	}

	@Test
	public void backupToDropboxFromMainScreen() throws Exception {
		connect("dropbox");
		ActivityController<EasyBackupActivity> main = Robolectric.buildActivity(EasyBackupActivity.class).setup();
		clickText(main.get(), app.getString(R.string.backup));
		// Confirms the first backup dialog; the location list follows, then a name prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Dropbox
		idle();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Cloud1");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The name dialog starts BackupActivity, which in turn starts BackupService; both are
		// built by hand because Robolectric does not launch them.
		Intent progress = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(BackupActivity.class.getName(), progress.getComponent().getClassName());
		Activity backup = Robolectric.buildActivity(BackupActivity.class, progress).setup().get();
		Intent service = shadowOf(backup).getNextStartedService();
		Robolectric.buildService(BackupService.class, service).create().startCommand(0, 1);
		File zip = new File(dir("dropbox"), "Old/Cloud1.zip"); // the folder set at connect
		await(zip::isFile, "the backup zip in Dropbox's folder");
		await(() -> app.getString(R.string.backup_completed).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()),
				"the summary on the progress screen");
		// The uploaded file must open as a valid zip, not merely exist.
		assertTrue(ArchiveUtils.isValidZip(zip.getPath()));
	}

	@Test
	public void viewBackupFromEachStore() throws Exception {
		for (String store : STORES) {
			connect(store);
			putZip(store, "Backup_1.zip");
			// The view extra is the string "true", and the choice names the store to list from.
			Intent open = new Intent(app, FolderFileList.class).putExtra("choice", "import_from_" + store).putExtra("view", "true");
			Activity list = Robolectric.buildActivity(FolderFileList.class, open).setup().get();
			ListView rows = (ListView) list.findViewById(R.id.folder_file_lock_list);
			await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, store + " listing");
			View row = rows.getAdapter().getView(0, null, rows);
			assertEquals("Backup_1.zip", ((TextView) row.findViewById(R.id.file_folder_name)).getText().toString());
			rows.performItemClick(row, 0, 0);
			// A one-element array lets the lambda keep the intent it polls for.
			Intent[] viewer = new Intent[1];
			await(() -> (viewer[0] = shadowOf(list).getNextStartedActivity()) != null, store + " download into the viewer");
			assertEquals(BackupViewActivity.class.getName(), viewer[0].getComponent().getClassName());
			assertEquals(store, viewer[0].getStringExtra("from"));
			// putZip's archive holds only SmsBackup.csv, and the viewer's choices must report SMS
			// as present.
			assertTrue(viewer[0].getStringExtra("choices"), viewer[0].getStringExtra("choices").contains("sms=true"));
			// The viewer is built only to show that it opens from the downloaded backup without
			// throwing.
			Robolectric.buildActivity(BackupViewActivity.class, viewer[0]).setup();
		}
	}

	@Test
	public void deleteOneBackupFromEachStore() throws Exception {
		for (String store : STORES) {
			connect(store);
			File keep = putZip(store, "Backup_1.zip");
			File old = putZip(store, "Backup_2.zip");
			Intent open = new Intent(app, DeleteBackupsActivity.class).putExtra("choice", "delete_from_" + store);
			Activity delete = Robolectric.buildActivity(DeleteBackupsActivity.class, open).setup().get();
			ListView rows = (ListView) delete.findViewById(R.id.delete_file_check_list);
			await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, store + " listing");
			// Position 1 is expected to be Backup_2.zip, so the listing must keep that order.
			View row = rows.getAdapter().getView(1, null, rows);
			assertEquals("Backup_2.zip", ((TextView) row.findViewById(R.id.file_name)).getText().toString());
			((CheckBox) row.findViewById(R.id.checkfile)).setChecked(true);
			delete.findViewById(R.id.delete_selected).performClick();
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Only the ticked backup may go; the other must still be a file.
			await(() -> !old.exists(), store + " delete");
			assertTrue(store, keep.isFile());
		}
	}

	@Test
	public void restoreWithDropboxNotConnectedConnectsAndReturnsToList() {
		ActivityController<EasyBackupActivity> main = Robolectric.buildActivity(EasyBackupActivity.class).setup();
		clickText(main.get(), app.getString(R.string.restore));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Dropbox
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent account = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PrefsDropboxActivity.class.getName(), account.getComponent().getClassName());
		// The main activity is sent to the background while the Dropbox screen runs, as it would
		// be on a device.
		main.pause().stop();
		Activity screen = Robolectric.buildActivity(PrefsDropboxActivity.class, account).setup().get();
		await(screen::isFinishing, "the Dropbox screen to finish once connected");
		assertTrue(prefs.getBoolean("dropbox_connected", false));
		// On resume, the main screen carries on with the restore, opening FolderFileList for
		// Dropbox.
		main.restart().resume();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(FolderFileList.class.getName(), next.getComponent().getClassName());
		assertEquals("import_from_dropbox", next.getStringExtra("choice"));
	}

	// Connects a store from its settings screen, as a person would; Dropbox keeps its backups in the subfolder "Old".
	private void connect(String store) {
		Activity a = Robolectric.buildActivity(screen(store)).setup().get();
		a.findViewById(R.id.textView_1).performClick();
		// Drive first shows an account chooser, answered here with ACCOUNT.
		if (store.equals("drive")) {
			ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
			shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK,
					new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		}
		await(() -> prefs.getBoolean(store + "_connected", false), store + " connect");
		// Clears the chooser intent from the application's queue so later getNextStartedActivity
		// calls see only new starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the chooser
		// For Dropbox, textView_2 opens a folder prompt; "Old" is the folder the other tests
		// expect.
		if (store.equals("dropbox")) {
			a.findViewById(R.id.textView_2).performClick();
			AlertDialog folder = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(folder).getView()).setText("Old");
			folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	private static Class<? extends Activity> screen(String store) {
		// Any name other than dropbox, drive or onedrive maps to the Box screen.
		return store.equals("dropbox") ? PrefsDropboxActivity.class : store.equals("drive") ? PrefsGoogleDriveActivity.class
				: store.equals("onedrive") ? PrefsOneDriveActivity.class : PrefsBoxActivity.class;
	}

	private File dir(String store) {
		return new File(System.getProperty("easybackup." + store + ".dir"));
	}

	// A backup zip holding an SMS backup, in the store's backup folder.
	private File putZip(String store, String name) throws Exception {
		// Dropbox backups go in Old, the folder connect sets; the other stores use Backups, the
		// folder Box creates at connect.
		File folder = new File(dir(store), store.equals("dropbox") ? "Old" : "Backups");
		folder.mkdirs();
		File zip = new File(folder, name);
		// The entry is closed before the stream, so the archive is complete when putZip returns.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("SmsBackup.csv"));
			out.write("address,body\n5551234,hello\n".getBytes("UTF-8"));
			out.closeEntry();
		}
		return zip;
	}

	private static void clickText(Activity activity, String text) {
		View button = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
		// Idles after the click so dialogs and started activities are in place for the caller.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View v, String text) {
		// Matches only Buttons, so a plain TextView with the same label is ignored.
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	// Runs the main looper until the condition holds, for at most 10 s (the stores' work runs on background threads).
	private static void await(BooleanSupplier condition, String what) {
		// 1000 rounds of idle, check, then sleep 10 ms; an interrupt becomes a RuntimeException,
		// and the test fails with the description on timeout.
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}
}
