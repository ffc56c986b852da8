/*
 * Shared helpers for the backup screens: dialogs and prompts, preference access, background cache
 * cleanup, backup archive building, storage-space display, storage-root discovery, and writes
 * through Storage Access Framework grants. Most methods are static, take the Activity or Context
 * they act on, and swallow exceptions, so a failure shows up as false, null, an empty string or a
 * dialog that never appears. State is shared through three channels: the default and named
 * preference files, serialized lists in the private store directory, and static flags in AppState.
 * Backup, restore and cleanup steps read, write and delete those store files. setupMainScreen runs
 * the launch checks in a fixed order.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.s;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.services.drive.model.About;
import com.valvorio.archive.ListFileWriter;
import com.valvorio.zip.ZipFileStream;
import com.valvorio.easybackup.animations.ShareDemo.ActSwitchAnimTool;
import com.valvorio.easybackup.animations.ShareDemo.ShareContainer;
import com.valvorio.easybackup.appbackup.AppBackupInfo;
import com.valvorio.easybackup.backuprestore.RestoreService;
import com.valvorio.easybackup.prefs.PrefsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Only buildDrawerMenu needs an instance; every other member is static. The dialog and view
 * helpers touch views, so they must be called on the UI thread.
 */
@SuppressLint("NewApi")
public class AppUtils
{
	  /**
	   * Both stay null until assigned, and initAds uses them together. While either is null,
	   * initAds throws inside its own try and nothing starts.
	   */
	  protected static ActSwitchAnimTool animTool;
	  protected static ShareContainer shareContainer;
	  
	  private Activity activity;
	  private Context context;

	  /**
	   * The one activity serves as both Activity and Context. buildDrawerMenu uses context to read
	   * strings and activity to start screens and dialogs.
	   */
	  public AppUtils(Activity activity)
	  {
	    this.activity = activity;
	    this.context = activity;
	  }

