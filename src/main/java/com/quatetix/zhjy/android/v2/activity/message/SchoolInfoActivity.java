/*
 * Shows a school's recent news, its introduction and a paged strip of pictures, with one dot per
 * page, for the SchoolEntity passed in the "school" extra. onCreate binds the views before
 * initData reads the entity, because initData writes into them. setGrid builds one page and one
 * dot per picture path, and initDots then marks the first dot.
 */
package com.quatetix.zhjy.android.v2.activity.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.entity.SchoolEntity;
import com.quatetix.zhjy.android.v2.activity.util.AsyncMessageImageLoad;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.widget.GridViewScrollLayout;

import java.io.File;

public class SchoolInfoActivity extends Activity {
	/**
	 * Replaced in initData by the number of picture paths.
	 */
	private int pageCount=1;

	private TextView title;
	private ImageView schoolPic;
	private TextView schoolJinKuang;
	private TextView schoolJianJie;
	MainApplication	application;
	private GridViewScrollLayout scrollLayout;

	private ImageView[] dots;

	LinearLayout cousorLayout;
	private SchoolEntity school;

	private Button backBtn;


	private static final int INIDCODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_info);
		application=(MainApplication) getApplication();
		findViews();
		// The extra must be present; initData dereferences it without a null check.
		school=(SchoolEntity)getIntent().getSerializableExtra("school");
		initData();
	}

	private void initData(){
		String jinkuang=school.getJinkuang();
		// Empty values show placeholder text instead of a blank area.
		if(Utils.isEmpty(jinkuang)){
			schoolJinKuang.setText("暂无近况");
		}else{
			schoolJinKuang.setText(school.getJinkuang());
		}
		String jianjie=school.getJianjie();
		if(Utils.isEmpty(jianjie)){
			schoolJianJie.setText("暂无简介");
		}else{
			schoolJianJie.setText(jianjie);
		}
		pageCount=school.getPics().size();
		// With no pictures the pager and dot row are hidden and setGrid is never run, so initDots
		// never meets an empty array.
		if(pageCount==0){
			scrollLayout.setVisibility(View.GONE);
			cousorLayout.setVisibility(View.GONE);
			ImageView school_info_pic_null = (ImageView)findViewById(R.id.school_info_pic_null);
			school_info_pic_null.setVisibility(View.GONE);	
		}else{
			initImage();
		}
	}


	private void findViews() {
		scrollLayout = (GridViewScrollLayout) this.findViewById(R.id.scrollLayout);
		schoolJinKuang=(TextView) this.findViewById(R.id.school_info_jingkuang);
		schoolJianJie=(TextView) this.findViewById(R.id.school_info_jianjie);
		cousorLayout = (LinearLayout) findViewById(R.id.cousorLayout);

		//顶部标题
		title = (TextView) findViewById(R.id.title);
		title.setText("学校信息");

		backBtn = (Button) this.findViewById(R.id.back);
		backBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						SchoolInfoActivity.this.finish();
						Utils.exitAnim(SchoolInfoActivity.this);
					}
				}
		);
	}

	private void initImage(){
		scrollLayout.setPageListener(
				new GridViewScrollLayout.PageListener(){
					@Override
					public void page(int pageIndex) {
					}
				});
		setGrid();
	}

	private void setGrid(){
		dots = new ImageView[pageCount];
		for (int i = 0;i<pageCount; i++){
			RelativeLayout picLayout = getSchoolPic();
			dots[i]=getImageView();
			String path = school.getPics().get(i);
			if(path!=null){
				// The file name is the last path segment; for path "a/b/c", name is "c", the image
				// is cached under "<identity id>/school/c.jpg" and fetched from OLDHOST +
				// "a/b/c/thumb/c.png".
				String name=path.split("/")[path.split("/").length-1];
				AsyncMessageImageLoad imageLoad=new
						AsyncMessageImageLoad(application.getCurrentIdentity().getId()+File.separator+"school"+File.separator,
								name+".jpg",
								this,
								(ImageView) picLayout.findViewById(R.id.school_info_pic),
								(ProgressBar) picLayout.findViewById(R.id.school_info_load_pic_progress_bar));
				imageLoad.execute(new String[]{Constant.HTTP.OLDHOST+path+File.separator+"thumb"+File.separator+name+".png"});
			}
			// A null path still adds an empty page and a dot, so page i and dot i stay aligned.
			scrollLayout.addView(picLayout);
			cousorLayout.addView(dots[i]);
			scrollLayout.initDots(dots);
		}
		initDots();
	}

	private ImageView getImageView(){
		ImageView imageView = new ImageView(this);
		// The 10 in rightMargin is in pixels, since LayoutParams margins are pixel values.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = 10;
		params.gravity = Gravity.CENTER;
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.dot));
		imageView.setLayoutParams(params);
		return imageView;
	}

	private RelativeLayout getSchoolPic(){
		RelativeLayout view=(RelativeLayout)LayoutInflater.from(this).inflate(R.layout.activity_school_info_pic_item, null);
		return view;
	}

	/**设置选中的tip的背景 */
	private void initDots(){
		dots=new ImageView[pageCount];
		for (int i = 0;i<pageCount; i++){
			dots[i]=(ImageView)cousorLayout.getChildAt(i);
			dots[i].setEnabled(true);
			dots[i].setTag(i);
		}
		dots[0].setEnabled(false);
		scrollLayout.initDots(dots);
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
	public void onBackPressed() {
		super.onBackPressed();
		Utils.exitAnim(this);
	}
}
