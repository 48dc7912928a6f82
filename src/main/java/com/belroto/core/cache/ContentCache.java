package com.belroto.core.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * General use on-disk caching system for Android platform.
 * 
 * Use if you need to store binary blobs or for any other reason you need to
 * persist information across restarts.
 */
public class ContentCache {
	private final String LOG_TAG = ContentCache.class.getSimpleName();

	private final String DB_NAME = "SinemalarAppDB";

	private final int DB_VERSION = 1;

	private final String TABLE_NAME = "Cache";

	private final String COL_FILE_NAME = "FileName";

	private final String COL_LAST_ACCESS = "LastAccess";

	// text parameter
	private final String TEXT_ENTRY = "'%s'";

	// subtract LastAccess field from current time. if it is greater than
	// expected optimize table
	private final String OLD_ITEM_QUERY = "SELECT * FROM %s WHERE %s-%s>%s";

	// delete old entries from cache table
	private final String OPTIMIZE_QUERY = "DELETE FROM %s WHERE %s-%s>%s";

	// add cache item
	private final String ADD_ITEM_QUERY = "INSERT INTO %s (%s,%s) VALUES(%s,%s)";

	// find the given item on cache
	private final String GET_ITEM_QUERY = "SELECT * FROM %s WHERE %s=%s";

	// select all items
	private final String GET_ALL_ITEM_QUERY = "SELECT * FROM %s";

	// clear whole table
	private final String CLEAR_TABLE_QUERY = "DELETE FROM %s";

	// update last access field with current system time
	private final String UPDATE_LAST_ACCESS_QUERY = "UPDATE %s SET %s=%s WHERE %s=%s";

	// delete cache entry from database only. It will not delete the file
	// from disk.
	private final String DELETE_ENTRY_QUERY = "DELETE FROM %s WHERE %s=%s";

	/**
	 * 1000 * 60 * 60 * 24 * 7 = 604800000 ms, which is seven days. It still fits in int, so the
	 * product does not overflow.
	 */
	private final long THRESHOLD = 1000 * 60 * 60 * 24 * 7;

	private SQLiteDatabase mDatabase;

	private Context mContext;

	/**
	 * Table rows pair a cache-dir file name with its last access time in epoch milliseconds.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		// table create query
		private final String TABLE_QUERY = "CREATE TABLE %s (%s TEXT, %s INTEGER)";

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		// create cache table
		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(String.format(TABLE_QUERY, TABLE_NAME, COL_FILE_NAME, COL_LAST_ACCESS));
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Reached only once DB_VERSION is raised above 1. It reruns the create statement
			// without dropping anything.
			onCreate(database);
		}

	}

	/**
	 * Every construction purges entries idle for more than a week, before any read or write.
	 */
	public ContentCache(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		mContext = context;
		mDatabase = helper.getWritableDatabase();
		optimize();
	}

	/**
	 * Optimize application cache
	 */
	private void optimize() {
		// get current system time
		long currentTime = new Date().getTime();

		// get old items query
		String query = String.format(OLD_ITEM_QUERY, TABLE_NAME, currentTime, COL_LAST_ACCESS, THRESHOLD);

		// get reference from the database
		Cursor cursor = mDatabase.rawQuery(query, null);

		// The query expands to e.g. SELECT * FROM Cache WHERE 1700000000000-LastAccess>604800000,
		// that is, rows untouched for over seven days.
		if (cursor != null) {
			// get first item
			if (cursor.moveToFirst()) {
				File cacheDir = mContext.getCacheDir();
				// loop over all items
				do {
					// get the file name and delete it from disk
					String fileName = cursor.getString(cursor.getColumnIndex(COL_FILE_NAME));

					// get full path of the file
					File file = new File(cacheDir, fileName);

					// delete file
					if (file.exists())
						file.delete();
				} while (cursor.moveToNext());
			}
			// Files are removed while their names are still readable from the cursor. The rows
			// holding those names are deleted only afterwards.
			cursor.close();

			// get delete query
			query = String.format(OPTIMIZE_QUERY, TABLE_NAME, currentTime, COL_LAST_ACCESS, THRESHOLD);

			// delete old entries
			mDatabase.execSQL(query);
		}

	}

