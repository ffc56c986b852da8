/*
 * Shows one kind of backup stored in the app's private data directory as a paged table, and lets
 * the user re-sort, send or restore it. onCreate reads the "choices" extra and starts one loader
 * task. Each loader resets the shared row lists on the UI thread, reads its file line by line in
 * the background, builds a header row and one TableRow per entry inside the current page window,
 * and then attaches them to the TableLayout with Next, Previous and Total controls. Paging changes
 * the shared window fields and starts a fresh loader for the same file. Sorting runs ExportTask,
 * which writes a sorted copy of the backup and reloads the view from it; the sort flags it relies
 * on also choose the file used by later paging and by the send action.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.backuprestore.RestoreActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * NewApi lint is suppressed for the whole class because every call to View.setBackground, which
 * only exists from API 16, sits behind a Build.VERSION.SDK_INT > 15 check that falls back to
 * setBackgroundDrawable with the same drawable.
 */
@SuppressLint("NewApi")
public class ViewActivity extends Activity {
    /**
     * Table that receives all rows. Each loader's onPreExecute looks it up again by id, and the
     * paging and sorting handlers clear it with removeAllViews before a new loader fills it.
     */
    private TableLayout tableLayout;

    /**
     * Scratch list of the cells for the row being built. Loaders add a row's TextViews here, move
     * them into a TableRow, then clear the list so the next row starts empty; it is replaced by a
     * new list in every onPreExecute.
     */
    private ArrayList<TextView> cellViews;

    /**
     * Rows built by the running loader for the current page only. onPreExecute replaces it with a
     * new list, and showResults adds its rows to tableLayout after the header, in file order.
     */
    private ArrayList<TableRow> tableRows;

    /**
     * Bold column-title row, built from the first line of a CSV file, during the first vCard, or
     * on the first MMS file; showResults adds it before the data rows.
     */
    private TableRow headerRow;

    /**
     * Backup kind taken from the "choices" extra, such as "sms", "callog", "calendar" or
     * "contact". It picks the loader in onCreate, the entries offered by showOptions, the branch
     * taken in applySort and the kind passed to the exporter.
     */
    private String choice;

    /**
     * Exclusive lower bound of the 100-entry page window used by every loader except the MMS one:
     * an entry numbered n gets a row only when pageStart < n <= pageEnd, so the first window
     * 0..100 shows entries 1 to 100.
     */
    private int pageStart = 0;

    /**
     * Inclusive upper bound of that window. Next and Previous move both bounds by 100 together, so
     * the window always stays exactly 100 entries wide.
     */
    private int pageEnd = 100;

    /**
     * Number of MMS files walked so far by MmsLoadTask. It is reset to 0 in that task's
     * onPreExecute and ends as the number of files in the folder unless the load is cancelled.
     */
    private int messageCount;

    /**
     * Entry counter shared by the CSV, vCard, calendar, bookmark and dictionary loaders. Its start
     * value differs per loader (-1, 0 or 1) so that the first entry after any header gets number
     * 1. When a load ends it holds the total used for the Total label and for deciding whether
     * Next is shown; for contacts it is one above the contact count.
     */
    private int rowCount;

    /**
     * Exclusive lower bound of the MMS page window: message n gets a row only when rangeStart < n
     * <= rangeEnd.
     */
    private int rangeStart = 0;

    /**
     * Inclusive upper bound of the MMS window. It starts at 7 so the first page shows messages 1
     * to 7, and it moves in steps of MmsLoadTask.pageSize together with rangeStart.
     */
    private int rangeEnd = 7;

    /**
     * Writer for the sorted file that ExportTask is producing. Each export branch opens it on a
     * new FileOutputStream, writes the header and all entries, and closes it before the view is
     * reloaded.
     */
    private OutputStreamWriter writer;

    /**
     * Set by applySort when SMS is sorted by date ascending, and cleared when the descending order
     * is chosen. While set, SMS paging and reloading read SmsSortedAsc.csv and the send action
     * picks that file.
     */
    private boolean smsAscending;

    /**
     * Descending counterpart of smsAscending, selecting SmsSortedDesc.csv; applySort never leaves
     * both SMS flags set at once.
     */
    private boolean smsDescending;

    /**
     * Call log ascending flag, selecting CallogSortedAsc.csv for paging, reloading after an export
     * and sending.
     */
    private boolean callLogAscending;

    /**
     * Call log descending flag, selecting CallogSortedDesc.csv; it is cleared whenever the
     * ascending order is chosen.
     */
    private boolean callLogDescending;

    /**
     * Calendar ascending flag, selecting CalendarSortedAsc.csv for paging, reloading and sending.
     */
    private boolean calendarAscending;

    /**
     * Calendar descending flag, selecting CalendarSortedDesc.csv; applySort clears the ascending
     * flag when setting it.
     */
    private boolean calendarDescending;

    /**
     * Set once the user sorts contacts by name. From then on contact paging and sending use
     * ContactSorted.vcf and ExportTask picks the ascending comparator; nothing in this class ever
     * clears it.
     */
    private boolean contactsSorted;

    /**
     * Pattern passed to DateFormat.format for calendar start and end times, read from the
     * "list_date_preference" setting in onCreate with a year-month-day and 24-hour time default.
     */
    private String dateFormat;

    /**
     * Sets the layout, then uses the "choices" extra to set the title icon and text and to start
     * the matching loader task, and finally shows the ad view when the "ads" setting allows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.table_backup_view);

        // Asks the application object for its app tracker; any failure, including a
        // ClassCastException from a different Application class, is ignored so the table still
        // opens.
        try {
            AppEasyBackup application = (AppEasyBackup) getApplication();
            application.getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
        } catch (Exception e) {
        }

        // Without extras no title is set and no loader starts, leaving the table empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Title views are looked up once and null-checked in every branch, so a layout without
            // them only loses the title.
            ImageView titleIcon = (ImageView) findViewById(R.id.tabletitleicon);

            TextView titleText = (TextView) findViewById(R.id.tabletitletext);

            // choice must not be null here, since every branch below calls contentEquals on it.
            choice = extras.getString("choices");

            // Read before any loader starts, because CalendarLoadTask formats event start and end
            // times with this pattern on its worker thread.
            dateFormat = AppUtils.getDefaultPrefString(ViewActivity.this,
                    "list_date_preference", "yyyy-MM-dd kk:mm:ss");

            // The checks are separate ifs, but at most one can match because choice holds a single
            // value; each sets the title and starts one loader, passing a file name to the loaders
            // that take one.
            if (choice.contentEquals("sms")) {
                if (titleIcon != null) {
                    titleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.sms));
                }

                if (titleText != null) {
                    titleText.setText(getString(R.string.sms));
                }

                // Starts with the unsorted SMS backup; sorted copies are only read after a sort
                // has been applied from the options popup.
                new SmsLoadTask().execute("SmsBackup.csv");
            }

            if (choice.contentEquals("mms")) {

                if (titleIcon != null) {
                    titleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.mms));
                }

                if (titleText != null) {
                    titleText.setText(getString(R.string.mms));
                }
                // MmsLoadTask ignores its arguments and walks the mms folder instead, so nothing
                // is passed; its window starts at messages 1 to 7.
                new MmsLoadTask().execute();
            }

            if (choice.contentEquals("callog")) {

                if (titleIcon != null) {
                    titleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.callog));
                }

                if (titleText != null) {
                    titleText.setText(getString(R.string.callog));
                }
                // The unsorted call log file is CallLogBackup.csv, while ExportTask writes its
                // sorted copies under the Callog prefix.
                new CallLogLoadTask().execute("CallLogBackup.csv");
            }

            if (choice.contentEquals("calendar")) {

                if (titleIcon != null) {
                    titleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.calendar));
                }

                if (titleText != null) {
                    titleText.setText(getString(R.string.calendar));
                }
                // The unsorted calendar backup is Calendar.csv; ExportTask writes sorted copies
                // next to it as CalendarSortedAsc.csv and CalendarSortedDesc.csv.
                new CalendarLoadTask().execute("Calendar.csv");
            }

            if (choice.contentEquals("bookmarks")) {

                if (titleIcon != null) {

                    titleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.bookmarks));
                }

                if (titleText != null) {

                    titleText.setText(getString(R.string.bookmarks));
                }
                // Bookmarks are always read from the fixed file Bookmarks.csv, so no name is
                // passed.
                new BookmarksLoadTask().execute();
            }

            if (choice.contentEquals("dictionary")) {

                if (titleIcon != null) {

                    titleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.dictionary));
                }

                if (titleText != null) {

                    titleText.setText(getString(R.string.dictionary));
                }
                // The dictionary is always read from the fixed file Dictionary.csv, so no name is
                // passed.
                new DictionaryLoadTask().execute();
            }

            if (choice.contentEquals("contact")) {

                if (titleIcon != null) {

                    titleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.contact));
                }

                if (titleText != null) {

                    titleText.setText(getString(R.string.contact));
                }
                // Contacts are read from a vCard file; ContactLoadTask collects each BEGIN:VCARD
                // to END:VCARD block into one row.
                new ContactLoadTask().execute("ContactBackup.vcf");
            }

            if (choice.contentEquals("folders")) {

                if (titleIcon != null) {

                    titleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.directory_icon));
                }

                if (titleText != null) {

                    titleText.setText(getString(R.string.folders));
                }
                new ContactLoadTask().execute("ContactBackup.vcf");
            }

        }

        // Any failure while setting up the ad view, such as a layout that lacks it, is swallowed
        // so the table still works.
        try {
            final AdLayout adView = (AdLayout) findViewById(R.id.adview_bottom_3);

            // Ads are shown unless the "ads" setting is false, with true as the default. The
            // listener only reacts to a failed load, setting the view to GONE so it takes no space
            // in the layout.
            if (AppUtils.getDefaultPrefBoolean(ViewActivity.this, "ads", true)) {
                adView.setVisibility(View.VISIBLE);
                adView.setListener(new AdListener() {

                    @Override
                    public void onAdLoaded(Ad arg0, AdProperties arg1) {
                    }

                    @Override
                    public void onAdFailedToLoad(Ad arg0, AdError arg1) {
                        try {
                            adView.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onAdExpanded(Ad arg0) {
                    }

                    @Override
                    public void onAdCollapsed(Ad arg0) {
                    }

                    @Override
                    public void onAdDismissed(Ad arg0) {
                    }

                });
                adView.e();

            }
        } catch (Exception e) {
        }

    }

    /**
     * Passes the tapped view to showOptions, which uses it as the anchor for the popup.
     */
    public void OnClickShowOps(View v) {
        showOptions(v);
    }

    // BACK BUTTON LISTENER

    public void goBack(View v) {

        // Closes the view with a slide and fade animation; overridePendingTransition is called
        // right after finish so the pair applies to this exit.
        finish();

        overridePendingTransition(R.anim.tr_from_left_to_right_2,
                R.anim.fade_out_500);

    }

