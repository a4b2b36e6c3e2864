/*
 * Shows one group-sent message for the session passed in the "notify_data" extra: the topic name,
 * the text with emotions converted, the date and an optional picture. onCreate reads the session,
 * then getMessageList reads the session's messages from the local database. If there are none,
 * this is the first call and the network is up, it asks AsyncMessageLoader to fetch them and waits
 * for callBack, which reads the database again without fetching. initView fills the views from the
 * first message, or shows a toast and closes when there are no messages. Tapping the receiver name
 * opens the recipient list, and a context menu on the text or picture offers remind, forward and
 * copy.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.Interface.MessageLoadHandler;
import com.quatetix.zhjy.android.v2.activity.RemindEditActivity;
import com.quatetix.zhjy.android.v2.activity.message.dialog.MessageListDialog;
import com.quatetix.zhjy.android.v2.activity.util.AsyncMessageImageLoad;
import com.quatetix.zhjy.android.v2.activity.util.AsyncMessageLoader;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.EmotionUtils;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.MessageDBAdapter;
import com.quatetix.zhjy.android.v2.entity.Message;
import com.quatetix.zhjy.android.v2.entity.SessionView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements MessageLoadHandler so the asynchronous loader started in getMessageList can report
 * back through callBack when its fetch is done.
 */
public class GroupMessageActivity extends Activity implements MessageLoadHandler{

