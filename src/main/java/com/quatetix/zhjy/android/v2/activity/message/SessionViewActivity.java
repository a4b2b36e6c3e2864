/*
 * Shows the current identity's conversation list, a row of avatars for switching identity, and a
 * side menu that a ScrollLayout slides in. Data moves in a loop: getHttpData posts a request,
 * callBackFunction hands the reply to a GetSessionViewList worker that saves it, and myHandler on
 * the UI thread then starts a worker that reads rows back into session_view_list before
 * sessionViewResult shows them. Database work and list reads on worker threads run inside
 * Constant._WRITELOCK. Push broadcasts raise notifyCount and start a message load, and refreshSelf
 * later reads the list again with room for the pushed rows.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.AddressListActivity;
import com.quatetix.zhjy.android.v2.activity.Interface.MessageLoadHandler;
import com.quatetix.zhjy.android.v2.activity.RemindActivity;
import com.quatetix.zhjy.android.v2.activity.SettingActivity;
import com.quatetix.zhjy.android.v2.activity.message.entity.PushMessage;
import com.quatetix.zhjy.android.v2.activity.util.AsyncIdentityHeadImage;
import com.quatetix.zhjy.android.v2.activity.util.AsyncMessageLoader;
import com.quatetix.zhjy.android.v2.activity.util.CheckError;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.SharedPreferenceUtils;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.IdentityDBAdapter;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.SessionView;
import com.quatetix.zhjy.android.v2.notify.client.handle.AlarmReceiver;
import com.quatetix.zhjy.android.v2.notify.client.service.NotificationService;
import com.quatetix.zhjy.android.v2.notify.client.service.Notifier;
import com.quatetix.zhjy.android.v2.widget.ScrollLayout;
import com.quatetix.zhjy.android.v2.widget.pulltorefresh.PullListView;
import com.quatetix.zhjy.android.v2.widget.pulltorefresh.PullToRefreshBase;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SessionViewActivity extends Activity implements View.OnClickListener,HttpListView.HttpHandler,MessageLoadHandler{
	/**
	 * Request codes go to HttpListView as strings and come back in callBackFunction, which maps
	 * each to the row count read after saving: DOWNHTTPCODE to 10, OTHERCODE to -1, GROUPHTTPCODE
	 * to -2.
	 */
	private final static int DOWNHTTPCODE=1;
	private final static int GROUPHTTPCODE=3;
	public final static int OTHERCODE=2;
	private final int REQUEST_CODE=1;
	/**
	 * Static, so shared by every instance. onResume sets it and, when avatars already exist,
	 * reloads each avatar image and then clears it.
	 */
	public static boolean reloadHeadUrl=false;
	private LinearLayout loadBar;
	private LinearLayout more_progress;
	/**
	 * Static flag for the two-press exit in onBackPressed, cleared by ExitTimerTask 2000 ms after
	 * the first press.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	private RelativeLayout session_view_head;
	private Button session_view_top_close_btn;
	private Button session_view_top_open_btn;
	private boolean session_view_list_http_data=true;
	private boolean is_notify_action=true;
	/**
	 * Passed to the session view adapter's saveSessionViewList and replaced by its return value.
	 * downRefresh, an identity switch and SESSION_VIEW_INIT set it to true before the next save.
	 */
	private boolean isDeleteSessionView=true;
	/**
	 * Sent as client_date. After each save it holds the updatedAt of the reply's last row, or ""
	 * for an empty reply; downRefresh clears it, and an identity switch loads the value stored for
	 * that identity.
	 */
	private String lastDate="";
	/**
	 * Length of the last saved reply list; getSessionList(-2) reads this many rows.
	 */
	private int lastCount=0;
	private int currentCount=0;
	/**
	 * Pushes received since the last refreshSelf, which adds them to the row count it reads and
	 * then resets this to 0.
	 */
	private int notifyCount=0;
	private ImageView identity_head_image;
	/**
	 * Unscaled avatar width, taken in addUserHead; resetHeadList sizes the current identity at
	 * normalSize+14 and the others at normalSize.
	 */
	private int normalSize;
	/**
	 * True until onResume has made its first server request; SESSION_VIEW_INIT sets it again so
	 * the next resume reloads from the server.
	 */
	private boolean initHttpSessionView=true;
	/**
	 * Lets only the first save after it is set store lastDate in shared preferences under
	 * "lastDate" plus the identity id.
	 */
	private boolean isSaveLastDate=true;
	MainApplication application;
	Timer  tExit = new Timer();
	ExitTimerTask task;
	private TextView identity_name;
	private Identity identity;
	private LinearLayout mes_none_image_view;
	private TextView user_identity_desc;
	private ScrollLayout scrollLayout;
	private ListView mListView;
	private PullListView mPullListView;
	private SessionViewAdapter session_view_adapter;
	private Button message_menu,address_list_menu,reminder_list_menu,setting_menu;
	private ApplicationDB applicationDB;
	/**
	 * Screen index for open(). It starts at 1, matching the default screen set in
	 * initLeftMenuView.
	 */
	private int page=1;
	LinearLayout headList;
	int currentIndex=0;
	/**
	 * Next view id for an avatar image; each id equals the identity's index in the identity list,
	 * and the avatar click handler uses it to pick the identity.
	 */
	int id_index=0;
	/**
	 * Reassigned by worker threads inside Constant._WRITELOCK and handed to the adapter on the UI
	 * thread by sessionViewResult.
	 */
	List<SessionView> session_view_list=new ArrayList<SessionView>();
	private Button schoolBtn;
	/**
	 * findViews must run before registerReceiver, since the receiver touches views that findViews
	 * looks up. startService schedules the alarm on each create.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scroll_session_view_layout);
		application=(MainApplication)getApplication();
		startService();
		initVersion();
		applicationDB=ApplicationDB.getInstance(this);
		findViews();
		registerReceiver();
		new CheckError(this).process();
	}
	
	private void initVersion(){
		// Build.VERSION.SDK is a string, hence the parse. Above API 9 the policy watches the
		// calling thread, here the UI thread, for disk reads, disk writes and network use.
		if(Integer.parseInt(Build.VERSION.SDK)>Build.VERSION_CODES.GINGERBREAD){
			 StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder()
             .detectDiskReads()
             .detectDiskWrites()
             .detectNetwork();
             StrictMode.setThreadPolicy(builder.build());
		}
	}
	
	public void startService(){
		AlarmReceiver.initAlarm(this);
	}
	
	/**
	 * Static, so the alarm can be cancelled from code that has only a Context.
	 */
	public static void stopService(Context context){
		AlarmReceiver.cancelAlarm(context);
	}
	
	/**
	 * 初始化Views
	 */
	private void findViews(){
		// Order matters: initLeftMenuView sets identity_name and the menu buttons used later, and
		// headList must be found before initUser adds avatars to it.
		initHeadView();
		initLeftMenuView();
		showHeadListener();
		loadBar=(LinearLayout)findViewById(R.id.loadingbar);
		headList=(LinearLayout)findViewById(R.id.activity_session_view_head_list);
		user_identity_desc=(TextView)findViewById(R.id.user_identity_desc);
		schoolBtn=(Button)findViewById(R.id.session_view_school_content);
		schoolBtn.setOnClickListener(this);
		mes_none_image_view=(LinearLayout)findViewById(R.id.mes_none_image_view);
		mPullListView=(PullListView)findViewById(R.id.activity_session_view_list);
		// Pull-to-refresh stays off until sessionViewResult first shows a list.
		mPullListView.setPullToRefreshEnabled(false);
		initUser();
		initListView();
		more_progress=(LinearLayout)findViewById(R.id.more_progress);
	}
	
	
	/**
	 * 展开收起顶部头像
	 */
	private void showHeadListener(){
		session_view_head=(RelativeLayout)findViewById(R.id.session_view_top_head);
		session_view_top_close_btn=(Button)findViewById(R.id.close_top_btn);
		session_view_top_open_btn=(Button)findViewById(R.id.open_top_btn);
		
		// Closing hides the avatar bar and shows the open button; the open button does the reverse
		// and hides itself.
		session_view_top_close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				session_view_head.setVisibility(View.GONE);
				session_view_top_open_btn.setVisibility(View.VISIBLE);
			}
		});
		session_view_top_open_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				session_view_head.setVisibility(View.VISIBLE);
				session_view_top_open_btn.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * 初始化左边菜单
	 */
	private void initLeftMenuView(){
		identity_name=(TextView)findViewById(R.id.identity_name);
		identity_head_image=(ImageView)findViewById(R.id.identity_head_image);
		message_menu=(Button)findViewById(R.id.message_menu);
		address_list_menu=(Button)findViewById(R.id.address_list_menu);
		reminder_list_menu=(Button)findViewById(R.id.reminder_list_menu);
		setting_menu=(Button)findViewById(R.id.setting_menu);
		scrollLayout=(ScrollLayout)findViewById(R.id.scrollSessionViewLayout);
		message_menu.setOnClickListener(this);
		address_list_menu.setOnClickListener(this);
		reminder_list_menu.setOnClickListener(this);
		setting_menu.setOnClickListener(this);
		// Screen 1 shows first; open() toggles between screens 0 and 1.
		scrollLayout.setmDefaultScreen(1);
		identity=((MainApplication)getApplication()).getCurrentIdentity();
		if(identity!=null){
			identity_name.setText(identity.getName());
			AsyncIdentityHeadImage as=new AsyncIdentityHeadImage(this,"small",identity_head_image);
			as.execute(identity.getHeadUrl());
		}
	}
	
	/**
	 * 初始化对话 list
	 */
	private void initListView(){
		mListView=mPullListView.getRefreshableView();
		// Pulling down reloads from the server through downRefresh; loading more asks for the next
		// rows through upRefresh.
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh() {
				downRefresh();
			}

			@Override
			public void onLoadMore() {	
				upRefresh();
			}
		});
	}
	
	/**
	 * 对话列表为空时显示
	 */
	private void mesNone(){
		// Shows the empty icon only when there are no rows; otherwise the background is cleared.
		if(session_view_list.size()==0){
			mes_none_image_view.setBackgroundResource(R.drawable.mes_none_icon);
			mes_none_image_view.setPadding(0, 0, 0, 0);
		}
		else{
			mes_none_image_view.setBackgroundColor(Color.TRANSPARENT);
			mes_none_image_view.setPadding(0, 0, 0, 0);
		}
	}
	
	/**
	 * 设置用户描述
	 */
	private void set_user_identity_content(){
		// The text is parsed as HTML, so the <br/> puts the remark on a second line under the
		// name.
		String desc=application.getCurrentIdentity().getName();
		desc=desc+"<br/>";
		desc=desc+application.getCurrentIdentity().getRemark();
		user_identity_desc.setText(Html.fromHtml(desc));
		identity_name.setText(application.getCurrentIdentity().getName());
	}
	
	/**
	 * 初始化用户列表
	 */
	private void initUser(){
		// Resetting id_index keeps avatar ids equal to identity list indexes, which the click
		// handler needs; children are added in list order, which resetHeadList needs. The current
		// identity's avatar is enlarged by 14.
		id_index=0;
		for(Identity identity:application.getIdentityList()){
			if(application.getCurrentIdentity().getId()==identity.getId()){
				headList.addView(addUserHead(identity, 14));
			}
			else{
				headList.addView(addUserHead(identity, 0));
			}
		}
	}
	
	/**
	 * 初始化头文件
	 */
	private void initHeadView(){
		Button head_left_btn=(Button)findViewById(R.id.head_btn_left);
		// The left button toggles the side menu through onClick; the right one opens
		// WriteMessageActivity.
		head_left_btn.setOnClickListener(this);
		Button head_right_btn=(Button)findViewById(R.id.head_btn_rigth);
		TextView head_view_title=(TextView)findViewById(R.id.head_title);
		head_view_title.setText(R.string.session_view_head_title);
		head_right_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
    			Intent intent=new Intent();
    			intent.setClass(SessionViewActivity.this, WriteMessageActivity.class);
    			startActivity(intent);
    			Utils.enterAnim(SessionViewActivity.this);
			}
		});
	}
	
	/**
	 * 添加用户头像列表
	 * @param identity
	 * @param bigSize
	 * @return
	 */
	private View addUserHead(Identity identity,int bigSize){
		View view=LayoutInflater.from(this).inflate(R.layout.activity_session_view_head, null);
		ViewGroup.LayoutParams param=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(param);
		ViewHolder holder=new ViewHolder();
		holder.session_view_head_image=(ImageView)view.findViewById(R.id.head_image);
		holder.session_view_head_line=view.findViewById(R.id.head_line);
		holder.session_view_head_is_flag=(ImageView)view.findViewById(R.id.head_is_new);
		AsyncIdentityHeadImage as=new AsyncIdentityHeadImage(this, "small", holder.session_view_head_image);
		as.execute(identity.getHeadUrl(),"round");
		ImageViewUtil.setRoundedCornerBitmap(holder.session_view_head_image);
		ViewGroup.LayoutParams viewParam=holder.session_view_head_image.getLayoutParams();
		// Read before enlarging, so it holds the unscaled size. Example: width 60 with bigSize 14
		// gives 74, and normalSize stays 60.
		normalSize=viewParam.width;
		viewParam.width=viewParam.width+bigSize;
		viewParam.height=viewParam.height+bigSize;
		// Only an avatar added with a non-zero bigSize, the current identity's, keeps its
		// underline.
		if(bigSize==0){
			holder.session_view_head_line.setVisibility(View.INVISIBLE);
		}
		// The id is the identity's list index, read back by the click handler below.
		holder.session_view_head_image.setId(id_index);
		id_index++;
		// Switching identity: the new current identity is highlighted, its stored lastDate is
		// loaded, the list is emptied, badges are recounted on a worker, and downRefresh fetches
		// fresh rows. Online, downRefresh clears lastDate again, so the stored value is kept only
		// offline.
		holder.session_view_head_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				session_view_list_http_data=true;
				application.setCurrentIdentity(application.getIdentityList().get(v.getId()));
				loadBar.setVisibility(View.VISIBLE); 
				resetHeadList(false);
				// The first save for the new identity stores lastDate again.
				isSaveLastDate=true;
				isDeleteSessionView=true;
				lastDate=SharedPreferenceUtils.getString(SessionViewActivity.this, "zhjy", "lastDate"+application.getCurrentIdentity().getId());
				Utils.debug("get lastDate:"+lastDate);
				session_view_list=new ArrayList<SessionView>();
				new Thread(new GetSessionViewList(GetSessionViewList.GETNEWCOUNT)).start();
				downRefresh();
				setCurrentIdentityInfo();
			}
		});
		// The holder is stored as the tag so resetHeadList can reach the parts by child index.
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Parts of one avatar item: the image, the underline marking the current identity, and the
	 * new-message flag.
	 */
	private class ViewHolder{
		ImageView session_view_head_image;
		View session_view_head_line;
		ImageView session_view_head_is_flag;
	}
	
	/**
	 * 重置用户列表
	 */
	private synchronized void resetHeadList(boolean isReloadHeadUrl){
		// Child i is matched to identity i, so headList must hold the identities in list order.
		// Example: with normalSize 60 the current avatar becomes 74 by 74, every other one 60 by
		// 60, and a non-current one whose new count is above 0 shows its flag.
		for(int i=0;i<headList.getChildCount();i++){
			Identity identity=application.getIdentityList().get(i);
			ViewHolder holder=(ViewHolder)headList.getChildAt(i).getTag();
			if(identity.getId()==application.getCurrentIdentity().getId()){
				holder.session_view_head_line.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams viewParam=holder.session_view_head_image.getLayoutParams();
				viewParam.height=normalSize+14;
				viewParam.width=normalSize+14;		
				holder.session_view_head_is_flag.setVisibility(View.INVISIBLE);
			}
			else{
				holder.session_view_head_line.setVisibility(View.INVISIBLE);
				if(identity.getNewCount()>0){
					holder.session_view_head_is_flag.setVisibility(View.VISIBLE);
				}
				else{
					holder.session_view_head_is_flag.setVisibility(View.INVISIBLE);
				}
				ViewGroup.LayoutParams viewParam=holder.session_view_head_image.getLayoutParams();
				viewParam.height=normalSize;
				viewParam.width=normalSize;
			}
			// Fetches each avatar image again when asked, as onResume does when avatars already
			// exist.
			if(isReloadHeadUrl){
				AsyncIdentityHeadImage as=new AsyncIdentityHeadImage(this, "small", holder.session_view_head_image);
				as.execute(identity.getHeadUrl(),"round");
			}
		}
	}
	
	/**
	 * 重置用户新消息
	 */
	private void resetHeadNew(){
		// Runs on a worker thread; myHandler then calls resetHeadList to show the badges.
		// Identities missing from the database map get a count of 0, so their old badges clear.
		synchronized(Constant._WRITELOCK) {
			IdentityDBAdapter identityDBadapter = applicationDB.getIdentityAdapter();
			Map<Long,Integer> map=identityDBadapter.getNewCountForIdentityList();
			for(Identity identity:application.getIdentityList()){
				if(map.containsKey(identity.getId()))
					identity.setNewCount(map.get(identity.getId()));
				else
					identity.setNewCount(0);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.head_btn_left:
			open();
			break;
		case R.id.session_view_school_content:
			openSchoolInfo();
			break;
		case R.id.message_menu:
			open();
			break;
		case R.id.address_list_menu:
			// Leaving for another screen resets page so the next open() snaps to screen 0, and
			// marks the chosen menu item; onResume restores the highlights.
			page=1;
			message_menu.setBackgroundColor(Color.TRANSPARENT);
			address_list_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
			Intent intent=new Intent(this,AddressListActivity.class);
			startActivity(intent);
			Utils.enterAnim(this);
			break;
		case R.id.reminder_list_menu:
			page=1;
			message_menu.setBackgroundColor(Color.TRANSPARENT);
			reminder_list_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
			Intent remindIntent=new Intent(this,RemindActivity.class);
			startActivity(remindIntent);
			Utils.enterAnim(this);
			break;
		case R.id.setting_menu:
			page=1;
			message_menu.setBackgroundColor(Color.TRANSPARENT);
			setting_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
			Intent settingIntent=new Intent(this,SettingActivity.class);
			startActivity(settingIntent);
			Utils.enterAnim(this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 打开学校信息界面
	 */
	private void openSchoolInfo(){
		Intent i=new Intent();
		i.setClass(this, MessageUserInfoActivity.class);
		startActivity(i);
		Utils.enterAnim(this);
	}
	
	/**
	 * 后台执行对话列表相关任务，完成后按 code 通知 myHandler
	 */
	public class GetSessionViewList implements Runnable{
		/**
		 * Each code selects the work in run() and becomes msg.what, which myHandler tests; codes
		 * it does not test are ignored.
		 */
		public final static int GETSESSIONVIEW=1;
		public final static int GETNEWCOUNT=2;
		public final static int SAVESESSIONVIEW=3;
		public final static int GETNOTIFICATION=4;
		public final static int GETHTTPDROPDOWN=5;		
		public final static int GETREFRESHSELF=7;
		private Object[] params;
		private int code;
		/**
		 * objects carries the payload for each code. SAVESESSIONVIEW expects the response text and
		 * the follow-up count, and GETNOTIFICATION expects a PushMessage.
		 */
		public GetSessionViewList(int _code,Object ... objects){
			this.code=_code;
			this.params=objects;
		}
		@Override
		public void run() {
			Message msg=new Message();

			switch(code){
			case GETSESSIONVIEW:
				// In this file GETSESSIONVIEW is started only by myHandler, which passes the arg1
				// from the save: 10, -1 or -2.
				int count=-1;
				if(params!=null){
					count=Integer.parseInt(params[0].toString());
				}
				getSessionList(count);
				break;
			case GETNEWCOUNT:
				resetHeadNew();
				break;
			case SAVESESSIONVIEW:
				String result="";
				if(params!=null){
					result=params[0].toString();
				}
				// On a JSONException msg.obj stays unset, so the handler's parse throws inside its
				// catch and no list read follows.
				try {
					long identity_id=saveSessionViewList(result);
					msg.obj=identity_id;
					// arg1 carries the read count from callBackFunction through the handler to
					// GETSESSIONVIEW.
					msg.arg1=Integer.parseInt(params[1].toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GETNOTIFICATION:
				// Only the ids go into the bundle; the message load itself starts in the handler,
				// on the UI thread.
				if(params!=null){
					PushMessage message=(PushMessage)params[0];
					Bundle bundle=new Bundle();
					bundle.putLong("session_view_id", message.getSession_view_id());
					bundle.putLong("identity_id", message.getIdentity_id());
					msg.setData(bundle);
				}
				break;
			case GETREFRESHSELF:
				refreshSelf();
				break;
			}
			
			// what is set for every code, so the handler learns which task finished.
			msg.what=code;
			myHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Created on the UI thread with the activity, so every branch here runs on it.
	 */
	private Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==GetSessionViewList.GETSESSIONVIEW){
				// A full reload builds a new adapter, and a refreshSelf pass follows to take in
				// rows pushed meanwhile. Example: after an OTHERCODE reply on a cleared list,
				// count -1 reads 10 rows, then refreshSelf with notifyCount 2 reads 12.
				sessionViewResult(true);
				loadBar.setVisibility(View.GONE);
				new Thread(new GetSessionViewList(GetSessionViewList.GETREFRESHSELF)).start();
			}
			else if(msg.what==GetSessionViewList.GETNEWCOUNT){
				resetHeadList(false);	
			}
			else if(msg.what==GetSessionViewList.SAVESESSIONVIEW){
				try{
					long identity_id=Long.parseLong(msg.obj.toString());
					// A reply for the identity now shown is read back with the count from arg1;
					// one for another identity, as after a switch, only refreshes the new-message
					// counts.
					if(identity_id==application.getCurrentIdentity().getId()){
						new Thread(new GetSessionViewList(GetSessionViewList.GETSESSIONVIEW,msg.arg1)).start();
					}
					else{
						new Thread(new GetSessionViewList(GetSessionViewList.GETNEWCOUNT)).start();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			else if(msg.what==GetSessionViewList.GETNOTIFICATION){
				Bundle bundle=msg.getData();
				// Loads the pushed session's messages, passing this activity as the
				// MessageLoadHandler whose callBack is below.
				AsyncMessageLoader.getMessageList(bundle.getLong("session_view_id")+"", Long.MAX_VALUE+"",SessionViewActivity.this, SessionViewActivity.this, bundle.getLong("identity_id"));
			}
			else if(msg.what==GetSessionViewList.GETREFRESHSELF){
				// Keeps the adapter and swaps its data, so the scroll state is restored on the
				// same adapter.
				sessionViewResult(false);
			}
		}
	};
	
	/**
	 * 
	 * @param result
	 * @return identity_id
	 * @throws JSONException
	 */
	private long saveSessionViewList(String result) throws JSONException{
		// Rows are saved under the response's identity_id, which may no longer be the current one
		// after a switch. It is returned so the handler can compare it.
		JSONObject json=new JSONObject(result);
		long identity_id=json.getLong("identity_id");
		synchronized(Constant._WRITELOCK) {
			applicationDB = ApplicationDB.getInstance(this);
			// The adapter's return value becomes isDeleteSessionView for the next save.
			isDeleteSessionView=applicationDB.getSessionViewAdapter().saveSessionViewList(json.getJSONArray("list"), identity_id,isDeleteSessionView);
			// Example: a list whose last row has updatedAt X sets lastDate to X; an empty list
			// sets it to "".
			lastDate=getLastUpdateAt(json.getJSONArray("list"));
			if(json.getJSONArray("list")!=null){
				lastCount=json.getJSONArray("list").length();
			}
			if(isSaveLastDate){
				Utils.debug("save lastDate:"+lastDate);
				SharedPreferenceUtils.putString(this, "zhjy", "lastDate"+identity_id, lastDate);
				isSaveLastDate=false;
			}
		}
		return identity_id;
	}
	
	
	private String getLastUpdateAt(JSONArray jsonArray){
		// Takes the updatedAt of the last element; an empty or null array, or a last row without
		// that key, gives "".
		if(jsonArray!=null&&jsonArray.length()>0){
			try {
				return jsonArray.getJSONObject(jsonArray.length()-1).getString("updatedAt");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	/**
	 * 显示列表
	 */
	private void sessionViewResult(boolean isReload) {
		// Scroll state is saved before the data changes and restored after, so the user keeps
		// their place. Pull-to-refresh is switched back on at the end, lifting the lock set when a
		// refresh starts.
		Parcelable state = mListView.onSaveInstanceState();
		if(session_view_adapter!=null&&(!isReload)){
			session_view_adapter.setDataSource(session_view_list);
			session_view_adapter.notifyDataSetChanged();
		}
		else{
			session_view_adapter=new SessionViewAdapter(this,session_view_list,mPullListView);
			mListView.setAdapter(session_view_adapter);
		}
		mListView.onRestoreInstanceState(state);
		mesNone();
		resetHeadList(false);
		mPullListView.setPullToRefreshEnabled(true);
	}
	
	/**
	 * 获取消息列表信息 count大于0时从数据库取前count条记录，count为-1时在已有列表后追加10条记录，count为-2时从数据库取前lastCount条记录
	 * @param count
	 */
	private void getSessionList(int count){
		synchronized(Constant._WRITELOCK) {
			// Every branch reads from row 0 of the current identity's rows and replaces the list.
			if(count>0){
				session_view_list=applicationDB.getSessionViewAdapter().getSessionView(application.getCurrentIdentity().getId()+"",null,0,count);
			}
			else if(count==-1){
				// Grows the list by one page, read again from the top: unread rows sort first, so a
				// new page may hold rows that go before those shown. Example: size 20 reads rows 0 to
				// 29. A count of 0 or below -2 leaves the list unchanged.
				session_view_list=applicationDB.getSessionViewAdapter().getSessionView(application.getCurrentIdentity().getId()+"",null,0,session_view_list.size()+10);
			}
			else if(count==-2){
				// lastCount is the length of the last saved reply, so an httpRefresh reply shows
				// that many rows.
				session_view_list=applicationDB.getSessionViewAdapter().getSessionView(application.getCurrentIdentity().getId()+"",null,0,lastCount);
			}
		}
	}
	
	/**
	 * 打开小菜单
	 */
	private void open(){ 
		// Toggles between screens 0 and 1: page 1 goes to 0, page 0 goes back to 1.
		page=(page+1)%2; 
		scrollLayout.snapToScreen(page); 
	}


	private void registerReceiver() {
		IntentFilter filter=new IntentFilter();
		// Actions handled in receiverMessage; the receiver is unregistered in onDestroy.
		filter.addAction("com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION");
		filter.addAction("com.quatetix.zhjy.v2.notify.client.SESSION_VIEW_INIT");
		filter.addAction("com.quatetix.zhjy.v2.notify.client.SHANGE_SESSIONVIEW");
		// The flag form exists from API 33. RECEIVER_NOT_EXPORTED, and below it the app's signature
		// permission, keep other apps from delivering these actions.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
			this.registerReceiver(receiverMessage, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else{
			this.registerReceiver(receiverMessage, filter, NotificationService.PERMISSION, null);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume, and the first after SESSION_VIEW_INIT, empties the list and asks the
		// server from the start with an empty client_date.
		if(initHttpSessionView){
			session_view_list.clear();
			lastDate="";
			getHttpData(application.getCurrentIdentity().getId(),SessionViewActivity.OTHERCODE);
			initHttpSessionView=false;
		}
		// Set so the avatars below fetch their images again; cleared once done.
		reloadHeadUrl=true;
		is_notify_action=true;
		applicationDB=ApplicationDB.getInstance(this);
		address_list_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		reminder_list_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		setting_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_item_btn));
		message_menu.setBackgroundColor(getResources().getColor(R.color.nav_hover));
		// SESSION_VIEW_INIT empties headList, so it is rebuilt here; otherwise highlights and
		// badges are reset.
		if(this.headList.getChildCount()==0){
			initUser();
		}
		else{
			resetHeadList(reloadHeadUrl);
			reloadHeadUrl=false;
		}
		// Each resume recounts badges and re-reads the list from the database on worker threads.
		new Thread(new GetSessionViewList(GetSessionViewList.GETNEWCOUNT)).start();
		new Thread(new GetSessionViewList(GetSessionViewList.GETREFRESHSELF)).start();
		if(application.getCurrentIdentity()!=null){
			// Checked because set_user_identity_content appends the remark to the shown text.
			if(application.getCurrentIdentity().getRemark()!=null){
				setCurrentIdentityInfo();
			}
		}
	}
	
	private void setCurrentIdentityInfo(){
		this.identity=application.getCurrentIdentity();
		set_user_identity_content();
		AsyncIdentityHeadImage as=new AsyncIdentityHeadImage(this,"small",identity_head_image);
		as.execute(identity.getHeadUrl(),"rount");
	}
	
	private BroadcastReceiver receiverMessage=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Pushes are ignored while is_notify_action is false, which SHANGE_SESSIONVIEW with
			// flag 0 can set and onResume sets back to true.
			if("com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION".equals(action)){
				if(is_notify_action){
					String message=intent.getStringExtra("NOTIFICATION_MESSAGE");
					Gson gson=new Gson();
					PushMessage pushMessage=gson.fromJson(message, PushMessage.class);
					if(pushMessage!=null){
						// With no rows shown yet, the push's session date becomes lastDate and is
						// stored now, and isSaveLastDate is cleared so the next save does not
						// overwrite it.
						if(session_view_list.size()==0){
							mes_none_image_view.setBackgroundColor(Color.TRANSPARENT);
							mes_none_image_view.setPadding(0, 0, 0, 0);
							loadBar.setVisibility(View.VISIBLE);
							lastDate=pushMessage.getSesssion_view_updated_at();
							SharedPreferenceUtils.putString(SessionViewActivity.this, "zhjy", "lastDate"+application.getCurrentIdentity().getId(), lastDate);
							isSaveLastDate=false;
						}
						new Thread(new GetSessionViewList(GetSessionViewList.GETNOTIFICATION,pushMessage)).start();
						// The next refreshSelf reads one extra row per push. Counted under the lock
						// refreshSelf reads and resets it in, so no push falls between the two.
						synchronized(Constant._WRITELOCK) {
							notifyCount++;
						}
					}
				}
			}
			else if ("com.quatetix.zhjy.v2.notify.client.SESSION_VIEW_INIT".equals(action)) { 
				// Resets the screen: the avatar bar is reopened and emptied, and the next onResume
				// rebuilds it and reloads from the server.
				session_view_head.setVisibility(View.VISIBLE);
				session_view_top_open_btn.setVisibility(View.GONE);
				headList.removeAllViews();
				loadBar.setVisibility(View.VISIBLE);
				initHttpSessionView=true;
				isDeleteSessionView=true;
			}
			else if ("com.quatetix.zhjy.v2.notify.client.SHANGE_SESSIONVIEW".equals(action)) { 
				// flag 0 sets whether pushes are handled, flag 1 removes the notification with id
				// "-1", and any other value does nothing.
				int what=intent.getIntExtra("flag", 0);
				if(what==0){
					is_notify_action=intent.getBooleanExtra("is_notify_action", true);
				}
				else if(what==1){
					Notifier.removeNotification(SessionViewActivity.this, -1+"");
				}
			}
		}
	};
	
	private void unregisterReceiver(){
		unregisterReceiver(receiverMessage);
	}
	@Override
	public void onBackPressed() {
		// The first press arms exit for 2000 ms; a second press in that time sends the user to the
		// home screen without calling finish.
		if (isExit == false) {
    		isExit = true; 
    		Utils.showToast(this, "再按一次退出程序");
    		// Cancels a pending timer task so only the latest press sets the window.
    		if (task != null) { 
    			task.cancel(); 
    		}
    		task = new ExitTimerTask(); 
    		tExit.schedule(task, 2000); 
    	} 
    	else {
    		Intent intent=new Intent(Intent.ACTION_MAIN);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		startActivity(intent);
    	}  
	}
	
	class ExitTimerTask extends TimerTask { 
    	@Override
    	public void run() { 
    		isExit = false; 
    		hasTask = true; 
    	} 
    }

	
	/**
	 * Posts identity_id, client_date and user_id; the code comes back as requestCode in
	 * callBackFunction.
	 */
	public void getHttpData(long identity_id,int code) {
		Utils.debug("post lastDate--->:"+lastDate);
        List<NameValuePair> params=new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("identity_id", identity_id+""));
        params.add(new BasicNameValuePair("client_date", lastDate));
        params.add(new BasicNameValuePair("user_id", application.getCurrentUser().getId()+""));
        HttpListView http=new HttpListView(this, Constant.HTTP.HOST+"session_view_v2.action", params);
        http.execute(code+"");
	}

	@Override
	public Object callBackFunction(String result, int requestCode) {
		// Only the three list codes are handled, each reply saved on a worker with its read count.
		// A null reply, taken as a network failure, shows the rows already stored instead.
		if(requestCode==SessionViewActivity.OTHERCODE||requestCode==SessionViewActivity.DOWNHTTPCODE||requestCode==GROUPHTTPCODE){
			if(result!=null){
				if(requestCode==OTHERCODE){
					new Thread(new GetSessionViewList(GetSessionViewList.SAVESESSIONVIEW,result,-1)).start();
				}
				else if(requestCode==DOWNHTTPCODE){
					new Thread(new GetSessionViewList(GetSessionViewList.SAVESESSIONVIEW,result,10)).start();
				}else if(requestCode==GROUPHTTPCODE){
					new Thread(new GetSessionViewList(GetSessionViewList.SAVESESSIONVIEW,result,-2)).start();
				}
			}
			else{
				Utils.showToast(this, "您的网络连接好像有问题，检查下吧！");
				// Reads the first 10 stored rows on this thread, without a worker.
				this.getSessionList(10);
				Utils.debug("aaaaa 2 3 :"+session_view_list.size());
				sessionViewResult(true);
				loadBar.setVisibility(View.GONE);
			}
			// Ends the pull animation for both outcomes; pull-to-refresh itself is switched back
			// on by sessionViewResult.
			mPullListView.onRefreshComplete();
		}
		return null;
	}



	@Override
	public void callBack(long current_identity_id) {
		Utils.debug("current1:"+application.getCurrentIdentity().getId()+"---"+current_identity_id);
		if(application.getCurrentIdentity().getId()==current_identity_id){
			new Thread(new GetSessionViewList(GetSessionViewList.GETREFRESHSELF)).start();
			loadBar.setVisibility(View.GONE);
		}
		else{
			new Thread(new GetSessionViewList(GetSessionViewList.GETNEWCOUNT)).start();
		}
		
	}

	private void upRefresh(){
		// Pull-to-refresh stays off while a request is out; sessionViewResult or the offline
		// branch switches it back on.
		mPullListView.setPullToRefreshEnabled(false);
		if(NetConnnection.isNetworkAvailable(this)){
			Utils.debug("isDeleteSessionView:"+isDeleteSessionView);
			// Loads more: lastDate is left as the last reply set it, and the reply is read back
			// with count -1, one more page.
			getHttpData(application.getCurrentIdentity().getId(),SessionViewActivity.OTHERCODE);
		}
		else{
			Utils.showToast(this, "您的网络连接好像有问题，检查下吧！");
			mPullListView.onRefreshComplete();
			mPullListView.setPullToRefreshEnabled(true);
		}
	}
	
	/**
	 * 下拉刷新
	 */
	public void downRefresh(){
		mPullListView.setPullToRefreshEnabled(false);
		if(NetConnnection.isNetworkAvailable(this)){
			// Online, the next save gets the reset flag and client_date is sent empty; the reply
			// is read back as 10 rows.
			isDeleteSessionView=true;
			lastDate="";
			getHttpData(application.getCurrentIdentity().getId(),SessionViewActivity.DOWNHTTPCODE);
		}
		else{
			// Offline, stored rows are shown, and the next save neither gets the reset flag nor
			// stores lastDate.
			this.getSessionList(10);
			Utils.debug("aaaaa 2 3 :"+session_view_list.size());
			sessionViewResult(true);
			loadBar.setVisibility(View.GONE);
			isDeleteSessionView=false;
			isSaveLastDate=false;
			mPullListView.onRefreshComplete();
			mPullListView.setPullToRefreshEnabled(true);
		}
	}
	
	/**
	 * 执行下拉刷新
	 */
	public void httpRefresh(){
		// Asks by row count instead of date: client_count is the number of rows shown, and the
		// reply is read back with count -2, as many rows as it held.
		isDeleteSessionView=true;
		List<NameValuePair> params=new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("identity_id",application.getCurrentIdentity().getId()+""));
        params.add(new BasicNameValuePair("client_count",   session_view_list.size()+""));
        params.add(new BasicNameValuePair("user_id", application.getCurrentUser().getId()+""));
        HttpListView http=new HttpListView(this, Constant.HTTP.HOST+"session_view_v2.action", params);
        http.execute(SessionViewActivity.GROUPHTTPCODE+"");
	}
	
	
	/**
	 * 用于刷新当前列表的同步函数
	 */
	private void refreshSelf(){
		synchronized(Constant._WRITELOCK) {
			int count=0;
			// Reads at least 10 rows, more when the list plus pending pushes exceed that. Example:
			// 7 rows with 2 pushes reads 10; 15 rows with 3 pushes reads 18. notifyCount is reset
			// under the same lock the receiver counts in.
			if((session_view_list.size()+notifyCount)<10){
				count=10;
			}
			else {
				count=(session_view_list.size()+notifyCount);
			}
			getSessionList(count);
			notifyCount=0;
		}
	}

}
