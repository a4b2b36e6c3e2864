/*
 * Keeps reminder notices in the local database in step with AlarmManager alarms. Each public
 * method opens a DBAdapter, changes the notice row, and only when the database reports success
 * sets, replaces or cancels the alarm. It then closes the adapter. Alarms are told apart by the
 * intent action ALARM_NAME+noticeId, because the request code is always 0. AlarmReceiver receives
 * the notice fields as extras.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quatetix.zhjy.android.v2.database.imp.DBAdapter;
import com.quatetix.zhjy.android.v2.notify.client.service.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 通知类实体<br>
 */
public class Remind {
	public static final String ALARM_NAME = "com.quatetix.zhjy.android.v2.action.alarm_";

	private Context ctx;
	private Calendar calender;
	private int apiLevel=Build.VERSION.SDK_INT;
	/**
	 * Times are stored in the database as text in this pattern. The same static formatter is used
	 * by every instance.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Remind(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * 添加一个通知
     * 
     * @param title 标题
     * @param ring 铃声
     * @param voice [0/1]是否震动
     * @param bee [0/1]是否提示(true/false)
     * @param time 提示时间
     * @param userId 用户名id
     * @return 
     */
    public String newNotice(String title,String ring,String voice,String bee,Date time,String userId) {
        DBAdapter helper = new DBAdapter(ctx);

        helper.openDatabase();
        String noticeId = helper.newNotice(title, ring, voice, bee, sdf.format(time), userId);

        // A returned id of "-1" skips the alarm, and that "-1" is passed back to the caller.
        if (!noticeId.equals("-1")) {
           newAlarm(title, ring, voice, bee, time, userId, noticeId);
        }

        helper.close();
        return noticeId;
    }

    /**
     * 修改一个通知
     * 
     * @param noticeId 通知id
     * @param title 标题
     * @param ring 铃声
     * @param voice [0/1]是否震动
     * @param bee [0/1]是否提示
     * @param time 提示时间
     * @param userId 用户id
     * @return
     */
    public int updateNotice(String noticeId,String title,String ring,String voice,String bee,Date time,String userId) {
    	DBAdapter helper = new DBAdapter(ctx);
    	
    	helper.openDatabase();
    	int flag = helper.updateNotice(noticeId, title, ring, voice, bee, sdf.format(time), userId);
    	
    	if (0 != flag) {//at least have 1 row has been changed
    		// The old alarm for this notice is cancelled before a new one is set with the edited
    		// time and extras.
    		removeAlarm(ALARM_NAME+noticeId);
    		newAlarm(title, ring, voice, bee, time, userId, noticeId);
		}
    	helper.close();
    	return flag;
    }
    
    /**
     * 删除一个通知
     * @param noticeId 通知id
     * @return
     */
    public int deleteNotice(String noticeId) {
    	DBAdapter helper = new DBAdapter(ctx);
    	
    	helper.openDatabase();
    	int del = helper.deleteNotice(noticeId);
    	
    	// Only a delete that removed exactly one row cancels the alarm.
    	if (del==1) {
    		removeAlarm(ALARM_NAME+noticeId);
		}
    	
    	helper.close();
    	return del;
    }
    
    
    
    /**
     * 设置系统闹钟
     * @param title
     * @param ring
     * @param voice
     * @param bee
     * @param time
     * @param userId
     * @param noticeId
     */
    @SuppressLint("NewApi")
	private void newAlarm(String title, String ring, String voice, String bee, Date time, String userId, String noticeId){
    	Intent intent = new Intent(ctx, AlarmReceiver.class);
    	
    	intent.putExtra("title", title);
    	intent.putExtra("ring", ring);
    	intent.putExtra("voice", voice);
    	intent.putExtra("bee", bee);
    	intent.putExtra("noticeId", noticeId);
    	// Intent matching ignores extras, so the per-notice action is what keeps each notice's
    	// PendingIntent separate.
    	intent.setAction(ALARM_NAME+noticeId);
    	
    	// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same action, so the
    	// receiver gets the new extras.
    	PendingIntent pendingIntent=PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); 
    	
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		
		// From KitKat on, plain set() may be delayed or batched, so setExact is used to keep the
		// exact time. RTC_WAKEUP fires at wall-clock time and wakes the device.
		if (apiLevel>=Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, time.getTime(), pendingIntent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, time.getTime(), pendingIntent);
		}
		
    }
    
    /**
     * 删除系统闹钟<br>
     * @param alarmActionName
     */
    public void removeAlarm(String alarmActionName){
    	Intent intent = new Intent(ctx, AlarmReceiver.class);
    	intent.setAction(alarmActionName);
    	// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so removing a notice
    	// that has no alarm does nothing.
    	PendingIntent pendingIntent=PendingIntent.getBroadcast(ctx, 0, intent,PendingIntent.FLAG_NO_CREATE);
    	
    	if (pendingIntent!=null) {
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
		}
    }
}
