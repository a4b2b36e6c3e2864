/*
 * Drives the app under Robolectric against a platform stub to test the push path end to end. Each
 * test logs in and fires the push alarm through PushPhone, then waits for the service's push
 * login. It then sends messages from other users through the stub and waits for each
 * acknowledgement. Finally it checks the notifications, taps them to follow the screens they open,
 * and logs out. PushPhone keeps the running service in static state, and release() clears it after
 * every test. The helpers poll the conversation list's adapter and a screen's text views, because
 * loads finish asynchronously.
 */
package com.quatetix.zhjy.android.v2.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.RingingActivity;
import com.quatetix.zhjy.android.v2.activity.SettingActivity;
import com.quatetix.zhjy.android.v2.activity.message.MessageListActivity;
import com.quatetix.zhjy.android.v2.activity.message.NotiftyActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.entity.SessionView;
import com.quatetix.zhjy.android.v2.notify.client.service.NotificationService;
import com.quatetix.zhjy.android.v2.widget.pulltorefresh.PullListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.platform.PlatformStub;

/** J27: a pushed message is acknowledged, shown as a notification per the ring settings, and opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	/**
	 * The passport the tests log in with; connect() waits until the stub counts exactly one push
	 * connection under it.
	 */
	private static final String PASSPORT = "18600000008";
	/**
	 * The receiving identity that every send() here addresses.
	 */
	private static final long IDENTITY = 301;

	/**
	 * This runs after every test, so it also runs after a failure that skipped the logout.
	 */
	@After
	public void release() {
		// This destroys a service left running, so the next test's connect() starts a fresh one.
		PushPhone.release();
	}

	@Test
	public void pushShowsTheConversationAndItsTapOpensTheChat() throws Exception {
		PlatformStub platform = AppDriver.platform();
		SessionViewActivity screen = AppDriver.loggedIn(PASSPORT);
		ServiceController<NotificationService> service = connect(platform);

		// The stub's answer carries the conversation's last message id, and the ack list holds
		// these ids. Waiting on it therefore proves that this very push was acknowledged.
		long id = messageId(PushPhone.send(platform, 6, 204, IDENTITY, "校务处您好，校车几点发车？"));
		AppDriver.waitFor("the ack", () -> platform.acks().contains(id));
		StatusBarNotification[] shown = shownAfter(1);
		// A single conversation's notification is tagged with its conversation id, which later
		// picks the matching row on the list.
		long sessionViewId = Long.parseLong(shown[0].getTag());
		// The ticker joins the sender's label and the text with a colon.
		assertEquals("3号家长陈静:校务处您好，校车几点发车？", shown[0].getNotification().tickerText.toString());
		// the open conversation screen fetches the conversation from the server
		AppDriver.waitFor("the conversation on the list", () -> listed(screen, sessionViewId, "校务处您好，校车几点发车？"));

		// Sending the content intent stands in for the tap; the app passes through NotiftyActivity
		// before reaching the chat.
		shown[0].getNotification().contentIntent.send();
		AppDriver.follow(NotiftyActivity.class);
		MessageListActivity chat = AppDriver.follow(MessageListActivity.class);
		AppDriver.waitFor("the message in the chat", () -> shows(chat, "校务处您好，校车几点发车？"));
		// Opening the chat removes the conversation's notification.
		assertEquals(0, PushPhone.notifications().getActiveNotifications().length);
		// a push into the open chat appears there
		long next = messageId(PushPhone.send(platform, 6, 204, IDENTITY, "还有，周五放学时间？"));
		AppDriver.waitFor("the second message in the chat", () -> platform.acks().contains(next) && shows(chat, "还有，周五放学时间？"));
		// Logging out waits for the list loader to go idle, then destroys the service.
		PushPhone.logout(screen, service);
	}

	@Test
	public void secondConversationTurnsIntoOneSummaryAndEachPushIsAcknowledged() throws Exception {
		PlatformStub platform = AppDriver.platform();
		SessionViewActivity screen = AppDriver.loggedIn(PASSPORT);
		ServiceController<NotificationService> service = connect(platform);
		// The acks recorded before this test's pushes are skipped, so the slice below holds only
		// the three sent here.
		int acked = platform.acks().size();

		long first = messageId(PushPhone.send(platform, 6, 204, IDENTITY, "请问明天开放日几点开始？"));
		AppDriver.waitFor("the first ack", () -> platform.acks().contains(first));
		String tag = shownAfter(1)[0].getTag();
		// A second sender (user 5, identity 203) makes two contacts; the third push returns to the
		// first sender, giving 3 messages from 2 contacts.
		long second = messageId(PushPhone.send(platform, 5, 203, IDENTITY, "刘洋的校服尺码需要更换。"));
		AppDriver.waitFor("the second ack", () -> platform.acks().contains(second));
		long third = messageId(PushPhone.send(platform, 6, 204, IDENTITY, "需要带家长证吗？"));
		AppDriver.waitFor("the third ack", () -> platform.acks().contains(third));
		// The service acknowledges the pushes in the order they were sent.
		assertEquals(List.of(first, second, third), platform.acks().subList(acked, platform.acks().size()));

		StatusBarNotification[] shown = shownAfter(1);
		// Once a second conversation arrives, one summary tagged "all" replaces the
		// per-conversation notification, which is gone.
		assertEquals("all", shown[0].getTag());
		assertNull(PushPhone.notification(tag));
		Notification summary = shown[0].getNotification();
		assertEquals("您有2位联系人发来3条消息", summary.tickerText.toString());
		// The number counts messages (3), not contacts (2).
		assertEquals(3, summary.number);
		// FLAG_UPDATE_CURRENT: the phone replaces the extras of the first notification's intent with the summary's
		// (none; Intent.replaceExtras), where Robolectric merges them: do the phone's part
		shadowOf(summary.contentIntent).getSavedIntent().replaceExtras((Bundle) null);
		summary.contentIntent.send();
		AppDriver.follow(NotiftyActivity.class);
		// The summary opens the conversation list instead of a chat.
		AppDriver.follow(SessionViewActivity.class);
		// Passing 0 accepts the text in any conversation.
		AppDriver.waitFor("the last push on the list", () -> listed(screen, 0, "需要带家长证吗？"));
		PushPhone.logout(screen, service);
	}

	@Test
	public void soundAndVibrateFollowTheRingSettings() throws Exception {
		// the phone has the sounds the app names
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Collects every player the app creates, so the test can count and inspect them.
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		PlatformStub platform = AppDriver.platform();
		SessionViewActivity screen = AppDriver.loggedIn(PASSPORT);
		ServiceController<NotificationService> service = connect(platform);
		Vibrator vibrator = PushPhone.app().getSystemService(Vibrator.class);

		// ring 3 with vibration
		RingingActivity ringing = openRinging(screen);
		ringing.findViewById(R.id.midi_select_value).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 is the third ring, and the push's player is expected to play R.raw.c.
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the dialog's pending work before the next taps.
		shadowOf(Looper.getMainLooper()).idle();
		ringing.findViewById(R.id.shake_toggleButton).performClick();
		ringing.findViewById(R.id.setting_ringing_btn).performClick();
		// Drops the chooser's preview players, so only players made for the push are counted.
		players.clear();
		long id = messageId(PushPhone.send(platform, 6, 204, IDENTITY, "打扰了，请问食堂几点开门？"));
		AppDriver.waitFor("the notification", () -> platform.acks().contains(id) && PushPhone.notifications().getActiveNotifications().length == 1);
		// The push plays exactly one sound.
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource("android.resource://" + PushPhone.app().getPackageName() + "/" + R.raw.c), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(shadowOf(vibrator).isVibrating());
		assertArrayEquals(new long[] { 0, 100, 200, 300 }, shadowOf(vibrator).getPattern());
		// The sound lasts 1000 ms, so after 2000 ms it has finished before the settings change.
		AppDriver.idleFor(2000);

		// neither sound nor vibration
		ringing = openRinging(screen);
		// Vibrate was switched on above, so this click turns it off; the next click turns sound
		// off.
		ringing.findViewById(R.id.shake_toggleButton).performClick();
		ringing.findViewById(R.id.ring_toggleButton).performClick();
		ringing.findViewById(R.id.setting_ringing_btn).performClick();
		players.clear();
		// A different sender turns the notification into the "all" summary, which the wait below
		// looks for.
		long quiet = messageId(PushPhone.send(platform, 5, 203, IDENTITY, "收到，谢谢。"));
		AppDriver.waitFor("the summary", () -> platform.acks().contains(quiet) && PushPhone.notification("all") != null);
		assertTrue(players.isEmpty());
		assertFalse(shadowOf(vibrator).isVibrating());
		AppDriver.waitFor("the last push on the list", () -> listed(screen, 0, "收到，谢谢。"));
		PushPhone.logout(screen, service);
	}

	/**
	 * Returns the controller of the started service, which logout() needs in order to destroy it.
	 */
	private static ServiceController<NotificationService> connect(PlatformStub platform) {
		ServiceController<NotificationService> service = PushPhone.fireAlarm();
		// The push login counts as done only when the stub sees one connection and the service's
		// notify client reports itself logged in.
		AppDriver.waitFor("the push login", 15, () -> platform.pushConnections(PASSPORT) == 1
				&& service.get().getSocketManager().getNotifyClient().isLogined());
		return service;
	}

	/**
	 * Reaches the ring settings the way a user does: conversation list, then settings, then
	 * message ringing.
	 */
	private static RingingActivity openRinging(SessionViewActivity screen) {
		screen.findViewById(R.id.setting_menu).performClick();
		SettingActivity settings = AppDriver.follow(SettingActivity.class);
		settings.findViewById(R.id.message_ringing_menu).performClick();
		return AppDriver.follow(RingingActivity.class);
	}

	private static long messageId(String answer) throws JSONException {
		JSONObject json = new JSONObject(answer);
		// The answer is the failure message, so a refused send shows what the stub returned.
		assertEquals(answer, "success", json.getString("result"));
		return json.getJSONObject("session_view").getLong("lastMessageId");
	}

	/** The notifications on show, once there are n of them. */
	private static StatusBarNotification[] shownAfter(int n) {
		// Any count other than n keeps the wait going until AppDriver gives up.
		AppDriver.waitFor(n + " notification(s)", () -> PushPhone.notifications().getActiveNotifications().length == n);
		return PushPhone.notifications().getActiveNotifications();
	}

	/** Whether the conversation list shows the contents in the given conversation (0: in any). */
	private static boolean listed(SessionViewActivity screen, long sessionViewId, String contents) {
		// The adapter is null until the list first loads, so the loop treats that as nothing
		// listed.
		ListAdapter adapter = ((PullListView) screen.findViewById(R.id.activity_session_view_list)).getRefreshableView().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// String.valueOf keeps null contents from throwing.
			if (item instanceof SessionView && (sessionViewId == 0 || ((SessionView) item).getId() == sessionViewId)
					&& String.valueOf(((SessionView) item).getContents()).contains(contents)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches the whole window from its decor view down.
	 */
	private static boolean shows(Activity screen, String text) {
		return shows(screen.getWindow().getDecorView(), text);
	}

	/**
	 * This walk is depth-first and stops at the first TextView whose text contains the string.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		// ListView subtrees are skipped, so text shown only in list rows does not count as shown.
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
