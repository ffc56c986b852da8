/*
 * Drives three separate parts of the app under Robolectric. The phone-info test seeds the
 * telephony, WiFi and brightness shadows. It then opens PhoneInfoActivity through the intent that
 * the main screen's button starts and waits for the sections to fill. Each section and the copied
 * clipboard report are compared against values read back from the same shadows. The sign-in test
 * passes a URL and a callback prefix in through the intent and replays page loads against the
 * WebViewClient the activity installed. The Base64 test feeds the decoder one valid input and one
 * malformed input.
 */
package com.valvorio.easybackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.talvezo.Base64Util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Phone info from the main screen, the web sign-in page and the Base64 decoder. */
@RunWith(RobolectricTestRunner.class)
public class PhoneInfoAndRemainingPartsTest {

	@Test
	public void phoneInfoFillsEverySectionWhenThePhoneRefusesTheImeiAndCopiesTheReport() {
		Context app = RuntimeEnvironment.getApplication();
		// As on API 29 and later: the IMEI is refused.
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		// The operator name is checked twice below: once in the network section and once in the
		// copied report.
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Test Mobile");
		// With an empty scan list, the WiFi line expected below reads "disconnected" when WiFi is
		// on and "off" otherwise.
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>()); // a phone's "none found"
		// Brightness uses the 0–255 scale, so 102 / 255 = 0.4 shows as 40 %.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102); // 40 %
		Activity main = Robolectric.buildActivity(EasyBackupActivity.class).setup().get();
		// find returns the clickable view that carries this label, which for a label inside a row
		// is the row itself.
		find(main.getWindow().getDecorView(), main.getString(R.string.phone_info)).performClick();
		// The main screen only starts the intent, so the info screen is built from that same
		// intent and receives whatever it carries.
		Intent intent = shadowOf(main).getNextStartedActivity();
		PhoneInfoActivity info = Robolectric.buildActivity(PhoneInfoActivity.class, intent).setup().get();

		TextView device = info.findViewById(R.id.textView3), cpu = info.findViewById(R.id.textView6),
				wifi = info.findViewById(R.id.textView2), network = info.findViewById(R.id.textView4),
				gps = info.findViewById(R.id.textView44_1), display = info.findViewById(R.id.textView5),
				bluetooth = info.findViewById(R.id.textView7);
		// Waits on the Bluetooth line becoming visible, for up to 500 rounds of idling plus a 10
		// ms sleep (about 5 seconds). If it never shows, the loop simply ends and the Bluetooth
		// assert below fails.
		for (int i = 0; i < 500 && bluetooth.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		// The expected on/off comes from the adapter's own state, so the check holds whichever
		// default the Bluetooth shadow starts with.
		String onOff = info.getString(BluetoothAdapter.getDefaultAdapter().isEnabled() ? R.string.on : R.string.off);
		int width = info.getResources().getDisplayMetrics().widthPixels;
		assertTrue(text(device), text(device).contains(info.getString(R.string.model) + ": " + Build.MODEL));
		assertTrue(text(device).contains("API level " + Build.VERSION.SDK_INT));
		assertTrue(text(cpu), text(cpu).contains(info.getString(R.string.processor_number) + ":"));
		assertEquals("WiFi: " + info.getString(app.getSystemService(WifiManager.class).isWifiEnabled() ? R.string.disconnected : R.string.off), text(wifi).trim());
		assertTrue(text(network), text(network).contains("Test Mobile"));
		assertTrue(text(gps), text(gps).startsWith("GPS: " + info.getString(app.getSystemService(LocationManager.class).isProviderEnabled("gps") ? R.string.on : R.string.off)));
		// The trailing space after the width stops a number such as 480 from matching the start of
		// 4800.
		assertTrue(text(display), text(display).contains(info.getString(R.string.width) + ": " + width + " "));
		assertTrue(text(display).contains(info.getString(R.string.brightness) + ": 40 %"));
		assertEquals(info.getString(R.string.bluetooth) + ": " + onOff, text(bluetooth).trim());

		// Options, then "copy to clipboard": the plain-text report goes to the clipboard.
		find(info.getWindow().getDecorView(), info.getString(R.string.options)).performClick();
		// The options button opens a popup window rather than a dialog, so the copy entry is
		// looked up in the latest popup's content view.
		find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), info.getString(R.string.copy_to_clipboard)).performClick();
		String report = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
		// The newlines on both sides make the model line a whole line of the report, not part of a
		// longer one.
		assertTrue(report, report.contains("\n" + info.getString(R.string.model) + ": " + Build.MODEL + "\n"));
		assertTrue(report.contains("\n" + info.getString(R.string.width) + ": " + width + " "));
		assertTrue(report.contains("Test Mobile"));
		assertTrue(report.contains(info.getString(R.string.bluetooth) + ": " + onOff));
	}

	@Test
	public void authActivityLoadsTheGivenUrlAndHandsTheCallbackOn() {
		// The page URL travels as the intent's data and the callback prefix as the "callback"
		// extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
				.setData(Uri.parse("http://127.0.0.1:8/authorize?client=eb")).putExtra("callback", "easybackup://box");
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
		WebView web = auth.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:8/authorize?client=eb", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning false means the WebView loads this URL itself, and an ordinary page of the
		// sign-in site must not end the activity.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8/consent"));
		assertFalse(auth.isFinishing());
		// A URL that starts with the callback is taken over: it is sent on as the data of a new
		// activity start, and the sign-in screen finishes.
		assertTrue(client.shouldOverrideUrlLoading(web, "easybackup://box?code=42"));
		assertEquals(Uri.parse("easybackup://box?code=42"), shadowOf(auth).getNextStartedActivity().getData());
		assertTrue(auth.isFinishing());

		// Without a URL there is nothing to sign in to: the page closes.
		assertTrue(Robolectric.buildActivity(AuthActivity.class).setup().get().isFinishing());
	}

	@Test
	public void base64UtilDecodesAKnownTextAndRejectsAnInvalidOne() {
		// The input has a CRLF in the middle, so the decoder is expected to skip line breaks
		// between encoded groups.
		assertEquals("Easy Backup!", new String(Base64Util.decode("RWFzeSBC\r\nYWNrdXAh"), StandardCharsets.UTF_8));
		try {
			// A '=' in the middle of the text is not valid. Any RuntimeException passes, and a
			// normal return reaches fail().
			Base64Util.decode("RWFze=SBC");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	/**
	 * Depth-first search for a TextView whose text equals the label. It returns that view if it
	 * has a click listener or has no parent view, otherwise its parent, and null if nothing in the
	 * tree matches.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v.hasOnClickListeners() || !(v.getParent() instanceof View) ? v : (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The shown text with its runs of spaces (the HTML's &nbsp;) as one space. */
	private static String text(TextView v) {
		// Java's \s does not match U+00A0 by default, so the no-break space is listed in the class
		// beside it.
		return v.getText().toString().replaceAll("[\\s\u00a0]+", " ");
	}

	/**
	 * Wraps InterruptedException in an unchecked exception so the polling loop needs no throws
	 * clause.
	 */
	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
