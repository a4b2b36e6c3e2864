/*
 * Stores the identities of a freshly logged-in user in local SQLite and then starts one
 * contact-list download per identity. saveLoginIdentitys works inside a shared write lock and one
 * transaction. It first clears the current-user mark on stored identities, then replaces each
 * identity's head image row and identity row. The database is closed and the lock released before
 * the loaders start. The adapters come from the ApplicationDB instance obtained in the
 * constructor.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.IdentityDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.ImageDBAdapter;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginDBHelper {
	private ApplicationDB applicationDB;
	private ImageDBAdapter imageDBAdapter;
	private IdentityDBAdapter identityDBAdapter;
	private Activity ctx;
	public LoginDBHelper(Activity ctx)
	{
		applicationDB = ApplicationDB.getInstance(ctx);
		imageDBAdapter = applicationDB.getImageAdapter();
		identityDBAdapter = applicationDB.getIdentityAdapter();
		this.ctx=ctx;
	}

	/**
	 * 添加用户身份信息
	 */
	public void saveLoginIdentitys(List<Identity> identityList,User user) {
		// Holding this lock orders this write against any other code that synchronizes on the same
		// object.
		synchronized (Constant._WRITELOCK) {
			SQLiteDatabase db = identityDBAdapter.dbhelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// 重置user#,
				resetCurrentUserIdentity(db);
				// 保存用户身份信息到本地数据库
				for (Identity identity : identityList) {
					// 保存头像
					saveImage(db,
							String.valueOf(identity.getId()),
							identity.getHeadUrl());
					// 保存用户身份信息
					saveIdentity(db,
							String.valueOf(identity.getId()),
							identity.getName(), 
							user.getCellphone(), 
							identity.getUserType(), 
							0, 
							identity.getRemark(),
							identity.getNewCount());  
				}
				// Any exception in the loop skips this line, so endTransaction rolls back
				// everything, including the reset above.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		// Loaders start for every identity whether or not the transaction committed. The request
		// posts both the identity id and the user id.
		for (Identity identity : identityList) {
			String url = Constant.HTTP.HOST+"getContact.action";
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("identityId", String.valueOf(identity.getId())));
			params.add(new BasicNameValuePair("user_id", String.valueOf(user.getId())));
			new AsyncLoginAddressListLoader(ctx, String.valueOf(identity.getId()),
					url, params).execute();

		}
	}

	/**
	 * 将本地存储的用户身份标记为“非登录用户”，并保存新的登录用户信息
	 */
	private void resetCurrentUserIdentity(SQLiteDatabase db) {
		// 登录成功后将以前的用户状态更新为false,并保存新的登录用户信息
		ContentValues cv = new ContentValues();
		// An empty value, rather than 0, is what this code writes to clear the mark.
		cv.put("is_current_user", "");
		identityDBAdapter.reSetCurrentUserIdentitys(db, cv);
	}

	/**
	 * 保存用户身份简略信息
	 */
	private void saveIdentity(SQLiteDatabase db, String identity_id, String identity_name,
			String cellphone, int user_type,
			int is_show_phone, String remark,int new_count) {
		// 存储用户身份信息
		ContentValues cv = new ContentValues();
		cv.put("id", identity_id);
		//登录成功的将更新状态
		cv.put("is_current_user", 1);
		cv.put("name", identity_name);
		cv.put("user_type", user_type);
		cv.put("show_phone", is_show_phone);
		cv.put("cellphone", cellphone);
		cv.put("description",remark);
		cv.put("new_count",new_count);
		
		// Deleting and then inserting acts as a replace keyed on identity id, so logging in twice
		// leaves one row per identity.
		identityDBAdapter.deleteByIdentityId(db, identity_id);
		identityDBAdapter.insert(db, cv);
	}

	/**
	 * 保存用户身份头像信息
	 */
	private void saveImage(final SQLiteDatabase db,
			String identity_id, String identity_head_image_url) {
		// A head URL of "0" leaves any stored image row for that identity untouched.
		if(!"0".equals(identity_head_image_url)){
			imageDBAdapter.deleteImage(db, identity_id,0);
			imageDBAdapter.insertBySql(db, identity_id,
					identity_head_image_url,0);
		}
	}

	
	
	
}
