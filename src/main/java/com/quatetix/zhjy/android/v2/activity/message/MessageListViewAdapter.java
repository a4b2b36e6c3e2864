/*
 * Builds one chat row per Message for a list view, choosing the "me" or "you" layout by whether
 * the sender is the current identity. Each row gets emotion-converted text, a formatted date and
 * the sender's avatar via ImageViewUtil. When a message has an image URL, an AsyncMessageImageLoad
 * fetches the middle-size picture into the row. Tapping that picture opens LookPicActivity in
 * view-only reload mode with the original-size URL.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.AsyncMessageImageLoad;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.EmotionUtils;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.Message;

import java.io.File;
import java.util.List;

/**
 * 消息列表adapter
 * 
 */
public class MessageListViewAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so the row count and contents follow the caller's list.
	 */
	private List<Message> list;
	private LayoutInflater inflater;
	private Identity currentIdentity;
	private Activity context;

	public MessageListViewAdapter(Activity context, List<Message> list,
			Identity identity) {
		this.context = context;
		this.list = list;
		this.currentIdentity = identity;
		// 获取LayoutInflater对象
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// 返回消息数目
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		// 返回与某一位置关联的对象
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id; ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Message msg = list.get(position);
		View v = null;

		// Each call inflates a new row. This same sender test also chooses whose avatar URL is
		// loaded below.
		if (msg.getSendIdentityId() == currentIdentity.getId()) {
			v = inflater.inflate(R.layout.activity_message_list_item_me, null);
		} else {
			v = inflater.inflate(R.layout.activity_message_list_item_you, null);
		}

		// 持有部件
		final ViewHolder holder = new ViewHolder();
		holder.message_content = (TextView) v
				.findViewById(R.id.single_message_content);
		holder.message_date = (TextView) v
				.findViewById(R.id.single_message_date);
		holder.message_head_image = (ImageView) v
				.findViewById(R.id.single_message_head_url);
		holder.message_pic = (ImageView) v.findViewById(R.id.single_message_pic);

		holder.message_resend = (ImageView) v
				.findViewById(R.id.single_message_resend);
		holder.message_progress_bar = (ProgressBar) v
				.findViewById(R.id.single_message_projress_bar);
		holder.message_pic_progress_bar=(RelativeLayout) v.findViewById(R.id.single_message_pic_projress_bar);
		holder.message_id = msg.getId();

		// 设置,装载数据
		holder.message_content.setText(msg.getContents());
		EmotionUtils.convertEmotionForTextView(holder.message_content, true);
		holder.message_date.setText(Utils.convertDate(msg.getSendedAt()));

		// 加载头像
		if (msg.getSendIdentityId() == currentIdentity.getId()) {
			ImageViewUtil.loadImage(holder.message_head_image,
					currentIdentity.getHeadUrl(), "small", v,msg.getSendIdentityId());
		} else {
			ImageViewUtil.loadImage(holder.message_head_image,
					msg.getSendIdentityHeadUrl(), "small", v,msg.getSendIdentityId());
		}

		// 加载消息图片
		String path = msg.getSendIdentityId() + File.separator + "message"
				+ File.separator + "middle" + File.separator + msg.getId()
				+ File.separator;
		
		// Local cache location for the picture: sender 7 and message 42 give
		// "7/message/middle/42/" with file name message.jpg.
		AsyncMessageImageLoad imageLoad = new AsyncMessageImageLoad(path,
				"message.jpg", context, holder.message_pic,holder.message_pic_progress_bar);
		// Called for every row, including rows that turn out to have no picture.
		imageLoad.getImagePath();
		// A null URL or the string "0" means no picture, and the else branch hides both the image
		// and its progress area.
		if (msg.getImageUrl() != null && !msg.getImageUrl().equals("0")) {
			final Message message=msg;
			String[] name=msg.getImageUrl().split("/");
			holder.message_pic_progress_bar.setVisibility(View.VISIBLE);
			//这里显示的是middle的
			Utils.debug("--"+Constant.HTTP.OLDHOST+msg.getImageUrl()+File.separator+"middle"+File.separator+name[name.length-1]+".png");
			// For an image URL "a/b/c" this gives OLDHOST + "a/b/c/middle/c.png"; the original
			// size swaps in "original".
			String imageMiddlePath=Constant.HTTP.OLDHOST+msg.getImageUrl()+File.separator+"middle"+File.separator+name[name.length-1]+".png";
			final String imageBigPath=Constant.HTTP.OLDHOST+msg.getImageUrl()+File.separator+"original"+File.separator+name[name.length-1]+".png";

			imageLoad.execute(imageMiddlePath);


			// The values are copied into finals so the listener can capture them; LookPicActivity
			// in reload mode builds its download URL from image_path.
			holder.message_pic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.putExtra("image_path", imageBigPath);
					intent.putExtra("is_edit", false);
					intent.putExtra("isReload", true);
					intent.putExtra("message", message);
					intent.setClass(context, LookPicActivity.class);
					context.startActivity(intent);
					Utils.enterAnim(context);
					
				}
			});
			
		} else {
			holder.message_pic_progress_bar.setVisibility(View.GONE);
			holder.message_pic.setVisibility(View.GONE);

		}

		// The holder is attached as the row's tag.
		v.setTag(holder);
		return v;

	}

	/**
	 * Groups the row's widgets looked up in getView together with the message id.
	 */
	private class ViewHolder {

		// 文字信息列表
		TextView message_content;
		TextView message_date;
		ImageView message_pic;
		ImageView message_head_image;
		long message_id;
		RelativeLayout message_pic_progress_bar;
		ProgressBar message_progress_bar;// 发送进度条
		ImageView message_resend;// 重发按钮

	}

}
