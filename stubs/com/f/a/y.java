// Stand-in for the Microsoft Live SDK's LiveOperationListener (com.microsoft.live).
package com.f.a;

public interface y {

	// onComplete
	void a(w operation);

	// onError
	void a(x exception, w operation);
}
