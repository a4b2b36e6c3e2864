/*
 * Shows a one-time guide as pages of a ViewFlipper that the user turns by swiping, then moves on
 * to the next screen. Touches that reach the activity go to a GestureDetector, and its fling
 * callback moves one page, stopping at the first and last page. The start button stores
 * Constant.CHECKED under Constant.GUIDE in the "zhjy" preferences. It then picks the next screen
 * from the current user's activation state and any pending notify data, and finishes this activity
 * on every path.
 */
package com.quatetix.zhjy.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.quatetix.zhjy.android.v2.MainApplication;
import com.quatetix.zhjy.android.v2.R;
import com.quatetix.zhjy.android.v2.activity.message.SessionViewActivity;
import com.quatetix.zhjy.android.v2.activity.util.Constant;
import com.quatetix.zhjy.android.v2.activity.util.LoginInfoSet;
import com.quatetix.zhjy.android.v2.activity.util.SharedPreferenceUtils;
import com.quatetix.zhjy.android.v2.activity.util.Utils;
import com.quatetix.zhjy.android.v2.entity.User;

/**
 * 第一次登录的引导页，左右滑动翻页，点开始后不再显示
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	/** 引导页 **/
	private ViewFlipper viewFlipper;
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		viewFlipper = (ViewFlipper) findViewById(R.id.animLayout);
		findViewById(R.id.startBtn).setOnClickListener(this);
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// 向左滑到下一页，向右滑回上一页
						if (e2.getX() < e1.getX()) {
							if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
								viewFlipper.showNext();
							}
						} else if (viewFlipper.getDisplayedChild() > 0) {
							viewFlipper.showPrevious();
						}
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is returned, so a recognised gesture consumes the event.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.startBtn) {
			// 记下已看过引导页
			SharedPreferenceUtils.putString(this, "zhjy", Constant.GUIDE,
					Constant.CHECKED);
			// 与LoginInfoSet中不显示引导页时的跳转相同
			MainApplication application = (MainApplication) getApplication();
			User user = application.getCurrentUser();
			Intent intent;
			// A user with no activation time goes to HeadImageActivity first. An activated user
			// with pending notify data is handed to LoginInfoSet.checkNotify instead of the
			// session list, and that path skips the transition animation.
			if (user.getActivatedAt() == null) {
				intent = new Intent(this, HeadImageActivity.class);
			} else {
				if (application.getNotifyData() != null) {
					LoginInfoSet.checkNotify(application, this);
					finish();
					return;
				}
				intent = new Intent(this, SessionViewActivity.class);
			}
			startActivity(intent);
			finish();
			Utils.enterAnim(this);
		}
	}
}
