/*
 * Maps annotated classes to SQLite tables through per-class DBCache objects, which are kept in a
 * map keyed by lower-cased simple class name and created on first use. Every public data method is
 * synchronized and wraps its work in open and close. When the database is not yet open, open takes
 * the write lock and opens the writable database; close commits any open transaction, closes the
 * database and releases the lock. Registration compares each class's DBClassAnnotation version
 * with its row in datatype_version. When they differ, it either runs the class's static update
 * hook or drops and recreates the tables, while a platform version change drops every table.
 */
package se.altevel.androidutil.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import se.altevel.androidutil.persistance.DBCache.DBAnnotationException;
import se.altevel.androidutil.persistance.DBCache.Query;
import se.altevel.androidutil.util.FileUtil;

public abstract class AbstractDBManager {

	private static final String logTag = AbstractDBManager.class.getName();	
	private final DBHelper dbHelper;
	/**
	 * Set by open and reset to null by close, so it is usable only between those two calls; the
	 * private helpers below assume it is open.
	 */
	private SQLiteDatabase database;
	/**
	 * Keyed by the class's simple name in lower case, e.g. a class named UserItem gives useritem;
	 * two classes with equal simple names share one entry.
	 */
	private final HashMap<String, DBCache> cachesByName = new HashMap<String, DBCache>();
	/**
	 * Write lock of a fresh ReentrantReadWriteLock, held from open until close and reentrant for
	 * the owning thread.
	 */
	private Lock lock;
	
	
	/**
	 * Passes a null cursor factory, so the platform default is used; SQLiteOpenHelper calls
	 * onCreate or onUpgrade from getWritableDatabase when the file is new or its version differs.
	 */
	private class DBHelper extends SQLiteOpenHelper {

	    public DBHelper(Context context, String name, int version) {
	        super(context, name, null, version);
	    }

	    /**
	     * Runs from SQLiteOpenHelper on a new file, from the constructor on every start, and after
	     * onUpgrade, so the statement must stay idempotent.
	     */
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	// Creates the version table if it does not exist yet
	    	
	    	String tableCreation = "CREATE TABLE IF NOT EXISTS datatype_version " +
	    			"(" +
	    			"datatype VARCHAR(128) NOT NULL, " +
	    			"version LONG NOT NULL, " +
	    			"PRIMARY KEY (datatype));"; 
	    	db.execSQL(tableCreation);
	    }


