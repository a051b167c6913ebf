/*
 * Launch router that opens MainActivity when the "feicui" preference IsFirst is true, and
 * GuidedActivity otherwise. A missing key counts as false. It then finishes, so this screen is not
 * kept on the back stack.
 */
package com.example.didikuaigou.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * @ClassName WelcomeActivity
 * @Description 启动页：首次启动进引导页，否则进主页
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("feicui", MODE_PRIVATE);
		// 引导页写入IsFirst
		if (preferences.getBoolean("IsFirst", false)) {
			startActivity(new Intent(this, MainActivity.class));
		} else {
			startActivity(new Intent(this, GuidedActivity.class));
		}
		finish();
	}
}
