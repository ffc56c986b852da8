// Stand-in for Amazon Mobile Ads' AdError (com.amazon.device.ads.AdError) under its obfuscated name m, with its error
// code enum m.a_2; AdError extends it.
package com.amazon.device.ads;

public class m {
	public enum a_2 {
		NO_FILL
	}

	private final a_2 code;

	m(a_2 code) {
		this.code = code;
	}

	/** getCode */
	public a_2 a() {
		return code;
	}
}
