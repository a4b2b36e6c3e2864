/*
 * Exercises the settings screen of a logged-in account and what it leads to: the identity header
 * and sliding menu, the version check, each menu item's screen, feedback, logout, and changing the
 * phone number. Account.settings gives the settings screen for a phone number's account. Each test
 * then clicks, uses AppDriver.waitFor for work that finishes off the main thread, and checks
 * toasts, started intents, preferences and the per-user databases. loggedOut holds the state every
 * logout must leave. loggedInIdentities reads a per-user database file directly to see which
 * identities it marks as current.
 */
package com.quatetix.zhjy.android.v2.account;

import static com.quatetix.zhjy.android.v2.account.Account.app;
import static com.quatetix.zhjy.android.v2.account.Account.clickUntilToast;
import static com.quatetix.zhjy.android.v2.account.Account.nextClass;
import static com.quatetix.zhjy.android.v2.account.Account.prefs;
import static com.quatetix.zhjy.android.v2.account.Account.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.AddressListActivity;
import com.quatetix.zhjy.android.v2.activity.ChangePasswordActivity;
import com.quatetix.zhjy.android.v2.activity.ChangePhoneActivity;
import com.quatetix.zhjy.android.v2.activity.FeedbackActivity;
import com.quatetix.zhjy.android.v2.activity.HeadImageSetActivity;
import com.quatetix.zhjy.android.v2.activity.LoginActivity;
import com.quatetix.zhjy.android.v2.activity.RemindActivity;
import com.quatetix.zhjy.android.v2.activity.RingingActivity;
import com.quatetix.zhjy.android.v2.activity.SettingActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.widget.ScrollLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformStub;

