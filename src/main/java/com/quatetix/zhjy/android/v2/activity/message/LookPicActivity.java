/*
 * Shows one picture full-screen, lets the user pan, pinch-zoom and rotate it, and can hand a
 * result back to the caller. onCreate either decodes a compressed copy of a local file on the main
 * thread, or starts loadThread to download a thumbnail, which myHandler then puts on the ImageView
 * on the UI thread. Touch gestures and the rotate button both edit the shared matrix, then call
 * center before applying it to the view. The rotate button also records each turn in
 * rotationMatrix, and the finish button applies that to bitmapOrg when writing view.jpg into the
 * cache directory.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LookPicActivity extends Activity implements View.OnClickListener {

	Button backBtn;
	ImageView look_pic_content;//右侧的imageView
	Button look_pic_rotate;//右侧的旋转
	private Button look_pic_delete;//右侧的删除
	private Button look_pic_finish;// 确定按钮
	String imagePath;// 要编辑的照片路径
	Bitmap bitmapOrg; // 原始图片
	private boolean isEdit;// 是否编辑
	private boolean isReload;// 是否需要重新加载---若是从本地照片进入的，不用重新加载；若从消息列表进入的，则需要重新加载
	private int statusBarHeight = 0;
	private int titleBarHeight = 0;
	/**
	 * Display transform shared by the touch listener, the rotate button and center; each gesture
	 * or rotation first reloads it from the view's current image matrix.
	 */
	Matrix matrix = new Matrix();
	Matrix rotationMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	float[] firstValue = new float[9];
	float scale = 1f;
	String path;
	int jiaodu = 0;
	int image_type = 0;
	private DisplayMetrics dm;//获取屏幕的大小
	private int screenWidth;
	private int screenHeight;
	private ProgressDialog dialog;//进度条
	
	/**
	 * 是否压缩上传图片
	 */
	private boolean isCompress = true;
	String imageUrl;
	private static final int LOAD_IMAGE = 1;
	private static final int SAVE_IMAGE = 2;
	Bitmap finalBitmap;//最终图片
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_look_pic);
		
		isEdit = getIntent().getBooleanExtra("is_edit", false);// 默认是不编辑，直接看图
		isReload = getIntent().getBooleanExtra("isReload", false);// 默认是不需要重新加载，直接从本地读取
		imagePath = getIntent().getStringExtra("image_path");
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = currentDisplay.getWidth();
		screenHeight = currentDisplay.getHeight();
		image_type = getIntent().getIntExtra("image_type", 0);
		// Cache directory under external storage; the finish button creates it and writes view.jpg
		// into it.
		path = Environment.getExternalStorageDirectory() + File.separator
				+ "zhjy" + File.separator + "data" + File.separator + "Cache"
				+ File.separator;
		findViews();// 初始化
		
		// Reload mode downloads a thumbnail: for an imagePath of "x/y" the last segment gives
		// "y.png", so imageUrl is OLDHOST + "x/y/thumb/y.png".
		if(isReload){
			String[] name=imagePath.split("/");
			String fileName=name[name.length-1]+".png";
			imageUrl=Constant.HTTP.OLDHOST+imagePath+File.separator+"thumb"+File.separator+fileName;

			// The download runs off the main thread; the dialog shown next is the one myHandler
			// cancels when the result arrives.
			new Thread(loadThread).start();
			showProgress("\u6b63\u5728\u52a0\u8f7d\u56fe\u7247");
		}else {
			initData();// 数据初始化
		}
	}
	/**
	 * 加载图片线程
	 */
	private Runnable loadThread=new Runnable() {
		
		@Override
		public void run() {
			new File(path);
			// Blocking network read, which is why this runs on its own thread; the bitmap, or null
			// on failure, travels to the handler inside a Bundle.
			Bitmap bitmap= ImageViewUtil.returnBitMap(imageUrl);
			Bundle bundle=new Bundle();
			bundle.putParcelable("bitmap", bitmap);
			Message msg=new Message();
			msg.setData(bundle);
			msg.what=LOAD_IMAGE;
			myHandler.sendMessage(msg);
		}
	};
	/**
	 * 加载图片结果处理
	 */
	private Handler myHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle b=msg.getData();
			// Only LOAD_IMAGE is handled. Both outcomes cancel the progress dialog; a null bitmap
			// leaves the view empty and shows a toast.
			if(msg.what==LOAD_IMAGE){
				bitmapOrg=(Bitmap) b.getParcelable("bitmap");
				if(bitmapOrg!=null){
					look_pic_content.setScaleType(ImageView.ScaleType.FIT_CENTER);
					look_pic_content.setImageBitmap(bitmapOrg);
					look_pic_content.setImageMatrix(matrix);
				}else{
					Utils.showToast(LookPicActivity.this, "\u56fe\u7247\u52a0\u8f7d\u5931\u8d25");
				}
				dialog.cancel();
			}
		}
		
	};
	
	@Override
	protected void onDestroy() {
		// Both bitmaps are recycled here, so nothing may draw or save them after the activity is
		// destroyed.
		if(finalBitmap!=null&&!finalBitmap.isRecycled()){
			finalBitmap.recycle();//回收图片所占的内存
			finalBitmap=null;
		}
		if(bitmapOrg!=null&&!bitmapOrg.isRecycled()){
			bitmapOrg.recycle();//回收图片所占的内存
			bitmapOrg=null;
		}
		System.gc();
		super.onDestroy();
	}

	private void findViews() {
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		look_pic_content = (ImageView) findViewById(R.id.look_pic_content);
		// The listener writes the activity's matrix, so panning and zooming work whether or not
		// is_edit was set.
		look_pic_content.setOnTouchListener(new MultiPointTouchListener(look_pic_content));
		look_pic_rotate = (Button) findViewById(R.id.look_pic_rotate);
		look_pic_rotate.setOnClickListener(this);
		look_pic_delete = (Button) findViewById(R.id.look_pic_delete);
		look_pic_delete.setOnClickListener(this);
		findViewById(R.id.look_pic_save).setVisibility(View.GONE);//不再显示这个保存图片按钮
		look_pic_finish = (Button) findViewById(R.id.look_pic_finish);
		look_pic_finish.setOnClickListener(this);
	}

	private void initData() {
		// A null or empty path closes the screen at once with the exit animation.
		if (imagePath != null && !imagePath.equals("")) {
			File imageFile = new File(imagePath);
			// A path that names no existing file leaves the view empty and shows no message.
			if (imageFile.exists()) {
				String compressUrl = Environment.getExternalStorageDirectory()
						+ File.separator;
				// The shown bitmap is a compressed copy written under the external storage root,
				// not the original file; this local path also shadows the cache-directory field.
				String path = Utils.compressDynamicImage(imagePath,compressUrl,600);
				bitmapOrg = BitmapFactory.decodeFile(path);// 读取图片
				if (bitmapOrg != null) {
					look_pic_content.setScaleType(ImageView.ScaleType.FIT_CENTER);
					look_pic_content.setImageBitmap(bitmapOrg);
					look_pic_content.setImageMatrix(matrix);
				} else {
					Utils.showToast(this, "\u6587\u4ef6\u672a\u627e\u5230");
				}
			}

		} else {
			finish();
			Utils.exitAnim(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Every button's work runs inside this try, so an OutOfMemoryError while creating or
		// rotating a bitmap ends in a toast instead of a crash.
		try {
			switch (v.getId()) {
			case R.id.back:
				finish();
				Utils.exitAnim(this);
				break;
			case R.id.look_pic_finish:
				try {
					// Without isEdit, or without a loaded picture, no result is set. finish() in
					// finally runs even when the output file cannot be opened.
					if (isEdit && bitmapOrg != null) {
						new File(path).mkdirs();//生成目录
						FileOutputStream out = new FileOutputStream(path + "view.jpg");
						/**
						 * 解决保存的图片存在的问题： 方法：新建一个matrix变量，旋转ImageView时，对应这个matrix也进行一个旋转操作
						 */
						finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,bitmapOrg.getWidth(), bitmapOrg.getHeight(), rotationMatrix, true);
						// Quality 100 JPEG; view.jpg is overwritten on each save, and the result
						// carries its path plus the isCompress flag, which is always true here.
						finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						Intent data = new Intent();
						data.putExtra("isCompress", isCompress);
						data.putExtra("image_path", path+"view.jpg");
						setResult(RESULT_OK, data);
						
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					finish();
				}
				break;
			case R.id.look_pic_rotate:
				// 逆时针旋转90度
				matrix.set(look_pic_content.getImageMatrix());
				look_pic_content.setScaleType(ImageView.ScaleType.MATRIX);
				// A negative angle turns counterclockwise; pivoting on the view's centre turns the
				// image in place.
				matrix.postRotate(-90, look_pic_content.getWidth() / 2,
						look_pic_content.getHeight() / 2);
				// rotationMatrix only ever collects the rotations, with no pivot, no zoom and no
				// drag. So the saved file keeps the original resolution, turned by the total
				// rotation.
				rotationMatrix.postRotate(-90);
				// Re-centres after the turn, since a rotated image has swapped width and height.
				center(true, true);
				look_pic_content.setImageMatrix(matrix);
				break;
			case R.id.look_pic_delete:
				// Deletion is reported as RESULT_OK with an empty image_path, whereas the finish
				// button sends a file path.
				Intent intent=new Intent();
				intent.putExtra("image_path", "");
				setResult(RESULT_OK,intent);
				finish();
				Utils.exitAnim(this);
				break;
			}
		} catch (java.lang.OutOfMemoryError e) {
			e.getStackTrace();
			Utils.showToast(this.getApplicationContext(), "\u5df2\u7ecf\u6700\u5927\u4e86 ");
		}
	}

	/**
	 * 显示进度条
	 */
	private void showProgress(String msg) {
		// The dialog is kept in a field so myHandler can cancel it later.
		this.dialog = ProgressDialog.show(LookPicActivity.this, "\u4fe1\u606f", msg, true);
		this.dialog.show();
	}
	/**
	 * 控制图片居中
	 * 
	 * @param horizontal
	 * @param vertical
	 */
	protected void center(boolean horizontal, boolean vertical) {
		// Returns early while no picture is loaded, since there are no bounds to map.
		if (bitmapOrg == null) { // 图片未加载（下载中、失败或文件不存在）
			return;
		}
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bitmapOrg.getWidth(),
				bitmapOrg.getHeight());
		// Maps the bitmap's bounds through the display matrix to get its on-screen rectangle.
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			// 图片小于屏幕大小，则居中显示
			int screenHeight = dm.heightPixels;
			// statusBarHeight stays 0 here. Example: screen 1920 tall, image 1000 tall at top 300
			// gives deltaY = (1920 - 1000) / 2 - 300 = 160, moving the top to 460.
			if (height < screenHeight-statusBarHeight) {
				deltaY = (screenHeight- height-statusBarHeight)/2 - rect.top;
			} 
		}

		if (horizontal) {
			int screenWidth = dm.widthPixels;
			// Example: screen 1080 wide, image 600 wide at left 100 gives deltaX = 480 / 2 - 100 =
			// 140.
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			}
		}
		// An axis where the image is at least screen-sized gets a zero shift, so this only centres
		// small images and never clamps the edges of large ones.
		matrix.postTranslate(deltaX, deltaY);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(this);
	}

	public class MultiPointTouchListener implements View.OnTouchListener {

		/**
		 * The listener's own saved matrix, separate from the activity field of the same name; it
		 * holds the matrix as it was when the current drag or pinch began.
		 */
		Matrix savedMatrix = new Matrix();

		// We can be in one of these 3 states
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		/**
		 * Set to DRAG on the first finger and to ZOOM on a second finger, and reset to NONE when
		 * any finger lifts.
		 */
		int mode = NONE;

		PointF start = new PointF();
		PointF mid = new PointF();
		float oldDist = 1f;

		public ImageView image;

		public MultiPointTouchListener(ImageView view) {
			image = view;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView view = (ImageView) v;
			view.setScaleType(ImageView.ScaleType.MATRIX);
			if (firstValue[0] == 0 && firstValue[1] == 0) {
				view.getImageMatrix().getValues(firstValue);
			}
			// Masking removes the pointer index from multi-touch actions so the POINTER_DOWN and
			// POINTER_UP cases match.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:// 手指刚触摸到屏幕
				Log.w("FLAG", "ACTION_DOWN");
				matrix.set(view.getImageMatrix());
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_UP:// 手指离开屏幕
				Log.w("FLAG", "ACTION_UP");
			// ACTION_UP falls through, so lifting any finger ends the gesture.
			case MotionEvent.ACTION_POINTER_UP:
				Log.w("FLAG", "ACTION_POINTER_UP");
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:// 手指在屏幕上滑动，会连续触发
				Log.w("FLAG", "ACTION_MOVE");
				if (mode == DRAG) {
					// Restarting from savedMatrix and applying the whole offset since ACTION_DOWN
					// keeps the moves from adding up.
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y); // create the transformation in the
					// matrix of points
				} else if (mode == ZOOM) {
					// pinch zooming
					float newDist = spacing(event);
					// Example: oldDist 100 and newDist 150 give scale 1.5 around the midpoint;
					// readings of 10 px or less are ignored.
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						scale = newDist / oldDist;
						matrix.postScale(scale, scale, mid.x, mid.y);
					}

				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:// 一个手指已经在屏幕上了，另外的手指再触摸到屏幕
				Log.w("FLAG", "ACTION_POINTER_DOWN");
				oldDist = spacing(event);
				// Two fingers 10 px or closer do not start a zoom, which keeps the scale ratio
				// from dividing by a tiny distance.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			}
			// Runs after every event, so an image smaller than the screen snaps back to centre on
			// that axis even while it is being dragged.
			center(true, true);
			view.setImageMatrix(matrix);
			// Returning true consumes the event so the later move and up events keep arriving.
			return true;
		}

		/**
		 * 两点间的距离
		 * 
		 * @param event
		 * @return
		 */
		private float spacing(MotionEvent event) {
			// Needs at least two pointers. Example: points (0,0) and (30,40) give 50.
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

		/**
		 * 两点的中点
		 * 
		 * @param point
		 * @param event
		 */
		private void midPoint(PointF point, MotionEvent event) {
			// Example: points (0,0) and (30,40) give (15,20).
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}

	}
}
