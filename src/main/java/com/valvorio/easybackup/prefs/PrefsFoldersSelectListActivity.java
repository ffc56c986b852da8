package com.valvorio.easybackup.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Activity where the user selects the folders to back up.
 * <p>
 * This activity lets the user browse the directories of the device, starting at the external
 * storage directory, and add them to the folders to back up. Folders already selected are not
 * listed.
 * </p>
 */
@SuppressLint({"NewApi", "InflateParams"})
public class PrefsFoldersSelectListActivity extends Activity {

    // Variable to store the current path
    private String currentPath;

    // Variables to keep track of specific views
    private TextView pathTitle;
    private ListView listView;

    // Variables for keeping track of specific values
    private boolean restoreScroll;
    private Parcelable listState;

    // Entries Array, and DirectoryListAdapter for showing them
    private ArrayList<DirectoryEntry> entries;
    private DirectoryListAdapter adapter;

    // Initial creation method
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Superclass call
        super.onCreate(savedInstanceState);

        // Define the layout and set up the tracker
        setContentView(R.layout.backup_folders_select);
        try {
            ((AppEasyBackup) getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
        } catch (Exception ex) {
            // Do nothing
        }

        // Create an Array List for potential entries and set a default path
        entries = new ArrayList<DirectoryEntry>();
        // Browsing starts at the external storage root, but navigateUp can go above it, up to "/".
        currentPath = Environment.getExternalStorageDirectory().getPath();

        // Find the path title, apply the default font
        pathTitle = (TextView) findViewById(R.id.pathtitletext);
        AppUtils.applyFontToTextView(pathTitle, this);

        // Initiate the directory loading task
        DirectoryLoadTask dload_task = new DirectoryLoadTask();
        // The path to list is passed as params[0].
        dload_task.execute(new String[] {
            currentPath
        });
    }

