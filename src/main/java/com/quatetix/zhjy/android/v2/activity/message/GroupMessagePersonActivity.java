/*
 * Lists the recipients of a group message, received as three parallel string lists in the extras
 * "headUrlList", "nameList" and "idList". PersonAdapter builds row i from entry i of each list:
 * the name as text, and the avatar URL and the id, parsed to a long, for ImageViewUtil.loadImage
 * at "small" size. The row count comes from headUrlList, so nameList and idList must be at least
 * as long and every id must parse as a long.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;

import java.util.ArrayList;

public class GroupMessagePersonActivity extends Activity {

	MainApplication application;
	private ArrayList<String> headUrlList;
	LayoutInflater mInflater;
	private ArrayList<String> nameList;
	private ArrayList<String> idList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_message_person);
		application = (MainApplication) getApplication();
		findViews();
	}

	private void findViews() {
		headUrlList=getIntent().getStringArrayListExtra("headUrlList");
		nameList=getIntent().getStringArrayListExtra("nameList");
		idList=getIntent().getStringArrayListExtra("idList");
		mInflater = LayoutInflater.from(this);
		Button backBtn=(Button)findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupMessagePersonActivity.this.finish();
				Utils.exitAnim(GroupMessagePersonActivity.this);
			}
		});
		((TextView) findViewById(R.id.title)).setText("收信人");
		ListView listView=(ListView)findViewById(R.id.group_message_person_list);
		listView.setAdapter(new PersonAdapter());
	}

	/**
	 * Adapts the three parallel lists to the ListView, one row per avatar URL.
	 */
	class PersonAdapter extends BaseAdapter
	{
		public PersonAdapter() {
		}

		@Override
		public int getCount() {
			// Row count comes from headUrlList alone; a shorter nameList or idList raises
			// IndexOutOfBoundsException in getView.
			return headUrlList.size();
		}

		@Override
		public Object getItem(int position) {
			return headUrlList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// Rows are inflated once and then recycled, with their views cached in a ViewHolder
			// stored as the row's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.activity_group_message_person_item, null);
				holder = new ViewHolder();
				holder.person_name = (TextView) convertView
						.findViewById(R.id.group_message_person_item_name);
				holder.person_head_image = (ImageView) convertView
						.findViewById(R.id.group_message_person_item_pic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A null name is set to "" so that a recycled row never keeps the previous person's
			// name.
			if(nameList.get(position)!=null)
			{
				holder.person_name.setText(nameList.get(position));
			}
			else
			{
				holder.person_name.setText("");
			}
			// Long.parseLong throws NumberFormatException for an id that is not a number.
			ImageViewUtil.loadImage(holder.person_head_image,headUrlList.get(position),"small",Long.parseLong(idList.get(position)));
			return convertView;
		}

		private class ViewHolder {
			TextView person_name;
			ImageView person_head_image;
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
		Utils.exitAnim(GroupMessagePersonActivity.this);
	}
	
}
