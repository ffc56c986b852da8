// Stand-in for the Google HTTP client's AndroidHttp (newCompatibleTransport). The Drive stand-in works on
// a local folder and sends nothing, so the transport is only a token handed to Drive.Builder.
package com.google.api.client.a.a.a;

public class a_2 {

	private a_2() {
	}

	// newCompatibleTransport
	public static a_2 a() {
		return new a_2();
	}
}