    public void onClickAdd(View view) {
        try {
            // The button's tag holds the row's DirectoryEntry, set in getView.
            DirectoryEntry dirEntry = (DirectoryEntry) view.getTag();
            ArrayList<String> tempList = AppUtils.loadStringList(this, "folders_to_backup");
            if (tempList == null) {
                tempList = new ArrayList<String>();
            }
            // Each path is stored at most once, and a path already present is not saved again.
            if (!tempList.contains(dirEntry.entryPath)) {
                tempList.add(dirEntry.entryPath);
                AppUtils.saveStringList(tempList, this, "folders_to_backup");
            }
            // The added folder is dropped from the listing, keeping selected folders out of view.
            for (int i = 0; i < entries.size(); i++) {
                DirectoryEntry curEntry = entries.get(i);
                if (curEntry.entryPath.contentEquals(dirEntry.entryPath)) {
                    entries.remove(i);
                    // Paths within one directory are unique, so the first match is the only one.
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Do nothing
        }
    }

    // Makes an entry into the Directory ArrayList
    private void addEntry(final String entryName, final String entryDate, final String entryPath) {
        // Called from doInBackground, so the add is posted to the UI thread, which owns entries.
        // These posts queue ahead of onPostExecute, so the sort in showResults sees every entry.
        runOnUiThread(new Runnable() {
            public void run() {
                // Entries from a listing of another directory than the current path are dropped.
                if (!new File(currentPath).equals(new File(entryPath).getParentFile())) {
                    return;
                }
                DirectoryEntry nDir = new DirectoryEntry();
                nDir.entryName = entryName;
                nDir.entryDate = entryDate;
                nDir.entryPath = entryPath;
                entries.add(nDir);
            }
        });
    }

    // Scroll to the end of the HorizontalView (path listing)
    // (Posted from within a separate Thread)
    private void scrollToEnd() {
        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R
                .id.scroll);

        if (scrollView != null) {
            // The worker thread only posts back. The scroll itself runs on the UI thread after
            // work already queued there, such as the title change just made.
            new Thread(new Runnable() {
                public void run() {
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    });
                }
            }).start();
        }
    }

    // Comparator ordering directories by name, ignoring case
    private static Comparator<DirectoryEntry> NAME_COMPARATOR = new Comparator<DirectoryEntry>() {
        @Override
        public int compare(DirectoryEntry entry1, DirectoryEntry entry2) {
            return compareEntries(entry1, entry2);
        }

        /**
         * Compare entries by their name.
         * 
         * @param entry1
         *            the first entry
         * @param entry2
         *            the second entry
         * @return negative number if entry1 comes first, positive number if entry2 comes first, zero
         *         in any other case
         */
        public int compareEntries(DirectoryEntry entry1, DirectoryEntry entry2) {
            try {
                // Case is ignored, so "android", "DCIM" and "Music" sort in that order. A null
                // name throws NullPointerException, which is not caught here but is caught in
                // sortEntries.
                return entry1.entryName.compareToIgnoreCase(entry2.entryName);
            } catch (ArrayIndexOutOfBoundsException aioobEx) {
                // Do nothing
                return 0;
            }
        }
    };

    // Sorting the loaded data
    private ArrayList<DirectoryEntry> sortEntries(ArrayList<DirectoryEntry> collection) {
        try {
            // Sorts in place and returns the same list object. If the sort throws, the list keeps
            // whatever order it has.
            Collections.sort(collection, NAME_COMPARATOR);
        } catch (Exception ex) {
            // Do nothing
        }
        return collection;
    }

    // Button provides navigation to the parent directory
    public void onClickBackOneStep(View view) {
        navigateUp();
    }

    // Navigate to the parent directory
    private void navigateUp() {
        try {
            // If it's not the root directory, cut off one tier
            if (!currentPath.contentEquals("/") && !currentPath.contentEquals("")) {
                // Splitting on runs of slashes lets the loop drop the last segment and skip empty
                // pieces. "/storage/emulated/0" gives "/storage/emulated", and "/a/b/" gives "/a".
                String[] split = currentPath.split("/+");
                currentPath = "";
                for (int i = 0; i < split.length - 1; i++) {
                    if (!split[i].contentEquals("")) {
                        currentPath = currentPath + "/" + split[i];
                    }
                }

                // Update the list of subfolders
                if (!isFinishing()) {
                    // The old listing is cleared at once so it is not shown while the parent
                    // loads.
                    entries.clear();
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                // A top-level path such as "/sdcard" rebuilds to "". It becomes "/" so the next
                // step up closes the screen and child names are joined without a double slash.
                if (currentPath.contentEquals("")) {
                    currentPath = currentPath + "/";
                }
                if (!isFinishing()) {
                    DirectoryLoadTask dload_task = new DirectoryLoadTask();
                    dload_task.execute(new String[] {
                        currentPath
                    });
                }
                if (pathTitle != null) {
                    pathTitle.setText(currentPath);
                }
                // Going up restores the list position saved on the last descent. listState holds
                // only that one position.
                restoreScroll = true;
                scrollToEnd();
            } else {
                // At "/" or an empty path there is no parent, so the screen closes.
                finish();
                overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
            }
        } catch (Exception ex) {
            // Any failure while going up leaves the screen.
            finish();
        }
    }

    // Return to the previous screen
    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    // Go up one directory, or leave at the root
    @Override
    public void onBackPressed() {
        // Back walks up one directory at a time and only leaves at the root. goBack leaves from
        // any depth.
        navigateUp();
    }

    // Google Analytics session start
    @Override
    public void onStart() {
        super.onStart();
        // Reporting follows the "analytics" preference, which defaults to on. onStop checks the
        // same preference.
        if (AppUtils.getDefaultPrefBoolean(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    // Google Analytics session stop
    @Override
    public void onStop() {
        super.onStop();
        if (AppUtils.getDefaultPrefBoolean(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    /**
     * Contains information about a directory.
     */
    protected class DirectoryEntry {
        protected String entryName;
        protected String entryDate;
        protected String entryPath;
    }

    // The structure for the list items
    class DirectoryRowHolder {

        // Variables to make up the layout
        TextView nameView;
        TextView dateView;
        Button actionButton;
    }

    // Adapter to fill in list view with subfolders in current directory
    private class DirectoryListAdapter extends ArrayAdapter<DirectoryEntry> {

        // The array list of directories and the holder of the current row
        private ArrayList<DirectoryEntry> entryItems;
        /**
         * Shared across getView calls and overwritten on every call, so it is only meaningful
         * within one call.
         */
        private DirectoryRowHolder currentHolder;

        // Constructor: establish the adapter
        public DirectoryListAdapter(Context context, int textViewResourceId,
                ArrayList<DirectoryEntry> Items) {
            super(context, textViewResourceId, Items);
            entryItems = Items;
        }

        // Set the list up
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            try {
                if (v != null) {
                    // If it exists already, browse through it
                    currentHolder = (DirectoryRowHolder) v.getTag();
                } else {
                    // If it does not yet exist, create a new entry
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.backup_folders_select_row, parent, false);

                    // Populate it with name, date, and action button
                    currentHolder = new DirectoryRowHolder();
                    currentHolder.nameView = (TextView) v.findViewById(R.id.textview1);
                    currentHolder.dateView = (TextView) v.findViewById(R.id.textview3);
                    // The action button's tag gets the row's entry below, and onClickAdd reads it
                    // from there.
                    currentHolder.actionButton = (Button) v.findViewById(R.id.button1);
                    v.setTag(currentHolder);
                }

                // The current entry
                DirectoryEntry currentListItem = entryItems.get(position);
                if (currentListItem != null) {
                    currentHolder.nameView.setText(currentListItem.entryName);
                    currentHolder.dateView.setText(currentListItem.entryDate);

                    // Add the directory to the field 'tag'
                    currentHolder.actionButton.setTag(currentListItem);
                }
            } catch (Exception ex) {
                // Do nothing
            }

            return v;
        }
    }

    /**
     * Loads (re-loads) the DirectoryListAdapter with directory information.
     * <p>
     * This class contains whatever happens during the asynchronous loading (and rendering) of data
     * in the Adapter behind the List View.
     * </p>
     */
    class DirectoryLoadTask extends AsyncTask<String, Integer, Void> {
        File currentDir;
        File[] listing;

        @Override
        protected Void doInBackground(String... params) {
            return loadDirectory(params);
        }

        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                public void run() {

                    // Clear previous entries
                    try {
                        if (entries != null && !entries.isEmpty()) {
                            entries.clear();
                        }
                        if (adapter != null && !adapter.isEmpty()) {
                            adapter.clear();
                        }
                    } catch (Exception ex) {
                        // Do nothing
                    }

                    // Hide main view before the task finishes
                    listView = (ListView) findViewById(R.id.listview1);
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                    ProgressBar barLoading = (ProgressBar) findViewById(R.id.barloading);
                    if (barLoading != null) {
                        barLoading.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            showResults(result);
        }

        protected Void loadDirectory(String... paths) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {
                ArrayList<String> tempList = AppUtils.loadStringList(
                        PrefsFoldersSelectListActivity.this, "folders_to_backup");
                if (tempList == null) {
                    tempList = new ArrayList<String>();
                }

                // List directories
                currentDir = new File(paths[0]);
                // listFiles returns null for a path that is not a readable directory, and the
                // listing then stays empty.
                listing = currentDir.listFiles();
                if (listing != null) {
                    // For each file in the current directory
                    for (File child : listing) {

                        // If it's a directory not selected yet, add it
                        if (child.isDirectory() && !tempList.contains(child.getPath())) {
                            // Only directories whose exact path string is not already stored are
                            // listed. Dates use the "list_date_preference" pattern, falling back
                            // to "yyyy-MM-dd kk:mm:ss".
                            addEntry(
                                    child.getName(),
                                    (String) DateFormat.format(AppUtils.getDefaultPrefString(
                                            PrefsFoldersSelectListActivity.this,
                                            "list_date_preference", "yyyy-MM-dd kk:mm:ss"),
                                            child.lastModified()), child.getPath());
                        }
                    }
                }
            } catch (final Exception ex) {
                // Do nothing
            }

            return null;
        }

        protected void showResults(Void result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isFinishing()) {

                        // Set the adapter
                        entries = sortEntries(entries);
                        // entries was sorted by name just above. The new adapter is backed by that
                        // same list, so onClickAdd's removals show after notifyDataSetChanged.
                        adapter = new DirectoryListAdapter(PrefsFoldersSelectListActivity.this,
                                R.layout.backup_folders_select_row, entries);

                        // Only continue if the views were initiated
                        if (listView != null && adapter != null) {
                            // Set the list items' background color to be
                            // transparent while scrolling (performance)
                            listView.setCacheColorHint(Color.TRANSPARENT);

                            // Activates the list view's adapter
                            listView.setAdapter(adapter);

                            // Setting the scroll position to where it was before
                            if (listState != null && restoreScroll) {
                                // Restored only after going up. A descent sets restoreScroll to
                                // false, so the saved position is not applied to the child list.
                                listView.onRestoreInstanceState(listState);
                            }

                            // When an item in the list is clicked
                            listView.setOnItemClickListener(new OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                                    DirectoryRowHolder viewHolder = (DirectoryRowHolder) view
                                            .getTag();
                                    // The current position is saved first so navigateUp can return
                                    // to it.
                                    if (viewHolder != null) {
                                        // Save current scroll position
                                        listState = listView
                                                .onSaveInstanceState();

                                        // Remove current entries
                                        entries.clear();

                                        // Add this path to and navigate
                                        // into the currently selected dir
                                        if (currentPath.contentEquals("/")) {
                                            // At the root the name is appended directly to avoid
                                            // "//": "/" plus "sdcard" gives "/sdcard".
                                            currentPath = currentPath
                                                    + viewHolder.nameView.getText();
                                        } else {
                                            // Elsewhere a slash joins them: "/sdcard" plus "DCIM"
                                            // gives "/sdcard/DCIM".
                                            currentPath = currentPath + "/"
                                                    + viewHolder.nameView.getText();
                                        }

                                        // Update List
                                        DirectoryLoadTask dloadTask = new DirectoryLoadTask();
                                        // The new task clears the old rows in onPreExecute and
                                        // lists the child directory.
                                        dloadTask.execute(new String[] {
                                            currentPath
                                        });

                                        // Update the path title
                                        if (pathTitle != null) {
                                            pathTitle.setText(currentPath);
                                        }

                                        // Scroll to the end of the title
                                        restoreScroll = false;
                                        // The path title is scrolled to show its end, where the
                                        // new segment appears.
                                        scrollToEnd();
                                    }
                                }
                            });

                            // Try to show the newly loaded content
                            try {
                                listView.setVisibility(View.VISIBLE);
                                Animation fadeIn = AnimationUtils
                                        .loadAnimation(
                                                PrefsFoldersSelectListActivity.this,
                                                R.anim.fade_in_2);
                                listView.startAnimation(fadeIn);
                                ProgressBar barLoading = (ProgressBar) findViewById(R.id.barloading);
                                if (barLoading != null) {
                                    barLoading.setVisibility(View.GONE);
                                }
                            } catch (Exception ex) {
                                // Do nothing
                            }
                        }

                        // Update the path title
                        if (pathTitle != null) {
                            // Also sets the title after the first load started from onCreate,
                            // which does not set it anywhere else.
                            pathTitle.setText(currentPath);
                        }
                    }
                }
            });
        }
    }
}