/** J6 change phone, J7 feedback, J8 the settings screen and J10 log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsShowTheIdentityAndOpenItsScreens() {
		SettingActivity settings = Account.settings("13800000001");
		assertEquals("王丽", ((TextView) settings.findViewById(R.id.identity_name)).getText().toString());
		ImageView head = settings.findViewById(R.id.identity_head_image);
		// The head starts as the head_1 drawable and is replaced when the image arrives, so the
		// test waits until the drawable comes from something else.
		AppDriver.waitFor("the head from the file host", () -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.head_1);
		ScrollLayout slide = settings.findViewById(R.id.scrollSettingLayout);
		// The layout opens scrolled away from the menu, and the menu button scrolls it back to 0.
		assertTrue(slide.getScrollX() > 0);
		settings.findViewById(R.id.menu).performClick();
		AppDriver.waitFor("the menu slid open", () -> slide.getScrollX() == 0);

		settings.findViewById(R.id.check_new_version_menu).performClick();
		// The version check shows a dialog while it asks; once the dialog closes, a toast says
		// there is no newer version.
		Dialog checking = ShadowDialog.getLatestDialog();
		assertTrue(checking.isShowing());
		AppDriver.waitFor("the update answer", () -> !checking.isShowing());
		assertEquals("暂时还没升级呀！", ShadowToast.getTextOfLatestToast());

		// items and screens are parallel arrays: clicking items[k] must start screens[k], so both
		// must keep the same order and length.
		int[] items = { R.id.change_password_menu, R.id.change_phone_menu, R.id.head_image_menu, R.id.message_ringing_menu,
				R.id.feedback_menu, R.id.address_list_menu, R.id.reminder_list_menu, R.id.message_menu };
		Class<?>[] screens = { ChangePasswordActivity.class, ChangePhoneActivity.class, HeadImageSetActivity.class,
				RingingActivity.class, FeedbackActivity.class, AddressListActivity.class, RemindActivity.class,
				SessionViewActivity.class };
		for (int k = 0; k < items.length; k++) {
			settings.findViewById(items[k]).performClick();
			assertEquals(screens[k].getName(), nextClass());
		}
		// After these clicks the settings screen is finishing.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void feedbackIsCheckedAndSent() {
		PlatformStub platform = AppDriver.platform();
		FeedbackActivity feedback = (FeedbackActivity) Account.open(Account.settings("13800000003"), R.id.feedback_menu);
		clickUntilToast(feedback, R.id.feedback_btn, "亲，输入你的宝贵意见…");
		// 501 characters, one over the 500 limit.
		type(feedback, R.id.feedback_editText, "好".repeat(501));
		clickUntilToast(feedback, R.id.feedback_btn, "意见长度不能超过500位！");
		// Untrimmed this is 2 + 7 + 492 = 501 characters, but trimmed it is 499. It is accepted,
		// so the limit applies to the trimmed text, and the trimmed text is what gets sent.
		type(feedback, R.id.feedback_editText, "  希望能发语音。" + "好".repeat(492));
		clickUntilToast(feedback, R.id.feedback_btn, "感谢您的反馈！");
		assertTrue(feedback.isFinishing());
		// The last feedback recorded by the platform is this one; it carries user id 3 and the
		// passport as contact.
		PlatformStub.Feedback sent = platform.feedback().get(platform.feedback().size() - 1);
		assertEquals(3, sent.userId());
		assertEquals("13800000003", sent.contact());
		assertEquals("希望能发语音。" + "好".repeat(492), sent.contents());
	}

	@Test
	public void logoutForgetsTheLoginAndTheNextOneStartsClean() {
		SettingActivity settings = Account.settings("13900000002");
		// Taken before the logout, so loggedOut checks the very instance the logged-in user had.
		ApplicationDB db = ApplicationDB.getInstance(app());
		settings.findViewById(R.id.logout_btn).performClick();
		assertEquals(LoginActivity.class.getName(), nextClass());
		assertTrue(settings.isFinishing());
		loggedOut(db);
		// The next user gets only its own single identity, 102, with nothing left from the
		// previous user.
		AppDriver.login("13800000003", "123456");
		assertEquals(102, app().getCurrentIdentity().getId());
		assertEquals(1, app().getIdentityList().size());
	}

	@Test
	public void changedPhoneIsTheNewLoginAfterAFullLogout() {
		PlatformStub platform = AppDriver.platform();
		// a new process: no per-user database is open yet (Robolectric keeps the app's statics between tests)
		ApplicationDB.getInstance(app()).close();
		try {
			ChangePhoneActivity change = (ChangePhoneActivity) Account.open(Account.settings("15000000006"), R.id.change_phone_menu);
			// Fetched after settings has opened, so it is the instance this user is working with.
			ApplicationDB db = ApplicationDB.getInstance(app());
			// Change is refused before any code is sent. The send button then refuses an empty
			// number, a number starting with 2 that fails the format, and a number the platform
			// already has.
			clickUntilToast(change, R.id.change_phone_btn, "请输入新手机号，发送验证码！");
			clickUntilToast(change, R.id.change_phone_send_code_btn, "新手机号码不能为空！");
			type(change, R.id.new_phone_editText, "23700000066");
			clickUntilToast(change, R.id.change_phone_send_code_btn, "这个号码有误，检查一下好么？");
			type(change, R.id.new_phone_editText, "13800000001");
			clickUntilToast(change, R.id.change_phone_send_code_btn, "您输入的手机号码已存在！");
			type(change, R.id.new_phone_editText, "13700000066");
			clickUntilToast(change, R.id.change_phone_send_code_btn, "信息已成功提交，如果几分钟之内还没收到信息，请检查您的手机号码是否正确！");
			clickUntilToast(change, R.id.change_phone_btn, "验证码不能为空！");
			// A wrong code is refused; the right one is the platform's last SMS to the new number.
			type(change, R.id.change_phone_verification_code_editText, "x");
			clickUntilToast(change, R.id.change_phone_btn, "验证码不正确，请检查下吧！");
			type(change, R.id.change_phone_verification_code_editText, platform.lastCode("13700000066"));
			clickUntilToast(change, R.id.change_phone_btn, "手机号码修改成功！");
			// Success ends in a full logout back to the login screen, so the new number is the one
			// to log in with.
			assertEquals(LoginActivity.class.getName(), nextClass());
			loggedOut(db);
			// The platform now takes the new number with the unchanged password.
			assertTrue(platform.post("login", "passport", "13700000066", "password", "123456").contains("success"));
			// another user logs in next: its identities go to its own database
			AppDriver.login("13800000003", "123456");
			assertEquals(102, app().getCurrentIdentity().getId());
			// Each user's identities are kept in a file named by user id: user 3's file marks 102
			// as current, and user 6's file still marks 204.
			assertEquals("[102]", loggedInIdentities("zhjy_3.db"));
			assertEquals("[204]", loggedInIdentities("zhjy_6.db"));
		} finally {
			// Two calls put the old number back: one asks for a code for it, and the second
			// confirms with that code.
			platform.post("change_phone", "new_phone", "15000000006", "user_id", "6");
			platform.post("set_new_phone", "new_phone", "15000000006", "user_id", "6", "code", String.valueOf(platform.lastCode("15000000006")));
		}
	}

	/** What a logout leaves: no stored login, no user in memory, the database closed. */
	private static void loggedOut(ApplicationDB db) {
		// All three stored login keys are removed.
		assertNull(prefs().getString("passport", null));
		assertNull(prefs().getString("password", null));
		assertNull(prefs().getString("userid", null));
		assertTrue(app().isNull());
		assertNull(app().getCurrentUser());
		// The database holds no identity adapter once the logout has closed it.
		assertNull(db.getIdentityAdapter());
	}

	/** The identities a per-user database marks as those of the logged-in user. */
	private static String loggedInIdentities(String database) {
		List<Long> ids = new ArrayList<>();
		// Opened read-only straight from the file, apart from the app's ApplicationDB;
		// try-with-resources closes both the cursor and the database.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select id from identities where is_current_user = ?", new String[] { "1" })) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		}
		// Gives text such as [102], which the callers compare as a string.
		return ids.toString();
	}
}
