/*
 * Runs a scheduled backup as a started service and holds a partial wake lock from creation until
 * destruction. Each start reads the stored schedule map, packs it into the positional backupArgs
 * array and launches a BackupTask given this service. onDestroy cancels a task that is still
 * running and releases the lock. The upload helpers read the finished zip from the app-private
 * "easybackupzip" directory and report success as a boolean, and hasBackupData decides from
 * summary lines whether any item count is nonzero.
 */
package com.valvorio.easybackup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateFormat;

import com.cloudstorage.box.BoxClient;
import com.cloudstorage.box.BoxFolderUploader;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.valvorio.easybackup.appbackup.CloudClients;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class ScheduleBackupService extends Service {
    /**
     * Positional argument list built in onStartCommand; it is left unchanged when the schedule map
     * is null or building it throws.
     */
    String[] backupArgs;
    private PowerManager.WakeLock wakeLock;
    ProgressNotifier progressNotifier;
    /**
     * Kept so onDestroy can cancel the task started by the latest onStartCommand.
     */
    private AsyncTask<Void, Void, Void> backupTask;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pMgr = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.valvorio.easybackup");
        // With reference counting off, one release frees the lock however many times acquire ran.
        wakeLock.setReferenceCounted(false);
        // No timeout is given, so the CPU stays awake until onDestroy releases the lock.
        wakeLock.acquire();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null map skips all argument building, but the task is still started below.
        HashMap<String, String> preferences = Prefs.readHashMap(this, "schedule_file");
        try {
            if (preferences != null) {
                String schedulechoices = preferences.get("schedule_choices");
                String zipfileexportdir = preferences.get("schedule_location");
                String datef = Prefs
                        .getString(this, "list_date_preference", "MMddyyyy_kkmmss");
                // Strips commas, turns slashes and colons into dashes so the name is file-safe,
                // e.g. "MM/dd/yyyy, kk:mm" becomes "MM-dd-yyyy kk-mm".
                if (datef.indexOf(',') > -1)
                    datef = datef.replaceAll(",", "");
                if (datef.indexOf('/') > -1)
                    datef = datef.replaceAll("\\/", "-");
                String sdf = datef;
                if (datef.indexOf(':') > -1)
                    sdf = datef.replaceAll(":", "-");

                CharSequence dateyear = DateFormat.format(sdf,
                        System.currentTimeMillis());
                // Yields "Backup_" plus the formatted current time plus ".zip".
                String zipFileName = "Backup_" + dateyear + ".zip";
                String backupnotif = "ShowN";
                // A stored "true" selects "dontShowN"; any other value keeps "ShowN".
                if (preferences.get("backup_notif").contentEquals("true"))
                    backupnotif = "dontShowN";

                String dropboxKey, dropboxSecretKey, dropboxToken;
                dropboxKey = preferences.get("dropbox_key");
                dropboxSecretKey = preferences.get("dropbox_secret");
                dropboxToken = preferences.get("dropbox_token");
                // A non-empty key replaces the token value; otherwise the secret is cleared and
                // the stored token is kept.
                if ((dropboxKey != null) && dropboxKey != null && !dropboxKey.contentEquals(""))
                    dropboxToken = dropboxKey;

                else
                    dropboxSecretKey = null;

                String dropboxUploadDir = preferences.get("dropboxdir");
                String ownGoogleDriveCred = preferences.get("drivecred");
                String ownGoogleDriveDir = preferences.get("drive_dir");
                String keepOldBackups = preferences.get("keepoldbackups");

                // Both layouts have 18 entries and share their first eight slots; after that,
                // plain mode carries server login fields and any other mode fixes slot 8 to
                // "xoauth" with username and OAuth token.
                if (preferences.get("server_authentication").contentEquals(
                        "plain"))
                    backupArgs = new String[]{
                            schedulechoices,
                            zipfileexportdir, //zipFileExportDir
                            zipFileName,
                            backupnotif, //notification
                            dropboxToken, //dropboxToken
                            dropboxSecretKey, //dropboxSecretKey
                            dropboxUploadDir, //dropboxUploadDir
                            preferences.get("exportdir"), //exportDir
                            preferences.get("server_authentication"),
                            preferences.get("server_protocol"),
                            preferences.get("login_email"),
                            preferences.get("login_password"),
                            preferences.get("server_address"),
                            preferences.get("gmail_backups_folder"), //ownGmailDir
                            preferences.get("gmail_mark_as_read"),
                            ownGoogleDriveCred,
                            ownGoogleDriveDir,
                            keepOldBackups
                    };
                else
                    backupArgs = new String[]{
                            schedulechoices,
                            zipfileexportdir, //zipFileExportDir
                            zipFileName,
                            backupnotif, //notification
                            dropboxToken, //dropboxToken
                            dropboxSecretKey, //dropboxSecretKey
                            dropboxUploadDir, //dropboxUploadDir
                            preferences.get("exportdir"), //exportDir
                            "xoauth",
                            preferences.get("username"),
                            preferences.get("oauth2_token"),
                            "Empty_Field",
                            preferences.get("gmail_backups_folder"), //ownGmailDir
                            preferences.get("gmail_mark_as_read"),
                            "",
                            ownGoogleDriveCred,
                            ownGoogleDriveDir,
                            keepOldBackups
                    };
            }
        } catch (Exception e) {
        } finally {
            // Runs in finally, so a backup task starts on every start command, even after a null
            // map or an exception.
            backupTask = new BackupTask(this).execute();
        }
        // Sticky restart may redeliver a null intent, which is harmless because the intent is
        // never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (backupTask != null) { // check if task exists
                // Only a task in the RUNNING state is cancelled; true asks for its thread to be
                // interrupted.
                if (backupTask.getStatus() == AsyncTask.Status.RUNNING) { // if task is running.
                    backupTask.cancel(true);
                }
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
        }
        // Called after cleanup and outside the try, so a failing cancel or release never skips it.
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service only works through startService.
        return null;
    }

    final boolean uploadToDropbox(String zipFileName, String dropboxToken,
                                  String dropboxSecretKey, String uploadDir) {
        FileInputStream mFileInputStream = null;
        boolean isUploaded = false;
        DropboxAPI<AndroidAuthSession> mDBApi = CloudClients.getDropboxApi(this);
        try {
            // getDir creates the private directory if absent; the zip must already exist there or
            // the stream constructor throws and false is returned.
            String str = getDir("easybackupzip", Context.MODE_PRIVATE).toString()
                    + File.separator + zipFileName;
            File file = new File(str);
            mFileInputStream = new FileInputStream(file);
            String path = "";
            // Rebases the folder relative to the app's Dropbox root, e.g. "/Apps/Easy Android
            // Backup/daily" becomes "/daily" and then "/daily/".
            if (uploadDir.contentEquals(""))
                path = "/";
            else
                path = uploadDir.replaceFirst("/Apps/Easy Android Backup", "");
            // Ensures one trailing slash; an empty result such as from "/Apps/Easy Android Backup"
            // becomes "/".
            if (path.length() == 0 || !path.substring(path.length() - 1).contentEquals("/"))
                path = path + "/";
            mDBApi.a(path + zipFileName, mFileInputStream,
                    file.length(), null, null);
            // Reached only when the preceding call returns without throwing.
            isUploaded = true;
        } catch (Exception e) {
        } finally {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    // A failing close turns an otherwise successful result into false.
                    isUploaded = false;
                }
            }
        }
        return isUploaded;
    }

    final boolean uploadToBox(String zipFileName) {
        FileInputStream mFileInputStream = null;
        boolean isUploaded = false;
        try {
            BoxClient mBoxApi = CloudClients.getBoxClient(this);
            // The target folder id comes from the "box_folder_id" preference, defaulting to null.
            BoxFolderUploader mBoxUploaderTask = new BoxFolderUploader(mBoxApi, Prefs.getString(this, "box_folder_id", null));
            String str = getDir("easybackupzip", Context.MODE_PRIVATE).toString()
                    + File.separator + zipFileName;
            File file = new File(str);
            mFileInputStream = new FileInputStream(file);
            mBoxUploaderTask.upload(mFileInputStream, zipFileName);
            // Success means upload returned without throwing; any exception leaves false.
            isUploaded = true;
        } catch (Exception e) {
        } finally {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    isUploaded = false;
                }
            }
        }
        return isUploaded;
    }

    /**
     * Scans every summary line for seven "TOTAL_…:" keys and returns true at the first count whose
     * trimmed text is not exactly "0".
     */
    static boolean hasBackupData(String[] backupSummary) {
        boolean hasBackupData = false;
        try {
            for (String str : backupSummary) {
                // Null entries are skipped; a null array throws inside the try and yields false,
                // and an empty array yields false.
                if (str == null)
                    continue;
                String text;
                if (str.contains("TOTAL_SMS:")) {
                    // Text after the key is compared as a string, e.g. "TOTAL_SMS: 12" gives "12",
                    // which counts as data; a non-numeric value counts too.
                    text = str.split("TOTAL_SMS:", 2)[1];
                    if (!text.trim().contentEquals("0")) {
                        hasBackupData = true;
                        break;
                    }
                }
                if (str.contains("TOTAL_MMS:")) {
                    text = str.split("TOTAL_MMS:", 2)[1];
                    if (!text.trim().contentEquals("0")) {
                        hasBackupData = true;
                        break;
                    }
                }
                if (str.contains("TOTAL_CALS:")) {
                    text = str.split("TOTAL_CALS:", 2)[1];
                    if (!text.trim().contentEquals("0")) {
                        hasBackupData = true;
                        break;
                    }
                }
                if (str.contains("TOTAL_EVENTS:")) {
                    text = str.split("TOTAL_EVENTS:", 2)[1];
                    if (!text.trim().contentEquals("0")) {
                        hasBackupData = true;
                        break;
                    }
                }
                if (str.contains("TOTAL_BOOKMARKS:")) {
                    text = str.split("TOTAL_BOOKMARKS:", 2)[1];
                    if (!text.trim().contentEquals("0")) {
                        hasBackupData = true;
                        break;
                    }
                }
                if (str.contains("TOTAL_WORDS:")) {
                    text = str.split("TOTAL_WORDS:", 2)[1];
                    if (!text.trim().contentEquals("0")) {
                        hasBackupData = true;
                        break;
                    }
                }

                if (str.contains("TOTAL_CONTACTS:")) {
                    text = str.split("TOTAL_CONTACTS:", 2)[1];
                    if (!text.trim().contentEquals("0")) {
                        hasBackupData = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        // False when every count found is "0" or no key appears.
        return hasBackupData;
    }
}
