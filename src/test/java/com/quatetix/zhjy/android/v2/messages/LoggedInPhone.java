package com.quatetix.zhjy.android.v2.messages;

import static com.quatetix.zhjy.android.v2.messages.Phone.logOut;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A message test's phone: a test logs in into list, and logs out at its end with the platform reachable again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneBitmapFactory.class)
abstract class LoggedInPhone {
	protected ActivityController<SessionViewActivity> list;

	@After
	public void logOutAtEnd() {
		Constant.HTTP.HOST = AppDriver.platform().host();
		if (list != null) {
			logOut(list.get());
		}
	}
}
