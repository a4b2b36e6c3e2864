/*
 * Shows one chat session's messages and lets the user compose text or image messages for it. The
 * session comes in the intent; with a network, AsyncGetOldMessage first fetches a page from the
 * server into SQLite, then its onPostExecute reads a page from the database into the XListView;
 * offline, the database page is read directly. Pull-to-refresh repeats the fetch with the smallest
 * loaded server id. Sending validates the input, and for an image picked through onActivityResult
 * compresses it into a cache folder, then appends the message to totalMessageList and inserts it
 * locally. Every database access is synchronized on Constant._WRITELOCK.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.FormFile;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.DB;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.ImageDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.MessageDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.SessionViewDBAdapter;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.Message;
import com.quatetix.zhjy.android.v2.entity.SessionView;
import com.quatetix.zhjy.android.v2.entity.User;
import com.quatetix.zhjy.android.v2.widget.EmotionControl;
import com.quatetix.zhjy.android.v2.widget.GridViewScrollLayout;
import com.quatetix.zhjy.android.v2.widget.SmiliesEditText;
import com.quatetix.zhjy.android.v2.widget.XListView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the back and send clicks through onClick and the list's pull-to-refresh through
 * onRefresh.
 */
public class MessageListViewTestActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener{
	private TextView headTitle;
	private Button backBtn;
	private Button message_send;
	private ImageView message_send_img;
	private ImageView imageView;
	private Toast mToast;
	private User user;

	/**
	 * Number of rows read from the database per page in initMessageListView.
	 */
	private static final int PAGE_SIZE = 10;
	private Identity currentIdentity;
	private SessionView sessionView;
	private String message_id;
	/**
	 * Holds only the page just read from the database; it is emptied once that page has been
	 * merged into totalMessageList.
	 */
	private List<Message> messageList = new ArrayList<Message>();
	/**
	 * Every message on screen, oldest first, backing the list adapter. Its size is the database
	 * offset for the next page, and while it is empty saveMessageList wipes the session's server
	 * rows before inserting.
	 */
	private List<Message> totalMessageList = new ArrayList<Message>();
	private MessageDBAdapter messageAdapter;
	private ApplicationDB applicationDB;
	private SessionViewDBAdapter sessionViewAdapter;
	private ImageDBAdapter imageAdapter;
	private XListView messageListView;
	private MessageListViewAdapter messageListViewAdapter;
	//大图
	private String imageBigPath;
	//小图
	private String imageSmallPath;
	//表情
	private EmotionControl emotion_control;
	//输入框
	private SmiliesEditText message_content;
	/**
	 * Millisecond timestamp chosen when an image is picked. It names the image's cache folder and
	 * is reused as the message id, so the stored paths and the id agree. clearSendData empties it.
	 */
	private String imageMessageId;
	//loading
	private LinearLayout loadBar;
	//表情控制器
	private LinearLayout message_face_control;
	private Button messageFace;
	//相机
	private Button messagePhoto;
	//相册
	private Button messagePic;
	//三个按钮控制器
	private LinearLayout message_attactment_control;
	//三个按钮的父控制器
	private FrameLayout message_img_control;
	private Button message_attactment_btn;
	private GridViewScrollLayout curPage;
	/**
	 * Smallest server message id loaded so far, 0 while nothing is loaded; onRefresh sends it as
	 * lastMessageId.
	 */
	private long minViewMessageId = 0;
	private String myHeadUrl;
	private String otherHeadUrl;
	private String minSendedAt;
	//加载消息接口
	private static final String MESSAGELIST_HTTP_URL = "message_list_v2.action";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		
		user = ((MainApplication) getApplication()).getCurrentUser();
		currentIdentity = ((MainApplication) getApplication()).getCurrentIdentity();
		sessionView = (SessionView) this.getIntent().getSerializableExtra("session_view");
		myHeadUrl = currentIdentity.getHeadUrl();
		
		// Without a session_view extra the activity closes before any database or view setup, and
		// the return stops later code from using the null session.
		if(sessionView==null){
			finish();
			return;
		}
		applicationDB = ApplicationDB.getInstance(this);
		messageAdapter = applicationDB.getMessageAdapter();
		sessionViewAdapter = applicationDB.getSessionViewAdapter();
		imageAdapter = applicationDB.getImageAdapter();
		
