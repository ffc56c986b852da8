/*
 * Builds the app's settings screen. onCreate wires each row of the prefs layout to one of four
 * actions: opening a sub-settings activity, flipping a boolean default preference shown as a
 * checkbox or toggle icon, running a one-off action, or opening a dialog. Boolean rows read their
 * stored value once at setup and again on every click, so the icon is redrawn from the stored
 * value rather than from view state. The export-folder flow runs through showExportPathDialog,
 * checkExportFolder, the folder browser and onActivityResult, with the exportPath field carrying
 * the current choice between them. Enabling encryption sets the flag first, and showPasswordDialog
 * then either stores a password or turns the flag back off.
 */
package com.valvorio.easybackup.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.FolderFileList;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.StorageBackupMenu;
import com.valvorio.easybackup.appbackup.AppBackupInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PrefsActivity extends Activity {
	
	/**
	 * exportPathView is kept so the export dialog's OK handler can rewrite its summary.
	 * encryptionView is kept so the password dialog can reset its checkbox icon when no password
	 * is kept.
	 */
	private TextView exportPathView, encryptionView;
	/**
	 * Current export folder. onCreate seeds it from the exportdir pref, falling back to the app
	 * backup directory. It is replaced when a non-empty path is confirmed, and it is reused when
	 * the request-code-42 result reopens the dialog.
	 */
	private String exportPath;
	

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_activity);
		
		// The tracker is fetched only for its side effect. Any failure is ignored so the screen
		// still opens.
		try {
	        ((AppEasyBackup)this.getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		}catch(Exception e) {}

		AppUtils.applyBoldFontToTextView((TextView)findViewById(R.id.titletext), this);
		
		// Navigation row: a two-line HTML label, with a bold title over a small summary, that
		// starts a sub-settings activity. The next six rows repeat this pattern for their own
		// screens.
		TextView tv1 = (TextView)findViewById(R.id.textView_1);
		AppUtils.applyFontToTextView(tv1, this);
		tv1.setText(Html.fromHtml("<b>"+getString(R.string.schedule_backup_settings)+"</b><br><small>"+getString(R.string.summary_schedule_backup)+"</small>"));
		tv1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PrefsActivity.this, PrefsScheduleActivity.class));
				// The new screen slides in from the right while this one fades. goBack and
				// onBackPressed use the mirrored slide.
				overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
			}
		});
		
		TextView tv2 = (TextView)findViewById(R.id.textView_11);
		AppUtils.applyFontToTextView(tv2, this);
		tv2.setText(Html.fromHtml("<b>"+getString(R.string.imap_settings)+"</b><br><small>"+getString(R.string.summary_email_backup)+"</small>"));
		tv2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PrefsActivity.this, PrefsImapActivity.class));
				overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
			}
		});
		
		TextView tv3 = (TextView)findViewById(R.id.textView_12);
		AppUtils.applyFontToTextView(tv3, this);
		tv3.setText(Html.fromHtml("<b>"+getString(R.string.dropbox_settings)+"</b><br><small>"+getString(R.string.sumary_dropbox_settings)+"</small>"));
		tv3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PrefsActivity.this, PrefsDropboxActivity.class));
				overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
			}
		});
		
		TextView tv4 = (TextView)findViewById(R.id.textView_13);
		AppUtils.applyFontToTextView(tv4, this);
		tv4.setText(Html.fromHtml("<b>"+getString(R.string.drive_settings)+"</b><br><small>"+getString(R.string.sumary_drive_settings)+"</small>"));
		tv4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PrefsActivity.this, PrefsGoogleDriveActivity.class));
				overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
			}
		});
		
		TextView tv5 = (TextView)findViewById(R.id.textView_14);
		AppUtils.applyFontToTextView(tv5, this);
		tv5.setText(Html.fromHtml("<b>"+getString(R.string.onedrive_settings)+"</b><br><small>"+getString(R.string.onesumary_drive_settings)+"</small>"));
		tv5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PrefsActivity.this, PrefsOneDriveActivity.class));
				overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
			}
		});
		
		TextView tv6 = (TextView)findViewById(R.id.textView_15);
		AppUtils.applyFontToTextView(tv6, this);
		tv6.setText(Html.fromHtml("<b>"+getString(R.string.box_settings)+"</b><br><small>"+getString(R.string.sumary_box_settings)+"</small>"));
		tv6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PrefsActivity.this, PrefsBoxActivity.class));
				overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
			}
		});
		
		TextView tv7 = (TextView)findViewById(R.id.textView_16);
		AppUtils.applyFontToTextView(tv7, this);
		tv7.setText(Html.fromHtml("<b>"+getString(R.string.folders_backup)+"</b><br><small>"+getString(R.string.add_folder_to_backup)+"</small>"));
		tv7.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(PrefsActivity.this, PrefsFoldersListActivity.class));
				overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
			}
		});
		
		TextView tv8 = (TextView)findViewById(R.id.textView_21);
		AppUtils.applyFontToTextView(tv8, this);
		tv8.setText(Html.fromHtml("<b>"+getString(R.string.title_date_list)+"</b><br><small>"+getString(R.string.summary_date_list)+"</small>"));
		// Opens the single-choice list of date formats. The choice is saved directly from the
		// dialog.
		tv8.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateListDialog();
			}
		});
		
		exportPathView = (TextView)findViewById(R.id.textView_22);
		AppUtils.applyFontToTextView(exportPathView, this);
		// The summary shows the stored exportdir, or the app backup directory when nothing has
		// been saved.
		String defDir = AppUtils.getBackupDirectory(this);
		exportPath = AppUtils.getDefaultPrefString(this, "exportdir", defDir);
		exportPathView.setText(Html.fromHtml("<b>"+getString(R.string.export_options_title)+"</b><br><small>"+exportPath+"</small>"));
		exportPathView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the field rather than rereading the pref, so the dialog opens on the most
				// recently confirmed path.
				showExportPathDialog(exportPath);
			}
		});
		
		encryptionView = (TextView)findViewById(R.id.textView_23);
		AppUtils.applyFontToTextView(encryptionView, this);
		encryptionView.setText(Html.fromHtml("<b>"+getString(R.string.backup_encryption)+"</b><br><small>"+getString(R.string.use_aes_encryption)+"</small>"));
		
		// Boolean rows show checkbox_2 for on and checkbox_1 for off, drawn on the right as a
		// compound drawable.
		boolean enc = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "use_encryption", false);
		if(enc) encryptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
		else encryptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
		
		encryptionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pref is read afresh on each click rather than cached in a field, so the icon
				// and the stored value stay in step. Turning encryption off also deletes the saved
				// password. Turning it on sets the flag before the password dialog appears, and
				// that dialog reverts the flag if no password is given.
				try {		
					boolean enc = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "use_encryption", false);
					if(enc){					
						encryptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "use_encryption", false);	
						AppUtils.removeDefaultPrefs(PrefsActivity.this, new String[]{"encryption_pass"});
					} else {
						encryptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "use_encryption", true);
				        showPasswordDialog();
					}
				} catch(Exception e) {}
			}
		});
		
		final TextView tv221 = (TextView)findViewById(R.id.textView_221);
		AppUtils.applyFontToTextView(tv221, this);
		tv221.setText(Html.fromHtml("<b>"+getString(R.string.backup_notification)+"</b><br><small>"+getString(R.string.backup_notification_desc)+"</small>"));
		// Defaults to true, unlike use_encryption: a device that has never touched this row shows
		// it ticked.
		boolean not = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "backup_notification", true);
		if(not) tv221.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
		else tv221.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
		tv221.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {		
					boolean not = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "backup_notification", true);
					if(not){					
						tv221.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "backup_notification", false);		
					} else {
						tv221.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "backup_notification", true);
					}
				} catch(Exception e) {}
			}
		});
		
		final TextView tv24 = (TextView)findViewById(R.id.textView_24);
		AppUtils.applyFontToTextView(tv24, this);
		tv24.setText(Html.fromHtml("<b>"+getString(R.string.enable_vibration)+"</b><br><small>"+getString(R.string.enable_vibration_desc)+"</small>"));
		// Vibration also defaults to on when the key has never been written.
		boolean vibr = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "vibration_key", true);
		if(vibr) tv24.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
		else tv24.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
		tv24.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {		
					boolean vibr = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "vibration_key", true);
					if(vibr){					
						tv24.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "vibration_key", false);		
					} else {
						tv24.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "vibration_key", true);
					}
				} catch(Exception e) {}
			}
		});
		
		final TextView tv25 = (TextView)findViewById(R.id.textView_25);
		AppUtils.applyFontToTextView(tv25, this);
		tv25.setText(Html.fromHtml("<b>"+getString(R.string.show_system_apps)+"</b><br><small>"+getString(R.string.show_system_apps_desc)+"</small>"));
		// System apps default to hidden. The handler's local is named vibr but reads and writes
		// only system_apps.
		boolean sys = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "system_apps", false);
		if(sys) tv25.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
		else tv25.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
		tv25.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {		
					boolean vibr = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "system_apps", false);
					if(vibr){					
						tv25.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "system_apps", false);		
					} else {
						tv25.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "system_apps", true);
					}
				} catch(Exception e) {}
			}
		});
		
		final TextView tv5_5 = (TextView)findViewById(R.id.textView_55);
		AppUtils.applyFontToTextView(tv5_5, this);
		
		// If the stored language is missing from langvalues, indexOf returns -1 and langnames[-1]
		// throws. The catch then leaves sum empty, so a stored value such as "xx" shows only the
		// bold title.
		String sum="";
		try {
			String[] langnames = getResources().getStringArray(R.array.langnames);
			String[] langvalues = getResources().getStringArray(R.array.langvalues);
			String currlang = AppUtils.getDefaultPrefString(this, "app_language", "en");
			// Names and values are paired by position, so both arrays must keep the same length
			// and order.
			int idx = Arrays.asList(langvalues).indexOf(currlang);
			sum = langnames[idx];
		}
		catch(Exception e) {}
		
		tv5_5.setText(Html.fromHtml("<b>"+getString(R.string.language)+"</b><br><small>"+sum+"</small>"));
		
		tv5_5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v1) {
				showLanguageDialog();
			}
		});
			
		TextView tv5_6 = (TextView)findViewById(R.id.textView_556);
		View sep5_6 = findViewById(R.id.line_556);
		// The data-only option is offered only when AppBackupInfo.isRooted reports true. Otherwise
		// the row and its separator line are hidden.
		if(AppBackupInfo.isRooted(this)) {
			AppUtils.applyFontToTextView(tv5_6, this);
			tv5_6.setText(Html.fromHtml("<b>"+getString(R.string.backup_app_data_only)+"</b>"));
			boolean appd = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "backup_app_data_only", false);
			if(appd) tv5_6.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
			else tv5_6.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
			tv5_6.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v1) {
					try {		
						boolean appd = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "backup_app_data_only", false);
						if(appd){					
							tv5_6.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
							AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "backup_app_data_only", false);		
						} else {
							tv5_6.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
							AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "backup_app_data_only", true);
						}
					} catch(Exception e) {}
				}
			});
		} else {
			tv5_6.setVisibility(8);
			sep5_6.setVisibility(8);
		}
		
		TextView tv5_7 = (TextView)findViewById(R.id.textView_557);
		View sep5_7 = findViewById(R.id.line_557);
		// The flag is stored as a string and must equal "true" exactly. Any other value, or a
		// missing key, hides the Disable Ads row.
		final String SHOW_DISABLE_AD_SETTINGS = AppUtils.getDefaultPrefString(this, "show_disable_ad_settings", "false");
		if(SHOW_DISABLE_AD_SETTINGS.equals("true")) {
			try {
				AppUtils.applyFontToTextView(tv5_7, this);
				tv5_7.setText(Html.fromHtml("<b>Disable Ads</b>"));
				boolean adsEnabled = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "ads", true);
				// The icon is inverted relative to the ads pref because the row reads as Disable
				// Ads. Ads on shows an empty box, and ads off shows a ticked one.
				if(adsEnabled) tv5_7.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
				else tv5_7.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
				tv5_7.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v1) {
						try {		
							boolean adsEnabled = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "ads", true);
							if(adsEnabled){					
								tv5_7.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
								AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "ads", false);
								// Only the disabling branch asks for a restart. Re-enabling just
								// stores the flag.
								AppUtils.showAlertDialog(PrefsActivity.this, "Ads are disabled. Please restart the app.", getString(R.string.app_name), 1, R.string.ok, 0, false, false);
							} else {
								tv5_7.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
								AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "ads", true);
							}
						} catch(Exception e) {}
					}
				});
			}catch(Exception e) {tv5_7.setVisibility(8);	sep5_7.setVisibility(8);}
		} else {
			tv5_7.setVisibility(8);
			sep5_7.setVisibility(8);
		}

		final TextView tv5577 = (TextView)findViewById(R.id.textView_56);
		AppUtils.applyFontToTextView(tv5577, this);
		tv5577.setText(Html.fromHtml("<b>"+getString(R.string.skip_duplicates)+"</b><br><small>"+getString(R.string.skip_duplicates_desc)+"</small>"));
		// Skipping duplicates defaults to off.
		boolean duplicates = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "skip_duplicates_key", false);
		if(duplicates) tv5577.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
		else tv5577.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
		tv5577.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v1) {
				try {		
					boolean duplicates = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "skip_duplicates_key", false);
					if(duplicates){					
						tv5577.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "skip_duplicates_key", false);		
					} else {
						tv5577.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "skip_duplicates_key", true);
					}
				} catch(Exception e) {}
			}
		});
		
		final TextView tv5588 = (TextView)findViewById(R.id.textView_57);
		AppUtils.applyFontToTextView(tv5588, this);
		tv5588.setText(Html.fromHtml("<b>"+getString(R.string.keep_selection)+"</b>"));
		boolean keepSel = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "keep_selection", false);
		if(keepSel) tv5588.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
		else tv5588.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
		tv5588.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v1) {
				try {		
					boolean keepSel = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "keep_selection", false);
					if(keepSel){					
						tv5588.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "keep_selection", false);		
					} else {
						tv5588.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "keep_selection", true);
					}
					// Whichever way the option flips, the keep_selection file in the private store
					// directory is deleted. This way a selection saved under the old setting is
					// not picked up again.
					File keepSelectionFile = new File(PrefsActivity.this.getDir("store", MODE_PRIVATE), "keep_selection");
					if(keepSelectionFile.exists()) keepSelectionFile.delete();
				} catch(Exception e) {}
			}
		});
		
		final TextView tv61 = (TextView)findViewById(R.id.textView_61);
		AppUtils.applyBoldFontToTextView(tv61, this);
		tv61.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v1) {
				try {
					// Clears the cache in the background, deletes the private easybackupappstore
					// directory and clears the restore_service_running flag. The row is then
					// disabled and greyed, so it can run only once per visit to this screen.
					AppUtils.clearCacheAsync(PrefsActivity.this);
					AppUtils.deleteRecursively(getDir("easybackupappstore", MODE_PRIVATE));
					tv61.setEnabled(false);
					tv61.setTextColor(PrefsActivity.this.getResources().getColor(R.color.f_color_2));
					AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "restore_service_running", false);
				}catch(Exception e) {}
				
			}
		});
		
		TextView tv62 = (TextView)findViewById(R.id.textView_62);
		AppUtils.applyBoldFontToTextView(tv62, this);
		tv62.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows an explanation first. The feedback email is started only from that
				// dialog's OK button.
				showReportBugDialog();
			}
		});
		
		TextView tv70 = (TextView)findViewById(R.id.textView_7);
		AppUtils.applyFontToTextView(tv70, this);
		tv70.setText(Html.fromHtml("<b>"+getString(R.string.experience_program)+"</b><br><small>"+getString(R.string.experience_program_desc)+"</small>"));
		// Analytics uses toggle icons instead of checkboxes. The same key gates the reporting in
		// onStart and onStop.
		boolean analytics = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "analytics", true);
		if(analytics) tv70.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
		else tv70.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
		tv70.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v1) {
				try {		
					boolean analytics = AppUtils.getDefaultPrefBoolean(PrefsActivity.this, "analytics", true);
					if(analytics){					
						tv70.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "analytics", false);		
					} else {
						tv70.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "analytics", true);
					}
				} catch(Exception e) {}
			}
		});
		
		TextView tv71 = (TextView)findViewById(R.id.textView_71);
		AppUtils.applyBoldFontToTextView(tv71, this);
		tv71.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v1) {
				AppUtils.showAlertDialog(PrefsActivity.this, PrefsActivity.this.getString(R.string.disclaimermessage), PrefsActivity.this.getString(R.string.disclaimer), 1, R.string.ok, 0, false, false);
			}
		});
		
		final TextView tv72 = (TextView)findViewById(R.id.textView_72);
		AppUtils.applyBoldFontToTextView(tv72, this);
		tv72.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v1) {
				// A short click clears the app cache through AppUtils.
				AppUtils.clearAppCache(PrefsActivity.this);
			}
		});
		tv72.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v1) {
				// A long press on the same row turns ads off without the Disable Ads row being
				// visible.
				AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "ads", false);
				AppUtils.showAlertDialog(PrefsActivity.this, "Ads are disabled. Please restart the app.", getString(R.string.app_name), 1, R.string.ok, 0, false, false);
				// Returning false leaves the long press unconsumed, so lifting the finger can
				// still run the click handler above.
				return false;
			}
		});
	}

	/**
	 * Lists the display names from date_list and stores the matching entry of date_list_values,
	 * paired by index.
	 */
	private void showDateListDialog() {
		try {
			final String[] dateList = getResources().getStringArray(R.array.date_list);
			final String[] dateListValues = getResources().getStringArray(R.array.date_list_values);
			
			String currDate = AppUtils.getDefaultPrefString(this, "list_date_preference", "yyyy-MM-dd kk:mm:ss");
			// A stored pattern that is not in the values list gives k = -1, and the list then
			// opens with nothing pre-selected.
			int k =  Arrays.asList(dateListValues).indexOf(currDate);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.title_date_list);
			builder.setSingleChoiceItems(dateList, k, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Picking an item saves it and closes the dialog at once. There is no separate
					// confirm step.
					AppUtils.putDefaultPrefString(PrefsActivity.this, "list_date_preference", dateListValues[which]);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id) {
			    		dialog.dismiss();
			    	}
			    });
			AlertDialog alert = builder.create();
			alert.show();
		}catch(Exception e) {}
		
	}
	
