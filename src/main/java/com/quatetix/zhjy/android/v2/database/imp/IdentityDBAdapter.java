/*
 * Reads and writes rows of the identities table, keyed by the text column id. Every method except
 * getNewCountForIdentityList uses the database the caller passes in and leaves it open, so the
 * caller handles transactions and closing. getNewCountForIdentityList gets its own handle from
 * databaseFactory and closes it.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.database.BaseDBAdapter;

import java.util.HashMap;
import java.util.Map;

public class IdentityDBAdapter extends BaseDBAdapter {

	public IdentityDBAdapter(Context context) {
		super(context);
	}

	/**
	 * The returned id is read back from cv, not from the insert call, so cv must carry an "id"
	 * value. "-1" comes back only when an exception is thrown.
	 */
	public String insert(SQLiteDatabase db, ContentValues cv) {
		String identityId = "-1";
		try {
			db.insert("identities", null, cv);
			identityId = cv.getAsString("id");
		} catch (Exception e) {
		}
		return identityId;
	}

	public void update(SQLiteDatabase db, ContentValues cv) {
		String identity_id = cv.getAsString("id");
		db.update("identities", cv, "id = ?",
				new String[] { identity_id });
	}

	public void insertBySql(SQLiteDatabase db, String identity_id,
			String identity_name, String identity_cellphone, int user_type, int is_show_phone) {
		String sql = "insert into identities(id, name, cellphone, user_type, show_phone) values(?, ?, ?, ?, ?)";
		Object[] args = { identity_id, identity_name, identity_cellphone, user_type, is_show_phone };
		db.execSQL(sql, args);
	}

	public void updateBySql(SQLiteDatabase db, String identity_id,
			String identity_name, String identity_cellphone, int user_type, int is_show_phone) {
		String sql = "update identities set name=?, cellphone=?, user_type=?, show_phone=? where id=?";
		// Arguments follow the placeholder order, so id comes last because it binds the where
		// clause.
		Object[] args = { identity_name, identity_cellphone,user_type,is_show_phone, identity_id };
		db.execSQL(sql, args);
	}

	public void deleteByIdentityId(SQLiteDatabase db, String identity_id) {
		String sql = "delete from identities where id=?";
		Object[] args = { identity_id };
		db.execSQL(sql, args);
	}

	public boolean findById(SQLiteDatabase db, String identity_id) {
		boolean flag = false;
		String sql = "select * from identities where id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { identity_id });
		// True as soon as one matching row exists.
		if (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		return flag;
	}
	
	/**
	 * Applies cv to every row whose is_current_user is 1 and returns how many rows changed.
	 */
	public int reSetCurrentUserIdentitys(SQLiteDatabase db,ContentValues cv){
		return db.update("identities", cv, "is_current_user = ?", new String[]{String.valueOf(1)});
	}

	public Map<Long,Integer> getNewCountForIdentityList(){
		SQLiteDatabase db = databaseFactory(false);
		Cursor cursor = null;
		Map<Long,Integer> map = new HashMap<Long, Integer>();
		try {
			// Counts chats, not unread messages: an identity whose chats have new_count 3, 0 and 2
			// maps to 2.
			String sql = "select count(id), identity_id from chats where new_count > 0  group by identity_id";
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				// Column 1 is identity_id and column 0 the count. On an error the partly filled
				// map is still returned.
				map.put(cursor.getLong(1),cursor.getInt(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return map;
	}

}
