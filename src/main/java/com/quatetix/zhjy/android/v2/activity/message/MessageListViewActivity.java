/*
 * Shows one conversation's messages and lets the user reply with text, emoticons and a photo.
 * Messages are read five at a time from the local database into totalMessageList, which backs the
 * list adapter, and server replies are merged into the same list and database. A send first stores
 * a pending row, then posts to the server on a worker thread; myHandler gets the reply back on the
 * UI thread, where the pending row is swapped for the server's copies. A broadcast from the
 * notification service calls httpGetData, whose reply reaches callBackFunction. Deletes go through
 * DeleteMessageThread and the same handler.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.RemindEditActivity;
import com.quatetix.zhjy.android.v2.activity.adapter.FaceImageAdapter;
import com.quatetix.zhjy.android.v2.activity.message.dialog.MessageListDialog;
import com.quatetix.zhjy.android.v2.activity.message.entity.PushMessage;
import com.quatetix.zhjy.android.v2.activity.util.AsyncMessageImageLoad;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.EmotionUtils;
import com.quatetix.zhjy.android.v2.activity.util.FormFile;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.HttpRequestUtil;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.MessageDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.SessionViewDBAdapter;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.Message;
import com.quatetix.zhjy.android.v2.entity.SessionView;
import com.quatetix.zhjy.android.v2.notify.client.service.NotificationService;
import com.quatetix.zhjy.android.v2.widget.GridViewScrollLayout;
import com.quatetix.zhjy.android.v2.widget.GridViewScrollLayout.PageListener;
import com.quatetix.zhjy.android.v2.widget.MessageListView;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one session view, passed in as the "notify_data" intent extra; it finishes at once
 * when that extra is missing.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MessageListViewActivity extends Activity implements OnClickListener,
		HttpListView.HttpHandler {
	private Button backBtn;
	private TextView head_title;

	private Button messagePhoto, messagePic;

	private Button message_send, message_attactment_btn;

	/**
	 * Dialog shared by every row's long press. message_action sets its delete, remind and forward
	 * buttons again on each press, so they act on the message that was pressed last.
	 */
	private MessageListDialog message_dialog;

	/**
	 * Attachment panel with the camera and gallery buttons. The attachment button toggles it, and
	 * tapping the text field or the face button hides it.
	 */
	private LinearLayout message_attactment_control;

	private ImageView message_send_img;
	private Button messageFace;

	/**
	 * Emoticon pager panel. The face button shows it and tapping the text field hides it.
	 */
	private  LinearLayout message_face_control;
	private EditText message_content;

	/**
	 * Preview strip for a picked image. It becomes visible in onActivityResult once the small copy
	 * decodes, and clearSendData hides it again.
	 */
	private FrameLayout message_img_control;

	private GridView gridView;

	/**
	 * Timer made fresh on each emoticon tap; it dismisses the enlarged-face popup after 200 ms and
	 * then cancels itself.
	 */
	private Timer timer;

	/**
	 * Popup showing the tapped emoticon. A new one is made only when none is showing, so quick
	 * taps reuse the visible popup.
	 */
	private PopupWindow popupWindow;

	private ImageView imageView;

	String myHeadUrl; // 当前用户的图像url

	String otherHeadUrl; // 对方的图像地址

	/**
	 * SEND_CODE, CANCEL_NOTIFY and DELETE_MESSAGE are 'what' values for myHandler. INIDCODE and
	 * UPDATE_CODE are request codes passed to HttpListView.execute, which callBackFunction
	 * switches on. The numbers overlap (0 and 1) across these two channels only.
	 */
	private final static int SEND_CODE  = 0;
	private final static int UPDATE_CODE = 1;
	private final static int CANCEL_NOTIFY = 1;

	private final static int DELETE_MESSAGE = 2;

	/**
	 * Both adapters come from the single ApplicationDB instance set up in onCreate.
	 */
	private SessionViewDBAdapter sessionViewAdapter;
	private MessageDBAdapter messageAdapter;
	
	private ApplicationDB applicationDB;
	/**
	 * Made for each matching push broadcast, to post CANCEL_NOTIFY four seconds later.
	 */
	private Timer notify_timer;

	private NotificationManager notificationManager; //通知管理
	private static final int INIDCODE = 0;
	
	/**
	 * Copy of pageCount, set in setGrid and used as its loop bound.
	 */
	private int PageCount ;

	/**
	 * Set from the preview result's "isCompress" extra. true gives a 600 thumb and false a 1200
	 * one when the image is compressed.
	 */
	private boolean isCompress = true;

	private MainApplication application;

	/**
	 * Backing list of the adapter. Pages load in "sended_at desc" order, and getView reads the
	 * list from the end, so position 0 is the last element.
	 */
	private List<Message> totalMessageList = new ArrayList<Message>();

	/**
	 * Number of the last local page loaded. Page 1 is read in initLocalMessage, and OnReceiveData
	 * raises it before it reads the next page.
	 */
	private int message_page = 1;
	
	private final int PAGESIZE = 5;
	/**
	 * Compose area. It is hidden when the receiver user type is 2, so that kind of session is
	 * read-only here.
	 */
	private RelativeLayout message_list_write_control;

	private MessageListView messageListView;

	// android 更新 ui
	Handler refreshHandler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			OnReceiveData();
		}

	};
	
	private ProgressBar head_progressBar;
	
	/**
	 * Made on the activity's creating thread, so results posted by SendMessageThread,
	 * DeleteMessageThread and the notify timer are handled on the UI thread, where views and the
	 * list can be touched.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Send reply. A null, empty or "-1" result, a JSON parse error or a result other than
			// "success" all go to sendFailureMessage with the pending id. For "success", the
			// pending row is replaced by the messages the server returns.
			if(msg.what == SEND_CODE) {
				
				String result = msg.getData().getString("result");
				String wait   = msg.getData().getString("message_id");
				if (result != null && !result.equals("")) {
					try {
						if(result.equals("-1")){
							sendFailureMessage(wait,"发送失败");
						}else {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.getString("result").equals("success")) {
								
								Gson gson = new Gson();
								String messageStr = jsonObject.getString("message");
								System.out.println("message:"+messageStr);
								Message message = gson.fromJson(messageStr, Message.class);
								// The pending entry leaves the in-memory list here, and
								// messageAddViewAndSave then deletes its database row with the
								// same id before it inserts the server copies.
								removeMessage(wait);
								// Compressed copies of an attached image were written under
								// CachePath plus this same id, so the directory is dropped once
								// the server has the message.
								File imageTemp = new File(Constant.HTTP.CachePath+wait);
								Utils.deleteDir(imageTemp);
								message.setServerMessageId(message.getId());
								message.setId(Long.parseLong(wait));
								// Only "messageList" and "session_view" of the reply are stored;
								// they update both the list and the session summary row.
								messageAddViewAndSave(wait,jsonObject.getJSONArray("messageList"), jsonObject.getJSONObject("session_view"));
								scrollViewBottom();
							} else {
								String info = jsonObject.getString("resultinfo");
								sendFailureMessage(wait, null);
								Utils.showToast(MessageListViewActivity.this, info);
							}
						}
					} catch (JSONException e) {
						sendFailureMessage(wait,"发送失败");
						e.printStackTrace();
					}
				}else {
					sendFailureMessage(wait, "发送失败");
				}
			}else if(msg.what == CANCEL_NOTIFY){
				// Cancels the status-bar notification tagged with this session view's id and icon
				// id, then stops the one-shot timer that asked for it.
				notificationManager.cancel(session_view.getId()+"",R.drawable.notification);
				notify_timer.cancel();
			}else if(msg.what == DELETE_MESSAGE){
				
				String result = msg.getData().getString("result");
				long message_id = msg.getData().getLong("message_id");
				try {
					if(result != null && !result.equals("")){
						JSONObject jsonObject = new JSONObject(result);
						if(jsonObject.getString("result").equals("success")){
							deleteMessage(message_id);
						}else if(jsonObject.getString("result").equals("last")){
							deleteMessage(message_id);
							MessageListViewActivity.this.finish();
							Utils.exitAnim(MessageListViewActivity.this);
						}else {
							Utils.showToast(MessageListViewActivity.this, "删除失败，请查看网络");
						}
					}else {
						Utils.showToast(MessageListViewActivity.this, "删除失败，请查看网络");
					}
				} catch (JSONException e) {
					Utils.showToast(MessageListViewActivity.this, "删除失败，请查看网络");
					e.printStackTrace();
				}
				
			}
		}
	};

	String imageBigPath,imageBigTempPath;
	String imageSmallPath;
	String imageMessageId;

	private SessionView session_view;

	private View holderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_listview);
		// 检测主线程的磁盘读写和网络访问
		if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.GINGERBREAD){
			StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork();
			StrictMode.setThreadPolicy(builder.build());
		}
		this.message_dialog      = new MessageListDialog(this, R.style.dialog);
		this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		this.application         = (MainApplication) getApplication();
		// Caches the current identity's head image at "middle" size before any row asks for it.
		ImageViewUtil.setCacheImage(application.getCurrentIdentity().getHeadUrl(), "middle", application.getCurrentIdentity().getId());
		this.session_view        = (SessionView) getIntent().getSerializableExtra("notify_data");
		if(this.session_view == null){
			finish();
			return;
		}
		this.applicationDB        = ApplicationDB.getInstance(this);
		this.messageAdapter       = applicationDB.getMessageAdapter();
		this.sessionViewAdapter = applicationDB.getSessionViewAdapter();
		// Marks the session read, both on the server and in the local table, as soon as it opens.
		httpGetUpdateSessionView();
		// Builds the views and loads the first local page, so the adapter has data before the
		// receiver can deliver new messages.
		this.findViews();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION");
		// The receiver is registered last and unregistered in onDestroy. Only senders holding the
		// app's notify permission (the app itself) reach it.
		this.registerReceiver(receiverMessage, filter, NotificationService.PERMISSION, null);
	}

	/**
	 * Binds widgets and click handlers. curPage must be found before initFace, because setGrid
	 * fills it, and messageListView before initLocalMessage, which sets its adapter.
	 */
	private void findViews() {
		this.head_title = (TextView) findViewById(R.id.title);
		this.head_title.setText(session_view.getTopicName());
		message_img_control = (FrameLayout) findViewById(R.id.message_img_control);
		messagePhoto = (Button) findViewById(R.id.message_photo_btn);
		messagePhoto.setOnClickListener(this);
		messagePic = (Button) findViewById(R.id.message_pic_btn);
		messagePic.setOnClickListener(this);
		message_content = (EditText) findViewById(R.id.message_content);
		// Tapping into the text field closes whichever emoticon or attachment panel is open, so
		// the keyboard is not stacked on a panel.
		message_content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (message_face_control.getVisibility() == View.VISIBLE || message_attactment_control.getVisibility() == View.VISIBLE) {
					message_face_control.setVisibility(View.GONE);
					message_attactment_control.setVisibility(View.GONE);
				}
			}
		});
		message_list_write_control = (RelativeLayout) findViewById(R.id.message_list_write_control);
		message_attactment_btn = (Button) findViewById(R.id.message_attactment_btn);
		message_attactment_btn.setOnClickListener(this);
		message_send_img = (ImageView) findViewById(R.id.message_send_img);
		message_send_img.setOnClickListener(this);
		message_attactment_control = (LinearLayout) findViewById(R.id.message_attactment_control);
		this.backBtn = (Button) findViewById(R.id.back);
		this.backBtn.setOnClickListener(this);
		message_send = (Button) findViewById(R.id.message_send_btn);
		message_send.setOnClickListener(this);
		messageFace = (Button) findViewById(R.id.message_face_btn);
		messageFace.setOnClickListener(this);
		message_face_control = (LinearLayout) findViewById(R.id.message_face_control);
		
		curPage = (GridViewScrollLayout) findViewById(R.id.scrollLayout);
		messageListView = (MessageListView) findViewById(R.id.message_listView);
		
		initFace();
		
		initScrollView();
		initLocalMessage();
		// Same receiver-type check as in message_action, where forwarding is hidden for this type.
		if(session_view.getReceiverUserType() == 2){
			message_list_write_control.setVisibility(View.GONE);
		}
	}

	private void initScrollView() {
		
	}

	/**
	 * Loads the next older page and puts it in front. Each message is inserted at index 0, so a
	 * page read newest-first as m6..m10 lands reversed, leaving m10 first and m6 just before the
	 * earlier page.
	 */
	protected void OnReceiveData() {
		message_page++;
		head_progressBar.setVisibility(View.GONE);
		List<Message> messageList = applicationDB.getMessageAdapter().getMessageList(this.session_view.getId()+"", message_page, PAGESIZE, "sended_at desc");
		for(Message message:messageList){
			totalMessageList.add(0, message);
		}
		messageListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Marks the session read before leaving, so the list screen does not show it as new.
			httpGetUpdateSessionView();
			MessageListViewActivity.this.finish();
			Utils.exitAnim(MessageListViewActivity.this);
			break;
		case R.id.message_send_img:
			// Re-opens the staged image for preview. Request code 3 is the onActivityResult case
			// that reads "image_path" and "isCompress" and recompresses.
			Utils.preview(this, imageBigPath, true, 3,false);
			break;
		case R.id.message_attactment_btn:
			// Toggles the attachment panel and hides the keyboard when it opens. The face panel is
			// closed in both branches.
			if (message_attactment_control.getVisibility() == View.GONE) {
				message_attactment_control.setVisibility(View.VISIBLE);
	                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(message_content.getWindowToken(), 0);
			} else {
				message_attactment_control.setVisibility(View.GONE);
			}
			message_face_control.setVisibility(View.GONE);
			break;
		case R.id.message_send_btn:
			// Sends the typed text with the staged image path. That path is null before any pick
			// and "" after clearSendData, and sendData handles both as no image.
			sendData(message_content.getText().toString(),imageBigPath,true,null);
			break;
		case R.id.message_face_btn:
			// Shows the emoticon pager without toggling and closes the attachment panel.
			message_face_control.setVisibility(View.VISIBLE);
			message_attactment_control.setVisibility(View.GONE);
			break;
		case R.id.message_photo_btn:
			// The camera writes to zhjy.jpg at the root of external storage. Request code 2 in
			// onActivityResult reads that same path back, since the intent returns no data.
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 下面这句指定调用相机拍照后的照片存储的路径
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, 
					Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "zhjy.jpg")));
			startActivityForResult(cameraIntent, 2);
			break;
		case R.id.message_pic_btn:
			Intent picIntent = new Intent(Intent.ACTION_PICK, null);
			picIntent.setType("image/*");
			picIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(picIntent, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * 请求当前会话的新消息
	 */
	private void httpGetData() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session_view_id",session_view.getId()+""));
		params.add(new BasicNameValuePair("user_id",((MainApplication)getApplication()).getCurrentUser().getId()+""));
		SQLiteDatabase db = messageAdapter.databaseFactory(true);
		params.add(new BasicNameValuePair("lastMessageId",messageAdapter.maxId(db, session_view.getId()+"", "server_message_id").getServerMessageId()+""));
		db.close();
		HttpListView http = new HttpListView(this, Constant.HTTP.HOST+"message_list.action",params);
		http.execute(INIDCODE+"");
	}
	
	/**
	 * 更新会话状态，并将本地会话标记为已读
	 */
	private void httpGetUpdateSessionView() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session_view_id",session_view.getId()+""));
		HttpListView http = new HttpListView(this, Constant.HTTP.HOST+"update_session_view.action",params);
		http.execute(UPDATE_CODE+"");
		sessionViewAdapter.updateIsNew(session_view.getId()+"");
	}
	
	/**
	 * Every SHOW_NOTIFICATION broadcast fetches new messages for this session. A null push payload
	 * stops after that fetch.
	 */
	private BroadcastReceiver receiverMessage = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			Gson gson = new Gson();
			if("com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION".equals(action)){ 
				Utils.debug("message list notification ");
				httpGetData();
				String message = intent.getStringExtra("NOTIFICATION_MESSAGE"); 
				PushMessage pushMessage = gson.fromJson(message, PushMessage.class);
				if(pushMessage == null){
					return;
				}
				// Only a push for the current identity and this session view schedules the
				// notification cancel. Other sessions keep their notifications.
				if(application.getCurrentIdentity().getId() == pushMessage.getIdentity_id() && session_view.getId() == pushMessage.getSession_view_id()){
					scrollViewBottom();
					notify_timer = new Timer();
					// The timer thread only posts CANCEL_NOTIFY, so the cancel and the timer
					// shutdown run in myHandler on the UI thread.
					notify_timer.schedule(new TimerTask() {
						@Override
						public void run() {
							android.os.Message msg = new android.os.Message();
							msg.what = MessageListViewActivity.CANCEL_NOTIFY;
							myHandler.sendMessage(msg);
						}
					}, 4000);
				}
			}
		}
	};
	/**
	 * Replaces the list field with page 1 before setAdapter. The adapter reads the field on every
	 * call, so it must point at the loaded page by then.
	 */
	private void initLocalMessage() {
		myHeadUrl = application.getCurrentIdentity().getHeadUrl();
		totalMessageList = applicationDB.getMessageAdapter().getMessageList(this.session_view.getId()+"", message_page, PAGESIZE, "sended_at desc");
        messageListView.setAdapter(messageListViewAdapter);
	}

	/**
	 * 保存消息列表并更新会话
	 */
	private void messageAddViewAndSave(String wait,JSONArray jsonArray,JSONObject sessionJSON) {
		try {
			Gson gson = new Gson();
			Utils.debug("message list"+ jsonArray + "    update sessionView:"+sessionJSON.toString());
			SQLiteDatabase db = messageAdapter.databaseFactory(true);
			if(wait!=null)
				db.delete("messages", "id = ?", new String[]{wait});
			// With the clock at T ms, a reply of three messages gets local ids T, T+1 and T+2.
			long id = new Date().getTime();
			for (int i = 0; i < jsonArray.length(); i++) {
				Message message = gson.fromJson(jsonArray.getString(i), Message.class);
				if(message != null){
					message.setServerMessageId(message.getId());
					// The server id moves to serverMessageId, and the local id becomes the current
					// time in milliseconds, one more for each further message of the reply.
					message.setId(id++);
					// A message is added to the screen only when insert returns more than zero, so
					// the list follows what reached the table.
					if(messageAdapter.insert(db, message) > 0){
						totalMessageList.add(message);
					}
				}
			}
			messageListViewAdapter.notifyDataSetChanged();
			// Rewrites the session summary from the server's session JSON for this session and the
			// current identity.
			sessionViewAdapter.updateFromLast(db, sessionJSON, this.session_view.getId()+"", application.getCurrentIdentity().getId()+"");
			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the message from the list and the table, then rebuilds the session summary from what
	 * remains. Null JSON and a null identity are passed since no server data exists here.
	 */
	private void deleteMessage(long message_id){
		
		removeMessage(message_id+"");
		this.messageAdapter.delete("messages", message_id+"");
		try {
			SQLiteDatabase db = messageAdapter.databaseFactory(true);
			applicationDB.getSessionViewAdapter().updateFromLast(db, null,session_view.getId()+"", null);
			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh row view for one message, without recycling, using the same status rules as
	 * the adapter's getView. The sender decides between the "me" and "you" layouts.
	 */
	private View singleMessage(Message message) {
		Identity current_identity = application.getCurrentIdentity();
		LayoutInflater inflater = LayoutInflater.from(MessageListViewActivity.this);
		View view = null;
		if(message.getSendIdentityId() == current_identity.getId()){
			view = inflater.inflate(R.layout.activity_message_list_item_me,null);
		}else {
			view = inflater.inflate(R.layout.activity_message_list_item_you,null);
		}
		ViewHolder holder = new ViewHolder();
		holder.single_message_content = (TextView) view.findViewById(R.id.single_message_content);
		holder.single_message_date = (TextView) view.findViewById(R.id.single_message_date);
		holder.single_message_head_image = (ImageView) view.findViewById(R.id.single_message_head_url);
		holder.single_message_pic         = (ImageView) view.findViewById(R.id.single_message_pic);
		holder.single_message_resend      = (ImageView) view.findViewById(R.id.single_message_resend);
		holder.single_message_progress_bar      =(ProgressBar) view.findViewById(R.id.single_message_projress_bar);
		holder.single_message_pic_progress_bar  =(RelativeLayout) view.findViewById(R.id.single_message_pic_projress_bar);
		holder.message_id = message.getId();
		holder.single_message_content.setText(message.getContents());
		EmotionUtils.convertEmotionForTextView(holder.single_message_content,true);
		holder.single_message_date.setText(Utils.convertDate(message.getSendedAt()));
		if(message.getSendIdentityId() == application.getCurrentIdentity().getId()){
			ImageViewUtil.loadImage(holder.single_message_head_image, application.getCurrentIdentity().getHeadUrl(), "small", view,message
					.getSendIdentityId());
		}else {
			ImageViewUtil.loadImage(holder.single_message_head_image, message.getSendIdentityHeadUrl(), "small", view,message
					.getSendIdentityId());
		}
		// The middle-size picture is cached under sendIdentityId/message/middle/messageId/ as
		// message.jpg. That path is also what forwarding gets as tempPath.
		AsyncMessageImageLoad imageLoad = new AsyncMessageImageLoad(message.getSendIdentityId()+File.separator+"message"+File.separator+"middle"+File.separator+message.getId()+File.separator,"message.jpg",this, holder.single_message_pic,holder.single_message_pic_progress_bar);
		final String tempPath = imageLoad.getImagePath();
		Utils.debug("type:" + message.getContents() + "-->" + message.getMessage_type());
		// STATUS[1] (pending) shows the send spinner. STATUS[2] (failed) shows the resend button
		// and the local small image. Any other status loads the server picture.
		if(message.getStatus() == Message.STATUS[1]){
			holder.single_message_progress_bar.setVisibility(View.VISIBLE);
			holder.single_message_pic_progress_bar.setVisibility(View.GONE);
			if(message.getSmallImageUrl()!=null&&!message.getSmallImageUrl().equals("")&&!message.getSmallImageUrl().equals("0")){
				
				Drawable drawable = BitmapDrawable.createFromPath(message.getImageUrl());
				if (drawable != null) {
					holder.single_message_pic_progress_bar.setVisibility(View.VISIBLE);
				}
			}
		}else if(message.getStatus() == Message.STATUS[2]){
			holder.single_message_resend.setVisibility(View.VISIBLE);
			if(message.getSmallImageUrl()!=null&&!message.getSmallImageUrl().equals("")&&!message.getSmallImageUrl().equals("0")){
				Drawable drawable = BitmapDrawable.createFromPath(message.getSmallImageUrl());
				if (drawable != null) {
					holder.single_message_pic.setBackgroundDrawable(drawable);
					holder.single_message_pic.setVisibility(View.VISIBLE);
				}
			}
			holder.single_message_pic_progress_bar.setVisibility(View.GONE);
			holder.single_message_resend.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// 重新发送失败的消息
					holder.single_message_progress_bar.setVisibility(View.VISIBLE);
					holder.single_message_resend.setVisibility(View.GONE);
					// Resend reuses the message's own id and image path with is_add_view false, so
					// no second pending row is stored.
					sendData(message.getContents(),message.getImageUrl(),false, message.getId()+"");
				}
			});
		}else {
			holder.single_message_pic_progress_bar.setVisibility(View.GONE);
			if(message.getImageUrl()!=null&&!message.getImageUrl().equals("0")){
				// Server picture URL: OLDHOST + imageUrl + "/middle/" + last path segment +
				// ".png". For imageUrl "a/b/c" that is OLDHOST + "a/b/c/middle/c.png".
				final String[] name = message.getImageUrl().split("/");
				holder.single_message_pic_progress_bar.setVisibility(View.VISIBLE);
				Utils.debug("--"+Constant.HTTP.OLDHOST+message.getImageUrl()+File.separator+"middle"+File.separator+name[name.length-1]+".png");
				imageLoad.execute(Constant.HTTP.OLDHOST+message.getImageUrl()+File.separator+"middle"+File.separator+name[name.length-1]+".png");
				holder.single_message_pic.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
		        		intent.putExtra("image_path", imageBigPath);
		        		intent.putExtra("is_edit", false);
		        		intent.putExtra("isReload", true);
		        		intent.putExtra("message", message);
		        		intent.setClass(MessageListViewActivity.this, LookPicActivity.class);
		        		MessageListViewActivity.this.startActivity(intent);
		        		Utils.enterAnim(MessageListViewActivity.this);
					}
				});
			}else {
				Utils.debug("---"+message.getContents());
				holder.single_message_pic.setVisibility(View.GONE);
			}
		}
		
		holder.single_message_pic.setTag(R.id.message_big_image_url, message.getImageUrl());
		holder.single_message_pic.setTag(R.id.message_small_image_url, message.getSmallImageUrl());
		view.setTag(holder);
		message_action(view, message, tempPath, holder);
		return view;
	}

	/**
	 * Gives both the picture and the whole row a long-press handler that opens the shared dialog.
	 * holderView records the pressed view, and the buttons capture this message and its cached
	 * picture path.
	 */
	private void message_action(final View view,final Message message,final String tempPath,ViewHolder holder) {
		holder.single_message_pic.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				MessageListViewActivity.this.holderView = v;
				if(session_view.getReceiverUserType() == 2){
					message_dialog.setZhuanFaButton(View.GONE);
				}
				message_dialog.deleteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						message_delete(message);
					}
				});
				message_dialog.tixingButton.setOnClickListener( new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						message_tixing(message);
					}
				});
				message_dialog.zhuanfaButton.setOnClickListener( new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						message_zhuanfa(message,tempPath);
					}
				});
				message_dialog.show();
				
			}
		});
		view.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				MessageListViewActivity.this.holderView = v;
				if(session_view.getReceiverUserType() == 2){
					message_dialog.setZhuanFaButton(View.GONE);
				}
				message_dialog.deleteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						message_delete(message);
					}
				});
				message_dialog.tixingButton.setOnClickListener( new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						message_tixing(message);
					}
				});
				message_dialog.zhuanfaButton.setOnClickListener( new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						message_zhuanfa(message,tempPath);
					}
				});
				message_dialog.show();
				
			}
		});
		
	}

	/**
	 * Forwards the message to the compose screen. For a type equal to STATUS[0], the stored image
	 * URL and the cached middle picture are passed as local. Otherwise the thumb and small copies
	 * under CachePath/messageId are passed. The session is marked read and this screen closes.
	 */
	private void message_zhuanfa(Message message,String imageUrl) {
		Intent intent = new Intent();
		intent.putExtra("content", message.getContents());
		this.httpGetUpdateSessionView();
		if(message.getMessage_type() == Message.STATUS[0]){
			intent.putExtra("image_path", message.getImageUrl());
			intent.putExtra("local", true);
			intent.putExtra("pic",imageUrl);
		}else {
			intent.putExtra("image_path", Constant.HTTP.CachePath+message
					.getId()+File.separator+"thumb"+File.separator+"view.jpg");
			intent.putExtra("local", false);
			intent.putExtra("pic",Constant.HTTP.CachePath+message.getId()+File.separator+"small"+File.separator+"view.jpg");
		}
		intent.setClass(MessageListViewActivity.this, WriteMessageActivity.class); 	
		message_dialog.dismiss();
		MessageListViewActivity.this.startActivity(intent);
		MessageListViewActivity.this.finish();
		Utils.enterAnim(MessageListViewActivity.this);
	}

	/**
	 * Opens the reminder editor prefilled with the message text, after marking the session read,
	 * and closes this screen.
	 */
	private void message_tixing(Message message) {
		Intent intent = new Intent();
		intent.setClass(MessageListViewActivity.this, RemindEditActivity.class); 
		httpGetUpdateSessionView();
		intent.putExtra("content", message.getContents());
		message_dialog.dismiss();
		MessageListViewActivity.this.startActivity(intent);
		MessageListViewActivity.this.finish();
		Utils.enterAnim(MessageListViewActivity.this);
	}

	/**
	 * Messages with STATUS[0] are deleted on the server by their server id, with the local id
	 * carried for the handler to remove. Pending or failed messages never reached the server and
	 * are deleted only locally.
	 */
	private void message_delete(Message message) {
		if(message.getStatus() == Message.STATUS[0]){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("message_id", message.getServerMessageId()+""));
	        params.add(new BasicNameValuePair("user_id", ((MainApplication)getApplication()).getCurrentUser().getId()+""));
			new Thread(new DeleteMessageThread(params,message.getId())).start();
		}else {
			deleteMessage(message.getId());
		}
		message_dialog.dismiss();
	}

	@Override
	public Object callBackFunction(String result, int requestCode) {
		switch (requestCode) {
		case INIDCODE:
			if (result != null) {
				try {
					JSONObject resultObject = new JSONObject(result);
					JSONArray jsonArray = resultObject.getJSONArray("headUrls");
					if (jsonArray.length() > 0) {
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						myHeadUrl = application.getCurrentIdentity().getHeadUrl();
						otherHeadUrl = jsonObject.getString("otherHeadUrl");
					}
					JSONArray mList = resultObject.getJSONArray("messageList");
					messageAddViewAndSave(null,mList,resultObject.getJSONObject("session_view"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.scrollViewBottom();
			} else {
				Utils.showToast(this, "您的网络连接好像有问题，检查下吧！");
			}
			break;
		default:
			break;
		}
		return null;
	}
	/**
	 * Prepares the wrap-content image used as the emoticon popup's content, then builds the pager.
	 * The page listener does nothing.
	 */
	private void initFace() {
		imageView = new ImageView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		curPage.setPageListener(new PageListener() {
			
			@Override
			public void page(int page) {
				
			}
		});
		setGrid();
	}
	
	/**
	 * Sends only when the session has a non-zero picId, which goes out as "users" with a trailing
	 * comma. The local id is the given one on resend, else the staged image's id, else the current
	 * time in milliseconds.
	 */
	private void sendData(String message_content,String imagePath,Boolean is_add_view,String id) {
		if(this.session_view.getPicId() != 0){
			Map<String, String> params = new HashMap<String, String>();
			params.put("identityId", application.getCurrentIdentity().getId() + "");
			params.put("users", this.session_view.getPicId()+","); 
			params.put("user_id", ((MainApplication)getApplication()).getCurrentUser().getId()+"");
			params.put("contents", message_content);
			SQLiteDatabase db = messageAdapter.databaseFactory(false);
			Message maxMessage = messageAdapter.maxId(db, this.session_view.getId()+"","server_message_id");
			params.put("lastMessageId", maxMessage.getServerMessageId()+"");
			db.close();
			// Reusing imageMessageId ties the pending row to the cache directory of the compressed
			// image, which the success handler deletes by the same id.
			if(id==null||id.equals("")){
				if(imageMessageId!=null&&!imageMessageId.equals("")){
					id = imageMessageId;
				}else{
					id  = new Date().getTime()+"";
				}
			}
			File upload = null;
			// Validation sees the caller's image path. The cache thumb fallback below is tried
			// only after it passes, so a send with text and no staged image can still attach a
			// thumb left in that id's directory.
			if(sendValidate(message_content,imagePath)){
				if(imagePath==null||imagePath.equals("")){
					imagePath = Constant.HTTP.CachePath+id+File.separator+"thumb"+File.separator+"view.jpg";
				}
				params.put("wait", id);
				if(imagePath!=null&&!imagePath.equals("")){
					upload = new File(imagePath);
				}else{
					upload = null;
				}
				// An existing image file is sent Base64-encoded in "imgStr". Empty text becomes
				// the fixed share caption. A new send stores a pending row first, and its id goes
				// out as "wait".
				if(upload!=null&&upload.exists()&&upload.isFile()){
					params.put("img", "image");
					String contents = "";
					if(message_content.equals("")){
						contents = "#分享图片#";
					}else {
						contents = message_content;
					}
					FormFile formFile = new FormFile("head_image",upload,"image","JPEG");
					byte[] data = Utils.getBytesFromFile(upload);
					String imgStr = Utils.getBASE64(data);
					params.put("imgStr",imgStr);
					params.put("contents", contents);
					if(is_add_view){
						// imageBigPath and imageSmallPath are read here before saveMessageToLocal
						// calls clearSendData, which empties them.
						params.put("wait",saveMessageToLocal(params,imageBigPath,imageSmallPath)+"");
					}else {
						params.put("wait",id);
					}
					new Thread(new SendMessageThread(Constant.HTTP.HOST+"new_message.action", params,formFile)).start();
				}else{
					// Text-only path. A resend (is_add_view false) skips the local save, because
					// the failed row is still present under the same id.
					params.put("img","empty");
					if (message_content.equals("")) {
						Utils.showToast(MessageListViewActivity.this, "发送内容不能为空");
					} else {
						if(is_add_view){
							saveMessageToLocal(params,null,null);
						}
						new Thread(new SendMessageThread(Constant.HTTP.HOST+"new_message.action", params,null)).start();
					}
				}
			}
		}
	}


	/**
	 * Stores the outgoing message as pending (STATUS[1], TYPE[0]) under the "wait" id, with both
	 * head URLs and a local timestamp. It is shown at once and the composer is cleared. The id
	 * returned is the one the send reply will carry back.
	 */
	private long  saveMessageToLocal(Map<String, String> params,String imageUrl,String smallImageUrl) {
		Message message = new Message();
		long id = Long.parseLong(params.get("wait"));
		String content = params.get("contents");
		message.setId(id);
		
		message.setMessage_type(Message.TYPE[0]);
		message.setSessionViewId(this.session_view.getId());
		message.setStatus(Message.STATUS[1]);
		message.setImageUrl(imageUrl);
		message.setSmallImageUrl(smallImageUrl);
		message.setReceiveIdentityHeadUrl(otherHeadUrl);
		message.setSendIdentityHeadUrl(myHeadUrl);
		message.setSendIdentityId(application.getCurrentIdentity().getId());
		message.setContents(content);
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		message.setSendedAt(df.format(new Date()));
		this.totalMessageList.add(message);
		messageListViewAdapter.notifyDataSetChanged();
		clearSendData();
		SQLiteDatabase db = messageAdapter.databaseFactory(true);
		messageAdapter.insert(db, message);
		db.close();
		return id;
	}


	private void scrollViewBottom() {
	}
	private void scrollViewPosition(final int oldHeight) {
	}
	/**
	 * Any image path makes the send valid. Without one, the text must be non-blank and at most
	 * 1000 characters once trimmed, so 1001 characters after trimming is rejected with a toast.
	 */
	private boolean sendValidate(String message,String imageUrl) {
		boolean valid = true;
		if(imageUrl == null || imageUrl.equals("")){
			if (message == null
					|| message.equals("") || message.trim().equals("")) {
				Utils.showToast(MessageListViewActivity.this, "发送内容不能为空");
				valid = false;
			} else {
				if (message.trim().length() > 1000) {
					Utils.showToast(MessageListViewActivity.this, "发送内容长度不能大于1000个字");
					valid = false;
				}
			}
		}
		return valid;
	}

	/**
	 * Resets the composer and staged image. Clearing imageMessageId keeps onDestroy from deleting
	 * a directory whose message is still being sent.
	 */
	private void clearSendData() {
		message_content.setText("");
		message_img_control.setVisibility(View.GONE);
		imageBigPath = "";
		imageSmallPath = "";
		imageMessageId = "";
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(message_content.getWindowToken(), 0);
		scrollViewBottom();
	}


	private void sendFailureMessage(String wait,String messageInfo) {
	}
	/**
	 * 删除消息
	 * @param wait
	 */
	private void removeMessage(String wait) {
		Iterator<Message> iterator = totalMessageList.iterator();
		while(iterator.hasNext()){
			if(wait.equals(iterator.next().getId()+"")){
				iterator.remove();
			}
			
		}
		messageListViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 1:
			if(resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaColumns.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				String picturePath = "";
				// With no cursor the Uri's own path is used. Otherwise the MediaStore DATA column
				// of the first row gives the file path.
				if(cursor == null){
					picturePath = selectedImage.getPath();

				}else {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
				}
				imageBigTempPath = picturePath;
				String fileType = Utils.fileType(picturePath);
				boolean isImage = false;
				// The extension must match one of Constant.IMAGETYPE, ignoring case. Other files
				// are dropped and nothing is previewed.
				for(String str : Constant.IMAGETYPE){
					if(str.equalsIgnoreCase(fileType)){
						isImage = true;
						break;
					}
				}
				if(isImage){
					Utils.preview(this, picturePath, true, 3,false);
				}else {
					imageBigTempPath = "";
				}
			}
			break;
		case 2:
			if(resultCode == RESULT_OK){
	        	// The same path the camera intent was told to write.
	        	String compressUrl = Environment.getExternalStorageDirectory()+ "/zhjy.jpg";
				Utils.preview(this, compressUrl, true, 3,false);
				imageBigTempPath = compressUrl;
				// The break sits inside the if, so a cancelled camera falls into case 3. There
				// resultCode is checked again and nothing is done.
				break;
			}
		case 3:
			if(resultCode == RESULT_OK){
				if(data.getStringExtra("image_path")==null||data.getStringExtra("image_path").equals("")){
					message_img_control.setVisibility(View.GONE);
				}else{
					isCompress = data.getBooleanExtra("isCompress", true);
		    		imageBigPath = data.getStringExtra("image_path");
					// One id is kept for all picks until a send clears it, so picking again writes
					// over the same cache directory.
					if(imageMessageId==null||imageMessageId.equals("")){
						imageMessageId = new Date().getTime()+"";
					}
					String compressUrl = Constant.HTTP.CachePath+imageMessageId+File.separator;
					Map<String, Integer> compressParams = new HashMap<String, Integer>();
					// Writes "small" (80) and "thumb" (600, or 1200 without compression) copies as
					// view.jpg under CachePath/imageMessageId/. The thumb becomes the image that
					// is sent, and the small copy becomes the preview.
					compressParams.put("small", 80);
					compressParams.put("thumb", isCompress?600:1200);
		    		Utils.compressDynamicImageOnStyle(imageBigPath,compressUrl, compressParams);
		    		SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(BitmapFactory.decodeFile(compressUrl+"small"+File.separator+"view.jpg"));
		    		imageBigPath = compressUrl+"thumb"+File.separator+"view.jpg";
		    		imageSmallPath = compressUrl+"small"+File.separator+"view.jpg";
		    		if(bitmap.get() != null){
		    			message_send_img.setImageBitmap(bitmap.get());
		    			message_img_control.setVisibility(View.VISIBLE);
		    		}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private  GridViewScrollLayout curPage;
	/**
	 * Number of emoticon pages. initDots expects at least this many child dots in cousorLayout.
	 */
	public  final int pageCount = 2;
	
	/**
	 * Builds one six-column grid per page. Page i holds FACE_PIC entries from PAGESIZE*i up to
	 * PAGESIZE*(i+1), and indexes past the end are skipped. With a page size of 20, page 1 holds
	 * entries 20 to 39.
	 */
	private void setGrid() {
		initDots();
		 PageCount = pageCount;
		if (gridView != null) {
			curPage.removeAllViews();
		}
		for (int i = 0; i < PageCount; i++) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (int j = Constant.Faces.PAGESIZE * i; j < Constant.Faces.PAGESIZE * (i + 1); j++) {
				if (j < Constant.Faces.FACE_PIC.size())
					list.add(Constant.Faces.FACE_PIC.get(j));
			}
			gridView = new GridView(this);
			gridView.setAdapter(new FaceImageAdapter(this, list));
			gridView.setNumColumns(6);
			gridView.setHorizontalSpacing(2);
			gridView.setVerticalSpacing(2);
			gridView.setOnItemClickListener(gridListener);
			curPage.addView(gridView);
		}
	}
	/**
	 * Takes the first pageCount children of cousorLayout as page dots. The first dot is disabled
	 * to mark the current page, and the dots go to the pager.
	 */
	private void initDots() {
		LinearLayout cousorLayout = (LinearLayout) findViewById(R.id.cousorLayout);
		dots = new ImageView[pageCount];
		for (int i = 0; i < pageCount; i++) {
			dots[i] = (ImageView) cousorLayout.getChildAt(i);
			dots[i].setEnabled(true);
			dots[i].setTag(i);
		}
		dots[0].setEnabled(false);
		curPage.initDots(dots);
	}
	private ImageView[] dots;
	/**
	 * Tapping an emoticon: the global index is position + PAGESIZE * current screen, so position 3
	 * on screen 1 with a page size of 20 gives 23. An empty key deletes one character before the
	 * cursor. Any other key shows the popup and inserts the converted emoticon at the cursor.
	 */
	public AdapterView.OnItemClickListener gridListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println(curPage.getCurScreen());
				int pic_id = position + Constant.Faces.PAGESIZE	* curPage.getCurScreen();
				System.out.println("pic_id:" + pic_id + " value:"+ Constant.Faces.PIC_KEY[pic_id]);
				int cursor = message_content.getSelectionStart();
				if (Constant.Faces.PIC_KEY[pic_id].equals("")) {
					if (message_content.getText().toString() == null
							|| message_content.getText().toString().equals("")) {
					} else if (cursor > 0) {
						message_content.getText().delete(cursor - 1, cursor);
					}
				} else {
					if (popupWindow == null || !popupWindow.isShowing()) {
						popupWindow = new PopupWindow(imageView,
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
						popupWindow.showAtLocation(message_content,
								Gravity.CENTER, 0, 0);
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							timer.cancel();
							// A popup may only be dismissed on the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									popupWindow.dismiss();
								}
							});
						}
					}, 200);
					message_content.getText().insert(
							cursor,
							EmotionUtils.convertEmotionForEditText(
									Constant.Faces.PIC_KEY[pic_id], 
											MessageListViewActivity.this));
				}
				System.out.println(message_content.getText().toString());
			}
	};
	
	/**
	 * Asks the system crop activity for a 1:1 crop at 200 by 200, returned as data under request
	 * code 3.
	 */
	public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }
	private BaseAdapter messageListViewAdapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Position p reads element size-p-1, so with five messages position 0 is element 4.
			final Message message = totalMessageList.get(totalMessageList.size()-position-1);
			ViewHolder holder = null;
			// A new row is inflated from the layout for its sender. getItemViewType gives the same
			// split, so a recycled convertView always has the matching layout.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(MessageListViewActivity.this);
				if(message.getSendIdentityId() == application.getCurrentIdentity().getId()){
					convertView = inflater.inflate(R.layout.activity_message_list_item_me,null);
				}else {
					convertView = inflater.inflate(R.layout.activity_message_list_item_you,null);
				}
				holder.single_message_content = (TextView) convertView.findViewById(R.id.single_message_content);
				holder.single_message_date = (TextView) convertView.findViewById(R.id.single_message_date);
				holder.single_message_head_image = (ImageView) convertView.findViewById(R.id.single_message_head_url);
				holder.single_message_pic         = (ImageView) convertView.findViewById(R.id.single_message_pic);
				holder.single_message_resend      = (ImageView) convertView.findViewById(R.id.single_message_resend);
				holder.single_message_progress_bar      =(ProgressBar) convertView.findViewById(R.id.single_message_projress_bar);
				holder.single_message_pic_progress_bar  =(RelativeLayout) convertView.findViewById(R.id.single_message_pic_projress_bar);
				holder.message_id = message.getId();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row first gets back the states its layout starts with.
			holder.single_message_resend.setVisibility(View.GONE);
			holder.single_message_progress_bar.setVisibility(View.GONE);
			holder.single_message_pic.setVisibility(View.VISIBLE);
			holder.single_message_content.setText(message.getContents());
			EmotionUtils.convertEmotionForTextView(holder.single_message_content,true);
			holder.single_message_date.setText(Utils.convertDate(message.getSendedAt()));
			if(message.getSendIdentityId() == application.getCurrentIdentity().getId()){
				ImageViewUtil.loadImage(holder.single_message_head_image, application.getCurrentIdentity().getHeadUrl(), "small", convertView,message
						.getSendIdentityId());
			}else {
				ImageViewUtil.loadImage(holder.single_message_head_image, message.getSendIdentityHeadUrl(), "small", convertView,message
						.getSendIdentityId());
			}
			AsyncMessageImageLoad imageLoad = new AsyncMessageImageLoad(message.getSendIdentityId()+File.separator+"message"+File.separator+"middle"+File.separator+message.getId()+File.separator,"message.jpg",MessageListViewActivity.this, holder.single_message_pic,holder.single_message_pic_progress_bar);
			final String tempPath = imageLoad.getImagePath();
			Utils.debug("type:" + message.getContents() + "-->" + message.getMessage_type());
			if(message.getStatus() == Message.STATUS[1]){
				holder.single_message_progress_bar.setVisibility(View.VISIBLE);
				holder.single_message_pic_progress_bar.setVisibility(View.GONE);
				if(message.getSmallImageUrl()!=null&&!message.getSmallImageUrl().equals("")&&!message.getSmallImageUrl().equals("0")){
					
					Drawable drawable = BitmapDrawable.createFromPath(message.getImageUrl());
					if (drawable != null) {
						holder.single_message_pic_progress_bar.setVisibility(View.VISIBLE);
					}
				}
			}else if(message.getStatus() == Message.STATUS[2]){
				holder.single_message_resend.setVisibility(View.VISIBLE);
				if(message.getSmallImageUrl()!=null&&!message.getSmallImageUrl().equals("")&&!message.getSmallImageUrl().equals("0")){
					Drawable drawable = BitmapDrawable.createFromPath(message.getSmallImageUrl());
					if (drawable != null) {
						holder.single_message_pic.setBackgroundDrawable(drawable);
						holder.single_message_pic.setVisibility(View.VISIBLE);
					}
				}
				holder.single_message_pic_progress_bar.setVisibility(View.GONE);
				// The resend view carries its holder, so the click reaches the current row's
				// widgets. The listener is set again on each bind, so it sends the bound message.
				holder.single_message_resend.setTag(holder);
				holder.single_message_resend.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// 重新发送失败的消息
						ViewHolder holder = (ViewHolder) v.getTag();
						holder.single_message_progress_bar.setVisibility(View.VISIBLE);
						holder.single_message_resend.setVisibility(View.GONE);
						// A resend uses the message's own id and stored image, with no new pending
						// row.
						sendData(message.getContents(),message.getImageUrl(),false, message.getId()+"");
					}
				});
			}else {
				holder.single_message_pic_progress_bar.setVisibility(View.GONE);
				if(message.getImageUrl()!=null&&!message.getImageUrl().equals("0")){
					final String[] name = message.getImageUrl().split("/");
					holder.single_message_pic_progress_bar.setVisibility(View.VISIBLE);
					Utils.debug("--"+Constant.HTTP.OLDHOST+message.getImageUrl()+File.separator+"middle"+File.separator+name[name.length-1]+".png");
					imageLoad.execute(Constant.HTTP.OLDHOST+message.getImageUrl()+File.separator+"middle"+File.separator+name[name.length-1]+".png");
					holder.single_message_pic.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
			        		intent.putExtra("image_path", imageBigPath);
			        		intent.putExtra("is_edit", false);
			        		intent.putExtra("isReload", true);
			        		intent.putExtra("message", message);
			        		intent.setClass(MessageListViewActivity.this, LookPicActivity.class);
			        		MessageListViewActivity.this.startActivity(intent);
			        		Utils.enterAnim(MessageListViewActivity.this);
						}
					});
				}else {
					Utils.debug("---"+message.getContents());
					holder.single_message_pic.setVisibility(View.GONE);
				}
			}
			
			holder.single_message_pic.setTag(R.id.message_big_image_url, message.getImageUrl());
			holder.single_message_pic.setTag(R.id.message_small_image_url, message.getSmallImageUrl());
				
			message_action(convertView, message, tempPath, holder);
			return convertView;
		}

		// Own and partner messages use different layouts, so a row is only recycled for its own
		// kind.
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is a message from the current identity and type 1 one from anyone else, read
			// through the same reversed index as getView.
			return totalMessageList.get(totalMessageList.size()-position-1).getSendIdentityId() == application.getCurrentIdentity().getId() ? 0 : 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return totalMessageList.get(position);
		}

		@Override
		public int getCount() {
			return totalMessageList.size();
		}
	};
	
	@Override
    protected void onStart(){  
        super.onStart();  
    }  
      
    protected void onStop(){  
        super.onStop();  
    }  
  
    protected void onResume(){  
        super.onResume();  
    }  
      
    protected void onPause(){  
        super.onPause();  
    }  
  
    /**
     * A picked image that was never sent leaves its compressed copies under imageMessageId, so
     * they are deleted here. The receiver is unregistered only when onCreate got far enough to
     * register it.
     */
    protected void onDestroy(){  
    	if(imageMessageId!=null&&!imageMessageId.equals("")){
    		Utils.deleteDir(new File(Constant.HTTP.CachePath+imageMessageId));
    	}
    	if(session_view != null){
    		this.unregisterReceiver(receiverMessage);
    	}
        super.onDestroy();  
    }  

	/**
	 * Posts a new message to the server on a worker thread and returns the raw reply to myHandler
	 * as SEND_CODE, together with the "wait" id. An IOException sends a null result, which the
	 * handler counts as a failure.
	 */
	class SendMessageThread implements Runnable {
		Map<String, String> params;
		String actionUrl;
		FormFile file;
		public SendMessageThread(String actionUrl,  Map<String, String> params,FormFile file) {
			this.actionUrl = actionUrl;
			this.params = params;
			this.file = file;
		}

		public void run() {
			String result = null;
			String wait = params.get("wait");
			try {
				result = HttpRequestUtil.uploadFileHttp(actionUrl, params,null);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			android.os.Message msg = new android.os.Message();
			msg.what = SEND_CODE;
			Bundle bundle = new Bundle();
			bundle.putString("message_id", wait);
			bundle.putString("result", result);
			msg.setData(bundle);
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Calls the delete action on a worker thread and returns the raw reply with the local message
	 * id to myHandler as DELETE_MESSAGE.
	 */
	class DeleteMessageThread implements Runnable {
		List<NameValuePair> params;
		long message_id;
		public DeleteMessageThread(List<NameValuePair> params,long id) {
			this.params = params;
			this.message_id = id;
		}

		public void run() {
			String result = null;
			result = HttpRequestUtil.getHttpPostResult(Constant.HTTP.HOST+"delete_message.action",params);
			android.os.Message msg = new android.os.Message();
			msg.what = DELETE_MESSAGE;
			Bundle bundle = new Bundle();
			bundle.putLong("message_id", message_id);
			bundle.putString("result", result);
			msg.setData(bundle);
			myHandler.sendMessage(msg);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		httpGetUpdateSessionView();
		Utils.exitAnim(this);
	}
	
	/**
	 * View references for one message row, kept as the row's tag so that recycling does not repeat
	 * findViewById.
	 */
	private class ViewHolder {

		TextView single_message_content;

		TextView single_message_date;

		ImageView single_message_head_image;

		ImageView single_message_pic;

		ProgressBar single_message_progress_bar;
		
		RelativeLayout single_message_pic_progress_bar;

		ImageView single_message_resend;

		long message_id;

	}
}
