/*
 * Broadcast receiver whose onReceive ignores every broadcast it is given.
 */
package com.valvorio.easybackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DummyReceiver1 extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
