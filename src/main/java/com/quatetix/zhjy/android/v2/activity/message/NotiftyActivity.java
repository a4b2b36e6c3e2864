/*
 * Forwards the intent it was launched with, extras included, to another screen and finishes at
 * once. If application.isNull() is true, the "notify_data" extra is stored on the application and
 * MainActivity opens. Otherwise SessionViewActivity opens when the extra is absent and
 * MessageListActivity when it is present.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.activity.MainActivity;
import com.quatetix.zhjy.android.v2.entity.SessionView;

import java.io.Serializable;

public class NotiftyActivity extends Activity{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		MainApplication	application=(MainApplication) getApplication();
		Serializable notifyData= intent.getSerializableExtra("notify_data");
		if(application.isNull()){
			// The extra must be a SessionView or null here, or the cast throws ClassCastException.
			application.setNotifyData((SessionView)intent.getSerializableExtra("notify_data"));
			intent.setClass(this, MainActivity.class);
		}else{
			if(notifyData==null){
				intent.setClass(this, SessionViewActivity.class);
			}else{
				intent.setClass(this, MessageListActivity.class);
			}
		}
		startActivity(intent);
		finish();
	}
}
