/*
 * Background task that POSTs form parameters to a URL and replaces the stored address book of one
 * identity with the groups and members in the JSON reply. doInBackground fetches the reply on the
 * worker thread. It then holds the shared lock Constant._WRITELOCK while saveAddressLists deletes
 * and re-inserts group, group member, image and identity rows in one SQLite transaction. The
 * adapters come from the ApplicationDB instance taken in the constructor. The writable database
 * opened during the save is kept in the db field, so onCancelled can close it. The result is
 * "success" only when the whole reply was parsed and committed, otherwise null.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.database.imp.GroupDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.GroupMemberDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.IdentityDBAdapter;
import com.quatetix.zhjy.android.v2.database.imp.ImageDBAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 加载通讯录最新数据
 */
public class AsyncLoginAddressListLoader extends AsyncTask<String, Void, String>{
	/**
	 * Assigned only inside saveAddressLists, so it stays null when the response was null or empty.
	 */
	private SQLiteDatabase db;
	/**
	 * Identity whose groups are cleared and rebuilt; it is also added as a member of every group
	 * in the reply.
	 */
	private String identityId;
	private String url;
	private List<NameValuePair> params;
	
	private ApplicationDB applicationDB;
	private GroupDBAdapter groupDBAdapter;
	private GroupMemberDBAdapter groupMemberDBAdapter;
	private ImageDBAdapter imageDBAdapter;
	private IdentityDBAdapter identityDBAdapter;
	
	
	/**
	 * The activity is used only to reach the ApplicationDB instance; no request is sent until the
	 * task is executed.
	 */
	public AsyncLoginAddressListLoader(Activity ctx,String identityId,String url,List<NameValuePair> params){
		this.applicationDB = ApplicationDB.getInstance(ctx);
		this.groupDBAdapter = applicationDB.getGroupAdapter();
		this.groupMemberDBAdapter = applicationDB.getGroupMemberAdapter();
		this.imageDBAdapter = applicationDB.getImageAdapter();
		this.identityDBAdapter =  applicationDB.getIdentityAdapter();	
		this.identityId = identityId;
		this.url = url;   
		this.params = params;
	}
	@Override
	protected String doInBackground(String... args) {
		// The network call runs before the lock is taken, so other writers are not blocked while
		// waiting on the server; the result is null on any request failure.
		String response = getHttpPostResult(url, params);
		// Serialises this rewrite with other code that holds the same lock, so two writers never
		// interleave their deletes and inserts.
		synchronized(Constant._WRITELOCK){
			return saveAddressLists(response);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Non-null only if saveAddressLists has already opened the writable database.
		if(db!=null){
			db.close();
		}
	}
	

	/**
	 * Returns the body decoded as UTF-8, or null when execute throws a protocol or I/O error.
	 * Connect and read timeouts both use Constant.HTTP.TIMEOUT. If the form encoding fails, the
	 * request is sent without a body.
	 */
	private String getHttpPostResult(String url,List<NameValuePair> values){
		HttpClient httpClient = new DefaultHttpClient();  
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Constant.HTTP.TIMEOUT);  
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, Constant.HTTP.TIMEOUT);
	    HttpPost httpPost = new HttpPost(url);
	    if(values!=null){
		    HttpEntity httpEntity;
			try {
				httpEntity = new UrlEncodedFormEntity(values,"UTF-8");
				httpPost.setEntity(httpEntity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
	    }
	    
	    try {
	        HttpResponse response = httpClient.execute(httpPost);
	        return EntityUtils.toString(response.getEntity(),"utf-8");
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        // A new client is built on each call, and its connection manager is shut down whether
	        // execute returned or threw.
	        httpClient.getConnectionManager().shutdown();
	    }
	    return null;
	}
	
	/**
	 * The expected reply is an array whose element 0 lists groups. Each group is an array of [id,
	 * name, type, teachers, parents, id of the member given role 0, school group type]. Each
	 * member is an array of [id, name, head image URL, cellphone, …, phone visibility at index 6].
	 */
	private String saveAddressLists(String result){
		String res = null;
		// A null or empty reply returns null without touching the database.
		if(result!=null&&!"".equals(result)){ 
			db = groupDBAdapter.dbhelper.getWritableDatabase();
			// Deletes and inserts share one transaction, so a JSONException before
			// setTransactionSuccessful also rolls back the deletes, and the previous address book
			// survives.
			db.beginTransaction();
			try {
				// Clears this identity's stored members and groups so the reply fully replaces
				// them.
				groupMemberDBAdapter.deleteByIdentity_id(db, identityId);
				groupDBAdapter.deleteByIdentityId(db, identityId);
				
				JSONArray jsonArray = new JSONArray(result);
				
				JSONArray groupList = new JSONArray();
				JSONArray contactList = new JSONArray();
				 
				// getJSONArray throws JSONException if an element is missing or not an array,
				// which rolls the whole save back.
				groupList = jsonArray.getJSONArray(0);
				contactList = jsonArray.getJSONArray(1);
				
				JSONArray group = null;
				String group_id=null;
				String group_name=null;
				int group_type;
				int schoolGroupType;
				
				for (int i = 0; i < groupList.length(); i++) {
					group = groupList.getJSONArray(i);
					
					group_id = group.getString(0);
					group_name = group.getString(1);
					group_type = group.getInt(2);//当前groupType
					schoolGroupType = group.getInt(6);//学校自己的分组类型
					
					
					groupDBAdapter.insertBySql(db, group_id,group_name,group_type,identityId,schoolGroupType);
					
					JSONArray teacherMembers = group.getJSONArray(3);
					JSONArray parentMembers = group.getJSONArray(4);
					// The id at index 5 is compared against each teacher and against the owner; a
					// match gets role 0.
					String role = group.getString(5);
					String identity_id ;
					String identity_name;
					String identity_head_image_url;
					String identity_cellphone;
					int identity_role;
					int identity_user_type;
					int identity_is_show_phone;
					
					
					for (int j = 0; j < teacherMembers.length(); j++) {
						JSONArray teacher = teacherMembers.getJSONArray(j);
						identity_id = teacher.getString(0);
						identity_name = teacher.getString(1);
						identity_head_image_url = teacher.getString(2);
						identity_cellphone = teacher.getString(3);
						// Teachers get user type 1, phone visibility 0 and role 1, unless they
						// match the index-5 id. Example: with role "T1" and teachers "T1" and
						// "T2", the roles saved are 0 and 1.
						identity_role = 1;
						identity_user_type = 1;
						identity_is_show_phone = 0;
						if(role!=null&&role.equals(identity_id)){
							identity_role=0;
						}
						saveGroupMember(db,group_id, identity_id, identity_role);
						saveImage(db, identity_id, identity_head_image_url);
						saveIdentity(db, identity_id, identity_name, identity_cellphone, identity_user_type, identity_is_show_phone);
					}
					
					// Parents always get role 1 and user type 0; their phone visibility is read
					// from index 6.
					for (int k = 0; k < parentMembers.length(); k++) {
						JSONArray parent = parentMembers.getJSONArray(k);
						identity_id = parent.getString(0);
						identity_name = parent.getString(1);
						identity_head_image_url = parent.getString(2);
						identity_cellphone = parent.getString(3);
						identity_is_show_phone = parent.getInt(6);
						identity_user_type = 0;
						identity_role = 1;
						
							
						saveGroupMember(db,group_id, identity_id, identity_role);
						saveImage(db, identity_id, identity_head_image_url);
						//保存parent到identity表中
						saveIdentity(db, identity_id, identity_name, identity_cellphone, identity_user_type,identity_is_show_phone);
					}
					
					//保存自己到group_member表中
					identity_role = (role != null && role.equals(identityId))?0:1;
					
					// The owner is added even when absent from both member lists. The owner gets
					// role 0 only when the index-5 id equals identityId.
					saveGroupMember(db, group_id, identityId, identity_role);
				}
				// Reached only when every group was processed without a JSONException.
				res = "success";
				db.setTransactionSuccessful();
			} catch (JSONException e) {
				e.printStackTrace(); 
			} finally {
				// endTransaction commits if the transaction was marked successful and rolls back
				// otherwise; the database is closed in both cases.
				db.endTransaction();
				db.close();
			}
		}
		return res;
	}
	
	/**
	 * Delete-then-insert keeps a single row per contact, holding the values from the last group
	 * that listed it.
	 */
	private void saveIdentity(SQLiteDatabase db, String identity_id, String identity_name, String identity_cellphone, int user_type, int is_show_phone) {
		identityDBAdapter.deleteByIdentityId(db, identity_id);
		identityDBAdapter.insertBySql(db,identity_id, identity_name, identity_cellphone,user_type,is_show_phone);
	}
	
	/**
	 * A URL of "0" is skipped, leaving any stored image for that identity untouched.
	 */
	private void saveImage(SQLiteDatabase db, String identity_id,String identity_head_image_url) {
		if(!"0".equals(identity_head_image_url)){
			imageDBAdapter.deleteImage(db, identity_id,0);
			imageDBAdapter.insertBySql(db, identity_id,identity_head_image_url,0);
		}
	}
	
	/**
	 * Deleting first means a member listed more than once in a group keeps one row, with the role
	 * written last.
	 */
	private void saveGroupMember(SQLiteDatabase db, String group_id,String identity_id, int identity_role) {
		groupMemberDBAdapter.deleteByGroupAndIdentityId(db, group_id,identity_id);
		groupMemberDBAdapter.insertBySql(db, group_id,identity_id, identity_role);
	}

}
