package com.quatetix.zhjy.android.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.quatetix.zhjy.android.v2.R;

/**
 * Scroll view of a conversation. It remembers whether the user left it scrolled to the bottom,
 * and, while older messages can be loaded (setIsRefresh(true)), scrolling up to the top loads
 * them as a tap on its read_more_btn does.
 */
public class MessageScrollView extends ScrollView {

	/** Whether the last scroll left the view at the bottom; true until the user scrolls. */
	private boolean isBottom = true;
	/** Whether reaching the top loads older messages. */
	private boolean isRefresh;

	public MessageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		isBottom = t + getHeight() >= getChildAt(0).getHeight();
		if (t == 0 && oldt > 0 && isRefresh) {
			refreshView();
			post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.read_more_btn).performClick();
				}
			});
		}
	}

	public boolean getIsBottom() {
		return isBottom;
	}

	/**
	 * Marks older messages as loading: reaching the top does nothing until setIsRefresh(true).
	 */
	public void refreshView() {
		isRefresh = false;
	}

	public void setIsRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}
}
