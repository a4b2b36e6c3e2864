/*
 * Tests resetting a forgotten password with an SMS code and changing a known password, through the
 * real screens against PlatformStub. The reset goes from FindPasswordActivity to
 * SetPasswordActivity and then to a login, with the code read from PlatformStub.lastCode. The
 * phone keeps the code and its fetch time in preferences under find_password_code and
 * find_password_code_time, and codeAge rewinds that time to test the 30-minute reuse. Each field
 * check is reached by fixing the previous error, so the expected toasts follow the screens' order
 * of checks. Tests that change an account's password set it back to 123456 in a finally block,
 * because later tests log in with that password.
 */
package com.quatetix.zhjy.android.v2.account;

import static com.quatetix.zhjy.android.v2.account.Account.app;
import static com.quatetix.zhjy.android.v2.account.Account.clickUntilToast;
import static com.quatetix.zhjy.android.v2.account.Account.nextClass;
import static com.quatetix.zhjy.android.v2.account.Account.prefs;
import static com.quatetix.zhjy.android.v2.account.Account.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.ChangePasswordActivity;
import com.quatetix.zhjy.android.v2.activity.FindPasswordActivity;
import com.quatetix.zhjy.android.v2.activity.LoginActivity;
import com.quatetix.zhjy.android.v2.activity.SetPasswordActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.platform.PlatformStub;

