/*
 * Drives the apps backup screen end to end under Robolectric, opening it each time from the main
 * screen's apps button. Each test checks rows in the screen's list and follows the intents the
 * screen starts into the backup activity, the backup service, the package installer or the folder
 * picker. It then checks the files written under the export folder, or under a local folder given
 * to the Dropbox code through a system property. setUp fixes the preferences and installs two
 * packages whose APKs are small zips, keeping their bytes in apks for comparison. The helpers find
 * views by text, read the list through its adapter, and wait by idling the main looper between
 * short sleeps.
 */
package com.valvorio.easybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.easybackup.appbackup.AppBackupActivity;
import com.valvorio.easybackup.backuprestore.BackupAppActivity;
import com.valvorio.easybackup.backuprestore.BackupAppService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The apps backup screen: back up installed apps, then restore and delete the archived ones. */
@RunWith(RobolectricTestRunner.class)
public class AppBackupScreenTest {
	private Application app;
	/**
	 * Backups folder on the shadowed external storage; setUp stores its path as the exportdir
	 * preference, so app backups land in its apps subfolder.
	 */
	private File exportDir;
	/**
	 * APK bytes in install order: index 0 is com.test.alpha and 1 is com.test.beta, which the byte
	 * comparisons rely on. Later installs of gamma or a reinstalled alpha only append, so those
	 * two indexes never move.
	 */
	private final List<byte[]> apks = new ArrayList<>();
	/**
	 * A fresh folder for each test that holds the written APK files and the paths used as the
	 * packages' data dirs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Marks external storage as mounted so the export folder under the shadowed external
		// storage directory can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		exportDir = new File(Environment.getExternalStorageDirectory(), "Backups");
		// A phone on which this version already ran its root scan and found no root (the host's own
		// su, tar and gzip would otherwise pass for a rooted phone).
		prefs().putString("exportdir", exportDir.getPath()).putString("last_version", "67")
				.putBoolean("checkedForRoot", true).commit();
		// Every test starts with these two apps; only the first test adds a third one.
		install("com.test.alpha", "Alpha Notes", 3, "1.0");
		install("com.test.beta", "Beta Maps", 7, "2.1");
	}

	@After
	public void tearDown() {
		// Clears the Dropbox folder property that backUpToDropboxFromLocationDialog sets, so it
		// cannot carry over into later tests run in the same JVM.
		System.clearProperty("easybackup.dropbox.dir");
	}

	/**
	 * Editor on the default shared preferences; callers must commit for the values to be stored
	 * before a screen reads them.
	 */
	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/** Installs a package whose APK is a small zip the test writes. */
	private void install(String pkg, String label, int versionCode, String versionName) throws Exception {
		File apk = new File(tmp.getRoot(), pkg + ".apk");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The APK is a zip with one manifest entry whose text names the package, so the two APKs
		// differ byte for byte.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("manifest of " + pkg).getBytes("UTF-8"));
		}
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(bytes.toByteArray());
		}
		// The same bytes are kept in memory to compare against what a backup zip or a restore
		// later holds.
		apks.add(bytes.toByteArray());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// Both source dirs point at the written zip; a test can change publicSourceDir afterwards
		// to give the app a source that is no .apk.
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		// The data dir is a path under tmp that this method does not create.
		info.applicationInfo.dataDir = new File(tmp.getRoot(), pkg).getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Polls at most 1500 times, idling the main looper before each check and sleeping 10 ms after
	 * a miss: about 15 s plus idle time before it fails. Idling first lets results that background
	 * threads posted to the main looper be handled before the condition is read.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Depth-first search for the first TextView whose text equals text exactly; returns null when
	 * no view matches.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Opens the apps screen from the main screen's apps button. */
	private ActivityController<AppBackupActivity> openAppsScreen() throws Exception {
		// A fresh main screen is built each call; its apps button must start AppBackupActivity,
		// and that very intent is then used to build and set up the screen under test.
		Activity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		find(main.getWindow().getDecorView(), main.getString(R.string.apps_backup)).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppBackupActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AppBackupActivity.class, intent).setup();
	}

	/** The row views of the screen's list while it is shown. */
	private static List<View> shown(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.app_check_list);
		List<View> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Rows are built afresh from the adapter, not read as list children, so rows that are not
		// laid out still count. An invisible list or one without an adapter gives an empty list.
		if (list.getVisibility() == View.VISIBLE && adapter != null)
			for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
		return rows;
	}

	/** Waits until the list shows a row for each label (and none for absent), and returns its rows. */
	private static List<View> rows(Activity screen, String absent, String... labels) throws Exception {
		// Every label must appear in some row, and absent, when not null, in none. For example
		// rows(screen, "Beta Maps", "Alpha Notes") waits until a deleted backup's row has gone
		// while the other stays.
		waitFor(() -> {
			List<View> rows = shown(screen);
			for (String label : labels) if (rows.stream().noneMatch(r -> find(r, label) != null)) return false;
			return absent == null || rows.stream().noneMatch(r -> find(r, absent) != null);
		});
		// The rows are built once more after the wait, so the caller gets new views from the
		// current adapter.
		return shown(screen);
	}

	private static String status(List<View> rows, String label) {
		// Text of the row's install_info view; on the archived tab it holds the installed string
		// for an app still installed and is empty otherwise.
		return ((TextView) row(rows, label).findViewById(R.id.install_info)).getText().toString();
	}

	/**
	 * Returns the first row holding a TextView with that exact label, failing the test when none
	 * does.
	 */
	private static View row(List<View> rows, String label) {
		for (View r : rows) if (find(r, label) != null) return r;
		throw new AssertionError("no row " + label);
	}

	private static void check(Activity screen, List<View> rows, String label) {
		ListView list = (ListView) screen.findViewById(R.id.app_check_list);
		View r = row(rows, label);
		// Simulates a tap at the row's adapter position, which is how rows get checked; the row
		// comes from shown, so its index is its position.
		list.performItemClick(r, rows.indexOf(r), 0);
	}

	/** Backup: from BackupAppActivity through BackupAppService to the summary alert. */
	private void runBackup(AppBackupActivity screen) throws Exception {
		// The backup button must start BackupAppActivity, and that activity must start
		// BackupAppService. The service is then built and started by hand, since Robolectric only
		// records started services and does not run them.
		screen.findViewById(R.id.mbtn_backup).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(BackupAppActivity.class.getName(), started.getComponent().getClassName());
		Activity progress = Robolectric.buildActivity(BackupAppActivity.class, started).setup().get();
		Intent service = shadowOf(progress).getNextStartedService();
		assertEquals(BackupAppService.class.getName(), service.getComponent().getClassName());
		org.robolectric.android.controller.ServiceController<BackupAppService> run =
				Robolectric.buildService(BackupAppService.class, service).create().startCommand(0, 1);
		// When the service stops itself the system destroys it, which sends the final broadcast.
		waitFor(() -> shadowOf(run.get()).isStoppedBySelf());
		run.destroy();
		// The backup is done once the latest alert is showing with the backup_completed title;
		// tests then read its message or the files it wrote.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& progress.getString(R.string.backup_completed).contentEquals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	/**
	 * Returns the bytes of the first entry whose name ends with suffix, or null if no entry does;
	 * with ".apk" it pulls the saved APK out of a backup zip.
	 */
	private static byte[] zipEntry(File zipFile, String suffix) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; )
				if (e.getName().endsWith(suffix)) return readAll(zip);
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies in 4096-byte chunks until read returns no more bytes.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Test
	public void backUpToSdCardThenRestoreAndDeleteArchived() throws Exception {
		ActivityController<AppBackupActivity> controller = openAppsScreen();
		AppBackupActivity screen = controller.get();
		rows(screen, null, "Alpha Notes", "Beta Maps");
		// Refresh rebuilds the list: a newly installed app shows up.
		install("com.test.gamma", "Gamma Chat", 1, "0.9");
		screen.findViewById(R.id.btn_refresh).performClick();
		// Gamma, installed after the screen first loaded, shows up only after the refresh.
		List<View> installed = rows(screen, null, "Alpha Notes", "Beta Maps", "Gamma Chat");

		// Only alpha and beta are checked, so only their backup files are asserted.
		check(screen, installed, "Alpha Notes");
		check(screen, installed, "Beta Maps");
		runBackup(screen);
		File apps = new File(exportDir, "apps");
		// Backup files are named package~versionCode~versionName, e.g. beta installed with 7 and
		// "2.1" gives com.test.beta~7~2.1 with a .properties and a .zip file.
		for (String name : new String[] { "com.test.alpha~3~1.0", "com.test.beta~7~2.1" }) {
			assertTrue(name, new File(apps, name + ".properties").length() > 0);
			// apks index 0 is alpha and 1 is beta, as setUp installed them in that order; the .apk
			// entry in each backup zip must equal the installed APK.
			assertEquals(new String(apks.get(name.contains("alpha") ? 0 : 1)),
					new String(zipEntry(new File(apps, name + ".zip"), ".apk")));
		}

		// Archived tab: both backups, Installed marked only on the one still installed.
		shadowOf(app.getPackageManager()).removePackage("com.test.alpha");
		((ViewGroup) screen.findViewById(R.id.tab_selector_right).getParent()).getChildAt(0).performClick();
		// The click above was on the first sibling of tab_selector_right, which opens the archived
		// tab while alpha is no longer installed.
		List<View> archived = rows(screen, null, "Alpha Notes", "Beta Maps");
		// Exactly two rows: gamma was never backed up, so it has no archived row.
		assertEquals(2, archived.size());
		// Alpha was removed from the package manager, so its status is empty.
		assertEquals("", status(archived, "Alpha Notes"));
		assertEquals(screen.getString(R.string.installed), status(archived, "Beta Maps"));

		// Restore: the APK goes to the package installer, request 2.
		check(screen, archived, "Alpha Notes");
		// On the archived tab the same button restores the checked backup instead of backing up.
		screen.findViewById(R.id.mbtn_backup).performClick();
		// The installer intent is polled for rather than read at once, as it may follow background
		// work.
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		org.robolectric.shadows.ShadowActivity.IntentForResult install = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(2, install.requestCode);
		assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
		assertEquals("application/vnd.android.package-archive", install.intent.getType());
		// The intent's data is a file path whose bytes must equal alpha's original APK, i.e. the
		// APK taken back out of the backup.
		assertEquals(new String(apks.get(0)), new String(readAll(new FileInputStream(install.intent.getData().getPath()))));
		// The installer, started in a new task, answers at once; it installs the app, and when the
		// screen comes back after the app's 2.5 s scan delay the list is rebuilt.
		shadowOf(screen).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
		// Alpha is installed again with its old version, so the rebuilt list should mark it
		// installed.
		install("com.test.alpha", "Alpha Notes", 3, "1.0");
		// Sleeps past the 2.5 s scan delay before bringing the screen back.
		Thread.sleep(2600);
		// Leaving and returning to the screen through its lifecycle is what makes it rebuild the
		// list.
		controller.pause().stop().restart().start().resume();
		// Both archived rows remain, and alpha's now shows the installed string.
		waitFor(() -> shown(screen).size() == 2
				&& screen.getString(R.string.installed).equals(status(shown(screen), "Alpha Notes")));

		// Delete: the checked backup's files and its row go.
		archived = shown(screen);
		check(screen, archived, "Beta Maps");
		screen.findViewById(R.id.btn_delete).performClick();
		// The delete button asks first; its positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rows(screen, "Beta Maps", "Alpha Notes");
		// Both of beta's files are removed, not only its row.
		assertFalse(new File(apps, "com.test.beta~7~2.1.properties").exists());
		assertFalse(new File(apps, "com.test.beta~7~2.1.zip").exists());
		// Alpha's backup zip is left untouched by deleting beta's.
		assertTrue(new File(apps, "com.test.alpha~3~1.0.zip").exists());
	}

	@Test
	public void appWithoutAPlainApkIsBackedUpToSdCardAsASuccess() throws Exception {
		// A forward-locked app: its public source is no .apk, so only its properties are kept.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.test.beta").applicationInfo.publicSourceDir =
				new File(tmp.getRoot(), "com.test.beta.zip").getPath();
		// The screen is opened after the package info was changed, so the list reads the new
		// source path.
		AppBackupActivity screen = openAppsScreen().get();
		check(screen, rows(screen, null, "Beta Maps"), "Beta Maps");
		runBackup(screen);
		// The summary reports backup_success even though no APK could be saved.
		assertEquals(app.getString(R.string.backup_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(new File(exportDir, "apps/com.test.beta~7~2.1.properties").length() > 0);
	}

	@Test
	public void longPressDeletesTheArchivedVersionPressed() throws Exception {
		AppBackupActivity screen = openAppsScreen().get();
		check(screen, rows(screen, null, "Alpha Notes"), "Alpha Notes");
		runBackup(screen);
		// A backup of the app's next version beside it.
		File apps = new File(exportDir, "apps");
		// Reads the real backup's properties and bumps the version code and name, so a second
		// archived row for alpha differs only in version.
		String props = new String(Files.readAllBytes(new File(apps, "com.test.alpha~3~1.0.properties").toPath()), "UTF-8");
		Files.write(new File(apps, "com.test.alpha~4~1.1.properties").toPath(),
				props.replace("appVersionCode=3", "appVersionCode=4").replace("appVersionName=1.0", "appVersionName=1.1").getBytes("UTF-8"));
		// The zip is copied unchanged under the matching new name, giving each version both of its
		// files.
		Files.copy(new File(apps, "com.test.alpha~3~1.0.zip").toPath(), new File(apps, "com.test.alpha~4~1.1.zip").toPath());
		((ViewGroup) screen.findViewById(R.id.tab_selector_right).getParent()).getChildAt(0).performClick();
		// Two rows on the archived tab: alpha's real backup and the made one.
		waitFor(() -> shown(screen).size() == 2);

		// Long-press the second row, Delete, Yes: that row's version goes and the other stays.
		ListView list = (ListView) screen.findViewById(R.id.app_check_list);
		View second = shown(screen).get(1);
		// The test does not fix the order of the two versions, so it reads which version the
		// second row shows and picks the file expected to go from that.
		boolean newer = "1.1".contentEquals(((TextView) second.findViewById(R.id.app_version)).getText());
		// Calls the list's long-click listener directly with position 1 and id 1, the second row.
		list.getOnItemLongClickListener().onItemLongClick(list, second, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File gone = new File(apps, newer ? "com.test.alpha~4~1.1.zip" : "com.test.alpha~3~1.0.zip");
		// Deletion finishes after the dialog closes, so the test waits until the file is gone.
		waitFor(() -> !gone.exists());
		// The version in the other row keeps its zip.
		assertTrue(new File(apps, newer ? "com.test.alpha~3~1.0.zip" : "com.test.alpha~4~1.1.zip").exists());
	}

	@Test
	public void driveListThatFailsShowsTheConnectionAlert() throws Exception {
		// Drive is still marked connected, but no Google account is chosen, so every Drive request fails.
		prefs().putString("backuplocation", "drive").putBoolean("drive_connected", true).commit();
		// No click is made: the alert comes from the screen's own attempt to list Drive when it
		// opens.
		openAppsScreen();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The message is checked only by its opening words.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Can't connect to Google Drive."));
	}

	@Test
	public void backUpToDropboxFromLocationDialog() throws Exception {
		File dropbox = tmp.newFolder("dropbox");
		// Files the app sends to Dropbox are expected under this local folder, whose path is given
		// through the easybackup.dropbox.dir property.
		System.setProperty("easybackup.dropbox.dir", dropbox.getPath());
		// Dropbox is marked connected and a token is stored under the dropboxcred preferences
		// before the screen opens.
		prefs().putBoolean("dropbox_connected", true).commit();
		app.getSharedPreferences("dropboxcred", 0).edit().putString("dropbox_token", "token").commit();

		AppBackupActivity screen = openAppsScreen().get();
		rows(screen, null, "Beta Maps");
		// Nothing checked: Backup only says so.
		screen.findViewById(R.id.mbtn_backup).performClick();
		assertEquals(screen.getString(R.string.please_select), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		screen.findViewById(R.id.backup_locations).performClick();
		AlertDialog locations = ShadowAlertDialog.getLatestAlertDialog();
		// Picking item 1 of the locations dialog restarts the main screen instead of changing this
		// one.
		shadowOf(locations).clickOnItem(1);
		Intent relaunch = shadowOf(screen).getNextStartedActivity();
		assertEquals(EasyBackupActivity.class.getName(), relaunch.getComponent().getClassName());

		// The apps screen is therefore opened again from a fresh main screen, which uses the
		// chosen location.
		screen = openAppsScreen().get();
		List<View> installed = rows(screen, null, "Beta Maps");
		check(screen, installed, "Beta Maps");
		runBackup(screen);
		List<String> names = new ArrayList<>();
		// The whole Dropbox folder is walked, so the files are found in whatever subfolder they
		// land.
		collect(dropbox, names);
		assertTrue(names.toString(), names.contains("com.test.beta~7~2.1.properties"));
		assertTrue(names.toString(), names.contains("com.test.beta~7~2.1.zip"));
		// Alpha was not checked, so no zip of it may reach Dropbox.
		assertFalse(names.toString(), names.contains("com.test.alpha~3~1.0.zip"));
	}

	/**
	 * Recursively adds the name of every file and folder under dir; listFiles returns null for a
	 * plain file, which ends the recursion there.
	 */
	private static void collect(File dir, List<String> names) {
		File[] files = dir.listFiles();
		if (files != null) for (File f : files) {
			names.add(f.getName());
			collect(f, names);
		}
	}

	@Test
	public void browseInExportFolderDialogUsesThePickedFolder() throws Exception {
		// With no export folder stored, opening the screen shows the set_export_path dialog.
		prefs().remove("exportdir").commit();
		File picked = new File(Environment.getExternalStorageDirectory(), "Picked");
		assertTrue(picked.mkdirs());
		AppBackupActivity screen = openAppsScreen().get();
		rows(screen, null, "Alpha Notes");
		AlertDialog folder = null;
		// Looks through every shown dialog for the one with that title; if several match, the last
		// one is kept.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && screen.getString(R.string.set_export_path).contentEquals(shadowOf((AlertDialog) d).getTitle()))
				folder = (AlertDialog) d;
		editText(folder.getWindow().getDecorView()).setText(picked.getPath());
		// The typed path goes into the dialog, then its neutral button starts the folder picker.
		folder.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		org.robolectric.shadows.ShadowActivity.IntentForResult browse = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(FolderFileList.class.getName(), browse.intent.getComponent().getClassName());
		// pickFolder is passed as the string "true", not as a boolean extra.
		assertEquals("true", browse.intent.getStringExtra("pickFolder"));
		FolderFileList picker = Robolectric.buildActivity(FolderFileList.class, browse.intent).setup().get();
		// The picker is ready once its usethisfolder view exists.
		waitFor(() -> picker.findViewById(R.id.usethisfolder) != null);
		picker.findViewById(R.id.usethisfolder).performClick();
		// The picker's result is handed back to the screen by hand, since the two activities were
		// built separately and nothing passes results between them.
		shadowOf(screen).receiveResult(browse.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// The screen shows a new folder dialog rather than reusing the first one.
		assertTrue(again != folder && again.isShowing());
		// The new dialog is prefilled with the picked folder's path.
		assertEquals(picked.getPath(), editText(again.getWindow().getDecorView()).getText().toString());
		// Its positive button stores the path as the exportdir preference.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picked.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("exportdir", null));
	}

	/**
	 * Depth-first search for the first EditText under v; returns null when there is none.
	 */
	private static EditText editText(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}
}
