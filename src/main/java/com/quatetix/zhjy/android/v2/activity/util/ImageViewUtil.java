/*
 * Loads head images into ImageViews through one lazily created AsyncImageLoader, and falls back to
 * the head_1 drawable when there is no head. loadImage tags the view with headUrl before asking
 * the loader. The loader's callback sets the drawable only if the tag still matches, so a list row
 * reused for another person is not overwritten by a late download. setCacheImage builds the full
 * image address itself and only fills the cache. returnBitMap and setRoundedCornerBitmap work
 * apart from the loader.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quatetix.zhjy.android.v2.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Head images in ImageViews, through one shared AsyncImageLoader (memory, then
 * head_img/<size>/ on the sd card, then the file host). A head of null, "0" or "null" shows
 * head_1.
 */
public class ImageViewUtil {
	/**
	 * Made on first use, from the UI thread, because its callbacks go to the thread that made it.
	 */
	private static AsyncImageLoader asyncImageLoader;

	private static AsyncImageLoader getAsyncImageLoader() {
		if (asyncImageLoader == null)
			asyncImageLoader = new AsyncImageLoader();
		return asyncImageLoader;
	}

	/**
	 * 加载头像
	 * @param headUrl 头像在图片服务器上的路径
	 * @param imageSize original, middle, small 或 thumb
	 * @param id 头像所属的身份
	 */
	public static void loadImage(ImageView imageView, String headUrl, String imageSize, long id) {
		loadImage(imageView, headUrl, imageSize, null, id);
	}

	/**
	 * 在列表中加载头像。ImageView记下它要显示的头像路径，下载回来时若这一行已被复用给了别的头像，
	 * 就不再设置。
	 */
	public static void loadImage(final ImageView imageView, final String headUrl, String imageSize, View listView, long id) {
		// The tag is set before the early return, so a reused row that shows the default head also
		// drops its previous headUrl and ignores that earlier download.
		imageView.setTag(headUrl);
		if (headUrl == null || "0".equals(headUrl) || "null".equals(headUrl)) {
			imageView.setImageResource(R.drawable.head_1);
			return;
		}
		Drawable drawable = getAsyncImageLoader().loadDrawable(headUrl, imageSize, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable drawable) {
				// Compares headUrl with the view's current tag; if the row has since been bound to
				// another head, the late image is dropped.
				if (drawable != null && headUrl.equals(imageView.getTag()))
					imageView.setImageDrawable(drawable);
			}
		});
		// A non-null result means the loader already had the image, and it is shown at once;
		// otherwise head_1 shows until the callback fires.
		if (drawable != null)
			imageView.setImageDrawable(drawable);
		else
			imageView.setImageResource(R.drawable.head_1);// 下载完成前先显示默认头像
	}

	/**
	 * 在后台把头像下载到缓存中(内存和sd卡)
	 */
	public static void setCacheImage(String headUrl, String imageSize, long id) {
		if (headUrl == null || "0".equals(headUrl) || "null".equals(headUrl))
			return;
		String[] names = headUrl.split("/");
		// Example: headUrl "a/b/c" with imageSize "small" gives Constant.HTTP.OLDHOST +
		// "a/b/c/small/c.png", reusing the last path segment as the file name.
		String imageUrl = Constant.HTTP.OLDHOST + headUrl + File.separator + imageSize + File.separator
				+ names[names.length - 1] + ".png";
		getAsyncImageLoader().setImageCache(imageUrl, imageSize);
	}

	/**
	 * 下载图片(在后台线程调用)，失败返回null
	 */
	public static Bitmap returnBitMap(String url) {
		Bitmap bitmap = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Constant.HTTP.TIMEOUT);
			conn.setReadTimeout(Constant.HTTP.TIMEOUT);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// The result stays null if the connection throws IOException or the stream does not
			// decode as an image.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 把ImageView当前显示的图片换成圆角的(没有图片时不变)
	 */
	public static void setRoundedCornerBitmap(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable == null)
			return;
		Bitmap bitmap = Utils.drawableToBitmap(drawable);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The corner radius is a sixth of the shorter side, e.g. 15 px for a 120x90 image.
		float roundPx = Math.min(width, height) / 6f;
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, width, height);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was painted, which
		// turns the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		imageView.setImageBitmap(output);
	}

	/**
	 * 清空内存中的头像缓存(如注销时)
	 */
	public static void clearImageCache() {
		getAsyncImageLoader().clearCache();
	}
}
