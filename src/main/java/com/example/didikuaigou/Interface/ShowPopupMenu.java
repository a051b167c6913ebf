/*
 * Callback interface with one no-argument method, showMenu, and no result.
 */
package com.example.didikuaigou.Interface;

/**
 * 根据点击显示PopupMenu的接口
 * 
 */
public interface ShowPopupMenu {
	public void showMenu();
}
