package com.quatetix.zhjy.android.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

/**
 * Horizontal pager: each child is one full-size page, and a sideways drag or fling turns to the
 * next or previous page. Taps and vertical drags go on to the pages (e.g. a GridView of faces).
 * The dots given to initDots mark the current page: its dot is disabled, the others enabled.
 */
public class GridViewScrollLayout extends ViewGroup {

	/** Fling speed, in dp per second, that turns the page whatever the drag distance. */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mDownX;
	private float mDownY;
	private boolean mIsBeingDragged;
	private PageListener pageListener;
	private ImageView[] dots;

	public interface PageListener {
		/**
		 * Called with the index of the page turned to.
		 */
		void page(int page);
	}

	public GridViewScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	/**
	 * Takes the page dots. Entries may still be null (a caller hands over a partly filled array
	 * while it builds the pages); those are skipped.
	 */
	public void initDots(ImageView[] dots) {
		this.dots = dots;
		updateDots();
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	private void updateDots() {
		if (dots == null) {
			return;
		}
		for (int i = 0; i < dots.length; i++) {
			if (dots[i] != null) {
				dots[i].setEnabled(i != mCurScreen);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
		if (mCurScreen > getChildCount() - 1) {
			mCurScreen = Math.max(0, getChildCount() - 1);
			updateDots();
		}
		// Not during a drag or a slide, which move the pages themselves.
		if (!mIsBeingDragged && mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastMotionX = ev.getX();
			mDownY = ev.getY();
			// A press during a slide stops it and takes the drag over.
			mIsBeingDragged = !mScroller.isFinished();
			if (mIsBeingDragged) {
				mScroller.abortAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mIsBeingDragged = true;
				mLastMotionX = ev.getX();
				getParent().requestDisallowInterceptTouchEvent(true);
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
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mScroller.abortAnimation();
			mIsBeingDragged = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
			int x = (int) (getScrollX() + mLastMotionX - ev.getX());
			scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			float snapVelocity = SNAP_VELOCITY * getResources().getDisplayMetrics().density;
			if (velocityX > snapVelocity && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -snapVelocity && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				// the page that shows the most
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToScreen(mCurScreen);
			endDrag();
			break;
		default:
			break;
		}
		return true;
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
			removeCallbacks(mScrollStep);
			postOnAnimation(mScrollStep);
		}
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			updateDots();
			if (pageListener != null) {
				pageListener.page(whichScreen);
			}
		}
	}

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};
}
