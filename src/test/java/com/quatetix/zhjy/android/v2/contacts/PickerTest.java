package com.quatetix.zhjy.android.v2.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.AddReceiverActivity;
import com.quatetix.zhjy.android.v2.activity.message.contact.MainCheckContactActivity;
import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J19's receiver picker: MainCheckContactActivity with its tabs GroupContactActivity and ClassContactActivity. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest extends PhoneScreens {

	/** A teacher picks a whole class, or single persons; a group whose members are all picked goes as the group. */
	@Test
	public void teacherPicksWholeGroupsAndPersons() throws Exception {
		MainCheckContactActivity picker = openPicker("13800000001");
		View screen = picker.getWindow().getDecorView();
		picker.findViewById(R.id.head_btn_rigth).performClick();
		assertEquals("请选择至少一个收信人", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		tap(row(screen, "三年级一班").findViewById(R.id.group_contact_item_parent_is_check));
		tap(text(screen, "教师工作群"));
		tap(row(screen, "李强"));
		assertTrue(checkBox(screen, "李强").isChecked());
		assertFalse(checkBox(screen, "赵敏").isChecked());
		assertEquals("[2:11, 0:102]", confirm(picker));

		tap(row(screen, "赵敏"));
		assertEquals("[2:11, 1:21]", confirm(picker));
	}

	/** A parent writes to one person only: each pick drops the one before, in both tabs; a tap on a row's box picks it. */
	@Test
	public void parentPicksOnlyOnePerson() throws Exception {
		MainCheckContactActivity picker = openPicker("13900000002");
		View screen = picker.getWindow().getDecorView();
		assertFalse(row(screen, "三年级一班").findViewById(R.id.group_contact_item_parent_is_check).isShown());
		tap(text(screen, "三年级一班"));
		tap(row(screen, "王丽"));
		tap(row(screen, "刘洋爸爸"));
		assertFalse(checkBox(screen, "王丽").isChecked());
		assertTrue(checkBox(screen, "刘洋爸爸").isChecked());
		assertEquals("[0:203]", confirm(picker));

		tap(text(screen, picker.getString(R.string.all_name)));
		assertTrue(checkBox(screen, "刘洋爸爸").isChecked());
		tap(checkBox(screen, "王丽"));
		assertTrue(checkBox(screen, "王丽").isChecked());
		assertFalse(checkBox(screen, "刘洋爸爸").isChecked());
		assertEquals("[0:101]", confirm(picker));
	}

	/** Logs in and opens the picker from the receiver screen once the contact sync is stored. */
	private static MainCheckContactActivity openPicker(String passport) throws Exception {
		AppDriver.guideSeen();
		AppDriver.login(passport, "123456");
		backgroundDone();
		AddReceiverActivity receivers = (AddReceiverActivity) AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), AddReceiverActivity.class));
		receivers.findViewById(R.id.write_message_add_receiver_from_contact).performClick();
		MainCheckContactActivity picker = AppDriver.follow(MainCheckContactActivity.class);
		AppDriver.waitFor("the contacts", () -> picker.tabHost.isShown());
		AppDriver.idleFor(100);
		return picker;
	}

	/** Taps the confirm button; the picked receivers as "sendType:id". */
	private static String confirm(MainCheckContactActivity picker) {
		picker.findViewById(R.id.head_btn_rigth).performClick();
		assertTrue(picker.isFinishing());
		ArrayList<ReceiverEntity> picked = shadowOf((Activity) picker).getResultIntent().getParcelableArrayListExtra("receiverList");
		List<String> out = new ArrayList<String>();
		for (ReceiverEntity r : picked) {
			out.add(r.getSend_type() + ":" + r.getObject_id());
		}
		shadowOf((Activity) picker).resetIsFinishing();
		return out.toString();
	}

	/** The picker row a group's or person's name shows in. */
	private static View row(View screen, String name) {
		return (View) text(screen, name).getParent();
	}

	private static CheckBox checkBox(View screen, String name) {
		return row(screen, name).findViewById(R.id.contact_check_item_is_check);
	}
}
