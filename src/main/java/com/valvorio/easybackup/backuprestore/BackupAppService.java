/*
 * Backs up each listed app by writing a metadata .properties file and, when the app's source is an
 * .apk, a zip holding the apk, plus a data archive when root is enabled; both go to local storage
 * or one of four cloud stores. runBackup loads the state for the chosen location, then the per-app
 * methods skip apps already present there, build files in private temp directories and upload
 * them, updating shared counters. Those counters and flags feed the summary saved under
 * "show_appbackup_sumary". The running flag, set on the first start command and cleared in
 * onDestroy, is checked before each app and before results are saved. Once failCount reaches 10,
 * no further app is backed up.
 */
package com.valvorio.easybackup.backuprestore;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.b.a.h;
import com.b.a.i;
import com.b.a.x;
import com.f.a.aa;
import com.f.a.o;
import com.f.a.p;
import com.f.a.q;
import com.f.a.r;
import com.f.a.s;
import com.f.a.w;
import com.f.a.z;
import com.google.api.services.drive.Drive;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.ArchiveUtils;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.GoogleDriveHelper;
import com.valvorio.easybackup.NotificationHelper;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.appbackup.AppBackupInfo;
import com.valvorio.easybackup.appbackup.CloudAppBackup;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Foreground service that backs up every app listed in the "apps_to_backup" preference to the
 * place named by "backuplocation". Progress goes out as "valvorio.APPBACKUP" broadcasts limited
 * to this package, and the outcome is saved as a string list in preferences for the screen to
 * show. OneDrive is driven by a chain of BackupTask runs, one app per run. Every other location is
 * handled by one loop on a worker thread.
 */
@SuppressLint({"InlinedApi", "StringFormatMatches"})
public class BackupAppService extends Service {

	// Fetched once in onCreate; the same instance posts the foreground notification in startBackup
	// and cancels it in stopBackup.
	private NotificationManager notificationManager;
	// Built in startBackup and handed to both notify and startForeground under the same id.
	private Notification notification;
	private PendingIntent contentIntent;
	// Loaded from resources in startBackup and used as the notification's title and text.
	private String appTitle, backingUpText;
	// Set in runBackup before any per-app method runs; backupAppFiles and backupAppData use it for
	// getPackageInfo and icon loading, so they must not be called before runBackup.
	private PackageManager pm;
	
	/*Summary*/
	private ArrayList<String> summaryList, failedApps;
	// Never reset during one service instance, so they add up over all apps in the run; every
	// per-app branch checks failCount against 10 before doing any work.
	private int successCount, failCount;
	// Set by the per-app methods and only read when the summary is built: noSpaceLeft after a
	// failed sdcard copy, cannotBackupAppData when the data file list cannot be written, and
	// protectedAppFound for non-apk sources or a failed root data copy.
	private boolean noSpaceLeft, cannotBackupAppData, protectedAppFound;

	/* Drive */
	private Drive driveService;
	// Created in runBackup only for the "drive" location; driveFolderId may be null, in which case
	// the zip is created without a parent folder.
	private GoogleDriveHelper driveHelper;
	private String driveFolderId;
	
	/*Dropbox*/
	private com.dropbox.core.e.a_2 dbxClient;
	
	/*Onedrive*/
	private r onedriveClient;
	// Read from the "onedrive_folder_apps_id" preference only after the OneDrive login reports
	// CONNECTED.
	private String onedriveFolderId;
	
	/*Box*/
	private com.b.a.b boxSession;
	// Built in runBackup from the Box session and the "box_folder_id_apps" preference; every Box
	// upload in this class goes through it.
	private i boxUploader;

	// backupLocation is compared with contentEquals against "sdcard", "dropbox", "drive",
	// "onedrive" and "boxbackup"; backupDir is the export directory plus "/apps"; appDataPath is
	// loaded on the first root data backup and then reused.
	private String backupLocation, backupDir, appDataPath;
	// totalApps is fixed when the OneDrive chain starts, while currentIndex grows by one per chain
	// step; progressCounter throttles upload broadcasts and is shared by the OneDrive and Box
	// progress listeners.
	private int totalApps, currentIndex, progressCounter;
	// In OneDrive mode this list is consumed from the front, so it holds only the apps not yet
	// started.
	private ArrayList<String> appsToBackup;
	// The app line most recently removed from the head of appsToBackup by backupNextApp.
	private String currentAppLine;

	// File names already present at each cloud destination, loaded from preferences; when the
	// names for an app are found here, the per-app method returns true without doing the backup
	// again.
	private ArrayList<String> dropboxApps, driveApps, onedriveApps, boxApps;
	// Set true on the first start command and false in stopBackup; the worker thread, each
	// BackupTask and the upload callbacks read it to stop work and to avoid saving results after
	// the service has stopped.
	private boolean running;

	
	@Override
	public void onCreate() {
		// The summary and failure lists are created here so stopBackup and the summary code never
		// see null, even if runBackup never runs.
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		summaryList = new ArrayList<String>();
		failedApps = new ArrayList<String>();
	}

