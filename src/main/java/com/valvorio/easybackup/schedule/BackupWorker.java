/*
 * Reads SMS, MMS, call log, calendar, bookmark, user dictionary and contact data through content
 * providers and writes each category into the app's private easybackupdirdata directory as CSV
 * files, .eml files under an mms subfolder, or one concatenated vCard file. The backup methods are
 * independent and share only the Context. They absorb per-row failures and return a status string
 * such as TOTAL_SMS:117, an empty string for some, or a not-supported prefix with a localized
 * message. clearTempFiles deletes that directory along with the zip and MMS temp directories,
 * which removes earlier output. deleteOldBackups removes .zip backups older than a millisecond
 * cutoff from local and cloud targets.
 */
package com.valvorio.easybackup.schedule;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.text.format.DateFormat;

import com.dropbox.core.e.f.l;
import com.dropbox.core.e.f.u;
import com.dropbox.core.e.f.y;
import com.f.a.o;
import com.f.a.p;
import com.f.a.q;
import com.f.a.r;
import com.f.a.s;
import com.f.a.w;
import com.f.a.x;
import com.f.a.z;
import com.fsck.k9.b.f;
import com.google.api.services.drive.Drive;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.appbackup.CloudAppBackup;
import com.valvorio.easybackup.backuprestore.BackupService;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.GoogleDriveHelper;
import com.valvorio.easybackup.GmailBackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Writes the data backup files and removes old backups
public class BackupWorker {
    
    /**
     * Supplies the content resolver, private directories, string resources and default preferences
     * used by every method, and is held for the object's lifetime.
     */
    private Context context;

	/**
	 * Stores the given Context without further setup; nothing is read or created until a method is
	 * called.
	 */
	public BackupWorker(Context context) {
        this.context = context;
	}

    // to clear app cache files
    protected void clearTempFiles() {
        // One try covers every step, so an exception in any of them silently skips the steps after
        // it and the method still returns normally.
        try {
            // Backup data folder
            File dir = context.getDir("easybackupdirdata", Context.MODE_PRIVATE);
            // Zip folder
            File ziplaceholder = context.getDir("easybackupzip",
                    Context.MODE_PRIVATE);
            // MMS temp folder
            File mmsTMPDirectory = context.getDir("easybackupmmstmp",
                    Context.MODE_PRIVATE);

            // getDir creates a directory when it is absent, so all three exist by this point; each
            // is handed to AppUtils.deleteRecursively.
            if (dir != null)
                AppUtils.deleteRecursively(dir);
            if (ziplaceholder != null)
                AppUtils.deleteRecursively(ziplaceholder);
            if (mmsTMPDirectory != null)
                AppUtils.deleteRecursively(mmsTMPDirectory);

            // Contact backups
            File cFile = context.getFileStreamPath("ContactBackup.vcf");
            // getFileStreamPath points into the app's files directory, not into the data directory
            // removed above. File.length() is 0 for a missing file, so deleteFile runs only for an
            // existing, non-empty ContactBackup.vcf there.
            if (cFile.length() != 0)
                context.deleteFile("ContactBackup.vcf");

        } catch (Exception e) {
        }
    }