		/**
		 * Drops every user table, datatype_version included, then recreates only the version
		 * table; afterwards each class reads version -1 at registration and takes the
		 * first-registration path with no migration.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			List<String> tables = new ArrayList<String>();
	        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
	        if (c.moveToFirst()) {	// Iterate the result set
	        	do {
	        		// Column 1 of a sqlite_master row is the table name.
	        		String tableName = c.getString(1);
	        		if (tableName.equals("android_metadata") ||	tableName.equals("sqlite_sequence")) {
	        			continue;	// Ignore, system table
	        		}
	        		tables.add(tableName);
	    	    } while (c.moveToNext());
	        }
	        for (String table : tables) {
	        	String dropTable = "DROP TABLE IF EXISTS " + table;
	        	db.execSQL(dropTable);
	        }
			c.close();
	        // Create tables again
			onCreate(db);
		}
	}
	
	
	/**
	 * Opens once with a transaction so the version table exists before any registration; close
	 * then commits it and releases the lock, and opening may itself trigger onCreate or onUpgrade
	 * in the helper.
	 */
	protected AbstractDBManager(Context context, String dbName, int version) {
		this.dbHelper = new DBHelper(context, dbName, version);
		this.lock = (new ReentrantReadWriteLock()).writeLock();
		try {
			this.open(lock, true);
			this.dbHelper.onCreate(this.database);
		}
		finally {
			this.close(lock);
		}
	}
	
	
	/**
	 * Returns the registered cache or registers the class: a missing DBClassAnnotation throws, a
	 * first-seen or unchanged version only records the version, and a changed one migrates through
	 * a static update hook or drops the tables and their rows.
	 */
	protected synchronized <T> DBCache<T> addDataType(Class<T> clazz) throws DBAnnotationException {
		// Makes a DB table out of a class
		
		DBCache<T> dbCache = null;
				
		boolean isNew = !cachesByName.containsKey(clazz.getSimpleName().toLowerCase());
		if (isNew) {
			 // See version of this class
			DBClassAnnotation annot = clazz.getAnnotation(DBClassAnnotation.class); 
			if (annot != null) {
				long classVersion = annot.version();
				// Read version from DB, and compare. If different, drop table
				dbCache = this.createCache(clazz);
				long classVersionDB = this.readDataVersion(this.database, clazz);
				// Example: annotation 3 with stored 2 migrates; stored -1 means no row yet, so
				// only 3 is written; stored 3 changes nothing.
				if (classVersion != classVersionDB && classVersionDB != -1) {
					// The annotation was changed - drop cached table and create it on next init
					boolean hasUpdateMethod = false;
					// Only methods declared on the class itself are searched, in no guaranteed
					// order; the first one with update=true decides, either running as the hook or
					// throwing if it is not static.
					Method[] methods = clazz.getDeclaredMethods();
					if (FileUtil.hasData(methods)) {
						for (Method method : methods) {
							DBMethodAnnotation methodAnnotation = method.getAnnotation(DBMethodAnnotation.class);
							if (methodAnnotation != null && methodAnnotation.update()) {
								if (Modifier.isStatic(method.getModifiers())) {
									this.migrateData(classVersion, classVersionDB, method, dbCache);
									hasUpdateMethod = true;
									break;
								} else {
									throw new DBAnnotationException(method + " was annotated with update=true, but is not declared as static");
								}
							}
						}
					}
					if (!hasUpdateMethod) {
						// Use default migration
						dbCache.dropTables(this.database);	
						cachesByName.remove(clazz.getSimpleName().toLowerCase());
						dbCache = this.createCache(clazz);
					}
				}
				// Reached on every successful registration, so afterwards the stored version
				// matches the annotation.
				this.writeDataVersion(this.database, clazz, classVersion);
			} else {
				throw new DBAnnotationException("DBClassAnnotation is missing from " + clazz);
			}
		} else {
			dbCache = cachesByName.get(clazz.getSimpleName().toLowerCase());
		}
		return dbCache;
	}

	
	/**
	 * Rows in datatype_version are kept, so a class registered again later with the same version
	 * skips migration.
	 */
	protected synchronized void dropAllTables() {
		// Drops the tables of all registered types and clears the cache
		
		if (FileUtil.hasData(this.cachesByName)) {
			Collection<DBCache> caches = this.cachesByName.values();
			for (DBCache cache : caches) {
				cache.dropTables(this.database);
			}
			this.cachesByName.clear();
		}
	}
	
	
	/**
	 * Replaces any entry under the same key; the DBCache constructor receives the currently open
	 * database.
	 */
	private <T> DBCache<T> createCache(Class<T> clazz) throws DBAnnotationException {
		DBCache<T> dbCache = new DBCache<T>(this.database, clazz);
		this.cachesByName.put(clazz.getSimpleName().toLowerCase(), dbCache);
		return dbCache;
	}
	
	
	/**
	 * newVersion comes first here, but the hook receives (data, oldVersion, newVersion). The hook
	 * may change the list in place, and whatever it holds afterwards is inserted into a freshly
	 * created table. It all runs in one transaction, so any failure, including one thrown by the
	 * hook, leaves the old tables and rows as they were and surfaces as a DBAnnotationException
	 * carrying the message, for a failing hook that of its own exception.
	 */
	@SuppressWarnings("unchecked")
	private <T> void migrateData(long newVersion, long oldVersion, Method method, DBCache<T> dbCache) throws DBAnnotationException {
	    // Requires the update-method to be 
		// static <T> void update(List<T> data, Long oldVersion, Long newVersion);
        Class<?>[] parameters = method.getParameterTypes();
        // The hook must take exactly three parameters, checked before any data is read or dropped.
        if (parameters.length != 3) {
        	throw new DBAnnotationException(method + " was annotated with update=true, but contains wrong number of parameters. "
			+ "Should be declared as (List<T> data, long oldVersion, long newVersion)");
        }
        Class<?> listClass = parameters[0];
        Class<?> oldVersionClass = parameters[1];
        Class<?> newVersionClass = parameters[2];
        	// Require type safety
    	if (!listClass.isAssignableFrom(List.class)) {
        	throw new DBAnnotationException(method + " was annotated with update=true, but contains types of parameters. " 
    			+ "Should be declared as (List<T> data, long oldVersion, long newVersion)");
        }
    	if (!oldVersionClass.isAssignableFrom(Long.class)) {
        	throw new DBAnnotationException(method + " was annotated with update=true, but contains types of parameters. " 
    			+ "Should be declared as (List<T> data, long oldVersion, long newVersion)");
        }
    	if (!newVersionClass.isAssignableFrom(Long.class)) {
        	throw new DBAnnotationException(method + " was annotated with update=true, but contains types of parameters. " 
    			+ "Should be declared as (List<T> data, long oldVersion, long newVersion)");
        }
    	
    	// Read data to local var
		this.database.beginTransaction();
		try {
			// Rows are read into memory before the tables are dropped, and are re-inserted from this
			// list below.
			List<T> data = dbCache.getDataAsList(this.database, (DBCache.Query)null);
			// Drop exising cache and its data
			dbCache.dropTables(this.database);	
			// Removing the entry lets createCache below register a new cache that the hook's
			// altered list is inserted through.
			cachesByName.remove(dbCache.getClassType().getSimpleName().toLowerCase());
			// Perform hook to update data
	        Object[] args = new Object[3];
	        args[0] = data;
	        args[1] = oldVersion;
	        args[2] = newVersion;
	        // setAccessible allows a private or package-private hook to be called, and the null
	        // target works because the method is static.
	        method.setAccessible(true);
	        method.invoke(null, args);
			// Re-insert into table (new or alterted table)
			dbCache = this.createCache(dbCache.getClassType());
			for (T t : data) {
				dbCache.insertData(this.database, t);
			}
			this.database.setTransactionSuccessful();
		}
		catch (Exception e) {
			throw new DBAnnotationException(e instanceof InvocationTargetException ? e.getCause().toString() : e.getMessage());
		}
		finally {
			this.database.endTransaction();
		}
	}


