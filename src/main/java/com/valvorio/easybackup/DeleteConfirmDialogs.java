/*
 * Every public method passes askDelete a label, a provider URI and an optional selection.
 * askDelete shows a yes/no dialog. On yes, a new thread calls ContentResolver.delete, and the row
 * count it returns is posted back to the UI thread as a toast.
 */
package com.valvorio.easybackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The delete menu's confirmations: each asks first, then deletes every row of that provider on a
 * worker thread and tells how many went.
 */
public class DeleteConfirmDialogs {

	private Activity activity;

	public DeleteConfirmDialogs(Activity activity) {
		this.activity = activity;
	}

	public void askDeleteSms() {
		askDelete(R.string.sms, AppState.SMS_URI, null);
	}

	public void askDeleteMms() {
		askDelete(R.string.mms, AppState.MMS_URI, null);
	}

	public void askDeleteCallLog() {
		askDelete(R.string.callog, CallLog.Calls.CONTENT_URI, null);
	}

	// Events only: the calendars themselves stay.
	public void askDeleteCalendar() {
		askDelete(R.string.calendar_events, AppUtils.getEventsUri(), null);
	}

	public void askDeleteBookmarks() {
		// Only rows with bookmark set to 1 are deleted; other rows of the same table stay.
		askDelete(R.string.bookmarks, AppState.BOOKMARKS_URI, "bookmark = ?", "1");
	}

	public void askDeleteDictionary() {
		askDelete(R.string.dictionary, UserDictionary.Words.CONTENT_URI, null);
	}

	// As sync adapter the raw contacts go at once instead of being only marked deleted.
	public void askDeleteContacts() {
		askDelete(R.string.contact, ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null);
	}

	/**
	 * With no selection, the varargs args arrive as an empty array. what is a string resource that
	 * names the data in both the question and the result.
	 */
	private void askDelete(final int what, final Uri uri, final String selection, final String... args) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.app_name);
		builder.setMessage(activity.getString(R.string.delete) + " " + activity.getString(what) + "?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						int deleted = 0;
						try {
							// Any failure here, such as a missing provider or permission, is
							// swallowed, and the toast then reports 0 deleted.
							deleted = activity.getContentResolver().delete(uri, selection, args);
						} catch (Exception e) {
						}
						final String message = activity.getString(R.string.total_deleted, activity.getString(what), String.valueOf(deleted));
						// Toasts must be shown from the UI thread, so the message is built on the
						// worker thread and shown through runOnUiThread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppUtils.showToast(activity, message, Gravity.BOTTOM, 60, Toast.LENGTH_LONG);
							}
						});
					}
				}).start();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
