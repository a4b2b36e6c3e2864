/*
 * Drives login through the real screens: a stored login at the welcome screen, a typed login, a
 * notification tapped before login, and the login screen's checks, links and back key. Each test
 * prepares the platform or the guide-seen state through AppDriver, launches an activity, then
 * reads the next started intent, the latest toast and the preferences the app writes (passport,
 * password, userid). Constant.HTTP.HOST is a static that later tests in the same run also read, so
 * a test that repoints it puts it back in a finally block.
 */
package com.quatetix.zhjy.android.v2.account;

import static com.quatetix.zhjy.android.v2.account.Account.app;
import static com.quatetix.zhjy.android.v2.account.Account.nextClass;
import static com.quatetix.zhjy.android.v2.account.Account.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.FindPasswordActivity;
import com.quatetix.zhjy.android.v2.activity.GuideActivity;
import com.quatetix.zhjy.android.v2.activity.LoginActivity;
import com.quatetix.zhjy.android.v2.activity.MainActivity;
import com.quatetix.zhjy.android.v2.activity.WelcomeActivity;
import com.quatetix.zhjy.android.v2.activity.message.MessageListActivity;
import com.quatetix.zhjy.android.v2.activity.message.NotiftyActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.entity.SessionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J1 (stored login) and J2: logging in, the field checks, the links of the login screen and the routing after it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void storedLoginLogsInByItselfAndNoAnswerClosesTheApp() {
		// The stored login needs the platform to answer, and the guide marked seen so the welcome
		// screen goes straight to the conversations.
		AppDriver.platform();
		AppDriver.guideSeen();
		// Puts a passport and password in place as if saved by an earlier login, so the welcome
		// screen logs in with them and the login screen never shows.
		Account.storedLogin("13800000003", "123456");
		AppDriver.launch(new Intent(app(), WelcomeActivity.class));
		assertEquals(SessionViewActivity.class.getName(), nextClass());
		assertEquals("李强", app().getCurrentIdentity().getName());
		assertEquals("3", prefs().getString("userid", null));

		String host = Constant.HTTP.HOST;
		// A loopback address the test expects to fail, so the stored login behaves as if there
		// were no network.
		Constant.HTTP.HOST = "http://127.0.0.1:1/1/";
		try {
			WelcomeActivity welcome = (WelcomeActivity) AppDriver.launch(new Intent(app(), WelcomeActivity.class));
			// On failure the welcome screen does not fall back to the login screen: it starts
			// MainActivity with flag 1 and finishes.
			Intent exit = AppDriver.nextActivity();
			assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
			assertEquals(1, exit.getIntExtra("flag", 0));
			assertEquals("您的网络连接好像有问题，检查下吧！", ShadowToast.getTextOfLatestToast());
			assertTrue(welcome.isFinishing());
			// Building MainActivity from that exact intent shows that flag 1 makes it finish
			// during create or start.
			assertTrue(Robolectric.buildActivity(MainActivity.class, exit).create().start().get().isFinishing());
		} finally {
			Constant.HTTP.HOST = host;
		}
	}

	@Test
	public void loginStoresTheUserAndOpensTheConversations() {
		AppDriver.guideSeen();
		// With the guide already seen, a successful login routes straight to the conversation
		// list.
		Intent next = AppDriver.login("13900000002", "123456");
		assertEquals(SessionViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("13900000002", prefs().getString("passport", null));
		assertEquals("123456", prefs().getString("password", null));
		assertEquals("2", prefs().getString("userid", null));
		// The account has two identities, and the one with id 201 becomes current.
		assertEquals(2, app().getIdentityList().size());
		assertEquals(201, app().getCurrentIdentity().getId());
		assertEquals("三年级一班 张小明", app().getCurrentIdentity().getRemark());
	}

	@Test
	public void tappedNotificationBeforeLoginOpensItsChatAfterLogin() {
		// The tap happens while logged out: NotiftyActivity sends the app to MainActivity, and the
		// SessionView it carried must still be known after the login.
		AppDriver.platform();
		SessionView sv = new SessionView();
		sv.setId(1001);
		sv.setTopicName("王丽");
		Intent tap = new Intent(app(), NotiftyActivity.class).putExtra(Constant.HTTP.NOTIFY_DATA, sv);
		AppDriver.launch(tap);
		assertEquals(MainActivity.class.getName(), nextClass());
		// first run: the guide's start button opens the chat
		GuideActivity guide = (GuideActivity) AppDriver.launch(AppDriver.login("13800000001", "123456"));
		guide.findViewById(R.id.startBtn).performClick();
		Intent chat = AppDriver.nextActivity();
		assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries the tapped SessionView under NOTIFY_DATA; id 1001 is the one set
		// above.
		assertEquals(1001, ((SessionView) chat.getSerializableExtra(Constant.HTTP.NOTIFY_DATA)).getId());
		// guide seen: the login opens the chat itself
		Intent again = AppDriver.login("13800000001", "123456");
		assertEquals(MessageListActivity.class.getName(), again.getComponent().getClassName());
	}

	@Test
	public void loginScreenChecksItsFieldsAndOffersHelp() {
		AppDriver.platform();
		LoginActivity screen = (LoginActivity) AppDriver.launch(new Intent(app(), LoginActivity.class));
		Account.type(screen, R.id.password_editText, "123456");
		// Blanks only count as empty, so the passport is trimmed before the empty check.
		Account.type(screen, R.id.passport_editText, "  ");
		Account.clickUntilToast(screen, R.id.login_btn, "请输入用户名");
		// Twelve digits, one over the 11-digit limit.
		Account.type(screen, R.id.passport_editText, "138000000011");
		Account.clickUntilToast(screen, R.id.login_btn, "用户名不能超过11位");
		// The surrounding blanks are trimmed, so these 11 digits pass and the empty password is
		// the next error found.
		Account.type(screen, R.id.passport_editText, " 13800000001 ");
		Account.type(screen, R.id.password_editText, "");
		Account.clickUntilToast(screen, R.id.login_btn, "请输入密码");
		// None of the field checks starts an activity.
		assertNull(AppDriver.nextStarted());
		Account.type(screen, R.id.password_editText, "654321");
		// The platform rejects the wrong password; the button is enabled again and nothing is
		// stored, so the user can retry.
		Account.clickUntilToast(screen, R.id.login_btn, "用户名或密码错误，请重新登录！");
		assertTrue(screen.findViewById(R.id.login_btn).isEnabled());
		assertNull(prefs().getString("passport", null));

		screen.findViewById(R.id.customer_service_phone_btn).performClick();
		Intent dial = AppDriver.nextStarted();
		// The customer-service button only opens the dialer with a tel: uri; it places no call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		screen.findViewById(R.id.forget_password_btn).performClick();
		assertEquals(FindPasswordActivity.class.getName(), nextClass());

		// The first back press only warns with a toast; the second finishes the screen and exits
		// through MainActivity with flag 1, as the failed stored login did.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		Intent exit = AppDriver.nextActivity();
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		assertEquals(1, exit.getIntExtra("flag", 0));
	}
}
