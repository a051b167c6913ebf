/*
 * Checks a phone number typed by the user, asks the server whether that number is already
 * registered, and then has SMSSDK send a verification code before opening YanZhengActivity. A
 * click runs the empty and format checks, then MyTask3 does the server lookup in the background.
 * Its onPostExecute reads "status", and isFor decides whether status 1 or status 0 allows the code
 * request. The SDK result comes back through eh and handler, and a completed send stores the
 * number in the application and moves on. eh is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.example.didikuaigou.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSActivity extends BaseActivity {

	private ImageView back_img;
	private EditText et_phone;
	private TextView yanzheng, title_textview;
	/**
	 * Bridge from SMSSDK callbacks to handler; it must stay registered while a code request is
	 * pending, or its result is never seen.
	 */
	private EventHandler eh;
	/**
	 * Number last accepted by the click listener; the server lookup, the SDK request and the
	 * application object all read this same field.
	 */
	private String txt;
	private static String URL_STR3 = "http://203.0.113.10/index.php?s=/home/user/verifytelephone/userNumber/";
	/**
	 * True when the activity is started with a non-empty "title" extra; in that mode only an
	 * already registered number (status 1) may get a code, otherwise only an unregistered one
	 * (status 0).
	 */
	private boolean isFor = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
		// Packs event into arg1, result into arg2 and data into obj, then posts the message to
		// handler so toasts and navigation run on the thread that owns handler.
		eh = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}

		};
		SMSSDK.registerEventHandler(eh);
		back_img = (ImageView) findViewById(R.id.back_img);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SMSActivity.this.finish();
			}
		});
		et_phone = (EditText) findViewById(R.id.et_phone);
		yanzheng = (TextView) findViewById(R.id.yanzheng);
		title_textview = (TextView) findViewById(R.id.title_textview);
		yanzheng.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Empty input is rejected before the format check, and a failed format check
				// returns before any network request starts.
				txt = et_phone.getText().toString();
				if (TextUtils.isEmpty(txt)) {
					Toast.makeText(SMSActivity.this, "电话不能为空。", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (!PhoneTools.checkphone(txt)) {
						Toast.makeText(SMSActivity.this,
								"手机号码格式不正确，请重新输入。", Toast.LENGTH_SHORT).show();
						return;
					}
					// Only the registration lookup starts here; the code itself is requested later
					// in onPostExecute.
					new MyTask3().execute();

				}
			}
		});
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			title_textview.setText(title);
			isFor = true;
		}

	}

	/**
	 * Turns SDK results into UI steps: a completed code request opens the next screen, and every
	 * non-complete result re-enables the button and shows a failure toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			if (result == SMSSDK.RESULT_COMPLETE) {
				// A completed result for any other event type falls through and does nothing.
				if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					// Re-enables the button that onPostExecute disabled when it requested the
					// code.
					yanzheng.setEnabled(true);
					Toast.makeText(SMSActivity.this, "验证码已经发送。",
							Toast.LENGTH_SHORT).show();
					BaseAplication app = (BaseAplication) getApplication();
					app.setMyPhone(txt);
					// 回调完成
					Intent it = new Intent(SMSActivity.this,
							YanZhengActivity.class);
					// Passes the title on only in isFor mode, then clears the flag so the title is
					// forwarded once.
					if (isFor) {
						it.putExtra("title", "忘记密码");
						isFor = false;
					}

					startActivity(it);
					// Finishing removes this screen, so going back from the next screen skips it.
					SMSActivity.this.finish();
				}
			} else {
				yanzheng.setEnabled(true);
				Toast.makeText(SMSActivity.this, "验证码发送失败。", Toast.LENGTH_SHORT)
						.show();
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterEventHandler(eh);
	}

	class MyTask3 extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String str = null;
			try {
				// The raw number is appended to the path with no encoding.
				URL url = new URL(URL_STR3 + txt);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Only a read timeout is set; connecting uses the default timeout.
				conn.setReadTimeout(6000);

				// A non-200 response leaves str null, the same as any thrown exception, so both
				// show up as a network error.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is, "Gb2312"));
					StringBuffer mBuffer = new StringBuffer();
					String s = null;
					while ((s = br.readLine()) != null) {
						mBuffer.append(s);
					}
					str = mBuffer.toString();
					br.close();

				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result == null) {
				Toast
						.makeText(SMSActivity.this, "请检查您的网络连接。。", Toast.LENGTH_LONG)
						.show();
			} else {
				try {
					JSONObject object = new JSONObject(result);
					int status = object.getInt("status");
					if (isFor) {
						if (status == 1) {
							SMSSDK.getVerificationCode("86", txt);
							yanzheng.setEnabled(false);
						} else {
							Toast.makeText(SMSActivity.this, "该手机号还未注册。。",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						if (status == 0) {
							SMSSDK.getVerificationCode("86", txt);
							yanzheng.setEnabled(false);
						} else {
							Toast.makeText(SMSActivity.this, "该手机号已经被注册。。",
									Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