    /**
     * Opens value with whatever app handles ACTION_VIEW for it, for example a browser for a
     * bookmark URL.
     */
    private void openUri(String value) {

        try {

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(value));

            // NO_HISTORY keeps the opened activity off the back stack once the user leaves it, and
            // CLEAR_WHEN_TASK_RESET drops it when the task is reset from the launcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // A missing handler app or an unparsable value throws here; the exception is
            // swallowed, so the tap simply does nothing.
            startActivity(intent);

        } catch (Exception e) {
        }

    }

    /**
     * Shows a list dialog of actions for a phone number or e-mail address. The item positions must
     * match the switch below: for phone numbers item 0 dials and item 1 opens a message composer;
     * for e-mail the callers pass a single item, so position 0 opens an e-mail chooser and case 1
     * is not reached.
     */
    private void showContactChooser(String[] items, final String value,
                                    final boolean isEmail) {

        // The dialog uses the app icon and the app name as its title.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_launcher);

        builder.setTitle(R.string.app_name);

        // which is the tapped position in items, so reordering the labels at any call site changes
        // which action runs.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:

                        if (isEmail) {
                            try {
                                // Puts value in EXTRA_EMAIL as the only recipient; the
                                // message/rfc822 type narrows the chooser to apps that send
                                // e-mail.
                                Intent emailIntent = new Intent(
                                        Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                        new String[]{value});
                                emailIntent.setType("message/rfc822");
                                startActivity(Intent.createChooser(emailIntent,
                                        "Email"));
                            } catch (Exception e) {
                            }

                        } else {
                            try {

                                // ACTION_DIAL only fills the number into the dialer, so no call
                                // permission is needed and the user still starts the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL,
                                        Uri.parse("tel:" + value));
                                startActivity(intent);

                            } catch (Exception e) {
                            }

                        }

                        break;
                    case 1:

                        try {
                            Intent smsIntent = new Intent(
                                    Intent.ACTION_SENDTO);
                            smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            // The sms: URI carries value as the recipient, so the composer opens
                            // already addressed.
                            smsIntent.setData(Uri.parse("sms:" + value));
                            startActivity(smsIntent);

                        } catch (Exception e) {
                        }

                        break;

                    default:
                        break;
                }
            }
        });

        // Cancel closes the list without acting.
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    // Call Task

    protected class CallLogLoadTask extends
            AsyncTask<String, Integer, String[]> {
        /**
         * Progress dialog created in onPreExecute and dismissed in showResults; its Cancel button
         * only sets cancelled, and the worker stops at the next line it reads.
         */
        ProgressDialog progressDialog;

        /**
         * Cells of the line being processed: first the header cells, then each data line's cells
         * overwrite them.
         */
        String[] columns = null;

        /**
         * Positions of the named header cells, looked up once on the header line and used to pick
         * cells from every data line of the file.
         */
        int dateColumn;

        int durationColumn;

        int typeColumn;

        int numberColumn;

        int nameColumn;

        String currentLine = "";

        /**
         * Written on the UI thread by the dialog's Cancel button and read before each line in
         * loadCallLog.
         */
        boolean cancelled = false;

        /**
         * Runs on the worker thread and returns args unchanged on success, or null when the file
         * is missing, unreadable or lacks the call log header.
         */
        @Override
        protected String[] doInBackground(String... args) {

            return loadCallLog(args);

        }

        @Override
        protected void onPostExecute(final String[] result) {

            // onPostExecute already runs on the UI thread, so the runOnUiThread call in
            // showResults executes its block immediately.
            showResults(result);

        }

        /**
         * Attaches the header, the page's rows and a navigation row to the table. Rows appear only
         * when the load succeeded and at least one data line was counted; a null result shows the
         * can't-process toast instead.
         */
        protected void showResults(final String[] result) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        // The dialog may already be gone after a Cancel tap; dismissing again, or
                        // any error from it, is ignored.
                        if (progressDialog != null) {

                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                    }

                    // rowCount here is the number of data lines in the whole file, because the
                    // header line was counted as 0.
                    if (result != null && rowCount >= 1) {
                        tableLayout.addView(headerRow);

                        // The rows were built during loading and are attached here in file order,
                        // right after the header.
                        for (TableRow row : tableRows) {
                            tableLayout.addView(row);
                        }

                        // Navigation row under the table: an empty first cell, then Next and
                        // Previous when they apply, then the Total label.
                        final TableRow rowNav = new TableRow(ViewActivity.this);

                        // The empty transparent cell fills the row-number column, so the buttons
                        // start in the second column.
                        final TextView cell = new TextView(ViewActivity.this);

                        cell.setBackgroundColor(Color.TRANSPARENT);

                        cell.setPadding(10, 8, 10, 10);

                        rowNav.addView(cell);

                        // Next appears only when entries remain beyond this page. With 250
                        // entries: at pageStart 0, 250 - 0 > 100 shows it; at 100, 150 > 100 still
                        // shows it; at 200 only 50 remain, so it is hidden.
                        if (rowCount > 100 && rowCount - pageStart > 100) {

                            final Button next = new Button(ViewActivity.this);

                            next.setText(getString(R.string.next));

                            next.setPadding(10, 8, 10, 10);

                            next.setGravity(Gravity.CENTER);

                            next.setTypeface(null, Typeface.BOLD);

                            next.setTextColor(Color.parseColor("#33B6E6"));

                            // setBackground exists only from API 16; older releases set the same
                            // drawable through the deprecated setBackgroundDrawable.
                            if (Build.VERSION.SDK_INT > 15) {
                                next.setBackground(getResources().getDrawable(
                                        R.drawable.tablebutton2));
                            } else {
                                next.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            // Moves the window forward by one page and reloads; the new task
                            // rereads the whole file, counting every line again but building rows
                            // only for the new window.
                            next.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    pageStart = pageStart + 100;

                                    pageEnd = pageEnd + 100;

                                    // removeAllViews also drops the header and navigation rows;
                                    // the new task builds and adds them again.
                                    tableLayout.removeAllViews();

                                    // The reload reads the file that is on screen: a sorted copy
                                    // when a call log sort flag is set, else CallLogBackup.csv.
                                    // applySort never sets both flags, so exactly one of the three
                                    // tasks starts.
                                    if (callLogAscending)
                                        new CallLogLoadTask()
                                                .execute("CallogSortedAsc.csv");
                                    if (callLogDescending)
                                        new CallLogLoadTask()
                                                .execute("CallogSortedDesc.csv");

                                    if (!callLogAscending && !callLogDescending)
                                        new CallLogLoadTask()
                                                .execute("CallLogBackup.csv");

                                }
                            });

                            rowNav.addView(next);

                        }

                        // Previous appears on every page after the first; at pageStart 100 it goes
                        // back to the window 0..100.
                        if (rowCount > 100 && pageStart > 0) {

                            final Button previous = new Button(ViewActivity.this);

                            previous.setText(getString(R.string.previous));

                            previous.setPadding(10, 8, 10, 10);

                            previous.setGravity(Gravity.CENTER);

                            previous.setTypeface(null, Typeface.BOLD);

                            previous.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                previous.setBackground(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            } else {
                                previous.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            previous
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            // Moving both bounds back by 100 keeps the window
                                            // width, and since Previous only exists when pageStart
                                            // > 0 the lower bound stays at 0 or above.
                                            pageStart = pageStart - 100;

                                            pageEnd = pageEnd - 100;

                                            tableLayout.removeAllViews();

                                            if (callLogAscending)
                                                new CallLogLoadTask()
                                                        .execute("CallogSortedAsc.csv");
                                            if (callLogDescending)
                                                new CallLogLoadTask()
                                                        .execute("CallogSortedDesc.csv");
                                            if (!callLogAscending
                                                    && !callLogDescending)
                                                new CallLogLoadTask()
                                                        .execute("CallLogBackup.csv");

                                        }
                                    });

                            rowNav.addView(previous);

                        }

                        // TOTAL

                        Button view = new Button(ViewActivity.this);

                        // The total counts data lines in the whole file, not the rows on this
                        // page; after a cancel it counts only the lines read before stopping.
                        view.setText(getString(R.string.total) + " " + rowCount);

                        view.setPadding(10, 8, 10, 10);

                        view.setGravity(Gravity.CENTER);

                        view.setTextColor(Color.parseColor("#E1EDF8"));

                        if (Build.VERSION.SDK_INT > 15) {
                            view.setBackground(getResources().getDrawable(
                                    R.drawable.tablerow));
                        } else {

                            view.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.tablerow));
                        }

                        rowNav.addView(view);

                        tableLayout.addView(rowNav);
                    } else {

                        // A successful load with a header and no data lines leaves the table empty
                        // and shows no toast.
                        if (result == null) {

                            AppUtils.showToast(ViewActivity.this,
                                    getString(R.string.cant_process_file),
                                    Gravity.BOTTOM, 40, 0);
                        }

                    }

                }
            });

        }

        /**
         * Resets the shared lists and the counter before the worker starts. This method already
         * runs on the UI thread, so runOnUiThread executes the block at once and the reset is
         * complete before doInBackground reads rowCount.
         */
        @Override
        protected void onPreExecute() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog = new ProgressDialog(ViewActivity.this);

                    // Back presses and outside taps do not close the dialog; only its Cancel
                    // button does, and that also sets cancelled.
                    progressDialog.setCancelable(false);

                    progressDialog.setMessage(getString(R.string.please_wait));

                    // Cancel stops reading at the next line, and the rows already built are still
                    // shown by showResults.
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();

                                    cancelled = true;
                                }
                            });

                    progressDialog.show();

                    // New lists ensure rows from the previous page or file are not shown again.
                    tableRows = new ArrayList<TableRow>();

                    cellViews = new ArrayList<TextView>();

                    // Looked up on every run so the task fills the table of the current layout.
                    tableLayout = (TableLayout) findViewById(R.id.tablelist);

                    rowCount = -1;

                }
            });
        }

        /**
         * Reads the named file from the private easybackupdirdata directory and builds the rows
         * for the current page. The first line must begin with the Date/Time, Duration, Type and
         * Number headers. Every line is counted, but only lines numbered inside the window are
         * split and turned into six-cell rows. Returns args on success and null when the file is
         * missing, unreadable or has another header.
         */
        protected String[] loadCallLog(String... args) {

            // Sets the worker thread to normal Java priority for the duration of the parse.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            ArrayList<String> row = new ArrayList<String>();

            // args[0] is only a file name; the directory is always the app's private
            // easybackupdirdata folder, which getDir creates when it does not exist.
            String line = args[0];

            String fileName = getDir("easybackupdirdata", Context.MODE_PRIVATE)
                    .toString()
                    + File.separator + line;

            InputStream inputStream = null;

            // Stripe flag, flipped once at the start of every row so consecutive rows alternate
            // between the two backgrounds.
            Boolean oddAlternator = false;

            // Number of header labels, set on the header line; i % columnCount is 0 only for the
            // first cell of a row, which is where the stripe flag flips.
            int columnCount = 0;

            try {

                // A missing file throws FileNotFoundException here, which the outer catch turns
                // into a null result.
                inputStream = new FileInputStream(new File(fileName));

                InputStreamReader inputStreamReader = new InputStreamReader(
                        inputStream);

                BufferedReader reader = new BufferedReader(inputStreamReader);

                // Every line is read even outside the window, because rowCount must reach the
                // file's total for the Total label and the Next check.
                while ((currentLine = reader.readLine()) != null) {

                    // cancelling keeps the rows loaded so far
                    if (cancelled) {
                        break;
                    }

                    // The header line gets 0 and the n-th data line gets n.
                    rowCount++;

                    if (rowCount == 0) {
                        // Splits on commas outside double quotes: the lookahead requires an even
                        // number of quote characters after the comma. For a,"b,c",d the middle
                        // comma has one quote after it and is kept, giving a, "b,c" and d.
                        columns = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                        // The first four headers are checked by exact text and order; any other
                        // layout ends the load with a null result, which showResults reports with
                        // a toast.
                        if (!(columns[0].contentEquals("Date/Time")
                                && columns[1].contentEquals("Duration")
                                && columns[2].contentEquals("Type")
                                && columns[3].contentEquals("Number"))) {
                            args = null;

                            break;
                        }

                        // After the exact header check, the date, duration and number positions
                        // are 0, 1 and 3; the name column is found wherever it sits in the header.
                        dateColumn = Arrays.asList(columns).indexOf("Date/Time");

                        durationColumn = Arrays.asList(columns).indexOf(
                                "Duration");

                        typeColumn = Arrays.asList(columns).indexOf("type");

                        numberColumn = Arrays.asList(columns).indexOf("Number");

                        nameColumn = Arrays.asList(columns).indexOf("Name");

                        // COLUMN NAMES

                        headerRow = new TableRow(ViewActivity.this);

                        // Display labels with an empty first label above the row-number column;
                        // their order must match the order in which the cells of each data row are
                        // added.
                        final String columnLabels[] = {"",
                                getString(R.string.date_time),
                                getString(R.string.duration),
                                getString(R.string.type),
                                getString(R.string.number),
                                getString(R.string.name)};

                        for (String item : columnLabels) {

                            TextView columnNamesView = new TextView(
                                    ViewActivity.this);

                            columnNamesView.setText(item);

                            columnNamesView.setTypeface(null, Typeface.BOLD);

                            columnNamesView.setTextColor(Color
                                    .parseColor("#E1EDF8"));

                            columnNamesView.setTextSize(17);

                            columnNamesView.setPadding(10, 8, 10, 10);

                            if (Build.VERSION.SDK_INT > 15) {
                                columnNamesView
                                        .setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            } else {

                                columnNamesView
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            }

                            cellViews.add(columnNamesView);
                        }

                        for (TextView dataCell : cellViews) {
                            headerRow.addView(dataCell);
                        }

                        // The same scratch list is reused for every data row, so it must be
                        // emptied once the header cells are inside headerRow.
                        cellViews.clear();

                        // Six labels give columnCount 6, matching the six cells built for each
                        // call.
                        columnCount = columnLabels.length;
                    }

                    if (pageStart >= rowCount || rowCount > pageEnd)
                        continue;

                    try {
                        // The same quote-aware split as the header, so a quoted value containing
                        // commas stays in one cell.
                        columns = currentLine
                                .split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                        // The first cell is the entry's number in the file, not its position on
                        // the page.
                        row.add(String.valueOf(rowCount));

                        // A date wrapped in double quotes loses them, so "x" shows as x; an empty
                        // date cell makes charAt throw and the line is skipped.
                        if (columns[dateColumn].charAt(0) == '"'
                                && columns[dateColumn].charAt(columns[dateColumn]
                                .length() - 1) == '"') {

                            columns[dateColumn] = columns[dateColumn].substring(1,
                                    columns[dateColumn].length() - 1);

                        }

                        row.add(columns[dateColumn]);

                        row.add(columns[durationColumn]);

                        // The numeric call type is shown as a word through callType.
                        row.add(callType(columns[typeColumn]));

                        row.add(columns[numberColumn]);

                        row.add(columns[nameColumn]);

                        // One TableRow per call, holding the six cells in label order.
                        final TableRow rowLayout = new TableRow(ViewActivity.this);

                        // row holds the number, date, duration, type word, phone number and name
                        // at indexes 0 to 5.
                        for (int i = 0; i < row.size(); i++) {

                            final TextView cellView = new TextView(ViewActivity.this);

                            cellView.setText(row.get(i));

                            cellView.setPadding(10, 8, 10, 10);

                            // Cell 4 is the phone number: it keeps its text as a tag and becomes a
                            // tappable, button-styled cell.
                            if (i == 4) {

                                // The tag keeps the value for the click handler, which reads it
                                // back from the view.
                                cellView.setTag(row.get(i));

                                cellView.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            String s = v.getTag().toString();

                                            // Tests the text without its first and last characters
                                            // for a digit, and the whole text for no '@'. For
                                            // 12345 the inner part 234 has digits, so the call or
                                            // message chooser opens; a value of two characters or
                                            // fewer has no inner digit or throws, and the tap does
                                            // nothing.
                                            if (s.substring(1, s.length() - 1)
                                                    .matches(".*\\d.*")
                                                    && s.indexOf('@') == -1) {
                                                // getString(R.string.call, s) puts the number into
                                                // the label's format text, so the first item names
                                                // the number being called.
                                                showContactChooser(
                                                        new String[]{
                                                                getString(
                                                                        R.string.call,
                                                                        s),
                                                                getString(R.string.send_new_message)},
                                                        s, false);
                                            }

                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                // Number cells use the button drawables, picking one of two by the
                                // same stripe flag as the rest of their row, so the stripes stay
                                // aligned.
                                if (oddAlternator) {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablebutton));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablebutton));
                                    }

                                } else {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablebutton2));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablebutton2));
                                    }

                                }
                                // Blue text marks the tappable number cell; plain cells use
                                // near-white text.
                                cellView.setTextColor(Color.parseColor("#33B6E6"));
                            } else {
                                // Only at cell 0 is i % columnCount zero, so the flag flips once
                                // per row.
                                if (i % columnCount == 0) {
                                    oddAlternator = !oddAlternator;
                                }

                                if (oddAlternator) {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(R.drawable.tablerow));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablerow));
                                    }

                                } else {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(R.drawable.tablerow2));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablerow2));
                                    }

                                }

                                cellView.setTextColor(Color.parseColor("#F8F8F8"));

                            }

                            cellViews.add(cellView);

                        }
                        for (TextView dataCell : cellViews) {
                            rowLayout.addView(dataCell);
                        }

                        // The finished row is kept in tableRows until showResults adds all rows to
                        // the table after the file has been read.
                        tableRows.add(rowLayout);

                        cellViews.clear();

                        // Both scratch lists are emptied so the next call starts with no cells.
                        row.clear();
                    } catch (Exception e) {
                        // lines that cannot be parsed are skipped
                    }

                }

            } catch (Exception e) {

                // A missing file or a read error makes the result null, which showResults turns
                // into the can't-process toast.
                args = null;
            }

            finally {
                // If opening failed inputStream is still null; the catch absorbs the error from
                // close, so the null result is still returned.
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            // Only whether the returned array is null matters to showResults.
            return args;

        }

    }

    // End of Call Task

    // SMS Task

    protected class SmsLoadTask extends
            AsyncTask<String, Integer, String[]> {
        /**
         * Progress dialog for the SMS load; its Cancel button sets cancelled and the loop stops at
         * the next line.
         */
        ProgressDialog progressDialog;

        String[] columns = null;

        /**
         * Header positions of the SMS fields, found by name on the header line and used to pick
         * cells from each data line.
         */
        int dateColumn;

        int numberColumn;

        int nameColumn;

        int typeColumn;

        int messageColumn;

        String currentLine = "";

        boolean cancelled = false;

        /**
         * Number of line breaks inserted into the current message; every cell of its row gets at
         * least lineCount + 1 lines so all cells are sized for the wrapped text.
         */
        int lineCount;

        @Override
        protected String[] doInBackground(String... args) {

            // Returns args on success and null when the file is missing, unreadable or lacks the
            // SMS header.
            return loadSms(args);
        }

        @Override
        protected void onPostExecute(String[] result) {

            showResults(result);
        }

        /**
         * Same layout as the call log view: header, page rows, then Next, Previous and the Total.
         * A null result shows the can't-process toast, while a header-only file shows nothing.
         */
        protected void showResults(final String[] result) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (progressDialog != null) {

                            progressDialog.dismiss();

                        }

                    } catch (Exception e) {
                    }

                    if (result != null && rowCount >= 1) {
                        tableLayout.addView(headerRow);

                        for (TableRow row : tableRows) {
                            tableLayout.addView(row);
                        }

                        final TableRow rowNav = new TableRow(ViewActivity.this);

                        // The leading empty cell places the buttons after the row-number column.
                        final TextView cell = new TextView(ViewActivity.this);

                        cell.setPadding(10, 8, 10, 10);

                        rowNav.addView(cell);

                        // Next needs more than 100 messages past pageStart: with 150 messages the
                        // first page shows it, and the second page (pageStart 100, 50 left) does
                        // not.
                        if (rowCount > 100 && rowCount - pageStart > 100) {

                            final Button next = new Button(ViewActivity.this);

                            next.setText(getString(R.string.next));

                            next.setPadding(10, 8, 10, 10);

                            next.setGravity(Gravity.CENTER);

                            next.setTypeface(null, Typeface.BOLD);

                            next.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                next.setBackground(getResources().getDrawable(
                                        R.drawable.tablebutton2));
                            } else {
                                next.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            next.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    pageStart = pageStart + 100;

                                    pageEnd = pageEnd + 100;

                                    tableLayout.removeAllViews();

                                    // Reloads the file that is on screen: the sorted copy for an
                                    // active SMS sort, otherwise SmsBackup.csv; exactly one of the
                                    // three branches runs.
                                    if (smsAscending)
                                        new SmsLoadTask()
                                                .execute("SmsSortedAsc.csv");
                                    if (smsDescending)
                                        new SmsLoadTask()
                                                .execute("SmsSortedDesc.csv");

                                    if (!smsAscending && !smsDescending)
                                        new SmsLoadTask().execute("SmsBackup.csv");

                                }
                            });

                            rowNav.addView(next);

                        }

                        // Previous exists on every page after the first and moves the window back
                        // by 100.
                        if (rowCount > 100 && pageStart > 0) {

                            final Button previous = new Button(ViewActivity.this);

                            previous.setText(getString(R.string.previous));

                            previous.setPadding(10, 8, 10, 10);

                            previous.setGravity(Gravity.CENTER);

                            previous.setTypeface(null, Typeface.BOLD);

                            previous.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                previous.setBackground(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            } else {
                                previous.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            previous
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            pageStart = pageStart - 100;

                                            pageEnd = pageEnd - 100;

                                            tableLayout.removeAllViews();

                                            if (smsAscending)
                                                new SmsLoadTask()
                                                        .execute("SmsSortedAsc.csv");
                                            if (smsDescending)
                                                new SmsLoadTask()
                                                        .execute("SmsSortedDesc.csv");
                                            if (!smsAscending && !smsDescending)
                                                new SmsLoadTask()
                                                        .execute("SmsBackup.csv");

                                        }
                                    });

                            rowNav.addView(previous);

                        }

                        // TOTAL

                        Button view = new Button(ViewActivity.this);

                        // rowCount is the number of messages in the file, counted across all
                        // pages.
                        view.setText(getString(R.string.total) + " " + rowCount);

                        view.setPadding(10, 8, 10, 10);

                        view.setGravity(Gravity.CENTER);

                        view.setTextColor(Color.parseColor("#E1EDF8"));

                        if (Build.VERSION.SDK_INT > 15) {
                            view.setBackground(getResources().getDrawable(
                                    R.drawable.tablerow));
                        } else {

                            view.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.tablerow));
                        }

                        rowNav.addView(view);

                        tableLayout.addView(rowNav);
                    } else {
                        if (result == null) {
                            AppUtils.showToast(ViewActivity.this,
                                    getString(R.string.cant_process_file),
                                    Gravity.BOTTOM, 40, 0);
                        }
                    }

                }
            });

        }

        /**
         * Resets rows, cells and the counter before loadSms runs; runOnUiThread executes at once
         * because onPreExecute is already on the UI thread.
         */
        @Override
        protected void onPreExecute() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog = new ProgressDialog(ViewActivity.this);

                    progressDialog.setCancelable(false);

                    progressDialog.setMessage(getString(R.string.please_wait));

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();

                                    cancelled = true;

                                }
                            });

                    progressDialog.show();

                    tableRows = new ArrayList<TableRow>();

                    cellViews = new ArrayList<TextView>();

                    tableLayout = (TableLayout) findViewById(R.id.tablelist);

                    rowCount = -1;

                }
            });
        }

        /**
         * Parses an SMS CSV whose header starts with Date/Time, Number, Name and Type, then builds
         * six cells for each message in the window: number, date, phone number, name, type word
         * and the wrapped message. Returns null for a missing file or a different header.
         */
        protected String[] loadSms(String... args) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            ArrayList<String> row = new ArrayList<String>();

            String line = args[0];

            String fileName = getDir("easybackupdirdata", Context.MODE_PRIVATE)
                    .toString()
                    + File.separator + line;

            InputStream inputStream = null;

            Boolean oddAlternator = false;

            int columnCount = 0;

            try {

                // A missing SmsBackup.csv or sorted copy throws here and yields a null result.
                inputStream = new FileInputStream(new File(fileName));

                InputStreamReader inputStreamReader = new InputStreamReader(
                        inputStream);

                BufferedReader reader = new BufferedReader(inputStreamReader);

                while ((currentLine = reader.readLine()) != null) {

                    // cancelling keeps the rows loaded so far
                    if (cancelled) {
                        break;
                    }

                    rowCount++;

                    if (rowCount == 0) {
                        // Quote-aware split: commas inside double quotes do not separate cells, so
                        // a quoted message containing commas stays whole.
                        columns = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                        // Only the first four header names and their order are checked; the
                        // message column is looked up separately by name.
                        if (!(columns[0].contentEquals("Date/Time")
                                && columns[1].contentEquals("Number")
                                && columns[2].contentEquals("Name")
                                && columns[3].contentEquals("Type"))) {
                            args = null;

                            break;
                        }

                        // After the exact header check, the date, number and name positions are 0,
                        // 1 and 2; the message column is found wherever it sits.
                        dateColumn = Arrays.asList(columns).indexOf("Date/Time");

                        numberColumn = Arrays.asList(columns).indexOf("Number");

                        nameColumn = Arrays.asList(columns).indexOf("Name");

                        typeColumn = Arrays.asList(columns).indexOf("type");

                        messageColumn = Arrays.asList(columns).indexOf("Message");

                        // COLUMN NAMES

                        headerRow = new TableRow(ViewActivity.this);

                        // Labels follow the cell order built below: number, date, phone number,
                        // name, type and message.
                        final String columnLabels[] = {"",
                                getString(R.string.date_time),
                                getString(R.string.number),
                                getString(R.string.name),
                                getString(R.string.type),
                                getString(R.string.message)};

                        for (String item : columnLabels) {

                            TextView columnNamesView = new TextView(
                                    ViewActivity.this);

                            columnNamesView.setText(item);

                            columnNamesView.setTypeface(null, Typeface.BOLD);

                            columnNamesView.setTextColor(Color
                                    .parseColor("#E1EDF8"));

                            columnNamesView.setTextSize(17);

                            columnNamesView.setPadding(10, 8, 10, 10);

                            if (Build.VERSION.SDK_INT > 15) {
                                columnNamesView
                                        .setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            } else {

                                columnNamesView
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            }

                            cellViews.add(columnNamesView);
                        }

                        for (TextView dataCell : cellViews) {
                            headerRow.addView(dataCell);
                        }

                        cellViews.clear();

                        columnCount = columnLabels.length;

                    }

                    // Lines outside the window are only counted; with pageStart 0 and pageEnd 100
                    // the header (0) and messages after 100 are skipped.
                    if (pageStart >= rowCount || rowCount > pageEnd)
                        continue;

                    try {
                        columns = currentLine
                                .split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                        row.add(String.valueOf(rowCount));

                        // A date wrapped in double quotes has them removed before display.
                        if (columns[dateColumn].charAt(0) == '"'
                                && columns[dateColumn].charAt(columns[dateColumn]
                                .length() - 1) == '"') {

                            columns[dateColumn] = columns[dateColumn].substring(1,
                                    columns[dateColumn].length() - 1);

                        }

                        row.add(columns[dateColumn]);

                        row.add(columns[numberColumn]);

                        row.add(columns[nameColumn]);

                        // The numeric type becomes received, draft or sent through messageType.
                        row.add(messageType(columns[typeColumn]));

                        // A quoted message loses only its outer quotes; quotes inside it are left
                        // as they are.
                        if (columns[messageColumn].charAt(0) == '"'
                                && columns[messageColumn].charAt(columns[messageColumn]
                                .length() - 1) == '"') {

                            columns[messageColumn] = columns[messageColumn]
                                    .substring(1, columns[messageColumn].length() - 1);

                        }

                        // Copied into a StringBuilder so spaces can be replaced by line breaks in
                        // place.
                        StringBuilder strBuffer = new StringBuilder(
                                columns[messageColumn]);

                        int strBufferIndex = 0;

                        lineCount = 0;

                        // wrap the message at the first space after every 70 characters
                        while (strBufferIndex >= 0) {
                            // Each pass moves at least 70 characters past the last break. In a
                            // 160-character message whose spaces from index 70 on are at 72 and
                            // 150, the first pass searches from 70 and breaks at 72, the next from
                            // 142 and breaks at 150, the third from 220 finds none, leaving
                            // lineCount 2.
                            strBufferIndex += 70;

                            // indexOf returns -1 when no space remains at or after the index,
                            // which ends the loop; a long run without spaces is never broken.
                            strBufferIndex = strBuffer.indexOf(" ", strBufferIndex);

                            if (strBufferIndex >= 0) {
                                strBuffer.setCharAt(strBufferIndex, '\n');

                                lineCount++;
                            }
                        }

                        // The wrapped message becomes the last cell of the row.
                        row.add(strBuffer.toString());

                        final TableRow rowLayout = new TableRow(ViewActivity.this);

                        for (int i = 0; i < row.size(); i++) {

                            final TextView cellView = new TextView(ViewActivity.this);

                            cellView.setText(row.get(i));

                            cellView.setPadding(10, 8, 10, 10);

                            // Every cell gets the message's line count as its minimum height, so
                            // short cells match the wrapped message.
                            cellView.setMinLines(lineCount + 1);

                            // Cell 2 is the phone number or address; it becomes a tappable,
                            // button-styled cell.
                            if (i == 2) {

                                cellView.setTag(row.get(i));

                                cellView.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            String s = v.getTag().toString();

                                            // Values with a digit inside and no '@' offer call or
                                            // message; values containing '@' offer an e-mail
                                            // instead. The two tests exclude each other, so at
                                            // most one chooser opens.
                                            if (s.substring(1, s.length() - 1)
                                                    .matches(".*\\d.*")
                                                    && s.indexOf('@') == -1) {
                                                showContactChooser(
                                                        new String[]{
                                                                getString(
                                                                        R.string.call,
                                                                        s),
                                                                getString(R.string.send_new_message)},
                                                        s, false);
                                            }

                                            if (s.indexOf('@') >= 0) {
                                                showContactChooser(
                                                        new String[]{getString(R.string.send_new_message)},
                                                        s, true);
                                            }

                                        } catch (Exception e) {
                                        }

                                    }
                                });

                                if (oddAlternator) {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablebutton));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablebutton));
                                    }

                                } else {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablebutton2));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablebutton2));
                                    }

                                }
                                cellView.setTextColor(Color.parseColor("#33B6E6"));
                            } else {
                                // Flips once per row at cell 0, giving alternating row
                                // backgrounds.
                                if (i % columnCount == 0) {
                                    oddAlternator = !oddAlternator;
                                }

                                if (oddAlternator) {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(R.drawable.tablerow));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablerow));
                                    }

                                } else {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(R.drawable.tablerow2));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablerow2));
                                    }

                                }

                                cellView.setTextColor(Color.parseColor("#F8F8F8"));

                            }

                            cellViews.add(cellView);

                        }
                        for (TextView dataCell : cellViews) {
                            rowLayout.addView(dataCell);
                        }

                        tableRows.add(rowLayout);

                        cellViews.clear();

                        row.clear();
                    } catch (Exception e) {
                        // lines that cannot be parsed are skipped
                    }

                }

            } catch (Exception e) {

                // Any failure opening or reading the file makes the result null, so the user sees
                // the can't-process toast.
                args = null;

            }

            finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }

            return args;

        }


    }

    // End of Sms TAsk

    // MMS Task

    protected class MmsLoadTask extends
            AsyncTask<String, Integer, String[]> {
        String[] entries = null;

        String currentLine = "";

        /**
         * Text gathered from the current message's text parts; reset for every file and appended
         * to by addParts and readPartText.
         */
        String bodyText = "";

        /**
         * Files in the mms folder, one MIME message per file, processed in the order listFiles
         * returns them, which is not guaranteed to be sorted.
         */
        File[] files = null;

        ProgressDialog progressDialog;

        /**
         * MIME types seen in the current message, collected by addParts and shown without
         * duplicates in the last column.
         */
        ArrayList<String> contentTypes = new ArrayList<String>();

        /**
         * Messages per page; rangeStart and rangeEnd move by this amount.
         */
        int pageSize = 7;

        /**
         * Written by the dialog's Cancel button on the UI thread and read before each file.
         */
        boolean cancelled = false;

        @Override
        protected String[] doInBackground(String... args) {

            // Returns args unchanged, which is an empty array when execute() is called without
            // arguments, or null when the mms folder is missing or a failure escapes the loop.
            return loadMessages(args);
        }

        @Override
        protected void onPostExecute(String[] result) {

            showResults(result);
        }

        /**
         * Displays the header, the page's message rows and a navigation row. Here the check is
         * messageCount != 0, and the toast appears whenever nothing is shown, including a folder
         * that exists but holds no files.
         */
        protected void showResults(final String[] result) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (progressDialog != null) {

                            progressDialog.dismiss();

                        }

                    } catch (Exception e) {
                    }

                    if (result != null && messageCount != 0) {
                        tableLayout.addView(headerRow);

                        for (TableRow row : tableRows) {
                            tableLayout.addView(row);
                        }

                        // This navigation row has no leading empty cell, so Next starts in the
                        // first column.
                        final TableRow rowNav = new TableRow(ViewActivity.this);

                        // Next shows while more than pageSize messages lie past rangeStart. With
                        // 20 messages: at rangeStart 0 and 7 it shows (20 and 13 left), at 14 only
                        // 6 remain and it is hidden.
                        if (messageCount > pageSize
                                && messageCount - rangeStart > pageSize) {
                            final Button next = new Button(ViewActivity.this);

                            next.setText(getString(R.string.next));

                            next.setPadding(10, 8, 10, 10);

                            next.setGravity(Gravity.CENTER);

                            next.setTypeface(null, Typeface.BOLD);

                            next.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                next.setBackground(getResources().getDrawable(
                                        R.drawable.tablebutton));
                            } else {
                                next.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton));
                            }

                            next.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    // Moves the 7-message window forward and rescans the whole
                                    // folder with a new task.
                                    rangeStart = rangeStart + pageSize;

                                    rangeEnd = rangeEnd + pageSize;

                                    tableLayout.removeAllViews();

                                    new MmsLoadTask().execute();

                                }
                            });

                            rowNav.addView(next);

                        }

                        if (messageCount > pageSize && rangeStart > 0) {

                            final Button previous = new Button(ViewActivity.this);

                            previous.setText(getString(R.string.previous));

                            previous.setPadding(10, 8, 10, 10);

                            previous.setGravity(Gravity.CENTER);

                            previous.setTypeface(null, Typeface.BOLD);

                            previous.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                previous.setBackground(getResources()
                                        .getDrawable(R.drawable.tablebutton));
                            } else {
                                previous.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton));
                            }

                            previous
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            // Only reachable when rangeStart > 0, so the window
                                            // never goes below 0.
                                            rangeStart = rangeStart - pageSize;

                                            rangeEnd = rangeEnd - pageSize;

                                            tableLayout.removeAllViews();

                                            new MmsLoadTask().execute();

                                        }
                                    });

                            rowNav.addView(previous);

                        }

                        // TOTAL

                        Button view = new Button(ViewActivity.this);

                        // messageCount is the number of files in the folder, over all pages.
                        view.setText(getString(R.string.total) + " "
                                + messageCount);

                        view.setPadding(10, 8, 10, 10);

                        view.setGravity(Gravity.CENTER);

                        view.setTextColor(Color.parseColor("#E1EDF8"));

                        if (Build.VERSION.SDK_INT > 15) {
                            view.setBackground(getResources().getDrawable(
                                    R.drawable.tablerow));
                        } else {

                            view.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.tablerow));
                        }

                        rowNav.addView(view);

                        tableLayout.addView(rowNav);

                    } else {

                        AppUtils.showToast(ViewActivity.this,
                                getString(R.string.cant_process_file),
                                Gravity.BOTTOM, 40, 0);
                    }

                }
            });

        }

        /**
         * Resets the row lists and the message counter before loadMessages runs; the block runs at
         * once because this is already the UI thread.
         */
        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog = new ProgressDialog(ViewActivity.this);

                    progressDialog.setCancelable(false);

                    progressDialog.setMessage(getString(R.string.please_wait));

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();

                                    cancelled = true;

                                }
                            });

                    progressDialog.show();

                    tableRows = new ArrayList<TableRow>();

                    cellViews = new ArrayList<TextView>();

                    tableLayout = (TableLayout) findViewById(R.id.tablelist);

                    messageCount = 0;

                }
            });
        }

        /**
         * Parses each file in the private mms folder as a MIME message and builds rows for those
         * whose position falls in the MMS window. Each row holds the number, the Date and Subject
         * headers, the X-Addr-address header, the text of all text parts and the list of content
         * types. Returns null when the folder does not exist.
         */
        protected String[] loadMessages(String... args) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            ArrayList<String> row = new ArrayList<String>();

            String fileName = getDir("easybackupdirdata", Context.MODE_PRIVATE)
                    .toString()
                    + File.separator + "mms";

            // listFiles returns null when the folder is missing or is not a directory, which leads
            // to a null result below.
            files = new File(fileName).listFiles();

            String date = "";

            String subject = "";

            String number = "";

            Boolean oddAlternator = false;

            int columnCount = 0;

            if (files != null) {

                try {

                    for (int i = 0; i < files.length; i++) {

                        // once cancelled, the remaining files are skipped
                        if (!cancelled) {

                            // Per-message values are cleared first, so a header absent from this
                            // file does not show the previous file's value.
                            bodyText = "";
                            date = "";
                            subject = "";
                            number = "";
                            if (contentTypes != null) {
                                contentTypes.clear();
                            }

                            messageCount++;

                            // The header row is built on the first file, whether or not that file
                            // falls inside the window.
                            if (messageCount == 1) {

                                headerRow = new TableRow(ViewActivity.this);

                                // COLUMN NAMES

                                final String columnLabels[] = {"",
                                        getString(R.string.date_time),
                                        getString(R.string.subject),
                                        getString(R.string.number),
                                        getString(R.string.message),
                                        "Content-Type"};

                                for (String item : columnLabels) {

                                    TextView columnNamesView = new TextView(
                                            ViewActivity.this);

                                    columnNamesView.setText(item);

                                    columnNamesView.setTypeface(null,
                                            Typeface.BOLD);

                                    columnNamesView.setTextColor(Color
                                            .parseColor("#E1EDF8"));

                                    columnNamesView.setTextSize(17);

                                    columnNamesView.setPadding(10, 8, 10, 10);

                                    if (Build.VERSION.SDK_INT > 15) {
                                        columnNamesView
                                                .setBackground(getResources()
                                                        .getDrawable(
                                                                R.drawable.tablefirstrow));
                                    } else {

                                        columnNamesView
                                                .setBackgroundDrawable(getResources()
                                                        .getDrawable(
                                                                R.drawable.tablefirstrow));
                                    }

                                    cellViews.add(columnNamesView);
                                }

                                for (TextView dataCell : cellViews) {
                                    headerRow.addView(dataCell);
                                }
                                cellViews.clear();

                                columnCount = columnLabels.length;

                            }

                            // Every file counts toward messageCount, but only those with
                            // rangeStart < n <= rangeEnd get a row; with the default window 0..7
                            // files 1 to 7 are shown.
                            if (rangeStart >= messageCount
                                    || messageCount > rangeEnd)
                                continue;

                            row.add(String.valueOf(messageCount));

                            try {

                                // The whole file is handed to the mime4j Message constructor,
                                // which parses headers and body.
                                final FileInputStream files_stream = new FileInputStream(
                                        files[i].getPath());

                                org.apache.james.mime4j.message.Message mime_msg = new org.apache.james.mime4j.message.Message(files_stream);

                                if (mime_msg != null) {

                                    // Header fields are scanned in order, so when a name repeats
                                    // the last occurrence wins.
                                    for (Object header : mime_msg.getHeader().getFields()) {
                                        // Splits each header at its first colon only, so a value
                                        // that itself contains colons, such as a time, stays
                                        // whole; names are matched exactly, including case.
                                        final String[] headerspair = header
                                                .toString().split(":", 2);

                                        if (headerspair[0].contentEquals("Date")) {
                                            date = headerspair[1].trim();
                                        }

                                        if (headerspair[0].contentEquals("Subject")) {
                                            subject = headerspair[1].trim();
                                        }

                                        if (headerspair[0]
                                                .contentEquals("X-Addr-address")) {
                                            number = headerspair[1].trim();
                                        }

                                    }

                                    // Multipart bodies are walked part by part; a single-part body
                                    // is read as text directly.
                                    if (mime_msg.isMultipart()) {
                                        addParts((org.apache.james.mime4j.message.Multipart) mime_msg.getBody());

                                    } else {
                                        bodyText = bodyText
                                                + readPartText((org.apache.james.mime4j.message.Entity) mime_msg
                                                .getBody());

                                    }
                                }

                                // Cells are added in label order after the number: date, subject,
                                // address, text and types.
                                row.add(date);

                                row.add(subject);

                                row.add(number);

                                row.add(bodyText);

                                // Removes duplicates when several parts share a type; afterwards
                                // the order is that of a HashSet, not the order the parts appeared
                                // in.
                                contentTypes = removeDuplicates(contentTypes);

                                // ArrayList.toString formats the types as a bracketed,
                                // comma-separated list such as [a, b].
                                row.add(contentTypes.toString());

                                // Counts line breaks in the body to size the row: "one\ntwo" gives
                                // 2, and a CR LF pair counts as two breaks.
                                int lineCount = 1;

                                for (int j = 0; j < bodyText.length(); j++) {

                                    if (bodyText.charAt(j) == '\r'
                                            || bodyText.charAt(j) == '\n')
                                        lineCount++;
                                }

                                final TableRow rowLayout = new TableRow(
                                        ViewActivity.this);

                                for (int j = 0; j < row.size(); j++) {

                                    final TextView cellView = new TextView(
                                            ViewActivity.this);

                                    cellView.setText(row.get(j));

                                    cellView.setPadding(10, 8, 10, 10);

                                    // All cells of the row get the body's line count as minimum
                                    // height, so the row matches its tallest cell.
                                    cellView.setMinLines(lineCount);

                                    // Cell 3 holds the X-Addr-address value and is tappable for
                                    // call, message or e-mail.
                                    if (j == 3) {

                                        cellView.setTag(row.get(j));

                                        cellView.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    String s = v.getTag()
                                                            .toString();

                                                    if (s.substring(1,
                                                            s.length() - 1)
                                                            .matches(".*\\d.*")
                                                            && s.indexOf('@') == -1) {
                                                        showContactChooser(
                                                                new String[]{
                                                                        getString(
                                                                                R.string.call,
                                                                                s),
                                                                        getString(R.string.send_new_message)},
                                                                s, false);
                                                    }

                                                    if (s.indexOf('@') >= 0) {
                                                        showContactChooser(
                                                                new String[]{getString(R.string.send_new_message)},
                                                                s, true);
                                                    }

                                                } catch (Exception e) {
                                                }

                                            }
                                        });

                                        if (Build.VERSION.SDK_INT > 15) {
                                            cellView.setBackground(getResources()
                                                    .getDrawable(
                                                            R.drawable.tablebutton2));
                                        } else {

                                            cellView.setBackgroundDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.tablebutton2));
                                        }

                                        cellView.setTextColor(Color
                                                .parseColor("#33B6E6"));
                                    } else {
                                        // Flips at cell 0 of each row, so message rows alternate
                                        // backgrounds.
                                        if (j % columnCount == 0) {
                                            oddAlternator = !oddAlternator;
                                        }

                                        if (oddAlternator) {
                                            if (Build.VERSION.SDK_INT > 15) {
                                                cellView.setBackground(getResources()
                                                        .getDrawable(
                                                                R.drawable.tablerow));
                                            } else {

                                                cellView.setBackgroundDrawable(getResources()
                                                        .getDrawable(
                                                                R.drawable.tablerow));
                                            }

                                        } else {
                                            if (Build.VERSION.SDK_INT > 15) {
                                                cellView.setBackground(getResources()
                                                        .getDrawable(
                                                                R.drawable.tablerow2));
                                            } else {

                                                cellView.setBackgroundDrawable(getResources()
                                                        .getDrawable(
                                                                R.drawable.tablerow2));
                                            }

                                        }

                                        cellView.setTextColor(Color
                                                .parseColor("#F8F8F8"));
                                    }

                                    cellViews.add(cellView);

                                }

                                for (Iterator<TextView> iterator = cellViews
                                        .iterator(); iterator.hasNext(); ) {
                                    TextView dataCell = iterator.next();
                                    rowLayout.addView(dataCell);
                                }

                                tableRows.add(rowLayout);

                                if (cellViews != null)
                                    cellViews.clear();
                                if (row != null)
                                    row.clear();

                            } catch (FileNotFoundException e) {
                                // unreadable message files are skipped
                            } catch (IOException e) {
                                // unreadable message files are skipped
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception other than FileNotFoundException or IOException ends the whole
                    // scan with a null result, even after rows were built.
                    args = null;
                }
            } else {
                // No mms folder: the result is null and the can't-process toast appears.
                args = null;
            }

            return args;

        }

        /**
         * Walks the body parts of mp in order. Text parts append their text to bodyText and record
         * their type; other parts record their type unless they are application/smil; nested
         * multiparts are walked recursively, so their own multipart type is listed too and texts
         * from every level end up in one string.
         */
        private void addParts(org.apache.james.mime4j.message.Multipart mp) {

            List list = mp.getBodyParts();

            for (int i = 0; i < list.size(); i++) {

                // Every part is cast to Entity, the mime4j type that gives access to its MIME type
                // and body.
                org.apache.james.mime4j.message.Entity bp = (org.apache.james.mime4j.message.Entity) list.get(i);

                // Any text/ subtype counts, so text/plain and text/html parts are both appended.
                if (bp.getMimeType().startsWith("text/")) {
                    bodyText = bodyText + readPartText(bp);

                    contentTypes.add(bp.getMimeType());

                } else if (!bp.isMimeType("application/smil")) {
                    contentTypes.add(bp.getMimeType());
                }

                if (bp.isMultipart()) {
                    addParts((org.apache.james.mime4j.message.Multipart) bp.getBody());
                }

            }

        }

        /**
         * Returns the text of p's body, or an empty string when the body is not a TextBody or
         * cannot be written.
         */
        private String readPartText(org.apache.james.mime4j.message.Entity p) {

            ByteArrayOutputStream out;

            String theString = "";

            try {

                org.apache.james.mime4j.message.TextBody textBody = (org.apache.james.mime4j.message.TextBody) p.getBody();

                out = new ByteArrayOutputStream();

                textBody.writeTo(out);

                // The bytes are decoded with the platform default charset.
                theString = new String(out.toByteArray());

            } catch (Exception e) {
            }

            return theString;

        }

    }

    // End of MMS Task

    // Contacts Task

    protected class ContactLoadTask extends
            AsyncTask<String, Integer, String[]> {
        /**
         * Progress dialog for the contact load; its Cancel button sets cancelled and the loop
         * stops at the next line.
         */
        ProgressDialog progressDialog;

        String[] lines = null;

        String currentLine = "";

        boolean cancelled = false;

        int contactIndex = 1;

        @Override
        protected String[] doInBackground(String... args) {

            // Returns args on success and null when the vCard file cannot be opened or read, or
            // when no file name was passed.
            return loadContacts(args);

        }

        @Override
        protected void onPostExecute(final String[] result) {

            showResults(result);
        }

        /**
         * Shows the header, the page's contact rows and the navigation row; the whole block sits
         * in a try, so a failure while adding views is swallowed.
         */
        protected void showResults(final String[] result) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (progressDialog != null) {

                            progressDialog.dismiss();

                        }

                    } catch (Exception e) {
                    }

                    try {
                        // rowCount starts at 1 for this loader, so after onPreExecute the count
                        // check always passes and a non-null result decides whether the table is
                        // shown.
                        if (result != null && rowCount >= 1) {
                            tableLayout.addView(headerRow);

                            for (TableRow row : tableRows) {
                                tableLayout.addView(row);
                            }

                            // No leading empty cell in this navigation row, so Next starts in the
                            // first column.
                            final TableRow rowNav = new TableRow(
                                    ViewActivity.this);

                            if (rowCount > 100 && rowCount - pageStart > 100) {

                                final Button next = new Button(ViewActivity.this);

                                next.setText(getString(R.string.next));

                                next.setPadding(10, 8, 10, 10);

                                next.setGravity(Gravity.CENTER);

                                next.setTypeface(null, Typeface.BOLD);

                                next.setTextColor(Color.parseColor("#33B6E6"));

                                if (Build.VERSION.SDK_INT > 15) {
                                    next.setBackground(getResources()
                                            .getDrawable(
                                                    R.drawable.tablebutton2));
                                } else {
                                    next.setBackgroundDrawable(getResources()
                                            .getDrawable(
                                                    R.drawable.tablebutton2));
                                }

                                next.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        pageStart = pageStart + 100;

                                        pageEnd = pageEnd + 100;

                                        tableLayout.removeAllViews();

                                        // Reloads the sorted copy once a name sort was applied,
                                        // else ContactBackup.vcf.
                                        if (contactsSorted) {

                                            new ContactLoadTask()
                                                    .execute("ContactSorted.vcf");

                                        } else {

                                            new ContactLoadTask()
                                                    .execute("ContactBackup.vcf");

                                        }

                                    }
                                });

                                rowNav.addView(next);

                            }

                            if (rowCount > 100 && pageStart > 0) {

                                final Button previous = new Button(
                                        ViewActivity.this);

                                previous.setText(getString(R.string.previous));

                                previous.setPadding(10, 8, 10, 10);

                                previous.setGravity(Gravity.CENTER);

                                previous.setTypeface(null, Typeface.BOLD);

                                previous.setTextColor(Color
                                        .parseColor("#33B6E6"));

                                if (Build.VERSION.SDK_INT > 15) {
                                    previous.setBackground(getResources()
                                            .getDrawable(
                                                    R.drawable.tablebutton2));
                                } else {
                                    previous.setBackgroundDrawable(getResources()
                                            .getDrawable(
                                                    R.drawable.tablebutton2));
                                }

                                previous
                                        .setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {

                                                pageStart = pageStart - 100;

                                                pageEnd = pageEnd - 100;

                                                tableLayout.removeAllViews();

                                                if (contactsSorted) {

                                                    new ContactLoadTask()
                                                            .execute("ContactSorted.vcf");

                                                } else {

                                                    new ContactLoadTask()
                                                            .execute("ContactBackup.vcf");

                                                }

                                            }
                                        });

                                rowNav.addView(previous);

                            }

                            // TOTAL

                            Button view = new Button(ViewActivity.this);

                            // rowCount is one above the number of contacts because it starts at 1,
                            // hence the subtraction: 250 contacts leave rowCount at 251 and the
                            // label reads 250.
                            view.setText(getString(R.string.total) + " "
                                    + (rowCount - 1));

                            view.setPadding(10, 8, 10, 10);

                            view.setGravity(Gravity.CENTER);

                            view.setTextColor(Color.parseColor("#E1EDF8"));

                            if (Build.VERSION.SDK_INT > 15) {
                                view.setBackground(getResources().getDrawable(
                                        R.drawable.tablerow));
                            } else {

                                view.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablerow));
                            }

                            rowNav.addView(view);

                            tableLayout.addView(rowNav);

                        } else

                        {

                            if (result == null) {

                                AppUtils.showToast(ViewActivity.this,
                                        getString(R.string.cant_process_file),
                                        Gravity.BOTTOM, 40, 0);
                            }

                        }

                    } catch (Exception e) {
                    }

                }
            });

        }

        /**
         * Resets the lists and sets rowCount to 1, the number given to the first contact; runs at
         * once on the UI thread before loadContacts.
         */
        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog = new ProgressDialog(ViewActivity.this);

                    progressDialog.setCancelable(false);

                    progressDialog.setMessage(getString(R.string.please_wait));

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();

                                    cancelled = true;
                                }
                            });

                    progressDialog.show();

                    tableRows = new ArrayList<TableRow>();

                    cellViews = new ArrayList<TextView>();

                    tableLayout = (TableLayout) findViewById(R.id.tablelist);

                    rowCount = 1;

                }
            });

        }

        /**
         * Reads the vCard file line by line, collecting FN, TEL and EMAIL values between
         * BEGIN:VCARD and END:VCARD into a four-cell row. At each END:VCARD the row is added when
         * the contact's number is inside the page window, and every contact raises rowCount
         * whether shown or not. Returns null when the file cannot be opened or read.
         */
        protected String[] loadContacts(String... args) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {
                ArrayList<String> row = new ArrayList<String>();

                String line = args[0];

                String fileName = getDir("easybackupdirdata",
                        Context.MODE_PRIVATE).toString()
                        + File.separator + line;

                InputStreamReader inputStreamReader1 = null;

                try {

                    InputStream inputStream = new FileInputStream(new File(
                            fileName));

                    inputStreamReader1 = new InputStreamReader(inputStream);

                    BufferedReader reader = new BufferedReader(
                            inputStreamReader1);

                    // Counts of TEL and EMAIL lines in the current card; the first value replaces
                    // the "-" placeholder and later ones are appended after "; ".
                    int telCount = 0;

                    int domCount = 0;

                    boolean oddAlternator = false;

                    int columnCount = 0;

                    while ((currentLine = reader.readLine()) != null) {

                        // cancelling keeps the rows loaded so far
                        if (cancelled) {
                            break;
                        }

                        // A new card starts a row with the number placeholder "1" and "-" for
                        // name, phone and e-mail; the dashes remain when the card has no such
                        // line.
                        if (currentLine.contentEquals("BEGIN:VCARD")) {

                            telCount = 0;

                            domCount = 0;

                            row.add("1");

                            row.add("-");

                            row.add("-");

                            row.add("-");

                        }

                        // While rowCount is still 1, that is throughout the first card, the header
                        // row is rebuilt on every line; the last one built is the one shown.
                        if (rowCount == 1) {

                            headerRow = new TableRow(ViewActivity.this);

                            // COLUMN NAMES

                            final String columnLabels[] = {"",
                                    getString(R.string.name),
                                    getString(R.string.number),
                                    getString(R.string.email)};

                            for (String item : columnLabels) {

                                TextView columnNamesView = new TextView(
                                        ViewActivity.this);

                                columnNamesView.setText(item);

                                columnNamesView.setTypeface(null, Typeface.BOLD);

                                columnNamesView.setTextColor(Color
                                        .parseColor("#E1EDF8"));

                                columnNamesView.setTextSize(17);

                                columnNamesView.setPadding(10, 8, 10, 10);

                                if (Build.VERSION.SDK_INT > 15) {
                                    columnNamesView
                                            .setBackground(getResources()
                                                    .getDrawable(
                                                            R.drawable.tablefirstrow));
                                } else {

                                    columnNamesView
                                            .setBackgroundDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.tablefirstrow));
                                }

                                cellViews.add(columnNamesView);
                            }

                            for (TextView dataCell : cellViews) {
                                headerRow.addView(dataCell);
                            }

                            cellViews.clear();

                            columnCount = columnLabels.length;

                        }

                        try {
                            // FN: gives the display name as the text between the first and second
                            // colon.
                            if (currentLine.startsWith("FN:")) {

                                String[] fn = currentLine.split(":");

                                if (fn[1] != null) {

                                    row.set(1, fn[1]);
                                }

                            }

                            // An FN line with parameters (FN;...) leaves the name empty, so the
                            // phone numbers are shown instead at END:VCARD.
                            if (currentLine.startsWith("FN;")) {

                                row.set(1, "");
                            }

                            // Only TEL lines with parameters match; the number is the text after
                            // the first colon, so TEL;CELL:12345 gives 12345.
                            if (currentLine.startsWith("TEL;")) {

                                String[] tel = currentLine.split(":");

                                if (tel[1] != null) {

                                    if (telCount == 0) {
                                        row.set(2, tel[1]);

                                    } else {
                                        // Later numbers are joined with "; ", so two numbers show
                                        // as 123; 456.
                                        row.set(2, row.get(2) + "; " + tel[1]);
                                    }

                                }

                                telCount++;

                            }

                            // EMAIL; lines are handled like TEL; lines, joining several addresses
                            // with "; ".
                            if (currentLine.startsWith("EMAIL;")) {

                                String[] dom = currentLine.split(":");

                                if (dom[1] != null) {
                                    if (domCount == 0) {

                                        row.set(3, dom[1]);
                                    } else {
                                        row.set(3, row.get(3) + "; " + dom[1]);
                                    }

                                }

                                domCount++;

                            }
                        } catch (Exception e) {
                            // malformed properties are ignored
                        }

                        if (currentLine.contentEquals("END:VCARD")) {

                            try {
                                // size() > 2 requires that a BEGIN:VCARD filled this row; the
                                // window check uses the contact's number, so the first window
                                // gives rows to contacts 1 to 100 only.
                                if (row.size() > 2
                                        && pageStart < rowCount
                                        && rowCount <= pageEnd) {

                                    // The placeholder "1" becomes the contact's real number.
                                    row.set(0, String.valueOf(rowCount));

                                    final TableRow rowLayout = new TableRow(
                                            ViewActivity.this);

                                    // A card with an empty name shows its phone numbers in the
                                    // name column.
                                    if (row.get(1).contentEquals("")) {
                                        row.set(1, row.get(2));

                                    }

                                    for (int i = 0; i < row.size(); i++) {

                                        final TextView tv = new TextView(
                                                ViewActivity.this);

                                        tv.setText(row.get(i));

                                        tv.setPadding(10, 8, 10, 10);

                                        // Cell 2 is the phone column and is tappable for call or
                                        // message; the e-mail cell stays plain text.
                                        if (i == 2) {

                                            tv.setTag(row.get(i));

                                            tv.setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {

                                                    try {
                                                        String s = v.getTag()
                                                                .toString();

                                                        // Same test as the other number cells: a digit
                                                        // between the first and last characters and no '@'
                                                        // opens the call or message chooser; the placeholder
                                                        // "-" has no inner text and the tap does nothing.
                                                        if (s.substring(1,
                                                                s.length() - 1)
                                                                .matches(".*\\d.*")
                                                                && s.indexOf('@') == -1) {
                                                            showContactChooser(
                                                                    new String[]{
                                                                            getString(
                                                                                    R.string.call,
                                                                                    s),
                                                                            getString(R.string.send_new_message)},
                                                                    s, false);
                                                        }

                                                    } catch (Exception e) {
                                                    }

                                                }
                                            });

                                            if (oddAlternator) {
                                                if (Build.VERSION.SDK_INT > 15) {
                                                    tv.setBackground(getResources()
                                                            .getDrawable(
                                                                    R.drawable.tablebutton));
                                                } else {

                                                    tv.setBackgroundDrawable(getResources()
                                                            .getDrawable(
                                                                    R.drawable.tablebutton));
                                                }

                                            } else {
                                                if (Build.VERSION.SDK_INT > 15) {
                                                    tv.setBackground(getResources()
                                                            .getDrawable(
                                                                    R.drawable.tablebutton2));
                                                } else {

                                                    tv.setBackgroundDrawable(getResources()
                                                            .getDrawable(
                                                                    R.drawable.tablebutton2));
                                                }

                                            }

                                            tv.setTextColor(Color
                                                    .parseColor("#33B6E6"));
                                        } else {
                                            // Flips at cell 0 of each contact row for alternating
                                            // backgrounds.
                                            if (i % columnCount == 0) {

                                                oddAlternator = !oddAlternator;
                                            }

                                            if (oddAlternator) {
                                                if (Build.VERSION.SDK_INT > 15) {
                                                    tv.setBackground(getResources()
                                                            .getDrawable(
                                                                    R.drawable.tablerow));
                                                } else {

                                                    tv.setBackgroundDrawable(getResources()
                                                            .getDrawable(
                                                                    R.drawable.tablerow));
                                                }

                                            } else {
                                                if (Build.VERSION.SDK_INT > 15) {
                                                    tv.setBackground(getResources()
                                                            .getDrawable(
                                                                    R.drawable.tablerow2));
                                                } else {

                                                    tv.setBackgroundDrawable(getResources()
                                                            .getDrawable(
                                                                    R.drawable.tablerow2));
                                                }

                                            }

                                            tv.setTextColor(Color
                                                    .parseColor("#F8F8F8"));

                                        }
                                        cellViews.add(tv);

                                    }

                                    for (Iterator<TextView> iterator = cellViews
                                            .iterator(); iterator.hasNext(); ) {
                                        TextView dataCell = iterator.next();
                                        rowLayout.addView(dataCell);
                                    }

                                    // The row joins the page list only when the contact is inside
                                    // the window.
                                    tableRows.add(rowLayout);

                                }

                                // every contact is counted, also outside the current page
                                rowCount++;

                            } catch (Exception e) {
                                rowCount--;
                            }

                            // Scratch lists and counters are cleared at every END:VCARD, shown or
                            // not, so the next card starts clean.
                            if (cellViews != null)
                                cellViews.clear();
                            if (row != null)
                                row.clear();

                            telCount = 0;
                            domCount = 0;
                        }

                    }

                } catch (Exception e) {
                    // Failures opening or reading the file give a null result and the
                    // can't-process toast.
                    args = null;
                } finally {
                    try {
                        // inputStreamReader1 is still null if opening failed; the error from close
                        // is ignored.
                        inputStreamReader1.close();
                    } catch (Exception e) {
                    }

                }
            } catch (Exception e) {
                // The outer catch also covers a missing args[0], as when execute() is called
                // without a file name.
                args = null;
            }

            return args;

        }

    }

    // End of Contacts Task

    // Calendar Task

    protected class CalendarLoadTask extends
            AsyncTask<String, Integer, String[]> {
        /**
         * Progress dialog for the calendar load; this task has no cancel flag, so its Cancel
         * button only hides the dialog while loading continues.
         */
        ProgressDialog progressDialog;

        String[] columns = null;

        /**
         * Header positions of the event fields, set when the Events_Col line is read.
         */
        int startColumn;

        int endColumn;

        int titleColumn;

        int descriptionColumn;

        int locationColumn;

        int allDayColumn;

        String currentLine = "";

        @Override
        protected String[] doInBackground(String... args) {

            // Returns args on success, or null when the file is missing or its Events_Col header
            // lacks dtstart, dtend, title or description.
            return loadCalendar(args);

        }

        @Override
        protected void onPostExecute(final String[] result) {

            showResults(result);

        }

        /**
         * Same table and navigation layout as the other CSV views; rowCount here counts only event
         * lines.
         */
        protected void showResults(final String[] result) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (progressDialog != null) {

                            progressDialog.dismiss();

                        }

                    } catch (Exception e) {
                    }

                    if (result != null && rowCount >= 1) {
                        tableLayout.addView(headerRow);

                        for (TableRow row : tableRows) {
                            tableLayout.addView(row);
                        }

                        final TableRow rowNav = new TableRow(ViewActivity.this);

                        final TextView cell = new TextView(ViewActivity.this);

                        cell.setBackgroundColor(Color.TRANSPARENT);

                        cell.setPadding(10, 8, 10, 10);

                        rowNav.addView(cell);

                        // Next shows while more than 100 events lie beyond pageStart, as in the
                        // other views.
                        if (rowCount > 100 && rowCount - pageStart > 100) {

                            final Button next = new Button(ViewActivity.this);

                            next.setText(getString(R.string.next));

                            next.setPadding(10, 8, 10, 10);

                            next.setGravity(Gravity.CENTER);

                            next.setTypeface(null, Typeface.BOLD);

                            next.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                next.setBackground(getResources().getDrawable(
                                        R.drawable.tablebutton2));
                            } else {
                                next.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            next.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    pageStart = pageStart + 100;

                                    pageEnd = pageEnd + 100;

                                    tableLayout.removeAllViews();

                                    // The reload uses the sorted calendar copy matching the active
                                    // flag, else Calendar.csv; exactly one branch runs.
                                    if (calendarAscending)
                                        new CalendarLoadTask()
                                                .execute("CalendarSortedAsc.csv");

                                    if (calendarDescending)
                                        new CalendarLoadTask()
                                                .execute("CalendarSortedDesc.csv");

                                    if (!calendarAscending && !calendarDescending)
                                        new CalendarLoadTask()
                                                .execute("Calendar.csv");
                                }
                            });

                            rowNav.addView(next);

                        }

                        if (rowCount > 100 && pageStart > 0) {

                            final Button previous = new Button(ViewActivity.this);

                            previous.setText(getString(R.string.previous));

                            previous.setPadding(10, 8, 10, 10);

                            previous.setGravity(Gravity.CENTER);

                            previous.setTypeface(null, Typeface.BOLD);

                            previous.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                previous.setBackground(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            } else {
                                previous.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            previous
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            pageStart = pageStart - 100;

                                            pageEnd = pageEnd - 100;

                                            tableLayout.removeAllViews();

                                            if (calendarAscending)
                                                new CalendarLoadTask()
                                                        .execute("CalendarSortedAsc.csv");
                                            if (calendarDescending)
                                                new CalendarLoadTask()
                                                        .execute("CalendarSortedDesc.csv");
                                            if (!calendarAscending
                                                    && !calendarDescending)
                                                new CalendarLoadTask()
                                                        .execute("Calendar.csv");

                                        }
                                    });

                            rowNav.addView(previous);

                        }

                        // TOTAL

                        Button view = new Button(ViewActivity.this);

                        view.setText(getString(R.string.total) + " " + rowCount);

                        view.setPadding(10, 8, 10, 10);

                        view.setGravity(Gravity.CENTER);

                        view.setTextColor(Color.parseColor("#E1EDF8"));

                        if (Build.VERSION.SDK_INT > 15) {
                            view.setBackground(getResources().getDrawable(
                                    R.drawable.tablerow));
                        } else {

                            view.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.tablerow));
                        }

                        rowNav.addView(view);

                        tableLayout.addView(rowNav);
                    } else {
                        if (result == null) {
                            AppUtils.showToast(ViewActivity.this,
                                    getString(R.string.cant_process_file),
                                    Gravity.BOTTOM, 40, 0);
                        }
                    }

                }
            });

        }

        /**
         * This dialog stays cancelable and its Cancel button only dismisses it; rowCount starts at
         * 0 because events are counted by their own prefix rather than by line.
         */
        @Override
        protected void onPreExecute() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog = new ProgressDialog(ViewActivity.this);

                    progressDialog.setMessage(getString(R.string.please_wait));

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();

                                }
                            });

                    progressDialog.show();

                    tableRows = new ArrayList<TableRow>();

                    cellViews = new ArrayList<TextView>();

                    tableLayout = (TableLayout) findViewById(R.id.tablelist);

                    // The header line is never counted, so the first *Events line becomes event 1.
                    rowCount = 0;

                }
            });
        }

        /**
         * Reads a calendar CSV where an Events_Col line names the columns and each *Events line is
         * one event. Events inside the window get seven cells: number, start, end, title,
         * description, location and all-day. Other lines are skipped without being counted.
         * Returns null for a missing file or a header missing any of the four required columns.
         */
        protected String[] loadCalendar(String... args) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            ArrayList<String> row = new ArrayList<String>();

            String line = args[0];

            String fileName = getDir("easybackupdirdata", Context.MODE_PRIVATE)
                    .toString()
                    + File.separator + line;

            InputStream inputStream = null;

            Boolean oddAlternator = false;

            int columnCount = 0;

            try {

                inputStream = new FileInputStream(new File(fileName));

                InputStreamReader inputStreamReader = new InputStreamReader(
                        inputStream);

                BufferedReader reader = new BufferedReader(inputStreamReader);

                while ((currentLine = reader.readLine()) != null) {

                    // The header is recognised by its prefix, not by its position, so other lines
                    // may come before it.
                    if (currentLine.startsWith("Events_Col")) {
                        columns = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                        // Columns are matched by exact lowercase field name, and the event cells
                        // are read from these positions.
                        startColumn = Arrays.asList(columns).indexOf("dtstart");

                        endColumn = Arrays.asList(columns).indexOf("dtend");

                        titleColumn = Arrays.asList(columns).indexOf("title");

                        descriptionColumn = Arrays.asList(columns).indexOf(
                                "description");

                        locationColumn = Arrays.asList(columns).indexOf(
                                "eventLocation");

                        allDayColumn = Arrays.asList(columns).indexOf("allDay");

                        // Location and allDay may be absent; each of the other four is required,
                        // and a missing one ends the load with a null result.
                        if (startColumn == -1 || endColumn == -1
                                || titleColumn == -1 || descriptionColumn == -1) {
                            args = null;

                            break;
                        }

                        // COLUMN NAMES

                        headerRow = new TableRow(ViewActivity.this);

                        // Seven labels give columnCount 7, matching the seven cells built per
                        // event.
                        final String columnLabels[] = {"",
                                getString(R.string.start),
                                getString(R.string.end),
                                getString(R.string.title),
                                getString(R.string.description),
                                getString(R.string.location),
                                getString(R.string.allday)};

                        for (String item : columnLabels) {

                            TextView columnNamesView = new TextView(
                                    ViewActivity.this);

                            columnNamesView.setText(item);

                            columnNamesView.setTypeface(null, Typeface.BOLD);

                            columnNamesView.setTextColor(Color
                                    .parseColor("#E1EDF8"));

                            columnNamesView.setTextSize(17);

                            columnNamesView.setPadding(10, 8, 10, 10);

                            if (Build.VERSION.SDK_INT > 15) {
                                columnNamesView
                                        .setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            } else {

                                columnNamesView
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            }

                            cellViews.add(columnNamesView);
                        }

                        for (TextView dataCell : cellViews) {
                            headerRow.addView(dataCell);
                        }

                        cellViews.clear();

                        columnCount = columnLabels.length;

                    }

                    // Only event lines advance the counter, so other lines in the file do not
                    // shift event numbers.
                    if (currentLine.startsWith("*Events")) {
                        rowCount++;
                    }

                    // Skips lines that are not events or whose number is outside pageStart < n <=
                    // pageEnd.
                    if (pageStart >= rowCount || rowCount > pageEnd
                            || !currentLine.startsWith("*Events"))
                        continue;

                    try {
                        columns = currentLine
                                .split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                        row.add(String.valueOf(rowCount));

                        // Times are stored as milliseconds: the text "null" or an empty cell shows
                        // as blank, and anything else is parsed as a long and formatted with the
                        // user's date pattern.
                        if (!columns[startColumn].contentEquals("null")
                                && !columns[startColumn].contentEquals("")) {
                            row.add((String) DateFormat.format(dateFormat,
                                    Long.valueOf(columns[startColumn])));
                        } else {
                            row.add("");
                        }

                        if (!columns[endColumn].contentEquals("null")
                                && !columns[endColumn].contentEquals("")) {
                            row.add((String) DateFormat.format(dateFormat,
                                    Long.valueOf(columns[endColumn])));
                        } else {
                            row.add("");
                        }

                        // The literal text "null" shows as an empty title; the description below
                        // is treated the same way.
                        if (columns[titleColumn].contentEquals("null")) {
                            columns[titleColumn] = "";
                        }
                        row.add(columns[titleColumn]);

                        if (columns[descriptionColumn].contentEquals("null")) {
                            columns[descriptionColumn] = "";
                        }
                        row.add(columns[descriptionColumn]);

                        // Location is optional: a missing column, "null" or empty text all give an
                        // empty cell.
                        if (locationColumn != -1) {
                            if (!columns[locationColumn].contentEquals("null")
                                    && !columns[locationColumn].contentEquals("")) {
                                row.add(columns[locationColumn]);
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                        }

                        // All-day: "0" shows as no, any other value such as 1 as yes, and a
                        // missing column as an empty cell.
                        if (allDayColumn != -1) {
                            if (columns[allDayColumn].contentEquals("0")) {
                                row.add(getString(R.string.no));
                            } else {
                                row.add(getString(R.string.yes));
                            }
                        } else {
                            row.add("");
                        }

                        final TableRow rowLayout = new TableRow(ViewActivity.this);

                        for (int i = 0; i < row.size(); i++) {

                            final TextView cellView = new TextView(ViewActivity.this);

                            cellView.setText(row.get(i));

                            cellView.setPadding(10, 8, 10, 10);

                            // Calendar rows have no tappable cell, so every cell takes the stripe
                            // background, flipping at cell 0.
                            if (i % columnCount == 0) {
                                oddAlternator = !oddAlternator;
                            }

                            if (oddAlternator) {
                                if (Build.VERSION.SDK_INT > 15) {
                                    cellView.setBackground(getResources()
                                            .getDrawable(R.drawable.tablerow));
                                } else {

                                    cellView.setBackgroundDrawable(getResources()
                                            .getDrawable(R.drawable.tablerow));
                                }

                            } else {
                                if (Build.VERSION.SDK_INT > 15) {
                                    cellView.setBackground(getResources()
                                            .getDrawable(R.drawable.tablerow2));
                                } else {

                                    cellView.setBackgroundDrawable(getResources()
                                            .getDrawable(R.drawable.tablerow2));
                                }

                            }
                            cellView.setTextColor(Color.parseColor("#F8F8F8"));

                            cellViews.add(cellView);

                        }
                        for (TextView dataCell : cellViews) {
                            rowLayout.addView(dataCell);
                        }

                        tableRows.add(rowLayout);

                        cellViews.clear();

                        row.clear();
                    } catch (Exception e) {
                        // lines that cannot be parsed are skipped
                    }

                }

            } catch (Exception e) {

                // A missing or unreadable file gives a null result and the toast.
                args = null;

            }

            finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }

            return args;

        }

    }

    // End of Calendar Task

    // Bookmarks Task

    protected class BookmarksLoadTask extends
            AsyncTask<String, Integer, String[]> {
        String[] columns = null;

        String currentLine = "";

        /**
         * Header positions of the title and url columns, found by name on the first line.
         */
        int titleColumn;

        int urlColumn;

        ProgressDialog progressDialog;

        @Override
        protected String[] doInBackground(String... args) {

            // args is not used to pick the file; it is returned on success and replaced by null on
            // failure.
            return loadBookmarks(args);

        }

        @Override
        protected void onPostExecute(String[] result) {

            showResults(result);
        }

        /**
         * Shows the header, the page rows and the navigation row; Next, Previous and Total work as
         * in the call log view.
         */
        protected void showResults(final String[] result) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (progressDialog != null) {

                            progressDialog.dismiss();

                        }

                    } catch (Exception e) {
                    }

                    if (result != null && rowCount >= 1) {
                        tableLayout.addView(headerRow);

                        for (TableRow row : tableRows) {
                            tableLayout.addView(row);
                        }

                        final TableRow rowNav = new TableRow(ViewActivity.this);

                        final TextView cell = new TextView(ViewActivity.this);

                        cell.setBackgroundColor(Color.TRANSPARENT);

                        cell.setPadding(10, 8, 10, 10);

                        rowNav.addView(cell);

                        if (rowCount > 100 && rowCount - pageStart > 100) {

                            final Button next = new Button(ViewActivity.this);

                            next.setText(getString(R.string.next));

                            next.setPadding(10, 8, 10, 10);

                            next.setGravity(Gravity.CENTER);

                            next.setTypeface(null, Typeface.BOLD);

                            next.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                next.setBackground(getResources().getDrawable(
                                        R.drawable.tablebutton2));
                            } else {
                                next.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            next.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    pageStart = pageStart + 100;

                                    pageEnd = pageEnd + 100;

                                    tableLayout.removeAllViews();

                                    // Bookmarks always come from Bookmarks.csv, so paging just
                                    // reruns the task with the moved window.
                                    new BookmarksLoadTask().execute();

                                }
                            });

                            rowNav.addView(next);

                        }

                        if (rowCount > 100 && pageStart > 0) {

                            final Button previous = new Button(ViewActivity.this);

                            previous.setText(getString(R.string.previous));

                            previous.setPadding(10, 8, 10, 10);

                            previous.setGravity(Gravity.CENTER);

                            previous.setTypeface(null, Typeface.BOLD);

                            previous.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                previous.setBackground(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            } else {
                                previous.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            previous
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            pageStart = pageStart - 100;

                                            pageEnd = pageEnd - 100;

                                            tableLayout.removeAllViews();

                                            new BookmarksLoadTask().execute();

                                        }
                                    });

                            rowNav.addView(previous);

                        }

                        // TOTAL

                        Button view = new Button(ViewActivity.this);

                        view.setText(getString(R.string.total) + " " + rowCount);

                        view.setPadding(10, 8, 10, 10);

                        view.setGravity(Gravity.CENTER);

                        view.setTextColor(Color.parseColor("#E1EDF8"));

                        if (Build.VERSION.SDK_INT > 15) {
                            view.setBackground(getResources().getDrawable(
                                    R.drawable.tablerow));
                        } else {

                            view.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.tablerow));
                        }

                        rowNav.addView(view);

                        tableLayout.addView(rowNav);
                    } else {
                        if (result == null) {
                            AppUtils.showToast(ViewActivity.this,
                                    getString(R.string.cant_process_file),
                                    Gravity.BOTTOM, 40, 0);
                        }
                    }

                }
            });

        }

        /**
         * The dialog is cancelable and its Cancel button only dismisses it; loading runs to the
         * end.
         */
        @Override
        protected void onPreExecute() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog = new ProgressDialog(ViewActivity.this);

                    progressDialog.setMessage(getString(R.string.please_wait));

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();

                                }
                            });

                    progressDialog.show();

                    tableRows = new ArrayList<TableRow>();

                    cellViews = new ArrayList<TextView>();

                    tableLayout = (TableLayout) findViewById(R.id.tablelist);

                    // -1 so the header line is 0 and the first bookmark is 1.
                    rowCount = -1;

                }
            });
        }

        /**
         * Reads Bookmarks.csv, whose header must contain url and title columns in any order, and
         * builds rows of number, title and URL for the bookmarks in the page window. Returns null
         * for a missing file or a header without those columns.
         */
        protected String[] loadBookmarks(String... args) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            ArrayList<String> row = new ArrayList<String>();

            String fileName = getDir("easybackupdirdata", Context.MODE_PRIVATE)
                    .toString()
                    + File.separator + "Bookmarks.csv";

            InputStreamReader inputStreamReader1 = null;

            Boolean oddAlternator = false;

            int columnCount = 0;

            try {

                InputStream inputStream = new FileInputStream(new File(fileName));

                inputStreamReader1 = new InputStreamReader(inputStream);

                BufferedReader reader = new BufferedReader(inputStreamReader1);

                while ((currentLine = reader.readLine()) != null) {

                    rowCount++;

                    if (rowCount == 0) {
                        columns = currentLine.split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                        urlColumn = Arrays.asList(columns).indexOf("url");

                        titleColumn = Arrays.asList(columns).indexOf("title");

                        // Names are matched exactly in lowercase; a header lacking either one ends
                        // the load with a null result.
                        if (urlColumn == -1 || titleColumn == -1) {
                            args = null;

                            break;
                        }

                        // COLUMN NAMES

                        headerRow = new TableRow(ViewActivity.this);

                        // Three labels: number, name and Url; the name column shows the bookmark
                        // title.
                        final String columnLabels[] = {"",
                                getString(R.string.name), "Url"};

                        for (String item : columnLabels) {

                            TextView columnNamesView = new TextView(
                                    ViewActivity.this);

                            columnNamesView.setText(item);

                            columnNamesView.setTypeface(null, Typeface.BOLD);

                            columnNamesView.setTextColor(Color
                                    .parseColor("#E1EDF8"));

                            columnNamesView.setTextSize(17);

                            columnNamesView.setPadding(10, 8, 10, 10);

                            if (Build.VERSION.SDK_INT > 15) {
                                columnNamesView
                                        .setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            } else {

                                columnNamesView
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            }

                            cellViews.add(columnNamesView);
                        }

                        for (TextView dataCell : cellViews) {
                            headerRow.addView(dataCell);
                        }

                        cellViews.clear();

                        columnCount = columnLabels.length;

                    }

                    // The header (0) and bookmarks outside pageStart < n <= pageEnd are counted
                    // but not built.
                    if (pageStart >= rowCount || rowCount > pageEnd)
                        continue;

                    try {
                        columns = currentLine
                                .split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                        row.add(String.valueOf(rowCount));

                        // Title and URL are shown as they appear in the file, without quote
                        // stripping.
                        row.add(columns[titleColumn]);

                        row.add(columns[urlColumn]);

                        final TableRow rowLayout = new TableRow(ViewActivity.this);

                        for (int i = 0; i < row.size(); i++) {

                            final TextView cellView = new TextView(ViewActivity.this);

                            cellView.setText(row.get(i));

                            cellView.setPadding(10, 8, 10, 10);

                            // Cell 2 holds the URL; tapping it opens the address through openUri.
                            if (i == 2) {

                                cellView.setTag(row.get(i));

                                cellView.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        openUri(v.getTag().toString());
                                    }
                                });

                                if (oddAlternator) {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablebutton));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablebutton));
                                    }

                                } else {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablebutton2));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablebutton2));
                                    }

                                }

                                cellView.setTextColor(Color.parseColor("#33B6E6"));
                            } else {
                                // Flips at cell 0 of each row for alternating backgrounds.
                                if (i % columnCount == 0) {
                                    oddAlternator = !oddAlternator;
                                }

                                if (oddAlternator) {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(R.drawable.tablerow));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablerow));
                                    }

                                } else {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(R.drawable.tablerow2));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablerow2));
                                    }

                                }

                                cellView.setTextColor(Color.parseColor("#F8F8F8"));

                            }

                            cellViews.add(cellView);

                        }
                        for (TextView dataCell : cellViews) {
                            rowLayout.addView(dataCell);
                        }

                        tableRows.add(rowLayout);

                        cellViews.clear();

                        row.clear();
                    } catch (Exception e) {
                        // lines that cannot be parsed are skipped
                    }

                }

            } catch (Exception e) {
                // A missing or unreadable file gives a null result and the toast.
                args = null;
            } finally {
                try {
                    inputStreamReader1.close();
                } catch (Exception e4) {
                }
            }

            return args;

        }

    }

    // End of Bookmark Task

    // Dictionary Task

    protected class DictionaryLoadTask extends
            AsyncTask<String, Integer, String[]> {
        String currentLine = "";

        ProgressDialog progressDialog;

        @Override
        protected String[] doInBackground(String... args) {
            // Reads the fixed Dictionary.csv; returns args, or null on failure.
            return loadDictionary(args);
        }

        @Override
        protected void onPostExecute(String[] result) {
            showResults(result);
        }

        /**
         * Same table layout and paging as the bookmarks view.
         */
        protected void showResults(final String[] result) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (progressDialog != null) {

                            progressDialog.dismiss();

                        }

                    } catch (Exception e) {
                    }

                    if (result != null && rowCount >= 1) {
                        tableLayout.addView(headerRow);

                        for (TableRow row : tableRows) {
                            tableLayout.addView(row);
                        }

                        final TableRow rowNav = new TableRow(ViewActivity.this);

                        final TextView cell = new TextView(ViewActivity.this);

                        cell.setBackgroundColor(Color.TRANSPARENT);

                        cell.setPadding(10, 8, 10, 10);

                        rowNav.addView(cell);

                        if (rowCount > 100 && rowCount - pageStart > 100) {

                            final Button next = new Button(ViewActivity.this);

                            next.setText(getString(R.string.next));

                            next.setPadding(10, 8, 10, 10);

                            next.setGravity(Gravity.CENTER);

                            next.setTypeface(null, Typeface.BOLD);

                            next.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                next.setBackground(getResources().getDrawable(
                                        R.drawable.tablebutton2));
                            } else {
                                next.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            next.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    pageStart = pageStart + 100;

                                    pageEnd = pageEnd + 100;

                                    tableLayout.removeAllViews();

                                    // Paging reruns the task over the same fixed file with the
                                    // moved window.
                                    new DictionaryLoadTask().execute();

                                }
                            });

                            rowNav.addView(next);

                        }

                        if (rowCount > 100 && pageStart > 0) {

                            final Button previous = new Button(ViewActivity.this);

                            previous.setText(getString(R.string.previous));

                            previous.setPadding(10, 8, 10, 10);

                            previous.setGravity(Gravity.CENTER);

                            previous.setTypeface(null, Typeface.BOLD);

                            previous.setTextColor(Color.parseColor("#33B6E6"));

                            if (Build.VERSION.SDK_INT > 15) {
                                previous.setBackground(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            } else {
                                previous.setBackgroundDrawable(getResources()
                                        .getDrawable(R.drawable.tablebutton2));
                            }

                            previous
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            pageStart = pageStart - 100;

                                            pageEnd = pageEnd - 100;

                                            tableLayout.removeAllViews();

                                            new DictionaryLoadTask().execute();

                                        }
                                    });

                            rowNav.addView(previous);

                        }

                        // TOTAL

                        Button view = new Button(ViewActivity.this);

                        view.setText(getString(R.string.total) + " " + rowCount);

                        view.setPadding(10, 8, 10, 10);

                        view.setGravity(Gravity.CENTER);

                        view.setTextColor(Color.parseColor("#E1EDF8"));

                        if (Build.VERSION.SDK_INT > 15) {
                            view.setBackground(getResources().getDrawable(
                                    R.drawable.tablerow));
                        } else {

                            view.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.tablerow));
                        }

                        rowNav.addView(view);

                        tableLayout.addView(rowNav);
                    } else {
                        if (result == null) {
                            AppUtils.showToast(ViewActivity.this,
                                    getString(R.string.cant_process_file),
                                    Gravity.BOTTOM, 40, 0);
                        }

                    }

                }
            });

        }

        /**
         * The dialog is cancelable and its Cancel button only dismisses it; rowCount starts at -1
         * so the first line becomes 0.
         */
        @Override
        protected void onPreExecute() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog = new ProgressDialog(ViewActivity.this);

                    progressDialog.setMessage(getString(R.string.please_wait));

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();

                                }
                            });

                    progressDialog.show();

                    tableRows = new ArrayList<TableRow>();

                    cellViews = new ArrayList<TextView>();

                    tableLayout = (TableLayout) findViewById(R.id.tablelist);

                    rowCount = -1;

                }
            });
        }

        /**
         * Reads Dictionary.csv and shows the first cell of each line inside the window, numbered
         * from 1. The first line is treated as a header and never shown, but its content is not
         * checked.
         */
        protected String[] loadDictionary(String... args) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            ArrayList<String> row = new ArrayList<String>();

            String fileName = getDir("easybackupdirdata", Context.MODE_PRIVATE)
                    .toString()
                    + File.separator + "Dictionary.csv";

            InputStreamReader inputStreamReader1 = null;

            Boolean oddAlternator = false;

            int columnCount = 0;

            try {

                InputStream inputStream = new FileInputStream(new File(fileName));

                inputStreamReader1 = new InputStreamReader(inputStream);

                BufferedReader reader = new BufferedReader(inputStreamReader1);

                while ((currentLine = reader.readLine()) != null) {

                    rowCount++;

                    if (rowCount == 0) {

                        // COLUMN NAMES

                        headerRow = new TableRow(ViewActivity.this);

                        // Only two labels, number and word, so columnCount is 2 and each row has
                        // two cells.
                        final String columnLabels[] = {"",
                                getString(R.string.word)};

                        for (String item : columnLabels) {

                            TextView columnNamesView = new TextView(
                                    ViewActivity.this);

                            columnNamesView.setText(item);

                            columnNamesView.setTypeface(null, Typeface.BOLD);

                            columnNamesView.setTextColor(Color
                                    .parseColor("#E1EDF8"));

                            columnNamesView.setTextSize(17);

                            columnNamesView.setPadding(10, 8, 10, 10);

                            if (Build.VERSION.SDK_INT > 15) {
                                columnNamesView
                                        .setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            } else {

                                columnNamesView
                                        .setBackgroundDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.tablefirstrow));
                            }

                            cellViews.add(columnNamesView);
                        }

                        for (TextView dataCell : cellViews) {
                            headerRow.addView(dataCell);
                        }

                        cellViews.clear();

                        columnCount = columnLabels.length;

                    }

                    if (pageStart >= rowCount || rowCount > pageEnd)
                        continue;

                    try {
                        // Only the first quote-aware cell is shown; any further columns on the
                        // line are ignored.
                        String[] columns = currentLine
                                .split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                        row.add(String.valueOf(rowCount));

                        row.add(columns[0]);

                        final TableRow rowLayout = new TableRow(ViewActivity.this);

                        for (int i = 0; i < row.size(); i++) {

                            final TextView cellView = new TextView(ViewActivity.this);

                            cellView.setText(row.get(i));

                            cellView.setPadding(10, 8, 10, 10);

                            if (i == 2) {

                                cellView.setTag(row.get(i));

                                cellView.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        openUri(v.getTag().toString());
                                    }
                                });

                                if (oddAlternator) {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablebutton));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablebutton));
                                    }

                                } else {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(
                                                        R.drawable.tablebutton2));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablebutton2));
                                    }

                                }

                                cellView.setTextColor(Color.parseColor("#33B6E6"));
                            } else {
                                // Flips at cell 0, giving alternating row backgrounds.
                                if (i % columnCount == 0) {
                                    oddAlternator = !oddAlternator;
                                }

                                if (oddAlternator) {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(R.drawable.tablerow));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablerow));
                                    }

                                } else {
                                    if (Build.VERSION.SDK_INT > 15) {
                                        cellView.setBackground(getResources()
                                                .getDrawable(R.drawable.tablerow2));
                                    } else {

                                        cellView.setBackgroundDrawable(getResources()
                                                .getDrawable(R.drawable.tablerow2));
                                    }

                                }

                                cellView.setTextColor(Color.parseColor("#F8F8F8"));

                            }

                            cellViews.add(cellView);

                        }
                        for (TextView dataCell : cellViews) {
                            rowLayout.addView(dataCell);
                        }

                        tableRows.add(rowLayout);

                        cellViews.clear();

                        row.clear();
                    } catch (Exception e) {
                        // lines that cannot be parsed are skipped
                    }

                }

            } catch (Exception e) {
                // A missing or unreadable file gives a null result and the toast.
                args = null;
            } finally {
                try {
                    inputStreamReader1.close();
                } catch (Exception e4) {
                }
            }

            return args;

        }

    }

    // End of Dictionary Task

    @Override
    public void onBackPressed() {

        // Leaves the same way as goBack: finish first, then the slide and fade animation pair in
        // place of the default back transition.
        finish();

        overridePendingTransition(R.anim.tr_from_left_to_right_2,
                R.anim.fade_out_500);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Activity start and stop are reported only while the "analytics" setting, true by
        // default, is on.
        if (AppUtils.getDefaultPrefBoolean(ViewActivity.this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (AppUtils.getDefaultPrefBoolean(ViewActivity.this, "analytics", true)) {
            // The setting is read again on stop, so turning it off while the view is open skips
            // the stop report.
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    /**
     * Removes duplicate strings from al in place and returns the same list; afterwards the order
     * follows HashSet iteration rather than the order given. An empty list stays empty.
     */
    private static ArrayList<String> removeDuplicates(ArrayList<String> al) {

        HashSet<String> hs = new HashSet<String>(al);

        al.clear();
        al.addAll(hs);

        return al;

    }

    /**
     * Maps a message type code to a label: 1 gives received and 3 gives draft; everything else,
     * including 2, non-numbers and empty text, gives sent, because a failed parse leaves s at 0.
     */
    private String messageType(String value) {

        int s = 0;
        try {
            s = Integer.parseInt(value);
        } catch (Exception e) {
        }

        String status;
        switch (s) {

            case 1:
                status = getString(R.string.received);
                break;
            case 3:
                status = getString(R.string.draft);
                break;
            default:
                status = getString(R.string.sent);
                break;
        }

        return status;
    }

    /**
     * Maps a call type code: 1 incoming, 2 outgoing, 3 missed; any other code or unparsable text
     * gives an empty label.
     */
    private String callType(String value) {

        int s = 0;
        try {
            s = Integer.parseInt(value);
        } catch (Exception e) {
        }
        String status;
        switch (s) {
            case 1:
                status = getString(R.string.incoming);
                break;
            case 2:
                status = getString(R.string.outgoing);
                break;
            case 3:
                status = getString(R.string.missed);
                break;
            default:
                status = "";
                break;
        }

        return status;
    }

    /**
     * Builds the options popup anchored at v. Send and Restore are always offered, sort by name
     * only for contacts, and the two date sorts for every kind except mms, bookmarks, dictionary
     * and contact. The chosen item's id selects the action.
     */
    protected void showOptions(View v) {

        // The ids 0 to 4 given here are the values the click switch tests, so ids and cases must
        // stay in step.
        ActionItem send = new ActionItem(
                0, getString(R.string.send_to_email), null);

        ActionItem restore = new ActionItem(
                1, getString(R.string.restore), null);

        ActionItem ascending = new ActionItem(
                2, getString(R.string.sort_by_date_acs), null);

        ActionItem descending = new ActionItem(
                3, getString(R.string.sort_by_date_desc), null);

        ActionItem name = new ActionItem(
                4, getString(R.string.sort_by_name), null);

        QuickAction quickAction = new QuickAction(this);

        quickAction.addAction(send);

        quickAction.addAction(restore);

        // Contacts have no date column, so they get the name sort instead of the date sorts.
        if (choice.contentEquals("contact")) {
            quickAction.addAction(name);
        }

        // Date sorts are offered for sms, callog and calendar, which are the kinds applySort can
        // sort by date.
        if (!choice.contentEquals("mms") && !choice.contentEquals("bookmarks")
                && !choice.contentEquals("dictionary")
                && !choice.contentEquals("contact")) {
            quickAction.addAction(ascending);
            quickAction.addAction(descending);
        }

        quickAction
                .setOnItemClickListener(new QuickAction.OnItemClickListener() {

                    @Override
                    public void onItemClick(
                            QuickAction source, int pos,
                            int actionId) {

                        switch (actionId) {
                            case 0:

                                // the last selected sort order decides which file is sent
                                String sortedFile = null;

                                // Only flags of the kind on screen can be set, because applySort
                                // changes flags for the current choice alone and choice never
                                // changes in this activity; sortedFile stays null when no sort was
                                // applied.
                                if (calendarAscending)
                                    sortedFile = "CalendarSortedAsc.csv";

                                if (calendarDescending)
                                    sortedFile = "CalendarSortedDesc.csv";

                                if (smsAscending)
                                    sortedFile = "SmsSortedAsc.csv";

                                if (smsDescending)
                                    sortedFile = "SmsSortedDesc.csv";

                                if (callLogAscending)
                                    sortedFile = "CallogSortedAsc.csv";

                                if (callLogDescending)
                                    sortedFile = "CallogSortedDesc.csv";

                                if (contactsSorted)
                                    sortedFile = "ContactSorted.vcf";

                                // Passes the kind and the sorted file name, or null when no sort
                                // was applied, to BackupExporter.startExport.
                                new BackupExporter(ViewActivity.this)
                                        .startExport(choice, sortedFile);

                                break;
                            case 1:

                                // Saves the current kind as the only entry of the
                                // "restore_choices" list before starting RestoreActivity.
                                if (choice != null) {

                                    ArrayList<String> choicesList = new ArrayList<String>();

                                    choicesList.add(choice);

                                    AppUtils.saveStringList(choicesList,
                                            ViewActivity.this,
                                            "restore_choices");

                                    startActivity(new Intent(ViewActivity.this,
                                            RestoreActivity.class));

                                }

                                break;
                            case 2:

                                // Ids 2, 3 and 4 go to applySort, which does nothing for ids that
                                // do not fit the current kind.
                                applySort(choice, 2);

                                break;
                            case 3:

                                applySort(choice, 3);

                                break;
                            case 4:

                                applySort(choice, 4);

                                break;

                            default:
                                break;
                        }

                    }

                });

        quickAction.showAt(v);
    }

    /**
     * Sets the sort flags for choice and starts ExportTask, which writes the sorted file and then
     * reloads the table from it. For sms, callog and calendar id 2 means ascending and 3
     * descending, each clearing the other flag; for contact only id 4 applies. Other combinations
     * do nothing.
     */
    private void applySort(String choice, int actionId) {

        if (choice.contentEquals("sms")) {

            // SORT ASC
            if (actionId == 2) {

                smsAscending = true;
                smsDescending = false;
                // Each sort request rebuilds the sorted file from the unsorted backup before
                // reloading, so it reflects the backup's current content.
                new ExportTask().execute();
            }
            // DESC
            if (actionId == 3) {

                smsDescending = true;
                smsAscending = false;
                new ExportTask().execute();
            }

        }

        if (choice.contentEquals("callog")) {
            // ASC
            if (actionId == 2) {
                callLogAscending = true;
                callLogDescending = false;
                new ExportTask().execute();
            }
            // DESC
            if (actionId == 3) {
                callLogDescending = true;
                callLogAscending = false;
                new ExportTask().execute();
            }

        }

        if (choice.contentEquals("calendar")) {
            // ASC
            if (actionId == 2) {
                calendarAscending = true;
                calendarDescending = false;
                new ExportTask().execute();
            }
            // DESC
            if (actionId == 3) {
                calendarAscending = false;
                calendarDescending = true;
                new ExportTask().execute();
            }

        }

        if (choice.contentEquals("contact")) {
            // CONTACT
            if (actionId == 4) {

                // Contacts have one sort order; the flag stays set for later paging and sending.
                contactsSorted = true;

                new ExportTask().execute();
            }

        }

    }

    /**
     * Writes a sorted copy of the current backup file and, when no exception escapes, reloads the
     * view from it. The sort flags set by applySort decide which file is sorted and in which
     * direction.
     */
    class ExportTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;

        /**
         * Header line of the file being sorted, written first to the output.
         */
        String header = "";

        /**
         * Cleared only when an exception reaches the outer catch of exportSorted; failures caught
         * by the inner catches leave it true.
         */
        boolean success = true;

        /**
         * Set by the dialog's Cancel button; each read loop stops at its next line, and the
         * entries read so far are still written.
         */
        boolean cancelled = false;

        @Override
        protected Void doInBackground(String... params) {

            return exportSorted(params);

        }

        @Override
        protected void onPostExecute(Void result) {
            refreshList(result);
        }

        /**
         * Dismisses the dialog and, on success, clears the table and starts the loader for the
         * sorted file that matches the set flag.
         */
        protected void refreshList(final Void result) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (progressDialog != null) {

                            progressDialog.dismiss();
                        }

                    } catch (Exception e) {
                    }

                    // Only the flags of the current kind can be set and applySort always sets one,
                    // so exactly one loader starts.
                    if (success) {

                        // Clears the current rows before the loader for the sorted file starts
                        // filling the table.
                        tableLayout.removeAllViews();

                        if (calendarAscending)
                            new CalendarLoadTask()
                                    .execute("CalendarSortedAsc.csv");
                        if (calendarDescending)
                            new CalendarLoadTask()
                                    .execute("CalendarSortedDesc.csv");
                        if (smsAscending)
                            new SmsLoadTask().execute("SmsSortedAsc.csv");
                        if (smsDescending)
                            new SmsLoadTask()
                                    .execute("SmsSortedDesc.csv");
                        if (callLogAscending)
                            new CallLogLoadTask()
                                    .execute("CallogSortedAsc.csv");
                        if (callLogDescending)
                            new CallLogLoadTask()
                                    .execute("CallogSortedDesc.csv");
                        if (contactsSorted)
                            new ContactLoadTask()
                                    .execute("ContactSorted.vcf");

                    }

                }
            });

        }

        @Override
        protected void onPreExecute() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog = new ProgressDialog(ViewActivity.this);

                    // Back presses and outside taps do not close this dialog; only Cancel does,
                    // and it sets cancelled.
                    progressDialog.setCancelable(false);

                    progressDialog.setMessage(getString(R.string.please_wait));

                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();

                                    cancelled = true;

                                }
                            });

                    progressDialog.show();

                }
            });

        }

        /**
         * Builds a TreeMap ordered by the sort key and fills it from one backup file chosen by the
         * flags: SMS and call log lines by their date column, calendar events by dtstart, contacts
         * by name. It then writes the header and the map's values in key order to the matching
         * sorted file in the private directory. Returns null; the outcome is reported through
         * success.
         */
        protected Void exportSorted(String... lines) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {

                SortedMap<String, String> sorted;

                // equal keys are never merged, so duplicates are kept
                if (smsAscending || callLogAscending || calendarAscending || contactsSorted) {

                    // Keys are compared as plain strings, and returning -1 for equal strings means
                    // put never finds an existing key, so entries sharing a key are all kept. Keys
                    // b, a, b come out as a, b, b.
                    sorted = (new TreeMap<String, String>(new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            return s1.compareTo(s2) == 0 ? -1 : s1
                                    .compareTo(s2);
                        }
                    }));

                } else {

                    // The descending comparator swaps the operands so larger strings come first;
                    // equal keys are again all kept.
                    sorted = (new TreeMap<String, String>(new Comparator<String>() {
                        public int compare(String s1, String s2) {
                            return s2.compareTo(s1) == 0 ? -1 : s2
                                    .compareTo(s1);
                        }
                    }));

                }

                // SMS: the header is recognised by its full leading column list, and every other
                // line is put into the map under the cell at dateColumn.
                if (smsAscending || smsDescending) {

                    // The source is always the unsorted SmsBackup.csv, never an earlier sorted
                    // copy.
                    String data = getDir("easybackupdirdata",
                            Context.MODE_PRIVATE).toString()
                            + File.separator + "SmsBackup.csv";

                    InputStreamReader inputStreamReader1 = null;

                    try {

                        // A missing source file is caught below; the map stays empty and the
                        // output holds only the header value.
                        InputStream inputStream = new FileInputStream(new File(
                                data));

                        inputStreamReader1 = new InputStreamReader(inputStream);

                        BufferedReader reader = new BufferedReader(
                                inputStreamReader1);

                        String currentLine = null;

                        String[] columns = null;

                        int dateColumn = 0;

                        while ((currentLine = reader.readLine()) != null) {

                            // A cancel stops reading; entries already in the map are still
                            // written, so the sorted file can be partial.
                            if (cancelled) {
                                break;
                            }

                            columns = currentLine
                                    .split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                            if (currentLine
                                    .startsWith("Date/Time,Number,Name,Type,Message")) {
                                dateColumn = Arrays.asList(columns).indexOf(
                                        "date");
                                header = currentLine;
                            } else {
                                sorted.put(columns[dateColumn], currentLine);
                            }
                        }

                    } catch (Exception e3) {
                    } finally {
                        try {
                            inputStreamReader1.close();
                        } catch (Exception e3) {
                        }
                    }

                    // sdCard is the private easybackupdirdata directory, the same folder the
                    // loaders read the sorted copy from.
                    File sdCard = getDir("easybackupdirdata",
                            Context.MODE_PRIVATE);

                    File outFile = null;

                    // The output name follows the direction and matches the names the SMS loader
                    // and the send action use.
                    if (smsAscending) {
                        outFile = new File(sdCard, "SmsSortedAsc.csv");

                    } else {
                        outFile = new File(sdCard, "SmsSortedDesc.csv");
                    }

                    try {
                        FileOutputStream fos2 = new FileOutputStream(outFile);

                        writer = new OutputStreamWriter(fos2);

                    } catch (FileNotFoundException e2) {

                    }

                    try {
                        // The header is written without a newline; each entry below starts with
                        // one, so the file has no trailing blank line.
                        writer.write(header);
                        writer.flush();
                    } catch (IOException e1) {

                    }

                    // values() iterates in comparator order, ascending or descending as chosen
                    // above.
                    Collection<String> strs = sorted.values();

                    for (String s : strs) {

                        try {
                            // Each entry is preceded by a newline, so the header stays on the
                            // first line and entries follow one per line.
                            writer.write("\n" + s);
                            writer.flush();

                        } catch (IOException e) {

                        }

                    }

                    try {
                        // Closing flushes and releases the file before refreshList reloads the
                        // table from it.
                        writer.close();
                    } catch (IOException e) {

                    }

                    // Emptied after writing so the map holds no entries from this kind.
                    sorted.clear();
                }

                if (callLogAscending || callLogDescending) {

                    // Sorted from the unsorted CallLogBackup.csv.
                    String data = getDir("easybackupdirdata",
                            Context.MODE_PRIVATE).toString()
                            + File.separator + "CallLogBackup.csv";

                    InputStreamReader inputStreamReader1 = null;

                    try {

                        InputStream inputStream = new FileInputStream(new File(
                                data));

                        inputStreamReader1 = new InputStreamReader(inputStream);

                        BufferedReader reader = new BufferedReader(
                                inputStreamReader1);

                        String currentLine = null;

                        // Only the first line beginning with Date/Time is taken as the header;
                        // later such lines are treated as entries.
                        boolean first = true;

                        String[] columns = null;

                        int dateColumn = 0;

                        while ((currentLine = reader.readLine()) != null) {

                            if (cancelled) {
                                break;
                            }

                            columns = currentLine
                                    .split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                            if (first && currentLine.startsWith("Date/Time")) {

                                dateColumn = Arrays.asList(columns).indexOf(
                                        "date");
                                header = currentLine;
                                first = false;
                            } else {
                                sorted.put(columns[dateColumn], currentLine);
                            }

                        }

                    } catch (Exception e3) {
                    } finally {
                        try {
                            inputStreamReader1.close();
                        } catch (Exception e3) {
                        }
                    }

                    File sdCard = getDir("easybackupdirdata",
                            Context.MODE_PRIVATE);

                    File outFile = null;

                    // The output name must match what CallLogLoadTask receives for the active flag
                    // in refreshList and in paging.
                    if (callLogAscending) {
                        outFile = new File(sdCard, "CallogSortedAsc.csv");

                    } else {
                        outFile = new File(sdCard, "CallogSortedDesc.csv");
                    }

                    try {
                        FileOutputStream fos2 = new FileOutputStream(outFile);

                        writer = new OutputStreamWriter(fos2);

                    } catch (FileNotFoundException e2) {

                    }

                    try {
                        writer.write(header);
                        writer.flush();
                    } catch (IOException e1) {

                    }

                    Collection<String> strs = sorted.values();

                    for (String s : strs) {

                        try {
                            writer.write("\n" + s);
                            writer.flush();

                        } catch (IOException e) {

                        }

                    }

                    try {
                        writer.close();
                    } catch (IOException e) {

                    }

                    sorted.clear();
                }

                if (calendarAscending || calendarDescending) {

                    // Sorted from the unsorted Calendar.csv.
                    String data = getDir("easybackupdirdata",
                            Context.MODE_PRIVATE).toString()
                            + File.separator + "Calendar.csv";

                    InputStreamReader inputStreamReader1 = null;

                    try {

                        InputStream inputStream = new FileInputStream(new File(
                                data));

                        inputStreamReader1 = new InputStreamReader(inputStream);

                        BufferedReader reader = new BufferedReader(
                                inputStreamReader1);

                        String currentLine = null;

                        String[] columns = null;

                        int startColumn = 0;

                        while ((currentLine = reader.readLine()) != null) {

                            if (cancelled) {
                                break;
                            }

                            columns = currentLine
                                    .split(",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))");

                            // The calendar header is found by prefix; only *Events lines go into
                            // the map, so other lines are left out of the sorted copy.
                            if (currentLine.startsWith("Events_Col")) {
                                startColumn = Arrays.asList(columns).indexOf(
                                        "dtstart");
                                header = currentLine;
                            }

                            if (currentLine.startsWith("*Events")) {
                                sorted.put(columns[startColumn], currentLine);
                            }

                        }

                    } catch (Exception e3) {
                    } finally {
                        try {
                            inputStreamReader1.close();
                        } catch (Exception e3) {
                        }
                    }

                    File sdCard = getDir("easybackupdirdata",
                            Context.MODE_PRIVATE);

                    File outFile = null;

                    if (calendarAscending) {
                        outFile = new File(sdCard, "CalendarSortedAsc.csv");

                    } else {
                        outFile = new File(sdCard, "CalendarSortedDesc.csv");
                    }

                    try {
                        FileOutputStream fos2 = new FileOutputStream(outFile);

                        writer = new OutputStreamWriter(fos2);

                    } catch (FileNotFoundException e2) {

                    }

                    try {
                        writer.write(header);
                        writer.flush();
                    } catch (IOException e1) {

                    }

                    Collection<String> strs = sorted.values();

                    for (String s : strs) {

                        try {
                            writer.write("\n" + s);
                            writer.flush();

                        } catch (IOException e) {

                        }

                    }

                    try {
                        writer.close();
                    } catch (IOException e) {

                    }

                    sorted.clear();
                }

                // Contacts: each card is reduced to its FN line, its TEL lines and its EMAIL
                // lines, joined with the ;#; marker and keyed by name, then written back as one
                // new card per entry.
                if (contactsSorted) {

                    // Sorted from the unsorted ContactBackup.vcf.
                    String data = getDir("easybackupdirdata",
                            Context.MODE_PRIVATE).toString()
                            + File.separator + "ContactBackup.vcf";

                    InputStreamReader inputStreamReader1 = null;

                    try {

                        InputStream inputStream = new FileInputStream(new File(
                                data));

                        inputStreamReader1 = new InputStreamReader(inputStream);

                        BufferedReader reader = new BufferedReader(
                                inputStreamReader1);

                        String currentLine = null;

                        String name = "";

                        String fullNameLine = "";

                        String contactNumbers = "";

                        String contactEmails = "";

                        int telCount = 0;

                        int domCount = 0;

                        while ((currentLine = reader.readLine()) != null) {

                            if (cancelled) {
                                break;
                            }

                            // A new card resets the collected values to "-", which is written as
                            // its own line when a card has no phone or e-mail line.
                            if (currentLine.contentEquals("BEGIN:VCARD")) {

                                contactNumbers = "-";

                                contactEmails = "-";

                                name = "-";

                                telCount = 0;

                                domCount = 0;

                            }

                            try {
                                if (currentLine.startsWith("FN:")) {

                                    String[] fn = currentLine.split(":");

                                    // name is the text between the first and second colon of the
                                    // FN line; the whole line is kept so it can be written back
                                    // unchanged.
                                    name = fn[1];

                                    fullNameLine = currentLine;

                                }

                                // An FN line with parameters gives an empty name, replaced at
                                // END:VCARD by the card's TEL lines as the sort key.
                                if (currentLine.startsWith("FN;")) {

                                    name = "";

                                    fullNameLine = currentLine;
                                }

                            } catch (Exception e3) {
                            }

                            try {
                                if (currentLine.startsWith("TEL;")) {

                                    if (telCount == 0) {
                                        contactNumbers = currentLine;
                                    } else {
                                        // Several TEL lines are joined with newlines, so they are
                                        // written back one per line.
                                        contactNumbers = contactNumbers + "\n"
                                                + currentLine;
                                    }

                                    telCount++;

                                }

                            } catch (Exception e3) {
                            }

                            try {
                                if (currentLine.startsWith("EMAIL;")) {

                                    if (domCount == 0) {
                                        contactEmails = currentLine;
                                    } else {
                                        contactEmails = contactEmails + "\n"
                                                + currentLine;
                                    }

                                    domCount++;

                                }

                            } catch (Exception e3) {
                            }

                            if (currentLine.contentEquals("END:VCARD")) {
                                // A card with an empty name is sorted by its TEL lines instead.
                                if (name.contentEquals("")) {
                                    name = contactNumbers;
                                }

                                // The ;#; marker separates the three parts so they can be split
                                // apart again when writing.
                                sorted.put(name, fullNameLine + ";#;"
                                        + contactNumbers + ";#;" + contactEmails);
                            }

                        }

                    } catch (Exception e3) {
                    } finally {
                        try {
                            inputStreamReader1.close();
                        } catch (Exception e4) {
                        }
                    }

                    File sdCard = getDir("easybackupdirdata",
                            Context.MODE_PRIVATE);

                    // Contacts have one sorted file, whatever the direction.
                    File outFile = new File(sdCard, "ContactSorted.vcf");

                    try {
                        FileOutputStream fos2 = new FileOutputStream(outFile);

                        writer = new OutputStreamWriter(fos2);

                    } catch (FileNotFoundException e) {

                    }

                    Collection<String> strs = sorted.values();

                    for (String s2 : strs) {

                        try {

                            // split[0] is the FN line, split[1] the TEL lines and split[2] the
                            // EMAIL lines; each is written on its own line between BEGIN and END.
                            String[] split = s2.split(";#;");

                            try {
                                writer.write("BEGIN:VCARD\n");
                                writer.flush();
                            } catch (IOException e) {

                            }

                            try {
                                writer.write(split[0] + "\n");
                                writer.flush();
                            } catch (IOException e) {

                            }

                            try {
                                writer.write(split[1] + "\n");
                                writer.flush();
                            } catch (IOException e) {

                            }

                            try {
                                writer.write(split[2] + "\n");
                                writer.flush();
                            } catch (IOException e) {

                            }

                            try {
                                writer.write("END:VCARD\n");
                                writer.flush();
                            } catch (IOException e) {

                            }

                        } catch (Exception e) {
                        }

                    }

                    try {
                        // Closing completes the file before refreshList starts ContactLoadTask on
                        // it.
                        writer.close();
                    } catch (IOException e) {

                    }
                    sorted.clear();

                }

            } catch (Exception e) {

                // Only an exception reaching this catch marks the export as failed; refreshList
                // then leaves the table as it is.
                success = false;

            }

            // The task's result type is Void, so null is the only possible return value.
            return null;

        }
    }

}
