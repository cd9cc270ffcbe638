package com.app.sqlwrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * Creates the tables given by SQL_DataBaseManager (key - table name, value - column schema)
 * and re-creates them on a version upgrade.
 */
public class SQL_DataBaseHelper extends SQLiteOpenHelper {

	private final Map<String, String> table_list;

	public SQL_DataBaseHelper(Context context, String _dataBaseName, Map<String, String> _table_list, int _dataBaseVer) {
		super(context, _dataBaseName, null, _dataBaseVer);
		table_list = _table_list;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Map.Entry<String, String> table : table_list.entrySet()) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table.getKey() + table.getValue());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : table_list.keySet()) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
