/*
 * Shows every contact in the host MainCheckContactActivity's shared all-contact list as one flat
 * list with a letter index and a check box per person. The activity runs inside that host and
 * reads and changes its list directly, so ticks made here and in GroupContactActivity land on the
 * same PersonEntity objects. Tapping a row flips that person's is_check flag and redraws the list.
 * A new adapter is attached in onResume, so the view reflects changes made while the screen was
 * hidden.
 */
package com.quatetix.zhjy.android.v2.activity.message.contact;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.widget.indexablelistview.IndexableListView;
import com.quatetix.zhjy.android.v2.widget.indexablelistview.StringMatcher;

public class ClassContactActivity extends Activity {

	private IndexableListView message_contact_list;

	private LayoutInflater mInflater;
	private MainCheckContactActivity parent;
	private MainApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_message_contact_all);

		// getParent is only non-null when this activity is embedded in a host activity, and the
		// cast requires that host to be MainCheckContactActivity.
		parent = (MainCheckContactActivity) this.getParent();
		mInflater = LayoutInflater.from(this);
		application = (MainApplication) this.getApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
		message_contact_list = (IndexableListView) this
				.findViewById(R.id.message_contact_all_list);
		message_contact_list.setAdapter(new ContactAdapter());
		message_contact_list.setFastScrollEnabled(true);
	}

	class ContactAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Section 0 is '#' for names that start with a digit, followed by the 26 letters;
		 * positions in this string are the section indexes that fast scrolling passes back.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		@Override
		public int getCount() {
			return parent.getAllContactList().size();
		}

		@Override
		public PersonEntity getItem(int position) {
			return parent.getAllContactList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final PersonEntity person = ClassContactActivity.this.parent
					.getAllContactList().get(position);
			// A new row is inflated on every call and convertView is not reused, so each bind
			// starts from a fresh layout with no leftover listener or image.
			View view = mInflater.inflate(
					R.layout.activity_message_contact_check_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.contact_item_name = (TextView) view
					.findViewById(R.id.contact_check_item_name);
			viewHolder.contact_item_checkbox = (CheckBox) view
					.findViewById(R.id.contact_check_item_is_check);
			view.setTag(viewHolder);

			ImageView pic = (ImageView) view
					.findViewById(R.id.contact_check_item_pic);
			// Contacts without a head URL get the bundled default avatar; other avatars are loaded
			// by ImageViewUtil at the "small" size, keyed by the person's id.
			if (person.getHeadUrl() == null) {
				pic.setImageDrawable(getResources().getDrawable(
						R.drawable.head_1));
			} else {
				ImageViewUtil.loadImage(pic, person.getHeadUrl(), "small",
						person.getId());
			}

			viewHolder.contact_item_name.setText(person.getName());
			viewHolder.contact_item_checkbox.setChecked(person.isIs_check());

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For a parent user, clear() first unticks every contact, so the toggle below
					// reads false and always ends with only this person ticked.
					if (application.getCurrentIdentity().getUserType() == Constant.IDENTITY_USER_TYPE_PARENT) {
						clear();
					}
					PersonEntity entity = ClassContactActivity.this.parent
							.getAllContactList().get(position);
					ClassContactActivity.this.parent.getAllContactList()
							.get(position).setIs_check(!entity.isIs_check());
					// The whole list is redrawn because clear() may have changed rows other than
					// the one tapped.
					ContactAdapter.this.notifyDataSetChanged();
				}
			});

			return view;
		}

		private void clear() {
			for (PersonEntity entity : parent.getAllContactList()) {
				entity.setIs_check(false);
			}
		}

		@Override
		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++) {
				sections[i] = String.valueOf(mSections.charAt(i));
			}
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Searches from the requested section back toward '#'. For 'C' (index 3) it returns
			// the first contact whose pinyin starts with c, then falls back to 'B' and then 'A',
			// and it returns 0 if nothing matches down to '#'. Every pinyin must be non-empty
			// because charAt(0) is read.
			for (int i = sectionIndex; i >= 0; i--) {
				for (int j = 0; j < getCount(); j++) {
					if (i == 0) {
						// Section '#' matches a pinyin whose first character is any digit from 0
						// to 9.
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(getItem(j)
									.getPinyin().charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(
								getItem(j).getPinyin().charAt(0)).toLowerCase(),
								String.valueOf(mSections.charAt(i))
										.toLowerCase())) {
							return j;
						}
					}

				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Every position maps to section 0.
			return 0;
		}

		private class ViewHolder {
			ImageView contact_item_pic;
			TextView contact_item_name;
			CheckBox contact_item_checkbox;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish runs after super, and then Utils.exitAnim is applied to this activity.
		this.finish();
		Utils.exitAnim(this);
	}
}
