package com.lorranix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * SQLite cache of server responses by request URL, each kept until its expiry time.
 */
public class DBhelper extends SQLiteOpenHelper {

	private static DBhelper defaultInstance;

	public DBhelper(Context context) {
		super(context, "cache.db", null, Integer.parseInt(context.getString(R.string.db_version_number)));
	}

	/** The helper on the application context; null until ProjectUtil.appContext is set. */
	public static synchronized DBhelper getDefaultInstance() {
		if (defaultInstance == null && ProjectUtil.appContext != null)
			defaultInstance = new DBhelper(ProjectUtil.appContext);
		return defaultInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE xml_cache (url TEXT PRIMARY KEY, response TEXT, expiry INTEGER)");
	}

	/** A new database version drops what the old one cached. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS xml_cache");
		onCreate(db);
	}

	/** Stores the response for the URL, replacing one cached before; expiry is epoch ms. */
	public void insertXMLResponse(String url, StringBuilder response, long expiry) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("response", response.toString());
		values.put("expiry", expiry);
		getWritableDatabase().insertWithOnConflict("xml_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The cached response for the URL, or null when none is cached or it has expired. */
	public StringBuilder getCacheXMLResponse(String url) {
		Cursor c = getReadableDatabase().query("xml_cache", new String[] { "response" }, "url = ? AND expiry > ?",
				new String[] { url, String.valueOf(System.currentTimeMillis()) }, null, null, null);
		try {
			return c.moveToFirst() ? new StringBuilder(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}
}
