// Stand-in for Amazon Mobile Ads' banner view AdLayout (com.amazon.device.ads.AdLayout): an empty FrameLayout that
// layouts inflate. No ad is ever shown: loading reports NO_FILL to the listener.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
	private AdListener listener;

	public AdLayout(Context context) {
		super(context);
	}

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Takes an AdListener or a p (which is one). */
	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/** loadAd: reports no fill. */
	public void e() {
		// Reports NO_FILL before returning; the SDK answers later, after a network request.
		if (listener != null)
			listener.onAdFailedToLoad(this, new AdError(m.a_2.NO_FILL));
	}
}
