/*
 * Keeps one SQLite database per app, opened after the static _Setup and shared by every static
 * method through a readable and a writable handle. It builds query strings, creates tables and
 * adds missing columns, inserts and updates rows given as maps, and drops tables. Loaded rows come
 * back as maps of column name to String or byte[]. Save and update methods return the rows that
 * failed, or null when none did. A static list remembers the tables _CreateTable has already
 * handled.
 */
package au.lorronia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import au.debug.EMDebug;

import com.annimon.stream.Stream;
import com.quametro.android_utilities.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMLocalRequest extends SQLiteOpenHelper
{

	/**
	 * Set by BuildDatabase and nulled by _Close; every public method reaches them only through
	 * GetReadOnlyDB or GetWritableDB, which reopen them when missing.
	 */
	private static SQLiteDatabase __READ_ONLY_DATABASE;
	private static SQLiteDatabase __WRITABLE_DATABASE;
	private static String __DB_NAME;
	private static int __VERSION;
	private static Context __CTX;
	
	/**
	 * Names of tables _CreateTable has already seen in this process; a name here makes later
	 * _CreateTable calls return at once. _Perform and _Clear remove the names of dropped tables so
	 * they can be created again.
	 */
	private static List <String> allCreatedTables = new ArrayList <> (); 
	
	public static void _Setup (Context ctx)
	{
		
		
		// The file name is the app name lowercased with spaces turned into underscores, e.g. "My
		// App" becomes "my_app". The version string must parse as an int or parseInt throws.
		__DB_NAME = ctx.getResources ().getString (R.string.app_name).toLowerCase ().replace (" ", "_");
		__CTX = ctx;
		__VERSION = Integer.parseInt (EMGeneralInfo._DATABASE_VERSION);
		
		
		BuildDatabase ();
	}


	private static void BuildDatabase ()
	{
		
		// Reopens only when a handle is missing and _Setup has stored a context; before _Setup
		// both getters return null.
		if ((__READ_ONLY_DATABASE == null || __WRITABLE_DATABASE == null) && __CTX != null)
		{
			final EMLocalRequest db = new EMLocalRequest (__CTX, __DB_NAME, __VERSION);
			__READ_ONLY_DATABASE = db.getReadableDatabase ();
			__WRITABLE_DATABASE = db.getWritableDatabase ();
		}
		
	}

	private static SQLiteDatabase GetReadOnlyDB ()
	{
		
		BuildDatabase ();
		return __READ_ONLY_DATABASE;
	}
	
	private static SQLiteDatabase GetWritableDB ()
	{
		
		BuildDatabase ();
		return __WRITABLE_DATABASE;
	}

	protected EMLocalRequest (Context ctx, String name, int version)
	{
		
		super (ctx, name, null, version, null);
	}

	@SuppressWarnings ("unchecked")
	public static <T> List <HashMap <String, T>> _Load (String table, String [] select, String where)
	{
		return _Load (table, "", select, where);
	}

	public static List <HashMap <String, Object>> _Load (String table)
	{
		//sentence as SELECT * FROM {table}
		return _Load (table, "*", new String[] {}, null);
	}

	public static List <HashMap <String, Object>> _Load (String table, String pre)
	{
		return _Load (table, pre, new String[] {}, null);
	}

	@SuppressWarnings ("unchecked")
	public static <T> List <HashMap <String, T>> _Load (String table, String pre, String [] columns)
	{
		return _Load (table, pre, columns.length == 0 ? new String[] {} : columns, null);
	}

	@SuppressWarnings ("unchecked")
	public static <T> List <HashMap <String, T>> _Load (String table, String pre, String select, String [] columns)
	{
		return _Load (table, pre, columns.length == 0 ? new String[] {} : columns, select);
	}

	@SuppressWarnings ("unchecked")
	public static <T> List <HashMap <String, T>> _Load (String table, String pre, String [] columns, String where)
	{
		final SQLiteDatabase db = GetReadOnlyDB ();
		// Builds the SQL by plain string formatting: pre (e.g. DISTINCT), the comma-joined columns
		// or * when columns is null, the table and the raw where text, each inserted as written.
		// An empty columns array gives no column list, so pre must supply it.
		final String sql = String.format ("SELECT %s %s FROM %s %s", pre == null ? "" : pre, columns != null ? TextUtils.join (", ", columns) : "*", table, where == null ? "" : where);
		List <HashMap <String, T>> resultList = null;
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery (sql, null);
			// resultList stays null both when the query has no rows and when it fails, so callers
			// get null rather than an empty list in either case.
			if (cursor.moveToFirst ())
			{
				resultList = new ArrayList <> ();
			}
			else
			{
				cursor.close ();
			}
		}
		catch (Exception e)
		{
			// A missing table is logged at debug level only; other errors go to the error log.
			if (e.getMessage ().contains ("no such table"))
			{
				EMDebug._D ("SQLite -> " + e.getMessage ());
			}
			else
			{
				EMDebug._E (e, "");
			}
		}

		if (resultList != null)
		{
			int columnsCount = cursor.getColumnCount ();
			do
			{
				HashMap <String, T> map = new HashMap <> ();
				for (int index = 0; index < columnsCount; index++)
				{
					
					// Blob columns come back as byte[], every other type as its text from
					// getString (numbers included, SQL NULL as null), cast unchecked to T.
					map.put (cursor.getColumnName (index), cursor.getType (index) == Cursor.FIELD_TYPE_BLOB ? (T) cursor.getBlob (index) : (T) cursor.getString (index));
				}
				resultList.add (map);
				
			} while (cursor.moveToNext ());
			
			cursor.close ();
		}

		return resultList;
	}

	public static void _CreateTable (String table, HashMap <String, String> fields)
	{

		// Runs once per table name per process: the first call records the name before anything is
		// created, so a repeat call, even after a failed CREATE, returns without touching the
		// database until the name is removed.
		if (AlreadyCreatedTable(table))
			return;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			EMDebug._W ("Using legacy stream:'com.annimon:stream'");
		}

		// Joins each pair as "name type" with commas, e.g. {id: "INTEGER PRIMARY KEY", name:
		// "TEXT"} gives "id INTEGER PRIMARY KEY,name TEXT" in the map's iteration order; fields
		// needs at least one entry because the reduced value is read with get.
		String columns = Stream
				.of (fields.entrySet ())
				.map (it -> it.getKey () + " " + it.getValue ())
				.reduce ((it1, it2) -> it1 + "," + it2)
				.get ();

		if (!ExistsTable (table))
		{
			SQLiteDatabase db = GetWritableDB ();
			String sql = String.format ("CREATE TABLE IF NOT EXISTS %s (%s)", table, columns);

			try{
				db.execSQL (sql);
			}catch (SQLException e){
				EMDebug._E (e,sql);
			}
		}
		else
		{
			// For an existing table, only columns it lacks are added; columns it already has keep
			// their types.
			AlterColumns (table, columns);
		}
		
		
	}

	@Deprecated
	public static void _CreateTable (String table, String [] fields)
	{

		if (AlreadyCreatedTable(table)) return;

		String columns = TextUtils.join (", ", fields);

		if (!ExistsTable (table))
		{
			SQLiteDatabase db = GetWritableDB ();
			String sql = String.format ("CREATE TABLE IF NOT EXISTS %s (%s)", table, columns);
			db.execSQL (sql);
			db.compileStatement (sql).close ();

		}
		else{
			AlterColumns(table, columns);
		}

	}

	public static boolean _Perform (String query)
	{
		SQLiteDatabase db = GetWritableDB ();

		try{
			db.execSQL (query);
			// After a drop, the table name is taken as the last space-separated word, e.g. "DROP
			// TABLE IF EXISTS orders" gives "orders", and removed from the cache so _CreateTable
			// may build it again.
			if (query.trim ().contains ("DROP TABLE"))
			{
				String[] params = query.trim ().split (" ");
				String tableName = params[params.length - 1];
				allCreatedTables.remove (tableName);
			}

			return true;
		}catch(Exception e){
			// Any failure is logged with its query and reported as false rather than thrown.
			EMDebug._W(e.getMessage() + "=> " + query);
			return false;
		}
	}

	@Deprecated
	public static <T> boolean _Save (String table, List <HashMap <String, T>> list, String [] fields)
	{
		// True only when SaveV2 inserted every row.
		return SaveV2 (table, list, fields) == null;
	}

	public static <T> List <Map <String, T>> _SaveV2 (String table, List <? extends Map <String, T>> list,
													  String [] fields)
	{
		return SaveV3 (table, list, fields);
	}

	@Deprecated
	public static <T> List <HashMap <String, T>> _UpdateAndSave (
																	String entityName,
																	String idKey,
																	List <HashMap <String, T>> list,
																	String [] fields
	)
	{
		// Rows whose update changed no record are inserted instead; the result holds the rows that
		// failed both steps, or null.
		List <HashMap <String, T>> failList = Update (entityName, idKey, list, fields);


		if (failList != null)
		{
			EMDebug._D ("registros sin actualizar: " + failList.size ());
			failList = SaveV2 (entityName, failList, fields);
		}

		return failList;
	}

	public static <T> List <Map <String, T>> _UpdateAndSaveV2 (
			String entityName,
			String idKey,
			List <? extends Map<String, T>> list,
			String [] fields
	)
	{
		// A null or empty list returns null, the same value as full success.
		if (list == null || list.size () == 0)
			return null;

		List <Map <String, T>> failList = UpdateV3 (entityName, idKey, list, fields);

		if (failList != null)
		{
			EMDebug._D ("registros sin actualizar: " + failList.size ());
			failList = SaveV3 (entityName, failList, fields);
		}

		return failList;

	}

	/**
	 * Gives the map's values in the order of keys, with null for each key the map lacks.
	 */
	private static List <Object> ObjectsForKeys (Object [] keys, Map <String, Object> map)
	{
		List <Object> values = new ArrayList <> ();
		for (Object index : keys)
		{
			values.add (map.get (index));
		}
		return values;
	}

	@Deprecated
	public static <T> boolean _UpdateTable (
			String table, String idKey, List <HashMap <String, T>> dataList,
			String [] columns
	)
	{
		final SQLiteDatabase db = GetWritableDB ();
		String keysIn;


		// Without columns, every key of the first row is written.
		if (columns == null)
		{
			Set <String> s = dataList.get (0).keySet ();
			columns = s.toArray (new String[s.size ()]);
		}


		//keys of the first row that are not among the columns to write
		List <String> keysToClean = new ArrayList <> (dataList.get (0).keySet ());
		// idKey is kept among the written keys as well.
		List <String> cols = new ArrayList <> (Arrays.asList (columns));
		if (columns != null)
			cols.add (idKey);
		keysToClean.removeAll (cols);

		// Only keys of the first row are candidates for removal; a row is copied before trimming,
		// so the caller's maps keep all their keys.
		for (HashMap <String, T> map : dataList)
		{
			if (keysToClean.size () > 0)
				map = new HashMap <> (map);

			map.keySet ().removeAll (keysToClean);

			keysIn = String.format ("%s = ?", idKey);

			// The map becomes ContentValues with each value under its own type.
			ContentValues contentValues = ToContentValues (map);
			try
			{
				// Each row updates the record whose idKey column equals the row's id as text; the
				// first exception returns false, and rows updated before it stay updated.
				db.updateWithOnConflict (table, contentValues, keysIn, new String[] {String.valueOf (map.get (idKey))}, SQLiteDatabase.CONFLICT_ABORT);
			}
			catch (Exception e)
			{
				e.printStackTrace ();
				return false;
			}

		}

		return true;

	}

	public static Context _GetContext ()
	{
		return __CTX;
	}

	public static boolean _Clear (List <String> droppedTables)
	{
		// Table names come from sqlite_master; a null result, when there are no tables or the
		// query fails, returns false.
		List <HashMap <String, Object>> tables = _Load ("sqlite_master", new String []{"name"}, "WHERE type='table'");

		if (tables == null)
			return false;

		boolean deleted = true;
		for (HashMap <String, Object> table : tables)
		{
			//skip internal tables
			if (((String) table.get ("name")).contains ("android"))
				continue;
			if (((String) table.get ("name")).equals ("sqlite_sequence"))
				continue;

			String tableName = (String) table.get ("name");

			// Rows are deleted before the drop; the delete's outcome is not checked, only the drop
			// decides the result.
			String deleteAll = "DELETE FROM " + tableName;
			_Perform (deleteAll);


			String sql = "DROP TABLE IF EXISTS " + tableName;
			EMDebug._D(sql);
			if (_Perform (sql))
			{
				// droppedTables may be null. Otherwise it collects every table actually dropped.
				if (droppedTables != null)
					droppedTables.add (tableName);

				allCreatedTables.remove (tableName);
			}
			else
				deleted = false;

		}
		
		return deleted;
		
	}

	private static boolean ExistsTable (String tbName)
	{
		SQLiteDatabase d = EMLocalRequest.GetReadOnlyDB ();
		String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?;";
		// The name is bound as a parameter, so it is compared exactly with the stored table name.
		Cursor c = d.rawQuery (query, new String[] {String.valueOf (tbName)});

		boolean exists = c.getCount () > 0;

		c.close ();

		return exists;

	}

	private static void AlterColumns (String table, String columns)
	{

		// Splits on commas and takes each definition's first word as its column name; with
		// existing columns id and name, "id INTEGER,name TEXT,age INTEGER" runs only ALTER TABLE t
		// ADD COLUMN age INTEGER.
		String[] fields = columns.split (",");
        SQLiteDatabase db = GetReadOnlyDB ();
        String query = "PRAGMA table_info(" + table + ");";
        Cursor c = db.rawQuery (query, null);
        if (c == null)
        {
            return;
        }
        List<String> fieldlist = new ArrayList<> ();

        while (c.moveToNext ()) fieldlist.add (c.getString (c.getColumnIndex ("name")));

        c.close ();

        for (int i = 0; i < fields.length; i++)
        {
            if (!fieldlist.contains (fields[i].trim ().split (" ")[0].trim ()))
            {
                db.execSQL (String.format ("ALTER TABLE %s ADD COLUMN %s", table, fields[i]));
            }
        }

	}

	/**
	 * Answers whether the name was seen before and records it on the first call, so checking and
	 * marking happen in one step.
	 */
	private static boolean AlreadyCreatedTable (String table)
	{
		if (allCreatedTables.contains (table))
			return true;
		else
			allCreatedTables.add (table);

		return false;
	}

	/**
	 * The helper serves only to open the file: onCreate and onUpgrade do nothing, so tables come
	 * only from _CreateTable, and a version change leaves the schema as it is.
	 */
	@Override
	public void onCreate (SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade (SQLiteDatabase db, int arg1, int arg2)
	{
	}

	public static void _Close ()
	{
		// Closes and clears both handles; the next accessor call reopens them through
		// BuildDatabase, provided _Setup ran.
		if (__READ_ONLY_DATABASE != null && __READ_ONLY_DATABASE.isOpen ())
		{
			__READ_ONLY_DATABASE.close ();
			__READ_ONLY_DATABASE = null;
		}

		if (__WRITABLE_DATABASE != null && __WRITABLE_DATABASE.isOpen ())
		{
			__WRITABLE_DATABASE.close ();
			__WRITABLE_DATABASE = null;
		}
	}

	public static boolean _ExistTable (String table)
	{
		return ExistsTable (table);
	}

	private static <T> boolean Save (
			String table,
			List <HashMap <String, T>> dataList,
			String [] columns
	)
	{
		// insert reports an SQL failure as -1 instead of throwing, so such a row neither stops the
		// loop nor changes the result; only the exceptions caught below return false.
		final SQLiteDatabase db = GetWritableDB ();

		//si no se paso la especificacion de columnas se usan todas
		columns = columns != null ? columns : dataList.get (0).keySet ().toArray (new String[dataList.get (0).keySet ().size ()]);

		//keys of the first row that are not among the columns to write
		List <String> keysToClean = new ArrayList <> (dataList.get (0).keySet ());
		keysToClean.removeAll (new ArrayList <> (Arrays.asList (columns)));

		for (HashMap <String, T> map : dataList)
		{
			if (keysToClean.size () > 0)
				map = new HashMap <> (map);

			map.keySet ().removeAll (keysToClean);

			ContentValues contentValues = ToContentValues (map);
			try
			{
				db.insert (table, null, contentValues);
			}
			catch (SQLiteException | IllegalStateException | NullPointerException exc)
			{
				exc.printStackTrace ();
				return false;
			}
		}

		return true;
	}

	private static <T> List <HashMap <String, T>> Update (
			String table,
			String idKey,
			List <HashMap <String, T>> dataList,
			String [] columns
	)
	{
		// Collects the original, untrimmed maps whose update changed no record, so they can be
		// inserted as given; null when every row matched.
		List <HashMap <String, T>> failList = new ArrayList <> ();

		final SQLiteDatabase db = GetWritableDB ();
		String keysIn;


		if (columns == null)
		{
			Set <String> s = dataList.get (0).keySet ();
			columns = s.toArray (new String[s.size ()]);
		}


		//keys of the first row that are not among the columns to write
		List <String> keysToClean = new ArrayList <> (dataList.get (0).keySet ());
		List <String> cols = new ArrayList <> (Arrays.asList (columns));
		if (columns != null)
			cols.add (idKey);
		keysToClean.removeAll (cols);

		for (HashMap <String, T> map : dataList)
		{
			HashMap <String, T> row = map;
			if (keysToClean.size () > 0)
				row = new HashMap <> (map);

			row.keySet ().removeAll (keysToClean);

			keysIn = String.format ("%s = ?", idKey);

			ContentValues contentValues = ToContentValues (row);
			long n = db.updateWithOnConflict (table, contentValues, keysIn, new String[] {String.valueOf (row.get (idKey))}, SQLiteDatabase.CONFLICT_ABORT);

			if (n <= 0)
				failList.add (map);

		}

		return failList.size () == 0 ? null : failList;


	}

	public static <T> List <Map <String, T>> _Update (
			String tableName,
			String idKey,
			List <HashMap <String, T>> dataList,
			String[] columns
	)
	{
		// Values are trimmed and converted by BuildRowToSave inside UpdateV3.
		return UpdateV3 (tableName, idKey, dataList, columns);
	}

	private static <T> List <HashMap <String, T>> SaveV2 (
			String table,
			List <HashMap <String, T>> dataList,
			String [] columns
	)
	{
		// Each trimmed row goes through insertOrThrow, so a failing row is caught and collected as
		// the caller's map while the rest continue; null means all were inserted.
		List <HashMap <String, T>> failList = new ArrayList <> ();
		final SQLiteDatabase db = GetWritableDB ();

		//si no se paso la especificacion de columnas se usan todas
		columns = columns != null ? columns : dataList.get (0).keySet ().toArray (new String[dataList.get (0).keySet ().size ()]);

		//keys of the first row that are not among the columns to write
		List <String> keysToClean = new ArrayList <> (dataList.get (0).keySet ());
		keysToClean.removeAll (new ArrayList <> (Arrays.asList (columns)));

		for (HashMap <String, T> map : dataList)
		{
			HashMap <String, T> row = map;
			if (keysToClean.size () > 0)
				row = new HashMap <> (map);

			row.keySet ().removeAll (keysToClean);

			ContentValues contentValues = ToContentValues (row);
            try{
                db.insertOrThrow (table, null, contentValues);
            }catch(SQLException exc){
                exc.printStackTrace();
                failList.add(map);
            }

		}

        if (failList.size() > 0){
            EMDebug._D("registros sin guardar: " + failList.size());
        }

		return failList.size () == 0 ? null:failList;
	}

	public static <T> List <Map <String, T>> SaveV3 (
			String table,
			List <? extends Map <String, T>> dataList,
			String [] columns
	)
	{
		// An empty list returns null at once. An UnsupportedOperationException from BuildRowToSave
		// is not an SQLException, so it leaves this method and ends the loop.
		if (dataList.size () == 0)
			return null;

		List <Map <String, T>> failList = new ArrayList <> ();
		SQLiteDatabase db = GetWritableDB ();

		//si no se paso la especificacion de columnas se usan todas
		columns = columns != null ? columns : dataList.get (0).keySet ().toArray (new String[dataList.get (0).keySet ().size ()]);

		//keys of the first row that are not among the columns to write
		List <String> keysToClean = new ArrayList <> (dataList.get (0).keySet ());
		keysToClean.removeAll (new ArrayList <> (Arrays.asList (columns)));

		for (Map <String, T> map : dataList)
		{
			try
			{
				db.insertOrThrow (table, null, BuildRowToSave (map.entrySet (), keysToClean));
			}
			catch (SQLException exc)
			{
				exc.printStackTrace ();
				failList.add (map);
			}

		}

		if (failList.size () > 0)
			EMDebug._D ("registros sin guardar: " + failList.size ());

		return failList.size () == 0 ? null : failList;
	}

	public static <T> List <Map <String, T>> UpdateV3 (
			String tableName,
			String idKey,
			List <? extends Map <String, T>> dataList,
			String [] columns
	)
	{
		SQLiteDatabase db = GetWritableDB ();
		String keysIn;


		if (columns == null)
		{
			Set <String> s = dataList.get (0).keySet ();
			columns = s.toArray (new String[s.size ()]);
		}


		//keys of the first row that are not among the columns to write
		List <String> keysToClean = new ArrayList <> (dataList.get (0).keySet ());
		List <String> cols = new ArrayList <> (Arrays.asList (columns));
		// idKey is not added to the kept keys here: if columns omits it, it is left out of the
		// written values but still read from the row for the WHERE argument.
		keysToClean.removeAll (cols);

		List <Map <String, T>> failList = new ArrayList <> ();
		for (Map <String, T> map : dataList)
		{
			keysIn = String.format ("%s = ?", idKey);

			// CONFLICT_ABORT makes a constraint violation throw, which is not caught here; n
			// counts changed records, so 0 means no record has that id.
			long n = db.updateWithOnConflict (tableName, BuildRowToSave (map.entrySet (), keysToClean), keysIn, new String[] {String.valueOf (map.get (idKey))}, SQLiteDatabase.CONFLICT_ABORT);

			if (n <= 0)
			{
				failList.add (map);
			}
		}

		return failList.size () == 0 ? null : failList;
	}

	/**
	 * Copies a row into ContentValues, each value under its own type, as SQLite binds it. A map
	 * written into a Parcel reads back as ContentValues only in older Android versions.
	 */
	private static ContentValues ToContentValues (Map <String, ?> row)
	{
		ContentValues values = new ContentValues ();
		for (Map.Entry <String, ?> entry : row.entrySet ())
		{
			Object value = entry.getValue ();
			if (value == null)
				values.putNull (entry.getKey ());
			else if (value instanceof byte[])
				values.put (entry.getKey (), (byte[]) value);
			else if (value instanceof Boolean)
				values.put (entry.getKey (), (Boolean) value);
			else if (value instanceof Float || value instanceof Double)
				values.put (entry.getKey (), ((Number) value).doubleValue ());
			else if (value instanceof Number)
				values.put (entry.getKey (), ((Number) value).longValue ());
			else
				values.put (entry.getKey (), value.toString ());
		}
		return values;
	}

	private static <T> ContentValues BuildRowToSave (Set <Map.Entry <String, T>> entrySet, List <String> columns)
			throws UnsupportedOperationException
	{

		// Skips the keys listed in columns (the keys to clean, not those to keep) and null values.
		// Double and Integer are stored as text, e.g. 3 becomes "3"; any other type, Long and
		// Float included, throws UnsupportedOperationException.
		ContentValues row = new ContentValues ();

		for (Map.Entry <String, T> entry : entrySet)
		{
			T value = entry.getValue ();


			if (columns.contains (entry.getKey ()))
			{
				continue;
			}
			else if (value instanceof String)
			{
				row.put (entry.getKey (), (String) value);
			}
			else if (value instanceof Double)
			{
				row.put (entry.getKey (), String.valueOf (value));
			}
			else if (value instanceof Integer)
			{
				row.put (entry.getKey (), String.valueOf (value));
			}
			else if (value instanceof byte [])
			{
				row.put (entry.getKey (), (byte []) value);
			}
			else if (value instanceof Boolean)
			{
				row.put (entry.getKey (), (Boolean) value);
			}
			else if (value != null)
				throw new UnsupportedOperationException ("Key type not supported");
		}

		return row;
	}


}
