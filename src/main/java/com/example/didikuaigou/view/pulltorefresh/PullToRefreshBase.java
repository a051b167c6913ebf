/*
 * Keeps a header just above its visible area and a refreshable child that fills the rest. A
 * downward drag with the child at its top scrolls this view to negative Y to reveal the header,
 * and releasing past the header's height starts a refresh. Header and footer each track NONE,
 * PULL, READY or REFRESHING, and the listener must call the matching complete method to return
 * them to NONE.
 */
package com.example.didikuaigou.view.pulltorefresh;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.didikuaigou.R;

/**
 * @ClassName PullToRefreshBase
 * @Description 下拉刷新、滚动到底部加载的容器：头部 + 可刷新的视图
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 刷新回调 */
	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int NONE = 0, PULL = 1, READY = 2, REFRESHING = 3;

	protected T mRefreshableView;
	private OnRefreshListener<T> mListener;
	private View mHeader;
	private TextView mHeaderHint, mHeaderTime;
	private View mHeaderArrow, mHeaderProgress;
	private boolean mPullRefreshEnabled = true, mPullLoadEnabled = false;
	protected boolean mScrollLoadEnabled = false;
	private int mHeaderState = NONE, mFooterState = NONE;
	private float mDownY;
	private boolean mPulling;
	private final int mTouchSlop;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderHint = (TextView) mHeader.findViewById(R.id.pull_to_refresh_header_hint_textview);
		mHeaderTime = (TextView) mHeader.findViewById(R.id.pull_to_refresh_header_time);
		mHeaderArrow = mHeader.findViewById(R.id.pull_to_refresh_header_arrow);
		mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_header_progressbar);
		// Runs inside this constructor, before the subclass's own field initializers, so
		// implementations must not rely on subclass fields.
		mRefreshableView = createRefreshableView(context);
		addView(mHeader);
		// With the negative top padding from onMeasure, the weighted child ends up exactly as tall
		// as the container.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		setHeaderState(NONE);
	}

	/** 创建可刷新的视图 */
	protected abstract T createRefreshableView(Context context);

	/** 是否已在顶部，可以下拉 */
	protected abstract boolean isReadyForPullDown();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 头部放在可见区域之外
		measureChild(mHeader, widthMeasureSpec, heightMeasureSpec);
		// The top padding is minus the header's height, so scrollY 0 hides the header and scrollY
		// equal to minus its height shows it whole.
		setPadding(0, -mHeader.getMeasuredHeight(), 0, 0);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		mPullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		mPullLoadEnabled = enabled;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		mScrollLoadEnabled = enabled;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderTime.setText(label);
	}

	/** 显示刷新状态，延时后回调下拉刷新；正在刷新时忽略 */
	public void doPullRefreshing(final boolean smoothScroll, long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// The state is checked when the post runs, not when it is scheduled, so a drag
				// refresh started during the delay takes precedence.
				if (mHeaderState == REFRESHING) {
					return;
				}
				setHeaderState(REFRESHING);
				scrollToY(-mHeader.getHeight(), smoothScroll);
				if (mListener != null) {
					mListener.onPullDownToRefresh(PullToRefreshBase.this);
				}
			}
		}, delayMillis);
	}

	public void onPullDownRefreshComplete() {
		// A call with no pull-down refresh running changes nothing.
		if (mHeaderState == REFRESHING) {
			setHeaderState(NONE);
			scrollToY(0, true);
		}
	}

	public void onPullUpRefreshComplete() {
		if (mFooterState == REFRESHING) {
			setFooterState(NONE);
		}
	}

	/** 开始加载更多（滚动到底部） */
	protected void startLoading() {
		// No load is started while either refresh is running.
		if (mFooterState == REFRESHING || mHeaderState == REFRESHING) {
			return;
		}
		setFooterState(REFRESHING);
		if (mListener != null) {
			mListener.onPullUpToRefresh(this);
		}
	}

	/** 滚动加载时显示的状态，由子类显示在列表里的底部 */
	protected void onFooterStateChanged(boolean loading) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			// A drag is judged only once it passes the touch slop and no refresh is running. Only
			// a downward drag, with pull refresh enabled and the child at its top, is taken.
			if (mHeaderState != REFRESHING && mFooterState != REFRESHING && Math.abs(dy) > mTouchSlop) {
				mPulling = dy > 0 && mPullRefreshEnabled && isReadyForPullDown();
				if (mPulling) {
					// Restarting from this point makes the offset count from where pulling began,
					// so the header does not jump by the slop distance.
					mDownY = ev.getY();
				}
			}
			break;
		}
		// Returning true takes the rest of the gesture away from the child and sends it to
		// onTouchEvent.
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling) {
			return false;
		}
		int y = getScrollY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 拉动距离减半，有阻力感
			int offset = (int) ((mDownY - ev.getY()) / 2);
			if (offset < 0 && mPullRefreshEnabled) {
				scrollTo(0, offset);
				setHeaderState(-offset > mHeader.getHeight() ? READY : PULL);
			} else {
				// Dragging back above the start only hides the header again; the child does not
				// scroll during this gesture.
				scrollTo(0, 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			// y was read before this event. Only a READY release starts a refresh, and it stops
			// with the header fully shown.
			if (y < 0 && mHeaderState == READY) {
				setHeaderState(REFRESHING);
				scrollToY(-mHeader.getHeight(), true);
				if (mListener != null) {
					mListener.onPullDownToRefresh(this);
				}
			} else {
				setHeaderState(NONE);
				scrollToY(0, true);
			}
			return true;
		}
		return true;
	}

	private void scrollToY(int y, boolean smooth) {
		if (smooth) {
			ObjectAnimator.ofInt(this, "scrollY", y).setDuration(200).start();
		} else {
			scrollTo(0, y);
		}
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		mHeaderArrow.setVisibility(state == REFRESHING ? View.INVISIBLE : View.VISIBLE);
		// In READY the arrow turns half round; while refreshing it hides and the progress
		// indicator shows instead.
		mHeaderArrow.setRotation(state == READY ? 180 : 0);
		mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.INVISIBLE);
		mHeaderHint.setText(state == READY ? R.string.pull_to_refresh_header_hint_ready
				: state == REFRESHING ? R.string.pull_to_refresh_header_hint_loading
						: R.string.pull_to_refresh_header_hint_normal);
	}

	private void setFooterState(int state) {
		mFooterState = state;
		onFooterStateChanged(state == REFRESHING);
	}
}
