package com.quatetix.zhjy.android.v2.messages;

import static com.quatetix.zhjy.android.v2.messages.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.AddressListActivity;
import com.quatetix.zhjy.android.v2.activity.message.MessageListActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.message.dialog.SessionViewDeleteDialog;
import com.quatetix.zhjy.android.v2.activity.util.AsyncMessageLoader;
import com.quatetix.zhjy.android.v2.database.imp.ApplicationDB;
import com.quatetix.zhjy.android.v2.entity.SessionView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.platform.PlatformStub;

/** J16 the conversation list and J17 deleting a conversation. */
public class ConversationListTest extends LoggedInPhone {
	private static final String PUSHED = "com.quatetix.zhjy.v2.notify.client.SHOW_NOTIFICATION";
	private final PlatformStub platform = AppDriver.platform();

	/** The server's conversation names of an identity, newest first. */
	private List<String> serverNames(long identity, long user, int count) throws Exception {
		JSONArray views = new JSONObject(platform.post("session_view_v2", "identity_id", identity + "", "user_id", user + "",
				"client_count", count + "")).getJSONArray("list");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < views.length(); i++) {
			names.add(views.getJSONObject(i).getString("topicName"));
		}
		return names;
	}

	private static List<String> sorted(List<String> names) {
		List<String> copy = new ArrayList<String>(names);
		copy.sort(null);
		return copy;
	}

	private View headMark(int index) {
		return ((ViewGroup) list.get().findViewById(R.id.activity_session_view_head_list)).getChildAt(index).findViewById(R.id.head_is_new);
	}

	/** The last messages of an identity's conversations as stored on the phone. */
	private List<String> stored(long identity) {
		List<String> contents = new ArrayList<String>();
		for (SessionView view : ApplicationDB.getInstance(list.get()).getSessionViewAdapter().getSessionView(identity + "", null, 0, 100)) {
			contents.add(view.getContents());
		}
		return contents;
	}

	private void switchTo(int head) {
		((ViewGroup) list.get().findViewById(R.id.activity_session_view_head_list)).getChildAt(head).findViewById(head).performClick();
	}

	@Test
	public void parentSwitchesIdentitiesAndReadsWhatIsNew() {
		platform.post("new_message", "identityId", "101", "user_id", "1", "users", "201,", "contents", "作业已批改");
		platform.post("new_message", "identityId", "103", "user_id", "4", "users", "202,", "contents", "周五开放日");
		list = logIn(PARENT);
		assertTrue(names(list.get()).contains("校务处"));
		assertEquals("作业已批改", text(row(list.get(), "王丽"), R.id.session_view_list_item_content));
		assertTrue(unread(list.get(), "王丽"));
		// the head of the second child switches the list to its conversations; the first one's head shows it has new ones
		switchTo(1);
		settle("second identity", () -> names(list.get()).contains("赵敏") && !names(list.get()).contains("王丽"));
		assertEquals("张小红妈妈", text(list.get().getWindow().getDecorView(), R.id.identity_name));
		assertTrue(unread(list.get(), "赵敏"));
		settle("first identity marked", () -> headMark(0).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, headMark(1).getVisibility());
		switchTo(0);
		settle("first identity", () -> names(list.get()).contains("王丽") && headMark(1).getVisibility() == View.VISIBLE);
		row(list.get(), "王丽").performClick();
		ActivityController<MessageListActivity> chat = follow(MessageListActivity.class);
		assertTrue(texts(chat(chat)).contains("作业已批改"));
		chat.pause().stop().destroy();
		comeBack(list);
		settle("read", () -> !unread(list.get(), "王丽"));
		// a screen that comes back again and again still handles each push once
		comeBack(list);
		comeBack(list);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(PUSHED)).size());
		// the slide menu leads on to the contacts
		list.get().findViewById(R.id.head_btn_left).performClick();
		list.get().findViewById(R.id.address_list_menu).performClick();
		assertEquals(AddressListActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	/** J16: a push that comes while the list switches to another child is taken in once that child's list is there. */
	@Test
	public void pushWhileSwitchingIdentities() throws Exception {
		platform.post("new_message", "identityId", "103", "user_id", "4", "users", "202,", "contents", "明天春游");
		JSONObject view = serverView(202, 2, "赵敏");
		String push = new JSONObject().put("session_view_id", view.getLong("id")).put("identity_id", 202)
				.put("sesssion_view_updated_at", view.getString("updatedAt")).toString();
		list = logIn(PARENT);
		switchTo(1);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PUSHED).putExtra("NOTIFICATION_MESSAGE", push));
		ThreadPoolExecutor loads = (ThreadPoolExecutor) ReflectionHelpers.getStaticField(AsyncMessageLoader.class, "executorService");
		settle("second identity", () -> names(list.get()).contains("赵敏") && !names(list.get()).contains("王丽")
				&& loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
		assertEquals("明天春游", text(row(list.get(), "赵敏"), R.id.session_view_list_item_content));
	}

	/** J16: the list's answer for the first child, coming in after the switch to the second, is kept for the first. */
	@Test
	public void lateAnswerStaysWithItsIdentity() throws Exception {
		list = logIn(PARENT);
		switchTo(1);
		settle("second identity", () -> names(list.get()).contains("赵敏") && !names(list.get()).contains("王丽"));
		Thread.sleep(1100);
		platform.post("new_message", "identityId", "101", "user_id", "1", "users", "201,", "contents", "明早升旗");
		app().getIdentityList().get(0).setNewCount(-1);
		list.get().callBackFunction(platform.post("session_view_v2", "identity_id", "201", "user_id", "2", "client_date", ""),
				SessionViewActivity.OTHERCODE);
		settle("saved and counted", () -> app().getIdentityList().get(0).getNewCount() >= 0);
		assertFalse(stored(202).contains("明早升旗"));
		assertTrue(stored(201).contains("明早升旗"));
		settle("first identity marked", () -> headMark(0).getVisibility() == View.VISIBLE);
	}

	@Test
	public void olderConversationsComeOnPullUp() throws Exception {
		// the page ends at a conversation of its own second: the next page asks for those older than it
		platform.post("new_message", "identityId", "102", "user_id", "3", "classes", "11,", "contents", "数学作业");
		Thread.sleep(1100);
		for (int i = 1; i <= 9; i++) {
			platform.post("new_message", "identityId", "102", "user_id", "3", "groups", "21,", "contents", "教研" + i);
		}
		List<String> all = serverNames(102, 3, 100);
		list = logIn("13800000003");
		assertEquals(all.subList(0, 10), names(list.get()));
		ListView view = listView(list.get());
		view.setSelection(9);
		settle("end of list", () -> view.getLastVisiblePosition() == 9);
		drag(list.get().findViewById(R.id.activity_session_view_list), 240, 20);
		settle("older ones", () -> names(list.get()).size() == all.size());
		// unread ones go first, so the new page may place rows before those shown: each one shows once
		assertEquals(sorted(all), sorted(names(list.get())));
		// pulling down at the top starts again from the newest ten
		view.setSelection(0);
		settle("top of list", () -> view.getFirstVisiblePosition() == 0);
		drag(list.get().findViewById(R.id.activity_session_view_list), 20, 240);
		settle("newest ten", () -> names(list.get()).size() == 10);
		assertEquals(sorted(all.subList(0, 10)), sorted(names(list.get())));
	}

	@Test
	public void teacherDeletesConversations() throws Exception {
		platform.post("new_message", "identityId", "101", "user_id", "1", "groups", "21,", "contents", "下周教研");
		list = logIn(TEACHER);
		for (String name : new String[] { "刘洋爸爸", "教师工作群" }) {
			assertTrue(serverNames(101, 1, 100).contains(name));
			// held down: the delete dialog comes, and letting go does not open the conversation
			View row = row(list.get(), name);
			long t = SystemClock.uptimeMillis();
			row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			AppDriver.idleFor(1000);
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
			AppDriver.idleFor(100);
			assertNull(AppDriver.takeStarted(null));
			SessionViewDeleteDialog confirm = (SessionViewDeleteDialog) ShadowDialog.getLatestDialog();
			confirm.okButton.performClick();
			settle(name + " gone", () -> !names(list.get()).contains(name));
			assertFalse(serverNames(101, 1, 100).contains(name));
		}
		assertEquals(sorted(serverNames(101, 1, 100)), sorted(names(list.get())));
	}
}
