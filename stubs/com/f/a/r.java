// Stand-in for the Microsoft Live SDK's LiveConnectClient (com.microsoft.live, REST v5), which no registry
// serves. No server can be reached, so the calls act on a local folder: the system property
// "easybackup.onedrive.dir" (default <java.io.tmpdir>/easybackup-onedrive). "me/skydrive" is that folder;
// every other item's id is its path relative to it. Paths understood: "<id>" (the item),
// "<id>/files" (its children), "<id>/files?filter=folders" (child folders), "<id>/content?download=true"
// (the file's content). Items are {id, name, type, size, created_time, updated_time, from:{name}}.
// The work is done on the calling thread; listeners are called on the main thread, as the SDK calls them.
package com.f.a;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.LongConsumer;

public class r {

	static final String ROOT_ID = "me/skydrive";
	// sign-in marker written by o; never listed
	static final String MARKER = ".live_session";

	private final s session;

	public r(s session) {
		this.session = session;
	}

	// getAsync
	public w b(String path, y listener) {
		return run(() -> {
			if (path.endsWith("/files") || path.endsWith("/files?filter=folders")) {
				boolean foldersOnly = path.endsWith("?filter=folders");
				JSONArray data = new JSONArray();
				for (File child : children(item(path.substring(0, path.lastIndexOf("/files")))))
					if (!foldersOnly || child.isDirectory())
						data.put(describe(child));
				return json(new JSONObject(), "data", data);
			}
			return describe(item(path));
		}, listener);
	}

	// postAsync: makes the folder {"name": ...} inside the folder at path
	public w a(String path, JSONObject body, y listener) {
		return run(() -> {
			File parent = item(path);
			String name = body.optString("name");
			if (!parent.isDirectory() || !validName(name))
				throw new x("request_body_invalid: no folder can be made here named \"" + name + "\"");
			File folder = new File(parent, name);
			if (folder.exists())
				throw new x("resource_already_exists: " + name);
			if (!folder.mkdir())
				throw new x("The folder " + name + " could not be made.");
			return describe(folder);
		}, listener);
	}

	// deleteAsync; the listener may be null
	public w a(String path, y listener) {
		return run(() -> {
			delete(path);
			return new JSONObject();
		}, listener);
	}

	// delete
	public w a(String path) throws x {
		delete(path);
		return new w(new JSONObject());
	}

	// download
	public u b(String path) throws x {
		try {
			return new u(new FileInputStream(content(path)));
		} catch (FileNotFoundException e) {
			throw new x(e.getMessage());
		}
	}

	// downloadAsync: writes the content of path to target
	public u a(String path, File target, v listener) {
		u operation = new u(null);
		try {
			File source = content(path);
			int total = (int) source.length();
			copy(source, target, bytes -> post(() -> listener.a(total, (int) (total - bytes), operation)));
			post(() -> listener.a(operation));
		} catch (x e) {
			post(() -> listener.a(e, operation));
		} catch (IOException e) {
			post(() -> listener.a(new x(e.getMessage()), operation));
		}
		return operation;
	}

	// uploadAsync: stores file as fileName in the folder folderId, replacing a file of that name
	public w a(String folderId, String fileName, File file, aa listener) {
		w started = new w(null);
		w operation = started;
		x failure = null;
		try {
			File folder = item(folderId);
			File target = new File(folder, fileName);
			if (!folder.isDirectory() || !validName(fileName) || target.isDirectory())
				throw new x("request_parameter_invalid: no file can be stored here named \"" + fileName + "\"");
			int total = (int) file.length();
			copy(file, target, bytes -> post(() -> listener.a(total, (int) (total - bytes), started)));
			operation = new w(describe(target));
		} catch (x e) {
			failure = e;
		} catch (IOException e) {
			failure = new x(e.getMessage());
		}
		w done = operation;
		x error = failure;
		post(() -> {
			if (error == null)
				listener.a(done);
			else
				listener.a(error, done);
		});
		return operation;
	}

