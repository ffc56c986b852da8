/*
 * Each time the broadcast arrives, the receiver sets a new one-shot alarm aimed at itself and then
 * starts ScheduleBackupService, so one alarm chains the next.
 */
package com.valvorio.easybackup.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvorio.easybackup.AppUtils;

public class ScheduleBackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a non-numeric repeatnumber, is swallowed; then no new alarm is
        // set and the service is not started.
        try {
            Context app_ctx = context.getApplicationContext();
            AlarmManager am = (AlarmManager) app_ctx.getSystemService(Context.ALARM_SERVICE);
            Intent new_alarm = new Intent(app_ctx, ScheduleBackupReceiver.class);

            // The interval is repeatnumber (default 2) times the length of the repeatamount unit
            // (default days).
            long length = Long.valueOf(AppUtils.getDefaultPrefString(app_ctx,"repeatnumber","2"))*
                    AppUtils.parseDurationMillis(AppUtils.getDefaultPrefString(app_ctx,"repeatamount","days"));

            // Request code 0 with FLAG_UPDATE_CURRENT means a new alarm replaces any earlier one
            // for this receiver.
            PendingIntent pi = PendingIntent.getBroadcast(app_ctx, 0, new_alarm, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + length, pi);
            app_ctx.startService(new Intent(app_ctx, ScheduleBackupService.class));
        }catch (Exception e){ }
    }
}
