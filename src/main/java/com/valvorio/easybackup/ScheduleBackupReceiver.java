/*
 * Starts ScheduleBackupService on each broadcast, except when the "phone_rebooted" flag is set;
 * then it only clears the flag, so that one broadcast is skipped.
 */
package com.valvorio.easybackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleBackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Prefs.getBoolean(context, "phone_rebooted", false))
            Prefs.putBoolean(context, "phone_rebooted", false);
        else
            context.startService(new Intent(context, ScheduleBackupService.class));
    }
}
