/*
 * Shows the current user's reminders in a two-screen scrolling layout, one screen being a side
 * menu, and lets the user add, edit or delete reminders or switch to another tab. onCreate finds
 * the views, registers a receiver for the alarm broadcast, loads the list through getNoticeList
 * and then sets the default screen. The list is rebuilt from the local database whenever an add or
 * edit screen returns RESULT_OK, a delete succeeds, or the alarm broadcast arrives.
 * RemindListAdapter styles each row by whether its time is still ahead of the current time. The
 * receiver registered in setUpViews is unregistered in onDestroy.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.EmotionUtils;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Remind;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.DBAdapter;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.Notify;
import com.quatetix.zhjy.android.v2.entity.User;
import com.quatetix.zhjy.android.v2.widget.ScrollLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class RemindActivity extends Activity implements View.OnClickListener {
	
	private ScrollLayout scrollLayout;
	private Button menu_btn,add_remind_btn;
	
	/**
	 * Index of the scrollLayout screen open() last snapped to; it starts at 1 to match the default
	 * screen set in onCreate.
	 */
	private int page = 1;
	
	private TextView title;  //标题栏
	
	private Identity identity;
	
	private ListView remind_listView;
	
	private LinearLayout remind_listView_parent;
	
	private User user;
	private String user_id;
	
	//选项卡按钮
	private Button message_menu,address_list_menu,reminder_list_menu,setting_menu;
	
	private TextView identity_name;
	private ImageView identity_head_image;
	
	/**
	 * The pattern must match the strings returned by Notify.getTime(), because getView parses them
	 * to decide whether a reminder has passed.
	 */
	private SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Both the add and the edit launches use this code, so onActivityResult reloads the list after
	 * either one.
	 */
	private final int REQUEST_CODE = 1;//启动新增提醒页面的请求码
	
	private RemindReceiver receiver;//广播接收者
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scroll_remind_layout);
		setUpViews();
		setUpListeners();
		getNoticeList(user_id);
		scrollLayout.setmDefaultScreen(1);
	}
	
	private void setUpViews(){
		scrollLayout = (ScrollLayout)findViewById(R.id.scrollRemindLayout);
		menu_btn = (Button) findViewById(R.id.head_btn_left);
		add_remind_btn = (Button) findViewById(R.id.head_btn_rigth);
		title = (TextView) findViewById(R.id.head_title);
		remind_listView = (ListView) findViewById(R.id.remind_listView);
		message_menu = (Button)findViewById(R.id.message_menu);
		address_list_menu = (Button)findViewById(R.id.address_list_menu);
		reminder_list_menu = (Button)findViewById(R.id.reminder_list_menu);
		setting_menu = (Button)findViewById(R.id.setting_menu); 
		identity_name = (TextView)findViewById(R.id.identity_name);
		identity_head_image = (ImageView)findViewById(R.id.identity_head_image);
		remind_listView_parent = (LinearLayout) findViewById(R.id.remind_listView_parent);
		title.setText(R.string.reminder_list_str);
		add_remind_btn.setBackgroundResource(R.drawable.add_awoke_btn);
		user = ((MainApplication) getApplication()).getCurrentUser();
		// getCurrentUser() must not return null here, or the activity fails while it is being created.
		user_id = String.valueOf(user.getId());
		identity = ((MainApplication)getApplication()).getCurrentIdentity();
		if(null != identity){
			identity_name.setText(identity.getName());
			ImageViewUtil.loadImage(identity_head_image, identity.getHeadUrl(),"small",identity.getId());
		}
		
		// Every broadcast with this action reloads the list. Registration happens once per
		// onCreate and is paired with the unregister in onDestroy.
		IntentFilter filter = new IntentFilter("com.quatetix.zhjy.android.v2.action.alarm");
		
		receiver = new RemindReceiver();
		//注册接收者
		registerReceiver(receiver, filter);
	}
	
	private void setUpListeners(){
		menu_btn.setOnClickListener(this);
		add_remind_btn.setOnClickListener(this);
		message_menu.setOnClickListener(this);
		address_list_menu.setOnClickListener(this);
		reminder_list_menu.setOnClickListener(this);
		setting_menu.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The right header button opens the edit screen with no noticeId, which is the add case.
		// Each tab button highlights itself, clears the reminder tab, starts its activity and
		// finishes this one. The reminder tab restarts this activity.
		switch(v.getId()){
		case R.id.head_btn_left:
			open();
			break;
		case R.id.head_btn_rigth:
			Intent intent = new Intent(this, RemindEditActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			Utils.enterAnim(this);
			break;
		case R.id.message_menu:
			reminder_list_menu.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			message_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
			intent = new Intent(this, SessionViewActivity.class);
			startActivity(intent);
			finish();
			Utils.enterAnim(this);
			break;
		case R.id.address_list_menu:
			reminder_list_menu.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			address_list_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
			intent = new Intent(this, AddressListActivity.class);
			startActivity(intent);
			finish();
			Utils.enterAnim(this);
			break;
		case R.id.reminder_list_menu:
			intent = new Intent(this, RemindActivity.class);
			startActivity(intent);
			finish();
			Utils.enterAnim(this);
			break;
		case R.id.setting_menu:
			reminder_list_menu.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			setting_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
			intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			finish();
			Utils.enterAnim(this);
			break;
		}
	}
	private void open(){
		// This alternates between screens 0 and 1. With page = 1, ++page gives 2 and 2 % 2 = 0, so
		// it snaps to 0; the next call gives 1 % 2 = 1.
		scrollLayout.snapToScreen(page = ++page % 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from any other request code are ignored.
		switch(requestCode){
		case REQUEST_CODE:
			if(resultCode == RESULT_OK){
				//重新查询提醒列表
				getNoticeList(user_id);
			}
			break;
		}
	}
	
	/**
	 * Each call opens a new DBAdapter, queries the user's reminders and replaces the ListView's
	 * adapter instead of updating the old one. It then closes the adapter.
	 */
	public void getNoticeList(String userId) {
		DBAdapter helper = new DBAdapter(this);
		helper.openDatabase();
		List<Notify> list = helper.getNoticeList(userId);
		RemindListAdapter adapter = new RemindListAdapter(this, list);
		remind_listView.setAdapter(adapter);
		// An empty list shows the "no reminders" image as the parent's background; otherwise the
		// background is cleared.
		if(list.size() <= 0){
			remind_listView_parent.setBackgroundResource(R.drawable.none_awoke_icon);
			remind_listView_parent.setPadding(0, 0, 0, 0);
		}else{
			remind_listView_parent.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			remind_listView_parent.setPadding(0, 0, 0, 0);
		}
		helper.close();
	}
	
	private class RemindListAdapter extends BaseAdapter{

		private Activity context;
		private List<Notify> list;
		
		public RemindListAdapter(Activity ctx,List<Notify> list){
			this.context=ctx;
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Shared by every getView call and reassigned on each one, so it only holds the most
		 * recent row's views.
		 */
		private ViewHolder holder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Notify notify = list.get(position);
			// notice_time starts at the current time and is created before c. If parsing fails it
			// stays slightly earlier than c, so the row is styled as passed.
			Calendar notice_time=Calendar.getInstance();
			Calendar c=Calendar.getInstance();
			try {
				notice_time.setTime(fmt.parse(notify.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			c.after(notice_time);
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.remind_list_item, null);
				holder = new ViewHolder();
				holder.remind_time = (TextView) convertView.findViewById(R.id.remind_time);
				holder.remind_title = (TextView) convertView.findViewById(R.id.remind_title);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.remind_time.setText(notify.getTime());
			holder.remind_title.setText(notify.getTitle());
			// The defaults are the passed style. A future reminder switches to the odd style, and
			// even positions override that with the even style. For example, a future reminder at
			// position 0 gets the even style, at position 1 the odd style, and any past reminder
			// gets the passed style.
			int remind_time_color = context.getResources().getColor(R.color.awoke_icon_time_passed);
			Drawable drawable = context.getResources().getDrawable(R.drawable.awoke_icon_passed);
			if(notice_time.after(c)){
				remind_time_color = context.getResources().getColor(R.color.awoke_item_time_odd);
				drawable = context.getResources().getDrawable(R.drawable.awoke_icon_odd);
				if(position % 2 == 0){
					drawable = context.getResources().getDrawable(R.drawable.awoke_icon_even);
					remind_time_color = context.getResources().getColor(R.color.awoke_icon_time_even);
				}
			}
			holder.remind_time.setTextColor(remind_time_color);
			holder.remind_time.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			// A listener is attached on every bind so it captures this row's notify. A long press
			// shows a custom dialog rather than filling the context menu.
			convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					final Dialog dialog=new Dialog(context,R.style.dialog);
					dialog.setContentView(R.layout.dialog_remind_list_content_menu);
					Button edit_remind = (Button) dialog.findViewById(R.id.edit_remind);
					Button delete_remind = (Button) dialog.findViewById(R.id.delete_remind);
					edit_remind.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Passing noticeId makes the edit screen work on an existing reminder.
							// The shared REQUEST_CODE means a RESULT_OK reloads this list.
							Intent intent = new Intent(context, RemindEditActivity.class);
							intent.putExtra("noticeId", notify.getId());
							context.startActivityForResult(intent, REQUEST_CODE);
							dialog.dismiss();
							Utils.enterAnim(RemindActivity.this);
						}
					});
					delete_remind.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Remind remind = new Remind(context);
							// Only a result of exactly 1 counts as success. Success reloads the
							// whole list, which replaces this adapter.
							int result = remind.deleteNotice(notify.getId());
							if(result == 1){
								getNoticeList(user_id);
								Utils.showToast(context, "删除成功！");
							}else{
								Utils.showToast(context, "删除失败！");
							}
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
			// This must run after setText, because it converts the text that is already in the
			// title view.
			EmotionUtils.convertEmotionForTextView(holder.remind_title, false);
			return convertView;
		}

		private class ViewHolder{
			TextView remind_time;
			TextView remind_title;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The exit animation is applied after super.onBackPressed() has finished the activity.
		Utils.exitAnim(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The tab backgrounds are reset here because onClick tints the tapped tab before leaving.
		// The reminder tab is highlighted again and the head image is reloaded.
		setting_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		message_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		address_list_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		reminder_list_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
		if(null != identity){
			ImageViewUtil.loadImage(identity_head_image, identity.getHeadUrl(),"small",identity.getId());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver != null){
			//注销接收者
			unregisterReceiver(receiver);
		}
	}
	
	private class RemindReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered through registerReceiver without a handler runs on the main
			// thread, so it can update the ListView directly.
			getNoticeList(user_id);
		}
		
	}
	
}
