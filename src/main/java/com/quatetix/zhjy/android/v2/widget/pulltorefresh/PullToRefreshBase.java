package com.quatetix.zhjy.android.v2.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable view (made by the subclass) between a header and a footer label. Pulled down at
 * its top, the header grows; released once it is full height, it shows "refreshing" and calls
 * onRefresh. Pulled up at its end, the footer does the same and calls onLoadMore. The label stays
 * until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	static final int MODE_PULL_UP_TO_REFRESH = 0x2;

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	/** The label grows by half the finger's travel. */
	private static final float FRICTION = 2.0f;

	public interface OnRefreshListener {
		/** Pulled down at the top. */
		public void onRefresh();

		/** Pulled up at the end. */
		public void onLoadMore();
	}

	T mRefreshableView;
	private TextView mHeaderView;
	private TextView mFooterView;
	/** MODE_PULL_DOWN_TO_REFRESH or MODE_PULL_UP_TO_REFRESH: the pull under way. */
	private int mCurrentMode;
	private int mState = PULL_TO_REFRESH;
	private boolean mIsPullToRefreshEnabled = true;
	private boolean mIsBeingDragged;
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchSlop;
	private int mRefreshHeight;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderView = createLabel(context);
		mFooterView = createLabel(context);
		mRefreshableView = createRefreshableView(context);

		addView(mHeaderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addView(mRefreshableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
	}

	private TextView createLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.DKGRAY);
		return label;
	}

	/** Makes the view that scrolls between the labels. */
	protected abstract T createRefreshableView(Context context);

	/** Whether the view shows its very top, so a pull down may begin. */
	protected abstract boolean isReadyForPullDown();

	/** Whether the view shows its very end, so a pull up may begin. */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * While disabled (e.g. during a request), pulls are left to the scrollable view.
	 */
	public void setPullToRefreshEnabled(boolean enable) {
		mIsPullToRefreshEnabled = enable;
	}

	/**
	 * Hides the label of the refresh or load that was running.
	 */
	public void onRefreshComplete() {
		if (mState != PULL_TO_REFRESH) {
			mState = PULL_TO_REFRESH;
			setLabelHeight(mHeaderView, 0);
			setLabelHeight(mFooterView, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mIsPullToRefreshEnabled || mState == REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionY = mLastMotionY = ev.getY();
			mLastMotionX = ev.getX();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsBeingDragged) {
				break;
			}
			float dy = ev.getY() - mLastMotionY;
			float dx = ev.getX() - mLastMotionX;
			if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
				if (dy > 0 && isReadyForPullDown()) {
					mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
					mIsBeingDragged = true;
					mInitialMotionY = ev.getY();
				} else if (dy < 0 && isReadyForPullUp()) {
					mCurrentMode = MODE_PULL_UP_TO_REFRESH;
					mIsBeingDragged = true;
					mInitialMotionY = ev.getY();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		default:
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mIsBeingDragged) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			pullEvent(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			if (mState == RELEASE_TO_REFRESH) {
				startRefreshing();
			} else {
				setLabelHeight(getCurrentLabel(), 0);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private TextView getCurrentLabel() {
		return mCurrentMode == MODE_PULL_DOWN_TO_REFRESH ? mHeaderView : mFooterView;
	}

	private void pullEvent(float y) {
		float distance = mCurrentMode == MODE_PULL_DOWN_TO_REFRESH ? y - mInitialMotionY : mInitialMotionY - y;
		int height = Math.round(Math.max(0, distance) / FRICTION);
		boolean down = mCurrentMode == MODE_PULL_DOWN_TO_REFRESH;
		TextView label = getCurrentLabel();
		setLabelHeight(label, height);
		if (height >= mRefreshHeight) {
			mState = RELEASE_TO_REFRESH;
			label.setText(down ? "松开刷新" : "松开加载更多");
		} else {
			mState = PULL_TO_REFRESH;
			label.setText(down ? "下拉刷新" : "上拉加载更多");
		}
	}

	private void startRefreshing() {
		mState = REFRESHING;
		TextView label = getCurrentLabel();
		setLabelHeight(label, mRefreshHeight);
		label.setText(mCurrentMode == MODE_PULL_DOWN_TO_REFRESH ? "正在刷新..." : "正在加载...");
		if (mOnRefreshListener != null) {
			if (mCurrentMode == MODE_PULL_DOWN_TO_REFRESH) {
				mOnRefreshListener.onRefresh();
			} else {
				mOnRefreshListener.onLoadMore();
			}
		}
	}

	private void setLabelHeight(TextView label, int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) label.getLayoutParams();
		lp.height = height;
		label.setLayoutParams(lp);
	}
}
