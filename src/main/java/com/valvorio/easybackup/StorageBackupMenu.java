/*
 * Drives the main screen's backup, restore, view and delete menus and a rotating storage-usage
 * panel. A backup runs from showBackupSelectionDialog through startBackup and
 * showBackupTargetDialog, optionally through showExportPathDialog, to showFileNameDialog, which
 * stores the chosen name and target and starts BackupActivity. Restore and delete pickers launch
 * FolderFileList or DeleteBackupsActivity instead, and any cloud target that isn't connected goes
 * to showNotConnectedDialog. The panel needs initStorageViews first. After that, storageRefresher
 * reposts itself every 10 seconds, drawing local sizes directly and starting one AsyncTask per
 * connected cloud service whose onPostExecute fills the same shared views. Sizes are cached in
 * fields and recomputed only while their total is 0 or while AppState.refreshStorageStats is set,
 * which a full rotation clears.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Telephony;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.f.a.s;
import com.f.a.z;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.valvorio.easybackup.appbackup.CloudAppBackup;
import com.valvorio.easybackup.backuprestore.BackupActivity;
import com.valvorio.easybackup.prefs.PrefsBoxActivity;
import com.valvorio.easybackup.prefs.PrefsDropboxActivity;
import com.valvorio.easybackup.prefs.PrefsGoogleDriveActivity;
import com.valvorio.easybackup.prefs.PrefsImapActivity;
import com.valvorio.easybackup.prefs.PrefsOneDriveActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dialog callbacks and quota tasks all read and write this instance's fields, so state such as
 * selectedItems, deleteMode and cycleState carries over between dialogs and ticks opened through
 * the same instance.
 */
@SuppressLint("NewApi")
public class StorageBackupMenu {

    private Activity activity;
    /**
     * Totals are static, so they outlive any one instance and act as a cache: each loader
     * refetches only while its total is 0 or AppState.refreshStorageStats is set. The constructor
     * zeroes the phone, external, Dropbox and Drive totals but leaves the OneDrive and Box totals
     * as they were.
     */
    public static long phoneTotalSpace, externalTotalSpace, dropboxTotalSpace, driveTotalSpace, oneDriveTotalSpace, boxTotalSpace;
    /**
     * Used and free bytes per cloud service, written by the quota tasks on a background thread and
     * read by their onPostExecute on the UI thread.
     */
    private long driveUsedSpace;
    private long oneDriveFreeSpace;
    private long oneDriveUsedSpace;
    private long boxFreeSpace;
    private long boxUsedSpace;
    /**
     * Percent of the total in use, cast to int for the progress bar. A total of 0 makes the
     * division 0/0, which gives NaN, and the int cast turns NaN into 0.
     */
    private float phonePercentUsed, externalPercentUsed, dropboxPercentUsed, drivePercentUsed, oneDrivePercentUsed, boxPercentUsed;
    /**
     * Shared panel views looked up by initStorageViews. Every show method writes to these same
     * views, so the last source to finish is the one displayed.
     */
    private TextView totalText, usedText, freeText;
    private ProgressBar spaceProgress;
    /**
     * Schedules storageRefresher's next run; if it is null, postDelayed throws inside run(), the
     * catch swallows it and no next tick is scheduled.
     */
    private Handler handler;
    private View usedSpaceView, freeSpaceView;
    private long phoneFreeSpace, phoneUsedSpace, externalFreeSpace, externalUsedSpace, dropboxFreeSpace, dropboxUsedSpace;
    private long driveFreeSpace;
    /**
     * Drive client rebuilt from the stored account on each fetch in loadDriveQuota.
     */
    private Drive driveService;
    /**
     * Set once the delete-from picker is used and never reset here; while true,
     * showNotConnectedDialog clears the AppState configure flags right after setting them.
     */
    private boolean deleteMode;
    /**
     * Maps a backup item key to its checked state; the adapter, the row click handler and
     * startBackup all use it, and a missing or false entry counts as unchecked.
     */
    private HashMap<String, Boolean> selectedItems;
    private ArrayList<BackupItem> backupItems;
    private BackupItemAdapter itemAdapter;
    /**
     * Token from the last connected OneDrive session, appended to the quota request URL by
     * OneDriveQuotaTask.
     */
    private String oneDriveAccessToken;
    /**
     * Which storage source the next refresher tick handles: 0 phone, 1 external, 2 OneDrive, 3
     * Dropbox, 4 Google Drive, 5 or more Box.
     */
    private int cycleState;
    /**
     * Milliseconds until the next refresher tick; each tick sets it back to 10000 right after
     * posting.
     */
    private static int refreshDelay = 10000;

    // Cycles the storage stats shown: phone, external, OneDrive, Dropbox, Google Drive, Box
    private Runnable storageRefresher = new Runnable() {
        @Override
        public void run() {
            // Any exception in this block skips the postDelayed call below, so no further tick is
            // scheduled.
            try {
                if(cycleState == 0) // phone storage
                    showPhoneSpace();
                // When no external storage is mounted, state 1 draws nothing and the panel keeps
                // the phone figures for another interval.
                if(cycleState == 1 && AppUtils.isExternalStorageMounted()) // external storage
                    showExternalSpace();

                // A skipped source raises cycleState within this same run, so the next if-block
                // runs at once. With OneDrive not connected, for example, state 2 becomes 3 and
                // Dropbox is tried in this tick.
                if(cycleState == 2) { //for onedrive
                    if(AppUtils.getDefaultPrefBoolean(activity, "onedrive_connected", false)
                            && AppUtils.isNetworkAvailable(activity)){
                        // connectOneDrive only starts an asynchronous session request. cycleState
                        // stays 2, so the increment below moves on to Dropbox for the next tick
                        // while the OneDrive figures arrive whenever the callback fires.
                        connectOneDrive();
                    }else{
                        cycleState += 1; //because we skip it now if not available/connected
                    }
                }
                if(cycleState == 3) { //for dropbox
                    if (AppUtils.getDefaultPrefBoolean(activity, "dropbox_connected", false)
                            && AppUtils.isNetworkAvailable(activity)) {
                        // The task draws only after its background fetch ends, so until then the
                        // panel still shows the previous source.
                        new DropboxQuotaTask().execute();
                    } else {
                        cycleState += 1; //because we skip it now if not available/connected
                    }
                }
                if(cycleState == 4) { //for google Drive
                    if(AppUtils.getDefaultPrefBoolean(activity, "drive_connected", false)
                            && AppUtils.isNetworkAvailable(activity)) {
                        new GoogleDriveQuotaTask().execute();
                    }else{
                        cycleState += 1; //because we skip it now if not available/connected
                    }
                }
                // Last stop of the rotation. With Box connected, -1 plus the increment below makes
                // the next tick 0 (phone). Without it, phone is drawn now and the next tick is 1.
                if(cycleState >= 5) { //for box
                    if(AppUtils.getDefaultPrefBoolean(activity, "box_connected", false)
                            && AppUtils.isNetworkAvailable(activity)) {
                        cycleState = -1;
                        new BoxQuotaTask().execute();
                    }else{
                        cycleState = 0;
                        showPhoneSpace();
                    }
                    // Clearing the flag at the end of a pass lets each earlier source in that pass
                    // refetch once; after this the loaders use their cached totals again.
                    if(AppState.refreshStorageStats)
                        AppState.refreshStorageStats = false;
                }
                // Advances to the next source, e.g. state 0 draws the phone figures and becomes 1.
                cycleState += 1;
                // Reposting itself keeps the rotation going from a single initial post.
                handler.postDelayed(this, refreshDelay); // 1000 = 1sec
                refreshDelay = 10000;//10sec
            } catch(Exception ignored){
            }

        }
    };


    /**
     * Zeroes four of the static totals so this instance refetches them on first display, and
     * starts the rotation at the phone.
     */
    StorageBackupMenu(Activity activ) {
        activity = activ;
        phoneTotalSpace = 0;
        externalTotalSpace = 0;
        dropboxTotalSpace = 0;
        driveTotalSpace = 0;
        cycleState = 0;
    }


