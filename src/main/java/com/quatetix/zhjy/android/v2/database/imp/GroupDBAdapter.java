/*
 * Reads and writes the groups table and builds group and contact lists for one owning identity by
 * joining group_members, identities and images. Every method works on a database handle passed in
 * by the caller, so opening, transactions and closing stay with the caller. The list builders
 * first read the owner's groups, then run one member query per group and role, and attach teacher
 * and parent lists to each GroupEntity. The plain variants add a count header and sort by name;
 * the Chat variants add no header and sort by role.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.activity.message.entity.GroupEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;
import com.quatetix.zhjy.android.v2.database.BaseDBAdapter;
import com.quatetix.zhjy.android.v2.widget.indexablelistview.PinYinUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupDBAdapter extends BaseDBAdapter {

	public GroupDBAdapter(Context context) {
		super(context);
	}

	/**
	 * Returns the id held in cv; "-1" comes back only if an exception escapes.
	 */
	public String insert(SQLiteDatabase db, ContentValues cv) {
		String groupId = "-1";
		try {
			db.insert("groups", null, cv);
			groupId = cv.getAsString("id");
		} catch (Exception e) {
		}
		return groupId;
	}

	/**
	 * execSQL throws on a failed insert instead of returning a status, so errors reach the caller.
	 */
	public void insertBySql(SQLiteDatabase db, String group_id,
			String group_name, int group_type, String identity_id,
			int schoolGroupType) {
		String sqlStr = "insert into groups(id, name, type, identity_id, school_group_type) values(?, ?, ?, ?, ?)";
		Object[] args = { group_id, group_name, group_type, identity_id,
				schoolGroupType };
		db.execSQL(sqlStr, args);
	}

	public List<GroupEntity> getGroupList(SQLiteDatabase db, String identity_id) {
		List<GroupEntity> groupList = new ArrayList<GroupEntity>();
		// select * relies on the column order of groups: id 0, type 1, name 2, identity_id 3,
		// school_group_type 4. COLLATE LOCALIZED sorts names by the device locale within each type
		// and school group type.
		String findSQL = "select * from groups where identity_id = ? order by type, school_group_type, name COLLATE LOCALIZED";
		Cursor cursor = db.rawQuery(findSQL, new String[] { identity_id });
		while (cursor.moveToNext()) {
			// The text id is read as a number and later turned back into text with String.valueOf.
			// Member lookups therefore match only ids stored in plain decimal form without leading
			// zeros.
			long group_id = cursor.getLong(0);
			int type = cursor.getInt(1);
			String name = cursor.getString(2);
			int schoolGroupType = cursor.getInt(4);
			// Each group costs two more queries: one for teachers (user_type 1) and one for
			// parents (user_type 0).
			List<PersonEntity> teacherList = findPersonByGroupId(db, group_id,
					identity_id, 1);
			List<PersonEntity> parentList = findPersonByGroupId(db, group_id,
					identity_id, 0);
			// 设置群组和老师，家长列表的关系
			GroupEntity groupEntity = new GroupEntity();
			groupEntity.setId(group_id);
			groupEntity.setType(type);
			groupEntity.setName(name);
			groupEntity.setTeacherList(teacherList);
			groupEntity.setParentList(parentList);
			groupEntity.setSchoolGroupType(schoolGroupType);
			groupList.add(groupEntity);
		}
		cursor.close();
		return groupList;
	}

	// identity_type:1查找老师，0查找家长
	public List<PersonEntity> findPersonByGroupId(SQLiteDatabase db,
			long group_id, String identity_id, int identity_type) {
		List<PersonEntity> personList = new ArrayList<PersonEntity>();
		// The owner is excluded by i.id != ?. The left join on images with image_type 0 leaves
		// headUrl null for a person without such an image.
		String findSQL = "select i.id, i.name, img.url, i.cellphone, i.show_phone, gm.role from groups g "
				+ " inner join group_members gm on g.id = gm.group_id "
				+ " inner join identities i on gm.identity_id = i.id "
				+ " left join images img on i.id = img.object_id and img.image_type = 0 "
				+ " where g.id = ? and g.identity_id = ? and i.id != ? and i.user_type = ? "
				+ " order by i.name COLLATE LOCALIZED";
		Cursor cursor = db.rawQuery(findSQL, new String[] {
				String.valueOf(group_id), identity_id, identity_id,
				String.valueOf(identity_type) });
		// An empty result gives an empty list with no header. Otherwise the first entry is a
		// header with id 0, a role label, and show_phone holding the row count; for example, three
		// matching teachers give a list of four whose header has show_phone 3. Any identity_type
		// other than 1 gets the parent label.
		if (cursor.getCount() > 0) {
			// 对老师或者家长信息的标识
			String headerName = "";
			if (identity_type == 1) {
				headerName = "老师";
			} else {
				headerName = "家长";
			}
			PersonEntity header = new PersonEntity();
			header.setId(0L);
			header.setName(headerName);
			header.setShow_phone(cursor.getCount());// 记录查询到的个数
			personList.add(header);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				String headUrl = cursor.getString(2);
				String cellphone = cursor.getString(3);
				int show_phone = cursor.getInt(4);
				int role = cursor.getInt(5);
				PersonEntity personEntity = new PersonEntity();
				personEntity.setId(id);
				personEntity.setName(name);
				personEntity.setHeadUrl(headUrl);
				personEntity.setCellphone(cellphone);
				personEntity.setShow_phone(show_phone);
				personEntity.setRole(role);
				personList.add(personEntity);
			}
		}
		cursor.close();
		return personList;
	}

	// 按姓名排序的去重联系人列表，不含自己
	public List<PersonEntity> getPersonList(SQLiteDatabase db,
			String identity_id) {
		List<PersonEntity> personList = new ArrayList<PersonEntity>();
		// distinct collapses a person who sits in several of the owner's groups into one row, as
		// long as the joined image url is the same. user_type is not filtered, so teachers and
		// parents are mixed.
		String findSQL = "select distinct i.id, i.name, img.url, i.cellphone, i.show_phone from groups g "
				+ " inner join group_members gm on g.id = gm.group_id "
				+ " inner join identities i on gm.identity_id = i.id "
				+ " left join images img on i.id = img.object_id and img.image_type = 0 "
				+ " where g.identity_id = ? and i.id != ? "
				+ " order by i.name COLLATE LOCALIZED";
		Cursor cursor = db.rawQuery(findSQL, new String[] { identity_id,
				identity_id });
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String name = cursor.getString(1);
			String headUrl = cursor.getString(2);
			String cellphone = cursor.getString(3);
			int show_phone = cursor.getInt(4);
			PersonEntity personEntity = new PersonEntity();
			personEntity.setId(id);
			personEntity.setName(name);
			personEntity.setHeadUrl(headUrl);
			personEntity.setCellphone(cellphone);
			personEntity.setShow_phone(show_phone);
			personEntity.setPinyin(PinYinUtil.getPinYin(name));
			personList.add(personEntity);
		}
		cursor.close();
		return personList;
	}

	/**
	 * Removes only the owner's group rows and returns how many were deleted.
	 * GroupMemberDBAdapter.deleteByIdentity_id finds member rows through this table, so it must
	 * run first.
	 */
	public int deleteByIdentityId(SQLiteDatabase db, String identity_id) {
		return db.delete("groups", "identity_id = ?",
				new String[] { identity_id });
	}

	// type为0的群组及其老师列表
	public List<GroupEntity> getGroupListAndTeacher(SQLiteDatabase db,
			String identity_id) {
		List<GroupEntity> groupList = new ArrayList<GroupEntity>();
		// Only type 0 groups are returned, and names sort in plain text order without the
		// localized collation used elsewhere.
		String findSQL = "select * from groups where identity_id = ? and type=0 order by type, name";
		Cursor cursor = db.rawQuery(findSQL, new String[] { identity_id });
		while (cursor.moveToNext()) {
			long group_id = cursor.getLong(0);
			int type = cursor.getInt(1);
			String name = cursor.getString(2);
			int schoolGroupType = cursor.getInt(4);
			// isFilter false keeps the owner in the teacher list, and no parent list is set.
			List<PersonEntity> teacherList = findPersonByGroupIdChat(db,
					group_id, identity_id, 1, false);
			// 设置群组和老师列表的关系
			GroupEntity groupEntity = new GroupEntity();
			groupEntity.setId(group_id);
			groupEntity.setType(type);
			groupEntity.setName(name);
			groupEntity.setTeacherList(teacherList);
			groupEntity.setSchoolGroupType(schoolGroupType);
			groupList.add(groupEntity);
		}
		cursor.close();
		return groupList;
	}

	public List<GroupEntity> getGroupListChat(SQLiteDatabase db,
			String identity_id) {
		List<GroupEntity> groupList = new ArrayList<GroupEntity>();
		String findSQL = "select * from groups where identity_id = ? order by type, school_group_type, name COLLATE LOCALIZED";
		Cursor cursor = db.rawQuery(findSQL, new String[] { identity_id });
		while (cursor.moveToNext()) {
			long group_id = cursor.getLong(0);
			int type = cursor.getInt(1);
			String name = cursor.getString(2);
			int schoolGroupType = cursor.getInt(4);
			// Unlike getGroupList, the member lists here have no header entry, exclude the owner
			// and are ordered by role.
			List<PersonEntity> teacherList = findPersonByGroupIdChat(db,
					group_id, identity_id, 1, true);
			List<PersonEntity> parentList = findPersonByGroupIdChat(db,
					group_id, identity_id, 0, true);
			// 设置群组和老师，家长列表的关系
			GroupEntity groupEntity = new GroupEntity();
			groupEntity.setId(group_id);
			groupEntity.setType(type);
			groupEntity.setName(name);
			groupEntity.setTeacherList(teacherList);
			groupEntity.setParentList(parentList);
			groupEntity.setSchoolGroupType(schoolGroupType);
			groupList.add(groupEntity);
		}
		cursor.close();
		return groupList;
	}

	// 根据groupId查找老师或家长，isFilter为true时排除自己
	public List<PersonEntity> findPersonByGroupIdChat(SQLiteDatabase db,
			long group_id, String identity_id, int identity_type,
			boolean isFilter) {
		List<PersonEntity> personList = new ArrayList<PersonEntity>();
		String filter = "";
		String[] args;
		// The filter is appended after the user_type condition, so its argument must come last in
		// args to line up with the placeholders.
		if (isFilter) {
			filter = " and i.id != ? ";
			args = new String[] { String.valueOf(group_id), identity_id,
					String.valueOf(identity_type), identity_id };
		} else {
			args = new String[] { String.valueOf(group_id), identity_id,
					String.valueOf(identity_type) };
		}
		String findSQL = "select i.id, i.name, img.url, i.cellphone, i.show_phone, gm.role from groups g "
				+ " inner join group_members gm on g.id = gm.group_id "
				+ " inner join identities i on gm.identity_id = i.id "
				+ " left join images img on i.id = img.object_id and img.image_type = 0 "
				+ " where g.id = ? and g.identity_id = ? and i.user_type = ?  "
				+ filter + " order by gm.role";
		Cursor cursor = db.rawQuery(findSQL, args);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				String headUrl = cursor.getString(2);
				String cellphone = cursor.getString(3);
				int show_phone = cursor.getInt(4);
				int role = cursor.getInt(5);
				PersonEntity personEntity = new PersonEntity();
				personEntity.setId(id);
				personEntity.setName(name);
				personEntity.setHeadUrl(headUrl);
				personEntity.setCellphone(cellphone);
				personEntity.setShow_phone(show_phone);
				personEntity.setRole(role);
				personList.add(personEntity);
			}
		}
		cursor.close();
		return personList;
	}

}
