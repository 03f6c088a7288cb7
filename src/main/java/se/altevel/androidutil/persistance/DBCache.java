/*
 * Maps annotated Java objects onto SQLite tables through reflection. Fields of String, boolean,
 * int, long and double types, with DBFieldAnnotation, become columns of a table named after the
 * class. List, Map and DBClassAnnotation-typed fields are kept in mapping tables that link the
 * owner's key, a field label and either a plain value or the linked object's key. The constructor
 * builds the tables reachable from the entity class and records their names in createdTables,
 * which dropTables later walks. Save, update and delete write the plain columns first and then
 * recurse into nested fields through saveField, updateField and deleteField. Loading reads plain
 * columns by cursor index and rebuilds nested fields by querying the mapping tables and calling
 * loadObject for each linked key.
 */
package se.altevel.androidutil.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.altevel.androidutil.util.FileUtil;

public class DBCache<T> {
	
	private static final String logTag = DBCache.class.getName();

	/**
	 * Root class whose table the constructor creates and whose rows deleteAllData, getData and
	 * getDataAsList read. The insert, update and delete methods work on the runtime class of
	 * whatever object they receive, which need not be this class.
	 */
	private final Class<T> entityClass;
	
	/**
	 * Names of tables created through this instance, kept without the t_ prefix and allocated on
	 * the first createClassTable call. A name is added before its table's fields are walked, which
	 * ends recursion through classes that refer to each other and skips repeated CREATE
	 * statements. dropTables uses only this list, so tables this instance never created are not
	 * dropped by it.
	 */
	private List<String> createdTables;

	/**
	 * Every generated table name starts with t_ and every column with c_; the element or value
	 * column of a mapping table also carries type_. Example: field id of class Person becomes
	 * column c_id in table t_person, and a list element column friends_id becomes
	 * c_type_friends_id.
	 */
	private static final String tablePrefix = "t_";
	private static final String columnPrefix = "c_";
	private static final String typePrefix = "type_";
	
