// Stand-in for the Microsoft Live SDK's LiveAuthException (com.microsoft.live), which no registry serves.
package com.f.a;

public class p extends Exception {

	public p(String message) {
		super(message);
	}
}
