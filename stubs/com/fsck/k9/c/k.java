// Stand-in for K-9 Mail's FetchProfile (com.fsck.k9.mail.FetchProfile) under its obfuscated name com.fsck.k9.c.k: the
// list of parts a folder fetch brings in, with FetchProfile.Item as k.a_2.
package com.fsck.k9.c;

import java.util.ArrayList;

public class k extends ArrayList<k.a_2> {
	/**
	 * K-9's Item also lists FLAGS, ENVELOPE, STRUCTURE and BODY_SANE.
	 */
	public enum a_2 {
		// The message body: for a backup mail, its attachment.
		BODY
	}
}
