package com.quatetix.zhjy.android.v2.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.AddressListActivity;
import com.quatetix.zhjy.android.v2.activity.message.WriteMessageActivity;
import com.quatetix.zhjy.android.v2.activity.message.entity.PersonEntity;
import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.json.JSONArray;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.platform.PlatformStub;

/** J12 contacts (by group, A to Z with its index bar, call, write), J13 contact sync, J14 phone privacy. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends PhoneScreens {

	/** Teacher 李强 is in both classes and the teachers' group, so he sees everyone. */
	@Test
	public void teacherSeesGroupsAndAtoZInPinyinOrderAndCallsAndWrites() {
		AddressListActivity contacts = openContacts("13800000003");
		View screen = contacts.getWindow().getDecorView();
		assertFalse("no phone lock for a teacher", contacts.findViewById(R.id.tel_lock_btn).isShown());

		// by group: classes first, each with its member count, teachers then parents
		ExpandableListView groups = contacts.findViewById(R.id.view1);
		assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
		assertEquals("三年级一班（4）", groups.getExpandableListAdapter().getGroup(0));
		assertEquals("五年级二班（3）", groups.getExpandableListAdapter().getGroup(1));
		assertEquals("教师工作群（2）", groups.getExpandableListAdapter().getGroup(2));
		tap(text(screen, "三年级一班（4）"));
		assertTrue(groups.isGroupExpanded(0));
		text(screen, "老师（1）");
		text(screen, "家长（3）");
		// a teacher sees the phone a parent hides from other parents
		TextView liuYang = text(screen, "刘洋爸爸");
		assertTrue(row(liuYang).findViewById(R.id.identity_phone).isShown());
		assertTrue(row(liuYang).findViewById(R.id.call_btn).isShown());

		// A to Z: pinyin order, a name starting with a digit first ("#")
		tap(text(screen, contacts.getString(R.string.all_name)));
		ListView all = contacts.findViewById(R.id.view2);
		assertTrue(all.isShown());
		assertFalse(groups.isShown());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < all.getCount(); i++) {
			names.add(((PersonEntity) all.getItemAtPosition(i)).getName());
		}
		assertEquals(Arrays.asList("3号家长陈静", "刘洋爸爸", "王丽", "张小红妈妈", "张小明妈妈", "赵敏", "周杰妈妈"), names);

		// the index bar jumps to a letter's first name; a letter without names goes to the nearest one before it
		assertEquals(3, touchIndex(all, 'Z'));
		assertEquals(0, touchIndex(all, '#'));
		assertEquals(2, touchIndex(all, 'W'));
		assertEquals(1, touchIndex(all, 'M'));
		assertEquals(0, touchIndex(all, 'C'));

		// the row's buttons still take taps beside the bar: dial, and write to that contact
		TextView wang = text(all, "王丽");
		tap(row(wang).findViewById(R.id.call_btn));
		Intent dial = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());
		tap(row(wang).findViewById(R.id.send_mes_btn));
		Intent write = AppDriver.nextStarted();
		assertEquals(WriteMessageActivity.class.getName(), write.getComponent().getClassName());
		ArrayList<ReceiverEntity> receivers = write.getParcelableArrayListExtra("receiverList");
		assertEquals(1, receivers.size());
		assertEquals(101, receivers.get(0).getObject_id());
		assertEquals(0, receivers.get(0).getSend_type());
		assertEquals("王丽", receivers.get(0).getTopic_name());
	}

	/** J13: the refresh stores the server's contacts in place of the old ones; the shown list stays whole meanwhile. */
	@Test
	public void refreshReplacesStoredContactsAndKeepsShownListWhileItRuns() throws Exception {
		AddressListActivity contacts = openContacts("13800000001");
		ListView all = contacts.findViewById(R.id.view2);
		ExpandableListView groups = contacts.findViewById(R.id.view1);
		assertEquals(5, all.getCount());
		for (int round = 0; round < 2; round++) {
			contacts.findViewById(R.id.refresh_btn).performClick();
			assertFalse(contacts.findViewById(R.id.refresh_btn).isEnabled());
			((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(contacts, "async")).get();
			// the answer is stored; another writer holds the database when the rebuild comes to read it
			synchronized (Constant._WRITELOCK) {
				shadowOf(Looper.getMainLooper()).idle();
				long end = System.currentTimeMillis() + 10000;
				while (!waitingForLock("RefreshAddressList")) {
					assertTrue("the rebuild never came to the lock", System.currentTimeMillis() < end);
					Thread.sleep(10);
				}
				all.requestLayout();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(5, all.getAdapter().getCount());
				assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
			}
			AppDriver.waitFor("the rebuilt lists", () -> contacts.findViewById(R.id.refresh_btn).isEnabled());
			// replaced, not added to
			assertEquals(5, all.getCount());
			assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
			assertEquals("三年级一班（4）", groups.getExpandableListAdapter().getGroup(0));
		}
	}

	/** J13: a broken answer rolls the whole save back; the stored contacts stay as they were. */
	@Test
	public void badSyncAnswerRollsBackAndKeepsStoredContacts() throws Exception {
		PlatformStub platform = AppDriver.platform();
		AddressListActivity contacts = openContacts("13800000001");
		// the server's answer with the first class renamed, then cut short in a later row
		JSONArray answer = new JSONArray(platform.post("getContact", "identityId", "101", "user_id", "1"));
		answer.getJSONArray(0).getJSONArray(0).put(1, "改名的班");
		answer.getJSONArray(0).put(new JSONArray().put("99"));
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bad.createContext("/1/getContact.action", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		bad.start();
		try {
			Constant.HTTP.HOST = "http://127.0.0.1:" + bad.getAddress().getPort() + "/1/";
			contacts.findViewById(R.id.refresh_btn).performClick();
			AppDriver.waitFor("the refresh to give up", () -> contacts.findViewById(R.id.refresh_btn).isEnabled());
		} finally {
			bad.stop(0);
			AppDriver.platform();
		}
		assertEquals(Constant.NET_DISCONNECT, ShadowToast.getTextOfLatestToast());
		AddressListActivity again = (AddressListActivity) AppDriver.launch(new Intent(contacts, AddressListActivity.class));
		AppDriver.waitFor("the stored contacts", () -> ((ListView) again.findViewById(R.id.view2)).getAdapter() != null);
		ExpandableListView groups = again.findViewById(R.id.view1);
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
		assertEquals("三年级一班（4）", groups.getExpandableListAdapter().getGroup(0));
		assertEquals(5, ((ListView) again.findViewById(R.id.view2)).getCount());
	}

	/** J14: a parent hides or shows her phone; parents miss a hidden phone, and see it once shown, after a refresh. */
	@Test
	public void parentSetsPhonePrivacyAndSeesOtherParentsChoiceAfterRefresh() {
		PlatformStub platform = AppDriver.platform();
		AddressListActivity contacts = openContacts("13900000002");
		View screen = contacts.getWindow().getDecorView();
		tap(text(screen, "三年级一班（4）"));
		assertPhone(screen, "刘洋爸爸", false);
		assertPhone(screen, "王丽", true);
		tap(text(screen, contacts.getString(R.string.all_name)));
		assertPhone(screen, "刘洋爸爸", false);
		assertPhone(screen, "周杰妈妈", true);

		assertTrue(contacts.findViewById(R.id.tel_lock_btn).isShown());
		setPhonePrivacy(contacts, R.id.unshow_phone_btn);
		assertEquals(Constant.UNSHOW_CELLPHONE, platform.phoneFlag(201));
		setPhonePrivacy(contacts, R.id.show_phone_btn);
		assertEquals(Constant.SHOW_CELLPHONE, platform.phoneFlag(201));

		// 刘洋爸爸 shows his phone on his own phone; a refresh here brings it
		platform.post("updateShowPhone", "identityId", "203", "type", "1", "user_id", "5");
		contacts.findViewById(R.id.refresh_btn).performClick();
		AppDriver.waitFor("the refresh", () -> contacts.findViewById(R.id.refresh_btn).isEnabled());
		assertPhone(screen, "刘洋爸爸", true);
		assertEquals("15000000005", ((TextView) row(text(screen, "刘洋爸爸")).findViewById(R.id.identity_phone)).getText().toString());
		tap(text(screen, contacts.getString(R.string.group_name)));
		tap(text(screen, "三年级一班（4）"));
		assertPhone(screen, "刘洋爸爸", true);
	}

	private static void setPhonePrivacy(AddressListActivity contacts, int button) {
		ShadowToast.reset();
		contacts.findViewById(R.id.tel_lock_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
		AppDriver.waitFor("the privacy answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("手机号隐私设置成功！", ShadowToast.getTextOfLatestToast());
	}

	private static void assertPhone(View screen, String name, boolean shown) {
		View row = row(text(screen, name));
		assertEquals(name, shown, row.findViewById(R.id.identity_phone).isShown());
		assertEquals(name, shown, row.findViewById(R.id.call_btn).isShown());
	}

	/** True when a thread running the given class waits for a lock. */
	private static boolean waitingForLock(String className) {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey().getState() == Thread.State.BLOCKED) {
				for (StackTraceElement frame : t.getValue()) {
					if (frame.getClassName().contains(className)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Touches the index bar at a section letter and returns the first row then shown. */
	private static int touchIndex(ListView list, char letter) {
		int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter);
		float top = list.getPaddingTop();
		float height = list.getHeight() - list.getPaddingBottom() - top;
		tap(list, list.getWidth() - 6, top + height * (section + 0.5f) / 27);
		AppDriver.idleFor(100);
		return list.getFirstVisiblePosition();
	}

	/** The contact row a name shows in. */
	static View row(TextView name) {
		View v = name;
		while (v.findViewById(R.id.call_btn) == null) {
			v = (View) v.getParent();
		}
		return v;
	}
}
