/*
 * An in-memory ContentProvider that lets app code read and write any phone URI without a schema.
 * table() maps each URI path to a table name, and columns are added on demand. They come from the
 * keys of inserted or updated values, from the query projection, and from SQLite's "no such
 * column" errors during queries. count() gives tests a row total. assets supplies the text that
 * openAssetFile serves for a URI, keyed by its last segment.
 */
package com.valvorio.easybackup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A phone content provider for tests: each path (less its numeric ids) is a table in an in-memory SQLite database. */
public class FakeProvider extends ContentProvider {
	/**
	 * The map is keyed by the URI's last path segment; a missing key yields an empty file.
	 */
	public final Map<String, String> assets = new HashMap<>();
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// Passing null creates an in-memory SQLite database, so each provider instance starts
		// empty and keeps its data only while it exists.
		db = SQLiteDatabase.create(null);
		return true;
	}

	static String table(Uri uri) {
		StringBuilder sb = new StringBuilder("t");
		for (String s : uri.getPathSegments())
			if (!s.matches("\\d+") && !s.contains("?")) sb.append('_').append(s.replaceAll("\\W", "_"));
		return sb.toString();
	}

	private void ensure(String table, Iterable<String> cols) {
		ensure(table, cols, new ContentValues());
	}

	/** Adds the missing columns; a column first given a number is an INTEGER column, as on a phone. */
	private void ensure(String table, Iterable<String> cols, ContentValues values) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		List<String> have = new ArrayList<>();
		try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
			while (c.moveToNext()) have.add(c.getString(1));
		}
		for (String col : cols)
			if (col != null && col.matches("\\w+") && !have.contains(col)) {
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col + (values.get(col) instanceof Number ? " INTEGER" : ""));
				have.add(col);
			}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String t = table(uri);
		List<String> cols = new ArrayList<>();
		if (projection != null) for (String p : projection) cols.add(p);
		ensure(t, cols);
		// Each failed query names at most one missing column, for example from the selection or
		// the sort, which is added before retrying. After more than 20 tries, or on any other
		// error, the query returns an empty MatrixCursor with the requested columns, or just _id,
		// instead of throwing.
		for (int tries = 0; ; tries++) {
			try {
				return db.query(t, projection, selection, args, null, null, sort);
			} catch (RuntimeException e) {
				// a column that the phone's provider has and no row has set yet
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("no such column: (\\w+)").matcher(String.valueOf(e.getMessage()));
				if (tries > 20 || !m.find()) return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
				ensure(t, java.util.Collections.singletonList(m.group(1)));
			}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String t = table(uri);
		ensure(t, values.keySet(), values);
		// db.insert returns the new row id, which is appended to give the item URI; for example,
		// row 3 of .../words gives .../words/3.
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(t, null, values)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String t = table(uri);
		// Creating the table first means that deleting from a URI that was never written returns
		// 0.
		ensure(t, new ArrayList<String>());
		return db.delete(t, selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String t = table(uri);
		ensure(t, values.keySet(), values);
		return db.update(t, values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
		try {
			// Each call writes a new temporary file holding the asset text in UTF-8 and returns a
			// read-only descriptor covering its whole length.
			File f = File.createTempFile("asset", ".txt");
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(assets.getOrDefault(uri.getLastPathSegment(), "").getBytes("UTF-8"));
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int count(Uri uri) {
		// The query has no projection or selection, so it counts every row in the path's table,
		// even for an item URI, because numeric ids are not used as a filter.
		try (Cursor c = query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}
}
