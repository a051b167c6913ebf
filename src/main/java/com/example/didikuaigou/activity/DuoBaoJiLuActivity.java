/*
 * Shows three record fragments in a ViewPager and keeps two RadioGroups in step with it. Swiping
 * to a page checks the matching button in both groups. Checking a button in rGroup moves the pager
 * and checks the matching image button in rGroupp. Both listeners use the same index order as
 * getItem: 0, 1 and 2.
 */
package com.example.didikuaigou.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.example.didikuaigou.R;
import com.example.didikuaigou.fragment.Fragment_dbjl_all;
import com.example.didikuaigou.fragment.Fragment_dbjl_going;
import com.example.didikuaigou.fragment.Fragment_dbjl_running;

public class DuoBaoJiLuActivity extends FragmentActivity {

	private ViewPager vPager;
	private RadioGroup rGroup,rGroupp;
	private ImageView back_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duo_bao_ji_lu);
		
		// 得到布局文件中的控件
		vPager = (ViewPager) findViewById(R.id.vPager);
		rGroup = (RadioGroup) findViewById(R.id.rGroup);
		rGroupp = (RadioGroup)findViewById(R.id.rGroupp);
		back_img = (ImageView) findViewById(R.id.back_img);
		// 返回
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 给ViewPager的适配器填充Fragment
		vPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager()));
		// With a limit of 3 and only three pages, every fragment stays alive once created, so
		// swiping does not rebuild them.
		vPager.setOffscreenPageLimit(3);
		// vPager滑动事件
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// 监听vPager滑动
				switch (arg0) {
				// 0代表vPager中的第一页
				case 0:
					rGroupp.check(R.id.all_Rb_img);
					// This check fires rGroup's listener below, which calls setCurrentItem with
					// the page already shown, so the two listeners do not keep triggering each
					// other.
					rGroup.check(R.id.all_Rb);
					break;
				// 1代表vPager中的第二页
				case 1:
					rGroupp.check(R.id.running_Rb_img);
					rGroup.check(R.id.running_Rb);
					break;
				case 2:
					rGroupp.check(R.id.going_Rb_img);
					rGroup.check(R.id.going_Rb);
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// RadioGroup的事件
		rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps each button to a page index that matches getItem's order.
				switch (checkedId) {
				case R.id.all_Rb:
					rGroupp.check(R.id.all_Rb_img);
					vPager.setCurrentItem(0);
					break;
				case R.id.running_Rb:
					rGroupp.check(R.id.running_Rb_img);
					vPager.setCurrentItem(1);
					break;
				case R.id.going_Rb:
					rGroupp.check(R.id.going_Rb_img);
					vPager.setCurrentItem(2);
					break;
				}
			}
		});
	}

	class MyFragmentAdapter extends FragmentStatePagerAdapter {

		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * 为vPager填充每一页的fragment
		 */
		@Override
		public Fragment getItem(int position) {
			// Any position outside 0–2 returns null. getCount returning 3 keeps the pager from
			// asking for one.
			Fragment f = null;
			switch (position) {
			case 0:
				f = new Fragment_dbjl_all();
				break;
			case 1:
				f = new Fragment_dbjl_running();
				break;
			case 2:
				f = new Fragment_dbjl_going();
				break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
}
