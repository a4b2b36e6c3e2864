package com.quatetix.zhjy.android.v2.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.notify.client.NotifyClient1;
import com.quatetix.zhjy.android.v2.notify.client.handle.AlarmReceiver;
import com.quatetix.zhjy.android.v2.notify.client.service.NotificationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.platform.PlatformStub;

/** J26: after login the alarm starts the push service, which logs into the push server and keeps the link. */
@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
	private static final String PASSPORT = "18600000008";

	@After
	public void release() {
		PushPhone.release();
	}

	@Test
	public void alarmAfterLoginConnectsAndLogoutStopsIt() {
		PlatformStub platform = AppDriver.platform();
		SessionViewActivity screen = AppDriver.loggedIn(PASSPORT);
		ShadowAlarmManager.ScheduledAlarm alarm = PushPhone.alarms().peekNextScheduledAlarm();
		assertTrue(alarm.interval > 0);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		ServiceController<NotificationService> service = PushPhone.fireAlarm();
		NotifyClient1 client = service.get().getSocketManager().getNotifyClient();
		AppDriver.waitFor("the push login", 15, () -> platform.pushConnections(PASSPORT) == 1 && client.isLogined());

		PushPhone.logout(screen, service);
		assertNull(PushPhone.alarms().peekNextScheduledAlarm());
		AppDriver.waitFor("the push link to close", 15, () -> platform.pushConnections(PASSPORT) == 0);
	}

	@Test
	public void refusedPushLoginIsRetried() {
		PlatformStub platform = AppDriver.platform();
		SessionViewActivity screen = AppDriver.loggedIn(PASSPORT);
		// another phone moves the account to a new number: the push server no longer knows this passport
		platform.post("set_new_phone", "new_phone", "18600000098", "user_id", "8");
		NotifyClient1 client;
		ServiceController<NotificationService> service;
		try {
			service = PushPhone.fireAlarm();
			client = service.get().getSocketManager().getNotifyClient();
			// the first login line retires its workers when "1:0" comes back
			AppDriver.waitFor("the refusal", 15, () -> client.getVersion() >= 2);
			assertFalse(client.isLogined());
			assertEquals(0, platform.pushConnections("18600000098"));
		} finally {
			platform.post("set_new_phone", "new_phone", PASSPORT, "user_id", "8");
		}
		AppDriver.waitFor("the retried login", 20, () -> platform.pushConnections(PASSPORT) == 1 && client.isLogined());
		PushPhone.logout(screen, service);
	}

	@Test
	public void heartbeatKeepsTheLinkAndSilenceReconnects() throws InterruptedException {
		PlatformStub platform = AppDriver.platform();
		SessionViewActivity screen = AppDriver.loggedIn(PASSPORT);
		ServiceController<NotificationService> service = PushPhone.fireAlarm();
		NotifyClient1 client = service.get().getSocketManager().getNotifyClient();
		AppDriver.waitFor("the push login", 15, () -> platform.pushConnections(PASSPORT) == 1 && client.isLogined());
		int version = client.getVersion();
		// the server beats every second and drops a link silent for 3 s; the client writes its own beat only
		// after 15 s, so only its answers "0:1" keep the link
		platform.heartbeatSeconds(1);
		try {
			Thread.sleep(4500);
			assertEquals(version, client.getVersion());
			assertEquals(1, platform.pushConnections(PASSPORT));
		} finally {
			platform.heartbeatSeconds(60);
		}
		// the link hangs: nothing comes back for 40 s, then the client drops it and logs in again
		platform.silencePush(PASSPORT);
		assertEquals(0, platform.pushConnections(PASSPORT));
		AppDriver.waitFor("the new push link", 60, () -> platform.pushConnections(PASSPORT) == 1 && client.isLogined());
		assertTrue(client.getVersion() > version);
		PushPhone.logout(screen, service);
	}
}