/** J4 forgot password (code by SMS, reused for 30 minutes, checked on the phone and by the platform) and J5 change password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	/**
	 * Milliseconds in a minute. As a long it makes minutes * MINUTE in codeAge a long product, so
	 * it cannot overflow int.
	 */
	private static final long MINUTE = 60 * 1000;

	@Test
	public void forgottenPasswordIsResetWithTheSmsCodeAndLogsIn() {
		PlatformStub platform = AppDriver.platform();
		AppDriver.guideSeen();
		try {
			LoginActivity login = (LoginActivity) AppDriver.launch(new Intent(app(), LoginActivity.class));
			FindPasswordActivity find = (FindPasswordActivity) Account.open(login, R.id.forget_password_btn);
			type(find, R.id.phone_editText, "15000000006");
			find.findViewById(R.id.find_password_btn).performClick();
			// The find screen passes the number on as the cellphone extra; the set screen needs it
			// to make the reset.
			Intent next = AppDriver.nextActivity();
			assertEquals("15000000006", next.getStringExtra("cellphone"));
			SetPasswordActivity set = (SetPasswordActivity) AppDriver.launch(next);
			// The code comes from what the platform sent to that number, as a user would read it
			// from the SMS.
			type(set, R.id.code_editText, platform.lastCode("15000000006"));
			type(set, R.id.new_password_editText, "abcdef123456");
			type(set, R.id.check_password_editText, "abcdef123456");
			// A successful reset also logs in with the new password and stores it, so the app
			// lands on the conversations.
			set.findViewById(R.id.set_password_btn).performClick();
			assertEquals(SessionViewActivity.class.getName(), nextClass());
			assertEquals("abcdef123456", prefs().getString("password", null));
			assertEquals("15000000006", app().getCurrentUser().getPassport());
		} finally {
			// A fresh code and a reset with it put the account back to 123456. This runs even when
			// an assertion above fails.
			platform.post("find_pwd", "cellphone", "15000000006");
			platform.post("reset_pwd", "passport", "15000000006", "new_pwd", "123456", "code", platform.lastCode("15000000006"));
		}
	}

	@Test
	public void smsCodeIsReusedForThirtyMinutesAndCheckedOnThePhone() {
		PlatformStub platform = AppDriver.platform();
		FindPasswordActivity find = (FindPasswordActivity) AppDriver.launch(new Intent(app(), FindPasswordActivity.class));
		// Checks come in order: empty, then a 10-digit number that fails the phone format, then a
		// well-formed number the platform does not know.
		clickUntilToast(find, R.id.find_password_btn, "手机号不能为空！");
		type(find, R.id.phone_editText, "1380000000");
		clickUntilToast(find, R.id.find_password_btn, "这个号码有误，检查一下好么？");
		type(find, R.id.phone_editText, "13712345678");
		clickUntilToast(find, R.id.find_password_btn, "您输入的手机号码尚未注册！");
		assertNull(AppDriver.nextStarted());

		type(find, R.id.phone_editText, "15000000005");
		find.findViewById(R.id.find_password_btn).performClick();
		SetPasswordActivity set = (SetPasswordActivity) AppDriver.launch(AppDriver.nextActivity());
		// The phone stores the code the platform sent, alongside the time it was fetched.
		String code = prefs().getString("find_password_code", null);
		assertEquals(platform.lastCode("15000000005"), code);
		// asked again 29 minutes later: the phone sends its code and the platform sends the same one again
		codeAge(29);
		find.findViewById(R.id.find_password_btn).performClick();
		AppDriver.nextActivity();
		assertEquals(code, platform.lastCode("15000000005"));
		assertEquals(code, prefs().getString("find_password_code", null));
		// 31 minutes later it is too old: a new code, kept by the phone
		codeAge(31);
		find.findViewById(R.id.find_password_btn).performClick();
		AppDriver.nextActivity();
		String newCode = platform.lastCode("15000000005");
		assertNotEquals(code, newCode);
		assertEquals(newCode, prefs().getString("find_password_code", null));
		// The stored time was renewed with the new code: it lies within a minute of now.
		assertTrue(System.currentTimeMillis() - Long.parseLong(prefs().getString("find_password_code_time", "0")) < MINUTE);

		// the code and the new password are checked on the phone before anything is sent
		type(set, R.id.code_editText, "");
		clickUntilToast(set, R.id.set_password_btn, "验证码不能为空！");
		type(set, R.id.code_editText, code);
		// Lengths 5 and 13 fall on either side of the 6 to 12 range.
		type(set, R.id.new_password_editText, "12345");
		clickUntilToast(set, R.id.set_password_btn, "密码长度为6-12位，请重新输入！");
		type(set, R.id.new_password_editText, "1234567890123");
		clickUntilToast(set, R.id.set_password_btn, "密码长度为6-12位，请重新输入！");
		type(set, R.id.new_password_editText, "654321");
		type(set, R.id.check_password_editText, "");
		clickUntilToast(set, R.id.set_password_btn, "请再次输入密码！");
		type(set, R.id.check_password_editText, "654320");
		clickUntilToast(set, R.id.set_password_btn, "两次密码不一样哦！");
		type(set, R.id.check_password_editText, "654321");
		// Every phone-side check passes, but the typed code is the old one, and a new code was
		// issued at 31 minutes, so the reset is refused.
		clickUntilToast(set, R.id.set_password_btn, "验证码不正确，请检查下吧！");
		// Gives any late answer time to start an activity before checking that none did.
		AppDriver.idleFor(100);
		assertNull(AppDriver.nextStarted());
		// The refused reset left the platform's password unchanged.
		assertTrue(platform.post("login", "passport", "15000000005", "password", "123456").contains("success"));
	}

	@Test
	public void changePasswordChecksLengthsAndTheOldPassword() {
		PlatformStub platform = AppDriver.platform();
		try {
			ChangePasswordActivity change = (ChangePasswordActivity) Account.open(Account.settings("13800000004"), R.id.change_password_menu);
			clickUntilToast(change, R.id.change_password_btn, "原密码不能为空！");
			// The old password is length-checked before the new one is asked for; 12345 is one
			// short of 6.
			type(change, R.id.old_password_editText, "12345");
			clickUntilToast(change, R.id.change_password_btn, "密码长度为6-12位，请重新输入！");
			type(change, R.id.old_password_editText, "1234567");
			clickUntilToast(change, R.id.change_password_btn, "新密码不能为空！");
			// Thirteen characters, one over 12.
			type(change, R.id.new_password_editText, "1234567890123");
			clickUntilToast(change, R.id.change_password_btn, "密码长度为6-12位，请重新输入！");
			type(change, R.id.new_password_editText, "654321");
			clickUntilToast(change, R.id.change_password_btn, "请再次输入新密码！");
			type(change, R.id.check_password_editText, "654322");
			clickUntilToast(change, R.id.change_password_btn, "两次的密码不一样，再输一次吧！");
			type(change, R.id.check_password_editText, "654321");
			// All phone-side checks pass, so the old password goes to the platform, which refuses
			// 1234567.
			clickUntilToast(change, R.id.change_password_btn, "原密码不对哦，是不是忘记了？");
			type(change, R.id.old_password_editText, "123456");
			clickUntilToast(change, R.id.change_password_btn, "密码修改成功啦！");
			// On success the screen closes, and both the stored and the in-memory password become
			// the new one, so a later stored login still works.
			assertTrue(change.isFinishing());
			assertEquals("654321", prefs().getString("password", null));
			assertEquals("654321", app().getCurrentUser().getPassword());
			assertTrue(platform.post("login", "passport", "13800000004", "password", "654321").contains("success"));
		} finally {
			// Puts the password back to 123456 for later tests, even if an assertion above failed.
			platform.post("change_pwd", "old_password", "654321", "new_password", "123456", "passport", "13800000004", "user_id", "4");
		}
	}

	/** Makes the stored find-password code as old as given, as if it had been fetched that long ago. */
	private static void codeAge(int minutes) {
		// For example, codeAge(31) stores now minus 1,860,000 ms. commit writes at once, so the
		// next click already reads the aged time.
		prefs().edit().putString("find_password_code_time", String.valueOf(System.currentTimeMillis() - minutes * MINUTE)).commit();
	}
}
