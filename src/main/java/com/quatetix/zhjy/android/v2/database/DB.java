package com.quatetix.zhjy.android.v2.database;

import android.net.Uri;

/**
 * Holds the SQLite schema as constants: one nested class per table, giving its table name, column
 * names and CREATE TABLE statement. Adapters build ContentValues and where clauses from the column
 * constants, so each must match the spelling in its table's CREATE_TABLE string. For example,
 * Identities.COLUMN_REMARK maps to the description column. Every CREATE_TABLE uses IF NOT EXISTS,
 * so running it against a file that already has the table changes nothing, including when columns
 * are added here.
 */
public class DB {
	/** content providers的认证字符串 */
	public static final String AUTHORITY = "com.quatetix.zhjy.android.v2";

	/**
	 * BaseDBAdapter passes this as the version argument when it builds its DBHelper.
	 */
	public static final int DB_VERSION = 2;

	/**
	 * The trailing space lets a table name be appended directly. For example, DB_DROP +
	 * Images.TABLE_NAME gives "DROP TABLE IF EXISTS images".
	 */
	public static final String DB_DROP = "DROP TABLE IF EXISTS ";

	/**
	 * 学校
	 */
	public static final class Schools {

		public static final String TABLE_NAME = "schools";

		public static final String COLUMN_ID = "id";

		public static final String COLUMN_NAME = "name";

		public static final String COLUMN_SERVER_ID = "server_id";

		public static final String COLUMN_INTRODUCTIONS = "introductions";

		public static final String COLUMN_SITUATIONS = "situations";

		public static final String COLUMN_IDENTITYID = "identity_id";

		/**
		 * The local id is an autoincrement integer, kept apart from the TEXT server_id.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " (id INTEGER primary key autoincrement,server_id TEXT ,identity_id TEXT ,name TEXT ,introductions TEXT,situations TEXT)";
	}

	/**
	 * 图片
	 */
	public static final class Images {

		public static final String TABLE_NAME = "images";

		public static final String COLUMN_ID = "id";

		public static final String COLUMN_URL = "url";

		/** 用户头像为图片类型为0*/
		public static final String COLUMN_IMAGE_TYPE = "image_type";

		/** 用户头像为用户身份ID */
		public static final String COLUMN_OBJECTID = "object_id";

		/**
		 * Each value equals its index. Callers write TYPE[0] for user head images, which the
		 * column comment gives as type 0.
		 */
		public static final int[] TYPE = {0,1,2};

		/**
		 * No unique constraint covers image_type plus object_id, so callers keep one row per pair.
		 * SetHeadDBHelper checks before inserting, and receiverUpdate deletes before inserting.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " (id INTEGER primary key autoincrement,"
				+ "url TEXT ,image_type INTEGER ,object_id   TEXT)";
	}

	/**
	 * 好友
	 */
	public static final class Contacts {

		public static final String TABLE_NAME = "contacts";

		public static final String COLUMN_ID = "id";
		/** 好友身份ID */
		public static final String COLUMN_IDENTITYID = "identity_id";
		/** 用户ID */
		public static final String COLUMN_OWNER_ID = "owner_id";

		public static final String COLUMN_USE_COUNT = "use_count";

		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " (id INTEGER primary key autoincrement ,identity_id TEXT ,owner_id TEXT ,use_count INTEGER)";
	}

	/**
	 * 身份
	 */
	public static final class Identities {

		public static final String TABLE_NAME = "identities";

		public static final String COLUMN_ID = "id";

		/** 是否当前用户对应的身份, 1是， 其他是否 */
		public static final String COLUMN_IS_CURRENT_USER = "is_current_user";

		public static final String COLUMN_NAME = "name";

		/** 用户类型 */
		public static final String COLUMN_USERTYPE = "user_type";
		/** 是否显示电话号码 */
		public static final String COLUMN_IS_SHOW_PHONE = "show_phone";
		/** 电话号码 */
		public static final String COLUMN_CELLPHONE = "cellphone";
		/** 身份信息 */
		public static final String COLUMN_REMARK = "description";

		public static final String COLUMN_NEWCOUNT = "new_count";

		/**
		 * id is the primary key, so inserting an existing id fails and callers check first.
		 * is_current_user is INTEGER, but clearing writes an empty string, which SQLite stores as
		 * text because it cannot convert it.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " (id TEXT PRIMARY KEY UNIQUE,is_current_user INTEGER ,"
				+ "name TEXT,user_type INTEGER,cellphone TEXT,show_phone INTEGER, "
				+ "description TEXT,new_count INTEGER)";
	}

	/**
	 * 圈子
	 */
	public static final class Groups {

		public static final String TABLE_NAME = "groups";

