// Stand-in for Amazon Mobile Ads' Ad (com.amazon.device.ads.Ad) under its readable name; an e as well.
package com.amazon.device.ads;

public interface Ad extends e {
}
