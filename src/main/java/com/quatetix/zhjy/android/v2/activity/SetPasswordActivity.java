/*
 * Sets a new password for the phone number passed in the intent extra "cellphone", after a
 * verification code has been stored in shared preferences. A tap on the submit button runs
 * validate(), then checks the network, then posts the number, the new password, the device ID and
 * the typed code to reset_pwd.action through HttpListView. HttpListView is given "1", and
 * callBackFunction handles request code 1 by handing a "success" response to LoginInfoSet or
 * showing an error toast.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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
import com.quatetix.zhjy.android.v2.activity.util.SharedPreferenceUtils;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.Identity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 设置密码
 */
public class SetPasswordActivity extends Activity implements View.OnClickListener ,HttpListView.HttpHandler {
    /*========================变量========================*/
	private String cellphone;
	/**
	 * Device ID from TelephonyManager, sent as device_id with the reset request.
	 */
	private String imei;
	/*========================控件========================*/
	private Button back_btn;
	private Button set_password_btn;
	private TextView title;
	private EditText code_editText;
	private EditText new_password_editText;
	private EditText check_password_editText;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// getDeviceId can return null when the device has no ID available, in which case device_id
		// is sent as null.
		imei = tm.getDeviceId();
		// Null if the starting intent has no "cellphone" extra; the value is sent unchanged as the
		// passport parameter.
		cellphone = getIntent().getStringExtra("cellphone");
        setUpView();
        setUpListener();
    }
    
	/**
	 * 加载控件
	 */
	private void setUpView() {
		back_btn = (Button) findViewById(R.id.back);
		set_password_btn = (Button) findViewById(R.id.set_password_btn);
		title = (TextView) findViewById(R.id.title);
		code_editText = (EditText) findViewById(R.id.code_editText);
		new_password_editText = (EditText) findViewById(R.id.new_password_editText);
		check_password_editText = (EditText) findViewById(R.id.check_password_editText);
		
		title.setText(this.getResources().getString(R.string.set_password_title));
	
	}

	/**
	 * 监听器
	 */
	private void setUpListener() {
		back_btn.setOnClickListener(this);
		set_password_btn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			Utils.exitAnim(SetPasswordActivity.this);
			break;

		case R.id.set_password_btn:
			// Validation runs before the network check, and if either fails no request is built.
			if (validate()) {
				if (NetConnnection.isNetworkAvailable(SetPasswordActivity.this)) {
					// The password is trimmed here exactly as in validate(), so the value sent is
					// the one whose length and match were checked.
					String new_pwd = new_password_editText.getText().toString().trim();
					String url = Constant.HTTP.HOST + "reset_pwd.action";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("passport", cellphone));
					params.add(new BasicNameValuePair("new_pwd", new_pwd));
					params.add(new BasicNameValuePair("device_id", imei));
					params.add(new BasicNameValuePair("code", code_editText.getText().toString().trim()));
					HttpListView httpListView = new HttpListView(SetPasswordActivity.this, url, params);
					httpListView.execute("1");
				}
			}
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object callBackFunction(String result, int requestCode) {
		switch (requestCode) {
		//设置密码
		case 1:
			// A null result is treated as a network failure rather than a server answer.
			if (result != null) {
				JsonUtil<Identity> jsonUtil = new JsonUtil<Identity>();
				// Any "result" value other than "success" is reported to the user as a missing
				// account.
				if (jsonUtil.parseStringFomrJson(result, "result").equals("success")) {
					LoginInfoSet.loginInfoSet(result, SetPasswordActivity.this, jsonUtil);
				} else {
					Utils.showToast(SetPasswordActivity.this, "您的账号不存在！");
				}
			}else {
				Utils.showToast(SetPasswordActivity.this, "您的网络连接好像有问题，检查下吧！");
			}	
			break;
	
		}
		return null;
	}
	
	
	/**
	 * 验证
	 */
	private boolean validate(){
		// Checks run in order and only the first failing one shows its toast; flag becomes true
		// only when every check passes.
		boolean flag = false;
		
		String code = code_editText.getText().toString().trim();
		String new_password = new_password_editText.getText().toString().trim();
		String check_password = check_password_editText.getText().toString().trim();
	
		// The expected code is read from the "zhjy" preferences under "find_password_code" and
		// compared last, so empty fields and length errors are reported before a wrong code.
		String verification_code = SharedPreferenceUtils.getString(this, "zhjy", "find_password_code");
		if(code.equals("")){
			Utils.showToast(this, "验证码不能为空！");
		}else if(new_password.equals("")){
			Utils.showToast(this, "密码不能为空！");
		}else if(new_password.length() < 6 || new_password.length() > 12){
			Utils.showToast(this, "密码长度为6-12位，请重新输入！");
		}else if(check_password.equals("")){
			Utils.showToast(this, "请再次输入密码！");
		} else if(!check_password.equals(new_password)){
			Utils.showToast(this, "两次密码不一样哦！");
		}else if(!code.equals(verification_code)){
			Utils.showToast(this, "验证码不正确，请检查下吧！");
		}else {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Plays the exit animation after the default back handling closes the screen.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(SetPasswordActivity.this);
	}

	
}
