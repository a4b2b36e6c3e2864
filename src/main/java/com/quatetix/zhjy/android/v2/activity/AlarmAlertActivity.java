/*
 * Shows a reminder alert dialog whose message comes from the launching intent, and plays a
 * ringtone and/or vibrates while the dialog is open, repeating that alert every five minutes.
 * onCreate reads the intent extras and the application's ring list, then newDialog shows the
 * dialog and calls alermAlert. alermAlert starts a static MyCount timer whose onFinish calls
 * alermAlert again. Dismissing the dialog by button or by cancel stops the player, cancels the
 * timer, sends the REMIND_RECEEVER broadcast and finishes the activity once no tracked dialog
 * remains; onDestroy also stops and releases the player.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.activity.util.EmotionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AlarmAlertActivity extends Activity  {
	
	/**
	 * Action of the broadcast sent each time the alert dialog is confirmed or cancelled.
	 */
	public static final String REMIND_RECEEVER="com.quatetix.zhjy.android.v2.action.alarm";
	private String title;
	private String ring;
	private String voice;
	private String bee;
	private String noticeId;
	private MediaPlayer mp = new MediaPlayer();
	private List<Dialog> dialogList = new ArrayList<Dialog>();
	MainApplication application;
	private List<String> ringUris = new ArrayList<String>();
	
	/**
	 * Static, so one timer is shared by every instance of this activity; each new alert cancels
	 * and replaces it.
	 */
	public static MyCount myCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		ring = intent.getStringExtra("ring");
		voice = intent.getStringExtra("voice");
		bee = intent.getStringExtra("bee");
		noticeId = intent.getStringExtra("noticeId");
		application = (MainApplication)getApplication();
		getRingtoneList();
		newDialog();
	}
	
   /**
    * 铃声资源列表
    */
	private void getRingtoneList(){
       ringUris =  application.getRingUris();
	}
	
	/**
	 * 创建提示对话框新提示来临
	 */
	private void newDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("提醒")
				.setMessage(EmotionUtils.convertEmotionFromString(this, title))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mp != null) {
							mp.stop();
						}		
						if (myCount != null) {
							myCount.cancel();
						}
						Intent intent = new Intent();
						intent.setAction(REMIND_RECEEVER);							
						sendBroadcast(intent);	
						dialogList.remove(dialog);
						// The activity closes only after every dialog added by newDialog has been
						// removed from the list.
						if(dialogList.size() == 0){
							finish();
						}
					}
				})

				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
				        if (mp != null) {
							mp.stop();
						}
						if (myCount != null) {
							myCount.cancel();
						}
						Intent intent = new Intent();
						intent.setAction(REMIND_RECEEVER);							
						sendBroadcast(intent);	
						dialogList.remove(dialog);
						if(dialogList.size() == 0){
							finish();
						}
					}
				})
				.show();
		dialogList.add(dialog);
		
		alermAlert();
	}

	private void alermAlert(){
		// 震动提醒
		if ("1".equals(bee)) {
			Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern starts with a delay: wait 500 ms, vibrate 500 ms, wait 500 ms, vibrate
			// 500 ms; a repeat index of -1 plays it once.
			vib.vibrate(new long[] { 500, 500, 500, 500 }, -1);
		}
		try {
			if ("1".equals(ring)) {

				mp.release();
				// voice is an index into ringUris, so "2" selects the third entry; a non-numeric
				// or out-of-range value throws and is handled by the generic catch.
				String resourcePath = ringUris.get(Integer.parseInt(voice));
				Pattern p = Pattern.compile("^\\d{10}$");
				// A string of exactly ten digits is treated as a raw resource id; anything else is
				// parsed as a URI.
				if(p.matcher(resourcePath).matches()){
					 mp = MediaPlayer.create(this, Integer.parseInt(resourcePath));
				}else{
					  mp = MediaPlayer.create(this, Uri.parse(resourcePath));
				}
				mp.setLooping(false);
				mp.start();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Replaces the released player so that the later stop calls in the dismiss listeners
			// and onDestroy still have an object.
			mp = new MediaPlayer();
			e.printStackTrace();
		}
		
		if (myCount != null) {
			myCount.cancel();
			// 5 * 60 * 1000 = 300000 ms; when it expires, onFinish replays the alert and starts
			// another timer, so the alert repeats every five minutes until cancelled.
			myCount = new MyCount(5 * 60 * 1000, 1000); // 5分钟
		} else {
			myCount = new MyCount(5 * 60 * 1000, 1000); // 5分钟
		}
		myCount.start();
		
	}
	
	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		    alermAlert();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mp != null) {
			mp.stop();
			mp.release();
		}
		if (myCount != null) {
			myCount.cancel();
		}
	}
	
}