    // SMS Backup Code
    protected String backupSms() {
        // Writes every SMS row as one CSV line in SmsBackup.csv and returns TOTAL_SMS: with the
        // rows written. Rows with a null body or a read error are counted in count and subtracted.
        // Only the cursor is closed in finally; the writer is closed on the normal path.
        Cursor c = null;

        // Stays 0 when the query throws or returns null, which leads straight to TOTAL_SMS:0
        // without creating the file.
        int totla = 0;

        try {
            // Sorting by thread_id descending and then date ascending keeps each conversation's
            // messages together and in the order they were sent or received.
            c = context.getContentResolver().query(
                    AppState.SMS_URI, null, null, null,
                    "thread_id DESC, date ASC");
            if ((c != null)) {
                c.moveToFirst();
                totla = c.getCount();
            }
        } catch (Exception es) {
        }

        int count = 0;

        try {

            if (totla != 0) {

                String smsString = "";
                OutputStreamWriter writer = null;
                FileOutputStream out = null;
                // Filled on the first row with every remaining column not named in selcolumns;
                // these values are appended raw after the six fixed fields of each line.
                String[] extracolumns = null;

                // These four columns get fixed positions (address normalised, body escaped) and so
                // are excluded from the extra columns.
                String[] selcolumns = {"address", "body", "_id", "thread_id"};

                // Pattern for the Date/Time field, taken from the shared date preference with a
                // built-in default. backupCallLog reads the same key, so both files use one
                // format.
                String dateFormat = AppUtils.getDefaultPrefString(context,
                        "list_date_preference", "yyyy-MM-dd kk:mm:ss");

                // Backup sms as a CSV file
                File file = new File(context.getDir("easybackupdirdata",
                        Context.MODE_PRIVATE), "SmsBackup.csv");
                try {
                    out = new FileOutputStream(file);
                    writer = new OutputStreamWriter(out);

                } catch (FileNotFoundException e) {
                }

                // Contacts used to find the names of the numbers
                ContentValues contentValues = BackupService.getContactNames(context);

                // methodcount is 1-based inside the loop, which is how the first pass is
                // recognised for writing the header.
                int methodcount = 0;
                // The loop runs exactly totla times and calls moveToNext at the end of every pass,
                // including passes that failed, so the cursor position stays in step with the pass
                // number.
                while (methodcount < totla) {
                    methodcount++;

                    String type = context.getString(R.string.sent);

                    // The header is built only on the first pass, from the columns of the cursor
                    // as it was queried.
                    if (methodcount == 1) {

                        String[] columnNames = c.getColumnNames();
                        String[] withoutExpressions = null;

                        // Columns holding expressions are left out
                        for (String column : columnNames) {
                            if (column.contains("(")) {
                                withoutExpressions = AppUtils.removeString(columnNames, column);
                            }
                        }

                        // columnNames changes only when at least one column name containing "("
                        // was found.
                        if (withoutExpressions != null) {
                            columnNames = withoutExpressions;
                        }

                        // extracolumns starts as all remaining columns and loses each one that
                        // matches selcolumns. Example: for _id, thread_id, address, date, type,
                        // body the extras are date and type, so those two also appear raw at the
                        // end of each line besides the formatted Date/Time and Type fields.
                        extracolumns = columnNames;
                        for (String columnName : columnNames) {
                            for (String selcolumn : selcolumns) {
                                if (columnName.contentEquals(selcolumn)) {
                                    extracolumns = AppUtils.removeString(extracolumns, columnName);
                                }
                            }
                        }

                        // The six fixed header names match, in order, the date, number, name,
                        // type, body and thread_id values assembled for each row below.
                        smsString = "Date/Time,Number,Name,Type,Message,thread_id";

                        for (String extracolumn : extracolumns) {
                            smsString += "," + extracolumn;
                        }

                        try {
                            writer.write(smsString);
                            writer.flush();
                        } catch (IOException e) {
                        }
                    }

                    // Each row string starts empty. type was reset to the sent label at the top of
                    // the pass, so rows whose type is neither 1 nor 3 are labelled sent.
                    smsString = "";

                    try {
                        // Type 1 becomes the received label and type 3 the draft label. A null
                        // type makes contentEquals throw, which the row catch counts as skipped.
                        if ((c.getString(c.getColumnIndex("type"))
                                .contentEquals("1"))) {
                            type = context.getString(R.string.received);
                        }

                        if ((c.getString(c.getColumnIndex("type"))
                                .contentEquals("3"))) {
                            type = context.getString(R.string.draft);
                        }

                        // Retrieve the time/date of sms
                        String timeMillis = c.getString(c.getColumnIndex("date"));
                        // The date column holds milliseconds as text; a non-numeric value makes
                        // Long.valueOf throw, and the row is counted as skipped.
                        String timeDate = (String) DateFormat.format(dateFormat, Long.valueOf(timeMillis));

                        // A pattern that puts a comma into the date, such as a weekday followed by
                        // a comma, would split the field, so the formatted date is wrapped in
                        // quotes.
                        if (timeDate.indexOf(',') >= 0) {
                            timeDate = "\"" + timeDate + "\"";
                        }

                        // Get the contact's phone number
                        String rawNumber = c.getString(c.getColumnIndex("address"));
                        // The raw address goes through BackupService.formatNumber; that result
                        // fills the Number field and is also the key for the name lookup.
                        String phoneNumber = BackupService.formatNumber(rawNumber);

                        // Retrieve the contact name from the phone number
                        String name = BackupService.getContactName(phoneNumber, contentValues);

                        // Names containing a comma are wrapped in quotes so they stay one CSV
                        // field.
                        if (name.indexOf(',') >= 0) {
                            name = "\"" + name + "\"";
                        }

                        // message body
                        String body = c.getString(c.getColumnIndex("body"));

                        // Check if the message body contains a value
                        if (body != null) {

                            // Line breaks of any style become spaces so each message stays on one
                            // CSV line.
                            body = body.replaceAll("\\r\\n|\\r|\\n", " ");

                            // Quotes are doubled first and the comma wrap is applied afterwards,
                            // so a body Hi, "Bob" is written as "Hi, ""Bob""".
                            if (body.indexOf('\"') >= 0) {
                                body = body.replaceAll("\"", "\"\"");
                            }
                            if (body.indexOf(',') >= 0) {
                                body = "\"" + body + "\"";
                            }

                            // Each row begins with a newline, so the file starts with the header
                            // line and ends without a trailing newline.
                            smsString += "\n" + timeDate + ","
                                    + phoneNumber + "," + name + "," + type
                                    + "," + body + ","
                                    + c.getString(c.getColumnIndex("thread_id"));

                            // Extra column values are appended as getString returns them; a null
                            // value appears as the text null.
                            for (String extracolumn : extracolumns) {
                                smsString += "," + c.getString(c.getColumnIndex(extracolumn));
                            }

                            try {
                                writer.write(smsString);
                                writer.flush();
                            } catch (IOException e) {
                            }
                        } else {
                            count++;
                        }
                    } catch (Exception ex) {
                        // Any exception while building the row also counts it as skipped, and the
                        // pass still moves on to the next row.
                        count++;
                    }
                    c.moveToNext();
                }

                // Releases the name lookup table once all rows are written.
                contentValues.clear();

                try {
                    writer.close();
                } catch (IOException e) {
                }
            }

            // The result is rows read minus rows skipped; for example 120 rows with 3 null bodies
            // give TOTAL_SMS:117.
            String totalSMs = String.valueOf(totla - count);
            return "TOTAL_SMS:" + totalSMs;

        } catch (Exception ex) {
            // Reached only for an exception outside the per-row try; the prefix lets the caller
            // tell an unsupported category from a count.
            return "SMS_BACKUP_NOT_SUPPORETD:" + context.getString(R.string.backup_not_supported);
        }
        finally {
            // Closes the cursor on every exit path, including the path taken when there were no
            // rows.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ex) {
                }
            }
        }

    }

    // MMS Backup Code
    @SuppressWarnings("resource")
    protected String backupMms() {
        // Turns each MMS row into an .eml file under an mms subfolder of the data directory and
        // returns TOTAL_MMS: with a count based on the rows the cursor returned.
        Cursor c = null;

        int totlamms = 0;

        try {
            c = context.getContentResolver().query(AppState.MMS_URI,
                    null, null, null, "thread_id DESC, date ASC");
            // Unlike backupSms, the count is taken only when the cursor has rows; an empty or
            // failed query leaves totlamms at 0 and the method returns TOTAL_MMS:0.
            if ((c != null) && c.getCount() > 0) {
                c.moveToFirst();
                totlamms = c.getCount();
            }
        } catch (Exception es) {
        }

        FileOutputStream out = null;
        int count = 0;

        try {

            if (totlamms != 0) {

                // The mms subfolder is created on demand; clearTempFiles removes it together with
                // the data directory.
                File D = context.getDir("easybackupdirdata",
                        Context.MODE_PRIVATE);
                File mmsDir = new File(D.toString() + File.separator
                        + "mms");
                if (!mmsDir.isDirectory()) {
                    mmsDir.mkdirs();
                }

                // Extract information from the column of the table
                String[] columnNames = c.getColumnNames();

                // One ContentValues holds the current row; it is cleared after each pass so values
                // from one row can't leak into the next.
                ContentValues cv = new ContentValues();

                int methodcount = 0;
                while (methodcount < totlamms) {
                    methodcount++;

                    f mimeMessage = null;
                    try {
                        // Every column is copied as text before BackupService.buildMmsMessage
                        // turns the row into the message object. Any failure here leaves
                        // mimeMessage null, and that row produces no file.
                        for (int j = 0; j < columnNames.length; j++) {
                            cv.put(columnNames[j], c.getString(c
                                    .getColumnIndex(columnNames[j])));
                        }

                        mimeMessage = BackupService.buildMmsMessage(cv, context);
                    } catch (Exception ex) {
                        mimeMessage = null;
                    }

                    if (mimeMessage != null) {
                        // Files are named by pass number, so the third row becomes mms3.eml; names
                        // are unique within one run and replace a file with the same number from
                        // an earlier run.
                        File file = new File(mmsDir, "mms" + methodcount
                                + ".eml");
                        try {
                            out = new FileOutputStream(file);
                            // Whatever a or d throws is dropped; the finally below still closes
                            // the stream.
                            mimeMessage.a(out);
                            mimeMessage.d();
                        } catch (Exception e1) {
                        } finally {
                            if (out != null)
                                try {
                                    out.close();
                                } catch (IOException ex) {
                                }
                        }
                    }
                    cv.clear();
                    c.moveToNext();
                }

                // The cursor is closed here and again in finally; the finally also covers the
                // exception path.
                c.close();
            }

            // The reported total is the cursor's row count; for example 40 rows give TOTAL_MMS:40.
            String totalMMS = String.valueOf(totlamms - count);
            return "TOTAL_MMS:" + totalMMS;

        } catch (Exception ex) {
            // Any exception not absorbed inside the loop ends here with the not-supported prefix.
            return "MMS_BACKUP_NOT_SUPPORETD:" + context.getString(R.string.backup_not_supported);
        }
        finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ex) {
                }
            }
        }

    }

    // Call Log Backup Code
    protected String backupCallLog() {
        // Writes the call log, newest first, to CallLogBackup.csv and returns TOTAL_CALS: with the
        // rows written. There is no finally block; the cursor is closed only after a completed
        // loop.
        Cursor c = null;

        // Columns listed here are left out of the raw extra columns; number and name already have
        // fixed fields.
        String[] selcolumns = {"number", "name", "_id"};

        int methodcount = 0;
        String name = "";
        String phoneNumber = "";
        String time = "";
        String direction = "";
        String callDuration = "";
        String receivedList = "";

        try {

            // Collects the extra column names on the first pass and is cleared once they are
            // copied into newcolumns.
            List<String> takecolumn = new ArrayList<String>();
            String dateFormat = AppUtils.getDefaultPrefString(context,
                    "list_date_preference", "yyyy-MM-dd kk:mm:ss");

            // The first query asks for all columns. If it throws, c stays null and the query below
            // asks only for the projection from BackupService.getCallLogProjection.
            try {
                c = context.getContentResolver().query(
                        CallLog.Calls.CONTENT_URI, null, null, null,
                        CallLog.Calls.DATE + " DESC");
            } catch (Exception e) {
            }

            if (c == null) {

                // This retry is outside any inner try, so if it throws too, the method returns the
                // not-supported string.
                c = context.getContentResolver().query(
                        CallLog.Calls.CONTENT_URI, BackupService.getCallLogProjection(),
                        null, null, CallLog.Calls.DATE + " DESC");

            }

            // totla stays 0 for a null cursor, an empty one or a failing getCount; then no file is
            // created and the result is TOTAL_CALS:0.
            int totla = 0;
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        totla = c.getCount();
                    }
                } catch (Exception e) {
                    totla = 0;
                }
            }

            int count = 0;

            if (totla != 0) {

                String[] newcolumns = null;
                OutputStreamWriter writer = null;

                File D = context.getDir("easybackupdirdata",
                        Context.MODE_PRIVATE);
                File file = new File(D, "CallLogBackup.csv");
                try {
                    FileOutputStream out = null;
                    out = new FileOutputStream(file);
                    writer = new OutputStreamWriter(out);
                } catch (FileNotFoundException e) {
                }

                // count is raised at the start of every pass and lowered for each row that is not
                // written, so at the end it equals the rows written.
                while (methodcount < totla) {
                    methodcount++;
                    count++;

                    if (methodcount == 1) { // first time

                        // exclude stays true for columns not named in selcolumns, and exactly
                        // those are kept as extras. Date, duration and type are not in selcolumns,
                        // so they appear raw as well as formatted.
                        for (int j = 0; j < c.getColumnCount(); j++) {

                            boolean exclude = true;
                            for (String selcolumn : selcolumns) { // removing unwanted cols
                                if (c.getColumnName(j).contentEquals(selcolumn)) {
                                    exclude = false;
                                }
                            }

                            if (exclude) {
                                takecolumn.add(c.getColumnName(j));
                            }
                        }

                        newcolumns = (String[]) takecolumn.toArray(new String[takecolumn.size()]);
                        takecolumn.clear();

                        // Five fixed fields, followed by the extras in the order collected above.
                        receivedList = "Date/Time,Duration,Type,Number,Name";

                        for (String newcolumn : newcolumns) {
                            receivedList += "," + newcolumn;
                        }

                        try {
                            writer.write(receivedList);
                            writer.flush();
                        } catch (IOException e) {
                        }

                    }

                    // All per-row fields are reset first, so a value from the previous row can't
                    // reach this one if a read fails partway.
                    try {
                        name = "";
                        phoneNumber = "";
                        time = "";
                        direction = "";
                        callDuration = "";
                        receivedList = "";

                        // BackupService.getCallType turns the integer type into a label using the
                        // Context's resources. formatDuration receives the duration in seconds, as
                        // the call log stores it.
                        direction = BackupService.getCallType(c.getInt(c
                                .getColumnIndex(CallLog.Calls.TYPE)), context);

                        callDuration = BackupService.formatDuration(c.getInt(c
                                .getColumnIndex(CallLog.Calls.DURATION)));

                        // The cached name can be null for numbers without a contact; it then
                        // becomes an empty field.
                        name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));

                        if (name != null) {
                            // Quotes are doubled before the comma check, so a name like Shop "A",
                            // North ends up as "Shop ""A"", North".
                            if ((name.indexOf('\"') >= 0)) {
                                name = name.replaceAll("\"", "\"\"");
                            }

                            if ((name.indexOf(',') >= 0)) {
                                name = "\"" + name + "\"";
                            }
                        } else {
                            name = "";
                        }

                        String timeMillis = c.getString(c
                                .getColumnIndex(CallLog.Calls.DATE));

                        // A row without a date is not written and is taken off the count.
                        if (timeMillis == null)
                            count--;

                        if (timeMillis != null) {

                            // Formatting uses the pattern preference shared with backupSms; a
                            // comma in the result, such as from a weekday-and-comma pattern, makes
                            // the field quoted.
                            time = (String) DateFormat.format(dateFormat,
                                    Long.valueOf(timeMillis));

                            if (time.indexOf(',') >= 0) {
                                time = "\"" + time + "\"";
                            }

                            // The number is written as stored, without normalising or escaping.
                            phoneNumber = c.getString(c
                                    .getColumnIndex(CallLog.Calls.NUMBER));

                            receivedList += "\n" + time + "," + callDuration
                                    + "," + direction + "," + phoneNumber + ","
                                    + name;

                            // Extra columns are read by name for each row; a null value appears as
                            // the text null.
                            for (String newcolumn : newcolumns) {
                                receivedList += "," + c.getString(c.getColumnIndex(newcolumn));
                            }

                            try {
                                writer.write(receivedList);
                                writer.flush();
                            } catch (IOException e) {
                            }
                        }

                    } catch (Exception ignored) {
                        // A failure anywhere in the row removes it from the count. Example: 50
                        // rows with 2 missing dates and 1 failing read give TOTAL_CALS:47.
                        count--;
                    }

                    c.moveToNext();
                } // while ends

                c.close();

                try {
                    writer.close();
                } catch (IOException e) {
                }
            }

            String totalCalls = String.valueOf(count);
            return "TOTAL_CALS:" + totalCalls;

        } catch (Exception ex) {
            return "CALLOG_BACKUP_NOT_SUPPORETD:" + context.getString(R.string.backup_not_supported);
        }
    }

    // Calendar Backup Code
    protected String backupCalendar() {
        // Calendar table
        Cursor calendar = null;
        // Events table
        Cursor events = null;
        // Attendees table
        Cursor attendees = null;
        // Reminders table
        Cursor reminders = null;

        // Writes Calendar.csv as a tagged file. Four header lines (Calendar_Col, Events_Col,
        // Attendees_Col, Reminders_Col, each followed by column names) come first. Then each
        // calendar gets a *Calendar line followed by its *Events lines, and each written event is
        // followed by its *Attendees and *Reminders lines. The result is TOTAL_EVENTS: with the
        // *Events lines written. ca is scratch space, reused for each table, that collects the
        // known columns the table really has.
        ArrayList<String> ca = null;
        // Accounts of the calendars already written
        ContentValues contentValueList = null;
        // Events already written for the current calendar
        ContentValues contentValueList1 = null;
        // Attendees already written for the current event
        ContentValues attendeeValues = null;
        // Reminders already written for the current event
        ContentValues reminderValues = null;
        // Column lists per table, filled while writing the headers and then used for every row of
        // that table.
        String[] selcolumns = null;
        String[] eventscolumns = null;
        String[] attendeescolumn = null;
        String[] remindercolumns = null;
        OutputStreamWriter writer = null;
        // Reused buffer holding each header or row line before it is written.
        String calendarlist = "";
        int Totalevents = 0;

        try {

            // This first query reads all columns only to learn the table's column names; the
            // calendar cursor used for rows is a second query restricted to known columns.
            Cursor calendarTable = context.getContentResolver().query(AppUtils.getCalendarsUri(),
                    null, null, null, "_id");
            try {
                if ((calendarTable == null) || (calendarTable.getCount() <= 0)) {
                    // No calendars means no file is created and the result is TOTAL_EVENTS:0.
                    return "TOTAL_EVENTS:0";
                }

                contentValueList = new ContentValues();

                try {
                    String columm[] = calendarTable.getColumnNames();

                    ca = new ArrayList<String>();

                    // Keeps each name from BackupService.getCalendarColumns that this device's
                    // table has, so the projection never asks for a missing column.
                    for (String column : BackupService.getCalendarColumns()) {
                        if (BackupService.containsColumn(column, columm)) {
                            ca.add(column);
                        }
                    }

                    selcolumns = (String[]) ca.toArray(new String[ca.size()]);
                    ca.clear();

                    calendar = context.getContentResolver().query(
                            AppUtils.getCalendarsUri(), selcolumns, null,
                            null, "_id");
                    // Positions the row cursor on the first calendar, which is written by the
                    // block after the headers; later calendars are reached by the moveToNext loop
                    // further down.
                    calendar.moveToFirst();

                    // _id is dropped only from the written column list; it is still in the
                    // projection and is read later to select each calendar's events.
                    selcolumns = AppUtils.removeString(selcolumns, "_id");
                } catch (Exception ex) {
                }
            } finally {
                if (calendarTable != null) {
                    calendarTable.close();
                }
            }

            File D = context.getDir("easybackupdirdata", Context.MODE_PRIVATE);
            File file = new File(D, "Calendar.csv");
            try {
                FileOutputStream out = null;
                out = new FileOutputStream(file);
                writer = new OutputStreamWriter(out);
            } catch (FileNotFoundException e) {
            }

            // The file begins with this line without a leading newline; every later line starts
            // with one.
            calendarlist = "Calendar_Col";
            for (String finalcolumn1 : selcolumns) {
                calendarlist += "," + finalcolumn1;
            }

            try {
                writer.write(calendarlist);
                writer.flush();
            } catch (IOException e) {
            }

            events = context.getContentResolver().query(AppUtils.getEventsUri(),
                    null, null, null, "_id");
            try {
                if ((events == null) || (events.getCount() <= 0)) {
                    // With no events the method returns here, after the Calendar_Col header has
                    // been written.
                    return "TOTAL_EVENTS:0";
                }

                // Tracks events already written for the current calendar and is cleared before
                // each calendar's events.
                contentValueList1 = new ContentValues();

                try {
                    String columm[] = events.getColumnNames();

                    ca = new ArrayList<String>();

                    // The event header uses the known event columns that this device's table has,
                    // filtered in the same way as the calendar columns.
                    for (String column : BackupService.getEventColumns()) {
                        if (BackupService.containsColumn(column, columm)) {
                            ca.add(column);
                        }
                    }

                    eventscolumns = (String[]) ca.toArray(new String[ca.size()]);
                    ca.clear();

                    calendarlist = "\nEvents_Col";
                    for (String eventscolumn : eventscolumns) {
                        calendarlist += "," + eventscolumn;
                    }

                    try {
                        writer.write(calendarlist);
                        writer.flush();
                    } catch (IOException e) {
                    }
                } catch (Exception ex) {
                }
            } finally {
                if (events != null) {
                    events.close();
                }
            }

            try {
                // Attendees are optional: a null cursor or an exception leaves attendeescolumn
                // unset, and no Attendees_Col header is written.
                attendees = context.getContentResolver().query(AppUtils.getAttendeesUri(),
                        null, null, null, "_id");

                if (attendees != null) {

                    // Holds the attendee lines already written for the current event; it is
                    // cleared at the start of each event's attendees.
                    attendeeValues = new ContentValues();

                    String columm[] = attendees.getColumnNames();

                    ca = new ArrayList<String>();

                    for (String column : BackupService.getAttendeeColumns()) {
                        if (BackupService.containsColumn(column, columm)) {
                            ca.add(column);
                        }
                    }

                    attendeescolumn = (String[]) ca.toArray(new String[ca.size()]);
                    ca.clear();

                    calendarlist = "\nAttendees_Col";
                    for (String attendeescolumn1 : attendeescolumn) {
                        calendarlist += "," + attendeescolumn1;
                    }

                    try {
                        writer.write(calendarlist);
                        writer.flush();
                    } catch (IOException e) {
                    }

                }
            } catch (Exception ex) {
            } finally {
                if (attendees != null) {
                    attendees.close();
                }
            }

            try {
                // Reminders are handled like attendees; reminderValues is created only after the
                // Reminders_Col header is written.
                reminders = context.getContentResolver().query(AppUtils.getRemindersUri(),
                        null, null, null, "_id");
                if ((reminders != null)) {
                    String columm[] = reminders.getColumnNames();
                    ca = new ArrayList<String>();
                    for (String column : BackupService.getReminderColumns()) {
                        if (BackupService.containsColumn(column, columm)) {
                            ca.add(column);
                        }
                    }
                    remindercolumns = (String[]) ca.toArray(new String[ca.size()]);
                    ca.clear();
                    calendarlist = "\nReminders_Col";
                    for (String remindercolumn : remindercolumns) {
                        calendarlist += "," + remindercolumn;
                    }
                    try {
                        writer.write(calendarlist);
                        writer.flush();
                    } catch (IOException e) {
                    }
                    reminderValues = new ContentValues();
                }
            } catch (Exception ex) {
            } finally {
                if (reminders != null) {
                    reminders.close();
                }
            }

            // Builds the *Calendar line for the first row: each selected column in order, null
            // cells as the text null, and values with quotes or commas escaped.
            int methodcount = 0;

            calendarlist = "\n*Calendar";
            while (methodcount < selcolumns.length) {
                String columnL = selcolumns[methodcount];
                String value;
                if (calendar.isNull(calendar.getColumnIndex(columnL))) {
                    columnL = "null";
                    calendarlist += "," + columnL;
                    methodcount += 1;
                    continue;
                }
                value = calendar.getString(calendar.getColumnIndex(columnL));

                if (value != null) {
                    // Quotes are doubled, and the value is then quoted only if it also contains a
                    // comma; for example Home, "main" becomes "Home, ""main""" while Say "hi"
                    // becomes Say ""hi"".
                    if ((value.indexOf('\"') >= 0) || (value.indexOf(',') >= 0)) {
                        if ((value.indexOf('\"') >= 0)) {
                            value = value.replaceAll("\"", "\"\"");
                        }
                        if ((value.indexOf(',') >= 0)) {
                            value = "\"" + value + "\"";
                        }
                    }
                }

                calendarlist += "," + value;

                methodcount += 1;
            }

            // A calendar of an account already written is skipped
            boolean calendarExists = false;
            // With an empty map, as for the first row, the calendar is written; afterwards a
            // calendar whose account name plus account type was already seen is not written.
            if ((contentValueList != null) && (contentValueList.size() != 0)) {
                try {
                    // Devices that expose the older _sync_account columns are keyed on those;
                    // otherwise account_name and account_type are used. Example: account name work
                    // and type local give the key worklocal.
                    if (Arrays.toString(selcolumns).contains("_sync_account")) {
                        calendarExists = contentValueList.containsKey(calendar.getString(calendar.getColumnIndex("_sync_account")) + calendar.getString(calendar.getColumnIndex("_sync_account_type")));
                    } else {
                        calendarExists = contentValueList.containsKey(calendar.getString(calendar.getColumnIndex("account_name")) + calendar.getString(calendar.getColumnIndex("account_type")));
                    }
                } catch (Exception ex) {
                    calendarExists = false;
                }
            }

            if (!calendarExists) {
                try {
                    writer.write(calendarlist);
                    writer.flush();
                } catch (IOException e) {
                }
            }

            // The key is stored whether or not the line was written; a failed lookup leaves the
            // map unchanged.
            try {
                if (Arrays.toString(selcolumns).contains("_sync_account")) {
                    contentValueList.put((calendar.getString(calendar.getColumnIndex("_sync_account")) + calendar.getString(calendar.getColumnIndex("_sync_account_type"))), "value");
                } else {
                    contentValueList.put(calendar.getString(calendar.getColumnIndex("account_name")) + calendar.getString(calendar.getColumnIndex("account_type")), "value");
                }
            } catch (Exception ex) {
            }

            // The calendar's _id selects its events; the selection text embeds the id directly.
            String id = calendar.getString(calendar.getColumnIndex("_id"));

            // The events query runs whether or not the *Calendar line was written. It asks for the
            // known event columns plus _id so each event's attendees and reminders can be found.
            events = context.getContentResolver().query(AppUtils.getEventsUri(),
                    AppUtils.appendString(eventscolumns, "_id"), "calendar_id = " + id, null, "_id");

            try {
                if ((events != null) && (events.getCount() > 0)) {

                    events.moveToFirst();

                    // Event duplicate detection covers one calendar at a time, so the map is
                    // emptied for each.
                    if (contentValueList1 != null) {
                        contentValueList1.clear();
                    }

                    do {
                        int methodcount1 = 0;
                        String events1 = "\n*Events";
                        String exists;
                        boolean notexists = true;

                        // Builds the *Events line: nulls become the text null, line breaks become
                        // spaces, then quotes are doubled and comma-bearing values quoted.
                        while (methodcount1 <= eventscolumns.length - 1) {
                            String value1;
                            if (events.isNull(events.getColumnIndex(eventscolumns[methodcount1]))) {
                                value1 = "null";
                                events1 += "," + value1;
                                methodcount1 += 1;
                                continue;
                            }
                            exists = events.getString(events.getColumnIndex(eventscolumns[methodcount1]));

                            if (exists != null) {

                                exists = exists.replaceAll("\\r\\n|\\r|\\n", " ");

                                if ((exists.indexOf('\"') >= 0) || (exists.indexOf(',') >= 0)) {
                                    if ((exists.indexOf('\"') >= 0)) {
                                        exists = exists.replaceAll("\"", "\"\"");
                                    }
                                    if ((exists.indexOf(',') >= 0)) {
                                        exists = "\"" + exists + "\"";
                                    }
                                }
                            }
                            value1 = exists;
                            events1 += "," + value1;
                            methodcount1 += 1;
                        }

                        // An event already written for this calendar is skipped
                        if ((contentValueList1 != null) && (contentValueList1.size() != 0)) {
                            try {
                                notexists = !contentValueList1.containsKey(events.getString(events.getColumnIndex("dtstart")) + events.getString(events.getColumnIndex("title")) + events.getString(events.getColumnIndex("eventLocation")));
                            } catch (Exception ex) {
                                try {
                                    writer.write(events1);
                                    writer.flush();
                                } catch (IOException e) {
                                }
                                Totalevents++;
                            }
                            if (notexists) {
                                try {
                                    writer.write(events1);
                                    writer.flush();
                                } catch (IOException e) {
                                }
                                Totalevents++;
                            }
                        } else {
                            try {
                                writer.write(events1);
                                writer.flush();
                            } catch (IOException e) {
                            }
                            Totalevents++;
                        }

                        // Registers this event's key. If any of the three columns is missing from
                        // the projection, the read throws, the put is skipped and the map stays
                        // empty, so no event of this calendar is treated as a duplicate.
                        try {
                            contentValueList1.put((events.getString(events.getColumnIndex("dtstart")) + events.getString(events.getColumnIndex("title")) + events.getString(events.getColumnIndex("eventLocation"))), "value");
                        } catch (Exception ex) {
                        }

                        // Attendees and reminders are written only for events whose line was just
                        // written; a skipped duplicate brings none.
                        if (notexists) {
                            String eventID = events.getString(events.getColumnIndex("_id"));

                            try {

                                // All attendee columns are fetched, but only those in
                                // attendeescolumn go into the line, in that order.
                                attendees = context.getContentResolver().query(
                                        AppUtils.getAttendeesUri(), null, "event_id = " + eventID, null, "_id");
                                if ((attendees != null) && attendees.getCount() > 0) {
                                    attendees.moveToFirst();

                                    if (attendeeValues != null) {
                                        attendeeValues.clear();
                                    }

                                    do {
                                        String finalTotaleventrecname = "\n*Attendees";

                                        //attedees_column_extraction
                                        for (String attendeescolumn2 : attendeescolumn) {
                                            if (attendees.isNull(attendees.getColumnIndex(attendeescolumn2))) {
                                                attendeescolumn2 = "null";
                                                finalTotaleventrecname += "," + attendeescolumn2;
                                                continue;
                                            }
                                            String value1 = attendees.getString(attendees.getColumnIndex(attendeescolumn2));
                                            if (value1 != null) {
                                                if ((value1.indexOf('\"') >= 0) || (value1.indexOf(',') >= 0)) {
                                                    if ((value1.indexOf('\"') >= 0)) {
                                                        value1 = value1.replaceAll("\"", "\"\"");
                                                    }
                                                    if ((value1.indexOf(',') >= 0)) {
                                                        value1 = "\"" + value1 + "\"";
                                                    }
                                                }
                                            }
                                            finalTotaleventrecname += "," + value1;
                                        }

                                        // An attendee already written for this event is skipped
                                        if ((attendeeValues == null) || !attendeeValues.containsKey(finalTotaleventrecname)) {
                                            try {
                                                writer.write(finalTotaleventrecname);
                                                writer.flush();
                                            } catch (IOException e) {
                                            }
                                        }

                                        attendeeValues.put(finalTotaleventrecname, "value");
                                    } while (attendees.moveToNext());

                                }
                            } catch (Exception exx) {
                            } finally {
                                if (attendees != null) {
                                    attendees.close();
                                }
                            }

                            try {

                                // Reminders for the event are queried and written the same way as
                                // attendees, with the full line as the duplicate key.
                                reminders = context.getContentResolver().query(AppUtils.getRemindersUri(),
                                        null, "event_id = " + eventID, null, "_id");
                                if ((reminders != null) && reminders.getCount() > 0) {
                                    reminders.moveToFirst();
                                    if (reminderValues != null) {
                                        reminderValues.clear();
                                    }

                                    do {
                                        int methodcount2 = 0;
                                        String rem1 = "\n*Reminders";
                                        String exists1;

                                        while (methodcount2 <= remindercolumns.length - 1) {
                                            if (reminders.isNull(reminders.getColumnIndex(remindercolumns[methodcount2]))) {
                                                exists1 = "null";
                                                rem1 += "," + exists1;
                                                methodcount2 += 1;
                                                continue;
                                            }
                                            exists1 = reminders.getString(reminders.getColumnIndex(remindercolumns[methodcount2]));

                                            if (exists1 != null) {
                                                if ((exists1.indexOf('\"') >= 0) || (exists1.indexOf(',') >= 0)) {
                                                    if ((exists1.indexOf('\"') >= 0)) {
                                                        exists1 = exists1.replaceAll("\"", "\"\"");
                                                    }
                                                    if ((exists1.indexOf(',') >= 0)) {
                                                        exists1 = "\"" + exists1 + "\"";
                                                    }
                                                }
                                            }
                                            rem1 = rem1 + "," + exists1;
                                            methodcount2 = methodcount2 + 1;
                                        }

                                        // A reminder already written for this event is skipped
                                        if ((reminderValues == null) || !reminderValues.containsKey(rem1)) {
                                            try {
                                                writer.write(rem1);
                                                writer.flush();
                                            } catch (IOException e) {
                                            }
                                        }

                                        reminderValues.put(rem1, "value");
                                    } while (reminders.moveToNext());

                                }
                            } catch (Exception e2) {
                            } finally {
                                if (reminders != null) {
                                    reminders.close();
                                }
                            }
                        }
                    } while (events.moveToNext());
                }
            } catch (Exception ex) {
            } finally {
                if (events != null) {
                    events.close();
                }
            }

            // Every remaining calendar goes through the same steps as the first one above: build
            // the line, skip it if its account key was seen, record the key, then write its events
            // with their attendees and reminders.
            while (calendar.moveToNext()) {

                methodcount = 0;

                calendarlist = "\n*Calendar";
                // Equivalent to the first row's loop: the if branch adds one column and continues,
                // and the else leaves once all selected columns are done.
                while (true) {
                    if (methodcount < selcolumns.length) {
                        String columnL = selcolumns[methodcount];
                        String value;
                        if (calendar.isNull(calendar.getColumnIndex(columnL))) {
                            columnL = "null";
                            calendarlist += "," + columnL;
                            methodcount += 1;
                            continue;
                        }
                        value = calendar.getString(calendar.getColumnIndex(columnL));

                        if (value != null) {
                            if ((value.indexOf('\"') >= 0) || (value.indexOf(',') >= 0)) {
                                if ((value.indexOf('\"') >= 0)) {
                                    value = value.replaceAll("\"", "\"\"");
                                }
                                if ((value.indexOf(',') >= 0)) {
                                    value = "\"" + value + "\"";
                                }
                            }
                        }

                        calendarlist += "," + value;

                        methodcount += 1;
                        continue;
                    } else {
                        break;
                    }

                }

                // A calendar of an account already written is skipped
                boolean calendarExists1 = false;
                // The account map keeps growing across calendars and is not cleared inside the
                // loop, so each calendar is compared with every earlier one.
                if ((contentValueList != null) && (contentValueList.size() != 0)) {
                    try {
                        if (Arrays.toString(selcolumns).contains("_sync_account")) {
                            calendarExists1 = contentValueList.containsKey(calendar.getString(calendar.getColumnIndex("_sync_account")) + calendar.getString(calendar.getColumnIndex("_sync_account_type")));
                        } else {
                            calendarExists1 = contentValueList.containsKey(calendar.getString(calendar.getColumnIndex("account_name")) + calendar.getString(calendar.getColumnIndex("account_type")));
                        }
                    } catch (Exception ex) {
                        calendarExists1 = false;
                    }
                }

                if (!calendarExists1) {
                    try {
                        writer.write(calendarlist);
                        writer.flush();
                    } catch (IOException e) {
                    }
                }

                try {
                    if (Arrays.toString(selcolumns).contains("_sync_account")) {
                        contentValueList.put((calendar.getString(calendar.getColumnIndex("_sync_account")) + calendar.getString(calendar.getColumnIndex("_sync_account_type"))), "value");
                    } else {
                        contentValueList.put(calendar.getString(calendar.getColumnIndex("account_name")) + calendar.getString(calendar.getColumnIndex("account_type")), "value");
                    }
                } catch (Exception ex) {
                }

                String id1 = calendar.getString(calendar.getColumnIndex("_id"));

                // Same per-calendar events query as for the first calendar; id1 is the current
                // row's _id.
                events = context.getContentResolver().query(AppUtils.getEventsUri(), AppUtils.appendString(eventscolumns, "_id"),
                        "calendar_id = " + id1, null, "_id");

                try {
                    if ((events != null) && (events.getCount() > 0)) {

                        events.moveToFirst();

                        // Cleared per calendar, as above, so the same event in two calendars is
                        // written under each.
                        if (contentValueList1 != null) {
                            contentValueList1.clear();
                        }

                        do {
                            int methodcount1 = 0;
                            String events1 = "\n*Events";
                            String exists;
                            boolean notexists = true;

                            while (methodcount1 <= eventscolumns.length - 1) {
                                String value11;
                                if (events.isNull(events.getColumnIndex(eventscolumns[methodcount1]))) {
                                    value11 = "null";
                                    events1 += "," + value11;
                                    methodcount1 += 1;
                                    continue;
                                }
                                exists = events.getString(events.getColumnIndex(eventscolumns[methodcount1]));

                                if (exists != null) {

                                    exists = exists.replaceAll("\\r\\n|\\r|\\n", " ");

                                    if ((exists.indexOf('\"') >= 0) || (exists.indexOf(',') >= 0)) {
                                        if ((exists.indexOf('\"') >= 0)) {
                                            exists = exists.replaceAll("\"", "\"\"");
                                        }
                                        if ((exists.indexOf(',') >= 0)) {
                                            exists = "\"" + exists + "\"";
                                        }
                                    }
                                }
                                value11 = exists;
                                events1 += "," + value11;
                                methodcount1 += 1;
                            }

                            // An event already written for this calendar is skipped
                            if ((contentValueList1 != null) && (contentValueList1.size() != 0)) {
                                try {
                                    notexists = !contentValueList1.containsKey(events.getString(events.getColumnIndex("dtstart")) + events.getString(events.getColumnIndex("title")) + events.getString(events.getColumnIndex("eventLocation")));
                                } catch (Exception ex) {
                                    try {
                                        writer.write(events1);
                                        writer.flush();
                                    } catch (IOException e) {
                                    }
                                    Totalevents++;
                                }
                                if (notexists) {
                                    try {
                                        writer.write(events1);
                                        writer.flush();
                                    } catch (IOException e) {
                                    }
                                    Totalevents++;
                                }
                            } else {
                                try {
                                    writer.write(events1);
                                    writer.flush();
                                } catch (IOException e) {
                                }
                                Totalevents++;
                            }

                            try {
                                contentValueList1.put((events.getString(events.getColumnIndex("dtstart")) + events.getString(events.getColumnIndex("title")) + events.getString(events.getColumnIndex("eventLocation"))), "value");
                            } catch (Exception ex) {
                            }

                            // As for the first calendar, only events just written get their
                            // attendees and reminders.
                            if (notexists) {
                                String eventID = events.getString(events.getColumnIndex("_id"));

                                try {
                                    attendees = context.getContentResolver().query(AppUtils.getAttendeesUri(),
                                            null, "event_id = " + eventID, null, "_id");
                                    if ((attendees != null) && attendees.getCount() > 0) {

                                        attendees.moveToFirst();

                                        if (attendeeValues != null) {
                                            attendeeValues.clear();
                                        }

                                        do {
                                            String finalTotaleventrecname = "\n*Attendees";

                                            //attedees_column_extraction
                                            for (String attendeescolumn2 : attendeescolumn) {
                                                if (attendees.isNull(attendees.getColumnIndex(attendeescolumn2))) {
                                                    attendeescolumn2 = "null";
                                                    finalTotaleventrecname += "," + attendeescolumn2;
                                                    continue;
                                                }
                                                String value12 = attendees.getString(attendees.getColumnIndex(attendeescolumn2));
                                                if (value12 != null) {
                                                    if ((value12.indexOf('\"') >= 0) || (value12.indexOf(',') >= 0)) {
                                                        if ((value12.indexOf('\"') >= 0)) {
                                                            value12 = value12.replaceAll("\"", "\"\"");
                                                        }
                                                        if ((value12.indexOf(',') >= 0)) {
                                                            value12 = "\"" + value12 + "\"";
                                                        }
                                                    }
                                                }
                                                finalTotaleventrecname += "," + value12;
                                            }

                                            // An attendee already written for this event is skipped
                                            if ((attendeeValues == null) || !attendeeValues.containsKey(finalTotaleventrecname)) {
                                                try {
                                                    writer.write(finalTotaleventrecname);
                                                    writer.flush();
                                                } catch (IOException e) {
                                                }
                                            }

                                            attendeeValues.put(finalTotaleventrecname, "value");
                                        } while (attendees.moveToNext());
                                    }
                                } catch (Exception exx) {
                                } finally {
                                    if (attendees != null) {
                                        attendees.close();
                                    }
                                }

                                try {

                                    reminders = context.getContentResolver().query(AppUtils.getRemindersUri(),
                                            null, "event_id = " + eventID, null, "_id");
                                    if ((reminders != null) && reminders.getCount() > 0) {

                                        reminders.moveToFirst();

                                        if (reminderValues != null) {
                                            reminderValues.clear();
                                        }

                                        do {
                                            int methodcount11 = 0;
                                            String rem1 = "\n*Reminders";
                                            String exists1;
                                            while (methodcount11 <= remindercolumns.length - 1) {
                                                if (reminders.isNull(reminders.getColumnIndex(remindercolumns[methodcount11]))) {
                                                    exists1 = "null";
                                                    rem1 += "," + exists1;
                                                    methodcount11 += 1;
                                                    continue;
                                                }
                                                exists1 = reminders.getString(reminders.getColumnIndex(remindercolumns[methodcount11]));

                                                if (exists1 != null) {
                                                    if ((exists1.indexOf('\"') >= 0) || (exists1.indexOf(',') >= 0)) {
                                                        if ((exists1.indexOf('\"') >= 0)) {
                                                            exists1 = exists1.replaceAll("\"", "\"\"");
                                                        }
                                                        if ((exists1.indexOf(',') >= 0)) {
                                                            exists1 = "\"" + exists1 + "\"";
                                                        }
                                                    }
                                                }
                                                rem1 = rem1 + "," + exists1;
                                                methodcount11 = methodcount11 + 1;
                                            }

                                            // A reminder already written for this event is skipped
                                            if ((reminderValues == null) || !reminderValues.containsKey(rem1)) {
                                                try {
                                                    writer.write(rem1);
                                                    writer.flush();
                                                } catch (IOException e) {
                                                }
                                            }

                                            reminderValues.put(rem1, "value");
                                        } while (reminders.moveToNext());

                                    }
                                } catch (Exception ex) {
                                } finally {
                                    if (reminders != null) {
                                        reminders.close();
                                    }
                                }

                            }

                        } while (events.moveToNext());
                    }
                } catch (Exception ex) {
                } finally {
                    if (events != null) {
                        events.close();
                    }
                }
            }


            // The lookup maps are emptied once all calendars are processed.
            if (contentValueList != null) {
                contentValueList.clear();
            }

            if (contentValueList1 != null) {
                contentValueList1.clear();
            }

            if (attendeeValues != null) {
                attendeeValues.clear();
            }

            if (reminderValues != null) {
                reminderValues.clear();
            }

            try {
                writer.close();
            } catch (IOException e) {
            }

            // Totalevents counts the *Events lines written. Example: two calendars with three
            // events each, one of them a repeat within the second calendar, give TOTAL_EVENTS:5.
            String totalev = String.valueOf(Totalevents);
            return "TOTAL_EVENTS:" + totalev;

        } catch (Exception ex) {
            // Reached for failures outside the inner catches, such as a null calendar cursor or
            // column list.
            return "CALENDAR_BACKUP_NOT_SUPPORETD:" + context.getString(R.string.backup_not_supported);
        } finally {
            try {
                // Only the calendar cursor needs closing here; the header and per-event cursors
                // are closed in their own finally blocks.
                if ((calendar != null) && !calendar.isClosed()) {
                    calendar.close();
                }
            } catch (Exception ex) {
            }
        }

    }

    // Bookmarks Backup Code
    protected String backupBookmarks() {
        // Writes browser bookmarks to Bookmarks.csv in two passes over the same query. The first
        // pass finds columns that can't be read as text, and the second writes every row whose url
        // is not null. It returns TOTAL_BOOKMARKS: with the rows written; there is no
        // not-supported branch, so a failure yields 0 or the rows written so far.
        Cursor c = null;
        OutputStreamWriter writer = null;
        int totalbookm = 0;
        String[] selcolumns = null;
        int count = 0;

        try {
            // The selection keeps only rows flagged as bookmarks, newest first by creation time.
            c = context.getContentResolver().query(AppState.BOOKMARKS_URI,
                    null, "bookmark = 1", null,
                    "created DESC");

            if ((c != null) && c.getCount() > 0) {
                selcolumns = c.getColumnNames();
                // moveToFirst must succeed for the count to be used; otherwise totalbookm stays 0
                // and nothing is written.
                totalbookm = c.moveToFirst() ? c.getCount() : 0;
            }
        } catch (Exception ex) {
        }

        if (totalbookm > 0) {

            // Columns that can't be read are left out
            try {

                ArrayList<String> alist = new ArrayList<String>();
                int methodcount = 0;

                // First pass: every cell of every row is read once, and a column whose getString
                // throws, for example one holding binary data, is recorded.
                while (methodcount <= totalbookm - 1) {
                    methodcount++;
                    int methodcount1 = 0;
                    while (methodcount1 <= selcolumns.length - 1) {
                        try {
                            c.getString(c.getColumnIndex(selcolumns[methodcount1]));
                        } catch (Exception ex) {
                            alist.add(selcolumns[methodcount1]);
                        }
                        methodcount1 += 1;
                    }
                    c.moveToNext();
                }

                if (alist != null) {
                    // The LinkedHashSet keeps each failing column once, although it was added for
                    // every row.
                    Set<String> s = new LinkedHashSet<>(alist);
                    if (!alist.isEmpty()) {
                        for (String j : s) {
                            selcolumns = AppUtils.removeString(
                                    selcolumns, j);
                        }
                        // _id is removed only when at least one unreadable column was found; if
                        // every column reads fine, _id stays in the output.
                        selcolumns = AppUtils.removeString(selcolumns,
                                "_id");
                    }
                }
                alist.clear();
            } catch (Exception ex) {
            } finally {
                try {
                    if ((c != null) && !c.isClosed()) {
                        c.close();
                    }
                } catch (Exception ex) {
                }
            }

            // The first cursor was closed above, so the same query is run again for the writing
            // pass.
            totalbookm = 0;

            try {
                c = context.getContentResolver().query(AppState.BOOKMARKS_URI,
                        null, "bookmark = 1", null,
                        "created DESC");

                if ((c != null) && (c.moveToFirst())) {
                    totalbookm = c.getCount();
                }

                if (totalbookm > 0) {

                    File D = context.getDir("easybackupdirdata",
                            Context.MODE_PRIVATE);
                    File file = new File(D, "Bookmarks.csv");
                    try {
                        FileOutputStream out = null;
                        out = new FileOutputStream(file);
                        writer = new OutputStreamWriter(out);
                    } catch (FileNotFoundException e) {
                    }

                    String bookmarklist = "";
                    // Each name is prefixed with a comma, and the first character is cut off when
                    // writing, so columns url and title give the header url,title.
                    for (String selcolumn : selcolumns) {
                        bookmarklist += "," + selcolumn;
                    }
                    try {
                        writer.write(bookmarklist.substring(1, bookmarklist.length()));
                        writer.flush();
                    } catch (IOException e) {
                    }

                    int methodcount = 0;
                    while (methodcount < totalbookm) {
                        methodcount++;

                        bookmarklist = "\n";
                        int methodcount1 = 0;
                        // Each value is followed by a comma, and the last comma is removed after
                        // the loop. Example: values abc and x,y give abc,"x,y".
                        while (methodcount1 < selcolumns.length) {
                            try {
                                String columnsl = selcolumns[methodcount1];
                                String value = c.getString(c.getColumnIndex(columnsl));
                                // Values with quotes get them doubled, and those with commas are
                                // then quoted. Null and plain values go through the else branch
                                // and print as they are, null as the text null.
                                if ((value != null) && ((value.indexOf('\"') >= 0) || (value.indexOf(',') >= 0))) {
                                    if ((value.indexOf('\"') >= 0)) {
                                        value = value.replaceAll("\"", "\"\"");
                                    }
                                    if ((value.indexOf(',') >= 0)) {
                                        value = "\"" + value + "\"";
                                    }

                                    bookmarklist += value + ",";
                                } else {
                                    value = c.getString(c.getColumnIndex(columnsl));
                                    bookmarklist += value + ",";
                                }
                            } catch (Exception ex) {
                            }
                            methodcount1 += 1;
                        }

                        bookmarklist = bookmarklist
                                .substring(0, bookmarklist.length() - 1);

                        // Rows without a url are built but neither written nor counted.
                        String urlcheck = c.getString(c
                                .getColumnIndex("url"));
                        if (urlcheck != null) {
                            try {
                                writer.write(bookmarklist);
                                writer.flush();
                            } catch (IOException e) {
                            }

                            count++;
                        }

                        c.moveToNext();
                    }

                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            } catch (Exception ex) {
            } finally {
                try {
                    if ((c != null) && !c.isClosed()) {
                        c.close();
                    }
                } catch (Exception ex) {
                }
            }
        }

        // count includes only rows written, so it can be lower than the number of rows the query
        // returned.
        String totalMMS = String.valueOf(count);
        return "TOTAL_BOOKMARKS:" + totalMMS;
    }

    // User Dictionary Backup Code
    @SuppressLint("InlinedApi")
    protected String backupDictionary() {
        // Writes the user dictionary to Dictionary.csv, most frequent words first, and returns
        // TOTAL_WORDS: with the rows written, or an empty string when there are no words.
        Cursor c = null;

        // Columns not in this list are named as extras in the header; these five are handled
        // separately or left out.
        String[] selcolumns = {"_id", "word", "frequency", "locale", "shortcut"};

        String wordvalue = "";
        String freq = "";
        String word = "";
        int totalWords = 0;
        ArrayList<String> takecolumn = new ArrayList<String>();

        try {
            // All columns are requested first; if that throws, c stays null and the fallback below
            // uses BackupService.getDictionaryProjection.
            c = context.getContentResolver().query(
                    UserDictionary.Words.CONTENT_URI, null, null, null,
                    "frequency DESC");

        } catch (Exception e) {
        }

        try {
            if (c == null) {
                c = context.getContentResolver().query(
                        UserDictionary.Words.CONTENT_URI,
                        BackupService.getDictionaryProjection(context), null, null,
                        "frequency DESC");
            }

            if ((c != null) && (c.getCount() > 0)) {
                c.moveToFirst();
                totalWords = c.getCount();
            }
        } catch (Exception e) {
            totalWords = 0;
        }

        // An empty dictionary returns an empty string rather than a TOTAL_WORDS entry, and no file
        // is created.
        if (totalWords <= 0) {
            return "";
        }

        OutputStreamWriter writer = null;
        int methodcount = 0;
        int freq1 = 0;
        String shortcut = "null";
        String locale = "";
        int count = 0;

        try {
            File D = context.getDir("easybackupdirdata",
                    Context.MODE_PRIVATE);
            File file = new File(D, "Dictionary.csv");
            try {
                FileOutputStream out = null;
                out = new FileOutputStream(file);
                writer = new OutputStreamWriter(out);
            } catch (FileNotFoundException e) {
            }

            // count rises on every pass and drops for each row whose read fails, giving the number
            // of rows written.
            while (methodcount < totalWords) {
                methodcount++;
                count++;

                if (methodcount == 1) {

                    for (int j = 0; j < c.getColumnCount(); j++) {

                        boolean exclude = true;
                        for (String selcolumn : selcolumns) {
                            if (c.getColumnName(j).contentEquals(selcolumn)) {
                                exclude = false;
                            }
                        }

                        if (exclude) {
                            takecolumn.add(c.getColumnName(j));
                        }
                    }

                    String[] newcolumns = (String[]) takecolumn.toArray(new String[takecolumn.size()]);
                    takecolumn.clear();

                    wordvalue = "Word,Frequency,Locale,Shortcut";

                    for (String newcolumn : newcolumns) {
                        wordvalue += "," + newcolumn;
                    }

                    // The header ends with the device's API level, for example ,ApiLevel:30; it is
                    // a header field only.
                    wordvalue += ",ApiLevel:" + Build.VERSION.SDK_INT;

                    try {
                        writer.write(wordvalue);
                        writer.flush();
                    } catch (IOException e) {
                    }
                }

                try {
                    word = c.getString(c.getColumnIndex(UserDictionary.Words.WORD));
                    freq = String.valueOf(c.getInt(c.getColumnIndex(UserDictionary.Words.FREQUENCY)));

                    // Above API 15, shortcut and locale are read as strings, and String.valueOf
                    // turns a null locale into the text null. On older versions locale is read as
                    // an int, and shortcut stays at its initial text null.
                    if (Build.VERSION.SDK_INT > 15) {
                        shortcut = c.getString(c.getColumnIndex(UserDictionary.Words.SHORTCUT));
                        locale = String.valueOf(c.getString(c.getColumnIndex(UserDictionary.Words.LOCALE)));
                    } else {
                        freq1 = c.getInt(c.getColumnIndex(UserDictionary.Words.LOCALE));
                        locale = String.valueOf(freq1);
                    }

                    // A null word becomes an empty field; frequency comes from getInt, which gives
                    // text such as 250.
                    if (word == null) {
                        word = "";
                    }

                    // Rows carry only the four fixed fields; the extra column names and the API
                    // level appear only in the header.
                    wordvalue = "\n" + word + "," + freq + "," + locale + "," + shortcut;
                    try {
                        writer.write(wordvalue);
                        writer.flush();
                    } catch (IOException e) {
                    }

                } catch (Exception ex) {
                    // A failing read drops the row from the count; for example 30 words with one
                    // unreadable row give TOTAL_WORDS:29.
                    count--;
                }

                c.moveToNext();

            }

            try {
                writer.close();
            } catch (IOException e) {
            }

        } catch (Exception ex) {
        } finally {
            try {
                if ((c != null) && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }

        String totalWords1 = String.valueOf(count);

        return "TOTAL_WORDS:" + totalWords1;
    }

    // Contacts Backup Code
    protected String backupContacts() {
        // Exports each contact's vCard into one ContactBackup.vcf in the data directory. Returns
        // TOTAL_CONTACTS: with the number written, an empty string when there are no contacts, or
        // the not-supported string when the contacts query itself fails.
        Cursor ContactsCursor = null;

        try {
            // default preference not to save duplicate
            boolean skipDuplicates = AppUtils.getDefaultPrefBoolean(context, "skip_duplicates_key", false);

            try {
                // With duplicates skipped, the Contacts table gives one row per contact.
                // Otherwise, below API 23, the Phone data table gives one row per phone number, so
                // a contact with two numbers is exported twice.
                if (skipDuplicates) {
                    ContactsCursor = context.getContentResolver().query(
                            ContactsContract.Contacts.CONTENT_URI, null,
                            null, null, ContactsContract.Contacts._ID);
                } else {
                    ContactsCursor = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, null, null, ContactsContract.CommonDataKinds.Phone._ID);
                }

                // On API 23 and later the Contacts query replaces the cursor chosen above, so
                // there is one row per contact there.
                if (Build.VERSION.SDK_INT >= 23) {
                    ContactsCursor = context.getContentResolver()
                            .query(ContactsContract.Contacts.CONTENT_URI, null,
                                    null, null, ContactsContract.Contacts._ID);
                }

            } catch (Exception ex) {
                // If the queries above throw, the Contacts table is queried again; an exception
                // here reaches the outer catch and the not-supported result.
                ContactsCursor = context.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI, null, null,
                        null, ContactsContract.Contacts._ID);
            }

            int ContactsCount = 0;

            try {
                // A null cursor makes getCount throw and is treated as zero contacts.
                ContactsCount = ContactsCursor.getCount();
                ContactsCursor.moveToFirst();
            } catch (Exception ex) {
                ContactsCount = 0;
            }

            if (ContactsCount <= 0) {
                return "";
            }

            int count = 0;

            try {

                // Maps each duplicate key, built from the contact's FN: and TEL; lines, to a
                // marker value; it is used only when skipDuplicates is set.
                ContentValues cv2 = new ContentValues();
                File file = new File(context.getDir("easybackupdirdata",
                        Context.MODE_PRIVATE), "ContactBackup.vcf");

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                }

                int methodcount = 0;

                // API 24 and later use the retry loop below; API 23 and earlier read each vCard in
                // one attempt.
                if (Build.VERSION.SDK_INT > 23) {
                    while (methodcount < ContactsCount) {
                        // Both cursors have the lookup key column, and appending it to
                        // CONTENT_VCARD_URI gives the URI of that contact's vCard.
                        String lookUpKey = ContactsCursor.getString(ContactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                        Uri vCardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookUpKey);

                        FileInputStream input = null;
                        AssetFileDescriptor descr = null;
                        byte[] buffer = null;
                        String bu = "";
                        int attempts = 0;

                        try {
                            // Up to 10 attempts to get a readable vCard
                            while (attempts < 10 && buffer == null) {
                                // Each attempt reopens the vCard and sizes a buffer from the
                                // declared length, or from available() when the length is unknown
                                // (-1). If neither gives a size, both handles are closed and the
                                // thread waits 100 ms, so one contact can take about a second
                                // across 10 attempts before it is skipped.
                                descr = context.getContentResolver().openAssetFileDescriptor(vCardUri, "r");
                                input = descr.createInputStream();

                                if (descr.getDeclaredLength() != -1) {
                                    buffer = new byte[(int) descr.getDeclaredLength()];
                                } else {
                                    int capacity = input.available();
                                    if (capacity > 0) {
                                        buffer = new byte[capacity];
                                    }
                                }

                                if (buffer == null) {
                                    try {
                                        input.close();
                                        descr.close();
                                    } catch (Exception e) {
                                    }
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                    }
                                }

                                attempts++;
                            }

                            if (buffer != null) {
                                // One read fills the buffer; the bytes are decoded and later
                                // re-encoded with the platform's default charset.
                                input.read(buffer);
                                String check = new String(buffer);

                                if (skipDuplicates) {
                                    // The key joins every line starting with FN: or TEL; in file
                                    // order. Example: FN:Sam and TEL;TYPE=CELL:555 give
                                    // FN:SamTEL;TYPE=CELL:555, so another card with the same name
                                    // and numbers is not written again.
                                    for (String line : check.split("[\\r\\n]+")) {
                                        if (line.startsWith("FN:")) {
                                            bu += line;
                                        }
                                        if (line.startsWith("TEL;")) {
                                            bu += line;
                                        }
                                    }
                                    if (!cv2.containsKey(bu)) {
                                        ++count;
                                        try {
                                            outputStream.write(check.toString().getBytes());
                                        } catch (Exception e) {
                                        }
                                    }
                                    // The key is stored after the check, so only the first contact
                                    // with a given key is written and counted.
                                    cv2.put(bu, "v");
                                } else {
                                    ++count;
                                    try {
                                        outputStream.write(check.toString().getBytes());
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        } finally {
                            // Both handles from the last attempt are closed whether or not the
                            // card was written.
                            try {
                                if (input != null) {
                                    input.close();
                                }
                            } catch (Exception e) {
                            }
                            try {
                                if (descr != null) {
                                    descr.close();
                                }
                            } catch (Exception e) {
                            }
                        }

                        // The cursor advances even when a contact failed, so the loop always runs
                        // ContactsCount times.
                        methodcount++;
                        ContactsCursor.moveToNext();
                    }

                } else {
                    while (methodcount < ContactsCount) {

                        String lookUpKey = ContactsCursor.getString(ContactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                        Uri vCardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookUpKey);

                        try {
                            // Older versions open the vCard once and size the buffer from the
                            // declared length alone; any failure skips that contact.
                            AssetFileDescriptor descr = context.getContentResolver().openAssetFileDescriptor(vCardUri, "r");
                            FileInputStream input0 = descr.createInputStream();

                            byte[] buffer0 = new byte[(int) descr.getDeclaredLength()];
                            input0.read(buffer0);
                            String check = new String(buffer0);

                            if (skipDuplicates) {
                                String bu = "";
                                for (String line : check.split("[\\r\\n]+")) {
                                    if (line.startsWith("FN:")) {
                                        bu += line;
                                    }
                                    if (line.startsWith("TEL;")) {
                                        bu += line;
                                    }
                                }
                                // Same duplicate rule as the newer branch, with a fresh key string
                                // per contact.
                                if (!cv2.containsKey(bu)) {
                                    ++count;
                                    try {
                                        outputStream.write(check.toString().getBytes());
                                    } catch (IOException e) {

                                    }
                                }
                                cv2.put(bu, "v");
                            } else {
                                ++count;
                                try {
                                    outputStream.write(check.toString().getBytes());
                                } catch (IOException e) {

                                }
                            }
                        } catch (Exception e) {
                        }

                        methodcount++;
                        ContactsCursor.moveToNext();
                    }
                }

                ContactsCursor.close();

                try {
                    // vCards are written back to back into the same stream, so the file is one
                    // concatenation of all exported cards.
                    outputStream.close();
                } catch (Exception e) {
                }

            } catch (Exception ex) {
            }

            String totalCalls = String.valueOf(count);
            return "TOTAL_CONTACTS:" + totalCalls;

        } catch (Exception ex) {
            return "CONTACTS_BACKUP_NOT_SUPPORETD:" + context.getString(R.string.backup_not_supported);
        } finally {
            // Closes the cursor if an exception left it open; on the normal path it was already
            // closed above.
            if (ContactsCursor != null) {
                if (!ContactsCursor.isClosed()) {
                    ContactsCursor.close();
                }
            }
        }

    }
    
    /**
     * Removes .zip backups older than boxdate, a time in milliseconds, from each storage target
     * named in backupData[1]. backupData is read by position: 1 target list, 6 Dropbox path, 7 SD
     * card folder, 8 Gmail auth mode, 12 and 13 Gmail folders, 15 Google Drive account. Every
     * failure is swallowed; one in the outer code, such as a too-short array, skips all targets
     * not yet handled.
     */
    protected void deleteOldBackups(String[] backupData, long boxdate){
    	
    	try{       	
    		
    		// The list arrives in bracketed, comma-separated form: the first and last characters
    		// are cut, then each name is trimmed. Example: [sdcard, drive] gives sdcard and drive.
    		String storageList = backupData[1].toString().substring(1, backupData[1].toString().length() - 1);
    		ArrayList<String> selectedList  = new ArrayList<String>();
			
			String[] ls = storageList.split(",");
			
			for (String name: ls) {
			      selectedList.add(name.trim());
			}
			
			 try {		
					// With the Wi-Fi-only setting on, every cloud target is dropped and only the
					// SD card can be cleaned; this check doesn't look at the current connection.
					if(AppUtils.getDefaultPrefBoolean(context, "backup_over_wifi_only", false)){
						selectedList.remove("gmail");
						selectedList.remove("dropbox");
						selectedList.remove("drive");
						selectedList.remove("onedrive");
						selectedList.remove("boxbackup");
					}
				} catch (Exception nw) {}
			
			// ---- delete old backup's code for SD card----//
			if(selectedList.contains("sdcard")){
				
				// backupData[7] is the local backup folder; nothing happens if it doesn't exist or
				// isn't a directory.
				File folder = new File(backupData[7]);
				
				if(folder.exists() && folder.isDirectory()){
					
					// Only names ending in .zip are considered, so other files in the folder are
					// never deleted.
					FilenameFilter filter = new FilenameFilter() {
					    @Override
					    public boolean accept(File f, String name) {
					        return name.endsWith(".zip");
					    }
					};
					
					File[] storage = folder.listFiles(filter);
					
					if (storage != null) {
		
						for (File f : storage) {		
							// lastModified is in milliseconds like boxdate; a file modified
							// exactly at the cutoff is kept.
							if (f.isFile() && f.lastModified() < boxdate) {
								f.delete();
							}
						}
					}
				}	
				
			}
		
			// ---- delete old backup's code for Gmail ---- //
			if(selectedList.contains("gmail")){
			
				// Gmail folder
				String select = "Backups";
				
				// The Gmail folder defaults to Backups; auth mode xoauth takes it from
				// backupData[12] and plain from backupData[13]. GmailBackup.deleteOldBackups does
				// the cleanup with the same cutoff.
				if (backupData[8].contentEquals("xoauth")) {
					select = backupData[12];
				}
				
				if (backupData[8].contentEquals("plain")) {
					select = backupData[13];
				}
				
				GmailBackup backup  = new GmailBackup(context);		
				backup.deleteOldBackups(select, boxdate);
					
			}
				
			// ---- delete old backup's code for Dropbox ---- //		
			if(selectedList.contains("dropbox")){
							
				   // backupData[6] holds the Dropbox path; it is turned into a relative folder
				   // path before use.
				   String dropboxpath = backupData[6];
				   Date boxdate1 = new Date(boxdate);

				   SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
				                            "EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
				   
				   // The client comes from CloudAppBackup.createDropboxSession; if that is null
				   // the call chain below throws and the whole Dropbox step is skipped.
				   com.dropbox.core.e.a_2 dropboxClient = CloudAppBackup.createDropboxSession(context);
				   
				   try {
						// An empty path becomes /, otherwise a fixed app-folder prefix is
						// stripped. A trailing slash is then added if missing, and a lone /
						// becomes the empty string. Example: an empty path ends as the empty
						// string, /Backups ends as /Backups/.
						if (dropboxpath.contentEquals("")) {
							dropboxpath = "/";
						} else {
							dropboxpath = dropboxpath.replaceFirst("/Apps/Easy Android Backup", "");
						}
						
						if (!dropboxpath.substring(dropboxpath.length() - 1).contentEquals("/")) {
							dropboxpath = dropboxpath+"/";
						}
						
						if (dropboxpath.contentEquals("/")) {
							dropboxpath = "";
						}
					} catch (Exception e1) {}
				   
				   try{
					   
					   u versionResult = dropboxClient
				               .a()
				               .d(dropboxpath)
				               .b(false)
				               .a(Boolean.valueOf(false))
				               .a();
				      	    
					   // Each entry is handled in its own try, so one failing entry doesn't stop
					   // the rest.
					   List<y> results = versionResult.a();
				      
					   if(versionResult != null && !results.isEmpty()){	      

					      for(y filesys1 : results){	
					    	  try{
					    		  // Only entries whose a() text ends in .zip are looked at. Their
					    		  // c() date is compared with the cutoff, and a date on or before
					    		  // it, unlike the strictly earlier test used for the other
					    		  // targets, leads to the call with the entry's b() value.
					    		  if(filesys1.a().endsWith(".zip")){
					    			    // check file date
	    							   l dropDate = (l) dropboxClient.a().b(filesys1.b()).a();	
	    					    		   Date cuDate = dropDate.c();
	    						    
	    							   if(cuDate.compareTo(boxdate1) <= 0){
	    						    		   
	    								 dropboxClient.a().a(filesys1.b());
	    							   } 
					    		  } 
					    		   
					    	  }catch(Exception e){}
					      } 
					   }
					  
				   } catch(Exception e){}
						
			}
			
			// ---- delete old backup's code for Google Drive ---- //
			if (selectedList.contains("drive")) {

				// Google Drive is cleaned only when a network is available; the account name from
				// backupData[15] builds the credential for the Drive service.
				if (AppUtils.isNetworkAvailable(context)) {

					try {

						GoogleDriveHelper helper = new GoogleDriveHelper();

						String accountName = backupData[15];

						// Create a new authorized API client
						Drive service = helper.createDrive(helper.getCredential(context, accountName));

						String folderId = AppUtils.getDefaultPrefString(context, "drive_folder_id", null);

						// Drive query syntax: files whose parent is the saved folder, with the zip
						// MIME type and not in the trash; it is used only when the folder id
						// preference is set.
						String Keyparent = "'" + folderId + "' in parents and mimeType='application/zip' and trashed=false";

						if (folderId != null) {

							for (com.google.api.services.drive.model.File file: helper.listFiles(service, Keyparent)) {
								
								// The name is checked again for .zip. Files created strictly
								// before the cutoff are deleted one request at a time, and the
								// first failing request ends the Drive step.
								if(file.getName().endsWith(".zip")){
									if (file.getCreatedTime().a() < boxdate) {				
										service.files().delete(file.getId()).execute();
									}
								} 
																				
							}

						}
					} catch (Exception e) {
					}
				}

			}
			
			// ---- delete old backup's code for Onedrive ---- //
			if (selectedList.contains("onedrive")) {
				
				// OneDrive cleanup also needs a network; the rest happens in the callbacks passed
				// to the client.
				if (AppUtils.isNetworkAvailable(context)) {

					o client = new o(context, "YOUR_ONEDRIVE_CLIENT_ID");

					client.a(Arrays.asList(AppState.ONEDRIVE_SCOPES), new q() {

							@Override
							public void a(z status, s session, Object userData) {
								// Work continues only when the status is z.CONNECTED; any other
								// status does nothing.
								if (status == z.CONNECTED) {

									r _ClientConnection = new r(session);
									// Without a saved OneDrive folder id nothing is requested.
									String folderId = AppUtils.getDefaultPrefString(context, "onedrive_folder_id", null);

									if (_ClientConnection != null) {
										if (folderId != null) {

											_ClientConnection.b(folderId + "/files",
												new com.f.a.y() {

												@Override
												public void a(w response) {
													try {

														// The response's JSON holds the folder's items in a
														// data array; items whose name ends in .zip are
														// candidates.
														JSONArray data = response.a().getJSONArray("data");

														for (int i = 0; i < data.length(); ++i) {

															JSONObject info = (JSONObject) data.get(i);

															if(info.optString("name").endsWith(".zip")){

																// created_time is parsed with a pattern ending in a
																// numeric zone offset such as +0000; a value it
																// can't parse throws and ends the loop for the
																// remaining items.
																SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
																Date date = sdf.parse(info.optString("created_time"));
																
																// Items created strictly before the cutoff are
																// passed by id to the connection's a method with a
																// null callback.
																if (date.getTime() < boxdate){
																	
																	_ClientConnection.a(info.optString("id"), null);
																}
															}

														}

													} catch (Exception e) {}
												}

												// Errors reported through this callback are ignored.
												@Override
												public void a(x e, w response) {}
											});
										}
									}
								}
							}

							// Failures reported for the sign-in request are ignored, so nothing is
							// deleted from OneDrive in that case.
							@Override
							public void a(p e, Object arg1) {}
						});
				}
			}

		}catch(Exception ex){}
    }

}
