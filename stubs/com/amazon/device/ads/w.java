// Stand-in for Amazon Mobile Ads' AdProperties (com.amazon.device.ads.AdProperties) under its obfuscated name w.
// No ad ever loads, so none is ever made.
package com.amazon.device.ads;

public interface w {
}
