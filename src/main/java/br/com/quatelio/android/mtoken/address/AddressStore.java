/*
 * Keeps the saved addresses in a one-table SQLite database. Each static call makes a new store
 * with its own DbHelper, and each operation opens the database and closes it before returning, so
 * calls share no connection. insert first reads the whole table to skip duplicates, and delete
 * removes every row holding the given address.
 */
package br.com.quatelio.android.mtoken.address;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AddressStore {

	private DbHelper dbHelper;

	/**
	 * Private, so callers go through the static methods, each of which uses its instance once.
	 */
	private AddressStore(Context context) {
		dbHelper = new DbHelper(context);
	}

	public static void save(String url, Context context) {
		new AddressStore(context).insert(url);
	}

	public static void remove(String url, Context context) {
		new AddressStore(context).delete(url);
	}

	public static Boolean isEmpty(Context context) {
		return !new AddressStore(context).hasAddresses();
	}

	public static List<String> getAll(Context context) {
		return new AddressStore(context).list();
	}

	private void insert(String url) {
		ContentValues args = new ContentValues();
		args.put(DbHelper.KEY_URL, url);

		boolean exists = false;
		// list() opens and closes the database itself, so the duplicate check finishes before the
		// writable handle is taken.
		List<String> urls = list();
		if (urls.contains(url)) {
			exists = true;
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The transaction commits even when the address already exists and nothing is written.
		db.beginTransaction();
		try {
			if (!exists) {
				db.insert(DbHelper.TABLE_NAME, null, args);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

	}
	

	private void delete(String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] params = {url};
		// Matches by value through a bound parameter, so every row holding the address goes; an
		// absent address changes nothing.
		db.delete(DbHelper.TABLE_NAME, DbHelper.KEY_URL + "=?", params);
		db.close();
	}

	private List<String> list() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<String> urls = new ArrayList<String>();
		
		// Reads every row in the order the database returns them; the loop stops once the cursor
		// passes the last row.
		Cursor cursor = db.rawQuery("select * from " + DbHelper.TABLE_NAME, null);
		
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String url = cursor.getString(cursor.getColumnIndex(DbHelper.KEY_URL));		
				urls.add(url);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		db.close();
		
		return urls;
	}

	private Boolean hasAddresses() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + DbHelper.TABLE_NAME, null);
		
		// moveToFirst is false when the table has no rows.
		boolean hasRows = cursor.moveToFirst();
		cursor.close();
		db.close();
		
		return hasRows;
	}

	static class DbHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "address.db";
		private static final int DATABASE_VERSION = 1;

		public static final String TABLE_NAME = "address";
		public static final String KEY_ROWID = "_id";
		/**
		 * Evaluates to "address_id", the column that holds the address text.
		 */
		public static final String KEY_URL = TABLE_NAME + "_id";

		private final String CREATE_TABLE = "create table " + TABLE_NAME + "( "
				+ KEY_ROWID + " integer primary key autoincrement, " + KEY_URL
				+ " integer not null);";

		DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {
			// Creation runs in a transaction, so the table is either made whole or not at all.
			database.beginTransaction();
			try {
				database.execSQL(CREATE_TABLE);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
