/*
 * Base for table adapters. It opens a SQLite file per logged-in user and offers existence checks,
 * an upsert for identities that arrive with messages, and a lookup of the top value of a messages
 * column within one session. The query helpers use an SQLiteDatabase the caller opened and leave
 * it open; delete opens its own database through databaseFactory and closes it.
 */
package com.quatetix.zhjy.android.v2.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quatetix.zhjy.android.v2.database.DB.Identities;
import com.quatetix.zhjy.android.v2.database.DB.Images;
import com.quatetix.zhjy.android.v2.database.DB.Messages;
import com.quatetix.zhjy.android.v2.database.imp.DBHelper;
import com.quatetix.zhjy.android.v2.entity.Message;

public class BaseDBAdapter {
	public DBHelper dbhelper = null;
	private Context cxt;
	private String userid;

	public BaseDBAdapter(Context context) {
		// The field initializer has just set dbhelper to null, so this branch runs for every new
		// adapter.
		if (dbhelper == null) {
			this.cxt = context;
			SharedPreferences share = cxt.getSharedPreferences("zhjy", Context.MODE_PRIVATE);
			userid = share.getString("userid", null);
			// The file name embeds the stored user id, so each user gets a separate database. With
			// no "userid" saved, string concatenation yields "zhjy_null.db".
			this.dbhelper = new DBHelper(cxt, "zhjy_" + userid + ".db", null, DB.DB_VERSION);
		}
	}

	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		if (dbhelper != null) {
			dbhelper.close();
		}
	}

	public SQLiteDatabase databaseFactory(boolean isEdit) {
		SQLiteDatabase db;
		if (isEdit) {
			db = dbhelper.getWritableDatabase();
		} else {
			db = dbhelper.getReadableDatabase();
		}
		return db;
	}

	/**
	 * 删除数据
	 * 
	 * @return 操作结果，1成功，2失败
	 */
	public int delete(String table, String id) {
		// 1 means the delete call returned normally and 2 means an exception was caught. A delete
		// that matches no rows still gives 1.
		int flag = 2;
		try {
			SQLiteDatabase db = this.databaseFactory(true);
			db.delete(table, "id = ?", new String[] { id });
			db.close();
			flag = 1;
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * 使用特定对象ID判断是否存在记录
	 * 
	 * @param db
	 * @param tableName
	 * @return 返回是否存在记录的结果，true表示记录存在，false表示记录不存在
	 */
	public boolean hasObject(SQLiteDatabase db, String tableName, String columnName, String objectId) {

		boolean flag = false;
		// Table and column names are concatenated into the SQL and only the value is bound, so
		// both names must come from the DB constants.
		String sql = "select * from " + tableName + " where " + columnName + " = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { objectId });
		if (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		return flag;
	}

	/**
	 * 使用object_id判断image表中image的存在情况。
	 * 
	 * @param db
	 * @param type
	 *            图片类型，用户头像或圈子头像
	 * @param object_id
	 *            用户身份ID或圈子ID
	 * @return
	 */
	public boolean hasImage(SQLiteDatabase db, int type, String object_id) {

		boolean flag = false;
		String sql = "select * from images where image_type = ? and object_id = ?";
		// The type is bound as text. Because image_type has INTEGER affinity, SQLite converts "0"
		// to 0 before comparing.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(type), object_id });
		if (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		return flag;
	}

	/**
	 * 成功接收到消息时新建并更新圈子
	 * 
	 * @param db
	 * @param identity
	 *            圈子id
	 * @param headUrl
	 *            圈子头像
	 * @param topicName
	 *            话题名称
	 */
	public void receiverUpdate(SQLiteDatabase db, String identity,
			String headUrl, String topicName) {

		// Only id and name are written, so updating an existing identity keeps its other columns,
		// such as is_current_user and new_count.
		ContentValues identity_cv = new ContentValues();
		identity_cv.put(Identities.COLUMN_ID, identity);
		identity_cv.put("name", topicName);

		if (this.hasObject(db, Identities.TABLE_NAME, Identities.COLUMN_ID,
				identity)) {
			db.update(Identities.TABLE_NAME, identity_cv,
					Identities.COLUMN_ID + " =?", new String[] { identity });
		} else {
			db.insert(Identities.TABLE_NAME, null, identity_cv);
		}

		if (!TextUtils.isEmpty(headUrl) && !headUrl.equals("0")) {
			ContentValues image = new ContentValues();
			image.put(Images.COLUMN_URL, headUrl);
			image.put(Images.COLUMN_IMAGE_TYPE, Images.TYPE[0]);
			image.put(Images.COLUMN_OBJECTID, identity);

			// Deleting the object's type-0 rows before inserting leaves exactly one head image. An
			// empty or "0" URL skips this block and keeps the old image.
			db.delete(Images.TABLE_NAME, Images.COLUMN_OBJECTID
					+ " =? and " + Images.COLUMN_IMAGE_TYPE + " =?",
					new String[] { identity,Images.TYPE[0]+"" });
			db.insert(Images.TABLE_NAME, null, image);
		}

	}

	/**
	 * 获取当前最大本地消息ID
	 * 
	 * @param db
	 * @return
	 */
	public Message maxId(SQLiteDatabase db, String session_view_id,
			String columnName) {

		Cursor cursor = null;
		Cursor cs = null;
		long max = 0;
		Message message = null;
		try {
			cursor = db.rawQuery(
					"select max(+" + columnName + ") from "
							+ Messages.TABLE_NAME + " where "
							+ Messages.COLUMN_SESSIONVIEWID + " = ? ",
					new String[] { session_view_id });
			while (cursor.moveToNext()) {
				max = cursor.getLong(0);
			}
			cs = db.rawQuery("select * from " + Messages.TABLE_NAME
					+ " where " + columnName + " = ?", new String[] { max + "" });
			message = new Message();
			message.setServerMessageId(max);

			while (cs.moveToNext()) {
				// Index 7 is status in the messages CREATE_TABLE column order. If several rows
				// match, the last one read sets the status.
				message.setStatus(cs.getInt(7));
			}

		} catch (Exception e) {

		} finally {
			if (cs != null) {
				cs.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		// The result is null only if an exception is thrown before the Message is created. If no
		// row matches max, the status is left unset.
		return message;
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		// After this, dbhelper is null, so databaseFactory and delete need a new adapter.
		this.userid = null;
		this.cxt = null;
		if (dbhelper != null) {
			dbhelper.close();
			dbhelper = null;
		}
	}

}
