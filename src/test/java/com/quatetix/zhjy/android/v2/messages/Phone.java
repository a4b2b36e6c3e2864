package com.quatetix.zhjy.android.v2.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.MessageListActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.widget.EmotionControl;
import com.quatetix.zhjy.android.v2.widget.pulltorefresh.PullListView;

import android.os.Bundle;

import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What a user does with the message screens, for the tests of this package (logins: every password is 123456). */
final class Phone {
	static final String TEACHER = "13800000001";
	static final String PARENT = "13900000002";

	private Phone() {
	}

	/** Logs in on the login screen and opens the conversation list it leads to, once the server's rows are there. */
	static ActivityController<SessionViewActivity> logIn(String passport) {
		AppDriver.guideSeen();
		Intent next = AppDriver.login(passport, "123456");
		ActivityController<SessionViewActivity> list = Robolectric.buildActivity(SessionViewActivity.class, next).setup();
		settle("conversations", () -> rows(list.get()).size() > 0 && list.get().findViewById(R.id.loadingbar).getVisibility() == View.GONE);
		return list;
	}

	/** The list screen goes to the background while another screen is on top, and comes back. */
	static void comeBack(ActivityController<SessionViewActivity> list) {
		list.pause().stop().restart().start().resume();
	}

	/** Logs out the way the settings screen does (closes the per-user database, back to the login screen). */
	static void logOut(Activity screen) {
		((MainApplication) screen.getApplication()).logout(screen);
		AppDriver.nextStarted();
	}

	/** Like AppDriver.waitFor, but lets the clock run too, so layout passes and short delays happen. */
	static void settle(String what, BooleanSupplier cond) {
		AppDriver.waitFor(what, () -> {
			AppDriver.idleFor(30);
			return cond.getAsBoolean();
		});
	}

	static ListView listView(SessionViewActivity list) {
		return ((PullListView) list.findViewById(R.id.activity_session_view_list)).getRefreshableView();
	}

	/** The conversation rows as the list draws them. */
	static List<View> rows(SessionViewActivity list) {
		List<View> rows = new ArrayList<View>();
		ListView view = listView(list);
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
			rows.add(view.getAdapter().getView(i, null, view));
		}
		return rows;
	}

	static List<String> names(SessionViewActivity list) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(list)) {
			names.add(text(row, R.id.session_view_list_item_name));
		}
		return names;
	}

	/** The row of a conversation as the list shows it, scrolled into view. */
	static View row(SessionViewActivity list, String name) {
		int at = names(list).indexOf(name);
		if (at < 0) {
			throw new AssertionError("no conversation " + name + " in " + names(list));
		}
		ListView view = listView(list);
		view.setSelection(at);
		settle("row " + name, () -> view.getChildAt(at - view.getFirstVisiblePosition()) != null);
		return view.getChildAt(at - view.getFirstVisiblePosition());
	}

	static boolean unread(SessionViewActivity list, String name) {
		return row(list, name).findViewById(R.id.session_view_list_item_is_new).getVisibility() == View.VISIBLE;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps a conversation and opens the chat it starts, once its history is shown. */
	static MessageListActivity openChat(SessionViewActivity list, String name) {
		row(list, name).performClick();
		return chat(follow(MessageListActivity.class));
	}

	/** A started chat, once its history is shown. */
	static MessageListActivity chat(ActivityController<MessageListActivity> started) {
		MessageListActivity chat = started.get();
		settle("history", () -> chat.findViewById(R.id.loadingbar).getVisibility() == View.GONE);
		return chat;
	}

	/** Waits for the app to start an activity of the given type (skipping others), starts it and returns its controller. */
	static <T extends Activity> ActivityController<T> follow(Class<T> type) {
		Intent[] found = new Intent[1];
		settle("start of " + type.getSimpleName(), () -> (found[0] = AppDriver.takeStarted(type)) != null);
		return Robolectric.buildActivity(type, found[0]).setup();
	}

	static LinearLayout bubbles(MessageListActivity chat) {
		return (LinearLayout) chat.findViewById(R.id.message_list_view);
	}

	static List<String> texts(MessageListActivity chat) {
		List<String> texts = new ArrayList<String>();
		LinearLayout bubbles = bubbles(chat);
		for (int i = 0; i < bubbles.getChildCount(); i++) {
			texts.add(text(bubbles.getChildAt(i), R.id.single_message_content));
		}
		return texts;
	}

	static EmotionControl input(Activity screen) {
		return (EmotionControl) screen.findViewById(R.id.message_list_emotion_control);
	}

	/** Types a text and taps send. */
	static void send(Activity screen, String text) {
		input(screen).getText().append(text);
		input(screen).findViewById(R.id.message_send_btn).performClick();
	}

	/** Drags a finger over a view from y1 to y2. */
	static void drag(View view, float y1, float y2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y1, 0));
		for (int k = 1; k <= 10; k++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 100, y1 + (y2 - y1) * k / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y2, 0));
	}

	/** The result an activity set when it finished, handed back to the screen that started it. */
	static void returnResult(Activity from, Activity to, Intent started) {
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The server's conversations of an identity, newest first. */
	static JSONArray serverList(long identity, long user) throws Exception {
		return new JSONObject(AppDriver.platform().post("session_view_v2", "identity_id", identity + "", "user_id", user + "",
				"client_count", "100")).getJSONArray("list");
	}

	static JSONObject serverView(long identity, long user, String topic) throws Exception {
		JSONArray views = serverList(identity, user);
		for (int i = 0; i < views.length(); i++) {
			if (views.getJSONObject(i).getString("topicName").equals(topic)) {
				return views.getJSONObject(i);
			}
		}
		throw new AssertionError("no conversation " + topic);
	}

	/** The newest message of a conversation on the server. */
	static JSONObject serverNewest(long view) throws Exception {
		return new JSONObject(AppDriver.platform().post("message_list_v2", "session_view_id", view + "", "lastMessageId", "0"))
				.getJSONArray("messageList").getJSONObject(0);
	}

	/** The app's receiver picker answering with these receivers, as MainCheckContactActivity returns them. */
	static Intent picked(ReceiverEntity... receivers) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("receiverList", new ArrayList<ReceiverEntity>(List.of(receivers)));
		return new Intent().putExtras(bundle);
	}

	static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}
}
