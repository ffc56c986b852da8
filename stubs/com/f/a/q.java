// Stand-in for the Microsoft Live SDK's LiveAuthListener (com.microsoft.live).
package com.f.a;

public interface q {

	// onAuthComplete
	void a(z status, s session, Object userState);

	// onAuthError
	void a(p exception, Object userState);
}
