/*
 * Callback interface whose one method, Search, takes a content string and an id string.
 */
package com.example.didikuaigou.Interface;

public interface SearchLayout {
	public void Search(String content,String id);
}
