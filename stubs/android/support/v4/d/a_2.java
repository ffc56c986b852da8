// Stand-in for the support library's DocumentFile under its obfuscated name android.support.v4.d.a_2: the same class
// as the stand-in android.support.v4.provider.DocumentFile, which does the work, under the obfuscated member names.
package android.support.v4.d;

import java.io.File;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

public class a_2 extends DocumentFile {
	public a_2(File file) {
		super(file);
	}

	/** fromTreeUri */
	public static a_2 a(Context context, Uri treeUri) {
		return (a_2) fromTreeUri(context, treeUri);
	}

	/** findFile */
	public a_2 b(String displayName) {
		return (a_2) findFile(displayName);
	}

	/** createDirectory */
	public a_2 a(String displayName) {
		return (a_2) createDirectory(displayName);
	}

	/** createFile */
	public a_2 a(String mimeType, String displayName) {
		return (a_2) createFile(mimeType, displayName);
	}

	/** getUri */
	public Uri a() {
		return getUri();
	}

	/** delete */
	public boolean c() {
		return delete();
	}
}
