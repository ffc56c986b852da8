// Stand-in for Amazon Mobile Ads' AdListener (com.amazon.device.ads.AdListener) under its readable name. Only
// onAdFailedToLoad is ever called, with NO_FILL: no ad is ever shown.
package com.amazon.device.ads;

public interface AdListener {
	void onAdLoaded(Ad ad, AdProperties properties);

	void onAdFailedToLoad(Ad ad, AdError error);

	void onAdExpanded(Ad ad);

	void onAdCollapsed(Ad ad);

	void onAdDismissed(Ad ad);
}
