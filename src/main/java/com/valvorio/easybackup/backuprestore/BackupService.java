/*
 * Runs a manual data backup on a background thread. The inner Worker calls the BackupWorker
 * backups for each chosen type, AppUtils packs their output into a zip, the zip is either given a
 * password or checked as valid, and deliver copies or uploads it to the chosen target. runBackup
 * drives these steps in order and reports each one through updateProgress, counting one step per
 * chosen type plus one for zipping and one for uploading. The running flag is shared by that
 * thread and onDestroy: clearing it stops the type loop and keeps any result from being saved. The
 * static helpers build contact lookups, MMS MIME messages, call-log and calendar column sets and
 * dictionary projections, and none of them touch the service's state.
 */
package com.valvorio.easybackup.backuprestore;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.telephony.PhoneNumberUtils;

import com.fsck.k9.b.f;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.ArchiveUtils;
import com.valvorio.easybackup.GmailBackup;
import com.valvorio.easybackup.MediaStoreFiles;
import com.valvorio.easybackup.NotificationHelper;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.appbackup.CloudAppBackup;
import com.valvorio.easybackup.schedule.BackupWorker;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * The manual data backup: runs the BackupWorker backups chosen in "backup_choices" into
 * easybackupdirdata, zips them (encrypted with "use_encryption") and delivers the zip to the target
 * in "backup_location_and_name" ([name.zip, "0" SD | "1" Gmail | "2" Dropbox]). Progress goes out
 * as "valvorio.BACKUP" broadcasts, the outcome as store list "show_backup_sumary" or
 * "show_backup_failed".
 */
public class BackupService extends Service {

	/**
	 * Backup keys in the order they run. LABELS holds each key's progress label at the same index,
	 * and the switch in Worker.backup uses the same indices, so all three must be reordered
	 * together.
	 */
	private static final String[] CHOICES = { "sms", "mms", "callog", "calendar", "bookmarks", "dictionary", "contact" };
	private static final int[] LABELS = { R.string.sms, R.string.mms, R.string.callog, R.string.calendar, R.string.bookmarks, R.string.dictionary, R.string.contact };

