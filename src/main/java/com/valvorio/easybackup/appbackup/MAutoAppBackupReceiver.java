/*
 * Broadcast receiver with an empty onReceive, so any broadcast delivered to it is ignored.
 */
package com.valvorio.easybackup.appbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MAutoAppBackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent ) {
    }
}
