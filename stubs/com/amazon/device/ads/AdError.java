// Stand-in for Amazon Mobile Ads' AdError (com.amazon.device.ads.AdError) under its readable name; an m as well.
package com.amazon.device.ads;

public class AdError extends m {
	AdError(m.a_2 code) {
		super(code);
	}
}
