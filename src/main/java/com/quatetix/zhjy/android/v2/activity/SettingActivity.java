/*
 * Settings screen laid out in a two-screen ScrollLayout, with a navigation menu on one screen and
 * the settings buttons on the other. The menu button and the settings nav entry both call open(),
 * which flips between screen 0 and screen 1 using the page counter. Settings buttons start
 * sub-activities; the avatar entry uses startActivityForResult so onActivityResult can reload the
 * avatar from MainApplication's current identity. The other nav entries start their section and
 * finish this activity, and onResume restores the nav highlights. The version check shows a
 * progress dialog, asks Umeng for an update, and reports the outcome through one shared Toast.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.widget.ScrollLayout;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * 设置界面
 */
public class SettingActivity extends Activity implements View.OnClickListener {
	/*========================变量========================*/
	private Intent intent;
	/**
	 * Starts at 1 to match setmDefaultScreen(1) in onCreate; open() keeps it at 0 or 1.
	 */
	private int page = 1;
	private Identity identity;
	/**
	 * Request code for HeadImageSetActivity, matched in onActivityResult.
	 */
	private final int REQUEST_CODE = 1;
	/**
	 * Created anew by each dialog() call and dismissed in the update listener.
	 */
	private Dialog dialog;
	/**
	 * One Toast reused for every version-check message, so a new message replaces the old one
	 * instead of queuing; it is cancelled before each check and on back.
	 */
	private Toast toast;
	/*========================控件========================*/
	private ScrollLayout scrollLayout;
	private Button menu_btn;
	// 子菜单控件
	private Button change_password_menu;//修改密码
	private Button change_phone_menu;//更改绑定手机
	private Button head_image_menu;//设置头像
	private Button message_ringing_menu;//消息铃声设置
	private Button feedback_menu;//意见反馈
	private Button check_new_version_menu;//检查新版本
	private Button logout;//注销
	