	/*
	 * Public access members below. All functionality should be reachable from here
	 */
	
	@SuppressWarnings("unchecked")
	public synchronized <T> T getData(Class<T> clazz, Object primaryKeyValue) throws DBAnnotationException {
		
		try {
			this.open(this.lock, true);
			DBCache dbCache = this.getCache(clazz);
			if (dbCache != null) {
				return (T) dbCache.getData(this.database, primaryKeyValue);
			} else {
				return null;
			}
		}
		finally {
			this.close(this.lock);
		}
	}
	
	/**
	 * Same open and close wrapping as getData; the query, null included, is handed to DBCache
	 * unchanged.
	 */
	public synchronized <T> List<T> getDataAsList(Class<T> clazz, Query singleQuery) throws DBAnnotationException {
		
		try {
			this.open(this.lock, true);
			DBCache dbCache = this.getCache(clazz);
			if (dbCache != null) {
				return dbCache.getDataAsList(this.database, singleQuery);
			} else {
				return null;
			}
		}
		finally {
			this.close(this.lock);
		}
	}

	public synchronized <T> List<T> getDataAsList(Class<T> clazz, List<Query> groupedAndQueries) throws DBAnnotationException {
		try {
			this.open(this.lock, true);
			DBCache dbCache = this.getCache(clazz);
			if (dbCache != null) {
				return dbCache.getDataAsList(this.database, groupedAndQueries);
			} else {
				return null;
			}
		}
		finally {
			this.close(this.lock);
		}
	}

	/**
	 * A call with exactly one Query binds to the single-Query overload rather than this one, per
	 * Java overload rules.
	 */
	public synchronized <T> List<T> getDataAsList(Class<T> clazz, Query... queries) throws DBAnnotationException {
		try {
			this.open(this.lock, true);
			DBCache dbCache = this.getCache(clazz);
			if (dbCache != null) {
				return dbCache.getDataAsList(this.database, queries);
			} else {
				return null;
			}
		}
		finally {
			this.close(this.lock);
		}
	}


	/**
	 * Opens without a transaction and starts its own around the insert, so a failed insert rolls
	 * back; the cache is chosen by the object's runtime class.
	 */
	public synchronized <T> void addData(T t) throws DBAnnotationException {
	
		try {
			this.open(this.lock, false);
			DBCache dbCache = this.getCache(t.getClass());
			if (dbCache != null) {
				this.database.beginTransaction();
				try {
					dbCache.insertData(this.database, t);
					this.database.setTransactionSuccessful();
				} finally {
					this.database.endTransaction();
				}
			} else {
				throw new DBAnnotationException("Class not registered: " + t);
			}
		}
		finally {
			this.close(this.lock);
		}
	}

