// Stand-in for Amazon Mobile Ads' AdListener (com.amazon.device.ads.AdListener) under its obfuscated name p: an
// AdListener whose readable callbacks hand on to the obfuscated ones.
package com.amazon.device.ads;

public interface p extends AdListener {
	/** onAdLoaded */
	void a(e ad, w properties);

	/** onAdFailedToLoad */
	void a(e ad, m error);

	/** onAdExpanded */
	void a(e ad);

	/** onAdCollapsed */
	void b(e ad);

	/** onAdDismissed */
	void c(e ad);

	@Override
	default void onAdLoaded(Ad ad, AdProperties properties) {
		a(ad, properties);
	}

	@Override
	default void onAdFailedToLoad(Ad ad, AdError error) {
		a(ad, error);
	}

	@Override
	default void onAdExpanded(Ad ad) {
		a(ad);
	}

	@Override
	default void onAdCollapsed(Ad ad) {
		b(ad);
	}

	@Override
	default void onAdDismissed(Ad ad) {
		c(ad);
	}
}
