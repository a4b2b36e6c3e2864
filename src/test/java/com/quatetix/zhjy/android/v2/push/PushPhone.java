package com.quatetix.zhjy.android.v2.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.SettingActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.AsyncMessageLoader;
import com.quatetix.zhjy.android.v2.notify.client.handle.AlarmReceiver;
import com.quatetix.zhjy.android.v2.notify.client.service.NotificationService;
import com.quatetix.zhjy.android.v2.notify.client.service.Notifier;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import stub.platform.PlatformStub;

/**
 * The phone's part of the push path in the push tests: it fires the alarm the app armed, starts the service the app
 * asks for, reports the connected network (a sticky CONNECTIVITY_ACTION, as the phone keeps it) and destroys the
 * service the app stops. Everything else goes through the app's screens.
 */
final class PushPhone {

	/** The service the app runs, until it stops it. */
	private static ServiceController<NotificationService> running;

	private PushPhone() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
	}

	/** Fires the push alarm and starts the service the alarm asks for, with the network up. */
	static ServiceController<NotificationService> fireAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		if (alarm == null || !AlarmReceiver.ACTION_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
			throw new AssertionError("no push alarm armed");
		}
		alarms().fireAlarm(alarm);
		Intent[] started = new Intent[1];
		AppDriver.waitFor("the service start", () -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
		app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		running = Robolectric.buildService(NotificationService.class, started[0]).create().startCommand(0, 1);
		return running;
	}

	/** Logs out from the settings screen; the phone then destroys the service the app stopped. */
	static void logout(SessionViewActivity screen, ServiceController<NotificationService> service) {
		// the user taps on once the list has finished refreshing after the last push
		ThreadPoolExecutor loads = (ThreadPoolExecutor) ReflectionHelpers.getStaticField(AsyncMessageLoader.class, "executorService");
		AppDriver.waitFor("the list refresh", () -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
		AppDriver.idleFor(10);
		screen.findViewById(R.id.setting_menu).performClick();
		SettingActivity settings = AppDriver.follow(SettingActivity.class);
		settings.findViewById(R.id.logout_btn).performClick();
		Intent stopped = shadowOf(app()).getNextStoppedService();
		if (stopped != null && service != null) {
			service.destroy();
			running = null;
		}
	}

	/** After a test: a service the app left running (a failed test) is killed, so the next test starts clean. */
	static void release() {
		if (running != null) {
			running.destroy();
			running = null;
			// the unread counts live in the process; the app's logout clears them
			Notifier.removeNotification(app(), "-1");
		}
	}

	/** A message sent by another phone (the stand-in's API); returns the answer. */
	static String send(PlatformStub platform, long fromUserId, long fromIdentity, long toIdentity, String text) {
		return platform.post("new_message", "identityId", String.valueOf(fromIdentity), "users", toIdentity + ",",
				"user_id", String.valueOf(fromUserId), "contents", text, "forward_image", "", "img", "empty");
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(NotificationManager.class);
	}

	static Notification notification(String tag) {
		return shadowOf(notifications()).getNotification(tag, R.drawable.notification);
	}
}