    // Set PK value 
    public synchronized <T> void setPrimaryKeyValue(T t, Object primaryKeyValue) throws DBAnnotationException {
    	// Only fields declared on the object's own class are searched, not inherited ones, and the
    	// database is not touched.
    	Field[] fields = t.getClass().getDeclaredFields();
    	Field field = this.findPrimaryKeyField(fields);
    	if (field == null) {
    		throw new DBAnnotationException("This class is missing annotation for primary-key " + t);
    	}
    	// Fix this field's PK
    	try {
    		field.setAccessible(true);
    		field.set(t, primaryKeyValue);
	    }
	    catch (IllegalAccessException e) {
	    	throw new DBAnnotationException(e.getMessage());
	    }
    }
    
    // Set PK value if it is null
    public synchronized <T> void setPrimaryKeyValueIfNull(T t, Object primaryKeyValue) throws DBAnnotationException {
    	Field[] fields = t.getClass().getDeclaredFields();
    	Field field = this.findPrimaryKeyField(fields);
    	if (field == null) {
    		throw new DBAnnotationException("This class is missing annotation for primary-key " + t);
    	}
    	// Fix this field's PK
    	try {
    		field.setAccessible(true);
    		// A primitive key field reads back boxed and is never null, so it is never set here.
    		if (field.get(t) == null) {
    			field.set(t, primaryKeyValue);
    		}
	    }
	    catch (IllegalAccessException e) {
	    	throw new DBAnnotationException(e.getMessage());
	    }
    }
	
    /**
     * Returns the first field whose DBFieldAnnotation has primaryKey set, or null when there is
     * none.
     */
    private Field findPrimaryKeyField(Field[] fields) {
    	for (Field field : fields) {
    		DBFieldAnnotation fieldAnnotation = field.getAnnotation(DBFieldAnnotation.class);
    		if (fieldAnnotation != null) {
		    	if (fieldAnnotation.primaryKey()) {
		    		return field;
		    	}
    		}
    	}
    	return null;
    }
    

	/**
	 * Never returns null: a miss goes through addDataType, which returns a cache or throws.
	 */
	private <T> DBCache<T> getCache(Class<T> clazz) throws DBAnnotationException {
		DBCache<T> dbCache = this.cachesByName.get(clazz.getSimpleName().toLowerCase());
		if (dbCache == null) {
			// Create new on the fly;
			dbCache = this.addDataType(clazz);
		}
		return dbCache;
	}

	
	public synchronized <T> void addData(List<T> list) throws DBAnnotationException {
	
		if (FileUtil.hasData(list)) {
			// Every element is inserted through the cache chosen by this first element's class;
			// when FileUtil.hasData rejects the list, nothing is opened.
			T t = list.get(0);	// First is likely no different from the rest
			try {
				this.open(this.lock, false);
				DBCache dbCache = this.getCache(t.getClass());
				if (dbCache != null) {
					this.database.beginTransaction();
					try {
						// One transaction covers the whole list, so a failure partway rolls back
						// all earlier inserts.
						for (T each : list) {
							dbCache.insertData(this.database, each);
						}
						this.database.setTransactionSuccessful();
					} finally {
						this.database.endTransaction();
					}
				} else {
					throw new DBAnnotationException("Class not registered: " + t);
				}
			}
			finally {
				this.close(this.lock);
			}
		}
	}
	
	
	/**
	 * Same wrapping as the single addData, delegating to DBCache.updateData inside its own
	 * transaction.
	 */
	public synchronized <T> void updateData(T t) throws DBAnnotationException {
		
		try {
			this.open(this.lock, false);
			DBCache dbCache = this.getCache(t.getClass());
			if (dbCache != null) {
				this.database.beginTransaction();
				try {
					dbCache.updateData(this.database, t);
					this.database.setTransactionSuccessful();
				} finally {
					this.database.endTransaction();
				}
			} else {
				throw new DBAnnotationException("Class not registered: " + t);
			}
		}
		finally {
			this.close(this.lock);
		}
	}

	
	public synchronized <T> void deleteData(T t) throws DBAnnotationException {
		// Defaults wholeRelation to false.
		this.deleteData(t, false);
	}

