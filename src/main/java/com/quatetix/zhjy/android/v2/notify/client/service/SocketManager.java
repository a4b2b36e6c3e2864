package com.quatetix.zhjy.android.v2.notify.client.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quatetix.zhjy.android.v2.notify.client.SocketNotifyClient;

/**
 * Socket 连接管理
 */
public class SocketManager {
	
	/**
	 * Static and set by ServiceManager and by NotificationService.onCreate; readUsername and
	 * writeUsername use it, so it must be assigned first.
	 */
	public static Context context;

	private static SocketManager socketManager;
	private SocketNotifyClient notifyClient;
	
	/**
	 * Cached for the whole process and shared by every SocketManager instance.
	 */
	private static String username = null;
	
	private TaskService taskService;
	
	private PersistentConnectionListener connectionListener;
	private NotificationPacketListener notificationPacketListener;
	
	private boolean online = false;

    /**
     * 获取管理器单实例 传入service时重新创建
     */
	public static SocketManager getInstanceSocketManager(
			NotificationService notificationService) {
		if(notificationService != null || socketManager == null) 
			socketManager = new SocketManager(notificationService);
		return socketManager;
	}
	
	/**
	 * Private Constructor
	 */
	private SocketManager(NotificationService notificationService) {
		
        this.taskService = new TaskService();
        
        if (notifyClient == null)
            this.notifyClient = new SocketNotifyClient(this);

        this.connectionListener = new PersistentConnectionListener(this);
        this.notificationPacketListener = new NotificationPacketListener(this);
	}
	
	/**
	 * 将用户名写入本地
	 */
	private void writeUsername(String username) {
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences",Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (username == null) {
			editor.remove("PASSPORT");
		} else {
			editor.putString("PASSPORT", username);
		}
		editor.commit();
	}	
	
	/**
	 * 读取本地用户名
	 */
	private String readUsername() {
		// Preferences are consulted only while the cache is null. A missing key leaves it null, so
		// the next call reads again.
		if(username == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("client_preferences",Context.MODE_PRIVATE);  
			username = sharedPrefs.getString("PASSPORT", null); 
			Log.i("sysout", "\u4ece\u6587\u4ef6\u8bfb\u53d6passport\uff1a"+username);
		}
		return username;
	}
	
    /**
     * Set the new username to login.If none user is login,you should use
     * this to login server. If the username is same to current login username
     * ,it will ignored if not will reconnect to the server using the new username.
     * @param name the new username, an empty string is treated as null
     */
    public synchronized static void setUsername(String name) {
    	
    	if("".equals(name)) {
    		name = null;
    	}
    	
    	getInstanceSocketManager(null).writeUsername(name);
        // Only login if name differs.
        if (username == null) {
            if (name != null) {
            	username = name;
            	// 重新连接
            	if(getInstanceSocketManager(null) != null) {
	            	getInstanceSocketManager(null).getNotifyClient().disconnect();
	            	getInstanceSocketManager(null).connect();
            	}
            }
        } else if (!username.equals(name)) {
        	username = name;
        	// 重新连接
        	if(getInstanceSocketManager(null) != null) {
	        	getInstanceSocketManager(null).getNotifyClient().disconnect();
	        	getInstanceSocketManager(null).connect();
        	}
        }
    }

    public PersistentConnectionListener getConnectionListener() {
    	return connectionListener;
    }
    
    public NotificationPacketListener getNotificationPacketListener() {
    	return notificationPacketListener;
    }
    
    public Context getContext()
    {
    	return context;
    }
    
    public SocketNotifyClient getNotifyClient() {
    	return this.notifyClient;
    }
    
    public boolean isOnline() {
    	return this.online;
    }
    
    public void setOnline(boolean online) {
    	this.online = online;
    }
	
	/**
	 * 连接服务器 
	 */
	public void connect() {
		Log.i("sysout", "connect()...");
		Log.i("sysout", "submitLoginTask()...");
		// Offline calls are ignored; nothing is queued.
		if(this.online) {
			taskService.submit(new LoginTask());
		}
	}
	
	/**
	 * 释放资源 
	 */
	public void shutdown() {
        taskService.shutdown();
        notifyClient.disconnect();
	}
	
	/**
	 * Self-repeating login: each run ends by disconnecting and calling connect, which queues the
	 * next run. Submission is capped by TaskService, and the current run still counts until its
	 * finally block.
	 */
	private class LoginTask implements Runnable {

		@Override
        public void run() {
            try {
                String userID = readUsername();
                if (userID != null) {
                	// The packet listener is attached only once per client.
                	if(notifyClient.getPacketListener() == null)
            			notifyClient.setPacketListener(getNotificationPacketListener());
                    notifyClient.setUsername(userID);
                    if (!notifyClient.isLogined()) {
                    	notifyClient.connect();
                        // Blocks the single executor thread until something calls notify on
                        // notifyClient; no other task runs meanwhile. The lock is held from the
                        // login on, so the login watchdog cannot notify before this wait.
                        synchronized (notifyClient) {  
                        	notifyClient.login();
                        	notifyClient.wait();  
						}
                        Log.i("sysout", "login:" + notifyClient.isLogined());
                        
                        getNotifyClient().disconnect();
                        connect();
                    }
                } else {
                	Log.i("sysout", "passport\u4e3a\u7a7a");
                	// With no passport, checks again every 20 s.
                	Thread.sleep(20000);
                	connect();
                }
            } catch (Exception e) {
            	// After any failure, waits 10 s, then drops the connection and queues a new
            	// attempt.
            	try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
            	getNotifyClient().disconnect();
            	connect();
            	Log.i("sysout", "LoginTask:" + e);
            } finally {
                // Balances the increment made in submit on every path, including failures; without
                // it the cap of 4 would fill and block all logins.
                taskService.decrement();
            }
        }
    }

}
