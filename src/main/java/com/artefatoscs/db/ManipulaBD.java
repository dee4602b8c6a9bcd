/*
 * Opens billings.db at schema version 1 and shares one writable connection through a static field,
 * reopened when it is null or closed; create and upgrade are empty, so no tables are made here.
 */
package com.artefatoscs.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ManipulaBD extends SQLiteOpenHelper {

	private static SQLiteDatabase database;

	public ManipulaBD(Context context) {
		super(context.getApplicationContext(), "billings.db", null, 1);
	}

	public SQLiteDatabase getDatabaseInstance() {
		if (database == null || !database.isOpen()) {
			database = getWritableDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
