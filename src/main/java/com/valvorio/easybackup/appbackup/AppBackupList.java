/*
 * Shows installed apps with a backup-status icon for whichever location the "backuplocation"
 * preference names: a local export folder, Dropbox, Google Drive, OneDrive or Box. loadApps starts
 * one loader. The loader collects backup file names (or, for local storage, checks files under
 * appsDir), walks the installed packages and marks a package as backed up when
 * package~versionCode~version.properties exists, plus the .zip for APK-sourced apps. It queues the
 * entries into appList on the UI thread, then sorts them, binds an AppAdapter and wires row taps.
 * Ticks live in the static checkedPackages map keyed by APK path, which backupSelected serialises
 * before opening BackupAppActivity.
 */
package com.valvorio.easybackup.appbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.i;
import com.b.a.j;
import com.f.a.o;
import com.f.a.p;
import com.f.a.q;
import com.f.a.r;
import com.f.a.s;
import com.f.a.w;
import com.f.a.x;
import com.f.a.y;
import com.f.a.z;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.GoogleDriveHelper;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.backuprestore.BackupAppActivity;
import com.valvorio.easybackup.FolderFileList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the Activity passed in and drives that activity's views (app_check_list, appsNum,
 * locationTextView) and dialogs. The Activity owns every view this class touches, so each UI
 * change goes through it.
 */
@SuppressLint("StringFormatMatches")
public class AppBackupList
{	
	/**
	 * Static, so it outlives this instance. It is set when an OutOfMemoryError hits while scaling
	 * an icon, and from then on getView stops starting icon loads in this process.
	 */
	private static boolean lowMemory;
	/**
	 * Tag of the row last long-pressed. findOwnApp matches its packageName against appList to find
	 * the entry for the action dialog.
	 */
	private ViewHolder selectedHolder;
	private ListView listView;
	/**
	 * Count shown in the appsNum view. It is reset to 0 in each loader's setup, bumped once per
	 * publishProgress, and overwritten with the exact list size when loading ends.
	 */
	private int appCount;
	private PackageManager packageManager;
	private Activity activity;
	/**
	 * A null value means the list must be rebuilt. The SdCard, Dropbox and Box loaders only scan
	 * when it is null, so a reload with a non-null list just rebinds it. The Drive and OneDrive
	 * loaders always replace it. resetAppList and a cancelled SdCard load set it back to null.
	 */
	private ArrayList<AppEntry> appList;
	private AppAdapter adapter;
	private AppEntry selectedApp;
	/**
	 * Only ever set to true, by findOneDriveAppsFolder when a folder named "apps" is listed, so it
	 * stays true for the rest of this instance.
	 */
	private boolean appsFolderFound;
	private ProgressDialog connectDialog;
	/**
	 * Taken from the session once sign-in reports CONNECTED. OneDriveLoadTask appends it to the
	 * quota request.
	 */
	private String oneDriveAccessToken;
	private ProgressDialog progressDialog;
	/**
	 * Select-all state flipped by toggleSelectAll. getView copies it onto visible checkboxes while
	 * applyCheckState is true.
	 */
	private boolean allSelected;
	/**
	 * When true, getView forces each bound checkbox to allSelected. Row clicks and long clicks set
	 * it false so that single ticks are not overridden on the next bind.
	 */
	private boolean applyCheckState;
	/**
	 * Becomes true on the first long press. After that, pressing Back on the root dialogs no
	 * longer triggers loadApps.
	 */
	private boolean longPressed;
	/**
	 * Export folder plus "/apps". The SdCard loader looks here for the .properties and .zip backup
	 * files.
	 */
	private String appsDir;
	/**
	 * Loader started by loadApps. The cancel buttons cancel it only while its status is RUNNING.
	 * The OneDrive path never assigns it.
	 */
	private AsyncTask<Void, Integer, Void> currentTask;
	/**
	 * Set by any cancel button. The shown code does not reset it.
	 */
	private boolean cancelRequested;
	/**
	 * Built once from the saved account name on the first Drive load, then reused.
	 */
	private Drive driveService;
	private GoogleDriveHelper driveHelper;
	/**
	 * Holds the result of the latest Drive query. It is cleared between the folder lookups and the
	 * final file listing.
	 */
	private List<File> driveFileList;
	private AlertDialog folderDialog;
	private com.b.a.b boxClient;
	private r oneDriveClient;
	private o oneDriveAuth;
	private String backupLocation;
	/**
	 * Package names already handled during the current local scan, used to skip duplicates. It is
	 * cleared before and after each scan.
	 */
	private ArrayList<String> sdProcessedPackages;
	/**
	 * File names found in the Drive apps folder. After the list is shown they are saved under
	 * "all_drive_apps" and then cleared.
	 */
	private ArrayList<String> driveFiles;
	/**
	 * Entry names listed from dropboxDir. After display they are saved under "all_dropbox_apps"
	 * and cleared.
	 */
	private ArrayList<String> dropboxFiles;
	private com.dropbox.core.e.a_2 dropboxClient;
	/**
	 * File names listed in the OneDrive apps folder. It is filled by listOneDriveAppFiles before
	 * OneDriveLoadTask runs, saved under "all_onedrive_apps", and cleared once the task has shown
	 * the list.
	 */
	private ArrayList<String> oneDriveFiles;
	/**
	 * Names of the non-folder items in the Box apps folder, saved under "all_box_apps" after
	 * display and then cleared.
	 */
	private ArrayList<String> boxFiles;
   	/**
   	 * Static selection map keyed by an entry's filePath (APK path). Only checked entries are
   	 * present, because unchecking removes the key. It is shared by the adapter, toggleSelectAll,
   	 * backupSelected, the action dialog and removeUninstalledApp.
   	 */
   	private static HashMap<String, Boolean> checkedPackages;
   	/**
   	 * Id of the "apps" folder on Drive, cached in the "drive_folder_id_apps" preference so later
   	 * loads skip the folder lookup.
   	 */
   	private String driveAppsFolderId;
   	/**
   	 * Dropbox folder that is listed for backups, always ending in "apps/" once DropboxLoadTask has
   	 * normalised it.
   	 */
   	private String dropboxDir;
   	
	
	AppBackupList(Activity activity)
	{
		this.activity = activity;
		// The static map is replaced on every construction, so ticks from an earlier instance do
		// not carry over.
		checkedPackages = new HashMap<String, Boolean>();
		this.packageManager = this.activity.getPackageManager();

		// May open the export-folder dialog straight away when no "exportdir" preference is stored
		// yet.
		initExportDir();
	}
	

	/**
	 * Entry point for showing the list. It honours a pending refresh, runs the root and tool
	 * checks, then starts the loader for the saved location. A location value other than the five
	 * known ones starts nothing.
	 */
	protected void loadApps()
	{
		if (AppState.refreshRequired){
          
			// The flag is consumed here, so one refresh request causes exactly one rebuild.
			AppState.refreshRequired = false;

			// resetAppList nulls appList, which is what makes the null-guarded loaders scan again.
			resetAppList();
          	// resetAppList ends in toggleSelectAll, which sets applyCheckState to true. Turning it
          	// off here stops the rebuilt rows from being forced to the select-all state.
          	applyCheckState = false;
		}
		

		// Runs before every load, not only the first, because its second half decides each time
		// whether to show the move-to-internal or non-root dialog.
		checkRootSetup();
		
		backupLocation = AppUtils.getDefaultPrefString(activity, "backuplocation", "sdcard");
		
		if (backupLocation.contentEquals("sdcard"))
			currentTask = new SdCardLoadTask().execute();
		
		if (backupLocation.contentEquals("dropbox"))
			currentTask = new DropboxLoadTask().execute();
		
		if (backupLocation.contentEquals("drive"))
			currentTask = new DriveLoadTask().execute();
		
		// OneDrive is not driven through currentTask. Its task starts only after sign-in and
		// file-listing callbacks return.
		if (backupLocation.contentEquals("onedrive"))
			loadOneDriveApps();
		
		if (backupLocation.contentEquals("boxbackup"))
			currentTask = new BoxLoadTask().execute();

		AppUtils.clearCacheAsync(activity);

	}
	
