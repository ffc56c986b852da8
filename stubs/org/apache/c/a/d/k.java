// Stand-in for Apache Mime4j 0.6 TextBody (org.apache.james.mime4j.message.TextBody) under its obfuscated name
// org.apache.c.a.d.k; hands on to the served org.apache.james:apache-mime4j 0.6.1.
package org.apache.c.a.d;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.james.mime4j.message.TextBody;

public class k {
	private final TextBody body;

	k(TextBody body) {
		this.body = body;
	}

	/** writeTo: the decoded text bytes, in the part's own charset. */
	public void a(OutputStream out) throws IOException {
		body.writeTo(out);
	}
}