		// One Toast is built here and shown again by each failed network check.
		mToast = Toast.makeText(this, "您的网络连接好像有问题，检查下吧！", Toast.LENGTH_SHORT);
		findView();
		setOnListener();
		initMessage();
	}
	
	private void findView (){
		backBtn = (Button) this.findViewById(R.id.back);
		headTitle = (TextView) this.findViewById(R.id.title);
		messageListView = (XListView) this.findViewById(R.id.message_listView);
		emotion_control   = (EmotionControl) findViewById(R.id.message_list_emotion_control);
		loadBar = (LinearLayout) findViewById(R.id.loadingbar);
	}
	
	private void setOnListener(){
		backBtn.setOnClickListener(this);
		messageListView.setXListViewListener(this);
		//发送信息
		emotion_control.setMessageSendListener(this);
		emotion_control.setMessagePicListener(null);
		emotion_control.initActivity(MessageListViewTestActivity.this);
	}
	
	
	private void initMessage(){
		// With a connection the list is built in the fetch task's onPostExecute, so it shows
		// server data; offline it comes straight from the database.
		if(isNetworkAvailableNoToast(this)){
			AsyncGetOldMessage async = new AsyncGetOldMessage(sessionView.getId(),0);
			async.execute();
		}else{
			initMessageListView();
		}
	}
	
	
	private void initMessageListView(){
		messageList.clear();

		synchronized (Constant._WRITELOCK) {
			// Rows come newest first, and the offset skips those already shown: with 10 on screen,
			// offset 10 returns the 11th to 20th newest. Locally saved messages also raise the
			// offset.
			messageList = messageAdapter.getMessageList(sessionView.getId()+"", totalMessageList.size(), PAGE_SIZE, "sended_at desc, server_message_id desc");
		}
		for(Message message: messageList){
			// Inserting each row at index 0 turns the newest-first page into oldest-first and
			// places it above what is already shown: a page m20..m11 ends up as m11..m20 at the
			// top.
			totalMessageList.add(0,message);
			// A zero id counts as unset, so the first message always sets the minimum.
			if (minViewMessageId == 0 || minViewMessageId > message.getServerMessageId()) {
				minViewMessageId = message.getServerMessageId();
			}
		}
		loadBar.setVisibility(View.GONE);

		// A new adapter is built over the same shared list on every page load.
		messageListViewAdapter = new MessageListViewAdapter(this, totalMessageList,currentIdentity);
		messageListView.setAdapter(messageListViewAdapter);
		messageList.clear();
		
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.message_send_btn:
			// Sends the typed text together with any picked image; passing true shows the message,
			// and passing null lets sendData generate the id.
			sendData(emotion_control.getText().toString(),imageBigPath,true,null);
			break;
		}
	}
	
	private void onLoad() {
		messageListView.stopRefresh();
		// Ends the refresh animation after each fetch and sets the refresh label.
		messageListView.setRefreshTime("刚刚");
		
	}

	@Override
	public void onRefresh() {
		// The current smallest server id asks the server for messages older than the ones on
		// screen.
		AsyncGetOldMessage async = new AsyncGetOldMessage(sessionView.getId(),minViewMessageId);
		async.execute();
	}

	@Override
	public void onLoadMore() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are processed, and only then is the superclass called.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1: {//如果是直接从相册获取
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				String picturePath = "";
				// Asks the content provider for the file path; a null cursor falls back to the
				// URI's own path.
				Cursor c = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				if (c == null) {
					picturePath = selectedImage.getPath();
				} else {
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePathColumn[0]);
					picturePath = c.getString(columnIndex);
					c.close();
				}
				String ext = Utils.fileType(picturePath);
				boolean imgFlag = false;
				// Only extensions listed in Constant.IMAGETYPE go on to preview; any other pick is
				// dropped.
				for (String str : Constant.IMAGETYPE) {
					if (str.equals(ext)) {
						imgFlag = true;
						break;
					}
				}
				if (imgFlag) {
					Utils.preview(this, picturePath, true,3,false);
				}
			}
				break;
			case 2: {//如果是拍照
				// The camera photo is read from the fixed temp.jpg on external storage.
				String picturePath = Environment.getExternalStorageDirectory() + "/temp.jpg";
				Utils.preview(this, picturePath, true,3,false);
				
			}
				break;
			case 3: {//如果是预览后，确定选择图片
				// A missing or empty image_path ends this branch without changes.
				if(data.getStringExtra("image_path")!=null && !data.getStringExtra("image_path").equals("")){
					String picturePath = data.getStringExtra("image_path");
					// An id already set is reused, so picking again overwrites the same cache
					// folder.
					if(imageMessageId==null || imageMessageId.equals("")){
						imageMessageId = new Date().getTime()+"";
					}
					String message_imageUrl = Constant.HTTP.CachePath +imageMessageId+File.separator;
					Map<String,Integer>  stylePathMap = new HashMap<String, Integer>();
					// Two copies are written under the folder, a "small" style with 120 and a
					// "thumb" style with 600, each as view.jpg in its own subfolder.
					stylePathMap.put("small", 120);
					stylePathMap.put("thumb", 600);
					Utils.compressDynamicImageOnStyle(picturePath,message_imageUrl,stylePathMap);
					SoftReference<Bitmap> imageBitmap = new SoftReference<Bitmap>(BitmapFactory.decodeFile(message_imageUrl+"small"+File.separator+"view.jpg"));
					imageBigPath = message_imageUrl+"thumb"+File.separator+"view.jpg";
					imageSmallPath = message_imageUrl+"small"+File.separator+"view.jpg";
					emotion_control.setImageBigPath(imageBigPath);
					// The decode can fail, leaving no bitmap, in which case the preview image is
					// not set.
					if(imageBitmap.get() != null){
						emotion_control.setMessageImage(imageBitmap.get());
					}
				}

			}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	//发送
	private void sendData(String message_content,String imagePath,Boolean is_add_view,String message_id) {
		// Nothing at all happens for a session whose picId is 0.
		if(sessionView.getPicId()!=0){
			Map<String, String> params = new HashMap<String, String>();
			params.put("identityId", currentIdentity.getId()+"");
			// The users value is the picId followed by a comma.
			params.put("users",sessionView.getPicId()+",");
			params.put("user_id", user.getId()+"");
			params.put("contents", message_content);
			synchronized (Constant._WRITELOCK) {
				// The largest local message id of this session is read under the write lock and
				// sent as lastMessageId.
				SQLiteDatabase wdb = messageAdapter.databaseFactory(false);
				//获取本地库中最大消息id
				long maxId = messageAdapter.maxId(wdb,sessionView.getId());
				params.put("lastMessageId", maxId+"");
				wdb.close();
			}
			// The message id is the one passed in, else imageMessageId so the id matches the image
			// folder, else the current time in milliseconds.
			if(message_id==null || message_id.equals("")){
				if(imageMessageId==null || imageMessageId.equals("")){
					message_id = new Date().getTime()+"";
				}else{
					message_id = imageMessageId;
				}
			}
			if (sendValidate(message_content,imagePath)) {
				if(imagePath==null || imagePath.equals("")){
					// With no explicit path, the thumb path is derived from the message id, which
					// exists only if an image was compressed under that same id.
					imagePath = Constant.HTTP.CachePath +message_id+ File.separator + "thumb" + File.separator +"view.jpg";
				}
				params.put("wait",message_id);
				File imgFile = null;
				if(imagePath!=null  && !imagePath.equals("")){
					imgFile = new File(imagePath);
				}
				// The image branch is taken only when the file really exists on disk.
				if(imgFile!=null && imgFile.exists() && imgFile.isFile()){
					params.put("img", "image");
					String contents = "";
					if(message_content.equals("")){
						// An image sent with empty text gets this placeholder as its contents.
						contents = "#分享图片#";
					}else{
						contents = message_content;
					}
					new FormFile("head_image", imgFile, "image", "JPEG");
					params.put("contents", contents);
					// When shown, wait becomes the id returned by saveMessageToLocal, which is
					// message_id parsed as a number.
					params.put("wait",is_add_view==true?""+saveMessageToLocal(params,imageBigPath,imageSmallPath):message_id);
				}else{
					params.put("img", "empty");
					if(message_content.equals("")){
						Utils.showToast(this, "发送内容不能为空");
					}else{
						if(is_add_view){
							saveMessageToLocal(params,null,null);
						}
					}
				}
			}
		}
	}

	/**
	 * 保存到本地
	 * 
	 * @param params 消息参数
	 * @param bigImage 大图路径
	 * @param smallImage 小图路径
	 * @return 消息id
	 */
	private long saveMessageToLocal(Map<String, String> params,String bigImage, String smallImage){
		// 将新消息写入本地数据库
		Message message = new Message();
		// wait must hold a decimal number; the generated ids are millisecond timestamps, and
		// anything else makes parseLong throw.
		long id = Long.parseLong(params.get("wait"));
		String content = params.get("contents");
		message.setId(id);
		message.setMessage_type(Message.TYPE[0]);
		message.setSessionViewId(sessionView.getId());
		// Local messages get STATUS[1], while rows fetched by saveMessageList get STATUS[0].
		message.setStatus(Message.STATUS[1]);
		// 设置图片相关路径
		message.setImageUrl(bigImage);
		message.setSmallImageUrl(smallImage);
		message.setReceiveIdentityHeadUrl(otherHeadUrl);
		message.setSendIdentityHeadUrl(myHeadUrl);
		message.setSendIdentityId(currentIdentity.getId());
		message.setContents(content);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The time is stored as text in the same pattern that updateSessionView parses.
		message.setSendedAt(df.format(new Date()));
		// 更新消息列表
		totalMessageList.add(message);
		// Before the first page is shown there is no adapter yet.
		if(messageListViewAdapter != null){
			messageListViewAdapter.notifyDataSetChanged();
		}
		// 清除图片和内容
		clearSendData();
		// The message object already holds the paths, so clearing the fields above does not affect
		// this insert.
		synchronized (Constant._WRITELOCK) {
			SQLiteDatabase db = messageAdapter.databaseFactory(true);
			messageAdapter.insert(db,message);
			db.close();
		}
		return id;
	}
	
	private void clearSendData() {
		// Empty values make the next send text-only and the next pick generate a fresh id.
		imageBigPath = "";
		imageSmallPath = "";
		imageMessageId = "";
		emotion_control.clear();
	}
	
	
	private boolean sendValidate(String message_content,String message_imageUrl) {
		boolean flag = false;
		// Checks in order: trimmed text over 1000 characters fails; otherwise any image path
		// passes even with empty text; otherwise non-blank text passes. For example, "   " with no
		// image fails with the empty-content toast.
		if (message_content.trim().length() > 1000) {
			Utils.showToast(this, "发送内容长度不能大于1000个字");
		} else if (message_imageUrl != null
				&& !message_imageUrl.equals("")) {
			flag = true;
		} else if (message_content != null
				&& !message_content.trim().equals("")) {
			flag = true;
		} else {
			Utils.showToast(this, "发送内容不能为空");
		}
		return flag;
	}
	
	
	/**
	 * 判断网络是否连接，如果没连接提示一下
	 * 
	 * @param context
	 * @return true : 有网络连接， false:没有网络连接
	 */
	private boolean isNetworkAvailableNoToast(Context context) {
		// True only when an active network exists and reports available; each failing case shows
		// the shared toast.
		boolean connected = false;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager == null) {
			System.out.println("**** network is off");
			mToast.show();
		} else {
			NetworkInfo network = conManager.getActiveNetworkInfo();
			if (network == null) { // 当前没有网络连接
				System.out.println("**** network is off");
				mToast.show();
			} else {
				if (network.isAvailable()) {
					connected = true; // 当前有网络连接
					System.out.println("**** network is on");
				} else {
					mToast.show(); // 网络不可用
				}
			}
		}
		return connected;
	}
	
	private class AsyncGetOldMessage extends AsyncTask<Void, Void, Void>{
		private long sessionViewId;
		/**
		 * A copy taken at construction, so later changes to the activity's minimum do not change
		 * this request.
		 */
		private long minViewMessageId;
		
		public AsyncGetOldMessage(long sessionViewId,long minViewMessageId){
			this.sessionViewId = sessionViewId;
			this.minViewMessageId = minViewMessageId;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("session_view_id", String.valueOf(sessionViewId)));
			// Zero asks for the newest page; a positive id asks for messages older than it.
			params.add(new BasicNameValuePair("lastMessageId", String.valueOf(minViewMessageId)));
			String urlString = Constant.HTTP.HOST + MESSAGELIST_HTTP_URL;
			String content = this.getHttpPostResult(urlString, params);
			if(content != null){
				// The whole page is written in one transaction. An exception reaching the catch
				// skips setTransactionSuccessful, so endTransaction rolls back the pass; errors
				// that saveMessageList and updateSessionView catch themselves do not roll it back.
				synchronized (Constant._WRITELOCK) {
					SQLiteDatabase writeable = messageAdapter.dbhelper.getWritableDatabase();
					writeable.beginTransaction();
					try {
						JSONObject json = new JSONObject(content);
						JSONArray message_list = json.getJSONArray("messageList");
						this.saveMessageList(writeable, message_list);
						this.updateSessionView(writeable, json.getJSONObject("session_view"), currentIdentity.getId());
						writeable.setTransactionSuccessful();
					}catch(Exception ex){
						ex.printStackTrace();
					}finally{
						writeable.endTransaction();
						writeable.close();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread even when the fetch failed, so the database page is still
			// shown and the refresh stopped.
			initMessageListView();
			onLoad();
		}
		
		private String getHttpPostResult(String urlString,List<NameValuePair> params) {
			HttpClient httpClient = new DefaultHttpClient();
			// Connect and read timeouts are 30000 ms each.
			httpClient.getParams().setParameter("http.connection.timeout", 30000);
		    httpClient.getParams().setParameter("http.socket.timeout", 30000);
			HttpPost httpPost = new HttpPost(urlString);
			if(params != null){
				try {
					// Parameters are form-encoded as UTF-8.
					HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
					httpPost.setEntity(httpEntity);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
			String strResult = null;
			try {
				// Connection or IO failures leave strResult null, and doInBackground then skips
				// the database entirely.
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				strResult = EntityUtils.toString(httpEntity, "utf-8");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return strResult;
		}
		
		private void saveMessageList(SQLiteDatabase db, JSONArray messageList) {
			try {
				if(totalMessageList.size() == 0){
					// On the first load only, when nothing is on screen yet, every message of this
					// session that came from the server is wiped. Rows with a null
					// server_message_id, which are local messages saved by saveMessageToLocal, are
					// kept, and so are other sessions' messages.
					db.delete("messages", "chat_id=? and server_message_id is not null", new String[]{String.valueOf(this.sessionViewId)});
				}
				long localId = new Date().getTime();
				String id,sessionViewId,serverMessageId,sendIdentityId,receiverIdentityId,contents,sendedAt,groupSessionId,imageUrl;
				for (int i = 0; i < messageList.length(); i++) {
					JSONObject json = messageList.getJSONObject(i);
					id = String.valueOf(localId++);
					sessionViewId = json.getString("sessionViewId");
					serverMessageId = json.getString("id");
					sendIdentityId = json.getString("sendIdentityId");
					receiverIdentityId = json.getString("receiveIdentityId");
					contents = json.getString("contents");
					sendedAt = json.getString("sendedAt");
					// A group id of "0" is stored as an empty string.
					groupSessionId = json.getString("group_session_id").equals("0")?"":json.getString("group_session_id");
					imageUrl = json.getString("imageUrl");
					// Deleting by server id first makes re-fetching a message replace it rather
					// than duplicate it.
					db.delete("messages", "server_message_id=?", new String[]{serverMessageId});
					// The local id is the clock time at the start of the page, one more for each
					// further message, and the image row below is linked to the message by this
					// same id.
					messageAdapter.insertBySql(db, id, sessionViewId, serverMessageId, 0, sendIdentityId, receiverIdentityId, contents, Message.STATUS[0], sendedAt, groupSessionId);
					// An image row is added only when imageUrl is not "0" or empty.
					if(imageUrl!=null && !imageUrl.equals("0")&& !imageUrl.equals("")){
						imageAdapter.insertBySql(db, id, imageUrl, DB.Images.TYPE[1]);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		private void updateSessionView(SQLiteDatabase db, JSONObject jsonObject,long currentIdentityId){
			try {
				String id = jsonObject.getString("id");
				String topicName = jsonObject.getString("topicName");
				String contents = jsonObject.getString("contents");
				int newCount = jsonObject.getInt("isNew");
				int sendType = jsonObject.getInt("sendType");
				String updatedAt = jsonObject.getString("updatedAt");
				long maxMessageId = jsonObject.getLong("lastMessageId");
				ContentValues cv = new ContentValues();
				cv.put("topic_name", topicName);
				cv.put("contents", contents);
				cv.put("new_count", newCount);
				cv.put("status", DB.SessionViews.STATAUS[0]);
				cv.put("send_type", sendType);
				cv.put("updated_at", updatedAt);
				cv.put("max_message_id", maxMessageId);
				String row_sql= "SELECT updated_at FROM chats where id =?";
				// Reads the session's local updated_at; if several rows match, the last one read
				// wins.
				Cursor cursor = db.rawQuery(row_sql, new String[]{id});
				String updateStr = "";
				while(cursor.moveToNext()){
					updateStr =  cursor.getString(0);
				}
				cursor.close();
				// The session row is updated only when it already exists locally and the server
				// time is strictly later: local 10:00:00 and server 10:00:05 update, equal times
				// do not, and a missing row is never inserted.
				if(!updateStr.equals("")){
					DateFormat format  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date_client = format.parse(updateStr);
					Date date_server = format.parse(updatedAt);
					if(date_server.getTime()>date_client.getTime()){
						db.update("chats", cv, "id=?", new String[]{id});
					}
				}
				// The receiver update is made whenever sendType equals TYPE[0], whatever the
				// timestamp check decided.
				if (jsonObject.getInt("sendType") == DB.SessionViews.TYPE[0]) {
					sessionViewAdapter.receiverUpdate(db, jsonObject.getString("picId"),
							jsonObject.getString("headUrl"), jsonObject.getString("topicName"));
				}
			}catch(JSONException e){
				e.printStackTrace();
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
	}
}
