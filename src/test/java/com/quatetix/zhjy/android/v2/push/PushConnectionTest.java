package com.quatetix.zhjy.android.v2.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.notify.client.SocketNotifyClient;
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

	private PlatformStub platform;
	private SessionViewActivity screen;
	private ServiceController<NotificationService> service;
	private SocketNotifyClient client;

	@After
	public void release() {
		PushPhone.release();
	}

	/** Logs in and lets the push alarm start the service, until its client is logged into the push server. */
	private void connect() {
		platform = AppDriver.platform();
		screen = AppDriver.loggedIn(PASSPORT);
		service = PushPhone.fireAlarm();
		client = service.get().getSocketManager().getNotifyClient();
		AppDriver.waitFor("the push login", 15, () -> platform.pushConnections(PASSPORT) == 1 && client.isLogined());
	}

	@Test
	public void alarmAfterLoginConnectsAndLogoutStopsIt() {
		PlatformStub platform = AppDriver.platform();
		SessionViewActivity screen = AppDriver.loggedIn(PASSPORT);
		ShadowAlarmManager.ScheduledAlarm alarm = PushPhone.alarms().peekNextScheduledAlarm();
		assertTrue(alarm.interval > 0);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		ServiceController<NotificationService> service = PushPhone.fireAlarm();
		SocketNotifyClient client = service.get().getSocketManager().getNotifyClient();
		AppDriver.waitFor("the push login", 15, () -> platform.pushConnections(PASSPORT) == 1 && client.isLogined());

		PushPhone.logout(screen, service);
		assertNull(PushPhone.alarms().peekNextScheduledAlarm());
		AppDriver.waitFor("the push link to close", 15, () -> platform.pushConnections(PASSPORT) == 0);
	}

	/** J26: the cancel broadcast stops the push and disarms its alarm for good, though the login stays stored. */
	@Test
	public void cancelBroadcastLeavesNoAlarm() {
		SessionViewActivity screen = AppDriver.loggedIn(PASSPORT);
		assertNotNull(PushPhone.alarms().peekNextScheduledAlarm());
		PushPhone.app().sendBroadcast(new Intent(AlarmReceiver.ACTION_ALARM_CANCEL));
		AppDriver.idleFor(10);
		assertNull(PushPhone.alarms().peekNextScheduledAlarm());
		PushPhone.logout(screen, null);
	}

	/** J26, J10: once the network went and came back, the client logs in again; after logout no link comes back. */
	@Test
	public void noPushLinkAfterLogoutOnceTheNetworkCameBack() throws InterruptedException {
		connect();
		int version = client.getVersion();
		ConnectivityManager network = PushPhone.app().getSystemService(ConnectivityManager.class);
		NetworkInfo up = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		PushPhone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.idleFor(10);
		shadowOf(network).setActiveNetworkInfo(up);
		PushPhone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppDriver.waitFor("the new push login", 30,
				() -> platform.pushConnections(PASSPORT) == 1 && client.isLogined() && client.getVersion() > version);

		PushPhone.logout(screen, service);
		AppDriver.waitFor("the push link to close", 15, () -> platform.pushConnections(PASSPORT) == 0);
		for (int i = 0; i < 20; i++) {
			Thread.sleep(1000);
			assertEquals(0, platform.pushConnections(PASSPORT));
		}
	}

	@Test
	public void refusedPushLoginIsRetried() {
		PlatformStub platform = AppDriver.platform();
		SessionViewActivity screen = AppDriver.loggedIn(PASSPORT);
		// another phone moves the account to a new number: the push server no longer knows this passport
		platform.post("change_phone", "new_phone", "18600000098", "user_id", "8");
		platform.post("set_new_phone", "new_phone", "18600000098", "user_id", "8", "code", platform.lastCode("18600000098"));
		SocketNotifyClient client;
		ServiceController<NotificationService> service;
		try {
			service = PushPhone.fireAlarm();
			client = service.get().getSocketManager().getNotifyClient();
			// the first login line retires its workers when "1:0" comes back
			AppDriver.waitFor("the refusal", 15, () -> client.getVersion() >= 2);
			assertFalse(client.isLogined());
			assertEquals(0, platform.pushConnections("18600000098"));
		} finally {
			platform.post("change_phone", "new_phone", PASSPORT, "user_id", "8");
			platform.post("set_new_phone", "new_phone", PASSPORT, "user_id", "8", "code", String.valueOf(platform.lastCode(PASSPORT)));
		}
		AppDriver.waitFor("the retried login", 20, () -> platform.pushConnections(PASSPORT) == 1 && client.isLogined());
		PushPhone.logout(screen, service);
	}

	@Test
	public void heartbeatKeepsTheLinkAndSilenceReconnects() throws InterruptedException {
		connect();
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
