/*
 * Restores data unpacked into the private easybackupdirdata folder back into the phone's
 * providers, on a background thread. runRestore walks CHOICES in order, resets the counts for each
 * type and calls the matching restore method. Each method reads its CSV, eml or vCard file and
 * inserts rows through insertRow, which skips rows its selection already finds and retries with a
 * basic column set when the provider refuses a column. columnsOf asks each provider which columns
 * it has, and putColumns copies only those cells, so a backup taken on another device or API level
 * can still be inserted. Counts and messages collect in summary, which is saved at the end unless
 * a cancel cleared running.
 */
package com.valvorio.easybackup.backuprestore;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.Telephony;
import android.provider.UserDictionary;

import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.ArchiveUtils;
import com.valvorio.easybackup.NotificationHelper;
import com.valvorio.easybackup.R;

import jakarta.mail.Header;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePartDataSource;
import jakarta.mail.internet.MimeUtility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

/**
 * Restores the types in store list "restore_choices" from the files RestoreChooser unpacked into
 * easybackupdirdata, in the formats BackupWorker writes. Rows already on the phone are skipped.
 * Progress goes out as "valvorio.RESTORE" broadcasts, the outcome as store list
 * "show_restore_sumary" in the "KEY:value" form RestoreActivity.buildSummaryHtml reads.
 */
public class RestoreService extends Service {

	/**
	 * Restore keys in run order. LABELS matches them by index, and the switch in runRestore uses
	 * the same indices, with contact last as the default case.
	 */
	private static final String[] CHOICES = { "sms", "mms", "callog", "calendar", "bookmarks", "dictionary", "folders", "contact" };
	private static final int[] LABELS = { R.string.sms, R.string.mms, R.string.callog, R.string.calendar, R.string.bookmarks, R.string.dictionary, R.string.folders, R.string.contact };
	// Columns a second insert keeps when the provider refuses one of the backed up columns.
	private static final String[] SMS_BASIC = { "address", "body", "date", "type", "read" };
	private static final String[] CALL_BASIC = { "number", "name", "date", "duration", "type", "new" };
	private static final String[] EVENT_BASIC = { "calendar_id", "title", "description", "eventLocation", "dtstart", "dtend", "duration", "allDay", "eventTimezone", "rrule" };
	private static final String[] BOOKMARK_BASIC = { "title", "url", "bookmark", "created" };