	static File root() {
		File dir = new File(System.getProperty("easybackup.onedrive.dir",
				new File(System.getProperty("java.io.tmpdir"), "easybackup-onedrive").getPath())).getAbsoluteFile().toPath().normalize().toFile();
		dir.mkdirs();
		return dir;
	}

	// Listeners run on the main thread, as with the SDK.
	static void post(Runnable task) {
		Looper main = Looper.getMainLooper();
		if (main == null)
			task.run();
		else
			new Handler(main).post(task);
	}

	private interface Work {
		JSONObject run() throws x;
	}

	private w run(Work work, y listener) {
		w operation = new w(null);
		x failure = null;
		try {
			operation = new w(work.run());
		} catch (x e) {
			failure = e;
		}
		if (listener != null) {
			w done = operation;
			x error = failure;
			post(() -> {
				if (error == null)
					listener.a(done);
				else
					listener.a(error, done);
			});
		}
		return operation;
	}

	// The item with this id; only a signed-in session may reach it.
	private File item(String id) throws x {
		if (session == null || session.a() == null || session.a().length() == 0)
			throw new x("request_token_missing: not signed in");
		File root = root();
		File item = ROOT_ID.equals(id) ? root : new File(root, id).toPath().normalize().toFile();
		try {
			String rootPath = root.getCanonicalPath();
			String path = item.getCanonicalPath();
			if (item.exists() && !item.getName().equals(MARKER)
					&& (path.equals(rootPath) || path.startsWith(rootPath + File.separator)))
				return item;
		} catch (IOException e) {
		}
		throw new x("resource_not_found: " + id);
	}

	// The file behind "<id>/content?download=true".
	private File content(String path) throws x {
		int end = path.lastIndexOf("/content");
		File file = item(end < 0 ? path : path.substring(0, end));
		if (!file.isFile())
			throw new x("request_url_invalid: " + path + " has no content");
		return file;
	}

	private void delete(String id) throws x {
		File item = item(id);
		if (item.equals(root()))
			throw new x("request_url_invalid: the root folder cannot be deleted");
		if (!deleteTree(item))
			throw new x("The item " + id + " could not be deleted.");
	}

	private static boolean deleteTree(File file) {
		for (File child : children(file))
			deleteTree(child);
		return file.delete();
	}

	private static File[] children(File folder) {
		File[] children = folder.listFiles(f -> !f.getName().equals(MARKER));
		if (children == null)
			return new File[0];
		Arrays.sort(children);
		return children;
	}

	private static boolean validName(String name) {
		return name != null && name.length() > 0 && !name.contains("/") && !name.equals(".") && !name.equals("..")
				&& !name.equals(MARKER);
	}

	private static long size(File item) {
		long size = item.isFile() ? item.length() : 0;
		for (File child : children(item))
			size += size(child);
		return size;
	}

	private JSONObject describe(File item) throws x {
		String id = root().toPath().relativize(item.toPath()).toString().replace(File.separatorChar, '/');
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		long created = item.lastModified();
		try {
			created = Files.readAttributes(item.toPath(), BasicFileAttributes.class).creationTime().toMillis();
		} catch (IOException e) {
		}
		JSONObject json = json(new JSONObject(), "id", id.length() == 0 ? ROOT_ID : id);
		json(json, "name", item.getName());
		json(json, "type", item.isDirectory() ? "folder" : "file");
		json(json, "size", size(item));
		json(json, "created_time", format.format(new Date(created)));
		json(json, "updated_time", format.format(new Date(item.lastModified())));
		return json(json, "from", json(new JSONObject(), "name", System.getProperty("user.name")));
	}

	private static JSONObject json(JSONObject json, String key, Object value) throws x {
		try {
			return json.put(key, value);
		} catch (JSONException e) {
			throw new x(e.getMessage());
		}
	}

	// Copies source to target, telling progress the bytes written so far after each block.
	private static void copy(File source, File target, LongConsumer progress) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[65536];
			long bytes = 0;
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
				bytes += read;
				progress.accept(bytes);
			}
		}
	}
}
