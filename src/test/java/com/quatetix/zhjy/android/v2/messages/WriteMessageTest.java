/*
 * Tests the write-message screen, opened either from the list's write button or launched directly
 * with receivers already in its intent. The addReceiver helper taps the add button and returns the
 * intent it started, without building the picker. Tests answer that intent with receiveResult and
 * a picked(...) bundle, just as the picker's result would arrive. receivers reads the chosen names
 * back from the receiver list's adapter. The tests cover a failed send and its retry, a class
 * message reaching every member, how picked receivers merge, and forwarded pictures kept, dropped,
 * missing or replaced. Each result is checked on the platform stub through serverView and
 * serverNewest.
 */
package com.quatetix.zhjy.android.v2.messages;

import static com.quatetix.zhjy.android.v2.messages.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.AddReceiverActivity;
import com.quatetix.zhjy.android.v2.activity.message.GroupMessageActivity;
import com.quatetix.zhjy.android.v2.activity.message.GroupMessagePersonActivity;
import com.quatetix.zhjy.android.v2.activity.message.LookPicActivity;
import com.quatetix.zhjy.android.v2.activity.message.MessageListActivity;
import com.quatetix.zhjy.android.v2.activity.message.WriteMessageActivity;
import com.quatetix.zhjy.android.v2.activity.message.entity.ReceiverEntity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformStub;

/** J19: writing a message to persons, groups or classes. */
public class WriteMessageTest extends LoggedInPhone {
	/**
	 * The stub supplies both the host that sends are restored to and the server-side lookups used
	 * in the checks.
	 */
	private final PlatformStub platform = AppDriver.platform();

	/** The write screen, from the list's write button. */
	private WriteMessageActivity write() {
		list.get().findViewById(R.id.head_btn_rigth).performClick();
		return follow(WriteMessageActivity.class).get();
	}

	/** The intent the add-receiver button starts (the picker answers to it). */
	private static Intent addReceiver(WriteMessageActivity write) {
		write.findViewById(R.id.write_message_add_receiver_person).performClick();
		// The picker activity is never built: the returned intent is the request that the caller
		// answers with receiveResult.
		return AppDriver.nextStarted();
	}

	private static List<String> receivers(WriteMessageActivity write) {
		ListView view = (ListView) write.findViewById(R.id.receiver_person_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Names are read from the adapter's ReceiverEntity items rather than from drawn rows,
			// so all entries count, including those scrolled out of view.
			names.add(((ReceiverEntity) view.getAdapter().getItem(i)).getTopic_name());
		}
		return names;
	}

	@Test
	public void writeToARecentContactAfterAFailedTry() throws Exception {
		list = logIn(TEACHER);
		WriteMessageActivity write = write();
		write.findViewById(R.id.write_message_add_receiver_person).performClick();
		ActivityController<AddReceiverActivity> add = follow(AddReceiverActivity.class);
		ListView recent = (ListView) add.get().findViewById(R.id.write_message_often_receiver_list);
		// The recent receivers load asynchronously, so the rows are only searched once the adapter
		// has at least one.
		settle("recent receivers", () -> recent.getAdapter() != null && recent.getAdapter().getCount() > 0);
		for (int i = 0; i < recent.getAdapter().getCount(); i++) {
			View item = recent.getAdapter().getView(i, null, recent);
			if (text(item, R.id.add_write_receiver_item_name).equals("张小明妈妈")) {
				item.performClick();
			}
		}
		// Clicking a recent receiver finishes the picker at once; its result goes back to the
		// write screen only through returnResult.
		assertTrue(add.get().isFinishing());
		returnResult(add.get(), write, add.getIntent());
		assertEquals(List.of("张小明妈妈"), receivers(write));
		// no answer: the sending dialog closes and says why
		Constant.HTTP.HOST = "http://127.0.0.1:1/1/";
		send(write, "明天交作业");
		Dialog sending = ShadowDialog.getLatestDialog();
		settle("failure", () -> !sending.isShowing());
		assertEquals(Constant.NET_DISCONNECT, ShadowToast.getTextOfLatestToast());
		// After the failure toast the send button is enabled again, so the user can retry.
		assertTrue(write.findViewById(R.id.message_send_btn).isEnabled());
		Constant.HTTP.HOST = platform.host();
		// The retry only clicks send; the text stays in the input from the failed attempt, and
		// this time the send goes to the restored host.
		write.findViewById(R.id.message_send_btn).performClick();
		MessageListActivity chat = chat(follow(MessageListActivity.class));
		// A successful send finishes the write screen and opens the chat, whose last bubble is the
		// sent text.
		assertTrue(write.isFinishing());
		assertEquals("明天交作业", texts(chat).get(texts(chat).size() - 1));
		// The check reads the receiver's side on the server: the conversation of identity 201,
		// user 2 with the sender must hold the text as its newest message.
		assertEquals("明天交作业", serverNewest(serverView(201, 2, "王丽").getLong("id")).getString("contents"));
	}

