/*
 * Every operation reaches the server through a Callable built by connection, which opens a new
 * store on each call and returns the named folder unopened. accountFolder fills that Callable from
 * the settings; the upload methods fill it from their arguments or settings. Each operation closes
 * the folder and its store through close in a finally block. A backup is recognised by its first
 * attachment whose name ends in .zip, and its size comes from a size parameter written into that
 * attachment's Content-Disposition at upload.
 */
package com.valvorio.easybackup;

import android.content.Context;
import android.text.format.DateFormat;

import com.fsck.k9.c.ImapFolder;
import com.fsck.k9.c.o;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The IMAP backup store (Gmail by default). Backups are mails in one folder, each with the backup zip as its
 * attachment. The account is the one PrefsImapActivity sets: server_address (host:port), server_protocol ("+ssl+"
 * for IMAPS, "+tls+" for STARTTLS, anything else plain IMAP) and either the login and password or, with
 * server_authentication "xoauth", oauth2_user and oauth2_token (XOAUTH2). Mail session properties named "mail.*"
 * that are set as system properties apply too, e.g. mail.imaps.ssl.trust with mail.imaps.ssl.checkserveridentity
 * "false" for a server with a self-signed certificate.
 */
public class GmailBackup {

	private final Context context;

	public GmailBackup(Context context) {
		this.context = context;
		// Every instance gives ImapFolder the same directory, private to the app, which getDir
		// creates if it is missing.
		ImapFolder.setTempDirectory(context.getDir("easybackupgmailtmp", Context.MODE_PRIVATE));
	}

	/**
	 * Backups listed by searchMessages: parallel lists, one entry per mail with a .zip attachment, newest first.
	 */
	public static class SearchResult {
		/**
		 * The four lists grow together, so index i of each list describes the same mail.
		 */
		private final List<String> subjects = new ArrayList<String>();
		private final List<String> sizes = new ArrayList<String>();
		private final List<String> dates = new ArrayList<String>();
		private final List<o> messages = new ArrayList<o>();

		/** Attachment names. */
		public List<String> a() {
			return subjects;
		}

		/** Attachment sizes in bytes, as text. */
		public List<String> b() {
			return sizes;
		}

		/** Mail dates, formatted with list_date_preference. */
		public List<String> c() {
			return dates;
		}

		public List<o> d() {
			return messages;
		}

		public List<String> getSubjects() {
			return subjects;
		}

		public List<String> getSizes() {
			return sizes;
		}

		public List<String> getDates() {
			return dates;
		}

		public List<o> getMessages() {
			return messages;
		}
	}

	/**
	 * Opens the folder, creating it when missing. Returns it, or null when the account cannot be reached.
	 */
	public Object openFolder(String name) {
		Folder folder = null;
		try {
			final Callable<Folder> opener = accountFolder(name);
			// The folder is opened only to check that connecting and creating work. finally then
			// closes it and its store, and the returned ImapFolder keeps the opener so it can
			// connect again on its own.
			folder = opener.call();
			if (!folder.exists()) {
				folder.create(Folder.HOLDS_MESSAGES);
			}
			folder.open(Folder.READ_ONLY);
			return new ImapFolder(opener);
		} catch (Exception e) {
			return null;
		} finally {
			close(folder);
		}
	}

