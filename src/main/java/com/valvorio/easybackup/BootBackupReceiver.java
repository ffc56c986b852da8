/*
 * After the device boots, and only when the "enable_schedule" preference is on, sets a one-shot
 * wake-up alarm that starts ScheduleBackupService once the configured interval has passed.
 */
package com.valvorio.easybackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvorio.easybackup.schedule.ScheduleBackupService;

public class BootBackupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			if(intent.getAction().equals(android.content.Intent.ACTION_BOOT_COMPLETED)){
				if (AppUtils.getDefaultPrefBoolean(context, "enable_schedule", false)){
					Context ctx = context.getApplicationContext();
					
					// Schedule with AlarmManager...
					final AlarmManager schedule = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
					Intent i = new Intent(ctx, ScheduleBackupService.class);
					
					String str = AppUtils.getDefaultPrefString(ctx, "repeatamount", "days");
					// The interval is repeatnumber times the milliseconds parseDurationMillis
					// returns for repeatamount; with the defaults that is 2 times the value for
					// "days". A non-numeric repeatnumber makes Long.valueOf throw, and the catch
					// leaves no alarm set.
					long time_multiplier = AppUtils.parseDurationMillis(str);
					String str_2 = AppUtils.getDefaultPrefString(ctx, "repeatnumber", "2");
					Long repeat_number = Long.valueOf(str_2);
				    
					long pollTime = (repeat_number * time_multiplier);
					
					// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent, and
					// set() with it replaces an alarm already set for that PendingIntent.
					PendingIntent pi = PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			    	schedule.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + pollTime, pi);
				}				
			}			
		}
		catch (Exception e) {}
	}
}
