/*
 * Shows the backup types named in the "choices" extra as a list, with a header icon picked by the
 * "from" extra, and opens a viewer when a row is tapped. LoadBackupsTask fills the shared items
 * list through addItem on a worker thread. It then builds a BackupAdapter over that same list and
 * wires the click handler. Each row's RowHolder tag carries the item key, which tells a click
 * which type was chosen. Static AppState fields connect this screen to others: an ads counter
 * capped at 3, an exit flag reset here and a finish-on-resume flag consumed here.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.cl;
import com.amazon.device.ads.w;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class BackupViewActivity extends Activity {

	/** Object used to store graphical icon and text before the adapter */
	private static class BackupItem {
		protected Drawable icon;
		protected String title;
		/**
		 * Identifier such as "sms" or "folders". It is copied into RowHolder.type and decides
		 * which activity a click opens.
		 */
		protected String key;
		
		public Drawable getIcon() {return icon;}
		public void setIcon(Drawable icon) {this.icon = icon;}
		public String getTitle() {return title;}
		public void setTitle(String title) {this.title = title;}
		public String getKey() {return key;}
		public void setKey(String key){this.key = key;}
	}
	
	// List view 
	private ListView listView; 
    
	/** Backup types shown in the list. */
	private ArrayList<BackupItem> items;
	private BackupAdapter adapter;
	private ProgressDialog progressDialog;
	
	/* Ads */
	private cl adView;
    
	/**
	 * Called when the activity is first created.
	 */	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_view);
        
		/* Analytics */
		try {
			AppEasyBackup application = (AppEasyBackup) getApplication();
			application.getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		}
		catch (Exception e){}
        
        AppState.exitRequested = false;
        
        /* Ads */
        try{
            // Runs only when the "ads" preference is on (default true) and AppState.adsShown is
            // below 3; otherwise adView stays null.
            if ((Boolean) AppUtils.getDefaultPrefBoolean(this, "ads", true) && AppState.adsShown < 3) { 
	        	adView = new cl(this);
	        	
	        	com.amazon.device.ads.p listener = new com.amazon.device.ads.p () {
	        		@Override
	        		public void a(com.amazon.device.ads.e arg0, com.amazon.device.ads.m arg1) {}
	        		@Override
	        		public void a(com.amazon.device.ads.e arg0, w arg1) {}
	        		@Override
	        		public void a(com.amazon.device.ads.e arg0) {}
	        		@Override
	        		public void b(com.amazon.device.ads.e arg0) {}
	        		@Override
	        		public void c(com.amazon.device.ads.e arg0) {}
	            }; 
	            adView.a(listener);
	        	
	            adView.b();
	        }
        }
        catch (Exception e){}
    	
		items = new ArrayList<BackupItem>();
		
		Bundle b = getIntent().getExtras();
		// getExtras() is null when the activity starts without extras; then no task runs and the
		// list stays empty.
		if(b != null){
			ImageView img = (ImageView)findViewById(R.id.viewtitleicon);
	    	
			final String choices = b.getString("choices");
	    	final String from = b.getString("from");
	    	 // Change the title accordingly
	    	if (from != null){
	    		// Source names are compared exactly and case-sensitively, so an unknown value
	    		// leaves the layout's default icon.
	    		if (from.contentEquals("sdcard")){if(img != null){img.setImageDrawable(getResources().getDrawable(R.drawable.sdcard));}}
	    		if (from.contentEquals("gmail")){if(img != null){img.setImageDrawable(getResources().getDrawable(R.drawable.gmail));}}
	    		if (from.contentEquals("dropbox")){if(img != null){img.setImageDrawable(getResources().getDrawable(R.drawable.dropbox));}}
	    		if (from.contentEquals("drive")){if(img != null){img.setImageDrawable(getResources().getDrawable(R.drawable.googledrive));}}
	    		if (from.contentEquals("onedrive")){if(img != null){img.setImageDrawable(getResources().getDrawable(R.drawable.onedrive));}}
	    		if (from.contentEquals("box")){if(img != null){img.setImageDrawable(getResources().getDrawable(R.drawable.box));}}
	    	}
			if (choices != null){
				LoadBackupsTask task = new LoadBackupsTask();
				// Passing a String[] makes the varargs array itself a String[], which is what lets
				// doInBackground cast params back. Separate Object arguments would make that cast
				// throw.
				task.execute(new String[]{choices});
			}
		}
    }
	
	/**
	 * Click handler for the back control, matching onBackPressed. When ads are on and under the
	 * cap it calls adView.h() and counts one more. The catch keeps finish() reachable if that
	 * block throws, and the screen closes with a left-to-right slide.
	 */
	public void goBack(View view)
	{
		try{
	        if ((Boolean) AppUtils.getDefaultPrefBoolean(this, "ads", true) && AppState.adsShown < 3) {
	    	    adView.h();
	    	    AppState.adsShown += 1;
	        }
		}
		catch (Exception e){}
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}
    
    /*
     * Custom adapter
     */
	private class BackupAdapter extends ArrayAdapter<BackupItem> {

		private ArrayList<BackupItem> items;
		/**
		 * One holder field is reused across getView calls and points at whichever row is being
		 * bound.
		 */
		private RowHolder holder;
		
        public BackupAdapter(Context context, int textViewResourceId, ArrayList<BackupItem> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @SuppressWarnings("deprecation")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row already carries its holder in the tag, so inflation and
                // findViewById happen only for new rows.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.backup_view_row, parent, false);
                    holder = new RowHolder();
                    holder.icon = (ImageView) v.findViewById(R.id.backup_icon);
                    holder.label = (TextView) v.findViewById(R.id.backup_name);
                    v.setTag(holder);
            	}
            	else{
            		holder = (RowHolder)v.getTag();
            	}
        		BackupItem o = items.get(position);
        		if (o != null) {
                	// setBackground exists from API 16, so SDK_INT above 15 uses it and older
                	// devices use the deprecated setBackgroundDrawable.
                	if (Build.VERSION.SDK_INT > 15) {
                		holder.icon.setBackground(o.getIcon());
					}
                	else {
                		holder.icon.setBackgroundDrawable(o.getIcon());
					}
	                holder.label.setText(o.getTitle());
	                // Stored on the holder so the click listener, which gets only the row view,
	                // can read the item key from the tag.
	                holder.type = o.getKey();
	            }
                return v;
        }
	}

	/**
	 * Helper class to ease the loading of backup type items in background.
	 */
	class LoadBackupsTask extends AsyncTask<Object, Integer, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			// Runs on a worker thread. params is the String[] given to execute, so params[0] is
			// the raw choices string.
			scanBackupTypes((String[]) params);
			return null;
 		}
		
		@Override
		protected void onPostExecute(Void results) {
			showResults(results);
		}
		
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						listView = (ListView) findViewById(R.id.listviewbackup);
						// Kept hidden until showResults has set the adapter.
						listView.setVisibility(View.GONE); // Hide until populated
					}
					catch (Exception e) {}
					try {
						progressDialog = new ProgressDialog(BackupViewActivity.this);
						progressDialog.setMessage(getString(R.string.loading) + ". " + getString(R.string.please_wait));
						// The Cancel button only dismisses the dialog. The task keeps running, and
						// the list still appears when it ends.
						progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
						});                
						progressDialog.show();
					}
					catch (Exception e) {}
				}
			});
		}
		
		protected void showResults(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog != null){
							progressDialog.dismiss();
						}
					}
					catch (Exception e) {}
					// The adapter wraps the very list scanBackupTypes filled; no copy is made
					// here.
					adapter=new BackupAdapter(BackupViewActivity.this, R.layout.backup_view_row, items);
					if(listView != null && adapter != null){
						// A cache color hint of 0 (transparent) stops the list drawing a solid
						// background while it scrolls.
						listView.setCacheColorHint(0);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {  
								// The path is in the app-private files directory. length() is 0
								// when the file is missing, so only an existing non-empty export
								// is deleted before the next screen opens.
								File filee = getFileStreamPath("Easy_Backup_Export.html");
								long l = filee.length();
								if(l != 0){
									deleteFile("Easy_Backup_Export.html");
								}
								RowHolder h = (RowHolder) view.getTag();
								if (h != null) {
									// Check if folders, if so, need to choose the folders backup file
									if(h.type.contentEquals("folders")){
										// Send it to the folder file list
										final Intent intent = new Intent(BackupViewActivity.this, FolderFileList.class);
										// The folders screen gets the "folders_backup" path inside
										// the app-private "easybackupdirdata" directory and a
										// fixed import choice, not the item key.
										intent.putExtra("folders_backup_view", getDir("easybackupdirdata",
										Activity.MODE_PRIVATE).toString() + File.separator + "folders_backup");
										intent.putExtra("choice", "import_from_sdcard");
										startActivity(intent);
										overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
									}
									else{
										Intent intent = new Intent(BackupViewActivity.this, ViewActivity.class);
										// Every other type passes its key, for example "sms", as
										// the single choice for ViewActivity.
										intent.putExtra("choices", h.type);
										startActivity(intent);
										overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
									}
								}
							}
						});   
						try {							
							listView.setVisibility(View.VISIBLE); // Show when populated
						}
						catch (Exception e) {} 
					}
				}
			});
		}

		/**
		 * Matching is by substring in a fixed order. "contact,sms" yields the sms row and then the
		 * contact row. A repeated name still yields one row. Any text containing "contact", such
		 * as "contacts", also matches.
		 */
		protected Void scanBackupTypes(String... params) {

			// Sets the worker thread to normal Java priority for the scan.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			if (params[0].contains("sms")){
				addItem(getResources().getDrawable(R.drawable.sms), getString(R.string.sms) , "sms");
			}
			if (params[0].contains("mms")){
				addItem( getResources().getDrawable(R.drawable.mms), getString(R.string.mms) , "mms");
			}
			if (params[0].contains("callog")){
				addItem( getResources().getDrawable(R.drawable.callog), getString(R.string.callog) , "callog");
			}
			if (params[0].contains("calendar")){
				addItem( getResources().getDrawable(R.drawable.calendar), getString(R.string.calendar) , "calendar");
			}
			if (params[0].contains("bookmarks")){
				addItem( getResources().getDrawable(R.drawable.bookmarks), getString(R.string.bookmarks) , "bookmarks");
			}
			if (params[0].contains("dictionary")){
				addItem( getResources().getDrawable(R.drawable.dictionary), getString(R.string.dictionary) , "dictionary");
			}
			if (params[0].contains("contact")){
				addItem( getResources().getDrawable(R.drawable.contact), getString(R.string.contact) , "contact");
			}
			if (params[0].contains("folders")){
				addItem( getResources().getDrawable(R.drawable.directory_icon), getString(R.string.folders) , "folders");
			}
			return null;
		}
	}
	
	/** Adds a new item given the parameters. */
	private void addItem(Drawable icon, String title, String key) {
		// Called from scanBackupTypes on the worker thread; the list reaches the screen only when
		// showResults wraps it in the adapter.
		BackupItem item = new BackupItem();
		item.setIcon(icon);
		item.setTitle(title);
		item.setKey(key);
		items.add(item);
	}

	/** Helper class used to hold an items graphical and textual parts. */
	class RowHolder {
		ImageView icon;
		TextView label;
  		String type;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before finish(), so one setting closes this activity on one resume
		// only.
		if (AppState.finishOnResume) {
			AppState.finishOnResume = false;
			finish();
		}
	}

	/* Show the ad, then go back */
	@Override
	public void onBackPressed() {
		try{
	        // Same ad block as goBack. Afterwards super.onBackPressed() closes the activity with
	        // the default transition.
	        if ((Boolean) AppUtils.getDefaultPrefBoolean(this, "ads", true) && AppState.adsShown < 3) {
	    	    adView.h();
	    	    AppState.adsShown += 1;
	        }
		}
		catch (Exception e){}
		
		super.onBackPressed();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reporting follows the "analytics" preference (default true), read again at every start
		// and stop.
		boolean track = AppUtils.getDefaultPrefBoolean(this, "analytics", true);
		if (track){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		boolean track = AppUtils.getDefaultPrefBoolean(this, "analytics", true);
		if (track){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
