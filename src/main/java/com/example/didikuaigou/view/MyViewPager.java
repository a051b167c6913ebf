/*
 * Also reports taps on this ViewPager. Every touch is watched at dispatch, and when a press lifts
 * close to where it went down the listener is called. All events still pass on, so paging keeps
 * working.
 */
package com.example.didikuaigou.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * @ClassName MyViewPager
 * @Description 可以点击的ViewPager：轻点（不是滑动）时回调onSingleTouch
 */
public class MyViewPager extends ViewPager {

	/** 单击回调 */
	public interface OnSingleTouchListener {
		void onSingleTouch();
	}

	private OnSingleTouchListener onSingleTouchListener;
	private float downX, downY;
	private final int touchSlop;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// 手指几乎没有移动，算作单击
			if (onSingleTouchListener != null && Math.abs(ev.getX() - downX) < touchSlop
					&& Math.abs(ev.getY() - downY) < touchSlop) {
				// Both axes must stay under the system touch slop. With a 16 px slop, a move of
				// (10, 5) is a tap and (30, 0) is not.
				onSingleTouchListener.onSingleTouch();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