  /**
   * On API 11 and above the plain system toast is shown and position and offset are ignored. On
   * older versions a custom layout with the launcher icon is inflated and placed with the given
   * gravity and vertical offset. duration goes straight to Toast, so it must be one of Toast's
   * length constants. Any failure, such as a missing layout view, is swallowed and no toast
   * appears.
   */
  public static void showToast(Activity cox, String message, int position, int offset, int duration)
  {
    try {
      if (Build.VERSION.SDK_INT > 10)
      {
        Toast.makeText(cox, message, duration).show();
      }
      else
      {
        LayoutInflater inflater = cox.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)cox.findViewById(R.id.toast_layout_root));

        TextView text = (TextView)layout.findViewById(R.id.toasttext);
        ImageView appIcon = (ImageView)layout.findViewById(R.id.toastImage);
        appIcon.setImageResource(R.drawable.ic_launcher);

        text.setText(message);

        Toast toast = new Toast(cox);
        toast.setGravity(position, 0, offset);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
      }
    } catch (Exception e1) {
    }
  }

  	/**
  	 * Builds a one-button alert. showIcon 1 adds the launcher icon, a null title leaves the title
  	 * out, and html sends the message through Html.fromHtml. When finishActivity is true, both the
  	 * button and the back key close the dialog and then finish cox, so callers can use it for a
  	 * message that ends the screen.
  	 */
  	public static void showAlertDialog(final Activity cox, String message, String title, int showIcon, int positiveText, int what, final boolean finishActivity, boolean html)
  	{
    try {
      AlertDialog.Builder alert = new AlertDialog.Builder(cox);
      if (showIcon == 1) {
        alert.setIcon(R.drawable.ic_launcher);
      }
      if (title != null) {
        alert.setTitle(title);
      }
      if (html) {
        alert.setMessage(Html.fromHtml(message));
      }
      else {
        alert.setMessage(message);
      }
      alert.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();

          if (finishActivity)
            cox.finish();
        }
      });
      alert.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          boolean handled = false;
          // Matches the back key (code 4) on its up action (1), and only when the press was not
          // cancelled, so the handler runs once per press. Returning true stops the default back
          // handling, which would otherwise cancel the dialog without finishing the activity.
          if ((keyCode == 4) && (event.getAction() == 1) && (!event.isCanceled()))
          {
            dialog.dismiss();
            if (finishActivity) {
              cox.finish();
            }
            handled = true;
          }
          return handled;
        }
      });
      // Showing a dialog on a finishing activity fails for lack of a valid window, so the show is
      // skipped and the message is dropped.
      if (!cox.isFinishing()) {
        alert.show();
      }
    } catch (Exception e1) {
    }
  }

  	/**
  	 * Same layout and back-key test as showAlertDialog, but neither the button nor the back key
  	 * finishes the activity. Both only close the dialog and read the ads preference with default
  	 * true.
  	 */
  	public static void showAlertDialogWithRetry(final Activity cox, String message, String title, int showIcon, int positiveText, int what, final boolean someb, boolean html)
  	{
    try {
      AlertDialog.Builder alert = new AlertDialog.Builder(cox);
      if (showIcon == 1) {
        alert.setIcon(R.drawable.ic_launcher);
      }
      if (title != null) {
        alert.setTitle(title);
      }
      if (html) {
        alert.setMessage(Html.fromHtml(message));
      }
      else {
        alert.setMessage(message);
      }
      alert.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();
          try
          {
            boolean showAds = AppUtils.getDefaultPrefBoolean(cox, "", true);
            if (showAds) {
              int adInterval = AppState.adsShown;
            }
          }
          catch (Exception e1)
          {
          }
        }
      });
      alert.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          boolean handled = false;
          if ((keyCode == 4) && (event.getAction() == 1) && (!event.isCanceled()))
          {
            dialog.cancel();
            try {
              boolean showAds = AppUtils.getDefaultPrefBoolean(cox, "", true);

              if (showAds) {
                int adInterval = AppState.adsShown;
              }
            }
            catch (Exception e1)
            {
            }
            handled = true;
          }
          return handled;
        }
      });
      if (!cox.isFinishing()) {
        alert.show();
      }
    } catch (Exception e1) {
    }
  }

  /**
   * Shows a title-less dialog from the custom_dialog_16 layout, with a sized scroll area, an
   * optional icon and two buttons that both just dismiss. It returns no choice to the caller, so
   * it is for information only. A failure while setting up the views leaves the dialog unshown.
   */
  public static void showCustomDialog(final Activity cox, String message, String title, int appIcon, String positiveText, String negativeText, boolean html)
  {
    Dialog dialog = new Dialog(cox);
    // Window feature 1 removes the title bar. It must be requested before setContentView, so it
    // comes first, in its own try, so that a refusal does not block the rest.
    try { dialog.requestWindowFeature(1); } catch (Exception e1) {
    }try {
      dialog.setContentView(R.layout.custom_dialog_16);

      dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

      DisplayMetrics displaymetrics = new DisplayMetrics();
      cox.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

      // The scroll area's height is the screen height minus a third in portrait, and minus a half
      // in landscape (orientation 2). For example, a 1920 px portrait screen gives 1920 - 640 =
      // 1280 px, and a 1080 px landscape screen gives 1080 - 540 = 540 px.
      int height = displaymetrics.heightPixels;
      height /= 3;
      int curOrientation = cox.getResources().getConfiguration().orientation;
      if (curOrientation == 2) {
        height = displaymetrics.heightPixels / 2;
      }
      int h = displaymetrics.heightPixels;
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, h - height);

      ScrollView sc = (ScrollView)dialog.findViewById(R.id.m_scrool);
      sc.setLayoutParams(layoutParams);

      ImageView ImageView = (ImageView)dialog.findViewById(R.id.app_icon);

      // An appIcon of -1 hides the icon view (visibility 8). Any other value is used as a drawable
      // resource id for the icon's background.
      if (appIcon == -1) {
        ImageView.setVisibility(8);
      }
      else {
        ImageView.setBackgroundResource(appIcon);
      }

      TextView text2 = (TextView)dialog.findViewById(R.id.title_text);
      text2.setText(title);

      TextView textDialog = (TextView)dialog.findViewById(R.id.dMessage);
      if (html) {
        textDialog.setText(Html.fromHtml(message));
      }
      else {
        textDialog.setText(message);
      }
      Button but1 = (Button)dialog.findViewById(R.id.button1);
      but1.setTextSize(14.0F);

      but1.setText(positiveText);

      but1.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
        }

      });
      Button but2 = (Button)dialog.findViewById(R.id.button2);
      but2.setTextSize(14.0F);
      but2.setText(negativeText);

      but2.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
        }

      });
      dialog.show();
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * Fixed-text variant of the custom dialog. Both buttons only dismiss; nothing else runs on
   * either choice.
   */
  public static void showUnlockFeaturesDialog(final Activity cox) {
    Dialog dialog = new Dialog(cox);
    try { dialog.requestWindowFeature(1); } catch (Exception e1) {
    }try {
      dialog.setContentView(R.layout.custom_dialog_16);
      dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

      ImageView ImageView = (ImageView)dialog.findViewById(R.id.app_icon);
      ImageView.setBackgroundResource(R.drawable.ic_launcher);

      TextView text2 = (TextView)dialog.findViewById(R.id.title_text);
      text2.setText("Unlock Extra Features!");

      TextView textDialog = (TextView)dialog.findViewById(R.id.dMessage);
      textDialog.setText("Watch this video ad to unlock the following features:\n\n- Folders Backup\n- Backup Encription");

      Button but1 = (Button)dialog.findViewById(R.id.button1);
      but1.setTextSize(14.0F);

      but1.setText("");

      but1.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
        }

      });
      Button but2 = (Button)dialog.findViewById(R.id.button2);
      but2.setTextSize(14.0F);
      but2.setText("Cancel");

      but2.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
        }

      });
      dialog.show();
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * Shown after a backup. params holds the backup file name at index 0 and the location index as a
   * decimal string at index 1; openFolderChoice and the follow-up prompts read the same layout.
   * The negative button is added only when negativeText is non-zero, and opens the folder browser
   * on that backup.
   */
  public static void showBackupPromptDialog(final Activity cox, String message, String title, int showIcon, int positiveText, int negativeText, boolean html, final ArrayList<String> params)
  {
    try
    {
      AlertDialog.Builder alert = new AlertDialog.Builder(cox);
      if (showIcon == 1) {
        alert.setIcon(R.drawable.ic_launcher);
      }
      if (title != null) {
        alert.setTitle(title);
      }
      if (html) {
        alert.setMessage(Html.fromHtml(message));
      }
      else {
        alert.setMessage(message);
      }
      alert.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();
          try
          {
            boolean showAds = AppUtils.getDefaultPrefBoolean(cox, "", true);
            if (showAds) {
              int adInterval = AppState.adsShown;
            }
          }
          catch (Exception e1)
          {
          }
          try
          {
            // The follow-up runs only when the run counter kept by handleRatePrompts is exactly 1
            // and the user was not asked before. The asked flag is stored first, so the chain
            // appears at most once. Location 0 asks about a cloud copy first; any other location
            // goes straight to the view prompt. A non-numeric counter, or params with fewer than
            // two entries, throws and the follow-up is skipped.
            if ((Integer.parseInt(AppUtils.getDefaultPrefString(cox, "run_count_rate", "0")) == 1) && 
              (!AppUtils.getDefaultPrefBoolean(cox, "asked_to_backup_to_cloud", false)))
            {
              AppUtils.putDefaultPrefBoolean(cox, "asked_to_backup_to_cloud", true);
              int location = Integer.valueOf((String)params.get(1)).intValue();
              if (location == 0)
                AppUtils.showCloudBackupPrompt(cox, params);
              else
                AppUtils.showViewBackupPrompt(cox, params);
            }
          } catch (Exception e2) {
          }
        }
      });
      if (negativeText != 0) {
        alert.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            dialog.dismiss();

            AppUtils.openFolderChoice(cox, params);
          }
        });
      }
      alert.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          boolean handled = false;
          if ((keyCode == 4) && (event.getAction() == 1) && (!event.isCanceled()))
          {
            dialog.cancel();
            try {
              boolean showAds = AppUtils.getDefaultPrefBoolean(cox, "", true);

              if (showAds) {
                int adInterval = AppState.adsShown;
              }
            }
            catch (Exception e1)
            {
            }
            handled = true;
          }
          return handled;
        }
      });
      if (!cox.isFinishing())
        alert.show();
    }
    catch (Exception e1)
    {
    }
  }

  /**
   * Starts FolderFileList in view mode for the backup described by params. The number at index 1
   * selects one of the six import_from_ choices, values 0 to 5. Any other number adds no choice
   * extra but still starts the screen. A null params does nothing, and a non-numeric index throws
   * and is swallowed.
   */
  private static void openFolderChoice(Activity cox, ArrayList<String> params)
  {
    try
    {
      if (params != null) {
        Intent fileBrowserIntent = new Intent(cox, FolderFileList.class);

        switch (Integer.valueOf((String)params.get(1)).intValue()) {
        case 0:
          fileBrowserIntent.putExtra("choice", "import_from_sdcard");
          break;
        case 1:
          fileBrowserIntent.putExtra("choice", "import_from_gmail");
          break;
        case 2:
          fileBrowserIntent.putExtra("choice", "import_from_dropbox");
          break;
        case 3:
          fileBrowserIntent.putExtra("choice", "import_from_drive");
          break;
        case 4:
          fileBrowserIntent.putExtra("choice", "import_from_onedrive");
          break;
        case 5:
          fileBrowserIntent.putExtra("choice", "import_from_box");
        }

        // These extras pass the file name and location so the browser can open at the new backup.
        // The location goes out as an Integer extra, unlike the string held in params.
        fileBrowserIntent.putExtra("view", "true");
        fileBrowserIntent.putExtra("show_after_backlup_file", (String)params.get(0));
        fileBrowserIntent.putExtra("show_after_backlup_loc", Integer.valueOf((String)params.get(1)));
        cox.startActivity(fileBrowserIntent);
        cox.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
      }
    } catch (Exception e1) {
    }
  }

  /**
   * API 9 and above opens the system app details page through a package: URI. Older versions
   * target the settings component directly, pass the package in a pkg extra and set an explicit
   * flag. Failures, such as no matching activity, are swallowed.
   */
  public static void openAppSettings(final Activity cox, String packageName) {
    try {
      if (Build.VERSION.SDK_INT > 8) {
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("package:" + packageName));
        cox.startActivity(intent);
      }
      else {
        final Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
        intent.setAction("android.intent.action.VIEW");
        intent.putExtra("pkg", packageName);
        intent.setFlags(268435456);

        cox.startActivity(intent);
      }
    } catch (Exception e1) {
    }
  }

  /**
   * Reads from the named private preference file (mode 0). A missing key yields an empty string,
   * so callers cannot tell an absent key from a stored empty value; getPrefStringOrDefault lets
   * them choose the default.
   */
  public static String getPrefString(Context context, String name, String key)
  {
    SharedPreferences sp = context.getSharedPreferences(name, 0);

    String prefString = sp.getString(key, "");

    return prefString;
  }

  public static String getPrefStringOrDefault(Context context, String name, String key, String defValue) {
    SharedPreferences sp = context.getSharedPreferences(name, 0);

    String prefString = sp.getString(key, defValue);

    return prefString;
  }

  /**
   * commit writes synchronously and returns only after the value is saved. Later reads are
   * therefore consistent, at the cost of disk I/O on the calling thread.
   */
  public static void putPrefString(Context context, String name, String key, String value) {
    SharedPreferences sp = context.getSharedPreferences(name, 0);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(key, value);
    ed.commit();
  }

  /**
   * All keys are removed in one editor with a single commit. Keys that are not present are
   * ignored.
   */
  public static void removePrefs(Context context, String name, String[] keys) {
    SharedPreferences sp = context.getSharedPreferences(name, 0);
    SharedPreferences.Editor ed = sp.edit();
    for (String k : keys) {
      ed.remove(k);
    }
    ed.commit();
  }

  public static void removeDefaultPrefs(Context context, String[] keys) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor ed = sp.edit();
    for (String k : keys) {
      ed.remove(k);
    }
    ed.commit();
  }

  /**
   * Default-preference counterpart of the named-file readers. The settings screen and every
   * default-pref helper in this class share this one preferences file.
   */
  public static boolean getDefaultPrefBoolean(Context context, String key, boolean defValue)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    boolean prefString = sp.getBoolean(key, defValue);

    return prefString;
  }

  public static void putDefaultPrefBoolean(Context context, String key, boolean value)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    sp.edit().putBoolean(key, value).commit();
  }

  public static String getDefaultPrefString(Context context, String key, String defValue)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    String prefString = sp.getString(key, defValue);

    return prefString;
  }

  public static void putDefaultPrefString(Context context, String key, String value)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    sp.edit().putString(key, value).commit();
  }

  /**
   * synchronized only covers creating and starting the thread. Two calls can therefore run two
   * cleanups at once; the deletions themselves are not serialized.
   */
  public static synchronized void clearCacheAsync(final Context context)
  {
    new Thread("clearCache")
    {
      public void run() {
        AppUtils.clearAppCache(context);
      }
    }
    .start();
  }

  /**
   * Full cleanup in three steps. First it empties the app's private work directories, two folders
   * beside the files dir, and the external local data dir. Then it removes matching entries from
   * the files dir, and finally the serialized state files in the store directory. An exception in
   * the first step returns early and skips the other two. getDir creates a folder that is missing,
   * and deleteDirContents removes the folder once it is empty, so each run may create and then
   * remove these folders.
   */
  public static void clearAppCache(Context context)
  {
    try {
      File dirs7 = context.getDir("easybackuptmp", Context.MODE_PRIVATE);
      File dirs1 = context.getDir("", 0);
      File dirs2 = context.getDir("easybackupmmstmp", Context.MODE_PRIVATE);
      File dirs8 = context.getDir("easybackupdirdata", Context.MODE_PRIVATE);
      File dirs3 = context.getDir("easybackupgmailtmp", Context.MODE_PRIVATE);
      File dirs5 = context.getDir("easybackupapp", Context.MODE_PRIVATE);
      File dirs6 = context.getDir("easybackupappzip", Context.MODE_PRIVATE);
      File file12 = new File(context.getFilesDir().getParent(), "easybackuptmp");
      File file15 = new File(context.getFilesDir().getParent(), "");

      if (file12 != null)
        AppUtils.deleteDirContents(file12);
      if (file15 != null)
        AppUtils.deleteDirContents(file15);
      if (dirs7 != null)
        AppUtils.deleteDirContents(dirs7);
      if (dirs1 != null)
        AppUtils.deleteDirContents(dirs1);
      if (dirs2 != null)
        AppUtils.deleteDirContents(dirs2);
      if (dirs8 != null)
        AppUtils.deleteDirContents(dirs8);
      if (dirs3 != null)
        AppUtils.deleteDirContents(dirs3);
      if (dirs5 != null)
        AppUtils.deleteDirContents(dirs5);
      if (dirs6 != null) {
        AppUtils.deleteDirContents(dirs6);
      }
      String dirs = AppUtils.getLocalDataDir(context);
      if (dirs != null) {
        AppUtils.deleteDirContents(new File(dirs));
      }
    }
    catch (Exception e)
    {
      return;
    }
    try
    {
      // listFiles returns null when the files dir cannot be listed; the loop then throws and the
      // catch skips this step. A directory that passes the name test is emptied and removed,
      // because File.delete fails on a non-empty directory. Unlike the partial cleaners, this step
      // also removes ContactBackup.vcf.
      File[] files = context.getFilesDir().listFiles();
      for (File name : files)
        if ((name != null) && ((name.getName().endsWith(".apk")) || (name.getName().endsWith(".zip")) || (name.getName().endsWith("")) || (name.getName().contentEquals("ContactBackup.vcf")) || (name.getName().endsWith(".html")) || (name.getName().endsWith(".csv"))))
        {
          if (name.isDirectory())
            AppUtils.deleteDirContents(name);
          else
            name.delete();
        }
    }
    catch (Exception e1)
    {
    }
    // These are the files written by saveStringList and saveStringMap. Deleting them resets the
    // saved backup and restore choices and the stored summaries, so the next load of any of them
    // returns null.
    try
    {
      new File(context.getDir("store", Context.MODE_PRIVATE), "backup_choices").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "backup_location_and_name").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "show_backup_sumary").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "show_backup_failed").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "restore_choices").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "restore_act_running").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "show_restore_sumary").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "all_dropbox_apps").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "all_drive_apps").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "apps_to_backup").delete();
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * Runs clearPartialCache off the UI thread. As with clearCacheAsync, the lock covers only
   * starting the thread.
   */
  public static synchronized void clearCacheAsyncSubset(final Context context)
  {
    new Thread("clearCache")
    {
      public void run() {
        AppUtils.clearPartialCache(context);
      }
    }
    .start();
  }

  /**
   * Works on the same directories as clearAppCache, in a different order. The only difference in
   * what gets deleted is that ContactBackup.vcf in the files dir is kept.
   */
  private static void clearPartialCache(Context context)
  {
    try {
      File dirs7 = context.getDir("easybackuptmp", Context.MODE_PRIVATE);
      File dirs1 = context.getDir("", 0);
      File dirs2 = context.getDir("easybackupmmstmp", Context.MODE_PRIVATE);
      File dirs8 = context.getDir("easybackupdirdata", Context.MODE_PRIVATE);
      File dirs3 = context.getDir("easybackupgmailtmp", Context.MODE_PRIVATE);
      File dirs5 = context.getDir("easybackupapp", Context.MODE_PRIVATE);
      File dirs6 = context.getDir("easybackupappzip", Context.MODE_PRIVATE);
      File file12 = new File(context.getFilesDir().getParent(), "easybackuptmp");
      File file15 = new File(context.getFilesDir().getParent(), "");

      if (dirs8 != null)
        AppUtils.deleteDirContents(dirs8);
      if (dirs3 != null)
        AppUtils.deleteDirContents(dirs3);
      if (dirs7 != null)
        AppUtils.deleteDirContents(dirs7);
      if (dirs1 != null)
        AppUtils.deleteDirContents(dirs1);
      if (dirs2 != null)
        AppUtils.deleteDirContents(dirs2);
      if (dirs5 != null)
        AppUtils.deleteDirContents(dirs5);
      if (dirs6 != null)
        AppUtils.deleteDirContents(dirs6);
      if (file12 != null)
        AppUtils.deleteDirContents(file12);
      if (file15 != null)
        AppUtils.deleteDirContents(file15);
    }
    catch (Exception e)
    {
      return;
    }
    try
    {
      File[] files = context.getFilesDir().listFiles();
      for (File name : files)
        if ((name != null) && ((name.getName().endsWith(".apk")) || (name.getName().endsWith(".zip")) || (name.getName().endsWith("")) || (name.getName().endsWith(".html")) || (name.getName().endsWith(".csv"))))
        {
          if (name.isDirectory())
            AppUtils.deleteDirContents(name);
          else
            name.delete();
        }
    }
    catch (Exception e1)
    {
    }
    try
    {
      new File(context.getDir("store", Context.MODE_PRIVATE), "backup_choices").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "backup_location_and_name").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "show_backup_sumary").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "show_backup_failed").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "restore_choices").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "restore_act_running").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "show_restore_sumary").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "all_dropbox_apps").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "all_drive_apps").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "apps_to_backup").delete();
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * Background entry point for clearCacheDirsPartial; again the lock covers only starting the
   * thread.
   */
  public static synchronized void clearCacheAsyncPartial(final Context context)
  {
    new Thread("clearCache")
    {
      public void run() {
        AppUtils.clearCacheDirsPartial(context);
      }
    }
    .start();
  }

  /**
   * Like clearPartialCache, but it leaves the easybackuptmp directory obtained through getDir in
   * place. The easybackuptmp folder beside the files dir is still emptied.
   */
  private static void clearCacheDirsPartial(Context context)
  {
    try {
      File dirs1 = context.getDir("", 0);
      File dirs2 = context.getDir("easybackupmmstmp", Context.MODE_PRIVATE);
      File dirs8 = context.getDir("easybackupdirdata", Context.MODE_PRIVATE);
      File dirs3 = context.getDir("easybackupgmailtmp", Context.MODE_PRIVATE);
      File dirs5 = context.getDir("easybackupapp", Context.MODE_PRIVATE);
      File dirs6 = context.getDir("easybackupappzip", Context.MODE_PRIVATE);
      File file12 = new File(context.getFilesDir().getParent(), "easybackuptmp");
      File file15 = new File(context.getFilesDir().getParent(), "");

      if (dirs8 != null)
        AppUtils.deleteDirContents(dirs8);
      if (dirs3 != null)
        AppUtils.deleteDirContents(dirs3);
      if (dirs1 != null)
        AppUtils.deleteDirContents(dirs1);
      if (dirs2 != null)
        AppUtils.deleteDirContents(dirs2);
      if (dirs5 != null)
        AppUtils.deleteDirContents(dirs5);
      if (dirs6 != null)
        AppUtils.deleteDirContents(dirs6);
      if (file12 != null)
        AppUtils.deleteDirContents(file12);
      if (file15 != null)
        AppUtils.deleteDirContents(file15);
    }
    catch (Exception e)
    {
      return;
    }
    try
    {
      File[] files = context.getFilesDir().listFiles();
      for (File name : files)
        if ((name != null) && ((name.getName().endsWith(".apk")) || (name.getName().endsWith(".zip")) || (name.getName().endsWith("")) || (name.getName().endsWith(".html")) || (name.getName().endsWith(".csv"))))
        {
          if (name.isDirectory())
            AppUtils.deleteDirContents(name);
          else
            name.delete();
        }
    }
    catch (Exception e1)
    {
    }
    try
    {
      new File(context.getDir("store", Context.MODE_PRIVATE), "backup_choices").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "backup_location_and_name").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "show_backup_sumary").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "show_backup_failed").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "restore_choices").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "restore_act_running").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "show_restore_sumary").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "all_dropbox_apps").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "all_drive_apps").delete();
      new File(context.getDir("store", Context.MODE_PRIVATE), "apps_to_backup").delete();
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * Depth-first delete: children first, then the path itself, because File.delete refuses a
   * non-empty directory. The result is whatever deleting path returns. When listFiles returns
   * null, the method returns true at once without calling delete.
   */
  public static boolean deleteRecursively(File path)
  {
    if (path.exists())
      try {
        File[] files = path.listFiles();
        if (files == null) {
          return true;
        }

        for (int i = 0; i < files.length; i++)
          if (files[i].isDirectory())
            deleteRecursively(files[i]);
          else {
            files[i].delete();
          }

      }
      catch (Exception e)
      {
      }
    return path.delete();
  }

  /**
   * Deletes every child, then tries to delete path itself in the finally block, so on success the
   * directory is gone rather than just emptied. Callers that still need the folder must recreate
   * it, as getDir does. A missing path is a no-op, and all errors are swallowed.
   */
  public static void deleteDirContents(File path)
  {
    try {
      if (path.exists()) {
        File[] files = path.listFiles();
        if (files != null) {
          try {
            for (int i = 0; i < files.length; i++) {
              if (files[i].isDirectory())
                AppUtils.deleteRecursively(files[i]);
              else
                files[i].delete();
            }
          }
          catch (Exception e1)
          {
          }
          finally
          {
            try {
              path.delete();
            }
            catch (Exception e2) {
            }
          }
        }
        else {
          path.delete();
        }
      }
    }
    catch (Exception e3)
    {
    }
  }

  /**
   * Deletes only plain files directly in path whose names match the listed suffixes.
   * Subdirectories and path itself are left alone.
   */
  public static void deleteBackupFiles(File path)
  {
    try {
      if (path.exists()) {
        File[] files = path.listFiles();
        if (files != null)
          for (int i = 0; i < files.length; i++)
            if ((!files[i].isDirectory()) && ((files[i].getName().endsWith(".apk")) || (files[i].getName().endsWith(".zip")) || (files[i].getName().endsWith(""))))
            {
              files[i].delete();
            }
      }
    }
    catch (Exception e1)
    {
    }
  }

  /**
   * The pattern {0, a} means no initial delay, then vibrate for a milliseconds; repeat index -1
   * plays it once. This method has no try, so a missing vibrator service or permission throws to
   * the caller.
   */
  public static void vibrate2(int a, Context context)
  {
    Vibrator v = (Vibrator)context.getSystemService("vibrator");

    long[] pattern = { 0L, a };
    v.vibrate(pattern, -1);
  }

  /**
   * Builds the backup zip. If the choices saved under backup_choices include folders, the folders
   * listed in folders_to_backup are first zipped into the work dir. Then the whole work directory
   * is zipped into the backups dir under backup_name. Returns the archive path, or null when the
   * final zip throws. A missing choices file throws inside the try and is swallowed, so the
   * archive is still built from whatever the work dir holds.
   */
  public static String buildBackupArchive(Context context, String backup_name)
  {
    String backup_file = null;

    String tmp_backups = context.getDir("easybackupdirdata", Context.MODE_PRIVATE).toString();
    String backups_dir = context.getDir("", 0).toString();

    try
    {
      ArrayList choices = AppUtils.loadStringList(context, "backup_choices");

      if (choices.contains("folders"))
      {
        ArrayList folders = AppUtils.loadStringList(context, "folders_to_backup");
        if ((folders != null) && (folders.size() > 0))
        {
          String folders_backup_file = new File(tmp_backups + "/folders_backup.zip").getPath();

          AppUtils.zipFolders(context, folders_backup_file, folders);
        }

      }
    }
    catch (Exception e)
    {
    }
    finally {
      // the collected data is always archived, even when the folders step failed
      try {
        backup_file = backups_dir + File.separator + backup_name;
        ArchiveUtils.zipPath(tmp_backups, backup_file);
      }
      catch (Exception e1) {
        backup_file = null;
      }
    }
    return backup_file;
  }

  /**
   * Returns folders_backup_file whether or not the zip succeeded, so a returned path does not
   * prove the file exists.
   */
  public static String zipFolders(Context context, String folders_backup_file, ArrayList<String> folders)
  {
    try
    {
      if ((folders != null) && (folders.size() > 0))
      {
        ArchiveUtils.backupFolders(folders, folders_backup_file, context);
      }
    }
    catch (Exception e) {
    }
    return folders_backup_file;
  }

  /**
   * Zips the contents of path_source into path_target with an empty entry prefix, so entry names
   * are relative to the source. Errors are swallowed; the caller must check the target file to
   * know whether it worked.
   */
  public static void zipFileToPath(Context context, String path_source, String path_target)
  {
    try
    {
      FileOutputStream dest = new FileOutputStream(path_target);

      ZipFileStream out = new ZipFileStream(dest);

      ArchiveUtils.zipContents(path_source, "", out);

      out.flush();
      out.close();
    } catch (Exception e) {
    }
  }

  /**
   * Derives the folder that holds per-app data directories by keeping the path segments before
   * this app's package name. Example: files dir /data/user/0/com.valvorio.easybackup/files yields
   * /data/user/0/. Segments after the package name are skipped. If no segment is kept, or anything
   * throws, /data/data/ is returned.
   */
  @SuppressLint({"SdCardPath"})
  public static String getAppDataDir(Context context)
  {
    String data_dir = File.separator;
    try {
      String dir_path = context.getFilesDir().getPath();
      String[] pathArray = dir_path.split("\\/");
      boolean bot = false;

      for (String p : pathArray) {
        if (!p.contentEquals("")) {
          if (p.contentEquals("com.valvorio.easybackup"))
            bot = true;
          else if (!bot) {
            data_dir = data_dir + p + File.separator;
          }
        }
      }
      if (data_dir.contentEquals("/")) {
        data_dir = "/data/data/";
      }

    }
    catch (Exception e)
    {
      data_dir = "/data/data/";
    }
    return data_dir;
  }

  /**
   * Compares against the mounted state string, so read-only media count as not mounted.
   */
  public static boolean isExternalStorageMounted()
  {
    return Environment.getExternalStorageState().equals("mounted");
  }

  /**
   * Copies in 4 KB blocks until read returns -1. Returns true only after both streams close, so
   * any failure, including a missing source, gives false. FileOutputStream creates the target or
   * truncates it.
   */
  public static boolean copyFile(String path_source, String path_target)
  {
    boolean ok = false;
    try {
      File file_s = new File(path_source);
      File file_t = new File(path_target);

      InputStream in = new FileInputStream(file_s);
      OutputStream out = new FileOutputStream(file_t);

      byte[] buf = new byte[4096];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
      ok = true;
    } catch (Exception e) {
    }
    return ok;
  }

  /**
   * Closes out as well as the input after copying. The caller hands over ownership of the stream
   * and must not write to it afterwards.
   */
  public static boolean copyFileToStream(String path_source, OutputStream out)
  {
    boolean ok = false;
    try {
      File file_s = new File(path_source);

      InputStream in = new FileInputStream(file_s);

      byte[] buf = new byte[4096];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
      ok = true;
    } catch (Exception e) {
    }
    return ok;
  }

  /**
   * Reads a one-shot request stored in the showGmailFromMain preferences. Returns true only when
   * both gmailFromMain and loadBackupsFromGmail are true, and then removes both keys, so the next
   * call returns false. When the first is true and the second false, nothing is removed.
   */
  protected static boolean consumeGmailFlag(Context context)
  {
    boolean loadBackup = false;
    SharedPreferences pref_from_main = context.getSharedPreferences("showGmailFromMain", 0);

    if (pref_from_main.getBoolean("gmailFromMain", false))
    {
      loadBackup = pref_from_main.getBoolean("loadBackupsFromGmail", false);

      if (loadBackup) {
        SharedPreferences.Editor ed_from_main = pref_from_main.edit();

        ed_from_main.remove("gmailFromMain");
        ed_from_main.remove("loadBackupsFromGmail");
        ed_from_main.commit();
      }
    }
    return loadBackup;
  }

  /**
   * Removes later duplicates in place, keeps first-seen order, and returns the same list object.
   * Example: [a, b, a, c, b] becomes [a, b, c].
   */
  public static ArrayList<String> removeDuplicates(ArrayList<String> inputList)
  {
    Set set = new HashSet();
    Iterator iterator = inputList.iterator();
    while(iterator.hasNext()){
        if(!set.add(iterator.next())){
            iterator.remove();
        }
    }
    return inputList;
  }

  /**
   * Copies into a new array one element longer and leaves the input unchanged. Example: {x, y}
   * plus z gives {x, y, z}. A null array throws.
   */
  public static String[] appendString(String[] p, String s)
  {
    String[] result = new String[p.length + 1];
    for (int i = 0; i < p.length; i++)
      result[i] = p[i];
    result[p.length] = s;

    return result;
  }

  /**
   * Same result as appendString, except that a null array returns null instead of throwing.
   */
  public static String[] appendStringSafe(String[] p, String s)
  {
    String[] result = (String[])null;
    try
    {
      result = new String[p.length + 1];
      for (int i = 0; i < p.length; i++)
        result[i] = p[i];
      result[p.length] = s;
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Returns a copy one element shorter with rem removed, keeping order. Example: {a, b, c} without
   * b gives {a, c}. When rem is absent, filling the shorter array overflows; the exception is
   * caught and the input array is returned unchanged.
   */
  public static String[] removeString(String[] paths, String rem)
  {
    String[] result = new String[paths.length - 1];
    int y = 0;
    try {
      for (int i = 0; i < paths.length; i++) {
        if (!paths[i].contentEquals(rem))
          result[(y++)] = paths[i];
      }
      paths = result;
    }
    catch (Exception e) {
    }
    return paths;
  }

  /**
   * About box. The positive button and the back key show the help overlay once if
   * AppState.helpRequested is set. The negative button opens the app's store listing and records
   * an analytics event. The message view exists only after show, so the font and size are applied
   * last.
   */
  public static void showAboutDialog(final Activity cox)
  {
    try
    {
      AlertDialog.Builder alert = new AlertDialog.Builder(cox);

      alert.setIcon(R.drawable.ic_launcher);
      alert.setTitle(R.string.about);
      alert.setMessage(R.string.aboutmessage);

      alert.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();
          try {
            // helpRequested and helpHidden are cleared before showing, so the overlay appears once
            // and animateHelpViews is allowed to run. The new view is kept in
            // EasyBackupActivity.helpView so that other screens can reach it.
            if (AppState.helpRequested) {
              AppState.helpRequested = false;
              AppState.helpHidden = false;
              EasyBackupActivity.helpView = (RelativeLayout)View.inflate(cox, R.layout.easy_backup_help, null);
              AppUtils.showHelpLayout(cox, EasyBackupActivity.helpView);
            }
          }
          catch (Exception e1) {
          }
        }
      });
      alert.setNegativeButton(R.string.rate_it, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();
          try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("amzn://apps/android?p=com.valvorio.easybackup"));

            intent.addFlags(1074266112);
            cox.startActivity(intent);
          }
          catch (Exception e1) {
          }
          try {
            Tracker mTracker = ((AppEasyBackup)cox.getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);

            mTracker.send(new HitBuilders.EventBuilder().setCategory("DialogAboutRateButton").setAction("RateAppAmazon").setLabel("Yes").setValue(1L).build());
          }
          catch (Exception e) {
          }
        }
      });
      alert.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          boolean handled = false;
          if ((keyCode == 4) && (event.getAction() == 1) && (!event.isCanceled()))
          {
            dialog.cancel();

            try
            {
              if (AppState.helpRequested) {
                AppState.helpRequested = false;
                AppState.helpHidden = false;

                EasyBackupActivity.helpView = (RelativeLayout)View.inflate(cox, R.layout.easy_backup_help, null);

                AppUtils.showHelpLayout(cox, EasyBackupActivity.helpView);
              }
            } catch (Exception e1) {
            }
            handled = true;
          }
          return handled;
        }
      });
      AlertDialog alertDialog = alert.create();

      alertDialog.show();
      TextView tv = (TextView)alertDialog.findViewById(android.R.id.message);

      if (tv != null) {
        tv.setTextSize(15.0F);
        applyFontToTextView(tv, cox);
      }
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * Builds the six-item drawer menu with ids 1 to 6. Only settings (1), feedback (4) and about (5)
   * act on a click; the share, rate and more-apps ids fall into empty cases and do nothing. It
   * needs an instance because it uses the constructor's activity.
   */
  protected QuickAction buildDrawerMenu()
  {
    ActionItem settings = new ActionItem(1, this.context.getString(R.string.settings), null);
    ActionItem share = new ActionItem(2, this.context.getString(R.string.share), null);
    ActionItem rate = new ActionItem(3, this.context.getString(R.string.five_star), null);
    ActionItem feedback = new ActionItem(4, this.context.getString(R.string.feedback), null);
    ActionItem about = new ActionItem(5, this.context.getString(R.string.about), null);
    ActionItem moreApps = new ActionItem(6, this.context.getString(R.string.more_apps), null);

    QuickAction drawerMenu = new QuickAction(this.context);

    drawerMenu.addAction(settings);
    drawerMenu.addAction(share);
    drawerMenu.addAction(rate);
    drawerMenu.addAction(feedback);
    drawerMenu.addAction(about);
    drawerMenu.addAction(moreApps);

    drawerMenu.setOnItemClickListener(new QuickAction.OnItemClickListener()
    {
      @Override
      public void onItemClick(QuickAction source, int pos, int actionId) {
        switch (actionId) {
        case 1:
          activity.startActivity(new Intent(AppUtils.this.context, PrefsActivity.class));
          break;
        case 4:
          AppUtils.showFeedbackQuestion(activity, AppUtils.this.context.getString(R.string.feedback_question), AppUtils.this.context.getString(R.string.feedback), 1);
          break;
        case 5:
          AppUtils.showAboutDialog(activity);
        case 2:
        case 3:
        case 6:
        }
      }
    });
    return drawerMenu;
  }

  /**
   * Ignores message, title and showIcon and goes straight to a feedback e-mail of type 0.
   */
  protected static void showFeedbackQuestion(final Activity cox, String message, String title, int showIcon)
  {
    sendFeedbackEmail(cox, 0);
  }

  /**
   * Builds a send intent of type message/rfc822, so mail apps are offered, with device model, API
   * level, Android version and app version in the body. Type 0 uses the feedback subject, 1 the
   * bug-report subject, and any other value sends no subject. If the package lookup fails, the app
   * version line is left out.
   */
  public static void sendFeedbackEmail(Activity cox, int type)
  {
    Intent emailIntent = new Intent("android.intent.action.SEND");

    String senderInfo = "--- Info ---\nPhone model: " + Build.MODEL + "\n";
    senderInfo = senderInfo + "Api level: " + Build.VERSION.SDK + "\n";
    senderInfo = senderInfo + "Android version: " + Build.VERSION.RELEASE + "\n";

    try
    {
      senderInfo = senderInfo + "App version: " + cox.getPackageManager().getPackageInfo(cox.getPackageName(), 0).versionName + "\n";

      senderInfo = senderInfo + "";
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }

    emailIntent.setType("message/rfc822");
    if (type == 0) {
      emailIntent.putExtra("android.intent.extra.SUBJECT", cox.getString(R.string.easy_backup_feedback));
    }
    if (type == 1) {
      emailIntent.putExtra("android.intent.extra.SUBJECT", cox.getString(R.string.app_name) + " " + cox.getString(R.string.report_bug));
    }
    emailIntent.putExtra("android.intent.extra.EMAIL", new String[] { "" });
    emailIntent.putExtra("android.intent.extra.TEXT", senderInfo);

    cox.startActivity(Intent.createChooser(emailIntent, cox.getString(R.string.complete_action_using)));
  }

  /**
   * Converts a unit name to milliseconds per unit: minutes gives 60000, hours 3600000, days
   * 86400000. Any other name, such as seconds, gives 1. A null argument throws.
   */
  public static long parseDurationMillis(String duration_unit)
  {
    long duration = 1L;

    if (duration_unit.contentEquals("minutes")) {
      duration = 60000L;
    }
    if (duration_unit.contentEquals("hours")) {
      duration = 3600000L;
    }
    if (duration_unit.contentEquals("days")) {
      duration = 86400000L;
    }
    return duration;
  }

  /**
   * Launch sequence for the main screen, in this order: checkVersionUpgrade may raise the help
   * flags and stores last_version, handleRatePrompts then counts the run, and runFirstRunFixups
   * cleans old login prefs once. A missing promo button skips only the long-press hook.
   */
  protected static void setupMainScreen(final Activity cox)
  {
    try
    {
      ImageButton b = (ImageButton)cox.findViewById(R.id.imageButton12);
      b.setOnLongClickListener(new View.OnLongClickListener()
      {
        public boolean onLongClick(View view)
        {
          AppUtils.showPromoCodeDialog(cox);
          // Returning false leaves the long click unconsumed, so other long-press handling still
          // runs.
          return false;
        }
      });
    }
    catch (Exception e) {
    }
    checkVersionUpgrade(cox);

    handleRatePrompts(cox);

    runFirstRunFixups(cox);
  }

  /**
   * Prepares the shared container and starts the animation tool in mode 1. It fails silently while
   * either static field is null.
   */
  protected static void initAds() {
    try {
      shareContainer.prepare();

      animTool.withMode(1).attach(shareContainer).start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Compares the stored last_version with the built-in 67. On a first install (stored -1) it
   * raises the help flags, shows the help overlay and records the install time. On any other
   * mismatch it shows the About box. Either way it clears the cached command paths and root checks
   * and stores 67, so the block runs once per version.
   */
  private static void checkVersionUpgrade(Activity cox)
  {
    try {
      String stored_version = AppUtils.getDefaultPrefString(cox, "last_version", "-1");

      // A non-numeric stored value parses to -1 and counts as a change, but only the exact string
      // -1 counts as a first install.
      int old_version = AppUtils.parseIntOrDefault(stored_version, -1);
      int updated_version = Integer.valueOf("67").intValue();

      if (old_version != updated_version)
      {
        String tarpath = "tarpath";
        String gzippath = "gzippath";
        String findpath = "findpath";

        String root_checked = "checkedForRoot";
        String is_root = "isRoot";

        AppUtils.removePrefs(cox, "commands", new String[] { tarpath, gzippath, findpath });
        AppUtils.removeDefaultPrefs(cox, new String[] { root_checked, is_root });

        if (stored_version.contentEquals("-1")) {
          AppState.ratingPromptRequested = true;

          AppState.helpRequested = true;
          AppState.helpFlagJ = true;
          AppState.helpFlagK = true;

          AppState.helpHidden = false;
          EasyBackupActivity.helpView = (RelativeLayout)View.inflate(cox, R.layout.easy_backup_help, null);
          AppUtils.showHelpLayout(cox, EasyBackupActivity.helpView);

          try {
            // The install time is written only when absent, so a reinstall that keeps its
            // preferences keeps the first time.
            String app_installed_date = AppUtils.getDefaultPrefString(cox, "app_installed_date", null);
            if (app_installed_date == null)
              AppUtils.putDefaultPrefString(cox, "app_installed_date", "" + System.currentTimeMillis());
          }
          catch (Exception e2)
          {
          }
        }
        else {
          int reset_version = AppUtils.parseIntOrDefault("67", -1);
          if (reset_version == 58) {
            AppState.helpRequested = true;
            AppState.helpFlagJ = true;
            AppState.helpFlagK = true;
          }

          AppUtils.showAboutDialog(cox);
        }
        AppUtils.putDefaultPrefString(cox, "last_version", "67");
      }
    }
    catch (Exception e1)
    {
    }
  }

  /**
   * Counts launches that happen while online and asks for a rating once the stored run_count_rate
   * exceeds 5. Starting from 0 the counter rises by one per launch, so the dialog appears on the
   * seventh online launch. The share counter works the same way with a threshold of 10, but it
   * only clears its flag and counter. After that, and only once, stored login credentials move
   * from the default preferences into the credentials file that getCredential reads first.
   */
  private static void handleRatePrompts(final Activity cox) {
    try {
      boolean notAskedRate = AppUtils.getDefaultPrefBoolean(cox, "not_asked_rate", true);
      boolean notAskedShare = AppUtils.getDefaultPrefBoolean(cox, "not_asked_share", true);

      if ((notAskedRate) || (notAskedShare)) {
        int run_count_rate = Integer.parseInt(AppUtils.getDefaultPrefString(cox, "run_count_rate", "0"));

        if (AppUtils.isNetworkAvailable(cox)) {
          int run_count_share;
          // not_asked_rate is cleared before the dialog shows, so leaving the app from the dialog
          // still prevents a second prompt.
          if ((run_count_rate > 5) && (notAskedRate))
          {
            AppUtils.putDefaultPrefBoolean(cox, "not_asked_rate", false);

            AppUtils.showRateAppDialog(cox);
          }
          else if (notAskedRate) {
            AppUtils.putDefaultPrefString(cox, "run_count_rate", String.valueOf(run_count_rate + 1));
          }

          // Offline launches never reach this point, so neither counter moves without a network.
          run_count_share = Integer.parseInt(AppUtils.getDefaultPrefString(cox, "run_count_share", "0"));

          if ((run_count_share > 10) && (notAskedShare))
          {
            AppUtils.putDefaultPrefBoolean(cox, "not_asked_share", false);

            AppUtils.removeDefaultPrefs(cox, new String[] { "run_count_share" });
          }
          else if (notAskedShare) {
            run_count_share++;
            AppUtils.putDefaultPrefString(cox, "run_count_share", String.valueOf(run_count_share));
          }
        }
      }

      // gmail_fix defaults to true, so this block runs on the first launch and never again.
      // Credentials are copied only when both email and password exist.
      if (AppUtils.getDefaultPrefBoolean(cox, "gmail_fix", true)) {
        AppUtils.putDefaultPrefBoolean(cox, "gmail_fix", false);

        String email = AppUtils.getDefaultPrefString(cox, "login_email", null);
        String password = AppUtils.getDefaultPrefString(cox, "login_password", null);
        if ((email != null) && (password != null)) {
          AppUtils.putPrefString(cox, "credentials", "login_email", email);
          AppUtils.putPrefString(cox, "credentials", "login_password", password);

          AppUtils.removeDefaultPrefs(cox, new String[] { "login_email", "login_password" });
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Yes opens StorageBackupMenu's backup selection for cox; no just closes. Unlike most dialog
   * helpers here it has no try, so a failure reaches the caller.
   */
  public static void showBackupPrompt(final Activity cox) {
    AlertDialog.Builder builder = new AlertDialog.Builder(cox);
    builder.setIcon(R.drawable.ic_launcher);
    builder.setTitle(R.string.app_name);
    builder.setMessage(R.string.ask_to_create_backup).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        StorageBackupMenu SBM = new StorageBackupMenu(cox);
        SBM.showBackupSelectionDialog();
      }
    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Yes sets AppState.backupRequested and finishes cox, leaving the request in that flag. No moves
   * on to the view prompt with the same params.
   */
  private static void showCloudBackupPrompt(final Activity cox, final ArrayList<String> params)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(cox);
    builder.setIcon(R.drawable.ic_launcher);
    builder.setTitle(R.string.app_name);
    builder.setMessage(R.string.ask_to_create_backup_to_cloud).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppState.backupRequested = true;

        cox.finish();
      }
    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        AppUtils.showViewBackupPrompt(cox, params);
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Yes opens the folder browser on the backup described by params; no ends the chain.
   */
  private static void showViewBackupPrompt(final Activity cox, final ArrayList<String> params)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(cox);
    builder.setIcon(R.drawable.ic_launcher);
    builder.setTitle(R.string.app_name);
    builder.setMessage(R.string.ask_to_view_backup).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        AppUtils.openFolderChoice(cox, params);
      }
    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Picks the calendar provider URI by API level: 7 and below use AppState.calendarsUri, 8 to 13
   * use AppState.calendarsAuthorityUri, and 14 and above use the public CalendarContract constant.
   * The events, attendees and reminders getters below follow the same split with their own
   * AppState values.
   */
  public static Uri getCalendarsUri()
  {
    Uri calendars = null;

    if (Build.VERSION.SDK_INT <= 7)
      calendars = AppState.calendarsUri;
    else if (Build.VERSION.SDK_INT < 14)
      calendars = AppState.calendarsAuthorityUri;
    else {
      calendars = CalendarContract.Calendars.CONTENT_URI;
    }

    return calendars;
  }

  public static Uri getEventsUri()
  {
    Uri events = null;

    if (Build.VERSION.SDK_INT <= 7)
      events = AppState.eventsUri;
    else if (Build.VERSION.SDK_INT < 14)
      events = AppState.eventsAuthorityUri;
    else {
      events = CalendarContract.Events.CONTENT_URI;
    }

    return events;
  }

  public static Uri getAttendeesUri()
  {
    Uri attendees = null;

    if (Build.VERSION.SDK_INT <= 7)
      attendees = AppState.attendeesUri;
    else if (Build.VERSION.SDK_INT < 14)
      attendees = AppState.attendeesAuthorityUri;
    else {
      attendees = CalendarContract.Attendees.CONTENT_URI;
    }

    return attendees;
  }

  public static Uri getRemindersUri()
  {
    Uri reminders = null;

    if (Build.VERSION.SDK_INT <= 7)
      reminders = AppState.remindersUri;
    else if (Build.VERSION.SDK_INT < 14)
      reminders = AppState.remindersAuthorityUri;
    else {
      reminders = CalendarContract.Reminders.CONTENT_URI;
    }
    return reminders;
  }

  /**
   * Returns true whenever an active network exists, even one that is still connecting, because
   * isConnected is not checked.
   */
  public static boolean isNetworkAvailable(Context cox)
  {
    boolean ret = false;

    ConnectivityManager cm = (ConnectivityManager)cox.getSystemService("connectivity");

    NetworkInfo nwi = cm.getActiveNetworkInfo();
    if (nwi != null) {
      ret = true;
    }
    return ret;
  }

  /**
   * Sends a GET to the token revoke endpoint and returns true only for HTTP 200. It needs an
   * active, connected network and blocks until the request finishes, so it must run off the main
   * thread; on the main thread the platform throws and false is returned. The 3 s limit covers
   * only connecting, not reading the response.
   */
  public static boolean revokeGoogleToken(Context cox, String access_token)
  {
    boolean ok = false;

    ConnectivityManager connManager = (ConnectivityManager)cox.getSystemService("connectivity");

    NetworkInfo mWifi = connManager.getActiveNetworkInfo();

    if ((mWifi != null) && (mWifi.isConnected()))
      try {
        String url = "https://accounts.google.com/o/oauth2/revoke?token=" + access_token;

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection)obj.openConnection();

        con.setConnectTimeout(3000);

        con.setRequestMethod("GET");
        con.connect();

        int responseCode = con.getResponseCode();
        if (responseCode == 200)
          ok = true;
      }
      catch (Exception e) {
      }
    return ok;
  }

  /**
   * Returns defVal for null or non-numeric text. Example: 42 parses to 42, while 4.2 gives defVal.
   */
  public static int parseIntOrDefault(String str, int defVal)
  {
    int result = defVal;
    try {
      result = Integer.valueOf(str).intValue();
    }
    catch (NumberFormatException e) {
    }
    return result;
  }

  /**
   * Same rule for long values: 4.2 or a number beyond the long range gives defVal.
   */
  public static long parseLongOrDefault(String str, long defVal)
  {
    long result = defVal;
    try {
      result = Long.valueOf(str).longValue();
    }
    catch (NumberFormatException e) {
    }
    return result;
  }

  /**
   * Boolean.valueOf never throws and returns false for null or any text other than true in any
   * letter case. defVal is therefore never returned: yes gives false even when defVal is true.
   */
  public static boolean parseBoolOrDefault(String str, boolean defVal)
  {
    boolean result = defVal;
    try {
      result = Boolean.valueOf(str).booleanValue();
    }
    catch (Exception e) {
    }
    return result;
  }

  /**
   * Only NumberFormatException is caught, which covers bad hex digits such as #zz0000. An unknown
   * colour name or a wrong length makes Color.parseColor throw IllegalArgumentException to the
   * caller.
   */
  public static int parseColorOrDefault(String color_str, int defVal)
  {
    int result = defVal;
    try {
      result = Color.parseColor(color_str);
    }
    catch (NumberFormatException e) {
    }
    return result;
  }

  /**
   * Fills the storage label, free-space text and usage bar for the export location, then refreshes
   * the internal storage row. Sizes come from the File API first and fall back to parsing command
   * output when zero. On API 19+ a total that still formats as 0 triggers one more try: the
   * exportdir preference is matched against that output. The bar shows used space as a percentage
   * of the total.
   */
  public static void updateLocalFreeSpace(final Activity cox)
  {
    try {
      TextView tv = (TextView)cox.findViewById(R.id.locationTextView);
      if (tv != null)
        tv.setText(cox.getString(R.string.sd_card));
      try
      {
        long totalSpace = 0L;
        long freeSpace = 0L;

        String sdcard = AppUtils.getExportDirectory(cox);

        // Math.abs keeps the values non-negative. A failed lookup gives 0, which triggers the
        // fallbacks below.
        totalSpace = Math.abs(new File(sdcard).getTotalSpace());

        freeSpace = Math.abs(new File(sdcard).getUsableSpace());

        if (totalSpace == 0L) {
          totalSpace = AppUtils.getTotalStorageBytes(cox, sdcard);
        }

        if (freeSpace == 0L) {
          freeSpace = AppUtils.getFreeStorageBytes(cox, sdcard);
        }

        String totalSpaceString = AppUtils.formatSize(totalSpace);

        String freeSpaceString = AppUtils.formatSize(freeSpace);

        // Runs only when the formatted total is exactly 0 (formatSize's zero case) and the API
        // level is 19 or higher. The first output line whose path is a prefix of exportdir
        // supplies both sizes.
        if ((totalSpaceString != null) && (totalSpaceString.contentEquals("0")) && (Build.VERSION.SDK_INT >= 19))
        {
          String exportdir = AppUtils.getDefaultPrefString(cox, "exportdir", null);

          String[] dfBlocks = { "", "", "" };

          ArrayList storageEntries = AppBackupInfo.runCommandForOutput(dfBlocks);

          if ((exportdir != null) && (storageEntries != null)) {
            Iterator i = storageEntries.iterator();
            while (i.hasNext()) {
              Object obj = i.next();
              String evtStoreStr = (String)obj;
              String[] blocks = evtStoreStr.split("");
              String path = blocks[0];
              String total = blocks[1];
              String used = blocks[2];
              if (exportdir.startsWith(path)) {
                long total_s = 0L;
                long used_s = 0L;
                // The size field ends in a unit character. When one of the three checked unit
                // characters is present, the numeric part is scaled by 1024, 1024^2 or 1024^3.
                // Otherwise the last character is still stripped and the rest parsed as a plain
                // count. Example: a field of 1.5 with the 1024^3 suffix adds 1610612736.
                if (total.indexOf(75) > -1)
                  total_s += (long)(Double.valueOf(total.substring(0, total.length() - 1)).doubleValue() * 1024.0D);
                else if (total.indexOf(77) > -1)
                  total_s += (long)(Double.valueOf(total.substring(0, total.length() - 1)).doubleValue() * 1024.0D * 1024.0D);
                else if (total.indexOf(71) > -1)
                  total_s += (long)(Double.valueOf(total.substring(0, total.length() - 1)).doubleValue() * 1024.0D * 1024.0D * 1024.0D);
                else {
                  total_s += Long.valueOf(total.substring(0, total.length() - 1)).longValue();
                }
                totalSpace += total_s;

                totalSpaceString = AppUtils.formatSize(totalSpace);

                if (used.indexOf(75) > -1)
                  used_s += (long)(Double.valueOf(used.substring(0, used.length() - 1)).doubleValue() * 1024.0D);
                else if (used.indexOf(77) > -1)
                  used_s += (long)(Double.valueOf(used.substring(0, used.length() - 1)).doubleValue() * 1024.0D * 1024.0D);
                else if (used.indexOf(71) > -1)
                  used_s += (long)(Double.valueOf(used.substring(0, used.length() - 1)).doubleValue() * 1024.0D * 1024.0D * 1024.0D);
                else {
                  used_s += Long.valueOf(used.substring(0, used.length() - 1)).longValue();
                }
                // Free space here is the matched total minus the parsed used size. The loop stops
                // at the first matching line.
                freeSpace = totalSpace - used_s;

                freeSpaceString = AppUtils.formatSize(freeSpace);
                break;
              }
            }
          }
        }

        TextView freeSpaceText = (TextView)cox.findViewById(R.id.freeSpace);

        freeSpaceText.setText(cox.getString(R.string.free_of, new Object[] { freeSpaceString, totalSpaceString }));

        ProgressBar pb = (ProgressBar)cox.findViewById(R.id.progressBarSpace);
        // Percentage of used space: a total of 64 GiB with 16 GiB free gives 48 used, and the bar
        // shows 75. With a total of 0 and nothing used, 0/0 gives NaN, which casts to 0.
        long space_left = totalSpace - freeSpace;
        float prog = (float)space_left / (float)totalSpace;
        prog *= 100.0F;
        pb.setProgress(Math.abs((int)prog));
      }
      catch (Exception e1)
      {
      }

      updatePhoneSpace(cox);
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * Shows cloud space for the given account. The total is account.b().b().a(), and free space is
   * that total minus account.a(). When the computed usage exceeds 99.5 percent, an out-of-space
   * alert names the service. A null account leaves the cloud row unchanged but still refreshes
   * internal storage.
   */
  public static void updateDropboxSpace(final Activity cox, com.dropbox.core.e.j.h account)
  {
    try {
      if (account != null) {
        long totalSpace = Math.abs(account.b().b().a());

        long freeSpace = Math.abs(account.b().b().a() - account.a());
        String totalSpaceString = AppUtils.formatSize(totalSpace);

        String freeSpaceString = AppUtils.formatSize(freeSpace);
        TextView freeSpaceText = (TextView)cox.findViewById(R.id.freeSpace);

        freeSpaceText.setText(cox.getString(R.string.free_of, new Object[] { freeSpaceString, totalSpaceString }));

        ProgressBar pb = (ProgressBar)cox.findViewById(R.id.progressBarSpace);
        long space_left = totalSpace - freeSpace;
        float prog = (float)space_left / (float)totalSpace;
        prog *= 100.0F;
        pb.setProgress((int)prog);

        if (prog > 99.5D) {
          AppUtils.showAlertDialog(cox, cox.getString(R.string.no_space_left, new Object[] { cox.getString(R.string.dropbox) }), cox.getString(R.string.app_name), 1, R.string.ok, 0, false, false);
        }

      }

      updatePhoneSpace(cox);
    }
    catch (Exception e) {
    }
  }

  /**
   * Runs only when online, the drive_connected preference is set and about is non-null. Free space
   * is the quota limit minus usage in Drive, and the bar shows usage over the limit. The internal
   * storage row is refreshed whatever the outcome, unless an exception occurs first.
   */
  public static void updateDriveSpace(final Activity cox, About about)
  {
    try {
      boolean isOnline = AppUtils.isNetworkAvailable(cox);
      boolean connected = AppUtils.getDefaultPrefBoolean(cox, "drive_connected", false);

      if ((isOnline) && (connected) && (about != null)) {
        String totalSpaceString = AppUtils.formatSize(about.getStorageQuota().getLimit().longValue());

        String freeSpaceString = AppUtils.formatSize(about.getStorageQuota().getLimit().longValue() - about.getStorageQuota().getUsageInDrive().longValue());

        TextView freeSpaceText = (TextView)cox.findViewById(R.id.freeSpace);
        freeSpaceText.setText(cox.getString(R.string.free_of, new Object[] { freeSpaceString, totalSpaceString }));

        float prog = (float)about.getStorageQuota().getUsageInDrive().longValue() / (float)about.getStorageQuota().getLimit().longValue();

        prog *= 100.0F;

        ProgressBar pb = (ProgressBar)cox.findViewById(R.id.progressBarSpace);
        pb.setProgress((int)prog);

        if (prog > 99.5D)
          AppUtils.showAlertDialog(cox, cox.getString(R.string.no_space_left, new Object[] { cox.getString(R.string.google_drive) }), cox.getString(R.string.app_name), 1, R.string.ok, 0, false, false);
      }
      updatePhoneSpace(cox);
    }
    catch (Exception e) {
    }
  }

  /**
   * Takes the sizes as decimal byte strings and the percentage ready-made from the caller.
   * Non-numeric sizes throw and skip the whole update, including the internal storage row.
   */
  public static void updateOneDriveSpace(final Activity cox, String total_size, String free_size, float prog)
  {
    try {
      boolean isOnline = AppUtils.isNetworkAvailable(cox);
      boolean connected = AppUtils.getDefaultPrefBoolean(cox, "onedrive_connected", false);

      if ((isOnline) && (connected))
      {
        String freeSpaceString = AppUtils.formatSize(Long.valueOf(free_size).longValue());

        String totalSpaceString = AppUtils.formatSize(Long.valueOf(total_size).longValue());

        TextView freeSpaceText = (TextView)cox.findViewById(R.id.freeSpace);
        freeSpaceText.setText(cox.getString(R.string.free_of, new Object[] { freeSpaceString, totalSpaceString }));

        ProgressBar pb = (ProgressBar)cox.findViewById(R.id.progressBarSpace);
        pb.setProgress((int)prog);

        if (prog > 99.5D) {
          String entry = cox.getString(R.string.onedrive);
          AppUtils.showAlertDialog(cox, cox.getString(R.string.no_space_left, new Object[] { entry }), cox.getString(R.string.app_name), 1, R.string.ok, 0, false, false);
        }
      }
      updatePhoneSpace(cox);
    }
    catch (Exception e) {
    }
  }

  /**
   * Same arithmetic and alert threshold as updateDropboxSpace: the total comes from quota.d(), and
   * free space is quota.d() minus quota.e().
   */
  public static void updateBoxSpace(final Activity cox, s.a_2 quota) {
    try {
      if (quota != null) {
        long totalSpace = Math.abs(quota.d());

        long freeSpace = Math.abs(quota.d() - quota.e());
        String totalSpaceString = AppUtils.formatSize(totalSpace);

        String freeSpaceString = AppUtils.formatSize(freeSpace);
        TextView freeSpaceText = (TextView)cox.findViewById(R.id.freeSpace);

        freeSpaceText.setText(cox.getString(R.string.free_of, new Object[] { freeSpaceString, totalSpaceString }));

        ProgressBar pb = (ProgressBar)cox.findViewById(R.id.progressBarSpace);
        long space_left = totalSpace - freeSpace;
        float prog = (float)space_left / (float)totalSpace;
        prog *= 100.0F;
        pb.setProgress((int)prog);

        if (prog > 99.5D) {
          AppUtils.showAlertDialog(cox, cox.getString(R.string.no_space_left, new Object[] { cox.getString(R.string.box) }), cox.getString(R.string.app_name), 1, R.string.ok, 0, false, false);
        }

      }

      updatePhoneSpace(cox);
    }
    catch (Exception e) {
    }
  }

  /**
   * Fills the internal storage row from the data partition. It touches only that row's views, so
   * it can follow any of the cloud or local updates above.
   */
  private static void updatePhoneSpace(Activity cox) {
    try {
      String path = Environment.getDataDirectory().getPath();
      long totalSpace = Math.abs(new File(path).getTotalSpace());

      long freeSpace = Math.abs(new File(path).getUsableSpace());
      String totalSpaceString = AppUtils.formatSize(totalSpace);

      String freeSpaceString = AppUtils.formatSize(freeSpace);

      TextView freeSpaceText = (TextView)cox.findViewById(R.id.freeSpacePhone);

      freeSpaceText.setText(cox.getString(R.string.free_of, new Object[] { freeSpaceString, totalSpaceString }));

      ProgressBar pb = (ProgressBar)cox.findViewById(R.id.progressBarPhone);
      long space_left = totalSpace - freeSpace;
      float prog = (float)space_left / (float)totalSpace;
      prog *= 100.0F;
      pb.setProgress((int)prog);
    }
    catch (Exception e) {
    }
  }

  /**
   * Formats a byte count in 1024-based steps. digitGroups is floor(log1024(size)); the value is
   * divided by 1024^digitGroups and printed with grouping and at most one decimal, followed by
   * that group's label. Example: for 1536 the log ratio is 1.06, so the group is 1 and the number
   * printed is 1.5. Zero gives the bare string 0, which isStorageEmpty and updateLocalFreeSpace
   * test for; negative sizes are made positive first.
   */
  public static String formatSize(long size) {
    String display = "";
    if (size == 0L) {
      display = "0";
    } else {
      if (size < 0L) {
        size = Math.abs(size);
      }
      String[] units = { "", "", "", "", "" };

      int digitGroups = (int)(Math.log10(size) / Math.log10(1024.0D));
      DecimalFormat dec = new DecimalFormat("#,##0.#");
      display = dec.format(size / Math.pow(1024.0D, digitGroups)) + " " + units[digitGroups];
    }
    return display;
  }

  /**
   * Same steps as formatSize, but with a caller-supplied DecimalFormat pattern. Zero gives this
   * method's own literal instead of 0.
   */
  public static String formatSizeWithPattern(long size, String pattern) {
    String display = "";
    if (size == 0L) {
      display = "";
    } else {
      if (size < 0L) {
        size = Math.abs(size);
      }
      String[] units = { "", "", "", "", "" };

      int digitGroups = (int)(Math.log10(size) / Math.log10(1024.0D));
      DecimalFormat dec = new DecimalFormat(pattern);
      display = dec.format(size / Math.pow(1024.0D, digitGroups)) + " " + units[digitGroups];
    }
    return display;
  }

  /**
   * Only index 0, the primary external storage, is checked; any other index returns false. The
   * result is true when available blocks times block size formats as 0.
   */
  public static boolean isStorageEmpty(int index) {
    boolean sd_empty = false;
    if (index == 0) {
      StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

      statFs.restat(Environment.getExternalStorageDirectory().getAbsolutePath());

      int bytes = statFs.getBlockSize();

      long availableSpace = Math.abs(statFs.getAvailableBlocks() * bytes);

      String availableSpaceString = AppUtils.formatSize(availableSpace);
      if (availableSpaceString.contentEquals("0")) {
        sd_empty = true;
      }
    }
    return sd_empty;
  }

  /**
   * TextViews scroll marquee text only while selected, so all three are marked selected here. A
   * missing view throws, and the remaining ones are skipped silently.
   */
  public static void selectTextViews(Activity cox)
  {
    try {
      TextView freeSpaceTv = (TextView)cox.findViewById(R.id.freeSpace);
      TextView phoneSpaceTv = (TextView)cox.findViewById(R.id.freeSpacePhone);
      TextView storeTv = (TextView)cox.findViewById(R.id.backupStore);

      freeSpaceTv.setSelected(true);
      phoneSpaceTv.setSelected(true);
      storeTv.setSelected(true);
    } catch (Exception e) {
    }
  }

  /**
   * Single-button notice; its one button sits in the negative slot.
   */
  public static void showBusyboxDialog(Activity cox) {
    try {
      AlertDialog.Builder alert = new AlertDialog.Builder(cox);

      alert.setMessage(R.string.ask_to_install_busybox);
      alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();
        }
      });
      alert.show();
    } catch (Exception e) {
    }
  }

  /**
   * Both OK and back start the system request to make packageName the default SMS app. Closing the
   * dialog with back therefore still starts the request.
   */
  protected static void showSmsDefaultDialog(final Activity cox, final String packageName)
  {
    try
    {
      AlertDialog.Builder alert = new AlertDialog.Builder(cox);

      alert.setMessage(cox.getString(R.string.kitkat_sms_default));

      alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          try {
            Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");

            intent.putExtra("package", packageName);
            cox.startActivity(intent);
          }
          catch (Exception e) {
          }
          dialog.dismiss();
        }
      });
      alert.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          boolean handled = false;
          if ((keyCode == 4) && (event.getAction() == 1) && (!event.isCanceled()))
          {
            dialog.cancel();
            try {
              Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");

              intent.putExtra("package", packageName);
              cox.startActivity(intent);
            }
            catch (Exception e) {
            }
            handled = true;
          }
          return handled;
        }
      });
      AlertDialog alertDialog = alert.create();

      alertDialog.show();
    }
    catch (Exception e1)
    {
    }
  }

  /**
   * A null name becomes Backups, and so does any exception. Other names go through the pattern
   * check below.
   */
  public static String defaultFolderName(String name) {
    try {
      if (name == null) {
        name = "Backups";
      }
      if (!name.matches("")) {
        name = "Backups";
      }
    }
    catch (Exception e)
    {
      name = "Backups";
    }

    return name;
  }

  /**
   * Yes asks the system to make this app the default SMS app; cancel just closes.
   */
  protected static void showSmsRestoreDialog(final Activity cox)
  {
    try
    {
      AlertDialog.Builder alert = new AlertDialog.Builder(cox);

      alert.setMessage(cox.getString(R.string.kitkat_sms_restore));

      alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();
          try {
            Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");

            intent.putExtra("package", "com.valvorio.easybackup");
            cox.startActivity(intent);
          }
          catch (Exception e) {
          }
        }
      });
      alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          dialog.dismiss();
        }
      });
      alert.create().show();
    }
    catch (Exception e1)
    {
    }
  }

  /**
   * Collects candidate storage roots: the primary external directory first, then each writable,
   * non-empty sibling directory of its parent. On error only the primary is kept. Roots that
   * report identical total, free and used sizes count as one volume, and only the first is kept.
   * On API 19+, when one root is left, the app's own external files dirs on other volumes are
   * added. showRestoreDirectoryDialog builds its buttons from this list in order, so index 0 is
   * always the primary.
   */
  public static ArrayList<String> getStorageRoots(Activity cox)
  {
    System.getenv();

    ArrayList<String> dirsd = new ArrayList<String>();

    try
    {
      if ("mounted".equals(Environment.getExternalStorageState())) {
        File file = Environment.getExternalStorageDirectory();
        dirsd.add(file.getAbsolutePath());

        String parentPath = file.getParent();
        if (parentPath != null) {
          File parent = new File(parentPath);
          File[] files = parent.listFiles();
          if (files != null) {
            for (File d : files) {
              // listFiles on a sibling can return null. That throws here and drops to the catch,
              // which keeps only the primary.
              if ((d.isDirectory()) && (d.canWrite()) && (d.listFiles().length > 0) && (!d.getAbsolutePath().contentEquals(file.getAbsolutePath())))
              {
                dirsd.add(d.getAbsolutePath());
              }
            }
          }
        }
      }
    } catch (Exception e1) {
      if (AppUtils.isExternalStorageMounted()) {
        dirsd.clear();
        dirsd.add(Environment.getExternalStorageDirectory().toString());
      }
    }
    finally {
      // drop roots that report the same sizes, they are the same storage
      try
      {
        ArrayList<String> total_sizes = new ArrayList<String>();
        ArrayList<String> root_array = new ArrayList<String>();

        for (String s : dirsd) {
          File check_path = new File(s);
          if (check_path != null) {
            long total_size = Math.abs(check_path.getTotalSpace());
            long free_size = Math.abs(check_path.getFreeSpace());

            if (total_size == 0L) {
              total_size = AppUtils.getTotalStorageBytes(cox, check_path.getPath());
            }
            if (free_size == 0L) {
              free_size = AppUtils.getFreeStorageBytes(cox, check_path.getPath());
            }
            long used_size = total_size - free_size;

            // The key joins the three numbers without separators. Example: total 100, free 40 and
            // used 60 give 1004060. A root whose key equals an earlier one is skipped.
            if (!total_sizes.contains("" + total_size + free_size + used_size)) {
              total_sizes.add("" + total_size + free_size + used_size);

              root_array.add(s);
            }
          }
        }
        dirsd = root_array;

        if ((Build.VERSION.SDK_INT >= 19) && (dirsd.size() == 1))
        {
          File[] files = cox.getExternalFilesDirs(null);
          if (files != null)
            for (File f : files)
              if (!f.getPath().contains((CharSequence)dirsd.get(0)))
                dirsd.add(f.getPath());
        }
      }
      catch (Exception e2) {
      }
    }
    return dirsd;
  }

  /**
   * Runs the storage listing command. For each output line whose first field equals store_path, it
   * adds the parsed second field to the result. The starting value -1 is returned when no line
   * matches or the command fails.
   */
  public static long getTotalStorageBytes(Activity cox, String store_path) {
    long store_size = -1L;
    try {
      String[] dfBlocks = { "", "", "" };
      ArrayList storageEntries = AppBackupInfo.runCommandForOutput(dfBlocks);

      if (storageEntries != null) {
        Iterator i = storageEntries.iterator();
        while (i.hasNext()) {
          Object obj = i.next();
          String evtStoreStr = (String)obj;
          String[] blocks = evtStoreStr.split("");

          String path = blocks[0];
          if (store_path.contentEquals(path)) {
            String total = blocks[1];

            if (total.indexOf(75) > -1)
              store_size += (long)(Double.valueOf(total.substring(0, total.length() - 1)).doubleValue() * 1024.0D);
            else if (total.indexOf(77) > -1)
              store_size += (long)(Double.valueOf(total.substring(0, total.length() - 1)).doubleValue() * 1024.0D * 1024.0D);
            else if (total.indexOf(71) > -1)
              store_size += (long)(Double.valueOf(total.substring(0, total.length() - 1)).doubleValue() * 1024.0D * 1024.0D * 1024.0D);
            else
              store_size += Long.valueOf(total.substring(0, total.length() - 1)).longValue();
          }
        }
      }
    }
    catch (Exception e)
    {
    }
    return store_size;
  }

  /**
   * Parses the third field of the matching line as the used size and returns total minus used. The
   * total comes from a second run of getTotalStorageBytes. Returns 0 when nothing matches or
   * anything fails.
   */
  protected static long getFreeStorageBytes(Activity cox, String store_path) {
    long store_size = 0L;
    try {
      long used = 0L;
      String[] dfBlocks = { "", "", "" };
      ArrayList storageEntries = AppBackupInfo.runCommandForOutput(dfBlocks);

      if (storageEntries != null) {
        Iterator i = storageEntries.iterator();
        while (i.hasNext()) {
          Object obj = i.next();
          String evtStoreStr = (String)obj;
          String[] blocks = evtStoreStr.split("");

          String path = blocks[0];
          if (store_path.contentEquals(path)) {
            String used_mem = blocks[2];

            if (used_mem.indexOf(75) > -1)
              used += (long)(Double.valueOf(used_mem.substring(0, used_mem.length() - 1)).doubleValue() * 1024.0D);
            else if (used_mem.indexOf(77) > -1)
              used += (long)(Double.valueOf(used_mem.substring(0, used_mem.length() - 1)).doubleValue() * 1024.0D * 1024.0D);
            else if (used_mem.indexOf(71) > -1)
              used += (long)(Double.valueOf(used_mem.substring(0, used_mem.length() - 1)).doubleValue() * 1024.0D * 1024.0D * 1024.0D);
            else {
              used += Long.valueOf(used_mem.substring(0, used_mem.length() - 1)).longValue();
            }
            store_size = getTotalStorageBytes(cox, store_path) - used;
          }
        }
      }
    }
    catch (Exception e)
    {
    }
    return store_size;
  }

  /**
   * Returns true if any filter character occurs after the first position; indexOf greater than 0
   * ignores a match at index 0. A null string throws and gives false.
   */
  public static boolean containsAnyChar(String string) {
    boolean found = false;
    try {
      char filter_chars[] = "".toCharArray();
      for (int i = 0; i < filter_chars.length; i++) {
        if (string.indexOf(filter_chars[i]) > 0) {
          found = true;
          break;
        }
      }
    }
    catch (Exception e) {
    }
    return found;
  }

  /**
   * Finds the storage root that holds the exportdir preference, which defaults to the primary
   * external directory. It tries three ways in order: a writable, non-empty sibling of the
   * primary's parent that is a prefix of the export path; the part before this app's Android/data
   * files path; and the first path from the storage listing command that is a prefix. Returns an
   * empty string when storage is not mounted or nothing matches. Example: exportdir
   * /storage/emulated/0/Backups with parent /storage/emulated matches /storage/emulated/0.
   */
  public static String getExportDirectory(Activity cox)
  {
    String ret = "";
    File file = null;
    String state = Environment.getExternalStorageState();

    ArrayList dirs = new ArrayList();
    if ("mounted".equals(state)) {
      file = Environment.getExternalStorageDirectory();
      String parentPath = file.getParent();

      if (parentPath != null) {
        File parent = new File(parentPath);
        File[] files = parent.listFiles();

        if (files != null) {
          for (File d : files) {
            if ((d.isDirectory()) && (d.canWrite()) && (d.listFiles().length > 0))
            {
              dirs.add(d.getAbsolutePath());
            }
          }
        }
        String export_dir_path = AppUtils.getDefaultPrefString(cox, "exportdir", file.getAbsolutePath());

        // The first prefix match in listing order wins.
        for (Object obj : dirs) {
          String dir = (String)obj;
          if (export_dir_path.startsWith(dir)) {
            ret = dir;
            break;
          }
        }
        if (ret.contentEquals("")) {
          if (export_dir_path.contains("/Android/data/com.valvorio.easybackup/files"))
          {
            String[] pathArray = export_dir_path.split("/Android/data/com.valvorio.easybackup/files");

            ret = pathArray[0];
          }

          if (ret.contentEquals("")) {
            try {
              String[] dfBlocks = { "", "", "" };
              ArrayList storageEntries = AppBackupInfo.runCommandForOutput(dfBlocks);

              if (storageEntries != null) {
                Iterator i = storageEntries.iterator();
                while (i.hasNext()) {
                  Object obj1 = i.next();
                  String evtStoreStr = (String)obj1;
                  String[] blocks = evtStoreStr.split("");
                  String path = blocks[0];
                  if (export_dir_path.startsWith(path)) {
                    ret = path;
                    break;
                  }
                }
              }
            }
            catch (Exception e1)
            {
            }
          }
        }

      }

    }

    return ret;
  }

  /**
   * Writes the map with Java serialization into the private store directory under filename,
   * replacing any earlier file. On failure the file is deleted, so a later loadStringMap returns
   * null instead of reading a half-written stream.
   */
  public static void saveStringMap(HashMap<String, String> inputMap, Context context, String filename)
  {
    try
    {
      ObjectOutputStream logFile = new ObjectOutputStream(new FileOutputStream(new File(context.getDir("store", Context.MODE_PRIVATE), filename)));

      logFile.writeObject(inputMap);
      logFile.close();
    } catch (Exception e) {
      try {
        new File(context.getDir("store", Context.MODE_PRIVATE), filename).delete();
      } catch (Exception e1) {
      }
    }
  }

  /**
   * Returns the map stored by saveStringMap, or null when the file is missing, unreadable or holds
   * another class. The cast is unchecked, so a value of another type fails only when an element is
   * used.
   */
  public static HashMap<String, String> loadStringMap(Context context, String filename) { HashMap inputMap = null;
    try {
      ObjectInputStream fil = new ObjectInputStream(new FileInputStream(new File(context.getDir("store", Context.MODE_PRIVATE).toString() + File.separator + filename)));

      inputMap = (HashMap)fil.readObject();
      fil.close();
    } catch (Exception e) {
    }
    return inputMap;
  }

  /**
   * List counterpart of saveStringMap. buildBackupArchive reads backup_choices and
   * folders_to_backup through loadStringList, showRestoreDirectoryDialog writes restore_choices,
   * and the cache cleaners delete several of these files.
   */
  public static void saveStringList(ArrayList<String> inputList, Context context, String filename)
  {
    try
    {
      ObjectOutputStream logFile = new ObjectOutputStream(new FileOutputStream(new File(context.getDir("store", Context.MODE_PRIVATE), filename)));

      logFile.writeObject(inputList);
      logFile.close();
    } catch (Exception e) {
      try {
        new File(context.getDir("store", Context.MODE_PRIVATE), filename).delete();
      } catch (Exception e1) {
      }
    }
  }

  /**
   * Returns null rather than an empty list when the file is missing, so callers must check before
   * use. buildBackupArchive relies on the resulting exception being caught.
   */
  public static ArrayList<String> loadStringList(Context context, String filename) { ArrayList inputList = null;
    try {
      ObjectInputStream fil = new ObjectInputStream(new FileInputStream(new File(context.getDir("store", Context.MODE_PRIVATE).toString() + File.separator + filename)));

      inputList = (ArrayList)fil.readObject();
      fil.close();
    } catch (Exception e) {
    }
    return inputList;
  }

  /**
   * Same format and failure rule as saveStringMap, for Boolean values.
   */
  protected static void saveBooleanMap(HashMap<String, Boolean> inputMap, Context context, String filename)
  {
    try
    {
      ObjectOutputStream logFile = new ObjectOutputStream(new FileOutputStream(new File(context.getDir("store", Context.MODE_PRIVATE), filename)));

      logFile.writeObject(inputMap);
      logFile.close();
    } catch (Exception e) {
      try {
        new File(context.getDir("store", Context.MODE_PRIVATE), filename).delete();
      } catch (Exception e1) {
      }
    }
  }

  /**
   * Null when the file is missing or unreadable, as with loadStringMap.
   */
  protected static HashMap<String, Boolean> loadBooleanMap(Context context, String filename) { HashMap inputMap = null;
    try {
      ObjectInputStream fil = new ObjectInputStream(new FileInputStream(new File(context.getDir("store", Context.MODE_PRIVATE).toString() + File.separator + filename)));

      inputMap = (HashMap)fil.readObject();
      fil.close();
    } catch (Exception e) {
    }
    return inputMap;
  }

  /**
   * Returns true when path ends up as a directory, creating it with mkdirs if needed. If that
   * fails on API 19+, it tries SdCardWriter.createFolder and checks again. Without mounted
   * external storage it returns false for any path, even an internal one.
   */
  public static boolean ensureDirectoryWritable(Activity context, String path) {
    boolean result = false;
    if (AppUtils.isExternalStorageMounted()) {
      File file = null;
      try {
        file = new File(path);
        if ((file != null) && (!file.isDirectory()))
          file.mkdirs();
      }
      catch (Exception e)
      {
      }
      if ((file == null) || (file.isDirectory()))
      {
        result = true;
      }
      else if (Build.VERSION.SDK_INT >= 19) {
        // plain mkdirs failed, try again through the SD card writer
        try {
          SdCardWriter writer = new SdCardWriter(context, file);

          writer.createFolder();
        } catch (Exception e1) {
        }
        if (file.isDirectory())
        {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * On API 19+ the folder sits beside the app's external files dir, inside its package folder
   * under Android/data. Older versions use Backups at the external root. Returns an empty string
   * when storage is not mounted or the files dir is null.
   */
  public static String getBackupDirectory(Context context) {
    String backupDir = "";
    try {
      if (AppUtils.isExternalStorageMounted()) {
        if (Build.VERSION.SDK_INT >= 19)
        {
          String dataBackupDir = context.getExternalFilesDir(null).getParent();
          backupDir = dataBackupDir + "/Backups";
        } else {
          backupDir = Environment.getExternalStorageDirectory().toString() + "/Backups";
        }
      }
    }
    catch (Exception e) {
    }
    return backupDir;
  }

  /**
   * Loads the font from assets once into AppState.typeface; every later call of all the applyFont
   * helpers reuses it. A missing asset throws, the error is swallowed, and the view keeps its
   * font.
   */
  public static void applyFontToTextView(TextView text, Context context) {
    try {
      if (AppState.typeface == null) {
        AppState.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
      }
      text.setTypeface(AppState.typeface);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Style 1 asks for bold. With a font file that has only a regular face, TextView draws a
   * synthetic bold.
   */
  public static void applyBoldFontToTextView(TextView text, Context context)
  {
    try
    {
      if (AppState.typeface == null) {
        AppState.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
      }
      text.setTypeface(AppState.typeface, 1);
    }
    catch (Exception e)
    {
    }
  }

  public static void applyFontToEditText(EditText text, Context context)
  {
    try
    {
      if (AppState.typeface == null) {
        AppState.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
      }
      text.setTypeface(AppState.typeface);
    }
    catch (Exception e)
    {
    }
  }

  public static void applyFontToButton(Button butt, Context context)
  {
    try
    {
      if (AppState.typeface == null) {
        AppState.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
      }
      butt.setTypeface(AppState.typeface);
    }
    catch (Exception e)
    {
    }
  }

  public static void applyFontToCheckBox(CheckBox check, Context context)
  {
    try
    {
      if (AppState.typeface == null) {
        AppState.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2_Regular.ttf");
      }
      check.setTypeface(AppState.typeface);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Turns the info lines of a backup run into an HTML summary inside small tags. Each line is
   * checked against every prefix: a TOTAL_ prefix is replaced by the localized total label, a
   * _BACKUP_NOT_SUPPORETD prefix is dropped to leave the reason text, and SKIPPED_CONTACTS adds a
   * skipped-duplicates line. The prefixes, spelling included, must match the info lines exactly.
   * Example: TOTAL_SMS:12 followed by TOTAL_CALS:5 gives an SMS section, then a separator because
   * categories is 1, then a call log section.
   */
  public static String buildInfoSummary(ArrayList<String> info, Activity cox) {
    int categories = 0;

    String summary = "<small>";
    for (String str : info) {
      if (str.contains("TOTAL_SMS:")) {
        summary = summary + "" + cox.getString(R.string.sms) + "";
        summary = summary + str.replace("TOTAL_SMS:", cox.getString(R.string.total) + "   ") + "";
      }
      if (str.contains("SMS_BACKUP_NOT_SUPPORETD:"))
      {
        summary = summary + "" + cox.getString(R.string.sms) + "";
        summary = summary + str.replace("SMS_BACKUP_NOT_SUPPORETD:", "") + "";
      }
      if (str.contains("TOTAL_MMS:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.mms) + "";
        summary = summary + str.replace("TOTAL_MMS:", cox.getString(R.string.total) + "   ") + "";
      }
      if (str.contains("MMS_BACKUP_NOT_SUPPORETD:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.mms) + "";
        summary = summary + str.replace("MMS_BACKUP_NOT_SUPPORETD:", "") + "";
      }
      if (str.contains("TOTAL_CALS:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.callog) + "";
        summary = summary + str.replace("TOTAL_CALS:", cox.getString(R.string.total) + "   ") + "";
      }
      if (str.contains("CALLOG_BACKUP_NOT_SUPPORETD:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.callog) + "";
        summary = summary + str.replace("CALLOG_BACKUP_NOT_SUPPORETD:", "") + "";
      }
      if (str.contains("TOTAL_EVENTS:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.calendar_events) + "";
        summary = summary + str.replace("TOTAL_EVENTS:", cox.getString(R.string.total) + "   ") + "";
      }
      if (str.contains("CALENDAR_BACKUP_NOT_SUPPORETD:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.calendar_events) + "";
        summary = summary + str.replace("CALENDAR_BACKUP_NOT_SUPPORETD:", "") + "";
      }
      if (str.contains("TOTAL_BOOKMARKS:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.bookmarks) + "";
        summary = summary + str.replace("TOTAL_BOOKMARKS:", cox.getString(R.string.total) + "   ") + "";
      }
      if (str.contains("BOOKMARKS_BACKUP_NOT_SUPPORETD:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.bookmarks) + "";
        summary = summary + str.replace("BOOKMARKS_BACKUP_NOT_SUPPORETD:", "") + "";
      }
      // TOTAL_BOOKMARKS_CHROME: does not contain TOTAL_BOOKMARKS: with its colon, so a line
      // matches only one of the two bookmark prefixes.
      if (str.contains("TOTAL_BOOKMARKS_CHROME:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.bookmarks) + " Chrome</b><br>";
        summary = summary + str.replace("TOTAL_BOOKMARKS_CHROME:", cox.getString(R.string.total) + "   ") + "";
      }
      if (str.contains("BOOKMARKS_CHROME_BACKUP_NOT_SUPPORETD:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.bookmarks) + " Chrome</b><br>";
        summary = summary + str.replace("BOOKMARKS_CHROME_BACKUP_NOT_SUPPORETD:", "") + "";
      }
      if (str.contains("TOTAL_WORDS:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.dictionary) + "";
        summary = summary + str.replace("TOTAL_WORDS:", cox.getString(R.string.total) + "   ") + "";
      }
      if (str.contains("DICTIONARY_BACKUP_NOT_SUPPORETD:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.dictionary) + "";
        summary = summary + str.replace("DICTIONARY_BACKUP_NOT_SUPPORETD:", "") + "";
      }
      if (str.contains("TOTAL_CONTACTS:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.contact) + "";
        summary = summary + str.replace("TOTAL_CONTACTS:", cox.getString(R.string.total) + "   ") + "";
      }
      // Splits at the first colon only, so the count keeps any later colons. Example:
      // SKIPPED_CONTACTS:3 passes 3 to the format string. This line does not count as a category.
      if (str.contains("SKIPPED_CONTACTS:")) {
        String[] vals = str.split(":", 2);

        summary = summary + cox.getString(R.string.skipped_duplicates, new Object[] { vals[1] }) + "";
      }

      if (str.contains("CONTACTS_BACKUP_NOT_SUPPORETD:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.contact) + "";
        summary = summary + str.replace("CONTACTS_BACKUP_NOT_SUPPORETD:", "") + "";
      }
      if (str.contains("TOTAL_FOLDERS:")) {
        if (categories > 0) {
          summary = summary + "";
        }
        summary = summary + "" + cox.getString(R.string.folders) + "";
        summary = summary + str.replace("TOTAL_FOLDERS:", cox.getString(R.string.total) + "   ") + "";
      }
      // The counter rises after the line is written, so a separator goes before every category
      // except the first.
      if ((str.contains("TOTAL_")) || (str.contains("_BACKUP_NOT_SUPPORETD")))
      {
        categories++;
      }
    }
    summary = summary + "</small>";

    return summary;
  }

  /**
   * The backup_infos preference holds either epoch milliseconds or plain text. Milliseconds are
   * formatted with the list_date_preference pattern; text that does not parse as a long is
   * returned unchanged. A missing preference gives an empty string.
   */
  public static String getBackupDateText(Context context) {
    String dateText = "";
    try
    {
      String backup_info = AppUtils.getDefaultPrefString(context, "backup_infos", null);
      if (backup_info != null)
      {
        try {
          String date_format = AppUtils.getDefaultPrefString(context, "list_date_preference", "yyyy-MM-dd kk:mm:ss");
          long time_since = Long.parseLong(backup_info);
          dateText = (String)DateFormat.format(date_format, time_since);
        }
        catch (NumberFormatException e) {
          return backup_info; }
      }
      else {
        dateText = "";
      }
    }
    catch (Exception e) {
    }
    return dateText;
  }

  /**
   * A package counts as installed when the package manager returns info for the name. Any
   * exception, including NameNotFoundException, gives false.
   */
  public static boolean isPackageInstalled(String packagename, Context context)
  {
    boolean installed = false;
    try {
      context.getPackageManager().getPackageInfo(packagename, 1);
      installed = true;
    }
    catch (Exception e)
    {
    }
    return installed;
  }

  /**
   * Float.valueOf also accepts forms such as 1e3 and a trailing f or d. A null string throws
   * NullPointerException, which is not caught here.
   */
  protected static float parseFloatOrDefault(String str, float defVal)
  {
    float result = defVal;
    try {
      result = Float.valueOf(str).floatValue();
    }
    catch (NumberFormatException e) {
    }
    return result;
  }

  /**
   * Reads the credentials preference file first. It falls back to the default preferences only
   * when that read returned the very def object, which getString does for a missing key. This lets
   * values moved by handleRatePrompts be read while older installs still work. A stored value
   * equal to def but held in a different object does not trigger the fallback.
   */
  public static String getCredential(Context context, String name, String def) {
    String val = getPrefStringOrDefault(context, "credentials", name, def);
    if (val == def)
    {
      val = getDefaultPrefString(context, name, def);
    }
    return val;
  }

  /**
   * Adds helpLt over the main screen, filling it and aligned to the top, then starts the fade-in
   * chain with the first image after 200 ms. If the overlay already has a parent, addView throws
   * and nothing is shown.
   */
  public static void showHelpLayout(Activity cox, RelativeLayout helpLt)
  {
    try
    {
      RelativeLayout mainScreen = (RelativeLayout)cox.findViewById(R.id.mainscreen);

      RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(-1, -1);
      rp.addRule(10);

      mainScreen.addView(helpLt, rp);

      Animation fadeIn = AnimationUtils.loadAnimation(cox, R.anim.fade_in);

      animateHelpViews(R.id.himageView1, helpLt, fadeIn, 200L); } catch (Exception e) {
    }
  }

  /**
   * Each step shows one view, starts the shared fade-in and schedules the next step. Image1
   * appears at 200 ms and text1 500 ms later; image2 follows 3500 ms after that; text2, image3 and
   * text3 follow with the same gaps, so the last text appears at 8700 ms. Setting
   * AppState.helpHidden stops the chain at the next step. The Handler binds to the calling
   * thread's looper, so the first call must come from the UI thread.
   */
  private static void animateHelpViews(final int resId, final RelativeLayout helpLt, final Animation fadeIn, final long offset)
  {
    Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
      public void run() {
        try {
          if (!AppState.helpHidden) {
            ImageView imView;
            TextView tv;
            if (resId == R.id.himageView1) {
              imView = (ImageView)helpLt.findViewById(R.id.himageView1);
              imView.setVisibility(0);
              imView.startAnimation(fadeIn);

              AppUtils.animateHelpViews(R.id.hbackupText, helpLt, fadeIn, 500L);
            }
            if (resId == R.id.hbackupText) {
              tv = (TextView)helpLt.findViewById(R.id.hbackupText);
              tv.setVisibility(0);
              tv.startAnimation(fadeIn);

              AppUtils.animateHelpViews(R.id.himageView2, helpLt, fadeIn, 3500L);
            }

            if (resId == R.id.himageView2) {
              imView = (ImageView)helpLt.findViewById(R.id.himageView2);
              imView.setVisibility(0);
              imView.startAnimation(fadeIn);

              AppUtils.animateHelpViews(R.id.hbackupText2, helpLt, fadeIn, 500L);
            }
            if (resId == R.id.hbackupText2) {
              tv = (TextView)helpLt.findViewById(R.id.hbackupText2);
              tv.setVisibility(0);
              tv.startAnimation(fadeIn);

              AppUtils.animateHelpViews(R.id.himageView3, helpLt, fadeIn, 3500L);
            }

            if (resId == R.id.himageView3) {
              imView = (ImageView)helpLt.findViewById(R.id.himageView3);
              imView.setVisibility(0);
              imView.startAnimation(fadeIn);

              AppUtils.animateHelpViews(R.id.hbackupText3, helpLt, fadeIn, 500L);
            }
            if (resId == R.id.hbackupText3) {
              tv = (TextView)helpLt.findViewById(R.id.hbackupText3);
              tv.setVisibility(0);
              tv.startAnimation(fadeIn);
            }
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    , offset);
  }

  /**
   * Same overlay and animation chain as showHelpLayout, added to the apps-backup screen's root
   * instead.
   */
  public static void showHelpLayoutAppsBackup(Activity cox, RelativeLayout helpLt)
  {
    try
    {
      RelativeLayout mainScreen = (RelativeLayout)cox.findViewById(R.id.apps_backup_root_view);

      RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(-1, -1);
      rp.addRule(10);

      mainScreen.addView(helpLt, rp);

      Animation fadeIn = AnimationUtils.loadAnimation(cox, R.anim.fade_in);

      animateHelpViews(R.id.himageView1, helpLt, fadeIn, 200L); } catch (Exception e) {
    }
  }

  /**
   * Builds the help text as HTML from localized strings and shows it in the custom dialog with the
   * launcher icon; both buttons only close it.
   */
  protected static void showHelpDialog(final Activity cox) {
    String msg = "<font color='#545454'><h1><b>" + cox.getString(R.string.help_1) + "</b></h1></font>" + "<br>" + "<font color='#545454'><u><b>" + cox.getString(R.string.backup) + ":</b></u></font>" + "<font color='#6B6B6B'> " + cox.getString(R.string.help_2) + "</font>" + "<br><br>" + "<font color='#545454'><u><b>" + cox.getString(R.string.apps_backup) + ":</b></u></font>" + "<font color='#6B6B6B'> " + cox.getString(R.string.help_3) + "</font>" + "<br><br>" + "<font color='#545454'><u><b>" + cox.getString(R.string.restore) + ":</b></u></font>" + "<font color='#6B6B6B'> " + cox.getString(R.string.help_4) + "</font>" + "<br><br>" + "<font color='#545454'><u><b>" + cox.getString(R.string.view) + ":</b></u></font>" + "<font color='#6B6B6B'> " + cox.getString(R.string.help_5) + "</font>" + "<br><br>" + "<font color='#545454'><u><b>" + cox.getString(R.string.delete) + ":</b></u></font>" + "<font color='#6B6B6B'> " + cox.getString(R.string.help_6) + "</font>" + "<br><br>" + "<font color='#545454'><b>" + cox.getString(R.string.important) + ":</b></u></font>" + "<font color='#6B6B6B'> " + cox.getString(R.string.help_7) + ""; AppUtils.showCustomDialog(cox, msg, cox.getString(R.string.help), R.drawable.ic_launcher, cox.getString(R.string.ok), cox.getString(R.string.cancel), true);
  }

  /**
   * Tests whether a path can be written by creating its parent if needed, opening the path for
   * writing and deleting it again, so an existing file at path is replaced and then removed.
   * Returns false only in two cases: the parent could not be made on API 19+, or a failure's stack
   * trace mentions Permission denied. Any other failure returns true. Callers pass a throwaway
   * name such as a folder plus /tmpFile.
   */
  public static boolean canWriteFile(Context context, String path)
  {
    boolean result = false;
    try
    {
      File file = new File(path);

      boolean isParentMade = true;
      if (file != null) {
        isParentMade = file.getParentFile().exists();

        if (!isParentMade)
          isParentMade = file.getParentFile().mkdirs();
      }
      if ((!isParentMade) && (Build.VERSION.SDK_INT >= 19))
      {
        return result;
      }
      FileOutputStream dest = new FileOutputStream(file);

      if (dest != null) {
        dest.close();
      }
      if (file != null)
        file.delete();
    }
    catch (Exception e)
    {
      // The trace text is searched because the platform reports denied access only in the
      // exception message.
      try {
        StringWriter exception = new StringWriter();
        e.printStackTrace(new PrintWriter(exception));

        if (exception.toString().contains("Permission denied")) {
          return result;
        }
      }
      catch (Exception e1)
      {
      }

      return true;
    }
    return true;
  }

  /**
   * Removes this app's package files segment from path and tries to create tmpFile there through
   * MediaStoreFiles. Returns false only when no stream is returned; success and any exception both
   * give true. Example: /storage/X/Android/data/com.valvorio.easybackup/files becomes
   * /storage/X/Android/data before tmpFile is appended.
   */
  public static boolean canWriteViaResolver(Context context, String path)
  {
    try {
      MediaStoreFiles mediaStoreFiles = new MediaStoreFiles(context.getContentResolver());

      path = path.replaceFirst("/com.valvorio.easybackup/files", "");

      OutputStream outstr = mediaStoreFiles.createOutputStream(new File(path + "/tmpFile"));

      if (outstr == null) {
        return false;
      }
      outstr.close();

      return true;
    }
    catch (Exception e) {
    }
    return true;
  }

  /**
   * Opens on a long press of the main screen button. The entered text is compared,
   * case-sensitively, with a fixed set of codes. On a match it writes false to the default
   * preference key that the alert handlers read with default true, and asks for a restart. Any
   * other text just closes the dialog.
   */
  private static void showPromoCodeDialog(final Activity cox)
  {
    try {
      Dialog dialog = new Dialog(cox);
      try { dialog.requestWindowFeature(1); } catch (Exception e1) {
      }dialog.setContentView(R.layout.password_dialog);

      dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

      TextView text2 = (TextView)dialog.findViewById(R.id.title_text);
      text2.setText("Enter Promotion Code");

      final EditText text = (EditText)dialog.findViewById(R.id.editText1);
      text.setInputType(1);
      text.setHint("Promo Code");

      CheckBox check = (CheckBox)dialog.findViewById(R.id.checkBox1);
      check.setVisibility(8);

      Button but1 = (Button)dialog.findViewById(R.id.button1);
      but1.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          try {
            String pass = text.getText().toString();
            if ((pass.contentEquals("examplesoft")) || (pass.contentEquals("Examplesoft")) || (pass.contentEquals("ExampleSoft")) || (pass.contentEquals("EXAMPLESOFT")) || (pass.contentEquals("disableads")) || (pass.contentEquals("Disableads")) || (pass.contentEquals("Disable ads")) || (pass.contentEquals("Disable Ads")))
            {
              AppUtils.putDefaultPrefBoolean(cox, "", false);

              AppUtils.showAlertDialog(cox, "Ads are disabled. Restart the app.", cox.getString(R.string.app_name), 1, R.string.ok, 0, false, false);
            }
          }
          catch (Exception e)
          {
          }

          dialog.dismiss();
        }

      });
      Button but2 = (Button)dialog.findViewById(R.id.button2);
      but2.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
        }

      });
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          boolean handled = false;
          if ((keyCode == 4) && (event.getAction() == 1) && (!event.isCanceled()))
          {
            dialog.cancel();
            handled = true;
          }
          return handled;
        }
      });
      AppUtils.applyFontToButton((Button)dialog.findViewById(R.id.button1), cox);
      AppUtils.applyFontToButton((Button)dialog.findViewById(R.id.button2), cox);
      AppUtils.applyFontToTextView((TextView)dialog.findViewById(R.id.title_text), cox);
      AppUtils.applyFontToEditText((EditText)dialog.findViewById(R.id.editText1), cox);

      dialog.getWindow().setSoftInputMode(5);

      dialog.show();
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * On API 19+ uses a hidden folder in the app's external files dir; older versions use a hidden
   * folder at the external root. The folder is created when missing. Without external storage it
   * returns the internal files dir, and on an exception it returns null. clearAppCache empties
   * this folder, and getContactBackupPath looks here first.
   */
  public static String getLocalDataDir(Context context) {
    String localDataDir = null;
    try {
      if (AppUtils.isExternalStorageMounted()) {
        if (Build.VERSION.SDK_INT >= 19)
        {
          localDataDir = context.getExternalFilesDir(null) + "/" + ".valvorio.easybackup";
        }
        else
        {
          localDataDir = Environment.getExternalStorageDirectory().toString() + "/" + ".valvorio.easybakup";
        }

        File file = new File(localDataDir);
        if ((file != null) && (!file.exists()))
          file.mkdirs();
      }
      else
      {
        String dirs = context.getFilesDir().getPath();
        localDataDir = dirs;
      }
    }
    catch (Exception e) {
    }
    return localDataDir;
  }

  /**
   * Same copy as copyFile, with File arguments. Returns true only after the whole stream is
   * written and both sides are closed.
   */
  public static boolean copyFileStreams(File sourceLocation, File targetLocation) {
    boolean ok = false;
    try {
      InputStream in = new FileInputStream(sourceLocation);

      OutputStream out = new FileOutputStream(targetLocation);

      byte[] buf = new byte[4096];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
      ok = true;
    }
    catch (Exception e) {
    }
    return ok;
  }

  /**
   * Explains the need for a folder grant. On API 21+, OK starts the system document-tree picker
   * with request code 42, and the picked tree comes back to cox's onActivityResult; below 21 the
   * button only closes. getDocumentFileFor finds only folders under grants that were persisted.
   */
  public static void showLollipopDialog(final Activity cox) {
    Dialog dialog = new Dialog(cox);
    try { dialog.requestWindowFeature(1); } catch (Exception e1) {
    }try {
      dialog.setContentView(R.layout.custom_dialog_16);
      dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

      ImageView ImageView = (ImageView)dialog.findViewById(R.id.app_icon);
      ImageView.setBackgroundResource(R.drawable.ic_launcher);

      TextView text2 = (TextView)dialog.findViewById(R.id.title_text);
      text2.setText(R.string.app_name);

      TextView textDialog = (TextView)dialog.findViewById(R.id.dMessage);
      textDialog.setText(R.string.lollipop_info);

      Button but1 = (Button)dialog.findViewById(R.id.button1);
      but1.setText(R.string.ok);

      but1.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          try {
            if (Build.VERSION.SDK_INT >= 21) {
              Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");

              cox.startActivityForResult(intent, 42);
            }
          }
          catch (Exception e) {
            Toast.makeText(cox, cox.getString(R.string.failed), Toast.LENGTH_LONG).show();
          }

          dialog.dismiss();
        }

      });
      Button but2 = (Button)dialog.findViewById(R.id.button2);
      but2.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
        }

      });
      AppUtils.applyFontToButton((Button)dialog.findViewById(R.id.button1), cox);
      AppUtils.applyFontToButton((Button)dialog.findViewById(R.id.button2), cox);
      AppUtils.applyFontToTextView((TextView)dialog.findViewById(R.id.app_name), cox);
      AppUtils.applyFontToTextView((TextView)dialog.findViewById(R.id.dMessage), cox);

      dialog.show();
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * Lists each persisted URI grant as a path: the URI is URL-decoded and the part after the last
   * colon kept. Example: a tree URI ending in primary%3ADCIM decodes to primary:DCIM and is shown
   * as /DCIM. With no grants the dialog shows No path.
   */
  public static void showWritePermissions(Activity cox)
  {
    try
    {
      List<UriPermission> uris = cox.getContentResolver().getPersistedUriPermissions();

      String perms = "";
      if (uris.size() > 0) {
        for (UriPermission uri : uris) {
          String path = URLDecoder.decode(uri.getUri().toString(), "UTF-8");

          path = path.substring(path.lastIndexOf(':') + 1, path.length());

          perms = perms + "/" + path + "\n";
        }
      }
      if (perms.contentEquals("")) {
        perms = "No path";
      }

      String message = perms;

      message = cox.getString(R.string.write_permission) + ":\n\n" + message;

      AppUtils.showMessageDialog(cox, message, false);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * When finish is true, OK finishes cox before closing; the back key only cancels. The message
   * view exists only after show, so its size and font are applied afterwards.
   */
  public static void showMessageDialog(final Activity cox, String message, final boolean finish)
  {
    try {
      AlertDialog.Builder alert = new AlertDialog.Builder(cox);

      alert.setIcon(R.drawable.ic_launcher);
      alert.setTitle(R.string.app_name);
      alert.setMessage(message);
      alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          if (finish) {
            cox.finish();
          }
          dialog.dismiss();
        }
      });
      AlertDialog alertDialog = alert.create();

      alertDialog.show();
      TextView tv = (TextView)alertDialog.findViewById(android.R.id.message);

      tv.setTextSize(16.0F);
      AppUtils.applyFontToTextView(tv, cox);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Copies a local file into a Storage Access Framework folder. The parent of targetPath is
   * resolved with getDocumentFileFor, and a new document is created with a generic MIME type,
   * named after the source file rather than the target. Returns true only when the copy finishes
   * without exception. If no grant covers the folder, the lookup returns null and the copy gives
   * false.
   */
  public static boolean copyFileToSaf(File sourceLocation, String targetPath, Context context) {
    boolean ok = false;

    DocumentFile documentFile = null;
    try
    {
      InputStream in = new FileInputStream(sourceLocation);

      File path = new File(targetPath);

      documentFile = getDocumentFileFor(path.getParent(), context).createFile("*/*", sourceLocation.getName());

      OutputStream out = context.getContentResolver().openOutputStream(documentFile.getUri());

      byte[] buf = new byte[4096];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
    }
    catch (Exception e)
    {
      return ok;
    }

    if (documentFile != null) {
      ok = true;
    }
    return ok;
  }

  /**
   * Maps a file-system folder to a DocumentFile under one of the persisted tree grants. The path
   * is made volume-relative by removing a root from getSdCardRoots. Each grant is reduced to a
   * volume-relative folder, as in showWritePermissions, and compared by prefix. Returns null when
   * there are no grants or none fits; the first matching grant in list order wins.
   */
  public static DocumentFile getDocumentFileFor(String path, Context context)
  {
    String path_folder = "/";
    OutputStreamWriter osw = null;
    // Every call also creates a hidden folder at the external root when it is missing.
    File global_dir = new File(Environment.getExternalStorageDirectory() + "/._easybackup");
    if (!global_dir.exists()) {
      global_dir.mkdir();
    }
    try
    {
      ArrayList<String> sdpaths = getSdCardRoots(context);
      for (String mPath : sdpaths) {
        if (path.startsWith(mPath)) {
          path = path.replaceFirst(mPath, "");
        }
      }
      path_folder = path;

      if (path_folder.contentEquals("")) {
        path_folder = "/";
      }

      List<UriPermission> perms = context.getContentResolver().getPersistedUriPermissions();

      if (perms.size() > 0) {
        for (UriPermission uri : perms) {
          String decoded_uri = URLDecoder.decode(uri.getUri().toString(), "UTF-8");

          decoded_uri = decoded_uri.substring(decoded_uri.lastIndexOf(':') + 1, decoded_uri.length());

          decoded_uri = "/" + decoded_uri;

          DocumentFile checkDoc_new = null;
          // Walks the path segments, extending path_1_new until it equals the granted folder, then
          // descends with findFile for each further segment. Example: with grant /Backups and path
          // /Backups/Easy the segments are empty, Backups and Easy; after Backups the built path
          // is /Backups, so Easy is looked up inside the tree. A missing segment makes findFile
          // return null, and the next segment is then looked up from the tree root again.
          if (path_folder.startsWith(decoded_uri))
          {
            String[] pathArray_new = path_folder.split("/");
            String path_1_new = "/";
            for (String folder_1 : pathArray_new)
            {
              try
              {
                osw.write("folder=" + folder_1 + "\n");
                osw.flush();
              }
              catch (Exception e2) {
              }
              if (path_1_new.contentEquals(decoded_uri)) {
                if (checkDoc_new == null)
                  checkDoc_new = DocumentFile.fromTreeUri(context, uri.getUri()).findFile(folder_1);
                else
                  checkDoc_new = checkDoc_new.findFile(folder_1);
              }
              else if (!folder_1.contentEquals("")) {
                path_1_new = path_1_new + "/" + folder_1;

                if (path_1_new.startsWith("//")) {
                  path_1_new = path_1_new.substring(1, path_1_new.length());
                }
              }
            }

            // If nothing was found but the grant matched, and the folder is a direct child of the
            // granted folder, that child is created. The tree root, not the new child, is what
            // gets returned.
            if ((checkDoc_new == null) && (path_1_new.contentEquals(decoded_uri))) {
              checkDoc_new = DocumentFile.fromTreeUri(context, uri.getUri());

              String new_folder_path = path_1_new + "/" + new File(path_folder).getName();

              if (new_folder_path.contentEquals(path_folder)) {
                checkDoc_new.createDirectory(new File(path_folder).getName());
              }
            }
          }
          // A grant on a volume root matches a request for that root directly and returns the tree
          // root.
          if ((path_folder.contentEquals("/")) && 
            (decoded_uri.contentEquals("/"))) {
            return DocumentFile.fromTreeUri(context, uri.getUri());
          }

          if (checkDoc_new != null) {
            return checkDoc_new;
          }
        }

        return null;
      }
    } catch (Exception e3) {
    }
    return null;
  }

  /**
   * Same discovery and size-based de-duplication as getStorageRoots, but it takes a Context and
   * uses the sum helpers as fallbacks. On API 19+, the extra entries are cut back to volume roots
   * by removing this app's Android/data files suffix, so getDocumentFileFor can strip whole volume
   * prefixes.
   */
  public static ArrayList<String> getSdCardRoots(Context cox) {
    System.getenv();

    ArrayList<String> dirsd = new ArrayList<String>();

    try
    {
      if ("mounted".equals(Environment.getExternalStorageState())) {
        File file = Environment.getExternalStorageDirectory();
        dirsd.add(file.getAbsolutePath());

        String parentPath = file.getParent();
        if (parentPath != null) {
          File parent = new File(parentPath);
          File[] files = parent.listFiles();
          for (File d : files) {
            if ((d.isDirectory()) && (d.canWrite()) && (d.listFiles().length > 0) && (!d.getAbsolutePath().contentEquals(file.getAbsolutePath())))
            {
              dirsd.add(d.getAbsolutePath());
            }
          }
        }
      }
    } catch (Exception e1) {
      if (AppUtils.isExternalStorageMounted()) {
        dirsd.clear();
        dirsd.add(Environment.getExternalStorageDirectory().toString());
      }
    }
    finally {
      // drop roots that report the same sizes, they are the same storage
      try
      {
        ArrayList<String> total_sizes = new ArrayList<String>();
        ArrayList<String> root_array = new ArrayList<String>();

        for (String s : dirsd) {
          File check_path = new File(s);
          if (check_path != null) {
            long total_size = Math.abs(check_path.getTotalSpace());
            long free_size = Math.abs(check_path.getFreeSpace());

            if (total_size == 0L) {
              total_size = AppUtils.sumStorageSizeFor(cox, check_path.getPath());
            }

            if (free_size == 0L) {
              free_size = AppUtils.sumFreeStorageFor(cox, check_path.getPath());
            }

            long used_size = total_size - free_size;

            if (!total_sizes.contains("" + total_size + free_size + used_size)) {
              total_sizes.add("" + total_size + free_size + used_size);

              root_array.add(s);
            }
          }
        }
        dirsd = root_array;

        if ((Build.VERSION.SDK_INT >= 19) && (dirsd.size() == 1))
        {
          File[] files = cox.getExternalFilesDirs(null);
          if (files != null)
            for (File f : files)
              if (!f.getPath().contains((CharSequence)dirsd.get(0)))
                dirsd.add(f.getPath().replaceFirst("/Android/data/com.valvorio.easybackup/files", ""));
        }
      }
      catch (Exception e2) {
      }
    }
    return dirsd;
  }

  /**
   * Like getTotalStorageBytes, but it starts from 0, so an unmatched path gives 0. The sizes of
   * all matching lines are added together.
   */
  public static long sumStorageSizeFor(Context cox, String store_path) {
    long store_size = 0L;
    try {
      String[] dfBlocks = { "", "", "" };
      ArrayList storageEntries = AppBackupInfo.runCommandForOutput(dfBlocks);

      if (storageEntries != null) {
        Iterator i = storageEntries.iterator();
        while (i.hasNext()) {
          Object obj = i.next();
          String evtStoreStr = (String)obj;
          String[] blocks = evtStoreStr.split("");
          String path = blocks[0];
          if (store_path.contentEquals(path)) {
            String total = blocks[1];

            if (total.indexOf(75) > -1)
              store_size += (long)(Double.valueOf(total.substring(0, total.length() - 1)).doubleValue() * 1024.0D);
            else if (total.indexOf(77) > -1)
              store_size += (long)(Double.valueOf(total.substring(0, total.length() - 1)).doubleValue() * 1024.0D * 1024.0D);
            else if (total.indexOf(71) > -1)
              store_size += (long)(Double.valueOf(total.substring(0, total.length() - 1)).doubleValue() * 1024.0D * 1024.0D * 1024.0D);
            else
              store_size += Long.valueOf(total.substring(0, total.length() - 1)).longValue();
          }
        }
      }
    }
    catch (Exception e)
    {
    }
    return store_size;
  }

  /**
   * Returns the total from a fresh run of sumStorageSizeFor minus the parsed used field of the
   * matching line; 0 when nothing matches.
   */
  protected static long sumFreeStorageFor(Context cox, String store_path) {
    long store_size = 0L;
    try {
      long used = 0L;
      String[] dfBlocks = { "", "", "" };
      ArrayList storageEntries = AppBackupInfo.runCommandForOutput(dfBlocks);

      if (storageEntries != null) {
        Iterator i = storageEntries.iterator();
        while (i.hasNext()) {
          Object obj = i.next();
          String evtStoreStr = (String)obj;
          String[] blocks = evtStoreStr.split("");

          String path = blocks[0];
          if (store_path.contentEquals(path)) {
            String used_mem = blocks[2];

            if (used_mem.indexOf(75) > -1) {
              String sizeStr = used_mem.substring(0, used_mem.length() - 1);
              used += (long)(Double.valueOf(sizeStr).doubleValue() * 1024.0D);
            }
            else if (used_mem.indexOf(77) > -1) {
              String sizeStr = used_mem.substring(0, used_mem.length() - 1);
              used += (long)(Double.valueOf(sizeStr).doubleValue() * 1024.0D * 1024.0D);
            }
            else if (used_mem.indexOf(71) > -1) {
              String sizeStr = used_mem.substring(0, used_mem.length() - 1);
              used += (long)(Double.valueOf(sizeStr).doubleValue() * 1024.0D * 1024.0D * 1024.0D);
            }
            else {
              String sizeStr = used_mem.substring(0, used_mem.length() - 1);
              used += Long.valueOf(sizeStr).longValue();
            }

            store_size = sumStorageSizeFor(cox, store_path) - used;
          }
        }
      }
    }
    catch (Exception e)
    {
    }
    return store_size;
  }

  /**
   * nextInt(3) yields 0, 1 or 2: 1 slides out to the right, 2 uses the right-to-left translation,
   * and 0 falls to the fade-out default. Every choice is forced to 500 ms.
   */
  public static Animation createRandomAnimation(Activity cox)
  {
    Random generator = new Random();
    int n = generator.nextInt(3);

    Animation anim;

    switch (n) {
    case 1:
      anim = AnimationUtils.loadAnimation(cox, android.R.anim.slide_out_right);
      break;
    case 2:
      anim = AnimationUtils.loadAnimation(cox, R.anim.tr_from_right_to_left_300);
      break;
    default:
      anim = AnimationUtils.loadAnimation(cox, R.anim.fade_out);
    }

    anim.setDuration(500L);
    return anim;
  }

  /**
   * Sums file lengths recursively. A directory that cannot be listed throws, is caught, and
   * contributes only what that level had counted so far. A stack overflow in a very deep tree
   * resets only the failing level's total to 0.
   */
  public static long getDirectorySize(File dir)
  {
    long result = 0L;
    try
    {
      File[] fileList = dir.listFiles();
      for (File file : fileList)
      {
        if (file.isFile())
          result += file.length();
        else {
          result += getDirectorySize(file);
        }
      }
    }
    catch (StackOverflowError e) {
      result = 0L;
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Does nothing unless choices contains folders. A null folder falls back to the exportdir
   * preference, and then to getBackupDirectory.
   */
  public static void showFolderPicker(Activity cox, final ArrayList<String> choices, final String folder)
  {
    try {
      if ((choices != null) && (choices.contains("folders")))
      {
        String f = folder;
        if (f == null) {
          f = AppUtils.getDefaultPrefString(cox, "exportdir", AppUtils.getBackupDirectory(cox));
        }

        showRestoreDirectoryDialog(f, cox);
      } } catch (Exception e) {
    }
  }

  /**
   * Restore-target dialog with radio buttons for the first three storage roots, a path field, and
   * OK, Cancel and Browse buttons. OK checks the path with ensureRestoreDirectory and, when it is
   * writable, saves restore_choices and starts RestoreService. Browse asks FolderFileList for a
   * folder, whose result returns with request code 18.
   */
  private static void showRestoreDirectoryDialog(final String folder, final Activity cox) {
    String f = folder;
    if (f == null) {
      f = Environment.getExternalStorageDirectory().toString() + "/";
    }
    // A null folder or the bare external root becomes the external root with a trailing slash.
    if (f.contentEquals(Environment.getExternalStorageDirectory().toString())) {
      f = Environment.getExternalStorageDirectory().toString() + "/";
    }

    if (!AppUtils.isExternalStorageMounted()) {
      AppUtils.showToast(cox, cox.getString(R.string.no_external_storage), 80, 40, 0);
      return;
    }

    AlertDialog.Builder alert = new AlertDialog.Builder(cox);

    alert.setIcon(R.drawable.ic_launcher);
    alert.setTitle(cox.getString(R.string.restore_to_directory));

    LinearLayout lp = new LinearLayout(cox);
    lp.setOrientation(1);
    lp.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

    final EditText input = new EditText(cox);

    RadioGroup rgp = new RadioGroup(cox);
    rgp.setLayoutParams(new RadioGroup.LayoutParams(-1, -2));
    rgp.setOrientation(1);

    // Only indexes 0 to 2 get a button; further roots are ignored. A button starts checked when f
    // begins with its root, and clicking it sets the field to that root plus the localized backups
    // folder name.
    final ArrayList storageRoots = getStorageRoots(cox);
    for (int i = 0; i < storageRoots.size(); i++) {
      final int j = i;
      if (j == 0) {
        String device = cox.getString(R.string.default_storage);

        final RadioButton rad = new RadioButton(cox);
        rad.setText(device);

        rad.setLayoutParams(new RadioGroup.LayoutParams(-2, -2, 1.0F));

        rad.setTextColor(-1);
        rad.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v) {
            String newPath = (String)storageRoots.get(0) + "/" + cox.getString(R.string.backups);

            input.setText(newPath);
          }
        });
        rgp.addView(rad);
        if (f.startsWith((String)storageRoots.get(0))) {
          rad.setChecked(true);
        }
      }
      if (j == 1) {
        String device = cox.getString(R.string.external_storage) + " 1";

        final RadioButton rad = new RadioButton(cox);
        rad.setText(device);

        rad.setLayoutParams(new RadioGroup.LayoutParams(-2, -2, 1.0F));
        rad.setTextColor(-1);
        rad.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v) {
            String newPath = (String)storageRoots.get(1) + "/" + cox.getString(R.string.backups);

            input.setText(newPath);
          }
        });
        rgp.addView(rad);
        if (f.startsWith((String)storageRoots.get(1))) {
          rad.setChecked(true);
        }
      }
      if (j == 2) {
        String device = cox.getString(R.string.external_storage) + " 2";

        final RadioButton rad = new RadioButton(cox);
        rad.setText(device);

        rad.setLayoutParams(new RadioGroup.LayoutParams(-2, -2, 1.0F));
        rad.setTextColor(-1);
        rad.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v) {
            String newPath = (String)storageRoots.get(2) + "/" + cox.getString(R.string.backups);

            input.setText(newPath);
          }
        });
        rgp.addView(rad);
        if (f.startsWith((String)storageRoots.get(2))) {
          rad.setChecked(true);
        }

      }

    }

    // ensureDirectoryWritable may create f on disk before the dialog even shows. The field ends up
    // holding f either way.
    if (input != null) {
      boolean dirWritable = AppUtils.ensureDirectoryWritable(cox, f);
      if (dirWritable) {
        input.setText(f);
      }

      if (input.getText().toString().contentEquals(""))
        input.setText(f);
    }
    lp.addView(rgp);
    lp.addView(input);
    alert.setView(lp);
    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // The cached external total in StorageBackupMenu is reset to 0 before every attempt.
        StorageBackupMenu.externalTotalSpace = 0L;
        String path = input.getText().toString();

        boolean isWritable = false;
        try {
          if (!path.contentEquals("")) {
            // An empty path does nothing. A path that cannot be written is kept in
            // AppState.selectedName and a toast is shown. A writable one becomes
            // AppState.selectedPath, restore_choices is saved with the single entry folders, and
            // RestoreService starts.
            isWritable = AppUtils.ensureRestoreDirectory(path, cox);
            if (!isWritable) {
              AppState.selectedName = path;

              AppUtils.showToast(cox, cox.getString(R.string.cannot_write_to_folder), 17, 40, 1);
            }
            else {
              AppState.selectedPath = path;
              ArrayList<String> choices = new ArrayList<String>();
              choices.add("folders");

              AppUtils.saveStringList(choices, cox, "restore_choices");
              if (AppState.selectedPaths != null) {
                AppState.selectedPaths.clear();
                AppState.selectedPaths.add("folders");
              }
              Intent intent = new Intent(cox, RestoreService.class);
              cox.startService(intent);
            }
          }

        }
        catch (Exception e)
        {
          // On an unexpected error the dialog is shown again with a null folder, so it starts from
          // the external root.
          AppUtils.showRestoreDirectoryDialog(null, cox);
          AppUtils.showToast(cox, cox.getString(R.string.cannot_write_to_folder), 17, 40, 1);
        }
      }
    });
    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.dismiss();
        try
        {
          // Cancel shrinks the restore progress bar to 1 px at the top and clears the work files
          // in the background.
          RelativeLayout.LayoutParams paramsRes = new RelativeLayout.LayoutParams(-1, 1);

          paramsRes.addRule(10);
          RelativeLayout progressBar = (RelativeLayout)cox.findViewById(R.id.restore_progress);

          if (progressBar != null)
            progressBar.setLayoutParams(paramsRes);
        }
        catch (Exception e) {
        }
        AppUtils.clearCacheAsync(cox);
      }
    });
    alert.setNeutralButton(R.string.browse, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        Intent fileBrowserIntent = new Intent(cox, FolderFileList.class);
        fileBrowserIntent.putExtra("pickFolder", "true");
        fileBrowserIntent.putExtra("folder", input.getText().toString());

        cox.startActivityForResult(fileBrowserIntent, 18);

        cox.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
      }
    });
    AlertDialog alertDialog = alert.create();

    alertDialog.show();
    // The title view is looked up by resource name; when it is not found, the size change is
    // skipped.
    int titleId = cox.getResources().getIdentifier("alertTitle", "", "android");
    TextView tv = (TextView)alertDialog.findViewById(titleId);
    if (tv != null)
      tv.setTextSize(15.0F);
  }

  /**
   * Returns false only when a refusal is handled. On API 19 and 20, that is when any app external
   * files dir fails canWriteViaResolver. On API 21+, it is when no tree grant covers the folder,
   * after the grant dialog has been shown. Below 19, it is after a toast. A successful
   * canWriteFile probe, a newly created SAF folder, or any exception returns true.
   */
  @SuppressLint({"NewApi"})
  public static boolean ensureRestoreDirectory(String path, Activity cox) {
    boolean dirAvailable = false;
    try
    {
      dirAvailable = AppUtils.canWriteFile(cox, path + "/tmpFile");

      if (!dirAvailable) {
        if ((Build.VERSION.SDK_INT >= 19) && (Build.VERSION.SDK_INT < 21))
        {
          File[] files = cox.getExternalFilesDirs(null);
          if (files != null) {
            for (File file : files)
            {
              if (!AppUtils.canWriteViaResolver(cox, file.getPath())) {
                return dirAvailable;
              }
            }
          }
        }
        else if (Build.VERSION.SDK_INT >= 21)
        {
          // A missing target is created inside the grant that covers its parent. An existing
          // target only needs a grant that covers it.
          File file_dest = new File(path);
          if ((file_dest == null) || (!file_dest.exists())) {
            DocumentFile documentFile_1 = AppUtils.getDocumentFileFor(file_dest.getParent(), cox);

            if (documentFile_1 != null) {
              documentFile_1.createDirectory(file_dest.getName());
            } else {
              AppUtils.showLollipopDialog(cox);
              return dirAvailable;
            }
          } else {
            DocumentFile documentFile_1 = AppUtils.getDocumentFileFor(path, cox);

            if (documentFile_1 == null) {
              AppUtils.showLollipopDialog(cox);
              return dirAvailable;
            }
          }
        }
        else {
          try {
            Toast.makeText(cox, cox.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
            return dirAvailable;
          }
          catch (Exception e1)
          {
          }
        }
      }
    }
    catch (Exception e2) {
    }
    return true;
  }

  /**
   * Prefers a non-empty ContactBackup.vcf in the local data dir. Otherwise it returns the same
   * file name in internal storage, whether or not that file exists. Returns null on an exception.
   */
  public static String getContactBackupPath(Context context) {
    String contact_backup_filename = null;
    try {
      File contacts = new File(AppUtils.getLocalDataDir(context) + "/ContactBackup.vcf");
      if ((contacts == null) || (contacts.length() <= 0L))
      {
        contacts = context.getFileStreamPath("ContactBackup.vcf");

        contact_backup_filename = contacts.toString();
      }
      else {
        contact_backup_filename = contacts.getPath();
      }
    } catch (Exception e) {
    }
    return contact_backup_filename;
  }

  /**
   * Runs once, guarded by the debug44 flag, which is set first. It resets restore_service_running.
   * When mail is marked connected but no authentication type is stored, it removes every login and
   * OAuth preference.
   */
  private static void runFirstRunFixups(Activity cox) {
    try {
      boolean fix_run = AppUtils.getDefaultPrefBoolean(cox, "debug44", false);

      if (!fix_run) {
        AppUtils.putDefaultPrefBoolean(cox, "debug44", true);

        AppUtils.putDefaultPrefBoolean(cox, "restore_service_running", false);

        String auth = AppUtils.getDefaultPrefString(cox, "server_authentication", "");

        boolean gmail_connected = AppUtils.getDefaultPrefBoolean(cox, "gmail_connected", false);

        if ((auth.contentEquals("")) && (gmail_connected))
        {
          AppUtils.removeDefaultPrefs(cox, new String[] { "login_email", "login_password", "connected_plain", "gmail_connected", "server_authentication", "connected_xoauth2", "oauth2_user", "oauth2_token", "oauth2_refresh_token" });
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * True only for plain authentication against a server address that does not contain gmail.com.
   * Any other setting, or a failure, gives false.
   */
  protected static boolean isPlainAuth(Context context) {
    try {
      String auth = AppUtils.getDefaultPrefString(context, "server_authentication", "");

      String server = AppUtils.getDefaultPrefString(context, "server_address", "");

      if ((auth.contentEquals("plain")) && (!server.contains("gmail.com")))
      {
        return true;
      }
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * getMobileDataEnabled is looked up by reflection on the runtime ConnectivityManager class. When
   * the method is missing or cannot be called, false is returned.
   */
  public static boolean isMobileDataEnabled(Context context) {
    try {
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");

      Class clazz = Class.forName(cm.getClass().getName());
      Method method = clazz.getDeclaredMethod("getMobileDataEnabled");
      method.setAccessible(true);

      return (Boolean)method.invoke(cm);
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Network type 1 is Wi-Fi. A null info or an exception counts as not connected.
   */
  protected static boolean isWifiConnected(Context context)
  {
    try
    {
      ConnectivityManager connManager = (ConnectivityManager)context.getSystemService("connectivity");

      NetworkInfo mWifi = connManager.getNetworkInfo(1);

      if ((mWifi != null) && (mWifi.isConnected())) {
        return true;
      }
      return false;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Network type 0 is mobile data. A device without it returns null info, which throws and yields
   * false.
   */
  public static boolean isMobileConnected(Context context)
  {
    boolean connected = false;
    try
    {
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");

      NetworkInfo activeNetwork = cm.getNetworkInfo(0);

      boolean isMobileConn = activeNetwork.isConnected();
      connected = isMobileConn;
    } catch (Exception e) {
    }
    return connected;
  }

  /**
   * Writes the lines with ListFileWriter and returns path. An empty or null list writes nothing
   * but still returns path. On failure the file is deleted and null is returned.
   */
  public static String writeListToFile(Context context, ArrayList<String> infos, String path) {
    try
    {
      File get_path = new File(path);

      if ((infos != null) && (infos.size() > 0)) {
        ListFileWriter.write(infos, path, get_path.getParent());
      }
    }
    catch (Exception e) {
      try {
        new File(path).delete();
      }
      catch (Exception e1)
      {
      }
      return null;
    }
    return path;
  }

  /**
   * Reads lines with RandomAccessFile.readLine, which maps each byte to one char, so only
   * single-byte text reads back as written. Returns an empty list when the file cannot be opened.
   */
  protected static ArrayList<String> readLinesFromFile(String path)
  {
    ArrayList lines = new ArrayList();
    RandomAccessFile raf = null;
    try
    {
      raf = new RandomAccessFile(path, "");

      int totalLines = 0;
      String value = null;

      // reads at most a little over 500 lines
      while ((value = raf.readLine()) != null)
      {
        // Each line is added before the check, so the read stops after the 502nd line, when
        // totalLines is already 501.
        lines.add(value);
        if (totalLines > 500) {
          break;
        }
        totalLines++;
      }
    }
    catch (Exception e) {
    }
    finally
    {
      if (raf != null)
        try {
          raf.close();
        }
        catch (Exception e2) {
        }
    }
    return lines;
  }

  /**
   * Example: backup becomes Backup. Text that already starts with an upper-case letter is returned
   * as is; null or empty input gives an empty string.
   */
  public static String capitalizeFirst(String text)
  {
    try
    {
      if ((text != null) && (text.length() != 0)) {
        char first = text.charAt(0);
        if (Character.isUpperCase(first)) {
          return text;
        }
        return Character.toUpperCase(first) + text.substring(1);
      }
      return ""; } catch (Exception e) {
    }
    return "";
  }

  /**
   * Returns the name of the highest threshold the device meets; for example, API 22 gives LOLLIPOP
   * and API 25 gives NOUGAT. Below API 9 the result is that branch's literal.
   */
  public static String getAndroidVersionName()
  {
    String name = "";
    try {
      if (Build.VERSION.SDK_INT >= 26)
        name = "OREO";
      else if (Build.VERSION.SDK_INT >= 24)
        name = "NOUGAT";
      else if (Build.VERSION.SDK_INT >= 23)
        name = "MARSHMALLOW";
      else if (Build.VERSION.SDK_INT >= 21)
        name = "LOLLIPOP";
      else if (Build.VERSION.SDK_INT >= 19)
        name = "KITKAT";
      else if (Build.VERSION.SDK_INT >= 16)
        name = "JELLY BEAN";
      else if (Build.VERSION.SDK_INT >= 14)
        name = "ICE CREAM SANDWICH";
      else if (Build.VERSION.SDK_INT >= 11)
        name = "HONEYCOMB";
      else if (Build.VERSION.SDK_INT >= 9)
        name = "GINGERBREAD";
      else
        name = ""; 
    }
    catch (Exception e) {
    }
    return name;
  }

  /**
   * Maps TelephonyManager network type codes 0 to 12 through the switch. Codes 13 and 14 are
   * checked only on API 11+, and 15 only on API 13+; anything else gives Unknown.
   */
  public static String getNetworkTypeName(TelephonyManager tMgr) {
    String networkType = "Unknown";
    try {
      int netType = tMgr.getNetworkType();
      switch (netType)
      {
      case 0:
        networkType = "Unknown";
        break;
      case 1:
        networkType = "";
        break;
      case 2:
        networkType = "EDGE";
        break;
      case 3:
        networkType = "UMTS";
        break;
      case 4:
        networkType = "";
        break;
      case 5:
        networkType = "";
        break;
      case 6:
        networkType = "";
        break;
      case 7:
        networkType = "";
        break;
      case 8:
        networkType = "";
        break;
      case 9:
        networkType = "HSUPA";
        break;
      case 10:
        networkType = "HSPA";
        break;
      case 11:
        networkType = "";
        break;
      case 12:
        networkType = "";
        break;
      default:
        if (Build.VERSION.SDK_INT >= 11) {
          if (netType == 14)
          {
            networkType = "";
            break;
          }
          if (netType == 13)
          {
            networkType = "LTE";
            break;
          }
        }
        if ((Build.VERSION.SDK_INT >= 13) && 
          (netType == 15)) {
          networkType = "HSPA+";
        }
        else
        {
          networkType = "Unknown";
        }
      }
    }
    catch (Exception e)
    {
    }
    return networkType;
  }

  /**
   * Converts a Wi-Fi frequency in MHz to a channel number. The 2.4 GHz band uses (f - 2412) / 5 +
   * 1, and the 5 GHz band uses (f - 5170) / 5 + 34. Example: 2437 gives 6, and 5180 gives 36.
   * Frequencies outside both ranges give -1.
   */
  public static int wifiChannelFromFreq(int freq) {
    int channel = -1;

    if ((freq >= 2412) && (freq <= 2484))
      channel = (freq - 2412) / 5 + 1;
    else if ((freq >= 5170) && (freq <= 5825)) {
      channel = (freq - 5170) / 5 + 34;
    }
    return channel;
  }

  /**
   * Turns an IPv4 address held in an int into dotted text. On little-endian devices the bytes are
   * reversed first, so the first octet becomes the most significant byte. When the array from
   * BigInteger is not four bytes long, getByAddress throws and an empty string is returned.
   */
  public static String intToIpAddress(int ipAddress)
  {
    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
      ipAddress = Integer.reverseBytes(ipAddress);
    }

    byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
    String ipAddressString = "";
    try
    {
      ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress(); } catch (Exception e) {
    }
    return ipAddressString;
  }


  /**
   * Calls the hidden getProxy method by reflection and reads host, port and exclusion list from
   * the returned object. Returns null when the method is missing, no proxy is set, or anything
   * fails.
   */
  public static String[] getProxySettings(Context context) {
    String[] proxy = null;
    try {
      Method getProxy = ConnectivityManager.class.getMethod("getProxy");
      Object proxyProperties = getProxy.invoke((ConnectivityManager)context.getSystemService("connectivity"));
      if (proxyProperties != null) {
        proxy = readProxyProperties(proxyProperties);
      }
    } catch (NoSuchMethodException e) {
    }
    catch (Exception e1)
    {
    }
    return proxy;
  }

  /**
   * Needs the android.net.ProxyProperties class. The result holds, in order, the host, the port as
   * text and the exclusion list. A null host means no usable proxy, so null is returned.
   */
  private static String[] readProxyProperties(Object proxyProperties) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    String[] result = new String[3];
    Class cls = Class.forName("android.net.ProxyProperties");
    result[0] = ((String)cls.getMethod("getHost").invoke(proxyProperties));
    result[1] = String.valueOf(((Integer)cls.getMethod("getPort").invoke(proxyProperties)).intValue());
    result[2] = ((String)cls.getMethod("getExclusionList").invoke(proxyProperties));

    if (result[0] != null) {
      return result;
    }
    return null;
  }

  /**
   * Checks only the GPS provider; network-based location is not considered.
   */
  protected static boolean isGpsEnabled(final Activity cox) {
    boolean isGPSEnabled = false;
    try {
      LocationManager locationManager = (LocationManager)cox.getSystemService("location");

      isGPSEnabled = locationManager.isProviderEnabled("gps");
    }
    catch (Exception e) {
    }
    return isGPSEnabled;
  }

  /**
   * On API 19+ reads the secure location_mode setting. Older versions and failures give 0.
   */
  protected static int getLocationMode(Activity cox) {
    int locationMode = 0;
    try
    {
      if (Build.VERSION.SDK_INT >= 19)
        locationMode = Settings.Secure.getInt(cox.getContentResolver(), "location_mode");
    }
    catch (Exception e)
    {
    }
    return locationMode;
  }

  /**
   * Shows the bundle's message extra as HTML. A null bundle or a missing extra does nothing.
   */
  protected static void showMessageFromBundle(final Activity cox, Bundle bundle)
  {
    try {
      if (bundle.getString("message") != null)
        showHtmlMessageDialog(cox, bundle.getString("message"));
    }
    catch (Exception e) {
    }
  }

  /**
   * Yes closes the dialog and opens the backup selection; the second button only closes.
   */
  protected static void showHtmlMessageDialog(final Activity cox, String message)
  {
    Dialog dialog = new Dialog(cox);
    try { dialog.requestWindowFeature(1); } catch (Exception e1) {
    }try {
      dialog.setContentView(R.layout.custom_dialog_16);

      dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

      TextView text2 = (TextView)dialog.findViewById(R.id.title_text);
      text2.setText(R.string.app_name);

      ImageView im = (ImageView)dialog.findViewById(R.id.app_icon);
      im.setBackgroundDrawable(cox.getResources().getDrawable(R.drawable.ic_launcher));

      TextView textDialog = (TextView)dialog.findViewById(R.id.dMessage);
      textDialog.setText(Html.fromHtml("" + message + ""));

      Button but1 = (Button)dialog.findViewById(R.id.button1);
      but1.setText(R.string.yes);

      but1.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
          StorageBackupMenu SBM = new StorageBackupMenu(cox);
          SBM.showBackupSelectionDialog();
        }
      });
      Button but2 = (Button)dialog.findViewById(R.id.button2);
      but2.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
        }

      });
      AppUtils.applyFontToButton((Button)dialog.findViewById(R.id.button1), cox);
      AppUtils.applyFontToButton((Button)dialog.findViewById(R.id.button2), cox);
      AppUtils.applyFontToTextView((TextView)dialog.findViewById(R.id.app_name), cox);
      AppUtils.applyFontToTextView((TextView)dialog.findViewById(R.id.dMessage), cox);

      dialog.show();
    }
    catch (Exception e2)
    {
    }
  }

  /**
   * Shown by handleRatePrompts once the launch counter passes 5. Both answers send an analytics
   * event; the positive answer first opens the app's store listing.
   */
  private static void showRateAppDialog(final Activity cox)
  {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(cox);
      builder.setMessage(R.string.ask_to_rate_app).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
          try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("amzn://apps/android?p=com.valvorio.easybackup"));

            intent.addFlags(1074266112);
            cox.startActivity(intent);
          }
          catch (Exception e1) {
          }
          try {
            Tracker mTracker = ((AppEasyBackup)cox.getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);

            mTracker.send(new HitBuilders.EventBuilder().setCategory("").setAction("Rate App").setLabel("Yes").setValue(1L).build());
          }
          catch (Exception e2)
          {
          }
        }
      }).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
          try {
            Tracker mTracker = ((AppEasyBackup)cox.getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);

            mTracker.send(new HitBuilders.EventBuilder().setCategory("").setAction("Rate App").setLabel("").setValue(1L).build());
          }
          catch (Exception e) {
          }
        }
      });
      builder.create().show();
    }
    catch (Exception e)
    {
    }
  }
}
