// Stand-in for K-9 Mail's K9MailLib (com.fsck.k9.mail.K9MailLib) under its obfuscated name com.fsck.k9.c.n, with its
// DebugStatus interface as n.a_2. The status it keeps switches angus-mail's session debug output in ImapFolder.
package com.fsck.k9.c;

public class n {
	private static a_2 debugStatus;

	public interface a_2 {
		// Debug output on.
		boolean a();

		// Sensitive data (logins, tokens) in the debug output.
		boolean b();
	}

	public static void a(a_2 status) {
		debugStatus = status;
	}

	static boolean debug() {
		return debugStatus != null && debugStatus.a();
	}

	static boolean debugSensitive() {
		return debugStatus != null && debugStatus.b();
	}
}
