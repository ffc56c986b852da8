// Stand-in for Amazon Mobile Ads' Ad (com.amazon.device.ads.Ad) under its obfuscated name e; Ad extends it.
package com.amazon.device.ads;

public interface e {
}
