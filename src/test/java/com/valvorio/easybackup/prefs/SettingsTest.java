/*
 * Exercises the settings screen and the main screen's menu as a user would. Each test builds
 * EasyBackupActivity or PrefsActivity, clicks rows by id and answers the dialogs they open. It
 * then checks the preferences written through AppUtils or the screens that read them. await polls
 * a condition while idling the main looper, since much of the work runs in the background and
 * posts back. find and findEdit search a view tree depth-first for a text or an EditText. The
 * later tests follow the data further: folder sizes totalled in the folder list, and an encrypted
 * backup made by BackupService and extracted with ArchiveUtils.
 */
package com.valvorio.easybackup.prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.EasyBackupActivity;
import com.valvorio.easybackup.FolderFileList;
import com.valvorio.easybackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The settings screen's rows and the main screen's menu, as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Up to 200 rounds of idling plus 25 ms of sleep, about 5 s, followed by a final assertion.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	static View find(View v, String text) {
		// Matches a substring and returns the first hit depth-first, so a longer label that
		// contains the text also matches.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	private PrefsActivity openSettingsFromMenu() {
		EasyBackupActivity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		// imageButton12 shows the menu as a popup, whose content view is searched for the item
		// labels.
		main.findViewById(R.id.imageButton12).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((View) find(menu, main.getString(R.string.settings)).getParent()).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), started.getComponent().getClassName());
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, started).setup().get();
		// The settings rows are the siblings of textView_61, and every visible TextView among them
		// must have non-empty text.
		ViewGroup rows = (ViewGroup) prefs.findViewById(R.id.textView_61).getParent();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i) instanceof TextView && rows.getChildAt(i).getVisibility() == View.VISIBLE)
				assertNotEquals("row " + i, 0, ((TextView) rows.getChildAt(i)).getText().length());
		return prefs;
	}

	@Test
	public void dateFormatIsShownInTheFileList() throws Exception {
		PrefsActivity prefs = openSettingsFromMenu();
		prefs.findViewById(R.id.textView_21).performClick();
		// Item 1 of the date-format choice list stores the pattern "dd/MM/yyyy kk:mm".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("dd/MM/yyyy kk:mm", AppUtils.getDefaultPrefString(prefs, "list_date_preference", ""));

		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports");
		dir.mkdirs();
		File zip = new File(dir, "EasyBackup.zip");
		// An empty zip whose modified time is set to 1700000000000 ms, so the date it should show
		// is known.
		new FileOutputStream(zip).close();
		zip.setLastModified(1700000000000L);
		AppUtils.putDefaultPrefString(prefs, "exportdir", dir.getPath());
		final FolderFileList list = Robolectric.buildActivity(FolderFileList.class,
				new Intent().putExtra("choice", "import_from_sdcard")).setup().get();
		// The expected text uses the same pattern and the same default zone as the list, through
		// android's DateFormat.
		final String shown = android.text.format.DateFormat.format("dd/MM/yyyy kk:mm", zip.lastModified()).toString();
		await(() -> {
			ViewGroup listView = (ViewGroup) list.findViewById(R.id.folder_file_lock_list);
			// Measuring with 0 specs (unspecified) and laying out attaches the list's rows, so
			// find can reach their texts.
			listView.measure(0, 0);
			listView.layout(0, 0, 720, 1280);
			return find(listView, shown) != null;
		});
	}

	@Test
	public void exportFolderIsTypedOrBrowsed() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		File typed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "typed");
		typed.mkdirs();
		// textView_22 opens a dialog with a path field, and OK saves the field's text as
		// "exportdir".
		prefs.findViewById(R.id.textView_22).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) findEdit(dialog.getWindow().getDecorView());
		field.setText(typed.getPath());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(typed.getPath(), AppUtils.getDefaultPrefString(prefs, "exportdir", ""));

		prefs.findViewById(R.id.textView_22).performClick();
		// The neutral button opens FolderFileList to browse for a folder.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browse = shadowOf(prefs).getNextStartedActivity();
		assertEquals(FolderFileList.class.getName(), browse.getComponent().getClassName());
		File picked = new File(typed, "picked");
		picked.mkdirs();
		// receiveResult delivers a RESULT_OK with a "path" extra as if FolderFileList had
		// returned. The screen then shows a dialog whose field holds that path.
		shadowOf(prefs).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("path", picked.getPath()));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(picked.getPath(), ((EditText) findEdit(dialog.getWindow().getDecorView())).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picked.getPath(), AppUtils.getDefaultPrefString(prefs, "exportdir", ""));
	}

	static View findEdit(View v) {
		// Returns the first EditText found depth-first, or null.
		if (v instanceof EditText) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findEdit(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		return null;
	}

	@Test
	public void chosenLanguageIsAppliedToTheMainScreen() {
		org.robolectric.android.controller.ActivityController<EasyBackupActivity> main =
				Robolectric.buildActivity(EasyBackupActivity.class).setup();
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		prefs.findViewById(R.id.textView_55).performClick();
		// values[1] is the language code that choosing item 1 is expected to apply.
		String[] values = prefs.getResources().getStringArray(R.array.langvalues);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Choosing a language finishes the settings screen.
		assertTrue(prefs.isFinishing());
		EasyBackupActivity before = main.get();
		// Pausing and resuming the main screen makes it recreate itself in the new language, so
		// main.get() returns a different instance.
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		EasyBackupActivity recreated = main.get();
		assertNotSame(before, recreated);
		assertEquals(values[1], recreated.getResources().getConfiguration().locale.getLanguage());
		assertNotNull(find(recreated.getWindow().getDecorView(), "Wiederherstellen"));
	}

	@Test
	public void menuOpensFeedbackAndAbout() {
		EasyBackupActivity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		main.findViewById(R.id.imageButton12).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((View) find(menu, main.getString(R.string.feedback)).getParent()).performClick();
		// Feedback only has to start some activity; About must show an alert dialog.
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertNotNull(mail);
		((View) find(menu, main.getString(R.string.about)).getParent()).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void foldersAreAddedTotalledAndRemoved() throws Exception {
		File root = android.os.Environment.getExternalStorageDirectory();
		for (String name : new String[]{"Alpha", "Beta"}) {
			new File(root, name).mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(root, name + "/f.bin"))) {
				// Each folder's file holds name length × 1000 bytes: Alpha 5000 and Beta 4000,
				// 9000 together, and 4000 once Alpha is removed.
				out.write(new byte[name.length() * 1000]);
			}
		}
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		prefs.findViewById(R.id.textView_16).performClick();
		Intent listIntent = shadowOf(prefs).getNextStartedActivity();
		PrefsFoldersListActivity list = Robolectric.buildActivity(PrefsFoldersListActivity.class, listIntent).setup().get();
		// onClickAdd is called directly with a null view and starts the folder picker.
		list.onClickAdd(null);
		final PrefsFoldersSelectListActivity select = Robolectric.buildActivity(PrefsFoldersSelectListActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		final ViewGroup rows = (ViewGroup) select.findViewById(R.id.listview1);
		for (final String name : new String[]{"Alpha", "Beta"}) {
			await(() -> {
				rows.measure(0, 0);
				// A tall layout attaches both rows, so each name can be found.
				rows.layout(0, 0, 720, 4000);
				return find(rows, name) != null;
			});
			// The name's text sits two levels below its row, and the row holds the button1 that
			// adds the folder.
			View row = (View) find(rows, name).getParent().getParent();
			row.findViewById(R.id.button1).performClick();
		}
		assertEquals(2, AppUtils.loadStringList(select, "folders_to_backup").size());

		// A new list screen built with the same intent reads the saved folders and totals their
		// sizes.
		final PrefsFoldersListActivity shown = Robolectric.buildActivity(PrefsFoldersListActivity.class, listIntent).setup().get();
		final TextView total = (TextView) shown.findViewById(R.id.textView_2);
		// The total is computed in the background, so the test waits until the text ends with 9000
		// bytes formatted by the same pattern.
		await(() -> total.getText().toString().endsWith(AppUtils.formatSizeWithPattern(9000, "#,##0.#")));
		final ListView folders = (ListView) shown.findViewById(R.id.listView1);
		folders.measure(0, 0);
		folders.layout(0, 0, 720, 4000);
		View alpha = (View) find(folders, "Alpha").getParent();
		while (alpha.getParent() != folders) alpha = (View) alpha.getParent();
		// Climbing to the ListView's direct child gives the position that performItemClick needs.
		folders.performItemClick(alpha, folders.indexOfChild(alpha), 0);
		// Confirming the dialog removes Alpha; idleFor then runs delayed main-looper tasks for 2
		// s.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		await(() -> total.getText().toString().endsWith(AppUtils.formatSizeWithPattern(4000, "#,##0.#")));
		assertEquals(1, AppUtils.loadStringList(shown, "folders_to_backup").size());
	}

	@Test
	public void encryptionMakesBackupsThatOpenOnlyWithThePassword() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		// textView_23 opens a password dialog, and saving "secret" turns "use_encryption" on.
		prefs.findViewById(R.id.textView_23).performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("secret");
		dialog.findViewById(R.id.button1).performClick();
		assertTrue(AppUtils.getDefaultPrefBoolean(prefs, "use_encryption", false));

		// One user dictionary word gives the backup some content to hold.
		com.valvorio.easybackup.FakeProvider words = Robolectric.setupContentProvider(
				com.valvorio.easybackup.FakeProvider.class, android.provider.UserDictionary.AUTHORITY);
		android.content.ContentValues row = new android.content.ContentValues();
		row.put(android.provider.UserDictionary.Words.WORD, "robolectric");
		row.put(android.provider.UserDictionary.Words.FREQUENCY, 250);
		row.put(android.provider.UserDictionary.Words.LOCALE, "en_US");
		row.put(android.provider.UserDictionary.Words.SHORTCUT, "rb");
		words.insert(android.provider.UserDictionary.Words.CONTENT_URI, row);
		File dir = new File(prefs.getCacheDir(), "exports");
		dir.mkdirs();
		AppUtils.putDefaultPrefString(prefs, "exportdir", dir.getPath());
		// Only the dictionary is backed up, into Secret.zip in the export folder.
		AppUtils.saveStringList(new java.util.ArrayList<>(java.util.Arrays.asList("dictionary")), prefs, "backup_choices");
		AppUtils.saveStringList(new java.util.ArrayList<>(java.util.Arrays.asList("Secret.zip", "0")), prefs, "backup_location_and_name");
		Robolectric.buildService(com.valvorio.easybackup.backuprestore.BackupService.class).create().startCommand(0, 1);
		final File zip = new File(dir, "Secret.zip");
		// The wait ends once the service's running flag is false, with true as the default until
		// the flag is written.
		await(() -> !AppUtils.getDefaultPrefBoolean(prefs, "backup_service_running", true));
		new File(dir, "wrong").mkdirs();
		new File(dir, "right").mkdirs();
		// A wrong password makes extractWithPassword return 5 and the right one returns 0. Only
		// the right password leaves Dictionary.csv with the word in it.
		assertEquals(5, com.valvorio.easybackup.ArchiveUtils.extractWithPassword(zip.getPath(), dir + "/wrong", "guess"));
		assertEquals(0, com.valvorio.easybackup.ArchiveUtils.extractWithPassword(zip.getPath(), dir + "/right", "secret"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "right/Dictionary.csv").toPath())).contains("robolectric"));
	}
}
