/*
 * Keeps the app's one SQLite database: users, problem collections, per-problem progress, and a
 * table of cached game histories keyed by file path. getInstance hands out a single shared helper.
 * Collection and history lookups insert a new row when none matches the file, so callers get a row
 * id back either way, or null or -1 when that insert fails. Tree nodes of a cached history live in
 * a separate CacheDatabase keyed by cache id, which ensureBuilder opens or replaces whenever the
 * history's id differs from the open one. Deleting a cache removes its table row, the matching
 * open CacheDatabase and the files under the cache directories.
 */
package net.braririo.igo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import net.braririo.igo.history.NodeId;
import net.braririo.igo.history.impl.DBHistory;
import net.braririo.igo.history.impl.DBHistoryNode;
import net.braririo.igo.util.User;

/**
 * wrapper of a SQLiteDatabase
 */
public class WegoDatabase extends SQLiteOpenHelper {
	/**
	 * The one shared helper, created lazily by getInstance and then kept for the life of the
	 * process.
	 */
	private static transient WegoDatabase instance_;
	
	private static final String DATABASE_NAME = "wegoigoDb";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
	 * drops and rebuilds only the cache tables.
	 */
	private static int DATABASE_VERSION = 8;
	
	/**
	 * These names serve both the schema in onCreate and every query, so renaming one changes the
	 * stored column name as well.
	 */
	static final String TSUMEGO_TABLE = "tsumego",
			TSUMEGO_KEY_ID = "tsumego_id",
			TSUMEGO_KEY_COLLECTION_ID = "collection_id",
			TSUMEGO_KEY_INDEX = "collection_index",
			TSUMEGO_KEY_STATE = "state",
			TSUMEGO_KEY_PREVIEW_ID = "preview_id",
			TSUMEGO_KEY_FAVORITE = "favorite";
	public static final String TSUMEGO_COLLECTIONS_TABLE = "tsumego_collections";
	static final String TC_KEY_ID = "tsumego_collection_id",
			TC_KEY_NAME = "name",
			TC_KEY_FILE = "file";

	public static final String CACHE_KEY_FILE = "file";
	static final String CACHE_KEY_ID = "_id", 
			CACHE_KEY_TIME = "time",
		CACHE_TABLE = "cache",
			CACHE_ITEM_TABLE = "cache_items",
			CACHE_ITEM_KEY_CACHEID = "cache_id",
			CACHE_ITEM_KEY_ID = "item_id",
			CACHE_ITEM_KEY_ID_RAW = "item_id_raw",
			CACHE_ITEM_KEY_PARENT = "parent",
			CACHE_ITEM_KEY_SIZE = "size",
			CACHE_ITEM_KEY_PROPS = "props";
	
	/**
	 * Upper bounds for resetTsumego: rows whose numeric state is at most the given value are set
	 * back to unseen.
	 */
	public static final int TSUMEGO_RESET_UNSOLVED = 1,
			TSUMEGO_RESET_FOUND = 2,
			TSUMEGO_RESET_ALL = 3;
	
	static final String USERS_TABLE = "users",
			USERS_KEY_NAME = "name";
	
	/**
	 * mCacheRoot holds one subdirectory per cache id; mInternalCache is the app's cache directory,
	 * and CacheDatabase is given a per-id path under each.
	 */
	private final File mCacheRoot, mInternalCache;
	
	/**
	 * The first call builds the instance from the given context; later calls ignore ctx and return
	 * the same object.
	 */
	public static final WegoDatabase getInstance(Context ctx) {
		if (instance_ == null)
			instance_ = new WegoDatabase(ctx);
		return instance_;
	}
	
	/**
	 * The open node store for one history; null until ensureBuilder runs, and set back to null by
	 * close.
	 */
	private CacheDatabase mCacheDb = null;
	private WegoDatabase(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		mCacheRoot = ctx.getDir("cacheDb", Context.MODE_PRIVATE);
		mInternalCache = ctx.getCacheDir();
	}
	
	@Override
	public void close() {
		Log.i("igo", "DATABASE CLOSING!");
		// The node store is closed before the main handle, so it is not left open once the helper
		// closes.
		if (mCacheDb != null) {
			mCacheDb.close();
			mCacheDb = null;
		}
		SQLiteDatabase db = getWritableDatabase();
		db.close();
	}

	/**
	 * The returned User is built from the name whatever the insert does. The users table has no
	 * unique constraint, so the same name can be stored twice.
	 */
	public User createUser(String name) {
		User user = new User(name,false,null);
		SQLiteDatabase db = getWritableDatabase();
		
		// insert
		ContentValues values = new ContentValues();
		values.put(USERS_KEY_NAME, name);
		db.insert(USERS_TABLE, null, values);
		
		return  user;
	}

