/*
 * Shows a login button when the application reports no login, and otherwise the account name and
 * coin balance. The labels are refreshed each time the fragment resumes or is shown again. One
 * shared click listener routes taps: settings opens directly, and every other entry sends a
 * logged-out user to the login screen first.
 */
package com.example.didikuaigou.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.BaseFragment;
import com.example.didikuaigou.R;
import com.example.didikuaigou.activity.ChongZhiJiLuActivity;
import com.example.didikuaigou.activity.DuoBaoJiLuActivity;
import com.example.didikuaigou.activity.DuoQiCanYuActivity;
import com.example.didikuaigou.activity.LoginActivity;
import com.example.didikuaigou.activity.MainActivity;
import com.example.didikuaigou.activity.NoticeListActivity;
import com.example.didikuaigou.activity.PersonalSettingActivity;
import com.example.didikuaigou.activity.SettingActivity;
import com.example.didikuaigou.activity.ZhongJiangJiLuActivity;

/**
 * @ClassName WoDeFragment
 * @Description 我的：账号、余额与各记录入口
 */
public class WoDeFragment extends BaseFragment {
	private BaseAplication app;
	private TextView btn_denglu, btn_show_zhanghao, btn_show_balance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wode, container, false);
		// Cached here because showUser and the click listener both read the login state from it
		// later.
		app = (BaseAplication) mActivity.getApplication();
		btn_denglu = (TextView) view.findViewById(R.id.btn_denglu);
		btn_show_zhanghao = (TextView) view.findViewById(R.id.btn_show_zhanghao);
		btn_show_balance = (TextView) view.findViewById(R.id.btn_show_balance);
		int[] ids = { R.id.btn_denglu, R.id.setting_img, R.id.alert_img,
				R.id.tv_duobao, R.id.tv_duoqi, R.id.tv_zhongjiang,
				R.id.tv_chongzhijilu, R.id.tv_qingdan, R.id.btn_show_zhanghao };
		// mListener is a field initializer, so it already exists here. Every id in the array must
		// exist in fragment_wode, or findViewById returns null.
		for (int id : ids) {
			view.findViewById(id).setOnClickListener(mListener);
		}
		return view;
	}

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Class<?> cls = null;
			// Settings returns early and so skips the login check. The other cases only choose a
			// target class, and tv_qingdan and btn_denglu leave cls null.
			switch (v.getId()) {
			case R.id.setting_img:
				startActivity(new Intent(mActivity, SettingActivity.class));
				return;
			case R.id.alert_img:
				cls = NoticeListActivity.class;
				break;
			case R.id.tv_duobao:
				cls = DuoBaoJiLuActivity.class;
				break;
			case R.id.tv_duoqi:
				cls = DuoQiCanYuActivity.class;
				break;
			case R.id.tv_zhongjiang:
				cls = ZhongJiangJiLuActivity.class;
				break;
			case R.id.tv_chongzhijilu:
				cls = ChongZhiJiLuActivity.class;
				break;
			case R.id.btn_show_zhanghao:
				cls = PersonalSettingActivity.class;
				break;
			}
			// 以下都需登录
			if (!app.isLogin()) {
				// When logged out, every id except settings ends here, btn_denglu included.
				startActivity(new Intent(mActivity, LoginActivity.class));
			} else if (v.getId() == R.id.tv_qingdan) {
				((MainActivity) mActivity).setTab(3);
			} else if (cls != null) {
				// When logged in, btn_denglu leaves cls null and opens nothing. The list entry
				// above switches the host's tab to index 3, which needs the host to be
				// MainActivity.
				startActivity(new Intent(mActivity, cls));
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		showUser();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Fragments switched by show and hide get no onResume, so the labels are refreshed here
		// when the fragment becomes visible again.
		if (!hidden) {
			showUser();
		}
	}

	// 登录后显示账号和余额
	private void showUser() {
		boolean login = app.isLogin();
		// Only the login button or only the account and balance pair is visible. The texts are set
		// even when logged out, but they stay hidden then.
		btn_denglu.setVisibility(login ? View.GONE : View.VISIBLE);
		btn_show_zhanghao.setVisibility(login ? View.VISIBLE : View.GONE);
		btn_show_balance.setVisibility(login ? View.VISIBLE : View.GONE);
		btn_show_zhanghao.setText(app.getUser_name());
		btn_show_balance.setText("余额：" + app.getUser_balance() + "夺宝币");
	}
}
