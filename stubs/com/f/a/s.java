// Stand-in for the Microsoft Live SDK's LiveConnectSession (com.microsoft.live): holds the access token
// that the stand-in sign-in (o) gives out.
package com.f.a;

public class s {

	private final String accessToken;

	s(String accessToken) {
		this.accessToken = accessToken;
	}

	// getAccessToken
	public String a() {
		return accessToken;
	}
}
