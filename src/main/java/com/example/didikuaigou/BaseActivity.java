/*
 * Gives each screen that extends it one loading dialog, created on the first showDialog call and
 * reused afterwards. showDialog does not show it while the activity is finishing, and
 * dismissDialog only hides it if it is showing.
 */
package com.example.didikuaigou;

import android.app.Activity;

import com.example.didikuaigou.view.CustomProgressDialog;

/**
 * @ClassName BaseActivity
 * @Description 页面基类：统一的加载对话框
 */
public class BaseActivity extends Activity {
	private CustomProgressDialog dialog;

	public void showDialog() {
		if (dialog == null) {
			dialog = new CustomProgressDialog(this);
			dialog.setMessage("正在加载中...");
		}
		if (!isFinishing() && !dialog.isShowing())
			dialog.show();
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
