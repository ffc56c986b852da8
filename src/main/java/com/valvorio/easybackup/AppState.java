/*
 * Works as a shared board: one screen or service raises a flag or stores a path, and another reads
 * it and clears it later. EasyBackupActivity.onResume does this with g and configuringAccount.
 * Because the values are static, they last only as long as the process and start from their
 * initial values in a new one.
 */
package com.valvorio.easybackup;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Typeface;
import android.net.Uri;

/**
 * Process-wide state shared between screens, services and helpers. Every field is a plain
 * static value; nothing here is persisted.
 */
public class AppState {

	// Content providers read by the data backups.
	public static Uri SMS_URI = Uri.parse("content://sms");
	public static Uri MMS_URI = Uri.parse("content://mms");
	// Browser bookmarks (rows with bookmark = 1).
	public static Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

	// Calendar provider before CalendarContract: authority "calendar" up to SDK 7,
	// "com.android.calendar" for SDK 8 to 13.
	public static Uri calendarsUri = Uri.parse("content://calendar/calendars");
	/**
	 * Each table appears twice, differing only in the authority, so eventsUri and
	 * eventsAuthorityUri name the same table under the two providers.
	 */
	public static Uri eventsUri = Uri.parse("content://calendar/events");
	public static Uri attendeesUri = Uri.parse("content://calendar/attendees");
	public static Uri remindersUri = Uri.parse("content://calendar/reminders");
	public static Uri calendarsAuthorityUri = Uri.parse("content://com.android.calendar/calendars");
	public static Uri eventsAuthorityUri = Uri.parse("content://com.android.calendar/events");
	public static Uri attendeesAuthorityUri = Uri.parse("content://com.android.calendar/attendees");
	public static Uri remindersAuthorityUri = Uri.parse("content://com.android.calendar/reminders");

	// OneDrive (Live SDK) scopes asked for at login.
	public static String[] ONEDRIVE_SCOPES = { "wl.signin", "wl.basic", "wl.offline_access",
			"wl.skydrive", "wl.skydrive_update" };

	// Interstitials shown in this process; screens show one only while it is below 3.
	public static int adsShown = 0;

	// Help, first run, leaving screens.
	public static boolean helpRequested;
	public static boolean helpHidden;
	public static boolean helpFlagJ;
	public static boolean helpFlagK;
	public static boolean showHelpPending;
	public static boolean ratingPromptRequested;
	public static boolean backupRequested;
	public static boolean returnToMain;
	public static boolean exitRequested;
	public static boolean finishOnResume;

	// App backup screen: reload the app lists; an app restore finished (or has items left).
	public static boolean appBackupRequested;
	public static boolean refreshRequired;
	public static boolean restoreDone;
	public static boolean skipNonRootDialog;
	public static boolean skipFolderDialog;

	// Data backup and restore.
	public static boolean backupStarted;
	public static boolean restoreSummaryShown;
	public static boolean folderPickerPending;
	public static boolean finishActivityOnDismiss;
	public static String exportDirPath;
	public static boolean restoringFromGmail;
	public static boolean backupDone;
	public static String selectedName;
	public static String selectedPath;
	public static List<String> selectedPaths;
	public static ArrayList<String> Y;

	// An account is being connected from a menu (configureRequest = the import option);
	// cloudConnected is raised by a settings screen once it has connected.
	public static boolean configuringAccount;
	/**
	 * -1 means there is no request. EasyBackupActivity.onResume looks up a request r as accounts[r
	 * / 2], where accounts is gmail, dropbox, drive, onedrive, box. So r = 5 checks
	 * drive_connected and r = 9 checks box_connected.
	 */
	public static int configureRequest = -1;
	public static boolean cloudConnected;

	// Storage panel and export folder.
	public static boolean refreshStorageStats;
	/**
	 * Set from the path extra that FolderFileList returns for request code 2, just before
	 * StorageBackupMenu.showExportPathDialog is called.
	 */
	public static String pendingExportPath;
	public static boolean pickingFolder;
	public static boolean defaultSmsChangeRequested;

	// Language chosen in the settings.
	public static boolean g;

	// Cached app font (assets/fonts/Exo2_Regular.ttf).
	public static Typeface typeface;
}
