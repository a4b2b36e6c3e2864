/*
 * Splash screen that decides where the app starts. If a passport and password are saved in the
 * "zhjy" preferences, it posts them with the device ID to login.action; otherwise a background
 * thread waits two seconds and messages the handler, which opens LoginActivity. In
 * callBackFunction, request code 1 hands a "success" response to LoginInfoSet, sends any other
 * answer to LoginActivity, and on a null result shows a network toast and exits through SysUtil.
 * In all three outcomes this activity finishes.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.JsonUtil;
import com.quatetix.zhjy.android.v2.activity.util.LoginInfoSet;
import com.quatetix.zhjy.android.v2.activity.util.SharedPreferenceUtils;
import com.quatetix.zhjy.android.v2.activity.util.SysUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.Identity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WelcomeActivity extends Activity implements HttpListView.HttpHandler {

	/**
	 * Message code the timer thread sends and the handler checks.
	 */
	private final int TIME_UP = 1;// 计时结束标记
	private Intent intent;
	/**
	 * Device ID from TelephonyManager, sent as device_id with the login request.
	 */
	private String imei;
	private String passport;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		passport = SharedPreferenceUtils.getString(this, "zhjy", "passport");//账号
		password = SharedPreferenceUtils.getString(this, "zhjy", "password");//密码
		// Only null is checked, so stored empty strings still trigger an automatic login attempt.
		if (passport != null && password != null) {
			login();
		} else {
			start();// 开始计时
		}
	}

	/*
	 * 计时器
	 */
	private void start() {
		// Sleeps off the UI thread and hands control back through the handler; if interrupted it
		// sends the message early.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000); // 休眠
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 从Welcome页面跳转到LoginActivity页面
				Message msg = new Message();
				msg.what = TIME_UP;
				handler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * Created during activity construction, so it is bound to the main thread's looper and starts
	 * LoginActivity on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == TIME_UP) {
				intent = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				Utils.enterAnim(WelcomeActivity.this);
			}
		}
	};
	
	private void login(){
		String url = Constant.HTTP.HOST+"login.action";
		List<NameValuePair> params =new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("passport", passport));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("device_id", imei));
		HttpListView httpListView = new HttpListView(this, url,params);
		httpListView.execute("1");
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object callBackFunction(String result, int requestCode) {
		switch (requestCode) {
		case 1:
			if (result!=null) {
				JsonUtil<Identity> jsonUtil = new JsonUtil<Identity>();
				String res = jsonUtil.parseStringFomrJson(result, "result");
				// Comparing from the constant side keeps a missing "result" field from throwing;
				// it just counts as a failure.
				if ("success".equals(res)) {
					LoginInfoSet.loginInfoSet(result, WelcomeActivity.this, jsonUtil);
				}else{
					intent = new Intent(WelcomeActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
					Utils.enterAnim(WelcomeActivity.this);
				}
			}else {
				Utils.showToast(WelcomeActivity.this, "您的网络连接好像有问题，检查下吧！");
				SysUtil mSysUtil = new SysUtil(WelcomeActivity.this);//退出程序
				mSysUtil.exit();
			} 
			// Runs after every branch above, so the splash screen never stays on the back stack.
			finish();
			break;

		}

		return null;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back on the splash screen exits the whole application rather than only closing this
		// activity.
		SysUtil mSysUtil = new SysUtil(WelcomeActivity.this);//退出程序
		mSysUtil.exit();
	}
	

}
