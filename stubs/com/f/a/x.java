// Stand-in for the Microsoft Live SDK's LiveOperationException (com.microsoft.live), which no registry serves.
package com.f.a;

public class x extends Exception {

	public x(String message) {
		super(message);
	}
}
