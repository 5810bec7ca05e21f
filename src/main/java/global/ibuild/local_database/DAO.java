/*
 * Stores and reads string rows in SQLite tables, with every DAO instance drawing database handles
 * from one static stack shared by the whole process. Each public method gets a handle from
 * allocateDb, does one insert, replace or query, and hands the handle back to the stack in its
 * finally block. An SQLiteException is logged and passed to ExceptionHandler instead of being
 * rethrown, so callers only see a normal return, or null from getDataStrings. Reads turn each row
 * into a DataList_Model made from an integer id and one string.
 */
package global.ibuild.local_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.Utils;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Database Access Object
 */
public class DAO {
	/**
	 * The tag is the simple name of Utils, so log lines written here carry that name rather than
	 * DAO.
	 */
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * Shared by all DAO instances and threads, and guarded by synchronizing on the stack itself. A
	 * handle popped here may have been opened by another instance's helper.
	 */
	private static final Stack<SQLiteDatabase> dbresource = new Stack<SQLiteDatabase>();
	private SQLiteHelper dbHelper;

	/**
	 * Reuses a returned handle when one is waiting, otherwise opens one through the helper.
	 * Handles only reach the stack through deallocateDb, so it never holds more than were out at
	 * the same time.
	 */
	private SQLiteDatabase allocateDb() {
		synchronized (dbresource) {
			if(dbresource.empty()) {
				return this.dbHelper.getWritableDatabase();
			}else{
				return dbresource.pop();
			}
		}
	}

	/**
	 * The handle goes back to the pool open, ready for the next allocateDb.
	 */
	private void deallocateDb(final SQLiteDatabase db) {
		synchronized (dbresource) {
			dbresource.push(db);
		}
	}

	/**
	 * Constructor
	 * @param cont Context
	 */
	public DAO(Context cont) {
		dbHelper = new SQLiteHelper(cont);
	}

	/**
	 * Inserts data for one column.
	 * @param table_name Name of table.
	 * @param key Column name.
	 * @param dataStringText DataString to insert.
	 */
	public void createDataString(String table_name, String key, String dataStringText) {
		// Starting at null lets the finally block skip the return step when allocateDb itself
		// threw.
		SQLiteDatabase database = null;
		try {
			database = this.allocateDb();

			ContentValues values = new ContentValues();
			values.put(key, dataStringText);
			// The row id that insert returns is discarded.
			database.insert(table_name, null, values);
		} catch (SQLiteException e) {
			Utils.LogE(TAG, "DAO/SQLite exception: ", e);
			// The exception is not rethrown, so the caller returns normally whether or not the row
			// was written.
			ExceptionHandler.handleAndContinue(e, table_name, key, dataStringText);
		} finally {
			if (database != null) {
				this.deallocateDb(database);
			}
		}
	}

