/*
 * Wraps a ListView that is also its own scroll listener. With scroll loading on, it adds a footer
 * row and starts a load when scrolling idles or flings with the last row in view.
 */
package com.example.didikuaigou.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.didikuaigou.R;

/**
 * @ClassName PullToRefreshListView
 * @Description 可下拉刷新的ListView，滚动到底部时加载更多
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements
		AbsListView.OnScrollListener {

	/**
	 * Stays null until scroll loading is first enabled, and the footer hook does nothing while it
	 * is null.
	 */
	private View mLoadFooter;// 列表底部的加载更多

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		listView.setOnScrollListener(this);
		return listView;
	}

	@Override
	public void setScrollLoadEnabled(boolean enabled) {
		super.setScrollLoadEnabled(enabled);
		// The footer is added only once, and turning scroll loading off later leaves it in the
		// list.
		if (enabled && mLoadFooter == null) {
			mLoadFooter = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_load_footer,
					mRefreshableView, false);
			// Added without data and not selectable, then set to its idle text.
			mRefreshableView.addFooterView(mLoadFooter, null, false);
			onFooterStateChanged(false);
		}
	}

	@Override
	protected void onFooterStateChanged(boolean loading) {
		if (mLoadFooter != null) {
			mLoadFooter.findViewById(R.id.pull_to_load_footer_progressbar).setVisibility(
					loading ? View.VISIBLE : View.GONE);
			((TextView) mLoadFooter.findViewById(R.id.pull_to_load_footer_hint_textview))
					.setText(loading ? R.string.pull_to_refresh_header_hint_loading
							: R.string.pull_to_refresh_header_hint_normal2);
		}
	}

	@Override
	protected boolean isReadyForPullDown() {
		View first = mRefreshableView.getChildAt(0);
		// An empty list counts as at the top; otherwise item 0 must be first and not scrolled up
		// even partly.
		return first == null
				|| (mRefreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚动停在底部时加载更多
		if (mScrollLoadEnabled && scrollState != SCROLL_STATE_TOUCH_SCROLL
				&& mRefreshableView.getLastVisiblePosition() >= mRefreshableView.getCount() - 1) {
			// getCount includes the footer, so the footer row itself must be in view: 20 items
			// plus a footer need last position 20.
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
