/*
 * Holds the app's shared settings as mutable static fields read across the screens: sizes, paging,
 * interstitial frequency, the database's column names and record types, icon glyphs, server
 * addresses and keys. None of them is final, so any class can change a value at run time.
 * SCREEN_WIDTH, SCREEN_HEIGHT and STORAGE_PATH stay 0 or null until MainActivity.storeContext has
 * run.
 */
package com.beltator.famousstories.globals;

/*
 * @Application wide settings, sizes, database names and glyphs
 * @Screen sizes and the storage path are written once by MainActivity.storeContext()
 */

public class Globals {

	// Written by MainActivity.storeContext; the storage path ends with a slash.
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static String STORAGE_PATH;

	// Sizes: BAR_HEIGHT, MARGIN and SPACING in dp, TEXT_SIZE_TITLE in sp, IMG_TH_MAX_SIZE in px.
	public static int BAR_HEIGHT = 50;
	public static int MARGIN = 10;
	public static int SPACING = 10;
	public static int TEXT_SIZE_TITLE = 20;
	/**
	 * Decoded pictures are sampled down to no smaller than this on both sides; see
	 * calculateInSampleSize.
	 */
	public static int IMG_TH_MAX_SIZE = 512;
	// Least number of characters on a page; a page then grows to the next whitespace.
	public static int PAGINATION_BLOCK_SIZE = 500;

	// The first stream holds the terms of use and is left off the shelf, the index and prev/next.
	public static int NUM_INIT_STREAMS = 1;
	public static Boolean SHOW_INDEX = true;
	public static Boolean LOG = true;

	// Back presses, pages shown, item moves and player starts share this counter.
	public static int INTERSTITIAL_FREQ = 5;
	/**
	 * Running count compared with INTERSTITIAL_FREQ; it lives only in memory, so it starts at 0
	 * whenever the process starts.
	 */
	public static int INTERSTITIAL_CLICKS = 0;
	public static String INTERSTITIAL_UNIT = "famousstories-interstitial";

	public static String TH_NAME_THREAD_MAIN = "mainThread";

	// Column names of DbConnection's single table
	public static String DB_COL_ID = "_id";
	/**
	 * The server's id, as opposed to the local DB_COL_ID; lookups by idStream and idItem use this
	 * column.
	 */
	public static String DB_COL_SRV_ID = "srv_id";
	public static String DB_COL_TYPE = "type";
	public static String DB_COL_NAME = "name";
	public static String DB_COL_TITLE = "title";
	public static String DB_COL_SUB = "sub";
	public static String DB_COL_CONTENT = "content";
	public static String DB_COL_EXTRA_1 = "extra_1";
	public static String DB_COL_EXTRA_2 = "extra_2";
	public static String DB_COL_EXTRA_3 = "extra_3";
	/**
	 * The parent record's local DB_COL_ID as text: an item points to its stream, and a picture or
	 * url record to its item.
	 */
	public static String DB_COL_FOREIGN_KEY = "foreign_key";
	/**
	 * For picture records, a file name relative to both STORAGE_PATH and UPLOADS.
	 */
	public static String DB_COL_PATH_PROC = "path_proc";
	public static String DB_COL_CAPTION = "caption";
	public static String DB_COL_URL = "url";

	// Values of DB_COL_TYPE
	public static String DB_RECORD_TYPE_STREAM = "stream";
	public static String DB_RECORD_TYPE_ITEM = "item";
	public static String DB_RECORD_TYPE_PICTURE = "picture";
	public static String DB_RECORD_TYPE_URL = "url";
	public static String DB_RECORD_TYPE_OPTION = "option";
	public static String DB_RECORD_TYPE_BOOKMARK = "bookmark";
	public static String DB_RECORD_TYPE_LAST_READ = "last_read";
	public static String DB_RECORD_TYPE_INDEX_FIRST = "index_first";

	// Titles of the option record: OPT_LIGHT draws light text on black, OPT_DARK the reverse.
	public static String OPT_DARK = "dark";
	public static String OPT_LIGHT = "light";

	// Glyphs drawn with icomoon.ttf; the screens tell states apart by the glyph shown.
	public static char FONT_CHAR_MENU = '\u2630';
	public static char FONT_CHAR_RIGHT_MENU = '\u22EE';
	public static char FONT_CHAR_LEFT = '\u25C0';
	public static char FONT_CHAR_RIGHT = '\u25B6';
	public static char FONT_CHAR_LEFT_DOUBLE = '\u00AB';
	public static char FONT_CHAR_RIGHT_DOUBLE = '\u00BB';
	public static char FONT_CHAR_UP = '\u25B2';
	public static char FONT_CHAR_DOWN = '\u25BC';
	public static char FONT_CHAR_SEARCH = '\u26B2';
	public static char FONT_CHAR_INDEX = '\u2261';
	public static char FONT_CHAR_BOOKMARK = '\u2606';
	public static char FONT_CHAR_BOOKMARKED = '\u2605';
	public static char FONT_CHAR_BOOKMARKTOP = '\u2691';
	public static char FONT_CHAR_LIKE = '\u2661';
	public static char FONT_CHAR_LIKED = '\u2665';
	public static char FONT_CHAR_MOON = '\u263E';
	public static char FONT_CHAR_SUN = '\u2600';
	public static char FONT_CHAR_FONT_SIZE = '\u2195';
	public static char FONT_CHAR_FONT_TYPE = '\u00B6';
	public static char FONT_CHAR_FILM = '\u25BA';
	public static char FONT_CHAR_DELETE = '\u2716';
	public static char FONT_CHAR_CLOSE = '\u2715';

	// Content server: search, other apps and pictures. The default is the stand-in of stubs/
	// on this machine; a test or the start command points them elsewhere.
	public static String API_STREAMS_SEARCH = "http://localhost:8642/api/streams/search";
	public static String API_NEW_STREAMS = "http://localhost:8642/api/streams/new";
	/**
	 * A picture's address is UPLOADS, a slash and the picture's path_proc name.
	 */
	public static String UPLOADS = "http://localhost:8642/uploads";
	// This app's project on the server, and the project listing the maker's other apps.
	public static String PID = "famousstories";
	public static String PID_PROJECTS = "projects";
	public static String CUSTOMER_NAME = "Beltator";

	public static String SHARE_SUBJECT = "Stories";
	public static String SHARE_CONTENT = "Read these stories on your phone: ";
	/**
	 * Followed by an application id, it forms a store page link.
	 */
	public static String MARKET_URL_PREFIX_2 = "https://play.google.com/store/apps/details?id=";

	// Passed to the YouTube player when it is initialized.
	public static String YOUTUBE_DEVELOPER_KEY = "famousstories-youtube-key";

}
