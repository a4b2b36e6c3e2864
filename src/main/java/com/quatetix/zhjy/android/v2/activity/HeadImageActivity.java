/*
 * Lets a newly registered user pick a head image from the camera, the gallery or a built-in list,
 * uploads it, and stores the identities the server returns. picData holds the bytes to upload. It
 * starts as the head_1 raw resource. It is replaced either by a default picked from the grid
 * dialog, or by the camera/gallery path: resize, save to zhjy/temp.jpg, crop in
 * ScreenShotActivity, compress. setHeadImage sends picData Base64-encoded with the identity and
 * user ids. callBackFunction merges remarks into the returned identity list, saves the list to the
 * application and the database, writes picData to external storage and moves to
 * SessionViewActivity, where Skip also goes directly.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.HttpListView;
import com.quatetix.zhjy.android.v2.activity.util.ImageViewUtil;
import com.quatetix.zhjy.android.v2.activity.util.JsonUtil;
import com.quatetix.zhjy.android.v2.activity.util.NetConnnection;
import com.quatetix.zhjy.android.v2.activity.util.SetHeadDBHelper;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.Identity;
import com.quatetix.zhjy.android.v2.entity.User;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册-头像
 * 
 *
 */
public class HeadImageActivity extends Activity implements View.OnClickListener,
		HttpListView.HttpHandler {

	/*** 拍照 **/
	public static final int PHOTOHRAPH = 1;
	/*** 从本地选择 **/
	public static final int PHOTOZOOM = 2;
	/*** 结果 **/
	public static final int PHOTORESOULT = 3;
	/**
	 * MIME type given to the gallery pick intent so that any image type is offered.
	 */
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int NONE = 0;
	/** 跳过 **/
	private Button skip_btn;
	/** 设置头像 **/
	private Button head_image_btn;
	/** 从相机拍摄 **/
	private Button take_photo_btn;
	/** 从本地选择 **/
	private Button local_image_btn;
	/** 默认头像 **/
	private Button default_image_btn;
	/** 标题 **/
	private TextView title;
	/***
	 * 头像
	 */
	private ImageView head_imageView;
	private Identity identity;
	private User user;
	/**
	 * Bytes that setHeadImage uploads and setHeadImageFile writes; each picker path overwrites
	 * them, and they stay null only if reading the default resource fails.
	 */
	private byte[] picData;

	/**
	 * A single Toast is reused for the no-SD-card message; onClick cancels it before showing it,
	 * so repeated taps restart it instead of queueing copies.
	 */
	private Toast toast;

	/**
	 * Kept in a field so the upload dialog's cancel button can cancel the running request.
	 */
	private HttpListView httpListView;

	private Dialog updateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_head_image);

		setUpViews();
		setUpListeners();
		// 默认头像
		InputStream is = getResources().openRawResource(R.drawable.head_1);
		try {
			// Until the user chooses another image, these default head_1 bytes are what gets
			// uploaded; a read failure is only printed.
			picData = Utils.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setUpViews() {
		skip_btn = (Button) findViewById(R.id.skip);
		head_image_btn = (Button) findViewById(R.id.head_image_btn);
		take_photo_btn = (Button) findViewById(R.id.take_photo_btn);
		local_image_btn = (Button) findViewById(R.id.local_image_btn);
		default_image_btn = (Button) findViewById(R.id.default_image_btn);
		title = (TextView) findViewById(R.id.title);
		head_imageView = (ImageView) findViewById(R.id.head_imageView);
		identity = ((MainApplication) getApplication()).getCurrentIdentity();
		user = ((MainApplication) getApplication()).getCurrentUser();
		toast = Toast.makeText(HeadImageActivity.this, "SD卡不可用", Toast.LENGTH_SHORT);
		title.setText(getResources().getString(R.string.head_image_title));

	}

	private void setUpListeners() {
		skip_btn.setOnClickListener(this);
		head_image_btn.setOnClickListener(this);
		take_photo_btn.setOnClickListener(this);
		local_image_btn.setOnClickListener(this);
		default_image_btn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Read on every click, though only the camera and gallery branches use it.
		String status = Environment.getExternalStorageState();
		switch (v.getId()) {
		case R.id.skip:
			intent = new Intent(HeadImageActivity.this,
					SessionViewActivity.class);
			startActivity(intent);
			finish();
			Utils.enterAnim(this);
			break;
		case R.id.take_photo_btn:
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its photo to temp.jpg at the root of external storage, and
				// onActivityResult reads it back from that same path for PHOTOHRAPH.
				File file = new File(Environment.getExternalStorageDirectory(),
						"temp.jpg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, PHOTOHRAPH);
				Utils.enterAnim(this);
			} else {
				toast.cancel();
				toast.show();
			}
			break;
		case R.id.local_image_btn:
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_UNSPECIFIED);
				startActivityForResult(intent, PHOTOZOOM);
				Utils.enterAnim(this);
			} else {
				toast.cancel();
				toast.show();
			}
			break;
		case R.id.default_image_btn:
			dialog();
			break;
		case R.id.head_image_btn:
			// Without a network the tap does nothing here.
			if (NetConnnection.isNetworkAvailable(HeadImageActivity.this)) {
				// 设置头像
				setHeadImage();
				
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * 设置登录用户的头像
	 */
	private void setHeadImage() {
		// The progress dialog is shown and the button disabled before the request;
		// callBackFunction undoes both for any case-1 outcome, and the dialog's cancel button also
		// re-enables the button.
		updateDialog();
		head_image_btn.setEnabled(false);
		String url = Constant.HTTP.HOST + "set_head_img.action";
		String identity_id = String.valueOf(identity.getId());
		// picData is sent as a Base64 string in the imgStr form field.
		String imgStr = Utils.getBASE64(picData);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("identity_id", identity_id));
		params.add(new BasicNameValuePair("user_id", String.valueOf(user
				.getId())));
		params.add(new BasicNameValuePair("imgStr", imgStr));
		httpListView = new HttpListView(HeadImageActivity.this, url,
				params);
		httpListView.execute("1");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled camera or picker, leaves picData
		// and the preview unchanged.
		if (resultCode == RESULT_OK) {
			Uri uri;
			Bitmap photo;
			switch (requestCode) {
			case PHOTOHRAPH:// 拍照
				// Camera and gallery images are both resized with a limit of 800 and rewritten to
				// zhjy/temp.jpg before cropping, so the crop screen always receives a URI for that
				// file.
				photo = Utils.resizeBitmap(
						Environment.getExternalStorageDirectory()
								+ "/temp.jpg", 800);
				uri = Utils.saveBitmapAsFile(photo,
						Environment.getExternalStorageDirectory()
								+ File.separator + "zhjy", "temp.jpg");
				startPhotoZoom(uri);
				break;
			case PHOTOZOOM:// 从本地选择
				uri = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, filePathColumn,
						null, null, null);
				String picturePath;
				// A null cursor means the URI could not be queried for its DATA column, so the
				// URI's own path is used as the file path.
				if (cursor == null) {
					picturePath = uri.getPath();
				} else {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
				}
				String fileType = Utils.fileType(picturePath);
				boolean isImage = false;
				// The extension from Utils.fileType is compared case-insensitively with each entry
				// of Constant.IMAGETYPE; a file that matches none is dropped without a message.
				for (String imageType : Constant.IMAGETYPE) {
					if (imageType.equalsIgnoreCase(fileType)) {
						isImage = true;
						break;
					}
				}
				if (isImage) {
					// 要上传的文件
					photo = Utils.resizeBitmap(picturePath, 800);
					uri = Utils.saveBitmapAsFile(photo,
							Environment.getExternalStorageDirectory()
									+ File.separator + "zhjy", "temp.jpg");
					startPhotoZoom(uri);

				} 
				break;
			case PHOTORESOULT:// 结果
				if (data != null) {
					Uri sUri = data.getData();
					if (sUri != null) {
						Bitmap bitmap = Utils.getBitmapFromUri(
								HeadImageActivity.this, sUri);
						// The cropped bitmap is shown as is, while picData gets a compressed copy
						// made with the arguments 300 and 51200 (50 × 1024).
						picData = Utils.compressBitmap(bitmap, 300, 50 * 1024);
						head_imageView.setImageBitmap(bitmap);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent(HeadImageActivity.this,
				ScreenShotActivity.class);
		// The crop result comes back under PHOTORESOULT, and its data URI points at the cropped
		// image.
		intent.setDataAndType(uri, "image/jpeg");
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * 从默认头像中选择
	 */
	private void dialog() {
		final Dialog dialog = new Dialog(HeadImageActivity.this,
				R.style.FullHeightDialog);
		dialog.setContentView(R.layout.default_head_image_layout);
		GridView gridView = (GridView) dialog
				.findViewById(R.id.default_head_gridView);
		// The adapter and the click handler both index Constant.getDefaultHeadList(), so a grid
		// position maps to the resource at that same index.
		gridView.setAdapter(new ImageAdapter(HeadImageActivity.this,
				Constant.getDefaultHeadList()));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				head_imageView.setImageResource(Constant.getDefaultHeadList()
						.get(position));
				ImageViewUtil.setRoundedCornerBitmap(head_imageView);
				Bitmap myBitmap = BitmapFactory.decodeResource(
						HeadImageActivity.this.getResources(),
						Constant.getDefaultHeadList().get(position));
				// Picking a default replaces picData using the same compression as cropped photos;
				// nothing is uploaded until the set-head button is tapped.
				picData = Utils.compressBitmap(myBitmap, 300, 50 * 1024);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/***
	 * 头像上传中的dialog
	 */
	private void updateDialog() {
		// A new dialog is created for each upload and kept in updateDialog so that
		// callBackFunction can dismiss it.
		updateDialog = new Dialog(HeadImageActivity.this, R.style.dialog);
		updateDialog.setContentView(R.layout.dialog_update_head_layout);
		TextView textView = (TextView) updateDialog
				.findViewById(R.id.checking_new_version_textView);
		textView.setText("卖力上传头像中…");
		Button btn = (Button) updateDialog
				.findViewById(R.id.cancel_update_head_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling re-enables the button, dismisses the dialog and cancels the task with
				// interruption allowed.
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

	@Override
	public Object callBackFunction(String result, int requestCode) {
		switch (requestCode) {
		case 1:
			if (result != null) {
				JsonUtil<Identity> jsonUtil = new JsonUtil<Identity>();
				String content = jsonUtil.parseStringFomrJson(result, "result");
				if (content.equals("success")) {
					// The identityList array becomes the new identity list, and
					// identityContentList supplies remarks that are matched to it by identity_id.
					List<Identity> iList = jsonUtil.parseArrayFromJson(result,
							Identity.class, "identityList");
					try {
						JSONArray remarks = new JSONObject(result)
								.getJSONArray("identityContentList");
						// Each remark is copied onto every identity with the same id, and remarks
						// whose id matches no identity are ignored. A JSONException stops the loop
						// but keeps the remarks already set, and the list is saved anyway.
						for (int i = 0; i < remarks.length(); i++){
							JSONObject remark = remarks.getJSONObject(i);
							long id = remark.getLong("identity_id");
							for (Identity _identity : iList) {
								if (id == _identity.getId()) {
									_identity.setRemark(remark.getString("remark"));
								}
							}
							
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// 设置当前登录的情景
					((MainApplication) getApplication())
							.setCurrentIdentity(null);
					 //设置情景列表
					((MainApplication) getApplication()).setIdentityList(iList);
					// 保存所有的登录情景到数据库
					SetHeadDBHelper setHeadDBHelper = new SetHeadDBHelper(
							HeadImageActivity.this);
					// Saves the list together with the user. The current identity was cleared just
					// above and is read again after this call to get the head URL for the local
					// file.
					setHeadDBHelper.saveLoginIdentitys(iList, user);
					identity = ((MainApplication) getApplication())
							.getCurrentIdentity();
					// The uploaded bytes are written locally under the "original" type and named
					// after the last segment of the head URL.
					setHeadImageFile(identity.getHeadUrl(),
							"original");
					Utils.showToast(this, "哦也，头像设置成功了！");
					Intent intent = new Intent(HeadImageActivity.this,
							SessionViewActivity.class);
					startActivity(intent);
					finish();
					Utils.enterAnim(this);
				} else {
					Utils.showToast(this, "糟糕，头像上传失败了…");
				}
			} else {
				Utils.showToast(HeadImageActivity.this, "您的网络连接好像有问题，检查下吧！");
			}
			// Runs for success, failure and null results alike.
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
	 * 保存头像到sd卡上
	 */
	private void setHeadImageFile(String headUrl, String type) {
		// Nothing is written when picData is null.
		if (picData != null) {
			String path = Environment.getExternalStorageDirectory()
					+ File.separator + "zhjy" + File.separator + "data" + File.separator
					+ "head_img" + File.separator + type + File.separator;

			// Example: a headUrl of "img/head/u7" yields "u7" as the last element, so the file is
			// .../zhjy/data/head_img/original/u7.png; mkdirs creates any missing folders first.
			String[] fileName = headUrl.split("/");
			File dir = new File(path);
			dir.mkdirs();
			Utils.getFileFromBytes(picData, path
					+ fileName[fileName.length - 1] + ".png");
		}
	}
}
