/*
 * Defines the schema of the main database. onCreate builds nine tables: identities, groups, group
 * members, chats, chat members, messages, schools, contacts and images. onUpgrade drops all nine
 * and rebuilds them, so any version increase passed to the constructor discards every stored row.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper calls onUpgrade when the database is opened with a higher version than the
	 * one stored.
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS identities (id TEXT PRIMARY KEY UNIQUE,is_current_user INTEGER ,name TEXT,user_type INTEGER,cellphone TEXT,show_phone INTEGER, description TEXT,new_count INTEGER)");
		// groups and group_members have no primary key or unique constraint, so inserting the same
		// group or membership twice stores two rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS groups (id TEXT,type INTEGER ,name TEXT ,identity_id TEXT,school_group_type INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS group_members (group_id TEXT,identity_id TEXT,role INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS chats (id TEXT PRIMARY KEY UNIQUE,topic_name TEXT NOT NULL,identity_id TEXT,contents TEXT ,new_count INTEGER ,send_type INTEGER ,pic_identity_id TEXT,updated_at TEXT ,  status INTEGER NOT NULL, max_message_id TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS chat_members (id INTEGER primary key autoincrement ,chat_id TEXT,identity_id TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS messages (id   TEXT PRIMARY KEY UNIQUE,chat_id TEXT ,server_message_id INTEGER ,type INTEGER,send_identity_id TEXT,receiver_identity_id TEXT,contents TEXT,status INTEGER,sended_at TEXT,group_session_id TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS schools (id INTEGER primary key autoincrement,server_id TEXT ,identity_id TEXT ,name TEXT ,introductions TEXT,situations TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INTEGER primary key autoincrement ,identity_id TEXT ,owner_id TEXT ,use_count INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS images (id INTEGER primary key autoincrement,url TEXT ,image_type INTEGER ,object_id   TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS identities");
		db.execSQL("DROP TABLE IF EXISTS groups");
		db.execSQL("DROP TABLE IF EXISTS group_members");
		db.execSQL("DROP TABLE IF EXISTS chats");
		db.execSQL("DROP TABLE IF EXISTS chat_members");
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS schools");
		db.execSQL("DROP TABLE IF EXISTS contacts");
		db.execSQL("DROP TABLE IF EXISTS images");
		// Rebuilding through onCreate keeps the upgraded schema identical to a fresh install.
		onCreate(db);
	}
}