	private MainApplication application;
	private ApplicationDB applicationDB;
	private SessionView session_view;
	private Button backBtn;
	private LinearLayout loadBar;
	private TextView group_message_receiver_name;
	private TextView group_message_content;
	private ImageView group_message_pic;
	private ProgressBar progressBar;
	private TextView group_message_date;
	/**
	 * Starts empty so a tap on the receiver name before loading finishes builds empty lists;
	 * getMessageList replaces the whole list rather than adding to it.
	 */
	private List<Message> messageList = new ArrayList<Message>();
	private MessageListDialog dialog;
	/**
	 * Local file path of the first message's picture, or null when it has none; the forward
	 * buttons send it as the "pic" extra.
	 */
	private String path;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_message);
		session_view=(SessionView)getIntent().getSerializableExtra("notify_data");
		
		// Without a session no messages can be looked up, so the activity closes at once; the
		// return keeps the views and the dialog from being set up.
		if(session_view==null)
		{
			finish();
			Utils.exitAnim(this);
			return;
		}
		application=(MainApplication)getApplication();
		applicationDB=ApplicationDB.getInstance(this);
		findViews();
		// One dialog is shared by both context menus; each time a menu opens, its buttons are
		// bound again to the current first message.
		dialog=new MessageListDialog(this,R.style.dialog);
		getMessageList(true);
	}
	
	private void findViews() {
		loadBar=(LinearLayout)findViewById(R.id.loadingbar);
		group_message_receiver_name=(TextView)findViewById(R.id.group_message_receiver_name);
		group_message_content=(TextView)findViewById(R.id.group_message_content);
		group_message_pic=(ImageView)findViewById(R.id.group_message_pic);
		progressBar=(ProgressBar)findViewById(R.id.group_message_pic_projress_bar);
		group_message_date=(TextView)findViewById(R.id.group_message_date);
		backBtn=(Button)findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupMessageActivity.this.finish();
				Utils.exitAnim(GroupMessageActivity.this);
			}
		});
		((TextView) findViewById(R.id.title)).setText("群发信息");
		group_message_receiver_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> headUrlList=new ArrayList<String>();
				ArrayList<String> nameList=new ArrayList<String>();
				ArrayList<String> idList=new ArrayList<String>();
				// Only messages with a nonzero receiver identity are listed, and the three lists
				// grow together so index i means the same person in GroupMessagePersonActivity;
				// e.g. receiver ids 5, 0 and 7 give idList ["5", "7"].
				for(Message m:messageList)
				{
					long identityId=m.getReceiveIdentityId();
					if(identityId!=0)
					{
						idList.add(identityId+"");
						headUrlList.add(m.getReceiveIdentityHeadUrl());
						nameList.add(m.getReceiverName());
					}
				}
				Intent intent = new Intent();
				intent.putStringArrayListExtra("headUrlList", headUrlList);
				intent.putStringArrayListExtra("nameList", nameList);
				intent.putStringArrayListExtra("idList", idList);
				intent.setClass(GroupMessageActivity.this, GroupMessagePersonActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * isReload is true only on the first call from onCreate; callBack passes false, so an empty
	 * result after a fetch closes the screen instead of fetching again.
	 */
	private void getMessageList(boolean isReload) {
		// The read holds the shared Constant._WRITELOCK, the same lock object other code can
		// synchronize on.
		synchronized (Constant._WRITELOCK) {
			MessageDBAdapter messageAdapter = applicationDB.getMessageAdapter();
			// Sorted by sended_at descending, so the element that initView reads at index 0 has
			// the latest sended_at.
			messageList = messageAdapter.getMessageList(session_view.getId()+"",-1,-1,"sended_at desc");
		}
		// On this branch the loading bar stays visible and initView waits until callBack has read
		// the database again.
		if (messageList.size() == 0&&isReload&&NetConnnection.isNetworkAvailable(this)) {
			AsyncMessageLoader.getMessageList(session_view.getId()+"","0",this,this,application.getCurrentIdentity().getId());
		} else {
			loadBar.setVisibility(View.GONE);
			initView();
		}
	}
	
	private void initView()
	{
		// Every view, listener and dialog action below reads only messageList.get(0), the newest
		// message.
		if(messageList.size()>0)
		{
			group_message_receiver_name.setText(session_view.getTopicName());
			group_message_content.setText(messageList.get(0).getContents());
			group_message_date.setText(Utils.convertDate(session_view.getUpdatedAt()));
			// Cleared first so that a message without a picture never forwards a path left over
			// from an earlier call.
			path=null;
			if(messageList.get(0).getImageUrl()!=null)
			{
				group_message_pic.setVisibility(View.VISIBLE);
				// The local cache folder is sender id / message / middle / message id, with file
				// name message.jpg; e.g. sender 12 and message 34 give 12/message/middle/34/ with
				// message.jpg.
				AsyncMessageImageLoad imageLoad=new AsyncMessageImageLoad(messageList.get(0).getSendIdentityId()+File.separator+"message"
						+File.separator+"middle"+File.separator+messageList.get(0).getId()+File.separator, "message.jpg",this, group_message_pic, progressBar);
				// The path is read before execute starts the download, so a forward made while the
				// download is still running already carries it.
				path=imageLoad.getImagePath();
				group_message_pic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent=new Intent();
						intent.putExtra("image_path", messageList.get(0).getImageUrl());
						intent.putExtra("is_edit", false);
						intent.putExtra("isReload", true);
						intent.putExtra("message", (Serializable)messageList.get(0));
						intent.setClass(GroupMessageActivity.this, LookPicActivity.class);
						startActivity(intent);
					}
				});
				group_message_pic.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// The delete button is hidden because this screen binds only remind,
						// forward and copy.
						dialog.setDeleteButton(View.GONE);
						dialog.tixingButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent=new Intent();
								intent.setClass(GroupMessageActivity.this, RemindEditActivity.class);
								intent.putExtra("content", messageList.get(0).getContents());
								dialog.dismiss();
								startActivity(intent);
								Utils.enterAnim(GroupMessageActivity.this);
							}
						});
						dialog.zhuanfaButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent=new Intent();
								intent.putExtra("content", messageList.get(0).getContents());
								intent.putExtra("image_path", messageList.get(0).getImageUrl());
								intent.putExtra("pic", path);
								intent.setClass(GroupMessageActivity.this, WriteMessageActivity.class);
								dialog.dismiss();
								startActivity(intent);
								Utils.enterAnim(GroupMessageActivity.this);
							}
						});
						dialog.copyButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								android.text.ClipboardManager clip=(android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
								clip.setText(messageList.get(0).getContents());
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
				// The URL's last segment names the file to request: an image URL a/b/xyz becomes
				// OLDHOST + "a/b/xyz/middle/xyz.png" (with File.separator as the middle joins).
				String[] name = messageList.get(0).getImageUrl().split("/");
				imageLoad.execute(Constant.HTTP.OLDHOST+messageList.get(0).getImageUrl()+File.separator+"middle"+File.separator+name[name.length-1]+".png");
			}
			// Runs after setText so the emotion codes already in the view are converted.
			EmotionUtils.convertEmotionForTextView(group_message_content, true);
			group_message_content.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Same three actions as the picture's menu, bound to the same dialog each time
					// the menu opens.
					dialog.setDeleteButton(View.GONE);
					dialog.tixingButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent();
							intent.setClass(GroupMessageActivity.this, RemindEditActivity.class);
							intent.putExtra("content", messageList.get(0).getContents());
							dialog.dismiss();
							startActivity(intent);
							Utils.enterAnim(GroupMessageActivity.this);
						}
					});
					dialog.zhuanfaButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent();
							intent.putExtra("content", messageList.get(0).getContents());
							intent.putExtra("image_path", messageList.get(0).getImageUrl());
							intent.putExtra("pic", path);
							intent.setClass(GroupMessageActivity.this, WriteMessageActivity.class);
							dialog.dismiss();
							startActivity(intent);
							Utils.enterAnim(GroupMessageActivity.this);
						}
					});
					dialog.copyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							android.text.ClipboardManager clip=(android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(messageList.get(0).getContents());
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
		}
		else
		{
			// Reached when the database is still empty, either on the first call with no network
			// or after a fetch that stored nothing.
			Utils.showToast(this, "该会话下面没有信息");
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(this);
	}

	@Override
	public void callBack(long current_identity_id) {
		getMessageList(false);
	}

}
