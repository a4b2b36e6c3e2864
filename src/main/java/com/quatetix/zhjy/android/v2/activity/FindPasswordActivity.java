/*
 * Requests a password-reset verification code for a phone number and, once the server confirms,
 * opens SetPasswordActivity with that number. A tap on the submit button validates the number and
 * builds the find_pwd request. If the "zhjy" shared preferences hold a code received within the
 * last 30 minutes, that code is sent along as "code". callBackFunction reads the reply and stores
 * a newly issued code with the time it was received. That stored code and time link one request to
 * the next. The button stays disabled from sending until the reply arrives.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.JsonUtil;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.SharedPreferenceUtils;
import com.quatetix.zhjy.android.v2.activity.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 登录-找回密码
 * 
 *
 */
public class FindPasswordActivity extends Activity implements View.OnClickListener,
		HttpListView.HttpHandler {
	/** 返回 **/
	private Button back_btn;
	/** 找回密码 **/
	private Button find_password_btn;
	/** 标题 **/
	private TextView title;
	/** 手机号 **/
	private EditText phone_editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		setUpView();
		setUpListener();
	}

	private void setUpView() {
		back_btn = (Button) findViewById(R.id.back);
		find_password_btn = (Button) findViewById(R.id.find_password_btn);
		title = (TextView) this.findViewById(R.id.title);
		phone_editText = (EditText) findViewById(R.id.phone_editText);
		title.setText(getResources().getString(R.string.find_password_title));
	}

	private void setUpListener() {
		back_btn.setOnClickListener(this);
		find_password_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			Utils.exitAnim(this);
			break;
		case R.id.find_password_btn:
			if (validate()) {
				if (NetConnnection
						.isNetworkAvailable(FindPasswordActivity.this)) {
					String cellphone = phone_editText.getText().toString()
							.trim();
					String url = Constant.HTTP.HOST + "find_pwd.action";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					BasicNameValuePair pair = new BasicNameValuePair(
							"cellphone", cellphone);
					params.add(pair);
					// 判断上次获取到的验证码是否在半个小时之内
					String old_code = SharedPreferenceUtils.getString(this,
							"zhjy", "find_password_code");
					String old_code_time = SharedPreferenceUtils.getString(
							this, "zhjy",
							"find_password_code_time");
					if (old_code_time != null && old_code != null) {
						Date current_date = new Date();
						long current_time = current_date.getTime();
						long find_password_code_time = Long
								.parseLong(old_code_time);
						// Elapsed whole seconds since the code was saved, e.g. a time stored
						// 600000 ms ago gives 600.
						long time = (current_time - find_password_code_time)
								/ (1000);
						// The old code is reused only if 0 < elapsed < 1800 seconds: 600 s sends
						// it, 2400 s does not, and a stored time equal to or later than now (0 or
						// negative) does not either.
						if (0 < time && time < 30 * 60) {// 30分钟的时间内
							BasicNameValuePair codePair = new BasicNameValuePair(
									"code", old_code); 
							params.add(codePair);
						}
					}

					HttpListView httpListView = new HttpListView(
							FindPasswordActivity.this, url, params);
					httpListView.execute("1");
					// Disabled after the request starts; callBackFunction re-enables it for every
					// outcome of request code 1.
					find_password_btn.setEnabled(false);
				}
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
			// A null result means no reply was received and is reported as a network problem.
			if (result != null) {
				JsonUtil<Object> jsonUtil = new JsonUtil<Object>();
				String is_registed = jsonUtil.parseStringFomrJson(result,
						"result");
				// Any trimmed result other than "success" is reported as an unregistered number.
				if (is_registed.trim().equals("success")) {
					String cellphone = phone_editText.getText().toString()
							.trim();
					String code = jsonUtil.parseStringFomrJson(result, "code")
							.trim();
					String old_code = SharedPreferenceUtils.getString(this,
							"zhjy", "find_password_code");
					// The code and its time are rewritten only for a non-empty code that differs
					// from the stored one. When the server returns the code already stored, the
					// saved time is kept, so the 30-minute window in onClick still counts from the
					// first receipt.
					if (!code.equals("") && !code.equals(old_code)) {// 验证码不为空，不等于原先的验证码
						SharedPreferenceUtils
								.putString(this,
										"zhjy",
										"find_password_code", code);
						SharedPreferenceUtils.putString(this,
								"zhjy",
								"find_password_code_time", String
										.valueOf(new Date().getTime()));
					}
					Utils.showToast(FindPasswordActivity.this,
							"验证码已发送！");
					// The number is read again from the edit text and passed as the "cellphone"
					// extra; this activity is not finished and stays underneath.
					Intent intent = new Intent(FindPasswordActivity.this,
							SetPasswordActivity.class);
					intent.putExtra("cellphone", cellphone);
					startActivity(intent);
					Utils.enterAnim(this);
				} else {
					Utils.showToast(FindPasswordActivity.this, "您输入的手机号码尚未注册！");
				}

			} else {
				Utils.showToast(FindPasswordActivity.this, "您的网络连接好像有问题，检查下吧！");
			}
			// Runs after every case-1 outcome, success included, because the activity stays open
			// and the user can return to it.
			find_password_btn.setEnabled(true);
			break;
		default:
			break;
		}
		return null;
	}

	/*** 输入验证 **/
	private boolean validate() {
		// Requires a non-empty trimmed number that Utils.isMobileNO accepts; the first check that
		// fails picks which toast is shown.
		boolean valid = false;
		String passport = phone_editText.getText().toString().trim();
		if (passport.equals("")) {
			Utils.showToast(FindPasswordActivity.this, "手机号不能为空！");
		} else if (!Utils.isMobileNO(passport)) {
			Utils.showToast(FindPasswordActivity.this, "这个号码有误，检查一下好么？");
		} else {
			valid = true;
		}
		return valid;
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
