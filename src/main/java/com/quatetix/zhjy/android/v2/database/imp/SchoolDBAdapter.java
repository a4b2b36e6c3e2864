/*
 * Saves one school profile per identity in the schools table. Its pictures go in as images rows of
 * type TYPE[2] whose object_id is the school's local row id. Methods also read or delete the
 * profile together with its pictures. All methods use the caller's database and open no
 * transaction.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.activity.message.entity.SchoolEntity;
import com.quatetix.zhjy.android.v2.database.BaseDBAdapter;
import com.quatetix.zhjy.android.v2.database.DB;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolDBAdapter extends BaseDBAdapter {

	public SchoolDBAdapter(Context context) {
		super(context);
	}

	/**
	 * jinkuang is stored in introductions and jianjie in situations. An exception stops the loop
	 * and is only printed, so the school row and any pictures before the failure stay saved.
	 */
	public void insert(SQLiteDatabase db, String identity, String id,
			String jinkuang, String jianjie, String name, JSONArray picJSON) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("server_id", id);
			cv.put("identity_id", identity);
			cv.put("introductions", jinkuang);
			cv.put("situations", jianjie);
			cv.put("name", name);
			long schoolId = db.insert("schools", null, cv);
			for (int i = 0; i < picJSON.length(); i++) {
				JSONObject pic = picJSON.getJSONObject(i);
				ContentValues pic_cv = new ContentValues();
				pic_cv.put("image_type", DB.Images.TYPE[2]);
				pic_cv.put("object_id", schoolId);
				pic_cv.put("url", pic.getString("picUrl"));
				db.insert("images", null, pic_cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads by position: 0 is the local id, 3 the name, 4 and 5 feed setJinkuang and setJianjie.
	 * With several rows the last wins; with none it returns null and skips the picture query.
	 */
	public SchoolEntity findByIdentity(SQLiteDatabase db, String identity_id) {
		Cursor cursor = db.rawQuery("select * from schools where identity_id = ? ",
				new String[] { identity_id });
		SchoolEntity school = null;
		while (cursor.moveToNext()) {
			school = new SchoolEntity();
			school.setId(cursor.getLong(0));
			school.setName(cursor.getString(3));
			school.setJinkuang(cursor.getString(4));
			school.setJianjie(cursor.getString(5));
		}
		cursor.close();
		if (school != null) {
			cursor = db.rawQuery("select url from images where object_id = ? and image_type = ?",
					new String[] { school.getId() + "", DB.Images.TYPE[2] + "" });
			while (cursor.moveToNext()) {
				school.getPics().add(cursor.getString(0));
			}
			cursor.close();
		}
		return school;
	}

	public void delete(SQLiteDatabase db, String identity) {
		// Removes only the school findByIdentity returned, together with its pictures.
		SchoolEntity school = findByIdentity(db, identity);
		if (school != null) {
			String sql = "delete from schools where id =?";
			db.execSQL(sql, new String[] { school.getId() + "" });
			sql = "delete from images where object_id =? and image_type =?";
			db.execSQL(sql, new String[] { school.getId() + "",
					DB.Images.TYPE[2] + "" });
		}
	}

}
