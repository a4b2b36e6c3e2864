package com.quatetix.zhjy.android.v2;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quatetix.zhjy.android.v2.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.platform.PlatformStub;

/**
 * The start command (README): runs the app under Robolectric the way the phone does. It starts the stand-in
 * platform, starts the launcher activity and follows every activity the app starts, printing each screen. With
 * -Dpassport and -Dpassword it logs in on the login screen and follows on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		PlatformStub platform = AppDriver.platform();
		System.out.println("stand-in platform: " + platform.host() + " (push 127.0.0.1:" + com.quatetix.zhjy.android.v2.activity.util.Constant.HTTP.NOTIFY_PORT + ")");
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = AppDriver.launch(launcher);
		System.out.println("screen: " + screen.getClass().getSimpleName());
		String passport = System.getProperty("passport");
		for (int step = 0; step < 20; step++) {
			if (screen instanceof LoginActivity && passport != null) {
				((EditText) screen.findViewById(R.id.passport_editText)).setText(passport);
				((EditText) screen.findViewById(R.id.password_editText)).setText(System.getProperty("password", ""));
				screen.findViewById(R.id.login_btn).performClick();
				System.out.println("  logging in as " + passport);
				passport = null;
			}
			Intent next = waitForNext();
			if (next == null) {
				break;
			}
			if (next.getComponent() == null) {
				System.out.println("  asks the phone for: " + next);
				continue;
			}
			screen = AppDriver.launch(next);
			System.out.println("screen: " + screen.getClass().getSimpleName());
		}
		System.out.println("the app rests on " + screen.getClass().getSimpleName());
	}

	private static Intent waitForNext() {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			AppDriver.idleFor(500);
			Intent next = AppDriver.nextStarted();
			if (next != null) {
				return next;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}
}