	// Cleared by onDestroy (cancel), so a cancelled run saves no summary.
	private boolean running;
	/**
	 * resolver, dataDir and summary are set at the start of runRestore and then used by every
	 * restore method on that one thread.
	 */
	private ContentResolver resolver;
	private File dataDir;
	private ArrayList<String> summary;
	// Restored, skipped (already there) and failed rows of the current type.
	private int[] counts;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Ignored while a run is going, so only one restore thread runs at a time.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!running) {
			running = true;
			AppUtils.putDefaultPrefBoolean(this, "restore_service_running", true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					runRestore();
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Clearing running stops the type loop and each row or file loop at their next check. The row
	 * being inserted still finishes.
	 */
	@Override
	public void onDestroy() {
		running = false;
		AppUtils.putDefaultPrefBoolean(this, "restore_service_running", false);
		super.onDestroy();
	}

	private void runRestore() {
		ArrayList<String> choices = AppUtils.loadStringList(this, "restore_choices");
		resolver = getContentResolver();
		dataDir = getDir("easybackupdirdata", MODE_PRIVATE);
		summary = new ArrayList<String>();
		boolean importContacts = false;
		int steps = 0, step = 0;
		// Steps count only the chosen types. With sms and contact chosen, steps is 2: sms reports
		// 0 / 2, contact 1 / 2 (50 %), and the finish 2 / 2.
		for (int i = 0; choices != null && i < CHOICES.length; i++) {
			if (choices.contains(CHOICES[i])) steps++;
		}
		for (int i = 0; choices != null && i < CHOICES.length && running; i++) {
			if (!choices.contains(CHOICES[i])) continue;
			progress(step++, steps, getString(R.string.restore) + " " + getString(LABELS[i]), false);
			// Fresh counts for every type, so addCounts reports only the rows of that type.
			counts = new int[3];
			try {
				switch (i) {
					case 0: restoreSms(); break;
					case 1: restoreMms(); break;
					case 2: restoreCallLog(); break;
					case 3: restoreCalendar(); break;
					case 4: restoreBookmarks(); break;
					case 5: restoreDictionary(); break;
					case 6: restoreFolders(); break;
					default: importContacts = restoreContacts(); break;
				}
			} catch (Exception e) {
				// A type whose file is missing or unreadable adds one cannot-process entry naming
				// that type, and the loop goes on with the next type.
				summary.add("CANT_PROCCESS_FILE:" + getString(R.string.cant_process_file) + " (" + getString(LABELS[i]) + ")");
			}
		}
		// RestoreActivity imports the vCard when this is the last entry.
		if (importContacts) summary.add("DO_CONTACTS_RESTORE");
		if (running) {
			// Apart from an empty or missing choice list, the summary can only be empty when
			// folders had no target folder. Every other restore method adds at least one entry.
			if (!summary.isEmpty()) {
				AppUtils.saveStringList(summary, this, "show_restore_sumary");
			} else if (choices != null && choices.contains("folders")) {
				// Folders only: RestoreActivity asks for the target folder, which starts a new run.
				AppState.folderPickerPending = true;
			}
			if (!AppUtils.getDefaultPrefBoolean(this, "restore_act_running", false)) {
				new NotificationHelper(this).showNotification(getString(R.string.restore_completed), getString(R.string.app_name), getString(R.string.restore_completed), 1);
			}
		}
		running = false;
		AppUtils.putDefaultPrefBoolean(this, "restore_service_running", false);
		// The final broadcast goes out after a cancel too, with finished set. With no types
		// chosen, 0 / 0 reads as 100 %.
		progress(steps, steps, "", true);
		stopSelf();
	}

	private void progress(int done, int total, String text, boolean finished) {
		// Integer percent, truncated: 1 of 3 gives 33. A total of 0 gives 100, where
		// BackupService.updateProgress gives 0.
		int percent = total > 0 ? done * 100 / total : 100;
		Intent intent = new Intent("valvorio.RESTORE");
		intent.putExtra("text", text);
		intent.putExtra("percentText", percent + " %");
		intent.putExtra("progress_total", done + " / " + total);
		intent.putExtra("progressInt", percent);
		intent.putExtra("finished", finished);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	// SmsBackup.csv: Date/Time,Number,Name,Type,Message,thread_id, then the raw provider columns.
	private void restoreSms() throws IOException {
		String[] target = columnsOf(AppState.SMS_URI);
		// The type is reported as unsupported, and nothing is read, when the SMS provider cannot
		// be read or when this app is not the default SMS app from API 19 on.
		if (target == null || !isDefaultSmsApp()) {
			summary.add("SMS_RESTORE_NOT_SUPPORTED:" + getString(R.string.restore_not_supported));
			return;
		}
		BufferedReader reader = openCsv("SmsBackup.csv");
		try {
			String[] header = split(reader.readLine());
			for (String line; (line = reader.readLine()) != null && running;) {
				String[] cells = split(line);
				// Lines with fewer than the six fixed cells count as failed.
				if (cells.length < 6) {
					counts[2]++;
					continue;
				}
				ContentValues values = new ContentValues();
				// The raw columns after the six fixed cells are used only when the line has
				// exactly as many cells as the header, so a shifted line cannot put cells under
				// the wrong columns. _id, thread_id and person are never copied.
				if (cells.length == header.length) putColumns(values, header, cells, 6, target, "_id", "thread_id", "person");
				values.put("address", cells[1]);
				values.put("body", cells[4]);
				// A message with the same address, date and body is counted as skipped.
				insertRow(AppState.SMS_URI, values, SMS_BASIC, "address = ? AND date = ? AND body = ?", cells[1], values.getAsString("date"), cells[4]);
			}
		} finally {
			reader.close();
		}
		addCounts("SMS");
	}

	// mms/*.eml as BackupService.buildMmsMessage writes them: X-Pdu-* headers, addresses, parts.
	private void restoreMms() {
		String[] target = columnsOf(AppState.MMS_URI);
		if (target == null || !isDefaultSmsApp()) {
			summary.add("MMS_RESTORE_NOT_SUPPORTED:" + getString(R.string.restore_not_supported));
			return;
		}
		// Each .eml file holds one message. A file that throws counts as failed and the others
		// continue. A missing mms folder restores nothing and reports SUCCESS_MMS:0.
		File[] files = new File(dataDir, "mms").listFiles();
		Session session = Session.getInstance(new Properties());
		for (int i = 0; files != null && i < files.length && running; i++) {
			try {
				restoreMmsFile(files[i], target, session);
			} catch (Exception e) {
				counts[2]++;
			}
		}
		addCounts("MMS");
	}

	private void restoreMmsFile(File eml, String[] target, Session session) throws Exception {
		InputStream in = new FileInputStream(eml);
		MimeMessage message;
		try {
			// The MimeMessage constructor reads the whole stream, so the stream can be closed
			// before the headers and parts are used.
			message = new MimeMessage(session, in);
		} finally {
			in.close();
		}
		ContentValues values = new ContentValues();
		ArrayList<String[]> addresses = new ArrayList<String[]>();
		String addressType = null;
		for (Enumeration<Header> e = message.getAllHeaders(); e.hasMoreElements();) {
			Header header = e.nextElement();
			// Header values are unfolded and decoded back from the encoded-words buildMmsMessage
			// wrote.
			String value = MimeUtility.decodeText(MimeUtility.unfold(header.getValue())).trim();
			String column = header.getName().startsWith("X-Pdu-") ? header.getName().substring(6) : "";
			// Only X-Pdu- columns that the MMS provider has are restored. _id and thread_id are
			// left out, because the new row gets its own id and thread.
			if (BackupService.containsColumn(column, target) && !column.equals("_id") && !column.equals("thread_id")) values.put(column, value);
			if (header.getName().equalsIgnoreCase("X-Addr-type")) addressType = value;
			// Each address is paired with the X-Addr-type value seen just before it, matching the
			// order buildMmsMessage writes them.
			if (header.getName().equalsIgnoreCase("X-Addr-address")) addresses.add(new String[] { value, addressType });
		}
		// The thread is the other party: the sender (137) of a received message, else the recipients.
		boolean inbox = "1".equals(values.getAsString("msg_box"));
		Set<String> recipients = new HashSet<String>();
		for (String[] address : addresses) {
			// insert-address-token placeholder addresses are left out of the thread recipients.
			if ("137".equals(address[1]) == inbox && !address[0].contains("insert-address-token")) recipients.add(address[0]);
		}
		// From API 19 the thread for the recipients is looked up or created. Before that, or when
		// there are no recipients, thread_id is not set.
		if (Build.VERSION.SDK_INT >= 19 && !recipients.isEmpty()) values.put("thread_id", Telephony.Threads.getOrCreateThreadId(this, recipients));
		// There is no basic fallback here, so a refused column makes the whole message fail. A
		// message with the same date and box counts as already there.
		Uri pdu = insertRow(AppState.MMS_URI, values, null, "date = ? AND msg_box = ?", values.getAsString("date"), values.getAsString("msg_box"));
		// A skipped or failed message gets no addresses or parts.
		if (pdu == null) return;
		String id = pdu.getLastPathSegment();
		for (String[] address : addresses) {
			ContentValues addr = new ContentValues();
			addr.put("address", address[0]);
			addr.put("type", address[1]);
			addr.put("charset", 106);
			addr.put("msg_id", id);
			resolver.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
		}
		// A body that is not multipart leaves the message without parts.
		if (!message.isMimeType("multipart/*")) return;
		MimeMultipart parts = new MimeMultipart(new MimePartDataSource(message));
		for (int p = 0; p < parts.getCount(); p++) {
			// A part that fails is left out; the message stays.
			try {
				MimeBodyPart part = (MimeBodyPart) parts.getBodyPart(p);
				ContentType type = new ContentType(part.getContentType());
				// Text and SMIL parts go into the text column, decoded with their declared charset
				// or UTF-8. Other parts are inserted first, and their bytes are then written to
				// the new part's URI.
				boolean text = type.getBaseType().startsWith("text/") || type.match("application/smil");
				ContentValues partValues = new ContentValues();
				partValues.put("mid", id);
				partValues.put("ct", type.getBaseType());
				if (part.getFileName() != null) {
					partValues.put("cl", part.getFileName());
					partValues.put("name", part.getFileName());
				}
				if (part.getContentID() != null) partValues.put("cid", part.getContentID());
				byte[] data = readAll(part.getInputStream());
				if (text) {
					String charset = type.getParameter("charset");
					partValues.put("chset", 106);
					partValues.put("text", new String(data, charset == null ? "UTF-8" : MimeUtility.javaCharset(charset)));
				}
				Uri partUri = resolver.insert(Uri.parse("content://mms/" + id + "/part"), partValues);
				if (!text && partUri != null) {
					OutputStream out = resolver.openOutputStream(partUri);
					out.write(data);
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// CallLogBackup.csv: Date/Time,Duration,Type,Number,Name, then the raw provider columns.
	private void restoreCallLog() throws IOException {
		String[] target = columnsOf(CallLog.Calls.CONTENT_URI);
		if (target == null) {
			summary.add("CALLOG_RESTORE_NOT_SUPPORTED:" + getString(R.string.restore_not_supported));
			return;
		}
		BufferedReader reader = openCsv("CallLogBackup.csv");
		try {
			String[] header = split(reader.readLine());
			for (String line; (line = reader.readLine()) != null && running;) {
				String[] cells = split(line);
				// Lines with fewer than the five fixed cells count as failed.
				if (cells.length < 5) {
					counts[2]++;
					continue;
				}
				ContentValues values = new ContentValues();
				// As in restoreSms, the raw columns are used only when the cell count matches the
				// header. The number cell always sets number, and a non-empty name cell sets the
				// cached name.
				if (cells.length == header.length) putColumns(values, header, cells, 5, target, "_id");
				values.put(CallLog.Calls.NUMBER, cells[3]);
				if (cells[4].length() > 0) values.put(CallLog.Calls.CACHED_NAME, cells[4]);
				// A call with the same number and date is counted as skipped.
				insertRow(CallLog.Calls.CONTENT_URI, values, CALL_BASIC, "number = ? AND date = ?", cells[3], values.getAsString("date"));
			}
		} finally {
			reader.close();
		}
		addCounts("CALLOG");
	}

	// Calendar.csv: *_Col header lines, then *Calendar lines each followed by its *Events, and each
	// event by its *Attendees and *Reminders.
	private void restoreCalendar() throws IOException {
		String[] calendarColumns = columnsOf(AppUtils.getCalendarsUri());
		String[] eventColumns = columnsOf(AppUtils.getEventsUri());
		String[] attendeeColumns = columnsOf(AppUtils.getAttendeesUri());
		String[] reminderColumns = columnsOf(AppUtils.getRemindersUri());
		if (calendarColumns == null || eventColumns == null) {
			summary.add("CALENDAR_RESTORE_NOT_SUPPORTED:" + getString(R.string.restore_not_supported));
			return;
		}
		String[] calendarHeader = null, eventHeader = null, attendeeHeader = null, reminderHeader = null;
		long calendarId = -1;
		String eventId = null;
		BufferedReader reader = openCsv("Calendar.csv");
		try {
			// Each *_Col line replaces the header used for the later rows of its kind, so a header
			// line must come before the rows it describes.
			for (String line; (line = reader.readLine()) != null && running;) {
				String[] cells = split(line);
				if (cells[0].equals("Calendar_Col")) calendarHeader = cells;
				if (cells[0].equals("Events_Col")) eventHeader = cells;
				if (cells[0].equals("Attendees_Col")) attendeeHeader = cells;
				if (cells[0].equals("Reminders_Col")) reminderHeader = cells;
				// Each *Calendar line picks the calendar for the events after it. Before the first
				// one, calendarId stays -1.
				if (cells[0].equals("*Calendar")) calendarId = findCalendar(calendarHeader, cells, calendarColumns);
				if (cells[0].equals("*Events")) {
					// eventId is reset first, so attendees and reminders of a skipped or failed
					// event are not attached to the previous event.
					eventId = null;
					ContentValues values = new ContentValues();
					putColumns(values, eventHeader, cells, 1, eventColumns, "_id", "calendar_id");
					values.put("calendar_id", calendarId);
					// An event without a time zone gets the device's default zone, because the
					// calendar provider requires one when inserting an event.
					if (values.getAsString("eventTimezone") == null) values.put("eventTimezone", TimeZone.getDefault().getID());
					String title = values.getAsString("title");
					// An existing event matches on calendar and start time, and on title as well
					// when there is one.
					String selection = "calendar_id = ? AND dtstart = ?" + (title != null ? " AND title = ?" : "");
					String[] args = title != null ? new String[] { String.valueOf(calendarId), values.getAsString("dtstart"), title }
							: new String[] { String.valueOf(calendarId), values.getAsString("dtstart") };
					// Without a calendar, no insert is tried and the event counts as failed.
					Uri row = calendarId < 0 ? null : insertRow(AppUtils.getEventsUri(), values, EVENT_BASIC, selection, args);
					if (calendarId < 0) counts[2]++;
					if (row != null) eventId = row.getLastPathSegment();
				}
				// Attendees and reminders go only to the last inserted event, and only where the
				// provider has those tables.
				if (cells[0].equals("*Attendees") && eventId != null && attendeeColumns != null) insertChild(AppUtils.getAttendeesUri(), attendeeHeader, cells, attendeeColumns, eventId);
				if (cells[0].equals("*Reminders") && eventId != null && reminderColumns != null) insertChild(AppUtils.getRemindersUri(), reminderHeader, cells, reminderColumns, eventId);
			}
		} finally {
			reader.close();
		}
		addCounts("CALENDAR_EVENTS");
	}

	// The calendar of the same account and name, else a local calendar of that name (made as its
	// own sync adapter), else any calendar; -1 when there is none.
	private long findCalendar(String[] header, String[] cells, String[] target) {
		ContentValues values = new ContentValues();
		putColumns(values, header, cells, 1, target, "_id");
		String account = values.getAsString("account_name"), name = values.getAsString("calendar_displayName");
		String selection = "account_name = ? AND account_type = ? AND calendar_displayName = ?";
		long id = calendarId(selection, account, values.getAsString("account_type"), name);
		if (id < 0) id = calendarId(selection, account, "LOCAL", name);
		if (id < 0 && account != null) {
			values.put("account_type", "LOCAL");
			try {
				Uri uri = AppUtils.getCalendarsUri().buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
						.appendQueryParameter("account_name", account).appendQueryParameter("account_type", "LOCAL").build();
				// A failed insert, including one that returns a null Uri, leaves id at -1.
				id = Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
			} catch (Exception e) {
			}
		}
		// With no match and no insert, calendarId(null) gives the lowest _id of all calendars, or
		// -1 when there are none.
		return id < 0 ? calendarId(null) : id;
	}

	/**
	 * Returns the first _id, in ascending order, that matches the selection, or -1 when nothing
	 * matches or the query fails.
	 */
	private long calendarId(String selection, String... args) {
		Cursor c = null;
		try {
			c = resolver.query(AppUtils.getCalendarsUri(), new String[] { "_id" }, selection, args, "_id");
			return c != null && c.moveToFirst() ? c.getLong(0) : -1;
		} catch (Exception e) {
			return -1;
		} finally {
			if (c != null) c.close();
		}
	}

	// An attendee or reminder of the event just restored; these are not counted.
	private void insertChild(Uri uri, String[] header, String[] cells, String[] target, String eventId) {
		try {
			ContentValues values = new ContentValues();
			// The backed up event_id is never copied; the new event's id replaces it.
			putColumns(values, header, cells, 1, target, "_id", "event_id");
			values.put("event_id", eventId);
			resolver.insert(uri, values);
		} catch (Exception e) {
		}
	}

	// Bookmarks.csv: the browser columns as the header, one bookmark a line.
	private void restoreBookmarks() throws IOException {
		// A null BOOKMARKS_URI or a provider that cannot be read reports the type as unsupported.
		String[] target = AppState.BOOKMARKS_URI == null ? null : columnsOf(AppState.BOOKMARKS_URI);
		if (target == null) {
			summary.add("BOOKMARKS_RESTORE_NOT_SUPPORTED:" + getString(R.string.restore_not_supported));
			return;
		}
		BufferedReader reader = openCsv("Bookmarks.csv");
		try {
			String[] header = split(reader.readLine());
			for (String line; (line = reader.readLine()) != null && running;) {
				ContentValues values = new ContentValues();
				putColumns(values, header, split(line), 0, target, "_id");
				// Every row is inserted as a bookmark, and a bookmark with the same url is counted
				// as skipped.
				values.put("bookmark", 1);
				insertRow(AppState.BOOKMARKS_URI, values, BOOKMARK_BASIC, "url = ? AND bookmark = 1", values.getAsString("url"));
			}
		} finally {
			reader.close();
		}
		addCounts("BOOKMARKS");
	}

	// Dictionary.csv: Word,Frequency,Locale,Shortcut; the header ends with "ApiLevel:<n>".
	private void restoreDictionary() throws IOException {
		String[] target = columnsOf(UserDictionary.Words.CONTENT_URI);
		if (target == null) {
			summary.add("DICTIONARY_RESTORE_NOT_SUPPORTED:" + getString(R.string.restore_not_supported));
			return;
		}
		BufferedReader reader = openCsv("Dictionary.csv");
		try {
			String[] header = split(reader.readLine());
			// Below API 16 the locale was written as a number, which is no locale.
			String last = header[header.length - 1];
			// A header ending in ApiLevel:15 means a numeric locale, so every locale is dropped. A
			// level that does not parse counts as 16, which keeps the locales.
			boolean numericLocale = last.startsWith("ApiLevel:") && AppUtils.parseIntOrDefault(last.substring(9), 16) < 16;
			for (String line; (line = reader.readLine()) != null && running;) {
				String[] cells = split(line);
				if (cells.length < 4) {
					counts[2]++;
					continue;
				}
				ContentValues values = new ContentValues();
				values.put(UserDictionary.Words.WORD, cells[0]);
				// A frequency that does not parse becomes 250, and every word is stored with app
				// id 0.
				values.put(UserDictionary.Words.FREQUENCY, AppUtils.parseIntOrDefault(cells[1], 250));
				values.put(UserDictionary.Words.APP_ID, 0);
				if (!numericLocale && !cells[2].equals("null")) values.put(UserDictionary.Words.LOCALE, cells[2]);
				if (Build.VERSION.SDK_INT > 15 && !cells[3].equals("null")) values.put(UserDictionary.Words.SHORTCUT, cells[3]);
				// A word already in the dictionary, under any locale, is counted as skipped.
				insertRow(UserDictionary.Words.CONTENT_URI, values, null, "word = ?", cells[0]);
			}
		} finally {
			reader.close();
		}
		addCounts("WORDS");
	}

	// Only a run started from the target folder dialog (AppState.selectedPath set) restores
	// folders; it then consumes restore_choices so the dialog does not open again.
	private void restoreFolders() throws IOException {
		String dest = AppState.selectedPath;
		if (dest == null) return;
		AppState.selectedPath = null;
		File source = new File(dataDir, "folders_backup");
		// Uses the unpacked folder when it is present. Otherwise folders_backup.zip is unzipped
		// into it first.
		if (!source.isDirectory()) ArchiveUtils.unzip(new File(dataDir, "folders_backup.zip").getPath(), source.getPath());
		int[] files = new int[2];
		copyTree(source, new File(dest), files);
		// Reported as copied/total, for example 9/10 when one file could not be copied.
		summary.add("TOTAL_FOLDERS:" + files[0] + "/" + files[1]);
		new File(getDir("store", MODE_PRIVATE), "restore_choices").delete();
	}

	// files[0] counts the files copied, files[1] all files; the document tree is the fallback (API 21+).
	private void copyTree(File source, File dest, int[] files) {
		File[] children = source.listFiles();
		if (children == null) return;
		// When mkdirs fails, the folder is created through its parent's document tree, from API 21
		// on.
		if (!dest.exists() && !dest.mkdirs() && Build.VERSION.SDK_INT >= 21) {
			android.support.v4.provider.DocumentFile parent = AppUtils.getDocumentFileFor(dest.getParent(), this);
			if (parent != null) parent.createDirectory(dest.getName());
		}
		for (File child : children) {
			// Folders are walked depth-first, and only files are counted.
			if (child.isDirectory()) {
				copyTree(child, new File(dest, child.getName()), files);
				continue;
			}
			files[1]++;
			String path = dest.getPath() + File.separator + child.getName();
			if (AppUtils.copyFile(child.getPath(), path) || (Build.VERSION.SDK_INT >= 21 && AppUtils.copyFileToSaf(child, path, this))) files[0]++;
		}
	}

	// The vCard goes where AppUtils.getContactBackupPath finds it (the readable local data folder
	// first) for RestoreActivity to import.
	private boolean restoreContacts() throws IOException {
		String vcf = new File(dataDir, "ContactBackup.vcf").getPath();
		// Returns true after the first copy that works. When both fail, the IOException makes
		// runRestore add the cannot-process entry for contacts.
		if (AppUtils.copyFile(vcf, AppUtils.getLocalDataDir(this) + "/ContactBackup.vcf") || AppUtils.copyFile(vcf, getFileStreamPath("ContactBackup.vcf").getPath())) {
			return true;
		}
		throw new IOException(vcf);
	}

	/**
	 * SUCCESS is always added, even as 0, while SKIPPED and FAILED are added only when non-zero.
	 * For example, 5 restored, 2 skipped and none failed gives SUCCESS_SMS:5 and SKIPPED_SMS:2.
	 */
	private void addCounts(String key) {
		summary.add("SUCCESS_" + key + ":" + counts[0]);
		if (counts[1] > 0) summary.add("SKIPPED_" + key + ":" + counts[1]);
		if (counts[2] > 0) summary.add("FAILED_" + key + ":" + counts[2]);
	}

	// Inserts the row unless the selection finds it already (skipped). A provider refusing a column
	// gets a second insert with the basic columns only.
	private Uri insertRow(Uri uri, ContentValues values, String[] basic, String selection, String... args) {
		Cursor c = null;
		try {
			// Only _id is read, and any matching row means the row is skipped.
			c = resolver.query(uri, new String[] { "_id" }, selection, args, null);
			if (c != null && c.moveToFirst()) {
				counts[1]++;
				return null;
			}
			Uri row;
			try {
				row = resolver.insert(uri, values);
			} catch (IllegalArgumentException e) {
				// Only IllegalArgumentException leads to the retry, and only when a basic list is
				// given. The retry copies the values as strings.
				if (basic == null) throw e;
				ContentValues fewer = new ContentValues();
				for (String key : basic) {
					if (values.containsKey(key)) fewer.put(key, values.getAsString(key));
				}
				row = resolver.insert(uri, fewer);
			}
			// A null Uri from either insert counts as failed.
			counts[row != null ? 0 : 2]++;
			return row;
		} catch (Exception e) {
			// A query or insert that throws anything else counts as failed and returns null.
			counts[2]++;
			return null;
		} finally {
			if (c != null) c.close();
		}
	}

	// The provider's columns, or null when the provider is missing or unreadable.
	private String[] columnsOf(Uri uri) {
		Cursor c = null;
		try {
			// The selection _id = -1 matches no row, so only the column names are fetched.
			c = resolver.query(uri, null, "_id = ?", new String[] { "-1" }, null);
			return c == null ? null : c.getColumnNames();
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) c.close();
		}
	}

	private boolean isDefaultSmsApp() {
		// There is no default SMS app before API 19, so the check passes there.
		return Build.VERSION.SDK_INT < 19 || getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
	}

	private BufferedReader openCsv(String name) throws IOException {
		// Uses the platform default charset. A missing file throws FileNotFoundException, which
		// runRestore reports for that type.
		return new BufferedReader(new InputStreamReader(new FileInputStream(new File(dataDir, name))));
	}

	// A CSV line cut as ViewActivity does (commas outside quotes), with BackupWorker's quoting
	// undone: "a, ""b""" gives a, "b".
	private static String[] split(String line) {
		// The lookahead keeps a comma only when an even number of quotes follows it, which means
		// it is outside quotes. The -1 limit keeps trailing empty cells.
		String[] cells = line.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))", -1);
		for (int i = 0; i < cells.length; i++) {
			String cell = cells[i];
			if (cell.length() > 1 && cell.startsWith("\"") && cell.endsWith("\"")) cell = cell.substring(1, cell.length() - 1);
			cells[i] = cell.replace("\"\"", "\"");
		}
		return cells;
	}

	// The cells from index "from" on whose header column the provider has; "null" cells stay out.
	private static void putColumns(ContentValues values, String[] header, String[] cells, int from, String[] target, String... skip) {
		// A null header, as when a *Events line comes before any Events_Col line, adds nothing.
		for (int i = from; header != null && i < header.length && i < cells.length; i++) {
			if (!cells[i].equals("null") && BackupService.containsColumn(header[i], target) && !Arrays.asList(skip).contains(header[i])) values.put(header[i], cells[i]);
		}
	}

	/**
	 * Reads the stream fully in 4096-byte chunks and closes it.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int len; (len = in.read(buffer)) > 0;) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
