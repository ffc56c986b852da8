package com.valvorio.easybackup.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings screen which lists the currently selected folders to back up.
 */
@SuppressLint({ "NewApi", "InflateParams" })
public class PrefsFoldersListActivity extends Activity {

    // Whether the list should be reloaded when the activity resumes
    private boolean reloadOnResume;

    // List view
    private ListView listView;

    // Arrays for the Folders list
    private ArrayList<FolderEntry> folders;

    // Adapter for the Folders list view's Array of items
    private FolderListAdapter adapter;

    // Initial creation method
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Superclass's method
        super.onCreate(savedInstanceState);

        // Layout
        setContentView(R.layout.prefs_folders_list_activity);

        // Get tracker for Analytics
        try {
            ((AppEasyBackup) getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
        } catch (Exception ex) {
            // Do nothing
        }

        // Set the title's font
        AppUtils.applyBoldFontToTextView(
                (TextView) PrefsFoldersListActivity.this.findViewById(R.id.titletext),
                PrefsFoldersListActivity.this);

        // Set the appearance of the button
        Button addBtn = (Button) PrefsFoldersListActivity.this.findViewById(R.id.button1);
        AppUtils.applyFontToButton(addBtn, PrefsFoldersListActivity.this);

        // Get an Array List to populate with data for any potential entries
        folders = new ArrayList<FolderEntry>();

        // Run the folder loading task
        FolderLoadTask fLoad_Task = new FolderLoadTask();
        // The parameters are unused. The task reads the selected paths from the stored
        // "folders_to_backup" list itself.
        fLoad_Task.execute(new String[0]);
    }

    // Opens the folder picker, which writes new choices to "folders_to_backup". The flag set below
    // makes onResume reload this list when the user comes back.
    public void onClickAdd(View view) {
        startActivity(new Intent(PrefsFoldersListActivity.this,
                PrefsFoldersSelectListActivity.class));
        overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
        reloadOnResume = true;
    }

    // Makes an entry into the Folders ArrayList
    private void addEntry(final String folderName, final String folderPath) {
        // Called from doInBackground, so the add is posted to the UI thread, which owns the list
        // behind the adapter. These posts queue ahead of onPostExecute, so the list is complete
        // when the adapter is built.
        runOnUiThread(new Runnable() {
            public void run() {
                FolderEntry nFolder = new FolderEntry();
                nFolder.folderName = folderName;
                nFolder.folderPath = folderPath;
                folders.add(nFolder);
            }
        });
    }

