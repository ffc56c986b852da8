/*
 * Posts a status-bar notification that reopens EasyBackupActivity when tapped, using the caller's
 * int both as the notification id and as the pending intent's request code. The two overloads
 * share the same steps, and the second can also put one string extra on the intent. Older
 * platforms build the notification through its constructor and a reflective call, while newer ones
 * use Notification.Builder. Any exception is caught and dropped, so callers get no sign when
 * nothing was shown.
 */
package com.valvorio.easybackup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Each notification is posted under the id it is given (contentIntent), replacing only one of the same id.
 */
public class NotificationHelper {

	/**
	 * Used to build the intents and to look up the notification service on every call.
	 */
	Context context;

	public NotificationHelper(Context context) {
		this.context = context;
	}

	@SuppressWarnings({ "MissingPermission", "unchecked" })
	public void showNotification(CharSequence ticker, CharSequence title,
			CharSequence content, int contentIntent) {
		try{
			long when = System.currentTimeMillis();

			Intent notificationIntent = new Intent(context, EasyBackupActivity.class);

			// CLEAR_TOP brings an existing instance of the activity forward and finishes the
			// activities above it, instead of stacking a new one.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// The notification id is the request code, so FLAG_CANCEL_CURRENT cancels only an earlier
			// pending intent for the same id. Extras from the latest call for that id win.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, contentIntent,
					notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			// Notification.Builder is not available before Honeycomb, so on those platforms the
			// notification is built with the constructor.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Notification notification = new Notification(
						R.drawable.ic_launcher, ticker, when);
				notification.icon=R.drawable.ic_launcher;
				// If the reflective lookup or call fails, the error is ignored and the
				// notification is still posted, but without title, text or tap action.
				try {
					// setLatestEventInfo is looked up by reflection since it is gone from newer SDKs
					Class[] paramTypes = new Class[] { Context.class,
							CharSequence.class, CharSequence.class,
							PendingIntent.class };
					Method method = notification.getClass().getMethod(
							"setLatestEventInfo", paramTypes);
					Object[] params = new Object[] { context, title, content,
							pendingIntent };
					method.invoke(notification, params);
				} catch (Exception e) {
				}
				((NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
						contentIntent, notification);
			} else {
				Notification.Builder ntfBuilder = new Notification.Builder(
						context);
				// Auto-cancel removes the notification once the user taps it.
				ntfBuilder.setAutoCancel(true)
						.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
						.setContentText(content).setContentIntent(pendingIntent);
				// setPriority exists only from Jelly Bean on, so earlier builders skip it; maximum
				// priority asks the system to rank this notification above others.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					ntfBuilder.setPriority(Notification.PRIORITY_MAX);
				}
				Notification notification = ntfBuilder.getNotification();
				((NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
						contentIntent, notification);
			}
		} catch(Exception done){}
	}
	
	
	@SuppressWarnings({ "MissingPermission", "unchecked" })
	public void showNotification(CharSequence ticker, CharSequence title,
			CharSequence content, int contentIntent,String actionArg) {
		try{
		long when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(context, EasyBackupActivity.class);
		// With a non-null actionArg, the activity receives an extra named by actionArg whose value
		// is "Notif"; a null actionArg gives the same intent as the four-argument overload.
		if(actionArg!=null)
		notificationIntent.putExtra(actionArg,"Notif");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, contentIntent,
				notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Notification notification = new Notification(
					R.drawable.ic_launcher, ticker, when);
			notification.icon=R.drawable.ic_launcher;
			try {
				// setLatestEventInfo is looked up by reflection since it is gone from newer SDKs
				Class[] paramTypes = new Class[] { Context.class,
						CharSequence.class, CharSequence.class,
						PendingIntent.class };
				Method method = notification.getClass().getMethod(
						"setLatestEventInfo", paramTypes);
				Object[] params = new Object[] { context, title, content,
						pendingIntent };
				method.invoke(notification, params);
			} catch (Exception e) {
			}
			((NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
					contentIntent, notification);
		} else {
			Notification.Builder ntfBuilder = new Notification.Builder(
					context);
			ntfBuilder.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
					.setContentText(content).setContentIntent(pendingIntent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ntfBuilder.setPriority(Notification.PRIORITY_MAX);
			}
			Notification notification = ntfBuilder.getNotification();
			((NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
					contentIntent, notification);
		}
		}catch(Exception done){ }
	}
	

}
