/*
 * Keeps the chats table, the local list of conversations, in step with server JSON arrays, single
 * pushed JSON objects, SessionView entities and the messages table. saveSessionViewList may first
 * wipe the identity's rows, then inserts new chats and replaces stored ones only when the server
 * updatedAt is strictly later. The updateSessionView variants update an existing id and insert
 * only when isInsert is true, while updateOrInsertSessionView always inserts and uses the same
 * time check as saveSessionViewList. updateFromLast and updateOrSaveSessionView rebuild a row from
 * the newest message of that chat, and delete removes a chat and refreshes the chats its group
 * messages touched. Methods that open their own database close it at the end, while overloads that
 * take an SQLiteDatabase leave the transaction and closing to the caller.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.BaseDBAdapter;
import com.quatetix.zhjy.android.v2.database.DB;
import com.quatetix.zhjy.android.v2.entity.SessionView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description: 会话表的数据库操作类
 * @file: SessionViewDBAdapter.java
 */
public class SessionViewDBAdapter extends BaseDBAdapter {

	/**
	 * The context goes to BaseDBAdapter, from which databaseFactory and hasObject are inherited.
	 */
	public SessionViewDBAdapter(Context context) {
		super(context);
	}

	/**
	 * @Description:自动插入SessionView
	 * @param id是SessionView的id,当插入时需要可以指定。否则如果在程序内存中插入，可以不传，也不写id;
	 */
	public String insert(SQLiteDatabase db, String id, String topic_name,
			String identity_id, String contents, int isNew, int sendType,
			String pic_identity_id, String pic_url, String updated_at,
			String max_message_id) {
		// The result is read back from values, so without an exception it is the id passed in
		// (null if none was given), whatever db.insert returns; -1 remains only when an exception
		// is caught.
		String session_view_id = "-1";
		try {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("topic_name", topic_name);
			values.put("identity_id", identity_id);
			values.put("contents", contents);
			values.put("new_count", isNew);
			// New rows take the first status value, the same value saveSessionViewList uses to
			// choose which rows it may delete.
			values.put("status", DB.SessionViews.STATAUS[0]);
			values.put("send_type", sendType);
			values.put("pic_identity_id", pic_identity_id);
			values.put("updated_at", updated_at);
			values.put("max_message_id", max_message_id);

			// Uses the caller's db and neither opens nor closes it, so it runs inside the caller's
			// transaction, as when called from updateFromLast.
			db.insert("chats", null, values);
			session_view_id = values.getAsString("id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return session_view_id;
	}

	/**
	 * isDeleteSessionView为true表示获取首页数据成功后删除之前的数据
	 */
	public boolean saveSessionViewList(JSONArray array,
			long current_identity_id, boolean isDeleteSessionView)
			throws JSONException {
		// The return value reports whether a wipe is still pending: a non-empty array with true
		// deletes and returns false, while an empty array with true deletes nothing and returns
		// true.
		SQLiteDatabase db = databaseFactory(true);
		// 开启事务
		db.beginTransaction();

		// An empty server array never clears the local list; the delete is limited to the current
		// identity and to rows with the first status value.
		if (array.length() > 0 && isDeleteSessionView) { // 先删除所有之前的数据
			db.execSQL("delete from chats where identity_id =? and status =?", //只删除保存在手机里的
					new Object[] {current_identity_id+"", DB.SessionViews.STATAUS[0]});
			isDeleteSessionView = false;
		}

		// max_message_id is not in this column list, so rows written here do not set it.
		String sql = "insert into chats(id, topic_name, identity_id, contents, new_count, status, send_type, pic_identity_id, updated_at)"
				+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
		long start = System.currentTimeMillis();
		// The stored updated_at of each incoming id decides between insert, replace and skip.
		String row_sql = "SELECT updated_at FROM chats where id =?"; // 取当前聊天的时间
		Cursor cursor;
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				cursor = db.rawQuery(row_sql, new String[] { obj.getString("id")});
				// An empty string stands for no stored row; if several rows matched, the last one
				// read is used.
				String updateStr = "";
				while (cursor.moveToNext()) {
					updateStr = cursor.getString(0);
				}
				cursor.close();
				if (!updateStr.equals("")) {
					// Both times must match yyyy-MM-dd HH:mm:ss; a ParseException is caught for
					// this item only, so it is left unchanged and the loop goes on.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						Date date_client = sdf.parse(updateStr); // 客户端的时间
						Date date_server = sdf.parse(obj.getString("updatedAt"));
						// Only a strictly later server time replaces the row; equal or earlier
						// times keep the local row untouched.
						if (date_server.getTime() > date_client.getTime()) {
							// 只更新最新的数据
							db.execSQL("delete from chats where id =?", new Object[]{obj.getLong("id")});
							db.execSQL(
									sql,
									new Object[] {
											obj.getLong("id"),
											obj.getString("topicName"),
											current_identity_id,
											obj.getString("contents"),
											obj.getInt("isNew"),
											DB.SessionViews.STATAUS[0],
											obj.getInt("sendType"),
											obj.getString("picId"),
											obj.getString("updatedAt") });
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					// 添加新的聊天记录
					db.execSQL(
							sql,
							new Object[] {
									obj.getLong("id"),
									obj.getString("topicName"),
									current_identity_id,
									obj.getString("contents"),
									obj.getInt("isNew"),
									DB.SessionViews.STATAUS[0],
									obj.getInt("sendType"),
									obj.getString("picId"),
									obj.getString("updatedAt") });
				}
				// Runs for every item, whether it was inserted, replaced, skipped by the time
				// check or failed to parse.
				if (obj.getInt("sendType") == DB.SessionViews.TYPE[0]) { 
					// 个人消息的联系人单独处理更新Receiver信息
					receiverUpdate(db, obj.getString("picId"), obj.getString("headUrl"), obj.getString("topicName"));
				}
			}
			Utils.debug("time:"+ (System.currentTimeMillis() - start));
			// 设置事务标志为成功，当结束事务时就会提交事务
			db.setTransactionSuccessful();
		} finally {
			// 结束事务，事务结束后，数据只有执行了db.setTransactionSuccessful()方法，才会提交事务，否则进行回滚
			db.endTransaction();
			// A JSONException from any item propagates after endTransaction without
			// setTransactionSuccessful, so the whole batch, including the initial delete, is
			// rolled back.
			if (db.isOpen()) {
				db.close();
			}
		}
		return isDeleteSessionView;
	}
	
	
	//标记未读消息为 已读
	public void updateIsNew(String session_view_id){
		SQLiteDatabase db = databaseFactory(true);
		
		// The id is bound as a string parameter; no transaction is used and the db is closed right
		// after.
		db.execSQL("update chats set new_count = 0 where id =?",
				new String[]{session_view_id});
		
		db.close();
	}
	
	/**
	 * None of these statements run in a transaction, so a failure part way leaves the earlier
	 * deletes in place.
	 */
	public void delete(long session_view_id) {
		SQLiteDatabase db = databaseFactory(true);

		db.execSQL("delete from chats where id =? ",
				new Object[] { session_view_id + "" }); // 去掉会话栏
		db.execSQL("delete from messages where chat_id =? ",
				new Object[] { session_view_id + "" }); // 去聊天记录

		// 查询此聊天所对应的群聊消息，删除后再更新对应的会话栏
		String sql = "select id, chat_id from messages where group_session_id =?";
		// Finds messages of other chats whose group_session_id points at the deleted chat; each is
		// deleted and its own chat refreshed.
		Cursor cursor = db.rawQuery(sql, new String[] {  session_view_id + ""});
		while (cursor.moveToNext()) {
			// 删除这些对应了session_view_id 的messages 的数据
			db.delete("messages", "id =?",
					new String[] { cursor.getString(0) });
			//去更新 对应session_view_id 的会话栏
			try {
				// With a null sessionView, updateFromLast can only update an existing chat or
				// delete it when no messages remain, never insert one.
				updateFromLast(db, null, cursor.getString(1)+"", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();

		db.close();
	}

	/**
	 * 根据Identity 查找所有的Session_View 或查询一条指定的session view
	 * 
	 * @param identity_id
	 * @param session_view_id
	 * @param start
	 * @param end
	 *            分页参数
	 */
	public List<SessionView> getSessionView(String identity_id,
			String session_view_id, int start, int end) {

		List<SessionView> list = new ArrayList<SessionView>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = databaseFactory(true);
			// SQLite reads limit a , b as offset a and count b, so end is a row count: start 20
			// with end 10 returns rows 21 to 30.
			String limit = " limit " + start + " , " + end;

			// A null id lists the identity's chats with unread ones first and then by newest time;
			// otherwise one chat is fetched by id, ignoring identity_id and paging.
			if (session_view_id == null) {
				// The left join keeps chats that have no image of the first image type, giving a
				// null url for them.
				String sql = "SELECT sv.*, i.url from chats sv  left  join images i  on sv.pic_identity_id = i.object_id and i.image_type=? where sv.identity_id =?  order by sv.new_count desc, sv.updated_at desc "
						+ limit;
				cursor = db.rawQuery(sql,
						new String[] { DB.Images.TYPE[0] + "", identity_id });
			} else {
				String sql = "SELECT sv.*, i.url from chats sv  left join images i  on sv.pic_identity_id = i.object_id and i.image_type=?  where sv.id =? ";

				cursor = db.rawQuery(sql, new String[] { DB.Images.TYPE[0]+"",session_view_id });
			}
			while (cursor.moveToNext()) {
				SessionView sessionView = new SessionView();
				// Columns are read by position, skipping index 2 (identity_id), and the image url
				// is expected at index 10; reordering or adding chats columns breaks this mapping.
				sessionView.setId(cursor.getLong(0));
				sessionView.setTopicName(cursor.getString(1));
				sessionView.setContents(cursor.getString(3));
				sessionView.setIsNew(cursor.getInt(4));
				sessionView.setSendType(cursor.getInt(5));
				sessionView.setPicId(cursor.getLong(6));
				sessionView.setUpdatedAt(cursor.getString(7));
				sessionView.setStatus(cursor.getInt(8));
				sessionView.setMaxMessageId(cursor.getLong(9));
				sessionView.setHeadUrl(cursor.getString(10));
				list.add(sessionView);
			}

			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return list;

	}

	/**
	 * 通过推送来及更新群组信息
	 * 
	 * @param jsonObject
	 * @throws JSONException
	 */
	public void updateSessionView(JSONObject jsonObject, long current_identity_id, boolean isInsert)
			throws JSONException {
		// A missing id throws JSONException to the caller before any database work; later errors
		// are logged and the transaction is rolled back.
		String id = jsonObject.getString("id");
		ContentValues values = new ContentValues();
		Utils.debug("aaaaa 2 :" + jsonObject.toString());
		SQLiteDatabase db = null;
		try {
			values.put("topic_name", jsonObject.getString("topicName"));
			values.put("contents", jsonObject.getString("contents"));
			values.put("new_count", jsonObject.getString("isNew"));
			values.put("status", DB.SessionViews.STATAUS[0]);
			values.put("send_type", jsonObject.getString("sendType"));
			values.put("updated_at", jsonObject.getString("updatedAt"));
			values.put("max_message_id", jsonObject.getString("lastMessageId"));
					
			db = databaseFactory(true);
			db.beginTransaction(); // 手动设置开始事务
			// Existing rows are updated without a time check and keep their identity_id and
			// pic_identity_id; unknown ids are inserted only when isInsert is true.
			if (hasObject(db, "chats", "id", id)) {
				db.update("chats", values, "id =?",
						new String[] { id });
			} else if (isInsert) {
				values.put("id", id);
				values.put("pic_identity_id", jsonObject.getString("picId"));
				values.put("identity_id", current_identity_id);
				db.insert("chats", null, values);
			}
			// receiverUpdate runs even when no row was written, such as an unknown id with
			// isInsert false.
			if (jsonObject.getInt("sendType") == DB.SessionViews.TYPE[0]) { 
				 // 个人消息的联系人单独处理更新Receiver信息
				receiverUpdate(db, jsonObject.getString("picId"), jsonObject.getString("headUrl"), jsonObject.getString("topicName"));
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * 通过推送来及更新群组信息
	 */
	public void updateOrInsertSessionView(JSONObject jsonObject, long identity_id) 
			throws JSONException {
		// Unlike updateSessionView, a missing row is always inserted, and an existing row is
		// updated only when the pushed updatedAt is strictly later; any exception, a
		// ParseException included, rolls back both the chat write and the receiverUpdate.
		SQLiteDatabase db = databaseFactory(true);
		ContentValues values = new ContentValues();
		db.beginTransaction();
		Utils.debug("aaaaa 2 :" + jsonObject.toString());
		try {
			String id = jsonObject.getString("id");
			String topicName = jsonObject.getString("topicName");
			String contents = jsonObject.getString("contents");
			String isNew = jsonObject.getString("isNew");
			String sendType = jsonObject.getString("sendType");
			String updatedAt = jsonObject.getString("updatedAt");
			String lastMessageId = jsonObject.getString("lastMessageId");
			String picId = jsonObject.getString("picId");
			
			values.put("topic_name", topicName);
			values.put("contents", contents);
			values.put("new_count", isNew);
			values.put("status", DB.SessionViews.STATAUS[0]);
			values.put("send_type", sendType);
			values.put("updated_at", updatedAt);
			values.put("max_message_id", lastMessageId);
			
			String row_sql = "SELECT updated_at FROM chats where id =?";

			Cursor cursor = db.rawQuery(row_sql, new String[] {id});
			String updateStr = "";
			while (cursor.moveToNext()) {
				updateStr = cursor.getString(0);
			}
			cursor.close();
			if (!updateStr.equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date_client = sdf.parse(updateStr);
				Date date_server = sdf.parse(updatedAt);
				// db.update rather than delete and insert, so the stored identity_id and
				// pic_identity_id of an existing row are kept.
				if (date_server.getTime() > date_client.getTime()) {
					// 只更新最新
					db.update("chats", values,
							"id=?", new String[] { id });
				}
			} else {
				// 添加新的消息
				values.put("id", id);
				values.put("pic_identity_id", picId);
				values.put("identity_id", identity_id);
				db.insert("chats", null, values);
			}
			if (jsonObject.getInt("sendType") == DB.SessionViews.TYPE[0]) { // 个人消息的联系人单独处理更新Receiver信息
				receiverUpdate(db, jsonObject.getString("picId"), jsonObject.getString("headUrl"), jsonObject.getString("topicName"));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public List<ReceiverEntity> getContactList(String identity) {
		List<ReceiverEntity> receiverList = new ArrayList<ReceiverEntity>();
		SQLiteDatabase db = databaseFactory(true);

		// Returns at most five of the identity's most recently updated chats whose send type is
		// the first type; the images join does not filter on image_type.
		String sql = "select i.id, i.name, im.url from chats c left join identities i on c.pic_identity_id =  i.id left join images im  on im.object_id = c.pic_identity_id where c.identity_id=? and c.send_type =? order by  c.updated_at desc  limit 0,5";
		String params[] = { identity, DB.SessionViews.TYPE[0] + "" };
		Cursor cursor = db.rawQuery(sql, params);
		while (cursor.moveToNext()) {
			ReceiverEntity entity = new ReceiverEntity();
			entity.setObject_id(cursor.getLong(0));
			entity.setTopic_name(cursor.getString(1));
			entity.setHead_url(cursor.getString(2));
			// The send type on each entity is the literal 0, not read from the row.
			entity.setSend_type(0);
			receiverList.add(entity);
		}
		cursor.close();
		db.close();

		return receiverList;
	}

	/**
	 * 根据最后一条消息更新SessionView，没有消息时删除该SessionView
	 */
	public void updateFromLast(SQLiteDatabase db, JSONObject sessionView, String session_view_id, String identity_id) throws JSONException {
		// The newest message comes first, and ties on sended_at are broken by the higher
		// server_message_id; messages columns 6, 7 and 8 are read by position as contents, status
		// and time.
		String sql = "select * from messages where chat_id = ? order by sended_at desc, server_message_id desc";
		Cursor cursor = db.rawQuery(sql,
				new String[] { session_view_id });
		if (cursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("contents", cursor.getString(6));
			values.put("updated_at", cursor.getString(8));
			values.put("status", cursor.getInt(7));
			cursor.close();
			// An existing chat gets only the newest message's contents, time and status; a missing
			// chat is created only when sessionView is given.
			if (hasObject(db, "chats", "id", session_view_id)) {
				db.update("chats", values, "id =? ",
						new String[] { session_view_id });
			} else if (sessionView != null) {
				// The new row takes contents and updatedAt from the JSON, not from the message
				// just read; insert reuses this db and transaction.
				insert(db, session_view_id, sessionView.getString("topicName"), identity_id, 
						sessionView.getString("contents"), sessionView.getInt("isNew"), sessionView.getInt("sendType"),
						sessionView.getString("picId"), sessionView.getString("headUrl"), sessionView.getString("updatedAt"),
						sessionView.getString("lastMessageId"));
				if (sessionView.getInt("sendType") == DB.SessionViews.TYPE[0]) { // 个人消息的聊天记录更新Receiver信息
					receiverUpdate(db, sessionView.getString("picId"), sessionView.getString("headUrl"), sessionView.getString("topicName"));
				}
			}
		} else {
			cursor.close();
			// With no messages left for the chat, its row is deleted.
			db.delete("chats", "id =? ",
					new String[] { session_view_id });
		}
	}

	/**
	 * 更新或保存SessionView
	 */
	public void updateOrSaveSessionView(SQLiteDatabase db, SessionView sv, long svId, long identityId) {
		// Does nothing when the chat has no messages, unlike updateFromLast, which deletes the row
		// in that case.
		String sql = "select * from messages where chat_id = ?  order by sended_at desc, server_message_id desc";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(svId) });
		if (cursor.moveToNext()) {
			ContentValues cv = new ContentValues();
			cv.put("contents", cursor.getString(6));
			cv.put("updated_at", cursor.getString(8));
			cv.put("status", cursor.getInt(7));
			cursor.close();
			
			// svId selects the messages, while the row's id comes from sv.getId(); the other
			// fields come from sv and identityId.
			cv.put("id", sv.getId());
			cv.put("topic_name", sv.getTopicName());
			cv.put("identity_id", identityId);
			cv.put("new_count", sv.getIsNew());
			cv.put("send_type", sv.getSendType());
			cv.put("pic_identity_id", sv.getPicId());
			cv.put("max_message_id", sv.getMaxMessageId());
			
			db.insert("chats", null, cv);
			db.replace("chats", null, cv);
			if (sv != null && sv.getSendType() == DB.SessionViews.TYPE[0]) { // 个人消息的聊天记录更新Receiver信息
				receiverUpdate(db, sv.getPicId() +"", sv.getHeadUrl(), sv.getTopicName());
			}
		}
	}
	
	/**
	 * 更新SessionViews
	 * @param result
	 * @param isInsert  :false 判断是否要插入新数据
	 */
	public void updateSessionViews(JSONArray result, long identity_id, boolean isInsert) {
		// A null or empty array returns without opening the database; all objects share one
		// transaction.
		if (result != null && result.length()>0) {
			SQLiteDatabase db = databaseFactory(true);
			db.beginTransaction();
			try {
				for (int i = 0; i < result.length(); i++) {
					JSONObject obj = result.getJSONObject(i);
					// Errors inside the helper's inner try are only logged, so a bad field skips
					// one object, but a JSONException from getJSONObject or from reading id rolls
					// back the whole array.
					updateSessionView(db, obj, identity_id, isInsert);
				}
				db.setTransactionSuccessful();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * Same rules as the public JSON overload, but it works on the caller's db and transaction and
	 * does not close it.
	 */
	private void updateSessionView(SQLiteDatabase db, JSONObject obj, long current_identity_id, boolean isInsert)
			throws JSONException {
		if (obj != null) {
			// Read outside the inner try, so a missing id propagates to updateSessionViews and
			// rolls back the whole batch.
			String id = obj.getString("id");
			ContentValues values = new ContentValues();
			
			try {
				values.put("topic_name", obj.getString("topicName"));
				values.put("contents", obj.getString("contents"));
				values.put("new_count", obj.getString("isNew"));
				values.put("status", DB.SessionViews.STATAUS[0]);
				values.put("send_type", obj.getString("sendType"));
				values.put("updated_at", obj.getString("updatedAt"));
				values.put("max_message_id", obj.getString("lastMessageId"));
				
				if (hasObject(db, "chats", "id", id)) {
					db.update("chats", values, "id =?",
							new String[] { id });
				} else if (isInsert) {
					values.put("id", id);
					values.put("pic_identity_id", obj.getString("picId"));
					values.put("identity_id", current_identity_id);
					db.insert("chats", null, values);
				}
				if (obj.getInt("sendType") == DB.SessionViews.TYPE[0]) { 
					 // 个人消息的联系人单独处理更新Receiver信息
					receiverUpdate(db, obj.getString("picId"), obj.getString("headUrl"), obj.getString("topicName"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike the JSON overloads, status is taken from sv instead of the fixed first status value,
	 * and existence is checked with the id turned into a string.
	 */
	public void updateSessionView(SQLiteDatabase db, SessionView sv,  long identityId, boolean isInsert) {
		if (sv != null) {
			ContentValues values = new ContentValues();
			values.put("topic_name", sv.getTopicName());
			values.put("contents", sv.getContents());
			values.put("new_count", sv.getIsNew());
			values.put("status", sv.getStatus());
			values.put("send_type", sv.getSendType());
			values.put("updated_at", sv.getUpdatedAt());
			values.put("max_message_id", sv.getMaxMessageId());
			if (hasObject(db, "chats", "id", sv.getId()+"")) {
				db.update("chats", values, "id =?",
						new String[] { sv.getId()+"" });
			} else if (isInsert) {
				values.put("id", sv.getId());
				values.put("pic_identity_id", sv.getPicId());
				values.put("identity_id", identityId);
				db.insert("chats", null, values);
			}
			// Personal chats also refresh the receiver from sv's picture id, head url and topic
			// name, whether or not a row was written.
			if (sv.getSendType() == DB.SessionViews.TYPE[0]) { 
				 // 个人消息的联系人单独处理更新Receiver信息
				receiverUpdate(db, sv.getPicId() +"", sv.getHeadUrl(), sv.getTopicName()+"");
			}
		}
	}
	
}
