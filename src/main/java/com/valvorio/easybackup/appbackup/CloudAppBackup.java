/*
 * Restores backed-up apps and their data from local storage or one of four cloud services, deletes
 * cloud backups, and offers static helpers for copying, uploading and locating backup archives.
 * Each restore or delete entry point stores its client, paths and items in shared fields, then
 * starts an AsyncTask. DownloadBackupTask fetches one archive into a private temp folder and hands
 * it to ExtractTask, which unpacks it into the files folder and opens the system installer.
 * InstallTask downloads, unpacks and installs a whole list with root shell commands, and
 * DeleteBackupTask removes an index and an archive. Storage types are numbered 1 Dropbox, 2 Google
 * Drive, 3 OneDrive, 4 Box in both the download and delete paths. Every entry point overwrites the
 * shared fields, so starting a second task on one instance changes what a running task reads.
 */
package com.valvorio.easybackup.appbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.h;
import com.b.a.x;
import com.dropbox.core.e.f.l;
import com.f.a.r;
import com.google.api.services.drive.Drive;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.ArchiveUtils;
import com.valvorio.easybackup.GoogleDriveHelper;
import com.valvorio.easybackup.MediaStoreFiles;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.SdCardWriter;
import com.valvorio.easybackup.appbackup.AppBackupListController.BackupItem;
import com.valvorio.archive.ListFileWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Restores app backups from the SD card, Dropbox, Google Drive, OneDrive or Box
 * and deletes backups stored in the cloud.
 */
@SuppressLint("SdCardPath")
public class CloudAppBackup {


    /**
     * Host activity; used for dialogs, string resources, private folders, the installer intent and
     * runOnUiThread calls from background callbacks.
     */
    private Activity activity;
    private Context context;
    /**
     * The item of a single-app restore; InstallTask also sets it to the app whose root install
     * failed, so launchApkInstaller and the manual-install prompt act on that app.
     */
    private BackupItem currentApp;
    /**
     * Items of a restore-all run, in the order they are processed; InstallTask reads its size as
     * the progress total.
     */
    private ArrayList<BackupItem> apps;
    /**
     * Map shared with the caller through setInstallStates; installApps removes an item's fileKey
     * once that app is installed or found already present.
     */
    private HashMap<String, Boolean> installStates;
    /**
     * Chooses the service in DeleteBackupTask: 1 Dropbox, 2 Google Drive, 3 OneDrive, 4 Box.
     */
    private int storageType;
    /**
     * Label in the install dialog; InstallTask binds it, and both progress listeners write
     * download percentages into it whenever it is non-null.
     */
    private TextView appNameView;
    /**
     * Name and version of the app being processed, shown by updateProgress and by the progress
     * listeners.
     */
    private String currentAppLabel;
    /**
     * Raised by the cancel button of createProgressDialog; InstallTask checks it before each app,
     * and the listeners stop updating the UI once it is true.
     */
    private boolean cancelled;
    /**
     * Dialog of DownloadBackupTask; the progress listeners append the percentage to its message.
     */
    private ProgressDialog downloadDialog;
    /**
     * Spinner shown after the user cancels a restore-all; showInstallResult dismisses it when the
     * run ends.
     */
    private ProgressDialog cancelDialog;
    private com.dropbox.core.e.a_2 dropboxSession;
    private r oneDriveClient;
    private com.b.a.b boxClient;
    /**
     * Dropbox folder prefix; the archive name is appended directly, so it must end with a
     * separator.
     */
    private String dropboxBackupPath;
    /**
     * For single-app restores from Drive, OneDrive or Box this holds the remote file id rather
     * than a path.
     */
    private String remoteBackupPath;
    /**
     * Maps fileKey + ".zip" to remote ids; it is filled for both Drive and OneDrive restore-all
     * runs.
     */
    private ContentValues driveFileIds;
    /**
     * Maps fileKey + ".zip" to Box ids for a restore-all run.
     */
    private ContentValues boxFileIds;
    private GoogleDriveHelper downloadHelper;
    /**
     * Counts Box progress callbacks so that only some of them reach the UI.
     */
    private int progressCounter;
    /**
     * Static, so a service set by any instance is the one every instance uses until another call
     * replaces it.
     */
    private static Drive driveService;


