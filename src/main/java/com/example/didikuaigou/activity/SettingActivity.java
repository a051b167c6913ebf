/*
 * Settings screen: the two help rows share webClickListener, which opens WebActivity with a title
 * and a page address chosen by the tapped row. The exit text appears only while the application
 * reports a login; tapping it clears the login flag and the "duobao" preferences, then closes.
 */
package com.example.didikuaigou.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;

/**
 * @ClassName SettingActivity
 * @Description 设置页面
 */
public class SettingActivity extends Activity {
	private RelativeLayout aboutduobao, request_layout;
	private ImageView back_img;
	private SharedPreferences preferences;
	private TextView tv_exit;
	BaseAplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		request_layout = (RelativeLayout) findViewById(R.id.request_layout);
		request_layout.setOnClickListener(webClickListener);
		aboutduobao = (RelativeLayout) findViewById(R.id.aboutduobao);
		aboutduobao.setOnClickListener(webClickListener);
		
		tv_exit = (TextView) findViewById(R.id.tv_exit);
		app = (BaseAplication) getApplication();
		// Visibility is decided once here; a login change while the screen is open does not update
		// it.
		if (app.isLogin()) {
			tv_exit.setVisibility(View.VISIBLE);
		} else {
			tv_exit.setVisibility(View.GONE);
		}
		tv_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.setLogin(false);
				Toast.makeText(SettingActivity.this, "已退出。", Toast.LENGTH_LONG)
						.show();
				preferences = getSharedPreferences("duobao",
						Context.MODE_PRIVATE);
				// Removes every key in the "duobao" file; commit writes synchronously before
				// finish.
				preferences.edit().clear().commit();
				finish();
			}
		});
		back_img = (ImageView) findViewById(R.id.back_img);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Built at construction, so it already exists when onCreate attaches it to both rows.
	 */
	private View.OnClickListener webClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(SettingActivity.this, WebActivity.class);
			switch (v.getId()) {
			case R.id.request_layout:
				it.putExtra("title", "常见问题");
				it.putExtra("web", "http://203.0.113.10/index.php?s=home/index/help");
				break;
			case R.id.aboutduobao:
				it.putExtra("title", "什么是爱夺宝");
				it.putExtra("web", "http://shop.example/html/about.html");
				break;
			// For any other view the intent starts with no title or web extras.
			default:
				break;
			}
			startActivity(it);
		}
	};
}
