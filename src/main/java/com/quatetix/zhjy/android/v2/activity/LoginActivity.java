/*
 * Login screen that checks the passport and password fields, then posts them to login.action
 * through HttpListView together with the device ID. On a "success" result the response is passed
 * to LoginInfoSet and the screen finishes. It also opens password recovery and a prefilled dialer,
 * and it exits the app when back is pressed twice within two seconds.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.JsonUtil;
import com.quatetix.zhjy.android.v2.activity.util.LoginInfoSet;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.SysUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.Identity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends Activity implements View.OnClickListener, HttpListView.HttpHandler {
	private EditText passport_editText;
	private EditText password_editText;
	private Button login_btn;
	private Button forget_password_btn;
	private Button customer_service_phone_btn;
	private Intent intent;
	private Dialog dialog;

	/**
	 * Device ID from TelephonyManager, sent with each login request as device_id.
	 */
	private String imei;

	/**
	 * Static, so the back-press state is shared by every instance; ExitTimerTask clears it 2000 ms
	 * after the first press.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	Timer tExit = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();
		setUpView();
		setUpListener();
	}

	private void setUpView() {
		passport_editText = (EditText) findViewById(R.id.passport_editText);
		password_editText = (EditText) findViewById(R.id.password_editText);
		login_btn = (Button) findViewById(R.id.login_btn);
		forget_password_btn = (Button) findViewById(R.id.forget_password_btn);
		customer_service_phone_btn = (Button) findViewById(R.id.customer_service_phone_btn);
	}

	private void setUpListener() {
		login_btn.setOnClickListener(this);
		forget_password_btn.setOnClickListener(this);
		customer_service_phone_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		HttpListView httpListView;
		String url;
		String passport;
		String password;
		List<NameValuePair> params;
		switch (v.getId()) {
		case R.id.login_btn:
			// validate runs first so its toasts appear; the network check only runs once the
			// fields pass.
			if (validate() && NetConnnection.isNetworkAvailable(this)) {
				dialog();
				passport = passport_editText.getText().toString().trim();
				password = password_editText.getText().toString().trim();
				url = Constant.HTTP.HOST + "login.action";
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("device_id", imei));
				params.add(new BasicNameValuePair("passport", passport));
				params.add(new BasicNameValuePair("password", password));
				httpListView = new HttpListView(this, url, params);
				// Stays disabled until callBackFunction enables it again, which prevents duplicate
				// login requests.
				login_btn.setEnabled(false);
				httpListView.execute("1");
			}
			break;
		case R.id.forget_password_btn:
			intent = new Intent(this, FindPasswordActivity.class);
			// CLEAR_TOP reuses an existing FindPasswordActivity in the task instead of stacking a
			// new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Utils.enterAnim(LoginActivity.this);
			break;
		case R.id.customer_service_phone_btn:
			String number = "0000-00000000";
			// DIAL only opens the dialer with the number filled in; the user still has to place
			// the call.
			intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + number));
			startActivity(intent);
			Utils.enterAnim(LoginActivity.this);
			break;
		default:
			break;
		}
	}

	/**
	 * requestCode is ignored. Any result other than "success", including unparsable JSON, is
	 * reported as wrong credentials. The button and dialog are reset in every branch, even after
	 * finish.
	 */
	@Override
	public Object callBackFunction(String result, int requestCode) {
		if (result != null) {
			JsonUtil<Identity> jsonUtil = new JsonUtil<Identity>();
			String res = jsonUtil.parseStringFomrJson(result, "result");
			if ("success".equals(res)) {
				LoginInfoSet.loginInfoSet(result, this, jsonUtil);
				finish();
			} else {
				Utils.showToast(LoginActivity.this, "用户名或密码错误，请重新登录！");
			}
		} else {
			Utils.showToast(LoginActivity.this, "您的网络连接好像有问题，检查下吧！");
		}
		login_btn.setEnabled(true);
		if (dialog != null) {
			dialog.dismiss();
		}
		return null;
	}

	/**
	 * 验证用户名和密码
	 */
	private boolean validate() {
		// Both fields are trimmed, so input made only of spaces counts as empty. The first failing
		// rule shows a toast: a 12-character passport such as "123456789012" fails the
		// 11-character limit.
		String passport = passport_editText.getText().toString().trim();
		String password = password_editText.getText().toString().trim();
		if (passport.equals("")) {
			Utils.showToast(LoginActivity.this, "请输入用户名");
		} else if (passport.length() > 11) {
			Utils.showToast(LoginActivity.this, "用户名不能超过11位");
		} else if (password.equals("")) {
			Utils.showToast(LoginActivity.this, "请输入密码");
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The first back press sets isExit and starts a 2000 ms window; a second press inside it
	 * finishes this screen and calls SysUtil.exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				Utils.showToast(LoginActivity.this, "再按一次退出程序");
				// Any earlier reset task is cancelled before a new one is scheduled on tExit.
				if (task != null) {
					task.cancel();
				}
				task = new ExitTimerTask();
				tExit.schedule(task, 2000);
			} else {
				finish();
				SysUtil mSysUtil = new SysUtil(LoginActivity.this);
				mSysUtil.exit();
			}
		}
		return false;
	}

	ExitTimerTask task;

	/**
	 * Runs on the Timer's background thread; clearing isExit makes the next back press start a new
	 * window.
	 */
	class ExitTimerTask extends TimerTask {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	}

	/**
	 * Progress dialog with no cancel button; only callBackFunction dismisses it.
	 */
	private void dialog() {
		dialog = new Dialog(LoginActivity.this, R.style.dialog);
		dialog.setContentView(R.layout.checking_new_version_layout);
		TextView checking = (TextView) dialog.findViewById(R.id.checking_new_version_textView);
		checking.setText("登录中…");
		dialog.show();
	}
}
