/*
 * Tests the picture viewer and pictures attached in a chat. One test opens a server picture from a
 * chat bubble and waits until the viewer has it. Another opens the viewer in edit mode on a path
 * with no file; with PhoneBitmapFactory, that path decodes to null. The attach helper drives the
 * gallery request, the preview, one rotation and the confirm, then hands the result back to the
 * chat. The last test uses it twice: it removes the picture in the preview and sends text only,
 * then sends text with a picture, checking what the server stored each time.
 */
package com.quatetix.zhjy.android.v2.messages;

import static com.quatetix.zhjy.android.v2.messages.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.LookPicActivity;
import com.quatetix.zhjy.android.v2.activity.message.MessageListActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J21 the picture screen, and pictures sent from the chat (J18). */
public class PictureTest extends LoggedInPhone {

	@Test
	public void serverPictureIsDownloadedAndShown() {
		list = logIn(PARENT);
		MessageListActivity chat = openChat(list.get(), "校务处");
		bubbles(chat).getChildAt(0).findViewById(R.id.single_message_pic).performClick();
		ActivityController<LookPicActivity> look = follow(LookPicActivity.class);
		// The viewer gets the server-relative picture path from the message, not a local file.
		assertEquals("upload/message/m9e41c", look.getIntent().getStringExtra("image_path"));
		ImageView big = (ImageView) look.get().findViewById(R.id.look_pic_content);
		settle("downloaded", () -> big.getDrawable() != null && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void missingPictureCanBeTouchedAndLeft() {
		// Only the path is built and no file is written there, so decoding it gives null. The
		// viewer must still take a drag and a finish without a picture.
		String gone = new File(Environment.getExternalStorageDirectory(), "DCIM/gone.png").getPath();
		Intent edit = new Intent(app(), LookPicActivity.class).putExtra("image_path", gone).putExtra("is_edit", true);
		LookPicActivity look = Robolectric.buildActivity(LookPicActivity.class, edit).setup().get();
		drag(look.findViewById(R.id.look_pic_content), 100, 300);
		look.findViewById(R.id.look_pic_finish).performClick();
		assertTrue(look.isFinishing());
		// Finishing without a picture leaves the result as RESULT_CANCELED, so the caller receives
		// no picture.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(look).getResultCode());
	}

	/** Picks a gallery picture (the test answers as the gallery does) and confirms it, turned once, in the preview. */
	private static void attach(MessageListActivity chat, File photo) {
		input(chat).findViewById(R.id.message_attactment_btn).performClick();
		input(chat).findViewById(R.id.message_pic_btn).performClick();
		Intent gallery = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The test answers the gallery request the way the picker would: RESULT_OK with a file URI
		// of the photo written beforehand.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ActivityController<LookPicActivity> look = follow(LookPicActivity.class);
		// The photo is 160 wide and 90 high. One rotation must swap these, so the saved file must
		// be taller than wide (90 by 160). inJustDecodeBounds makes decodeFile fill in only the
		// sizes, without loading pixels.
		look.get().findViewById(R.id.look_pic_rotate).performClick();
		look.get().findViewById(R.id.look_pic_finish).performClick();
		String saved = shadowOf(look.get()).getResultIntent().getStringExtra("image_path");
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved, size);
		assertTrue(size.outHeight > size.outWidth);
		// returnResult delivers the preview's result code and intent to the chat. Only after that
		// does the chat show its picture control.
		returnResult(look.get(), chat, look.getIntent());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.message_img_control).getVisibility());
	}

	@Test
	public void galleryPictureIsSentOrTakenAwayInThePreview() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/class.png");
		photo.getParentFile().mkdirs();
		// A blank 160x90 PNG is written to external storage, so the gallery answer points at a
		// real file that decodes.
		ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "png", photo);
		list = logIn("15000000006");
		MessageListActivity chat = openChat(list.get(), "赵敏");
		// The conversation id is looked up from the server's list for identity 204 and user 6. It
		// is used to read that conversation's messages on the server.
		long view = serverView(204, 6, "赵敏").getLong("id");
		attach(chat, photo);
		// taken away in the preview: only the text goes
		chat.findViewById(R.id.message_send_img).performClick();
		ActivityController<LookPicActivity> look = follow(LookPicActivity.class);
		look.get().findViewById(R.id.look_pic_delete).performClick();
		returnResult(look.get(), chat, look.getIntent());
		assertEquals(View.GONE, chat.findViewById(R.id.message_img_control).getVisibility());
		send(chat, "只发文字");
		settle("text sent", () -> AppDriver.platform().messages(view).contains("只发文字"));
		// With the picture removed in the preview, the server stores "0" as the imageUrl of the
		// text-only message.
		assertEquals("0", serverNewest(view).getString("imageUrl"));
		attach(chat, photo);
		send(chat, "发一张图");
		settle("picture sent", () -> AppDriver.platform().messages(view).contains("发一张图"));
		String path = serverNewest(view).getString("imageUrl");
		// A sent picture is stored under the server's upload path, and the chat hides its picture
		// control again after sending.
		assertTrue(path.startsWith("upload/message/"));
		assertFalse(texts(chat).isEmpty());
		assertEquals(View.GONE, chat.findViewById(R.id.message_img_control).getVisibility());
	}
}
