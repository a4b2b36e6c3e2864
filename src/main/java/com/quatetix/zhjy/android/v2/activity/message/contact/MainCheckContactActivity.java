/*
 * Lets the user pick message receivers on two tabs and returns the picks to the calling activity.
 * The group tab hosts GroupContactActivity and the all tab hosts ClassContactActivity. The check
 * state lives in groupContactList and allContactList, which are exposed through public accessors.
 * When the right header button is pressed, only the current tab's list is read. The checked
 * entries are turned into ReceiverEntity items and returned with RESULT_OK. findViews must run
 * before initTab, because initTab uses the tabHost that findViews stores.
 */
package com.quatetix.zhjy.android.v2.activity.message.contact;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.entity.GroupEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainCheckContactActivity extends TabActivity {

	/**
	 * Public so that other classes can reach the loading bar of this layout.
	 */
	public LinearLayout loadBar;

	public TabHost tabHost;

	/**
	 * Tab tags; the confirm handler compares the current tab tag with ALL_TAB_TAG to choose which
	 * list to read.
	 */
	public static final String GROUP_TAB_TAG = "group_tag";

	public static final String ALL_TAB_TAG = "all_tag";

	private TextView head_title;

	private Button head_btn_left;

	private Button backBtn;

	private Button head_btn_rigth;
	
	/**
	 * Both lists start empty rather than null, so confirming before any data is set builds no
	 * receivers and shows the toast.
	 */
	private List<GroupEntity> groupContactList = new ArrayList<GroupEntity>();
	
	private List<PersonEntity> allContactList = new ArrayList<PersonEntity>();

	public List<GroupEntity> getGroupContactList() {
		return groupContactList;
	}

	public void setGroupContactList(List<GroupEntity> groupContactList) {
		this.groupContactList = groupContactList;
	}

	public List<PersonEntity> getAllContactList() {
		return allContactList;
	}

	public void setAllContactList(List<PersonEntity> allContactList) {
		this.allContactList = allContactList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_check_contact);

		findViews();
		initTab();
	}

	/**
	 * 初始化控件
	 */
	private void findViews() {

		loadBar = (LinearLayout) findViewById(R.id.loadingbar);

		tabHost = getTabHost();

		head_title = (TextView) findViewById(R.id.head_title);
		head_btn_left = (Button) findViewById(R.id.head_btn_left);
		head_btn_rigth = (Button) findViewById(R.id.head_btn_rigth);

		head_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainCheckContactActivity.this.finish();
				Utils.exitAnim(MainCheckContactActivity.this);
			}
		});
		
		
		// Confirm handler: it builds receivers only from the tab that is showing, so checks made
		// on the other tab are ignored.
		head_btn_rigth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				List<ReceiverEntity> receiverList = new ArrayList<ReceiverEntity>();
				if(tabHost.getCurrentTabTag().equals(ALL_TAB_TAG)){
					
					// All tab: each checked person becomes one PERSON receiver.
					for(PersonEntity p:allContactList){
						if(p.isIs_check()){
							receiverList.add(new ReceiverEntity(p.getHeadUrl(), Constant.CONTACT.PERSON, p.getName(), p.getId()));
						}
					}	
				}
				else{
					for(GroupEntity g:groupContactList){
						// A fully checked group is sent as a single receiver instead of one per
						// member.
						if(g.isIs_all_check()){
							// Type 0 maps to CLASS and any other type to GROUP; group receivers
							// carry no head image.
							if(g.getType()==0){
								receiverList.add(new ReceiverEntity(null, Constant.CONTACT.CLASS, g.getName(), g.getId()));
								
								
							}
							else{
								receiverList.add(new ReceiverEntity(null, Constant.CONTACT.GROUP, g.getName(), g.getId()));
								
							}
							
						}
						else{
							
									// A partly checked group adds its checked teachers and then
									// its checked parents as separate PERSON receivers; duplicates
									// are not removed here.
									for(int i=0;i<g.getTeacherList().size();i++){
										if(g.getTeacherList().get(i).isIs_check()){
											receiverList.add(new ReceiverEntity(g.getTeacherList().get(i).getHeadUrl(), Constant.CONTACT.PERSON, 
													g.getTeacherList().get(i).getName(), g.getTeacherList().get(i).getId()));
										}
									}

									for(int i=0;i<g.getParentList().size();i++){
										if(g.getParentList().get(i).isIs_check()){
											receiverList.add(new ReceiverEntity(g.getParentList().get(i).getHeadUrl(), Constant.CONTACT.PERSON, 
													g.getParentList().get(i).getName(), g.getParentList().get(i).getId()));
										}
									}
								
							
						}
					}
					
				}
				// With nothing selected, a toast is shown and the activity stays open.
				if(receiverList.size()>0){
					Bundle bundle = new Bundle();
					// The cast holds because receiverList was created as an ArrayList, which
					// putParcelableArrayList requires.
					bundle.putParcelableArrayList("receiverList", (ArrayList<ReceiverEntity>) receiverList);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
					Utils.exitAnim(MainCheckContactActivity.this);
				}
				else{
					Utils.showToast(MainCheckContactActivity.this, "请选择至少一个收信人");
				}
				
			}
		});
		
	}

	/**
	 * 初始化选项卡
	 */
	private void initTab() {
		String group_name = getString(R.string.group_name);

		String all_name = getString(R.string.all_name);

		// Each tab's content is a full child activity started from its intent.
		Intent groupIntent = new Intent(this, GroupContactActivity.class);

		Intent allIntent = new Intent(this, ClassContactActivity.class);

		TabHost.TabSpec groupTab = tabHost
				.newTabSpec(GROUP_TAB_TAG)
				.setIndicator(createTabView(group_name))
				.setContent(groupIntent);

		TabHost.TabSpec allTab = tabHost
				.newTabSpec(ALL_TAB_TAG)
				.setIndicator(createTabView(all_name))
				.setContent(allIntent);

		// The group tab is added first, so it is the tab shown when the screen opens.
		tabHost.addTab(groupTab);
		tabHost.addTab(allTab);


	}

	private View createTabView(String text) {
		// Inflated with no parent because the TabHost attaches the indicator view itself.
		View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				null);
		TextView tv = (TextView) view.findViewById(R.id.textView_tab);
		tv.setText(text);
		return view;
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
	 * The back key closes the screen and plays the same exit animation as the left header button.
	 */
	@Override
	public void onBackPressed() {	
		super.onBackPressed();
		finish();
		Utils.exitAnim(this);
	}

}
