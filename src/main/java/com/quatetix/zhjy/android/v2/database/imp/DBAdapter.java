/*
 * Stores notices in one table, keyed by a generated text id, inside a separately named database
 * file. openDatabase must be called before any other method, because it creates the helper and the
 * writable handle that every insert, query, update and delete uses; close releases the helper. The
 * query methods map each row into a Notify by column position, so their indexes follow the column
 * order in CREATE_TABLE: id, userId, title, ring, voice, bee, time.
 */
package com.quatetix.zhjy.android.v2.database.imp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.entity.Notify;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBAdapter {
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Calendar c = Calendar.getInstance();
	private SQLiteDatabase db;// 通过SQLiteDatabase操作数据库
	private Context cxt;
	private DataBaseHelper dbhelper = null;

	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_BEE = "bee";
	public static final String COLUMN_VOICE = "voice";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_RING = "ring";
	private static final String COLUMN_ID = "id";
	private static final String TABLE_NAME = "notices";
	private static final String DB_NAME_NOTICE = "XiaoyuNotice.db";

	private static final int DB_VERSION = 1;
	/**
	 * The column order here fixes the cursor indexes 0 to 6 read in the query methods, so
	 * inserting or moving a column shifts those indexes.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + COLUMN_ID + " TEXT PRIMARY KEY UNIQUE,"
			+ COLUMN_USER_ID + " TEXT," + COLUMN_TITLE
			+ " TEXT NOT NULL," + COLUMN_RING + " TEXT," + COLUMN_VOICE
			+ " TEXT," + COLUMN_BEE + " TEXT," + COLUMN_TIME + " TEXT)";

	public DBAdapter(Context context) {
		this.cxt = context;
	}

	/**
	 * A new helper is made on every call, and db stays null until this runs.
	 */
	public void openDatabase() {
		dbhelper = new DataBaseHelper(cxt, DB_NAME_NOTICE, null, DB_VERSION,
				CREATE_TABLE, TABLE_NAME);
		db = dbhelper.getWritableDatabase();
	}

	public void close() {
		if (dbhelper != null)
			dbhelper.close();
	}

	/**
	 * Returns the generated id, or "-1" when the insert fails or an exception is thrown. The id
	 * comes from getTimeString applied to a fresh Calendar.
	 */
	public String newNotice(String title, String ring, String voice, String bee,
			String time, String userid) {
		// The id is the current time to the millisecond, so two calls in the same millisecond
		// build equal ids. The primary key then rejects the second insert and "-1" comes back.
		String noticeId = "-1";
		try {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_ID, getTimeString(Calendar.getInstance()));
			cv.put(COLUMN_TITLE, title);
			cv.put(COLUMN_RING, ring);
			cv.put(COLUMN_VOICE, voice);
			cv.put(COLUMN_BEE, bee);
			cv.put(COLUMN_TIME, time);
			cv.put(COLUMN_USER_ID, userid);
			if (db.insert(TABLE_NAME, null, cv) != -1)
				noticeId = cv.getAsString(COLUMN_ID);
		} catch (Exception e) {
		}
		return noticeId;
	}

	public List<Notify> getNoticeList(String userID) {
		Cursor cc = null;// 游标
		List<Notify> noticeList = new ArrayList<Notify>();
		c = Calendar.getInstance();
		try {
			String findsql = "SELECT * FROM " + TABLE_NAME + " WHERE "
					+ COLUMN_USER_ID + " = ? ORDER BY "
					+ COLUMN_TIME + " DESC";
			// String.valueOf turns a null userID into the text "null", so a null argument matches
			// rows whose userId holds that text rather than rows where it is NULL. The sort
			// compares time as text.
			cc = db.rawQuery(findsql, new String[] { String.valueOf(userID) });

			db.beginTransaction();
			while (cc.moveToNext()) {
				Notify listBean = new Notify();
				listBean.setId(cc.getString(0));
				listBean.setUserId(cc.getString(1));
				listBean.setTitle(cc.getString(2));
				listBean.setRing(cc.getString(3));
				listBean.setVoice(cc.getString(4));
				listBean.setBee(cc.getString(5));
				listBean.setTime((cc.getString(6)));
				noticeList.add(listBean);
			}
			return noticeList;
		} catch (Exception e) {
			e.printStackTrace();
			return noticeList;
		} finally {
			// The transaction is begun only after rawQuery succeeds, so this check keeps
			// endTransaction from running when no transaction was started.
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			if (cc != null)
				cc.close();
		}

	}

	/**
	 * Returns 1 whenever delete does not throw, even if no row had that id, and 2 on an exception.
	 */
	public int deleteNotice(String id) {
		try {
			db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { id });
			return 1;
		} catch (Exception e) {
			return 2;
		}
	}

	public int updateNoticeWithTime(String id, String time) {
		int flag = 0;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_TIME, time);

		db.update(TABLE_NAME, cv, COLUMN_ID + "=?", new String[] { id });
		return flag;
	}

	/**
	 * Every listed column is overwritten, so a null argument clears that column. The result is the
	 * number of rows changed, which is 0 when no row has the id.
	 */
	public int updateNotice(String id, String title, String ring, String voice,
			String bee, String time, String userid) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_TITLE, title);
		cv.put(COLUMN_RING, ring);
		cv.put(COLUMN_VOICE, voice);
		cv.put(COLUMN_BEE, bee);
		cv.put(COLUMN_TIME, time);
		cv.put(COLUMN_USER_ID, userid);

		return db.update(TABLE_NAME, cv, COLUMN_ID + "=?", new String[] { id });
	}

	// 生成 yyyyMMddHHmmssSSS 形式的编号
	private String getTimeString(Calendar cal) {
		// Calendar.MONTH counts from 0, so the index is raised by one and padded when below 9; for
		// example, index 2 becomes "03" and index 11 becomes "12". Milliseconds are padded to
		// three digits, so 7 gives "007" and 45 gives "045". With a four-digit year every id has
		// 17 digits.
		String month = (cal.get(Calendar.MONTH) < 9) ? "0"
				+ (cal.get(Calendar.MONTH) + 1) : (cal.get(Calendar.MONTH) + 1) + "";
		String day = (cal.get(Calendar.DAY_OF_MONTH) < 10) ? "0"
				+ cal.get(Calendar.DAY_OF_MONTH) : cal.get(Calendar.DAY_OF_MONTH)
				+ "";
		String hour = (cal.get(Calendar.HOUR_OF_DAY) < 10) ? "0"
				+ cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR_OF_DAY)
				+ "";
		String min = (cal.get(Calendar.MINUTE) < 10) ? "0"
				+ cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE) + "";
		String second = (cal.get(Calendar.SECOND) < 10) ? "0"
				+ cal.get(Calendar.SECOND) : cal.get(Calendar.SECOND) + "";
		String millisecond = (cal.get(Calendar.MILLISECOND) < 10) ? "00"
				+ cal.get(Calendar.MILLISECOND)
				: ((cal.get(Calendar.MILLISECOND) < 100) ? "0"
						+ cal.get(Calendar.MILLISECOND)
						: cal.get(Calendar.MILLISECOND) + "");
		return cal.get(Calendar.YEAR) + month + day + hour + min + second
				+ millisecond;
	}

	public List<Notify> findNoticesByTime(String time) {
		Cursor cc = null;
		List<Notify> list = new ArrayList<Notify>();
		try {
			// strftime('%s', ...) turns both the stored time and the argument into Unix seconds,
			// so texts in different formats SQLite accepts still match when they name the same
			// second. A text SQLite cannot parse gives NULL, which matches nothing.
			String findSQL = "select * from notices where strftime('%s',time) = strftime('%s',?)";

			cc = db.rawQuery(findSQL, new String[] { time });
			while (cc.moveToNext()) {
				Notify listBean = new Notify();
				listBean.setId(cc.getString(0));
				listBean.setUserId(cc.getString(1));
				listBean.setTitle(cc.getString(2));
				listBean.setRing(cc.getString(3));
				listBean.setVoice(cc.getString(4));
				listBean.setBee(cc.getString(5));
				listBean.setTime((cc.getString(6)));
				list.add(listBean);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			cc.close();
		}

	}

	/**
	 * The list holds at most one entry because id is the primary key, and it is empty when no row
	 * matches.
	 */
	public List<Notify> findNoticeById(String id) {
		Cursor cc = null;
		List<Notify> list = new ArrayList<Notify>();
		try {
			String findSQL = "select * from notices where id = ?";
			cc = db.rawQuery(findSQL, new String[] { id });
			while (cc.moveToNext()) {
				Notify listBean = new Notify();
				listBean.setId(cc.getString(0));
				listBean.setUserId(cc.getString(1));
				listBean.setTitle(cc.getString(2));
				listBean.setRing(cc.getString(3));
				listBean.setVoice(cc.getString(4));
				listBean.setBee(cc.getString(5));
				listBean.setTime((cc.getString(6)));
				list.add(listBean);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			cc.close();
		}
	}

}
