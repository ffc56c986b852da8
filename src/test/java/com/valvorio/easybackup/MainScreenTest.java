/*
 * Robolectric checks of EasyBackupActivity's extras. On first launch, a help overlay kept in the
 * static helpView is attached to the mainscreen layout. A tap removes it, and a later launch does
 * not show it again. A "message" extra in the intent opens a dialog with that text, and its
 * button1 leads on to the backup dialog.
 */
package com.valvorio.easybackup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's extras: the first-run help overlay and a notice's message. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void firstRunShowsTheHelpOverlayUntilTapped() {
		EasyBackupActivity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		// idle() runs queued main-looper work before the overlay's parent is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(main.findViewById(R.id.mainscreen), EasyBackupActivity.helpView.getParent());
		EasyBackupActivity.helpView.performClick();
		// The tap must both remove the overlay and clear the static field.
		assertNull(EasyBackupActivity.helpView);

		Robolectric.buildActivity(EasyBackupActivity.class).setup();
		// A second launch in the same test leaves it null, which shows that the first-run state
		// was remembered.
		assertNull(EasyBackupActivity.helpView);
	}

	@Test
	public void noticeMessageOffersABackup() {
		EasyBackupActivity main = Robolectric.buildActivity(EasyBackupActivity.class,
				new Intent().putExtra("message", "Your last backup is old")).setup().get();
		Dialog message = ShadowDialog.getLatestDialog();
		assertEquals("Your last backup is old", ((TextView) message.findViewById(R.id.dMessage)).getText().toString());
		message.findViewById(R.id.button1).performClick();
		// Pressing button1 must open a new dialog, titled with the backup string, instead of
		// keeping the message dialog on top.
		assertNotSame(message, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(main.getString(R.string.backup), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}
}
