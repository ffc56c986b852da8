// Stand-in for K-9 Mail's Message (com.fsck.k9.mail.Message) under its obfuscated name com.fsck.k9.c.o: an IMAP
// message known by its folder and UID; the work is done by ImapFolder through angus-mail.
package com.fsck.k9.c;

public class o {
	private final ImapFolder folder;
	private final String uid;

	public o(ImapFolder folder, String uid) {
		this.folder = folder;
		this.uid = uid;
	}

	public ImapFolder c() {
		return folder;
	}

	public String d() {
		return uid;
	}

	// Deletes the message; with a trash folder name, a copy is left there first.
	public void e(String trashFolderName) throws Exception {
		folder.delete(uid, trashFolderName);
	}
}
