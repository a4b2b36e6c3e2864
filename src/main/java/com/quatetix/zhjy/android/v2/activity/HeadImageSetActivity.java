/*
 * Lets the user replace their profile image with a camera photo, a gallery picture or a bundled
 * default, and uploads it to the server. The shared field picData always holds the bytes that
 * would be uploaded; each path that changes head_imageView also resets picData to match. Camera
 * and gallery results are resized, saved to zhjy/temp.jpg and sent to ScreenShotActivity for
 * cropping, and the cropped image comes back through onActivityResult. The upload goes through
 * HttpListView, and callBackFunction handles the response: it refreshes the identity list in the
 * application and the database, caches picData under the new head URL, and finishes with
 * RESULT_OK.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.adapter.ImageAdapter;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.JsonUtil;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.SetHeadDBHelper;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadImageSetActivity extends Activity implements View.OnClickListener, HttpListView.HttpHandler {
	private Button back_btn;
	private Button head_image_btn;
	/** 拍照上传头像 */
	private Button take_photo_btn;
	/** 本地相册上传头像 */
	private Button local_image_btn;
	/** 默认头像 */
	private Button default_image_btn;
	private TextView title;
	private Intent intent;
	private ImageView head_imageView;

	/**
	 * Bytes sent as Base64 by setHeadImage; replaced by the cached or downloaded head, a cropped
	 * photo or a chosen default.
	 */
	private byte[] picData;

	private User user;
	private HttpListView httpListView;
	private Dialog updateDialog;
	private Identity identity;
	// 用来标识请求照相功能的activity
	public static final int PHOTOHRAPH = 1;
	// 用来标识请求gallery的activity
	public static final int PHOTOZOOM = 2;
	// 用来标识请求裁剪图片后的activity
	public static final int PHOTORESOULT = 3;
	// 结果码
	public static final int NONE = 0;
	/**
	 * MIME filter for the gallery pick, so the picker lists images of any format.
	 */
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * One Toast is reused; onClick cancels it before showing it so repeated taps don't queue
	 * copies.
	 */
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head_image_set);
		setUpView();
		setUpListener();
		// 加载默认头像
		refreshHeadImage();

	}

	private void setUpView() {
		back_btn = (Button) findViewById(R.id.back);
		head_image_btn = (Button) findViewById(R.id.head_image_btn);
		take_photo_btn = (Button) findViewById(R.id.take_photo_btn);
		local_image_btn = (Button) findViewById(R.id.local_image_btn);
		default_image_btn = (Button) findViewById(R.id.default_image_btn);
		title = (TextView) findViewById(R.id.title);
		head_imageView = (ImageView) findViewById(R.id.head_imageView);
		identity = ((MainApplication) getApplication()).getCurrentIdentity();
		user = ((MainApplication) getApplication()).getCurrentUser();
		toast = Toast.makeText(this, "SD卡不可用", Toast.LENGTH_SHORT);

		title.setText(getResources().getString(R.string.head_image_title));

	}

	private void setUpListener() {
		back_btn.setOnClickListener(this);
		head_image_btn.setOnClickListener(this);
		take_photo_btn.setOnClickListener(this);
		local_image_btn.setOnClickListener(this);
		default_image_btn.setOnClickListener(this);
	}

	/**
	 * Fills picData with the bundled head_1 first, so an upload never sends null even when there
	 * is no identity or the fetch fails; AsyncGetHeadImage then overwrites it asynchronously.
	 */
	private void refreshHeadImage() {
		InputStream is = getResources().openRawResource(R.drawable.head_1);
		try {
			picData = Utils.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no current identity there is no head URL, so the screen keeps head_1.
		if (identity != null) {
			AsyncGetHeadImage asyncGetHeadImage = new AsyncGetHeadImage("original");
			asyncGetHeadImage.execute(identity.getHeadUrl());
		}
	}

	@Override
	public void onClick(View v) {
		// Read once per click, but only the camera and gallery cases use it.
		String status = Environment.getExternalStorageState();
		switch (v.getId()) {
		case R.id.back:
			finish();
			Utils.exitAnim(HeadImageSetActivity.this);
			break;
		case R.id.take_photo_btn:// 拍照
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				// The camera writes the full-size photo to temp.jpg in the storage root, and the
				// PHOTOHRAPH branch of onActivityResult reads that same path, so the two must stay
				// in step.
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 存储卡可用时，把照片存到存储卡上
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
				startActivityForResult(intent, PHOTOHRAPH);
				Utils.enterAnim(HeadImageSetActivity.this);
			} else {
				toast.cancel();
				toast.show();
			}
			break;
		case R.id.local_image_btn:// 本地相册上传
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
				startActivityForResult(intent, PHOTOZOOM);
				Utils.enterAnim(HeadImageSetActivity.this);
			} else {
				toast.cancel();
				toast.show();
			}

			break;
		case R.id.default_image_btn:// 默认头像
			dialog();
			break;
		case R.id.head_image_btn:
			// Upload only starts when a network is available; otherwise this method does nothing
			// more.
			if (NetConnnection.isNetworkAvailable(this)) {
				setHeadImage();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Needs identity and user to be set: identity.getId() throws on a null identity. The button
	 * stays disabled until callBackFunction or the dialog's cancel button enables it again, which
	 * blocks a second upload.
	 */
	private void setHeadImage() {
		updateDialog();
		head_image_btn.setEnabled(false);
		String url = Constant.HTTP.HOST + "set_head_img.action";
		String identity_id = String.valueOf(identity.getId());
		String imgStr = Utils.getBASE64(picData);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("identity_id", identity_id));
		params.add(new BasicNameValuePair("user_id", String.valueOf(user.getId())));
		params.add(new BasicNameValuePair("imgStr", imgStr));
		httpListView = new HttpListView(HeadImageSetActivity.this, url, params);
		// callBackFunction treats request code 1 as this upload's response.
		httpListView.execute("1");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap tempPhoto;
		Uri uri;
		// Cancelled or failed pickers leave picData and the shown image unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTOHRAPH:// 拍照
				tempPhoto = Utils.resizeBitmap(Environment.getExternalStorageDirectory() + "/temp.jpg", 800);

				// The resized copy goes to zhjy/temp.jpg, which is a different file from the
				// camera's temp.jpg in the storage root.
				uri = Utils.saveBitmapAsFile(tempPhoto, Environment.getExternalStorageDirectory() + File.separator
						+ "zhjy", "temp.jpg");
				startPhotoZoom(uri);
				break;
			case PHOTOZOOM:
				// The gallery returns a content URI; the DATA column gives its file path, and the
				// URI's own path is used when the provider returns no cursor.
				uri = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				String picturePath;
				if (cursor == null) {
					picturePath = uri.getPath();
				} else {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
				}
				// Compares the file extension case-insensitively against Constant.IMAGETYPE; a
				// non-image pick is dropped silently and no crop starts.
				boolean isImage = false;
				String fileType = Utils.fileType(picturePath);
				for (String type : Constant.IMAGETYPE) {
					if (type.equalsIgnoreCase(fileType)) {
						isImage = true;
						break;
					}
				}
				if (isImage) {
					tempPhoto = Utils.resizeBitmap(picturePath, 800);
					uri = Utils.saveBitmapAsFile(tempPhoto, Environment.getExternalStorageDirectory() + File.separator
							+ "zhjy", "temp.jpg");
					startPhotoZoom(uri);
				}
				break;
			case PHOTORESOULT:
				if (data != null) {
					Uri sUri = data.getData();
					if (sUri != null) {
						Bitmap photo = Utils.getBitmapFromUri(this, sUri);
						// The cropped bitmap is compressed with a limit of 50 * 1024 = 51200
						// before it becomes the upload payload.
						picData = Utils.compressBitmap(photo, 300, 50 * 1024);
						head_imageView.setImageBitmap(photo);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends the image to ScreenShotActivity as image/jpeg; its result comes back as PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent(HeadImageSetActivity.this, ScreenShotActivity.class);
		intent.setDataAndType(uri, "image/jpeg");
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * 选择默认头像对话框
	 */
	private void dialog() {
		// Picking a grid item shows that resource and decodes the same resource into picData;
		// nothing is uploaded until the upload button is pressed.
		final Dialog dialog = new Dialog(HeadImageSetActivity.this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.default_head_image_layout);
		GridView gridView = (GridView) dialog.findViewById(R.id.default_head_gridView);
		gridView.setAdapter(new ImageAdapter(this, Constant.getDefaultHeadList()));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				head_imageView.setImageResource(Constant.getDefaultHeadList().get(position));
				Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), Constant.getDefaultHeadList().get(position));

				picData = Utils.compressBitmap(myBitmap, 300, 50 * 1024);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void updateDialog() {
		updateDialog = new Dialog(HeadImageSetActivity.this, R.style.dialog);
		updateDialog.setContentView(R.layout.dialog_update_head_layout);
		TextView checking = (TextView) updateDialog.findViewById(R.id.checking_new_version_textView);
		checking.setText("卖力上传头像中…");
		Button btn = (Button) updateDialog.findViewById(R.id.cancel_update_head_button);
		// Cancel enables the upload button again and cancels the HttpListView task with
		// interruption, so callBackFunction may never run for that request.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				head_image_btn.setEnabled(true);
				if (updateDialog != null) {
					updateDialog.dismiss();
				}
				if (httpListView != null) {
					httpListView.cancel(true);
				}
			}
		});
		updateDialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * A null result means the request failed. Any result other than "success" means the server
	 * refused. In every case 1 outcome the progress dialog is dismissed and the button is enabled
	 * again.
	 */
	@Override
	public Object callBackFunction(String result, int requestCode) {
		switch (requestCode) {
		case 1:// 上传头像
			if (result != null) {
				JsonUtil<Identity> jsonUtil = new JsonUtil<Identity>();
				String res = jsonUtil.parseStringFomrJson(result, "result");
				if (res != null && "success".equals(res)) {
					// Remarks arrive in a separate identityContentList and are matched to
					// identities by identity_id; a JSON error stops the matching, but the list is
					// still stored.
					List<Identity> iList = jsonUtil.parseArrayFromJson(result, Identity.class, "identityList");
					try {
						JSONObject obj = new JSONObject(result);
						JSONArray remarks = obj.getJSONArray("identityContentList");
						for (int i = 0; i < remarks.length(); i++) {
							JSONObject remark = remarks.getJSONObject(i);
							long id = remark.getLong("identity_id");
							for (Identity identity : iList) {
								if (id == identity.getId()) {
									identity.setRemark(remark.getString("remark"));
								}
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					((MainApplication) getApplication()).setIdentityList(iList);
					// The replaced list is saved to the local database together with the current
					// user.
					SetHeadDBHelper setHeadDBHelper = new SetHeadDBHelper(this);
					setHeadDBHelper.saveLoginIdentitys(iList, user);

					// Read again because the identity list was just replaced, so the head URL
					// belongs to the new image.
					identity = ((MainApplication) getApplication()).getCurrentIdentity();

					// Writes picData to the cache path that AsyncGetHeadImage checks first, so the
					// next load of this screen skips the download.
					setHeadImageFile(identity.getHeadUrl(), "original");

					Utils.showToast(HeadImageSetActivity.this, "哦也，头像设置成功了！");
					setResult(RESULT_OK);
					finish();
					Utils.exitAnim(HeadImageSetActivity.this);
				} else {
					Utils.showToast(HeadImageSetActivity.this, "糟糕，头像上传失败了…");
				}
			} else {
				Utils.showToast(HeadImageSetActivity.this, "您的网络连接好像有问题，检查下吧！");
			}
			if (updateDialog != null) {
				updateDialog.dismiss();
			}
			head_image_btn.setEnabled(true);
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * 保存头像文件
	 * 
	 * @param headUrl
	 * @param size
	 */
	private void setHeadImageFile(String headUrl, String size) {
		// Example: headUrl "img/7" gives the file .../zhjy/data/head_img/original/7.png; the
		// directories are created if they are missing.
		if (picData != null) {
			String path = Environment.getExternalStorageDirectory() + File.separator + "zhjy" + File.separator + "data"
					+ File.separator + "head_img" + File.separator + size + File.separator;
			String[] fileName = headUrl.split("/");
			File dir = new File(path);
			dir.mkdirs();
			Utils.getFileFromBytes(picData, path + fileName[fileName.length - 1] + ".png");
		}
	}

	/**
	 * Loads the current head image from the local cache, or downloads and caches it, and falls
	 * back to head_1 when neither works.
	 */
	private class AsyncGetHeadImage extends AsyncTask<String, String, String> {
		private Bitmap bitmap;
		private String path;
		private String size;
		private String fileName;

		/**
		 * The folder layout matches setHeadImageFile, so files written there are found here.
		 */
		public AsyncGetHeadImage(String size) {
			this.path = Environment.getExternalStorageDirectory() + File.separator + "zhjy" + File.separator + "data"
					+ File.separator + "head_img" + File.separator + size + File.separator;
			this.size = size;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// A null URL or the literal "null" skips both the cache and the network, which
				// leaves bitmap null for onPostExecute.
				if (params[0] != null && !params[0].equals("null")) {
					fileName = params[0].split("/")[params[0].split("/").length - 1] + ".png";
					File file = new File(path + fileName);
					if (file.exists()) {
						this.bitmap = BitmapFactory.decodeFile(path + fileName);
					} else {
						// Example: headUrl "img/7" with size "original" requests OLDHOST +
						// "img/7/original/7.png".
						String temp = Constant.HTTP.OLDHOST + params[0] + File.separator + size + File.separator + fileName;
						File dir = new File(path);
						dir.mkdirs();
						URL imgUrl = new URL(temp);
						HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
						conn.setDoInput(true);
						conn.connect();
						InputStream inputStream = conn.getInputStream();
						bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
						conn.disconnect();
						// Saved as JPEG even though the name ends in .png; later runs read it back
						// with decodeFile.
						if (bitmap != null) {
							new File(path + fileName).createNewFile();
							FileOutputStream out = new FileOutputStream(path + fileName);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.close();
						} else {
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.head_1);
						}
					}
				}
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// I/O errors are only printed and leave bitmap null; onPostExecute does not use the
			// returned path.
			return path + fileName;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread and replaces head_1 in picData with the loaded image, so an
			// upload without a new pick resends the current head.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.head_1);
			}
			picData = Utils.compressBitmap(bitmap, 300, 50 * 1024);
			head_imageView.setImageBitmap(bitmap);
		}
	}
}
