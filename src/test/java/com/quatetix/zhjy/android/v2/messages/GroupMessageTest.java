/*
 * Checks how the group-message screen shows a class message that the server already holds. The
 * message, with text and a picture path, is posted straight to the platform stub before login. The
 * phone then logs in, taps the class conversation and follows the GroupMessageActivity this
 * starts. The test then works through that screen's controls and checks what each hands on: the
 * intents for the picture viewer, the member list, the remind editor and the write screen, plus
 * the clipboard text. Because the test stores its login in the inherited list field, the shared
 * after-test hook logs it out.
 */
package com.quatetix.zhjy.android.v2.messages;

import static com.quatetix.zhjy.android.v2.messages.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.RemindEditActivity;
import com.quatetix.zhjy.android.v2.activity.message.GroupMessageActivity;
import com.quatetix.zhjy.android.v2.activity.message.LookPicActivity;
import com.quatetix.zhjy.android.v2.activity.message.WriteMessageActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J20: a message sent to a class, seen by its sender. */
public class GroupMessageTest extends LoggedInPhone {

	@Test
	public void classMessageWithPictureFromTheServer() {
		// The message is posted before login, so the conversation row and its history already
		// exist when the list first loads. "classes" takes a comma-terminated list of class ids.
		AppDriver.platform().post("new_message", "identityId", "103", "user_id", "4", "classes", "12,", "contents", "运动会照片",
				"forward_image", "upload/message/m9e41c");
		list = logIn("13800000004");
		row(list.get(), "五年级二班").performClick();
		GroupMessageActivity group = follow(GroupMessageActivity.class).get();
		View screen = group.getWindow().getDecorView();
		// The content reaches the view asynchronously from the server. settle keeps the clock
		// running until the text shows; reading it at once could find the view still empty.
		settle("message from the server", () -> text(screen, R.id.group_message_content).equals("运动会照片"));
		assertEquals(View.VISIBLE, group.findViewById(R.id.group_message_pic).getVisibility());
		group.findViewById(R.id.group_message_pic).performClick();
		// nextStarted only returns the intent the tap started and does not launch it. The picture
		// viewer is never built here; only its target class and image path are checked.
		Intent big = AppDriver.nextStarted();
		assertEquals(LookPicActivity.class.getName(), big.getComponent().getClassName());
		assertEquals("upload/message/m9e41c", big.getStringExtra("image_path"));
		group.findViewById(R.id.group_message_receiver_name).performClick();
		List<String> names = AppDriver.nextStarted().getStringArrayListExtra("nameList");
		// Both lists are sorted before comparing because the test does not fix the order the app
		// lists names in. Equal sorted lists mean the same members, with none missing or extra.
		names.sort(null);
		List<String> members = new ArrayList<String>(List.of("李强", "张小红妈妈", "3号家长陈静"));
		members.sort(null);
		assertEquals(members, names);
		// copy, remind and forward from its menu
		group.findViewById(R.id.group_message_content).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_list_dialog_copy).performClick();
		ClipboardManager clip = (ClipboardManager) group.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("运动会照片", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// A new long click opens the menu again for each action, and getLatestDialog then returns
		// that freshly opened menu.
		group.findViewById(R.id.group_message_content).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_list_dialog_tixing).performClick();
		Intent remind = AppDriver.nextStarted();
		assertEquals(RemindEditActivity.class.getName(), remind.getComponent().getClassName());
		assertEquals("运动会照片", remind.getStringExtra("content"));
		// The forward menu is opened from the picture, not the text, yet the write screen must
		// still receive both the image path and the message text.
		group.findViewById(R.id.group_message_pic).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_list_dialog_zhuanfa).performClick();
		Intent forward = AppDriver.nextStarted();
		assertEquals(WriteMessageActivity.class.getName(), forward.getComponent().getClassName());
		assertEquals("upload/message/m9e41c", forward.getStringExtra("image_path"));
		assertTrue(forward.getStringExtra("content").equals("运动会照片"));
	}
}
