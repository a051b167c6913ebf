/*
 * Fragment whose layout has one entry that opens ShaiDanFenXiangActivity with type 1. The intent
 * is built on mActivity, which BaseFragment sets in onAttach, so the host is available once the
 * view exists.
 */
package com.example.didikuaigou.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.didikuaigou.BaseFragment;
import com.example.didikuaigou.R;
import com.example.didikuaigou.activity.ShaiDanFenXiangActivity;

/**
 * @ClassName FaXianFragment
 * @Description 发现：晒单分享入口
 */
public class FaXianFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_faxian, container, false);
		view.findViewById(R.id.shaidan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// type 1：全部最新晒单
				Intent it = new Intent(mActivity, ShaiDanFenXiangActivity.class);
				// type is stored as an int extra, so the receiving screen must read it as an int.
				it.putExtra("type", 1);
				startActivity(it);
			}
		});
		return view;
	}
}
