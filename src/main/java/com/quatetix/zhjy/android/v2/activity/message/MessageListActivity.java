/*
 * Shows one conversation as a scrolling column of message rows. It loads older pages on demand,
 * sends text or picture messages, and lets the user delete, copy or pass on a message. Pages are
 * fetched by AsyncGetOldMessage, written to the local message table, then read back by
 * initMessageView, so rows are drawn from the database. A send first appends a pending row and
 * local record keyed by a millisecond id; a worker thread then posts the server reply to
 * myHandler, which swaps the pending row for the saved server copy or turns it into a failed row
 * with a resend button. totalMessageList holds local ids in the same order as linearMessageList's
 * child views, and every lookup by id relies on that, while database work is wrapped in
 * Constant._WRITELOCK on the UI thread and on workers alike.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.Interface.MessageLoadHandler;
import com.quatetix.zhjy.android.v2.activity.RemindEditActivity;
import com.quatetix.zhjy.android.v2.activity.message.dialog.MessageListDialog;
import com.quatetix.zhjy.android.v2.activity.message.entity.PushMessage;
import com.quatetix.zhjy.android.v2.activity.util.AsyncMessageImageLoad;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.EmotionUtils;
import com.quatetix.zhjy.android.v2.activity.util.FormFile;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView.HttpHandler;
import com.quatetix.zhjy.android.v2.activity.util.HttpRequestUtil;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.ImageDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.MessageDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.SessionViewDBAdapter;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.Message;
import com.quatetix.zhjy.android.v2.entity.SessionView;
import com.quatetix.zhjy.android.v2.notify.client.service.NotificationService;
import com.quatetix.zhjy.android.v2.notify.client.service.Notifier;
import com.quatetix.zhjy.android.v2.widget.EmotionControl;
import com.quatetix.zhjy.android.v2.widget.MessageScrollView;
import com.quatetix.zhjy.android.v2.widget.ResizeLayout;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
 * Activity that is also the click listener for the back and send buttons, the result handler for
 * HttpListView requests, and the MessageLoadHandler whose callBack draws the next stored page.
 */
