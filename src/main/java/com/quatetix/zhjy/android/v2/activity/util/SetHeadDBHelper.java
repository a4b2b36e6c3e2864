/*
 * Stores a logged-in user's identities and their head-image URLs in the local SQLite database as
 * one transaction. The constructor takes both adapters from the ApplicationDB singleton.
 * saveLoginIdentitys has the identity adapter clear the current-user mark, then upserts one image
 * row and one identity row for each list entry. On any exception it prints the stack trace and the
 * transaction rolls back; the database is closed either way.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.database.DB.Identities;
import com.quatetix.zhjy.android.v2.database.DB.Images;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.IdentityDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.ImageDBAdapter;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.User;

import java.util.List;

public class SetHeadDBHelper
{
    /**
     * All three come from the one ApplicationDB instance, and saveLoginIdentitys hands both
     * adapters the same SQLiteDatabase, so image and identity writes join a single transaction.
     */
    private ApplicationDB applicationDB;
    private ImageDBAdapter imageDBAdapter;
    private IdentityDBAdapter identityDBAdapter;

    public SetHeadDBHelper(Activity ctx)
    {
        applicationDB = ApplicationDB.getInstance(ctx);
        imageDBAdapter = applicationDB.getImageAdapter();
        identityDBAdapter = applicationDB.getIdentityAdapter();
    }

    /**
     * 保存登陆的用户身份信息
     *
     * @param user
     *         用户对象
     */
    public void saveLoginIdentitys(final List<Identity> identityList, User user) {
        SQLiteDatabase db = identityDBAdapter.dbhelper.getWritableDatabase();
        // This is set before the transaction starts, so it stays true even when the writes below
        // fail and are rolled back.
        SessionViewActivity.reloadHeadUrl =true;
        db.beginTransaction();
        try {
            // Clearing the mark first means identities missing from identityList end up not
            // current. Each listed identity gets is_current_user 1 again in saveIdentity.
            resetCurrentUserIdentity(db);
            for (Identity identity : identityList) {
                saveImage(db, String.valueOf(identity.getId()), identity.getHeadUrl());
                // Every identity is stored with the login user's cellphone and with show_phone 0,
                // not with per-identity values.
                saveIdentity(db, String.valueOf(identity.getId()), identity.getName(), user
                        .getCellphone(), identity.getUserType(), 0, identity.getRemark(),
                        identity.getNewCount());
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 重置所有身份当前用户标记
     */
    private void resetCurrentUserIdentity(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        // The column's own comment treats any value other than 1 as not current, so writing an
        // empty string clears the mark.
        cv.put(Identities.COLUMN_IS_CURRENT_USER, "");
        identityDBAdapter.reSetCurrentUserIdentitys(db, cv);
    }

    /**
     * 保存身份
     */
    private void saveIdentity(SQLiteDatabase db, String identity_id, String identity_name, String identity_cellphone,
                              int user_type, int is_show_phone, String remark, int new_count) {

        ContentValues cv = new ContentValues();
        cv.put(Identities.COLUMN_ID, identity_id);
        cv.put(Identities.COLUMN_IS_CURRENT_USER, 1);
        cv.put(Identities.COLUMN_NAME, identity_name);
        cv.put(Identities.COLUMN_USERTYPE, user_type);
        cv.put(Identities.COLUMN_IS_SHOW_PHONE, is_show_phone);
        cv.put(Identities.COLUMN_CELLPHONE, identity_cellphone);
        cv.put(Identities.COLUMN_REMARK, remark);
        cv.put(Identities.COLUMN_NEWCOUNT, new_count);

        // This is an upsert by id. The id column is the table's primary key, so inserting an id
        // that is already present would fail instead of replacing the row.
        if (identityDBAdapter.findById(db, identity_id)) {
            identityDBAdapter.update(db, cv);
        } else {
            identityDBAdapter.insert(db, cv);
        }
    }


    private int saveImage(SQLiteDatabase db, String identity_id, String identity_head_image_url) {
        // The result stays 0 when the URL is "0" and nothing is written; otherwise it holds
        // whatever the adapter's update or insert returns.
        int row = 0;
        ContentValues cv = new ContentValues();
        cv.put(Images.COLUMN_URL, identity_head_image_url);
        cv.put(Images.COLUMN_IMAGE_TYPE, Images.TYPE[0]);
        cv.put(Images.COLUMN_OBJECTID, identity_id);

        // 头像url为"0"时不保存
        if (!"0".equals(identity_head_image_url)) {
            // The lookup is keyed on image type 0 plus the identity id, giving one head-image row
            // per identity on this path. A null URL passes the "0" check and is stored.
            if (imageDBAdapter.findByTypeAndIdentityId(db, Images.TYPE[0], identity_id)) {
                row = imageDBAdapter.update(db, cv);
            } else {
                row = imageDBAdapter.insert(db, cv);
            }
        }
        return row;
    }

}
