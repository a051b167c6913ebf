/*
 * Wraps a plain ScrollView; callers add content to getRefreshableView(), and pulling down works
 * only at the very top.
 */
package com.example.didikuaigou.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * @ClassName PullToRefreshScrollView
 * @Description 可下拉刷新的ScrollView，内容由调用者addView进去
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		// Any scroll offset, even one pixel, blocks the pull.
		return mRefreshableView.getScrollY() == 0;
	}
}
