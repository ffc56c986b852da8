// Stand-in for Apache Mime4j 0.6 Entity (org.apache.james.mime4j.message.Entity) under its obfuscated name
// org.apache.c.a.d.d; hands on to the served org.apache.james:apache-mime4j 0.6.1.
package org.apache.c.a.d;

import org.apache.james.mime4j.message.Body;
import org.apache.james.mime4j.message.Entity;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.TextBody;

public abstract class d {
	final Entity entity;

	d(Entity entity) {
		this.entity = entity;
	}

	/** getHeader */
	public Header b() {
		return new Header(entity.getHeader());
	}

	/** getBody: a j (Multipart), a k (TextBody), an i (embedded Message), or else mime4j's own Body. */
	public Object c() {
		Body body = entity.getBody();
		if (body instanceof Multipart)
			return new j((Multipart) body);
		if (body instanceof TextBody)
			return new k((TextBody) body);
		if (body instanceof Message)
			return new i((Message) body);
		return body;
	}

	/** getMimeType */
	public String d() {
		return entity.getMimeType();
	}

	/** isMimeType */
	public boolean a(String type) {
		return entity.isMimeType(type);
	}

	/** isMultipart */
	public boolean e() {
		return entity.isMultipart();
	}
}
