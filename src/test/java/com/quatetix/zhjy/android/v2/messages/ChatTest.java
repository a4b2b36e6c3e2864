/*
 * Exercises the chat screen MessageListActivity against the platform stub, covering emoticons,
 * read marks, links, paged history, failed and resent sends, deleting messages, and opening a chat
 * from a notification. Each test logs in with the LoggedInPhone helpers, which keep the
 * conversation list in the shared list field. It then drives the chat with send and settle and
 * compares what the bubbles show with what the stub stores, read through platform.messages and
 * serverView. Tests that need existing messages post them straight to the stub before logging in.
 */
package com.quatetix.zhjy.android.v2.messages;

import static com.quatetix.zhjy.android.v2.messages.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.MessageListActivity;
import com.quatetix.zhjy.android.v2.activity.message.NotiftyActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.entity.SessionView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformStub;

/** J18: the chat between a teacher and a parent. */
public class ChatTest extends LoggedInPhone {
	/**
	 * This is the same stub the app talks to, so messages posted here appear to the app as server
	 * data.
	 */
	private final PlatformStub platform = AppDriver.platform();

	/**
	 * Returns true only when the code occurs in the text and exactly one ImageSpan covers its
	 * first occurrence. For "U0001F60A收到" the code sits at 0, so the span range checked is 0 to 9.
	 * Plain unstyled text always gives false.
	 */
	private static boolean hasFace(TextView view, String code) {
		CharSequence text = view.getText();
		int at = text.toString().indexOf(code);
		return at >= 0 && text instanceof Spanned && ((Spanned) text).getSpans(at, at + code.length(), ImageSpan.class).length == 1;
	}

