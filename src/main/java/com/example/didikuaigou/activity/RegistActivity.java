/*
 * Entry screen for registration. The back arrow closes it, and the phone-number row opens
 * SMSActivity.
 */
package com.example.didikuaigou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.didikuaigou.R;

public class RegistActivity extends Activity {

	private ImageView back_img;
	//手机号注册
	private RelativeLayout regist_by_tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		back_img = (ImageView) findViewById(R.id.back_img);
		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegistActivity.this.finish();
			}
		});

		regist_by_tel = (RelativeLayout) findViewById(R.id.regist_by_tel);
		regist_by_tel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(RegistActivity.this, SMSActivity.class);
				startActivity(it);
				// Finishing after the start means back from the SMS screen skips this chooser.
				RegistActivity.this.finish();
			}
		});
	}
}
