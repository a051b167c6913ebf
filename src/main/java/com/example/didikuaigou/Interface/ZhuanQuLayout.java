/*
 * Callback interface whose one method, showZhuanQu, takes an id string and a gid string.
 */
package com.example.didikuaigou.Interface;

/**
 * 显示专区列表
 * 
 */
public interface ZhuanQuLayout {
	public void showZhuanQu(String id, String gid);
}
