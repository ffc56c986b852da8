/*
 * Lets the user browse and pick a backup zip from local storage, Gmail, Dropbox, Google Drive,
 * OneDrive or Box, or pick a local folder, and hands the chosen file to RestoreChooser. onCreate
 * reads the intent extras, sets mode flags and starts a listing. Each list task clears the shared
 * items list, fills it through addItem from a background thread, then builds a FileAdapter and
 * wires row clicks. A click runs FileOpenTask, which wipes the private temp directories and then
 * starts that source's download step; the downloaded path goes to
 * RestoreChooser.analyzeBackupFile. pendingName and pendingLocation let a caller open a named file
 * as soon as its list loads.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.w;
import com.f.a.s;
import com.f.a.u;
import com.f.a.v;
import com.f.a.x;
import com.f.a.y;
import com.f.a.z;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.services.drive.Drive;
import com.valvorio.easybackup.appbackup.CloudAppBackup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity state lives in instance fields shared by every inner task and callback. Tasks read
 * flags such as viewMode and write items, adapter, listView and currentPath, so the list on screen
 * is whatever the most recently finished task built.
 */
@SuppressLint("NewApi")
public class FolderFileList extends Activity {
	/**
	 * Rows of the current listing. Background work appends to it only through addItem, and UI code
	 * clears it before each new listing. Each FileAdapter is built on this same list object, so
	 * clearing the list also empties the adapter that is showing it.
	 */
	private ArrayList<FileItem> items;
	private FileAdapter adapter;
	/**
	 * The service clients below start null. The first task that needs one creates it, and later
	 * list and download tasks in this activity reuse it.
	 */
	private Drive driveService;
	private com.f.a.r oneDriveClient;
	private com.dropbox.core.e.a_2 dropboxClient;
	private com.b.a.b boxClient;

	private ListView listView;
	private ProgressDialog progressDialog;
	private Parcelable listState;
	/**
	 * Holds the local folder being listed, or, for cloud and Gmail sources, the select_backup_file
	 * text that is shown as the title. Local child paths are built by appending "/" and the row
	 * name to it.
	 */
	private String currentPath;
	/**
	 * Set by decryptGmailFiles to the dec_ file it writes. GmailExtractTask then passes that path
	 * to RestoreChooser.
	 */
	private String decryptedPath;
	/**
	 * DateFormat pattern from list_date_preference, default yyyy-MM-dd kk:mm:ss. Dropbox, OneDrive
	 * and Drive rows use this cached value, while local and Box rows read the preference again for
	 * each row.
	 */
	private String dateFormat;
	/**
	 * Tells which list task handles pendingName: 0 local, 1 Gmail, 2 Dropbox, 3 Drive, 4 OneDrive,
	 * 5 Box. The matching task opens the file and then sets pendingName to null, so a later reload
	 * of the same list does not open it again.
	 */
	private int pendingLocation;
	private String pendingName;
	/**
	 * One flag per import source. When any cloud or Gmail flag is set, onBackPressed finishes the
	 * activity instead of climbing folders.
	 */
	private boolean driveImport;
	private boolean boxImport;
	/**
	 * When true, each source calls setFromSource on its RestoreChooser with a source tag such as
	 * "sdcard", "gmail" or "box" before analysing the file.
	 */
	private boolean viewMode;
	private boolean gmailImport;
	private boolean dropboxImport;
	/**
	 * Set true only by goUp, so listState, saved when a child folder was entered, restores the
	 * parent's scroll position. Entering a folder sets it back to false.
	 */
	private boolean restoreListState;
	/**
	 * Makes the default-SMS dialog in onBackPressed and onClickBackOneStep appear only for the
	 * first press. Later presses navigate.
	 */
	private boolean defaultSmsChecked;
	private boolean onedriveImport;
	private boolean sdcardImport;
	/**
	 * Set by GmailListTask. Its a(), b() and c() lists are read with one shared index to build
	 * each row, and d() is indexed by the row position when a row is opened. It is null after a
	 * listing error.
	 */
	private GmailBackup.SearchResult gmailResult;
	/**
	 * Set by DriveListTask. When true, no click listener is attached to the Drive rows.
	 */
	private boolean listEmpty;
	/**
	 * Drive folder that holds the backups, cached in the drive_folder_id preference so the folder
	 * lookup runs only once.
	 */
	private String driveFolderId;
	/**
	 * Folder-pick mode. The list shows a "use this folder" button, ads stay hidden and the SMS
	 * check is skipped, and returnSelectedPath sends the title path back to the caller.
	 */
	private boolean pickFolder;
	private GoogleDriveHelper driveHelper;
	/**
	 * Private folders_backup directory under easybackupdirdata. In foldersBackupView mode goUp
	 * finishes the activity when currentPath equals it, and LocalListTask lists every entry rather
	 * than only folders and zips.
	 */
	private String foldersBackupPath;
	private boolean foldersBackupView;
	/**
	 * Normalized Dropbox folder written by DropboxListTask, or "" for the root.
	 * DropboxDownloadTask builds its request path from it, so a listing must have run first.
	 */
	private String dropboxDir;

