/*
 * Lists app backups kept on the SD card or in one of four cloud stores, shows them as a checkable
 * list, and restores or deletes the chosen ones. loadBackupList picks one loader from the
 * "backuplocation" preference. Each loader resets the list, pairs every ".properties" index with
 * its ".zip" archive, reads the index into a BackupItem through addItem, then sorts the list and
 * binds AppListAdapter. Selection lives in the static checkedItems map keyed by
 * BackupItem.fileKey, which the adapter, the restore path and both delete paths share. Restore and
 * delete reuse the clients, folder paths and name-to-value maps that the last load left behind.
 */
package com.valvorio.easybackup.appbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.e.f.u;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.GoogleDriveHelper;
import com.valvorio.easybackup.MediaStoreFiles;
import com.valvorio.easybackup.R;

import java.io.BufferedReader;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"NewApi", "StringFormatMatches"})
public class AppBackupListController {

	// Looked up again at the start of every load, hidden while loading and made visible only when
	// the loaded list is non-empty.
	private ListView listView;
	// Rebuilt over items at the end of every load; removeItem and toggleSelectAll act on whichever
	// adapter the last load created.
	private AppListAdapter adapter;
	// A fresh list is created at the start of each load and filled on the UI thread by addItem;
	// clearList sets it to null until the next load.
	private ArrayList<BackupItem> items;
	// Reset to 0 when a load starts, raised once per published item, then overwritten with
	// items.size() when results are shown.
	private int appCount;
	// Used by the OneDrive path only; the other loaders and DeleteTask declare their own
	// progressDialog field that hides this one.
	private ProgressDialog progressDialog;
	private GoogleDriveHelper driveHelper;
	// While true, getView forces every bound checkbox to allChecked; the click handlers reset it
	// to false.
	private boolean applyCheckState;
	// Flipped by toggleSelectAll, so setting it to true just before the call yields a cleared
	// selection.
	private boolean allChecked;
	private Activity activity;
	// Static, so once an OutOfMemoryError sets it, background icon loading stays off for as long
	// as the class stays loaded.
	private static boolean iconLoadDisabled;
	// Set on a long press and read by findItemForHolder to find the item for the action dialog.
	private ViewHolder longPressedHolder;
	private String backupLocation;
	// Each map goes from a backup file name to what later steps pass for that file: the marker "v"
	// locally, the Drive file id, the OneDrive "id" field, or the c() value of a Box entry.
	private ContentValues localFiles, oneDriveFiles, driveFiles, boxFiles;
	// Names of the Dropbox entries kept by the last load: every ".zip" plus each index that was
	// accepted.
	private ArrayList<String> dropboxFiles;
	// OneDrive index file names mapped to their "id", filled from the folder listing before
	// OneDriveLoader runs.
	private HashMap<String, String> oneDriveProperties;
	// appsDir is the local backup folder; dropboxDir and driveFolderId are set by their loaders
	// and reused by restore and delete.
	private String appsDir, accessToken, dropboxDir, driveFolderId;
	// Holds only checked keys, each mapped to true, because an uncheck removes the key; its size
	// is therefore the number of selected rows.
	private static HashMap<String, Boolean> checkedItems;
	private ImageButton refreshButton, deleteButton;
	// Chooses in performRestore between restoring every checked item in one batch and starting
	// only one.
	private boolean isRoot;
	private CloudAppBackup appBackupHelper;
	private com.f.a.r oneDriveClient;
	private com.dropbox.core.e.a_2 dropboxClient;
	private List<File> driveFileList;
	private com.b.a.b boxClient;
	private Drive driveService;


	// Reads the export folder and root preference, and caches the refresh and delete buttons that
	// the selection handler swaps.
	AppBackupListController(Activity a) {
		this.activity = a;
		// A new controller replaces the static map, so it starts with nothing selected.
		checkedItems = new HashMap<String, Boolean>();
		// For example, an "exportdir" of /sdcard/Backup gives /sdcard/Backup/apps; without the
		// preference AppUtils.getBackupDirectory supplies the base.
		appsDir = AppUtils.getDefaultPrefString(a, "exportdir", AppUtils.getBackupDirectory(a))
    			+ java.io.File.separator + "apps";
		this.isRoot = AppUtils.getDefaultPrefBoolean(a, "isRoot", false);
		this.appBackupHelper = new CloudAppBackup(a);
		this.refreshButton = (ImageButton) a.findViewById(R.id.btn_refresh);
		this.deleteButton = (ImageButton) a.findViewById(R.id.btn_delete);
	}

	// AppState.refreshRequired is consumed once, clearing the list before the reload. Exactly one
	// loader runs, chosen by the backuplocation preference; an unknown value loads nothing.
	protected void loadBackupList() {
		if (AppState.refreshRequired) {
			AppState.refreshRequired = false;
			AppBackupListController.this.clearList();
		}
		backupLocation = AppUtils.getDefaultPrefString(activity, "backuplocation", "sdcard");
		if (backupLocation.contentEquals("sdcard")) {
			new LocalLoader().execute();
		}
		if (backupLocation.contentEquals("dropbox")) {
			new DropboxLoader().execute();
		}
		if (backupLocation.contentEquals("drive")) {
			new DriveLoader().execute();
		}
		if (backupLocation.contentEquals("onedrive")) {
			// OneDrive is not started as an AsyncTask here: loadOneDriveBackups sets up the UI on
			// this thread and starts OneDriveLoader only after the folder listing returns.
			loadOneDriveBackups();
		}
		if (backupLocation.contentEquals("boxbackup")) {
			new BoxLoader().execute();
		}
		AppUtils.clearCacheAsync(activity);
	}

	// Restores only when at least one selected key maps to true; otherwise a toast asks the user
	// to select something. Any exception is swallowed.
	protected void onRestoreClicked() {
		try {
			boolean selected = false;
			for (Map.Entry<String, Boolean> entry : checkedItems.entrySet()) {
				if (entry.getValue() == true) {
					selected = true;
					break;
				}
			}
			if (selected) {
				// The location is read again because it may have changed since the list was
				// loaded.
				backupLocation = AppUtils.getDefaultPrefString(activity, "backuplocation", "sdcard");
				performRestore();
			} else {
				Toast.makeText(activity, activity.getString(R.string.please_select),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {

		}
	}

	// One listed backup, built on the UI thread by addItem from the values read out of one index
	// file.
	protected class BackupItem {
		/**
		 * The icon text from the index; the adapter converts it in the background the first time
		 * the row is shown.
		 */
		protected String iconName;
		/**
		 * Starts null and is filled only after a background icon load succeeds, so later binds
		 * draw it without reloading.
		 */
		protected byte[] icon;
		protected String name;
		protected String installStatus;
		protected String versionName;
		protected int versionCode;
		protected String packageName;
		/**
		 * Used directly as the name's text colour; the loaders' default of -1 is 0xFFFFFFFF,
		 * opaque white.
		 */
		protected int appType;
		/**
		 * Display text built in addItem as the formatted size, " | ", then the install date as
		 * MM-dd-yyyy.
		 */
		protected String sizeAndDate;
		protected long sizeBytes;
		protected long installDate;
		/**
		 * Selection key and lookup key: a full path without extension for local backups, and
		 * pkg~versionCode~versionName for cloud backups, which restore and delete extend with
		 * ".zip" or ".properties".
		 */
		protected String fileKey;
	}

	// Binds BackupItem rows to recycled views and, as the checkbox listener, keeps checkedItems
	// and the refresh/delete buttons in step with the checkboxes.
	protected class AppListAdapter extends ArrayAdapter<BackupItem> 
	implements CompoundButton.OnCheckedChangeListener {

		private ArrayList<BackupItem> items;
		private ViewHolder holder;
		/**
		 * Must be a BitmapDrawable, because getView casts it to one to draw rows that have no icon
		 * yet.
		 */
		private Drawable defaultIcon = activity.getResources().getDrawable(R.drawable.default_app_icon);

		public AppListAdapter(Context context, int textViewResourceId,
				ArrayList<BackupItem> obj1) {
			super(context, textViewResourceId, obj1);
			this.items = obj1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view keeps its ViewHolder in the tag, so only new views are inflated and
			// looked up.
			View v = convertView;
			try {
				if (convertView != null)
					holder = (ViewHolder) v.getTag();
				else {			
					LayoutInflater vi = 
							(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.app_row_archived, parent, false);
					try {
						holder = new ViewHolder();
						holder.iconView = (ImageView)v.findViewById(R.id.app_icon);
						holder.nameView = (TextView)v.findViewById(R.id.app_name);
						holder.installInfoView = (TextView) v.findViewById(R.id.install_info);
						holder.versionView = (TextView) v.findViewById(R.id.app_version);
						holder.sizeDateView = (TextView) v.findViewById(R.id.app_size_date);
						holder.checkBox = (CheckBox) v.findViewById(R.id.checkfile);
						v.setTag(holder);
					} catch (Exception e) {
						// If building the holder fails, the bare inflated row is returned unbound.
						return v;
					}
				}
			} catch (Exception e) {
				return convertView;
			}
			try {
				final BackupItem item = items.get(position);
				if (item != null) {
					// The listener is detached before the checkbox is set from checkedItems, so
					// restoring a recycled row's state does not fire onCheckedChanged and change
					// the map.
					holder.checkBox.setOnCheckedChangeListener(null);
					// Rows are recycled, so the checkbox state is taken from the map every time
					// and not from whatever the view last showed.
					if (checkedItems.get(item.fileKey) != null && checkedItems.get(item.fileKey)) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}
					// The checkbox tag carries the item's fileKey for onCheckedChanged.
					// holder.fileKey gets the same key, because findItemForHolder
					// matches on that.
					holder.checkBox.setTag(item.fileKey);
					// Recorded so a late icon load can tell whether this holder still shows the
					// same row.
					holder.position = position;
					holder.fileKey = item.fileKey;
					// A cached icon is decoded on the UI thread; otherwise the default icon is
					// drawn until the background load finishes.
					if (item.icon != null) {
						holder.iconView.setImageBitmap(BitmapFactory
								.decodeByteArray(item.icon, 0,
										item.icon.length));
					} else {
						holder.iconView.setImageBitmap(
								((BitmapDrawable) defaultIcon).getBitmap());
					}
					holder.nameView.setText(item.name);
					holder.installInfoView.setText(item.installStatus);
					holder.versionView.setText(item.versionName);
					holder.nameView.setTextColor(item.appType);
					holder.sizeDateView.setText(item.sizeAndDate);
					// Runs only for rows without a cached icon while loading is still enabled; the
					// holder passed to execute is the one bound at this moment.
					if (item.icon == null && !iconLoadDisabled) {
						// decode the stored icon off the UI thread
						new AsyncTask<ViewHolder, Void, byte[]>() {

							private ViewHolder holder;

							protected byte[] doInBackground(ViewHolder... arg0) {
								holder = arg0[0];
								byte[] ba = null;
								try {
									// On OutOfMemoryError, loading is switched off for all rows
									// and the activity finishes; ba then stays null.
									ba = com.fsck.k9.c.a.a_2.b(item.iconName.getBytes());
								} catch (OutOfMemoryError e) {
									iconLoadDisabled = true;
									activity.finish();
								}
								return ba;
							}
							protected void onPostExecute(byte[] ba) {
								super.onPostExecute(ba);
								// Example: a task started for position 3 whose holder has since
								// been rebound to position 15 skips the update, and item.icon
								// stays null so the next bind of position 3 tries again.
								if (holder.position == position) {
									try {
										holder.iconView.setImageBitmap(BitmapFactory
												.decodeByteArray(ba, 0,
														ba.length));
										// Cached only after the bitmap was shown, so the fast path
										// at the start of the icon block serves later binds.
										item.icon = ba;
									} catch (OutOfMemoryError e) {
										iconLoadDisabled = true;
										activity.finish();
									}
								}
							}
						}.execute(holder);
					}
					// Only toggleSelectAll sets this; the listener is still detached, so forcing
					// the box here leaves checkedItems to toggleSelectAll, which rebuilds it
					// itself.
					if (applyCheckState) {
						holder.checkBox.setChecked(allChecked);
					}
					// Attached last, so only user taps and the click handlers change checkedItems
					// from here on.
					holder.checkBox.setOnCheckedChangeListener(this);
				}
			} catch (Exception e) {

			}
			return v;
		}

		/**
		 * Keeps checkedItems holding exactly the checked keys and shows the delete button instead
		 * of refresh while anything is selected.
		 */
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// getView stored the row's fileKey in the checkbox tag, so the key follows the row
			// even after the view is recycled.
			final String fileKey = (String) buttonView.getTag();
			if (buttonView.isChecked()) {
				checkedItems.put(fileKey, true);
			} else {
				checkedItems.remove(fileKey);
			}
			// Example: checking the first row gives size 1, so delete shows and refresh hides;
			// unchecking it gives size 0 and swaps them back.
			if (checkedItems.size() > 0) {
				refreshButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				refreshButton.setVisibility(View.VISIBLE); 
				deleteButton.setVisibility(View.GONE);
			}
		}
	}

	// Flips between selecting every loaded item and selecting none, updating checkedItems directly
	// because rows off screen are never bound.
	protected void toggleSelectAll() {
		applyCheckState = true;
		allChecked = !allChecked;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			// The map is emptied first, then refilled with every item's key only when the new
			// state is all checked.
			if (checkedItems != null)
				checkedItems.clear();
			if (allChecked) {
				for (BackupItem item:items) {
					checkedItems.put(item.fileKey, true);
				}
			}
		}
		// Reset right away so later binds and clicks keep per-row states.
		applyCheckState = false;
	}

