// Stand-in for Amazon Mobile Ads' AdProperties (com.amazon.device.ads.AdProperties) under its readable name; a w as well.
package com.amazon.device.ads;

public interface AdProperties extends w {
}
