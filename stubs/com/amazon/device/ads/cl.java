// Stand-in for Amazon Mobile Ads' InterstitialAd (com.amazon.device.ads.InterstitialAd) under its obfuscated name cl.
// No ad is ever shown: loading reports NO_FILL to the listener and showing does nothing.
package com.amazon.device.ads;

import android.content.Context;

public class cl implements Ad {
	private p listener;

	public cl(Context context) {
	}

	/** setListener */
	public void a(p listener) {
		this.listener = listener;
	}

	/** loadAd: reports no fill. */
	public void b() {
		// Calls back before returning; the SDK loads asynchronously.
		if (listener != null)
			listener.a(this, new AdError(m.a_2.NO_FILL));
	}

	/** showAd: there is never an ad to show. */
	public void h() {
	}
}
