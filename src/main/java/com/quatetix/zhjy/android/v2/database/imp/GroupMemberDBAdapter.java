/*
 * Adds, checks and removes rows of group_members, which links group ids to identity ids with a
 * role. Every method uses a database handle the caller supplies.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.database.BaseDBAdapter;

public class GroupMemberDBAdapter extends BaseDBAdapter {

	public GroupMemberDBAdapter(Context context) {
		super(context);
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public long insert(SQLiteDatabase db, ContentValues cv) {
		return db.insert("group_members", null, cv);
	}

	public void insertBySql(SQLiteDatabase db, String group_id,
			String identity_id, int identity_role) {
		String sqlStr = "insert into group_members(group_id, identity_id, role) values(?, ?, ?)";
		Object[] args = { group_id, identity_id, identity_role, };
		db.execSQL(sqlStr, args);

	}

	public void deleteByGroupAndIdentityId(SQLiteDatabase db, String group_id,
			String identity_id) {
		String sqlStr = "delete from group_members where group_id=? and identity_id=?";
		Object[] args = { group_id, identity_id };
		db.execSQL(sqlStr, args);
	}

	/**
	 * True when at least one matching row exists; because the table allows duplicates, more than
	 * one may exist.
	 */
	public boolean findByIdAndIdentityId(SQLiteDatabase db, String group_id,
			String identity_id) {
		String findSQL = "select * from group_members where group_id = ? and identity_id = ?";
		boolean flag = false;
		Cursor cursor = db.rawQuery(findSQL,
				new String[] { group_id, identity_id });
		if (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		return flag;
	}

	/**
	 * Removes the members of every group owned by identity_id, found through the groups table. Run
	 * it before GroupDBAdapter.deleteByIdentityId, because once those group rows are gone the
	 * subquery matches nothing. Returns the count deleted.
	 */
	public int deleteByIdentity_id(SQLiteDatabase db, String identity_id) {
		String whereClause = "group_id in "
				+ "(select g.id from groups g where g.identity_id = ?)";
		return db.delete("group_members", whereClause,
				new String[] { identity_id });

	}
}
