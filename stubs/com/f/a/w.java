// Stand-in for the Microsoft Live SDK's LiveOperation (com.microsoft.live): the JSON result of a call.
package com.f.a;

import org.json.JSONObject;

public class w {

	private final JSONObject result;

	w(JSONObject result) {
		this.result = result;
	}

	// getResult
	public JSONObject a() {
		return result;
	}
}
