/*
 * Wraps one SQLite table behind map-based queries: a caller builds a HashMap of column to value,
 * whereClause turns it into a parameterised AND clause, and retrieveRecords, updateRecord and
 * deleteRecord run it against TABLE. open must be called first, because every query uses the db
 * field it sets. On the very first open, DbHelper.onCreate builds the table from columns() and
 * loads the bundled JSON content through insertRecord before getWritableDatabase returns.
 */
package com.beltator.famousstories.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.util.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @One SQLite table of records (streams, items, pictures, urls, options, bookmarks ...)
 * @Every record is a HashMap of column name to value; every column but DB_COL_ID is text
 * and reads "" when unset. A where-map matches the rows whose every named column equals its value.
 * The methods are synchronized, so a thread waits while another one holds the database.
 */
public class DbConnection {

	public static final String DB_NAME = "famousstories.db";
	public static final int DB_VERSION = 1;
	public static final String TABLE = "records";
	// Asset holding the app's content, a JSON array of records, loaded when the database is created.
	public static final String CONTENT_FILE = "content.json";

	Context context;
	DbHelper helper;
	/**
	 * Null until open or onCreate assigns it; every query method dereferences it.
	 */
	SQLiteDatabase db;

	public DbConnection(Context context) {
		this.context = context;
		helper = new DbHelper(context);
	}

	/**
	 * Order matters: index 0 must be DB_COL_ID, because onCreate skips it when adding the TEXT
	 * columns, and retrieveRecords returns exactly these keys for each row.
	 */
	static String[] columns() {
		return new String[] { Globals.DB_COL_ID, Globals.DB_COL_SRV_ID, Globals.DB_COL_TYPE, Globals.DB_COL_NAME,
				Globals.DB_COL_TITLE, Globals.DB_COL_SUB, Globals.DB_COL_CONTENT, Globals.DB_COL_EXTRA_1,
				Globals.DB_COL_EXTRA_2, Globals.DB_COL_EXTRA_3, Globals.DB_COL_FOREIGN_KEY,
				Globals.DB_COL_PATH_PROC, Globals.DB_COL_CAPTION, Globals.DB_COL_URL };
	}

	/*
	 * @Opens the database, creating it and loading the content on first run
	 */
	public synchronized void open() {
		// On a fresh install this runs DbHelper.onCreate, which loads the whole content file on
		// the calling thread before returning.
		db = helper.getWritableDatabase();
	}

	public synchronized boolean isOpen() {
		return db != null && db.isOpen();
	}

	/*
	 * @Called before each use: returns once no other thread holds the database
	 */
	public synchronized boolean isAvailable() {
		// The wait comes from the method being synchronized; the returned value is the same as
		// isOpen.
		return isOpen();
	}

	/*
	 * @All columns of the matching records, in id order
	 */
	public synchronized ArrayList<HashMap<String, String>> retrieveRecords(HashMap<String, String> where) {
		ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		ArrayList<String> args = new ArrayList<String>();
		// Values are bound as selection arguments, never pasted into the SQL; ordering by the
		// autoincrement id gives insertion order.
		Cursor cursor = db.query(TABLE, columns(), whereClause(where, args), args.toArray(new String[0]),
				null, null, Globals.DB_COL_ID);
		try {
			while (cursor.moveToNext()) {
				HashMap<String, String> record = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Every column is read as a string, so the integer id comes back as its
					// decimal text, e.g. 7 as "7", ready to put into a FOREIGN_KEY where-map.
					record.put(cursor.getColumnName(i), cursor.getString(i));
				}
				records.add(record);
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	/*
	 * @Returns the new record's DB_COL_ID, or -1 on failure
	 */
	public synchronized long insertRecord(HashMap<String, String> map) {
		// Columns left out of the map take the '' default from onCreate; a key that isn't a column
		// makes the insert fail and return -1.
		return db.insert(TABLE, null, values(map));
	}

	/*
	 * @Sets the columns of what on every record matching where; returns the number changed
	 */
	public synchronized int updateRecord(HashMap<String, String> what, HashMap<String, String> where) {
		ArrayList<String> args = new ArrayList<String>();
		// An empty where map updates every row.
		return db.update(TABLE, values(what), whereClause(where, args), args.toArray(new String[0]));
	}

	/*
	 * @Removes every record matching where; returns the number removed
	 */
	public synchronized int deleteRecord(HashMap<String, String> where) {
		ArrayList<String> args = new ArrayList<String>();
		// An empty where map deletes every row.
		return db.delete(TABLE, whereClause(where, args), args.toArray(new String[0]));
	}

	ContentValues values(HashMap<String, String> map) {
		ContentValues values = new ContentValues();
		for (String column : map.keySet()) {
			values.put(column, map.get(column));
		}
		return values;
	}

	/*
	 * @"col1 = ? AND col2 = ?" with the values added to args; null (every row) for an empty map
	 */
	String whereClause(HashMap<String, String> where, ArrayList<String> args) {
		StringBuilder clause = new StringBuilder();
		for (String column : where.keySet()) {
			if (clause.length() > 0) clause.append(" AND ");
			// Column names come from the map keys unquoted, so they must be names from columns();
			// only the values are bound.
			clause.append(column).append(" = ?");
			// args follows the placeholder order because both come from the same pass over the
			// keys. Example: {type=item, foreign_key=3} gives "type = ? AND foreign_key = ?" with
			// args [item, 3], in whatever order the HashMap yields the keys.
			args.add(where.get(column));
		}
		return clause.length() > 0 ? clause.toString() : null;
	}

	/*
	 * @Stores every record of the content file through insertRecord
	 */
	void loadContent() {
		try {
			InputStream in = context.getAssets().open(CONTENT_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the copy.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The asset must be one JSON array of flat objects: a malformed file inserts nothing,
			// and an element that isn't an object stops the load there, keeping the records
			// already inserted.
			JSONArray records = new JSONArray(out.toString("UTF-8"));
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				Iterator<String> keys = record.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// getString turns numbers and booleans into text, matching the all-TEXT
					// columns.
					map.put(key, record.getString(key));
				}
				insertRecord(map);
			}
			MLog.log("Content records loaded : " + records.length());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the table on the first open; a higher DB_VERSION reaches onUpgrade, which does
	 * nothing.
	 */
	class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + Globals.DB_COL_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT");
			String[] columns = columns();
			// Starts at 1 to skip DB_COL_ID, which is already declared as the key.
			for (int i = 1; i < columns.length; i++) {
				sql.append(", ").append(columns[i]).append(" TEXT NOT NULL DEFAULT ''");
			}
			database.execSQL(sql.append(")").toString());
			// insertRecord writes through the db field, which getWritableDatabase hasn't assigned
			// yet while onCreate runs, so it is set here first.
			db = database;
			// SQLiteOpenHelper runs onCreate inside a transaction, so the table and its content
			// are committed together.
			loadContent();
		}

		/**
		 * Left empty, so raising DB_VERSION keeps the existing table and its content unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}
	}
}
