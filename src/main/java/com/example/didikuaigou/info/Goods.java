/*
 * Holds one goods list entry; every value, counts included, is stored as a String exactly as set,
 * with no parsing or checks.
 */
package com.example.didikuaigou.info;

/**
 * @ClassName Goods
 * @Description 商品列表项
 */
public class Goods {
	private String picker;// 商品图片
	private String aid;// 商品aid
	private String id;// 商品期数
	private String all;// 总需人次
	private String join;// 已参与人次
	private String title;// 商品标题
	/**
	 * Defaults to "0", so entries that never set a minimum still return a value instead of null.
	 */
	private String minBuy = "0";// 最少购买数，分类与搜索结果不设

	public String getPicker() {
		return picker;
	}

	public void setPicker(String picker) {
		this.picker = picker;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAll() {
		return all;
	}

	public void setAll(String all) {
		this.all = all;
	}

	public String getJoin() {
		return join;
	}

	public void setJoin(String join) {
		this.join = join;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMinBuy() {
		return minBuy;
	}

	public void setMinBuy(String minBuy) {
		this.minBuy = minBuy;
	}
}
