/*
 * Shows the current identity's contact book in two tabs: an expandable list of groups and their
 * members, and an alphabetic indexable list of all contacts. Both tabs are filled by
 * RefreshAddressList, which reads the local group database off the UI thread and swaps in new
 * lists and adapters when done. The refresh button sends a contact request through
 * AsyncAddressListLoader, and the result returns through callBackFunction, which rebuilds the
 * lists from the database. A phone-visibility dialog posts through HttpListView and reports on the
 * same callback. The bottom navigation buttons replace this screen with the other main screens.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.adapter.AddressExpandableListAdapter;
import com.quatetix.zhjy.android.v2.activity.adapter.AllContactsAdapter;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.message.entity.GroupEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;
import com.quatetix.zhjy.android.v2.activity.util.AsyncAddressListLoader;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView.HttpHandler;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.JsonUtil;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.GroupDBAdapter;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.User;
import com.quatetix.zhjy.android.v2.widget.ScrollLayout;
import com.quatetix.zhjy.android.v2.widget.indexablelistview.IndexableListView;
import com.quatetix.zhjy.android.v2.widget.indexablelistview.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddressListActivity extends TabActivity implements OnClickListener,HttpHandler{

	private ScrollLayout scrollLayout;
	/**
	 * Index of the ScrollLayout screen that open toggles; it starts at 1, matching the default
	 * screen set in onCreate.
	 */
	private int page = 1;
	private TabHost tabHost;
	private final String GROUP_TAB_TAG = "group_tag";
	private final String ALL_TAB_TAG = "all_tag";
	
	private ExpandableListView expandableListView;
	private IndexableListView listView;
	private List<PersonEntity> all_contacts_list = new ArrayList<PersonEntity>();
	private Comparator<PersonEntity> pinyinComparator = new PinyinComparator();
	/**
	 * group_array and child_array are parallel: child_array.get(i) holds the members shown under
	 * group_array.get(i).
	 */
	private List<String> group_array = new ArrayList<String>();
	private List<List<PersonEntity>> child_array = new ArrayList<List<PersonEntity>>();
	private AsyncAddressListLoader async;
	
	private Button menu_btn, message_menu, address_list_menu,refresh_btn,reminder_list_menu,setting_menu,tel_lock_btn;
	private TextView identity_name;
	private ImageView identity_head_image;
	private LinearLayout loadingbar;
	private Intent intent;
	private Identity identity;
	private User user;
	private String identityId;
	private RefreshAddressList refreshAddressList;
	private ApplicationDB applicationDB;
	private GroupDBAdapter groupDBAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scroll_address_list_layout);
		this.setUpView();
		this.setUpListener();
		scrollLayout.setmDefaultScreen(1);
		// Only user type 0 has the phone-privacy button made visible here.
		if(identity!=null){
			if(identity.getUserType() == 0){
				tel_lock_btn.setVisibility(View.VISIBLE);
			}
			identity_name.setText(identity.getName());//设置头像名称
			ImageViewUtil.loadImage(identity_head_image, identity.getHeadUrl(),"small",identity.getId());
		}
		// The first fill reads what the database already holds; nothing is fetched from the server
		// until refresh is pressed.
		refreshAddressList = new RefreshAddressList();
		refreshAddressList.execute();
	}
	
	private void setUpView() {
		scrollLayout = (ScrollLayout) this
				.findViewById(R.id.scrollAddressListLayout);
		menu_btn = (Button) this.findViewById(R.id.menu);
		refresh_btn = (Button) this.findViewById(R.id.refresh_btn);	
		tel_lock_btn = (Button) this.findViewById(R.id.tel_lock_btn);
		identity_name = (TextView) this.findViewById(R.id.identity_name);
		identity_head_image = (ImageView) this.findViewById(R.id.identity_head_image);	
		message_menu = (Button) this.findViewById(R.id.message_menu);
		address_list_menu = (Button) this.findViewById(R.id.address_list_menu);
		reminder_list_menu = (Button) this.findViewById(R.id.reminder_list_menu);	
		setting_menu = (Button) this.findViewById(R.id.setting_menu);
		loadingbar = (LinearLayout)findViewById(R.id.loadingbar);
		tabHost = this.getTabHost();
		
		expandableListView = (ExpandableListView) this.findViewById(R.id.view1);
		expandableListView.setGroupIndicator(getResources().getDrawable(R.drawable.expandablist_view_selector));
		listView = (IndexableListView)findViewById(R.id.view2);

		tabHost.addTab(tabHost.newTabSpec(GROUP_TAB_TAG).setIndicator(createTabView(getString(R.string.group_name))).setContent(R.id.view1));
		tabHost.addTab(tabHost.newTabSpec(ALL_TAB_TAG).setIndicator(createTabView(getString(R.string.all_name))).setContent(R.id.view2));
		// Identity and user come from the application session. identityId is kept as a string
		// because the request parameters and database queries take it in that form.
		identity = ((MainApplication)getApplication()).getCurrentIdentity();
		user = ((MainApplication)getApplication()).getCurrentUser();
			
		identityId = String.valueOf(identity.getId());
		
		applicationDB = ApplicationDB.getInstance(this);
		groupDBAdapter = applicationDB.getGroupAdapter();
	}
	
	/**
	 * Inflates tab_indicator and sets its label, so both tabs share one indicator layout.
	 */
	private View createTabView(String text){
        View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        TextView tv = (TextView) view.findViewById(R.id.textView_tab);
        tv.setText(text);
        return view;
    }
	
	
	private void setUpListener() {
		menu_btn.setOnClickListener(this);
		message_menu.setOnClickListener(this);
		address_list_menu.setOnClickListener(this);	
		reminder_list_menu.setOnClickListener(this);	
		setting_menu.setOnClickListener(this);	
		refresh_btn.setOnClickListener(this);
		tel_lock_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// menu and address_list_menu both toggle the sliding screen. The other navigation buttons
		// highlight themselves, start their screen and finish this one.
		case R.id.menu:
			this.open();
			break;
		case R.id.refresh_btn:
			this.sendRequest();
			break;
		case R.id.tel_lock_btn:
			showDialog();
			break;
		case R.id.message_menu:
			address_list_menu.setBackgroundColor(Color.TRANSPARENT);
			message_menu.setBackgroundColor(this.getResources().getColor(R.color.nav_hover));
			intent = new Intent(this, SessionViewActivity.class);  
			startActivity(intent);  
			finish();
			Utils.enterAnim(this);
			break;
		case R.id.address_list_menu:
			this.open();
			break;
		case R.id.reminder_list_menu:
			address_list_menu.setBackgroundColor(Color.TRANSPARENT);
			reminder_list_menu.setBackgroundColor(this.getResources().getColor(R.color.nav_hover));
			intent = new Intent(this, RemindActivity.class);  
			startActivity(intent);  
			finish();
			Utils.enterAnim(this);
			break;
		case R.id.setting_menu:
			address_list_menu.setBackgroundColor(Color.TRANSPARENT);
			setting_menu.setBackgroundColor(this.getResources().getColor(R.color.nav_hover));
			intent = new Intent(this, SettingActivity.class);  
			startActivity(intent);  
			finish();
			Utils.enterAnim(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Alternates between screens 0 and 1. From page 1, ++page gives 2 and 2 % 2 = 0; the next call
	 * gives 1 % 2 = 1.
	 */
	private void open() {
		page = (++page) % 2;
		scrollLayout.snapToScreen(page);
	}
	
	
	@SuppressWarnings("deprecation")
	private void sendRequest() {
		if(NetConnnection.isNetworkAvailable(this)){
		refresh_btn.setEnabled(false);
		loadingbar.setVisibility(View.VISIBLE);
		if(identity != null){
			identityId = String.valueOf(identity.getId());
			String url = Constant.HTTP.HOST+"getContact.action";
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();  
			parameters.add(new BasicNameValuePair("identityId",identityId));
			parameters.add(new BasicNameValuePair("user_id",String.valueOf(user.getId())));
			// The loader receives this activity both as the context and as the HttpHandler whose
			// callBackFunction gets the result.
			async = new AsyncAddressListLoader(this,this,identityId,url,parameters);
			async.execute("1");
		}else{
			Utils.showToast(this, "当前用户没有身份！");
		}
		}else{
			loadingbar.setVisibility(View.GONE);
		}
	}

	@Override
	public Object callBackFunction(String result, int requestCode) {
		switch (requestCode) {
		case 1://刷新通讯录
			if(result != null){
				// The server result is not parsed here. A new RefreshAddressList rebuilds both
				// tabs from the database, and its onPostExecute calls progressDismiss.
				refreshAddressList = new RefreshAddressList();
				refreshAddressList.execute();
			}else{
				this.progressDismiss();
				Utils.showToast(this, "您的网络连接好像有问题，检查下吧！");
			}
			break;
		case 2:
			if(result != null){
				// Only a "result" field equal to "success" counts as success; any other value
				// shows the failure toast.
				String res = new JsonUtil<>().parseStringFomrJson(result, "result");
				if(res.equals("success")){
					
					Utils.showToast(this, "手机号隐私设置成功！");
				}else{
					Utils.showToast(this, "手机号隐私设置失败！");
				}
			}else{
				Utils.showToast(this, "您的网络连接好像有问题，检查下吧！");
			}
			break;

		default:
			break;
		}
		return null;
	}
	
	/**
	 * The two choices send type "0" from the unshow button and "1" from the show button; cancel
	 * only closes the dialog.
	 */
	private void showDialog(){
		final Dialog dialog = new Dialog(this, R.style.dialog);

        // 为确认框设置内容,调用setContentView设置布局
        dialog.setContentView(R.layout.dialog_show_phone_layout);
        Button unshow_btn = (Button) dialog.findViewById(R.id.unshow_phone_btn);
        Button show_btn = (Button) dialog.findViewById(R.id.show_phone_btn);
        Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
        
		unshow_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setShowPhoneStatus("0");
				dialog.dismiss();
			}
		});
		show_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setShowPhoneStatus("1");
				dialog.dismiss();
			}
		});
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private void setShowPhoneStatus(String type){
		// Offline, the call does nothing and shows no message.
		if(NetConnnection.isNetworkAvailable(this)){
		String url =  Constant.HTTP.HOST+"updateShowPhone.action";
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();  
		parameters.add(new BasicNameValuePair("identityId",identityId));
		parameters.add(new BasicNameValuePair("type",type));
		parameters.add(new BasicNameValuePair("user_id",String.valueOf(user.getId())));
		HttpListView async = new HttpListView(this, url, parameters);
		async.execute("2");
		}
	}
	
	/**
	 * Builds fresh group, member and contact lists in the background and assigns them to the
	 * activity only in onPostExecute, which runs on the UI thread.
	 */
	private class RefreshAddressList extends AsyncTask<String, Void, String>{
		SQLiteDatabase db;
		// New lists, built here and handed to the activity in onPostExecute; the shown ones stay untouched.
		private List<String> groups = new ArrayList<String>();
		private List<List<PersonEntity>> children = new ArrayList<List<PersonEntity>>();
		private List<PersonEntity> persons = new ArrayList<PersonEntity>();
		@Override
		protected String doInBackground(String... arg0) {

			// The database reads run while holding Constant._WRITELOCK, so they do not overlap
			// other code that holds the same lock. The database is closed in finally even when a
			// read fails.
			synchronized (Constant._WRITELOCK) {
				db = groupDBAdapter.dbhelper.getReadableDatabase();
				List<GroupEntity> groupList = groupDBAdapter.getGroupList(db,identityId);
				try {
					for (int i = 0; i < groupList.size(); i++) {
						GroupEntity ge = groupList.get(i);
						// Each group label is its name followed by a member count in full-width
						// parentheses. The child list under it is the teacher list with the parent
						// list appended.
						groups.add(ge.getName()+"（" + this.getGroupMemberCount(ge)+"）");
						List<PersonEntity> personList = groupList.get(i).getTeacherList();
						personList.addAll(ge.getParentList());
						children.add(personList);
					}
					// The pinyin sort orders it for the indexable list.
					persons = groupDBAdapter.getPersonList(db,identityId);
					Collections.sort(persons, pinyinComparator);
				} catch (Exception e) {
					// On an exception the lists keep whatever was added so far, and onPostExecute
					// still shows them.
					e.printStackTrace();
				}finally{
					db.close();
				}
			}
			return null;
		}
		/**
		 * Each non-empty list adds its size minus one, so 3 teachers and 2 parents give 2 + 1 = 3.
		 * An empty list adds 0.
		 */
		private int getGroupMemberCount(GroupEntity ge){
			int count = 0;
			if(!ge.getTeacherList().isEmpty()){
				count += ge.getTeacherList().size()-1;
			}
			if(!ge.getParentList().isEmpty()){
				count += ge.getParentList().size()-1;
			}
			return count;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(db!=null)
			db.close();
		}
		@Override
		protected void onPostExecute(String result) {
			// The fields are replaced rather than cleared and refilled, so the new adapters get
			// lists that the finished background work no longer touches.
			group_array = groups;
			child_array = children;
			all_contacts_list = persons;
			AllContactsAdapter adapter = new AllContactsAdapter(
					AddressListActivity.this, all_contacts_list,identity.getUserType(),listView);
			listView.setAdapter(adapter);
			listView.setFastScrollEnabled(true);
			
			AddressExpandableListAdapter expandableAdapter = new AddressExpandableListAdapter(
					AddressListActivity.this, group_array, child_array,identity.getUserType(), expandableListView);
			expandableListView.setAdapter(expandableAdapter);
			progressDismiss();
		}
	}
	

	/**
	 * Restores the idle state that sendRequest set: refresh enabled and loading bar hidden.
	 */
	private void progressDismiss(){
		refresh_btn.setEnabled(true);
		loadingbar.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interrupt keeps a rebuild that outlives the activity from reaching
		// onPostExecute and touching its views.
		if(refreshAddressList!=null)
		refreshAddressList.cancel(true);
	}
	
	@Override
	protected void onResume() {
		// Reloads the head image and resets the navigation colours, because onClick recolours
		// buttons before leaving. Only address_list_menu stays highlighted to mark this screen.
		super.onResume();
		ImageViewUtil.loadImage(identity_head_image, identity.getHeadUrl(),"small",identity.getId());
		message_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		reminder_list_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		setting_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		address_list_menu.setBackgroundColor(this.getResources().getColor(R.color.nav_hover));
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
