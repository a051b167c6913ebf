/*
 * Final step of sign-up or password reset: the user enters a password for the phone number already
 * held in the application object. A non-empty title extra switches to reset mode and shows that
 * title. MyTask sends a GET to the register or resetPassword path, with the number and password in
 * the URL. On status 1 it shows a success message and closes; otherwise it shows the server's info
 * text.
 */
package com.example.didikuaigou.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.didikuaigou.BaseActivity;
import com.example.didikuaigou.BaseAplication;
import com.example.didikuaigou.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName ZhuceActivity
 * @Description 验证后设置密码：注册该手机号，或（忘记密码）设新密码
 */
public class ZhuceActivity extends BaseActivity {
	private static String URL_STR = "http://203.0.113.10/index.php?s=/home/user/";
	private ImageView back_img;
	private TextView title_textview, wanchengzhuce;
	private EditText username;
	private BaseAplication app;
	/**
	 * True only when a non-empty title extra was given. It selects resetPassword over register and
	 * chooses the success message.
	 */
	private boolean isFor = false;
	private String psw = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhuce);
		app = (BaseAplication) getApplication();
		back_img = (ImageView) findViewById(R.id.back_img);
		title_textview = (TextView) findViewById(R.id.title_textview);
		username = (EditText) findViewById(R.id.username);
		wanchengzhuce = (TextView) findViewById(R.id.wanchengzhuce);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			isFor = true;
			title_textview.setText(title);
		}
		wanchengzhuce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username field holds the password here. It is trimmed, so leading and
				// trailing spaces are never sent.
				psw = username.getText().toString().trim();
				if (TextUtils.isEmpty(psw)) {
					Toast.makeText(ZhuceActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				new MyTask().execute();
			}
		});
	}

	class MyTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			showDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			// The path is built as action/userNumber/<phone>/userPassword/<password>. The password
			// is URI-encoded, so "a b" is sent as "a%20b"; the phone number is appended as it
			// stands.
			try {
				// 注册或重设密码
				URL url = new URL(URL_STR + (isFor ? "resetPassword" : "register")
						+ "/userNumber/" + app.getMyPhone() + "/userPassword/" + Uri.encode(psw));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(6000);
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is, "Gb2312"));
					StringBuffer buffer = new StringBuffer();
					String line;
					while ((line = br.readLine()) != null) {
						buffer.append(line);
					}
					result = buffer.toString();
					br.close();
				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog();
			if (result == null) {
				Toast.makeText(ZhuceActivity.this, "请检查您的网络连接。。", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				// Status 1 is success in both modes, and only the message differs.
				if (jsonObject.getInt("status") == 1) {
					Toast.makeText(ZhuceActivity.this, isFor ? "密码修改成功。" : "注册成功，请登录。",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(ZhuceActivity.this, jsonObject.getString("info"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
