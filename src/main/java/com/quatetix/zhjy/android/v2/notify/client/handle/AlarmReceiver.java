/*
 * Keeps the push connection alive with an AlarmManager alarm that targets this receiver. Each
 * alarm or network-change broadcast starts the ServiceManager and then re-arms the alarm, but only
 * while a passport and password are stored. The cancel action stops the service manager and
 * removes the alarm instead. onReceive and cancelAlarm both build the alarm's PendingIntent
 * through alarmIntent, so they refer to the same alarm.
 */
package com.quatetix.zhjy.android.v2.notify.client.handle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.quatetix.zhjy.android.v2.activity.util.SharedPreferenceUtils;
import com.quatetix.zhjy.android.v2.notify.client.service.ServiceManager;

/**
 * 
 * 类描述：服务重新启动接收器，包括定时启动，网络变化启动
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_ALARM_INIT = "com.quatetix.zhjy.android.v2.ALARM_INIT";
	public static final String ACTION_ALARM = "com.quatetix.zhjy.android.v2.ALARM";
	public static final String ACTION_ALARM_CANCEL = "com.quatetix.zhjy.android.v2.ALARM_CANCEL";
	public static final String ACTION_ALARM_DESTROY = "com.quatetix.zhjy.android.v2.ALARM_DESTROY";
	
	/**
	 * Request code of the alarm's PendingIntent; the same code, component and action let the
	 * cancel call match the intent that was armed.
	 */
	private static final int ALARM_SOCKET_ID = 1024;
	/**
	 * Delay in milliseconds before the first alarm after each re-arm.
	 */
	private static final int ALARM_INTERVAL = 15 * 1000; 
	
	/**
	 * Actions ALARM and CONNECTIVITY_ACTION start the service manager, and ALARM_CANCEL stops it
	 * and cancels the alarm. Every other action, ALARM_INIT included, then re-arms the alarm below.
	 */
	public void onReceive(Context context, Intent intent) {
		Log.d("AlarmReceiver", context.getPackageName());
		Log.d("AlarmReceiver", "intent:" + intent.getAction());
		if(AlarmReceiver.ACTION_ALARM.equals(intent.getAction()) || ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			ServiceManager.start(context);
		} else if(AlarmReceiver.ACTION_ALARM_CANCEL.equals(intent.getAction())) {
			cancelAlarm(context);
			return;
		}
		// Without both stored credentials the alarm is not re-armed, so the chain of alarms ends
		// after this broadcast.
		String passport = SharedPreferenceUtils.getString(context, "zhjy", "passport");
		String password = SharedPreferenceUtils.getString(context, "zhjy", "password");
		if(passport != null && password != null) {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// FLAG_CANCEL_CURRENT replaces any earlier alarm intent, so a single alarm schedule
			// remains.
			PendingIntent pi = alarmIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
			// First fires 15000 ms from now, then repeats with a 1000 ms interval; RTC_WAKEUP
			// wakes the device to deliver it.
			alarm.setRepeating(AlarmManager.RTC_WAKEUP , System.currentTimeMillis() + ALARM_INTERVAL, 1000, pi);
		}
	}
	
	/**
	 * 初始化监听类
	 * @param context
	 */
	public static void initAlarm(Context context) {
		Log.d("AlarmReceiver", "----------------init-----------------");
		Intent intent = new Intent(AlarmReceiver.ACTION_ALARM_INIT);
		context.sendBroadcast(intent);
	}
	/**
	 * 取消监听
	 */
	public static void cancelAlarm(Context context) {
		ServiceManager.stop();
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/** The broadcast of the repeating alarm: onReceive arms it, cancelAlarm cancels the same one. */
	private static PendingIntent alarmIntent(Context context, int flags) {
		Intent i = new Intent(context, AlarmReceiver.class);
		i.setAction(AlarmReceiver.ACTION_ALARM);
		return PendingIntent.getBroadcast(context, ALARM_SOCKET_ID, i, flags);
	}
	
}
