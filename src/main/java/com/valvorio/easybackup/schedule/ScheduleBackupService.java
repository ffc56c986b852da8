/*
 * Runs a scheduled backup each time the service is started. It first re-arms the next alarm from
 * the repeat preferences. It then loads the saved "schedule_file" map into the positional settings
 * array. A BackupTask uses that array to run the chosen category backups and decide whether
 * anything is worth archiving. It builds the zip, optionally sets a password, copies it to the SD
 * card and uploads it to the chosen cloud destinations. It then prunes old backups and posts
 * notices. A partial wake lock is held from the start of a run until onPostExecute, or until the
 * OneDrive callbacks finish a pending upload.
 */
package com.valvorio.easybackup.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateFormat;

import com.f.a.aa;
import com.f.a.o;
import com.f.a.p;
import com.f.a.q;
import com.f.a.s;
import com.f.a.w;
import com.f.a.x;
import com.f.a.z;
import com.google.api.services.drive.Drive;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.ArchiveUtils;
import com.valvorio.easybackup.GmailBackup;
import com.valvorio.easybackup.GoogleDriveHelper;
import com.valvorio.easybackup.MediaStoreFiles;
import com.valvorio.easybackup.NotificationHelper;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.appbackup.CloudAppBackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class ScheduleBackupService extends Service {

	/**
	 * Positional schedule data shared by onStartCommand and BackupTask. Indexes 0–3 are choices,
	 * destinations, archive file name and notice flag. 4–6 are Dropbox values, 7 is the export
	 * directory and 8 is the auth kind. 9–14 are mail values, 15–16 are the Drive credential and
	 * folder, and 17 is the retention setting. The task appends category totals after index 17.
	 */
	private String[] settings;
	/**
	 * Set from the saved map's own wifi-only flag. It is ORed with the default
	 * "backup_over_wifi_only" preference wherever mobile data is checked.
	 */
	boolean wifiOnly;
	/**
	 * Created fresh for each run in doInBackground and reused in its finally block to prune old
	 * backups.
	 */
	private BackupWorker backupHelper;
	/**
	 * Non-reference-counted, so one release frees it however many times it was acquired.
	 */
	private PowerManager.WakeLock wakeLock;
	private AsyncTask<Void, Void, Void> backupTask;

	@Override
	public IBinder onBind(Intent arg0) {
		// Start-only service: returning null refuses binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

			// Re-arms the schedule before anything else, so the next run is set up even when this
			// one exits early. Any failure here, such as a non-numeric "repeatnumber", is
			// swallowed and simply leaves no new alarm.
			try {
				Context context = getApplicationContext();
				final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(context, ScheduleBackupService.class);

				String numberString = AppUtils.getDefaultPrefString(context, "repeatnumber", "2");
				String amountString = AppUtils.getDefaultPrefString(context, "repeatamount", "days");
				long amountNumber = Long.valueOf(numberString);
				// Interval is the repeat count times the unit length from parseDurationMillis. For
				// example, "3" with a unit of 3600000 ms gives 10800000 ms after now.
				long amountNumberMills = amountNumber * AppUtils.parseDurationMillis(amountString);

				// Same request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, so set()
				// replaces the earlier alarm rather than stacking new ones.
				final PendingIntent pending = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + amountNumberMills, pending);

			} catch(Exception e) {

			}

		HashMap<String, String> savedMap = AppUtils.loadStringMap(ScheduleBackupService.this, "schedule_file");
		if(savedMap != null) {
			// Any exception while building settings, such as a missing key read with
			// contentEquals, is swallowed. The task below still runs, and onPostExecute releases
			// the wake lock.
			try {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.valvorio.easybackup");
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
				String choices = savedMap.get("schedule_choices");
				String locations = savedMap.get("schedule_location");

				if(savedMap.get("backup_over_wifi_only") != null) {
					wifiOnly = AppUtils.parseBoolOrDefault(savedMap.get("backup_over_wifi_only"), false);
				}

				// Skips the whole run on mobile data when wifi-only is on, unless the destinations
				// include "sdcard". The lock is released here because no task will run to do it.
				if(AppUtils.isMobileConnected(ScheduleBackupService.this) && !locations.contains("sdcard") && (AppUtils.getDefaultPrefBoolean(this, "backup_over_wifi_only", false) || wifiOnly)) {
					wakeLock.release();
					stopSelf();
					return START_NOT_STICKY;
				}
				String dateType = AppUtils.getDefaultPrefString(this, "list_date_preference", "MMddyyyy_kkmmss");
				// Makes the date pattern usable in a file name: commas are dropped and slashes and
				// colons become hyphens. "MM/dd/yyyy kk:mm" becomes "MM-dd-yyyy kk-mm", while the
				// default pattern passes unchanged.
				if(dateType.indexOf(44) > -1) {
					dateType = dateType.replaceAll(",", "");
				}
				if(dateType.indexOf(47) > -1) {
					dateType = dateType.replaceAll("\\/", "-");
				}
				if(dateType.indexOf(58) > -1) {
					dateType = dateType.replaceAll(":", "-");
				}
				CharSequence date = DateFormat.format(dateType, System.currentTimeMillis());

				// Gives names like "Backup_<formatted time>.zip". This name is settings[2], used
				// for the archive, the SD copy and the Drive upload.
				String filename = "Backup_" + date + ".zip";
				String smsnots;
				// A "true" backup_notif yields "dontShowN", which suppresses the per-destination
				// and completion notices. Every notice check compares settings[3] with "ShowN".
				if(savedMap.get("backup_notif").contentEquals("true")) {
					smsnots = "dontShowN";
				} else {
					smsnots = "ShowN";
				}
				String dropboxapp = savedMap.get("dropbox_key");
				String dropboxsecret = savedMap.get("dropbox_secret");
				String dropboxtoken = savedMap.get("dropbox_token");
				// When "dropbox_key" is missing or empty, the token takes its place and the secret
				// is nulled, so settings[4] and [5] hold the token form.
				try {
					if(dropboxapp != null) {
						if(dropboxapp.contentEquals("")) {
							dropboxapp = dropboxtoken;
							dropboxsecret = null;
						}
					} else {
						dropboxapp = dropboxtoken;
						dropboxsecret = null;
					}
				} catch(Exception e) {
				}
				String dropboxdir = savedMap.get("dropboxdir");
				String drivecred = savedMap.get("drivecred");
				String driveFolderName = savedMap.get("drive_dir");
				String deletebackups = savedMap.get("keepoldbackups");

				if(savedMap.get("server_authentication").contentEquals("plain")) {
					// Password layout: protocol, email, password and server fill 9–12, and folder
					// and mark-as-read fill 13–14.
					settings = new String[] { choices, locations, filename, smsnots, dropboxapp, dropboxsecret, dropboxdir, savedMap.get("exportdir"), "plain", savedMap.get("server_protocol"), savedMap.get("login_email"), savedMap.get("login_password"), savedMap.get("server_address"),
							savedMap.get("gmail_backups_folder"), savedMap.get("gmail_mark_as_read"), drivecred, driveFolderName, deletebackups };
				} else {
					// OAuth layout: user, token and a filler fill 9–11, folder and mark-as-read
					// fill 12–13, and index 14 is empty. Indexes 15–17 line up with the password
					// layout.
					settings = new String[] { choices, locations, filename, smsnots, dropboxapp, dropboxsecret, dropboxdir, savedMap.get("exportdir"), "xoauth", savedMap.get("username"), savedMap.get("oauth2_token"), "Empty_Field",
							savedMap.get("gmail_backups_folder"), savedMap.get("gmail_mark_as_read"), "", drivecred, driveFolderName, deletebackups };
				}
			} catch(Exception e) {
			}
		}

		// Runs even when settings was never assigned; doInBackground then skips the backup body.
		backupTask = new BackupTask().execute();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private boolean uploadDropboxFile(String filename, String dropboxapp, String dropboxsecret, String dropboxdir) {

		com.dropbox.core.e.a_2 client = CloudAppBackup.createDropboxSession(this);
		FileInputStream fis = null;
		boolean bool = false; 
		try {
			// The remote name is the local file's name only, without its directory.
			final String TEST_FILE_NAME = new File(filename).getName();
			File file = new File(filename);
			fis = new FileInputStream(file);
			String newdropboxdir = dropboxdir;
			// Normalizes the remote folder. Empty becomes "/", and the first occurrence of the
			// app-folder prefix is removed. A trailing slash is added if missing, so a dir equal
			// to the prefix alone becomes "" and then "/".
			if(newdropboxdir.contentEquals("")) {
				newdropboxdir = "/";
			} else {
				newdropboxdir = newdropboxdir.replaceFirst("/Apps/Easy Android Backup", "");
			}
			String lastchar = newdropboxdir.isEmpty() ? "" : newdropboxdir.substring(newdropboxdir.length() - 1);
			if(!lastchar.contentEquals("/")) {
				newdropboxdir = newdropboxdir + "/";
			}
			// The remote path passed along is the normalized folder followed by the file name.
			// Success is only recorded if this returns without throwing.
			com.dropbox.core.e.f.l result = client.a().e(newdropboxdir + TEST_FILE_NAME).a(fis);
			bool = true;
		} catch(Exception e) {
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch(IOException e) {
					// A failed close reports false even after a completed upload.
					return false;
				}

			}

		}
		return bool;

	}

	private boolean uploadBoxFile(String filename) {
		FileInputStream fis = null;
		boolean bool = false;
		try {
			com.b.a.b client = CloudAppBackup.createBoxClient(this);
			final String TEST_FILE_NAME = new File(filename).getName();
			// The target folder comes from the "box_folder_id" preference, with null when it is
			// unset.
			com.b.a.i uploader = new com.b.a.i(client, AppUtils.getDefaultPrefString(this, "box_folder_id", null));
			File file = new File(filename);
			fis = new FileInputStream(file);
			// Any exception from creating the client through this upload leaves bool false.
			uploader.a(fis, TEST_FILE_NAME);
			bool = true;
		} catch(Exception e) {
		} finally {
			if(fis != null) {
				try {
					fis.close();

				} catch(IOException e) {
					return false;
				}

			}

		}
		return bool;
	}

	// True if any of the collected totals is non-zero.
	private static boolean isCorrectBackup(String[] settings) {
		// Each array entry is checked for every marker. The text after the first marker is trimmed
		// and compared with "0", so "TOTAL_SMS: 12" gives "12" and returns true. Entries without
		// markers are ignored. Any exception, such as a marker at the very end, is swallowed, and
		// the method returns false.
		boolean sol = false;
		try {
			for(String string : settings) {
				if(string != null) {
					if(string.contains("TOTAL_SMS:")) {
						String result = string.split("TOTAL_SMS:", 2)[1].trim();
						if(!result.contentEquals("0")) {
							return true;
						}
					}
					if(string.contains("TOTAL_MMS:")) {
						String result = string.split("TOTAL_MMS:", 2)[1].trim();
						if(!result.contentEquals("0")) {
							return true;
						}
					}
					if(string.contains("TOTAL_CALS:")) {
						String result = string.split("TOTAL_CALS:", 2)[1].trim();
						if(!result.contentEquals("0")) {
							return true;
						}
					}
					if(string.contains("TOTAL_EVENTS:")) {
						String result = string.split("TOTAL_EVENTS:", 2)[1].trim();
						if(!result.contentEquals("0")) {
							return true;
						}
					}
					if(string.contains("TOTAL_BOOKMARKS:")) {
						String result = string.split("TOTAL_BOOKMARKS:", 2)[1].trim();
						if(!result.contentEquals("0")) {
							return true;
						}
					}
					if(string.contains("TOTAL_WORDS:")) {
						String result = string.split("TOTAL_WORDS:", 2)[1].trim();
						if(!result.contentEquals("0")) {
							return true;
						}
					}
					if(string.contains("TOTAL_CONTACTS:")) {
						String result = string.split("TOTAL_CONTACTS:", 2)[1].trim();
						if(!result.contentEquals("0")) {
							return true;
						}
					}

				}
			}
		} catch(Exception e) {

		}
		return sol;
	}

	class BackupTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set on failure; onPostExecute does not read it.
		 */
		boolean hadError;
		/**
		 * Pending marks that a OneDrive upload was started, and done marks that one of its ending
		 * callbacks ran. Together they decide whether onPostExecute may finish the service.
		 */
		boolean oneDrivePending, oneDriveDone;
		/**
		 * Acquired only when Wi-Fi is enabled before cloud uploads; it is released in the finally
		 * block.
		 */
		WifiManager.WifiLock wifiLock;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {

				if(settings != null) {
					backupHelper = new BackupWorker(ScheduleBackupService.this);
					// Temp files are cleared before any category writes its output.
					backupHelper.clearTempFiles();
					// Choices are matched by substring in settings[0]. Each category's returned
					// total string is appended to settings, growing it past index 17, where
					// isCorrectBackup later looks.
					if(settings[0].contains("sms")) {
						String smstotal = backupHelper.backupSms();
						settings = AppUtils.appendString(settings, smstotal);
					}
					if(settings[0].contains("mms")) {
						String mmstotal = backupHelper.backupMms();
						settings = AppUtils.appendString(settings, mmstotal);
					}
					if(settings[0].contains("callog")) {
						String callogtotal = backupHelper.backupCallLog();
						settings = AppUtils.appendString(settings, callogtotal);
					}
					if(settings[0].contains("calendar")) {
						String caltotal = backupHelper.backupCalendar();
						settings = AppUtils.appendString(settings, caltotal);
					}
					if(settings[0].contains("bookmarks")) {
						String bookmarkstotal = backupHelper.backupBookmarks();
						settings = AppUtils.appendString(settings, bookmarkstotal);
					}
					if(settings[0].contains("dictionary")) {
						String dictionarytotal = backupHelper.backupDictionary();
						settings = AppUtils.appendString(settings, dictionarytotal);
					}
					if(settings[0].contains("contact")) {
						String contacttotal = backupHelper.backupContacts();
						settings = AppUtils.appendString(settings, contacttotal);
					}
					if(settings[0].contains("folders")) {
						ArrayList<String> selections = new ArrayList<String>();
						selections.add("folders");
						// Stores a one-entry list ["folders"] under the "backup_choices"
						// preference.
						AppUtils.saveStringList(selections, ScheduleBackupService.this, "backup_choices");
					}
					boolean validbackup = isCorrectBackup(settings);
					// With all totals zero, the backup still counts as valid if
					// "folders_to_backup" holds at least one entry.
					if(!validbackup) {
						ArrayList<String> folders = AppUtils.loadStringList(ScheduleBackupService.this, "folders_to_backup");
						if(folders != null) {
							if(folders.size() > 0) {
								validbackup = true;
							}
						}
					}

					// With nothing to back up, zippath is null and no archive is built.
					final String zippath = validbackup ? AppUtils.buildBackupArchive(ScheduleBackupService.this, settings[2]) : null;

					String encPass = AppUtils.getDefaultPrefString(ScheduleBackupService.this, "encryption_pass", null);
					boolean noencrypt = false;
					// noencrypt ends up true when the archive is password-protected successfully
					// or, without a password, when it is a valid zip. Only then are destinations
					// processed.
					if(AppUtils.getDefaultPrefBoolean(ScheduleBackupService.this, "use_encryption", false)) {
						if(encPass != null) {
							noencrypt = ArchiveUtils.setZipPassword(zippath, encPass);
						} else {
							noencrypt = ArchiveUtils.isValidZip(zippath);
						}
					} else {
						noencrypt = ArchiveUtils.isValidZip(zippath);
					}
					if(noencrypt) {
						// settings[1] holds the bracketed, comma separated list of destinations
						String dblocation = "" + settings[1].toString().substring(1, settings[1].toString().length() - 1);
						ArrayList<String> finaldblocation = new ArrayList<String>();
						// "[sdcard, dropbox]" becomes "sdcard, dropbox", which splits and trims to
						// the list [sdcard, dropbox].
						String[] filelacationarray = dblocation.split(",");
						for(String string : filelacationarray) {
							finaldblocation.add(string.trim());
						}

						if(finaldblocation.contains("sdcard")) {
							if(AppUtils.isExternalStorageMounted()) {
								File superf = new File(settings[7]);
								// Creates the export directory tree when it is missing before the
								// plain file copy.
								if(!superf.exists() && !superf.isDirectory()) {
									superf.mkdirs();
								}
								boolean didCopy = AppUtils.copyFile(zippath, settings[7] + File.separator + settings[2]);
								if(didCopy) {
									AppUtils.putDefaultPrefString(ScheduleBackupService.this, "backup_infos", String.valueOf(System.currentTimeMillis()));
								} else {
									// Fallback when the plain copy fails. On API 19–20 the zip is
									// written through a MediaStore-backed output stream. The
									// stream is closed in finally, with close errors ignored.
									if(Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
										File newfile = new File(settings[7] + File.separator + settings[2]);
										OutputStream resultStream = null;
										MediaStoreFiles transferFile = new MediaStoreFiles(getContentResolver());
										try {
											resultStream = transferFile.createOutputStream(newfile);
											if(resultStream != null) {
												didCopy = AppUtils.copyFileToStream(zippath, resultStream);
											}
										} catch(Exception e) {

										} finally {
											if(resultStream != null) {
												try {
													resultStream.close();
												} catch(Exception e) {

												}
											}
										}
									}
									// On API 21+, the storage access framework is used. A missing
									// export folder is created through the parent's DocumentFile,
									// and copyFileToSaf's result alone decides didCopy.
									if(Build.VERSION.SDK_INT >= 21) {
										String pathtowrite = settings[7] + File.separator + settings[2];
										File exportpath = new File(settings[7]);
										if(exportpath != null && !exportpath.exists()) {
											android.support.v4.provider.DocumentFile sdDestDir = AppUtils.getDocumentFileFor(exportpath.getParent(), ScheduleBackupService.this);
											if(sdDestDir != null) {
												sdDestDir.createDirectory(exportpath.getName());
											}
										}
										boolean writesuccess = AppUtils.copyFileToSaf(new File(zippath), pathtowrite, ScheduleBackupService.this);
										if(writesuccess) {
											didCopy = true;
										} else {
											didCopy = false;
										}
									}
									// Success records the current time under "backup_infos"; each
									// destination below does the same. Failure here shows a notice
									// regardless of settings[3].
									if(didCopy) {
										AppUtils.putDefaultPrefString(ScheduleBackupService.this, "backup_infos", String.valueOf(System.currentTimeMillis()));
									} else {
										NotificationHelper notifhelper = new NotificationHelper(ScheduleBackupService.this);
										notifhelper.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.failed_to_create_zip), 100);
									}
								}

							} else {
								if(settings[3].contentEquals("ShowN")) {
									NotificationHelper notifhelper = new NotificationHelper(ScheduleBackupService.this);
									notifhelper.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.no_external_storage), 1);
								}

							}
						}

						// Any cloud destination rechecks mobile data. Returning here skips every
						// upload, but the finally block still prunes backups, notifies and
						// releases the Wi-Fi lock.
						if(finaldblocation.contains("gmail") || finaldblocation.contains("dropbox") || finaldblocation.contains("drive") || finaldblocation.contains("onedrive") || finaldblocation.contains("boxbackup")) {
							boolean mobileConnected = AppUtils.isMobileConnected(ScheduleBackupService.this);
							if(mobileConnected && (AppUtils.getDefaultPrefBoolean(ScheduleBackupService.this, "backup_over_wifi_only", false) || wifiOnly)) {
								stopSelf();
								return null;
							}
							try {
								WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

								if(!(wifiManager == null) && wifiManager.isWifiEnabled()) {
									// The lock is held while connectWifi may block for up to ten
									// seconds on this background thread.
									wifiLock = wifiManager.createWifiLock(3, getClass().getName() + ".WIFI_LOCK");
									wifiLock.acquire();
									connectWifi();
								}
							} catch(Exception e) {
							}
						}
						if(finaldblocation.contains("gmail")) {
							boolean successful = false;
							try {
								if(AppUtils.isNetworkAvailable(ScheduleBackupService.this)) {
									// Auth kind settings[8] picks the token call with indexes 9–13
									// or the password call with 9–14, matching the two layouts
									// built in onStartCommand.
									if(settings[8].contentEquals("xoauth")) {
										successful = new GmailBackup(ScheduleBackupService.this).uploadBackupWithToken(zippath, settings[2], settings[9], settings[10], settings[11], settings[12], settings[13]);
									} else {
										successful = new GmailBackup(ScheduleBackupService.this).uploadBackupWithPassword(zippath, settings[2], settings[9], settings[10], settings[11], settings[12], settings[13], settings[14]);
									}
								}
							} catch(Exception e) {

							}
							if(!successful) {
								if(settings[3].contentEquals("ShowN")) {
									NotificationHelper notifhelper2 = new NotificationHelper(ScheduleBackupService.this);
									notifhelper2.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.connection_error, getString(R.string.gmail)), 2);
								}
							} else {
								AppUtils.putDefaultPrefString(ScheduleBackupService.this, "backup_infos", String.valueOf(System.currentTimeMillis()));
							}

						}
						if(finaldblocation.contains("dropbox")) {
							boolean failed = true;
							// Without network, failed stays true and the Dropbox error notice is
							// shown.
							if(AppUtils.isNetworkAvailable(ScheduleBackupService.this)) {
								failed = !uploadDropboxFile(zippath, settings[4], settings[5], settings[6]);
							}
							if(failed) {
								if(settings[3].contentEquals("ShowN")) {
									NotificationHelper notifhelper2 = new NotificationHelper(ScheduleBackupService.this);
									notifhelper2.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.connection_error, getString(R.string.dropbox)), 3);
								}

							} else {
								AppUtils.putDefaultPrefString(ScheduleBackupService.this, "backup_infos", String.valueOf(System.currentTimeMillis()));
							}
						}
						if(finaldblocation.contains("drive")) {
							// Despite its name, isS true means failure. It is set when Drive is
							// not connected, the network is down, or any Drive call throws.
							boolean isS = false;
							if(AppUtils.getDefaultPrefBoolean(ScheduleBackupService.this, "drive_connected", false) && AppUtils.isNetworkAvailable(ScheduleBackupService.this)) {
								String drivecred = settings[15];
								try {
									String drivefoldername = settings[16];
									String foldername = "";
									GoogleDriveHelper driveHelper = new GoogleDriveHelper();
									Drive repoService = driveHelper.createDrive(driveHelper.getCredential(ScheduleBackupService.this, drivecred));
									// Searches only untrashed folders directly under root. The
									// first one whose name equals settings[16] supplies the folder
									// id.
									Iterator<com.google.api.services.drive.model.File> files = driveHelper.listFiles(repoService, "'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false").iterator();
									boolean foundfolder = false;
									while(files.hasNext()) {
										com.google.api.services.drive.model.File file = files.next();
										if(file.getName().contentEquals(drivefoldername)) {
											foundfolder = true;
											foldername = file.getId();
											break;
										}
									}
									if(!foundfolder) {
										// When no folder matches, one with that name is created
										// and its id is used as the parent for the zip.
										com.google.api.services.drive.model.File folder = driveHelper.uploadFile(repoService, drivefoldername, null, null, "application/vnd.google-apps.folder", null);
										foldername = folder.getId();
									}
									driveHelper.uploadFile(repoService, settings[2], null, foldername, "application/zip", zippath);
									isS = false;
								} catch(Exception e2) {
									isS = true;
								}
							} else {
								isS = true;
							}
							if(isS) {
								if(settings[3].contentEquals("ShowN")) {
									NotificationHelper notifhelper2 = new NotificationHelper(ScheduleBackupService.this);
									notifhelper2.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.connection_error, getString(R.string.google_drive)), 4);
								}

							} else {
								AppUtils.putDefaultPrefString(ScheduleBackupService.this, "backup_infos", String.valueOf(System.currentTimeMillis()));
							}

						}
						if(finaldblocation.contains("onedrive")) {
							// the upload finishes asynchronously, so its callbacks clear the cache, release the wake lock and stop the service themselves
							if(AppUtils.isNetworkAvailable(ScheduleBackupService.this)) {
								o mClient = new o(ScheduleBackupService.this, "YOUR_ONEDRIVE_CLIENT_ID");
								// The handlers that end an attempt each call finishPendingUpload.
								// They do this whether login fails, the state is not connected, no
								// folder id is set, or the upload succeeds or fails.
								mClient.a(Arrays.asList(AppState.ONEDRIVE_SCOPES), new q() {
									@Override
									public void a(p arg0, Object arg1) {
										AppUtils.clearCacheAsync(ScheduleBackupService.this);
										NotificationHelper notifhelper2 = new NotificationHelper(ScheduleBackupService.this);
										notifhelper2.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.connection_error, getString(R.string.onedrive)), 5);
										finishPendingUpload();
									}

									@Override
									public void a(z arg0, s arg1, Object arg2) {
										// Only z.CONNECTED proceeds to upload. Any other state
										// clears the cache, shows the OneDrive error and finishes.
										if(arg0 == z.CONNECTED) {
											com.f.a.r root = new com.f.a.r(arg1);
											String folderid = AppUtils.getDefaultPrefString(ScheduleBackupService.this, "onedrive_folder_id", null);
											// An unset "onedrive_folder_id" preference means no
											// upload: an error notice is shown and the run
											// finishes.
											if(folderid == null) {
												NotificationHelper notifhelper2 = new NotificationHelper(ScheduleBackupService.this);
												notifhelper2.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.connection_error, getString(R.string.onedrive)), 5);
												finishPendingUpload();
											} else {
												File retrofile = new File(zippath);
												// These callbacks release the wake lock and stop
												// the service when the upload ends.
												root.a(folderid, retrofile.getName(), retrofile, new aa() {
													@Override
													public void a(w arg0) {
														AppUtils.clearCacheAsync(ScheduleBackupService.this);
														// Success clears the cache and records
														// "backup_infos", then finishes the pending upload.
														AppUtils.putDefaultPrefString(ScheduleBackupService.this, "backup_infos", String.valueOf(System.currentTimeMillis()));
														finishPendingUpload();
													}

													@Override
													public void a(x arg0, w arg1) {
														AppUtils.clearCacheAsync(ScheduleBackupService.this);
														NotificationHelper notifhelper2 = new NotificationHelper(ScheduleBackupService.this);
														notifhelper2.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.connection_error, getString(R.string.onedrive)), 5);
														finishPendingUpload();
													}

													@Override
													public void a(int arg0, int arg1, w arg2) {

													}
												});

											}
										} else {
											AppUtils.clearCacheAsync(ScheduleBackupService.this);
											NotificationHelper notifhelper2 = new NotificationHelper(ScheduleBackupService.this);
											notifhelper2.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.connection_error, getString(R.string.onedrive)), 5);
											finishPendingUpload();
										}

									}
								});
								// Set after the handlers are registered; onPostExecute reads it to
								// decide whether to wait.
								oneDrivePending = true;
							}

						}
						if(finaldblocation.contains("boxbackup")) {
							boolean sucess = false;
							if(AppUtils.isNetworkAvailable(ScheduleBackupService.this)) {
								// Without network, sucess stays false and the Box error notice is
								// shown.
								sucess = uploadBoxFile(zippath);
							}
							if(!sucess) {
								if(settings[3].contentEquals("ShowN")) {
									NotificationHelper notifhelper = new NotificationHelper(ScheduleBackupService.this);
									notifhelper.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.connection_error, getString(R.string.box)), 6);
								}
							} else {
								AppUtils.putDefaultPrefString(ScheduleBackupService.this, "backup_infos", String.valueOf(System.currentTimeMillis()));
							}
						}
					}

				}
			} catch(Exception e) {
				hadError = true;
			} finally {
				try {
					// "keepall" or an empty value keeps everything. Otherwise the value is a
					// count: "7" gives 604800000 ms, and backups before now minus that are
					// deleted.
					if(!(settings[17] == null)) {
						if(!settings[17].contentEquals("keepall") && !settings[17].contentEquals("")) {

							long deleteBackupsTime = 86400000L * Long.valueOf(settings[17]);

							long chosentime = System.currentTimeMillis() - deleteBackupsTime;
							backupHelper.deleteOldBackups(settings, chosentime);
						}
					}

					if(settings != null) {
						// Shown whenever notices are on, in addition to any failure notices posted
						// above.
						if(settings[3].contentEquals("ShowN")) {
							NotificationHelper helper = new NotificationHelper(ScheduleBackupService.this);
							helper.showNotification(getString(R.string.sheduled_backup_completed), getString(R.string.app_name), getString(R.string.sheduled_backup_completed), 100);
						}
					}
					if(wifiLock != null) {
						wifiLock.release();
					}

				} catch(Exception e) {
				}

			}
			return null;
		}

		protected void onPostExecute(Void opsString) {
			// A OneDrive upload still pending releases the wake lock and stops the service from its callbacks.
			if(oneDrivePending && !oneDriveDone) {
				return;
			}
			try {
				if(wakeLock != null) {
					if(wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			} catch(Exception e) {

			}
			// A started OneDrive upload clears the cache from its own handlers, so this skips that
			// step.
			if(!oneDrivePending) {
				AppUtils.clearCacheAsync(ScheduleBackupService.this);

			}
			stopSelf();
		}

		// Callbacks and onPostExecute run on the main thread. An upload that ends before the task
		// leaves the release and the stop to onPostExecute; one that ends after it runs them now.
		private void finishPendingUpload() {
			oneDriveDone = true;
			if(getStatus() == Status.FINISHED) {
				onPostExecute(null);
			}
		}

	}

	// Enables Wi-Fi or forces a reconnect; returns whether Wi-Fi was already enabled.
	private boolean connectWifi() {
		// Its return value is not used by the only caller in the task.
		boolean wifiHadBeenConnected = false;
		ConnectivityManager connectionManager = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
		NetworkInfo wifiInfoConnection = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		int wifiState = wifiManager.getWifiState();

		// When Wi-Fi is off or turning off, it is switched on, and the thread waits ten seconds
		// for it to come up.
		if(!wifiManager.isWifiEnabled() || (wifiState == WifiManager.WIFI_STATE_DISABLED) || (wifiState == WifiManager.WIFI_STATE_DISABLING)) {
			wifiManager.setWifiEnabled(true);
			try {
				Thread.sleep(10000);
			} catch(Exception e) {

			}
		} else {
			wifiHadBeenConnected = true;
			// Wi-Fi is on but not connected or connecting. The code pings the supplicant, toggles
			// Wi-Fi when fully enabled (ignoring a SecurityException), then disconnects, scans,
			// reassociates and reconnects, and waits ten seconds.
			if(!wifiInfoConnection.isConnectedOrConnecting()) {
				wifiManager.pingSupplicant();

				if(wifiState == WifiManager.WIFI_STATE_ENABLED) {
					try {
						wifiManager.setWifiEnabled(false);
						wifiManager.setWifiEnabled(true);
					} catch(SecurityException e) {
					}
				}
				wifiManager.disconnect();
				wifiManager.startScan();
				wifiManager.reassociate();
				wifiManager.reconnect();
				try {
					Thread.sleep(10000);
				} catch(Exception e) {

				}
			}
		}

		return wifiHadBeenConnected;
	}

}
