// Stand-in for Apache Mime4j 0.6 Multipart (org.apache.james.mime4j.message.Multipart) under its obfuscated name
// org.apache.c.a.d.j; hands on to the served org.apache.james:apache-mime4j 0.6.1.
package org.apache.c.a.d;

import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Multipart;

public class j {
	private final Multipart multipart;

	j(Multipart multipart) {
		this.multipart = multipart;
	}

	/** getBodyParts: each part as a d. */
	public List<d> c() {
		List<d> parts = new ArrayList<d>();
		for (BodyPart part : multipart.getBodyParts())
			parts.add(new d(part) {});
		return parts;
	}
}
