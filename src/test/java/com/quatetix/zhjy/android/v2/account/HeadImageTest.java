/*
 * Drives the guide and head-image screens as a user would, and checks the result on the file host
 * and on disk. The first test logs in a user who lands on HeadImageActivity, then clears the guide
 * flag so the next login goes through GuideActivity. It swipes the guide's pages, picks a default
 * head, and checks the uploaded file against the kept one. The second test opens
 * HeadImageSetActivity from settings and feeds it a camera photo and then a gallery photo through
 * result intents, each passing through the crop screen. It then checks that the upload is square
 * and shows the last pick. PhoneMediaStore maps the camera's output URI back to a file path.
 */
package com.quatetix.zhjy.android.v2.account;

import static com.quatetix.zhjy.android.v2.account.Account.app;
import static com.quatetix.zhjy.android.v2.account.Account.clickUntilToast;
import static com.quatetix.zhjy.android.v2.account.Account.nextClass;
import static com.quatetix.zhjy.android.v2.account.Account.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.quatetix.zhjy.android.v2.AppDriver;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.GuideActivity;
import com.quatetix.zhjy.android.v2.activity.HeadImageActivity;
import com.quatetix.zhjy.android.v2.activity.HeadImageSetActivity;
import com.quatetix.zhjy.android.v2.activity.ScreenShotActivity;
import com.quatetix.zhjy.android.v2.activity.SettingActivity;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** J3 the first-run guide and J9 the head image: first login (default head) and from settings (gallery, camera, crop). */
@RunWith(RobolectricTestRunner.class)
public class HeadImageTest {

	@Test
	public void newUserSeesTheGuideAndSetsADefaultHead() throws IOException {
		// With the guide marked seen, the first login goes straight to the head screen.
		AppDriver.guideSeen();
		HeadImageActivity first = (HeadImageActivity) AppDriver.launch(AppDriver.login("18600000007", "123456"));
		first.findViewById(R.id.skip).performClick();
		assertEquals(SessionViewActivity.class.getName(), nextClass());
		// first run on this phone: the guide pages, then the start button goes where the login would have gone
		prefs().edit().remove(Constant.GUIDE).commit();
		GuideActivity guide = (GuideActivity) AppDriver.launch(AppDriver.login("18600000007", "123456"));
		ViewFlipper pages = guide.findViewById(R.id.animLayout);
		assertEquals(3, pages.getChildCount());
		// A swipe from x 300 to x 20 moves on one page, and the swipe back returns to the first
		// page.
		swipe(guide, 300, 20);
		assertEquals(1, pages.getDisplayedChild());
		swipe(guide, 20, 300);
		assertEquals(0, pages.getDisplayedChild());
		guide.findViewById(R.id.startBtn).performClick();
		assertEquals(Constant.CHECKED, prefs().getString(Constant.GUIDE, null));
		assertTrue(guide.isFinishing());
		HeadImageActivity head = (HeadImageActivity) AppDriver.launch(AppDriver.nextActivity());
		head.findViewById(R.id.default_image_btn).performClick();
		Dialog heads = ShadowDialog.getLatestDialog();
		GridView grid = heads.findViewById(R.id.default_head_gridView);
		// Position 2 and id 2 pick the third default head. The item view comes from the adapter,
		// so the click listener gets a real cell.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		assertFalse(heads.isShowing());
		clickUntilToast(head, R.id.head_image_btn, "哦也，头像设置成功了！");
		String headUrl = app().getCurrentIdentity().getHeadUrl();
		// Once the upload succeeds, the identity's head URL must no longer be "0".
		assertNotEquals("0", headUrl);
		File kept = new File(Environment.getExternalStorageDirectory(), "zhjy/data/head_img/original/" + name(headUrl) + ".png");
		// The file kept under original must match, byte for byte, what the host serves for the
		// same name.
		assertArrayEquals(Files.readAllBytes(kept.toPath()), served(headUrl, "original"));
		// the conversation list fetches the new head for its identity
		AppDriver.follow(SessionViewActivity.class);
		File small = new File(Constant.HTTP.DATAPATH + "head_img/small/" + name(headUrl) + ".png");
		// The small head is fetched in the background, so the looper is run until the file
		// appears.
		AppDriver.waitFor("the new head in the conversation list", small::exists);
		// the user is activated now
		assertEquals(SessionViewActivity.class.getName(), AppDriver.login("18600000007", "123456").getComponent().getClassName());
	}

