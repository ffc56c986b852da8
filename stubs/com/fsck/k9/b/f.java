// Stand-in for K-9 Mail's MIME message (com.fsck.k9.mail.internet.MimeMessage) under its obfuscated name
// com.fsck.k9.b.f; hands on to the served angus-mail's jakarta.mail.internet.MimeMessage that it wraps.
package com.fsck.k9.b;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.OutputStream;

public class f {
	private final MimeMessage message;

	public f(MimeMessage message) {
		this.message = message;
	}

	// Writes the message in RFC 822 form.
	public void a(OutputStream out) throws IOException, MessagingException {
		message.writeTo(out);
	}

	// The Message-ID header, which writing the message has set.
	public String d() throws MessagingException {
		return message.getMessageID();
	}
}