	// Every start command sets the "backup_app_service_running" preference, but the running check
	// means the backup itself starts only once per service instance; START_STICKY asks the system
	// to restart the service if it is killed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{	
			AppUtils.putDefaultPrefBoolean(BackupAppService.this, "backup_app_service_running", true);
			if(!running){
				running = true;
				startBackup();	
			}
		}catch (Exception e) {}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// stopBackup clears running, which makes the worker loop and any queued BackupTask stop at
		// their next check.
		stopBackup();
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Builds the foreground notification, then starts the backup on a new thread so network, file
	// and Thread.sleep work stays off the main thread.
	private void startBackup(){
		appTitle = getString(R.string.app_name);
		backingUpText = getString(R.string.backing_up);
		Intent notificationIntent = new Intent(this, BackupAppActivity.class);
		notification = new Notification();
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		// Below API 11 there is no Notification.Builder, so the notification fields are set
		// directly and setLatestEventInfo is called through reflection, which avoids a
		// compile-time reference to that method; any reflection failure is ignored.
		if (Build.VERSION.SDK_INT < 11) {
			notification.icon = R.drawable.ic_launcher;
			notification.tickerText = appTitle;
			try{
				Method deprecatedMethod = notification.getClass().getMethod("setLatestEventInfo", new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });
				deprecatedMethod.invoke(notification, this, appTitle, backingUpText, contentIntent);
			}catch (Exception e) { }
		} else {
			Notification.Builder builder = new Notification.Builder(this);
			builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(appTitle)
			.setContentText(backingUpText)
			.setContentIntent(contentIntent);
			NotificationManager notificationManager = (NotificationManager)getSystemService(BackupAppService.NOTIFICATION_SERVICE);
			// getNotification is the Builder call that returns the finished Notification; the
			// local notificationManager above is not used.
			notification = builder.getNotification();
		}
		// The same id is used here and in stopBackup's cancel call, so the cancel removes exactly
		// this notification.
		notificationManager.notify(121007, notification);
		startForeground(121007, notification);

		// run a thread to backup apps
		new Thread(new Runnable() {
			@Override
			public void run() {
				runBackup();
			}
			
		}).start();
	}
	
	// Runs from onDestroy; it clears the service-running preference and the running flag before
	// telling the user the run is over.
	private void stopBackup(){
		try{
			AppUtils.putDefaultPrefBoolean(BackupAppService.this, "backup_app_service_running", false);
			running = false;
			notificationManager.cancel(121007);
			// The "backup_app_act_running" preference defaults to true when unset. When it is
			// true, a final broadcast with finished=true and an empty text lets the open screen
			// close its progress view; when it is false, a completion notification is posted
			// instead.
			if (AppUtils.getDefaultPrefBoolean(BackupAppService.this, "backup_app_act_running", true)) {
				Intent intent = new Intent("valvorio.APPBACKUP");
				intent.putExtra("backupText", "");
				intent.putExtra("percentText", "0 %");
				intent.putExtra("progress_total", "");
				intent.putExtra("finished", true);
				intent.setPackage("com.valvorio.easybackup");
				this.sendBroadcast(intent);
			}else{
				new NotificationHelper(BackupAppService.this).showNotification(getString(R.string.backup_completed), getString(R.string.app_name), getString(R.string.backup_completed), 1);
			}
		}catch (Exception e) { }
		
	}


	// Loads the settings, creates the client for the chosen location, then either runs the
	// synchronous loop or starts the asynchronous OneDrive chain. Example: exportdir "/x/backup"
	// gives backupDir "/x/backup/apps". If "apps_to_backup" is missing, nothing is backed up.
	private void runBackup() {
		backupLocation = AppUtils.getDefaultPrefString(BackupAppService.this, "backuplocation", "sdcard");
		backupDir = AppUtils.getDefaultPrefString(BackupAppService.this, "exportdir", AppUtils.getBackupDirectory(BackupAppService.this)) + "/apps";
		pm = getPackageManager();
		appsToBackup = AppUtils.loadStringList(BackupAppService.this, "apps_to_backup");
		AppState.backupStarted = true;
		try {
			if (appsToBackup != null) {
				summaryList = new ArrayList<String>();
				// connectOneDrive returns at once; the work then continues in its login callback
				// and in BackupTask runs, not on this thread.
				if (backupLocation.contentEquals("onedrive")) {
					onedriveApps = AppUtils.loadStringList(BackupAppService.this, "all_onedrive_apps");
					if (onedriveApps == null){
						onedriveApps = new ArrayList<String>();
					}
					connectOneDrive();
				}else{	
					// Each cloud branch loads its list of existing file names, using an empty list
					// when none is stored so that later contains() checks work, and creates its
					// client before the loop starts.
					if (backupLocation.contentEquals("dropbox")) {
						dropboxApps = AppUtils.loadStringList(BackupAppService.this, "all_dropbox_apps");
						if (dropboxApps == null){
							dropboxApps = new ArrayList<String>();
						}
						dbxClient = CloudAppBackup.createDropboxSession(BackupAppService.this);
					}
					if (backupLocation.contentEquals("drive")) {
						driveApps = AppUtils.loadStringList(BackupAppService.this, "all_drive_apps");
						if (driveApps == null) driveApps = new ArrayList<String>();
						driveHelper = new GoogleDriveHelper();
						String type = "drivecred";
						// The Drive credential is built for the account name stored under
						// "username" in the "drivecred" preferences, with an empty name as the
						// default.
						String username = AppUtils.getPrefStringOrDefault(BackupAppService.this, type, "username", "");
						driveService = driveHelper.createDrive(driveHelper.getCredential(BackupAppService.this, username));
						driveFolderId = AppUtils.getDefaultPrefString(BackupAppService.this, "drive_folder_id_apps", null);
					}
					if (backupLocation.contentEquals("boxbackup")) {
						boxApps = AppUtils.loadStringList(BackupAppService.this, "all_box_apps");
						if (boxApps == null) boxApps = new ArrayList<String>();
						boxSession = CloudAppBackup.createBoxClient(BackupAppService.this);
						boxUploader = new i(boxSession, AppUtils.getDefaultPrefString(BackupAppService.this, "box_folder_id_apps", null));
					}
					// Runs on this worker thread and returns only after every app has been handled
					// or the run has been stopped.
					backupAllApps();
				}
			}
		}catch (Exception e) { }
	}
	
	// Needs network before it starts the login; the login callback creates the client, sets
	// totalApps and starts the first BackupTask. Each other path saves a connection error under
	// "show_backup_failed" (only while running) and calls stopSelf.
	private void connectOneDrive(){
		try{
			if(AppUtils.isNetworkAvailable(BackupAppService.this)){
				final o builder = new o(BackupAppService.this, "YOUR_ONEDRIVE_CLIENT_ID");
				builder.a(Arrays.asList(AppState.ONEDRIVE_SCOPES), new q() {
					@Override
					public void a(p exc, Object tag) {
						// The first a() callback receives the login exception; its message is
						// shown to the user before the failure is recorded.
						Toast.makeText(BackupAppService.this, exc.getMessage(), Toast.LENGTH_LONG).show();
						final ArrayList<String> error = new ArrayList<String>();
						error.add(getString(R.string.connection_error, getString(R.string.onedrive)));
						if (running) {
							AppUtils.saveStringList(error, BackupAppService.this, "show_backup_failed");
						}
						stopSelf();
					}
					@Override
					public void a(z status, s session, Object tag) {
						if (status == z.CONNECTED) {
							onedriveClient = new r(session);
							onedriveFolderId = AppUtils.getDefaultPrefString(BackupAppService.this, "onedrive_folder_apps_id", null);
							// Without a stored OneDrive folder id, the connection error is saved
							// and stopSelf is requested.
							if(onedriveFolderId == null){
								Toast.makeText(BackupAppService.this, "Not Connected", Toast.LENGTH_LONG).show();
								final ArrayList<String> error = new ArrayList<String>();
								error.add(getString(R.string.connection_error, getString(R.string.onedrive)));
								if (running) {
									AppUtils.saveStringList(error, BackupAppService.this, "show_backup_failed");
								}
								stopSelf();
							}
							// totalApps is taken before the chain starts removing lines from
							// appsToBackup, so the progress total stays fixed while the list
							// shrinks.
							totalApps = appsToBackup.size();
							new BackupTask().execute();
						} else {
							Toast.makeText(BackupAppService.this, "Not Connected", Toast.LENGTH_LONG).show();
							final ArrayList<String> error = new ArrayList<String>();
							error.add(getString(R.string.connection_error, getString(R.string.onedrive)));
							if (running) {
								AppUtils.saveStringList(error, BackupAppService.this, "show_backup_failed");
							}
							stopSelf();
						}
					}
				});
			}else {
				Toast.makeText(BackupAppService.this, "Not Connected", Toast.LENGTH_LONG).show();
				final ArrayList<String> error = new ArrayList<String>();
				error.add(getString(R.string.connection_error, getString(R.string.onedrive)));
				if (running) {
					AppUtils.saveStringList(error, BackupAppService.this, "show_backup_failed");
				}
				stopSelf();
			}
		}catch (Exception e) { }
	}


	// The loop used for every location except OneDrive. For each line it sends progress, then
	// calls backupAppData when isRoot is set, or backupAppFiles otherwise. The finally block
	// builds and saves the summary unless the 10-failure cap already saved one.
	private void backupAllApps() {
		if (!running) return;
		int total = appsToBackup.size();
		String tmpString = "", backupFile, dataFile;
		int index = 0;
		String appName, packageName, apkVersionCode, apkVersionName, apkType, size, date;
		boolean error = false;
		// The root preference is read once, so one run treats every app the same way.
		final boolean isRoot = AppUtils.getDefaultPrefBoolean(this, "isRoot", false);
		try{
			// For cloud locations, a missing connection saves a "failed" summary with the
			// no-connection text and requests stopSelf before the loop.
			if ((backupLocation.contentEquals("dropbox") || backupLocation.contentEquals("drive") 
					|| backupLocation.contentEquals("onedrive") || backupLocation.contentEquals("boxbackup"))){
				if(!AppUtils.isNetworkAvailable(BackupAppService.this)){
					summaryList.add("failed");
					summaryList.add(getString(R.string.no_connection));
					if (running) {
						AppUtils.saveStringList(summaryList, BackupAppService.this, "show_appbackup_sumary");
					}
					stopSelf();
				}
			}
			try{
				for (String appLine : appsToBackup) {
					if (!running) return;
					// appName||packageName||versionCode||versionName||type||size||date||backupFile||dataFile
					final String parts[] = appLine.split("\\|\\|");
					appName = parts[0];
					packageName = parts[1];
					apkVersionCode = parts[2];
					apkVersionName = parts[3];
					apkType = parts[4];
					size = parts[5];
					date = parts[6];
					backupFile = parts[7];
					dataFile = parts[8];
					// index is counted from 1, so the first app is reported as "1 / total".
					index++;
					try{
						sendProgress(index, total, appName + " " + apkVersionName);
						if (isRoot) {
							// After 10 failures the counts are saved as a "failed" summary; error
							// is set so the finally block does not save a second summary.
							if (failCount < 10){
								backupAppData(appName, packageName, apkVersionCode, apkVersionName, apkType, size, date, backupFile, dataFile);
							}else{
								error = true;
								summaryList.add("failed");
								summaryList.add(getString(R.string.successfull, successCount) + "<br>" + getString(R.string.failed, failCount) + "<br>");
								if (running) {
									AppUtils.saveStringList(summaryList, BackupAppService.this, "show_appbackup_sumary");
								}
								stopSelf();
							}
						} else {
							if (failCount < 10){
								backupAppFiles(appName, packageName, apkVersionCode, apkVersionName, apkType, size, date, backupFile);
							}else{
								error = true;
								summaryList.add("failed");
								summaryList.add(getString(R.string.successfull, successCount) + "<br>" + getString(R.string.failed, failCount) + "<br>");
								if (running) {
									AppUtils.saveStringList(summaryList, BackupAppService.this, "show_appbackup_sumary");
								}
								stopSelf();
							}
						}
					}catch (Exception e) {}
				}
			}catch (Exception e) { 
			} finally {
				// The saved list always starts with a status word, "failed" or "success", followed
				// by an HTML message joined with <br>; "protectedApp" is added as a third entry
				// when a protected source was met.
				if (!error) {
					if (noSpaceLeft) {
						summaryList.add("failed");
						summaryList.add(getString(R.string.no_space_left, getString(R.string.sd_card)));
					} else {
						if (failCount == 0) {
							summaryList.add("success");
							if (cannotBackupAppData) {
								summaryList.add(getString(R.string.backup_success) + "<br>" + getString(R.string.cannot_backup_app_data));
							} else {
								summaryList.add(getString(R.string.backup_success));
							}
						} else {
							summaryList.add("success");
							tmpString = "";
							// Example: failedApps [A, B] gives "A<br>B<br>", which becomes
							// "<br>A<br>B<br>" and is inserted into the R.string.failed text under
							// the success count.
							for (String s: failedApps) {
								tmpString += s + "<br>";
							}
							tmpString = "<br>" + tmpString;
							summaryList.add(getString(R.string.successfull, successCount) + "<br><br>" + getString(R.string.failed, tmpString));
						}
					}
					if (protectedAppFound) {
						summaryList.add("protectedApp");
					}
					if (running) {
						AppUtils.saveStringList(summaryList, BackupAppService.this, "show_appbackup_sumary");
					}
				}
				stopSelf();
			}
		}catch (Exception e) {
			// An exception outside the loop is recorded as a "failed" no-space entry and the
			// service is stopped.
			summaryList.add("failed");
			summaryList.add(getString(R.string.no_space_left, getString(R.string.sd_card)));
			stopSelf();
		}
	}
	
	// One step of the OneDrive chain, run inside BackupTask.doInBackground. It removes the next
	// app line from the head of appsToBackup and hands it to a per-app method; that method, or its
	// upload callbacks, must start the next BackupTask. An empty list ends the chain through
	// reportSummary.
	private void backupNextApp(){
		if (!running) return;
		final boolean isRoot = AppUtils.getDefaultPrefBoolean(this, "isRoot", false);
		try{
			try{
				if (!AppUtils.isNetworkAvailable(BackupAppService.this)){
					summaryList.add("failed");
					summaryList.add(getString(R.string.no_connection));
					if (running) {
						AppUtils.saveStringList(summaryList, BackupAppService.this, "show_appbackup_sumary");
					}
					stopSelf();
				}			
				// process next app
				if(appsToBackup != null && appsToBackup.size() > 0){
					currentAppLine = appsToBackup.get(0);
					appsToBackup.remove(0);
				}else{
					reportSummary();
					return;
				}
			}catch(Exception e){
				// An error while taking the next line is recorded as a "failed" result with the
				// counts, and the chain ends without starting another task.
				summaryList.add("failed");
				summaryList.add(getString(R.string.successfull, successCount) + "<br>" + getString(R.string.failed, failCount) + "<br>");
				stopSelf();
				return;
			}
			try{
				String appName, packageName, apkVersionCode, apkVersionName, apkType, size, date;
				String tmpString = "", backupFile, dataFile;
				
				final String parts[] = currentAppLine.split("\\|\\|");
				appName = parts[0];
				packageName = parts[1];
				apkVersionCode = parts[2];
				apkVersionName = parts[3];
				apkType = parts[4];
				size = parts[5];
				date = parts[6];
				backupFile = parts[7];
				dataFile = parts[8];
				// The pre-increment makes the first app report "1 / totalApps"; totalApps was
				// fixed in connectOneDrive.
				sendProgress(++currentIndex, totalApps, appName + " " + apkVersionName);
				if (isRoot) {
					// The failure cap also ends the chain, because no per-app method runs to start
					// another BackupTask; unlike backupAllApps, the saved message lists the failed
					// app names.
					if (failCount < 10){
						backupAppData(appName, packageName, apkVersionCode, apkVersionName, apkType, size, date, backupFile, dataFile);
					}else{
						summaryList.add("failed");
						tmpString = "";
						for (String s: failedApps) {
							tmpString += s + "<br>";
						}
						tmpString = "<br>" + tmpString;
						summaryList.add(getString(R.string.successfull, successCount) + "<br><br>" + getString(R.string.failed, tmpString));
						if (running) {
							AppUtils.saveStringList(summaryList, BackupAppService.this, "show_appbackup_sumary");
						}
						stopSelf();
					}
				} else {
					if (failCount < 10){
						backupAppFiles(appName, packageName, apkVersionCode, apkVersionName, apkType, size, date, backupFile);
					}else{
						summaryList.add("failed");
						tmpString = "";
						for (String s: failedApps) {
							tmpString += s + "<br>";
						}
						tmpString = "<br>" + tmpString;
						summaryList.add(getString(R.string.successfull, successCount) + "<br><br>" + getString(R.string.failed, tmpString));
						if (running) {
							AppUtils.saveStringList(summaryList, BackupAppService.this, "show_appbackup_sumary");
						}
						stopSelf();
					}
				}
			}catch(Exception e){}
		}catch(Exception e){}
	}
	
	// Builds the final OneDrive summary in the same shape as backupAllApps, except that a partial
	// failure reports failCount as a number instead of listing names, then saves it while running
	// and stops the service.
	private void reportSummary(){
		if (noSpaceLeft) {
			summaryList.add("failed");
			summaryList.add(getString(R.string.no_space_left, getString(R.string.sd_card)));
		} else {
			if (failCount == 0) {
				summaryList.add("success");
				if (cannotBackupAppData) {
					summaryList.add(getString(R.string.backup_success) + "<br>" + getString(R.string.cannot_backup_app_data));
				} else {
					summaryList.add(getString(R.string.backup_success));
				}
			} else {
				summaryList.add("success");
				summaryList.add(getString(R.string.successfull, successCount) + "<br>" + getString(R.string.failed, failCount) + "<br>");
			}
		}
		if (protectedAppFound) {
			summaryList.add("protectedApp");
		}
		if (running) {
			AppUtils.saveStringList(summaryList, BackupAppService.this, "show_appbackup_sumary");
		}
		stopSelf();
	}
	
	// Broadcasts one progress step. The float division avoids integer truncation: index 3 and
	// total 8 give 0.375 × 100 = 37.5, which the cast turns into 37, sent as "37 %" and as
	// progressInt 37, with progress_total "3 / 8".
	private void sendProgress(int index, int total, String progressText){
		try{
			Intent intent = new Intent("valvorio.APPBACKUP");
			intent.putExtra("backupText", progressText);
			int pro = (int) (((float) index / total) * 100.0f);
			intent.putExtra("percentText", String.valueOf(pro) + " %");
			intent.putExtra("progress_total", index + " / " + total);
			intent.putExtra("progressInt", (int) (((float) index / total) * 100.0f));
			intent.setPackage("com.valvorio.easybackup");
			sendBroadcast(intent);
		}catch(Exception e){}
	}
	
	// Backs up one app without root: metadata plus, for .apk sources, a zip of the apk. It returns
	// true when the app is already at the destination or the zip path ran to the end, and false on
	// a counted failure. In OneDrive mode every exit path must start the next BackupTask, either
	// directly or from an upload callback.
	private boolean backupAppFiles(String appName, String packageName, String apkVersionCode, String apkVersionName, String apkType, String size, String date, String backupFile) {	
		try{
			// Base name for both files. Example: "com.a.b", "12" and "1.2/beta" give
			// "com.a.b~12~1.2beta", so the names cannot add a path level.
			String filename = packageName + "~" + apkVersionCode + "~" + apkVersionName;
			if (filename.contains("/")) filename = filename.replaceAll("/", "");
			String propName = filename + ".properties";
			String zipName = filename + ".zip";
			// easybackupapp holds the copied apk that is zipped; easybackupappzip holds the
			// resulting zip. Both are private app directories.
			String appDirectory = getDir("easybackupapp", MODE_PRIVATE).toString();
			final String appZipDirectory = getDir("easybackupappzip", MODE_PRIVATE).getPath();
			try{
				final File zipDir = new File(appZipDirectory);
				FilenameFilter fileNameFilter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.endsWith(".zip"))
							return true;
						return false;
					}
				};
				// Old zips are removed so the zip check and upload below only see this app's file;
				// if listFiles returns null, the exception is swallowed and cleanup is skipped.
				for (File f: zipDir.listFiles(fileNameFilter)) {
					try{
						f.delete();
					}catch (Exception e) { }
				}
			}catch (Exception e) { }	
			final File externaldataDir = getDir("easybackuptmp", MODE_PRIVATE);
			try{
				FilenameFilter fileNameFilter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.endsWith(".properties"))
							return true;
						return false;
					}
				};
				// Old .properties files from earlier apps are removed from the temp directory for
				// the same reason.
				for (File f: externaldataDir.listFiles(fileNameFilter)) {
					try{
						f.delete();
					}catch (Exception e) { }
				}
			}catch (Exception e) { }
			
			String destPath = appDirectory + File.separator + packageName + ".apk";
			
			// An app counts as already backed up when its .properties file and, for an .apk
			// source, its .zip exist. File.length() returns 0 for a missing file, so a zero length
			// means absent or empty.
			if (backupLocation.contentEquals("sdcard")) {
				final File propertiesExternalfile = new File(backupDir + File.separator + propName);
				final File zipExternalfile = new File(backupDir + File.separator + zipName);
				if (backupFile.endsWith(".apk")) {
					if (propertiesExternalfile.length() > 0 && zipExternalfile.length() > 0) {
						return true;
					}
				} else {
					if (propertiesExternalfile.length() > 0) {
						return true;
					}
				}
			} 
			if (backupLocation.contentEquals("dropbox")) {
				if (backupFile.endsWith(".apk")) {
					if (dropboxApps.contains(propName) && dropboxApps.contains(zipName)) {
						return true;
					}
				} else {
					if (dropboxApps.contains(propName)) {
						return true;
					}
				}
			}
			if (backupLocation.contentEquals("drive")) {
				if (backupFile.endsWith(".apk")) {
					if (driveApps.contains(propName) && driveApps.contains(zipName)) {
						return true;
					}
				} else {
					if (driveApps.contains(propName)) {
						return true;
					}
				}
			}
			// A OneDrive skip has to start the next BackupTask here, because no upload callback
			// will run for this app.
			if (backupLocation.contentEquals("onedrive")) {
				if (backupFile.endsWith(".apk")) {
					if (onedriveApps.contains(propName) && onedriveApps.contains(zipName)) {
						new BackupTask().execute();
						return true;
					}
				} else {
					if (onedriveApps.contains(propName)) {
						new BackupTask().execute();
						return true;
					}
				}
			}
			if (backupLocation.contentEquals("boxbackup")) {
				if (backupFile.endsWith(".apk")) {
					if (boxApps.contains(propName) && boxApps.contains(zipName)) {
						return true;
					}
				}else {
					if (boxApps.contains(propName)) {
						return true;
					}
				}
			}
			final File propertiesfile = new File(externaldataDir, propName);
			final FileOutputStream fosproperties = new FileOutputStream(propertiesfile);
			OutputStreamWriter oswproperties = new OutputStreamWriter(fosproperties);
			Drawable icon;
			// getPackageInfo throws if the package is no longer installed; the outer catch then
			// counts the app as failed.
			final PackageInfo pi = pm.getPackageInfo(packageName, 0);
			try{
				icon = pi.applicationInfo.loadIcon(pm);
				// Only BitmapDrawable icons can be compressed to PNG below, so any other icon
				// type, or a loading error, is replaced by the default icon.
				if (!(icon instanceof BitmapDrawable)){
					icon = getResources().getDrawable(R.drawable.default_app_icon);
				}
			}catch (Exception e) {
				icon = getResources().getDrawable(R.drawable.default_app_icon);
			}
			Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			byte[] b = out.toByteArray();
			// A PNG larger than 102400 bytes is replaced by an empty byte array, which keeps the
			// properties file small.
			if(b.length > 100 * 1024){
				if(b.length > 100 * 1024){
					b = "".getBytes();
				}
			}
			// A source that is not an .apk is marked protected: only its properties file is
			// written and uploaded, with appProtected=1.
			if (!backupFile.endsWith(".apk")) {
				protectedAppFound = true;
			}
			// Properties are written as key=value lines after two comment lines, the second
			// holding the time in "kk" (1–24) hour format; the icon bytes pass through
			// com.fsck.k9.c.a.a_2.a and are read back as a UTF-8 string.
			final String propertiesContent = "# " + "Easy Backup" + "\n# " + DateFormat.format("MMM dd, yyyy kk:mm:ss", System.currentTimeMillis())
					+ "\nappName=" + appName
					+ "\nappVersionCode=" + apkVersionCode
					+ "\nappVersionName=" + apkVersionName
					+ "\nappIcon=" + new String(com.fsck.k9.c.a.a_2.a(b), "UTF-8")
					+ "\nappType=" + apkType
					+ "\nappSize=" + size
					+ "\nappInstallDate=" + date
					+ "\nappPackageName=" + packageName 
					+ "\nappProtected=" + (backupFile.endsWith(".apk") ? "0" : "1");
					
			/* Write properties file */
			try {
				oswproperties.write(propertiesContent);
				oswproperties.flush();
				oswproperties.close();
			} catch (IOException e) {
				return false;
			}
			
			// For an .apk source the apk is copied into easybackupapp and the whole directory is
			// zipped. The copy is deleted in finally whatever happens, and the zip is checked with
			// isValidZip before any upload.
			if (backupFile.endsWith(".apk")) {
				final String destZipFile = appZipDirectory + File.separator + zipName;		
				/* Create zip file */
				try {
					AppUtils.copyFile(backupFile, destPath);
					AppUtils.zipFileToPath(BackupAppService.this, appDirectory, destZipFile);
				} catch (Exception e) {
				}finally {
					final File desFile = new File(destPath);
					desFile.delete();
					final File destzipFile = new File(destZipFile);
					if(!ArchiveUtils.isValidZip(destZipFile)){
						/* zip file is corrupted, unable to back up */
						failCount ++;
						if (backupLocation.contentEquals("onedrive"))
							new BackupTask().execute();
						return false;
					}else{
						// The sdcard copy happens only while external storage is mounted. After a
						// failed copy, noSpaceLeft records what isStorageEmpty(0) reports, so the
						// summary can show the no-space message.
						if (backupLocation.contentEquals("sdcard")) {
							if (AppUtils.isExternalStorageMounted()) {
								if(!CloudAppBackup.copyBackupFiles(propertiesfile, destzipFile, backupDir, propName, zipName, BackupAppService.this)){
									noSpaceLeft = AppUtils.isStorageEmpty(0);
									failCount++;
									failedApps.add(appName);
								}else{
									successCount++;
								}
							}
						} 
						// Dropbox gets the zip first and then the properties file; if the
						// properties upload fails, ur.b() is passed to dbxClient so the upload
						// without metadata does not stay. The sleeps space the uploads apart.
						if (backupLocation.contentEquals("dropbox")) {
							String dropboxAppsDir = CloudAppBackup.getDropboxAppsPath(AppUtils.getDefaultPrefString(BackupAppService.this, "dropboxdir", ""));
							com.dropbox.core.e.f.l ur = null;
							try {
								ur = dbxClient.a().e(dropboxAppsDir + destzipFile.getName()).a((new FileInputStream(destzipFile)));
								Thread.sleep(1500);
							}catch (Exception e) {
							}finally {
								if (ur == null) {
									/* zip fail to upload */
									failCount ++;
									failedApps.add(appName);
									return false;
								}else{
									boolean uploaded = false;
									try {
										uploaded = CloudAppBackup.uploadToDropbox(BackupAppService.this, propertiesfile, dropboxAppsDir, dbxClient);
										Thread.sleep(1000);
									}catch (Exception ex) {
									}finally {
										if (uploaded){
											/* all files backup successfull */
											successCount ++;
										}else{
											/* properties fail delete zip */
											try{
												dbxClient.a().a(ur.b());	
											}catch (Exception exe) {}
											failCount ++;
											failedApps.add(appName);
										}
									}
								}
							}
						}
						// Drive creates the zip with a gzip MIME type under driveFolderId when one
						// is set, and UploadProgressListener reports its progress. If the
						// properties upload then fails, the zip is deleted by its id.
						if (backupLocation.contentEquals("drive")) {
							com.google.api.services.drive.model.File fileMetadata = null;
							com.google.api.services.drive.model.File file = null;
							try {
								fileMetadata = new com.google.api.services.drive.model.File();
								fileMetadata.setName(destzipFile.getName());
								fileMetadata.setMimeType("application/x-gzip");
								if (driveFolderId != null)
									fileMetadata.setParents(Arrays.asList(driveFolderId));
								InputStream targetStream = new BufferedInputStream(new FileInputStream(destzipFile));
								com.google.api.client.b.y mediaContent = new com.google.api.client.b.y("application/x-gzip", targetStream);
								mediaContent.a(destzipFile.length());

								Drive.Files.Create insert = driveService.files().create(fileMetadata, mediaContent);
								com.google.api.client.googleapis.c.c uploader = insert.getMediaHttpUploader();
								uploader.a(new UploadProgressListener());
								uploader.a(262144);
								file = insert.execute();
								Thread.sleep(2000);
								
							}catch (Exception e) {
							}finally {
								if (file == null){
									/* zip file fail to upload */
									failCount ++;
									failedApps.add(appName);
									return false;
								}else{
									com.google.api.services.drive.model.File fileProperties = null;
									try {
										fileProperties = driveHelper.uploadFile(driveService, propertiesfile.getName(), null, driveFolderId, "application/x-properties", propertiesfile.getPath());
										Thread.sleep(1500);
									}catch (Exception ex) {
									}finally {
										if (fileProperties == null){
											/* properties fail to upload, delete zip */
											failCount ++;
											failedApps.add(appName);
											try{
												driveService.files().delete(file.getId()).execute();
											}catch (Exception exc) { }
										}else{
											/* all files backup successfull */
											successCount ++;
										}
									}
								}
							}
						}
						// OneDrive uploads run through callbacks: a 0 % broadcast first, then the
						// zip upload, whose success callback uploads the properties file, whose
						// success callback starts the next BackupTask. successCount is raised as
						// soon as the zip upload finishes.
						if (backupLocation.contentEquals("onedrive")) {
							Intent intent = new Intent("valvorio.APPBACKUP");
							intent.putExtra("backupText", getString(R.string.uploading) + " ...");
							intent.putExtra("percentText", "");
							intent.putExtra("progress_total", "0 %");
							intent.putExtra("progressInt", 0);
							intent.setPackage("com.valvorio.easybackup");
							BackupAppService.this.sendBroadcast(intent);
							onedriveClient.a(onedriveFolderId, destzipFile.getName(), destzipFile, new aa() {
								@Override
								public void a(int totalBytes, int remainingBytes, w  uploadSession) {
									// Example: totalBytes 1000 and remainingBytes 250 give 75. The
									// check compares progressCounter's old value, so a broadcast
									// goes out on every 12th callback after each reset.
									final float progress = (float) (totalBytes - remainingBytes) / totalBytes * 100;
									if (progressCounter ++ > 10){
										progressCounter = 0;
										Intent intent = new Intent("valvorio.APPBACKUP");
										intent.putExtra("backupText", getString(R.string.uploading) + " ...");
										intent.putExtra("percentText", "");
										intent.putExtra("progress_total", (int) progress + " %");
										intent.putExtra("progressInt", (int) progress);
										intent.setPackage("com.valvorio.easybackup");
										BackupAppService.this.sendBroadcast(intent);
									}
								}
								@Override
								public void a(com.f.a.x exc, w  request) {
									Toast.makeText(BackupAppService.this, "Error reading folder: " + exc.getMessage(), Toast.LENGTH_LONG).show();
									final ArrayList<String> error = new ArrayList<String>();
									error.add(getString(R.string.connection_error, getString(R.string.onedrive)));
									// On an upload error, the connection error is saved and the
									// chain goes on to the next app, but only while running, so a
									// stopped service does not start another task.
									if (running) {
										AppUtils.saveStringList(error, BackupAppService.this, "show_backup_failed");
										new BackupTask().execute();
									}
									failCount ++;
									failedApps.add(appName);
								}
								@Override
								public void a(w request) {
									onedriveClient.a(onedriveFolderId, propertiesfile.getName(), propertiesfile, new aa() {
										@Override
										public void a(int totalBytes, int remainingBytes, w  uploadSession) {
											
										}
										@Override
										public void a(com.f.a.x exc, w  request) {
											
											Toast.makeText(BackupAppService.this, "Error reading folder: " + exc.getMessage(), Toast.LENGTH_LONG).show();
											final ArrayList<String> error = new ArrayList<String>();
											error.add(getString(R.string.connection_error, getString(R.string.onedrive)));
											if (running) {
												AppUtils.saveStringList(error, BackupAppService.this, "show_backup_failed");
												new BackupTask().execute();
											}
											failCount ++;
											failedApps.add(appName);
										}
										@Override
										public void a(w uploadSession) {
											new BackupTask().execute();
										}
									});
									successCount ++;
								}
							});
						}
						// Box follows the Dropbox order: the zip with uploadListener for progress,
						// then the properties file; if the properties upload returns null, ur.c()
						// is passed to h before the failure is counted.
						if (backupLocation.contentEquals("boxbackup")) {
							h.a_2 ur = null;
							h.a_2 uploadedProperties = null;
							try {
								ur = boxUploader.a(new FileInputStream(destzipFile), destzipFile.getName(), destzipFile.length(), uploadListener);
								Thread.sleep(1500);
							}catch (Exception e) {
							}finally {
								if (ur == null) {
									/* zip fail to upload */  
									failCount ++;
									failedApps.add(appName);
									return false;
								}else{
									try{
										uploadedProperties = boxUploader.a(new FileInputStream(propertiesfile), propertiesfile.getName());
										Thread.sleep(1000);
									}catch (Exception ex) {
									}finally {
										if (uploadedProperties != null){
											/* all files backup successfull */
											successCount ++;
										}else{
											/* properties fail delete zip */
											try{
												new h(boxSession, ur.c()).a();
											}catch (Exception exe) {}
											failCount ++;
											failedApps.add(appName);
										}
									}
								}
							}
						}
					}
				}
				// Reached whenever the zip was valid and no earlier upload step returned; a failed
				// properties step shows up in failCount and failedApps, not in this return value.
				return true;
			} else { 				
				if (backupLocation.contentEquals("sdcard")) {
					// The sdcard copy gets null for the zip, so only the properties file is
					// copied.
					if (CloudAppBackup.copyBackupFiles(propertiesfile, null, backupDir, propName, zipName, BackupAppService.this)) {
						successCount++;
					} else {
						noSpaceLeft = AppUtils.isStorageEmpty(0);
						failCount++;
						failedApps.add(appName);
						return false;
					}
				} else if (backupLocation.contentEquals("dropbox")) {
					boolean uploaded = CloudAppBackup.uploadToDropbox(BackupAppService.this, propertiesfile, CloudAppBackup.getDropboxAppsPath(AppUtils.getDefaultPrefString(BackupAppService.this, "dropboxdir", "")), dbxClient);
					if (!uploaded) {
						/* files fail to upload */
						failCount++;
						failedApps.add(appName);
						return false;
					}
				} 
				if (backupLocation.contentEquals("drive")) {
					com.google.api.services.drive.model.File propertiesFile = null;
					try {
						propertiesFile = driveHelper.uploadFile(driveService, propertiesfile.getName(), null, driveFolderId, "application/x-properties", propertiesfile.getPath());
					}catch (Exception ex) {	
					}finally {	
						if (propertiesFile == null){
							/* properties fail to upload */
							failCount ++;
							failedApps.add(appName);
							return false;
						}else{
							/* all files backup successfull */
							successCount ++;
						}
					}
				}
				if (backupLocation.contentEquals("onedrive")) {
					Intent intent = new Intent("valvorio.APPBACKUP");
					intent.putExtra("backupText", getString(R.string.uploading) + " ...");
					intent.putExtra("percentText", "");
					intent.putExtra("progress_total", "0 %");
					intent.putExtra("progressInt", 0);
					intent.setPackage("com.valvorio.easybackup");
					BackupAppService.this.sendBroadcast(intent);
					// The OneDrive success callback counts the app and starts the next BackupTask,
					// which keeps the chain moving.
					try{
						onedriveClient.a(onedriveFolderId, propertiesfile.getName(), propertiesfile, new aa() {
							@Override
							public void a(int totalBytes, int remainingBytes, w  uploadSession) {
								
							}
							@Override
							public void a(com.f.a.x exc, w  request) {
								
								Toast.makeText(BackupAppService.this, "Error reading folder: " + exc.getMessage(), Toast.LENGTH_LONG).show();
								final ArrayList<String> error = new ArrayList<String>();
								error.add(getString(R.string.connection_error, getString(R.string.onedrive)));
								if (running) {
									AppUtils.saveStringList(error, BackupAppService.this, "show_backup_failed");
									new BackupTask().execute();
								}
								failCount ++;
								failedApps.add(appName);
							}
							@Override
							public void a(w uploadSession) {
								successCount ++;
								new BackupTask().execute();
							}
						});
					}catch (Exception e) {
						// An exception while starting the upload counts a failure and starts the
						// next BackupTask, so the chain does not stall.
						failCount ++;
						new BackupTask().execute();
						return false;
					}
				}
				if (backupLocation.contentEquals("boxbackup")) {
					h.a_2 uploadedProperties = boxUploader.a(new FileInputStream(propertiesfile), propertiesfile.getName());
					if (uploadedProperties == null){
						/* properties fail to upload */
						failCount ++;
						failedApps.add(appName);
						return false;
					}
				}
				return true;
			}
		}catch(Exception e){
			// Catch-all for this app; the OneDrive chain is started again here because no callback
			// will do it.
			failCount++;
			failedApps.add(appName);
			if (backupLocation.contentEquals("onedrive"))
				new BackupTask().execute();
			return false;
		}
	}
	
	
	// Root variant: backs up the apk, the properties file and, when a tar path is stored, the
	// app's data, all zipped together. If the root copy of a protected source fails, it falls back
	// to backupAppFiles and returns true.
	private boolean backupAppData(String appName, String packageName, String apkVersionCode, String apkVersionName, String apkType, String size, String date, String backupFile, String dataFile) {
		try{
			// Without a stored "tarpath" command, the data step below is skipped and only the apk
			// and properties are zipped.
			final String tar_exist = AppUtils.getPrefStringOrDefault(BackupAppService.this, "commands", "tarpath", null);
			String filename = packageName + "~" + apkVersionCode + "~" + apkVersionName;
			if (filename.contains("/")) filename = filename.replaceAll("/", "");
			String propName = filename + ".properties";
			String zipName = filename + ".zip";
			final String appZipDirectory = getDir("easybackupappzip", MODE_PRIVATE).getPath();
			try{
				final File zipDir = new File(appZipDirectory);
				FilenameFilter fileNameFilter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name.endsWith(".zip"))
							return true;
						return false;
					}
				};
				for (File f: zipDir.listFiles(fileNameFilter)) {
					try{
						f.delete();
					}catch (Exception e) { }
				}
			}catch (Exception e) { }
			String appDirectory = getDir("easybackupapp", MODE_PRIVATE).getPath();
			try{
				final File appDir = new File(appDirectory);
				FilenameFilter fileNameFilter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name.endsWith(".gz") || name.endsWith(".apk") || name.endsWith(".zip"))
							return true;
						return false;
					}
				};
				// .gz, .apk and .zip files are also cleared from easybackupapp, because the whole
				// directory is zipped and a leftover data archive from another app would end up in
				// this app's zip.
				for (File f: appDir.listFiles(fileNameFilter)) {
					try{
						f.delete();
					}catch (Exception e) { }
				}
			}catch (Exception e) { }
			
			final File externaldataDir = getDir("easybackuptmp", MODE_PRIVATE);
			try{
				FilenameFilter fileNameFilter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.endsWith(".properties"))
							return true;
						return false;
					}
				};
				for (File f: externaldataDir.listFiles(fileNameFilter)) {
					try{
						f.delete();
					}catch (Exception e) { }
				}
			}catch (Exception e) { }

			final String destPath = appDirectory + File.separator + packageName + ".apk";
			if (backupLocation.contentEquals("sdcard")) {
				final File propertiesExternalfile = new File(backupDir + File.separator + propName);
				final File zipExternalfile = new File(backupDir + File.separator + zipName);
				if (backupFile.endsWith(".apk")) {
					if (propertiesExternalfile.length() > 0 && zipExternalfile.length() > 0) {
						return true;
					}
				} else {
					if (propertiesExternalfile.length() > 0) {
						return true;
					}
				}
			} 
			if (backupLocation.contentEquals("dropbox")) {
				if (backupFile.endsWith(".apk")) {
					if (dropboxApps.contains(propName) && dropboxApps.contains(zipName)) {
						return true;
					}
				} else {
					if (dropboxApps.contains(propName)) {
						return true;
					}
				}
			}
			if (backupLocation.contentEquals("drive")) {
				if (backupFile.endsWith(".apk")) {
					if (driveApps.contains(propName) && driveApps.contains(zipName)) {
						return true;
					}
				} else {
					if (driveApps.contains(propName)) {
						return true;
					}
				}
			}
			if (backupLocation.contentEquals("onedrive")) {
				if (backupFile.endsWith(".apk")) {
					if (onedriveApps.contains(propName) && onedriveApps.contains(zipName)) {
						new BackupTask().execute();
						return true;
					}
				} else {
					if (onedriveApps.contains(propName)) {
						new BackupTask().execute();
						return true;
					}
				}
			}
			if (backupLocation.contentEquals("boxbackup")) {
				if (backupFile.endsWith(".apk")) {
					if (boxApps.contains(propName) && boxApps.contains(zipName)) {
						return true;
					}
				} else {
					if (boxApps.contains(propName)) {
						return true;
					}
				}
			}
			// exclude.txt is written once, with "cache" as its only pattern, and is later passed
			// to tar -X so matching entries are left out of the data archive.
			final File excludeTxtexternalfile = new File(externaldataDir, "exclude.txt");
			if (excludeTxtexternalfile.length() == 0) {
				final FileOutputStream fosexcludeTxt = new FileOutputStream(excludeTxtexternalfile);
				OutputStreamWriter oswexcludeTxt = new OutputStreamWriter(fosexcludeTxt);
				try { 
					oswexcludeTxt.write("cache"); 
					oswexcludeTxt.flush(); 
					oswexcludeTxt.close(); 
				} catch (IOException e) {}
			}

			final File propertiesfile = new File(externaldataDir, propName);
			final FileOutputStream fosproperties = new FileOutputStream(propertiesfile);
			OutputStreamWriter oswproperties = new OutputStreamWriter(fosproperties);
			Drawable icon;
			final PackageInfo pi = pm.getPackageInfo(packageName, 0);

			try{
				icon = pi.applicationInfo.loadIcon(pm);
				if (!(icon instanceof BitmapDrawable)){
					icon = getResources().getDrawable(R.drawable.default_app_icon);
				}
			}catch (Exception e) {
				icon = getResources().getDrawable(R.drawable.default_app_icon);
			}
			Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			byte[] b = out.toByteArray();
			if(b.length > 100 * 1024){
				b = "".getBytes();
			}
			String appProtected = "0";
			// With "backup_app_data_only" set, the apk is not copied, so the zip holds only the
			// data archive.
			if (!AppUtils.getDefaultPrefBoolean(BackupAppService.this, "backup_app_data_only", false)) {
				if (backupFile.endsWith(".apk")) {
					AppUtils.copyFile(backupFile, destPath);
				} else {
					appProtected = "1";
					final File sourceFile = new File(backupFile);
					String command = "cat " + sourceFile.getParent() + File.separator + "*.apk > " + destPath;
					String[] commands = new String[]{ command };
					// If the root command fails, the properties writer is closed and the non-root
					// path handles the app instead; this method then returns true whatever that
					// path reports.
					if(!AppBackupInfo.runAsRoot(commands)){
						try { 
							oswproperties.close();
						} catch (IOException e) {}
						backupAppFiles(appName, packageName, apkVersionCode, apkVersionName, apkType, size, date, backupFile);
						return true;
					}
				}
			}
			final String propertiesContent = "# " + "Easy Backup" + "\n# " + DateFormat.format("MMM dd, yyyy kk:mm:ss", System.currentTimeMillis())
					+ "\n" + "appName" + "=" + appName + "\n"
					+ "appVersionCode" + "=" + apkVersionCode + "\n"
					+ "appVersionName" + "=" + apkVersionName + "\n"
					+ "appIcon" + "=" + new String(com.fsck.k9.c.a.a_2.a(b), "UTF-8") + "\n"
					+ "appType" + "=" + apkType + "\n"
					+ "appSize" + "=" + size + "\n"
					+ "appInstallDate" + "=" + date+"\n"
					+ "appPackageName" + "=" + packageName + "\n"
					+ "appProtected" + "=" + appProtected;

			/* Write properties file */
			try {
				oswproperties.write(propertiesContent);
				oswproperties.flush();
				oswproperties.close();
			} catch (IOException e) {
				return false;
			}

			final String destZipFile = appZipDirectory + File.separator + zipName;
			// The tar archive is named "<package>~data.tar"; gzip turns it into
			// "<package>~data.tar.gz" inside appDirectory, which the later chown and chmod refer
			// to.
			final String tmpName = packageName + "~data.tar";
			final String gzip_exist = AppUtils.getPrefStringOrDefault(BackupAppService.this, "commands", "gzippath", "");
			if (tar_exist != null) {
				if (appDataPath == null) {
					appDataPath = AppUtils.getAppDataDir(BackupAppService.this);
				}
				
				boolean isBackupData = false;
				// From API 23 the data directory is copied recursively into easybackuptmp. The
				// owner of this app's own data directory is read from "ls -ld" (field 3, for
				// example "u0_a85"), and everything copied is given to that owner so this app can
				// read it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					isBackupData = AppBackupInfo.runAsRoot(new String[] {
							"cp -rp " + dataFile + " " + externaldataDir + File.separator,
							"MPATH=$(ls -ld " + appDataPath + "com.valvorio.easybackup); IFS=\" \"; set $MPATH; MY_APPUID=$3.$3;",
							"chown -R $MY_APPUID " + externaldataDir});
					
					final String zipFileName = packageName + "~data.zip";
					ArrayList<String> fileList = new ArrayList<String>();
					fileList.add(externaldataDir.getPath() + File.separator + packageName);
					// The path of the copied data is written as a list to "<package>~data.zip" in
					// appDirectory; a null result marks that app data could not be backed up.
					if (AppUtils.writeListToFile(BackupAppService.this, fileList, appDirectory + File.separator + zipFileName) == null)
						cannotBackupAppData = true;
				}else {
					// Before API 23, tar archives the data directory with the exclude file, gzip
					// compresses the archive, and chown plus chmod 755 make the .gz readable for
					// the zip step.
					isBackupData = AppBackupInfo.runAsRoot(new String[] {
							tar_exist + " -cf " + appDirectory + File.separator + tmpName + " " + 
							dataFile + " -X " + excludeTxtexternalfile.getPath(),
							gzip_exist + " " + appDirectory + File.separator + tmpName,
							"MPATH=$(ls -ld " + appDataPath + "com.valvorio.easybackup); IFS=\" \"; set $MPATH; MY_APPUID=$3.$3;",
							"chown $MY_APPUID " + appDirectory + File.separator + tmpName + ".gz",
							"chmod 755 " + appDirectory + File.separator + tmpName + ".gz"});
				}
				// A failed root command sets protectedAppFound, so the summary gets a
				// "protectedApp" entry.
				if (!isBackupData) {
					protectedAppFound = true;
				}
			}
			try{
				// Zips the whole appDirectory, which holds the apk copy and the data archive, into
				// a single file.
				AppUtils.zipFileToPath(BackupAppService.this, appDirectory, destZipFile);
			}catch (Exception e) {
			}finally {
				if (backupLocation != null){
					final File destzipFile = new File(destZipFile);
					if(!ArchiveUtils.isValidZip(destZipFile)){
						/* zip file is corrupted, unable to back up */
						failCount ++;
						if (backupLocation.contentEquals("onedrive")) 
							new BackupTask().execute();
						return false;
					}else{
						if (backupLocation.contentEquals("sdcard")) {
							if(!CloudAppBackup.copyBackupFiles(propertiesfile, new File(destZipFile), backupDir, propName, zipName, BackupAppService.this)){
								noSpaceLeft = AppUtils.isStorageEmpty(0);
								failCount++;
								failedApps.add(appName);
							}else{
								successCount++;
							}
						} 
						if (backupLocation.contentEquals("dropbox")) {
							String dropboxAppsDir = CloudAppBackup.getDropboxAppsPath(AppUtils.getDefaultPrefString(BackupAppService.this, "dropboxdir", ""));
							com.dropbox.core.e.f.l ur = null;
							try {
								ur = dbxClient.a().e(dropboxAppsDir + destzipFile.getName()).a((new FileInputStream(destzipFile)));
								Thread.sleep(1500);
							}catch (Exception e) {
							}finally {
								if (ur == null) {
									/* zip fail to upload */
									failCount ++;
									failedApps.add(appName);
									return false;
								}else{
									boolean uploaded = false;
									try {
										uploaded = CloudAppBackup.uploadToDropbox(BackupAppService.this, propertiesfile, dropboxAppsDir, dbxClient);
										Thread.sleep(1000);
									}catch (Exception ex) {
									}finally {
										if (uploaded){
											/* all files backup successfull */
											successCount ++;
										}else{
											/* properties fail delete zip */
											try{
												dbxClient.a().a(ur.b());	
											}catch (Exception exe) {}
											failedApps.add(appName);
											failCount ++;
										}
									}
								}
							}
						}
						// In this Drive branch the names are swapped: fileProperties holds the zip
						// result and file holds the properties result; the zip is deleted by
						// fileProperties' id when the properties upload fails.
						if (backupLocation.contentEquals("drive")) {
							com.google.api.services.drive.model.File fileProperties = null;
							com.google.api.services.drive.model.File file = null;
							try {
								com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
								fileMetadata.setName(destzipFile.getName());
								fileMetadata.setMimeType("application/x-gzip");
								if (driveFolderId != null)
									fileMetadata.setParents(Arrays.asList(driveFolderId));
								InputStream targetStream = new BufferedInputStream(new FileInputStream(destzipFile));
								com.google.api.client.b.y mediaContent = new com.google.api.client.b.y("application/x-gzip", targetStream);
								mediaContent.a(destzipFile.length());

								Drive.Files.Create insert = driveService.files().create(fileMetadata, mediaContent);
								com.google.api.client.googleapis.c.c uploader = insert.getMediaHttpUploader();
								uploader.a(new UploadProgressListener());
								uploader.a(262144);
								fileProperties = insert.execute();
								Thread.sleep(2000);
								
							}catch (Exception e) {
							}finally {
								if (fileProperties == null){
									/* zip file fail to upload */
									failCount ++;
									failedApps.add(appName);
									return false;
								}else{
									try {
										file = driveHelper.uploadFile(driveService, propertiesfile.getName(), null, driveFolderId, "application/x-properties", propertiesfile.getPath());
										Thread.sleep(1500);
									}catch (Exception ex) {
									}finally {
										if (file == null){
											/* properties fail to upload, delete zip */
											if (fileProperties != null){
												try{
													driveService.files().delete(fileProperties.getId()).execute();
												}catch (Exception exc) { }
											}
											failedApps.add(appName);
											failCount ++;
										}else{
											/* all files backup successfull */
											successCount ++;
										}
									}
								}
							}
						}
						if (backupLocation.contentEquals("onedrive")) {
							// The counter is reset so the first throttled broadcast of this upload
							// comes after 12 callbacks.
							progressCounter = 0;
							try{
								onedriveClient.a(onedriveFolderId, destzipFile.getName(), destzipFile, new aa() {
									@Override
									public void a(int totalBytes, int remainingBytes, w  uploadSession) {
										final float progress = (float) (totalBytes - remainingBytes) / totalBytes * 100;
										if (progressCounter ++ > 10){
											progressCounter = 0;
											Intent intent = new Intent("valvorio.APPBACKUP");
											intent.putExtra("backupText", getString(R.string.uploading) + " ...");
											intent.putExtra("percentText", "");
											intent.putExtra("progress_total", (int) progress + " %");
											intent.putExtra("progressInt", (int) progress);
											intent.setPackage("com.valvorio.easybackup");
											BackupAppService.this.sendBroadcast(intent);
										}
									}
									@Override
									public void a(com.f.a.x exc, w  request) {
										Toast.makeText(BackupAppService.this, "Error reading folder: " + exc.getMessage(), Toast.LENGTH_LONG).show();
										final ArrayList<String> error = new ArrayList<String>();
										error.add(getString(R.string.connection_error, getString(R.string.onedrive)));
										if (running) {
											AppUtils.saveStringList(error, BackupAppService.this, "show_backup_failed");
											new BackupTask().execute();
										}
										failCount ++;
										failedApps.add(appName);
									}
									@Override
									public void a(w request) {
										onedriveClient.a(onedriveFolderId, propertiesfile.getName(), propertiesfile, new aa() {
											@Override
											public void a(int totalBytes, int remainingBytes, w  uploadSession) {
											}
											@Override
											public void a(com.f.a.x exc, w  request) {
												Toast.makeText(BackupAppService.this, "Error reading folder: " + exc.getMessage(), Toast.LENGTH_LONG).show();
												final ArrayList<String> error = new ArrayList<String>();
												error.add(getString(R.string.connection_error, getString(R.string.onedrive)));
												if (running) {
													AppUtils.saveStringList(error, BackupAppService.this, "show_backup_failed");
													new BackupTask().execute();
												}
												failCount ++;
												failedApps.add(appName);
											}
											@Override
											public void a(w uploadSession) {
												new BackupTask().execute();
											}
										});
										successCount ++;
									}
								});
							}catch (Exception e) {}
						}
						if (backupLocation.contentEquals("boxbackup")) {
							h.a_2 ur = null;
							h.a_2 uploadedProperties = null;
							try {
								ur = boxUploader.a(new FileInputStream(destzipFile), destzipFile.getName(), destzipFile.length(), uploadListener);
								Thread.sleep(1500);
							}catch (Exception e) {
							}finally {
								if (ur == null) {
									/* zip fail to upload */  
									failCount ++;
									failedApps.add(appName);
									return false;
								}else{
									try{
										uploadedProperties = boxUploader.a(new FileInputStream(propertiesfile), propertiesfile.getName());
										Thread.sleep(1000);
									}catch (Exception ex) {
									}finally {
										if (uploadedProperties != null){
											/* all files backup successfull */
											successCount ++;
										}else{
											/* properties fail delete zip */
											try{
												new h(boxSession, ur.c()).a();
											}catch (Exception exe) {}
											failCount ++;
											failedApps.add(appName);
										}
									}
								}
							}
						}
					}
				}
			}
			return true;
		}catch(Exception e){
			failCount++;
			failedApps.add(appName);
			if (backupLocation.contentEquals("onedrive"))
				new BackupTask().execute();
			return false;
		}
	}

	// Runs one chain step: doInBackground calls backupNextApp off the main thread. A new instance
	// is created for every step because an AsyncTask can be executed only once.
	class BackupTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			backupNextApp();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			finishTask(result);
		}
		/**
		 * Hook called from onPostExecute; it does nothing at present.
		 */
		protected void finishTask(Void result) {
		}
	}

   // Progress listener for Drive zip uploads; it only sends broadcasts while running and ignores
   // every uploader state except MEDIA_IN_PROGRESS.
   class UploadProgressListener implements com.google.api.client.googleapis.c.d {

		@Override
		public void a(com.google.api.client.googleapis.c.c uploader)throws IOException {
			switch (uploader.b()) {
			case MEDIA_IN_PROGRESS:
				if(running){
					Intent intent = new Intent("valvorio.APPBACKUP");
					intent.putExtra("backupText", getString(R.string.uploading) + " ...");
					intent.putExtra("percentText", "");
					// Rounds to two decimals before scaling: a value of 0.4567 from uploader.c()
					// becomes Math.round(45.67) = 46, then 0.46, then 46.
					int pro =  (int) (Math.round(uploader.c() * 100.0) / 100.0f * 100.0f);
					intent.putExtra("progress_total", pro + " %");
					intent.putExtra("progressInt", pro);
					intent.setPackage("com.valvorio.easybackup");
					BackupAppService.this.sendBroadcast(intent);
				}
				break;
			default:
				break;
			}
		}
	}
	
   // Progress listener for Box zip uploads, sharing progressCounter with the OneDrive listeners,
   // so a broadcast goes out on every 12th call. Example: numBytes 300 and totalBytes 1200 give
   // 100 × 300 / 1200 = 25; multiplying by 100 first in long arithmetic avoids truncating to 0.
   x uploadListener  = new x() {
	   @Override
	   public void a(long numBytes, long totalBytes) {
		   if (progressCounter ++ > 10){
				progressCounter = 0;
			   	final int pro =  (int) (100L * numBytes / totalBytes);
			   	Intent intent = new Intent("valvorio.APPBACKUP");
				intent.putExtra("backupText", getString(R.string.uploading) + " ...");
				intent.putExtra("percentText", "");
				intent.putExtra("progress_total", (int) (pro / 100.0f * 100.0f) + " %");
				intent.putExtra("progressInt", (int) (pro / 100.0f * 100.0f));
				intent.setPackage("com.valvorio.easybackup");
				BackupAppService.this.sendBroadcast(intent);
		   }
	   }
   };
}
