/*
 * Stores image URLs in the images table, where a row is located by the pair image_type and
 * object_id. object_id holds the id of whatever owns the picture, such as a message, identity or
 * school. All methods use the caller's database.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.database.BaseDBAdapter;

public class ImageDBAdapter extends BaseDBAdapter {

	public ImageDBAdapter(Context context) {
		super(context);
	}

	/**
	 * Returns 1 when no exception escapes and -1 otherwise. The row id from insert is not
	 * reported.
	 */
	public int insert(SQLiteDatabase db, ContentValues cv) {
		int result = -1;
		try {
			db.insert("images", null, cv);
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public int update(SQLiteDatabase db, ContentValues cv) {
		// The where keys come from cv itself, so cv must contain image_type and object_id. Returns
		// the number of updated rows.
		String type = cv.getAsString("image_type");
		String object_id = cv.getAsString("object_id");
		return db.update("images", cv, "image_type = ? and object_id = ?",
				new String[] { type, object_id });
	}

	public void insertBySql(SQLiteDatabase db, String object_id,
			String image_url, int image_type) {
		String sql = "insert into images(url, image_type, object_id) values(?, ?, ?)";
		Object[] args = { image_url, image_type, object_id };
		db.execSQL(sql, args);
	}

	public void updateBySql(SQLiteDatabase db, String object_id,
			String image_url, int image_type) {
		// Only url changes, and the key pair stays as it was.
		String sql = "update images set url=? where image_type=? and object_id=?";
		Object[] args = { image_url, image_type, object_id };
		db.execSQL(sql, args);
	}

	public void deleteImage(SQLiteDatabase db, String object_id, int image_type) {
		String sql = "delete from images where image_type=? and object_id = ?";
		Object[] args = { image_type, object_id };
		db.execSQL(sql, args);
	}

	public boolean findByTypeAndIdentityId(SQLiteDatabase db, int type,
			String identity_id) {
		boolean flag = false;
		String sql = "select * from images where image_type = ? and object_id = ?";
		// type is bound as its decimal string, so 2 becomes "2". identity_id is matched against
		// object_id.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(type),
				identity_id });
		if (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		return flag;
	}

}
