/*
 * Starts and stops the notification service through a lazily created singleton that also seeds the
 * shared client preferences. start creates the instance, launches the service and then passes the
 * stored passport to SocketManager.setUsername. The constructor writes the socket host and port
 * and hands its context to SocketManager. That order matters, because setUsername writes the name
 * through SocketManager's static context.
 */
package com.quatetix.zhjy.android.v2.notify.client.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.SharedPreferenceUtils;

/**
 * ServiceManager
 */
public final class ServiceManager {
	
	private SharedPreferences sharedPrefs;
	private static ServiceManager instance;
	private Context context;

	public static void start(Context context) {
		instance = getInstance(context);
		instance.startService();
		String passport = SharedPreferenceUtils.getString(context, "zhjy", "passport");
		SocketManager.setUsername(passport);
	}
	
	public static void stop() {
		if(instance != null) {
			instance.stopService();
		}
	}

	/**
	 * Later calls return the existing instance and ignore the context passed in.
	 */
	public static ServiceManager getInstance(Context context) {
		if(instance == null)
			instance = new ServiceManager(context);
		return instance;
	}
	
	private ServiceManager(Context context) {
		Log.i("sysout","--------start ServiceManager-----------------");
		this.context = context;
		this.sharedPrefs = context.getSharedPreferences("client_preferences",Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("SOCKET_HOST", Constant.HTTP.IPADDRESS);  
		editor.putInt("SOCKET_PORT", Constant.HTTP.NOTIFY_PORT);  
		// commit writes synchronously, so the host and port are stored before start goes on to
		// launch the service.
		editor.commit(); 
		
		SocketManager.context = context;

	}
	
	
	public void startService() {
		// 开启Service
		Log.i("sysout","--------start serviceThread-----------------");
        Thread serviceThread = new Thread(new Runnable() {
			@Override
			public  void run() {
				// Runs on a separate thread, so the log after start() may appear before the
				// service has been requested.
				Intent serviceIntent = NotificationService.getIntent().setClass(context, NotificationService.class);
				context.startService(serviceIntent);
			}
		});
        serviceThread.start();
		Log.i("sysout","--------start NotificationService-----------------");
	}
	
	public void stopService() {
		// 停止Service
		Intent serviceIntent = NotificationService.getIntent().setClass(context, NotificationService.class);
		context.stopService(serviceIntent);
	}
}