/**
 * Uses the same index pairing of langnames and langvalues as the language summary in onCreate.
 */
private void showLanguageDialog() {
	
	try {
		final String[] langnames = getResources().getStringArray(R.array.langnames);
		final String[] langvalues = getResources().getStringArray(R.array.langvalues);
		String currlang = AppUtils.getDefaultPrefString(this, "app_language", "en");
		
		int k =  Arrays.asList(langvalues).indexOf(currlang);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.language);
		builder.setSingleChoiceItems(langnames, k, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.putDefaultPrefString(PrefsActivity.this, "app_language", langvalues[which]);
					
				dialog.dismiss();
				
				// After the language is stored, AppState.g is set and the activity finishes with
				// RESULT_OK, so the screen that started it receives a result. The summary row here
				// is not refreshed, because this activity closes.
				AppState.g = true;
				setResult(RESULT_OK);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
		    	}
		    });
		AlertDialog alert = builder.create();
		alert.show();
	}catch(Exception e) {}
	
}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
	            Bundle extras = data.getExtras();
	            if (extras != null) {
	                String expPath = extras.getString("path");
	                showExportPathDialog(expPath);
	            }
	        }
		}
		try {		
			// Request code 42 returns a document tree URI. Taking persistable read and write
			// permission keeps access to that tree across restarts. The dialog then reopens on the
			// current exportPath. The version check is there because the persistable call does not
			// exist before API 21. Any failure is ignored.
			if (resultCode == RESULT_OK && requestCode == 42 && Build.VERSION.SDK_INT >= 21){
		        Uri treeUri = data.getData();
		        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        showExportPathDialog(exportPath);
		        AppUtils.showWritePermissions(this);
		    }
		}catch(Exception e) {}
	}

	/**
	 * Takes a View so it can act as a click handler. It finishes with the same reverse slide as
	 * onBackPressed.
	 */
	public void goBack(View view)
    {
		finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }
	
	private void showExportPathDialog(String expPath) {
		
		// A null path falls back to the external storage root. The bare root then gets a trailing
		// slash, so root R becomes R/ and the prefix checks on the radio buttons below still match
		// it.
		if(expPath==null) expPath = Environment.getExternalStorageDirectory().toString()+"/";
		if(expPath.contentEquals(Environment.getExternalStorageDirectory().toString())) expPath = Environment.getExternalStorageDirectory().toString()+"/";
		
		// Without mounted external storage, no dialog opens and only a short toast is shown.
		if (AppUtils.isExternalStorageMounted()) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setIcon(R.drawable.ic_launcher);
		    builder.setTitle(getString(R.string.set_export_path));
		    
		    LinearLayout layout = new LinearLayout(this);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

	        final EditText pathEdit = new EditText(this);
	        final ArrayList<String> storageRoots = AppUtils.getStorageRoots(this);
	        // The hint to choose an external card appears only when more than one storage root
	        // exists.
	        if(storageRoots!=null && storageRoots.size()>1) {
	        	TextView tmp = new TextView(this);
	        	tmp.setText(R.string.chose_external_card);
	        	tmp.setTextSize(14);
	        	tmp.setPadding(15, 10, 15, 10);
	        	tmp.setTextColor(Color.WHITE);
	        	layout.addView(tmp);
	        }
	        
	        RadioGroup rg = new RadioGroup(this);
	        rg.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
	        rg.setOrientation(RadioGroup.VERTICAL);
	        // Only the first three roots get buttons. Index 0 is labelled as default storage, and
	        // indexes 1 and 2 as external storage 1 and 2. Any further root gets no button.
	        for(int k=0; k<storageRoots.size(); k++){
	        	
	        	if(k==0) {
		        	RadioButton rb = new RadioButton(this);
		        	rb.setText(getString(R.string.default_storage));
		        	rb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
		        	rb.setTextColor(Color.WHITE);	       
		        	rb.setOnClickListener(new OnClickListener() {			
						@Override
						public void onClick(View arg0) {
							// Clicking a storage button replaces the edit text with that root, a
							// slash and the backups folder name. Any path typed before is lost.
							pathEdit.setText(storageRoots.get(0)+"/"+getString(R.string.backups));
						}
					});
		        	
		        	rg.addView(rb);
		        	// A button starts checked when the current path begins with its root.
		        	if(expPath.startsWith(storageRoots.get(0))) rb.setChecked(true);
	        	}
	        	
	        	if(k==1) {
	        		String s = getString(R.string.external_storage)+" 1";
		        	RadioButton rb = new RadioButton(this);
		        	rb.setText(s);
		        	rb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
		        	rb.setTextColor(Color.WHITE);
		        	rb.setOnClickListener(new OnClickListener() {			
						@Override
						public void onClick(View arg0) {
							pathEdit.setText(storageRoots.get(1)+"/"+getString(R.string.backups));
						}
					});
		        	rg.addView(rb);
		        	if(expPath.startsWith(storageRoots.get(1))) rb.setChecked(true);
	        	}
	        	
	        	if(k==2) {
	        		String s = getString(R.string.external_storage)+" 2";
		        	RadioButton rb = new RadioButton(this);
		        	rb.setText(s);
		        	rb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1));
		        	rb.setTextColor(Color.WHITE);
		        	rb.setOnClickListener(new OnClickListener() {			
						@Override
						public void onClick(View arg0) {
							pathEdit.setText(storageRoots.get(2)+"/"+getString(R.string.backups));
						}
					});
		        	rg.addView(rb);
		        	if(expPath.startsWith(storageRoots.get(2))) rb.setChecked(true);
	        	}
	        }
	        
	        if(pathEdit!=null) {
	        	// The edit starts empty and both lines fill it with expPath, so it shows expPath
	        	// whether or not the writability check passes.
	        	if(AppUtils.ensureDirectoryWritable(this, expPath)) pathEdit.setText(expPath);
	        	if(pathEdit.getText().toString().contentEquals("")) pathEdit.setText(expPath);
	        }
	        
	        layout.addView(rg);
	        layout.addView(pathEdit);
	        builder.setView(layout);
	        
		    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	// externalTotalSpace is reset to 0 whenever OK is pressed, before the path is
		        	// examined.
		        	StorageBackupMenu.externalTotalSpace = 0;
		        	String val = pathEdit.getText().toString();
		        	
		        	try {
			        	// An empty entry skips the folder check. For other input, exportPath is
			        	// updated first. If the check fails, the method returns before the pref
			        	// and label are written, because checkExportFolder has already shown the
			        	// user a prompt.
			        	if(!val.contentEquals("")){			        		
			        		exportPath = val;
							if(!checkExportFolder(val)) return;
			        	} 
		        	}
		        	catch(Exception e) {
		        		// If checking throws, the dialog reopens on the storage root and a toast
		        		// says the folder cannot be written.
		        		showExportPathDialog(null);
		        		AppUtils.showToast(PrefsActivity.this, PrefsActivity.this.getString(R.string.cannot_write_to_folder), Gravity.CENTER, 40, Toast.LENGTH_LONG);
		        		return;
		        	}
		        	
		        	// Saves the confirmed path and rewrites the row summary, the same way onCreate
		        	// first built it.
		        	AppUtils.putDefaultPrefString(PrefsActivity.this, "exportdir", val);
		        	PrefsActivity.this.exportPathView.setText(Html.fromHtml("<b>"+getString(R.string.export_options_title)+"</b><br><small>"+val+"</small>"));
		        }
		    });
		    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
		    	}
		    });
		    builder.setNeutralButton(R.string.browse, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		// Opens the folder picker from the current edit text. Its reply comes back
		    		// through onActivityResult with request code 1.
		    		Intent intent = new Intent(PrefsActivity.this, FolderFileList.class);
	            	intent.putExtra("pickFolder", "true");
	            	intent.putExtra("folder", pathEdit.getText().toString());
	            	PrefsActivity.this.startActivityForResult(intent, 1);
	            	overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
		    	}
		    });
		    
		    AlertDialog alert = builder.create();
		    alert.show();
		      
	        // The framework's alertTitle id is looked up by name. When it resolves to a view, the
	        // title is shrunk to 15sp; otherwise nothing changes.
	        int dividerId = getResources().getIdentifier("alertTitle", "id", "android");	
	    	TextView tv= (TextView)alert.findViewById(dividerId);
	    	if(tv!=null) tv.setTextSize(15);	
		} else {
			// This toast is the only feedback when storage is not mounted.
			AppUtils.showToast(this, getString(R.string.no_external_storage), Gravity.BOTTOM, 40, Toast.LENGTH_SHORT);
		}
	}
	
	// Returns false when the folder cannot be used yet and the user has been prompted instead.
	@SuppressLint("NewApi")
	private boolean checkExportFolder(String path){
		try {
			// A successful trial write of tmpFile inside the folder accepts the path at once. The
			// version branches below run only when that write fails.
			if(AppUtils.canWriteFile(this, path+"/tmpFile")) return true;
			
			// On API 19 and 20, each of the app's external files directories is probed through the
			// content resolver. The first one that fails brings up the KitKat explanation, which
			// offers that app-specific folder instead. If all pass, control reaches the final
			// return true.
			if(Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
				File[] paths = getExternalFilesDirs(null);
				if(paths!=null) {
					for(File f : paths) {
						if(!AppUtils.canWriteViaResolver(this, f.getPath())) {
							showKitkatStorageInfo(f.getPath());
							return false;
						}
					}
				}
			} else if(Build.VERSION.SDK_INT >= 21) {		
				// On API 21 and later, access goes through a document tree. An existing folder
				// needs a DocumentFile for itself. A missing folder needs one for its parent,
				// under which the last path segment is created: if .../Backups is missing and its
				// parent is granted, Backups is created there.
				File f = new File(path);
				if(f!=null && f.exists()) {			
					DocumentFile tmp = AppUtils.getDocumentFileFor(path, this);
					if(tmp==null) {
						// With no tree grant, showLollipopDialog prompts the user and the check
						// reports failure.
						AppUtils.showLollipopDialog(this);
						return false;
					} else {
						// On success, exportdir is stored here as well as by the caller's OK
						// handler.
						AppUtils.putDefaultPrefString(this, "exportdir", path);
					}
				} else {
					DocumentFile tmp = AppUtils.getDocumentFileFor(f.getParent(), this);
					if(tmp==null) {
						AppUtils.showLollipopDialog(this);
						return false;
					} else {
						tmp.createDirectory(f.getName());
						AppUtils.putDefaultPrefString(this, "exportdir", path);
					}
				}
			}  else {
				try {
					// Below API 19 there is no alternative route, so a toast is shown and the
					// check fails.
					Toast.makeText(this, getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
					return false;
				}catch(Exception e) {}
			}
		} catch(Exception e) {}
		// Exceptions from any branch are swallowed, and the method then reports the folder as
		// usable.
		return true;
	}
	
	private void showKitkatStorageInfo(final String folderPath) {		
		try {
			// The message is built as HTML: the explanation, folderPath in colour with a trailing
			// slash, a suggestion to use it, and a small help link.
			String msg = getString(R.string.sd_card_kitkat_info)+" ";
			msg+=getString(R.string.except_for_this_location)+":";
			String path = folderPath;
			msg+="<br><br><font color=\"#65C5E8\">"+path+"/</font><br><br>";
			msg+=getString(R.string.use_to_this_location);
			msg+="<br><br><small><font color=\"#8BAEBB\">("+getString(R.string.see_more_info_link)+":<br><a href=\"https://plus.google.com/+ExampleUser/posts/example\">https://plus.google.com/+ExampleUser/posts/example</a>)</font></small><br>";
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(R.drawable.ic_launcher);
	        builder.setTitle(R.string.app_name);
	        builder.setMessage(Html.fromHtml(msg));
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int id) {	
	        		// OK reopens the export dialog preset to the app-specific folder plus the
	        		// backups folder name.
	        		String p = folderPath+"/"+getString(R.string.backups);
	        		showExportPathDialog(p);
	        		dialog.dismiss();
	        	}
	        });
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        	     dialog.dismiss();   
	        	}
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
	        
	        // The message view is looked up after show(). Setting LinkMovementMethod is what makes
	        // the anchor in the message tappable.
	        TextView msgp = (TextView)alert.findViewById(android.R.id.message);
	        msgp.setMovementMethod(LinkMovementMethod.getInstance());
		}catch(Exception e) {}
	}
	
	private void showReportBugDialog() {
		// There is no cancel button, so dismissing the dialog without sending relies on back or an
		// outside tap.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.report_bug_message))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {	
        		dialog.dismiss();
        		// The dialog is dismissed before the feedback email is started.
        		AppUtils.sendFeedbackEmail(PrefsActivity.this, 1);
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	private void showPasswordDialog() {
		
		try {
			// Builds the password prompt on its own Dialog. It is shown only right after the
			// encryption flag has been set on.
			final Dialog d = new Dialog(this);
			try {
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}catch(Exception e) {}
			d.setContentView(R.layout.password_dialog);        
		    d.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		    
		    // A stored password prefills the field. With none, only the hint is shown.
		    final String password = AppUtils.getDefaultPrefString(this, "encryption_pass", null);
		    
		    TextView t = (TextView)d.findViewById(R.id.title_text);
			t.setText(R.string.password_label);
			
			final EditText passwordEdit = (EditText)d.findViewById(R.id.editText1);
			if(password==null)  passwordEdit.setHint(R.string.password_label);
			else passwordEdit.setText(password);
			
			final CheckBox cb = (CheckBox)d.findViewById(R.id.checkBox1);
			// Ticking the box drops the password variation so the text shows in the clear.
			// Unticking restores the masked input.
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				  @Override
				  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				    if(isChecked) {
				    	passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				    } else {
				    	passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				    }
				  }
			});
				    
			Button button1 = (Button) d.findViewById(R.id.button1);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
			    public void onClick(View v) {
				    	try {
				    		String val="";
							// The value is trimmed before the empty test, so spaces alone count as
							// no password and turn encryption back off. Otherwise the trimmed text
							// is stored and encryption stays on.
							if(passwordEdit.getText()!=null) val = passwordEdit.getText().toString().trim();			
							if(val.contentEquals("")) { 
								encryptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
								AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "use_encryption", false);
								AppUtils.removeDefaultPrefs(PrefsActivity.this, new String[]{"encryption_pass"});
							} else {
								encryptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
								AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "use_encryption", true);
								AppUtils.putDefaultPrefString(PrefsActivity.this, "encryption_pass", val);
							}
							
				    	} catch(Exception e) {
				    		// If saving throws, encryption is turned off and the password removed,
				    		// so the failure leaves encryption off.
				    		AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "use_encryption", false);
							AppUtils.removeDefaultPrefs(PrefsActivity.this, new String[]{"encryption_pass"});
				    	}
						
						d.dismiss();
				    }
			});
			
			Button button2 = (Button) d.findViewById(R.id.button2);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Cancel turns encryption off and resets the icon, but removes the stored
						// password only when the field is empty. This test uses the untrimmed
						// text, unlike OK, and anything typed is not saved.
						String pass = "";
						if(passwordEdit.getText()!=null) pass = passwordEdit.getText().toString();
						if(pass.contentEquals("")) AppUtils.removeDefaultPrefs(PrefsActivity.this, new String[]{"encryption_pass"});
						encryptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
						AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "use_encryption", false);
					}catch(Exception e) {}
					d.dismiss();
				}
			});
			
			d.setOnKeyListener(new DialogInterface.OnKeyListener() {						
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
					// Back is treated like Cancel, but only on the key-up of a press that was not
					// cancelled. The key-down falls through as unhandled.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (arg2.getAction() == KeyEvent.ACTION_UP && !arg2.isCanceled()) {
							try {
								String pass = "";
								if(passwordEdit.getText()!=null) pass = passwordEdit.getText().toString();
								if(pass.contentEquals("")) AppUtils.removeDefaultPrefs(PrefsActivity.this, new String[]{"encryption_pass"});
								encryptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
								AppUtils.putDefaultPrefBoolean(PrefsActivity.this, "use_encryption", false);
							} catch(Exception e) {}
							
							// The dialog is cancelled by hand, and returning true consumes the key
							// so the default handling does not run as well.
							arg0.cancel();
							return true;
						}
					}
					return false;
				}
			});
			
			AppUtils.applyFontToButton((Button)d.findViewById(R.id.button1), this);
			AppUtils.applyFontToButton((Button)d.findViewById(R.id.button2), this);
			AppUtils.applyFontToTextView((TextView)d.findViewById(R.id.title_text), this);
			AppUtils.applyFontToEditText((EditText)d.findViewById(R.id.editText1), this);
			AppUtils.applyFontToCheckBox(cb, this);
			
			// Forces the soft keyboard open so the password can be typed straight away.
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    d.show();
		}catch(Exception e) {}
	}

	@Override
	public void onBackPressed() {
		// Finishes directly rather than calling super, so the reverse slide animation can be
		// applied, matching goBack.
		finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Start and stop are reported only while the analytics pref is on. The pref is read at
		// each call, so a toggle during this visit affects only later reports.
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
