/*
 * Runs the app backup screen with two tabs: installed apps, handled by an AppBackupList, and
 * archived backups, handled by an AppBackupListController. The flags installedTabActive and
 * archivedTabActive choose which list the shared buttons (backup or install, select all, refresh)
 * act on. Each tab loader reads the "backuplocation" preference to set the location icon and label
 * before loading its list. Static AppState flags link this screen to other code: onStart checks
 * refreshRequired and restoreDone to reload lists, and request codes 2 and 3 in onActivityResult
 * start a 2.5 second delay after which onStart rebuilds the archived list.
 */
package com.valvorio.easybackup.appbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.cl;
import com.amazon.device.ads.m;
import com.amazon.device.ads.p;
import com.amazon.device.ads.w;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;
import com.valvorio.easybackup.prefs.PrefsActivity;

@SuppressLint("NewApi")
public class AppBackupActivity extends Activity {

    /**
     * The last archived-tab controller that finished loading, set by loadArchivedTab through
     * setSharedArchivedList; it is static, so it outlives this instance.
     */
    protected static AppBackupListController sharedArchivedList;
    /**
     * Static, so every instance shares one overlay reference; showHelp sets it and hideHelp clears
     * it after detaching the view from its parent.
     */
    public static RelativeLayout helpOverlay = null;
    /** The screen currently created, so an app restore can refresh its lists. */
    public static AppBackupActivity instance;

    /**
     * Created by the first loadInstalledTab and reused afterwards; it is null until then, which is
     * why the button handlers check it.
     */
    private AppBackupList installedList;
    /**
     * Created by the first loadArchivedTab; after a restart delay without a finished restore,
     * onStart replaces it with a fresh controller.
     */
    private AppBackupListController archivedList;

    /**
     * After any tab switch exactly one of the two flags is true; the installed tab starts active
     * because onCreate loads it.
     */
    private boolean installedTabActive = true;
    private boolean archivedTabActive;
    /**
     * Copy of the "backuplocation" preference, defaulting to "sdcard"; it is read again before
     * each refresh, delete and tab load, so a change made through the location dialog is picked
     * up.
     */
    private String backupLocation;

    private cl adLoader;
    /**
     * The background thread started for request codes 2 and 3 sets this true once its 2500 ms
     * sleep ends; onStart consumes it and resets it to false.
     */
    private boolean restartDelayDone;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first; onDestroy clears it only if it still points at this screen.
        instance = this;

        setContentView(R.layout.appbackupactivity);

        // Any Exception from tracker setup is swallowed, so the screen still opens.
        try {
            // initialize the default tracker
            ((AppEasyBackup) getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
        }
        catch (Exception e1) {
        }

        try {
            // Same condition as in onBackPressed, which raises AppState.adsShown by one each
            // time. Once it reaches 3, neither block runs and adLoader stays null.
            if (AppUtils.getDefaultPrefBoolean(this, "ads", true) && AppState.adsShown < 3) {
                // Create the AdLoader to load ads.
                adLoader = new cl(this);  
                // Every callback of the listener passed here has an empty body, so none of them
                // changes this screen's state.
                adLoader.a(new p() {

                    @Override
                    public void b(com.amazon.device.ads.e arg0) {
                    }

                    @Override
                    public void a(com.amazon.device.ads.e arg0) {
                    }

                    @Override
                    public void c(com.amazon.device.ads.e arg0) {
                    }

                    @Override
                    public void a(com.amazon.device.ads.e arg0, m arg1) {
                    }

                    @Override
                    public void a(com.amazon.device.ads.e arg0, w arg1) {
                    }						
                });
                // Load an ad to be shown at a later time.
                adLoader.b();
            }
        }
        catch (Exception e) {}

        // The installed tab is loaded directly because installedTabActive already starts true, and
        // tabInstalled only loads when the flag is false.
        loadInstalledTab();
        // Clearing restoreDone keeps the first onStart from reloading the archived list, which has
        // not been created yet.
        AppState.restoreDone = false;
    }


    /**
     * Shows the left selector, labels the main button Backup, shows refresh and hides delete; view
     * failures are ignored so the tab state still switches. The list reloads only when coming from
     * the archived tab, so tapping the active tab again only restyles it.
     */
    public void tabInstalled(View v) {
        try {
            findViewById(R.id.tab_selector_left).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_selector_right).setVisibility(View.INVISIBLE);

            Button button = (Button) findViewById(R.id.mbtn_backup);
            button.setText(R.string.backup);

            ImageButton btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
            btnRefresh.setVisibility(View.VISIBLE);

            ImageButton btnDelete = (ImageButton) findViewById(R.id.btn_delete);
            btnDelete.setVisibility(View.GONE);
        }
        catch (Exception e) {}