	// Per-row view cache. position guards late icon loads, and fileKey holds the bound item's
	// BackupItem.fileKey.
	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView sizeDateView;
		TextView versionView;
		TextView installInfoView;
		CheckBox checkBox;
		int position;
		String fileKey;
	}

	// Called from a loader's background thread with the values read from one index; the item is
	// built and added on the UI thread.
	private void addItem(final String iconName, final String name, final String status, 
			final String versionName, final int versionCode, final String packageName, 
			final int appType, final long sizeBytes, final long installDate, final String fileKey) {
		// Posting keeps every change to items on the UI thread, which also reads it; AsyncTask
		// posts its result to the same thread later, so the adds queued before it have run when
		// showResults sorts the list.
		activity.runOnUiThread(new Runnable() {

			public void run() {
				try {
					BackupItem item = new BackupItem();
					item.iconName = iconName;
					item.name = name;
					item.installStatus = status;
					item.versionName = versionName;
					item.versionCode = versionCode;
					item.packageName = packageName;
					item.appType = appType;
					// Example: a size that formatSize renders as "2 MB" and a date in March of
					// some year give "2 MB | 03-14-…" in MM-dd-yyyy order.
					item.sizeAndDate = AppUtils.formatSize(sizeBytes)
							+ " | " + DateFormat.format("MM-dd-yyyy", installDate);
					item.sizeBytes = sizeBytes;
					item.installDate = installDate;
					item.fileKey = fileKey;
					// If items is null after clearList, add throws and the catch drops the item.
					items.add(item);
				} catch (Exception e) {

				}
			}
		});
	}

	// Returns the item whose fileKey equals the long-pressed holder's fileKey, so each backed-up
	// version of a package resolves to its own item. Returns null on an empty list or no match.
	private BackupItem findItemForHolder() {
		try {
			if (this.items != null && !this.items.isEmpty()) {
				for (BackupItem item : this.items) {
					// longPressedHolder is non-null here because the long-click handlers call this
					// only after checking it.
					if (this.longPressedHolder.fileKey.contentEquals(item.fileKey)) {
						return item;
					}
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	// The adapter wraps the same list as items, so removing through it also drops the item from
	// items; the count label is then refreshed.
	protected void removeItem(BackupItem item) {
		if (item != null) {
			try {
				adapter.remove(item);
				adapter.notifyDataSetChanged();
				TextView statusView = (TextView) activity.findViewById(R.id.appsNum);
				statusView.setText(activity.getString(R.string.apps, adapter.getCount()));
			} catch (Exception e) {

			}
		}
	}

	// Lists backups in the local apps folder: pre-step on the UI thread, the folder scan in the
	// background, then sort and bind in showResults.
	class LocalLoader extends AsyncTask<Void, Integer, Void> {

		/**
		 * Its own dialog, hiding the controller's progressDialog field.
		 */
		ProgressDialog progressDialog;
		TextView statusView;

		protected Void doInBackground(Void... arg0) {
			return loadLocalApps(arg0);
		}
		protected void onPostExecute(Void result) {
			showResults(result);
		}
		protected void onProgressUpdate(Integer... progress) {
			onProgressText(progress);
		}
		/**
		 * Runs after the scan. An empty result leaves the list hidden and skips sorting and
		 * binding.
		 */
		@SuppressLint("StringFormatMatches")
		protected void showResults(Void result) {
			activity.runOnUiThread(new Runnable() {

				@SuppressLint("StringFormatMatches")
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
						if (items != null && !items.isEmpty()) {
							// "sort_by" picks one of the three comparators; an unknown value keeps
							// the order the items were added in.
							String sortBy = AppUtils.getDefaultPrefString(activity, 
									"sort_by", "name");
							if (sortBy.contentEquals("name")) {
								Collections.sort(items, 
										nameComparator);
							}
							if (sortBy.contentEquals("date")) {
								Collections.sort(items, 
										dateComparator);
							}
							if (sortBy.contentEquals("size")) {
								Collections.sort(items, 
										sizeComparator);
							}
							// A new adapter is bound to the list on every load, so any earlier
							// adapter is dropped.
							adapter = new AppListAdapter(activity, R.layout.app_row_archived, items); 
							if (listView != null) {
								if (adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
								}
								// A tap toggles the row's checkbox, and its listener then updates
								// checkedItems and the buttons.
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									public void onItemClick(AdapterView<?> arg0, View view,
											int position, long arg3) {
										applyCheckState = false;
										ViewHolder holder = (ViewHolder) view.getTag();
										if (holder != null) {
											if (holder.checkBox.isChecked()) {
												holder.checkBox.setChecked(false);
											} else
												holder.checkBox.setChecked(true);
										}
									}
								});           	
								// Returning true consumes the long press so it does not also count
								// as a tap.
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

									public boolean onItemLongClick(AdapterView<?> arg0,
											View view, int arg2, long arg3) {
										applyCheckState = false;
										longPressedHolder = (ViewHolder) view.getTag();
										if (longPressedHolder != null)
											showItemDialog(findItemForHolder());
										return true;
									}
								});
							}
							try {
								listView.setVisibility(View.VISIBLE);
							} catch (Exception e) {

							}
							// Overwrites the running progress count with the real number of items.
							appCount = items.size();
						}
						if (statusView != null)
							statusView
							.setText(activity.getString(R.string.apps, appCount));
						// Refreshes the free-space display for the local storage.
						AppUtils.updateLocalFreeSpace(activity);
					} catch (Exception e) {

					}
				}
			});	
		}
		/**
		 * AsyncTask calls this on the UI thread, so runOnUiThread runs the block at once and items
		 * is a new list before the background scan starts.
		 */
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {

				@SuppressLint("StringFormatMatches")
				public void run() {
					try {
						listView = (ListView) activity
								.findViewById(R.id.app_check_list);
						listView.setVisibility(View.GONE);
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.please_wait));
						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
								activity.getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						progressDialog.show();
						statusView = (TextView) activity.findViewById(
								R.id.appsNum);
						if (statusView != null)
							statusView.setText(activity.getString(R.string.apps, 0));
						appCount = 0;
						items = new ArrayList<BackupItem>();
					}
					catch (Exception e) {

					}
				}
			});
		}
		/**
		 * Two passes over appsDir: the first records every ".zip" name, the second reads each
		 * ".properties" index and adds an item when its archive exists or it is marked protected.
		 */
		protected Void loadLocalApps(Void... params) {
			
				try {
					// Raises the worker thread to normal priority; a failure here is ignored.
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				} catch (Exception e) {

				}
				try {
					localFiles = new ContentValues();
					ArrayList<String> installedPackages = new ArrayList<String>();
					String iconName, appName, pkgName, versionName;
					int versionCode, appType;
					long appSize, installDate;
					PackageManager pm = AppBackupListController.this.activity.getPackageManager();
					// Builds packageName + versionCode for each installed app, e.g.
					// "com.example.app12", so an index for exactly that version can be marked
					// installed.
					List<ApplicationInfo> packages = pm.getInstalledApplications(0);

					for (ApplicationInfo packageInfo : packages) {
						PackageInfo pkg = pm.getPackageInfo(packageInfo.packageName, 0);
						installedPackages.add(pkg.packageName + pkg.versionCode);
					}
					String installText = AppBackupListController.this.activity.getString(R.string.installed);
					//create file list
					java.io.File myDir = new java.io.File(appsDir);
					// Nothing is listed while external storage is unmounted or appsDir is not a
					// directory.
					if (AppUtils.isExternalStorageMounted()) {
						if (myDir != null && myDir.isDirectory()) {
							// Every archive name goes into localFiles first, so the second pass
							// can pair indexes with archives in any listing order.
							for (java.io.File f : myDir.listFiles()) {
								if (f.getName().endsWith(".zip")) {
									localFiles.put(f.getName(), "v");
								}
							}
							ContentValues xml;
							for (java.io.File path : myDir.listFiles()) {
								// Each index has its own try, so one unreadable or malformed index
								// skips only that file.
								try {
									if (path.getName().endsWith(".properties")) {
										xml = CloudAppBackup.readBackupIndex(path.getPath());
										iconName = xml.getAsString("appIcon");
										appName = xml.getAsString("appName");
										pkgName = xml.getAsString("appPackageName");
										versionName = xml.getAsString("appVersionName");
										versionCode = Integer.valueOf(xml.getAsString("appVersionCode"));
										appType = AppUtils.parseIntOrDefault(xml.getAsString("appType"), -1);
										// the archive has the index file's name with ".zip" instead of ".properties"
										java.io.File file = new java.io.File(path.getPath().substring(0,
												(path.getPath().length() - 11)) + ".zip");
										// The size is the archive's length on disk; File.length()
										// returns 0 when the archive is missing, as it can be for
										// a protected entry.
										appSize = file != null ? file.length() : Long.valueOf(xml.getAsString("appSize"));
										installDate = Long.valueOf(xml.getAsString("appInstallDate"));
										// Any nonzero "appProtected" marks the entry protected,
										// and then it is listed even without an archive.
										boolean protectedApp = AppUtils.parseIntOrDefault(xml.getAsString("appProtected"), 0) == 0 ? false : true;
										if (protectedApp) {
											localFiles.put(path.getName(), "v");
										} else {
											// An unprotected index whose archive was not seen in
											// the first pass is skipped and not listed.
											if (localFiles.containsKey(path.getName().substring(0,
													(path.getName().length() - 11)) + ".zip")) {
												localFiles.put(path.getName(), "v");
											} else
												continue;
										}
										// The version name becomes empty when it is null, when
										// AppUtils.containsAnyChar reports true, or when it is
										// longer than 25 characters; the row and the key both use
										// the result.
										if (versionName == null) {
											versionName = "";
										}
										else if (AppUtils.containsAnyChar(versionName)) {
											versionName = "";
										} else if (versionName.length() > 25) {
											versionName = "";
										}
										// Example: an index with package com.example.app and
										// version 12 shows the "installed" text only if
										// "com.example.app12" was collected above.
										String appInstallInfo;
										if (installedPackages != null && 
												installedPackages.contains(pkgName
														+ versionCode))
											appInstallInfo = installText;
										else
											appInstallInfo = "";
										// Example: com.example.app, 12 and 1.2 give
										// "com.example.app~12~1.2"; any "/" is then removed so the
										// key can serve as a file name.
										String itemKey = pkgName
												+ "~" + versionCode
												+ "~" + versionName;
										if (itemKey.contains("/")) {
											itemKey = itemKey.replaceAll("/", "");
										}
	
										// For local backups the key is prefixed with appsDir, so
										// the delete paths can add ".properties" or ".zip" and use
										// it as a file path directly.
										addItem(iconName, appName, appInstallInfo, versionName, 
												versionCode, pkgName, appType, appSize, installDate, 
												appsDir + java.io.File.separator + itemKey);
										if (xml != null) {
											xml.clear();
										}
										// Publishes no values; it only tells the UI thread to bump
										// the shown count.
										publishProgress();
									}
								} catch (Exception e) {
	
								}
							}
							if (installedPackages != null)
								installedPackages.clear();
						}
					}
				} catch (Exception e) {

				}
			
			return null;
		}
		/**
		 * Runs on the UI thread once per publishProgress; showResults later replaces the count
		 * with items.size().
		 */
		protected void onProgressText(Integer... arg0) {
			try {
				if (statusView != null)
					statusView.setText(activity.getString(R.string.apps, appCount++));
			} catch (Exception e) {

			}
		}
	}

	// Lists backups in the Dropbox apps folder, caching index files locally, then shows them and
	// the account's space.
	class DropboxLoader extends AsyncTask<Void, Integer, Void> {

		ProgressDialog progressDialog;
		TextView statusView;
		/**
		 * Read after the listing and passed to the space display; it stays null when the client is
		 * missing or the call fails.
		 */
		com.dropbox.core.e.j.h dropboxAccount;

		protected Void doInBackground(Void... arg0) {
			return loadDropboxApps(arg0);
		}
		protected void onPostExecute(Void result) {
			showResults(result);
		}
		protected void onProgressUpdate(Integer... progress) {
			onProgressText(progress);
		}
		protected void showResults(Void result) {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
						if (items != null && !items.isEmpty()) {
							String sortBy = AppUtils.getDefaultPrefString(activity, 
									"sort_by", "name");
							if (sortBy.contentEquals("name")) {
								Collections.sort(items, 
										nameComparator);
							}
							if (sortBy.contentEquals("date")) {
								Collections.sort(items, 
										dateComparator);
							}
							if (sortBy.contentEquals("size")) {
								Collections.sort(items, 
										sizeComparator);
							}
							adapter = new AppListAdapter(activity, R.layout.app_row_archived, items); 
							if (listView != null) {
								if (adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
								}
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									public void onItemClick(AdapterView<?> arg0, View view,
											int position, long arg3) {
										applyCheckState = false;
										ViewHolder holder = (ViewHolder) view.getTag();
										if (holder != null) {
											if (holder.checkBox.isChecked()) {
												holder.checkBox.setChecked(false);
											} else
												holder.checkBox.setChecked(true);
										}
									}
								});           	
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

									public boolean onItemLongClick(AdapterView<?> arg0,
											View view, int arg2, long arg3) {
										applyCheckState = false;
										longPressedHolder = (ViewHolder) view.getTag();
										if (longPressedHolder != null)
											showItemDialog(findItemForHolder());
										return true;
									}
								});
							}
							try {
								listView.setVisibility(View.VISIBLE);
							} catch (Exception e) {

							}
							appCount = items.size();
						}
						if (statusView != null)
							statusView
							.setText(activity.getString(R.string.apps, appCount));
						// Updates the Dropbox space display from the account fetched in the
						// background.
						AppUtils.updateDropboxSpace(activity, dropboxAccount);
					} catch (Exception e) {

					}
				}
			});	
		}
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					try {
						listView = (ListView) activity
								.findViewById(R.id.app_check_list);
						listView.setVisibility(View.GONE);
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.please_wait));
						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
								activity.getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						progressDialog.show();
						statusView = (TextView) activity.findViewById(
								R.id.appsNum);
						if (statusView != null)
							statusView.setText(activity.getString(R.string.apps, 0));
						appCount = 0;
						TextView locationView = (TextView) AppBackupListController.this.activity
								.findViewById(R.id.locationTextView);
						if (locationView != null)
							locationView.setText(AppBackupListController.this.activity.getString(R.string.dropbox));
						items = new ArrayList<BackupItem>();
					}
					catch (Exception e) {

					}
				}
			});
		}
		/**
		 * Runs only with a network. It rebuilds dropboxFiles, reuses or creates the Dropbox
		 * client, reads every paired index, and prunes the local index cache.
		 */
		protected Void loadDropboxApps(Void... params) {

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				if (AppUtils.isNetworkAvailable(AppBackupListController.this.activity)) {
					// Private folder where downloaded index files are cached between loads.
					final String appStore = activity.getDir("easybackupappstore",
							Context.MODE_PRIVATE).toString();

					java.io.File info;

					String appTempPropertiesPath = "";
					String iconName, appName, pkgName, versionName;
					int versionCode, appType;
					long appSize, installDate;
					PackageManager pm = AppBackupListController.this.activity.getPackageManager();
					List<ApplicationInfo> packages = pm.getInstalledApplications(0);
					ArrayList<String> installedPackages = new ArrayList<String>();
					for (ApplicationInfo packageInfo : packages) {
						PackageInfo pkg = pm.getPackageInfo(packageInfo.packageName, 0);
						installedPackages.add(pkg.packageName + pkg.versionCode);
					}
					// Cleared at every load so restore, delete and the cache prune see only this
					// listing.
					if (dropboxFiles != null)
						dropboxFiles.clear();
					else
						dropboxFiles = new ArrayList<String>();
					String installText = AppBackupListController.this.activity.getString(R.string.installed);
					// Example: "/Apps/Easy Android Backup/backups" becomes "/backups/apps/"; an
					// empty preference, or one equal to that prefix, becomes "/apps/".
					dropboxDir = AppUtils.getDefaultPrefString(activity, "dropboxdir", "").replaceFirst("/Apps/Easy Android Backup", "");
					if (dropboxDir.contentEquals("")) {
						dropboxDir = "/";
					}
					if (!dropboxDir.substring(dropboxDir.length() - 1).contentEquals("/"))
						dropboxDir += "/";
					dropboxDir += "apps/";
					// The client is kept between loads and recreated only after a failure set it
					// to null.
					if (dropboxClient == null) {
						dropboxClient = CloudAppBackup.createDropboxSession(activity);
					}
					if (dropboxClient != null) {
						try {
							//get dropbox file list
							u result = dropboxClient.a()
									.d(dropboxDir)
									.b(false)
									.a(Boolean.valueOf(false))
									.a();
							// With no result, no items are added and the cache is not pruned.
							if (result != null) {
								List<com.dropbox.core.e.f.y> entries = result.a();

								// Archives are recorded first so the second pass can pair each
								// index with its ".zip" whatever the order of entries.
								for (com.dropbox.core.e.f.y dbEntry : entries) {
									if (dbEntry.a().endsWith(".zip"))
										dropboxFiles.add(dbEntry.a());
								}

								ContentValues xml;
								for (com.dropbox.core.e.f.y dbFile : entries) {
									if (dbFile.a() != null && dbFile.a().endsWith(".properties")) {
										try {
											info = new java.io.File(appStore
													+ java.io.File.separator 
													+ dbFile.a());
											// A non-empty cached copy is read instead of
											// downloading the index again.
											if (info.length() > 0) {
												appTempPropertiesPath = info.getPath();
											} else {
												appTempPropertiesPath = appBackupHelper
														.downloadFromDropbox(dropboxClient, 
																info.getName(), info, dropboxDir);
											}
										} catch (Exception e) {
											// A failed download leaves the path null, so the
											// finally block skips that entry.
											appTempPropertiesPath = null;
										} finally {
											// Parsing happens in finally, so an exception here is
											// not caught per entry: it leaves the loop and reaches
											// the catch that resets the client.
											if (appTempPropertiesPath != null) {
												xml = CloudAppBackup.readBackupIndex(appTempPropertiesPath);
												iconName = xml.getAsString("appIcon");
												appName = xml.getAsString("appName");
												pkgName = xml.getAsString("appPackageName");
												versionName = xml.getAsString("appVersionName");
												versionCode = Integer.valueOf(xml.getAsString("appVersionCode"));
												appType = AppUtils.parseIntOrDefault(xml.getAsString("appType"), -1);
												appSize = Long.valueOf(xml.getAsString("appSize"));
												installDate = Long.valueOf(xml.getAsString("appInstallDate"));
												boolean protectedApp = AppUtils.parseIntOrDefault(xml.getAsString("appProtected"), 0) == 0 ? false : true;
												// Accepted indexes are added to dropboxFiles so the
												// cache prune keeps their cached copies.
												if (protectedApp) {
													dropboxFiles.add(dbFile.a());
												} else {
													if (dropboxFiles.contains(dbFile.a().substring(0,
															(dbFile.a().length() - 11)) + ".zip")) {
														dropboxFiles.add(dbFile.a());
													} else
														continue;
												}
												if (versionName == null) {
													versionName = "";
												}
												else if (AppUtils.containsAnyChar(versionName)) {
													versionName = "";
												} else if (versionName.length() > 25) {
													versionName = "";
												}
												String appInstallInfo;
												if (installedPackages != null && 
														installedPackages.contains(pkgName
																+ versionCode))
													appInstallInfo = installText;
												else
													appInstallInfo = "";
												String itemKey = pkgName
														+ "~" + versionCode
														+ "~" + versionName;
												if (itemKey.contains("/")) {
													itemKey = itemKey.replaceAll("/", "");
												}

												addItem(iconName, appName, appInstallInfo, versionName, 
														versionCode, pkgName, appType, appSize, installDate, 
														itemKey);
												if (xml != null) {
													xml.clear();
												}
												publishProgress();
											}
										}
									}
								}

								// The cache folder is shared by the Dropbox, OneDrive, Drive and
								// Box loaders; this prune deletes every cached file whose name is
								// not in this Dropbox listing.
								for (java.io.File f: activity.getDir("easybackupappstore",
										Context.MODE_PRIVATE).listFiles(new FilenameFilter() {
											public boolean accept(java.io.File arg0, String arg1) {
												return !dropboxFiles.contains(arg1);
											}
										})) {
									f.delete();
								}
							}
							
							if (installedPackages != null)
								installedPackages.clear();
						} catch (Exception e) {
							// Dropping the client makes the next load create a new session.
							dropboxClient = null;
						}
					}
					try {
						// With a null client this throws, the catch ignores it, and dropboxAccount
						// stays as it was.
						dropboxAccount = dropboxClient.b().b();
					} catch (Exception e) {
						
					}
				}
			} catch (Exception e) {

			}
			return null;
		}
		protected void onProgressText(Integer... arg0) {
			try {
				if (statusView != null)
					statusView.setText(activity.getString(R.string.apps, appCount++));
			} catch (Exception e) {

			}
		}
	}

	// In root mode every checked item is restored in one batch. Otherwise only the first checked
	// item in list order is started and its key is removed. AppState.restoreDone then tells
	// whether other checked keys remain.
	protected void performRestore() {
		backupLocation = AppUtils.getDefaultPrefString(activity, "backuplocation", "sdcard");
		if (isRoot) {
			if (items != null && !items.isEmpty()) {
				// The helper receives the selection; if its states come back empty nothing is
				// restored and restoreDone is cleared, and otherwise they replace checkedItems.
				appBackupHelper.setInstallStates(checkedItems);
				if (appBackupHelper.getInstallStates() != null) {
					if (appBackupHelper.getInstallStates().size() == 0) {
						AppState.restoreDone = false;
						return;
					} else
						checkedItems = appBackupHelper.getInstallStates();
				}
				ArrayList<BackupItem> app = new ArrayList<BackupItem>();
				for (BackupItem item:items) {
					// Items are collected in list order, so the batch follows the current sort.
					if (checkedItems.get(item.fileKey) != null) { 
						app.add(item);
					}
				}
				if (!app.isEmpty()) {
					if (backupLocation.contentEquals("sdcard")) {
						appBackupHelper.restoreAllFromSdcard(app);
					}
					if (backupLocation.contentEquals("dropbox")) {
						appBackupHelper.restoreAllFromDropbox(app, dropboxClient, 
								dropboxDir);
					}
					if (backupLocation.contentEquals("drive")) {
						appBackupHelper.restoreAllFromDrive(app, driveFiles, driveService);
					}
					if (backupLocation.contentEquals("onedrive")) {
						appBackupHelper.restoreAllFromOneDrive(app, oneDriveFiles, oneDriveClient);
					}
					if (backupLocation.contentEquals("boxbackup")) {
						appBackupHelper.restoreAllFromBox(app, boxFiles, boxClient);
					}
				}
			}
		} else {
			if (items != null && !items.isEmpty()) {
				for (final BackupItem item : items) {
					if (checkedItems.get(item.fileKey) != null) { 
						// The key is removed before the restore starts, so the next call moves on
						// to the next checked item in list order.
						checkedItems.remove(item.fileKey);
						if (checkedItems.isEmpty()) {
							AppState.restoreDone = false;
						} else {
							AppState.restoreDone = true;
						}
						if (backupLocation.contentEquals("sdcard")) {
							appBackupHelper.startSdcardRestore(item);
						}
						if (backupLocation.contentEquals("dropbox")) {
							appBackupHelper.restoreFromDropbox(item, dropboxClient, dropboxDir);
						}
						if (backupLocation.contentEquals("drive")) {
							// The cloud file id is found under key + ".zip" in the map filled by
							// the last load for that location.
							String fileId = driveFiles.getAsString(item.fileKey + ".zip");
							appBackupHelper.restoreFromDrive(item, driveService, fileId);
						}
						if (backupLocation.contentEquals("onedrive")) {
							String fileId = oneDriveFiles.getAsString(item.fileKey + ".zip");
							appBackupHelper.restoreFromOneDrive(item, oneDriveClient, fileId);
						}
						if (backupLocation.contentEquals("boxbackup")) {
							String fileId = boxFiles.getAsString(item.fileKey + ".zip");
							appBackupHelper.restoreFromBox(item, boxClient, fileId);
						}
						return;
					}
				}
			}
		}
	}

	// Orders by name, ignoring letter case.
	private Comparator<BackupItem> nameComparator = new Comparator<BackupItem>() { 
		public int compare(BackupItem obj1, BackupItem obj2) {
			return obj1.name.compareToIgnoreCase(obj2.name);
		}
	};

	private Comparator<BackupItem> dateComparator = new Comparator<BackupItem>() { 
		public int compare(BackupItem obj1, BackupItem obj2) {
			return String.valueOf(obj1.installDate)
					.compareTo(String.valueOf(obj2.installDate));
		}
	};

	private Comparator<BackupItem> sizeComparator = new Comparator<BackupItem>() { 
		public int compare(BackupItem obj1, BackupItem obj2) {
			return (int)(obj1.sizeBytes-obj2.sizeBytes);
		}
	};

	// Shows an install/delete menu for one item, titled with its name and, when its icon is
	// loaded, the icon.
	protected void showItemDialog(final BackupItem item) {
		try {
			final String[] itemList = new String[] {activity.getString(R.string.install), 
					activity.getString(R.string.delete)};

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			try {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// Example: a display 1080 px wide gives a 180×180 icon. An item whose icon has not
				// been loaded makes the decode throw, and the dialog is shown without one.
				int width = displaymetrics.widthPixels / 6;
				Bitmap bitmap = BitmapFactory.decodeByteArray(item.icon, 0, item.icon.length);
				builder.setIcon(new BitmapDrawable(null, Bitmap.createScaledBitmap(bitmap, width, width, true)));
			} catch (Exception e) {

			}
			builder.setTitle(item.name);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>
			(activity,
					R.layout.select_dialog_item_2, 
					R.id.selectdialogtext1,
					itemList) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Use super class to create the View
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView)v.findViewById(R.id.selectdialogtext1);

					if (tv != null) {
						try {
							// Rows on API levels below 11 get black text on white with the click
							// drawable; if styling throws, the catch applies the same look.
							if (android.os.Build.VERSION.SDK_INT < 11) {
								tv.setTextColor(Color.BLACK);
								tv.setBackgroundColor(Color.WHITE);
								if(Build.VERSION.SDK_INT>15) {
									tv.setBackground(activity.getResources()
											.getDrawable(R.drawable.conversation_list_click));
								}
								else {
									tv.setBackgroundDrawable(activity.getResources()
											.getDrawable(R.drawable.conversation_list_click));
								}
							}
						} catch (Exception e) {
							tv.setTextColor(Color.BLACK);
							tv.setBackgroundColor(Color.WHITE);
							if(Build.VERSION.SDK_INT>15) {
								tv.setBackground(activity.getResources()
										.getDrawable(R.drawable.conversation_list_click));
							}
							else {
								tv.setBackgroundDrawable(activity.getResources()
										.getDrawable(R.drawable.conversation_list_click));
							}
						}
					}
					return v;
				}                                                               
			};

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@SuppressLint("InlinedApi")
				@SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					// allChecked is set to true so toggleSelectAll flips it to false and clears
					// every check; marking only this item then makes performRestore act on it
					// alone.
					case 0:
						allChecked = true;
						toggleSelectAll();
						checkedItems.put(item.fileKey, true);
						performRestore();
						break;
					// Deletion goes through a yes/no confirmation first.
					case 1:
						confirmDelete(item);
						break;
					}
				}
			});
			builder.show();
		} catch (Exception e) {

		}
	}

	@SuppressLint({"InlinedApi", "StringFormatInvalid"})
	@SuppressWarnings("deprecation")
	private void confirmDelete(final BackupItem item) {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					activity);
			alertDialog.setMessage(activity.getString(R.string.ask_to_delete, item.name));  		
			alertDialog.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {   		
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
					try {
						backupLocation = AppUtils.getDefaultPrefString(activity, "backuplocation", "sdcard");
						if (backupLocation.contentEquals("sdcard")) {
							// Local keys are full paths without extension. If File.delete fails,
							// API 21+ tries again through a DocumentFile, API 19–20 through
							// MediaStoreFiles, and lower levels make no second attempt.
							if (!new java.io.File(item.fileKey + ".properties").delete()) {
								if(android.os.Build.VERSION.SDK_INT >= 21)
								{
									android.support.v4.provider.DocumentFile document = AppUtils.getDocumentFileFor(
											new java.io.File(item.fileKey + ".properties")
											.getPath()
											, activity);
									if (document != null)
										document.delete();
								}
								else if (android.os.Build.VERSION.SDK_INT >= 19) {
									try {
										new MediaStoreFiles(activity.getContentResolver()).deleteFile(new java.io.File(item.fileKey + ".properties"));
									} catch (Exception e1) {	
									}
								}
							}
							if (!new java.io.File(item.fileKey + ".zip").delete()) {
								if(android.os.Build.VERSION.SDK_INT >= 21)
								{
									android.support.v4.provider.DocumentFile document = AppUtils.getDocumentFileFor(
											new java.io.File(item.fileKey + ".zip")
											.getPath()
											, activity);
									if (document != null)
										document.delete();
								}
								else if (android.os.Build.VERSION.SDK_INT >= 19) {
									try {
										new MediaStoreFiles(activity.getContentResolver()).deleteFile(new java.io.File(item.fileKey + ".zip"));
									} catch (Exception e1) {	
									}
								}
							}
							// Vibration is on unless the "vibration_key" preference turns it off.
							if (AppUtils.getDefaultPrefBoolean(activity, "vibration_key", true)) {
								AppUtils.vibrate2(100, activity);
							}
							Toast.makeText(activity, activity.getString(R.string.delete_completed), 
									Toast.LENGTH_LONG).show();
						}
						if (backupLocation.contentEquals("dropbox")) {
							// Dropbox paths are built from dropboxDir plus the key, the same way
							// the load read them.
							String xmlFile = dropboxDir + item.fileKey + ".properties";
							String zipFile = dropboxDir + item.fileKey + ".zip";

							appBackupHelper.deleteBackupsFromDropbox(xmlFile, zipFile,
									dropboxClient, 1);
						}
						if (backupLocation.contentEquals("drive")) {
							String xmlKey = item.fileKey + ".properties";
							String zipKey = item.fileKey + ".zip";
							// Drive, OneDrive and Box need the ids saved by the last load; the
							// index and archive are both looked up by file name.
							String xmlFile = driveFiles.getAsString(xmlKey);
							String zipFile = driveFiles.getAsString(zipKey);
							appBackupHelper.deleteBackupsFromDrive(xmlFile, zipFile,
									driveService, 2);
						}
						if (backupLocation.contentEquals("onedrive")) {
							String xmlKey = item.fileKey + ".properties";
							String zipKey = item.fileKey + ".zip";
							String xmlFile = oneDriveFiles.getAsString(xmlKey);
							String zipFile = oneDriveFiles.getAsString(zipKey);
							appBackupHelper.deleteBackupsFromOneDrive(xmlFile, zipFile,
									oneDriveClient, 3);
						}
						if (backupLocation.contentEquals("boxbackup")) {
							String xmlKey = item.fileKey + ".properties";
							String zipKey = item.fileKey + ".zip";
							String xmlFile = boxFiles.getAsString(xmlKey);
							String zipFile = boxFiles.getAsString(zipKey);
							appBackupHelper.deleteBackupsFromBox(xmlFile, zipFile,
									boxClient, 4);
						}
						// The row is removed after the location's delete runs, whatever that
						// delete returned.
						removeItem(item);
					} catch (Exception e) {

					}
				}
			});  	
			alertDialog.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});  	
			alertDialog.show();   
		} catch (Exception e) {

		}
	}

	// With at least one row checked, asks once and then deletes every checked backup in a
	// DeleteTask.
	protected void confirmDeleteSelected() {
		try {
			if (checkedItems.size() != 0) { 
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						activity);
				alertDialog.setMessage(activity.getString(R.string.delete_backups_msg));  		
				alertDialog.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {   		
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						try {
							backupLocation = AppUtils.getDefaultPrefString(activity, "backuplocation", "sdcard");
							if (backupLocation.contentEquals("sdcard")) {
								// The number passed picks deleteChecked's branch: 0 sdcard, 1
								// Dropbox, 2 Drive, 3 OneDrive, 4 Box.
								new DeleteTask().execute(0);
							}
							if (backupLocation.contentEquals("dropbox")) {
								new DeleteTask().execute(1);
							}
							if (backupLocation.contentEquals("drive")) {
								new DeleteTask().execute(2);
							}
							if (backupLocation.contentEquals("onedrive")) {
								new DeleteTask().execute(3);
							}
							if (backupLocation.contentEquals("boxbackup")) {
								new DeleteTask().execute(4);
							}
						} catch (Exception e) {

						}
					}
				});  	
				alertDialog.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});  	
				alertDialog.show();
			} 
		} catch (Exception e) {

		}
	}

	// Deletes every checked backup in the background, then clears the selection and reloads the
	// list on the UI thread.
	class DeleteTask extends AsyncTask<Integer, Integer, Integer> {

		ProgressDialog progressDialog;
		/**
		 * Counts keys whose delete calls returned without throwing; shown in the final toast.
		 */
		int deleted;
		AppUtils helper = new AppUtils(activity);

		protected Integer doInBackground(Integer... type) {
			return deleteChecked(type);
		}
		protected void onPostExecute(Integer result) {
			showDeleteResult(result);
		}
		protected void showDeleteResult(Integer type) {
			activity.runOnUiThread(new Runnable() {

				@SuppressLint("StringFormatMatches")
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
					} catch (Exception e) {

					}
					if (AppUtils.getDefaultPrefBoolean(activity, "vibration_key", true)) {
						AppUtils.vibrate2(100, activity);
					}
					// The selection is cleared before the reload so no removed key stays selected;
					// the buttons go back to refresh.
					checkedItems.clear();
					loadBackupList();
					refreshButton.setVisibility(View.VISIBLE); 
					deleteButton.setVisibility(View.GONE);
					Toast.makeText(activity, activity.getString(R.string.total_deleted,
							"", deleted), Toast.LENGTH_LONG).show();
				}
			});	
		}		
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(activity.getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
							activity.getString(R.string.cancel), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					progressDialog.show();
				}
			});
			// Reset on every run, before the background work begins.
			deleted = 0;
		}
		/**
		 * Walks the keys of checkedItems. Local keys are full paths, Dropbox keys get dropboxDir
		 * in front, and the other stores turn each key into ids through their maps.
		 */
		protected Integer deleteChecked(Integer... type) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			Iterator<Map.Entry<String, Boolean>> entries = checkedItems.entrySet().iterator();
			// One try covers the whole switch, so the first failing call ends the loop and only
			// keys finished before it are counted.
			try {
				switch (type[0]) {
				case 0: // sdcard
					while (entries.hasNext()) {
						Map.Entry<String, Boolean> thisEntry = entries.next(); 
						String key = thisEntry.getKey();
						// The same two-step local delete as for a single item: File.delete first,
						// then a DocumentFile or MediaStoreFiles attempt depending on API level.
						if (!new java.io.File(key + ".properties").delete()) {
							if(android.os.Build.VERSION.SDK_INT >= 21)
							{
								android.support.v4.provider.DocumentFile document = AppUtils.getDocumentFileFor(
										new java.io.File(key + ".properties")
										.getPath()
										, activity);
								if (document != null)
									document.delete();
							}
							else if (android.os.Build.VERSION.SDK_INT >= 19) {
								try {
									new MediaStoreFiles(activity.getContentResolver()).deleteFile(new java.io.File(key + ".properties"));
								} catch (Exception e1) {	
								}
							}
						}
						if (!new java.io.File(key + ".zip").delete()) {
							if(android.os.Build.VERSION.SDK_INT >= 21)
							{
								android.support.v4.provider.DocumentFile document = AppUtils.getDocumentFileFor(
										new java.io.File(key + ".zip")
										.getPath()
										, activity);
								if (document != null)
									document.delete();
							}
							else if (android.os.Build.VERSION.SDK_INT >= 19) {
								try {
									new MediaStoreFiles(activity.getContentResolver()).deleteFile(new java.io.File(key + ".zip"));
								} catch (Exception e1) {	
								}
							}
						}
						deleted++;
					}
					break;
				case 1: // dropbox
					while (entries.hasNext()) {
						Map.Entry<String, Boolean> thisEntry = entries.next(); 
						String key = thisEntry.getKey();
						dropboxClient.a().a(dropboxDir + key + ".properties");
						dropboxClient.a().a(dropboxDir + key + ".zip");
						deleted++;
					}
					break;
				case 2: // drive
					while (entries.hasNext()) {
						Map.Entry<String, Boolean> thisEntry = entries.next(); 
						String key = thisEntry.getKey();
						String xmlKey = key + ".properties";
						String zipKey = key + ".zip";
						String xmlFile = driveFiles.getAsString(xmlKey);
						String zipFile = driveFiles.getAsString(zipKey);
						driveService.files().delete(xmlFile).execute();
						driveService.files().delete(zipFile).execute();
						deleted++;
					}
					break;
				case 3: // onedrive
					while (entries.hasNext()) {
						Map.Entry<String, Boolean> thisEntry = entries.next(); 
						String key = thisEntry.getKey();
						String xmlKey = key + ".properties";
						String zipKey = key + ".zip";
						String xmlFile = oneDriveFiles.getAsString(xmlKey);
						String zipFile = oneDriveFiles.getAsString(zipKey);
						oneDriveClient.a(xmlFile);
						oneDriveClient.a(zipFile);
						deleted++;
					}
					break;
				case 4: // box
					while (entries.hasNext()) {
						Map.Entry<String, Boolean> thisEntry = entries.next(); 
						String key = thisEntry.getKey();
						String xmlKey = key + ".properties";
						String zipKey = key + ".zip";
						String xmlFile = boxFiles.getAsString(xmlKey);
						String zipFile = boxFiles.getAsString(zipKey);
						new com.b.a.h(boxClient, xmlFile).a();
						new com.b.a.h(boxClient, zipFile).a();
						deleted++;
					}
					break;
				}
			} catch (Exception e) {
			}
			// Returns the branch number; showDeleteResult receives it but does not use it.
			return type[0];
		}
	}

	// Empties the list and selection before a reload.
	protected void clearList() {
		try {
			if (items != null) {
				items.clear();
				items = null;
			}
			if (adapter != null) {
				adapter.clear();
			}
			// Example: allChecked true, then the toggle makes it false, clears checkedItems, and
			// skips the loop over items, which is now null.
			allChecked = true;
			toggleSelectAll();
		} catch (Exception e) {

		}
	}

	// Starts a OneDrive load on the calling thread: shows the controller's progress dialog and
	// resets the views, then lists the folder once a client exists.
	private void loadOneDriveBackups() {
		progressDialog = new ProgressDialog(AppBackupListController.this.activity);
		progressDialog.setMessage(activity.getString(R.string.loading_backup_list)
				+ ". " + activity.getString(R.string.please_wait));
		progressDialog
				.setButton(DialogInterface.BUTTON_NEGATIVE,
						activity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		progressDialog.show();
		try {
			driveHelper = new GoogleDriveHelper();
			listView = (ListView) activity.findViewById(R.id.app_check_list);
			listView.setVisibility(View.GONE);
			TextView statusView = (TextView) activity.findViewById(R.id.appsNum);
			if (statusView != null)
				statusView.setText(activity.getString(R.string.apps, 0));
			appCount = 0;
			TextView locationView = (TextView) AppBackupListController.this.activity
					.findViewById(R.id.locationTextView);
			if (locationView != null)
				locationView.setText(activity.getString(R.string.onedrive));
			// A new list must exist before OneDriveLoader adds to it.
			items = new ArrayList<BackupItem>();
		} catch (Exception e) {

		}

		try {
			// Without a network, the dialog is dismissed and nothing is loaded.
			if (AppUtils.isNetworkAvailable(activity)) {
				final String appsFolderId = AppUtils.getDefaultPrefString(activity,
						"onedrive_folder_apps_id", null);
				// With no client yet, the folder is listed from the login callback; an existing
				// client lists it at once.
				if (oneDriveClient == null) {
					com.f.a.o authClient = new com.f.a.o(activity, "YOUR_ONEDRIVE_CLIENT_ID");
					authClient.a(Arrays.asList(AppState.ONEDRIVE_SCOPES),
							new com.f.a.q() {

								public void a(com.f.a.p error, Object userState) {
									Toast.makeText(activity,
											error.getMessage(), Toast.LENGTH_LONG)
											.show();
								}

								public void a(com.f.a.z status, com.f.a.s session,
										Object userState) {
									// Only on the callback whose status equals com.f.a.z.CONNECTED
									// is a client built and accessToken set from session.a(); the
									// quota request later appends that token.
									if (status == com.f.a.z.CONNECTED) {
										oneDriveClient = new com.f.a.r(session);
										accessToken = session.a();
										if (oneDriveClient != null) {
											if (appsFolderId != null) {
												// Without the "onedrive_folder_apps_id" preference
												// nothing is listed and OneDriveLoader is not
												// started.
												loadOneDriveFolder(appsFolderId);
											}
										}
									} else {
										Toast.makeText(
												activity,
												"Not Connected",
												Toast.LENGTH_LONG).show();
									}
								}
							});
				} else
					if (appsFolderId != null)
						loadOneDriveFolder(appsFolderId);
			} else
				if (progressDialog != null)
					progressDialog.dismiss();
		} catch (Exception e) {

		}
	}

	// Lists the OneDrive apps folder, splits the entries into archive and index maps, then starts
	// OneDriveLoader.
	private void loadOneDriveFolder(String appsFolderId) {
		// The request path is appsFolderId followed by "/files".
		oneDriveClient.b(appsFolderId + "/files", new com.f.a.y() {

			public void a(com.f.a.w response) {
				try {
					JSONArray dataArray = response.a().getJSONArray("data");
					oneDriveFiles = new ContentValues();
					oneDriveProperties = new HashMap<String, String>();

					// Each element of the "data" array is sorted by name: ".zip" entries go to
					// oneDriveFiles and ".properties" entries to oneDriveProperties, both as name
					// to "id".
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject item = (JSONObject) dataArray.get(i);
						if (item.optString("name").endsWith(".zip")) {
							oneDriveFiles.put(item.optString("name"), item.optString("id"));
						}
						if (item.optString("name").endsWith(".properties")) {
							oneDriveProperties.put(item.optString("name"), item.optString("id"));
						}
					}
				} catch (Exception e) {

				} finally {
					// The loader is started from finally, so the dialog is dismissed and results
					// are shown even when parsing stopped part way.
					new OneDriveLoader().execute();
				}
			}

			// A failed listing only shows a toast with the error message.
			public void a(com.f.a.x error, com.f.a.w response) {	
				Toast.makeText(activity, "Error reading folder: " + error.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	// Reads the OneDrive indexes gathered by loadOneDriveFolder, prunes the cache, and fetches
	// quota figures for the space display.
	class OneDriveLoader extends AsyncTask<Void, Integer, Void> {

		TextView statusView;
		String quotaText, availableText;
		float usedSpace;

		protected Void doInBackground(Void... arg0) {
			return loadOneDriveQuota(arg0);
		}
		protected void onPostExecute(Void result) {
			showResults(result);
		}
		protected void onProgressUpdate(Integer... progress) {
			onProgressText(progress);
		}
		protected void showResults(Void result) {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					try {
						// This is the controller's dialog, opened by loadOneDriveBackups.
						if (progressDialog != null)
							progressDialog.dismiss();
						if (items != null && !items.isEmpty()) {
							String sortBy = AppUtils.getDefaultPrefString(activity, 
									"sort_by", "name");
							if (sortBy.contentEquals("name")) {
								Collections.sort(items, 
										nameComparator);
							}
							if (sortBy.contentEquals("date")) {
								Collections.sort(items, 
										dateComparator);
							}
							if (sortBy.contentEquals("size")) {
								Collections.sort(items, 
										sizeComparator);
							}
							adapter = new AppListAdapter(activity, R.layout.app_row_archived, items); 
							if (listView != null) {
								if (adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
								}
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									public void onItemClick(AdapterView<?> arg0, View view,
											int position, long arg3) {
										applyCheckState = false;
										ViewHolder holder = (ViewHolder) view.getTag();
										if (holder != null) {
											if (holder.checkBox.isChecked()) {
												holder.checkBox.setChecked(false);
											} else
												holder.checkBox.setChecked(true);
										}
									}
								});           	
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

									public boolean onItemLongClick(AdapterView<?> arg0,
											View view, int arg2, long arg3) {
										applyCheckState = false;
										longPressedHolder = (ViewHolder) view.getTag();
										if (longPressedHolder != null)
											showItemDialog(findItemForHolder());
										return true;
									}
								});
							}
							try {
								listView.setVisibility(View.VISIBLE);
							} catch (Exception e) {

							}
							appCount = items.size();
						}
						if (statusView != null)
							statusView
							.setText(activity.getString(R.string.apps, appCount));
						// Passes the quota text, the available text and the used percentage
						// computed in the background.
						AppUtils.updateOneDriveSpace(activity, quotaText,
								availableText, usedSpace);
					} catch (Exception e) {

					}
				}
			});	
		}
		/**
		 * Only looks up the count label; loadOneDriveBackups already reset the rest of the UI.
		 */
		protected void onPreExecute() {
			statusView = (TextView) activity.findViewById(R.id.appsNum);
		}		
		/**
		 * Reads each OneDrive index that has a matching archive, adding items as in the other
		 * loaders, then requests quota figures using accessToken.
		 */
		protected Void loadOneDriveQuota(Void... params) {

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				if (AppUtils.isNetworkAvailable(activity)) {
					final String appStore = activity.getDir("easybackupappstore",
							Context.MODE_PRIVATE).toString();

					java.io.File info;

					String appTempPropertiesPath = "";
					String iconName, appName, pkgName, versionName;
					int versionCode, appType;
					long appSize, installDate;
					PackageManager pm = activity.getPackageManager();
					List<ApplicationInfo> packages = pm.getInstalledApplications(0);
					ArrayList<String> installedPackages = new ArrayList<String>();
					for (ApplicationInfo packageInfo : packages) {
						PackageInfo pkg = pm.getPackageInfo(packageInfo.packageName, 0);
						installedPackages.add(pkg.packageName + pkg.versionCode);
					}
					String installText = activity.getString(R.string.installed);
					try {
						Iterator<Map.Entry<String, String>> entries = oneDriveProperties
								.entrySet().iterator();
						while (entries.hasNext()) {
							try {
								Map.Entry<String, String> thisEntry = (Map.Entry<String, String>) entries
										.next();
								String key = thisEntry.getKey();
								String value = thisEntry.getValue();
								if (key != null
										&& key.endsWith(".properties")) {
									// Only indexes whose ".zip" appears in oneDriveFiles are
									// downloaded and read.
									if (oneDriveFiles.containsKey(key.substring(0,
											(key.length() - 11)) + ".zip")) {
										try {
											info = new java.io.File(appStore
													+ java.io.File.separator + key);

											// A non-empty cached copy is used instead of
											// downloading the index by its id.
											if (info.length() > 0) {
												appTempPropertiesPath = info.getPath();
											} else {
												appTempPropertiesPath = appBackupHelper.downloadFromOneDrive(
														oneDriveClient, value, info);
											}
										} catch (Exception e) {
											appTempPropertiesPath = null;
										} finally {
											if (appTempPropertiesPath != null) {
												ContentValues xml = CloudAppBackup
														.readBackupIndex(appTempPropertiesPath);
												iconName = xml.getAsString("appIcon");
												appName = xml.getAsString("appName");
												pkgName = xml.getAsString("appPackageName");
												versionName = xml.getAsString("appVersionName");
												versionCode = Integer.valueOf(xml.getAsString("appVersionCode"));
												appType = AppUtils.parseIntOrDefault(xml.getAsString("appType"), -1);
												appSize = Long.valueOf(xml.getAsString("appSize"));
												installDate = Long.valueOf(xml.getAsString("appInstallDate"));
												boolean protectedApp = AppUtils.parseIntOrDefault(xml.getAsString("appProtected"), 0) == 0 ? false : true;
												if (protectedApp) {
													// The index's name and id are added to
													// oneDriveFiles, so delete finds both ids and the
													// cache prune keeps this index.
													oneDriveFiles.put(key, value);
												} else {
													if (oneDriveFiles.containsKey(key.substring(0,
															(key.length() - 11)) + ".zip")) {
														oneDriveFiles.put(key, value);
													} else
														continue;
												}
												if (versionName == null) {
													versionName = "";
												}
												else if (AppUtils.containsAnyChar(versionName)) {
													versionName = "";
												} else if (versionName.length() > 25) {
													versionName = "";
												}
												String appInstallInfo;
												if (installedPackages != null && 
														installedPackages.contains(pkgName
																+ versionCode))
													appInstallInfo = installText;
												else
													appInstallInfo = "";
												String itemKey = pkgName
														+ "~" + versionCode
														+ "~" + versionName;
												if (itemKey.contains("/")) {
													itemKey = itemKey.replaceAll("/", "");
												}

												addItem(iconName, appName, appInstallInfo, versionName, 
														versionCode, pkgName, appType, appSize, installDate, 
														itemKey);
												if (xml != null) {
													xml.clear();
												}
												publishProgress();
											}
										}
									}
								}
							} catch (Exception e) {
							}
						}
						// Removes every cached file whose name is not a key of oneDriveFiles,
						// including cached indexes from other stores.
						for (java.io.File f: activity.getDir("easybackupappstore",
								Context.MODE_PRIVATE).listFiles(new FilenameFilter() {
									public boolean accept(java.io.File arg0, String arg1) {
										return !oneDriveFiles.containsKey(arg1);
									}
								})) {
							f.delete();
						}
					} catch (Exception e) {

					}
					// The quota request carries accessToken as a query parameter; without a token
					// it fails and the space figures stay unset.
					URL url = new URL("https://apis.live.net/v5.0/me/skydrive/quota?access_token=" + accessToken);
					HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
					// The connect timeout is 5000 ms.
					urlConnection.setConnectTimeout(5000);
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					InputStream is = urlConnection.getInputStream();
					StringBuilder total = new StringBuilder();
					BufferedReader r = new BufferedReader(new InputStreamReader(is));
					String line;
					try {
						while ((line = r.readLine()) != null) {
							total.append(line);
						}
					} catch (Exception e) {

					} finally {
						// Parsing runs in finally, so a read that fails part way still tries to
						// parse what was read; a parse or number error reaches the outer catch.
						JSONObject jsonObj;
						jsonObj = new JSONObject(total.toString());
						String quotaString = jsonObj.optString("quota");
						quotaText = quotaString;
						String availableString = jsonObj.optString("available");
						availableText = availableString;
						// Example: quota 1000 and available 250 give (1000 − 250) / 1000 × 100 =
						// 75.0 percent used.
						usedSpace = (float) (Long.valueOf(quotaString) - Long.valueOf(availableString))
								/ Long.valueOf(quotaString) * 100.0F;
					}
				}
			} catch (Exception e) {
				
			}
			return null;
		}
		protected void onProgressText(Integer... arg0) {
			try {
				if (statusView != null)
					statusView.setText(activity.getString(R.string.apps, appCount++));
			} catch (Exception e) {

			}
		}
	}

	// Lists backups in the Google Drive apps folder, caching index files locally, then shows them
	// and the storage quota.
	class DriveLoader extends AsyncTask<Void, Integer, Void> {

		ProgressDialog progressDialog;
		TextView statusView;
		About driveAbout;

		protected Void doInBackground(Void... arg0) {
			return loadDriveApps(arg0);
		}
		protected void onPostExecute(Void result) {
			showResults(result);
		}
		protected void onProgressUpdate(Integer... progress) {
			onProgressText(progress);
		}
		protected void showResults(Void result) {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
						if (items != null && !items.isEmpty()) {
							String sortBy = AppUtils.getDefaultPrefString(activity, 
									"sort_by", "name");
							if (sortBy.contentEquals("name")) {
								Collections.sort(items, 
										nameComparator);
							}
							if (sortBy.contentEquals("date")) {
								Collections.sort(items, 
										dateComparator);
							}
							if (sortBy.contentEquals("size")) {
								Collections.sort(items, 
										sizeComparator);
							}
							adapter = new AppListAdapter(activity, R.layout.app_row_archived, items); 
							if (listView != null) {
								if (adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
								}
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									public void onItemClick(AdapterView<?> arg0, View view,
											int position, long arg3) {
										applyCheckState = false;
										ViewHolder holder = (ViewHolder) view.getTag();
										if (holder != null) {
											if (holder.checkBox.isChecked()) {
												holder.checkBox.setChecked(false);
											} else
												holder.checkBox.setChecked(true);
										}
									}
								});           	
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

									public boolean onItemLongClick(AdapterView<?> arg0,
											View view, int arg2, long arg3) {
										applyCheckState = false;
										longPressedHolder = (ViewHolder) view.getTag();
										if (longPressedHolder != null)
											showItemDialog(findItemForHolder());
										return true;
									}
								});
							}
							try {
								listView.setVisibility(View.VISIBLE);
							} catch (Exception e) {

							}
							appCount = items.size();
						}
						if (statusView != null)
							statusView
							.setText(activity.getString(R.string.apps, appCount));
						AppUtils.updateDriveSpace(activity, driveAbout);
					} catch (Exception e) {

					}
				}
			});	
		}
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					try {
						// A new helper is made for every load; the background step uses it to
						// build the Drive service and list files.
						driveHelper = new GoogleDriveHelper();
						listView = (ListView) activity
								.findViewById(R.id.app_check_list);
						listView.setVisibility(View.GONE);
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.please_wait));
						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
								activity.getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						progressDialog.show();
						statusView = (TextView) activity.findViewById(
								R.id.appsNum);
						if (statusView != null)
							statusView.setText(activity.getString(R.string.apps, 0));
						appCount = 0;
						TextView locationView = (TextView) AppBackupListController.this.activity
								.findViewById(R.id.locationTextView);
						if (locationView != null)
							locationView.setText(activity.getString(R.string.google_drive));
						items = new ArrayList<BackupItem>();
					}
					catch (Exception e) {

					}
				}
			});
		}
		/**
		 * Runs only with a network and the "drive_connected" preference set. Archives go into
		 * driveFiles first, then each index with a matching archive is read from cache or
		 * downloaded by id.
		 */
		protected Void loadDriveApps(Void... params) {

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				if (AppUtils.isNetworkAvailable(AppBackupListController.this.activity)
						&& AppUtils.getDefaultPrefBoolean(AppBackupListController.this.activity,
								"drive_connected", false)) {
					final String appStore = activity.getDir("easybackupappstore",
							Context.MODE_PRIVATE).toString();

					java.io.File info;

					String appTempPropertiesPath = "";
					String iconName, appName, pkgName, versionName;
					int versionCode, appType;
					long appSize, installDate;
					PackageManager pm = AppBackupListController.this.activity.getPackageManager();
					List<ApplicationInfo> packages = pm.getInstalledApplications(0);
					ArrayList<String> installedPackages = new ArrayList<String>();
					for (ApplicationInfo packageInfo : packages) {
						PackageInfo pkg = pm.getPackageInfo(packageInfo.packageName, 0);
						installedPackages.add(pkg.packageName + pkg.versionCode);
					}
					// Cleared at every load so restore and delete use only this listing's ids.
					if (driveFiles != null)
						driveFiles.clear();
					else
						driveFiles = new ContentValues();
					String installText = AppBackupListController.this.activity.getString(R.string.installed);
					// The account name comes from the "drivecred" preferences and defaults to
					// empty.
					String accountName = AppUtils.getPrefStringOrDefault(AppBackupListController.this.activity,
							"drivecred", "username", "");
					driveService = driveHelper.createDrive(
							driveHelper.getCredential(AppBackupListController.this.activity, accountName));
					driveFolderId = AppUtils.getDefaultPrefString(AppBackupListController.this.activity, 
							"drive_folder_id_apps", null);
					if (driveFolderId != null) {
						// Example: folder id F1 gives "'F1' in parents and (mimeType=… or
						// mimeType=…) and trashed=false", limiting the listing to the two backup
						// types outside the trash.
						final String q = "'" + driveFolderId + "' in parents"
								+ " and (mimeType='application/x-properties' or mimeType='application/x-gzip') and trashed=false";
						driveFileList = driveHelper.listFiles(driveService, q);
					}
					try {	
						if (driveFolderId != null && driveFileList != null) {
							for (File f : driveFileList) {
								if (f.getName().endsWith(".zip")) {
									driveFiles.put(f.getName(), f.getId());
								}
							}
							ContentValues xml;
							for (File f : driveFileList) {
								if (f.getName() != null && f.getName().endsWith(".properties")) {
									// The archive name is the index name with ".properties"
									// replaced by ".zip"; indexes without that archive are not
									// downloaded.
									String zipFileName = f.getName().substring(0,
											(f.getName().length() - 11)) + ".zip";
									if (driveFiles.containsKey(zipFileName)) {
										try {
											info = new java.io.File(appStore + java.io.File.separator + f.getName());
											if (info.length() > 0) {
												appTempPropertiesPath = info.getPath();
											} else {
												appTempPropertiesPath = appBackupHelper.downloadFromDrive(
														driveService, f.getId(), info);
											}
										} catch (Exception e) {
											appTempPropertiesPath = null;
										} finally {
											if (appTempPropertiesPath != null) {
												xml = CloudAppBackup
														.readBackupIndex(appTempPropertiesPath);
												iconName = xml.getAsString("appIcon");
												appName = xml.getAsString("appName");
												pkgName = xml.getAsString("appPackageName");
												versionName = xml.getAsString("appVersionName");
												versionCode = Integer.valueOf(xml.getAsString("appVersionCode"));
												appType = AppUtils.parseIntOrDefault(xml.getAsString("appType"), -1);
												appSize = Long.valueOf(xml.getAsString("appSize"));
												installDate = Long.valueOf(xml.getAsString("appInstallDate"));
												boolean protectedApp = AppUtils.parseIntOrDefault(xml.getAsString("appProtected"), 0) == 0 ? false : true;
												if (protectedApp) {
													// The index's name and id are recorded so delete can
													// find it and the cache prune keeps its copy.
													driveFiles.put(f.getName(), f.getId());
												} else {
													if (driveFiles.containsKey(f.getName().substring(0,
															(f.getName().length() - 11)) + ".zip")) {
														driveFiles.put(f.getName(), f.getId());
													} else
														continue;
												}
												if (versionName == null) {
													versionName = "";
												}
												else if (AppUtils.containsAnyChar(versionName)) {
													versionName = "";
												} else if (versionName.length() > 25) {
													versionName = "";
												}
												String appInstallInfo;
												if (installedPackages != null && 
														installedPackages.contains(pkgName
																+ versionCode))
													appInstallInfo = installText;
												else
													appInstallInfo = "";
												String itemKey = pkgName
														+ "~" + versionCode
														+ "~" + versionName;
												if (itemKey.contains("/")) {
													itemKey = itemKey.replaceAll("/", "");
												}

												addItem(iconName, appName, appInstallInfo, versionName, 
														versionCode, pkgName, appType, appSize, installDate, 
														itemKey);
												if (xml != null) {
													xml.clear();
												}
												publishProgress();
											}
										}
									}
								}
							}
						}
						// Deletes every cached file whose name is not a key of driveFiles.
						for (java.io.File f: activity.getDir("easybackupappstore",
								Context.MODE_PRIVATE).listFiles(new FilenameFilter() {
									public boolean accept(java.io.File arg0, String arg1) {
										return !driveFiles.containsKey(arg1);
									}
								})) {
							f.delete();
						}
					} catch (Exception e) {

					}
					try {
						// Only the storage quota fields are requested; a failure leaves driveAbout
						// null for the space display.
						driveAbout = driveService.about().get()
								.setFields("storageQuota").execute();
					} catch (Exception e) {
						
					}
				}
			} catch (Exception e) {
				
			}
			return null;
		}
		protected void onProgressText(Integer... arg0) {
			try {
				if (statusView != null)
					statusView.setText(activity.getString(R.string.apps, appCount++));
			} catch (Exception e) {

			}
		}
	}

	// Lists backups in the Box apps folder, caching index files locally, then shows them and the
	// account details.
	class BoxLoader extends AsyncTask<Void, Integer, Void> {

		ProgressDialog progressDialog;
		TextView statusView;
		com.b.a.s.a_2 boxAccount;

		protected Void doInBackground(Void... arg0) {
			return loadBoxApps(arg0);
		}
		protected void onPostExecute(Void result) {
			showResults(result);
		}
		protected void onProgressUpdate(Integer... progress) {
			onProgressText(progress);
		}
		protected void showResults(Void result) {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
						if (items != null && !items.isEmpty()) {
							String sortBy = AppUtils.getDefaultPrefString(activity, 
									"sort_by", "name");
							if (sortBy.contentEquals("name")) {
								Collections.sort(items, 
										nameComparator);
							}
							if (sortBy.contentEquals("date")) {
								Collections.sort(items, 
										dateComparator);
							}
							if (sortBy.contentEquals("size")) {
								Collections.sort(items, 
										sizeComparator);
							}
							adapter = new AppListAdapter(activity, R.layout.app_row_archived, items); 
							if (listView != null) {
								if (adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
								}
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									public void onItemClick(AdapterView<?> arg0, View view,
											int position, long arg3) {
										applyCheckState = false;
										ViewHolder holder = (ViewHolder) view.getTag();
										if (holder != null) {
											if (holder.checkBox.isChecked()) {
												holder.checkBox.setChecked(false);
											} else
												holder.checkBox.setChecked(true);
										}
									}
								});           	
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

									public boolean onItemLongClick(AdapterView<?> arg0,
											View view, int arg2, long arg3) {
										applyCheckState = false;
										longPressedHolder = (ViewHolder) view.getTag();
										if (longPressedHolder != null)
											showItemDialog(findItemForHolder());
										return true;
									}
								});
							}
							try {
								listView.setVisibility(View.VISIBLE);
							} catch (Exception e) {

							}
							appCount = items.size();
						}
						if (statusView != null)
							statusView
							.setText(activity.getString(R.string.apps, appCount));
						AppUtils.updateBoxSpace(activity, boxAccount);
					} catch (Exception e) {

					}
				}
			});	
		}
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					try {
						listView = (ListView) activity
								.findViewById(R.id.app_check_list);
						listView.setVisibility(View.GONE);
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.please_wait));
						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
								activity.getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						progressDialog.show();
						statusView = (TextView) activity.findViewById(
								R.id.appsNum);
						if (statusView != null)
							statusView.setText(activity.getString(R.string.apps, 0));
						appCount = 0;
						TextView locationView = (TextView) AppBackupListController.this.activity
								.findViewById(R.id.locationTextView);
						if (locationView != null)
							locationView.setText(activity.getString(R.string.box));
						items = new ArrayList<BackupItem>();
					}
					catch (Exception e) {

					}
				}
			});
		}
		/**
		 * Runs only with a network. It creates a Box client, walks the folder twice (first to
		 * record entries, then to read each index), and prunes the cache.
		 */
		protected Void loadBoxApps(Void... params) {

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				if (AppUtils.isNetworkAvailable(AppBackupListController.this.activity)) {
					final String appStore = activity.getDir("easybackupappstore",
							Context.MODE_PRIVATE).toString();

					java.io.File info;

					String appTempPropertiesPath = "";
					String iconName, appName, pkgName, versionName;
					int versionCode, appType;
					long appSize, installDate;
					PackageManager pm = AppBackupListController.this.activity.getPackageManager();
					List<ApplicationInfo> packages = pm.getInstalledApplications(0);
					ArrayList<String> installedPackages = new ArrayList<String>();
					for (ApplicationInfo packageInfo : packages) {
						PackageInfo pkg = pm.getPackageInfo(packageInfo.packageName, 0);
						installedPackages.add(pkg.packageName + pkg.versionCode);
					}
					if (boxFiles != null)
						boxFiles.clear();
					else
						boxFiles = new ContentValues();
					String installText = AppBackupListController.this.activity.getString(R.string.installed);
					// Unlike the Dropbox client, the Box client is created again on every load.
					boxClient = CloudAppBackup.createBoxClient(activity);

					// The folder comes from the "box_folder_id_apps" preference.
					String folder_id = AppUtils.getDefaultPrefString(activity,
							"box_folder_id_apps", null);
					com.b.a.i folder =
							new com.b.a.i(boxClient, folder_id);

					if (boxClient != null) {
						try {
							final ArrayList<String> boxEntries = new ArrayList<String>();

							// Entries that are instances of com.b.a.i.a_2 are skipped; for the
							// others the a() value goes into boxEntries and maps to the c() value
							// in boxFiles, which delete and restore read later.
							for (com.b.a.j.a_2 boxList : folder) {
								try {
									if (!(boxList instanceof com.b.a.i.a_2)) {
										boxEntries.add(boxList.a());
										boxFiles.put(boxList.a(), boxList.c());		
									}
								} catch (Exception e) {

								}
							}

							ContentValues xml;
							// The folder is walked again; an entry whose a() value ends in
							// ".properties" is read from cache or downloaded using its c() value.
							for (com.b.a.j.a_2 mDownloadEntry : folder) {
								if (mDownloadEntry.a() != null && mDownloadEntry.a().endsWith(".properties")) {
									try {
										info = new java.io.File(appStore + java.io.File.separator + mDownloadEntry.a());
										if (info.length() > 0) {
											appTempPropertiesPath = info.getPath();
										} else {
											appTempPropertiesPath = appBackupHelper.downloadFromBox(
													boxClient, mDownloadEntry.c(), info);
										}
									} catch (Exception e) {
										appTempPropertiesPath = null;
									} finally {
										if (appTempPropertiesPath != null) {
											xml = CloudAppBackup
													.readBackupIndex(appTempPropertiesPath);
											iconName = xml.getAsString("appIcon");
											appName = xml.getAsString("appName");
											pkgName = xml.getAsString("appPackageName");
											versionName = xml.getAsString("appVersionName");
											versionCode = Integer.valueOf(xml.getAsString("appVersionCode"));
											appType = AppUtils.parseIntOrDefault(xml.getAsString("appType"), -1);
											appSize = Long.valueOf(xml.getAsString("appSize"));
											installDate = Long.valueOf(xml.getAsString("appInstallDate"));
											boolean protectedApp = AppUtils.parseIntOrDefault(xml.getAsString("appProtected"), 0) == 0 ? false : true;
											if (protectedApp) {
												// An accepted index name is added to boxEntries so
												// the cache prune keeps its copy.
												boxEntries.add(mDownloadEntry.a());
											} else {
												// An unprotected index is kept only when the same
												// name with ".zip" was recorded in the first walk.
												if (boxEntries.contains(mDownloadEntry.a().substring(0,
														(mDownloadEntry.a().length() - 11)) + ".zip")) {
													boxEntries.add(mDownloadEntry.a());
												} else
													continue;
											}
											if (versionName == null) {
												versionName = "";
											}
											else if (AppUtils.containsAnyChar(versionName)) {
												versionName = "";
											} else if (versionName.length() > 25) {
												versionName = "";
											}
											String appInstallInfo;
											if (installedPackages != null && 
													installedPackages.contains(pkgName
															+ versionCode))
												appInstallInfo = installText;
											else
												appInstallInfo = "";
											String itemKey = pkgName
													+ "~" + versionCode
													+ "~" + versionName;
											if (itemKey.contains("/")) {
												itemKey = itemKey.replaceAll("/", "");
											}

											addItem(iconName, appName, appInstallInfo, versionName, 
													versionCode, pkgName, appType, appSize, installDate, 
													itemKey);
											if (xml != null) {
												xml.clear();
											}
											publishProgress();
										}
									}
								}
							}

							// Deletes every cached file whose name is not in boxEntries.
							for (java.io.File f: activity.getDir("easybackupappstore",
									Context.MODE_PRIVATE).listFiles(new FilenameFilter() {
										public boolean accept(java.io.File arg0, String arg1) {
											return !boxEntries.contains(arg1);
										}
									})) {
								f.delete();
							}

							if (installedPackages != null)
								installedPackages.clear();
						} catch (Exception e) {	
							// A failed walk drops the client; the next load creates a new one
							// anyway.
							boxClient = null;
						}
					}
					// Runs even after a failed walk; an exception here reaches the outer catch and
					// boxAccount keeps its value.
					boxAccount = com.b.a.s.a(boxClient).a();
				}
			} catch (Exception e) {
				
			}
			return null;
		}
		protected void onProgressText(Integer... arg0) {
			try {
				if (statusView != null)
					statusView.setText(activity.getString(R.string.apps, appCount++));
			} catch (Exception e) {

			}
		}
	}
}
