/*
 * Turns a list of SessionView records into the rows of a pull-to-refresh conversation list owned
 * by SessionViewActivity. getView fills each row's name, text, date, send status and unread
 * marker. It also wires four gestures: a tap opens a group or one-to-one message screen, a long
 * press opens a delete dialog, and touch events drive a pressed highlight. Deleting posts to the
 * server on a worker thread and, on success, removes the local database record. The result goes
 * back through a Handler bound to the thread that built the adapter, which then updates the shared
 * list or asks the activity to refresh.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.Interface.MessageLoadHandler;
import com.quatetix.zhjy.android.v2.activity.message.dialog.SessionViewDeleteDialog;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.EmotionUtils;
import com.quatetix.zhjy.android.v2.activity.util.HttpRequestUtil;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.MessageDBAdapter;
import com.quatetix.zhjy.android.v2.entity.SessionView;
import com.quatetix.zhjy.android.v2.notify.client.service.Notifier;
import com.quatetix.zhjy.android.v2.widget.pulltorefresh.PullListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionViewAdapter extends BaseAdapter implements MessageLoadHandler {
	private SessionViewActivity ctx;
	private LayoutInflater mInflater;
	private List<SessionView> list;// 会话列表
	private PullListView listView;
	private final int REQUEST_CODE = 1;
	private MessageDBAdapter messageAdapter;
	private ApplicationDB applicationDB;
	private NotificationManager notificationManager;

	/**
	 * The list is kept by reference, not copied, so the caller and the adapter see the same items;
	 * the activity is also used for resources, dialogs and starting screens.
	 */
	public SessionViewAdapter(SessionViewActivity ctx, List<SessionView> list, PullListView listView) {
		super();
		this.ctx = ctx;
		this.mInflater = LayoutInflater.from(ctx);
		this.list = list;
		this.listView = listView;
		applicationDB = ApplicationDB.getInstance(ctx);
		messageAdapter = applicationDB.getMessageAdapter();
		application = (MainApplication) this.ctx.getApplication();
		notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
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
		// Row ids are plain positions; the server-side session id is stored separately on each row
		// view under the session_view_id tag.
		return position;
	}

	/**
	 * Only swaps the reference; the caller has to call notifyDataSetChanged for the list view to
	 * redraw with the new data.
	 */
	public void setDataSource(List<SessionView> list) {
		this.list = list;
	}

	/**
	 * Needed later to read the current user's id for the delete request.
	 */
	private MainApplication application;

	private int getCount = 0;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Final so the click, long-click and delete callbacks below capture this row's session.
		final SessionView sessionView = list.get(position);
		ViewHolder holder;
		// Rows are recycled: a new view is inflated only when the list view has none to reuse, and
		// the holder avoids repeated findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_session_view_list_item, null);
			holder = new ViewHolder();
			holder.session_view_item_name = (TextView) convertView.findViewById(R.id.session_view_list_item_name);// 会话名称
			holder.session_view_item_date = (TextView) convertView.findViewById(R.id.session_view_list_item_time);// 时间
			holder.session_view_item_content = (TextView) convertView
					.findViewById(R.id.session_view_list_item_content);// 消息内容
			holder.session_view_item_head_image = (ImageView) convertView
					.findViewById(R.id.session_view_list_item_image);// 头像
			holder.session_view_item_is_new = (ImageView) convertView.findViewById(R.id.session_view_list_item_is_new);// 是否是新消息。
			holder.session_view_list_item_conver_mid = convertView
					.findViewById(R.id.session_view_list_item_conver_mid);
			holder.session_view_list_item_status = (ImageView) convertView
					.findViewById(R.id.session_view_list_item_status);
			// The holder goes in the untagged slot, which the touch listener reads back; the keyed
			// tag set later holds the session id alongside it.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 设置数据源内容
		holder.session_view_item_name.setText(sessionView.getTopicName());
		holder.session_view_item_content.setText(sessionView.getContents());
		// Must follow setText, because the conversion works on the text already placed in the
		// view.
		EmotionUtils.convertEmotionForTextView(holder.session_view_item_content, false);
		holder.session_view_item_date.setText(Utils.convertDate(sessionView.getUpdatedAt()));// 日期
		// 设置消息的状态
		if (sessionView.getStatus() == (com.quatetix.zhjy.android.v2.entity.Message.STATUS[0])) {
			holder.session_view_list_item_status.setVisibility(View.GONE);
		}
		else if (sessionView.getStatus() == (com.quatetix.zhjy.android.v2.entity.Message.STATUS[1])) {
			holder.session_view_list_item_status.setVisibility(View.VISIBLE);
			holder.session_view_list_item_status.setBackgroundDrawable(ctx.getResources().getDrawable(
					R.drawable.mes_sending_icon));// 发送中
		}
		else if (sessionView.getStatus() == (com.quatetix.zhjy.android.v2.entity.Message.STATUS[2])) {
			holder.session_view_list_item_status.setVisibility(View.VISIBLE);
			holder.session_view_list_item_status.setBackgroundDrawable(ctx.getResources().getDrawable(
					R.drawable.mes_case_icon));// 发送失败
		}
		// Only the value 1 shows the unread marker; every other value hides it, clearing any
		// marker left from a recycled row.
		if (sessionView.getIsNew() == 1) {
			holder.session_view_item_is_new.setVisibility(View.VISIBLE);
		} else {
			holder.session_view_item_is_new.setVisibility(View.GONE);
		}
		// Send type 1 gets a fixed group avatar and opens GroupMessageActivity; any other type
		// loads the avatar from its URL and opens MessageListActivity.
		if (sessionView.getSendType() == 1) {// GroupMessageActivity.
			holder.session_view_item_head_image.setImageDrawable(ctx.getResources().getDrawable(R.drawable.head_muc_a));
			// Listeners are set again on every bind so a recycled view stops acting on the row it
			// showed before.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the unread flag in memory before opening; the marker disappears the
					// next time the row is bound.
					list.get(position).setIsNew(0);
					showMessage(sessionView, GroupMessageActivity.class);
				}
			});
		} else {
			ImageViewUtil.loadImage(holder.session_view_item_head_image, sessionView.getHeadUrl(), "small", listView,
					sessionView.getPicId());// 加载头像
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					list.get(position).setIsNew(0);
					showMessage(sessionView, MessageListActivity.class);
				}
			});
		}
		// Read back by the delete button, which takes the id from the pressed view rather than
		// from the position.
		convertView.setTag(R.id.session_view_id, sessionView.getId());
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View view) {// 删除对话
				final SessionViewDeleteDialog dialog = new SessionViewDeleteDialog(ctx, R.style.dialog);
				dialog.okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						// For example, a tag of 42 sends session_view_id=42 together with the user
						// id as POST form fields.
						int id = Integer.parseInt(view.getTag(R.id.session_view_id).toString());
						params.add(new BasicNameValuePair("session_view_id", id + ""));
						params.add(new BasicNameValuePair("user_id", application.getCurrentUser().getId()
								+ ""));
						// The notification is cleared right away, before the server has confirmed
						// the delete.
						Notifier.removeNotification(ctx, id + "");
						// The network call runs off the calling thread; the dialog closes at once
						// and the outcome arrives later through myHandler.
						new Thread(new DeleteSessionViewThread(Constant.HTTP.HOST + "delete_session_view.action",
								params, sessionView)).start();
						dialog.dismiss();
					}
				});
				dialog.show();
				// Consumes the long press, so releasing the finger does not also open the conversation.
				return true;
			}
		});
		// Only recolours the row: DOWN and MOVE apply the hover look, and UP, CANCEL and any other
		// action restore the normal look.
		convertView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					holder.session_view_list_item_conver_mid.setBackgroundDrawable(ctx.getResources().getDrawable(
							R.drawable.head_cover_mid_hover));
					v.setBackgroundColor(ctx.getResources().getColor(R.color.mes_index_item_hover));
					break;
				case MotionEvent.ACTION_MOVE:
					holder.session_view_list_item_conver_mid.setBackgroundDrawable(ctx.getResources().getDrawable(
							R.drawable.head_cover_mid_hover));
					v.setBackgroundColor(ctx.getResources().getColor(R.color.mes_index_item_hover));
					break;
				case MotionEvent.ACTION_CANCEL:
					holder.session_view_list_item_conver_mid.setBackgroundDrawable(ctx.getResources().getDrawable(
							R.drawable.head_cover_mid));
					v.setBackgroundColor(ctx.getResources().getColor(R.color.mes_index_item));
					break;
				case MotionEvent.ACTION_UP:
					holder.session_view_list_item_conver_mid.setBackgroundDrawable(ctx.getResources().getDrawable(
							R.drawable.head_cover_mid));
					v.setBackgroundColor(ctx.getResources().getColor(R.color.mes_index_item));
					break;
				default:
					holder.session_view_list_item_conver_mid.setBackgroundDrawable(ctx.getResources().getDrawable(
							R.drawable.head_cover_mid));
					v.setBackgroundColor(ctx.getResources().getColor(R.color.mes_index_item));
					break;
				}
				// Returning false leaves the event unconsumed, so the click and long-click
				// listeners still fire.
				return false;
			}
		});
		return convertView;
	}

	class DeleteSessionViewThread implements Runnable {

		String actionUrl;
		List<NameValuePair> params;
		SessionView session_view;

		public DeleteSessionViewThread(String actionUrl, List<NameValuePair> params, SessionView session) {
			this.actionUrl = actionUrl;
			this.params = params;
			session_view = session;
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			// A null result is treated as a failed request and leaves code at 0.
			String result = HttpRequestUtil.getHttpPostResult(Constant.HTTP.HOST + "delete_session_view.action", params);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("session_view", session_view);
			// Stays 0 when there is no response or the server answers result=false, so both cases
			// show the network-failure toast.
			int code = 0;
			if (result != null) {
				try {
					if ((new JSONObject(result)).getBoolean("result")) {
						// The shared write lock keeps this delete from overlapping other database
						// writes that take the same lock.
						synchronized (Constant._WRITELOCK) {
							applicationDB.getSessionViewAdapter().delete(session_view.getId());
							code = 1;
						}
					}
				} catch (JSONException e) {
					// Unparseable JSON, or JSON without a boolean "result", gives code 2.
					code = 2;
					e.printStackTrace();
				}

			}
			// Logs how many milliseconds the request, parse and delete took.
			Utils.debug("delete : " + (System.currentTimeMillis() - start));
			msg.setData(bundle);
			msg.what = code;
			// Posting the message hands the list and UI updates back to the handler's thread,
			// because views must not be changed from this worker.
			myHandler.sendMessage(msg);
		}

	}

	// 实现Handler处理函数 (1: 删除成功, 0: 请求失败, 2: 返回结果解析失败)
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (msg.what == 1) {
				// The session comes back from the bundle so the handler knows which row was
				// deleted.
				SessionView sessionView = (SessionView) bundle.getSerializable("session_view");
				// Type 0 rows are removed from the shared list through List.remove (which matches
				// by equals) and redrawn; other types are left to ctx.httpRefresh().
				if (sessionView.getSendType() == 0) {
					list.remove(sessionView);
					notifyDataSetChanged();
				} else {
					ctx.httpRefresh();
				}
				// When the last conversation is gone, the activity's downRefresh is triggered.
				if (list.size() == 0) {
					ctx.downRefresh();
				}
			} else if (msg.what == 0) {
				Utils.showToast(ctx, "删除失败，请查看网络");
			} else if (msg.what == 2) {
				// A parse failure shows this toast instead of the network-failure toast.
				Utils.showToast(ctx, "信息正在删除中...");
			}

		}
	};

	/**
	 * Holds one inflated row's child views; it is created once per inflation and reused for each
	 * later bind of that view.
	 */
	private class ViewHolder {
		TextView session_view_item_name;// 会话名称
		TextView session_view_item_date;// 时间
		TextView session_view_item_content;// 消息内容
		ImageView session_view_item_head_image;// 头像
		ImageView session_view_item_is_new;// 是否是新消息。
		ImageView session_view_list_item_status;
		View session_view_list_item_conver_mid;
	}

	/**
	 * Required by MessageLoadHandler; the adapter takes no action on this callback.
	 */
	@Override
	public void callBack(long current_identity_id) {
	}

	/**
	 * Returns the live list, so changes made by the caller show up in the adapter after
	 * notifyDataSetChanged.
	 */
	public List<SessionView> getList() {
		return list;
	}

	/**
	 * The type parameter only types the Class argument; the whole SessionView goes into the
	 * "notify_data" extra for the opened screen to read, and Utils.enterAnim runs after
	 * startActivity.
	 */
	private <T> void showMessage(SessionView sessionView, Class<T> targetClass) {
		Intent intent = new Intent();
		intent.putExtra("notify_data", sessionView);// 存储SessionView
		intent.setClass(ctx, targetClass);
		ctx.startActivity(intent);
		Utils.enterAnim(ctx);
	}

}
