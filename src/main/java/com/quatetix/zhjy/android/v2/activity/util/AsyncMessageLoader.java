/*
 * Loads message lists on a shared pool of five threads, stores them, then notifies the caller
 * through a static Handler. Each call posts one request carrying the session view id and the last
 * message id. The parsed "messageList" and "session_view" are saved under Constant._WRITELOCK. The
 * callback is posted to the Handler's thread only after both saves succeed. Any failure is logged
 * and the callback is skipped.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.content.Context;
import android.os.Handler;

import com.quatetix.zhjy.android.v2.activity.Interface.MessageLoadHandler;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 异步获取message list
 * 
 */
public class AsyncMessageLoader {
	/**
	 * Shared by all calls; at most five loads run at once, and the rest queue.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Created when the class loads, so it posts to the looper of the thread that first uses this
	 * class; that thread must have a looper.
	 */
	final static Handler handler = new Handler();
	
	
	/**
	 * 获取消息列表
	 * @param session_view_id 显示视图id
	 * @param max_message_id 最大数据库id，以控制拉取条数
	 * @param callBack 回调函数，用于回调更新UI
	 * @param ctx 上下文
	 * @param current_identity_id 当前登录标识
	 */
	public static void getMessageList(final String session_view_id,final String max_message_id, final MessageLoadHandler callBack,final Context ctx,final long current_identity_id){
		
		executorService.execute(new Runnable() {
			public void run() {
				// Starts empty, so a failed request makes the JSONObject constructor throw and the
				// callback is skipped.
				String result = "";
				Map<String, String> params = new HashMap<String, String>();
				params.put("session_view_id", session_view_id);
				params.put("lastMessageId", max_message_id);
				
				try {
					// The null file argument sends only the parameters, without any upload.
					result = HttpRequestUtil.uploadFileHttp(Constant.HTTP.HOST+"message_list.action", params, null);
				} catch (IOException e) {
					result = "";
					e.printStackTrace();
				} catch (Exception e) {
					result = "";
					e.printStackTrace();
				}
				
				try {
					JSONObject object = new JSONObject(result);
					// The message and session view writes are done together under the lock shared
					// with the other database writers.
					synchronized(Constant._WRITELOCK){
						ApplicationDB.getInstance(ctx).getMessageAdapter().saveMessageResult(object.getJSONArray("messageList"));
						ApplicationDB.getInstance(ctx).getSessionViewAdapter().updateSessionView(object.getJSONObject("session_view"), current_identity_id, true);
					
						// Posted from inside the lock, but it runs later on the Handler's thread,
						// after the lock is released.
						handler.post(new Runnable() {
							public void run() {
								callBack.callBack(current_identity_id);
							}
						});
					}
				} catch (JSONException e) {
					Utils.debug("return error 1");
					e.printStackTrace();
				} catch (Exception e) {
					Utils.debug("return error 2");
					e.printStackTrace();
				}
			}
		});
	}
}
