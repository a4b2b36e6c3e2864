package com.quatetix.zhjy.android.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quatetix.zhjy.android.v2.activity.LoginActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.platform.PlatformStub;

/**
 * The phone's part for tests and the start command: starts the stand-in platform once per JVM, points the app's
 * settings at it, runs the main looper while background work finishes, and starts the activities the app asks for.
 */
public final class AppDriver {
	private static PlatformStub platform;

	private AppDriver() {
	}

	/** The stand-in platform on 127.0.0.1, with Constant.HTTP.HOST, OLDHOST, IPADDRESS and NOTIFY_PORT pointed at it. */
	public static synchronized PlatformStub platform() {
		if (platform == null) {
			platform = PlatformStub.start();
		}
		Constant.HTTP.HOST = platform.host();
		Constant.HTTP.OLDHOST = platform.oldHost();
		Constant.HTTP.IPADDRESS = "127.0.0.1";
		Constant.HTTP.NOTIFY_PORT = platform.pushPort();
		return platform;
	}

	/** Runs the main looper until cond holds, letting background threads work; fails after 15 s. */
	public static void waitFor(String what, BooleanSupplier cond) {
		waitFor(what, 15, cond);
	}

	/** Like waitFor, with the limit in seconds. */
	public static void waitFor(String what, int seconds, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets time pass on the main looper (delayed posts run). */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The next activity intent the app started, or null; the intent is taken off the list. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Takes the started intents off the list up to the first one for an activity of the given type (of any type
	 * when null) and returns it; null when none has come yet.
	 */
	public static Intent takeStarted(Class<? extends Activity> type) {
		Intent i;
		while ((i = nextStarted()) != null) {
			if (i.getComponent() != null && (type == null || i.getComponent().getClassName().equals(type.getName()))) {
				return i;
			}
		}
		return null;
	}

	/** Waits for the app to start an activity (skipping non-activity intents) and returns its intent. */
	public static Intent nextActivity() {
		Intent[] found = new Intent[1];
		waitFor("a started activity", () -> (found[0] = takeStarted(null)) != null);
		return found[0];
	}

	/** Starts an activity of the app from an intent, through its whole start-up, as the phone would. */
	public static Activity launch(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Marks the first-run guide as seen, as after a first login on this phone. */
	public static void guideSeen() {
		RuntimeEnvironment.getApplication().getSharedPreferences(Constant.XIAOYU, 0).edit().putString(Constant.GUIDE, Constant.CHECKED).commit();
	}

	/** Logs in on LoginActivity as a user does and returns the intent of the screen the app goes on to. */
	public static Intent login(String passport, String password) {
		platform();
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.passport_editText)).setText(passport);
		((EditText) screen.findViewById(R.id.password_editText)).setText(password);
		screen.findViewById(R.id.login_btn).performClick();
		return nextActivity();
	}

	/** Logs in with the seeded password, the guide seen, and starts the conversation screen the app goes on to. */
	public static SessionViewActivity loggedIn(String passport) {
		guideSeen();
		return (SessionViewActivity) launch(login(passport, "123456"));
	}

	/** Waits for the app to start an activity of the given type (skipping others) and starts it. */
	public static <T extends Activity> T follow(Class<T> type) {
		Intent[] found = new Intent[1];
		waitFor("start of " + type.getSimpleName(), () -> (found[0] = takeStarted(type)) != null);
		return type.cast(launch(found[0]));
	}
}
