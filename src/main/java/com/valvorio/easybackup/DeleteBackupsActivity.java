/*
 * Lists backup zip files from one source, chosen by the "choice" intent extra (local storage, a
 * Gmail folder, Dropbox, Google Drive, OneDrive or Box), in a checkbox list and deletes the rows
 * the user ticks. Each load clears the shared backupItems, checkedItems and adapter on the UI
 * thread, fills backupItems off it through addBackupItem, then sorts the list and binds a fresh
 * BackupAdapter. The adapter's checkbox listener records each row's key in the static checkedItems
 * map. That key is the file name for local storage and Dropbox and the remote id for the other
 * services. onClickDelete and DeleteTask read that map and the source flags, and after deleting,
 * DeleteTask reruns the matching load so the list shows what remains.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.f.a.s;
import com.f.a.w;
import com.f.a.x;
import com.f.a.y;
import com.f.a.z;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.services.drive.Drive;
import com.valvorio.easybackup.appbackup.CloudAppBackup;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DeleteBackupsActivity extends Activity{
	
	/**
	 * Looked up again in every load's pre-step and kept hidden until the new adapter is bound.
	 */
	private ListView backupList;
	/**
	 * Shared row list that load tasks append to from background threads while the list view is
	 * hidden. Each BackupAdapter is built on this same list object, so clearing the adapter also
	 * empties it.
	 */
	private ArrayList<BackupItem> backupItems;
	private BackupAdapter backupAdapter;
	/**
	 * backupDir holds the local folder path for the local source but is overwritten with a prompt
	 * string for cloud sources, where it only feeds the title. DropboxLoadTask sets dropboxDir to
	 * "" for the root or to a path ending in "/". listDateFormat is the date pattern used for row
	 * descriptions.
	 */
	private String backupDir,dropboxDir,driveFolderId,listDateFormat;
	/**
	 * Source flags set in onCreate from the choice extra; they pick the branch in onClickDelete
	 * and decide whether BackupAdapter keys a row by name or by id.
	 */
	private boolean fromSdcard,fromGmail,fromDropbox,fromDrive,fromOneDrive,fromBox;
	/**
	 * Maps a row key to its checked state; unticking stores false rather than removing the key, so
	 * every reader tests the value. Being static, one map is shared by all instances of this
	 * activity.
	 */
	private static HashMap<String, Boolean> checkedItems;
	/**
	 * Kept after a Gmail load so DeleteTask can find a message by the row id, which is a position
	 * in this result.
	 */
	private GmailBackup.SearchResult gmailBackupList;
	private ProgressDialog progressDialog;
	private GoogleDriveHelper driveHelper;
	/**
	 * Service clients are created lazily by the load tasks, the OneDrive one by its auth callback,
	 * and are reused by DeleteTask, so a delete needs a prior load of the same source.
	 */
	private Drive driveService;
	private com.dropbox.core.e.a_2 dropboxClient;
	/**
	 * Separate from progressDialog because the OneDrive listing finishes in a callback rather than
	 * in a task's showResult.
	 */
	private ProgressDialog oneDriveProgressDialog;
	private com.f.a.r oneDriveClient;
	private com.b.a.b boxClient;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_file_list);
		
		TextView title = (TextView) findViewById(R.id.deletetitletext);
				
		ImageView listTitleIcon = (ImageView) findViewById(R.id.deletelisttitleicon);
		
		AppState.backupDone = false;
		// Errors fetching the tracker are swallowed so that analytics setup cannot stop the screen
		// from opening.
		try{((AppEasyBackup) getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		}catch(Exception e){}
		// Default local folder, kept when there are no extras or when the export preference below
		// does not name an existing directory.
		backupDir = AppUtils.getBackupDirectory(this);
    	backupItems = new ArrayList<BackupItem>();
    	checkedItems = new HashMap<String, Boolean>();
    	// Pattern for android.text.format.DateFormat used by the local, OneDrive, Dropbox and
    	// Drive rows; Gmail rows show the date string from the search result as given.
    	listDateFormat = AppUtils.getDefaultPrefString(DeleteBackupsActivity.this, "list_date_preference", "yyyy-MM-dd kk:mm:ss");
    	
    	Bundle extras = getIntent().getExtras();
    	
    	if(extras != null){
    		// Each branch compares the same choice extra against a different value, so at most one
    		// matches; the match sets its flag and icon and starts that source's load.
    		if(extras.getString("choice") != null && extras.getString("choice").contentEquals("delete_from_sdcard")){
    			fromSdcard = true;
    			// The "exportdir" preference replaces the default only when it names an existing
    			// directory; the resulting path is what SdcardLoadTask scans and what DeleteTask
    			// joins file names onto.
    			File file = new File(AppUtils.getDefaultPrefString(DeleteBackupsActivity.this, "exportdir", AppUtils.getBackupDirectory(DeleteBackupsActivity.this)));
    			if(file.exists() && file.isDirectory()){
    			    backupDir = file.toString();
    			}
    	    	if(listTitleIcon != null){
    	    		listTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.sdcard));
    	    	}
    	    	SdcardLoadTask sdcTask = new SdcardLoadTask();
		    	sdcTask.execute(backupDir);
		    }
    		if(extras.getString("choice") != null && extras.getString("choice").contentEquals("delete_from_gmail")){
    			fromGmail = true;
    			GmailLoadTask gmailTask = new GmailLoadTask();
    			String folder = AppUtils.getDefaultPrefString(DeleteBackupsActivity.this,  "gmail_backups_folder", getString(R.string.backups));
		    	gmailTask.execute(folder);
		    	// For cloud sources backupDir becomes prompt text that only feeds the title; their
		    	// delete paths come from ids or from dropboxDir instead.
		    	backupDir = getString(R.string.select_backup_file);
		    	if(listTitleIcon != null){
		    		listTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.gmail));
		    	}
		    	if(AppUtils.isPlainAuth(this)){
		    	    listTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.default_app_icon));
		    	}
		    }
    		if(extras.getString("choice") != null && extras.getString("choice").contentEquals("delete_from_dropbox")){
    			fromDropbox = true;
    			
		    	backupDir = getString(R.string.select_backup_file);
		    	if(listTitleIcon != null){
		    		listTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropbox));
		    	}
		    	
		    	DropboxLoadTask task = new DropboxLoadTask();
		    	task.execute();
		    }
    		if(extras.getString("choice") != null && extras.getString("choice").contentEquals("delete_from_drive")){
    			fromDrive = true;
    			
		    	backupDir = getString(R.string.select_backup_file);
		    	if(listTitleIcon != null){
		    		listTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.googledrive));
		    	}
		    	
		    	DriveLoadTask task = new DriveLoadTask();
		    	task.execute();
		    	
		    }
    		if(extras.getString("choice") != null && extras.getString("choice").contentEquals("delete_from_onedrive")){
    			fromOneDrive = true;
    			
		    	backupDir = getString(R.string.select_backup_file);
		    	if(listTitleIcon != null){
		    		listTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.onedrive));
		    	}
		    	// OneDrive has no load task: loadOneDriveBackups authenticates and lists through
		    	// callbacks.
		    	loadOneDriveBackups();
		    }
    		if(extras.getString("choice") != null && extras.getString("choice").contentEquals("delete_from_box")){
    			fromBox = true;
    			
		    	backupDir = getString(R.string.select_backup_file);
		    	if(listTitleIcon != null){
		    		listTitleIcon.setImageDrawable(getResources().getDrawable(R.drawable.box));
		    	}
		    	
		    	BoxLoadTask task = new BoxLoadTask();
		    	task.execute();
		    	
		    }
    	}else{
    		// With no extras the default backup folder is listed and no source flag is set.
    		SdcardLoadTask task = new SdcardLoadTask();
	    	task.execute(backupDir);
    	}
    	// Shows the local folder path, or the prompt text for cloud sources.
    	if(title != null){
    		title.setText(backupDir);
    	}
    	if(AppUtils.getDefaultPrefBoolean(DeleteBackupsActivity.this, "ads", true)){
		}
	}
	
	/**
	 * Closes the screen with the same exit transition as onBackPressed.
	 */
	public void goBack(View v){
    	finish();
    	overridePendingTransition (R.anim.tr_from_left_to_right_2,R.anim.fade_out_500);
    }
	
	/**
	 * Opens the confirmation only when at least one value in checkedItems is true. For example,
	 * after ticking and unticking one row the map holds {a.zip=false}, so the toast asks for a
	 * selection instead. The code passed on is 0 local, 1 Gmail, 2 Dropbox, 3 Drive, 4 OneDrive, 5
	 * Box, the same code DeleteTask switches on. The menu item calls this with a null view, which
	 * is never read.
	 */
	public void onClickDelete(View v){
		boolean check = false;
		Iterator<Map.Entry<String, Boolean>> iterator = checkedItems.entrySet().iterator();

		next : while(iterator.hasNext()){
    		Map.Entry<String, Boolean> entry = iterator.next();
    		
    		if(entry.getValue()){
    			check = true;
    			break next;
    		}
    	}
		
		if(check){
			// The flags are tested in turn, but onCreate sets at most one, so a single dialog
			// opens, or none when the screen was opened without extras.
			if(fromSdcard) confirmDelete(0);
			
			if(fromGmail) confirmDelete(1);
			
			if(fromDropbox) confirmDelete(2);
			
			if(fromDrive) confirmDelete(3);
			
			if(fromOneDrive) confirmDelete(4);
			
			if(fromBox) confirmDelete(5);
			
		}else{
			AppUtils.showToast(DeleteBackupsActivity.this, getString(R.string.please_select), Gravity.CENTER, 40, 0);

		}

	}
	
	/**
	 * On yes, starts a DeleteTask with the same source code; every case passes choice through
	 * unchanged, and a code outside 0 to 5 starts nothing. No only closes the dialog and leaves
	 * the selection as it was.
	 */
	private void confirmDelete(final int choice){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.app_name);
		alert.setMessage(R.string.delete_backups_msg)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				switch(choice){
				case 0: 
					new DeleteTask().execute(0);
					break;
				case 1: 
					new DeleteTask().execute(1);
					break;
				case 2: 
					new DeleteTask().execute(2);
					break;
				case 3: 
					new DeleteTask().execute(3);
					break;
				case 4: 
					new DeleteTask().execute(4);
					break;
				case 5: 
					new DeleteTask().execute(5);
					break;
				}
				
			}
		})

		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	
	/**
	 * Shows a loading dialog, clears the rows and hides the list, then, if the network is up,
	 * authenticates with the scopes in AppState.ONEDRIVE_SCOPES. The listing happens in
	 * listOneDriveFolder once the callback reports z.CONNECTED and a folder id is stored under
	 * "onedrive_folder_id"; that method's callback dismisses this dialog.
	 */
	private void loadOneDriveBackups(){
	    oneDriveProgressDialog = new ProgressDialog(DeleteBackupsActivity.this);
		oneDriveProgressDialog.setMessage(getString(R.string.loading_backup_list) + ". "
				+ getString(R.string.please_wait));
		oneDriveProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		oneDriveProgressDialog.show();
	    
		// Clearing the adapter also empties backupItems because the adapter was built on that
		// list; each call is guarded so an empty or missing one is skipped.
		try{
			if(backupItems != null && !backupItems.isEmpty()){
				backupItems.clear();
			}
			if(backupAdapter != null && !backupAdapter.isEmpty()){
				backupAdapter.clear();
			}
		}catch(Exception e){
		}
		
		try{
			backupList = (ListView) DeleteBackupsActivity.this.findViewById(R.id.delete_file_check_list);
			backupList.setVisibility(View.GONE);
		}catch(Exception e){
		}
		try{
		    if(AppUtils.isNetworkAvailable(DeleteBackupsActivity.this)){
		        com.f.a.o authClient = new com.f.a.o(DeleteBackupsActivity.this, "YOUR_ONEDRIVE_CLIENT_ID");
		            // The two-argument overload shows the status message as a toast. The
		            // three-argument one builds oneDriveClient from the session object when the
		            // status is z.CONNECTED, and otherwise toasts "Not Connected".
		            authClient.a(Arrays.asList(AppState.ONEDRIVE_SCOPES), new com.f.a.q() {
                    public void a(com.f.a.p status, Object userState) {
                        Toast.makeText(DeleteBackupsActivity.this, status.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    public void a(z status, s sesObj, Object userState) {
                        if (status == z.CONNECTED) {
                            oneDriveClient = new com.f.a.r(sesObj);
                            // A null stored id means no listing is requested.
                            String Id = AppUtils.getDefaultPrefString(DeleteBackupsActivity.this, "onedrive_folder_id", null);
                            if(oneDriveClient != null && Id != null){
                                listOneDriveFolder(Id);
            
                            }
                        } else {
                            Toast.makeText(DeleteBackupsActivity.this, "Not Connected", Toast.LENGTH_LONG).show();
                        }
                    }
		        });
		    }
		}catch(Exception e){}
	}
	
	/**
	 * Requests folderId + "/files" from the client and turns the "data" array of the JSON response
	 * into rows, keeping names that end in ".zip". Each row's id is the entry's "id"; it becomes
	 * the checkbox key and later the argument DeleteTask passes to oneDriveClient.a.
	 */
	private void listOneDriveFolder(String folderId){
	    Drawable fileIcon = getResources().getDrawable(R.drawable.file_icon);
	    
	    final Drawable icon = fileIcon;
	    
	    oneDriveClient.b(folderId + "/files", new y() {
		    @Override
		    public void a(w response) {
		        // One try covers the whole loop, so a bad date or size stops parsing at that
		        // entry. Rows added before it are kept and still shown, because the finally block
		        // binds whatever is in backupItems.
		        try{
		            JSONArray dataArray = response.a().getJSONArray("data");
		            
		            for(int i = 0; i < dataArray.length(); i++) {
		                JSONObject childIden = (JSONObject) dataArray.get(i);
		                String name = childIden.optString("name");
		                
		                if(name.endsWith(".zip")){
		                    // The pattern's Z accepts numeric offsets such as +0000, and Locale.US
		                    // keeps parsing independent of the device locale.
		                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		                    String s = childIden.optString("created_time");
		                    Date d = f.parse(s);
		                    long dateLong = d.getTime();
		                    
		                    // The size arrives as a string and goes through Long.valueOf; a
		                    // non-numeric value throws and ends the loop as described above.
		                    String description = formatSize(Long.valueOf(childIden.optString("size"))) + ",   " +
		                            (String)android.text.format.DateFormat.format(listDateFormat, dateLong);
		                    addBackupItem(name, description, icon, 1, childIden.optString("id"));
		                    
		                }
		            }
		            
		        }catch(Exception e){
		        }finally{
		            // The adapter is built before sorting but still shows the sorted order,
		            // because sortBackups reorders and returns the same list object.
		            try{
		                backupAdapter = new BackupAdapter(DeleteBackupsActivity.this, R.layout.file_row_checkboxes, backupItems);
		                
		                // Checks are cleared so keys from an earlier listing cannot mark rows of
		                // the new one.
		                if(checkedItems != null && !checkedItems.isEmpty()){
		                    checkedItems.clear();
		                }
		                if(backupItems != null){
		                    backupItems = sortBackups(backupItems);
		                }
		                
		                
		                if(backupList != null && backupAdapter != null){
		                    backupList.setCacheColorHint(0);
		                    backupList.setAdapter(backupAdapter);
		                    // Tapping anywhere on a row toggles its checkbox, which fires
		                    // onCheckedChanged and updates checkedItems.
		                    backupList.setOnItemClickListener(new OnItemClickListener() {
		                        @Override
		                        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		                            ViewHolder holder = (ViewHolder) view.getTag();

		                            if(holder != null){
		                                if(holder.checkBox.isChecked()){
		                                    holder.checkBox.setChecked(false);
		                                               
		                                }else{
		                                    holder.checkBox.setChecked(true);

		                                }
		                            }
		                        }
		                    });
		                    backupList.setVisibility(View.VISIBLE);
		                }
		            }catch(Exception e){
		            }
		            
		            try{
    		            if(oneDriveProgressDialog != null){
    		                oneDriveProgressDialog.dismiss();
    		            }
		            }catch(Exception e){
		            }
		        }
		    }
		    
		    // A failed request only produces a toast; the list stays hidden.
		    @Override
		    public void a(x error, w response) {
		        Toast.makeText(DeleteBackupsActivity.this, "Error reading folder: " + error.getMessage(), 
		                Toast.LENGTH_LONG).show();
		    }
		});
	}
	
	/**
	 * Sorts by name ignoring case, then moves type-0 items ahead of all others while keeping name
	 * order inside each group, since Collections.sort is stable and both groups are copied back in
	 * order. Example: "b.zip" (1), "A" (0), "a.zip" (1) becomes "A", "a.zip", "b.zip". Every
	 * caller in this class adds type 1, so the result is plain name order. The input list is
	 * cleared and refilled, and that same object is returned.
	 */
	private ArrayList<BackupItem> sortBackups(ArrayList<BackupItem> items){
		Collections.sort(items, byNameComparator);
    	ArrayList<BackupItem> folderItems = new ArrayList<BackupItem>();
    	ArrayList<BackupItem> fileItems = new ArrayList<BackupItem>();
    	
    	for(BackupItem backupItem : items){
    		if(backupItem.getType() == 0){
    			folderItems.add(backupItem);
    		}else{
    			fileItems.add(backupItem);
    		}
    	}
    	items.clear();
    	for(BackupItem backupItem : folderItems){
    		items.add(backupItem);
    	}
    	for(BackupItem backupItem : fileItems){
    		items.add(backupItem);
    	}
      	folderItems.clear();
    	fileItems.clear();
    	
    	return items;
	}
	
	/**
	 * Appends one row to backupItems; it is called from background threads while the list view is
	 * hidden and no new adapter is bound yet. Local and Dropbox rows pass "" as id because their
	 * key is the name.
	 */
	private void addBackupItem(String name, String description, Drawable icon, int type, String id){
		BackupItem backupItem = new BackupItem();
		backupItem.setName(name);
		backupItem.setDescription(description);
		backupItem.setIcon(icon);
		backupItem.setType(type);
		backupItem.setId(id);
		
		backupItems.add(backupItem);
	}
	
	// Human-readable size in 1024-based units
	private static String formatSize(long size) {
	    String result;

	    // Zero or negative sizes give "0" with no unit.
	    if (size <= 0L) {
	        result = "0";
	    } else {
	        String[] units = {"B", "KB", "MB", "GB", "TB"};
	        // digitGroups is the whole part of the log base 1024 of the size. For 1536, log10 1536
	        // / log10 1024 ≈ 1.06 gives group 1, and 1536 / 1024 = 1.5 gives "1.5 KB". For 1023
	        // the group is 0 and the result is "1,023 B". The pattern keeps at most one decimal
	        // and groups thousands.
	        int digitGroups = (int) (Math.log10(size) / Math.log10(1024.0));
	        result = new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups)) + " " + units[digitGroups];
	    }
	    return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.delete_activity_menu, menu);
	  return true;
	}
	
	/**
	 * Routes the delete menu item to onClickDelete and reports every item as handled by returning
	 * true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	  
	  case R.id.deletebackupoption:
		  onClickDelete(null);
		  break;
	  }
	  return true;
	}
	
	/**
	 * Finishes directly so the custom exit transition is applied.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition (R.anim.tr_from_left_to_right_2,R.anim.fade_out_500);
	}
	
	/**
	 * Activity start and stop are reported only while the "analytics" preference (default true) is
	 * on; onStop reads the same key.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(AppUtils.getDefaultPrefBoolean(this, "analytics", true)){
		    GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(AppUtils.getDefaultPrefBoolean(this, "analytics", true)){
		    GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
	
	/**
	 * Deletes every checked entry for the source code given as the single argument, counts
	 * successes in deletedCount, and returns that code so showResult reloads the same source. Each
	 * entry has its own try, so one failure does not stop the rest. A key is a file name for local
	 * and Dropbox, a result position for Gmail, and a remote id for Drive, OneDrive and Box.
	 */
	class DeleteTask extends AsyncTask<Integer, Void, Integer> {
		
		protected Integer doInBackground(Integer... actions){
			Thread.currentThread().setPriority(java.lang.Thread.NORM_PRIORITY);
			switch(actions[0]){
			case 0 :
				Iterator<Map.Entry<String, Boolean>> iterator = checkedItems.entrySet().iterator();
								
				while(iterator.hasNext()){
		    		Map.Entry<String, Boolean> entry = iterator.next();
		    		
		    		if(entry.getValue()){
		    			try{
		    				// The key is a bare file name joined onto backupDir; for example,
		    				// backupDir /sdcard/backups and key a.zip give /sdcard/backups/a.zip.
		    				File file = new File(backupDir + File.separator + entry.getKey());
		    				if(file.delete()){
		    					deletedCount++;
		    				}else{

		    					// When File.delete fails, API 19 and 20 fall back to
		    					// MediaStoreFiles and count the file if no exception is thrown.
		    					// API 21 and later delete through the DocumentFile that
		    					// AppUtils.getDocumentFileFor returns for the same path.
		    					if(Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21){
		    						try{
		    							MediaStoreFiles providerUtil = new MediaStoreFiles(getContentResolver());
		    							File f = new File(backupDir + File.separator + entry.getKey());
		    							providerUtil.deleteFile(f);
		    							deletedCount++;
		    						
		    						}catch(Exception e){}
		    					}
		    					if(Build.VERSION.SDK_INT >= 21){
		    						String filepath = new File(backupDir + File.separator + entry.getKey()).getPath();
		    						AppUtils.getDocumentFileFor(filepath, DeleteBackupsActivity.this).delete();
		    					}
		    				}
		    				
		    			}catch(Exception e){}
		    		}
		    	}
				break;
			case 1 : 
				Iterator<Map.Entry<String, Boolean>> gmailIterator = checkedItems.entrySet().iterator();
				
				while(gmailIterator.hasNext()){
		    		Map.Entry<String, Boolean> entry = gmailIterator.next();
		    		
		    		if(entry.getValue() && gmailBackupList != null){
		    			try{
		    				// The key is String.valueOf(i) from GmailLoadTask, where i indexes the
		    				// subjects list; here it indexes getMessages(), so the two lists must
		    				// line up position by position. Entries are skipped while
		    				// gmailBackupList is null.
		    				com.fsck.k9.c.o msg = (com.fsck.k9.c.o) gmailBackupList.getMessages().get(Integer.valueOf(entry.getKey()));
		    				msg.e(null);
		    				deletedCount++;
		    				
		    			}catch(Exception e){}
		    		}
		    	}
				break;
			case 2 : 
				Iterator<Map.Entry<String, Boolean>> dropboxIterator = checkedItems.entrySet().iterator();
				
				while(dropboxIterator.hasNext()){
		    		Map.Entry<String, Boolean> entry = dropboxIterator.next();
		    		
		    		if(entry.getValue()){
		    			try{
		    				if(dropboxDir.contentEquals("")){
		    				}
		    					// Joins the name onto dropboxDir, which DropboxLoadTask leaves
		    					// empty for the root or ending in "/". For a.zip, the root gives
		    					// "/a.zip" and dropboxDir "/old/" gives "/old/a.zip".
		    					dropboxClient.a().a((dropboxDir.contentEquals("") ? "/" : dropboxDir) + entry.getKey());
		    				
		    			}catch(Exception e){}
		    				
		    			try{
		    			
		    				deletedCount++;
		    				
		    			}catch(Exception e){}
		    				
		    				
		    			
		    		}
		    	}
				break;
				
			case 3 : 
				Iterator<Map.Entry<String, Boolean>> driveIterator = checkedItems.entrySet().iterator();
				
				while(driveIterator.hasNext()){
		    		Map.Entry<String, Boolean> entry = driveIterator.next();
		    		
		    		if(entry.getValue()){
		    			try{
		    			    
		    			    // The key is the Drive file id stored by DriveLoadTask; the count
		    			    // rises only if execute() returns without throwing.
		    			    driveService.files().delete(entry.getKey()).execute();
		    				deletedCount++;
		    				
		    			}catch(Exception e){}
		    				
		    			
		    		}
		    	}
				break;
				
			case 4 : 
				Iterator<Map.Entry<String, Boolean>> iterator_onedrive = checkedItems.entrySet().iterator();
								
				while(iterator_onedrive.hasNext()){
		    		Map.Entry<String, Boolean> entry_onedrive = iterator_onedrive.next();
		    		
		    		if(entry_onedrive.getValue()){
		    			try{
		    				// The key is the OneDrive item id that listOneDriveFolder stored as
		    				// the row id.
		    				oneDriveClient.a(entry_onedrive.getKey());
		    				deletedCount++;
		    				
		    			}catch(Exception e){}
		    		}
		    	}
				break;
			
			case 5: 
				Iterator<Map.Entry<String, Boolean>> boxIterator = checkedItems.entrySet().iterator();
				
				while(boxIterator.hasNext()){
		    		Map.Entry<String, Boolean> entry = boxIterator.next();
		    		
		    		if(entry.getValue()){
		    			try{
		    			    // The key is the Box item id from item.c() stored by BoxLoadTask,
		    			    // wrapped with the shared boxClient.
		    			    com.b.a.h file = new com.b.a.h( boxClient, entry.getKey());
		    			    file.a();
		    				deletedCount++;
		    				
		    			}catch(Exception e){}
		    				
		    			
		    		}
		    	}
				break;
			}
				
			
			// Returning the input code lets showResult pick the matching reload.
			return actions[0];
		}
		
		/**
		 * Per-task dialog and counter; deletedCount is zeroed in onPreExecute before the
		 * background step starts.
		 */
		ProgressDialog progressDialog;
		int deletedCount;
		AppUtils utils = new AppUtils(DeleteBackupsActivity.this);
		protected void onPostExecute(Integer result) {
			showResult(result);
			
			}
		
		/**
		 * Runs on the UI thread, where runOnUiThread executes the Runnable at once, so the dialog
		 * is showing before doInBackground begins. Its cancel button only closes the dialog; the
		 * deletions carry on.
		 */
		@Override
		protected void onPreExecute(){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
		    	  progressDialog = new ProgressDialog(DeleteBackupsActivity.this);
				  progressDialog.setMessage(getString(R.string.please_wait));
				  progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
				  progressDialog.show();
	            }
			});
		
			deletedCount = 0;
			
		}
		
		/**
		 * Dismisses the dialog, clears rows, checks and adapter, then starts the load for the same
		 * source code and toasts the count. The reload runs asynchronously, so the toast appears
		 * while the refreshed list is still loading.
		 */
		protected void showResult(final Integer code) {
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	    				
	    				try{
	    					if(progressDialog != null){
	    						progressDialog.dismiss();
	    					}
	    				}catch(Exception e){}
	    				
	    				try{
	    					if(backupItems != null && !backupItems.isEmpty()){
	    						backupItems.clear();
	    					}
	    					if(checkedItems != null && !checkedItems.isEmpty()){
	    						checkedItems.clear();
	    					}
	    					if(backupAdapter != null && !backupAdapter.isEmpty()){
	    						backupAdapter.clear();
	    					}
	    				}catch(Exception e){
	    				}
	    				
	    				switch(code){
	    				case 0: 
		    				SdcardLoadTask sdcTask = new SdcardLoadTask();
		    		    	sdcTask.execute(backupDir);
		    		    	break;
	    				case 1: 
		    				GmailLoadTask gmailTask = new GmailLoadTask();
		    				String folder = AppUtils.getDefaultPrefString(DeleteBackupsActivity.this,  "gmail_backups_folder", getString(R.string.backups));
		    				gmailTask.execute(folder);
		    		    	break;
	    				case 2: 
		    				DropboxLoadTask dropboxTask = new DropboxLoadTask();
		    				dropboxTask.execute();
		    		    	break;
	    				case 3: 
		    				DriveLoadTask driveTask = new DriveLoadTask();
		    				driveTask.execute();
		    		    	break;
	    				case 4: 
	    				    loadOneDriveBackups();
		    		    	break;
	    				case 5: 
		    				BoxLoadTask boxTask = new BoxLoadTask();
		    				boxTask.execute();
		    		    	break;
	    				}
	    				// deletedCount holds its final value here because onPostExecute runs only
	    				// after doInBackground has returned.
	    				AppUtils.showToast(DeleteBackupsActivity.this, getString(R.string.total_deleted, getString(R.string.files), String.valueOf(deletedCount)), Gravity.BOTTOM, 60, 1);
	    				
	            }
			});
			
			}
	}
	
	/**
	 * Lists the zip files of the folder given as the single argument, using the activity's
	 * progressDialog field rather than one of its own.
	 */
	class SdcardLoadTask extends AsyncTask<String, Void, Void> {
		Drawable fileIcon;
		File backupDirFile;
		File[] backupFiles;
		
		/**
		 * The icon is loaded once per task and shared by every row it adds.
		 */
		protected SdcardLoadTask(){
			super();
			fileIcon = getResources().getDrawable(R.drawable.file_icon);
		}
		
		protected Void doInBackground(String... urls){
			Thread.currentThread().setPriority(java.lang.Thread.NORM_PRIORITY);
			
			backupDirFile = new File(urls[0]);
			// listFiles returns null when the path is not a readable directory, which leaves the
			// list empty instead of failing. Only plain files whose name ends in ".zip", matched
			// case-sensitively, become rows, described by formatSize of the length plus the
			// last-modified time in listDateFormat.
			backupFiles = backupDirFile.listFiles();
			if(backupFiles != null){
			for(File backupFile: backupFiles){
				if(!backupFile.isDirectory() && backupFile.getName().endsWith(".zip")) {
					String description = formatSize(backupFile.length()) + ", " + 
							(String) android.text.format.DateFormat.format(listDateFormat, backupFile.lastModified());
					// Id is empty because local rows are keyed by name.
					addBackupItem(backupFile.getName(), description, fileIcon, 1, "");
					}
				}
			}
			
			return null;
			}
		
		protected void onPostExecute(Void result) {
			showResult(result);
			}
		
		/**
		 * Clears rows and checks, hides the list and shows the dialog before the scan, so nothing
		 * from the previous listing stays selectable.
		 */
		@Override
		protected void onPreExecute(){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	              try{
	    			if(backupItems != null && !backupItems.isEmpty()){
	    				backupItems.clear();
	    			}
	    			if(checkedItems != null && !checkedItems.isEmpty()){
	    				checkedItems.clear();
	    			}
	    			if(backupAdapter != null && !backupAdapter.isEmpty()){
	    				backupAdapter.clear();
	    			}
	    		  }catch(Exception e){
	    		  }
	    		  
	    		  try{
	    			  backupList = (ListView) DeleteBackupsActivity.this.findViewById(R.id.delete_file_check_list);
	    			  backupList.setVisibility(View.GONE);
	    		  }catch(Exception e){
		  	      }
		    	  progressDialog = new ProgressDialog(DeleteBackupsActivity.this);
				  progressDialog.setMessage(getString(R.string.please_wait));
				  progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
				  progressDialog.show();
	            }
			});

		}
				
		/**
		 * Sorts the scanned rows, binds a new adapter and shows the list; an empty folder yields
		 * an empty, visible list with no message.
		 */
		protected void showResult(Void result){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	            	
	    			try{
	    				if(progressDialog != null){
	    					progressDialog.dismiss();
	    				}
	    				
				    	if(backupItems != null){
				    		backupItems = sortBackups(backupItems);
				    	}
	    				
	    				backupAdapter = new BackupAdapter(DeleteBackupsActivity.this, R.layout.file_row_checkboxes, backupItems);
				    	
				    	if(backupList != null && backupAdapter != null){
				    		backupList.setCacheColorHint(0);
				    		backupList.setAdapter(backupAdapter);
				    		backupList.setOnItemClickListener(new OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									ViewHolder holder = (ViewHolder) view.getTag();
									
									if(holder != null){
										if(holder.checkBox.isChecked()){
											holder.checkBox.setChecked(false);
										                
									}else{
										holder.checkBox.setChecked(true);

									}
									
								}
								}
							});
				    		
							try{
								backupList.setVisibility(View.VISIBLE);
							}catch(Exception e){}
			    		}
			    	}catch(Exception e){
			    	}
				    
	            }
			});
			
			}
		}
	
	/**
	 * Searches the Gmail folder named by the argument through a new GmailBackup client and stores
	 * the result in gmailBackupList for DeleteTask.
	 */
	class GmailLoadTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog;
		GmailBackup gmailClient = null;
		Drawable fileIcon;
		
		protected GmailLoadTask(){
			super();
			fileIcon = getResources().getDrawable(R.drawable.file_icon);
		}
				
		protected Void doInBackground(String... folders){
			Thread.currentThread().setPriority(java.lang.Thread.NORM_PRIORITY);
			
			try{
				gmailClient = new GmailBackup(DeleteBackupsActivity.this);
				gmailBackupList = gmailClient.searchMessages(folders[0]);
				if(gmailBackupList != null){
					// Subjects, sizes and dates are read at the same index i. A subject ending in
					// ".zip" becomes a row whose size string is parsed as a long and whose date
					// string is shown as given. The row id is i as a string, the key DeleteTask
					// uses to find the message.
					for(int i=0; i < gmailBackupList.getSubjects().size(); i++){
						if(((String) gmailBackupList.getSubjects().get(i)).endsWith(".zip")){
							String description = formatSize(Long.valueOf((String) gmailBackupList.getSizes().get(i))) + ",   " + (String) gmailBackupList.getDates().get(i);
				addBackupItem((String) gmailBackupList.getSubjects().get(i), description, fileIcon, 1, String.valueOf(i));

						}
						
			}
				}
			}catch(Exception e){
				// Any failure nulls the result, which showResult reports as a connection error;
				// rows added before the failure stay in backupItems but are not bound.
				gmailBackupList = null;
			}
			return null;		
			}
		
		protected void onPostExecute(Void result) {
			showResult(result);
			
			}
		
		@Override
		protected void onPreExecute(){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	    	  
	    	  try{
	    			if(backupItems != null && !backupItems.isEmpty()){
	    				backupItems.clear();
	    			}
	    			if(checkedItems != null && !checkedItems.isEmpty()){
	    				checkedItems.clear();
	    			}
	    			if(backupAdapter != null && !backupAdapter.isEmpty()){
	    				backupAdapter.clear();
	    			}
	    	  }catch(Exception e){
	    	  }
	    	  
	    	  try{
	    		  backupList = (ListView) DeleteBackupsActivity.this.findViewById(R.id.delete_file_check_list);
	    		  backupList.setVisibility(View.GONE);
	    	  }catch(Exception e){
	  	      }
	    	  progressDialog = new ProgressDialog(DeleteBackupsActivity.this);
			  progressDialog.setMessage(getString(R.string.loading_backup_list) + ". "
					  + getString(R.string.please_wait));
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				progressDialog.show();
	            }
			});

		}
				
		protected void showResult(Void result){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	            	try{
	    				if(progressDialog != null){
	    					progressDialog.dismiss();
	    				}
	    				
	    				// A null result shows the connection error and hides the delete button, a
	    				// search with zero messages binds nothing so the list stays hidden, and
	    				// otherwise the rows are sorted and bound as in the other loaders.
	    				if(gmailBackupList == null ){
	    					AppUtils.showAlertDialog(DeleteBackupsActivity.this, getString(R.string.connection_error, getString(R.string.gmail)), null, 0, R.string.ok, 0, false, false);
	    					ImageButton delete_selected = (ImageButton) findViewById(R.id.delete_selected);
	    					if(delete_selected != null){
	    						delete_selected.setVisibility(View.GONE);
	    					}
	    				
	    				}else if(gmailBackupList.getMessages().size() == 0){
	    					
	    				}else{
	    					if(backupItems != null){
				    		backupItems = sortBackups(backupItems);
				    	}
	    				
	    				backupAdapter = new BackupAdapter(DeleteBackupsActivity.this, R.layout.file_row_checkboxes, backupItems);
				    	if(backupList != null && backupAdapter != null){
				    		backupList.setCacheColorHint(0);
				    		backupList.setAdapter(backupAdapter);
						
						backupList.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								ViewHolder holder = (ViewHolder) view.getTag();

								if(holder != null){
									if(holder.checkBox.isChecked()){
										holder.checkBox.setChecked(false);
						                
								}else{
									holder.checkBox.setChecked(true);

								}
								
							}
							}
						});
							try{
								backupList.setVisibility(View.VISIBLE);
							}catch(Exception e){}
			    		}
	    				}
	            	}catch(Exception e){}

	            }
			});
			}
	}
	
	/**
	 * Row views cached in each row's tag so that getView and the item-click handlers avoid
	 * repeated lookups.
	 */
	class ViewHolder{
		ImageView icon;
		TextView name,description;
		CheckBox checkBox;
		int type;
	}
	
	/**
	 * Binds BackupItem rows and is the single listener for every row checkbox, writing their state
	 * into checkedItems.
	 */
	private class BackupAdapter extends ArrayAdapter<BackupItem> implements CompoundButton.OnCheckedChangeListener {

		/**
		 * Reassigned on each getView call, so it only refers to the row currently being bound.
		 */
		private ViewHolder holder;
		private ArrayList<BackupItem> items;

		public BackupAdapter(Context context, int resourceId, ArrayList<BackupItem> myList) {
		super(context, resourceId, myList);
		this.items = myList;
		}

		/**
		 * Reuses convertView and its ViewHolder when one is given; otherwise it inflates a row and
		 * stores a new holder as its tag. Any exception while binding finishes the activity.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		try{
		if (convertView == null) {
				
		LayoutInflater inflater =
				((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
		convertView = inflater.inflate(R.layout.file_row_checkboxes, parent, false);
		holder = new ViewHolder();
		holder.icon = (ImageView)convertView.findViewById(R.id.file_icon);
		holder.name = (TextView)convertView.findViewById(R.id.file_name);
		holder.description = (TextView)convertView.findViewById(R.id.file_description);
		holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkfile);
		
		convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		BackupItem backupItem = items.get(position);
		if(backupItem != null){
		// The listener is removed before setChecked restores the stored state, so binding a
		// recycled row does not write into checkedItems; it is reattached at the end.
		holder.checkBox.setOnCheckedChangeListener(null);
		// The checkbox tag is the file name for SD card and Dropbox, the remote id for the other services
		if(fromSdcard || fromDropbox){
			// A missing key counts as unchecked; the null test comes first because unboxing a null
			// Boolean would throw.
			if(checkedItems != null && checkedItems.get(backupItem.getName()) != null && checkedItems.get(backupItem.getName()) == true){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
			holder.checkBox.setTag(backupItem.getName());
		}
		if(fromGmail || fromDrive || fromOneDrive || fromBox){
			// Gmail, Drive, OneDrive and Box rows are keyed by getId2, so two files with equal
			// names keep separate check states.
			if(checkedItems != null && checkedItems.get(backupItem.getId2()) != null && checkedItems.get(backupItem.getId2()) == true){
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
			holder.checkBox.setTag(backupItem.getId2());
		}
		
		holder.name.setTag(backupItem.getName());
		
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT > 15){
			holder.icon.setBackground(backupItem.getIcon());
		}else{
			holder.icon.setBackgroundDrawable(backupItem.getIcon());
		}
		
		holder.name.setText(backupItem.getName());
		holder.description.setText(backupItem.getDescription());
		holder.type = backupItem.getType();
		holder.checkBox.setOnCheckedChangeListener(this);
		}
		}catch(Exception e){
			DeleteBackupsActivity.this.finish();
			}
		
			return convertView;

		}
		

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
			// The tag is the row key set in getView, a name or an id depending on the source.
			String fileName  = (String) checkBox.getTag();
			// Unticking stores false instead of removing the key, which is why onClickDelete and
			// DeleteTask test values.
			if(checkBox.isChecked()){
				checkedItems.put(fileName, true);
			
			}else{
				checkedItems.put(fileName, false);
			
		}
	}
	}
	
	/**
	 * Lists the zip files in the configured Dropbox folder. On success it returns its argument
	 * array, which execute() with no arguments makes an empty but non-null array; on failure it
	 * returns null, which showResult treats as a connection error.
	 */
	class DropboxLoadTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;
		boolean isLoading = false;
		Drawable fileIcon;
		
		protected DropboxLoadTask(){
			super();
			fileIcon = getResources().getDrawable(R.drawable.file_icon);
		}
				
		protected String[] doInBackground(String... folders){
			Thread.currentThread().setPriority(java.lang.Thread.NORM_PRIORITY);
			
			// The client is created once and kept in the activity for later loads and for
			// DeleteTask.
			if(dropboxClient == null){
			dropboxClient = CloudAppBackup.createDropboxSession(DeleteBackupsActivity.this);
			}
			
			com.dropbox.core.e.f.u response = null;
			List<com.dropbox.core.e.f.y> keys = null;
			
			try{
				// Normalises the stored path: a fixed app-folder prefix is stripped, an empty
				// value becomes "/", a trailing slash is added when missing, and "/" then becomes
				// "". For example, the prefix plus "/old" becomes "/old/", and an empty preference
				// ends as "". DeleteTask joins names onto this value.
				dropboxDir = AppUtils.getDefaultPrefString(DeleteBackupsActivity.this, "dropboxdir", "").replaceFirst("/Apps/Easy Android Backup", "");
				
				if(dropboxDir.contentEquals("")){
					dropboxDir = "/";
				}
				
				if(!dropboxDir.substring(dropboxDir.length() -1).contentEquals("/") ){
					dropboxDir = dropboxDir + "/";
				}
				
				if(dropboxDir.contentEquals("/")){
					dropboxDir = "";
				}
				
				// Any failure while building or sending the listing request returns null, which
				// showResult reports as a connection error.
				response = dropboxClient.a().d(dropboxDir).b(false).a(false).a();
					
					
			}
		 	catch(Exception e){ 
		 		return null;
		 		}
			keys = response.a();
			
			if(response == null || keys.isEmpty()){
			}else{
			for (com.dropbox.core.e.f.y metadata: keys) {
				try{
					
	        	// For each entry whose metadata.a() name ends in ".zip", a second request by
	        	// metadata.b() supplies md, whose d() and c() feed AppUtils.formatSize and
	        	// listDateFormat. A failure skips only that entry.
	        	if(metadata.a().endsWith(".zip")){
	        		
	        		com.dropbox.core.e.f.l md = (com.dropbox.core.e.f.l) dropboxClient.a().b(metadata.b()).a();
		    		 String description = AppUtils.formatSize(md.d()) + ",   " + 
		    				 android.text.format.DateFormat.format(listDateFormat, md.c()); 
	        	 // Id is empty: Dropbox rows are keyed by name, which DeleteTask joins onto
	        	 // dropboxDir.
	        	 addBackupItem(metadata.a(), description, fileIcon, 1, "");
	            }
	        
				}catch(Exception e){}
			}
				
		}
			return folders;
		}
			
		protected void onPostExecute(String[] result) {
			showResult(result);
			
		}
		
		@Override
		protected void onPreExecute(){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {

	            	try{
						if(backupItems != null && !backupItems.isEmpty()){
							backupItems.clear();
						}
						if(checkedItems != null && !checkedItems.isEmpty()){
							checkedItems.clear();
						}
						if(backupAdapter != null && !backupAdapter.isEmpty()){
							backupAdapter.clear();
						}
					}catch(Exception e){
					}
	    	  
					try{
						backupList = (ListView) DeleteBackupsActivity.this.findViewById(R.id.delete_file_check_list);
						backupList.setVisibility(View.GONE);
					}catch(Exception e){
					}
	    	  progressDialog = new ProgressDialog(DeleteBackupsActivity.this);
			  progressDialog.setMessage(getString(R.string.loading_backup_list) + ". "
					  + getString(R.string.please_wait));
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				progressDialog.show();
	            }
			});
			
			}
				
		/**
		 * A null result shows the Dropbox connection error and hides the delete button; otherwise
		 * the rows are sorted, bound and shown.
		 */
		protected void showResult(final String[] result){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {

	            	try{
	    				if(progressDialog != null){
	    					progressDialog.dismiss();
	    				}
	    				
	    				if(result == null){
	    					AppUtils.showAlertDialog(DeleteBackupsActivity.this, getString(R.string.connection_error, getString(R.string.dropbox)), null, 0, R.string.ok, 0, false, false);
	    					ImageButton delete_selected = (ImageButton) findViewById(R.id.delete_selected);
	    					if(delete_selected != null){
	    						delete_selected.setVisibility(View.GONE);
	    					}
	    				
	    				}else{
	    					if(backupItems != null){
	    						backupItems = sortBackups(backupItems);
	    					}
	    				
	    					backupAdapter = new BackupAdapter(DeleteBackupsActivity.this, R.layout.file_row_checkboxes, backupItems);
	    					if(backupList != null && backupAdapter != null){
	    						backupList.setCacheColorHint(0);
	    						backupList.setAdapter(backupAdapter);
	    						backupList.setOnItemClickListener(new OnItemClickListener() {
	    							@Override
	    							public void onItemClick(AdapterView<?> parent, View view,
	    									int position, long id) {
	    								ViewHolder holder = (ViewHolder) view.getTag();

	    								if(holder != null){
	    									if(holder.checkBox.isChecked()){
	    										holder.checkBox.setChecked(false);
	    							                
	    								}else{
	    									holder.checkBox.setChecked(true);

	    								}
	    								
	    							}
	    							}
	    						});
	    							
	    						try{
	    							backupList.setVisibility(View.VISIBLE);
	    						}catch(Exception e){}
	    					}
	    				}
	            	}catch(Exception e){}
	            }
			});
			}
	}
	


	
	/**
	 * Lists zip files in the Drive backup folder, finding or creating that folder when its id is
	 * not cached. Returns its empty argument array on success, and null when offline or on any
	 * exception.
	 */
	class DriveLoadTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;
		List<com.google.api.services.drive.model.File> driveFiles;
		
		Drawable fileIcon;
		
		protected DriveLoadTask(){
			super();
			fileIcon = getResources().getDrawable(R.drawable.file_icon);
		}
				
		protected String[] doInBackground(String... folders){
			Thread.currentThread().setPriority(java.lang.Thread.NORM_PRIORITY);
			if(AppUtils.isNetworkAvailable(DeleteBackupsActivity.this)){
			    try{
			    	// Helper and service are created once and kept in the activity; the credential
			    	// is built from the account name stored under "username" in the "drivecred"
			    	// preferences.
			    	if(driveHelper == null){
			    		driveHelper = new GoogleDriveHelper();
			    	}
			    	
			    	if(driveService == null){
			    		String username = AppUtils.getPrefStringOrDefault(DeleteBackupsActivity.this, "drivecred", "username", "");
			    	driveService = driveHelper.createDrive(driveHelper.getCredential(DeleteBackupsActivity.this, username));
			    	}
			    	
			    	driveFolderId = AppUtils.getDefaultPrefString(DeleteBackupsActivity.this, "drive_folder_id", null);
			    	// With no cached id, root is searched for a non-trashed folder with the
			    	// configured name, and the first exact match is cached in "drive_folder_id".
			    	// If none matches, a folder of that name is created and its id cached, so
			    	// later loads skip this search.
			    	if (driveFolderId == null) {
			    		String folderName = AppUtils.getDefaultPrefString(DeleteBackupsActivity.this, "drive_dir", getString(R.string.backups));

			    		// Backslashes are escaped before quotes so the backslash added for a quote
			    		// is not doubled again: my'files becomes my\'files inside the query.
			    		String queryFolders = "'root' in parents and "
			    				+ "mimeType='application/vnd.google-apps.folder' and trashed=false and name = '"
			    				+ folderName.replace("\\", "\\\\").replace("'", "\\'") + "'";
			    		driveFiles = driveHelper.listFiles(driveService, queryFolders);
			    		boolean folderExists = false;
			    		for( com.google.api.services.drive.model.File mFile : driveFiles) {
			    			if (mFile.getName().contentEquals(folderName)) {
			    				driveFolderId = mFile.getId();
			    				AppUtils.putDefaultPrefString(DeleteBackupsActivity.this, "drive_folder_id", driveFolderId);
			    				folderExists = true;
			    				break;
			    			}
			    		}

			    		if (!folderExists) {

			    			com.google.api.services.drive.model.File driveFolder = driveHelper.uploadFile(driveService, folderName, null, null, "application/vnd.google-apps.folder", null);
			    			driveFolderId = driveFolder.getId();
			    			AppUtils.putDefaultPrefString(DeleteBackupsActivity.this, "drive_folder_id", driveFolderId);
			    		}
			    		driveFiles.clear();
			    	}
			    	// Files are limited to the zip MIME type within that folder and filtered again
			    	// by name suffix. Each row id is the Drive file id that DeleteTask passes to
			    	// files().delete.
			    	String queryFiles = "'" + driveFolderId + "' in parents and mimeType='application/zip' and trashed=false";
			    	driveFiles = driveHelper.listFiles(driveService, queryFiles);
			    	
					for(com.google.api.services.drive.model.File fl : driveFiles){
					    if(fl.getName().endsWith(".zip")){
		        	
		        			String description = formatSize(fl.getSize()) + ",  " + 
				   (String) android.text.format.DateFormat.format(listDateFormat, fl.getCreatedTime().a());
		        			addBackupItem(fl.getName(), description, fileIcon, 1, fl.getId());
		        			}
		        	}
			    }catch(Exception e){ 
			    	// Any exception makes the result null, which showResult reports as a Drive
			    	// connection error.
			    	folders = null;
			    	}
			  }else{
			    	folders = null;
			  }
			return folders;
			}
		
		protected void onPostExecute(String[] result) {
			showResult(result);
			
		}
		
		@Override
		protected void onPreExecute(){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	              
	              try{
	    			if(backupItems != null && !backupItems.isEmpty()){
	    				backupItems.clear();
	    			}
	    			if(checkedItems != null && !checkedItems.isEmpty()){
	    				checkedItems.clear();
	    			}
	    			if(backupAdapter != null && !backupAdapter.isEmpty()){
	    				backupAdapter.clear();
	    			}
	    		  }catch(Exception e){
	    		  }
	    		  
	    		  try{
	    			  backupList = (ListView) DeleteBackupsActivity.this.findViewById(R.id.delete_file_check_list);
	    			  backupList.setVisibility(View.GONE);
	    		  }catch(Exception e){
		  	      }
	    		  progressDialog = new ProgressDialog(DeleteBackupsActivity.this);
				  progressDialog.setMessage(getString(R.string.loading_backup_list) + ". "
						  + getString(R.string.please_wait));
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					progressDialog.show();
	            }
			});
				
		}
				
		protected void showResult(final String[] result){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	            		try{
	    				if(progressDialog != null){
	    					progressDialog.dismiss();
	    				}
	    				
	    				if(result == null){
	    					AppUtils.showAlertDialog(DeleteBackupsActivity.this, getString(R.string.connection_error, getString(R.string.google_drive)), null, 0, R.string.ok, 0, false, false);
	    					ImageButton delete_selected = (ImageButton) findViewById(R.id.delete_selected);
	    					if(delete_selected != null){
	    						delete_selected.setVisibility(View.GONE);
	    					}
	    				
	    				}else{
	    				
	    					// As in listOneDriveFolder, building the adapter before sorting still
	    					// shows sorted rows, because sortBackups reorders the same list
	    					// object.
	    					backupAdapter = new BackupAdapter(DeleteBackupsActivity.this, R.layout.file_row_checkboxes, backupItems);
	    				
	    					if(backupItems != null){
	    						backupItems = sortBackups(backupItems);
	    					}

	    					if(backupList != null && backupAdapter != null){
	    						backupList.setCacheColorHint(0);
	    						backupList.setAdapter(backupAdapter);
						
	    						backupList.setOnItemClickListener(new OnItemClickListener() {

	    							@Override
	    							public void onItemClick(AdapterView<?> parent, View view,
	    									int position, long id) {
	    								ViewHolder holder = (ViewHolder) view.getTag();

	    								if(holder != null){
	    									if(holder.checkBox.isChecked()){
	    										holder.checkBox.setChecked(false);
						                
	    									}else{
	    										holder.checkBox.setChecked(true);

	    												}
	    								
	    											}
	    									}
	    							});
	    							try{
	    								backupList.setVisibility(View.VISIBLE);
	    							}catch(Exception e){}
	    			    		}
	    					}
	            	}catch(Exception e){}

	            }
			});
			}
	}
	
	/**
	 * Lists files in the Box folder whose id is stored under "box_folder_id". It returns its
	 * argument array even when the listing throws, so a failed listing ends with an empty list
	 * rather than the connection error.
	 */
	class BoxLoadTask extends AsyncTask<String, Void, String[]> {
		ProgressDialog progressDialog;
		boolean isLoading = false;
		Drawable fileIcon;
		
		protected BoxLoadTask(){
			super();
			fileIcon = getResources().getDrawable(R.drawable.file_icon);
		}
				
		protected String[] doInBackground(String... urls){
			Thread.currentThread().setPriority(java.lang.Thread.NORM_PRIORITY);			
			try{				
				if(boxClient == null){
				    boxClient = CloudAppBackup.createBoxClient(DeleteBackupsActivity.this);
				}
				com.b.a.i folder = new com.b.a.i( boxClient, AppUtils.getDefaultPrefString(DeleteBackupsActivity.this, "box_folder_id", null));
				
				
				// Items of type com.b.a.i.a_2 are skipped. For the others, "size" and "created_at"
				// are fetched by item id, and the date is parsed with the same pattern as OneDrive
				// and formatted with the pattern read again from "list_date_preference". A failure
				// skips only that item.
				for(com.b.a.j.a_2 item : folder) {
					try{
	        		if( item instanceof com.b.a.i.a_2 ) continue;
	        		com.b.a.h file = new com.b.a.h( boxClient, item.c() );
	        		org.json.JSONObject json = new org.json.JSONObject( file.a(new String[] { "size", "created_at" }) );
	        		
		        	SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	                Date d = f.parse(json.optString("created_at"));
	                long dateLong = d.getTime();
	                
	        		String description = AppUtils.formatSize(Long.valueOf(json.optString("size"))) + ",   " +
                    		 (String) android.text.format.DateFormat.format(AppUtils.getDefaultPrefString(DeleteBackupsActivity.this, "list_date_preference", "yyyy-MM-dd kk:mm:ss"), dateLong);
	        		// The row name is item.a() and the row id is item.c(), the key DeleteTask
	        		// hands back to Box.
	        		addBackupItem(item.a(), description, fileIcon, 1, item.c());
					}catch(Exception e){}
	        }
				
			}catch(Exception e){}
			
			return urls;
		}
		
		protected void onPostExecute(String[] result) {
			showResult(result);
				
		}
		
		@Override
		protected void onPreExecute(){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {
	              	
	              try{
					if(backupItems != null && !backupItems.isEmpty()){
					    backupItems.clear();
					}
					if(checkedItems != null && !checkedItems.isEmpty()){
						checkedItems.clear();
					}
					if(backupAdapter != null && !backupAdapter.isEmpty()){
						backupAdapter.clear();
					}
				  }catch(Exception e){
				  }
				  
				  try{
					  backupList = (ListView) DeleteBackupsActivity.this.findViewById(R.id.delete_file_check_list);
					  backupList.setVisibility(View.GONE);
				  }catch(Exception e){
				  }
				  progressDialog = new ProgressDialog(DeleteBackupsActivity.this);
				  progressDialog.setMessage(getString(R.string.loading_backup_list) + ". "
					  + getString(R.string.please_wait));
				  progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
								
						}
				  });
				  progressDialog.show();
	            }
			});
			
		}
				
		protected void showResult(final String[] result){
			DeleteBackupsActivity.this.runOnUiThread(new Runnable() {
	            public void run() {

	            	try{
	    				if(progressDialog != null){
	    					progressDialog.dismiss();
	    				}
	    				
	    				if(result == null){
	    					AppUtils.showAlertDialog(DeleteBackupsActivity.this, getString(R.string.connection_error, getString(R.string.box)), null, 0, R.string.ok, 0, false, false);
	    					ImageButton delete_selected = (ImageButton) findViewById(R.id.delete_selected);
	    					if(delete_selected != null){
	    						delete_selected.setVisibility(View.GONE);
	    					}
	    				
	    				}else{
	    					if(backupItems != null){
	    						backupItems = sortBackups(backupItems);
	    					}
	    				
	    					backupAdapter = new BackupAdapter(DeleteBackupsActivity.this, R.layout.file_row_checkboxes, backupItems);
	    					if(backupList != null && backupAdapter != null){
	    						backupList.setCacheColorHint(0);
	    						backupList.setAdapter(backupAdapter);
							
	    						backupList.setOnItemClickListener(new OnItemClickListener() {
	    								@Override
	    								public void onItemClick(AdapterView<?> parent, View view,
	    									int position, long id) {
	    									ViewHolder holder = (ViewHolder) view.getTag();

	    									if(holder != null){
	    										if(holder.checkBox.isChecked()){
	    											holder.checkBox.setChecked(false);
	    							                
	    										}else{
	    											holder.checkBox.setChecked(true);

	    										}
	    								
	    									}
	    								}
	    							});
	    							
	    							try{
	    								backupList.setVisibility(View.VISIBLE);
	    							}catch(Exception e){}
	    					}
	    					
	    				}
	            	}catch(Exception e){}
	            }
			});
			}
	}
	
	/**
	 * Case-insensitive name order used by sortBackups; names such as "A.zip" and "a.zip" compare
	 * equal and keep their order because the sort is stable.
	 */
	private static Comparator<BackupItem> byNameComparator = new Comparator<BackupItem>() {
        public int compare(BackupItem item1, BackupItem item2) {
                return item1.getName().compareToIgnoreCase(item2.getName());
        }
	};
	
	/**
	 * Plain row data; id is empty for local and Dropbox rows and otherwise holds the remote key
	 * read through getId2.
	 */
	private static class BackupItem{
		protected String name, description,  id;
		protected Drawable icon;
		/**
		 * sortBackups places type-0 rows before all others.
		 */
		protected int type;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public Drawable getIcon() {
			return icon;
		}
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public void setId(String id){
			this.id = id;
		}
		
		public String getId2(){
			return id;
		}
	}
	
	
}