	/**
	 * Inserts one row with the columns up to the first empty key; nothing is inserted if the first key is empty.
	 */
	public void createDataStringMultipleData(String table_name, String key_one, String dataStringText_one, String key_two, String dataStringText_two, String key_three, String dataStringText_three, String key_four, String dataStringText_four, String key_five, String dataStringText_five, String key_six, String dataStringText_six, String key_seven, String dataStringText_seven, String key_eight, String dataStringText_eight) {
		SQLiteDatabase database = null;
		try {
			database = allocateDb();

			// The first empty key sets how many columns go in, and any keys after it are ignored.
			// With key_one "name", key_two "age" and key_three "", one row with two columns is
			// inserted. A null key throws NullPointerException, which the SQLiteException catch
			// does not handle.
			if (!key_one.equals("")) {
				if (key_two.equals("")) {
					ContentValues values = new ContentValues();
					values.put(key_one, dataStringText_one);
					database.insert(table_name, null, values);
				} else if (key_three.equals("")) {
					ContentValues values = new ContentValues();
					values.put(key_one, dataStringText_one);
					values.put(key_two, dataStringText_two);
					database.insert(table_name, null, values);
				} else if (key_four.equals("")) {
					ContentValues values = new ContentValues();
					values.put(key_one, dataStringText_one);
					values.put(key_two, dataStringText_two);
					values.put(key_three, dataStringText_three);
					database.insert(table_name, null, values);
				} else if (key_five.equals("")) {
					ContentValues values = new ContentValues();
					values.put(key_one, dataStringText_one);
					values.put(key_two, dataStringText_two);
					values.put(key_three, dataStringText_three);
					values.put(key_four, dataStringText_four);
					database.insert(table_name, null, values);
				} else if (key_six.equals("")) {
					ContentValues values = new ContentValues();
					values.put(key_one, dataStringText_one);
					values.put(key_two, dataStringText_two);
					values.put(key_three, dataStringText_three);
					values.put(key_four, dataStringText_four);
					values.put(key_five, dataStringText_five);
					database.insert(table_name, null, values);
				} else if (key_seven.equals("")) {
					ContentValues values = new ContentValues();
					values.put(key_one, dataStringText_one);
					values.put(key_two, dataStringText_two);
					values.put(key_three, dataStringText_three);
					values.put(key_four, dataStringText_four);
					values.put(key_five, dataStringText_five);
					values.put(key_six, dataStringText_six);
					database.insert(table_name, null, values);
				} else if (key_eight.equals("")) {
					ContentValues values = new ContentValues();
					values.put(key_one, dataStringText_one);
					values.put(key_two, dataStringText_two);
					values.put(key_three, dataStringText_three);
					values.put(key_four, dataStringText_four);
					values.put(key_five, dataStringText_five);
					values.put(key_six, dataStringText_six);
					values.put(key_seven, dataStringText_seven);
					database.insert(table_name, null, values);
				} else {
					ContentValues values = new ContentValues();
					values.put(key_one, dataStringText_one);
					values.put(key_two, dataStringText_two);
					values.put(key_three, dataStringText_three);
					values.put(key_four, dataStringText_four);
					values.put(key_five, dataStringText_five);
					values.put(key_six, dataStringText_six);
					values.put(key_seven, dataStringText_seven);
					values.put(key_eight, dataStringText_eight);
					database.insert(table_name, null, values);
				}
			}
		} catch (SQLiteException e) {
			Utils.LogE(TAG, "DAO/SQLite exception: ", e);
			// All eight pairs are reported, even those past the first empty key.
			ExceptionHandler.handleAndContinue(e, table_name, key_one, dataStringText_one,
					key_two, dataStringText_two,
					key_three, dataStringText_three,
					key_four, dataStringText_four,
					key_five, dataStringText_five,
					key_six, dataStringText_six,
					key_seven, dataStringText_seven,
					key_eight, dataStringText_eight
					);
		} finally {
			if (database != null) {
				this.deallocateDb(database);
			}
		}
	}

	/**
	 * Inserts or replaces data for two columns.
	 * @param table_name Name of table.
	 * @param replace True if need update row
	 * @param key_one First column name.
	 * @param dataStringText_one DataString to insert.
	 * @param key_two Second column name.
	 * @param dataStringText_two DataString to insert.
	 */
	public void createDataString2(String table_name, boolean replace, String key_one, String dataStringText_one, String key_two, String dataStringText_two) {
		SQLiteDatabase database = null;
		try {
			database = allocateDb();

			ContentValues values = new ContentValues();
			values.put(key_one, dataStringText_one);
			values.put(key_two, dataStringText_two);
			// replace writes with INSERT OR REPLACE, so a row clashing on a unique or primary key
			// is removed before the new one goes in.
			if (replace) {
				database.replace(table_name, null, values);
			} else {
				database.insert(table_name, null, values);
			}
		} catch (SQLiteException e) {
			Utils.LogE(TAG, "DAO/SQLite exception: ", e);
			ExceptionHandler.handleAndContinue(e, table_name, key_one, dataStringText_one, key_two, dataStringText_two);
		} finally {
			if (database != null) {
				this.deallocateDb(database);
			}
		}
	}

	/**
	 * Sends back an array of all datastrings, or null on a database error.
	 * @param table_name Name of table.
	 * @param columns Name of columns.
	 */
	public ArrayList<DataList_Model> getDataStrings(String table_name, String columns[]) {
		// Built before the try so that a query with no rows still returns an empty list, not null.
		ArrayList<DataList_Model> arrayList = new ArrayList<DataList_Model>();

		Cursor cursor = null;
		SQLiteDatabase database = null;
		try {
			database = allocateDb();

			// Null selection, grouping and ordering arguments return every row of the table.
			cursor = database.query(table_name, columns, null, null, null, null, null);
			// On an empty result isAfterLast is already true, so the loop never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DataList_Model data = new DataList_Model();
				// Column 0 is read as the id and column 1 as the string, so columns must list them
				// in that order. Any further columns are ignored.
				data.setId(cursor.getInt(0));
				data.setDataString(cursor.getString(1));
				arrayList.add(data);
				cursor.moveToNext();
			}
			// The finally block still closes the cursor and returns the handle before the list
			// reaches the caller.
			return arrayList;
		} catch (SQLiteException e) {
			Utils.LogE(TAG, "DAO/SQLite exception: ", e);
			// The array is wrapped so that it goes to the handler as one argument rather than
			// being spread as separate varargs.
			ExceptionHandler.handleAndContinue(e, table_name, new Object[]{columns});
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				this.deallocateDb(database);
			}
		}
		// Reached only after the catch block has handled an SQLiteException.
		return null;
	}
}
