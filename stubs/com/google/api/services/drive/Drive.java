// Stand-in for Google Drive API v3's Drive client (com.google.apis:google-api-services-drive). The served
// jar cannot take the obfuscated transport, JSON factory and credential the app hands to Drive.Builder,
// and no server can be reached, so the calls act on a local folder: the system property
// "easybackup.drive.dir" (default <java.io.tmpdir>/easybackup-drive) is My Drive, id "root"; every other
// file's id is the URL-safe Base64 of its path relative to that folder, so ids are stable and hold no quote.
// Mime types and descriptions given at upload are kept in the hidden file ".drive_meta" there; other files
// get a type from their name. Nothing is ever trashed. A new file with the name of one in the same folder
// replaces it, and a new folder with the name of one there is that folder. Every request first asks the
// credential for a token, so it fails while no account is selected. files().list() takes the query forms
// the app writes: name = '..', mimeType = '..', '<id>' in parents, trashed = false|true, fullText contains
// '..' (name or description, any case), joined by and / or, with parentheses; it pages by 100.
package com.google.api.services.drive;

import com.google.api.client.b.y;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {

	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final String META = ".drive_meta";
	private static final int PAGE_SIZE = 100;
	// 15 GiB, the storage of a free Google account
	private static final long LIMIT = 15L << 30;
	private static final Object LOCK = new Object();

	private final com.google.api.client.googleapis.b.a.b.a.a_2 credential;

	private Drive(com.google.api.client.googleapis.b.a.b.a.a_2 credential) {
		this.credential = credential;
	}

	public static class Builder {

		private final com.google.api.client.googleapis.b.a.b.a.a_2 credential;

		public Builder(com.google.api.client.a.a.a.a_2 transport, com.google.api.client.json.a.a_2 jsonFactory,
				com.google.api.client.googleapis.b.a.b.a.a_2 credential) {
			this.credential = credential;
		}

		/**
		 * The name is dropped; the library sends it in the User-Agent header of each request.
		 */
		public Builder setApplicationName(String applicationName) {
			return this;
		}

		public Drive build() {
			return new Drive(credential);
		}
	}

	public Files files() {
		return new Files();
	}

	public About about() {
		return new About();
	}

	public class Files {

		public List list() {
			return new List();
		}

		public Get get(String fileId) {
			return new Get(fileId);
		}

		public Delete delete(String fileId) {
			return new Delete(fileId);
		}

		// mediaContent null: metadata only (a folder, or an empty file)
		public Create create(File content, y mediaContent) {
			return new Create(content, mediaContent);
		}

		public class List {

			private String q;
			private String pageToken;

			public List setQ(String q) {
				this.q = q;
				return this;
			}

			public List setPageToken(String pageToken) {
				this.pageToken = pageToken;
				return this;
			}

			public String getPageToken() {
				return pageToken;
			}

			public FileList execute() throws IOException {
				credential.b();
				Predicate<File> query = Query.parse(q);
				int from = 0;
				try {
					if (pageToken != null && pageToken.length() > 0)
						from = Integer.parseInt(pageToken);
				} catch (NumberFormatException e) {
					throw new IOException("Invalid Value: pageToken " + pageToken);
				}
				Properties meta = meta();
				java.util.List<File> found = new ArrayList<File>();
				for (java.io.File file : tree(root(), new ArrayList<java.io.File>())) {
					File entry = entry(file, meta);
					if (query.test(entry))
						found.add(entry);
				}
				int to = Math.min(found.size(), from + PAGE_SIZE);
				return new FileList().setFiles(new ArrayList<File>(found.subList(Math.min(from, to), to)))
						.setNextPageToken(to < found.size() ? String.valueOf(to) : null);
			}
		}

		public class Get {

			private final String fileId;
			private final com.google.api.client.googleapis.c.a_2 downloader = new com.google.api.client.googleapis.c.a_2();

			Get(String fileId) {
				this.fileId = fileId;
			}

			public com.google.api.client.googleapis.c.a_2 getMediaHttpDownloader() {
				return downloader;
			}

			public File execute() throws IOException {
				credential.b();
				return entry(fileOf(fileId), meta());
			}

			public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
				credential.b();
				java.io.File file = fileOf(fileId);
				if (!file.isFile())
					throw new IOException("Only files with binary content can be downloaded: " + fileId);
				try (InputStream in = new FileInputStream(file)) {
					downloader.a(in, file.length(), out);
				}
			}
		}

		public class Delete {

			private final String fileId;

			Delete(String fileId) {
				this.fileId = fileId;
			}

			// Deletes for good (a folder with all it holds), as files().delete does.
			public Void execute() throws IOException {
				credential.b();
				java.io.File file = fileOf(fileId);
				if (file.equals(root()))
					throw new IOException("The root folder cannot be deleted.");
				String path = relative(file);
				boolean deleted = deleteTree(file);
				synchronized (LOCK) {
					Properties meta = meta();
					for (String key : meta.stringPropertyNames()) {
						String keyPath = key.substring(key.indexOf(':') + 1);
						if (keyPath.equals(path) || keyPath.startsWith(path + "/"))
							meta.remove(key);
					}
					save(meta);
				}
				if (!deleted)
					throw new IOException("The file " + fileId + " could not be deleted.");
				return null;
			}
		}

		public class Create {

			private final File content;
			private final y mediaContent;
			private final com.google.api.client.googleapis.c.c uploader = new com.google.api.client.googleapis.c.c();

			Create(File content, y mediaContent) {
				this.content = content;
				this.mediaContent = mediaContent;
			}

			public com.google.api.client.googleapis.c.c getMediaHttpUploader() {
				return uploader;
			}

			// Stores the file in its first parent (My Drive when none is set) and closes the content.
			public File execute() throws IOException {
				InputStream in = mediaContent == null ? null : mediaContent.getInputStream();
				try {
					credential.b();
					java.util.List<String> parents = content.getParents();
					// Only the first parent is used and the rest are ignored; the service refuses
					// a file with more than one parent.
					java.io.File folder = fileOf(parents == null || parents.isEmpty() ? "root" : parents.get(0));
					String name = content.getName();
					// Drive itself takes any name, slashes and dot names included; here a name
					// that cannot be one local file name is refused.
					if (!folder.isDirectory() || name == null || name.length() == 0 || name.contains("/")
							|| name.equals(".") || name.equals("..") || name.equals(META))
						throw new IOException("Invalid Value: no file named \"" + name + "\" can be made there");
					java.io.File target = new java.io.File(folder, name);
					String type = content.getMimeType() != null ? content.getMimeType()
							: mediaContent != null ? mediaContent.getType() : null;
					if (FOLDER.equals(type)) {
						if (!target.isDirectory() && !target.mkdir())
							throw new IOException("The folder " + name + " could not be made.");
					} else {
						if (target.isDirectory())
							throw new IOException("A folder named " + name + " is already there.");
						try (OutputStream out = new FileOutputStream(target)) {
							if (in != null)
								uploader.a(in, mediaContent.getLength(), out);
						} catch (IOException e) {
							target.delete();
							throw e;
						}
					}
					synchronized (LOCK) {
						Properties meta = meta();
						String path = relative(target);
						set(meta, "mimeType:" + path, FOLDER.equals(type) ? null : type);
						set(meta, "description:" + path, content.getDescription());
						save(meta);
						return entry(target, meta);
					}
				} finally {
					if (in != null)
						in.close();
				}
			}
		}
	}

	public class About {

		public Get get() {
			return new Get();
		}

		public class Get {

			// Only storageQuota is ever filled.
			public Get setFields(String fields) {
				return this;
			}

			// used: the bytes of all files in the folder; limit: a fixed 15 GiB
			public com.google.api.services.drive.model.About execute() throws IOException {
				credential.b();
				long used = 0;
				for (java.io.File file : tree(root(), new ArrayList<java.io.File>()))
					used += file.isFile() ? file.length() : 0;
				return new com.google.api.services.drive.model.About().setStorageQuota(
						new com.google.api.services.drive.model.About.StorageQuota().setLimit(LIMIT).setUsageInDrive(used));
			}
		}
	}

	private static java.io.File root() {
		java.io.File dir = new java.io.File(System.getProperty("easybackup.drive.dir",
				new java.io.File(System.getProperty("java.io.tmpdir"), "easybackup-drive").getPath())).getAbsoluteFile().toPath().normalize().toFile();
		dir.mkdirs();
		return dir;
	}

	private static String relative(java.io.File file) {
		return root().toPath().relativize(file.toPath()).toString().replace(java.io.File.separatorChar, '/');
	}

	private static String idOf(java.io.File file) {
		String path = relative(file);
		return path.length() == 0 ? "root"
				: Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}

	private static java.io.File fileOf(String id) throws IOException {
		java.io.File root = root();
		if ("root".equals(id))
			return root;
		try {
			java.io.File file = new java.io.File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8))
					.toPath().normalize().toFile();
			String path = file.getCanonicalPath();
			if (file.exists() && !file.getName().equals(META) && path.startsWith(root.getCanonicalPath() + java.io.File.separator))
				return file;
		} catch (IllegalArgumentException | NullPointerException e) {
		}
		// Where the library throws a GoogleJsonResponseException with status code 404, this throws
		// a plain FileNotFoundException, so code that checks the status code sees none.
		throw new FileNotFoundException("File not found: " + id);
	}

	// All files and folders under folder, depth first, by name.
	private static java.util.List<java.io.File> tree(java.io.File folder, java.util.List<java.io.File> into) {
		java.io.File[] children = folder.listFiles(f -> !f.getName().equals(META));
		if (children != null) {
			Arrays.sort(children);
			for (java.io.File child : children) {
				into.add(child);
				tree(child, into);
			}
		}
		return into;
	}

	private static boolean deleteTree(java.io.File file) {
		java.io.File[] children = file.listFiles();
		if (children != null)
			for (java.io.File child : children)
				deleteTree(child);
		return file.delete();
	}

	/**
	 * Every field is filled, whatever fields the request named; the service by default answers
	 * with only id, name, mime type and kind.
	 */
	private static File entry(java.io.File file, Properties meta) {
		String path = relative(file);
		String type = file.isDirectory() ? FOLDER : meta.getProperty("mimeType:" + path);
		if (type == null)
			type = URLConnection.guessContentTypeFromName(file.getName());
		long created = file.lastModified();
		try {
			created = java.nio.file.Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
		} catch (IOException e) {
		}
		return new File().setId(idOf(file)).setName(file.getName())
				.setMimeType(type != null ? type : "application/octet-stream")
				.setDescription(meta.getProperty("description:" + path))
				.setParents(path.length() == 0 ? null : Collections.singletonList(idOf(file.getParentFile())))
				.setSize(file.isDirectory() ? null : file.length()).setCreatedTime(new DateTime(created));
	}

	private static Properties meta() throws IOException {
		Properties meta = new Properties();
		java.io.File file = new java.io.File(root(), META);
		synchronized (LOCK) {
			if (file.isFile())
				try (InputStream in = new FileInputStream(file)) {
					meta.load(in);
				}
		}
		return meta;
	}

	private static void save(Properties meta) throws IOException {
		try (OutputStream out = new FileOutputStream(new java.io.File(root(), META))) {
			meta.store(out, "Drive stand-in: mime types and descriptions given at upload");
		}
	}

	private static void set(Properties meta, String key, String value) {
		if (value == null)
			meta.remove(key);
		else
			meta.setProperty(key, value);
	}

	// The Drive query language, in the forms the app writes.
	private static class Query {

		private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^'\\\\]|\\\\.)*'|[()=]|\\w+)\\s*");

		private final String q;
		private final java.util.List<String> tokens = new ArrayList<String>();
		private int next;

		private Query(String q) {
			this.q = q;
		}

		static Predicate<File> parse(String q) throws IOException {
			Query query = new Query(q);
			String text = q == null ? "" : q.trim();
			Matcher matcher = TOKEN.matcher(text);
			for (int at = 0; at < text.length(); at = matcher.end()) {
				if (!matcher.region(at, text.length()).lookingAt())
					throw query.invalid();
				query.tokens.add(matcher.group(1));
			}
			if (query.tokens.isEmpty())
				return file -> true;
			Predicate<File> test = query.or();
			if (query.next < query.tokens.size())
				throw query.invalid();
			return test;
		}

		private Predicate<File> or() throws IOException {
			Predicate<File> test = and();
			while (accept("or"))
				test = test.or(and());
			return test;
		}

		private Predicate<File> and() throws IOException {
			Predicate<File> test = term();
			while (accept("and"))
				test = test.and(term());
			return test;
		}

		private Predicate<File> term() throws IOException {
			if (accept("(")) {
				Predicate<File> test = or();
				expect(")");
				return test;
			}
			String field = take();
			if (field.startsWith("'")) {
				String id = text(field);
				expect("in");
				expect("parents");
				return file -> file.getParents() != null && file.getParents().contains(id);
			}
			String operator = take().toLowerCase(Locale.US);
			String value = take();
			if (field.equals("name") && operator.equals("=") && value.startsWith("'")) {
				String name = text(value);
				return file -> name.equals(file.getName());
			}
			if (field.equals("mimeType") && operator.equals("=") && value.startsWith("'")) {
				String type = text(value);
				return file -> type.equals(file.getMimeType());
			}
			if (field.equals("trashed") && operator.equals("=") && (value.equals("false") || value.equals("true"))) {
				boolean trashed = value.equals("true");
				return file -> !trashed;
			}
			// The service's fullText also matches a file's content and indexable text; here only
			// name and description are searched.
			if (field.equals("fullText") && operator.equals("contains") && value.startsWith("'")) {
				String words = text(value).toLowerCase(Locale.ROOT);
				return file -> file.getName().toLowerCase(Locale.ROOT).contains(words)
						|| (file.getDescription() != null && file.getDescription().toLowerCase(Locale.ROOT).contains(words));
			}
			throw invalid();
		}

		private boolean accept(String word) {
			if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
				next++;
				return true;
			}
			return false;
		}

		private void expect(String word) throws IOException {
			if (!accept(word))
				throw invalid();
		}

		private String take() throws IOException {
			if (next >= tokens.size())
				throw invalid();
			return tokens.get(next++);
		}

		// 'it\'s' -> it's
		private static String text(String quoted) {
			return quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
		}

		/**
		 * The service answers a bad query with a 400 GoogleJsonResponseException; this is a plain
		 * IOException with no status code.
		 */
		private IOException invalid() {
			return new IOException("Invalid Value: q = " + q);
		}
	}
}
