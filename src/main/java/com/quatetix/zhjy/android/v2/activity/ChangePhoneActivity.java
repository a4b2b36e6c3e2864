/*
 * Changes the user's phone number in two requests. The send-code button validates the number and
 * posts it to change_phone.action (request 1); callBackFunction caches the code from the reply in
 * the "zhjy" preferences and the returned number in new_phone. The confirm button then checks the
 * typed code against the cached one and posts number, user id and code to set_new_phone.action
 * (request 2). On success the application logs the user out and the screen closes. Both steps need
 * an available network and show a toast for null or non-success replies.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.JsonUtil;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.SharedPreferenceUtils;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.User;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChangePhoneActivity extends Activity implements View.OnClickListener,
		HttpListView.HttpHandler {
	private Button send_code_btn;
	private Button back_btn;
	private Button change_phone_btn;
	private EditText new_phone_editText;
	private EditText verification_code_editText;
	private User user;
	/**
	 * Set only from a successful request 1 reply, so validateCode rejects confirmation until a
	 * code has been requested.
	 */
	private String new_phone;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone);
		setUpViews();
		setUpListeners();
	}

	private void setUpViews() {
		back_btn = (Button) findViewById(R.id.back);
		send_code_btn = (Button) findViewById(R.id.change_phone_send_code_btn);
		change_phone_btn = (Button) findViewById(R.id.change_phone_btn);
		new_phone_editText = (EditText) findViewById(R.id.new_phone_editText);
		verification_code_editText = (EditText) findViewById(R.id.change_phone_verification_code_editText);
		user = ((MainApplication) getApplication()).getCurrentUser();
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.change_phone_title));
	}

	private void setUpListeners() {
		back_btn.setOnClickListener(this);
		send_code_btn.setOnClickListener(this);
		change_phone_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			Utils.exitAnim(this);
			break;

		case R.id.change_phone_send_code_btn:
			// Short-circuit order: validatePhone runs first and shows its own toast, so the
			// network check is reached only for a well-formed number.
			if (validatePhone() && NetConnnection.isNetworkAvailable(this)) {
				String cellphone = new_phone_editText.getText().toString()
						.trim();
				String url = Constant.HTTP.HOST + "change_phone.action";
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("new_phone", cellphone));
				params.add(new BasicNameValuePair("user_id", String
						.valueOf(user.getId())));
				String old_code = SharedPreferenceUtils.getString(this,
						"zhjy", "change_phone_code");
				String old_code_time = SharedPreferenceUtils.getString(this,
						"zhjy",
						"change_phone_code_time");
				// A cached code is sent back only when its age in seconds is strictly between 0
				// and 1800 (30 minutes). For example, a code saved 600 s ago is included, while
				// one saved 2400 s ago, or one with a timestamp in the future, is left out.
				if (old_code_time != null && old_code != null) {
					long time = (new Date().getTime() - Long
							.parseLong(old_code_time)) / 1000;
					if (time < 30 * 60 && time > 0) {
						params.add(new BasicNameValuePair("code", old_code));
					}
				}
				HttpListView httpListView = new HttpListView(this, url, params);
				httpListView.execute("1");
			}
			break;
		case R.id.change_phone_btn:
			if (validateCode() && NetConnnection.isNetworkAvailable(this)) {
				String url = Constant.HTTP.HOST + "set_new_phone.action";
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// Uses the number returned by the server in request 1, not the current text of the
				// input field.
				params.add(new BasicNameValuePair("new_phone", new_phone));
				params.add(new BasicNameValuePair("user_id", String
						.valueOf(user.getId())));
				params.add(new BasicNameValuePair("code", verification_code_editText
						.getText().toString().trim()));
				HttpListView httpListView = new HttpListView(this, url, params);
				httpListView.execute("2");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public Object callBackFunction(String result, int requestCode) {
		switch (requestCode) {
		case 1:
			if (result != null) {
				JsonUtil<?> jsonUtil = new JsonUtil();
				String ret = jsonUtil.parseStringFomrJson(result, "result");
				if (ret.equals("success")) {
					String code = jsonUtil.parseStringFomrJson(result, "code")
							.trim();
					String old_code = SharedPreferenceUtils.getString(this,
							"zhjy",
									"change_phone_code");
					new_phone = jsonUtil.parseStringFomrJson(result,
							"new_phone");
					// The timestamp is rewritten only when the server returns a new, non-empty
					// code, so resending the same code keeps its original time and the 30-minute
					// window counts from when it was first issued.
					if (!code.equals("") && !code.equals(old_code)) {
						SharedPreferenceUtils.putString(this,
								"zhjy",
								"change_phone_code", code);
						SharedPreferenceUtils.putString(this,
								"zhjy",
								"change_phone_code_time", String.valueOf(new Date()
										.getTime()));
					}
					Utils.showToast(this,"信息已成功提交，如果几分钟之内还没收到信息，请检查您的手机号码是否正确！");
				} else {
					// Any non-"success" reply to request 1 is reported as the number already being
					// in use.
					Utils.showToast(this,"您输入的手机号码已存在！");
				}
			} else {
				Utils.showToast(this,"您的网络连接好像有问题，检查下吧！");
			}
			break;
		case 2:
			if (result != null) {
				JsonUtil<?> jsonUtil = new JsonUtil();
				String ret = jsonUtil.parseStringFomrJson(result, "result");
				if (ret.equals("success")) {
					// Logs out first after a successful change; the toast and finish come after
					// it.
					logout();
					Utils.showToast(this,"手机号码修改成功！");
					finish();
					Utils.exitAnim(this);
				} else {
					Utils.showToast(this,"您输入的手机号码已存在！");
				}
			} else {
				Utils.showToast(this,"您的网络连接好像有问题，检查下吧！");
			}
			break;
		default:
			break;
		}
		return null;
	}

	private void logout() {
		((MainApplication) getApplication()).logout(this);
	}

	private boolean validatePhone() {
		boolean flag = false;
		String cellphone = new_phone_editText.getText().toString().trim();
		if (cellphone.equals("")) {
			Utils.showToast(this,"新手机号码不能为空！");
		} else if (!Utils.isMobileNO(cellphone)) {
			Utils.showToast(this,"这个号码有误，检查一下好么？");
		} else
			flag = true;
		return flag;
	}
	
	private boolean validateCode(){
		boolean flag = false;
		String code = verification_code_editText.getText().toString().trim();
		// The typed code is compared locally with the one cached from request 1 before anything is
		// sent.
		String verification_code = SharedPreferenceUtils.getString(
                this, "zhjy", "change_phone_code");
		if(new_phone==null ||new_phone.equals("")){
			Utils.showToast(this,"请输入新手机号，发送验证码！");
		}else if (code.equals("")) {
			Utils.showToast(this,"验证码不能为空！");
		}else if(!code.equals(verification_code)){
			Utils.showToast(this,"验证码不正确，请检查下吧！");
		}else
			flag = true;
		return flag;
	}
	
	/**
	 * Counts down on the send-code button. Each tick shows the whole seconds left, so 59500 ms
	 * remaining shows 59, and when it finishes the button is re-enabled with its send-code label.
	 */
	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			send_code_btn.setEnabled(true);
			send_code_btn.setText(R.string.send_code);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			send_code_btn.setText(millisUntilFinished / 1000 + "秒后可以重新发送验证码！");
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