	// Cleared by onDestroy (cancel), so a cancelled run saves no result.
	private boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A second start while a run is going is ignored, because running is already set.
	 * START_NOT_STICKY stops the system from restarting the service after it is killed in the
	 * middle of a run.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!running) {
			running = true;
			AppUtils.putDefaultPrefBoolean(this, "backup_service_running", true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					runBackup();
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Clearing running makes Worker.backup stop before its next type and makes runBackup skip
	 * delivery and saving. The background thread is not interrupted, so the step under way still
	 * finishes.
	 */
	@Override
	public void onDestroy() {
		running = false;
		AppUtils.putDefaultPrefBoolean(this, "backup_service_running", false);
		super.onDestroy();
	}

	private void runBackup() {
		ArrayList<String> choices = AppUtils.loadStringList(this, "backup_choices");
		ArrayList<String> target = AppUtils.loadStringList(this, "backup_location_and_name");
		String failure = null;
		ArrayList<String> summary = null;
		try {
			// Nothing runs without a choice list and a target that holds both a name and a
			// location. In that case summary stays null, so no result is saved, but the finished
			// broadcast is still sent.
			if (choices != null && target != null && target.size() > 1) {
				// backupFolders (inside buildBackupArchive) writes its TOTAL_FOLDERS line here, so
				// an older list must not be mixed in.
				new File(getDir("store", MODE_PRIVATE), "show_backup_sumary").delete();
				// Two steps are added for zipping and uploading. With sms and contact chosen,
				// steps is 4: the types report 0 and 1, the zip reports 2 of 4 (50 %), the upload
				// 3 of 4 (75 %), and the finish 100 %.
				int steps = 2;
				for (String choice : CHOICES) {
					if (choices.contains(choice)) steps++;
				}
				summary = new Worker().backup(choices, steps);
				updateProgress(steps - 2, steps, getString(R.string.backing_up) + " ...", this);
				// The archive takes the backup name from the target list. Any folder totals it
				// stores under show_backup_sumary are read back right after and added to the type
				// totals.
				String zipPath = AppUtils.buildBackupArchive(this, target.get(0));
				ArrayList<String> folders = AppUtils.loadStringList(this, "show_backup_sumary");
				if (folders != null) summary.addAll(folders);
				String encPass = AppUtils.getDefaultPrefString(this, "encryption_pass", null);
				// With encryption on and a password stored, the zip counts as good when the
				// password can be set on it. Otherwise it is only checked for validity.
				boolean zipOk = AppUtils.getDefaultPrefBoolean(this, "use_encryption", false) && encPass != null
						? ArchiveUtils.setZipPassword(zipPath, encPass) : ArchiveUtils.isValidZip(zipPath);
				updateProgress(steps - 1, steps, getString(R.string.uploading) + " ...", this);
				// A cancel that comes between zipping and delivery gives the zip failure message
				// instead of an upload. Because running is then false, that message is never
				// saved.
				failure = zipOk && running ? deliver(zipPath, target.get(0), target.get(1)) : getString(R.string.failed_to_create_zip);
			}
		} catch (Exception e) {
			// Any exception thrown in the steps above ends as the zip failure message, kept
			// together with whatever totals were already gathered.
			summary = summary != null ? summary : new ArrayList<String>();
			failure = getString(R.string.failed_to_create_zip);
		}
		if (running && summary != null) {
			if (failure == null) {
				// On success the finish time in milliseconds is stored as backup_infos, together
				// with the totals list. On failure the totals file is deleted and the single
				// message is stored as show_backup_failed.
				AppUtils.putDefaultPrefString(this, "backup_infos", String.valueOf(System.currentTimeMillis()));
				AppUtils.saveStringList(summary, this, "show_backup_sumary");
			} else {
				new File(getDir("store", MODE_PRIVATE), "show_backup_sumary").delete();
				ArrayList<String> failed = new ArrayList<String>();
				failed.add(failure);
				AppUtils.saveStringList(failed, this, "show_backup_failed");
			}
			// The notification is shown only when the backup_act_running preference is false.
			if (!AppUtils.getDefaultPrefBoolean(this, "backup_act_running", false)) {
				new NotificationHelper(this).showNotification(getString(R.string.backup_completed), getString(R.string.app_name),
						failure == null ? getString(R.string.backup_completed) : failure, 1);
			}
		}
		running = false;
		AppUtils.putDefaultPrefBoolean(this, "backup_service_running", false);
		// The finished broadcast always goes out, even after a cancel or when there was nothing to
		// do, so receivers always end on 100 % with finished set. setPackage keeps it inside this
		// app.
		Intent intent = new Intent("valvorio.BACKUP");
		intent.putExtra("backupText", "");
		intent.putExtra("percentText", "100 %");
		intent.putExtra("progress_total", "");
		intent.putExtra("progressInt", 100);
		intent.putExtra("finished", true);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		stopSelf();
	}

	// Returns null when the zip reached the target, else the message to show.
	private String deliver(String zipPath, String name, String location) {
		File zip = new File(zipPath);
		// Location 0 copies the zip to the export folder, which is the exportdir preference or
		// else the app's backup directory. Up to two fallbacks follow, depending on the API level.
		if (location.contentEquals("0")) {
			if (!AppUtils.isExternalStorageMounted()) return getString(R.string.no_external_storage);
			String exportDir = AppUtils.getDefaultPrefString(this, "exportdir", AppUtils.getBackupDirectory(this));
			File dir = new File(exportDir);
			dir.mkdirs();
			String targetPath = exportDir + File.separator + name;
			boolean copied = AppUtils.copyFile(zipPath, targetPath);
			// API 19-20 retry through the media store, API 21+ through the document tree.
			if (!copied && Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
				try {
					// A null stream or a thrown exception leaves copied false.
					OutputStream out = new MediaStoreFiles(getContentResolver()).createOutputStream(new File(targetPath));
					copied = out != null && AppUtils.copyFileToStream(zipPath, out);
				} catch (Exception e) {
				}
			}
			if (!copied && Build.VERSION.SDK_INT >= 21) {
				// When mkdirs could not make the folder, it is created first through the document
				// tree of its parent.
				if (!dir.exists()) {
					android.support.v4.provider.DocumentFile parent = AppUtils.getDocumentFileFor(dir.getParent(), this);
					if (parent != null) parent.createDirectory(dir.getName());
				}
				copied = AppUtils.copyFileToSaf(zip, targetPath, this);
			}
			if (copied) return null;
			// After every copy has failed, usable space smaller than the zip gives the no-space
			// message for the SD card, and any other cause gives the zip failure message. For
			// example, a 50 MB zip with 10 MB free gives the no-space message.
			return dir.exists() && dir.getUsableSpace() < zip.length() ? getString(R.string.no_space_left, getString(R.string.sd_card)) : getString(R.string.failed_to_create_zip);
		}
		// Location 1 uploads over IMAP. It logs in with the stored login and password when
		// server_authentication is plain, and with the stored OAuth2 user and token otherwise. No
		// network, a false result and any exception all give the Gmail connection error.
		if (location.contentEquals("1")) {
			boolean sent = false;
			try {
				String folder = AppUtils.getDefaultPrefString(this, "gmail_backups_folder", "Backups");
				String markAsRead = String.valueOf(AppUtils.getDefaultPrefBoolean(this, "gmail_mark_as_read", false));
				if (AppUtils.isNetworkAvailable(this)) {
					if (AppUtils.getDefaultPrefString(this, "server_authentication", "xoauth").contentEquals("plain")) {
						sent = new GmailBackup(this).uploadBackupWithPassword(zipPath, name, AppUtils.getDefaultPrefString(this, "server_protocol", "+ssl+"),
								AppUtils.getCredential(this, "login_email", ""), AppUtils.getCredential(this, "login_password", ""),
								AppUtils.getDefaultPrefString(this, "server_address", "imap.gmail.com:993"), folder, markAsRead);
					} else {
						sent = new GmailBackup(this).uploadBackupWithToken(zipPath, name, AppUtils.getDefaultPrefString(this, "oauth2_user", null),
								AppUtils.getDefaultPrefString(this, "oauth2_token", null), "Empty_Field", folder, markAsRead);
					}
				}
			} catch (Exception e) {
			}
			return sent ? null : getString(R.string.connection_error, getString(R.string.gmail));
		}
		if (location.contentEquals("2")) {
			// "/Apps/Easy Android Backup" is the app folder root, so it is stripped: "" means "/".
			String dropboxDir = AppUtils.getDefaultPrefString(this, "dropboxdir", "").replaceFirst("/Apps/Easy Android Backup", "");
			// Adds the trailing slash the upload path needs, so "/Work" becomes "/Work/".
			if (!dropboxDir.endsWith("/")) dropboxDir += "/";
			boolean sent = AppUtils.isNetworkAvailable(this) && CloudAppBackup.uploadToDropbox(this, zip, dropboxDir, null);
			return sent ? null : getString(R.string.connection_error, getString(R.string.dropbox));
		}
		// Any other location value gives the not-connected message.
		return getString(R.string.not_connected);
	}

	// BackupWorker's backups are protected, so they run from this subclass.
	private class Worker extends BackupWorker {

		Worker() {
			super(BackupService.this);
		}

		/**
		 * Runs the chosen types in CHOICES order and sends progress before each one, counting
		 * steps from 0. It keeps only the non-empty totals the backups return. running is checked
		 * before each type, so a cancel lets the current type finish. clearTempFiles runs before
		 * any type is written.
		 */
		ArrayList<String> backup(ArrayList<String> choices, int steps) {
			clearTempFiles();
			ArrayList<String> totals = new ArrayList<String>();
			int step = 0;
			for (int i = 0; i < CHOICES.length && running; i++) {
				if (!choices.contains(CHOICES[i])) continue;
				updateProgress(step++, steps, getString(R.string.backing_up) + " " + getString(LABELS[i]), BackupService.this);
				String total;
				switch (i) {
					case 0: total = backupSms(); break;
					case 1: total = backupMms(); break;
					case 2: total = backupCallLog(); break;
					case 3: total = backupCalendar(); break;
					case 4: total = backupBookmarks(); break;
					case 5: total = backupDictionary(); break;
					// Index 6 (contact) falls into default, so a new CHOICES entry needs its own
					// case placed before it.
					default: total = backupContacts(); break;
				}
				if (total != null && total.length() > 0) totals.add(total);
			}
			return totals;
		}
	}

	// Example: done 3 of total 8 gives "37 %" and "3 / 8".
	public static void updateProgress(int done, int total, String label, Context context) {
		// Any failure while sending is swallowed, so progress reporting can never stop a backup.
		try {
			// The float cast prevents integer division from giving 0 for 3 / 8, and the cast back
			// truncates rather than rounds. A total of 0 gives 0 instead of dividing by zero.
			int percent = total > 0 ? (int) (((float) done / total) * 100.0f) : 0;
			Intent intent = new Intent("valvorio.BACKUP");
			intent.putExtra("backupText", label);
			intent.putExtra("percentText", percent + " %");
			intent.putExtra("progress_total", done + " / " + total);
			intent.putExtra("progressInt", percent);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	// Maps each phone number (without separators, and "~" + its last 7 digits) to the contact name.
	public static ContentValues getContactNames(Context context) {
		ContentValues names = new ContentValues();
		Cursor c = null;
		// A failing query returns the names gathered so far, which may be none.
		try {
			c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
			while (c != null && c.moveToNext()) {
				String number = PhoneNumberUtils.stripSeparators(formatNumber(c.getString(0)));
				// Rows whose number is empty after trimming and stripping, or that have no display
				// name, are skipped. A later contact with the same number replaces the earlier
				// name.
				if (number.length() == 0 || c.getString(1) == null) continue;
				names.put(number, c.getString(1));
				// The "~" key on the last 7 digits lets a number saved with a country code match
				// one saved without it. For example, +15550101234 and 5550101234 both give
				// ~0101234.
				if (number.length() > 7) names.put("~" + number.substring(number.length() - 7), c.getString(1));
			}
		} catch (Exception e) {
		} finally {
			if (c != null) c.close();
		}
		return names;
	}

	// Never null: "" when the number has no contact.
	public static String getContactName(String number, ContentValues names) {
		// Looks up the full stripped number first. It falls back to the last-7-digit key only for
		// numbers longer than 7, the same way getContactNames stored them.
		String key = PhoneNumberUtils.stripSeparators(formatNumber(number));
		String name = names.getAsString(key);
		if (name == null && key.length() > 7) name = names.getAsString("~" + key.substring(key.length() - 7));
		return name == null ? "" : name;
	}

	// The number as stored, trimmed; commas would split the CSV cell.
	public static String formatNumber(String number) {
		return number == null ? "" : number.trim().replace(",", "");
	}

	/**
	 * One MMS row as a MIME message: the pdu columns as "X-Pdu-<column>" headers, Date and Subject,
	 * each address as "X-Addr-type" + "X-Addr-address" (the other party last, as the viewers show
	 * the last one), and every part (text, SMIL, media) of content://mms/part in a multipart body.
	 */
	public static f buildMmsMessage(ContentValues row, Context context) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		String id = row.getAsString("_id");
		for (String column : row.keySet()) {
			String value = row.getAsString(column);
			// Line breaks become spaces and values are written as UTF-8 encoded-words, so each
			// column stays on a single header line.
			if (value != null) message.addHeader("X-Pdu-" + column, MimeUtility.encodeText(value.replaceAll("[\\r\\n]+", " "), "UTF-8", null));
		}
		// The date column is read as seconds and multiplied by 1000 for Date. A value that is not
		// a number throws NumberFormatException out of this method.
		if (row.getAsString("date") != null) message.setSentDate(new Date(Long.parseLong(row.getAsString("date")) * 1000L));
		if (row.getAsString("sub") != null) message.setSubject(row.getAsString("sub").replaceAll("[\\r\\n]+", " "), "UTF-8");
		boolean inbox = "1".equals(row.getAsString("msg_box"));
		Cursor c = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"), new String[] { "address", "type" }, null, null, null);
		try {
			// Makes two passes over the same cursor, rewound each time with moveToPosition(-1).
			// The first pass writes the addresses that are not the other party and the second
			// writes the other party, so the other party ends up last.
			for (int pass = 0; pass < 2 && c != null; pass++) {
				for (c.moveToPosition(-1); c.moveToNext();) {
					// The sender (137) is the other party of a received message, the recipients of a sent one.
					boolean otherParty = "137".equals(c.getString(1)) == inbox;
					// Null addresses are skipped in both passes.
					if (c.getString(0) == null || otherParty == (pass == 0)) continue;
					// Type and address are added as separate headers in matching order, so a
					// reader must pair each address with the type header just before it.
					message.addHeader("X-Addr-type", String.valueOf(c.getString(1)));
					message.addHeader("X-Addr-address", MimeUtility.encodeText(c.getString(0), "UTF-8", null));
				}
			}
		} finally {
			if (c != null) c.close();
		}
		String ctType = row.getAsString("ct_t");
		// The multipart subtype follows ct_t: related when ct_t mentions related, and mixed
		// otherwise, including when ct_t is missing.
		MimeMultipart multipart = new MimeMultipart(ctType != null && ctType.contains("related") ? "related" : "mixed");
		// Parts are read in _id order, so the body keeps their stored order.
		c = context.getContentResolver().query(Uri.parse("content://mms/part"), null, "mid = ?", new String[] { id }, "_id");
		try {
			while (c != null && c.moveToNext()) {
				// A part without ct is typed as application/octet-stream.
				String type = c.getString(c.getColumnIndex("ct")) != null ? c.getString(c.getColumnIndex("ct")) : "application/octet-stream";
				String text = c.getColumnIndex("text") >= 0 ? c.getString(c.getColumnIndex("text")) : null;
				byte[] data;
				// Parts that have inline text are stored as UTF-8 bytes with that charset added to
				// the type. All other parts are read from their own part URI.
				if (text != null) {
					data = text.getBytes("UTF-8");
					type = type + "; charset=UTF-8";
				} else {
					InputStream in = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + c.getString(c.getColumnIndex("_id"))));
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// Reads in 4096-byte chunks until read returns 0 or -1.
					for (int len; (len = in.read(buffer)) > 0;) {
						bytes.write(buffer, 0, len);
					}
					in.close();
					data = bytes.toByteArray();
				}
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
				String name = c.getString(c.getColumnIndex("cl"));
				if (name == null) name = c.getString(c.getColumnIndex("name"));
				if (name != null) part.setFileName(name);
				if (c.getString(c.getColumnIndex("cid")) != null) part.setContentID(c.getString(c.getColumnIndex("cid")));
				multipart.addBodyPart(part);
			}
		} finally {
			if (c != null) c.close();
		}
		// A message with no parts still gets one empty text part, so the content is never an empty
		// multipart.
		if (multipart.getCount() == 0) {
			MimeBodyPart part = new MimeBodyPart();
			part.setText("", "UTF-8");
			multipart.addBodyPart(part);
		}
		message.setContent(multipart);
		// saveChanges updates the Content-Type and other MIME headers before the message is
		// wrapped and returned.
		message.saveChanges();
		return new f(message);
	}

	public static String[] getCallLogProjection() {
		return new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE,
				CallLog.Calls.CACHED_NAME, CallLog.Calls.NEW, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL };
	}

	/**
	 * Known call types map to localized labels. Any other value is returned as its number, for
	 * example 4 gives "4".
	 */
	public static String getCallType(int type, Context context) {
		switch (type) {
			case CallLog.Calls.INCOMING_TYPE: return context.getString(R.string.incoming);
			case CallLog.Calls.OUTGOING_TYPE: return context.getString(R.string.outgoing);
			case CallLog.Calls.MISSED_TYPE: return context.getString(R.string.missed);
			default: return String.valueOf(type);
		}
	}

	// Seconds as hh:mm:ss, e.g. 3725 gives "01:02:05".
	public static String formatDuration(int seconds) {
		// Hours are not capped, so 360000 gives "100:00:00".
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	// The calendar columns backed up where the provider has them (pre-ICS names included); "_id"
	// is needed to query each calendar's events and is not written.
	public static String[] getCalendarColumns() {
		return new String[] { "_id", "account_name", "account_type", "_sync_account", "_sync_account_type", "name", "calendar_displayName",
				"displayName", "calendar_color", "color", "calendar_access_level", "access_level", "ownerAccount", "visible", "selected",
				"sync_events", "calendar_timezone", "timezone" };
	}

	public static String[] getEventColumns() {
		return new String[] { "title", "description", "eventLocation", "dtstart", "dtend", "duration", "allDay", "eventTimezone",
				"eventEndTimezone", "rrule", "rdate", "exrule", "exdate", "hasAlarm", "hasAttendeeData", "availability", "transparency",
				"accessLevel", "visibility", "eventStatus", "organizer", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "eventColor" };
	}

	public static String[] getAttendeeColumns() {
		return new String[] { "attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType", "attendeeStatus" };
	}

	public static String[] getReminderColumns() {
		return new String[] { "minutes", "method" };
	}

	/**
	 * Makes an exact, case-sensitive match, and an empty array gives false. RestoreService uses it
	 * to keep only the columns a provider reports.
	 */
	public static boolean containsColumn(String column, String[] columns) {
		for (String c : columns) {
			if (c.contentEquals(column)) return true;
		}
		return false;
	}

	public static String[] getDictionaryProjection(Context context) {
		// SHORTCUT is requested only above API 15, as UserDictionary has that column only from API
		// 16. The context is not used.
		if (Build.VERSION.SDK_INT > 15) {
			return new String[] { UserDictionary.Words._ID, UserDictionary.Words.WORD, UserDictionary.Words.FREQUENCY, UserDictionary.Words.LOCALE, UserDictionary.Words.SHORTCUT };
		}
		return new String[] { UserDictionary.Words._ID, UserDictionary.Words.WORD, UserDictionary.Words.FREQUENCY, UserDictionary.Words.LOCALE };
	}
}
