package com.quatetix.zhjy.android.v2.notify.client;

public interface Constants {

	public static final int CHECK_INTERVAL = 5;

	/**
	 * 5 * 8 = 40 seconds.
	 */
	public static final int IDELTIMEOUT = CHECK_INTERVAL * 8;

	/**
	 * 5 * 3 = 15 seconds.
	 */
	public static final int HEARTBEATRATE = CHECK_INTERVAL * 3;

	/**
	 * The order matters: SocketNotifyClient.isConnected tests status >= CONNECTED, so LOGINING and
	 * LOGINED also count as connected.
	 */
	public static final int NONE = 0;

	public static final int CONNECTED = 1;

	public static final int LOGINING = 2;

	public static final int LOGINED = 3;

	/**
	 * The login line is this prefix followed by the username, for example "1-" + name.
	 */
	public static final String P_LOGIN_PREFIX = "1-";
	
	public static final String P_MESSAGE_RESP_PREFIX = "2-";

	/**
	 * The heartbeat and login replies are compared by exact string equality in MessageThread.
	 */
	public static final String P_HEARTBEATREQUEST = "0:0";

	public static final String P_HEARTBEATRESPONSE = "0:1";

	public static final String P_LOGIN_SUCCESSED = "1:1";

	public static final String P_LOGIN_FAILED = "1:0";
	
	public static final String P_MESSAGE = "2:0";

	public static final String SOCKET_HOST = "SOCKET_HOST";

	public static final String SOCKET_PORT = "SOCKET_PORT";

	public static final String SHARED_PREFERENCE_NAME = "client_preferences";

	public static final String USERNAME = "username";

	public static final String PASSPORT = "PASSPORT";

	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";

	public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";

	public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
	
	public static final String SETTINGS_SOUND_VOICE = "SETTINGS_SOUND_VOICE";

	
	public static final String CLIENT = "client";

	public static final String ACTION_SHOW_NOTIFICATION = "com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION";
	
	/**
	 * Receivers must register with exactly this literal.
	 */
	public static final String ACTION_CHANGE_SESSIONVIEW = "com.quatetix.zhjy.v2.notify.client.SHANGE_SESSIONVIEW";
	
	public static final String ACTION_SESSIONVIEW_INIT = "com.quatetix.zhjy.v2.notify.client.SESSION_VIEW_INIT";

	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";

	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";

	public static final String NOTIFICATION_URI = "NOTIFICATION_URI";

	public static final String NOTIFY_CONTENT = "您收到了新消息!";

	public static final String NOTIFY_TITLE = "智慧教育";

}
