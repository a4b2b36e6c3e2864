/*
 * Lets the user drag and pinch-zoom an image, loaded from the Intent's data Uri, under the square
 * frame of a ClipView, then saves what lies inside that square. The touch handler rebuilds one
 * shared Matrix from a copy taken when each gesture starts, so each move is measured from the
 * gesture's start rather than added to the last move. On OK, the image view is rendered to a
 * bitmap and the square is cut from it. The square is written as clip.jpg under zhjy on external
 * storage, and its Uri is returned with RESULT_OK; cancel returns RESULT_CANCELED.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.widget.ClipView;

import java.io.File;

/**
 * 头像裁剪：显示传入(Intent的data)的图片，可拖动、双指缩放，
 * 确定后截取ClipView框出的正方形存为文件，以其Uri作为结果返回
 */
public class ScreenShotActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Gesture states: NONE after a finger lifts, DRAG from the first finger, and ZOOM once a
	 * second finger lands more than 10 px away.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private ImageView screenshot_imageView;
	private ClipView clipView;
	private Bitmap bitmap;

	private Matrix matrix = new Matrix();
	/**
	 * Copy of matrix taken at ACTION_DOWN or when a pinch starts. Each ACTION_MOVE resets matrix
	 * to this copy before applying the new offset or scale.
	 */
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	/** 按下的点 **/
	private PointF start = new PointF();
	/** 双指的中点 **/
	private PointF mid = new PointF();
	/** 双指按下时的距离 **/
	private float oldDist = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screenshot);

		screenshot_imageView = (ImageView) findViewById(R.id.screenshot_imageView);
		clipView = (ClipView) findViewById(R.id.clipview);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);

		bitmap = Utils.getBitmapFromUri(this, getIntent().getData());
		screenshot_imageView.setImageBitmap(bitmap);
		screenshot_imageView.setOnTouchListener(this);
		// 布局完成后再按视图大小摆放图片
		screenshot_imageView.post(new Runnable() {
			@Override
			public void run() {
				initMatrix();
			}
		});
	}

	/**
	 * 图片缩放到刚好盖住正方形框，居中显示
	 */
	private void initMatrix() {
		int side = getClipSide();
		// Takes the larger ratio so the image's shorter edge exactly fills the square. With a 600
		// px side and a 1200x800 image, the scale is max(0.5, 0.75) = 0.75, giving 900x600, which
		// covers the square with 300 px spare across. The translation then centres the image in
		// the view.
		float scale = Math.max((float) side / bitmap.getWidth(),
				(float) side / bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(
				(screenshot_imageView.getWidth() - bitmap.getWidth() * scale) / 2,
				(screenshot_imageView.getHeight() - bitmap.getHeight() * scale) / 2);
		screenshot_imageView.setImageMatrix(matrix);
	}

	/**
	 * 正方形边长：ClipView的宽去掉左右两边遮住的部分
	 */
	private int getClipSide() {
		return clipView.getWidth() - ClipView.SX - ClipView.EX;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer index from pointer events, so ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP match for any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// At 10 px or less the two fingers are treated as one touch, which also keeps the
			// later newDist / oldDist from dividing by a value near zero.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture, and the remaining finger does not drag again until
		// a new ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Scale is the ratio to the spacing at the start of the pinch, applied about
					// the start midpoint: fingers moving from 100 px to 150 px apart scale the
					// saved matrix by 1.5.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		screenshot_imageView.setImageMatrix(matrix);
		return true;
	}

	/**
	 * 两指间的距离
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			Uri uri = Utils.saveBitmapAsFile(getClipBitmap(),
					Environment.getExternalStorageDirectory() + File.separator
							+ "zhjy", "clip.jpg");
			Intent data = new Intent();
			data.setData(uri);
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.cancel_btn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 截取图片视图中正方形框内的部分
	 */
	private Bitmap getClipBitmap() {
		Bitmap screen = Bitmap.createBitmap(screenshot_imageView.getWidth(),
				screenshot_imageView.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the whole view captures the image exactly as the matrix shows it, so the crop
		// needs no mapping back to the bitmap's own pixels.
		screenshot_imageView.draw(new Canvas(screen));
		int side = getClipSide();
		// The square starts ClipView.SX from the left and is centred vertically in the ClipView's
		// height. Its side is the same one initMatrix used.
		return Bitmap.createBitmap(screen, ClipView.SX,
				(clipView.getHeight() - side) / 2, side, side);
	}
}
