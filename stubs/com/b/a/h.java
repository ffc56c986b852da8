// Stand-in for the Box Java SDK BoxFile (com.box.sdk.BoxFile) under its obfuscated name com.b.a.h, on the local
// Box folder (see b): a() deletes, a(out[, listener]) downloads, a(fields...) gives the asked info fields (size,
// created_at as yyyy-MM-dd'T'HH:mm:ssZ from the file's time, name, id) as JSON text. h.a_2 is its Info.
// Failures throw unchecked exceptions, as the SDK's do.
package com.b.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class h extends j {

	public h(b api, String fileId) {
		super(api, fileId);
	}

	// delete
	public void a() {
		if (!existing().delete())
			throw new IllegalStateException("Cannot delete " + id);
	}

	// download
	public void a(OutputStream out) {
		a(out, null);
	}

	// download with progress
	public void a(OutputStream out, x listener) {
		File file = existing();
		try {
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out, file.length(), listener);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Download failed: " + id, e);
		}
	}

	// getInfo(fields) as JSON text
	public String a(String... fields) {
		File file = existing();
		JSONObject info = new JSONObject();
		try {
			for (String field : fields) {
				if (field.equals("size"))
					info.put(field, file.length());
				else if (field.equals("created_at"))
					info.put(field, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(file.lastModified())));
				else if (field.equals("name"))
					info.put(field, file.getName());
				else if (field.equals("id"))
					info.put(field, id);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// Returns JSON text rather than the SDK's BoxFile.Info object.
		return info.toString();
	}

	private File existing() {
		File file = file();
		if (!file.isFile())
			throw new IllegalStateException("No file " + id);
		return file;
	}

	public static class a_2 extends j.a_2 {

		a_2(String name, String id) {
			super(name, id);
		}
	}
}
