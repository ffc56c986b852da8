// Stand-in for the Google HTTP client's DateTime (com.google.api.client.util), as model.File.getCreatedTime
// returns it; a() is the value in milliseconds since the epoch.
package com.google.api.client.util;

/**
 * Has no RFC 3339 toString, unlike the library.
 */
public class DateTime {

	private final long value;

	public DateTime(long value) {
		this.value = value;
	}

	// getValue
	public long a() {
		return value;
	}
}
