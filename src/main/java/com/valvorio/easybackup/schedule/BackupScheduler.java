/*
 * Copies the current backup settings and stored credentials into one string map, saves it as
 * "schedule_file", then sets a one-shot wake-up alarm that starts ScheduleBackupService after
 * firstDelayMillis. The map records the backup types, locations, Dropbox and Drive settings,
 * either token or plain login details, and the export folder. cancel2 undoes both steps: it
 * cancels that alarm and deletes the saved file from the private "store" directory.
 */
package com.valvorio.easybackup.schedule;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;

import java.io.File;
import java.util.HashMap;

public class BackupScheduler {
	/**
	 * Holds the Activity given to the constructor; the alarm and the service intent use its
	 * application context.
	 */
	private Context context;
	
	public BackupScheduler(Activity activity) {
		this.context = activity;
	}
	
	//firstDelayMillis: How many milliseconds till first schedule of backup
	public void schedule(long durationMillis, long firstDelayMillis, String KeepOldBackups) {
        // Each value is a preference read with a fallback default, so an unset preference still
        // yields a value.
        String backupTypes = AppUtils.getDefaultPrefString(context, 
        		"schedule_choices", "sms,mms,callog,calendar,bookmarks,dictionary,contact");
        String locations = AppUtils.getDefaultPrefString(context,
				"schedule_location", "[sdcard, drive, onedrive, boxbackup, dropbox, gmail]");
        boolean showNotifications = AppUtils.getDefaultPrefBoolean(context, 
        													"backup_notif", false);
        // Every entry is a string, with booleans turned into "true" or "false", so the whole
        // snapshot can be saved as one string map.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("schedule_choices", backupTypes);
        map.put("schedule_location", locations);
        map.put("backup_notif", String.valueOf(showNotifications));
        ///////////////////////////////DROPBOX/////////////////////////////////////
        String key = AppUtils.getPrefString(this.context, "dropboxcred", "dropbox_key");
        map.put("dropbox_key", key);
        String secret = AppUtils.getPrefString(this.context, "dropboxcred", "dropbox_secret");
        map.put("dropbox_secret", secret);
        String token = AppUtils.getPrefString(this.context, "dropboxcred", "dropbox_token");
        map.put("dropbox_token", token);
        String dropboxDir = AppUtils.getDefaultPrefString(this.context, "dropboxdir", "");
        map.put("dropboxdir", dropboxDir);
        //////////////////////////////////DRIVE//////////////////////////////////////
        key = AppUtils.getPrefString(this.context, "drivecred", "username");
        map.put("drivecred",key);
        String driveDir =  AppUtils.getDefaultPrefString(this.context, "drive_dir", this.context.getString(R.string.backups));
        map.put("drive_dir",driveDir);
        map.put("backup_over_wifi_only", String.valueOf(AppUtils.getDefaultPrefBoolean(this.context, "backup_over_wifi_only",false)));
        map.put("keepoldbackups", KeepOldBackups);
        ////////////////////////////////////XOAUTH//////////////////////////////
        if(AppUtils.getDefaultPrefString(this.context, "server_authentication", "xoauth")
                .contentEquals("xoauth")) {
            // This branch runs when server_authentication is "xoauth" or unset, because the
            // default is "xoauth". It stores a user and a token but no password.
            map.put("server_authentication", "xoauth");
            // The default here is null, so the map can hold null for the user or the token.
            String user = AppUtils.getDefaultPrefString(this.context, "oauth2_user", null);
            map.put("username", user);
            String oauth2_token = AppUtils.getDefaultPrefString(this.context, "oauth2_token", null);
            map.put("oauth2_token", oauth2_token);
            String onlineDir = AppUtils.getDefaultPrefString(this.context, "gmail_backups_folder", this.context.getString(R.string.backups));
            map.put("gmail_backups_folder", onlineDir);
            map.put("gmail_mark_as_read", String.valueOf(AppUtils.getDefaultPrefBoolean(this.context,"gmail_mark_as_read",false)));

        }else{
        ////////////////////////////////////PLAIN//////////////////////////////
            map.put("server_authentication", "plain");
            //from here it assumes plain
            String protocol = AppUtils.getDefaultPrefString(this.context, "server_protocol", "+ssl+");
            map.put("server_protocol",protocol);
            // The login email and password are read through getCredential instead of the plain
            // preference reads.
            String loginEmail = AppUtils.getCredential(this.context, "login_email","myemail@gmail.com");
            map.put("login_email",loginEmail);
            String loginPass = AppUtils.getCredential(this.context,"login_password","myPass");
            map.put("login_password",loginPass);
            String address = AppUtils.getDefaultPrefString(this.context, "server_address","imap.gmail.com:993");
            map.put("server_address",address);
            String onlineDir = AppUtils.getDefaultPrefString(this.context, "gmail_backups_folder", this.context.getString(R.string.backups));
            map.put("gmail_backups_folder", onlineDir);
            map.put("gmail_mark_as_read", String.valueOf(AppUtils.getDefaultPrefBoolean(this.context,"gmail_mark_as_read",false)));
        }
        // A saved exportdir preference wins in both cases. Without one, the default is the backup
        // directory when external storage is mounted and an empty string when it is not.
        if(AppUtils.isExternalStorageMounted())
        {
            String exportDir = AppUtils.getDefaultPrefString(this.context, "exportdir", AppUtils.getBackupDirectory(this.context));
        	map.put("exportdir", exportDir);
        } else {
        	String exportDir = AppUtils.getDefaultPrefString(this.context, "exportdir", "");   	
        	map.put("exportdir", exportDir);
        }        
        // The map is saved before the alarm is set, so the stored settings always match this call.
        AppUtils.saveStringMap(map, this.context, "schedule_file");
        Intent iService = new Intent( this.context.getApplicationContext(), ScheduleBackupService.class );
        AlarmManager alarmManager = ( AlarmManager ) this.context.getApplicationContext().getSystemService( Context.ALARM_SERVICE );
        // Because this uses request code 0 and FLAG_UPDATE_CURRENT, a later schedule call makes an
        // equal PendingIntent. set then replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService( this.context.getApplicationContext(),0, iService, PendingIntent.FLAG_UPDATE_CURRENT );
        // The alarm fires only once; for example, a firstDelayMillis of 3600000 fires one hour
        // after this call.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstDelayMillis, pendingIntent);
	}


	/**
	 * Cancels the service alarm set by schedule and removes the saved schedule_file settings.
	 */
	public void cancel2() {
		try {
			// Must match the PendingIntent of schedule and the service, same component and request
			// code 0, or cancel finds nothing.
			PendingIntent mAlarmSender = PendingIntent.getService(context, 0, new Intent(context, ScheduleBackupService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mAlarmSender);
		} catch (Exception e) {
		}
		
		// This is a separate try block, so the file is still deleted even if cancelling the alarm
		// throws.
		try {
			File dir = context.getDir("store",Context.MODE_PRIVATE);
			File file = new File(dir, "schedule_file");
			// The boolean result of delete is ignored, so a missing file has no effect.
			file.delete();
		} catch (Exception e) {
		}
    }
    
}
