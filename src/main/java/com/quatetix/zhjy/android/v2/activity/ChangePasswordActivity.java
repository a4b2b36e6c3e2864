/*
 * Lets the signed-in user change their password. onClick validates the three fields, then posts
 * the old and new passwords with the user's passport and id to change_pwd.action through
 * HttpListView. The response arrives in callBackFunction. On "success" it replaces the
 * application's current user with the returned one, saves its passport and password to the "zhjy"
 * preferences and closes the screen; any other result is reported as a wrong old password, and a
 * null result as a network problem.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.os.Bundle;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChangePasswordActivity extends Activity implements
		View.OnClickListener, HttpListView.HttpHandler {
	private Button back_btn;
	private Button change_password_btn;
	private EditText old_password_editText;
	private EditText new_password_editText;
	private EditText check_password_editText;
	private TextView title;
	/**
	 * Taken from the application in setUpViews; its passport and id are sent with each change
	 * request.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		setUpViews();
		setUpListeners();
	}

	private void setUpViews() {
		back_btn = (Button) findViewById(R.id.back);
		change_password_btn = (Button) findViewById(R.id.change_password_btn);
		old_password_editText = (EditText) findViewById(R.id.old_password_editText);
		new_password_editText = (EditText) findViewById(R.id.new_password_editText);
		check_password_editText = (EditText) findViewById(R.id.check_password_editText);
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.change_password_title));
		user = ((MainApplication) getApplication()).getCurrentUser();
	}

	private void setUpListeners() {
		back_btn.setOnClickListener(this);
		change_password_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Finishes and then plays the exit animation, the same order as in onBackPressed.
			finish();
			Utils.exitAnim(this);
			break;
		case R.id.change_password_btn:
			String old_password = old_password_editText.getText().toString()
					.trim();
			String new_password = new_password_editText.getText().toString()
					.trim();
			// validate shows its own toast on failure; when the network is unavailable nothing is
			// sent and no message is shown here.
			if (validate()) {
				if (NetConnnection.isNetworkAvailable(this)) {
					String url = Constant.HTTP.HOST + "change_pwd.action";
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("old_password",
							old_password));
					params.add(new BasicNameValuePair("new_password",
							new_password));
					params.add(new BasicNameValuePair("passport", String
							.valueOf(user.getPassport())));
					params.add(new BasicNameValuePair("user_id", String
							.valueOf(user.getId())));
					HttpListView httpListView = new HttpListView(this, url,
							params);
					// The "1" corresponds to case 1 in callBackFunction.
					httpListView.execute("1");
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
			// A null result is handled as a failed connection rather than as a server answer.
			if (result != null) {
				JsonUtil<User> jsonUtil = new JsonUtil<User>();
				String ret = jsonUtil.parseStringFomrJson(result, "result");
				// Any result other than "success" is taken to mean the old password was wrong.
				if (ret.equals("success")) {
					// 存入内存
					User user = jsonUtil.parseModelFromJson(result, User.class,
							"user");
					((MainApplication) getApplication()).setUser(user);

					// 存入文件系统
					SharedPreferenceUtils.putString(this, "zhjy", "passport", user.getPassport());
					// Stores the returned credentials, replacing the old ones kept in the "zhjy"
					// preferences.
					SharedPreferenceUtils.putString(this, "zhjy", "password", user.getPassword());
					Utils.showToast(this,"密码修改成功啦！");
					finish();
					Utils.exitAnim(this);
				} else {
					Utils.showToast(this,"原密码不对哦，是不是忘记了？");
				}
			}
			else {
				Utils.showToast(this,"您的网络连接好像有问题，检查下吧！");
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Checks the fields in order and stops with a toast at the first failure. The old password
	 * must be non-empty and 6 to 12 characters after trimming, and the new one must pass the same
	 * checks. The confirmation must then be non-empty and equal to the new password. For example,
	 * an old password "abc12" (5 characters) fails with the length message, and the new password
	 * is never checked.
	 */
	private boolean validate() {
		boolean flag = false;
		String old_password = old_password_editText.getText().toString()
				.trim();
		String new_password = new_password_editText.getText().toString()
				.trim();
		String check_password = check_password_editText.getText().toString()
				.trim();
		if (old_password.equals("")) {
			Utils.showToast(this,"原密码不能为空！");
		} else if (old_password.length() < 6 || old_password.length() > 12) {
			Utils.showToast(this,"密码长度为6-12位，请重新输入！");
		} else if (new_password.equals("")) {
			Utils.showToast(this,"新密码不能为空！");
		} else if (new_password.length() < 6 || new_password.length() > 12) {
			Utils.showToast(this,"密码长度为6-12位，请重新输入！");
		} else if (check_password.equals("")) {
			Utils.showToast(this,"请再次输入新密码！");
		} else if (!check_password.equals(new_password)) {
			Utils.showToast(this,"两次的密码不一样，再输一次吧！");
		} else {
			flag = true;
		}
		return flag;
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
