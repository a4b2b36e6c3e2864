/*
 * Holds the process-wide session: the signed-in user, the list of identities and the selected
 * identity, plus a notification ringtone catalogue built at startup. Screens read the session
 * through the getters. getIdentityList and getCurrentIdentity end the whole process when their
 * field is null instead of handing null back. logout clears each part of this state and hands
 * control to the login screen.
 */
package com.quatetix.zhjy.android.v2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.RingtoneManager;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.LoginActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.CrashHandler;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.SessionView;
import com.quatetix.zhjy.android.v2.entity.User;
import com.quatetix.zhjy.android.v2.notify.client.service.Notifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application {
	private User user;
	private List<Identity> identityList;
	private Identity currentIdentity;
	public List<Long> reloadSchoolIdentity = new ArrayList<Long>();
	/**
	 * Parallel lists: the title at index i names the sound whose URI string is at index i. Both
	 * are static and refilled by getRingtoneList.
	 */
	public static List<String> ringTitles = new ArrayList<String>();
	public static List<String> ringUris = new ArrayList<String>();
	public User getCurrentUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public List<Identity> getIdentityList() {
		Utils.info("identityList: " + this.identityList);
		// A missing list ends the process rather than returning null to the caller.
		if(identityList == null){
			exitApplication();
		}
		return this.identityList;
	}
	public List<String> getRingTitles() {
		return ringTitles;
	}
	public List<String> getRingUris() {
		return ringUris;
	}	
	
	/**
	 * 结束应用进程
	 */
	private void exitApplication() {
		// Asks the activity manager to stop the package and its background processes, then kills
		// the current process, so the caller does not continue.
		String packName = this.getPackageName();
		ActivityManager activityMgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityMgr.restartPackage(packName);
		activityMgr.killBackgroundProcesses(packName);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * Keeps the selection stable across reloads. With no current identity, the first entry becomes
	 * current. Otherwise the current identity is replaced by the entry in the new list with the
	 * same id, so callers get the new object. The loop reads identityList, so passing null needs
	 * currentIdentity to be null already.
	 */
	public void setIdentityList(List<Identity> identityList) {
		this.identityList = identityList;		
		if(currentIdentity == null){
			if(this.identityList != null && this.identityList.size() > 0){
				currentIdentity = this.identityList.get(0);
			}
		}else{
			for(Identity i : identityList){
				if(i.getId() == currentIdentity.getId())
					setCurrentIdentity(i);
			}
		}
	}

	public Identity getCurrentIdentity() {
		if(this.currentIdentity == null){
			exitApplication();
		}
		return this.currentIdentity;
	}
	
	/**
	 * True when either half of the session is missing, so callers can check before using the
	 * getters that end the process.
	 */
	public boolean isNull(){
		return this.currentIdentity == null || this.identityList == null;
	}
	public void setCurrentIdentity(Identity currentIdentity) {
		this.currentIdentity = currentIdentity;
	}
	
	/**
	 * Linear scan by id that returns null when nothing matches; identityList must already be set.
	 */
	public Identity findById(long identityId) {
		for(Identity d : identityList){
			if(identityId == d.getId()){
				return d;
			}
		}
		return null;
	}
	
	@Override
	public void onCreate() {
		// Creates the app's folder on external storage before anything writes into it.
		String path = android.os.Environment.getExternalStorageDirectory() + File.separator + "zhjy" + File.separator;
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		File nomedia = new File(path+".nomedia"); 		//禁止该文件夹下图片在图库里面显示
		nomedia.mkdirs();
		getRingtoneList(RingtoneManager.TYPE_NOTIFICATION);
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		super.onCreate();
	}

	/**
	 * Removes the saved login data from the "zhjy" preferences, stops the message service and
	 * clears notifications. It then empties the session and starts the login screen, finishing ctx
	 * so Back does not return to it.
	 */
	public void logout(Activity ctx) {
		SharedPreferences sp = this.getSharedPreferences("zhjy",Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.remove("passport");
		editor.remove("password");
		editor.remove("userid");
		editor.commit();
		SessionViewActivity.stopService(this);
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		Intent intent = new Intent(  "com.quatetix.zhjy.v2.notify.client.SESSION_VIEW_INIT");  
		this.sendBroadcast(intent);
		// The identity is cleared before the list, so setIdentityList(null) takes the null-current
		// branch and never iterates the null list.
		setCurrentIdentity(null);
		setIdentityList(null);
		setUser(null);
		ImageViewUtil.clearImageCache();
		Intent i = new Intent(ctx,LoginActivity.class);
		ctx.startActivity(i);
		ctx.finish();
		Notifier.removeNotification(this.getApplicationContext(), "-1");
		ApplicationDB.getInstance(this.getBaseContext()).close();
		Utils.enterAnim(ctx);
	}
	
	/**
	 * Builds the picker catalogue: five bundled raw sounds first, stored as resource ids in string
	 * form, then every sound the RingtoneManager lists for the given type.
	 */
	private void getRingtoneList(int type) {
		ringTitles.clear();
		ringUris.clear();
		ringTitles.add("铃声1");ringTitles.add("铃声2");ringTitles.add("铃声3");ringTitles.add("铃声4");ringTitles.add("铃声5");
		ringUris.add(String.valueOf(R.raw.a));ringUris.add(String.valueOf(R.raw.b));ringUris.add(String.valueOf(R.raw.c));
		ringUris.add(String.valueOf(R.raw.d));ringUris.add(String.valueOf(R.raw.e));
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(type);
		Cursor cursor = manager.getCursor();
		if(cursor.moveToFirst()){
			do {
				String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				ringTitles.add(title);
				// Each URI is the row's base URI column joined with a separator and the row id, so
				// it points at that single sound.
				String url = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + File.separator + cursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
				ringUris.add(url);
			} while (cursor.moveToNext());
		}
	}	
	
	/**
	 * Session view handed in for a notification, kept until read back through getNotifyData.
	 */
	private SessionView sessionView;
	public void setNotifyData(SessionView sv){
		this.sessionView = sv;
	}
	public SessionView getNotifyData(){
		return this.sessionView;
	}
}
