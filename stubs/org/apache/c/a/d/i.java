// Stand-in for Apache Mime4j 0.6 Message (org.apache.james.mime4j.message.Message) under its obfuscated name
// org.apache.c.a.d.i; hands on to the served org.apache.james:apache-mime4j 0.6.1.
package org.apache.c.a.d;

import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mime4j.message.Message;

public class i extends d {
	/** Parses a whole message from the stream. */
	public i(InputStream in) throws IOException {
		super(new Message(in));
	}

	i(Message message) {
		super(message);
	}
}