	@Test
	public void teacherAndParentChatWithEmoticons() throws Exception {
		list = logIn(TEACHER);
		MessageListActivity chat = openChat(list.get(), "张小明妈妈");
		assertTrue(texts(chat).contains("好的王老师，我会准时到。"));
		// a face from the face panel goes into the text as its code, drawn as its picture
		input(chat).findViewById(R.id.message_face_btn).performClick();
		// This is the first page of the face panel; position 1 is the face the later checks expect
		// as U0001F60A, placed ahead of the typed text.
		GridView faces = (GridView) ((ViewGroup) input(chat).findViewById(R.id.scrollLayout)).getChildAt(0);
		faces.performItemClick(null, 1, 1);
		send(chat, "收到");
		// The send counts as finished only when the text shows and the last bubble's progress bar
		// has left the VISIBLE state.
		settle("sent", () -> texts(chat).contains("U0001F60A收到")
				&& bubbles(chat).getChildAt(bubbles(chat).getChildCount() - 1).findViewById(R.id.single_message_projress_bar).getVisibility() != View.VISIBLE);
		// The stub's id for this conversation keys its stored messages; the teacher's newest
		// message must be the last one stored.
		long view = serverView(101, 1, "张小明妈妈").getLong("id");
		assertEquals("U0001F60A收到", platform.messages(view).get(platform.messages(view).size() - 1));
		logOut(list.get());

		list = logIn(PARENT);
		assertTrue(unread(list.get(), "王丽"));
		// The parent's side of the same conversation is new both on the phone and on the server
		// before it is opened.
		assertTrue(serverView(201, 2, "王丽").getInt("isNew") == 1);
		MessageListActivity seen = openChat(list.get(), "王丽");
		View last = bubbles(seen).getChildAt(bubbles(seen).getChildCount() - 1);
		assertTrue(hasFace((TextView) last.findViewById(R.id.single_message_content), "U0001F60A"));
		// serverView throws a checked exception, which the condition lambda cannot declare, so it
		// is rethrown as an AssertionError.
		settle("marked read", () -> {
			try {
				return serverView(201, 2, "王丽").getInt("isNew") == 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		send(seen, "谢谢王老师");
		// The reply lands in the same server conversation the teacher wrote to, so the id taken
		// before logout still applies.
		settle("reply", () -> platform.messages(view).contains("谢谢王老师"));
		// a link written without its scheme opens as a web address
		send(seen, "资料见www.example.com/a");
		settle("link", () -> texts(seen).contains("资料见www.example.com/a"));
		// Bubble positions line up with the order of texts(seen), so the text's index picks its
		// bubble.
		TextView link = (TextView) bubbles(seen).getChildAt(texts(seen).indexOf("资料见www.example.com/a")).findViewById(R.id.single_message_content);
		// Starts already recorded are drained so that the next one read is the start caused by the
		// link.
		while (AppDriver.nextStarted() != null) {
		}
		((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
		assertEquals("http://www.example.com/a", AppDriver.nextStarted().getDataString());
		seen.findViewById(R.id.back).performClick();
		seen.finish();
		comeBack(list);
		// Coming back to the list must clear the unread mark that the parent saw at login.
		settle("mark gone", () -> !unread(list.get(), "王丽"));
	}

	@Test
	public void historyComesTenAtATime() throws Exception {
		// Eleven messages are posted, one more than a page, so exactly one stays behind the
		// read-more button.
		for (int i = 1; i <= 11; i++) {
			platform.post("new_message", "identityId", "103", "user_id", "4", "users", "204,", "contents", "第" + i + "条通知");
		}
		long view = serverView(204, 6, "赵敏").getLong("id");
		List<String> all = platform.messages(view);
		list = logIn("15000000006");
		MessageListActivity chat = openChat(list.get(), "赵敏");
		// The first page shows the newest ten in server order, that is messages 2 to 11.
		assertEquals(all.subList(all.size() - 10, all.size()), texts(chat));
		assertTrue(chat.findViewById(R.id.read_more_btn).getVisibility() == View.VISIBLE);
		chat.findViewById(R.id.read_more_btn).performClick();
		settle("older", () -> texts(chat).size() == all.size());
		assertEquals(all, texts(chat));
		assertEquals(View.GONE, chat.findViewById(R.id.head_progressBar).getVisibility());
	}

	@Test
	public void failedSendCanBeResent() throws Exception {
		list = logIn("13800000004");
		MessageListActivity chat = openChat(list.get(), "3号家长陈静");
		// Nothing listens on port 1 of the local host, so the send fails; the stub host is put
		// back before the resend.
		Constant.HTTP.HOST = "http://127.0.0.1:1/1/";
		send(chat, "明天带书");
		View bubble = bubbles(chat).getChildAt(bubbles(chat).getChildCount() - 1);
		settle("failure", () -> bubble.findViewById(R.id.single_message_resend).getVisibility() == View.VISIBLE);
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		long view = serverView(103, 4, "3号家长陈静").getLong("id");
		assertFalse(platform.messages(view).contains("明天带书"));
		Constant.HTTP.HOST = platform.host();
		bubble.findViewById(R.id.single_message_resend).performClick();
		// The resend must reach the server, stay as the last bubble and hide its resend button.
		settle("resent", () -> platform.messages(view).contains("明天带书") && texts(chat).indexOf("明天带书") == texts(chat).size() - 1
				&& bubbles(chat).getChildAt(bubbles(chat).getChildCount() - 1).findViewById(R.id.single_message_resend).getVisibility() != View.VISIBLE);
		// Resending replaces the failed bubble instead of adding another one.
		assertEquals(1, texts(chat).stream().filter("明天带书"::equals).count());
	}

	@Test
	public void messageDeletedWhileGoingOutShowsOnceSent() throws Exception {
		list = logIn("13800000004");
		MessageListActivity chat = openChat(list.get(), "3号家长陈静");
		long view = serverView(103, 4, "3号家长陈静").getLong("id");
		send(chat, "路上删掉");
		// The bubble is deleted while its send is still running.
		bubbles(chat).getChildAt(bubbles(chat).getChildCount() - 1).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_list_dialog_delete).performClick();
		assertFalse(texts(chat).contains("路上删掉"));
		// the server took it all the same: its answer brings it back
		settle("sent", () -> platform.messages(view).contains("路上删掉") && texts(chat).contains("路上删掉"));
		// The server's answer restores the message only once.
		assertEquals(1, texts(chat).stream().filter("路上删掉"::equals).count());
	}

	@Test
	public void chatWithoutItsConversationJustCloses() {
		// With an empty intent the chat closes during setup; the rest of the lifecycle is run so
		// the activity is torn down.
		ActivityController<MessageListActivity> chat = Robolectric.buildActivity(MessageListActivity.class, new Intent()).setup();
		assertTrue(chat.get().isFinishing());
		chat.pause().stop().destroy();
	}

	@Test
	public void deleteMessagesDownToTheLast() throws Exception {
		platform.post("new_message", "identityId", "103", "user_id", "4", "users", "203,", "contents", "第一条");
		// The second message carries a picture, so its bubble shows single_message_pic.
		platform.post("new_message", "identityId", "103", "user_id", "4", "users", "203,", "contents", "看图", "forward_image", "upload/message/m9e41c");
		platform.post("new_message", "identityId", "103", "user_id", "4", "users", "203,", "contents", "第三条");
		list = logIn("15000000005");
		MessageListActivity chat = openChat(list.get(), "赵敏");
		assertEquals(List.of("第一条", "看图", "第三条"), texts(chat));
		long view = serverView(203, 5, "赵敏").getLong("id");
		// long press on the picture of a message deletes that message's row
		bubbles(chat).getChildAt(1).findViewById(R.id.single_message_pic).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_list_dialog_delete).performClick();
		settle("picture deleted", () -> texts(chat).size() == 2);
		assertEquals(List.of("第一条", "第三条"), texts(chat));
		// Deleting on the phone removes the message on the server too.
		assertEquals(List.of("第一条", "第三条"), platform.messages(view));
		bubbles(chat).getChildAt(1).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_list_dialog_delete).performClick();
		settle("deleted", () -> texts(chat).size() == 1);
		assertEquals(List.of("第一条"), texts(chat));
		// the last one goes with its conversation
		bubbles(chat).getChildAt(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_list_dialog_delete).performClick();
		// Deleting the last message finishes the chat, and the server list of identity 203 no
		// longer holds the conversation.
		settle("conversation gone", chat::isFinishing);
		assertFalse(serverList(203, 5).toString().contains("赵敏"));
	}

	@Test
	public void conversationOfTheOtherChildFromANotification() throws Exception {
		list = logIn(PARENT);
		// The conversation belongs to identity 202, not the one the list shows after login.
		JSONObject other = serverView(202, 2, "赵敏");
		SessionView tapped = new SessionView();
		tapped.setId(other.getLong("id"));
		tapped.setIdentityId(202);
		tapped.setTopicName("赵敏");
		tapped.setPicId(103);
		Intent notification = new Intent(list.get(), NotiftyActivity.class).putExtra("notify_data", tapped);
		AppDriver.launch(notification);
		ActivityController<MessageListActivity> chat = follow(MessageListActivity.class);
		chat(chat).findViewById(R.id.back).performClick();
		chat.pause().stop().destroy();
		comeBack(list);
		// the list now shows the second child's conversations, the one just read among them
		assertEquals("张小红妈妈", text(list.get().getWindow().getDecorView(), R.id.identity_name));
		settle("its conversation", () -> names(list.get()).contains("赵敏"));
		assertFalse(unread(list.get(), "赵敏"));
	}
}
