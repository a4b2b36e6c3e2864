/*
 * Persists chat messages in the messages table, adds an image row for each message whose image URL
 * is not null, empty or "0", and reads messages back for display. A message has a local id, which
 * is used as images.object_id, and a server_message_id. insert(Message) and deleteAllBySessionId
 * treat a server_message_id of 0 specially. Methods that take a db use the caller's connection.
 * saveMessageResult, getMessageList and deleteAllBySessionId open their own through
 * databaseFactory and close it.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.BaseDBAdapter;
import com.quatetix.zhjy.android.v2.database.DB;
import com.quatetix.zhjy.android.v2.entity.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDBAdapter extends BaseDBAdapter {

	public MessageDBAdapter(Context context) {
		super(context);
	}

	/**
	 * Returns the new row id, 0 when the server message is already stored and nothing was written,
	 * or -1 when an exception is thrown.
	 */
	public long insert(SQLiteDatabase db, Message message) {
		long rowId = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("id", message.getId());
			cv.put("chat_id", message.getSessionViewId());
			cv.put("server_message_id", message.getServerMessageId());
			cv.put("type", message.getMessage_type());
			cv.put("send_identity_id", message.getSendIdentityId());
			cv.put("receiver_identity_id",
					message.getReceiveIdentityId());
			cv.put("contents", message.getContents());
			cv.put("status", message.getStatus());
			cv.put("sended_at", message.getSendedAt());
			cv.put("group_session_id", message.getGroup_session_id());
			// 已存在相同服务器消息的不重复插入
			if (message.getServerMessageId() != 0
					&& hasObject(db, "messages", "server_message_id",
							String.valueOf(message.getServerMessageId()))) {
				// Returning here also skips the image insert, so a duplicate never adds a second
				// image row.
				return rowId;
			} else {
				rowId = db.insert("messages", null, cv);
			}

			// 插入图片
			if (message.getImageUrl() != null
					&& !message.getImageUrl().equals("0")
					&& !message.getImageUrl().equals("")) {
				ContentValues image_cv = new ContentValues();
				// TYPE[1] marks a message image. object_id is the local message id, which
				// getMessageList joins on.
				image_cv.put("image_type", DB.Images.TYPE[1]);
				image_cv.put("object_id",message.getId());
				image_cv.put("url", message.getImageUrl());
				db.insert("images", null, image_cv);
			}
		} catch (Exception e) {
			rowId = -1;
		}
		return rowId;
	}

	/**
	 * Rewrites every column except id and group_session_id and leaves the image row untouched.
	 * Returns the id as text, or "-1" if an exception is thrown.
	 */
	public String update(SQLiteDatabase db, Message message) {
		String messageId = "-1";
		try {
			ContentValues cv = new ContentValues();
			cv.put("chat_id", message.getSessionViewId());
			cv.put("server_message_id", message.getServerMessageId());
			cv.put("type", message.getMessage_type());
			cv.put("send_identity_id", message.getSendIdentityId());
			cv.put("receiver_identity_id",
					message.getReceiveIdentityId());
			cv.put("contents", message.getContents());
			cv.put("status", message.getStatus());
			cv.put("sended_at", message.getSendedAt());
			db.update("messages", cv, "id = ?",
					new String[] { String.valueOf(message.getId()) });
			messageId = String.valueOf(message.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageId;
	}

	public long insert(SQLiteDatabase db, String sessionViewId,
			String serverMessageId, int type, String sender_identity,
			String receiver_identity, String content, String imageUrl,
			int status, String sendedAt, String group_session_id) {
		long id = 0;
		try {
			ContentValues cv = new ContentValues();
			// The local id is the current time in milliseconds. It is returned and reused as the
			// image's object_id so the two rows link.
			id = new Date().getTime();
			cv.put("id", id);
			cv.put("chat_id", sessionViewId);
			cv.put("server_message_id", serverMessageId);
			cv.put("type", type);
			cv.put("send_identity_id", sender_identity);
			cv.put("receiver_identity_id", receiver_identity);
			cv.put("contents", content);
			cv.put("status", status);
			cv.put("sended_at", sendedAt);
			cv.put("group_session_id", group_session_id);
			db.insert("messages", null, cv);
		
			if (imageUrl != null 
					&& !imageUrl.equals("0")
					&& !imageUrl.equals("")) {
				ContentValues image_cv = new ContentValues();
				image_cv.put("image_type", DB.Images.TYPE[1]);
				image_cv.put("object_id",id);
				image_cv.put("url",imageUrl);
				db.insert("images", null, image_cv);
			}
		} catch (Exception e) {
			id = -1;
		}
		return id;
	}
	
	/**
	 * Stores a server response in one transaction. The transaction commits only if every entry is
	 * processed; otherwise endTransaction rolls it back and the JSONException propagates. The
	 * handle is closed either way.
	 */
	public void saveMessageResult(JSONArray result) throws JSONException{
		SQLiteDatabase db = databaseFactory(true);
		String message_sql  = "insert into messages(id, chat_id, server_message_id, type, send_identity_id, receiver_identity_id, contents, status, sended_at, group_session_id) values(?,?,?,?,?,?,?,?,?,?)";
		String image_sql  = "insert into images(image_type,object_id, url) values(?,?,?)";
		db.beginTransaction();
		try {
			// Local ids run consecutively from the current time: with a clock of 1000 and three
			// new entries, they get 1001, 1002 and 1003. Skipped entries use up no id.
			long id = new Date().getTime();
			for (int i = 0; i <result.length(); i++) {
				JSONObject object = result.getJSONObject(i);
				// An entry whose id hasObject finds as a server_message_id is skipped, so
				// replaying the same response adds nothing.
				if(!hasObject(db,"messages","server_message_id",object.getString("id"))){
					String group_session_id = "";
					if(!object.getString("group_session_id").equals("0")){
						group_session_id = object.getString("group_session_id");
					}
					String imageUrl = object.getString("imageUrl");
					id++;
					// Rows stored this way always get type 0 and status Message.STATUS[0], and a
					// group_session_id of "0" is stored as an empty string.
					Object[] args={
							id,
							object.getString("sessionViewId"),
							object.getString("id"),
							0,
							object.getString("sendIdentityId"),
							object.getString("receiveIdentityId"),
							object.getString("contents"),
							Message.STATUS[0],
							object.getString("sendedAt"),
							group_session_id};
					db.execSQL(message_sql, args);
					if (imageUrl != null 
							&& !imageUrl.equals("0")
							&& !imageUrl.equals("")) {
						Object[] image_args = {
								DB.Images.TYPE[1],
								id,
								imageUrl};
						db.execSQL(image_sql, image_args);
					}		
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Looks up by server_message_id, not by local id, and sets only the local id on the result.
	 * With several matches the last wins; with none it returns null. A null db is replaced by a
	 * handle from databaseFactory(false).
	 */
	public Message getMessageById(SQLiteDatabase db,String message_id){
		if(db == null){
			db = databaseFactory(false);
		}
		db.setLockingEnabled(false);
		Cursor cursor = db.rawQuery("select m.*, i.url from messages m "
				+ " left join images i on "
				+ " m.id = i.object_id and i.image_type = ? "
				+ "where server_message_id = ? ", 
				new String[]{DB.Images.TYPE[1]+"",message_id});
		Message message = null;
		while(cursor.moveToNext()){
			message = new Message();
			message.setId(cursor.getLong(0));
		}
		cursor.close();
		return message;
	}
	
	/**
	 * row is an offset and pageSize a count: row 20 and pageSize 10 give " limit 20 , 10", which
	 * skips 20 rows and returns the next 10. order is pasted after "m.", so it must be a messages
	 * column name, optionally followed by asc or desc.
	 */
	public List<Message> getMessageList(String chat_id ,int row,int pageSize,String order){
		SQLiteDatabase db = databaseFactory(false);
		List<Message> messageList = new ArrayList<Message>();
		String limit = " limit "+row+" , "+pageSize;
		String sql = "select  m.*, i.url, "
				+ "recever_iden.name, recever_iden.id, "
				+ "ii.url, si.url "
				+ "from messages m "
				+ " left join images i on  m.id = i.object_id and i.image_type = ? "
				+ "left join identities recever_iden "
				+ "on recever_iden.id = m.receiver_identity_id "
				+ "left join identities send_iden "
				+ "on send_iden.id = m.send_identity_id "
				+ "left join images ii on recever_iden.id = ii.object_id and ii.image_type = ? "
				+ "left join images si on send_iden.id = si.object_id and si.image_type = ? "
				+ "where chat_id = ? order by m." + order+limit ;
		Utils.debug("message List Sql:"+sql+"   "+chat_id);
		Cursor cursor = db.rawQuery(sql,
				new String[]{ DB.Images.TYPE[1]+"",DB.Images.TYPE[0]+"",DB.Images.TYPE[0]+"",chat_id});
		while(cursor.moveToNext()){
			Message message = new Message();
			// Columns are read by position. Indexes 0 to 9 assume messages has exactly the ten
			// columns of insertBySql's list, in that order, so adding a column would shift every
			// index from 10 on. Index 1, chat_id, is not read.
			message.setId(cursor.getLong(0));
			message.setServerMessageId(cursor.getLong(2));
			message.setMessage_type(cursor.getInt(3));
			message.setSendIdentityId(cursor.getLong(4));
			message.setReceiveIdentityId(cursor.getLong(5));
			message.setContents(cursor.getString(6));
			message.setStatus(cursor.getInt(7));
			message.setSendedAt(cursor.getString(8));
			message.setGroup_session_id(cursor.getString(9));
			Utils.debug("-----image"+cursor.getString(6)+" || "+cursor.getString(10));
			message.setImageUrl(cursor.getString(10));
			message.setReceiverName(cursor.getString(11));
			// Overwrites the receiver id read at index 5 with the joined identity's id.
			message.setReceiveIdentityId(cursor.getLong(12));
			message.setReceiveIdentityHeadUrl(cursor.getString(13));
			message.setSendIdentityHeadUrl(cursor.getString(14));
			messageList.add(message);
		}
		cursor.close();
		db.close();
		return messageList;
	}
	
	/**
	 * Rows with server_message_id 0 count too, so a chat holding any such row yields 0. id also
	 * stays 0 if the query throws.
	 */
	public long minId(SQLiteDatabase db,long session_view_id) {
		Cursor cursor = null;
		long id = 0;
		try {
			String sql = "select min(server_message_id) from messages where chat_id =?";
			cursor = db.rawQuery(sql, new String[] { session_view_id + "" });
			while (cursor.moveToNext()) {
				id = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return id;
	}
	
	/**
	 * Mirrors minId, taking the largest server_message_id.
	 */
	public long maxId(SQLiteDatabase db,long session_view_id) {
		Cursor cursor = null;
		long id = 0;
		try {
			String sql = "select max(server_message_id) from messages where chat_id =?";
			cursor = db.rawQuery(sql, new String[] { session_view_id + "" });
			while (cursor.moveToNext()) {
				id = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return id;
	}
	
	/**
	 * The caller supplies the local id. Unlike insert(Message), this makes no duplicate check and
	 * writes no image row.
	 */
	public void insertBySql(SQLiteDatabase db, String id,String sessionViewId,
			String serverMessageId, int type,String sendIdentityId, 
			String receiverIdentityId, String contents,
			int status, String sendedAt, String groupSessionId) {
		String sql = "insert into messages(id, chat_id, server_message_id, type, send_identity_id, receiver_identity_id, contents, status, sended_at, group_session_id) values(?,?,?,?,?,?,?,?,?,?)";
		Object[] args={
				id,sessionViewId,serverMessageId,
				type,sendIdentityId,receiverIdentityId,
				contents,status,
				sendedAt,groupSessionId};
		db.execSQL(sql, args);
	}
	
	public void deleteAllBySessionId(String sessionViewId){
		SQLiteDatabase db = databaseFactory(true);
		db.beginTransaction();
		// Only rows with a nonzero server_message_id are removed; rows with 0 in this chat are
		// kept.
		db.delete("messages", "server_message_id != 0 and chat_id=?", new String[]{sessionViewId});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

}
