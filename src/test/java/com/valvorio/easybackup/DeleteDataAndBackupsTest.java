/*
 * Robolectric tests of the main screen's Delete menu. The first test registers a FakeProvider at
 * each of five phone-data authorities, confirms one kind at a time and checks that only that kind
 * is emptied and that a toast reports the count. The second test writes zips into a temporary
 * folder and points the "exportdir" preference at it. It then follows the menu into
 * DeleteBackupsActivity and deletes the checked files. The helpers find a button by its text, pick
 * a menu row, fetch a laid-out list row and poll, because results arrive only after later
 * main-looper work or other threads.
 */
package com.valvorio.easybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The main screen's Delete menu: wiping one kind of phone data, and deleting backup zips from the export folder. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDataAndBackupsTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so zips written by one run
	 * never show up in the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Delete menu rows on API 23 and later (bookmarks are left out there).
	private static final int CALL_LOG = 2, CONTACTS = 5, BACKUPS = 6;

	/**
	 * FakeProvider names its tables after the URI path, so the test's counts reach the same table
	 * the app deletes from only if they use these same paths.
	 */
	private static final Uri SMS = Uri.parse("content://sms"), CALLS = Uri.parse("content://call_log/calls"),
			EVENTS = Uri.parse("content://com.android.calendar/events"), WORDS = Uri.parse("content://user_dictionary/words"),
			RAW_CONTACTS = Uri.parse("content://com.android.contacts/raw_contacts");

	@Test
	public void deletesOnlyTheConfirmedKindOfPhoneData() {
		// Each provider has its own in-memory database and a distinct row count (2, 3, 2, 2, 4),
		// so deleting the wrong kind, or a toast with the wrong number, makes an assertion fail.
		FakeProvider sms = provider(SMS, 2), calls = provider(CALLS, 3), events = provider(EVENTS, 2),
				words = provider(WORDS, 2), contacts = provider(RAW_CONTACTS, 4);
		Activity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();

		// Cancelling the confirmation deletes nothing.
		AlertDialog confirm = pickFromDeleteMenu(main, CALL_LOG);
		// Cancel is pressed first, and idle() lets the dismissal run before isShowing is checked.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(confirm.isShowing());
		assertEquals(3, calls.count(CALLS));

		confirm = pickFromDeleteMenu(main, CALL_LOG);
		// This literal message ties the check to the default-language strings, unlike the toasts
		// below, which are built from resources.
		assertEquals("Delete Call log?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion completes asynchronously, so the test polls until the table is empty
		// instead of asserting at once.
		waitFor(() -> calls.count(CALLS) == 0);
		// The count "3" is the number of rows seeded for CALLS, so the toast proves that every row
		// was counted.
		waitFor(() -> main.getString(R.string.total_deleted, main.getString(R.string.callog), "3").equals(ShadowToast.getTextOfLatestToast()));

		// On API 23 and later, row 5 is Contacts; the confirmation is accepted straight away.
		pickFromDeleteMenu(main, CONTACTS).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> contacts.count(RAW_CONTACTS) == 0);
		waitFor(() -> main.getString(R.string.total_deleted, main.getString(R.string.contact), "4").equals(ShadowToast.getTextOfLatestToast()));

		// The three kinds that were never confirmed keep their two seeded rows each.
		assertEquals(2, sms.count(SMS));
		assertEquals(2, events.count(EVENTS));
		assertEquals(2, words.count(WORDS));
	}

	@Test
	public void deletesTheCheckedBackupZipsAndNothingWhenNoneIsChecked() throws Exception {
		File dir = tmp.newFolder("Backups");
		for (String name : new String[] { "a.zip", "b.zip", "c.zip" })
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				// 1536 bytes is 1.5 × 1024, which the list must show as "1.5 KB" in the check on
				// the first row below.
				out.write(new byte[1536]);
			}
		// A non-zip file must be left out of the list (three rows, not four) and must survive the
		// deletion.
		new File(dir, "notes.txt").createNewFile();
		Activity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		// commit() writes the preference synchronously, so the export folder is set before the
		// menu is used.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("exportdir", dir.getPath()).commit();

		pickFromDeleteMenu(main, BACKUPS);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // SD card
		// Robolectric only records started activities, so the intent is captured, its "choice" is
		// checked and the screen is built from it by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("delete_from_sdcard", intent.getStringExtra("choice"));
		DeleteBackupsActivity delete = Robolectric.buildActivity(DeleteBackupsActivity.class, intent).setup().get();
		ListView list = delete.findViewById(R.id.delete_file_check_list);
		// The files are listed asynchronously; only a.zip, b.zip and c.zip count, giving three
		// rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(dir.getPath(), ((TextView) delete.findViewById(R.id.deletetitletext)).getText().toString());
		// Only the size prefix is checked; whatever follows the comma is not checked.
		assertTrue(((TextView) row(list, 0).findViewById(R.id.file_description)).getText().toString().startsWith("1.5 KB, "));

		// Nothing checked: the menu's Delete asks for a selection and deletes nothing.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With no box ticked, Delete must show a toast and open no dialog, so the latest dialog
		// stays `before` and all three zips remain.
		shadowOf(delete).clickMenuItem(R.id.deletebackupoption);
		idle();
		assertEquals(delete.getString(R.string.please_select), ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, dir.list((d, n) -> n.endsWith(".zip")).length);

		// Tick a.zip and c.zip, press Delete and confirm.
		row(list, 0).findViewById(R.id.checkfile).performClick();
		// Rows 0 and 2 are a.zip and c.zip, as the checks at the end require. The position and the
		// id are both passed as 2.
		list.performItemClick(row(list, 2), 2, 2); // a tap on the row ticks its box
		delete.findViewById(R.id.delete_selected).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// With two boxes ticked, a new confirmation dialog must appear, unlike the empty case.
		assertNotSame(before, confirm);
		assertEquals(delete.getString(R.string.delete_backups_msg), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String told = delete.getString(R.string.total_deleted, delete.getString(R.string.files), "2");
		// Two conditions must both hold: the toast counts two files, and the adapter has refreshed
		// to the single remaining row.
		waitFor(() -> told.equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 1);
		assertEquals("b.zip", ((TextView) row(list, 0).findViewById(R.id.file_name)).getText().toString());
		assertFalse(new File(dir, "a.zip").exists());
		assertTrue(new File(dir, "b.zip").exists());
		assertFalse(new File(dir, "c.zip").exists());
		// Only the two checked zips are gone; b.zip and notes.txt stay on disk.
		assertTrue(new File(dir, "notes.txt").exists());
	}

	/** A phone provider at the URI's authority holding the given number of rows. */
	private static FakeProvider provider(Uri uri, int rows) {
		// setupContentProvider creates the provider, which opens its database in onCreate, and
		// registers it under the authority. The "body" column name doesn't matter, because count()
		// counts every row.
		FakeProvider p = Robolectric.setupContentProvider(FakeProvider.class, uri.getAuthority());
		for (int i = 0; i < rows; i++) {
			ContentValues v = new ContentValues();
			v.put("body", "row " + i);
			p.insert(uri, v);
		}
		return p;
	}

	/** Presses the main screen's Delete button, picks a row of its menu and returns the dialog that follows. */
	private static AlertDialog pickFromDeleteMenu(Activity main, int row) {
		// The button is found by its visible text and click listener, starting from the window's
		// root view.
		button(main.getWindow().getDecorView(), main.getString(R.string.delete)).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu is clicked and the looper idled so that the item's handler can show its dialog.
		// assertNotSame makes sure a new dialog appeared instead of returning the menu itself.
		shadowOf(menu).clickOnItem(row);
		idle();
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(menu, next);
		return next;
	}

	/**
	 * This is a depth-first search for a TextView whose text equals `text` and that has a click
	 * listener, so plain labels with the same text are skipped. It returns null if nothing
	 * matches, and the caller's performClick then throws.
	 */
	private static View button(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = button(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The row on screen, once the list has been laid out. */
	private static View row(ListView list, int position) {
		// Idling first lets the ListView lay out its children. Those children are only the visible
		// rows, so the position is shifted by the first visible one, and a row that is not on
		// screen gives null.
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void idle() {
		// Robolectric's paused main looper runs queued messages only when asked to; this runs
		// everything queued so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) {
		// The loop makes up to 500 polls with 10 ms sleeps, so roughly 5 s plus idle time. A last
		// idle and assertion make the test fail if the condition still does not hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
		assertTrue(condition.getAsBoolean());
	}
}