	@Test
	public void classMessageReachesEachMember() throws Exception {
		list = logIn(TEACHER);
		WriteMessageActivity write = write();
		// The picker's answer here is a single class receiver.
		shadowOf(write).receiveResult(addReceiver(write), Activity.RESULT_OK, picked(new ReceiverEntity(null, 2, "三年级一班", 11)));
		send(write, "明天秋游，请带水");
		// A message to a class opens the group screen rather than a chat.
		GroupMessageActivity group = follow(GroupMessageActivity.class).get();
		assertEquals("明天秋游，请带水", text(group.getWindow().getDecorView(), R.id.group_message_content));
		group.findViewById(R.id.group_message_receiver_name).performClick();
		Intent persons = AppDriver.nextStarted();
		assertEquals(GroupMessagePersonActivity.class.getName(), persons.getComponent().getClassName());
		List<String> names = persons.getStringArrayListExtra("nameList");
		names.sort(null);
		List<String> members = new ArrayList<String>(List.of("李强", "张小明妈妈", "刘洋爸爸", "周杰妈妈"));
		members.sort(null);
		assertEquals(members, names);
		// Each pair is the identity id and user id of one member of the class. For each of the
		// four, the newest message in their conversation with the sender must be the text.
		long[][] memberLogins = { { 102, 3 }, { 201, 2 }, { 203, 5 }, { 205, 7 } };
		for (long[] member : memberLogins) {
			assertEquals("明天秋游，请带水", serverNewest(serverView(member[0], member[1], "王丽").getLong("id")).getString("contents"));
		}
	}

	@Test
	public void receiversMergeWithoutRepeats() {
		list = logIn(TEACHER);
		// a teacher adds to those already chosen, once each
		Intent start = new Intent(list.get(), WriteMessageActivity.class).putExtras(picked(new ReceiverEntity("0", 0, "张小明妈妈", 201)));
		WriteMessageActivity write = (WriteMessageActivity) AppDriver.launch(start);
		shadowOf(write).receiveResult(addReceiver(write), Activity.RESULT_OK,
				picked(new ReceiverEntity("0", 0, "张小明妈妈", 201), new ReceiverEntity(null, 2, "三年级一班", 11)));
		// The repeated receiver stays once, and the new class is appended after it.
		assertEquals(List.of("张小明妈妈", "三年级一班"), receivers(write));
		// equal receivers count once in a hash set too
		assertEquals(1, new HashSet<ReceiverEntity>(List.of(new ReceiverEntity("0", 0, "张小明妈妈", 201),
				new ReceiverEntity(null, 0, "张小明妈妈", 201))).size());
		ListView view = (ListView) write.findViewById(R.id.receiver_person_list);
		// The delete icon is taken from a freshly built view for the first row; clicking it
		// removes that receiver from the list.
		view.getAdapter().getView(0, null, view).findViewById(R.id.delete_write_receiver_item_pic).performClick();
		assertEquals(List.of("三年级一班"), receivers(write));
		logOut(list.get());
		// a parent's new choice replaces the old one
		list = logIn(PARENT);
		// For the parent login, the picker's answer replaces the starting receiver instead of
		// being added to it.
		start = new Intent(list.get(), WriteMessageActivity.class).putExtras(picked(new ReceiverEntity("0", 0, "王丽", 101)));
		write = (WriteMessageActivity) AppDriver.launch(start);
		shadowOf(write).receiveResult(addReceiver(write), Activity.RESULT_OK, picked(new ReceiverEntity("0", 0, "李强", 102)));
		assertEquals(List.of("李强"), receivers(write));
	}

