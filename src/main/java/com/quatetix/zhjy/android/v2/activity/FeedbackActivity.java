/*
 * Lets the logged-in user send free-text feedback to the server and handles the reply. onCreate
 * binds the views and listeners. A tap on the submit button runs validate, checks the network,
 * disables the button and posts contact, contents and user_id through an HttpListView whose
 * handler is this activity. callBackFunction then either closes the screen on a "success" result,
 * or re-enables the button and shows an error toast. Taps on the two background layouts only hide
 * the soft keyboard.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.JsonUtil;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 账户-意见反馈
 *
 */
public class FeedbackActivity extends Activity implements View.OnClickListener,
		HttpListView.HttpHandler {
	/** 返回 **/
	private Button back_btn;
	/** 回馈意见 **/
	private Button feedback_btn;
	private EditText feedback_editText;
	/** 标题 **/
	private TextView title;
	private LinearLayout feedback_screen;
	private LinearLayout feedback_scroll_screen;
	/**当前已登录的用户**/
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setUpViews();
		setUpListeners();
	}

	private void setUpViews() {
		back_btn = (Button) findViewById(R.id.back);
		feedback_btn = (Button) findViewById(R.id.feedback_btn);
		feedback_editText = (EditText) findViewById(R.id.feedback_editText);
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.feedback_title));

		feedback_screen = (LinearLayout) findViewById(R.id.feedback_screen);
		feedback_scroll_screen = (LinearLayout) findViewById(R.id.feedback_scroll_screen);
		user = ((MainApplication) getApplication()).getCurrentUser();
	}

	private void setUpListeners() {
		back_btn.setOnClickListener(this);
		feedback_btn.setOnClickListener(this);
		feedback_screen.setOnClickListener(this);
		feedback_scroll_screen.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; these four ids are exactly the views registered in
		// setUpListeners.
		switch (v.getId()) {
		case R.id.back:
			finish();
			// Utils.exitAnim follows finish here, in onBackPressed and on a successful reply, so
			// every way out of the screen calls it.
			Utils.exitAnim(this);
			break;
		case R.id.feedback_screen:
			// Taps on either background layout close the soft keyboard raised by the edit text;
			// both cases share the same handling.
			hideSoftInput(v);
			break;
		case R.id.feedback_scroll_screen:
            hideSoftInput(v);
			break;
		case R.id.feedback_btn:
			if (validate()) {
				// If the network check fails, the tap ends here without a request or a message
				// from this method.
				if (NetConnnection
						.isNetworkAvailable(FeedbackActivity.this)) {
					// Disabled before sending so repeated taps cannot start duplicate submissions;
					// callBackFunction re-enables it on both failure paths, while success finishes
					// the activity.
					feedback_btn.setEnabled(false);
					String contact = user.getCellphone();
					// Trimmed exactly as in validate, so the 500-character check applies to the
					// same text that is sent.
					String contents = feedback_editText.getText().toString()
							.trim();
					String url = Constant.HTTP.HOST + "feedback.action";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("contact", contact));
					params.add(new BasicNameValuePair("contents", contents));
					params.add(new BasicNameValuePair("user_id", String
							.valueOf(user.getId())));
					HttpListView httpListView = new HttpListView(
							FeedbackActivity.this, url, params);
					// Executed with "1", the same value as the only request code callBackFunction
					// acts on.
					httpListView.execute("1");
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 隐藏软键盘
	 * @param v
	 */
	private void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public Object callBackFunction(String result, int requestCode) {
		switch (requestCode) {
		case 1:
			// A null result is reported as a network problem; otherwise the "result" field of the
			// JSON reply decides the outcome.
			if (result != null) {
				JsonUtil<Object> jsonUtil = new JsonUtil<Object>();
				String content = jsonUtil.parseStringFomrJson(
						result, "result");
				// Only the exact string "success" counts; any other value is reported as a failed
				// submission and the button is enabled again.
				if (content.equals("success")) {
					Utils.showToast(FeedbackActivity.this, "感谢您的反馈！");
					finish();
					Utils.exitAnim(this);
				} else {
					feedback_btn.setEnabled(true);
					Utils.showToast(FeedbackActivity.this, "意见反馈提交失败！");
				}
			} else {
				feedback_btn.setEnabled(true);
				Utils.showToast(FeedbackActivity.this, "您的网络连接好像有问题，检查下吧！");
			}
			break;
		default:
			break;
		}
		return null;
	}

	/***
	 * 验证输入的意见的长度
	 */
	private boolean validate() {
		// True only for non-empty trimmed text of at most 500 characters, e.g. 500 passes and 501
		// shows the length toast; whitespace-only input trims to empty and shows the prompt.
		boolean valid = false;
		String contents = feedback_editText.getText().toString().trim();
		if (contents.equals("")) {
			Utils.showToast(FeedbackActivity.this, "亲，输入你的宝贵意见…");
		} else if (contents.length() > 500) {
			Utils.showToast(FeedbackActivity.this, "意见长度不能超过500位！");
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