	@SuppressLint("DefaultLocale")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_folder_list);
		// Requests the app tracker. Any failure is swallowed so that analytics cannot stop the
		// screen from opening.
		try {
			((AppEasyBackup) getApplication())
					.getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		} catch (Exception e) {

		}

		TextView tv = (TextView) findViewById(R.id.pathtitletext);
		ImageView iw = (ImageView) findViewById(R.id.filelisttitleicon);

		// Reset every time the screen opens. GmailExtractTask sets it to true just before a Gmail
		// file is analysed.
		AppState.restoringFromGmail = false;
		// The default start folder. Extras below may replace it with another folder or with a
		// title string.
		currentPath = AppUtils.getBackupDirectory(this);
		items = new ArrayList<FileItem>();
		// Read once here and reused by the Dropbox, OneDrive and Drive tasks when they format
		// dates.
		dateFormat = AppUtils.getDefaultPrefString(this,
				"list_date_preference", "yyyy-MM-dd kk:mm:ss");
		Bundle requestExtras = getIntent().getExtras();

		// The extras below are checked one after another, not as else-if, so each matching extra
		// sets its own flag and may start its own listing.
		if (requestExtras != null) {
			String viewRequest = requestExtras.getString("view");
			// Only the exact string "true" turns on viewMode, and it applies to every source.
			if ((viewRequest != null) && (viewRequest.contentEquals("true")))
				viewMode = true;

			// A file name in show_after_backlup_file, together with its location code in
			// show_after_backlup_loc, asks for that file to be opened automatically once its list
			// loads.
			if (requestExtras.getString("show_after_backlup_file") != null) {
				pendingName = requestExtras
						.getString("show_after_backlup_file");
				pendingLocation = requestExtras.getInt("show_after_backlup_loc");
			}

			String pickRequest = requestExtras.getString("pickFolder");
			// The start folder comes from the "folder" extra first, then the exportdir preference,
			// then the backup directory.
			if ((pickRequest != null) && (pickRequest.contentEquals("true"))) {
				pickFolder = true;
				try {
					currentPath = requestExtras.getString("folder");
					if (currentPath == null)
						currentPath = AppUtils.getDefaultPrefString(this,
								"exportdir", AppUtils.getBackupDirectory(this));
				} catch (Exception ex) {
				}
				new LocalListTask().execute(currentPath);
			}

			String choice = requestExtras.getString("choice");
			if ((choice != null) && (choice.contentEquals("import_from_sdcard"))) {
				// The exportdir preference is used only when it names an existing directory;
				// otherwise the backup directory stays as the start folder.
				sdcardImport = true;
				File defaultFolder = new File(AppUtils.getDefaultPrefString(
						this, "exportdir", AppUtils.getBackupDirectory(this)));
				if (defaultFolder.exists() && defaultFolder.isDirectory())
					currentPath = defaultFolder.toString();

				if (iw != null)
					iw.setImageDrawable(getResources().getDrawable(
							R.drawable.sdcard));

				// Folders-backup view replaces the start folder with the value of the extra and
				// records the private folders_backup path that stops goUp.
				if (requestExtras.getString("folders_backup_view") != null) {
					foldersBackupView = true;
					currentPath = requestExtras
							.getString("folders_backup_view");
					foldersBackupPath = getDir("easybackupdirdata",
							Context.MODE_PRIVATE).toString()
							+ "/folders_backup";
				}
				new LocalListTask().execute(currentPath);
			}

			if ((choice != null) && (choice.contentEquals("import_from_gmail"))) {
				// Cloud and Gmail lists are flat, so the folder-up button is hidden. FileOpenTask
				// with the "gmail" source clears the temp folders first and then starts
				// GmailListTask.
				gmailImport = true;
				ImageButton folderUp = (ImageButton) findViewById(R.id.folderup);
				if (folderUp != null)
					folderUp.setVisibility(View.GONE);
				new FileOpenTask().execute("", "gmail");
				currentPath = getString(R.string.select_backup_file);
				if (iw != null) {
					iw.setImageDrawable(getResources().getDrawable(
							R.drawable.gmail));
					// With plain authentication the Gmail icon is replaced by the default app
					// icon.
					if (AppUtils.isPlainAuth(this))
						iw.setImageDrawable(getResources().getDrawable(
								R.drawable.default_app_icon));
				}
			}

			if ((choice != null)
					&& (choice.contentEquals("import_from_dropbox"))) {
				dropboxImport = true;
				ImageButton folderUp = (ImageButton) findViewById(R.id.folderup);
				if (folderUp != null)
					folderUp.setVisibility(View.GONE);
				currentPath = getString(R.string.select_backup_file);
				if (iw != null) {
					iw.setImageDrawable(getResources().getDrawable(
							R.drawable.dropbox));
				}
				new DropboxListTask().execute();
			}

			if ((choice != null)
					&& (choice.contentEquals("import_from_drive"))) {
				driveImport = true;
				ImageButton folderUp = (ImageButton) findViewById(R.id.folderup);
				if (folderUp != null)
					folderUp.setVisibility(View.GONE);
				currentPath = getString(R.string.select_backup_file);
				if (iw != null) {
					iw.setImageDrawable(getResources().getDrawable(
							R.drawable.googledrive));
				}
				new DriveListTask().execute();
			}

			if ((choice != null)
					&& (choice.contentEquals("import_from_onedrive"))) {
				onedriveImport = true;
				ImageButton folderUp = (ImageButton) findViewById(R.id.folderup);
				if (folderUp != null)
					folderUp.setVisibility(View.GONE);
				currentPath = getString(R.string.select_backup_file);
				if (iw != null) {
					iw.setImageDrawable(getResources().getDrawable(
							R.drawable.onedrive));
				}
				// OneDrive uses no AsyncTask. connectOneDrive starts the sign-in, and the listing
				// continues inside its callbacks.
				connectOneDrive();
			}

			if ((choice != null) && (choice.contentEquals("import_from_box"))) {
				boxImport = true;
				ImageButton folderUp = (ImageButton) findViewById(R.id.folderup);
				if (folderUp != null)
					folderUp.setVisibility(View.GONE);
				currentPath = getString(R.string.select_backup_file);
				if (iw != null) {
					iw.setImageDrawable(getResources().getDrawable(
							R.drawable.box));
				}
				new BoxListTask().execute();
			}

		} else {

			// Without extras the backup directory is listed. On API 19 and later, if that
			// directory is not writable, the parent of getExternalCacheDir() is used instead; any
			// exception keeps the backup directory.
			try {
				File startDir = new File(currentPath);
				if (startDir != null) {
					if (!startDir.canWrite()) {
						if (Build.VERSION.SDK_INT >= 19) {
							currentPath = this.getExternalCacheDir().getParent();
						}
					}
				}
			} catch (Exception e) {
			}
			new LocalListTask().execute(currentPath);
		}

		// For cloud and Gmail sources this shows the select_backup_file text rather than a path.
		if (tv != null)
			tv.setText(currentPath);

		try {
			final AdLayout adLayout = (AdLayout) findViewById(R.id.adview_bottom_2);
			// The ad view is shown only when the "ads" preference, default true, is on and the
			// screen is not in folder-pick mode.
			if (AppUtils.getDefaultPrefBoolean(this, "ads", true) 
					&& !pickFolder) {
				adLayout.setVisibility(View.VISIBLE);
				adLayout.setListener(new com.amazon.device.ads.p() {

					@Override
					public void c(com.amazon.device.ads.e arg0) {

					}

					@Override
					public void b(com.amazon.device.ads.e arg0) {

					}

					@Override
					public void a(com.amazon.device.ads.e arg0, w arg1) {

					}

					// This is the only listener callback with a body: it hides the ad layout. All
					// the other callbacks are empty.
					@Override
					public void a(com.amazon.device.ads.e arg0, com.amazon.device.ads.m arg1) {
						try {
							adLayout.setVisibility(View.GONE);
						} catch (Exception e) {
						}
					}

					@Override
					public void a(com.amazon.device.ads.e arg0) {

					}
				});
				adLayout.e();
			}
		} catch (Exception e) {
		}

		// On API 19 and later, outside view, pick and folders-backup modes, the current default
		// SMS package is saved in "default_sms_app" before AppUtils.showSmsRestoreDialog is
		// called. This lets the back handlers pass it on later.
		try {
			if ((Build.VERSION.SDK_INT > 18) && !viewMode && !pickFolder && !foldersBackupView) {

				final String myPackageName = "com.valvorio.easybackup";
				// getDefaultSmsPackage can return null. In that case nothing is saved and no
				// dialog is shown.
				String defaultSms = Telephony.Sms.getDefaultSmsPackage(this);
				if (defaultSms != null) {
					if (!defaultSms.contentEquals(myPackageName)) {
						AppUtils.putDefaultPrefString(this, "default_sms_app",
								defaultSms);
						AppUtils.showSmsRestoreDialog(this);
					}
				}
			}
		} catch (Exception e) {

		}

	}
	
	/**
	 * Returns the title text as the "path" extra with RESULT_OK and finishes with the slide-out
	 * transition. If the title view is missing or throws, the activity still finishes, but without
	 * a result.
	 */
	public void goBack(View v){
		
		try{
			TextView t = (TextView) findViewById(R.id.pathtitletext);
			if(t != null){
				Intent result = new Intent();
				result.putExtra("path", t.getText().toString());
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		}catch(Exception e){
			
		}

		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);
	}
	
	/**
	 * Called by the "use this folder" button in pick mode. Unlike goBack, it does nothing when the
	 * title view is missing.
	 */
	public void returnSelectedPath(){
		TextView t = (TextView) findViewById(R.id.pathtitletext);
		if(t != null){
			Intent result = new Intent();
			result.putExtra("path", t.getText().toString());
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	}

	/**
	 * The first press while this app is the default SMS package calls AppUtils.showSmsDefaultDialog
	 * with the package saved in "default_sms_app", instead of moving up. defaultSmsChecked lets
	 * later presses navigate. A null default package throws and falls through to goUp.
	 */
	public void onClickBackOneStep(View v) {
		try {
			if (Build.VERSION.SDK_INT > 18) {
				if (Telephony.Sms.getDefaultSmsPackage(this).contentEquals(
						"com.valvorio.easybackup")
						&& !defaultSmsChecked) {

					AppUtils.showSmsDefaultDialog(
							this,
							AppUtils.getDefaultPrefString(this,
									"default_sms_app", "com.android.mms"));
					defaultSmsChecked = true;
				} else
					goUp();
			} else
				goUp();
		} catch (Exception e) {
			goUp();
		}
	}

	/**
	 * Sorts by name, then moves folders (type 0) ahead of everything else while keeping the name
	 * order inside each group. Example: b.zip(1), A(0), c(0) sorts to A, b.zip, c and ends as A,
	 * c, b.zip. On any exception the list is returned as it stands.
	 */
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> input) {
		try {
			Collections.sort(input, nameComparator);
			ArrayList<FileItem> tmpSecond = new ArrayList<FileItem>();
			ArrayList<FileItem> tmpFirst = new ArrayList<FileItem>();

			for (FileItem fi : input) {
				if (fi.type == 0)
					tmpFirst.add(fi);
				else
					tmpSecond.add(fi);
			}

			input.clear();
			for (FileItem fi : tmpFirst)
				input.add(fi);
			for (FileItem fi : tmpSecond)
				input.add(fi);

			tmpFirst.clear();
			tmpSecond.clear();
			return input;

		} catch (Exception ex) {
			return input;
		}

	}

	/**
	 * Case-insensitive ordering by name. An ArrayIndexOutOfBoundsException during the comparison
	 * counts as equal (0).
	 */
	private static Comparator<FileItem> nameComparator = new Comparator<FileItem>() {

		private int compareItems(FileItem item1, FileItem item2) {
			int result = 0;
			try {
				result = item1.name.compareToIgnoreCase(item2.name);
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			return result;
		}

		@Override
		public int compare(FileItem object1, FileItem object2) {

			return compareItems(object1, object2);
		}
	};

	/**
	 * Builds a FileItem and appends it to items on the main thread, so background tasks never
	 * touch the list directly. These runnables are queued before the task's onPostExecute, so the
	 * listing is complete by the time the adapter is built.
	 */
	private void addItem(final String fileName, final String fileDescription,
			final Drawable image, final int type, final String value) {
		runOnUiThread(new Runnable() {
			public void run() {

				FileItem fileItem = new FileItem();

				fileItem.name = fileName;
				fileItem.description = fileDescription;
				fileItem.icon = image;
				fileItem.type = type;
				fileItem.value = value;
				items.add(fileItem);

			}
		});

	}

	/**
	 * type 0 marks a folder row and 1 a file row. value holds the cloud file id for Box, Drive and
	 * OneDrive and "" elsewhere; Dropbox rows are opened by their name instead.
	 */
	protected class FileItem {
		protected String name;
		protected String description;
		protected Drawable icon;
		protected int type;
		protected String value;
	}

	/**
	 * Binds FileItem rows to folder_file_row views. It copies type and value into the row's
	 * ViewHolder tag, and that tag is what every click listener reads.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {
		private ArrayList<FileItem> items;
		private ViewHolder holder;

		public FileAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;

		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View v = convertView;
			try {

				// A recycled row reuses the holder stored in its tag. A new row is inflated and
				// tagged once, so findViewById runs only for new rows.
				if (convertView != null)
					holder = (ViewHolder) v.getTag();
				else {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = vi.inflate(R.layout.folder_file_row, parent, false);

					holder = new ViewHolder();

					holder.icon = (ImageView) v
							.findViewById(R.id.folder_file_icon);
					holder.name = (TextView) v
							.findViewById(R.id.file_folder_name);
					holder.description = (TextView) v
							.findViewById(R.id.description);

					v.setTag(holder);
				}

				FileItem fi = items.get(position);

				if (fi != null) {
					holder.name.setTag(fi.name);

					// setBackground exists only from API 16; older devices use the deprecated
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT > 15)
						holder.icon.setBackground(fi.icon);
					else
						holder.icon.setBackgroundDrawable(fi.icon);

					holder.name.setText(fi.name);
					holder.description.setText(fi.description);
					holder.type = fi.type;
					holder.value = fi.value;
				}

			} catch (Exception e) {
				// Any failure while binding a row closes the whole activity.
				finish();
			}

			return v;
		}

	}

	/**
	 * Stored as the row view's tag. type and value mirror the bound FileItem, so listeners can act
	 * without looking up the list by position.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView description;
		int type;
		String value;
	}

	/**
	 * First step in opening a Gmail backup. It wipes the Gmail, zip, MMS and unpacked-data
	 * (easybackupdirdata) temp directories, as FileOpenTask does, and any leftover
	 * ContactBackup.vcf, then hands the row position to GmailExtractTask.
	 */
	class CacheCleanupTask extends AsyncTask<Integer, Void, Integer> {
		ProgressDialog progressDialog;

		protected void onPreExecute() {

			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog = new ProgressDialog(FolderFileList.this);
					progressDialog.setMessage(getString(R.string.analyzing_file)
							+ ". " + getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					progressDialog.show();
				}
			});
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			File extractTmpDirGmail = getDir("easybackupgmailtmp",
					Context.MODE_PRIVATE);
			File extractTmpDirContacts = getDir("easybackupzip",
					Context.MODE_PRIVATE);
			File extractTmpDirMms = getDir("easybackupmmstmp",
					Context.MODE_PRIVATE);
			File extractTmpDirData = getDir("easybackupdirdata",
					Context.MODE_PRIVATE);
			if (extractTmpDirData != null)
				AppUtils.deleteRecursively(extractTmpDirData);
			if (extractTmpDirGmail != null)
				AppUtils.deleteRecursively(extractTmpDirGmail);

			if (extractTmpDirContacts != null)
				AppUtils.deleteRecursively(extractTmpDirContacts);

			if (extractTmpDirMms != null)
				AppUtils.deleteRecursively(extractTmpDirMms);

			// getFileStreamPath returns a File whose length is 0 when the file does not exist, so
			// deleteFile is skipped when there is nothing to remove.
			if (getFileStreamPath("ContactBackup.vcf").length() != 0)
				deleteFile("ContactBackup.vcf");

			// The row position passes through unchanged so that GmailExtractTask can use it.
			return params[0];
		}

		protected void onPostExecute(final Integer result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
					} catch (Exception e) {
					}

					// recreates the Gmail temp folder emptied above
					getDir("easybackupgmailtmp", Context.MODE_PRIVATE);
					new GmailExtractTask().execute(new Integer[] { result });
				}
			});
		}

	}

	/**
	 * Second Gmail step. It saves the chosen message's attachment into the Gmail temp directory,
	 * Base64-decodes it to decryptedPath and opens that file in RestoreChooser. It runs only after
	 * CacheCleanupTask has recreated the directory.
	 */
	class GmailExtractTask extends AsyncTask<Integer, Void, Void> {
		boolean extracted;
		ProgressDialog progressDialog;
		AppUtils settings = new AppUtils(FolderFileList.this);

		protected void onPreExecute() {

			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog = new ProgressDialog(FolderFileList.this);
					progressDialog
							.setMessage(getString(R.string.loading)
									+ ". "
									+ getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					progressDialog.show();
				}
			});
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// params[0] is the list row position, used as the index into gmailResult.d(). The
			// result is kept in extracted, but onPostExecute does not check it.
			extracted = saveGmailAttachments(gmailResult.d().get(params[0]));
			return null;
		}

		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null)
						progressDialog.dismiss();

					// Set just before RestoreChooser runs. onCreate clears it again on the next
					// open of this screen.
					AppState.restoringFromGmail = true;
					if (viewMode) {
						RestoreChooser rc = new RestoreChooser(
								FolderFileList.this);
						rc.setFromSource("gmail");
						rc.analyzeBackupFile(decryptedPath);
					} else
						new RestoreChooser(FolderFileList.this)
								.analyzeBackupFile(decryptedPath);
				}
			});
		}

	}

	/**
	 * Lists the zip attachments that GmailBackup.searchMessages finds in the folder named by
	 * dir[0]. It is started only from FileOpenTask's "gmail" branch, after the temp folders have
	 * been wiped.
	 */
	class GmailListTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog;
		GmailBackup gmailHelper = null;
		Drawable fileIcon = getResources().getDrawable(R.drawable.file_icon);

		protected void onPreExecute() {

			runOnUiThread(new Runnable() {
				public void run() {

					try {
						if (items != null && !items.isEmpty())
							items.clear();
						if ((adapter != null) && (!adapter.isEmpty()))
							adapter.clear();
					} catch (Exception e) {

					}

					try {
						listView = (ListView) findViewById(R.id.folder_file_lock_list);
						listView.setVisibility(View.GONE);
						progressDialog = new ProgressDialog(FolderFileList.this);
						progressDialog.setMessage(getString(R.string.loading_backup_list)
								+ ". " + getString(R.string.please_wait));
						progressDialog.setButton(
								DialogInterface.BUTTON_NEGATIVE,
								getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										arg0.dismiss();
									}
								});
						progressDialog.show();
					} catch (Exception e) {
						finish();
					}

				}
			});
		}

		@Override
		protected Void doInBackground(String... dir) {
			gmailHelper = new GmailBackup(FolderFileList.this);
			// searchMessages runs on this background thread. Its a(), b() and c() lists are read
			// with the same index i, giving the name, the size as a string and the text placed
			// after the size.
			gmailResult = gmailHelper.searchMessages(dir[0]);

			try {
				for (int i = 0; i < gmailResult.a().size(); i++) {
					// Only names ending in .zip become rows. Example: a b() entry of "1572864"
					// gives a description of "1.5 MB,   " followed by the c() entry.
					if (gmailResult.a().get(i).endsWith(".zip"))
						addItem(gmailResult.a().get(i),
								formatSize(Long.valueOf(gmailResult.b().get(i))
										.longValue())
										+ ",   " + gmailResult.c().get(i),
								fileIcon, 1, "");
				}
			} catch (Exception ex) {
				// Any failure while reading the result sets gmailResult to null, which
				// onPostExecute reports as a Gmail connection error.
				gmailResult = null;
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();

						if (gmailResult == null)
							AppUtils.showAlertDialog(
									FolderFileList.this,
									getString(R.string.connection_error,
											getString(R.string.gmail)), null,
									0, R.string.ok, 0, false, false);
						else if (gmailResult.d().size() != 0) {
							adapter = new FileAdapter(FolderFileList.this,
									R.layout.folder_file_row, items);
							adapter.notifyDataSetChanged();
							if (listView != null && adapter != null) {
								listView.setCacheColorHint(0);
								listView.setAdapter(adapter);
								listView.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0,
											View v, final int position, long arg3) {
										ViewHolder vh = (ViewHolder) v
												.getTag();
										if (vh != null) {
											// Rows with an empty description are ignored. Every
											// Gmail row built above carries size text, so in
											// practice each row opens.
											if (!(vh.description.getText()
													.toString()
													.contentEquals("")))
												new CacheCleanupTask()
														.execute(new Integer[] { Integer
																.valueOf(position) });

										}
									}

								});
								try {
									listView.setVisibility(View.VISIBLE);
								} catch (Exception ex) {
								}

							}

							try {
								// Auto-open uses the index i of the first row whose name equals
								// pendingName and goes through the same cleanup-then-extract path
								// as a click.
								if (pendingName != null && pendingLocation == 1) {

									for (int i = 0; i < items.size(); i++) {
										if (items.get(i).name
												.contentEquals(pendingName)) {
											new CacheCleanupTask()
													.execute(new Integer[] { Integer
															.valueOf(i) });
											break;
										}
									}
									pendingName = null;
								}
							} catch (Exception ex) {
							}
						}
					} catch (Exception ex) {
					}
				}
			});
		}
	}

	/**
	 * Lists the files in the Box folder whose id is stored in box_folder_id, creating boxClient on
	 * first use. Each row's value is the Box item id, which BoxDownloadTask needs.
	 */
	class BoxListTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;
		boolean skipItemClick = false;

		Drawable fileIcon = getResources().getDrawable(R.drawable.file_icon);
		protected void onPreExecute() {

			runOnUiThread(new Runnable() {
				public void run() {

					try {
						if (items != null && !items.isEmpty())
							items.clear();
						if ((adapter != null) && (!adapter.isEmpty()))
							adapter.clear();
					} catch (Exception e) {

					}

					try {
						listView = (ListView) findViewById(R.id.folder_file_lock_list);
						listView.setVisibility(View.GONE);
					} catch (Exception ex) {
					}
					progressDialog = new ProgressDialog(FolderFileList.this);
					progressDialog.setMessage(getString(R.string.loading_backup_list)
							+ ". " + getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					progressDialog.show();

				}
			});
		}

		@Override
		protected String[] doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {

				if (boxClient == null)
					boxClient = CloudAppBackup.createBoxClient(FolderFileList.this);

				for (com.b.a.j.a_2 item : new com.b.a.i(boxClient,
						AppUtils.getDefaultPrefString(FolderFileList.this, "box_folder_id", null))) {
					// Each entry is handled in its own try block, so an entry whose metadata or
					// date fails to parse is dropped without ending the listing.
					try {
						// folders are skipped, only files are listed
						if (!(item instanceof com.b.a.i.a_2)) {
							com.b.a.h file = new com.b.a.h(boxClient, item.c());
							// size and created_at are read from the JSON that file.a returns.
							// created_at is parsed with the "yyyy-MM-dd'T'HH:mm:ssZ" pattern in
							// the US locale.
							JSONObject fileInfo = new JSONObject(file.a("size", "created_at"));
							
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
							Date d = sdf.parse(fileInfo.optString("created_at"));
							addItem(item.a(),
									AppUtils.formatSize(Long.valueOf(fileInfo.optString("size")).longValue())
									+ ",   " + (String) DateFormat.format(AppUtils.getDefaultPrefString(FolderFileList.this,
											"list_date_preference", "yyyy-MM-dd kk:mm:ss"), d.getTime()),
									fileIcon, 1, item.c());
						}

					} catch (Exception ex) {
					}
				}
			} catch (Exception ex) {
			}
			// params is returned even when the client or the listing fails. onPostExecute then
			// finds items empty and leaves the list hidden without a message.
			return params;
		}

		protected void onPostExecute(final String[] result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();

						// An empty listing returns here, leaving the list hidden and showing no
						// message.
						if (items.isEmpty())
							return;
						adapter = new FileAdapter(FolderFileList.this,
								R.layout.folder_file_row, items);
						adapter.notifyDataSetChanged();
						if (listView != null && adapter != null) {
							listView.setCacheColorHint(0);
							listView.setAdapter(adapter);
							if (!skipItemClick)
								listView.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> arg0, View v,
											int position, long arg3) {
										ViewHolder vh = (ViewHolder) v.getTag();
										if (vh != null) {

											new FileOpenTask().execute("",
													"box", vh.value);
										}
									}

								});
							try {
								listView.setVisibility(View.VISIBLE);
							} catch (Exception ex) {
							}

						}

						try {
							if (pendingName != null && pendingLocation == 5) {

								for (int i = 0; i < items.size(); i++) {
									if (items.get(i).name
											.contentEquals(pendingName)) {
										new FileOpenTask().execute("",
												"box", items.get(i).value);
										break;
									}
								}
								pendingName = null;
							}
						} catch (Exception ex) {
						}
					} catch (Exception ex) {
					}
				}
			});
		}
	}

	/**
	 * Downloads the Box file whose id is params[0] into easybackupdirdata/<id> and opens it in
	 * RestoreChooser. A null result, from any exception including a failed close, shows a Box
	 * connection error.
	 */
	class BoxDownloadTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;
		String downloadedPath;

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				public void run() {

					progressDialog = new ProgressDialog(FolderFileList.this);
					progressDialog
							.setMessage(getString(R.string.loading) + ". "
									+ getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					progressDialog.show();
				}
			});
		}

		@Override
		protected String[] doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			if (boxClient == null)
				boxClient = CloudAppBackup.createBoxClient(FolderFileList.this);
			com.b.a.h file = new com.b.a.h(boxClient, params[0]);

			FileOutputStream outputStream = null;
			try {
				String dataDir = getDir("easybackupdirdata", Context.MODE_PRIVATE)
						.toString();
				// The local file is named after the Box id, not after the file's display name.
				File cacheFile = new File(dataDir + File.separator + params[0]);
				downloadedPath = cacheFile.getPath();
				outputStream = new FileOutputStream(cacheFile);
				file.a(outputStream);

			} catch (Exception ex) {
				return null;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						return null;
					}
				}

			}

			return params;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();

						if (result != null) {
							if (viewMode) {
								RestoreChooser rc = new RestoreChooser(
										FolderFileList.this);
										rc.setFromSource("box");
										rc.analyzeBackupFile(downloadedPath);
							} else
								new RestoreChooser(FolderFileList.this)
										.analyzeBackupFile(downloadedPath);
						} else
							AppUtils.showAlertDialog(
									FolderFileList.this,
									getString(R.string.connection_error,
											getString(R.string.box)), null,
									0, R.string.ok, 0, false, false);
					} catch (Exception ex) {
					}
				}
			});

		}
	}

	/**
	 * Lists the zip files in the Dropbox folder taken from the dropboxdir preference. Rows keep ""
	 * as their value, so clicks open the file by its displayed name.
	 */
	class DropboxListTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;
		boolean skipItemClick = false;

		Drawable fileIcon = getResources().getDrawable(R.drawable.file_icon);
		protected void onPreExecute() {

			runOnUiThread(new Runnable() {
				public void run() {

					try {
						if (items != null && !items.isEmpty())
							items.clear();
						if ((adapter != null) && (!adapter.isEmpty()))
							adapter.clear();
					} catch (Exception e) {

					}

					try {
						listView = (ListView) findViewById(R.id.folder_file_lock_list);
						listView.setVisibility(View.GONE);
					} catch (Exception ex) {
					}
					progressDialog = new ProgressDialog(FolderFileList.this);
					progressDialog.setMessage(getString(R.string.loading_backup_list)
							+ ". " + getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					progressDialog.show();

				}
			});
		}

		@Override
		protected String[] doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				
				// Both a session failure here and a listing failure below leave items empty, so
				// onPostExecute returns without showing anything.
				if (dropboxClient == null)
					dropboxClient = CloudAppBackup.createDropboxSession(FolderFileList.this);
			} catch (Exception ex) {
				return params;
			}

			com.dropbox.core.e.f.u listing;
			try {
				// Normalizes the folder: the fixed /Apps/... app-folder prefix is removed, ""
				// becomes "/", a trailing "/" is added, and a bare "/" becomes "". Example:
				// "/Backups" gives "/Backups/", and "" gives "/" and then "".
				dropboxDir = AppUtils.getDefaultPrefString(FolderFileList.this, "dropboxdir",
						"").replaceFirst("/Apps/Easy Android Backup", "");
				if (dropboxDir.contentEquals(""))
					dropboxDir = "/";

				if (!dropboxDir.substring(dropboxDir.length() - 1).contentEquals(
						"/"))
					dropboxDir = dropboxDir + "/";

				if (dropboxDir.contentEquals("/"))
					dropboxDir = "";
				
				listing = dropboxClient.a().d(dropboxDir)
						.b(false).a(false)
						.a();
			} catch (Exception ex) {
				return null;
			}

			try {
				List<com.dropbox.core.e.f.y> entries = listing.a();

				if (listing != null) {
					if (!entries.isEmpty()) {

						for (com.dropbox.core.e.f.y entry : entries) {

							try {
								// For each zip entry a second call via entry.b() fetches metadata.
								// Its d() feeds formatSize and its c() the date; a failure drops
								// only that row.
								if (entry.a().endsWith(".zip")) {
									com.dropbox.core.e.f.l metadata = (com.dropbox.core.e.f.l) dropboxClient.a().b(entry.b())
											.a();

									addItem(entry.a(),
											AppUtils.formatSize(metadata.d()) + ",   "
													+ DateFormat.format(dateFormat, metadata.c()),
											fileIcon, 1, "");
								}
							} catch (Exception ex) {
							}

						}
					}
				}

			} catch (Exception ex) {
			}
			return params;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();

						if (items.isEmpty())
							return;
						adapter = new FileAdapter(FolderFileList.this,
								R.layout.folder_file_row, items);
						adapter.notifyDataSetChanged();
						if (listView == null || adapter == null)
							return;

						listView.setCacheColorHint(0);
						listView.setAdapter(adapter);
						if (!skipItemClick)
							listView.setOnItemClickListener(new OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0,
										View v, int position, long arg3) {
									ViewHolder vh = (ViewHolder) v.getTag();
									if (vh != null) {

										// Dropbox rows store "" as their value, so the file name
										// from the row text is passed as the third parameter.
										new FileOpenTask().execute("",
												"dropbox", vh.name.getText()
														.toString());
									}
								}

							});
						try {
							listView.setVisibility(View.VISIBLE);
						} catch (Exception ex) {
						}

						try {
							// Unlike the other sources, pendingName is handed to FileOpenTask by
							// name without searching items.
							if (pendingName != null && pendingLocation == 2) {

								new FileOpenTask().execute("", "dropbox",
										pendingName);

								pendingName = null;
							}
						} catch (Exception ex) {
						}
					} catch (Exception ex) {
					}
				}
			});
		}
	}

	/**
	 * Saves the named file from dropboxDir into easybackupdirdata/<name> and opens it in
	 * RestoreChooser. A null result shows a Dropbox connection error.
	 */
	class DropboxDownloadTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;
		String downloadedPath = null;

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				public void run() {

					progressDialog = new ProgressDialog(FolderFileList.this);
					progressDialog
							.setMessage(getString(R.string.loading) + ". "
									+ getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					progressDialog.show();
				}
			});
		}

		@Override
		protected String[] doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			// dropboxClient and dropboxDir come from DropboxListTask. This task is reached only
			// from that list's rows or its auto-open.
			if (dropboxClient == null)
				dropboxClient = CloudAppBackup.createDropboxSession(FolderFileList.this);
			FileOutputStream outputStream = null;
			try {
				String dataDir = getDir("easybackupdirdata", Context.MODE_PRIVATE)
						.toString();
				File cacheFile = new File(dataDir + File.separator + params[0]);
				downloadedPath = cacheFile.toString();
				outputStream = new FileOutputStream(cacheFile);
				if (dropboxDir.contentEquals(""))
					;
				// The file is requested in the listed folder: "/" + name at the root, else dropboxDir + name.
				dropboxClient.a().c((dropboxDir.contentEquals("") ? "/" : dropboxDir) + params[0])
						.a(outputStream);

			} catch (Exception ex) {
				return null;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						return null;
					}
				}
			}

			return params;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();

						if (result != null) {
							if (viewMode) {
								RestoreChooser rc = new RestoreChooser(
										FolderFileList.this);
								rc.setFromSource("dropbox");
								rc.analyzeBackupFile(downloadedPath);
							} else
								new RestoreChooser(FolderFileList.this)
										.analyzeBackupFile(downloadedPath);
						} else
							AppUtils.showAlertDialog(
									FolderFileList.this,
									getString(R.string.connection_error,
											getString(R.string.dropbox)), null, 0,
									R.string.ok, 0, false, false);
					} catch (Exception ex) {
					}
				}
			});

		}
	}

	/**
	 * Takes a path, a source tag and, for cloud sources, an id or name. It first deletes the four
	 * private temp directories and leftover ContactBackup.vcf and Easy_Backup_Export.html, so
	 * nothing from an earlier extraction remains. onPostExecute then branches on the tag: sdcard
	 * goes straight to RestoreChooser with the path, gmail starts the message listing, and
	 * dropbox, drive, box and onedrive start their downloads with params[2].
	 */
	class FileOpenTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;

		protected void onPreExecute() {

			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog = new ProgressDialog(FolderFileList.this);
					progressDialog
							.setMessage(getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					progressDialog.show();
				}
			});
		}

		@Override
		protected String[] doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			// The download steps that follow call getDir("easybackupdirdata") again, which
			// recreates the directory deleted here before they write into it.
			File extractTmpDirData = getDir("easybackupdirdata",
					Context.MODE_PRIVATE);
			File extractTmpDirContacts = getDir("easybackupzip",
					Context.MODE_PRIVATE);
			File extractTmpDirMms = getDir("easybackupmmstmp",
					Context.MODE_PRIVATE);
			File extractTmpDirGmail = getDir("easybackupgmailtmp",
					Context.MODE_PRIVATE);
			if (extractTmpDirData != null)
				AppUtils.deleteRecursively(extractTmpDirData);
			if (extractTmpDirContacts != null)
				AppUtils.deleteRecursively(extractTmpDirContacts);
			if (extractTmpDirMms != null)
				AppUtils.deleteRecursively(extractTmpDirMms);
			if (extractTmpDirGmail != null)
				AppUtils.deleteRecursively(extractTmpDirGmail);

			if (getFileStreamPath("ContactBackup.vcf").length() != 0)
				deleteFile("ContactBackup.vcf");
			if (getFileStreamPath("Easy_Backup_Export.html").length() != 0)
				deleteFile("Easy_Backup_Export.html");
			return params;
		}

		@Override
		protected void onPostExecute(final String result[]) {

			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();
					} catch (Exception e) {
					}
					// result[1] is the source tag. The checks are separate ifs, but each tag
					// matches exactly one of them, and result[2] is read only by the cloud
					// branches.
					if (result[1].contentEquals("sdcard")) {
						if (viewMode) {
							RestoreChooser rc = new RestoreChooser(
									FolderFileList.this);
							rc.setFromSource("sdcard");
							rc.analyzeBackupFile(result[0]);
						} else
							new RestoreChooser(FolderFileList.this)
									.analyzeBackupFile(result[0]);
					}

					// The Gmail folder name comes from gmail_backups_folder, defaulting to the
					// backups string.
					if (result[1].contentEquals("gmail"))
						new GmailListTask().execute(AppUtils
								.getDefaultPrefString(FolderFileList.this,
										"gmail_backups_folder",
										getString(R.string.backups)));
					if (result[1].contentEquals("dropbox"))
						new DropboxDownloadTask().execute(result[2]);
					if (result[1].contentEquals("drive"))
						new DriveDownloadTask().execute(result[2]);
					if (result[1].contentEquals("onedrive")) {
						// OneDrive downloads run through callbacks rather than an AsyncTask and
						// reuse the oneDriveClient built by connectOneDrive.
						downloadOneDriveFile(result[2]);
					}
					if (result[1].contentEquals("box"))
						new BoxDownloadTask().execute(result[2]);
				}
			});
		}
	}

	/**
	 * Lists the local directory given as dir[0]. folder and files are written only on the
	 * background thread, and rows reach items only through addItem.
	 */
	class LocalListTask extends AsyncTask<String, Void, Void> {
		File folder;
		File[] files;

		protected void onPreExecute() {

			runOnUiThread(new Runnable() {
				public void run() {

					try {
						if (items != null && !items.isEmpty())
							items.clear();
						if ((adapter != null) && (!adapter.isEmpty()))
							adapter.clear();
					} catch (Exception e) {

					}

					listView = (ListView) findViewById(R.id.folder_file_lock_list);
					if (listView != null) {
						listView.setVisibility(View.GONE);
					}

					ProgressBar pb = (ProgressBar) findViewById(R.id.barloading);
					if (pb != null)
						pb.setVisibility(View.VISIBLE);

				}
			});
		}

		@Override
		protected Void doInBackground(String... dir) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			folder = new File(dir[0]);
			// listFiles returns null for a missing or unreadable directory, and the list then
			// stays empty.
			files = folder.listFiles();

			if (files != null) {
				for (File f : files) {
					// In folders-backup view every folder and file is shown. Otherwise only
					// folders other than "apps" and files ending in .zip appear; for example a.zip
					// and Photos are shown, while notes.txt and apps are hidden.
					if (foldersBackupView) {
						if (f.isDirectory()) {
							addItem(
									f.getName(),
									(String) DateFormat.format(AppUtils.getDefaultPrefString(FolderFileList.this,
									"list_date_preference", "yyyy-MM-dd kk:mm:ss"), f.lastModified()),
									getResources()
											.getDrawable(R.drawable.directory_icon), 0, "");
						} else {
							addItem(
									f.getName(),
									formatSize(f.length())
											+ ", "
											+ (String) DateFormat.format(
													AppUtils.getDefaultPrefString(FolderFileList.this,
											"list_date_preference", "yyyy-MM-dd kk:mm:ss"), f.lastModified()),
									getResources()
											.getDrawable(R.drawable.file_icon), 1, "");
						}
					} else {
						if ((f.isDirectory()) && (!f.getName().contentEquals("apps"))) {
							addItem(f.getName(),  (String) DateFormat.format(AppUtils.getDefaultPrefString(FolderFileList.this,
									"list_date_preference", "yyyy-MM-dd kk:mm:ss"), f.lastModified()),
									getResources().getDrawable(R.drawable.directory_icon), 0, "");
						} else {
							if (f.getName().endsWith(".zip"))
								addItem(f.getName(), formatSize(f.length())+ ", "
												+ (String) DateFormat.format(AppUtils.getDefaultPrefString(FolderFileList.this,
										"list_date_preference", "yyyy-MM-dd kk:mm:ss"), f.lastModified()),
										getResources().getDrawable(R.drawable.file_icon), 1, "");
						}
					}
				}
			}
			return null;
		}

		protected void onPostExecute(final Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					
					// All view work is skipped once the activity is finishing.
					if (!FolderFileList.this.isFinishing()){
						try{
							// In pick mode the "use this folder" layout is inflated into
							// folder_to_use, and its button returns the title path through
							// returnSelectedPath.
							if(pickFolder){
								RelativeLayout folderToUse = (RelativeLayout) findViewById(R.id.folder_to_use);
								folderToUse.setVisibility(View.VISIBLE);
								RelativeLayout currentFolderLayout = (RelativeLayout) View.inflate(
										FolderFileList.this,
										R.layout.use_this_folder, null);
								Button useThisFolder = (Button) currentFolderLayout.findViewById(R.id.usethisfolder);
								useThisFolder.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										returnSelectedPath();
										
									}
								});
								folderToUse.addView(currentFolderLayout);
								
							}
						}catch(Exception ex){}
						
					// Folders come first and names are alphabetical within each group, as done by
					// sortItems.
					items = sortItems(items);
					adapter = new FileAdapter(FolderFileList.this,
							R.layout.folder_file_row, items);
					if (listView != null && adapter != null) {
						listView.setCacheColorHint(0);
						listView.setAdapter(adapter);
						// The saved scroll position is applied only after goUp, when
						// restoreListState is true.
						if ((listState != null) && (restoreListState)) {
							listView.onRestoreInstanceState(listState);
						}
						listView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View v,
									int position, long arg3) {
								ViewHolder vh = (ViewHolder) v.getTag();
								if (vh != null) {
									if (vh.type == 0) {
										// The scroll position is saved before the list is cleared,
										// so goUp can restore it one level back.
										listState = listView.onSaveInstanceState();

										items.clear();
										// Avoids a double slash at the root. Example: "/" plus
										// "sdcard" gives "/sdcard", and "/sdcard" plus "Backups"
										// gives "/sdcard/Backups".
										if (currentPath.contentEquals("/"))
											currentPath += vh.name.getText();
										else
											currentPath += "/"
													+ vh.name.getText();

										new LocalListTask()
												.execute(new String[] {currentPath });

										TextView title = (TextView) findViewById(R.id.pathtitletext);
										if (title != null)
											title.setText(currentPath);
										restoreListState = false;
										scrollToEnd();

									} else {
										// File rows open only in sdcard import mode. In
										// folders-backup view and in plain browsing a file click
										// does nothing.
										if (!foldersBackupView) {
											String selectedFile = currentPath
													+ "/" + vh.name.getText();
											if (sdcardImport)
												new FileOpenTask().execute(
														selectedFile, "sdcard");
										}
									}
								}
							}
						});
						try {
							listView.setVisibility(View.VISIBLE);
							Animation fadeInAnim = AnimationUtils.loadAnimation(
									FolderFileList.this, R.anim.fade_in_2);
							listView.startAnimation(fadeInAnim);
							ProgressBar pb = (ProgressBar) findViewById(R.id.barloading);
							if (pb != null)
								pb.setVisibility(View.GONE);
						} catch (Exception ex) {
						}
					}

					try {
						// The local auto-open builds the path from currentPath without checking
						// the list, so the file must be in the starting folder.
						if (pendingName != null && pendingLocation == 0) {
							String selectedFile = currentPath + "/"
									+ pendingName;
							new FileOpenTask().execute(selectedFile, "sdcard");
							pendingName = null;
						}
					} catch (Exception ex) {
					}
				}
				}
			});
		}
	}

	/**
	 * Passes the message and fp, which holds BODY, to message.c().a, then renames the body file
	 * and decodes it. It returns the result of decryptGmailFiles, or false on any exception.
	 */
	private boolean saveGmailAttachments(final com.fsck.k9.c.o message) {
		boolean decrypted = true;
		try {
			final com.fsck.k9.c.k fp = new com.fsck.k9.c.k();

			fp.add(com.fsck.k9.c.k.a_2.BODY);

			message.c().a(Arrays.asList(new com.fsck.k9.c.o[] { message }), fp, null);
			// Whitespace is stripped from message.d() so the value can serve as a file name.
			// renameGmailBody and decryptGmailFiles both rely on this same name.
			String uniqueID = message.d().replaceAll("\\s+", "");

			renameGmailBody(uniqueID);
			decrypted = decryptGmailFiles(uniqueID);
		} catch (Exception e) {
			decrypted = false;
		}

		return decrypted;
	}

	/**
	 * Base64-decodes each temp file named exactly reqId into a dec_ copy in the same directory.
	 * The source file is deleted in finally, even if writing fails. decryptedPath ends up at the
	 * last copy, and the method returns true once the loop finishes.
	 */
	private  boolean decryptGmailFiles(final String reqId) {

		File tmpDir = getDir("easybackupgmailtmp",
				android.content.Context.MODE_PRIVATE);
		File[] encryptedFiles = tmpDir.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				return name.contentEquals(reqId);
			}
		});

		for (File encryptedFile : encryptedFiles) {
			String path = encryptedFile.toString();

			decryptedPath = encryptedFile.getParent() + File.separator + "dec_"
					+ encryptedFile.getName();
			FileOutputStream fOut = null;
			byte[] decrypted = null;
			try {

				decrypted = org.apache.commons.codec.binary.Base64.decodeBase64(org.apache.commons.io.FileUtils
						.readFileToByteArray(new File(path)));
			} catch (IOException e) {

			}
			try {

				fOut = new java.io.FileOutputStream(new File(decryptedPath));

				fOut.write(decrypted);
				fOut.close();
			} catch (Exception e) {
			} finally {
				if (encryptedFile != null)
					encryptedFile.delete();
			}
		}
		return true;
	}

	/**
	 * Renames each file in the Gmail temp directory whose name starts with "body" to newName, so
	 * decryptGmailFiles can find it by that id.
	 */
	private void renameGmailBody(final String newName) {
		File dir = getDir("easybackupgmailtmp", Context.MODE_PRIVATE);
		File[] bodyFiles = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File arg0, String arg1) {
				return arg1.startsWith("body");
			}
		});

		for (File body : bodyFiles) {
			File nf = new File(dir.toString() + "/" + newName);
			body.renameTo(nf);

		}
	}

	/**
	 * Posts fullScroll(FOCUS_RIGHT) to the title scroll view's queue, so it runs after the new
	 * path text is laid out and the end of a long path stays visible. The extra thread only makes
	 * the post.
	 */
	private void scrollToEnd() {
		final HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.scroll);
		if (scroll != null) {
			new Thread(new Runnable() {
				public void run() {
					scroll.post(new Runnable() {
						public void run() {
							scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			}).start();
		}

	}

	/**
	 * The unit is picked by floor(log1024(size)). Example: 1536 gives 1, and 1536/1024 gives "1.5
	 * KB", while 500 gives "500 B". Sizes of 0 or less give "0", and sizes beyond the TB unit
	 * index past the array and return "0 KB" from the catch.
	 */
	private static String formatSize(long size) {
		String hrSize = "0 KB";
		try {
			if (size <= 0)
				hrSize = "0";
			else {
				final String[] units = new String[] { "B", "KB", "MB", "GB",
						"TB" };
				int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
				hrSize = new DecimalFormat("#,##0.#")
						.format(size / Math.pow(1024, digitGroups)) + " "
						+ units[digitGroups];
			}

		} catch (Exception e) {
		}
		return hrSize;
	}

	/**
	 * Same scale as formatSize, but sizes of 0 or less give "". DriveListTask uses it only after
	 * checking that size is greater than 0.
	 */
	private static String formatSizeOrEmpty(long size) {
		String hrSize = "0 KB";
		try {
			if (size <= 0)
				hrSize = "";
			else {
				final String[] units = new String[] { "B", "KB", "MB", "GB",
						"TB" };
				int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
				hrSize = new DecimalFormat("#,##0.#")
						.format(size / Math.pow(1024, digitGroups)) + " "
						+ units[digitGroups];
			}

		} catch (Exception e) {
		}
		return hrSize;
	}

	/**
	 * Climbs one folder by splitting on runs of "/" and dropping the last segment. Example:
	 * "/storage/emulated/0/Backups" becomes "/storage/emulated/0", and "/sdcard" becomes "", then
	 * "/". At "/" or "" the activity finishes, and any exception finishes it too.
	 */
	private void goUp() {

		try {
			// In folders-backup view the activity finishes when the path equals foldersBackupPath.
			if(foldersBackupView && currentPath.contentEquals(foldersBackupPath)){
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2,
						R.anim.fade_out_500);
			}
			if (currentPath.contentEquals("/")
					|| currentPath.contentEquals("")) {

				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2,
						R.anim.fade_out_500);
			} else {
				String[] a = currentPath.split("/+");
				currentPath = "";
				for (int i = 0; i < a.length - 1; i++) {
					if (!a[i].contentEquals("")) {
						currentPath = currentPath + "/" + a[i];
					}
				}

				// The list is emptied at once, so the old folder is not shown while the parent
				// loads.
				if (!isFinishing()) {
					items.clear();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				// Climbing from a top-level folder leaves "", which becomes "/".
				if (currentPath.contentEquals(""))
					currentPath = currentPath + "/";
				if (!isFinishing())
					new LocalListTask().execute(currentPath);

				TextView title = (TextView) findViewById(R.id.pathtitletext);
				if (title != null)
					title.setText(currentPath);
				// This lets LocalListTask restore the scroll position saved when this parent was
				// left.
				restoreListState = true;
				scrollToEnd();
			}
		} catch (Exception ex) {
			finish();
		}
	}

	/**
	 * Runs the same default-SMS check as onClickBackOneStep. After that, cloud and Gmail imports
	 * finish at once, while local browsing climbs with goUp. Any exception, such as a null default
	 * SMS package, falls back to the platform back behaviour.
	 */
	@Override
	public void onBackPressed() {

		try {
			if (Build.VERSION.SDK_INT > 18) {
				if (Telephony.Sms.getDefaultSmsPackage(this).contentEquals(
						"com.valvorio.easybackup")
						&& !defaultSmsChecked) {

					AppUtils.showSmsDefaultDialog(
							this,
							AppUtils.getDefaultPrefString(this,
									"default_sms_app", "com.android.mms"));
					defaultSmsChecked = true;
				} else {
					if (gmailImport || dropboxImport || driveImport
							|| onedriveImport || boxImport) {
						finish();
						overridePendingTransition(
								R.anim.tr_from_left_to_right_2,
								R.anim.fade_out_500);
					} else
						goUp();
				}
			} else {
				if (gmailImport || dropboxImport || driveImport
						|| onedriveImport || boxImport) {
					finish();
					overridePendingTransition(R.anim.tr_from_left_to_right_2,
							R.anim.fade_out_500);
				} else
					goUp();
			}
		} catch (Exception e) {
			super.onBackPressed();
		}

	}

	/**
	 * Runs on the main thread. It shows the progress dialog, clears the list and, when the network
	 * is available, starts sign-in with ONEDRIVE_SCOPES. The two listener callbacks handle a
	 * sign-in exception and a status result.
	 */
	private void connectOneDrive() {

		progressDialog = new ProgressDialog(FolderFileList.this);
		progressDialog.setMessage(getString(R.string.loading_backup_list)
				+ ". " + getString(R.string.please_wait));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
		progressDialog.show();

		try {
			if (items != null && !items.isEmpty())
				items.clear();
			if ((adapter != null) && (!adapter.isEmpty()))
				adapter.clear();
		} catch (Exception e) {

		}

		try {
			listView = (ListView) findViewById(R.id.folder_file_lock_list);
			listView.setVisibility(View.GONE);
		} catch (Exception ex) {
		}

		try {
			if (AppUtils.isNetworkAvailable(this)) {

				new com.f.a.o(FolderFileList.this, "YOUR_ONEDRIVE_CLIENT_ID").a(
						Arrays.asList(AppState.ONEDRIVE_SCOPES),
						new com.f.a.q() {

							@Override
							public void a(com.f.a.p exception,
	                                Object userState) {

								Toast.makeText(FolderFileList.this,
										exception.getMessage(), Toast.LENGTH_LONG)
										.show();
							}

							@Override
							public void a(z status, s session,
	                                Object userState) {
								// On CONNECTED the folder id stored as onedrive_folder_id is
								// required. Without it the user is told to make a backup first and
								// the dialog is closed; any other status shows "Not Connected".
								if (status == z.CONNECTED) {
									oneDriveClient = new com.f.a.r(session);
									String backupFolder = AppUtils.getDefaultPrefString(FolderFileList.this,
											"onedrive_folder_id", null);
									if (oneDriveClient != null
											&& backupFolder != null) {
										loadOneDriveFolder(backupFolder);
									} else {
										Toast.makeText(FolderFileList.this,
												"Make backup first!",
												Toast.LENGTH_LONG).show();
										if (progressDialog != null) {
											progressDialog.dismiss();
										}

									}

								} else {
									Toast.makeText(FolderFileList.this,
											"Not Connected", Toast.LENGTH_LONG)
											.show();
								}
							}

						});
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Requests "<folder>/files" and adds each .zip entry, keeping its id as the row value for
	 * downloadOneDriveFile. Inside the try, items names the JSON array; in the finally blocks it
	 * again names the activity's FileItem list.
	 */
	private void loadOneDriveFolder(String backupFolder) {
		final Drawable fileIcon = getResources().getDrawable(R.drawable.file_icon);
		oneDriveClient.b(backupFolder + "/files", new y() {

			@Override
			public void a(com.f.a.w response) {
				try {
					JSONObject responseJson = response.a();
					JSONArray items = responseJson.getJSONArray("data");
					for (int i = 0; i < items.length(); i++) {
						JSONObject object = (JSONObject) items.get(i);
						String name = object.optString("name");

						if (name.endsWith(".zip")) {
							// created_time is parsed with the same "yyyy-MM-dd'T'HH:mm:ssZ" US
							// pattern as Box. A parse failure ends the loop, but rows already
							// added are kept.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
							Date d = sdf.parse(object
									.optString("created_time"));

							addItem(object.optString("name"),
									formatSize(Long.valueOf(object.optString("size")).longValue()) + ",   "
											+ (String) DateFormat.format(dateFormat,
													d.getTime()), fileIcon, 1,
									object.optString("id"));
						}
					}
				} catch (Exception ex) {
				} finally {
					// The adapter is built in finally, so rows parsed before a failure are still
					// shown. The dialog is dismissed at the end of this success callback.
					try {
						if (!items.isEmpty()) {
							adapter = new FileAdapter(FolderFileList.this,
									R.layout.folder_file_row, items);
							adapter.notifyDataSetChanged();
							if (listView != null && adapter != null) {
								listView.setCacheColorHint(0);
								listView.setAdapter(adapter);
								listView.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0,
											View v, int position, long arg3) {
										ViewHolder vh = (ViewHolder) v.getTag();
										if (vh != null) {

											new FileOpenTask().execute("",
													"onedrive", vh.value);
										}
									}

								});
								try {
									listView.setVisibility(View.VISIBLE);
								} catch (Exception ex) {
								}

							}

							// The OneDrive auto-open searches items for pendingName and downloads
							// the first match by its id.
							if (pendingName != null && pendingLocation == 4) {

								for (int i = 0; i < items.size(); i++) {
									if (items.get(i).name.contentEquals(pendingName)) {
										new FileOpenTask().execute("", "onedrive",
												items.get(i).value);
										break;
									}
								}
								pendingName = null;
							}
						}
					} catch (Exception ex) {
					} finally {
						try {
							if (progressDialog != null)
								progressDialog.dismiss();
						} catch (Exception ex) {
						}
					}
				}
			}

			@Override
			public void a(x e, com.f.a.w userState) {
				Toast.makeText(FolderFileList.this,
						"Error reading folder: " + e.getMessage(),
						Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Downloads "<id>/content?download=true" into easybackupdirdata/Backup.zip. Success opens the
	 * file in RestoreChooser and failure shows a OneDrive connection error; both paths dismiss the
	 * dialog, and the progress callback is empty.
	 */
	private void downloadOneDriveFile(String fileId) {
		progressDialog = new ProgressDialog(FolderFileList.this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
		progressDialog.show();

		String dataDir = getDir("easybackupdirdata", Context.MODE_PRIVATE)
				.toString();
		final File cacheFile = new File(dataDir + File.separator
				+ "Backup.zip");

		oneDriveClient.a(fileId + "/content?download=true",
				cacheFile, new v() {
					@Override
					public void a(u response) {
						if (viewMode) {
							RestoreChooser rc = new RestoreChooser(
									FolderFileList.this);
							rc.setFromSource("onedrive");
							rc.analyzeBackupFile(cacheFile.getPath());
						} else
							new RestoreChooser(FolderFileList.this)
									.analyzeBackupFile(cacheFile.getPath());

						try {
							if (progressDialog != null)
								progressDialog.dismiss();
						} catch (Exception ex) {
						}
					}

					@Override
					public void a(int i, int j, u userState) {
					}

					@Override
					public void a(x e, u userState) {
						AppUtils.showAlertDialog(
								FolderFileList.this,
								getString(R.string.connection_error,
										getString(R.string.onedrive)), null, 0,
								R.string.ok, 0, false, false);
						try {
							if (progressDialog != null)
								progressDialog.dismiss();
						} catch (Exception ex) {
						}
					}
				});
	}

	/**
	 * Lists the zip files in the Drive backup folder, building driveHelper and driveService on
	 * first use. DriveDownloadTask depends on both of these later.
	 */
	class DriveListTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;
		List<com.google.api.services.drive.model.File> files;
		Drawable fileIcon = getResources().getDrawable(R.drawable.file_icon);
		protected void onPreExecute() {

			runOnUiThread(new Runnable() {
				public void run() {

					try {
						if (items != null && !items.isEmpty())
							items.clear();
						if ((adapter != null) && (!adapter.isEmpty()))
							adapter.clear();
					} catch (Exception e) {

					}

					try {
						listView = (ListView) findViewById(R.id.folder_file_lock_list);
						listView.setVisibility(View.GONE);
					} catch (Exception ex) {
					}
					progressDialog = new ProgressDialog(FolderFileList.this);
					progressDialog.setMessage(getString(R.string.loading) + ". "
							+ getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					progressDialog.show();

				}
			});
		}

		@Override
		protected String[] doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			// Without a network the task returns null, which onPostExecute reports as a Drive
			// connection error.
			if (AppUtils.isNetworkAvailable(FolderFileList.this)) {
				try {
					if (driveHelper == null)
						driveHelper = new GoogleDriveHelper();
					if (driveService == null) {
						String email = AppUtils.getPrefStringOrDefault(FolderFileList.this,
								"drivecred", "username", "");

						driveService = driveHelper.createDrive(driveHelper
								.getCredential(FolderFileList.this, email));
					}

					driveFolderId = AppUtils.getDefaultPrefString(FolderFileList.this,
							"drive_folder_id", null);
					// With no cached id, root is searched for a folder named by drive_dir
					// (default: the backups string). The first exact match is cached; otherwise a
					// new folder is created and its id cached, so later listings skip this lookup.
					if (driveFolderId == null) {
						String backupFolder = AppUtils.getDefaultPrefString(FolderFileList.this,
								"drive_dir", getString(R.string.backups));

						// backslashes and quotes in the folder name are escaped for the Drive query
						String query = "'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false and name = '"
								+ backupFolder.replace("\\", "\\\\").replace("'", "\\'") + "'";
						files = driveHelper.listFiles(driveService, query);
						boolean found = false;
						for (com.google.api.services.drive.model.File f : files) {
							if (f.getName().contentEquals(backupFolder)) {
								found = true;
								driveFolderId = f.getId();
								AppUtils.putDefaultPrefString(FolderFileList.this,
										"drive_folder_id", driveFolderId);
								break;
							}
						}

						if (!found) {
							driveFolderId = driveHelper.uploadFile(
									driveService, backupFolder, null, null,
									"application/vnd.google-apps.folder", null)
									.getId();
							AppUtils.putDefaultPrefString(FolderFileList.this,
									"drive_folder_id",
									driveFolderId);
						}
						files.clear();

					}

					// Lists only files in that folder with the application/zip type, whose full
					// text contains "zip" and that are not trashed.
					String query2 = "'"
							+ driveFolderId
							+ "' in parents and mimeType='application/zip' and fullText contains 'zip' and trashed=false";

					files = driveHelper.listFiles(driveService, query2);

				} catch (Exception ex) {
					return null;
				}

				try {

					for (com.google.api.services.drive.model.File f : files) {
						long size = 0;
						String dateAdded = "";
						String description = "";
						if (f.getSize() != null)
							size = f.getSize();

						if (f.getCreatedTime() != null)
							dateAdded = (String) DateFormat.format(dateFormat,
									f.getCreatedTime().a());

						// A description appears only when both size and created time exist. For
						// example, 2097152 bytes gives "2 MB,  " followed by the formatted date;
						// otherwise the description is "".
						if (size > 0 && !dateAdded.contentEquals(""))
							description = formatSizeOrEmpty(size)
									+ ",  " + dateAdded;

						addItem(f.getName(), description, fileIcon, 1, f.getId());

					}
				} catch (Exception ex) {
				}
			} else {
				return null;
			}
			return params;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();

						// A null result means no network or a failed query. A non-null result with
						// no rows still sets an empty adapter and shows the title.
						if (result == null)
							AppUtils.showAlertDialog(
									FolderFileList.this,
									getString(R.string.connection_error,
											getString(R.string.google_drive)),
									null, 0, R.string.ok, 0, true, false);
						else {

							TextView title = (TextView) findViewById(R.id.pathtitletext);
							if (title != null)
								title.setText(currentPath);

							adapter = new FileAdapter(FolderFileList.this,
									R.layout.folder_file_row, items);
							adapter.notifyDataSetChanged();

							if (items.isEmpty())
								listEmpty = true;
							else
								listEmpty = false;

							if (listView != null && adapter != null) {
								listView.setCacheColorHint(0);
								listView.setAdapter(adapter);
								if (!listEmpty)
									listView.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> arg0, View v,
												int position, long arg3) {
											ViewHolder vh = (ViewHolder) v
													.getTag();
											if (vh != null) {
												new FileOpenTask().execute("",
														"drive", vh.value);
											}
										}

									});

								try {
									listView.setVisibility(View.VISIBLE);
								} catch (Exception ex) {
								}

							}

							try {
								if (pendingName != null && pendingLocation == 3) {

									for (int i = 0; i < items.size(); i++) {
										if (items.get(i).name
												.contentEquals(pendingName)) {
											new FileOpenTask().execute("",
													"drive", items.get(i).value);
											break;
										}
									}
									pendingName = null;
								}
							} catch (Exception ex) {
							}
						}
					} catch (Exception ex) {
					}
				}
			});
		}
	}

	/**
	 * Relies on driveHelper and driveService set by DriveListTask. It fetches the file by id, then
	 * downloads its content into easybackupdirdata/Backup.zip.
	 */
	class DriveDownloadTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;
		String downloadedPath = null;

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				public void run() {

					progressDialog = new ProgressDialog(FolderFileList.this);
					progressDialog
							.setMessage(getString(R.string.loading) + ". "
									+ getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							});
					progressDialog.show();
				}
			});
		}

		@Override
		protected String[] doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			com.google.api.services.drive.model.File f = driveHelper.getFile(driveService, params[0]);
			String dataDir = getDir("easybackupdirdata", Context.MODE_PRIVATE)
					.toString();
			final File cacheFile = new File(dataDir + File.separator
					+ "Backup.zip");
			downloadedPath = cacheFile.toString();
			try {
				OutputStream out = new FileOutputStream(cacheFile);
				driveHelper.getFileRequest(driveService, f.getId())
						.executeMediaAndDownloadTo(out);
				out.close();
			} catch (Exception ex) {
				// Any failure while writing returns null, which is shown as a Google Drive
				// connection error.
				return null;
			}
			return params;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null)
							progressDialog.dismiss();

						if (result != null) {
							if (viewMode) {
								RestoreChooser rc = new RestoreChooser(
										FolderFileList.this);
								rc.setFromSource("drive");
								rc.analyzeBackupFile(downloadedPath);
							} else
								new RestoreChooser(FolderFileList.this)
										.analyzeBackupFile(downloadedPath);
						} else
							AppUtils.showAlertDialog(
									FolderFileList.this,
									getString(R.string.connection_error,
											getString(R.string.google_drive)),
									null, 0, R.string.ok, 0, false, false);
					} catch (Exception ex) {
					}

				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Activity start is reported only while the analytics preference, default true, is on.
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Checks the same analytics preference as onStart, so start and stop reports stay paired
		// unless the setting changes in between.
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