	protected void initExportDir()
	{		
		// With no stored export folder the fallback below is used and the user is asked to pick
		// one.
		appsDir = AppUtils.getDefaultPrefString(activity, "exportdir", null);
             		
		if (appsDir == null)
		{
			// Example: if getBackupDirectory returns "/sdcard/Backups", appsDir becomes
			// "/sdcard/Backups/apps". showFolderDialog(null) then pre-fills the external storage
			// root plus "/Backups".
			appsDir = AppUtils.getBackupDirectory(activity) + java.io.File.separator + "apps";
			showFolderDialog(null);
		}
		else
			appsDir += java.io.File.separator + "apps";
	}

	
	/**
	 * Collects every ticked entry as one "||"-joined string, saves the list under "apps_to_backup"
	 * and opens BackupAppActivity. With nothing ticked it only shows a toast. Any exception, for
	 * example a null appList, makes it do nothing.
	 */
	protected void backupSelected()
	{
		try
		{
			boolean anyChecked = false;
			
			// Stops at the first true value. Because unchecking removes keys, a non-empty map
			// normally means at least one tick.
			for (Map.Entry<String, Boolean> entry : checkedPackages.entrySet())
			{				
				if (entry.getValue())
				{
					anyChecked = true;
					break;
				}
			}
			
			if (anyChecked)
			{
				backupLocation = AppUtils.getDefaultPrefString(activity, "backuplocation", "sdcard");
				
				ArrayList<String> appsToBackup = new ArrayList<String>();
				
				// Walks appList rather than the map, so the saved order follows the order
				// currently displayed.
				for (AppEntry entry : appList)
				{
					// Field order is label, packageName, versionCode, version, textColor, size,
					// lastModified, filePath, dataDir. A reader must split on "||" in this same
					// order, for example "Notes||com.example.notes||12||1.2||-1||...".
					if (checkedPackages.get(entry.filePath) != null)
						appsToBackup.add(entry.label + "||" +
										 entry.packageName + "||" +
										 entry.versionCode + "||" +
										 entry.version + "||" +
										 entry.textColor + "||" +
										 entry.size + "||" +
										 entry.lastModified + "||" +
										 entry.filePath + "||" + entry.dataDir);
				}
				
				AppUtils.saveStringList(appsToBackup, activity, "apps_to_backup");
				
				// BackupAppActivity reads the list saved just above, so saving has to come first.
				activity.startActivity(new Intent(activity,  BackupAppActivity.class));
			}
			else
				Toast.makeText(activity, activity.getString(R.string.please_select), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e){}
	}
	
	
	/**
	 * First part: probes once for tar, gzip and find on rooted devices and stores their paths.
	 * Second part: on every call, shows either the move-to-internal dialog (rooted, app on SD
	 * card) or the non-root dialog, unless the user opted out.
	 */
	private void checkRootSetup()
	{
        if (!AppUtils.getDefaultPrefBoolean(activity, "checkedForRoot", false))
        {
        	// Marked done before probing, so a crash mid-probe does not repeat it. It is set back
        	// to false below when the tools are missing, so the probe runs again on the next load.
        	AppUtils.putDefaultPrefBoolean(activity, "checkedForRoot", true);
        	
			if (AppBackupInfo.isRooted(activity))
			{
				String gzipPath = AppUtils.getPrefStringOrDefault(activity, "commands", "gzippath", null);
	        	String tarPath = AppUtils.getPrefStringOrDefault(activity, "commands", "tarpath", null);
	        	String findPath = AppUtils.getPrefStringOrDefault(activity, "commands", "findpath", null);
				
				// The scan only runs when at least one of the three cached tool paths is missing.
				if ((tarPath == null) || (gzipPath == null) || (findPath == null))
				{
					// Each PATH directory is listed with ls. The loop never breaks, so a later
					// directory overwrites an earlier match. For example, with PATH
					// "/sbin:/system/bin" and tar in both, tarpath ends up as "/system/bin/tar".
					String[] pathArray = System.getenv().get("PATH").split(":");
	
					boolean tarFound = false;
					boolean gzFound = false;
					boolean findFound = false;
	
					for (String loc : pathArray)
					{					
						ArrayList<String> f = AppBackupInfo.runCommandForOutput(new String[] { "ls", loc });
	
						if (f != null)
						{
							for(String file : f)
							{
								if (file.contentEquals("tar"))
								{
									tarFound = true;
											
									tarPath = loc + "/" + file;
									
									AppUtils.putPrefString(activity, "commands", "tarpath", loc + "/" + file);
								}
								
								if (file.contentEquals("gzip"))
								{
									gzFound = true;
									
									AppUtils.putPrefString(activity, "commands", "gzippath", loc + "/" + file);
								}
								
								if (file.contentEquals("find"))
								{
										findFound = true;
										
									AppUtils.putPrefString(activity, "commands", "findpath", loc + "/" + file);
								}
								
								// cp is recorded when seen but is not required for the isRoot
								// flag.
								if (file.contentEquals("cp"))
									AppUtils.putPrefString(activity, "commands", "cppath", loc + "/" + file);
							}
						}
					}
	
					// isRoot is set only when all three tools were seen in this scan. The cp path
					// and cached values from earlier runs do not count.
					if (tarFound && gzFound && findFound)
						AppUtils.putDefaultPrefBoolean(activity, "isRoot", true);
					else
					{
					    // show dialog if tools not found
						if (!activity.isFinishing())
						{
				    		// The busybox dialog respects its own do-not-remind preference. The
				    		// retry flag below is reset whether or not that dialog shows.
				    		if (!AppUtils.getDefaultPrefBoolean(activity, "busybox_dont_remind", false))
				        		AppUtils.showBusyboxDialog(activity);
							
							AppUtils.putDefaultPrefBoolean(activity, "checkedForRoot", false);
						}
					}
				}
			}
        }


		// Checked on every load, so these dialogs reappear each time until their opt-out box is
		// ticked.
		if (AppBackupInfo.isRooted(activity))
		{
			if (CloudAppBackup.isAppOnSdCard(activity) && !AppUtils.getDefaultPrefBoolean(activity, "move_to_internal_store", false))
				showMoveToInternalDialog();
		}
		else
		{
			if (!AppUtils.getDefaultPrefBoolean(activity, "backup_to_google_dont_remind", false))
				showNonRootDialog();
		}
	}
	
	
	/**
	 * Flips allSelected and rewrites checkedPackages to match: every appList filePath when
	 * selecting, empty when clearing. Without an adapter only the flags change. On any exception
	 * the map is emptied, so no partial selection remains.
	 */
	protected void toggleSelectAll()
	{
		try
		{
			// Makes the next getView passes push allSelected onto the recycled checkboxes that are
			// already on screen.
			applyCheckState = true;
			
			allSelected = !allSelected;
			
			if (adapter != null)
			{
				if (allSelected)
				{
					if (checkedPackages != null)
						checkedPackages.clear();

					if (appList != null)
					{
						for (AppEntry entry : appList)
							checkedPackages.put(entry.filePath, true);
					}
				}
				else
				{
					if (checkedPackages != null)
						checkedPackages.clear();
				}
	
				adapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			if (checkedPackages != null)
				checkedPackages.clear();
		}
	}
	
	/**
	 * Case-insensitive label order, so "alpha" and "Beta" sort a, b.
	 */
	private static Comparator<AppEntry> nameComparator = new Comparator<AppEntry>()
	{
		@Override
		public int compare(AppEntry entry1, AppEntry entry2) 
		{
			return entry1.label.compareToIgnoreCase(entry2.label);
		}
	};
	
	/**
	 * Compares the decimal text of the timestamps. For values with the same number of digits, such
	 * as 1600000000000 and 1700000000000, this gives oldest first.
	 */
	private static Comparator<AppEntry> dateComparator = new Comparator<AppEntry>()
	{
		@Override
		public int compare(AppEntry entry1, AppEntry entry2) 
		{
			return String.valueOf(entry1.lastModified).compareTo(String.valueOf(entry2.lastModified));
		}
	};
	
	/**
	 * Ascending by APK size via the difference cast to int. For example, sizes 5000 and 12000 give
	 * -7000, so the smaller comes first.
	 */
	private static Comparator<AppEntry> sizeComparator = new Comparator<AppEntry>()
	{
		@Override
		public int compare(AppEntry entry1, AppEntry entry2) 
		{
			return (int)(entry1.size - entry2.size);
		}
	};
	

	/**
	 * Builds an AppEntry and appends it on the UI thread, where the adapter also reads appList.
	 * The loaders call it from background threads, so each add is queued rather than done
	 * directly. appIcon stays null so getView loads it lazily.
	 */
	private void addAppEntry(final String label, final String version, final int versionCode, final String packageName, final int textColor, final long size, final long lastModified, final Drawable locationIcon, final Drawable backupStatusIcon, final String filePath, final String dataDir)
	{
		activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					AppEntry entry = new AppEntry();

					entry.label = label;
					entry.version = version;
					entry.versionCode = versionCode;
					entry.packageName = packageName;
					entry.textColor = textColor;
					// Display text is the formatted size, " | ", then lastModified as
					// month-day-year.
					entry.sizeDate = AppUtils.formatSize(size) + " | " + DateFormat.format("MM-dd-yyyy", lastModified);
					entry.locationIcon = locationIcon;
					entry.backupStatusIcon = backupStatusIcon;
					entry.size = size;
					entry.lastModified = lastModified;
					entry.filePath = filePath;
					entry.dataDir = dataDir;
					appList.add(entry);
				}
				catch (Exception e){}
			}
		});
	}
	
	
	/**
	 * Linear search for the first appList entry whose package matches the long-pressed row.
	 * Returns null for an empty or null list, or when anything throws, for example a null
	 * selectedHolder.
	 */
	private AppEntry findOwnApp()
	{
		try
		{
			if ((appList != null) && !appList.isEmpty())
			{
				for (AppEntry entry : appList)
				{
					if (selectedHolder.packageName.contentEquals(entry.packageName))
						return entry;
					
				}
			}
			
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Data behind one row. textColor is -1 for user apps (opaque white as an ARGB int) and the
	 * parsed red for system apps.
	 */
	protected static class AppEntry 
    {
        protected String label;
        protected String version;
        protected int versionCode;
        protected String packageName;
        protected int textColor;
        protected Drawable backupStatusIcon;
        protected Drawable locationIcon;
        /**
         * Null until the lazy icon load in getView caches a scaled icon here. The action dialog
         * scales this icon for its title.
         */
        protected Drawable appIcon;
        protected String sizeDate;
        protected long size;
        protected long lastModified;
        /**
         * APK path. It is also the key into checkedPackages and the tag set on each row's
         * checkbox.
         */
        protected String filePath;
        protected String dataDir;
    }
	
	/**
	 * Per-row view cache stored as the row's tag. position and packageName are written at bind
	 * time so an async icon load can tell whether the row was reused.
	 */
	class ViewHolder 
	{
		TextView nameView;
		TextView versionView;
		ImageView locationView;
		TextView sizeDateView;
		ImageView appIconView;
		ImageView backupStatusView;
		CheckBox checkBox;
		String packageName;
		int position;
	}
	
	/**
	 * Binds AppEntry rows and mirrors checkbox changes into checkedPackages. Icons are loaded off
	 * the UI thread with one AsyncTask per uncached row.
	 */
	@SuppressLint("NewApi")
	protected class AppAdapter extends ArrayAdapter<AppEntry> implements CompoundButton.OnCheckedChangeListener
	{	
		private ArrayList<AppEntry> items;
		private Drawable appIcon;
		private Drawable defaultIcon;
		/**
		 * Shared by every icon task of this adapter; each task writes it and reads it back.
		 */
		PackageInfo packageInfo;
		/**
		 * Adapter-level field rewritten on each getView call, so it always refers to the holder of
		 * the row currently being bound.
		 */
		private ViewHolder holder;

		public AppAdapter(Context context, int textViewResourceId, ArrayList<AppEntry> objects) 
		{
			super(context, textViewResourceId, objects);	
			this.items = objects;
			// Shown until a row's real icon has loaded, and when loading fails.
			defaultIcon = activity.getResources().getDrawable(R.drawable.default_app_icon);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			
			try
			{
				// A recycled row already carries its holder as a tag. A new row is inflated and
				// gets a holder below.
				if (row != null)
					holder = (ViewHolder) row.getTag();
				else
				{
					LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.app_row_installed, parent, false);
				}
			}
			catch (Exception e) 
			{
				// If inflation fails, the possibly null convertView is returned unchanged.
				return convertView;
			}
			
			if (convertView == null)
			{
				try
				{
					holder = new ViewHolder();
					holder.appIconView = (ImageView) row.findViewById(R.id.app_icon);
					holder.nameView = (TextView) row.findViewById(R.id.app_name);
					holder.versionView = (TextView) row.findViewById(R.id.app_version);
					holder.sizeDateView = (TextView) row.findViewById(R.id.app_size_date);
					holder.checkBox = (CheckBox) row.findViewById(R.id.checkfile);
					holder.backupStatusView = (ImageView) row.findViewById(R.id.app_backup_status);
					holder.locationView = (ImageView) row.findViewById(R.id.app_location);
					row.setTag(holder);
				}
				catch (Exception e) 
				{
					return row;
				}
			}
			
			try
			{
				final AppEntry entry = items.get(position);
				
				if (entry != null)
				{
					// The listener is detached first so that setting the box from the map does not
					// fire onCheckedChanged and rewrite the map with a recycled row's old state.
					holder.checkBox.setOnCheckedChangeListener(null);
					
					// A missing key means unchecked, which covers entries never ticked and entries
					// that were unticked.
					if ((checkedPackages.get(entry.filePath) != null) && checkedPackages.get(entry.filePath))
						holder.checkBox.setChecked(true);
					else
						holder.checkBox.setChecked(false);
					
					// onCheckedChanged reads this tag to know which entry the box belongs to.
					holder.checkBox.setTag(entry.filePath);
					holder.position = position;
					holder.packageName = entry.packageName;
					
					if (entry.appIcon != null)
					{
						// SDK_INT above 15 means API 16 or later, where setBackground exists.
						// Older releases use the deprecated setter.
						if (Build.VERSION.SDK_INT > 15)
							holder.appIconView.setBackground(entry.appIcon);
						else
							holder.appIconView.setBackgroundDrawable(entry.appIcon);
					}
					else
					{
						if (Build.VERSION.SDK_INT > 15)
							holder.appIconView.setBackground(defaultIcon);
						else
							holder.appIconView.setBackgroundDrawable(defaultIcon);
					}
					
					if (Build.VERSION.SDK_INT > 15)
						holder.backupStatusView.setBackground(entry.backupStatusIcon);
					else
						holder.backupStatusView.setBackgroundDrawable(entry.backupStatusIcon);
					
					if (Build.VERSION.SDK_INT > 15)
						holder.locationView.setBackground(entry.locationIcon);
					else
						holder.locationView.setBackgroundDrawable(entry.locationIcon);
					
					holder.nameView.setText(entry.label);
					holder.versionView.setText(entry.version);
					holder.nameView.setTextColor(entry.textColor);
					holder.sizeDateView.setText(entry.sizeDate);
					
					// An icon task starts only when this entry has no cached icon and no
					// OutOfMemoryError has been seen in this process.
					if ((entry.appIcon == null) && !lowMemory)
					{
						new AsyncTask<ViewHolder, Void, Drawable>()
						{
							private ViewHolder holder;
							
							@Override
							protected Drawable doInBackground(ViewHolder... holders) 
							{				
								holder = holders[0];
								
								try
								{
									packageInfo = packageManager.getPackageInfo(holder.packageName, 0);
								}
								catch (PackageManager.NameNotFoundException e) 
								{
									// An uninstalled package yields a null drawable, which
									// onPostExecute then sets as the background.
									return null;
								}
								
								try
								{
									appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
									// Icons that are not BitmapDrawable throw here. The catch
									// turns that into a null icon.
									Bitmap b = ((BitmapDrawable)appIcon).getBitmap();
									int iconSize = 200;
									// Every icon is scaled to 200 by 200 pixels without filtering,
									// whatever its source size.
									Bitmap decodedIcon = Bitmap.createScaledBitmap(b, iconSize, iconSize, false);
									appIcon = new BitmapDrawable(activity.getResources(), decodedIcon);
								}
								catch (Exception e)
								{
									appIcon = null;
								}
								catch (OutOfMemoryError e) 
								{
									// Flags low memory for all later binds and closes the
									// activity.
									lowMemory = true;
									activity.finish();
								}
		
								return appIcon;
							}
							
							@Override
							protected void onPostExecute(Drawable drawable)  
					    	{
								super.onPostExecute(drawable);
								
								try
								{
									// the row may have been recycled for another position meanwhile
									if (holder.position == position)
									{
										if (Build.VERSION.SDK_INT > 15)
											holder.appIconView.setBackground(drawable);
										else
											holder.appIconView.setBackgroundDrawable(drawable);
											
										// The icon is cached only when the row still shows this
										// position. A reused row loads the icon again the next
										// time this entry is bound.
										entry.appIcon = drawable;
									}
								}
								catch (OutOfMemoryError e) 
								{
									lowMemory = true;
									activity.finish();
								}			
							}
						}.execute(holder);		
					}
					
					// Applied after the map state, so select-all wins while applyCheckState is on.
					// The listener is still detached, so the map set by toggleSelectAll is left as
					// it is.
					if (applyCheckState)
						holder.checkBox.setChecked(allSelected);
					
					// Reattached only now, so only user taps and row clicks reach
					// onCheckedChanged.
					holder.checkBox.setOnCheckedChangeListener(this);
				}
			} 
			catch (Exception e){}
			
			return row;
		}
		

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			String file = (String)buttonView.getTag();

			if (isChecked)
			 	checkedPackages.put(file, true);
			else
		 	checkedPackages.remove(file);
		}
	}
	
	/**
	 * Tells non-rooted users about the limitation, with OK and a shortcut to system settings. The
	 * AppState.skipNonRootDialog flag suppresses exactly one showing and is cleared as it is used.
	 */
	private void showNonRootDialog()
	{
		try
		{
			if (AppState.skipNonRootDialog) 
				AppState.skipNonRootDialog = false;
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.non_rooted_phone);
				final CheckBox dontShowAgain = new CheckBox(activity);
				dontShowAgain.setText(activity.getString(R.string.dont_show_again));	
				builder.setView(dontShowAgain);
				
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Both buttons store the opt-out when the box is ticked, so either choice
						// stops future reminders.
						if (dontShowAgain.isChecked())
							AppUtils.putDefaultPrefBoolean(activity, "backup_to_google_dont_remind", true);
						
						dialog.dismiss();
					}
				});
				
				builder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if (dontShowAgain.isChecked())
							AppUtils.putDefaultPrefBoolean(activity, "backup_to_google_dont_remind", true);
						
						try
						{
							activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
						}
						catch (Exception e){}
						
						dialog.dismiss();
					}
				});
				
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
				{		
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{
						// Handles only a real Back release. It reloads the list unless a long
						// press has happened, then cancels the dialog. Returning true consumes the
						// key so the activity does not also handle it.
						if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) 
			        	{
							if (!longPressed)
								loadApps();

							dialog.cancel();
			        		
			        		return true;
			        	} 

		                return false;
					}
				});
				
				
				builder.show();
			}
		}
		catch (Exception e){}
	}
	
	
	/**
	 * Asks rooted users with this app installed on the SD card to move it to internal storage. The
	 * opt-out checkbox stores "move_to_internal_store", which also suppresses the prompt in
	 * checkRootSetup.
	 */
	private void showMoveToInternalDialog()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.move_app_to_internal_store);
			final CheckBox dontShowAgain = new CheckBox(activity);
			dontShowAgain.setText(activity.getString(R.string.dont_show_again));	
			builder.setView(dontShowAgain);
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (dontShowAgain.isChecked())
						AppUtils.putDefaultPrefBoolean(activity, "move_to_internal_store", true);
					
					dialog.dismiss();
				}
			});
			
			builder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (dontShowAgain.isChecked())
						AppUtils.putDefaultPrefBoolean(activity, "move_to_internal_store", true);
					
					try
					{
		                // Opens this app's details page as a new task that is kept out of history
		                // and recents.
		                final Intent intent = new Intent();
		                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		                intent.addCategory(Intent.CATEGORY_DEFAULT);
		                intent.setData(Uri.parse("package:" + activity.getPackageName()));
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		                activity.startActivity(intent);
					} 
					catch (Exception e) 
					{
						// Falls back to the general settings screen if the details page cannot be
						// started.
						activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
					}
					
					dialog.dismiss();
				}
			});
			
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{		
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					// Same Back handling as the non-root dialog: reload unless a long press has
					// happened, then cancel.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) 
		        	{
						if (!longPressed)
							loadApps();

						dialog.cancel();
		        		
		        		return true;
		        	} 

	                return false;
				}
			});
			
			
			builder.show();
		}
		catch (Exception e){}
	}	
	

	/**
	 * Long-press menu for one app. The order of the actions array defines the indices 0 to 3
	 * handled in the click switch, so any reordering must change both together.
	 */
	protected void showAppActionDialog(final AppEntry entry)
	{
		// Kept so removeUninstalledApp knows which entry to drop once the uninstall screen
		// returns.
		selectedApp = entry;
		
		try
		{
			String[] actions =
			{
					activity.getString(R.string.backup),
					activity.getString(R.string.uninstall),
					activity.getString(R.string.app_info),
					activity.getString(R.string.launch)
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			try 
			{
	    		DisplayMetrics metrics = new DisplayMetrics();
	    		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    		// The title icon is a sixth of the screen width; for example, 1080 px wide gives a
	    		// 180 px square. If appIcon is null or not a BitmapDrawable the catch leaves the
	    		// dialog without an icon.
	    		int iconSize = metrics.widthPixels / 6;
	    		Bitmap b = ((BitmapDrawable)entry.appIcon).getBitmap();
	    		Bitmap decodedIcon = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);
	    		
	    		builder.setIcon(new BitmapDrawable(null, decodedIcon));
	    		
			} 
			catch (Exception e) 
			{}
			
	        builder.setTitle(entry.label);
	        
	        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.select_dialog_item_2, R.id.selectdialogtext1, actions)
			{
					@Override
				    public View getView(int position, View convertView, ViewGroup parent) 
		            {
				        final View view = super.getView(position, convertView, parent);
				        TextView tv = (TextView)(view.findViewById(R.id.selectdialogtext1));


						if (tv != null)
						{
								try
								{	
									// Below API 11 the rows get black text on white with a click
									// drawable. The same styling is applied if that styling
									// throws.
									if (android.os.Build.VERSION.SDK_INT < 11)
									{
										tv.setTextColor(Color.BLACK);
										tv.setBackgroundColor(Color.WHITE);
										tv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));	
									}
								}
								catch (Exception e1)
								{
									tv.setTextColor(Color.BLACK);
									tv.setBackgroundColor(Color.WHITE);
									tv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));	
								}
						}

				        return view;			    
		            }														
			};	
			
			builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() 
			{
		        public void onClick(DialogInterface dialog, int which) 
		        {
	        	    
		        	switch(which)
		            {
		            	case 0:
		            	
		            		// Replaces the whole selection with this one app before backing up, so
		            		// earlier ticks are discarded.
		            		checkedPackages.clear();
		            		checkedPackages.put(entry.filePath, true);
		            		backupSelected();
		            		
		            		break;
		            	
		            	case 1:
		            		
		            		try
		            		{
		            			// Request code 1 identifies the uninstall result for the
		            			// activity's result handler.
		            			activity.startActivityForResult(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + entry.packageName)), 1);
		            		} 
		            		catch (Exception e) 
	        				{}
		            		
		            		break;
		            		
		            	case 2:
		            	
		            		AppUtils.openAppSettings(activity, entry.packageName);
		            		
		            		break;
		            		
		            	case 3:
		            	
		            		launchApp(activity, entry.packageName);
		            		
		            		break;
		            }
		        }
	        });
	        
	        builder.show();
	    
	        
		} 
		catch (Exception exc)
		{
			
		}
        
	}
	
	
	/**
	 * Drops the loaded list and clears every tick. Setting allSelected to true first makes
	 * toggleSelectAll flip it to false, which clears checkedPackages and refreshes the adapter.
	 */
	protected void resetAppList()
	{
		try
		{
			if (appList != null)
			{
				appList.clear();
				appList = null;
			}
			
			if (adapter != null)
				adapter.clear();
			
			allSelected = true;
			toggleSelectAll();
		}
		catch (Exception e){}
	}
	
   /**
    * Does nothing when the package has no launcher intent or when starting the activity fails.
    */
   protected static void launchApp(Activity activity, String packageName)
   {
		try
   		{
			PackageManager manager = activity.getPackageManager();
			Intent i = manager.getLaunchIntentForPackage(packageName);
           					           
			if (i != null)
				activity.startActivity(i);
		}
		catch (Exception e) 
		{}
   }
   
   
	/**
	 * Loads the list with the backup status taken from local files under appsDir. A backup counts
	 * only when the files exist with non-zero length.
	 */
	class SdCardLoadTask extends AsyncTask<Void, Integer, Void>
	{
		TextView appsCountView;

		
		@Override
		protected void onPreExecute()
		{
			// onPreExecute already runs on the UI thread, so this runnable executes immediately.
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						listView = (ListView)activity.findViewById(R.id.app_check_list);
						listView.setVisibility(View.GONE);
						
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.please_wait));

						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{			
										// Cancels only a running loader. A finished or pending
										// task is left alone, and the dialog closes either way.
										if ((currentTask != null) && (currentTask.getStatus() == Status.RUNNING))
										{
											cancelRequested = true;
											currentTask.cancel(true);
										}
									}
									catch (Exception e){}
									
									dialog.dismiss();
								}
							});
						
						progressDialog.show();
						appsCountView = (TextView)activity.findViewById(R.id.appsNum);
					
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, 0));
						
						appCount = 0;
					}
					catch (Exception e){}
				}
			});

		}
		
		
		@Override
		protected Void doInBackground(Void... params) 
		{	
			// AsyncTask threads run at background priority; the scan is raised to normal priority.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			
			try
			{
				// Scans only when no list is loaded. Otherwise onPostExecute just rebinds the
				// existing appList.
				if (appList == null)
				{
					if (sdProcessedPackages != null)
						sdProcessedPackages.clear();
					else
						sdProcessedPackages = new ArrayList<String>();
					
					appList = new ArrayList<AppEntry>();

					List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);		
					
					final Drawable phoneLocationIcon = activity.getResources().getDrawable(R.drawable.phone);
					final Drawable sdCardLocationIcon = activity.getResources().getDrawable(R.drawable.sdcard);
					final Drawable backupOkIcon = activity.getResources().getDrawable(R.drawable.backupok);
					final Drawable notBackedUpIcon = activity.getResources().getDrawable(R.drawable.notbackedup);
					final Drawable protectedAppIcon = activity.getResources().getDrawable(R.drawable.protectedapp);
					boolean showSystemApps = AppUtils.getDefaultPrefBoolean(activity, "system_apps", false);
					java.io.File appDir = new java.io.File(appsDir);
					
					// Creates appsDir if missing. If mkdirs fails on API 21 or later, an "apps"
					// directory is created through the document-file tree of the parent.
					if (!appDir.isDirectory())
					{
						if (!appDir.mkdirs())
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							{
								AppUtils.getDocumentFileFor(new java.io.File(appsDir).getParent(), activity).createDirectory("apps");
								
								appDir = new java.io.File(appsDir);
							}
						}
					}
					
					// Without mounted external storage the list stays empty and nothing is shown.
					if (AppUtils.isExternalStorageMounted())
					{
						for (ApplicationInfo packageInfo : packages)
						{
							try
							{
								// Guards against a package being processed twice within one scan.
								if (!sdProcessedPackages.contains(packageInfo.packageName))
								{
									sdProcessedPackages.add(packageInfo.packageName);
									
									PackageInfo p = packageManager.getPackageInfo(packageInfo.packageName, 0);
									java.io.File file;
									
									// The public source path is preferred. Its length and
									// modification time give the size and date shown for the row.
									if (p.applicationInfo.publicSourceDir != null)
										file = new java.io.File(p.applicationInfo.publicSourceDir);
									else file = new java.io.File(p.applicationInfo.sourceDir);
									
									String label=p.applicationInfo.loadLabel(packageManager).toString();
									
									String appVersion = p.versionName;
									
									// A version that is null, flagged by containsAnyChar or longer
									// than 25 characters becomes empty. It then appears as "" both
									// in the row and in the backup file name.
									if (appVersion == null)
										appVersion = "";
									else if (AppUtils.containsAnyChar(appVersion))
										appVersion = "";
									else if (appVersion.length() > 25)
										appVersion = "";
								
									// Example: package com.example.app, versionCode 42 and version
									// "1.0.3" give "com.example.app~42~1.0.3". With an emptied
									// version it is "com.example.app~42~".
									String fileName = p.packageName + "~" + p.versionCode + "~" + appVersion;
	
									// Slashes are removed because the name is used as a file name
									// inside appsDir.
									if (fileName.contains("/"))
										fileName = fileName.replaceAll("/", "");
								
									String propLocation = appsDir + java.io.File.separator + fileName + ".properties";
									String zipLocation = appsDir + java.io.File.separator + fileName + ".zip";
									java.io.File propFile = new java.io.File(propLocation);
									java.io.File zipFile = new java.io.File(zipLocation);
	
									Drawable locationIcon;
									
									if ((p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
										locationIcon = sdCardLocationIcon;
									else
										locationIcon = phoneLocationIcon;
									
									Drawable statusIcon;
							
									// A source path not ending in ".apk" gets the protected icon.
									// Such apps can still turn backed-up below when only the
									// .properties file exists.
									if (!p.applicationInfo.publicSourceDir.endsWith(".apk"))
										statusIcon = protectedAppIcon;
									else
										statusIcon = notBackedUpIcon;
									
									// System and updated system apps are listed only when the
									// "system_apps" preference is on, and are drawn in red.
									if (((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
									{
										if (showSystemApps)
										{
											if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
											{
												// File.length() is 0 for a missing file, so an
												// APK-sourced app is backed up only when both the
												// .properties and .zip files exist and are
												// non-empty.
												if ((propFile.length() > 0) && (zipFile.length() > 0))
													statusIcon = backupOkIcon;
											}
											else if (propFile.length() > 0)
												statusIcon = backupOkIcon;
												
											addAppEntry(label, appVersion, p.versionCode, p.packageName, AppUtils.parseColorOrDefault("#D62121", Color.RED), file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
											// Each publishProgress only bumps the on-screen
											// counter. The entry itself arrives through
											// addAppEntry.
											publishProgress();
										}
									}
									else
									{
										if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
										{
											if ((propFile.length() > 0) && (zipFile.length() > 0))
												statusIcon = backupOkIcon;
										}
										else if (propFile.length() > 0)
											statusIcon = backupOkIcon;
										
										addAppEntry(label, appVersion, p.versionCode, p.packageName, -1, file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
										publishProgress();
									}
								}
							} 
							catch (Exception e)	{}
						}
					}
				}
			}
			catch (Exception e)
			{
				if (!cancelRequested)
				{

				}
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled()
		{
			// Nulling the list makes the next load scan again instead of rebinding a partial list.
			appList = null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{	
			try
			{
				if(appsCountView!=null)
					appsCountView.setText(activity.getString(R.string.apps, appCount++));
			}
			catch (Exception e){}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						if (progressDialog != null)
							progressDialog.dismiss();
						
						if ((appList != null) && !appList.isEmpty())
						{
							// Only "name", "date" and "size" sort the list. Any other value keeps
							// the package manager's order.
							final String sortBy = AppUtils.getDefaultPrefString(activity, "sort_by", "name");
							
							try
							{
								if (sortBy.contentEquals("name"))
									Collections.sort(appList, nameComparator);
							
								if (sortBy.contentEquals("date"))
									Collections.sort(appList, dateComparator);
							
								if (sortBy.contentEquals("size"))
									Collections.sort(appList, sizeComparator);
								
							}
							catch (Exception e){}

							// A new adapter is made on every load, so the rows rebind to the
							// current appList and checkedPackages.
							adapter = new AppAdapter(activity, R.layout.app_row_installed, appList);
							
							if (listView != null)
							{
								if (adapter != null)
								{
									listView.setCacheColorHint(Color.TRANSPARENT);
									listView.setAdapter(adapter);
								}
								
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
								{
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
									{
										applyCheckState = false;
										
										ViewHolder holder = (ViewHolder)view.getTag();
										
										if (holder != null)
										{
		                                    // Toggling the box fires onCheckedChanged, which
		                                    // updates checkedPackages for this row.
		                                    if (holder.checkBox.isChecked())
		                                        holder.checkBox.setChecked(false);
		                                    else
		                                        holder.checkBox.setChecked(true);
										}

									}
								});
								
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
								{
									@Override
									public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
									{
										applyCheckState = false;
										
										selectedHolder = (ViewHolder)view.getTag();
										
										if (selectedHolder != null)
										{
											longPressed = true;
											// The entry is looked up by package from the tagged
											// holder, since position alone is not stored in the
											// entry.
											showAppActionDialog(findOwnApp());
										}
										
										return true;
									}
								});
							}
	
							try
							{
								listView.setVisibility(View.VISIBLE);
							}
							catch (Exception e){}

							// Replaces the running counter with the exact size.
							appCount = appList.size();
						}
						
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, appCount));

						AppUtils.updateLocalFreeSpace(activity);

						AppUtils.selectTextViews(activity);
					}
					catch (Exception e){}
					

					try
					{
						// Cleared after display, so the next scan starts with no packages marked
						// as processed.
						if (sdProcessedPackages != null)
							sdProcessedPackages.clear();
					
					}
					catch (Exception e){}

				}
			});
		}
	}	
	
	/**
	 * Loads the list with the backup status taken from the entry names in the Dropbox apps folder.
	 */
	class DropboxLoadTask extends AsyncTask<Void, Integer, Void>
	{
		TextView appsCountView;
		com.dropbox.core.e.j.h dropboxEntries;
		boolean connected;
		
		@Override
		protected void onPreExecute()
		{			
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						listView = (ListView)activity.findViewById(R.id.app_check_list);
						listView.setVisibility(View.GONE);
						
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.please_wait));

						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{			
										if ((currentTask != null) && (currentTask.getStatus() == Status.RUNNING))
										{
											cancelRequested = true;
											currentTask.cancel(true);
										}
									}
									catch (Exception e){}
									
									dialog.dismiss();
								}
							});
						
						progressDialog.show();
						appsCountView = (TextView)activity.findViewById(R.id.appsNum);
					
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, 0));
						
						appCount = 0;
						TextView locationTV = (TextView)activity.findViewById(R.id.locationTextView);
						
						if (locationTV != null)
							locationTV.setText(activity.getString(R.string.dropbox));
					}
					catch (Exception e){}
				}
			});

		}
		
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try
			{
				connected = AppUtils.isNetworkAvailable(activity);
				
				// Without network, or with a list already loaded, no scan runs. onPostExecute then
				// shows the existing list, if any.
				if ((appList == null) && connected)
				{
					// Used only as a set of package names already handled. The stored "v" value is
					// never read.
					ContentValues existsCV = new ContentValues();
					
					if (dropboxFiles != null)
						dropboxFiles.clear();
					else
						dropboxFiles = new ArrayList<String>();
					
					appList = new ArrayList<AppEntry>();

					List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);		
					
					final Drawable phoneLocationIcon = activity.getResources().getDrawable(R.drawable.phone);
					final Drawable sdCardLocationIcon = activity.getResources().getDrawable(R.drawable.sdcard);
					final Drawable backupOkIcon = activity.getResources().getDrawable(R.drawable.backupok);
					final Drawable notBackedUpIcon = activity.getResources().getDrawable(R.drawable.notbackedup);
					final Drawable protectedAppIcon = activity.getResources().getDrawable(R.drawable.protectedapp);
					boolean showSystemApps = AppUtils.getDefaultPrefBoolean(activity, "system_apps", false);
					
					dropboxDir = AppUtils.getDefaultPrefString(activity, "dropboxdir", "");
					
					// The fixed app-folder prefix is removed before "apps/" is added.
					dropboxDir = dropboxDir.replaceFirst("/Apps/Easy Android Backup", "");
					
					// Examples: an empty preference gives "/", then "/apps/"; "/Backups" gives
					// "/Backups/", then "/Backups/apps/".
					if (dropboxDir.contentEquals(""))
						dropboxDir = "/";
				
				    if (!dropboxDir.substring(dropboxDir.length() - 1).contentEquals("/"))
						dropboxDir = dropboxDir + "/";

				    dropboxDir = dropboxDir + "apps/";

					// The client is created once and kept for later loads.
					if (dropboxClient == null)
						dropboxClient = CloudAppBackup.createDropboxSession(activity);
					
					if (dropboxClient != null)
					{
						try
						{
							// Only the names of the listed entries are kept. A failed listing
							// leaves the list empty, so every app shows as not backed up.
							List<com.dropbox.core.e.f.y> entries = dropboxClient.a().d(dropboxDir).b(false).a(Boolean.valueOf(false)).a().a();
											
							if (!entries.isEmpty())
							  for (com.dropbox.core.e.f.y dbfile : entries)
								  dropboxFiles.add(dbfile.a());
						}
						catch (Exception e){}
					}
					
					for (ApplicationInfo packageInfo : packages)
					{
						try
						{
							if (!existsCV.containsKey(packageInfo.packageName))
							{
								existsCV.put(packageInfo.packageName, "v");
	
								PackageInfo p = packageManager.getPackageInfo(packageInfo.packageName, 0);
								java.io.File file;
								
								if (p.applicationInfo.publicSourceDir != null)
									file = new java.io.File(p.applicationInfo.publicSourceDir);
								else file = new java.io.File(p.applicationInfo.sourceDir);
								
								String label = p.applicationInfo.loadLabel(packageManager).toString();
								String appVersion = p.versionName;
								
								if (appVersion == null)
									appVersion = "";
								else if (AppUtils.containsAnyChar(appVersion))
									appVersion = "";
								else if (appVersion.length() > 25)
									appVersion = "";
								
								Drawable statusIcon;
								
								if (!p.applicationInfo.publicSourceDir.endsWith(".apk"))
									statusIcon = protectedAppIcon;
								else
									statusIcon = notBackedUpIcon;
								
								String fileName = p.packageName + "~" + p.versionCode + "~" + appVersion;
	
								if (fileName.contains("/"))
									fileName = fileName.replaceAll("/", "");
								
								Drawable locationIcon;
							
								if ((p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
									locationIcon = sdCardLocationIcon;
								else
									locationIcon = phoneLocationIcon;
									
								if (((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
								{
									if (showSystemApps)
									{
										if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
										{
											// Same rule as the local scan: an APK-sourced app
											// needs both the .properties and .zip names, other
											// apps only the .properties name.
											if (dropboxFiles.contains(fileName + ".properties") && dropboxFiles.contains(fileName + ".zip"))
												statusIcon = backupOkIcon;
										}
										else if (dropboxFiles.contains(fileName + ".properties"))
											statusIcon = backupOkIcon;

										addAppEntry(label, appVersion, p.versionCode, p.packageName, AppUtils.parseColorOrDefault("#D62121", Color.RED), file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
										publishProgress();
									}
								}
								else
								{
									if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
									{
										if (dropboxFiles.contains(fileName + ".properties") && dropboxFiles.contains(fileName + ".zip"))
											statusIcon = backupOkIcon;
									}
									else if (dropboxFiles.contains(fileName + ".properties"))
										statusIcon = backupOkIcon;
									
									addAppEntry(label, appVersion, p.versionCode, p.packageName, -1, file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
									publishProgress();
								
								}
							}
						} 
						catch (Exception e)	{}
					}
					
					if (existsCV != null)
						existsCV.clear();
					
					try
					{
						// Fetched for the space display in onPostExecute. Failure leaves it null.
						dropboxEntries = dropboxClient.b().b();
					}
					catch (Exception e){}
				}
			}
			catch (Exception e)	{}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{	
			try
			{
				if(appsCountView!=null)
					appsCountView.setText(activity.getString(R.string.apps, appCount++));
			}
			catch (Exception e){}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						if (progressDialog != null)
							progressDialog.dismiss();
						
						if ((appList != null) && !appList.isEmpty())
						{
							try
							{
								final String sortBy = AppUtils.getDefaultPrefString(activity, "sort_by", "name");
							
								if (sortBy.contentEquals("name"))
									Collections.sort(appList, nameComparator);
							
								if (sortBy.contentEquals("date"))
									Collections.sort(appList, dateComparator);
							
								if (sortBy.contentEquals("size"))
									Collections.sort(appList, sizeComparator);
								
							}
							catch (Exception e){}

							adapter = new AppAdapter(activity, R.layout.app_row_installed, appList);
							
							if (listView != null)
							{
								if (adapter != null)
								{
									listView.setCacheColorHint(Color.TRANSPARENT);
									listView.setAdapter(adapter);
								}
								
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
								{
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
									{
										applyCheckState = false;
										
										ViewHolder holder = (ViewHolder)view.getTag();
										
										if (holder != null)
										{
		                                    if (holder.checkBox.isChecked())
		                                        holder.checkBox.setChecked(false);
		                                    else
		                                        holder.checkBox.setChecked(true);
										}

									}
								});
								
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
								{
									@Override
									public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
									{
										applyCheckState = false;
										
										selectedHolder = (ViewHolder)view.getTag();
										
										if (selectedHolder != null)
										{
											longPressed = true;
											showAppActionDialog(findOwnApp());
										}
										
										return true;
									}
								});
							}
	
							try
							{
								listView.setVisibility(View.VISIBLE);
							}
							catch (Exception e){}

							appCount = appList.size();
						}
						
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, appCount));

						// The no-connection toast shows only when no client was ever created and
						// the network was down.
						if ((dropboxClient == null) && !connected)
							Toast.makeText(activity, activity.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();

						AppUtils.updateDropboxSpace(activity, dropboxEntries);

						AppUtils.selectTextViews(activity);
					}
					catch (Exception e){}
					
					// Saved outside the try block so the list is stored even if display failed,
					// then it is cleared.
					AppUtils.saveStringList(dropboxFiles, activity, "all_dropbox_apps");

					try
					{
						if (dropboxFiles != null)
							dropboxFiles.clear();
					}
					catch (Exception e){}
				}
			});
		}
	}
	
	/**
	 * Loads the list with the backup status taken from file names in the Drive apps folder. It
	 * resolves and caches the folder ids on first use. Unlike the SdCard, Dropbox and Box loaders,
	 * it rebuilds appList every time.
	 */
	class DriveLoadTask extends AsyncTask<Void, Integer, Void>
	{
		TextView appsCountView;
		About storageInfo;
		boolean connected;
		boolean connectionFailed;

		@Override
		protected void onPreExecute()
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						// A fresh helper is made on each load. The Drive service built from it is
						// kept in driveService.
						driveHelper = new GoogleDriveHelper();
						
						listView = (ListView)activity.findViewById(R.id.app_check_list);
						listView.setVisibility(View.GONE);
						
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.please_wait));

						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{			
										if ((currentTask != null) && (currentTask.getStatus() == Status.RUNNING))
										{
											cancelRequested = true;
											currentTask.cancel(true);
										}
									}
									catch (Exception e){}
									
									dialog.dismiss();
								}
							});
						
						progressDialog.show();
						appsCountView = (TextView)activity.findViewById(R.id.appsNum);
					
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, 0));
						
						appCount = 0;
						TextView locationTV = (TextView)activity.findViewById(R.id.locationTextView);
						
						if (locationTV != null)
							locationTV.setText(activity.getString(R.string.google_drive));
					}
					catch (Exception e){}
				}
			});

		}
		
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			}
			catch (Exception e){}

			try
			{
				try
				{
					ContentValues existsCV = new ContentValues();
					connected = AppUtils.isNetworkAvailable(activity);
					// Drive is contacted only when the network is up and the "drive_connected"
					// preference says an account was linked. Otherwise every app shows as not
					// backed up.
					boolean isConnected = AppUtils.getDefaultPrefBoolean(activity, "drive_connected", false);
					driveAppsFolderId = AppUtils.getDefaultPrefString(activity, "drive_folder_id_apps", null);
					
					if (driveFiles != null)
						driveFiles.clear();
					else
						driveFiles = new ArrayList<String>();

					if (driveFileList != null)
						driveFileList.clear();
					
					appList = new ArrayList<AppEntry>();

					List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);		
					
					final Drawable phoneLocationIcon = activity.getResources().getDrawable(R.drawable.phone);
					final Drawable sdCardLocationIcon = activity.getResources().getDrawable(R.drawable.sdcard);
					final Drawable backupOkIcon = activity.getResources().getDrawable(R.drawable.backupok);
					final Drawable notBackedUpIcon = activity.getResources().getDrawable(R.drawable.notbackedup);
					final Drawable protectedAppIcon = activity.getResources().getDrawable(R.drawable.protectedapp);
					boolean showSystemApps = AppUtils.getDefaultPrefBoolean(activity, "system_apps", false);
					
					if (connected && isConnected)
					{
						if (driveService == null)
						{
							// The account name comes from the "drivecred" preferences, with an
							// empty default.
							String accountName = AppUtils.getPrefStringOrDefault(activity, "drivecred", "username", "");
							driveService = driveHelper.createDrive(driveHelper.getCredential(activity, accountName));
						}
						
						// First run only: find or create the top backup folder in root, then find
						// or create "apps" inside it, caching both ids in preferences.
						if (driveAppsFolderId == null)
						{
							String rootId = "root";
							String appFolder = "";
							
							
							String backupsFolderFolder = AppUtils.defaultFolderName(activity.getString(R.string.backups));
							// The folder name comes from the "drive_dir" preference, with the
							// localised "backups" string as the default. Both pass through
							// defaultFolderName.
							final String personalizedFolder = AppUtils.defaultFolderName(AppUtils.getDefaultPrefString(activity, "drive_dir", backupsFolderFolder));
							
							boolean appFolderFound = false;
							
							final String query2 = "'" + rootId + "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false and name = '" + personalizedFolder + "'";
							
							driveFileList = driveHelper.listFiles(driveService, query2);
							
							if (driveFileList != null)
							{
								for (File f : driveFileList)
								{
									if (f.getName().contentEquals(personalizedFolder))
									{
										appFolder = f.getId();
										appFolderFound = true;
										break;
									}
								}
							}

							// The folder is created when the query finds no exact name match,
							// including when the query returns null.
							if (!appFolderFound)
								appFolder = driveHelper.uploadFile(driveService, personalizedFolder, null, null, "application/vnd.google-apps.folder", null).getId();
							
							// The main folder id is stored only if none is saved yet, so an
							// existing setting is kept.
							if (AppUtils.getDefaultPrefString(activity, "drive_folder_id", null) == null)
								AppUtils.putDefaultPrefString(activity, "drive_folder_id", appFolder);
							
							
							if (driveFileList != null)
								driveFileList.clear();
							
							boolean foundApps = false;
							final String appsFolder="apps";
							final String query3 = "'" + appFolder + "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false and name = '" +  appsFolder + "'";
							
							driveFileList = driveHelper.listFiles(driveService, query3);
							
							// If the apps-folder query returns null, no folder is created and the
							// id stays null. No files are then listed on this run.
							if ((driveFileList != null) && (driveAppsFolderId == null))
							{
								for (File f : driveFileList)
								{
									if (f.getName().contentEquals(appsFolder))
									{
										driveAppsFolderId = f.getId();
										AppUtils.putDefaultPrefString(activity, "drive_folder_id_apps", driveAppsFolderId);
										foundApps = true;
										break;
									}
								}

	
								if (driveFileList != null)
									driveFileList.clear();
								
								if  (!foundApps)
								{
									driveAppsFolderId = driveHelper.uploadFile(driveService, appsFolder, null, appFolder, "application/vnd.google-apps.folder", null).getId();
									AppUtils.putDefaultPrefString(activity, "drive_folder_id_apps", driveAppsFolderId);
								}
							}
						}
						
						if (driveAppsFolderId != null)
						{
							// Only .properties and gzip-typed files in the apps folder are listed.
							// Their names are then matched against the package~versionCode~version
							// names.
							final String query4 = "'" + driveAppsFolderId + "' in parents and (mimeType='application/x-properties' or mimeType='application/x-gzip') and trashed=false";

							driveFileList = driveHelper.listFiles(driveService, query4);
						}
						
						if ((driveFileList != null))
						{
							for (File f : driveFileList)
								driveFiles.add(f.getName());
						}
						
						try
						{
							// Only the storage quota field is requested, for the space display.
							// Failure leaves storageInfo null.
							storageInfo = driveService.about().get().setFields("storageQuota").execute();
						}
						catch (Exception e){}
					}
					
					
					for (ApplicationInfo packageInfo : packages)
					{
						try
						{
							if (!existsCV.containsKey(packageInfo.packageName))
							{
								existsCV.put(packageInfo.packageName, "v");
	
								PackageInfo p = packageManager.getPackageInfo(packageInfo.packageName, 0);
								java.io.File file;
								
								if (p.applicationInfo.publicSourceDir != null)
									file = new java.io.File(p.applicationInfo.publicSourceDir);
								else file = new java.io.File(p.applicationInfo.sourceDir);
								
								String label=p.applicationInfo.loadLabel(packageManager).toString();
								String appVersion = p.versionName;
								
								if (appVersion == null)
									appVersion = "";
								else if (AppUtils.containsAnyChar(appVersion))
									appVersion = "";
								else if (appVersion.length() > 25)
									appVersion = "";
								
								Drawable statusIcon;
								
								if (!p.applicationInfo.publicSourceDir.endsWith(".apk"))
									statusIcon = protectedAppIcon;
								else
									statusIcon = notBackedUpIcon;
								
								String fileName = p.packageName + "~" + p.versionCode + "~" + appVersion;
	
								if (fileName.contains("/"))
									fileName = fileName.replaceAll("/", "");

								Drawable locationIcon;
							
								if ((p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
									locationIcon = sdCardLocationIcon;
								else
									locationIcon = phoneLocationIcon;
									
								if (((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
								{
									if (showSystemApps)
									{
										if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
										{
											if (driveFiles.contains(fileName + ".properties") && driveFiles.contains(fileName + ".zip"))
												statusIcon = backupOkIcon;
										}
										else if (driveFiles.contains(fileName + ".properties"))
											statusIcon = backupOkIcon;

										addAppEntry(label, appVersion, p.versionCode, p.packageName, AppUtils.parseColorOrDefault("#D62121", Color.RED), file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
										publishProgress();
									}
								}
								else
								{
									if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
									{
										if (driveFiles.contains(fileName + ".properties") && driveFiles.contains(fileName + ".zip"))
											statusIcon = backupOkIcon;
									}
									else if (driveFiles.contains(fileName + ".properties"))
										statusIcon = backupOkIcon;
									
									addAppEntry(label, appVersion, p.versionCode, p.packageName, -1, file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
									publishProgress();
								}
							}
						} 
						catch (Exception e)	{}
					}

					if (existsCV != null)
						existsCV.clear();
				} 
				catch (Exception e2)
				{
					// Any exception in the whole Drive and scan block, or an OutOfMemoryError,
					// ends the load and triggers the failure alert after display.
					connectionFailed = true;
				}

			}
			catch (OutOfMemoryError err)
			{
				connectionFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{	
			try
			{
				if(appsCountView!=null)
					appsCountView.setText(activity.getString(R.string.apps, appCount++));
			}
			catch (Exception e){}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						if (progressDialog != null)
							progressDialog.dismiss();
						
						if ((appList != null) && !appList.isEmpty())
						{
							final String sortBy = AppUtils.getDefaultPrefString(activity, "sort_by", "name");
							
							try
							{
								if (sortBy.contentEquals("name"))
									Collections.sort(appList, nameComparator);
							
								if (sortBy.contentEquals("date"))
									Collections.sort(appList, dateComparator);
							
								if (sortBy.contentEquals("size"))
									Collections.sort(appList, sizeComparator);
								
							}
							catch (Exception e){}

							adapter = new AppAdapter(activity, R.layout.app_row_installed, appList);
							
							if (listView != null)
							{
								if (adapter != null)
								{
									listView.setCacheColorHint(Color.TRANSPARENT);
									listView.setAdapter(adapter);
								}
								
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
								{
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
									{
										applyCheckState = false;
										
										ViewHolder holder = (ViewHolder)view.getTag();
										
										if (holder != null)
										{
		                                    if (holder.checkBox.isChecked())
		                                        holder.checkBox.setChecked(false);
		                                    else
		                                        holder.checkBox.setChecked(true);
										}

									}
								});
								
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
								{
									@Override
									public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
									{
										applyCheckState = false;
										
										selectedHolder = (ViewHolder)view.getTag();
										
										if (selectedHolder != null)
										{
											longPressed = true;
											showAppActionDialog(findOwnApp());
										}
										
										return true;
									}
								});
							}
	
							try
							{
								listView.setVisibility(View.VISIBLE);
							}
							catch (Exception e){}

							appCount = appList.size();
						}
						
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, appCount));

						// Unlike Dropbox, this toast depends only on the network state seen at the
						// start of the load.
						if (!connected)
							Toast.makeText(activity, activity.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();

						AppUtils.updateDriveSpace(activity, storageInfo);

						AppUtils.selectTextViews(activity);
						
						if (connectionFailed)
						{
							AppUtils.showAlertDialog(activity, "Can't connect to Google Drive.<br>If the problem persist try to disconnect and connect again to Google Drive and change Google Drive folder in Settings.<br>",
													 activity.getString(R.string.backup_completed), 1, R.string.ok, 0, true, true);
						}
					}
					catch (Exception e){}
					
					// Saved even when display failed, then cleared for the next load.
					AppUtils.saveStringList(driveFiles, activity, "all_drive_apps");
					
					try
					{
						if (driveFiles != null)
							driveFiles.clear();
					}
					catch (Exception e){}
				}
			});
		}
	}
	
	/**
	 * Final step of the OneDrive path. It runs after listOneDriveAppFiles has filled
	 * oneDriveFiles, builds the list against those names, and fetches the quota with the stored
	 * access token.
	 */
	class OneDriveLoadTask extends AsyncTask<Void, Integer, Void>
	{
		TextView appsCountView;
		String quota;
		String available;
		float usedPercent;
		boolean connected;
		boolean connectionFailed;
		
		@Override
		protected void onPreExecute()
		{
			// No progress dialog is made here. The connectDialog opened by loadOneDriveApps stays
			// up until onPostExecute dismisses it.
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						appsCountView = (TextView)activity.findViewById(R.id.appsNum);
					
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, 0));
						
						appCount = 0;
						TextView locationTV = (TextView)activity.findViewById(R.id.locationTextView);
						
						if (locationTV != null)
							locationTV.setText(activity.getString(R.string.onedrive));
					}
					catch (Exception e){}
				}
			});
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{	
			try
			{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			}
			catch (Exception e){}
			
			InputStream is;
			BufferedReader reader;
			StringBuilder sb;
			
			try
			{
				try
				{
					ContentValues existsCV = new ContentValues();
					connected = AppUtils.isNetworkAvailable(activity);

					// Always rebuilt, like the Drive loader. There is no null or network guard
					// before the scan.
					appList = new ArrayList<AppEntry>();

					List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);		
					
					final Drawable phoneLocationIcon = activity.getResources().getDrawable(R.drawable.phone);
					final Drawable sdCardLocationIcon = activity.getResources().getDrawable(R.drawable.sdcard);
					final Drawable backupOkIcon = activity.getResources().getDrawable(R.drawable.backupok);
					final Drawable notBackedUpIcon = activity.getResources().getDrawable(R.drawable.notbackedup);
					final Drawable protectedAppIcon = activity.getResources().getDrawable(R.drawable.protectedapp);
					boolean showSystemApps = AppUtils.getDefaultPrefBoolean(activity, "system_apps", false);
					
					for (ApplicationInfo packageInfo : packages)
					{
						try
						{
							if (!existsCV.containsKey(packageInfo.packageName))
							{
								existsCV.put(packageInfo.packageName, "v");
	
								PackageInfo p = packageManager.getPackageInfo(packageInfo.packageName, 0);
								java.io.File file;
								
								if (p.applicationInfo.publicSourceDir != null)
									file = new java.io.File(p.applicationInfo.publicSourceDir);
								else file = new java.io.File(p.applicationInfo.sourceDir);
								
								String label = p.applicationInfo.loadLabel(packageManager).toString();
								String appVersion = p.versionName;
								
								if (appVersion == null)
									appVersion = "";
								else if (AppUtils.containsAnyChar(appVersion))
									appVersion = "";
								else if (appVersion.length() > 25)
									appVersion = "";
								
								Drawable statusIcon;
								
								if (!p.applicationInfo.publicSourceDir.endsWith(".apk"))
									statusIcon = protectedAppIcon;
								else
									statusIcon = notBackedUpIcon;
								
								String fileName = p.packageName + "~" + p.versionCode + "~" + appVersion;
	
								if (fileName.contains("/"))
									fileName = fileName.replaceAll("/", "");

								Drawable locationIcon;
							
								if ((p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
									locationIcon = sdCardLocationIcon;
								else
									locationIcon = phoneLocationIcon;
								
								if (((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
								{
									if (showSystemApps)
									{
										if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
										{
											// oneDriveFiles is filled in the listing callback
											// before this task starts, so it holds the names of
											// the apps folder.
											if (oneDriveFiles.contains(fileName + ".properties") && oneDriveFiles.contains(fileName + ".zip"))
												statusIcon = backupOkIcon;
										}
										else if (oneDriveFiles.contains(fileName + ".properties"))
											statusIcon = backupOkIcon;
			
										addAppEntry(label, appVersion, p.versionCode, p.packageName, AppUtils.parseColorOrDefault("#D62121", Color.RED), file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
										publishProgress();
									}
								}
								else
								{
									if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
									{
										if (oneDriveFiles.contains(fileName + ".properties") && oneDriveFiles.contains(fileName + ".zip"))
											statusIcon = backupOkIcon;
									}
									else if (oneDriveFiles.contains(fileName + ".properties"))
										statusIcon = backupOkIcon;
									
									addAppEntry(label, appVersion, p.versionCode, p.packageName, -1, file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
									publishProgress();
								}
							}
						} 
						catch (Exception e)	{}
					}
					
					if (existsCV != null)
						existsCV.clear();
					
					final URL oneDriveQuotaUrl = new URL("https://apis.live.net/v5.0/me/skydrive/quota?access_token=" + oneDriveAccessToken);
							
					HttpURLConnection urlConnection = (HttpURLConnection) oneDriveQuotaUrl.openConnection();
					// Only the connect step has a 5-second limit. An exception from the request
					// skips the quota and leaves the space values unset.
					urlConnection.setConnectTimeout(5000);
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					is = urlConnection.getInputStream();
					sb = new StringBuilder();
					reader = new BufferedReader(new InputStreamReader(is));
							
					String line = null;
							
					try
					{
						while ((line = reader.readLine()) != null)
							sb.append(line);
					}
					catch (Exception e){}
					finally
					{
						// parse whatever was read, even after a read error
						JSONObject respObj = new JSONObject(sb.toString());

						quota = respObj.optString("quota");
						available = respObj.optString("available");
						// The used share is the percentage of quota not available. For example,
						// quota 5000 and available 2000 give (3000 / 5000) × 100 = 60.
						usedPercent = (((float)(Long.valueOf(quota) - Long.valueOf(available)) / (float)Long.valueOf(quota)) * 100);
					}
							
					return null;
				}
				catch (Exception e){}
			}
			catch (OutOfMemoryError e)
			{
				// Only an OutOfMemoryError sets the failure flag. Other exceptions end the task
				// silently.
				connectionFailed = true;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{	
			try
			{
				if(appsCountView!=null)
					appsCountView.setText(activity.getString(R.string.apps, appCount++));
			}
			catch (Exception e){}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						// Closes the dialog opened before sign-in. It is the only progress UI on
						// this path.
						if (connectDialog != null)
							connectDialog.dismiss();
					}
					catch (Exception e){}
					
					try
					{
						if ((appList != null)  && !appList.isEmpty())
						{
							final String sortBy = AppUtils.getDefaultPrefString(activity, "sort_by", "name");
							
							try
							{
								if (sortBy.contentEquals("name"))
									Collections.sort(appList, nameComparator);
							
								if (sortBy.contentEquals("date"))
									Collections.sort(appList, dateComparator);
							
								if (sortBy.contentEquals("size"))
									Collections.sort(appList, sizeComparator);
							}
							catch (Exception e){}
							
							adapter = new AppAdapter(activity, R.layout.app_row_installed, appList);
							
							if (listView != null)
							{
								if (adapter != null)
								{
									listView.setCacheColorHint(Color.TRANSPARENT);
									listView.setAdapter(adapter);
								}
								
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
								{
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
									{
										applyCheckState = false;
										
										ViewHolder holder = (ViewHolder)view.getTag();
										
										if (holder != null)
										{
		                                    if (holder.checkBox.isChecked())
		                                        holder.checkBox.setChecked(false);
		                                    else
		                                        holder.checkBox.setChecked(true);
										}

									}
								});
								
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
								{
									@Override
									public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
									{
										applyCheckState = false;
										
										selectedHolder = (ViewHolder)view.getTag();
										
										if (selectedHolder != null)
										{
											longPressed = true;
											showAppActionDialog(findOwnApp());
										}
										
										return true;
									}
								});
								
							}
							
							try
							{
								listView.setVisibility(View.VISIBLE);
							}
							catch (Exception e){}

							appCount = appList.size();
						}
						
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, appCount));
						
						if (!connected)
							Toast.makeText(activity, activity.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
					
						// Receives the raw quota and available strings along with the computed
						// percentage. They may still be null if the request failed.
						AppUtils.updateOneDriveSpace(activity, quota, available, usedPercent);

						try
						{
							// The names were already saved by listOneDriveAppFiles, so clearing
							// here loses nothing stored.
							if (oneDriveFiles != null)
								oneDriveFiles.clear();
						}
						catch (Exception e){}

						AppUtils.selectTextViews(activity);
						
						if (connectionFailed)
						{
							AppUtils.showAlertDialog(activity, "Can't connect to OneDrive.<br>If the problem persist try to disconnect and connect again to OneDrive and change OneDrive folder in Settings.<br>",
													 activity.getString(R.string.backup_completed), 1, R.string.ok, 0, true, true);
						}
					}
					catch (Exception e){}
				}
			});
		}
	}

	
	/**
	 * Starts the OneDrive path: it shows a wait dialog, resets the count and location views, and
	 * signs in on the first call. On success it lists the cached apps folder or goes on to find
	 * it. Later calls reuse the signed-in client and list the cached folder directly.
	 */
	private void loadOneDriveApps()
	{
		connectDialog = new ProgressDialog(activity);
		connectDialog.setMessage(activity.getString(R.string.please_wait));

		connectDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Only sets the flag and closes the dialog. Callbacks already running still
					// finish and may start the loader.
					cancelRequested = true;
					dialog.dismiss();
				}
			});
		
		connectDialog.show();
		
		try
		{
			listView = (ListView)activity.findViewById(R.id.app_check_list);
			listView.setVisibility(View.GONE);
			TextView appsCountView = (TextView)activity.findViewById(R.id.appsNum);
			
			if (appsCountView != null)
				appsCountView.setText(activity.getString(R.string.apps, 0));
			
			appCount = 0;
			TextView locationTV = (TextView)activity.findViewById(R.id.locationTextView);
			
			if (locationTV != null)
				locationTV.setText(activity.getString(R.string.onedrive));
		}
		catch (Exception e){}

		
		try
		{
	   		final boolean isConnected = AppUtils.isNetworkAvailable(activity);

			if (isConnected)
			{
				// The apps-folder id cached by an earlier find or create. When it is null, the
				// folder is looked up after sign-in.
				final String folderId = AppUtils.getDefaultPrefString(activity, "onedrive_folder_apps_id", null);
				
				if (oneDriveAuth == null)
				{
					oneDriveAuth = new o(activity, "YOUR_ONEDRIVE_CLIENT_ID");
							
					oneDriveAuth.a(Arrays.asList(AppState.ONEDRIVE_SCOPES), new q() 
					{
						@Override
					    public void a(p exception, Object userState) 
						{
							Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
						}
	
						@Override
					    public void a(z status, s session, Object userState) 
						{
							if (status == z.CONNECTED)
							{
								oneDriveClient = new r(session);
			            	
								if (oneDriveClient != null)
								{
									oneDriveAccessToken = session.a();
						   
						    		// A cached id goes straight to listing. Otherwise the parent
						    		// folder is searched for "apps".
						    		if (folderId != null)
						    			listOneDriveAppFiles(folderId);
						    		else
						    			findOneDriveAppsFolder();
								}	    		
					    		else 
					    		{
					    			try
					    			{
										if (connectDialog != null)
											connectDialog.dismiss();
					    				
					    			}
					    			catch (Exception e){}
					    			
					    			// Any state other than CONNECTED, or no client, closes the
					    			// wait dialog and shows a toast.
					    			Toast.makeText(activity, "Not Connected", Toast.LENGTH_LONG).show();
					    		}
							}
							else 
							{
								try
					    		{
									if (connectDialog != null)
										connectDialog.dismiss();
						    				
					    		}
								catch (Exception e){}
								
								Toast.makeText(activity, "Not Connected", Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				else
					listOneDriveAppFiles(folderId);
			}
		}
		catch (Exception e){}
	}
	
	/**
	 * Lists the folders under the id stored in "onedrive_folder_id" and caches the id of the one
	 * named "apps". The finally block then lists that folder, or creates it when it was not found,
	 * so exactly one of the two always follows the response.
	 */
	private void findOneDriveAppsFolder()
	{
		if (oneDriveClient != null)
		{
			final String folderId = AppUtils.getDefaultPrefString(activity, "onedrive_folder_id", null);

			oneDriveClient.b(folderId + "/files?filter=folders", new y()
			{
			    @Override
				public void a(w response) 
				{
					String appsFolderId = "";
					
					try
					{
						final JSONArray data = response.a().getJSONArray("data");	
						
						for (int i = 0; i < data.length(); i++)
						{
							final JSONObject folder = (JSONObject) data.get(i);
							final String name = folder.optString("name");
							
							// Only an exact, case-sensitive "apps" name counts; the first match
							// wins.
							if (name.contentEquals("apps"))
							{
								appsFolderFound = true;
								appsFolderId = folder.optString("id");
								AppUtils.putDefaultPrefString(activity, "onedrive_folder_apps_id", appsFolderId);
								break;
							}
						}
					}
					catch (Exception e){}
					finally
					{
						if (appsFolderFound)
							listOneDriveAppFiles(appsFolderId);
						else
							createOneDriveAppsFolder("apps", folderId);
					}
				}

			    @Override
			    public void a(x e, w response) 
			    {
			    	Toast.makeText(activity, "Error reading folder: " + e.getMessage(), Toast.LENGTH_LONG).show();
			    }
			});
		}
	}
	
	
	/**
	 * Creates a folder with the given name under parentId from a JSON body holding only "name". On
	 * success it caches the new id under "onedrive_folder_apps_id" and lists the folder, which
	 * leads on to OneDriveLoadTask.
	 */
	private void createOneDriveAppsFolder(final String name, final String parentId)
	{	
		try
		{		
	   		final JSONObject payload = new JSONObject();
	    	payload.put("name", name);

	    	oneDriveClient.a(parentId, payload, new y()
	    	{
	    		public void a(x e, w response) {}
                
	    		@Override
	            public void a(w response) 
	            {
                      JSONObject result = null;
                      
	                 try 
	                 {
	                	 result = response.a();
	                     AppUtils.putDefaultPrefString(activity, "onedrive_folder_apps_id", result.optString("id"));
	                 } 
	                 catch (Exception e) {}
	                 
	                 listOneDriveAppFiles(result.optString("id"));
	            }
	            	    		
	  		});
		}
		catch (Exception e){}
	}
	
	/**
	 * Reads the names of the files in the folder, saves them under "all_onedrive_apps" and starts
	 * OneDriveLoadTask. The finally block starts the task even when parsing failed, in which case
	 * every app shows as not backed up.
	 */
	private void listOneDriveAppFiles(final String folderId)
    {  
		oneDriveClient.b(folderId + "/files", new y() 
        {
		    @Override
		    public void a(w response) 
		    {
		        // A new list per response, so names from an earlier listing never mix in.
		        oneDriveFiles = new ArrayList<String>();

		        try
		        {         
		        	final JSONArray data = response.a().getJSONArray("data");
		        	JSONObject file;
		        	String name;
		        	
		        	for (int i=0; i < data.length(); i++)
		        	{
		        		file = (JSONObject) data.get(i);
		        		name = file.optString("name");
		        		oneDriveFiles.add(name);
		        	}
		        }
		        catch (Exception e){}
		        finally
	        	{
					AppUtils.saveStringList(oneDriveFiles, activity, "all_onedrive_apps");
		        	new OneDriveLoadTask().execute();
	        	}
		    }

		    @Override
		    public void a(x e, w response) 
		    {
			    // On a listing error the loader never starts. The toast and the closed dialog are
			    // all the user sees.
			    Toast.makeText(activity, "Error reading folder: " + e.getMessage(), Toast.LENGTH_LONG).show();
			    
			    try
			    {
					if (connectDialog != null)
						connectDialog.dismiss();
			    }
			    catch (Exception e1){}
		    }
		});
    }	
	
	/**
	 * Loads the list with the backup status taken from the item names in the Box apps folder. It
	 * finds or creates that folder on first use and caches its id under "box_folder_id_apps".
	 */
	class BoxLoadTask extends AsyncTask<Void, Integer, Void>
	{
		TextView appsCountView;
		boolean connected;
		com.b.a.s.a_2 boxSession;
		
		@Override
		protected void onPreExecute()
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						listView = (ListView)activity.findViewById(R.id.app_check_list);
						listView.setVisibility(View.GONE);
						
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.please_wait));

						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{			
										if ((currentTask != null) && (currentTask.getStatus() == Status.RUNNING))
										{
											cancelRequested = true;
											currentTask.cancel(true);
										}
									}
									catch (Exception e){}
									
									dialog.dismiss();
								}
							});
						
						progressDialog.show();
						appsCountView = (TextView)activity.findViewById(R.id.appsNum);
					
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, 0));
						
						appCount = 0;
						TextView locationTV = (TextView)activity.findViewById(R.id.locationTextView);
						
						if (locationTV != null)
							locationTV.setText(activity.getString(R.string.box));
					}
					catch (Exception e){}
				}
			});

		}
		
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				
			try
			{
				connected = AppUtils.isNetworkAvailable(activity);

				// As with Dropbox, the scan runs only with network and no list already loaded.
				if ((appList == null) && connected)
				{
					ContentValues existsCV = new ContentValues();
					
					if (boxFiles != null)
						boxFiles.clear();
					else
						boxFiles = new ArrayList<String>();
					
					appList = new ArrayList<AppEntry>();

					List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);		
					
					final Drawable phoneLocationIcon = activity.getResources().getDrawable(R.drawable.phone);
					final Drawable sdCardLocationIcon = activity.getResources().getDrawable(R.drawable.sdcard);
					final Drawable backupOkIcon = activity.getResources().getDrawable(R.drawable.backupok);
					final Drawable notBackedUpIcon = activity.getResources().getDrawable(R.drawable.notbackedup);
					final Drawable protectedAppIcon = activity.getResources().getDrawable(R.drawable.protectedapp);
					boolean showSystemApps = AppUtils.getDefaultPrefBoolean(activity, "system_apps", false);

					// A new client is made on every load.
					boxClient = CloudAppBackup.createBoxClient(activity);
						
					String folderId = AppUtils.getDefaultPrefString(activity, "box_folder_id_apps", null);
					i appFiles = null;
						
					if (folderId == null)
					{	
						final String folderMainId = AppUtils.getDefaultPrefString(activity, "box_folder_id", null);
						appFiles = new i(boxClient, folderMainId);
	
						boolean appsFolderFound = false;
						
						// Items of type i.a_2 whose a() equals "apps" supply the folder id from
						// c(). The first match is cached.
						for (j.a_2 info : appFiles)
						{
							if (info instanceof i.a_2)
							{
								if ((info.a() != null) && info.a().contentEquals("apps"))
								{
									appsFolderFound = true;
									
									folderId = info.c();
									AppUtils.putDefaultPrefString(activity, "box_folder_id_apps", folderId);
									break;
								}
							}
						}
						
						if (!appsFolderFound)
						{
							// When no match is found, the id comes from appFiles.a("apps"). If
							// that returns null, folderId stays null.
							final i.a_2 appsFolder = appFiles.a("apps");
			
							if (appsFolder != null)
							{
								folderId = appsFolder.c();
								AppUtils.putDefaultPrefString(activity, "box_folder_id_apps", folderId);
							}
						}
								
						// The listing is rebuilt for the resolved id, so the file loop below reads
						// the apps folder rather than the main folder.
						appFiles = new i(boxClient, folderId);
					}
					else
						appFiles = new i(boxClient, folderId);

					if (boxClient != null)
					{
						try
						{
							for (j.a_2 info : appFiles)
							{
								try
								{
									// Only items not of type i.a_2 are recorded, by their a()
									// value.
									if (!(info instanceof i.a_2))
										boxFiles.add(info.a());
								}
								catch (Exception e){}
							}
						}
						catch (Exception e){}
						
						// Kept for the space display in onPostExecute.
						boxSession = com.b.a.s.a(boxClient).a();
					}
					
					for (ApplicationInfo packageInfo : packages)
					{
						try
						{
							if (!existsCV.containsKey(packageInfo.packageName))
							{
								existsCV.put(packageInfo.packageName, "v");
	
								PackageInfo p = packageManager.getPackageInfo(packageInfo.packageName, 0);
								java.io.File file;
								
								if (p.applicationInfo.publicSourceDir != null)
									file = new java.io.File(p.applicationInfo.publicSourceDir);
								else file = new java.io.File(p.applicationInfo.sourceDir);
								
								final String label = p.applicationInfo.loadLabel(packageManager).toString();
								String appVersion = p.versionName;
								
								if (appVersion == null)
									appVersion = "";
								else if (AppUtils.containsAnyChar(appVersion))
									appVersion = "";
								else if (appVersion.length() > 25)
									appVersion = "";
								
								Drawable statusIcon;
								
								if (!p.applicationInfo.publicSourceDir.endsWith(".apk"))
									statusIcon = protectedAppIcon;
								else
									statusIcon = notBackedUpIcon;
								
								String fileName = p.packageName + "~" + p.versionCode + "~" + appVersion;
	
								if (fileName.contains("/"))
									fileName = fileName.replaceAll("/", "");
								
								Drawable locationIcon;
							
								if ((p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
									locationIcon = sdCardLocationIcon;
								else
									locationIcon = phoneLocationIcon;
									
								if (((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
								{
									if (showSystemApps)
									{
										if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
										{
											if (boxFiles.contains(fileName + ".properties") && boxFiles.contains(fileName + ".zip"))
												statusIcon = backupOkIcon;
										}
										else if (boxFiles.contains(fileName + ".properties"))
											statusIcon = backupOkIcon;
	
										addAppEntry(label, appVersion, p.versionCode, p.packageName, AppUtils.parseColorOrDefault("#D62121", Color.RED), file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
										publishProgress();
									}
								}
								else
								{
									if (p.applicationInfo.publicSourceDir.endsWith(".apk"))
									{
										if (boxFiles.contains(fileName + ".properties") && boxFiles.contains(fileName + ".zip"))
											statusIcon = backupOkIcon;
									}
									else if (boxFiles.contains(fileName + ".properties"))
										statusIcon = backupOkIcon;
									
									addAppEntry(label, appVersion, p.versionCode, p.packageName, -1, file.length(), file.lastModified(), locationIcon, statusIcon, file.getPath(), p.applicationInfo.dataDir);
									publishProgress();
								}
							}
						} 
						catch (Exception e)	{}
					}

					if (existsCV != null)
						existsCV.clear();
				}
			}
			catch (Exception e){}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{	
			try
			{
				if(appsCountView!=null)
					appsCountView.setText(activity.getString(R.string.apps, appCount++));
			}
			catch (Exception e){}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						if (progressDialog != null)
							progressDialog.dismiss();
						
						if ((appList != null)  && !appList.isEmpty())
						{
							try
							{
								final String sortBy = AppUtils.getDefaultPrefString(activity, "sort_by", "name");
								
								if (sortBy.contentEquals("name"))
									Collections.sort(appList, nameComparator);
							
								if (sortBy.contentEquals("date"))
									Collections.sort(appList, dateComparator);
							
								if (sortBy.contentEquals("size"))
									Collections.sort(appList, sizeComparator);
							}
							catch (Exception e){}
							
							adapter = new AppAdapter(activity, R.layout.app_row_installed, appList);
							
							if (listView != null)
							{
								if (adapter != null)
								{
									listView.setCacheColorHint(Color.TRANSPARENT);
									listView.setAdapter(adapter);
								}
								
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
								{
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
									{
										applyCheckState = false;
										
										ViewHolder holder = (ViewHolder)view.getTag();
										
										if (holder != null)
										{
		                                    if (holder.checkBox.isChecked())
		                                        holder.checkBox.setChecked(false);
		                                    else
		                                        holder.checkBox.setChecked(true);
										}

									}
								});
								
								listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
								{
									@Override
									public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
									{
										applyCheckState = false;
										
										selectedHolder = (ViewHolder)view.getTag();
										
										if (selectedHolder != null)
										{
											longPressed = true;
											showAppActionDialog(findOwnApp());
										}
										
										return true;
									}
								});
								
							}
							
							try
							{
								listView.setVisibility(View.VISIBLE);
							}
							catch (Exception e){}

							appCount = appList.size();
						}
						
						if (appsCountView != null)
							appsCountView.setText(activity.getString(R.string.apps, appCount));
						
						if (!connected)
							Toast.makeText(activity, activity.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
					
						AppUtils.updateBoxSpace(activity, boxSession);
						
						AppUtils.selectTextViews(activity);
					}
					catch (Exception e){}
					
					// Saved even when display failed, then cleared.
					AppUtils.saveStringList(boxFiles, activity, "all_box_apps");
					
					if (boxFiles != null)
						boxFiles.clear();
				}
			});
		}
	}
	

	/**
	 * Asks for the export folder, unless AppState.skipFolderDialog is set. It offers radio buttons
	 * for up to three storage roots plus a text field. OK validates the path with
	 * isWritableFolder, then stores it as "exportdir" and points appsDir at its "apps" subfolder.
	 * Without mounted external storage only a toast shows.
	 */
	protected void showFolderDialog(String path) 
	{
		if (!AppState.skipFolderDialog) 
		{
			try 
			{
				if (path == null)
					path = Environment.getExternalStorageDirectory().toString() + "/Backups";
			} 
			catch (Exception e) {}
			
			if (AppUtils.isExternalStorageMounted()) 
			{
				final EditText pathInput;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(activity.getString(R.string.set_export_path));

				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

				pathInput = new EditText(activity);

				// work out the root storage path for Default, External Storage 1 and External Storage 2
				final ArrayList<String> storageRoots = AppUtils.getStorageRoots(activity);

				RadioGroup storages = new RadioGroup(activity);
				storages.setLayoutParams(new RadioGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				storages.setOrientation(LinearLayout.VERTICAL);

				// Only indices 0, 1 and 2 get a button, so any further roots are ignored.
				for (int i = 0; i < storageRoots.size(); i++) 
				{
					if (i == 0) 
					{
						RadioButton defaultStorage = new RadioButton(activity);
						defaultStorage.setText(activity.getString(R.string.default_storage));
						defaultStorage.setLayoutParams(new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
						defaultStorage.setTextColor(Color.WHITE);
						defaultStorage.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								// Picking a root replaces the field with that root, "/" and the
								// localised backups folder name.
								pathInput.setText(storageRoots.get(0)
										+ "/" + activity.getString(R.string.backups));
							}
						});
						storages.addView(defaultStorage);
						// A button is pre-selected when the current path starts with its root, so
						// the starting path decides which storage appears chosen.
						if (path.startsWith(storageRoots.get(0)))
							defaultStorage.setChecked(true);
					}
					if (i == 1) 
					{
						String location = activity.getString(R.string.external_storage) + " 1";
						RadioButton ext1Storage = new RadioButton(activity);
						ext1Storage.setText(location);
						ext1Storage.setLayoutParams(new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
						ext1Storage.setTextColor(Color.WHITE);
						ext1Storage.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								pathInput.setText(storageRoots.get(1) + "/" + activity.getString(R.string.backups));
							}
						});
						storages.addView(ext1Storage);
						if (path.startsWith(storageRoots.get(1)))
							ext1Storage.setChecked(true);
					}
					if (i == 2)
					{
						String location = activity.getString(R.string.external_storage) + " 2";
						RadioButton ext2Storage = new RadioButton(activity);
						ext2Storage.setText(location);
						ext2Storage.setLayoutParams(new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
						ext2Storage.setTextColor(Color.WHITE);
						ext2Storage.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								pathInput.setText(storageRoots.get(2) + "/" + activity.getString(R.string.backups));
							}
						});
						storages.addView(ext2Storage);
						if (path.startsWith(storageRoots.get(2)))
							ext2Storage.setChecked(true);
					}
				}

				if (pathInput != null) 
				{
					pathInput.setText(path);
				}

				layout.addView(storages);
				layout.addView(pathInput);
				
				builder.setView(layout);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						String exportPath = pathInput.getText().toString();
						
						try 
						{
							// An unwritable path closes the dialog without saving, since
							// isWritableFolder has already shown its own warning or dialog.
							if (!isWritableFolder(exportPath)) 
								return;
						}
						catch (Exception e) 
						{
							// On an exception the dialog reopens at the default backup directory
							// with a cannot-write toast.
							showFolderDialog(AppUtils.getBackupDirectory(activity));
							Toast.makeText(activity, activity.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
							return;
						}

						AppUtils.putDefaultPrefString(activity, "exportdir", exportPath);
						// Only appsDir and the preference change. The list already shown keeps its
						// old status until the next load.
						appsDir = exportPath + java.io.File.separator + "apps";
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}
				});
				
				builder.setNeutralButton(R.string.browse,	new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						Intent intent = new Intent(activity, FolderFileList.class);
						intent.putExtra("pickFolder", "true");
						intent.putExtra("folder", pathInput.getText().toString());
						// Request code 4. The path currently typed is passed as the starting
						// folder.
						activity.startActivityForResult(intent, 4);
					}
				});
				
				folderDialog = builder.create();

				folderDialog.show();

				// Finds the platform's alert title view by name in order to shrink its text. If
				// the id is not found, the title keeps its size.
				int alertTitle = activity.getResources().getIdentifier("alertTitle", "id", "android");
				TextView alertTitleView = (TextView) folderDialog.findViewById(alertTitle);

				if (alertTitleView != null)
					alertTitleView.setTextSize(15);
			}
			else
				Toast.makeText(activity, activity.getString(R.string.no_external_storage), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Returns true when a temp file can be written under path. On API 21 or later it also returns
	 * true when a document file exists for path, saving it as "exportdir". It returns false after
	 * showing a warning on API 19 to 20 when any app-specific external directory is unwritable,
	 * and below API 19 with a toast. Reaching the end, including after a caught exception, yields
	 * true.
	 */
	@SuppressLint("NewApi")
	private boolean isWritableFolder(String path) 
	{
		boolean returnValue = false;

		try 
		{
			if (AppUtils.canWriteFile(activity, path + "/tmpFile")) 
				return true;
			else 
			{
				// API 19 and 20 only: every app-specific external files directory is checked
				// through the content resolver.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) 
				{
					java.io.File[] externalStorages = activity.getExternalFilesDirs(null);
					
					if (externalStorages != null) 
					{	
						for (java.io.File externalStorage: externalStorages) 
						{
							if (!AppUtils.canWriteViaResolver(activity, externalStorage.getPath())) 
							{
								// The first unwritable directory triggers the SD-card warning for
								// that directory, and the check stops there.
								showSdCardWarning(externalStorage.getPath());
								return returnValue;
							}
						}
					}
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
				{
					// A null document file means no tree access was granted for this path, so the
					// Lollipop dialog is shown instead.
					if (AppUtils.getDocumentFileFor(path, activity) == null) 
					{
						AppUtils.showLollipopDialog(activity);
						return returnValue;
					}
					
					// The path is saved here as well, before the OK handler saves it again.
					AppUtils.putDefaultPrefString(activity, "exportdir", path);
				} 
				else 
				{
					try
					{
						Toast.makeText(activity, activity.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
						return returnValue;
					}
					catch (Exception e){}
				}
			}
		} 
		catch (Exception e){}
		
		return true;
	}
	
	/**
	 * Explains, in an HTML message with a help link, that only the app's own folder is writable on
	 * that card. OK reopens the folder dialog at path + "/" + the backups name.
	 */
	private void showSdCardWarning(final String path) 
	{
		try 
		{
			String aboutMessage = activity.getString(R.string.sd_card_kitkat_info);
			aboutMessage += " ";
			aboutMessage += activity.getString(R.string.except_for_this_location);
			aboutMessage += ":<br><br><font color=\"#65C5E8\">" +
							path + "/" + "</font><br><br>";
			aboutMessage += activity.getString(R.string.use_to_this_location);
			aboutMessage += "<br><br><small><font color=\"#8BAEBB\">(" + activity.getString(R.string.see_more_info_link) +
							":<br><a href=\"https://notes.example/posts/sdcard-access\">https://notes.example/posts/sdcard-access</a>" +
							")</font></small><br>";

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.setTitle(R.string.app_name);
			alertDialog.setMessage(Html.fromHtml(aboutMessage));
			
			alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					showFolderDialog(path + "/" + activity.getString(R.string.backups));
					arg0.dismiss();
				}
			});
			
			alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					arg0.dismiss();
				}
			});
			
			// The message view exists only after show(), so link handling is set after it to make
			// the link clickable.
			AlertDialog alert = alertDialog.create();
			alert.show();
			
			((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch (Exception e){}
	}
	
	/**
	 * Called after the uninstall screen returns. If the package of the entry last chosen in the
	 * action dialog is gone, the entry is removed from the list, the rows refresh and its tick is
	 * dropped. If the uninstall was cancelled, nothing changes.
	 */
	protected void removeUninstalledApp()
	{
		try
		{
			if (!(AppUtils.isPackageInstalled(selectedApp.packageName, activity)))
			{
				// Removes by identity from appList, which also backs the adapter, so
				// notifyDataSetChanged shows the shorter list.
				appList.remove(selectedApp);		
				adapter.notifyDataSetChanged();
				
				if (checkedPackages.containsKey(selectedApp.filePath))
					checkedPackages.remove(selectedApp.filePath);
			}
		}
		catch (Exception e){}
	}
}
