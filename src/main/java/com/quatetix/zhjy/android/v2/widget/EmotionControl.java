/*
 * Compound input bar for composing a message. It inflates its own layout with a text field, a
 * paged grid of emotion icons with page dots, an attachment panel with camera and gallery buttons,
 * and a thumbnail of an attached image. The face and attachment panels open from their buttons and
 * both close when the text field is touched. Picked icons go in at the cursor, while the send
 * button and the attached image are wired by the host through the public setters. initActivity
 * must be called before the camera, gallery or preview actions, which start activities through it.
 */
package com.quatetix.zhjy.android.v2.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.adapter.FaceImageAdapter;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.EmotionUtils;
import com.quatetix.zhjy.android.v2.activity.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class EmotionControl extends LinearLayout implements View.OnClickListener {
	
	private Activity activity;
	
	private LinearLayout message_attactment_control;
	private Button message_attactment_btn;
	private Button messageFace;
	
	private SmiliesEditText message_content;
	private Button message_send;
	private Button messagePhoto;
	private Button messagePic;
	private LinearLayout message_face_control;
	private GridView gridView;
	private FrameLayout message_img_control;
	private ImageView message_send_img;
	
	private ImageView[] dots;
	private GridViewScrollLayout curPage;
	/**
	 * Number of emotion pages; initDots expects at least this many dot images in the cousorLayout
	 * container.
	 */
	public final int pageCount = 2;
	private int PageCount;
	
	private ImageView imageView;
	private String imageBigPath;
	
	
	public EmotionControl(Context context) {
		super(context);
		init();
	}
	

	@SuppressLint("NewApi")
	public EmotionControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	

	public EmotionControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.emotion_control, this);
		
		message_content = (SmiliesEditText) findViewById(R.id.message_content);
		
		message_send = (Button) findViewById(R.id.message_send_btn);
		
		messagePhoto = (Button) findViewById(R.id.message_photo_btn);
		messagePhoto.setOnClickListener(this);
		
		message_img_control = (FrameLayout) findViewById(R.id.message_img_control);
		
		messagePic = (Button) findViewById(R.id.message_pic_btn);
		messagePic.setOnClickListener(this);
		
		message_attactment_btn = (Button) findViewById(R.id.message_attactment_btn);
		message_attactment_btn.setOnClickListener(this);
		message_send_img = (ImageView) findViewById(R.id.message_send_img);
		
		message_attactment_control = (LinearLayout) findViewById(R.id.message_attactment_control);
		
		messageFace = (Button) findViewById(R.id.message_face_btn);
		messageFace.setOnClickListener(this);
		
		message_face_control = (LinearLayout) findViewById(R.id.message_face_control);
		
		curPage =  (GridViewScrollLayout) findViewById(R.id.scrollLayout);
		
		initFace();
		
		// Returning false lets the text field still handle the touch, so focus and the keyboard
		// work as usual while the panels close.
		message_content.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(message_face_control.getVisibility() == View.VISIBLE || message_attactment_control.getVisibility() == View.VISIBLE) {
					message_face_control.setVisibility(View.GONE);
					message_attactment_control.setVisibility(View.GONE);
				}
				return false;
			}
		});
	}
	
	
	
	public void initActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only reached after setMessagePicListener(null), because init does not register this view
		// on the thumbnail.
		case R.id.message_send_img:
			Utils.preview(activity, imageBigPath, true, 3, false);
			break;
		

		case R.id.message_attactment_btn:
			// Toggles the attachment panel; opening it hides the keyboard, and the face panel is
			// closed either way.
			if(message_attactment_control.getVisibility() == View.GONE) {
				message_attactment_control.setVisibility(View.VISIBLE);				
				hideInput();
			} else {
				message_attactment_control.setVisibility(View.GONE);
			}
			message_face_control.setVisibility(View.GONE);
			break;
			
		case R.id.message_face_btn:
			// Unlike the attachment button this only opens its panel and leaves the keyboard as it
			// is.
			message_face_control.setVisibility(View.VISIBLE);
			message_attactment_control.setVisibility(View.GONE);
			break;
			
		case R.id.message_photo_btn:
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
			// The camera writes its full image to zhjy.jpg in external storage; the host activity
			// gets the result under request code 2, and a gallery pick arrives under code 1.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "zhjy.jpg")));  
			activity.startActivityForResult(cameraIntent, 2);  
			break;
			
		case R.id.message_pic_btn:
			Intent pickIntent = new Intent(Intent.ACTION_PICK, null);  
			pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
			activity.startActivityForResult(pickIntent, 1);  
			break;

		default:
			break;
		}
		
	}
	
	private void initFace() {
		imageView = new ImageView(getContext());
		android.view.ViewGroup.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);

		curPage.setPageListener(new GridViewScrollLayout.PageListener() {
			public void page(int page) {
			}
		});

		setGrid();
	}

	private void setGrid() {
		initDots();
		PageCount = pageCount;
		// gridView is null before the first pass, so old pages are cleared only when the grid is
		// rebuilt.
		if (gridView != null)
			curPage.removeAllViews();

		for (int i = 0; i < PageCount; i++) {
			ArrayList<Integer> tempList = new ArrayList<Integer>();
			// Page i takes face indices PAGESIZE*i up to PAGESIZE*(i+1)-1; with a page size of 20,
			// page 1 holds 20 to 39. Indices past the end of FACE_PIC are skipped, so the last
			// page may be short.
			for (int j = Constant.Faces.PAGESIZE*i; j < Constant.Faces.PAGESIZE*(i+1); j++) {
				if (j < Constant.Faces.FACE_PIC.size())
					tempList.add(Constant.Faces.FACE_PIC.get(j));
			}

			gridView = new GridView(getContext());
			gridView.setAdapter(new FaceImageAdapter(getContext(), tempList));
			gridView.setNumColumns(6);
			gridView.setHorizontalSpacing(2);
			gridView.setVerticalSpacing(2);
			gridView.setOnItemClickListener(gridListener);
			curPage.addView(gridView);
		}
	}

	private void initDots() {
		LinearLayout cousorLayout = (LinearLayout) findViewById(R.id.cousorLayout);

		// Each of the first pageCount children of the container must be an ImageView, or the cast
		// fails.
		dots = new ImageView[pageCount];
		for (int i = 0; i < pageCount; i++) {
			dots[i] = (ImageView) cousorLayout.getChildAt(i);
			dots[i].setEnabled(true);// 都设为未选中
			dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
		}
		dots[0].setEnabled(false);// 第一个设为选中状态
		curPage.initDots(dots);
	}

	public AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Maps a cell on the current page to its index in the full key table; position 3 on
			// screen 1 with a page size of 20 gives 23.
			int gridID = position + Constant.Faces.PAGESIZE * curPage.getCurScreen();
			int cursor = message_content.getSelectionStart();

			// 空键值表示删除键
			if (Constant.Faces.PIC_KEY[gridID].equals("")) {
				// Deletes the one character before the cursor; with empty text or the cursor at
				// the start nothing happens.
				if (message_content.getText().toString() != null
						&& !message_content.getText().toString().equals("")
						&& cursor > 0) {
					message_content.getText().delete(cursor - 1, cursor);
				}
			} else {
				// Any other key is converted by EmotionUtils and inserted at the cursor position.
				message_content.getText().insert(
						cursor,
						EmotionUtils.convertEmotionForEditText(
								Constant.Faces.PIC_KEY[gridID],
								EmotionControl.this.getContext()));
			}
		}
	};
	
	

	/**
	 * Path used by the built-in thumbnail preview; setMessageImage does not change it.
	 */
	public void setImageBigPath(String imagePath) {
		this.imageBigPath = imagePath;
	}
	
	/**
	 * Empties the text and hides the thumbnail area, the keyboard and both panels.
	 */
	public void clear() {
		message_content.setText("");
		message_img_control.setVisibility(View.GONE);
		hide();
	}
	
	public Editable getText() {
		return message_content.getText();
	}
	
	public void setText(String text) {
		message_content.setText(text);
		// The whole new content goes through the emotion conversion, whereas grid picks are
		// converted one key at a time.
		EmotionUtils.convertEmotionForEditText(message_content);
	}
	
	public void hide() {
		hideInput();
		message_face_control.setVisibility(View.GONE);
		message_attactment_control.setVisibility(View.GONE);
	}
	
	public void hideInput() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(message_content.getWindowToken(), 0);
	}
	
	public void setMessageSendListener(OnClickListener listener) {
		message_send.setOnClickListener(listener);
	}
	
	public void setMessagePicListener(OnClickListener listener) {
		// Null restores this view's own handler, which previews imageBigPath.
		if(listener == null) {
			message_send_img.setOnClickListener(this);
		} else {
			message_send_img.setOnClickListener(listener);
		}
	}
	
	public void setMessageSendEnable(boolean isEnable) {
		message_send.setEnabled(isEnable);
	}
	
	/**
	 * Shows the thumbnail area; clear and removeMessageImage hide it again.
	 */
	public void setMessageImage(Bitmap bitmap) {
		message_send_img.setImageBitmap(bitmap);
		message_img_control.setVisibility(View.VISIBLE);
	}

	/**
	 * Takes the attached image away again.
	 */
	public void removeMessageImage() {
		message_send_img.setImageBitmap(null);
		message_img_control.setVisibility(View.GONE);
	}

}
