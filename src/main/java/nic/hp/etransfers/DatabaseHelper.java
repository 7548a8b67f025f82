package nic.hp.etransfers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "etransfers.db";
	// The departments, the orders of the checked departments, and the single refresh-time row.
	public static final String TRANSFER_TABLE = "departments";
	public static final String SUMMARY_TABLE = "orders";
	public static final String SECONDARY_TABLE = "refresh";
	public static final String ID_COLUMN = "id";
	public static final String DEPT_CODE_COLUMN = "deptid";
	public static final String NAME_COLUMN = "name";
	public static final String STATUS_COLUMN = "ischeck";
	public static final String AMOUNT_COLUMN = "amount";
	public static final String SUMMARY_COLUMN_1 = "summary1";
	public static final String SUMMARY_COLUMN_2 = "summary2";
	public static final String SUMMARY_COLUMN_3 = "summary3";
	public static final String SECONDARY_COLUMN = "lastrefresh";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TRANSFER_TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY, " + DEPT_CODE_COLUMN + " TEXT, "
				+ NAME_COLUMN + " TEXT, " + STATUS_COLUMN + " INTEGER, " + AMOUNT_COLUMN + " TEXT)");
		db.execSQL("CREATE TABLE " + SUMMARY_TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY, " + DEPT_CODE_COLUMN + " TEXT, "
				+ NAME_COLUMN + " TEXT, " + SUMMARY_COLUMN_1 + " TEXT, " + SUMMARY_COLUMN_2 + " TEXT, " + SUMMARY_COLUMN_3 + " TEXT, "
				+ AMOUNT_COLUMN + " TEXT)");
		db.execSQL("CREATE TABLE " + SECONDARY_TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY, " + SECONDARY_COLUMN + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}
}