		public static final String COLUMN_ID = "id";

		public static final String COLUMN_TYPE = "type";

		public static final String COLUMN_NAME = "name";

		public static final String COLUMN_IDENTITYID = "identity_id";

		/** 校园圈类型 */
		public static final String COLUMN_SCHOOL_GROUP_TYPE = "school_group_type";

		/**
		 * There is no key or unique constraint, so the same id may appear in several rows.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " (id TEXT,type INTEGER ,name TEXT ,identity_id TEXT,school_group_type INTEGER)";
	}

	/**
	 * 圈子成员
	 */
	public static final class GroupMembers {

		public static final String TABLE_NAME = "group_members";

		/** 圈子ID */
		public static final String COLUMN_GROUPID = "group_id";

		public static final String COLUMN_IDENTITYID = "identity_id";

		/** 身份在圈子内的角色 */
		public static final String COLUMN_ROLE = "role";

		/**
		 * Nothing enforces a single row per group and identity pair.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " (group_id TEXT,identity_id TEXT,role INTEGER)";
	}

	/**
	 * 会话
	 */
	public static final class SessionViews {

		/**
		 * The table is named "chats", and both member and message tables refer to its id through
		 * their chat_id columns.
		 */
		public static final String TABLE_NAME = "chats";

		/**
		 * This is a separate constant from DB.DB_VERSION.
		 */
		public static final int DB_VERSION = 1;

		public static final String COLUMN_ID = "id";

		/** 话题名称即对此对话发布者身份名称 */
		public static final String COLUMN_TOPICNAME = "topic_name";

		public static final String COLUMN_IDENTITYID = "identity_id";

		public static final String COLUMN_CONTENTS = "contents";

		public static final String COLUMN_PICIDENTITYID = "pic_identity_id";

		public static final String COLUMN_UPDATEAT = "updated_at";

		/** 未读消息 */
		public static final String COLUMN_NEWCOUNT = "new_count";

		/** 发送类型 */
		public static final String COLUMN_SENDTYPE = "send_type";

		/** 状态 */
		public static final String COLUMN_STATUS = "status";

		/** 最后消息ID */
		public static final String COLUMN_MAX_MESSAGE_ID = "max_message_id";

		public static final int[] TYPE = { 0, 1, 2 };

		public static final int[] STATAUS = { 0, 1, 2 };
		/**
		 * topic_name and status are NOT NULL, so an insert missing either one fails.
		 * max_message_id is TEXT, while messages.server_message_id is INTEGER.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " (id TEXT PRIMARY KEY UNIQUE,topic_name TEXT NOT NULL,identity_id TEXT,contents TEXT ,new_count INTEGER ,"
				+ "send_type INTEGER ,pic_identity_id TEXT,updated_at TEXT ,  status INTEGER NOT NULL, max_message_id TEXT )";
	}

	/**
	 * 会话成员
	 */
	public static final class SessionViewMembers {

		public static final String TABLE_NAME = "chat_members";

		public static final String COLUMN_ID = "id";

		public static final String COLUMN_SESSION_VIEW_ID = "chat_id";

		public static final String COLUMN_IDENTITY_ID = "identity_id";

		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " (id INTEGER primary key autoincrement ,"
				+ "chat_id TEXT,identity_id TEXT)";
	}

	/**
	 * 消息
	 */
	public static final class Messages {

		public static final String TABLE_NAME = "messages";

		/**
		 * Built from AUTHORITY followed by the messages path.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ DB.AUTHORITY + "/messages");

		public static final String COLUMN_ID = "id";

		public static final String COLUMN_SESSIONVIEWID = "chat_id";

		public static final String COLUMN_SERVER_MESSAGE_ID = "server_message_id";

		public static final String COLUMN_TYPE = "type";

		/** 发送人身份ID */
		public static final String COLUMN_SENDIDENTITYID = "send_identity_id";

		/** 接收人身份ID */
		public static final String COLUMN_RECEIVERIDENTITYID = "receiver_identity_id";

		public static final String COLUMN_CONTENTS = "contents";

		public static final String COLUMN_STATUS = "status";

		public static final String COLUMN_SENDEDAT = "sended_at";

		public static final String COLUMN_GROUPSESSIONID = "group_session_id";

		/**
		 * Column order matters: BaseDBAdapter.maxId reads status by position 7 from a select * on
		 * this table.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " (id   TEXT PRIMARY KEY UNIQUE,"
				+ "chat_id TEXT ,server_message_id INTEGER ,type INTEGER,send_identity_id TEXT,"
				+ "receiver_identity_id TEXT,contents TEXT,status INTEGER,sended_at TEXT,group_session_id TEXT)";
	}
}
