/*
 * Starts BackupService on every broadcast it receives, whatever the intent's action or extras.
 */
package com.valvorio.easybackup.backuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackupRestoreReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent backupService = new Intent(context, BackupService.class);
		context.startService(backupService);
	}

}
