/*
 * Routes each button's onClick to StorageBackupMenu or starts another screen, and uses AppState
 * flags to hear back from other screens. onResume rebuilds the screen after a language change,
 * refreshes the storage panel, and resumes an import once an account is connected.
 * onActivityResult takes the folder or storage tree picked for the export path and reopens the
 * export path dialog.
 */
package com.valvorio.easybackup;

import java.util.Locale;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.valvorio.easybackup.appbackup.AppBackupActivity;

/**
 * The main screen (launcher): the storage panel, the Backup, Restore, View, Delete, Apps and
 * Phone info buttons, the menu button and the first-run help overlay.
 */
public class EasyBackupActivity extends Activity {

	/** The help overlay that AppUtils adds into R.id.mainscreen; hideHelp removes it. */
	public static RelativeLayout helpView;

	private StorageBackupMenu storageMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language chosen in the settings applies before the views are inflated.
		String language = AppUtils.getDefaultPrefString(this, "app_language", null);
		if (language != null) {
			Configuration config = getResources().getConfiguration();
			config.locale = new Locale(language);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
		setContentView(R.layout.main);

		storageMenu = new StorageBackupMenu(this);
		AppUtils.setupMainScreen(this);
		AppUtils.selectTextViews(this);
		// A notification that opened this screen may carry a "message" to show.
		AppUtils.showMessageFromBundle(this, getIntent().getExtras());
		// The backup reminder's tap: ask to back up now.
		if (getIntent().hasExtra("notifyToBAckup"))
			AppUtils.showBackupPrompt(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new language was chosen in the settings: rebuild the screen in it.
		if (AppState.g) {
			AppState.g = false;
			// recreate runs onCreate again, which applies the new locale. Returning here skips the
			// refresh, because the rebuilt screen's own onResume does it.
			recreate();
			return;
		}
		// The storage panel is built on each resume, so the last-backup line and the free space
		// are current when a backup screen finishes back to this one.
		AppUtils.updateLocalFreeSpace(this);
		storageMenu.initStorageViews();
		// Back from the account screen opened by the backup or import menu: go on once connected.
		if (AppState.configuringAccount) {
			// The flag is cleared first so that a later resume does not repeat the import.
			AppState.configuringAccount = false;
			String[] accounts = { "gmail", "dropbox", "drive", "onedrive", "box" };
			int request = AppState.configureRequest;
			// The options come in pairs per account, so request / 2 picks the account: request 3
			// reads dropbox_connected. Nothing starts when the account is still not connected.
			if (request >= 0 && AppUtils.getDefaultPrefBoolean(this, accounts[request / 2] + "_connected", false))
				storageMenu.startImport(request);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or an empty result leaves everything as it was.
		if (resultCode != RESULT_OK || data == null)
			return;
		// Request 2: the folder picked in FolderFileList for the export path.
		if (requestCode == 2) {
			AppState.pendingExportPath = data.getStringExtra("path");
			storageMenu.showExportPathDialog();
		}
		// Request 42: the storage tree granted after showLollipopDialog; keep the grant.
		try {
			// If taking the grant throws, the catch below also skips the dialog.
			if (requestCode == 42 && Build.VERSION.SDK_INT >= 21) {
				getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				storageMenu.showExportPathDialog();
			}
		} catch (Exception e) {}
	}

	public void onClickBackup(View v) {
		storageMenu.showBackupSelectionDialog();
	}

	public void onClickRestore(View v) {
		storageMenu.showRestoreDialog(true, false);
	}

	public void onClickView(View v) {
		storageMenu.showRestoreDialog(false, true);
	}

	public void onClickDeleteMenu(View v) {
		storageMenu.showDeleteMenu();
	}

	public void onClickApps(View v) {
		startActivity(new Intent(this, AppBackupActivity.class));
	}

	public void onClickPhoneInfo(View v) {
		startActivity(new Intent(this, PhoneInfoActivity.class));
	}

	public void onClickMenu(View v) {
		// The menu is built anew on each press.
		new AppUtils(this).buildDrawerMenu().showAt(v);
	}

	/** Called from the help overlay: stops its animation and removes it. */
	public void hideHelp(View v) {
		AppState.helpHidden = true;
		// The overlay is removed only while it is still attached. The static field is cleared so
		// it no longer refers to a view of this screen.
		if (helpView != null && helpView.getParent() != null)
			((ViewManager) helpView.getParent()).removeView(helpView);
		helpView = null;
	}
}
