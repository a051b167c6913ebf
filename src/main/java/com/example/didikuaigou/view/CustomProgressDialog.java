/*
 * Shows a loading dialog with one message line; touches outside the dialog do not close it.
 */
package com.example.didikuaigou.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.example.didikuaigou.R;

/**
 * @ClassName CustomProgressDialog
 * @Description 加载中对话框
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.customprogressdialog);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Looks the label up on every call. The content view is set in the constructor, so this works
	 * right after construction.
	 */
	public void setMessage(String msg) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(msg);
	}
}
