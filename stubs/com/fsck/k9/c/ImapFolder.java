// Stand-in for K-9 Mail's IMAP folder (the code never names its type; it only reaches it through
// com.fsck.k9.c.o.c()) together with the temporary directory of K-9's BinaryTempFileBody and the mail session that
// K-9's store would open, with K-9's debug status (com.fsck.k9.c.n) applied. It hands on to the served
// angus-mail: the opener that the caller gives returns the jakarta.mail folder on a connected store, and every
// operation opens it, works, then closes folder and store, so the messages handed out stay usable after the
// connection that listed them has gone. A fetch of BODY writes the Base64 body of each message's attachment (of the
// message itself when it has none) to a new file body<digits>.tmp in the temporary directory.
package com.fsck.k9.c;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

public class ImapFolder {
	private static File tempDirectory;
	private final Callable<Folder> opener;

	public ImapFolder(Callable<Folder> opener) {
		this.opener = opener;
	}

	public static void setTempDirectory(File directory) {
		tempDirectory = directory;
	}

	// The mail session for a store, with the debug status set through n.a applied.
	public static Session session(Properties properties) {
		properties.put("mail.debug.auth", String.valueOf(n.debugSensitive()));
		final Session session = Session.getInstance(properties);
		session.setDebug(n.debug());
		return session;
	}

	// Fetch; the listener gets no calls.
	public void a(List<o> messages, k fetchProfile, Object listener) throws Exception {
		// Only BODY is acted on and any other fetch item is ignored, unlike K-9, which also
		// fetches flags, envelope and structure.
		if (!fetchProfile.contains(k.a_2.BODY)) {
			return;
		}
		final Folder folder = open(Folder.READ_ONLY);
		try {
			for (o message : messages) {
				final MimePart part = attachment(message(folder, message.d()));
				final File dir = tempDirectory != null ? tempDirectory : new File(System.getProperty("java.io.tmpdir"));
				dir.mkdirs();
				final boolean base64 = "base64".equalsIgnoreCase(part.getEncoding());
				final InputStream in = !base64 ? part.getInputStream()
						: part instanceof MimeBodyPart ? ((MimeBodyPart) part).getRawInputStream() : ((MimeMessage) part).getRawInputStream();
				// The file is written but never set as the message's body, unlike K-9, which gives
				// each fetched message its body.
				final OutputStream fileOut = new FileOutputStream(File.createTempFile("body", null, dir));
				final OutputStream out = base64 ? fileOut : Base64.getMimeEncoder().wrap(fileOut);
				try {
					final byte[] buffer = new byte[16384];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			close(folder);
		}
	}

	// Deletes the message with this UID, copying it first to trashFolderName when that is not null.
	void delete(String uid, String trashFolderName) throws Exception {
		final Folder folder = open(Folder.READ_WRITE);
		try {
			final Message message = message(folder, uid);
			if (trashFolderName != null) {
				folder.copyMessages(new Message[] { message }, folder.getStore().getFolder(trashFolderName));
			}
			message.setFlag(jakarta.mail.Flags.Flag.DELETED, true);
			folder.expunge();
		} finally {
			close(folder);
		}
	}

	private Folder open(int mode) throws Exception {
		final Folder folder = opener.call();
		try {
			folder.open(mode);
		} catch (Exception e) {
			close(folder);
			throw e;
		}
		return folder;
	}

	private static void close(Folder folder) {
		try {
			if (folder.isOpen()) {
				folder.close(false);
			}
		} catch (Exception e) {
			// closing anyway
		}
		try {
			folder.getStore().close();
		} catch (Exception e) {
			// already closed
		}
	}

	private static MimeMessage message(Folder folder, String uid) throws MessagingException {
		final MimeMessage message = (MimeMessage) ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid.trim()));
		if (message == null) {
			throw new MessagingException("No message with UID " + uid + " in " + folder.getFullName());
		}
		return message;
	}

	// The first part with a file name, else the message itself.
	private static MimePart attachment(MimeMessage message) throws Exception {
		final MimePart part = named(message);
		return part != null ? part : message;
	}

	private static MimePart named(Part part) throws Exception {
		if (part.isMimeType("multipart/*")) {
			final Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				final MimePart found = named(multipart.getBodyPart(i));
				if (found != null) {
					return found;
				}
			}
			return null;
		}
		return part.getFileName() != null ? (MimePart) part : null;
	}
}