    // Show dialog to remove a folder from the list
    private void showRemoveDialog(String folderPath, FolderRowHolder viewHolder, View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(PrefsFoldersListActivity.this);
            builder.setMessage(R.string.remove_from_list)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            try {
                                // The stored list is read when Yes is pressed, but it is saved
                                // only after the animation ends.
                                ArrayList<String> tempList = AppUtils.loadStringList(
                                        PrefsFoldersListActivity.this, "folders_to_backup");
                                Animation anim = AppUtils
                                        .createRandomAnimation(PrefsFoldersListActivity.this);
                                anim.setAnimationListener(new AnimationListener() {
                                    public void onAnimationStart(Animation animation) {
                                        // Do nothing
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                        // Do nothing
                                    }

                                    // Data changes wait for the animation's end so the row
                                    // animates out before the list shrinks under it.
                                    public void onAnimationEnd(Animation animation) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The entry was put on the name view's tag by
                                                    // getView.
                                                    FolderEntry folEntry = (FolderEntry) viewHolder.nameView
                                                            .getTag();
                                                    // FolderEntry does not override equals, so this
                                                    // removes by identity: the exact object taken from
                                                    // the tag.
                                                    folders.remove(folEntry);
                                                    adapter.notifyDataSetChanged();
                                                    // Removes the first stored path equal to folderPath,
                                                    // and the rest keep their order. The shortened list
                                                    // is then saved.
                                                    tempList.remove(folderPath);
                                                    AppUtils.saveStringList(tempList,
                                                            PrefsFoldersListActivity.this,
                                                            "folders_to_backup");
                                                    // Recomputed from the list just saved, so the total
                                                    // reflects the removal.
                                                    updateTotalSize();
                                                } catch (Exception ex) {
                                                    // Do nothing
                                                }
                                            }
                                        });
                                    }
                                });
                                view.startAnimation(anim);
                            } catch (Exception ex) {
                                // Do nothing
                            }
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog removeDialog = builder.create();

            removeDialog.show();
        } catch (Exception iEx) {
            // Do nothing
        }
    }

    // Update TextView to show total size
    private void updateTotalSize() {
        // Any failure, including an unreadable stored list, leaves the label as it was.
        try {
            // Create vars in preparation for size check
            ArrayList<String> tempList = AppUtils.loadStringList(this, "folders_to_backup");
            // Summed in a long because an int would overflow past about 2.1 billion bytes. Folders
            // of 1,000,000, 250,000 and 0 bytes give 1,250,000.
            long rTotal = 0;
            TextView tv23 = (TextView) findViewById(R.id.textView_2);

            // Figure out the total size of selected folders
            for (String curPathP : tempList) {
                File curDirP = new File(curPathP);
                // this is the method that returns the size
                rTotal = rTotal + AppUtils.getDirectorySize(curDirP);
            }

            // Transform size to an easier-to-read value, and show it
            if (rTotal > 0) {
                // Shown as the "total" string, a space, then the size formatted with the "#,##0.#"
                // pattern.
                AppUtils.applyFontToTextView(tv23, PrefsFoldersListActivity.this);
                tv23.setText(Html.fromHtml(getString(R.string.total) + " "
                        + AppUtils.formatSizeWithPattern(rTotal, "#,##0.#")));
            } else {
                // Reached when the sizes sum to zero, which includes an empty selection. The label
                // is cleared.
                tv23.setText("");

                // Delete the "keep_selection" marker file
                File filePath = new File(this.getDir("store", Context.MODE_PRIVATE),
                        "keep_selection");
                // With nothing to back up, the "keep_selection" file in the private "store"
                // directory is removed. delete returns false when the file is absent, and that
                // result is ignored.
                filePath.delete();
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if reload should be performed
        if (reloadOnResume) {
            // Reloads only after onClickAdd, so returning from the picker shows its additions.
            FolderLoadTask fload_task = new FolderLoadTask();
            fload_task.execute(new String[0]);
            // Cleared so later resumes, such as coming back from another app, do not reload again.
            reloadOnResume = false;
        }
    }

    // Return to the previous screen
    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    // Return to the previous screen
    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super so the same exit transition as goBack is
        // used.
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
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
     * Holds the views of a folder list row.
     */
    class FolderRowHolder {
        /**
         * The holder is kept in the row view's tag, while nameView's own tag holds the row's
         * FolderEntry.
         */
        TextView nameView;
        TextView pathView;
    }

    /**
     * Contains information about a selected folder.
     */
    protected class FolderEntry {
        protected String folderName;

        protected String folderPath;
    }

    // Adapter to fill in list view with folders to back up
    private class FolderListAdapter extends ArrayAdapter<FolderEntry> {

        // The array list of folders and the holder of the current row
        private ArrayList<FolderEntry> folderItems;
        /**
         * Shared across getView calls and overwritten on every call, so it is only meaningful
         * within one call.
         */
        private FolderRowHolder currentHolder;

        // Constructor: establish the adapter
        public FolderListAdapter(Context context, int textViewResourceId,
                ArrayList<FolderEntry> Items) {
            super(context, textViewResourceId, Items);
            folderItems = Items;
        }

        // Set the list up
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            try {
                // Recycled rows already carry their holder in the tag. New rows are inflated and
                // given one.
                if (v != null) {
                    // If it exists already, browse through it
                    currentHolder = (FolderRowHolder) v.getTag();
                } else {
                    // If it does not yet exist, create a new entry
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.backup_folders_row, parent, false);

                    // Populate it with name and path information
                    currentHolder = new FolderRowHolder();
                    currentHolder.nameView = (TextView) v.findViewById(R.id.textview1);
                    currentHolder.pathView = (TextView) v.findViewById(R.id.textview2);
                    v.setTag(currentHolder);
                }

                // folderItems is the activity's folders list itself, so adds and removes there
                // show after notifyDataSetChanged.
                final FolderEntry currentListItem = folderItems.get(position);
                if (currentListItem != null) {
                    currentHolder.nameView.setText(currentListItem.folderName);
                    currentHolder.pathView.setText(currentListItem.folderPath);

                    // Keep the entry in the name view's tag
                    currentHolder.nameView.setTag(currentListItem);
                }
            } catch (Exception ex) {
                // Do nothing
            }
            return v;
        }
    }

    /**
     * Loads (re-loads) the FolderListAdapter with folder information.
     * <p>
     * This class contains whatever happens during the asynchronous loading (and rendering) of data
     * in the Adapter behind the currently selected folders.
     * </p>
     */
    class FolderLoadTask extends AsyncTask<String, Integer, Void> {
        /**
         * Kept as a field because showResults uses its size to show or hide the separator line.
         */
        ArrayList<String> tempList;

        @Override
        protected Void doInBackground(String... params) {
            return loadFolders(params);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so this runs at once and the clearing
            // finishes before doInBackground starts adding.
            runOnUiThread(new Runnable() {
                public void run() {

                    // Clear previous entries
                    try {
                        if (folders != null && !folders.isEmpty()) {
                            folders.clear();
                        }
                        if (adapter != null && !adapter.isEmpty()) {
                            // The adapter is backed by folders, so this also tells the old list
                            // view that it is now empty.
                            adapter.clear();
                        }
                    } catch (Exception ex) {
                        // Do nothing
                    }

                    // Hide main view before the loading finishes
                    listView = (ListView) findViewById(R.id.listView1);
                    // listView is only assigned here, and showResults depends on this lookup
                    // having run.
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

        protected Void loadFolders(String... paths) {
            // Sets this worker thread to normal priority for the load.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {
                // Get a list of currently backed up paths
                tempList = AppUtils.loadStringList(PrefsFoldersListActivity.this,
                        "folders_to_backup");
                // When nothing is stored, an empty list keeps the loop and the size check in
                // showResults working.
                if (tempList == null) {
                    tempList = new ArrayList<String>();
                }

                // Create an entry for each of the currently backed up folders
                for (String curPathP : tempList) {
                    File curDirP = new File(curPathP);
                    // The name is the last path segment: "/sdcard/DCIM" gives the name "DCIM" and
                    // the path "/sdcard/DCIM".
                    addEntry(curDirP.getName(), curDirP.getPath());
                }
            } catch (final Exception ex) {
                // Do nothing
            }

            return null;
        }

        // Request that the results are shown once the loading task has finished
        protected void showResults(Void result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // All view work is skipped once the activity is closing.
                    if (!isFinishing()) {

                        // Set the adapter
                        adapter = new FolderListAdapter(PrefsFoldersListActivity.this,
                                R.layout.backup_folders_row, folders);

                        // Only continue if the views were initiated
                        if (listView != null && adapter != null) {
                            // Set the list items' background color to be
                            // transparent while scrolling (performance)
                            listView.setCacheColorHint(Color.TRANSPARENT);

                            // Activates the list view's adapter
                            listView.setAdapter(adapter);

                            // When an item in the list is clicked
                            listView.setOnItemClickListener(new OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                                    // Rows without a holder are ignored. The entry comes from the
                                    // name view's tag set in getView.
                                    FolderRowHolder viewHolder = (FolderRowHolder) view.getTag();
                                    if (viewHolder != null) {
                                        FolderEntry dirEntry = (FolderEntry) viewHolder.nameView
                                                .getTag();
                                        String curPath = dirEntry.folderPath;
                                        showRemoveDialog(curPath, viewHolder, view);
                                    }
                                }
                            });

                            // Try to show the newly loaded content
                            try {
                                listView.setVisibility(View.VISIBLE);
                                Animation fadeIn = AnimationUtils.loadAnimation(
                                        PrefsFoldersListActivity.this, R.anim.fade_in_2);
                                listView.startAnimation(fadeIn);
                                ProgressBar barLoading = (ProgressBar) findViewById(R.id.barloading);
                                if (barLoading != null) {
                                    barLoading.setVisibility(View.GONE);
                                }
                            } catch (Exception ex) {
                                // Do nothing
                            }
                        }

                        // Show the total size and the line, or hide the line
                        if (tempList.size() > 0) {
                            // The total and the separator show only when the stored selection is
                            // not empty.
                            updateTotalSize();
                            findViewById(R.id.line_10).setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the line's space in the layout.
                            findViewById(R.id.line_10).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }
}