	/**
	 * collectionType is used as the table name. An existing row for the file is returned with its
	 * id as a decimal string, e.g. row 42 becomes "42"; otherwise a row is created.
	 */
	public WegoCollection getCollectionFor(String collectionType, String file) {
		WegoCollection collection;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(collectionType,
			    new String[] { TC_KEY_ID, TC_KEY_NAME, TC_KEY_FILE }, 
			    TC_KEY_FILE + " = ?", new String[] { file },
			    null,null,null,"1");
	
		// A null cursor and an empty one are handled alike: both create a new collection for the
		// file.
		if (cursor == null) {
			collection = makeCollectionFor(collectionType, file);
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			collection = makeCollectionFor(collectionType, file);
		} else { // collection exists for this file
			cursor.moveToFirst();
			String id = String.valueOf( cursor.getLong(0) );
			String name = cursor.getString(1);
			cursor.close();
			collection = new WegoCollection(id, name, file);
		}
		
		return collection;
	}
	
	/**
	 * Only the Uri's path is used, so two Uris with the same path share one cache row.
	 */
	public boolean hasCachedHistory(Uri uri, DBHistory history) {
		return hasCachedHistory(uri.getPath(), history);
	}
	
	public boolean getCachedHistory(Uri uri, DBHistory history) {
		return getCachedHistory(uri.getPath(), history);
	}
	
	/**
	 * When no row exists this inserts one and returns false. On a hit it gives the history and its
	 * root the row id and marks the root loaded, but loads no children.
	 */
	public boolean hasCachedHistory(String name, DBHistory history) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(CACHE_TABLE,
			    new String[] { CACHE_KEY_ID }, 
			    CACHE_KEY_FILE + " = ?", new String[] { name },
			    null,null,null,"1");
		
