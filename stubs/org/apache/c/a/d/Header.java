// Stand-in for Apache Mime4j 0.6 Header (org.apache.james.mime4j.message.Header), whose obfuscated name the code never
// writes (it only chains d.b().a()); hands on to the served org.apache.james:apache-mime4j 0.6.1.
package org.apache.c.a.d;

import java.util.List;

import org.apache.james.mime4j.parser.Field;

public class Header {
	private final org.apache.james.mime4j.message.Header header;

	Header(org.apache.james.mime4j.message.Header header) {
		this.header = header;
	}

	/** getFields: each field's toString() is its raw "Name: value" line. */
	public List<Field> a() {
		return header.getFields();
	}
}
