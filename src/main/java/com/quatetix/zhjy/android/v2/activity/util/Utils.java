/*
 * Static helpers for toasts, screen transition animations, logging under the "zhjy" tag, opening
 * LookPicActivity, list date text, image reading, scaling and JPEG writing, byte and stream
 * conversion, and simple checks. The image helpers share the private scale and writeJpeg methods.
 * resizeBitmap subsamples while decoding and then scales; compressDynamicImage and
 * saveBitmapAsFile write through writeJpeg; compressBitmap re-encodes at falling quality until a
 * byte limit is met. Most I/O helpers return null or false on IOException instead of throwing.
 * readStream is the exception: it throws, and it closes the stream it reads.
 */
package com.quatetix.zhjy.android.v2.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.LookPicActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 公用的静态方法：提示、切换动画、日志、图片压缩与读写、日期显示和简单校验。
 */
public class Utils {

	private static final String TAG = "zhjy";

	/**
	 * 显示一条短提示
	 */
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 进入新界面的动画：新界面从右边进入，旧界面向左边退出
	 */
	public static void enterAnim(Activity activity) {
		activity.overridePendingTransition(R.anim.in_right_enter, R.anim.in_left_exit);
	}

	/**
	 * 离开界面的动画：上一个界面从左边进入，当前界面向右边退出
	 */
	public static void exitAnim(Activity activity) {
		activity.overridePendingTransition(R.anim.out_left_enter, R.anim.out_right_exit);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * 打开LookPicActivity查看(或编辑)图片，结果以requestCode返回。
	 * isReload为true时path是服务器上的图片路径，否则是本地文件。
	 */
	public static void preview(Activity activity, String path, boolean isEdit, int requestCode, boolean isReload) {
		Intent intent = new Intent(activity, LookPicActivity.class);
		intent.putExtra("image_path", path);
		intent.putExtra("is_edit", isEdit);
		intent.putExtra("isReload", isReload);
		// The extension is passed as an extra, so LookPicActivity gets it without parsing the path
		// itself.
		intent.putExtra("fileType", fileType(path));
		activity.startActivityForResult(intent, requestCode);
		enterAnim(activity);
	}

	/**
	 * 文件的扩展名(不含点)，没有扩展名时返回""
	 */
	public static String fileType(String path) {
		// Uses the last dot and keeps the case, so "photo.JPG" gives "JPG" and "a.tar.gz" gives
		// "gz".
		int index = path.lastIndexOf('.');
		if (index < 0)
			return "";
		return path.substring(index + 1);
	}

	/**
	 * 把"yyyy-MM-dd HH:mm:ss"转成列表上显示的时间：今天只显示时分，昨天显示"昨天 时:分"，
	 * 今年的显示"月-日 时:分"，更早的显示"年-月-日"。不能解析的原样返回。
	 */
	public static String convertDate(String date) {
		Date d;
		try {
			d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
		} catch (Exception e) {
			// Any parse failure returns the input as it came.
			return date;
		}
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// The year is checked first, so the day-of-year difference below only compares dates in
		// the same year. A time on 31 Dec viewed on 1 Jan lands here and prints the full date, not
		// "昨天".
		if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR))
			return new SimpleDateFormat("yyyy-MM-dd").format(d);
		// Example: if today is day 200 and the time falls on day 199, days is 1 and the text is
		// "昨天 HH:mm". A difference of 2 or more, or a negative one for a future time, falls
		// through to "MM-dd HH:mm".
		int days = now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
		if (days == 0)
			return new SimpleDateFormat("HH:mm").format(d);
		if (days == 1)
			return "昨天 " + new SimpleDateFormat("HH:mm").format(d);
		return new SimpleDateFormat("MM-dd HH:mm").format(d);
	}

	/**
	 * 读取图片，长边缩到不超过size像素(小图不放大)。读不出时返回null。
	 */
	public static Bitmap resizeBitmap(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds-only decode allocates no pixels; outWidth and outHeight give the original
		// size.
		int longSide = Math.max(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// 先按2的倍数取样，减少解码时占用的内存
		while (longSide / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;
		return scale(bitmap, size);
	}

	/**
	 * 把图片缩到长边不超过size，再按JPEG压缩到不超过maxBytes字节(质量最低10)
	 */
	public static byte[] compressBitmap(Bitmap bitmap, int size, int maxBytes) {
		Bitmap small = scale(bitmap, size);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		small.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality steps through 100, 90 … 10, so there are at most nine re-encodes. At 10 the
		// result is returned even if it is still larger than maxBytes.
		while (out.size() > maxBytes && quality > 10) {
			quality -= 10;
			out.reset();
			small.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}

	/**
	 * 把图片压缩到长边不超过size，存为dirPath下的view.jpg，返回这个文件的路径。
	 * 图片读不出时不写文件(旧的view.jpg也删掉)，返回的路径上没有文件。
	 */
	public static String compressDynamicImage(String srcPath, String dirPath, int size) {
		Bitmap bitmap = resizeBitmap(srcPath, size);
		// dirPath is joined directly to the file name, so it must end with a separator;
		// compressDynamicImageOnStyle adds one.
		File target = new File(dirPath + "view.jpg");
		if (bitmap == null) {
			// Deleting the old file means a failed read leaves no stale view.jpg at the returned
			// path.
			target.delete();
			return target.getPath();
		}
		new File(dirPath).mkdirs();
		writeJpeg(bitmap, target, 90);
		return target.getPath();
	}

	/**
	 * 按每种样式压缩一份：样式名是dirPath下的子目录，值是长边的像素，
	 * 如{"small":120}得到dirPath/small/view.jpg
	 */
	public static void compressDynamicImageOnStyle(String srcPath, String dirPath, Map<String, Integer> styles) {
		for (Map.Entry<String, Integer> style : styles.entrySet()) {
			// Each style reads and decodes srcPath again, so N styles decode the source N times.
			compressDynamicImage(srcPath, dirPath + style.getKey() + File.separator, style.getValue());
		}
	}

	/**
	 * 读出待发送图片的小图(长边120，与消息界面的"small"样式一样)，用软引用包着
	 */
	public static SoftReference<Bitmap> compressImageSoftReference(String path) {
		// The SoftReference lets the garbage collector reclaim the thumbnail when memory runs low,
		// so get() may return null. It also holds null if the file could not be read.
		return new SoftReference<Bitmap>(resizeBitmap(path, 120));
	}

	/**
	 * 把图片存为dirPath下的fileName(JPEG)，返回文件的Uri，失败返回null
	 */
	public static Uri saveBitmapAsFile(Bitmap bitmap, String dirPath, String fileName) {
		File dir = new File(dirPath);
		dir.mkdirs();
		File file = new File(dir, fileName);
		// Writes at quality 100, where compressDynamicImage uses 90.
		return writeJpeg(bitmap, file, 100) ? Uri.fromFile(file) : null;
	}

	/**
	 * 把图片按quality存为JPEG文件，成功返回true
	 */
	private static boolean writeJpeg(Bitmap bitmap, File file, int quality) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 从Uri读出图片，失败返回null
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 把字节写成文件，失败返回null
	 */
	public static File getFileFromBytes(byte[] data, String path) {
		File file = new File(path);
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	/**
	 * 读出文件的全部字节，失败返回null
	 */
	public static byte[] getBytesFromFile(File file) {
		try {
			// readStream closes the FileInputStream after reading it.
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读完输入流(读完后关闭)，返回全部字节
	 */
	public static byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		is.close();
		return out.toByteArray();
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Uses the drawable's intrinsic size as the bitmap size. createBitmap needs both values to
		// be positive.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Base64编码(不换行)
	 */
	public static String getBASE64(byte[] data) {
		// NO_WRAP keeps the output on one line, without a line break every 76 characters.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isMobileNO(String mobiles) {
		// Matches the whole string: exactly eleven digits starting with 1. Spaces, dashes or a
		// country prefix make it fail.
		return mobiles.matches("1\\d{10}");
	}

	public static boolean isEmpty(String str) {
		// A string of only whitespace counts as empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 删除目录及其中的全部文件(也可以是单个文件)
	 */
	public static boolean deleteDir(File dir) {
		// Deletes children depth first, because File.delete removes a directory only when it is
		// empty. The returned value reflects only the deletion of dir itself.
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDir(child);
				}
			}
		}
		return dir.delete();
	}

	/**
	 * 长边超过size时按比例缩小，否则原样返回
	 */
	private static Bitmap scale(Bitmap bitmap, int size) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longSide = Math.max(width, height);
		if (longSide <= size)
			return bitmap;
		// Example: 800x600 with size 120 gives a ratio of 0.15 and a 120x90 result. max(1, …)
		// keeps a very thin image from rounding a side down to zero.
		float ratio = (float) size / longSide;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
				Math.max(1, Math.round(height * ratio)), true);
	}
}
