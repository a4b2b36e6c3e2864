/*
 * Fetches an address list with a form-encoded HTTP POST on a background thread. It then replaces
 * the stored groups and group memberships of one identity with the response's contents, inside a
 * single SQLite transaction. doInBackground runs the request and then the save while holding
 * Constant._WRITELOCK, so the save is serialized with any other code that takes that lock.
 * onPostExecute passes the result ("success" or null) and the request code to the handler on the
 * UI thread. The db field is shared by saveAddressLists and onCancelled.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.app.Activity;
import android.content.ContentValues;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class AsyncAddressListLoader extends AsyncTask<String, Void, String>{
	private ApplicationDB applicationDB; 
	private GroupDBAdapter groupDBAdapter;
	private GroupMemberDBAdapter groupMemberDBAdapter;
	/**
	 * Set only in saveAddressLists; onCancelled reads it to close the connection if the task is
	 * cancelled.
	 */
	private SQLiteDatabase db;
	private ImageDBAdapter imageDBAdapter;
	private IdentityDBAdapter identityDBAdapter;

	/**
	 * Identity whose groups and memberships are wiped and rebuilt; it is also added as a member of
	 * every group in the response.
	 */
	private String identityId;
	private HttpListView.HttpHandler handler;
	private String url;
	private List<NameValuePair> params;
	/**
	 * Parsed from the first execute argument and echoed back to the handler; stays 0 when that
	 * argument is null.
	 */
	private int requestCode;
	
	public AsyncAddressListLoader(Activity ctx, HttpListView.HttpHandler handler, String identityId, String url, List<NameValuePair> params){
		applicationDB = ApplicationDB.getInstance(ctx);
		groupDBAdapter = applicationDB.getGroupAdapter();
		groupMemberDBAdapter = applicationDB.getGroupMemberAdapter();
		imageDBAdapter = applicationDB.getImageAdapter();
		identityDBAdapter = applicationDB.getIdentityAdapter();
		this.identityId = identityId;
		this.handler = handler;
		this.url = url;
		this.params = params;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// execute needs at least one argument; a non-numeric one throws NumberFormatException.
		if(params[0] != null){
			requestCode = Integer.parseInt(params[0]);
		}
		// Sends the form fields given to the constructor, not the execute arguments.
		String response = getHttpPostResult(url, this.params);
		synchronized (Constant._WRITELOCK) {
			return saveAddressLists(response);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(handler != null){
			// result is null when the request failed, the body was empty, or JSON parsing failed.
			handler.callBackFunction(result, requestCode);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(db != null)
			db.close();
	}
	
	private String getHttpPostResult(String url, List<NameValuePair> values){
		HttpClient httpClient = new DefaultHttpClient();
		// The same timeout applies to connecting and to waiting for data.
		httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, Constant.HTTP.TIMEOUT);
		httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, Constant.HTTP.TIMEOUT);
		HttpPost httpPost = new HttpPost(url);
		if(values != null){
			HttpEntity httpEntity = null;
			try {
				// If encoding fails, the post is sent with no body.
				httpEntity = new UrlEncodedFormEntity(values,HTTP.UTF_8);
				httpPost.setEntity(httpEntity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// The body is returned whatever the HTTP status is.
			return EntityUtils.toString(httpResponse.getEntity(), "utf-8");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Reached only after a protocol or I/O failure.
		return null;
	}
	
	private String saveAddressLists(String result){
		String res = null;
		// A null or empty response leaves the tables untouched.
		if(result == null || "".equals(result))
			return res;
		db = groupDBAdapter.dbhelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The old rows are deleted before parsing, but inside the transaction; if parsing
			// throws, setTransactionSuccessful is skipped and endTransaction rolls the deletes
			// back.
			groupMemberDBAdapter.deleteByIdentity_id(db, identityId);
			groupDBAdapter.deleteByIdentityId(db, identityId);
			
//			獲取JSONArray，帳號組+身份列表  
			JSONArray jsonArray = new JSONArray(result);
			JSONArray groupAddress = new JSONArray();
			JSONArray identityAddress = new JSONArray();
			
			// The response must be an array whose first element is the list of groups.
			groupAddress = jsonArray.getJSONArray(0);
			identityAddress = jsonArray.getJSONArray(1);
			
			String group_id = null;
			String group_name = null;
			int group_type = 0;
			int schoolGroupType = 0;
			String identity_id = null;
			String identity_name = null;
			String identity_head_image_url = null;
			String identity_cellphone = null;
			int identity_is_show_phone = 0;
			int identity_role = 0;
			String role = null;
			boolean isAdviser = false;
			JSONArray jsonArr;
			
			// Each group row is read as [0] id, [1] name, [2] type, [3] teachers, [4] parents, [5]
			// id of the adviser identity, [6] school group type.
			for (int i = 0; i < groupAddress.length(); i++) {
				jsonArr = groupAddress.getJSONArray(i);
				group_id = jsonArr.getString(0);
				group_name = jsonArr.getString(1);
				group_type = jsonArr.getInt(2);
				schoolGroupType = jsonArr.getInt(6);
				saveGroup(db, group_id, group_name, group_type, identityId, schoolGroupType);
				
				JSONArray teacherMemberArray = jsonArr.getJSONArray(3);
				JSONArray parentMemberArray = jsonArr.getJSONArray(4);
				role = jsonArr.getString(5);
				
				JSONArray teacherMember;
				for (int j = 0; j < teacherMemberArray.length(); j++) {
					// Reset for each teacher; a teacher gets role 0 only if their id equals the
					// group's adviser id. For example, with adviser "42", teacher "42" gets 0 and
					// teacher "43" gets 1.
					identity_role = 1;
					teacherMember = teacherMemberArray.getJSONArray(j);
					identity_id = teacherMember.getString(0);
					identity_name = teacherMember.getString(1);
					identity_head_image_url = teacherMember.getString(2);
					identity_cellphone = teacherMember.getString(3);
					
					if(role != null && role.equals(identity_id))
						identity_role = 0;
					
					saveGroupMember(db, group_id, identity_id, identity_role);
					saveImage(db, identity_id, identity_head_image_url);
					// Teachers are stored with user_type 1 and never show their phone.
					saveIdentity(db, identity_id, identity_name, identity_cellphone, 1, 0);
				}
				
				JSONArray parentMember;
				for (int k = 0; k < parentMemberArray.length(); k++) {
					identity_role = 1;
					parentMember = parentMemberArray.getJSONArray(k);
					identity_id = parentMember.getString(0);
					identity_name = parentMember.getString(1);
					identity_head_image_url = parentMember.getString(2);
					identity_cellphone = parentMember.getString(3);
					// For parents, the show-phone flag is read from index 6.
					identity_is_show_phone = parentMember.getInt(6);
					
					// Parents always get role 1 and user_type 0.
					saveGroupMember(db, group_id, identity_id, identity_role);
					saveImage(db, identity_id, identity_head_image_url);
					saveIdentity(db, identity_id, identity_name, identity_cellphone, 0, identity_is_show_phone);
				}
				
				isAdviser = (role != null&&role.equals(identityId));
				// Adds the loading identity itself to the group: role 0 when it is the adviser,
				// otherwise 1.
				saveGroupMember(db, group_id, identityId, isAdviser?0:1);
			}
			res ="success";
			// The transaction commits only after every group has been processed.
			db.setTransactionSuccessful();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}finally{
			db.endTransaction();
			// The connection is closed here as well as in onCancelled.
			db.close();
		}
		return res;
	}
	
	/**
	 * Upserts an identity row: it updates if findById reports the id exists, otherwise it inserts.
	 */
	private void saveIdentity(SQLiteDatabase db, String identity_id, String identity_name, String identity_cellphone, int user_type, int is_show_phone){
		ContentValues cv = new ContentValues();
		cv.put("id", identity_id);
		cv.put("name", identity_name);
		cv.put("user_type", user_type);
		cv.put("show_phone", is_show_phone);
		cv.put("cellphone", identity_cellphone);
		//如果已經存在就更新，如果沒有則新增
		if(identityDBAdapter.findById(db, identity_id))
			identityDBAdapter.update(db, cv);
		else
			identityDBAdapter.insert(db, cv);
	}
	
	/**
	 * The value "0" means there is no head image, so nothing is written and 0 is returned;
	 * otherwise it returns the row count from update or insert for image_type 0.
	 */
	private int saveImage(SQLiteDatabase db, String identity_id, String identity_head_image_url){
		ContentValues cv = new ContentValues();
		cv.put("url", identity_head_image_url);
		cv.put("image_type", 0);
		cv.put("object_id", identity_id);
		int row = 0;
		if(!"0".equals(identity_head_image_url)){
			if(imageDBAdapter.findByTypeAndIdentityId(db, 0, identity_id))
				row = imageDBAdapter.update(db, cv);
			else
				row = imageDBAdapter.insert(db, cv);
		}
		return row;
	}
	
	/**
	 * Inserts only when the pair is absent, so an existing row keeps its earlier role.
	 */
	private void saveGroupMember(SQLiteDatabase db, String group_id, String identity_id, int identity_role){
		ContentValues cv = new ContentValues();
		cv.put("group_id", group_id);
		cv.put("identity_id", identity_id);
		cv.put("role", identity_role);
		boolean isExist = groupMemberDBAdapter.findByIdAndIdentityId(db, group_id, identity_id);
		if(!isExist)
			groupMemberDBAdapter.insert(db, cv);
	}
	
	/**
	 * A plain insert, relying on the delete of this identity's groups earlier in the same
	 * transaction.
	 */
	private void saveGroup(SQLiteDatabase db, String group_id, String group_name, int group_type, String identity_id, int schoolGroupType){
		ContentValues cv = new ContentValues();
		cv.put("id", group_id);
		cv.put("name", group_name);
		cv.put("type", group_type);
		cv.put("identity_id", identity_id);
		cv.put("school_group_type", schoolGroupType);
		groupDBAdapter.insert(db, cv);
	}
}