@SuppressLint("NewApi") 
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MessageListActivity extends Activity implements
		OnClickListener, HttpHandler, MessageLoadHandler {
	private ApplicationDB applicationDB;
	private Button backBtn;

	private LinearLayout linearMessageList;
	private TextView head_title;
	private SessionView session_view;
	private EmotionControl emotion_control;
	/**
	 * Set from the preview result in onActivityResult; true makes the uploaded thumb 600 wide
	 * instead of 1200.
	 */
	private boolean isCompress = true;
	/**
	 * Built once and reused by every network check, so an offline state shows the same toast each
	 * time.
	 */
	private Toast mToast;

	/**
	 * Scratch buffer: filled from the database or from a JSON reply, drawn, then cleared, so
	 * between loads it is empty.
	 */
	private List<Message> messageList = new ArrayList<Message>();
	/**
	 * Local message ids in the same order as linearMessageList's children; index i here is row i
	 * on screen, so every add or remove must touch both lists. Its size is also the offset for the
	 * next database page.
	 */
	private List<Long> totalMessageList = new ArrayList<Long>();
	// 处理消息的滑动
	private ProgressBar head_progressBar; // 加载进度条
	private MessageScrollView scrollView;
	private LinearLayout loadBar;
	private Button read_more_btn;
	/**
	 * Page 1 means the first screen: it scrolls to the bottom and lets AsyncGetOldMessage clear
	 * this session's local rows before saving.
	 */
	private int message_page = 1; // 下载消息数量的页数
	private final int PAGESIZE = 10; // 每页的消息数量

	private SessionViewDBAdapter sessionViewAdapter;
	private MessageDBAdapter messageAdapter;
	private ImageDBAdapter imageDBAdapter;

	private ResizeLayout resizeLayout;
	private Identity currentIdentity;// 获得当前登陆的用户身份
	// 临时存放图片路径
	String imageBigPath; // 要上传的大图路径
	String imageBigTempPath; // 从相册选择的图片路径
	String imageSmallPath; // 要上传的小图路径
	String imageMessageId; // 要上传小图的路径编号
	// 头像路径
	String myHeadUrl; // 自己
	String otherHeadUrl; // 别人
	private MessageListDialog message_dialog;
	/**
	 * The row view whose context menu was opened last; the delete action removes this view.
	 */
	private View holderView;// 保存长按的view

	private MainApplication application;

	/**
	 * Smallest server message id on screen, sent as lastMessageId so the server returns the page
	 * below it; 0 asks for the newest page.
	 */
	private long viewMinMsgId = 0; // 记录已加载的最小消息ID
	private boolean requestMessageFlag = true; // 查看是否还有消息未加载，true为还有未加载消息

	// ////////////////消息提示////////
	private final static int CANCEL_NOTIFY = 1;// 取消提示
	/**
	 * SEND_CODE and INIDCODE share 0, and CANCEL_NOTIFY and UPDATE_CODE share 1; they don't clash
	 * because each pair goes to a different handler or callback.
	 */
	private final static int SEND_CODE = 0;// 发送操作后返回结果
	private final static int UPDATE_CODE = 1;// 加载更多消息
	private final static int INIDCODE = 0;
	private final static int DELETE_MESSAGE = 2;
	private NotificationManager notificationManager;

	/**
	 * Created for each matching push in receiverMessage and cancelled in myHandler's CANCEL_NOTIFY
	 * branch.
	 */
	private Timer notify_timer;

	/**
	 * Closes the input panel on any touch; returning false lets the touch carry on, so long
	 * presses still open the message context menu.
	 */
	OnTouchListener hideInputListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			emotion_control.hide();
			return false;
		}
	};
	/**
	 * Runs on the UI thread for work started elsewhere: what 1 loads an older page; what 2, sent
	 * on every layout resize such as the keyboard opening, scrolls down only if the view was
	 * already at the bottom; what 3 scrolls down unconditionally.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == UPDATE_CODE) {
				OnReceiveData();
			} else if (msg.what == DELETE_MESSAGE) { // 软键盘
				if (scrollView.getIsBottom()) {
					scrollViewBottom();
				}
			} else if (msg.what == 3) { // 刷新消息scrollView位置
				scrollViewBottom();
			}
		}
	};
	/**
	 * Receives send and delete results from worker threads and the cancel signal from the
	 * notification timer, so every view change here happens on the UI thread.
	 */
	private Handler myHandler = new Handler() {
		/*
		 * 这个函数里处理其它线程对他的请求消息
		 */
		public void handleMessage(android.os.Message msg) {
			// 这个是将msg传过来的数据做一个转化，并处理传过来的值来抉择到底执行什么代码
			if (msg.what == SEND_CODE) {
				String jsonstr = msg.getData().getString("result");
				String wait = msg.getData().getString("message_id");
				// A null result comes from an IOException in SendMessageThread; null, empty and
				// "-1" all go to sendFailureMessage, which leaves the pending row with a resend
				// button.
				if (jsonstr != null && !jsonstr.equals("")) {
					try {
						if (jsonstr.equals("-1")) {
							sendFailureMessage(wait, "发送失败");
						} else {
							JSONObject json = new JSONObject(jsonstr);
							if (json.getString("result").equals("success")) {
								Gson gson = new Gson();
								String messageStr = json.getString("message");
								Message message = gson.fromJson(messageStr,
										Message.class);
								// The pending row was added under the wait id; removing it here
								// and adding the server copy below keeps the message from showing
								// twice.
								int index = getMessageIndex(wait);
								if (index >= 0) { // 发送中已被本地删除时不在列表里
									linearMessageList.removeViewAt(index);
									totalMessageList.remove(index);
								}
								// The compressed picture folder prepared under this pending id is
								// removed, since the server now has the image.
								File file = new File(
										Constant.HTTP.CachePath + wait);
								Utils.deleteDir(file); // 删除相关图片
								message.setServerMessageId(message.getId());
								message.setId(Long.parseLong(wait));
								// Deletes the local record whose id equals wait, saves every
								// message in the reply's messageList with new local ids and
								// updates the session; initMessageListView then appends those rows
								// at the bottom.
								messageAddViewAndSave(wait,
										json.getJSONArray("messageList"),
										json.getJSONObject("session_view"));
								initMessageListView();
								scrollViewBottom();
							} else {
								// Server refused: sendFailureMessage gets null so it shows no
								// toast, and the server's resultinfo is shown instead.
								String info = json.getString("resultinfo");
								sendFailureMessage(wait, null);
								Utils.showToast(MessageListActivity.this, info);
							}
						}
					} catch (JSONException e) {
						sendFailureMessage(wait, "发送失败");
						e.printStackTrace();
					}
				} else {
					sendFailureMessage(wait, "发送失败");
				}

			} else if (msg.what == CANCEL_NOTIFY) {
				// The notification is addressed by the session id as tag plus the notification
				// icon's resource id.
				notificationManager.cancel(session_view.getId() + "",
						R.drawable.notification);// 取消提示
				notify_timer.cancel();
			} else if (msg.what == DELETE_MESSAGE) {
				String jsonstr = msg.getData().getString("result");
				long message_id = msg.getData().getLong("message_id");
				try {
					if (jsonstr != null && !jsonstr.equals("")) {
						JSONObject json = new JSONObject(jsonstr);
						// "success" removes the row and its record; "last" deletes the record and
						// closes the screen; any other reply leaves everything as it was and shows
						// a toast.
						if (json.getString("result").equals("success")) {
							linearMessageList.removeView(holderView);
							deleteMessage(message_id);
						} else if (json.getString("result").equals("last")) {
							deleteMessage(message_id);
							finish();
							Utils.exitAnim(MessageListActivity.this);
						} else {
							Utils.showToast(MessageListActivity.this, "删除失败，请查看网络");
						}
					} else {
						Utils.showToast(MessageListActivity.this, "删除失败，请查看网络");
					}
				} catch (JSONException e) {
					Utils.showToast(MessageListActivity.this, "删除失败，请查看网络");
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		// Build.VERSION.SDK holds the API level as a string; disk and network detection on this
		// thread is turned on only above GINGERBREAD.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy.Builder policy = new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork();
			StrictMode.setThreadPolicy(policy.build());
		}
		message_dialog = new MessageListDialog(this, R.style.dialog);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		application = (MainApplication) getApplication();
		mToast = Toast.makeText(this, "您的网络连接好像有问题，检查下吧！", Toast.LENGTH_SHORT);

		// The conversation arrives as the serializable extra "notify_data"; the copy held by the
		// application is cleared afterwards.
		session_view = (SessionView) this.getIntent().getSerializableExtra(
				"notify_data");
		application.setNotifyData(null);
		// Without a session nothing can be shown; returning here skips the receiver registration,
		// which is why onDestroy checks session_view before unregistering.
		if (session_view == null) {
			this.finish();
			return;
		} else {
			Notifier.removeNotification(this, session_view.getId() + "");
		}
		// Switches the current identity to the owner of this session when the application finds
		// it; otherwise the current identity stays.
		Identity identity = application.findById(session_view.getIdentityId());
		if (identity != null)
			application.setCurrentIdentity(identity);
		currentIdentity = application.getCurrentIdentity();

		applicationDB = ApplicationDB.getInstance(this);
		messageAdapter = applicationDB.getMessageAdapter();
		sessionViewAdapter = applicationDB.getSessionViewAdapter();
		imageDBAdapter = applicationDB.getImageAdapter();

		// httpGetUpdateSessionView uses sessionViewAdapter, so it must run after the adapter
		// lookups above.
		httpGetUpdateSessionView();
		findViews();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION");
		// 只收持有本应用通知权限的发送者（即本应用自己）的广播
		this.registerReceiver(receiverMessage, intentFilter,
				NotificationService.PERMISSION, null);
		// Sent with false on entry and again with true in onDestroy, so receivers can tell whether
		// this screen is open.
		Intent intent = new Intent("com.quatetix.zhjy.v2.notify.client.SHANGE_SESSIONVIEW");
		intent.putExtra("is_notify_action", false);
		this.sendBroadcast(intent);

		getWindow().getDecorView().setOnTouchListener(hideInputListener);

		// The loading bar stays until initMessageView hides it after the first page is drawn.
		loadBar.setVisibility(View.VISIBLE);
		initMessage();
	}

	private void findViews() {

		loadBar = (LinearLayout) this.findViewById(R.id.loadingbar);
		head_title = (TextView) this.findViewById(R.id.title);
		head_title.setText(session_view.getTopicName());

		linearMessageList = (LinearLayout) this
				.findViewById(R.id.message_list_view);
		emotion_control = (EmotionControl) this
				.findViewById(R.id.message_list_emotion_control);
		// The send button's click reaches this activity's onClick through this listener; no
		// picture listener is set.
		emotion_control.setMessageSendListener(this);
		emotion_control.setMessagePicListener(null);
		emotion_control.initActivity(this);
		backBtn = (Button) this.findViewById(R.id.back);
		backBtn.setOnClickListener(this);

		// 初始化滚动条
		initScrollView();
		// 如果是公众号隐藏输入框
		if (session_view.getReceiverUserType() == 2) {
			emotion_control.setVisibility(View.GONE);
		}
		resizeLayout = (ResizeLayout) this
				.findViewById(R.id.message_list_resizelayout);
		// Every size change posts code 2, letting refreshHandler keep the newest message in view.
		resizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				android.os.Message msg = new android.os.Message();
				msg.what = DELETE_MESSAGE;
				refreshHandler.sendMessage(msg);
			}
		});
	}

	// 初始化滑动条
	private void initScrollView() {
		head_progressBar = (ProgressBar) findViewById(R.id.head_progressBar);
		scrollView = (MessageScrollView) findViewById(R.id.scrollView);
		read_more_btn = (Button) findViewById(R.id.read_more_btn);
		// The button hides, the progress bar shows, and after a one-second pause on a worker
		// thread the UPDATE_CODE message makes refreshHandler call OnReceiveData on the UI thread.
		read_more_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				head_progressBar.setVisibility(View.VISIBLE);
				read_more_btn.setVisibility(View.GONE);
				scrollView.refreshView();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000); // 延迟一秒再加载
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						android.os.Message msg = new android.os.Message();
						msg.what = UPDATE_CODE;
						refreshHandler.sendMessage(msg);
					}
				});
				t.start();
			}
		});
	}

	/**
	 * Requests the page older than viewMinMsgId; AsyncGetOldMessage saves it and initMessageView
	 * draws it above the current rows. The page counter rises first, so the first-page branches
	 * (clearing stored rows, scrolling down) don't run again.
	 */
	protected void OnReceiveData() {
		if (isNetworkAvailableNoToast(this)) {
			message_page = message_page + 1;
			AsyncGetOldMessage async = new AsyncGetOldMessage(
					session_view.getId(), viewMinMsgId, application
							.getCurrentIdentity().getId());
			async.execute();
		} else {
			if (requestMessageFlag) { // 为了处理到底部后不充许刷新
				scrollView.setIsRefresh(true);
			}
			read_more_btn.setVisibility(View.VISIBLE);
			head_progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exit();
			break;
		// Sends the typed text and any prepared picture; true adds a pending row, and null lets
		// sendData choose the id.
		case R.id.message_send_btn:
			sendData(emotion_control.getText().toString(), imageBigPath, true,
					null);
			break;
		}
	}

	/**
	 * Fetches messages newer than localMaxMsgId; the reply reaches callBackFunction under
	 * requestCode 0 and is appended at the bottom.
	 */
	private void httpGetData(long localMaxMsgId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(); // 需要传送的参数
		params.add(new BasicNameValuePair("session_view_id", session_view.getId() + ""));
		params.add(new BasicNameValuePair("user_id", ((MainApplication) this
				.getApplication()).getCurrentUser().getId() + ""));
		params.add(new BasicNameValuePair("lastMessageId", localMaxMsgId + ""));
		HttpListView http = new HttpListView(this, Constant.HTTP.HOST
				+ "message_list.action", params);
		http.execute(INIDCODE + "");
	}

	// 获取或者更新新的session_view
	private void httpGetUpdateSessionView() {
		// When online, a worker thread calls updateIsNew for this session under the write lock;
		// the request below then asks the server to update the session, and callBackFunction acts
		// only on requestCode 0.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isNetworkAvailableNoToast(MessageListActivity.this)) {
					synchronized (Constant._WRITELOCK) {
						sessionViewAdapter.updateIsNew(session_view.getId()
								+ "");
					}
				}
			}
		}).start();
		List<NameValuePair> params = new ArrayList<NameValuePair>(); // 需要传送的参数
		params.add(new BasicNameValuePair("session_view_id", session_view.getId() + ""));
		HttpListView http = new HttpListView(this, Constant.HTTP.HOST
				+ "update_session_view.action", params);
		http.execute("1");
	}

	/**
	 * Online, the newest page is fetched with lastMessageId 0 and drawn when the task ends;
	 * offline, whatever is stored locally is drawn at once.
	 */
	private void initMessage() {
		if (isNetworkAvailableNoToast(this)) {
			AsyncGetOldMessage async = new AsyncGetOldMessage(
					session_view.getId(), 0, currentIdentity.getId());
			async.execute();
		} else {
			initMessageView();
		}
	}

	// 初始化第一屏的消息
	private void initMessageView() {
		// An empty list means a fresh start, so paging restarts at 1, even after deleteMessage
		// emptied the screen.
		if (totalMessageList.size() == 0) {
			message_page = 1;
		}
		// Reads up to PAGESIZE rows, newest first, skipping the rows already shown. Example: with
		// 10 rows on screen the offset is 10, so rows 11 to 20 by send time come back.
		synchronized (Constant._WRITELOCK) {
			messageList = applicationDB.getMessageAdapter().getMessageList(
					session_view.getId() + "", totalMessageList.size(),
					PAGESIZE, "sended_at desc, server_message_id desc");
		}

		// Pull refresh stays on unless the server has run out and the local page also came back
		// short.
		if (!requestMessageFlag && messageList.size() < PAGESIZE) {
			scrollView.setIsRefresh(false);
		} else {
			scrollView.setIsRefresh(true);
		}

		// A short first page has nothing older, so the button is hidden; later pages keep it
		// visible.
		if (message_page == 1 && messageList.size() < PAGESIZE) {
			read_more_btn.setVisibility(View.GONE);
		} else {
			read_more_btn.setVisibility(View.VISIBLE);
		}
		// oldHeight is measured before the new rows go in, minus the button, so scrollViewPosition
		// can keep the former top row where it was.
		int read_more_btn_height = 0;
		if (read_more_btn.isShown()) {
			read_more_btn_height = read_more_btn.getHeight();
		}
		int oldHeight = linearMessageList.getMeasuredHeight()
				- read_more_btn_height;
		// Rows arrive newest first and each goes in at index 0, so the oldest ends on top.
		// Example: local ids 50, 49, 48 end up ordered 48, 49, 50 above the old rows, and
		// viewMinMsgId drops to the smallest server id among them.
		for (Message message : messageList) {
			if (message.getServerMessageId() < viewMinMsgId
					|| viewMinMsgId == 0) {
				viewMinMsgId = message.getServerMessageId();
			}
			totalMessageList.add(0, message.getId()); // 倒插，因为取出倒排
			linearMessageList.addView(singleMessage(message), 0);
		}
		// The first page jumps to the newest message; later pages keep the reading position.
		if (message_page == 1) {
			scrollViewBottom();
		} else {
			scrollViewPosition(oldHeight);
		}
		loadBarGone();
		head_progressBar.setVisibility(View.GONE);
		// Cleared so later calls such as initMessageListView start from an empty buffer.
		messageList.clear();
	}

	// 保存消息
	private List<Message> messageAddViewAndSave(String wait, JSONArray result,
			JSONObject sessionView) {
		try {
			messageList.clear();
			Gson gson = new Gson();
			synchronized (Constant._WRITELOCK) {
				SQLiteDatabase db = messageAdapter.databaseFactory(true);
				// A send reply first removes the pending local record; callers with no pending
				// record pass null.
				if (wait != null) {
					db.delete("messages", "id = ?",
							new String[] { wait });
				}
				// Local ids start at the current millisecond and rise by one per message, e.g.
				// three messages at time t get t, t+1 and t+2, so ids within one reply never
				// collide.
				long id = new Date().getTime(); // 同一毫秒内的多条消息各有本地id
				for (int i = 0; i < result.length(); i++) {
					Message message = gson.fromJson(result.getString(i),
							Message.class);
					if (message != null) {
						message.setServerMessageId(message.getId());
						message.setId(id++);
						// Only rows the adapter reports as inserted go into messageList, so no row
						// is drawn without a record.
						if (messageAdapter.insert(db, message) > 0) {
							messageList.add(message);
						}
					}
				}
				// updateFromLast receives the reply's session_view and the current identity on the
				// same open database, before it is closed.
				sessionViewAdapter.updateFromLast(db, sessionView,
						session_view.getId() + "", application
								.getCurrentIdentity().getId()+"");
				db.close();
			}
			return messageList;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes the id from the list and the record from the table, then calls updateFromLast for
	 * the session; the caller must remove the view. Nothing happens when the id isn't on screen,
	 * and when the screen becomes empty the first page is loaded again.
	 */
	private void deleteMessage(long messageId) {
		int index = getMessageIndex(messageId + "");
		if (index != -1) {
			if (totalMessageList.size() > index) {
				totalMessageList.remove(index);
			}
			synchronized (Constant._WRITELOCK) {
				messageAdapter.delete("messages", messageId + "");
				try {
					SQLiteDatabase db = messageAdapter.databaseFactory(true);
					applicationDB.getSessionViewAdapter().updateFromLast(db,
							null, session_view.getId() + "", null);
					db.close();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (totalMessageList.size() == 0) {
				loadBar.setVisibility(View.VISIBLE);
				message_page = 1;
				initMessage();
			}
		}
	}

	// 初始化消息
	private void initMessageListView() {
		// Appends the buffered rows at the bottom in buffer order, keeping ids and views in step,
		// then scrolls down.
		for (int i = 0; i < messageList.size(); i++) {
			totalMessageList.add(messageList.get(i).getId());
			linearMessageList.addView(singleMessage(messageList.get(i)));
		}
		scrollViewBottom();
		messageList.clear();
	}

	/**
	 * Stored as the row's tag, so code that only has a row index, like sendFailureMessage, can
	 * reach the row's widgets.
	 */
	private class ViewHolder {
		long message_id;
		TextView single_message_content;
		TextView single_message_date;
		ImageView single_message_head_image;
		ImageView single_message_pic;
		ImageView single_message_resend;
		ProgressBar single_message_progress_bar;
		RelativeLayout single_message_pic_progress_bar;
	}

	/**
	 * Builds one message row, on one layout for the current identity's messages and another for
	 * everyone else's. Status picks the widgets: STATUS[1] shows the sending spinner, STATUS[2] a
	 * resend button bound to this message, and any other status loads the remote picture when
	 * there is one.
	 */
	private View singleMessage(final Message message) {

		Identity current_identity = application.getCurrentIdentity();
		LayoutInflater inflater = LayoutInflater.from(this);
		View view;
		if (message.getSendIdentityId() == current_identity.getId()) {
			// 我发的消息
			view = inflater.inflate(
					R.layout.activity_message_list_item_me, null);
		} else {
			// 接收来的消息
			view = inflater.inflate(
					R.layout.activity_message_list_item_you, null);
		}
		final ViewHolder holder = new ViewHolder();
		holder.single_message_content = (TextView) view
				.findViewById(R.id.single_message_content);
		holder.single_message_date = (TextView) view
				.findViewById(R.id.single_message_date);
		holder.single_message_head_image = (ImageView) view
				.findViewById(R.id.single_message_head_url);
		holder.single_message_pic = (ImageView) view
				.findViewById(R.id.single_message_pic);
		holder.single_message_resend = (ImageView) view
				.findViewById(R.id.single_message_resend);
		holder.single_message_progress_bar = (ProgressBar) view
				.findViewById(R.id.single_message_projress_bar);
		holder.single_message_pic_progress_bar = (RelativeLayout) view
				.findViewById(R.id.single_message_pic_projress_bar);
		holder.message_id = message.getId();
		holder.single_message_content.setText(message.getContents());
		EmotionUtils.convertEmotionForTextView(holder.single_message_content,
				true);
		holder.single_message_date.setText(Utils.convertDate(message
				.getSendedAt()));
		if (message.getSendIdentityId() == application.getCurrentIdentity()
				.getId()) {
			ImageViewUtil.loadImage(holder.single_message_head_image,
					application.getCurrentIdentity().getHeadUrl(), "small",
					view, message.getSendIdentityId());
		} else {
			ImageViewUtil.loadImage(holder.single_message_head_image,
					message.getSendIdentityHeadUrl(), "small", view,
					message.getSendIdentityId());
		}
		// imageLoad's path is built from sender id, message id and the middle size; it is later
		// handed to the forward action as the picture.
		AsyncMessageImageLoad imageLoad = new AsyncMessageImageLoad(
				message.getSendIdentityId() + File.separator + "message"
						+ File.separator + "middle" + File.separator
						+ message.getId() + File.separator, "message.jpg",
				this, holder.single_message_pic,
				holder.single_message_pic_progress_bar);
		String tempPath = imageLoad.getImagePath();
		Utils.debug("type:"
				+ message.getContents()
				+ "-->"
				+ message.getMessage_type());
		// For a sending row the picture overlay appears only if a small image is set and the file
		// at the image path decodes.
		if (message.getStatus() == Message.STATUS[1]) {
			holder.single_message_progress_bar.setVisibility(View.VISIBLE);
			holder.single_message_pic_progress_bar.setVisibility(View.GONE);
			if (message.getSmallImageUrl() != null
					&& !message.getSmallImageUrl().equals("")
					&& !message.getSmallImageUrl().equals("0")) {
				Drawable drawable = BitmapDrawable.createFromPath(message
						.getImageUrl());
				if (drawable != null) {
					holder.single_message_pic_progress_bar
							.setVisibility(View.VISIBLE);
				}
			}
		} else if (message.getStatus() == Message.STATUS[2]) {
			holder.single_message_resend.setVisibility(View.VISIBLE);
			// A failed row shows its small local picture, since the upload never reached the
			// server.
			if (message.getSmallImageUrl() != null
					&& !message.getSmallImageUrl().equals("")
					&& !message.getSmallImageUrl().equals("0")) {
				Drawable drawable = BitmapDrawable.createFromPath(message
						.getSmallImageUrl());
				if (drawable != null) {
					holder.single_message_pic.setBackgroundDrawable(drawable);
					holder.single_message_pic.setVisibility(View.VISIBLE);
				}
			}
			holder.single_message_pic_progress_bar.setVisibility(View.GONE);
			// Resending reuses the same local id with false, so the existing row is updated rather
			// than a new row added.
			holder.single_message_resend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.single_message_progress_bar.setVisibility(View.VISIBLE);
					holder.single_message_resend.setVisibility(View.GONE);
					sendData(message.getContents(), message.getImageUrl(),
							false, message.getId() + "");
				}
			});
		} else {
			holder.single_message_pic_progress_bar.setVisibility(View.GONE);
			// null or "0" means no picture. The request uses the last path segment as file name:
			// an imageUrl of a/b/123 asks for OLDHOST plus a/b/123/middle/123.png.
			if (message.getImageUrl() != null
					&& !message.getImageUrl().equals("0")) {
				String[] name = message.getImageUrl().split("/");
				holder.single_message_pic_progress_bar
						.setVisibility(View.VISIBLE);
				Utils.debug("--" + Constant.HTTP.OLDHOST
						+ message.getImageUrl() + File.separator + "middle"
						+ File.separator + name[name.length - 1] + ".png");
				
				imageLoad.execute(Constant.HTTP.OLDHOST+message.getImageUrl() + File.separator
						+ "middle" + File.separator + name[name.length - 1]
						+ ".png");
				// A tap opens LookPicActivity with the message and its image path, in view-only
				// mode.
				holder.single_message_pic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();// 查看大图
						intent.putExtra("image_path", message.getImageUrl());
						intent.putExtra("is_edit", false);
						intent.putExtra("isReload", true);
						intent.putExtra("message", message);
						intent.setClass(MessageListActivity.this,
								LookPicActivity.class);
						startActivity(intent);
						Utils.enterAnim(MessageListActivity.this);
					}
				});

			} else {
				Utils.debug("---" + message.getContents());
				holder.single_message_pic.setVisibility(View.GONE);
			}
		}
		// These tags let sendFailureMessage recover the row's picture paths long after the row was
		// built.
		holder.single_message_pic.setTag(R.id.message_big_image_url,
				message.getImageUrl());
		holder.single_message_pic.setTag(R.id.message_small_image_url,
				message.getSmallImageUrl());
		view.setTag(holder);
		message_action(view, message, tempPath, holder);
		return view;
	}

	/**
	 * Wires touch and long press for both the row and its picture. Each long press rebinds the
	 * four buttons of the one shared dialog to this message, so the dialog always acts on the last
	 * pressed row.
	 */
	private void message_action(View view, final Message message,
			final String tempPath, final ViewHolder holder) {
		holder.single_message_pic.setOnTouchListener(hideInputListener);
		holder.single_message_pic
				.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo) {
						// view is the whole row, not the picture, so delete removes the full row.
						holderView = view;
						if (session_view.getReceiverUserType() == 2) {
							message_dialog.setZhuanFaButton(View.GONE);
						}
						message_dialog.deleteButton
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										message_delete(message);
									}
								});
						message_dialog.tixingButton
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										message_tixing(message);
									}
								});
						message_dialog.zhuanfaButton
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										message_zhuanfa(message, tempPath);
									}
								});
						message_dialog.copyButton
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Copies the message text with the text-only
										// ClipboardManager and closes the dialog.
										ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										clip.setText(message.getContents());
										message_dialog.dismiss();
									}
								});
						message_dialog.show();
					}
				});
		view.setOnTouchListener(hideInputListener);
		view.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				holderView = v;
				if (session_view.getReceiverUserType() == 2) {
					message_dialog.setZhuanFaButton(View.GONE);
				}
				message_dialog.deleteButton
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								message_delete(message);
							}
						});
				message_dialog.tixingButton
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								message_tixing(message);
							}
						});
				message_dialog.zhuanfaButton
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								message_zhuanfa(message, tempPath);
							}
						});
				message_dialog.copyButton
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								clip.setText(message.getContents());
								message_dialog.dismiss();
							}
						});
				message_dialog.show();
			}
		});
	}

	/**
	 * Opens WriteMessageActivity prefilled with the text and picture, then closes this screen.
	 * When getMessage_type() equals Message.STATUS[0] the stored image path and the middle picture
	 * path are passed as local; otherwise the thumb and small files from this message's cache
	 * folder are passed.
	 */
	private void message_zhuanfa(Message message, String imageUrl) {
		Intent intent = new Intent();
		intent.putExtra("content", message.getContents());
		httpGetUpdateSessionView();
		if (message.getMessage_type() == Message.STATUS[0]) {
			intent.putExtra("image_path", message.getImageUrl());
			intent.putExtra("local", true);
			intent.putExtra("pic", imageUrl);
		} else {
			intent.putExtra(
					"image_path",
					Constant.HTTP.CachePath + message.getId()
							+ File.separator + "thumb" + File.separator
							+ "view.jpg");
			intent.putExtra("local", false);
			intent.putExtra(
					"pic",
					Constant.HTTP.CachePath + message.getId() + File.separator
							+ "small" + File.separator + "view.jpg");
		}
		intent.setClass(this, WriteMessageActivity.class);
		message_dialog.dismiss();
		startActivity(intent);
		this.finish();
		Utils.enterAnim(this);
	}

	/**
	 * Opens RemindEditActivity with the message text, after asking for a session update, and
	 * closes this screen.
	 */
	private void message_tixing(Message message) {
		Intent intent = new Intent();
		intent.setClass(this, RemindEditActivity.class);
		httpGetUpdateSessionView();
		intent.putExtra("content", message.getContents());
		message_dialog.dismiss();
		startActivity(intent);
		this.finish();
		Utils.enterAnim(this);
	}

	/**
	 * Needs a network: without one nothing is deleted, though the dialog still closes. STATUS[0]
	 * messages are deleted on the server first, by server id, with the outcome handled in
	 * myHandler; other statuses are removed locally at once.
	 */
	private void message_delete(Message message) {
		if (isNetworkAvailableNoToast(this)) {
			if (message.getStatus() == Message.STATUS[0]) {
				List<NameValuePair> params = new ArrayList<NameValuePair>(); // 需要传送的参数
				params.add(new BasicNameValuePair("message_id", message
						.getServerMessageId()
						+ ""));
				params.add(new BasicNameValuePair("user_id",
						((MainApplication) this.getApplication()).getCurrentUser()
								.getId()+""));
				new Thread(new DeleteMessageThread(params, message.getId()))
						.start();
			} else {
				linearMessageList.removeView(holderView);
				deleteMessage(message.getId());
			}
		}
		message_dialog.dismiss();
	}

	/**
	 * Only requestCode 0, the reply to httpGetData, is acted on, and every path returns null.
	 */
	@Override
	public Object callBackFunction(String result, int requestCode) {
		JSONObject object;
		switch (requestCode) {
		case INIDCODE:
			loadBar.setVisibility(View.GONE);
			if (result != null) {
				try {
					object = new JSONObject(result);
					JSONArray jsonArray = object.getJSONArray("headUrls");
					// Only the first headUrls entry is read; the own avatar comes from the current
					// identity, not from the reply.
					if (jsonArray.length() > 0) {
						JSONObject headUrls = jsonArray.getJSONObject(0);
						myHeadUrl = application.getCurrentIdentity()
								.getHeadUrl();
						otherHeadUrl = headUrls.getString("otherHeadUrl");
					}
					JSONArray mList = object.getJSONArray("messageList");
					messageAddViewAndSave(null, mList,
							object.getJSONObject("session_view"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even after a JSON error, drawing whatever messageList holds.
				initMessageListView();
				scrollViewBottom();
			} else {
				Utils.showToast(this, "您的网络连接好像有问题，检查下吧！");
			}
			break;
		}
		return null;
	}

	/**
	 * Builds the send request and starts the upload thread; a session whose getPicId() is 0 makes
	 * the call do nothing. message_id is the local id: the given one for a resend, else the
	 * prepared picture's id, else the current time in milliseconds.
	 */
	private void sendData(String message_content, String imagePath,
			Boolean is_add_view, String message_id) {
		if (session_view.getPicId() == 0){
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("identityId", application.getCurrentIdentity().getId() + "");
		// Recipients go as a comma-ended list, e.g. picId 7 gives "7,".
		params.put("users", session_view.getPicId()+ ",");
		params.put("user_id", ((MainApplication) this.getApplication()).getCurrentUser().getId()+ "");
		params.put("contents", message_content);
		synchronized (Constant._WRITELOCK) {
			// The server_message_id of the record maxId returns for this session goes as
			// lastMessageId with the send.
			SQLiteDatabase db = messageAdapter.databaseFactory(false);
			Message maxMessage = messageAdapter.maxId(db, session_view.getId()
					+ "", "server_message_id");
			params.put("lastMessageId", maxMessage.getServerMessageId() + "");
			db.close();
		}
		if (message_id == null || message_id.equals("")) {
			if ((imageMessageId != null) && (!imageMessageId.equals(""))) {
				message_id = imageMessageId;
			} else {
				message_id = new Date().getTime() + "";
			}
		}
		if (sendValidate(message_content, imagePath)) {
			// With no explicit picture, the thumb prepared under this id is tried; if that file
			// doesn't exist the text path runs.
			if (imagePath == null || imagePath.equals("")) {
				imagePath = Constant.HTTP.CachePath + message_id
						+ File.separator + "thumb" + File.separator
						+ "view.jpg";
			}
			params.put("wait", message_id);
			File upload;
			if (imagePath != null && !imagePath.equals("")) {
				upload = new File(imagePath);
			} else {
				upload = null;
			}
			if (upload != null && upload.exists() && upload.isFile()) {
				FormFile formfile;
				// 直发图片
				params.put("img", "image");
				// A picture with no text gets a fixed caption, so the contents are never empty.
				if (message_content.equals("")) {
					message_content = "#分享图片#";
				}
				formfile = new FormFile("head_image", upload, "image", "JPEG");
				params.put("contents", message_content);
				// On a new send saveMessageToLocal adds the pending row and returns the same id; a
				// resend keeps its id.
				params.put("wait", (is_add_view ? saveMessageToLocal(params,
						imageBigPath, imageSmallPath) : message_id) + "");
				// 发送
				new Thread(new SendMessageThread(Constant.HTTP.HOST + "new_message.action", params, formfile)).start();

			} else {
				params.put("img", "empty");
				// 直发文字
				if (message_content.equals("")) {
					Utils.showToast(this, "发送内容不能为空");
				} else {
					// A resend passes false and still sends, leaving the existing row to be
					// updated by the reply.
					if (is_add_view) {
						saveMessageToLocal(params, null, null);
					}
					new Thread(new SendMessageThread(Constant.HTTP.HOST + "new_message.action", params, null)).start();
				}
			}
		}
	}

	/**
	 * Creates the pending record: id from "wait", status STATUS[1], sender the current identity,
	 * time as yyyy-MM-dd HH:mm:ss. The row is appended and the input cleared before the insert,
	 * and the id is returned so sendData can put it back in "wait".
	 */
	private long saveMessageToLocal(Map<String, String> params,
			String imageUrl, String smallImageUrl) {
		Message message = new Message();
		long id = Long.parseLong(params.get("wait"));
		String content = params.get("contents");
		message.setId(id);
		message.setMessage_type(Message.TYPE[0]);
		message.setSessionViewId(session_view.getId());
		message.setStatus(Message.STATUS[1]);
		message.setImageUrl(imageUrl);
		message.setSmallImageUrl(smallImageUrl);
		message.setReceiveIdentityHeadUrl(otherHeadUrl);
		message.setSendIdentityHeadUrl(myHeadUrl);
		message.setSendIdentityId(application.getCurrentIdentity().getId());
		message.setContents(content);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		message.setSendedAt(df.format(new Date()));
		totalMessageList.add(message.getId());
		linearMessageList.addView(singleMessage(message));
		clearSendData();
		synchronized (Constant._WRITELOCK) {
			SQLiteDatabase db = messageAdapter.databaseFactory(true);
			messageAdapter.insert(db, message);
			db.close();
			return id;
		}
	}

	/**
	 * Hides the loading bar 300 ms later, giving the new rows time to lay out.
	 */
	private void loadBarGone() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadBar.setVisibility(View.GONE);
			}
		}, 300);
	}

	/**
	 * Waits 200 ms so new rows are measured. Offset is list height minus viewport height plus
	 * button height: 2000 px of rows, an 800 px viewport and a 60 px button give 1260.
	 */
	private void scrollViewBottom() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int read_more_btn_height = 0;
				if (read_more_btn.isShown()) {
					read_more_btn_height = read_more_btn.getHeight();
				}
				int off = linearMessageList.getMeasuredHeight()
						- scrollView.getHeight() + read_more_btn_height;
				scrollView.scrollTo(0, off);
			}
		}, 200);
	}

	/**
	 * Posted with no delay, so it runs after the current layout pass. Example: 1000 px before the
	 * load and 1600 after gives 600, putting the former top row at the top of the view.
	 */
	private void scrollViewPosition(final int oldHeight) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int off = linearMessageList.getMeasuredHeight() - oldHeight;
				scrollView.scrollTo(0, off);
			}
		}, 0);
	}

	/**
	 * Order matters: text over 1000 characters after trimming fails even with a picture; then any
	 * non-empty image path passes even without text; otherwise blank or whitespace-only text
	 * fails.
	 */
	private boolean sendValidate(String message_content, String imagePath) {
		if (message_content.trim().length() > 1000) {
			Utils.showToast(this, "发送内容长度不能大于1000个字");
			return false;
		} else if ((imagePath != null && !imagePath.equals(""))) {
			return true;
		} else if (message_content == null || message_content.equals("")
				|| message_content.trim().equals("")) {
			Utils.showToast(this, "发送内容不能为空");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Uses empty strings, which sendData and onDestroy treat like null, so the next send gets a
	 * fresh id and no cache folder is left marked for removal.
	 */
	private void clearSendData() {
		imageBigPath = "";
		imageSmallPath = "";
		imageMessageId = "";
		emotion_control.clear();
		scrollViewBottom();
	}

	/**
	 * Turns the pending row for wait into a failed one: resend button, small picture restored from
	 * the row tag, database status STATUS[2] and an updateFromLast call. Nothing happens when the
	 * row is no longer on screen, such as after a delete during sending.
	 */
	private void sendFailureMessage(final String wait, String messageInfo) {
		int index = getMessageIndex(wait);
		if (index >= 0) {
			View view = linearMessageList.getChildAt(index);
			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.single_message_resend.setVisibility(View.VISIBLE);
			holder.single_message_pic_progress_bar.setVisibility(View.GONE);
			final String imageSmallUrl;
			if (holder.single_message_pic.getTag(R.id.message_small_image_url) == null) {
				imageSmallUrl = null;
			} else {
				imageSmallUrl = holder.single_message_pic.getTag(
						R.id.message_small_image_url).toString();
			}
			final String imageBigUrl;
			if (holder.single_message_pic.getTag(R.id.message_big_image_url) == null) {
				imageBigUrl = null;
			} else {
				imageBigUrl = holder.single_message_pic.getTag(
						R.id.message_big_image_url).toString();
			}
			if (imageSmallUrl != null && !imageSmallUrl.equals("")
					&& !imageSmallUrl.equals("0")) {
				Drawable drawable = BitmapDrawable
						.createFromPath(imageSmallUrl);
				if (drawable != null) {
					holder.single_message_pic.setBackgroundDrawable(drawable);
					holder.single_message_pic.setVisibility(View.VISIBLE);
				}
			}
			holder.single_message_resend
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							holder.single_message_progress_bar
									.setVisibility(View.VISIBLE);
							holder.single_message_resend
									.setVisibility(View.GONE);
							// Resends the text as shown with the big picture path and the same id,
							// without adding a row.
							sendData(holder.single_message_content.getText()
									.toString(), imageBigUrl, false, wait);
						}
					});
			holder.single_message_progress_bar.setVisibility(View.GONE);
			synchronized (Constant._WRITELOCK) {
				MessageDBAdapter messageDBadapter = applicationDB
						.getMessageAdapter();
				SessionViewDBAdapter sessionViewDbAdapter = applicationDB
						.getSessionViewAdapter();
				SQLiteDatabase db = messageDBadapter.databaseFactory(true);
				ContentValues cv = new ContentValues();
				cv.put("status", Message.STATUS[2]);
				db.update("messages", cv, "id =? ",
						new String[] { wait });
				try {
					sessionViewDbAdapter.updateFromLast(db, null,
							session_view.getId() + "", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				db.close();
			}
			if (messageInfo != null)
				Utils.showToast(MessageListActivity.this, messageInfo);
		}
	}

	/**
	 * Position of the local id in totalMessageList, equal to the row's child index; -1 when
	 * absent. A non-numeric id makes parseLong throw.
	 */
	private int getMessageIndex(String message_id) {
		long messageId = Long.parseLong(message_id);
		return totalMessageList.indexOf(messageId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Gallery pick: the DATA column gives the file path, and when no cursor comes back the
		// Uri's path is used. Only files whose extension is in Constant.IMAGETYPE reach the
		// preview, which answers with request 3.
		case 1: // 从图库选取
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				String picturePath;
				if (cursor == null) {
					picturePath = selectedImage.getPath();
				} else {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
				}
				imageBigTempPath = picturePath;
				String fileType = Utils.fileType(picturePath);
				boolean isImage = false;
				for (String type : Constant.IMAGETYPE) {
					if (type.equalsIgnoreCase(fileType)) {
						isImage = true;
						break;
					}
				}
				if (isImage) { // 判定是否是图片
					Utils.preview(this, picturePath, true, 3, false);
				} else {
					imageBigTempPath = "";
				}
			}
			break;
		// A camera capture is read from a fixed file on external storage and goes to the same
		// preview.
		case 2: // 拍照
			if (resultCode == RESULT_OK) {
				String compressUrl = Environment.getExternalStorageDirectory()
						+ "/zhjy.jpg";
				Utils.preview(this, compressUrl, true, 3, false);
				imageBigTempPath = compressUrl;
			}
			break;
		// A non-empty image_path is compressed into the cache folder named by imageMessageId:
		// small at 120, thumb at 600, or 1200 when the user chose no compression. The small file
		// is shown in the input panel and the thumb becomes the upload.
		case 3: // 放大查看
			if (resultCode == RESULT_OK) {
				if (data.getStringExtra("image_path") != null
						&& (!data.getStringExtra("image_path").equals(""))) {
					isCompress = data.getBooleanExtra("isCompress", true);// 是否压缩
					imageBigPath = data.getStringExtra("image_path");
					// Created once per prepared picture; sendData later uses it as the local
					// message id.
					if (imageMessageId == null || imageMessageId.equals("")) {
						imageMessageId = new Date().getTime() + "";
					}
					SoftReference<Bitmap> bitmap;
					final String compressUrl = Constant.HTTP.CachePath
							+ imageMessageId + File.separator;

					Map<String, Integer> compressParams = new HashMap<String, Integer>();
					compressParams.put("small", 120);
					compressParams.put("thumb", (isCompress ? 600 : 1200));
					// 压缩the image file into every style.
					Utils.compressDynamicImageOnStyle(imageBigPath,
							compressUrl, compressParams);
					bitmap = new SoftReference<Bitmap>(
							BitmapFactory.decodeFile(compressUrl + "small"
									+ File.separator + "view.jpg"));
					imageBigPath = compressUrl + "thumb" + File.separator
							+ "view.jpg";
					imageSmallPath = compressUrl + "small" + File.separator
							+ "view.jpg";
					emotion_control.setImageBigPath(imageBigPath);
					if (bitmap.get() != null) { // 显示图片,
						emotion_control.setMessageImage(bitmap.get());
					}
				} else { // 预览里删除了图片
					Utils.deleteDir(new File(Constant.HTTP.CachePath + imageMessageId));
					imageBigPath = "";
					imageSmallPath = "";
					imageMessageId = "";
					emotion_control.removeMessageImage();
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 删除待发送图片的缓存目录
	@Override
	protected void onDestroy() {
		// A prepared picture that was never sent still has its id, so its cache folder is removed
		// here.
		if ((imageMessageId != null) && (!imageMessageId.equals(""))) {
			Utils.deleteDir(new File(Constant.HTTP.CachePath + imageMessageId));
		}
		if (session_view != null) { // 没有会话时onCreate未注册
			this.unregisterReceiver(receiverMessage);
		}
		// 恢复
		Intent intent = new Intent("com.quatetix.zhjy.v2.notify.client.SHANGE_SESSIONVIEW");
		intent.putExtra("is_notify_action", true);
		this.sendBroadcast(intent);
		super.onDestroy();
	}

	/**
	 * Returns to the session list after the normal back handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exit();
	}
	/**
	 * Asks for a session update and opens SessionViewActivity; this screen is not finished here.
	 */
	private void exit() {
		httpGetUpdateSessionView();
		Intent intent = new Intent();
		intent.setClass(this, SessionViewActivity.class);
		this.startActivity(intent);
		Utils.exitAnim(this);
	}
	/**
	 * Loading callback: draws the next stored page from the database.
	 */
	@Override
	public void callBack(long current_identity_id) {
		initMessageView();
	}

	// 发送消息
	class SendMessageThread implements Runnable {
		String actionUrl;
		Map<String, String> params;
		FormFile file;

		public SendMessageThread(String actionUrl, Map<String, String> params,
				FormFile file) {
			this.actionUrl = actionUrl;
			this.params = params;
			this.file = file;
		}

		@Override
		public void run() {

			String message_id = params.get("wait");
			String result;
			try {
				result = HttpRequestUtil.uploadFileHttp(actionUrl, params, file);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			android.os.Message msg = new android.os.Message();
			msg.what = SEND_CODE;
			Bundle b = new Bundle();
			b.putString("message_id", message_id);
			b.putString("result", result);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	// 获取其他会话的新消息并保存
	private class AsyncGetNewMessage extends AsyncTask<String, Void, String> {
		private long session_view_id;
		private long maxMessageId;
		private long current_identity_id;

		public AsyncGetNewMessage(long sessionViewId, long maxMessageId,
				long current_identity_id) {
			this.session_view_id = sessionViewId;
			this.maxMessageId = maxMessageId;
			this.current_identity_id = current_identity_id;
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> pm = new HashMap<String, String>();
			pm.put("session_view_id", session_view_id + "");
			pm.put("lastMessageId", maxMessageId + "");
			String result;
			try {
				result = HttpRequestUtil.uploadFileHttp(Constant.HTTP.HOST
						+ "message_list.action", pm, null);
				if (result != null) {
					JSONObject object = new JSONObject(result);
					object.getJSONArray("messageList");
					synchronized (Constant._WRITELOCK) {
						ApplicationDB.getInstance(MessageListActivity.this)
								.getMessageAdapter()
								.saveMessageResult(
										object.getJSONArray("messageList"));
						ApplicationDB
								.getInstance(MessageListActivity.this)
								.getSessionViewAdapter()
								.updateOrInsertSessionView(
										object.getJSONObject("session_view"),
										current_identity_id);
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs the server delete on a worker thread and passes the reply and local id to myHandler's
	 * DELETE_MESSAGE branch.
	 */
	class DeleteMessageThread implements Runnable {
		List<NameValuePair> params;
		long message_id;

		public DeleteMessageThread(List<NameValuePair> params, long id) {
			this.params = params;
			this.message_id = id;
		}

		@Override
		public void run() {
			String result = HttpRequestUtil.getHttpPostResult(Constant.HTTP.HOST
					+ "delete_message.action", params);
			android.os.Message msg = new android.os.Message();
			Bundle b = new Bundle();
			b.putLong("message_id", message_id);
			b.putString("result", result);
			msg.setData(b);
			msg.what = DELETE_MESSAGE;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Fetches the page older than minMessageId (0 for the newest) from message_list_v2, stores it
	 * and then draws it. onPostExecute always calls initMessageView, so errors and empty replies
	 * still show the stored rows.
	 */
	private class AsyncGetOldMessage extends AsyncTask<String, Void, String> {
		private long session_view_id;
		private long minMessageId;
		private long current_identity_id;

		public AsyncGetOldMessage(long sessionViewId, long minMessageId,
				long current_identity_id) {
			this.session_view_id = sessionViewId;
			this.minMessageId = minMessageId;
			this.current_identity_id = current_identity_id;
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> pm = new HashMap<String, String>();
			pm.put("session_view_id", session_view_id + "");
			pm.put("lastMessageId", minMessageId + "");
			String result;
			try {
				result = HttpRequestUtil.uploadFileHttp(Constant.HTTP.HOST
						+ "message_list_v2.action", pm, null);
				if (result != null) {
					JSONObject object = new JSONObject(result);
					JSONArray msgList = object.getJSONArray("messageList");
					// A short page means the server has nothing older; initMessageView reads this
					// flag to stop pull refresh.
					if (msgList.length() < PAGESIZE) {
						requestMessageFlag = false;
					}
					synchronized (Constant._WRITELOCK) {
						// On the first page the session's stored rows are deleted first, so the
						// server page replaces them.
						if (message_page == 1) {
							messageAdapter.deleteAllBySessionId(session_view
									.getId() + "");
						}
						ApplicationDB.getInstance(MessageListActivity.this)
								.getMessageAdapter()
								.saveMessageResult(
										object.getJSONArray("messageList"));
						ApplicationDB
								.getInstance(MessageListActivity.this)
								.getSessionViewAdapter()
								.updateOrInsertSessionView(
										object.getJSONObject("session_view"),
										current_identity_id);
					}
				}
			} catch (IOException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			initMessageView();
		}
	}

	// 更新消息提示过的消息
	private BroadcastReceiver receiverMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			Gson gson = new Gson();
			if ("com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION".equals(intentAction)) {
				Utils.debug("message list notification ");
				String subjectInfo = intent
						.getStringExtra("NOTIFICATION_MESSAGE");
				PushMessage pushMessage = gson.fromJson(subjectInfo,
						PushMessage.class);
				if (pushMessage == null) { // 没有消息内容
					return;
				}
				long maxMessageId;
				// The value maxId gives for the pushed session is sent as lastMessageId so the
				// fetch asks for messages after it.
				synchronized (Constant._WRITELOCK) {
					SQLiteDatabase db = messageAdapter.databaseFactory(true);
					maxMessageId = messageAdapter.maxId(db,
							pushMessage.getSession_view_id());
					db.close();
				}
				if (application.getCurrentIdentity().getId() == pushMessage
						.getIdentity_id()
						&& session_view.getId() == pushMessage
								.getSession_view_id()) {
					httpGetData(maxMessageId);
					scrollViewBottom();
					notify_timer = new Timer();// 匹配通知状态
					notify_timer.schedule(new TimerTask() {
						@Override
						public void run() {
							android.os.Message message = new android.os.Message();
							message.what = CANCEL_NOTIFY;
							Notifier.removeNotification(
									MessageListActivity.this, session_view
											.getId()
											+ "");
							myHandler.sendMessage(message);
						}
					}, 4 * 1000);
				} else {
					AsyncGetNewMessage async = new AsyncGetNewMessage(
							pushMessage.getSession_view_id(), maxMessageId,
							currentIdentity.getId());
					async.execute();
				}
			}
		}
	};

	/**
	 * True only when an active network reports itself available; every false return also shows the
	 * shared connection toast.
	 */
	private boolean isNetworkAvailableNoToast(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			mToast.show();
		} else {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info == null) {
				mToast.show();
			} else if (info.isAvailable()) {
				return true;
			} else {
				mToast.show();
			}
		}
		return false;
	}
}
