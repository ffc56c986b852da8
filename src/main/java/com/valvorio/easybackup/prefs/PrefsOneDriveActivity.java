/*
 * A settings screen with two rows: one links or unlinks a cloud account, the other sets the name
 * of the backup folder. Tapping the connect row offers to disconnect when an owner name is stored,
 * and otherwise starts sign-in. Sign-in runs as a chain of callbacks: startLogin, then
 * loadAccountInfo, then findBackupFolder, then createBackupFolder only when no folder name
 * matched. The steps pass connectClient, folderId and progressDialog through fields, so each step
 * depends on the one before it having set them. Results go into the default preferences, and
 * buildStatusText reads them back to rebuild the connect label.
 */
package com.valvorio.easybackup.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.f.a.o;
import com.f.a.p;
import com.f.a.q;
import com.f.a.r;
import com.f.a.s;
import com.f.a.w;
import com.f.a.x;
import com.f.a.y;
import com.f.a.z;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.AppEasyBackup;
import com.valvorio.easybackup.AppState;
import com.valvorio.easybackup.AppUtils;
import com.valvorio.easybackup.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"NewApi", "InflateParams"})
public class PrefsOneDriveActivity extends Activity {

    private TextView connectView;
    private TextView folderView;

    // Built anew on every startLogin call; its a method starts sign-in and reports back through a
    // q callback.
    private o authClient;

    // Set only when sign-in reports z.CONNECTED. loadAccountInfo and findBackupFolder do nothing
    // while it is still null.
    private r connectClient;

    // Shared by the whole asynchronous sign-in chain. Each point where the chain ends dismisses it
    // after a null check, so a failure at any step clears it.
    private ProgressDialog progressDialog;