	/**
	 * All tables are created during construction, so a missing DBClassAnnotation or primary key on
	 * any nested type aborts here with DBAnnotationException. Because each statement is CREATE
	 * TABLE IF NOT EXISTS, constructing again against the same database reuses the existing tables
	 * and keeps their rows.
	 */
	public DBCache(SQLiteDatabase db, Class<T> clazz) throws DBAnnotationException {
		entityClass = clazz;
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) throws DBAnnotationException {
		// The root table is the class's simple name in lower case, the same name insertData,
		// getData and getDataAsList compute later, so the four always meet on one table.
		String tableName = getTableName(entityClass);
		createClassTable(db, entityClass, tableName);
	}
	
	
	/**
	 * Creates t_<classTableName> with one column per plain annotated field and hands each List,
	 * Map or annotated-object field to its mapping-table builder, which may call back here for
	 * nested classes. Example: an int id marked as primary key and a String name that allows null,
	 * with no length set, give CREATE TABLE IF NOT EXISTS t_person (c_id LONG NOT NULL, c_name
	 * VARCHAR(128) NULL, PRIMARY KEY (c_id)).
	 */
	private void createClassTable(SQLiteDatabase db, Class clazz, String classTableName) throws DBAnnotationException {
		if (createdTables == null) {
			createdTables = new ArrayList<String>();
		}
		
		if (createdTables.contains(classTableName)) {
			return;
		}
		// Recorded before the fields are walked: a class whose field types lead back to itself
		// returns at the check above instead of recursing without end.
		createdTables.add(classTableName);
		
		// getDeclaredFields leaves out inherited fields, so annotations on a superclass produce no
		// columns here, and the save and load paths also read only declared fields.
		Field[] fields = clazz.getDeclaredFields();
		
		String primaryKey = "";
		String columnsString = ""; 
		for (Field field : fields) {
			DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
			if (dbAnnotation != null) {
				String columnName = dbAnnotation.column();
				// When hasData rejects the annotation's column the field name is used; the result
				// is lowercased so it matches the names putFieldValue and getColumnName produce
				// for the same field.
				if (!FileUtil.hasData(columnName)) {
					columnName = field.getName();
				}
				columnName = columnName.toLowerCase();
				
				boolean isPrimaryKey = dbAnnotation.primaryKey();

				int length = dbAnnotation.length();
				// A primary key column can not contain null
				boolean allowNull = dbAnnotation.allowNull() && !isPrimaryKey;

				// getColumnType throws for any declared type it cannot map, which aborts creation
				// of this whole table and of the constructor call that started it.
				String columnTypeString = getColumnType(field, length);

				// Complex fields add no column to this table; their data lives only in mapping
				// tables keyed by this class's primary key, so a class needs a key to own such
				// fields.
				if (columnTypeString.equals("MAP")) {
					createMapTable(db, field, dbAnnotation);
				} else if (columnTypeString.equals("LIST")) {
					createListTable(db, field, dbAnnotation);
				} else if (columnTypeString.equals("OBJECT")) {
					createObjectTable(db, field, dbAnnotation);
				} else {					
					if (columnsString.length() > 0) {
						columnsString += ", ";
					}
					// Columns are joined with a comma and space; the first plain field starts the
					// list without one. The NULL or NOT NULL suffix follows allowNull as adjusted
					// above.
					columnsString += columnPrefix + columnName + " " + columnTypeString + (allowNull ? " NULL" : " NOT NULL");
					
					// Several key fields here form a composite key, but findPrimaryKeyField and
					// getPrimaryKeyName, used for lookups and mapping tables, each take only the
					// first key field they meet.
					if (isPrimaryKey) {
						if (primaryKey.length() > 0) {
							primaryKey += ", ";
						}
						primaryKey += columnPrefix + columnName;
					}
				}
			}
		}

		// With no key field the table is created without a PRIMARY KEY clause; insertRow,
		// updateData, deleteData and loadObject all throw for such a class because they need a key
		// field.
		if (primaryKey.length() > 0) {
			primaryKey = ", PRIMARY KEY ("+primaryKey+")";
		}

		// Only the SQL name is lowercased here; the name stored in createdTables keeps the
		// caller's spelling.
		String sql = "CREATE TABLE IF NOT EXISTS " + 
				tablePrefix + classTableName.toLowerCase() + 
				" (" + columnsString + 
				primaryKey +
				")"; 

		Log.v(logTag, "createListTable() sql: " + sql);
		
		db.execSQL(sql);
	}

	
	/**
	 * Builds the mapping table for one List field. The owner is the class that declares the field;
	 * the element type is the field's first type argument. Plain elements get a value column typed
	 * like the element; annotated element classes store only their key and get their own table.
	 * Example: Person with key id and List<Friend> friends (Friend key id) gives
	 * t_mapping_person_friends with c_person_id, c_mField and c_type_friends_id.
	 */
	private void createListTable(SQLiteDatabase db, Field mField, DBFieldAnnotation dbAnnotation) throws DBAnnotationException {
		Class clazz = mField.getDeclaringClass();
		Field primaryKeyField = findPrimaryKeyField(clazz.getDeclaredFields());
		if (primaryKeyField == null) {
			throw new DBAnnotationException("Primary key missing from "+clazz);
		}
		DBFieldAnnotation primaryKeyAnnotation = primaryKeyField.getAnnotation(DBFieldAnnotation.class);
		// The owner column copies the SQL type of the owner's key, so link rows hold the same kind
		// of value as the owner row's own key.
		String primaryKeyColumnTypeString = getColumnType(primaryKeyField, primaryKeyAnnotation != null ? primaryKeyAnnotation.length() : 0);

		// The list's declared type must carry its type argument, as in List<String>; a raw List
		// field is rejected here.
		if (!(mField.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("List for mField is not parameterized "+mField);
		}

		Type[] genericTypes = ((ParameterizedType) mField.getGenericType()).getActualTypeArguments();
		Class elementsClass = null;
		if (genericTypes != null && genericTypes.length > 0) {
			// Only the first type argument is read, and it must be a plain class such as String or
			// Friend for this cast to succeed.
			elementsClass = (Class) genericTypes[0];
		}

		// An annotation table name, lowercased, replaces the field name both in the mapping table
		// name and in the element column name below.
		String tableName = dbAnnotation.table().toLowerCase();
		if (!FileUtil.hasData(tableName)) {
			tableName = mField.getName().toLowerCase();
		}

		String listOwnerTableName = clazz.getSimpleName();

		String listElementColumnType = getSqlType(elementsClass, dbAnnotation.length());
		String listElementColumnName = "mValue";
		
		String listElementKeyFieldColumnName = null;

		String listTableName = getListTableName(clazz, tableName);

		String sql;
		// Plain element types keep the mValue column with their own SQL type; for annotated
		// classes the column type is replaced by the SQL type of the element's key.
		if (!isPlainSqlType(listElementColumnType)) {
			DBClassAnnotation dbClassAnnotation = (DBClassAnnotation) elementsClass.getAnnotation(DBClassAnnotation.class);
			if (dbClassAnnotation == null) {
				throw new DBAnnotationException("DBClassAnnotation missing from "+elementsClass);
			}

			Field listElementKeyField = findPrimaryKeyField(elementsClass.getDeclaredFields());
			if (listElementKeyField == null) {
				throw new DBAnnotationException("Primary key missing from "+elementsClass);
			}

			DBFieldAnnotation keyFieldAnnotation = listElementKeyField.getAnnotation(DBFieldAnnotation.class);
			listElementColumnType = getColumnType(listElementKeyField, keyFieldAnnotation != null ? keyFieldAnnotation.length() : 0);
			listElementKeyFieldColumnName = getPrimaryKeyName(elementsClass.getDeclaredFields());
			if (listElementKeyFieldColumnName == null) {
				throw new DBAnnotationException("Primary key missing from "+elementsClass);
			}
			// With an annotation table pals on field friends and element key id the column becomes
			// pals_id; without it the field's column name is used. saveList and loadList make the
			// same choice through their mField and listValueTableName values.
			listElementColumnName = (FileUtil.hasData(dbAnnotation.table()) ? tableName : getColumnName(mField)) + "_" + listElementKeyFieldColumnName;
			listElementColumnName = listElementColumnName.toLowerCase();

			String dbTableName = getTableName(elementsClass);

			// Only create the object's table if it was not previously created
			if (!createdTables.contains(dbTableName)) {
				createClassTable(db, elementsClass, dbTableName);
			}
		}

		// This check runs after the element's table is handled, so two list fields with the same
		// element class share one element table while each gets its own mapping table.
		if (createdTables.contains(listTableName)) {
			return;
		}
		createdTables.add(listTableName);

		String listOwnerColumnName = listOwnerTableName + "_" + getColumnName(primaryKeyField);
		listOwnerColumnName = listOwnerColumnName.toLowerCase();

		String columns = columnPrefix + listOwnerColumnName + " " + primaryKeyColumnTypeString + " NOT NULL, " +
				columnPrefix + "mField" + " VARCHAR (128) NOT NULL, " +
				columnPrefix + typePrefix + listElementColumnName + " " + listElementColumnType + " NOT NULL";

		// The key spans owner, field label and value, so one owner cannot hold the same value
		// twice in one list; saveList's CONFLICT_IGNORE and updateList's plain insert both depend
		// on this to collapse repeats into one row.
		String primaryKey = ", PRIMARY KEY ("+columnPrefix+listOwnerColumnName+", "+columnPrefix+"mField, "+columnPrefix+typePrefix+listElementColumnName+")";

		sql = "CREATE TABLE IF NOT EXISTS " + tablePrefix + listTableName +
				" (" + columns +
				primaryKey +
				")"; 

		Log.v(logTag, "createListTable() sql: " + sql);
		
		db.execSQL(sql);
	}

	
	/**
	 * Builds the mapping table for one field whose type is an annotated class. The object's own
	 * rows go into a table named after the field, or after the annotation's table, instead of
	 * after its class, and the link table records which object each owner points to. Example:
	 * Person.home of type Address (key id) gives tables t_home and t_mapping_person_home, the
	 * latter with c_person_id, c_mField and c_type_address_id.
	 */
	private void createObjectTable(SQLiteDatabase db, Field mField, DBFieldAnnotation dbAnnotation) throws DBAnnotationException {
		Class clazz = mField.getDeclaringClass();
		String keyFieldName = getPrimaryKeyName(clazz.getDeclaredFields());
		if (keyFieldName == null) {
			throw new DBAnnotationException("Primary key missing from "+clazz);
		}

		// The linked class is the field's declared type, so a subclass instance stored in the
		// field is still described by the declared type's annotations here.
		Class objectClass = mField.getType();
		DBClassAnnotation dbClassAnnotation = (DBClassAnnotation) objectClass.getAnnotation(DBClassAnnotation.class);
		if (dbClassAnnotation == null) {
			throw new DBAnnotationException("DBClassAnnotation missing from "+objectClass);
		}
		String classObjectKeyFieldColumnName = getPrimaryKeyName(objectClass.getDeclaredFields());
		if (classObjectKeyFieldColumnName == null) {
			throw new DBAnnotationException("Primary key missing from "+objectClass);
		}

		// Unlike createListTable, this name is not lowercased; createClassTable lowercases the SQL
		// name it writes.
		String objectTableName = dbAnnotation.table();
		if (!FileUtil.hasData(objectTableName)) {
			objectTableName = mField.getName();
		}

		// Reached only for fields whose type getSqlType labelled OBJECT, so innerType is OBJECT
		// and the object's table is always created under objectTableName; saveObject, deleteObject
		// and loadFieldObject use that same field-based name.
		String innerType = getSqlType(objectClass, dbAnnotation.length());
		if (!isPlainSqlType(innerType)) {
			// Only create the object's table if it was not previously created
			if (!createdTables.contains(objectTableName)) {
				createClassTable(db, objectClass, objectTableName);
			}
		}
		String listTableName = getListTableName(clazz, objectTableName);

		if (createdTables.contains(listTableName)) {
			return;
		}
		createdTables.add(listTableName);

		// The value column is named after the object's class plus its key column, lowercased, the
		// same name saveObject, deleteObject and loadFieldObject build.
		String listElementTypeName = objectClass.getSimpleName();
		String listElementColumnName = listElementTypeName + "_" + classObjectKeyFieldColumnName;
		listElementColumnName = listElementColumnName.toLowerCase();

		String listOwnerTableName = clazz.getSimpleName();
		String listOwnerColumnName = listOwnerTableName + "_" + keyFieldName;
		listOwnerColumnName = listOwnerColumnName.toLowerCase();

		// Owner and value columns are declared INTEGER here whatever the key types are, while list
		// and map tables copy the key types.
		String columns = columnPrefix + listOwnerColumnName + " INTEGER NOT NULL, " +
				columnPrefix + "mField" + " VARCHAR (128) NOT NULL, " +
				columnPrefix + typePrefix + listElementColumnName + " INTEGER NOT NULL";

		// The key is owner plus linked object key, without c_mField; saveObject keeps one row per
		// owner and field by deleting before it inserts.
		String primaryKey = ", PRIMARY KEY ("+columnPrefix+listOwnerColumnName+", "+columnPrefix+typePrefix+listElementColumnName+")";

		String sql = "CREATE TABLE IF NOT EXISTS " + 
				tablePrefix + listTableName + 
				" (" + columns + 
				primaryKey +
				")"; 

		Log.v(logTag, "createObjectTable() sql: " + sql);
		
		db.execSQL(sql);
	}
	

	/**
	 * Builds the mapping table for one Map field. The first type argument is the key type, which
	 * must map to a plain column; the second is the value type, plain or an annotated class whose
	 * key is stored instead. Example: Person with Map<String, Integer> scores gives
	 * t_mapping_person_scores with c_person_id, c_mField, c_key VARCHAR(128) and c_type_mValue
	 * LONG.
	 */
	private void createMapTable(SQLiteDatabase db, Field mField, DBFieldAnnotation dbAnnotation) throws DBAnnotationException {
		Class clazz = mField.getDeclaringClass();
		Field primaryKeyField = findPrimaryKeyField(clazz.getDeclaredFields());
		if (primaryKeyField == null) {
			throw new DBAnnotationException("Primary key missing from "+clazz);
		}
		DBFieldAnnotation primaryKeyAnno = primaryKeyField.getAnnotation(DBFieldAnnotation.class);
		String primaryKeyType = getColumnType(primaryKeyField, primaryKeyAnno != null ? primaryKeyAnno.length() : 0);

		
		if (!(mField.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("List for mField is not parameterized "+mField);
		}

		// Both type arguments must be plain classes for the casts below; the key class and value
		// class stay null when fewer than two arguments are present.
		Type[] genericTypes = ((ParameterizedType) mField.getGenericType()).getActualTypeArguments();
		Class keyClass = null;
		Class valueClass = null;
		if (genericTypes != null && genericTypes.length > 1) {
			keyClass = (Class) genericTypes[0];
			valueClass = (Class) genericTypes[1];
		}
		
		String tableName = dbAnnotation.table();
		if (!FileUtil.hasData(tableName)) {
			tableName = mField.getName();
		}

		// The same length from the field annotation sizes both the key and the value column when
		// either is a String.
		String keyType = getSqlType(keyClass, dbAnnotation.length());
		if (!isPlainSqlType(keyType)) {
			throw new DBAnnotationException("Map's key-parameter must be of primitive type (Integer, int, Long, long, Double, double, String)");
		}
		

		String mapValueColumnName = "mValue";

		// An annotated value class is checked for DBClassAnnotation and a key field, and its table
		// is created under the class name, not the field name as for object fields.
		String valueType = getSqlType(valueClass, dbAnnotation.length());
		if (!isPlainSqlType(valueType)) {
			DBClassAnnotation dbClassAnnotation = (DBClassAnnotation) valueClass.getAnnotation(DBClassAnnotation.class);
			if (dbClassAnnotation == null) {
				throw new DBAnnotationException("DBClassAnnotation missing from "+valueClass);
			}

			Field keyField = findPrimaryKeyField(valueClass.getDeclaredFields());
			if (keyField == null) {
				throw new DBAnnotationException("Primary key missing from "+valueClass);
			}
			
			DBFieldAnnotation keyFieldAnnotation = keyField.getAnnotation(DBFieldAnnotation.class);
			valueType = getColumnType(keyField, keyFieldAnnotation != null ? keyFieldAnnotation.length() : 0);

			String classObjectKeyFieldColumnName = getPrimaryKeyName(valueClass.getDeclaredFields());
			if (classObjectKeyFieldColumnName == null) {
				throw new DBAnnotationException("Primary key missing from "+valueClass);
			}

			// The value column is named after the value class, not the field as for lists;
			// saveMap, updateMap and loadMap build the same valueclass_key name. Example: value
			// class Score with key id gives score_id, written as c_type_score_id.
			mapValueColumnName = valueClass.getSimpleName() + "_";
			mapValueColumnName += classObjectKeyFieldColumnName;
			mapValueColumnName = mapValueColumnName.toLowerCase();
			
			String valueTableName = getTableName(valueClass);

			// Only create the table if it was not previously created
			if (!createdTables.contains(valueTableName)) {
				createClassTable(db, valueClass, valueTableName);
			}
		}

		String mapTableName = getListTableName(clazz, tableName);
		
		if (createdTables.contains(mapTableName)) {
			return;
		}
		createdTables.add(mapTableName);
		
		String mapOwnerColumnName = clazz.getSimpleName() + "_" + getColumnName(primaryKeyField);
		mapOwnerColumnName = mapOwnerColumnName.toLowerCase();

		// The map key always sits in column c_key, which putValue fills from each key's runtime
		// class.
		String mapKeyColumnName = "key";

		String mapValueType = valueType;

		String columns = columnPrefix + mapOwnerColumnName + " " + primaryKeyType + " NOT NULL, " +
				columnPrefix + "mField" + " VARCHAR (128) NOT NULL, " +
				columnPrefix + mapKeyColumnName + " " + keyType + " NOT NULL, " +
				columnPrefix + typePrefix + mapValueColumnName + " " + mapValueType + " NOT NULL";

		// The key covers owner, field label, map key and value column, so each map entry is one
		// row.
		String primaryKey = ", PRIMARY KEY ("+columnPrefix+mapOwnerColumnName+", "+columnPrefix+"mField, "+columnPrefix+mapKeyColumnName+", "+columnPrefix+typePrefix+mapValueColumnName+")";

		String sql = "CREATE TABLE IF NOT EXISTS " + 
				tablePrefix + mapTableName + 
				" (" + columns + 
				primaryKey +
				")"; 

		Log.v(logTag, "createListTable() sql: " + sql);

		db.execSQL(sql);
	}


	
	
	/**
	 * Drops each table this instance recorded during construction, with the t_ prefix added; the
	 * list itself is not cleared, so a second call repeats the same DROP TABLE IF EXISTS
	 * statements. Without tables created first nothing is dropped.
	 */
	public void dropTables(SQLiteDatabase db) {
		if (createdTables != null) {
			for (String tableName : createdTables) {
				String sql = "DROP TABLE IF EXISTS " + tablePrefix+tableName;
				Log.v(logTag, "dropTables() sql: " + sql);
				db.execSQL(sql);
			}
		}
	}

	
	public Class<T> getClassType() {
		return entityClass;
	}

	
	/**
	 * Only call this method to insert new object
	 */
	public <D> void insertData(SQLiteDatabase db, D entity) throws DBAnnotationException {
		// The table comes from the runtime class of entity, so any annotated class whose table
		// exists can be passed, not only T.
		String tableName = getTableName(entity.getClass());
		insertRow(db, tableName, entity);
	}
	
	
	/**
	 * Writes one object and its nested fields. The row is written with replace, a zero or null key
	 * is then set to the new rowid on both the object and the row, and finally each complex field
	 * is saved through saveField. Callers rely on this to assign keys: saveList, saveMap and
	 * saveObject call it for each element before writing the link row that copies the element's
	 * key.
	 */
	private <D> void insertRow(SQLiteDatabase db, String tableName, D entity) throws DBAnnotationException {
		Class<?> entityClass = entity.getClass();
		Field[] fields = entityClass.getDeclaredFields();

		Field primaryKeyField = findPrimaryKeyField(fields);
		if (primaryKeyField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+entity.getClass().getName());
		}
		
		// Plain annotated fields, the key included, fill the row; complex fields are skipped here
		// and saved only after the key is settled.
		ContentValues rowValues = new ContentValues();
		for (Field field : fields) {
			Class<?> fieldType = field.getType();
			if (!isSimpleType(fieldType)) {
				continue;
			}

			DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
			if (dbAnnotation != null) {
				String columnName = dbAnnotation.column();
				if (!FileUtil.hasData(columnName)) {
					columnName = field.getName();
				}
				putFieldValue(entity, field, columnPrefix + columnName, rowValues);
			}
		}
		
		long rowId;
		String sqlTableName = tablePrefix + tableName;
		// replace inserts the row, first deleting any row whose key clashes, and returns the new
		// rowid, or -1 when the write fails.
		rowId = db.replace(sqlTableName, null, rowValues);
		
		// Insert id
		try {
			// A zero int or long key, or a null key of another type, counts as unassigned: it is
			// set to the rowid on the entity and written back into the row. Example: a new Person
			// with id 0 is stored, SQLite gives rowid 7, person.id becomes 7 and the row's c_id
			// changes from 0 to 7.
			Class<?> idFieldClass = primaryKeyField.getType();
			primaryKeyField.setAccessible(true);
			
			if (idFieldClass.equals(int.class) || idFieldClass.isAssignableFrom(Integer.class)) {
				int id = primaryKeyField.getInt(entity);
				if (id == 0) {
					primaryKeyField.setInt(entity, (int) rowId);

					rowValues = new ContentValues();
					rowValues.put(columnPrefix + getColumnName(primaryKeyField), (int) rowId);
					String where = "rowid = " + rowId;
					sqlTableName = tablePrefix + tableName;
					db.update(sqlTableName, rowValues, where, null);
				}
			} else if (idFieldClass.equals(long.class) || idFieldClass.isAssignableFrom(Long.class)) {
				long id = primaryKeyField.getLong(entity);
				if (id == 0) {
					primaryKeyField.setLong(entity, rowId);

					rowValues = new ContentValues();
					rowValues.put(columnPrefix + getColumnName(primaryKeyField), rowId);
					String where = "rowid = " + rowId;
					sqlTableName = tablePrefix + tableName;
					db.update(sqlTableName, rowValues, where, null);
				}
			} else {
				Object id = primaryKeyField.get(entity);
				if (id == null) {
					primaryKeyField.set(entity, rowId);

					rowValues = new ContentValues();
					rowValues.put(columnPrefix + getColumnName(primaryKeyField), rowId);
					String where = "rowid = " + rowId;
					sqlTableName = tablePrefix + tableName;
					db.update(sqlTableName, rowValues, where, null);
				}
			}
		} catch (Exception e) {
			throw new DBAnnotationException(e.getMessage());
		}
		
		// Nested fields come last because their link rows carry the owner's key, which is final
		// only after the step above.
		for (Field field : fields) {
			if (!isSimpleType(field.getType())) {
				DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
				if (dbAnnotation != null) {
					saveField(db, entity, field, dbAnnotation);
				}
			}
		}
	}

	
	/**
	 * Method inserts or updates data, use this method when not sure about existence.
	 */
	public <D> void updateData(SQLiteDatabase db, D entity) throws DBAnnotationException {
		// The table comes from the runtime class of entity, as in insertData.
		String tableName = getTableName(entity.getClass());
		updateData(db, tableName, entity);
	}

	/**
	 * Method inserts or updates data, use this method when not sure about existence.
	 */
	public <D> void updateData(SQLiteDatabase db, String tableName, D entity) throws DBAnnotationException {
		// Works in two phases: an UPDATE matched on the key, then either updateField for each
		// complex field when a row changed, or an INSERT with the key added and saveField for each
		// complex field when none did.
		Class<?> entityClass = entity.getClass();
		Field[] fields = entityClass.getDeclaredFields();

		Field primaryKeyField = findPrimaryKeyField(fields);
		if (primaryKeyField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+entity);
		}
		
		// Only non-key plain fields fill the SET values; the key appears only in the WHERE clause
		// below.
		ContentValues rowValues = new ContentValues();
		for (Field field : fields) {
			Class<?> fieldType = field.getType();
			if (!isSimpleType(fieldType)) {
				continue;
			}

			DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
			if (dbAnnotation != null && !dbAnnotation.primaryKey()) {
				String columnName = dbAnnotation.column();
				if (!FileUtil.hasData(columnName)) {
					columnName = field.getName();
				}
				
				putFieldValue(entity, field, columnPrefix + columnName, rowValues);
			}
		}

		try {
			primaryKeyField.setAccessible(true);
			Object keyFieldValue = primaryKeyField.get(entity);
			
			String where = columnPrefix + getColumnName(primaryKeyField) + " = ?";
			// The key is bound as text made by string concatenation, so an int key 7 is sent as
			// "7".
			String[] args = { keyFieldValue+"" };
			String sqlTableName = tablePrefix + tableName;
			// A class whose only simple column is its key sets the key to itself, as update needs a value
			if (rowValues.size() == 0) {
				putFieldValue(entity, primaryKeyField, columnPrefix + getColumnName(primaryKeyField), rowValues);
			}
			
			// update returns the number of rows it changed; zero means no row has this key, which
			// sends the entity down the insert branch.
			int rowsUpdated = db.update(sqlTableName, rowValues, where, args);

			// An existing row's nested fields go through updateField, which rebuilds their link
			// rows and inserts or updates each linked object.
			if (rowsUpdated > 0) {
				for (Field field : fields) {
					if (!isSimpleType(field.getType())) {
						DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
						if (dbAnnotation != null) {
							updateField(db, entity, field, dbAnnotation);
						}
					}
				}
				
			} else {
				// The key column is named from the key field's annotation or, failing hasData, its
				// name; putFieldValue lowercases it to match the table.
				DBFieldAnnotation annotation = primaryKeyField.getAnnotation(DBFieldAnnotation.class);
				
				String column = annotation.column();
				if (!FileUtil.hasData(column)) {
					column = primaryKeyField.getName();
				}
				
				putFieldValue(entity, primaryKeyField, columnPrefix + column, rowValues);
				sqlTableName = tablePrefix + tableName;
				// Unlike insertRow, this insert does not copy a rowid into a zero key; the key is
				// stored as it stands on the entity.
				long newEntityId = db.insert(sqlTableName, null, rowValues);
				// Nested fields are saved only after a successful insert; a failed insert is
				// logged and the method returns without throwing.
				if (newEntityId != -1) {
					for (Field field : fields) {
						if (!isSimpleType(field.getType())) {
							DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
							if (dbAnnotation != null) {
								saveField(db, entity, field, dbAnnotation);
							}
						}
					}					
				} else {
					Log.e(logTag, "Error inserting value into "+tableName+" with values "+rowValues);
				}
			}
			
		} catch (Exception e) {
			throw new DBAnnotationException(e.getMessage());
		}
	}

	
	/**
	 * Deletes only the entity's own row; its link rows and any linked objects remain.
	 */
	public <D> void deleteData(SQLiteDatabase db, D object) throws DBAnnotationException {
		deleteData(db, object, false);
	}
	