	/**
	 * The image hash key would Url address of the image. It allows only ".jpg"
	 * file format.
	 * 
	 * @param bitmap
	 * @param hashKey
	 */
	public void saveImage(Bitmap bitmap, String hashKey) {

		// Hashing turns any key, such as a URL, into a fixed-length file name. A null hash aborts
		// without writing.
		String hash = MD5.hash(hashKey);

		if (hash == null) {
			Log.e(LOG_TAG, "MD5 hashing failed. Process aborted");
			return;
		}

		// file name has jpg extension
		String fileName = hash + ".jpg";

		// get current system time
		long currentTime = new Date().getTime();

		// get query string
		String query = String.format(ADD_ITEM_QUERY, TABLE_NAME, COL_FILE_NAME, COL_LAST_ACCESS,
				String.format(TEXT_ENTRY, fileName), currentTime);

		// add it to cache
		try {
			// The row is inserted before the file is written. Saving the same key again adds
			// another row with the same FileName.
			mDatabase.execSQL(query);

			// get directory
			File directory = mContext.getCacheDir();

			// get File object
			File file = new File(directory, fileName);

			// delete if exists
			if (file.exists())
				file.delete();

			// create new file
			file.createNewFile();

			// create FileOutputStream object
			FileOutputStream stream = new FileOutputStream(file);

			// save as jpeg file
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.close();
		} catch (Exception e) {
			// Failures are only logged, and the caller gets no signal.
			Log.e(LOG_TAG, "Adding cache item failed. Exception message: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Check whether image is in cache or not
	 * 
	 * @param hashKey
	 * @return
	 */
	public boolean isImageAvailable(String hashKey) {
		// Checks the disk only. The table is not consulted.
		String hash = MD5.hash(hashKey);

		if (hash == null) {
			Log.e(LOG_TAG, "MD5 hashing failed. Process aborted");
			return false;
		} else {
			String fileName = hash + ".jpg";

			// get directory path
			File directory = mContext.getCacheDir();

			// get file object
			File file = new File(directory, fileName);

			return file.exists();
		}
	}

	/**
	 * get image from cache. if not available return null
	 * 
	 * @param hashKey
	 * @return
	 */
	public Bitmap getImage(String hashKey) {
		// On a hit, LastAccess is refreshed so optimize keeps images that are still being read.
		String hash = MD5.hash(hashKey);
		if (hash == null) {
			Log.e(LOG_TAG, "MD5 hashing failed. Process aborted");
			return null;
		}

		String fileName = hash + ".jpg";

		// get directory
		File directory = mContext.getCacheDir();

		File file = new File(directory, fileName);

		try {
			// open file stream
			InputStream inputStream = new FileInputStream(file);

			// decode bitmap from input stream
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();

			// get current time
			long currentTime = new Date().getTime();

			// update database
			updateLastAccess(fileName, currentTime);

			return bitmap;
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File does not exist", e);
			// The file is gone but its row remains, so the row is dropped to match the disk.
			deleteCacheEntry(fileName);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Reading cache item failed", e);
		}

		return null;
	}

	/**
	 * Update database. When ever a file retrieved from the database we need to
	 * update last access information
	 * 
	 * @param fileName
	 * @param time
	 */
	private void updateLastAccess(String fileName, long time) {
		// E.g. UPDATE Cache SET LastAccess=1700000000000 WHERE FileName='<hash>.jpg'.
		String query = String.format(UPDATE_LAST_ACCESS_QUERY, TABLE_NAME, COL_LAST_ACCESS, time, COL_FILE_NAME,
				String.format(TEXT_ENTRY, fileName));

		mDatabase.execSQL(query);
	}

	/**
	 * Delete cache entry. Use when exception occurs during reading file in
	 * disk.
	 * 
	 * @param fileName
	 */
	private void deleteCacheEntry(String fileName) {
		// Removes the row only; any file on disk stays.
		String query = String.format(DELETE_ENTRY_QUERY, TABLE_NAME, COL_FILE_NAME, String.format(TEXT_ENTRY, fileName));

		mDatabase.execSQL(query);
	}

	/**
	 * Delete all entries from the cache. Remove all files from disk. If no file
	 * exist notify log
	 */
	public void clear() {
		// get text entry query
		String query = String.format(GET_ALL_ITEM_QUERY, TABLE_NAME);
		// get cursor to result
		Cursor cursor = mDatabase.rawQuery(query, null);

		// clear all files in cache directory
		if (cursor == null) {
			Log.e(LOG_TAG, "Cursor object is null process aborted");
		} else {
			// if move to first success
			if (cursor.moveToFirst()) {
				// get reference to cache directory
				File directory = mContext.getCacheDir();
				// Only files named in the table are deleted. Other files in the cache directory
				// are left alone, and the table is emptied even when the cursor is null.
				do {
					// get file name
					String fileName = cursor.getString(cursor.getColumnIndex(COL_FILE_NAME));

					// create file reference
					File file = new File(directory, fileName);

					// if file exists delete the file
					if (file.exists())
						file.delete();

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// get clear table query
		query = String.format(CLEAR_TABLE_QUERY, TABLE_NAME);

		// execute query and clear all entries from the table
		mDatabase.execSQL(query);
	}
}
