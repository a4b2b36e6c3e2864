package com.quatetix.zhjy.android.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quatetix.zhjy.android.v2.activity.LoginActivity;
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
		long end = System.currentTimeMillis() + 15000;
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
		Intent[] found = new Intent[1];
		waitFor("the screen after login", () -> {
			Intent i;
			while ((i = nextStarted()) != null) {
				if (i.getComponent() != null) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for the app to start an activity of the given type (skipping others) and starts it. */
	public static <T extends Activity> T follow(Class<T> type) {
		Intent[] found = new Intent[1];
		waitFor("start of " + type.getSimpleName(), () -> {
			Intent i;
			while ((i = nextStarted()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return type.cast(launch(found[0]));
	}
}
