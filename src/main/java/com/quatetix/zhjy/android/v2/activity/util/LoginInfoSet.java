/*
 * Handles the server's login response. It binds the user and identity list, copies remarks from
 * identityContentList onto matching identities, and keeps the user in MainApplication and the
 * credentials in SharedPreferences. It then writes the identities through LoginDBHelper before
 * choosing the next screen: the guide, the head image page, a message list opened from a
 * notification, or the session list. An empty identity list ends the flow with a toast and an exit
 * instead.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.activity.GuideActivity;
import com.quatetix.zhjy.android.v2.activity.HeadImageActivity;
import com.quatetix.zhjy.android.v2.activity.message.MessageListActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.SessionView;
import com.quatetix.zhjy.android.v2.entity.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: LoginInfoSet
 *
 */
public class LoginInfoSet {
	
	/** 用户登录服务器返回后,存储对应用户信息
	 * @param result
	 * @param ctx
	 * @param jsonUtil
	 */
	public static void loginInfoSet(String result, Activity ctx,
			JsonUtil<Identity> jsonUtil) {
		// 获取并保存用户信息
		User user = jsonUtil.parseModelFromJson(result, User.class, "user");
		// 获取并保存身份集合
		List<Identity> identityList = jsonUtil.parseArrayFromJson(result, Identity.class,
				"identityList");
		MainApplication application = (MainApplication) ctx.getApplicationContext();
		// parseArrayFromJson never returns null, so in practice this branch is taken when the list
		// is empty.
		if (identityList==null || identityList .size()==0) {
			Utils.showToast(ctx, "此用户没有身份信息！");
			new SysUtil(ctx).exit();
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				JSONArray contentList=jsonObject.getJSONArray("identityContentList");
				for (int i = 0; i < contentList.length(); i++) {
					JSONObject obj=contentList.getJSONObject(i);
					// Each entry's remark is copied to every identity with the same id. A missing
					// identityContentList or a malformed entry stops the merge, but login still
					// goes on.
					long id=obj.getLong("identity_id");
					for (Identity identity : identityList) {
						if (id==identity.getId()) {
							identity.setRemark(obj.getString("remark"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 存储用户信息 
			application.setUser(user);
			application.setIdentityList(identityList);
			// The passport, password and user id are saved under the "zhjy" preference file.
			SharedPreferenceUtils.putString(ctx, "zhjy",
					"passport", user.getPassport());
			SharedPreferenceUtils.putString(ctx, "zhjy",
					"password", user.getPassword());
			SharedPreferenceUtils.putString(ctx, "zhjy",
					"userid", String.valueOf(user.getId()));
			// 获取默认身份并设置当前身份
			((MainApplication) ctx.getApplicationContext())
					.getCurrentIdentity();
			// 跳转页面,若第一次登录跳转到引导页
			String guide = SharedPreferenceUtils.getString(ctx,
					"zhjy", "guide");
			//先存信息否则引导页就取不到数据
			LoginDBHelper loginDBHelper = new LoginDBHelper(ctx);
			// Besides writing the rows, this also starts a contact-list loader for each identity.
			loginDBHelper.saveLoginIdentitys(identityList, user);
			Intent intent=null;
			// A null "guide" preference sends the user to the guide page first. Otherwise a null
			// activatedAt sends the user to the head image page.
			if (guide == null) {
				 intent = new Intent(ctx,GuideActivity.class);
			}else if(user.getActivatedAt()==null){
				intent = new Intent(ctx,HeadImageActivity.class);
			} else {
				if(application.getNotifyData()!=null){
					// A pending notification opens its message list and returns early. That skips
					// the reloadSchoolIdentity reset and the enter animation below.
					checkNotify(application, ctx);
					return ;
				}
				 intent = new Intent(ctx, SessionViewActivity.class);
			}
			//清除换身份的后台数据
			((MainApplication)ctx.getApplication()).reloadSchoolIdentity=new ArrayList<Long>();
			// Launched only after the reset above, so the next screen starts with an empty
			// reloadSchoolIdentity list.
			ctx.startActivity(intent);
			// 添加切换动画
			Utils.enterAnim(ctx);
		}
	}
	
	/**
	 * 通知直接点击进入消息界面
	 * @param application 应用程序上下文{@link MainApplication}
	 * @param ctx 当前上下文
	 */
	public static void checkNotify(MainApplication application,Context ctx){
		// Does nothing when there is no notification data. Otherwise the SessionView travels to
		// MessageListActivity as the "notify_data" extra.
		SessionView data= application.getNotifyData();
		if(data!=null){
			Intent intent = new Intent();
			intent.putExtra("notify_data", data);
			intent.setClass(ctx, MessageListActivity.class);
			ctx.startActivity(intent);
		}
	}
}