    // Holds the "id" field of the "me/skydrive" response and is used as the prefix of the
    // folder-listing path, so loadAccountInfo must run before findBackupFolder.
    private String folderId;
    // Reset to false when each folder listing arrives and set true on the first name match; the
    // finally block of the listing callback reads it to decide whether to create the folder.
    private boolean folderFound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_cloud_activity);

        // Fetching the tracker is wrapped so that any exception is swallowed and the screen still
        // opens.
        try {
            AppEasyBackup application = (AppEasyBackup) getApplication();
            application.getTracker(
                    AppEasyBackup.TrackerType.APP_TRACKER);
        } catch (Exception e) {
        }

        TextView titleText = (TextView) findViewById(R.id.titletext);
        titleText.setText(R.string.onedrive_settings);
        AppUtils.applyBoldFontToTextView(titleText,
                PrefsOneDriveActivity.this);

        connectView = (TextView) findViewById(R.id.textView_1);
        AppUtils.applyFontToTextView(connectView,
                PrefsOneDriveActivity.this);
        // The label is HTML: a bold title, a line break, then the status from buildStatusText in
        // small text.
        connectView.setText(Html.fromHtml("<b>" + getString(R.string.connect)
                + "</b>" + "<br><small>" + buildStatusText() + "</small>"));

        // The trailing icon mirrors the onedrive_connected flag: checkbox_2 when it is true,
        // checkbox_1 when it is false or absent.
        if (AppUtils.getDefaultPrefBoolean(
                PrefsOneDriveActivity.this,
                "onedrive_connected", false)) {
            connectView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.checkbox_2, 0);
        } else {
            connectView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.checkbox_1, 0);
        }

        connectView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The choice depends on whether an owner name is stored, not on the connected
                // flag. The lookup steps write the name and disconnect removes it, so a null value
                // leads to sign-in.
                String ownerName = AppUtils
                        .getDefaultPrefString(
                                PrefsOneDriveActivity.this,
                                "onedrive_owner_name", null);
                if (ownerName != null) {
                    showDisconnectDialog();
                } else {
                    startLogin();
                }

            }

        });

        folderView = (TextView) findViewById(R.id.textView_2);
        AppUtils.applyFontToTextView(folderView,
                PrefsOneDriveActivity.this);
        // Shows the stored folder name, or "Backups" when none has been saved.
        folderView.setText(Html.fromHtml("<b>"
                + AppUtils.getDefaultPrefString(
                        PrefsOneDriveActivity.this,
                        "onedrive_folder_name",
                        "Backups")
                + "</b>" + "<br><small>"
                + getString(R.string.onedrive_backups_mess)
                + "</small>"));

        folderView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFolderNameDialog();
            }

        });

        // A "firstrun" extra equal to "true" starts sign-in at once. If the bundle lacks that key,
        // getString returns null, the comparison throws, and the catch lets the screen open
        // normally.
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.getString("firstrun")
                        .contentEquals("true")) {
                    startLogin();
                }
            }
        } catch (Exception e) {
        }

    }

    // Returns the connected-as text with the stored owner name when onedrive_connected is true,
    // using "" if the name is missing. Otherwise it returns the connect prompt. Any exception
    // leaves the initial empty string.
    private String buildStatusText() {
        String status = "";
        try {
            if (AppUtils.getDefaultPrefBoolean(
                    PrefsOneDriveActivity.this,
                    "onedrive_connected", false)) {
                status = getString(
                        R.string.connected_as,
                        AppUtils.getDefaultPrefString(
                                PrefsOneDriveActivity.this,
                                "onedrive_owner_name",
                                ""));
            } else {
                status = getString(R.string.connect_to_onedrive);
            }
        } catch (Exception e) {
        }
        return status;
    }

    private void showFolderNameDialog() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    PrefsOneDriveActivity.this);
            builder.setTitle(R.string.onedrive_backups_mess);
            // The input starts with the current name, or "Backups", so confirming without edits
            // saves the same value.
            final EditText folderInput = new EditText(
                    PrefsOneDriveActivity.this);
            folderInput.setText(AppUtils.getDefaultPrefString(
                    PrefsOneDriveActivity.this,
                    "onedrive_folder_name", "Backups"));
            folderInput.setPadding(20, 20, 20, 10);
            builder.setView(folderInput);

            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                String folderName = folderInput
                                        .getText().toString()
                                        .trim();
                                // The input is trimmed first, so blank input such as "   " becomes
                                // "" and is ignored, leaving the preference and the label
                                // unchanged.
                                if (!folderName.contentEquals("")) {
                                    AppUtils.putDefaultPrefString(
                                            PrefsOneDriveActivity.this,
                                            "onedrive_folder_name",
                                            folderName);
                                    folderView
                                            .setText(Html
                                                    .fromHtml("<b>"
                                                            + folderName
                                                            + "</b><br><small>"
                                                            + getString(R.string.onedrive_backups_mess)
                                                            + "</small>"));
                                    // The saved folder id belonged to the previous name. Removing
                                    // it keeps a stale id from pairing with the new name until the
                                    // next lookup stores one that matches.
                                    AppUtils.removeDefaultPrefs(
                                            PrefsOneDriveActivity.this,
                                            new String[] { "onedrive_folder_id" });
                                }
                            } catch (Exception e) {
                            }
                        }
                    });

            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

            AlertDialog dlg = builder.create();
            // Asks for the soft keyboard to show as soon as the dialog opens, so the name can be
            // typed directly.
            dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dlg.show();

        } catch (Exception e) {
        }

    }

    private void showDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                PrefsOneDriveActivity.this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(
                getString(R.string.disconnect_msg,
                        getString(R.string.onedrive)))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Clears every key the sign-in chain writes, plus the folder name.
                                // Later reads of onedrive_folder_name therefore return the default
                                // "Backups".
                                AppUtils.removeDefaultPrefs(
                                        PrefsOneDriveActivity.this,
                                        new String[] {
                                                "onedrive_connected",
                                                "onedrive_folder_id",
                                                "onedrive_folder_apps_id",
                                                "onedrive_folder_name",
                                                "onedrive_owner_name" });

                                // With the connected flag gone, buildStatusText now returns the
                                // connect prompt, and the icon goes back to checkbox_1.
                                connectView
                                        .setText(Html
                                                .fromHtml("<b>"
                                                        + getString(R.string.connect)
                                                        + "</b><br><small>"
                                                        + buildStatusText()
                                                        + "</small>"));
                                connectView
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                0, 0,
                                                R.drawable.checkbox_1,
                                                0);

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    private void startLogin() {

        // Sign-in is attempted only when AppUtils reports a network; otherwise a short centered
        // toast is shown.
        if (AppUtils
                .isNetworkAvailable(PrefsOneDriveActivity.this)) {

            try {

                progressDialog = new ProgressDialog(
                        PrefsOneDriveActivity.this);
                progressDialog.setMessage(getString(R.string.please_wait));
                // The cancel button dismisses only the progress dialog; the sign-in call already
                // started keeps its callback.
                progressDialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                progressDialog.show();

                authClient = new o(this, "YOUR_ONEDRIVE_CLIENT_ID");

                // Passes this activity, the scopes from AppState.ONEDRIVE_SCOPES as a list, and a
                // q callback. The callback's first a overload receives a z status and an s
                // session; the second receives a p exception.
                authClient.a(this,
                        Arrays.asList(AppState.ONEDRIVE_SCOPES),
                        new q() {

                            @Override
                            public void a(z status, s session,
                                    Object userState) {
                                // The chain continues only when compareTo against z.CONNECTED
                                // returns 0. In that case the session is wrapped in an r and
                                // stored for the following requests.
                                if (status.compareTo(z.CONNECTED) == 0) {

                                    connectClient = new r(
                                            session);

                                    loadAccountInfo();

                                } else {

                                    // Any other status ends the chain: the status text is shown in
                                    // a long toast and the progress dialog is closed.
                                    Toast.makeText(
                                            PrefsOneDriveActivity.this,
                                            "Login failed. Status is " + status
                                                    + ".",
                                            Toast.LENGTH_LONG).show();

                                    try {
                                        if (progressDialog != null) {
                                            progressDialog
                                                    .dismiss();
                                        }
                                    } catch (Exception e) {
                                    }

                                }
                            }

                            @Override
                            public void a(p exception,
                                    Object userState) {

                                // A p exception also ends the chain, with its message shown and
                                // the dialog dismissed.
                                Toast.makeText(
                                        PrefsOneDriveActivity.this,
                                        exception.getMessage(),
                                        Toast.LENGTH_LONG).show();

                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                }

                            }
                        });

            } catch (Exception e) {
            }

        } else {
            AppUtils.showToast(PrefsOneDriveActivity.this,
                    getString(R.string.no_connection),
                    Gravity.CENTER, 20, Toast.LENGTH_SHORT);
        }

    }

    // Requests "me/skydrive" through connectClient.b with a y callback. The one-argument a
    // overload gets the w response; the two-argument overload gets an x exception and ends the
    // chain with a toast.
    private void loadAccountInfo() {

        if (connectClient != null) {

            connectClient.b("me/skydrive", new y() {

                @Override
                public void a(w response) {
                    try {
                        JSONObject meJsonObject = response
                                .a();
                        // optString returns "" when "id" is absent. The next path would then be
                        // "/files?filter=folders".
                        folderId = meJsonObject.optString("id");
                        findBackupFolder();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void a(x exception, w response) {

                    Toast.makeText(
                            PrefsOneDriveActivity.this,
                            "Error reading folder: "
                                    + exception.getMessage(),
                            Toast.LENGTH_LONG).show();

                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }

                }

            });
        }
    }

    // Lists the folders under folderId, looks for the configured name, and saves owner, folder id
    // and connected flag from the first match. If nothing matched, it hands off to
    // createBackupFolder.
    private void findBackupFolder() {

        if (connectClient != null) {

            final String folderName = AppUtils.getDefaultPrefString(
                    PrefsOneDriveActivity.this,
                    "onedrive_folder_name", "Backups");

            // For example, a folderId of "f1" gives the path "f1/files?filter=folders".
            connectClient.b(folderId
                    + "/files?filter=folders", new y() {

                @Override
                public void a(w response) {
                    folderFound = false;
                    // If reading "data" throws, the finally block still runs with folderFound
                    // false, so an unreadable listing also leads to creating the folder.
                    try {
                        JSONArray data = response
                                .a().getJSONArray(
                                        "data");

                        // A linear scan. contentEquals makes the match exact and case-sensitive,
                        // so "backups" does not match "Backups". The first match wins.
                        for (int i = 0; i < data.length(); ++i) {
                            JSONObject backupFolder = (JSONObject) data
                                    .get(i);

                            if (backupFolder
                                    .optString("name")
                                    .contentEquals(
                                            folderName)) {

                                folderFound = true;

                                try {

                                    // The "from" field is read as a string and parsed again as an
                                    // object; its "name" becomes the owner name that
                                    // buildStatusText shows.
                                    JSONObject from = new JSONObject(
                                            backupFolder
                                                    .optString("from"));
                                    String ownerName = from
                                            .optString("name");

                                    AppUtils.putDefaultPrefString(
                                            PrefsOneDriveActivity.this,
                                            "onedrive_owner_name",
                                            ownerName);
                                    AppUtils.putDefaultPrefString(
                                            PrefsOneDriveActivity.this,
                                            "onedrive_folder_id",
                                            backupFolder
                                                    .optString("id"));
                                    // The connected flag is written only after owner and id are
                                    // stored, so the label rebuilt next shows the new owner.
                                    AppUtils.putDefaultPrefBoolean(
                                            PrefsOneDriveActivity.this,
                                            "onedrive_connected",
                                            true);

                                    connectView
                                            .setText(Html
                                                    .fromHtml("<b>"
                                                            + getString(R.string.connect)
                                                            + "</b><br><small>"
                                                            + buildStatusText()
                                                            + "</small>"));
                                    connectView
                                            .setCompoundDrawablesWithIntrinsicBounds(
                                                    0,
                                                    0,
                                                    R.drawable.checkbox_2,
                                                    0);

                                    try {
                                        if (progressDialog != null) {
                                            progressDialog
                                                    .dismiss();
                                        }
                                    } catch (Exception e) {
                                    }

                                    // When opened from the wizard, a successful connect also sets
                                    // AppState.cloudConnected and closes this screen.
                                    if (AppState.configuringAccount) {
                                        AppState.cloudConnected = true;
                                        finish();
                                    }

                                } catch (Exception e) {
                                }

                                // Stops the scan after the first match, so later folders with the
                                // same name are never read.
                                break;
                            }
                        }

                    } catch (Exception e) {
                    }
                    finally {

                        // No folder with the configured name exists yet, so create it
                        if (folderFound == false) {
                            createBackupFolder(folderName);
                        }

                    }
                }

                @Override
                public void a(x exception, w response) {

                    Toast.makeText(
                            PrefsOneDriveActivity.this,
                            "Error reading folder: "
                                    + exception.getMessage(),
                            Toast.LENGTH_LONG).show();

                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }

                }

            });
        }

    }

    // Creates a folder under "me/skydrive" by sending a JSON body through connectClient.a. The
    // success path stores the same owner, id and flag values as the found path in
    // findBackupFolder.
    private void createBackupFolder(String name) {

        try {
            JSONObject body = new JSONObject();
            // For the default name the body is {"name":"Backups"}.
            body.put("name", name);

            connectClient.a("me/skydrive", body,
                    new y() {

                        // The failure overload only closes the progress dialog; no message is
                        // shown and no preference is changed.
                        @Override
                        public void a(x exception,
                                w response) {
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                            }

                        }

                        @Override
                        public void a(w response) {

                            try {

                                // The created folder object is read the same way as a listed one:
                                // the id comes from "id" and the owner from the "name" inside
                                // "from".
                                JSONObject folder = response
                                        .a();
                                JSONObject from = new JSONObject(
                                        folder.optString("from"));
                                String ownerName = from
                                        .optString("name");

                                AppUtils.putDefaultPrefString(
                                        PrefsOneDriveActivity.this,
                                        "onedrive_owner_name",
                                        ownerName);
                                AppUtils.putDefaultPrefString(
                                        PrefsOneDriveActivity.this,
                                        "onedrive_folder_id",
                                        folder.optString("id"));

                            } catch (Exception e) {
                            } finally {

                                try {

                                    // Runs in finally, so the flag and the checked icon are set
                                    // even when reading the response threw. In that case
                                    // buildStatusText falls back to an empty owner name.
                                    AppUtils.putDefaultPrefBoolean(
                                            PrefsOneDriveActivity.this,
                                            "onedrive_connected",
                                            true);

                                    connectView
                                            .setText(Html
                                                    .fromHtml("<b>"
                                                            + getString(R.string.connect)
                                                            + "</b><br><small>"
                                                            + buildStatusText()
                                                            + "</small>"));
                                    connectView
                                            .setCompoundDrawablesWithIntrinsicBounds(
                                                    0,
                                                    0,
                                                    R.drawable.checkbox_2,
                                                    0);

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                } catch (Exception e) {
                                }

                                // As in the found path, a connect started from the account wizard
                                // marks the cloud as connected and closes the screen.
                                if (AppState.configuringAccount) {
                                    AppState.cloudConnected = true;
                                    finish();
                                }

                            }

                        }
                    });

        } catch (Exception e) {
            // Reached when building the body or making the call throws; the dialog is dismissed so
            // it does not stay on screen.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception ed) {
            }
        }
    }

    // Takes a View, so it can be used as a click handler. It leaves the screen the same way as
    // onBackPressed.
    public void goBack(View v) {
        finish();
        // overridePendingTransition is called right after finish so the slide and fade apply to
        // this exit.
        overridePendingTransition(R.anim.tr_from_left_to_right_2,
                R.anim.fade_out_500);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2,
                R.anim.fade_out_500);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics is on unless the "analytics" preference is false. onStop checks the same key,
        // so start and stop reports come in pairs while the setting stays the same.
        if (AppUtils.getDefaultPrefBoolean(
                PrefsOneDriveActivity.this,
                "analytics", true)) {
            GoogleAnalytics.getInstance(this)
                    .reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppUtils.getDefaultPrefBoolean(
                PrefsOneDriveActivity.this,
                "analytics", true)) {
            GoogleAnalytics.getInstance(this)
                    .reportActivityStop(this);
        }
    }

}
