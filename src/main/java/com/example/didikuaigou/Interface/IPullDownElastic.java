/*
 * Declares what a pull-down refresh header must provide: its layout and height, animation control,
 * last-update text, a tip, arrow and progress-bar visibility, and a state change driven by the
 * four state codes below.
 */
package com.example.didikuaigou.Interface;

import android.view.View;
import android.view.animation.Animation;

/**
 * 下拉控件必要方法说明。
 * 
 */
public interface IPullDownElastic {

	/**
	 * State codes passed to changeElasticState. Interface fields are implicitly public static
	 * final.
	 */
	final int RELEASE_To_REFRESH = 0;
	final int PULL_To_REFRESH = 1;
	final int REFRESHING = 2;
	final int DONE = 3;

	/**
	 * 获取下拉刷新控件的布局。
	 * <p><b>获取出来的布局，可以开启动画。</b></p>
	 * 
	 * @return
	 */
	public View getElasticLayout();

	public int getElasticHeight();

	public void clearAnimation();

	public void startAnimation(Animation aniamtion);

	public void setLastUpdateText(String updateText);

	public void showLastUpdate(int visibility);
	
	public void setTips(String txt);

	public void showArrow(int visibility);

	public void showProgressBar(int visibility);

	/**
	 * 改变下拉控件状态
	 * <p><b>Tip：</b>此方法由下拉控件内部维护，不需要调用。</p>
	 * 
	 * @param status
	 * @param animation 使用动画标记
	 */
	public void changeElasticState(int status, boolean animation);
}