	private Button message_menu;// 消息列表
	private Button address_list_menu;//通讯录
	private Button reminder_list_menu;//日程表
	private Button setting_menu;
	private TextView identity_name;
	private ImageView identity_head_image;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scroll_setting_layout);
		setUpViews();
		setUpListeners();
		// Screen 1 is shown first, which is why page starts at 1.
		scrollLayout.setmDefaultScreen(1);
	}

	/**
	 * 加载控件
	 */
	private void setUpViews() {
		menu_btn = (Button) findViewById(R.id.menu);
		scrollLayout = (ScrollLayout) findViewById(R.id.scrollSettingLayout);
		change_password_menu = (Button) findViewById(R.id.change_password_menu);
		change_phone_menu = (Button) findViewById(R.id.change_phone_menu);
		head_image_menu = (Button) findViewById(R.id.head_image_menu);
		message_ringing_menu = (Button) findViewById(R.id.message_ringing_menu);
		feedback_menu = (Button) findViewById(R.id.feedback_menu);
		check_new_version_menu = (Button) findViewById(R.id.check_new_version_menu);
		logout = (Button) findViewById(R.id.logout_btn);
		
		message_menu = (Button) findViewById(R.id.message_menu);
		address_list_menu = (Button) findViewById(R.id.address_list_menu);
		reminder_list_menu = (Button) findViewById(R.id.reminder_list_menu);
		setting_menu = (Button) findViewById(R.id.setting_menu);
		setting_menu = (Button) findViewById(R.id.setting_menu);
		identity_name = (TextView) findViewById(R.id.identity_name);
		identity_head_image = (ImageView) findViewById(R.id.identity_head_image);
		
		// If no identity is set yet, the name and avatar keep their layout defaults.
		identity = ((MainApplication) this.getApplication()).getCurrentIdentity();
        if (identity != null) {
        	identity_name.setText(identity.getName());
        	ImageViewUtil.loadImage(identity_head_image,identity.getHeadUrl(), "small", identity.getId());//加载头像
        }
		
		// Created with empty text; the update listener sets the text and duration before each
		// show().
		toast = Toast.makeText(SettingActivity.this, "", Toast.LENGTH_LONG);
	}

	/**
	 * 监听器
	 */
	private void setUpListeners() {
		menu_btn.setOnClickListener(this);
		message_menu.setOnClickListener(this);
		address_list_menu.setOnClickListener(this);
		reminder_list_menu.setOnClickListener(this);
		setting_menu.setOnClickListener(this);
		change_password_menu.setOnClickListener(this);
		change_phone_menu.setOnClickListener(this);
		head_image_menu.setOnClickListener(this);
		message_ringing_menu.setOnClickListener(this);
		feedback_menu.setOnClickListener(this);
		check_new_version_menu.setOnClickListener(this);
		logout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu:
			open();
			break;
		//修改密码
		case R.id.change_password_menu:
			intent = new Intent(this, ChangePasswordActivity.class);
			startActivity(intent);
			Utils.enterAnim(SettingActivity.this);
			break;
		//修改绑定手机
		case R.id.change_phone_menu:
			intent = new Intent(this, ChangePhoneActivity.class);
			startActivity(intent);
			Utils.enterAnim(SettingActivity.this);
			break;
		//更改头像
		case R.id.head_image_menu:
			intent = new Intent(this, HeadImageSetActivity.class);
			// The result comes back through onActivityResult with REQUEST_CODE.
			startActivityForResult(intent, REQUEST_CODE);
			Utils.enterAnim(SettingActivity.this);
			break;
		//消息铃声设置
		case R.id.message_ringing_menu:
			intent = new Intent(this, RingingActivity.class);
			startActivity(intent);
			Utils.enterAnim(SettingActivity.this);
			break;
		//意见反馈
		case R.id.feedback_menu:
			intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
			Utils.enterAnim(SettingActivity.this);
			break;
		//检查新版本
		case R.id.check_new_version_menu:
			// With no network the check is skipped and nothing else happens here.
			if (NetConnnection.isNetworkAvailable(this)) {
				checkVersion();
			}
			break;
		
		// Logout is delegated to the application object, which receives this activity.
		case R.id.logout_btn://注销
			((MainApplication)this.getApplication()).logout(this);
			break;
		case R.id.message_menu:
			// Each nav entry clears the settings highlight and highlights its own button, then
			// finishes this activity after starting the target; onResume resets these colours if
			// the screen is shown again.
			setting_menu.setBackgroundColor(Color.TRANSPARENT);
			message_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
			intent = new Intent(this, SessionViewActivity.class);
			startActivity(intent);
			finish();
			Utils.enterAnim(SettingActivity.this);
			break;
		case R.id.address_list_menu:
			setting_menu.setBackgroundColor(Color.TRANSPARENT);
			address_list_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
			intent = new Intent(this, AddressListActivity.class);
			startActivity(intent);
			finish();
			Utils.enterAnim(SettingActivity.this);
			break;
		case R.id.reminder_list_menu:
			setting_menu.setBackgroundColor(Color.TRANSPARENT);
			reminder_list_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
			intent = new Intent(this, RemindActivity.class);
			startActivity(intent);
			finish();
			Utils.enterAnim(SettingActivity.this);
			break;
		case R.id.setting_menu://设置菜单点击事件
			open();
			break;
		}
	}

	private void open() {
		// Increment then mod 2 toggles the screen: page 1 becomes 2 then 0, page 0 becomes 1 then
		// 1.
		page++;
		page = page % 2;
		scrollLayout.snapToScreen(page);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case REQUEST_CODE:
			// Only RESULT_OK triggers a reload; the identity is read again from the application so
			// the avatar uses its current head URL.
			if (resultCode == RESULT_OK) {
				identity = ((MainApplication) this.getApplication()).getCurrentIdentity();
				ImageViewUtil.loadImage(identity_head_image,identity.getHeadUrl(), "small", identity.getId());//加载头像
			}
			break;
			
		}
	}

	/**
	 * 检查新版本
	 */
	private void checkVersion() {
		// Cancels any toast still showing from an earlier check before a new one starts.
		toast.cancel();
		dialog();//显示dialog
		// Allows the update check over any network type, not only Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateInfo);
					break;
				case 1: // has no update
					toast.setText("暂时还没升级呀！");
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
					break;
				case 2: // none wifi
					toast.setText("没有wifi连接， 只在wifi下更新！");
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
					break;
				case 3: // time out
					toast.setText("网络连接超时！");
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
					break;
				}
				// The dialog is dismissed for every status, including values not listed in the
				// switch.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * 弹出正在检测框
	 */
	private void dialog() {
		// A fresh dialog is built on each call, and the field is overwritten with it.
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(R.layout.checking_new_version_layout);
		TextView content = (TextView) dialog.findViewById(R.id.checking_new_version_textView);
		content.setText("正在检测中…");
		dialog.show();
	}
	
	/*
	 * 按返回键时的处理
	 */
	public void onBackPressed() {
		// Cancelling the shared toast stops a pending version message from lingering after this
		// screen closes.
		if (toast != null) {
			toast.cancel();
		}
		super.onBackPressed();
		Utils.exitAnim(SettingActivity.this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resets the three other nav buttons to their default drawable and marks the settings
		// entry as current, undoing colours set by nav clicks.
		reminder_list_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		message_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		address_list_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		setting_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
	}
}
