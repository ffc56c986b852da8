// Stand-in for the support library's DocumentFile (android.support.v4.provider.DocumentFile), over plain java.io.File:
// a tree Uri's document id "primary:path" is Environment.getExternalStorageDirectory()/path (another volume id "X:path"
// is /storage/X/path), and a file:// Uri is its own path.
package android.support.v4.provider;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class DocumentFile {
	protected final File file;

	protected DocumentFile(File file) {
		this.file = file;
	}

	public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
		if ("file".equals(treeUri.getScheme()))
			return new DocumentFile(new File(treeUri.getPath()));
		String[] id = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
		File root = "primary".equalsIgnoreCase(id[0]) ? Environment.getExternalStorageDirectory() : new File("/storage", id[0]);
		return new DocumentFile(id.length > 1 && id[1].length() > 0 ? new File(root, id[1]) : root);
	}

	/** The child named displayName, or null. */
	public DocumentFile findFile(String displayName) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				if (child.getName().equals(displayName))
					return new DocumentFile(child);
		return null;
	}

	/** The child folder displayName, made if missing; null if it cannot be made. */
	public DocumentFile createDirectory(String displayName) {
		File dir = new File(file, displayName);
		return dir.mkdir() || dir.isDirectory() ? new DocumentFile(dir) : null;
	}

	/** The child file displayName, made empty if missing; null if it cannot be made. */
	public DocumentFile createFile(String mimeType, String displayName) {
		File child = new File(file, displayName);
		try {
			// mimeType is ignored and an existing file of that name is reused; the support library
			// passes the type on to the documents provider.
			return child.createNewFile() || child.isFile() ? new DocumentFile(child) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** A file:// Uri, which ContentResolver.openOutputStream accepts. */
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	/** Deletes this file, or this folder with all it holds. */
	public boolean delete() {
		return delete(file);
	}

	private static boolean delete(File target) {
		File[] children = target.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return target.delete();
	}
}