        if (!installedTabActive) {
            loadInstalledTab();
        }
        installedTabActive = true;
        archivedTabActive = false;
    }


    /**
     * Moves the selector right and relabels the main button Install, leaving the refresh and
     * delete buttons as they were. The archived list loads only on a switch away from the
     * installed tab.
     */
    public void tabArchived(View v) {
        try {
            findViewById(R.id.tab_selector_left).setVisibility(View.INVISIBLE);
            findViewById(R.id.tab_selector_right).setVisibility(View.VISIBLE);

            Button button = (Button) findViewById(R.id.mbtn_backup);
            button.setText(R.string.install);
        }
        catch (Exception e) {}

        if (!archivedTabActive) {
            loadArchivedTab();
        }
        installedTabActive = false;
        archivedTabActive = true;
    }


    /**
     * A successful pick in this dialog saves the preference and restarts the app's launch
     * activity, so no result comes back to this screen.
     */
    public void onClickGetLocation(View v) {
        BackupLocationDialog locationDialog = new BackupLocationDialog(this);
        locationDialog.showLocationDialog();
    }


    /**
     * Calling hideHelp first removes any overlay already attached, so only one is shown;
     * helpHidden must be set false after that call because hideHelp sets it true.
     */
    private void showHelp() {
        hideHelp(null);

        AppState.helpHidden = false;
        helpOverlay = (RelativeLayout) View.inflate(this, R.layout.appbackupactivity_help, null);
        AppUtils.showHelpLayoutAppsBackup(this, helpOverlay);
    }


    /**
     * The View argument is unused, and showHelp and onBackPressed pass null. helpHidden becomes
     * true even when no overlay is attached, and the static reference is dropped both after
     * removal and on any exception.
     */
    public void hideHelp(View view) {
        AppState.helpHidden = true;

        try {
            if (helpOverlay != null && helpOverlay.getParent() != null) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.tr_from_right_to_left);
                helpOverlay.startAnimation(anim);

                ((ViewManager) helpOverlay.getParent()).removeView(helpOverlay);

                helpOverlay = null;
            }
        }
        catch (Exception e) {
            helpOverlay = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.apps_backup_menu, menu);
        return true;
    }


    /**
     * Returns true for every item, including ids outside the two cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_settings:
            startActivity(new Intent(this, PrefsActivity.class));
            break;

        case R.id.sort_by:
            showSortDialog();
            break;

        }
        return true;
    }


    /**
     * Forces a reload of the active tab; only one branch runs because the two flags are never both
     * true.
     */
    public void btnRefresh(View v) {    	
        backupLocation = AppUtils.getDefaultPrefString(AppBackupActivity.this, "backuplocation", "sdcard");
        AppState.refreshRequired = true;

        if (installedTabActive) {
            loadInstalledTab();
        }
        if (archivedTabActive) {
            loadArchivedTab();
        }
    }


    /**
     * Hands confirmation and removal of the selected backups to the archived controller.
     */
    public void btnDelete(View v) {
        backupLocation = AppUtils.getDefaultPrefString(AppBackupActivity.this, "backuplocation", "sdcard");
        archivedList.confirmDeleteSelected();
    }


    /**
     * The main button means Backup on the installed tab and Install on the archived tab, matching
     * the labels set by the tab handlers; a list that has not been created yet is skipped.
     */
    public void btnBackup(View v) {
        if (installedTabActive) {
            if (installedList != null) {
                installedList.backupSelected();
            }
        }

        if (archivedTabActive) {
            if (archivedList != null) {
                archivedList.onRestoreClicked();
            }
        }
    }


    public void btnSelectAll(View v) {
        if (installedTabActive) {
            if (installedList != null) {
                installedList.toggleSelectAll();
            }
        }

        if (archivedTabActive) {
            if (archivedList != null) {
                archivedList.toggleSelectAll();
            }
        }
    }


    /**
     * Each request code is handled on its own. Code 1 ignores resultCode, marks a refresh and
     * removes an uninstalled app from the installed list; 2 and 3 start the restart delay; 4
     * forwards a picked folder; 42 keeps the granted storage tree. Any exception, such as from a
     * null data intent, is swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 1) {
                AppState.refreshRequired = true;
                if (installedTabActive) {
                    if (installedList != null) {
                        installedList.removeUninstalledApp();
                    }
                }
            }
            // Request 4: the folder picked in FolderFileList reopens the export-folder dialog with it.
            if (requestCode == 4 && resultCode == RESULT_OK) {
                installedList.showFolderDialog(data.getStringExtra("path"));
            }
            if (requestCode == 2 || requestCode == 3) {
                // The sleep runs off the main thread; finally sets the flag even if the sleep is
                // interrupted, and onStart acts on it only the next time it runs after that.
                new Thread() {  // short delay for system scan...
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2500);
                        }
                        catch (InterruptedException e) {
                        }
                        finally {
                            restartDelayDone = true;
                        }				
                    }
                }.start();
            }

            // The tree URI from the result is kept with both read and write grants only on API 21
            // and above; on older versions the result is ignored.
            if (resultCode == RESULT_OK && requestCode == 42) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    Uri treeUri = data.getData();

                    // Persist access permissions
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    AppUtils.showWritePermissions(this);
                }
            }
        }
        catch (Exception e) {}
    }


    /**
     * Item positions 0, 1 and 2 follow the array order name, date, size, and each stores that word
     * in the "sort_by" preference. The installed tab reloads after each choice even while the
     * archived tab is active, and failures inside a choice are swallowed.
     */
    protected void showSortDialog() {
        final String[] items = new String[] { getString(R.string.name), getString(R.string.date), getString(R.string.size) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sort_by));
        builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
                android.R.id.text1, items), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case 0:
                            try {
                                AppUtils.putDefaultPrefString(AppBackupActivity.this, "sort_by", "name");
                                loadInstalledTab();
                            }
                            catch (Exception e) {}                    	
                            break;

                        case 1:
                            try {
                                AppUtils.putDefaultPrefString(AppBackupActivity.this, "sort_by", "date");
                                loadInstalledTab();
                            }
                            catch (Exception e) {}
                            break;

                        case 2:
                            try {
                                AppUtils.putDefaultPrefString(AppBackupActivity.this, "sort_by", "size");
                                loadInstalledTab();
                            }
                            catch (Exception e) {}
                            break;
                        }
                    }
        });
        AlertDialog sortDialog = builder.create();
        sortDialog.show();
    }


    /**
     * Creates the installed list if needed, updates the location widgets from the preference, then
     * loads apps. The location checks are separate ifs on exact strings: "sdcard" only swaps the
     * icon and leaves the label text, the four cloud values set both, and any other value changes
     * nothing. Any exception finishes the screen.
     */
    private void loadInstalledTab() {
        try {
            if (installedList == null) {
                installedList = new AppBackupList(this);
            }

            backupLocation = AppUtils.getDefaultPrefString(AppBackupActivity.this, "backuplocation", "sdcard");
            // Because this flag is set here, the next onStart calls btnRefresh, which reloads the
            // active tab and sets the flag again, so it is true again after that refresh.
            AppState.refreshRequired = true;
            if (backupLocation.contentEquals("sdcard")) {
                ImageButton locationGet = (ImageButton) findViewById(R.id.backup_locations);
                locationGet.setImageResource(R.drawable.sdcard_location);
            }
            if (backupLocation.contentEquals("dropbox")) {
                TextView locationView = (TextView) findViewById(R.id.locationTextView);
                locationView.setText(getString(R.string.dropbox));

                ImageButton locationGet = (ImageButton) findViewById(R.id.backup_locations);
                locationGet.setImageResource(R.drawable.dropbox_location);
            }
            if (backupLocation.contentEquals("drive")) {
                TextView locationView = (TextView) findViewById(R.id.locationTextView);
                locationView.setText(getString(R.string.google_drive));

                ImageButton locationGet = (ImageButton) findViewById(R.id.backup_locations);
                locationGet.setImageResource(R.drawable.googledrive_location);
            }
            if (backupLocation.contentEquals("onedrive")) {
                TextView locationView = (TextView) findViewById(R.id.locationTextView);
                locationView.setText(getString(R.string.onedrive));

                ImageButton locationGet = (ImageButton) findViewById(R.id.backup_locations);
                locationGet.setImageResource(R.drawable.onedrive_location);
            }
            if (backupLocation.contentEquals("boxbackup")) {
                TextView locationView = (TextView) findViewById(R.id.locationTextView);
                locationView.setText(getString(R.string.box));

                ImageButton locationGet = (ImageButton) findViewById(R.id.backup_locations);
                locationGet.setImageResource(R.drawable.box_location);
            }

            installedList.loadApps();

            // The flag is cleared before showHelp runs, so help appears at most once per request,
            // and only after the apps are loaded.
            if (AppState.showHelpPending) {
                AppState.showHelpPending = false;
                showHelp();
            }
        }
        catch (Exception e) {
            finish();
        }
    }


    /**
     * Works like loadInstalledTab with the same preference read and exact-string checks, except
     * that "onedrive" is not among them, so that value leaves the label and icon unchanged. After
     * loading, the controller is published through setSharedArchivedList; an exception finishes
     * the screen before it is published.
     */
    private void loadArchivedTab() {
        try {
            if (archivedList == null) {
                archivedList = new AppBackupListController(this);
            }

            backupLocation = AppUtils.getDefaultPrefString(AppBackupActivity.this, "backuplocation", "sdcard");
            AppState.refreshRequired = true;

            if (backupLocation.contentEquals("sdcard")) {
                ImageButton locationGet = (ImageButton) findViewById(R.id.backup_locations);
                locationGet.setImageResource(R.drawable.sdcard_location);
            }
            if (backupLocation.contentEquals("dropbox")) {
                TextView locationView = (TextView) findViewById(R.id.locationTextView);
                locationView.setText(getString(R.string.dropbox));

                ImageButton locationGet = (ImageButton) findViewById(R.id.backup_locations);
                locationGet.setImageResource(R.drawable.dropbox_location);
            }
            if (backupLocation.contentEquals("drive")) {
                TextView locationView = (TextView) findViewById(R.id.locationTextView);
                locationView.setText(getString(R.string.google_drive));

                ImageButton locationGet = (ImageButton) findViewById(R.id.backup_locations);
                locationGet.setImageResource(R.drawable.googledrive_location);
            }
            if (backupLocation.contentEquals("boxbackup")) {
                TextView locationView = (TextView) findViewById(R.id.locationTextView);
                locationView.setText(getString(R.string.box));

                ImageButton locationGet = (ImageButton) findViewById(R.id.backup_locations);
                locationGet.setImageResource(R.drawable.box_location);
            }

            archivedList.loadBackupList();
            setSharedArchivedList(archivedList);
        }
        catch (Exception e) {
            finish();
        }
    }


    private static void setSharedArchivedList(AppBackupListController sharedArchivedList) {
        AppBackupActivity.sharedArchivedList = sharedArchivedList;
    }


    @Override
    public void onBackPressed() {
        try {
            // If help panel is visible hide help panel, instead closing activity
            if (helpOverlay != null && helpOverlay.getParent() != null) {
                hideHelp(null);
            }
            else {
                try {
                    // Same guard as in onCreate. If adLoader was never created, the call throws,
                    // the inner catch swallows it and adsShown is not raised; the screen still
                    // finishes below.
                    if (AppUtils.getDefaultPrefBoolean(this, "ads", true) && AppState.adsShown < 3) {
                        adLoader.h(); // Show ads.
                        AppState.adsShown += 1;
                    }
                }
                catch (Exception e) {}

                // overridePendingTransition comes right after finish so the slide and fade replace
                // the default exit animation.
                finish();
                overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
            }
        }
        catch (Exception e) {
            // A failure outside the inner block still closes the screen with the same transition.
            finish();
            overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
        }
    }


    // ======== onStart / onStop ========
    @Override
    public void onStart() {
        super.onStart();

        // After a restart delay, a finished restore reloads the existing archived controller,
        // while otherwise a fresh controller replaces it before loading. Without the delay, only a
        // finished restore triggers a reload.
        try {
            // Delay after returning from onActivityResult() has passed
            if (restartDelayDone) {
                restartDelayDone = false;
                if (AppState.restoreDone) {
                    archivedList.loadBackupList();
                }
                else {
                    archivedList = new AppBackupListController(this);
                    archivedList.loadBackupList();
                }
            }
            else {
                if (AppState.restoreDone) {
                    archivedList.loadBackupList();
                }
            }


            // The flag is cleared before btnRefresh runs, but btnRefresh sets it true again.
            if (AppState.refreshRequired) {
                AppState.refreshRequired = false;
                btnRefresh(null);
            }			
        }
        catch (Exception e) {}


        // The start and stop reports read the same "analytics" preference with default true, so
        // they stay paired unless the preference changes while the screen is visible.
        if (AppUtils.getDefaultPrefBoolean(this, "analytics", true)) {
            //Google Analytics  
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        if (AppUtils.getDefaultPrefBoolean(this, "analytics", true)) {
            //Google Analytics 
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared only while it still points here, so a newer screen
        // created before this one is destroyed keeps its registration.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
