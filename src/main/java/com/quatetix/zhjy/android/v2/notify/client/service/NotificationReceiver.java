/*
 * Shows a status bar notification for each SHOW_NOTIFICATION broadcast. The NOTIFICATION_MESSAGE
 * extra is parsed as a JSON object. Its message id is acknowledged to the server, and its session
 * fields fill a SessionView that Notifier displays. A missing or wrongly typed session field
 * throws JSONException, which is printed, and then no notification is shown.
 */
package com.quatetix.zhjy.android.v2.notify.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.entity.SessionView;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NotificationReceiver extends BroadcastReceiver {

  private static final Logger LOG = LoggerFactory.getLogger(NotificationReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent) {
      LOG.debug("NotificationReceiver.onReceive()...");
      String action = intent.getAction();
      LOG.debug("action=" + action);
      if ("com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION".equals(action)) {
    	  try {
    		  JSONObject msgObj = new JSONObject(intent.getStringExtra("NOTIFICATION_MESSAGE"));
    		  String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
    		  String notificationMessage = msgObj.getString("message_content");
    		  
    		  //显示通知栏消息
    		  Notifier notifier = new Notifier(context);
    		  // Prefixes the topic name: for example, topic "Math" and content "hi" give
    		  // "Math:hi". This prefixed text also becomes the session contents.
    		  notificationMessage = msgObj.getString("session_view_topic_name") + ":" + notificationMessage;
    		  
    		  // The acknowledgement is sent before the session fields are read, so it goes out
    		  // even if a later key is missing.
    		  this.socketResetStatue(msgObj);
    		  SessionView sessionView = new SessionView();
    		  sessionView.setId(msgObj.getLong("session_view_id"));
    		  sessionView.setContents(notificationMessage);
    		  sessionView.setTopicName(msgObj.getString("session_view_topic_name"));
    		  sessionView.setIdentityId(msgObj.getLong("identity_id"));
    		  sessionView.setPicId(msgObj.getLong("send_identity_id"));
    		  sessionView.setReceiverUserType(msgObj.getInt("receiver_user_type"));
    		  notifier.notify(R.drawable.notification, notificationTitle, sessionView);
    	  } catch (JSONException e) {
    		  e.printStackTrace();
    	  }
      }
  }
  
  private void socketResetStatue(JSONObject msgObj) {
      try {
    	  SocketManager socketManager = SocketManager.getInstanceSocketManager(null);
    	  long messageId = msgObj.getLong("message_id");
    	  // Acknowledges the message as "2-" plus its id, for example "2-42". Any failure here is
    	  // printed and does not stop the notification.
    	  socketManager.getNotifyClient().sendMessage("2-" + messageId);
	} catch (Exception e) {
		e.printStackTrace();
	}
  }
}
