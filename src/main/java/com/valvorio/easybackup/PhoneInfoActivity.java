/*
 * Collects device, CPU, Wi-Fi, mobile network, GPS, display and Bluetooth details, shows each as
 * an HTML section that fades in, and keeps a plain-text copy of the same data for the clipboard.
 * InfoLoadTask registers a signal-strength listener on the UI thread. collectInfo then fills the
 * shared string fields and reportText on a background thread, and onPostExecute binds them to
 * views, wires the click handlers and starts a CPU poll that repeats every two seconds. GPS and
 * display taps open system settings with request codes 15 and 16, and Bluetooth taps go through
 * showBluetoothDialog, which can use code 17; onActivityResult rebuilds only the matching section
 * when the user returns. Leaving through goBack, back or destroy stops the poll and cancels a load
 * that is still running, and onDestroy also unregisters the signal listener.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.easybackup.appbackup.AppBackupInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shows detailed information about phone hardware components
 */

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class PhoneInfoActivity extends Activity
{
	
	// Looked up lazily by the task's onPreExecute and onPostExecute; stopLoading checks it for
	// null because it can run before either has looked it up.
	private ProgressBar progressBar;
	
	// Apart from cpuLabelView, which onCreate assigns, these views are assigned only in
	// onPostExecute, so they stay null while loading runs. This is why the signal listener checks
	// networkView and why showBluetoothDialog wraps its bluetoothView use in a try.
	private TextView deviceView, wifiView, networkView, displayView, cpuView, bluetoothView, cpuLabelView;
	// HTML fragments written by collectInfo on the background thread and read by onPostExecute on
	// the UI thread. onActivityResult and the Bluetooth dialog later overwrite gpsInfo,
	// displayInfo and bluetoothInfo. mobileDataTip stays null unless mobile data and GPS were both
	// on during loading.
	private String deviceInfo, displayInfo, cpuInfo, networkInfo, mobileDataTip, wifiInfo, connectionInfo, bluetoothInfo, gpsInfo; 
	// Holds the converted value, not the raw reading: a raw 20 gives 2*20-113 = -73 dBm.
	private int signalStrengthDbm;
	private PhoneSignalListener signalListener;
	// Created in onCreate on the main thread, so everything posted to it, including cpuPollTask,
	// runs on the UI thread.
	private Handler handler;
	// Successive results of cpuMonitor.readProcStat. lastCpuStat is null before the first poll, so
	// that first tick only records a baseline and shows no percentage.
	String lastCpuStat, currentCpuStat;
	CpuUsage cpuMonitor;
	// Kept so that stopLoading can cancel the load while it is still running.
	private AsyncTask<Void, Void, Void> loaderTask;
	// Plain-text twin of the HTML sections, appended section by section in collectInfo and copied
	// by OnClickShowOps. It reflects only the initial load, because onActivityResult and the
	// Bluetooth dialog never update it.
	String reportText;
	
	// Reschedules itself. Each run updates the CPU header and then posts itself again 2000 ms
	// later, until stopCpuPolling removes it. onPostExecute posts it for the first time 100 ms
	// after the sections are bound.
	private Runnable cpuPollTask = new Runnable() 
	{
	   @Override
	   public void run() 
	   {
		   // The handler already runs on the main looper, so this block runs at once on the UI
		   // thread rather than being queued.
		   runOnUiThread(new Runnable() 
			{
				@Override
				   public void run() 
				    {
					   try {
						   // Usage is computed from the previous snapshot and this one, so the
						   // figure covers roughly the last two seconds.
						   currentCpuStat = cpuMonitor.readProcStat();
						   if (lastCpuStat != null) {
							   float cpuUsage = cpuMonitor.calculateCpuUsage(lastCpuStat, currentCpuStat);
							   // The cast truncates, so 37.8 shows as "CPU  (37 %)".
							   cpuLabelView.setText("CPU  (" + (int)cpuUsage + " %)");
						   }
						   // The baseline for the next tick comes from a fresh read, not from
						   // currentCpuStat.
						   lastCpuStat = cpuMonitor.readProcStat();
			     		}
					   catch (Exception e) 
						{ }   
				    }
			 });
	      // This line sits outside the try, so a read that throws still leaves the poll running.
	      handler.postDelayed(this, 2000);
	   }
	};    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phone_info);

		// The returned tracker is not kept. Any exception, including a failed cast of the
		// Application, is ignored so the screen still opens.
		try {
			((AppEasyBackup) getApplication()).getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
	     }
			catch (Exception e) 
			{ }
		// Looked up here rather than with the other views because cpuPollTask writes to it on
		// every tick.
		cpuLabelView = (TextView) findViewById(R.id.textView6_1);
		handler = new Handler();
		cpuMonitor = new CpuUsage();
		
		// Starts loading at once. The task's onPreExecute shows the progress bar and registers the
		// signal listener before collectInfo runs in the background.
		loaderTask = new InfoLoadTask().execute();
		
	}

   // Shared exit step for goBack, onBackPressed and onDestroy. The poll is removed first. The task
   // is cancelled only while its status is RUNNING, and the bar is hidden only in that case. Any
   // exception is swallowed so that leaving the screen is never blocked.
   private void stopLoading() 
   {
		try { 
			stopCpuPolling();
			if (loaderTask != null && loaderTask.getStatus() == AsyncTask.Status.RUNNING)  {
				loaderTask.cancel(true);
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {}
   }
   
   /**
    * Stops CPU usage info updates (polling)
    */
   
   private void stopCpuPolling() {
		// Leaving by goBack or back calls this once, and the onDestroy that follows calls it again
		// through stopLoading; removing a callback that is no longer queued does nothing.
		try { handler.removeCallbacks(cpuPollTask); } catch (Exception e) {};
	}
   
   /** 
    * Go back to previous activity 
    */
	
	public void goBack(View button)  
	{
		// The poll and the load are stopped before finish so that nothing writes to views of a
		// closing activity.
		stopLoading();
		finish();
		// Called after finish so that this slide pair replaces the default exit animation.
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
	}

	/**
	 * Checks external IP address
	 */
	
	private String fetchExternalIp() 
	{
		 // Keeps "" unless the whole read succeeds, so a network failure, timeout or missing
		 // entity returns an empty string rather than throwing.
		 String str = "";
		 try {
			 BasicHttpParams params = new BasicHttpParams();
			 // The connect and each socket read are capped at 2000 ms each. collectInfo calls this
			 // on the background thread, so a slow network delays the whole load.
			 HttpConnectionParams.setConnectionTimeout(params, 2000);
			 HttpConnectionParams.setSoTimeout(params, 2000);
			 
			 DefaultHttpClient httpClient = new DefaultHttpClient(params);
			 HttpGet request = new HttpGet("http://ifcfg.me/ip");
			 HttpResponse response = httpClient.execute(request);
			 InputStream in = response.getEntity().getContent();
			 BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			 StringBuilder str_builder = new StringBuilder();
			 String line = null;
			 while ((line = reader.readLine()) != null) {
			        str_builder.append(line);
			 }
			 in.close();
			 str = str_builder.toString();
			 // A body longer than 50 characters is treated as not being a bare address, for
			 // example an HTML error page, and is replaced by "Error".
			 if (str.length() > 50) {
				 str = "Error";
			 }
		 } catch (Exception e) {}
		 return str;
	}
	
    /**
     * Shows popup copy to clipboard button
     */
	
	public void OnClickShowOps(View view) {
		// Action id 1 is the only action and matches case 1 in the listener below.
		final ActionItem actionCopy = new ActionItem(1, getString(R.string.copy_to_clipboard), null);
		QuickAction mQuickAction = new QuickAction(this);

		mQuickAction.addAction(actionCopy);

		mQuickAction.setOnItemClickListener(new QuickAction.OnItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				
				switch (actionId) {
				case 1:
						try {
							// From API 11 the content ClipboardManager with a plain-text ClipData
							// is used; older versions fall back to the text-package manager. Both
							// paths copy reportText.
							if (Build.VERSION.SDK_INT >= 11) {
								 android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							     android.content.ClipData clip = 
							        android.content.ClipData.newPlainText("Clipboard text", reportText);
							     clipboard.setPrimaryClip(clip);
							}
							else {
								android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
								clipboard.setText(reportText);
								
							}
							// Shown only when the copy call returned without throwing.
							Toast.makeText(PhoneInfoActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
						
						} catch (Exception e) {}
				
					break;
				default:
					break;
				}
			}
		});
		mQuickAction.showAt(view);
	}
	
   /**
    * Shows Bluetooth dialog
    */
	
   private void showBluetoothDialog()
   {
	   // Three outcomes. With no adapter the method returns silently. With a disabled adapter it
	   // opens Bluetooth settings with request code 17 and shows no dialog. With an enabled
	   // adapter it refreshes the section and then offers to switch Bluetooth off. If the refresh
	   // throws, for example because bluetoothView is still null during loading, the catch falls
	   // through and the dialog is still shown.
	   try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				return;
			}
			else if  (!btAdapter.isEnabled()) {					
		    	try {
		    		startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 17);
		    		return;
		    	} catch (Exception e) {
		    		return;
		    	}
			}
			else {
				bluetoothView.setText(Html.fromHtml(bluetoothInfo));
			}
	   } catch (Exception e) {}
	    AlertDialog.Builder alert_box = new AlertDialog.Builder(PhoneInfoActivity.this);
    	alert_box.setIcon(R.drawable.ic_launcher);
    	alert_box.setTitle(R.string.app_name);
    	alert_box.setMessage(R.string.swith_off_bluetooth).setPositiveButton(R.string.yes, new 
    	DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {	
    			dialog.dismiss();
    			// Switching the adapter off takes effect asynchronously, so the section is re-read
    			// 2000 ms later instead of at once. The re-read happens only when
    			// setBluetoothEnabled reports true.
    			if (setBluetoothEnabled(false) == true) {
    				Toast.makeText(PhoneInfoActivity.this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
    				// A separate Handler from the CPU poll's, so stopCpuPolling does not cancel
    				// this delayed refresh.
    				Handler handler = new Handler();
    				handler.postDelayed(new Runnable() {
    				   @Override
    				   public void run() {
    					   try {
    						    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    							if (btAdapter == null) {
    								// Uses the same three-way wording as collectInfo and as
    								// request code 17 in onActivityResult; only the on state adds
    								// the battery tip.
    								bluetoothInfo = "<b>" + getString(R.string.bluetooth) + ":</b> &nbsp;&nbsp;" + getString(R.string.off) + "<br><br>";
    							}
    							else if  (btAdapter.isEnabled()) {					
    								
    								bluetoothInfo = "<b>" + getString(R.string.bluetooth) + ":</b> &nbsp;&nbsp;" + getString(R.string.on) + "<br><br>";
    								bluetoothInfo = bluetoothInfo + "<small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.swith_off_bluetooth_if_not_using) + "</b></font></small>";
    							}
    							else {
    								bluetoothInfo = "<b>" + getString(R.string.bluetooth) + ":</b> &nbsp;&nbsp;" + getString(R.string.off) + "<br><br>";
    							}
    				     		bluetoothView.setText(Html.fromHtml(bluetoothInfo));
    					   } catch (Exception e) {}
    				   }
    				}, 2000);
    			}
    		}
    	}).setNegativeButton(R.string.settings, new 
    			DialogInterface.OnClickListener() {
    				
    		@Override
    		public void onClick(DialogInterface dialog, int which) {	
    			dialog.dismiss();
    			try {
    				// The settings screen returns with code 17, and onActivityResult then
    				// refreshes the Bluetooth section.
    				startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 17);
    			} catch (Exception e) {}	    		
    		}
    	}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {	
    			dialog.dismiss();
    		}
    	});
    	AlertDialog alert = alert_box.create();
    	alert.show();
   }
   
   /**
    * Turns Bluetooth on or off
    */
   
   public static boolean setBluetoothEnabled(boolean enable) 
   {
	   // Returns true when the adapter is already in the requested state, and otherwise the result
	   // of enable() or disable(). It returns false when anything throws, including when
	   // getDefaultAdapter gives null and isEnabled raises a NullPointerException.
	   boolean result = false;
		try {
	       BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	       boolean isEnabled = adapter.isEnabled();
	       if (enable && !isEnabled) {
	           result = adapter.enable();
	       }
	       else if (!enable && isEnabled) {
	           result = adapter.disable();
	       }
	       else
	           result = true;
		} catch (Exception e) {}
		return result;
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
	   // Code 15 comes back from the location settings opened by the GPS header or body. gpsInfo
	   // is rebuilt with the same rules collectInfo uses and written straight to the view.
	   if (requestCode == 15) {
		   try {
			   if  (AppUtils.isGpsEnabled(this) == true) {					

				   // From API 19 every location mode except battery saving gets the
				   // set-location-mode tip, and battery saving gets none. Below API 19 an enabled
				   // GPS always gets the switch-off tip.
				   if (Build.VERSION.SDK_INT >= 19) {
					   if (AppUtils.getLocationMode(this) != Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
						   gpsInfo = "<b>GPS:</b> &nbsp;&nbsp;" + getString(R.string.on) + "<br><br>";
						   gpsInfo = gpsInfo + "<small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.set_location_mode) + "</b></font></small>";
					   }
					   else {
						   gpsInfo = "<b>GPS:</b> &nbsp;&nbsp;" + getString(R.string.on) + "<br>";	
					   }
				   }
				   else {
					   gpsInfo = "<b>GPS:</b> &nbsp;&nbsp;" + getString(R.string.on) + "<br><br>";
					   gpsInfo = gpsInfo + "<small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.swith_off_gps) + "</b></font></small>";
				   }
			   }
			   else {
				   gpsInfo = "<b>GPS:</b> &nbsp;&nbsp;" + getString(R.string.off) + "<br>";
			   }
			   ((TextView) findViewById(R.id.textView44_1)).setText(Html.fromHtml(gpsInfo));
		   } catch (Exception e) {}
	   }
	   // Code 16 comes back from display settings. The display section is recomputed exactly as
	   // collectInfo does it, but reportText is left unchanged.
	   if (requestCode == 16) {
		   try {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// SCREEN_BRIGHTNESS ranges from 0 to 255. A value of 230 gives 230/255*100 ≈ 90.2,
				// shown as 90 %. If the setting is absent, getInt throws and the outer catch
				// leaves the section unchanged.
				float percent = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f * 100;
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				float refreshRate = display.getRefreshRate();  				
				displayInfo =  "<b>" + getString(R.string.width) + ":</b> &nbsp;&nbsp;" + metrics.widthPixels + " " + getString(R.string.pixels) + 
				       "<br><b>" + getString(R.string.height) + ":</b> &nbsp;&nbsp;" + metrics.heightPixels + " " + getString(R.string.pixels) + 
				       "<br><b>" + getString(R.string.brightness) + ":</b>  &nbsp;&nbsp;" + (int)percent + " %" +
				       "<br><b>" + getString(R.string.refresh_rate) + ":</b> &nbsp;&nbsp;" + refreshRate + "<br>";
			  
				// Fallback used when the timeout setting is missing. SCREEN_OFF_TIMEOUT is in
				// milliseconds, so 120000 becomes 120 s.
				int timeout = 60;
				try {
					timeout = Settings.System.getInt(getContentResolver(), 
							Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
				} catch (Settings.SettingNotFoundException e) {
				}
				// Both thresholds are exclusive: 80 % adds no brightness tip, and a 60 s timeout
				// adds no timeout tip.
				if ((int)percent > 80)
					displayInfo = displayInfo + "<br><small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.lower_brightness) + "</b></font></small>";
				if (timeout > 60) {
					// When the brightness tip was just added, the timeout advice is appended to
					// that tip after ". " instead of starting a new tip line.
					if ((int)percent > 80)
						displayInfo = displayInfo + ". <small><font color='#329CCA'><b>" + getString(R.string.set_screen_timeout) + "</b></font></small><br>";
					else
						displayInfo = displayInfo + "<br><small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.set_screen_timeout) + ".</b></font></small><br>";
				}
				displayView = (TextView) findViewById(R.id.textView5);
				displayView.setText(Html.fromHtml(displayInfo));
		   } catch (Exception e) {}
	   }
		// Code 17 comes back from Bluetooth settings, opened either directly or from the dialog;
		// the section is re-read from the adapter's current state.
		if (requestCode == 17) {
			try {
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				if (btAdapter == null) {
					bluetoothInfo = "<b>" + getString(R.string.bluetooth) + ":</b> &nbsp;&nbsp;" + getString(R.string.off) + "<br><br>";
				}
				else if  (btAdapter.isEnabled()) {					
					
					bluetoothInfo = "<b>" + getString(R.string.bluetooth) + ":</b> &nbsp;&nbsp;" + getString(R.string.on) + "<br><br>";
					bluetoothInfo = bluetoothInfo + "<small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.swith_off_bluetooth_if_not_using) + "</b></font></small>";
				}
				else {
					bluetoothInfo = "<b>" + getString(R.string.bluetooth) + ":</b> &nbsp;&nbsp;" + getString(R.string.off) + "<br><br>";
				}
	     		bluetoothView.setText(Html.fromHtml(bluetoothInfo));
			} catch (Exception e) {}
		}  
   }
   
   @Override
   public void onBackPressed() 
   {
		// stopLoading runs before super so that the poll and the load end before the activity
		// starts finishing.
		stopLoading();
		super.onBackPressed();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
   }

   @Override
   protected void onStart() 
   {
		super.onStart();
		// The "analytics" preference defaults to true, so activity start and stop are reported
		// unless the user has turned it off.
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
   }

   @Override
   protected void onStop() 
   {
		super.onStop();
		if (AppUtils.getDefaultPrefBoolean(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
   }

   @Override
   protected void onDestroy() 
   {
		// After stopLoading the listener is unregistered with LISTEN_NONE, so no further signal
		// callbacks write to this activity's views.
		stopLoading();
		if (signalListener != null) {
			try { ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE); } catch (Exception e) {}
		}
		super.onDestroy();
   }

 /**
  * This listener updates the mobile signal strength shown in the network section
  */
 class PhoneSignalListener extends PhoneStateListener
 {
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
	    super.onSignalStrengthsChanged(signalStrength);
	    try {
		    // getGsmSignalStrength gives a value in ASU, and 2*ASU-113 maps it to dBm; for
		    // example, 31 becomes -51 dBm.
		    signalStrengthDbm = signalStrength.getGsmSignalStrength();
		    signalStrengthDbm = 2*signalStrengthDbm - 113;
		    if (networkView != null)
		    {
		    	String networkSuffix = "<b>" + getString(R.string.signal_strength) + ":</b> &nbsp;&nbsp;" + signalStrengthDbm + " dBm<br>";
		    	// When the mobile-data tip is present it ends networkInfo, so the signal line is
		    	// put in front to keep the tip last; otherwise the signal line is appended. The
		    	// text is rebuilt from networkInfo on each change, so signal lines do not pile up.
		    	if (mobileDataTip != null)
		    		networkView.setText(Html.fromHtml(networkSuffix + networkInfo));
		    	else
		    		networkView.setText(Html.fromHtml(networkInfo + networkSuffix));
		    }
		} catch (Exception e) {}
	}
 }
 
 @SuppressLint({ "NewApi", "ClickableViewAccessibility" })
 class InfoLoadTask extends AsyncTask<Void, Void, Void>
 {
    // Set in onPreExecute on the UI thread and then read by collectInfo on the background thread.
    TelephonyManager telephonyManager;
     
	@Override
	protected Void doInBackground(Void... params)
	{
		// The result carries no data: collectInfo returns null and passes everything through the
		// activity's fields.
		return collectInfo(params);
	}

	@Override
	protected void onPreExecute()
	{
		if (progressBar == null)  
			progressBar = (ProgressBar) findViewById(R.id.progress_loader);
		progressBar.setVisibility(View.VISIBLE);
		// The listener is registered before the background work starts, so updates can arrive
		// during loading. They reach the screen only after onPostExecute assigns networkView.
		telephonyManager = (TelephonyManager) PhoneInfoActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			signalListener = new PhoneSignalListener();
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} catch (Exception e) {}
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		// Binding is skipped when the user has already left. A task that was cancelled never gets
		// here, because AsyncTask calls onCancelled instead.
		if (!PhoneInfoActivity.this.isFinishing()) {
			// onPostExecute already runs on the UI thread, so this runs the block at once.
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try {
									
						if (progressBar == null)  
							progressBar = (ProgressBar) findViewById(R.id.progress_loader);
						progressBar.setVisibility(View.INVISIBLE);
						// Each section follows the same pattern: the header is shown and faded in,
						// then the body text is set, shown and faded in. Everything is in one try,
						// so an exception in one section leaves the later sections hidden and the
						// CPU poll unstarted.
						TextView headerView = (TextView) findViewById(R.id.textView3_1);
						headerView.setVisibility(View.VISIBLE);
						Animation an = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
				   		headerView.startAnimation(an);
				   		deviceView= (TextView) findViewById(R.id.textView3);
						deviceView.setText(Html.fromHtml(deviceInfo));
						deviceView.setVisibility(View.VISIBLE);
						Animation anI = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
						deviceView.startAnimation(anI);
						headerView = (TextView) findViewById(R.id.textView6_1);
						headerView.setVisibility(View.VISIBLE);
						an = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
				   		headerView.startAnimation(an);
				   		cpuView= (TextView) findViewById(R.id.textView6);
				   		cpuView.setText(Html.fromHtml(cpuInfo));
				   		cpuView.setVisibility(View.VISIBLE);
				   		Animation anP= AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
				   		cpuView.startAnimation(anP);
						headerView = (TextView) findViewById(R.id.textView2_1);
						headerView.setVisibility(View.VISIBLE);
						an = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
				   		headerView.startAnimation(an);
				   		// A null value would be concatenated as the text "null". connectionInfo
				   		// stays null whenever no connected scan result was matched, and wifiInfo
				   		// stays null when the Wi-Fi part throws before setting it.
				   		if (wifiInfo == null) 
				   			wifiInfo = "";
				   		if (connectionInfo == null)
				   			connectionInfo = "";
				   		wifiView = (TextView) findViewById(R.id.textView2);
				   		wifiView.setText(Html.fromHtml(wifiInfo + connectionInfo));
				   		wifiView.setVisibility(View.VISIBLE);
				   		Animation anW = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
				   		wifiView.startAnimation(anW);
				   		headerView = (TextView) findViewById(R.id.textView4_1);
						headerView.setVisibility(View.VISIBLE);
						an = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
				   		headerView.startAnimation(an);
				   		// The header found here is the one paired with the GPS view. Both it and
				   		// gpsView open location settings with code 15.
				   		headerView = (TextView) findViewById(R.id.textView4_1_1);
				   		headerView.setVisibility(View.VISIBLE);
						an = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
				   		headerView.startAnimation(an);
				   		TextView gpsView = (TextView) findViewById(R.id.textView44_1);
						gpsView.setText(Html.fromHtml(gpsInfo));
						gpsView.setVisibility(View.VISIBLE);
						Animation anB = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
				   		gpsView.startAnimation(anB);
				   		headerView.setOnClickListener(new View.OnClickListener() {
								@Override
								   public void onClick(View v) 
								   {
										try {
											startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 15);
										} catch (Exception e) {}
								   }
								});
					   gpsView.setOnClickListener(new View.OnClickListener() {
						@Override
						   public void onClick(View v) 
						   {
								try {
									startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 15);
								} catch (Exception e) {}
						   }
						});
				   		// This sets the plain network text. PhoneSignalListener later replaces it
				   		// with a version that includes the signal line.
				   		networkView = (TextView) findViewById(R.id.textView4);
						networkView.setText(Html.fromHtml(networkInfo));
						networkView.setVisibility(View.VISIBLE);
						Animation anC = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
						networkView.startAnimation(anC);
						headerView = (TextView) findViewById(R.id.textView5_1);
						headerView.setVisibility(View.VISIBLE);
						an = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
				   		headerView.startAnimation(an);
				   		displayView = (TextView) findViewById(R.id.textView5);
						displayView.setText(Html.fromHtml(displayInfo));
						displayView.setVisibility(View.VISIBLE);
						Animation anD = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
						displayView.startAnimation(anD);
						// headerView now refers to the display header. Both it and displayView
						// open display settings with code 16.
						headerView.setOnClickListener(new View.OnClickListener() {
						@Override
						   public void onClick(View v) 
						   {
								try {
									startActivityForResult(new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS), 16);
								} catch (Exception e) { };
						   }
						});
					   displayView.setOnClickListener(new View.OnClickListener() {
						@Override
						   public void onClick(View v) 
						   {
								try {
									startActivityForResult(new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS), 16);
								} catch (Exception e) { };
						   }
						});
					   headerView = (TextView) findViewById(R.id.textView7_1);
					   headerView.setVisibility(View.VISIBLE);
					   an = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
					   headerView.startAnimation(an);
					   bluetoothView= (TextView) findViewById(R.id.textView7);
					   bluetoothView.setText(Html.fromHtml(bluetoothInfo));
					   bluetoothView.setVisibility(View.VISIBLE);
					   Animation anE = AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in);
					   bluetoothView.startAnimation(anE);
					   // Both the Bluetooth header and body go through showBluetoothDialog rather
					   // than straight to settings.
					   headerView.setOnClickListener(new View.OnClickListener() {
						@Override
						   public void onClick(View v) 
						   {
								showBluetoothDialog();
						   }
						});
					   bluetoothView.setOnClickListener(new View.OnClickListener() {
						@Override
						   public void onClick(View v) 
						   {
								showBluetoothDialog();
						   }
						});
					   // These five views are made visible only after every section has been
					   // bound.
					   findViewById(R.id.line3_1).setVisibility(View.VISIBLE);
					   findViewById(R.id.line3_1).startAnimation(AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in));
					   findViewById(R.id.line4_1).setVisibility(View.VISIBLE);
					   findViewById(R.id.line4_1).startAnimation(AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in));
					   findViewById(R.id.line5_1).setVisibility(View.VISIBLE);
					   findViewById(R.id.line5_1).startAnimation(AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in));
					   findViewById(R.id.line6_1).setVisibility(View.VISIBLE);
					   findViewById(R.id.line6_1).startAnimation(AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in));
					   findViewById(R.id.line7_1).setVisibility(View.VISIBLE);
					   findViewById(R.id.line7_1).startAnimation(AnimationUtils.loadAnimation(PhoneInfoActivity.this, R.anim.fade_in));

					   // The first tick, 100 ms from now, only records a baseline, so the first
					   // percentage appears about two seconds later.
					   handler.postDelayed(cpuPollTask, 100);
					} catch (Exception e) {}
				}
		    });
		}
	}
	
	// Runs on the background thread and fills each section field in display order: general, CPU,
	// Wi-Fi, network, GPS, display, Bluetooth. reportText is built alongside as plain text. It
	// always returns null.
	protected Void collectInfo(Void... arg0)
	{
		String uptimeStr = "";
		try {
			try {
				// The first field of /proc/uptime is seconds since boot. For example, 93784.5
				// gives sec 93784, day 1, hours 26-24 = 2, minutes 1563-1560 = 3 and seconds
				// 93784-93780 = 4, so the text is "1 day, 02:03:04". If the read fails, uptimeStr
				// stays "".
				ArrayList<String> uptimeL = AppUtils.readLinesFromFile("/proc/uptime");
				float uptime = AppUtils.parseFloatOrDefault(uptimeL.get(0).split(" ")[0], 0f);
		        int sec = (int)uptime;
		        long day = TimeUnit.SECONDS.toDays(sec);        
		        long hours = TimeUnit.SECONDS.toHours(sec) - (day *24);
		        long minute = TimeUnit.SECONDS.toMinutes(sec) - (TimeUnit.SECONDS.toHours(sec)* 60);
		        long second = TimeUnit.SECONDS.toSeconds(sec) - (TimeUnit.SECONDS.toMinutes(sec) *60);
	
		        // The plural string is used only above one day, so both 0 and 1 use the singular.
		        if (day > 1)
		        	uptimeStr = day + " " + getString(R.string.days);
		        else
		        	uptimeStr = day + " " + getString(R.string.day);
		        uptimeStr = uptimeStr + ", " + String.format("%02d", hours) + ":"  + String.format("%02d", minute) + ":" + String.format("%02d", second);
	    	} catch (Exception e) {}  
			// Where the phone refuses the IMEI (API 29 and later, or no phone-state permission)
			// the sections still show.
			String deviceId = null;
			try { deviceId = telephonyManager.getDeviceId(); } catch (Exception e) {}
			// When deviceId is still null, concatenation prints the word "null" on the IMEI line.
			deviceInfo = "<b>IMEI:</b> &nbsp;&nbsp;" + deviceId+
			  "<br><b>" + getString(R.string.device) + ":</b> &nbsp;&nbsp;" + AppUtils.capitalizeFirst(Build.DEVICE) +
			  "<br><b>" + getString(R.string.model) + ":</b> &nbsp;&nbsp;" + Build.MODEL +
			  "<br><b>" + getString(R.string.product) + ":</b> &nbsp;&nbsp;" + AppUtils.capitalizeFirst(Build.PRODUCT) +  	          
			  "<br><b>" + getString(R.string.manufacturer) + ":</b> &nbsp;&nbsp;" + AppUtils.capitalizeFirst(Build.MANUFACTURER) +
			  "<br><b>Android:</b> &nbsp;&nbsp;" + AppUtils.getAndroidVersionName() + ", API level " + Build.VERSION.SDK_INT +
			  "<br><b>Android " + getString(R.string.version) + ":</b> &nbsp;&nbsp;" + AppUtils.capitalizeFirst(Build.VERSION.RELEASE) +
			  "<br><b>" + getString(R.string.build_number) + ":</b> &nbsp;&nbsp;" + Build.DISPLAY +
			  "<br><b>" + getString(R.string.up_time) + ":</b> &nbsp;&nbsp;" + uptimeStr;
			  // reportText is assigned here rather than appended, so each load rebuilds the report
			  // from scratch.
			  reportText = getString(R.string.general).toUpperCase() +
	     	  "\nIMEI: " + deviceId +
			  "\n" + getString(R.string.device) + ": " + AppUtils.capitalizeFirst(Build.DEVICE) +
			  "\n" + getString(R.string.model) + ": " + Build.MODEL +
			  "\n" + getString(R.string.product) + ": " + AppUtils.capitalizeFirst(Build.PRODUCT) +  	          
			  "\n" + getString(R.string.manufacturer) + ": " + AppUtils.capitalizeFirst(Build.MANUFACTURER) +
			  "\nAndroid: " + AppUtils.getAndroidVersionName() + ", API level " + Build.VERSION.SDK_INT +
			  "\nAndroid " + getString(R.string.version) + ": " + AppUtils.capitalizeFirst(Build.VERSION.RELEASE) +
			  "\n" + getString(R.string.build_number) + ": " + Build.DISPLAY +
			  "\n" + getString(R.string.up_time) + ": " + uptimeStr;
			  try {
				  // Only the first output line of uname -a is kept. A failure leaves the kernel
				  // line out of both texts.
				  String ui = AppBackupInfo.runCommandForOutput(new String[] { "sh", "-c", "uname -a" }).get(0);
				  deviceInfo = deviceInfo + "<br><b>Kernel:</b> &nbsp;&nbsp;" + ui + "<br>";
				  reportText = reportText + "\nKernel: " + ui;
			  } catch (Exception e) { }
			  // This read sits outside the inner try. If it throws, control jumps to the outermost
			  // catch, and cpuInfo and every later section, Bluetooth included, stay unset.
			  ArrayList<String> cpuProps = AppUtils.readLinesFromFile("/proc/cpuinfo");
			  String model = "", bogomips = "", cpuFeatures = "", cpuHardware = "", cpuRevision = "", serial = "";
			  
			  try {
				  int numProcessors = 0;
				  for (String s : cpuProps) {
					// Counts lines that start with "bogomips". A cpuinfo that lists this per core
					// counts every core, and one with no such line gives 0.
					numProcessors = s.toLowerCase(Locale.US).startsWith("bogomips") ? ++numProcessors : numProcessors; 
					// split(":", -1)[1] keeps the text between the first and second colon, including
					// its leading space.
					model = model.contentEquals("") && s.toLowerCase(Locale.US).startsWith("model") ? s.split(":", -1)[1] : model;
					// Each field is filled only while it is still empty, so the first matching
					// line wins and later cores' values are ignored. The "model" prefix also
					// matches "model name" lines.
					bogomips = bogomips.contentEquals("") && s.toLowerCase(Locale.US).startsWith("bogomips") ? s.split(":", -1)[1] : bogomips;
					cpuFeatures = cpuFeatures.contentEquals("") && s.toLowerCase(Locale.US).startsWith("features") ? s.split(":", -1)[1] : cpuFeatures;
					cpuHardware = cpuHardware.contentEquals("") && s.toLowerCase(Locale.US).startsWith("hardware") ? s.split(":", -1)[1] : cpuHardware;
					cpuRevision = cpuRevision.contentEquals("") && s.toLowerCase(Locale.US).startsWith("revision") ? s.split(":", -1)[1] : cpuRevision;
					serial = serial.contentEquals("") && s.toLowerCase(Locale.US).startsWith("serial") ? s.split(":", -1)[1] : serial;
				  }
				  // Fallback for files with no model line: if the first line starts with
				  // "processor", its value is used as the model.
				  if (model.contentEquals("") && cpuProps.size() > 0 && cpuProps.get(0).toLowerCase(Locale.US).startsWith("processor"))
						model = cpuProps.get(0).split(":", -1)[1];
				  // Clears the list once all fields have been extracted; nothing later reads
				  // cpuProps.
				  cpuProps.clear();
				  
				  // The three strings are parsed only after all three files are read, so a failure
				  // on any one leaves all three frequencies at 0.
				  int curFreq = 0, minFreq = 0, maxFreq = 0;
				  try {
					  String curFreqStr = AppUtils.readLinesFromFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq").get(0);
					  String minFreqStr = AppUtils.readLinesFromFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq").get(0);
					  String maxFreqStr = AppUtils.readLinesFromFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").get(0);	      
					  curFreq = AppUtils.parseIntOrDefault(curFreqStr, 0); 
					  minFreq = AppUtils.parseIntOrDefault(minFreqStr, 0); 
					  maxFreq = AppUtils.parseIntOrDefault(maxFreqStr, 0); 

				  } catch (Exception e) {}
					  			 
					// cpufreq files give kHz, and integer division turns them into MHz, so 1512000
					// becomes 1512 MHz and 0 stays 0.
					cpuInfo = "<b>" + getString(R.string.processor_number) + ":</b> &nbsp;&nbsp;" + numProcessors +
					  "<br><b>" + getString(R.string.model) + ":</b> &nbsp;&nbsp;" + model  +   
					  "<br><b>" + getString(R.string.features) + ":</b> &nbsp;&nbsp;" + cpuFeatures + 
					  "<br><b>" + getString(R.string.hardware) + ":</b> &nbsp;&nbsp;" + cpuHardware + 
					  "<br><b>" + getString(R.string.revision) + ":</b> &nbsp;&nbsp;" + cpuRevision + 
					  "<br><b>" + getString(R.string.serial) + ":</b> &nbsp;&nbsp;" + serial + 
					  "<br><b> " + getString(R.string.frequency) + ":</b><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + 
					  "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getString(R.string.current) + ": " + curFreq / 1000 + " MHz" +
					  "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getString(R.string.minimum) + ": " + minFreq / 1000 + " MHz" +
					  "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getString(R.string.maximum) + ": " + maxFreq / 1000 + " MHz<br>";
					  reportText = reportText + "\n\nCPU" +
					  "\n" + getString(R.string.processor_number) + ": " + numProcessors +
					  "\n" + getString(R.string.model) + ": " + model  +   
					  "\n" + getString(R.string.features) + ": " + cpuFeatures + 
					  "\n" + getString(R.string.hardware) + ": " + cpuHardware + 
					  "\n" + getString(R.string.revision) + ": " + cpuRevision + 
					  "\n" + getString(R.string.serial) + ": " + serial + 
					  "\n " + getString(R.string.frequency) + 
					  "\n   " + getString(R.string.current) + ": " + curFreq / 1000 + " MHz" +
					  "\n   " + getString(R.string.minimum) + ": " + minFreq / 1000 + " MHz" +
					  "\n   " + getString(R.string.maximum) + ": " + maxFreq / 1000 + " MHz";
			  
			  boolean connected = false;
			  // The WifiManager is fetched through the application context, not the activity.
			  WifiManager wifiManager = (WifiManager) 
						getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			  WifiInfo wifiConnection = wifiManager.getConnectionInfo();
			  String wifiName = wifiConnection.getSSID();
			  String openLabel = getString(R.string.open);
			  if (wifiName != null) {
				// strip the surrounding quotes from the SSID
				if (wifiName.length() > 1 && wifiName.startsWith("\"") && wifiName.endsWith("\""))
					wifiName = wifiName.substring(1, wifiName.length() - 1);
			  }
			  else
				  wifiName = "";
			  List<ScanResult> results = wifiManager.getScanResults();
			  // A radio that is still enabling is treated as on. Any other state, such as disabled
			  // or disabling, falls to the "off" text below.
			  if (wifiManager.isWifiEnabled() || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
				  for (int i = 0; i < results.size(); ++i) {
					  ScanResult result = results.get(i);
					  // connected requires the connection's BSSID to equal this result's BSSID and
					  // is never reset. After that, the first result at or after the match whose
					  // SSID equals the connected name is the one shown.
					  if (wifiConnection != null && wifiConnection.getBSSID() != null) {
						  if (wifiConnection.getBSSID().contentEquals(result.BSSID))
							  if ((wifiConnection.getSSID() != null &&
							      !wifiConnection.getSSID().contentEquals("0x")) ||
							      (wifiConnection.getBSSID() != null &&
							      !wifiConnection.getBSSID().contentEquals("00:00:00:00:00:00")))
								  connected = true;
					  }
					  if (result.SSID != null) {
						  // The scan SSID has no quotes, so it is compared against wifiName after
						  // the quotes were stripped.
						  if (result.SSID.contentEquals(wifiName)) {
							  if (connected == true) {
								  try {
									  int signalStrength = result.level;  
									  String security =  result.capabilities;
									  // A capabilities string of exactly "[ESS]" carries no
									  // security flags and is shown as the open label; anything
									  // else is shown as reported.
									  if (security != null && security.contentEquals("[ESS]"))
										  security = openLabel;
									  
			         		          wifiInfo = "<b>" + getString(R.string.network) + ":</b> &nbsp;&nbsp;" + result.SSID +
			         				  "<br><b>BSSID:</b> &nbsp;&nbsp;" + result.BSSID +
			         				  "<br><b>" + getString(R.string.security) + ":</b> &nbsp;&nbsp;" + security +
			         				  "<br><b>" + getString(R.string.channel) + ":</b> &nbsp;&nbsp;" + AppUtils.wifiChannelFromFreq(result.frequency)  +
			         			      "<br><b>" + getString(R.string.frequency) + ":</b> &nbsp;&nbsp;" + result.frequency + " MHz" +
			         			      "<br><b>" + getString(R.string.signal_strength) + ":</b> &nbsp;&nbsp;" + result.level + " dBm" +
			         			      "<br>";
			         		          
			         		         reportText = reportText + "\n\nWiFi" +
			         				  "\n" + getString(R.string.network) + ": " + result.SSID +
			         				  "\nBSSID: " + result.BSSID +
			         				  "\n" + getString(R.string.security) + ": " + security +
			         				  "\n" + getString(R.string.channel) + ": " + AppUtils.wifiChannelFromFreq(result.frequency)  +
			         			      "\n" + getString(R.string.frequency) + ": " + result.frequency + " MHz" +
			         			      "\n" + getString(R.string.signal_strength) + ": " + result.level +
			         			      ""; 
			         			      
			         			  try {
			             		  	connectionInfo = "<b>" + getString(R.string.status) + ":</b> &nbsp;&nbsp;" + getString(R.string.connected) + 
			         			       "<br><b>" + getString(R.string.ip_address) + ":</b> &nbsp;&nbsp;" + 
			         			       AppUtils.intToIpAddress(wifiManager.getConnectionInfo().getIpAddress()) +
			         			       "<br><b>DNS:</b> &nbsp;&nbsp;" + AppUtils.intToIpAddress(wifiManager.getDhcpInfo().dns1) + ", " + 
			         					AppUtils.intToIpAddress(wifiManager.getDhcpInfo().dns2) + "<br><b>" + getString(R.string.link_speed) + ":</b> &nbsp;&nbsp;" +
			         					wifiManager.getConnectionInfo().getLinkSpeed() + " Mbps" + "<br><b>" + getString(R.string.dhcp_server) + 
			         					":</b> &nbsp;&nbsp;" + AppUtils.intToIpAddress(wifiManager.getDhcpInfo().serverAddress) + 
										"<br><b>" + getString(R.string.dhcp_lease) + 
										":</b> &nbsp;&nbsp;" + wifiManager.getDhcpInfo().leaseDuration / 3600 + " h<br>";
			         			  	
			         			  	// Makes a blocking network request on this background thread.
			         			  	// The report line below calls fetchExternalIp again, which is
			         			  	// a separate request.
			         			  	connectionInfo = connectionInfo + "<b>" + getString(R.string.external_ip_address) + ":</b> &nbsp;&nbsp;" + fetchExternalIp() + "<br>";
			         			  	
			         			  	
								    reportText = reportText + "\n" + getString(R.string.status) + ": " + getString(R.string.connected) + 
					         			       "\n" + getString(R.string.ip_address) + ": " + 
					         			       AppUtils.intToIpAddress(wifiManager.getConnectionInfo().getIpAddress()) +
					         			       "\nDNS: " + AppUtils.intToIpAddress(wifiManager.getDhcpInfo().dns1) + ", " + 
					         					AppUtils.intToIpAddress(wifiManager.getDhcpInfo().dns2) + "\n" + getString(R.string.link_speed) + ": " +
					         					wifiManager.getConnectionInfo().getLinkSpeed() + " Mbps" + "\n" + getString(R.string.dhcp_server) + 
					         					": " + AppUtils.intToIpAddress(wifiManager.getDhcpInfo().serverAddress) + 
												"\n" + getString(R.string.dhcp_lease) + 
												": " + wifiManager.getDhcpInfo().leaseDuration / 3600 + " h";
									// This separate request can return a different value or ""
									// when the first one succeeded.
									reportText = reportText + "\n" + getString(R.string.external_ip_address) + ": " + fetchExternalIp();
										
			         				// When proxy data is present, index 0 is shown as the host and
			         				// index 1 as the port.
			         				String[] proxyData = AppUtils.getProxySettings(PhoneInfoActivity.this);
			            			if (proxyData != null) {
							    		connectionInfo = connectionInfo + "<b>" + getString(R.string.proxy_host_name) + ":</b> &nbsp;&nbsp;" + proxyData[0] + "<br>";
							    		connectionInfo = connectionInfo + "<b>" + getString(R.string.proxy_port) + ":</b> &nbsp;&nbsp;" + proxyData[1] + "<br>";
							    		reportText = reportText + "\n" + getString(R.string.proxy_host_name) + ": " + proxyData[0];
							    		reportText = reportText + "\n" + getString(R.string.proxy_port) + ": " + proxyData[1];
						    		} 
			         			  } catch (Exception e) {};
								  
								  } catch (Exception e) { }
								  // Stops at the first result that produced the connected details.
								  break;
							  }
						  }
					  }
				  }
				  // No result both matched the connected BSSID and carried the connected name, so
				  // Wi-Fi is reported as disconnected even though it is on.
				  if (connected == false) {
					  wifiInfo = "<b>WiFi:</b> &nbsp;&nbsp;" + getString(R.string.disconnected) +  "<br>";
					  reportText = reportText +  "\nWiFi: " + getString(R.string.disconnected); 
				  }
			  }
			  else {
				  wifiInfo = "<b>WiFi:</b> &nbsp;&nbsp;" + getString(R.string.off) +  "<br>";
				  reportText = reportText +  "\nWiFi: " + getString(R.string.off); 
			  }
			  										
					
				// The network section is built whether or not Wi-Fi is connected.
				String mobileDataStatus = getString(R.string.disabled);
				if (AppUtils.isMobileDataEnabled(PhoneInfoActivity.this))
					mobileDataStatus = getString(R.string.enabled);
					
				networkInfo = "<b>" + getString(R.string.network_operator) + ":</b> &nbsp;&nbsp;" + telephonyManager.getNetworkOperatorName() + " / " + 
					telephonyManager.getSimOperatorName() + "<br><b>" + getString(R.string.mobile_data) + ":</b> &nbsp;&nbsp;" + mobileDataStatus +
					"<br><b>" + getString(R.string.network_type) + ":</b> &nbsp;&nbsp;" + 
				    AppUtils.getNetworkTypeName(telephonyManager) + "<br>";
				reportText = reportText +  "\n\n" + getString(R.string.network).toUpperCase() +
						"\n" + getString(R.string.network_operator) + ": " + telephonyManager.getNetworkOperatorName() + " / " + 
						telephonyManager.getSimOperatorName() + "\n" + getString(R.string.mobile_data) + ": " + mobileDataStatus +
						"\n" + getString(R.string.network_type)  +": " + 
					    AppUtils.getNetworkTypeName(telephonyManager);
					
					// The tip is added only when both mobile data and GPS are on. mobileDataTip is
					// otherwise left as it was.
					boolean mobileDataEnabled = AppUtils.isMobileDataEnabled(PhoneInfoActivity.this);
					boolean isGpsOn = AppUtils.isGpsEnabled(PhoneInfoActivity.this);
					if (mobileDataEnabled == true && isGpsOn == true) {
						
						mobileDataTip = "<br><small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " +
						         getString(R.string.turn_off) + " " + getString(R.string.mobile_data) + "</b></font></small>"; 
						reportText = reportText +  "\n" + getString(R.string.tip_improve_battery_life) + ": " +
						   getString(R.string.turn_off) + " " + getString(R.string.mobile_data);
					}
					// The tip goes at the end of networkInfo, which is the position
					// PhoneSignalListener relies on when it places the signal line.
					if (mobileDataTip != null)
						networkInfo = networkInfo + mobileDataTip;

				  boolean isGPSEnabled = AppUtils.isGpsEnabled(PhoneInfoActivity.this);
				  reportText = reportText +  "\n\nGPS";
				  // Uses the same location-mode rules as code 15 in onActivityResult, and in the
				  // cases that write a report line it adds the GPS state and the tip to
				  // reportText.
				  if (isGPSEnabled == true) {
					   if (Build.VERSION.SDK_INT >= 19) {
						   if (AppUtils.getLocationMode(PhoneInfoActivity.this) != Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
							   gpsInfo = "<b>GPS:</b> &nbsp;&nbsp;" + getString(R.string.on) + "<br><br>";
							   gpsInfo = gpsInfo + "<small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.set_location_mode) + "</b></font></small>";
							   reportText = reportText +  "\nGPS: " + getString(R.string.on);
							   reportText = reportText +  "\n" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.set_location_mode);
						   }
						   else {
							   gpsInfo = "<b>GPS:</b> &nbsp;&nbsp;" + getString(R.string.on) + "<br>";	
						   }
					   }
					   else {
						   gpsInfo = "<b>GPS:</b> &nbsp;&nbsp;" + getString(R.string.on) + "<br><br>";
						   gpsInfo = gpsInfo + "<small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.swith_off_gps) + "</b></font></small>";
						   reportText = reportText +  "\nGPS: " + getString(R.string.on);
						   reportText = reportText +  "\n" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.swith_off_gps);
					   } 
				  }
				  else {
					  gpsInfo = "<b>GPS:</b> &nbsp;&nbsp;" + getString(R.string.off) + "<br>";
					  reportText = reportText +  "\nGPS: " +  getString(R.string.off);
				  }
				
				  DisplayMetrics metrics = getResources().getDisplayMetrics();
				  // Uses the same brightness percentage as code 16, for example 128 gives about
				  // 50.2, shown as 50 %. A missing setting throws, and this block then skips
				  // straight past the display section.
				  float percent = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f * 100;
				  WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				  Display display = wm.getDefaultDisplay();
				  float refreshRate = display.getRefreshRate();  
			  	
			      displayInfo =  "<b>" + getString(R.string.width) + ":</b> &nbsp;&nbsp;" + metrics.widthPixels + " " + getString(R.string.pixels) + 
					       "<br><b>" + getString(R.string.height) + ":</b> &nbsp;&nbsp;" + metrics.heightPixels + " " + getString(R.string.pixels) + 
					       "<br><b>" + getString(R.string.brightness) + ":</b>  &nbsp;&nbsp;" + (int)percent + " %" +
					       "<br><b>" + getString(R.string.refresh_rate) + ":</b> &nbsp;&nbsp;" + refreshRate + "<br>";
			      reportText = reportText +  "\n\n" + getString(R.string.display).toUpperCase() +
					  "\n" + getString(R.string.width) + ": " + metrics.widthPixels + " " + getString(R.string.pixels) + 
			          "\n" + getString(R.string.height) + ": " + metrics.heightPixels + " " + getString(R.string.pixels) + 
				      "\n" + getString(R.string.brightness) + ": " + (int)percent +  
				      "\n" + getString(R.string.refresh_rate) + ": " + refreshRate;
			      
			      
			      int timeout = 60;
			      try {
					  timeout = Settings.System.getInt(getContentResolver(), 
								Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
			      } catch (Settings.SettingNotFoundException e) { }
					
				  if ((int)percent > 80) {
					  displayInfo = displayInfo + "<br><small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.lower_brightness) + "</b></font></small>";
					  reportText = reportText +  "\n\n" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.lower_brightness);
				  }	
				  // A timeout above 60 s adds advice. The wording depends on whether the
				  // brightness tip was already added just above.
				  if (timeout > 60) {
					  if ((int)percent > 80) {
						  displayInfo = displayInfo + ". <small><font color='#329CCA'><b>" + getString(R.string.set_screen_timeout) + "</b></font></small><br>";
						  reportText = reportText +  ". " + getString(R.string.set_screen_timeout);
					  }
					  else {
						  displayInfo = displayInfo + "<br><small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.set_screen_timeout) + ".</b></font></small><br>";
						  reportText = reportText +  "\n" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.set_screen_timeout) + ".";
					  }
				  }
				  
		  } catch (Exception e) { };

		  // This sits outside the try that covers CPU through display, so the Bluetooth section is
		  // still built when one of those sections throws.
		  BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		  if (btAdapter == null) {
			  bluetoothInfo = "<b>" + getString(R.string.bluetooth) + ":</b> &nbsp;&nbsp;" + getString(R.string.off) + "<br><br>";
			  reportText = reportText +  "\n\n" + getString(R.string.bluetooth) + ": " + getString(R.string.off);
		  }
		  else if  (btAdapter.isEnabled()) {					
			  bluetoothInfo = "<b>" + getString(R.string.bluetooth) + ":</b> &nbsp;&nbsp;" + getString(R.string.on) + "<br><br>";
			  bluetoothInfo = bluetoothInfo + "<small><font color='#329CCA'><b>" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.swith_off_bluetooth_if_not_using) + "</b></font></small>";
			  reportText = reportText +  "\n" + getString(R.string.bluetooth) + ": " + getString(R.string.on);
			  reportText = reportText +  "\n" + getString(R.string.tip_improve_battery_life) + ": " + getString(R.string.swith_off_bluetooth);
		  }
		  else {
			  bluetoothInfo = "<b>" + getString(R.string.bluetooth) + ":</b> &nbsp;&nbsp;" + getString(R.string.off) + "<br><br>";
			  reportText = reportText +  "\n\n" + getString(R.string.bluetooth) + ": " + getString(R.string.off);
		  }
		} catch (Exception e) {}
		// Null is returned on every path.
		return null;
	}
 } 
 
}