	/**
	 * With deleteCompleteCascade, each complex annotated field has its link rows removed and its
	 * linked list elements, map values or object deleted. Those deletes run without cascade, so
	 * the cascade reaches one level down.
	 */
	public <D> void deleteData(SQLiteDatabase db, D object, boolean deleteCompleteCascade) throws DBAnnotationException {
		Class<?> objectClass = object.getClass();
		Field[] fields = objectClass.getDeclaredFields();

		Field primaryKeyField = findPrimaryKeyField(fields);
		if (primaryKeyField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
		}

		primaryKeyField.setAccessible(true);

		try {
			String where = columnPrefix + getColumnName(primaryKeyField) + " = ?";
			String[] args = { primaryKeyField.get(object)+"" };
			// The row is looked up in the table of the object's runtime class, not of entityClass.
			String tableName = tablePrefix + getTableName(objectClass);

			db.delete(tableName, where, args);
			
			// The cascade reads nested values from the object in memory, not from the database, so
			// a field that is null on the object leaves its link rows in place.
			if (deleteCompleteCascade) {
				for (Field field : fields) {
					if (!isSimpleType(field.getType())) {
						DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
						if (dbAnnotation != null) {
							deleteField(db, object, field, dbAnnotation);
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e(logTag, "Error", e);
			
			throw new DBAnnotationException(e.getMessage());
		}
	}

	public void deleteAllData(SQLiteDatabase db) throws DBAnnotationException {
		deleteAllData(db, false);
	}
	/**
	 * Empties the root table and, with deleteCompleteCascade, deletes the nested data of every row
	 * that was in it. Any exception other than a failure of the table delete itself is logged and
	 * rethrown as DBAnnotationException.
	 */
	public void deleteAllData(SQLiteDatabase db, boolean deleteCompleteCascade) throws DBAnnotationException {
		try {
			Field[] fields = entityClass.getDeclaredFields();
			List<T> allObjects = null;
			if (deleteCompleteCascade) {
				// With cascade the objects must be loaded before the table is emptied; loading
				// afterwards would find no rows and nothing to cascade. The cast selects the
				// single-query overload, whose null means every row.
				allObjects = getDataAsList(db, (Query)null);
			}
			
			// A failing table delete is only logged at verbose level, and the cascade below still
			// runs over the objects loaded earlier.
			try {
				String tableName = tablePrefix + getTableName(entityClass);
				db.delete(tableName, null, null);
			} catch (Exception e) {
				Log.v(logTag, "Error", e);
			}

			if (deleteCompleteCascade) {
				for (T object : allObjects) {
					for (Field field : fields) {
						if (!isSimpleType(field.getType())) {
							DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
							if (dbAnnotation != null) {
								deleteField(db, object, field, dbAnnotation);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(logTag, "Error", e);
			
			throw new DBAnnotationException(e.getMessage());
		}
	}

	
	/**
	 * Returns null when no row has this key; id must not be null because loadObject calls toString
	 * on it.
	 */
	public T getData(SQLiteDatabase db, Object id) throws DBAnnotationException {
		String tableName = getTableName(entityClass);
		return loadObject(db, entityClass, id, tableName);
	}

	
	/**
	 * Loads one object by key from t_<tableName>. Plain annotated fields are selected in
	 * declaration order and copied by readColumns; each complex field then gets its own queries
	 * through loadField, which may call back here for nested objects. Only a missing key field
	 * throws to the caller; any other failure ends in a null return.
	 */
	private <P> P loadObject(SQLiteDatabase db, Class<P> objectClass, Object id, String tableName) throws DBAnnotationException {
		List<String> columnsToSelect = new ArrayList<String>();
		String selection=null, args[] = null;
		List<Field> fieldList = new ArrayList<Field>();

		Field[] fields = objectClass.getDeclaredFields();
		for (Field field : fields) {
			DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
			if (dbAnnotation != null) {
				if (!isSimpleType(field.getType())) {
					continue;
				}
				
				String column = dbAnnotation.column();
				if (!FileUtil.hasData(column)) {
					column = field.getName();
				}
				// Columns and fieldList grow together, so cursor column i belongs to fieldList
				// entry i, which readColumns relies on.
				columnsToSelect.add(columnPrefix + column.toLowerCase());
				fieldList.add(field);
				
				// Only a key field of a simple type sets the selection, because complex fields
				// were skipped above; a class whose key is complex fails the check below.
				if (dbAnnotation.primaryKey()) {
					selection = columnPrefix + column + " = ?";
					args = new String[] { id.toString() };
				}
			}
		}

		// No simple key field leaves selection null, and this check turns that into an exception
		// before any query runs.
		if (!FileUtil.hasData(selection)) {
			throw new DBAnnotationException("This class is missing annotation for primary-key");
		}

		try {
			String[] columnArray = columnsToSelect.toArray(new String[columnsToSelect.size()]);

			Cursor crs;
			String sqlTableName = tablePrefix + tableName;
			crs = db.query(sqlTableName, columnArray, selection, args, null, null, null);
			if (crs.moveToFirst()) {
				
				P returnValue = null;
				try {
					// newInstance needs an accessible no-argument constructor on the class.
					returnValue = objectClass.newInstance();
					
					// Plain columns are copied first so the key is set on the new object before
					// loadField queries mapping tables by it.
					readColumns(returnValue, fieldList, crs);
					
					for (Field field : fields) {
						if (!isSimpleType(field.getType())) {
							loadField(db, returnValue, field, crs);
						}
					}

				} catch (Exception e) {
					Log.e(logTag, "Error", e);
					crs.close();
					throw new DBAnnotationException(e.getMessage());
				}
				crs.close();
				return returnValue;
			}
			crs.close();

		} catch (Exception e) {
			// This handler also catches the DBAnnotationException thrown by the inner catch, so a
			// failure while building the object ends as a verbose log and a null return, never as
			// an exception to the caller.
			Log.v(logTag, "getData() Error", e);
		}
		return null;
	}

	
	/**
	 * A null query means no filter, and every row of the root table is returned.
	 */
	public List<T> getDataAsList(SQLiteDatabase db, Query query) throws DBAnnotationException {
		List<Query> queryList = null;
		if (query != null) {
			queryList = new ArrayList<Query>();
			queryList.add(query);
		}
		return getDataAsList(db, queryList);
	}
	
	/**
	 * A null array gives a null list and every row; an empty array gives an empty list and, per
	 * the method below, every row too.
	 */
	public List<T> getDataAsList(SQLiteDatabase db, Query... queries) throws DBAnnotationException {
		List<Query> queryList = null;
		if (queries != null) {
			queryList = Arrays.asList(queries);
		}
		return getDataAsList(db, queryList);
	}

	/**
	 * Builds the WHERE clause from the queries in order. Each piece is written as union keyword,
	 * opening bracket, condition, closing bracket. Example: Query("age", 18,
	 * GreaterThan).group(Start) followed by Query("name", "Bo", Equals).union(Or).group(End) gives
	 * "(c_age > ? or c_name = ?)" with args ["18", "Bo"]. A union on the first query would leave a
	 * leading keyword. A null or empty query list selects every row.
	 */
	public List<T> getDataAsList(SQLiteDatabase db, List<Query> queries) throws DBAnnotationException {
		Class<T> objectClass = entityClass;

		Field[] fields = objectClass.getDeclaredFields();
		
		String selection = "";
		List<String> argsList = new ArrayList<String>();
		if (queries != null) {
			for (Query query : queries) {
				// A query names either the Java field or the annotation column, ignoring case; an
				// unknown name throws before any SQL runs.
				Field field = findField(fields, query.getField());
				if (field == null) {
					throw new DBAnnotationException("Field["+query.getField()+"] was not found for "+objectClass);
				} else {
					Query.Union unionWithPreviousQuery = query.getUnionWithPreviousQuery();
					if (unionWithPreviousQuery != null) {
						selection += " "+unionWithPreviousQuery.getUnion()+" ";
					}

					Query.Group group = query.getGroup();
					if (group == Query.Group.Start) {
						selection += group.getGroup();
					}
					
					// The column comes from getColumnName, so a query made with the field name
					// still targets the annotated column name.
					selection += columnPrefix + getColumnName(field) + " " + query.getOperator().getOperator() + " ?";

					if (group == Query.Group.End) {
						selection += group.getGroup();
					}

					// Each condition binds one text argument; booleans arrive as 1 or 0 from the
					// Query constructor, matching how booleans are stored.
					argsList.add(query.getValue() + "");
				}
			}
		}

		// The selected columns are built in the same way and order as loadObject's, so readColumns
		// can copy rows by index.
		List<String> columnsToSelect = new ArrayList<String>();
		List<Field> fieldList = new ArrayList<Field>();

		for (Field field : fields) {
			DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
			if (dbAnnotation != null) {
				if (!isSimpleType(field.getType())) {
					continue;
				}

				String column = dbAnnotation.column();
				if (!FileUtil.hasData(column)) {
					column = field.getName();
				}
				columnsToSelect.add(columnPrefix + column.toLowerCase());
				fieldList.add(field);
			}
		}

		List<T> returnList = new ArrayList<T>();

		// DEFAULT BEHAVIOUR IS TO GET ALL ELEMENTS FROM DB
		String[] columnArray = columnsToSelect.toArray(new String[columnsToSelect.size()]);
		String[] args = argsList.toArray(new String[argsList.size()]);

		Cursor crs;
		String tableName = tablePrefix + getTableName(objectClass);
		// Every row is built at once, and each row's complex fields trigger their own queries, so
		// the number of queries grows with the number of rows.
		crs = db.query(tableName, columnArray, selection, args, null, null, null);
		if (crs.moveToFirst()) {
			try {
				do {
					T object = objectClass.newInstance();

					readColumns(object, fieldList, crs);

					for (Field field : fields) {
						if (!isSimpleType(field.getType())) {
							loadField(db, object, field, crs);
						}
					}

					returnList.add(object);
					
				} while(crs.moveToNext());
			} catch (Exception e) {
				// On error the cursor is closed and the partly filled list is dropped; the caller
				// gets only the exception message.
				Log.e(logTag, "Error", e);
				crs.close();
				throw new DBAnnotationException(e.getMessage());
			}
		}
		crs.close();
		return returnList;
	}
	
	/**
	 * Each field is tested on its name and then on its annotation column before the next field is
	 * tried, so the first field in declaration order that matches in either way wins.
	 */
	private Field findField(Field[] fields, String columnName) {
		for (Field field : fields) {
			if (columnName.equalsIgnoreCase(field.getName())) {
				return field;
			}
			
			DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
			if (dbAnnotation != null && columnName.equalsIgnoreCase(dbAnnotation.column())) {
				return field;
			}
		}
		
		return null;
	}
	
	/**
	 * Maps the field's declared type, not the class of the value it holds.
	 */
	private String getColumnType(Field field, int length) throws DBAnnotationException {
		Class<?> fieldType = field.getType();
		return getSqlType(fieldType, length);
	}

	
	/**
	 * Order of tests matters because isAssignableFrom also accepts supertypes: Object is rejected
	 * first since it would pass the String test, and a field declared as CharSequence or
	 * Comparable maps to VARCHAR. Example: String with length 0 gives VARCHAR(128), length 40
	 * gives VARCHAR(40). LIST, MAP and OBJECT are marker strings for createClassTable, not SQL
	 * types.
	 */
	private String getSqlType(Class clazz, int length) throws DBAnnotationException {
		String returnVal = null;

		if (clazz == Object.class) {
			Log.e(logTag, "Error: Field-type not supported (DBClassAnnotation missing): " + clazz);
			throw new DBAnnotationException("Field-type not supported (DBClassAnnotation missing): " + clazz);
		} else if (clazz.isAssignableFrom(String.class)) {
			returnVal = "VARCHAR(" + (length == 0 ? 128 : length) + ")";
		} else if (clazz.equals(boolean.class) || clazz.isAssignableFrom(Boolean.class)) {
			returnVal = "BOOL";
		} else if (clazz.equals(int.class) || clazz.isAssignableFrom(Integer.class)) {
			returnVal = "LONG"; // Integers are stored as LONG as well
		} else if (clazz.equals(long.class) || clazz.isAssignableFrom(Long.class)) {
			returnVal = "LONG";
		} else if (clazz.equals(double.class) || clazz.isAssignableFrom(Double.class)) {
			returnVal = "DOUBLE";
		} else if (clazz.isAssignableFrom(List.class) || List.class.isAssignableFrom(clazz)) {
			returnVal = "LIST";
		} else if (clazz.isAssignableFrom(Map.class) || Map.class.isAssignableFrom(clazz)) {
			returnVal = "MAP";
		} else {
			// Any other class is accepted only with DBClassAnnotation and is then stored as a
			// linked object.
			DBClassAnnotation dbClassAnnotation = (DBClassAnnotation) clazz.getAnnotation(DBClassAnnotation.class);
			if (dbClassAnnotation == null) {
				Log.e(logTag, "Error: Field-type not supported (DBClassAnnotation missing): " + clazz);
				throw new DBAnnotationException("Field-type not supported (DBClassAnnotation missing): " + clazz);
			} else {
				returnVal = "OBJECT";
			}
		}

		return returnVal;
	}

	
	/**
	 * True for real SQL type strings; false for the three marker strings getSqlType returns for
	 * lists, maps and annotated classes.
	 */
	private boolean isPlainSqlType(String sqlType) {
		return !(sqlType.equals("LIST") || sqlType.equals("MAP") || sqlType.equals("OBJECT"));
	}


	/**
	 * Mirrors the plain branches of getSqlType, putFieldValue and readColumns, so a type accepted
	 * here is one they can write and read. Object is excluded separately because it is assignable
	 * from String and would otherwise pass.
	 */
	private boolean isSimpleType(Class<?> fieldType) {
		return ( fieldType != Object.class && (
				fieldType.isAssignableFrom(String.class) || 
				fieldType.equals(int.class) ||
				fieldType.isAssignableFrom(Integer.class) || 
				fieldType.equals(boolean.class) ||
				fieldType.isAssignableFrom(Boolean.class) ||
				fieldType.equals(long.class) ||
				fieldType.isAssignableFrom(Long.class) ||
				fieldType.equals(double.class) ||
				fieldType.isAssignableFrom(Double.class)
				));
	}

	
	/**
	 * Dispatches by the field's declared type; anything neither List nor Map is handled as an
	 * annotated object, and saveObject checks its annotation.
	 */
	private <P> void saveField(SQLiteDatabase db, final P object, Field field, DBFieldAnnotation dbAnnotation) throws DBAnnotationException {
		try {
			field.setAccessible(true);
			Class<?> fieldType = field.getType();
			if (fieldType.isAssignableFrom(List.class) || List.class.isAssignableFrom(fieldType)) {
				saveList(db, object, field, dbAnnotation, fieldType);
			} else if (fieldType.isAssignableFrom(Map.class) || Map.class.isAssignableFrom(fieldType)) {
				saveMap(db, object, field, dbAnnotation, fieldType);
			} else {
				saveObject(db, object, field, dbAnnotation, fieldType);
			}
		} catch (IllegalAccessException e) {
			throw new DBAnnotationException(e.getMessage());
		}
	}
	
	
	/**
	 * Same dispatch as saveField, routing to the update variants, which insert or update each
	 * linked object instead of only inserting.
	 */
	private <P> void updateField(SQLiteDatabase db, final P object, Field field, DBFieldAnnotation dbAnnotation) throws DBAnnotationException {
		try {
			field.setAccessible(true);
			Class<?> fieldType = field.getType();
			if (fieldType.isAssignableFrom(List.class) || List.class.isAssignableFrom(fieldType)) {
				updateList(db, object, field, dbAnnotation, fieldType);
			} else if (fieldType.isAssignableFrom(Map.class) || Map.class.isAssignableFrom(fieldType)) {
				updateMap(db, object, field, dbAnnotation, fieldType);
			} else {
				updateObject(db, object, field, dbAnnotation, fieldType);
			}
		} catch (IllegalAccessException e) {
			throw new DBAnnotationException(e.getMessage());
		}
	}

	
	/**
	 * Same dispatch again, routing to the delete variants that remove link rows and the linked
	 * objects' rows.
	 */
	private <P> void deleteField(SQLiteDatabase db, final P object, Field field, DBFieldAnnotation dbAnnotation) throws DBAnnotationException {
		try {
			field.setAccessible(true);
			Class<?> fieldType = field.getType();

			if (fieldType.isAssignableFrom(List.class) || List.class.isAssignableFrom(fieldType)) {
				deleteList(db, object, field, dbAnnotation, fieldType);
			} else if (fieldType.isAssignableFrom(Map.class) || Map.class.isAssignableFrom(fieldType)) {
				deleteMap(db, object, field, dbAnnotation, fieldType);
			} else {
				deleteObject(db, object, field, dbAnnotation, fieldType);
			}
		} catch (IllegalAccessException e) {
			throw new DBAnnotationException(e.getMessage());
		}
	}

	
	/**
	 * Reads the field by its declared type into rowValues under the lowercased column name; a
	 * field of any other type leaves rowValues unchanged. Reflection errors are rethrown as
	 * DBAnnotationException with the same message.
	 */
	private <P> void putFieldValue(P object, Field field, String columnName, ContentValues rowValues) throws DBAnnotationException {
		try {
			columnName = columnName.toLowerCase();
			field.setAccessible(true);

			Class<?> fieldType = field.getType();
			if (fieldType.isAssignableFrom(String.class)) {
				rowValues.put(columnName, (String) field.get(object));
			} else if (fieldType.equals(int.class) || fieldType.isAssignableFrom(Integer.class)) {
				rowValues.put(columnName, field.getInt(object));
			} else if (fieldType.equals(boolean.class) || fieldType.isAssignableFrom(Boolean.class)) {
				// A boolean is put as a Boolean, which readColumns reads back with getInt(i) == 1.
				rowValues.put(columnName, field.getBoolean(object));
			} else if (fieldType.equals(long.class) || fieldType.isAssignableFrom(Long.class)) {
				rowValues.put(columnName, field.getLong(object));
			} else if (fieldType.equals(double.class) || fieldType.isAssignableFrom(Double.class)) {
				rowValues.put(columnName, field.getDouble(object));
			}
		} catch (IllegalArgumentException e) {
			throw new DBAnnotationException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new DBAnnotationException(e.getMessage());
		}
	}
	
	
	/**
	 * Like putFieldValue, but switches on the runtime class of a boxed list element or map key or
	 * value, so only the wrapper branches can match; a value of any other class is not written.
	 */
	private <P> void putValue(P object, String columnName, ContentValues rowValues) {
		columnName = columnName.toLowerCase();
		
		Class<?> fieldType = object.getClass();
		if (fieldType.isAssignableFrom(String.class)) {
			rowValues.put(columnName, (String) object);
		} else if (fieldType.equals(int.class) || fieldType.isAssignableFrom(Integer.class)) {
			rowValues.put(columnName, (Integer) object);
		} else if (fieldType.equals(boolean.class) || fieldType.isAssignableFrom(Boolean.class)) {
			rowValues.put(columnName, (Boolean) object);
		} else if (fieldType.equals(long.class) || fieldType.isAssignableFrom(Long.class)) {
			rowValues.put(columnName, (Long) object);
		} else if (fieldType.equals(double.class) || fieldType.isAssignableFrom(Double.class)) {
			rowValues.put(columnName, (Double) object);
		}
	}

	
	/**
	 * Rewrites one List field's link rows for the owner. Existing links for this owner and field
	 * label are deleted, then one row per element is inserted: plain elements store their value,
	 * annotated elements are first written through insertRow and then linked by their key.
	 * Example: Person 3 with tags ["a","b"] gives rows (3, tags, a) and (3, tags, b) in
	 * t_mapping_person_tags.
	 */
	private <L> void saveList(SQLiteDatabase db, L object, Field field, DBFieldAnnotation dbAnnotation, Class<?> fieldType) throws DBAnnotationException, IllegalAccessException {

		String tableName = dbAnnotation.table();
		if (!FileUtil.hasData(tableName)) {
			tableName = field.getName();
		}

		Class<?> listOwnerClass = object.getClass();

		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("List for mField is not parameterized "+field);
		}
		
		Type[] genericTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		Class<?> listElementClass = null;
		if (genericTypes != null && genericTypes.length > 0) {
			listElementClass = (Class<?>) genericTypes[0];
		}
		
		Field listOwnerColumnField = findPrimaryKeyField(listOwnerClass.getDeclaredFields());
		if (listOwnerColumnField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
		}
		listOwnerColumnField.setAccessible(true);
		
		String listOwnerColumnName = getColumnName(listOwnerColumnField);
		
		// A null list leaves existing link rows untouched; an empty list clears them through the
		// delete below.
		Object fieldObject = field.get(object);
		if (fieldObject == null) {
			// do nothing
		} else {
			List<?> fieldObjectList = (List<?>) fieldObject;

			String listTableName = getListTableName(listOwnerClass, tableName);
			String listOwnerColumnNameOnListTable = getTableName(listOwnerClass)+"_"+listOwnerColumnName;
			String mField = getColumnName(field);
			// mField is the field's column name, or the annotation table when set; it is written
			// into every link row's c_mField and names the element column, and loadList filters on
			// the same value.
			if (dbAnnotation != null && FileUtil.hasData(dbAnnotation.table())) {
				mField = dbAnnotation.table();
			}
			
			if (isSimpleType(listElementClass)) {
				// The element type must be a plain class; a list whose element class isSimpleType
				// rejects is treated as a list of annotated objects in the branch below.
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = tablePrefix + listTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				// Old links are cleared first, so the stored list matches the current one instead
				// of adding to it.
				db.delete(sqlTableName, where, args);

				for (Object listElement : fieldObjectList) {
					ContentValues values = new ContentValues();
					putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
					values.put(columnPrefix + "mField", mField);
					String valueColumnName = "mValue";
					putValue(listElement, columnPrefix + typePrefix + valueColumnName, values);
					sqlTableName = tablePrefix + listTableName;
					// CONFLICT_IGNORE together with the table's key drops repeats: ["a","a","b"]
					// stores two rows and reloads as two elements.
					db.insertWithOnConflict(sqlTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}

			} else {
				Field listElementKeyField = findPrimaryKeyField(listElementClass.getDeclaredFields());
				if (listElementKeyField == null) {
					throw new DBAnnotationException("This class is missing annotation for primary-key "+listElementClass);
				}
				listElementKeyField.setAccessible(true);

				String listElementKeyColumnName = getColumnName(listElementKeyField);
				
				// Example: field friends with element key id gives link column c_type_friends_id,
				// the same name createListTable chose.
				String listValueColumnNameOnListTable = mField+"_"+listElementKeyColumnName;
				
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = tablePrefix + listTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				db.delete(sqlTableName, where, args);

				for (Object listElement : fieldObjectList) {
					// Each element is written through insertRow first, which assigns a key to a
					// new element before the link row copies it; an element whose key already
					// exists replaces the old row.
					insertRow(db, getTableName(listElement.getClass()), listElement);

					ContentValues values = new ContentValues();
					putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
					values.put(columnPrefix + "mField", mField);
					putFieldValue(listElement, listElementKeyField, columnPrefix + typePrefix + listValueColumnNameOnListTable, values);
					sqlTableName = tablePrefix + listTableName;
					db.insertWithOnConflict(sqlTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		}
	}


	/**
	 * Same link rebuild as saveList, but an annotated element goes through insertRow when its key
	 * is unassigned (0 or null) and through updateData otherwise, so existing elements keep their
	 * rows.
	 */
	private <L> void updateList(SQLiteDatabase db, L object, Field field, DBFieldAnnotation dbAnnotation, Class<?> fieldType) throws DBAnnotationException, IllegalAccessException {

		String tableName = dbAnnotation.table();
		if (!FileUtil.hasData(tableName)) {
			tableName = field.getName();
		}

		Class<?> listOwnerClass = object.getClass();

		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("List for mField is not parameterized "+field);
		}
		
		Type[] genericTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		Class<?> listElementClass = null;
		if (genericTypes != null && genericTypes.length > 0) {
			listElementClass = (Class<?>) genericTypes[0];
		}
		
		Field listOwnerColumnField = findPrimaryKeyField(listOwnerClass.getDeclaredFields());
		if (listOwnerColumnField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
		}
		listOwnerColumnField.setAccessible(true);
		
		String listOwnerColumnName = getColumnName(listOwnerColumnField);
		
		Object fieldObject = field.get(object);
		if (fieldObject == null) {
			// do nothing
		} else {
			List<?> fieldObjectList = (List<?>) fieldObject;

			String listTableName = getListTableName(listOwnerClass, tableName);
			String listOwnerColumnNameOnListTable = getTableName(listOwnerClass)+"_"+listOwnerColumnName;
			String mField = getColumnName(field);
			if (dbAnnotation != null && FileUtil.hasData(dbAnnotation.table())) {
				mField = dbAnnotation.table();
			}
			
			if (isSimpleType(listElementClass)) {
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = tablePrefix + listTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				db.delete(sqlTableName, where, args);

				for (Object listElement : fieldObjectList) {
					ContentValues values = new ContentValues();
					putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
					values.put(columnPrefix + "mField", mField);
					String valueColumnName = "mValue";
					putValue(listElement, columnPrefix + typePrefix + valueColumnName, values);
					sqlTableName = tablePrefix + listTableName;
					// A plain insert here: a repeated element violates the link table's key, and
					// insert returns -1 instead of throwing, so repeats still collapse to one row.
					db.insert(sqlTableName, null, values);
				}

			} else {
				Field listElementKeyField = findPrimaryKeyField(listElementClass.getDeclaredFields());
				if (listElementKeyField == null) {
					throw new DBAnnotationException("This class is missing annotation for primary-key "+listElementClass);
				}
				listElementKeyField.setAccessible(true);

				String listElementKeyColumnName = getColumnName(listElementKeyField);
				
				String listValueColumnNameOnListTable = mField+"_"+listElementKeyColumnName;
				
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = tablePrefix + listTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				int rowsDeleted = db.delete(sqlTableName, where, args);
				Log.d(logTag, "Updating list, deleted rows: "+rowsDeleted);

				for (Object listElement : fieldObjectList) {
					// Only int, long and String keys choose between insert and update; an element
					// with a key of another type is not saved, though its link row is still
					// written below.
					Class<?> keyFieldType = listElementKeyField.getType();
					if (keyFieldType.equals(int.class) || keyFieldType.isAssignableFrom(Integer.class)) {
						int id = listElementKeyField.getInt(listElement);
						if (id == 0) {
							insertRow(db, getTableName(listElement.getClass()), listElement);
						} else {
							updateData(db, getTableName(listElement.getClass()), listElement);
						}
					} else if (keyFieldType.equals(long.class) || keyFieldType.isAssignableFrom(Long.class)) {
						long id = listElementKeyField.getLong(listElement);
						if (id == 0) {
							insertRow(db, getTableName(listElement.getClass()), listElement);
						} else {
							updateData(db, getTableName(listElement.getClass()), listElement);
						}
					} else if (keyFieldType.equals(String.class) || keyFieldType.isAssignableFrom(String.class)) {
						String id = (String) listElementKeyField.get(listElement);
						if (id == null) {
							insertRow(db, getTableName(listElement.getClass()), listElement);
						} else {
							updateData(db, getTableName(listElement.getClass()), listElement);
						}
					}

					// The link row is written after the element is saved, so a newly inserted
					// element's assigned key is the one copied.
					ContentValues values = new ContentValues();
					putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
					values.put(columnPrefix + "mField", mField);
					putFieldValue(listElement, listElementKeyField, columnPrefix + typePrefix + listValueColumnNameOnListTable, values);
					sqlTableName = tablePrefix + listTableName;
					long inserted = db.insert(sqlTableName, null, values);
					if (inserted == -1) {
						Log.e(logTag, "Error inserting value into "+listTableName+" with values "+values);
					}
				}
			}
		}
	}

	
	/**
	 * Removes this field's link rows for the owner, then, for annotated element types, deletes
	 * each non-null element's own row without cascade. A null list leaves the link rows in place.
	 */
	private <L> void deleteList(SQLiteDatabase db, L object, Field field, DBFieldAnnotation dbAnnotation, Class<?> fieldType) throws DBAnnotationException, IllegalAccessException {

		String tableName = dbAnnotation.table();
		if (!FileUtil.hasData(tableName)) {
			tableName = field.getName();
		}

		Class<?> listOwnerClass = object.getClass();

		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("List for mField is not parameterized "+field);
		}
		
		Type[] genericTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		Class<?> listElementClass = null;
		if (genericTypes != null && genericTypes.length > 0) {
			listElementClass = (Class<?>) genericTypes[0];
		}
		
		Field listOwnerColumnField = findPrimaryKeyField(listOwnerClass.getDeclaredFields());
		if (listOwnerColumnField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+listOwnerClass);
		}
		listOwnerColumnField.setAccessible(true);
		
		String listOwnerColumnName = getColumnName(listOwnerColumnField);
		
		Object fieldObject = field.get(object);
		if (fieldObject == null) {
			// do nothing
		} else {
			List<?> fieldObjectList = (List<?>) fieldObject;
			
			String listTableName = getListTableName(listOwnerClass, tableName);
			String listOwnerColumnNameOnListTable = getTableName(listOwnerClass)+"_"+listOwnerColumnName;
			String mField = getColumnName(field);
			if (dbAnnotation != null && FileUtil.hasData(dbAnnotation.table())) {
				mField = dbAnnotation.table();
			}

			String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
			String sqlTableName = tablePrefix + listTableName;
			String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
			db.delete(sqlTableName, where, args);

			// Plain elements live only in the link rows, which the delete above already removed,
			// so nothing more is needed for them.
			if (listElementClass != null && !isSimpleType(listElementClass)) {
				for (Object listElement : fieldObjectList) {
					if (listElement != null) {
						deleteData(db, listElement);
					}
				}
			}
		}
	}

	
	/**
	 * Rewrites one Map field's link rows for the owner. Unlike lists, c_mField always holds
	 * getColumnName(field) and ignores the annotation table, and loadMap and deleteMap filter on
	 * the same value. Plain values are written next to their key; annotated values are first
	 * written through insertRow into their class table and then linked by their key.
	 */
	private <L> void saveMap(SQLiteDatabase db, L object, Field field, DBFieldAnnotation dbAnnotation, Class<?> fieldType) throws DBAnnotationException, IllegalAccessException {

		String tableName = dbAnnotation.table();
		if (!FileUtil.hasData(tableName)) {
			tableName = field.getName();
		}

		Class<?> listOwnerClass = object.getClass();

		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("Map for mField is not parameterized "+field);
		}
		
		Type[] genericTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		Class<?> mapElementClass = null;
		// Only the value type decides the branch; keys are written by putValue according to each
		// key's runtime class.
		if (genericTypes != null && genericTypes.length > 1) {
			mapElementClass = (Class<?>) genericTypes[1];
		}
		
		Field listOwnerColumnField = findPrimaryKeyField(listOwnerClass.getDeclaredFields());
		if (listOwnerColumnField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
		}
		listOwnerColumnField.setAccessible(true);
		
		String listOwnerColumnName = getColumnName(listOwnerColumnField);
		
		Object fieldObject = field.get(object);
		if (fieldObject == null) {
			// do nothing
		} else {
			Map<?,?> fieldObjectMap = (Map<?,?>) fieldObject;

			String listTableName = getListTableName(listOwnerClass, tableName);
			String listOwnerColumnNameOnListTable = getTableName(listOwnerClass)+"_"+listOwnerColumnName;
			
			if (isSimpleType(mapElementClass)) {
				String mField = getColumnName(field);
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = tablePrefix + listTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				db.delete(sqlTableName, where, args);

				Set<?> keySet = fieldObjectMap.keySet();
				for (Object key : keySet) {
					Object value = fieldObjectMap.get(key);
					ContentValues values = new ContentValues();
					putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
					values.put(columnPrefix + "mField", mField);
					String valueColumnName = "mValue";

					// Example: {"x": 5} in field scores of Person 3 writes c_person_id 3, c_mField
					// scores, c_key x and c_type_mvalue 5.
					putValue(key, columnPrefix + "key", values);
					putValue(value, columnPrefix + typePrefix + valueColumnName, values);
					sqlTableName = tablePrefix + listTableName;
					db.insert(sqlTableName, null, values);
				}

			} else {
				Field mapElementKeyField = findPrimaryKeyField(mapElementClass.getDeclaredFields());
				if (mapElementKeyField == null) {
					throw new DBAnnotationException("This class is missing annotation for primary-key "+mapElementClass);
				}
				mapElementKeyField.setAccessible(true);

				String mapElementKeyColumnName = getColumnName(mapElementKeyField);
				
				String mField = getColumnName(field);
				// This column name must match createMapTable's: value class simple name,
				// underscore, key column, all lowercase.
				String mapValueColumnNameOnListTable = getTableName(mapElementClass)+"_"+mapElementKeyColumnName;
				
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = tablePrefix + listTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				db.delete(sqlTableName, where, args);

				Set<?> keySet = fieldObjectMap.keySet();
				for (Object key : keySet) {
					Object value = fieldObjectMap.get(key);
					// Each value is written through insertRow before linking, so a new value
					// receives its key before the link row copies it.
					insertRow(db, getTableName(value.getClass()), value);

					ContentValues values = new ContentValues();
					putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
					values.put(columnPrefix + "mField", mField);
					putValue(key, columnPrefix + "key", values);
					putFieldValue(value, mapElementKeyField, columnPrefix + typePrefix + mapValueColumnNameOnListTable, values);
					sqlTableName = tablePrefix + listTableName;
					db.insert(sqlTableName, null, values);
				}
			}
		}
	}


	/**
	 * Same link rebuild as saveMap, but an annotated value goes through insertRow when its key is
	 * unassigned (0 or null) and through updateData otherwise; a failed link insert is logged.
	 */
	private <L> void updateMap(SQLiteDatabase db, L object, Field field, DBFieldAnnotation dbAnnotation, Class<?> fieldType) throws DBAnnotationException, IllegalAccessException {

		String tableName = dbAnnotation.table();
		if (!FileUtil.hasData(tableName)) {
			tableName = field.getName();
		}

		Class<?> listOwnerClass = object.getClass();

		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("Map for mField is not parameterized "+field);
		}
		
		Type[] genericTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		Class<?> mapElementClass = null;
		if (genericTypes != null && genericTypes.length > 1) {
			mapElementClass = (Class<?>) genericTypes[1];
		}
		
		Field listOwnerColumnField = findPrimaryKeyField(listOwnerClass.getDeclaredFields());
		if (listOwnerColumnField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
		}
		listOwnerColumnField.setAccessible(true);
		
		String listOwnerColumnName = getColumnName(listOwnerColumnField);
		
		Object fieldObject = field.get(object);
		if (fieldObject == null) {
			// do nothing
		} else {
			Map<?,?> fieldObjectMap = (Map<?,?>) fieldObject;

			String listTableName = getListTableName(listOwnerClass, tableName);
			String listOwnerColumnNameOnListTable = getTableName(listOwnerClass)+"_"+listOwnerColumnName;
			
			if (isSimpleType(mapElementClass)) {
				String mField = getColumnName(field);
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = tablePrefix + listTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				db.delete(sqlTableName, where, args);

				Set<?> keySet = fieldObjectMap.keySet();
				for (Object key : keySet) {
					Object value = fieldObjectMap.get(key);
					ContentValues values = new ContentValues();
					putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
					values.put(columnPrefix + "mField", mField);
					String valueColumnName = "mValue";

					putValue(key, columnPrefix + "key", values);
					putValue(value, columnPrefix + typePrefix + valueColumnName, values);
					sqlTableName = tablePrefix + listTableName;
					db.insert(sqlTableName, null, values);
				}

			} else {
				Field mapElementKeyField = findPrimaryKeyField(mapElementClass.getDeclaredFields());
				if (mapElementKeyField == null) {
					throw new DBAnnotationException("This class is missing annotation for primary-key "+mapElementClass);
				}
				mapElementKeyField.setAccessible(true);

				String mapElementKeyColumnName = getColumnName(mapElementKeyField);
				
				String mField = getColumnName(field);
				String mapValueColumnNameOnListTable = getTableName(mapElementClass)+"_"+mapElementKeyColumnName;
				
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = tablePrefix + listTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				int rowsDeleted = db.delete(sqlTableName, where, args);
				Log.d(logTag, "updateMap rowsDeleted: "+rowsDeleted);

				Set<?> keySet = fieldObjectMap.keySet();
				for (Object key : keySet) {
					Object value = fieldObjectMap.get(key);
					
					// As in updateList, only int, long and String keys pick insert or update;
					// other key types skip the value save but still write the link row.
					Class<?> keyFieldType = mapElementKeyField.getType();
					if (keyFieldType.equals(int.class) || keyFieldType.isAssignableFrom(Integer.class)) {
						int id = mapElementKeyField.getInt(value);
						if (id == 0) {
							insertRow(db, getTableName(value.getClass()), value);
						} else {
							updateData(db, getTableName(value.getClass()), value);
						}
					} else if (keyFieldType.equals(long.class) || keyFieldType.isAssignableFrom(Long.class)) {
						long id = mapElementKeyField.getLong(value);
						if (id == 0) {
							insertRow(db, getTableName(value.getClass()), value);
						} else {
							updateData(db, getTableName(value.getClass()), value);
						}
					} else if (keyFieldType.equals(String.class) || keyFieldType.isAssignableFrom(String.class)) {
						String id = (String) mapElementKeyField.get(value);
						if (id == null) {
							insertRow(db, getTableName(value.getClass()), value);
						} else {
							updateData(db, getTableName(value.getClass()), value);
						}
					}

					ContentValues values = new ContentValues();
					putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
					values.put(columnPrefix + "mField", mField);
					putValue(key, columnPrefix + "key", values);
					putFieldValue(value, mapElementKeyField, columnPrefix + typePrefix + mapValueColumnNameOnListTable, values);
					sqlTableName = tablePrefix + listTableName;
					long inserted = db.insert(sqlTableName, null, values);
					if (inserted == -1) {
						Log.e(logTag, "Error inserting value into "+listTableName+" with values "+values);
					}
				}
			}
		}
	}


	/**
	 * Removes the field's link rows for the owner, then deletes each non-null annotated value's
	 * own row without cascade. Plain values need no further step because they live only in those
	 * link rows.
	 */
	private <L> void deleteMap(SQLiteDatabase db, L object, Field field, DBFieldAnnotation dbAnnotation, Class<?> fieldType) throws DBAnnotationException, IllegalAccessException {

		String tableName = dbAnnotation.table();
		if (!FileUtil.hasData(tableName)) {
			tableName = field.getName();
		}

		Class<?> listOwnerClass = object.getClass();

		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("Map for mField is not parameterized "+field);
		}
		
		Type[] genericTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		Class<?> mapElementClass = null;
		if (genericTypes != null && genericTypes.length > 1) {
			mapElementClass = (Class<?>) genericTypes[1];
		}
		
		Field listOwnerColumnField = findPrimaryKeyField(listOwnerClass.getDeclaredFields());
		if (listOwnerColumnField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
		}
		listOwnerColumnField.setAccessible(true);
		
		String listOwnerColumnName = getColumnName(listOwnerColumnField);
		
		Object fieldObject = field.get(object);
		if (fieldObject == null) {
			// do nothing
		} else {
			Map<?,?> mapObject = (Map<?,?>) fieldObject;

			String listTableName = getListTableName(listOwnerClass, tableName);
			String listOwnerColumnNameOnListTable = getTableName(listOwnerClass)+"_"+listOwnerColumnName;
			
			String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
			String sqlTableName = tablePrefix + listTableName;
			// The field's column name is the c_mField value, matching what saveMap and updateMap
			// write.
			String[] args = { listOwnerColumnField.get(object) + "", getColumnName(field) };
			db.delete(sqlTableName, where, args);

			if (!isSimpleType(mapElementClass)) {
				Set<?> keySet = mapObject.keySet();
				for (Object key : keySet) {
					Object value = mapObject.get(key);
					if (value != null) {
						deleteData(db, value);
					}
				}
			}
		}
	}

	
	/**
	 * Replaces the owner's single link for this field. The old link row is deleted, the current
	 * object is written through insertRow into the table named by the annotation's table or the
	 * field name, and a new link row stores its key. A null field leaves the old link and object
	 * untouched.
	 */
	private <L> void saveObject(SQLiteDatabase db, L object, Field field, DBFieldAnnotation dbAnnotation, Class<?> fieldType) throws DBAnnotationException, IllegalAccessException {

		DBClassAnnotation dbClassAnnotation = fieldType.getAnnotation(DBClassAnnotation.class);
		if (dbClassAnnotation == null) {
			Log.e(logTag, "Error: Field-type not supported (DBClassAnnotation missing): " + fieldType);
			throw new DBAnnotationException("Field-type not supported (DBClassAnnotation missing): " + fieldType);
		} else {
			String tableName = dbAnnotation.table();
			if (!FileUtil.hasData(tableName)) {
				tableName = field.getName();
			}

			Class<?> listOwnerClass = object.getClass();

			Field listOwnerColumnField = findPrimaryKeyField(listOwnerClass.getDeclaredFields());
			if (listOwnerColumnField == null) {
				throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
			}
			listOwnerColumnField.setAccessible(true);
			
			String listOwnerColumnName = getColumnName(listOwnerColumnField);
			
			Object objectToSave = field.get(object);
			if (objectToSave != null) {
				Field objectKeyField = findPrimaryKeyField(objectToSave.getClass().getDeclaredFields());
				if (objectKeyField == null) {
					throw new DBAnnotationException("This class is missing annotation for primary-key "+objectToSave);
				}
				objectKeyField.setAccessible(true);

				String objectKeyColumnName =  getColumnName(objectKeyField);

				String listOwnerTableName = getTableName(listOwnerClass);
				String listOwnerColumnNameOnListTable = listOwnerTableName+"_"+listOwnerColumnName;

				// Example: an Address with key id gives column c_type_address_id, the name
				// createObjectTable chose for this table.
				String valueColumnName = getTableName(objectToSave.getClass())+"_"+objectKeyColumnName;

				String mField = getColumnName(field);
				
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = getListTableName(listOwnerClass, tableName);
				sqlTableName = tablePrefix + sqlTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				// The delete removes the link whichever object it pointed to; the object it
				// pointed to keeps its row.
				db.delete(sqlTableName, where, args);

				// insertRow settles a zero or null key before the link row below copies it.
				insertRow(db, tableName, objectToSave);

				ContentValues values = new ContentValues();
				putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
				values.put(columnPrefix + "mField", mField);
				putFieldValue(objectToSave, objectKeyField, columnPrefix + typePrefix + valueColumnName, values);
				sqlTableName = getListTableName(listOwnerClass, tableName);
				sqlTableName = tablePrefix + sqlTableName;
				db.insert(sqlTableName, null, values);
			}
		}
	}


	/**
	 * As in saveObject, the old link for this owner and field is dropped first, whichever object
	 * it pointed to. The object itself goes through updateData into the field-named table.
	 */
	private <L> void updateObject(SQLiteDatabase db, L object, Field field, DBFieldAnnotation dbAnnotation, Class<?> fieldType) throws DBAnnotationException, IllegalAccessException {

		DBClassAnnotation dbClassAnnotation = fieldType.getAnnotation(DBClassAnnotation.class);
		if (dbClassAnnotation == null) {
			Log.e(logTag, "Error: Field-type not supported (DBClassAnnotation missing): " + fieldType);
			throw new DBAnnotationException("Field-type not supported (DBClassAnnotation missing): " + fieldType);
		} else {
			String tableName = dbAnnotation.table();
			if (!FileUtil.hasData(tableName)) {
				tableName = field.getName();
			}

			Class<?> listOwnerClass = object.getClass();

			Field listOwnerColumnField = findPrimaryKeyField(listOwnerClass.getDeclaredFields());
			if (listOwnerColumnField == null) {
				throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
			}
			listOwnerColumnField.setAccessible(true);
			
			String listOwnerColumnName = getColumnName(listOwnerColumnField);
			
			Object objectToSave = field.get(object);
			if (objectToSave != null) {
				Field objectKeyField = findPrimaryKeyField(objectToSave.getClass().getDeclaredFields());
				if (objectKeyField == null) {
					throw new DBAnnotationException("This class is missing annotation for primary-key "+objectToSave);
				}
				objectKeyField.setAccessible(true);

				String objectKeyColumnName =  getColumnName(objectKeyField);

				String listOwnerTableName = getTableName(listOwnerClass);
				String listOwnerColumnNameOnListTable = listOwnerTableName+"_"+listOwnerColumnName;

				String valueColumnName = getTableName(objectToSave.getClass())+"_"+objectKeyColumnName;

				String mField = getColumnName(field);
				
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ?";
				String sqlTableName = getListTableName(listOwnerClass, tableName);
				sqlTableName = tablePrefix + sqlTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "" };
				db.delete(sqlTableName, where, args);

				// updateData inserts the object when its key has no row yet, so a newly assigned
				// object is stored too.
				updateData(db, tableName, objectToSave);
				
				ContentValues values = new ContentValues();
				putFieldValue(object, listOwnerColumnField, columnPrefix + listOwnerColumnNameOnListTable, values);
				values.put(columnPrefix + "mField", mField);
				putFieldValue(objectToSave, objectKeyField, columnPrefix + typePrefix + valueColumnName, values);
				sqlTableName = getListTableName(listOwnerClass, tableName);
				sqlTableName = tablePrefix + sqlTableName;
				db.insert(sqlTableName, null, values);
			}
		}
	}


	/**
	 * Removes the link row for this owner, field and object key, then deletes the object's row,
	 * without cascade, from the field-named table saveObject stores it in.
	 */
	private <L> void deleteObject(SQLiteDatabase db, L object, Field field, DBFieldAnnotation dbAnnotation, Class<?> fieldType) throws DBAnnotationException, IllegalAccessException {

		DBClassAnnotation dbClassAnnotation = fieldType.getAnnotation(DBClassAnnotation.class);
		if (dbClassAnnotation == null) {
			Log.e(logTag, "Error: Field-type not supported (DBClassAnnotation missing): " + fieldType);
			throw new DBAnnotationException("Field-type not supported (DBClassAnnotation missing): " + fieldType);
		} else {
			String tableName = dbAnnotation.table();
			if (!FileUtil.hasData(tableName)) {
				tableName = field.getName();
			}

			Class<?> listOwnerClass = object.getClass();

			Field listOwnerColumnField = findPrimaryKeyField(listOwnerClass.getDeclaredFields());
			if (listOwnerColumnField == null) {
				throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
			}
			listOwnerColumnField.setAccessible(true);
			
			String listOwnerColumnName = getColumnName(listOwnerColumnField);
			
			Object objectToSave = field.get(object);
			if (objectToSave != null) {
				Field objectKeyField = findPrimaryKeyField(objectToSave.getClass().getDeclaredFields());
				if (objectKeyField == null) {
					throw new DBAnnotationException("This class is missing annotation for primary-key "+objectToSave);
				}
				objectKeyField.setAccessible(true);

				String objectKeyColumnName =  getColumnName(objectKeyField);

				String listOwnerTableName = getTableName(listOwnerClass);
				String listOwnerColumnNameOnListTable = listOwnerTableName+"_"+listOwnerColumnName;

				String valueColumnName = getTableName(objectToSave.getClass())+"_"+objectKeyColumnName;

				String mField = getColumnName(field);
				
				// The link delete also matches the object's key, so only the link to this exact
				// object is removed.
				String where = columnPrefix + listOwnerColumnNameOnListTable + " = ? and " + columnPrefix + "mField" + " = ? and "+columnPrefix+typePrefix+valueColumnName+" = ?";
				String sqlTableName = getListTableName(listOwnerClass, tableName);
				sqlTableName = tablePrefix + sqlTableName;
				String[] args = { listOwnerColumnField.get(object) + "", mField + "", objectKeyField.get(objectToSave) + "" };
				db.delete(sqlTableName, where, args);
				
				
				// Delete the linked object
				where = columnPrefix + objectKeyColumnName + " = ?";
				args = new String[] { objectKeyField.get(objectToSave) + "" };
				// The object's row goes by key alone; other link rows that point at the same key
				// are not consulted.
				db.delete(tablePrefix + tableName, where, args);
			}
		}
	}
	
	
	
	/**
	 * Copies cursor column i into fieldList entry i, so the cursor's column order must follow
	 * fieldList, as loadObject and getDataAsList build them together. Types outside the five
	 * simple kinds throw, and reflection errors are rethrown as DBAnnotationException.
	 */
	private <P> void readColumns(P object, List<Field> fieldList, Cursor crs) throws DBAnnotationException {
		try {
			for (int i = 0; i < fieldList.size(); ++i) {
				Field field = fieldList.get(i);
				if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
					field.setAccessible(true);

					Class<?> fieldType = field.getType();
					if (fieldType.isAssignableFrom(String.class)) {
						field.set(object, crs.getString(i));
					} else if (fieldType.equals(int.class) || fieldType.isAssignableFrom(Integer.class)) {
						// Field.set unboxes the Integer when the field is a primitive int.
						field.set(object, crs.getInt(i));
					} else if (fieldType.equals(boolean.class) || fieldType.isAssignableFrom(Boolean.class)) {
						// Only a stored 1 reads back as true, matching the Boolean that
						// putFieldValue wrote.
						field.set(object, crs.getInt(i) == 1);
					} else if (fieldType.equals(long.class) || fieldType.isAssignableFrom(Long.class)) {
						field.set(object, crs.getLong(i));
					} else if (fieldType.equals(double.class) || fieldType.isAssignableFrom(Double.class)) {
						field.set(object, crs.getDouble(i));
					} else {
						Log.e(logTag, "Error: Field-type not supported: " + fieldType);
						throw new DBAnnotationException("Field-type not supported: " + fieldType);
					}
				}
			}
		} catch (IllegalArgumentException e) {
			throw new DBAnnotationException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new DBAnnotationException(e.getMessage());
		}
	}

	
	/**
	 * Fields without DBFieldAnnotation keep whatever the constructor set. Lists and maps are
	 * rebuilt from their mapping tables, and an annotated object field is loaded from the table
	 * that saveObject wrote it into.
	 */
	private <P> void loadField(SQLiteDatabase db, Object object, Field field, Cursor crs) throws DBAnnotationException {
		try {
			
			if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
				field.setAccessible(true);
				Class<?> fieldType = field.getType();
				if (fieldType.isAssignableFrom(List.class) || List.class.isAssignableFrom(fieldType)) {
					field.set(object, loadList(db, object, field));
				} else if (fieldType.isAssignableFrom(Map.class) || Map.class.isAssignableFrom(fieldType)) {
					field.set(object, loadMap(db, object, field));
				} else {
					DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
					// The table name falls back to the lowercased field name when the annotation's
					// table fails hasData, matching the name saveObject uses.
					String tableName = field.getName().toLowerCase();
					if (dbAnnotation != null) {
						tableName = dbAnnotation.table().toLowerCase();
					}
					if (!FileUtil.hasData(tableName)) {
						tableName = field.getName().toLowerCase();
					}
					
					field.set(object, loadFieldObject(db, object, field, tableName));
				}
			}
			
		} catch (IllegalArgumentException e) {
			throw new DBAnnotationException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new DBAnnotationException(e.getMessage());
		}
	}

	/**
	 * Rebuilds one List field from t_mapping_<owner>_<name> by filtering on the owner's key and
	 * the field label. Plain elements are converted from the mValue column by the element type;
	 * annotated elements are loaded one by one through loadObject from their class table. Example:
	 * Person 3 with field friends reads c_type_friends_id from t_mapping_person_friends where
	 * c_person_id is 3 and c_mField is friends.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> loadList(SQLiteDatabase db, Object object, Field field) throws IllegalAccessException, DBAnnotationException {
		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("List for mField is not parameterized "+field);
		}
		
		Type[] genericTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		Class<?> listElementClass = null;
		if (genericTypes != null && genericTypes.length > 0) {
			listElementClass = (Class<?>) genericTypes[0];
		}
		
		String listOwnerTableName = getTableName(object.getClass());

		Field listColumnField = findPrimaryKeyField(object.getClass().getDeclaredFields());
		if (listColumnField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
		}
		listColumnField.setAccessible(true);
		
		String listColumnName = getColumnName(listColumnField);
		
		List<Object> returnList = new ArrayList<Object>();
		
		String listValueTableName = getColumnName(field);

		DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
		if (dbAnnotation != null && FileUtil.hasData(dbAnnotation.table())) {
			listValueTableName = dbAnnotation.table();
		}
		// Two names are derived: listValueTableName is the c_mField value and element column
		// prefix, and listTableField names the mapping table; both use the annotation table when
		// set, and otherwise the column name and the field name respectively.
		String listTableField = dbAnnotation != null && FileUtil.hasData(dbAnnotation.table()) ? dbAnnotation.table() : field.getName();

		if (isSimpleType(listElementClass)) {
			String listTableName = getListTableName(object.getClass(), listTableField);
			
			String listOwnerColumnName = listOwnerTableName+"_"+listColumnName;
			
			String selectionClause = columnPrefix + listOwnerColumnName + " = ? and " + columnPrefix + "mField" + " = ?";
			String[] selectionArgs = { listColumnField.get(object) + "", listValueTableName };

			String[] columnsToSelect = { columnPrefix + typePrefix + "mValue" }; 
			
			Cursor c;
			String sqlTableName = tablePrefix + listTableName;
			c = db.query(sqlTableName, columnsToSelect, selectionClause, selectionArgs, null, null, null);
			if (c.moveToFirst()) {
				do {
					// Each row becomes a boxed value chosen by the element type; an element type
					// matching none of the branches adds nothing for that row.
					if (listElementClass.isAssignableFrom(String.class)) {
						returnList.add(c.getString(0));
					} else if (listElementClass.equals(int.class) || listElementClass.isAssignableFrom(Integer.class)) {
						returnList.add(c.getInt(0));
					} else if (listElementClass.equals(long.class) || listElementClass.isAssignableFrom(Long.class)) {
						returnList.add(c.getLong(0));
					} else if (listElementClass.equals(double.class) || listElementClass.isAssignableFrom(Double.class)) {
						returnList.add(c.getDouble(0));
					} else if (listElementClass.equals(boolean.class) || listElementClass.isAssignableFrom(Boolean.class)) {
						// Any positive stored value counts as true here, while readColumns accepts
						// only 1.
						returnList.add(c.getInt(0) > 0);
					}
				} while (c.moveToNext());
			}
			c.close();

		} else {
			String listTableName = getListTableName(object.getClass(), listTableField);

			Field listElementKeyField = findPrimaryKeyField(listElementClass.getDeclaredFields());
			if (listElementKeyField == null) {
				throw new DBAnnotationException("This class is missing annotation for primary-key "+listElementClass);
			}
			listElementKeyField.setAccessible(true);

			String listValueColumnName = getColumnName(listElementKeyField);

			String listOwnerColumnName = listOwnerTableName+"_"+listColumnName;
			String listValueColumnNameOnListTable = listValueTableName+"_"+listValueColumnName;
			
			String selectionClause = columnPrefix + listOwnerColumnName + " = ? and " + columnPrefix + "mField" + " = ?";
			String[] selectionArgs = { listColumnField.get(object) + "", listValueTableName };

			String[] columnsToSelect = { columnPrefix+typePrefix + listValueColumnNameOnListTable }; 
			
			Cursor c;
			String sqlTableName = tablePrefix + listTableName;
			c = db.query(sqlTableName, columnsToSelect, selectionClause, selectionArgs, null, null, null);
			if (c.moveToFirst()) {
				do {
					// Keys are read as text and passed to loadObject, which binds them as a string
					// argument; an id that fails hasData, or that has no object row, is skipped,
					// so the list can be shorter than its link rows.
					String id = c.getString(0);
					if (FileUtil.hasData(id)) {
						Object childObject = loadObject(db, listElementClass, id, getTableName(listElementClass));
						if (childObject != null) {
							returnList.add(childObject);
						}
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return returnList;
	}
	
	/**
	 * Rebuilds one Map field from its mapping table, filtering on the owner's key and the field's
	 * column name. Keys are converted by the declared key type; plain values come from the mValue
	 * column, annotated values are loaded through loadObject from the value class table. The
	 * result is always a new HashMap.
	 */
	@SuppressWarnings({ "unchecked" })
	private Map<?, ?> loadMap(SQLiteDatabase db, Object object, Field field) throws IllegalAccessException, DBAnnotationException {
		if (!(field.getGenericType() instanceof ParameterizedType)) {
			throw new DBAnnotationException("List for mField is not parameterized "+field);
		}
		
		Type[] genericTypes = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		Class<?> mapElementKeyClass = null;
		Class<?> mapElementValueClass = null;
		// Both type arguments are read; the map field must declare key and value types as plain
		// classes.
		if (genericTypes != null && genericTypes.length > 0) {
			mapElementKeyClass = (Class<?>) genericTypes[0];
			mapElementValueClass = (Class<?>) genericTypes[1];
		}
		
		String mapOwnerTableName = getTableName(object.getClass());

		Field mapColumnField = findPrimaryKeyField(object.getClass().getDeclaredFields());
		if (mapColumnField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
		}
		mapColumnField.setAccessible(true);
		
		String mapColumnName = getColumnName(mapColumnField);
		
		Map<Object, Object> returnMap = new HashMap<Object, Object>();
		
		String mapValueTableName = getColumnName(field);

		// The mapping table name follows the annotation table or the field name, as in saveMap,
		// while the c_mField filter is always the column name.
		if (isSimpleType(mapElementValueClass)) {
			DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
			String mapTableName;
			if (dbAnnotation != null) {
				mapTableName = dbAnnotation.table();
				if (!FileUtil.hasData(mapTableName)) {
					mapTableName = field.getName();
				}
			} else {
				mapTableName = field.getName();
			}
			mapTableName = getListTableName(object.getClass(), mapTableName);
			
			String mapOwnerColumnName = mapOwnerTableName+"_"+mapColumnName;
			
			String selectionClause = columnPrefix + mapOwnerColumnName + " = ? and " + columnPrefix + "mField" + " = ?";
			String[] selectionArgs = { mapColumnField.get(object) + "", mapValueTableName };

			// Column 0 is the key and column 1 the value, the order the conversions below read.
			String[] columnsToSelect = { columnPrefix + "key", columnPrefix + typePrefix + "mValue" }; 
			
			Cursor c;
			String sqlTableName = tablePrefix + mapTableName;
			c = db.query(sqlTableName, columnsToSelect, selectionClause, selectionArgs, null, null, null);
			if (c.moveToFirst()) {
				do {
					Object mapKey = null, mapValue = null;
					if (mapElementKeyClass.isAssignableFrom(String.class)) {
						mapKey = c.getString(0);
					} else if (mapElementKeyClass.equals(int.class) || mapElementKeyClass.isAssignableFrom(Integer.class)) {
						mapKey = c.getInt(0);
					} else if (mapElementKeyClass.equals(long.class) || mapElementKeyClass.isAssignableFrom(Long.class)) {
						mapKey = c.getLong(0);
					} else if (mapElementKeyClass.equals(double.class) || mapElementKeyClass.isAssignableFrom(Double.class)) {
						mapKey = c.getDouble(0);
					} else if (mapElementKeyClass.equals(boolean.class) || mapElementKeyClass.isAssignableFrom(Boolean.class)) {
						mapKey = c.getInt(0) > 0;
					}

					if (mapElementValueClass.isAssignableFrom(String.class)) {
						mapValue = c.getString(1);
					} else if (mapElementValueClass.equals(int.class) || mapElementValueClass.isAssignableFrom(Integer.class)) {
						mapValue = c.getInt(1);
					} else if (mapElementValueClass.equals(long.class) || mapElementValueClass.isAssignableFrom(Long.class)) {
						mapValue = c.getLong(1);
					} else if (mapElementValueClass.equals(double.class) || mapElementValueClass.isAssignableFrom(Double.class)) {
						mapValue = c.getDouble(1);
					} else if (mapElementValueClass.equals(boolean.class) || mapElementValueClass.isAssignableFrom(Boolean.class)) {
						mapValue = c.getInt(1) > 0;
					}
					
					// HashMap.put overwrites, so if several rows share a key the last one read
					// wins.
					returnMap.put(mapKey, mapValue);
				} while (c.moveToNext());
			}
			c.close();

		} else {
			String mapElementValueTableName = getTableName(mapElementValueClass);
			// The annotation is read without a null check; loadField calls this method only for
			// fields that carry it.
			String mapTableName = field.getAnnotation(DBFieldAnnotation.class).table();
			mapTableName = getListTableName(object.getClass(), FileUtil.hasData(mapTableName) ? mapTableName : field.getName());

			Field mapElementKeyField = findPrimaryKeyField(mapElementValueClass.getDeclaredFields());
			if (mapElementKeyField == null) {
				throw new DBAnnotationException("This class is missing annotation for primary-key "+mapElementValueClass);
			}
			mapElementKeyField.setAccessible(true);

			String mapElementKeyColumnName = getColumnName(mapElementKeyField);

			String mapOwnerColumnName = mapOwnerTableName+"_"+mapColumnName;
			String mapElementKeyColumnNameOnMapTable = mapElementValueTableName+"_"+mapElementKeyColumnName;
			
			String selectionClause = columnPrefix + mapOwnerColumnName + " = ? and " + columnPrefix + "mField" + " = ?";
			String[] selectionArgs = { mapColumnField.get(object) + "", mapValueTableName };

			String[] columnsToSelect = { columnPrefix + "key", columnPrefix + typePrefix + mapElementKeyColumnNameOnMapTable }; 
			
			Cursor c;
			String sqlTableName = tablePrefix + mapTableName;
			c = db.query(sqlTableName, columnsToSelect, selectionClause, selectionArgs, null, null, null);
			if (c.moveToFirst()) {
				do {
					Object mapKey = null;
					if (mapElementKeyClass.isAssignableFrom(String.class)) {
						mapKey = c.getString(0);
					} else if (mapElementKeyClass.equals(int.class) || mapElementKeyClass.isAssignableFrom(Integer.class)) {
						mapKey = c.getInt(0);
					} else if (mapElementKeyClass.equals(long.class) || mapElementKeyClass.isAssignableFrom(Long.class)) {
						mapKey = c.getLong(0);
					} else if (mapElementKeyClass.equals(double.class) || mapElementKeyClass.isAssignableFrom(Double.class)) {
						mapKey = c.getDouble(0);
					} else if (mapElementKeyClass.equals(boolean.class) || mapElementKeyClass.isAssignableFrom(Boolean.class)) {
						mapKey = c.getInt(0) > 0;
					}

					// The linked key is read as text; an empty value is skipped, as is a key whose
					// object row cannot be loaded.
					String id = c.getString(1);
					if (FileUtil.hasData(id)) {
						Object childObject = loadObject(db, mapElementValueClass, id, getTableName(mapElementValueClass));
						if (childObject != null) {
							returnMap.put(mapKey, childObject);
						}
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return returnMap;
	}

	/**
	 * Loads the object linked to one field: it reads the linked key from
	 * t_mapping_<owner>_<objectTableName>, then loads the object from t_<objectTableName>. Returns
	 * null when there is no link row or the linked key fails hasData.
	 */
	@SuppressWarnings("unchecked")
	private <P> P loadFieldObject(SQLiteDatabase db, Object object, Field field, String objectTableName) throws IllegalAccessException, DBAnnotationException {
		P p = null;
		
		String mapOwnerTableName = getTableName(object.getClass());
		
		// The link column is named after the field's declared type plus its key column, as
		// saveObject wrote it.
		String mapValueTableName = getTableName(field.getType());

		String mapTableName = getListTableName(object.getClass(), objectTableName);

		Field mapColumnField = findPrimaryKeyField(object.getClass().getDeclaredFields());
		if (mapColumnField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+object);
		}
		mapColumnField.setAccessible(true);
		
		String mapColumnName = getColumnName(mapColumnField);

		Field mapElementKeyField = findPrimaryKeyField(field.getType().getDeclaredFields());
		if (mapElementKeyField == null) {
			throw new DBAnnotationException("This class is missing annotation for primary-key "+field.getType());
		}
		mapElementKeyField.setAccessible(true);

		String mapElementKeyColumnName = getColumnName(mapElementKeyField);

		String mapOwnerColumnName = mapOwnerTableName+"_"+mapColumnName;
		String mapElementKeyColumnNameOnMapTable = mapValueTableName+"_"+mapElementKeyColumnName;

		String selectionClause = columnPrefix + mapOwnerColumnName + " = ? and " + columnPrefix + "mField" + " = ?";
		String[] selectionArgs = { mapColumnField.get(object) + "", getColumnName(field) };

		String[] columnsToSelect = { columnPrefix + typePrefix + mapElementKeyColumnNameOnMapTable }; 

		Cursor c;
		String sqlTableName = tablePrefix + mapTableName;
		c = db.query(sqlTableName, columnsToSelect, selectionClause, selectionArgs, null, null, null);

		String id = null;
		if (c.moveToFirst()) {
			// Only the first link row is used; saveObject keeps at most one per owner and field by
			// deleting before it inserts.
			id = c.getString(0);
		}
		c.close();
		
		// The object is loaded from the table named after the field, not after its class, since
		// that is where saveObject stored it.
		if (FileUtil.hasData(id)) {
			p = loadObject(db, (Class<P>) field.getType(), id, objectTableName);
		}
		
		return p;
	}
	
	
	
	
	/**
	 * Example: column "Name" in the annotation gives name; no usable column on field firstName
	 * gives firstname. A field without DBFieldAnnotation falls back to its name too.
	 */
	private String getColumnName(Field field) {
		DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
		String column = null;
		if (dbAnnotation != null) {
			column = dbAnnotation.column();
		}
		if (!FileUtil.hasData(column)) {
			column = field.getName();
		}
		return column != null ? column.toLowerCase() : null;
	}

	/**
	 * Returns the first key field's column or name without lowercasing; callers that build column
	 * names lowercase the combined result.
	 */
	private String getPrimaryKeyName(Field[] fields) {	
		for (Field field : fields) {
			DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
			if (dbAnnotation != null) {
				if (dbAnnotation.primaryKey()) {
					String column = dbAnnotation.column();
					if (!FileUtil.hasData(column)) {
						column = field.getName();
					}
					return column;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first field marked primaryKey in the array's order; the Java reflection API does
	 * not promise any particular order for getDeclaredFields, so a class with several key fields
	 * should not rely on which one is returned.
	 */
	private Field findPrimaryKeyField(Field[] fields) {
		for (Field field : fields) {
			DBFieldAnnotation dbAnnotation = field.getAnnotation(DBFieldAnnotation.class);
			if (dbAnnotation != null) {
				if (dbAnnotation.primaryKey()) {
					return field;
				}
			}
		}
		return null;
	}
	
	/**
	 * Only the simple name counts, so classes with the same simple name in different packages
	 * share one table.
	 */
	private String getTableName(Class<?> entityClass) {
		return entityClass.getSimpleName().toLowerCase();
	}
	
	/**
	 * Example: owner Person and child Friends give mapping_person_friends; callers add the t_
	 * prefix.
	 */
	private String getListTableName(Class<?> parent, String child) {
		return ("mapping_"+parent.getSimpleName()+"_"+child).toLowerCase();
	}
	
	/* ---------------------------------------------------------------------- */

	public static class Query {

		/**
		 * One condition for getDataAsList: a field name, a value and an operator, with an optional
		 * joining keyword and bracket set later through union and group. Boolean values become 1
		 * or 0 here so they compare against stored booleans; other values are kept and turned into
		 * text when the query runs.
		 */
		public Query(String field, Object value, Operator operator) {
			super();
			this.field = field;
			this.value = value;
			if (this.value instanceof Boolean) {
				this.value = (Boolean)value ? 1 : 0;
			}
			this.operator = operator;
		}

		/**
		 * Sets the bracket for this condition and returns this query for chaining: Start is
		 * written before the column, End after the placeholder.
		 */
		public Query group(Group group) {
			this.group = group;
			return this;
		}
		
		/**
		 * Sets the keyword that joins this condition to the previous one and returns this query
		 * for chaining.
		 */
		public Query union(Union union) {
			this.unionWithPreviousQuery = union;
			return this;
		}
		
		private final String field;
		private Object value;
		private final Operator operator;
		/**
		 * Both stay null until union or group is called; null means no joining keyword or no
		 * bracket for this condition.
		 */
		private Union unionWithPreviousQuery;
		private Group group;
		

		public String getField() {
			return field;
		}
		public Object getValue() {
			return value;
		}
		public Operator getOperator() {
			return operator;
		}
		public Union getUnionWithPreviousQuery() {
			return unionWithPreviousQuery;
		}
		public Group getGroup() {
			return group;
		}

		public enum Operator {
			/**
			 * Each symbol is written between the column and the ? placeholder exactly as given.
			 */
			Equals("="), GreaterThan(">"), GreateThenOrEqual(">="), LessThan("<"), LessThanOrEqual("<=");
			
			private Operator(String symbol) {
				this.symbol = symbol;
			}
			
			private String symbol;
			public String getOperator() {
				return symbol;
			}
		}
		
		public enum Union {
			/**
			 * Each keyword is written in lower case with a space on either side.
			 */
			And("and"), Or("or");
			
			private Union(String keyword) {
				this.keyword = keyword;
			}
			
			private String keyword;
			public String getUnion() {
				return keyword;
			}
		}
		
		public enum Group {
			/**
			 * One bracket per query; nesting needs several queries marked Start or End in turn.
			 */
			Start("("), End(")");
			
			private Group(String group) {
				this.symbol = group;
			}
			
			private String symbol;
			public String getGroup() {
				return symbol;
			}
		}
	}
	
	
	/* ---------------------------------------------------------------------- */

	public static class DBAnnotationException extends Exception {

		/**
		 * Checked exception for annotation errors and for wrapped reflection and database
		 * failures; only the cause's message is kept, not the cause itself.
		 */
		private static final long serialVersionUID = 1L;

		public DBAnnotationException(String message) {
			super(message);
		}
		
	}
}