    /**
     * Rebuilds the item list and selection map on every call, so reopening it starts over:
     * addBackupItem marks every row selected, and only the keep_selection preference swaps in a
     * saved map. OK hands control to startBackup, which checks that something is selected before
     * moving on to the target dialog.
     */
    protected void showBackupSelectionDialog() {
        if(selectedItems == null)
            selectedItems = new HashMap<>();
        else
            selectedItems.clear();
        if(backupItems == null) {
            backupItems = new ArrayList<>();
        }else{
            backupItems.clear();
        }
        // Call order here is the row order, and each key is the value that ends up in
        // backup_choices.
        addBackupItem(activity.getString(R.string.sms), activity.getResources().getDrawable(R.drawable.sms), "sms");
        addBackupItem(activity.getString(R.string.mms), activity.getResources().getDrawable(R.drawable.mms), "mms");
        addBackupItem(activity.getString(R.string.callog), activity.getResources().getDrawable(R.drawable.callog), "callog");
        addBackupItem(activity.getString(R.string.calendar), activity.getResources().getDrawable(R.drawable.calendar), "calendar");
        if(Build.VERSION.SDK_INT < 23) // bookmarks are not offered on API 23+
            addBackupItem(activity.getString(R.string.bookmarks), activity.getResources().getDrawable(R.drawable.bookmarks), "bookmarks");
        addBackupItem(activity.getString(R.string.dictionary), activity.getResources().getDrawable(R.drawable.dictionary), "dictionary");
        addBackupItem(activity.getString(R.string.contact), activity.getResources().getDrawable(R.drawable.contact), "contact");
        try {
            // The folders row appears only when a non-empty folder list has been saved; a failure
            // while loading just leaves the row out.
            ArrayList<String> backupFolders = AppUtils.loadStringList(activity, "folders_to_backup");
            if (backupFolders != null && backupFolders.size() > 0) {
                addBackupItem(activity.getString(R.string.folders), activity.getResources().getDrawable(R.drawable.directory_icon), "folders");
            }
        }catch(Exception ignored){}

        // With keep_selection on, the saved map replaces the defaults wholesale, so a key absent
        // from it shows unchecked. If loading throws, an empty map is used and every row starts
        // unchecked.
        try{
            if(AppUtils.getDefaultPrefBoolean(activity,"keep_selection",false)){
                HashMap<String, Boolean> selectionCache = AppUtils.loadBooleanMap(activity, "keep_selection");
                if(selectionCache != null) {
                    selectedItems = selectionCache;
                }
            }
        }catch(Exception ignored){
            selectedItems = new HashMap<>();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.backup);
        // list of items with checkboxes
        ListView list = new ListView(activity);
        try {
            // Before API 11 the list gets an opaque white background; newer versions get a cache
            // colour hint of 0, so no solid colour is drawn behind the rows while scrolling.
            if (Build.VERSION.SDK_INT < 11) {
                list.setCacheColorHint(Color.WHITE);
                list.setBackgroundColor(0xFFFFFFFF);
            } else {
                list.setCacheColorHint(0);
            }
        } catch (Exception ignored) {}
        // The adapter keeps backupItems itself but reads checked state through the outer
        // selectedItems field, so it sees the map swapped in by keep_selection.
        itemAdapter = new BackupItemAdapter(activity, R.layout.dialog_checkboxes, backupItems);
        list.setAdapter(itemAdapter);
        builder.setPositiveButton(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // startBackup reads selectedItems as the checkboxes left it; with keep_selection
                // on, the map is then saved for the next time this dialog opens.
                startBackup();

                if(AppUtils.getDefaultPrefBoolean(activity,"keep_selection",false)){
                    AppUtils.saveBooleanMap(selectedItems, activity, "keep_selection");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing but close the dialog
            }
        });
        // Set the dialog view to display
        builder.setView(list);
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggle the checkbox of the clicked row
                ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
                if (viewHolder != null) {
                    if(viewHolder.checkBox.isChecked()){
                        viewHolder.checkBox.setChecked(false);
                    }else{
                        viewHolder.checkBox.setChecked(true);
                    }
                }
            }
        });
        builder.show();

    }

    /**
     * Lists the six backup targets in a fixed order. The clicked position is the target code later
     * passed to showFileNameDialog; cloud targets that aren't connected go to
     * showNotConnectedDialog with that service's backup-side index.
     */
    protected void showBackupTargetDialog() {
        String[] appList = new String[]{activity.getString(R.string.sd_card), activity.getString(R.string.gmail), activity.getString(R.string.dropbox),activity.getString(R.string.google_drive), activity.getString(R.string.onedrive), activity.getString(R.string.box)};

        // With plain authentication the mail entry is labelled IMAP and getView gives it the
        // generic icon; its position stays 1.
        if(AppUtils.isPlainAuth(activity)){
            appList = new String[]{activity.getString(R.string.sd_card), "IMAP", activity.getString(R.string.dropbox),activity.getString(R.string.google_drive), activity.getString(R.string.onedrive), activity.getString(R.string.box)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = activity.getString(R.string.backup_to);

        builder.setTitle(title);
        ListAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, appList) {
            @SuppressLint("NewApi")
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                if (tv != null) {
                    int drawableId = 0;
                    switch (position) {
                        case 0: drawableId = R.drawable.sdcard; break;
                        case 1:
                            drawableId = R.drawable.gmail;
                            if(AppUtils.isPlainAuth(activity)){
                                drawableId = R.drawable.default_app_icon;
                            }
                            break;
                        case 2: drawableId = R.drawable.dropbox; break;
                        case 3: drawableId = R.drawable.googledrive; break;
                        case 4: drawableId = R.drawable.onedrive; break;
                        case 5: drawableId = R.drawable.box; break;
                    }

                    tv.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
                    // Converts 6dp to pixels: density 2.0 gives 6*2.0+0.6 = 12.6, truncated to 12;
                    // density 1.5 gives 9.6, truncated to 9.
                    int dp6 = (int) (6 * activity.getResources().getDisplayMetrics().density + 0.6f);
                    tv.setCompoundDrawablePadding(dp6);
                }
                return v;
            }
        };

        // which is the clicked row position and matches the label order of appList.
        builder.setAdapter(adapter, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (AppUtils.isExternalStorageMounted()) {
                            // No export directory is saved yet, so the user first picks and tests
                            // one; showExportPathDialog moves on to showFileNameDialog(0) once the
                            // path passes.
                            if (AppUtils.getDefaultPrefString(activity, "exportdir", "").contentEquals("")) {
                                showExportPathDialog();
                            } else {
                                showFileNameDialog(0);
                            }
                        } else {
                            AppUtils.showToast(activity, activity.getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
                        }
                        break;
                    case 1:
                        if (AppUtils.getDefaultPrefBoolean(activity, "gmail_connected", false)) {
                            showFileNameDialog(1);
                        } else {
                            // From this dialog the not-connected indices are 0, 2, 5, 7 and 9, the
                            // same ones the delete-from dialog uses, while restore uses 1, 3, 4, 6
                            // and 8. The index ends up in AppState.configureRequest.
                            showNotConnectedDialog(0);
                        }
                        break;
                    case 2:
                        if (AppUtils.getDefaultPrefBoolean(activity, "dropbox_connected", false)) {
                            showFileNameDialog(2);
                        } else {
                            showNotConnectedDialog(2);
                        }
                        break;
                    case 3:
                        if (AppUtils.getDefaultPrefBoolean(activity, "drive_connected", false)) {
                            showFileNameDialog(3);
                        } else {
                            showNotConnectedDialog(5);
                        }
                        break;
                    case 4:
                        if (AppUtils.getDefaultPrefBoolean(activity, "onedrive_connected", false)) {
                            showFileNameDialog(4);
                        } else {
                            showNotConnectedDialog(7);
                        }
                        break;
                    case 5:
                        if (AppUtils.getDefaultPrefBoolean(activity, "box_connected", false)) {
                            showFileNameDialog(5);
                        } else {
                            showNotConnectedDialog(9);
                        }
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for a backup file name prefilled with a timestamp, then saves the name and target code
     * under backup_location_and_name and opens BackupActivity. target is the position from the
     * target dialog: 0 SD card, 1 mail, 2 Dropbox, 3 Google Drive, 4 OneDrive, 5 Box. A rejected
     * name reopens this same dialog with the same target.
     */
    private void showFileNameDialog(final int target) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setIcon(R.drawable.ic_launcher);
        alert.setTitle(activity.getString(R.string.app_name));
        alert.setMessage(R.string.enter_filename);
        final EditText input = new EditText(activity);
        // The date pattern comes from preferences and is adapted for a file name: commas are
        // dropped, and slashes and colons become hyphens, so "MM/dd/yyyy kk:mm" turns into
        // "MM-dd-yyyy kk-mm".
        String dateStr = AppUtils.getDefaultPrefString(activity, "list_date_preference", "yyyy-MM-dd kk-mm-ss");
        if(dateStr.indexOf(',') > -1)
            dateStr = dateStr.replaceAll(",","");
        if(dateStr.indexOf('/') > -1)
            dateStr = dateStr.replaceAll("\\/","-");
        if(dateStr.indexOf(':') > -1)
            dateStr = dateStr.replaceAll(":","-");
        // In the pattern passed to DateFormat, kk is the hour as 1 to 24; the suggestion is always
        // prefixed with Backup_.
        input.setText("Backup_" + DateFormat.format(dateStr, System.currentTimeMillis()));
        alert.setView(input);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String fileName;
                String value = input.getText().toString();
                // A blank or all-space entry falls back to EasyBackup.zip. Any other entry gets
                // .zip appended exactly as typed, without trimming, so "  my " becomes "  my
                // .zip".
                if (value.trim().contentEquals("")) {
                    fileName = "EasyBackup.zip";
                } else {
                    fileName = value + ".zip";
                }

                // A name that AppUtils.containsAnyChar rejects gets a toast and reopens the dialog
                // with the same target, so the user can retry.
                if(AppUtils.containsAnyChar(fileName)){
                    Toast.makeText(activity, "Special Characters Not Allowed!", Toast.LENGTH_LONG).show();
                    showFileNameDialog(target);
                }else if(fileName.contentEquals("disableads.zip")){
                    AppUtils.putDefaultPrefBoolean(activity, "", false);
                    AppUtils.showToast(activity, "Ads are disabled. Restart the app.", Gravity.CENTER, 40, Toast.LENGTH_LONG);
                }else {
                    switch (target) {
                        case 0:
                            // The stored list always has two entries: the file name, then the
                            // target code as a string matching this switch case.
                            ArrayList<String> sdcardbackupdata = new ArrayList<String>();
                            sdcardbackupdata.add(fileName);
                            sdcardbackupdata.add("0");
                            AppUtils.saveStringList(sdcardbackupdata, activity, "backup_location_and_name");
                            break;
                        case 1:
                            ArrayList<String> mailbackupdata = new ArrayList<String>();
                            mailbackupdata.add(fileName);
                            mailbackupdata.add("1");
                            AppUtils.saveStringList(mailbackupdata, activity, "backup_location_and_name");
                            break;
                        case 2:
                            ArrayList<String> dropboxbackupdata = new ArrayList<String>();
                            dropboxbackupdata.add(fileName);
                            dropboxbackupdata.add("2");
                            AppUtils.saveStringList(dropboxbackupdata, activity, "backup_location_and_name");
                            break;
                        case 3:
                            if (!fileName.matches("")) {
                                Toast.makeText(activity, "Non-English Characters Not Allowed!", Toast.LENGTH_LONG).show();
                                showFileNameDialog(3);
                                return;
                            } else {
                                ArrayList<String> googledrivebackupdata = new ArrayList<String>();
                                googledrivebackupdata.add(fileName);
                                googledrivebackupdata.add("3");
                                AppUtils.saveStringList(googledrivebackupdata, activity, "backup_location_and_name");
                            }
                            break;
                        case 4:
                            if (!fileName.matches("")) {
                                Toast.makeText(activity, "Non-English Characters Not Allowed!", Toast.LENGTH_LONG).show();
                                showFileNameDialog(4);
                                return;
                            } else {
                                ArrayList<String> onedrivebackupdata = new ArrayList<String>();
                                onedrivebackupdata.add(fileName);
                                onedrivebackupdata.add("4");
                                AppUtils.saveStringList(onedrivebackupdata, activity, "backup_location_and_name");
                            }
                            break;
                        case 5:
                            if (!fileName.matches("")) {
                                Toast.makeText(activity, "Non-English Characters Not Allowed!", Toast.LENGTH_LONG).show();
                                showFileNameDialog(5);
                                return;
                            } else {
                                ArrayList<String> boxbackupdata = new ArrayList<String>();
                                boxbackupdata.add(fileName);
                                boxbackupdata.add("5");
                                AppUtils.saveStringList(boxbackupdata, activity, "backup_location_and_name");
                            }
                            break;
                    }

                    // Reached only when the chosen case finished without returning; cases 3 to 5
                    // return early, after reopening the dialog, when their name check fails.
                    Intent i = new Intent(activity, BackupActivity.class);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Offers to open the settings screen for a service that isn't connected. Indices come in pairs
     * per service: 0/1 mail, 2/3 Dropbox, 4/5 Google Drive, 6/7 OneDrive, 8/9 Box. Title and
     * message depend only on the pair, while the exact index is stored in
     * AppState.configureRequest, with configuringAccount set, before the settings activity starts.
     */
    private void showNotConnectedDialog(final int index) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setIcon(R.drawable.ic_launcher);
        if (index == 0 || index == 1) {
            alert.setTitle(activity.getString(R.string.gmail_backup_settings));
            alert.setMessage(activity.getString(R.string.not_connected,activity.getString(R.string.gmail)));
        }
        if (index == 2 || index == 3) {
            alert.setTitle(activity.getString(R.string.dropbox_settings));
            alert.setMessage(activity.getString(R.string.not_connected,activity.getString(R.string.dropbox)));
        }
        if (index == 5 || index == 4) {
            alert.setTitle(activity.getString(R.string.drive_settings));
            alert.setMessage(activity.getString(R.string.not_connected,activity.getString(R.string.google_drive)));
        }
        if (index == 7 || index == 6) {
            alert.setTitle(activity.getString(R.string.onedrive_settings));
            alert.setMessage(activity.getString(R.string.not_connected,activity.getString(R.string.onedrive)));
        }
        if (index == 9 || index == 8) {
            alert.setTitle(activity.getString(R.string.box_settings));
            alert.setMessage(activity.getString(R.string.not_connected,activity.getString(R.string.box)));
        }
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i;
                // Each case sets the same two AppState flags and differs only in the stored index
                // and the settings activity; the cloud screens also get a firstrun extra, but the
                // mail screen does not.
                switch (index) {
                    case 0:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 0;
                        i = new Intent(activity, PrefsImapActivity.class);
                        activity.startActivity(i);
                        break;
                    case 1:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 1;
                        i = new Intent(activity, PrefsImapActivity.class);
                        activity.startActivity(i);
                        break;
                    case 2:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 2;

                        i = new Intent(activity, PrefsDropboxActivity.class);
                        i.putExtra("firstrun", "true");
                        activity.startActivity(i);
                        break;
                    case 3:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 3;

                        i = new Intent(activity, PrefsDropboxActivity.class);
                        i.putExtra("firstrun", "true");
                        activity.startActivity(i);
                        break;
                    case 4:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 4;

                        i = new Intent(activity, PrefsGoogleDriveActivity.class);
                        i.putExtra("firstrun", "true");
                        activity.startActivity(i);
                        break;
                    case 5:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 5;

                        i = new Intent(activity, PrefsGoogleDriveActivity.class);
                        i.putExtra("firstrun", "true");
                        activity.startActivity(i);
                        break;
                    case 6:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 6;

                        i = new Intent(activity, PrefsOneDriveActivity.class);
                        i.putExtra("firstrun", "true");
                        activity.startActivity(i);
                        break;
                    case 7:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 7;

                        i = new Intent(activity, PrefsOneDriveActivity.class);
                        i.putExtra("firstrun", "true");
                        activity.startActivity(i);
                        break;
                    case 8:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 8;

                        i = new Intent(activity, PrefsBoxActivity.class);
                        i.putExtra("firstrun", "true");
                        activity.startActivity(i);
                        break;
                    case 9:
                        AppState.configuringAccount = true;
                        AppState.configureRequest = 9;

                        i = new Intent(activity, PrefsBoxActivity.class);
                        i.putExtra("firstrun", "true");
                        activity.startActivity(i);
                        break;
                }
                // In delete mode the flags are reset right after the settings screen is launched,
                // so that visit carries no pending configure request.
                if (deleteMode) {
                    AppState.configuringAccount = false;
                    AppState.configureRequest = -1;
                }

                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);

            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Picks the source for restoring or viewing a backup and opens FolderFileList with a choice
     * extra naming that source; in view mode it also adds view=true. If both flags are true the
     * view title wins because it is set last; if neither is true, no title is set.
     */
    protected void showRestoreDialog(boolean restore, boolean view) {
        String[] appList = new String[]{activity.getString(R.string.sd_card), activity.getString(R.string.gmail), activity.getString(R.string.dropbox),activity.getString(R.string.google_drive), activity.getString(R.string.onedrive), activity.getString(R.string.box)};
        if(AppUtils.isPlainAuth(activity)){
            appList = new String[]{activity.getString(R.string.sd_card), "IMAP", activity.getString(R.string.dropbox),activity.getString(R.string.google_drive), activity.getString(R.string.onedrive), activity.getString(R.string.box)};
        }

        // Copied into a final local so the click listener can read it.
        final boolean viewFile = view;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (restore) {
            builder.setTitle(R.string.restore_from);
        }
        if (view) {
            builder.setTitle(R.string.view_from);
        }
        ListAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, appList) {
            @SuppressLint("NewApi")
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                if (tv != null) {
                    int drawableId = 0;
                    switch (position) {
                        case 0: drawableId = R.drawable.sdcard; break;
                        case 1:
                            drawableId = R.drawable.gmail;
                            if(AppUtils.isPlainAuth((Context) activity)){
                                drawableId = R.drawable.default_app_icon;
                            }
                            break;
                        case 2: drawableId = R.drawable.dropbox; break;
                        case 3: drawableId = R.drawable.googledrive; break;
                        case 4: drawableId = R.drawable.onedrive; break;
                        case 5: drawableId= R.drawable.box; break;
                    }

                    tv.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
                    int dp6 = (int) (6 * activity.getResources().getDisplayMetrics().density + 0.6f);
                    tv.setCompoundDrawablePadding(dp6);
                }

                return v;
            }
        };

        // which is the row position; cases 0 to 5 follow the label order of appList.
        builder.setAdapter(adapter, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i;
                switch (which) {
                    case 0:
                        // The SD card entry has no connection check and opens the file list
                        // directly.
                        i = new Intent(activity, FolderFileList.class);
                        i.putExtra("choice", "import_from_sdcard");
                        if (viewFile) {
                            i.putExtra("view", "true");
                        }
                        activity.startActivity(i);
                        activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                        break;
                    case 1:
                        if (AppUtils.getDefaultPrefBoolean(activity, "gmail_connected", false)) {
                            i = new Intent(activity, FolderFileList.class);
                            i.putExtra("choice", "import_from_gmail");
                            if (viewFile) {
                                i.putExtra("view", "true");
                            }
                            activity.startActivity(i);
                        } else {
                            // Restore passes its own index of each pair (1, 3, 4, 6, 8);
                            // startImport maps those values back to opening the matching file
                            // list.
                            showNotConnectedDialog(1);
                        }
                        break;
                    case 2:
                        if (AppUtils.getDefaultPrefBoolean(activity, "dropbox_connected", false)) {
                            i = new Intent(activity, FolderFileList.class);
                            i.putExtra("choice", "import_from_dropbox");
                            if (viewFile) {
                                i.putExtra("view", "true");
                            }
                            activity.startActivity(i);
                            activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                        } else {
                            showNotConnectedDialog(3);
                        }
                        break;
                    case 3:
                        // Google Drive, OneDrive and Box also need a network connection here;
                        // without one, only a toast is shown and nothing opens. Mail and Dropbox
                        // open the list without that check.
                        if (AppUtils.getDefaultPrefBoolean(activity, "drive_connected", false)) {
                            if(AppUtils.isNetworkAvailable(activity)) {
                                i = new Intent(activity, FolderFileList.class);
                                i.putExtra("choice", "import_from_drive");
                                if (viewFile) {
                                    i.putExtra("view", "true");
                                }
                                activity.startActivity(i);
                                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                            }else {
                                AppUtils.showToast(activity, activity.getString(R.string.no_connection), Gravity.CENTER, 20, Toast.LENGTH_SHORT);
                            }
                        } else {
                            showNotConnectedDialog(4);
                        }
                        break;
                    case 4:
                        if (AppUtils.getDefaultPrefBoolean(activity, "onedrive_connected", false)) {
                            if(AppUtils.isNetworkAvailable(activity)) {
                                i = new Intent(activity, FolderFileList.class);
                                i.putExtra("choice", "import_from_onedrive");
                                if (viewFile) {
                                    i.putExtra("view", "true");
                                }
                                activity.startActivity(i);
                                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                            }else {
                                AppUtils.showToast(activity, activity.getString(R.string.no_connection), Gravity.CENTER, 20, Toast.LENGTH_SHORT);
                            }
                        } else {
                            showNotConnectedDialog(6);
                        }
                        break;
                    case 5:
                        if (AppUtils.getDefaultPrefBoolean(activity, "box_connected", false)) {
                            if(AppUtils.isNetworkAvailable(activity)) {
                                i = new Intent(activity, FolderFileList.class);
                                i.putExtra("choice", "import_from_box");
                                if (viewFile) {
                                    i.putExtra("view", "true");
                                }
                                activity.startActivity(i);
                                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                            }else {
                                AppUtils.showToast(activity, activity.getString(R.string.no_connection), Gravity.CENTER, 20, Toast.LENGTH_SHORT);
                            }
                        } else {
                            showNotConnectedDialog(8);
                        }
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers the same six sources as the other pickers, but each one leads to
     * DeleteBackupsActivity with a delete_from_* choice extra. goAhead stays true only for the SD
     * card and for connected services; otherwise the not-connected dialog replaces the launch.
     */
    private void showDeleteFromDialog() {
        String title = activity.getString(R.string.delete_from);
        String[] appList = new String[]{activity.getString(R.string.sd_card), activity.getString(R.string.gmail), activity.getString(R.string.dropbox),activity.getString(R.string.google_drive), activity.getString(R.string.onedrive), activity.getString(R.string.box)};
        if(AppUtils.isPlainAuth((Context) activity)){
            appList = new String[]{activity.getString(R.string.sd_card), "IMAP", activity.getString(R.string.dropbox),activity.getString(R.string.google_drive), activity.getString(R.string.onedrive), activity.getString(R.string.box)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        ListAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, appList) {
            @SuppressLint("NewApi")
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                if (tv != null) {
                    int drawableId = 0;
                    switch (position) {
                        case 0: drawableId = R.drawable.sdcard; break;
                        case 1:
                            drawableId = R.drawable.gmail;
                            if(AppUtils.isPlainAuth((Context) activity)){
                                drawableId = R.drawable.default_app_icon;
                            }
                            break;
                        case 2: drawableId = R.drawable.dropbox; break;
                        case 3: drawableId = R.drawable.googledrive; break;
                        case 4: drawableId = R.drawable.onedrive; break;
                        case 5: drawableId = R.drawable.box; break;
                    }

                    tv.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
                    int dp6 = (int) (6 * activity.getResources().getDisplayMetrics().density + 0.6f);
                    tv.setCompoundDrawablePadding(dp6);
                }

                return v;
            }
        };

        builder.setAdapter(adapter, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One intent is built up front and launched only if goAhead is still true after
                // the switch.
                Intent i = new Intent(activity, DeleteBackupsActivity.class);
                boolean goAhead = true;
                // Set before the switch and never reset, so every later not-connected prompt from
                // this instance clears the configure flags, including prompts from the backup and
                // restore pickers.
                deleteMode = true;
                switch (which) {
                    case 0:
                        i.putExtra("choice", "delete_from_sdcard");
                        break;
                    case 1:
                        if (AppUtils.getDefaultPrefBoolean(activity, "gmail_connected", false)) {
                            i.putExtra("choice", "delete_from_gmail");
                        } else {
                            showNotConnectedDialog(0);
                            goAhead = false;
                        }
                        break;
                    case 2:
                        if (AppUtils.getDefaultPrefBoolean(activity, "dropbox_connected", false)) {
                            i.putExtra("choice", "delete_from_dropbox");
                        } else {
                            showNotConnectedDialog(2);
                            goAhead = false;
                        }
                        break;
                    case 3:
                        if (AppUtils.getDefaultPrefBoolean(activity, "drive_connected", false)) {
                            i.putExtra("choice", "delete_from_drive");
                        } else {
                            showNotConnectedDialog(5);
                            goAhead = false;
                        }
                        break;
                    case 4:
                        if (AppUtils.getDefaultPrefBoolean(activity, "onedrive_connected", false)) {
                            i.putExtra("choice", "delete_from_onedrive");
                        } else {
                            showNotConnectedDialog(7);
                            goAhead = false;
                        }
                        break;
                    case 5:
                        if (AppUtils.getDefaultPrefBoolean(activity, "box_connected", false)) {
                            i.putExtra("choice", "delete_from_box");
                        } else {
                            showNotConnectedDialog(9);
                            goAhead = false;
                        }
                        break;
                }
                if (goAhead) {
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Takes the same codes that showNotConnectedDialog stores and turns each back into its action.
     * Backup-side codes 0, 2, 5, 7 and 9 reopen showFileNameDialog for targets 1 to 5;
     * restore-side codes 1, 3, 4, 6 and 8 open FolderFileList for that service. For example, 5
     * reopens the name dialog for Google Drive (target 3) and 4 opens the Drive file list. No view
     * extra or network check is added here, and any other value does nothing.
     */
    protected void startImport(int option) {
        switch (option) {
            case 0:
                showFileNameDialog(1); //gmail index 1
                break;
            case 1:
                Intent k = new Intent(activity, FolderFileList.class);
                k.putExtra("choice", "import_from_gmail");
                activity.startActivity(k);
                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                break;
            case 2:
                showFileNameDialog(2); //dropbox index 2
                break;
            case 3:
                Intent l = new Intent(activity, FolderFileList.class);
                l.putExtra("choice", "import_from_dropbox");
                activity.startActivity(l);
                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                break;
            case 4:
                Intent m = new Intent(activity, FolderFileList.class);
                m.putExtra("choice", "import_from_drive");
                activity.startActivity(m);
                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                break;
            case 5:
                showFileNameDialog(3); //drive index 3
                break;
            case 6:
                Intent n = new Intent(activity, FolderFileList.class);
                n.putExtra("choice", "import_from_onedrive");
                activity.startActivity(n);
                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                break;
            case 7:
                showFileNameDialog(4); //onedrive index 4
                break;
            case 8:
                Intent o = new Intent(activity, FolderFileList.class);
                o.putExtra("choice", "import_from_box");
                activity.startActivity(o);
                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                break;
            case 9:
                showFileNameDialog(5); //box index 5
                break;
        }
    }

    /**
     * Lets the user choose where SD card backups go: one radio button for each of the first three
     * storage roots, an editable path field and a Browse button. OK tests the path with
     * isExportPathWritable, saves it as exportdir and moves on to showFileNameDialog(0).
     */
    protected void showExportPathDialog() {
        //show choice of export path dialog
        final ArrayList<String> roots = AppUtils.getStorageRoots(activity);
        // The default path is the first storage root plus the localized backups folder name.
        String backupPath = roots.get(0) + "/" + activity.getString(R.string.backups);
        // A path left by isExportPathWritable or the KitKat warning is used once and then cleared,
        // so the dialog reopens on that path.
        if(AppState.pendingExportPath != null){
            backupPath = AppState.pendingExportPath;
            AppState.pendingExportPath = null;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity); // custom dialog
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setTitle(activity.getString(R.string.set_export_path));

        //add the views to LinearLayout
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final EditText input = new EditText(activity);
        // The hint to pick an external card appears only when more than one root exists.
        if(roots != null && roots.size() > 1) {
            TextView t = new TextView(activity);
            t.setText(R.string.chose_external_card);
            t.setTextSize(14f);
            t.setPadding(15,10,15,10);
            t.setTextColor(Color.WHITE);
            linearLayout.addView(t);
        }
        RadioGroup radioGroup = new RadioGroup(activity);
        radioGroup.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        // Clicking a button writes root/backups into the field, and the button whose root prefixes
        // the starting path begins checked. With roots /storage/emulated/0 and /storage/ABCD, for
        // example, a path /storage/ABCD/backups checks the second.
        for (int i = 0; i < roots.size(); i++) {
            if(i == 0) {
                RadioButton radio = new RadioButton(activity);
                radio.setText(activity.getString(R.string.default_storage) + "");
                radio.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
                radio.setTextColor(Color.WHITE);
                radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input.setText(roots.get(0) + "/" + activity.getString(R.string.backups));
                    }
                });
                radioGroup.addView(radio);
                if(backupPath.startsWith(roots.get(0))) {
                    radio.setChecked(true);
                }
            }
            if(i == 1) {
                String externalPrompt = activity.getString(R.string.external_storage) + " 1";
                RadioButton radio = new RadioButton(activity);
                radio.setText(externalPrompt + "");
                radio.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
                radio.setTextColor(Color.WHITE);
                radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input.setText(roots.get(1) + "/" + activity.getString(R.string.backups));
                    }
                });
                radioGroup.addView(radio);
                if(backupPath.startsWith(roots.get(1))) {
                    radio.setChecked(true);
                }
            }
            if(i == 2) {
                String externalPrompt = activity.getString(R.string.external_storage) + " 2";
                RadioButton radio = new RadioButton(activity);
                radio.setText(externalPrompt);
                radio.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
                radio.setTextColor(Color.WHITE);
                radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input.setText(roots.get(2) + "/" + activity.getString(R.string.backups));
                    }
                });
                radioGroup.addView(radio);
                if(backupPath.startsWith(roots.get(2))) {
                    radio.setChecked(true);
                }
            }
        }
        // The field is filled after the radios are built; clicking a radio later overwrites
        // whatever was typed.
        if(input != null) {
            input.setText(backupPath);
        }
        linearLayout.addView(radioGroup);
        linearLayout.addView(input);

        // Set the dialog view to display
        alertDialog.setView(linearLayout);

        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String value = input.getText().toString();
                try {//lets test if we can write here
                    // A false result returns without saving: the method has already shown its own
                    // warning, permission dialog or toast, and this dialog closes.
                    if(!isExportPathWritable(value)){
                        return;
                    }
                } catch(Exception e) {
                    showExportPathDialog();
                    AppUtils.showToast(activity, activity.getString(R.string.cannot_write_to_folder), Gravity.CENTER, 40, Toast.LENGTH_LONG);
                    return;
                }
                //all safety tests passed and it's safe to write on the export dir
                AppUtils.putDefaultPrefString(activity, "exportdir", value);
                showFileNameDialog(0);
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setNeutralButton(R.string.browse, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Marks that a folder pick is under way and starts FolderFileList for a result
                // with request code 2, passing the typed path as its starting folder; that result
                // is delivered to the activity, not to this class.
                AppState.pickingFolder = true;

                Intent i = new Intent(activity, FolderFileList.class);
                i.putExtra("pickFolder", "true");
                i.putExtra("folder", input.getText().toString());

                activity.startActivityForResult(i, 2);
                activity.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
        // The title view is looked up by the platform's internal alertTitle id, after show() has
        // created it; if the id isn't found, the title keeps its default size.
        TextView textView = (TextView) alert.findViewById(activity.getResources().getIdentifier("alertTitle", "", "android"));
        if (textView != null) {
            textView.setTextSize(15);
        }
    }

    /**
     * Tries writing tmpFile into the path and runs a per-version fallback only if that fails.
     * Returns false after showing a dialog or toast. Returns true when the test write succeeds,
     * when the Lollipop document lookup succeeds, when all KitKat resolver checks pass, or when
     * anything throws, because the outer catch falls through to the final return.
     */
    private boolean isExportPathWritable(String exportPath){
        // safety check - test if we can write to the export path
        try {
            boolean writeStatus = AppUtils.canWriteFile(activity, exportPath + "/tmpFile");
            if (!writeStatus) {
                /**
                 * -------------------------------
                 * New Storage Permissions Changes
                 * -------------------------------
                 */
                if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {//kitkat specific new permissions problem
                    // On API 19 and 20 each app-specific external files directory is checked; the
                    // first one the resolver can't write to triggers the warning naming that
                    // directory, and the method stops there.
                    File[] externalFilesDir = activity.getExternalFilesDirs(null);
                    if (externalFilesDir != null) {
                        for(File efdir : externalFilesDir){
                            String pathFromRoot = efdir.getPath();
                            if(!AppUtils.canWriteViaResolver(activity, pathFromRoot)){
                                showKitKatStorageWarning(pathFromRoot);
                                return false;
                            }
                        }
                    }
                }else if (Build.VERSION.SDK_INT >= 21) {//for lollipop plus
                    // A null document file means no access has been granted for this path, so the
                    // Lollipop dialog is shown and the path is parked in
                    // AppState.pendingExportPath for showExportPathDialog to prefill. On success
                    // the path is saved as exportdir right here.
                    if (AppUtils.getDocumentFileFor(exportPath, activity) == null) {
                        AppUtils.showLollipopDialog(activity);
                        AppState.pendingExportPath = exportPath;
                        return false;
                    }else{
                        AppUtils.putDefaultPrefString(activity, "exportdir", exportPath);
                        return true;
                    }
                } else {// older versions: just show an error
                    // Below API 19 there is no fallback; if the toast itself throws, control drops
                    // through to return true.
                    try {
                        Toast.makeText(activity, activity.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
                        return false;
                    } catch(Exception ex){}
                }
            }
        }catch(Exception ignored){}
        return true;
    }

    /**
     * Explains the KitKat card restriction as HTML and highlights the writable directory. OK parks
     * that directory plus the backups folder name in AppState.pendingExportPath and reopens the
     * export path dialog, which then preselects it.
     */
    private void showKitKatStorageWarning(final String pathFromRoot){
        try {
            String warningMsg = activity.getString(R.string.sd_card_kitkat_info) + " ";
            warningMsg += activity.getString(R.string.except_for_this_location) + ":<br><br>" +
                    "<font color=\"#65C5E8\">" + pathFromRoot + "";
            warningMsg += activity.getString(R.string.use_to_this_location);
            warningMsg += "<br><br><small><font color=\"#8BAEBB\">("+ activity.getString(R.string.see_more_info_link) + ":<br>" +
                    "<a href=\"https://guide.example/posts/sd-card-access\">" +
                    "https://guide.example/posts/sd-card-access</a>)</font></small><br>";

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity); // custom dialog
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(Html.fromHtml(warningMsg));
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppState.pendingExportPath = pathFromRoot + "/" + activity.getString(R.string.backups);
                    showExportPathDialog();
                    dialog.dismiss();
                }
            });

            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alertDialog.create();
            dialog.show();
            // The message view exists only after show(), so the link is made clickable at this
            // point; without LinkMovementMethod the anchor would render but not respond to taps.
            // Any failure here, such as a missing view, is swallowed.
            TextView tv = (TextView) dialog.findViewById(android.R.id.message);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }catch(Exception ex){}
    }

    /**
     * Lists the data types that can be wiped, plus a Backups entry leading to
     * showDeleteFromDialog. Bookmarks appear only below API 23, so every later position shifts
     * down by one on newer devices. The two click listeners mirror those two layouts: position 6
     * is Contacts below 23 and Backups from 23 on.
     */
    protected void showDeleteMenu() {
        String title = activity.getString(R.string.delete);
        String[] appList;
        if (Build.VERSION.SDK_INT < 23) {
            appList = new String[]{activity.getString(R.string.sms), activity.getString(R.string.mms), activity.getString(R.string.callog), activity.getString(R.string.calendar), activity.getString(R.string.bookmarks), activity.getString(R.string.dictionary), activity.getString(R.string.contact), activity.getString(R.string.backups)};
        } else {
            appList = new String[]{activity.getString(R.string.sms), activity.getString(R.string.mms), activity.getString(R.string.callog), activity.getString(R.string.calendar), activity.getString(R.string.dictionary), activity.getString(R.string.contact), activity.getString(R.string.backups)};
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        ListAdapter adapter = new ArrayAdapter<String>(activity, R.layout.select_dialog_item, R.id.selectdialogtext1, appList) {
            @SuppressLint("NewApi")
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(R.id.selectdialogtext1);
                if (tv != null) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete, 0, 0, 0);
                    int dp6 = (int) (6 * activity.getResources().getDisplayMetrics().density + 0.6f);
                    tv.setCompoundDrawablePadding(dp6);
                    // Rows before API 11 get black text on white with the click selector; the
                    // catch applies the same styling if that block throws.
                    try {
                        if (Build.VERSION.SDK_INT < 11) {
                            tv.setTextColor(Color.BLACK);
                            tv.setBackgroundColor(0xFFFFFFFF);
                            if (Build.VERSION.SDK_INT > 15) {
                                tv.setBackground(activity.getResources().getDrawable(R.drawable.conversation_list_click));
                            } else {
                                tv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
                            }
                        }
                    } catch (Exception ignored) {
                        tv.setTextColor(Color.BLACK);
                        tv.setBackgroundColor(0xFFFFFFFF);
                        if (Build.VERSION.SDK_INT > 15) {
                            tv.setBackground(activity.getResources().getDrawable(R.drawable.conversation_list_click));
                        } else {
                            tv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
                        }
                    }
                }
                return v;
            }
        };

        if (Build.VERSION.SDK_INT < 23) {
            builder.setAdapter(adapter, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Positions follow the eight-label list: case 4 is Bookmarks and case 7 opens
                    // showDeleteFromDialog.
                    switch (which) {
                        case 0:
                            new DeleteConfirmDialogs(activity).askDeleteSms();
                            break;
                        case 1:
                            new DeleteConfirmDialogs(activity).askDeleteMms();
                            break;
                        case 2:
                            new DeleteConfirmDialogs(activity).askDeleteCallLog();
                            break;
                        case 3:
                            new DeleteConfirmDialogs(activity).askDeleteCalendar();
                            break;
                        case 4:
                            if(Build.VERSION.SDK_INT < 23){
                                new DeleteConfirmDialogs(activity).askDeleteBookmarks();
                            }
                            break;
                        case 5:
                            new DeleteConfirmDialogs(activity).askDeleteDictionary();
                            break;
                        case 6:
                            new DeleteConfirmDialogs(activity).askDeleteContacts();
                            break;
                        case 7:
                            showDeleteFromDialog();
                            break;
                    }
                }
            });
        } else {
            builder.setAdapter(adapter, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // On API 23+, wiping messages first requires this app to be the
                            // default SMS app. When another package holds that role, its name is
                            // saved under default_sms_app and the system change-default prompt is
                            // shown instead of the confirmation, with
                            // AppState.defaultSmsChangeRequested recording the request. A null
                            // default package goes straight to the confirmation.
                            try {
                                // ask to become the default SMS app first
                                if (Build.VERSION.SDK_INT > 18) {
                                    String myPackageName = "com.valvorio.easybackup";
                                    String defPackage = Telephony.Sms.getDefaultSmsPackage(activity);
                                    if (defPackage != null && !defPackage.contentEquals(myPackageName)) {
                                        AppUtils.putDefaultPrefString(activity, "default_sms_app", defPackage);
                                        Intent intentmsg = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intentmsg.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                                        activity.startActivity(intentmsg);
                                        AppState.defaultSmsChangeRequested = true;
                                    }else {
                                        new DeleteConfirmDialogs(activity).askDeleteSms();
                                    }
                                } else {
                                    new DeleteConfirmDialogs(activity).askDeleteSms();
                                }
                            }catch(Exception ex){

                            }
                            break;
                        case 1:
                            // Same default-SMS check as the SMS case, ending in the MMS
                            // confirmation.
                            try {
                                // ask to become the default SMS app first
                                if (Build.VERSION.SDK_INT > 18) {
                                    String myPackageName = "com.valvorio.easybackup";
                                    String defPackage = Telephony.Sms.getDefaultSmsPackage(activity);
                                    if (defPackage != null && !defPackage.contentEquals(myPackageName)) {
                                        AppUtils.putDefaultPrefString(activity, "default_sms_app", defPackage);
                                        Intent intentmms = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intentmms.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                                        activity.startActivity(intentmms);
                                        AppState.defaultSmsChangeRequested = true;
                                    }else {
                                        new DeleteConfirmDialogs(activity).askDeleteMms();
                                    }
                                } else {
                                    new DeleteConfirmDialogs(activity).askDeleteMms();
                                }
                            }catch(Exception ex){

                            }
                            break;
                        case 2:
                            new DeleteConfirmDialogs(activity).askDeleteCallLog();
                            break;
                        case 3:
                            new DeleteConfirmDialogs(activity).askDeleteCalendar();
                            break;
                        case 4:
                            new DeleteConfirmDialogs(activity).askDeleteDictionary();
                            break;
                        case 5:
                            new DeleteConfirmDialogs(activity).askDeleteContacts();
                            break;
                        case 6:
                            showDeleteFromDialog();
                            break;
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Appends a row and marks its key selected, so every row starts checked unless a saved
     * selection replaces the map.
     */
    private void addBackupItem(String txt, Drawable img, String key){
        BackupItem item = new BackupItem();
        item.setTitle(txt);
        item.setIcon(img);
        item.setKey(key);
        backupItems.add(item);
        selectedItems.put(key,true);
    }


    /**
     * Row data: the visible title and icon, plus the key written to backup_choices.
     */
    private static class BackupItem{

        protected String title;
        protected Drawable icon;
        protected String key;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    /**
     * Saves the keys whose value is true and moves on to the target dialog. The keys come from
     * HashMap iteration, so their stored order need not match the row order. With nothing true,
     * the selection dialog is rebuilt, which checks every row again unless keep_selection loads a
     * saved map, and a hint toast is shown.
     */
    private void startBackup(){

        //check if one selected
        boolean oneSelected = false;
        for (Map.Entry<String, Boolean> map : selectedItems.entrySet()) {
            if(map.getValue()) {
                oneSelected = true;
                break;
            }
        }
        if(oneSelected) {
            //add the selected keys to list
            ArrayList<String> selectedKeys = new ArrayList<>();
            for (Map.Entry<String, Boolean> map : selectedItems.entrySet()) {
                if(map.getValue()) {
                    selectedKeys.add(map.getKey());
                }
            }

            // backup_choices holds the checked keys, such as sms or contact.
            AppUtils.saveStringList(selectedKeys, activity, "backup_choices");
            showBackupTargetDialog();
        }else{// none selected: show the dialog again with a hint
            showBackupSelectionDialog();
            AppUtils.showToast(activity, activity.getString(R.string.please_select), Gravity.CENTER, 40, Toast.LENGTH_LONG);
        }

    }

    /**
     * Binds rows to BackupItems and acts as the listener for every row's checkbox; each checkbox's
     * tag carries its item key, so one listener can update selectedItems for any row.
     */
    private class BackupItemAdapter extends ArrayAdapter<BackupItem> implements CompoundButton.OnCheckedChangeListener{

        private ArrayList<BackupItem> items;
        /**
         * Reassigned on each getView call, so it always refers to the holder of the row being
         * bound.
         */
        private ItemViewHolder holder;

        public BackupItemAdapter(Context context, int resource, ArrayList<BackupItem> objects) {
            super(context, resource, objects);
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // New rows inflate the layout and store their holder as the view tag; recycled rows
            // read it back.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.dialog_checkboxes, parent, false);
                holder = new ItemViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.dilaog_icon);
                holder.title = (TextView) v.findViewById(R.id.dialog_title_name);
                try {
                    if (Build.VERSION.SDK_INT < 11) {
                        holder.title.setTextColor(Color.DKGRAY);
                    }
                }catch(Exception ignored){}

                holder.checkBox = (CheckBox) v.findViewById(R.id.checkboxdialog);
                v.setTag(holder);
            } else {
                holder = (ItemViewHolder) v.getTag();
            }

            BackupItem item = items.get(position);
            if (item != null) {
                // The listener is removed before setChecked because a recycled checkbox still
                // carries the previous row's key as its tag; firing the listener here would write
                // this row's state under that other key.
                holder.checkBox.setOnCheckedChangeListener(null);
                // A key missing from the map reads as unchecked; the null check comes first so a
                // missing Boolean is never unboxed.
                if(selectedItems.get(item.getKey()) != null && selectedItems.get(item.getKey())){
                    holder.checkBox.setChecked(true);
                }else {
                    holder.checkBox.setChecked(false);
                }
                // The tag is set before the listener is re-attached, so the first callback already
                // sees this row's key.
                holder.checkBox.setTag(item.getKey());

                holder.icon.setBackgroundDrawable(item.getIcon());

                holder.title.setText(item.getTitle());
                holder.checkBox.setOnCheckedChangeListener(this);

            }
            return v;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Stores false instead of removing the key; startBackup counts only true values.
            String key = (String) compoundButton.getTag();
            if(compoundButton.isChecked()) {
                selectedItems.put(key, true);
            }else {
                selectedItems.put(key, false);
            }
        }
    }

    /**
     * Cached child views of one row, stored as that row's view tag.
     */
    class ItemViewHolder {
        ImageView icon;
        TextView title;
        CheckBox checkBox;
    }


    // Get The Storage Stats. Using Handler:

    protected void initStorageViews(){
        // Must run before any show method or quota task draws. Until then these fields are null,
        // the show methods' catches swallow the failure and nothing is displayed.
        totalText = (TextView) activity.findViewById(R.id.textView1);
        usedText = (TextView) activity.findViewById(R.id.text_used_space);
        freeText = (TextView) activity.findViewById(R.id.text_free_space);
        spaceProgress = (ProgressBar) activity.findViewById(R.id.progressBarSpace);
        usedSpaceView = activity.findViewById(R.id.used_space);
        freeSpaceView = activity.findViewById(R.id.free_space);

        // Draws the phone figures at once instead of waiting for the first refresher tick.
        showPhoneSpace(); // show phone space immediately

        try {
            // The last-backup line is filled only once backup_infos exists; selecting the TextView
            // starts its marquee.
            if(AppUtils.getDefaultPrefString(activity, "backup_infos", null) != null){
                TextView info = (TextView) activity.findViewById(R.id.backupinfo);
                if(info != null){
                    String last = activity.getString(R.string.last_backup_on) + " ";
                    String text = AppUtils.getBackupDateText(activity);
                    info.setText(last + text);
                }
                info.setSelected(true);//Marquee the backups dates
            }
            // The unlock button is wired inside the same try, so a failure in the backup-info
            // block skips wiring it.
            Button unlock = (Button) activity.findViewById(R.id.extrafeatures);
            unlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.showUnlockFeaturesDialog(activity);
                }
            });
        }catch(Exception ignored){}

    }

    /**
     * Fetches Dropbox usage off the UI thread into the outer fields, then draws it in
     * onPostExecute on the UI thread. Errors leave the previous figures in place, and nothing is
     * drawn while the total is 0.
     */
    class DropboxQuotaTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return loadDropboxQuota(voids);
        }

        @Override
        protected void onPostExecute(Void v) {
            showDropboxUsage(v);
        }

        protected void showDropboxUsage(Void v){
            try {
                // Skipped while the total is 0, so a failed first fetch leaves the panel on
                // whatever was shown before.
                if (dropboxTotalSpace > 0) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_1);
                    totalText.setText(Html.fromHtml(activity.getString(R.string.dropbox) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.dropboxTotalSpace, "#,##0.##")));
                    totalText.setVisibility(View.VISIBLE);
                    totalText.startAnimation(fadeInAnimation);

                    usedText.setText(Html.fromHtml(activity.getString(R.string.used) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.this.dropboxUsedSpace, "#,##0.##")));
                    usedText.setVisibility(View.VISIBLE);
                    usedText.startAnimation(fadeInAnimation);

                    freeText.setText(Html.fromHtml(activity.getString(R.string.free) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.this.dropboxFreeSpace, "#,##0.##")));
                    freeText.setVisibility(View.VISIBLE);
                    freeText.startAnimation(fadeInAnimation);

                    spaceProgress.setProgress((int) StorageBackupMenu.this.dropboxPercentUsed);
                    spaceProgress.setVisibility(View.VISIBLE);
                    spaceProgress.startAnimation(fadeInAnimation);

                    usedSpaceView.setVisibility(View.VISIBLE);
                    usedSpaceView.startAnimation(fadeInAnimation);
                    freeSpaceView.setVisibility(View.VISIBLE);
                    freeSpaceView.startAnimation(fadeInAnimation);
                }
            }catch(Exception ignored){}
        }

        protected Void loadDropboxQuota(Void... voids) {
            try {
                // Reuses the cached figures unless the total is still 0 or a refresh is forced.
                // There is no network check here; storageRefresher checks before starting this
                // task.
                if (dropboxTotalSpace == 0 || AppState.refreshStorageStats) {
                    // space usage of the connected Dropbox account
                    com.dropbox.core.e.j.h quota = CloudAppBackup.createDropboxSession(activity).b().b();

                    // Free space is the absolute difference of two quota values, and used is total
                    // minus free: total 2,147,483,648 and free 536,870,912 give used 1,610,612,736
                    // and 75 percent.
                    dropboxTotalSpace = Math.abs(quota.b().b().a());
                    dropboxFreeSpace = Math.abs((quota.b().b().a() - quota.a()));
                    dropboxUsedSpace = dropboxTotalSpace - dropboxFreeSpace;
                    dropboxPercentUsed = (float) (dropboxTotalSpace - dropboxFreeSpace) / dropboxTotalSpace * 100;
                }
            } catch (Exception ex) {

            }
            return null;
        }
    }


    /**
     * Same pattern for Google Drive: a background fetch fills the Drive fields and onPostExecute
     * draws them when the total is positive. A failure resets the total to 0, so nothing is drawn
     * and the next turn refetches.
     */
    class GoogleDriveQuotaTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return loadDriveQuota(voids);
        }

        @Override
        protected void onPostExecute(Void v) {
            showDriveUsage(v);
        }

        protected void showDriveUsage(Void v){
            try {
                if (driveTotalSpace > 0) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_1);
                    totalText.setText(Html.fromHtml(activity.getString(R.string.google_drive) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.driveTotalSpace, "#,##0.##")));
                    totalText.setVisibility(View.VISIBLE);
                    totalText.startAnimation(fadeInAnimation);

                    usedText.setText(Html.fromHtml(activity.getString(R.string.used) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.this.driveUsedSpace, "#,##0.##")));
                    usedText.setVisibility(View.VISIBLE);
                    usedText.startAnimation(fadeInAnimation);

                    freeText.setText(Html.fromHtml(activity.getString(R.string.free) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.this.driveFreeSpace, "#,##0.##")));
                    freeText.setVisibility(View.VISIBLE);
                    freeText.startAnimation(fadeInAnimation);

                    spaceProgress.setProgress((int) StorageBackupMenu.this.drivePercentUsed);
                    spaceProgress.setVisibility(View.VISIBLE);
                    spaceProgress.startAnimation(fadeInAnimation);

                    usedSpaceView.setVisibility(View.VISIBLE);
                    usedSpaceView.startAnimation(fadeInAnimation);
                    freeSpaceView.setVisibility(View.VISIBLE);
                    freeSpaceView.startAnimation(fadeInAnimation);
                }
            }catch(Exception ignored){}
        }

        protected Void loadDriveQuota(Void... voids) {
            try {
                // Checked again here because the task runs later on a background thread, after the
                // refresher's own check.
                if(AppUtils.isNetworkAvailable(activity)){
                    if (driveTotalSpace == 0 || AppState.refreshStorageStats) {
                        // The account name is read from the drivecred preferences, and
                        // GoogleDriveHelper builds a new Drive client from it on every fetch.
                        String gdriveacc = AppUtils.getPrefStringOrDefault(activity, "drivecred", "username", "");
                        GoogleDriveHelper gdh = new GoogleDriveHelper();
                        driveService = gdh.createDrive(gdh.getCredential(activity, gdriveacc));

                        // Only the storageQuota field is requested. Free is the limit minus usage
                        // in Drive, so other usage counted against the limit doesn't reduce it:
                        // limit 16,106,127,360 and Drive usage 4,026,531,840 give free
                        // 12,079,595,520 and 25 percent used.
                        About about = driveService.about().get().setFields("storageQuota").execute();
                        driveTotalSpace = Math.abs(about.getStorageQuota().getLimit());
                        driveFreeSpace = Math.abs((about.getStorageQuota().getLimit() - about.getStorageQuota().getUsageInDrive()));
                        driveUsedSpace = driveTotalSpace - driveFreeSpace;
                        drivePercentUsed = (float) (driveTotalSpace - driveFreeSpace) / driveTotalSpace * 100;
                    }
                }
            } catch (Exception ex) {
                driveTotalSpace = 0;
            }
            return null;
        }
    }



    /**
     * Fetches OneDrive quota with an HTTP GET using the token kept by connectOneDrive, parses the
     * JSON reply and draws it the same way as the other services. Any failure in connecting,
     * reading or parsing resets the total to 0, so nothing is drawn.
     */
    @SuppressLint("NewApi")
    class OneDriveQuotaTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return loadOneDriveQuota(voids);
        }

        @Override
        protected void onPostExecute(Void v) {
            showOneDriveUsage(v);
        }

        protected void showOneDriveUsage(Void v){
            try {
                if (oneDriveTotalSpace > 0) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_1);
                    totalText.setText(Html.fromHtml(activity.getString(R.string.onedrive) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.oneDriveTotalSpace, "#,##0.##")));
                    totalText.setVisibility(View.VISIBLE);
                    totalText.startAnimation(fadeInAnimation);

                    usedText.setText(Html.fromHtml(activity.getString(R.string.used) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.this.oneDriveUsedSpace, "#,##0.##")));
                    usedText.setVisibility(View.VISIBLE);
                    usedText.startAnimation(fadeInAnimation);

                    freeText.setText(Html.fromHtml(activity.getString(R.string.free) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.this.oneDriveFreeSpace, "#,##0.##")));
                    freeText.setVisibility(View.VISIBLE);
                    freeText.startAnimation(fadeInAnimation);

                    spaceProgress.setProgress((int) StorageBackupMenu.this.oneDrivePercentUsed);
                    spaceProgress.setVisibility(View.VISIBLE);
                    spaceProgress.startAnimation(fadeInAnimation);

                    usedSpaceView.setVisibility(View.VISIBLE);
                    usedSpaceView.startAnimation(fadeInAnimation);
                    freeSpaceView.setVisibility(View.VISIBLE);
                    freeSpaceView.startAnimation(fadeInAnimation);
                }
            }catch(Exception ignored){}
        }

        protected Void loadOneDriveQuota(Void... voids) {
            //also get quota for onedrive
            try {
                if (AppUtils.isNetworkAvailable(activity)) {
                    if (oneDriveTotalSpace == 0 || AppState.refreshStorageStats) {

                        // Initializing URL
                        URL url = new URL("https://apis.live.net/v5.0/me/skydrive/quota?access_token=" + oneDriveAccessToken);

                        // Opening Connection
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Only the connect timeout is set; reads use the connection's default
                        // timeout.
                        urlConnection.setConnectTimeout(8000);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.connect();

                        // Result Stream
                        InputStream inStream = urlConnection.getInputStream();

                        // Reading stream
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        try {
                            // A read error stops the loop, and the finally block still parses
                            // whatever was collected; a truncated reply then fails JSON parsing
                            // and lands in the outer catch.
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                        } catch (Exception je) {

                        } finally {
                            // Constructing Object of type JSONObject from the result
                            JSONObject quota = new JSONObject(sb.toString());

                            // quota becomes the total and available the free bytes. A missing
                            // field gives an empty string from optString, which Long.valueOf
                            // rejects. For example, quota 5,368,709,120 and available
                            // 4,294,967,296 give used 1,073,741,824 and 20 percent.
                            oneDriveTotalSpace = Long.valueOf(quota.optString("quota"));
                            oneDriveFreeSpace = Long.valueOf(quota.optString("available"));
                            oneDriveUsedSpace = oneDriveTotalSpace - oneDriveFreeSpace;
                            oneDrivePercentUsed = (float) (oneDriveTotalSpace - oneDriveFreeSpace) / oneDriveTotalSpace * 100;
                        }
                    }
                }
            }catch(Exception ex){
                oneDriveTotalSpace = 0;
            }
            return null;
        }
    }


    /**
     * Same pattern for Box: the background fetch fills the Box fields and onPostExecute draws them
     * when the total is positive. Errors leave the earlier figures untouched.
     */
    class BoxQuotaTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return loadBoxQuota(voids);
        }

        @Override
        protected void onPostExecute(Void v) {
            showBoxUsage(v);
        }

        protected void showBoxUsage(Void v){
            try {
                if (boxTotalSpace > 0) {
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_1);
                    totalText.setText(Html.fromHtml(activity.getString(R.string.box) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.boxTotalSpace, "#,##0.##")));
                    totalText.setVisibility(View.VISIBLE);
                    totalText.startAnimation(fadeInAnimation);

                    usedText.setText(Html.fromHtml(activity.getString(R.string.used) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.this.boxUsedSpace, "#,##0.##")));
                    usedText.setVisibility(View.VISIBLE);
                    usedText.startAnimation(fadeInAnimation);

                    freeText.setText(Html.fromHtml(activity.getString(R.string.free) + ": " + AppUtils.formatSizeWithPattern(StorageBackupMenu.this.boxFreeSpace, "#,##0.##")));
                    freeText.setVisibility(View.VISIBLE);
                    freeText.startAnimation(fadeInAnimation);

                    spaceProgress.setProgress((int) StorageBackupMenu.this.boxPercentUsed);
                    spaceProgress.setVisibility(View.VISIBLE);
                    spaceProgress.startAnimation(fadeInAnimation);

                    usedSpaceView.setVisibility(View.VISIBLE);
                    usedSpaceView.startAnimation(fadeInAnimation);
                    freeSpaceView.setVisibility(View.VISIBLE);
                    freeSpaceView.startAnimation(fadeInAnimation);
                }
            }catch(Exception ignored){}
        }

        protected Void loadBoxQuota(Void... voids) {
            try {
                if (boxTotalSpace == 0 || AppState.refreshStorageStats) {
                    // The total is the absolute value of quota.d() and free is the absolute value
                    // of quota.d() minus quota.e(); used and percent are derived as for the other
                    // services.
                    com.b.a.s.a_2 quota  = com.b.a.s.a(CloudAppBackup.createBoxClient(activity)).a();
                    boxTotalSpace = Math.abs(quota.d());
                    boxFreeSpace = Math.abs((quota.d() - quota.e()));
                    boxUsedSpace = boxTotalSpace - boxFreeSpace;
                    boxPercentUsed = (float) (boxTotalSpace - boxFreeSpace) / boxTotalSpace * 100;
                }
            } catch (Exception ex) {

            }
            return null;
        }
    }

    /**
     * Measures the data partition, caches the result in the fields and draws it on the calling
     * thread. A File size of 0 is treated as a failed query, and AppUtils is asked instead.
     */
    private void showPhoneSpace(){
        try {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_1);
            if (phoneTotalSpace == 0 || AppState.refreshStorageStats) {
                String path = Environment.getDataDirectory().getPath();
                phoneTotalSpace = Math.abs(new File(path).getTotalSpace());
                phoneFreeSpace = Math.abs(new File(path).getUsableSpace());
                if(phoneTotalSpace == 0)
                    phoneTotalSpace = AppUtils.getTotalStorageBytes(activity, path);
                if(phoneFreeSpace == 0)
                    phoneFreeSpace = AppUtils.getFreeStorageBytes(activity, path);

                phoneUsedSpace = (phoneTotalSpace - phoneFreeSpace);
                // Total 64,000,000,000 and free 16,000,000,000 bytes give used 48,000,000,000 and
                // 75 percent. If both are 0 the result is NaN, which the int cast for the progress
                // bar turns into 0.
                phonePercentUsed = (float) (phoneTotalSpace - phoneFreeSpace) / phoneTotalSpace * 100;
            }
            // Each show method animates the same views in, replacing whatever the previous source
            // displayed.
            totalText.setText(Html.fromHtml(activity.getString(R.string.phone) + ": " + AppUtils.formatSizeWithPattern(phoneTotalSpace, "#,##0.##")));
            totalText.setVisibility(View.VISIBLE);
            totalText.startAnimation(fadeInAnimation);

            usedText.setText(Html.fromHtml(activity.getString(R.string.used) + ": " + AppUtils.formatSizeWithPattern(phoneUsedSpace, "#,##0.##")));
            usedText.setVisibility(View.VISIBLE);
            usedText.startAnimation(fadeInAnimation);

            freeText.setText(Html.fromHtml(activity.getString(R.string.free) + ": " + AppUtils.formatSizeWithPattern(phoneFreeSpace, "#,##0.##")));
            freeText.setVisibility(View.VISIBLE);
            freeText.startAnimation(fadeInAnimation);

            spaceProgress.setProgress((int) phonePercentUsed);
            spaceProgress.setVisibility(View.VISIBLE);
            spaceProgress.startAnimation(fadeInAnimation);

            usedSpaceView.setVisibility(View.VISIBLE);
            usedSpaceView.startAnimation(fadeInAnimation);
            freeSpaceView.setVisibility(View.VISIBLE);
            freeSpaceView.startAnimation(fadeInAnimation);
        }catch(Exception ignored){}
    }

    /**
     * Same steps as showPhoneSpace but measures the directory returned by
     * AppUtils.getExportDirectory, so the figures describe whichever volume holds that path.
     */
    private void showExternalSpace(){
        try {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_1);
            // Cached after the first success; a changed export directory is picked up only after a
            // forced refresh or in a new instance, since the constructor zeroes this total.
            if (externalTotalSpace == 0 || AppState.refreshStorageStats) {
                String path = AppUtils.getExportDirectory(activity);
                externalTotalSpace = Math.abs(new File(path).getTotalSpace());
                externalFreeSpace = Math.abs(new File(path).getUsableSpace());
                if(externalTotalSpace == 0)
                    externalTotalSpace = AppUtils.getTotalStorageBytes(activity, path);
                if(externalFreeSpace == 0)
                    externalFreeSpace = AppUtils.getFreeStorageBytes(activity, path);

                externalUsedSpace = (externalTotalSpace - externalFreeSpace);
                externalPercentUsed = (float) (externalTotalSpace - externalFreeSpace) / externalTotalSpace * 100;
            }
            totalText.setText(Html.fromHtml(activity.getString(R.string.external_storage) + ": " + AppUtils.formatSizeWithPattern(externalTotalSpace, "#,##0.##")));
            totalText.setVisibility(View.VISIBLE);
            totalText.startAnimation(fadeInAnimation);

            usedText.setText(Html.fromHtml(activity.getString(R.string.used) + ": " + AppUtils.formatSizeWithPattern(externalUsedSpace, "#,##0.##")));
            usedText.setVisibility(View.VISIBLE);
            usedText.startAnimation(fadeInAnimation);

            freeText.setText(Html.fromHtml(activity.getString(R.string.free) + ": " + AppUtils.formatSizeWithPattern(externalFreeSpace, "#,##0.##")));
            freeText.setVisibility(View.VISIBLE);
            freeText.startAnimation(fadeInAnimation);

            spaceProgress.setProgress((int) externalPercentUsed);
            spaceProgress.setVisibility(View.VISIBLE);
            spaceProgress.startAnimation(fadeInAnimation);

            usedSpaceView.setVisibility(View.VISIBLE);
            usedSpaceView.startAnimation(fadeInAnimation);
            freeSpaceView.setVisibility(View.VISIBLE);
            freeSpaceView.startAnimation(fadeInAnimation);
        }catch(Exception ignored){}
    }

    /**
     * Starts a OneDrive session request with AppState.ONEDRIVE_SCOPES. Only when the callback
     * reports z.CONNECTED is the value from session.a() kept as the token and OneDriveQuotaTask
     * started. Other outcomes, and the other callback method, do nothing, so the panel stays on
     * the previous source.
     */
    private void connectOneDrive(){
        Context context = activity;
        if(AppUtils.isNetworkAvailable(context)) {
            new com.f.a.o(activity, "").a(Arrays.asList(AppState.ONEDRIVE_SCOPES), new com.f.a.q() {

                @Override
                public void a(com.f.a.p status, Object token) {

                }

                @Override
                public void a(z status, s session, Object token) {
                    if(status == z.CONNECTED) {
                        oneDriveAccessToken = session.a();
                        new OneDriveQuotaTask().execute();
                    }
                }
            });
        }

    }
}
