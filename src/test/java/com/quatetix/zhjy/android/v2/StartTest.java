package com.quatetix.zhjy.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.quatetix.zhjy.android.v2.activity.LoginActivity;
import com.quatetix.zhjy.android.v2.activity.MainActivity;
import com.quatetix.zhjy.android.v2.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1 on a fresh install: the launcher starts MainActivity, then WelcomeActivity, then the login screen after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshStartReachesLoginFromLauncher() {
		AppDriver.platform();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = AppDriver.launch(launcher);
		assertEquals(MainActivity.class, main.getClass());
		WelcomeActivity welcome = AppDriver.follow(WelcomeActivity.class);
		AppDriver.idleFor(1000);
		assertEquals(null, AppDriver.nextStarted());
		AppDriver.idleFor(1500);
		LoginActivity login = AppDriver.follow(LoginActivity.class);
		assertTrue(welcome.isFinishing());
		assertTrue(login.findViewById(R.id.login_btn).isShown());
	}
}