    /**
     * Keeps the activity both as Activity and as Context; no task starts until a restore or delete
     * method is called.
     */
    CloudAppBackup(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    /**
     * Copies the internal archive, and the external one when given, into folderPath under the
     * given names, returning true only if every attempted copy succeeded. Each copy first tries a
     * plain file copy; if that fails, Android 4.4 writes through MediaStoreFiles after creating
     * the folder with SdCardWriter, and Android 5.0 and later copy through the Storage Access
     * Framework helper. The external archive is skipped once the internal copy has failed.
     * Exceptions are swallowed and the result reached so far is returned.
     */
    public static boolean copyBackupFiles(File internalArchive, File externalArchive,
                                          String folderPath, String internalArchiveName,
                                          String externalArchiveName, Context context) {

        boolean result = true;

        try {

            result = AppUtils.copyFile(internalArchive.getPath(), folderPath + File.separator + internalArchiveName);

            // Only a failed direct copy falls back; on versions before 4.4 the failure stands.
            if (!result) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    // Creates the target folder through SdCardWriter when it is missing, before a
                    // stream can be opened inside it.
                    File fl = new File(folderPath);
                    if (!fl.exists() && !fl.isDirectory()) {
                        SdCardWriter sdCardWriter = new SdCardWriter(context, fl);
                        sdCardWriter.createFolder();
                    }

                    // A null stream leaves result false from the direct copy; an exception during
                    // the copy is swallowed here and the stream is still closed in finally.
                    MediaStoreFiles mediaStoreFiles = new MediaStoreFiles(
                            context.getContentResolver());
                    OutputStream outputStream = null;
                    try {
                        outputStream = mediaStoreFiles.createOutputStream(
                                new File(folderPath + File.separator + internalArchiveName));
                        if (outputStream != null) {
                            result = AppUtils.copyFileToStream(internalArchive.getPath(), outputStream);
                        }
                    } catch (Exception ex) {

                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }

                }

                // On 5.0 and later the SAF copy's result replaces the failed direct one; the two
                // version branches never both run.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    result = AppUtils.copyFileToSaf(internalArchive, folderPath
                            + File.separator + internalArchiveName, context);
                }
            }

            // The external archive is optional; a null externalArchive leaves the internal result
            // as the answer.
            if (result && externalArchive != null) {

                result = AppUtils.copyFile(externalArchive.getPath(), folderPath + File.separator + externalArchiveName);

                if (!result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                        File fl = new File(folderPath);
                        if (!fl.exists() && !fl.isDirectory()) {
                            SdCardWriter sdCardWriter = new SdCardWriter(context, fl);
                            sdCardWriter.createFolder();
                        }

                        MediaStoreFiles mediaStoreFiles = new MediaStoreFiles(
                                context.getContentResolver());
                        OutputStream outputStream = null;
                        try {
                            outputStream = mediaStoreFiles.createOutputStream(
                                    new File(folderPath + File.separator + externalArchiveName));
                            if (outputStream != null) {
                                result = AppUtils.copyFileToStream(externalArchive.getPath(), outputStream);
                            }
                        } catch (Exception ex) {

                        } finally {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }

                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        result = AppUtils.copyFileToSaf(externalArchive, folderPath
                                + File.separator + externalArchiveName, context);
                    }
                }

            }

        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Uploads archive to uploadPath + archive name through the given Dropbox session, creating one
     * from the stored token when the caller passes null. Returns true only when the call chain
     * returns a non-null result; any exception, including a missing local file, yields false.
     * uploadPath must end with a slash, as getDropboxAppsPath guarantees, because the name is
     * appended directly.
     */
    public static boolean uploadToDropbox(Context context, File archive, String uploadPath,
                                          com.dropbox.core.e.a_2 dropboxSession) {

        boolean result = false;

        FileInputStream inputStream = null;
        try {
            if (dropboxSession == null) {
                dropboxSession = CloudAppBackup.createDropboxSession(context);
            }
            inputStream = new FileInputStream(archive);
            // The target is a plain concatenation: uploadPath "/phone/apps/" and archive "a.zip"
            // give "/phone/apps/a.zip".
            l metadata = dropboxSession.a().e(uploadPath + archive.getName()).a(inputStream);
            if (metadata == null) {
                result = false;
            } else {
                result = true;
            }
        } catch (Exception ex) {

        } finally {
            // Closed in finally so the file handle is released whether the upload succeeded or
            // threw.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {

                }
            }
        }

        return result;
    }

    /**
     * Turns the configured sync folder into the Dropbox folder for app backups, relative to the
     * Dropbox app folder root and always ending in "apps/".
     */
    public static String getDropboxAppsPath(String syncPath) {

        String uploadPath;
        if (syncPath.contentEquals("")) {
            uploadPath = "/";
        } else {
            // The fixed app-folder prefix is stripped with replaceFirst, which treats it as a
            // regular expression; a sync path of that prefix plus "/phone" becomes "/phone", and
            // the prefix alone becomes an empty string.
            uploadPath = syncPath.replaceFirst("/Apps/Easy Android Backup", "");
        }

        // Appends a slash to an empty or slash-less result: an empty sync path gives "/" and then
        // "/apps/", "/phone" gives "/phone/apps/", and "/phone/" is kept as is and also gives
        // "/phone/apps/".
        if (uploadPath.length() == 0 || !uploadPath.substring(uploadPath.length() - 1).contentEquals("/")) {
            uploadPath = uploadPath + "/";
        }

        uploadPath = uploadPath + "apps/";

        return uploadPath;
    }

    /**
     * Builds a Dropbox session from the token stored under "dropbox_token" in the "dropboxcred"
     * preferences and a fixed client identifier; a missing token is passed on as null without any
     * check here.
     */
    public static com.dropbox.core.e.a_2 createDropboxSession(Context context) {

        String token = AppUtils.getPrefStringOrDefault(context, "dropboxcred", "dropbox_token", null);

        com.dropbox.core.j dpConfig = new com.dropbox.core.j("Easy-Backup");
        com.dropbox.core.e.a_2 dropboxApi = new com.dropbox.core.e.a_2(dpConfig, token);

        return dropboxApi;
    }

    /**
     * Creates a Box client from the fixed client credentials and the stored access and refresh
     * tokens, calls j() on it, then stores the values of c() and d() back under the same two
     * preference keys so the next call starts from them. Any exception returns null.
     */
    public static com.b.a.b createBoxClient(Context context) {
        com.b.a.b client = null;

        try {
            client = new com.b.a.b("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", AppUtils.getDefaultPrefString(context, "box_access_token", null),
                    AppUtils.getDefaultPrefString(context, "box_refresh_token", null));

            client.j();

            String accessToken = client.c();
            String refreshToken = client.d();

            // Written only after j() returned without throwing; a failure there skips both writes
            // and leaves the stored tokens as they were.
            AppUtils.putDefaultPrefString(context, "box_access_token", accessToken);
            AppUtils.putDefaultPrefString(context, "box_refresh_token", refreshToken);
        } catch (Exception ex) {
            client = null;
        }

        return client;
    }

    /**
     * Reads a local backup index into key/value pairs. Each line after the header is split at its
     * first "=", so "a.zip=x=1" stores key "a.zip" with value "x=1"; a line without "=" fails on
     * parts[1] and is skipped. A later duplicate key overwrites the earlier one. An unreadable
     * file yields an empty ContentValues, never null.
     */
    protected static ContentValues readBackupIndex(String backupIndex) {
        ContentValues result = new ContentValues();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(backupIndex))));

            String line;
            int count = 0;

            // the first two lines are a header, the rest are key=value pairs
            while ((line = br.readLine()) != null) {
                if (count > 1) {
                    try {
                        String parts[] = line.split("=", 2);
                        result.put(parts[0], parts[1]);
                    } catch (Exception ex) {

                    }
                } else {
                    // count only advances while header lines are being skipped and stops at 2, so
                    // it cannot overflow on long files.
                    count++;
                }
            }

        } catch (Exception ex) {

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {

                }
            }
        }

        return result;
    }

    /**
     * Returns false only for NameNotFoundException; any other exception from the package manager
     * propagates to the caller.
     */
    protected static boolean isPackageInstalled(String packagename, Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system package installer for currentApp's APK, which extraction left in this app's
     * files folder as packageName + ".apk". The result comes back to the activity with request
     * code 2. Any exception, such as no activity being able to handle the intent, is swallowed and
     * nothing is shown.
     */
    private void launchApkInstaller() {

        try {

            File apkPath = activity.getFileStreamPath(currentApp.packageName + ".apk");

            Intent promptInstall = new Intent();
            promptInstall.setAction(Intent.ACTION_VIEW);
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            promptInstall.setDataAndType(Uri.fromFile(apkPath), "application/vnd.android.package-archive");
            activity.startActivityForResult(promptInstall, 2);

        } catch (Exception x) {

        }

    }

    /**
     * Single-app restore from local storage: no download step, ExtractTask unpacks fileKey +
     * ".zip" directly, so that string must resolve as the path of the archive.
     */
    protected void startSdcardRestore(BackupItem item) {
        currentApp = item;

        ExtractTask extractTask = new ExtractTask();
        extractTask.execute(new String[]{currentApp.fileKey + ".zip"});
    }

    /**
     * Single-app restore from Dropbox, type 1 in DownloadBackupTask, which downloads
     * dropboxBackupPath + archive name and then extracts it and opens the installer.
     */
    protected void restoreFromDropbox(BackupItem item, com.dropbox.core.e.a_2 dropboxSession,
                                      String dropboxBackupPath) {
        currentApp = item;
        this.dropboxSession = dropboxSession;
        this.dropboxBackupPath = dropboxBackupPath;

        DownloadBackupTask downloadTask = new DownloadBackupTask();
        downloadTask.execute(new Integer[]{1});
    }

    /**
     * Single-app restore from Google Drive, type 2; driveBackupPath is passed on as the Drive file
     * id, and the service goes into the static field.
     */
    protected void restoreFromDrive(BackupItem item, Drive service, String driveBackupPath) {
        currentApp = item;
        driveService = service;
        this.remoteBackupPath = driveBackupPath;

        DownloadBackupTask downloadTask = new DownloadBackupTask();
        downloadTask.execute(new Integer[]{2});
    }

    /**
     * OneDrive, type 3; the path argument is used as the item id that downloadFromOneDrive puts in
     * front of its content request.
     */
    protected void restoreFromOneDrive(BackupItem item, r oneDriveClient, String oneDriveBackupPath) {
        currentApp = item;
        this.oneDriveClient = oneDriveClient;
        this.remoteBackupPath = oneDriveBackupPath;

        DownloadBackupTask downloadTask = new DownloadBackupTask();
        downloadTask.execute(new Integer[]{3});
    }

    /**
     * Box, type 4; the path argument is used as the Box file id.
     */
    protected void restoreFromBox(BackupItem item, com.b.a.b boxClient, String boxBackupPath) {
        currentApp = item;
        this.boxClient = boxClient;
        this.remoteBackupPath = boxBackupPath;

        DownloadBackupTask downloadTask = new DownloadBackupTask();
        downloadTask.execute(new Integer[]{4});
    }

    /**
     * Restores every item from local storage with InstallTask; each item's archive is fileKey +
     * ".zip" with no download step.
     */
    protected void restoreAllFromSdcard(ArrayList<BackupItem> items) {
        apps = items;

        InstallTask installTask = new InstallTask();
        installTask.execute(new String[]{"sdcard"});
    }

    /**
     * Restore-all from Dropbox: each archive is downloaded from dropboxBackupPath + fileKey +
     * ".zip" before it is installed.
     */
    protected void restoreAllFromDropbox(ArrayList<BackupItem> items, com.dropbox.core.e.a_2 dropboxSession,
                                         String dropboxBackupPath) {
        apps = items;
        this.dropboxSession = dropboxSession;
        this.dropboxBackupPath = dropboxBackupPath;

        InstallTask installTask = new InstallTask();
        installTask.execute(new String[]{"dropbox"});
    }

    protected void restoreAllFromDrive(ArrayList<BackupItem> items, ContentValues driveFileIds, Drive service) {
        apps = items;
        this.driveFileIds = driveFileIds;
        driveService = service;

        InstallTask installTask = new InstallTask();
        installTask.execute(new String[]{"drive"});
    }

    protected void restoreAllFromOneDrive(ArrayList<BackupItem> items, ContentValues oneDriveFileIds, r oneDriveClient) {
        apps = items;
        // OneDrive ids are kept in driveFileIds, the same map the Drive path reads; the "onedrive"
        // branch of installApps looks them up there.
        this.driveFileIds = oneDriveFileIds;
        this.oneDriveClient = oneDriveClient;

        InstallTask installTask = new InstallTask();
        installTask.execute(new String[]{"onedrive"});
    }

    /**
     * Box ids are looked up by fileKey + ".zip" in boxFileIds during installApps.
     */
    protected void restoreAllFromBox(ArrayList<BackupItem> items, ContentValues boxFileIds, com.b.a.b boxClient) {
        apps = items;
        this.boxClient = boxClient;
        this.boxFileIds = boxFileIds;

        InstallTask installTask = new InstallTask();
        installTask.execute(new String[]{"boxbackup"});
    }

    /**
     * Builds the non-cancelable install dialog and resets cancelled, so each restore-all starts
     * uncancelled. The cancel button is the only way out: it closes this dialog, shows a spinner
     * in cancelDialog and raises cancelled; the app in progress still finishes before InstallTask
     * sees the flag and stops.
     */
    private Dialog createProgressDialog() {

        final Dialog progressDialog = new Dialog(context);
        cancelled = false;
        try {
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ex) {

        }
        progressDialog.setContentView(R.layout.install_progress);
        progressDialog.setCancelable(false);

        Button button = (Button) progressDialog.findViewById(R.id.cancel_install);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.dismiss();
                cancelDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait), true);
                cancelled = true;
            }
        });

        return progressDialog;
    }

    /**
     * Downloads backupPath + filePath from Dropbox into downloadedArchive and returns the local
     * path, or null when either the download or closing the file throws.
     */
    protected String downloadFromDropbox(com.dropbox.core.e.a_2 dropboxSession, String filePath,
                                         File downloadedArchive, String backupPath) {

        String result = null;
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(
                    downloadedArchive);
            dropboxSession.a().c(backupPath + filePath).a(outputStream);
        } catch (Exception ex) {
            return result;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    return result;
                }
            }
        }

        // Reached only when neither the download nor the close threw, since both catch blocks
        // return null.
        result = downloadedArchive.getPath();

        return result;
    }

    /**
     * Downloads the Drive file with id driveId into downloadedArchive, registering a
     * DownloadProgressListener so percentages reach the UI, and returns the local path or null on
     * any exception.
     */
    protected String downloadFromDrive(Drive service, String driveId, File downloadedArchive) {
        String result = null;

        try {

            if (downloadHelper == null) {
                downloadHelper = new GoogleDriveHelper();
            }

            OutputStream outputStream = new FileOutputStream(
                    downloadedArchive);

            Drive.Files.Get get = service.files().get(driveId);
            get.getMediaHttpDownloader().a(new DownloadProgressListener());
            get.getMediaHttpDownloader().a(262144);
            get.executeMediaAndDownloadTo(outputStream);

            outputStream.close();

            result = downloadedArchive.getPath();
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Requests oneDriveId + "/content?download=true" from the OneDrive client and copies the
     * returned stream into downloadedArchive in 4096-byte chunks. Returns the local path, or null
     * on any exception.
     */
    protected String downloadFromOneDrive(r oneDriveClient, String oneDriveId, File downloadedArchive) {
        String result = null;

        try {

            InputStream responseInputStream = oneDriveClient.b(
                    oneDriveId + "/content?download=true").b();
            OutputStream streamWriter = new FileOutputStream(
                    downloadedArchive);

            int len = 0;
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at end of stream, and also on a read of zero
            // bytes.
            while ((len = responseInputStream.read(buffer)) > 0) {
                streamWriter.write(buffer, 0, len);
            }

            responseInputStream.close();
            streamWriter.close();

            result = downloadedArchive.getPath();
        } catch (Exception ex) {

        }

        return result;
    }

    /**
     * Writes the Box file boxId into downloadedArchive, passing progressListener for percentage
     * updates, and returns the local path or null when the transfer or the close throws.
     */
    protected String downloadFromBox(com.b.a.b boxClient, String boxId, File downloadedArchive) {

        String result = null;
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(
                    downloadedArchive);
            h file = new h(boxClient, boxId);
            file.a(outputStream, progressListener);
        } catch (Exception ex) {
            return result;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    return result;
                }
            }
        }

        result = downloadedArchive.getPath();

        return result;
    }

    /**
     * Deletes a Dropbox backup: the index path and the archive path go to DeleteBackupTask in that
     * order. The task switches on storageType, not on which client was set, so storageType must be
     * 1 for the Dropbox branch to run.
     */
    protected void deleteBackupsFromDropbox(String backupIndex, String backup,
                                            com.dropbox.core.e.a_2 dropboxSession, int storageType) {
        this.dropboxSession = dropboxSession;
        this.storageType = storageType;

        DeleteBackupTask deleteBackupTask = new DeleteBackupTask();
        deleteBackupTask.execute(new String[]{backupIndex, backup});
    }

    /**
     * Drive variant; both arguments are Drive file ids, and DeleteBackupTask skips a null one.
     * storageType must be 2 for the Drive branch to run.
     */
    protected void deleteBackupsFromDrive(String deleteBackupIndex, String deleteBackup,
                                          Drive driveService, int storageType) {
        CloudAppBackup.driveService = driveService;
        this.storageType = storageType;

        DeleteBackupTask deleteBackupTask = new DeleteBackupTask();
        deleteBackupTask.execute(new String[]{deleteBackupIndex, deleteBackup});
    }

    /**
     * OneDrive variant; storageType must be 3 for the OneDrive branch to run.
     */
    protected void deleteBackupsFromOneDrive(String deleteBackupIndex, String deleteBackup,
                                             r oneDriveClient, int storageType) {
        this.oneDriveClient = oneDriveClient;
        this.storageType = storageType;

        DeleteBackupTask deleteBackupTask = new DeleteBackupTask();
        deleteBackupTask.execute(new String[]{deleteBackupIndex, deleteBackup});
    }

    /**
     * Box variant; both arguments are Box file ids, and storageType must be 4.
     */
    protected void deleteBackupsFromBox(String deleteBackupIndex, String deleteBackup,
                                        com.b.a.b boxClient, int storageType) {
        this.boxClient = boxClient;
        this.storageType = storageType;

        DeleteBackupTask deleteBackupTask = new DeleteBackupTask();
        deleteBackupTask.execute(new String[]{deleteBackupIndex, deleteBackup});
    }

    /**
     * Asks whether to install the app through the system installer after the root install did not
     * succeed. The message names item, but Yes installs currentApp; showInstallResult passes
     * currentApp, so both match there.
     */
    private void showInstallNonRootDialog(BackupItem item) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.install_non_root, item.name));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    launchApkInstaller();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            builder.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Restore-all worker. doInBackground walks apps in order: it downloads each archive into the
     * private temp folder when the source is a cloud service, extracts it into the files folder,
     * installs the APK with root, then moves the app's data into its data folder with a root shell
     * script and fixes ownership. The run stops at the first cancel, missing APK, failed install,
     * failed extraction or exception. Flags set on the background thread are read by
     * showInstallResult on the UI thread after the run.
     */
    class InstallTask extends AsyncTask<String, Integer, String[]> {
        /**
         * True once the latest app's APK installed or the app was found already installed; false
         * at the end of the run leads to a manual-install prompt for currentApp.
         */
        boolean installed;
        Dialog installDialog;
        int totalCount;
        /**
         * Set when an archive is invalid or a step throws; failedAppName then names that app in
         * the failure dialog.
         */
        boolean installFailed;
        String failedAppName;
        /**
         * Number of apps reached so far; it is raised before each app is installed, so it counts
         * started apps, not successful ones.
         */
        int installedCount;
        private ProgressBar totalProgress;
        private TextView percentText;
        private TextView countText;
        private TextView installingText;
        private String installingLabel = context.getString(R.string.installing);
        /**
         * Formatted with an empty argument, so it holds the downloading text without an app name.
         */
        private String downloadingLabel = activity.getString(R.string.downloading, "");
        /**
         * Label shown by updateProgress; switched to downloadingLabel before each cloud download
         * and back to installingLabel before extraction.
         */
        private String progressLabel = installingLabel;
        /**
         * Set when an app has no APK in its archive and is not installed; showInstallResult then
         * skips every dialog.
         */
        private boolean missingApk;
        private BackupItem missingApp;
        /**
         * Set when any install or data step throws; it ends the loop after the current app.
         */
        private boolean abortOnError;

        @Override
        protected String[] doInBackground(String... params) {
            return installApps(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            showInstallResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            updateProgress(progress);
        }

        /**
         * Runs on the UI thread after installApps. Closes the progress and cancel dialogs first,
         * then either only records the restore as done for a missing APK, or shows the failure or
         * success dialog, refreshes the backup list, vibrates if enabled and, when the latest root
         * install did not succeed, offers a manual install of currentApp.
         */
        protected void showInstallResult(String[] result) {

            try {

                if (installDialog != null) {
                    installDialog.dismiss();
                }

                if (cancelDialog != null) {
                    cancelDialog.dismiss();
                }

            } catch (Exception ex) {

            }

            if (missingApk) {

                AppState.restoreDone = true;

            } else {

                if (installFailed) {
                    AppUtils.showAlertDialog(activity, activity.getString(R.string.install_app_failed,
                            failedAppName), null, 0, R.string.ok, 0,
                            false, false);

                } else {
                    AppUtils.showAlertDialog(activity, activity.getString(R.string.restore_completed), activity.getString(R.string.app_name),
                            1, R.string.ok, 0,
                            false, false);
                }

                // The refresh only runs while the backup list activity instance exists; otherwise
                // restoreDone is left unchanged on this path.
                if (AppBackupActivity.instance != null) {
                    AppState.restoreDone = true;
                    AppBackupActivity.instance.btnRefresh(null);
                }

                if (AppUtils.getDefaultPrefBoolean(activity, "vibration_key", true)) {
                    AppUtils.vibrate2(100, activity);
                }

                if (!installed) {
                    showInstallNonRootDialog(currentApp);
                }

            }

        }

        /**
         * Shows the install dialog and binds its views before the background run; appNameView is
         * an outer field so the download listeners can write into the same label.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            installDialog = createProgressDialog();
            installDialog.show();
            // apps must be set before execute, which the restoreAll methods do first; the total is
            // fixed here for all later percentages.
            totalCount = apps.size();
            percentText = (TextView) installDialog.findViewById(R.id.percent);
            countText = (TextView) installDialog.findViewById(R.id.progress_outoff_total);
            appNameView = (TextView) installDialog.findViewById(R.id.app_to_install);
            installingText = (TextView) installDialog.findViewById(R.id.installing);
            countText.setText("0" + " / " + totalCount);
            totalProgress = (ProgressBar) installDialog.findViewById(R.id.install_total);
            totalProgress.setProgress(0);
        }

        /**
         * where[0] picks the source: "sdcard", "dropbox", "drive", "onedrive" or "boxbackup".
         * Always returns null; outcomes are passed to showInstallResult through the task's fields.
         */
        protected String[] installApps(String... where) {

            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            try {

                String zipPath = "";
                // Shell tool paths come from the "commands" preferences; a null find or tar path
                // skips the tar.gz data restore, and a null find path skips the zip data restore.
                String findPath = AppUtils.getPrefStringOrDefault(activity, "commands", "findpath", null);
                String tarPath = AppUtils.getPrefStringOrDefault(activity, "commands", "tarpath", null);
                // gzippath defaults to an empty string, so only findpath and tarpath can turn off
                // the tar.gz branch.
                String gzipPath = AppUtils.getPrefStringOrDefault(activity, "commands", "gzippath", "");
                String cpPath = AppUtils.getPrefStringOrDefault(activity, "commands", "cppath", null);

                String filesDir = activity.getFilesDir().getPath();
                File zip = null;
                File dataTarGz = null;
                File dataZip = null;
                File apk = null;
                File archivesDir = activity.getDir("easybackuptmp", Context.MODE_PRIVATE);
                String dataDir = File.separator;

                // the parent of this app's data folder is the data folder of all apps
                String[] parts = filesDir.split("\\/");
                // For filesDir "/data/user/0/com.valvorio.easybackup/files" the non-empty parts
                // before the package are "data", "user" and "0", so dataDir becomes
                // "/data/user/0/"; the empty part from the leading slash is skipped.
                for (String part : parts) {

                    if (!part.contentEquals("")) {
                        if (part.contentEquals("com.valvorio.easybackup")) {
                            break;
                        }
                        dataDir = dataDir + part + File.separator;
                    }
                }

                // If nothing was collected before the package name, the classic "/data/data/" is
                // used instead.
                if (dataDir.contentEquals("/")) {
                    dataDir = "/data/data/";
                }

                for (BackupItem item : apps) {

                    // Checked only at the top of each item, so a cancel during a download or
                    // install takes effect after the current app.
                    if (cancelled) {
                        break;
                    }

                    currentAppLabel = item.name + " " + item.versionName;

                    // For local storage the zip path is fileKey + ".zip" as stored; the cloud
                    // branches below replace zipPath with the downloaded file's path or null.
                    if (where[0].contentEquals("sdcard")) {
                        zipPath = item.fileKey + ".zip";
                    }

                    // Each cloud branch shows the downloading label, empties the temp folder so
                    // only this app's archive is present, then downloads fileKey + ".zip" into it.
                    // The download sits in finally so it still happens when clearing the folder
                    // throws.
                    if (where[0].contentEquals("dropbox")) {

                        progressLabel = downloadingLabel;
                        publishProgress(installedCount);

                        try {
                            if (archivesDir != null) {
                                AppUtils.deleteBackupFiles(archivesDir);
                            }
                        } catch (Exception ex) {

                        } finally {
                            zip = new File(archivesDir + File.separator + item.fileKey + ".zip");
                            zipPath = downloadFromDropbox(dropboxSession,
                                    zip.getName(), zip, dropboxBackupPath);
                        }

                    }

                    if (where[0].contentEquals("drive")) {

                        progressLabel = downloadingLabel;
                        publishProgress(installedCount);

                        try {
                            if (archivesDir != null) {
                                AppUtils.deleteBackupFiles(archivesDir);
                            }
                        } catch (Exception ex) {

                        } finally {
                            // A fileKey missing from driveFileIds yields a null id from
                            // getAsString.
                            String driveId = driveFileIds.getAsString(item.fileKey + ".zip");
                            zip = new File(archivesDir + File.separator + item.fileKey + ".zip");
                            zipPath = downloadFromDrive(driveService, driveId, zip);
                        }

                    }

                    if (where[0].contentEquals("onedrive")) {

                        progressLabel = downloadingLabel;
                        publishProgress(installedCount);

                        try {
                            if (archivesDir != null) {
                                AppUtils.deleteBackupFiles(archivesDir);
                            }
                        } catch (Exception ex) {

                        } finally {
                            // OneDrive ids are read from driveFileIds, where
                            // restoreAllFromOneDrive stored them.
                            String oneDriveId = driveFileIds.getAsString(item.fileKey + ".zip");
                            zip = new File(archivesDir + File.separator + item.fileKey + ".zip");
                            zipPath = downloadFromOneDrive(oneDriveClient,
                                    oneDriveId, zip);
                        }

                    }

                    if (where[0].contentEquals("boxbackup")) {

                        progressLabel = downloadingLabel;
                        publishProgress(installedCount);

                        try {
                            if (archivesDir != null) {
                                AppUtils.deleteBackupFiles(archivesDir);
                            }
                        } catch (Exception ex) {

                        } finally {
                            String boxId = boxFileIds.getAsString(item.fileKey + ".zip");
                            zip = new File(archivesDir + File.separator + item.fileKey + ".zip");
                            zipPath = downloadFromBox(boxClient,
                                    boxId, zip);
                        }

                    }

                    // Counted before extraction, so with 4 apps the bar reads 25 % while the first
                    // app is still being installed.
                    progressLabel = installingLabel;
                    publishProgress(++installedCount);

                    // a failed extraction still runs the install below, then the restore stops
                    boolean extracted = false;
                    try {
                        // Only a valid zip is extracted into the files folder, where the APK and
                        // data archives are then looked up by package name.
                        if (zipPath != null && ArchiveUtils.isValidZip(zipPath)) {
                            installFailed = false;
                            ArchiveUtils.unzipToInternal(activity, zipPath,
                                    activity.getFilesDir().getPath());
                            extracted = true;
                        } else {
                            installFailed = true;
                            failedAppName = item.name + " " + item.versionName;
                        }
                    } catch (IOException ex) {
                        installFailed = true;
                        failedAppName = item.name + " " + item.versionName;
                    } catch (Exception ex) {

                    }

                    try {

                        // An absent or empty APK has length 0, which sends the item to the
                        // data-only path below.
                        apk = activity.getFileStreamPath(item.packageName + ".apk");
                        if (apk.length() != 0) {
                            // On 6.0 and later the APK is first copied with a root cat into the
                            // local data folder and pm install -r -d reinstalls it, allowing a
                            // version downgrade; earlier versions install from the files folder
                            // directly. The cat result is not checked; only pm's result sets
                            // installed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String localDataDir = AppUtils.getLocalDataDir(activity);
                                AppBackupInfo.runAsRoot(new String[]{"cat " + apk.getPath() + " > " + localDataDir + "/" + item.packageName + ".apk"});
                                installed = AppBackupInfo.runAsRoot(new String[]{"pm install -r -d " + localDataDir + "/" + item.packageName + ".apk"});
                            } else {
                                installed = AppBackupInfo.runAsRoot(new String[]{"pm install " + apk.getPath()});
                            }
                            // installStates must have been set through setInstallStates before the
                            // run; removing fileKey marks the app handled for the caller.
                            installStates.remove(item.fileKey);
                        } else {
                            // With no APK and no installed package there is nothing to restore
                            // data into, so the run stops and showInstallResult stays silent.
                            if (!isPackageInstalled(item.packageName, activity)) {
                                missingApk = true;
                                missingApp = item;
                                break;
                            }
                            installStates.remove(item.fileKey);
                            installed = true;
                        }
                        // A failed root install records the app in currentApp, which
                        // showInstallResult offers to install through the system installer.
                        if (!installed) {
                            currentApp = item;
                            break;
                        }

                        // Data archives come in two forms: packageName~data.tar.gz, preferred when
                        // present and its tools are known, otherwise packageName~data.zip.
                        dataTarGz = activity.getFileStreamPath(item.packageName + "~data.tar.gz");
                        if (dataTarGz.length() != 0 && findPath != null
                                && tarPath != null && gzipPath != null) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                // On 6.0 and later the tar.gz is unpacked into the files folder in
                                // Java; earlier versions decompress it with gzip and tar inside
                                // the shell script instead.
                                AppBackupInfo.extractArchive(dataTarGz, dataTarGz.getParentFile());

                                if (cpPath != null) {
                                    // Root script: enters the app's extracted folder and deletes
                                    // its lib folder, reads the owner of the target data folder
                                    // from the third field of ls -ld into MY_APP_GUID as
                                    // owner.owner, chowns the extracted files to it and lib
                                    // folders to system.system, copies everything with cp -rp into
                                    // the app's data folder, deletes the package's archives and
                                    // the data folder from files, then gives the files folder back
                                    // to this app's owner. Ownership is set before copying because
                                    // cp -p keeps it.
                                    AppBackupInfo.runAsRoot(new String[]{
                                            "cd " + filesDir,
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "rm -r lib",
                                            "cd " + filesDir,
                                            "MYPATH=$(ls -ld " + dataDir + item.packageName + "); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;",
                                            findPath + " " + filesDir + File.separator + " -name lib -type d -exec chown system.system {} \\;",
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "cp -rp * " + dataDir + item.packageName + File.separator,
                                            "cd " + filesDir, //cd files
                                            "rm " + item.packageName + "*",
                                            "rm -r data",
                                            "MYPATH=$(ls -ld " + dataDir + "com.valvorio.easybackup); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;"});
                                } else {
                                    // Same script, but mv takes the place of cp -rp when no cp
                                    // path is configured; mv also keeps the ownership set just
                                    // before it.
                                    AppBackupInfo.runAsRoot(new String[]{
                                            "cd " + filesDir,
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "rm -r lib",
                                            "cd " + filesDir,
                                            "MYPATH=$(ls -ld " + dataDir + item.packageName + "); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;",
                                            findPath + " " + filesDir + File.separator + " -name lib -type d -exec chown system.system {} \\;",
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "mv * " + dataDir + item.packageName + File.separator,
                                            "cd " + filesDir, //cd files
                                            "rm " + item.packageName + "*",
                                            "rm -r data",
                                            "MYPATH=$(ls -ld " + dataDir + "com.valvorio.easybackup); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;"});
                                }
                                // Re-enables the package once its data is in place.
                                AppBackupInfo.runAsRoot(new String[]{"pm enable " + item.packageName});
                            } else {
                                if (cpPath != null) {
                                    // Pre-6.0 variant: the first shell step decompresses
                                    // packageName~data.tar.gz to packageName~data.tar and unpacks
                                    // it with tar inside the files folder; the remaining steps
                                    // match the script above.
                                    AppBackupInfo.runAsRoot(new String[]{
                                            "cd " + filesDir,
                                            gzipPath + " -d " + item.packageName + "~data.tar.gz; " + tarPath + " xf " + item.packageName + "~data.tar",
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "rm -r lib",
                                            "cd " + filesDir,
                                            "MYPATH=$(ls -ld " + dataDir + item.packageName + "); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;",
                                            findPath + " " + filesDir + File.separator + " -name lib -type d -exec chown system.system {} \\;",
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "cp -rp * " + dataDir + item.packageName + File.separator,
                                            "cd " + filesDir, //cd files
                                            "rm " + item.packageName + "*",
                                            "rm -r data",
                                            "MYPATH=$(ls -ld " + dataDir + "com.valvorio.easybackup); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;"});

                                } else {
                                    AppBackupInfo.runAsRoot(new String[]{
                                            "cd " + filesDir,
                                            gzipPath + " -d " + item.packageName + "~data.tar.gz; " + tarPath + " xf " + item.packageName + "~data.tar",
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "rm -r lib",
                                            "cd " + filesDir,
                                            "MYPATH=$(ls -ld " + dataDir + item.packageName + "); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;",
                                            findPath + " " + filesDir + File.separator + " -name lib -type d -exec chown system.system {} \\;",
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "mv * " + dataDir + item.packageName + File.separator,
                                            "cd " + filesDir, //cd files
                                            "rm " + item.packageName + "*",
                                            "rm -r data",
                                            "MYPATH=$(ls -ld " + dataDir + "com.valvorio.easybackup); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;"});
                                }
                            }
                        } else {

                            // Used only when no tar.gz data archive is present or its tools are
                            // not configured.
                            dataZip = activity.getFileStreamPath(item.packageName + "~data.zip");

                            if (dataZip.length() != 0 && findPath != null) {

                                // Unpacks the data zip in Java into the files folder, after which
                                // the same root script moves it into place; only findpath is
                                // required for this branch.
                                ListFileWriter.extractTo(dataZip.getPath(), filesDir);

                                if (cpPath != null) {
                                    AppBackupInfo.runAsRoot(new String[]{
                                            "cd " + filesDir,
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "rm -r lib",
                                            "cd " + filesDir,
                                            "MYPATH=$(ls -ld " + dataDir + item.packageName + "); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;",
                                            findPath + " " + filesDir + File.separator + " -name lib -type d -exec chown system.system {} \\;",
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "cp -rp * " + dataDir + item.packageName + File.separator,
                                            "cd " + filesDir, //cd files
                                            "rm " + item.packageName + "*",
                                            "rm -r data",
                                            "MYPATH=$(ls -ld " + dataDir + "com.valvorio.easybackup); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;"});

                                } else {
                                    AppBackupInfo.runAsRoot(new String[]{
                                            "cd " + filesDir,
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "rm -r lib",
                                            "cd " + filesDir,
                                            "MYPATH=$(ls -ld " + dataDir + item.packageName + "); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;",
                                            findPath + " " + filesDir + File.separator + " -name lib -type d -exec chown system.system {} \\;",
                                            "cd $(find -type d -name " + item.packageName + " -exec echo {} \\;)",
                                            "mv * " + dataDir + item.packageName + File.separator,
                                            "cd " + filesDir, //cd files
                                            "rm " + item.packageName + "*",
                                            "rm -r data",
                                            "MYPATH=$(ls -ld " + dataDir + "com.valvorio.easybackup); IFS=\" \"; set $MYPATH; MY_APP_GUID=$3.$3;",
                                            findPath + " " + filesDir + File.separator + " -exec chown $MY_APP_GUID {} \\;"});
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AppBackupInfo.runAsRoot(new String[]{"pm enable " + item.packageName});
                                }
                            }

                        }

                    } catch (Exception ex) {
                        // Any exception during the install or data restore marks this app failed
                        // and ends the run after it.
                        installFailed = true;
                        failedAppName = item.name + " " + item.versionName;
                        abortOnError = true;
                    }

                    if (!extracted || abortOnError) {
                        break;
                    }

                }

            } catch (Exception ex) {

            } finally {
                // Runs even when the loop broke early or threw; the cache is only cleared on 6.0
                // and later when root was recorded in preferences.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppUtils.getDefaultPrefBoolean(activity, "isRoot", false)) {
                    AppUtils.clearAppCache(activity);
                }
            }

            return null;
        }

        /**
         * Called through publishProgress with the number of apps reached. The percentage is count
         * / total × 100 truncated, so 3 of 8 gives 37.5, shown as 37 %. With an empty list no
         * progress is published, so totalCount is never 0 here. onProgressUpdate already runs on
         * the UI thread, so runOnUiThread runs the update at once.
         */
        protected void updateProgress(final Integer... progress) {

            try {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installingText.setText(progressLabel);
                        appNameView.setText(currentAppLabel);
                        percentText.setText(String.valueOf((int) ((float) progress[0] / (float) totalCount * 100)) + " %");
                        totalProgress.setProgress((int) ((float) progress[0] / (float) totalCount * 100));

                        countText.setText(String.valueOf(progress[0]) + " / " + totalCount);
                    }
                });

            } catch (Exception ex) {

            }

        }

    }

    /**
     * Deletes a backup's index and archive from the service chosen by storageType, then reports
     * the outcome. params[0] and params[1] are the two ids or paths passed by a deleteBackupsFrom
     * method.
     */
    class DeleteBackupTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        /**
         * Stays false when no network is available, so the connection error dialog is shown
         * without any deletion attempt.
         */
        boolean success;

        @Override
        protected Void doInBackground(String... params) {
            return deleteBackups(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.please_wait));
            // The cancel button only closes the dialog; the deletion keeps running and its result
            // is still shown.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            progressDialog.show();
        }

        protected void showResult(Void result) {

            try {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (AppUtils.getDefaultPrefBoolean(activity, "vibration_key", true)) {
                    AppUtils.vibrate2(100, activity);
                }

                // The failure dialog names the service by storageType; an unknown type shows
                // nothing.
                if (!success) {

                    switch (storageType) {
                        case 1:
                            AppUtils.showAlertDialog(activity,
                                    activity.getString(R.string.connection_error, activity.getString(R.string.dropbox)),
                                    null, 0, R.string.ok, 0,
                                    false, false);
                            break;

                        case 2:
                            AppUtils.showAlertDialog(activity,
                                    activity.getString(R.string.connection_error, activity.getString(R.string.google_drive)),
                                    null, 0, R.string.ok, 0,
                                    false, false);
                            break;

                        case 3:
                            AppUtils.showAlertDialog(activity,
                                    activity.getString(R.string.connection_error, activity.getString(R.string.onedrive)),
                                    null, 0, R.string.ok, 0,
                                    false, false);
                            break;

                        case 4:
                            AppUtils.showAlertDialog(activity,
                                    activity.getString(R.string.connection_error, activity.getString(R.string.box)),
                                    null, 0, R.string.ok, 0,
                                    false, false);
                            break;

                        default:
                            break;
                    }

                } else {
                    Toast.makeText(activity, activity.getString(R.string.delete_completed), Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {

            }

        }

        protected Void deleteBackups(String... params) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {

                if (AppUtils.isNetworkAvailable(activity)) {

                    switch (storageType) {
                        case 1:
                            // The index is deleted before the archive; if the first call throws,
                            // the archive is left in place and success is false.
                            dropboxSession.a().a(params[0]);
                            dropboxSession.a().a(params[1]);
                            break;

                        case 2:
                            try {
                                // Null ids are skipped on Drive only, so a Drive backup without an
                                // index can still have its archive deleted.
                                if (params[0] != null) {
                                    driveService.files().delete(params[0])
                                            .execute();
                                }
                                if (params[1] != null) {
                                    driveService.files().delete(params[1])
                                            .execute();
                                }
                            } catch (IOException ioe) {
                                // Returns at once with success false, skipping the success
                                // assignment below.
                                success = false;
                                return null;
                            }
                            break;

                        case 3:
                            oneDriveClient.a(params[0]);
                            oneDriveClient.a(params[1]);
                            break;

                        case 4:
                            new h(boxClient, params[0]).a();
                            new h(boxClient, params[1]).a();
                            break;

                        default:
                            break;
                    }

                    // Reached only when both deletions returned without throwing; a storageType
                    // outside 1 to 4 also ends here as success.
                    success = true;

                }

            } catch (Exception ex) {
                success = false;
            }

            return null;
        }

    }

    /**
     * Single-app download worker: params[0] is the storage type, 1 Dropbox, 2 Drive, 3 OneDrive, 4
     * Box. Each type clears the private temp folder, downloads fileKey + ".zip" into it and, on
     * success, hands the file to ExtractTask, which unpacks it and opens the installer.
     */
    class DownloadBackupTask extends AsyncTask<Integer, Void, Void> {

        String downloadedPath;
        File targetFile;
        File tempDir;

        @Override
        protected Void doInBackground(Integer... params) {
            return downloadBackup(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showDownloadResult(result);
        }

        /**
         * A null downloadedPath, from a failed download or a null remote id, shows a toast naming
         * currentApp instead of extracting.
         */
        protected void showDownloadResult(Void result) {
            try {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
            } catch (Exception ex) {

            }

            if (downloadedPath != null) {
                ExtractTask extractTask = new ExtractTask();
                extractTask.execute(new String[]{downloadedPath});
            } else {
                Toast.makeText(activity, activity.getString(R.string.install_app_failed,
                        currentApp.name + " " + currentApp.versionName), Toast.LENGTH_LONG).show();
            }

        }

        @SuppressLint("StringFormatInvalid")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stored in the outer downloadDialog so the progress listeners can append percentages
            // to its message; the cancel button only closes it, and the download continues and
            // still leads to extraction.
            downloadDialog = new ProgressDialog(context);
            downloadDialog.setMessage(context.getString(R.string.downloading, currentApp.name));
            downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            downloadDialog.show();

        }

        protected Void downloadBackup(Integer... params) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            switch (params[0]) {
                case 1:

                    try {

                        tempDir = activity.getDir("easybackuptmp", Context.MODE_PRIVATE);
                        if (tempDir != null) {
                            AppUtils.deleteBackupFiles(tempDir);
                        }

                    } catch (Exception ex) {

                    } finally {

                        // Dropbox needs only the file name: downloadFromDropbox joins it to
                        // dropboxBackupPath.
                        targetFile = new File(tempDir.getPath() + File.separator + currentApp.fileKey + ".zip");

                        downloadedPath = downloadFromDropbox(dropboxSession,
                                targetFile.getName(), targetFile, dropboxBackupPath);
                    }

                    break;

                case 2:

                    try {

                        tempDir = activity.getDir("easybackuptmp", Context.MODE_PRIVATE);
                        if (tempDir != null) {
                            AppUtils.deleteBackupFiles(tempDir);
                        }

                    } catch (Exception ex) {

                    } finally {

                        targetFile = new File(tempDir.getPath() + File.separator + currentApp.fileKey + ".zip");

                        // Drive, OneDrive and Box use remoteBackupPath as the file id; when it is
                        // null no download is attempted.
                        if (remoteBackupPath != null) {
                            downloadedPath = downloadFromDrive(driveService, remoteBackupPath, targetFile);
                        }
                    }

                    break;

                case 3:

                    try {

                        tempDir = activity.getDir("easybackuptmp", Context.MODE_PRIVATE);
                        if (tempDir != null) {
                            AppUtils.deleteBackupFiles(tempDir);
                        }

                    } catch (Exception ex) {

                    } finally {

                        targetFile = new File(tempDir.getPath() + File.separator + currentApp.fileKey + ".zip");

                        if (remoteBackupPath != null) {
                            downloadedPath = downloadFromOneDrive(oneDriveClient, remoteBackupPath, targetFile);
                        }
                    }

                    break;

                case 4:

                    try {

                        tempDir = activity.getDir("easybackuptmp", Context.MODE_PRIVATE);
                        if (tempDir != null) {
                            AppUtils.deleteBackupFiles(tempDir);
                        }

                    } catch (Exception ex) {

                    } finally {

                        targetFile = new File(tempDir.getPath() + File.separator + currentApp.fileKey + ".zip");

                        if (remoteBackupPath != null) {
                            downloadedPath = downloadFromBox(boxClient, remoteBackupPath, targetFile);
                        }
                    }

                    break;

                default:
                    break;
            }

            return null;
        }

    }


    /**
     * Unpacks a backup zip into the files folder, then launches the system installer for
     * currentApp's APK. The files folder is emptied first so archives from earlier restores are
     * not picked up.
     */
    class ExtractTask extends AsyncTask<String, Void, String[]> {
        File filesDir;
        ProgressDialog preparingDialog;
        boolean extractFailed;
        String failedAppLabel;

        @Override
        protected String[] doInBackground(String... params) {
            return extractBackup(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            showExtractResult(result);
        }

        /**
         * Shows the failure dialog naming the app, or starts the installer when extraction
         * succeeded.
         */
        protected void showExtractResult(String[] result) {
            if (preparingDialog != null) {
                preparingDialog.dismiss();
            }

            if (extractFailed) {
                AppUtils.showAlertDialog(activity, activity.getString(R.string.install_app_failed,
                        failedAppLabel), null, 0, R.string.ok, 0,
                        false, false);

            } else {
                launchApkInstaller();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            preparingDialog = new ProgressDialog(activity);
            preparingDialog.setMessage(activity.getString(R.string.please_wait));
            preparingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            preparingDialog.show();

        }

        protected String[] extractBackup(String... params) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {

                filesDir = activity.getFilesDir();

                if (filesDir != null) {
                    // Clearing runs before extraction; extraction sits in finally so it still
                    // happens when clearing throws.
                    AppUtils.deleteRecursively(filesDir);
                }

            } catch (Exception ex) {

            } finally {
                try {
                    // params[0] is either the local path fileKey + ".zip" or the downloaded file
                    // in the temp folder.
                    if (ArchiveUtils.isValidZip(params[0])) {
                        ArchiveUtils.unzipToInternal(activity, params[0],
                                activity.getFilesDir().getPath());
                    } else {
                        extractFailed = true;
                        failedAppLabel = currentApp.name + " " + currentApp.versionName;
                    }
                } catch (Exception ex) {
                    extractFailed = true;
                }
            }

            // Returns its input unchanged; showExtractResult relies only on the fields.
            return params;
        }

    }

    /**
     * Receives Drive download progress on the downloading thread and mirrors it on the UI thread
     * into the install label and the download dialog, whichever exist. Only the MEDIA_IN_PROGRESS
     * state is handled; the value of b() is multiplied by 100 and rounded, so 0.376 shows as 38 %.
     * Nothing is updated after the user cancels.
     */
    class DownloadProgressListener implements com.google.api.client.googleapis.c.b {

        @Override
        public void a(final com.google.api.client.googleapis.c.a_2 downloader) {
            switch (downloader.a()) {
                case MEDIA_IN_PROGRESS:

                    if (!cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    if (appNameView != null) {
                                        appNameView.setText(currentAppLabel + " ... ("
                                                + Math.round(downloader.b() * 100)
                                                + " %)");
                                    }
                                    if (downloadDialog != null) {
                                        downloadDialog.setMessage(context.getString(R.string.downloading, currentApp.name) + " ... ("
                                                + Math.round(downloader.b() * 100)
                                                + " %)");
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        });
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Box progress callback. The counter is compared before its increment, so calls seeing 0
     * through 10 are skipped and the twelfth call updates the UI and resets it to 0.
     */
    x progressListener = new x() {
        @Override
        public void a(final long position, final long length) {
            // only every eleventh callback updates the UI
            if (progressCounter++ > 10) {
                progressCounter = 0;
                // Multiplies before dividing in long arithmetic, so 3,000 of 8,000 bytes gives
                // 300,000 / 8,000 = 37.
                final int percent = (int) (100 * position / length);

                if (!cancelled) {
                    activity.runOnUiThread(new Runnable() {
                        @SuppressLint("StringFormatInvalid")
                        @Override
                        public void run() {
                            try {

                                if (appNameView != null) {
                                    appNameView.setText(currentAppLabel + " ... ("
                                            + percent + " %)");
                                }
                                if (downloadDialog != null) {
                                    downloadDialog.setMessage(context.getString(R.string.downloading, currentApp.name) + " ("
                                            + percent + " %)");
                                }
                            } catch (Exception ex) {

                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Only the first map is kept; later calls are ignored while a map is set. installApps removes
     * entries from this same object, so the caller sees which apps were handled.
     */
    protected void setInstallStates(HashMap<String, Boolean> states) {
        if (installStates == null) {
            installStates = states;
        }
    }

    /**
     * Returns the shared map itself, including removals made by InstallTask.
     */
    protected HashMap<String, Boolean> getInstallStates() {
        return installStates;
    }

    /**
     * Reports whether this app is installed on external storage. From Android 2.2 on, the
     * package's FLAG_EXTERNAL_STORAGE answers directly; if that lookup throws, or on older
     * versions, the files path decides: "/data/" means internal, "/mnt/" or "/sdcard/" means
     * external, anything else internal.
     */
    public static boolean isAppOnSdCard(Activity activity) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

            PackageManager pm = activity.getPackageManager();

            try {
                ApplicationInfo ai = pm.getPackageInfo(activity.getPackageName(), 0).applicationInfo;

                if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {

            }

        }

        try {
            String myAppPath = activity.getFilesDir().getAbsolutePath();
            // The "/data/" prefix is tested first, so a path starting with it counts as internal
            // even if it also contains "/mnt/".
            if (myAppPath.startsWith("/data/")) {
                return false;
            } else if (myAppPath.contains("/mnt/")) {
                return true;
            } else if (myAppPath.contains("/sdcard/")) {
                return true;
            }
            return false;
        } catch (Exception ex) {

            return false;
        }
    }




}
