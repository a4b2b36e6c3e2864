/*
 * Checks the app's start-up path under Robolectric. One test opens the package's launcher intent
 * and follows each activity the app starts, using AppDriver's timed looper idling to pin down the
 * welcome screen's delay. The other records lifecycle callbacks on MainActivity and then sends it
 * a new intent carrying the exit flag. Both tests first call AppDriver.platform(), so the app's
 * host settings point at the local platform before any activity runs.
 */
package com.quatetix.zhjy.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.quatetix.zhjy.android.v2.activity.LoginActivity;
import com.quatetix.zhjy.android.v2.activity.MainActivity;
import com.quatetix.zhjy.android.v2.activity.WelcomeActivity;
import com.quatetix.zhjy.android.v2.activity.util.SysUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1 on a fresh install: the launcher starts MainActivity, then WelcomeActivity, then the login screen after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshStartReachesLoginFromLauncher() {
		// Constant.HTTP must point at the local platform before any screen can make a request.
		AppDriver.platform();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		// The intent is taken from the package manager, so the test checks the entry activity the
		// app actually declares.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = AppDriver.launch(launcher);
		assertEquals(MainActivity.class, main.getClass());
		// follow takes any started intents that are not for WelcomeActivity off the list and skips
		// them.
		WelcomeActivity welcome = AppDriver.follow(WelcomeActivity.class);
		// After 1000 ms of looper time nothing has been started yet, so the welcome screen is
		// still being held.
		AppDriver.idleFor(1000);
		assertEquals(null, AppDriver.nextStarted());
		// Another 1500 ms brings the total to 2500 ms, which is past the 2 s wait, so the login
		// start should now be on the list.
		AppDriver.idleFor(1500);
		LoginActivity login = AppDriver.follow(LoginActivity.class);
		assertTrue(welcome.isFinishing());
		assertTrue(login.findViewById(R.id.login_btn).isShown());
	}

	/** MainActivity is started before it is resumed, and a new intent carrying the exit flag finishes it. */
	@Test
	public void mainStartsThenResumesAndExitsOnNewExitIntent() {
		AppDriver.platform();
		List<String> calls = new ArrayList<String>();
		// The callbacks are registered before the build so they see the calls that setup makes.
		// Only started and resumed are recorded, so the list shows the order of those two calls.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity a) { calls.add("started"); }
			public void onActivityResumed(Activity a) { calls.add("resumed"); }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// setup runs the whole start-up. A list of exactly these two entries, in this order, shows
		// one start followed by one resume.
		assertEquals("[started, resumed]", calls.toString());
		// newIntent delivers the intent to the existing instance instead of building a new
		// activity.
		main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("flag", SysUtil.EXIT_APPLICATION));
		assertTrue(main.get().isFinishing());
	}
}
