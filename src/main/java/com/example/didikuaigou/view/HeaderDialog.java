/*
 * Offers a choice of gallery or camera. Each choice calls an empty hook that callers override, and
 * the dialog closes after any click.
 */
package com.example.didikuaigou.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.example.didikuaigou.R;

/**
 * @ClassName HeaderDialog
 * @Description 选择图片来源：相册或相机，由调用方重写两个方法
 */
public class HeaderDialog extends Dialog implements View.OnClickListener {

	public HeaderDialog(Context context) {
		super(context, R.style.mydialogg_style);
		setContentView(R.layout.dialog_layout);
		findViewById(R.id.header_textView_gallary).setOnClickListener(this);
		findViewById(R.id.header_textView_camera).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_textView_gallary:
			getGalary();
			break;
		case R.id.header_textView_camera:
			getCamera();
			break;
		default:
			break;
		}
		// Dismissal comes after the hook, so the hook runs while the dialog is still showing.
		dismiss();
	}

	// 从相册选取
	public void getGalary() {
	}

	// 拍照
	public void getCamera() {
	}
}
