/*
 * Runs a web sign-in page inside a WebView, loading the URI from the launching intent's data. The
 * first navigation whose URL starts with the callback prefix is handed to another activity as
 * intent data, and this activity then closes. Cookies are wiped before loading, and a spinner
 * follows page loads. A load or SSL error shows a dialog whose OK button finishes the activity.
 */
package com.valvorio.easybackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.GoogleAnalytics;

@SuppressLint({"NewApi", "NewApi", "SetJavaScriptEnabled"})
public class AuthActivity extends Activity {

	private WebView webView;
	private ProgressDialog progressDialog;
	private String callbackUrl;

	@SuppressLint({ "NewApi" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_activity);

		// The "callback" extra overrides the default prefix. With no extras at all, getExtras()
		// returns null and the catch falls back to the same default.
		try {
			Bundle b = getIntent().getExtras();
			if(b.getString("callback") != null){
				callbackUrl = b.getString("callback");
			} else{
				callbackUrl = "easybackup://gmail";
			}
		}
		catch (Exception e){
			callbackUrl = "easybackup://gmail";
		}
		
		/* Analytics */
		try {
			// Called only so the app tracker gets created and cached; the returned tracker is not
			// kept.
			AppEasyBackup application = (AppEasyBackup) getApplication();
			application.getTracker(AppEasyBackup.TrackerType.APP_TRACKER);
		}
		catch (Exception e){}

		Uri authUri = getIntent().getData();
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.loading) + ". " + getString(R.string.please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Draw the scroll bars over the content at the view's edge
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Remove any existing SSL preferences
		webView.clearSslPreferences();
		webView.setWebViewClient(new WebViewClient() {			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {showError(description);}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling refuses the certificate, so the page does not load over that
				// connection.
				handler.cancel();
				showError(getString(R.string.ssl_error));
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {if (!isFinishing()) progressDialog.show();}

			@Override
			public void onPageFinished(WebView view, String url) {if (!isFinishing()) progressDialog.dismiss();}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean finished = url.startsWith(callbackUrl);
				if (finished) {
					Intent intent = new Intent().setData(Uri.parse(url));
					startActivity(intent);
					finish();
				}
				// Returning true keeps the WebView from loading the callback URL itself, while
				// false lets every other URL load normally.
				return finished;
			}
		});	
		// clear the cookies before start authorisation
		clearCookies();
		// without a URI to load, close the activity
		try{
			webView.loadUrl(authUri.toString());
		}
		catch (Exception e){finish();}
	}

	private void showError(String description) {
		// Skipped while finishing, so an error that arrives after finish() shows no dialog on a
		// closing window.
		if (!isFinishing()) {
			AlertDialog alertDialog = new AlertDialog.Builder(AuthActivity.this)
			.setMessage(description)
			.setTitle(getString(R.string.status_unknown_error))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			})
			.create();
			alertDialog.show();
		}
	}

	private void clearCookies() {
		// A CookieSyncManager must exist before CookieManager is used on older Android versions.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.stopLoading();
		progressDialog.dismiss();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported only while the "analytics" preference is true, which is its
		// value when unset.
		boolean track = AppUtils.getDefaultPrefBoolean(this, "analytics", true);
		if (track){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);}
	}
	@Override
	public void onStop() {
		super.onStop();
		boolean track = AppUtils.getDefaultPrefBoolean(this, "analytics", true);
		if (track){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