	public boolean uploadBackupWithPassword(String zipName, String subject, String protocol, String email, String password, String serverAddress, String folder, String markAsRead) {
		try {
			return upload(connection(serverAddress, protocol, email, password, false, folder), zipName, subject, email, markAsRead);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean uploadBackupWithToken(String zipName, String subject, String user, String oauthToken, String unused, String folder, String markAsRead) {
		try {
			// This path takes the server and protocol from the settings, defaulting to
			// imap.gmail.com:993 over SSL, and sends the token through XOAUTH2.
			return upload(connection(AppUtils.getDefaultPrefString(context, "server_address", "imap.gmail.com:993"),
					AppUtils.getDefaultPrefString(context, "server_protocol", "+ssl+"), user, oauthToken, true, folder), zipName, subject, user, markAsRead);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lists the backup mails of the folder: an empty result when the folder does not exist, null when the account
	 * cannot be reached.
	 */
	public SearchResult searchMessages(String folderName) {
		Folder folder = null;
		try {
			final Callable<Folder> opener = accountFolder(folderName);
			final ImapFolder k9Folder = new ImapFolder(opener);
			final SearchResult result = new SearchResult();
			folder = opener.call();
			if (!folder.exists()) {
				// A missing folder gives an empty result rather than null, so a caller can tell
				// "no backups" apart from a failed connection.
				return result;
			}
			folder.open(Folder.READ_ONLY);
			final Message[] messages = fetchedMessages(folder);
			final String dateFormat = AppUtils.getDefaultPrefString(context, "list_date_preference", "yyyy-MM-dd kk:mm:ss");
			// Messages come back in folder order, with the newest mail last, so walking backwards
			// lists the newest first. Mails without a zip attachment add nothing.
			for (int i = messages.length - 1; i >= 0; i--) {
				final Part zip = zipPart(messages[i]);
				if (zip != null) {
					result.subjects.add(zip.getFileName());
					result.sizes.add(String.valueOf(decodedSize(zip)));
					result.dates.add(String.valueOf(DateFormat.format(dateFormat, mailDate(messages[i]))));
					// The UID identifies the mail because message numbers shift when mails are
					// expunged. The cast assumes the folder implements UIDFolder, and any failure
					// makes the whole search return null.
					result.messages.add(new o(k9Folder, String.valueOf(((UIDFolder) folder).getUID(messages[i]))));
				}
			}
			return result;
		} catch (Exception e) {
			return null;
		} finally {
			close(folder);
		}
	}

	/**
	 * Deletes the backup mails of the folder dated before the cutoff (milliseconds since the epoch).
	 */
	public void deleteOldBackups(String folderName, long cutoffMillis) {
		Folder folder = null;
		try {
			folder = accountFolder(folderName).call();
			if (!folder.exists()) {
				return;
			}
			// Read-write access is needed both to set the DELETED flag and to expunge.
			folder.open(Folder.READ_WRITE);
			for (Message message : fetchedMessages(folder)) {
				final Date date = mailDate(message);
				// Only dated mails that carry a zip are removed. A mail with no sent or received
				// date, or without a .zip attachment, stays.
				if (date != null && date.getTime() < cutoffMillis && zipPart(message) != null) {
					message.setFlag(Flags.Flag.DELETED, true);
				}
			}
			// If anything throws before this point, close passes false, so mails already flagged
			// are not expunged on close.
			folder.expunge();
		} catch (Exception e) {
			// nothing deleted from here on
		} finally {
			close(folder);
		}
	}

	/**
	 * Appends a mail to the folder (created when missing) with the zip at the path zipName as its
	 * attachment, seen or not as markAsRead ("true"/"false", or gmail_mark_as_read when null) says.
	 */
	private boolean upload(Callable<Folder> opener, String zipName, String subject, String user, String markAsRead) throws Exception {
		final File zip = new File(zipName);
		// A missing zip returns false before any connection is made.
		if (!zip.isFile()) {
			return false;
		}
		final Folder folder = opener.call();
		try {
			if (!folder.exists()) {
				folder.create(Folder.HOLDS_MESSAGES);
			}
			// The cast picks the Session constructor, which a bare null would leave ambiguous. The
			// message is only appended to a folder, never transported, so it needs no session.
			final MimeMessage message = new MimeMessage((Session) null);
			// When a user is known, the mail is both from and to that address.
			if (user != null && user.length() > 0) {
				message.setFrom(new InternetAddress(user));
				message.setRecipients(Message.RecipientType.TO, user);
			}
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			final MimeBodyPart text = new MimeBodyPart();
			text.setText(subject, "UTF-8");
			final MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(zip, "application/zip", "base64");
			// The RFC 2183 size, which searchMessages reads back: servers give only the encoded size.
			final ContentDisposition disposition = new ContentDisposition(attachment.getHeader("Content-Disposition", null));
			disposition.setParameter("size", String.valueOf(zip.length()));
			attachment.setHeader("Content-Disposition", disposition.toString());
			message.setContent(new MimeMultipart(text, attachment));
			// A markAsRead of "true" in any letter case marks the mail seen, any other text leaves
			// it unseen, and null falls back to gmail_mark_as_read.
			message.setFlag(Flags.Flag.SEEN, markAsRead != null ? Boolean.parseBoolean(markAsRead)
					: AppUtils.getDefaultPrefBoolean(context, "gmail_mark_as_read", false));
			message.saveChanges();
			folder.appendMessages(new Message[] { message });
			return true;
		} finally {
			close(folder);
		}
	}

	/**
	 * The folder of the account in the settings.
	 */
	private Callable<Folder> accountFolder(String name) {
		final String address = AppUtils.getDefaultPrefString(context, "server_address", "imap.gmail.com:993");
		final String protocol = AppUtils.getDefaultPrefString(context, "server_protocol", "+ssl+");
		// The default is xoauth, so an account never set to another method signs in with
		// oauth2_user and oauth2_token.
		if (AppUtils.getDefaultPrefString(context, "server_authentication", "xoauth").contentEquals("xoauth")) {
			return connection(address, protocol, AppUtils.getDefaultPrefString(context, "oauth2_user", null),
					AppUtils.getDefaultPrefString(context, "oauth2_token", null), true, name);
		}
		return connection(address, protocol, AppUtils.getCredential(context, "login_email", ""),
				AppUtils.getCredential(context, "login_password", ""), false, name);
	}

	/**
	 * Returns the named folder, unopened, on a newly connected store each time it is called.
	 */
	private static Callable<Folder> connection(String address, final String protocol, final String user, final String secret, boolean xoauth, final String name) {
		final String scheme = protocol != null && protocol.contains("ssl") ? "imaps" : "imap";
		// lastIndexOf takes the port after the final colon: imap.gmail.com:993 gives host
		// imap.gmail.com and port 993. An address without a colon gets 993 for imaps and 143
		// otherwise. A port that is not a number throws here, before any connection is made.
		final int colon = address.lastIndexOf(':');
		final String host = colon > 0 ? address.substring(0, colon).trim() : address.trim();
		final int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1).trim()) : scheme.equals("imaps") ? 993 : 143;
		// System properties serve as the defaults, so the values put below win and every other
		// mail.* setting comes from the system.
		final Properties properties = new Properties(System.getProperties());
		properties.put("mail." + scheme + ".connectiontimeout", "30000");
		properties.put("mail." + scheme + ".timeout", "120000");
		if (protocol != null && protocol.contains("tls")) {
			properties.put("mail.imap.starttls.enable", "true");
			properties.put("mail.imap.starttls.required", "true");
		}
		if (xoauth) {
			// With XOAUTH2, the token travels in the password slot of store.connect.
			properties.put("mail." + scheme + ".auth.mechanisms", "XOAUTH2");
		}
		final Session session = ImapFolder.session(properties);
		return new Callable<Folder>() {
			@Override
			public Folder call() throws Exception {
				// Each call makes its own store, which is why close shuts the store its folder
				// came from.
				final Store store = session.getStore(scheme);
				store.connect(host, port, user, secret);
				return store.getFolder(name);
			}
		};
	}

	private static Message[] fetchedMessages(Folder folder) throws Exception {
		final Message[] messages = folder.getMessages();
		final FetchProfile profile = new FetchProfile();
		profile.add(FetchProfile.Item.ENVELOPE);
		profile.add(FetchProfile.Item.CONTENT_INFO);
		profile.add(UIDFolder.FetchProfileItem.UID);
		// A single fetch loads the envelopes, structure and UIDs for all messages, so the loops
		// that follow read dates, attachment names and UIDs from what was fetched.
		folder.fetch(messages, profile);
		return messages;
	}

	/**
	 * The first attachment whose name ends in .zip, or null.
	 */
	private static Part zipPart(Part part) throws Exception {
		// The search is depth-first through nested multiparts, and the match is case-sensitive:
		// backup.zip matches, BACKUP.ZIP does not.
		if (part.isMimeType("multipart/*")) {
			final Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				final Part zip = zipPart(multipart.getBodyPart(i));
				if (zip != null) {
					return zip;
				}
			}
			return null;
		}
		return part.getFileName() != null && part.getFileName().endsWith(".zip") ? part : null;
	}

	/**
	 * The size parameter of the attachment's Content-Disposition. Without one, the encoded size the server gives,
	 * taken back to bytes for Base64 in lines of 76 characters and CRLF, within the two bytes of padding.
	 */
	private static long decodedSize(Part part) throws Exception {
		final String[] disposition = part.getHeader("Content-Disposition");
		final String sizeParameter = disposition != null ? new ContentDisposition(disposition[0]).getParameter("size") : null;
		if (sizeParameter != null) {
			return Long.parseLong(sizeParameter.trim());
		}
		// An unknown size (-1) counts as 0.
		final long size = Math.max(part.getSize(), 0);
		if (!"base64".equalsIgnoreCase(((MimePart) part).getEncoding())) {
			return size;
		}
		// Each 78 characters of encoded text hold 76 characters of Base64 plus CRLF, so (size +
		// 77) / 78 counts the lines. A 3000-byte zip is 4000 Base64 characters in 53 lines, 4106
		// characters in all: 4106 - 106 = 4000, and times 3/4 gives 3000.
		return (size - 2 * ((size + 77) / 78)) * 3 / 4;
	}

	private static Date mailDate(Message message) throws Exception {
		return message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
	}

	private static void close(Folder folder) {
		if (folder == null) {
			return;
		}
		try {
			// close(false) does not expunge. Each step has its own try, so the store is closed
			// even when closing the folder fails.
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
}
