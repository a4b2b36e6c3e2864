/*
 * Wraps SQLiteOpenHelper for a single table whose create statement and name are passed in, so one
 * class serves each database that holds one table. Raising the version runs onUpgrade, which drops
 * the table using DB.DB_DROP followed by tableName. It then recreates the table empty, discarding
 * all stored rows.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatetix.zhjy.android.v2.database.DB;

/**
 * 单表数据库：创建时执行建表语句，升级时删表后重建
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	private String createSql;
	private String tableName;

	public DataBaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version, String createSql,
			String tableName) {
		super(context, name, factory, version);
		this.createSql = createSql;
		this.tableName = tableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DB.DB_DROP + tableName);
		onCreate(db);
	}
}
