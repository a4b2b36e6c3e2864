/*
 * Shows the current identity's school name, its classes and the selected class's teachers, taking
 * them from a local database that can first be refreshed from the server. getData sends a request
 * through getHttpData only when the identity is not yet in the application's reloadSchoolIdentity
 * collection and the network is up; otherwise it reads straight from the database. The server
 * reply reaches callBackFunction, which rewrites the stored school row and then calls
 * initViewData, as do its failure paths. initViewData reads on a background thread and posts to
 * myHandler, which rebuilds both lists on the main thread. checkIndex is shared across these steps
 * and picks which class's teachers are shown.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.entity.GroupEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.SchoolEntity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.GroupDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.SchoolDBAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageUserInfoActivity extends Activity implements HttpListView.HttpHandler{
	private Button tv_school;

	private LinearLayout linearSchoolClassList;
	private LinearLayout linearTeacherList;
	private List<GroupEntity> schoolClassList;
	private SchoolEntity schoolEntity;
	private LinearLayout loadBar;

	private TextView head_title;
	private Button backBtn;

	//集体的位置
	private int checkIndex= 0;
	private MainApplication application;

	private ApplicationDB applicationDB;

	private static final int INIDCODE = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MainApplication) getApplication();
		applicationDB = ApplicationDB.getInstance(this);
		setContentView(R.layout.activity_message_user_info);
		findViews();
		getData();
	}

	private void getData() {
		// An identity is added to reloadSchoolIdentity only after a successful parse and write, so
		// each identity is fetched from the server once per application lifetime and later visits
		// read the cached rows.
		if(!application.reloadSchoolIdentity.contains(application.getCurrentIdentity().getId())&&
				NetConnnection.isNetworkAvailable(this)){
			getHttpData();
		}else{
			initViewData();
		}
	}

	private void findViews() {
		tv_school = (Button) findViewById(R.id.message_user_info_school_name);
		linearSchoolClassList = (LinearLayout) findViewById(R.id.message_user_info_school_class_list);
		linearTeacherList = (LinearLayout) findViewById(R.id.message_user_info_teacher_list);
		loadBar = (LinearLayout) findViewById(R.id.loadingbar);

		//顶部标题
		head_title = (TextView) findViewById(R.id.title);
		head_title.setText(application.getCurrentIdentity().getName());

		backBtn = (Button) this.findViewById(R.id.back);
		backBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						MessageUserInfoActivity.this.finish();
						Utils.exitAnim(MessageUserInfoActivity.this);
					}
				}
		);
	}

	private void getHttpData(){
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("identity_id", application.getCurrentIdentity().getId()+""));
		params.add(new BasicNameValuePair("user_id", ((MainApplication)getApplication()).getCurrentUser().getId()+""));
		// The request code given to execute is the value callBackFunction switches on, so both
		// must stay equal to INIDCODE.
		HttpListView http=new HttpListView(MessageUserInfoActivity.this,Constant.HTTP.HOST+"getSchoolClassTeacher.action", params);
		http.execute(new String[]{INIDCODE+""});
	}

	@Override
	public Object callBackFunction(String result, int requestCode) {
		switch (requestCode){
			case INIDCODE:
				// The loading bar is hidden here on every outcome, before any parsing.
				loadBar.setVisibility(View.GONE);
				if(result!=null){
					try{
						JSONObject schoolAll=new JSONObject(result);
						JSONObject school=schoolAll.getJSONObject("school");
						//写入schooldb
						synchronized(Constant._WRITELOCK)
						{
							SchoolDBAdapter schoolAdapter =this.applicationDB.getSchoolAdapter();
							// Every field is read before the database opens, so a missing one keeps
							// the stored school and leaves no handle open.
							String[] fields={school.getString("id"),school.getString("jinkuang"),
									school.getString("jianjie"),school.getString("name")};
							JSONArray pics=schoolAll.getJSONArray("school_pic_list");
							SQLiteDatabase db=schoolAdapter.databaseFactory(true);
							// Deleting before inserting keeps a single school row per identity.
							schoolAdapter.delete(db,application.getCurrentIdentity().getId()+"");
							schoolAdapter.insert(db,application.getCurrentIdentity().getId()+"",
									fields[0],
									fields[1],
									fields[2],
									fields[3],
									pics);
							db.close();
						}
						// Reached only when parsing and the write succeeded; after a JSONException
						// the identity stays unmarked, so the next visit tries the server again.
						application.reloadSchoolIdentity.add(application.getCurrentIdentity().getId());
						initViewData();
					}catch (JSONException e) {
						// A malformed reply still shows whatever the database already holds.
						initViewData();
						e.printStackTrace();
					}
				}else{
					Utils.showToast(this, "您的网络连接好像有问题，检查下吧！");
					initViewData();
				}
				break;
			default:
				break;
		}
		return null;
	}

	private void initViewData(){
		//从数据库拿数据
		new Thread(new GetDataRunable()).start();
	}

	/**
	 * Reads the school and the class list with teachers for the current identity on a worker
	 * thread, then hands them to myHandler through the shared fields schoolEntity and
	 * schoolClassList. It takes the write lock so it cannot read while callBackFunction is
	 * replacing the school row.
	 */
	public class GetDataRunable implements Runnable{
		@Override
		public void run() {
			synchronized(Constant._WRITELOCK)
			{
				SchoolDBAdapter schoolAdapter =applicationDB.getSchoolAdapter();
				GroupDBAdapter groupAdapter = applicationDB.getGroupAdapter();

				SQLiteDatabase db=schoolAdapter.databaseFactory(false);
				schoolEntity = schoolAdapter.findByIdentity(db,application.getCurrentIdentity().getId()+"");

				schoolClassList=groupAdapter.getGroupListAndTeacher(db,application.getCurrentIdentity().getId()+"");
				db.close();
				Message msg = new Message();
				// The handler acts only on what == 1.
				msg.what = 1;
				myHandler.sendMessage(msg);
			}
		}		
	}
	
	/**
	 * Created with the no-argument constructor while the activity is being built, so its messages
	 * run on the main thread, where views may be touched.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				// Old rows are cleared first because this runs again on every class change.
				linearSchoolClassList.removeAllViews();
				if(schoolEntity!=null){
					tv_school.setText(schoolEntity.getName());
					tv_school.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(MessageUserInfoActivity.this, SchoolInfoActivity.class);
							intent.putExtra("school", schoolEntity);
							startActivity(intent);
							Utils.enterAnim(MessageUserInfoActivity.this);
						}
					});
				}else{
					tv_school.setText("未加载学校信息");
					tv_school.setEnabled(false);
				}
				LayoutInflater mInflater =LayoutInflater.from(MessageUserInfoActivity.this);
				for (int i =0; i<schoolClassList.size(); i++){
					View view=mInflater.inflate(R.layout.activity_message_user_class_item,	null);
					TextView text = (TextView) view.findViewById(R.id.message_user_class_name);
					text.setText(schoolClassList.get(i).getName());
					CheckBox checkBox =(CheckBox) view.findViewById(R.id.message_user_class_is_check);
					checkBox.setOnClickListener(new CheckListener(i));
					// Only the box at checkIndex is checked; for example, with three classes and
					// checkIndex 2, only the third box is ticked.
					if(i==checkIndex){
						checkBox.setChecked(true);
					}
					else{
						checkBox.setChecked(false);
					}
					// With a single class there is nothing to choose, so its box is hidden but
					// still takes its space.
					if(schoolClassList.size() == 1){
						checkBox.setVisibility(View.INVISIBLE);
					}
					linearSchoolClassList.addView(view);
				}
				initTeacherListView();
				loadBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Remembers the row index it was built for, so a click selects that class and triggers a full
	 * reload from the database.
	 */
	private class CheckListener implements View.OnClickListener{
		int index;
		public CheckListener(int i){
			index = i;
		}
		@Override
		public void onClick(View v) {
			CheckBox checkBox = (CheckBox)v;
			checkIndex = index;
			initViewData();//集体改变重新初始化一下
			// Clicking a checked CheckBox toggles it off; forcing it on keeps the clicked box
			// checked until the reload rebuilds the rows.
			checkBox.setChecked(true);
		}
	}

	/**
	 * 初始化老师
	 */
	private void initTeacherListView(){
		LayoutInflater mInflater =LayoutInflater.from(this);
		linearTeacherList.removeAllViews();
		// An empty class list leaves the teacher area blank; otherwise checkIndex must be below
		// the list size.
		if(schoolClassList.size() != 0)
		{
			//选择集体
			List<PersonEntity> teacherList= schoolClassList.get(checkIndex).getTeacherList();
			if(teacherList.size()>0){
				for (int i = 0; i<teacherList.size(); i++){
					View view=mInflater.inflate(R.layout.activity_message_user_teacher_item,
							null);
					TextView teacherName = (TextView) view.findViewById(R.id.message_user_teacher_item_name);
					teacherName.setText(teacherList.get(i).getName());
					// Role 0 shows the role marker on the row; any other role hides it.
					if(teacherList.get(i).getRole()==0){
						view.findViewById(R.id.message_user_teacher_item_role).setVisibility(View.VISIBLE);
					}else{
						view.findViewById(R.id.message_user_teacher_item_role).setVisibility(View.GONE);
					}
					ImageView imageView = (ImageView) view.findViewById(R.id.message_user_teacher_item_pic);
					ImageViewUtil.loadImage(imageView,teacherList.get(i).getHeadUrl(),"small",teacherList.get(i).getId());
					linearTeacherList.addView(view);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(this);
	}
}