		if (cursor == null) {
			Log.d("igo", "DB#getHist("+name+"): no cursor");
			makeCacheFor(name, history);
			return false;
		}
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			Log.d("igo", "DB#getHist("+name+"): empty cursor");
			makeCacheFor(name, history);
			return false;
		}
		
		history.cacheId = cursor.getLong(0);
		Log.d("igo", "DB#getHistory("+name+") -> "+history.cacheId);
		// The root node carries the same id so later node lookups read from the right cache.
		DBHistoryNode node = ((DBHistoryNode)history.getRoot());
		node.cacheId = history.cacheId;
		node.setLoaded();
		
		cursor.close();
		return true;
	}
	
	/**
	 * Same lookup and creation as hasCachedHistory, but on a hit it also opens the node store and
	 * loads the super root's children.
	 */
	public boolean getCachedHistory(String name, DBHistory history) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(CACHE_TABLE,
			    new String[] { CACHE_KEY_ID }, 
			    CACHE_KEY_FILE + " = ?", new String[] { name },
			    null,null,null,"1");
		
		if (cursor == null) {
			Log.d("igo", "DB#getHist("+name+"): no cursor");
			makeCacheFor(name, history);
			return false;
		}
		
		if (!cursor.moveToFirst()) {
			cursor.close();
			Log.d("igo", "DB#getHist("+name+"): empty cursor");
			makeCacheFor(name, history);
			return false;
		}
		
		history.cacheId = cursor.getLong(0);
		Log.d("igo", "DB#getHistory("+name+") -> "+history.cacheId);
		DBHistoryNode node = ((DBHistoryNode)history.getRoot());
		node.cacheId = history.cacheId;
		node.setLoaded();
		
		cursor.close();
		
		ensureBuilder(history);
		
		assert(node.getId().isSuperRoot());
		getCacheKids(history, node);
		return true;
	}

	/**
	 * Returns every column of every cache row, ordered by file path; the caller owns the cursor
	 * and must close it.
	 */
	public Cursor getCachedHistories() {
		SQLiteDatabase db = getWritableDatabase();
		return db.query(CACHE_TABLE,
			    null, 
			    null,null,
			    null,null,CACHE_KEY_FILE);
	}

	/**
	 * Opens the right store first, then asks for the super root's children or an ordinary node's
	 * children depending on the node id.
	 */
	public int getCacheKids(DBHistory history, DBHistoryNode node) {
		ensureBuilder(history);
		if (node.getId().isSuperRoot()) return mCacheDb.getSuperRootKids(node);
		else return mCacheDb.getNodeKids(node);
	}

	/**
	 * Reads mCacheDb directly, so an earlier call for this history must already have opened the
	 * store through ensureBuilder.
	 */
	public DBHistoryNode getCacheItem(DBHistory history, NodeId id, boolean createIfMissing) {
		Log.d("igo", "DB#getNode: "+id);
		
		DBHistoryNode n = mCacheDb.getNode(history, id);
		getCacheKids(history, n); // always load kids

		return n;
	}

	public TsumegoCollection getTsumegoFor(WegoCollection collection) {
		TsumegoCollection ret = new TsumegoCollection(collection);
		getTsumegoFor(ret);
		return ret;
	}
	
	/**
	 * Appends each row of the collection to it in the order SQLite returns them; no ORDER BY is
	 * given.
	 */
	public void getTsumegoFor(TsumegoCollection collection) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TSUMEGO_TABLE,
			    new String[] { TSUMEGO_KEY_ID, TSUMEGO_KEY_INDEX, TSUMEGO_KEY_STATE, TSUMEGO_KEY_FAVORITE }, 
			    TSUMEGO_KEY_COLLECTION_ID + " = ?", new String[] { collection.id },
			    null,null,null);
		if (cursor == null) return;
		
		if (cursor.moveToFirst()) {
			if (cursor.getCount() <= 0) {
				cursor.close();
				return;
			}
			do {
				long id = cursor.getLong(0);
				int index = cursor.getInt(1);
				int state = cursor.getInt(2);
				int favorite = cursor.getInt(3);
				// favorite is stored as an integer: 0 reads as false, any other value, such as 1,
				// as true.
				collection.add(new Tsumego(id, collection.id, index, state, favorite != 0));
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			cursor.close();
		}
	}
	
	/**
	 * Names come back sorted ascending; with no rows, or no cursor, the result is an empty list,
	 * never null.
	 */
	public List<User> getUsers() {
		List<User> users = new LinkedList<User>();
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.query(USERS_TABLE,
			    new String[] { USERS_KEY_NAME }, 
			    null, null,null,null,
			    USERS_KEY_NAME +" ASC");
		if (cursor == null)
			return users;
		if (!cursor.moveToFirst()) {
			cursor.close();
			return users;
		}
		
		while (!cursor.isAfterLast()) {
			users.add(new User( cursor.getString(0), false,null ));
			cursor.moveToNext();
		}
		cursor.close();
		
		return users;
	}
	
	/**
	 * db.insert returns -1 on failure, which sets the history's id to -1 and leaves the root's id
	 * unchanged; on success both get the new row id.
	 */
	private void makeCacheFor(String file, DBHistory history) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CACHE_KEY_FILE, file);
		
		long id = db.insert(CACHE_TABLE, null, values);
		if (id <= 0) {
			Log.e("igo", "Couldn't create cache entry");
			history.cacheId = -1;
		} else {
			history.cacheId = id;
			DBHistoryNode root = ((DBHistoryNode)history.getRoot());
			root.cacheId = id;
		}
	}

	/**
	 * The new collection's name starts out equal to its file. Returns null when the insert fails.
	 */
	private WegoCollection makeCollectionFor(String collectionType, String file) {
		WegoCollection collection = null;
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TC_KEY_FILE, file);
		values.put(TC_KEY_NAME, file);
		
		long id = db.insert(collectionType, null, values);
		if (id <= 0)
			Log.e("igo", "Couldn't create collection");
		else
			collection = new WegoCollection(String.valueOf(id), file, file);
		return collection;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade call this after dropping only the cache tables, leaving the
		// other tables and their indexes as they are.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+ TSUMEGO_COLLECTIONS_TABLE +"( "
				+TC_KEY_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+TC_KEY_NAME +" TEXT, "
				+TC_KEY_FILE +" TEXT );");
		
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_file ON tsumego_collections("+TC_KEY_FILE+")");

		db.execSQL("CREATE TABLE IF NOT EXISTS "+ TSUMEGO_TABLE +" ("
			+TSUMEGO_KEY_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+TSUMEGO_KEY_COLLECTION_ID +" INTEGER, "
			+TSUMEGO_KEY_INDEX +" MEDIUMINT, "
			+TSUMEGO_KEY_STATE +" TINYINT, "
			+TSUMEGO_KEY_PREVIEW_ID +" UNSIGNED BIGINT, "
			+TSUMEGO_KEY_FAVORITE + " TINITYINT )");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_col_and_index ON tsumego("
				+TSUMEGO_KEY_COLLECTION_ID+", "+TSUMEGO_KEY_INDEX+")");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_tsumego_state ON tsumego("
				+TSUMEGO_KEY_STATE+")");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_tsumego_fav ON tsumego("
				+TSUMEGO_KEY_FAVORITE+")");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS "+ USERS_TABLE +" ("
				+USERS_KEY_NAME +" TEXT );");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_users ON "+USERS_TABLE+"("
				+USERS_KEY_NAME+")");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS "+CACHE_TABLE+" ("
				+CACHE_KEY_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+CACHE_KEY_FILE +" TEXT, "
				+CACHE_KEY_TIME +" INTEGER )");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_cache_file ON "+CACHE_TABLE+
				"("+CACHE_KEY_FILE+")");

		// The key is the pair (cache_id, item_id), so an item id need only be unique within one
		// cache.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+CACHE_ITEM_TABLE + " ("
				+CACHE_ITEM_KEY_CACHEID + " INTEGER, "
				+CACHE_ITEM_KEY_ID + " INTEGER, "
				+CACHE_ITEM_KEY_ID_RAW + " BLOB, "
				+CACHE_ITEM_KEY_PARENT + " INTEGER, "
				+CACHE_ITEM_KEY_SIZE + " INTEGER, "
				+CACHE_ITEM_KEY_PROPS + " TEXT, "
				+"PRIMARY KEY ("+CACHE_ITEM_KEY_CACHEID+", "+CACHE_ITEM_KEY_ID
					+") )");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_parents ON "+CACHE_ITEM_TABLE+
				"("+CACHE_ITEM_KEY_PARENT+")");

		Log.v("igo", "database::onCreate()");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v("igo", "database::onUpgrade()");
		db.execSQL("DROP TABLE "+CACHE_TABLE);
		db.execSQL("DROP TABLE "+CACHE_ITEM_TABLE);
		onCreate(db);
	}

	/**
	 * Deletes every row with that name, so duplicates left by createUser all go at once.
	 */
	public void remove(User user) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(USERS_TABLE, 
	            USERS_KEY_NAME + " = ?",new String[] {user.name});
	}
	
	/**
	 * Every row of the collection whose state is at most type becomes unseen, e.g. type 2
	 * (TSUMEGO_RESET_FOUND) matches states 0 through 2 as well as any negative state.
	 */
	public void resetTsumego(TsumegoCollection collection, int type) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues data = new ContentValues();
		data.put(TSUMEGO_KEY_STATE, Tsumego.STATE_UNSEEN);
		int count = db.update(TSUMEGO_TABLE, data, 
				TSUMEGO_KEY_COLLECTION_ID + " = ? AND "+TSUMEGO_KEY_STATE+" <= ?", 
				new String[] {collection.id,String.valueOf(type)});
		Log.d("igo","Reset: "+collection.id+"["+type +"] -> unseen ("+count+")");
		
		// Clearing and reloading keeps the in-memory list equal to the table after the update.
		collection.clear();
		getTsumegoFor(collection);
	}

	/**
	 * The write runs on its own thread. A new problem keeps id -1 until the insert finishes, and
	 * an existing one only has its state written. Writes for one problem run one at a time.
	 */
	public void update(final Tsumego tsumego) {
		// The caller returns at once, so a new problem's id is only set once this thread's insert
		// completes.
		new Thread() {
			public void run() {
				SQLiteDatabase db = getWritableDatabase();
				// One write per problem at a time, so a later update sees the id an insert set.
				synchronized (tsumego) {
					if (tsumego.id != Tsumego.NO_ID) { // existing
						ContentValues data = new ContentValues();
						data.put(TSUMEGO_KEY_STATE, tsumego.state);
						db.update(TSUMEGO_TABLE, data, TSUMEGO_KEY_ID + " = ?",
								new String[] { tsumego.getId() });
					} else  { // new; we need to create
						ContentValues data = new ContentValues();
						data.put(TSUMEGO_KEY_COLLECTION_ID, tsumego.collection_id);
						data.put(TSUMEGO_KEY_INDEX, tsumego.index);
						data.put(TSUMEGO_KEY_STATE, tsumego.state);
						data.put(TSUMEGO_KEY_PREVIEW_ID, -1);
						data.put(TSUMEGO_KEY_FAVORITE,0);
						// insert returns the new row id, or -1 if it fails.
						tsumego.id = db.insert(TSUMEGO_TABLE, null, data);
					}
				}
			}
		}.start();
	}

	/**
	 * Synchronized on the helper, so two nodes are never added concurrently; the store is opened
	 * for this history first.
	 */
	public synchronized void addCacheItem(DBHistory history, DBHistoryNode newNode) {
		ensureBuilder(history);
		mCacheDb.addNode(newNode);
		
		startBuilder();
	}

	public void joinCache() {
	}

	/**
	 * Clears every cache: all cache rows, the open node store, everything under mCacheRoot and
	 * every entry in the app cache directory.
	 */
	public void deleteCache() {
		SQLiteDatabase db = getWritableDatabase();

		db.delete(CACHE_TABLE, null, null);

		if (mCacheDb != null) {
			mCacheDb.delete();
		}
		CacheDatabase.recursiveDelete(mCacheRoot);
		// listFiles returns null when the directory is missing or cannot be read, hence the check.
		File[] children = mInternalCache.listFiles();
		if (children != null) for (File child : children) {
			CacheDatabase.recursiveDelete(child);
		}
	}
	
	public void deleteCache(Uri fileUri) {
		deleteCache(fileUri.getPath());
	}
	
	/** delete the cache entry and all its children */
	public void deleteCache(long cacheId) {
		SQLiteDatabase db = getWritableDatabase();
		String[] id = { String.valueOf(cacheId) };
		
		Log.d("igo","Delete cache: "+cacheId);
		db.delete(CACHE_TABLE, 
				CACHE_KEY_ID + " = ?", id);
		
		// an open cache of this entry goes first, so it is not reused
		if (mCacheDb != null && mCacheDb.getId() == cacheId) {
			mCacheDb.delete();
		}
		// delete all items
		deleteCacheItems(cacheId);
	}
	
	/**
	 * Closes the open store whichever history it belongs to, then removes only the first cache row
	 * that matches the path, with that id's files.
	 */
	public void deleteCache(String path) {
		if (mCacheDb != null) {
			mCacheDb.close();
		}
		
		Log.i("igo", "delete cache for: "+path);
		SQLiteDatabase db = getWritableDatabase();
		
		// find item (hopefully we still have it)
		Cursor cursor = db.query(CACHE_TABLE,
			    new String[] { CACHE_KEY_ID }, 
			    CACHE_KEY_FILE + " = ?", new String[] { path },
			    null,null,null,"1");
		
		if (cursor == null) {
			Log.w("igo", "-- No cursor!");
		} else {
			if (cursor.moveToFirst()) {
				String[] id = { String.valueOf(cursor.getLong(0)) };
				Log.i("igo","-- deleting for id: "+id[0]);
				db.delete(CACHE_TABLE, 
						CACHE_KEY_ID + " = ?", id);
				// The cursor is still open here, so the id is read from it again.
				deleteCacheItems(cursor.getLong(0));
			} else {
				Log.w("igo", "no DB entry!");
			}
			cursor.close();
		}
	}
	
	/**
	 * Breadth-first walk that re-queues a non-empty directory behind its children. E.g. dir A
	 * holding file f: queue [A] becomes [f, A]; f is deleted, then A is empty and deleted. Only
	 * the mCacheRoot base is walked.
	 */
	private void deleteCacheItems(long id) {
        // delete children
        File dir = getBaseFor(id);
        LinkedList<File> work = new LinkedList<File>();
        work.addLast(dir);
        File curr;
        File[] kids;
        while (work.size() > 0) {
        	curr = work.removeFirst();
        	if (curr.isDirectory()) {
        		kids = curr.listFiles();
        		for (File kid : kids) {
        			work.addLast(kid);
        		}
        		if (kids.length != 0) {
        			// dig one more level
        			work.addLast(curr); // hopefully empty by then...
        			continue;
        		}
        	}
        	
        	// file or empty dir
        	Log.v("igo","-- rm: "+curr.getAbsolutePath());
        	curr.delete();
        }
	}
	
	/**
	 * Cache id 7 maps to the subdirectory "7" under mCacheRoot; getCacheBaseFor maps it to "7"
	 * under the app cache directory.
	 */
	private File getBaseFor(long cacheId) {
		return new File(mCacheRoot, String.valueOf(cacheId));
	}
	private File getCacheBaseFor(long cacheId) {
		return new File(mInternalCache, String.valueOf(cacheId));
	}

	/**
	 * A new store is opened when there is none, it is closed, or it belongs to a different cache
	 * id than this history's.
	 */
	private void ensureBuilder(DBHistory history) {
		if (mCacheDb == null || mCacheDb.isClosed() || 
				mCacheDb.getId() != history.cacheId) {
			mCacheDb = new CacheDatabase(history.cacheId, 
					getBaseFor(history.cacheId),
					getCacheBaseFor(history.cacheId));
		}
	}

	private void startBuilder() {
	}
}