	@Test
	public void forwardedPictureIsReusedOrDropped() throws Exception {
		// Identity 101 sends the message with a server picture to identity 203 before login, so
		// that conversation already holds it when the chat opens.
		platform.post("new_message", "identityId", "101", "user_id", "1", "users", "203,", "contents", "黑板报", "forward_image", "upload/message/m9e41c");
		long view = serverView(203, 5, "王丽").getLong("id");
		list = logIn("15000000005");
		// The same forward runs twice: once keeping the picture, once after removing it in the
		// preview.
		for (boolean keep : new boolean[] { true, false }) {
			MessageListActivity chat = openChat(list.get(), "王丽");
			// lastIndexOf picks the newest bubble with this text, because the second pass also
			// finds the first pass's forward in the history.
			View bubble = bubbles(chat).getChildAt(texts(chat).lastIndexOf("黑板报"));
			// The long click waits until the picture's progress bar is gone, so the picture has
			// loaded first.
			settle("picture", () -> bubble.findViewById(R.id.single_message_pic_projress_bar).getVisibility() == View.GONE);
			bubble.findViewById(R.id.single_message_pic).performLongClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.message_list_dialog_zhuanfa).performClick();
			WriteMessageActivity write = follow(WriteMessageActivity.class).get();
			assertEquals("黑板报", input(write).getText().toString());
			assertEquals(View.VISIBLE, write.findViewById(R.id.message_img_control).getVisibility());
			if (!keep) {
				write.findViewById(R.id.message_send_img).performClick();
				ActivityController<LookPicActivity> look = follow(LookPicActivity.class);
				look.get().findViewById(R.id.look_pic_delete).performClick();
				returnResult(look.get(), write, look.getIntent());
				assertEquals(View.GONE, write.findViewById(R.id.message_img_control).getVisibility());
			}
			shadowOf(write).receiveResult(addReceiver(write), Activity.RESULT_OK, picked(new ReceiverEntity("0", 0, "王丽", 101)));
			write.findViewById(R.id.message_send_btn).performClick();
			chat(follow(MessageListActivity.class));
			// On the sender's side, identity 101, the newest message keeps the original picture
			// path when kept, and "0" when the picture was removed.
			assertEquals(keep ? "upload/message/m9e41c" : "0",
					serverNewest(serverView(101, 1, "刘洋爸爸").getLong("id")).getString("imageUrl"));
			assertEquals(AppDriver.platform().messages(view).get(AppDriver.platform().messages(view).size() - 1), "黑板报");
		}
	}

	/** A picture forwarded from a message kept on the phone: with its file gone the send says so; a gallery pick replaces it. */
	@Test
	public void forwardedPhonePictureMissingOrReplaced() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/notice.png");
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "png", photo);
		list = logIn(TEACHER);
		// The intent imitates forwarding a message kept on the phone. "pic" names the real photo,
		// while "image_path" names a file that was never written.
		Intent start = new Intent(list.get(), WriteMessageActivity.class).putExtras(picked(new ReceiverEntity("0", 0, "张小明妈妈", 201)))
				.putExtra("content", "通知单").putExtra("pic", photo.getPath()).putExtra("local", false)
				.putExtra("image_path", new File(photo.getParentFile(), "gone.jpg").getPath());
		WriteMessageActivity write = (WriteMessageActivity) AppDriver.launch(start);
		write.findViewById(R.id.message_send_btn).performClick();
		// Because the image_path file is missing, the send fails with this toast and leaves the
		// send button enabled.
		assertEquals("发送失败,请重新发送", ShadowToast.getTextOfLatestToast());
		assertTrue(write.findViewById(R.id.message_send_btn).isEnabled());
		input(write).findViewById(R.id.message_attactment_btn).performClick();
		input(write).findViewById(R.id.message_pic_btn).performClick();
		// A gallery pick replaces the missing picture. Once it is confirmed in the preview, the
		// send succeeds and the server stores an upload path.
		shadowOf(write).receiveResult(AppDriver.nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ActivityController<LookPicActivity> look = follow(LookPicActivity.class);
		look.get().findViewById(R.id.look_pic_finish).performClick();
		returnResult(look.get(), write, look.getIntent());
		write.findViewById(R.id.message_send_btn).performClick();
		chat(follow(MessageListActivity.class));
		assertTrue(serverNewest(serverView(201, 2, "王丽").getLong("id")).getString("imageUrl").startsWith("upload/message/"));
	}
}
