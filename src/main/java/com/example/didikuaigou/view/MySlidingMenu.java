/*
 * Holds a menu and a content pane side by side. scrollX 0 shows the menu, and scrollX equal to the
 * menu width shows only the content. isOpen holds the intended side, layout snaps to it, and
 * toggle() and close() animate between the two.
 */
package com.example.didikuaigou.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * @ClassName MySlidingMenu
 * @Description 侧滑菜单：第一个子LinearLayout里依次是菜单和内容，内容占满屏宽，
 *              toggle()/close()平滑打开或关闭菜单
 */
public class MySlidingMenu extends HorizontalScrollView {

	private int menuWidth;
	private boolean isOpen;

	public MySlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		ViewGroup wrapper = (ViewGroup) getChildAt(0);
		View menu = wrapper.getChildAt(0);
		View content = wrapper.getChildAt(1);
		// 菜单占屏宽的3/4，内容占满屏宽
		menuWidth = width * 3 / 4;
		menu.getLayoutParams().width = menuWidth;
		content.getLayoutParams().width = width;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// Snaps without animation to the side isOpen names. On the first layout isOpen is
			// false, so the menu starts hidden.
			scrollTo(isOpen ? 0 : menuWidth, 0);
		}
	}

	// 焦点移到菜单里的控件时不滚动过去，菜单只由toggle()/close()打开关闭
	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		return 0;
	}

	// 不跟随手指滑动，只由toggle()/close()打开关闭
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	public void toggle() {
		if (isOpen) {
			close();
		} else {
			slideTo(0);
			// The flag flips as soon as the 250 ms animation starts, not when it ends.
			isOpen = true;
		}
	}

	public void close() {
		if (isOpen) {
			slideTo(menuWidth);
			isOpen = false;
		}
	}

	private void slideTo(int x) {
		ObjectAnimator.ofInt(this, "scrollX", x).setDuration(250).start();
	}
}
