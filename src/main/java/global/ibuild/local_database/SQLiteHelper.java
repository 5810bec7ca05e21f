package global.ibuild.local_database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's local database. The main database ("ibuild.db") holds only the cache tables
 * that AppConfig.createTable makes on demand (an "_id" key and a "realData" text column each, one
 * per user and screen), so it has no fixed schema. Other databases (the supplier module's Db)
 * subclass this with a name, version and schema of their own.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ibuild.db";
    private static final int DATABASE_VERSION = 1;

    public SQLiteHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The cache tables are created when first needed (AppConfig.createTable).
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version of the main database so far.
    }

    /** Closes a database handle, if it is still open. */
    public static void close(SQLiteDatabase db) {
        if (db != null && db.isOpen()) db.close();
    }
}
