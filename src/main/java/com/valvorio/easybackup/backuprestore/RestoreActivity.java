/*
 * Shows the progress of a restore done by RestoreService and, once it ends, a summary of the
 * results. onCreate starts the service when a saved "restore_choices" list exists and the
 * "restore_service_running" preference is false. It closes the screen when there is neither a list
 * nor a running service. While resumed, a receiver for the "valvorio.RESTORE" broadcast copies
 * status, percent, totals and progress into the views, and a "finished" extra triggers
 * showRestoreSummary. showRestoreSummary turns the stored summary into HTML with buildSummaryHtml
 * and may hand off to contact import through importContacts, showContactDialog and openVcard.
 */
package com.valvorio.easybackup.backuprestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.cl;
import com.amazon.device.ads.e;
import com.amazon.device.ads.m;
import com.amazon.device.ads.p;
import com.amazon.device.ads.w;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The view fields are looked up lazily by the broadcast receiver rather than in onCreate, and the
 * interstitial field is set only by loadAd.
 */
@SuppressLint("NewApi")
public class RestoreActivity extends Activity{

	/**
	 * A new instance is built on every onResume and unregistered in onPause, so updates arrive
	 * only while this screen is in the foreground.
	 */
	private BroadcastReceiver restoreReceiver;
	/**
	 * Read once in onCreate; only its nullness matters here, as the signal that a restore request
	 * is pending.
	 */
	private ArrayList<String> restoreChoices;
	private TextView statusText;
	private TextView percentText;
	private TextView progressTotalText;
	private ProgressBar progressBar;
	/**
	 * Stays null when the "ads" preference was false during onCreate, because loadAd builds it
	 * only in that case.
	 */
	private cl interstitialAd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_restore_activity);
		
		// Tracker setup is wrapped so that a failure there cannot stop the screen from opening.
		try{
		AppEasyBackup application =  (AppEasyBackup) getApplication();
	    application.getTracker(AppEasyBackup.TrackerType.APP_TRACKER); 
		}catch(Exception e){}
		
		// A null result is treated as "no restore requested"; a non-null list, even an empty one,
		// counts as a request.
		restoreChoices = AppUtils.loadStringList(this, "restore_choices");
		
		if(restoreChoices != null){
			// Checking the flag first keeps a reopened screen from starting a second service while
			// a restore is already running.
			if(!AppUtils.getDefaultPrefBoolean(this, "restore_service_running", false)){
				startService(new Intent(this ,RestoreService.class));
			}
		}else{
			// With no request and no running service there is nothing to show, so the screen
			// closes; a running service keeps it open to display progress.
			if(!AppUtils.getDefaultPrefBoolean(this, "restore_service_running", false)){
				finish();
			}
		}
		
		loadAd();
	}
	
	/**
	 * The flag is cleared here, after stopping the service, so back presses leave the screen
	 * instead of moving the task away and the next onCreate may start a new run.
	 */
	public void onClickCancel(View v){
		stopService(new Intent(this ,RestoreService.class));
		AppUtils.putDefaultPrefBoolean(this, "restore_service_running", false);
		finish();
	}
	
	/**
	 * Runs from onResume and from the "finished" broadcast, so both paths can reach it for one
	 * restore. It takes the Activity as a parameter so the dialogs and the restore_progress lookup
	 * work on whatever screen calls it. Nothing happens unless the stored summary list has at
	 * least one entry.
	 */
	public static void showRestoreSummary(Activity mActivity){
		try{
			ArrayList<String> restoreSummary = AppUtils.loadStringList(mActivity, "show_restore_sumary");
			if( restoreSummary != null && restoreSummary.size() > 0){
				ArrayList<String> restoreChoices = AppUtils.loadStringList(mActivity, "restore_choices");
				
				AppUtils.showFolderPicker(mActivity, restoreChoices, null);

				// The contacts marker is looked for only as the last entry. Example:
				// ["DO_CONTACTS_RESTORE"] goes straight to importContacts.
				// ["SUCCESS_SMS:12","DO_CONTACTS_RESTORE"] first shows the summary dialog, whose
				// button then calls importContacts because openContacts is true.
				if(restoreSummary.get(restoreSummary.size() - 1).contentEquals("DO_CONTACTS_RESTORE")){
					if(restoreSummary.size()== 1){
						importContacts(mActivity);
					}else{
						showDialog(buildSummaryHtml(restoreSummary, mActivity)
								, mActivity.getString(R.string.restore_completed), 0, R.string.proceed_to_contact, true, true, mActivity);
					}
				}else{
					AppUtils.showAlertDialog(mActivity, buildSummaryHtml(restoreSummary, mActivity)
							, mActivity.getString(R.string.restore_completed), 0, R.string.ok, R.string.share_app, false, true);
				}
				
				// When folders were not among the choices, the progress layout is collapsed to a
				// one-pixel band pinned to the top of its parent.
				if(!(restoreChoices != null && restoreChoices.contains("folders"))){
					RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
					layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					
					RelativeLayout restoreProgress = (RelativeLayout) mActivity.findViewById(R.id.restore_progress);
					if(restoreProgress != null){
						restoreProgress.setLayoutParams(layout);
					}
				}
				
				// Deleting the file that bears the summary list's name keeps the same summary from
				// appearing again on the next onResume or broadcast.
				File file = new File(mActivity.getDir("store", Context.MODE_PRIVATE),"show_restore_sumary");
				file.delete();
				
				// Vibration is on by default; only an explicit false preference turns it off.
				if(AppUtils.getDefaultPrefBoolean(mActivity, "vibration_key", true)){
					AppUtils.vibrate2(100, mActivity);
				}
				
				// Which cache-clearing routine runs depends on whether the restore included
				// folders.
				if(restoreChoices != null && restoreChoices.contains("folders")){
					AppUtils.clearCacheAsyncPartial(mActivity);
				}else{
					AppUtils.clearCacheAsyncSubset(mActivity);
				}
						
				AppState.restoreSummaryShown = true;
			}
			
			// Checked even when no summary exists. The flag is cleared before the picker opens so
			// that the pending request is consumed only once.
			if(AppState.folderPickerPending){
				AppState.folderPickerPending = false;
				ArrayList<String> restoreChoices = new ArrayList<String>();
				restoreChoices.add("folders");
				AppUtils.showFolderPicker(mActivity, restoreChoices, 
						AppUtils.getDefaultPrefString(mActivity, "exportdir", AppUtils.getBackupDirectory(mActivity)));
			}
		}catch(Exception e){}
	}

	/**
	 * Same branching as onBackPressed: while the service runs, the task is sent to the background
	 * and the screen stays alive to keep receiving progress.
	 */
	public void goBack(View v){
		if(AppUtils.getDefaultPrefBoolean(this, "restore_service_running", false)){
			moveTaskToBack(true);
		}else{
			try{
				if(AppUtils.getDefaultPrefBoolean(this, "ads", true)){
					// AppState.adsShown is static, so the limit of 3 holds across
					// screens for the life of the process.
					if(AppState.adsShown < 3){
						interstitialAd.h();
						AppState.adsShown++;
					}
				}
			}catch(Exception e){}
			// The transition override comes after finish so that it applies to this exit.
			finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
		}
	}
	
	/**
	 * Mirrors goBack, but leaves through the default back handling without the custom animation.
	 */
	@Override
	public void onBackPressed() {
		if(AppUtils.getDefaultPrefBoolean(this, "restore_service_running", false)){
			moveTaskToBack(true);
		}else{
			try{
				if(AppUtils.getDefaultPrefBoolean(this, "ads", true)){
					if(AppState.adsShown < 3){
						interstitialAd.h();
						AppState.adsShown++;
					}
				}
			}catch(Exception e){}
			super.onBackPressed();
		}
	}
	
	/**
	 * The listener overrides every callback with an empty body, so no event from this object
	 * changes the screen.
	 */
	private void loadAd(){
		try{
			if(AppUtils.getDefaultPrefBoolean(this, "ads", true)){
				interstitialAd = new cl(this);
				interstitialAd.a(new p(){
	
					@Override
					public void a(e ad, w details) {}
	
					@Override
					public void a(e ad, m details) {}
	
					@Override
					public void a(e ad) {}
	
					@Override
					public void b(e ad) {}
	
					@Override
					public void c(e ad) { }});	
				
				interstitialAd.b();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Counts the activities that can view the backed-up vCard. Example: 2 handlers show the
	 * explanatory dialog first, while 1 or 0 go straight to openVcard. With 0, startActivity
	 * throws and openVcard shows its error alert.
	 */
	public static void importContacts(Activity mActivity) {
		try
		{
			int result = 0;
			String vcfPath = AppUtils.getContactBackupPath(mActivity);
			Intent vcfintent = new Intent(Intent.ACTION_VIEW);
			vcfintent.setDataAndType(Uri.fromFile(new File(vcfPath)),
					"text/x-vcard");
			List<ResolveInfo> infos = mActivity.getPackageManager().queryIntentActivities(vcfintent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo info : infos)
			{
				result++;
			}
			if (result > 1)
			{
				showContactDialog(mActivity);
			}else{
				openVcard(mActivity);
			}
		}catch (Exception e) { }
	}
	
	/**
	 * The OK button opens the vCard. A back press cancels the dialog and also closes the activity
	 * when AppState.finishActivityOnDismiss is set.
	 */
	public static void showContactDialog(final Activity mActivity){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				mActivity);
		builder.setTitle(R.string.app_name);

		builder.setIcon(R.drawable.ic_launcher);

		builder.setMessage(mActivity.getString(R.string.contact_restore_mess));

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						openVcard(mActivity);

						dialog.dismiss();

					}
				});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Reacting only to a key release that was not canceled handles each back press
				// once, rather than on both its down and up events.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) {
					dialog.cancel();
					if (AppState.finishActivityOnDismiss) {
						mActivity.finish();
					}
					return true;
				}
				return false;
			}
		});
		builder.show();
	}
	
	/**
	 * Any failure, including having no app that handles the vCard type, falls through to the
	 * contact_import_mess alert.
	 */
	public static void openVcard(Activity mActivity){
		try{
			String vcfPath = AppUtils.getContactBackupPath(mActivity);
			Intent vcfintent = new Intent(Intent.ACTION_VIEW);
			vcfintent.setDataAndType(Uri.fromFile(new File(vcfPath)),
					"text/x-vcard");
			mActivity.startActivity(vcfintent);
		}catch(Exception e){
			AppUtils.showAlertDialog(mActivity, mActivity.getString(R.string.contact_import_mess),
					null, 0, R.string.ok, 0, false, false);
		}
	}
	
	/**
	 * An icon is added only when icon equals 1, so showRestoreSummary's 0 shows none. The positive
	 * button either continues to contact import or, when openContacts is false, closes the
	 * activity if AppState.finishActivityOnDismiss is set.
	 */
	public static void showDialog(final String message, final String title, int icon, int dialogButtonText
			 , boolean isMessageHtml, final boolean openContacts, final Activity activity) {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			if(icon == 1){
				builder.setIcon(R.drawable.ic_launcher);
			}
			if (title != null) {
				builder.setTitle(title);
			}

			if(isMessageHtml){
				builder.setMessage(Html.fromHtml(message));
			}else{
				builder.setMessage(message);
			}
			
				builder.setPositiveButton(dialogButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								if (openContacts) {
									importContacts(activity);
								}else{
									if (AppState.finishActivityOnDismiss) {
										activity.finish();
									}
								}

							}
						});
			
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP
							&& !event.isCanceled()) 
					{
						dialog.cancel();
						if (AppState.finishActivityOnDismiss) {
							activity.finish();
						}
						return true;
					}
					return false;
				}
			});
			// Skipping show on a finishing activity avoids attaching a dialog to a window that is
			// being torn down.
			if(!activity.isFinishing()){
			builder.show();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Each entry has the form "KEY:value". split(":", 2) keeps any further colons inside the
	 * value. Matching uses contains, and the checks are independent ifs, so every key an entry
	 * contains adds its own lines.
	 */
	private static String buildSummaryHtml(ArrayList<String> restoreSummary, Activity mActivity){
		try{
			String result = "<small>";
			int i = 0;
			
			// Separator example: for ["SUCCESS_SMS:10","SKIPPED_SMS:2","SUCCESS_MMS:3"], the SMS
			// header is written with i at 0, and i becomes 1. The skipped line adds no header. The
			// MMS header then sees i equal to 1 and gets a dashed line first.
			for(String s : restoreSummary){
				if (s.contains("SUCCESS_SMS:")){
					result+= "<b>"+mActivity.getString(R.string.sms)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.successfull, s.split(":", 2)[1])+ 
							"<br>";
				}
				
				if (s.contains("SKIPPED_SMS:")){
					result+= mActivity.getString(R.string.skipped_duplicates, s.split(":", 2)[1]) +
							"<br>";
				}
				
				if (s.contains("FAILED_SMS:")){
					result+=mActivity.getString(R.string.failed, s.split(":", 2)[1]) + 
							"<br>";
				}
				
				if (s.contains("SMS_RESTORE_NOT_SUPPORTED:")){
					result+= "<b>"+mActivity.getString(R.string.sms)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.restore_not_supported) + "<br>";
				}
				
				if (s.contains("SUCCESS_MMS:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.mms)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.successfull, s.split(":", 2)[1])+ 
							"<br>";
				}	
				
				if (s.contains("SKIPPED_MMS:")){
					result+= mActivity.getString(R.string.skipped_duplicates, s.split(":", 2)[1]) +
							"<br>";
				}
				
				if (s.contains("FAILED_MMS:")){
					result+=mActivity.getString(R.string.failed, s.split(":", 2)[1]) + 
							"<br>";
				}	
				
				if (s.contains("MMS_RESTORE_NOT_SUPPORTED:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.mms)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.restore_not_supported) + "<br>";
				}
				
				if (s.contains("SUCCESS_CALLOG:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.callog)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.successfull, s.split(":", 2)[1])+ 
							"<br>";
				}	
				
				if (s.contains("SKIPPED_CALLOG:")){
					result+= mActivity.getString(R.string.skipped_duplicates, s.split(":", 2)[1]) +
							"<br>";
				}
				
				if (s.contains("FAILED_CALLOG:")){
					result+=mActivity.getString(R.string.failed, s.split(":", 2)[1]) + 
							"<br>";
				}	
				
				if (s.contains("CALLOG_RESTORE_NOT_SUPPORTED:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.callog)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.restore_not_supported) + "<br>";
				}
				
				// The text after the colon is inserted as is, with no localized heading.
				if (s.contains("CANT_PROCCESS_FILE:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= s.split(":", 2)[1] + "<br>";
				}
				
				if (s.contains("SUCCESS_CALENDAR_EVENTS:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.calendar_events)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.successfull, s.split(":", 2)[1])+ 
							"<br>";
				}
				
				if (s.contains("SKIPPED_CALENDAR_EVENTS:")){
					result+= mActivity.getString(R.string.skipped_duplicates, s.split(":", 2)[1]) +
							"<br>";
				}
				
				if (s.contains("FAILED_CALENDAR_EVENTS:")){
					result+=mActivity.getString(R.string.failed, s.split(":", 2)[1]) + 
							"<br>";
				}	
				
				if (s.contains("CALENDAR_RESTORE_NOT_SUPPORTED:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.calendar)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.restore_not_supported) + "<br>";
				}
				
				if (s.contains("SUCCESS_BOOKMARKS:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.bookmarks)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.successfull, s.split(":", 2)[1])+ 
							"<br>";
				}
				
				if (s.contains("SKIPPED_BOOKMARKS:")){
					result+= mActivity.getString(R.string.skipped_duplicates, s.split(":", 2)[1]) +
							"<br>";
				}
				
				if (s.contains("FAILED_BOOKMARKS:")){
					result+=mActivity.getString(R.string.failed, s.split(":", 2)[1]) + 
							"<br>";
				}	
				
				if (s.contains("BOOKMARKS_RESTORE_NOT_SUPPORTED:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.bookmarks)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.restore_not_supported) + "<br>";
				}
				
				if (s.contains("SUCCESS_BOOKMARKS_CHROME:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.bookmarks) + " Chrome" +"</b>" + "<br>";
					result+=mActivity.getString(R.string.successfull, s.split(":", 2)[1])+ 
							"<br>";
				}
				
				if (s.contains("SKIPPED_BOOKMARKS_CHROME:")){
					result+= mActivity.getString(R.string.skipped_duplicates, s.split(":", 2)[1]) +
							"<br>";
				}
				
				if (s.contains("FAILED_BOOKMARKS_CHROME:")){
					result+=mActivity.getString(R.string.failed, s.split(":", 2)[1]) + 
							"<br>";
				}	
				
				if (s.contains("BOOKMARKS_CHROME_RESTORE_NOT_SUPPORTED:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.bookmarks) + " Chrome"+"</b>" + "<br>";
					result+=mActivity.getString(R.string.restore_not_supported) + "<br>";
				}
				
				if (s.contains("SUCCESS_WORDS:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.dictionary)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.successfull, s.split(":", 2)[1])+
							"<br>";
				}
				
				if (s.contains("SKIPPED_WORDS:")){
					result+= mActivity.getString(R.string.skipped_duplicates, s.split(":", 2)[1]) +
							"<br>";
				}
				
				if (s.contains("FAILED_WORDS:")){
					result+=mActivity.getString(R.string.failed, s.split(":", 2)[1]) + 
							"<br>";
				}	
				
				if (s.contains("DICTIONARY_RESTORE_NOT_SUPPORTED:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+= "<b>"+mActivity.getString(R.string.dictionary)+"</b>" + "<br>";
					result+=mActivity.getString(R.string.restore_not_supported) + "<br>";
				}
				
				// The prefix is replaced rather than split. Example: "TOTAL_FOLDERS:4/4" becomes
				// the restore_completed text, three spaces, and "4/4".
				if (s.contains("TOTAL_FOLDERS:")){
					if(i > 0){
						result+="-----------------------" + "<br>";
					}
					result+="<b>"+mActivity.getString(R.string.folders)+"</b>" + "<br>";
					result+=s.replace("TOTAL_FOLDERS:", mActivity.getString(R.string.restore_completed) + "   ") +
							"<br>";
				}
				
				// count started sections so the following ones get a separator line
				if(s.contains("SUCCESS_") || s.contains("_RESTORE_NOT_SUPPORTED")){
					i++;
				}
			}
			result+="</small>";
			
			return result;
			
			
		}catch(Exception e){
			// Any exception while building the text falls back to the plain completion string, so
			// the summary dialog still has a message.
			return mActivity.getString(R.string.restore_completed);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		try{
			if (resultCode == RESULT_OK) {
				// On success, reopens the folder picker with only "folders" chosen, starting at
				// the "path" extra; no extras means nothing is shown.
				if (requestCode == 18) {
					ArrayList<String> choices = new ArrayList<String>();
					choices.add("folders");
					
					Bundle extras = data.getExtras();
					if (extras != null) {
						String filePath = extras.getString("path");
						AppUtils.showFolderPicker(this, choices, filePath);
					}
				}
			}
			if (resultCode == RESULT_OK) {
				if (requestCode == 42) {
					// Taking the persistable read and write grant keeps access to the chosen tree
					// after the process restarts.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
						Uri treeUri = data.getData();
						getContentResolver().takePersistableUriPermission(treeUri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION
										 | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						
						ArrayList<String> restoreChoices = new ArrayList<String>();
				        restoreChoices.add("folders");		
				       
				        // Falls back to the saved "exportdir" preference, or the default backup
				        // directory, when no path is set. It is reset to null afterwards, so a
				        // later result uses that fallback again.
				        if(AppState.exportDirPath == null){
				        	AppState.exportDirPath = AppUtils.getDefaultPrefString(this, "exportdir",
									AppUtils.getBackupDirectory(this));
				        }
						AppUtils.showFolderPicker(this, restoreChoices,
								AppState.exportDirPath);
						
						AppUtils.showWritePermissions(this);
						AppState.exportDirPath = null;
					}
				}
			}
		}catch(Exception e){}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics reporting is on by default; the same preference gates the matching stop call
		// in onStop.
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
  

 	@Override
	public void onPause(){
		// Cleared before unregistering so the flag reads false as soon as the screen leaves the
		// foreground.
		AppUtils.putDefaultPrefBoolean(this, "restore_act_running", false);
		try{
			// unregisterReceiver throws when the receiver was never registered, for example when
			// registration failed in onResume, so the call is guarded.
			unregisterReceiver(restoreReceiver);
		}catch(Exception e){}
		super.onPause();
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
		
		AppUtils.putDefaultPrefBoolean(this, "restore_act_running", true);
		
		try{
		// The receiver listens only between onResume and onPause. A restore that finishes while
		// the screen is away is covered by the showRestoreSummary call at the end of this method,
		// since the summary stays stored until it is shown.
		IntentFilter filter = new IntentFilter("valvorio.RESTORE");

		restoreReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent != null) {
					try{
						// The first broadcast looks up each view and fills it. If any lookup or
						// update throws, the return drops the rest of that broadcast, including
						// the "finished" check.
						if(statusText == null){
							statusText = (TextView) findViewById(R.id.text);
							statusText.setText(intent.getStringExtra("text"));
						}
						if(percentText == null){
							percentText = (TextView) findViewById(R.id.percent);
							percentText.setText(intent.getStringExtra("percentText"));
						}
						if(progressTotalText == null){
							progressTotalText = (TextView) findViewById(R.id.progress_outoff_total);
							progressTotalText.setText(intent.getStringExtra("progress_total"));
						}
						if(progressBar == null){
							progressBar  = (ProgressBar) findViewById(R.id.backup_total);
							progressBar.setProgress(intent.getIntExtra("progressInt", 0));
						}
					}catch (Exception e) { return;}
					
					// Each update has its own guard so a failure in one view still lets the others
					// and the finish check run. A missing progressInt extra sets the bar to 0.
					try{
						statusText.setText(intent.getStringExtra("text"));
					}catch(Exception e){}
					try{
						percentText.setText(intent.getStringExtra("percentText"));
					}catch(Exception e){}
					try{
						progressTotalText.setText(intent.getStringExtra("progress_total"));
					}catch(Exception e){}
					try{
						progressBar.setProgress(intent.getIntExtra("progressInt", 0));
					}catch(Exception e){}
					
					try{
						if(intent.getBooleanExtra("finished", false)){
							showRestoreSummary(RestoreActivity.this);
						}
					}catch(Exception e){}
					
				}
			}
		};

		registerReceiver(restoreReceiver, filter);
		
		// Shows a summary stored while this screen was paused or closed.
		showRestoreSummary(RestoreActivity.this);
		
		}catch(Exception e){}
	}
}
