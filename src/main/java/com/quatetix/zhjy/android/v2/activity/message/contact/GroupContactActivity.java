/*
 * Loads the current user's contact groups from the local database on a background thread. It
 * merges each group's teachers and parents into the host MainCheckContactActivity's shared
 * all-contact list, then shows the groups in an expandable list where people can be ticked one at
 * a time or in bulk. GetDataRunable does the loading under Constant._WRITELOCK and posts INIDCODE
 * to myHandler. On the UI thread, myHandler then hides the host's load bar, reveals its tab host
 * and attaches GroupContactAdapter. Each group expands into one child view with a teacher section
 * and a parent section, and every tick handler updates PersonEntity or GroupEntity flags and then
 * redraws the list from them.
 */
package com.quatetix.zhjy.android.v2.activity.message.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.entity.GroupEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.GroupDBAdapter;
import com.quatetix.zhjy.android.v2.widget.indexablelistview.PinYinUtil;
import com.quatetix.zhjy.android.v2.widget.indexablelistview.PinyinComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupContactActivity extends Activity {

	private ExpandableListView group_contact_list;// 分组展示的列表
	private MainApplication application;
	private MainCheckContactActivity parent;

	/**
	 * Message code that myHandler treats as "groups loaded"; any other what value is ignored.
	 */
	private final int INIDCODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_group_contact);
		application = (MainApplication) this.getApplication();
		parent = (MainCheckContactActivity) this.getParent();
		group_contact_list = (ExpandableListView) this
				.findViewById(R.id.group_contact_list);
		group_contact_list
				.setGroupIndicator(getResources().getDrawable(
						R.drawable.expandablist_view_selector));

		// Loading runs off the UI thread, and the list has no adapter until myHandler receives
		// INIDCODE.
		new Thread(new GetDataRunable()).start();
	}

	/**
	 * 从数据库加载本地数据
	 */
	public class GetDataRunable implements Runnable {
		@Override
		public void run() {
			// 防止在数据库查询的时候有数据更新
			synchronized (Constant._WRITELOCK) {
				setTabAdapter();
				// 通知更新完成
				Message message = new Message();
				message.what = INIDCODE;
				// Views may only be touched on the UI thread, so the worker hands off through a
				// message instead of setting the adapter itself.
				myHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Replaces the host's group list with the groups stored for the current identity id. It then
	 * adds each teacher and parent that contains() does not already find in the all-contact list,
	 * computing their pinyin from the name, and sorts that list. A person listed in two groups is
	 * added once, and a second call keeps existing entries and appends only new ones.
	 */
	private void setTabAdapter() {
		GroupDBAdapter groupDBAdapter = ApplicationDB.getInstance(this)
				.getGroupAdapter();
		// The writable database opened here is closed in the finally block below, so this handle
		// is not usable after the method returns.
		SQLiteDatabase db = groupDBAdapter.dbhelper.getWritableDatabase();

		parent.setGroupContactList(groupDBAdapter.getGroupListChat(db,
				application.getCurrentIdentity().getId() + ""));

		// The transaction wraps only the in-memory merge and sort. It is marked successful only if
		// they finish without an exception; otherwise the exception is printed and the transaction
		// ends without that mark.
		db.beginTransaction();
		try {
			for (int i = 0; i < parent.getGroupContactList().size(); i++) {
				List<PersonEntity> teacherList = parent.getGroupContactList().get(i).getTeacherList();
				List<PersonEntity> parentList = parent.getGroupContactList().get(i).getParentList();
				for (PersonEntity teacher : teacherList) {
					if (!parent.getAllContactList().contains(teacher)) {
						teacher.setPinyin(PinYinUtil.getPinYin(teacher
								.getName()));
						parent.getAllContactList().add(teacher);
					}
				}
				for (PersonEntity parentPerson : parentList) {
					if (!parent.getAllContactList().contains(parentPerson)) {
						parentPerson.setPinyin(PinYinUtil.getPinYin(parentPerson
								.getName()));
						parent.getAllContactList().add(parentPerson);
					}
				}
			}
			// Sorting once after all groups are merged gives the flat list its pinyin order, so
			// the indexed list's section lookup finds the first entry of each letter.
			Collections.sort(parent.getAllContactList(), pinyinComparator);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Unticks every teacher and parent in every group, which makes selection single-choice for
	 * parent users; group-level flags are left as they are.
	 */
	private void clear() {
		for (GroupEntity groupEntity : parent.getGroupContactList()) {
			
			for (PersonEntity person : groupEntity.getParentList()) {
				person.setIs_check(false);
			}
			for (PersonEntity person : groupEntity.getTeacherList()) {
				person.setIs_check(false);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == INIDCODE) {
				parent.loadBar.setVisibility(View.GONE);
				parent.tabHost.setVisibility(View.VISIBLE);
				group_contact_list.setAdapter(new GroupContactAdapter(
						GroupContactActivity.this));
			}
		}
	};
	
	
	/**
	 * Initialized along with the activity, before onCreate starts the loading thread that uses it
	 * in setTabAdapter.
	 */
	private Comparator<PersonEntity> pinyinComparator = new PinyinComparator();

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 分组展示的列表适配器
	 * 
	 */
	public class GroupContactAdapter extends BaseExpandableListAdapter {
		private LayoutInflater groupInflater;
		private LayoutInflater childInflater;
		private LayoutInflater personInflater;
		private MainApplication application;

		// 构造函数需要 Context参数
		public GroupContactAdapter(Context context) {
			groupInflater = LayoutInflater.from(context);
			childInflater = LayoutInflater.from(context);
			personInflater = LayoutInflater.from(context);
			// This comes from the same getApplication call as the activity's own application
			// field, so both refer to one application object.
			application = (MainApplication) GroupContactActivity.this
					.getApplication();
		}

		// 返回 子 列表项
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Each group has exactly one child, so the child object is the group itself, whatever
			// childPosition is.
			return parent.getGroupContactList().get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Builds a group's single child view. The teacher section and the parent section are
		 * LinearLayouts that are emptied and refilled with one freshly inflated row per person on
		 * every bind, so a recycled child view never keeps stale rows. Each section's title bar is
		 * hidden when its list is empty.
		 */
		@Override
		public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			
			
			ViewChildHolder vch;
			final GroupEntity group = GroupContactActivity.this.parent
					.getGroupContactList().get(groupPosition);
			if (convertView == null) {
				convertView = childInflater.inflate(
						R.layout.activity_group_contact_item_child,
						null);
				vch = new ViewChildHolder();
				vch.contact_item_child_parent_list = (LinearLayout) convertView
						.findViewById(R.id.linear_parent_list);
				vch.contact_item_child_teacher_list = (LinearLayout) convertView
						.findViewById(R.id.linear_teacher_list);
				vch.contact_linear_parent_title_bar = (RelativeLayout) convertView.findViewById(R.id.linear_parent_title_bar);
				vch.contact_linear_teacher_title_bar = (RelativeLayout) convertView.findViewById(R.id.linear_teacher_title_bar);
				vch.group_contact_item_parent = (TextView) convertView
						.findViewById(R.id.group_contact_item_parent);
				vch.group_contact_item_parent_is_check = (CheckBox) convertView
						.findViewById(R.id.group_contact_item_parent_is_check);
				vch.group_contact_item_teacher = (TextView) convertView
						.findViewById(R.id.group_contact_item_teacher);
				vch.group_contact_item_teacher_is_check = (CheckBox) convertView
						.findViewById(R.id.group_contact_item_teacher_is_check);
				convertView.setTag(vch);
			} else {
				vch = (ViewChildHolder) convertView.getTag();
			}
			
			vch.contact_item_child_teacher_list.removeAllViews();
			vch.group_contact_item_parent_is_check.setChecked(group.isIs_parent_check());
			
			
			
			//教师全选事件
			vch.group_contact_item_teacher_is_check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cb.isChecked() is the state after the click toggled the box. It is handed to
					// the group, group.check(false) runs, and the list is redrawn so every row is
					// rebound from the updated flags.
					CheckBox cb = (CheckBox) v;
					
					group.setIs_teacher_check_and_child(cb.isChecked());
					
					group.check(false);
					GroupContactAdapter.this.notifyDataSetChanged();
				}
			});
			// Parent users cannot bulk-select, so both select-all boxes are hidden for them.
			if (GroupContactActivity.this.application.getCurrentIdentity()
					.getUserType() == Constant.IDENTITY_USER_TYPE_PARENT) {
				
				vch.group_contact_item_parent_is_check.setVisibility(View.GONE);
				vch.group_contact_item_teacher_is_check.setVisibility(View.GONE);
			}
			vch.group_contact_item_teacher_is_check.setChecked(group.isIs_teacher_check());
			// Each row's listeners capture that row's own PersonEntity and the enclosing group, so
			// ticks go straight to the shared model objects.
			for (int j = 0; j < group.getTeacherList().size(); j++) {
				final PersonEntity person = group.getTeacherList().get(j);
				ViewItemHolder vih = new ViewItemHolder();
				View teacherRow = personInflater.inflate(
						R.layout.activity_message_contact_check_item,
						null);
				vih.contact_item_pic = (ImageView) teacherRow.findViewById(R.id.contact_check_item_pic);
				ImageViewUtil.loadImage(vih.contact_item_pic, person.getHeadUrl(), "small", person.getId());
				
				vih.contact_item_name = ((TextView) teacherRow
						.findViewById(R.id.contact_check_item_name));
				vih.contact_item_checkbox = (CheckBox) teacherRow
						.findViewById(R.id.contact_check_item_is_check);
				vch.contact_item_child_teacher_list.addView(teacherRow);
				vih.contact_item_name.setText(person.getName());
				// Set before the listener is attached, as for the parent rows, so binding does not fire it.
				vih.contact_item_checkbox.setChecked(person.isIs_check());
				vih.contact_item_checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// For a parent user, clear() first unticks everyone in all groups,
								// so at most this one person stays ticked once isChecked is
								// applied.
								if (GroupContactActivity.this.application
										.getCurrentIdentity().getUserType() == Constant.IDENTITY_USER_TYPE_PARENT) {
									clear();
								}
								person.setIs_check(isChecked);
								group.check(false);
								GroupContactAdapter.this.notifyDataSetChanged();
							}
						});
				// Tapping anywhere on the row flips the same flag as the check box. For a parent
				// user clear() runs first, so the toggle reads false and always ends with this
				// person ticked.
				teacherRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (application.getCurrentIdentity().getUserType() == Constant.IDENTITY_USER_TYPE_PARENT) {
							clear();
						}
						
						person.setIs_check(
								!person.isIs_check());
						group.check(false);
						
						GroupContactAdapter.this.notifyDataSetChanged();
					}
				});
			}
			
			
			//家长全选事件
			vch.group_contact_item_parent_is_check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					// Same flow as the teacher select-all: the toggled state goes to the group,
					// then group.check(false) runs and the list is redrawn.
					group.setIs_parent_check_all_child(cb.isChecked());
					group.check(false);
					GroupContactAdapter.this.notifyDataSetChanged();
				}
			});
			// Both containers must be emptied before they are refilled, or rows would pile up on
			// every redraw; the teacher container was emptied near the top of this method.
			vch.contact_item_child_parent_list.removeAllViews();
			for (int i = 0; i < group.getParentList().size(); i++) {
				final PersonEntity person = group.getParentList().get(i);
				ViewItemHolder vih = new ViewItemHolder();
				View parentRow = personInflater.inflate(
						R.layout.activity_message_contact_check_item, null);
				vih.contact_item_pic = (ImageView) parentRow.findViewById(R.id.contact_check_item_pic);
				vih.contact_item_name = (TextView) parentRow
						.findViewById(R.id.contact_check_item_name);
				vih.contact_item_checkbox = (CheckBox) parentRow
						.findViewById(R.id.contact_check_item_is_check);
				
				vih.contact_item_name.setText(person.getName());
				// The check state is set on a freshly inflated row before any listener is
				// attached, so binding triggers no callback.
				vih.contact_item_checkbox.setChecked(person.isIs_check());
				
				ImageViewUtil.loadImage(vih.contact_item_pic, person.getHeadUrl(), "small", person.getId());
				
				parentRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (application.getCurrentIdentity().getUserType() == Constant.IDENTITY_USER_TYPE_PARENT) {
							clear();
						}
						person.setIs_check(!person.isIs_check());
						group.check(false);
						GroupContactAdapter.this.notifyDataSetChanged();
					}
				});

				vih.contact_item_checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if (application.getCurrentIdentity()
										.getUserType() == Constant.IDENTITY_USER_TYPE_PARENT) {
									clear();
								}
								person.setIs_check(isChecked);
								group.check(false);
								GroupContactAdapter.this.notifyDataSetChanged();
							}

						});
				vch.contact_item_child_parent_list.addView(parentRow);
			}
			// With no parents in the group, the parent title bar is hidden so an empty section
			// shows no heading.
			if (group.getParentList().size() == 0) {
				vch.contact_linear_parent_title_bar.setVisibility(View.GONE);
			} else {
				vch.contact_linear_parent_title_bar.setVisibility(View.VISIBLE);
			}
			
			if (group.getTeacherList().size() == 0) {
				vch.contact_linear_teacher_title_bar.setVisibility(View.GONE);
			} else {
				vch.contact_linear_teacher_title_bar.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Always one child per group, because the whole teacher and parent roster of a group
			// is drawn as a single child view.
			return 1; 
		}

		@Override
		public Object getGroup(int groupPosition) {
			return GroupContactActivity.this.parent
					.getGroupContactList().get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return GroupContactActivity.this.parent.getGroupContactList()
					.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		// 返回 父 列表项
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Group headers are recycled through convertView with a ViewParentHolder tag, and each
			// bind resets the name, the click listener and the all-check state from the current
			// GroupEntity.
			ViewParentHolder vp;
			if (convertView == null) {
				vp = new ViewParentHolder(); 
				convertView = groupInflater.inflate(
						R.layout.activity_group_contact_item_parent, null);
				vp.contact_item_checkbox = (CheckBox) convertView
						.findViewById(R.id.group_contact_item_parent_is_check);
				vp.contact_item_name = (TextView) convertView
						.findViewById(R.id.group_contact_item_parent_name);
				convertView.setTag(vp);
			} else {
				vp = (ViewParentHolder) convertView.getTag();
			}

			final GroupEntity group = GroupContactActivity.this.parent
					.getGroupContactList().get(groupPosition);
			vp.contact_item_name.setText(group.getName());
			// Parent users get no group select-all box.
			if (application.getCurrentIdentity().getUserType() == Constant.IDENTITY_USER_TYPE_PARENT) {
				vp.contact_item_checkbox.setVisibility(View.GONE);
			}
			// CheckBox事件监听
			vp.contact_item_checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (application.getCurrentIdentity().getUserType() == Constant.IDENTITY_USER_TYPE_PARENT) {
						clear();
					}
					CheckBox cb = (CheckBox) v;
					// The box's new state is stored as the group's all-check flag and is also
					// passed to group.check, whereas the per-person handlers pass false.
					group.setIs_all_check(cb.isChecked());
					group.check(cb.isChecked());
					GroupContactAdapter.this.notifyDataSetChanged();
				}
			});
			
			
			
			// setChecked does not trigger an OnClickListener, so setting the state after the
			// listener is attached causes no extra callback.
			vp.contact_item_checkbox.setChecked(group.isIs_all_check());
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, so they are not tied to particular groups when the data
			// changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false; // return true 则点击有渐变压感效果，否则没有
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish runs after super, and then Utils.exitAnim is applied to this activity.
		this.finish();
		Utils.exitAnim(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Cached lookups for a recycled group header, stored as its tag.
	 */
	private class ViewParentHolder {
		public TextView contact_item_name;
		public CheckBox contact_item_checkbox;
	}
	
	/**
	 * Lookups for one person row; rows are inflated fresh on each bind, so this holder is never
	 * stored as a tag.
	 */
	private class ViewItemHolder {
		public ImageView contact_item_pic;
		public TextView contact_item_name;
		public CheckBox contact_item_checkbox;
	}

	/**
	 * Cached lookups for a group's child view, stored as its tag and reused when that view is
	 * recycled.
	 */
	private class ViewChildHolder {
		public LinearLayout contact_item_child_parent_list;
		public LinearLayout contact_item_child_teacher_list;
		public RelativeLayout contact_linear_parent_title_bar;
		public RelativeLayout contact_linear_teacher_title_bar;
		public TextView group_contact_item_parent;
		public CheckBox group_contact_item_parent_is_check;
		public TextView group_contact_item_teacher;
		public CheckBox group_contact_item_teacher_is_check;
	}
}
