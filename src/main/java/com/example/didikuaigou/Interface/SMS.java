/*
 * Callback interface with one no-argument method, StartActivity, and no result.
 */
package com.example.didikuaigou.Interface;

public interface SMS {
	public void StartActivity();
}
