/*
 * Declares a service with no work of its own: binding yields no binder, and nothing else is
 * overridden.
 */
package com.valvorio.easybackup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Answers "respond via message" requests and ignores them. onBind returns null.
 */
public class DummyService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
