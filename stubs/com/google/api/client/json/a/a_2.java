// Stand-in for the Google HTTP client's JSON factory (GsonFactory / JacksonFactory). The Drive stand-in
// parses no JSON, so the factory is only a token handed to Drive.Builder.
package com.google.api.client.json.a;

public class a_2 {

	public a_2() {
	}
}
