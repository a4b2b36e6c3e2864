/*
 * Turns server JSON into SessionView and Message entities. Every field is read through JsonUtils,
 * so a missing or mistyped key gives an empty string or zero instead of an exception. The array
 * parsers pass each element to the single-object parser and keep only non-null results. A null or
 * empty array gives an empty list. Message ids are made on the device from the clock, not taken
 * from the server.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import com.quatetix.zhjy.android.v2.database.DB;
import com.quatetix.zhjy.android.v2.entity.Message;
import com.quatetix.zhjy.android.v2.entity.SessionView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类型转换工具
 */
public class JsonParseUtils {

	/**
	 * Returns null when jo is null. The caller's identityId is stamped on the entity. A negative
	 * status leaves the entity's status unset, so a caller can pass any negative value to skip it.
	 */
	public static SessionView parseSessionView(JSONObject jo, long identityId,
			int status) {
		SessionView entity = null;
		if (jo != null) {
			entity = new SessionView();
			entity.setContents(JsonUtils.getString(jo, "contents"));
			entity.setHeadUrl(JsonUtils.getString(jo, "headUrl"));
			entity.setId(JsonUtils.getLong(jo, "id"));
			entity.setIsNew(JsonUtils.getInt(jo, "isNew"));
			// The server's lastMessageId key is stored as the entity's maxMessageId.
			entity.setMaxMessageId(JsonUtils.getLong(jo, "lastMessageId"));
			entity.setPicId(JsonUtils.getLong(jo, "picId"));
			entity.setReceiverUserType(JsonUtils.getInt(jo, "receiverUserType"));
			entity.setSendType(JsonUtils.getInt(jo, "sendType"));
			entity.setTopicName(JsonUtils.getString(jo, "topicName"));
			entity.setUpdatedAt(JsonUtils.getString(jo, "updatedAt"));
			entity.setIdentityId(identityId);
			if (status >= 0) {
				entity.setStatus(status);
			}
		}
		return entity;
	}
	
	public static List<Message> parseMessageArray(JSONArray jsonArray) throws JSONException{
		List<Message> list = new ArrayList<Message>();
		// The clock is read once per batch and each message gets date+i. For example, with date
		// 1000 a three-element array gets ids 1000, 1001 and 1002, which are distinct and in array
		// order.
		long date = System.currentTimeMillis();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, which ends
				// the whole parse and yields no list.
				Message entity = parseMessage(jsonArray.getJSONObject(i),date+i);
				if (entity!=null) {
					list.add(entity);
				}
			}
		}
		return list;
	}
	
	private static Message parseMessage(JSONObject  jo,long date){
		Message entity = null;
		if (jo != null) {
			entity = new Message();
			// The local id is the timestamp-based value; the server's own id is kept separately as
			// serverMessageId.
			entity.setId(date);
			entity.setServerMessageId(JsonUtils.getLong(jo, "id"));
			entity.setContents(JsonUtils.getString(jo, "contents"));
			entity.setImageUrl(JsonUtils.getString(jo, "imageUrl"));
			entity.setSessionViewId(JsonUtils.getLong(jo, "sessionViewId"));
			entity.setReceiveIdentityHeadUrl(JsonUtils.getString(jo, "receiverHeadUrl"));
			entity.setReceiveIdentityId(JsonUtils.getLong(jo, "receiveIdentityId"));
			entity.setSendedAt(JsonUtils.getString(jo, "sendedAt"));
			entity.setSendIdentityId(JsonUtils.getLong(jo, "sendIdentityId"));
			entity.setGroup_session_id(JsonUtils.getString(jo, "group_session_id"));
			entity.setReceiverName(JsonUtils.getString(jo, "receiverName"));
			entity.setSendIdentityHeadUrl(JsonUtils.getString(jo, "sendIdentityHeadUrl"));
			
		}
		return entity;
	}
	
	public static List<SessionView> parseSessionViewArray(JSONArray jsonArray,long identityId)
			throws JSONException {
		List<SessionView> list = new ArrayList<SessionView>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				SessionView sv = parseSessionView(
						jsonArray.getJSONObject(i), identityId,
						DB.SessionViews.STATAUS[0]);
				if (sv != null) {
					list.add(sv);
				}
			}
		}
		return list;
	}
	
	
}
