/*
 * Stores the host activity in onAttach and builds one shared loading dialog on that host.
 * showDialog reads mActivity, so it may only run after the fragment has been attached.
 */
package com.example.didikuaigou;

import android.app.Activity;
import android.app.Fragment;

import com.example.didikuaigou.view.CustomProgressDialog;

/**
 * @ClassName BaseFragment
 * @Description 碎片基类：宿主页面与加载对话框
 */
public class BaseFragment extends Fragment {
	protected Activity mActivity;
	private CustomProgressDialog dialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public void showDialog() {
		if (dialog == null) {
			dialog = new CustomProgressDialog(mActivity);
			dialog.setMessage("正在加载中...");
		}
		// The finishing check is made on the host, because the dialog belongs to the host's
		// window.
		if (!mActivity.isFinishing() && !dialog.isShowing())
			dialog.show();
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
