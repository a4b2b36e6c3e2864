/*
 * Lets the user write a message with optional text and one image, pick receivers, and send it,
 * then opens the resulting conversation. onCreate builds the views, fills in text and image from
 * the launch intent, and merges any receivers it carries. A tap on send runs sendData, which
 * builds the form fields, checks the content, compresses a local image and starts a MyThread. That
 * thread posts the request, stores the reply through parseData, and hands the result to myHandler
 * on the main thread. onActivityResult updates the shared receiver list and image fields that
 * sendData reads.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.FormFile;
import com.quatetix.zhjy.android.v2.activity.util.HttpRequestUtil;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.JsonParseUtils;
import com.quatetix.zhjy.android.v2.activity.util.JsonUtils;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.MessageDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.SessionViewDBAdapter;
import com.quatetix.zhjy.android.v2.entity.SessionView;
import com.quatetix.zhjy.android.v2.widget.EmotionControl;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写信息
 * 
 */
public class WriteMessageActivity extends Activity implements
		OnClickListener {
	
	/**
	 * Marks results from AddReceiverActivity in onActivityResult; request codes 1, 2 and 3 are
	 * handled in the switch there.
	 */
	private final int REQUEST_CODE = 5;
	/**
	 * Path of an image handed in by the launch intent, set only when its "pic" decodes. Empty
	 * means no such image. A non-empty value chooses LookPicActivity over Utils.preview and is
	 * sent as forward_image.
	 */
	private String forwardUrl = "";
	/**
	 * Read from the "local" extra. When false, sendData copies forwardUrl into imagePath so that
	 * image is compressed and uploaded as a file.
	 */
	private boolean forwardUrlFlag = true;
	/**
	 * Set from the preview result and chooses the 600 or 1200 argument for
	 * Utils.compressDynamicImage in sendData.
	 */
	private boolean isCompress = true;

	private Button backBtn;
	private MainApplication application;// 用来获取当前的身份
	private EmotionControl emotion_control;
	private TextView add_receiver_person_btn;
	private ListView receiver_person_list;
	private BaseAdapter receiverAdapter;
	private LayoutInflater mInflater;
	/**
	 * Backs receiverAdapter. addReceivers and the row delete buttons change it, and sendData reads
	 * it to build the id lists.
	 */
	List<ReceiverEntity> myReceiverList = new ArrayList<ReceiverEntity>();

	/**
	 * Local image chosen through the preview screen. A non-empty value sends sendData down the
	 * upload branch.
	 */
	String imagePath ="";
	String imageBigTempPath ="";
	
	private ProgressDialog dialog;
	private static final String LOG_TAG = WriteMessageActivity.class.getSimpleName();
	private static final int NO_STATUS = -1;

	/**
	 * Created as a field of the activity, so handleMessage runs on the main thread and may touch
	 * views. It receives the Bundle that MyThread builds after each request.
	 */
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.getData() != null) {
				// parseData leaves the session view null unless the server answered "success", so
				// null means failure and errorMsg holds the text to show.
				SessionView sv = (SessionView) msg.getData().getSerializable("sessionView");
				if (sv != null) { // 请求成功
					Intent intent = new Intent();
					intent.putExtra("notify_data", sv);
					// A send type of 0 opens the one-to-one conversation; any other value opens
					// the group screen.
					if (sv.getSendType() == 0) {
						intent.setClass(WriteMessageActivity.this, MessageListActivity.class);
					} else {
						intent.setClass(WriteMessageActivity.this, GroupMessageActivity.class);
					}
					startActivity(intent);
					finish();
					Utils.enterAnim(WriteMessageActivity.this);
				} else {
					Utils.showToast(WriteMessageActivity.this, msg.getData().getString("errorMsg"));
				}
			}

			// dialog was assigned by showProgress before the worker thread started, so it is set
			// by the time any result arrives.
			dialog.dismiss();
			emotion_control.hideInput();
			emotion_control.setMessageSendEnable(true);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_message);
		application = (MainApplication) getApplication();
		mInflater = LayoutInflater.from(this);
		findViews();

		Intent intent = getIntent();
		initData(intent);
		addReceivers(intent);
	}

	/**
	 * Fills in the text from "content" and, only when "pic" decodes to a bitmap, shows it and
	 * records forwardUrl and forwardUrlFlag. Otherwise forwardUrl stays empty.
	 */
	private void initData(Intent intent) {
		// 页面初始数据
		String data = intent.getStringExtra("content");
		emotion_control.setText(data);
		Bitmap bitmap = BitmapFactory.decodeFile((intent
				.getStringExtra("pic")));
		if (bitmap != null) {
			emotion_control.setMessageImage(bitmap);
            forwardUrl = intent.getStringExtra("image_path");
            forwardUrlFlag = intent.getBooleanExtra("local", true);
		}
	}

	private void findViews() {
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(this);

		((TextView) findViewById(R.id.title)).setText("写信息");

		add_receiver_person_btn = (TextView) findViewById(R.id.write_message_add_receiver_person);
		add_receiver_person_btn.setOnClickListener(this);
		
		receiver_person_list = (ListView) findViewById(R.id.receiver_person_list);
		// Shows each receiver with an avatar for a PERSON entry, or a fixed group drawable for any
		// other send type, plus its topic name.
		receiverAdapter = new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				ReceiverEntity entity = myReceiverList.get(position);
				
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.activity_write_receiver_item,null);
					holder = new ViewHolder();
					holder.person_name = (TextView) convertView.findViewById(R.id.add_write_receiver_item_name);
					holder.delete_person_btn = (Button) convertView.findViewById(R.id.delete_write_receiver_item_pic);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				ImageView imageView = (ImageView) convertView.findViewById(R.id.add_write_receiver_item_pic);
				if (entity.getSend_type() == Constant.CONTACT.PERSON) {
					ImageViewUtil.loadImage(imageView, entity.getHead_url(),"small", entity.getObject_id());
				} else {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.head_muc_a));
				}
				
				holder.person_name.setText(entity.getTopic_name());
				// The listener is set again on every bind. A tap removes the entry at the bound
				// position and refreshes the list.
				holder.delete_person_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myReceiverList.remove(position);
						receiverAdapter.notifyDataSetChanged();
					}
				});

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return myReceiverList.get(position);
			}

			@Override
			public int getCount() {
				return myReceiverList.size();
			}
		};

		receiver_person_list.setAdapter(receiverAdapter);

		// EmotionControl sends its send button and image taps to this activity's onClick, which
		// tells them apart by view id.
		emotion_control = (EmotionControl) findViewById(R.id.message_list_emotion_control);
		emotion_control.setMessageSendListener(this);
		emotion_control.setMessagePicListener(this);
		emotion_control.initActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			Utils.exitAnim(WriteMessageActivity.this);
			break;
		case R.id.write_message_add_receiver_person:
			Intent intent = new Intent();
			intent.setClass(this, AddReceiverActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			Utils.enterAnim(this);
			break;
		case R.id.message_send_btn:
			// Send is disabled before sendData. Each early return in sendData enables it again,
			// and myHandler does so after a request finishes.
			emotion_control.setMessageSendEnable(false);
			sendData(emotion_control.getText().toString());
			break;
		case R.id.message_send_img:

			// Without a forwarded image, the local imagePath is previewed. Otherwise
			// LookPicActivity opens with the forward path and flag. Both use request code 3, so
			// either way the result comes back through case 3.
			if(forwardUrl.equals("")){
				Utils.preview(this, imagePath, true, 3, false);
			}else{

				intent = new Intent();
				intent.putExtra("image_path", forwardUrl);
				intent.putExtra("image_type", 2);
				intent.putExtra("is_edit", true);
				intent.putExtra("isReload", forwardUrlFlag);
				intent.setClass(this, LookPicActivity.class);
				startActivityForResult(intent, 3);
			}
			break;
        default:
			break;
		}
	}

	/**
	 * 发送私信
	 * 
	 */

	private void sendData(String message_content) {
		long startTime = System.currentTimeMillis();
		String actionUrl;

		if (myReceiverList.size() > 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("identityId", application.getCurrentIdentity().getId() + "");
			params.put("user_id", ((MainApplication) this.getApplication())
					.getCurrentUser().getId() + "");
			String users = "";
			String groups = "";
			String classes = "";
			for (int i = 0; i < myReceiverList.size(); i++) {
				if (myReceiverList.get(i).getSend_type() == Constant.CONTACT.PERSON) {
					users += myReceiverList.get(i).getObject_id() + ",";
				} else if (myReceiverList.get(i).getSend_type() == Constant.CONTACT.GROUP) {
					groups += myReceiverList.get(i).getObject_id() + ",";
				} else if (myReceiverList.get(i).getSend_type() == Constant.CONTACT.CLASS) {
					classes += myReceiverList.get(i).getObject_id() + ",";
				}
			}
			if (!users.equals("")) {
				params.put("users", users);
			}
			if (!groups.equals("")) {
				params.put("groups", groups);
			}
			if(!classes.equals("")){
				params.put("classes", classes);
			}

			if(users.equals("") && groups.equals("") && classes.equals("")){
				Utils.showToast(WriteMessageActivity.this, "请选择一个联系人");
				// 如果没有选中任何一个联系人
				emotion_control.setMessageSendEnable(true);
				return;
			}

			try {
				if (sendValidate(message_content)) {

					// A forwarded image that is not local becomes imagePath, so it goes through
					// the same compress-and-upload path as a picked image.
					if(!forwardUrlFlag){
						imagePath = forwardUrl;
					}

					params.put("contents", message_content);

					if(imagePath != null && !imagePath.equals("")){
						
						// Utils.compressDynamicImage is given the external storage root as the
						// output directory and returns the path of the file it wrote. That path is
						// checked next.
						String compressUrl = Environment.getExternalStorageDirectory()+ File.separator;

						if (isCompress) {
							compressUrl = Utils.compressDynamicImage(imagePath,compressUrl, 600);
						} else {
							compressUrl = Utils.compressDynamicImage(imagePath,compressUrl, 1200);
						}
						
						File upload = new File(compressUrl);
						// The request starts only when the compressed file exists; otherwise the
						// failure is shown and sending is enabled again. Either way the method
						// returns here, so the text-only branch below never runs once an image
						// path is set.
						if (upload.exists() && upload.isFile()) {
							
							params.put("img", "image");
							if (message_content.equals("")) {
							}
							
							// 本地图片发送
							actionUrl = Constant.HTTP.HOST+ "new_message.action";
							// The compressed file is sent under the form field "head_image".
							FormFile formFile = new FormFile("head_image", upload,"image", "JPEG");

							showProgress();
							// The request runs off the main thread, and the result comes back only
							// through myHandler.
							Thread myThread = new  Thread(new MyThread(actionUrl,params,formFile));
							myThread.start();
						} else {
							Utils.showToast(this, "发送失败,请重新发送");
							emotion_control.setMessageSendEnable(true);
						}
						return;
					}
					// 直接送服务器信息
                    params.put("img", "empty");
                    params.put("forward_image", forwardUrl);
					// sendValidate already accepts a non-empty forwardUrl, so this rejects only
					// empty text with no image of either kind.
					if(forwardUrl.equals("") && message_content.equals("")){
						Utils.showToast(this, "发送内容不能为空");
						emotion_control.setMessageSendEnable(true);
						return;
					}
					showProgress();
					actionUrl = Constant.HTTP.HOST+ "new_message.action";

                    long sendTime = System.currentTimeMillis();
					Log.d(LOG_TAG,"------before send time--------"+(sendTime-startTime));
					Thread myThread = new  Thread(new MyThread(actionUrl,params,null));
					myThread.start();
				} else {
					emotion_control.setMessageSendEnable(true);
					return;
				}
			} catch (Exception e) {
				Utils.showToast(this, "发送失败,请重新发送");
				emotion_control.setMessageSendEnable(true);
				e.printStackTrace();
			}

		} else {
			Utils.showToast(this, "还是选一个人吧！");
			emotion_control.setMessageSendEnable(true);
			return;
		}

	}

	/**
	 * Carries one request to a worker thread. file is null for text-only sends.
	 */
	class MyThread implements Runnable {

		String actionUrl;
		Map<String, String> params;
		FormFile file;

		public MyThread(String actionUrl,Map<String, String> params,FormFile file) {
			super();
			this.actionUrl = actionUrl;
			this.params = params;
			this.file = file;
		}
		@Override
		public void run() {
			String result;
			try {
				long startTime = System.currentTimeMillis();
				// An IOException sets result to null. parseData then returns the default network
				// error text.
				result = HttpRequestUtil.uploadFileHttp(actionUrl,params, file);
				Log.d(LOG_TAG,"-------request time ----------"+(System.currentTimeMillis()-startTime));
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}
			Object[] parsed = parseData(result);
			
			Message msg = new Message();
			Bundle bundle = new Bundle();
			// parsed[0] may be null. myHandler treats null as failure.
			bundle.putSerializable("sessionView", (Serializable)parsed[0]);
			bundle.putString("errorMsg",(String)parsed[1]);
			msg.setData(bundle);
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on the worker thread and returns {SessionView or null, error text}. An empty reply
	 * keeps the network error text. "success" parses and stores the reply. Any other result uses
	 * resultinfo, or "发送失败" when that is empty. A JSONException shows "sending" when the network
	 * is up, or the network error text otherwise.
	 */
	private Object[] parseData(String result) { 
		long startTime = System.currentTimeMillis();
		SessionView sv = null;
		String errorMsg = "您的网络连接好像有问题，检查下吧！";
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject obj = new JSONObject(result);
				if ("success".equals(JsonUtils.getString(obj, "result"))) {
					long identityId = application.getCurrentIdentity().getId();
	                sv = JsonParseUtils.parseSessionView(obj.getJSONObject("session_view"), identityId, NO_STATUS);
	                List< com.quatetix.zhjy.android.v2.entity.Message > msgList = JsonParseUtils.parseMessageArray(obj.getJSONArray("messageList"));
	                List<SessionView> groupSVList = JsonParseUtils.parseSessionViewArray(obj.getJSONArray("groupSessionView"), identityId);
                    
	                SessionViewDBAdapter sessionViewAdapter  = ApplicationDB.getInstance(this).getSessionViewAdapter();
	                MessageDBAdapter messageAdapter = ApplicationDB.getInstance(this).getMessageAdapter();
	                
	                // 开启事务处理，保存和处理数据
	                synchronized (Constant._WRITELOCK) {
	                	SQLiteDatabase db = sessionViewAdapter.databaseFactory(true);
	                	db.beginTransaction(); // 开启事务
	                	try {
		                	for (com.quatetix.zhjy.android.v2.entity.Message msg: msgList) {
		                		messageAdapter.insert(db, msg);
		                    }
		                	// The session view id comes from the first message, so this step is
		                	// skipped for an empty list or a null first entry.
		                	if (!msgList.isEmpty() && msgList.get(0) != null){
		                		sessionViewAdapter.updateOrSaveSessionView(db, sv, msgList.get(0).getSessionViewId(), identityId);
		                	}
		                	
	                		for (SessionView sessionView : groupSVList) {
	                			sessionViewAdapter.updateSessionView(db, sessionView, identityId, false);
	                        }
	                		db.setTransactionSuccessful(); // 设置事务成功
	                	} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.endTransaction(); // 事务结束
							db.close();
						}
	                }
				} else {
					String info = JsonUtils.getString(obj, "resultinfo");
					errorMsg = info.equals("") ? "发送失败" : info;
				}
			} catch (JSONException e) {
				errorMsg = !NetConnnection.isNetworkAvailable(this) ? errorMsg : "信息正在发送中...";
				e.printStackTrace();
			}
		}
		Log.d(LOG_TAG,"----result proccess time ------"+(System.currentTimeMillis()-startTime));
		return new Object[]{sv, errorMsg};
	}

	/**
	 * Parses each array element with Gson, keeps the server id in serverMessageId, and gives the
	 * message a local id from the current time. It then updates the session view using the id of
	 * the last parsed message. It returns null on every path.
	 */
	private List<com.quatetix.zhjy.android.v2.entity.Message> messageAddViewAndSave(JSONArray result,
			JSONObject sessionView) {
		try {
			Gson gson = new Gson();
			SessionViewDBAdapter sessionViewAdapter  = ApplicationDB.getInstance(this).getSessionViewAdapter();
	        MessageDBAdapter messageAdapter = ApplicationDB.getInstance(this).getMessageAdapter();
	        SQLiteDatabase db = sessionViewAdapter.databaseFactory(true);
	        
			String session_view_id = "";
			for (int i = 0; i < result.length(); i++) {
				com.quatetix.zhjy.android.v2.entity.Message message = gson.fromJson(result.getString(i), 
						com.quatetix.zhjy.android.v2.entity.Message.class);
				if (message != null){
					message.setServerMessageId(message.getId());
					message.setId(new Date().getTime());
					session_view_id = message.getSessionViewId() + "";
					messageAdapter.insert(db, message);
				}
			}
			sessionViewAdapter.updateFromLast(db, sessionView, session_view_id,
					application.getCurrentIdentity().getId()+"");
			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Assigns dialog, which myHandler and onDestroy dismiss.
	 */
	private void showProgress() {
		dialog = ProgressDialog.show(this, "信息", "正在发送中，请稍候...", true);
		dialog.show();

	}

	/**
	 * Checks run in order. Trimmed text longer than 1000 characters is rejected first, even with
	 * an image. Next, any image or forward path passes, even with blank text. Last, non-blank text
	 * passes. For example, "   " with no image gets the empty-content toast. Each rejection
	 * re-enables send.
	 */
	private boolean sendValidate(String message_content) {
		boolean valid = false;

		if (message_content.trim().length() > 1000) {
			Utils.showToast(WriteMessageActivity.this, "发送内容长度不能大于1000个字");
			emotion_control.setMessageSendEnable(true);
		} else if (imagePath != null && !imagePath.equals("") || forwardUrl!=null && !forwardUrl.equals("")) {
			valid = true;
		} else if (message_content != null && !message_content.equals("")&& !message_content.trim().equals("")) {
			valid = true;
		} else {
			Utils.showToast(WriteMessageActivity.this, "发送内容不能为空");
			emotion_control.setMessageSendEnable(true);

		}
		return valid;
	}

	/**
	 * Caches the name view and delete button per row. The avatar is looked up on every bind.
	 */
	private class ViewHolder {
		ImageView person_head_image;
		TextView person_name;
		Button delete_person_btn;
	}

	@Override
	protected void onDestroy() {
		if (null != dialog) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A REQUEST_CODE result that is not RESULT_OK falls into the switch and reaches default,
		// so it is ignored.
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			addReceivers(data);
		} else {
			switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {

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

					String photoType = Utils.fileType(picturePath);
					boolean valid = false;
					for (String type : Constant.IMAGETYPE) {
						if (type.equalsIgnoreCase(photoType)) {
							valid = true;
							break;
						}
					}

					if (valid) {

						String compressUrl = Environment.getExternalStorageDirectory()+ File.separator;
						compressUrl = Utils.compressDynamicImage(picturePath,compressUrl, 600);
						Utils.preview(this, compressUrl, true, 3, false);
					}

				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					String compressUrl = Environment.getExternalStorageDirectory()+ "/zhjy.jpg";
					Utils.preview(this, compressUrl, true, 3, false);
				}
				break;
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					
					if (data.getStringExtra("image_path") != null && !data.getStringExtra("image_path").equals("")) {
						
						// If the soft reference is already empty, compression is tried once more
						// before the bitmap is shown.
						Bitmap bitmap = Utils.compressImageSoftReference(data.getStringExtra("image_path")).get();//压缩图片
						if(bitmap == null){
						 bitmap = Utils.compressImageSoftReference(data.getStringExtra("image_path")).get();//压缩图片
						}
						isCompress = data.getBooleanExtra("isCompress", true);
						emotion_control.setMessageImage(bitmap);
						imagePath = data.getStringExtra("image_path");
						// Clearing forwardUrl and its flag makes the next send upload imagePath. It
						// also makes a tap on the image open Utils.preview instead of LookPicActivity.
						forwardUrl = "";
						forwardUrlFlag = true;
					} else { // 预览里删除了图片
						imagePath = "";
						forwardUrl = "";
						emotion_control.removeMessageImage();
					}
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads "receiverList" from the launch intent or the picker result. For a parent identity, a
	 * non-empty selection replaces the current receivers; otherwise it is added to them. contains
	 * skips entries equal to ones already listed.
	 */
	private void addReceivers(Intent intent) {
		if (intent.getExtras() != null) {
			List<ReceiverEntity> receiverList = intent.getExtras().getParcelableArrayList("receiverList");
			if (receiverList != null && receiverList.size() > 0) {
				if(application.getCurrentIdentity().getUserType() == Constant.IDENTITY_USER_TYPE_PARENT){
					// 在选择的前提下，先清空已有范围
					myReceiverList.clear();
				}
				for (int i = 0; i < receiverList.size(); i++) {
					if(!myReceiverList.contains(receiverList.get(i))){
						myReceiverList.add(receiverList.get(i));
					}
				}

				receiverAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(WriteMessageActivity.this);
	}

}
