package com.quatetix.zhjy.android.v2.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.activity.SettingActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Small steps the account tests share: the stored login, typing, toasts and the next screen asked for. */
final class Account {
	private Account() {
	}

	static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(Constant.XIAOYU, 0);
	}

	/** As after an earlier login on this phone: the passport and password the app keeps. */
	static void storedLogin(String passport, String password) {
		prefs().edit().putString("passport", passport).putString("password", password).commit();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Clicks a view and runs the main looper until the app shows a new toast, which must be the given one. */
	static void clickUntilToast(Activity screen, int id, String toast) {
		int shown = ShadowToast.shownToastCount();
		screen.findViewById(id).performClick();
		AppDriver.waitFor("toast " + toast, () -> ShadowToast.shownToastCount() > shown);
		org.junit.Assert.assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Logs in (guide seen) and opens the settings screen, as its menu button in the conversation list does. */
	static SettingActivity settings(String passport) {
		AppDriver.guideSeen();
		AppDriver.login(passport, "123456");
		return (SettingActivity) AppDriver.launch(new Intent(app(), SettingActivity.class));
	}

	/** Clicks a view and starts the activity the app asks for. */
	static Activity open(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return AppDriver.launch(AppDriver.nextActivity());
	}

	static String nextClass() {
		return AppDriver.nextActivity().getComponent().getClassName();
	}
}