	public synchronized <T> void deleteData(T t, boolean wholeRelation) throws DBAnnotationException {
		
		try {
			this.open(this.lock, false);
			DBCache dbCache = this.getCache(t.getClass());
			if (dbCache != null) {
				this.database.beginTransaction();
				try {
					dbCache.deleteData(this.database, t, wholeRelation);
					this.database.setTransactionSuccessful();
				} finally {
					this.database.endTransaction();
				}
			} else {
				throw new DBAnnotationException("Class not registered: " + t);
			}
		}
		finally {
			this.close(this.lock);
		}
	}
	
	public synchronized <T> void deleteAllData(Class<T> clazz) throws DBAnnotationException {
		// Defaults wholeRelation to false.
		this.deleteAllData(clazz, false);
	}
	
	public synchronized <T> void deleteAllData(Class<T> clazz, boolean wholeRelation) throws DBAnnotationException {
		
		try {
			this.open(this.lock, false);
			DBCache dbCache = this.getCache(clazz);
			if (dbCache != null) {
				this.database.beginTransaction();
				try {
					dbCache.deleteAllData(this.database, wholeRelation);
					this.database.setTransactionSuccessful();
				} finally {
					this.database.endTransaction();
				}
			} else {
				throw new DBAnnotationException("Class not registered: " + clazz);
			}
		}
		finally {
			this.close(this.lock);
		}
	}

	
	
	
	
	/**
	 * Does nothing when the database is already open, so the lock is taken and the transaction
	 * begun only on the first call before a close.
	 */
	protected synchronized void open(Lock lock, boolean beginTransaction) throws SQLException {
		if (this.database == null || ! this.database.isOpen()) {
			lock.lock();
			this.database = this.dbHelper.getWritableDatabase();
			if (beginTransaction) {
				this.database.beginTransaction();
			}
		}
	}

	protected synchronized void close(Lock lock) {
		if (this.database != null && this.database.isOpen()) {

			try {
				// Any transaction still open, including one begun by open for a read that then
				// threw, is marked successful and committed here.
				if (this.database.inTransaction()) {
					this.database.setTransactionSuccessful();
					this.database.endTransaction();
				}
			} finally {
				this.database.close();
				this.database = null;
				// Always unlock last, when all task done
				try {
					// Unlocking a lock this thread does not hold throws
					// IllegalMonitorStateException, which is only logged.
					lock.unlock();
				} catch (Exception e) {
					// Ignore, not locked
					Log.v(logTag,  "Error", e);
				}				
			}
		}
	}
	
	
	/**
	 * Returns -1 when the class has no row, which addDataType treats as a first registration.
	 */
	private <T> long readDataVersion(SQLiteDatabase database, Class<T> clazz) {
		
		String[] columns = new String[] { "version" };
		String whereStatement = "datatype = '" + clazz.getSimpleName().toLowerCase() + "'";
		Cursor c = database.query("datatype_version", columns, whereStatement, null, null, null, null);
		long foundVersion = -1;
		if (c.moveToFirst()) {	// Iterate the result set
			foundVersion = c.getLong(0);
        }
		c.close();
		return foundVersion;
	}
	
	private <T> void writeDataVersion(SQLiteDatabase database, Class<T> clazz, long classVersion) {

		String whereStatement = "datatype = '" + clazz.getSimpleName().toLowerCase() + "'";
		// Deleting before inserting keeps at most one row per datatype, matching its primary key.
		this.database.delete("datatype_version", whereStatement, null);
		// Insert/update this version
		ContentValues cv = new ContentValues();
		cv.put("datatype", clazz.getSimpleName().toLowerCase());
		cv.put("version", classVersion);
		this.database.insert("datatype_version", null, cv);
	}

	
	/**
	 * Keeps the platform tables, the version table and any table whose name equals a key in
	 * cachesByName; every other table is dropped.
	 */
	private void dropObsoleteTables() {
		// Drops tables that are not registered in the local cache by any call to getCache()
		List<String> tables = new ArrayList<String>();
        Cursor c = this.database.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        if (c.moveToFirst()) {	// Iterate the result set
        	do {
        		String tableName = c.getString(1);
        		if (tableName.equals("android_metadata") ||	tableName.equals("sqlite_sequence") || tableName.equals("datatype_version")) {
        			continue;	// Ignore, system table
        		}
        		if (this.cachesByName.containsKey(tableName)) {
        			continue;
        		}
        		tables.add(tableName);
    	    } while (c.moveToNext());
        }
        for (String table : tables) {
        	String dropTable = "DROP TABLE IF EXISTS " + table;
        	this.database.execSQL(dropTable);
        }
		c.close();
	}
	
}
