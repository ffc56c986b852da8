// Stand-in for the Microsoft Live SDK's LiveStatus (com.microsoft.live), which no registry serves.
package com.f.a;

public enum z {
	UNKNOWN, CONNECTED, NOT_CONNECTED
}
