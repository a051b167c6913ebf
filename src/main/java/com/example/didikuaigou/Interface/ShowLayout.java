package com.example.didikuaigou.Interface;

/**
 * 显示我的导航接口
 * 
 */
public interface ShowLayout {
	// 改变布局状态
	public void changeLayout();

}
