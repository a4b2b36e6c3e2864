/*
 * Deprecated variant that rebuilds the whole address book instead of one identity's part, from a
 * reply with a different shape. After a form POST, and under Constant._WRITELOCK, saveAddressLists
 * runs one transaction. It empties the group and group member tables and removes identities not
 * marked as the current user. It then inserts contacts from element 1 and groups from element 0.
 * Contacts are positional arrays, while groups are JSON objects read by key. The result is
 * "success" after a full commit, otherwise null.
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
import org.json.JSONObject;

/**
 * 废弃
 */
@Deprecated    
public class AsyncLoginGetAddressList extends AsyncTask<String, Void, String>{
	/**
	 * Set only when saveAddressLists opens the writable database.
	 */
	private SQLiteDatabase db;
	private String url;
	private List<NameValuePair> params;
	
	private ApplicationDB applicationDB;
	private GroupDBAdapter groupDBAdapter;
	private GroupMemberDBAdapter groupMemberDBAdapter;
	private ImageDBAdapter imageDBAdapter;
	private IdentityDBAdapter identityDBAdapter;
	
	public AsyncLoginGetAddressList(Activity ctx,String url,List<NameValuePair> params){
		this.applicationDB = ApplicationDB.getInstance(ctx);
		this.groupDBAdapter = applicationDB.getGroupAdapter();
		this.groupMemberDBAdapter = applicationDB.getGroupMemberAdapter();
		this.imageDBAdapter = applicationDB.getImageAdapter();
		this.identityDBAdapter =  applicationDB.getIdentityAdapter();
		this.url = url;
		this.params = params;
	}
	@Override
	protected String doInBackground(String... args) {
		// Fetched outside the lock; null when the request failed.
		String response = getHttpPostResult(url, params);
		
		synchronized(Constant._WRITELOCK){
			return saveAddressLists(response);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	/**
	 * Returns the UTF-8 body, or null on a protocol or I/O error; the client is shut down in every
	 * case.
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
	        httpClient.getConnectionManager().shutdown();
	    }
	    return null;
	}
	
	private String saveAddressLists(String result){
		String res = null;
		// A null or empty reply leaves the database unchanged and yields null.
		if(result!=null&&!"".equals(result)){
			db = groupDBAdapter.dbhelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Whole tables are cleared; the where clause keeps identity rows whose
				// is_current_user is set. Everything is rolled back if parsing later fails.
				db.delete("group_members", null, null);
				db.delete("groups", null, null);
				db.delete("identities", "is_current_user is null", null);
				
				JSONArray jsonArray = new JSONArray(result);
				
				JSONArray identityGroupList = new JSONArray();
				JSONArray contactList = new JSONArray();
				 
				// Element 0 is a list of objects, each holding an "identityId" and its "groups";
				// element 1 is the flat contact list.
				identityGroupList = jsonArray.getJSONArray(0);
				contactList = jsonArray.getJSONArray(1); 
				
				JSONArray identity = null;
				String identity_id = null;
				String identity_name = null;
				String identity_head_image_url = null;
				String identity_cellphone = null;
				int user_type;
				int is_show_phone;
				
				String group_id=null;
				String group_name=null;
				int group_type;
				int schoolGroupType;
				
				//save to identity and save image
				for (int i = 0; i < contactList.length(); i++) {
					identity = contactList.getJSONArray(i);
					
					// Contact fields are positional: id, name, head image URL and cellphone, then
					// user type at 5 and phone visibility at 6.
					identity_id = identity.getString(0);
					identity_name = identity.getString(1);
					identity_head_image_url = identity.getString(2);
					identity_cellphone = identity.getString(3);
					user_type = identity.getInt(5); //用户身份 老师：1、家长：0
					is_show_phone = identity.getInt(6);
					
					// A URL of "0" skips the image update for that contact.
					if(!"0".equals(identity_head_image_url)){
						imageDBAdapter.deleteImage(db, identity_id,0);
						imageDBAdapter.insertBySql(db, identity_id,identity_head_image_url,0);
					}
					
					// Plain insert without a prior delete; this relies on the earlier table clear
					// having removed earlier rows for non-current identities.
					identityDBAdapter.insertBySql(db, identity_id, identity_name, identity_cellphone,user_type,is_show_phone);
				}
				
				//save group
				for(int i = 0; i < identityGroupList.length(); i++) {
					// Group rows are stored under the identity named in this entry, so one reply
					// can carry groups for several identities.
					JSONObject identityGroup = identityGroupList.getJSONObject(i);
					String identityId = identityGroup.getString("identityId");
					JSONArray groups = identityGroup.getJSONArray("groups");
					for (int j = 0; j < groups.length(); j++) {
						JSONObject group = groups.getJSONObject(j);
						
						group_id = group.getString("groupId");
						group_name = group.getString("groupName");
						group_type = group.getInt("groupType");
						schoolGroupType = group.getInt("schoolGroupType");
						
						groupDBAdapter.insertBySql(db, group_id,group_name,group_type,identityId,schoolGroupType);
						
						JSONArray teacherMembers = group.getJSONArray("teachers");
						JSONArray parentMembers = group.getJSONArray("parents");
						
						// The member whose id equals "teacherId" gets role 0; everyone else gets
						// 1.
						String role = group.getString("teacherId");
						String member_id;
						int member_role;
						for (int k = 0; k < teacherMembers.length(); k++) {
							identity = teacherMembers.getJSONArray(k);
							// Only the id at index 0 of each member array is used here, because
							// contact details were already saved from element 1.
							member_id = identity.getString(0);
							member_role = 1;
							
							if(role!=null&&role.equals(member_id)){
								member_role=0;
							}
							
							groupMemberDBAdapter.insertBySql(db, group_id, member_id, member_role);
						}
						
						for (int k = 0; k < parentMembers.length(); k++) {
							identity = parentMembers.getJSONArray(k);
							member_id = identity.getString(0);
							member_role = 1;
							// Parents always get role 1.
							groupMemberDBAdapter.insertBySql(db, group_id, member_id, member_role);
						}
						
						// The owning identity is always inserted as a member, with role 0 only if
						// it is the teacherId.
						member_role = (role != null && role.equals(identityId))?0:1;
						groupMemberDBAdapter.insertBySql(db, group_id, identityId, member_role);
					}
				}
				// Set just before marking the transaction successful, so "success" means the
				// commit happened.
				res = "success";
				db.setTransactionSuccessful();
			} catch (JSONException e) {
				e.printStackTrace(); 
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		return res;
	}
}
