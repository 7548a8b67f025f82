/*
 * Creates the app's SQLite file with three tables and holds every table and column name as a
 * constant, so other classes build their SQL from the same strings. SQLiteOpenHelper opens the
 * file on first use and calls onCreate only when the file does not exist yet.
 */
package nic.hp.etransfers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "etransfers.db";
	// The departments, the orders of the checked departments, and the single refresh-time row.
	public static final String DEPARTMENT_TABLE = "departments";
	public static final String ORDER_TABLE = "orders";
	public static final String REFRESH_TABLE = "refresh";
	public static final String ID_COLUMN = "id";
	public static final String DEPT_CODE_COLUMN = "deptid";
	public static final String NAME_COLUMN = "name";
	public static final String CHECKED_COLUMN = "ischeck";
	public static final String LINK_COLUMN = "amount";
	// Both get the order's name; the list shows ORDER_NAME_COLUMN.
	public static final String ORDER_COLUMN = "summary1";
	public static final String ORDER_NAME_COLUMN = "summary2";
	public static final String UPLOAD_DATE_COLUMN = "summary3";
	public static final String LAST_REFRESH_COLUMN = "lastrefresh";

	public DatabaseHelper(Context context) {
		// The 1 is the schema version. SQLiteOpenHelper compares it with the version stored in the
		// file and calls onUpgrade only when this number is higher, so a change made to onCreate
		// alone leaves existing installs with their old tables.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DEPARTMENT_TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY, " + DEPT_CODE_COLUMN + " TEXT, "
				+ NAME_COLUMN + " TEXT, " + CHECKED_COLUMN + " INTEGER, " + LINK_COLUMN + " TEXT)");
		db.execSQL("CREATE TABLE " + ORDER_TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY, " + DEPT_CODE_COLUMN + " TEXT, "
				+ NAME_COLUMN + " TEXT, " + ORDER_COLUMN + " TEXT, " + ORDER_NAME_COLUMN + " TEXT, " + UPLOAD_DATE_COLUMN + " TEXT, "
				+ LINK_COLUMN + " TEXT)");
		db.execSQL("CREATE TABLE " + REFRESH_TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY, " + LAST_REFRESH_COLUMN + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}
}