	@Test
	public void headFromCameraOrGalleryIsCroppedUploadedAndShown() throws IOException {
		SettingActivity settings = Account.settings("18600000008");
		String oldHead = app().getCurrentIdentity().getHeadUrl();
		// The photos written below go to external storage, which is reported as mounted for this
		// test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering under MediaStore.AUTHORITY makes the app's media-store call reach
		// PhoneMediaStore.
		Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
		IntentForResult toSet = clickForResult(settings, R.id.head_image_menu);
		HeadImageSetActivity set = Robolectric.buildActivity(HeadImageSetActivity.class, toSet.intent).setup().get();

		IntentForResult camera = clickForResult(set, R.id.take_photo_btn);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// This URI was answered by PhoneMediaStore.call, so PhoneMediaStore.file turns it back
		// into the path the app gave.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(PhoneMediaStore.file(photo), Color.BLUE);
		// There is no data intent, as when a camera writes to EXTRA_OUTPUT and returns only the
		// result code.
		shadowOf(set).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop(set);

		IntentForResult gallery = clickForResult(set, R.id.local_image_btn);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/red.jpg");
		picture(picked, Color.RED);
		// The gallery answers with the picked file's URI as data.
		shadowOf(set).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(set);

		clickUntilToast(set, R.id.head_image_btn, "哦也，头像设置成功了！");
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		String headUrl = app().getCurrentIdentity().getHeadUrl();
		assertNotEquals(oldHead, headUrl);
		byte[] uploaded = served(headUrl, "original");
		Bitmap head = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
		// The source photos are 400 x 300, so equal sides show that the crop step squared the
		// image.
		assertEquals(head.getWidth(), head.getHeight());
		int middle = head.getPixel(head.getWidth() / 2, head.getHeight() / 2);
		// JPEG does not keep exact colours, so thresholds are used. A red middle shows that the
		// later gallery pick replaced the blue camera photo.
		assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 50);
		assertEquals(head.getWidth(), head.getHeight());

		// The result from the set screen is handed to settings so that it reloads the head.
		shadowOf(settings).receiveResult(toSet.intent, Activity.RESULT_OK, null);
		ImageView shown = settings.findViewById(R.id.identity_head_image);
		// The tag must carry the new URL, and the drawable must no longer be the built-in head_1.
		AppDriver.waitFor("the new head in settings", () -> headUrl.equals(shown.getTag())
				&& shadowOf(shown.getDrawable()).getCreatedFromResId() != R.drawable.head_1);
	}

	/** The crop screen the app asked for: the user keeps the square and presses OK; its answer goes back. */
	private static void crop(Activity asker) {
		// The crop is requested with a result by the screen that received the photo, under
		// PHOTORESOULT.
		IntentForResult crop = shadowOf(asker).getNextStartedActivityForResult();
		assertEquals(HeadImageSetActivity.PHOTORESOULT, crop.requestCode);
		assertEquals(ScreenShotActivity.class.getName(), crop.intent.getComponent().getClassName());
		ScreenShotActivity shot = Robolectric.buildActivity(ScreenShotActivity.class, crop.intent).setup().get();
		// Letting 100 ms pass runs the crop screen's posted work before OK is pressed.
		AppDriver.idleFor(100);
		shot.findViewById(R.id.ok_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());
		// The crop's result intent is passed back to the asker, as the phone would deliver it.
		shadowOf(asker).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(shot).getResultIntent());
	}

	/** A quick horizontal swipe across the screen. */
	private static void swipe(Activity screen, float fromX, float toX) {
		// All three events share one down time, and the 10 ms steps keep the swipe quick.
		long t = SystemClock.uptimeMillis();
		// y stays at 200, so the only travel is horizontal.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	/** Clicks a view of the screen and returns the activity it then asks for with a result. */
	private static IntentForResult clickForResult(Activity screen, int id) {
		// Earlier result requests are taken off first, so the one returned belongs to this click.
		while (shadowOf(screen).getNextStartedActivityForResult() != null) {
			// earlier starts, already followed
		}
		screen.findViewById(id).performClick();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** A photo of one colour, 400 x 300, as the camera or the gallery leaves it. */
	private static void picture(File file, int color) throws IOException {
		// The camera's target folder may not exist yet.
		file.getParentFile().mkdirs();
		// The picture is not square, so the crop has to square it.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	private static String name(String headUrl) {
		// The part after the last slash, so "a/b/c" gives "c". With no slash, lastIndexOf gives -1
		// and the whole string is kept.
		return headUrl.substring(headUrl.lastIndexOf('/') + 1);
	}

	/**
	 * The phone's media store, which Robolectric lacks: for an app that targets an SDK below 30, the phone has the
	 * camera's file output indexed here and hands the camera the content URI answered, which stands for that file.
	 */
	public static class PhoneMediaStore extends ContentProvider {
		/**
		 * The list is static, so it survives across tests in the JVM. Each URI's last segment is
		 * an index into it.
		 */
		private static final List<String> paths = new ArrayList<String>();

		static File file(Uri content) {
			return new File(paths.get(Integer.parseInt(content.getLastPathSegment())));
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// The number is the list size before the add, so the first path gets 0 and the second
			// gets 1.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + paths.size()));
			paths.add(path);
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true tells the framework that the provider was created.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The head picture as the file host serves it. */
	private static byte[] served(String headUrl, String size) throws IOException {
		// headUrl "x/y" with size original gives OLDHOST followed by x/y/original/y.png.
		try (InputStream in = URI.create(Constant.HTTP.OLDHOST + headUrl + "/" + size + "/" + name(headUrl) + ".png").toURL().openStream()) {
			return in.readAllBytes();
		}
	}
}
