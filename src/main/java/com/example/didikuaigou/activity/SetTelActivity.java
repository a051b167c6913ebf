/*
 * Binds a phone number through SMSSDK in two steps: huoqu asks the SDK to text a code to the
 * number in my_tel, and save_textview submits that number with the code typed into
 * my_tel_yanzheng. The SDK reports back through eh, which posts to handler; handler unlocks
 * submission once a code is sent and, after a verified submit, stores the number on the
 * application object and closes. eh is registered in onCreate and unregistered in onDestroy.
 */
package com.example.didikuaigou.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;
import com.example.didikuaigou.tool.PhoneTools;

/**
 * @ClassName SetTelActivity
 * @Description 绑定手机号码页面
 */
public class SetTelActivity extends BaseActivity {
	private ImageView back_img;
	private EditText my_tel, my_tel_yanzheng;
	private TextView save_textview, huoqu;
	private EventHandler eh;
	/**
	 * Turns true only when the SDK confirms a code was sent; huoqu then ignores taps and
	 * save_textview may submit.
	 */
	private boolean flag = false;
	private BaseAplication app;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object obj = msg.obj;
			// Any result other than RESULT_COMPLETE, for either event, shows the same toast.
			if (result == SMSSDK.RESULT_COMPLETE) {
				// 回调完成
				if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					flag = true;
					// Stops further focus on the number, so the submit step uses the number the
					// code was sent to.
					my_tel.setFocusable(false);
					huoqu.setBackgroundResource(R.drawable.yifasong);
				}
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					// Records on the application object that the number changed and what it now
					// is, then closes the screen.
					app.setIsuodateTel(true);
					app.setUptelString(my_tel.getText().toString().trim());
					finish();

				}
			} else {
				Toast.makeText(SetTelActivity.this, "验证码错误。",
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_tel);
		app = (BaseAplication) getApplication();
		back_img = (ImageView) findViewById(R.id.back_img);
		my_tel = (EditText) findViewById(R.id.my_tel);
		my_tel_yanzheng = (EditText) findViewById(R.id.my_tel_yanzheng);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		save_textview = (TextView) findViewById(R.id.save_textview);
		huoqu = (TextView) findViewById(R.id.huoqu);
		save_textview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String txt1 = my_tel_yanzheng.getText().toString().trim();
				String txt2 = my_tel.getText().toString().trim();
				// Until a code has been sent, flag is false and the toast appears even when a code
				// is filled in.
				if (flag && !TextUtils.isEmpty(txt1)) {
					// 提交验证码并进行验证
					SMSSDK.submitVerificationCode("86", txt2, txt1);
				} else {
					Toast.makeText(SetTelActivity.this, "请填写完整信息。",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		huoqu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flag) {
					return;
				}
				String txt = my_tel.getText().toString();
				if (TextUtils.isEmpty(txt)) {
					Toast.makeText(SetTelActivity.this, "电话不能为空。",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!PhoneTools.checkphone(txt)) {
					Toast.makeText(SetTelActivity.this, "手机号码格式不正确，请重新输入。",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The outcome arrives later through eh; flag stays false until then.
				SMSSDK.getVerificationCode("86", txt);
			}
		});
		eh = new EventHandler() {

			@Override
			public void afterEvent(int event, int result, Object data) {
				// Packs the callback into a Message so handler, not the SDK callback, touches the
				// views.
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);

			}
		};
		SMSSDK.registerEventHandler(eh);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterEventHandler(eh);
	}

}
